/*
 * Static helpers behind a calendar-suite portlet. They turn portlet preferences and request
 * parameters into booking searches, gather calendars from other sites, build portlet URLs to
 * create, edit, copy and delete bookings, and add social and structured-data head tags for a
 * booking page. searchCalendarBookingsBuild reads the request into a string-keyed map, and
 * searchCalendarBookingsQuery reads that same map back with casts, so both must agree on every key
 * and value type; the caller passes the time value to the query separately. searchCalendarBookings
 * does both steps in one call, with its own time zone source and category-operator rule. isSearch
 * decides whether a request carries search criteria, which steers the category filters, and the
 * only shared state is the static logger.
 */
package as.asac.calendar.suite.web.util;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.calendar.suite.service.search.CalendarBookingCustomSearcher;
import as.asac.calendar.suite.service.security.permission.resource.CalendarPermission;
import as.asac.calendar.suite.web.search.CalendarSearcher;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.recurrence.Recurrence;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.calendar.service.CalendarResourceLocalServiceUtil;
import com.liferay.calendar.service.CalendarServiceUtil;
import com.liferay.calendar.util.CalendarResourceUtil;
import com.liferay.calendar.util.JCalendarUtil;
import com.liferay.calendar.util.RecurrenceUtil;
import com.liferay.calendar.util.comparator.CalendarNameComparator;
import com.liferay.calendar.workflow.constants.CalendarBookingWorkflowConstants;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.util.DLUtil;
import com.liferay.petra.string.StringBundler;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayPortletMode;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.LiferayWindowState;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.security.auth.PrincipalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferenceValueLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.CalendarFactoryUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlParserUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.OrderByComparatorFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.portlet.PortletModeException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowStateException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.w3c.dom.Element;

public class SuiteUtil {

	/**
	 * Runs the booking search described by a map from searchCalendarBookingsBuild. A nonzero time
	 * replaces the date range with that day, or with its whole month when navigationPath is
	 * "month". For a list display with history on and repeatables off, one query covers everything
	 * up to now, newest first. Otherwise one query is made for each day of the window, and the
	 * daily results are joined with duplicates removed. A new list is returned on each call and
	 * may be empty.
	 */
	public static List<CalendarBooking> searchCalendarBookingsQuery(Map<String, Object> data, long time) {

		boolean isDebugEnabled = _log.isDebugEnabled();
		boolean isTraceEnabled = _log.isTraceEnabled();

		// Start of the timing that is logged at debug level when the method ends.
		long searchCalendarBookingsQueryTimePRE =System.currentTimeMillis();
		List<CalendarBooking> calendarBookings = new ArrayList<>();

		// Data
		long companyId = (long) data.get("companyId");
		// Each cast expects exactly the type searchCalendarBookingsBuild stores; a missing key
		// read into a primitive (companyId, categoryId, assetTagId or one of the booleans) unboxes
		// null and throws NullPointerException.
		long[] groupIds = (long[]) data.get("groupIds");
		long[] calendarIds = (long[]) data.get("calendarIds");
		String searchText = (String) data.get("searchText");
		int[] statuses = (int[]) data.get("statuses");
		String[] filterCategoryIds = (String[]) data.get("filterCategoryIds");
		long categoryId = (long) data.get("categoryId");
		boolean categoryAndOperator = (boolean) data.get("categoryAndOperator");
		String assetNotAnyCategoryIds = (String) data.get("assetNotAnyCategoryIds");
		long[] assetTagIds = (long[]) data.get("assetTagIds");
		long assetTagId = (long) data.get("assetTagId");
		boolean tagAndOperator = (boolean) data.get("tagAndOperator");
		OrderByComparator orderByComparator = (OrderByComparator) data.get("orderByComparator");
		boolean showRepeables =(boolean) data.get("showRepeables");
		boolean showRepeteablesUnique =(boolean) data.get("showRepeteablesUnique");
		boolean showHistory =(boolean) data.get("showHistory");
		TimeZone timeZone = (TimeZone) data.get("timeZone");
		Date startDate =(Date) data.get("startDate");
		Date endDate =(Date) data.get("endDate");
		DateTime dateIteratorStartTime =(DateTime) data.get("dateIteratorStartTime");
		DateTime dateMaxTime =(DateTime) data.get("dateMaxTime");
		String navigationPath = (String) data.get("navigationPath");
		String display = (String) data.get("display");

		if (_log.isDebugEnabled()) {
			_log.debug("---------- SuiteUtil.searchCalendarBookingsQuery [Data] ----------");
			_log.debug("groupIds: " + StringUtil.merge(groupIds));
			_log.debug("calendarIds: " + StringUtil.merge(calendarIds));
			_log.debug("searchText: " + searchText);
			_log.debug("statuses: " + StringUtil.merge(statuses));
			_log.debug("filterCategoryIds: " + StringUtil.merge(filterCategoryIds));
			_log.debug("categoryId: " + categoryId);
			_log.debug("categoryAndOperator: " + categoryAndOperator);
			_log.debug("assetNotAnyCategoryIds: " + assetNotAnyCategoryIds);
			_log.debug("assetTagIds: " + StringUtil.merge(assetTagIds));
			_log.debug("assetTagId: " + assetTagId);
			_log.debug("tagAndOperator: " + tagAndOperator);
			_log.debug("orderByComparator: " + orderByComparator);
			_log.debug("showRepeables: " + showRepeables);
			_log.debug("showRepeteablesUnique: " + showRepeteablesUnique);
			
			_log.debug("startDate: " + startDate);
			_log.debug("endDate: " + endDate);
			_log.debug("dateIteratorStartTime: " + dateIteratorStartTime);
			_log.debug("dateMaxTime: " + dateMaxTime);

			_log.debug("navigationPath: "+navigationPath);
			_log.debug("time: "+time);
			_log.debug("display: "+display);
		}

		// Validator treats a zero long as absent, so time 0 leaves the start and end dates from
		// the map untouched.
		if (Validator.isNotNull(time)) {
			// The instant is placed in the search zone before the day is taken, so the bounds are
			// local midnights: a time at 14:30 gives 00:00:00.000 to 23:59:59.999 of that same
			// local day.
			DateTime startDateTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone))
					.withMillis(time);
			DateTime maxDateTime = startDateTime.millisOfDay().withMaximumValue();
			DateTime minDateTime = startDateTime.millisOfDay().withMinimumValue();

			// With month navigation the bounds become the first millisecond of the month's first
			// day and the last millisecond of its last day. A time on 15 March at 14:30 gives
			// 1 March 00:00:00.000 to 31 March 23:59:59.999.
			if(Objects.equals(navigationPath, "month")){
				maxDateTime =  startDateTime.dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue();
				minDateTime = startDateTime.dayOfMonth().withMinimumValue().millisOfDay().withMinimumValue();
			}

			startDate = minDateTime.toDate();
			endDate = maxDateTime.toDate();
		}

		Date searchStartDate = Validator.isNotNull(startDate)?startDate:null;
		Date searchEndDate = Validator.isNotNull(endDate)?endDate:null;

		// The dates replace the iteration window carried in the map only when both ends are known;
		// a single date on its own is ignored here. The window runs to the end of the end date's
		// day, so that day is searched too.
		if(Validator.isNotNull(searchStartDate) && Validator.isNotNull(searchEndDate)){
			dateIteratorStartTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone))
					.withMillis(searchStartDate.getTime());
			dateMaxTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone))
					.withMillis(searchEndDate.getTime()).millisOfDay().withMaximumValue();
		}

		if (isDebugEnabled) {
			_log.debug("---------- SuiteUtil.searchCalendarBookingsQuery [Build] ----------");
			_log.debug("searchStartDate: " + searchStartDate);
			_log.debug("searchEndDate: " + searchEndDate);
			_log.debug("dateIteratorStartTime: " + dateIteratorStartTime);
			_log.debug("dateMaxTime: " + dateMaxTime);
		}

		// History mode replaces the supplied comparator and window with a single search in
		// descending start order, from local midnight of the day that contains epoch 0 up to the
		// present moment.
		if ( Objects.equals(display,"display-list") &&
				!showRepeables && showHistory){

			orderByComparator = OrderByComparatorFactoryUtil.create("calendarbooking", "startTime", false);
			// The epoch is moved into the zone before midnight is taken, so in zones west of UTC
			// this start falls on the day before the epoch.
			DateTime dateIteratorInitialTime = new DateTime(0L).withZone(DateTimeZone.forTimeZone(timeZone)).withTime(0, 0, 0, 0);
			dateMaxTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone));

			if (isDebugEnabled) {
				_log.debug("dateIteratorInitialTime: " + dateIteratorInitialTime);
				_log.debug("dateMaxTime: " + dateMaxTime);
			}

			calendarBookings = CalendarBookingCustomSearcher.search(
					companyId,
					groupIds,
					calendarIds,
					new long[0],
					-1L,
					searchText,
					dateIteratorInitialTime.getMillis(),
					dateMaxTime.getMillis(),
					showRepeables,
					statuses,
					filterCategoryIds,
					categoryId,
					categoryAndOperator,
					assetNotAnyCategoryIds,
					assetTagIds,
					assetTagId,
					tagAndOperator,
					orderByComparator
					);

		} else {

			// Ids of every booking taken so far, on earlier days and earlier in the current day's
			// list, used below to drop repeat occurrences of a recurring booking when
			// showRepeteablesUnique is set.
			List<Long> calendarBookingIds = new ArrayList<>();
			List<Integer> calendarBookingInstanceIndexs= new ArrayList<>();

			// One search per local day, stepping a day at a time while the start is before
			// dateMaxTime. A start on the 1st with dateMaxTime one month later gives one search
			// for each day of that month, and a start that is not before dateMaxTime gives an
			// empty result.
			for (; dateIteratorStartTime.isBefore(dateMaxTime.getMillis());
					// Increments
					dateIteratorStartTime = dateIteratorStartTime.plusDays(1)) {

				// The day's end is 23:59:59.999 on the same local date as the start, whatever time
				// of day the start carries.
				DateTime dateIteratorEndTime = dateIteratorStartTime.withTime(23, 59, 59, 999);

				// Working copy of the day's results; duplicates are removed from this copy so the
				// loop over the original list is not disturbed.
				List<CalendarBooking> listPrepared = new ArrayList<>();

				List<CalendarBooking> list = CalendarBookingCustomSearcher.search(
						companyId,
						groupIds,
						calendarIds,
						new long[0],
						-1L,
						searchText,
						dateIteratorStartTime.getMillis(),
						dateIteratorEndTime.getMillis(),
						showRepeables,
						statuses,
						filterCategoryIds,
						categoryId,
						categoryAndOperator,
						assetNotAnyCategoryIds,
						assetTagIds,
						assetTagId,
						tagAndOperator,
						orderByComparator
						);
				if (isTraceEnabled) {
					_log.trace("SEARCH dateIteratorStartTime: " + dateIteratorStartTime);
					_log.trace("SEARCH dateIteratorEndTime: " + dateIteratorEndTime);
					_log.trace("SEARCH dateIteratorEndTime size: " + list.size());
					for (CalendarBooking c : list) {
						_log.trace("CalendarBooking: {title: " + c.getTitle(LocaleUtil.getDefault()) + "}");
					}
				}
				listPrepared.addAll(list);

				for (CalendarBooking calBook : list) {

					// A non-recurring booking that spans several days comes back from each of
					// those days' searches; it is kept only on the first day, because later copies
					// are already in calendarBookings, compared with equals.
					if (!calBook.isRecurring()) {
						if (calendarBookings.contains(calBook)) {
							listPrepared.remove(calBook);
						}
					}else {

						// A recurring booking can return one occurrence per day under the same
						// booking id; with showRepeteablesUnique only the first occurrence is
						// kept, and without it every occurrence is listed.
						if (showRepeteablesUnique && calendarBookingIds.contains(calBook.getCalendarBookingId())){
							listPrepared.remove(calBook);
						}

						calendarBookingInstanceIndexs.add(calBook.getInstanceIndex());

					}
					// The id is recorded after the checks, so the check above only compares
					// against bookings seen before this one.
					calendarBookingIds.add(calBook.getCalendarBookingId());
				}
				// Kept bookings are appended day by day, so the overall list runs in day order,
				// and within a day in the order the searcher returns them.
				calendarBookings.addAll(listPrepared);

			}
		}

		if (isTraceEnabled) {
			_log.trace("total: " + calendarBookings.size());
		}

		if (isDebugEnabled) {
			long searchCalendarBookingsQueryTimePOS =System.currentTimeMillis();
			_log.debug(" ---------- SuiteUtil.searchCalendarBookingsQuery [Time] ----------: " + (searchCalendarBookingsQueryTimePOS - searchCalendarBookingsQueryTimePRE) + "ms");
		}
		return calendarBookings;
	}

	/**
	 * Collects everything searchCalendarBookingsQuery needs into a new map, from the theme
	 * display, the portlet preferences and the request parameters. It resolves the time zone, the
	 * calendar and group scope, the workflow statuses, the category and tag filters, the sort
	 * order and the default iteration window. The request's time parameter is only logged here;
	 * callers pass it to the query themselves.
	 */
	public static Map<String, Object> searchCalendarBookingsBuild(PortletRequest portletRequest) {

		_log.debug("---------- SuiteUtil.searchCalendarBookingsBuild ----------");


		Map<String, Object> data = new HashMap<>();
		// ThemeDisplay
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long companyId = themeDisplay.getCompanyId();
		long scopeGroupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		User user = themeDisplay.getUser();
		// DateFormats
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy");
		HttpServletRequest httpRequest = PortalUtil.getHttpServletRequest(portletRequest);

		// Placeholder zone. The configured one is resolved after the debug output, so the timeZone
		// value logged there is still this default.
		TimeZone timeZone = TimeZoneUtil.getDefault();

		// Midnight today in the default zone, taken before the configured zone is resolved; it is
		// used only as the window start in history mode.
		DateTime dateIteratorCurrentTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone)).withTime(0, 0, 0, 0);
		// Preferences
		PortletPreferences portletPreferences = portletRequest.getPreferences();
		// Defaults to true, so the signed-in user's zone is used unless the preference is switched
		// off.
		boolean usePortalTimeZone =GetterUtil.getBoolean(portletPreferences.getValue("usePortalTimeZone",Boolean.TRUE.toString()));
		String timeZoneId =portletPreferences.getValue("timeZoneId", "");
		String displacedDays = portletPreferences.getValue("displacedDays", "");

		// Holds either a plain number of months or "dayInterval-N" for N days: "3" gives three
		// months and "dayInterval-7" gives seven days.
		String monthsIntervalString = GetterUtil.getString(portletPreferences.getValue("monthsInterval", "1"));
		String calendarIdsPrefs =portletPreferences.getValue("calendarIds", "");

		String preferencesFilterCategoriesBy = portletPreferences.getValue("filterCategoriesBy", "");
		String[] preferencesVocabulariesIds = portletPreferences.getValues("vocabulariesIds", new String[0]);
		String[] preferencesImportInlineCategories = portletPreferences.getValues("importInlineCategories", new String[0]);

		boolean categoryAndOperator =GetterUtil.getBoolean(portletPreferences.getValue("categoryAndOperator", "true"));
		boolean tagAndOperator =GetterUtil.getBoolean(portletPreferences.getValue("tagAndOperator", "false"));
		boolean searchCategorIdsContainsAllContainsInFilter =GetterUtil.getBoolean(portletPreferences.getValue("searchCategorIdsContainsAllContainsInFilter", "true"),true);
		boolean listCategoryAndOperator =GetterUtil.getBoolean(portletPreferences.getValue("listCategoryAndOperator", "false"),false);
		boolean searchCategoryAndOperator =GetterUtil.getBoolean(portletPreferences.getValue("searchCategoryAndOperator", "false"),false);
		boolean searchCategoryNotInludeFilter =GetterUtil.getBoolean(portletPreferences.getValue("searchCategoryNotInludeFilter", "true"),true);

		boolean showRepeables =GetterUtil.getBoolean(portletPreferences.getValue("showRepeteables", "true"));
		boolean showRepeteablesUnique =GetterUtil.getBoolean(portletPreferences.getValue("showRepeteablesUnique","false"));

		boolean showHistory =GetterUtil.getBoolean(portletPreferences.getValue("showHistory", "false"));
		String display =portletPreferences.getValue("display", "display-list");

		// Render Parameters
		String searchText = ParamUtil.getString(portletRequest, "searchText");
		Date startDate = ParamUtil.getDate(portletRequest, "startDate", dateFormat, null);
		Date endDate = ParamUtil.getDate(portletRequest, "endDate", dateFormat, null);
		long categoryId = ParamUtil.getLong(portletRequest, "categoryId");
		long[] categoryIds = ParamUtil.getLongValues(portletRequest, "categoryIds");
		long selectedCalendarId = ParamUtil.getLong(portletRequest, "calendarId");
		String assetTagName = ParamUtil.getString(portletRequest, "tag");
		long time = ParamUtil.getLong(portletRequest, "time");
		String orderByType=ParamUtil.getString(portletRequest, "orderByType");
		String calendarPath =ParamUtil.get(portletRequest, "calendarPath", "");
		String navigationPath =ParamUtil.get(portletRequest, "navigationPath", "");

		if (_log.isDebugEnabled()) {
			_log.debug("---------- SuiteUtil.searchCalendarBookingsBuild [Preferences] ----------");
			_log.debug("usePortalTimeZone: " + usePortalTimeZone);
			_log.debug("timeZoneId: " + timeZoneId);
			_log.debug("timeZone: " + timeZone);
			_log.debug("searchCategorIdsContainsAllContainsInFilter: " + searchCategorIdsContainsAllContainsInFilter);
			_log.debug("searchCategoryAndOperator: " + searchCategoryAndOperator);
			_log.debug("searchCategoryNotInludeFilter: " + searchCategoryNotInludeFilter);
			_log.debug("showRepeables: " + showRepeables);
			_log.debug("showRepeteablesUnique: " + showRepeteablesUnique);
			_log.debug("display: " + display);

			_log.debug("---------- SuiteUtil.searchCalendarBookingsBuild [Params] ----------");
			_log.debug("searchText: " + searchText);
			_log.debug("startDate: " + startDate);
			_log.debug("endDate: " + endDate);
			_log.debug("categoryId: " + categoryId);
			_log.debug("categoryIds: " + StringUtil.merge(categoryIds));
			_log.debug("selectedCalendarId: " + selectedCalendarId);
			_log.debug("assetTagName: " + assetTagName);
			_log.debug("time: " + time);
			_log.debug("orderByType: " + orderByType);
			_log.debug("calendarPath: " + calendarPath);
			_log.debug("navigationPath: " + navigationPath);

		}

		// TimeZone
		if (usePortalTimeZone) {
			// With usePortalTimeZone set, the timeZoneId preference is ignored.
			timeZoneId = user.getTimeZoneId();
		}
		timeZone = TimeZoneUtil.getTimeZone(timeZoneId);



		List<Calendar> manageableCalendars = new ArrayList<Calendar>();

		// All manageable calendar IDs
		try {
			// Calendars of the scope group on which the current user has MANAGE_BOOKINGS, sorted
			// by name; start and end of -1 ask for every match. If the call fails, the error is
			// logged and the list stays empty.
			manageableCalendars = CalendarServiceUtil.search(
					themeDisplay.getCompanyId(), new long[]{scopeGroupId}, null, null, true, -1, -1, new CalendarNameComparator(true),
					"MANAGE_BOOKINGS");

		}catch (PortalException e) {
			_log.error(e);
		}

		long[] defaultCalendarIds = new long[0];

		for (Calendar manageableCalendar : manageableCalendars){
			defaultCalendarIds =ArrayUtil.append(defaultCalendarIds, manageableCalendar.getCalendarId());
		}

		long[] groupIds = {themeDisplay.getScopeGroupId()};
		long[] preferencesCalendarIds = null;

		// A calendarIds preference, split on commas by StringUtil.split, replaces the manageable
		// calendars and empties groupIds, so only the listed calendars go to the searcher. Without
		// it, the manageable calendars are searched within the scope group.
		if(Validator.isNotNull(calendarIdsPrefs)) {
			preferencesCalendarIds = StringUtil.split(calendarIdsPrefs, 0L);
			groupIds = new long [0];
		} else {
			preferencesCalendarIds = defaultCalendarIds;
		}

		int  monthsInterval = 1;
		boolean isDayInterval = false;
		// A value that fits neither form makes Integer.valueOf throw NumberFormatException out of
		// this method.
		if(monthsIntervalString.contains("dayInterval-")){
			monthsInterval = Integer.valueOf(StringUtils.substringAfterLast(monthsIntervalString, "-"));
			isDayInterval = true;
		}else {
			monthsInterval = Integer.valueOf(monthsIntervalString);
		}

		int[] statuses = new int[]{WorkflowConstants.STATUS_APPROVED};

		// Group admins also see pending and "maybe" bookings; everyone else sees
		// approved bookings only.
		if(themeDisplay.getPermissionChecker().isGroupAdmin(themeDisplay.getScopeGroupId())) {
			statuses = new int[]{WorkflowConstants.STATUS_APPROVED, CalendarBookingWorkflowConstants.STATUS_MAYBE, WorkflowConstants.STATUS_PENDING };
		}

		// The calendarId parameter narrows the search to that one calendar only when it is already
		// among the allowed ids; any other id is ignored.
		long[] calendarIds = preferencesCalendarIds;
		if(ArrayUtil.contains(calendarIds, selectedCalendarId)){
			calendarIds  = new long[] {selectedCalendarId};
		}


		// A nonzero categoryId is merged into categoryIds, so both parameters feed the same
		// filter.
		if(Validator.isNotNull(categoryId)) {
			categoryIds =ArrayUtil.append(categoryIds, categoryId);
		}

		// String form of the requested ids, compared below with the vocabulary and inline-category
		// filters.
		String [] categoryIdsString = new String[categoryIds.length];

		for (int i=0; i<categoryIds.length; i++){

			categoryIdsString[i] = String.valueOf(categoryIds[i]);

		}

		List<AssetCategory> categories = new ArrayList<>();

		// All categories of each configured vocabulary; a non-numeric vocabulary id makes
		// Long.parseLong throw NumberFormatException.
		for(String voc:preferencesVocabulariesIds) {

			categories.addAll(AssetCategoryLocalServiceUtil.getVocabularyCategories(Long.parseLong(voc), 0,
					AssetCategoryLocalServiceUtil.getVocabularyCategoriesCount(Long.parseLong(voc)), null));
		}

		String [] categoriesVocsArrayFilter = new String[categories.size()];

		for (int i=0; i<categoriesVocsArrayFilter.length; i++){

			categoriesVocsArrayFilter[i] = String.valueOf(categories.get(i).getCategoryId());
		}

		// Narrow the filter to the requested categories when all of them belong to it
		if(ArrayUtil.containsAll(categoriesVocsArrayFilter, categoryIdsString)) {
			categoriesVocsArrayFilter = categoryIdsString;
		}

		// String copy of the inline categories configured in the preferences.
		String [] categoriesArrayFilter = new String[preferencesImportInlineCategories.length];

		for (int i=0; i< preferencesImportInlineCategories.length; i++){

			categoriesArrayFilter[i] = String.valueOf(preferencesImportInlineCategories[i]);
		}

		// Narrow the filter to the requested categories when all of them belong to it
		if(searchCategorIdsContainsAllContainsInFilter
				&& ArrayUtil.containsAll(categoriesArrayFilter, categoryIdsString)) {
			categoriesArrayFilter = categoryIdsString;
		}


		// Passed through to the searcher as the raw preference text.
		String assetNotAnyCategoryIds =GetterUtil.getString(portletPreferences.getValue("assetNotAnyCategoryIds", ""));

		// Stays null when the preference is absent; otherwise each comma-separated part becomes a
		// long.
		long[] assetTagIds = null;
		String assetTagIdsStr =portletPreferences.getValue("assetTagIds", null);
		if(Validator.isNotNull(assetTagIdsStr)) {
			assetTagIds = GetterUtil.getLongValues(assetTagIdsStr.split(","), null);
		}

		long assetTagId = 0;
		// The tag parameter is a tag name looked up in the scope group; an unknown name leaves
		// assetTagId at 0.
		if (Validator.isNotNull(assetTagName)) {
			AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(themeDisplay.getScopeGroupId(), assetTagName);
			if(Validator.isNotNull(assetTag)) {
				assetTagId = assetTag.getTagId();
			}
		}

		boolean isSignedIn =themeDisplay.isSignedIn();

		String emptyResultsMessage = "there-are-no-results";
		if (!isSignedIn) {
			emptyResultsMessage = StringPool.BLANK;
		}

		// Only "desc" sorts newest first; any other value, including none, sorts by ascending
		// start time.
		boolean isAscending = true;

		if (Objects.equals(orderByType, "desc")) {
			isAscending = false;
		}

		OrderByComparator orderByComparator = OrderByComparatorFactoryUtil.create("calendarbooking", "startTime",isAscending);


		// Filter by category
		String [] filterCategoryIds = new String [0];

		// The requested categories form the base filter.
		if (Validator.isNotNull(categoryIdsString)
				&& categoryIdsString.length > 0) {

			filterCategoryIds = categoryIdsString;
		}


		// Vocabulary filtering makes the filter all categories of the configured vocabularies, or
		// only the requested ones when every requested id belongs to them, and switches
		// categoryAndOperator off.
		if(preferencesFilterCategoriesBy.equals("importInlineVocabulary")) {

			filterCategoryIds = categoriesVocsArrayFilter;
			categoryAndOperator = false;
		}

		// Inline-category filtering appends the configured categories to the requested ones,
		// except during a search while searchCategoryNotInludeFilter (default true) is set. If the
		// inline list was narrowed to the requested ids, the append repeats them: a request for
		// {5} with configured {5, 7} gives {5, 5}.
		if(preferencesFilterCategoriesBy.equals("importInlineCategory")) {

			if(!isSearch(httpRequest, time)) {
				filterCategoryIds =ArrayUtil.append(filterCategoryIds,categoriesArrayFilter);
			}else{
				// During a search the filter is only added when the preference allows it
				if(!searchCategoryNotInludeFilter){
					filterCategoryIds =ArrayUtil.append(filterCategoryIds,categoriesArrayFilter);
				}

			}

			// Here the operator comes from listCategoryAndOperator (default false), unlike
			// searchCalendarBookings, which always clears it.
			categoryAndOperator=listCategoryAndOperator;
		}

		//Logic during searh
		if (isSearch(httpRequest, time)) {

			// Applied last, so during a search this preference overrides the operator set by
			// either filter mode above.
			if(searchCategoryAndOperator) {
				categoryAndOperator=true;
			}
		}

		// Midnight today in the resolved zone; the default window starts here.
		DateTime dateIteratorStartTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone)).withTime(0, 0, 0, 0);


		if (Validator.isNotNull(displacedDays)){
			// "firstDayOfWeek" moves to next week's Monday, since Joda weeks run Monday to Sunday.
			// From a Wednesday, plus 7 days is the next Wednesday, and withDayOfWeek goes back to
			// that week's Monday. From a Sunday, plus 7 days is the next Sunday, whose Monday is
			// the day after today.
			if(Objects.equals(displacedDays, "firstDayOfWeek")) {
				dateIteratorStartTime = dateIteratorStartTime.plusDays(7);
				dateIteratorStartTime = dateIteratorStartTime.withDayOfWeek(DateTimeConstants.MONDAY);
			}else {
				// Any other value is a day offset and may be negative; text that is not a number
				// reads as 0 and leaves the start unchanged.
				int days =GetterUtil.getInteger(displacedDays);
				if(days != 0) {
					dateIteratorStartTime = dateIteratorStartTime.plusDays(days);
				}
			}

		}

		// In history mode the interval is measured from today in the default zone instead of from
		// the displaced start; the displaced start still goes into the map.
		DateTime dateIteratorSelfTime =dateIteratorStartTime;

		if ( Objects.equals(display,"display-list") &&
				!showRepeables && showHistory){

			dateIteratorSelfTime = dateIteratorCurrentTime;
		} else {

			dateIteratorSelfTime = dateIteratorStartTime;
		}

		DateTime dateMaxTime = null;

		// The end is exclusive in the query loop: a start on the 1st with one month gives an end
		// on the 1st of the next month, so the last day searched is the final day of the first
		// month.
		if(isDayInterval) {
			dateMaxTime = dateIteratorSelfTime.plusDays(monthsInterval);
		}else {
			dateMaxTime = dateIteratorSelfTime.plusMonths(monthsInterval);
		}

		// Keys and value types here must match the casts in searchCalendarBookingsQuery.
		// assetTagIds may be null, and startDate and endDate are null when their parameters are
		// absent or cannot be parsed.
		data.put("companyId", companyId);
		data.put("groupIds", groupIds);
		data.put("calendarIds", calendarIds);
		data.put("searchText", searchText);
		data.put("statuses", statuses);
		data.put("startDate", startDate);
		data.put("endDate", endDate);
		data.put("filterCategoryIds", filterCategoryIds);
		data.put("categoryId", categoryId);
		data.put("categoryAndOperator", categoryAndOperator);
		data.put("assetNotAnyCategoryIds", assetNotAnyCategoryIds);
		data.put("assetTagIds", assetTagIds);
		data.put("assetTagId", assetTagId);
		data.put("tagAndOperator", tagAndOperator);
		data.put("orderByComparator", orderByComparator);
		data.put("showRepeables", showRepeables);
		data.put("showRepeteablesUnique", showRepeteablesUnique);
		data.put("showHistory", showHistory);
		data.put("timeZone", timeZone);
		data.put("dateIteratorStartTime", dateIteratorStartTime);
		data.put("dateMaxTime", dateMaxTime);

		data.put("navigationPath", navigationPath);
		data.put("display", display);


		if (_log.isDebugEnabled()) {
			_log.debug("---------- SuiteUtil.searchCalendarBookingsBuild [Build] ----------");
			_log.debug("companyId: " + companyId);
			_log.debug("groupIds: " + StringUtil.merge(groupIds));
			_log.debug("calendarIds: " + StringUtil.merge(calendarIds));
			_log.debug("statuses: " + StringUtil.merge(statuses));
			_log.debug("searchText: " + searchText);
			_log.debug("startDate: " + startDate);
			_log.debug("endDate: " + endDate);
			_log.debug("filterCategoryIds:" + StringUtil.merge(filterCategoryIds));
			_log.debug("categoryId:" + categoryId);
			_log.debug("categoryAndOperator:" + categoryAndOperator);
			_log.debug("assetNotAnyCategoryIds:" + assetNotAnyCategoryIds);
			_log.debug("assetTagIds:" + StringUtil.merge(assetTagIds));
			_log.debug("assetTagId:" + assetTagId);
			_log.debug("tagAndOperator:" + tagAndOperator);
			_log.debug("orderByComparator:" + orderByComparator);
			_log.debug("showRepeables: " + showRepeables);
			_log.debug("showRepeteablesUnique: " + showRepeteablesUnique);
			_log.debug("timeZone: " + timeZone);			
			_log.debug("dateIteratorStartTime:" + dateIteratorStartTime);
			_log.debug("dateMaxTime:" + dateMaxTime);
			_log.debug("navigationPath:" + navigationPath);
			_log.debug("display:" + display);

		}

		return data;
	}


	/**
	 * Single-call version of the build-and-query pair. It reads the same preferences and
	 * parameters, but it takes the zone from the theme display, has no history mode, narrows a
	 * nonzero time to its day only, and always clears categoryAndOperator under inline-category
	 * filtering. A nonzero timeSearch takes the place of the time request parameter.
	 */
	public static List<CalendarBooking> searchCalendarBookings(PortletRequest portletRequest,long timeSearch) {

		_log.debug("---------- SuiteUtil.searchCalendarBookings ----------");

		List<CalendarBooking> calendarBookings = new ArrayList<>();


		// ThemeDisplay
		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long scopeGroupId = themeDisplay.getScopeGroupId();
		Locale locale = themeDisplay.getLocale();
		// The zone comes from the theme display; the usePortalTimeZone and timeZoneId preferences
		// that searchCalendarBookingsBuild reads are not consulted here.
		TimeZone timeZone = themeDisplay.getTimeZone();
		// DateFormats
		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy");
		HttpServletRequest httpRequest = PortalUtil.getHttpServletRequest(portletRequest);


		// Preferences
		PortletPreferences portletPreferences = portletRequest.getPreferences();
		String displacedDays = portletPreferences.getValue("displacedDays", "");

		String monthsIntervalString = GetterUtil.getString(portletPreferences.getValue("monthsInterval", "1"));

		boolean showRepeteablesUnique =GetterUtil.getBoolean(portletPreferences.getValue("showRepeteablesUnique","false"));
		String calendarIdsPrefs =portletPreferences.getValue("calendarIds", "");

		String preferencesFilterCategoriesBy = portletPreferences.getValue("filterCategoriesBy", "");
		String[] preferencesVocabulariesIds = portletPreferences.getValues("vocabulariesIds", new String[0]);
		String[] preferencesImportInlineCategories = portletPreferences.getValues("importInlineCategories", new String[0]);

		boolean categoryAndOperator =GetterUtil.getBoolean(portletPreferences.getValue("categoryAndOperator", "true"));
		boolean tagAndOperator =GetterUtil.getBoolean(portletPreferences.getValue("tagAndOperator", "false"));
		boolean searchCategorIdsContainsAllContainsInFilter =GetterUtil.getBoolean(portletPreferences.getValue("searchCategorIdsContainsAllContainsInFilter", "true"),true);
		boolean searchCategoryAndOperator =GetterUtil.getBoolean(portletPreferences.getValue("searchCategoryAndOperator", "false"),false);
		boolean searchCategoryNotInludeFilter =GetterUtil.getBoolean(portletPreferences.getValue("searchCategoryNotInludeFilter", "true"),true);

		boolean showRepeables =GetterUtil.getBoolean(portletPreferences.getValue("showRepeteables", "true"));

		// Render Parameters
		String searchText = ParamUtil.getString(portletRequest, "searchText");
		Date startDate = ParamUtil.getDate(portletRequest, "startDate", dateFormat, null);
		Date endDate = ParamUtil.getDate(portletRequest, "endDate", dateFormat, null);
		long categoryId = ParamUtil.getLong(portletRequest, "categoryId");
		long[] categoryIds = ParamUtil.getLongValues(portletRequest, "categoryIds");
		long selectedCalendarId = ParamUtil.getLong(portletRequest, "calendarId");
		String assetTagName = ParamUtil.getString(portletRequest, "tag");
		// A timeSearch of 0 counts as absent, so the time parameter is read instead.
		long time = Validator.isNotNull(timeSearch)?timeSearch: ParamUtil.getLong(portletRequest, "time");
		String orderByType=ParamUtil.getString(portletRequest, "orderByType");
		String calendarPath =ParamUtil.get(portletRequest, "calendarPath", "");
		String display=portletPreferences.getValue("display", "display-list"); 


		if (_log.isDebugEnabled()) {

			_log.debug("---------- SuiteUtil.searchCalendarBookings [Params] ----------");
			_log.debug("searchText: " + searchText);
			_log.debug("startDate: " + startDate);
			_log.debug("endDate: " + endDate);
			_log.debug("categoryId: " + categoryId);
			_log.debug("categoryIds: " + StringUtil.merge(categoryIds));
			_log.debug("selectedCalendarId: " + selectedCalendarId);
			_log.debug("assetTagName: " + assetTagName);
			_log.debug("time: " + time);
			_log.debug("orderByType: " + orderByType);
			_log.debug("calendarPath: " + calendarPath);
			_log.debug("display: " + display);
		}

		List<Calendar> manageableCalendars = new ArrayList<Calendar>();

		// All manageable calendar IDs
		try {
			// As in searchCalendarBookingsBuild: the user's manageable calendars in the scope
			// group, or an empty list when the search fails.
			manageableCalendars = CalendarServiceUtil.search(
					themeDisplay.getCompanyId(), new long[]{scopeGroupId}, null, null, true, -1, -1, new CalendarNameComparator(true),
					"MANAGE_BOOKINGS");

		}catch (PortalException e) {
			_log.error(e);
		}

		long[] defaultCalendarIds = new long[0];

		for (Calendar manageableCalendar : manageableCalendars){
			defaultCalendarIds =ArrayUtil.append(defaultCalendarIds, manageableCalendar.getCalendarId());
		}

		long[] groupIds = {themeDisplay.getScopeGroupId()};
		long[] preferencesCalendarIds = null;

		// Same scoping rule as searchCalendarBookingsBuild: listed calendars replace the
		// manageable ones and clear groupIds.
		if(Validator.isNotNull(calendarIdsPrefs)) {
			preferencesCalendarIds = StringUtil.split(calendarIdsPrefs, 0L);
			groupIds = new long [0];
		} else {
			preferencesCalendarIds = defaultCalendarIds;
		}


		int monthsInterval = 1;
		boolean isDayInterval = false;
		// Same interval format: "N" months or "dayInterval-N" days; anything else throws
		// NumberFormatException.
		if(monthsIntervalString.contains("dayInterval-")){
			monthsInterval = Integer.valueOf(StringUtils.substringAfterLast(monthsIntervalString, "-"));
			isDayInterval = true;
		}else {
			monthsInterval = Integer.valueOf(monthsIntervalString);
		}

		int[] statuses = new int[]{WorkflowConstants.STATUS_APPROVED};

		// Group admins see approved, maybe and pending bookings; other users see only approved
		// ones.
		if(themeDisplay.getPermissionChecker().isGroupAdmin(themeDisplay.getScopeGroupId())) {
			statuses = new int[]{WorkflowConstants.STATUS_APPROVED, CalendarBookingWorkflowConstants.STATUS_MAYBE, WorkflowConstants.STATUS_PENDING };
		}

		long[] calendarIds = preferencesCalendarIds;
		// Narrowed to the selected calendar only when it is among the allowed ids.
		if(ArrayUtil.contains(calendarIds, selectedCalendarId)){
			calendarIds  = new long[] {selectedCalendarId};
		}


		// A nonzero categoryId joins the requested category list.
		if(Validator.isNotNull(categoryId)) {
			categoryIds =ArrayUtil.append(categoryIds, categoryId);
		}

		String [] categoryIdsString = new String[categoryIds.length];

		for (int i=0; i<categoryIds.length; i++){

			categoryIdsString[i] =String.valueOf(categoryIds[i]);

		}

		List<AssetCategory> categories = new ArrayList<>();

		for(String voc:preferencesVocabulariesIds) {

			categories.addAll(AssetCategoryLocalServiceUtil.getVocabularyCategories(Long.parseLong(voc), 0,
					AssetCategoryLocalServiceUtil.getVocabularyCategoriesCount(Long.parseLong(voc)), null));
		}

		String [] categoriesVocsArrayFilter = new String[categories.size()];

		for (int i=0; i<categoriesVocsArrayFilter.length; i++){

			categoriesVocsArrayFilter[i] = String.valueOf(categories.get(i).getCategoryId());
		}

		// Narrow the filter to the requested categories when all of them belong to it
		if(ArrayUtil.containsAll(categoriesVocsArrayFilter, categoryIdsString)) {
			categoriesVocsArrayFilter = categoryIdsString;
		}

		String [] categoriesArrayFilter = new String[preferencesImportInlineCategories.length];

		for (int i=0; i< preferencesImportInlineCategories.length; i++){

			categoriesArrayFilter[i] = String.valueOf(preferencesImportInlineCategories[i]);
		}

		// Narrow the filter to the requested categories when all of them belong to it
		if(searchCategorIdsContainsAllContainsInFilter
				&& ArrayUtil.containsAll(categoriesArrayFilter, categoryIdsString)) {
			categoriesArrayFilter = categoryIdsString;
		}

		String assetNotAnyCategoryIds =GetterUtil.getString(portletPreferences.getValue("assetNotAnyCategoryIds", ""));

		long[] assetTagIds = null;
		String assetTagIdsStr =portletPreferences.getValue("assetTagIds", null);
		// Null when the preference is absent; otherwise the comma-separated longs.
		if(Validator.isNotNull(assetTagIdsStr)) {
			assetTagIds = GetterUtil.getLongValues(assetTagIdsStr.split(","), null);
		}

		long assetTagId = 0;
		if (Validator.isNotNull(assetTagName)) {
			AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(themeDisplay.getScopeGroupId(), assetTagName);
			if(Validator.isNotNull(assetTag)) {
				assetTagId = assetTag.getTagId();
			}
		}

		// There is no month navigation here: a nonzero time always becomes that single local day,
		// which further down replaces the displaced window.
		if (Validator.isNotNull(time)) {
			DateTime startDateTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone))
					.withMillis(time);
			DateTime maxDateTime = startDateTime.millisOfDay().withMaximumValue();
			DateTime minDateTime = startDateTime.millisOfDay().withMinimumValue();
			startDate = minDateTime.toDate();
			endDate = maxDateTime.toDate();
		}

		// Default window start, used unless explicit or time-derived dates are applied further
		// down.
		DateTime dateIteratorStartTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone)).withTime(0, 0, 0, 0);

		// Same displacement rules as searchCalendarBookingsBuild: "firstDayOfWeek" gives next
		// week's Monday, and a number shifts by that many days.
		if (Validator.isNotNull(displacedDays)){
			if(Objects.equals(displacedDays, "firstDayOfWeek")) {
				dateIteratorStartTime = dateIteratorStartTime.plusDays(7);
				dateIteratorStartTime = dateIteratorStartTime.withDayOfWeek(DateTimeConstants.MONDAY);
			}else {
				int days =GetterUtil.getInteger(displacedDays);
				if(days != 0) {
					dateIteratorStartTime = dateIteratorStartTime.plusDays(days);
				}
			}

		}

		DateTime dateMaxTime = null;

		// Window end from the interval; the loop below treats it as exclusive.
		if(isDayInterval) {
			dateMaxTime = dateIteratorStartTime.plusDays(monthsInterval);
		}else {
			dateMaxTime = dateIteratorStartTime.plusMonths(monthsInterval);
		}

		boolean isSignedIn =themeDisplay.isSignedIn();

		String emptyResultsMessage = "there-are-no-results";
		if (!isSignedIn) {
			emptyResultsMessage = StringPool.BLANK;
		}

		boolean isAscending = true;

		// Only "desc" gives descending start order.
		if (Objects.equals(orderByType, "desc")) {
			isAscending = false;
		}

		OrderByComparator orderByComparator = OrderByComparatorFactoryUtil.create("calendarbooking", "startTime",isAscending);

		DateFormat calendarMonthDayFormat = DateFormatFactoryUtil.getSimpleDateFormat(
				"dd/MM/yyyy", locale, timeZone);
		DateFormat calendarEventDateFormat = DateFormatFactoryUtil.getSimpleDateFormat(
				"EEEE, dd MMMM yyyy", locale, timeZone);
		DateFormat calendarEventTimeFormat = DateFormatFactoryUtil.getSimpleDateFormat(
				"HH:mm", locale, timeZone);


		Date searchStartDate = Validator.isNotNull(startDate)?startDate:null;
		Date searchEndDate = Validator.isNotNull(endDate)?endDate:null;

		// Explicit dates, or the day taken from time, replace the displaced start and the interval
		// end computed above; the end date's day is searched too.
		if(Validator.isNotNull(searchStartDate) && Validator.isNotNull(searchEndDate)){

			dateIteratorStartTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone))
					.withMillis(searchStartDate.getTime());
			dateMaxTime = new DateTime().withZone(DateTimeZone.forTimeZone(timeZone))
					.withMillis(searchEndDate.getTime()).millisOfDay().withMaximumValue();

		}


		String [] filterCategoryIds = new String [0];

		if (Validator.isNotNull(categoryIdsString)
				&& categoryIdsString.length>0) {

			filterCategoryIds = categoryIdsString;
		}

		// Vocabulary mode filters by the vocabulary categories, or by the requested subset, and
		// clears the operator.
		if(preferencesFilterCategoriesBy.equals("importInlineVocabulary")) {
			filterCategoryIds = categoriesVocsArrayFilter;
			categoryAndOperator = false;

		}

		// Inline mode appends the configured categories, except during a search while
		// searchCategoryNotInludeFilter is set; the operator is then cleared whatever
		// listCategoryAndOperator says.
		if(preferencesFilterCategoriesBy.equals("importInlineCategory")) {

			if(!isSearch(httpRequest, time)) {
				filterCategoryIds =ArrayUtil.append(filterCategoryIds,categoriesArrayFilter);
			}else{

				if(!searchCategoryNotInludeFilter) {
					filterCategoryIds =ArrayUtil.append(filterCategoryIds,categoriesArrayFilter);
				}
			}
			categoryAndOperator = false;
		}

		// The time value passed here is used when the request has no time parameter, so a
		// timeSearch alone counts as a search.
		if (isSearch(httpRequest, time)) {
			if(searchCategoryAndOperator) {
				categoryAndOperator =true;
			}

		}

		if (_log.isDebugEnabled()) {

			_log.debug("---------- SuiteUtil.searchCalendarBookings [Build] ----------");
			_log.debug("time: " + time);
			_log.debug("startDate: " + startDate);
			_log.debug("endDate: " + endDate);
			_log.debug("dateIteratorStartTime:" + dateIteratorStartTime);
			_log.debug("dateMaxTime:" + dateMaxTime);
			_log.debug("categoryAndOperator:" + categoryAndOperator);
			_log.debug("categoryIdsString:" + StringUtil.merge(categoryIdsString));
			_log.debug("categoriesArrayFilter:" + StringUtil.merge(categoriesArrayFilter));
			_log.debug("isSearch:" + isSearch(httpRequest, time));
			_log.debug("filterCategoryIds:" + StringUtil.merge(filterCategoryIds));	
			_log.debug("searchCategoryNotInludeFilter:" + searchCategoryNotInludeFilter);
			
		}

		List<Long> calendarBookingIds = new ArrayList<>();
		List<Integer> calendarBookingInstanceIndexs= new ArrayList<>();

		// Same per-day loop and duplicate rules as searchCalendarBookingsQuery: a non-recurring
		// booking that spans several days is kept once, and recurring occurrences are kept once
		// per booking only with showRepeteablesUnique.
		for (; dateIteratorStartTime.isBefore(dateMaxTime.getMillis());
				// Increments
				dateIteratorStartTime = dateIteratorStartTime.plusDays(1)) {

			DateTime dateIteratorEndTime = dateIteratorStartTime.withTime(23, 59, 59, 999);

			List<CalendarBooking> listPrepared = new ArrayList<>();

			// One search per local day, from 00:00:00.000 to 23:59:59.999.
			List<CalendarBooking> list = CalendarBookingCustomSearcher.search(
					themeDisplay.getCompanyId(),
					groupIds,
					calendarIds,
					new long[0],
					-1L,
					searchText,
					dateIteratorStartTime.getMillis(),
					dateIteratorEndTime.getMillis(),
					showRepeables,
					statuses,
					filterCategoryIds,
					categoryId,
					categoryAndOperator,
					assetNotAnyCategoryIds,
					assetTagIds,
					assetTagId,
					tagAndOperator,
					orderByComparator
					);

			listPrepared.addAll(list);

			for (CalendarBooking calBook : list) {

				if (!calBook.isRecurring()) {
					if (calendarBookings.contains(calBook)) {
						listPrepared.remove(calBook);
					}
				}else {
					if (showRepeteablesUnique && calendarBookingIds.contains(calBook.getCalendarBookingId())){
						listPrepared.remove(calBook);
					}

					calendarBookingInstanceIndexs.add(calBook.getInstanceIndex());
				}

				calendarBookingIds.add(calBook.getCalendarBookingId());
			}

			calendarBookings.addAll(listPrepared);

		}
		return calendarBookings;
	}

	/**
	 * Collects calendars from sites other than the scope group, in insertion order and without
	 * duplicates. First come indexed calendars matching the keywords parameter, leaving out those
	 * in the scope group and those whose resource belongs to a user. Then come the VIEW-able
	 * calendars of group resources for sites the user belongs to. Exceptions from the search or
	 * the services propagate to the caller.
	 */
	public static Set<Calendar> getGroupsCalendars(
			PortletRequest portletRequest)
					throws Exception {

		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(
				WebKeys.THEME_DISPLAY);

		Set<Calendar> calendarsSet = new LinkedHashSet<Calendar>();

		String keywords = ParamUtil.getString(portletRequest, "keywords");

		Hits hits = search(
				themeDisplay.getCompanyId(), themeDisplay.getUserId(), keywords);

		// Class name id of User, compared below with each calendar resource's owner type.
		long userClassNameId = ClassNameLocalServiceUtil.getClassNameId(User.class.getName());

		_log.trace("userClassNameId: "+userClassNameId);

		for (Document document : hits.getDocs()) {

			// The hit's entry class primary key is the calendar id; a missing or non-numeric value
			// reads as 0.
			long calendarId = GetterUtil.getLong(document.get(Field.ENTRY_CLASS_PK));

			Calendar calendar = CalendarServiceUtil.fetchCalendar(calendarId);

			// Skips hits whose calendar cannot be fetched, and calendars of the current scope
			// group.
			if(!Validator.isNotNull(calendar) || calendar.getGroupId() == themeDisplay.getScopeGroupId()) {
				continue;
			}

			CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(calendar.getCalendarResourceId());

			_log.trace("calendarResource: "+calendarResource.getName(themeDisplay.getLocale()));
			_log.trace(calendarResource);

			// Calendars whose resource is owned by a user are left out.
			if (calendarResource.getClassNameId() == userClassNameId) {
				continue;
			}

			calendarsSet.add(calendar);
		}

		LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

		// Liferay's usersGroups parameter limits the site search to groups the given user is a
		// member of.
		params.put("usersGroups", themeDisplay.getUserId());

		long groupClassNameId = PortalUtil.getClassNameId(Group.class);

		String name = StringPool.BLANK;
		_log.debug("name: "+name);

		// Only the first SearchContainer.DEFAULT_DELTA groups are taken; the blank name is passed
		// as the name argument.
		List<Group> groups = GroupLocalServiceUtil.search(
				themeDisplay.getCompanyId(), name, null, params,
				true, 0, SearchContainer.DEFAULT_DELTA);

		for(Group group:groups){

			// The scope group's own calendars are left out here, as in the indexed pass.
			if(group.getGroupId() != themeDisplay.getScopeGroupId()){

				_log.debug("group: "+group.getName(themeDisplay.getLocale()) + " ("+group.getGroupId()+")");
				addCalendar(portletRequest,  calendarsSet, groupClassNameId,group.getGroupId());
			}

		}

		return calendarsSet;

	}

	/**
	 * Runs CalendarSearcher with the keywords as both the calendar name and the resource name,
	 * across all groups of the company.
	 */
	protected static Hits search(long companyId, long userId,String keywords) throws Exception {

		SearchContext searchContext = new SearchContext();

		searchContext.setAttribute("name", keywords);

		searchContext.setAttribute("resourceName", keywords);
		searchContext.setCompanyId(companyId);
		searchContext.setEnd(SearchContainer.DEFAULT_DELTA);
		searchContext.setGroupIds(new long[0]);
		// The later setEnd(-1) replaces the earlier value, so start and end are both -1, the value
		// Liferay uses for an unpaged result.
		searchContext.setStart(-1);
		searchContext.setEnd(-1);
		searchContext.setUserId(userId);

		// A new CalendarSearcher is created for each call.
		Indexer indexer = new CalendarSearcher();

		return indexer.search(searchContext);
	}

	/**
	 * Adds to calendarsSet every calendar of the group calendar resource for classPK that the
	 * current user may VIEW; when the group has no calendar resource, nothing is added.
	 */
	public static void addCalendar(PortletRequest portletRequest, Set<Calendar> calendarsSet, long classNameId, long classPK) throws PortalException, SystemException {

		ThemeDisplay themeDisplay = (ThemeDisplay) portletRequest.getAttribute(
				WebKeys.THEME_DISPLAY);

		// Service context built from the request, passed to the group calendar-resource lookup.
		ServiceContext serviceContext = ServiceContextFactory.getInstance(portletRequest);

		CalendarResource calendarResource = CalendarResourceUtil.getGroupCalendarResource(classPK, serviceContext);

		if (calendarResource == null) {
			return;
		}
		PermissionChecker permissionChecker = themeDisplay.getPermissionChecker();

		List<Calendar> calendars = CalendarLocalServiceUtil.getCalendarResourceCalendars(
				calendarResource.getGroupId(), calendarResource.getCalendarResourceId());

		for (Calendar calendar : calendars) {

			// Calendars the user cannot VIEW are left out without any message.
			if (CalendarPermission.contains(permissionChecker, calendar, "VIEW")) {
				calendarsSet.add(calendar);

			}
		}
	}

	/**
	 * True when both instants fall on the same day, month and year in the calendars
	 * CalendarFactoryUtil returns for them; times of 00:10 and 23:50 on one date give true,
	 * because the time of day is ignored.
	 */
	public static boolean isSameDay(long time1,long time2) {

		java.util.Calendar cal1 = CalendarFactoryUtil.getCalendar(time1);
		java.util.Calendar cal2 = CalendarFactoryUtil.getCalendar(time2);
		return cal1.get(java.util.Calendar.DAY_OF_MONTH) == cal2.get(java.util.Calendar.DAY_OF_MONTH) &&
				cal1.get(java.util.Calendar.MONTH) == cal2.get(java.util.Calendar.MONTH) &&
				cal1.get(java.util.Calendar.YEAR) == cal2.get(java.util.Calendar.YEAR);
	}

	/**
	 * Looks up a display page for a calendar in the layout set's settings. An entry
	 * "calendar-<calendarId>" holds "<layout uuid>|<portlet id>". The layout is found by uuid in
	 * the layout set's group and privacy, and a URL for that portlet on that layout is returned.
	 * Null comes back when there is no entry, the calendar does not exist, the value does not have
	 * exactly two parts, or a lookup throws a PortalException.
	 */
	public static LiferayPortletURL getCalendarDisplayURL(long calendarId, LayoutSet layoutSet,PortletRequest portletRequest){


		UnicodeProperties layoutSetTypeSettings = layoutSet.getSettingsProperties();

		if(_log.isTraceEnabled()){
			_log.trace("getCalendarDisplayURL: ");
			_log.trace("calendarId: "+calendarId);
			_log.trace("layoutSetTypeSettings: "+layoutSetTypeSettings.toString());

		}

		// Settings without an entry for this calendar give null straight away.
		if(layoutSetTypeSettings.containsKey("calendar-" + calendarId)) {

			String value = layoutSetTypeSettings.get("calendar-" + calendarId);

			try {

				Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(calendarId);

				if(!Validator.isNotNull(calendar)) {

					return null;
				}

				String [] valueArray = StringUtil.split(value, "|");
				String portletId = StringPool.BLANK;

				// A value such as "a|b|c", or one without "|", is rejected here.
				if(valueArray.length != 2) {

					return null;
				}

				String uuid = valueArray[0];
				// A uuid with no matching layout throws a PortalException, which is logged below
				// and gives null.
				Layout displayLayout = LayoutLocalServiceUtil.getLayoutByUuidAndGroupId(uuid, layoutSet.getGroupId(), layoutSet.isPrivateLayout());

				if(!Validator.isNotNull(displayLayout)) {

					return null;

				}

				portletId = valueArray[1];

				return PortletURLFactoryUtil.create(portletRequest, portletId, displayLayout,"1");

			}catch (PrincipalException e) {

				_log.error(e);

			} catch (PortalException e) {

				_log.error(e);

			}

			return null;
		}

		return null;

	}

	/**
	 * Returns the id of the first portlet on the layout whose id starts with the calendar suite
	 * portlet prefix and whose defaultPortletLayoutViewer preference is true, in the order
	 * PortletPreferencesLocalServiceUtil lists them; a blank string when none qualifies.
	 */
	public static String getDefaultCalendarSuitePortletIdByLayout(Layout layout) {

		List<com.liferay.portal.kernel.model.PortletPreferences> liferayPortletPreferencesList = PortletPreferencesLocalServiceUtil.getPortletPreferencesByPlid(layout.getPlid());

		for (com.liferay.portal.kernel.model.PortletPreferences liferayPortletPreferences : liferayPortletPreferencesList) {
			if(liferayPortletPreferences.getPortletId().startsWith("as_asac_calendar_suite_CalendarSuitePortlet")) {

				_log.debug(liferayPortletPreferences.getPortletId());

				javax.portlet.PortletPreferences preferences = PortletPreferenceValueLocalServiceUtil.getPreferences(liferayPortletPreferences);

				// The flag defaults to false, so a suite portlet without the preference is passed
				// over.
				boolean defaultPortletLayoutViewer = GetterUtil.getBoolean(preferences.getValue("defaultPortletLayoutViewer", "false"));

				if(defaultPortletLayoutViewer) {

					return liferayPortletPreferences.getPortletId();

				}
			}
		}
		return StringPool.BLANK;
	}

	public static String getLocalizationXmlFromRequest(
			PortletRequest portletRequest, String parameter) {

		String xml = null;

		for (Locale locale : LanguageUtil.getAvailableLocales()) {
			String languageId = LocaleUtil.toLanguageId(locale);

			String localizedKey = StringBundler.concat(
					parameter, StringPool.UNDERLINE, languageId);

			String value = ParamUtil.getString(portletRequest, localizedKey);

			if (value != null) {
				xml = LocalizationUtil.updateLocalization(
						xml, parameter, value, languageId);

			}
		}

		return xml;
	}

	/**
	 * Groups the given category ids by vocabulary label: the vocabulary's description in the
	 * locale when present, its title otherwise. The TreeMap keeps the labels in natural String
	 * order. Categories that cannot be found, or whose vocabulary cannot be found, are skipped,
	 * and a null array gives an empty map. Two ids in a vocabulary titled "Topics" with no
	 * description give {"Topics": [first, second]}.
	 */
	public static Map<String,List<AssetCategory>> groupCategoriesMap(String[] categoryIds, Locale locale){

		Map<String, List<AssetCategory>> map = new TreeMap<String, List<AssetCategory>>();

		if(Validator.isNotNull(categoryIds)){

			for(String categoryId: categoryIds) {

				// A non-numeric id reads as 0 and is skipped when no category is found for it.
				AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(GetterUtil.getLong(categoryId));

				if(!Validator.isNotNull(assetCategory)) {
					continue;
				}

				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(assetCategory.getVocabularyId());

				if(Validator.isNotNull(assetVocabulary)) {

					// A description, when set, takes priority over the title as the grouping
					// label.
					String assetVocabularyTitle = Validator.isNotNull(assetVocabulary.getDescription(locale))?
							assetVocabulary.getDescription(locale):assetVocabulary.getTitle(locale);

					// Vocabularies that share a label end up in one list.
					if (map.containsKey(assetVocabularyTitle)) {

						List<AssetCategory> assetCategories = map.get(assetVocabularyTitle);

						assetCategories.add(assetCategory);
						map.put(assetVocabularyTitle,assetCategories);

					} else {

						List<AssetCategory> assetCategories = new ArrayList<>();
						assetCategories.add(assetCategory);
						map.put(assetVocabularyTitle,assetCategories);
					}
				}
			}
		}

		return map;
	}

	/**
	 * Same check, with no fallback time.
	 */
	public static boolean isSearch(HttpServletRequest request) {

		return isSearch(request, 0);
	}

	/**
	 * Reports whether the request carries any search criterion: search text, a start or end date
	 * that parses as dd/MM/yyyy, a nonzero time, a nonzero categoryId, or at least one categoryIds
	 * value. timeSearch is used only when the request gives no usable time parameter, so a nonzero
	 * timeSearch alone makes this true.
	 */
	public static boolean isSearch(HttpServletRequest request, long timeSearch) {

		boolean isSearch = false;

		DateFormat dateFormat = DateFormatFactoryUtil.getSimpleDateFormat("dd/MM/yyyy");

		String searchText = ParamUtil.getString(request, "searchText");

		Date startDate = ParamUtil.getDate(request, "startDate", dateFormat, null);
		Date endDate = ParamUtil.getDate(request, "endDate", dateFormat, null);
		long time = ParamUtil.getLong(request, "time", timeSearch);
		long categoryId = ParamUtil.getLong(request, "categoryId");
		long[] categoryIds = ParamUtil.getLongValues(request, "categoryIds");

		if(Validator.isNotNull(searchText)
				|| Validator.isNotNull(startDate)
				|| Validator.isNotNull(endDate)
				|| Validator.isNotNull(time)
				|| Validator.isNotNull(categoryId)
				|| (Validator.isNotNull(categoryIds)
						&& categoryIds.length >0
						)
				) {

			isSearch = true;


		}

		if(_log.isDebugEnabled()){
			_log.debug("searchText: " + searchText);
			_log.debug("startDate: " + startDate);
			_log.debug("endDate: " + endDate);
			_log.debug("time: " + time);
			_log.debug("categoryId: " + categoryId);
			_log.debug("categoryIds: " + StringUtil.merge(categoryIds));
			_log.debug("isSearch: " + isSearch);
		}

		return isSearch;

	}

	/**
	 * True when the current user has MANAGE_BOOKINGS on the default calendar of the scope group's
	 * calendar resource; false when that resource does not exist or a PortalException is thrown.
	 */
	public static boolean showManageCalendarButtons (ThemeDisplay themeDisplay) {

		boolean showManageCalendarButtons = false;

		try {
			// Service context for CalendarResource, built from the theme display's request.
			ServiceContext serviceContext = ServiceContextFactory.getInstance(CalendarResource.class.getName(), themeDisplay.getRequest());

			CalendarResource calendarResource = CalendarResourceUtil.getGroupCalendarResource(
					themeDisplay.getScopeGroupId(), serviceContext);

			if (calendarResource == null) {
				return showManageCalendarButtons;
			}

			Calendar defaultCalendar = calendarResource.getDefaultCalendar();


			boolean hasManageBookingsPermission = CalendarPermission.contains(themeDisplay.getPermissionChecker(), defaultCalendar, "MANAGE_BOOKINGS");

			if (_log.isDebugEnabled()) {
				_log.debug("hasManageBookingsPermission: "+hasManageBookingsPermission);
			}

			showManageCalendarButtons = hasManageBookingsPermission;

		}catch (PortalException e) {
			_log.error(e);
		}

		return showManageCalendarButtons;

	}

	/**
	 * True only for a signed-in user with MANAGE_BOOKINGS on the booking's calendar, and only when
	 * the booking belongs to the current scope group; a PortalException gives false.
	 */
	public static boolean showManageCalendarBookingButtons (CalendarBooking calendarBooking , ThemeDisplay themeDisplay) {

		boolean showManageCalendarBookingButtons = false;

		try {

			// isSignedIn is checked first, so guests never reach the permission check.
			boolean hasManageBookingsPermission =  themeDisplay.isSignedIn()
					&& CalendarPermission.contains(themeDisplay.getPermissionChecker(), calendarBooking.getCalendar(), "MANAGE_BOOKINGS");

			// Objects.equals boxes both longs to Long and compares their values.
			boolean sameGroup = Objects.equals(calendarBooking.getGroupId(), themeDisplay.getScopeGroupId());


			if (_log.isTraceEnabled()) {
				_log.trace("hasManageBookingsPermission: "+hasManageBookingsPermission);
				_log.trace("sameGroup: "+sameGroup);

			}

			showManageCalendarBookingButtons = sameGroup && hasManageBookingsPermission;

		}catch (PortalException e) {
			_log.error(e);
		}

		return showManageCalendarBookingButtons;

	}

	/**
	 * Returns a delete link for the booking, or a blank string when the window state or portlet
	 * mode cannot be set.
	 */
	public static String deleteCalendarBookingURL (CalendarBooking calendarBooking , HttpServletRequest httpServletRequest) {

		String deleteCalendarBookingURL = StringPool.BLANK;
		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);

			LiferayPortletURL deleteCalendarBooking = null;

			// A recurring booking gets a pop-up render of this portlet's delete-recurring-event
			// page, carrying the booking id and instance index, instead of a direct delete action.
			if(calendarBooking.isRecurring()) {

				deleteCalendarBooking = PortletURLFactoryUtil.create(httpServletRequest, themeDisplay.getPortletDisplay().getId(), PortletRequest.RENDER_PHASE);
				deleteCalendarBooking.setWindowState(LiferayWindowState.POP_UP);
				deleteCalendarBooking.setPortletMode(LiferayPortletMode.VIEW);
				deleteCalendarBooking.setParameter("jspPage", "/html/suite/displays/delete-recurring-event.jsp");
				deleteCalendarBooking.setParameter("calendarBookingId",String.valueOf(calendarBooking.getCalendarBookingId()));
				deleteCalendarBooking.setParameter("instanceIndex",String.valueOf(calendarBooking.getInstanceIndex()));

			}else {

				// A non-recurring booking gets an action URL for deleteCalendarBooking on the
				// Calendar portlet instance that shares the current portlet's instance id.
				String portletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_"+themeDisplay.getPortletDisplay().getInstanceId();

				deleteCalendarBooking = PortletURLFactoryUtil.create(httpServletRequest, portletId, PortletRequest.ACTION_PHASE);
				deleteCalendarBooking.setParameter("javax.portlet.action", "deleteCalendarBooking");
				deleteCalendarBooking.setParameter("calendarBookingId",String.valueOf(calendarBooking.getCalendarBookingId()));

			}
			deleteCalendarBookingURL = deleteCalendarBooking.toString();

			_log.trace("deleteCalendarBookingURL: "+deleteCalendarBookingURL);
		} catch (WindowStateException | PortletModeException e) {
			_log.error(e);
		}
		return deleteCalendarBookingURL;
	}

	/**
	 * Pop-up view-mode render URL for the Calendar portlet instance that shares the current
	 * portlet's instance id, or a blank string on a window-state or mode error.
	 */
	public static String getCalendarPortletURL (HttpServletRequest httpServletRequest) {

		String calendarPortletURL = StringPool.BLANK;

		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);

			TimeZone calendarBookingTimeZone = themeDisplay.getTimeZone();
			Locale locale = themeDisplay.getLocale();
			long scopeGroupId = themeDisplay.getScopeGroupId();

			String portletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_"+themeDisplay.getPortletDisplay().getInstanceId();
			LiferayPortletURL newCalendarBooking = PortletURLFactoryUtil.create(httpServletRequest, portletId, PortletRequest.RENDER_PHASE);
			newCalendarBooking.setWindowState(LiferayWindowState.POP_UP);
			newCalendarBooking.setPortletMode(LiferayPortletMode.VIEW);

			calendarPortletURL = newCalendarBooking.toString();

			_log.trace("calendarPortletURL: "+calendarPortletURL);

		} catch (WindowStateException | PortletModeException e) {
			_log.error(e);
		}
		return calendarPortletURL;
	}

	/**
	 * Builds a pop-up URL to the Calendar portlet's booking edit page for a new booking. It
	 * preselects the scope group's default calendar when there is one, and passes today's date in
	 * the theme display's zone and locale. Any PortalException, including one raised while reading
	 * the default calendar, gives a blank string.
	 */
	public static String newCalendarBookingURL (HttpServletRequest httpServletRequest) {

		String newCalendarBookingURL = StringPool.BLANK;

		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);

			TimeZone calendarBookingTimeZone = themeDisplay.getTimeZone();
			Locale locale = themeDisplay.getLocale();
			long scopeGroupId = themeDisplay.getScopeGroupId();

			String portletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_"+themeDisplay.getPortletDisplay().getInstanceId();
			LiferayPortletURL newCalendarBooking = PortletURLFactoryUtil.create(httpServletRequest, portletId, PortletRequest.RENDER_PHASE);
			newCalendarBooking.setWindowState(LiferayWindowState.POP_UP);
			newCalendarBooking.setPortletMode(LiferayPortletMode.VIEW);
			newCalendarBooking.setParameter("mvcPath", "/edit_calendar_booking.jsp");

			// TimeZone Portal
			java.util.Calendar defaultStartTimeJCalendar = CalendarFactoryUtil.getCalendar(calendarBookingTimeZone);

			defaultStartTimeJCalendar.add(java.util.Calendar.HOUR, 0);
			defaultStartTimeJCalendar.set(java.util.Calendar.MINUTE, 0);

			// Calendar for now in the theme display's zone and locale; its day, month and year
			// become the preset start date.
			java.util.Calendar currentCalendar = CalendarFactoryUtil.getCalendar(calendarBookingTimeZone, locale);


			Calendar groupDefaultCalendar = null;

			ServiceContext serviceContext = ServiceContextFactory.getInstance(CalendarResource.class.getName(), httpServletRequest);
			CalendarResource groupCalendarResource = CalendarResourceUtil.getGroupCalendarResource(
					scopeGroupId, serviceContext);

			if (groupCalendarResource != null) {
				long defaultCalendarId = groupCalendarResource.getDefaultCalendarId();

				// A default calendar id of 0 or less means there is none, and the calendarId
				// parameter is then left out.
				if (defaultCalendarId > 0) {
					groupDefaultCalendar = CalendarServiceUtil.getCalendar(defaultCalendarId);
				}
			}

			if (Validator.isNotNull(groupDefaultCalendar)) {
				newCalendarBooking.setParameter("calendarId", String.valueOf(groupDefaultCalendar.getCalendarId()));
			}
			newCalendarBooking.setParameter("startTimeDay", String.valueOf(currentCalendar.get(java.util.Calendar.DAY_OF_MONTH)));
			// java.util.Calendar months count from 0, so January is sent as 0.
			newCalendarBooking.setParameter("startTimeMonth", String.valueOf(currentCalendar.get(java.util.Calendar.MONTH)));
			newCalendarBooking.setParameter("startTimeYear", String.valueOf(currentCalendar.get(java.util.Calendar.YEAR)));

			newCalendarBookingURL = newCalendarBooking.toString();

			_log.trace("newCalendarBookingURL: "+newCalendarBookingURL);

		} catch (WindowStateException | PortletModeException e) {
			_log.error(e);
		} catch (PortalException e) {
			_log.error(e);
		}
		return newCalendarBookingURL;
	}

	/**
	 * Action URL for cloneCalendarBooking on the Calendar portlet instance that shares the current
	 * instance id, redirecting back to the current page. This builder has no catch block.
	 */
	public static String copyCalendarBookingURL (CalendarBooking calendarBooking , HttpServletRequest httpServletRequest) {

		ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
		String portletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_"+themeDisplay.getPortletDisplay().getInstanceId();
		PortletURL cloneCalendarBookingURL = PortletURLFactoryUtil.create(httpServletRequest, portletId, PortletRequest.ACTION_PHASE);
		cloneCalendarBookingURL.setParameter("javax.portlet.action", "cloneCalendarBooking");
		cloneCalendarBookingURL.setParameter("calendarBookingId",String.valueOf(calendarBooking.getCalendarBookingId()));
		cloneCalendarBookingURL.setParameter("redirect", themeDisplay.getURLCurrent());

		return cloneCalendarBookingURL.toString();

	}

	/**
	 * Builds a pop-up edit URL for a booking on the matching Calendar portlet instance. The zone
	 * is the booking calendar's own zone unless that portlet's timeZoneId preference is set. For a
	 * recurring booking the URL also carries the instance index and the start and end, split into
	 * year, zero-based month, day, hour and minute in that zone. Window-state, mode or portal
	 * errors give a blank string.
	 */
	public static String editCalendarBookingURL (CalendarBooking calendarBooking , HttpServletRequest httpServletRequest) {

		String editCalendarBookingURL= StringPool.BLANK;

		try {

			ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);

			TimeZone timeZone = calendarBooking.getCalendar().getTimeZone();
			String portletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_"+themeDisplay.getPortletDisplay().getInstanceId();

			// Preferences are read from the Calendar portlet instance the URL points to, not from
			// the current portlet.
			javax.portlet.PortletPreferences portletPreferences = PortletPreferencesFactoryUtil.getPortletPreferences(httpServletRequest, portletId);

			String timeZoneId =portletPreferences.getValue("timeZoneId", "");

			if(Validator.isNotNull(timeZoneId)) {
				timeZone = TimeZoneUtil.getTimeZone(timeZoneId);
			}

			LiferayPortletURL editCalendarBooking = PortletURLFactoryUtil.create(httpServletRequest, portletId, PortletRequest.RENDER_PHASE);
			editCalendarBooking.setWindowState(LiferayWindowState.POP_UP);
			editCalendarBooking.setPortletMode(LiferayPortletMode.VIEW);
			editCalendarBooking.setParameter("mvcPath","/edit_calendar_booking.jsp");
			editCalendarBooking.setParameter("calendarBookingId",String.valueOf(calendarBooking.getCalendarBookingId()));


			_log.trace("timeZone: "+timeZone);
			_log.trace("timeZoneId: "+timeZoneId);

			if(calendarBooking.isRecurring()) {

				java.util.Calendar defaultStartTimeJCalendar = CalendarFactoryUtil.getCalendar(timeZone);

				defaultStartTimeJCalendar.add(java.util.Calendar.HOUR, 0);
				defaultStartTimeJCalendar.set(java.util.Calendar.MINUTE, 0);

				java.util.Calendar startTimeJCalendar = JCalendarUtil.getJCalendar(calendarBooking.getStartTime(), timeZone);
				java.util.Calendar endTimeJCalendar = JCalendarUtil.getJCalendar(calendarBooking.getEndTime(), timeZone);

				// date is the current moment in the chosen zone with the minute field set to 0,
				// seconds and milliseconds kept: 14:37:22 becomes 14:00:22.
				editCalendarBooking.setParameter("date",String.valueOf(defaultStartTimeJCalendar.getTimeInMillis()));
				editCalendarBooking.setParameter("calendarId",String.valueOf(calendarBooking.getCalendarId()));
				editCalendarBooking.setParameter("allDay",String.valueOf(calendarBooking.isAllDay()));

				editCalendarBooking.setParameter("titleCurrentValue",String.valueOf(calendarBooking.getTitleCurrentValue()));
				editCalendarBooking.setParameter("instanceIndex",String.valueOf(calendarBooking.getInstanceIndex()));

				// Fields read from the booking's start in the chosen zone; MONTH is zero-based and
				// HOUR_OF_DAY runs from 0 to 23.
				editCalendarBooking.setParameter("startTimeYear",String.valueOf(startTimeJCalendar.get(java.util.Calendar.YEAR)));
				editCalendarBooking.setParameter("startTimeMonth",String.valueOf(startTimeJCalendar.get(java.util.Calendar.MONTH)));
				editCalendarBooking.setParameter("startTimeDay",String.valueOf(startTimeJCalendar.get(java.util.Calendar.DATE)));
				editCalendarBooking.setParameter("startTimeHour",String.valueOf(startTimeJCalendar.get(java.util.Calendar.HOUR_OF_DAY)));
				editCalendarBooking.setParameter("startTimeMinute",String.valueOf(startTimeJCalendar.get(java.util.Calendar.MINUTE)));

				editCalendarBooking.setParameter("endTimeYear",String.valueOf(endTimeJCalendar.get(java.util.Calendar.YEAR)));
				editCalendarBooking.setParameter("endTimeMonth",String.valueOf(endTimeJCalendar.get(java.util.Calendar.MONTH)));
				editCalendarBooking.setParameter("endTimeDay",String.valueOf(endTimeJCalendar.get(java.util.Calendar.DATE)));
				editCalendarBooking.setParameter("endTimeHour",String.valueOf(endTimeJCalendar.get(java.util.Calendar.HOUR_OF_DAY)));
				editCalendarBooking.setParameter("endTimeMinute",String.valueOf(endTimeJCalendar.get(java.util.Calendar.MINUTE)));

			}

			editCalendarBookingURL = editCalendarBooking.toString();

			_log.trace("editCalendarBookingURL: "+editCalendarBookingURL);
		} catch (WindowStateException | PortletModeException | PortalException e) {
			_log.error(e);
		}
		return editCalendarBookingURL;
	}

	/**
	 * Edit URL from the id alone, without zone handling or occurrence fields; a blank string on a
	 * window-state or mode error.
	 */
	public static String editCalendarBookingURL (long calendarBookingId , HttpServletRequest httpServletRequest) {

		String editCalendarBookingURL= StringPool.BLANK;

		try {
			ThemeDisplay themeDisplay = (ThemeDisplay) httpServletRequest.getAttribute(WebKeys.THEME_DISPLAY);
			String portletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_"+themeDisplay.getPortletDisplay().getInstanceId();

			LiferayPortletURL editCalendarBooking = PortletURLFactoryUtil.create(httpServletRequest, portletId, PortletRequest.RENDER_PHASE);
			editCalendarBooking.setWindowState(LiferayWindowState.POP_UP);
			editCalendarBooking.setPortletMode(LiferayPortletMode.VIEW);
			editCalendarBooking.setParameter("mvcPath","/edit_calendar_booking.jsp");
			editCalendarBooking.setParameter("calendarBookingId",String.valueOf(calendarBookingId));

			editCalendarBookingURL = editCalendarBooking.toString();

			_log.trace("editCalendarBookingURL: "+editCalendarBookingURL);
		} catch (WindowStateException | PortletModeException e) {
			_log.error(e);
		}
		return editCalendarBookingURL;
	}

	/**
	 * The booking's end, or for a recurring booking whose recurrence has an until calendar, that
	 * until moment, so the date covers the whole series; a recurring booking without an until
	 * value keeps its own end time.
	 */
	public static Date getEndDate (CalendarBooking calendarBooking) {

		Date endDate = new Date(calendarBooking.getEndTime());

		if(calendarBooking.isRecurring()){

			Recurrence recurrence =calendarBooking.getRecurrenceObj();

			if(Validator.isNotNull(recurrence)) {

				java.util.Calendar untilJCalendar  = recurrence.getUntilJCalendar();

				if(Validator.isNotNull(untilJCalendar)) {

					endDate = untilJCalendar.getTime();

				}
			}
		}
		return endDate;
	}

	/**
	 * Same rule as getEndDate, in milliseconds; addHeadIncludes uses it for the structured-data
	 * end date.
	 */
	public static long getEndTime (CalendarBooking calendarBooking) {

		long endTime = calendarBooking.getEndTime();


		if(calendarBooking.isRecurring()){

			Recurrence recurrence =calendarBooking.getRecurrenceObj();

			if(Validator.isNotNull(recurrence)) {

				java.util.Calendar untilJCalendar  = recurrence.getUntilJCalendar();

				if(Validator.isNotNull(untilJCalendar)) {

					endTime = untilJCalendar.getTimeInMillis();

				}
			}
		}
		return endTime;

	}

	/**
	 * Expands the booking into at most three instances between now and one year from now.
	 */
	public static List<CalendarBooking> getRecurringCalendarBookings(CalendarBooking calendarBooking){

		java.util.Calendar currentCalendar = CalendarFactoryUtil.getCalendar();
		java.util.Calendar nextYearCalendar = CalendarFactoryUtil.getCalendar();
		nextYearCalendar.add(java.util.Calendar.YEAR, 1);

		return getRecurringCalendarBookings(calendarBooking, currentCalendar.getTimeInMillis(), nextYearCalendar.getTimeInMillis(), 3);
	}

	/**
	 * Same, from startTime to one year from now.
	 */
	public static List<CalendarBooking> getRecurringCalendarBookings(CalendarBooking calendarBooking, long startTime){

		java.util.Calendar currentCalendar = CalendarFactoryUtil.getCalendar();
		currentCalendar.add(java.util.Calendar.YEAR, 1);

		return getRecurringCalendarBookings(calendarBooking, startTime, currentCalendar.getTimeInMillis(), 3);
	}

	public static List<CalendarBooking> getRecurringCalendarBookings(CalendarBooking calendarBooking, long startTime, long endTime){

		return getRecurringCalendarBookings(calendarBooking, startTime, endTime, 3);
	}

	/**
	 * Delegates to RecurrenceUtil.expandCalendarBooking, where maxSize caps how many instances
	 * come back.
	 */
	public static List<CalendarBooking> getRecurringCalendarBookings(CalendarBooking calendarBooking, long startTime, long endTime, int maxSize) {

		if(_log.isDebugEnabled()){
			_log.debug("calendarBookingId: "+calendarBooking.getCalendarBookingId());
			_log.debug("startTime: "+startTime);
			_log.debug("endTime: "+endTime);
			_log.debug("maxSize: "+maxSize);
		}
		
		
		List<CalendarBooking> recurringCalendarBookings = RecurrenceUtil.expandCalendarBooking(
				calendarBooking, startTime, endTime, maxSize);
		_log.debug("recurringCalendarBookings: "+recurringCalendarBookings.size());
		
		return recurringCalendarBookings;
	}

	/**
	 * Adds Open Graph and Twitter meta tags to the page head for a booking, plus a script that
	 * injects schema.org Event JSON-LD. Title and description come from the booking, the image
	 * from its calendar data, and the URL from the current portal address. A
	 * ParserConfigurationException is thrown before any element exists, so nothing is added and
	 * the error is logged.
	 */
	public static void addHeadIncludes(CalendarBooking calendarBooking, ThemeDisplay themeDisplay, RenderRequest renderRequest, RenderResponse renderResponse) {


		Locale locale = themeDisplay.getLocale();
		Layout layout = themeDisplay.getLayout();

		TimeZone timeZone = themeDisplay.getTimeZone();

		// Layout-based values; title, description and image are overwritten below by the booking's
		// own, leaving only url from this block.
		String title=layout.getName(locale);
		String description=Validator.isNotNull(layout.getDescription(locale))?layout.getDescription(locale):layout.getTitle(locale);
		String url=themeDisplay.getURLPortal()+themeDisplay.getURLCurrent();
		String image="";

		if(Validator.isNotNull(layout.getTypeSettingsProperty("image"))) {
			image=themeDisplay.getURLPortal()+"/documents/"+themeDisplay.getScopeGroupId() +"/"+layout.getTypeSettingsProperty("image");
		}

		CalendarData calendarData = CalendarDataLocalServiceUtil.getByCalendarBookingId(calendarBooking.getCalendarBookingId());

		title = calendarBooking.getTitle(locale);
		// The booking's HTML description is reduced to plain text and shortened to 200 characters;
		// with no description, the title is used.
		description = Validator.isNotNull(calendarBooking.getDescription(locale))?StringUtil.shorten(HtmlParserUtil.extractText(calendarBooking.getDescription(locale)),200):calendarBooking.getTitle(locale);
		image = _getThumbnailPathCalendar(calendarData, themeDisplay);

		try {

			// The DOM document serves only to create Element objects; each is handed to the
			// response as a head element once its attributes are set.
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			org.w3c.dom.Document doc = docBuilder.newDocument();

			Element element = doc.createElement("meta");

			element.setAttribute("property", "og:type");
			element.setAttribute("content", "website");
			// Each addProperty call adds another head element, which is why every tag gets a fresh
			// element from createElement.
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, element);

			element = doc.createElement("meta");
			element.setAttribute("property", "og:title");
		

			element.setAttribute("content", title);
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, element);

			 element = doc.createElement("meta");
			element.setAttribute("property", "og:description");
		

			element.setAttribute("content", description);
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, element);
			
			element = doc.createElement("meta");
			element.setAttribute("property", "og:image");
			
			element.setAttribute("content", image);
			
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, element);

			element = doc.createElement("meta");
			element.setAttribute("property", "og:url");

			element.setAttribute("content", url);
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, element);



			Element elementTwitter = doc.createElement("meta");

			elementTwitter.setAttribute("property", "twitter:card");
			elementTwitter.setAttribute("content", "summary_large_image");
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, elementTwitter);

			elementTwitter = doc.createElement("meta");
			elementTwitter.setAttribute("property", "twitter:title");
					

			elementTwitter.setAttribute("content", title);
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, elementTwitter);

			elementTwitter = doc.createElement("meta");
			elementTwitter.setAttribute("property", "twitter:description");

			elementTwitter.setAttribute("content", description);
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, elementTwitter);
			
			elementTwitter = doc.createElement("meta");
			elementTwitter.setAttribute("property", "twitter:image");

			elementTwitter.setAttribute("content", image);
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, elementTwitter);

			elementTwitter = doc.createElement("meta");
			elementTwitter.setAttribute("property", "twitter:url");

			elementTwitter.setAttribute("content", url);
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, elementTwitter);

			String jsonLD = StringPool.BLANK;

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			// Dates are written as yyyy-MM-dd in the theme display's zone; the end comes from
			// getEndTime, so a recurring series ends on its until date.
			SimpleDateFormat dfSimple = new SimpleDateFormat("yyyy-MM-dd");
			dfSimple.setTimeZone(timeZone);

			Date startDate = new Date(calendarBooking.getStartTime());
			Date endDate = new Date(getEndTime(calendarBooking));

			JSONObject jsonObject=JSONFactoryUtil.createJSONObject();

			jsonObject.put("@context", "https://schema.org");
			jsonObject.put("@type", "Event");	 
			jsonObject.put("name", title);
			jsonObject.put("image",image);
			jsonObject.put("description", description);
			jsonObject.put("url", url);

			jsonObject.put("startDate",  dfSimple.format(startDate));
			jsonObject.put("endDate",  dfSimple.format(endDate));		

			// Without calendar data no location is written.
			if(Validator.isNotNull(calendarData)) {

				JSONObject jsonObjectLocation =JSONFactoryUtil.createJSONObject();

				jsonObjectLocation.put("@type", "Place");
				jsonObjectLocation.put("name", calendarData.getAddressName());
				jsonObjectLocation.put("latitude", calendarData.getLatitude());
				jsonObjectLocation.put("longitude", calendarData.getLongitude());

				JSONObject jsonObjectAddress =JSONFactoryUtil.createJSONObject();
				jsonObjectAddress.put("@type", "PostalAddress"); 
				jsonObjectAddress.put("streetAddress", calendarData.getAddress()); 
				jsonObjectLocation.put("address", jsonObjectAddress); 

				jsonObject.put("location", jsonObjectLocation);
			}

			jsonLD = StringUtil.replace(jsonObject.toJSONString(), "<", "\\u003c");

			Element elementJsonLD = doc.createElement("script");

			elementJsonLD.setAttribute("type", "text/javascript");
			// A data-senna-track value of "temporary" marks the element for Liferay's single-page
			// navigation to drop on the next page change.
			elementJsonLD.setAttribute("data-senna-track", "temporary");
			
			// At run time the script creates an application/ld+json script, also marked temporary,
			// and fills it with the object serialized again by JSON.stringify.
			String jsonldScript= "var jsonldScript = document.createElement('script');"
					+ "jsonldScript.setAttribute('type', 'application/ld+json');"
					+ "jsonldScript.setAttribute('data-senna-track', 'temporary');"
					+ "var structuredData = "+jsonLD+";"
					+ "jsonldScript.textContent = JSON.stringify(structuredData);"
					+ "document.head.appendChild(jsonldScript);";

			elementJsonLD.setTextContent(jsonldScript);
			
			renderResponse.addProperty(RenderResponse.MARKUP_HEAD_ELEMENT, elementJsonLD);
			
			
		} catch (ParserConfigurationException e) {
			_log.error(e);
		}


	}

	/**
	 * Returns the thumbnail preview URL of the image referenced by the calendar data.
	 * Any exception, including null calendar data or a missing file, yields an empty string.
	 */
	private static String _getThumbnailPathCalendar(CalendarData calendarData, ThemeDisplay themeDisplay){

		String image = "";

		try {
			FileEntry fileEntry =DLAppServiceUtil.getFileEntryByUuidAndGroupId(calendarData.getImageUuid(), calendarData.getGroupId());

			if(Validator.isNotNull(fileEntry)){

				String imagePathOriginal = DLUtil.getPreviewURL(fileEntry,
						fileEntry.getFileVersion(), themeDisplay, StringPool.BLANK);

				String	imagePathThumbnail = HttpComponentsUtil.addParameter(
						imagePathOriginal, "imageThumbnail", "2");

				image=imagePathThumbnail;
			}

		}catch (Exception e) {
		}

		return image;
	}

	/**
	 * Fetches the page at url and returns the inner HTML of the body element whose id is
	 * container. Jsoup waits at most 5000 ms, does not follow redirects, accepts any content type
	 * and sends a fixed user agent. A missing element gives a blank string, and any exception is
	 * logged and also gives a blank string.
	 */
	public static String readURL(String url, String container) {

		String bodyHtml = StringPool.BLANK;

		try {

			int timeOut = 5000;

			Connection.Response response = Jsoup.connect(url)
					.ignoreContentType(true)
					.userAgent("Elastic-Crawler")
					.timeout(timeOut)
					.followRedirects(false)
					.execute();

			org.jsoup.nodes.Document document = response.parse();

			org.jsoup.nodes.Element body = document.body();

			// getElementById returns null when no element has that id; the lookup is repeated to
			// read the element's HTML.
			if (Validator.isNotNull(body.getElementById(container))) {
				bodyHtml = body.getElementById(container).html();

			}
		}catch (Exception e) {

			_log.error(e);
		}

		return bodyHtml;
	}

	/**
	 * Shared logger; several methods guard their longer messages with isDebugEnabled or
	 * isTraceEnabled.
	 */
	private static Log _log = LogFactoryUtil.getLog(SuiteUtil.class);
}
