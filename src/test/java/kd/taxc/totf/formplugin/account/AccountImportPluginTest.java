/*
 * Drives batch imports of four ledger entities through BatchImportPlugin.importData. Sheets are
 * built from JSON rows whose basedata fields are given by number. Each test then reads three
 * things: the messages logged per row number, the fields the import filled into the row objects,
 * and the in-memory store. Before each test the store is cleared and org IM01 is given a tax card
 * at office TO01. The assertions show which check refuses each row, because no row is stored.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.assertAmount;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/**
 * The ledger imports of the form and operation plug-ins. Each checks the org's licence on the way, which refuses, so a
 * sound row is completed and then refused for that alone, while a faulty row is refused for its own fault.
 */
class AccountImportPluginTest {

    /**
     * Part of the licence refusal message, matched with contains because other text may come with
     * it.
     */
    private static final String LICENCE = "许可尚未激活";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        // The number IM01 and the office TO01 are the values the sheet rows give for org and
        // taxoffice.
        long org = id(save("bos_org", "number", "IM01", "name", "引入测试公司"));
        long office = office("TO01");
        // These pay periods and values are what the imports copy into a row and check a row's
        // period against, as the "month", "season" and 150.00 assertions below show.
        taxMain(org, office, new Object[]{ZspmConstant.ID_GHJH_ZPSM, "month", "2020-01-01", "0.02"},
                new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "season", "2020-01-01", "0.015"},
                new Object[]{ZspmConstant.ID_CJRJYBZJ_ZPSM, "year", "2020-01-01", "0"},
                new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "season", "2020-01-01", "0.03"});
    }

    /** An import sheet row: name/value pairs, where a basedata value is given as its number. */
    private static JSONObject sheetRow(Object... values) {
        // The loop steps through name/value pairs, so an odd number of values throws
        // ArrayIndexOutOfBoundsException. Basedata keys are wrapped as {"number": value} so the
        // import can look them up by number.
        JSONObject row = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            String key = (String) values[i];
            boolean basedata = List.of("org", "taxoffice", "zspm", "taxdeduction").contains(key);
            row.put(key, basedata ? new JSONObject().fluentPut("number", values[i + 1]) : values[i + 1]);
        }
        return row;
    }

    /** The sheet rows of an import into the entity, numbered from 1, in a list the import may change. */
    private static List<ImportBillData> sheet(String entity, JSONObject... rows) {
        // The ArrayList lets the import remove rows, as the later rows.isEmpty() checks expect.
        // Row numbers start at 1 to match the logger's keys.
        List<ImportBillData> sheet = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            sheet.add(new ImportBillData(i + 1, entity, rows[i]));
        }
        return sheet;
    }

    private static String logged(ImportLogger logger, int row) {
        // A row with no messages gives an empty string rather than null, so isEmpty and contains
        // can be called on any row.
        return String.join("|", logger.getMessages().getOrDefault(row, List.of()));
    }

    /** Rows without an item, a start date or a tax office fail at their save and are logged; the rows after them go on. */
    @Test
    void otherIncomeImportLogsAPeriodNotStartingOnTheFirstAndRowsMissingAnItemAStartDateOrATaxOffice() {
        // Rows 1, 2 and 5 lack an item, a start date and an office in turn. Row 3 is sound. Row 4
        // starts on the 5th instead of the 1st.
        JSONObject noItem = sheetRow("org", "IM01", "taxoffice", "TO01", "startdate", "2024-01-01", "enddate", "2024-01-31");
        JSONObject noStart = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0086", "enddate", "2024-01-31");
        JSONObject sound = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0086",
                "startdate", "2024-01-01", "enddate", "2024-01-31");
        JSONObject faulty = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0086",
                "startdate", "2024-01-05", "enddate", "2024-01-31");
        JSONObject noOffice = sheetRow("org", "IM01", "zspm", "0086", "startdate", "2024-01-01", "enddate", "2024-01-31");
        List<ImportBillData> rows = sheet("totf_otherincome_account", noItem, noStart, sound, faulty, noOffice);
        ImportLogger logger = new ImportLogger();

        BatchImportPlugin.importData("totf_otherincome_account", rows, logger);

        assertFalse(logged(logger, 1).isEmpty());
        assertFalse(logged(logger, 2).isEmpty());
        // The import writes the card's pay period into the sound row's JSON object before the
        // licence refuses it.
        assertEquals("month", sound.getString("payperiod"));
        assertTrue(logged(logger, 3).contains(LICENCE));
        // Row 3 is refused by the licence alone; the first-day-of-month rule does not fire for it.
        assertFalse(logged(logger, 3).contains("月初第一天"));
        assertTrue(logged(logger, 4).contains("如按期申报税（费）款所属期起必须为月初第一天"));
        assertTrue(logged(logger, 5).contains(LICENCE));
        // All five rows count as failed, and none reaches the store.
        assertEquals(5, logger.getFailed());
        assertTrue(MemoryStore.rows("totf_otherincome_account").isEmpty());
    }

    @Test
    void waterFundImportCompletesASoundRowAndLogsAPeriodAgainstTheCard() {
        // A quarter's taxable 10000 gives an amount of 150.00, which is 10000 times the card's
        // 0.015; the deduction of 15.00 is a tenth of that.
        JSONObject sound = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0089", "taxableitem", "10000",
                "startdate", "2024-04-01", "enddate", "2024-06-30", "taxdeduction", "6499042402");
        // This row covers April alone while the card's period is quarterly, so it conflicts with
        // the card.
        JSONObject faulty = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0089", "taxableitem", "10000",
                "startdate", "2024-04-01", "enddate", "2024-04-30");
        List<ImportBillData> rows = sheet("totf_water_fund", sound, faulty);
        ImportLogger logger = new ImportLogger();

        BatchImportPlugin.importData("totf_water_fund", rows, logger);

        assertAmount("150.00", sound.getBigDecimal("amount"));
        assertAmount("15.00", sound.getBigDecimal("deductionamount"));
        assertEquals("season", sound.getString("payperiod"));
        assertEquals("import", sound.getString("sourcedata"));
        assertTrue(logged(logger, 1).contains(LICENCE));
        // An exact match, so the period message is the row's only message and the licence check is
        // never reached for it.
        assertEquals("引入的属期和税种卡片缴纳属期不一致，请检查。", logged(logger, 2));
        assertTrue(rows.isEmpty() && MemoryStore.rows("totf_water_fund").isEmpty());
    }

    @Test
    void employmentFundImportLogsANonNumericSalary() {
        // The salary "1,200,000" has grouping commas and still passes as a number, while "120万" in
        // the next row does not.
        JSONObject sound = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0085", "salary", "1,200,000",
                "staffnumbernew", "100", "ratio", "0.015", "disablednumbernew", "1", "bqyjse", "0",
                "startdate", "2024-01-01", "enddate", "2024-12-31");
        JSONObject faulty = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0085", "salary", "120万",
                "staffnumbernew", "100", "ratio", "0.015", "disablednumbernew", "1", "bqyjse", "0",
                "startdate", "2024-01-01", "enddate", "2024-12-31");
        List<ImportBillData> rows = sheet("totf_employment_fund", sound, faulty);
        ImportLogger logger = new ImportLogger();

        BatchImportPlugin.importData("totf_employment_fund", rows, logger);

        assertTrue(logged(logger, 1).contains(LICENCE));
        assertFalse(logged(logger, 1).contains("格式不正确"));
        assertTrue(logged(logger, 2).contains("上年在职职工工资总额：格式不正确"));
        assertTrue(rows.isEmpty() && MemoryStore.rows("totf_employment_fund").isEmpty());
    }

    @Test
    void deductItemImportRefusesTheBatchAtItsFirstFaultyRow() {
        // For deduction items, the first faulty row (starting on the 15th) refuses the whole batch
        // through the returned ApiResult, not through the logger.
        ApiResult faulty = BatchImportPlugin.importData("totf_taxable_deduct_item", sheet("totf_taxable_deduct_item",
                sheetRow("org", "IM01", "startdate", "2024-01-15", "enddate", "2024-03-31", "itemname", "广告服务")),
                new ImportLogger());
        assertFalse(faulty.isSuccess());
        assertEquals("【费款所属期起】必须是月第一天", faulty.getMessage());

        // The same row starting on the 1st passes the date rule and is refused only by the
        // licence.
        ApiResult sound = BatchImportPlugin.importData("totf_taxable_deduct_item", sheet("totf_taxable_deduct_item",
                sheetRow("org", "IM01", "startdate", "2024-01-01", "enddate", "2024-03-31", "itemname", "广告服务")),
                new ImportLogger());
        assertFalse(sound.isSuccess());
        assertTrue(sound.getMessage().contains(LICENCE));
        assertTrue(MemoryStore.rows("totf_taxable_deduct_item").isEmpty());
    }
}
