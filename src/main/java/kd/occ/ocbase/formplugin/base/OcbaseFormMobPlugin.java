/*
 * Mobile-form counterpart of OcbaseFormPlugin, with shortcuts for F7 listeners and filters,
 * visibility, enablement, must-input flags and model values. Unlike the desktop base, it has no
 * change-event suppression. Its getTextFieldValue returns "" instead of null and does not trim.
 */
package kd.occ.ocbase.formplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 移动端表单插件基类
 */
public class OcbaseFormMobPlugin extends AbstractMobFormPlugin {

	protected void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		for (String key : keys) {
			// The control is cast to BasedataEdit, so every key must name a base-data field or the
			// cast fails.
			BasedataEdit edit = this.getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	/**
	 * 基础资料字段的常驻过滤条件
	 */
	protected void setF7Filter(String key, QFilter filter) {
		BasedataEdit edit = this.getControl(key);
		edit.setQFilter(filter);
	}

	protected void setVisible(String... keys) {
		this.getView().setVisible(Boolean.TRUE, keys);
	}

	protected void setDisVisible(String... keys) {
		this.getView().setVisible(Boolean.FALSE, keys);
	}

	protected void setEnable(String... keys) {
		this.getView().setEnable(Boolean.TRUE, keys);
	}

	protected void setUnEnable(String... keys) {
		this.getView().setEnable(Boolean.FALSE, keys);
	}

	protected void setMustInput(String key, boolean mustInput) {
		FieldEdit edit = this.getControl(key);
		edit.setMustInput(mustInput);
	}

	protected Object getValue(String key) {
		return this.getModel().getValue(key);
	}

	protected String getTextFieldValue(String key) {
		Object value = this.getModel().getValue(key);
		return value == null ? "" : value.toString();
	}

	protected DynamicObject getF7Value(String key) {
		return (DynamicObject) this.getModel().getValue(key);
	}

	/**
	 * 赋值，枚举取其值
	 */
	protected void setValue(String key, Object value) {
		// Enums are written as their toString text, so an enum whose toString returns its stored
		// code writes that code.
		this.getModel().setValue(key, value instanceof Enum ? value.toString() : value);
	}
}
