/*
 * Validates a rule on save with the same two steps as WaterFundRuleSaveOp: tax-org status first,
 * then a zero VAT rate check on the detail rows. It extends AbstractOperationServicePlugIn
 * directly, so it has neither the enable/disable permission validator nor the config sync of
 * RuleDataSynOp. Its private checkVatrate matches data types by literal strings and writes the map
 * keys of WaterFundRuleSaveOp, so both classes must keep those keys aligned.
 */
package kd.taxc.totf.opplugin.rule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class WhsyjsfsrRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObject org = rule.getDynamicObject("org");
                    // A rule with no org skips the tax-org check and is checked only for rates.
                    if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WhsyjsfsrRuleSaveOp_0", "taxc-totf", new Object[0]));
                        // Only this entity is skipped; the entities after it are still checked.
                        continue;
                    }
                    validate(dataEntity, rule);
                }
            }

            // Error maps are read with WaterFundRuleSaveOp.KEY_MSG, the same key checkVatrate
            // writes, so each failing row becomes its own fatal message.
            private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
                List<Map<String, Object>> errorList = checkVatrate(rule);
                for (Map<String, Object> map : errorList) {
                    this.addFatalErrorMessage(dataEntity, (String) map.get(WaterFundRuleSaveOp.KEY_MSG));
                }
            }
        });
    }

    /**
     * Returns an empty list when no row fails; each entry holds the type, rule and message for one
     * failing row.
     */
    private static List<Map<String, Object>> checkVatrate(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entryRow = entryentity.get(i);
            String dataType = entryRow.getString("datatype");
            // The literals are on the left, so a row with a null data type is skipped instead of
            // throwing.
            if ("jsflqs".equals(dataType)
                    || "cysldsqs".equals(dataType)) {
                // Zero at any scale fails; for example, a vatrate of 0.00 on the second row gives
                // 第2行增值税税率需大于0。
                if (BigDecimal.ZERO.compareTo(entryRow.getBigDecimal("vatrate")) == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(WaterFundRuleSaveOp.KEY_TYPE, "error");
                    map.put(WaterFundRuleSaveOp.KEY_RULE, rule);
                    map.put(WaterFundRuleSaveOp.KEY_MSG, String.format(ResManager.loadKDString("第%d行增值税税率需大于0。", "WhsyjsfsrRuleSaveOp_1", "taxc-totf", new Object[0]), (i + 1)));
                    msgList.add(map);
                }
            }
        }
        return msgList;
    }

}
