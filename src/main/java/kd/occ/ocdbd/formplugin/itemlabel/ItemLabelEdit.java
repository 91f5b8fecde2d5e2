/*
 * Limits the item picker on a label's entry rows and keeps each row's materiel in step with the
 * item chosen there. registerListener wires the toolbar and the F7 listeners. beforeF7Select
 * narrows the item lookup. propertyChanged copies the picked item's material id into materiel on
 * the same row.
 */
package kd.occ.ocdbd.formplugin.itemlabel;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

/**
 * 商品标签编辑插件
 */
public class ItemLabelEdit extends OcbaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Both fields get this plugin as their F7 listener, but beforeF7Select only adds filters
        // when the property is item, so materiel lookups open without them.
        this.addF7Listener(this, "item", "materiel");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("item".equals(key)) {// 标签商品
            // The filter comes from excludeExistF7Id over the entryentity item ids, and
            // goodsbelong != 1 is joined to it. Both conditions then go onto the item lookup
            // together.
            QFilter excludeExistF7Id = excludeExistF7Id("entryentity", "item", "id");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.setCustomParam("isFromPos", "1");//不允许选择自有商品
            excludeExistF7Id.and(new QFilter("goodsbelong", "!=", "1"));
            F7Utils.addF7Filter(e, excludeExistF7Id);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // The changed row's index makes materiel land on the same entry row as the item that was
        // picked.
        int rowIndex = getRowIndex(e);
        if ("item".equals(key)) {
            DynamicObject item = getF7Value("item", rowIndex);
            setValue("materiel", DynamicObjectUtils.getObjectLong(item,"material"), rowIndex);
        }
    }
}
