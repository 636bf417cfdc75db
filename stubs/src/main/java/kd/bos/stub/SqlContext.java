// Part of the stand-in host's object-relational layer (no platform class): turns property paths such as
// entity.number, flowscheme.id or entryentity.operationkey into columns, adding the joins they need.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class SqlContext {
    private final MainEntityType root;
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private FieldProp lastProperty;

    public SqlContext(MainEntityType root) {
        this.root = root;
    }

    public String column(String path) {
        DynamicObjectType cur = root;
        String alias = "a0";
        String prefix = "";
        String[] parts = path.trim().split("\\.");
        lastProperty = null;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            IDataEntityProperty p = cur.getProperty(part);
            if (p == null) {
                throw new KDBizException("No property " + part + " in " + cur.getName());
            }
            boolean entry = cur instanceof EntryType;
            if (p instanceof EntryProp) {
                EntryType et = ((EntryProp)p).getItemType();
                alias = join(prefix + part, et.getTableName(), "fid", alias + ".fid");
                cur = et;
                prefix = prefix + part + ".";
                if (last) {
                    return alias + ".fentryid";
                }
                continue;
            }
            lastProperty = (FieldProp)p;
            if ("id".equals(part)) {
                return alias + (entry ? ".fentryid" : ".fid");
            }
            if ("seq".equals(part) && entry) {
                return alias + ".fseq";
            }
            if (last || !(p instanceof BasedataProp)) {
                return alias + ".f" + part;
            }
            MainEntityType target = EntityMetadataCache.getDataEntityType(((BasedataProp)p).getBaseEntityId());
            alias = join(prefix + part, target.getTableName(), "fid", alias + ".f" + part);
            cur = target;
            prefix = prefix + part + ".";
        }
        return alias;
    }

    private String join(String path, String table, String column, String on) {
        String alias = aliases.get(path);
        if (alias == null) {
            alias = "a" + (aliases.size() + 1);
            aliases.put(path, alias);
            joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                .append(column).append(" = ").append(on);
        }
        return alias;
    }

    /** The property of the last column asked for (null for a join key). */
    public FieldProp lastProperty() {
        return lastProperty;
    }

    public String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(f.toSql(this));
                }
            }
        }
        return sb.toString();
    }

    public String joins() {
        return joins.toString();
    }

    public List<Object> params() {
        return params;
    }
}
