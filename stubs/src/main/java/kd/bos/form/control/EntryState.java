/* Stand-in for the Kingdee Cosmic platform: the state of an entry grid (its focused row is the model's current row), written from the callers. */
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;

public class EntryState {
    private final IDataModel model;
    private final String entryKey;

    public EntryState(IDataModel model, String entryKey) {
        this.model = model;
        this.entryKey = entryKey;
    }
    public int getFocusRow() { return model.getEntryCurrentRowIndex(entryKey); }
    public void setFocusRow(int row) { model.setEntryCurrentRowIndex(entryKey, row); }
}
