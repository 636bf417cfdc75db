// Stand-in for the platform's OperationServiceHelper: runs an entity operation with its op plug-ins in the host's
// order: onPreparePropertys, onAddValidators and the validators (a row with an error is left out, the others go on),
// beforeExecuteOperationTransaction, the save or delete itself, endOperationTransaction, afterExecuteOperationTransaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Orm;
import kd.bos.stub.Plugins;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities,
        OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject op = type.getOperation(operationKey);
        String opType = op == null ? operationKey : op.getString("type");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (op != null && op.getJSONArray("plugins") != null) {
            for (Object className : op.getJSONArray("plugins")) {
                plugins.add(Plugins.create(className.toString()));
            }
        }
        OperationResult result = new OperationResult();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        Set<ExtendedDataEntity> refused = new HashSet<>();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.prepare(extended, result.getErrors(), refused);
            validator.validate();
        }
        result.setSuccess(result.getErrors().isEmpty());
        DynamicObject[] passed = Arrays.stream(extended).filter(e -> !refused.contains(e))
            .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (passed.length == 0) {
            return result;
        }
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(new BeforeOperationArgs(passed)));
        try (TXHandle tx = TX.required(operationKey)) {
            try {
                for (DynamicObject obj : passed) {
                    if ("save".equals(opType) || "submit".equals(opType) || "audit".equals(opType)) {
                        Orm.save(obj);
                    } else if ("delete".equals(opType)) {
                        Orm.delete(type, new QFilter("id", "=", obj.getPkValue()).toArray());
                    }
                    result.getSuccessPkIds().add(obj.getPkValue());
                }
                plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(passed)));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(passed)));
        return result;
    }
}
