/* Stand-in for the Kingdee Cosmic platform: a base-data control extension named in an entity's metadata ("ctrlPlugin"), written from the callers. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    QFilter getExtendOrgQFilter();
}
