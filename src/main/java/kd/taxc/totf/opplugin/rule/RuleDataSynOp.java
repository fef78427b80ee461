/*
 * Keeps the aggregate rule config entity in step with the rule records this operation acts on, and
 * puts enable and disable behind an org permission check. The validator rejects enable or disable
 * when the user lacks permission for the current request org. After the transaction, enable and
 * disable copy the flag onto the config rows with the same ids. Save copies each saved rule into a
 * config row, which is updated if it exists and created if not. A subclass, WaterFundRuleSaveOp,
 * inherits both steps.
 */
package kd.taxc.totf.opplugin.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.totf.common.enums.RuleTypeEnum;

/**
 * @description: 通用申报台账规则同步单据
 */
public class RuleDataSynOp extends AbstractOperationServicePlugIn {

    /**
     * 通用申报台账实体标识
     */
    private static final String TOTF_ALL_RULE_CONFIG = "totf_all_rule_config";

    /**
     * The added validator checks only the enable and disable operations; every other operation
     * passes it untouched.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                if ("disable".equals(operateKey) || "enable".equals(operateKey)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // The permission result uses only the app, form key and permission item
                        // passed here and no field of the entity, so every entity in a batch gets
                        // the same outcome.
                        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("totf", "totf_tysb_rule_group",
                                "0=KX5+QVF5+R");
                        // A user with permission on all orgs passes. Otherwise the current request
                        // org must be in the permitted list, and an empty list always fails.
                        if (!hasPermOrgResult.hasAllOrgPerm()) {
                            if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) || (!CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.getHasPermOrgs().contains(RequestContext.get().getOrgId()))) {
                                // The message is added to each entity in turn, so a failed check
                                // rejects the whole batch.
                                addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“通用申报台账规则配置”的“保存”权限，请联系管理员。", "RuleDataSynOp_0", "taxc-totf", new Object[0]));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 获取操作名称
        String operationKey = e.getOperationKey();
        if ("disable".equals(operationKey) || "enable".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // The rule ids are used directly as primary keys of the config entity to load the
            // matching config rows.
            List<Long> ruleIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(TOTF_ALL_RULE_CONFIG));
            List<DynamicObject> updateList = new ArrayList<>(10);
            for (DynamicObject rule : sbxRuleArray) {
                rule.set("enable", e.getDataEntities()[0].getString("enable"));
                updateList.add(rule);
            }
            // All changed config rows go to a single save call after the loop.
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        // Save keeps one aggregate config row per rule, keyed by the rule's own primary key. Every
        // saved entity is mirrored.
        if ("save".equals(operationKey)) {
            for (DynamicObject dataEntity : e.getDataEntities()) {
                // 获取pk
                Object pkValue = dataEntity.getPkValue();
                // The entity type name is the form id of the saved rule, which RuleTypeEnum maps
                // back to a group id.
                String formId = dataEntity.getDataEntityType().getName();
                // 根据表单id获取分组id
                Long groupId = RuleTypeEnum.getGroupId(formId);
                DynamicObject ruleConfig = BusinessDataServiceHelper.newDynamicObject(TOTF_ALL_RULE_CONFIG);
                // Copies the rule's header fields onto the new config object. collectionitem is
                // then stored under zspm, group comes from the form id, and issystem is fixed to
                // "0" for rules saved here.
                BeanCopyUtils.copyDynamicObjectWithoutEntity(dataEntity, ruleConfig);
                ruleConfig.set("zspm", dataEntity.get("collectionitem"));
                ruleConfig.set("group", groupId);
                ruleConfig.set("issystem", "0");
                // 根据pk查询通用申报台账规则配置是否存在主键一致的数据
                if (QueryServiceHelper.exists(TOTF_ALL_RULE_CONFIG, pkValue)) {
                    SaveServiceHelper.update(new DynamicObject[]{ruleConfig});
                } else {
                    SaveServiceHelper.save(new DynamicObject[]{ruleConfig});
                }
            }
        }
    }
}
