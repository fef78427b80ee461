package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.formplugin.account.AccountTestData.save;
import static kd.taxc.totf.formplugin.account.AccountTestData.sheet;
import static kd.taxc.totf.formplugin.account.AccountTestData.sheetRow;
import static kd.taxc.totf.formplugin.account.AccountTestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.MemoryStore;

/**
 * Ledger imports of the form plug-ins. Each checks the org's licence on the way, which refuses, so a sound row is
 * completed and then logged with that refusal only, while a faulty row is logged with its own fault.
 */
class AccountImportPluginTest {

    private static final String LICENCE = "许可尚未激活";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        long org = save("bos_org", "number", "IM01", "name", "引入测试公司");
        long office = save("bastax_taxorgan", "number", "TO01", "enable", "1");
        save("tpo_zspm", "id", 86L, "number", "0086", "name", "工会经费");
        save("tpo_zspm", "id", 89L, "number", "0089", "name", "地方水利建设基金");
        save("tpo_zspm", "id", 85L, "number", "0085", "name", "残疾人就业保障金");
        taxMain(org, "IM01", office, new Object[]{86L, "month", "2020-01-01", "0.02"},
                new Object[]{89L, "season", "2020-01-01", "0.015"}, new Object[]{85L, "year", "2020-01-01", "0"});
    }

    private static String logged(ImportLogger logger, int row) {
        return String.join("|", logger.getMessages().getOrDefault(row, List.of()));
    }

    @Test
    void otherIncomeImportLogsAPeriodNotStartingOnTheFirst() {
        JSONObject sound = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0086",
                "startdate", "2024-01-01", "enddate", "2024-01-31");
        JSONObject faulty = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0086",
                "startdate", "2024-01-05", "enddate", "2024-01-31");
        List<ImportBillData> rows = sheet("totf_otherincome_account", sound, faulty);
        ImportLogger logger = new ImportLogger();

        new AccountImportPlugin().importData(rows, logger);

        assertEquals("month", sound.getString("payperiod"));
        assertTrue(logged(logger, 1).contains(LICENCE));
        assertFalse(logged(logger, 1).contains("月初第一天"));
        assertTrue(logged(logger, 2).contains("如按期申报税（费）款所属期起必须为月初第一天"));
        assertEquals(2, logger.getFailed());
        assertTrue(rows.isEmpty() && MemoryStore.rows("totf_otherincome_account").isEmpty());
    }

    @Test
    void waterFundImportCompletesASoundRowAndLogsAPeriodAgainstTheCard() {
        JSONObject sound = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0089", "taxableitem", "10000",
                "startdate", "2024-04-01", "enddate", "2024-06-30");
        JSONObject faulty = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0089", "taxableitem", "10000",
                "startdate", "2024-04-01", "enddate", "2024-04-30");
        List<ImportBillData> rows = sheet("totf_water_fund", sound, faulty);
        ImportLogger logger = new ImportLogger();

        new WaterFundImportPlugin().importData(rows, logger);

        assertEquals(0, new BigDecimal("150.00").compareTo(sound.getBigDecimal("amount")));
        assertEquals("season", sound.getString("payperiod"));
        assertEquals("import", sound.getString("sourcedata"));
        assertTrue(logged(logger, 1).contains(LICENCE));
        assertEquals("引入的属期和税种卡片缴纳属期不一致，请检查。", logged(logger, 2));
        assertTrue(rows.isEmpty() && MemoryStore.rows("totf_water_fund").isEmpty());
    }

    @Test
    void employmentFundImportLogsANonNumericSalary() {
        JSONObject sound = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0085", "salary", "1,200,000",
                "staffnumbernew", "100", "ratio", "0.015", "disablednumbernew", "1", "bqyjse", "0",
                "startdate", "2024-01-01", "enddate", "2024-12-31");
        JSONObject faulty = sheetRow("org", "IM01", "taxoffice", "TO01", "zspm", "0085", "salary", "120万",
                "staffnumbernew", "100", "ratio", "0.015", "disablednumbernew", "1", "bqyjse", "0",
                "startdate", "2024-01-01", "enddate", "2024-12-31");
        List<ImportBillData> rows = sheet("totf_employment_fund", sound, faulty);
        ImportLogger logger = new ImportLogger();

        new EmploymentFundImportPlugin().importData(rows, logger);

        assertTrue(logged(logger, 1).contains(LICENCE));
        assertFalse(logged(logger, 1).contains("格式不正确"));
        assertTrue(logged(logger, 2).contains("上年在职职工工资总额：格式不正确"));
        assertTrue(rows.isEmpty() && MemoryStore.rows("totf_employment_fund").isEmpty());
    }
}
