/* Stand-in for the Kingdee Cosmic platform: code rules: the enabled rule of an entity in the store (bos_coderule) and the next number it gives, written from the callers. */
package kd.bos.servicehelper;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    /** The enabled rule of the entity for the org (the current one when none is given; a rule without org holds for all). */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String orgId) {
        String org = orgId != null ? orgId : String.valueOf(RequestContext.get().getOrgId());
        QFilter filter = new QFilter("bizobject", "=", entityNumber).and("enable", "=", "1");
        for (DynamicObject rule : QueryServiceHelper.query("bos_coderule", "org,prefix,seriallength", filter.toArray())) {
            if (rule.getLong("org") == 0L || String.valueOf(rule.getLong("org")).equals(org)) {
                CodeRuleInfo info = new CodeRuleInfo();
                info.setBizObjectId(entityNumber);
                info.setPrefix(rule.getString("prefix") == null ? "" : rule.getString("prefix"));
                info.setSerialLength(rule.getInt("seriallength"));
                return info;
            }
        }
        return null;
    }

    /** The prefix and the serial after the highest one already used by a stored number of the entity. */
    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataObject) {
        if (codeRule == null) {
            return null;
        }
        long max = 0L;
        for (DynamicObject row : QueryServiceHelper.query(codeRule.getBizObjectId(), "number",
                new QFilter("number", "like", codeRule.getPrefix() + "%").toArray())) {
            String serial = row.getString("number").substring(codeRule.getPrefix().length());
            if (serial.matches("\\d+")) {
                max = Math.max(max, Long.parseLong(serial));
            }
        }
        // Only a prefix and a zero-padded serial are built here. With prefix WL, length 4 and a
        // highest stored serial of 12, this gives WL0013. Platform rules can also put dates and
        // field values into the number.
        return codeRule.getPrefix() + String.format("%0" + Math.max(1, codeRule.getSerialLength()) + "d", max + 1);
    }
}
