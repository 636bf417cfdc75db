// Part of the stand-in host's form runtime (the platform's form model): a form's data object; a changed value fires
// propertyChanged and is flagged changed; a basedata value given as a key is loaded.
package kd.bos.mvc.form;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Model changes run straight into the view's plug-ins in the same call. createNewEntryRow and
 * deleteEntryData here only add or clear rows and fire no row events, while the platform's model
 * also raises its add-row and delete-row events to plug-ins.
 */
public class DataModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;

    DataModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryEntity(type.findEntry(key).getName()).get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = type.findEntry(key);
        if (entry != null) {
            setValue(key, value, 0);
            return;
        }
        set(data, key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp entry = type.findEntry(key);
        if (entry == null) {
            set(data, key, value, -1);
        } else {
            set(getEntryEntity(entry.getName()).get(row), key, value, row);
        }
    }

    private void set(DynamicObject obj, String key, Object value, int row) {
        IDataEntityProperty property = obj.getDataEntityType().getProperty(key);
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (!Objects.equals(pk(old), pk(now))) {
            if (row < 0) {
                data.getDataEntityState().setBizChanged(property.getOrdinal(), true);
            }
            PropertyChangedArgs e = new PropertyChangedArgs(property);
            view.firePlugins(p -> p.propertyChanged(e));
        }
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject)v).getPkValue() : v;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        return getEntryEntity(entryKey).size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }
}
