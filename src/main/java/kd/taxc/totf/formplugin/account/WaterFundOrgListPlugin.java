/*
 * Shows, for one fund account, a grid with one row per organization, mapping and tax period,
 * giving the taxable base, rate and payable amount. The account id, date range and which ledger to
 * read come from the form's custom parameters; "totf_water_fund" selects the water fund helpers
 * and any other value selects the whsyjsf ones. Detail records and adjustment records are grouped
 * by the same composite key, and each group's details plus adjustments give the row's taxable
 * base. Clicking a taxable amount opens the detail form modally, and closing it rebuilds the grid.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.totf.business.account.AccountDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.account.WhsjjsfDetailAdjustServiceHelper;
import kd.taxc.totf.business.account.WhsyjsfAccountServiceHelper;
import kd.taxc.totf.business.engine.WaterFundHelper;

public class WaterFundOrgListPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Composite group key: organization, mapping id, period start and period end joined by
     * underscores.
     */
    private static final String GROUP_FORMAT = "%s_%s_%s_%s";
    private static final String BTN_HYPERLINK = "hyperlink";

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is filled before the column header is changed.
        updateEntryEntity();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // For the whsyjsf source, the taxable item column is relabelled as taxable income; the
        // figures are unchanged.
        if (customParams.get("source") != null && "whsyjsf".equals(customParams.get("source"))){
            //  将应税项列标题改为应征收入
            EntryGrid entryGrid = getControl("entryentity");
            entryGrid.setColumnProperty("taxableitem","header", new LocaleString(ResManager.loadKDString("应征收入","WaterFundOrgListPlugin_0","taxc-totf",new Object[0])));
        }
    }

    /**
     * 更新分录数据
     */
    private void updateEntryEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // serialno must parse as a Long and table_account must be present, because both are used
        // without null checks.
        String serialno = (String) customParams.get("serialno");
        String startdate = (String) customParams.get("startdate");
        String enddate = (String) customParams.get("enddate");
        String tableaccount = (String) customParams.get("table_account");
        // Stays zero if the account record is not found, which makes every payable amount zero.
        BigDecimal rate = BigDecimal.ZERO;
        Map<String, List<DynamicObject>> groupedAdjustDatas;
        Map<String, List<DynamicObject>> groupedDetailDatas;
        // Adjustments are keyed by their "org" field and details by "taxorg". Both feed the same
        // key format, so matching groups line up.
        if (tableaccount.equals("totf_water_fund")){
            // 查询调整数据
            DynamicObjectCollection adjustDatas = AccountDetailAdjustServiceHelper.queryAdjustCollection(
                    serialno, null, null, startdate, enddate);
            // 按组织、mappingid、所属期分组
            groupedAdjustDatas = adjustDatas.stream().collect(Collectors.groupingBy(groupFunction("org")));

            // 查询明细数据
            DynamicObjectCollection detailDatas = WaterFundServiceHelper.queryWaterFundDetails(serialno,
                    null, null, startdate, enddate);
            // 按组织、mappingid、所属期分组
            groupedDetailDatas = detailDatas.stream().collect(Collectors.groupingBy(groupFunction("taxorg")));
            DynamicObject account = QueryServiceHelper.queryOne("totf_water_fund", "rate", new QFilter[]{new QFilter("id", "=", Long.parseLong(serialno))});
            if (account != null){
                rate = account.getBigDecimal("rate");
            }
        }else{
            // 查询调整数据
            DynamicObjectCollection adjustDatas = WhsjjsfDetailAdjustServiceHelper.queryAdjustCollection(
                    serialno, null, null, startdate, enddate);
            // 按组织、mappingid、所属期分组
            groupedAdjustDatas = adjustDatas.stream().collect(Collectors.groupingBy(groupFunction("org")));

            // 查询明细数据
            DynamicObjectCollection detailDatas = WhsyjsfAccountServiceHelper.queryAccountDetails(serialno,
                    null, null, startdate, enddate);
            // 按组织、mappingid、所属期分组
            groupedDetailDatas = detailDatas.stream().collect(Collectors.groupingBy(groupFunction("taxorg")));
            DynamicObject account = QueryServiceHelper.queryOne("totf_whsyjsf_account", "rate", new QFilter[]{new QFilter("id", "=", Long.parseLong(serialno))});
            if (account != null){
                rate = account.getBigDecimal("rate");
            }
        }
        IDataModel model = this.getModel();
        model.beginInit();
        // Existing rows are cleared, and one row is created per detail group. Adjustment groups
        // with no matching detail group get no row.
        model.deleteEntryData("entryentity");
        if (groupedDetailDatas.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", groupedDetailDatas.size());
            // 设置数据
            int rowIndex = 0;
            for (Map.Entry<String, List<DynamicObject>> entry : groupedDetailDatas.entrySet()) {
                // Splitting on "_" recovers org, mapping id, start and end, so it relies on no
                // part, including the formatted dates, containing an underscore.
                String[] keys = entry.getKey().split("_");
                model.setValue("org", keys[0], rowIndex);
                // All records in a group are taken to share a mapping type, so the first record's
                // type is used.
                model.setValue("mappingtype", entry.getValue().get(0).getString("mappingtype"), rowIndex);
                model.setValue("mappingid", keys[1], rowIndex);
                model.setValue("taxperiod", keys[2] + "~" + keys[3], rowIndex);

                BigDecimal taxableitem = WaterFundHelper.calcSumAmountByGroup(entry.getValue());
                // 根据当前分组查询调整表的调整的值
                BigDecimal adjustamount = BigDecimalUtil.sumDynamicObjectAmount(groupedAdjustDatas.get(entry.getKey()), "adjustamount");

                // For example, details summing to 1000 with adjustments of -200 give 800; at rate
                // 0.005, bqynse is 4.00 after rounding half up to 2 places.
                BigDecimal totalTaxAbleitem = BigDecimalUtil.addObjects(taxableitem, adjustamount);
                model.setValue("taxableitem", totalTaxAbleitem, rowIndex);
                model.setValue("rate", rate, rowIndex);
                model.setValue("bqynse", BigDecimalUtil.multiplyObject(totalTaxAbleitem, rate,
                        2, BigDecimal.ROUND_HALF_UP), rowIndex);

                rowIndex++;
            }
        }
        // The rows are filled between beginInit and endInit, and updateView then redraws the grid.
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Dates are formatted with the current user's date format, so keys built here match only other
     * keys built in the same user context.
     */
    private Function<DynamicObject, String> groupFunction(String orgKey) {
        return d -> String.format(GROUP_FORMAT, d.getString(orgKey), d.getString("mappingid"),
                DateUtils.format(d.getDate("skssqq"),
                        InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getCurrUserId()))),
                DateUtils.format(d.getDate("skssqz"),
                        InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getCurrUserId()))));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the taxableitem column opens the detail form; the row's org and mapping ids are
        // added to this form's own custom parameters and passed on.
        if ("taxableitem".equals(evt.getFieldName())) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            int rowIndex = evt.getRowIndex();

            FormShowParameter param = new FormShowParameter();

            DynamicObject org = (DynamicObject)this.getModel().getValue("org", rowIndex);
            params.put("orgId", org.getString("id"));

            DynamicObject mappingid = (DynamicObject)this.getModel().getValue("mappingid", rowIndex);
            params.put("mappingid", mappingid.getString("id"));
            param.setCustomParams(params);
            param.setFormId("totf_account_detail");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The "hyperlink" action id lets closedCallBack tell this modal's close apart from
            // others.
            param.setCloseCallBack(new CloseCallBack(this, BTN_HYPERLINK));
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Rebuilding after the detail form closes recomputes the totals from the stored details
        // and adjustments.
        if (BTN_HYPERLINK.equals(closedCallBackEvent.getActionId())) {
            updateEntryEntity();
        }
    }
}
