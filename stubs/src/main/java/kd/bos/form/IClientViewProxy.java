/* Stand-in for the Kingdee Cosmic platform: the client-side actions of a view (open a URL, ...), written from the callers. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
