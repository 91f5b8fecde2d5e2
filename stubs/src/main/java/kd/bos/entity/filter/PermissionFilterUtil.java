/* Stand-in for the Kingdee Cosmic platform: permission filters of F7 fields, written from the callers. */
package kd.bos.entity.filter;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionFilterUtil {

    /** The main-org F7 of an entity offers the orgs where the current user may view that entity (all orgs: no limit). */
    public static QFilter getMainOrgFilter(BasedataProp mainOrgProp, String entityNum) {
        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId,
                entityNum, "47150e89000000ac");
        return permOrgs.hasAllOrgPerm() ? new QFilter("id", "!=", 0L) : new QFilter("id", "in", permOrgs.getHasPermOrgs());
    }
}
