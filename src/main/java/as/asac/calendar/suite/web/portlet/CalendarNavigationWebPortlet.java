/*
 * Serves JSON to a navigation calendar through two resource IDs. "dayCalendarBookings" returns the
 * bookings of one local day, each with a detail URL, and "calendarRenderingRules" returns
 * rendering rules for a time range. Both handlers build the same category filter from portlet
 * preferences: either every category of the chosen vocabularies or an inline comma-separated list.
 * Both also widen the allowed workflow statuses for group admins. The filtered search itself runs
 * in CalendarBookingCustomSearcher or CalendarUtil; this class gathers the parameters and writes
 * the result.
 */
package as.asac.calendar.suite.web.portlet;

import as.asac.calendar.suite.service.search.CalendarBookingCustomSearcher;
import as.asac.calendar.suite.service.util.CalendarUtil;
import as.asac.calendar.suite.web.util.ADTUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.workflow.constants.CalendarBookingWorkflowConstants;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.ReadOnlyException;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ValidatorException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osgi.service.component.annotations.Component;

/**
 * The supported public render parameters let this portlet read values such as time, categoryId and
 * tag that other portlets on the page set, without its own namespace.
 */
@Component(
	immediate = true,
	property = {

			"com.liferay.portlet.display-category=root//Asac//calendar",
			"com.liferay.portlet.instanceable=true",
			"com.liferay.portlet.css-class-wrapper=calendar-navigation-portlet",
			"com.liferay.portlet.header-portlet-css=/css/navigation.css",
			"javax.portlet.init-param.template-path=/",
			"javax.portlet.init-param.view-template=/html/navigation/view.jsp",
			"javax.portlet.name=as_asac_calendar_suite_CalendarNavigation",
			"javax.portlet.resource-bundle=content.Language",
			"javax.portlet.security-role-ref=power-user,user",
			"javax.portlet.supported-public-render-parameter=calendarBookingId",
			"javax.portlet.supported-public-render-parameter=time",
			"javax.portlet.supported-public-render-parameter=calendarPath",
			"javax.portlet.supported-public-render-parameter=searchText",
			"javax.portlet.supported-public-render-parameter=categoryId",
			"javax.portlet.supported-public-render-parameter=categoryIds",
			"javax.portlet.supported-public-render-parameter=startDate",
			"javax.portlet.supported-public-render-parameter=endDate",
			"javax.portlet.supported-public-render-parameter=tag",
			"javax.portlet.supported-public-render-parameter=navigationPath",
			"javax.portlet.version=3.0"
	},
	service = Portlet.class
)
public class CalendarNavigationWebPortlet extends MVCPortlet {

	private static final Log _log = LogFactoryUtil.getLog(CalendarNavigationWebPortlet.class);
	
	// Each ID is tested separately, and an unrecognised ID writes nothing, leaving an empty
	// response. Any exception, including a malformed vocabulary ID, reaches the client as a
	// PortletException.
	@Override
	public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws PortletException {

		try {
			String resourceID = resourceRequest.getResourceID();
			if(resourceID.equals("calendarRenderingRules")) {
				serveCalendarRenderingRules(resourceRequest, resourceResponse);
			}
			if(resourceID.equals("dayCalendarBookings")) {
				serveDayCalendarBookings(resourceRequest, resourceResponse);
			}
			
			
		}
		catch (Exception e) {
			throw new PortletException(e);
			
		}

	}

	// Answers with a JSON array of bookings between local midnight and the last millisecond of the
	// day that contains the "time" parameter.
	protected void serveDayCalendarBookings(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws IOException, PortalException {
		_log.debug("serveCalendarRenderingRules");
		ThemeDisplay themeDisplay = 
				(ThemeDisplay)resourceRequest.getAttribute(
					WebKeys.THEME_DISPLAY);
		
		long time = ParamUtil.getLong(
				resourceRequest, "time");
		// Builds the day in the user's zone: the instant in "time" is placed in the theme
		// display's zone and cut to 00:00. So 14:30 local time on some day becomes 00:00 of that
		// same local day, and a missing "time" reads as 0, the epoch.
		DateTime startDateTime = new DateTime().withZone(
				DateTimeZone.forTimeZone(
						themeDisplay.getTimeZone()))
				.withMillis(time)
				.withMillisOfDay(0);
		
		// The upper bound is the last millisecond of the same local day, so the range covers the
		// whole day.
		DateTime endDateTime = startDateTime.withTime(23,59, 59, 999);
		
		long[] calendarIds = ParamUtil.getLongValues(
				resourceRequest, "calendarIds");
		
		long categoryId = ParamUtil.getLong(
				resourceRequest, "categoryId");
		
		long assetTagId = ParamUtil.getLong(resourceRequest,
				"assetTagId");
		
		if(_log.isDebugEnabled()) {
			_log.debug("time: " + time);
		}

		// Non-admins only see approved bookings.
		int[] statuses = new int[] {WorkflowConstants.STATUS_APPROVED};

		// Group admins also see bookings in other statuses
		if(themeDisplay.getPermissionChecker().isGroupAdmin(
				themeDisplay.getScopeGroupId())){
			statuses = new int[] {WorkflowConstants.STATUS_APPROVED, CalendarBookingWorkflowConstants.STATUS_MAYBE, WorkflowConstants.STATUS_PENDING};
		}
	
		PortletPreferences preferences = 
				resourceRequest.getPreferences();
		
		// Filled by at most one of the two branches below, since the preference can equal only one
		// of the two values; any other value leaves it empty.
		String[]  categoryIds = new String[0];

		String preferencesFilterCategoriesBy = preferences.getValue("filterCategoriesBy", StringPool.BLANK);
		String assetNotAnyCategoryIds = preferences.getValue("assetNotAnyCategoryIds", StringPool.BLANK);

		_log.debug("preferencesFilterCategoriesBy: " + preferencesFilterCategoriesBy);

		if("importInlineVocabulary".equalsIgnoreCase(preferencesFilterCategoriesBy)) {
			// Every category of each selected vocabulary is appended as a string. Long.parseLong
			// throws on a non-numeric entry, which serveResource turns into a PortletException.
			String[] vocabulariesIds = preferences.getValues("vocabulariesIds", new String[0]);
			if(_log.isDebugEnabled())
				_log.debug("vocabulariesIds: " + ListUtil.toList(vocabulariesIds));
			for (String voc : vocabulariesIds) {
				_log.debug("voc: " + voc);
				
				List<AssetCategory> vocabularyCategories = 
						AssetCategoryLocalServiceUtil.
							getVocabularyCategories(
									Long.parseLong(voc), 
									QueryUtil.ALL_POS, 
									QueryUtil.ALL_POS, null);
				
				for (AssetCategory assetCategory : vocabularyCategories) {
					_log.debug("assetCategory: " + assetCategory);
					categoryIds = ArrayUtil.append(categoryIds, String.valueOf(assetCategory.getCategoryId()));
				}
			}
		}
		
		if("importInlineCategory".equalsIgnoreCase(preferencesFilterCategoriesBy)) {
			String preferencesImportInlineCategories = preferences.getValue("importInlineCategories", StringPool.BLANK);
			
			// Splits on commas and skips blank pieces, so "12,,34" yields "12" and "34".
			for (String catId : StringUtil.split(preferencesImportInlineCategories)) {
				if(Validator.isNotNull(catId)) {
					categoryIds = ArrayUtil.append(categoryIds, catId);
				}
			}
		}

		// No preset tag list is used here; only the single assetTagId from the request narrows the
		// results by tag.
		long[] assetTagIds = new long[0];
		
		// The search is limited to the current scope group and the requested calendars. Start and
		// end are the epoch milliseconds of the day built above.
		List<CalendarBooking> calendarBookings = CalendarBookingCustomSearcher.search(
				themeDisplay.getCompanyId(), 
				new long[] { themeDisplay.getScopeGroupId() }, calendarIds, new long[0], 
				-1L, 
				null, startDateTime.getMillis(), 
				endDateTime.getMillis(), 
				true, 
				statuses, 
				categoryIds, 
				categoryId,
				false,
				assetNotAnyCategoryIds,
				assetTagIds,
				assetTagId,
				false,
				null);

		
		if(_log.isDebugEnabled()) {
			_log.debug("calendarBookings: " + calendarBookings);
		}
		
		JSONArray jsonArray = 
				CalendarUtil.toCalendarBookingsJSONArray(
						themeDisplay, 
						calendarBookings, 
						themeDisplay.getTimeZone());
		
		int total = jsonArray.length();
		
		// Adds a "detailURL" to each object, built from its calendarBookingId, before the array is
		// written.
		for (int index = 0; index < total; index++) {
			JSONObject jsonObject = jsonArray.getJSONObject(index);
			jsonObject.put("detailURL", 
					ADTUtil.INSTANCE.getDisplayDetailURLString(
							jsonObject.getLong("calendarBookingId"), 
							themeDisplay,
							resourceRequest));
		}
		
		writeJSON(resourceRequest, resourceResponse, jsonArray);
		
	}

	// Returns a JSON object of rendering rules for the requested calendars between startTime and
	// endTime. The rules are filtered by the preference categories, the preset tag IDs, and the
	// request's category and tag.
	protected void serveCalendarRenderingRules(ResourceRequest resourceRequest, ResourceResponse resourceResponse)
			throws Exception {
		ThemeDisplay themeDisplay = (ThemeDisplay)resourceRequest.getAttribute(
				WebKeys.THEME_DISPLAY);
		_log.debug("serveCalendarRenderingRules");
		PortletPreferences preferences = resourceRequest.getPreferences();
		String[]  categoryIds = new String[0];

		String preferencesFilterCategoriesBy = preferences.getValue("filterCategoriesBy", StringPool.BLANK);
		
		_log.debug("preferencesFilterCategoriesBy: " + preferencesFilterCategoriesBy);

		if("importInlineVocabulary".equalsIgnoreCase(preferencesFilterCategoriesBy)) {
			String[] vocabulariesIds = preferences.getValues("vocabulariesIds", new String[0]);
			_log.debug("vocabulariesIds: " + ListUtil.toList(vocabulariesIds));

			for (String voc : vocabulariesIds) {
				_log.debug("voc: " + voc);
				
				List<AssetCategory> vocabularyCategories = 
						AssetCategoryLocalServiceUtil.
							getVocabularyCategories(
									Long.parseLong(voc), 
									QueryUtil.ALL_POS, 
									QueryUtil.ALL_POS, null);
				
				for (AssetCategory assetCategory : vocabularyCategories) {
					_log.debug("assetCategory: " + assetCategory);
					categoryIds = ArrayUtil.append(categoryIds, String.valueOf(assetCategory.getCategoryId()));
				}


			}
		}
		
		if("importInlineCategory".equalsIgnoreCase(preferencesFilterCategoriesBy)) {
			String preferencesImportInlineCategories = preferences.getValue("importInlineCategories", StringPool.BLANK);
			
			for (String catId : StringUtil.split(preferencesImportInlineCategories)) {
				if(Validator.isNotNull(catId)) {
					categoryIds = ArrayUtil.append(categoryIds, catId);
				}
			}
		}

		_log.debug("categoryIds: " + ListUtil.toList(categoryIds));

		String assetTagNames = preferences.getValue("assetTagNames", StringPool.BLANK);
		
		// Stays null when no "assetTagIds" preference exists and otherwise holds the parsed
		// comma-separated IDs; both forms go to CalendarUtil unchanged.
		long[] assetTagIds = null;
		
		String assetTagIdsStr = preferences.getValue("assetTagIds",null);
		
		if(Validator.isNotNull(assetTagIdsStr)) { 
			assetTagIds = GetterUtil.getLongValues(assetTagIdsStr.split(","), null);
		}
		
		String assetTagName = ParamUtil.getString(resourceRequest, "tag");
		
		long assetTagId = 0L;
		
		// The "tag" public parameter carries a tag name, which is resolved to its ID within the
		// scope group; an unknown or absent name leaves the ID at 0.
		if(Validator.isNotNull(assetTagName)) {
		
			AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(themeDisplay.getScopeGroupId(), assetTagName);
			
			if(Validator.isNotNull(assetTag))
				assetTagId = assetTag.getTagId();
		}
		
		long[] calendarIds = ParamUtil.getLongValues(
				resourceRequest, "calendarIds");
		
		// With no calendars requested, the method returns before writing anything, so the client
		// gets an empty body.
		if(ArrayUtil.isEmpty(calendarIds)) {
			return;
		}
		
		int[] statuses = new int[] {WorkflowConstants.STATUS_APPROVED};

		// Group admins also see bookings in other statuses
		if(themeDisplay.getPermissionChecker().isGroupAdmin(
				themeDisplay.getScopeGroupId())){
			statuses = new int[] {WorkflowConstants.STATUS_APPROVED, CalendarBookingWorkflowConstants.STATUS_MAYBE, WorkflowConstants.STATUS_PENDING};
		}
		// Range bounds are epoch milliseconds and read as 0 when absent.
		long startTime = ParamUtil.getLong(
				resourceRequest, "startTime");
		long endTime = ParamUtil.getLong(
				resourceRequest, "endTime");
		String ruleName = ParamUtil.getString(
				resourceRequest, "ruleName");
		
		long categoryId = ParamUtil.getLong(
				resourceRequest, "categoryId");
		
		JSONObject jsonObject = 
				CalendarUtil.getCalendarRenderingRulesJSONObject(
						themeDisplay, 
						calendarIds, 
						statuses, 
						startTime, 
						endTime, 
						ruleName, 
						getTimeZone(resourceRequest), 
						categoryIds,
						categoryId, assetTagIds, assetTagId);
		if(_log.isDebugEnabled()) {
		
			_log.debug("startTime: " + new Date(startTime));
			_log.debug("endTime: " + new Date(endTime));
			_log.debug(jsonObject);
		}
		
		
		writeJSON(resourceRequest, 
				resourceResponse, 
				jsonObject);
		
	}
	
	// Picks the zone for rule calculation: UTC for all-day requests, otherwise the "timeZoneId"
	// preference when "useCustomTimezone" is true, else the user's zone.
	protected TimeZone getTimeZone(PortletRequest portletRequest)
			throws ReadOnlyException, ValidatorException, IOException {

		boolean allDay = ParamUtil.getBoolean(portletRequest, "allDay");

		if (allDay) {
			return TimeZoneUtil.getTimeZone("UTC");
		}

		PortletPreferences preferences = portletRequest.getPreferences();

		ThemeDisplay themeDisplay = (ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY);

		User user = themeDisplay.getUser();

		String useCustomTimezone = preferences.getValue("useCustomTimezone", "false");
		String timeZoneId = user.getTimeZoneId();

		if (GetterUtil.getBoolean(useCustomTimezone)) {
			timeZoneId = preferences.getValue("timeZoneId", user.getTimeZoneId());
		}
		else {
			// When custom zones are off, the user's zone is written into the preferences and
			// persisted on every such call, so a later switch to custom zones starts from the last
			// user zone stored.
			preferences.setValue("timeZoneId", user.getTimeZoneId());

			preferences.store();
		}

		// Covers a blank stored preference by falling back to the user's zone.
		if (Validator.isNull(timeZoneId)) {
			timeZoneId = user.getTimeZoneId();
		}

		// TimeZone.getTimeZone gives GMT for an ID it does not recognise.
		return TimeZone.getTimeZone(timeZoneId);
	}

}
