/* Stand-in for the Kingdee Cosmic platform: function permissions, answered from the users' permission rows in the store (perm_userperm; a row without org holds for every org), written from the callers. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    private static List<DynamicObject> rows(long userId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId);
        filter.and("entitynum", "=", entityNum);
        filter.and("permitem", "=", permItemId);
        return QueryServiceHelper.query("perm_userperm", "org", filter.toArray());
    }

    /** 1 when the user holds the permission item of the entity in the org, else 0. */
    public static int checkPermission(long userId, String orgViewType, long orgId, String appId, String entityNum,
            String permItemId) {
        for (DynamicObject row : rows(userId, entityNum, permItemId)) {
            if (row.getLong("org") == 0L || row.getLong("org") == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : rows(userId, entityNum, permItemId)) {
            if (row.getLong("org") == 0L) {
                all = true;
            } else if (!orgs.contains(row.getLong("org"))) {
                orgs.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    public static boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        return !rows(userId, entityNum, permItemId).isEmpty();
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId, boolean includeSub) {
        return getAllPermOrgs(userId, appId, entityNum, permItemId);
    }
}
