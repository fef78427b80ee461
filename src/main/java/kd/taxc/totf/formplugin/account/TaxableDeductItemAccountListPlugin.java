/*
 * Formats the start-date column of the taxable-item and tax-relief ledger list so that each row
 * shows its own start and end dates as one range in the Chinese year-month-day pattern, joined by
 * a hyphen.
 */
package kd.taxc.totf.formplugin.account;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 应税项目及减免税台账列表插件
 * 
 */
public class TaxableDeductItemAccountListPlugin extends AbstractListPlugin {

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

    @Override
    public void packageData(PackageDataEvent e) {
	DynamicObject data = e.getRowData();
	AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
	// Only the start-date column is rewritten, but the end date is read from the same row data, so
	// this column shows the whole period.
	if (STARTDATE.equals(columnDesc.getKey())) {
	    String startdate = DateUtils.format(data.getDate(STARTDATE), DateUtils.YYYYMMDD_CHINESE);
	    String enddate = DateUtils.format(data.getDate(ENDDATE), DateUtils.YYYYMMDD_CHINESE);
	    e.setFormatValue(startdate + "-" + enddate);
	}

    }

}
