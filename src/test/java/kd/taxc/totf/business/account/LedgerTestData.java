package kd.taxc.totf.business.account;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** Rows that the ledger tests put into the store. */
public final class LedgerTestData {

    private LedgerTestData() {
    }

    public static Date date(String text) {
        return DateUtils.stringToDate(text);
    }

    public static BigDecimal dec(String text) {
        return new BigDecimal(text);
    }

    /** Saves a row of the entity holding the given name/value pairs and returns its id. */
    public static long save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return (Long) row.getPkValue();
    }

    /**
     * Saves the org's tax main with the qtsf category (enabled or not) and one card per
     * {zspm id, taxperiod, effectivestart, effectiveend or null}.
     */
    public static void taxMain(long org, String enable, Object[]... cards) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("taxorg", org);
        DynamicObject category = main.getDynamicObjectCollection("categoryentryentity").addNew();
        category.set("taxtype", "qtsf");
        category.set("enable", enable);
        for (Object[] card : cards) {
            DynamicObject row = main.getDynamicObjectCollection("qtsfentity").addNew();
            row.set("collectrate", card[0]);
            row.set("taxperiod", card[1]);
            row.set("effectivestart", date((String) card[2]));
            row.set("effectiveend", card[3] == null ? null : date((String) card[3]));
            row.set("amountrate", dec("0.001"));
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }
}
