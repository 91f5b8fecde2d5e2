/* Stand-in for the Kingdee Cosmic platform: runs the standard operation types on the store, written from the callers. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mvc.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        String type = FormMeta.operation(entityNumber, operationKey).getString("type");
        String plugin = FormMeta.operation(entityNumber, operationKey).getString("plugin");
        OperationResult result = new OperationResult();
        List<Object> pks = new ArrayList<>();
        if (plugin != null) {
            try {
                AbstractOperationServicePlugIn opPlugin = (AbstractOperationServicePlugIn) Class.forName(plugin).newInstance();
                opPlugin.setOption(option == null ? OperateOption.create() : option);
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
                // what the plug-in changed is kept; a dynamic form has no data of its own to keep
                if (plugin != null && objs.length > 0 && ((kd.bos.entity.MainEntityType) objs[0].getDataEntityType()).hasTable()) {
                    SaveServiceHelper.save(objs);
                }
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
