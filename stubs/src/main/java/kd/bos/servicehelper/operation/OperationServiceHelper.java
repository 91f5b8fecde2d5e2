/* Stand-in for the Kingdee Cosmic platform: runs the standard operation types on the store, written from the callers. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mvc.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
        return executeOperate(operationKey, entityNumber, ids, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entityNumber, "id", new QFilter[] {new QFilter("id", "in", ids)});
        return executeOperate(operationKey, entityNumber, objs, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs,
            OperateOption option) {
        return executeOperate(operationKey, entityNumber, objs, option, new HashMap<>());
    }

    /** An operation from a form: its must-input settings (setMustInput) stand over the metadata's. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs,
            OperateOption option, Map<String, Boolean> formMustInputs) {
        String type = FormMeta.operation(entityNumber, operationKey).getString("type");
        String plugin = FormMeta.operation(entityNumber, operationKey).getString("plugin");
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        if ("save".equals(type) || "submit".equals(type)) {
            Map<String, Object> mustInputs = FormMeta.fieldAttribute(entityNumber, "must");
            mustInputs.putAll(formMustInputs);
            for (DynamicObject obj : objs) {
                number(entityNumber, obj);
                String missing = missingField(obj, mustInputs, "");
                if (missing == null && isNumberTaken(entityNumber, obj)) {
                    missing = ResManager.loadKDString("编码“{0}”已存在。", "OperationServiceHelper_2", "bos-servicehelper", obj.getString("number"));
                }
                if (missing != null) {
                    result.addErrorInfo(new OperateErrorInfo(missing, obj.getPkValue()));
                }
            }
            if (!result.isSuccess()) {
                return result;
            }
        }
        if (plugin != null) {
            try {
                AbstractOperationServicePlugIn opPlugin = (AbstractOperationServicePlugIn) Class.forName(plugin).newInstance();
                opPlugin.setOption(option == null ? OperateOption.create() : option);
                opPlugin.onPreparePropertys(new PreparePropertysEventArgs());
                // This stub calls only onPreparePropertys and beginOperationTransaction on the
                // operation plug-in. The platform's operation also raises the plug-in's other
                // events, such as onAddValidators, beforeExecuteOperationTransaction,
                // endOperationTransaction and afterExecuteOperationTransaction.
                opPlugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objs));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        switch (type) {
            case "save":
                break;
            case "submit":
                setStatus(objs, "B");
                break;
            case "audit":
                setStatus(objs, "C");
                break;
            case "unaudit":
                setStatus(objs, "A");
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : objs) {
                    obj.set("enable", "enable".equals(type) ? "1" : "0");
                }
                break;
            case "delete":
                for (DynamicObject obj : objs) {
                    pks.add(obj.getPkValue());
                }
                DeleteServiceHelper.delete(objs.length == 0 ? null : objs[0].getDataEntityType(), pks.toArray());
                result.setSuccessPkIds(pks);
                return result;
            default:
                // a custom operation keeps nothing itself: its plug-in saves what it changes
                for (DynamicObject obj : objs) {
                    pks.add(obj.getPkValue());
                }
                result.setSuccessPkIds(pks);
                return result;
        }
        SaveServiceHelper.save(objs);
        for (DynamicObject obj : objs) {
            pks.add(obj.getPkValue());
        }
        result.setSuccessPkIds(pks);
        return result;
    }

    /** A new record without a number gets the next number of its entity's enabled code rule. */
    private static void number(String entityNumber, DynamicObject obj) {
        if (obj.getDataEntityType().getProperties().containsKey("number") && StringUtils.isBlank(obj.getString("number"))) {
            CodeRuleInfo rule = CodeRuleServiceHelper.getCodeRule(entityNumber, obj, null);
            if (rule != null) {
                obj.set("number", CodeRuleServiceHelper.getNumber(rule, obj));
            }
        }
    }

    /** Base data keeps its numbers unique: another stored record of the entity has the number. */
    private static boolean isNumberTaken(String entityNumber, DynamicObject obj) {
        return "base".equals(FormMeta.of(entityNumber).getString("kind")) && obj.getDataEntityType().getProperties().containsKey("number")
                && StringUtils.isNotBlank(obj.getString("number")) && QueryServiceHelper.exists(entityNumber,
                        new QFilter[] {new QFilter("number", "=", obj.getString("number")), new QFilter("id", "!=", obj.getPkValue())});
    }

    /** The message for the first must-input field left empty, in the object or its entry rows; null when all are filled. */
    private static String missingField(DynamicObject obj, Map<String, Object> mustInputs, String where) {
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(prop.getName());
            String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                for (int i = 0; i < rows.size(); i++) {
                    String missing = missingField(rows.get(i), mustInputs,
                            where + ResManager.loadKDString("“{0}”第{1}行：", "OperationServiceHelper_0", "bos-servicehelper", caption, i + 1));
                    if (missing != null) {
                        return missing;
                    }
                }
            } else if (Boolean.TRUE.equals(mustInputs.get(prop.getName())) && (value == null || "".equals(value)
                    || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty())) {
                return where + ResManager.loadKDString("请填写“{0}”。", "OperationServiceHelper_1", "bos-servicehelper", caption);
            }
        }
        return null;
    }

    private static void setStatus(DynamicObject[] objs, String status) {
        for (DynamicObject obj : objs) {
            for (String key : new String[] {"billstatus", "status"}) {
                if (obj.getDataEntityType().getProperties().containsKey(key)) {
                    obj.set(key, status);
                }
            }
        }
    }
}
