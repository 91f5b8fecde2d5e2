/* Stand-in for the Kingdee Cosmic platform: the view of an open form, written from the callers. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();
    String getEntityId();
    String getFormId();
    IDataModel getModel();
    FormShowParameter getFormShowParameter();
    IPageCache getPageCache();
    <T extends Control> T getControl(String key);
    IFormView getParentView();
    void showForm(FormShowParameter parameter);
    void showTipNotification(String msg);
    void showTipNotification(String msg, int ms);
    void showErrorNotification(String msg);
    void showSuccessNotification(String msg);
    void showSuccessNotification(String msg, int ms);
    void showMessage(String msg);
    void showMessage(String msg, String detail, MessageTypes type);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);
    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            java.util.Map<String, String> btnNameMaps, String customValue);
    void showOperationResult(OperationResult result);
    void setEnable(Boolean enable, String... keys);
    void setEnable(Boolean enable, int row, String... keys);
    void setVisible(Boolean visible, String... keys);
    OperationResult invokeOperation(String key);
    OperationResult invokeOperation(String key, OperateOption option);
    void updateView();
    void updateView(String key);
    void updateView(String key, int row);
    void close();
    void returnDataToParent(Object data);
    void addClientCallBack(String name);
    void addClientCallBack(String name, int ms);
    void openUrl(String url);
    IFormView getViewNoPlugin(String pageId);
    <T> T getService(Class<T> type);
    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> btnNameMaps);
}
