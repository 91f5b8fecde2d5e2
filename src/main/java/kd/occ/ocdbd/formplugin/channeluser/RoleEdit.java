/*
 * Form plugin for a role edit page with two trees: every function permission on the left, and the
 * permissions granted to this role on the right. On create or load it rebuilds the left tree, then
 * fills the right tree from the role's stored permissions. Add and delete buttons move nodes
 * between the trees and flip a change flag. Before save, the right tree's current data is written
 * back as entry rows. Export-SQL turns saved entry rows into DELETE/INSERT statements and offers
 * them as a temporary download. Search boxes on each tree set or clear search-mode flags in the
 * page cache.
 */
package kd.occ.ocdbd.formplugin.channeluser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocdbd.business.util.AllFuncPermTreeUtil;
import kd.occ.ocdbd.business.util.PermCommonUtil;
import kd.occ.ocdbd.business.util.PermPageCacheUtil;
import kd.occ.ocdbd.business.util.UserFuncPermTreeUtil;

/**
 * 用户角色，可以设置哪些用户角色有哪些功能的权限
 */
public class RoleEdit extends AbstractFormPlugin implements IBillPlugin {

    /**
     * Keys of the controls, the boolean change-flag field and the operation keys this plugin
     * reacts to; getControl and getValue look them up by these exact strings.
     */
    private final static String TREE_ALLFUNPERM = "tree_allfunctionperm";
    private final static String TREE_FUNCPERM = "tree_funcperm";
    private final static String BTN_ADDNODE = "btn_addnode";
    private final static String BTN_DELNODE = "btn_delnode";
    private final static String SEARCHAP_USERFUNCPERM = "userfuncpermsearchap";
    private final static String SEARCHAP_ALLFUNCPERM = "allfuncpermsearchap";
    private final static String FIELD_DATACHANGED = "datachangeflag";
    private final static String OP_SAVE = "save";
    private final static String OP_EXPORTSQL = "exportsql";

    private AllFuncPermTreeUtil allFuncPermTreeUtil = null;// 所有功能权限树的工具类

    private UserFuncPermTreeUtil userFuncPermTreeUtil = null;// 用户功能权限树的工具类

    private PermPageCacheUtil permPageCacheUtil = null;// 权限缓存工具类

    /**
     * Both tree views are fetched once in initialVariable and handed to the helper objects, so the
     * helpers and the button listeners act on the same control instances.
     */
    private TreeView allFuncPermTreeView = null;

    private TreeView funcPermTreeView = null;

    /**
     * Controls and helpers must be created before addListener runs, because it registers listeners
     * on those helpers and on buttons whose handlers read the tree view fields.
     */
    public void initialize() {
        super.initialize();
        this.initialVariable();
        this.addListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Same sequence as afterLoadData: clear and rebuild the full permission tree, then fill
        // the right tree from the permissions stored for the role's primary key.
        this.refreshLeftTree();
        this.loadPermInfo();
    }

    @Override
    public void afterLoadData(final EventObject e) {
        this.refreshLeftTree();
        this.loadPermInfo();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The operation key picks the branch; any other operation passes through with no extra
        // work.
        String opKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (opKey) {
            case OP_SAVE:
                List<Map<String, String>> perminfoList = this.userFuncPermTreeUtil.getCurPermData();
                // Existing entry rows are removed first so the saved entries match the right tree
                // exactly; if the tree holds no permission data, the role is saved with no entry
                // rows.
                this.getModel().deleteEntryData("entryentity");
                if (!CollectionUtils.isEmpty(perminfoList)) {
                    DynamicObjectCollection entries =
                            this.getModel().getEntryEntity("entryentity");
                    for (Map<String, String> permInfo : perminfoList) {
                        // Each map is keyed by tree level: #permItem fills operationid, #entity
                        // fills formid, #app fills menuid and #cloud fills appid.
                        String operationId = permInfo.get("#permItem");
                        String formId = permInfo.get("#entity");
                        String menuId = permInfo.get("#app");
                        String appID = permInfo.get("#cloud");
                        DynamicObject entry = entries.addNew();
                        entry.set("appid", appID);
                        entry.set("menuid", menuId);
                        entry.set("formid", formId);
                        entry.set("operationid", operationId);
                    }
                    // Pushes the rows just added to the collection back into the model's entry
                    // cache before the save continues.
                    this.getModel().updateEntryCache(entries);
                }
                break;
            case OP_EXPORTSQL:
                // Export runs here, before the operation itself executes, and reads the model as
                // it stands at that moment.
                this.exportSql();
                break;
            default:
                break;
        }
    }

    private void initialVariable() {
        this.allFuncPermTreeView = this.getControl(TREE_ALLFUNPERM);
        this.funcPermTreeView = this.getControl(TREE_FUNCPERM);
        this.allFuncPermTreeUtil = new AllFuncPermTreeUtil(this.allFuncPermTreeView);
        this.userFuncPermTreeUtil =
                new UserFuncPermTreeUtil(this.allFuncPermTreeView, this.funcPermTreeView);
        this.permPageCacheUtil = new PermPageCacheUtil(this.getPageCache());
    }

    private void addListener() {
        this.allFuncPermTreeUtil.initListener();
        this.userFuncPermTreeUtil.initListener();
        Button btnAddNode = this.getControl(BTN_ADDNODE);
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(final EventObject event) {
                // The left-tree selection is read before addFuncPermNode runs; the change flag is
                // flipped only when at least one node was selected there.
                List<String> selNodeIds =
                        RoleEdit.this.allFuncPermTreeView.getTreeState().getSelectedNodeId();
                RoleEdit.this.userFuncPermTreeUtil.addFuncPermNode();
                if ((selNodeIds != null) && !selNodeIds.isEmpty()) {
                    RoleEdit.this.recordDataChangeFlag();
                }
            }
        });

        Button btnDelNode = this.getControl(BTN_DELNODE);
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(final EventObject event) {
                List<Map<String, Object>> ids =
                        RoleEdit.this.funcPermTreeView.getTreeState().getCheckedNodes();
                // Only nodes checked in the right tree are removed; with none checked, nothing is
                // removed and the flag is left unchanged.
                if ((ids != null) && !ids.isEmpty()) {
                    RoleEdit.this.userFuncPermTreeUtil.removeFuncPermNode(ids);
                    RoleEdit.this.recordDataChangeFlag();
                }
            }
        });

        // 所有功能权限树的搜索：有搜索文本时进入搜索模式，清空时刷新整棵树并退出搜索模式
        Search allFuncPermSearch = this.getControl(SEARCHAP_ALLFUNCPERM);
        allFuncPermSearch.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(final SearchEnterEvent see) {
                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    RoleEdit.this.refreshLeftTree();
                    RoleEdit.this.permPageCacheUtil.removeIsSearchMode();
                } else {
                    RoleEdit.this.permPageCacheUtil.putIsSearchMode();
                    RoleEdit.this.allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText);
                }
            }
        });

        Search search = this.getControl(SEARCHAP_USERFUNCPERM);
        search.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(final SearchEnterEvent see) {
                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    // Clearing the right-hand search rebuilds that tree from the helper's parent
                    // map, drops its search-mode flag and sends the tree control to the client
                    // again.
                    RoleEdit.this.userFuncPermTreeUtil.refreshTreeByParentMap();
                    RoleEdit.this.permPageCacheUtil.removeIsUserFuncPermTreeSearchMode();
                    RoleEdit.this.getView().updateView(TREE_FUNCPERM);
                } else {
                    RoleEdit.this.permPageCacheUtil.putIsUserFuncPermTreeSearchMode();
                    RoleEdit.this.userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);
                }
            }
        });
    }

    private void refreshLeftTree() {
        // All nodes are deleted before initTree, so a rebuild (for example after clearing a
        // search) does not stack new nodes on top of old ones.
        this.allFuncPermTreeView.deleteAllNodes();
        this.allFuncPermTreeUtil.initTree();
    }

    /**
     * 根据角色ID从数据库读取权限，并加载右树
     */
    protected void loadPermInfo() {
        // The primary key is unboxed to a long and passed to the helper, which reads the role's
        // permissions from the database and builds the right tree.
        long roleId = (Long) this.getModel().getDataEntity().getPkValue();
        this.userFuncPermTreeUtil.loadRolePermFromDB(roleId);
    }

    /**
     * 记录节点变化（翻转数据变更标志）
     */
    private void recordDataChangeFlag() {
        // The stored value carries no meaning of its own. Flipping it (false to true, then back to
        // false on the next change) writes a new value into the model on every add or delete.
        Boolean ifDataChanged = (Boolean) this.getModel().getValue(FIELD_DATACHANGED);
        this.getModel().setValue(FIELD_DATACHANGED, !ifDataChanged);
    }

    private void exportSql() {
        DynamicObject role = this.getModel().getDataEntity(true);
        long roleId = role.getLong("id");
        String roleNumber = role.getString("number");
        DynamicObjectCollection entryCol = role.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> selectNodeList = this.funcPermTreeView
                .getTreeState().getCheckedNodes();
        // With nothing checked in the right tree, every entry row of the role is exported.
        if (CollectionUtils.isEmpty(selectNodeList)) {
            this.exportSql(roleId, roleNumber, entryCol.stream().collect(Collectors.toList()));
        } else {
            //获取选择的权限树上的节点ID
            Set<String> selectNodeIdSet = selectNodeList.stream()
                    .map(r -> PermCommonUtil.getTreeNodeId(r))
                    .filter(r -> PermCommonUtil.isPermItemNode(r))
                    .collect(Collectors.toSet());
            // If none of the checked nodes is a permission-item node, nothing is exported and the
            // user is asked to pick one.
            if (CollectionUtils.isEmpty(selectNodeIdSet)) {
                this.getView().showMessage(ResManager
                        .loadKDString("请在右侧权限树中选择需要导出脚本的权限项。", "RoleEdit_0",
                                "occ-ocdbd-formplugin", new Object[0]));
            } else {
                // Each entry row's four ids are combined by PermCommonUtil.getPermItemNodeId, and
                // the row is kept only when that id is among the checked permission items.
                List<DynamicObject> roleEntryList = entryCol.stream()
                        .filter(r -> selectNodeIdSet
                        .contains(PermCommonUtil.getPermItemNodeId(
                                r.getString("appid"),
                                r.getString("menuid"),
                                r.getString("formid"),
                                r.getString("operationid"))))
                        .collect(Collectors.toList());
                // Equal counts are taken to mean every checked item already has a saved row. For
                // example, three checked items but only two matching rows means one item was added
                // in the tree but not saved, so the user is told to save first.
                if (selectNodeIdSet.size() == roleEntryList.size()) {
                    this.exportSql(roleId, roleNumber, roleEntryList);
                } else {
                    this.getView().showMessage(ResManager
                            .loadKDString("请先保存用户角色后再进行导出脚本操作。", "RoleEdit_1",
                                    "occ-ocdbd-formplugin", new Object[0]));
                }
            }
        }
    }

    private void exportSql(long roleId, String roleNumber, List<DynamicObject> roleEntryList) {
        if (!CollectionUtils.isEmpty(roleEntryList)) {
            // The initial capacity is a rough estimate of 100 characters per entry; the builder
            // grows past it when needed.
            StringBuilder sb = new StringBuilder(roleEntryList.size() * 100);
            // An unsaved role (id 0 or less) produces no statements, so the builder stays empty
            // and the save prompt below is shown.
            if (roleId > 0) {
                String roleIdStr = String.valueOf(roleId);
                for (DynamicObject entry : roleEntryList) {
                    long entryId = entry.getLong("id");
                    // The first row without a positive database id ends the loop. Statements
                    // already built for earlier rows are still exported.
                    if (entryId > 0) {
                        String entryIdStr = String.valueOf(entryId);
                        String appId = entry.getString("appid");
                        String menuId = entry.getString("menuid");
                        String formId = entry.getString("formid");
                        String operationId = entry.getString("operationid");
                        // Each row yields a DELETE of the matching permission row followed by an
                        // INSERT carrying the same entry id, so the script can be run again over
                        // the same data. For role 100 and entry 5 this gives DELETE ... WHERE FID
                        // = 100 AND FAPPID = 'a' ... and then INSERT ... VALUES (
                        // 5,100,'a','m','f','o').
                        sb.append("DELETE FROM ").append("T_OCDBD_ROLEPENTRY").append(" WHERE FID = ").append(roleIdStr);
                        sb.append(" AND " + "FAPPID" + " = '").append(appId).append("'");
                        sb.append(" AND " + "FMENUID" + "  = '").append(menuId).append("'");
                        sb.append(" AND " + "FFORMID" + " = '").append(formId).append("'");
                        sb.append(" AND " + "FOPERATIONID" + " = '").append(operationId).append("';\n");
                        sb.append("INSERT INTO ").append("T_OCDBD_ROLEPENTRY").append("(FENTRYID,FID,");
                        sb.append("FAPPID").append(",").append("FMENUID").append(",");
                        sb.append("FFORMID").append(",").append("FOPERATIONID").append(") ");
                        sb.append("VALUES ( ").append(entryIdStr).append(",").append(roleIdStr);
                        sb.append(",'").append(appId).append("'");
                        sb.append(",'").append(menuId).append("'");
                        sb.append(",'").append(formId).append("'");
                        sb.append(",'").append(operationId).append("');\n");
                    } else {
                        break;
                    }
                }
            }
            // An empty builder here means either the role id or the first entry's id was not
            // positive.
            if (sb.length() > 0) {
                this.exportSql(roleNumber, sb.toString());
            } else {
                this.getView().showMessage(ResManager
                        .loadKDString("请先保存用户角色后再进行导出脚本操作。", "RoleEdit_1",
                                "occ-ocdbd-formplugin", new Object[0]));
            }
        } else {
            // Reached when the list handed in has no rows, for example when the role has no
            // entries and nothing is checked.
            this.getView().showMessage(ResManager
                    .loadKDString("用户角色无权限项可以导出脚本。", "RoleEdit_2",
                            "occ-ocdbd-formplugin", new Object[0]));
        }
    }

    /**
     * The role number becomes the file name prefix. For example, role R01 yields R01_ followed by
     * a yyyyMMddHHmmss stamp and .sql.
     */
    private void exportSql(String fileName, String sql) {
        DynamicObject role = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = role.getDynamicObjectCollection("entryentity");
        // Nothing is offered for download when the role has no entry rows, even if SQL text was
        // passed in.
        if (!CollectionUtils.isEmpty(entryCol)) {
            String sqlFileName = String.format("%s_%s.sql", fileName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            try (InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))) {
                // The SQL is encoded as UTF-8 bytes and stored in the platform's temporary file
                // cache, and the returned URL is opened in the view so the file downloads.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
                this.getView().openUrl(url);
            } catch (Exception exp) {
                // Any failure while storing or opening the file is rethrown as a download-failed
                // platform exception that carries the original message.
                throw new KDException(exp, BosErrorCode.downloadFailed, new Object[]{String.format("RoleEdit error:%s.", exp.getMessage())});
            }
        }
    }
}
