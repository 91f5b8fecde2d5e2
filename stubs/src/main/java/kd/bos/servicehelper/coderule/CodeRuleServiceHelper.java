/* Stand-in for the Kingdee Cosmic platform: code rules, answered from the enabled rules in the store (bos_coderule), written from the callers. */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {

    /** Whether an enabled code rule numbers the entity (a rule without org holds for every org). */
    public static boolean isExist(String entityNumber, DynamicObject dataObject, String orgId) {
        QFilter filter = new QFilter("bizobject", "=", entityNumber);
        filter.and("enable", "=", "1");
        for (DynamicObject rule : QueryServiceHelper.query("bos_coderule", "org", filter.toArray())) {
            if (rule.getLong("org") == 0L || String.valueOf(rule.getLong("org")).equals(orgId)) {
                return true;
            }
        }
        return false;
    }
}
