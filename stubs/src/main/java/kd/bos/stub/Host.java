// The stand-in host itself (no platform class): one in-memory H2 database made from the plain metadata files
// and loaded with the sample instance under hostdata/, plus the entry point that opens a form as the host would.
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public final class Host {
    private static Connection connection;
    private static int generation;
    private static Map<String, JSONObject> metas;
    private static JSONObject settings;
    private static final AtomicLong IDS = new AtomicLong();

    private Host() {
    }

    public static synchronized void start() {
        if (connection == null) {
            build();
        }
    }

    public static synchronized void reset() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            connection = null;
        }
        build();
    }

    public static Connection connection() {
        start();
        return connection;
    }

    public static JSONObject settings() {
        start();
        return settings;
    }

    public static JSONObject meta(String number) {
        start();
        return metas.get(number);
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Opens a form, a list or a bill as the host does when a user opens it from a menu. */
    public static FormView open(FormShowParameter parameter) {
        start();
        return FormView.open(parameter, null);
    }

    private static void build() {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:host" + (++generation) + ";DB_CLOSE_DELAY=-1");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        IDS.set(100000);
        EntityMetadataCache.clear();
        metas = new LinkedHashMap<>();
        for (Map.Entry<String, String> file : readDir("metadata").entrySet()) {
            metas.put(file.getKey(), JSON.parseObject(file.getValue(), Feature.OrderedField));
        }
        for (String number : metas.keySet()) {
            Orm.createTables(EntityMetadataCache.getDataEntityType(number));
        }
        Map<String, String> data = readDir("hostdata");
        String settingsText = data.remove("settings");
        settings = settingsText == null ? new JSONObject() : JSON.parseObject(settingsText);
        for (Map.Entry<String, String> file : data.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(file.getKey());
            for (Object row : JSON.parseArray(file.getValue())) {
                Orm.insertJson(type, (JSONObject)row);
            }
        }
        registerForms();
        RequestContext.get().setCurrUserId(settings.getLongValue("userId"));
    }

    /** Each metadata file that names its app becomes a business entity and a form metadata row. */
    private static void registerForms() {
        for (JSONObject meta : metas.values()) {
            String app = meta.getString("app");
            if (app == null) {
                continue;
            }
            String appId = Orm.queryValue("select fid from t_bos_devportal_bizapp where fnumber = ?", app);
            JSONObject row = new JSONObject();
            row.put("id", meta.getString("number"));
            row.put("number", meta.getString("number"));
            row.put("name", meta.getString("name"));
            row.put("modeltype", meta.getString("modelType"));
            row.put("bizappid", appId);
            if (meta.containsKey("fields") && Orm.queryValue("select fid from t_bos_entityobject where fid = ?", meta.getString("number")) == null) {
                Orm.insertJson(EntityMetadataCache.getDataEntityType("bos_entityobject"), row);
            }
            if (Orm.queryValue("select fid from t_bos_formmeta where fid = ?", meta.getString("number")) == null) {
                Orm.insertJson(EntityMetadataCache.getDataEntityType("bos_formmeta"), row);
            }
        }
    }

    /** The JSON files of a classpath folder by name without ".json", from every root that has it. */
    private static Map<String, String> readDir(String dir) {
        Map<String, String> files = new LinkedHashMap<>();
        try {
            Enumeration<URL> urls = Host.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                File[] list = new File(urls.nextElement().toURI()).listFiles((d, n) -> n.endsWith(".json"));
                if (list == null) {
                    continue;
                }
                for (File f : list) {
                    files.put(f.getName().substring(0, f.getName().length() - 5), Files.readString(f.toPath()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }
}
