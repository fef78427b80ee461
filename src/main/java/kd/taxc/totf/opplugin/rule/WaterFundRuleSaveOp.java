/*
 * Adds save checks on top of the inherited RuleDataSynOp behaviour. The parent's enable/disable
 * permission validator and config sync stay in place, and a second validator checks the tax org
 * and then the VAT rate of the detail rows. An entity whose org fails the tax-org check gets one
 * error and skips the rate check; for the others, each zero-rate row of the listed data types is
 * reported. checkVatrate is public and static, and WhsyjsfsrRuleSaveOp reuses its map keys.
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class WaterFundRuleSaveOp extends RuleDataSynOp {
    public static final String KEY_TYPE = "type";
    public static final String KEY_RULE = "rule";
    public static final String KEY_MSG = "msg";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calling super keeps the parent's permission validator for enable and disable.
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObject org = rule.getDynamicObject("org");
                    // The tax-org check runs only when an org is set; a rule without an org goes
                    // straight to the rate check.
                    if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WaterFundRuleSaveOp_1", "taxc-totf", new Object[0]));
                        // Only this entity is skipped; the entities after it are still checked.
                        continue;
                    }
                    validate(dataEntity, rule);
                }
            }

            private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
                // Each returned map describes one failing row, so a rule with several zero-rate
                // rows gets several fatal messages.
                List<Map<String, Object>> errorList = checkVatrate(rule);
                for (Map<String, Object> map : errorList) {
                    this.addFatalErrorMessage(dataEntity, (String) map.get(KEY_MSG));
                }
            }
        });
    }

    /**
     * Builds one map per failing detail row, holding the type "error", the rule and a localized
     * message; an empty list means the rule passes.
     */
    public static List<Map<String, Object>> checkVatrate(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject entryRow = entryentity.get(i);
            String dataType = entryRow.getString("datatype");
            // Only rows whose data type equals the JSFLQS or CYSLDSQS code are checked; other rows
            // pass whatever their rate.
            if (dataType.equals(DataType.JSFLQS.getCode())
                    || dataType.equals(DataType.CYSLDSQS.getCode())) {
                // compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero.
                if (BigDecimal.ZERO.compareTo(entryRow.getBigDecimal("vatrate")) == 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(KEY_TYPE, "error");
                    map.put(KEY_RULE, rule);
                    // The row number is 1-based, so the third row, at index 2, is reported as 第3行.
                    map.put(KEY_MSG, String.format(ResManager.loadKDString("第%d行”高级配置“里的增值税税率需大于0。", "WaterFundRuleSaveOp_0", "taxc-totf", new Object[0]), (i + 1)));
                    msgList.add(map);
                }
            }
        }
        return msgList;
    }

}
