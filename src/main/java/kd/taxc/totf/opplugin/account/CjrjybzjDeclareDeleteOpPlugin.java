/*
 * Deletes declare-list entries for model TSC001, also deleting each one's totf_cjrjybzj source
 * entity and loading versiontype for the operation.
 */
package kd.taxc.totf.opplugin.account;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.opplugin.multideclarelist.DeclareListDeleteOp;

public class CjrjybzjDeclareDeleteOpPlugin extends DeclareListDeleteOp {

    @Override
    public String getModelNumber() {
        return "TSC001";
    }

    @Override
    protected void businessDelete(List<Object> list) {
        for (Object o : list) {
            // Each id must print as a long number; otherwise parseLong throws and deletion stops.
            SourceOperateHelper.deleteSourceEntity("totf_cjrjybzj", Long.parseLong(o.toString()));
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("versiontype");
    }

}
