/*
 * A modal form that previews one accrual row for a chosen organization and collection date, then
 * generates the fee account from it. afterCreateNewData takes the "orgid" custom parameter, falls
 * back to a permitted organization, sets today's date and fills the preview. propertyChanged
 * refills the preview whenever org or date changes, and beforeF7Select limits which organizations
 * can be picked. On save the tax organization is checked; if the row is flagged as already
 * generated, the user must confirm the overwrite through confirmCallBack. generateAccount runs the
 * auto-collect engine on the first entry row, notifies the parent view and writes an operation log
 * entry.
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
import kd.taxc.totf.business.declare.WhsyjsfAccountService;
import kd.taxc.totf.business.engine.impl.WhsyjsfAutoCollectEngine;

import org.apache.commons.lang.StringUtils;

/**
 * 文化事业建设费台账自动取数表单
 *
 */
public class WhsyjsfAccountAutoCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {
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
     * Compared with the entry's isgenerated value, which updateFormEntity stores as text through
     * String.valueOf.
     */
    private static final String STATUS_ISGENERATED = "true";
    private static final String BTN_SAVE = "save";
    /**
     * Matched against the confirm dialog's result value in confirmCallBack to recognize the
     * confirm button.
     */
    private static final String BTN_YES = "Yes";
    //业务领域
    private static final String APP_ID = "totf";
    private static final String TOTF_WHSYJSF_AUTOCOLLECT = "totf_whsyjsf_autocollect";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ORG, COLLECTIONDATE, BTN_SAVE);
        BasedataEdit orgF7 = this.getControl(ORG);
        // Registering this plugin is what routes org F7 lookups to beforeF7Select, where the
        // selectable organizations are restricted.
        orgF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without the parameter nothing is set, so org, date and preview all stay empty until the
        // user fills them.
        String orgId = (String) customParams.get(ORG_ID);
        if (StringUtils.isNotEmpty(orgId)) {
            // 标识可以查询哪些组织
            HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(APP_ID, TOTF_WHSYJSF_AUTOCOLLECT, "47150e89000000ac");

            // Long.valueOf throws NumberFormatException if the parameter is not numeric. The
            // passed org is kept only with all-org permission or an explicit grant for it.
            if (permOrgs.hasAllOrgPerm() || permOrgs.getHasPermOrgs().contains(Long.valueOf(orgId))) {
                getModel().setValue(ORG, Long.valueOf(orgId));
            } else {
                // Otherwise the first permitted organization is used; with no permitted
                // organization at all, org is cleared and the preview stays empty.
                if (permOrgs.getHasPermOrgs().stream().findFirst().isPresent()) {
                    getModel().setValue(ORG, permOrgs.getHasPermOrgs().get(0));
                } else {
                    getModel().setValue(ORG, null);
                }
            }
            // Collection date defaults to now; updateFormEntity is then called so the preview
            // matches these values.
            getModel().setValue(COLLECTIONDATE, new Date());
            updateFormEntity();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equals(name)) {
            // 标识可以查询哪些组织
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(APP_ID, "totf_whsyjsf_account", "47150e89000000ac");
            //先限定为税务主体组织
            evt.addCustomQFilter(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
            // Both custom filters apply together: an org must be a tax main organization and,
            // without all-org permission, also a permitted one.
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                evt.addCustomQFilter(qFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (ORG.equals(name)
                // 采集日期
                || COLLECTIONDATE.equals(name)) {
            updateFormEntity();
        }
        super.propertyChanged(args);
    }

    /**
     * 查询对应组织对应日期满足情况的文化事业建设费
     */
    private void updateFormEntity() {
        // Rows are cleared before any check, so a cleared org or date, or an empty service result,
        // leaves no stale preview row.
        getModel().deleteEntryData(ENTRYENTITY);
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        Date collectDate = (Date) getModel().getValue(COLLECTIONDATE);
        if (org == null || collectDate == null) {
            return;
        }
        Map<String, Object> map = WhsyjsfAccountService.getData(((DynamicObject) getModel().getValue(ORG)).getString("name"), org.getLong("id"), collectDate);
        // At most one row is created, since the service returns a single map.
        if (EmptyCheckUtils.isNotEmpty(map)) {
            int index = getModel().createNewEntryRow(ENTRYENTITY);
            // 组织名称
            getModel().setValue(ENTITY_ORGNAME, map.get("org"), index);
            // 税款所属期
            getModel().setValue(ENTITY_PAYPERIOD, map.get("taxlimit"), index);
            // 税款所属期起
            getModel().setValue(ENTITY_STARTDATE, map.get("startdate"), index);
            // 税款所属期止
            getModel().setValue(ENTITY_ENDDATE, map.get("enddate"), index);
            // 费率
            getModel().setValue(ENTITY_RATE, map.get("rate"), index);
            // 是否生成台账
            getModel().setValue(ENTITY_ISGENERATED, String.valueOf(map.get("isgenerated")), index);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        if (BTN_SAVE.equals(key)) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            // 校验组织是否为可用的税务组织
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "WhsyjsfAccountAutoCollectFormPlugin_1", "taxc-totf"));
                return;
            }
            // When the flag is "true" the form stays open until the user answers; otherwise the
            // account is generated and the form closes at once.
            if (STATUS_ISGENERATED.equals(getModel().getValue(ENTITY_ISGENERATED))) {
                showConfirmTips();
            } else {
                generateAccount();
                getView().close();
            }
        }
    }

    /**
     * 提示用户是否覆盖已存在的台账
     */
    private void showConfirmTips() {
        // The BTN_SAVE callback id is what confirmCallBack matches to know this dialog was
        // answered.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_SAVE, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WhsyjsfAccountAutoCollectFormPlugin_3", "taxc-totf"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "WhsyjsfAccountAutoCollectFormPlugin_4", "taxc-totf"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // Placeholders take the org name and the period start and end dates, each formatted as
        // yyyy-MM-dd.
        String msg = String.format(ResManager.loadKDString("【%1$s】【%2$s】-【%3$s】台账已存在，是否要覆盖？", "WhsyjsfAccountAutoCollectFormPlugin_5", "taxc-totf"),
                getModel().getValue(ENTITY_ORGNAME),
                DateUtils.format((Date) getModel().getValue(ENTITY_STARTDATE), "yyyy-MM-dd"),
                DateUtils.format((Date) getModel().getValue(ENTITY_ENDDATE), "yyyy-MM-dd"));
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only the confirm button proceeds; cancelling leaves the form open with nothing
        // generated.
        if (BTN_SAVE.equals(callBackId) && BTN_YES.equals(event.getResultValue())) {
            generateAccount();
            getView().close();
        }
    }

    /**
     * 生成文化事业建设费计提台账
     */
    private void generateAccount() {
        // With no preview row the method returns without any notification or log entry.
        if (getModel().getEntryEntity(ENTRYENTITY).size() <= 0) {
            return;
        }
        String msg = "";
        DynamicObject entity = getModel().getEntryEntity(ENTRYENTITY).get(0);
        String orgid = ((DynamicObject) getModel().getValue(ORG)).getString("id");
        Date startdate = entity.getDate("startdate");
        Date enddate = entity.getDate("enddate");
        // The engine gets the org id as a string and both period dates formatted by DateUtils'
        // default pattern.
        EngineModel engineModel = new EngineModel(orgid, DateUtils.format(startdate), DateUtils.format(enddate));
        // The preview row itself is handed to the engine through the model's custom map under the
        // key "entity".
        engineModel.getCustom().put("entity", entity);
        boolean isexecute = WhsyjsfAutoCollectEngine.execute(engineModel);
        // A false result is reported as missing collection rules. Messages go to the parent view
        // because this form closes right after.
        if (!isexecute) {
            msg = ResManager.loadKDString("未配置文化事业建设费的取数规则，请前往“基础设置”中配置。", "WhsyjsfAccountAutoCollectFormPlugin_6", "taxc-totf");
            getView().getParentView().showTipNotification(msg);
        }else {
            msg = ResManager.loadKDString("台账生成成功。", "WhsyjsfAccountAutoCollectFormPlugin_0", "taxc-totf");
            getView().getParentView().showSuccessNotification(msg);
        }
        String operateName = ResManager.loadKDString("文化事业建设费台账自动取数", "WhsyjsfAccountAutoCollectFormPlugin_2","taxc-totf");
        // The log entry records the same message the user was shown, whether it reports success or
        // missing rules.
        OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber(APP_ID), getView().getFormShowParameter().getFormId(), operateName,msg);
    }
}
