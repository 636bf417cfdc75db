/*
 * Save plugin for business validation rules. Before the transaction it lets the parent set status
 * and gives every rule without a validateindex the value 9999. After the transaction it makes sure
 * each rule's entity has an enabled bos_opbizruleset record for XHBizRuleValidateExt that lists
 * every applied operation. To do this it groups operations by entity, loads the existing sets,
 * loads them again narrowed by operation key to learn which operations are already listed, and
 * appends only the missing ones. It then saves all changed sets in one call, and any failure in
 * this after-step is logged rather than rethrown.
 */
package kd.bd.gbs.plugin.bizrule.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @description: BizRuleSaveOp 业务校验规则保存操作插件
 */

public class BizRuleSaveOp extends BizCommonOp {

    private static final String BOS_OPBIZRULESET = "bos_opbizruleset";
    /**
     * Both loads fetch these set fields plus the entry columns that are read and written below.
     */
    private static final String SELECT_FIELD = "opbizrule,objecttype,enabled,entryentity, entryentity.operationkey, entryentity.seq";
    private static final Log LOGGER = LogFactory.getLog(BizRuleSaveOp.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 获取数据实体
        DynamicObject[] dataEntities = e.getDataEntities();
        // 判空
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // 遍历数据实体
        Arrays.stream(dataEntities).filter(entity -> entity.get("validateindex") == null).forEach(entity -> {
            // 校验顺序默认：9999
            entity.set("validateindex", 9999);
        });
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        LOGGER.info("save.bos_opbizruleset.start");
        try {
            // 获取数据实体
            DynamicObject[] dataEntities = e.getDataEntities();
            // 操作业务校验规则集 List
            List<DynamicObject> opBizRuleSetList = new ArrayList<>(dataEntities.length);
            // 实体ID 与 操作Key数组 Map
            Map<String, List<String>> entityOperationMap = new HashMap<>(dataEntities.length * 2);
            // For example, rules (E, save), (E, submit) and (E, save) give E -> [save, submit],
            // because an operation already listed for an entity is skipped.
            for (DynamicObject dataEntity : dataEntities) {
                String entityId = dataEntity.getDynamicObject("entity").getString("id");
                String applyoperation = dataEntity.getString("applyoperation");
                List<String> operationList = entityOperationMap.getOrDefault(entityId, new ArrayList<>());
                if (!operationList.contains(applyoperation)) {
                    operationList.add(applyoperation);
                    entityOperationMap.put(entityId, operationList);
                }
            }
            LOGGER.info("save.bos_opbizruleset.entityOperationMap={}", entityOperationMap);
            // 构建查询条件
            QFilter filter = new QFilter("opbizrule", "=", "XHBizRuleValidateExt");
            filter.and(new QFilter("objecttype", "in", entityOperationMap.keySet()));
            // 实体ID数据
            DynamicObject[] opSetDyArray = BusinessDataServiceHelper.load(BOS_OPBIZRULESET, SELECT_FIELD, filter.toArray());
            // Sets are keyed by entity id. If two sets share an entity, the one loaded later wins,
            // and that set is the one reused below.
            Map<String, DynamicObject> entityMap = Arrays.stream(opSetDyArray).collect(Collectors.toMap(dy -> dy.getString("objecttype.id"), Function.identity(), (oldV, newV) -> newV));
            // 操作Key List
            List<String> operationList = entityOperationMap.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
            // Adds the operation-key condition to the same filter, so the second load is narrowed
            // to these entities and these operation keys.
            filter.and(new QFilter("entryentity.operationkey", "in", operationList));
            // 操作标识数据
            DynamicObject[] operateDyArray = BusinessDataServiceHelper.load(BOS_OPBIZRULESET, SELECT_FIELD, filter.toArray());
            Map<String, List<String>> existEntityOperationMap = new HashMap<>(16);
            // Collects the operation keys already on the loaded sets for each entity. An entity
            // with no entry here is treated as listing none.
            for (DynamicObject operateDy : operateDyArray) {
                String entityId = operateDy.getString("objecttype.id");
                List<String> existOpList = operateDy.getDynamicObjectCollection("entryentity").stream()
                        .map(entry -> entry.getString("operationkey")).collect(Collectors.toList());
                List<String> defaultOpList = existEntityOperationMap.getOrDefault(entityId, new ArrayList<>());
                defaultOpList.addAll(existOpList);
                existEntityOperationMap.put(entityId, defaultOpList);
            }
            entityOperationMap.forEach((entityId, opList) -> {
                DynamicObject opBizRuleDy = entityMap.get(entityId);
                for (String op : opList) {
                    List<String> existOpList = existEntityOperationMap.get(entityId);
                    // An operation is added only when the entity's set does not already list it.
                    if (existOpList == null || existOpList.isEmpty() || !existOpList.contains(op)) {
                        // A loaded set is reused when there is one. Otherwise one new set is
                        // created, and that same set is reused for the entity's later operations.
                        if (opBizRuleDy == null) {
                            opBizRuleDy = BusinessDataServiceHelper.newDynamicObject(BOS_OPBIZRULESET);
                        }
                        opBizRuleDy.set("opbizrule", "XHBizRuleValidateExt");
                        opBizRuleDy.set("objecttype", entityId);
                        opBizRuleDy.set("enabled", "1");
                        DynamicObjectCollection entryentity = opBizRuleDy.getDynamicObjectCollection("entryentity");
                        DynamicObject entryDy = entryentity.addNew();
                        entryDy.set("operationkey", op);
                        // Seq equals the entry count after addNew, so a set that already has two
                        // entries gets seq 3 for the new row.
                        entryDy.set("seq", entryentity.size());
                        // A rule set is listed once, however many of its operations are added.
                        if (!opBizRuleSetList.contains(opBizRuleDy)) {
                            opBizRuleSetList.add(opBizRuleDy);
                        }
                    }
                }
            });
            // When every operation is already listed, no save is issued.
            if (opBizRuleSetList.isEmpty()) {
                return;
            }
            // 执行 业务规则集保存 操作
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "save",
                    BOS_OPBIZRULESET,
                    opBizRuleSetList.toArray(new DynamicObject[0]),
                    OperateOption.create()
            );
            LOGGER.info("save.bos_opbizruleset.result={}", SerializationUtils.toJsonString(operationResult));
        } catch (Exception exception) {
            // Any exception from the loads or the save is caught here and logged, not rethrown to
            // the caller.
            LOGGER.error("save.bos_opbizruleset.error", exception);
        }
    }



}
