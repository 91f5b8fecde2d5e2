/* Stand-in for the Kingdee Cosmic platform: one row of a DataSet, written from the callers. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectConverter;

public class Row {
    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Object get(String field) { return data.get(field); }
    public Object get(int index) { return data.get(index); }
    public String getString(String field) { return data.getString(field); }
    public Long getLong(String field) { return (Long) ObjectConverter.convert(data.get(field), Long.class); }
    public Integer getInteger(String field) { return (Integer) ObjectConverter.convert(data.get(field), Integer.class); }
    public BigDecimal getBigDecimal(String field) { return ObjectConverter.toDecimal(data.get(field)); }
    public Boolean getBoolean(String field) { return ObjectConverter.toBoolean(data.get(field)); }
    public Date getDate(String field) { return ObjectConverter.toDate(data.get(field)); }

    @Override
    public String toString() {
        return data.toString();
    }
}
