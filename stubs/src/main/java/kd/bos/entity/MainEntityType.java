// Stand-in for the platform's MainEntityType: an entity or form type built from its plain metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

public class MainEntityType extends DynamicObjectType {
    private final JSONObject meta;

    public MainEntityType(JSONObject meta) {
        super(meta.getString("number"));
        this.meta = meta;
        addFields(this, meta.getJSONObject("fields"), "string".equals(meta.getString("key")) ? "stringkey" : "key");
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                EntryType entryType = new EntryType(entryName, this);
                addFields(entryType, entries.getJSONObject(entryName).getJSONObject("fields"), "key");
                entryType.getProperties().add(new FieldProp("seq", "seq", entryType.getProperties().size(), null, false));
                getProperties().add(new EntryProp(entryName, getProperties().size(), entryType));
            }
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String keyType) {
        type.getProperties().add(new FieldProp("id", keyType, 0, null, false));
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            if ("seq".equals(name) && type instanceof EntryType) {
                continue;
            }
            JSONObject f = fields.getJSONObject(name);
            String fieldType = f.getString("type");
            int ordinal = type.getProperties().size();
            String caption = f.getString("name");
            boolean must = f.getBooleanValue("mustInput");
            FieldProp prop;
            if ("basedata".equals(fieldType)) {
                prop = new BasedataProp(name, ordinal, caption, must, f.getString("target"));
            } else if ("text".equals(fieldType) || "largetext".equals(fieldType) || "localetext".equals(fieldType)) {
                prop = new TextProp(name, fieldType, ordinal, caption, must);
            } else {
                prop = new FieldProp(name, fieldType, ordinal, caption, must);
            }
            type.getProperties().add(prop);
        }
    }

    public String getTableName() {
        return "t_" + getName();
    }

    public boolean isStringKey() {
        return "string".equals(meta.getString("key"));
    }

    public String getAppId() {
        return meta.getString("app");
    }

    public LocaleString getDisplayName() {
        return new LocaleString(meta.getString("name"));
    }

    public JSONArray getOperations() {
        JSONArray ops = meta.getJSONArray("operations");
        return ops == null ? new JSONArray() : ops;
    }

    /** The operation of the key, or null. */
    public JSONObject getOperation(String key) {
        for (Object op : getOperations()) {
            if (key.equals(((JSONObject)op).getString("key"))) {
                return (JSONObject)op;
            }
        }
        return null;
    }

    /** Every field of the entity and of its entries, by name; the keys are left out. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                for (IDataEntityProperty ep : ((EntryProp)p).getItemType().getProperties()) {
                    if (!"id".equals(ep.getName()) && !"seq".equals(ep.getName())) {
                        all.put(ep.getName(), ep);
                    }
                }
            } else if (!"id".equals(p.getName())) {
                all.put(p.getName(), p);
            }
        }
        return all;
    }

    /** The field of the entity or of one of its entries, and the entry that holds it (null for the header). */
    public EntryProp findEntry(String fieldName) {
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp && ((EntryProp)p).getItemType().getProperty(fieldName) != null) {
                return (EntryProp)p;
            }
        }
        return null;
    }
}
