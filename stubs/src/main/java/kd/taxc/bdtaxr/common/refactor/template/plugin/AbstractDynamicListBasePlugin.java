// Replacement for the sibling tax module's dynamic-row plug-in of a declaration template.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

    /** The rows of the plug-in's table: keys "table#field"; other keys are ignored. */
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);
}
