/*
 * Form plugin for a declaration report page of template type "qtsf_fsstysbb" that makes the user
 * pick or create a declaration sheet before anything else can run. On model init it sets today as
 * the declare date, fills the tax office from the org's tax main data, and opens the
 * "totf_tysb_selectsbb" picker. closedCallBack turns the picker's answer into page-cache state:
 * sbbid, bill number, period start and end, tax authority and zspm ids. That state gates toolbar
 * clicks and operations and feeds setRequestModel. A change to zspm reloads the inner page in edit
 * mode, and a change to any other field reopens the picker; the "selectsbb" cache flag lets
 * closedCallBack set zspm without triggering that reload.
 */
package kd.taxc.totf.formplugin.declare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.ZspmConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportPlugin;
import kd.taxc.totf.business.declare.tysb.TysbServiceHelper;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisListenerHelper;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisOrgListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisSbrqListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisTaxofficeListener;
import kd.taxc.totf.formplugin.declare.listener.GhjfslisZspmListener;

import org.apache.commons.collections.CollectionUtils;

public class TotfTyFsssrDeclarePlugin  extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {

    private static String ZSPM = "zspm";
    private static String DECLAREDATE = "declaredate";
    private static String ORG = "org";
    private static String TAXOFFICE = "taxoffice";
    private static String CACHEKEY_SELECTSBB = "selectsbb";
    /**
     * Static, so every plugin instance gets the same four listener objects through the
     * constructor.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();

    static {
        // The org listener is given the same template type string that getTemplateType returns.
        controlListeners.add(new GhjfslisOrgListener("qtsf_fsstysbb"));
        controlListeners.add(new GhjfslisSbrqListener());
        controlListeners.add(new GhjfslisZspmListener());
        controlListeners.add(new GhjfslisTaxofficeListener());
    }


    public TotfTyFsssrDeclarePlugin() {
        setControlListeners(controlListeners);
    }

    @Override
    public String getTemplateType() {
        return "qtsf_fsstysbb";
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks the zspm F7 so beforeF7Select can cancel it or narrow its list.
        BasedataEdit zspmEdit = this.getControl(ZSPM);
        zspmEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        Date declaredate = new Date();
        this.getModel().setValue(DECLAREDATE, declaredate);
        this.getPageCache().put("declaredate", DateUtils.format(declaredate));
        // The org is read without a null check, so this path expects an org already on the model.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        // The tax office and the cached "taxauthority" are only set when the query succeeds with
        // data; otherwise both keep their earlier values.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue(TAXOFFICE, result.getData().getLong("taxoffice.id"));
            this.getPageCache().put("taxauthority", result.getData().getString("taxoffice.id"));
        }
        //征收品目改成避免非对应的税款所属期还可编辑
        this.getView().setEnable(false, ZSPM);
        //选择申报表
        selectSbb("click");
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Every key other than bar_selectsbb needs a cached sbbid first, except bar_close, which
        // always passes the check. bar_reset is then dropped here and never reaches
        // super.itemClick.
        if (!"bar_selectsbb".equals(key)) {
            if (StringUtil.isBlank(this.getPageCache().get("sbbid")) && !"bar_close".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。","TotfGhjfsljsDeclarePlugin_3", "taxc-totf", new Object[0]));
                return;
            }
            if ("bar_reset".equals(key)) {
                return;
            }
            super.itemClick(evt);
        } else {
            // Reopens the picker with changetype "click", so closing it without a choice keeps the
            // current sheet.
            selectSbb("click");
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancels any operation while no sheet has been chosen or created.
        if (StringUtil.isBlank(this.getPageCache().get("sbbid"))) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        // super runs before the key check, so reset() follows the base handling of "recalc".
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("recalc".equals(key)) {
            reset();
        }
    }

    private void selectSbb(String changetype) {
        // Returns without opening the picker when isInvalidInput reports a problem for the zspm
        // listener.
        if(isInvalidInput(GhjfslisZspmListener.class.getName()))return;
        Map<String, Object> customParams = new HashMap<>();
        //1、获取界面参数
        Date declaredate = (Date)this.getModel().getValue(DECLAREDATE);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // A missing org or tax office is passed to the sheet query as 0.
        Long orgid = org == null ? 0L : org.getLong("id");
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        Long taxofficeid = taxoffice == null ? 0L : taxoffice.getLong("id");
        //2、获取申报表id
        List<Long> sbbids = TysbServiceHelper.querySbbIds(orgid, taxofficeid, declaredate, getTemplateType());
        customParams.put("sbbids", sbbids);
        // The picker echoes changetype back on close, which lets closedCallBack tell a
        // field-change opening apart from a click.
        customParams.put("changetype",changetype);
        //3、打开申报表表单
        PageShowCommon.showForm(ShowType.Modal, "totf_tysb_selectsbb", getView(), customParams, this);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the sheet picker's close is handled; other callbacks are ignored here.
        if ("totf_tysb_selectsbb".equals(evt.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            Object key = returnData.get("key");
            // A null key means the picker closed without either button. Only when it was opened by
            // a property change is sbbid dropped, which blocks toolbar items and operations until
            // a sheet is picked again.
            if (key == null) {
                Object changetype= returnData.get("changetype");
                if("propertyChanged".equals(changetype)){
                    getPageCache().remove("sbbid");
                }
            } else if ("newsbb".equals(key)) {
                //创建申报表;设置申报表编号、申报表id、所属期起、所属期止
                Date declaredate = (Date) this.getModel().getValue("declaredate");
                // The new sheet's period is the month that contains the declare date, cached as
                // skssqq and skssqz.
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaredate);
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaredate);
                // The id and bill number are generated against the totf_tysb_declare_main entity
                // and kept only in the model and page cache here.
                Long sbbid = DeclareServiceHelper.generateSBBId("totf_tysb_declare_main");
                String sbbbillno = DeclareServiceHelper.generateSBBNo("totf_tysb_declare_main");
                //设置申报表编号
                this.getModel().setValue("declarenumber", sbbbillno);
                this.getPageCache().put("sbbid", String.valueOf(sbbid));
                this.getPageCache().put("sbbbillno", sbbbillno);
                this.getPageCache().put("declaredate", DateUtils.format(declaredate));
                this.getPageCache().put("skssqq", DateUtils.format(firstDateOfMonth));
                this.getPageCache().put("skssqz", DateUtils.format(lastDateOfMonth));
                DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
                // Without a tax office, none is cached.
                this.getPageCache().put("taxauthority", taxoffice == null ? null : taxoffice.getString("id"));

                // A new sheet starts with no levy items, and the cached id list is emptied to
                // match.
                this.getModel().setValue(ZSPM, null);
                this.getPageCache().put("zspmids", "");
                // Shows the inner page as a new sheet in edit mode.
                showInnerPage(true, "edit");

            } else if ("btnok".equals(key)) {
                //获取申报表信息;设置申报表编号、申报表id、所属期起、所属期止
                ListSelectedRow listSelectedRow = (ListSelectedRow) returnData.get("data");
                // A btnok result without a row changes nothing.
                if (listSelectedRow != null) {
                    // Loads the full chosen sheet by the selected row's primary key to read its
                    // period, id and bill number.
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "totf_tysb_declare_main");
                    Date skssqq = object.getDate("skssqq");
                    Date skssqz = object.getDate("skssqz");
                    Long sbbid = object.getLong("id");
                    String sbbbillno = object.getString("billno");
                    this.getModel().setValue("declarenumber", sbbbillno);
                    // The flag must be set before setZSPM. The zspm change it causes then skips
                    // reloading the inner page in edit mode. The flag is used up by that change, or
                    // dropped after setZSPM when it changed nothing.
                    this.getPageCache().put(CACHEKEY_SELECTSBB, "true");
                    setZSPM(sbbid);
                    this.getPageCache().remove(CACHEKEY_SELECTSBB);
                    // Looks the tax office up again from the saved sheet by its bill number.
                    setTaxoffice(object.get("billno"));
                    this.getPageCache().put("sbbid", String.valueOf(sbbid));
                    this.getPageCache().put("sbbbillno", sbbbillno);
                    this.getPageCache().put("skssqq", DateUtils.format(skssqq));
                    this.getPageCache().put("skssqz", DateUtils.format(skssqz));
                    //更新为申报表页面
                    showInnerPage(false, "read");
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The checks run in order: org, then declare date, then tax office. The first one missing
        // shows its tip and cancels the F7.
        if (ZSPM.equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "TotfTyFsssrDeclarePlugin_0", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Date declaredate = (Date) this.getModel().getValue(DECLAREDATE);
            if (declaredate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写申报日期。", "TotfTyFsssrDeclarePlugin_1", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
            if (taxoffice == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写税务机关。", "TotfTyFsssrDeclarePlugin_5", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }


            // May be null when no sheet has been picked; it is passed on as it is.
            String sbbid = this.getPageCache().get("sbbid");
            // Candidate levy items are limited to the ids ZspmEnum gives for this template type,
            // then narrowed by sheet, org, tax office and declare date.
            List<Long> zspmIds = TotfTyDeclare.getTaxTypeCard(sbbid, org.getLong("id"), taxoffice.getLong("id"), declaredate, ZspmEnum.getZspmIdsByTemplateType(getTemplateType()));
            if (CollectionUtils.isEmpty(zspmIds)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("没有符合缴纳期限的征收品目。", "TotfTyFsssrDeclarePlugin_2", "taxc-totf", new Object[0]));
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The F7 list shows only the ids that passed, for example only 101 and 102 if
            // getTaxTypeCard returns those two.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", zspmIds));
        }
    }


    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        String name = args.getProperty().getName();
        if (ZSPM.equals(name)) {
            //征收品目修改时，判断是否为选择申报表，并且是否已加载申报单据
            if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get(CACHEKEY_SELECTSBB))){
                this.getPageCache().remove(CACHEKEY_SELECTSBB);
            }else {
                showInnerPage(true, "edit");
            }
        }else {
            // Any other field change, such as org, declare date or tax office, reopens the picker
            // with the change type the base class passes in.
            selectSbb(changetype);
        }
    }




    @Override
    protected void setRequestModel(DeclareRequestModel requestModel) {
        String operation = this.getPageCache().get("operation");
        //仅编辑状态可修改征收品目
        this.getView().setEnable("edit".equals(operation), ZSPM);
        // Business values and extend params are added only for refresh requests.
        if(requestModel.getRefresh()){
            requestModel.addBusinessValue(DECLAREDATE, this.getPageCache().get(DECLAREDATE));
            requestModel.addBusinessValue("taxoffice", this.getPageCache().get("taxauthority"));
            // The extend param carries the tax office as a long id, 0 when none is set. The
            // business value above carries the cached string instead.
            long taxofficeId = 0L;
            DynamicObject taxofficeDyo = (DynamicObject) this.getModel().getValue(TAXOFFICE);
            if(null != taxofficeDyo){
                taxofficeId = taxofficeDyo.getLong("id");
            }
            Map<String, Object> map = new HashMap<>();
            map.put("taxauthority",taxofficeId);
            requestModel.setExtendParams(map);
            // The zspm ids are passed as the '#'-joined string cached by setZSPM or by
            // closedCallBack.
            TotfTyDeclare.setZspmMessage(requestModel,this.getPageCache().get("zspmids"), this.getPageCache().get("orgid"), taxofficeId, (Date)this.getModel().getValue(DECLAREDATE), this.getPageCache());
        }
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId, String templateType, String startdate, String enddate) {
        // The org, template type and date arguments are not used; the lookup goes only by the
        // cached sbbid.
        return YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
    }

    @Override
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // When the page is opened from a link, the nsrxx row's id and billno are used as the sheet
        // id and bill number to restore zspm and the tax office.
        setZSPM(nsrxx.getLong("id"));
        GhjfslisListenerHelper.showZeroDeclareTips(getView(), getModel());
        setTaxoffice(nsrxx.get("billno"));
    }

    private void setZSPM(Long sbbid) {

        // Reads the zspm text column of totf_sjfzsf_dtb rows that belong to this sheet.
        DynamicObjectCollection zspmRows = QueryServiceHelper.query("totf_sjfzsf_dtb", ZSPM, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        // With no rows, the model value and the cached "zspmids" keep their earlier values.
        if (CollectionUtils.isNotEmpty(zspmRows)) {
            List<Long> objects = Lists.newArrayList();
            List<String> zspmIds = Lists.newArrayList();
            for (int i = 0; i<zspmRows.size(); i++) {
                // Each name is trimmed and mapped to an id for this template type. Names with no
                // match are skipped, and duplicates are not removed.
                Long zspmid = ZspmEnum.getZspmIdByNameAndTemplateType(zspmRows.get(i).getString(ZSPM).trim(),getTemplateType());
                if (zspmid != null) {
                    objects.add(zspmid);
                    zspmIds.add(zspmid.toString());
                }
            }
            this.getModel().setValue(ZSPM, objects.toArray());
            // For example, ids 101 and 102 are cached as "101#102".
            this.getPageCache().put("zspmids", String.join("#", zspmIds));
        }
    }

    /**设置税务机关 */
    private void setTaxoffice(Object billno) {
        // Loads only the taxauthority field of the sheet whose billno matches.
        DynamicObject declareMain = BusinessDataServiceHelper.loadSingle("totf_tysb_declare_main", "taxauthority", new QFilter[]{new QFilter("billno", "=", billno)});
        // With no matching sheet, the tax office on the model and in the cache is left unchanged.
        if (declareMain != null) {
            DynamicObject taxoffice = (DynamicObject) declareMain.get("taxauthority");
            this.getModel().setValue(TAXOFFICE, taxoffice.getString("id"));
            this.getPageCache().put("taxauthority", taxoffice.getString("id"));
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a confirmed "Yes" on the bar_reset message box takes this path; everything else
        // goes straight to super.
        if ("bar_reset".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {

            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            Date declaredate =(Date) this.getModel().getValue(DECLAREDATE);
            MulBasedataDynamicObjectCollection zspmdycol = (MulBasedataDynamicObjectCollection) this.getModel().getValue(ZSPM);
            // Without levy items the reset stops with a tip and super is not called.
            if(CollectionUtils.isEmpty(zspmdycol)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“征收品目”。", "TotfTyFsssrDeclarePlugin_3", "taxc-totf", new Object[0]));
                return;
            }
            if (org == null || declaredate == null) {
             super.confirmCallBack(e);
                return;
            }
            // The date one month before the declare date is used to choose which tax main rows are
            // in effect. The declare date's month drives the period checks below.
            Date date = DateUtils.addMonth(declaredate, -1);
            int month = DateUtils.getMonthOfDate(declaredate);

            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                // Only the first tax main record returned for the org is checked.
                DynamicObject taxMain = result.getData().get(0);
                DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");

                // Keeps rows whose collect rate is one of the two ZspmConstant ids and whose
                // effective window contains that earlier date. A null effectiveend counts as
                // open-ended.
                List<DynamicObject> collect = qtsfentity.stream()
                        .filter(s -> Lists.newArrayList(ZspmConstant.ID_CZLJCLF_ZPSM, ZspmConstant.ID_DFSLJSJJ_ZPSM).contains(s.getLong("collectrate.id")))
                        .filter(s -> date.compareTo(s.getDate("effectivestart")) >= 0)
                        .filter(s -> s.getDate("effectiveend") == null || date.compareTo(s.getDate("effectiveend")) <= 0)
                        .collect(Collectors.toList());

                // Shows one tip per kept row whose period does not start in the declare month.
                // Season rows are fine only in months 1, 4, 7 and 10, halfyear rows only in 1 and
                // 7, and year rows only in 1. Other taxperiod values never show a tip; for
                // example, month 5 warns for all three period types.
                for (DynamicObject object : collect) {
                    String taxperiod = object.getString("taxperiod");
                    if ("season".equals(taxperiod)) {
                        if (!(month == 1 || month == 4 || month == 7 || month == 10)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的缴纳期限已改，此征收品目在申报表中会移除/增加",
                                    "TotfTyFsssrDeclarePlugin_4", "taxc-totf", new Object[0]), object.getString("collectrate.name")));
                        }
                    } else if ("halfyear".equals(taxperiod)) {
                        if (!(month == 1 || month == 7)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的缴纳期限已改，此征收品目在申报表中会移除/增加",
                                    "TotfTyFsssrDeclarePlugin_4", "taxc-totf", new Object[0]), object.getString("collectrate.name")));
                        }
                    } else if ("year".equals(taxperiod)) {
                        if (!(month == 1)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的缴纳期限已改，此征收品目在申报表中会移除/增加",
                                    "TotfTyFsssrDeclarePlugin_4", "taxc-totf", new Object[0]), object.getString("collectrate.name")));
                        }
                    }
                }
                // When tax main data is found, the declare page is reopened here and
                // super.confirmCallBack is skipped.
                openDeclarePage(true);
                return;
            }
        }
        super.confirmCallBack(e);
    }


}
