/* Stand-in for the Kingdee Cosmic platform: org services, answered from the org metadata and store, written from the callers. */
package kd.bos.servicehelper.org;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgServiceHelper {
    /** The bos_org property that marks orgs of a function (bos_org metadata "orgFunctions"). */
    public static String getOrgBizPro(String orgFunc) {
        JSONObject functions = FormMeta.of("bos_org").getJSONObject("orgFunctions");
        return functions == null ? null : functions.getString(orgFunc);
    }

    /** The control unit of an org: itself or its nearest parent marked as control unit (0 when none). */
    public static Long getCtrlUnitByOrgId(long viewId, long orgId) {
        long id = orgId;
        for (int depth = 0; id != 0L && depth < 50; depth++) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent,isctrlunit",
                    new QFilter[] {new QFilter("id", "=", id)});
            if (org == null) {
                break;
            }
            if (org.getBoolean("isctrlunit")) {
                return id;
            }
            id = org.getLong("parent");
        }
        return 0L;
    }
}
