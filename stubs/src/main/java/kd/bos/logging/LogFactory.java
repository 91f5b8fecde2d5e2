/* Stand-in for the Kingdee Cosmic platform: logger factory (warnings and errors to stderr), written from the callers. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> c) {
        return getLog(c.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            public void info(String msg) { }
            public void debug(String msg) { }
            public void warn(String msg) { System.err.println("[WARN] " + name + ": " + msg); }
            public void warn(String msg, Throwable t) { warn(msg + " " + t); }
            public void error(String msg) { System.err.println("[ERROR] " + name + ": " + msg); }
            public void error(String msg, Throwable t) { error(msg + " " + t); }
            public void error(Throwable t) { error(String.valueOf(t)); }
            public boolean isDebugEnabled() { return false; }
        };
    }
}
