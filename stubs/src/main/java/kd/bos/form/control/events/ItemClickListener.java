/* Stand-in for the Kingdee Cosmic platform: the tool-bar item listener, written from the callers. */
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent e) { }
    default void itemClick(ItemClickEvent e) { }
}
