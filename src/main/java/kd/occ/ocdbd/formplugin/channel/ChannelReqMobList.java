/*
 * Narrows the mobile list of channel requests to rows the current user created, newest first;
 * unless the user holds permission over all organizations, only rows whose sales org appears in
 * the user's permitted orgs are shown.
 */
package kd.occ.ocdbd.formplugin.channel;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.base.OcbaseListMobPlugin;

public class ChannelReqMobList extends OcbaseListMobPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(UserUtil.getCurrUserId(), "ocdbd", "ocdbd_channelreq", "47150e89000000ac");
        // A null permission result adds no org filter, so only the creator filter then restricts
        // the list.
        if (result != null && result.hasAllOrgPerm() == false) {//无全部组织权限时，只显示有权限的销售组织
            e.addCustomQFilter(new QFilter("saleorg", "in", result.getHasPermOrgs()));
        }
        e.addCustomQFilter(new QFilter("creator", "=", UserUtil.getCurrUserId()));
        e.setOrderBy("createtime desc ");
    }

}
