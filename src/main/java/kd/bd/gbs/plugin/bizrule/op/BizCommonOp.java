/*
 * Runs before an operation's transaction and sets the status field of every entity in the batch to
 * "C". Subclasses call it before their own preparation steps.
 */
package kd.bd.gbs.plugin.bizrule.op;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @description: BizCommonOp BOS公共插件
 */

public class BizCommonOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取数据实体
        DynamicObject[] dataEntities = e.getDataEntities();
        // 判空
        if (dataEntities == null || dataEntities.length < 1) {
            // A null or empty batch returns early with nothing changed.
            return;
        }
        // 遍历数据实体
        Arrays.stream(dataEntities).forEach(obj -> {
            // 状态统一设为：C
            obj.set("status", "C");
        });
    }

}
