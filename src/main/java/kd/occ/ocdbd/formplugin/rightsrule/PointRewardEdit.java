/*
 * Backs the edit form of a point reward rule: it keeps the rule's entry grid (ruleentry)
 * consistent while the user edits, and it blocks save or submit when the rule is invalid. On save
 * or submit, it first looks for a conflicting enabled rule in the database, then checks each entry
 * row in order, and it cancels the button click at the first problem it finds. The model value
 * isintervalrule is the state that most methods share. It decides which columns are shown, which
 * checks apply, and whether header-like changes are copied into every row. In interval mode, row
 * add, row delete and end-value edits keep the ranges contiguous, so that each row's start value
 * equals the previous row's end value plus one.
 */
package kd.occ.ocdbd.formplugin.rightsrule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocdbd.business.helper.RightsRuleHelper;
import kd.occ.ocdbd.common.enums.PresentTypeEnum;

/**
 * @description：积分奖励规则表单插件
 */
public class PointRewardEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Runs only when a new rule is created, so a new form starts with every value column hidden
     * until a mode and a present type are chosen.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initFields();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeItemClick would never receive the bar_save and
        // bar_submit keys from the main toolbar, and no save-time validation would run.
        addItemClickListeners(new String[] {"tbmain"});
        // One listener instance serves both basedata fields; beforeF7Select tells them apart by
        // property name.
        BasedataEdit channelEdit = this.getView().getControl("mulchannel");
        channelEdit.addBeforeF7SelectListener(this);

        BasedataEdit presentTypeEdit = this.getView().getControl("presenttypeid");
        presentTypeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The cast assumes the F7 for both fields opens as a list, since the filter is set through
        // the list filter parameter.
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        // 获取Edit的Key
        String name = e.getProperty().getName();
        // Channels can only be picked from those whose saleorg equals the chosen applying org;
        // with no org, the picker is cancelled and a tip is shown instead.
        if ("mulchannel".equals(name)) {
            DynamicObject applyOrgObj = (DynamicObject) this.getModel().getValue("applyorgid");
            if (applyOrgObj == null) {
                showPlaceNotification(
                    ResManager.loadKDString("请先选择适用组织。", "PointRewardEdit_17", "occ-ocdbd-formplugin"));
                e.setCancel(true);
                return;
            }
            QFilter orgFilter = new QFilter("saleorg", "=", applyOrgObj.getPkValue());
            listShowParameter.getListFilterParameter().setFilter(orgFilter);
        } else if ("presenttypeid".equals(name)) { // 赠送方式值选择带出
            // In interval mode no filter is set, so the rate present type can also be chosen; in
            // normal mode only the fixed and random numbers are listed.
            if (!isInterval()) {// 普通赠送规则，只能选择赠送方式：固定分值、随机赠送
                QFilter presentTypeFilter =
                    new QFilter("number", "in", new String[] {PresentTypeEnum.FIXED.getNumber(), PresentTypeEnum.RANDOM.getNumber()});
                listShowParameter.getListFilterParameter().setFilter(presentTypeFilter);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();// 获取被点击的按钮的标识
        switch (itemKey) {
            case "bar_save":
            case "bar_submit":
                // When a duplicate is found, the event is already cancelled and the tip already
                // shown, so entry validation is skipped and only one message appears.
                if (validateIfDuplicated(evt)) {
                    return;
                }
                // Cancels the click at the first invalid row; when nothing is wrong, the save or
                // submit proceeds.
                this.validateEntryData(evt);
                break;
            default:
                break;
        }
    }

    /**
     * @description 校验是否存在重复规则，存在则取消操作
     * @return boolean 存在重复规则时返回true
     */
    private boolean validateIfDuplicated(BeforeItemClickEvent evt) {
        // Returns true only after it has cancelled the event itself, so the caller just stops.
        DynamicObject dataEntity = getModel().getDataEntity();
        // 先组装查询条件
        DynamicObject useOrg = (DynamicObject) dataEntity.get("applyorgid");
        DynamicObject pointBizType = (DynamicObject) dataEntity.get("pointbiztypeid");
        // Without both an applying org and a point business type, no conflict can be judged;
        // returning false lets the entry checks still run.
        if (useOrg == null || pointBizType == null) {
            return false;
        }
        QFilter qFilter = new QFilter("applyorgid", "=", useOrg.getPkValue());
        qFilter.and(new QFilter("pointbiztypeid", "=", pointBizType.getPkValue()));

        /* 按组合条件从数据库中加载数据, 其中包含起始日期/终止日期相同的数据, 但不一定是重复的数据 */
        qFilter.and(new QFilter("startdate", "=", dataEntity.getDate("startdate")));
        qFilter.and(new QFilter("enddate", "=", dataEntity.getDate("enddate")));

        /* 筛选 启用 状态的数据 */
        qFilter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        DynamicObject[] rules = RightsRuleHelper.loadPointRewardRules(new QFilter[] {qFilter});
        DynamicObjectCollection mulchannel = (DynamicObjectCollection) getModel().getValue("mulchannel");
        // 当前规则的适用渠道为"全部渠道" ,直接判断，不需要处理交集的问题（不允许存在相同规则信息）
        if (mulchannel.isEmpty()) {
            if (!(rules == null || rules.length <= 0)) {
                for (DynamicObject curObj : rules) {
                    /* 如果是当前单据的id则不比较 */
                    if (((Long)dataEntity.getPkValue()).equals((Long)curObj.getPkValue())) {
                        continue;
                    }
                    DynamicObjectCollection channels = curObj.getDynamicObjectCollection("mulchannel");
                    if (channels.isEmpty()) {
                        showTipNotification(
                            ResManager.loadKDString("存在相同适用组织、积分业务类型、起止日期规则,请重新配置。", "PointRewardEdit_19", "occ-ocdbd-formplugin"));
                        evt.setCancel(true);
                        return true;
                    }
                }
            }
        } else {
            // 当前规则的适用渠道为"指定渠道" ,判断数据库中查询的规则是否与当前渠道存在交集（不允许存在相同规则信息）
            List<DynamicObject> channelList = RightsRuleHelper.getChannelList(mulchannel);
            // Loop for a current rule with specific channels: each stored rule with specific
            // channels is compared by channel intersection.
            for (DynamicObject curObj : rules) {
                /* 如果是当前单据的id则不比较 */
                if (((Long)dataEntity.getPkValue()).equals((Long)curObj.getPkValue())) {
                    continue;
                }
                DynamicObjectCollection channels = curObj.getDynamicObjectCollection("mulchannel");
                // 数据库中规则为"全部渠道"时不提示
                if (!channels.isEmpty()) {
                    // 取出数据库中规则的渠道(指定渠道）
                    List<DynamicObject> dbChannelList = RightsRuleHelper.getChannelList(channels);
                    // 取两个渠道的交集
                    List<DynamicObject> intersectionList = RightsRuleHelper.getIntersectionSets(channelList, dbChannelList);
                    if (CollectionUtils.isEmpty(intersectionList)) {
                        continue;
                    }
                    // The joined names fill the %1$s placeholder through showPlaceNotification.
                    String channelNames = RightsRuleHelper.concatNames(intersectionList);
                    showPlaceNotification(ResManager.loadKDString("管理单元[%1$s]存在相同适用组织、积分业务类型、起止日期规则,请重新配置。", "PointRewardEdit_20",
                        "occ-ocdbd-formplugin"), channelNames);
                    evt.setCancel(true);
                    return true;
                }
            }
        }
        // No conflicting rule was found, so beforeItemClick goes on to validateEntryData.
        return false;
    }

    /**
     * @description 是否区间规则
     * @return boolean
     */
    private boolean isInterval() {
        // The unboxing cast expects isintervalrule to hold a Boolean in the model.
        return (boolean)getModel().getValue("isintervalrule");
    }

    /**
     * @description 校验保存的分录数据
     * @param evt
     *            点击参数事件
     * @return void
     */
    private void validateEntryData(BeforeItemClickEvent evt) {
        // An empty or missing entry grid cancels the save at once, before any row is checked.
        DynamicObjectCollection objectCollection = getModel().getEntryEntity("ruleentry");
        if (objectCollection == null || objectCollection.isEmpty()) {
            showTipNotification(ResManager.loadKDString("规则设置不能为空。", "PointRewardEdit_0", "occ-ocdbd-formplugin"));
            evt.setCancel(true);
            return;
        }
        // 是否区间规则
        boolean isIntervalRule = isInterval();

        // 积分类别设置
        Map<Long, DynamicObject> pointTypeMap = new HashMap<>();

        // One-based row number used only in messages; it grows at the end of the loop body, and
        // every failure returns earlier, so it matches the position of the failing row.
        int rowIndex = 1;
        for (DynamicObject ruleRow : objectCollection) {

            // These checks apply only to interval rules: each row must name an interval and give a
            // start and end value.
            if (isIntervalRule) {// 区间
                // 区间名称
                DynamicObject intervalObj = (DynamicObject)ruleRow.get("intervalid");
                if (intervalObj == null) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行区间名称不能为空。", "PointRewardEdit_13", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }

                // 起始值
                Object startValueObj = ruleRow.get("startvalue");
                // The start value may be zero but not negative; the cast expects the stored value
                // to be an Integer.
                if (startValueObj == null || ((int)startValueObj) < 0) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行起始值应该>=0。", "PointRewardEdit_14", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }
                // 终止值
                Object endValueObj = ruleRow.get("endvalue");
                // The end is rejected here only when it is null, or when both the start is 0 and
                // the end is not positive. Example: start 5 with end 0 passes here but fails the
                // start > end check below, which gives the ">= start value" message instead.
                if (endValueObj == null
                    || (((int)endValueObj) <= 0 && ((int)startValueObj == 0))) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行终止值应该>0。", "PointRewardEdit_15", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }

                int startValue = (int)startValueObj;
                int endValue = (int)endValueObj;
                // Equal bounds are allowed, for example 10 to 10.
                if (startValue > endValue) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行终止值应该>=起始值。", "PointRewardEdit_1", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }
            }

            // A point type is required in every mode.
            DynamicObject pointTypeObj = (DynamicObject)ruleRow.get("pointtypeid");
            if (pointTypeObj == null) {
                showPlaceNotification(
                    ResManager.loadKDString("规则设置第%1$s行积分类别不能为空。", "PointRewardEdit_11", "occ-ocdbd-formplugin"), rowIndex);
                evt.setCancel(true);
                return;
            }
            // 校验积分类别是否有重复的，只有为普通规则的情况下才需要校验。
            if (!isIntervalRule) {
                Long typeId = pointTypeObj.getLong("id");
                // The duplicate is reported on its second occurrence: if rows 1 and 3 share a
                // type, the message names row 3.
                if (pointTypeMap.containsKey(typeId)) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行积分类别设置重复。", "PointRewardEdit_9", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                } else {
                    pointTypeMap.put(typeId, pointTypeObj);
                }
            }

            // 赠送方式
            DynamicObject presentTypeObj = (DynamicObject)ruleRow.get("presenttypeid");
            if (presentTypeObj == null) {
                showPlaceNotification(
                    ResManager.loadKDString("规则设置第%1$s行赠送方式不能为空。", "PointRewardEdit_12", "occ-ocdbd-formplugin"), rowIndex);
                evt.setCancel(true);
                return;
            }

            // The present type's number selects which value field must be filled; a number other
            // than fixed, rate or random needs no value here.
            String presentTypeNum = presentTypeObj.get("number").toString();
            // 校验赠送方式，校验积分值/比例系数/随机赠送
            if (presentTypeNum.equals(PresentTypeEnum.FIXED.getNumber())) {// 固定分值
                Object pointObj = ruleRow.get("point");
                // A fixed point value must be a positive integer; 0 is rejected.
                if (pointObj == null || ((int)pointObj) <= 0) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行积分值应该>0。", "PointRewardEdit_2", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }
            } else if (presentTypeNum.equals(PresentTypeEnum.RATE.getNumber())) {
                // 比例系数
                Object rateObj = ruleRow.get("rate");
                // The rate is read as an int, so a rate of 0 or a missing rate cancels the save.
                if (rateObj == null || ((int)rateObj) <= 0) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行比例系数应该大>0。", "PointRewardEdit_3", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }
            } else if (presentTypeNum.equals(PresentTypeEnum.RANDOM.getNumber())) {
                // 随机起始值
                Object startValObj = ruleRow.get("randomstartval");
                // 随机终止值
                Object endValObj = ruleRow.get("randomendval");
                // The random range must start at 1 or more and end strictly above its start: 1 to
                // 1 is rejected, 1 to 2 passes.
                if (startValObj == null || ((int)startValObj) < 1) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行随机起始值应该>=1。", "PointRewardEdit_4", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }

                if (endValObj == null || ((int)endValObj) <= ((int)startValObj)) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置第%1$s行随机终止值应该>随机起始值。", "PointRewardEdit_7", "occ-ocdbd-formplugin"), rowIndex);
                    evt.setCancel(true);
                    return;
                }
            }
            rowIndex++;
        }
    }

    /**
     * @description 初始化字段显隐
     * @return void
     */
    private void initFields() {
        // Hides all eight value columns; they are shown again only by the isintervalrule and
        // presenttypeid handlers.
        this.hideColumns();
    }

    private void hideColumns() {
        getView().setVisible(false, new String[] {"intervalid", "intervalunit", "startvalue", "endvalue", "rate", "point", "randomstartval", "randomendval"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each handler reads only the first entry of the change set.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "pointtypeid":// 积分类别
                this.onPointTypeChanged(e);
                break;
            case "presenttypeid":
                this.onPresentTypeChanged(e);
                break;
            case "randomstartval":
                this.onRandomStartValChanged(e);
                break;
            case "randomendval":
                this.onRandomEndValChanged(e);
                break;
            case "intervalid":
                this.onIntervalChanged(e);
                break;
            case "startvalue":
                this.onStartValChanged(e);
                break;
            case "endvalue":
                this.onEndValChanged(e);
                break;
            case "isintervalrule":
                this.onIsIntervalRuleChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * Switching the mode clears every entry row, so rows built for one mode never carry over into
     * the other. The present-type columns stay hidden in both modes until a present type is
     * chosen.
     */
    private void onIsIntervalRuleChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        Object newValueObj = changeDataArray[0].getNewValue();
        // The unboxing cast expects the new value to be a non-null Boolean.
        boolean isIntervalRule = (boolean)newValueObj;

        // 重新设置规则设置信息
        this.getModel().deleteEntryData("ruleentry");

        // 根据是否区间规则控制列的显隐
        if (isIntervalRule) {
            getView().setVisible(true, new String[] {"intervalid", "intervalunit", "startvalue", "endvalue"});
            getView().setVisible(false, new String[] {"rate", "point", "randomstartval", "randomendval"});
        } else {
            getView().setVisible(false, new String[] {"intervalid", "intervalunit", "startvalue", "endvalue", "rate", "point", "randomstartval", "randomendval"});
        }
    }

    /**
     * In interval mode the new point type, including null, is written into every row, so all
     * ranges share one type. In normal mode nothing is written; the rows are only scanned for
     * repeated types.
     */
    private void onPointTypeChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        DynamicObject newPointTypeObj = (DynamicObject)changeDataArray[0].getNewValue();
        // 获取分录的行
        IDataModel model = this.getModel();
        // 当前规则设置
        DynamicObjectCollection objectCollection = model.getEntryEntity("ruleentry");
        if (isInterval()) {// 区间规则
            // 规则设置的标头的积分类别改变，则更改分录的积分类别，实现同步
            if (newPointTypeObj == null) {
                // 更改为默认空值
                for (int i = 0; i < objectCollection.size(); i++) {
                    model.setValue("pointtypeid", null, i);
                }
            } else {
                for (int i = 0; i < objectCollection.size(); i++) {
                    model.setValue("pointtypeid", newPointTypeObj, i);
                }
            }
        } else {
            if (newPointTypeObj == null) {
                return;
            }
            /* 普通规则时, 即时校验积分类别是否重复 */
            Map<Long, DynamicObject> pointTypeMap = new HashMap<>();
            for (DynamicObject ruleRow : objectCollection) {
                DynamicObject pointTypeObj = (DynamicObject)ruleRow.get("pointtypeid");
                if (pointTypeObj == null) {
                    /* 积分类别未设置, 跳过 */
                    continue;
                }
                Long typeId = pointTypeObj.getLong("id");
                if (pointTypeMap.containsKey(typeId)) {
                    showPlaceNotification(
                        ResManager.loadKDString("规则设置积分类别设置重复。", "PointRewardEdit_16", "occ-ocdbd-formplugin"));
                    // Only a warning: the value stays as entered, and the save-time check in
                    // validateEntryData still blocks the save.
                    return;
                } else {
                    pointTypeMap.put(typeId, pointTypeObj);
                }
            }
        }
    }

    /**
     * Picks which value columns are visible from the present type's number, then writes the same
     * present type into every row. Null clears every row and hides all four value columns. An
     * unknown number leaves visibility as it was but is still copied.
     */
    private void onPresentTypeChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        DynamicObject newPresentTypeObj = (DynamicObject)changeDataArray[0].getNewValue();
        // 获取分录的行
        DynamicObjectCollection objectCollection = this.getModel().getEntryEntity("ruleentry");
        // 实例化数据模型，视图
        IDataModel dataModel = this.getModel();
        IFormView formView = this.getView();
        if (newPresentTypeObj == null) {
            for (int i = 0; i < objectCollection.size(); i++) {
                dataModel.setValue("presenttypeid", null, i);
            }
            // 用户没有选择该字段的值，则不显示(默认不显示)
            formView.setVisible(false, new String[] {"point", "rate", "randomstartval", "randomendval"});
        } else {
            String presentTypeNum = newPresentTypeObj.get("number").toString();
            if (presentTypeNum.equals(PresentTypeEnum.FIXED.getNumber())) {// 固定分值
                formView.setVisible(true, new String[] {"point"});
                formView.setVisible(false, new String[] {"rate", "randomstartval", "randomendval"});
            } else if (presentTypeNum.equals(PresentTypeEnum.RATE.getNumber())) {// 比例系数
                formView.setVisible(true, new String[] {"rate"});
                formView.setVisible(false, new String[] {"point", "randomstartval", "randomendval"});
            } else if (presentTypeNum.equals(PresentTypeEnum.RANDOM.getNumber())) {// 随机赠送规则
                formView.setVisible(true, new String[] {"randomstartval", "randomendval"});
                formView.setVisible(false, new String[] {"point", "rate"});
            }
            for (int i = 0; i < objectCollection.size(); i++) {
                dataModel.setValue("presenttypeid", newPresentTypeObj, i);
            }
        }
    }

    /**
     * Copies the chosen interval, or null, into every entry row, so all rows share one interval
     * name.
     */
    private void onIntervalChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        DynamicObject newIntervalObj = (DynamicObject)changeDataArray[0].getNewValue();
        // 获取分录的行
        DynamicObjectCollection objectCollection = this.getModel().getEntryEntity("ruleentry");

        IDataModel model = this.getModel();
        if (newIntervalObj == null) {
            for (int i = 0; i < objectCollection.size(); i++) {
                model.setValue("intervalid", null, i);
            }
        } else {
            // 同步分录与标头的区间名称
            for (int i = 0; i < objectCollection.size(); i++) {
                model.setValue("intervalid", newIntervalObj, i);
            }
        }

    }

    /**
     * Only the first added row is handled. It takes the present type of the row above it, and in
     * interval mode also that row's interval and point type, with start = previous end + 1.
     * Example: previous end 100 gives a new start of 101.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // 获取当前新增行的行号
        int newIndex = e.getRowDataEntities()[0].getRowIndex();
        // 获取增行的上一行
        DynamicObject previousRow = this.getModel().getEntryRowEntity("ruleentry", newIndex - 1);
        // 如果第一行不做处理
        if (previousRow != null) {
            // 获取数据模型
            IDataModel dataModel = this.getModel();
            // 获取[赠送方式]字段上一行的值，并且设置新一行的赠送方式值为上一行的值
            DynamicObject presentType = (DynamicObject)previousRow.get("presenttypeid");
            // The existing comment relies on getEntryRowEntity returning null for index -1 when
            // the new row is first, so no previous values are copied then.
            dataModel.setValue("presenttypeid", presentType, newIndex);
            // 如果当前是区间规则，则新增行则取得上一行的数据[区间名称/积分类别/终止值]
            if (this.isInterval()) {
                DynamicObject interval = (DynamicObject)previousRow.get("intervalid");
                DynamicObject pointType = (DynamicObject)previousRow.get("pointtypeid");
                int endValue = previousRow.getInt("endvalue");
                dataModel.setValue("intervalid", interval, newIndex);
                dataModel.setValue("pointtypeid", pointType, newIndex);
                // 新增行，同时设置起始值 = 上一行终止值 + 1
                dataModel.setValue("startvalue", endValue + 1, newIndex);
            }
        }
    }

    /**
     * Only the first deleted index is used. The row that moves into that position gets start =
     * previous end + 1, or 0 if it became the first row. Example: rows 0–10, 11–20 and 21–30;
     * deleting the middle row sets the former third row's start to 11.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        /*
         * 当删除行时（区间规则），需要同步调整“起始值”，当删除某行时，当前行（下一行）起始值为“0"，除非该行数据被删除，这时 当前行起始值应该是前一行终止值+1
         */
        if (this.isInterval()) {
            int[] delRows = e.getRowIndexs();
            int deleteIndex = delRows[0];
            // 获取数据模型
            IDataModel dataModel = this.getModel();
            // 当前删除行的上一行
            DynamicObject previousRow = dataModel.getEntryRowEntity("ruleentry", deleteIndex - 1);
            // 删除位置上的新行（原下一行）
            DynamicObject nextRow = dataModel.getEntryRowEntity("ruleentry", deleteIndex);
            // 表示当前被删除的行是第一行
            if (previousRow == null) {// 判断必须放前面，否则空指针
                // 如果第一行删除后，存在新的第一行
                if (nextRow != null) {
                    dataModel.setValue("startvalue", 0, deleteIndex);
                }
            } else {
                if (nextRow != null) {
                    // 上一行终止值
                    int previousEndValue = previousRow.getInt("endvalue");
                    // 设置新一行的起始值为上一行终止值+1
                    dataModel.setValue("startvalue", previousEndValue + 1, deleteIndex);
                }
                // 表示删除行时，当前行是最后一行，此时不用处理
            }
        }
    }

    /**
     * Warns when the random start is at or above the row's random end; the value is kept, and the
     * save check in validateEntryData enforces the rule. An unchanged value, with null counted as
     * 0, is ignored.
     */
    private void onRandomStartValChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        Object newValueObj = changeDataArray[0].getNewValue();
        Object oldValueObj = changeDataArray[0].getOldValue();
        int newValue = newValueObj == null ? 0 : (int)newValueObj;
        int oldValue = oldValueObj == null ? 0 : (int)oldValueObj;
        if (newValue == oldValue) {
            return;
        }
        // 当前行号
        int rowIndex = changeDataArray[0].getRowIndex();
        // 当前行
        DynamicObject curRow = this.getModel().getEntryRowEntity("ruleentry", rowIndex);
        Object endValObj = curRow.get("randomendval");
        int endVal = endValObj == null ? 0 : (int)endValObj;
        // 浅校验，如何存在数据，则当前输入值不能大于
        if (endVal > 0 && newValue >= endVal) {
            // The change set's row index is zero-based, so adding 1 shows the row number as the
            // user sees it.
            showPlaceNotification(ResManager.loadKDString("规则设置第%1$s行随机起始值应该<随机终止值。", "PointRewardEdit_6", "occ-ocdbd-formplugin"),
                rowIndex + 1);
            return;
        }
    }

    /**
     * Same pattern for the interval start: only start > end warns (equal is fine), and an end of 0
     * or null disables the check.
     */
    private void onStartValChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        Object newValueObj = changeDataArray[0].getNewValue();
        Object oldValueObj = changeDataArray[0].getOldValue();
        int newValue = newValueObj == null ? 0 : (int)newValueObj;
        int oldValue = oldValueObj == null ? 0 : (int)oldValueObj;
        if (newValue == oldValue) {
            return;
        }
        int rowIndex = changeDataArray[0].getRowIndex();
        DynamicObject curRow = this.getModel().getEntryRowEntity("ruleentry", rowIndex);
        Object endValObj = curRow.get("endvalue");
        int endVal = endValObj == null ? 0 : (int)endValObj;
        // 浅校验，如何存在数据，则当前输入值不能大于
        if (endVal > 0 && newValue > endVal) {
            showPlaceNotification(ResManager.loadKDString("规则设置第%1$s行起始值应该<=终止值。", "PointRewardEdit_18", "occ-ocdbd-formplugin"),
                rowIndex + 1);
            return;
        }
    }

    /**
     * Warns when the random end is not above the row's random start; a start of 0 or null skips
     * the check.
     */
    private void onRandomEndValChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        Object newValueObj = changeDataArray[0].getNewValue();
        Object oldValueObj = changeDataArray[0].getOldValue();
        int newValue = newValueObj == null ? 0 : (int)newValueObj;
        int oldValue = oldValueObj == null ? 0 : (int)oldValueObj;
        if (newValue == oldValue) {
            return;
        }
        // 当前行号
        int rowIndex = changeDataArray[0].getRowIndex();
        // 当前行
        DynamicObject curRow = this.getModel().getEntryRowEntity("ruleentry", rowIndex);
        Object startValObj = curRow.get("randomstartval");
        int startVal = startValObj == null ? 0 : (int)startValObj;
        // 随机终止值需要和随机起始值校验
        if (startVal > 0 && newValue <= startVal) {
            showPlaceNotification(ResManager.loadKDString("规则设置第%1$s行随机终止值应该>随机起始值。", "PointRewardEdit_7", "occ-ocdbd-formplugin"),
                rowIndex + 1);
            return;
        }
    }

    /**
     * Changing an end value always sets the next row's start to new end + 1 before any check, so
     * the ranges stay contiguous even when a warning follows.
     */
    private void onEndValChanged(PropertyChangedArgs e) {
        ChangeData[] changeDataArray = e.getChangeSet();
        Object newValueObj = changeDataArray[0].getNewValue();
        Object oldValueObj = changeDataArray[0].getOldValue();
        int newValue = newValueObj == null ? 0 : (int)newValueObj;
        int oldValue = oldValueObj == null ? 0 : (int)oldValueObj;
        if (newValue == oldValue) {
            return;
        }
        int rowIndex = changeDataArray[0].getRowIndex();
        // 当前行
        DynamicObject curRow = this.getModel().getEntryRowEntity("ruleentry", rowIndex);
        // 获取下一行
        DynamicObject nextRow = this.getModel().getEntryRowEntity("ruleentry", rowIndex + 1);
        if (nextRow != null) {// 校验当前终止值不能大于当前行的下一行的终止值
            // 将下一行起始值置为当前行终止值+1
            this.getModel().setValue("startvalue", newValue + 1, rowIndex + 1);
            Object endValueObj = nextRow.get("endvalue");
            int nextRowEndValue = endValueObj == null ? 0 : (int)endValueObj;
            // Example: row 1's end is changed to 50 while row 2's end is 40; row 2's start becomes
            // 51, and the message "第1行终止值应该<40" is shown. The method then returns before checking
            // row 1's own start.
            if (nextRowEndValue != 0 && newValue >= nextRowEndValue) {
                showPlaceNotification(
                    ResManager.loadKDString("第%1$s行终止值应该<%2$s。", "PointRewardEdit_10", "occ-ocdbd-formplugin"),
                    rowIndex + 1, nextRowEndValue);
                return;
            }
        }
        // 当前起始值
        Object startValObj = curRow.get("startvalue");
        int startVal = startValObj == null ? 0 : (int)startValObj;
        // 浅校验，如何存在数据，则当前输入值不能大于
        if (startVal > 0 && newValue < startVal) {
            showPlaceNotification(ResManager.loadKDString("规则设置第%1$s行终止值应该>=起始值。", "PointRewardEdit_1", "occ-ocdbd-formplugin"),
                rowIndex + 1);
            return;
        }
    }

    /**
     * @description 格式化后显示提示信息
     * @param tips
     * @param varValue
     * @return void
     */
    private void showPlaceNotification(String tips, Object... varValue) {
        // The loaded templates use positional %1$s and %2$s placeholders; when a call passes no
        // arguments, a template without placeholders comes back unchanged.
        getView().showTipNotification(String.format(tips, varValue));
    }

    /**
     * @description:显示提示信息
     */
    private void showTipNotification(String tips) {
        // Shows the text as is, without formatting.
        getView().showTipNotification(tips);
    }

}
