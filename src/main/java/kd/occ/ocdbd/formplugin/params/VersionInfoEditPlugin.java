/*
 * Fills in the form for upgrade version parameters. Before binding, it sets the current tenant ID
 * and looks up when a given upgrade SQL file ran, using the deployment detail table. After a
 * successful save, it passes the form's version value to VersionInfoHandler.enableVersion and
 * shows a success or failure notification.
 */
package kd.occ.ocdbd.formplugin.params;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.formplugin.base.OcbaseFormPlugin;
import kd.occ.ocdbd.business.handle.VersionInfoHandler;

/**
 * 升级参数
 */
public class VersionInfoEditPlugin extends OcbaseFormPlugin{

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A null operation result counts as success, so the version switch also runs when no
        // result is reported.
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        //保存
        if ("save".equalsIgnoreCase(operateKey) && (result == null || result.isSuccess())) {
            //根据版本号，修改对应数据参数
            String versionNum = this.getModel().getDataEntity().getString("version");
            // Only the boolean outcome reaches the user; failure details are left to the handler's
            // logging.
            boolean enabled = VersionInfoHandler.enableVersion(versionNum);
            if(enabled){
                this.getView().showSuccessNotification(ResManager.loadKDString("切换指定版本成功","VersionInfoEditPlugin_0","occ-ocdbd-formplugin",new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("切换指定版本失败，详情查看日志","VersionInfoEditPlugin_1","occ-ocdbd-formplugin",new Object[0]));
            }

        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取租户ID
        this.getModel().setValue("tenantId", RequestContext.get().getTenantId());

        // 查询 sql 文件的执行时间
        showSqlDate();
    }

    /**
     * 查询sql文件的执行日期
     */
    void showSqlDate() {
        // This single file name binds to the one ? placeholder in the query below.
        Object[] sqlfilename = new Object[]{"kd_1.5.203_upgrade_version_param.sql"};
        String sql = "SELECT FEXECTIME FROM T_BAS_DEPLOYINFODETAIL WHERE FFILENAME = ? ";
        // The query runs on the sys.meta route, and the handler turns each row into a map keyed by
        // FEXECTIME.
        List<Map<String, Object>> dataList = DB.query(DBRoute.of("sys.meta"),sql,sqlfilename, new ResultSetHandler<List<Map<String, Object>>>() {

            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {

                List<Map<String, Object>> data = new ArrayList(32);

                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    // getDate returns a java.sql.Date, so the time of day of the execution is not
                    // carried into the row.
                    row.put("FEXECTIME", rs.getDate("FEXECTIME"));
                    data.add(row);
                }
                return data;
            }
        });

        // With no matching row, sqldate is left unset. With several rows, only the first is used,
        // and without an ORDER BY the database decides which row comes first.
        if (!CollectionUtils.isEmpty(dataList)) {
            this.getModel().setValue("sqldate", dataList.get(0).get("FEXECTIME"));
        }

    }

}
