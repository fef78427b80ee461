/*
 * Tests the declaration services end to end against the in-memory store: validating a request,
 * building the water-fund or culture-fee ledger of the period, then generating the declaration or
 * its request model. Each test registers the org's tax main with fee cards, adds a rule and a
 * source income, and builds a request whose execute time is 2024-03-15, so the declared period is
 * February 2024. The order validate, create ledger, generate matters, because the general
 * declaration reads the ledger created just before it. The failure cases check the messages for a
 * bad org id, a missing tax main and a period already declared.
 */
package kd.taxc.totf.business.declare;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.dec;
import static kd.taxc.totf.TestData.id;
import static kd.taxc.totf.TestData.income;
import static kd.taxc.totf.TestData.office;
import static kd.taxc.totf.TestData.param;
import static kd.taxc.totf.TestData.rule;
import static kd.taxc.totf.TestData.save;
import static kd.taxc.totf.TestData.set;
import static kd.taxc.totf.TestData.taxMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.totf.business.declare.impl.WhsyjsfDeclareServiceImpl;

/** Declarations generated as a service, their request validation, and the ledgers created for them. */
class DeclareServiceHelperTest {

    /**
     * Ids of the org and tax office, saved again in setUp for every test after the store is
     * cleared.
     */
    private long org;
    private long office;

    @BeforeEach
    void setUp() {
        // Each test starts from an empty store, so the row counts and get(0) below see only rows
        // this test made.
        MemoryStore.clear();
        org = id(save("bos_org", "name", "A"));
        office = office("T1");
    }

    @Test
    void generatesGeneralDeclarationAfterItsWaterFundLedger() {
        // Two cards: the trade-union fee at rate 0.02 and the water fund at 0.001, both paid
        // monthly from 2023.
        registeredTaxMain(new Object[]{ZspmConstant.ID_GHJH_ZPSM, "month", "2023-01-01", "0.02"},
                new Object[]{ZspmConstant.ID_DFSLJSJJ_ZPSM, "month", "2023-01-01", "0.001"});
        // Turns on the zero declaration of the trade-union fee for this org, which is why the
        // declaration below has that item.
        param("zerodeclare_ghjf", org, Boolean.TRUE);
        rule("totf_rule_waterfund", org, "private", "nssb", new Object[]{"src_income", "amount", "1", 11L});
        // Only income dated in February is picked up: execute time 2024-03-15 gives the period
        // 2024-02-01 to 2024-02-29.
        income("src_income", org, "2024-02-10", "150000");
        DeclareRequest request = request(String.valueOf(org), "qtsf_tysbb");

        RequestValidator.validateDeclareRequest(request);
        // The ledger must exist before generate runs, since the declaration is generated after its
        // water-fund ledger.
        DeclareServiceHelper.createWaterStandingBook(request);
        Map<String, Object> period = DeclareServiceHelper.generate(request);

        DynamicObject ledger = MemoryStore.rows("totf_water_fund").get(0);
        assertEquals(date("2024-02-29"), ledger.getDate("enddate"));
        // The amount comes from income 150000 times the card rate 0.001, giving 150.00.
        assertEquals(dec("150.00"), ledger.getBigDecimal("amount"));
        assertEquals(date("2024-02-01"), period.get("skssqq"));
        // 2024 is a leap year, so the period ends on the 29th.
        assertEquals(date("2024-02-29"), period.get("skssqz"));
        List<DynamicObject> declarations = MemoryStore.rows("totf_tysb_declare_main");
        assertEquals(1, declarations.size());
        DynamicObject declaration = declarations.get(0);
        assertEquals("qtsf_tysbb", declaration.getString("type"));
        assertEquals(org, declaration.getLong("org"));
        assertEquals(office, declaration.getLong("taxauthority"));
        assertFalse(declaration.getString("billno").isBlank());
        // Without a licence only the zero declaration of the trade-union fee is made.
        DynamicObjectCollection items = declaration.getDynamicObjectCollection("entryentity");
        assertEquals(1, items.size());
        assertEquals("工会经费", items.get(0).getString("zspm"));
        assertEquals(date("2024-02-01"), items.get(0).getDate("startdate"));
        // Its sheet is fetched by the template's row plug-in, once.
        List<DynamicObject> sheet = MemoryStore.rows("totf_sjfzsf_dtb");
        assertEquals(1, sheet.size());
        assertEquals(declaration.getPkValue(), sheet.get(0).get("sbbid"));
        // The sheet stores the amount as the text "0.00", because this is a zero declaration.
        assertEquals("0.00", sheet.get(0).get("ysx"));

        KDBizException invalid = assertThrows(KDBizException.class,
                () -> RequestValidator.validateDeclareRequest(request("12x", "qtsf_tysbb")));
        assertEquals("请求参数错误，组织ID包含非数字字符", invalid.getMessage());
    }

    @Test
    void buildsCultureFeeDeclarationForItsLedger() {
        // A single culture-fee card at rate 0.03.
        registeredTaxMain(new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "month", "2023-01-01", "0.03"});
        rule("totf_rule_whsyjsf", org, "private", "nssb", new Object[]{"src_ad", "amount", "1", 11L});
        income("src_ad", org, "2024-02-10", "1000");
        // A ledger already saved for February; the create call replaces it, so only one ledger is
        // left afterwards.
        save("totf_whsyjsf_account", "org", org, "startdate", date("2024-02-01"), "enddate", date("2024-02-29"));
        DeclareRequest request = request(String.valueOf(org), "whsyjsf");

        DeclareServiceHelper.createWhsyjsfAccount(request);
        // The cards are read back from the tax main; the null last argument is passed through as
        // the test has it.
        DeclareRequestModel model = new WhsyjsfDeclareServiceImpl().builderRequestModel(cards(), String.valueOf(org),
                "whsyjsf", request.getExecuteTime(), office, null);

        List<DynamicObject> ledgers = MemoryStore.rows("totf_whsyjsf_account");
        assertEquals(1, ledgers.size());
        DynamicObject ledger = ledgers.get(0);
        assertEquals(date("2024-02-01"), ledger.getDate("startdate"));
        // Income 1000 times rate 0.03 gives 30.00.
        assertEquals(dec("30.00"), ledger.getBigDecimal("amount"));
        // The detail row points to its ledger by the ledger's primary key, written as a string.
        assertEquals(String.valueOf(ledger.getPkValue()), MemoryStore.rows("totf_whsyjsf_detail").get(0).getString("taxaccountserialno"));
        assertEquals("2024-02-01", model.getSkssqq());
        assertEquals("2024-02-29", model.getSkssqz());
        assertEquals(model.getBillNo(), model.getBusinessValue("billno"));
        assertEquals(office, model.getExtendParams().get("taxauthority"));
        // The office travels two ways: as a long in the extend params and as a string business
        // value.
        assertEquals(String.valueOf(office), model.getBusinessValue("taxoffice"));
    }

    @Test
    void refusesOrgWithoutTaxMain() {
        // No tax main is registered in this test, so generate fails, and the message ends with the
        // org id.
        KDBizException error = assertThrows(KDBizException.class,
                () -> DeclareServiceHelper.generate(request(String.valueOf(org), "qtsf_tysbb")));
        assertEquals("纳税主体信息表中不存在该orgid：" + org, error.getMessage());
    }

    @Test
    void refusesCultureFeeDeclarationThatExistsForThePeriod() {
        registeredTaxMain(new Object[]{ZspmConstant.ID_WHSYJSF_ZPSM, "month", "2023-01-01", "0.03"});
        // A declaration row for the same org, type and February period makes the builder refuse a
        // second one.
        save("tcvat_nsrxx", "org", org, "type", "whsyjsf", "skssqq", date("2024-02-01"), "skssqz", date("2024-02-29"));

        KDBizException error = assertThrows(KDBizException.class, () -> new WhsyjsfDeclareServiceImpl()
                .builderRequestModel(cards(), String.valueOf(org), "whsyjsf", date("2024-03-15"), office, null));
        assertEquals("该组织已存在对应属期的文化事业建设费申报数据", error.getMessage());
    }

    /**
     * Builds a request that every test shares: fixed execute time 2024-03-15 and the test's tax
     * office; only the org id text and the category vary.
     */
    private DeclareRequest request(String orgId, String category) {
        DeclareRequest request = new DeclareRequest();
        request.setOrgId(orgId);
        request.setExecuteTime(date("2024-03-15"));
        request.setCategory(category);
        request.setTaxauthority(office);
        return request;
    }

    /**
     * The fee cards are the qtsfentity rows of the tax main that registeredTaxMain saved, so that
     * must be called first.
     */
    private List<DynamicObject> cards() {
        return OrgHelperService.findTaxMain(org).getDynamicObjectCollection("qtsfentity");
    }

    /** The org's tax main at the office, registered in 2020, with these cards. */
    private void registeredTaxMain(Object[]... cards) {
        save(set(taxMain(org, office, cards), "registertime", date("2020-01-01")));
    }
}
