// Stand-in for the platform's AbstractValidator: checks an operation's objects; a row with an error is left out of it.
package kd.bos.entity.validate;

import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private List<String> errors;
    private Set<ExtendedDataEntity> refused;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
        refused.add(dataEntity);
    }

    /** Called by the host's operation service before validate(). */
    public void prepare(ExtendedDataEntity[] dataEntities, List<String> errors, Set<ExtendedDataEntity> refused) {
        this.dataEntities = dataEntities;
        this.errors = errors;
        this.refused = refused;
    }
}
