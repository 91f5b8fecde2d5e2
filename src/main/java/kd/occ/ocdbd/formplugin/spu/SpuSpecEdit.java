/*
 * When a new record is created with the custom parameter spubelong set to "1", it sets that value
 * on the record and records the login channel as its creating channel; otherwise the record stays
 * as created.
 */
package kd.occ.ocdbd.formplugin.spu;

import java.util.EventObject;

import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

public class SpuSpecEdit extends OcbaseBasePlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		String belong = CommonUtils.getStringCustomParamValue(this.getView(),"spubelong");
		if("1".equals(belong))
		{
			this.setValue("spubelong", "1");
			this.setValue("createchannelid", B2BUserHelper.getLoginChannelId());
		}
		
	}
}
