/*
 * Lets a user pick a tax organization and a collection date, shows at most one entry row
 * describing the water fund period found for them, and on save runs the auto-collect engine to
 * build the ledger. The org and date are seeded from the show parameters in afterCreateNewData,
 * and updateFormEntity rebuilds the grid whenever either of them changes. On save the org is
 * checked first. If the row is marked as already generated, the user must confirm an overwrite
 * before generateAccount runs; otherwise generation runs at once. The form closes after
 * generation. The org picker only offers tax main orgs the user has permission for.
 */
package kd.taxc.totf.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.DevprotalBizAppUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.totf.business.declare.WaterFundAccountService;
import kd.taxc.totf.business.engine.impl.WaterFundAutoCollectEngine;
import kd.taxc.totf.business.zerodeclare.ZeroDeclareHelper;

import org.apache.commons.lang.StringUtils;

public class WaterFundAutoCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    private static final String ORG = "org";
    private static final String ORG_ID = "orgid";
    private static final String COLLECTIONDATE = "collectiondate";
    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTITY_ORGNAME = "orgname";
    private static final String ENTITY_PAYPERIOD = "payperiod";
    private static final String ENTITY_STARTDATE = "startdate";
    private static final String ENTITY_ENDDATE = "enddate";
    private static final String ENTITY_RATE = "rate";
    private static final String ENTITY_ISGENERATED = "isgenerated";
    /**
     * Compared with the row's isgenerated value, which updateFormEntity stores through
     * String.valueOf, so a Boolean true becomes "true" and a null becomes "null".
     */
    private static final String STATUS_ISGENERATED = "true";
    private static final String BTN_SAVE = "save";
    /**
     * Matched against MessageBoxClosedEvent.getResultValue() in confirmCallBack; any other result,
     * such as cancel, generates nothing.
     */
    private static final String BTN_YES = "Yes";
    private static final String APP_ID = "totf";
    private static final String TOTF_WAFUND_AUTOCOLLECT = "totf_wafund_autocollect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ORG, COLLECTIONDATE, BTN_SAVE);
        // The plugin registers itself, so beforeF7Select below receives the org picker's events.
        BasedataEdit orgF7 = this.getControl(ORG);
        orgF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org id arrives as text; when it is absent or empty nothing is seeded, and the form
        // opens with no org, no date and an empty grid. Long.valueOf needs a numeric string.
        String orgIdText = (String)customParams.get(ORG_ID);
        if (StringUtils.isNotEmpty(orgIdText)) {
            //获取有权限组织至
            HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(APP_ID, TOTF_WAFUND_AUTOCOLLECT, "47150e89000000ac");
            // A user without all-org permission whose requested org is not among their permitted
            // orgs falls back to the first permitted org, or to no org if there are none.
            if (!permOrgs.hasAllOrgPerm() && !permOrgs.getHasPermOrgs().contains(Long.valueOf(orgIdText))) {
                if (permOrgs.getHasPermOrgs().stream().findFirst().isPresent()) {
                    this.getModel().setValue(ORG, permOrgs.getHasPermOrgs().get(0));
                } else {
                    this.getModel().setValue(ORG, null);
                }

            } else {
                this.getModel().setValue(ORG, Long.valueOf(orgIdText));
            }
            // Defaults the date to today, then builds the grid explicitly once both values are in
            // place.
            this.getModel().setValue(COLLECTIONDATE, new Date());
            this.updateFormEntity();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equals(name)) {
            //获取有权限组织至
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(APP_ID, "totf_water_fund", "47150e89000000ac");
            // Filters added here accumulate: the first limits choices to tax main orgs, and the
            // second further limits them to permitted orgs unless the user holds all-org
            // permission.
            evt.addCustomQFilter(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                evt.addCustomQFilter(qFilter);
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if (ORG.equals(name) || COLLECTIONDATE.equals(name)) {
            this.updateFormEntity();
        }
    }

    private void updateFormEntity() {
        // The grid is cleared before any check, so each early return below leaves it empty rather
        // than keeping a stale row from the previous org or date; generateAccount then finds no
        // row and does nothing.
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObject org = (DynamicObject)getModel().getValue(ORG);
        Date collectDate = (Date)getModel().getValue(COLLECTIONDATE);
        if (org == null) {
            return;
        }
        if (collectDate == null) {
            return;
        }
        // If the org fails this check for the date, the grid stays empty.
        boolean isValidOrg = ZeroDeclareHelper.checkOrg(this.getView(), org, collectDate);
        if (!isValidOrg) {
            return;
        }
        // The service map is read by fixed keys: "org" fills the org name, "taxlimit" fills the
        // pay period, and the rest use the column names. An empty map adds no row, so the grid
        // holds at most one row.
        Map<String, Object> map = WaterFundAccountService.getData(((DynamicObject)this.getModel().getValue(ORG)).getString("name"), org.getLong("id"), collectDate);
        if (EmptyCheckUtils.isNotEmpty(map)) {
            int index = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue(ENTITY_ORGNAME, map.get(ORG), index);
            this.getModel().setValue(ENTITY_PAYPERIOD, map.get("taxlimit"), index);
            this.getModel().setValue(ENTITY_STARTDATE, map.get(ENTITY_STARTDATE), index);
            this.getModel().setValue(ENTITY_ENDDATE, map.get(ENTITY_ENDDATE), index);
            this.getModel().setValue(ENTITY_RATE, map.get(ENTITY_RATE), index);
            this.getModel().setValue(ENTITY_ISGENERATED, String.valueOf(map.get(ENTITY_ISGENERATED)), index);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (BTN_SAVE.equals(key)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            //判断所选组织是否为废弃或未审核
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WaterFundAutoCollectFormPlugin_4", "taxc-totf", new Object[0]));
                return;
            }
            // An already generated ledger needs an overwrite confirmation first; otherwise the
            // ledger is generated and the form closes at once.
            if (STATUS_ISGENERATED.equals(this.getModel().getValue(ENTITY_ISGENERATED))) {
                this.showConfirmTips();
            } else {
                this.generateAccount();
                this.getView().close();
            }
        }
    }

    private void showConfirmTips() {
        // The callback id BTN_SAVE is what confirmCallBack checks before generating.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_SAVE, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WaterFundAutoCollectFormPlugin_1", "taxc-totf", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "WaterFundAutoCollectFormPlugin_2", "taxc-totf", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // Fills the message with the row's org name and its start and end dates in yyyy-MM-dd
        // form.
        String msg = String.format(ResManager.loadKDString("【%1$s】【%2$s】-【%3$s】台账已存在，是否要覆盖？", "WaterFundAutoCollectFormPlugin_3", "taxc-totf", new Object[0]), this.getModel().getValue(ENTITY_ORGNAME), DateUtils.format((Date)this.getModel().getValue(ENTITY_STARTDATE), "yyyy-MM-dd"), DateUtils.format((Date)this.getModel().getValue(ENTITY_ENDDATE), "yyyy-MM-dd"));
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if (BTN_SAVE.equals(callBackId) && BTN_YES.equals(event.getResultValue())) {
            this.generateAccount();
            this.getView().close();
        }
    }

    private void generateAccount() {
        // With no entry row there is nothing to generate, and the caller still closes the form.
        if (this.getModel().getEntryEntity(ENTRYENTITY).size() <= 0) {
            return;
        }
        String msg = ResManager.loadKDString("台账生成成功", "WaterFundAutoCollectFormPlugin_5", "taxc-totf", new Object[0]);
        // Only the first row is used, which is the single row updateFormEntity creates.
        DynamicObject entity = this.getModel().getEntryEntity(ENTRYENTITY).get(0);
        String orgid = ((DynamicObject)this.getModel().getValue(ORG)).getString("id");
        Date startdate = entity.getDate(ENTITY_STARTDATE);
        Date enddate = entity.getDate(ENTITY_ENDDATE);
        // The engine takes the org id as a string and the row's formatted dates, and the whole
        // entry row is passed through the custom map under "entity".
        EngineModel engineModel = new EngineModel(orgid, DateUtils.format(startdate), DateUtils.format(enddate));
        engineModel.getCustom().put("entity", entity);
        WaterFundAutoCollectEngine.execute(engineModel);
        // Shown only once the engine has run. The message goes to the parent view because this
        // form closes straight after generation.
        this.getView().getParentView().showSuccessNotification(msg);
        String operateName = ResManager.loadKDString("水利建设基金台账自动取数", "WaterFundAutoCollectFormPlugin_6", "taxc-totf", new Object[0]);
        // Records the operation and its success message against the totf app and this form's id.
        OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber(APP_ID), this.getView().getFormShowParameter().getFormId(), operateName, msg);
    }

}
