/*
 * Lets the user pick sharing rules for the share type that the parent form passes as
 * "shareMeType", then sends the chosen rule ids back to the parent. initialize filters the
 * matching list to public, enabled rules of the passed org. afterCreateNewData preselects the
 * rules found in "ruleentity" and opens the tab named by "current_tab". A btnok click collects the
 * selected keys. Each control key is an enum constant's name plus "list" or "tab"; for a constant
 * named abc these are abclist and abctab. setShareTypeVisible shows only the tab whose constant
 * matches.
 */
package kd.taxc.totf.formplugin.rule.sharingplan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.totf.common.enums.TotfRuleQueryEnum;

public class RuleSelectPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Key in this form's custom params whose value is the key of the tab to activate once data is
     * created.
     */
    private static final String CURRENT_TAB = "current_tab";
    private static final String TAB = "tab";
    private static final String WATER_FUND_NOTAX = "sljjbhssr";
    @Override
    public void registerListener(EventObject e) {
        // Only btnok clicks are registered, so they are the only clicks that reach click(); the
        // tabap listener reaches tabSelected, which does nothing.
        addClickListeners( "btnok");
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        //页签选中事件
    }
    @Override
    public void initialize() {
        Map<String, Object> customParams =  this.getView().getFormShowParameter().getCustomParams();
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            return;
        }
        Object shareMeType = parentView.getFormShowParameter().getCustomParams().get("shareMeType");
        JSONObject org = (JSONObject) customParams.get("org");
        // publish规则
        QFilter orgFilter = new QFilter("org", "=", org == null ? Long.valueOf(0L) : org.getLong("id"));
        QFilter ruleTypeFilter = new QFilter("ruletype", "=", "public");
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Every constant whose code equals shareMeType gets its list filtered; lists of other
        // constants keep no filter from here.
        for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
            if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                setFilter(totfRuleQueryEnum.getName() + "list", orgFilter, ruleTypeFilter, enableFilter);
            }
        }
        setShareTypeVisible();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams =  this.getView().getFormShowParameter().getCustomParams();
        // 还需要将当前单据组织传过去，起呼应作用
        customParams.put("orgid", RequestContext.get().getOrgId());
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            return;
        }
        Object shareMeType = parentView.getFormShowParameter().getCustomParams().get("shareMeType");
        // Must be a JSONArray of objects carrying "type" and "ruleid"; selectRules iterates it
        // without a null check.
        JSONArray ruleentity = (JSONArray) customParams.get("ruleentity");
        for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
            if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                selectRules(ruleentity, totfRuleQueryEnum.getName() + "list", totfRuleQueryEnum.getName());
            }
        }
        Tab tabap = this.getControl("tabap");
        // "current_tab" must be present, since toString is called on it directly.
        tabap.activeTab(customParams.get(CURRENT_TAB).toString());
        setShareTypeVisible();
    }

    /**
     * 选择规则
     */
    private void selectRules(JSONArray ruleentity, String listKey, String type) {
        // Entries whose "type" differs from the constant's name are skipped; an entry without
        // "type" throws, because equals is called on the null value.
        BillList list = this.getControl(listKey);
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String entryType = jsonObject.getString("type");
            if (entryType.equals(type)) {
                Long ruleid = jsonObject.getLong("ruleid");
                listSelectedRowCollection.add(new ListSelectedRow(ruleid));
            }
        }
        // The collected rows become the list's selection; an empty collection is still passed.
        list.putSelectedRows(listSelectedRowCollection);
    }

    /**
     * 加过滤器
     */
    private void setFilter(String listKey, QFilter... filters) {
        BillList list = this.getControl(listKey);
        // A fresh filter parameter is built on each call, so it holds exactly the filters passed
        // in.
        ListFilterParameter filterParameter = new ListFilterParameter();
        for (QFilter filter : filters) {
            filterParameter.getQFilters().add(filter);
        }
        list.setFilterParameter(filterParameter);
    }
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        //当前单据的
        Object shareMeType = this.getView().getParentView().getFormShowParameter().getCustomParams().get("shareMeType");
        if (source instanceof Button && "btnok".equals(((Button) source).getKey()))
        {
            // One entry per matching constant: its name maps to the selected primary keys, even
            // when that array is empty.
            Map<String, Object[]> result = new HashMap<>();
            boolean lengthFlag = false;
            for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
                if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                    BillList list = this.getControl(totfRuleQueryEnum.getName() + "list");
                    ListSelectedRowCollection rows = list.getSelectedRows();
                    Object[] ids = rows.getPrimaryKeyValues();
                    result.put(totfRuleQueryEnum.getName(), ids);
                    // One non-empty list is enough; for example, selections of 0 and 2 rows still
                    // return both arrays.
                    if (ids.length > 0) {
                        lengthFlag = true;
                    }
                }
            }
            //判断勾选是否有数据，传回父页面
            if (!lengthFlag){
                // On this path the dialog stays open so the user can select again.
                this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则。", "RuleSelectPlugin_0", "taxc-totf",new Object[]{}));
                return;
            }
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
        // Runs after every click, including after a successful return and close.
        setShareTypeVisible();
    }

    private void setShareTypeVisible() {
        Object shareMeType = this.getView().getParentView().getFormShowParameter().getCustomParams().get("shareMeType");
        for (TotfRuleQueryEnum totfRuleQueryEnum : TotfRuleQueryEnum.values()) {
            if (shareMeType.equals(totfRuleQueryEnum.getCode())) {
                this.getView().setVisible(Boolean.TRUE, new String[]{totfRuleQueryEnum.getName() + "tab"});
            } else {
                // Every tab whose constant does not match is hidden, including when no constant
                // matches.
                this.getView().setVisible(Boolean.FALSE, new String[]{totfRuleQueryEnum.getName() + "tab"});
            }
        }
    }
}
