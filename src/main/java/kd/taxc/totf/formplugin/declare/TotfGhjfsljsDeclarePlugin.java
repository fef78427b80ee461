/*
 * Drives a declaration form for the qtsf_tysbb template: the user first picks or creates a
 * declaration (sbb) in a modal selection dialog, and only then may run toolbar actions and
 * operations. The page cache holds the state that the handlers share. It stores sbbid and
 * sbbbillno for the chosen declaration, the tax period bounds, declaredate, taxauthority, and the
 * '#'-joined zspm ids that setRequestModel passes to the preview request. Opening the form,
 * pressing bar_selectsbb or changing any field other than zspm reopens the dialog through
 * selectSbb, and closedCallBack fills the cache and shows the inner page, editable for a new
 * declaration and read-only for an existing one. A confirmed reset warns about rates whose payment
 * period does not fit the declare month, then reopens the declare page.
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
import kd.bos.form.control.events.BeforeItemClickEvent;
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

public class TotfGhjfsljsDeclarePlugin extends AbstractDeclareReportPlugin implements BeforeF7SelectListener {
    private static String ZSPM= "zspm";
    private static String DECLAREDATE= "declaredate";
    private static String ORG= "org";
    private static String TAXOFFICE= "taxoffice";
    private static String CACHEKEY_SELECTSBB = "selectsbb";
    /**
     * Static, so one list is built once in the static block and every plugin instance receives
     * that same list through its constructor.
     */
    private static List<IControlListener> controlListeners = new ArrayList<>();
    static{
        controlListeners.add(new GhjfslisOrgListener("qtsf_tysbb"));
        controlListeners.add(new GhjfslisSbrqListener());
        controlListeners.add(new GhjfslisZspmListener());
        controlListeners.add(new GhjfslisTaxofficeListener());
    }
    public TotfGhjfsljsDeclarePlugin(){
        setControlListeners(controlListeners);
    }


    @Override
    public String getTemplateType() {
        return "qtsf_tysbb";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the zspm F7 lookup to beforeF7Select below, which narrows the list to rates valid
        // for the current org, office and date.
        BasedataEdit zspmEdit = this.getControl(ZSPM);
        zspmEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public boolean initModelValue(boolean orgChange, String orgId) {
        //默认申报日期为今天
        Date declaredate = new Date();
        // The date is also cached as formatted text because setRequestModel and closedCallBack
        // read the cached string rather than the model value.
        this.getModel().setValue(DECLAREDATE,declaredate);
        this.getPageCache().put(DECLAREDATE,DateUtils.format(declaredate));

        //按组织初始化税务机关
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        // The org is dereferenced without a null check, so this path expects the org field to be
        // filled before the model is initialised.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue(TAXOFFICE, result.getData().getLong("taxoffice.id"));
            // Cached under taxauthority as a string id; setRequestModel later sends this cached
            // value as a business value on refresh.
            this.getPageCache().put("taxauthority", result.getData().getString("taxoffice.id"));
        }
        // Rate selection stays locked until setRequestModel re-enables it for an edit operation.
        this.getView().setEnable(false, ZSPM);
        // Opens the selection dialog at once, so the user has to pick or create a declaration
        // before the form is usable.
        selectSbb("click");
        return false;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        String entity = this.getView().getFormShowParameter().getFormId();
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // bar_edit reaches the base handling only with an org, a form id and a passing permission
        // check, and is cancelled otherwise. Any other item always reaches it.
        if ("bar_edit".equals(key)) {
            if (org != null && StringUtil.isNotBlank(entity)
                    && checkPermission(org.getLong("id"), "0AQ3YJ2LET+U", entity)) {
                super.beforeItemClick(evt);
            } else {
                evt.setCancel(true);
            }
        }else{
            super.beforeItemClick(evt);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        String key = evt.getItemKey();
        if("bar_selectsbb".equals(key)) {
            // Reopens the dialog with changetype click, so closing it without a choice keeps the
            // current sbbid.
            selectSbb("click");
        }else {
            //如果没有选择申报表，则先不执行后面的操作
            if(StringUtil.isBlank(this.getPageCache().get("sbbid")) && !"bar_close".equals(key)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。","TotfGhjfsljsDeclarePlugin_3", "taxc-totf", new Object[0]));
                return;
            }
            //重置操作不走通用方法
            if("bar_reset".equals(key))
                return;
            super.itemClick(evt);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Uses the same guard as itemClick: no operation runs while no declaration is chosen,
        // whatever its key.
        if(StringUtil.isBlank(this.getPageCache().get("sbbid"))){
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String key = afterDoOperationEventArgs.getOperateKey();
        // The base handling runs first, and only a recalc operation then triggers reset.
        super.afterDoOperation(afterDoOperationEventArgs);
        if("recalc".equals(key)) {
            reset();
        }
    }
    private void selectSbb(String changetype){
        // Skips the dialog when the listener check named by the zspm listener class reports
        // invalid input.
        if(isInvalidInput(GhjfslisZspmListener.class.getName()))
            return;
        Map<String,Object> customParams = new HashMap<>();
        //申报日期
        Date declaredate = (Date)this.getModel().getValue(DECLAREDATE);
        //组织
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        // An empty org or tax office is passed to the query as id 0 rather than null.
        Long orgid= org!=null?org.getLong("id"):0l;
        //税务机关
        DynamicObject taxoffice = (DynamicObject)this.getModel().getValue(TAXOFFICE);
        Long taxofficeid= taxoffice!=null?taxoffice.getLong("id"):0l;

        // Lists the declarations already held for this org, office, date and template, which the
        // dialog offers for selection.
        List<Long> sbbids = TysbServiceHelper.querySbbIds(orgid,taxofficeid,declaredate,getTemplateType());
        customParams.put("sbbids",sbbids);
        customParams.put("changetype",changetype);
        // The result comes back through closedCallBack, which matches on this same form id as the
        // action id.
        PageShowCommon.showForm(ShowType.Modal, "totf_tysb_selectsbb", this.getView(), customParams, this);
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if("totf_tysb_selectsbb".equals(actionId)) {
            Map<String, Object> returnData = (Map)evt.getReturnData();
            Object key = returnData.get("key");
            // No key means the dialog was closed without a choice; only a close that followed a
            // field change drops the old sbbid, which blocks operations until a new choice is
            // made.
            if(key ==null){
                Object changetype = returnData.get("changetype");
                if("propertyChanged".equals(changetype)) {
                    this.getPageCache().remove("sbbid");
                }
            }else if("newsbb".equals(key)) {
                //申报日期获取月初1号到月末
                Date declaredate = (Date)this.getModel().getValue(DECLAREDATE);
                // The period bounds are the first and last dates of the month that contains the
                // declare date, as the comment above describes.
                Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaredate);
                Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaredate);

                // Id and bill number are generated for totf_tysb_declare_main here, so a new
                // declaration has its number shown before any save.
                Long sbbid = DeclareServiceHelper.generateSBBId("totf_tysb_declare_main");
                String sbbbillno = DeclareServiceHelper.generateSBBNo("totf_tysb_declare_main");
                this.getModel().setValue("declarenumber", sbbbillno);

                this.getPageCache().put("sbbid", String.valueOf(sbbid));
                this.getPageCache().put("sbbbillno", sbbbillno);
                this.getPageCache().put(DECLAREDATE,DateUtils.format(declaredate));
                this.getPageCache().put("skssqq",DateUtils.format(firstDateOfMonth));
                this.getPageCache().put("skssqz",DateUtils.format(lastDateOfMonth));

                DynamicObject taxoffice = (DynamicObject)this.getModel().getValue(TAXOFFICE);
                this.getPageCache().put("taxauthority", taxoffice == null ? null : taxoffice.getString("id"));

                // A new declaration starts with no rates; clearing zspm fires
                // afterPropertyChanged, and the cached ids are emptied to match.
                this.getModel().setValue(ZSPM, null);
                this.getPageCache().put("zspmids", "");

                // Editable page for a new declaration, whereas a picked one opens read-only below.
                showInnerPage(true, "edit");
            }else if("btnok".equals(key)){
                ListSelectedRow listSelectedRow = (ListSelectedRow)returnData.get("data");
                if (listSelectedRow != null) {
                    // Unlike the new case, the period bounds come from the stored record, not from
                    // the current declare date.
                    DynamicObject object = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "totf_tysb_declare_main");

                    Date skssqq = object.getDate("skssqq");
                    Date skssqz = object.getDate("skssqz");

                    Long sbbid = object.getLong("id");
                    String sbbbillno = object.getString("billno");
                    this.getModel().setValue("declarenumber", sbbbillno);
                    // Set before setZSPM so that the zspm change it causes is consumed by
                    // afterPropertyChanged instead of opening the edit page.
                    this.getPageCache().put(CACHEKEY_SELECTSBB,"true");

                    setZSPM(sbbid);
                    // A form whose zspm changed nothing leaves the flag unused; it goes here.
                    this.getPageCache().remove(CACHEKEY_SELECTSBB);
                    // Restores the tax office saved on the declaration, looked up by its bill
                    // number.
                    setTaxoffice(object.get("billno"));

                    this.getPageCache().put("sbbid", String.valueOf(sbbid));
                    this.getPageCache().put("sbbbillno", sbbbillno);
                    this.getPageCache().put("skssqq",DateUtils.format(skssqq));
                    this.getPageCache().put("skssqz",DateUtils.format(skssqz));

                    showInnerPage(false, "read");
                }
            }
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Only the zspm lookup is handled; the three checks below stop the lookup with a tip until
        // org, declare date and tax office are all filled.
        if (ZSPM.equals(name)){
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            if(org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。","TotfGhjfsljsDeclarePlugin_0", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Date declaredate = (Date)this.getModel().getValue(DECLAREDATE);
            if(declaredate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写申报日期。","TotfGhjfsljsDeclarePlugin_1", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject taxoffice = (DynamicObject)this.getModel().getValue(TAXOFFICE);
            if(taxoffice == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写税务机关。","TotfGhjfsljsDeclarePlugin_8", "taxc-totf", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // May be null when no declaration has been chosen yet; it is passed on unchanged.
            String sbbid = this.getPageCache().get("sbbid");
            List<Long> zspmIds = TotfTyDeclare.getTaxTypeCard(sbbid,
                            org.getLong("id"),taxoffice.getLong("id"),declaredate, ZspmEnum.getZspmIdsByTemplateType(getTemplateType()));
            if (CollectionUtils.isEmpty(zspmIds)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("没有符合缴纳期限的征收品目。","TotfGhjfsljsDeclarePlugin_2", "taxc-totf", new Object[0]));
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Restricts the F7 list to exactly the returned ids.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", zspmIds));
        }
    }



    @Override
    public void afterPropertyChanged(PropertyChangedArgs args, String changetype) {
        String name = args.getProperty().getName();
        if(ZSPM.equals(name)) {
            //因为通过sbb回写zspm也会触发属性变化事件，这里特殊处理下，避免不走预览界面。
            if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get(CACHEKEY_SELECTSBB))){
                this.getPageCache().remove(CACHEKEY_SELECTSBB);
            }else {
                // A change the user makes to zspm opens the editable page for the current
                // declaration.
                showInnerPage(true, "edit");
            }
        }else if(!ZSPM.equals(name)){
            // Any other field change reopens the dialog with the caller's changetype; if it is
            // propertyChanged and the dialog closes without a choice, sbbid is dropped.
            selectSbb(changetype);
        }
    }

    protected void setRequestModel(DeclareRequestModel requestModel) {
        String operation = getPageCache().get("operation");
        // zspm is enabled only while the cached operation is edit and is disabled for read or any
        // other value.
        this.getView().setEnable("edit".equals(operation), ZSPM);
        // 参数重置
        if (requestModel.getRefresh()) {
            requestModel.addBusinessValue(DECLAREDATE, this.getPageCache().get(DECLAREDATE));
            // The business value carries the cached string id, while the extend param below
            // carries the model's numeric id, or 0 when no office is set.
            requestModel.addBusinessValue("taxoffice", this.getPageCache().get("taxauthority"));
            long taxofficeId = 0;
            DynamicObject taxofficeDyo = (DynamicObject)this.getModel().getValue(TAXOFFICE);
            if(null != taxofficeDyo){
                taxofficeId=taxofficeDyo.getLong("id");
            }
            Map<String,Object> map = new HashMap<>();
            map.put("taxauthority", taxofficeId);
            requestModel.setExtendParams(map);

            //设置预览页面对应的征收品目
            String zspmIds = this.getPageCache().get("zspmids");
            // Passes the '#'-joined cached ids, or an empty string for a new declaration, so the
            // preview shows the matching rates.
            TotfTyDeclare.setZspmMessage(requestModel, zspmIds, this.getPageCache().get("orgid"),taxofficeId,(Date)this.getModel().getValue(DECLAREDATE), this.getPageCache());
        }
    }

    @Override
    protected DynamicObject queryNsrxx(String orgId,
                                       String templateType, String startdate, String enddate) {
        // The arguments are ignored; the taxpayer record is looked up by the cached sbbid alone.
        return YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
    }

    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // The record's id is used as the sbbid and its billno to find the tax office, as in the
        // btnok branch, but without setting the selectsbb flag.
        setZSPM(nsrxx.getLong("id"));
        GhjfslisListenerHelper.showZeroDeclareTips(this.getView(),this.getModel());
        setTaxoffice(nsrxx.get("billno"));
    }

    private void setZSPM(Long sbbid){
        // Reads the rate names stored in totf_sjfzsf_dtb for this declaration; when there are
        // none, both the model and the cached zspmids are left as they were.
        DynamicObjectCollection zspmRows = QueryServiceHelper.query("totf_sjfzsf_dtb",ZSPM, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if(CollectionUtils.isNotEmpty(zspmRows)) {
            List<Long> objects = Lists.newArrayList() ;
            List<String> zspmIds = Lists.newArrayList() ;
            for(int i =0; i<zspmRows.size();i++){
                // Names are trimmed before being mapped to an id for this template; unknown names
                // are dropped, and repeated names give repeated ids.
                Long zspmid = ZspmEnum.getZspmIdByNameAndTemplateType(zspmRows.get(i).getString(ZSPM).trim(),getTemplateType()) ;
                if(zspmid!=null) {
                    objects.add(zspmid);
                    zspmIds.add(zspmid.toString()) ;
                }
            }
            this.getModel().setValue("zspm", objects.toArray());
            // For example, mapped ids 101 and 205 are cached as "101#205", the form that
            // setRequestModel sends on.
            this.getPageCache().put("zspmids", String.join("#",zspmIds));
        }
    }

    private void setTaxoffice(Object billno) {
        // Loads only the taxauthority field of the declaration with this bill number; when none is
        // found, the office is left unchanged.
        DynamicObject declareMain = BusinessDataServiceHelper.loadSingle("totf_tysb_declare_main","taxauthority",new QFilter[]{new QFilter("billno","=",billno)});
        if(declareMain != null){
            DynamicObject taxoffice = (DynamicObject)declareMain.get("taxauthority");
            this.getModel().setValue("taxoffice",taxoffice.getString("id"));
            this.getPageCache().put("taxauthority",taxoffice.getString("id"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer to the reset prompt is handled here; everything else, including a
        // reset without org or declare date, falls through to the base handler.
        if("bar_reset".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes){
            DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
            Date declaredate = (Date)this.getModel().getValue(DECLAREDATE);
            // A reset is refused while no rate is selected.
            if(CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) this.getModel().getValue(ZSPM))){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“征收品目”。","TotfGhjfsljsDeclarePlugin_7", "taxc-totf", new Object[0]));
                return;
            }
            if(org != null && declaredate != null) {
                // Rate entries are matched against the month before the declare month, while the
                // period check uses the declare month itself.
                Date date = DateUtils.addMonth(declaredate,-1);
                int month = DateUtils.getMonthOfDate(declaredate);
                //检查征收品目的缴纳期限是否变更
                TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainQtsfByOrgId(Collections.singletonList(org.getLong("id")));
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    DynamicObject taxMain = result.getData().get(0);
                    DynamicObjectCollection qtsfentity = taxMain.getDynamicObjectCollection("qtsfentity");
                    // Keeps the org's entries for the four listed rates whose effective range
                    // covers that earlier date: a start on or before it, and an end that is empty
                    // or on or after it.
                    List<DynamicObject> collect = qtsfentity.stream().filter(s -> (Lists.newArrayList(ZspmConstant.ID_DFSLJSJJ_ZPSM,ZspmConstant.ID_DWFHF_ZPSM,ZspmConstant.ID_GHCBJ_ZPSM,ZspmConstant.ID_GHJH_ZPSM).contains(s.getLong("collectrate.id")))).filter(s -> (date.compareTo(s.getDate("effectivestart"))>=0)).filter(s -> (s.getDate("effectiveend")==null||date.compareTo(s.getDate("effectiveend"))<=0)).collect(Collectors.toList());
                    for (DynamicObject object : collect) {
                        String taxperiod = object.getString("taxperiod");
                        // For example, a declare date in month 5 gives a check date in month 4; a
                        // season rate effective then warns, because 5 is not 1, 4, 7 or 10.
                        if("season".equals(taxperiod)){
                            if(month!=1&&month!=4&&month!=7&&month!=10) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的缴纳期限已改，此征收品目在申报表中会移除/增加。","TotfGhjfsljsDeclarePlugin_6", "taxc-totf", new Object[0]),object.getString("collectrate.name")));

                            }
                        }else if("halfyear".equals(taxperiod)){
                            // Half-year rates warn unless the declare month is 1 or 7.
                            if(month!=1&&month!=7) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的缴纳期限已改，此征收品目在申报表中会移除/增加。","TotfGhjfsljsDeclarePlugin_6", "taxc-totf", new Object[0]),object.getString("collectrate.name")));

                            }
                        }else if("year".equals(taxperiod)){
                            // Yearly rates warn unless the declare month is 1; a warning is shown
                            // for each matching entry, by its rate name.
                            if(month!=1) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s的缴纳期限已改，此征收品目在申报表中会移除/增加。","TotfGhjfsljsDeclarePlugin_6", "taxc-totf", new Object[0]),object.getString("collectrate.name")));
                            }
                        }
                    }
                    // The page reopens only after a successful org lookup with data; otherwise the
                    // method still returns without calling the base handler.
                    openDeclarePage(true);
                }
                return;
            }
        }
        super.confirmCallBack(e);
    }
}
