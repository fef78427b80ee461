/*
 * Runs the draft list. Rows are limited to the draft types TaxTypeEnum provides, and the period
 * start column shows the whole tax period. The list refreshes after newjtd or deletejtd. For
 * checkjtd, beforeDoOperation cancels when more than one row is selected. afterDoOperation then
 * uses the first successful id to open the provision tax list in a new main tab, scoped to that
 * draft's org, tax system and bill number.
 */
package kd.taxc.totf.formplugin.sjjt;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.totf.common.enums.TaxTypeEnum;

import org.apache.commons.lang3.ObjectUtils;

public class DraftListPlugin extends AbstractListPlugin {

    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String DRAFTTYPE = "drafttype";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // Cancels only the checkjtd Donothing operation, and only for two or more selected rows;
        // an empty or single selection passes through.
        if (args.getSource() instanceof Donothing && StringUtil.equalsIgnoreCase("checkjtd", ((Donothing) args.getSource()).getOperateKey()) && ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DraftListPlugin_0", "taxc-totf", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        BillList billlist = this.getControl("billlistap");
        String operateKey = evt.getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") || StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            billlist.refresh();
        } else if (StringUtil.equalsIgnoreCase(operateKey, "checkjtd")) {
            // The cast relies on checkjtd being a Donothing operation, the same type
            // beforeDoOperation checks for.
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            if (ObjectUtils.isNotEmpty(ids)) {
                // Only the listed fields are loaded; "org.id" is selected so getString("org.id")
                // can read the org id directly.
                DynamicObject draft = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId, "billno,org.id ,taxsystem.id,drafttype");
                // A draft without a tax system passes "0" rather than null to the opened page.
                String taxsystemId = Optional.ofNullable(draft.getDynamicObject("taxsystem")).map(s -> s.getString("id")).orElseGet(() -> "0");
                openProvistonBillPage(draft.getString("org.id"), taxsystemId, draft.getString("billno"));
            }
        }
    }

    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = Maps.newHashMap();
        // These custom params are the only data handed to the provision page; isFromDraft is
        // passed as the string "true", not a boolean.
        customParams.put("isFromDraft", "true");
        customParams.put("entitynumber", draftBillNo);
        customParams.put("orgId", orgId);
        customParams.put("taxsystem", taxsystem);
        // Joins the number of every TaxTypeEnum constant with commas, for example numbers A and B
        // become "A,B".
        customParams.put("taxtype.number", Arrays.stream(TaxTypeEnum.values()).map(s -> s.getNumber()).collect(Collectors.joining(",")));
        listShowParameter.setCustomParams(customParams);
        getView().showForm(listShowParameter);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the skssqq column is reformatted; it shows start and end dates, each in
        // YYYYMMDD_CHINESE form, joined by "-".
        if (SKSSQQ.equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate(SKSSQQ), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Replaces the custom filters with one condition: drafttype must be one of the draft types
        // TaxTypeEnum returns.
        List<QFilter> customQFilters = Lists.newArrayList(new QFilter(DRAFTTYPE, "in", TaxTypeEnum.getDraftTypes()));
        e.setCustomQFilters(customQFilters);
    }
}
