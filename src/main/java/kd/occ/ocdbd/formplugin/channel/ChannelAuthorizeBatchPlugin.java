/*
 * Sets up a dialog that applies one field value to several selected channel authorizations. On new
 * data, the ids passed in the custom parameter authorizeids are joined into comma-separated text
 * in the field of the same name. When the parent list is ocdbd_channelauth_dp, the editfield combo
 * is cut down to four options. The chosen editfield value decides which value field is shown.
 * Choosing a sales channel forces marketability to true and disables it.
 */
package kd.occ.ocdbd.formplugin.channel;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.list.ListView;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;

public class ChannelAuthorizeBatchPlugin extends OcbaseFormPlugin implements BeforeF7SelectListener {
	
	private static final String DATA_AUTHORIZEIDS = "authorizeids";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// Example: ids [101, 102, 103] become "101,102,103". A comma follows every id except the
		// last, and an empty array gives "".
		Object[] authorizeIds = getSelectedAuthorizeIds();
		StringBuilder sbr = new StringBuilder();
		for (int i = 0, size = authorizeIds.length; i < size; i++) {
			Object object = authorizeIds[i];
			sbr.append(object);
			if(i < size - 1) {
				sbr.append(',');
			}
		}
		
		getModel().setValue(DATA_AUTHORIZEIDS, sbr.toString());
		
		// The parent view is cast to ListView, so this branch assumes the parent is a list.
		if (getView().getParentView() != null && "ocdbd_channelauth_dp".equals(((ListView) getView().getParentView()).getBillFormId())) {
			List<String> dpList = Arrays.asList("parentinvtype", "marketability", "updowncontrol", "onlycash");
			MainEntityType mainType = getModel().getDataEntityType();
			ComboProp comboProp = ((ComboProp) mainType.getProperties().get("editfield"));
			List<ValueMapItem> combodata = comboProp.getComboItems();
			ComboEdit combo = getControl("editfield");
			if (combo != null) {
				// Options keep the property's order and captions; any value not in dpList is
				// skipped.
				List<ComboItem> comboItems = new ArrayList<>(combodata.size());
				for (ValueMapItem valueItem : combodata) {
					if(!dpList.contains(valueItem.getValue())) {
						continue;
					}
					ComboItem comboItem = new ComboItem();
					comboItem.setCaption(valueItem.getName());
					comboItem.setValue(valueItem.getValue());
					comboItems.add(comboItem);
				}
				combo.setComboItems(comboItems);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Every field key listed here is also a possible editfield value. editFieldChanged later
		// passes the chosen key to setVisible.
		setDisVisible("channelgroup","parentinvtype","hundredrate","leadtime","logistics",
				"taxrate","marketability","onlycash","creditcontrol","updowncontrol");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e, String key) {
		super.propertyChanged(e, key);
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
		case "editfield":
			// Old and new values are both passed. For example, switching from taxrate to leadtime
			// sends leadtime to setVisible and taxrate to setDisVisible.
			editFieldChanged(e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getNewValue());
			break;
		case "salechannel":
			// Only a non-null channel acts. Clearing the sales channel leaves marketability with
			// its current value and disabled state.
			if(newValue != null) {
		         this.getModel().setValue("marketability", Boolean.TRUE);
		         this.getView().setEnable(Boolean.FALSE, new String[] { "marketability" });
			}
			break;

		}
	}
	
	private void editFieldChanged(Object oldValue, Object newValue) {
		if (StringUtils.isNotEmpty(newValue)) {// 新选择的要设置可见
			setVisible(String.valueOf(newValue));
		}
		if (StringUtils.isNotEmpty(oldValue)) {
			setDisVisible(String.valueOf(oldValue));
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		
	}
	
	private Object[] getSelectedAuthorizeIds() {
		FormShowParameter fsp = getView().getFormShowParameter();
		// A missing parameter yields an empty array, so the joined authorizeids text is then
		// empty.
		JSONArray ids = (JSONArray) fsp.getCustomParam(DATA_AUTHORIZEIDS);
		if(ids == null) {
			return new Object[0];
		}
		return ids.toArray();
	}
	

}
