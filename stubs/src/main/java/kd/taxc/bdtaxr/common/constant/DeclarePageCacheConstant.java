// Replacement for the sibling tax module's declaration page-cache keys (a base that the module extends).
package kd.taxc.bdtaxr.common.constant;

/** The module only extends this class and adds its own keys; none of the base keys is read here. */
public class DeclarePageCacheConstant {
}
