/*
 * Drives the SPU bill form: it filters lookups, locks rows and cancels operations whose data is
 * already referenced elsewhere. Every reference check goes through SpuHandler.isRefrenced with the
 * form model, an entry or field key, and optional item and auxiliary-property ids. When a specmap
 * item has no auxiliary property, the ids are normalized to 0L in each place, so the checks stay
 * consistent. The spubelong value "1" is read in several places. When it is set, lookups are
 * narrowed to records whose createchannelid matches the bill's channel. afterBindData sets
 * defaults and editability once per load, and propertyChanged keeps related fields in step as the
 * user edits.
 */
package kd.occ.ocdbd.formplugin.spu;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocdbd.business.handle.SpuHandler;

/**
 * @Description SPU编辑
 */
public class SpuEdit extends OcbaseBillPlugin implements BeforeF7SelectListener {

	/**
	 * These operation keys are matched in beforeDoOperation. The two BAR_ keys carry the same
	 * strings and name toolbar items that setFieldEnable shows or hides.
	 */
	public static final String OP_NEWENTRY_SPEC = "newentry_spec";
	public static final String OP_DELETEENTRY_SPEC = "deleteentry_spec";
	public static final String OP_NEWENTRY_SPECVALUE = "newentry_specvalue";
	public static final String OP_DELETEENTRY_SPECVALUE = "deleteentry_specvalue";
	public static final String OP_DELETEENTRY_MAP = "deleteentry_map";
	public static final String OP_MAPINIT = "mapinit";
	private static final String SPECVALUEFLEXPANELAP = "specvalueflexpanelap";
	private static final String SPUMAPFLEXPANELAP = "spumapflexpanelap";
	public static final String BAR_NEWENTRY_SPEC = "newentry_spec";
	public static final String BAR_DELETEENTRY_SPEC = "deleteentry_spec";




	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each registered field reaches beforeF7Select, where a switch on the property name picks
		// the filter to apply.
		this.addF7Listener(this, "specid", "specvalueid", "itemid", "classstandardid", "goodsclasssid");
	}



	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean isCreateNew = this.isNewCreate();
		if (isCreateNew) {
			// A new bill defaults classstandardid on row 0 to the standard with id 1.
			setValue("classstandardid", Long.valueOf(1L), 0);
		}

		// When editing, a specmap row with an item is locked if its item and auxiliary-property
		// pair is referenced. The auxiliary-property id stays 0L unless the row's material has
		// isuseauxpty set, so it matches the key used by the lookup and delete checks.
		if(isEdit()){
			DynamicObject dataEntity = this.getModel().getDataEntity();
			DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity_specmap");
			for(int i = 0; i<entrys.size(); i++){
				DynamicObject entry = entrys.get(i);
				DynamicObject itemDy = entry.getDynamicObject("itemid");
				if(itemDy != null){
					DynamicObject materialDy = entry.getDynamicObject("materielid");
					Object auxptyId = 0L;
					if(materialDy !=null && materialDy.getBoolean("isuseauxpty")){
						DynamicObject auxptyDy = entry.getDynamicObject("auxptyid");
						auxptyId = auxptyDy!=null? auxptyDy.getPkValue():0L;
					}
					boolean exist = SpuHandler.isRefrenced(this.getModel(), "entryentity_specmap", itemDy.getPkValue(),auxptyId);
					this.getView().setEnable(!exist, i, new String[]{"itemid","auxptyid","spumapname","spumapnumber","spumapids"});
				}
			}
		}

		// An opener can supply createorgid as a custom show parameter, and this value replaces the
		// one bound from the data.
		Object createOrgId = this.getView().getFormShowParameter().getCustomParam("createorgid");
		if (!StringUtils.isEmpty(createOrgId)) {
			this.setValue("createorgid", createOrgId, false);
		}

		// createorgid can only be edited on a bill that was not loaded from the database.
		boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
		this.getView().setEnable(!fromDatabase, new String[]{"createorgid"});


		//显示隐藏面板
		setFieldVisible();
		//设置单据体是否可编辑
		setFieldEnable();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
		switch (name) {
			case "specid": {
				// When spubelong is "1", only specs with spubelong 1 and this bill's
				// createchannelid are offered; otherwise only specs whose spubelong is not 1.
				// Either way, specs already in entryentity_spec are excluded.
				boolean isOuter = "1".equals(this.getStringValue("spubelong"));
				QFilter qFilter = new QFilter("spubelong", isOuter? "=": "!=", "1");

				if(isOuter){
					long createChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("createchannelid"));
					qFilter.and(new QFilter("createchannelid", "=", createChannelId));
				}

				qFilter.and(this.excludeExistF7Id("entryentity_spec", "specid", "id"));
				F7Utils.addF7Filter(event, qFilter);
				break;
			}
			case "specvalueid": {
				// A row that already holds a referenced spec value cannot be reselected; the
				// lookup is cancelled with an error before any filter is built.
				Object entryF7PKValue =this.getEntryF7PKValue( "subentryentity_spec","specvalueid", event.getRow());
				if(entryF7PKValue !=null){
					boolean referenced = SpuHandler.isRefrenced(this.getModel(), "specvalueid", entryF7PKValue, null);
					if (referenced) {
						event.setCancel(true);
						this.getView().showErrorNotification(ResManager.loadKDString(
								"该spu规格值对应的商品已经发布,不能修改其规格值", "SpuEdit_0", "occ-ocdbd-formplugin"));
						return;
					}
				}

				QFilter excludeExistSpecvalueid = this.excludeExistF7Id("subentryentity_spec", "specvalueid", "id");
				// 过滤出该spu下的规格值
				DynamicObject entrySpecDy =  this.getEntryF7Value("entryentity_spec","specid", this.getCurrentRowIndex("entryentity_spec"));
				if (entrySpecDy == null) {
					event.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString("请先选择spu规格", "SpuEdit_1", "occ-ocdbd-formplugin"));
					return;
				}
				QFilter filter = new QFilter("group", "=", entrySpecDy.getPkValue());
				excludeExistSpecvalueid.and(filter);
				F7Utils.addF7Filter(event, excludeExistSpecvalueid);
				break;
			}
			case "itemid":{
				Object itemid = this.getEntryF7PKValue("entryentity_specmap", "itemid", event.getRow());
				Object auxptyid = this.getEntryF7PKValue("entryentity_specmap", "auxptyid", event.getRow());
				if(itemid != null){
					// A missing auxiliary property becomes 0L so the reference key matches the one
					// used in afterBindData and on map deletion.
					auxptyid = auxptyid == null ? 0L : auxptyid;
					if(SpuHandler.isRefrenced(this.getModel(), "entryentity_specmap", itemid, auxptyid)){
						event.setCancel(true);
						this.getView().showErrorNotification(ResManager.loadKDString(
								"该spu规格组合值对应的商品已经发布,不能修改", "SpuEdit_2", "occ-ocdbd-formplugin"));
						return;
					}
				}
				// Only items whose material has isuseauxpty equal to "0" are offered.
				F7Utils.addF7Filter(event, addItemFilter());
				break;
			}
			case "goodsclasssid": {
				// 过滤商品分类当前分类标准
				Object classStandardObj = this.getModel().getValue("classstandardid", event.getRow());
				if (classStandardObj != null) {
					Object standardId = ((DynamicObject) classStandardObj).get("id");
					listShowParameter.setCustomParam("groupStandard", standardId);
					listShowParameter.setMultiSelect(false);
					QFilter standardFilter = new QFilter("standard", "=", standardId);
					F7Utils.addF7Filter(event, standardFilter);
				}else{
					listShowParameter.setMultiSelect(true);
				}
				QFilter excludeExistClassId = this.excludeExistF7Id("itemclassentity", "goodsclasssid", "id");
				excludeExistClassId.and(new QFilter("isleaf", "=", true));

				boolean isChannel = "1".equals(this.getStringValue("spubelong"));
				// The class type follows spubelong: "1" gives classtype "1" plus a createchannelid
				// filter, and anything else gives "0". Both values are also passed to the list as
				// custom parameters.
				String classType = isChannel? "1":"0";
				excludeExistClassId.and(new QFilter("classtype", "=", classType));

				if(isChannel){
					long createChannelId = DynamicObjectUtils.getPkValue(this.getF7Value("createchannelid"));
					listShowParameter.setCustomParam("createchannelid", createChannelId);
					excludeExistClassId.and(new QFilter("createchannelid", "=", createChannelId));
				}

				listShowParameter.setCustomParam("classtype", classType);

				F7Utils.addF7Filter(event, excludeExistClassId);
				break;
			}
		}
	}


	/**
	 * 字段值更新监听
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		int rowIndex = this.getRowIndex(e);
		switch (name) {
		case "itemid":
			// A newly chosen item copies its material into materielid on the same row.
			updateF7Field2F7(e.getChangeSet(), "itemid", "material", "materielid", false);
			break;
		case "createorgid":
			// Changing the creating organization removes every specmap row.
			this.getModel().deleteEntryData("entryentity_specmap");
			break;
		case "goodsclasssid":
			// Choosing a goods class fills classstandardid from the class's standard only when the
			// row has none, so a standard the user picked is kept.
			Object classStandardObj = this.getF7PKValue("classstandardid", rowIndex);
			// 设置商品分类，关联设置分类标准
			if (classStandardObj == null) {
				this.setValue("classstandardid",
						DynamicObjectUtils.getObjectLong(this.getF7Value("goodsclasssid", rowIndex), "standard"),
						rowIndex);
			}
			break;
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
			case OP_NEWENTRY_SPEC:
			case OP_DELETEENTRY_SPEC: {
				// 判断当前spu是否已经被引用了
				boolean referenced = SpuHandler.isRefrenced(this.getModel(), "specid", null, null);
				if (referenced) {
					args.setCancel(true);
					this.getView().showErrorNotification(ResManager.loadKDString(
							"该spu已经发布,不能修改其规格", "SpuEdit_3", "occ-ocdbd-formplugin"));
					break;
				}
				break;
			}
			case OP_DELETEENTRY_SPECVALUE: {
				// 判断当前spu规格值是否已经被引用了
				EntryGrid specValueEntry = this.getControl("subentryentity_spec");
				// Each selected spec-value row with a nonzero id is checked in turn, and the first
				// referenced one cancels the whole delete. For an unreferenced value, the code
				// gathers the specmap rows whose spumapids text contains the id and turns each seq
				// into a zero-based index; for example, seq 3 becomes index 2.
				int[] selectRows = specValueEntry.getSelectRows();
				List<Integer> delRow = new ArrayList<>();
				for (int i : selectRows) {
					DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("subentryentity_spec", i);
					long specValueId = DynamicObjectUtils.getPkValue(entryRowEntity, "specvalueid");
					if (specValueId != 0) {
						boolean referenced = SpuHandler.isRefrenced(this.getModel(), "specvalueid", specValueId, null);
						if (referenced) {
							args.setCancel(true);
							this.getView().showErrorNotification(ResManager.loadKDString(
									"该spu规格值对应的商品已经发布,不能删除其规格值", "SpuEdit_4", "occ-ocdbd-formplugin"));
							return;
						}

						delRow.clear();
						DynamicObjectCollection mapEntry = this.getModel()
								.getEntryEntity("entryentity_specmap");
						for (DynamicObject dynamicObject : mapEntry) {
							String mapJson = dynamicObject.getString("spumapids");
							if (mapJson.contains(String.valueOf(specValueId))) {
								delRow.add(dynamicObject.getInt("seq"));
							}
						}
						int[] delRowIndexes = new int[delRow.size()];
						int j = 0;
						for (Integer row:delRow) {
							delRowIndexes[j] = row-1;
							j++;
						}
					}
				}
				break;
			}
			case OP_DELETEENTRY_MAP:{
				// Any selected map row whose item and auxiliary-property pair is referenced
				// cancels the whole delete.
				EntryGrid mapEntry = this.getControl("entryentity_specmap");
				int[] selectmapRows = mapEntry.getSelectRows();
				for (int i : selectmapRows) {
					Object itemid = this.getEntryF7PKValue("entryentity_specmap", "itemid", i);
					Object auxptyid = this.getEntryF7PKValue("entryentity_specmap", "auxptyid", i);
					auxptyid = auxptyid == null ? 0L : auxptyid;
					if(itemid != null){
						if(SpuHandler.isRefrenced(this.getModel(), "entryentity_specmap", itemid, auxptyid)){
							args.setCancel(true);
							this.getView().showErrorNotification(ResManager.loadKDString(
									"该spu规格组合值对应的商品已经发布,不能删除", "SpuEdit_5", "occ-ocdbd-formplugin"));
							return;
						}
					}
				}
				break;
			}
			case "save":{
				// On save, the code gathers the zero-based indexes of specmap rows with no item
				// (seq minus one), and the save itself goes ahead.
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity_specmap");
				List<DynamicObject> filterentrys = entryEntity.stream().filter(m -> m.get("itemid") ==null).collect(Collectors.toList());

				int[] rows = new int[filterentrys.size()];
				for(int i=0;i<filterentrys.size();i++){
					rows[i] = filterentrys.get(i).getInt("seq") - 1;
				}
				break;
			}
			default:
				break;
		}
	}


	private void setFieldVisible() {
		// When viewspu is true the two spec panels are shown. The second call runs last, so
		// bar_modify takes the opposite of viewspu.
		boolean isVisible = CommonUtils.getBooleanCustomParamValue(this.getView(), "viewspu");
		this.getView().setVisible(isVisible, new String[]{SPECVALUEFLEXPANELAP, SPUMAPFLEXPANELAP,"bar_modify"});
		this.getView().setVisible(!isVisible, new String[]{"bar_modify"});
	}

	private void setFieldEnable() {
		DynamicObjectCollection specMapColl = this.getModel().getEntryEntity("entryentity_specmap");
		// Gathers the item numbers of map rows whose item id is positive. The spec entry and its
		// add and delete buttons stay enabled only while this set is empty, that is, while no
		// combination has an item yet.
		Set<String> itemNumberSet = specMapColl.stream().filter(o -> DynamicObjectUtils.getPkValue(o,"itemid") >0).map(o ->
				DynamicObjectUtils.getString(o.getDynamicObject("itemid"), "number")).collect(Collectors.toSet());
		Boolean isEnable = CommonUtils.isNull(itemNumberSet);
		this.getView().setEnable(isEnable, new String[]{"entryentity_spec"});
		this.getView().setVisible(isEnable, new String[]{BAR_NEWENTRY_SPEC,BAR_DELETEENTRY_SPEC});
	}

	private QFilter addItemFilter(){
		// The flag is compared as the string "0", through the item's material reference.
		return new QFilter("material.isuseauxpty", "=", "0");
	}



}
