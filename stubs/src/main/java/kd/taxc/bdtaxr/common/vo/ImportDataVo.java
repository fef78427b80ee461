// Replacement for the sibling tax module's description of an imported declaration file; the handlers here read nothing of it.
package kd.taxc.bdtaxr.common.vo;

public class ImportDataVo {
}
