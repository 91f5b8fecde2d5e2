/* Stand-in for the Kingdee Cosmic platform: base-data control (which org may use which rows), answered from the store, written from the callers. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.mvc.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** Control strategy "5": shared by every org. */
    public static final String GLOBAL_SHARE = "5";

    /** The rows an org may use: its own (create or use org) and the globally shared ones; all rows of uncontrolled data. */
    public static QFilter getBaseDataIdInFilter(String entityId, Long useOrgId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entityId, "id", null)) {
            boolean usable = !type.getProperties().containsKey("createorg");
            for (String key : new String[] {"createorg", "useorg"}) {
                usable |= type.getProperties().containsKey(key) && row.getLong(key + "_id") == useOrgId;
            }
            usable |= type.getProperties().containsKey("ctrlstrategy") && GLOBAL_SHARE.equals(row.getString("ctrlstrategy"));
            if (usable) {
                ids.add(row.getPkValue());
            }
        }
        return new QFilter("id", "in", ids);
    }

    /** The filter of the rows an org may use. */
    public static QFilter getBaseDataFilter(String entityId, Long useOrgId) {
        return getBaseDataIdInFilter(entityId, useOrgId);
    }

    /** The orgs where the current user holds a permission on the entity (a row without org: every org), so may create its data. */
    public static List<Long> getCreateOrgList(String entityId, String appId) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId()).and("entitynum", "=", entityId);
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org", filter.toArray(), "org")) {
            if (row.getLong("org") == 0L) {
                for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id")) {
                    orgs.add(org.getLong("id"));
                }
            } else {
                orgs.add(row.getLong("org"));
            }
        }
        return new ArrayList<>(new java.util.LinkedHashSet<>(orgs));
    }

    /** The org function of the data's use orgs (metadata "useOrgFunc"). */
    public static String getUseOrgFunc(String entityId) {
        return FormMeta.of(entityId).getString("useOrgFunc");
    }

    /** The org view that controls the data (metadata "ctrlView", a bos_org_viewschema number); null when none is named. */
    public static DynamicObject getCtrlview(String entityId) {
        String number = FormMeta.of(entityId).getString("ctrlView");
        return number == null ? null
                : BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id", new QFilter("number", "=", number).toArray());
    }

    /** The ids of the base data an org may use, as a filter on the given field. */
    public static QFilter getBaseDataProFilter(String entityNumber, Long orgId, String field) {
        QFilter filter = getBaseDataFilter(entityNumber, orgId);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "id", filter == null ? null : filter.toArray())) {
            ids.add(row.get("id"));
        }
        return new QFilter(field, "in", ids);
    }

    public static IBaseDataCtrlPlugin getBaseDataCtrlPlugin(String entityId) {
        String plugin = FormMeta.of(entityId).getString("ctrlPlugin");
        try {
            return plugin == null ? null : (IBaseDataCtrlPlugin) Class.forName(plugin).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The control strategy: the default of the entity's ctrlstrategy field. */
    public static String getBdCtrlStrgy(String entityId, String orgId) {
        Object prop = EntityMetadataCache.getDataEntityType(entityId).getProperties().get("ctrlstrategy");
        return prop instanceof ComboProp ? String.valueOf(((ComboProp) prop).getDefaultValue()) : null;
    }
}
