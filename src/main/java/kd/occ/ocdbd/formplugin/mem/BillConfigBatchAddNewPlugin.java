/*
 * Runs a batch-create page that saves one ocdbd_billconfig record for each chosen leaf expense
 * type, and every record gets the same field display and required settings. When data is bound, it
 * fills the field entry from enabled ocdbd_fieldname records, builds a multi-select tree of
 * enabled expense types and applies fixed display and required rules by field number. The select
 * button copies checked tree nodes into the selected-expense-type entry and merges them with rows
 * already there, and the remove button deletes the rows selected in the grid. Save builds the
 * bills from both entries and runs the "save" operation, and save-and-new also clears the
 * selection and resets the field flags.
 */
package kd.occ.ocdbd.formplugin.mem;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>
 * Title:费用类型单据配置(参数配置)-批量新增插件
 * </p>
 * <p>
 * Description: ”保存并新建“提示”保存成功“，仅保存当前页面的数据
 * </p>
 * <p>
 * ”保存“提示”保存成功“
 * </p>
 */
public class BillConfigBatchAddNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
		CellClickListener {
	Log log = LogFactory.getLog(BillConfigBatchAddNewPlugin.class);
	protected final static String TOOLBARAP = "toolbarap";
	protected final static String BTN_SELECT = "btnselect";
	protected final static String BTN_REMOVE = "btnremove";
	protected final static String BTN_SAVE = "btnsave";
	protected final static String BTN_SAVEANDNEW = "btnsaveandnew";
	protected final static String TREE_EXPENSETYPE = "tree_expensetype";
	protected final static String ROOTNODE_ID = "rootNode_expensetype";
	protected static String SELECTED_EXPENSETY_ENTRY = "selectedexpensetyentry";
	protected static String FIELD_ENTRY = "fieldentry";
	protected final static String PARENTID = "parentid";
	protected final static String ISDISPLAY = "isdisplay";
	protected final static String ISREQUIRED = "isrequired";
	protected final static String COSTEXECUTE = "costexecute";
	/**
	 * POSITIVE and NOTREQUIRED are written as strings only by propertyChanged, and the other
	 * methods write Boolean values to the same two fields.
	 */
	protected final static String POSITIVE = "1";
	protected final static String NOTREQUIRED = "0";
	/**
	 * This is the same entry key as FIELD_ENTRY, and both constants are used for the field entry.
	 */
	protected final static String ENTRY = "fieldentry";
	protected final static String FIELDNAME = "fieldname";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		case COSTEXECUTE:
			// When costexecute becomes true, the loop finds the first field-entry row whose
			// fieldname record has this fixed primary key, marks it displayed and not required,
			// refreshes the view and stops.
			if (getModel().getValue(COSTEXECUTE).equals(Boolean.TRUE)) {
				DynamicObjectCollection doc = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY);
				if (doc != null && doc.size() > 0) {
					for (int i = 0; i < doc.size(); i++) {
						if (((DynamicObject) doc.get(i).get(FIELDNAME)).getPkValue().equals(1170278516663598080L)) {
							doc.get(i).set(ISDISPLAY, POSITIVE);
							doc.get(i).set(ISREQUIRED, NOTREQUIRED);
							getView().updateView();
							break;
						}
					}
				}

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar item clicks go to itemClick for the two save buttons, plain button clicks go to
		// click for select and remove, and row clicks on the selected entry go to entryRowClick.
		this.addItemClickListeners(TOOLBARAP);
		this.addClickListeners(BTN_SELECT, BTN_REMOVE);
		EntryGrid grid= this.getView().getControl(SELECTED_EXPENSETY_ENTRY);
		grid.addRowClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The field entry has to be loaded before setDateMustInputAndShow runs, because that
		// method walks those rows and enables or locks cells by row index.
		loadFieldentry(getModel());
		buildTree_expensetype(getModel());
		getView().updateView(FIELD_ENTRY);
		setDateMustInputAndShow();
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String eventKey = evt.getItemKey();
		if (BTN_SAVE.equals(eventKey)) {
			this.btnSave_click(evt);
		}
		if (BTN_SAVEANDNEW.equals(eventKey)) {
			this.btnSaveAndNew_click(evt);
		}
	}

	@Override
	public void click(EventObject evt) {
		String eventKey = ((Control) evt.getSource()).getKey();
		if (BTN_SELECT.equals(eventKey)) {
			btnSelect_click(evt);
		}
		if (BTN_REMOVE.equals(eventKey)) {
			btnRemove_click(evt);
		}
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		
	}

	@Override
	public void cellDoubleClick(CellClickEvent event) {
	}

	/**
	 * Forces values and locks cells by the lowercased field number, and rows with any other number
	 * are left untouched. Begin and end date rows become hidden and not required with both cells
	 * editable. Expense-type and write-off-name rows become shown and required with both cells
	 * locked. Item model, class, brands and assist unit rows become not required with that cell
	 * locked. The amount row becomes shown and required with both cells locked.
	 */
	private void setDateMustInputAndShow() {
		DynamicObjectCollection rows = getModel().getEntryEntity(FIELD_ENTRY);
		int rowIndex = 0;
		// rowIndex goes up for every row, including rows whose fieldname is not a DynamicObject,
		// so it stays equal to the grid row number used by setEnable.
		for (DynamicObject row : rows) {
			Object fieldname = row.get(FIELDNAME);
			if (fieldname instanceof DynamicObject) {
				String number = ((DynamicObject) fieldname).getString("number").toLowerCase();

				if ("entrybegindate".equals(number) || "entryenddate".equals(number) || "entryexpensetype".equals(number)
						|| "entrywriteoffname".equals(number)) {

					// Example: a number of "EntryEndDate" lowercases to "entryenddate", so isDate
					// is true, both flags are set false and both cells stay editable.
					boolean isDate = "entrybegindate".equals(number) || "entryenddate".equals(number);

					row.set(ISDISPLAY, isDate ? Boolean.FALSE : Boolean.TRUE);
					row.set(ISREQUIRED, isDate ? Boolean.FALSE : Boolean.TRUE);

					getView().setEnable(isDate ? Boolean.TRUE : Boolean.FALSE, rowIndex, new String[] { ISDISPLAY });
					getView().setEnable(isDate ? Boolean.TRUE : Boolean.FALSE, rowIndex, new String[] { ISREQUIRED });
				} else if ("iteminfomodel".equals(number) || "itemclass".equals(number) || "itembrands".equals(number)
						|| "assistunit".equals(number)) {

					row.set(ISREQUIRED, Boolean.FALSE);
					getView().setEnable(false, rowIndex, new String[] { ISREQUIRED });
				} else if ("amount".equals(number)) {
					row.set(ISDISPLAY, Boolean.TRUE);
					row.set(ISREQUIRED, Boolean.TRUE);
					getView().setEnable(Boolean.FALSE, rowIndex, new String[] { ISDISPLAY, ISREQUIRED });
				}
			}
			++rowIndex;
		}

		getView().updateView(FIELD_ENTRY);
	}

	/**
	 * 创建树形 - 费用类型
	 */
	private void buildTree_expensetype(IDataModel model) {
		// The root has an empty parent id and the fixed id ROOTNODE_ID, which btnSelect_click
		// later removes from the checked ids.
		TreeNode rootNode = new TreeNode("", ROOTNODE_ID, ResManager.loadKDString("费用类型", "BillConfigBatchAddNewPlugin_0",
				"occ-ocdbd-formplugin", new Object[0]), true);
		rootNode.setIsOpened(true);
		TreeView tree_expensetypeView = this.getControl(TREE_EXPENSETYPE);
		tree_expensetypeView.setMulti(true);
		tree_expensetypeView.addNode(rootNode);
		this.addNodes_expensetype(tree_expensetypeView, rootNode);
	}

	/**
	 * 加载费用类型
	 */
	private void addNodes_expensetype(TreeView treeView, TreeNode rootNode) {
		// Loads enabled expense types sorted by longnumber and then level, so a parent is normally
		// read before its children. nodeMap links each id to its node so a child can find its
		// parent. Example: if parent "100" was loaded earlier, a record with parent.id "100" goes
		// under it, and if that parent was not loaded (disabled or missing), the record goes under
		// the root.
		QFilter filter = new QFilter("enable", "=", "1");
		StringBuilder selector = new StringBuilder();
		selector.append("id,");
		selector.append("number,");
		selector.append("longnumber,");
		selector.append("name,");
		selector.append("parent,");
		selector.append("parent.id");
		Map<String, TreeNode> nodeMap = new HashMap<>();
		nodeMap.put(ROOTNODE_ID, rootNode);
		DynamicObject[] documents = BusinessDataServiceHelper.load("ocdbd_expensetype", selector.toString(),
				new QFilter[] { filter }, " longnumber asc,level asc");
		// With no enabled records the root keeps no children.
		if (documents == null || documents.length == 0) {
			return;
		}
		for (int i = 0; i < documents.length; i++) {
			DynamicObject info = documents[i];
			String parentId = info.getString("parent.id");
			String id = info.getString("id");
			String name = info.getString("name");
			String longNumber = info.getString("longnumber");
			if (parentId == null || !nodeMap.containsKey(parentId)) {
				parentId = ROOTNODE_ID;
			}
			TreeNode newNode = new TreeNode(parentId, id, name);
			newNode.setLongNumber(longNumber);
			newNode.setData(info);
			newNode.setIsOpened(true);
			TreeNode parentNode = nodeMap.get(parentId);
			parentNode.addChild(newNode);
			nodeMap.put(id, newNode);
		}
	}

	/**
	 * storeBill runs first, so if it throws, the tip is not shown and nothing is reset. Field rows
	 * are kept, but their flags are cleared and then the fixed rules are applied again, so locked
	 * fields get their forced values back.
	 */
	private void btnSaveAndNew_click(ItemClickEvent evt) {
		this.storeBill();
		this.getView().showTipNotification(
				ResManager.loadKDString("保存成功。", "BillConfigBatchAddNewPlugin_1", "occ-ocdbd-formplugin", new Object[0]));
		getModel().deleteEntryData(SELECTED_EXPENSETY_ENTRY);
		int rowCount = getModel().getEntryRowCount(FIELD_ENTRY);
		for (int i = rowCount - 1; i >= 0; i--) {
			DynamicObject row = getModel().getEntryRowEntity(FIELD_ENTRY, i);
			row.set(ISDISPLAY, Boolean.FALSE);
			row.set(ISREQUIRED, Boolean.FALSE);
		}
		setDateMustInputAndShow();
	}

	private void btnSave_click(ItemClickEvent evt) {
		this.storeBill();
		this.getView().showTipNotification(
				ResManager.loadKDString("保存成功。", "BillConfigBatchAddNewPlugin_1", "occ-ocdbd-formplugin", new Object[0]));
	}

	/**
	 * Needs at least one selected row. Only leaf rows with a non-null id become bills, and each
	 * bill gets its own copy of the field settings from storeEntry. If every selected row is a
	 * non-leaf, the list stays empty and invokeOperation throws its empty-data error.
	 */
	private void storeBill() {
		int rowCount = getModel().getEntryRowCount(SELECTED_EXPENSETY_ENTRY);
		if (rowCount == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择费用类型。", "BillConfigBatchAddNewPlugin_2",
					"occ-ocdbd-formplugin", new Object[0]));
		}
		List<DynamicObject> billList = new ArrayList<>();
		for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
			DynamicObject row = getModel().getEntryRowEntity(SELECTED_EXPENSETY_ENTRY, rowIndex);
			String expensetypeId = row.getString("expensetypeid");
			String expensetypeName = row.getString("expensetypename");
			boolean isleaf = row.getBoolean("isleaf");
			if (isleaf && expensetypeId != null) {
				DynamicObject billConfigInfo = BusinessDataServiceHelper.newDynamicObject("ocdbd_billconfig");
				// The expense type is a new object with only id, number and name set, and it is
				// attached to the bill as its reference.
				DynamicObject expensetypeInfo = BusinessDataServiceHelper.newDynamicObject("ocdbd_expensetype");
				expensetypeInfo.set("id", expensetypeId);
				// expensetypenumber holds the long number that btnSelect_click stored after
				// replacing '!' with '.'.
				expensetypeInfo.set("number", row.getString("expensetypenumber"));
				expensetypeInfo.set("name", expensetypeName);
				billConfigInfo.set("expensetype", expensetypeInfo);
				billConfigInfo.set("costexecute", row.getBoolean("costexecute"));
				billConfigInfo.set("enable", "1");
				this.storeEntry(billConfigInfo);
				billList.add(billConfigInfo);
			}
		}
		invokeOperation(billList.toArray(new DynamicObject[0]), "save");
	}

	/**
	 * 执行单据操作
	 */
	private OperationResult invokeOperation(DynamicObject[] objs, String operation) throws KDBizException {
		// Takes the entity name from the first object, so every object passed in should be of that
		// type. A null or empty array throws before anything is submitted.
		if (objs == null || objs.length == 0) {
			throw new KDBizException(ResManager.loadKDString("数据为空，操作失败。", "BillConfigBatchAddNewPlugin_3",
					"occ-ocdbd-formplugin", new Object[0]));
		}
		// 执行数据提交
		OperationResult result = OperationServiceHelper.executeOperate(operation, objs[0].getDataEntityType().getName(),
				objs, OperateOption.create());
		// 如果提交失败
		if (!result.isSuccess()) {
			// On failure, all validation messages are joined with no separator. If there are none,
			// only the operation message is thrown, otherwise the text is "message - details".
			StringBuilder sb = new StringBuilder();
			List<ValidateResult> validResultList = result.getValidateResult().getValidateErrors();
			for (ValidateResult validation : validResultList) {
				validation.getAllErrorInfo().forEach(info -> {
					sb.append(info.getMessage());
				});
			}
			if (sb.length() == 0) {
				throw new KDBizException(result.getMessage());
			} else {
				throw new KDBizException(MessageFormat.format("{0} - {1}", result.getMessage(), sb));
			}
		}
		return result;
	}

	private void storeEntry(DynamicObject billConfigInfo) {
		// Copies every field-entry row except rows with no fieldname or with the number
		// "entrywriteoff". seq is the source index plus one, so skipped rows leave gaps: if index
		// 1 is skipped, the saved seqs are 1, 3, 4.
		DynamicObjectCollection entries = (DynamicObjectCollection) billConfigInfo.get("billconfigentry");
		int rowCount = getModel().getEntryRowCount(FIELD_ENTRY);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject row = getModel().getEntryRowEntity(FIELD_ENTRY, i);
			DynamicObject selectInfo = (DynamicObject) row.get(FIELDNAME);
			if(selectInfo==null || "entrywriteoff".equals(selectInfo.getString("number"))) {
				continue;
			}
			DynamicObject entry = entries.addNew();
			entry.set("seq", i + 1);
			entry.set("fieldname", selectInfo);
			entry.set("isdisplay", row.getBoolean("isdisplay"));
			entry.set("isrequired", row.getBoolean("isrequired"));
			entry.setParent(billConfigInfo);
		}
	}

	/**
	 * The selection needs at least one checked node, and the root id is dropped from it. Ids
	 * already in the entry are added to the selection so existing rows survive, and their old rows
	 * are kept by id. The entry is then cleared and rebuilt from one query sorted by longnumber,
	 * so rows are replaced rather than appended and an id appears once.
	 */
	private void btnSelect_click(EventObject evt) {
		TreeView tree_expensetypeView = this.getControl(TREE_EXPENSETYPE);
		List<String> selectNodeIds = tree_expensetypeView.getTreeState().getSelectedNodeId();
		if (selectNodeIds == null || selectNodeIds.size() == 0) {
			throw new KDBizException(ResManager.loadKDString("请选择要添加的费用类型。", "BillConfigBatchAddNewPlugin_4",
					"occ-ocdbd-formplugin", new Object[0]));
		}
		selectNodeIds.removeIf(id -> {
			return id.equals(ROOTNODE_ID);
		});
		// 计算已有分录中的节点ID
		int rowCount = getModel().getEntryRowCount(SELECTED_EXPENSETY_ENTRY);
		Map<String,DynamicObject> oldRowMap=new HashMap<>(rowCount);
		for (int i = 0; i < rowCount; i++) {
			DynamicObject row = getModel().getEntryRowEntity(SELECTED_EXPENSETY_ENTRY, i);
			String id = row.getString("expensetypeid");
			if (id != null && !selectNodeIds.contains(id)) {
				selectNodeIds.add(id);
			}
			oldRowMap.put(id, row);
		}
		getModel().deleteEntryData(SELECTED_EXPENSETY_ENTRY);
		// 设置过滤条件
		QFilter[] filters = new QFilter[2];
		List<Long> idgroups = new ArrayList<Long>(selectNodeIds.size());
		for (int i = 0; i < selectNodeIds.size(); i++) {
			// Null or blank ids are skipped, and every other id is parsed as a long for the "in"
			// filter.
			if (selectNodeIds.get(i) != null && !selectNodeIds.get(i).trim().equals("")) {
				idgroups.add(Long.parseLong(selectNodeIds.get(i)));
			}
		}
		filters[0] = new QFilter("id", "in", idgroups);
		StringBuilder selector = new StringBuilder();
		selector.append("id,");
		selector.append("number,");
		selector.append("longnumber,");
		selector.append("name,");
		selector.append("parent,");
		selector.append("parent.id,");
		selector.append("isleaf");
		// 查询已有数据
		DynamicObject[] documents = BusinessDataServiceHelper.load("ocdbd_expensetype", selector.toString(), filters,
				" longnumber asc");
		// The entry was cleared above, so if the query returns nothing the entry stays empty.
		if (documents == null || documents.length == 0) {
			return;
		}
		for (int i = 0; i < documents.length; i++) {
			DynamicObject expensetype = documents[i];
			String longNumber = expensetype.getString("longnumber");
			// Example: a longnumber of "01!02" is stored as "01.02".
			if(longNumber!=null) {
				longNumber=longNumber.replace('!', '.');
			}
			int newRowIndex = getModel().createNewEntryRow(SELECTED_EXPENSETY_ENTRY);
			getModel().setValue("expensetypeid", expensetype.getPkValue(), newRowIndex);
			getModel().setValue("expensetypename", expensetype.get("name"), newRowIndex);
			getModel().setValue("parentid", expensetype.get("parent.id"), newRowIndex);
			getModel().setValue("isleaf", expensetype.get("isleaf"), newRowIndex);
			getModel().setValue("expensetypenumber", longNumber, newRowIndex);
			// Only rows that were in the entry before this click keep their old costexecute value,
			// and newly added types get the default.
			if(oldRowMap.containsKey(expensetype.getPkValue().toString())) {
				DynamicObject oldRow = oldRowMap.get(expensetype.getPkValue().toString());
				getModel().setValue("costexecute", oldRow.get("costexecute"), newRowIndex);
			}
			 
		}

	}

	/**
	 * Deletes the grid-selected rows, and throws when no row is selected.
	 */
	private void btnRemove_click(EventObject evt) {
		
		EntryGrid list =  this.getView().getControl(SELECTED_EXPENSETY_ENTRY);
		int[] rowIndexes = list.getSelectRows();
		if (rowIndexes == null || rowIndexes.length == 0) {
			throw new KDBizException(
					ResManager.loadKDString("请选择要移除的行。", "BillConfigBatchAddNewPlugin_5", "occ-ocdbd-formplugin", new Object[0]));
		}

		// 从后向前移除选择的行
		for (int i = rowIndexes.length - 1; i >= 0; i--) {
			int rowIndex = rowIndexes[i];
			getModel().deleteEntryRow(SELECTED_EXPENSETY_ENTRY, rowIndex);
		}
		getView().updateView(SELECTED_EXPENSETY_ENTRY);
	}

	private void loadFieldentry(IDataModel model) {
		// Any non-null costexecute value skips loading, so rows are added only while that value is
		// unset.
		Object costExecute = getModel().getValue(COSTEXECUTE);
		if (costExecute != null)
			return;
		QFilter filter = new QFilter("enable", "=", "1");
		StringBuilder selector = new StringBuilder();
		selector.append("id,");
		selector.append("number,");
		selector.append("name");
		// Fields are read in sequence order, and the "entrywriteoff" record is left out, the same
		// way storeEntry leaves it out.
		DynamicObject[] documents = BusinessDataServiceHelper.load("ocdbd_fieldname", selector.toString(),
				new QFilter[] { filter }, " sequence asc");
		if (documents == null || documents.length == 0) {
			return;
		}
		for (int i = 0; i < documents.length; i++) {
			DynamicObject fieldNameInfo = documents[i];
			if(fieldNameInfo==null || "entrywriteoff".equals(fieldNameInfo.getString("number"))) {
				continue;
			}
			int newRowIndex = model.createNewEntryRow(FIELD_ENTRY);
			DynamicObject row = model.getEntryRowEntity(FIELD_ENTRY, newRowIndex);
			row.set(FIELDNAME, fieldNameInfo);
		}
	}
}
