/*
 * Prepares rule-library records before saving. The inherited step sets each record's status first.
 * Then each record's validatetype code decides which other fields are set to null. Codes "0", "1"
 * and "2" each route to one clearing helper, and any other code leaves the record as it is.
 */
package kd.bd.gbs.plugin.bizrule.op;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @description: BizRuleLibraryOp 校验规则库操作插件
 */

public class BizRuleLibraryOp extends BizCommonOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Status is set for the whole batch before any field clearing starts.
        super.beforeExecuteOperationTransaction(e);
        // 获取数据实体
        DynamicObject[] dataEntities = e.getDataEntities();
        // 判空
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 遍历数据实体
        Arrays.stream(dataEntities).forEach(entity -> {
            // 根据不同类型的校验类型，清空对应字段的值
            clearFieldValueByValidType(entity);
        });
    }


    /**
     * @description: 根据不同类型的校验类型，清空对应字段的值
     * @param: [entity] 数据实体
     * @return: void
     */
    private void clearFieldValueByValidType(DynamicObject entity) {
        // 获取校验类型
        String validType = entity.getString("validatetype");
        // A null validatetype makes this switch throw NullPointerException, because a Java switch
        // on a String calls its hashCode.
        switch (validType) {
            case "0":
                // Java 必录校验-清空值
                clearFieldValueByMustInput(entity);
                break;
            case "1":
                // Java 格式校验-清空值
                clearFieldValueByFormat(entity);
                break;
            case "2":
                // Java 业务校验-清空值
                clearFieldValueByBusiness(entity);
                break;
            default:
        }
    }

     
    // Java 必录校验-清空值
    private void clearFieldValueByMustInput(DynamicObject entity) {
        // Type "0" keeps field and clears serviceclass together with the four expression-check
        // fields.
        entity.set("serviceclass", null);
        entity.set("checktype", null);
        entity.set("expression", null);
        entity.set("validatemsg", null);
        entity.set("checknull", null);
    }

     
    // Java 格式校验-清空值
    private void clearFieldValueByFormat(DynamicObject entity) {
        // Type "1" clears only serviceclass and leaves field and the check fields in place.
        entity.set("serviceclass", null);
    }

     
    // Java 业务校验-清空值
    private void clearFieldValueByBusiness(DynamicObject entity) {
        // Type "2" mirrors type "0": it keeps serviceclass and clears field together with the same
        // four check fields.
        entity.set("field", null);
        entity.set("checktype", null);
        entity.set("expression", null);
        entity.set("validatemsg", null);
        entity.set("checknull", null);
    }

}
