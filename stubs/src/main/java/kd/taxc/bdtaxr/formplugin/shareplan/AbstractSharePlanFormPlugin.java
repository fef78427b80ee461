// Replacement for the sibling tax module's share-plan form base: the plans as cards, the selected one edited in the header.
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * The form holds one card per plan in entry "planentity" (columns id, carname, olddata and those of planFieldMap), with
 * the sub-entries "ruleentity" (rule) and "orgentity" (org) of each card. The header shows the selected card: id,
 * planname and name (the card's carname) and the planFieldMap fields. Operations: planadd, plandel, save (the selected
 * plan), ruleadd/orgadd/deleteorg (entry rows); toolbar "tbmain" item bar_close closes the form.
 */
public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, SelectRowsEventListener {

    private static final String PLANENTITY = "planentity";
    private static final String SELECTED_ROW = "selectrow";

    /** Plan field to card column. */
    protected Map<String, String> planFieldMap = new LinkedHashMap<>();

    protected abstract DynamicObject[] loadPlanDatas();

    protected abstract DynamicObject loadPlanData(Long id);

    protected abstract String getSharePlanEntityName();

    protected abstract void setRuleFilter(BeforeF7SelectEvent event);

    protected void initData() {
        planFieldMap.put("name", "carname");
    }

    @Override
    public void initialize() {
        initData();
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit rule = getView().getControl("rule");
        rule.addBeforeF7SelectListener(this);
        CardEntry cards = getView().getControl(PLANENTITY);
        cards.addSelectRowsListener(this);
        addItemClickListeners("tbmain");
    }

    /** One card per plan that loadPlanDatas gives; the first is selected. */
    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().beginInit();
        for (DynamicObject plan : loadPlanDatas()) {
            int row = getModel().createNewEntryRow(PLANENTITY);
            fillCard(getModel().getEntryRowEntity(PLANENTITY, row), plan);
        }
        getModel().endInit();
        if (getModel().getEntryRowCount(PLANENTITY) > 0) {
            selectListRow(0);
        }
    }

    private void fillCard(DynamicObject card, DynamicObject plan) {
        card.set("id", plan.getPkValue());
        planFieldMap.forEach((field, column) -> card.set(column, idOf(plan.get(field))));
        DynamicObjectCollection rules = card.getDynamicObjectCollection("ruleentity");
        plan.getDynamicObjectCollection("ruleentity").forEach(row -> addRow(rules, row, "rule"));
        DynamicObjectCollection orgs = card.getDynamicObjectCollection("orgentity");
        plan.getDynamicObjectCollection("orgentity").forEach(row -> addRow(orgs, row, "org"));
        card.set("olddata", snapshot(plan));
    }

    /** The plan as JSON, kept on its card as "olddata". */
    private String snapshot(DynamicObject plan) {
        return DynamicObjectSerializeUtil.serialize(new Object[]{plan}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName()));
    }

    /** A card row of the plan's row: same id, the reference by its id. */
    private static void addRow(DynamicObjectCollection rows, DynamicObject planRow, String field) {
        DynamicObject row = rows.addNew();
        row.set("id", planRow.getPkValue());
        row.set(field, planRow.getLong(field + "_id"));
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The index of the card shown in the header. */
    protected int getSelectRows() {
        String row = getPageCache().get(SELECTED_ROW);
        return row == null ? 0 : Integer.parseInt(row);
    }

    /** The card becomes the selected one and the header shows it. */
    protected void selectListRow(int row) {
        CardEntry cards = getView().getControl(PLANENTITY);
        cards.selectCard(row);
        getPageCache().put(SELECTED_ROW, String.valueOf(row));
        DynamicObject card = getModel().getEntryRowEntity(PLANENTITY, row);
        if (card != null) {
            getModel().beginInit();
            getModel().setValue("id", card.getLong("id"));
            getModel().setValue("planname", card.getString("carname"));
            getModel().setValue("name", new OrmLocaleValue(card.getString("carname")));
            planFieldMap.forEach((field, column) -> {
                if (!"name".equals(field)) {
                    getModel().setValue(field, idOf(card.get(column)));
                }
            });
            getModel().endInit();
        }
        afterRestPlanName(row);
    }

    protected void afterRestPlanName(Integer startRowIndex) {
    }

    /** The plan that the card describes: the stored one (or a new one) with the card's name, columns, rules and orgs. */
    protected DynamicObject getPlanObject(DynamicObject card) {
        long id = card.getLong("id");
        DynamicObject plan = id > 0 ? loadPlanData(id) : null;
        if (plan == null) {
            plan = new DynamicObject(EntityMetadataCache.getDataEntityType(getSharePlanEntityName()));
            plan.set("id", id);
        }
        DynamicObject target = plan;
        planFieldMap.forEach((field, column) -> target.set(field, idOf(card.get(column))));
        DynamicObjectCollection rules = plan.getDynamicObjectCollection("ruleentity");
        rules.clear();
        card.getDynamicObjectCollection("ruleentity").stream().filter(row -> row.getDynamicObject("rule") != null)
                .forEach(row -> rules.addNew().set("rule", row.getLong("rule_id")));
        DynamicObjectCollection orgs = plan.getDynamicObjectCollection("orgentity");
        orgs.clear();
        card.getDynamicObjectCollection("orgentity").stream().filter(row -> row.getDynamicObject("org") != null)
                .forEach(row -> orgs.addNew().set("org", row.getLong("org_id")));
        return plan;
    }

    /** Whether the card differs from its stored plan (a card never saved always does). */
    private boolean isChanged(DynamicObject card) {
        DynamicObject stored = card.getLong("id") > 0 ? loadPlanData(card.getLong("id")) : null;
        if (stored == null) {
            return true;
        }
        DynamicObject now = getPlanObject(card);
        for (String field : planFieldMap.keySet()) {
            if (!Objects.equals(String.valueOf(idOf(stored.get(field))), String.valueOf(idOf(now.get(field))))) {
                return true;
            }
        }
        return !ids(stored, "ruleentity", "rule_id").equals(ids(now, "ruleentity", "rule_id"))
                || !ids(stored, "orgentity", "org_id").equals(ids(now, "orgentity", "org_id"));
    }

    private static List<Long> ids(DynamicObject plan, String entry, String field) {
        List<Long> ids = new ArrayList<>();
        plan.getDynamicObjectCollection(entry).forEach(row -> ids.add(row.getLong(field)));
        ids.sort(null);
        return ids;
    }

    /** A new card, then createNewPlan on it. */
    protected void planAdd(AfterDoOperationEventArgs args) {
        int row = getModel().createNewEntryRow(PLANENTITY);
        createNewPlan(row);
    }

    /** The new card gets id 0 and a name, and becomes the selected one. */
    protected void createNewPlan(int selectRow) {
        DynamicObject card = getModel().getEntryRowEntity(PLANENTITY, selectRow);
        card.set("id", 0L);
        card.set("carname", ResManager.loadKDString("共享方案", "AbstractSharePlanFormPlugin_0", "taxc-bdtaxr") + (selectRow + 1));
        selectListRow(selectRow);
    }

    /** The user clicks another card: with unsaved changes on the one shown, confirm "cardSwitch" first. */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        int newRow = evt.getNewRows().get(0);
        int oldRow = getSelectRows();
        DynamicObject oldCard = getModel().getEntryRowEntity(PLANENTITY, oldRow);
        if (newRow == oldRow || oldCard == null || !isChanged(oldCard)) {
            selectListRow(newRow);
            return;
        }
        getPageCache().put("oldRow", String.valueOf(oldRow));
        getPageCache().put("newRow", String.valueOf(newRow));
        Map<Integer, String> captions = new HashMap<>();
        captions.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("放弃修改", "AbstractSharePlanFormPlugin_1", "taxc-bdtaxr"));
        captions.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "AbstractSharePlanFormPlugin_2", "taxc-bdtaxr"));
        getView().showConfirm(String.format(ResManager.loadKDString("共享方案（%s）有未保存的修改，是否放弃修改并切换？",
                "AbstractSharePlanFormPlugin_3", "taxc-bdtaxr"), oldCard.getString("carname")), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener("cardSwitch", this), captions);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("rule".equals(evt.getProperty().getName())) {
            setRuleFilter(evt);
        }
    }

    /** The header's plan name and planFieldMap fields go into the selected card. */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        DynamicObject card = getModel().getEntryRowEntity(PLANENTITY, getSelectRows());
        if (card == null) {
            return;
        }
        Object value = e.getChangeSet()[0].getNewValue();
        if ("planname".equals(key)) {
            card.set("carname", value);
        } else if (planFieldMap.containsKey(key) && !"name".equals(key)) {
            card.set(planFieldMap.get(key), idOf(value));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_close".equals(evt.getItemKey())) {
            getView().close();
        }
    }

    /** planadd adds a card; plandel deletes the selected one (and its stored plan); save stores the selected plan. */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        switch (args.getOperateKey()) {
            case "planadd":
                planAdd(args);
                break;
            case "plandel":
                deleteSelectedPlan();
                break;
            case "save":
                saveSelectedPlan();
                break;
            default:
                break;
        }
    }

    private void deleteSelectedPlan() {
        int row = getSelectRows();
        DynamicObject card = getModel().getEntryRowEntity(PLANENTITY, row);
        if (card == null) {
            return;
        }
        if (card.getLong("id") > 0) {
            DeleteServiceHelper.delete(getSharePlanEntityName(), new QFilter[]{new QFilter("id", "=", card.getLong("id"))});
        }
        getModel().deleteEntryRow(PLANENTITY, row);
        if (getModel().getEntryRowCount(PLANENTITY) > 0) {
            selectListRow(Math.max(0, row - 1));
        }
    }

    private void saveSelectedPlan() {
        int row = getSelectRows();
        DynamicObject card = getModel().getEntryRowEntity(PLANENTITY, row);
        if (card == null) {
            return;
        }
        DynamicObject plan = getPlanObject(card);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        card.set("id", plan.getPkValue());
        card.set("olddata", snapshot(plan));
        selectListRow(row);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractSharePlanFormPlugin_4", "taxc-bdtaxr"));
    }

    /** bar_close: Yes closes without saving. orgDeleteConform: Yes removes the selected rows of orgentity. */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        if ("bar_close".equals(e.getCallBackId())) {
            getView().close();
        } else if ("orgDeleteConform".equals(e.getCallBackId())) {
            EntryGrid orgs = getView().getControl("orgentity");
            getModel().deleteEntryRows("orgentity", orgs.getSelectRows());
        }
    }
}
