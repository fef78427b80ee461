/*
 * Formats two columns of the other-income account list and trims one filter option. The start-date
 * cell shows the start and end dates as one range in the current user's date format. The operator
 * number is masked, and the "undeclare" choice is removed from the declaration-status filter.
 */
package kd.taxc.totf.formplugin.account;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class OtherIncomeAccountListPlugin extends AbstractListPlugin {

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String OPERATORNO = "operatorno";

    @Override
    public void packageData(PackageDataEvent e) {

        DynamicObject data = e.getRowData();
        // 日期列显示为起止区间，经办人编号脱敏显示
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        if (STARTDATE.equals(columnDesc.getKey())) {
            // Both dates come from the same row, so the enddate column itself is left as it is.
            String startdate = DateUtils.format(data.getDate(STARTDATE), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String enddate = DateUtils.format(data.getDate(ENDDATE), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String daterange = startdate+ "~" + enddate;
            e.setFormatValue(daterange);
        }

        if (OPERATORNO.equals(columnDesc.getKey())) {
            // The raw operator number is passed through StringUtil.dealWithSensitive before
            // display.
            String operatorno = StringUtil.dealWithSensitive(data.getString(OPERATORNO));
            e.setFormatValue(operatorno);
        }
    }

    /**
     * 申报状态筛选项中去掉未申报
     */
    @Override
    public void listColumnCompareTypesSet(ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        if ("sbbid.declarestatus".equals(listFieldKey)) {
            // Only the sbbid.declarestatus filter loses this item; other combo filters keep all
            // their options.
            args.getComboItems().removeIf(s -> "undeclare".equals(s.getValue()));
        }
    }
}
