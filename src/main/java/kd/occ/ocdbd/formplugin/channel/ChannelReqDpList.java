/*
 * List plugin for channel request records that shows only rows whose parent is the logged-in
 * user's channel. It hides one of two toolbar buttons based on a system parameter. It runs
 * one-click authentication and submit without warnings or interactive prompts, and reloads the
 * list after one-click authentication.
 */
package kd.occ.ocdbd.formplugin.channel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseListPlugin;

public class ChannelReqDpList extends OcbaseListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        // 按渠道申请移动端类型隐藏按钮
        String channelReqMobType = SysParamsUtil.getChannelReqMobileType();
        // A value of "A" hides authsuccess; any other value, null included, hides tblsubmit, so
        // exactly one of the two buttons stays visible.
        if ("A".equals(channelReqMobType)) {
            this.getView().setVisible(false, new String[]{"authsuccess"});
        } else {
            this.getView().setVisible(false, new String[]{"tblsubmit"});
        }
        super.afterBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        long orderChannelId = B2BUserHelper.getLoginChannelId();
        // Keeps only channels whose parent is the channel returned for the logged-in B2B user.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("parent", "=",
                orderChannelId));
        e.setCustomQFilters(filters);
        super.setFilter(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate operate = ((AbstractOperate) e.getSource());
        String key = operate.getOperateKey();
        switch (key) {
            case "oneclickauthsuccess":    //一键认证成功
            case "submit":
                // Both options are passed as the string "true" so these two operations skip
                // warnings and interaction; other operation keys pass through unchanged.
                operate.getOption().setVariableValue("ignorewarn", String.valueOf(true));
                operate.getOption().setVariableValue("ignoreinteraction", String.valueOf(true));
                break;
        }

        super.beforeDoOperation(e);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "oneclickauthsuccess"://一键认证成功
                // Reloads the list so the rows changed by one-click authentication are shown.
                this.getView().invokeOperation("refresh");
                break;
        }

        super.afterDoOperation(args);
    }
}
