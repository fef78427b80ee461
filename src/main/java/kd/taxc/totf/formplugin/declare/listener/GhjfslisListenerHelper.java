/*
 * Warns the user when a selected levy item is set to zero-declare for the chosen organisation. The
 * entry point is showZeroDeclareTips, which GhjfslisZspmListener calls after the levy-item
 * selection changes. It reads the organisation, declaration date and levy items from the form
 * model and returns silently if any of them is empty. The first selected item decides the template
 * type. Each zero-declare item of that type that is both selected and has its zero-declare system
 * parameter on is named in one tip notification.
 */
package kd.taxc.totf.formplugin.declare.listener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

import org.apache.commons.collections.CollectionUtils;

public class GhjfslisListenerHelper {

    public static void showZeroDeclareTips(IFormView view, IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        Date declaredate = (Date) model.getValue("declaredate");
        MulBasedataDynamicObjectCollection zspmCollections = (MulBasedataDynamicObjectCollection) model.getValue("zspm");

        if (EmptyCheckUtils.isEmpty(org) || EmptyCheckUtils.isEmpty(declaredate) || EmptyCheckUtils.isEmpty(zspmCollections)) {
            return;
        }
        //判断税种品目，获取模板类型
        String zspmNumber = zspmCollections.get(0).getDynamicObject("fbasedataid").getString("number");
        ZspmEnum zspm = ZspmEnum.valueOfNumber(zspmNumber);
        if (zspm == null) {
            return;
        }
        String templateType = zspm.getTemplateType();

        //判断是否零申报
        long orgId = org.getLong("id");
        // Only items of that template type are checked, and each one must be both selected and
        // enabled for the organisation before its name is collected.
        List<ZspmEnum> zeroZspmEnums = ZspmEnum.getZeroZspmEnums(templateType);
        List<String> names = new ArrayList<>();
        for (ZspmEnum zspmEnum : zeroZspmEnums) {
            boolean selectedZspm = selectedZspm(zspmCollections, zspmEnum);
            if (selectedZspm) {
                //零申报参数开启时提示
                boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("totf", zspmEnum.getParamKey(), orgId);
                if (zerodeclare) {
                    names.add(zspmEnum.getName());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(names)) {
            // The list is formatted through its toString, so two hits named A and B appear in the
            // message as "[A, B]".
            view.showTipNotification(String.format(ResManager.loadKDString("【%1$s】税务组织的%2$s为零申报，请悉知", "GhjfslisListenerHelper_0", "taxc-totf", new Object[0]), org.getString("name"), names));
        }

    }

    /**
     * Matches on the item number against each entry's "fbasedataid" reference, returning at the
     * first hit.
     */
    private static boolean selectedZspm(MulBasedataDynamicObjectCollection zspm, ZspmEnum zspmEnum) {
        for (DynamicObject pm : zspm) {
            if (zspmEnum.getNumber().equals(pm.getDynamicObject("fbasedataid").getString("number"))) {
                return true;
            }
        }
        return false;
    }
}
