// Stand-in for the platform's DB: plain SQL on the host's H2 database.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDBizException;
import kd.bos.stub.Host;
import kd.bos.stub.Orm;

public class DB {
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Host.connection().prepareStatement(sql)) {
            Orm.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static int execute(DBRoute route, String sql) {
        return Orm.execute(sql);
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Orm.execute(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            try {
                return new DataSet(Orm.toRows(rs));
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        });
    }
}
