/*
 * Checks the look-ups that find existing ledgers with the same keys. They cover rows of the same
 * voucher, sub-items or office, the latest or an overlapping ledger of an item, and the
 * employment-fund details of a declaration id. Each stored row differs from the wanted ones in one
 * key, so every assertion shows a key that the look-up matches on.
 */
package kd.taxc.totf.business.account;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The look-ups behind the duplicate and overlap checks of the ledger bills and imports. */
class LedgerLookupTest {

    private long org;
    private long office;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = id(save("bos_org", "number", "A01", "name", "甲公司"));
        office = office("TO01");
    }

    @Test
    void accountServiceHelperFindsTheLedgersOfTheSameKeys() {
        save("totf_taxable_deduct_item", "org", org, "kpfnsrsbh", "91X", "itemname", "广告", "vouchertype", "发票",
                "vouchernumber", "001", "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        save("totf_taxable_deduct_item", "org", org, "kpfnsrsbh", "91X", "itemname", "广告", "vouchertype", "发票",
                "vouchernumber", "002", "startdate", date("2024-04-01"), "enddate", date("2024-06-30"));
        // Both rows share every key except the voucher number, so the 001 query returns only the
        // Q1 row.
        DynamicObjectCollection items = AccountServiceHelper.queryTaxableDeductItemAccount("91X", "广告", "发票", "001", org);
        assertEquals(1, items.size());
        assertEquals(date("2024-01-01"), items.get(0).getDate("startdate"));

        long z1 = id(save("tpo_tysbsf_bizdef_entry", "projectname", "生活垃圾"));
        long z2 = id(save("tpo_tysbsf_bizdef_entry", "projectname", "建筑垃圾"));
        long garbage1 = id(save("totf_jsxzsyxsf_account", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_CZLJCLF_ZPSM,
                "zszm", z1, "startdate", date("2024-01-01"), "enddate", date("2024-03-31")));
        save("totf_jsxzsyxsf_account", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_CZLJCLF_ZPSM,
                "zszm", z2, "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        // A sub-item list keeps only the z1 ledger. An empty list drops the sub-item filter and
        // returns both, unlike queryLjclfAccount, where an empty list picks the ledger without a
        // sub-item.
        DynamicObjectCollection garbage = AccountServiceHelper.queryJsxzsyxsfAccount(org, office, "0091", List.of(z1));
        assertEquals(List.of(garbage1), garbage.stream().map(r -> r.getLong("id")).toList());
        assertEquals(2, AccountServiceHelper.queryJsxzsyxsfAccount(org, office, "0091", Collections.emptyList()).size());

        save("totf_employment_fund", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_CJRJYBZJ_ZPSM,
                "startdate", date("2023-01-01"), "enddate", date("2023-12-31"));
        save("totf_employment_fund", "org", org, "taxoffice", office("TO02"),
                "zspm", ZspmConstant.ID_CJRJYBZJ_ZPSM, "startdate", date("2023-01-01"), "enddate", date("2023-12-31"));
        // The second ledger differs only by office, TO02, so filtering on office leaves one.
        assertEquals(1, AccountServiceHelper.queryEmploymentFund(org, office, ZspmConstant.ID_CJRJYBZJ_ZPSM).size());
    }

    @Test
    void queryExistsAccountGivesTheLatestLedgerAndAnOverlappingOne() {
        long q1 = id(save("totf_otherincome_account", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_GHJH_ZPSM,
                "billno", "OI-1", "startdate", date("2024-01-01"), "enddate", date("2024-03-31")));
        long q2 = id(save("totf_otherincome_account", "org", org, "taxoffice", office, "zspm", ZspmConstant.ID_GHJH_ZPSM,
                "billno", "OI-2", "startdate", date("2024-04-01"), "enddate", date("2024-06-30")));

        // Without dates, the latest ledger of the org, office and item is returned: q2, the April
        // to June one.
        Optional<DynamicObject> latest = OtherIncomeService.queryExistsAccount(OtherIncomeService.TOTF_OTHERINCOME_ACCOUNT,
                org, office, ZspmConstant.ID_GHJH_ZPSM);
        assertEquals(q2, latest.get().getLong("id"));

        // With dates, the ledger whose period overlaps 2024-03-01 to 03-31 is returned: q1, with
        // its bill number. A July to September period overlaps neither ledger and gives nothing.
        Optional<DynamicObject> clash = OtherIncomeService.queryExistsAccount(OtherIncomeService.TOTF_OTHERINCOME_ACCOUNT,
                org, office, ZspmConstant.ID_GHJH_ZPSM, date("2024-03-01"), date("2024-03-31"));
        assertEquals(q1, clash.get().getLong("id"));
        assertEquals("OI-1", clash.get().getString("billno"));
        assertFalse(OtherIncomeService.queryExistsAccount(OtherIncomeService.TOTF_OTHERINCOME_ACCOUNT,
                org, office, ZspmConstant.ID_GHJH_ZPSM, date("2024-07-01"), date("2024-09-30")).isPresent());
        // Another item with no ledger gives an empty Optional.
        assertFalse(OtherIncomeService.queryExistsAccount(OtherIncomeService.TOTF_OTHERINCOME_ACCOUNT,
                org, office, ZspmConstant.ID_CZLJCLF_ZPSM).isPresent());
    }

    @Test
    void cjrjybzjDetailComesFromTheLatestLedgerWithATaxDeduction() {
        long deduction = id(save("tpo_taxdeduction", "number", "0061042802", "name", "残疾人就业保障金减免",
                "policyname", "小微企业免征", "secondcode", "SC01"));
        // Four ledgers are stored: 2022 and 2023 with the deduction, 2024 with taxdeduction 0, and
        // 2025 under sbbid 701.
        save("totf_employment_fund", "org", org, "sbbid", 700L, "taxdeduction", deduction,
                "startdate", date("2022-01-01"), "enddate", date("2022-12-31"));
        save("totf_employment_fund", "org", org, "sbbid", 700L, "taxdeduction", deduction,
                "startdate", date("2023-01-01"), "enddate", date("2023-12-31"));
        save("totf_employment_fund", "org", org, "sbbid", 700L, "taxdeduction", 0L,
                "startdate", date("2024-01-01"), "enddate", date("2024-12-31"));
        save("totf_employment_fund", "org", org, "sbbid", 701L, "taxdeduction", deduction,
                "startdate", date("2025-01-01"), "enddate", date("2025-12-31"));

        // The 2023 ledger is chosen because it is the latest of sbbid 700 with a deduction set.
        // The 2024 deduction is 0, and the 2025 ledger belongs to 701.
        Map<String, Object> detail = AccountServiceHelper.getCjrjybzjAccountDetailBySbbId(700L);
        // Dates come back as yyyy-MM-dd text and the deduction id as a Long. Its number, name,
        // policy name and second code are copied from the tpo_taxdeduction row.
        assertEquals("2023-01-01", detail.get("startdate"));
        assertEquals("2023-12-31", detail.get("enddate"));
        assertEquals(deduction, detail.get("taxdeduction"));
        assertEquals("0061042802", detail.get("taxdeductionnumber"));
        assertEquals("残疾人就业保障金减免", detail.get("taxdeductionname"));
        assertEquals("小微企业免征", detail.get("taxdeductionpolicyname"));
        assertEquals("SC01", detail.get("taxdeductionsecondcode"));
        // An sbbid with no ledger gives an empty map, not null.
        assertTrue(AccountServiceHelper.getCjrjybzjAccountDetailBySbbId(999L).isEmpty());
    }
}
