/*
 * List plugin that shows only "whsyjsf" declarations and displays their period as "start~end" in
 * the current user's date format.
 */
package kd.taxc.totf.formplugin.declare.list;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WhsyjsfDeclareQueryListPlugin extends AbstractListPlugin {
    private static final String TEMPLATE_TYPE = "whsyjsf";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";

	@Override
	public void setFilter(SetFilterEvent e) {
        // This custom filter restricts every load of the list to rows of type "whsyjsf".
        e.addCustomQFilter(new QFilter("type", "=", TEMPLATE_TYPE));
	}

	@Override
	public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the start date column is rewritten. Both dates are taken from the same row and
        // joined with "~", so no extra query is needed.
        if (STARTDATE.equals(columnDesc.getKey())) {
            //按当前用户的日期格式显示
            String startdate = DateUtils.format(data.getDate(STARTDATE),
                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            String enddate = DateUtils.format(data.getDate(ENDDATE),
                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));

            e.setFormatValue(startdate + "~" + enddate);
        }
	}
}
