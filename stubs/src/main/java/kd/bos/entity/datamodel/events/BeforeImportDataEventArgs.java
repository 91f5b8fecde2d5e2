/* Stand-in for the Kingdee Cosmic platform: the event before one imported row is taken in, written from the callers. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;
    private boolean fireAfterImportData = true;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }
    public Map<String, Object> getSourceData() { return sourceData; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isFireAfterImportData() { return fireAfterImportData; }
    public void setFireAfterImportData(boolean fire) { this.fireAfterImportData = fire; }
    public List<String> getCancelMessages() { return cancelMessages; }
    public void setCancelMessages(int rowIndex, int column, List<String> messages) { cancelMessages.addAll(messages); }
}
