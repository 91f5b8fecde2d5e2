/*
 * Form plugin for editing an item record. It registers F7 lookup listeners and fills defaults when
 * a record is created or copied, such as the base currency and the class standard rows. It shows
 * the stored description in a read-only HTML control when viewing and in a rich text editor
 * otherwise, and copies the editor text back into description_tag before save or submit. Field
 * changes drive defaults: choosing a material fills units, sizes and stock settings, and
 * setFieldEnable then recalculates which controls are enabled or required. F7 lists are filtered
 * by goodsbelong ("1" for channel goods), the creating channel, the class standard and which units
 * the base unit can be converted to.
 */
package kd.occ.ocdbd.formplugin.item;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.enums.GoodsTypeEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 *
 * 项目信息维护
 *
 */
public class ItemInfoEdit extends OcbaseBasePlugin implements BeforeF7SelectListener, IDataModelChangeListener {
	/** 富文本编辑器标识 */
	public static final String C_RICHTEXTEDITORAP = "richtexteditorap";
	/**
	 * Key of the HTML control that replaces the rich text editor when the form is opened in view
	 * status.
	 */
	public static final String C_HTMLAP = "htmlap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only fields listed here reach beforeF7Select, so a lookup that needs a filter must also
		// be added to this list.
		addF7Listener(this, "assistunit", "saleunit", "stockunit", "orderunit", "retailunit", "serialunit", "material",
				"goodsclasssid", "classstandardid", "weightunit", "lengthunit", "volumnunit", "itembrands",
				"itemspuid", "spuspecid", "spuspecvalueid");

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Passing true lets the current_itemclass custom parameter prefill the class on the
		// matching standard row of a new record.
		setGroupStandard(true);
		// 设置字段是否可操作
		setFieldEnable();

		// The currency lookup runs only for a positive creating org id; the first accounting
		// system whose base org is that org supplies the default currency.
		long orgId = DynamicObjectUtils.getPkValue(getF7Value("createorg"));
		if (orgId > 0) {
			DynamicObjectCollection accountingsys = QueryServiceHelper.query("bd_accountingsys_base",
					"id,exratetable,basecurrrency", new QFilter[] { new QFilter("baseacctorg", "=", orgId) });
			if (!CommonUtils.isNull(accountingsys)) {
				// Only the first returned accounting system is used when several match the org.
				long baseCurrencyId = accountingsys.get(0).getLong("basecurrrency");
				getModel().setValue("currency", baseCurrencyId);
			}
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// An existing record is rebuilt with false, so its class rows are kept or added empty and
		// never prefilled from current_itemclass.
		setGroupStandard(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 加载富文本数据
		String description = (String) getModel().getValue("description_tag");

		// In view status the description is rendered as HTML and the editor is hidden; in other
		// statuses only the editor is filled.
		if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
			// 查看处于当前
			getView().setVisible(Boolean.TRUE, C_HTMLAP);
			getView().setVisible(Boolean.FALSE, C_RICHTEXTEDITORAP);

			final Html htmlap = getControl(C_HTMLAP);
			htmlap.setConent(description);

		} else {
			final RichTextEditor richTextEditor = getControl(C_RICHTEXTEDITORAP);
			// The editor is filled only while it is empty, so text already in it is not
			// overwritten when the data is bound again.
			if (StringUtils.isEmpty(richTextEditor.getText()) && StringUtils.isNotEmpty(description)) {
				richTextEditor.setText(description);
			}
		}
		// SPU required flags depend on the material, and field enabling depends on item type,
		// goodsbelong, material and operation model; both are refreshed after every bind.
		setItemSpuMustInput();
		setFieldEnable();
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate operate = (AbstractOperate) e.getSource();
		final String key = operate.getOperateKey();
		// For save and submit the editor text is written into description_tag before the operation
		// runs, so the stored field holds what the user edited; other operations leave it
		// unchanged.
		switch (key) {
		case "save":
		case "submit":
			RichTextEditor richTextEditor = getControl(C_RICHTEXTEDITORAP);
			String text = richTextEditor.getText();
			getModel().setValue("description_tag", text);
			break;
		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Set by the cases whose field changes the enable and required rules, so setFieldEnable
		// runs once after the switch instead of in each case.
		boolean isSetFieldPro = false;
		int rowIndex = getRowIndex(e);
		switch (key) {
		case "material":
			isSetFieldPro = true;
			setDefaultValueByMaterial();
			break;
		case "itemmodel":
			// The row of the first change is used both to read the model and to write modelkey; a
			// cleared model writes an empty name.
			int index = e.getChangeSet()[0].getRowIndex();
			DynamicObject itemModel = (DynamicObject) getModel().getValue("itemmodel", index);
			String name = "";
			if (itemModel != null)
				name = itemModel.getString("name");

			this.getModel().setValue("modelkey", name, index);
			break;
		case "saleunit":// 销售单位
			// Order unit always follows the new sales unit, retail unit only when it is still
			// empty, and stock unit only when there is neither a material nor a stock unit.
			Object unitObj = DynamicObjectUtils.getObjectLong(getF7Value("saleunit"), "id");
			setValue("orderunit", unitObj);// 订货单位
			if (getF7PKValue("retailunit") == null) {
				setValue("retailunit", unitObj);// 零售单位
			}

			if (getF7PKValue("material") == null && getF7PKValue("stockunit") == null) {
				setValue("stockunit", unitObj);// 库存单位
			}
			break;
		case "itemtypeid":
			isSetFieldPro = true;
			Object itemType = getModel().getValue("itemtypeid");
			boolean isCombineGoods = false;
			if (itemType instanceof DynamicObject) {
				// The item is combine goods when the type's primary key, as text, equals the
				// combine goods enum value; such items lose material, serial and lot settings
				// below.
				isCombineGoods = GoodsTypeEnum.COMBINEGOODS.getValue()
						.equals(((DynamicObject) itemType).getPkValue().toString());// 组合类型
			}
			if (isCombineGoods) {
				getModel().setValue("material", null);// 物料清单
				getModel().setValue("serialunit", null);// 序列号默认单位
				getModel().setValue("enableserial", false);// 序列号控制
				getModel().setValue("onlyoutandinrequest", false);// 只允许出入库存申请单配货
				getModel().setValue("enablelot", false);// 批号控制
			}
			break;
		case "enableserial":
		case "operationmodel":
			isSetFieldPro = true;
			// Any operation model other than "0" clears the supplier; setFieldEnable then makes
			// the supplier optional and disabled.
			if (!"0".equals(getModel().getValue("operationmodel"))) {
				getModel().setValue("supplerid", null);// 供应商
			}
			break;
		case "itemspuid":
			itemSpuChange();
			break;
		case "spuspecid":
			// Spec values are filtered by spec group, so changing the spec on a row clears that
			// row's value.
			setValue("spuspecvalueid", null, rowIndex);
			break;
		default:
			break;
		}

		if (isSetFieldPro) {
			setFieldEnable();
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		switch (key) {
		case "assistunit":
			// Assistant units use conversion type "2"; sales, stock, order, retail and serial
			// units use type "1".
			setUnitF7Select(e, "2");
			break;
		case "saleunit":
		case "stockunit":
		case "orderunit":
		case "retailunit":
		case "serialunit":
			setUnitF7Select(e, "1");
			break;
		case "goodsclasssid":
			// Classes are listed per standard, so the F7 is cancelled with a tip when the same row
			// has no standard yet.
			Object classStandardObj = getModel().getValue("classstandardid", e.getRow());
			if (classStandardObj == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择分类标准。", "ItemInfoEdit_10", "occ-ocdbd-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			Object standardId = ((DynamicObject) classStandardObj).get("id");
			listShowParameter.setCustomParam("groupStandard", standardId);
			listShowParameter.setMultiSelect(false);

			QFilter standardFilter = new QFilter("standard", "=", standardId);
			// Classes are filtered by standard and by class type "1" for channel goods or "0"
			// otherwise; channel goods also match the creating channel, which is passed on as a
			// custom parameter too.
			boolean isChannel = "1".equals(getStringValue("goodsbelong"));// 是否渠道商
			String classType = isChannel ? "1" : "0";
			standardFilter.and(new QFilter("classtype", "=", classType));// 分类类型,1：渠道商

			if (isChannel) {// 渠道商需要增加创建渠道
				long createChannelId = DynamicObjectUtils.getPkValue(getF7Value("createchannelid"));
				listShowParameter.setCustomParam("createchannelid", createChannelId);
				standardFilter.and(new QFilter("createchannelid", "=", createChannelId));// 创建渠道
			}
			listShowParameter.setCustomParam("classtype", classType);// 分类类型

			listShowParameter.getListFilterParameter().getQFilters().add(standardFilter);
			break;
		case "itembrands"://品牌F7选择
			// Brands always need "b" somewhere in their scope.
			QFilter scopeFilter = new QFilter("scope", "like", "%b%");//作用范围满足b

			//商品分类5.0标准有维护数据的情况下，品牌需要匹配商品分类5.0维护的品牌
			DynamicObjectCollection itemClassEntryColl = getModel().getEntryEntity("itemclassentity");
			if (!CommonUtils.isNull(itemClassEntryColl)) {
				// Only entry rows whose class standard id is 1 are considered, and the class of
				// the first such row is used.
				List<DynamicObject> itemClassEntryList = itemClassEntryColl.stream().filter(itemClass -> itemClass.getLong("classstandardid_id") == 1)
						.collect(Collectors.toList());

				if (!CommonUtils.isNull(itemClassEntryList)) {
					//5.0标准分类
					Object itemClassId = itemClassEntryList.get(0).get("goodsclasssid_id");
					// When that class is referenced and one of its references comes from
					// mdr_item_brand, brands are further limited to those listing this class; the
					// loop stops at the first brand reference.
					boolean isReferenced = BaseDataRefrenceHelper.isRefrenced("mdr_item_class", itemClassId);

					if (isReferenced) {
						List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("mdr_item_class", itemClassId);

						for (BaseDataRefenceKey bdr : allRefs) {
							String refEntityKey = bdr.getRefEntityKey();

							//引用品牌则过滤
							if ("mdr_item_brand".equals(refEntityKey)) {
								scopeFilter.and(new QFilter("itemclasses.fbasedataid.id", "=", itemClassId));
								break;
							}
						}
					}
				}
			}
			
			listShowParameter.getListFilterParameter().getQFilters().add(scopeFilter);
			break;
		case "itemspuid":
			boolean isOuter = "1".equals(getStringValue("goodsbelong"));// 是否渠道商
			// Channel goods see only SPUs whose spubelong is "1", other goods see every SPU whose
			// spubelong is not "1"; channel goods also match the creating channel.
			QFilter spuFilter = new QFilter("spubelong", isOuter ? "=" : "!=", "1");
			if (isOuter) {// 渠道商需要增加特定条件
				listShowParameter.setCustomParam("spubelong", "1");// 分类类型
				long createChannelId = DynamicObjectUtils.getPkValue(getF7Value("createchannelid"));
				spuFilter.and(new QFilter("createchannelid", "=", createChannelId));
			}

			F7Utils.addF7Filter(e, spuFilter);
			break;
		case "spuspecid":
			// The filter built by excludeExistF7Id for the spuspecid column of itemspuentity is
			// narrowed by the same spubelong and channel rules as the SPU lookup.
			QFilter excludeExistF7Id = excludeExistF7Id("itemspuentity", "spuspecid", "id");

			boolean isOuterSpec = "1".equals(getStringValue("goodsbelong"));// 是否渠道商
			excludeExistF7Id.and(new QFilter("spubelong", isOuterSpec ? "=" : "!=", "1"));
			if (isOuterSpec) {// 渠道商需要增加特定条件
				long createChannelId = DynamicObjectUtils.getPkValue(getF7Value("createchannelid"));
				excludeExistF7Id.and(new QFilter("createchannelid", "=", createChannelId));
			}
			F7Utils.addF7Filter(e, excludeExistF7Id);
			break;
		case "spuspecvalueid":
			DynamicObject specDynObj = (DynamicObject) getModel().getValue("spuspecid", e.getRow());
			// Values are listed per spec, so the F7 is cancelled with a tip when the row has no
			// spec.
			if (specDynObj == null) {
				getView().showTipNotification(ResManager.loadKDString("请先选择SPU规格。", "ItemInfoEdit_14", "occ-ocdbd-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			long spuSpecId = DynamicObjectUtils.getPkValue(specDynObj);

			// Only values whose group is the selected spec are listed; the spec id is also passed
			// as a custom parameter.
			QFilter filter = new QFilter("group", "=", spuSpecId);

			boolean isOuterSpecValue = "1".equals(getStringValue("goodsbelong"));// 是否渠道商
			if (isOuterSpecValue) {// 渠道商需要增加特定条件
				listShowParameter.setCustomParam("spubelong", "1");// 分类类型
			}
			listShowParameter.setCustomParam("group", spuSpecId);
			F7Utils.addF7Filter(e, filter);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		String operateKey = e.getOperateKey();
		switch (operateKey) {
		case "save":
		case "submit":
			// The class rows are rebuilt after save or submit; since the rebuild edits entry rows,
			// the changed flag is cleared afterwards, but only when the operation succeeded.
			setGroupStandard(false);
			if (e.getOperationResult().isSuccess()) {
				getModel().setDataChanged(false);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied record is rebuilt like a new one, so current_itemclass can prefill its class.
		setGroupStandard(true);
	}

	/**
	 * Rebuilds itemclassentity so it holds every existing row plus one row for each applicable
	 * standard not yet present. Example: standards 10 and 20, an existing row on standard 10, and
	 * a current class on standard 20 give the kept row for 10 and a new row for 20 whose class is
	 * filled only when isCreateNew is true.
	 */
	private void setGroupStandard(boolean isCreateNew) {
		IBillModel billModel = (IBillModel) getView().getModel();
		// With no creating org the base-data filter is built for org id 0.
		long createOrgId = billModel.getValue("createorg") == null ? 0
				: ((DynamicObject) billModel.getValue("createorg")).getLong("id");
		// Applicable standards are those visible to the creating org, enabled, and with "0" in
		// their scope.
		QFilter dataIdFilter = BaseDataServiceHelper.getBaseDataFilter("bd_goodsclassstandard", createOrgId);// 基础数据过滤条件
		QFilter scopeFilter = new QFilter("scope", "like", "%0%");//作用范围满足0（商品主数据）
		QFilter[] filters = new QFilter[] { dataIdFilter, F7Utils.getEnableFilter(), scopeFilter };
		List<Object> standardIdList = new ArrayList<>(16);
		// 渠道商则只加载中台渠道标识，若不是则加载分类标准
		boolean isChannel = "1".equals(getStringValue("goodsbelong"));
		// Channel goods get the single standard id 1 instead of the queried list.
		if (isChannel) {
			standardIdList.add(1L);
		} else {
			standardIdList.addAll(QueryServiceHelper.queryPrimaryKeys("bd_goodsclassstandard", filters, "id", -1));
		}
		// 已选中的列表
		DynamicObjectCollection itemClassEntryColl = billModel.getEntryEntity("itemclassentity");
		// 当前分类
		Object itemClassId = getView().getFormShowParameter().getCustomParam("current_itemclass");
		DynamicObject itemClassObj = null;
		if (itemClassId != null) {
			// The current class is loaded with its standard so it can be matched to a standard row
			// below.
			itemClassObj = QueryServiceHelper.queryOne("mdr_item_class", String.join(",", "id", "standard"),
					new QFilter("id", "=", Long.valueOf(itemClassId.toString())).toArray());
		}

		List<DynamicObject> itemClassObjList = new ArrayList<>();
		if (!CommonUtils.isNull(itemClassEntryColl)) {
			// Existing rows are copied into a list before the entry is cleared, because deleting
			// the entry data empties the collection they came from.
			itemClassObjList = itemClassEntryColl.stream().collect(Collectors.toList());
		}
		billModel.deleteEntryData("itemclassentity");
		Set<Long> classStandardIdSet = new HashSet(16);

		// Each kept row is re-added with only its standard and class ids; its standard is recorded
		// so the loop below does not add it again.
		for (DynamicObject itemEntryClassDynObj : itemClassObjList) {
			billModel.createNewEntryRow("itemclassentity");
			// New rows are appended, so the new row's index is the row count minus one.
			int addCurrentRow = billModel.getEntryRowCount("itemclassentity");
			--addCurrentRow;
			long standardId = DynamicObjectUtils.getPkValue(itemEntryClassDynObj, "classstandardid");
			billModel.setValue("classstandardid", standardId, addCurrentRow);
			billModel.setValue("goodsclasssid", DynamicObjectUtils.getPkValue(itemEntryClassDynObj, "goodsclasssid"),
					addCurrentRow);
			classStandardIdSet.add(standardId);
		}

		Iterator standardIdLIt = standardIdList.iterator();

		while (standardIdLIt.hasNext()) {
			Object standardId = standardIdLIt.next();
			// Standards already present keep their row; only missing ones get a new row.
			if (!classStandardIdSet.contains(standardId)) {
				// 新增时默认商品分类
				billModel.createNewEntryRow("itemclassentity");
				int addCurrentRow = billModel.getEntryRowCount("itemclassentity");
				--addCurrentRow;
				billModel.setValue("classstandardid", standardId, addCurrentRow);
				// The class is prefilled only for new or copied records and only on the row whose
				// standard matches the current class's standard.
				if (isCreateNew && itemClassObj != null && standardId.equals(itemClassObj.getLong("standard"))) {
					billModel.setValue("goodsclasssid", itemClassObj.getLong("id"), addCurrentRow);
				}
			}
		}
	}

	/**
	 * Maps the material's conversion direction to the item's: A to B, B to C, C to A, D to D; any
	 * other value, including the empty string used when there is no material, gives A.
	 */
	private String getItemUnitconvertdir(String materialUnitconvertdir) {
		String itemUnitconvertdir = "A";
		switch (materialUnitconvertdir) {
		case "A":
			itemUnitconvertdir = "B";
			break;
		case "B":
			itemUnitconvertdir = "C";
			break;
		case "C":
			itemUnitconvertdir = "A";
			break;
		case "D":
			itemUnitconvertdir = "D";
			break;
		default:
			break;
		}
		return itemUnitconvertdir;
	}

	/**
	 * Stock unit is required only for items that are not combine goods and whose goodsbelong is
	 * not "1".
	 */
	private void setFieldEnable() {
		DynamicObject itemType = getF7Value("itemtypeid");
		boolean isCombineGoods = GoodsTypeEnum.COMBINEGOODS.getValue()
				.equals(DynamicObjectUtils.getStrPkValue(itemType));// 商品类型组合商品

		boolean isInner = !"1".equals(getStringValue("goodsbelong"));
		boolean isMustInput = !isCombineGoods && isInner;
		// 库存单位
		BasedataEdit stockUnitCtrl = getView().getControl("stockunit");
		stockUnitCtrl.setMustInput(isMustInput);

		// Combine goods cannot take a material, serial or lot settings, so those fields are
		// disabled for them.
		getView().setEnable(!isCombineGoods, "material", "enableserial", "serialunit", "onlyoutandinrequest",
				"enablelot");
		// Sale type is enabled and required only for weighed goods.
		boolean isWeighGoods = GoodsTypeEnum.WEIGHTGOODS.getValue().equals(DynamicObjectUtils.getStrPkValue(itemType));// 称重商品
		getView().setEnable(isWeighGoods, "saletype");
		ComboEdit saleTypeCtrl = getView().getControl("saletype");
		saleTypeCtrl.setMustInput(isWeighGoods);

		DynamicObject materialDynObj = getF7Value("material");
		// Base unit is locked while a material is chosen, because setDefaultValueByMaterial takes
		// it from the material.
		if (materialDynObj != null) {
			getView().setEnable(Boolean.FALSE, "baseunit");
		} else {
			getView().setEnable(Boolean.TRUE, "baseunit");
		}

		BasedataEdit basedataCtrl = getView().getControl("supplerid");
		// Operation model "0" makes the supplier enabled and required; any other value disables it
		// and drops the requirement.
		if ("0".equals(getModel().getValue("operationmodel"))) {
			basedataCtrl.setMustInput(true);
			getView().setEnable(Boolean.TRUE, "supplerid");
		} else {
			basedataCtrl.setMustInput(false);
			getView().setEnable(Boolean.FALSE, "supplerid");
		}
	}

	/**
	 * SPU发生变化
	 */
	private void itemSpuChange() {
		// The spec rows are always cleared, then refilled with one row per spec entry of the
		// selected SPU, numbered from 1; an SPU with no spec entries leaves the grid empty.
		getModel().deleteEntryData("itemspuentity");
		DynamicObject itemSpuDynObj = getF7Value("itemspuid");
		DynamicObjectCollection specColl = DynamicObjectUtils
				.getDynamicObjectCollection(itemSpuDynObj, "entryentity_spec");
		if (!CommonUtils.isNull(specColl)) {
			DynamicObjectCollection entryColl = this.getView().getModel().getDataEntity(true)
					.getDynamicObjectCollection("itemspuentity");
			int seq = 1;
			for (DynamicObject specEntry : specColl) {
				DynamicObject entryDynObj = entryColl.addNew();
				entryDynObj.set("seq", seq);
				entryDynObj.set("spuspecid_id", specEntry.getPkValue());
				entryDynObj.set("spuspecid", specEntry.getDynamicObject("specid"));
				seq++;
			}
			// Rows are added directly to the data entity, so the grid is refreshed explicitly to
			// show them.
			getView().updateView("itemspuentity");
		}
	}

	/**
	 * 设置SPU是否必填
	 */
	private void setItemSpuMustInput() {
		// SPU, spec and spec value are required only when SPU is enabled and the material does not
		// use auxiliary properties; the SPU fields are hidden when SPU is disabled.
		boolean enableItemSpu = SysParamsUtil.getEnableItemSpu();// 是否启用商品SPU
		boolean isUseAuxpty = DynamicObjectUtils.getBoolean(getF7Value("material"), "isuseauxpty");// 启用辅助属性
		boolean isMustInput = enableItemSpu && !isUseAuxpty;
		setMustInput("itemspuid", isMustInput);
		// 是否启用商品SPU，选择否时字段不可见
		getView().setVisible(enableItemSpu, "itemspuid", "specadv");

		setMustInput("spuspecid", isMustInput);
		setMustInput("spuspecvalueid", isMustInput);
	}

	/**
	 * 设置单位F7弹框
	 */
	private void setUnitF7Select(BeforeF7SelectEvent e, String convertType) {
		// 获取基本单位 过滤
		long baseUnitId = DynamicObjectUtils.getPkValue(getF7Value("baseunit"));
		// Unit lists are built from the base unit, so the F7 is cancelled with a tip until one is
		// set.
		if (baseUnitId == 0L) {
			getView().showTipNotification(ResManager.loadKDString("请先设置基本单位。", "ItemInfoEdit_15",
					"occ-ocdbd-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		// With a material, the allowed units are those QueryUtil returns for that material, base
		// unit and conversion type.
		if (this.getF7PKValue("material") != null) {
			long materialId = DynamicObjectUtils.getPkValue(getF7Value("material"));
			List<Long> floatUnitIdList = QueryUtil.getAssistMUListResult(materialId, baseUnitId, convertType);

			F7Utils.addF7Filter(e, new QFilter("id", "in", floatUnitIdList));
		} else {
			// Without a material, the allowed units are those reachable from the base unit; type
			// "2" removes the base unit itself, other types make sure it is included.
			Set<Long> unitIdSet = getMeasureUnitIdByConvertType(convertType);
			if ("2".equals(convertType)) {
				unitIdSet.remove(baseUnitId);
			} else {
				unitIdSet.add(baseUnitId);
			}
			F7Utils.addF7Filter(e, new QFilter("id", "in", unitIdSet));
		}
	}

	/**
	 * 按换算类型获取可由基本单位换算到的单位
	 * 
	 * @param convertType 换算类型
	 * @return 单位Id集合
	 */
	private Set<Long> getMeasureUnitIdByConvertType(String convertType) {
		// Collects every unit linked to the base unit through a chain of conversions of the given
		// type; no conversions gives an empty set.
		QFilter qFilter = new QFilter("converttype", "=", convertType);

		Map<Object, DynamicObject> measureUnitConvMap = BusinessDataServiceHelper.loadFromCache("bd_measureunitconv",
				String.join(",", "desmuid", "srcmuid"), new QFilter[] { qFilter });

		if (CommonUtils.isNull(measureUnitConvMap)) {
			return new HashSet<Long>(0);
		}

		Set<String> measureunitconvs = new HashSet<>(measureUnitConvMap.size());
		for (DynamicObject measureunitconv : measureUnitConvMap.values()) {
			long destUnitId = DynamicObjectUtils.getPkValue(measureunitconv, "desmuid");
			long srcUnitId = DynamicObjectUtils.getPkValue(measureunitconv, "srcmuid");
			// Each conversion is stored in both directions as "a_b", so the search treats
			// conversions as two-way.
			measureunitconvs.add(kd.occ.ocbase.common.util.StringUtils.join("_", destUnitId, srcUnitId));
			measureunitconvs.add(kd.occ.ocbase.common.util.StringUtils.join("_", srcUnitId, destUnitId));
		}
		long baseUnitId = DynamicObjectUtils.getPkValue(getF7Value("baseunit"));
		// Example: conversions between units 1 and 2 and between 2 and 3, starting from 1, yield
		// {2, 1, 3}: the base unit ends up in the set too when it has any conversion.
		return getUnitForwardRec(baseUnitId, measureunitconvs, new HashSet<Long>());
	}

	/**
	 * 递归获取单位
	 * 
	 * @param srcmuId           来源单位Id
	 * @param measureunitconvs  "来源id_目标id" 集合
	 * @param desmuSet          目标集合
	 * @return 目标集合
	 */
	private Set<Long> getUnitForwardRec(long srcmuId, Set<String> measureunitconvs, Set<Long> desmuSet) {
		// Matching on the id plus "_" keeps id 1 from matching keys that start with 12.
		String leftSrcmuId = srcmuId + "_";
		Iterator<String> iter = measureunitconvs.iterator();
		while (iter.hasNext()) {
			String measureunitconv = iter.next();
			if (measureunitconv.startsWith(leftSrcmuId)) {
				String[] split = measureunitconv.split("_");
				if (split.length == 2) {
					long unitId = Convert.toLong(split[1]);
					// The result set also serves as the visited set, so a unit met again is
					// skipped and cycles in the conversions do not recurse forever.
					if (desmuSet.contains(unitId)) {
						continue;
					}
					desmuSet.add(unitId);
					getUnitForwardRec(unitId, measureunitconvs, desmuSet);
				}
			}
		}
		return desmuSet;
	}

	/**
	 * 物料改变引起默认值发生改变
	 */
	private void setDefaultValueByMaterial() {
		// Copies defaults from the selected material; a cleared material clears the copied fields,
		// with weight, length and volume units set to 0.
		DynamicObject material = this.getF7Value("material");
		this.getModel().setValue("name", material == null ? null : material.get("name"));
		this.getModel().setValue("number", material == null ? null : material.get("number"));
		this.getModel().setValue("modelnum", material == null ? null : material.get("modelnum"));

		// Sales unit starts as the material's base unit and is replaced below by the sales info
		// unit when one exists.
		this.setValue("saleunit", material == null ? null : material.get(String.join("_", "baseunit", "id")));// 销售单位
		Object baseUnitId = material == null ? null : material.get(String.join("_", "baseunit", "id"));
		this.setValue("baseunit", baseUnitId);// 基本单位
		this.setValue("weightunit", material == null ? 0 : material.get(String.join("_", "weightunit", "id")));// 重量单位
		this.getModel().setValue("grossweight", material == null ? null : material.get("grossweight"));// 毛重
		this.getModel().setValue("netweight", material == null ? null : material.get("netweight"));// 净重
		this.setValue("lengthunit", material == null ? 0 : material.get(String.join("_", "lengthunit", "id")));// 长度单位
		this.getModel().setValue("length", material == null ? null : material.get("length"));// 长
		this.getModel().setValue("width", material == null ? null : material.get("width"));// 宽
		this.getModel().setValue("height", material == null ? null : material.get("height"));// 高
		this.setValue("volumnunit", material == null ? 0 : material.get(String.join("_", "volumnunit", "id")));// 体积单位
		this.getModel().setValue("volume", material == null ? null : material.get("volume"));// 体积

		DynamicObject materialStockObj = null;
		if (material != null) {

			long createOrgId = 0;
			Object createOrgObj = getModel().getValue("createorg");
			// Stock and sales info are looked up only when a creating org is set; both use the
			// material and creating org, and only the first row of each is used.
			if (createOrgObj instanceof DynamicObject) {
				createOrgId = ((DynamicObject) createOrgObj).getLong("id");

				QFilter[] filters = new QFilter[] { new QFilter("masterid", "=", material.get("id")),// 物料
						new QFilter("createorg", "=", createOrgId) // 库存使用组织
				};
				DynamicObjectCollection materialStockObjs = QueryServiceHelper.query("bd_materialinventoryinfo",
						String.join(",", "masterid", "inventoryunit", "enablelot", "enableserial"), filters);

				if (!CommonUtils.isNull(materialStockObjs)) {
					materialStockObj = materialStockObjs.get(0);
				}

				DynamicObjectCollection materialSaleObjs = QueryServiceHelper.query("bd_materialsalinfo",
						String.join(",", "masterid", "salesunit"), filters);

				if (!CommonUtils.isNull(materialSaleObjs)) {
					this.setValue("saleunit", materialSaleObjs.get(0).get("salesunit"));
				}
			}
		}
		// 辅助单位
		this.setValue("assistunit", material == null ? null : material.get(String.join("_", "auxptyunit", "id")));

		// 换算方向
		this.getModel().setValue("conversionfor",
				this.getItemUnitconvertdir(material == null ? "" : material.getString("unitconvertdir")));

		// 只允许出入库存申请单配货
		this.getModel().setValue("onlyoutandinrequest", material == null ? null : material.get("isoutputrequest"));

		// Sales unit is read back after the possible override, so order and retail units follow
		// its final value.
		DynamicObject saleUnitObj = (DynamicObject) this.getModel().getValue("saleunit");
		long saleUnitId = saleUnitObj == null ? 0 : saleUnitObj.getLong("id");// 销售单位

		this.setValue("orderunit", saleUnitId);// 订货单位
		this.setValue("retailunit", saleUnitId);// 零售单位
		// Stock unit comes from the inventory info when found, otherwise from the material's base
		// unit.
		this.getModel().setValue("stockunit", materialStockObj == null ? DynamicObjectUtils.getObjectLong(material, "baseunit") : DynamicObjectUtils.getObjectLong(materialStockObj, "inventoryunit")); // 库存单位
		this.getModel().setValue("enablelot", DynamicObjectUtils.getBoolean(materialStockObj, "enablelot")); // 启用批号
		// 启用序列号
		boolean isEnableSerial = false;
		if (materialStockObj != null) {
			isEnableSerial = materialStockObj.getBoolean("enableserial");
		}
		this.getModel().setValue("enableserial", isEnableSerial);
		// 默认单位
		if (isEnableSerial) {
			this.getModel().setValue("serialunit", baseUnitId);// 默认基本单位
		} else {
			this.getModel().setValue("serialunit", null);
		}
		// SPU required flags depend on the material's auxiliary property setting, so they are
		// recalculated after the material changes.
		setItemSpuMustInput();// 设置字段是否可输
	}
}
