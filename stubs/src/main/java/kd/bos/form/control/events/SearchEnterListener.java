/* Stand-in for the Kingdee Cosmic platform: listens to the Enter key of a search box, written from the callers. */
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
