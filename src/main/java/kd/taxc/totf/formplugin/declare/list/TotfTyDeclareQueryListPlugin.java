/*
 * List plugin for declaration queries that listens to the "toolbarap" toolbar. It shows the start
 * date column as "start~end" in the current user's date format, taking the end date from a
 * separate lookup.
 */
package kd.taxc.totf.formplugin.declare.list;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报表查询列表界面，显示税款所属期间
 */
public class TotfTyDeclareQueryListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The start date comes from the row. The end date is fetched from "totf_sjfzsf_dtb" using
        // the entry id. If the id is null or no record is found, no formatted value is set and the
        // column keeps its default text.
        if ("startdate".equals(columnDesc.getKey())) {
            //按当前用户的日期格式显示
            String skssqq = DateUtils.format(data.getDate("entryentity.startdate"),
                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            Object id = data.get("entryentity.id");
            if (id != null) {
                DynamicObject object = QueryServiceHelper.queryOne("totf_sjfzsf_dtb", "enddate", new QFilter[]{new QFilter("id", "=", id)});
                if (object != null) {
                    String skssqz = DateUtils.format(object.getDate("enddate"),
                            InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
                    e.setFormatValue(skssqq + "~" + skssqz);
                }
            }
        }
    }
}
