/*
 * Drives the edit form for a balance update rule, keeping three entry grids (dimension mapping,
 * balance update amounts, flow record columns) and two operation drop-downs in step with the
 * chosen balance object and source bill. Data loading and field-change events rebuild grid rows
 * from entity metadata and add only the columns that are missing, while clicks open modal pickers:
 * a field tree, a base-data list, a combo item list or a condition editor. Each picker returns
 * through closedCallBack, which routes on the action id and writes both a stored value and a
 * display text into the current row. Save and submit first look for another rule with the same
 * update settings and ask for confirmation, using a page-cache flag so the re-invoked operation
 * passes straight through.
 */
package kd.occ.ocdbd.formplugin.updaterule;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.ComboToJsonSerializer;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 余额变更规则配置单据编辑插件
 */
public class BalUpdateRuleEdit extends AbstractBasePlugIn {
  /**
   * Keys used both as confirm callback ids and as page-cache flag names, so beforeDoOperation can
   * tell a re-invoked, already confirmed save or submit from a fresh one.
   */
  private static final String ACTION_SAVE_CONFIRM = "ACTION_SAVE_COMFIRM";
  private static final String ACTION_SUBMIT_CONFIRM = "ACTION_SUBMIT_CONFIRM";

  /**
   * 注册监听
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Listening for clicks on these text fields is what makes click() open the matching picker
    // form instead of accepting typed input.
    addClickListeners("datafilter", "dimbillcolname", "dimfixedvaluetext", "updatebillcolname",
        "flowbillcolname", "flowfixedvaluetext");
  }
  
  /**
   * after create new data
   * @param e
   */
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);

    
  }
  
  /**
   * 绑定数据前
   * 
   * @param e
   */
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    //加载维度
    dimDataEntityChanged();
    // 更新取余额所有可用的金额字段
    newUpdateDataEntry();
    //流水取流水所有可用的金额字段
    newFlowDataEntry();
    //重新设置更新操作
    reSetOpSelect();
    //加载更新操作与回滚操作
    //存储字段是后端字段，显示字段是前台下拉值
    IDataModel model = this.getView().getModel();
    // reSetOpSelect above clears updateop and rollbackop, so the stored values must be copied back
    // into the display fields only after it runs; reversing the order would leave both drop-downs
    // blank on every load.
    String updateOpVal = (String)model.getValue("updateopval");
    model.setValue("updateop", updateOpVal);
    String rollbackOpVal = (String)model.getValue("rollbackopval");
    model.setValue("rollbackop", rollbackOpVal);
  }
  
  /**
   * 保存提交事件预处理
   * @param args 事件
   */
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);

    // 获取操作对象
    String opKey = ((AbstractOperate) args.getSource()).getOperateKey();

    // 判断是否是保存或提交
    if (opKey.equals("save") || opKey.equals("submit")) {
      // The flag is read and then removed at once, so one confirmation covers exactly one
      // re-invoked operation and the next save asks again.
      String confirmed = null;
      if (opKey.equals("save")) {
        confirmed = this.getView().getPageCache().get(ACTION_SAVE_CONFIRM);
        this.getView().getPageCache().remove(ACTION_SAVE_CONFIRM);
      } else {
        confirmed = this.getView().getPageCache().get(ACTION_SUBMIT_CONFIRM);
        this.getView().getPageCache().remove(ACTION_SUBMIT_CONFIRM);
      }
      // 是否是确认后的操作
      if (Boolean.TRUE.toString().equals(confirmed)) {
        // The confirmed run skips the duplicate check; the operation values copied into
        // updateopval and rollbackopval on the first pass are still on the data entity.
        return;
      }

      // 获取当前规则的对象数据
      DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
      // The drop-down fields are display fields, so their values are copied into the stored fields
      // before the duplicate query reads and filters on them.
      dataEntity.set("updateopval", dataEntity.get("updateop"));
      dataEntity.set("rollbackopval", dataEntity.get("rollbackop"));
      DynamicObject srcBill = DynamicObjectUtils.getDynamicObject(dataEntity, "srcbill");
      String updateType = DynamicObjectUtils.getString(dataEntity, "updatetype");
      String updateOpVal = DynamicObjectUtils.getString(dataEntity, "updateopval");
      String rollbackOpVal = DynamicObjectUtils.getString(dataEntity, "rollbackopval");
      String negativeCtrl = DynamicObjectUtils.getString(dataEntity, "negativectrl");

      // 查询相同对象的配置
      // 防呆查询相同更新操作的规则
      QFilter qFilter = new QFilter("updatetype", "=", updateType);
      // A rule counts as a duplicate only when update type, update operations, rollback operations
      // and negative control all match exactly, plus the same source bill when one is set.
      qFilter.and("updateopval", "=", updateOpVal);
      qFilter.and("rollbackopval", "=", rollbackOpVal);
      qFilter.and("negativectrl", "=", negativeCtrl);
      // 按源单过滤
      if (srcBill != null) {
        QFilter srcBillFilter = new QFilter("srcbill", "=", srcBill.getPkValue());
        qFilter.and(srcBillFilter);
      }
      // 排除当前正在编辑的数据
      long id = DynamicObjectUtils.getPkValue(dataEntity);
      // A new rule that has not been saved has a primary key of 0, so no self-exclusion is added;
      // a saved rule excludes its own id so editing it does not match itself.
      if (id > 0) {
        qFilter.and("id", "<>", Long.valueOf(id));
      }
      // queryOne returns just one matching rule, so the prompt names only one rule number even
      // when several match.
      DynamicObject sameRule = QueryServiceHelper.queryOne("ocdbd_balupdaterule", "number", qFilter.toArray());
      if (sameRule != null) {
        // The operation is cancelled before the prompt is shown; it runs again only through
        // confirmCallBack re-invoking it.
        args.setCancel(true);
        if (opKey.equals("save")) {
          ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ACTION_SAVE_CONFIRM, this);
          String tip = String.format(ResManager.loadKDString("当前规则与规则编码%1$s的更新操相同，如果同一场景多次配置会造成余额更新多次，请确认是否继续保存！", "BalUpdateRuleEdit_5", "occ-ocdbd-formplugin"), DynamicObjectUtils.getString(sameRule, "number"));
          getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
          ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ACTION_SUBMIT_CONFIRM, this);
          String tip = String.format(ResManager.loadKDString("当前规则与规则编码%1$s的更新操相同，如果同一场景多次配置会造成余额更新多次，请确认是否继续提交！", "BalUpdateRuleEdit_6", "occ-ocdbd-formplugin"), DynamicObjectUtils.getString(sameRule, "number"));
          getView().showConfirm(tip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
      }
    }
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    // Only the two save and submit confirmations are handled here; any other callback id is
    // ignored.
    String callBackId = e.getCallBackId();
    if (StringUtil.equals(ACTION_SAVE_CONFIRM, callBackId) || StringUtil.equals(ACTION_SUBMIT_CONFIRM, callBackId)) {
      if (e.getResult() == MessageBoxResult.Yes) {
        // Putting the flag under the callback id (which equals the matching cache key) lets
        // beforeDoOperation skip the duplicate check once for the re-invoked operation.
        getView().getPageCache().put(callBackId, Boolean.TRUE.toString());
        if (StringUtil.equals(ACTION_SAVE_CONFIRM, callBackId)) {
          getView().invokeOperation("save");
        } else {
          getView().invokeOperation("submit");
        }
      }
    }
  }

  /**
   * 值更改事件
   * 
   * @param e 事件
   */
  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    // 修改字段的key
    String fieldKey = e.getProperty().getName();

    // Grid-field changes route to helpers with the key of the matching entry's column, name and
    // value-type fields, so one helper serves the dimension, update and flow grids.
    switch (fieldKey) {
      case "balobj":
        dimDataEntityChanged();
        break;
      case "dimbillcolname":
        billColChanged(e, "dimbillcol", "dimbillcolname");
        break;
      case "updatebillcolname":
        billColChanged(e, "updatebillcol", "updatebillcolname");
        break;
      case "flowbillcolname":
        billColChanged(e, "flowbillcol", "flowbillcolname");
        break;  
      case "dimvaltype":
        valTypeChanged(e, "dimvaltype", "dimbillcol", "dimbillcolname");
        break;
      case "updatevaltype":
        valTypeChanged(e, "updatevaltype", "updatebillcol", "updatebillcolname");
        break;
      case "flowvaltype":
        valTypeChanged(e, "flowvaltype", "flowbillcol", "flowbillcolname");
        break;
      case "flowfixedvaluetext":
    	  billColChanged(e, "flowfixedvalue", "flowfixedvaluetext");
    	  break;
      // A new source bill makes existing field mappings and operations meaningless, so all three
      // grids are emptied, then rebuilt from metadata, and the operation drop-downs are reloaded
      // and cleared.
      case "srcbill":
        // 获得单据值发生改变
        clearEntity();
        dimDataEntityChanged();
        newUpdateDataEntry();
        newFlowDataEntry();
        reSetOpSelect();
        break;
      case "updateop":
        // 更新操作发生改变
        setOpName("updateop", "updateopname");
        break;
      case "rollbackop":
        // 回滚操作发生改变
        setOpName("rollbackop", "rollbackopname");
        break;
      default: break;
    }
  }

  // 点击事件
  public void click(EventObject evt) {
    // The control key is the clicked field; source-field pickers for the update and flow grids
    // open only when the current row's value type is "1".
    Control control = (Control) evt.getSource();
    String controlKey = control.getKey();
    switch (controlKey) {
      case "dimbillcolname":
        clickCol("dimbillcolname_close");
        break;
      case "updatebillcolname":
        // Uses the entry's focused row, not the event, so the check applies to whichever update
        // row the user is on.
        int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("updatedataentity");
        String updateValType = (String)this.getView().getModel().getValue("updatevaltype", rowIndex);
        if (!StringUtils.equals(updateValType, "1")) {
          this.getView().showErrorNotification(ResManager.loadKDString("更新方式为取源单字段才需配置源单字段", "BalUpdateRuleEdit_0", "occ-ocdbd-formplugin"));
          return;
        }
        clickCol("updatebillcolname_close");
        break;
      case "flowbillcolname":
    	// Same value-type gate as the update grid, applied to the current flow row.
    	int flowRowIndex = this.getView().getModel().getEntryCurrentRowIndex("flowdataentity");
        String flowValType = (String)this.getView().getModel().getValue("flowvaltype", flowRowIndex);
        if (!StringUtils.equals(flowValType, "1")) {
          this.getView().showErrorNotification(ResManager.loadKDString("配置方式为取源单字段才需配置源单字段", "BalUpdateRuleEdit_1", "occ-ocdbd-formplugin"));
          return;
        }
        clickCol("flowbillcolname_close");
        break;
      case "flowfixedvaluetext":
      	clickFlowFixedValue();
      	break;  
      case "dimfixedvaluetext":
        clickDimFixedValue();
        break;
      case "datafilter":
        clickDataFilter();
        break;
      default: break;
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    super.closedCallBack(e);
    // 回调参数为空的校验
    if (e.getReturnData() == null) {
      // A picker closed without a selection returns null, and nothing in the row is changed.
      return;
    }
    // The action id is the one given to the CloseCallBack when the picker was opened, so it
    // decides which grid and which columns receive the returned value.
    String callBack = e.getActionId();

    switch (callBack) {
      case "dimbillcolname_close":
        String field = (String) e.getReturnData();
        callBackBillCol(field, "dimdataentity", "dimbillcol", "dimbillcolname");
        break;
      case "updatebillcolname_close":
        field = (String) e.getReturnData();
        callBackBillCol(field, "updatedataentity", "updatebillcol", "updatebillcolname");
        break;
      case "flowbillcolname_close":
        field = (String) e.getReturnData();
        callBackBillCol(field, "flowdataentity", "flowbillcol", "flowbillcolname");
        break;
      case "flowfixedvalue_close":
        callBackFixedValue(e.getReturnData(), "flowdataentity", "flowfixedvalue", "flowfixedvaluetext");
        break;
      case "dimfixedvalue_close":
        callBackFixedValue(e.getReturnData(), "dimdataentity", "dimfixedvalue", "dimfixedvaluetext");
        break;
      case "datafilter_close":
        callBackDataFilter(e.getReturnData());
        break;
      default: break;
    }
  }

  /**
   * 维度单据值发生改变
   */
  private void dimDataEntityChanged() {
    // Adds one dimension row for each dimension column configured for the chosen balance object;
    // rows already present are kept, so running it again does not duplicate them.
    IDataModel model = this.getModel();
    // 获取当前规则的对象数据
    DynamicObject dataEntity = model.getDataEntity(true);
    // Without a balance object there is no dimension configuration to read, so the grid is left as
    // it is.
    DynamicObject balObj = dataEntity.getDynamicObject("balobj");
    if (balObj == null) {
      return;
    }
    Object balObjId = balObj.getPkValue();
    // 查询该余额对象的维度信息
    String selectFields = "id,entryentity.colname as colname,entryentity.colkey as colkey,entryentity.isdimension as isdimension";
    // Only entries flagged as dimensions are queried; with several matching configurations, their
    // rows are merged into one grid.
    QFilter qFilter = new QFilter("balobj", "=", balObjId);
    qFilter.and("entryentity.isdimension", "=", Boolean.TRUE);
    DynamicObjectCollection balDimConfigColl = QueryServiceHelper.query("ocdbd_baldimconfig", selectFields,
        qFilter.toArray());
    // 设置维度值
    if (balDimConfigColl != null && balDimConfigColl.size() > 0) {
      DynamicObjectCollection dimDataColl = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "dimdataentity");
      for (DynamicObject balDimConfig : balDimConfigColl) {
        String colKey = DynamicObjectUtils.getString(balDimConfig, "colkey");
        // A row is matched by its balance column key; for example, if a row with dimbalcol
        // "customer" already exists, that configuration entry is skipped.
        if (dimDataColl.stream().anyMatch(x -> {
          return DynamicObjectUtils.getString(x, "dimbalcol").equals(colKey);
        })) {
          continue;
        }
        DynamicObject dimDataItem = dimDataColl.addNew();
        dimDataItem.set("dimbalcolname", DynamicObjectUtils.getString(balDimConfig, "colname"));
        dimDataItem.set("dimbalcol", colKey);
        // New dimension rows start with value type "0", the default until the user picks another
        // way to fill the value.
        dimDataItem.set("dimvaltype", "0");
      }
      // Rows added directly to the collection are not shown until the grid is refreshed.
      this.getView().updateView("dimdataentity");
    }
  }

  /**
   * 选择字段
   */
  private void clickCol(String actionId) {
    IDataModel model = this.getModel();
    // 获取当前规则的对象数据
    DynamicObject srcBill = model.getDataEntity().getDynamicObject("srcbill");
    // Without a source bill there is no field tree to build, so the click does nothing.
    if (srcBill != null) {
      // 表单标识
      String entityNum = DynamicObjectUtils.getString(srcBill, "id");
      // 构建表单的字段属性树
      TreeNode srcBillNode = FormTreeBuilder.buildRefEntityTree(entityNum, null);
      // 展示列表选择字段树
      showSelectFieldForm(srcBillNode, actionId);
    }
  }

  /**
   * 展示字段选择列表
   * 
   * @param srcBillNode   源单字段树
   * @param actionId      关闭回调标识
   */
  private void showSelectFieldForm(TreeNode srcBillNode, String actionId) {
    // The field picker receives the tree as JSON through the "treenodes" custom parameter, and the
    // chosen field key comes back to closedCallBack under the given action id.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("botp_selectfield");
    String nodesJson = SerializationUtils.toJsonString(srcBillNode);
    showParameter.getCustomParams().put("treenodes", nodesJson);
    showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }
  
  /**
   * 根据主实体类型及属性标识获取字段选择树选项 (IncludePKField：包含单据属性,MatchedProperty：匹配类型)
   * 
   * @param balEntity 单据类型
   * @param balField  属性标识
   * @return 字段选择树选项
   */
  private PropTreeBuildOption getColMatchTreeOp(MainEntityType balEntity, String balField) {
    IDataEntityProperty balPro = balEntity.findProperty(balField);
    PropTreeBuildOption ops = new PropTreeBuildOption();
    // The tree includes the primary key field and is matched against the balance property found by
    // key; if the key is not found, the matched property is null.
    ops.setIncludePKField(true);
    ops.setMatchedProperty(balPro);
    return ops;
  }

  /**
   * 选择字段回调设置单据字段及名称
   * 
   * @param field            字段标识
   * @param entityKey        分录标识
   * @param billColKey       单据字段标识
   * @param billColNameKey   单据字段名称标识
   */
  private void callBackBillCol(String field, String entityKey, String billColKey, String billColNameKey) {
    IDataModel model = this.getModel();
    // 获取当前行号
    int rowIndex = model.getEntryCurrentRowIndex(entityKey);
    // The display name is resolved from the source bill entity, so it reflects whichever bill is
    // currently selected.
    MainEntityType billEntity = CommonUtils.getMainEntityType(model, "srcbill");
    // 设置单据字段
    model.setValue(billColKey, field, rowIndex);
    // 设置单据字段名称
    model.setValue(billColNameKey, CommonUtils.getColFullName(billEntity, field), rowIndex);
  }

  /**
   * 单据字段发生改变（如果单据字段名称未清空，则字段不变，否则清空操作）
   * 
   * @param e               值改变事件参数
   * @param billColKey      单据列字段
   * @param billColNameKey  单据列名称
   */
  private void billColChanged(PropertyChangedArgs e, String billColKey, String billColNameKey) {
    // Uses the first change in the change set, so it assumes a single-row edit.
    int rowIndex = e.getChangeSet()[0].getRowIndex();
    IDataModel model = this.getView().getModel();
    String billColName = (String) model.getValue(billColNameKey, rowIndex);
    // The name field is the visible one; clearing it clears the hidden field key too, so the two
    // never disagree, while a non-empty name leaves the key untouched.
    if (StringUtils.isEmpty(billColName)) {
      model.setValue(billColKey, null, rowIndex);
    }
  }

  /**
   * 取值方式发生改变（如果取值方式不为取源单字段，则清空操作）
   * 
   * @param e               值改变事件参数
   * @param valTypeKey      取值设置字段
   * @param billColKey      单据列字段
   * @param billColNameKey  单据列名称
   */
  private void valTypeChanged(PropertyChangedArgs e, String valTypeKey, String billColKey, String billColNameKey) {
    int rowIndex = e.getChangeSet()[0].getRowIndex();
    IDataModel model = this.getView().getModel();
    String valType = (String) this.getView().getModel().getValue(valTypeKey, rowIndex);
    // 判断取值方式是否为取源单字段，如果不是则清空列
    if (!StringUtils.equals(valType, "1")) {
      // Value type "1" means take a source-bill field; any other type drops the chosen field and
      // its name for this row.
      model.setValue(billColKey, null, rowIndex);
      model.setValue(billColNameKey, null, rowIndex);
    }
    //如果维度配置发生了变化
    if(StringUtils.equals("dimvaltype", valTypeKey)) {
    	// For dimension rows, type "4" is the one that keeps a fixed value; switching to any other
    	// type clears the fixed value and its text.
    	if(!StringUtils.equals(valType, "4")) {
    		model.setValue("dimfixedvalue", null, rowIndex);
    		model.setValue("dimfixedvaluetext", null, rowIndex);
    	}
    }
    //如果流水配置发生了变化
    if(StringUtils.equals("flowvaltype", valTypeKey)) {
    	// For flow rows the fixed-value type is "2", a different code from the dimension grid.
    	if(!StringUtils.equals(valType, "2")) {
    		model.setValue("flowfixedvalue", null, rowIndex);
    		model.setValue("flowfixedvaluetext", null, rowIndex);
    	}
    }
  }

  /**
   * 构建余额变更明细
   */
  private void newUpdateDataEntry() {
    IDataModel model = this.getModel();
    // 获取当前规则的对象数据
    DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
    // Every amount property of the balance object entity gets one update row, except
    // availablebalance, and a column that already has a row is skipped.
    MainEntityType balEntity = CommonUtils.getMainEntityType(model, "balobj");
    DataEntityPropertyCollection proCols = balEntity.getProperties();

    // 余额变更明细
    DynamicObjectCollection updateDataColl = dataEntity.getDynamicObjectCollection("updatedataentity");

    // 为每个金额字段创建变更明细
    for (IDataEntityProperty pro : proCols) {
      String colKey = pro.getName();
      if (!(pro instanceof AmountProp)) {
        continue;
      }
      //可用余额不能设置变更
      if(StringUtils.equals(colKey, "availablebalance"))continue;
      // Matching on updatebalcol keeps existing rows and their settings when this runs again on
      // load.
      if (updateDataColl.stream().anyMatch(x -> {
        return StringUtils.equals(DynamicObjectUtils.getString(x, "updatebalcol"), colKey);
      })) {
        continue;
      }
      DynamicObject entry = new DynamicObject(updateDataColl.getDynamicObjectType());
      entry.set("updatebalcol", colKey);
      entry.set("updatebalcolname", pro.getDisplayName().getLocaleValue());
      // On a new rule, rows default to type "1", take a source-bill field; when editing an
      // existing rule, newly found columns default to "0".
      if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
        entry.set("updatevaltype", "1");
      } else { 
        entry.set("updatevaltype", "0");
      }
      updateDataColl.add(entry);
    }
    // 刷新视图
    this.getView().updateView("updatedataentity");
  }
  
  /**
   * Flow record fields that never get a configuration row, on top of the billno, long, link-entry
   * and varchar exclusions in newFlowDataEntry.
   */
  private static final List<String> excludedFlowFields = Arrays.asList(
		"createtime",//流水创建时间不需要
		"creator",//流水创建者不需要
		"transaction",//交易单号不需要
		"beforeamount",//更新前金额
	    "afteramount",//更新后金额
		"billtype",//单据类型不需要
		"balupdaterule",//余额变更规则不需要
		"flowstatus",//流水状态不需要
		"areadept",//组织不需要
		"office",//分公司不需要
		"country",//国家不需要
		"operation",//操作类型不需要
		"operationname",//操作类型名称不需要
		"rebateaccount",//返利账户不需要
		"amountvalue",//变更金额不需要
		"product"//商品不需要
	);
  
  private void newFlowDataEntry() {
	    // 获取当前规则的对象数据
	    DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
	    // The columns come from the flow record entity's metadata, not from the balance object, so
	    // this grid does not depend on which balance object is chosen.
	    MainEntityType flowEntity = MetadataServiceHelper.getDataEntityType("occba_flowrecord");
	    DataEntityPropertyCollection proCols = flowEntity.getProperties();
	    // 流水配置明细
	    DynamicObjectCollection flowDataColl = dataEntity.getDynamicObjectCollection("flowdataentity");
	   
	    // 为每个可用字段创建流水配置明细
	    for (IDataEntityProperty pro : proCols) {
	      String colKey = pro.getName();
	      //单据编号不需要
	      if(StringUtils.equals(colKey, "billno"))continue;
	      //不要长整形
	      if(pro instanceof LongProp) {
	    	  // Long, link-entry and varchar properties are all skipped, so only the remaining
	    	  // property types, for example amounts, base data or combos, produce rows.
	    	  continue;
	      }
	      //不要关联记录
	      if(pro instanceof LinkEntryProp) {
	    	  continue;
	      }
	      //不要文本字段
	      if(pro instanceof VarcharProp) {
	    	  continue;
	      }
	      //不要特定字段
	      if(excludedFlowFields.contains(colKey)) {
	    	  // excludedFlowFields is checked after the type filters, so a field listed there is
	    	  // dropped whatever its type.
	    	  continue;
	      }
	      // Existing rows are matched on flowcol and kept, so a reload adds only columns that are
	      // new.
	      if (flowDataColl.stream().anyMatch(x -> {
	        return StringUtils.equals(DynamicObjectUtils.getString(x, "flowcol"), colKey);
	      })) {
	        continue;
	      }
	      DynamicObject entry = new DynamicObject(flowDataColl.getDynamicObjectType());
	      entry.set("flowcol", colKey);
	      entry.set("flowcolname", pro.getDisplayName().getLocaleValue());
	      // Same default rule as the update grid: type "1" for a new rule, "0" when editing.
	      if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
	        entry.set("flowvaltype", "1");
	      } else { 
	        entry.set("flowvaltype", "0");
	      }
	      flowDataColl.add(entry);
	    }
	    // 刷新视图
	    this.getView().updateView("flowdataentity");
	  }
  
  private void clickFlowFixedValue() {
	 //流水明细上可以设置基础资料和下拉框的固定值
	  MainEntityType flowRecordEntity = MetadataServiceHelper.getDataEntityType("occba_flowrecord");
	  // The row's flowcol is looked up on the flow record entity; an unknown key gives null and
	  // the click does nothing.
	  int rowIndex = this.getModel().getEntryCurrentRowIndex("flowdataentity");
	  String flowPropName = (String) this.getModel().getValue("flowcol",rowIndex);
	  IDataEntityProperty billProperty = flowRecordEntity.findProperty(flowPropName);
	  if(billProperty != null) {
		  // Base-data columns open a list picker and combo columns a combo picker, both closing to
		  // "flowfixedvalue_close"; any other type only shows a message.
		  if (billProperty instanceof BasedataProp) {
			//创建关闭事件回调
	          CloseCallBack closeCallBack = new CloseCallBack(this, "flowfixedvalue_close");
	          showF7List((BasedataProp) billProperty, this.getView(), closeCallBack);
	        } else if (billProperty instanceof ComboProp) {
	          showComboForm((ComboProp) billProperty, "flowfixedvalue_close");
	        } else {
		      this.getView().showMessage(
		      ResManager.loadKDString("流水配置明细固定值，只支持基础资料或下拉框", "BalUpdateRuleEdit_2", "occ-ocdbd-formplugin"));
		    }
	  }
  }
  
 private void clickDimFixedValue() {
	   //维度配置明细上可以设置基础资料和下拉框的固定值
	 IDataModel model = this.getView().getModel();
	  // Dimension columns are looked up on the balance object entity, since dimbalcol holds a
	  // balance column key.
	  MainEntityType balEntity = CommonUtils.getMainEntityType(model, "balobj");
	  int rowIndex = model.getEntryCurrentRowIndex("dimdataentity");
	  String dimPropName = (String) this.getModel().getValue("dimbalcol",rowIndex);
	  // An unknown key gives null, and then nothing is opened.
	  IDataEntityProperty billProperty = balEntity.findProperty(dimPropName);
	  if(billProperty != null) {
		  if (billProperty instanceof BasedataProp) {
			//创建关闭事件回调
	          CloseCallBack closeCallBack = new CloseCallBack(this, "dimfixedvalue_close");
	          showF7List((BasedataProp) billProperty, this.getView(), closeCallBack);
	        } else if (billProperty instanceof ComboProp) {
	          showComboForm((ComboProp) billProperty, "dimfixedvalue_close");
	        } else {
		      this.getView().showMessage(
		      ResManager.loadKDString("维度配置明细固定值，只支持基础资料或下拉框", "BalUpdateRuleEdit_3", "occ-ocdbd-formplugin"));
	        }
	  }
 }
 
 /**
  * 展示F7列表界面
  *
  * @param bdProp 基础属性
  * @param view   视图
  * @param closeCallBack 关闭回调事件
  */
 protected void showF7List(BasedataProp bdProp,IFormView view,CloseCallBack closeCallBack) {
   // Fails fast with a NullPointerException when no base-data property is given.
   Objects.requireNonNull(bdProp);
   // The list is opened for the entity the property refers to, in single-select mode because the
   // second argument is false.
   BasedataEntityType bdType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(bdProp.getBaseEntityId());
   ListShowParameter para = ShowFormHelper.createShowListForm(bdType.getName(), false);
   //关闭事件回调
   para.setCloseCallBack(closeCallBack);
   // 增加列表过滤条件
   QFilter filter = null;
   // Entities with a bill-status field are limited to status C; entities with an enable field are
   // limited to enable "1", and both filters are combined when both fields exist.
   if (StringUtils.isNotBlank(bdType.getBillStatus())) {
     filter = new QFilter(bdType.getBillStatus(), "=", BillStatus.C);
   }
   // 是否有启用字段
   if (bdType.getProperties().containsKey("enable")) {
     QFilter forbidFilter = new QFilter("enable", "=", "1");
     if (filter == null) {
       filter = forbidFilter;
     } else {
       filter.and(forbidFilter);
     }
   }
   // When the entity has neither field, no filter is added and all records are listed.
   if (filter != null) {
     para.getListFilterParameter().getQFilters().add(filter);
   }
   view.showForm(para);
 }
	
 /**
  * 弹出框显示combo型的明细
  * @param comboProp 下拉属性
  * @param actionId 关闭回调标识
  */
  protected void showComboForm(ComboProp comboProp,String actionId) {
    // The combo picker receives the items as a serialized map under "comboProp"; the chosen value
    // comes back as JSON text to closedCallBack.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("ide_comboitemsselect");
    showParameter.getCustomParams().put("comboProp", getComboItems(comboProp));
    showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }
  
  /**
   * 下拉框处理，展示之前处理
   * @param comboProp 下拉属性
   * @return 序列化后的下拉项
   */
  private Object getComboItems(ComboProp comboProp) {
    // Converts the combo's value items into the serialized form the picker expects.
    List<ValueMapItem> items = comboProp.getComboItems();
    ComboToJsonSerializer comboJson = new ComboToJsonSerializer();
    comboJson.setItems(items);
    List<IDataEntityType> dts = new ArrayList<IDataEntityType>(0);
    dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
    DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
    Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);
    // If the serialized map has no "Items" entry, the raw item list is passed instead.
    return mapCombo.getOrDefault("Items", items);
  }
	
  /**
   * 回调设置固定值及显示文本
   * @param returnData 回调返回数据
   * @param entityKey 分录标识
   * @param fixedValueKey 固定值字段
   * @param fixedValueTextKey 固定值显示文本字段
   */
  private void callBackFixedValue(Object returnData, String entityKey, String fixedValueKey, String fixedValueTextKey) {
	  //获取当前行号
	  int rowIndex = this.getModel().getEntryCurrentRowIndex(entityKey);
	  //判断返回参数类型为基础资料还是下拉框
	  if(returnData instanceof ListSelectedRowCollection) {
		  // A base-data pick becomes a formula whose expression is the selected record's primary
		  // key and whose translated text is its name; only the first selected row is used.
		  CRFormula formula = new CRFormula();
		  ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
		  // The name also becomes the display text in the row, while the whole formula is stored
		  // as JSON.
		  formula.setExprTran(selectedRows.get(0).getName());
		  formula.setExpression(selectedRows.get(0).getPrimaryKeyValue().toString());
		  String jsonData = SerializationUtils.toJsonString(formula);
		  this.getModel().setValue(fixedValueKey, jsonData, rowIndex);
		  this.getModel().setValue(fixedValueTextKey, formula.getExprTran(), rowIndex);
	  } else {
		  // Any other return is treated as formula JSON from the combo picker; it is stored
		  // unchanged and its description becomes the display text.
		  String formulaText = (String) returnData;
		  CRFormula formula = SerializationUtils.fromJsonString(formulaText, CRFormula.class);
		  this.getModel().setValue(fixedValueKey, formulaText, rowIndex);
		  this.getModel().setValue(fixedValueTextKey, formula.getExprDesc(), rowIndex);
	  }
  }
 
  /**
   * 设置操作名称
   * @param opKey 操作
   * @param opNameKey 操作名称
   */
  private void setOpName(String opKey,String opNameKey) {
    IDataModel model = getModel();
    String opValue = (String) model.getValue(opKey);
    // No operations selected means the name field is left as it is.
    if (opValue == null) {
      return;
    }
    // Multi-select values are comma separated; for example "save,,submit" yields "save" and
    // "submit", and the empty middle part is skipped.
    String[] opValues = opValue.split(",");
    List<String> opValueLst = new ArrayList<String>(0);
    for (String value : opValues) {
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      // Each key is turned into a localized name through the source bill's operation metadata,
      // which is read again for every key.
      String opName = getOperationItem(this.getModel(), value);
      opValueLst.add(opName);
    }
    // Names are joined with commas in the same order as the keys.
    this.getView().getModel().setValue(opNameKey, String.join(",", opValueLst));
  }
  
  /**
   * 重新设置操作
   */
  private void reSetOpSelect() {
    // Both drop-downs get the same item list, built from the source bill's entity operations.
    IDataModel model = this.getView().getModel();
    // 获取下拉项
    List<ComboItem> ops = getOperationItems(model);
    // 重置下拉项
    ComboEdit combEdit = this.getView().getControl("updateop");
    // When no source bill is chosen, getOperationItems returns null and null is passed as the item
    // list.
    combEdit.setComboItems(ops);
    // 重置下拉项
    combEdit = this.getView().getControl("rollbackop");
    combEdit.setComboItems(ops);
    // 清空下拉值
    model.setValue("updateop", null);
    // Old selections are cleared, because keys from a previous source bill may not exist in the
    // new list.
    model.setValue("rollbackop", null);
  }
  
  /**
   * Empties all three grids and refreshes each, so rebuilding after a source-bill change starts
   * from no rows.
   */
  private void clearEntity() {
	    // 获取当前规则的对象数据
	    DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
	    DynamicObjectCollection dimDataEntity = dataEntity.getDynamicObjectCollection("dimdataentity");
	    // Clearing the collection removes the rows; the view refresh after each clear makes the
	    // change visible.
	    dimDataEntity.clear();
	    this.getView().updateView("dimdataentity");
	    DynamicObjectCollection updateDataEntity = dataEntity.getDynamicObjectCollection("updatedataentity");
	    updateDataEntity.clear();
	    this.getView().updateView("updatedataentity");
	    DynamicObjectCollection flowDataEntity = dataEntity.getDynamicObjectCollection("flowdataentity");
	    flowDataEntity.clear();
	    this.getView().updateView("flowdataentity");
  }
  
  /**
   * 获取源单的操作项
   * 
   * @return 操作下拉项，未选源单时为null
   */
  private List<ComboItem> getOperationItems(IDataModel model) {
    // The operations are read by the source bill's number, used as the form id.
    DynamicObject sourceEntity = (DynamicObject) model.getValue("srcbill");
    if (sourceEntity == null) {
      return null;
    }
    String formId = (String) sourceEntity.get("number");

    // 根据表单ID获取对应的实体操作cache
    List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
    List<ComboItem> operationItems = new ArrayList<>(0);
    // Entries without a "type" are skipped, and only entity-level operation types that have a
    // localized name become items.
    for (Map<String, Object> op : ops) {
      if (!op.containsKey("type")) {
        continue;
      }

      String opType = (String) op.get("type");
      if (OperationTypeCache.isEntityOperation(opType) && op.containsKey("name")) {
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>) op.get("name");
        if (map != null) {
          // The item shows the localized name and stores the operation key, which is what updateop
          // and rollbackop hold.
          operationItems.add(new ComboItem(LocaleString.fromMap(map), (String) op.get("key")));
        }
      }
    }

    return operationItems;
  }
  
  /**
   * Returns the localized name of the entity operation whose key equals opValue, or null when
   * there is no source bill or no match.
   */
  private String getOperationItem(IDataModel model,String opValue) {
    String opName = null;
    DynamicObject sourceEntity = (DynamicObject)model.getValue("srcbill");
    if(sourceEntity == null) {
      return null;
    }
    String formId = (String) sourceEntity.get("number");

    // 根据表单ID获取对应的实体操作cache
    List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
    // The loop does not stop at a match, so if several operations share a key the last one's name
    // wins.
    for (Map<String, Object> op : ops) {
      if (!op.containsKey("type")) {
        continue;
      }
      String opType = (String) op.get("type");
      if(OperationTypeCache.isEntityOperation(opType)) {
        String opItemKey =(String) op.get("key");
        // An operation without a "name" entry is skipped even when its key matches, leaving the
        // result null.
        if (op.containsKey("name") && opItemKey.equals(opValue)) {
          @SuppressWarnings("unchecked")
          Map<String,String> map = (Map<String, String>)op.get("name");
          if(map != null) {
            opName = LocaleString.fromMap(map).getLocaleValue();
          }
        }
      }
    }
    return opName;
  }

  /**
   * 单击数据过滤条件
   */
  private void clickDataFilter() {
    // The editor opens with the stored formula, so an existing filter is shown again for editing.
    DynamicObject dataEntity = this.getModel().getDataEntity();

    // 根据标识获取实体类型
    MainEntityType srcType = CommonUtils.getMainEntityType(this.getModel(), "srcbill");

    // 获取已有过滤条件
    String conditionJson = DynamicObjectUtils.getString(dataEntity, "datafilterformula");

    // 获取表单字段属性树
    TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(srcType, null);
    // The source bill's property tree is passed as JSON so the condition editor can offer its
    // fields.
    String jsonTree = SerializationUtils.toJsonString(treeNode);
    // 打开条件表
    showConditionForm(conditionJson, srcType.getName(), jsonTree);
  }

  /**
   * 展示条件表单
   * 
   * @param conditionJson 条件json
   * @param entityNumber  实体编码
   * @param fieldNodes    字段树
   */
  private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes) {
    // A blank entity number means no entity was resolved, and the editor is not opened.
    if (!org.apache.commons.lang3.StringUtils.isBlank(entityNumber)) {
      // 创建选择对话框
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId("botp_condition");
      showParameter.setCustomParam("formula", conditionJson);
      showParameter.setCustomParam("entitynumber", entityNumber);
      showParameter.setCustomParam("treenodes", fieldNodes);
      // An empty function-types parameter is passed along with the formula, entity number and
      // field tree.
      showParameter.setCustomParam("functiontypes", "");
      // 设置返回处理事件
      showParameter.setCloseCallBack(new CloseCallBack(this, "datafilter_close"));
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      this.getView().showForm(showParameter);
    }
  }

  /**
   * 回调设置过滤条件
   * 
   * @param objCondition 回调参数
   */
  private void callBackDataFilter(Object objCondition) {
    // An empty result is ignored, which keeps the existing filter.
    String conditionJson = (String) objCondition;
    if (StringUtils.isNotEmpty(conditionJson)) {
      CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
      // A non-blank expression comes from the advanced mode; it is rejected with a tip and neither
      // field is changed.
      String expression = condition.getExpression();
      if(StringUtils.isNotBlank(expression)) {
        //过滤条件--高级过滤暂时不支持
        this.getView().showTipNotification(ResManager.loadKDString("“高级”过滤条件暂不支持，请关注后续版本", "BalUpdateRuleEdit_4", "occ-ocdbd-formplugin"));
        // Returns before anything is written, so the previous filter description and formula both
        // stay as they were.
        return;
      }
      // 设置数据过滤说明
      this.getModel().setValue("datafilter", condition.getExprDesc());
      // 设置数据过滤公式
      this.getModel().setValue("datafilterformula", conditionJson);
    }
  }
}
