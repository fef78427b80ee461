package kd.taxc.totf.formplugin.rule;

import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.save;

/** Orgs and rules that the rule and sharing-plan tests put into the store, and the preset rule groups. */
public final class RuleTestData {

    public static final long WATERFUND_GROUP = 2015938710276921344L;
    public static final long STBCBCF_GROUP = 2015939841581248512L;

    private RuleTestData() {
    }

    /** A usable org (status "2"), below the parent org when one is given. */
    public static long org(String name, Long parent) {
        return id(save("bos_org", "name", name, "number", name, "status", "2", "enable", "1", "parent", parent));
    }

    /** An org with a tax main. */
    public static long taxOrg(String name, Long parent) {
        long org = org(name, parent);
        save("tctb_tax_main", "taxorg", org);
        return org;
    }

    /** An enabled water-fund rule of the org, and its row in the all-rules list (same id). */
    public static long waterFundRule(long org, String ruletype, String name) {
        long id = id(save("totf_rule_waterfund", "org", org, "ruletype", ruletype, "name", name, "enable", "1"));
        save("totf_all_rule_config", "id", id, "org", org, "ruletype", ruletype, "name", name, "enable", "1",
                "group", WATERFUND_GROUP);
        return id;
    }
}
