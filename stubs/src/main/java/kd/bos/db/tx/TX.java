/* Stand-in for the Kingdee Cosmic platform: transactions on the single store connection (nested scopes join the outer one), written from the callers. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.H2Store;
import kd.bos.exception.KDException;

public class TX {
    private static int depth;
    static boolean rollbackOnly;

    public static synchronized TXHandle required() {
        return begin();
    }

    /**
     * Joins an open scope like required(); the platform's requiresNew suspends that transaction
     * and runs a separate one.
     */
    public static synchronized TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        boolean outer = depth == 0;
        if (outer) {
            rollbackOnly = false;
            try {
                H2Store.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new KDException("cannot begin transaction: " + e.getMessage());
            }
        }
        depth++;
        return new TXHandle(outer);
    }

    static synchronized void end(boolean outer) {
        depth--;
        if (!outer) return;
        Connection c = H2Store.connection();
        try {
            if (rollbackOnly) c.rollback();
            else c.commit();
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException("cannot end transaction: " + e.getMessage());
        } finally {
            rollbackOnly = false;
        }
    }
}
