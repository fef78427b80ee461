/*
 * Page cache keys for declaration pages, adding the cached collection-item id list key.
 */
package kd.taxc.totf.common.constant;

import kd.taxc.bdtaxr.common.constant.DeclarePageCacheConstant;

/**
 * 申报界面缓存常量
 */
public class TotfDeclareCacheConstarnt extends DeclarePageCacheConstant {

    public static final String CACHE_KEY_ZSPMIDS = "zspmids";

}
