/* Stand-in for the Kingdee Cosmic platform: an entry grid, written from the callers. */
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() { return selectRows; }
    public void selectRows(int[] rows) { this.selectRows = rows; }
    public String getEntryKey() { return key; }
}
