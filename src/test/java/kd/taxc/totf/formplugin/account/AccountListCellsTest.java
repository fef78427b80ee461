/*
 * Opens three ledger lists over rows saved in the in-memory store. It checks the combo items their
 * filters offer and the text their bill-list cells show for the period and operator columns. Rows
 * are read back by index in the order they were saved.
 */
package kd.taxc.totf.formplugin.account;

import static kd.taxc.totf.TestData.date;
import static kd.taxc.totf.TestData.list;
import static kd.taxc.totf.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;

/** The cells and filters of the water/soil, other-income and taxable-deduction ledger lists. */
class AccountListCellsTest {

    @BeforeEach
    void setUp() {
        MemoryStore.clear();
    }

    private static List<String> values(ListView list, String column) {
        // Gives the values of a column's combo items in their order, for comparing with lists.
        return list.getColumnComboItems(column).stream().map(i -> i.getValue()).toList();
    }

    @Test
    void waterSoilItemFilterOffersTheFourWaterSoilItemsAndNoUndeclare() {
        ListView list = list("totf_stbcbcf_account");

        // get() throws if no filter is on zspm.name, which fails the test.
        CommonFilterColumn items = (CommonFilterColumn) list.getFilterColumns().stream()
                .filter(c -> "zspm.name".equals(c.getFieldName())).findFirst().get();
        // The four water/soil item ids are compared as strings and in this order, so index 3 below
        // is the fourth, the other-income item.
        assertEquals(Stream.of(ZspmConstant.ID_STBCBCF_ZPSM, ZspmConstant.ID_STBCBCF_JSQSR_ZPSM, ZspmConstant.ID_STBCBCF_KCQSR_ZPSM,
                ZspmConstant.ID_STBCBCF_QTSR_ZPSM).map(String::valueOf).toList(), items.getComboItems().stream().map(ComboItem::getValue).toList());
        assertEquals("水土保持补偿费（其他收入）", items.getComboItems().get(3).getCaption().getLocaleValue());
        // Only "declared" is offered for the declare status, so there is no undeclared choice.
        assertEquals(List.of("declared"), values(list, "sbbid.declarestatus"));
    }

    @Test
    void otherIncomeCellsShowThePeriodAndAMaskedOperatorNumber() {
        // The first row has an 18-character operator number; the second has none.
        save("totf_otherincome_account", "startdate", date("2024-01-01"), "enddate", date("2024-03-31"),
                "operatorno", "110101199001011234");
        save("totf_otherincome_account", "startdate", date("2024-04-01"), "enddate", date("2024-06-30"));

        ListView list = list("totf_otherincome_account");

        // The startdate cell shows the whole period as start~end.
        assertEquals("2024-01-01~2024-03-31", list.getBillList().getCellValue(0, "startdate"));
        String masked = (String) list.getBillList().getCellValue(0, "operatorno");
        // Masking keeps all 18 characters but changes some, so the text differs from the stored
        // number.
        assertNotEquals("110101199001011234", masked);
        assertEquals(18, masked.length());
        assertEquals("2024-04-01~2024-06-30", list.getBillList().getCellValue(1, "startdate"));
        // A row without an operator number shows null, not an empty mask.
        assertEquals(null, list.getBillList().getCellValue(1, "operatorno"));
        assertEquals(List.of("declared"), values(list, "sbbid.declarestatus"));
    }

    @Test
    void taxableDeductionPeriodCellReadsInChinese() {
        save("totf_taxable_deduct_item", "startdate", date("2024-01-01"), "enddate", date("2024-03-31"));

        ListView list = list("totf_taxable_deduct_item");

        // This list uses the year/month/day form for its dates and joins them with "-" instead of
        // "~".
        assertEquals("2024年01月01日-2024年03月31日", list.getBillList().getCellValue(0, "startdate"));
    }
}
