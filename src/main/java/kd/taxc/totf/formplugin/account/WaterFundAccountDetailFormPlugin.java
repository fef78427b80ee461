/*
 * Shows one editable card row of a water conservancy construction fund ledger detail, found
 * through the serial number, organization and period that the opening list passes as custom
 * parameters. afterCreateNewData fills the row, and afterBindData locks the form when the
 * declaration status is B or C or when modify permission is missing. propertyChanged keeps the
 * total equal to the collected amount plus the adjustment. On save, beforeDoOperation builds a
 * fresh detail record, recalculates the summary ledger, and in one transaction saves the summary,
 * deletes the old detail records for the same serial number, organization and period, and saves
 * the new record.
 */
package kd.taxc.totf.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.account.WaterFundServiceHelper;
import kd.taxc.totf.business.engine.WaterFundHelper;

/**
 *修改水利建设基金数据（新）
 */
public class WaterFundAccountDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    /**
     * Entry entity of the card; the save logic reads only its first row.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    // 汇总表
    private static final String SUMMARY_ACCOUNT = "totf_water_fund";
    /**
     * Detail entity that the save rewrites; the new record and deleteDetail's filter both use it.
     */
    private static final String SUMMARY_ACCOUNT_DETAIL = "totf_wafund_accunt_detail";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //序列号
        String serialno = (String) customParams.get("serialno");
        //组织ID
        String orgId = (String) customParams.get("orgId");
        //申报开始日期
        String startdate = (String) customParams.get("startdate");
        //申报结束日期
        String enddate = (String) customParams.get("enddate");
        //查询数据
        DynamicObject accountDetail = WaterFundServiceHelper.queryWaterFundDetails(serialno, orgId, startdate, enddate);
        //空判断
        if (EmptyCheckUtils.isEmpty(accountDetail)) {
            // If no detail is found the card stays empty, and a later save then skips all
            // persistence and only closes the form.
            return;
        }
        //初始化卡片数据
        getModel().beginInit();
        int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);
        getModel().setValue("serialno", accountDetail.getString("taxaccountserialno"), rowIndex);
        getModel().setValue("name", accountDetail.getString("prepaytype"), rowIndex);
        getModel().setValue("taxorg", accountDetail.getLong("taxorg"), rowIndex);
        getModel().setValue("amount", accountDetail.getBigDecimal("amount"), rowIndex);
        getModel().setValue("adjustamount", accountDetail.getBigDecimal("adjustamount"), rowIndex);
        // Total is computed directly here, for example amount 1000 plus adjustment -50 gives 950;
        // both values must be non-null or add throws.
        getModel().setValue("totalamount", accountDetail.getBigDecimal("amount").add(accountDetail.getBigDecimal("adjustamount")), rowIndex);
        getModel().setValue("tzsm", accountDetail.getString("tzsm"), rowIndex);
        getModel().endInit();

        // Refreshes the entry so the row written during initialization is shown.
        this.getView().updateView(ENTRYENTITY_CARD);
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // 获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //申报状态
        String sbbBillStatus = (String) customParams.get("sbbBillStatus");
        //可修改权限
        boolean hasModifyPerm = (boolean) customParams.getOrDefault("hasModifyPerm", true);
        //判断禁用按钮
        if ("B".equals(sbbBillStatus) || "C".equals(sbbBillStatus) || !hasModifyPerm) {
            this.getView().setEnable(false, "contentpanel");
            this.getView().setEnable(false, "btncancel");
            this.getView().setEnable(false, "btnok");
        }
        //没有台账权限提示
        if (!hasModifyPerm) {
            this.getView().showTipNotification(ResManager.loadKDString("没有当前台账的修改权限，不能修改数据。", "WaterFundAccountDetailFormPlugin_0", "taxc-totf", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //属性名称
        String name = e.getProperty().getName();
        // Only the first change in the set is used, and its row index selects the row to update.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Recomputes the total when the adjustment changes, e.g. amount 1000 and new adjustment
        // 200 gives 1200.
        if ("adjustamount".equals(name)) {
            //调整金额新值
            BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
            //获取应征收金额
            BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
            //设置总金额
            getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //源头判断
        if (args.getSource() instanceof Donothing) {
            //操作key为save
            if ("save".equals(((Donothing) args.getSource()).getOperateKey())) {
                // 获取参数
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String orgid = (String) customParams.get("orgId");
                String serialno = (String) customParams.get("serialno");
                // Dates are parsed once and reused for the new record and for the delete filter,
                // so both refer to the same period.
                Object skssqq = DateUtils.stringToDate((String) customParams.get("startdate"));
                Object skssqz = DateUtils.stringToDate((String) customParams.get("enddate"));
                //获取分录集合数据
                DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
                List<DynamicObject> datas = new ArrayList<>();
                //分录集合数据不为空
                if (!CollectionUtils.isEmpty(entryentitycard)) {
                    //因为只有一行先拿第一行的值
                    DynamicObject cardRow = entryentitycard.get(0);
                    // A new detail object is built rather than editing a loaded one; the old
                    // records are removed by deleteDetail, so the save replaces rather than
                    // updates.
                    DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType(SUMMARY_ACCOUNT_DETAIL));
                    //流水号
                    detail.set("taxaccountserialno", cardRow.getString("serialno"));
                    //费种
                    detail.set("prepaytype", cardRow.getString("name"));
                    //应征收金额
                    detail.set("amount", cardRow.getBigDecimal("amount"));
                    //调整金额
                    detail.set("adjustamount", cardRow.getBigDecimal("adjustamount"));
                    //总金额
                    detail.set("totalamount", cardRow.getBigDecimal("totalamount"));
                    //台账说明
                    detail.set("tzsm", cardRow.getString("tzsm"));
                    //征收机关
                    detail.set("taxorg", orgid);
                    //组织
                    detail.set("org", orgid);
                    //所属期起
                    detail.set("skssqq", skssqq);
                    //所属期止
                    detail.set("skssqz", skssqz);
                    datas.add(detail);
                    //加载汇总台账数据
                    DynamicObject summaryObject = BusinessDataServiceHelper.loadSingle(customParams.get("pkid"), SUMMARY_ACCOUNT);
                    //计算更新汇总台账数据
                    WaterFundHelper.calculateAmounts(summaryObject, cardRow.getBigDecimal("totalamount"));
                    //开启事务
                    try (TXHandle h = TX.required()) {
                        // Summary save, detail delete and detail insert share one transaction; any
                        // failure marks a rollback and is rethrown wrapped, so none of the three
                        // steps persists.
                        try {
                            //保存汇总台账数据
                            SaveServiceHelper.save(new DynamicObject[]{summaryObject});
                            //删除台账明细数据
                            deleteDetail(serialno, orgid, skssqq, skssqz);
                            //保存台账明细数据
                            SaveServiceHelper.save(datas.toArray(new DynamicObject[]{}));
                        } catch (Throwable t) {
                            h.markRollback();
                            throw new RuntimeException(t);
                        }
                    }
                }
                //关闭当前页面
                this.getView().close();
            }
        }
    }

    /**
     * 删除台账明细
     *
     * @param serialno 序列号
     * @param orgId    组织ID
     * @param skssqq   申报开始日期
     * @param skssqz   申报结束日期
     */
    private void deleteDetail(String serialno, String orgId, Object skssqq, Object skssqz) {
        // Deletes every detail record matching all four conditions; orgId is parsed with
        // Long.valueOf, so a null or non-numeric organization id throws here.
        DeleteServiceHelper.delete(SUMMARY_ACCOUNT_DETAIL, new QFilter[]{
                new QFilter("skssqq", QCP.equals, skssqq)
                        .and(new QFilter("skssqz", QCP.equals, skssqz))
                        .and(new QFilter("org", QCP.equals, Long.valueOf(orgId)))
                        .and(new QFilter("taxaccountserialno", QCP.equals, serialno))
        });
    }
}
