/* Stand-in for the Kingdee Cosmic platform: an entry grid, written from the callers. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) { rowClickListeners.add(listener); }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
        cellClickListeners.clear();
    }

    public int[] getSelectRows() { return selectRows; }
    public void selectRows(int[] rows) {
        this.selectRows = rows;
        for (kd.bos.form.control.events.RowClickEventListener listener : rowClickListeners) {
            listener.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, rows.length == 0 ? -1 : rows[rows.length - 1]));
        }
    }
    public String getEntryKey() { return key; }
    public EntryState getEntryState() { return new EntryState(view.getModel(), key); }

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    /**
     * These listeners are never called here, as this stub raises no cell click; the platform's
     * grid calls them on cell clicks.
     */
    public void addCellClickListener(CellClickListener listener) { cellClickListeners.add(listener); }
}
