// Stand-in for the platform's EntryType: the row type of an entry; its table is t_<entity>_<entry>.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    private final MainEntityType parent;

    public EntryType(String name, MainEntityType parent) {
        super(name);
        this.parent = parent;
    }

    public String getTableName() {
        return parent.getTableName() + "_" + getName();
    }
}
