// Stand-in for the platform's FieldProp: a field of an entity, read from its metadata file.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final int ordinal;
    private final LocaleString displayName;
    private final boolean mustInput;

    public FieldProp(String name, String type, int ordinal, String displayName, boolean mustInput) {
        this.name = name;
        this.type = type;
        this.ordinal = ordinal;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
        this.mustInput = mustInput;
    }

    /** The field type of the metadata file: key, text, largetext, localetext, combo, boolean, integer, long, ... */
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
