/*
 * Guards and carries out the deletion of flow schemes. The validator rejects schemes flagged as
 * preset and schemes whose id appears in the flowids list of any custom main page card config. At
 * the end of the operation transaction, the flow nodes of the deleted schemes are removed, then
 * the scheme records themselves.
 */
package kd.bd.gbs.plugin.flowcard.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 流程方案删除插件。
 * 
 */
public class FlowSchemeDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads ispreset into the data entities so the validator below can read it with
        // getBoolean.
        e.getFieldKeys().add("ispreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();

                // 预加载流程引用。
                QFilter cardQ = new QFilter("cardtype", "=", "bos_card_custom");
                // The like filter only narrows which config rows are read: with several schemes,
                // only configs containing gbs_flowcard are read; with one scheme, only configs
                // containing its id text are read. The actual decision is the exact set lookup
                // further down.
                if(billInfos.length > 1){
                    cardQ.and("config", "like", "%gbs_flowcard%");
                }
                else{
                    String flowId = billInfos[0].getBillPkId().toString();
                    cardQ.and("config", "like", "%" + flowId + "%");
                }

                // 加载流程引用方案ID。
                Set<String> flowIds = new HashSet<>(16);
                DataSet cardDs = null;
                try{
                    cardDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_mainpagecardconfig", "config",
                        cardQ.toArray(), null);
                    for(Row cardInfo : cardDs){
                        // 解析所有自定义页签中流程引用。
                        JSONObject configJson = SerializationUtils.fromJsonString(cardInfo.getString("config"), JSONObject.class);
                        // flowids holds comma-separated scheme ids, so 5,12 adds 5 and 12; configs
                        // without the key, or with it empty, are skipped.
                        String flowIdStr = configJson.getString("flowids");
                        if(StringUtils.isEmpty(flowIdStr)){
                            continue;
                        }

                        for(String flowId : flowIdStr.split(",")){
                            flowIds.add(flowId);
                        }
                    }
                }
                finally{
                    // The DataSet is closed in finally so it is released even when parsing a
                    // config throws.
                    if(cardDs != null){
                        cardDs.close();
                    }
                }

                // 判断方案引用。
                for(ExtendedDataEntity billInfo : this.getDataEntities()){
                    DynamicObject bill = billInfo.getDataEntity();
                    // Both checks run independently, so a preset scheme that is also referenced
                    // gets two error messages.
                    if(bill.getBoolean("ispreset")){
                        this.addErrorMessage(billInfo, ResManager.loadKDString("系统预设数据不能删除。", "FlowSchemeDeleteOpPlugin_0", "bd-gbs-plugin"));
                    }
                    String flowId = bill.getPkValue().toString();
                    // This is an exact match on the split ids, so id 5 is not blocked by a card
                    // that only references 15, even though the single-scheme like filter would
                    // read that row.
                    if(flowIds.contains(flowId)){
                        this.addErrorMessage(billInfo, ResManager.loadKDString("流程已被卡片引用，不能删除。", "FlowSchemeDeleteOpPlugin_1", "bd-gbs-plugin"));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        Set<Object> ids = new HashSet<>(bills.length);
        for(int i = 0; i < bills.length; i++){
            DynamicObject info = bills[i];
            Object fid = info.getPkValue();
            ids.add(fid);
        }

        // 删除节点。
        QFilter filter = new QFilter("flowscheme", "in", ids);
        DeleteServiceHelper.delete("gbs_flownode", new QFilter[] {filter});

        // 删除方案
        DeleteServiceHelper.delete("gbs_flowscheme", new QFilter("id","in",ids).toArray());
    }
}
