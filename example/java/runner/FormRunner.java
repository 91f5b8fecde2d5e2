/*
 * Replays a scripted scenario against a form in the way the host platform would. run resets the
 * recorder, the in-memory store and the sessionless cache. It then applies the request context,
 * loads the seed rows, and calls open, which builds the view from the form's metadata and attaches
 * its plug-ins. Each step goes through step, which picks the action key, and then play, which
 * drives the matching control, model call or list operation; after every step clientCallBacks
 * drains whatever the plug-ins queued. The view field is set by open and read by every later step,
 * and every effect is written to Recorder, whose lines run returns.
 */
package runner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.bill.events.MobLocation;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.db.H2Store;
import kd.bos.mvc.FormMeta;
import kd.bos.mvc.Recorder;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Does the host's part: loads a scenario's rows into the store, sets the context, opens the form with its plug-ins and
 * plays the user's steps; every effect is printed as one line.
 */
public class FormRunner {
    /**
     * Known step keys; step takes the first of a step object's keys, in the object's own iteration
     * order, that appears here, and treats the remaining keys as arguments. So a step object
     * should carry exactly one of these keys, and one that carries none resolves to "?", which
     * play rejects.
     */
    private static final List<String> ACTIONS = java.util.Arrays.asList("set", "op", "click", "item", "f7", "confirm",
            "close", "select", "selectRows", "entryRow", "addRow", "deleteRow", "node", "treeToolbar", "refresh", "show", "location", "store", "expand", "search",
            "treeSelect", "code", "listRow", "mobSearch", "locate",
            "static", "changed", "cache", "import", "link", "dblclick", "selectEntries", "tab", "load",
            "tree", "enter", "download", "filterF7", "richtext");
    /**
     * The form under test, built by open and used by every later step; for the list and treelist
     * kinds it is a ListView and for the mobile kind a MobileBillView, which the casts in play
     * depend on.
     */
    private FormView view;

    public static void main(String[] args) throws Exception {
        // Reads the scenario file named by the first argument as UTF-8 JSON and runs it with echo
        // set to true; the returned lines are not used here.
        run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)), true);
    }

    /**
     * Runs one scenario and returns the recorded lines in a new list. The three resets come first
     * so that lines, stored rows and cached values from an earlier run in the same process do not
     * carry into this one.
     */
    public static List<String> run(JSONObject scenario, boolean echo) throws Exception {
        Recorder.reset(echo);
        H2Store.reset();
        kd.bos.cache.DistributeSessionlessCache.clear();
        JSONObject context = scenario.getJSONObject("context");
        RequestContext ctx = RequestContext.get();
        // Without a context object the request context keeps the values it already had. With one,
        // a missing user or org reads as 0 through getLongValue, and userType and client fall back
        // to "1" and "web".
        if (context != null) {
            ctx.setCurrUserId(context.getLongValue("user"));
            ctx.setOrgId(context.getLongValue("org"));
            ctx.setTenantId(context.getString("tenant"));
            ctx.setUserType(context.containsKey("userType") ? context.getString("userType") : "1");
            ctx.setClient(context.containsKey("client") ? context.getString("client") : "web");
        }
        JSONObject data = scenario.getJSONObject("data");
        // Each key of data names an entity and maps to an array of its rows; they are loaded
        // before the form opens, so plug-ins can read them during open.
        if (data != null) {
            for (String entity : data.keySet()) {
                H2Store.loadRows(entity, data.getJSONArray(entity));
            }
        }
        FormRunner runner = new FormRunner();
        // Steps run only when open reports success; a convert rule makes open return false, so
        // such a scenario prints the conversion and plays no steps.
        if (runner.open(scenario.getJSONObject("open"))) {
            JSONArray steps = scenario.getJSONArray("steps");
            // A missing steps array counts as no steps.
            for (int i = 0; steps != null && i < steps.size(); i++) {
                // each user action is one request
                runner.view.newRequest();
                runner.step(steps.getJSONObject(i));
                // Call-backs queued by this step are answered before the next step starts, so
                // their lines follow the step's own lines.
                runner.clientCallBacks();
            }
        }
        return new ArrayList<>(Recorder.lines());
    }

    /**
     * Builds the view for the scenario's open object and returns the result of view.open. The kind
     * read from FormMeta picks the classes: list and treelist give a ListShowParameter with a
     * ListView, convert runs the conversion path instead, and any other kind gives a FormView, or
     * a MobileBillView for mobile. A missing kind counts as base and missing plugins as none.
     */
    private boolean open(JSONObject open) throws Exception {
        // as the platform reads them from the form's metadata: its kind, the entity it lists or edits, its plug-ins
        JSONObject meta = FormMeta.of(open.getString("form"));
        String type = meta.getString("kind") == null ? "base" : meta.getString("kind");
        JSONArray plugins = meta.getJSONArray("plugins") == null ? new JSONArray() : meta.getJSONArray("plugins");
        // A convert rule has no form to show, so its plug-ins run as conversion plug-ins, and
        // returning false keeps run from playing any steps.
        if ("convert".equals(type)) {
            convert(open, meta, plugins);
            return false;
        }
        FormShowParameter parameter;
        if ("list".equals(type) || "treelist".equals(type)) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId(open.getString("form"));
            list.setBillFormId(meta.getString("entity"));
            // A missing lookup or useOrgId reads as false or 0 through fastjson's value getters.
            list.setLookUp(open.getBooleanValue("lookup"));
            list.setUseOrgId(open.getLongValue("useOrgId"));
            parameter = list;
            // The second argument tells the view whether the list has a tree beside it; the node,
            // expand and treeToolbar steps work through that tree.
            view = new ListView(list, "treelist".equals(type));
            JSONObject filters = open.getJSONObject("controlFilters");
            // Each controlFilters key names a control, and that control's filter is set from the
            // key's JSON array; with no controlFilters the loop runs over an empty list.
            for (String key : filters == null ? new ArrayList<String>() : filters.keySet()) {
                ((ListView) view).getControlFilters().setFilter(key, filters.getJSONArray(key));
            }
        } else {
            // Any kind other than form, mobile and base, for example bill, falls through to
            // BillShowParameter.
            parameter = "form".equals(type) ? new FormShowParameter()
                    : "mobile".equals(type) ? new MobileBillShowParameter()
                    : "base".equals(type) ? new BaseShowParameter() : new BillShowParameter();
            parameter.setFormId(open.getString("form"));
            if (open.containsKey("pk")) {
                ((BillShowParameter) parameter).setPkId(open.get("pk"));
            }
            // An explicit status wins; otherwise a pk gives EDIT and no pk gives ADDNEW. For
            // example, pk 100 with no status opens in EDIT. The text must match an OperationStatus
            // constant or valueOf throws.
            parameter.setStatus(OperationStatus.valueOf(open.getString("status") == null
                    ? (open.containsKey("pk") ? "EDIT" : "ADDNEW") : open.getString("status")));
            view = "mobile".equals(type) ? new MobileBillView(parameter) : new FormView(parameter);
            // parentList gives the form a list over that entity as its parent, under the bos_list
            // form id; when a parent object is also given, its view is set afterwards.
            if (open.containsKey("parentList")) {
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                list.setBillFormId(open.getString("parentList"));
                view.setParentView(new ListView(list, false));
            }
        }
        // parent builds a list view from its own form and billFormId and fills that view's page
        // cache with the given string values before attaching it. Plug-ins that read the parent's
        // cache during open therefore see those values.
        JSONObject parent = open.getJSONObject("parent");
        if (parent != null) {
            ListShowParameter parentList = new ListShowParameter();
            parentList.setFormId(parent.getString("form"));
            parentList.setBillFormId(parent.getString("billFormId"));
            ListView parentView = new ListView(parentList, false);
            JSONObject cache = parent.getJSONObject("pageCache");
            for (String key : cache == null ? new ArrayList<String>() : cache.keySet()) {
                parentView.getPageCache().put(key, cache.getString(key));
            }
            view.setParentView(parentView);
        }
        JSONObject params = open.getJSONObject("params");
        if (params != null) {
            // The custom params object is handed over as a whole before open, where plug-ins can
            // read it.
            parameter.setCustomParams(params);
        }
        // Plug-ins are created by reflection from their class names, in the metadata's order. Each
        // must extend AbstractFormPlugin and have a public no-argument constructor, and they are
        // added before open so that they receive its events.
        for (Object plugin : plugins) {
            view.addPlugin((AbstractFormPlugin) Class.forName(plugin.toString()).newInstance());
        }
        // Printed before open so that the lines from the plug-ins' open-time events follow it.
        Recorder.print("open " + parameter.getFormId());
        boolean opened = view.open();
        // Call-backs queued while opening are answered before the first step.
        clientCallBacks();
        return opened;
    }

    /** The client calls back what the plug-ins asked for. */
    private void clientCallBacks() {
        // The loop repeats until the queue is empty, so a call-back whose handler queues another
        // one is answered too. Each call-back is taken from the front, in queue order, and gets
        // its own request.
        while (!view.getClientCallBacks().isEmpty()) {
            ClientCallBackEvent event = new ClientCallBackEvent(view, view.getClientCallBacks().remove(0));
            view.newRequest();
            view.fire(p -> p.clientCallBack(event));
        }
    }

    /**
     * Prints the step as given and then plays it. A KDBizException from a plug-in or the model is
     * printed as an error line and the scenario continues; any other exception ends the run.
     */
    private void step(JSONObject step) {
        // For example, {"set":"qty","value":5,"row":0} resolves to set, because value and row are
        // not action keys.
        String action = step.keySet().stream().filter(ACTIONS::contains).findFirst().orElse("?");
        Recorder.print("> " + step.toJSONString());
        try {
            play(action, step);
        } catch (KDBizException e) {
            Recorder.print("error: " + e.getMessage());
        }
    }

    /**
     * Performs one action on the current view. When a step has no row, row is -1, and that value
     * is passed on as it is to setValue, f7, entryRow and deleteRow.
     */
    private void play(String action, JSONObject step) {
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        switch (action) {
            case "set":
                // ownerOf gives the entry that holds the field; a null or empty owner means a
                // header field, for which no row is made current.
                String setOwner = ((kd.bos.mvc.form.FormDataModel) view.getModel()).ownerOf(step.getString("set"));
                // The row is made current before the value is set, so code that reads the entry's
                // current row during the change sees the edited row.
                if (row >= 0 && setOwner != null && !setOwner.isEmpty()) {
                    view.getModel().setEntryCurrentRowIndex(setOwner, row);
                }
                view.getModel().setValue(step.getString("set"), step.get("value"), row);
                break;
            case "op":
                view.invokeOperation(step.getString("op"));
                break;
            case "click":
                // With no model, owner stays null and no row is selected before the click.
                String owner = view.getModel() == null ? null
                        : ((kd.bos.mvc.form.FormDataModel) view.getModel()).ownerOf(step.getString("click"));
                if (row >= 0 && owner != null && !owner.isEmpty()) {
                    view.getModel().setEntryCurrentRowIndex(owner, row);
                }
                ((Control) view.getControl(step.getString("click"))).click();
                break;
            case "item":
                // The toolbar defaults to toolbarap, and the value returned by itemClick decides
                // whether the bound operation runs.
                String toolbar = step.getString("toolbar") == null ? "toolbarap" : step.getString("toolbar");
                if (((Toolbar) view.getControl(toolbar)).itemClick(step.getString("item"), step.getString("operation"))
                        && step.containsKey("bound")) {
                    // a tool-bar item bound to an operation runs it when no listener cancelled the click
                    view.invokeOperation(step.getString("bound"));
                }
                break;
            case "f7":
                f7(step.getString("f7"), row, step.getJSONArray("pick"));
                break;
            case "confirm":
                // Answers the last confirmation box. The step's value must be the name of a
                // MessageBoxResult constant, and the view's stored custom value travels with the
                // event.
                ConfirmCallBackListener listener = view.getConfirmListener();
                MessageBoxClosedEvent closed = new MessageBoxClosedEvent(view, listener.getCallBackId(),
                        MessageBoxResult.valueOf(step.getString("confirm")), view.getConfirmCustomValue());
                view.fire(p -> {
                    // Plug-ins are matched by class, so every plug-in of the asking class receives
                    // the event, and every plug-in does when the listener names none.
                    if (listener.getPlugin() == null || p.getClass() == listener.getPlugin().getClass()) {
                        p.confirmCallBack(closed);
                    }
                });
                break;
            case "close":
                // The close value is the return data; closeShown turns JSON objects and list picks
                // into what a plug-in expects.
                closeShown(step.get("close"));
                break;
            case "select":
                ((ListView) view).select(step.getJSONArray("select").toArray());
                break;
            case "selectRows":
                // Copies the rows array into the int array the grid takes; for example [0,2]
                // becomes {0, 2}.
                JSONArray rows = step.getJSONArray("rows");
                int[] indexes = new int[rows.size()];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = rows.getIntValue(i);
                }
                ((EntryGrid) view.getControl(step.getString("selectRows"))).selectRows(indexes);
                break;
            case "entryRow":
                view.getModel().setEntryCurrentRowIndex(step.getString("entryRow"), row);
                break;
            case "addRow":
                view.getModel().createNewEntryRow(step.getString("addRow"));
                break;
            case "deleteRow":
                view.getModel().deleteEntryRow(step.getString("deleteRow"), row);
                break;
            case "node":
                String nodeId = step.getString("node");
                // The node is looked up at any depth below the root, with Integer.MAX_VALUE as the
                // depth, to find its parent id; a node that is not found is clicked with an empty
                // parent.
                kd.bos.entity.tree.TreeNode node = ((ListView) view).getTreeListView().getTreeModel().getRoot()
                        .getTreeNode(nodeId, Integer.MAX_VALUE);
                ((ListView) view).clickNode(node == null ? "" : node.getParentid(), nodeId);
                break;
            case "expand":
                ((ListView) view).expandNode(step.getString("expand"));
                break;
            case "search":
                // search maps each field to its list of chosen values, and the optional fast maps
                // quick-search fields to text, with every fast value turned into a string. The
                // list is refreshed after the search is applied, so its rows are reloaded under
                // the new conditions.
                Map<String, List<Object>> values = new java.util.HashMap<>();
                step.getJSONObject("search").forEach((k, v) -> values.put(k, new ArrayList<>((JSONArray) v)));
                Map<String, String> fast = new java.util.HashMap<>();
                JSONObject fastJson = step.getJSONObject("fast");
                if (fastJson != null) {
                    fastJson.forEach((k, v) -> fast.put(k, String.valueOf(v)));
                }
                ((ListView) view).search(values, fast);
                ((ListView) view).refresh();
                break;
            case "treeToolbar":
                // The named control is the event's source, and only the tree plug-ins reached by
                // fireTree receive the click.
                Control control = view.getControl(step.getString("treeToolbar"));
                ((ListView) view).fireTree(p -> p.treeToolbarClick(new EventObject(control)));
                break;
            case "refresh":
                ((ListView) view).refresh();
                break;
            case "location":
                // the phone's map picker closes with the point the user chose
                closeShown(step.getJSONObject("location").toJavaObject(classOf("kd.occ.ocbase.common.customcontrol.custommap.CustomGeoMapPoint")));
                break;
            case "filterF7":
                ((ListView) view).filterF7(step.getString("filterF7"), step.getString("entity"));
                break;
            case "richtext":
                ((kd.bos.form.control.RichTextEditor) view.getControl(step.getString("richtext"))).setText(step.getString("value"));
                break;
            case "treeSelect":
                // the user ticks nodes of a tree control
                ((TreeView) view.getControl(step.getString("treeSelect"))).selectNodes(step.getJSONArray("nodes").toJavaList(String.class));
                break;
            case "code":
                ((CodeEdit) view.getControl(step.getString("code"))).input(step.getString("value"));
                break;
            case "listRow":
                ((BillList) view.getControl(step.getString("listRow"))).clickRow(step.get("pk"));
                break;
            case "mobSearch":
                ((MobileSearch) view.getControl(step.getString("mobSearch"))).search(step.getString("text"));
                break;
            case "locate":
                // the phone answers the location request: the point found, or none
                Object point = step.get("locate");
                ((MobileBillView) view).answerLocate(point instanceof JSONObject ? ((JSONObject) point).toJavaObject(MobLocation.class) : null);
                break;
            case "store":
                // what the store holds: the named fields of each row of an entity
                for (DynamicObject obj : BusinessDataServiceHelper.load(step.getString("store"), "id", null, "id")) {
                    // Prints one line per stored row, ordered by id, such as "entity 7 name=A
                    // lines.qty=[1, 2]".
                    StringBuilder line = new StringBuilder(step.getString("store")).append(' ').append(obj.getPkValue());
                    for (Object field : step.getJSONArray("fields")) {
                        // A field without a dot reads a header value. A dotted field reads an
                        // entry: the part before the dot names the entry collection, the part
                        // after it names a field of each row, and the result is a list; any
                        // further dots are ignored.
                        String[] path = field.toString().split("\\.");
                        Object value = path.length == 1 ? obj.get(path[0]) : obj.getDynamicObjectCollection(path[0]).stream()
                                .map(r -> r.get(path[1])).collect(java.util.stream.Collectors.toList());
                        line.append(' ').append(field).append('=').append(Recorder.show(value));
                    }
                    Recorder.print(line.toString());
                }
                break;
            case "static":
                staticCall(step.getString("static"), step.getJSONArray("args"));
                break;
            case "cache":
                // A key missing from the page cache prints as null, because string concatenation
                // turns a null into "null".
                Recorder.print("cache " + step.getString("cache") + " = " + view.getPageCache().get(step.getString("cache")));
                break;
            case "changed":
                Recorder.print("data changed = " + view.getModel().getDataChanged());
                break;
            case "show":
                // On a list view, each listed row is loaded as a full object of the list's entity,
                // and the key's value for every row is printed as one list. A dotted key gives
                // each row's entry values as a nested list. On a form, the field is read at row,
                // and an entry collection is printed row by row.
                String key = step.getString("show");
                if (view instanceof ListView) {
                    List<Object> shown = new ArrayList<>();
                    for (DynamicObject listed : ((ListView) view).getRows()) {
                        DynamicObject obj = BusinessDataServiceHelper.loadSingle(listed.getPkValue(), ((ListView) view).getBillFormId());
                        if (key.contains(".")) {
                            List<Object> entryValues = new ArrayList<>();
                            obj.getDynamicObjectCollection(key.substring(0, key.indexOf('.')))
                                    .forEach(r -> entryValues.add(r.get(key.substring(key.indexOf('.') + 1))));
                            shown.add(entryValues);
                        } else {
                            shown.add(obj.get(key));
                        }
                    }
                    Recorder.print(key + " = " + Recorder.show(shown));
                    break;
                }
                Object value = view.getModel().getValue(key, row);
                if (value instanceof DynamicObjectCollection) {
                    showRows(key, (DynamicObjectCollection) value);
                } else {
                    Recorder.print(key + " = " + Recorder.show(value));
                }
                break;
            case "import":
                // The import step's object becomes the row data given to beforeImportData. A
                // plug-in refuses the data by cancelling the event, and its cancel messages are
                // then printed.
                BeforeImportDataEventArgs imported = new BeforeImportDataEventArgs(view,
                        new java.util.HashMap<String, Object>(step.getJSONObject("import")));
                view.fire(p -> p.beforeImportData(imported));
                Recorder.print(imported.isCancel() ? "import refused: " + imported.getCancelMessages() : "import ok");
                break;
            case "link":
            case "dblclick":
                ((ListView) view).openRow(step.get(action), "dblclick".equals(action));
                break;
            case "selectEntries":
                ((ListView) view).selectEntries(step.getJSONArray("selectEntries").toArray());
                break;
            case "tab":
                ((kd.bos.form.container.Tab) view.getControl(step.getString("tab"))).selectTab(step.getString("page"));
                break;
            case "load":
                // Rows loaded in the middle of a scenario go into the store in the same way as the
                // scenario's data, so later steps can find records that were added after the form
                // opened.
                JSONObject rowsToLoad = step.getJSONObject("load");
                for (String entity : rowsToLoad.keySet()) {
                    H2Store.loadRows(entity, rowsToLoad.getJSONArray(entity));
                }
                break;
            case "tree":
                tree(step);
                break;
            case "enter":
                ((kd.bos.form.control.Search) view.getControl(step.getString("enter"))).enter(step.getString("text"));
                break;
            case "download":
                // The most recently opened URL is used as the temp-file cache key, and the file is
                // printed as text. The \A delimiter makes next return the whole stream at once,
                // and a missing file prints none.
                String url = view.getOpenedUrls().get(view.getOpenedUrls().size() - 1);
                java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                String text = "none";
                if (in != null) {
                    try (java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8")) {
                        text = scanner.useDelimiter("\\A").next();
                    }
                }
                Recorder.print("download: " + text);
                break;
            default:
                // An unknown action, which step resolves to "?", ends the run, because this
                // exception is not a KDBizException.
                throw new IllegalArgumentException("unknown step " + action);
        }
    }

    /**
     * Loads a class by name at run time so the runner does not need it at compile time, and
     * rethrows a missing class as an unchecked exception so the call can be made inside play.
     */
    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints each entry row with its filled values. */
    private static void showRows(String entry, DynamicObjectCollection rows) {
        // Prints one line per entry row, numbered from 0, in the form "entries[0]: qty=2".
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder line = new StringBuilder(entry).append('[').append(i).append("]:");
            for (IDataEntityProperty prop : rows.get(i).getDataEntityType().getProperties()) {
                // Nested collections are read as null, so they drop out of the line.
                Object value = prop instanceof ICollectionProperty ? null : rows.get(i).get(prop.getName());
                // Null, empty and false values are dropped, as are the id and seq fields and any
                // field ending in _id, so each line shows only what was filled in. Zero numbers
                // are kept, unlike in dump.
                if (value != null && !"".equals(value) && !"id".equals(prop.getName()) && !"seq".equals(prop.getName())
                        && !prop.getName().endsWith("_id") && !Boolean.FALSE.equals(value)) {
                    line.append(' ').append(prop.getName()).append('=').append(Recorder.show(value));
                }
            }
            Recorder.print(line.toString());
        }
    }

    /** A user action on a tree control: expand, check, uncheck or click a node; with none the tree is printed. */
    private void tree(JSONObject step) {
        // Only one action key is acted on, checked in the order expandNode, checkNode,
        // uncheckNode, clickNode. Expanding and clicking need the node's parent, which parentOf
        // supplies.
        TreeView tree = view.getControl(step.getString("tree"));
        if (step.containsKey("expandNode")) {
            tree.queryTreeNodeChildren(tree.parentOf(step.getString("expandNode")), step.getString("expandNode"));
        } else if (step.containsKey("checkNode")) {
            tree.checkByUser(step.getString("checkNode"), true);
        } else if (step.containsKey("uncheckNode")) {
            tree.checkByUser(step.getString("uncheckNode"), false);
        } else if (step.containsKey("clickNode")) {
            tree.treeNodeClick(tree.parentOf(step.getString("clickNode")), step.getString("clickNode"));
        } else {
            tree.dump().forEach(Recorder::print);
        }
    }

    /** Opens an F7 list: the listeners filter it, the offered rows are printed, the picked one is set. */
    private void f7(String key, int row, JSONArray pick) {
        // The field must be a BasedataProp or a MulBasedataProp; either way, its base entity is
        // the one the F7 list offers.
        IDataEntityProperty property = view.getModel().getProperty(key);
        String entityId = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId()
                : ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId();
        String owner = ((kd.bos.mvc.form.FormDataModel) view.getModel()).ownerOf(key);
        // Making the entry row current first lets the listeners filter by the row being edited.
        if (row >= 0 && !owner.isEmpty()) {
            view.getModel().setEntryCurrentRowIndex(owner, row);
        }
        // A lookup list parameter on bos_listf7 is built for the listeners, which may add filters,
        // custom params or multi-select to it, or cancel the event. Index 0 is passed when no row
        // was given.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityId);
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(view, property, Math.max(row, 0), parameter);
        for (BeforeF7SelectListener listener : ((BasedataEdit) view.getControl(key)).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            Recorder.print("f7 " + key + ": cancelled");
            return;
        }
        // The offered rows are the base entity's rows that match both the listener filters and the
        // control's own filter, loaded in id order.
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        QFilter controlFilter = ((BasedataEdit) view.getControl(key)).getQFilter();
        if (controlFilter != null) {
            filters.add(controlFilter);
        }
        DynamicObject[] offered = BusinessDataServiceHelper.load(entityId, "id",
                filters.toArray(new QFilter[0]), "id");
        Recorder.print("f7 " + key + ": " + entityId + (parameter.isMultiSelect() ? " multi" : "")
                + (parameter.getCustomParams().isEmpty() ? "" : " params=" + Recorder.show(parameter.getCustomParams()))
                + " filter=" + filters + " offers " + Recorder.show(offered));
        // Only the first pick is checked and set. It is compared as a string with the offered
        // keys, so pick "5" matches key 5. A pick that is not offered is printed instead of being
        // set.
        if (pick != null && !pick.isEmpty()) {
            boolean listed = java.util.Arrays.stream(offered).anyMatch(o -> String.valueOf(o.getPkValue()).equals(pick.getString(0)));
            if (listed) {
                view.getModel().setValue(key, pick.get(0), row);
            } else {
                Recorder.print("f7 " + key + ": " + pick.get(0) + " is not offered");
            }
        }
    }

    /**
     * The conversion engine's part: the rule's target bills (given in the scenario) are handed to the conversion
     * plug-ins of the rule (its "source" entity to its target "entity") in afterConvert, then printed.
     */
    private void convert(JSONObject open, JSONObject rule, JSONArray plugins) throws Exception {
        // Each target object in the scenario becomes a bill of the target entity and is added to
        // the set as its own ExtendedDataEntity, with its index as the row index.
        String target = rule.getString("entity");
        kd.bos.entity.ExtendedDataEntitySet set = new kd.bos.entity.ExtendedDataEntitySet();
        JSONArray bills = open.getJSONArray("targets");
        List<DynamicObject> objs = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = H2Store.toObject(target, bills.getJSONObject(i));
            objs.add(bill);
            set.AddExtendedDataEntities(target, new kd.bos.entity.ExtendedDataEntity[] {new kd.bos.entity.ExtendedDataEntity(bill, i, 0)});
        }
        Recorder.print("convert " + rule.getString("source") + " -> " + target + ": " + objs.size() + " bills");
        // Every conversion plug-in receives the source and target entity types and then one
        // afterConvert call over the same set, so a later plug-in sees the changes that earlier
        // ones made to the bills.
        for (Object plugin : plugins) {
            kd.bos.entity.botp.plugin.AbstractConvertPlugIn convert = (kd.bos.entity.botp.plugin.AbstractConvertPlugIn) Class
                    .forName(plugin.toString()).newInstance();
            convert.setSrcMainType(kd.bos.entity.EntityMetadataCache.getDataEntityType(rule.getString("source")));
            convert.setTgtMainType(kd.bos.entity.EntityMetadataCache.getDataEntityType(target));
            convert.afterConvert(new kd.bos.entity.botp.plugin.args.AfterConvertEventArgs(set));
        }
        // Bills are printed after all plug-ins have run, in the order the scenario gave them.
        for (int i = 0; i < objs.size(); i++) {
            Recorder.print("bill " + i + ": " + dump(objs.get(i)));
        }
    }

    /** The filled fields of an object, entry rows nested. */
    private static String dump(DynamicObject obj) {
        // Entry collections are dumped recursively, with each row in braces. Other values are kept
        // only when filled: null, empty text, zero numbers, seq and fields ending in _id are
        // dropped, so qty 0 is left out while qty 1.5 shows.
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(p);
            if (value instanceof DynamicObjectCollection) {
                List<String> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add("{" + dump(row) + "}");
                }
                parts.add(p.getName() + "=" + rows);
            } else if (!p.getName().endsWith("_id") && !"seq".equals(p.getName()) && value != null && !"".equals(value)
                    && !(value instanceof Number && ((Number) value).doubleValue() == 0)) {
                parts.add(p.getName() + "=" + Recorder.show(value));
            }
        }
        return String.join(", ", parts);
    }

    /** Calls a public static helper as a plug-in would; "@pageCache" stands for the open form's page cache. */
    private void staticCall(String method, JSONArray args) {
        try {
            // The method text is split at its last dot into a class name and a method name; for
            // example, a.b.Helper.get gives class a.b.Helper and method get.
            Class<?> type = Class.forName(method.substring(0, method.lastIndexOf('.')));
            String name = method.substring(method.lastIndexOf('.') + 1);
            Object[] values = new Object[args == null ? 0 : args.size()];
            for (int i = 0; i < values.length; i++) {
                // Any argument equal to "@pageCache" is replaced by the open view's page cache
                // object; the other arguments pass through as parsed JSON values.
                values[i] = "@pageCache".equals(args.get(i)) ? view.getPageCache() : args.get(i);
            }
            // The first public method found with the same name and argument count, whose first
            // parameter accepts the first argument, is invoked statically and its result is
            // printed; later parameters are not checked.
            for (java.lang.reflect.Method m : type.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == values.length
                        && (values.length == 0 || m.getParameterTypes()[0].isInstance(values[0]))) {
                    Recorder.print(name + " = " + Recorder.show(m.invoke(null, values)));
                    return;
                }
            }
            throw new IllegalArgumentException("no method " + method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows picked in a list form, as the list hands them back. */
    private static ListSelectedRowCollection selectedRows(String entity, JSONArray ids) {
        // Builds what a list form hands back for the given ids. Each id is loaded from the entity
        // and becomes a selected row with its primary key, plus its name and number when the
        // entity has those fields, or null when it does not.
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
            ListSelectedRow row = new ListSelectedRow(obj.getPkValue());
            row.setName(obj.getDataEntityType().getProperties().containsKey("name") ? obj.getString("name") : null);
            row.setNumber(obj.getDataEntityType().getProperties().containsKey("number") ? obj.getString("number") : null);
            rows.add(row);
        }
        return rows;
    }

    /** Closes the form shown last, handing its return data to the plug-in that asked for the call-back. */
    private void closeShown(Object returnData) {
        // Forms shown by plug-ins are kept in the order they were shown. The last one is closed
        // and removed, and one without a close call-back closes without any event.
        List<FormShowParameter> shown = view.getShownForms();
        if (shown.isEmpty()) {
            Recorder.print("no form to close");
            return;
        }
        FormShowParameter parameter = shown.remove(shown.size() - 1);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        // A JSON object is passed on as a HashMap, and a JSON array that closes a list form
        // becomes its selected rows; anything else, such as a location point, passes through
        // unchanged.
        Object data = returnData instanceof JSONObject ? new java.util.HashMap<String, Object>((Map<String, Object>) returnData)
                : returnData instanceof JSONArray && parameter instanceof ListShowParameter
                ? selectedRows(((ListShowParameter) parameter).getBillFormId(), (JSONArray) returnData) : returnData;
        ClosedCallBackEvent event = new ClosedCallBackEvent(view, callBack.getActionId(), data);
        view.fire(p -> {
            // The call-back's plug-in may be a class name or an instance, and the event goes only
            // to plug-ins whose class name matches it.
            if (p.getClass().getName().equals(callBack.getPlugin() instanceof String ? callBack.getPlugin()
                    : callBack.getPlugin().getClass().getName())) {
                p.closedCallBack(event);
            }
        });
    }
}
