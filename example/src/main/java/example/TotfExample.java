/*
 * Runs the host's side of the water-fund flow from start to end. It stores an org, a tax office
 * and the tax main that links them, then makes that org the request's org. It stores a
 * first-quarter water-fund ledger with two detail rows tied to it by serial number. It then opens
 * the ledger list, clicks the ledger's taxable amount and prints each row of the per-org entry
 * that the click opens.
 */
package example;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The host's part, and no more: an org with its tax-main data and a water-fund ledger go into the store, the
 * water-fund ledger list opens with the module's list plug-in, the user clicks the ledger's taxable amount, and the
 * module's per-org list shows what each org owes.
 */
public class TotfExample {

    public static void main(String[] args) {
        // The primary key is read after save and cast to Long, so another key type would throw
        // ClassCastException.
        long org = (Long) save("bos_org", "number", "ORG-1", "name", "Example org").getPkValue();
        long office = (Long) save("bastax_taxorgan", "number", "TO-1", "name", "Example tax office").getPkValue();
        save("tctb_tax_main", "taxorg", org, "number", "ORG-1", "taxoffice", office);
        RequestContext.get().setOrgId(org);
        Date start = DateUtils.stringToDate("2024-01-01");
        Date end = DateUtils.stringToDate("2024-03-31");
        DynamicObject ledger = save("totf_water_fund", "org", org, "taxoffice", office, "rate", new BigDecimal("0.001"),
                "startdate", start, "enddate", end, "sourcedata", "autocollect");
        // Detail rows point at the ledger through taxaccountserialno, which holds the ledger's id
        // as text. Together the two income amounts make 100000 for the org in the ledger's period.
        for (String amount : new String[]{"60000", "40000"}) {
            save("totf_waterfund_detail", "org", org, "taxorg", org, "mappingid", 11L, "mappingtype", "income",
                    "taxaccountserialno", String.valueOf(ledger.getPkValue()), "skssqq", start, "skssqz", end,
                    "amount", new BigDecimal(amount));
        }
        ListView list = (ListView) FormView.open("totf_water_fund_list", new ListShowParameter());
        list.getBillList().clickHyperLink("taxableitem", ledger.getPkValue());

        // get(0) takes the first child view, the one the hyperlink click is expected to open. Its
        // entryentity rows are read by index from 0 to getEntryRowCount - 1.
        IDataModel orgs = list.getChildren().get(0).getModel();
        for (int row = 0; row < orgs.getEntryRowCount("entryentity"); row++) {
            System.out.println(((DynamicObject) orgs.getValue("org", row)).getString("name")
                    + ": taxable " + orgs.getValue("taxableitem", row) + ", fund due " + orgs.getValue("bqynse", row));
        }
    }

    /**
     * values holds name and value pairs in turn. An odd count fails with
     * ArrayIndexOutOfBoundsException, and a name that is not a String fails with
     * ClassCastException.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }
}
