package kd.occ.ocdbd.formplugin.channel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.helper.ReportHelper;
import kd.occ.ocbase.common.enums.ControlStrategy;
import kd.occ.ocbase.common.enums.Enable;
import kd.occ.ocbase.common.enums.channel.BillControlMode;
import kd.occ.ocbase.common.enums.channel.BillTypeControl;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.InventoryControlMode;
import kd.occ.ocbase.common.enums.channel.SaleControlMode;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.strategy.CtrlStrategyUtils;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocbase.formplugin.template.BeForeF7Template;

/** 分销渠道列表插件 */
public class ChannelList extends AbstractTreeListPlugin {
	private static final String ADD_ADMIN = "addadmin";
	private static final String BATCH_EDIT = "batchedit";
	private static final String IMPORT_FROM_CUSTOMER = "importfromcustomer";
	public static final String CUSTOMPARAM_CUSTOMERGROUPID = "customer_group_id";
	private static final String PROP_STANDARDLST = "cmbstandardlst";
	private static final String PAGECACHE_KEY_CREATEORG = "createOrg";
	private static final String KEY_CONTROL_BILLLISTAP="billlistap";
	private static final String KEY_CONTROL_BATCHGROUP="btn_batchgroup";
	private static final String KEY_CONTROL_LINKCHECK="link_check";

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// ocdbd_channel_dp 列表：只显示上级渠道或公司渠道在用户授权渠道内的数据
		if ("ocdbd_channel_dp".equals(((ListView) this.getView()).getBillFormId())) {
			// 用户授权的渠道集合
			List<Long> userSetChannelIds = CUserHelper.getAuthorizedChannelIdList(false);
			// A row is shown when either its parent or its company channel is among the user's
			// authorized channels.
			QFilter filter = new QFilter("parent", "in", userSetChannelIds)
					.or(new QFilter("companychannel", "in", userSetChannelIds));
			e.getQFilters().add(filter);
		} 	// 分销渠道基础资料列表开启系统参数过滤后，过滤掉非当前用户权限下机构的渠道
		else if(!isLookup() && SysParamsUtil.isChannelFilterByCUser()) {
			QFilter authorizedChannelFilter = CUserHelper.getAuthorizedChannelFilter(false);
			// Records that the current user created and that are not audited yet stay visible even
			// outside the authorized channels.
			QFilter ownUnauditedFilter = new QFilter("creator","=",UserUtil.getCurrUserId());
			ownUnauditedFilter.and("status","!=",Status.AUDITED.toString());
			// The two filters are combined with or, so either condition is enough to show a row.
			authorizedChannelFilter.or(ownUnauditedFilter);
			e.getQFilters().add(authorizedChannelFilter);
    	}
	}
	private boolean isLookup() {
		boolean isLookup = false;
		if (this.getView().getFormShowParameter() instanceof ListShowParameter) {  
	        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();  
	        isLookup = listShowParameter.isLookUp();  
	    }
		return isLookup;
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
		if ("bizgroup.number".equals(e.getFieldName())) {
			// The default filters are dropped and replaced with the sales org filter for the
			// business group F7.
			e.getQfilters().clear();
			BeForeF7Template.fastAddListF7Filter(e, F7Utils.getSaleOrgFitler());
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		Object currNodeId = this.getTreeModel().getCurrentNodeId();
		// The root node means no group is chosen, so only a real node id is passed to the new bill
		// under customer_group_id.
		if (currNodeId != null && currNodeId.toString().compareTo(this.getTreeModel().getRoot().getId()) != 0) {
			e.getParameter().setCustomParam(CUSTOMPARAM_CUSTOMERGROUPID, currNodeId);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		BillList billList = this.getView().getControl(KEY_CONTROL_BILLLISTAP);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		// Item keys are lowercased with a fixed locale so that locale-specific case rules cannot
		// change the match.
		switch (itemkey.toLowerCase(Locale.ENGLISH)) {
		case KEY_CONTROL_BATCHGROUP:
			addGroup(rows);
			break;
		case KEY_CONTROL_LINKCHECK:
			ReportHelper.showChannelLinkRPT(this.getView(), this.getSelectedRows().getPrimaryKeyValues());
			break;
		default:
			break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		String key = ((AbstractOperate) evt.getSource()).getOperateKey();
		String errorMessage = null;
		switch (key) {
		case ADD_ADMIN:
			// The standard operation is cancelled; this key only opens a page.
			evt.setCancel(true);
			showAddAdminPage();
			break;
		case BATCH_EDIT:
			evt.setCancel(true);
			showBatchEditPage();
			break;
		case IMPORT_FROM_CUSTOMER:
			evt.setCancel(true);
			// Importing needs a use org in the page cache plus create permission in it. On failure
			// the tip is shown and the customer list is not opened.
			errorMessage = checkCtrlStrategyPermission();
			if(StringUtils.isNotEmpty(errorMessage)){
				this.getView().showTipNotification(errorMessage);
				return;
			}
			showImportFromCustomerPage();
			break;
		case "exchangesaler":
			evt.setCancel(true);
			showChannelOrgList();					
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null when the import may go on; otherwise returns the message to show.
	 */
	private String checkCtrlStrategyPermission() {
		String checkErrorMessage = null;
		// The use org is read from the page cache under createOrg. Without it, the Long.parseLong
		// below would fail, so the check returns early.
		if (getPageCache().get(PAGECACHE_KEY_CREATEORG) == null) {
			return ResManager.loadKDString("请选择使用组织", "ChannelList_2", "occ-ocdbd-formplugin");
		}
		long userId = RequestContext.get().getCurrUserId();
		long useOrgId = Long.parseLong(getPageCache().get(PAGECACHE_KEY_CREATEORG));
		String entity = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
		String appNumber = this.getView().getFormShowParameter().getAppId();
		String appid = null;
		// When the app number is blank, appid stays null. When the app number cannot be resolved,
		// the entity's own app id is used instead.
		if (!StringUtils.isBlank(appNumber)) {
			try {
				appid = AppMetadataCache.getAppInfo(appNumber).getId();
			} catch (Exception ex) {
				appid = met.getAppId();
			}
		}
		int checkPermission = PermissionServiceHelper.checkPermission(userId,"DIM_ORG",useOrgId, appid, entity, "47156aff000000ac");
		// Only a result of 1 counts as permitted.
		if(checkPermission != 1) {
			checkErrorMessage = ResManager.loadKDString("没有当前组织下的操作权限，禁止操作", "ChannelList_0", "occ-ocdbd-formplugin");
		}
		
		// Each later check overwrites the message, so when several checks fail the last one is
		// returned.
		List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity,appid);
		if (createOrgs.isEmpty()) {
			checkErrorMessage = ResManager.loadKDString("找不到有权创建组织", "ChannelList_1", "occ-ocdbd-formplugin");
		}else {
			if (getPageCache().get(PAGECACHE_KEY_CREATEORG) == null) {
				checkErrorMessage = ResManager.loadKDString("请选择使用组织", "ChannelList_2", "occ-ocdbd-formplugin");
			}
				
			if (!createOrgs.contains(useOrgId)) {
					if (createOrgs.size() > 0) {
					checkErrorMessage = ResManager.loadKDString("当前组织不允许创建基础数据", "ChannelList_3", "occ-ocdbd-formplugin");
				}
			}
		}

		return checkErrorMessage;
	}

	private void showChannelOrgList() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("ocdbd_channel_org", true, 0, false);
		ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
		// Channel ids are passed only when rows are selected; otherwise the org list opens without
		// them.
		if(!CollectionUtils.isEmpty(selectedRowCollection)) {
			parameter.setCustomParam("channel", selectedRowCollection.getPrimaryKeyValues());
		}
		this.getView().showForm(parameter);
	}
	
	private void showImportFromCustomerPage() {
		ListShowParameter parameter = ShowFormHelper.createShowListForm("bd_customer", true, 0, true);
		parameter.setCloseCallBack(new CloseCallBack(this, IMPORT_FROM_CUSTOMER));
		// 过滤掉已经关联客户
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		// Customers already linked to any channel are kept out of the selection so that they
		// cannot be imported again. The not-in filter is added only when such customers exist.
		Set<Object> existBdCustomerIds = QueryUtil.querySingleCol("ocdbd_channel", "customer.id",
				new QFilter("customer.id", ">", 0L).toArray());
		if(!existBdCustomerIds.isEmpty()) {
			listFilterParameter.getQFilters().add(new QFilter("id", "not in", existBdCustomerIds));
		}
		// 只保留当前组织可用的客户
		listFilterParameter.getQFilters().add(
				BaseDataServiceHelper.getBaseDataFilter("bd_customer", Long.valueOf(Long.parseLong(getPageCache().get(PAGECACHE_KEY_CREATEORG)))));
		// 只保留启用，审核通过的客户
		listFilterParameter.getQFilters().add(new QFilter("enable", "=", Enable.ENABLE.toString()));
		listFilterParameter.getQFilters().add(new QFilter("status", "=", Status.AUDITED.toString()));
		parameter.setListFilterParameter(listFilterParameter);
		this.getView().showForm(parameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		ListSelectedRowCollection rows = (ListSelectedRowCollection) evt.getReturnData();
		// Only the import callback with at least one chosen customer creates channels. The list is
		// refreshed afterwards so the new channels appear.
		if (!CollectionUtils.isEmpty(rows) && IMPORT_FROM_CUSTOMER.equals(evt.getActionId())) {
			List<Object> ids = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
			BillList billList = this.getView().getControl(KEY_CONTROL_BILLLISTAP);
			importMdrCustomerFromBdCustomer(ids);
			billList.refresh();
		}
	}

	/**通过基础客户新增分销渠道
	 * @param bdCustomerIds 基础客户
	 */
	private void importMdrCustomerFromBdCustomer(List<Object> bdCustomerIds) {
		if (!CollectionUtils.isEmpty(bdCustomerIds)) {
			// 基础客户列表
			QFilter[] filters = new QFilter[1];
			filters[0] = new QFilter("id", "in", bdCustomerIds);
			List<String> selectFields = new ArrayList<>();
			selectFields.add("id");
			selectFields.add("name");
			selectFields.add("number");
			selectFields.add("bizpartner");
			selectFields.add("settlementcyid");
			DynamicObjectCollection bdCustomers = QueryServiceHelper.query("bd_customer",
					selectFields.stream().collect(Collectors.joining(",")), filters);
			// 客户分组、基础客户、分组的映射
			DynamicObjectCollection customerGroupCol = QueryServiceHelper.query("bd_customergroupdetail", "customer,group",
					new QFilter("customer", "in", bdCustomerIds).toArray());

			// Maps each customer id to all groups it belongs to. A customer with no group row has
			// no key here and gets no classification entries.
			Map<Long, Set<Long>> customer2GroupSetMap = customerGroupCol.stream()
					.collect(Collectors.groupingBy(r -> r.getLong("customer")
							, Collectors.mapping(r -> r.getLong("group"), Collectors.toSet())));
			
			// Groups of all selected customers are collected so that channel classes can be
			// fetched in a single query rather than one per customer.
			Set<Long> customerGroupIdList = customerGroupCol.stream().map(r -> r.getLong("group")).collect(Collectors.toSet());

			// 查询渠道分类分组信息
			DynamicObjectCollection channelClassCol = QueryServiceHelper.query("ocdbd_channel_class", "id,customerclassid,classstandard", 
					new QFilter("customerclassid", "in", customerGroupIdList).and("classstype", "=", "A").toArray());
			Map<Long, List<DynamicObject>> customerGroupId2ChannelClassListMap = channelClassCol
					.stream().collect(Collectors.groupingBy(r -> r.getLong("customerclassid"), Collectors.toList()));
			
			// 从设置页面获取创建组织
			long createOrgId = Long.parseLong(getPageCache().get(PAGECACHE_KEY_CREATEORG));
			// When no default strategy is found for the org, the channel is shared globally.
			String ctrlStrategy = CtrlStrategyUtils.getDefaultCtrlStrategy("ocdbd_channel", createOrgId,null);
			DynamicObject orderCustomer = ChannelUtil.getDefaultOrderCustomer(createOrgId);
			//新增渠道
			List<DynamicObject> channelList = bdCustomers.stream().map(bdCustomer -> {
				// Number, name, partner and the other customer-derived fields are laid over the
				// defaults set by createNewChannel.
				DynamicObject channel = createNewChannel(createOrgId);
				channel.set("number", bdCustomer.get("number"));
				channel.set("name", bdCustomer.get("name"));
				//商务伙伴
				DynamicObjectUtils.setF7Value(channel, "partner", "bd_bizpartner", bdCustomer.get("bizpartner"), null);
				//币别
				DynamicObjectUtils.setF7Value(channel, "currency", "bd_currency", bdCustomer.get("settlementcyid"), 1L);
				//分销渠道类型
				DynamicObjectUtils.setF7Value(channel, "channeltype", "ocdbd_channel_type", 1L, null);
				//渠道属性
				channel.set("channelproperty", ChannelProperty.DIRECT_CHANNEL.toString());
				//客户
				DynamicObjectUtils.setF7Value(channel, "customer", "bd_customer", bdCustomer.get("id"), null);
				channel.set("isinnerorg", Boolean.FALSE);
				//销售机构
				DynamicObjectUtils.setF7Value(channel, "saleorg", "bos_org", createOrgId, null);
				// The sales channel is set only when the org has a default order customer.
				if (orderCustomer != null) {
					DynamicObjectUtils.setF7Value(channel, "salechannel", "ocdbd_channel", orderCustomer.getLong("id"), null);
				}
				if(StringUtils.isNotEmpty(ctrlStrategy)) {
					channel.set("ctrlstrategy", ctrlStrategy);
				}else {
					channel.set("ctrlstrategy", ControlStrategy.SHARE_IN_GLOBAL.toString());
				}
				DynamicObjectUtils.setDynamicObjectLPkValue(channel, "orderbilltype", 100000L);
				DynamicObjectUtils.setDynamicObjectLPkValue(channel, "returnbilltype", 1019566135634448384L);

				// 设置渠道分类
				Set<Long> customerGroupIdSet = customer2GroupSetMap.get(bdCustomer.getLong("id"));
				if (!CollectionUtils.isEmpty(customerGroupIdSet)) {
					Set<Long> channelClassStandardIdSet = new HashSet<>(customerGroupIdSet.size());
					for (Long customerGroupId : customerGroupIdSet) {
						List<DynamicObject> channelClassList = customerGroupId2ChannelClassListMap.get(customerGroupId);
						if (!CollectionUtils.isEmpty(channelClassList)) {
							// Only the first channel class mapped to a customer group is used; any
							// other classes for the same group are ignored.
							DynamicObject channelClass = channelClassList.get(0);
							long channelClassStandardId = channelClass.getLong("classstandard");
							long channelClassId = channelClass.getLong("id");
							// 一个渠道只能关联一个对应的分销渠道标准
							if (channelClassStandardId > 0 && channelClassId > 0) {
								// Set.add returns false when this classification standard already
								// has an entry, so each standard appears at most once per channel
								// even when several of the customer's groups map to it.
								if (channelClassStandardIdSet.add(channelClassStandardId)) {
									DynamicObject channelClassEntry = channel.getDynamicObjectCollection("channelclassentity").addNew();
									DynamicObjectUtils.setDynamicObjectLPkValue(channelClassEntry, "classstandard", channelClassStandardId);
									DynamicObjectUtils.setDynamicObjectLPkValue(channelClassEntry, "channelclass", channelClassId);
								}
							}
						}
					}
				}
				return channel;
			}).collect(Collectors.toList());
			// 保存
			DynamicObject[] addNewChannelArray = channelList.toArray(new DynamicObject[0]);
			// Reference properties that were set only by primary key are loaded in full before the
			// save runs. The entity type comes from the first channel because every element was
			// created as ocdbd_channel.
			BusinessDataServiceHelper.loadRefence(addNewChannelArray, addNewChannelArray[0].getDataEntityType());
			OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ocdbd_channel", addNewChannelArray,
					CommonUtils.getOperateOption(false));
			if (operationResult.isSuccess()) {
				operationResult.setMessage(ResManager.loadKDString("关联客户生成渠道信息成功", "ChannelList_4", "occ-ocdbd-formplugin"));
			} else {
				operationResult.setMessage(String.format(ResManager.loadKDString("关联客户生成渠道信息失败 : %1$s", "ChannelList_11", "occ-ocdbd-formplugin"),
						operationResult.getMessage()));
			}
			this.getView().showOperationResult(operationResult);
		}
	}
	
	/**创建新的渠道
	 * @param createOrgId 创建组织
	 * @return 新渠道
	 */
	private DynamicObject createNewChannel(long createOrgId) {
		DynamicObject channel = BusinessDataServiceHelper.newDynamicObject("ocdbd_channel");
		//创建组织
		DynamicObjectUtils.setF7Value(channel,"createorg", "bos_org", createOrgId, null);
		//使用组织
		DynamicObjectUtils.setF7Value(channel,"org", "bos_org", createOrgId, null);
		//是否电子店铺
		channel.set("isstore", Boolean.FALSE);
		//分销渠道职能
		DynamicObjectUtils.setMultiF7Value(channel, "channelfunctions", "ocdbd_channel_function"
				, ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.values()));
		channel.set("ordercontroltype", BillTypeControl.OPTIONAL.toString());
		channel.set("returncontroltype", BillTypeControl.OPTIONAL.toString());
		channel.set("salecontrolmode", SaleControlMode.BUGUANXIAOLIANG.toString());
		channel.set("billcontrolmode", BillControlMode.I_BILL_I_ORDER.toString());
		channel.set("invcontrolmode", InventoryControlMode.ENTRY_IN_SALE_MODE.toString());
		//序列号管理
		channel.set("snmanager", "A");
		channel.set("enable", Enable.ENABLE.toString());
		// New channels are saved but not audited, so they still go through the normal audit.
		channel.set("status", Status.SAVED.toString());
		DynamicObjectUtils.setF7Value(channel,"creator", "bos_user", UserUtil.getCurrUserId(), null);
		channel.set("createtime", new Date());
		return channel;
	}

	private void showAddAdminPage() {
		FormShowParameter parameter = new FormShowParameter();
		// 设置分销管理员新增页面
		parameter.setFormId("ocdbd_channel_admin_add");
		// 页面打开方式为选项卡
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 设置页面标识
		parameter.getOpenStyle().setTargetKey(ADD_ADMIN);
		// 页面关闭后回调
		parameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
		// 获得选中的行
		ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
		// 获得选中的行内码
		Object[] ids = rows.getPrimaryKeyValues();
		// Selected channel ids are passed to the admin page under customerids. When nothing is
		// selected, the array is empty.
		parameter.setCustomParam("customerids", ids);
		this.getView().showForm(parameter);
	}

	private void showBatchEditPage() {
		FormShowParameter parameter = new FormShowParameter();
		// 设置批量修改页面
		parameter.setFormId("ocdbd_channel_batchedit");
		// 页面模态
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// 设置页面标识
		parameter.getOpenStyle().setTargetKey(BATCH_EDIT);
		// 页面关闭后回调
		parameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
		// 获得选中的行
		ListSelectedRowCollection rows = ((ListView) this.getView()).getSelectedRows();
		// 获得选中的行内码
		Object[] ids = rows.getPrimaryKeyValues();
		// The batch edit page receives the selected ids. Closing it triggers the refresh callback.
		parameter.setCustomParam("channelids", ids);
		this.getView().showForm(parameter);
	}

	private void addGroup(ListSelectedRowCollection rows) {
		if (CollectionUtils.isEmpty(rows)) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ChannelList_7", "occ-ocdbd-formplugin"));
			return;
		}
		List<Long> ids = new ArrayList<>(rows.size());
		for (ListSelectedRow row : rows) {
			// The cast assumes that channel primary keys are Long values.
			ids.add((Long) row.getPrimaryKeyValue());
		}
        Map<Object,DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("ocdbd_channel"
				,"createorg"
				, new QFilter[] {new QFilter("id", "in", ids)});
        Set<Long> createorgs  = new HashSet<>(dataFromCache.size());
        for(DynamicObject data:dataFromCache.values()) {
        	Long createorgId = DynamicObjectUtils.getDynamicObjectLPkValue(data, "createorg");
        	createorgs.add(createorgId);
        }
		// Grouping needs all selected channels to share one create org, and that org has to equal
		// the use org in the page cache.
		if (createorgs.size() > 1) {
			this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须保持一致。", "ChannelList_8", "occ-ocdbd-formplugin"));
			return;
		}
		String useOrg = getPageCache().get(PAGECACHE_KEY_CREATEORG);
		if (!createorgs.contains(Long.valueOf(useOrg))) {
			this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织和业务组织必须保持一致。", "ChannelList_9", "occ-ocdbd-formplugin"));
			return;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("entity", "ocdbd_channel");
		params.put("dataIdList", ids);
		params.put("createOrgId", getPageCache().get(PAGECACHE_KEY_CREATEORG));
		// The classification standard currently chosen in the list's combo box is handed to the
		// group tree.
		params.put("standardId", this.getModel().getValue(PROP_STANDARDLST));
		this.getView().showForm(getDynamicForm("ocdbd_grouptree", params, null, ShowType.Modal, ResManager.loadKDString("渠道分组", "ChannelList_10", "occ-ocdbd-formplugin")));
	}

	/**
	 * A null params map or a null callback is simply not set on the form.
	 */
	private FormShowParameter getDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, String caption) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(showType);
		fsp.setFormId(formId);
		fsp.setCaption(caption);
		if (params != null)
			fsp.setCustomParams(params);
		if (closeCallBack != null)
			fsp.setCloseCallBack(closeCallBack);
		return fsp;
	}
}
