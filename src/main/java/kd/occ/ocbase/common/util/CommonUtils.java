/*
 * Form-plugin helpers: emptiness tests, lenient long parsing, custom form-parameter readers,
 * operation options, and the lookup of permitted business units. Two methods only forward to
 * ColMapUtil.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CommonUtils {

	/**
	 * Empty means null, an empty collection, map or object array, or text that is blank after
	 * trimming. A primitive array is judged by its toString text and so never counts as empty.
	 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length == 0;
		}
		return obj.toString().trim().isEmpty();
	}

	/**
	 * 新的操作选项
	 */
	public static OperateOption getOperateOption() {
		return OperateOption.create();
	}

	/**
	 * 当前用户在应用下对该实体有查询权限的业务单元
	 */
	public static DynamicObjectCollection getAllCuOrgByAppNumber(String entityNumber, String appNumber) {
		HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(UserUtil.getUserID(), appNumber,
				entityNumber, "47150e89000000ac");
		// Null filters mean no id restriction when the user holds permission on every org;
		// otherwise the query is limited to the permitted org ids.
		QFilter[] filters = permOrgs.hasAllOrgPerm() ? null
				: new QFilter("id", "in", permOrgs.getHasPermOrgs()).toArray();
		return QueryServiceHelper.query("bos_org", "id,number,name", filters);
	}

	/**
	 * 对象转字符串，空对象为空串
	 */
	public static String convertObjectToString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 转为长整型，空值为0
	 */
	public static long stringToLong(Object obj) {
		// Example: " 42 " gives 42, null or blank gives 0, and "4.2" throws NumberFormatException.
		return isNull(obj) ? 0L : Long.parseLong(obj.toString().trim());
	}

	public static String getStringCustomParamValue(IFormView view, String key) {
		Object value = view.getFormShowParameter().getCustomParam(key);
		return value == null ? null : value.toString();
	}

	public static long getLongCustomParamValue(IFormView view, String key) {
		String value = getStringCustomParamValue(view, key);
		// Non-numeric parameter text throws NumberFormatException instead of giving 0.
		return StringUtils.isEmpty(value) ? 0L : Long.parseLong(value);
	}

	public static boolean getBooleanCustomParamValue(IFormView view, String key) {
		// Only text equal to true, ignoring case, gives true; a missing parameter gives false.
		return Boolean.parseBoolean(getStringCustomParamValue(view, key));
	}

	public static MainEntityType getMainEntityType(IDataModel model, String f7Key) {
		return ColMapUtil.getMainEntityType(model, f7Key);
	}

	public static String getColFullName(MainEntityType type, String col) {
		return ColMapUtil.getColFullName(type, col);
	}

	/**
	 * 操作参数：是否忽略警告与交互提示
	 */
	public static OperateOption getOperateOption(boolean isIgnoreWarn) {
		OperateOption option = OperateOption.create();
		// One flag sets both ignorewarn and ignoreinteraction, stored as the text true or false.
		option.setVariableValue("ignorewarn", String.valueOf(isIgnoreWarn));
		option.setVariableValue("ignoreinteraction", String.valueOf(isIgnoreWarn));
		return option;
	}
}
