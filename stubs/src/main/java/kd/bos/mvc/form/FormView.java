// Stand-in for the host platform's form view: opens a form with its plug-ins and fires the host's events in the host's order.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * A test or host opens a form by its id with {@link #open(String, FormShowParameter)} (a plug-in opens a child with
 * {@link #showForm}), then acts on it as a user:
 * {@code getModel().setValue}, {@link #click}, {@link #itemClick}, {@link #invokeOperation}, {@link #answerConfirm},
 * {@link BasedataEdit#selectF7}, and {@link #close} on a child. What the view was asked to show is in {@link #getMessages}.
 */
public class FormView implements IFormView {

    /** Operations that write the form's data through the entity's operation plug-ins; other keys are do-nothing. */
    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "submit", "delete", "enable", "disable");

    private final FormShowParameter parameter;
    private final FormView parent;
    private final String entity;
    private final FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> clickListeners = new HashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnToParentData;
    private boolean closed;
    private int depth;

    protected FormView(FormShowParameter parameter, FormView parent, String entity) {
        this.parameter = parameter;
        this.parent = parent;
        this.entity = entity;
        this.model = new FormModel(this, entity);
    }

    /** Opens the form of this id as a user does from a menu. */
    public static FormView open(String formId, FormShowParameter parameter) {
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /**
     * Opens a form with the entity and plug-ins that forms.properties declares for its form id ({@code formId.@form},
     * {@code formId.@plugins}); a form declared with none opens on an entity of its own id, without plug-ins. The app
     * that owns a form is the prefix of its id.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String entity = FormMetadata.formEntity(parameter.getFormId());
        if (parameter.getFormConfig().getAppId() == null) {
            parameter.getFormConfig().setAppId(parameter.getFormId().split("_")[0]);
        }
        List<Class<?>> types = FormMetadata.classes(parameter.getFormId() + ".@plugins");
        FormView view = !(parameter instanceof ListShowParameter) ? new FormView(parameter, parent, entity)
                : types.stream().anyMatch(AbstractTreeListPlugin.class::isAssignableFrom)
                ? new TreeListView((ListShowParameter) parameter, parent, entity)
                : new ListView((ListShowParameter) parameter, parent, entity);
        for (Class<?> type : types) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject e = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(e));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        if (view.openAsList()) {
            return view;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && view.model.load(pk)) {
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else {
            view.model.createNewData();
            view.fire(p -> p.afterCreateNewData(e));
        }
        view.fire(p -> p.beforeBindData(e));
        view.fire(p -> p.afterBindData(e));
        return view;
    }

    /** A list view opens its list here instead of a bill; a form does not. */
    protected boolean openAsList() {
        return false;
    }

    /** Fires an event on the plug-ins; a KDBizException ends the user's action and is shown, as the host does. */
    protected boolean fire(List<AbstractFormPlugin> targets, Consumer<AbstractFormPlugin> event) {
        depth++;
        try {
            for (AbstractFormPlugin plugin : new ArrayList<>(targets)) {
                event.accept(plugin);
            }
            return true;
        } catch (KDBizException ex) {
            if (depth > 1) {
                throw ex;
            }
            showErrorNotification(ex.getMessage());
            return false;
        } finally {
            depth--;
        }
    }

    protected boolean fire(Consumer<AbstractFormPlugin> event) {
        return fire(plugins, event);
    }

    void propertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    void afterAddRow(AfterAddRowEventArgs args) {
        fire(p -> p.afterAddRow(args));
    }

    void afterDeleteRow(AfterDeleteRowEventArgs args) {
        fire(p -> p.afterDeleteRow(args));
    }

    public void addClickListener(String key, AbstractFormPlugin plugin) {
        clickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    public void addItemClickListener(String key, AbstractFormPlugin plugin) {
        itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
    }

    /** The user clicks a button. */
    public void click(String key) {
        EventObject evt = new EventObject(getControl(key));
        fire(clickListeners.getOrDefault(key, List.of()), p -> p.click(evt));
        String operation = FormMetadata.buttonOperation(entity, key);
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    /** The client sends a custom event (name and JSON arguments) to the plug-ins. */
    public void customEvent(String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, eventName, eventArgs);
        fire(p -> p.customEvent(args));
    }

    /**
     * The user clicks an item of a toolbar; false when a beforeItemClick cancelled it. An item that carries an
     * operation key ({@code entity.@buttons}) then starts that operation.
     */
    public boolean itemClick(String toolbarKey, String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(toolbarKey), itemKey);
        if (!fire(itemClickListeners.getOrDefault(toolbarKey, List.of()), p -> p.beforeItemClick(before)) || before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(getControl(toolbarKey), itemKey);
        boolean clicked = fire(itemClickListeners.getOrDefault(toolbarKey, List.of()), p -> p.itemClick(evt));
        String operation = FormMetadata.buttonOperation(entity, itemKey);
        if (clicked && operation != null) {
            invokeOperation(operation);
        }
        return clicked;
    }

    /**
     * beforeDoOperation (cancel or a KDBizException stops here), then the operation: save, submit, delete, enable and
     * disable run the entity's operation plug-ins and write the store, refresh reloads the bill, an entry operation
     * (@entryops) adds a row to its entry or deletes the entry's selected rows, any other key does nothing; then
     * afterDoOperation.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        boolean write = ENTITY_OPERATIONS.contains(operateKey) && !FormMetadata.isDonothing(entity, operateKey);
        String[] entryOperation = FormMetadata.entryOperation(entity, operateKey);
        AbstractOperate operate = entryOperation != null
                ? "deleteentry".equals(entryOperation[0]) ? new DeleteEntry(operateKey) : new FormOperate(operateKey)
                : write && "save".equals(operateKey) ? new Save(operateKey)
                : "refresh".equals(operateKey) ? new Refresh(operateKey)
                : write ? new FormOperate(operateKey) : new Donothing(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        OperationResult result = new OperationResult();
        if (!fire(p -> p.beforeDoOperation(before)) || before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        if (write) {
            try {
                result = OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[]{model.getDataEntity()});
            } catch (KDBizException ex) {
                result.addError(model.getDataEntity(), ex.getMessage());
            }
            if (!result.isSuccess()) {
                showErrorNotification(result.getMessage());
            } else if ("save".equals(operateKey)) {
                parameter.setStatus(OperationStatus.EDIT);
            }
        } else if (entryOperation != null && "deleteentry".equals(entryOperation[0])) {
            model.deleteEntryRows(entryOperation[1], ((EntryGrid) getControl(entryOperation[1])).getSelectRows());
        } else if (entryOperation != null) {
            model.createNewEntryRow(entryOperation[1]);
        } else if ("refresh".equals(operateKey) && reload()) {
            EventObject e = new EventObject(this);
            fire(p -> p.beforeBindData(e));
            fire(p -> p.afterBindData(e));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * Refresh reloads what the show parameter now names: a new bill (afterCreateNewData again) when a bill parameter
     * asks for ADDNEW, else the parameter's pk, else the current one.
     */
    private boolean reload() {
        if (parameter instanceof BillShowParameter && parameter.getStatus() == OperationStatus.ADDNEW) {
            model.createNewData();
            EventObject e = new EventObject(this);
            fire(p -> p.afterCreateNewData(e));
            return true;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        return model.load(pk != null ? pk : model.getDataEntity().getPkValue());
    }

    /** The client-side proxy of the view. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) clientViewProxy;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    /** A basedata field gets a BasedataEdit, a declared combo a ComboEdit, anything else a plain Control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            String kind = FormMetadata.controlKind(entity, k);
            Control typed = kind == null ? null : typedControl(kind, k);
            if (typed != null) {
                return typed;
            }
            if (kind != null) {
                return "cardentry".equals(kind) ? new CardEntry(k, this)
                        : "largetext".equals(kind) ? new LargeTextEdit(k, this) : new EntryGrid(k, this);
            }
            String entry = FormMetadata.entryOf(entity, k);
            if ((entry == null ? model.getDataEntityType() : model.entryType(entry)).getReference(k) != null) {
                return new BasedataEdit(k, this);
            }
            if (FormMetadata.combo(entity, k) != null) {
                return new ComboEdit(k, this);
            }
            return clickListeners.containsKey(k) ? new Button(k, this) : new Control(k, this);
        });
    }

    /**
     * Controls declared by kind in {@code entity.@controls}: tree, search box, tab (tab:firstpage), panel, button,
     * label, vector, embedded list (billlist:entity).
     */
    private Control typedControl(String kind, String key) {
        if (kind.startsWith("billlist:")) {
            return new BillList(key, this, kind.substring(9));
        }
        if (kind.startsWith("tab:")) {
            Tab tab = new Tab(key, this);
            tab.activeTab(kind.substring(4));
            return tab;
        }
        switch (kind) {
            case "treeview":
                return new TreeView(key, this);
            case "search":
                return new Search(key, this);
            case "tab":
                return new Tab(key, this);
            case "container":
                return new Container(key, this);
            case "button":
                return new Button(key, this);
            case "label":
                return new Label(key, this);
            case "vector":
                return new Vector(key, this);
            default:
                return null;
        }
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(key -> visible.put(key, value));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(key -> enable.put(key, value));
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    /** Enabling fields on one entry row is not kept: nothing here reads it. */
    @Override
    public void setEnable(Boolean value, int row, String... keys) {
    }

    public boolean isEnable(String key) {
        return enable.getOrDefault(key, true);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /** There is no client: the model already holds what would be sent. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    private void show(String kind, String message) {
        messages.add(new String[]{kind, message});
    }

    @Override
    public void showMessage(String message) {
        show("message", message);
    }

    /** Kept as a "message": the text, a new line, then the detail. */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        show("message", message + "\n" + detail);
    }

    @Override
    public void showTipNotification(String message) {
        show("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        show("success", message);
    }

    /** A tip next to a field: kept as a "fieldtip" message "key: text" (a success tip as "key: ok"). */
    @Override
    public void showFieldTip(FieldTip tip) {
        show("fieldtip", tip.getFieldKey() + ": " + (tip.isSuccess() ? "ok" : tip.getTip()));
    }

    /** The result dialog of an operation: its message, kind "operationresult". */
    @Override
    public void showOperationResult(OperationResult result) {
        show("operationresult", result.getMessage());
    }

    @Override
    public void showErrorNotification(String message) {
        show("error", message);
    }

    /** What the view was asked to show, of one kind: message, tip, success, error or confirm. */
    public List<String> getMessages(String kind) {
        List<String> shown = new ArrayList<>();
        messages.stream().filter(m -> m[0].equals(kind)).forEach(m -> shown.add(m[1]));
        return shown;
    }

    @Override
    public void showConfirm(String message, ConfirmCallBackListener listener) {
        show("confirm", message);
        pendingConfirm = listener;
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        showConfirm(message, listener);
    }

    /** The user answers the open confirm box; its plug-in's confirmCallBack hears the answer. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
            MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
            fire(List.of((AbstractFormPlugin) listener.getPlugin()), p -> p.confirmCallBack(evt));
        }
    }

    /** Opens a child form; its custom params pass through JSON on the way (data objects as their values), as the host serialises them. */
    @Override
    public void showForm(FormShowParameter child) {
        child.setCustomParams(JSON.parseObject(JSON.toJSONString(DynamicObjectSerializeUtil.plain(child.getCustomParams()))));
        children.add(open(child, this));
    }

    /** The child forms this view opened, in order. */
    public List<FormView> getChildren() {
        return children;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnToParentData = data;
    }

    /** Closes the form; the opener's plug-in named in the close callback hears it, with the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), returnToParentData);
            parent.fire(List.of((AbstractFormPlugin) callBack.getPlugin()), p -> p.closedCallBack(evt));
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
