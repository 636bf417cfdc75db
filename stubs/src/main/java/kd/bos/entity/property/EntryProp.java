// Stand-in for the platform's EntryProp: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

public class EntryProp implements IDataEntityProperty {
    private final String name;
    private final int ordinal;
    private final EntryType itemType;

    public EntryProp(String name, int ordinal, EntryType itemType) {
        this.name = name;
        this.ordinal = ordinal;
        this.itemType = itemType;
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
        // This stub always returns null here, whereas the platform's entry property carries the
        // entry's caption from its metadata.
        return null;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
