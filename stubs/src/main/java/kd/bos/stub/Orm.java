// The stand-in host's object-relational layer (no platform class): entity x is table t_x, field y column fy, key
// fid; entry e is t_x_e (fid of the parent, fentryid, fseq, its fields). Booleans are '1'/'0'; a basedata column
// holds the referenced key; localized text is stored as its zh_CN text.
package kd.bos.stub;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Orm {
    /** How deep basedata references are loaded as objects. */
    private static final int DEPTH = 3;

    private Orm() {
    }

    public static void createTables(MainEntityType type) {
        execute("CREATE TABLE " + type.getTableName() + " (" + columns(type, "fid " + keyType(type) + " PRIMARY KEY") + ")");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType et = ((EntryProp)p).getItemType();
                execute("CREATE TABLE " + et.getTableName() + " (" + columns(et, "fentryid BIGINT PRIMARY KEY, fid "
                    + keyType(type) + ", fseq INT") + ")");
            }
        }
    }

    private static String columns(DynamicObjectType type, String head) {
        StringBuilder sb = new StringBuilder(head);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !"id".equals(p.getName()) && !"seq".equals(((FieldProp)p).getType())) {
                sb.append(", f").append(p.getName()).append(' ').append(sqlType((FieldProp)p));
            }
        }
        return sb.toString();
    }

    private static String keyType(MainEntityType type) {
        return type.isStringKey() ? "VARCHAR(200)" : "BIGINT";
    }

    private static String sqlType(FieldProp p) {
        switch (p.getType()) {
            case "largetext":
                return "CLOB";
            case "boolean":
                return "CHAR(1)";
            case "integer":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(23,10)";
            case "basedata":
                JSONObject target = Host.meta(((BasedataProp)p).getBaseEntityId());
                return target == null || "string".equals(target.getString("key")) ? "VARCHAR(200)" : "BIGINT";
            default:
                return "VARCHAR(2000)";
        }
    }

    // ---- writing

    /** Inserts a row given as JSON (host data): field names to values, entries as arrays of rows. */
    public static void insertJson(MainEntityType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, row);
        save(obj);
    }

    private static void fill(DynamicObject obj, JSONObject row) {
        for (String key : row.keySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(key);
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                for (Object r : (JSONArray)row.get(key)) {
                    fill(rows.addNew(), (JSONObject)r);
                }
            } else if (p != null) {
                putRaw(obj, key, row.get(key));
            }
        }
    }

    /** Sets a value without loading a basedata key (the key is kept as it is). */
    private static void putRaw(DynamicObject obj, String key, Object value) {
        RAW.set(Boolean.TRUE);
        try {
            obj.set(key, value);
        } finally {
            RAW.remove();
        }
    }

    private static final ThreadLocal<Boolean> RAW = new ThreadLocal<>();

    /** Inserts an object whose id is empty or not stored yet, updates it otherwise, and replaces its entries. */
    public static Object save(DynamicObject obj) {
        MainEntityType type = (MainEntityType)obj.getDataEntityType();
        Object id = obj.getPkValue();
        if (id == null || "".equals(id.toString()) || "0".equals(id.toString())) {
            id = type.isStringKey() ? (Object)String.valueOf(Host.nextId()) : (Object)Host.nextId();
            putRaw(obj, "id", id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && !"id".equals(p.getName())) {
                cols.add("f" + p.getName());
                values.add(toDb((FieldProp)p, obj.get(p.getName())));
            }
        }
        boolean exists = queryValue("select fid from " + type.getTableName() + " where fid = ?", id) != null;
        if (exists) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(type.getTableName()).append(" SET fid = fid");
            cols.forEach(c -> sql.append(", ").append(c).append(" = ?"));
            values.add(id);
            execute(sql.append(" WHERE fid = ?").toString(), values.toArray());
        } else {
            insert(type.getTableName(), "fid", id, cols, values);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType et = ((EntryProp)p).getItemType();
                execute("DELETE FROM " + et.getTableName() + " WHERE fid = ?", id);
                int seq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (row.getLong("id") == 0) {
                        putRaw(row, "id", Host.nextId());
                    }
                    List<String> ecols = new ArrayList<>();
                    List<Object> evalues = new ArrayList<>();
                    ecols.add("fid");
                    evalues.add(id);
                    ecols.add("fseq");
                    evalues.add(row.get("seq") == null ? seq : row.getInt("seq"));
                    for (IDataEntityProperty ep : et.getProperties()) {
                        if (ep instanceof FieldProp && !"id".equals(ep.getName()) && !"seq".equals(ep.getName())) {
                            ecols.add("f" + ep.getName());
                            evalues.add(toDb((FieldProp)ep, row.get(ep.getName())));
                        }
                    }
                    insert(et.getTableName(), "fentryid", row.getPkValue(), ecols, evalues);
                }
            }
        }
        return id;
    }

    private static void insert(String table, String keyCol, Object id, List<String> cols, List<Object> values) {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(keyCol);
        cols.forEach(c -> sql.append(", ").append(c));
        sql.append(") VALUES (?");
        cols.forEach(c -> sql.append(", ?"));
        List<Object> all = new ArrayList<>();
        all.add(id);
        all.addAll(values);
        execute(sql.append(")").toString(), all.toArray());
    }

    /** Deletes the rows that match, with their entries; gives how many rows went. */
    public static int delete(MainEntityType type, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : select(type, "id", filters, null)) {
            ids.add(row.get("id"));
        }
        for (Object id : ids) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    execute("DELETE FROM " + ((EntryProp)p).getItemType().getTableName() + " WHERE fid = ?", id);
                }
            }
            execute("DELETE FROM " + type.getTableName() + " WHERE fid = ?", id);
        }
        return ids.size();
    }

    static Object toDb(FieldProp p, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject)v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString)v).getLocaleValue();
        }
        if ("boolean".equals(p.getType()) && v != null) {
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()) ? "1" : "0";
        }
        return v;
    }

    // ---- reading

    /** Full objects: basedata as objects, entries as collections, localized text as OrmLocaleValue. */
    public static DynamicObject[] load(MainEntityType type, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = new ArrayList<>();
        for (Map<String, Object> row : select(type, "id", filters, orderBy)) {
            DynamicObject obj = loadById(type, row.get("id"), DEPTH);
            if (obj != null) {
                list.add(obj);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The referenced object of a basedata key, or null when there is none. */
    public static DynamicObject loadRef(String entity, Object key) {
        return Boolean.TRUE.equals(RAW.get()) ? bare(entity, key) : loadRef(entity, key, DEPTH - 1);
    }

    private static DynamicObject loadRef(String entity, Object key, int depth) {
        if (Host.meta(entity) == null) {
            return bare(entity, key);
        }
        return loadById(EntityMetadataCache.getDataEntityType(entity), key, depth);
    }

    private static DynamicObject bare(String entity, Object key) {
        DynamicObjectType t = Host.meta(entity) == null ? new DynamicObjectType(entity) : EntityMetadataCache.getDataEntityType(entity);
        if (t.getProperty("id") == null) {
            t.getProperties().add(new FieldProp("id", "key", 0, null, false));
        }
        DynamicObject obj = new DynamicObject(t);
        RAW.set(Boolean.TRUE);
        try {
            obj.set("id", key);
        } finally {
            RAW.remove();
        }
        return obj;
    }

    private static DynamicObject loadById(MainEntityType type, Object id, int depth) {
        List<Map<String, Object>> rows = rows("SELECT * FROM " + type.getTableName() + " WHERE fid = ?", id);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject obj = new DynamicObject(type);
        read(obj, rows.get(0), depth);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryType et = ((EntryProp)p).getItemType();
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(p.getName());
                for (Map<String, Object> r : rows("SELECT * FROM " + et.getTableName() + " WHERE fid = ? ORDER BY fseq", id)) {
                    r.put("fid", r.get("fentryid"));
                    read(coll.addNew(), r, depth);
                }
            }
        }
        return obj;
    }

    private static void read(DynamicObject obj, Map<String, Object> row, int depth) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof FieldProp) {
                Object v = fromDb((FieldProp)p, row.get("id".equals(p.getName()) ? "fid" : "f" + p.getName()));
                if (p instanceof BasedataProp && v != null) {
                    String target = ((BasedataProp)p).getBaseEntityId();
                    v = depth > 0 ? loadRef(target, v, depth - 1) : bare(target, v);
                }
                putRaw(obj, p.getName(), v);
            }
        }
    }

    static Object fromDb(FieldProp p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getType()) {
            case "boolean":
                return "1".equals(v.toString());
            case "localetext":
                return new OrmLocaleValue(v.toString());
            case "integer":
                return ((Number)v).intValue();
            case "long":
                return ((Number)v).longValue();
            default:
                return v;
        }
    }

    /** Flat rows: the selected field paths as keys, basedata as its key, booleans as Boolean. */
    public static List<Map<String, Object>> select(MainEntityType type, String fields, QFilter[] filters, String orderBy) {
        SqlContext ctx = new SqlContext(type);
        List<String> names = new ArrayList<>();
        List<FieldProp> props = new ArrayList<>();
        StringBuilder sel = new StringBuilder();
        for (String f : fields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String col = ctx.column(f);
            sel.append(sel.length() == 0 ? "" : ", ").append(col).append(" AS c").append(names.size());
            names.add(f);
            props.add(ctx.lastProperty());
        }
        StringBuilder order = new StringBuilder();
        if (orderBy != null) {
            for (String part : orderBy.trim().split(",")) {
                String[] words = part.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    String col = ctx.column(words[0]);
                    // with DISTINCT, H2 orders only by selected columns
                    sel.append(", ").append(col).append(" AS o").append(order.length());
                    order.append(order.length() == 0 ? " ORDER BY " : ", ").append(col).append(words.length > 1 ? " " + words[1] : "");
                }
            }
        }
        String where = ctx.where(filters);
        String sql = "SELECT DISTINCT " + sel + " FROM " + type.getTableName() + " a0" + ctx.joins() + where + order;
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> r : rows(sql, ctx.params().toArray())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                Object v = r.get("c" + i);
                FieldProp p = props.get(i);
                row.put(names.get(i), p == null || "localetext".equals(p.getType()) ? v : fromDb(p, v));
            }
            result.add(row);
        }
        return result;
    }

    /** The flat rows as objects whose properties are the selected field paths. */
    public static DynamicObjectCollection query(MainEntityType type, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = select(type, fields, filters, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                rowType.getProperties().add(new FieldProp(f.trim(), "text", rowType.getProperties().size(), null, false));
            }
        }
        DynamicObjectCollection coll = new DynamicObjectCollection(rowType);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = coll.addNew();
            row.forEach((k, v) -> putRaw(obj, k, v));
        }
        return coll;
    }

    // ---- SQL

    public static String queryValue(String sql, Object... params) {
        List<Map<String, Object>> rows = rows(sql, params);
        if (rows.isEmpty()) {
            return null;
        }
        Object v = rows.get(0).values().iterator().next();
        return v == null ? null : v.toString();
    }

    public static List<Map<String, Object>> rows(String sql, Object... params) {
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return toRows(rs);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static List<Map<String, Object>> toRows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                if (v instanceof Clob) {
                    v = rs.getString(i);
                }
                row.put(md.getColumnLabel(i).toLowerCase(), v);
            }
            rows.add(row);
        }
        return rows;
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof Character) {
                v = v.toString();
            } else if (v instanceof Boolean) {
                v = (Boolean)v ? "1" : "0";
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject)v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = ((LocaleString)v).getLocaleValue();
            }
            ps.setObject(i + 1, v);
        }
    }
}
