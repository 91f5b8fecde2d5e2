/*
 * Form plugin for an item-picking standard bill. It limits the warehouse picker to warehouses of
 * the chosen stock organization and clears the warehouse when that organization changes. It also
 * keeps the entry field "sortseq" equal to row index plus one after rows are added, moved up or
 * down, or pinned to the top or bottom. registerListener hooks up the picker listener and the
 * toolbar click listener that the other handlers rely on.
 */
package kd.occ.ocdbd.formplugin.itempicking;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;

/**
 * 捡货标准(单据)插件
 *
 */
public class ItemPickingEdit extends OcbaseBillPlugin implements BeforeF7SelectListener {

    /**
     * 按钮、工具栏及操作标识
     **/
    private static final String KEY_BUTTON_SET_TOP = "btnsettop";
    private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";
    /**
     * Toolbar whose item clicks reach beforeItemClick, where the top and bottom buttons are
     * handled.
     */
    private static final String TOOLBAR_ADVCONTOOLBARAP = "advcontoolbarap";
    /**
     * Operation keys checked in afterDoOperation to renumber rows once a move has finished.
     */
    private static final String OP_MOVEENTRYUP = "moveentryup";
    private static final String OP_MOVEENTRYDOWN = "moveentrydown";


    /*------------------------Start 注册监听 ----------------------------------*/

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addF7Listener(this, "warehouseid");
        Toolbar toolbar = this.getView().getControl(TOOLBAR_ADVCONTOOLBARAP);
        // If the toolbar control is missing, no click listener is added, so the top and bottom
        // buttons are not handled.
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
    }

    /*------------------------Start F7插件----------------------------------*/

    /**
     * F7点击前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("warehouseid".equals(key)) {
            DynamicObject stockOrgDynObj = getF7Value("stockorgid");
            // With no stock organization there is nothing to filter by, so the picker is cancelled
            // and a tip is shown instead.
            if (stockOrgDynObj == null) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择库存组织。", "ItemPickingEdit_0", "occ-ocdbd-formplugin", new Object[0]));
                return;
            }
            // 根据库存组织查询允许的仓库
            Set<Long> stockIds = SaleOrderUtil.getWarehouseIdByStockOrgId(stockOrgDynObj.getLong("id"));
            // Restricts the selectable warehouse records to the ids returned for the organization.
            F7Utils.addF7Filter(e, new QFilter("id", "in", stockIds));
        }
    }

    /*-----------------------Start 值改变事件-----------------------------*/

    /**
     * 值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the inherited triggerChangeEvent flag is false, value changes are ignored here.
        if (!triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        if ("stockorgid".equals(key)) {
            // Clears the warehouse because it was picked under the old organization's filter.
            this.setValue("warehouseid", null);
        }
    }

    /*-----------------------Start 加行事件-----------------------------*/

    /**
     * 加行事件
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntity = e.getRowDataEntities();
        if (rowDataEntity != null && rowDataEntity.length > 0) {
            int size = this.getModel().getEntryRowCount("entryentity");
            // Renumbers from the first added row to the end. For example, inserting at index 2
            // into five rows gives six rows, and rows 2 to 5 get sortseq 3 to 6. Earlier rows are
            // left as they are, since their positions did not change.
            for (int i = rowDataEntity[0].getRowIndex(); i < size; i++) {
                this.getModel().setValue("sortseq", i + 1, i);
            }
        }

    }

    /*-----------------------End 加行事件-----------------------------*/


    /*-----------------------Start 按钮操作后事件-----------------------------*/

    /**
     * 按钮操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case OP_MOVEENTRYUP:        // 上移
            case OP_MOVEENTRYDOWN:      // 下移
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
                int size = entryColl.size();
                // Both moves can shift any rows, so every row is renumbered from 1.
                for (int i = 0; i < size; i++) {
                    this.getModel().setValue("sortseq", i + 1, i);
                }
                break;
        }
    }

    /*-----------------------Start 菜单项单击前事件-----------------------------*/

    /**
     * 菜单项单击前事件
     */
    public void beforeItemClick(BeforeItemClickEvent e) {
        String itemKey = e.getItemKey();
        // The move is done here, before the click continues, so the renumbering below sees the new
        // row order.
        if (KEY_BUTTON_SET_TOP.equals(itemKey)) {   // 置顶
            setTop();
        } else if (KEY_BUTTON_SET_BOTTOM.equals(itemKey)) {  // 置底
            setBottom();
        }

        // 置顶、置底之后处理序号
        if (KEY_BUTTON_SET_TOP.equals(itemKey) || KEY_BUTTON_SET_BOTTOM.equals(itemKey)) {
            DynamicObjectCollection entryColl = this.getModel().getEntryEntity("entryentity");
            int size = entryColl.size();
            for (int i = 0; i < size; i++) {
                this.getModel().setValue("sortseq", i + 1, i);
            }
        }
    }

    /**
     * 置顶
     */
    private void setTop() {
        // 执行置顶操作
        SetEntryTop setEntryTop = new SetEntryTop("entryentity", this.getView());
        // Runs the platform move-to-top operation on entryentity with this view.
        setEntryTop.invokeOperation();
    }

    /**
     * 置底
     */
    private void setBottom() {
        // 执行置底操作
        SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity", this.getView());
        // Runs the platform move-to-bottom operation on entryentity with this view.
        setEntryBottom.invokeOperation();
    }
}
