/*
 * Builds a replay script for each flow scheme by reading its table row and the rows of the given
 * node ids straight from the basedata database. Each row found is written as a DELETE by FID
 * followed by an INSERT of every column. expSql drives this per scheme id, appendRow fetches one
 * row and writes its two statements, and toInsert with toLiteral turns the row into SQL text.
 * getZipName gives the name of the archive for the scripts.
 */
package kd.bd.gbs.core.flow.common.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 流程方案导出：每个方案生成一份 DELETE/INSERT 脚本
 */
public class FlowSchemeExportUtil {
    private static final String TABLE_SCHEME = "T_GBS_FLOWSCHEME";
    private static final String TABLE_NODE = "T_GBS_FLOWNODE";

    private FlowSchemeExportUtil() {
    }

    /**
     * 压缩包名：单个为 flowscheme_<编码>.zip，多个为 flowscheme_<首个编码>_batch.zip
     */
    public static String getZipName(String firstNumber, boolean isSingle) {
        // E.g. number FS0001 gives flowscheme_FS0001.zip for one scheme and
        // flowscheme_FS0001_batch.zip for several.
        return "flowscheme_" + firstNumber + (isSingle ? "" : "_batch") + ".zip";
    }

    /**
     * 按方案id（字符串）返回 {"sql": 脚本}；脚本一行一句，先方案行，再各节点行，每行先 DELETE 后 INSERT
     */
    public static Map<String, Map<String, Object>> expSql(List<Long> ids, Map<Long, List<String>> nodeIdsByScheme) {
        // Keys are scheme ids as strings; a repeated id in ids overwrites its earlier entry with
        // an identical script.
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (Long id : ids) {
            StringBuilder sql = new StringBuilder();
            appendRow(sql, TABLE_SCHEME, id);
            List<String> nodeIds = nodeIdsByScheme.get(id);
            // A scheme with no entry in nodeIdsByScheme gets a script holding only its own row.
            if (nodeIds != null) {
                for (String nodeId : nodeIds) {
                    // Node ids arrive as strings and must parse as longs; a non-numeric id throws
                    // NumberFormatException.
                    appendRow(sql, TABLE_NODE, Long.parseLong(nodeId));
                }
            }
            Map<String, Object> valueMap = new HashMap<>(2);
            valueMap.put("sql", sql.toString());
            result.put(String.valueOf(id), valueMap);
        }
        return result;
    }

    // 读出一行，写出它的 DELETE 和 INSERT 语句；行不存在时不写
    private static void appendRow(StringBuilder sql, String table, Long id) {
        // FID is bound as a parameter, and only the first row returned is turned into an INSERT.
        String insert = DB.query(DBRoute.basedata, "SELECT * FROM " + table + " WHERE FID = ?", new Object[]{id}, rs -> {
            if (!rs.next()) {
                return null;
            }
            return toInsert(table, rs);
        });
        if (insert == null) {
            return;
        }
        // Statements are separated by the platform line separator, so each one sits on its own
        // line.
        String sep = System.lineSeparator();
        sql.append("DELETE FROM ").append(table).append(" WHERE FID = ").append(id).append(';').append(sep);
        sql.append(insert).append(sep);
    }

    private static String toInsert(String table, ResultSet rs) throws Exception {
        ResultSetMetaData meta = rs.getMetaData();
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        // JDBC columns are 1-based; a comma is written before every column except the first.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if (i > 1) {
                columns.append(',');
                values.append(',');
            }
            // Column names are upper-cased, and the values follow the same column order.
            columns.append(meta.getColumnName(i).toUpperCase());
            values.append(toLiteral(rs.getObject(i), rs.getString(i)));
        }
        return "INSERT INTO " + table + "(" + columns + ") VALUES (" + values + ");";
    }

    // SQL 字面量：数值、布尔原样，其余取文本加引号（'' 转义）
    private static String toLiteral(Object value, String text) {
        if (value == null) {
            return "NULL";
        }
        // toPlainString avoids exponent form, so a value stored as 1E+3 is written as 1000.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        // Any other type, such as dates or strings, uses the driver's text form in quotes, so it's
        // becomes 'it''s'.
        return "'" + text.replace("'", "''") + "'";
    }
}
