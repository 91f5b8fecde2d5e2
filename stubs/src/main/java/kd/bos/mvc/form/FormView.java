/* Stand-in for the Kingdee Cosmic platform: an open form with its plug-ins, model, controls and state, written from the callers. */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.PageCache;
import kd.bos.mvc.Recorder;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs a form's plug-ins in the host's order: open builds a FormDataModel and fires preOpenForm,
 * stopping if that is cancelled; it then fires initialize and registerListener, loads or creates
 * the data, fires the bind events and calls each control's bindData. Each view registers under its
 * page id in a static map, where getViewNoPlugin finds it until close removes it. Messages,
 * confirms, enable, visible and must-input settings and shown forms are printed through Recorder
 * and kept in fields instead of going to a client. invokeOperation fires beforeDoOperation, runs
 * some operation types on the model itself, passes the rest to OperationServiceHelper with the
 * must-input flags, then fires afterDoOperation.
 */
public class FormView implements IFormView {
    private static int pageSeq;
    protected final FormShowParameter showParameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    protected final Map<String, Boolean> enables = new HashMap<>();
    protected final Map<String, Boolean> visibles = new HashMap<>();
    protected final Map<String, Boolean> mustInputs = new HashMap<>();
    protected final PageCache pageCache = new PageCache();
    protected final List<FormShowParameter> shownForms = new ArrayList<>();
    protected final List<String> clientCallBacks = new ArrayList<>();
    protected final List<String> openedUrls = new ArrayList<>();
    protected final String pageId;
    protected FormDataModel model;
    protected IFormView parentView;
    protected ConfirmCallBackListener confirmListener;
    protected String confirmCustomValue;
    protected boolean closed;

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
        this.pageId = showParameter.getPageId() != null ? showParameter.getPageId() : "page" + (++pageSeq);
        showParameter.setPageId(pageId);
        VIEWS.put(pageId, this);
    }

    /** The open views by page id, as the host's view manager finds them. */
    private static final Map<String, IFormView> VIEWS = new java.util.concurrent.ConcurrentHashMap<>();

    public IFormView getViewNoPlugin(String pageId) { return pageId == null ? null : VIEWS.get(pageId); }


    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() { return plugins; }

    /**
     * A new request of the user: as the host does, the form's plug-ins are created afresh and register their listeners;
     * state is kept only in the model, the page cache and the controls.
     */
    public void newRequest() {
        List<AbstractFormPlugin> last = new ArrayList<>(plugins);
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        try {
            for (AbstractFormPlugin plugin : last) {
                addPlugin(plugin.getClass().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        showParameter.setParentPageId(parentView.getPageId());
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Opens the form as the host does: the open events, then the data, then binding. */
    public boolean open() {
        model = new FormDataModel(this, getEntityId());
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            Recorder.print("open cancelled");
            return false;
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        openData();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        new ArrayList<>(controls.values()).forEach(Control::bindData);
        if (model != null) {
            model.setDataChanged(false);
        }
        return true;
    }

    protected void openData() {
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (pk != null) {
            model.load(pk);
            fire(p -> p.afterLoadData(new EventObject(this)));
        } else {
            createNewData();
        }
    }

    /** A new data package; values the plug-ins set in afterCreateNewData fire no change events. */
    protected void createNewData() {
        model.createNewData();
        model.beginInit();
        try {
            fire(p -> p.afterCreateNewData(new EventObject(this)));
        } finally {
            model.endInit();
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) { fire(p -> p.propertyChanged(e)); }
    public void fireAfterAddRow(AfterAddRowEventArgs e) { fire(p -> p.afterAddRow(e)); }
    public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) { fire(p -> p.afterDeleteRow(e)); }

    public String getPageId() { return pageId; }
    /** The entity the form edits: the form's own unless its metadata names another ("entity"). */
    public String getEntityId() {
        String entity = FormMeta.of(getFormId()).getString("entity");
        return entity != null ? entity : getFormId();
    }
    public String getFormId() { return showParameter.getFormId(); }
    public IDataModel getModel() { return model; }
    public FormShowParameter getFormShowParameter() { return showParameter; }
    public IPageCache getPageCache() { return pageCache; }
    public IFormView getParentView() { return parentView; }
    public List<FormShowParameter> getShownForms() { return shownForms; }
    public ConfirmCallBackListener getConfirmListener() { return confirmListener; }
    public List<String> getClientCallBacks() { return clientCallBacks; }
    public boolean isClosed() { return closed; }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            Control control = newControl(k);
            control.init(k, this);
            return control;
        });
    }

    protected Control newControl(String key) {
        // the form's own controls, then those of the entity it edits
        String kind = FormMeta.control(getFormId(), key);
        if (kind == null) {
            kind = FormMeta.control(getEntityId(), key);
        }
        if (kind == null && model != null) {
            IDataEntityProperty prop = model.getProperty(key);
            kind = model.isEntry(key) ? "entrygrid" : prop instanceof BasedataProp
                    || prop instanceof kd.bos.entity.property.MulBasedataProp ? "basedata"
                    : prop instanceof ComboProp ? "combo" : prop != null ? "field" : null;
        }
        if (kind == null) {
            kind = key.contains("toolbar") || key.startsWith("tbl") ? "toolbar" : key.startsWith("btn") ? "button" : "";
        }
        switch (kind) {
            case "entrygrid": return new EntryGrid();
            case "basedata": return new BasedataEdit();
            case "combo": return new ComboEdit();
            case "field": return new FieldEdit();
            case "toolbar": return new Toolbar();
            case "button": return new Button();
            case "treeview": return new kd.bos.form.control.TreeView();
            default:
                try {
                    return kind.contains(".") ? (Control) Class.forName(kind).newInstance() : new Control();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
        }
    }

    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        parameter.setParentPageId(pageId);
        StringBuilder line = new StringBuilder("show ").append(parameter.getFormId());
        if (parameter instanceof BillShowParameter) {
            line.append(' ').append(((BillShowParameter) parameter).getBillStatus());
            if (((BillShowParameter) parameter).getPkId() != null) {
                line.append(" pk=").append(((BillShowParameter) parameter).getPkId());
            }
        } else if (parameter.getStatus() != OperationStatus.ADDNEW) {
            line.append(' ').append(parameter.getStatus());
        }
        line.append(' ').append(parameter.getOpenStyle().getShowType());
        if (!parameter.getCustomParams().isEmpty()) {
            line.append(" params=").append(Recorder.show(parameter.getCustomParams()));
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            line.append(list.isLookUp() ? " lookup" : "").append(list.isMultiSelect() ? " multi" : "");
            if (!list.getListFilterParameter().getQFilters().isEmpty()) {
                line.append(" filter=").append(list.getListFilterParameter().getQFilters());
            }
        }
        Recorder.print(line.toString());
    }

    public void showTipNotification(String msg) { Recorder.print("tip: " + msg); }
    /**
     * The display time is ignored in this stub; on the platform it sets how long the tip stays on
     * screen.
     */
    public void showTipNotification(String msg, int ms) { showTipNotification(msg); }
    public void showErrorNotification(String msg) { Recorder.print("error: " + msg); }
    public void showSuccessNotification(String msg) { Recorder.print("success: " + msg); }
    public void showSuccessNotification(String msg, int ms) { showSuccessNotification(msg); }
    public void showMessage(String msg) { Recorder.print("message: " + msg); }
    public void showMessage(String msg, String detail, MessageTypes type) {
        Recorder.print("message: " + msg + (detail == null ? "" : " / " + detail));
    }
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener);
    }
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, types, listener);
    }
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null);
    }
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        confirmListener = listener;
        confirmCustomValue = null;
        Recorder.print("confirm " + (listener == null ? "" : listener.getCallBackId()) + ": " + msg
                + (detail == null || detail.isEmpty() ? "" : " / " + detail)
                + (btnNameMaps == null ? "" : " buttons " + new java.util.TreeMap<>(btnNameMaps)));
    }
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<String, String> btnNameMaps, String customValue) {
        showConfirm(msg, detail == null || detail.isEmpty() ? null : detail, options, types, listener);
        confirmCustomValue = customValue;
    }
    public String getConfirmCustomValue() { return confirmCustomValue; }
    public void showOperationResult(OperationResult result) {
        Recorder.print("result: " + describe(result));
    }

    public static String describe(OperationResult result) {
        if (result == null) {
            return "none";
        }
        StringBuilder text = new StringBuilder(result.isSuccess() ? "ok" : "failed");
        if (result.getMessage() != null) {
            text.append(": ").append(result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            text.append("; ").append(info.getMessage());
        }
        return text.toString();
    }

    private static String join(String... keys) { return String.join(", ", keys); }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enables.put(key, enable);
        }
        Recorder.print("enable " + enable + ": " + join(keys));
    }
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + row, enable);
        }
        Recorder.print("enable " + enable + " [" + row + "]: " + join(keys));
    }
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            visibles.put(key, visible);
        }
        Recorder.print("visible " + visible + ": " + join(keys));
    }
    public void setMustInput(String key, boolean mustInput) {
        mustInputs.put(key, mustInput);
        Recorder.print("mustinput " + mustInput + ": " + key);
    }
    public Boolean getEnable(String key) { return enables.get(key); }
    public Boolean getVisible(String key) { return visibles.get(key); }
    public Boolean getMustInput(String key) { return mustInputs.get(key); }

    public OperationResult invokeOperation(String key) { return invokeOperation(key, OperateOption.create()); }

    public OperationResult invokeOperation(String key, OperateOption option) {
        String type = FormMeta.operation(getEntityId(), key).getString("type");
        AbstractOperate operate = new AbstractOperate(key, type, this, option) { };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Recorder.print("operation " + key + ": cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(key, type, option);
        Recorder.print("operation " + key + ": " + describe(result));
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
        return result;
    }

    /** Runs an operation type on the form's own data. */
    protected OperationResult execute(String key, String type, OperateOption option) {
        String entry = FormMeta.operation(getEntityId(), key).getString("entry");
        OperationResult result = new OperationResult();
        switch (type) {
            case "newentry":
                model.createNewEntryRow(entry);
                return result;
            case "deleteentry":
                model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
                return result;
            case "new":
                createNewData();
                return result;
            case "refresh":
                Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
                if (pk == null && model.getDataEntity().getDataEntityState().getFromDatabase()) {
                    pk = model.getDataEntity().getPkValue();
                }
                if (pk != null) {
                    model.load(pk);
                    fire(p -> p.afterLoadData(new EventObject(this)));
                    fire(p -> p.beforeBindData(new EventObject(this)));
                    fire(p -> p.afterBindData(new EventObject(this)));
                    model.setDataChanged(false);
                }
                return result;
            case "moveentryup":
            case "moveentrydown":
                moveEntryRows(entry, type.substring("moveentry".length()));
                return result;
            case "close":
                close();
                return result;
            default:
                if (model == null) {
                    return result;
                }
                // a field the form hides is not checked for must-input
                Map<String, Boolean> checked = new HashMap<>(mustInputs);
                visibles.forEach((field, visible) -> {
                    if (!visible) {
                        checked.put(field, false);
                    }
                });
                result = OperationServiceHelper.executeOperate(key, getEntityId(),
                        new DynamicObject[] {model.getDataEntity()}, option, checked);
                if (result.isSuccess()) {
                    model.setDataChanged(false);
                }
                return result;
        }
    }

    /** Moves the selected rows of an entry grid (else its current row) up, down, to the top or the bottom. */
    public void moveEntryRows(String entry, String where) {
        EntryGrid grid = getControl(entry);
        int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[] {model.getEntryCurrentRowIndex(entry)};
        grid.selectRows(model.moveEntryRows(entry, rows, where));
    }

    /**
     * These do nothing in this stub, unlike the platform, where updateView sends the model's
     * current values to the client's controls.
     */
    public void updateView() { }
    public void updateView(String key) { }
    public void updateView(String key, int row) { }

    public void close() {
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Recorder.print("close " + getFormId() + ": cancelled");
            return;
        }
        VIEWS.remove(pageId);
        closed = true;
        Recorder.print("close " + getFormId());
    }

    /**
     * The data is only printed in this stub; on the platform it is handed back to the parent
     * form's close callback when this form closes.
     */
    public void returnDataToParent(Object data) { Recorder.print("return: " + Recorder.show(data)); }

    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
        Recorder.print("clientcallback " + name);
    }
    /**
     * The delay is ignored and the callback is only recorded in this stub; on the platform the
     * client calls back after that many milliseconds.
     */
    public void addClientCallBack(String name, int ms) { addClientCallBack(name); }
    /**
     * The URL is only recorded in this stub; on the platform the client opens it in the browser.
     */
    public void openUrl(String url) {
        openedUrls.add(url);
        Recorder.print("url: " + url);
    }
    public List<String> getOpenedUrls() { return openedUrls; }

    /** The view's services: the client proxy records each action it is sent. */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) (kd.bos.form.IClientViewProxy) (name, param) -> Recorder.print("client " + name + ": " + Recorder.show(param));
        }
        return type == IPageCache.class ? (T) pageCache : null;
    }

    static String keys(String[] keys) { return Arrays.toString(keys); }
}
