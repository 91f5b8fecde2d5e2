/*
 * Form plugin for channel requests; when listeners are registered it also subscribes to item
 * clicks on the toolbar tbmain.
 */
package kd.occ.ocdbd.formplugin.channel;

import java.util.EventObject;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

/**
 * 渠道申请编辑插件
 */
public class ChannelReqEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}
}
