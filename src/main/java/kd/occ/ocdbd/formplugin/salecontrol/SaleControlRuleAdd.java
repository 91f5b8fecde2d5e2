/*
 * Form plugin for entering a sale-control rule: it sends lookups on seven fields to
 * SaleControlF7Util and clears dependent values when a field changes. New data in self-control
 * mode is preset with supply relation B, the login channel and that channel's default sale
 * organization; otherwise the sale organization comes from the saleorgId parameter. Changing sale
 * organization, channel, customer or customer group empties the tbrule entry and recreates one
 * blank row.
 */
package kd.occ.ocdbd.formplugin.salecontrol;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class SaleControlRuleAdd extends OcbaseFormPlugin implements BeforeF7SelectListener {
	private static final String TB_RULE = "tbrule";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these seven fields receive lookup filtering through SaleControlF7Util.
		addF7Listener(this, new String[] { "saleorg", "salechannel", "orderchannel", "channelclass", "item",
				"itemclass", "itembrands" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initDefaultVal();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.setFieldVisibleByRelation();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		SaleControlF7Util.beforeF7Select(e, this.getModel(), this.getView());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Changes are ignored while the inherited flag triggerChangeEvent is false; only the
		// default branch for unhandled fields sets it back to true.
		if (!this.triggerChangeEvent) {
			return;
		}

		int index = this.getRowIndex(e);
		String key = e.getProperty().getName();

		switch (key) {
		// 供货关系
		case "supplyrelation":
			this.supplyrelationChanged();
			break;
		case "salechannel":
			this.ownerChanged();
			break;
		// 客户
		case "orderchannel":
			this.customerChanged();
			break;
		// 客户组
		case "channelclass":
			this.customergroupChanged();
			break;
		// 商品
		case "item":
			this.itemChanged(index);
			break;
		// 商品分类
		case "itemclass":
			this.itemClassChanged(index);
			break;
		// 销售组织
		case "saleorg":
			this.saleOrgChanged();
			break;
		case "itembrands":
			this.itembrandsChanged(index);
			break;
		default:
			this.triggerChangeEvent = true;
		}
	}

	private void supplyrelationChanged() {
		Object supplyrelation = this.getModel().getValue("supplyrelation");
		// Switching to relation A clears the sale channel, which setFieldVisibleByRelation then
		// disables.
		if ("A".equals(supplyrelation)) {
			this.setValue("salechannel", null);
		}
		setFieldVisibleByRelation();
	}

	/**
	 * Relation A makes the sale channel disabled and optional, while any other value makes it
	 * enabled and required. This also runs after binding, so loaded data gets the same field
	 * state.
	 */
	private void setFieldVisibleByRelation() {
		Object supplyrelation = this.getModel().getValue("supplyrelation");
		if ("A".equals(supplyrelation)) {
			this.setUnEnable(new String[] { "salechannel" });
			this.setMustInput("salechannel", false);
		} else {
			this.setEnable(new String[] { "salechannel" });
			this.setMustInput("salechannel", true);
		}
	}

	private void saleOrgChanged() {
		this.clearCustomerAndGroup();
	}

	private void itemClassChanged(int index) {
		this.setValue("item", null, index, false);
	}

	/**
	 * Choosing an item clears the row's class and brand, and choosing a class or brand clears the
	 * item, so a row keeps either an item or a class and brand.
	 */
	private void itemChanged(int index) {
		this.setValue("itemclass", null, index, false);
		this.setValue("itembrands", null, index, false);
	}

	private void itembrandsChanged(int index) {
		this.setValue("item", null, index, false);
	}

	private void customergroupChanged() {
		// Customer and customer group exclude each other: setting one clears the other and resets
		// the rule entry to a single empty row.
		this.setValue("orderchannel", null, false);
		this.getModel().deleteEntryData(TB_RULE);
		this.getModel().createNewEntryRow(TB_RULE);
	}

	private void customerChanged() {
		this.setValue("channelclass", null, false);
		this.getModel().deleteEntryData(TB_RULE);
		this.getModel().createNewEntryRow(TB_RULE);
	}

	private void ownerChanged() {
		this.clearCustomerAndGroup();
		// After customer data is cleared, self-control mode moves the sale organization to the new
		// channel's default.
		long saleChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("salechannel"));
		this.setDefaultSaleOrgBySelf(saleChannelId);
	}

	private void clearCustomerAndGroup() {
		this.setValue("orderchannel", null);
		this.setValue("channelclass", null);
		this.getModel().deleteEntryData(TB_RULE);
		this.getModel().createNewEntryRow(TB_RULE);
	}

	private void initDefaultVal() {
		if (this.isFromSelfControl()) {
			this.setValue("supplyrelation", "B");
			long saleChannelId = B2BUserHelper.getLoginChannelId();
			this.setValue("salechannel", saleChannelId);
			this.setDefaultSaleOrgBySelf(saleChannelId);
		} else {
			// 关联工作台时跟进工作台的信息
			long saleorgId = CommonUtils.getLongCustomParamValue(this.getView(), "saleorgId");
			// Outside self-control mode, the sale organization is taken from the saleorgId custom
			// parameter.
			this.getModel().setValue("saleorg", saleorgId);
		}
	}

	private boolean isFromSelfControl() {
		String dataTypeStr = CommonUtils.getStringCustomParamValue(this.getView(), "fromselfcontrol");
		return "1".equals(dataTypeStr);
	}

	/**
	 * Does nothing outside self-control mode. For a positive channel id it uses the saleorg of the
	 * channel's default type-B item-control authorization; otherwise saleorg is set to 0.
	 */
	private void setDefaultSaleOrgBySelf(long saleChannelId) {
		if (this.isFromSelfControl()) {
			long saleOrgId = 0L;
			if (saleChannelId > 0) {
				DynamicObject authDynObj = SaleOrderUtil.getDefaultItemControlAuthDynObj(null, null, saleChannelId,
						"B");
				saleOrgId = DynamicObjectUtils.getPkValue(authDynObj, "saleorg");
			}
			setValue("saleorg", saleOrgId);
		}

	}
}
