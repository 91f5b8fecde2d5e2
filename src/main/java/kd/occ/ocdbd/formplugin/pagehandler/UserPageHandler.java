/*
 * Builds a QFilter that limits a column to the customers the current user administers, with a
 * variant that stores the result in the page cache under one fixed key. A null customer set means
 * no restriction, so both variants return null then; the cached variant stores the marker "all" to
 * remember that.
 */
package kd.occ.ocdbd.formplugin.pagehandler;

import java.util.Set;

import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.ChannelAdminUtil;
import kd.occ.ocbase.common.util.UserUtil;

import org.apache.commons.lang3.StringUtils;

public class UserPageHandler {
    private static final String FILTER = "getOwnerFilter";

    public static void clearOwnerFilterCache(IPageCache cache) {
        cache.remove(FILTER);
    }

    public static QFilter getOwnerFilter(String col) {
        Set<Object> allCustomerIds = ChannelAdminUtil.getAllCustomersByAdmin(UserUtil.getUserID());
        if (allCustomerIds == null)
            return null;
        return new QFilter(col, "in", allCustomerIds);
    }

    /**
     * The cached filter keeps the column name from the call that built it, whatever col is passed
     * later. clearOwnerFilterCache must run before a different column or user scope is needed.
     */
    public static QFilter getOwnerFilter(IPageCache cache, String col) {
        String value = cache.get(FILTER);
        QFilter ownerFilter = null;
        if (StringUtils.isEmpty(value)) {
            Set<Object> allCustomerIds = ChannelAdminUtil.getAllCustomersByAdmin(UserUtil.getUserID());
            if (allCustomerIds == null) {
                value = "all";
            } else {
                ownerFilter = new QFilter(col, "in", allCustomerIds);
                value = ownerFilter.toSerializedString();
            }
            cache.put(FILTER, value);
        } else if (!"all".equals(value)) {
            ownerFilter = QFilter.fromSerializedString(value);
        }
        return ownerFilter;
    }
}
