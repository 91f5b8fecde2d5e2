/* Stand-in for the Kingdee Cosmic platform: forward-only query result, written from the callers. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int pos;

    public DataSet(DynamicObjectCollection data) {
        for (DynamicObject o : data) rows.add(new Row(o));
    }

    private DataSet(List<Row> rows) {
        this.rows.addAll(rows);
    }

    public Iterator<Row> iterator() { return this; }
    public boolean hasNext() { return pos < rows.size(); }
    public Row next() { return rows.get(pos++); }
    public boolean isEmpty() { return rows.isEmpty(); }
    public DataSet copy() { return new DataSet(rows.subList(pos, rows.size())); }

    @Override
    public void close() {
        pos = rows.size();
    }
}
