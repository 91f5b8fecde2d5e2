/*
 * Shows an item list beside a tree of item classes, and the user picks the class standard for that
 * tree from a combo box. afterBindData loads the allowed standards through getComData, fills the
 * combo and, when needed, rebuilds the tree. refreshNode and getTreeChildren then build tree nodes
 * and add an "unclassified" node under the root. setFilter turns the focused node, plus the last
 * business filter button pressed, into list filters through genRefreshFilter and
 * setCustomQfilters. The methods share state through the page cache: "createOrg", "isOpenAll",
 * "standard" and the business filter key. Changing the standard or the use org rebuilds the tree
 * and clears the cached tree-search keys.
 */
package kd.occ.ocdbd.formplugin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.pagemodel.OcdbdItemInfo;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.F7Utils;

/**
 * 物料分组标准列表插件
 *
 */
public class GroupClassStandardList extends StandardTreeListPlugin {
	private static Log logger = LogFactory.getLog(GroupClassStandardList.class);
	/**
	 * Id of the tree root: genRefreshFilter adds no class filter for it, getTreeChildren swaps it
	 * for parent 0, and classes without a parent get it as their parent id.
	 */
	public final static String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	public final static String PROP_STANDARDLST="cmbstandardlst";
	/**
	 * Id of the synthetic "unclassified" node: refreshNode gives it no children, treeNodeClick
	 * ignores it, and genRefreshFilter matches items with class id 0 or no class entry.
	 */
	private final static String NO_GROUP = "0";
	private final static String NODE_NAME_UNKNOWN = ResManager.loadKDString("未分类", "GroupClassStandardList_0", "occ-ocdbd-formplugin",
			new Object[0]);

	public static final String PROP_ID = "id";
	public static final String PROP_PARENT = "parent";
	public static final String PROP_GROUP = "group";
	public static final String PROP_LONGNUMBER = "longnumber";
	/**
	 * Field name looked for in the filter panel's custom filters to find the chosen use org.
	 */
	private final static String USEORG_FIELDNAME = "useorg.id";

	public final static String OP_OPEN = "btn_open";
	public static final String CP_GROUPSTANDARD = "groupStandard";


	
	/**
	 * Page-cache key holding the last of all / mycommonuse / myattention; afterDoOperation writes
	 * it and setCustomQfilters reads it.
	 */
	private static final String BUSINESSFILTER = "businessfilter";
	private static final String FILTERKEY_ALL = "all";
	private static final String FILTERKEY_MYCOMMONUSE = "mycommonuse";
	private static final String FILTERKEY_MYATTENTION = "myattention";
	private static final String BTN_ADDATTENTION = "addattention";
	private static final String BTN_ADDCOMMONUSE = "addcommonuse";
	private static final String BTN_DELETEATTENTION = "deleteattention";
	private static final String BTN_DELETECOMMONUSE = "deletecommonuse";

	/**
	 * 禁用TreeList内置的过滤框
	 * @param e
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// Cancelling the event drops the built-in tree filter box, so setFilter alone decides the
		// list conditions.
		e.setCancel(true);
	}


	/**
	 * 确保在画面打开时候下拉列表能够设定值
	 * 
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		// Runs only while the combo has no value, so later binds keep the standard the user
		// already chose.
		if(this.getModel().getValue(PROP_STANDARDLST)==null) {
			ListShowParameter param = (ListShowParameter) getView().getFormShowParameter();
			List<Map<String, Object>> standardLists = getComData();
			this.setComboEdit(standardLists);
			String groupStandard = "";
			if (param.getCustomParam(CP_GROUPSTANDARD) != null&&StringUtils.isNotBlank(param.getCustomParam(CP_GROUPSTANDARD).toString())) {
				groupStandard = param.getCustomParam(CP_GROUPSTANDARD).toString();
			}
			// Standard id "1" is the fallback whenever no other standard can be chosen.
			String defGroupStandard = "1";
			List<String> standardIds = new ArrayList<String>();
			if (!CommonUtils.isNull(standardLists)) {
				for (Map<String, Object> standardMap : standardLists) {
					standardIds.add(standardMap.get(PROP_ID).toString());
				}
			}
			// No standard is available, so the tree is reset to a bare root, the combo gets "1",
			// and clicking the root loads its children.
			if (CommonUtils.isNull(standardIds)) {
				TreeView treeView = getTreeListView().getTreeView();
				TreeNode root = getTreeModel().createRootNode();
				if (root == null) {
					treeListView.refreshTreeView();
				} else {
					treeListView.getTreeView().deleteAllNodes();
					treeView.addNode(root);
					this.getModel().setValue(PROP_STANDARDLST, defGroupStandard);
					getView().updateView(PROP_STANDARDLST);
					treeView.treeNodeClick("", root.getId());
				}
				return;
			}
			// If "1" is not among the loaded standards, the first id returned by getComData
			// replaces any custom parameter. For example, ids [5, 7] with parameter "7" give "5".
			if (!standardIds.contains(defGroupStandard)) {
				groupStandard = standardIds.get(0);
			}
			// This overrides the value setComboItems set while filling the combo.
			if(!StringUtils.isBlank(groupStandard)) {
				this.getModel().setValue(PROP_STANDARDLST, groupStandard);
			}
			else {
				this.getModel().setValue(PROP_STANDARDLST, defGroupStandard);
			}
			getView().updateView(PROP_STANDARDLST);

			
			//分类标准不是默认值时，重建树
			if (groupStandard != null&&!groupStandard.equals(defGroupStandard)) {
				TreeView treeView = getTreeListView().getTreeView();
				TreeNode root = getTreeModel().createRootNode();
				if (root == null) {
					treeListView.refreshTreeView();
				} else {
					treeListView.getTreeView().deleteAllNodes();
					treeView.addNode(root);
				}
			}
		}
		
	}

	/**
	 * 根据选中的树节点生成列表过滤条件，根节点返回null
	 * @param nodeId
	 * @return
	 */
	private QFilter genRefreshFilter(String nodeId) {
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		Object value =  this.getModel().getValue(PROP_STANDARDLST);
		//类型是字符串
		long classStandardId = 1L;
		if(!CommonUtils.isNull(value)) {
			classStandardId = Long.parseLong(value.toString());
		}
		getPageCache().put("standard", String.valueOf(classStandardId));
		
		// The root, or no focus at all, adds no class filter, so the whole list shows.
		if (ROOTNODEID.equals(nodeId) || nodeId == null) { // 如果点击的是根节点则返回空，始终看全部
			return null;
		} else if (NO_GROUP.equals(nodeId)) {
			//未分类没有下级，不需要考虑是否展开下级
			QFilter qFilter = new QFilter(OcdbdItemInfo.Q_EF_goodsclasssid, QCP.equals,0L);
			// Unclassified means a class id of 0 or no itemclassentity row at all.
			qFilter.or(String.join(".", "itemclassentity", "id"),"is null",null);
			return qFilter;
		} else {
			QFilter itemClassFilter = new QFilter(OcdbdItemInfo.Q_EF_classstandardid, QCP.equals,classStandardId);
			// 如果是查找界面
			boolean iscontainlower = true;
			// Only lookup views honour the iscontainlower checkbox; ordinary lists always include
			// subclasses.
			if (param.isLookUp()) {
				iscontainlower = (Boolean) this.getModel().getValue("iscontainlower");
			}
			// Class node ids are numeric, so parseLong works for every node except the root and
			// unclassified, which are handled above.
			long classId = Long.parseLong(nodeId);
			if (iscontainlower) { //包含下级分类
				// For example, non-leaf class 100 with subclasses 101 and 102 gives an "in" filter
				// over [100, 101, 102].
				List<Long> groupIds = queryGroupsByGroupId("mdr_item_class", classStandardId, classId);
				QFilter filter = new QFilter(OcdbdItemInfo.Q_EF_goodsclasssid, QCP.in, groupIds);
				itemClassFilter = itemClassFilter.and(filter);
			} else {
				QFilter filter = new QFilter(OcdbdItemInfo.Q_EF_goodsclasssid, QCP.in, classId);
				itemClassFilter = itemClassFilter.and(filter);
			}
			return itemClassFilter;
		} 
	}

	/**
	 * 查询分类自身及其所有下级分类的ID
	 * 
	 * @param entity
	 * @param standardId
	 * @param id
	 * @return 返回一个物料分类的IDlist
	 */
	private List<Long> queryGroupsByGroupId(String entity,long standardId, long id) {
		// Id 0 gives an empty list, so the caller's "in" condition matches nothing.
		if(id==0) {
			return new ArrayList<>(0);
		}
		List<Long> list = new ArrayList<>();
		DynamicObject queryOne = QueryServiceHelper.queryOne(entity, PROP_LONGNUMBER+","+"isleaf", new QFilter[] { new QFilter(PROP_ID, QCP.equals, id) });
		if(queryOne==null) {
			return new ArrayList<>(0);
		}
		// A leaf has no descendants, so one lookup is enough and the range query is skipped.
		if(queryOne.getBoolean("isleaf")) {//叶子节点只返回自身
			list.add(id);
			return list;
		}
		String longnumber = queryOne.getString(PROP_LONGNUMBER);
		// Descendants are found by long-number prefix: "01.02" matches "01.02.03" but not
		// "01.020", because the dot must follow the prefix.
		QFilter longNumberFilter = new QFilter(PROP_LONGNUMBER, QCP.like, longnumber + ".%");
		list.add(id);
		// Restricts the descendants to the same standard as the clicked class.
		QFilter standardFilter = new QFilter("standard", QCP.equals ,standardId);
		QFilter[] qFilters = { longNumberFilter,standardFilter};
		ORM orm = ORM.create();
		// try-with-resources closes the DataSet even if iteration throws.
		try (DataSet ds = orm.queryDataSet(GroupClassStandardList.class.getName(), entity, PROP_ID, qFilters)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (row.getString(PROP_ID) != null) {
					list.add(row.getLong(PROP_ID));
				}
			}
		}
		return list;

	}

	private List<Map<String, Object>> getComData() {
        // filterContainerSearchClick writes "createOrg"; it stays null until a use org is chosen
        // in the filter panel.
        String createOrg =  this.getPageCache().get("createOrg");//由过滤面板的使用组织写入缓存
		QFilter enableFilter = F7Utils.getEnableFilter();
		QFilter authorizedFilter = null;
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		String defGroupStandard = "";
		if (param.getCustomParam(CP_GROUPSTANDARD) != null&&StringUtils.isNotBlank(param.getCustomParam(CP_GROUPSTANDARD).toString())) {
			defGroupStandard = param.getCustomParam(CP_GROUPSTANDARD).toString();
		}
		// Self-run item forms, and lists opened with goodsbelong "1", are pinned to standard 1.
		boolean isSelfRun="ocdbd_selfruniteminfo".equals(param.getBillFormId());
		if("1".equals(param.getCustomParam("goodsbelong"))){
			isSelfRun = true;
		}
		if(isSelfRun){
			defGroupStandard = "1";
		}
		// With no pinned standard, the standards are limited to those the use org may see. Before
		// any org is chosen, only the enable and scope conditions apply.
		if (StringUtils.isBlank(defGroupStandard)) {
			if (createOrg != null) {
				authorizedFilter = BaseDataServiceHelper.getBaseDataFilter("bd_goodsclassstandard",
						Long.parseLong(createOrg));
			}
		} else {
			// A pinned standard loads that one id only; the custom parameter must parse as a long.
			authorizedFilter = new QFilter("id", QCP.equals, Long.parseLong(defGroupStandard));
		}
		// Keeps only standards whose scope text contains "0".
		enableFilter = enableFilter.and(new QFilter("scope", QCP.like, "%0%"));
		QFilter[] qFilters = authorizedFilter == null ? new QFilter[] { enableFilter }
				: new QFilter[] { enableFilter, authorizedFilter };
		Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bd_goodsclassstandard",String.join(",",PROP_ID,"number","name","ispreset"), qFilters);
		if (bizMap != null && !bizMap.isEmpty()) {
			List<Map<String, Object>> listStandard = new ArrayList<Map<String, Object>>(bizMap.size());
			for (Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
				DynamicObject dyStandard = entry.getValue();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(PROP_ID, dyStandard.get(PROP_ID).toString());
				map.put("name", dyStandard.get("name").toString());
				// ispreset becomes the string "1" or "0", which setComboItems compares against.
				map.put("ispreset", dyStandard.getBoolean("ispreset") ? "1" : "0");
				listStandard.add(map);
			}
			return listStandard;
		} else {
			return new ArrayList<>(0);
		}

	}

	private void setComboEdit(List<Map<String, Object>> orgDataList) {
		ComboEdit combo = (ComboEdit) this.getView().getControl(PROP_STANDARDLST);
		// setComboItems also sets the combo's model value as a side effect, so calling this both
		// fills and selects.
		setComboValue(combo, setComboItems(orgDataList));

	}


	/**
	 * 给ComboEdit插入数据，支持下拉option框
	 * @param comboEdit
	 * @param value
	 */
	private void setComboValue(ComboEdit comboEdit, Map<String, LocaleString> value) {
		List<ComboItem> comboItems = new ArrayList<ComboItem>(16);
		for (Entry<String, LocaleString> entry : value.entrySet()) {
			ComboItem item = new ComboItem();
			item.setValue(entry.getKey());
			item.setCaption(entry.getValue());
			comboItems.add(item);
		}
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * 给map下拉列表设定对应的值
	 * @param orgModelList
	 * @return
	 */
	private Map<String, LocaleString> setComboItems(List<Map<String, Object>> orgModelList) {
		Map<String, LocaleString> comboItems = new HashMap<String, LocaleString>(16);
		if (!CommonUtils.isNull(orgModelList)) {
			Object standardId = 1;
			boolean isPreset = false;
			// The first preset standard found becomes the selection; if none is preset, the first
			// entry in the list is chosen. An empty list returns an empty map and leaves the value
			// alone.
			for (Map<String, Object> map : orgModelList) {
				if ("1".equals(map.get("ispreset"))) {
					standardId = map.get(PROP_ID);
					isPreset = true;
					break;
				}
			}
			for (Map<String, Object> map : orgModelList) {
				String id = (String) map.get(PROP_ID);
				String name = (String) map.get("name");
				comboItems.put(id, new LocaleString(name));
			}
			if(!isPreset) {
				standardId = orgModelList.get(0).get(PROP_ID);
			}
			this.getModel().setValue(PROP_STANDARDLST, standardId);
			return comboItems;
		}
		return comboItems;
	}

	/**
	 * 树节点被点击时查询其下级节点
	 * 
	 * @param e
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		TreeNode rootNode = getTreeModel().getRoot();
		// Nodes not found within 20 levels of the root are ignored.
		if (rootNode == null || rootNode.getTreeNode(nodeId, 20) == null)
			return;

		// 未分类不处理
		if (NO_GROUP.equals(nodeId)) {
			return;
		}

		// Asks the tree to load this node's children, which reaches refreshNode.
		treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
	}

	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(OP_OPEN);
	}

	/**
	 * 树初始化的时候，初始化
	 * @param e
	 */
	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		initTree();
	}

	private void initTree() {
		TreeNode root = getTreeModel().createRootNode();
		if (root != null) {
			// The root starts with an empty child list, so its children load lazily through
			// refreshNode.
			root.setChildren(new ArrayList<TreeNode>(0));
			getTreeModel().setRoot(root);
			String rootId = root.getId();
			getTreeModel().setCurrentNodeId(rootId);
			logger.info("分类标准根节点ID为："+ rootId);
		}
	}

	/**
	 * 这里是处理每个树节点的信息，增加默认节点和孩子节点的递归构造
	 * @param e
	 */
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		// Unclassified has no subclasses.
		if (NO_GROUP.equalsIgnoreCase(nodeId)) {
			e.setChildNodes(new ArrayList<TreeNode>());
			return;
		}
		
		// "isOpenAll" is "true" only while click handles btn_open; then the whole subtree is
		// loaded recursively and marked open.
		String isOpenAll = this.getPageCache().get("isOpenAll");
		boolean openAll = false;
		if (isOpenAll != null) {
			if (Boolean.TRUE.toString().equals(isOpenAll))
				openAll = true;
		}

		// textFormat comes from the tree list model and holds {name} and {code} placeholders used
		// by getTreeChildren.
		String textFormat = "";
		ITreeListView treeView = getTreeListView();
		if (treeView != null) {
			ITreeModel treeModel = treeView.getTreeModel();
			if ((treeModel != null) && ( treeModel instanceof TreeListModel)) {
				TreeListModel treeListModel = ( TreeListModel)treeModel;
				textFormat = treeListModel.getTextFormat();
			}
		}
		List<TreeNode> treeNodes = getTreeChildren(nodeId, openAll, openAll, textFormat);

		// The unclassified node is added only under the root, after the real top-level classes.
		if (nodeId.equals(this.getTreeModel().getRoot().getId())) {
			TreeNode noOrgNode = new TreeNode(nodeId, NO_GROUP, NODE_NAME_UNKNOWN, false);
			treeNodes.add(noOrgNode);
		}

		e.setChildNodes(treeNodes);
	}

	/**
	 * 返回给定节点的所有子节点
	 * @param nodeId
	 * @param isGetAllSub
	 * @param isOpen
	 * @param textFormat
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private List<TreeNode> getTreeChildren(String nodeId, boolean isGetAllSub, boolean isOpen, String textFormat) {
		List<TreeNode> treeNodes = new ArrayList<>();
		Object value =  this.getModel().getValue(PROP_STANDARDLST);
		// Same fallback to standard 1 as in genRefreshFilter.
		if(CommonUtils.isNull(value)) {
			value = "1";
		}
		// Top-level classes are stored with parent 0, so the root's children are queried under
		// parent 0.
		if(ROOTNODEID.equals(nodeId)) {
			nodeId= "0";
		}
		QFilter qFilter = new QFilter("standard", QCP.equals, Long.parseLong(value.toString()));
		QFilter parentFilter = new QFilter("parent", QCP.equals, Long.parseLong(nodeId));
		ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
		//如果是自营的，那么就以自营通道为依据，
		boolean isSelfRun="ocdbd_selfrunitemclass".equals(param.getBillFormId())||"ocdbd_selfruniteminfo".equals(param.getBillFormId());
		if(isSelfRun){
			qFilter.and(new QFilter("createchannelid",QCP.equals,B2BUserHelper.getLoginChannelId()));
		}
		// A classtype parameter of "1" is checked after the channel check, so it affects only the
		// class-type condition.
		if("1".equals(param.getCustomParam("classtype"))){
			isSelfRun = true;
		}
		// Self-run views query classtype "1" only; all others exclude it.
		qFilter.and(new QFilter("classtype", isSelfRun?QCP.equals:QCP.not_equals, "1"));//类型为自营的时候，只查询自营
		DynamicObject[] groups = BusinessDataServiceHelper.load("mdr_item_class", "id,number,name,parent,longnumber,isleaf",
				new QFilter[] { qFilter, parentFilter }, "number");
		for (DynamicObject group : groups) {
			if (group.getPkValue() != null) {
				TreeNode treeNode = new TreeNode();
				treeNode.setId(group.getPkValue().toString());
				// A class without a parent hangs directly under the root.
				treeNode.setParentid((group.get("parent") == null ?ROOTNODEID : group.getDynamicObject("parent").getPkValue().toString()));
				String name = group.getLocaleString("name").getLocaleValue();
				String number = group.getString("number");
				if (StringUtils.isBlank(name))
					name = group.getString("name");
				// With format "{code} {name}", name "Pens" and number "P01", the first replace
				// gives "{code} Pens" and the second gives "P01 Pens". With a blank name it gives
				// "P01 {name}". With a blank format the text stays "-".
				String text = "-";
				if (StringUtils.isNotBlank(textFormat)) {
					if (textFormat.contains("{name}") && StringUtils.isNotBlank(name)) {
						text = textFormat.replace("{name}", name);
					}
					if (textFormat.contains("{code}") && StringUtils.isNotBlank(number)) {
						text = (text.contains("{code}") ? text : textFormat).replace("{code}", number);
					}
				}
				// The plain name is used only when the formatted text is blank.
				if (StringUtils.isBlank(text)) {
					treeNode.setText(name);
				} else {
					treeNode.setText(text);
				}

				treeNode.setLongNumber(group.getString(PROP_LONGNUMBER));
				// 级联更新和展开节点使用
				Object isLeaf = group.get("isleaf");
				// A non-leaf class gets its full subtree when isGetAllSub is true. Otherwise it
				// gets an empty child list, so it counts as having children that load later.
				if ((isLeaf != null) && (!(Boolean) isLeaf)) {
					if (isGetAllSub)
						treeNode.addChildren(getTreeChildren(group.getPkValue().toString(), isGetAllSub, isOpen,textFormat));
					else
						treeNode.addChildren(new ArrayList<TreeNode>());
				}
				if (isOpen) {
					treeNode.setIsOpened(isOpen);
				}
				treeNodes.add(treeNode);
			}
		}
		return treeNodes;
	}

	/**
	 * 展开树节点时刷新并展开该节点
	 */
	public void expendTreeNode(TreeNodeEvent e) {
		TreeNode rootNode = getTreeModel().getRoot();
		String nodeId = (String) e.getNodeId();

		// Blank ids, or nodes not found within 20 levels, are ignored.
		if ((rootNode == null) || (StringUtils.isBlank(nodeId)) || (rootNode.getTreeNode(nodeId, 20) == null)) {
			return;
		}
		// Reloads the node's children through the model and returns it opened, so the expanded
		// node shows fresh data.
		TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);

		if (node == null) {
			return;
		}
		node.setIsOpened(Boolean.valueOf(true));
		e.setExpandedNode(node);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctr = (Control) (evt.getSource());
		if (ctr == null) {
			return;
		}
		String itemkey = ctr.getKey();
		if (!OP_OPEN.equalsIgnoreCase(itemkey)) {
			return;
		}
		
		TreeView treeView = getTreeListView().getTreeView();
		// The focused node is saved before the tree is cleared, so it can be clicked again
		// afterwards.
		String oldFocusNodeId = treeView.getTreeState().getFocusNodeId();
		// 创建根节点
		TreeNode root = getTreeModel().createRootNode();
		if (root == null) {
			treeListView.refreshTreeView();
		} else {
			// While "isOpenAll" is set, refreshNode loads the whole tree open; removing it
			// afterwards makes later expansions lazy again.
			getPageCache().put("isOpenAll", "true");

			treeListView.getTreeView().deleteAllNodes();
			treeView.addNode(root);
			treeListView.getTreeView().queryTreeNodeChildren(root.getParentid(), root.getId());

			// Re-clicking the old focus restores the selection and its list filter; the root needs
			// no re-click because it was just loaded.
			if ((oldFocusNodeId != null) && (!ROOTNODEID.equals(oldFocusNodeId))) {
				getPageCache().put("isOpenAll", "true");
				
				treeView.treeNodeClick("", oldFocusNodeId);
			}
			this.getPageCache().remove("isOpenAll");

		}
	}

	/**
	 * 按选中的树节点和业务过滤按钮设置列表过滤条件
	 * 
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Business filter conditions are added before the tree filter.
		this.setCustomQfilters(e);
		String nodeId = getTreeListView().getTreeView().getTreeState().getFocusNodeId();
		List<QFilter> qFilters = e.getQFilters();
		// Outside the root, any filter on "group" is dropped, so the class filter from
		// genRefreshFilter is the only class condition.
		if (!ROOTNODEID.equals(nodeId)) {
			Iterator<QFilter> iterator = qFilters.iterator();
			while(iterator.hasNext()) {
				QFilter qFilter = iterator.next();
				String property = qFilter.getProperty();
				if (GroupClassStandardList.PROP_GROUP.equals(property)) {
					iterator.remove();
					continue;
				}
				
			}
		}
		QFilter filter = genRefreshFilter(nodeId);
		if (filter != null)
			qFilters.add(filter);
	}


	/**
	 * 增加：所有，常用，关注三个按钮的过滤
	 * @param e
	 */
	private void setCustomQfilters(SetFilterEvent e) {
		
		String filterKey = this.getView().getPageCache().get(BUSINESSFILTER);
		// No business button pressed yet, so no extra condition is added.
		if(filterKey==null) {
			return;
		}
		List<QFilter> customFilters = e.getCustomQFilters();

		switch (filterKey) {
		case FILTERKEY_ALL:
			// 所有物料
			 break;
		case FILTERKEY_MYCOMMONUSE:
			// Common-use and attention lists each restrict the item id to the ids saved in their
			// own table.
			customFilters.add(new QFilter("id", QCP.in, ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_commonuse", "itemid")));
			break;
		case FILTERKEY_MYATTENTION:
			customFilters.add(new QFilter("id", QCP.in, ItemBusinessHelper.queryAttentionItemIds("ocdbd_item_attention", "itemid")));
			
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * 分类标准下拉值变化时重建树
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Rebuilds the tree for the new standard and clicks the root, so the list refreshes
		// without a manual refresh.
		if (PROP_STANDARDLST.equals(propertyName)) {
			//这样就不用点击刷新按钮了。
			TreeView treeView = getTreeListView().getTreeView();
			TreeNode root = getTreeModel().createRootNode();
			if (root == null) {
				treeListView.refreshTreeView();
			} else {
				treeListView.getTreeView().deleteAllNodes();
				treeView.addNode(root);
				treeView.treeNodeClick("", root.getId());
			}
			// The old search-match caches belong to the previous tree, so they are cleared.
			this.clearPageCache();
		}
	}

	/**
	 * 使用组织过滤条件变化时，重新加载分类标准并重建树
	 * @param args
	 */
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFilterList =  filterValues.get("customfilter");
		if(customFilterList==null) {
			return;
		}
		String orgId = null;
		// Uses the first custom filter whose first field name is the use org and which has a
		// value.
		for(Map<String, List<Object>> customFilter:customFilterList) {
			List<Object> fieldNames = customFilter.get("FieldName");
			if(CommonUtils.isNull(fieldNames))
				continue;
			if (!USEORG_FIELDNAME.equals(fieldNames.get(0)))
				continue;
			List<Object> orgIds = customFilter.get("Value");
			if(CommonUtils.isNull(orgIds))
				continue;
			orgId = String.valueOf(orgIds.get(0));
			String createOrg = getPageCache().get("createOrg");
			// The same org as before changes nothing, so the method returns without rebuilding.
			if (orgId.equals(createOrg)) {
				return;
			}
			// Stored before getComData runs, because getComData reads it to limit the standards to
			// this org.
			this.getPageCache().put("createOrg", orgId);
			// 重新加载分类标准下拉列表
			List<Map<String, Object>> orgList = getComData();
			setComboEdit(orgList);
			
			//这样就不用点击刷新按钮了。
			TreeView treeView = getTreeListView().getTreeView();
			TreeNode root = getTreeModel().createRootNode();
			if (root == null) {
				treeListView.refreshTreeView();
			} else {
				treeListView.getTreeView().deleteAllNodes();
				treeView.addNode(root);
				treeView.treeNodeClick("", root.getId());
			}
			
			// 这里改变了值，那么模糊搜索对应的值就变掉了
			clearPageCache();
			// Only the first matching use-org entry is handled.
			break;
		}

	}

	/**
	 * 清除树搜索相关的页面缓存
	 */
	private void clearPageCache() {
		// Tree-search cache keys are prefixed with the page id.
		String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
		String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
		String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
		String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
		getPageCache().remove(searchNodesCacheKey);
		getPageCache().remove(matchNodesCacheKey);
		getPageCache().remove(oldSearchTextCacheKey);
		getPageCache().remove(searchIndexCacheKey);
	}
	
	/**
	 * 处理业务过滤、关注和常用商品的操作
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		BillList  billList=this.getView().getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// Selected ids are read once and used by the add and delete cases below.
		Object[] ids = selectedRows.getPrimaryKeyValues();
		String operateKey = evt.getOperateKey();
		switch(operateKey) {
		case FILTERKEY_ALL:
		case FILTERKEY_MYATTENTION:
		case   FILTERKEY_MYCOMMONUSE:
			// Stores the chosen business filter and refreshes the list, so setFilter applies it
			// through setCustomQfilters.
			this.getView().getPageCache().put(BUSINESSFILTER, operateKey);
			billList.refresh();
			break;
		case BTN_ADDATTENTION:
						// With nothing selected, no attention is saved and the list is not
						// refreshed.
						if (ids == null || ids.length == 0) {
							break;
						}
			    		ItemBusinessHelper.saveItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_attention", "itemid");
			    		// 页面页脚显示关注商品数量
			    		B2BUserHelper.setAttentionBadgeInfo(this.getView());
						billList.refresh();
						break;
		case BTN_ADDCOMMONUSE:
						if (ids == null || ids.length == 0) {
							break;
						}

			    		ItemBusinessHelper.saveItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_commonuse", "itemid");
						billList.refresh();
		
		break;
		case  BTN_DELETEATTENTION:
						if (ids == null || ids.length == 0) {
							break;
						}
			    		ItemBusinessHelper.deleteItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_attention", "itemid");
			    		//页面页脚显示关注商品数量
			    		B2BUserHelper.setAttentionBadgeInfo(this.getView());
						billList.refresh();
						break;
		case BTN_DELETECOMMONUSE:
						if (ids == null || ids.length == 0) {
							break;
						}
			    		// The last case has no break because it ends the switch.
			    		ItemBusinessHelper.deleteItemAttention(Arrays.asList(Convert.toLongArray(ids)), "ocdbd_item_commonuse", "itemid");
						billList.refresh();
		}
		// The base handler runs after the list and cache updates above.
		super.afterDoOperation(evt);
	}
}
