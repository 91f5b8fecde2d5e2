/* Stand-in for the Kingdee Cosmic platform: ORM facade over the store, written from the callers. */
package kd.bos.orm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QueryEngine;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * The algoKey argument is ignored in this stub, and the rows come straight from the query
     * engine.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return new DataSet(QueryEngine.query(entityName, selectFields, filters, null, -1));
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(QueryEngine.query(entityName, selectFields, filters, orderBy, -1));
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> l = QueryEngine.find(entityName, filters, null, 1);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * selectFields is ignored here, so the whole object comes back, whereas the platform fills
     * only the named fields.
     */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return queryOne(entityName, filters);
    }
}
