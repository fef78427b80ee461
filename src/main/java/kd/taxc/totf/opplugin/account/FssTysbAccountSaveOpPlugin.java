/*
 * Rejects a save when another stored record with the same org, tax office, levy item and sub-item
 * has an overlapping period. onPreparePropertys loads the fields that the validator reads from
 * each entity. A record missing its org, levy item, tax office or either date passes without this
 * check. A clash adds a fatal error message to the record.
 */
package kd.taxc.totf.opplugin.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.AccountServiceHelper;

public class FssTysbAccountSaveOpPlugin extends AbstractOperationServicePlugIn {
    private static final String ENTITYNAME = "totf_jsxzsyxsf_account";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the fields read through getValue in the validator, so they are loaded along
        // with the entities being saved.
        e.getFieldKeys().addAll(Arrays.asList("org", "zspm", "taxoffice","zszm","startdate","enddate"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject zspm = (DynamicObject) dataEntity.getValue("zspm");
                    Date startdate = (Date) dataEntity.getValue("startdate");
                    Date enddate = (Date) dataEntity.getValue("enddate");
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                    DynamicObject taxoffice = (DynamicObject) dataEntity.getValue("taxoffice");
                    DynamicObject zszm = (DynamicObject) dataEntity.getValue("zszm");
                    // zszm is left out of this test. It is optional and only narrows the query
                    // when present.
                    if(zspm == null || startdate == null || enddate == null || org == null || taxoffice == null ){
                        continue;
                    }
                    Long orgId = org.getLong("id");
                    Long taxofficeId = taxoffice.getLong("id");
                    String zspmNumber = zspm.getString("number");
                    // With no sub-item, an empty list is passed to the query, unlike the single id
                    // passed when one is set.
                    List<Long> zszmIds = new ArrayList<>();
                    if(zszm != null){
                        zszmIds.add(zszm.getLong("id"));
                    }
                    // The levy item is matched by its number here, while the org and office are
                    // matched by id.
                    DynamicObjectCollection collection = AccountServiceHelper.queryJsxzsyxsfAccount(orgId, taxofficeId, zspmNumber, zszmIds);
                    if(!CollectionUtils.isEmpty(collection)){
                        // A stored record clashes if both its dates are set and it is not this
                        // bill's own stored copy. It must also be a record for which
                        // DateUtils.checkTimeRepeat returns false against the bill's period.
                        List<DynamicObject>  existCollection = collection.stream()
                                .filter(a -> a.getDate("startdate")!= null && a.getDate("enddate")!= null)
                                .filter(a -> filterDate(a,bill,startdate,enddate))
                                .filter(a -> !DateUtils.checkTimeRepeat(a.getDate("startdate"),a.getDate("enddate"),startdate,enddate))
                                .collect(Collectors.toList());
                        if(existCollection.size()>0){
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("“税务组织” “征收品目” “征收子目” “税务机关” 的组合值相同时，税（费）款所属期起止的日期不能有交集，请修改。", "FssTysbAccountSaveOpPlugin_5", "taxc-totf", new Object[0]));
                            continue;
                        }
                    }

                }
            }

            // For a new record (id 0) every stored record is compared. On edit, the record's own
            // stored copy (same id) is left out, so the record does not clash with itself.
            private boolean filterDate(DynamicObject existObject, DynamicObject bill, Date startdate, Date enddate) {
                if(bill == null || bill.getLong("id") == 0){
                    // 新增时不过滤
                    return true;
                }
                // 修改时排除库里的本条记录
                return existObject.getLong("id") != bill.getLong("id");
            }

        });
    }
}
