/* Stand-in for the Kingdee Cosmic platform: bill status field property, written from the callers. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends ComboProp {
    public BillStatusProp() {
        defaultValue = "A";
        comboItems.add(new ValueMapItem("", "A", new LocaleString("暂存")));
        comboItems.add(new ValueMapItem("", "B", new LocaleString("已提交")));
        comboItems.add(new ValueMapItem("", "C", new LocaleString("已审核")));
    }
}
