/* Stand-in for the Kingdee Cosmic platform: the client state of a tree (its focused node, its ticked nodes), written from the callers. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private String focusNodeId;
    private final List<String> selectedNodeId = new ArrayList<>();

    public String getFocusNodeId() { return focusNodeId; }
    public void setFocusNodeId(String focusNodeId) { this.focusNodeId = focusNodeId; }
    public List<String> getSelectedNodeId() { return selectedNodeId; }
}
