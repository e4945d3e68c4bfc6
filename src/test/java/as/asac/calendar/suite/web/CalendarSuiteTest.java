/*
 * Exercises the suite end to end against the example site that CalendarSuiteExample.seed builds
 * before each test. Portlets, the configuration action, the layout listener, the scheduler and
 * dispatch jobs, the toolbar contributor and the search helpers are obtained through
 * StandInPortal.activate or the site's portlet lookup, then driven with StandInRequest objects.
 * Each test changes the seeded bookings, preferences or layout-set settings and asserts on what
 * the code wrote back, so the tests rely on the fresh seed from setUp rather than on one another.
 */
package as.asac.calendar.suite.web;

import as.asac.calendar.suite.service.search.CalendarBookingCustomSearcher;
import as.asac.calendar.suite.stubs.CalendarSuiteExample;
import as.asac.calendar.suite.stubs.StandIn;
import as.asac.calendar.suite.stubs.StandInPortal;
import as.asac.calendar.suite.stubs.StandInRequest;
import as.asac.calendar.suite.stubs.StandInServices;
import as.asac.calendar.suite.web.configuration.CalendarSuiteConfigurationCategory;
import as.asac.calendar.suite.web.constants.CalendarSuiteWebPortletKeys;
import as.asac.calendar.suite.web.listener.CalendarSuitePortletLayoutListener;
import as.asac.calendar.suite.web.portlet.CalendarNavigationWebPortlet;
import as.asac.calendar.suite.web.portlet.CalendarSuitePortlet;
import as.asac.calendar.suite.web.portlet.action.SuiteConfigurationActionImpl;
import as.asac.calendar.suite.web.portlet.display.context.ListDisplayContext;
import as.asac.calendar.suite.web.portlet.toolbar.contributor.CalendarSuitePortletToolbarContributor;
import as.asac.calendar.suite.web.scheduler.CalendarSuiteHistoryTaskExecutor;
import as.asac.calendar.suite.web.scheduler.CalendarSuiteSchedulerJobConfiguration;
import as.asac.calendar.suite.web.util.SuiteUtil;

import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.dispatch.executor.DispatchTaskExecutor;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.PortletLayoutListener;
import com.liferay.portal.kernel.portlet.toolbar.contributor.PortletToolbarContributor;
import com.liferay.portal.kernel.scheduler.SchedulerJobConfiguration;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import java.nio.charset.StandardCharsets;

import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.joda.time.DateTime;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each part of the module through its own components as the portal creates them.
 */
public class CalendarSuiteTest {

	/**
	 * A fresh site for each test, since tests add bookings, map calendars and change preferences.
	 */
	@BeforeEach
	public void setUp() throws Exception {
		_site = CalendarSuiteExample.seed();
	}

	@Test
	public void testConfigurationDeleteRemovesTheCalendarMapping()
		throws Exception {

		// Maps calendar 40 first, so the delete has an entry to remove.
		_site.mapCalendar(_site.calendar);

		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, true);

		request.parameter(
			"cmd", "delete"
		).parameter(
			"calendarId", _site.calendar.getCalendarId()
		).parameter(
			"redirect", "/web/guest/events"
		);

		// The delete command is expected to drop the calendar-40 line from the layout-set settings
		// and then follow the redirect parameter.
		_configurationAction().processAction(
			_site.portletConfig(), request.actionRequest(),
			request.actionResponse());

		Assertions.assertFalse(
			_site.layoutSet().getSettings().contains("calendar-40"));
		Assertions.assertEquals("/web/guest/events", request.redirect);
	}

	@Test
	public void testConfigurationSaveMappingBranches() throws Exception {
		// Mapping entries take the form page uuid|portlet id, and several entries for one calendar
		// are joined by commas.
		String entry =
			"page-uuid-21|" + CalendarSuiteExample.SUITE_PORTLET_ID;

		// Starts with calendar 40 mapped only to another portlet, so the save must append an entry
		// rather than replace the value.
		_site.layoutSet(
		).setSettings(
			"calendar-40=page-uuid-9|other\n"
		);

		_saveCalendar40(
			_site.request(CalendarSuiteExample.SUITE_PORTLET_ID, true));

		// The other page's entry is kept and this page's entry is appended after a comma.
		Assertions.assertEquals(
			"page-uuid-9|other," + entry, _mapping(40));

		// Saving again on a mapped page keeps the other pages' entries.

		_saveCalendar40(
			_site.request(CalendarSuiteExample.SUITE_PORTLET_ID, true));

		// No duplicate: the second save leaves the value exactly as it was.
		Assertions.assertEquals(
			"page-uuid-9|other," + entry, _mapping(40));

		// The site's default page maps no calendar.
		_site.layoutSet(
		).setSettings(
			""
		);

		_saveCalendar40(_homeRequest());

		// Null rather than empty: no calendar-40 key is written at all.
		Assertions.assertNull(_mapping(40));
	}

	@Test
	public void testConfigurationSaveStoresPreferencesAndMapsThePage()
		throws Exception {

		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, true);

		// The test expects the tag name music to become id 60 and the unknown name to be dropped.
		request.parameter(
			"cmd", "update"
		).parameter(
			"portletResource", CalendarSuiteExample.SUITE_PORTLET_ID
		).parameter(
			"assetTagNames", "music", "unknown"
		).parameter(
			"importInlineCategories_50", 51
		).parameter(
			"preferences--calendarIds--", 40
		).parameter(
			"preferences--defaultCalendarsViewer--", true
		).parameter(
			"timeZoneId", "Europe/Madrid"
		);

		_configurationAction().processAction(
			_site.portletConfig(), request.actionRequest(),
			request.actionResponse());

		javax.portlet.PortletPreferences preferences = _preferences(
			CalendarSuiteExample.SUITE_PORTLET_ID);

		Assertions.assertEquals("60", preferences.getValue("assetTagIds", null));
		// The vocabulary-suffixed parameter importInlineCategories_50 is stored under the plain
		// key importInlineCategories.
		Assertions.assertEquals(
			"51", preferences.getValue("importInlineCategories", null));
		Assertions.assertEquals("40", preferences.getValue("calendarIds", null));
		Assertions.assertEquals(
			"calendar-40=page-uuid-21|" + CalendarSuiteExample.SUITE_PORTLET_ID,
			_site.layoutSet().getSettings().trim());
		// The time zone goes to the calendar portlet's preferences on the same layout, not to the
		// suite's preferences.
		Assertions.assertEquals(
			"Europe/Madrid",
			_preferences(
				_site.calendarPortletId()
			).getValue(
				"timeZoneId", null
			));
	}

	@Test
	public void testCustomSearcherCategoryAndTagFilters() throws Exception {
		// Booking Both carries categories 51 and 52 and tags 60 and 61, so it passes every
		// and-filter below.
		CalendarBooking both = _site.booking(
			"Both", _site.busyDay.withHour(8), 1, null, 51L);

		StandIn.values(
			both
		).put(
			"assetCategoryIds", new long[] {51L, 52L}
		);
		StandIn.values(
			both
		).put(
			"assetTagIds", new long[] {60L, 61L}
		);
		// Adds tag 61, named jazz, in group 20, so the tag lookup for Both finds it.
		StandInServices.add(
			AssetTag.class, "tagId", 61L, "groupId", 20L, "name", "jazz");

		String[] categories = {"51", "52"};
		long[] tags = {60L, 61L};

		// And operator over 51 and 52: only Both has both categories.
		Assertions.assertEquals(
			Set.of("Both"),
			_customSearch(categories, 0, true, null, null, 0, false));
		// Any operator: every booking in the range with 51 or 52 passes.
		Assertions.assertEquals(
			Set.of(
				"Concert", "Play", "Festival", "Weekly workshop",
				"Last month's fair", "Both"),
			_customSearch(categories, 0, false, null, null, 0, false));
		// The single categoryId 52, with an empty list and an empty excluded string: the bookings
		// carrying 52.
		Assertions.assertEquals(
			Set.of("Play", "Weekly workshop", "Both"),
			_customSearch(new String[0], 52, true, "", null, 0, false));
		// Excluding 52 keeps exactly the bookings that lack it, the complement of the previous
		// set.
		Assertions.assertEquals(
			Set.of("Concert", "Festival", "Last month's fair"),
			_customSearch(new String[0], 0, true, "52", null, 0, false));
		// Tags 60 and 61 under the and operator: only Both.
		Assertions.assertEquals(
			Set.of("Both"),
			_customSearch(new String[0], 0, true, null, tags, 0, true));
		// Any tag: the bookings with either tag.
		Assertions.assertEquals(
			Set.of("Concert", "Festival", "Last month's fair", "Both"),
			_customSearch(new String[0], 0, true, null, tags, 0, false));
		// The single assetTagId 61 matches only Both.
		Assertions.assertEquals(
			Set.of("Both"),
			_customSearch(new String[0], 0, true, null, null, 61, false));
	}

	@Test
	public void testGroupsCalendarsFromSearchAndMembership() throws Exception {
		// Each _calendar call creates group g, resource g+1 and calendar g+2, so these calls give
		// calendars 82, 92 and 102.
		_calendar(80L, "Club", Group.class, "Matches");
		_calendar(90L, "Theatre club", Group.class, "Sport talks");
		_calendar(100L, "Ann", User.class, "Sport diary");

		// The user belongs to group 20 and club 80 only.
		_site.user.setGroupIds(new long[] {20L, 80L});

		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, true);

		request.parameter("keywords", "sport");

		List<Long> calendarIds = new ArrayList<>();

		for (Calendar calendar :
				SuiteUtil.getGroupsCalendars(request.renderRequest())) {

			calendarIds.add(calendar.getCalendarId());
		}

		// The test expects 92 before 82, and expects calendar 102, which a user owns, to be left
		// out even though its name matches sport.
		Assertions.assertEquals(List.of(92L, 82L), calendarIds);
	}

	@Test
	public void testHistoryTaskLeavesRunningBookingsAndOtherSites()
		throws Exception {

		_calendar(80L, "Club", Group.class, "Matches");

		// A finished booking that is then moved into another site's calendar.
		CalendarBooking clubBooking = _site.booking(
			"Club fair", _site.monthStart.minusDays(10), 1, null, 51L);

		// Moved into group 80 and calendar 82 after creation, so the task sees it as belonging to
		// the club site.
		clubBooking.setGroupId(80L);
		clubBooking.setCalendarId(82L);

		// A booking that started two hours ago and that the assertion below treats as still
		// running.
		CalendarBooking runningBooking = _site.booking(
			"Running", ZonedDateTime.now().minusHours(2), 5, null, 51L);

		StandInPortal.activate(
			CalendarSuiteHistoryTaskExecutor.class, DispatchTaskExecutor.class
		).execute(
			_site.dispatchTrigger.getDispatchTriggerId()
		);

		// Only the seeded finished booking moves, to 41; the club booking and the running one keep
		// their calendars.
		Assertions.assertEquals(82, clubBooking.getCalendarId());
		Assertions.assertEquals(40, runningBooking.getCalendarId());
		Assertions.assertEquals(41, _site.finishedBooking.getCalendarId());
	}

	@Test
	public void testHistoryTaskMovesOnlyFinishedBookings() throws Exception {
		// The dispatch task is run by the trigger id from the seed.
		DispatchTaskExecutor dispatchTaskExecutor = StandInPortal.activate(
			CalendarSuiteHistoryTaskExecutor.class,
			DispatchTaskExecutor.class);

		dispatchTaskExecutor.execute(
			_site.dispatchTrigger.getDispatchTriggerId());

		// The finished booking moves from 40 to 41; the recurring and draft bookings stay in 40.
		Assertions.assertEquals(41, _site.finishedBooking.getCalendarId());
		Assertions.assertEquals(40, _site.recurringBooking.getCalendarId());
		Assertions.assertEquals(40, _site.draftBooking.getCalendarId());
	}

	@Test
	public void testLayoutRemovalDropsItsMappingAndPairedPreferences()
		throws Exception {

		// Sets up all three things the listener should clean: the suite's calendarIds, the
		// calendar-40 mapping and the calendar portlet's preferences on the same layout.
		_site.configureSuite("calendarIds", 40);
		_site.mapCalendar(_site.calendar);
		// Creates the calendar portlet's layout preferences so their removal can be checked.
		StandInServices.getPreferences(
			0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, _site.layout.getPlid(),
			_site.calendarPortletId());

		PortletLayoutListener portletLayoutListener = StandInPortal.activate(
			CalendarSuitePortletLayoutListener.class,
			PortletLayoutListener.class);

		portletLayoutListener.onRemoveFromLayout(
			CalendarSuiteExample.SUITE_PORTLET_ID, _site.layout.getPlid());

		// After removal, both the mapping and the paired preferences are gone.
		Assertions.assertEquals("", _site.layoutSet().getSettings().trim());
		Assertions.assertNull(
			StandInServices.fetchPreferences(
				0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, _site.layout.getPlid(),
				_site.calendarPortletId()));
	}

	@Test
	public void testLayoutRemovalKeepsOtherEntries() throws Exception {
		String entry =
			"page-uuid-21|" + CalendarSuiteExample.SUITE_PORTLET_ID;

		_site.configureSuite("calendarIds", "40,41");
		_site.layoutSet(
		).setSettings(
			"calendar-40=" + entry + "2,page-uuid-9|other," + entry +
				"\ncalendar-41=" + entry + "\n"
		);

		StandInPortal.activate(
			CalendarSuitePortletLayoutListener.class,
			PortletLayoutListener.class
		).onRemoveFromLayout(
			CalendarSuiteExample.SUITE_PORTLET_ID, _site.layout.getPlid()
		);

		// Only the exact entry goes and the lookalike ending in 2 survives, so entries are
		// compared whole, not as prefixes; calendar 41's key disappears once its value is empty.
		Assertions.assertEquals(entry + "2,page-uuid-9|other", _mapping(40));
		Assertions.assertNull(_mapping(41));
	}

	@Test
	public void testMonthNavigationListsTheWholeMonth() throws Exception {
		// 9:00 on the month's last day, the edge a month range could miss.
		ZonedDateTime lastDay = _site.monthStart.plusMonths(
			1
		).minusDays(
			1
		).withHour(
			9
		);

		_site.booking("Last day", lastDay, 1, null, 52L);
		_site.booking(
			"Early", _site.monthStart.plusDays(2).withHour(8), 1, null, 52L);

		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, false);

		// A mid-month time selects the month, and delta 50 fits every booking on one page.
		request.parameter(
			"navigationPath", "month"
		).parameter(
			"delta", 50
		).parameter(
			"time",
			_site.monthStart.plusDays(
				14
			).withHour(
				14
			).withMinute(
				30
			).toInstant(
			).toEpochMilli()
		);

		List<String> titles = _titles(_renderList(request).getResults());

		Assertions.assertTrue(titles.contains("Last day"), titles.toString());
		Assertions.assertTrue(titles.contains("Early"), titles.toString());

		// A search from a day to the same day lists that day.

		String day = _DAY_FORMATTER.format(lastDay);

		// With equal startDate and endDate the end day is searched inclusively, so Last day is
		// found and Early, on the 3rd, is not.
		titles = _titles(
			_renderList(
				_site.request(
					CalendarSuiteExample.SUITE_PORTLET_ID, false
				).parameter(
					"startDate", day
				).parameter(
					"endDate", day
				)
			).getResults());

		Assertions.assertTrue(titles.contains("Last day"), titles.toString());
		Assertions.assertFalse(titles.contains("Early"), titles.toString());
	}

	@Test
	public void testNavigationDayBookingsCarryDetailURLs() throws Exception {
		StandInRequest request = _site.request(
			CalendarSuiteExample.NAVIGATION_PORTLET_ID, false);

		// busyDay holds Play, Weekly workshop and Concert, hence three entries.
		request.parameter(
			"time", _site.busyDay.toInstant().toEpochMilli());

		_navigationPortlet().serveResource(
			request.resourceRequest("dayCalendarBookings"),
			request.resourceResponse());

		JSONArray jsonArray = new JSONArrayImpl(request.output());

		Assertions.assertEquals(3, jsonArray.length());

		for (int i = 0; i < jsonArray.length(); i++) {
			String detailURL = jsonArray.getJSONObject(
				i
			).getString(
				"detailURL"
			);

			// Every entry's detailURL targets the suite portlet with the detail path.
			Assertions.assertTrue(
				detailURL.contains(
					"p_p_id=" + CalendarSuiteExample.SUITE_PORTLET_ID),
				detailURL);
			Assertions.assertTrue(
				detailURL.contains("calendarPath=detail"), detailURL);
		}
	}

	@Test
	public void testNavigationRenderingRulesMarkTheBusyDays()
		throws Exception {

		// Days 10, 14, 15 and 16, plus the 3rd and every seventh day after it up to the month's
		// end.
		Set<Integer> expectedDays = new TreeSet<>(Set.of(10, 14, 15, 16));

		// The bound is the month's last day; for a 31-day month this adds 3, 10, 17, 24 and 31,
		// and the TreeSet absorbs the repeated 10.
		for (int day = 3; day <= _site.monthStart.plusMonths(1).minusDays(1).getDayOfMonth(); day += 7) {
			expectedDays.add(day);
		}

		Assertions.assertEquals(
			expectedDays,
			_renderingDays(
				_site.request(CalendarSuiteExample.NAVIGATION_PORTLET_ID, false)));
	}

	@Test
	public void testNavigationRenderingRulesZones() throws Exception {
		// Late begins at 23:30 on the 20th, so the grid day it lands on depends on the zone the
		// portlet renders in.
		_site.booking(
			"Late", _site.monthStart.plusDays(19).withHour(23).withMinute(30),
			1, null, 51L);
		// History is moved to calendar 41, outside the calendar-40 request, so its 25th is never
		// marked.
		_site.booking(
			"History", _site.monthStart.plusDays(24).withHour(12), 1, null, 51L
		).setCalendarId(
			41L
		);

		StandInRequest request = _site.request(
			CalendarSuiteExample.NAVIGATION_PORTLET_ID, false);

		Set<Integer> days = _renderingDays(request);

		Assertions.assertTrue(days.contains(21), days.toString());
		Assertions.assertFalse(days.contains(25), days.toString());
		// Rendering is expected to store the example site's zone id in the navigation portlet's
		// preferences.
		Assertions.assertEquals(
			CalendarSuiteExample.ZONE.getId(),
			_preferences(
				CalendarSuiteExample.NAVIGATION_PORTLET_ID
			).getValue(
				"timeZoneId", null
			));

		request = _site.request(
			CalendarSuiteExample.NAVIGATION_PORTLET_ID, false);

		// With allDay set, the test expects Late on the 20th instead of the 21st.
		request.parameter("allDay", true);

		days = _renderingDays(request);

		Assertions.assertTrue(days.contains(20), days.toString());
		Assertions.assertFalse(days.contains(21), days.toString());

		// Stores a custom New York zone; a new request then reads it and must not mark the 21st.
		request.preferences.setValue("useCustomTimezone", "true");
		request.preferences.setValue("timeZoneId", "America/New_York");
		request.preferences.store();

		days = _renderingDays(
			_site.request(CalendarSuiteExample.NAVIGATION_PORTLET_ID, false));

		Assertions.assertFalse(days.contains(21), days.toString());
	}

	@Test
	public void testPublishingApprovesOnlyDueDrafts() throws Exception {
		CalendarBooking futureDraft = _site.booking(
			"Future draft", _site.busyDay, 1, null, 51L);

		// A draft whose publish date is an hour ahead, so the job must leave it alone.
		futureDraft.setStatus(WorkflowConstants.STATUS_DRAFT);
		futureDraft.setLastPublishDate(
			new Date(System.currentTimeMillis() + 3600000));

		SchedulerJobConfiguration schedulerJobConfiguration =
			StandInPortal.activate(
				CalendarSuiteSchedulerJobConfiguration.class,
				SchedulerJobConfiguration.class);

		// Runs the job body directly, with no scheduler involved.
		schedulerJobConfiguration.getJobExecutorUnsafeRunnable(
		).run();

		Assertions.assertEquals(
			WorkflowConstants.STATUS_APPROVED, _site.draftBooking.getStatus());
		// Publishing also clears the due draft's publish date.
		Assertions.assertNull(_site.draftBooking.getLastPublishDate());
		Assertions.assertEquals(
			WorkflowConstants.STATUS_DRAFT, futureDraft.getStatus());
	}

	@Test
	public void testPublishingInUTC0ShiftsNowToTheCompanyZone()
		throws Exception {

		// The seeded draft becomes due two hours from now in machine time.
		_site.draftBooking.setLastPublishDate(
			new Date(System.currentTimeMillis() + 7200000));

		// A company zone three hours ahead of this machine's.
		int minutes =
			(TimeZone.getDefault().getOffset(System.currentTimeMillis()) /
				60000) + 180;

		// With this flag on, now is taken in the company zone, three hours ahead, so a date two
		// hours ahead here is already due there.
		System.setProperty("calendar-bookings-publish-utc0", "true");
		// Formats the offset as GMT±hh:mm: a machine offset of 60 minutes plus 180 gives 240 and
		// GMT+04:00, while -300 plus 180 gives GMT-02:00.
		System.setProperty(
			PropsKeys.COMPANY_DEFAULT_TIME_ZONE,
			String.format(
				"GMT%+03d:%02d", minutes / 60, Math.abs(minutes % 60)));

		// finally clears both system properties so other tests see the defaults.
		try {
			StandInPortal.activate(
				CalendarSuiteSchedulerJobConfiguration.class,
				SchedulerJobConfiguration.class
			).getJobExecutorUnsafeRunnable(
			).run();
		}
		finally {
			System.clearProperty("calendar-bookings-publish-utc0");
			System.clearProperty(PropsKeys.COMPANY_DEFAULT_TIME_ZONE);
		}

		Assertions.assertEquals(
			WorkflowConstants.STATUS_APPROVED, _site.draftBooking.getStatus());
	}

	@Test
	public void testReadURLReturnsTheContainersHTML() throws Exception {
		// Port 0 on loopback lets the system pick a free port, which is read back below.
		HttpServer httpServer = HttpServer.create(
			new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

		httpServer.createContext(
			"/",
			exchange -> {
				byte[] bytes = "<html><body><div id=\"box\"><b>Hi</b></div></body></html>".getBytes(
					StandardCharsets.UTF_8);

				exchange.sendResponseHeaders(200, bytes.length);

				try (OutputStream outputStream = exchange.getResponseBody()) {
					outputStream.write(bytes);
				}
			});

		httpServer.start();

		try {
			String url =
				"http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";

			// Expects the inner HTML of the element with the given id, and an empty string when no
			// element has that id.
			Assertions.assertEquals("<b>Hi</b>", SuiteUtil.readURL(url, "box"));
			Assertions.assertEquals("", SuiteUtil.readURL(url, "missing"));
		}
		finally {
			httpServer.stop(0);
		}
	}

	@Test
	public void testSearchBuildCalendarsAndStatuses() throws Exception {
		// With no configuration, the search uses the site group 20 and approved bookings only.
		Map<String, Object> data = SuiteUtil.searchCalendarBookingsBuild(
			_site.request(
				CalendarSuiteExample.SUITE_PORTLET_ID, false
			).renderRequest());

		Assertions.assertArrayEquals(
			new long[] {20L}, (long[])data.get("groupIds"));
		Assertions.assertArrayEquals(
			new int[] {WorkflowConstants.STATUS_APPROVED},
			(int[])data.get("statuses"));

		// Configuring calendars 40 and 82 moves the search from group ids to calendar ids.
		_site.configureSuite("calendarIds", "40,82");

		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, true);

		// A calendarId outside the configured list, 99, keeps both configured calendars; this
		// request expects the statuses approved, 9 and pending.
		data = SuiteUtil.searchCalendarBookingsBuild(
			request.parameter(
				"calendarId", 99
			).renderRequest());

		Assertions.assertArrayEquals(
			new long[0], (long[])data.get("groupIds"));
		Assertions.assertArrayEquals(
			new long[] {40L, 82L}, (long[])data.get("calendarIds"));
		Assertions.assertArrayEquals(
			new int[] {
				WorkflowConstants.STATUS_APPROVED, 9,
				WorkflowConstants.STATUS_PENDING
			},
			(int[])data.get("statuses"));

		// A configured id, 82, narrows the search to that calendar alone.
		data = SuiteUtil.searchCalendarBookingsBuild(
			request.parameter(
				"calendarId", 82
			).renderRequest());

		Assertions.assertArrayEquals(
			new long[] {82L}, (long[])data.get("calendarIds"));
	}

	@Test
	public void testSearchBuildIntervalsAndDisplacedDays() throws Exception {
		// Today at midnight in the example zone, the point every interval is measured from.
		ZonedDateTime today = ZonedDateTime.now(
			CalendarSuiteExample.ZONE
		).truncatedTo(
			ChronoUnit.DAYS
		);
		// Monday of the week after today: plusDays(7) and then with(MONDAY) stay within that week.
		ZonedDateTime nextMonday = today.plusDays(
			7
		).with(
			DayOfWeek.MONDAY
		);

		// The months values count months and dayInterval-7 counts days; displacedDays 3 shifts
		// both ends three days, and firstDayOfWeek starts the range at the next Monday.
		_assertInterval("1", "", today, today.plusMonths(1));
		_assertInterval("2", "", today, today.plusMonths(2));
		_assertInterval("dayInterval-7", "", today, today.plusDays(7));
		_assertInterval(
			"1", "3", today.plusDays(3), today.plusDays(3).plusMonths(1));
		_assertInterval(
			"dayInterval-7", "firstDayOfWeek", nextMonday,
			nextMonday.plusDays(7));
	}

	@Test
	public void testSearchQueryRepeatsAndHistory() throws Exception {
		List<String> titles = _monthTitles();

		// Festival appears once, while Weekly workshop repeats across the month.
		Assertions.assertEquals(
			1, Collections.frequency(titles, "Festival"), titles.toString());
		Assertions.assertTrue(
			Collections.frequency(titles, "Weekly workshop") > 1,
			titles.toString());

		// With showRepeteablesUnique set, a series collapses to a single entry.
		_site.configureSuite("showRepeteablesUnique", true);

		titles = _monthTitles();

		Assertions.assertEquals(
			1, Collections.frequency(titles, "Weekly workshop"),
			titles.toString());

		ZonedDateTime now = ZonedDateTime.now(CalendarSuiteExample.ZONE);

		// Past is three days ago and Future three days ahead of now.
		_site.booking("Past", now.minusDays(3), 1, null, 51L);
		_site.booking("Future", now.plusDays(3), 1, null, 51L);
		// History on and repeats off: the test expects past bookings only.
		_site.configureSuite("showRepeteables", false);
		_site.configureSuite("showHistory", true);

		titles = _titles(
			_renderList(
				_site.request(
					CalendarSuiteExample.SUITE_PORTLET_ID, false
				).parameter(
					"delta", 50
				)
			).getResults());

		Assertions.assertFalse(titles.contains("Future"), titles.toString());

		// retainAll keeps list order, so this checks that Past, the more recent booking, comes
		// before Last month's fair.
		titles.retainAll(Set.of("Past", "Last month's fair"));

		Assertions.assertEquals(List.of("Past", "Last month's fair"), titles);
	}

	@Test
	public void testSuiteDetailAddsHeadMetadata() throws Exception {
		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, false);

		// Detail path with the busy booking's id, as the public render parameters would carry
		// them.
		request.parameter(
			"calendarPath", "detail"
		).parameter(
			"calendarBookingId", _site.busyBooking.getCalendarBookingId()
		);

		_portlet(CalendarSuitePortlet.class).render(
			request.renderRequest(), request.renderResponse());

		Assertions.assertEquals(
			_site.busyBooking,
			request.attributes.get(
				CalendarSuiteWebPortletKeys.CALENDAR_BOOKING));

		StringBuilder sb = new StringBuilder();

		// Head elements are serialised to XML so their attribute text can be searched.
		for (Object headElement : request.headElements) {
			sb.append(StandInPortal.toXML(headElement));
		}

		String head = sb.toString();

		// Expects an Open Graph title, a Twitter card and a JSON value named City Hall among the
		// head elements.
		Assertions.assertTrue(
			head.contains("content=\"Concert\" property=\"og:title\""), head);
		Assertions.assertTrue(
			head.contains("property=\"twitter:card\""), head);
		Assertions.assertTrue(head.contains("\"name\":\"City Hall\""), head);
	}

	@Test
	public void testSuiteListPagesAllMatches() throws Exception {
		StandInRequest request = _monthRequest();

		SearchContainer<CalendarBooking> searchContainer = _renderList(
			request);

		// The list render includes /view.jsp, and its first page holds 5 bookings out of a larger
		// total.
		Assertions.assertEquals("/view.jsp", request.includedPath);
		Assertions.assertEquals(5, searchContainer.getResults().size());
		Assertions.assertTrue(searchContainer.getTotal() > 5);
	}

	@Test
	public void testSuiteListPriorityOrderOnSearchesAndDelta()
		throws Exception {

		// Tomorrow at 10:00, so both shows are still ahead.
		ZonedDateTime tomorrow = ZonedDateTime.now(
			CalendarSuiteExample.ZONE
		).plusDays(
			1
		).withHour(
			10
		);

		// Show one has category 52 and Show two category 51; with priority ordering on vocabulary
		// 50, the list below expects Show one first.
		_site.booking("Show one", tomorrow, 1, null, 52L);
		_site.booking("Show two", tomorrow.plusDays(1), 1, null, 51L);
		_site.configureSuite("orderByField", "asset-category-priority");
		_site.configureSuite("assetCategoryPriorityVocabularyId", 50);
		// listDelta 1 sets the page size when the request gives no delta parameter.
		_site.configureSuite("listDelta", 1);

		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, false);

		List<String> titles = _titles(
			_renderList(
				request.parameter("delta", 50)
			).getResults());

		titles.retainAll(Set.of("Show one", "Show two"));

		Assertions.assertEquals(List.of("Show one", "Show two"), titles);

		request = _site.request(CalendarSuiteExample.SUITE_PORTLET_ID, false);

		// A search for show with listDelta 1 returns one entry, Show two.
		request.parameter("searchText", "show");

		Assertions.assertEquals(
			List.of("Show two"), _titles(_renderList(request).getResults()));

		request.parameter("delta", 50);

		// With delta 50, the search lists Show two before Show one, unlike the plain list above.
		Assertions.assertEquals(
			List.of("Show two", "Show one"),
			_titles(_renderList(request).getResults()));
	}

	@Test
	public void testSystemSettingsEntry() throws Exception {
		// The configuration's metatype XML must expose the cronEnabled and cronExpression fields.
		try (InputStream inputStream = getClass().getResourceAsStream(
				"/OSGI-INF/metatype/" +
					CalendarSuiteWebPortletKeys.CALENDARSUITE_CONFIGURATION_ID +
						".xml")) {

			String xml = new String(
				inputStream.readAllBytes(), StandardCharsets.UTF_8);

			Assertions.assertTrue(xml.contains("id=\"cronEnabled\""), xml);
			Assertions.assertTrue(xml.contains("id=\"cronExpression\""), xml);
		}

		Assertions.assertEquals(
			CalendarSuiteWebPortletKeys.CALENDARSUITE_CONFIGURATION_CATEGORY_KEY,
			new CalendarSuiteConfigurationCategory().getCategoryKey());
	}

	@Test
	public void testToolbarMenuNeedsAddCalendar() throws Exception {
		PortletToolbarContributor portletToolbarContributor =
			StandInPortal.activate(
				CalendarSuitePortletToolbarContributor.class,
				PortletToolbarContributor.class);

		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, false);

		Assertions.assertEquals(
			1,
			portletToolbarContributor.getPortletTitleMenus(
				request.renderRequest(), request.renderResponse()
			).size());

		// A checker granting only VIEW yields no menu.
		request = new StandInRequest(
			StandInPortal.themeDisplay(
				_site.company, _site.layout, _site.user,
				StandInPortal.permissionChecker(_site.user, false, "VIEW")),
			CalendarSuiteExample.SUITE_PORTLET_ID, request.preferences);

		Assertions.assertEquals(
			0,
			portletToolbarContributor.getPortletTitleMenus(
				request.renderRequest(), request.renderResponse()
			).size());

		// calendar[adminPlid] names the events page only.
		request = _homeRequest();

		// Even with ADD_CALENDAR granted, the home page yields no menu.
		Assertions.assertEquals(
			0,
			portletToolbarContributor.getPortletTitleMenus(
				request.renderRequest(), request.renderResponse()
			).size());
	}

	@Test
	public void testViewsOnePassSearchAndNewBookingURL() throws Exception {
		StandInRequest request = _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, false);

		// With a time given, that day is searched and Play, Weekly workshop and Concert come back
		// in that order.
		Assertions.assertEquals(
			List.of("Play", "Weekly workshop", "Concert"),
			_titles(
				SuiteUtil.searchCalendarBookings(
					request.renderRequest(),
					_site.busyDay.toInstant().toEpochMilli())));

		// Without a time, the dates asked for bound the search, the end day included.

		String day = _DAY_FORMATTER.format(_site.busyDay);

		Assertions.assertEquals(
			List.of("Play", "Weekly workshop", "Concert"),
			_titles(
				SuiteUtil.searchCalendarBookings(
					request.parameter(
						"startDate", day
					).parameter(
						"endDate", day
					).renderRequest(),
					0)));

		// The new-booking URL targets the calendar portlet with calendar 40 and the current month.
		String url = SuiteUtil.newCalendarBookingURL(
			request.httpServletRequest());

		Assertions.assertTrue(
			url.contains("p_p_id=" + _site.calendarPortletId()), url);
		Assertions.assertTrue(url.contains("_calendarId=40"), url);
		// getMonthValue is 1-based, so subtracting 1 matches the 0-based month in the URL; March
		// gives 2.
		Assertions.assertTrue(
			url.contains(
				"_startTimeMonth=" +
					(ZonedDateTime.now(
						CalendarSuiteExample.ZONE
					).getMonthValue() - 1)),
			url);
	}

	private void _assertInterval(
			String monthsInterval, String displacedDays, ZonedDateTime start,
			ZonedDateTime end)
		throws Exception {

		// Both settings feed the next build; the start is read from dateIteratorStartTime and the
		// end from dateMaxTime, compared as epoch millis.
		_site.configureSuite("monthsInterval", monthsInterval);
		_site.configureSuite("displacedDays", displacedDays);

		Map<String, Object> data = SuiteUtil.searchCalendarBookingsBuild(
			_site.request(
				CalendarSuiteExample.SUITE_PORTLET_ID, false
			).renderRequest());

		Assertions.assertEquals(
			start.toInstant().toEpochMilli(),
			((DateTime)data.get("dateIteratorStartTime")).getMillis());
		Assertions.assertEquals(
			end.toInstant().toEpochMilli(),
			((DateTime)data.get("dateMaxTime")).getMillis());
	}

	/**
	 * A calendar, id groupId + 2, of a resource, id groupId + 1, that a group or a user owns.
	 */
	private void _calendar(
		long groupId, String resourceName, Class<?> ownerClass, String name) {

		// The group and the resource share the name; classNameId and classPK make the owner a
		// group or a user with id groupId.
		StandInServices.add(
			Group.class, "groupId", groupId, "companyId", 1L, "site", true,
			"name", resourceName);
		StandInServices.add(
			CalendarResource.class, "calendarResourceId", groupId + 1,
			"companyId", 1L, "groupId", groupId, "classNameId",
			StandInServices.classNameId(ownerClass.getName()), "classPK",
			groupId, "name", resourceName);
		StandInServices.add(
			Calendar.class, "calendarId", groupId + 2, "companyId", 1L,
			"groupId", groupId, "calendarResourceId", groupId + 1, "name",
			name);
	}

	private ConfigurationAction _configurationAction() throws Exception {
		return StandInPortal.activate(
			SuiteConfigurationActionImpl.class, ConfigurationAction.class);
	}

	private Set<String> _customSearch(
		String[] categoryIds, long categoryId, boolean categoryAndOperator,
		String assetNotAnyCategoryIds, long[] assetTagIds, long assetTagId,
		boolean tagAndOperator) {

		// Fixed search: company 1, group 20 and calendar 40, from a month before monthStart to a
		// month after, approved only, not recurring, with no ordering. The TreeSet sorts the
		// titles so only membership is compared.
		return new TreeSet<>(
			_titles(
				CalendarBookingCustomSearcher.search(
					1L, new long[] {20L}, new long[] {40L}, new long[0], -1L,
					null,
					_site.monthStart.minusMonths(
						1
					).toInstant(
					).toEpochMilli(),
					_site.monthStart.plusMonths(
						1
					).toInstant(
					).toEpochMilli(),
					false, new int[] {WorkflowConstants.STATUS_APPROVED},
					categoryIds, categoryId, categoryAndOperator,
					assetNotAnyCategoryIds, assetTagIds, assetTagId,
					tagAndOperator, null)));
	}

	/**
	 * A request to the suite for the seeded month.
	 */
	private StandInRequest _monthRequest() throws Exception {
		return _site.request(
			CalendarSuiteExample.SUITE_PORTLET_ID, false
		).parameter(
			"navigationPath", "month"
		).parameter(
			"time", _site.busyDay.toInstant().toEpochMilli()
		);
	}

	/**
	 * The titles that the suite lists for the seeded month, all on one page.
	 */
	private List<String> _monthTitles() throws Exception {
		return _titles(
			_renderList(
				_monthRequest().parameter("delta", 50)
			).getResults());
	}

	private StandInRequest _homeRequest() throws Exception {
		// Layout 23 is the site's home page, with VIEW and ADD_CALENDAR granted and its own suite
		// preferences.
		Layout layout = StandInServices.get(Layout.class, 23L);

		return new StandInRequest(
			StandInPortal.themeDisplay(
				_site.company, layout, _site.user,
				StandInPortal.permissionChecker(
					_site.user, true, "VIEW", "ADD_CALENDAR")),
			CalendarSuiteExample.SUITE_PORTLET_ID,
			StandInServices.getPreferences(
				0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(),
				CalendarSuiteExample.SUITE_PORTLET_ID));
	}

	private String _mapping(long calendarId) {
		// Parses the layout-set settings as properties and reads the calendar-id key; the result
		// is null when the key is absent.
		return StandInServices.properties(
			_site.layoutSet(
			).getSettings()
		).getProperty(
			"calendar-" + calendarId
		);
	}

	private CalendarNavigationWebPortlet _navigationPortlet()
		throws Exception {

		return _portlet(CalendarNavigationWebPortlet.class);
	}

	private <T extends javax.portlet.Portlet> T _portlet(Class<T> portletClass)
		throws Exception {

		return _site.portlet(portletClass);
	}

	private javax.portlet.PortletPreferences _preferences(String portletId) {
		return StandInServices.fetchPreferences(
			0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, _site.layout.getPlid(),
			portletId);
	}

	/**
	 * The days of the seeded month that the navigation portlet marks for calendar 40.
	 */
	private Set<Integer> _renderingDays(StandInRequest request)
		throws Exception {

		// The range runs from monthStart to one millisecond before the next month, so no day of
		// the next month is marked.
		request.parameter(
			"calendarIds", 40
		).parameter(
			"startTime", _site.monthStart.toInstant().toEpochMilli()
		).parameter(
			"endTime",
			_site.monthStart.plusMonths(1).toInstant().toEpochMilli() - 1
		).parameter(
			"ruleName", "busy"
		);

		_navigationPortlet().serveResource(
			request.resourceRequest("calendarRenderingRules"),
			request.resourceResponse());

		// The month key is 0-based, hence getMonthValue minus 1.
		JSONObject monthJSONObject = new JSONObjectImpl(
			request.output()
		).getJSONObject(
			String.valueOf(_site.monthStart.getYear())
		).getJSONObject(
			String.valueOf(_site.monthStart.getMonthValue() - 1)
		);

		Set<Integer> days = new TreeSet<>();

		for (String key : monthJSONObject.keySet()) {
			days.add(Integer.valueOf(key));

			// Every marked day must hold the rule name passed in.
			Assertions.assertEquals("busy", monthJSONObject.getString(key));
		}

		return days;
	}

	private SearchContainer<CalendarBooking> _renderList(
			StandInRequest request)
		throws Exception {

		_portlet(CalendarSuitePortlet.class).render(
			request.renderRequest(), request.renderResponse());

		// The render leaves the display context as a request attribute, and its search container
		// holds the listed page.
		return ((ListDisplayContext)request.attributes.get(
			CalendarSuiteWebPortletKeys.CALENDAR_DISPLAY_CONTEXT)
		).getSearchContainer();
	}

	private void _saveCalendar40(StandInRequest request) throws Exception {
		request.parameter(
			"cmd", "update"
		).parameter(
			"portletResource", CalendarSuiteExample.SUITE_PORTLET_ID
		).parameter(
			"preferences--calendarIds--", 40
		).parameter(
			"preferences--defaultCalendarsViewer--", true
		);

		_configurationAction().processAction(
			_site.portletConfig(), request.actionRequest(),
			request.actionResponse());
	}

	private List<String> _titles(List<CalendarBooking> calendarBookings) {
		List<String> titles = new ArrayList<>();

		for (CalendarBooking calendarBooking : calendarBookings) {
			titles.add(calendarBooking.getTitle());
		}

		return titles;
	}

	/**
	 * Day strings in dd/MM/yyyy, the form in which the startDate and endDate parameters are sent.
	 */
	private static final DateTimeFormatter _DAY_FORMATTER =
		DateTimeFormatter.ofPattern("dd/MM/yyyy");

	private CalendarSuiteExample.Site _site;

}
