/*
 * Edit-form plugin for a price policy bill with a header, a price entry grid (priceentry) holding
 * a sub-entry of combination components (subentryentity), and a customer scope grid (customers).
 * Form events (bind, F7 select, property change, operations, confirm callbacks, close) each switch
 * on a field, operation or callback key and route to private helpers. The helpers narrow lookup
 * lists, keep header and row dates aligned, validate discounts, and rebuild component rows when an
 * item changes. They also recompute component combination prices and proportions from the parent
 * row's price. Cascading field writes are kept from re-running the change handler through the
 * shared isChangeEvent flag.
 */
package kd.occ.ocdbd.formplugin.price;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.DiscountTypeEnum;
import kd.occ.ocbase.common.helper.JXSPageEntryTagHelp;
import kd.occ.ocbase.common.util.CustomerUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.PricePolicyUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * @Description 商品价格策略编辑插件
 */

public class PricePolicyEdit extends OcbaseBillPlugin implements BeforeF7SelectListener, TabSelectListener {

	private static final String COMBINATIONITEM = "combinationitem";
	private static final String COMBINATIONPRICE = "combinationprice";

	private static final String CUSTOMERS = "customers";
	private static final String CUSTOMERSCOPE = "customerscope";

	private static final String E_PRICEENTRY = "priceentry";
	private static final String EF_SUBENTRYENTITY = "subentryentity";

	private static final String TB_SUBITEMINFOS = "subiteminfos";

	private static final String OP_FIRSTENTRY = "firstentry";
	private static final String OP_PREVIOUSENTRY = "previousentry";
	private static final String OP_NEXTENTRY = "nextentry";
	private static final String OP_LASTENTRY = "lastentry";

	private static final String OP_SAVE = "save";
	/**
	 * Option variable set by confirmCallBack when it re-invokes save or submit; its presence tells
	 * beforeDoOperation that the duplicate-default-channel check was already answered, so the
	 * operation is not stopped a second time.
	 */
	private static final String OP_SAVE_AFTERCONFIRM="save_afterconfirm";

	/**
	 * Re-entrancy guard for propertyChanged: it is cleared while a change is being handled and
	 * restored in a finally block, so setValue calls made by the handlers that re-enter
	 * propertyChanged return at the first check instead of cascading.
	 */
	protected volatile boolean isChangeEvent = true;

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject args) {
		super.afterCreateNewData(args);
	}

	/**
	 * Loading and copying both end by re-filling the aux-property display column, which is not
	 * kept in step by itself.
	 */
	public void afterLoadData(EventObject e) {
		reloadAuxPropStr();
	}

	public void afterCopyData(EventObject e) {
		reloadAuxPropStr();
	}

	/**
	 * For each price row with a flexible aux property, puts that same object into auxpropvaluestr;
	 * rows without one keep whatever value they had. Also called after a successful save-type
	 * operation, once the page is reloaded.
	 */
	private void reloadAuxPropStr() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(E_PRICEENTRY);
		for (DynamicObject entity : entryEntity) {
			DynamicObject dynamicObject = entity.getDynamicObject("flexauxprop");
			if (dynamicObject != null)
				entity.set("auxpropvaluestr", dynamicObject);
		}
	}

	/**
	 * @Description 刷新页面
	 *
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setDisVisible(new String[] { "material" });
		// A business type whose commoditymode is "2" calls setVisible on itemclass, brand and
		// subitemclass and makes item and unit optional; any other type, or none, does the
		// reverse. changeBusinesstype applies the same rule when the field is edited.
		DynamicObject businesstype = (DynamicObject) this.getValue("businesstype");
		if (businesstype != null && businesstype.getString("commoditymode").compareTo("2") == 0) {
			setVisible(new String[] { "itemclass", "brand", "subitemclass" });
			this.setMustInput("item", false);
			this.setMustInput("unit", false);
		} else {
			setDisVisible(new String[] { "itemclass", "brand", "subitemclass" });
			this.setMustInput("item", true);
			this.setMustInput("unit", true);
		}

		// Channel lookups are narrowed by the owner channel on every bind, not only when
		// salechannel changes.
		setFilterByOwner();

		// channelrange is dereferenced with toString, so the bill is expected to carry a value
		// here; "A", "B" and "C" each set a different customer-scope layout.
		this.setCustomerScope(this.getValue("channelrange").toString());
		setSupplierChannelVisible();
	}

	/**
	 * supplierrelation "A" clears supplierchannel, makes it optional and calls setDisVisible on
	 * it; "B" calls setVisible on it and makes it required; any other value leaves the field
	 * untouched.
	 */
	private void setSupplierChannelVisible() {
		if (getValue("supplierrelation").equals("A")) {
			setValue("supplierchannel", null);
			this.setMustInput("supplierchannel", false);
			setDisVisible(new String[] { "supplierchannel" });
		} else if (getValue("supplierrelation").equals("B")) {
			setVisible(new String[] { "supplierchannel" });
			this.setMustInput("supplierchannel", true);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the tabap tab control and the listed F7 fields are routed to tabSelected and
		// beforeF7Select below; an F7 field not listed here gets no extra filter.
		this.addTabSelectListener(this, new String[] { "tabap" });
		this.addF7Listener(this, new String[] { "businesstype", "pricetype", "area", "city", "saleattr", "item", "unit", "channelgroup", "channel"});
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		// Opening the component tab refreshes the combination header fields for the focused price
		// row and then redraws the sub-entry grid.
		String key = e.getTabKey();
		switch (key) {
			case TB_SUBITEMINFOS:
				showItemInfo();
				this.getView().updateView(EF_SUBENTRYENTITY);
				break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Dispatches on the F7 field name; for city and area the row index locates the customer
		// row whose parent address field limits the choices.
		String key = e.getProperty().getName();
		int rowIndex = e.getRow();
		List<QFilter> filters = null;

		switch (key) {
			case "pricetype":
				setFilterByOwner(e, "ocdbd_price_type");
				break;
			case "saleattr":
				setFilterByOwner(e, "ocdbd_item_saleattr");
				break;
			case "city":
				filters = getAddressFilters(e, "province", rowIndex);
				F7Utils.addF7Filter(e, filters);
				break;
			case "area":
				filters = getAddressFilters(e, "city", rowIndex);
				F7Utils.addF7Filter(e, filters);
				break;
			case "item":
				setItemFilter(e);
				break;
			case "unit":
				unit_beforeF7Select(e);
				break;
			case "channel":
				// 设置渠道过滤
				setChannelF7Filter(e);
				break;
			case "channelgroup":
				// 渠道分组
				channelGroup((ListShowParameter) e.getFormShowParameter());
				break;
		}
	}

	/**
	 * 渠道分组选择器
	 */
	private void channelGroup(ListShowParameter formShowParameter) {
		// Picks the channel group standard and list filters by entry point: the supplier entry
		// uses its own group form, a fixed standard id and the login channel, restricted to
		// classstype "B"; the normal entry reads the standard from the channel standard apply
		// record with pk 3, restricted to classstype "A". Both paths then filter on classstandard
		// and pass the id as the groupStandard custom parameter.
		Long groupStandardPK = 0L;
		if (JXSPageEntryTagHelp.isFromJXS(this)) {// 供应商页面入口过来，使用供应商自建渠道分组
			formShowParameter.setBillFormId("ocdbd_channel_class_under");
			groupStandardPK = 836014120472951808L;// 供应商自建渠道标准
			long currentChannelId = B2BUserHelper.getLoginChannelId();
			// A login channel id of 0 means no channel could be found for the session, so the
			// lookup is stopped with an error instead of listing groups of channel 0.
			if (currentChannelId == 0) {
				throw new KDBizException(ResManager.loadKDString("登录信息缺失，请重新登录", "PricePolicyEdit_16", "occ-ocdbd-formplugin", new Object[]{}));
			}
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("salechannel", "=", currentChannelId));
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("classstype", "=", "B"));// B自建
		} else {
			// The standard is not fixed on this path: whichever classstandardid that apply record
			// holds becomes the filter value.
			DynamicObject standardApply = BusinessDataServiceHelper.loadSingle(3L, "ocdbd_channel_std_apply");
			DynamicObject standardObj = standardApply.getDynamicObject("classstandardid");
			groupStandardPK = Long.valueOf(standardObj.get("id").toString());
			formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("classstype", "=", "A"));//A 应用
		}
		formShowParameter.setCustomParam("groupStandard", groupStandardPK);
		QFilter standardFilter = new QFilter("classstandard", "=", groupStandardPK);
		formShowParameter.getListFilterParameter().getQFilters().add(standardFilter);
	}

	/**
	 * 设置渠道过滤
	 */
	private void setChannelF7Filter(BeforeF7SelectEvent e) {
		ListFilterParameter filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
		// Existing list filters are cleared first, so only the authorization-based filter built
		// below limits the channel list.
		filters.getQFilters().clear();
		// 基于销售组织和销售渠道
		Object saleorgid = getF7PKValue("saleorg");
		// 先查询授权设置已适用内容销售渠道信息
		QFilter filter = QFilter.of("1 == 1");
		// Authorization rows are those enabled for the bill's sales organization; each contributes
		// its orderchannel id.
		filter.and(new QFilter("saleorg", "=", saleorgid)).and("enable", "=", '1');
		DynamicObjectCollection coll = QueryServiceHelper.query("ocdbd_channel_authorize", "orderchannel",
				new QFilter[] { filter });

		ArrayList<Long> channelids = new ArrayList<Long>(5);
		for (DynamicObject channelAuth : coll) {
			channelids.add(channelAuth.getLong("orderchannel"));
		}

		// 基于授权设置内的销售渠道，过滤出已审核且可用的渠道
		filter = new QFilter("id", "in", channelids.toArray());
		filter.and(new QFilter("status", "in", 'C'));
		filter.and(new QFilter("enable", "in", '1'));
		// Final filter: channel id is among the authorized ids, status is "C" and enable is "1".
		// With no authorization rows the id list is empty, so the in-condition has no values to
		// match.
		filters.getQFilters().add(filter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		// Row navigation operations only refresh the component header; the save-type operations
		// reload the page after success, which is why focus has to be remembered and restored
		// around the reload.
		FormOperate source = (FormOperate) e.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case OP_FIRSTENTRY:
			case OP_PREVIOUSENTRY:
			case OP_NEXTENTRY:
			case OP_LASTENTRY:
				showItemInfo();
				break;
			case OP_SAVE:
			case "submit":
			case "unsubmit":
			case "audit":
			case "unaudit":
			case "enable":
			case "disable":
				if (e.getOperationResult().isSuccess()) {
					// 保存
					boolean isshowItemInfo = false;
					Tab tab = this.getControl("tabap");
					String tabName = tab.getCurrentTab();
					EntryGrid grid = this.getControl(E_PRICEENTRY);
					int row = 0;
					// Focus is only remembered when the component tab is current; when the grid
					// reports no focused row, the price row is recovered from the parent of the
					// first loaded sub-entry row.
					if (tabName.compareTo(TB_SUBITEMINFOS) == 0) {
						isshowItemInfo = true;
						row = grid.getEntryState().getFocusRow();
						if (row == -1) {
							row = getRowIndexFromSubEntry();
						}
					}

					// reLoadPage comes from the base class; after it the aux-property column and
					// the price grid are re-filled before focus is put back.
					reLoadPage();

					reloadAuxPropStr();
					this.getView().updateView(E_PRICEENTRY);
					// Restores the remembered price row as focus so showItemInfo and the sub-entry
					// grid show the same row the user was on before saving.
					if (isshowItemInfo) {
						grid.getEntryState().setFocusRow(row);
						showItemInfo();
						this.getView().updateView(EF_SUBENTRYENTITY);
					}
				}
				break;
		}
	}

	/**
	 * Finds the price row that owns the currently loaded sub-entry rows by taking the parent of
	 * the first sub row and counting price rows up to the one whose pk matches. Returns -1 when
	 * there are no sub rows.
	 */
	private int getRowIndexFromSubEntry() {
		DynamicObjectCollection subentryentitys = this.getModel().getEntryEntity(EF_SUBENTRYENTITY);
		if (subentryentitys == null || subentryentitys.isEmpty()) {
			return -1;
		}
		DynamicObject parent = subentryentitys.get(0).getParent();
		DynamicObjectCollection priceentitys = this.getModel().getEntryEntity(E_PRICEENTRY);
		int currentPriceEntryIndex = -1;
		for (DynamicObject priceentry : priceentitys) {
			currentPriceEntryIndex++;
			if (parent.getPkValue().equals(priceentry.getPkValue())) {
				break;
			}
		}
		return currentPriceEntryIndex;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate source = (FormOperate) e.getSource();
		String operateKey = source.getOperateKey();
		// Navigation is cancelled with a message at the grid's edges: first/previous on row 0,
		// next/last on the final row (index size - 1).
		switch (operateKey) {
			case OP_FIRSTENTRY:
			case OP_PREVIOUSENTRY: {
				EntryGrid grid = this.getControl(E_PRICEENTRY);
				int row = grid.getEntryState().getFocusRow();
				if (row == 0) {
					this.getView().showMessage(ResManager.loadKDString("已经是首行了", "PricePolicyEdit_0", "occ-ocdbd-formplugin", new Object[] {}));
					e.cancel = true;
				}
				break;
			}
			case OP_NEXTENTRY:
			case OP_LASTENTRY: {
				DynamicObjectCollection itemList = this.getModel().getEntryEntity(E_PRICEENTRY);
				EntryGrid grid = this.getControl(E_PRICEENTRY);
				int row = grid.getEntryState().getFocusRow();
				if (itemList != null && row == itemList.size() - 1) {
					this.getView().showMessage(ResManager.loadKDString("已经是尾行了", "PricePolicyEdit_1", "occ-ocdbd-formplugin", new Object[] {}));
					e.cancel = true;
				}
				break;
			}
			case OP_SAVE:
			case "submit":
				// tryGetVariableValue succeeds only on the re-invocation from confirmCallBack, so
				// the duplicate-default check below runs once per save or submit.
				RefObject<String> afterConfirm = new RefObject<String>();
				if(!source.getOption().tryGetVariableValue(OP_SAVE_AFTERCONFIRM, afterConfirm))
				{//首次提交
					// The check applies only to channel range "A"; an empty customer grid cancels
					// the operation with a message and stops here.
					if(this.getStringValue("channelrange").compareTo("A")==0) {
						//验证默认渠道
						Set<Object> customerids=new HashSet<>();
						DynamicObjectCollection customers = this.getModel().getEntryEntity(CUSTOMERS);
						if (customers.size()==0) {
							this.getView().showMessage(ResManager.loadKDString("请先维护客户范围信息！", "PricePolicyEdit_2", "occ-ocdbd-formplugin", new Object[] {}));
							e.setCancel(true);
							return;
						}
						Object pkid=this.getValue("id");
						DynamicObject channel=null;
						// Collects the pks of channels on rows flagged isdefault; rows flagged
						// without a channel add nothing, and if nothing is collected the operation
						// proceeds without a query.
						for (DynamicObject customer : customers) {
							if(customer.getBoolean("isdefault"))
							{
								channel=customer.getDynamicObject("channel");
								if(channel!=null) {
									customerids.add(channel.getPkValue());
								}
								
							}
						}
						if(customerids.size()==0) {
							return;
						}
						DynamicObject saleorg=this.getF7Value("saleorg");
						// PricePolicyUtil.defaultCustomerIsRepeat receives this bill's id, the
						// sales org pk and the default channel ids; when it reports a repeat, an
						// OK/Cancel confirm is shown with the operation key as callback id and the
						// operation is cancelled for now.
						if(PricePolicyUtil.defaultCustomerIsRepeat(pkid,saleorg.getPkValue(),customerids)) {
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
							getView().showConfirm(
									ResManager.loadKDString("当前销售渠道的已设置了相同的默认渠道，是否替代？", "PricePolicyEdit_3", "occ-ocdbd-formplugin", new Object[] {}),
									MessageBoxOptions.OKCancel, confirmCallBacks);
							e.setCancel(true);
						}
					}
				}
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// The callback id is either changeOwnerCallBack from ownerChange or the save/submit key
		// passed as the callback id in beforeDoOperation.
		String key = messageBoxClosedEvent.getCallBackId();
		DynamicObjectCollection customers = null;
		DynamicObject customer = null;
		switch (key) {
			case "changeOwnerCallBack": {
				// Confirmed owner switch: currency is taken from the new salechannel, the channel
				// filter is rebuilt, and customers, price rows and sub rows are cleared, leaving
				// one new customer row and one new price row.
				if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
					this.setValue("currency", this.getF7Value("salechannel").get("currency"));
					setFilterByOwner();

					this.getModel().deleteEntryData(CUSTOMERS);
					this.getModel().createNewEntryRow(CUSTOMERS);
					this.getModel().deleteEntryData(E_PRICEENTRY);
					this.getModel().deleteEntryData(EF_SUBENTRYENTITY);
					this.getModel().createNewEntryRow(E_PRICEENTRY);

				} else {

					// Declined switch: the custom value holds the old owner's id string captured
					// in ownerChange, and it is written back to salechannel.
					String oldValue = (String) messageBoxClosedEvent.getCustomVaule();
					this.setValue("salechannel", oldValue, false);
				}
				break;
			}case OP_SAVE:
			case "submit":
			// Every default flag is first reset to 0 and set back to 1 only when the dialog result
			// equals MessageBoxResult.Yes, so for any other result this bill saves with no default
			// channel.
			customers = this.getModel().getEntryEntity(CUSTOMERS);
				if (customers.size() > 0) {
					
					for (int i = 0; i < customers.size(); i++) {
						customer=customers.get(i);
						if(customer.getBoolean("isdefault")) {
							this.setValue("isdefault", 0, i);
							if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
								this.setValue("isdefault", 1, i);
							}
						}
						
					}
				} 
				// The operation is run again with save_afterconfirm set, which lets
				// beforeDoOperation skip the duplicate check and the save go ahead.
				OperateOption operateOption=OperateOption.create();
				operateOption.setVariableValue(OP_SAVE_AFTERCONFIRM, "true");
				this.getView().invokeOperation(key,operateOption);
				break;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// Only rows added to the price grid are handled; each gets the header begin and end dates
		// so new rows start inside the policy period.
		if (E_PRICEENTRY.compareTo(e.getEntryProp().getName()) == 0) {
			DynamicObject businesstype = this.getF7Value("businesstype");
			boolean isSet = false;
			if (businesstype != null && businesstype.getString("commoditymode").compareTo("2") == 0) {
				isSet = true;
			}
			RowDataEntity[] priceentrys = e.getRowDataEntities();
			if (priceentrys != null && priceentrys.length > 0) {
				DynamicObject priceentry = null;
				String discountway = null;
				int index = 0;
				Object begindate = this.getValue("begindate");
				Object enddate = this.getValue("enddate");
				for (RowDataEntity rowDataEntity : priceentrys) {
					index = rowDataEntity.getRowIndex();
                    this.setValue("begindt",begindate,index,false);
                    this.setValue("enddt",enddate,index,false);
					// Under commoditymode "2" each new row's discountway is disabled and forced to
					// "A", matching what changeBusinesstype does for existing rows.
					if (isSet) {
						priceentry = rowDataEntity.getDataEntity();

						this.setUnEnable(index, new String[] { "discountway" });
						discountway = priceentry.getString("discountway");
						if (discountway == null || discountway.compareTo("A") != 0) {
							this.setValue("discountway", "A", index);
						}
					}
				}

			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Two skips: the instance guard while a change is already being handled, and the shared
		// triggerChangeEventLocal flag, which when false is removed and suppresses just this one
		// event.
		if (!isChangeEvent)
			return;
		Boolean triggerChangeEventLocal = OcbaseFormPlugin.triggerChangeEventLocal.get();
		if (triggerChangeEventLocal != null && triggerChangeEventLocal == false) {
			OcbaseFormPlugin.triggerChangeEventLocal.remove();
			return;
		}
		String key = e.getProperty().getName();
		int index = getRowIndex(e);
		// Only the first entry of the change set is read; newValue may be null when a field is
		// cleared.
		Object newValue = e.getChangeSet()[0].getNewValue();
		// From here until the finally block, setValue calls made by the helpers do not re-run this
		// switch, unless a helper sets isChangeEvent back to true itself.
		isChangeEvent = false;
		try {
		switch (key) {
			case "salechannel":
				ownerChange(e);
				break;
			case "channel":
				// Channel and channel group/address targeting exclude each other within a customer
				// row: choosing a channel clears group and address fields, choosing a group or
				// province clears the channel.
				if (newValue != null) {
					this.setValue("channelgroup", null, index);
					this.setValue("area", null, index);
					this.setValue("city", null, index);
					this.setValue("province", null, index);
				}
				break;
			case "channelgroup":
				if (newValue != null) {
					this.setValue("channel", null, index);
				}
				break;
			case "province":
				if (newValue != null) {
					this.setValue("channel", null, index);
				}
				// Changing province always clears city and area, and changing city always clears
				// area, so lower levels never belong to a different parent.
				this.setValue("area", null, index);
				this.setValue("city", null, index);
				break;
			case "city":
				this.setValue("area", null, index);
				break;
			case "item":
				itemChanged(e);
				break;
			case "brand":
			case "itemclass":
				if (newValue != null) {
					this.setValue("item", null, index);
				}
				break;
			case "unit":
				// A unit cannot be cleared: a null new value is replaced by the previous unit on
				// the same row.
				if (newValue == null) {
					Object oldUnit = e.getChangeSet()[0].getOldValue();
					this.setValue(key, oldUnit, index);
				}
				break;
			case "price":
				setDetailPriceInfo(index);
				break;
			case "combinpricingway":
				if (newValue != null) {
					setEntryExecuFieldEnable(newValue.toString(), true);
				}
				break;
			case "proportion":
				this.setSubPriceInfo(index);
				break;
			case "combinprice":
				this.setSubPriceRate(index);
				break;
			case "channelrange":
				// A new channel range redraws the scope fields and rebuilds the customer grid,
				// discarding existing customer rows.
				String customerrange = newValue.toString();
				this.setCustomerScope(customerrange);
				this.setCustomerScopeValue(customerrange);
				break;
			case "begindt":
			case "enddt":
			case "begindate":
			case "enddate":
				this.dateChange(e);
				break;
			case "businesstype":
				changeBusinesstype(newValue);
				break;
			case "discountway":
			case "discount":
				this.changeDiscountType(key, e.getChangeSet()[0].getOldValue(), newValue, index);
				break;
			case "supplierrelation":
				setSupplierChannelVisible();
				break;
			default:
				break;
		}
		} finally {
			// Always restored, even when a handler throws (itemChanged throws for items without an
			// order unit).
			isChangeEvent = true;
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs args) {
		super.beforeImportData(args);

		// Marks each imported source row with isimport = true; null or empty rows are left alone.
		Map<String, Object> sourceData = args.getSourceData();
		if (sourceData == null || sourceData.size() == 0) {
			return;
		}
		// 存入导入标识变量
		sourceData.put("isimport", true);
	}

	/**
	 * With commoditymode "2", every price row's discountway is disabled and set to "A"; otherwise
	 * every row's discountway is enabled again and the item/unit requirements are restored.
	 */
	private void changeBusinesstype(Object newValue) {
		if (newValue != null && ((DynamicObject) newValue).getString("commoditymode").compareTo("2") == 0) {

			setVisible(new String[] { "itemclass", "brand", "subitemclass" });
			this.setMustInput("item", false);
			this.setMustInput("unit", false);
			DynamicObjectCollection priceentrys = this.getModel().getEntryEntity(E_PRICEENTRY);
			if (priceentrys != null && priceentrys.size() > 0) {
				DynamicObject priceentry = null;
				Object discountway = null;
				for (int i = 0; i < priceentrys.size(); i++) {
					this.setUnEnable(i, new String[] { "discountway" });
					priceentry = priceentrys.get(i);
					discountway = priceentry.get("discountway");
					if (discountway == null || discountway.toString().compareTo("A") != 0) {
						// Re-enables change handling before writing discountway, so
						// propertyChanged runs changeDiscountType for that row; the flag then
						// stays true until propertyChanged's finally block.
						isChangeEvent = true;
						this.setValue("discountway", "A", i);
					}
				}

			}
		} else {
			DynamicObjectCollection priceentrys = this.getModel().getEntryEntity(E_PRICEENTRY);
			if (priceentrys != null && priceentrys.size() > 0) {
				for (int i = 0; i < priceentrys.size(); i++) {
					this.setEnable(i, new String[] { "discountway" });
				}
			}
			setDisVisible(new String[] { "itemclass", "brand", "subitemclass" });
			this.setMustInput("item", true);
			this.setMustInput("unit", true);
		}
	}

	/**
	 * Validates discount against discountway on one price row; it runs for edits of either field,
	 * with fieldName telling which one changed. A missing discount counts as zero.
	 */
	private void changeDiscountType(String fieldName, Object oldValue, Object newValue, int rowIndex) {

		IDataModel model = this.getModel();
		int discountRateScale = 2;
		String discountType = (String) model.getValue("discountway", rowIndex);
		BigDecimal discountRate = (BigDecimal) model.getValue("discount", rowIndex);
		if (discountRate == null) {
			discountRate = BigDecimal.ZERO;
		}
		// Rate discount: rounded half-up to 2 decimals, e.g. 85.456 becomes 85.46 and is written
		// back; a rate over 100 is rejected.
		if (null != discountRate && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP); // 设置折扣精度
			if (discountRate.compareTo(BigDecimalConstants.ONEHUNDRED) > 0) {
				// If the discount itself was edited, the old value is restored and an error shown;
				// if the discount way was changed, the now-invalid discount is cleared instead.
				if (fieldName.compareTo("discountway") != 0) {
					this.setValue(fieldName, oldValue, rowIndex, false);
					this.getView().showErrorNotification(
							ResManager.loadKDString("折扣方式为单位折扣率时，折扣不能大于100%", "PricePolicyEdit_4", "occ-ocdbd-formplugin", new Object[] {}));
					return;
				}
				this.setValue("discount", null, rowIndex, false);
			} else {
				model.setValue("discount", discountRate, rowIndex);
			}
		} else if (null != discountRate && DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			// Unit-amount discount: rounded to the currency's price precision (4 when no
			// currency), e.g. 12.34567 becomes 12.3457, and it must not exceed the row price.
			discountRateScale = this.getPrecision();
			discountRate = discountRate.setScale(discountRateScale, BigDecimal.ROUND_HALF_UP);
			BigDecimal price = (BigDecimal) model.getValue("price", rowIndex);
			if (discountRate.compareTo(price) > 0) {
				if (fieldName.compareTo("discountway") != 0) {
					this.setValue(fieldName, oldValue, rowIndex, false);
					this.getView().showErrorNotification(
							ResManager.loadKDString("折扣方式为单位折扣额时，折扣不能大于单价", "PricePolicyEdit_5", "occ-ocdbd-formplugin", new Object[] {}));
					return;
				}
				this.setValue("discount", null, rowIndex, false);
			} else {
				model.setValue("discount", discountRate, rowIndex);
			}

		} else {
			// Any other discount way, including none, clears both discount and discountway on the
			// row.
			model.setValue("discount", null, rowIndex);
			model.setValue("discountway", null, rowIndex);
		}

	}

	// 归属渠道变更
	private void ownerChange(PropertyChangedArgs e) {
		// Owner (salechannel) change: a null value is rejected by restoring the old channel with a
		// tip; otherwise currency follows the new channel and channel filters are rebuilt
		// immediately.
		ChangeData changeSet = e.getChangeSet()[0];
		Object newValue = changeSet.getNewValue();
		Object oldValue = changeSet.getOldValue();
		if (newValue == null) {
			this.setValue("salechannel", oldValue);
			this.getView().showTipNotification(
					ResManager.loadKDString("销售渠道不能为空！", "PricePolicyEdit_6", "occ-ocdbd-formplugin", new Object[] {}));
			return;
		}
		DynamicObjectCollection itemList = this.getModel().getEntryEntity(E_PRICEENTRY);
		this.setValue("currency", ((DynamicObject) newValue).get("currency"));
		setFilterByOwner();
		// A confirmation is asked for only when there was an owner before and the first price row
		// already has an item; the old owner's id travels as the dialog's custom value for the
		// decline path.
		if (oldValue != null && itemList != null && !itemList.isEmpty() && (itemList.get(0).get("item") != null)) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeOwnerCallBack", this);
			String oldownerid = ((DynamicObject) oldValue).getString("id");
			getView().showConfirm(
					ResManager.loadKDString("切换归属渠道将清空所有分录，请确认是否切换？", "PricePolicyEdit_7", "occ-ocdbd-formplugin", new Object[] {}), "",
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, oldownerid);
		}
	}

	// 商品改变事件
	private void itemChanged(PropertyChangedArgs e) {
		// Changing an item clears the row's aux property and unit, then either fills unit and
		// material from the new item and rebuilds its component rows, or, when the item is
		// cleared, just removes them.
		DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		int index = getRowIndex(e);
		this.setValue("flexauxprop", null, index, false);
		this.setValue("unit", null, index, false);
		if (newValue != null) {
			Object unit = newValue.get("orderunit");
			// An item without an order unit is rolled back and the edit is aborted with an error
			// naming the 1-based row number, e.g. row index 2 reports row 3.
			if (unit == null) {
				this.setValue("item", null, index);
				throw new KDBizException(MessageFormat
						.format(ResManager.loadKDString("第{0}行分录商品没有计量单位", "PricePolicyEdit_8", "occ-ocdbd-formplugin", new Object[] {}), index + 1));
			}
			this.setValue("brand", null, index, false);
			this.setValue("itemclass", null, index, false);
			this.setValue("unit", unit, index, false);
			this.setValue("material", newValue.get("material"), index, false);
			// Component rows of the previous item are deleted only when there was a previous item;
			// addSubItemInfos then adds rows only for combination items.
			Object oldValue = e.getChangeSet()[0].getOldValue();
			if (oldValue != null) {
				this.deleteSubItemInfos(index);
			}
			this.addSubItemInfos(index);
		} else {
			this.deleteSubItemInfos(index);
		}
	}

	/**
	 * Fills the combination header fields from the focused price row: combinationitem and
	 * combinationprice come from the row, combinpricingway from the first matching sub row. With
	 * no focus, no item or no sub-entry collection, the fields are cleared and combinpricingway is
	 * disabled.
	 */
	private void showItemInfo() {
		this.setEnable(new String[] { "combinpricingway" });
		EntryGrid grid = this.getControl(E_PRICEENTRY);
		int rowindex = grid.getEntryState().getFocusRow();
		if (rowindex == -1) {
			this.cleanValueForCombItem();
			this.setUnEnable(new String[] { "combinpricingway" });
			return;
		} else {
			if (rowindex < 0) {
				rowindex = 0;
				grid.getEntryState().setFocusRow(rowindex);
			}

		}
		DynamicObject priceentry = this.getRowInfo(E_PRICEENTRY, rowindex);
		DynamicObject item = priceentry.getDynamicObject("item");
		DynamicObjectCollection subentryentitys = this.getModel().getEntryEntity(EF_SUBENTRYENTITY);
		if (item == null || subentryentitys == null) {
			this.cleanValueForCombItem();
			this.setUnEnable(new String[] { "combinpricingway" });
			return;
		}
		DynamicObject itemtype = item.getDynamicObject("itemtypeid");
		// Only items whose item type id equals this fixed id, the same one checked in
		// addSubItemInfos and getCombItemInfo, are treated as combinations; other items clear the
		// header fields.
		if (itemtype != null && itemtype.getString("id").compareTo("870945697287898112") == 0) {
			this.setValue(COMBINATIONITEM, item.getPkValue());
			this.setValue(COMBINATIONPRICE, priceentry.getBigDecimal("price"));
			Object entryId = priceentry.getPkValue();
			DynamicObject subentryentity = null;
			DynamicObject parent = null;
			// The pricing way is taken from the first sub row whose parent is this price row;
			// field states are refreshed with isupdate false, so no component value is recomputed.
			for (int i = 0; i < subentryentitys.getRowCount(); i++) {
				subentryentity = subentryentitys.get(i);
				parent = subentryentity.getParent();
				if (parent.getPkValue().equals(entryId)) {
					Object pricingway = subentryentity.get("pricingway");
					this.setValue("combinpricingway", pricingway, false);
					this.setEntryExecuFieldEnable(pricingway.toString(), false);
					break;
				}
			}
		} else {
			this.cleanValueForCombItem();
		}
	}

	private void cleanValueForCombItem() {
		this.setValue(COMBINATIONITEM, null);
		this.setValue(COMBINATIONPRICE, BigDecimal.ZERO);
		this.setValue("combinpricingway", null);
	}

	/**
	 * City choices are limited to children of the customer row's province, area choices to
	 * children of its city; with no parent value a message is shown, the lookup is cancelled and
	 * an empty filter list is returned.
	 */
	private List<QFilter> getAddressFilters(BeforeF7SelectEvent e, String fieldName, int rowindex) {
		List<QFilter> filters = new ArrayList<>();
		DynamicObject customer = this.getRowInfo(CUSTOMERS, rowindex);
		DynamicObject address = customer.getDynamicObject(fieldName);
		if (address == null) {
			if (fieldName.compareTo("province") == 0) {
				this.getView().showMessage(
						ResManager.loadKDString("请先维护省字段信息", "PricePolicyEdit_13", "occ-ocdbd-formplugin", new Object[] {}));
			} else {
				this.getView().showMessage(
						ResManager.loadKDString("请先维护市字段信息", "PricePolicyEdit_14", "occ-ocdbd-formplugin", new Object[] {}));
			}
			e.setCancel(true);
		} else {
			QFilter orgIdsFilter = new QFilter("parent", "=", address.getPkValue());
			filters.add(orgIdsFilter);
		}
		return filters;
	}

	// 删除组合信息
	private void deleteSubItemInfos(int index) {
		// Collects the indexes of sub rows whose parent pk matches the given price row and deletes
		// them in one call.
		DynamicObjectCollection subentryentitys = this.getModel().getEntryEntity(EF_SUBENTRYENTITY);
		if (subentryentitys == null) {
			return;
		}
		DynamicObject priceentry = this.getRowInfo(E_PRICEENTRY, index);
		Object entryId = priceentry.getPkValue();
		Set<Integer> rows = new HashSet<>();
		DynamicObject subentryentity = null;
		DynamicObject parent = null;
		for (int i = 0; i < subentryentitys.getRowCount(); i++) {
			subentryentity = subentryentitys.get(i);
			parent = subentryentity.getParent();
			if (parent.getPkValue().equals(entryId)) {
				rows.add(i);
			}
		}
		this.deleteSubEntry(rows);
	}

	/**
	 * @Description 删除子分录行
	 *
	 */
	private void deleteSubEntry(Set<Integer> rows) {
		// Copies the index set into the int array deleteEntryRows needs; HashSet iteration order
		// decides the array order.
		int j = 0;
		int[] rowindex = new int[rows.size()];
		for (Integer rowIndex : rows) {
			rowindex[j++] = rowIndex;
		}
		this.getModel().deleteEntryRows(EF_SUBENTRYENTITY, rowindex);
	}

	// 新增组合信息
	private void addSubItemInfos(int index) {
		// Loads the component lines of a combination item from ocdbd_itemcombination, limited to
		// status "C", on sale, with combitemid equal to the item, and adds one sub row per line
		// with item, unit, aux property, quantity, material and price share.
		DynamicObject priceentry = this.getRowInfo(E_PRICEENTRY, index);
		DynamicObject item = priceentry.getDynamicObject("item");
		IDataModel model = this.getModel();
		if (item == null) {
			return;
		}
		DynamicObject itemtype = item.getDynamicObject("itemtypeid");
		if (itemtype.getString("id").compareTo("870945697287898112") == 0) {
			QFilter qfilter = new QFilter("status", "=", "C");
			qfilter.and("isonsell", "=", "1");
			qfilter.and("combitemid", "=", item.getPkValue());
			DynamicObjectCollection itemcombinationinfo = QueryServiceHelper.query("ocdbd_itemcombination",
					"id,itemdetail.item,itemdetail.unit,itemdetail.qty,itemdetail.material,itemdetail.materialassist,itemdetail.pricepercent",
					qfilter.toArray());
			if (itemcombinationinfo != null && itemcombinationinfo.size() > 0) {
				int createdCount = 0;
				EntryGrid grid = this.getControl(E_PRICEENTRY);
				// Focus is moved to the target price row before the sub rows are batch-created, so
				// they belong to that row, and the previous focus is restored afterwards.
				int oldindex = grid.getEntryState().getFocusRow();
				grid.getEntryState().setFocusRow(index);
				// batchCreateNewEntryRow returns the new row indexes, which are consumed in query
				// order through createdCount.
				int[] indexes = model.batchCreateNewEntryRow(EF_SUBENTRYENTITY, itemcombinationinfo.size());
				for (DynamicObject subItem : itemcombinationinfo) {
					int i = indexes[createdCount];
					model.setValue("subitem", subItem.get("itemdetail.item"), i);
					model.setValue("subunit", subItem.get("itemdetail.unit"), i);
					model.setValue("subflexauxprop", subItem.get("itemdetail.materialassist"), i);
					model.setValue("subqty", subItem.get("itemdetail.qty"), i);
					model.setValue("submaterial", subItem.get("itemdetail.material"), i);
					model.setValue("proportion", subItem.get("itemdetail.pricepercent"), i);
					createdCount++;
				}
				grid.getEntryState().setFocusRow(oldindex);
			}
		}
	}

	// 设置执行字段是否不可编辑
	private void setEntryExecuFieldEnable(String combinpricingway, boolean isupdate) {
		// Pricing way "1" passes proportion and combinprice to setDisVisible, "2" keeps only
		// combinprice visible, "3" makes both visible; other values leave visibility unchanged.
		switch (combinpricingway) {
			case "1":
				this.setDisVisible(new String[] { "proportion", "combinprice" });
				break;
			case "2":
				this.setDisVisible(new String[] { "proportion" });
				this.setVisible(new String[] { "combinprice" });
				break;
			case "3":
				this.setVisible(new String[] { "proportion", "combinprice" });
				break;
		}
		DynamicObjectCollection subentryentitys = this.getModel().getEntryEntity(EF_SUBENTRYENTITY);
		EntryGrid grid = this.getControl(E_PRICEENTRY);
		int index = grid.getEntryState().getFocusRow();
		// Sub rows are only updated when the focused price row is known and the sub-entry holds
		// rows.
		if (subentryentitys == null || subentryentitys.size() == 0 || index < 0) {
			return;
		}
		Map<String, BigDecimal> combItemInfo = null;
		// With isupdate, the combination's current price shares are loaded once up front, keyed as
		// built in getCombItemInfo.
		if (isupdate) {
			combItemInfo = getCombItemInfo(index);
		}
		DynamicObject priceentry = this.getRowInfo(E_PRICEENTRY, index);
		BigDecimal price = priceentry.getBigDecimal("price");

		Object entryId = priceentry.getPkValue();
		DynamicObject subentryentity = null;
		DynamicObject parent = null;
		for (int i = 0; i < subentryentitys.getRowCount(); i++) {
			subentryentity = subentryentitys.get(i);
			parent = subentryentity.getParent();
			if (parent.getPkValue().equals(entryId)) {

				// Way "2" enables manual combinprice entry on each component row of the focused
				// price row.
				if (combinpricingway.compareTo("2") == 0) {
					this.setEnable(i, new String[] { "combinprice" });
				}
				if (isupdate) {
					this.setValue("pricingway", combinpricingway, i);
					if (combinpricingway.compareTo("1") == 0) {
						this.setValue("combinprice", 0, i);
					} else if (combinpricingway.compareTo("3") == 0) {
						// The lookup key concatenates subitem pk, unit pk and aux property pk with
						// "0" for a missing unit or aux property, matching getCombItemInfo's key;
						// e.g. item 11, unit 22, no aux gives "11220".
						String keyStr = subentryentity.getDynamicObject("subitem").getPkValue()
								.toString();
						keyStr += (subentryentity.getDynamicObject("subunit") == null ? "0"
								: subentryentity.getDynamicObject("subunit").getPkValue().toString());
						keyStr += (subentryentity.getDynamicObject("subflexauxprop") == null ? "0"
								: subentryentity.getDynamicObject("subflexauxprop").getPkValue());
						if (combItemInfo != null && combItemInfo.containsKey(keyStr)) {
							BigDecimal subRate = combItemInfo.get(keyStr);
							this.setValue("proportion", subRate, i, false);
							BigDecimal qty=subentryentity.getBigDecimal("subqty");
							
							// Per-unit component price = price × share ÷ (qty × 100), 10 decimals
							// half-up; e.g. price 100, share 30, qty 2 gives 3000 ÷ 200 = 15.
							BigDecimal combinprice = price.multiply(subRate)
									.divide(qty.multiply(BigDecimalConstants.ONEHUNDRED), getPriceprecision(), BigDecimal.ROUND_HALF_UP);
							this.setValue("combinprice", combinprice, i, false);
						}
					}
				}
			}
		}
	}

	// 获取组合明细占比
	private Map<String, BigDecimal> getCombItemInfo(int index) {
		// Returns component price shares keyed by item id + unit id + aux property id concatenated
		// as digits with no separator. The map is empty when the row has no item or is not a
		// combination item.
		Map<String, BigDecimal> combItemInfo = new HashMap<String, BigDecimal>();

		DynamicObject priceentry = this.getRowInfo(E_PRICEENTRY, index);
		if (priceentry == null) {
			return combItemInfo;
		}
		DynamicObject item = priceentry.getDynamicObject("item");
		if (item == null) {
			return combItemInfo;
		}
		DynamicObject itemtype = item.getDynamicObject("itemtypeid");
		if (itemtype.getString("id").compareTo("870945697287898112") == 0) {
			QFilter qfilter = new QFilter("status", "=", "C");
			qfilter.and("isonsell", "=", "1");
			qfilter.and("combitemid", "=", item.getPkValue());
			DynamicObjectCollection itemcombinationinfo = QueryServiceHelper.query("ocdbd_itemcombination",
					"id,itemdetail.item,itemdetail.unit,itemdetail.material,itemdetail.materialassist,itemdetail.pricepercent",
					qfilter.toArray());
			if (itemcombinationinfo != null && itemcombinationinfo.size() > 0) {
				for (DynamicObject subItem : itemcombinationinfo) {
					combItemInfo.put("" + subItem.getLong("itemdetail.item") + subItem.getLong("itemdetail.unit")
							+ subItem.getLong("itemdetail.materialassist"), subItem.getBigDecimal("itemdetail.pricepercent"));
				}
			}
		}

		return combItemInfo;
	}

	/**
	 * @Description 修改单价时重新计算子件组合价
	 *
	 */
	private void setDetailPriceInfo(int index) {
		// Recomputes each component's combination price after the row price changes, and first
		// clears a unit-amount discount that now exceeds the price.
		DynamicObject priceentry = this.getRowInfo(E_PRICEENTRY, index);
		BigDecimal price = BigDecimal.ZERO;
		if (priceentry != null) {
			 price = priceentry.getBigDecimal("price");
			String discountType = priceentry.getString("discountway");
			BigDecimal discountRate = priceentry.getBigDecimal("discount");
			if (discountRate == null) {
				discountRate = BigDecimal.ZERO;
			}
			if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType) && price.compareTo(discountRate) < 0) { // 折扣方式为单位折扣额时，折扣不能大于单价
					this.setValue("discount", null, index);
			}
		}

		DynamicObjectCollection subentryentitys = this.getModel().getEntryEntity(EF_SUBENTRYENTITY);
		if (subentryentitys == null ||priceentry==null) {
			return;
		}
		Object entryId = priceentry.getPkValue();
		DynamicObject subentryentity = null;
		DynamicObject parent = null;
		BigDecimal combinprice = BigDecimal.ZERO;
		BigDecimal proportion = BigDecimal.ZERO;
		BigDecimal qty=BigDecimal.ZERO;
		for (int i = 0; i < subentryentitys.getRowCount(); i++) {
			subentryentity = subentryentitys.get(i);
			parent = subentryentity.getParent();
			if (parent.getPkValue().equals(entryId)) {
				proportion = subentryentity.getBigDecimal("proportion");
				qty=subentryentity.getBigDecimal("subqty");
				// Components with a zero share keep their combination price; others use price ×
				// share ÷ (qty × 100), e.g. 100 × 30 ÷ 200 = 15.
				if (proportion.compareTo(BigDecimal.ZERO) != 0) {
					combinprice = price.multiply(proportion)
							.divide(qty.multiply(BigDecimalConstants.ONEHUNDRED), getPriceprecision(), BigDecimal.ROUND_HALF_UP);
					this.setValue("combinprice", combinprice, i);
				}
			}
		}
	}

	// 修改子件占比时重新计算它的组合价
	private void setSubPriceInfo(int index) {
		// Recomputes one component's combination price from its parent row's price after the share
		// changes; nothing is written when price or share is zero.
		DynamicObject subentryentity = this.getRowInfo(EF_SUBENTRYENTITY, index);
		DynamicObject parent = subentryentity.getParent();
		BigDecimal price = parent.getBigDecimal("price");
		BigDecimal proportion = subentryentity.getBigDecimal("proportion");
		if (price.compareTo(BigDecimal.ZERO) == 0|| proportion.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		BigDecimal qty=subentryentity.getBigDecimal("subqty");
		BigDecimal combinprice = price.multiply(proportion).divide(qty.multiply(BigDecimalConstants.ONEHUNDRED),
				getPriceprecision(), BigDecimal.ROUND_HALF_UP);
		this.setValue("combinprice", combinprice, index);
	}

	// 修改子件组合价占比
	private void setSubPriceRate(int index) {
		// Reverse of setSubPriceInfo, only for pricing way "3": share = combination price × qty ×
		// 100 ÷ parent price, e.g. 15 × 2 × 100 ÷ 100 = 30. A zero parent price leaves the share
		// unchanged.
		DynamicObject subentryentity = this.getRowInfo(EF_SUBENTRYENTITY, index);
		Object pricingway=subentryentity.get("pricingway");
		if (subentryentity == null || pricingway==null ||  !"3".equals(pricingway.toString())) {
			return;
		}
		DynamicObject parent = subentryentity.getParent();
		BigDecimal price = parent.getBigDecimal("price");
		if (price.compareTo(BigDecimal.ZERO) == 0) {
			return;
		}
		BigDecimal subCombPrice = subentryentity.getBigDecimal("combinprice");
		BigDecimal qty=subentryentity.getBigDecimal("subqty");
		BigDecimal proportion = subCombPrice.multiply(qty)
				.multiply(BigDecimalConstants.ONEHUNDRED).divide(price, getPriceprecision(), BigDecimal.ROUND_HALF_UP);
		this.setValue("proportion", proportion, index);
	}

	/**
	 * Fixed scale of 10 decimals for the combination price and share divisions, independent of the
	 * currency's precision.
	 */
	private int getPriceprecision() {
		return 10;
	}

	/**
	 * @Description 客户范围显示控制
	 *
	 */
	private void setCustomerScope(String customerrange) {
		// Range "A" targets individual channels with a default flag, "B" targets channel groups
		// and addresses, "C" calls setDisVisible on the whole customer scope.
		switch (customerrange) {
			case "A":
				this.setVisible(new String[] { CUSTOMERSCOPE, "channel", "channelname", "isdefault" });
				this.setDisVisible(new String[] { "channelgroup", "channelgroupname", "province", "city", "area" });
				break;
			case "B":
				this.setDisVisible(new String[] { "channel", "channelname", "isdefault" });
				this.setVisible(new String[] { CUSTOMERSCOPE, "channelgroup", "channelgroupname", "province", "city", "area" });
				break;
			case "C":
				this.setDisVisible(new String[] { CUSTOMERSCOPE });
				break;
		}
	}

	/**
	 * Clearing always happens; ranges other than "C" start again with one blank customer row.
	 */
	private void setCustomerScopeValue(String customerrange) {
		IDataModel model = this.getModel();
		model.deleteEntryData(CUSTOMERS);
		if (customerrange.compareTo("C") != 0) {
			model.batchCreateNewEntryRow(CUSTOMERS, 1);
		}
	}

	/**
	 * @Description 商品过滤
	 *
	 */
	private void setItemFilter(BeforeF7SelectEvent e) {
		// Item lookup: base-data filter for the sales org when one is set, enabled items only,
		// then an ownership condition that depends on the entry point.
		List<QFilter> tbFilters = new ArrayList<QFilter>();
		DynamicObject saleorg = this.getModel().getDataEntity().getDynamicObject("saleorg");
		if(saleorg!=null&&saleorg.get("id")!=null&&saleorg.getLong("id")>0){
			tbFilters.add(BaseDataServiceHelper.getBaseDataFilter("ocdbd_iteminfo", Long.valueOf(saleorg.getLong("id"))));
		}
		tbFilters.add(new QFilter("enable", "=", "1"));
		// Supplier entry shows only the supplier channel's own items from ItemNSaleControlUtil;
		// without a supplier channel or filter, the condition 1 = 0 returns no items at all.
		if (JXSPageEntryTagHelp.isFromJXS(this)) {// 渠道商品过滤
			QFilter qfilter = null;
			DynamicObject supplierchannel = this.getModel().getDataEntity().getDynamicObject("supplierchannel");
			if (supplierchannel != null && supplierchannel.get("id") != null && supplierchannel.getLong("id") > 0) {
				qfilter = ItemNSaleControlUtil.getMyItemFilter(supplierchannel.getLong("id"), false);
			}
			if (qfilter != null) {
				tbFilters.add(qfilter);
			} else {
				tbFilters.add(new QFilter("1", "=", 0));// 查询不出商品信息
			}
		} else {
			tbFilters.add(new QFilter("goodsbelong", "!=", "1"));
		}
		// Combination items whose combination record is not on sale or not in status "C" are
		// excluded by id, so only usable combinations can be chosen.
		QFilter[] qFilters = new QFilter[] {
				new QFilter("isonsell", "=", "0").or(new QFilter("status", "!=", "C")) };
		DynamicObjectCollection itemCombination = QueryServiceHelper.query("ocdbd_itemcombination", "combitemid",
				qFilters);
		Set<Long> idSet = itemCombination.stream().map(r -> r.getLong("combitemid")).collect(Collectors.toSet());
		tbFilters.add(new QFilter("id", "not in", idSet));
		F7Utils.addF7Filter(e, tbFilters);
	}

	/**
	 * @Description 按销售组织过滤基础资料
	 *
	 */
	private void setFilterByOwner(BeforeF7SelectEvent e, String pagemodelname) {
		// Adds the base-data filter for the given entity under the bill's sales org; with no org,
		// or when the helper returns null, the lookup is left unfiltered.
		List<QFilter> tbFilters = new ArrayList<QFilter>();
		DynamicObject saleorg = this.getModel().getDataEntity().getDynamicObject("saleorg");
		if(saleorg!=null&&saleorg.get("id")!=null&&saleorg.getLong("id")>0){
			long saleorgid = saleorg.getLong("id");
			QFilter qf = BaseDataServiceHelper.getBaseDataFilter(pagemodelname, saleorgid);
			if (qf != null) {
				tbFilters.add(qf);
				F7Utils.addF7Filter(e, tbFilters);
			}
		}
	}

	/**
	 * @Description 按照商品+物料的计量单位过滤
	 *
	 */
	private void unit_beforeF7Select(BeforeF7SelectEvent e) {
		// A unit can only be picked after an item; the list is the id set from
		// QueryUtil.getAssistMUListResult for the row's material (0 when missing) and the item's
		// base unit.
		Object itemId = this.getEntryF7PKValue(E_PRICEENTRY, "item", e.getRow());
		if (itemId == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择商品！", "PricePolicyEdit_15", "occ-ocdbd-formplugin", new Object[] {}));
			e.setCancel(true);
		} else {
			Object materialId = this.getEntryF7PKValue(E_PRICEENTRY, "material", e.getRow());
			DynamicObject item=this.getF7Value("item",e.getRow());
			Object baseUnitId=item.getDynamicObject("baseunit").getPkValue();
			List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
					materialId == null ? Long.valueOf(0) : Long.valueOf(materialId.toString()),
							Long.valueOf(baseUnitId.toString()), "1");
			QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
			F7Utils.addF7Filter(e, fixconFilter);
		}
	}

	/**
	 * @Description 按归属渠道设置渠道过滤
	 *
	 */
	private void setFilterByOwner() {
		// Restricts the channel field to the ids CustomerUtil allows for the owner channel.
		Object owner = this.getOwnerF7PKValue();
		this.setF7Filter("channel", CustomerUtil.getAuthSubsIdsQFilter(owner));

	}

	/**
	 * Precision used for unit-amount discounts: the currency's priceprecision, or 4 without a
	 * currency.
	 */
	private int getPrecision() {
		// 默认单价小数点精度为4
		int amtprecision = 4;

		DynamicObject currency = this.getF7Value("currency");
		if (currency != null) {
			amtprecision = currency.getInt("priceprecision");
		}
		return amtprecision;
	}

	// 起始日期 结束日期控制
	private void dateChange(PropertyChangedArgs e) {
		// The edited date is first normalized and written back, then its partner fields are
		// adjusted.
		Date date = (Date) e.getChangeSet()[0].getNewValue();
		String fieldKey = e.getProperty().getName();
		int rowindex = e.getChangeSet()[0].getRowIndex();
		date = formatDate(date, fieldKey, rowindex);
		dateChange(date, fieldKey);
	}

	/**
	 * Keeps rows inside the header period: an earlier row begin pulls the header begin back and a
	 * later row end pushes the header end out; a header begin or end edit is copied to every price
	 * row and the grid is redrawn.
	 */
	private void dateChange(Date date, String fieldKey) {
		Date beginDateF = null;
		Date beginDateE = null;
		Date endDateF = null;
		Date endDateE = null;
		DynamicObjectCollection entries = null;
		boolean isChange = false;
		switch (fieldKey) {
			case "begindt":

				beginDateE = date;
				beginDateF = (Date) this.getValue("begindate");
				if (beginDateE != null && beginDateF != null && beginDateE.compareTo(beginDateF) < 0) {
					this.setValue("begindate", beginDateE, false);
				}
				break;
			case "begindate":

				beginDateF = date;
				// The header date overwrites every row's date, not only rows outside the new
				// range, so per-row dates are lost when the header changes.
				entries = this.getModel().getEntryEntity(E_PRICEENTRY);
				for (DynamicObject entry : entries) {
					endDateE = entry.getDate("enddt");
					entry.set("begindt", beginDateF);
					isChange = true;
				}
				if (isChange) {
					this.getView().updateView(E_PRICEENTRY);
				}
				break;
			case "enddt":

				endDateE = date;
				endDateF = (Date) this.getValue("enddate");
				if (endDateE != null && endDateF != null && endDateE.compareTo(endDateF) > 0) {
					this.setValue("enddate", endDateE, false);
				}
				break;
			case "enddate":

				endDateF = date;
				entries = this.getModel().getEntryEntity(E_PRICEENTRY);
				for (DynamicObject entry : entries) {
					beginDateE = entry.getDate("begindt");
					entry.set("enddt", endDateF);
					isChange = true;
				}
				if (isChange) {
					this.getView().updateView(E_PRICEENTRY);
				}
				break;
		}
	}

	/**
	 * Begin dates go through DateUtil.getDayFirst and end dates through DateUtil.getDayLast2; the
	 * result is written to the row (rowindex ≥ 0) or the header. Null dates and other keys are
	 * returned unchanged.
	 */
	private Date formatDate(Date date, String fieldKey, int rowindex) {
		if (date != null) {
			switch (fieldKey) {
				case "begindt":
				case "begindate":
					date = DateUtil.getDayFirst(date);
					break;
				case "enddt":
				case "enddate":
					date = DateUtil.getDayLast2(date);
					break;
				default:
					return date;
			}
			if (rowindex >= 0) {
				this.setValue(fieldKey, date, rowindex, false);
			} else {
				this.setValue(fieldKey, date, false);
			}
		}

		return date;
	}

	/**
	 * @Description 状态为B或C时，关闭页面不进行数据变更提醒
	 *
	 */

	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		String status = this.getValue("status").toString();
		// Status "B" or "C" turns off the unsaved-change check before the page closes; other
		// statuses keep the default check.
		if (status.equals("B") || status.equals("C")) {
			event.setCheckDataChange(false);
		}
	}

}
