/* Stand-in for the Kingdee Cosmic platform: transaction scope, written from the callers. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean outer;
    private boolean closed;

    TXHandle(boolean outer) {
        this.outer = outer;
    }

    public void markRollback() {
        TX.rollbackOnly = true;
    }

    public boolean isRollback() {
        return TX.rollbackOnly;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        TX.end(outer);
    }
}
