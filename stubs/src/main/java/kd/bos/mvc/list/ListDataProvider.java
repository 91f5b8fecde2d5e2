/* Stand-in for the Kingdee Cosmic platform: the rows of a list page, loaded with the list's filters, written from the callers. */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters;
    private String orderBy;

    void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        // Every matching row is read in full before the start/limit slice below, because load in
        // this stub ignores the "id" field list.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, "id", filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        for (int i = start; i < rows.length && i < start + limit; i++) {
            page.add(rows[i]);
        }
        return page;
    }
}
