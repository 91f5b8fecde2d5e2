/* Stand-in for the Kingdee Cosmic platform: the client state of a tree (its focused node), written from the callers. */
package kd.bos.form.control;

public class TreeState {
    private String focusNodeId;

    public String getFocusNodeId() { return focusNodeId; }
    public void setFocusNodeId(String focusNodeId) { this.focusNodeId = focusNodeId; }
}
