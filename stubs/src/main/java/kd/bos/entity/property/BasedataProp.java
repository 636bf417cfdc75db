// Stand-in for the platform's BasedataProp: a field that references another entity's object by its key.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, int ordinal, String displayName, boolean mustInput, String baseEntityId) {
        super(name, "basedata", ordinal, displayName, mustInput);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
