// Stand-in for the platform's EntityMetadataCache: entity types and operations from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.stub.Host;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject meta = Host.meta(number);
            if (meta == null) {
                throw new KDBizException("No metadata for " + number);
            }
            type = new MainEntityType(meta);
            TYPES.put(number, type);
        }
        return type;
    }

    /** The entity's operations: key, type and name by language. */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : getDataEntityType(number).getOperations()) {
            JSONObject op = (JSONObject)o;
            Map<String, Object> map = new HashMap<>();
            map.put("key", op.getString("key"));
            map.put("type", op.getString("type"));
            LinkedHashMap<String, String> name = new LinkedHashMap<>();
            name.put(Lang.get().toString(), op.getString("name"));
            map.put("name", name);
            list.add(map);
        }
        return list;
    }

    public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
        for (Map<String, Object> op : getDataEntityOperate(number)) {
            if (operationKey.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }

    public static AppProvider getProvider() {
        return new AppProvider();
    }

    /** Hands app look-ups on to the app cache. */
    public static class AppProvider {
        public AppInfo getAppInfo(String appNumber) {
            return AppMetadataCache.getAppInfo(appNumber);
        }
    }

    /** Forgets the cached types (the host calls it when it is rebuilt). */
    public static synchronized void clear() {
        TYPES.clear();
    }
}
