/* Stand-in for the Kingdee Cosmic platform: direct save of business objects (no operation plug-ins), written from the callers. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Store;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        H2Store.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        H2Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        H2Store.save(new DynamicObject[]{dataEntity});
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
