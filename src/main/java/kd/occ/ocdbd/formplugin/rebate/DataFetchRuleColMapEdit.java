/*
 * Edits the column-mapping rows of a data fetch rule: each row of the "mapentry" grid gives a
 * destination bill field a value, taken from a source bill column, a formula, a set of conditions
 * or a constant. Picking a destination bill fills the grid with one row per destination field. The
 * row's source column or value definition is then picked in modal forms, and their results come
 * back through closedCallBack, matched by the action id given to each CloseCallBack. The page
 * cache holds the serialized source property tree and the function-type XML between clicks.
 * Changing the source bill clears every row's source settings and drops the cached tree.
 */
package kd.occ.ocdbd.formplugin.rebate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.designer.property.ComboItemsEditPlugin;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.botp.runtime.ConvertFuncLoader;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.ColMapUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FilterConditionUtil;
import kd.occ.ocbase.common.util.SelectBasedataValueUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * 获取规则列赋值规则
 */
public class DataFetchRuleColMapEdit extends OcbaseBasePlugin {

    /**
     * Page cache key for the serialized source bill property tree. putSourceBillTreeNode writes
     * it, getSourceBillTreeNode reads it, and changedSrcEntity removes it so that a new source
     * bill forces the tree to be rebuilt.
     */
    private static final String CACHEKEY_SOURCE_BILL_TREENODE = "SourceBillTreeNode";

    /**
     * Short field keys left out of the generated mapping rows, only when datatype is "B". They are
     * compared with the short key from getAllFields, not with the full column path.
     */
    private static final String[] INVISIBLEFIELDSTRS = {"serialno", "orderqty", "ata", "qtytype",
            "country", "region", "repoffice", "contractno", "customer", "operator", "createtime"};

    /**
     * 用于序列化combo 用于ComboEdit查询字典转json对象
     */
    public static class ComboToJsonSerializer {
        /**
         * Wraps a list of combo items as a collection property so DcJsonSerializer can write it
         * out under the property name Items. getComboItems reads that entry back.
         */
        private List<ValueMapItem> items = new ArrayList<>(16);

        public ComboToJsonSerializer() {
            super();

        }

        /**
         * Tells the serializer the element type of the collection, so each ValueMapItem is written
         * as a nested entity rather than an opaque object.
         */
        @CollectionPropertyAttribute(collectionItemPropertyType = ValueMapItem.class)
        public List<ValueMapItem> getItems() {
            return this.items;
        }

        public void setItems(List<ValueMapItem> items) {
            this.items = items;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys are also the action ids later used in closedCallBack, so clicks and form
        // results for a control share one name.
        addClickListeners(new String[] {"srccol", "fieldformuladesc"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record always rebuilds the grid: true makes batchCreateMapEntry delete any
        // existing rows before adding one row per destination field.
        this.batchCreateMapEntry(true);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // isNewCreate() chooses between a full rebuild and a merge that keeps the saved rows. The
        // combo lists are filled here because they depend on the bill entities already loaded.
        this.batchCreateMapEntry(isNewCreate());
        this.initSumColComboField();
        this.initCompareFieldComboField();
        // The rows and names generated during binding would otherwise mark the form as modified
        // before the user has changed anything.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Row of the mapping entry whose field changed. Only the entry-level cases below use it.
        int rowIndex = this.getRowIndex(e);
        switch (name) {
            case "destbillentity":
                // Merge mode: existing rows stay, their destination and source names are
                // refreshed, and only the destination fields without a row are appended. Rows
                // whose field no longer exists are not removed here.
                this.batchCreateMapEntry(false);
                break;
            case "billentity":
                // 单据标识变化时要清空映射列并重新初始化比较字段，因为以前的字段在当前这张单据可能找不到
                this.changedSrcEntity();
                this.initCompareFieldComboField();
                break;
            case "srccol":
                this.changedSrcCol(rowIndex);
                break;
            case "converttype":
                changeConvertType(rowIndex);
                break;
            case "fieldformuladesc":
                // When the description is cleared, the formula JSON and condition JSON of the row
                // are cleared with it, so no hidden expression stays behind without visible text.
                Object descObj = this.getValue("fieldformuladesc");
                if (StringUtils.isEmpty(descObj)) {
                    this.setValue("conditionformula", null, rowIndex);
                    this.setValue("fieldformula", null, rowIndex);
                    this.setValue("fieldformuladesc", null, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control button = (Control) evt.getSource();
        String btnKey = button.getKey();
        switch (btnKey) {
            case "srccol":
                this.clickSrcCol();
                break;
            case "fieldformuladesc":
                this.clickFieldFormula();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // A null result means the called form was closed without returning anything, so the row
        // keeps its current values.
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        String actionId = e.getActionId();
        switch (actionId) {
            case "srccol":
                this.callBack4SrcCol((String) returnData);
                break;
            case "fieldformuladesc":
                // For the same action id, the basedata F7 list used for constants returns a
                // ListSelectedRowCollection. The formula, condition and combo forms return a
                // String, which doReceiveFieldFormula routes by the row's converttype.
                if (returnData instanceof ListSelectedRowCollection) {
                    this.doReceiveFieldConstant((ListSelectedRowCollection) returnData);
                    break;
                }
                this.doReceiveFieldFormula((String) returnData);
                break;
            default:
        }
    }

    /**
     * 接受基础常量的值，接受之前先判断 returnData 是否为空
     * 
     * @param returnData
     */
    private void doReceiveFieldConstant(ListSelectedRowCollection returnData) {
        // An empty selection is ignored. Otherwise only the first selected row is used: its
        // primary key becomes the stored constant and its name the description on the current row.
        if (StringUtils.isEmpty(returnData) || CommonUtils.isNull(returnData)) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex("mapentry");
        this.getModel().setValue("fieldformula", returnData.get(0).getPrimaryKeyValue(), row);
        this.getModel().setValue("fieldformuladesc", returnData.get(0).getName(), row);
    }

    /**
     * 选择映射列
     */
    private void clickSrcCol() {
        IDataModel model = this.getModel();
        // The tree is built from the source bill but narrowed by the destination column of the
        // current row, so only source properties that suit that target are offered. The picked key
        // comes back in callBack4SrcCol.
        MainEntityType srcEntityType = ColMapUtil.getMainEntityType(model, "billentity");
        MainEntityType destEntityType = ColMapUtil.getMainEntityType(model, "destbillentity");
        int rowIndex = model.getEntryCurrentRowIndex("mapentry");
        String destCol = (String) this.getModel().getValue("destcol", rowIndex);
        PropTreeBuildOption ops = this.getColMatchTreeOp(destEntityType, destCol);
        TreeNode srcBillNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, ops);
        this.showSelectFieldForm(srcBillNode, "srccol");
    }

    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The tree goes to the field selection form as JSON under "treenodes". sourceCtrlKey
        // becomes the action id that closedCallBack switches on.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 选择映射列回调函数
     */
    private void callBack4SrcCol(String returnCol) {
        if (StringUtils.isEmpty(returnCol)) {
            return;
        }
        // The returned value is the short column key. The full path and the full display name are
        // both derived from the source entity and stored beside it on the current row.
        IDataModel model = this.getModel();
        MainEntityType srcEntity = ColMapUtil.getMainEntityType(model, "billentity");
        int row = model.getEntryCurrentRowIndex("mapentry");
        model.setValue("srccol", returnCol, row);
        model.setValue("fullsrccol", ColMapUtil.getFullCol(srcEntity, returnCol), row);
        model.setValue("srccol_name", ColMapUtil.getColFullName(srcEntity, returnCol), row);
    }

    /**
     * 源单据属性和目标列匹配的属性树搜索条件
     */
    private PropTreeBuildOption getColMatchTreeOp(MainEntityType entity, String targetCol) {
        // The destination column must exist on the destination entity. Otherwise a KDBizException
        // naming the entity alias and the column stops the click before any form opens.
        IDataEntityProperty pro = entity.findProperty(targetCol);
        if (pro == null) {
            throw new KDBizException(MessageFormat.format(ResManager.loadKDString("实体对象【{0}】中不存在属性【{1}】,请检查元数据是否设计正确。",
                    "DataFetchRuleColMapEdit_0", "occ-ocdbd-formplugin", new Object[0]),
                    entity.getAlias(), targetCol));
        }
        PropTreeBuildOption ops = new PropTreeBuildOption();
        // 枚举字段不设置匹配属性
        if (!(pro instanceof ComboProp)) {
            ops.setMatchedProperty(pro);
        }
        // Primary key fields are kept in the tree, so a source bill's key can also be chosen as
        // the mapped column.
        ops.setIncludePKField(true);
        return ops;
    }

    /**
     * 映射列变化
     * 
     * @param rowIndex
     */
    private void changedSrcCol(int rowIndex) {
        // Only clearing needs work here. When a column is chosen, callBack4SrcCol has already set
        // the derived name and full path.
        String val = (String) this.getValue("srccol", rowIndex);
        if (StringUtils.isEmpty(val)) {
            this.setValue("srccol_name", null, rowIndex);
            this.setValue("fullsrccol", null, rowIndex);
        }
    }

    /**
     * 取值类型切换
     * 
     * @param rowIndex
     */
    private void changeConvertType(int rowIndex) {
        String convertType = (String) getValue("converttype", rowIndex);
        // An empty type clears nothing.
        if (StringUtils.isEmpty(convertType)) {
            return;
        }
        // "0" is the only type that keeps the source column, so only the formula data is cleared.
        // Types "1" to "3" define the value themselves and clear both the source column and the
        // formula data.
        if ("0".equals(convertType)) {
            this.setValue("conditionformula", null, rowIndex);
            this.setValue("fieldformula", null, rowIndex);
            this.setValue("fieldformuladesc", null, rowIndex);
        } else {
            // 原来选择的源字段要置空
            getModel().setValue("srccol", null, rowIndex);
            getModel().setValue("srccol_name", null, rowIndex);
            getModel().setValue("fullsrccol", null, rowIndex);
            this.setValue("conditionformula", null, rowIndex);
            this.setValue("fieldformula", null, rowIndex);
            this.setValue("fieldformuladesc", null, rowIndex);
        }
    }

    /**
     * 源单据实体对象变化，清空原来的映射列，保留字段，更新视图字段值
     */
    private void changedSrcEntity() {
        // The rows are changed directly on the data entity rather than through setValue for each
        // row, so the propertyChanged handlers above do not run for them. updateView at the end
        // makes the grid show the cleared values, and each row falls back to convert type "0".
        final DynamicObject data = this.getModel().getDataEntity(true);
        DynamicObjectCollection mapRows = data.getDynamicObjectCollection("mapentry");
        for (DynamicObject row : mapRows) {
            row.set("srccol", null);
            row.set("fullsrccol", null);
            row.set("srccol_name", null);
            row.set("converttype", "0");
            row.set("conditionformula", null);
            row.set("fieldformula", null);
            row.set("fieldformuladesc", null);
        }
        // Without this, clickFieldFormula would reuse the property tree of the previous source
        // bill.
        this.getPageCache().remove(CACHEKEY_SOURCE_BILL_TREENODE);
        this.getView().updateView("mapentry");
    }

    /**
     * 根据目标单据实体，初始化多选字段，过滤所有的金额类型字段，不包括单价
     */
    private void initSumColComboField() {
        // Only the top-level properties of the destination entity are scanned, not entry fields.
        // Amount fields qualify, unit price fields do not. With no destination bill the list stays
        // empty, and the combo gets no items.
        final List<FieldProp> rootAmountFieldList = new ArrayList<>(16);
        DynamicObject entity = this.getF7Value("destbillentity");
        if (entity != null) {
            MainEntityType targetMainType = ColMapUtil.getMainEntityType(getModel(), "destbillentity");
            for (IDataEntityProperty property : targetMainType.getProperties()) {
                if (property instanceof AmountProp && !(property instanceof PriceProp)) {
                    rootAmountFieldList.add((AmountProp) property);
                }
            }
        }
        this.setComboEdit("sumcol", rootAmountFieldList);
    }

    /**
     * 初始化比较字段集合，只有源单据日期字段，才能做比较字段使用
     */
    private void initCompareFieldComboField() {
        // Only top-level properties of the source entity that are ModifyDateProp are offered.
        // Without a source bill the combo gets an empty item list.
        final List<FieldProp> dateFieldList = new ArrayList<>(16);
        if (this.getF7PKValue("billentity") != null) {
            MainEntityType srcMainType = ColMapUtil.getMainEntityType(getModel(), "billentity");
            for (IDataEntityProperty property : srcMainType.getProperties()) {
                if (property instanceof ModifyDateProp) {
                    dateFieldList.add((ModifyDateProp) property);
                }
            }
        }

        this.setComboEdit("comparefield", dateFieldList);
    }

    /**
     * 用给定字段集合，设置下拉列表对象
     * 
     * @param controlKey
     * @param fieldList
     */
    private void setComboEdit(String controlKey, List<FieldProp> fieldList) {
        // Each item shows "display name(key)" and stores the key. For example, a field with key
        // "amount" and display name "Total" appears as "Total(amount)" and saves "amount".
        final List<ComboItem> comboItemList = new ArrayList<>(16);
        for (FieldProp field : fieldList) {
            String localName = field.getDisplayName().getLocaleValue();
            ComboItem item =
                    new ComboItem(new LocaleString(localName + "(" + field.getName() + ")"), field.getName());
            comboItemList.add(item);
        }

        ComboEdit comboEdit = this.getControl(controlKey);
        comboEdit.setComboItems(comboItemList);
    }

    /**
     * 目标单实体对象发生变化时，自动生成或补充对应字段值
     * 
     * @param isNewCreate
     *            flag
     */
    private void batchCreateMapEntry(boolean isNewCreate) {
        DynamicObject entity = this.getF7Value("destbillentity");
        if (entity == null) {
            return;
        }
        MainEntityType targetMainType = ColMapUtil.getMainEntityType(getModel(), "destbillentity");
        // Maps each field key to its full display name, in field order, after the datatype filters
        // in getDestBillEntityColFieldMap.
        Map<String, String> colFieldMap = this.getDestBillEntityColFieldMap(targetMainType);
        if (isNewCreate) {
            this.getModel().deleteEntryData("mapentry");
        } else {
            // 需要判断是否有源单据
            MainEntityType srcMainType = this.getF7PKValue("billentity") == null ? null
                    : ColMapUtil.getMainEntityType(getModel(), "billentity");
            // 更新名称为标准名称
            // 获取已存在的映射列 colFieldMap中就应该剔除已存在的，剩下的就是需要新增
            final DynamicObjectCollection mapEntryColl =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("mapentry");
            for (DynamicObject mapEntryDynObj : mapEntryColl) {
                String fieldKey = mapEntryDynObj.getString("destcol");
                // Removing each existing key from the map leaves only the missing fields. Example:
                // destination fields a, b, c with saved rows for a and b leaves c, which gets one
                // new row. A row whose destcol is not in the map keeps its old name.
                String fieldName = colFieldMap.remove(fieldKey);
                if (StringUtils.isNotEmpty(fieldName)) {
                    mapEntryDynObj.set("destcol_name", fieldName);
                }
                String srcFieldKey = mapEntryDynObj.getString("srccol");
                if (srcMainType != null && StringUtils.isNotEmpty(srcFieldKey)) {
                    mapEntryDynObj.set("srccol_name", ColMapUtil.getColFullName(srcMainType, srcFieldKey));
                }
            }
        }
        // Nothing is left to append, so no rows are added.
        if (CommonUtils.isNull(colFieldMap)) {
            return;
        }
        // 遍历目标单据主实体的金额字段
        final List<String> rootAmountFieldList = new ArrayList<>(16);
        for (IDataEntityProperty property : targetMainType.getProperties()) {
            if (property instanceof AmountProp) {
                rootAmountFieldList.add(property.getName());
            }
        }

        // 为字段赋值
        final DynamicObjectCollection mapEntryColl =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("mapentry");
        for (Map.Entry<String, String> mapEntry : colFieldMap.entrySet()) {
            // Each appended row starts with convert type "0" and stores both the short key and the
            // full column path of the destination field.
            DynamicObject row = mapEntryColl.addNew();
            row.set("destcol", mapEntry.getKey());
            String fullColKey = ColMapUtil.getFullCol(targetMainType, mapEntry.getKey());
            row.set("fulldestcol", fullColKey);
            row.set("destcol_name", mapEntry.getValue());
            row.set("converttype", "0");
            // 非主实体的金额字段默认勾选汇总
            row.set("issummary", this.getSummaryValue(rootAmountFieldList, targetMainType, fullColKey));
        }
        // 刷新分录视图
        this.getView().updateView("mapentry");
    }

    /**
     * 给定实体字段集合，是否包含指定字段，且字段类型为金额，非主实体，排除单价类型字段
     * 
     * @param rootAmountFieldList
     * @param targetMainType
     * @param destCol
     */
    private boolean getSummaryValue(List<String> rootAmountFieldList, MainEntityType targetMainType, String destCol) {
        // True only when destCol is not among the caller's top-level amount field names and some
        // field of the entity has a full path equal to destCol and is an amount but not a unit
        // price. destCol here is the full path, and the full path of every field is recomputed
        // until one matches.
        boolean isSum = false;
        Map<String, IDataEntityProperty> colMap = targetMainType.getAllFields();
        if (!rootAmountFieldList.contains(destCol)) {
            for (Map.Entry<String, IDataEntityProperty> colEntry : colMap.entrySet()) {
                String fullColKey = ColMapUtil.getFullCol(targetMainType, colEntry.getKey());
                if (fullColKey.equals(destCol) && colEntry.getValue() instanceof AmountProp && !(colEntry.getValue() instanceof PriceProp)) {
                    isSum = true;
                    break;
                }
            }
        }
        return isSum;
    }

    /**
     * 目标单据实体上的所有字段，字段标识和字段全名的映射关系
     */
    private Map<String, String> getDestBillEntityColFieldMap(MainEntityType type) {
        // An entity with no fields yields an empty map, so no rows are generated.
        Map<String, IDataEntityProperty> colMap = type.getAllFields();
        if (colMap.isEmpty()) {
            return new LinkedHashMap<>(0);
        }
        // LinkedHashMap keeps the order of getAllFields, and batchCreateMapEntry appends rows in
        // that same order.
        Map<String, String> colFieldMap = new LinkedHashMap<>(colMap.size());
        List<String> invisibleFieldList = Arrays.asList(INVISIBLEFIELDSTRS);
        Object dataType = this.getValue("datatype");
        for (Map.Entry<String, IDataEntityProperty> mapEntry : colMap.entrySet()) {
            String colKey = mapEntry.getKey();
            String fullColKey = ColMapUtil.getFullCol(type, colKey);
            if (colKey.contains("_lk")) {// 剔除关联关系字段
                continue;
            }
            // Example: with datatype "A", a field whose full path contains "entryentity1" gets no
            // mapping row, even if its short key does not.
            if ("A".equals(dataType) && fullColKey.contains("entryentity1")) {// 【A类型】剔除entryentity1分录字段
                continue;
            }
            if ("B".equals(dataType) && invisibleFieldList.contains(colKey)) {// 【B类型】不可见字段,直接剔除
                continue;
            }
            colFieldMap.put(colKey, ColMapUtil.getColFullName(type, mapEntry.getKey()));
        }
        return colFieldMap;
    }

    /**
     * 取值定义，是公式类型时，弹出公式编辑器，按条件取值时，弹出设计器，常量打开常量选择页面
     */
    private void clickFieldFormula() {
        int row = this.getModel().getEntryCurrentRowIndex("mapentry");
        String targetPropName = (String) this.getModel().getValue("destcol", row);
        MainEntityType targetMainType = ColMapUtil.getMainEntityType(this.getModel(), "destbillentity");
        // 源单树的取值
        String billNodeJson = this.getSourceBillTreeNode();
        if (StringUtils.isEmpty(billNodeJson)) {
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(true);
            MainEntityType srcEntityType = ColMapUtil.getMainEntityType(this.getModel(), "billentity");
            TreeNode billTreeNode = FormTreeBuilder.buildDynamicPropertyTree(srcEntityType, option);
            billNodeJson = this.putSourceBillTreeNode(billTreeNode);
        }
        // 目标实体字段,取值定义-常量要获取基础 字段的基础对象类型
        IDataEntityProperty targetProperty = targetMainType.findProperty(targetPropName);
        String convertType = (String) this.getModel().getValue("converttype", row);
        String formula;
        // "1" opens the formula editor and "2" the condition editor. Each is seeded with the row's
        // stored JSON, or with an empty CRFormula or CRValByConditions when none is stored. "3"
        // picks a constant. Any other type opens nothing.
        switch (convertType) {
            case "1":
                formula = (String) this.getModel().getValue("fieldformula", row);
                if (StringUtils.isEmpty(formula)) {
                    CRFormula crFormula = new CRFormula();
                    formula = SerializationUtils.toJsonString(crFormula);
                }
                this.showFormulaForm(formula, this.getSourceEntityNumber(), billNodeJson, "fieldformuladesc");
                break;
            case "2":
                formula = (String) this.getModel().getValue("fieldformula", row);
                if (StringUtils.isEmpty(formula)) {
                    CRValByConditions valByConditions = new CRValByConditions();
                    formula = SerializationUtils.toJsonString(valByConditions);
                }
                this.showValByConditionForm(formula, billNodeJson, "fieldformuladesc", targetProperty);
                break;
            case "3":
                // Constants can only be picked for basedata and combo destination fields. For
                // other field types nothing opens.
                if (targetProperty instanceof BasedataProp) {
                    CloseCallBack closeCallBack = new CloseCallBack(this, "fieldformuladesc");
                    SelectBasedataValueUtil.showF7List((BasedataProp) targetProperty, this.getView(), closeCallBack);
                } else if (targetProperty instanceof ComboProp) {
                    this.showComboForm((ComboProp) targetProperty, "fieldformuladesc");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开下拉项选择页面
     *
     * @param comboProp
     *            字段
     * @param sourceCtrlKey
     *            回调标识
     */
    private void showComboForm(ComboProp comboProp, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ide_comboitemsselect");
        showParameter.getCustomParams().put("comboProp", this.getComboItems(comboProp));
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private Object getComboItems(ComboProp comboProp) {
        // The items are serialized with a binder that knows the ComboItemsEditPlugin serializer
        // type. The "Items" entry of the resulting map is sent, or the raw item list if that entry
        // is missing.
        List<ValueMapItem> items = comboProp.getComboItems();
        ComboToJsonSerializer comboJson = new ComboToJsonSerializer();
        comboJson.setItems(items);
        // 获取 Items 字典类型，是一个字典的数组
        List<IDataEntityType> dts = new ArrayList<>(16);
        // 添加 Combo类型元数据 KEY 与页面保持一致
        dts.add(OrmUtils.getDataEntityType(ComboItemsEditPlugin.ComboJsonSerializer.class));
        DcJsonSerializer serializer = new DcJsonSerializer(new ListDcxmlBinder(false, dts));
        Map<String, Object> mapCombo = serializer.serializeToMap(comboJson, null);
        return mapCombo.containsKey("Items") ? mapCombo.get("Items") : items;
    }

    /**
     * 打开公式编辑器
     * 
     */
    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        // The formula JSON, the source entity number, the source tree and the function types are
        // passed to the editor. The edited formula returns as a String and is stored by
        // receiveFormula.
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        String funcsXML = this.getFuncsXML();
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 载入按条件取值
     */
    private void showValByConditionForm(String json, String fieldNodes, String sourceCtrlKey,
            IDataEntityProperty targetProperty) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_valbycondition");
        // Seeded with the row's condition JSON. The result comes back as JSON and is checked and
        // converted by receiveValByCondition.
        showParameter.getCustomParams().put("crvalbyconditions", json);
        // 过滤条件按源单实体对象构建
        showParameter.getCustomParams().put("entitynumber", this.getSourceEntityNumber());

        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // 基础资料字段传入基础资料标识
        if (targetProperty instanceof BasedataProp) {
            // Only basedata destinations send their base entity id. Other field types send no such
            // parameter.
            showParameter.getCustomParams().put("baseentityid", ((BasedataProp) targetProperty).getBaseEntityId());
        }
        String funcsXML = this.getFuncsXML();
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 返回源OBJECTTREE的JSON
     * 
     * @return JSON
     */
    private String getSourceBillTreeNode() {
        // Returns whatever the page cache holds under the tree key. An empty value makes
        // clickFieldFormula build and cache a new tree.
        return this.getPageCache().get(CACHEKEY_SOURCE_BILL_TREENODE);
    }

    /**
     * 缓存源单树
     * 
     * @param billTreeNode
     *            源单树对象
     * @return json
     */
    private String putSourceBillTreeNode(TreeNode billTreeNode) {
        // Serializes once and returns the same JSON that was cached, so the caller uses it without
        // reading the cache again.
        String json = SerializationUtils.toJsonString(billTreeNode);
        this.getPageCache().put(CACHEKEY_SOURCE_BILL_TREENODE, json);
        return json;
    }

    /**
     * 取缓存中的functiontypes
     * 
     * @return xml
     */
    private String getFuncsXML() {
        // Built at most once per page cache: the common functions plus the business cloud function
        // groups and types, merged into one set and cached as XML under "functiontypes".
        String funcsXML = this.getPageCache().get("functiontypes");
        if (StringUtils.isEmpty(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.getCommonFuncs();
            FunctionTypes cloudFunc = ConvertFuncLoader.loadBizCloudFuncTypes();
            functionTypes.getFunctionGroups().addAll(cloudFunc.getFunctionGroups());
            functionTypes.getFunctionTypes().addAll(cloudFunc.getFunctionTypes());
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        return funcsXML;
    }

    /**
     * 获取源实体ID - 实体编码
     * 
     * @return 实体编码
     */
    private String getSourceEntityNumber() {
        // The entity number is the "id" value of the selected source bill object. The formula and
        // condition forms and the filter translation all receive it.
        DynamicObject srcEntityDynObj = this.getF7Value("billentity");
        return DynamicObjectUtils.getString(srcEntityDynObj, "id");
    }

    private void doReceiveFieldFormula(String returnData) {
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        // The result is handled according to the converttype of the current row. Every type other
        // than "1" and "3", including "2", is treated as conditional values.
        int row = this.getModel().getEntryCurrentRowIndex("mapentry");
        String convertType = (String) this.getModel().getValue("converttype", row);
        switch (convertType) {
            case "1":
                // 获得公式后接受公式
                this.receiveFormula(returnData);
                break;
            case "3":
                // 常量
                this.receiveConstant(returnData);
                break;
            // 否则 接受条件取值
            default:
                this.receiveValByCondition(returnData);
        }
    }

    private void receiveFormula(String formulaJson) {
        if (StringUtils.isNotEmpty(formulaJson)) {
            // The whole formula JSON is stored, so clickFieldFormula can reopen the editor with
            // it, and the expression description is shown as the row's text.
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            int row = this.getModel().getEntryCurrentRowIndex("mapentry");
            this.getModel().setValue("fieldformula", formulaJson, row);
            this.getModel().setValue("fieldformuladesc", formula.getExprDesc(), row);
        }
    }

    private void receiveConstant(String formulaJson) {
        if (StringUtils.isNotEmpty(formulaJson)) {
            // Unlike receiveFormula, only the expression string is stored, not the JSON it came
            // in.
            CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
            int row = this.getModel().getEntryCurrentRowIndex("mapentry");
            this.getModel().setValue("fieldformula", formula.getExpression(), row);
            this.getModel().setValue("fieldformuladesc", formula.getExprDesc(), row);
        }
    }

    private void receiveValByCondition(String json) {
        if (StringUtils.isNotEmpty(json)) {
            final CRValByConditions valByConditions =
                    SerializationUtils.fromJsonString(json, CRValByConditions.class);
            // 如果条件中有一条含有高级条件，提示后不接收
            List<CRValByCondition> items = valByConditions.getItems();
            // The whole result is rejected if any item carries a non-empty advanced condition
            // expression. The row then keeps its previous values.
            long count = items.stream().filter(
                    obj -> obj.getCondition() != null && StringUtils.isNotEmpty(obj.getCondition().getExpression()))
                    .count();
            if (count > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("按条件取值暂时不支持高级条件设置，请重新配置。",
                        "DataFetchRuleColMapEdit_1", "occ-ocdbd-formplugin", new Object[0]));
                return;
            }
            final JSONArray jsonArray = new JSONArray(items.size());
            // 构建取值映射列，条件按源单实体构建
            MainEntityType srcEntityType = ColMapUtil.getMainEntityType(getModel(), "billentity");
            // Items lacking a formula expression or a condition are skipped. Example: three items
            // with one missing its formula give a two-element array.
            for (CRValByCondition crvCondition : items) {
                String formulaExpression =
                        crvCondition.getFormula() == null ? null : crvCondition.getFormula().getExpression();
                CRCondition condition = crvCondition.getCondition();
                if (StringUtils.isNotEmpty(formulaExpression) && condition != null) {
                    JSONObject jsonObj = new JSONObject();
                    // Each kept item becomes an object holding the filter condition translated to
                    // a QFilter on the source entity, its full filter text, the formula expression
                    // and the item's ifconstant value.
                    QFilter filter = FilterConditionUtil.translateInfoSqlFilter(this.getSourceEntityNumber(),
                            condition.getFilterCondition());
                    jsonObj.put("qfilter", filter);
                    jsonObj.put("filterstr", condition.buildFullFormula(srcEntityType));
                    jsonObj.put("formula", formulaExpression);
                    jsonObj.put("ifconstant", crvCondition.getIfconstant());
                    jsonArray.add(jsonObj);
                }
            }
            // If no item qualifies, the row is left unchanged. Otherwise the raw JSON is stored so
            // the editor can reopen it, and the built array is stored as the condition formula.
            if (!jsonArray.isEmpty()) {
                int row = this.getModel().getEntryCurrentRowIndex("mapentry");
                this.getModel().setValue("fieldformula", json, row);
                this.getModel().setValue("fieldformuladesc", valByConditions.getDescription(), row);
                this.getModel().setValue("conditionformula", jsonArray.toJSONString(), row);
            }
        }
    }
}
