/* Stand-in for the Kingdee Cosmic platform: raw SQL on the store's connection, written from the callers. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.exception.KDException;

/**
 * Runs raw SQL through JDBC on the one in-memory H2 connection of H2Store. Every DBRoute argument
 * is ignored in this stub, whereas the platform's DB runs the statement on the database that the
 * route names.
 */
public class DB {
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (H2Store.class) {
            Connection c = H2Store.connection();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                H2Store.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new KDException("SQL failed: " + sql + ": " + e.getMessage());
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        synchronized (H2Store.class) {
            try (PreparedStatement ps = H2Store.connection().prepareStatement(sql)) {
                H2Store.bind(ps, params);
                return ps.execute();
            } catch (SQLException e) {
                throw new KDException("SQL failed: " + sql + ": " + e.getMessage());
            }
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return H2Store.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        synchronized (H2Store.class) {
            try (PreparedStatement ps = H2Store.connection().prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    H2Store.bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            } catch (SQLException e) {
                throw new KDException("SQL failed: " + sql + ": " + e.getMessage());
            }
        }
    }
}
