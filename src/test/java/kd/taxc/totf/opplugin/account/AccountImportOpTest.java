package kd.taxc.totf.opplugin.account;

import static kd.taxc.totf.formplugin.account.AccountTestData.save;
import static kd.taxc.totf.formplugin.account.AccountTestData.sheet;
import static kd.taxc.totf.formplugin.account.AccountTestData.sheetRow;
import static kd.taxc.totf.formplugin.account.AccountTestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.MemoryStore;

/** The ledger imports of the operation package; both check the org's licence, which refuses. */
class AccountImportOpTest {

    private static final String LICENCE = "许可尚未激活";

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        long org = save("bos_org", "number", "IM01", "name", "引入测试公司");
        long office = save("bastax_taxorgan", "number", "TO01", "enable", "1");
        save("tpo_zspm", "id", 96L, "number", "0096", "name", "文化事业建设费");
        taxMain(org, "IM01", office, new Object[]{96L, "season", "2020-01-01", "0.03"});
    }

    @Test
    void deductItemImportRefusesTheBatchAtItsFirstFaultyRow() {
        ApiResult faulty = new TaxableDeductItemAccountImportPlugin().importData(sheet("totf_taxable_deduct_item",
                sheetRow("org", "IM01", "startdate", "2024-01-15", "enddate", "2024-03-31", "itemname", "广告服务")),
                new ImportLogger());
        assertFalse(faulty.isSuccess());
        assertEquals("【费款所属期起】必须是月第一天", faulty.getMessage());

        ApiResult sound = new TaxableDeductItemAccountImportPlugin().importData(sheet("totf_taxable_deduct_item",
                sheetRow("org", "IM01", "startdate", "2024-01-01", "enddate", "2024-03-31", "itemname", "广告服务")),
                new ImportLogger());
        assertFalse(sound.isSuccess());
        assertTrue(sound.getMessage().contains(LICENCE));
        assertTrue(MemoryStore.rows("totf_taxable_deduct_item").isEmpty());
    }

    @Test
    void waterSoilImportLogsEveryRowWithTheLicenceRefusal() {
        List<ImportBillData> rows = sheet("totf_stbcbcf_account",
                sheetRow("org", "IM01", "zspm", "301760101", "startdate", "2024-01-01", "enddate", "2024-03-31"),
                sheetRow("org", "XX99", "zspm", "301760101", "startdate", "2024-01-01", "enddate", "2024-03-31"));
        ImportLogger logger = new ImportLogger();

        new WaterSoilAccountImportOp().importData(rows, logger);

        assertEquals(2, logger.getFailed());
        assertTrue(logger.getMessages().get(1).get(0).contains(LICENCE));
        assertTrue(logger.getMessages().get(2).get(0).startsWith("组织“XX99”"));
        assertTrue(rows.isEmpty() && MemoryStore.rows("totf_stbcbcf_account").isEmpty());
    }
}
