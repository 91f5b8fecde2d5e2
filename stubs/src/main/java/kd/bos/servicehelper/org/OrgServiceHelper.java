/* Stand-in for the Kingdee Cosmic platform: org services, answered from the org metadata and store, written from the callers. */
package kd.bos.servicehelper.org;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.FormMeta;

public class OrgServiceHelper {
    /** The bos_org property that marks orgs of a function (bos_org metadata "orgFunctions"). */
    public static String getOrgBizPro(String orgFunc) {
        JSONObject functions = FormMeta.of("bos_org").getJSONObject("orgFunctions");
        return functions == null ? null : functions.getString(orgFunc);
    }
}
