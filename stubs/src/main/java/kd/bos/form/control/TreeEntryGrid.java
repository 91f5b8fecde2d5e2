/* Stand-in for the Kingdee Cosmic platform: a tree entry grid, written from the callers. */
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;

    public boolean isCollapse() { return collapse; }
    public void setCollapse(boolean collapse) { this.collapse = collapse; }
    public void selectRows(int row) { selectRows(row < 0 ? new int[0] : new int[] {row}); }
}
