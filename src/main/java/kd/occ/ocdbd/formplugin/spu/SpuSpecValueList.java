/*
 * Drives a tree list of specification values, where the tree holds specifications and the list
 * shows the values of the selected node. isInnerSpu picks the ownership mode, and both the tree
 * filter and the list filter depend on it. Inner mode excludes spubelong "1". Outer mode keeps
 * only "1" and limits rows to the login channel. initAttrSeq sets the tree query order; it runs at
 * initialize and before each tree node build. New and copy need a non-root node.
 */
package kd.occ.ocdbd.formplugin.spu;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseTreeListPlugin;

public class SpuSpecValueList extends OcbaseTreeListPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);

		FormOperate op = (FormOperate) evt.getSource();
		String operateKey = op.getOperateKey();
		// 新增和复制时，判断是否选择了规格
		if ("new".equals(operateKey) || "cp_new".equals(operateKey)) {
			Object currNodeId = this.getTreeModel().getCurrentNodeId();
			// A null or root id means no specification is chosen, so the operation is cancelled.
			if (currNodeId == null
					|| currNodeId.toString().compareTo(this.getTreeModel().getRoot().getId()) == 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请先选择一个规格", "SpuSpecValueList_0", "occ-ocdbd-formplugin"));
			}
		}
	}
	
	@Override
	public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e){
		
		super.beforeBuildTreeNode(e);
		
		initAttrSeq();
	}
	
	public void buildTreeListFilter(BuildTreeListFilterEvent e){
		boolean isInner = isInnerSpu();
		// The "group." path filters list rows by the ownership and creating channel of their
		// group.
		QFilter filter = new QFilter(String.join(".", "group", "spubelong"), isInner?"!=":"=", "1");
		if(!isInner)
		{
			filter.and(String.join(".", "group", "createchannelid"), "=", B2BUserHelper.getLoginChannelId());
		}
		e.addQFilter(filter);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		initAttrSeq();
		// Tree filters are added only when the view has a tree list; the level filter keeps tree
		// nodes at levels 0 and 1.
		if(((IListView)this.getView()).getTreeListView()!=null)
		{
			this.getTreeModel().getTreeFilter().add(new QFilter("level", "in", new Object[] {0, 1}));
			boolean isInner = isInnerSpu();
			QFilter filter = new QFilter("spubelong", isInner?"!=":"=", "1");
			if(!isInner)
			{
				filter.and("createchannelid", "=", B2BUserHelper.getLoginChannelId());
			}
			// A positive "group" custom parameter narrows the tree to that one specification; zero
			// or less leaves it open.
			long spuSpecId = CommonUtils.getLongCustomParamValue(getView(), "group");
			if(spuSpecId > 0)
			{
				filter.and("id", "=", spuSpecId);
			}			
			this.getTreeModel().getTreeFilter().add(filter);
			// Refreshing the root reloads its children with the filters just added.
			this.getTreeModel().refreshNode(this.getTreeModel().getRoot().getId());
		}
		
	}
	
	@Override
	public void treeToolbarClick(EventObject e) {
        ITreeModel treeModel = this.getTreeModel();
        Control ctl = (Control)e.getSource();
        String currentNodeId = (String) treeModel.getCurrentNodeId();
        // 只允许在根节点下新增
        if(ctl.getKey().equals("btnnew") && !this.getTreeModel().getRoot().getId().equals(currentNodeId)){
            this.getView().showTipNotification(ResManager.loadKDString("只允许从根节点新增。", "SpuSpecValueList_1", "occ-ocdbd-formplugin"));
            return;
        }
       
        super.treeToolbarClick(e);
    }
	
	private void initAttrSeq()
	{
		// treeListView is filled only when it is still null and the view is an IListView; without
		// it no order is set.
		if(treeListView==null)
		{
			if (this.getView() instanceof IListView) {
				treeListView = ((IListView) this.getView()).getTreeListView();
			} 
			
		}
		if(treeListView==null)
		{
			return;
		}
		TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        if(treeModel == null) {
            return;
        }
        Map<String, Object> queryParas = treeModel.getQueryParas();
        // Replaces any earlier order with sort, then number, then create time, all ascending.
        queryParas.put("order", "sort asc,number asc,createtime asc");
        treeModel.setQueryParas(queryParas);
	}
	
	private boolean isInnerSpu()
	{
		final ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
			// The self-run form id or spubelong "1" marks the outer case. For example, another
			// form id with spubelong "0" leaves isOuter false, so the method returns true.
			boolean isOuter = "ocdbd_selfrunspecvalue".equals(listShowParameter.getBillFormId());
			if("1".equals(listShowParameter.getCustomParam("spubelong")))
			{
				isOuter = true;
			}		
		return !isOuter;
	}
}
