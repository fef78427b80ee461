/*
 * Builds the parameter map for one organisation's ledger record of this levy. The org's tax main
 * data is read, and only its "qtsfentity" rows whose collection-rate number is "0096" are kept.
 * The first of these that covers the month before the given date is picked, and its tax period
 * gives the start and end of the filing period. The map returns that period with the org name,
 * period type, rate and whether a "totf_whsyjsf_account" record already exists.
 */
package kd.taxc.totf.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WhsyjsfAccountService {
	
	private static Log logger = LogFactory.getLog(WhsyjsfAccountService.class);
	private static final String TOTF_WHSYJSF_ACCOUNT = "totf_whsyjsf_account";

	/**
	 * Only the first main-data record is examined. An unsuccessful or empty result gives an empty
	 * list, never null.
	 */
	private static List<DynamicObject> getTaxCard(Long orgid) {
		TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper
				.queryTaxcMainQtsfByOrgId(Collections.singletonList(orgid));
		if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
			DynamicObject taxcMain = result.getData().get(0);
			return taxcMain.getDynamicObjectCollection("qtsfentity").stream()
					.filter(d -> "0096".equals(d.getString("collectrate.number"))).collect(Collectors.toList());
		}
		return new ArrayList<>();
	}

	public static Map<String, Object> getData(String orgname, Long orgid, Date date) {
		HashMap<String, Object> map = new HashMap<>();

		List<DynamicObject> cards = WhsyjsfAccountService.getTaxCard(orgid);

		// For example, a date in March gives the first day of February.
		Date premonth = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(date), -1);
		// A row matches when it starts exactly on that day or DateUtils.isEffectiveDate places the
		// day within its effective range. When several rows match, the entry order decides which
		// one is used.
		Optional<DynamicObject> card = cards.stream().filter(e -> {
			if (premonth.equals(e.getDate("effectivestart"))) {
				return true;
			} else {
				return DateUtils.isEffectiveDate(premonth, e.getDate("effectivestart"), e.getDate("effectiveend"));
			}
		}).findFirst();
		// With no matching row, or no period map, the returned map is empty and callers get no
		// keys at all.
		if (card.isPresent()) {
			DynamicObject dynamicObject = card.get();
			String taxlimit = dynamicObject.getString("taxperiod");
			// The period is derived from the original date, not from the previous month that was
			// used to pick the row.
			Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(date, taxlimit);
			if (skssqzMap != null) {
				Date startdate = skssqzMap.get("skssqq");
				Date enddate = skssqzMap.get("skssqz");
				logger.info(
						"文化事业建设费台账服务插件==taxlimit:{} == startdate:{} == enddate:{} == date:{} == premonth:{} == card:{}",
						taxlimit, startdate, enddate, date, premonth, cards.size());
				map.put("org", orgname);
				map.put("taxlimit", taxlimit);
				map.put("startdate", startdate);
				map.put("enddate", DateUtils.getDayFirst(enddate));
				map.put("rate", dynamicObject.get("amountrate"));
				map.put("isgenerated", WhsyjsfAccountService.hasAccount(orgid, startdate, enddate));
			}
		}
		return map;
	}

	/**
	 * The end date is normalised with DateUtils.getDayFirst, as getData does for its "enddate"
	 * value. This keeps the existence check on the same form of end date that the caller receives.
	 */
	private static Boolean hasAccount(Long orgid, Date startdate, Date enddate) {
		QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
		QFilter startFilter = new QFilter("startdate", QCP.equals, startdate);
		QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.getDayFirst(enddate));
		return QueryServiceHelper.exists(TOTF_WHSYJSF_ACCOUNT, new QFilter[] { orgFilter, startFilter, endFilter });
	}
}
