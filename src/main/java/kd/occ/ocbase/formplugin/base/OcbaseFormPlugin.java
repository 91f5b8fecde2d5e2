/*
 * Desktop form plugin base that wraps model reads and writes, control setup and change-event
 * dispatch. propertyChanged forwards each change to the two-argument overload with the field key,
 * unless triggerChangeEvent is false. setValue with fireChangeEvent false clears that flag and
 * sets the ThreadLocal while it writes inside beginInit/endInit, so subclass handlers skip writes
 * the plugin itself makes. Every written value passes through toModelValue, so enums are stored by
 * their toString.
 */
package kd.occ.ocbase.formplugin.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 表单插件基类
 */
public class OcbaseFormPlugin extends AbstractFormPlugin {

	/** 值改变时是否执行值改变事件 */
	protected boolean triggerChangeEvent = true;

	/**
	 * Holds FALSE only while a silent setValue runs and is removed afterwards, so it reads null at
	 * all other times; being static, any code on the same thread can see it.
	 */
	public static ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Returning here keeps subclass handlers from reacting to a write made with
		// fireChangeEvent false.
		if (!triggerChangeEvent) {
			return;
		}
		propertyChanged(e, e.getProperty().getName());
	}

	/**
	 * 值改变事件，按字段标识处理
	 */
	public void propertyChanged(PropertyChangedArgs e, String key) {
	}

	protected void addF7Listener(BeforeF7SelectListener listener, String... keys) {
		for (String key : keys) {
			BasedataEdit edit = this.getControl(key);
			edit.addBeforeF7SelectListener(listener);
		}
	}

	protected boolean isNewCreate() {
		return this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
	}

	protected boolean isEdit() {
		return this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT;
	}

	protected Object getValue(String key) {
		return this.getModel().getValue(key);
	}

	protected Object getValue(String key, int row) {
		return this.getModel().getValue(key, row);
	}

	protected void setValue(String key, Object value) {
		this.getModel().setValue(key, toModelValue(value));
	}

	protected void setValue(String key, Object value, int row) {
		this.getModel().setValue(key, toModelValue(value), row);
	}

	protected void setValue(String key, Object value, boolean fireChangeEvent) {
		// Row -1 is passed through unchanged; the single-key F7 getters use the same index.
		setValue(key, value, -1, fireChangeEvent);
	}

	protected void setValue(String key, Object value, int row, boolean fireChangeEvent) {
		value = toModelValue(value);
		if (fireChangeEvent) {
			this.getModel().setValue(key, value, row);
			return;
		}
		// Both flags are restored in finally, so an exception from the model cannot leave change
		// handling switched off for later edits.
		triggerChangeEvent = false;
		triggerChangeEventLocal.set(Boolean.FALSE);
		this.getModel().beginInit();
		try {
			this.getModel().setValue(key, value, row);
		} finally {
			this.getModel().endInit();
			triggerChangeEventLocal.remove();
			triggerChangeEvent = true;
		}
	}

	protected boolean getBooleanValue(String key) {
		Object value = this.getModel().getValue(key);
		// Non-Boolean values are parsed from their text, so null gives false and "TRUE" gives
		// true; the row overload below accepts only Boolean.TRUE.
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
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

	/**
	 * 按主键重新打开当前页面（刷新为该主键的数据）
	 */
	protected void reLoadPage(Object pkId) {
		// The show parameter is cast to BillShowParameter, so this works only on bill forms.
		// Pointing it at pkId in edit status before running "refresh" makes the refresh load that
		// record.
		BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
		parameter.setPkId(pkId);
		parameter.setStatus(OperationStatus.EDIT);
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 枚举按其取值（toString）写入模型
	 */
	private static Object toModelValue(Object value) {
		return value instanceof Enum ? value.toString() : value;
	}

	protected String getStringValue(String key) {
		Object value = this.getModel().getValue(key);
		return value == null ? "" : value.toString();
	}

	protected String getStringValue(String key, int row) {
		Object value = this.getModel().getValue(key, row);
		return value == null ? "" : value.toString();
	}

	/**
	 * 所属渠道的主键
	 */
	protected Object getOwnerF7PKValue() {
		return getF7PKValue("salechannel");
	}

	protected void setF7Filter(String key, QFilter filter) {
		BasedataEdit edit = this.getControl(key);
		edit.setQFilter(filter);
	}

	protected void setEnable(int row, String... keys) {
		this.getView().setEnable(Boolean.TRUE, row, keys);
	}

	protected void setUnEnable(int row, String... keys) {
		this.getView().setEnable(Boolean.FALSE, row, keys);
	}

	protected void setVisible(String... keys) {
		this.getView().setVisible(Boolean.TRUE, keys);
	}

	protected void setDisVisible(String... keys) {
		this.getView().setVisible(Boolean.FALSE, keys);
	}

	protected DynamicObject getF7Value(String key) {
		return (DynamicObject) this.getModel().getValue(key);
	}

	protected DynamicObject getF7Value(String key, int row) {
		return (DynamicObject) this.getModel().getValue(key, row);
	}

	protected String getTextFieldValue(String key) {
		Object value = this.getModel().getValue(key);
		// Returns null, not "", for an empty field and trims the text; getStringValue instead
		// returns "" and does not trim.
		return value == null ? null : value.toString().trim();
	}

	protected boolean getBooleanValue(String key, int row) {
		return Boolean.TRUE.equals(this.getModel().getValue(key, row));
	}

	protected Object getF7PKValue(String key) {
		return getF7PKValue(key, -1);
	}

	protected Object getF7PKValue(String key, int row) {
		DynamicObject value = getF7Value(key, row);
		return value == null ? null : value.getPkValue();
	}

	protected DynamicObject getEntryF7Value(String entry, String key, int row) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(entry, row);
		return rowEntity == null ? null : rowEntity.getDynamicObject(key);
	}

	protected Object getEntryF7PKValue(String entry, String key, int row) {
		DynamicObject value = getEntryF7Value(entry, key, row);
		return value == null ? null : value.getPkValue();
	}

	protected DynamicObject getRowInfo(String entry, int row) {
		return this.getModel().getEntryRowEntity(entry, row);
	}

	protected void addTabSelectListener(TabSelectListener listener, String... keys) {
		for (String key : keys) {
			Tab tab = this.getControl(key);
			tab.addTabSelectListener(listener);
		}
	}

	protected int getCurrentRowIndex(String entry) {
		return this.getModel().getEntryCurrentRowIndex(entry);
	}

	protected int getRowIndex(PropertyChangedArgs e) {
		// Only the first entry of the change set is read, so in a batch change the other rows are
		// ignored.
		return e.getChangeSet()[0].getRowIndex();
	}

	/**
	 * 排除分录中已选的基础资料
	 */
	protected QFilter excludeExistF7Id(String entry, String key, String idProp) {
		// The key of every non-null F7 value in the entry is collected, duplicates included, so
		// the filter excludes records already chosen on any row.
		List<Object> ids = new ArrayList<>();
		for (DynamicObject row : this.getModel().getEntryEntity(entry)) {
			DynamicObject value = row.getDynamicObject(key);
			if (value != null) {
				ids.add(value.getPkValue());
			}
		}
		return new QFilter(idProp, "not in", ids);
	}

	/**
	 * 把源基础资料的属性值带到目标基础资料字段
	 */
	protected void updateF7Field2F7(ChangeData[] changeSet, String srcF7, String srcProp, String targetF7,
			boolean fireChangeEvent) {
		// Each changed row copies srcProp of its new F7 value into targetF7 on the same row, and a
		// cleared value clears the target. Example: a new material with srcProp "baseunit" writes
		// that unit into targetF7 at that row.
		for (ChangeData changeData : changeSet) {
			DynamicObject src = (DynamicObject) changeData.getNewValue();
			setValue(targetF7, src == null ? null : src.get(srcProp), changeData.getRowIndex(), fireChangeEvent);
		}
	}
}
