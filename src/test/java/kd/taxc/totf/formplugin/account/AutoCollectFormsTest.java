package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.business.engine.EngineTestData.date;
import static kd.taxc.totf.business.engine.EngineTestData.income;
import static kd.taxc.totf.business.engine.EngineTestData.org;
import static kd.taxc.totf.business.engine.EngineTestData.param;
import static kd.taxc.totf.business.engine.EngineTestData.rule;
import static kd.taxc.totf.business.engine.EngineTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The water-fund and culture-fee auto-collect forms, opened from their ledger lists behind the licence check:
 * the period preview, the generation through the engines, and the overwrite prompt.
 */
class AutoCollectFormsTest {

    private long org;

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
        org = org("A");
        RequestContext.get().setOrgId(org);
        DynamicObject main = save("tctb_tax_main", "taxorg", org);
        card(main, "0089", "month", "0.001");
        card(main, "0096", "season", "0.03");
        SaveServiceHelper.save(new DynamicObject[]{main});
        save("tpo_taxdeduction", "id", 1564586032085696512L, "number", "JM", "deductiontype", "2");
        FormView.register("totf_wafund_autocollect", "totf_wafund_autocollect", WaterFundAutoCollectFormPlugin.class);
        FormView.register("totf_whsyjsf_autocollect", "totf_whsyjsf_autocollect", WhsyjsfAccountAutoCollectFormPlugin.class);
    }

    private void card(DynamicObject main, String number, String period, String rate) {
        DynamicObject card = main.getDynamicObjectCollection("qtsfentity").addNew();
        card.set("collectrate", save("tpo_zspm", "number", number).getPkValue());
        card.set("taxperiod", period);
        card.set("effectivestart", date("2023-01-01"));
        card.set("amountrate", new BigDecimal(rate));
    }

    /** The list's auto-collect, with the collection date then set by the user. */
    private static FormView collect(ListView list, String day) {
        list.invokeOperation("autocollect");
        FormView form = list.getChildren().get(list.getChildren().size() - 1);
        form.getModel().setValue("collectiondate", date(day));
        return form;
    }

    private static ListView list(String entity, Class<? extends AbstractListPlugin> plugin) {
        return (ListView) FormView.open(entity + "_list", entity, new ListShowParameter(), plugin);
    }

    @Test
    void waterFundPreviewThenGenerationThroughTheEngine() {
        rule("totf_rule_waterfund", org, "private", "nssb", new Object[]{"src_income", "amount", "1", 11L});
        income("src_income", org, "2024-01-10", "50000");
        ListView list = list("totf_water_fund", WaterFundAccountListPlugin.class);

        FormView form = collect(list, "2024-02-15");
        IDataModel model = form.getModel();

        assertTrue(form.getMessages("error").get(0).contains("许可"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals("A", model.getValue("orgname", 0));
        assertEquals("month", model.getValue("payperiod", 0));
        assertEquals(date("2024-01-01"), model.getValue("startdate", 0));
        form.invokeOperation("save");

        assertTrue(form.isClosed());
        assertEquals(List.of("台账生成成功"), list.getMessages("success"));
        List<DynamicObject> ledgers = MemoryStore.rows("totf_water_fund");
        assertEquals(1, ledgers.size());
        assertEquals(0, new BigDecimal("50.00").compareTo(ledgers.get(0).getBigDecimal("amount")));
        assertEquals(1, list.getBillList().getRows().size());
    }

    @Test
    void zeroDeclaredOrgGetsNoPreviewRowAndNothingIsGenerated() {
        param("zerodeclare", org, Boolean.TRUE);
        ListView list = list("totf_water_fund", WaterFundAccountListPlugin.class);

        FormView form = collect(list, "2024-02-15");
        form.invokeOperation("save");

        assertEquals(0, form.getModel().getEntryRowCount("entryentity"));
        assertTrue(form.getMessages("error").contains("【A】组织的水利建设基金为零申报，不生成下方数据行"));
        assertTrue(form.isClosed());
        assertTrue(MemoryStore.rows("totf_water_fund").isEmpty());
    }

    /** Issue 10 item 5: a ledger of the period exists, so saving must ask before overwriting it. */
    @Test
    void waterFundAsksBeforeOverwritingAnExistingLedger() {
        long existing = (Long) save("totf_water_fund", "org", org, "startdate", date("2024-01-01"),
                "enddate", date("2024-01-31")).getPkValue();
        ListView list = list("totf_water_fund", WaterFundAccountListPlugin.class);
        FormView form = collect(list, "2024-02-15");

        form.invokeOperation("save");

        assertEquals(List.of("【A】【2024-01-01】-【2024-01-31】台账已存在，是否要覆盖？"), form.getMessages("confirm"));
        assertFalse(form.isClosed());
        assertEquals(existing, MemoryStore.rows("totf_water_fund").get(0).getPkValue());
        form.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.isClosed());
    }

    @Test
    void cultureFeePreviewThenGenerationThroughTheEngine() {
        rule("totf_rule_whsyjsf", org, "private", "nssb", new Object[]{"src_ad", "amount", "1", 21L});
        income("src_ad", org, "2024-02-10", "1000");
        ListView list = list("totf_whsyjsf_account", WhsyjsfAccountListPlugin.class);

        FormView form = collect(list, "2024-04-10");
        form.invokeOperation("save");

        assertEquals("season", form.getModel().getValue("payperiod", 0));
        assertEquals(List.of("台账生成成功。"), list.getMessages("success"));
        List<DynamicObject> ledgers = MemoryStore.rows("totf_whsyjsf_account");
        assertEquals(1, ledgers.size());
        assertEquals(date("2024-01-01"), ledgers.get(0).getDate("startdate"));
        assertEquals(0, new BigDecimal("30.00").compareTo(ledgers.get(0).getBigDecimal("amount")));
    }

    @Test
    void cultureFeeWithoutARuleOnlyTellsTheList() {
        ListView list = list("totf_whsyjsf_account", WhsyjsfAccountListPlugin.class);

        collect(list, "2024-04-10").invokeOperation("save");

        assertTrue(list.getMessages("tip").get(0).startsWith("未配置文化事业建设费的取数规则"));
        assertTrue(MemoryStore.rows("totf_whsyjsf_account").isEmpty());
    }

    /** Issue 10 item 5, the culture-fee twin. */
    @Test
    void cultureFeeAsksBeforeOverwritingAnExistingLedger() {
        save("totf_whsyjsf_account", "org", org, "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));
        ListView list = list("totf_whsyjsf_account", WhsyjsfAccountListPlugin.class);
        FormView form = collect(list, "2024-04-10");

        form.invokeOperation("save");

        assertEquals(1, form.getMessages("confirm").size());
        assertFalse(form.isClosed());
        form.answerConfirm(MessageBoxResult.Cancel);
        assertFalse(form.isClosed());
    }
}
