package kd.taxc.totf.business.declare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.totf.business.declare.impl.WhsyjsfDeclareServiceImpl;

class DeclareServiceHelperTest {

    private long org;
    private long office;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = (Long) save("bos_org", "name", "A").getPkValue();
        office = (Long) save("bastax_taxorgan", "number", "T1").getPkValue();
        save("tpo_zspm", "id", 86L, "number", "0086", "name", "工会经费");
        save("tpo_zspm", "id", 89L, "number", "0089", "name", "地方水利建设基金");
        save("tpo_zspm", "id", 96L, "number", "0096", "name", "文化事业建设费");
    }

    @Test
    void generatesGeneralDeclarationAfterItsWaterFundLedger() {
        taxMain(org, new Object[]{86L, "0.02"}, new Object[]{89L, "0.001"});
        save("sys_appparam", "app", "totf", "key", "zerodeclare_ghjf", "org", org, "value", Boolean.TRUE);
        rule("totf_rule_waterfund", "src_income");
        save("src_income", "org", org, "bizdate", date("2024-02-10"), "amount", new BigDecimal("150000"));
        DeclareRequest request = request(String.valueOf(org), "qtsf_tysbb");

        RequestValidator.validateDeclareRequest(request);
        DeclareServiceHelper.createWaterStandingBook(request);
        Map<String, Object> period = DeclareServiceHelper.generate(request);

        DynamicObject ledger = MemoryStore.rows("totf_water_fund").get(0);
        assertEquals(date("2024-02-29"), ledger.getDate("enddate"));
        assertEquals(new BigDecimal("150.00"), ledger.getBigDecimal("amount"));
        assertEquals(date("2024-02-01"), period.get("skssqq"));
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

        KDBizException invalid = assertThrows(KDBizException.class,
                () -> RequestValidator.validateDeclareRequest(request("12x", "qtsf_tysbb")));
        assertEquals("请求参数错误，组织ID包含非数字字符", invalid.getMessage());
    }

    @Test
    void buildsCultureFeeDeclarationForItsLedger() {
        taxMain(org, new Object[]{96L, "0.03"});
        rule("totf_rule_whsyjsf", "src_ad");
        save("src_ad", "org", org, "bizdate", date("2024-02-10"), "amount", new BigDecimal("1000"));
        DeclareRequest request = request(String.valueOf(org), "whsyjsf");

        DeclareServiceHelper.createWhsyjsfAccount(request);
        DeclareRequestModel model = new WhsyjsfDeclareServiceImpl().builderRequestModel(cards(), String.valueOf(org),
                "whsyjsf", request.getExecuteTime(), office, null);

        DynamicObject ledger = MemoryStore.rows("totf_whsyjsf_account").get(0);
        assertEquals(date("2024-02-01"), ledger.getDate("startdate"));
        assertEquals(new BigDecimal("30.00"), ledger.getBigDecimal("amount"));
        assertEquals("2024-02-01", model.getSkssqq());
        assertEquals("2024-02-29", model.getSkssqz());
        assertEquals(model.getBillNo(), model.getBusinessValue("billno"));
        assertEquals(office, model.getExtendParams().get("taxauthority"));
        assertEquals(String.valueOf(office), model.getBusinessValue("taxoffice"));
    }

    @Test
    void refusesOrgWithoutTaxMain() {
        KDBizException error = assertThrows(KDBizException.class,
                () -> DeclareServiceHelper.generate(request(String.valueOf(org), "qtsf_tysbb")));
        assertEquals("纳税主体信息表中不存在该orgid：" + org, error.getMessage());
    }

    @Test
    void refusesCultureFeeDeclarationThatExistsForThePeriod() {
        taxMain(org, new Object[]{96L, "0.03"});
        save("tcvat_nsrxx", "org", org, "type", "whsyjsf", "skssqq", date("2024-02-01"), "skssqz", date("2024-02-29"));

        KDBizException error = assertThrows(KDBizException.class, () -> new WhsyjsfDeclareServiceImpl()
                .builderRequestModel(cards(), String.valueOf(org), "whsyjsf", date("2024-03-15"), office, null));
        assertEquals("该组织已存在对应属期的文化事业建设费申报数据", error.getMessage());
    }

    private DeclareRequest request(String orgId, String category) {
        DeclareRequest request = new DeclareRequest();
        request.setOrgId(orgId);
        request.setExecuteTime(date("2024-03-15"));
        request.setCategory(category);
        request.setTaxauthority(office);
        return request;
    }

    private List<DynamicObject> cards() {
        return OrgHelperService.findTaxMain(org).getDynamicObjectCollection("qtsfentity");
    }

    /** The org's tax main with the qtsf category and one monthly card per {item id, rate}. */
    private void taxMain(long orgId, Object[]... cards) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("tctb_tax_main");
        main.set("taxorg", orgId);
        main.set("taxoffice", office);
        main.set("registertime", date("2020-01-01"));
        DynamicObject category = main.getDynamicObjectCollection("categoryentryentity").addNew();
        category.set("taxtype", "qtsf");
        category.set("enable", "1");
        for (Object[] card : cards) {
            DynamicObject row = main.getDynamicObjectCollection("qtsfentity").addNew();
            row.set("collectrate", card[0]);
            row.set("taxperiod", "month");
            row.set("effectivestart", date("2023-01-01"));
            row.set("amountrate", new BigDecimal((String) card[1]));
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }

    /** An enabled tax-return rule of the org summing `amount` of the source table. */
    private void rule(String entity, String table) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject(entity);
        rule.set("org", org);
        rule.set("ruletype", "private");
        rule.set("enable", "1");
        rule.set("rulepurpose", "nssb");
        DynamicObject line = rule.getDynamicObjectCollection("entryentity").addNew();
        line.set("table", table);
        line.set("amountfield", "amount");
        line.set("datadirection", "1");
        line.set("mappingid", 11L);
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private static Date date(String text) {
        return DateUtils.stringToDate(text);
    }
}
