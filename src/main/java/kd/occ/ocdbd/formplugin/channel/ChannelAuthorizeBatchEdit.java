/*
 * Drives a batch form for creating channel authorizations that share one sales organization and
 * supply relation across several entry rows. New data takes the sales organization from the
 * caller's custom parameters, and each entry row, including rows added later, gets its
 * marketability default from a system parameter. The sales channel, order channel and channel
 * class selectors are guarded or narrowed before they open. Field changes keep the two control
 * flags exclusive per row and tie the sales channel's enabled and mandatory state to the supply
 * relation. That state is applied again after each data bind.
 */
package kd.occ.ocdbd.formplugin.channel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.helper.ChannelAuthorizeHelper;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

public class ChannelAuthorizeBatchEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

	private static final String TOOL_BARAP = "toolbarap";
	private static final String TOOL_SAVEANDNEW = "tosaveandnew";
	private static final String ENTRYENTITY = "entryentity";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOL_BARAP);
		// beforeF7Select handles all three fields and picks its branch from the property name.
		this.addF7Listener(this, "salechannel", "orderchannel", "channelclass");

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		SetOwnerFromCache("salechannel");
		Object saleorgid = this.getView().getFormShowParameter().getCustomParams().get("saleorgid");
		// The parameter is parsed with Long.parseLong, so a non-numeric value throws
		// NumberFormatException instead of being ignored.
		if (saleorgid != null && !"".equals(saleorgid)) {
			this.getModel().setValue("saleorg", Long.parseLong(saleorgid.toString()));
		}
		// The parameter is read once and applied to the rows that exist now; rows added afterwards
		// get the same default in afterAddRow.
		boolean marketability = SysParamsUtil.isDefaultSaleControl();
		for (DynamicObject entry : this.getModel().getEntryEntity(ENTRYENTITY)) {
			entry.set("marketability", marketability);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult result = args.getOperationResult();
		// Returns when the result is missing or failed, so a failed save leaves the entered rows
		// in place.
		if (null == result || !result.isSuccess()) {
			return;
		}

		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
		// The whole entry is cleared and then one empty row is created, so the next record starts
		// with a single row; afterAddRow sets that row's marketability default.
		case TOOL_SAVEANDNEW:
			this.getModel().deleteEntryData(ENTRYENTITY);
			this.getModel().createNewEntryRow(ENTRYENTITY);
			break;
		default:
			break;
		}
	}

	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		switch (key) {
		case "salechannel":
			// 判断组织是否已经设置
			DynamicObject saleOrg = (DynamicObject) this.getModel().getValue("saleorg");
			// Cancelling the event keeps the selector closed until a sales organization is chosen.
			if (saleOrg == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择销售组织", "ChannelAuthorizeBatchEdit_0",
						"occ-ocdbd-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}
			break;
		case "orderchannel":
			QFilter filter;
			DynamicObject saleOrg2 = (DynamicObject) this.getModel().getValue("saleorg");
			if (saleOrg2 == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择销售组织", "ChannelAuthorizeBatchEdit_0",
						"occ-ocdbd-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}

			// The primary key is cast to Long, so the sales organization's key must be a Long.
			long saleOrgId = ((Long) saleOrg2.getPkValue()).longValue();
			filter = getOrderChannelFilter(saleOrgId);
			F7Utils.addF7Filter(evt, filter);
			break;
		case "channelclass":

			// The record with primary key 1 supplies the classification standard. Its id goes to
			// the selector as the custom parameter groupStandard and as a list filter on
			// classstandard.
			DynamicObject stdApply = BusinessDataServiceHelper.loadSingle(Long.valueOf(1L),
					"ocdbd_channel_std_apply");
			DynamicObject standardObj = stdApply.getDynamicObject("classstandardid");
			Long groupStandardPK = Long.valueOf(standardObj.get("id").toString());
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			formShowParameter.setCustomParam("groupStandard", groupStandardPK);
			QFilter standardFilter = new QFilter("classstandard", "=", groupStandardPK);
			formShowParameter.getListFilterParameter().getQFilters().add(standardFilter);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取下单渠道过滤
	 */
	private QFilter getOrderChannelFilter(long saleOrgId) {
		// The filter starts from the channels the sales organization may use as base data. Without
		// a sales channel it allows direct or mixed channels and excludes
		// getExistOrderChannel(saleOrgId, 0). With sales channel 88 it allows indirect or mixed
		// channels and excludes getExistOrderChannel(saleOrgId, 88).
		QFilter filter = BaseDataServiceHelper.getBaseDataIdInFilter("ocdbd_channel", saleOrgId);
		List<String> channelProperties;
		DynamicObject saleChannel = (DynamicObject) this.getModel().getValue("salechannel");
		// 当前无授权则渠道类型必须为 直销渠道或混合渠道
		if (saleChannel == null) {
			channelProperties = new ArrayList<String>();
			channelProperties.add(ChannelProperty.DIRECT_CHANNEL.toString());
			channelProperties.add(ChannelProperty.MIX_CHANNEL.toString());
			filter.and("channelproperty", "in", channelProperties);
			Set<Object> existChannel = ChannelAuthorizeHelper.getExistOrderChannel(saleOrgId, 0L);
			// The not-in condition is added only for a non-empty set, so an empty exclusion list
			// never reaches the query.
			if (existChannel != null && existChannel.size() > 0) {
				filter.and("id", "not in", existChannel);
			}
		} else {
			channelProperties = new ArrayList<String>();
			// 间接渠道，混合
			channelProperties.add(ChannelProperty.INDIRECT_CHANNEL.toString());
			channelProperties.add(ChannelProperty.MIX_CHANNEL.toString());
			filter.and("channelproperty", "in", channelProperties);
			long saleChannelId = ((Long) saleChannel.getPkValue());
			Set<Object> existChannel = ChannelAuthorizeHelper.getExistOrderChannel(saleOrgId, saleChannelId);
			if (existChannel != null && existChannel.size() > 0) {
				filter.and("id", "not in", existChannel);
			}
		}
		return filter;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e, String key) {
		super.propertyChanged(e, key);
		// Only the first entry of the change set is read, so the new value and row index refer to
		// that single change.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = getRowIndex(e);
		switch (key) {
		case "supplyrelation":
			 //供货组织， 销售渠道赋值null
			if (ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(newValue)) {
				this.getModel().setValue("salechannel", null);
				DynamicObjectCollection dynColl = this.getModel().getEntryEntity(ENTRYENTITY);
				int size = dynColl.size();
				for (int i = 0; i < size; i++) {
					setValue("updowncontrol", Boolean.FALSE, i);
				}
				
			}
			changeSupplyRelation((String) newValue);
			break;
		case "updowncontrol":
		case "marketability":
			boolean updowncontrol = getBooleanValue("updowncontrol", rowIndex);
			boolean marketability = getBooleanValue("marketability", rowIndex);
			// The field the user just changed is kept. For example, ticking updowncontrol while
			// marketability is true resets marketability to false and shows the tip.
			if (updowncontrol && marketability) {
				if ("updowncontrol".equals(key)) {
					this.setValue("marketability", Boolean.FALSE, false);
				} else {
					this.setValue("updowncontrol", Boolean.FALSE, false);
				}
				this.getView().showTipNotification(ResManager.loadKDString("“可销商品控制”和“渠道上下架控制”不允许同时启用。",
						"ChannelAuthorizeBatchEdit_1", "occ-ocdbd-formplugin", new Object[0]));
			}
			break;
		default:
			triggerChangeEvent = true;
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Re-applies the supply relation after binding, so a loaded record's value also sets the
		// sales channel state, not only a user change.
		changeSupplyRelation((String) getModel().getValue("supplyrelation"));
		
	}

	/**
	 * The supply-organization value disables the sales channel and makes it optional. Any other
	 * value, null included, enables it and makes it mandatory.
	 */
	public void changeSupplyRelation(String supplyRelation) {
		if (ChannelSupplyRelation.SUPPLY_ORG.getValue().equals(supplyRelation)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[] { "salechannel" });
            BasedataEdit saleChannelEdit = this.getView().getControl("salechannel");
            saleChannelEdit.setMustInput(false);
         } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[] { "salechannel" });
            BasedataEdit saleChannelEdit = this.getView().getControl("salechannel");
            saleChannelEdit.setMustInput(true);
         }
	}
	
	 @Override
     public void afterAddRow(AfterAddRowEventArgs e)
     {
         super.afterAddRow(e);
         // Only rows added to the entry are handled. The system parameter is read again for each
         // inserted row.
         if (ENTRYENTITY.equals(e.getEntryProp().getName()))
         {
            
            RowDataEntity[] insertEntryArray = e.getRowDataEntities();
            if ((insertEntryArray != null) && (insertEntryArray.length > 0)){
               for (RowDataEntity insertEntry : insertEntryArray){
            	   this.setValue("marketability", Boolean.valueOf(SysParamsUtil.isDefaultSaleControl()), insertEntry.getRowIndex());
            }

         }
   }
}
}
