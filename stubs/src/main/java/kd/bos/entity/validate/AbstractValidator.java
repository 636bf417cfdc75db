// Stand-in for the platform's AbstractValidator: checks an operation's objects; an error stops the operation.
package kd.bos.entity.validate;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private List<String> errors;

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    /** Called by the host's operation service before validate(). */
    public void prepare(ExtendedDataEntity[] dataEntities, List<String> errors) {
        this.dataEntities = dataEntities;
        this.errors = errors;
    }
}
