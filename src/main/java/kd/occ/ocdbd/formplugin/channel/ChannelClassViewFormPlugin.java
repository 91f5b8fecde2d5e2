/*
 * Lets the user copy customer classes from the left tree, which is filtered by a customer class
 * standard and by the orgs on the current org's path in the customer control view, into the right
 * tree as channel classes under a channel class standard. Both trees load lazily, and each keeps
 * its loaded shape as a JSON-serialized root node in the page cache, so later events can find
 * nodes, parents and long numbers. Adds, moves and removals are not written at once. They build up
 * as JSON maps keyed by node id in three page-cache entries, which the save operation receives
 * through an option variable and which are cleared after a successful save. A dirty flag on the
 * model, together with those entries, decides whether closing asks for confirmation.
 */
package kd.occ.ocdbd.formplugin.channel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.common.thread.IThreadPoolAdapter;
import kd.occ.ocbase.common.thread.ThreadPoolAdapterFactory;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocdbd.business.util.ClassTreeUtils;
import kd.occ.ocdbd.common.pagemodel.ClassTreeSearchParam;

/**
 * 渠道分类视图页面插件：从客户分类树添加渠道分类
 */
public class ChannelClassViewFormPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    private static final Log log = LogFactory.getLog(ChannelClassViewFormPlugin.class);
    /**
     * Static, so every form instance shares one pool; loadClassViewTree submits both tree builds
     * to it under the same task name.
     */
    private static IThreadPoolAdapter threadPool = ThreadPoolAdapterFactory.create("occ", "ChannelClassViewPool", 0, 2, true);
    /**
     * 客户分类树缓存根节点key
     **/
    public static final String CACHE_CUSTOMERCLASS_TREE_ROOTNODE = "CACHE_CUSTOMERCLASS_TREE_ROOTNODE";
    /**
     * 客户分类树已点击过根节点
     **/
    public static final String CACHE_CUSTOMERCLASS_TREE_ROOTNODE_CHECKED = "CACHE_CUSTOMERCLASS_TREE_ROOTNODE_CHECKED";
    /**
     * 渠道分类树缓存根节点key
     **/
    public static final String CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE = "CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE";
    /**
     * 父节点
     **/
    private static final String PARENTID = "parentid";
    /**
     * json 取节点显示文本
     **/
    private static final String TEXT = "text";
    /**
     * 长编码的分割符
     **/
    private static final String SPLIT_LONG_NUMBER = "!";
    /**
     * 模糊查询通配符
     **/
    private static final String SPLIT_PERCENT = "%";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both trees get lazy-load and check listeners, but treeNodeCheck acts only on left-tree
        // checks. Each search box registers this plugin only when the view returns the control, so
        // search sees the key of whichever box fired.
        TreeView customerClassTreeView = this.getControl("customerclasstree");
        customerClassTreeView.addTreeNodeQueryListener(this);
        customerClassTreeView.addTreeNodeCheckListener(this);
        TreeView channelClassTreeView = this.getControl("channelclassviewtree");
        channelClassTreeView.addTreeNodeQueryListener(this);
        channelClassTreeView.addTreeNodeCheckListener(this);
        this.addClickListeners("btn_leveladd", "btn_orderadd", "btn_deletenode", "btn_uncheckcustomerclass", "btn_uncheckchannelclass");
        this.addItemClickListeners("tbmain");
        Search customerClassSearch = this.getView().getControl("customerclasssearchap");
        if (customerClassSearch != null) {
            customerClassSearch.addEnterListener(this);
        }
        Search channelClassSearch = this.getView().getControl("channelclasssearchap");
        if (channelClassSearch != null) {
            channelClassSearch.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The standard combos are filled before the trees are built, because tree loading reads
        // the selected standard ids from the model. The include-children flag starts on, so
        // checking a left node also checks its descendants.
        this.setClassStandardComboEdit("customerclassstandard", "bd_customergroupstandard");
        this.setClassStandardComboEdit("channelclassstandard", "ocdbd_channel_standard");
        this.getModel().setValue("iscustomerclasschild", Boolean.TRUE);
        this.loadClassViewTree();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "customerclassstandard":
                this.initCustomerClassStandardViewTree();
                // Rebuilding the left tree replaces its cached root with one that holds only the
                // first level. The marker saying the whole standard was fetched must therefore go
                // as well, or getCustomerClassAllCheckNode would skip the query under the new
                // standard.
                this.getPageCache().remove(ChannelClassViewFormPlugin.CACHE_CUSTOMERCLASS_TREE_ROOTNODE_CHECKED);
                break;
            case "channelclassstandard":
                // Only the right tree is rebuilt; the left tree and the pending add, update and
                // delete caches are left as they are.
                this.initChannelClassStandardViewTree();
                break;
            default:
                break;
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        Search search = (Search) evt.getSource();
        TreeView treeView;
        String rootNodeCacheKey;
        long standardId;
        // Picks the tree, its cached-root key and the matching standard id from the search box
        // key. Any box other than the customer box is treated as the channel box, and
        // ClassTreeUtils does the search against that tree and cache.
        if ("customerclasssearchap".equals(search.getKey())) {
            treeView = this.getControl("customerclasstree");
            rootNodeCacheKey = CACHE_CUSTOMERCLASS_TREE_ROOTNODE;
            standardId = CommonUtils.stringToLong(this.getModel().getValue("customerclassstandard"));
        } else {
            treeView = this.getControl("channelclassviewtree");
            rootNodeCacheKey = CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE;
            standardId = CommonUtils.stringToLong(this.getModel().getValue("channelclassstandard"));
        }
        ClassTreeSearchParam searchParam = new ClassTreeSearchParam(searchText, this.getView(), treeView, rootNodeCacheKey, standardId);
        ClassTreeUtils.searchFromLazyOrgTree(searchParam);
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String treeKey = treeView.getKey();
        String nodeId = evt.getNodeId().toString();
        boolean isChecked = evt.getChecked();
        // Right-tree checks are ignored here and stay as the selection that the add and delete
        // buttons read.
        if ("customerclasstree".equals(treeKey)) {
            // The include-children flag is read from the model on each check, so switching it off
            // stops cascading for later checks and leaves nodes already checked as they are.
            this.customerClassTreeNodeCheck(treeView, nodeId, (Boolean) this.getModel().getValue("iscustomerclasschild"), isChecked);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String treeKey = treeView.getKey();
        String nodeId = evt.getNodeId().toString();
        // Runs when a node is expanded. Left-tree ids may carry the _1 suffix, which
        // getCustomerClassParentFilter strips before filtering; right-tree ids are parsed to long
        // directly. Both query methods also merge the returned nodes into their tree's cached
        // root.
        switch (treeKey) {
            case "customerclasstree":
                Object defaultStandardId = this.getModel().getValue("customerclassstandard");
                treeView.addNodes(this.queryCustomerclassByStandardId(CommonUtils.stringToLong(defaultStandardId), nodeId, false));
                break;
            case "channelclassviewtree":
                defaultStandardId = this.getModel().getValue("channelclassstandard");
                treeView.addNodes(this.queryChannelClassByStandardId(CommonUtils.stringToLong(defaultStandardId), CommonUtils.stringToLong(nodeId)));
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // The two uncheck buttons clear every checked node in their own tree; the add and delete
        // buttons are handled in beforeClick.
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }
        String itemKey = ((Button) src).getKey();
        if ("btn_uncheckcustomerclass".equals(itemKey)) {
            TreeView bizUnitTree = this.getControl("customerclasstree");
            List<String> selectedUnitList = bizUnitTree.getTreeState().getSelectedNodeId();
            bizUnitTree.uncheckNodes(selectedUnitList);
        } else if ("btn_uncheckchannelclass".equals(itemKey)) {
            TreeView bizViewTree = this.getControl("channelclassviewtree");
            List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
            bizViewTree.uncheckNodes(bizViewParentIds);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }
        String itemKey = ((Button) src).getKey();
        // isAddAble and isDeleteAble both validate and, when validation passes, already apply the
        // change to the trees and caches. The click is cancelled only when they return false, and
        // a refused request stops before any pending-change cache is written.
        switch (itemKey) {
            case "btn_leveladd":
                if (!this.isAddAble(false)) {
                    evt.setCancel(true);
                }
                break;
            case "btn_orderadd":
                if (!this.isAddAble(true)) {
                    evt.setCancel(true);
                }
                break;
            case "btn_deletenode":
                if (!this.isDeleteAble()) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate operate = (AbstractOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
                // Only save is fed. The delete entry is passed on as the raw cached JSON map,
                // while the add and update entries become JSON lists ordered by tree level, so
                // that a parent comes before children that refer to it. A missing delete entry
                // passes null; the other two pass an empty string.
                IPageCache pageCache = this.getPageCache();
                String deleteCache = pageCache.get("_deleteNode_");
                String updateCache = this.getPageCache().get("_updateNode_");
                String addCache = this.getPageCache().get("_addNode_");
                Map<String, Object> cacheMap = new HashMap<>(3);
                cacheMap.put("_deleteNode_", deleteCache);
                cacheMap.put("_updateNode_", this.sortChannelClassByTreeNodeLevel(updateCache));
                cacheMap.put("_addNode_", this.sortChannelClassByTreeNodeLevel(addCache));
                OperateOption op = operate.getOption();
                // All three values go into one JSON object stored under a single option variable
                // key on the operation.
                op.setVariableValue("_channelclass_option_params_", SerializationUtils.toJsonString(cacheMap));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operate = e.getOperateKey();
        switch (operate) {
            case "save":
                // Pending changes are cleared only on success. After a failed save the caches and
                // the dirty flag stay, so saving again resends the same changes; the cached tree
                // roots are kept in both cases.
                if (e.getOperationResult().isSuccess()) {
                    this.getModel().setValue("isdatachangedflag", Boolean.FALSE);
                    this.getPageCache().remove("_addNode_");
                    this.getPageCache().remove("_updateNode_");
                    this.getPageCache().remove("_deleteNode_");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String updateCache = this.getPageCache().get("_updateNode_");
        String addCache = this.getPageCache().get("_addNode_");
        Map<String, Map<String, Object>> updateNodeMap = this.convertNodeCacheMap(updateCache);
        Map<String, Map<String, Object>> addNodeMap = this.convertNodeCacheMap(addCache);
        boolean isChange = (Boolean) this.getModel().getValue("isdatachangedflag");
        // Closing is held only when the dirty flag is set and the update or add cache has at least
        // one entry, so a session with only deletions pending closes without a prompt. The flag is
        // unboxed directly, so the model must hold a value for it.
        if (isChange && (updateNodeMap != null || addNodeMap != null)) {
            e.setCancel(true);
            StringBuilder sb = new StringBuilder(50);
            sb.append(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "ChannelClassViewFormPlugin_11", "occ-ocdbd-formplugin", new Object[0]));
            sb.append("\r\n");
            sb.append(ResManager.loadKDString("若不保存，将丢失这些更改。", "ChannelClassViewFormPlugin_12", "occ-ocdbd-formplugin", new Object[0]));
            String msg = sb.toString();
            // The callback id sends the answer to confirmCallBack; Cancel is relabelled as going
            // back to editing and Yes as closing without saving.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "ChannelClassViewFormPlugin_1", "occ-ocdbd-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ChannelClassViewFormPlugin_2", "occ-ocdbd-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (evt.getResult() == MessageBoxResult.Yes) {
            // Clearing the dirty flag first lets the repeated close pass beforeClosed without
            // another prompt. The callback id is not checked, so any confirmation answered Yes
            // closes the form.
            this.getModel().setValue("isdatachangedflag", Boolean.FALSE);
            this.getView().invokeOperation("close");
        }
    }

    /**
     * 初始化客户分类树和渠道分类树
     **/
    private void loadClassViewTree() {
        // The two trees are built on pool threads in parallel while the form thread blocks on both
        // futures. The left task always returns true, so the right future is always awaited as
        // well. Interrupts and task failures are only logged and not rethrown.
        Future<Boolean> leftTree = threadPool.submit(() -> {
            this.initCustomerClassStandardViewTree();
            return Boolean.TRUE;
        }, "ChannelClassViewPool");
        Future<Boolean> rightTree = threadPool.submit(() -> {
            this.initChannelClassStandardViewTree();
            return true;
        }, "ChannelClassViewPool");
        try {
            if (leftTree.get()) {
                rightTree.get();
            }
        } catch (InterruptedException e) {
            log.error("loadClassViewTree is error", e);
        } catch (ExecutionException e) {
            log.error("loadClassViewTree is error", e);
        }
    }

    /**
     * 客户分类树设置根节点
     **/
    private void initCustomerClassStandardViewTree() {
        // Rebuilds the left tree from scratch: a new root, the first-level classes of the selected
        // standard as its children, then focus on the root and all checks cleared. The query still
        // merges into the previously cached root, which is why the new root is written over it
        // afterwards.
        TreeView treeView = this.getControl("customerclasstree");
        TreeNode rootNode = this.getTreeRootNode(treeView);
        Object defaultStandardId = this.getModel().getValue("customerclassstandard");
        List<TreeNode> nodeList = this.queryCustomerclassByStandardId(CommonUtils.stringToLong(defaultStandardId), "0", false);
        for (TreeNode treeNode : nodeList) {
            rootNode.addChild(treeNode);
        }
        this.updateRootNodeCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE, rootNode);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
    }

    /**
     * 渠道分类树设置根节点
     **/
    private void initChannelClassStandardViewTree() {
        // Runs the same sequence for the right tree, querying children of parent 0. The cache
        // write after the query again replaces whatever the query merged into the old cached root.
        TreeView treeView = this.getControl("channelclassviewtree");
        TreeNode rootNode = this.getTreeRootNode(treeView);
        Object defaultStandardId = this.getModel().getValue("channelclassstandard");
        List<TreeNode> nodeList = this.queryChannelClassByStandardId(CommonUtils.stringToLong(defaultStandardId), 0L);
        for (TreeNode treeNode : nodeList) {
            rootNode.addChild(treeNode);
        }
        this.updateRootNodeCache(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE, rootNode);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
    }

    /**
     * 获取树的根节点
     **/
    private TreeNode getTreeRootNode(TreeView treeView) {
        // Clears the view first, so callers always rebuild the tree completely. The root has id 0,
        // which matches the parent value the first-level queries filter on, and an empty parent
        // id, which is how getCustomerClassAllCheckNode recognises it. It starts opened so its
        // first level is shown.
        treeView.deleteAllNodes();
        String name = ResManager.loadKDString("全部", "ChannelClassViewFormPlugin_3", "occ-ocdbd-formplugin", new Object[0]);
        TreeNode rootNode = new TreeNode("", "0", name);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    //更新缓存中的树根节点
    private void updateRootNodeCache(String rootNodeCacheKey, TreeNode rootNode) {
        // Any key other than the channel key is written to the customer key, so these two entries
        // are the only ones this method touches. A null root removes the entry, and
        // getRootNodeFromCache then returns null.
        String nodeCache;
        if (CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE.equals(rootNodeCacheKey)) {
            nodeCache = CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE;
        } else {
            nodeCache = CACHE_CUSTOMERCLASS_TREE_ROOTNODE;
        }
        if (rootNode == null) {
            this.getPageCache().remove(nodeCache);
        } else {
            this.getPageCache().put(nodeCache, SerializationUtils.toJsonString(rootNode));
        }
    }

    //给标准下拉框赋值
    private void setClassStandardComboEdit(String comboControlKey, String formId) {
        // Nothing is filled when the request has no org id above 0 or when no standard passes the
        // filters, which leaves the combo and the model value empty. The org-based base-data
        // filter is added only when the helper returns one.
        long orgId = RequestContext.get().getOrgId();
        QFilter enableFilter = F7Utils.getEnableFilter();
        if (orgId > 0) {
            QFilter authorizedFilter = BaseDataServiceHelper.getBaseDataFilter(formId, orgId);
            QFilter[] qfilers = authorizedFilter == null ? new QFilter[]{enableFilter} : new QFilter[]{enableFilter, authorizedFilter};
            DynamicObject[] dynObjs = BusinessDataServiceHelper.load(formId, String.join(",", "id", "number", "name", "ispreset"), qfilers);
            if (CommonUtils.isNull(dynObjs)) {
                return;
            }
            // The default is worked out first. When it comes back blank the first loaded standard
            // is used, so the combo ends with a value whenever at least one standard was loaded.
            String defaultStandardId = this.getDefaultStandardId(dynObjs, formId);
            List<ComboItem> comboItems = new ArrayList<>(dynObjs.length);
            for (DynamicObject dynObj : dynObjs) {
                ComboItem item = new ComboItem();
                item.setValue(dynObj.getString("id"));
                item.setCaption(new LocaleString(dynObj.getString("name")));
                comboItems.add(item);
            }
            ComboEdit comboEdit = this.getView().getControl(comboControlKey);
            comboEdit.setComboItems(comboItems);
            if (CommonUtils.isNull(defaultStandardId)) {
                defaultStandardId = comboItems.get(0).getValue();
            }
            this.getModel().setValue(comboControlKey, defaultStandardId);
        }
    }

    //获取默认分类标准：取预置标准，渠道分类标准优先取父页面缓存的标准
    private String getDefaultStandardId(DynamicObject[] dynObjs, String formId) {
        // The first preset standard in load order wins. For channel standards, a non-blank
        // classstandard value in the parent page's cache overrides it and is used as it is.
        String defaultStandardId = "";
        for (DynamicObject dynObj : dynObjs) {
            if (dynObj.getBoolean("ispreset")) {
                defaultStandardId = dynObj.getString("id");
                break;
            }
        }
        if ("ocdbd_channel_standard".equals(formId)) {
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            if (parentView != null) {
                IPageCache pageCache = parentView.getService(IPageCache.class);
                String standard = pageCache.get("classstandard");
                if (StringUtils.isNotBlank(standard)) {
                    defaultStandardId = standard;
                }
            }
        }
        return defaultStandardId;
    }

    //获取客户分类列表信息
    private List<TreeNode> queryCustomerclassByStandardId(long standardId, String parentId, boolean isCheckChildren) {
        List<TreeNode> nodeList = new ArrayList<>(30);
        long orgId = RequestContext.get().getOrgId();
        // With no org in the request no org filter can be built, so an empty list is returned and
        // nothing is merged into the cache.
        if (orgId == 0) {
            return nodeList;
        }
        String selectFields = String.join(",", "id", "longnumber", "parent", "name", "isleaf");
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter = filter.and(new QFilter("standard", "=", standardId));
        Set<Long> creatOrgIdSet = new HashSet<>(1);
        creatOrgIdSet.add(orgId);
        // A class is visible when its creating org is the current org or an org above it in the
        // customer control view, as returned by getGroupOrgId.
        Set<Long> groupOrgIdSet = getGroupOrgId("bd_customer", creatOrgIdSet);
        filter = filter.and(new QFilter("createorg", "in", groupOrgIdSet));
        // The cached left root can be null before the first build; the nodes are then still
        // returned but are not merged anywhere.
        TreeNode rootNode = this.getRootNodeFromCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE);
        // A null parent filter means the whole standard is fetched. That happens when a check with
        // include-children starts at a node that has no long number.
        QFilter parentFilter = this.getCustomerClassParentFilter(rootNode, parentId, isCheckChildren);
        if (parentFilter != null) {
            filter = filter.and(parentFilter);
        }
        // Ordering by level puts parents ahead of their descendants, and the merge below depends
        // on that: when a long-number query returns a whole subtree, each child finds its parent
        // already placed in the cached root.
        String sortFields = String.join(",", "level", "number", "longnumber");
        DynamicObjectCollection customerClassDynObjColl = QueryServiceHelper.query("bd_customergroup", selectFields, filter.toArray(), sortFields);
        //查出已添加为渠道分类的客户分类
        DynamicObjectCollection customerClassIdCol = QueryServiceHelper.query("ocdbd_channel_class", "customerclassid", null);
        List<Object> customerClassIdList = customerClassIdCol.stream().map(r -> r.getLong("customerclassid")).filter(r -> r > 0).collect(Collectors.toList());
        for (DynamicObject customerClassDynObj : customerClassDynObjColl) {
            String nodeId = customerClassDynObj.getString("id");
            String longNumber = customerClassDynObj.getString("longnumber");
            String curParentId = customerClassDynObj.getString("parent");
            String name = customerClassDynObj.getString("name");
            // A class that is already a channel class gets the marked caption and an id with _1
            // appended, for example 1001 becomes 1001_1. isAddAble refuses any id that contains an
            // underscore, and the parent filter strips the suffix again before querying.
            if (customerClassIdList.contains(customerClassDynObj.get("id"))) {
                name = String.format(ResManager.loadKDString("%1$s(已添加)", "ChannelClassViewFormPlugin_13", "occ-ocdbd-formplugin"), name);
                nodeId = nodeId + "_1";
            }
            // Children must point at the suffixed id as well, or they would not attach to their
            // marked parent in the tree or in the cache. The parent value is parsed as a long, so
            // it must be numeric.
            if (customerClassIdList.contains(Long.valueOf(curParentId))) {
                curParentId = curParentId + "_1";
            }
            TreeNode node = new TreeNode(curParentId, nodeId, name);
            node.setLongNumber(longNumber);
            // Non-leaf classes get an empty child list so the tree can show them as expandable.
            if (!customerClassDynObj.getBoolean("isleaf")) {
                node.setChildren(new ArrayList<>());
            }
            nodeList.add(node);
            // Nodes already in the cached root are not added again, so expanding a node twice does
            // not duplicate its children. A node whose parent is not in the cache goes directly
            // under the root.
            if (rootNode != null && ClassTreeUtils.getNode(rootNode, nodeId) == null) {
                TreeNode parentNode = ClassTreeUtils.getNode(rootNode, curParentId);
                if (parentNode == null) {
                    rootNode.addChild(node);
                } else {
                    parentNode.addChild(node);
                }
            }
        }
        if (rootNode != null) {
            this.updateRootNodeCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE, rootNode);
        }
        return nodeList;
    }

    //获取客户分类树 查询树节点的查询条件
    private QFilter getCustomerClassParentFilter(TreeNode rootNode, String parentId, boolean isCheckChildren) {
        // Has three outcomes: a long-number prefix filter for a cached node when include-children
        // is on, a direct parent filter when it is off, or no filter at all. For example, a cached
        // node with long number 01!0102 gives longnumber like 01!0102!%, which matches all its
        // descendants but not the node itself.
        String longnumber = "";
        if (isCheckChildren && rootNode != null) {
            TreeNode curNode = ClassTreeUtils.getNode(rootNode, parentId);
            if (curNode != null) {
                longnumber = curNode.getLongNumber();
            }
        }
        QFilter parentFilter = null;
        if (StringUtils.isBlank(longnumber)) {
            // Without include-children the id is cut at the first underscore, so 1001_1 queries
            // the children of 1001; the remaining part must be numeric.
            if (!isCheckChildren) {
                // 按上级节点查询下一级
                parentFilter = new QFilter("parent", "=", Long.parseLong(parentId.split("_")[0]));
            } else {
                // With include-children but no long number (the synthetic root, or a node missing
                // from the cache) the filter is dropped, and the marker records that the whole
                // standard was fetched. getCustomerClassAllCheckNode tests the marker only for
                // presence.
                this.getPageCache().put(CACHE_CUSTOMERCLASS_TREE_ROOTNODE_CHECKED, "");
            }
        } else {
            parentFilter = new QFilter("longnumber", "like", longnumber + SPLIT_LONG_NUMBER + SPLIT_PERCENT);
        }
        return parentFilter;
    }

    //获取渠道分类列表信息
    private List<TreeNode> queryChannelClassByStandardId(long standardId, long parentId) {
        // Loads the enabled direct children of one parent under the channel standard, limited to
        // class type A. They are merged into the cached right root the same way as in the customer
        // query. There is no org filter and no suffix marking here.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE);
        filter = filter.and(new QFilter("classstandard", "=", standardId));
        filter = filter.and(new QFilter("parent", "=", parentId));
        filter = filter.and(new QFilter("classstype", "=", "A"));
        String selectFields = String.join(",", "id", "longnumber", "parent", "name", "isleaf");
        String sortFields = String.join(",", "level", "number", "longnumber");
        DynamicObjectCollection channelClassDynObjColl = QueryServiceHelper.query("ocdbd_channel_class", selectFields, filter.toArray(), sortFields);
        int count = channelClassDynObjColl.size();
        // The cached root is read after the query; if none is cached, the list is still returned.
        TreeNode rootNode = this.getRootNodeFromCache(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE);
        List<TreeNode> nodeList = new ArrayList<>(count);
        for (DynamicObject channelClassDynObj : channelClassDynObjColl) {
            String nodeId = channelClassDynObj.getString("id");
            String curParentId = channelClassDynObj.getString("parent");
            String longNumber = channelClassDynObj.getString("longnumber");
            TreeNode node = new TreeNode(curParentId, nodeId, channelClassDynObj.getString("name"));
            node.setLongNumber(longNumber);
            if (!channelClassDynObj.getBoolean("isleaf")) {
                node.setChildren(new ArrayList<>());
            }
            nodeList.add(node);
            if (rootNode != null && ClassTreeUtils.getNode(rootNode, nodeId) == null) {
                TreeNode parentNode = ClassTreeUtils.getNode(rootNode, curParentId);
                if (parentNode == null) {
                    rootNode.addChild(node);
                } else {
                    parentNode.addChild(node);
                }
            }
        }
        if (rootNode != null) {
            this.updateRootNodeCache(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE, rootNode);
        }
        return nodeList;
    }

    /**
     * 客户分类树节点选择时，只有在 是否包含下级子节点为”是“的情况下，才能选择子节点
     *
     * @param treeView        客户分类树
     * @param nodeId          客户分类树节点Id
     * @param isCheckChildren 是否包含下级子节点
     * @param isChecked       是否选中
     */
    private void customerClassTreeNodeCheck(TreeView treeView, final String nodeId, boolean isCheckChildren, boolean isChecked) {
        // Without include-children a check affects only the clicked node, and the tree handles
        // that on its own.
        if (!isCheckChildren) {
            return;
        }
        TreeNode rootNode = this.getRootNodeFromCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE);
        // Checking may query the database for descendants not yet loaded, while unchecking only
        // walks the subtree already in the cache.
        if (isChecked) {
            List<TreeNode> allChildren = this.getCustomerClassAllCheckNode(treeView, rootNode, nodeId);
            treeView.checkNodes(allChildren);
        } else {
            // If the node is not in the cached root, nothing is unchecked, not even the node
            // itself.
            TreeNode nodeCache = ClassTreeUtils.getNode(rootNode, nodeId);
            if (nodeCache != null) {
                List<TreeNode> allChildren = new ArrayList<>();
                this.findAllChildren(nodeCache, allChildren, null);
                List<String> nodes = new ArrayList<>(allChildren.size() + 1);
                nodes.add(nodeId);
                for (TreeNode node : allChildren) {
                    nodes.add(node.getId());
                }
                treeView.uncheckNodes(nodes);
            }
        }
    }

    //获取客户分类树指定节点下有包含子级时 将所有子节点设置选中状态
    private List<TreeNode> getCustomerClassAllCheckNode(TreeView treeView, TreeNode rootNode, String nodeId) {
        // Decides whether the cached subtree of the node is complete. An opened non-root node
        // counts as complete. The root starts opened but holds only its first level, so it counts
        // only once the whole-standard marker exists. An unopened node is marked opened and the
        // cache is saved before its descendants are queried.
        boolean isOpened = false;
        TreeNode nodeCache = ClassTreeUtils.getNode(rootNode, nodeId);
        List<TreeNode> allChildren = new ArrayList<>(30);
        if (nodeCache != null) {
            this.findAllChildren(nodeCache, allChildren, null);
            if (nodeCache.getIsOpened()) {
                if (StringUtils.isBlank(nodeCache.getParentid())) {
                    if (this.getPageCache().get(CACHE_CUSTOMERCLASS_TREE_ROOTNODE_CHECKED) != null) {
                        isOpened = true;
                    }
                } else {
                    isOpened = true;
                }
            } else {
                nodeCache.setIsOpened(true);
                this.updateRootNodeCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE, rootNode);
            }
        }
        // A node missing from the cache always takes this path. The query uses the current
        // include-children flag; its results are added to the tree view and appended to the
        // returned list after the cached nodes.
        if (!isOpened) {
            Object customerStandardId = this.getModel().getValue("customerclassstandard");
            boolean isCheckChildren = (Boolean) this.getModel().getValue("iscustomerclasschild");
            List<TreeNode> nodeList = this.queryCustomerclassByStandardId(CommonUtils.stringToLong(customerStandardId), nodeId, isCheckChildren);
            treeView.addNodes(nodeList);
            allChildren.addAll(nodeList);
        }
        return allChildren;
    }

    //获取树节点下的所有子节点
    private void findAllChildren(TreeNode treeNode, List<TreeNode> allChildren, List<String> allDeleteNodeIds) {
        // Walks depth first and adds each child before its own descendants, so a parent always
        // comes before its children in the list. When an id list is given, the same ids go into it
        // in the same order. A null or empty child list ends the branch.
        List<TreeNode> children = treeNode.getChildren();
        if (CommonUtils.isNull(children)) {
            return;
        }
        for (TreeNode node : children) {
            allChildren.add(node);
            if (allDeleteNodeIds != null) {
                allDeleteNodeIds.add(node.getId());
            }
            this.findAllChildren(node, allChildren, allDeleteNodeIds);
        }
    }

    //从缓存中获取根节点
    private TreeNode getRootNodeFromCache(String rootNodeCacheKey) {
        // Each call deserializes a new object from JSON, so changes made to it reach the cache
        // only through updateRootNodeCache. A blank or missing entry gives null.
        String rootNodeCache = this.getPageCache().get(rootNodeCacheKey);
        TreeNode rootNode = null;
        if (StringUtils.isNotBlank(rootNodeCache)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
        }
        return rootNode;
    }

    //添加客户分类到渠道分类中
    private boolean isAddAble(boolean isAddByOrder) {
        //客户分类树节点
        TreeView customerClassTree = this.getControl("customerclasstree");
        // Checked left nodes take priority. When none are checked, the focused node is used on its
        // own, and its map is kept so that replaceFirstNodeParent can read its id and parent.
        Map<String, Object> focusCustomerClassNodeMap = customerClassTree.getTreeState().getFocusNode();
        List<String> customerClassNodeIdList = customerClassTree.getTreeState().getSelectedNodeId();
        List<Map<String, Object>> customerClassNodeMapList = new ArrayList<>();
        if (CommonUtils.isNull(customerClassNodeIdList)) {
            if (focusCustomerClassNodeMap == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请从左树选择要添加的客户分类。", "ChannelClassViewFormPlugin_5", "occ-ocdbd-formplugin", new Object[0]));
                return false;
            }
            String nodeId = focusCustomerClassNodeMap.get("id").toString();
            customerClassNodeIdList = new ArrayList<>(1);
            customerClassNodeIdList.add(nodeId);
            customerClassNodeMapList.add(focusCustomerClassNodeMap);
        } else {
            customerClassNodeMapList.addAll(customerClassTree.getTreeState().getSelectedNodes());
        }
        //渠道分类树中分配中上级分类
        String channelClassRootNodeCache = this.getPageCache().get(ChannelClassViewFormPlugin.CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE);
        boolean isHasRootNode = false;
        TreeNode channelClassRootNode = null;
        // Whether the right tree has a cached root decides if a parent must be chosen. With a
        // root, exactly one right node must be checked. Without one the parent id stays empty, and
        // addNodeToViewTree makes the first added node the new root.
        if (StringUtils.isNotEmpty(channelClassRootNodeCache)) {
            isHasRootNode = true;
            channelClassRootNode = SerializationUtils.fromJsonString(channelClassRootNodeCache, TreeNode.class);
        }
        TreeView channelClassTree = this.getControl("channelclassviewtree");
        String channelClassNodeParentId = "";
        List<String> channelClassNodeIdList = channelClassTree.getTreeState().getSelectedNodeId();
        if (CommonUtils.isNull(channelClassNodeIdList)) {
            if (isHasRootNode) {
                this.getView().showTipNotification(ResManager.loadKDString("请从右树选择一个渠道分类作为上级。", "ChannelClassViewFormPlugin_6", "occ-ocdbd-formplugin", new Object[0]));
                return false;
            }
        } else {
            int selectedCount = channelClassNodeIdList.size();
            if (selectedCount > 1) {
                this.getView().showTipNotification(MessageFormat.format(ResManager.loadKDString("请从右树选择一个渠道分类作为上级，当前已选数量：{0}", "ChannelClassViewFormPlugin_7", "occ-ocdbd-formplugin", new Object[0]), selectedCount));
                return false;
            }
            // Any checked right node can serve as the parent, including the root 0 or a node added
            // earlier in this session.
            channelClassNodeParentId = channelClassNodeIdList.get(0);
        }
        boolean isCanAdd = true;
        // Ids with an underscore are the already-added classes marked by
        // queryCustomerclassByStandardId; a single such id rejects the whole selection.
        for (String nodeId : customerClassNodeIdList) {
            if (nodeId.split("_").length > 1) {
                isCanAdd = false;
                break;
            }
        }
        if (!isCanAdd) {
            this.getView().showTipNotification(ResManager.loadKDString("请从左树重新选择要添加的客户分类，已添加过的客户分类不能再添加。", "ChannelClassViewFormPlugin_8", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        //计算所选客户分类在渠道分类树中的上级
        Map<String, String> leftTreeNodeParentMap = new HashMap<>();
        // The map first receives every selected id with a parent and is then adjusted, so later
        // steps can look up the new parent of any selected id.
        this.replaceFirstNodeParent(channelClassRootNode, customerClassNodeMapList, leftTreeNodeParentMap, channelClassNodeParentId, isAddByOrder);
        this.updateAddNodeCache(customerClassNodeIdList, leftTreeNodeParentMap, channelClassNodeParentId);
        // Returning true lets the click go on; the add has already been applied by this point.
        return true;
    }

    //更新新增节点 cache数据，如果已经在树中添加的客户分类再一次添加则不存入cache中
    private void updateAddNodeCache(List<String> selectedList, Map<String, String> leftTreeNodeParentMap, String channelClassNodeParentId) {
        // A node whose computed parent is itself is dropped from the map and never cached. This
        // happens in level add when the same id is selected in both trees.
        List<String> addNodeList = new ArrayList<>(selectedList.size());
        for (String nodeId : selectedList) {
            String newParentId = leftTreeNodeParentMap.get(nodeId);
            if (newParentId.equals(nodeId)) {
                leftTreeNodeParentMap.remove(nodeId);
            } else {
                addNodeList.add(nodeId);
            }
        }
        List<String> addToViewNodeList = new ArrayList<>();
        // Order matters here. Nodes restored from the delete cache are handled first, then nodes
        // already pending with the same parent are dropped, and only what remains in addNodeList
        // becomes new add entries. Both helpers shrink addNodeList in place.
        this.removeDeletedNodeFromCache(addNodeList, addToViewNodeList, leftTreeNodeParentMap);
        this.removeAddedNodeFromCache(addNodeList, leftTreeNodeParentMap);
        TreeView bizUnitTree = this.getControl("customerclasstree");
        if (!addNodeList.isEmpty()) {
            // Entry data comes from the left tree's checked node maps, so only checked nodes that
            // survived the filtering above are written.
            List<Map<String, Object>> selectedNodes = bizUnitTree.getTreeState().getSelectedNodes();
            Map<String, Map<String, Object>> curAddCacheMap = new HashMap<>(addNodeList.size());
            Object standardId = this.getModel().getValue("channelclassstandard");
            TreeNode rootNode = this.getRootNodeFromCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE);
            for (Map<String, Object> nodeMap : selectedNodes) {
                String nodeId = String.valueOf(nodeMap.get("id"));
                if (addNodeList.contains(nodeId)) {
                    String newParentId = leftTreeNodeParentMap.get(nodeId);
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(PARENTID, newParentId);
                    dataMap.put(TEXT, String.valueOf(nodeMap.get(TEXT)));
                    dataMap.put("classstandard", standardId);
                    TreeNode treeNode = ClassTreeUtils.getNode(rootNode, nodeId);
                    if (treeNode != null) {
                        // The channel number is the last segment of the left node's long number,
                        // for example 01!0102 gives 0102. When the node is not in the left cache,
                        // no number is stored.
                        String[] longNumerStrs = treeNode.getLongNumber().split(ChannelClassViewFormPlugin.SPLIT_LONG_NUMBER);
                        dataMap.put("number", longNumerStrs[longNumerStrs.length - 1]);
                    }
                    curAddCacheMap.put(nodeId, dataMap);
                }
            }
            String addCache = this.getPageCache().get("_addNode_");
            Map<String, Map<String, Object>> addCacheMap = null;
            if (StringUtils.isNotBlank(addCache)) {
                addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
            }
            // putAll replaces an older entry with the same id, so adding a pending node again
            // under another parent keeps only the latest parent.
            if (addCacheMap == null) {
                addCacheMap = curAddCacheMap;
            } else {
                addCacheMap.putAll(curAddCacheMap);
            }
            this.getPageCache().put("_addNode_", SerializationUtils.toJsonString(addCacheMap));
        }
        // Restored deleted nodes and new nodes are both drawn in the right tree; pending adds
        // skipped as unchanged are not drawn again.
        addToViewNodeList.addAll(addNodeList);
        this.addNodeToViewTree(bizUnitTree, selectedList, leftTreeNodeParentMap, channelClassNodeParentId, addToViewNodeList);
    }

    //添加客户分类到渠道分类树
    private void addNodeToViewTree(TreeView bizUnitTree, List<String> selectedList, Map<String, String>
            leftTreeNodeParentMap, String bizViewParentId, List<String> addToViewNodeList) {
        TreeView bizViewTree = this.getControl("channelclassviewtree");
        // The right root is read from the cache here and passed to both steps below, which change
        // it in memory; the second step writes it back.
        String bizViewRootNodeCache = this.getPageCache().get(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE);
        TreeNode bizViewRootNode = null;
        if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
            bizViewRootNode = SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
        }
        // The tree changes only when something is to be shown. The expansion, the focus, the
        // unchecking of the left selection and the switch to multi-select happen on every
        // successful add.
        if (!CommonUtils.isNull(addToViewNodeList)) {
            List<Map<String, Object>> selectedUnitNodes = bizUnitTree.getTreeState().getSelectedNodes();
            int count = selectedUnitNodes.size();
            Map<String, TreeNode> addedNodeMap = new HashMap<>(count);
            List<String> deletedNodeIds = new ArrayList<>(count);
            // Which nodes move is decided from the whole parent map; addToViewNodeList only
            // decides whether this step runs. Nodes whose place changes are removed from the view,
            // then added again under their new parent.
            this.deleteOldTreeNode(bizViewTree, bizViewRootNode, leftTreeNodeParentMap, bizViewParentId, addedNodeMap, deletedNodeIds);
            this.addNodeToViewTree(bizViewTree, bizViewRootNode, leftTreeNodeParentMap, selectedUnitNodes, addedNodeMap, deletedNodeIds);
        }
        bizViewTree.expand(bizViewParentId);
        bizViewTree.focusNode(new TreeNode("", bizViewParentId, ""));
        bizUnitTree.uncheckNodes(selectedList);
        bizUnitTree.setMulti(true);
    }

    //先删除原有在树上已经添加过的分类
    private void deleteOldTreeNode(TreeView bizViewTree, TreeNode bizViewRootNode, Map<String, String> leftTreeNodeParentMap, String bizViewParentId, Map<String, TreeNode> addedNodeMap, List<String> deletedNodeIds) {
        // The chosen right parent is skipped so it is never detached. Every other mapped id goes
        // into addedNodeMap, with null when it is not yet in the right tree, and is marked for
        // deletion unless it already sits under its new parent. New ids are marked too, which
        // tells the next step to create them.
        for (Map.Entry<String, String> entry : leftTreeNodeParentMap.entrySet()) {
            String nodeId = entry.getKey();
            if (bizViewParentId.equals(nodeId)) {
                continue;
            }
            TreeNode node = ClassTreeUtils.getNode(bizViewRootNode, nodeId);
            addedNodeMap.put(nodeId, node);
            if (node != null) {
                String newParentId = entry.getValue();
                String oldParentId = node.getParentid();
                if (newParentId.equals(oldParentId)) {
                    continue;
                }
            }
            deletedNodeIds.add(nodeId);
        }
        bizViewTree.deleteNodes(deletedNodeIds);
    }

    //新增分类分配分类的树节点
    private void addNodeToViewTree(TreeView bizViewTree, TreeNode bizViewRootNode, Map<String, String> leftTreeNodeParentMap, List<Map<String, Object>> selectedUnitNodes, Map<String, TreeNode> addedNodeMap, List<String> deletedNodeIds) {
        // Goes through the left checked nodes in their order and handles only the ids that
        // deleteOldTreeNode marked.
        boolean isDataChanged = false;
        int addCount = selectedUnitNodes.size();
        Map<String, TreeNode> newNodeMap = new HashMap<>(addCount);
        for (Map<String, Object> nodeMap : selectedUnitNodes) {
            String nodeId = String.valueOf(nodeMap.get("id"));
            if (!deletedNodeIds.contains(nodeId)) {
                continue;
            }
            String name = String.valueOf(nodeMap.get(TEXT));
            TreeNode node = addedNodeMap.get(nodeId);
            String newParentId = leftTreeNodeParentMap.get(nodeId);
            // A new id gets a fresh node. An existing node is first detached from the cached root,
            // and an old parent left with no children gets a null child list and a view refresh,
            // so it shows as a leaf.
            if (node == null) {
                node = new TreeNode(newParentId, nodeId, name);
            } else {
                String oldParentId = node.getParentid();
                if (bizViewRootNode != null) {
                    bizViewRootNode.deleteChildNode(node.getId());
                }
                TreeNode oldParentNode = ClassTreeUtils.getNode(bizViewRootNode, oldParentId);
                if (oldParentNode != null && CommonUtils.isNull(oldParentNode.getChildren())) {
                    oldParentNode.setChildren(null);
                    bizViewTree.updateNode(oldParentNode);
                }
                node.setParentid(newParentId);
            }
            node.setIsOpened(false);
            newNodeMap.put(nodeId, node);
            // Nodes placed earlier in this loop are checked first, so a child whose parent came
            // earlier in the selection attaches to that node. Otherwise the cached right tree is
            // searched, and if that fails the node goes under the root.
            TreeNode bizViewParentNode = newNodeMap.get(newParentId);
            if (bizViewParentNode == null) {
                bizViewParentNode = ClassTreeUtils.getNode(bizViewRootNode, newParentId);
            }
            // With no right root at all, the first node becomes the root, and every later node
            // attaches to it or to its own parent.
            if (bizViewRootNode == null) {
                bizViewRootNode = node;
            } else if (bizViewParentNode == null) {
                bizViewRootNode.addChild(node);
            } else {
                bizViewParentNode.addChild(node);
            }
            bizViewTree.addNode(node);
            isDataChanged = true;
        }
        // The cache and the dirty flag change only when at least one node was added.
        if (isDataChanged) {
            this.updateRootNodeCache(ChannelClassViewFormPlugin.CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE, bizViewRootNode);
            this.getModel().setValue("isdatachangedflag", Boolean.TRUE);
        }
    }

    //从删除缓存中移除重新添加的节点，上级有变化的转入更新缓存
    private void removeDeletedNodeFromCache(List<String> addNodeList, List<String> addToViewNodeList, Map<String, String> leftTreeNodeParentMap) {
        // Handles nodes removed earlier in this session that are now added again. Each one leaves
        // the delete cache and is queued for display. If its stored parent equals the new parent,
        // the removal is simply undone and the id leaves addNodeList. Otherwise the move goes to
        // the update cache and the id stays in addNodeList.
        if (addNodeList.isEmpty()) {
            return;
        }
        String deleteCache = this.getPageCache().get("_deleteNode_");
        if (StringUtils.isBlank(deleteCache)) {
            return;
        }
        Map<String, Map<String, Object>> nodeMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(deleteCache, Map.class);
        if (nodeMap == null || nodeMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> curUpdateCacheMap = new HashMap<>(addNodeList.size());
        Iterator<Map.Entry<String, Map<String, Object>>> it = nodeMap.entrySet().iterator();
        // The loop stops early once addNodeList is empty. The delete cache is written back even
        // when nothing matched.
        while (!addNodeList.isEmpty() && it.hasNext()) {
            Map.Entry<String, Map<String, Object>> entry = it.next();
            String nodeId = entry.getKey();
            if (addNodeList.contains(nodeId)) {
                it.remove();
                addToViewNodeList.add(nodeId);
                Map<String, Object> deletedNodeMap = entry.getValue();
                Object parentId = deletedNodeMap.get(PARENTID);
                String newParentId = leftTreeNodeParentMap.get(nodeId);
                if (newParentId.equals(parentId)) {
                    addNodeList.remove(nodeId);
                } else {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(PARENTID, newParentId);
                    dataMap.put(TEXT, deletedNodeMap.get(TEXT));
                    curUpdateCacheMap.put(nodeId, dataMap);
                }
            }
        }
        this.getPageCache().put("_deleteNode_", SerializationUtils.toJsonString(nodeMap));
        this.addNodeToUpdateCache(curUpdateCacheMap);
    }

    //将从删除缓存中提取的需要更新上级的节点写入更新缓存
    private void addNodeToUpdateCache(Map<String, Map<String, Object>> curUpdateCacheMap) {
        // An empty batch writes nothing. Otherwise the batch is merged into the existing update
        // map with putAll, so a later move of the same id replaces the earlier one.
        if (curUpdateCacheMap.isEmpty()) {
            return;
        }
        String updateCache = this.getPageCache().get("_updateNode_");
        Map<String, Map<String, Object>> updateCacheMap = null;
        if (StringUtils.isNotBlank(updateCache)) {
            updateCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(updateCache, Map.class);
        }
        if (updateCacheMap == null) {
            updateCacheMap = new HashMap<>();
        }
        updateCacheMap.putAll(curUpdateCacheMap);
        this.getPageCache().put("_updateNode_", SerializationUtils.toJsonString(updateCacheMap));
    }

    /**
     * 替换所选节点的上级节点
     */
    private void replaceFirstNodeParent(TreeNode rootNode, List<Map<String, Object>> selectedMapList, Map<String, String> leftTreeNodeParentMap, String bizViewParentId, boolean isAddByOrder) {
        // Level add gives every selected node the chosen right parent, so the selection lands flat
        // under it. Order add keeps each node's left parent, then replaces any parent that is not
        // itself selected. Example: A (parent P) and B (parent A) with right parent X give parents
        // {P, A}; removing {A, B} leaves {P}, so A moves under X and B stays under A.
        Set<String> firstLevelNodeIds = new HashSet<>(20);
        Set<String> firstLevelParentIds = new HashSet<>(20);
        String parentId = bizViewParentId;
        String nodeId = null;
        for (Map<String, Object> nodeMap : selectedMapList) {
            nodeId = nodeMap.get("id").toString();
            if (isAddByOrder) {
                // Order add reads the parentid key of every selected node map, so each map must
                // have one.
                parentId = nodeMap.get(PARENTID).toString();
                firstLevelNodeIds.add(nodeId);
                firstLevelParentIds.add(parentId);
            }
            leftTreeNodeParentMap.put(nodeId, parentId);
        }
        //多选时可能同时选中上下级，不在所选范围内的上级替换为渠道分类树选中的上级
        firstLevelParentIds.removeAll(firstLevelNodeIds);
        if (firstLevelParentIds.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : leftTreeNodeParentMap.entrySet()) {
            if (firstLevelParentIds.contains(entry.getValue())) {
                entry.setValue(bizViewParentId);
            }
        }
    }

    //新增缓存中已存在且上级未变化的节点不再重复添加
    private void removeAddedNodeFromCache(List<String> addNodeList, Map<String, String> leftTreeNodeParentMap) {
        // Removes from addNodeList the ids already pending as adds under the same parent, so
        // adding them again changes nothing. A pending add with a different parent stays in the
        // list, and its entry is replaced later.
        if (addNodeList.isEmpty()) {
            return;
        }
        String addCache = this.getPageCache().get("_addNode_");
        if (StringUtils.isBlank(addCache)) {
            return;
        }
        Map<String, Map<String, Object>> addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, Map<String, Object>>> it = addCacheMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<String, Object>> entry = it.next();
            String nodeId = entry.getKey();
            String newParentId = leftTreeNodeParentMap.get(nodeId);
            if (addNodeList.contains(nodeId) && newParentId.equals(entry.getValue().get(PARENTID))) {
                addNodeList.remove(nodeId);
            }
        }
    }

    //校验并移除渠道分类树中选中的节点
    private boolean isDeleteAble() {
        // The right tree's checked nodes are the ones to remove. With none checked, or with no
        // cached right root, a tip is shown and the click is cancelled.
        TreeView bizViewTree = this.getControl("channelclassviewtree");
        List<Map<String, Object>> selectedNodes = bizViewTree.getTreeState().getSelectedNodes();
        if (CommonUtils.isNull(selectedNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的渠道分类。", "ChannelClassViewFormPlugin_9", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        TreeNode rootNode = this.getRootNodeFromCache(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE);
        if (rootNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的渠道分类。", "ChannelClassViewFormPlugin_9", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        // Collects every node under the left tree's root, loading from the database what is not
        // yet cached. A right node can be removed only when its id equals one of those left ids,
        // and a single node that does not match refuses the whole removal.
        List<TreeNode> allChildren = this.getCustomerClassAllCheckNode(this.getControl("customerclasstree"), this.getRootNodeFromCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE), "0");
        List<String> customerClassIdList = allChildren.stream().map(TreeNode::getId).collect(Collectors.toList());
        int count = selectedNodes.size();
        List<TreeNode> allDeleteNodeList = new ArrayList<>(count);
        String rootId = rootNode.getId();
        boolean isDeleteRootNode = false;
        List<String> allDeleteNodeIds = new ArrayList<>(count);
        boolean isCanDelete = true;
        for (Map<String, Object> nodeMap : selectedNodes) {
            String nodeId = String.valueOf(nodeMap.get("id"));
            if (!customerClassIdList.contains(nodeId)) {
                isCanDelete = false;
                break;
            }
            // Selecting the right root removes everything; deleteNodeFromViewTree then clears the
            // whole tree.
            if (rootId.equals(nodeId)) {
                isDeleteRootNode = true;
            }
            // Each selected node and all its cached descendants are collected, so removing a
            // parent also records its children. A selected id missing from the cache adds its id
            // but no node.
            TreeNode treeNode = ClassTreeUtils.getNode(rootNode, nodeId);
            allDeleteNodeIds.add(nodeId);
            if (treeNode != null) {
                allDeleteNodeList.add(treeNode);
                //获取所有子节点
                this.findAllChildren(treeNode, allDeleteNodeList, allDeleteNodeIds);
            }
        }
        if (!isCanDelete) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择新添加的渠道分类，已经存在的渠道分类不能移除。", "ChannelClassViewFormPlugin_10", "occ-ocdbd-formplugin", new Object[0]));
            return false;
        }
        // Nothing is changed until every selected node has passed the check.
        this.updateCacheWhenDeleteNode(selectedNodes, rootNode, allDeleteNodeList, isDeleteRootNode);
        return true;
    }

    //删除目标节点后更新cache和树
    private void updateCacheWhenDeleteNode(List<Map<String, Object>> selectedNodes, TreeNode channelClassRootNode, List<TreeNode> allDeleteNodeList, boolean isDeleteRootNode) {
        // Nodes still pending as adds are simply forgotten, and nodes pending as moves are dropped
        // from the update cache. Both helpers take those nodes out of allDeleteNodeList, so only
        // the remaining nodes become delete entries.
        this.deleteNodeFromAddCache(channelClassRootNode, allDeleteNodeList);
        this.deleteNodeFromUpdateCache(channelClassRootNode, allDeleteNodeList);
        //计算获取deletenode
        if (!allDeleteNodeList.isEmpty()) {
            int delCount = allDeleteNodeList.size();
            Map<String, Map<String, Object>> curDeleteCacheMap = new HashMap<>(delCount);
            List<TreeNode> updateParentNodes = new ArrayList<>(delCount);
            for (TreeNode node : allDeleteNodeList) {
                String parentId = node.getParentid();
                String nodeId = node.getId();
                // Each delete entry keeps the parent and text that removeDeletedNodeFromCache
                // reads to undo the removal if the node is added back.
                Map<String, Object> nodeMap = new HashMap<>();
                nodeMap.put("id", nodeId);
                nodeMap.put(PARENTID, parentId);
                nodeMap.put(TEXT, node.getText());
                nodeMap.put("longnumber", node.getLongNumber());
                curDeleteCacheMap.put(nodeId, nodeMap);
                // Detaches the node from the in-memory root. A parent left with no children
                // becomes a leaf and is refreshed in the view.
                channelClassRootNode.deleteChildNode(nodeId);
                TreeNode parentNode = ClassTreeUtils.getNode(channelClassRootNode, node.getParentid());
                if (parentNode != null && CommonUtils.isNull(parentNode.getChildren())) {
                    parentNode.setChildren(null);
                    updateParentNodes.add(parentNode);
                }
            }
            String deleteCache = this.getPageCache().get("_deleteNode_");
            Map<String, Map<String, Object>> deleteCacheMap = null;
            if (StringUtils.isNotBlank(deleteCache)) {
                deleteCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(deleteCache, Map.class);
            }
            if (deleteCacheMap == null) {
                deleteCacheMap = curDeleteCacheMap;
            } else {
                // Merged into earlier deletions of this session with putAll, so the same id keeps
                // only its latest entry.
                deleteCacheMap.putAll(curDeleteCacheMap);
            }
            this.getPageCache().put("_deleteNode_", SerializationUtils.toJsonString(deleteCacheMap));
            if (!updateParentNodes.isEmpty()) {
                TreeView bizViewTree = this.getControl("channelclassviewtree");
                bizViewTree.updateNodes(updateParentNodes);
            }
        }
        // The root passed on already has these nodes detached, and the next step caches it
        // together with the view change.
        this.deleteNodeFromViewTree(channelClassRootNode, isDeleteRootNode);
    }

    //从树节点删除目标节点信息，并更新缓存
    private void deleteNodeFromViewTree(TreeNode channelClassRootNode, boolean isDeleteRootNode) {
        TreeView bizViewTree = this.getControl("channelclassviewtree");
        // Removing the root clears the view and, through the null root, the cached right root.
        // Otherwise each checked id is detached from the cached root and deleted from the view.
        if (isDeleteRootNode) {
            bizViewTree.deleteAllNodes();
            channelClassRootNode = null;
        } else {
            List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
            for (String nodeId : bizViewParentIds) {
                if (channelClassRootNode != null) {
                    channelClassRootNode.deleteChildNode(nodeId);
                }
                bizViewTree.deleteNode(nodeId);
            }
        }
        this.updateRootNodeCache(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE, channelClassRootNode);
        this.getModel().setValue("isdatachangedflag", Boolean.TRUE);
        // Reads the cache again after the write, so the left tree's selection mode follows whether
        // a right root still exists.
        this.changeBizUnitTreeMulti(this.getRootNodeFromCache(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE) != null);
    }

    //从新增缓存中移除被删除的节点
    private void deleteNodeFromAddCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
        // Pending adds exist only in this cache, so removing them only drops their entries. The
        // cache entry is removed entirely once no adds remain.
        String addCache = this.getPageCache().get("_addNode_");
        if (StringUtils.isBlank(addCache)) {
            return;
        }
        Map<String, Map<String, Object>> addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            return;
        }
        int count = allDeleteNodeList.size();
        List<TreeNode> cacheNodeList = new ArrayList<>(count);
        List<TreeNode> updateParentNodes = new ArrayList<>(count);
        this.getDeleteNodeFromCache(rootNode, allDeleteNodeList, addCacheMap, cacheNodeList, updateParentNodes);
        if (!updateParentNodes.isEmpty()) {
            TreeView bizViewTree = this.getControl("channelclassviewtree");
            bizViewTree.updateNodes(updateParentNodes);
        }
        if (cacheNodeList.isEmpty()) {
            return;
        }
        allDeleteNodeList.removeAll(cacheNodeList);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            this.getPageCache().remove("_addNode_");
        } else {
            this.getPageCache().put("_addNode_", SerializationUtils.toJsonString(addCacheMap));
        }
    }

    //设置客户分类树是否为多选状态
    private void changeBizUnitTreeMulti(boolean isMulti) {
        // Multi-select stays on while the right tree has a root, and the left checks are cleared.
        // Without a root the left tree becomes single-select and focuses its own root, rebuilt as
        // a plain node from the cached id, parent and text.
        TreeView bizUnitTree = this.getControl("customerclasstree");
        bizUnitTree.setMulti(isMulti);
        if (isMulti) {
            bizUnitTree.uncheckNodes(bizUnitTree.getTreeState().getSelectedNodeId());
        } else {
            TreeNode rootNode = this.getRootNodeFromCache(CACHE_CUSTOMERCLASS_TREE_ROOTNODE);
            if (rootNode != null) {
                bizUnitTree.focusNode(new TreeNode(rootNode.getParentid(), rootNode.getId(), rootNode.getText()));
            }
        }
    }

    //从更新缓存中移除被删除的节点
    private void deleteNodeFromUpdateCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
        // Repeats the steps of deleteNodeFromAddCache for pending moves; an empty list returns
        // before the cache is read.
        if (allDeleteNodeList.isEmpty()) {
            return;
        }
        String updateCache = this.getPageCache().get("_updateNode_");
        if (StringUtils.isBlank(updateCache)) {
            return;
        }
        Map<String, Map<String, Object>> updateCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(updateCache, Map.class);
        if (updateCacheMap == null || updateCacheMap.isEmpty()) {
            return;
        }
        int count = allDeleteNodeList.size();
        List<TreeNode> cacheNodeList = new ArrayList<>(count);
        List<TreeNode> updateParentNodes = new ArrayList<>(count);
        this.getDeleteNodeFromCache(rootNode, allDeleteNodeList, updateCacheMap, cacheNodeList, updateParentNodes);
        if (!updateParentNodes.isEmpty()) {
            TreeView bizViewTree = this.getControl("channelclassviewtree");
            bizViewTree.updateNodes(updateParentNodes);
        }
        if (cacheNodeList.isEmpty()) {
            return;
        }
        allDeleteNodeList.removeAll(cacheNodeList);
        if (updateCacheMap == null || updateCacheMap.isEmpty()) {
            this.getPageCache().remove("_updateNode_");
        } else {
            this.getPageCache().put("_updateNode_", SerializationUtils.toJsonString(updateCacheMap));
        }
    }

    //从缓存中移除被删除的节点，并收集需要刷新的上级节点
    private void getDeleteNodeFromCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList, Map<String, Map<String, Object>> cacheMap, List<TreeNode> cacheNodeList, List<TreeNode> updateParentNodes) {
        // For each node that has a cache entry, drops the entry, records the node so the caller
        // can take it out of the delete list, detaches it from the in-memory root, and sets a
        // parent left childless to a null child list for refresh. Nodes without an entry are left
        // to the caller.
        for (TreeNode node : allDeleteNodeList) {
            String nodeId = node.getId();
            if (cacheMap.containsKey(nodeId)) {
                cacheMap.remove(nodeId);
                cacheNodeList.add(node);
                rootNode.deleteChildNode(nodeId);
                TreeNode parentNode = ClassTreeUtils.getNode(rootNode, node.getParentid());
                if (parentNode != null && CommonUtils.isNull(parentNode.getChildren())) {
                    parentNode.setChildren(null);
                    updateParentNodes.add(parentNode);
                }
            }
        }
    }

    //按层级顺序对渠道分类从顶到底排序 保存时传参用
    private String sortChannelClassByTreeNodeLevel(String nodeCache) {
        // An empty or missing cache, or no cached right root, gives an empty string instead of a
        // list.
        Map<String,Map<String, Object>> nodeMap = this.convertNodeCacheMap(nodeCache);
        if (nodeMap == null) {
            return "";
        }
        TreeNode rootNode = this.getRootNodeFromCache(CACHE_CHANNELCLASSVIEW_TREE_ROOTNODE);
        if (rootNode == null) {
            return "";
        }
        // Ids are grouped by the level the cached right root reports for them, counting from 1.
        // The TreeMap yields the groups in ascending level, so lower levels come first; within a
        // level the map's order is kept.
        TreeMap<Integer, List<String>> levelMap = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> nodeEntry : nodeMap.entrySet()) {
            String nodeId = nodeEntry.getKey();
            int level = rootNode.getNodeLevel(nodeId, 1);
            List<String> nodeIds = levelMap.get(level);
            if (nodeIds == null) {
                nodeIds = new ArrayList<>();
                levelMap.put(level, nodeIds);
            }
            nodeIds.add(nodeId);
        }
        List<Map<String, Object>> sortedNodeList = new ArrayList<>(nodeMap.size());
        for (Map.Entry<Integer, List<String>> levelEntry : levelMap.entrySet()) {
            int level = levelEntry.getKey();
            List<String> nodeIds = levelEntry.getValue();
            for (String nodeId : nodeIds) {
                // Each entry gets its id and level added before it is listed, because the list
                // form loses the map keys.
                Map<String, Object> nodeDataMap = nodeMap.get(nodeId);
                nodeDataMap.put("id", nodeId);
                nodeDataMap.put("level", level);
                sortedNodeList.add(nodeDataMap);
            }
        }
        return SerializationUtils.toJsonString(sortedNodeList);
    }

    //将缓存的树节点json转换为map，格式：{id:{parentid:'',text:''...}...}，为空时返回null
    private Map<String,Map<String, Object>> convertNodeCacheMap(String nodeCache){
        if (StringUtils.isBlank(nodeCache)) {
            return null;
        }
        Map<String,Map<String, Object>> nodeMap = (Map<String, Map<String,Object>>) SerializationUtils.fromJsonString(nodeCache,  Map.class);
        if (CollectionUtils.isEmpty(nodeMap)) {
            return null;
        }
        return nodeMap;
    }

    /**
     * 获取使用组织在控制视图中的所有上级组织id
     *
     * @param entity  模型
     * @param useOrgs 使用组织id集合
     * @return java.util.Set<java.lang.Long>
     */
    private static Set<Long> getGroupOrgId(String entity, Set<Long> useOrgs) {
        // The control view configured for the entity decides which org hierarchy is used.
        DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entity);
        Set<String> longnumberSet = new HashSet<>();
        ORM ormOv = ORM.create();
        // 通过组织的视图过滤组织的上级
        try (DataSet ds = ormOv.queryDataSet(ChannelClassViewFormPlugin.class.getName(), "bos_org_structure",
                "longnumber", new QFilter[]{new QFilter("org", "in", useOrgs),
                        new QFilter("view.id", "=", ctrlview.getLong("id"))})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if (row.getString("longnumber") != null) {
                    longnumberSet.add(row.getString("longnumber"));
                }
            }
        }
        // 可以取到多个组织层级的number
        Set<String> numberSets = new HashSet<>();
        // Splitting collects every org number on each path. For example 01!0102!010203 yields 01,
        // 0102 and 010203, so the org itself and all its ancestors are included.
        for (String longnumber : longnumberSet) {
            String[] numbers = longnumber.split(SPLIT_LONG_NUMBER);
            numberSets.addAll(new HashSet<>(Arrays.asList(numbers)));
        }
        // 根据组织层级number获取组织id
        Set<Long> ids = new HashSet<>();
        // The collected numbers are mapped back to org ids; rows with a null id are skipped.
        try (DataSet ds = ormOv.queryDataSet(ChannelClassViewFormPlugin.class.getName(), "bos_org", "id",
                new QFilter[]{new QFilter("number", "in", numberSets)})) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row row = iter.next();
                if (row.getLong("id") != null) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }
}
