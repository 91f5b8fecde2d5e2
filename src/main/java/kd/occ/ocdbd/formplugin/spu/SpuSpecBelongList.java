/*
 * Filters a non-lookup tree list by spubelong. The ocdbd_selfrunspuspec form, or any form given a
 * spubelong custom parameter of "1", sees only rows where spubelong equals "1", and every other
 * form sees the rest.
 */
package kd.occ.ocdbd.formplugin.spu;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class SpuSpecBelongList extends AbstractTreeListPlugin {
	
	@Override
	public void setFilter(SetFilterEvent e) 
	{
		final ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
		if(!listShowParameter.isLookUp())
		{
			boolean isOuter = "ocdbd_selfrunspuspec".equals(listShowParameter.getBillFormId());
			if("1".equals(listShowParameter.getCustomParam("spubelong")))
			{
				isOuter = true;
			}		
			e.getQFilters().add(new QFilter("spubelong", isOuter?"=":"!=", "1"));
		}
	}
}
