/* Stand-in for the Kingdee Cosmic platform: logger, written from the callers. */
package kd.bos.logging;

public interface Log {
    void info(String msg);
    void debug(String msg);
    void warn(String msg);
    void warn(String msg, Throwable t);
    void error(String msg);
    void error(String msg, Throwable t);
    void error(Throwable t);
    boolean isDebugEnabled();
}
