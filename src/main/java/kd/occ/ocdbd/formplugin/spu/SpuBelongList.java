/*
 * Filters a tree list on the spubelong flag. Lists for the self-run SPU form, or lists opened with
 * custom parameter spubelong "1", keep rows whose flag is "1", and other lists keep the rest.
 * Lookup lists get no filter.
 */
package kd.occ.ocdbd.formplugin.spu;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class SpuBelongList extends AbstractTreeListPlugin {


    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter )this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()){
            return;
        }
        boolean isOuter = "ocdbd_selfrunspu".equals(listShowParameter.getBillFormId());
        if("1".equals(listShowParameter.getCustomParam("spubelong"))){
            isOuter = true;
        }
        e.getQFilters().add(new QFilter("spubelong", isOuter? "=": "!=", "1"));
    }
}
