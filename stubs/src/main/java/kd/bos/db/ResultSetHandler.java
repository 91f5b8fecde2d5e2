/* Stand-in for the Kingdee Cosmic platform: JDBC result handler, written from the callers. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
