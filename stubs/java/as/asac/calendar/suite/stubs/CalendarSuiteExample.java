/**
 * Stand-in for Liferay Portal, the host that loads this module: the example that does the
 * portal's part. It seeds a site, creates the module's components as the portal does and calls
 * each entry point, printing what comes back.
 */
package as.asac.calendar.suite.stubs;

import as.asac.calendar.suite.web.constants.CalendarSuiteWebPortletKeys;
import as.asac.calendar.suite.web.listener.CalendarSuitePortletLayoutListener;
import as.asac.calendar.suite.web.portlet.CalendarNavigationWebPortlet;
import as.asac.calendar.suite.web.portlet.CalendarSuitePortlet;
import as.asac.calendar.suite.web.portlet.action.SuiteConfigurationActionImpl;
import as.asac.calendar.suite.web.portlet.display.context.ListDisplayContext;
import as.asac.calendar.suite.web.portlet.toolbar.contributor.CalendarSuitePortletToolbarContributor;
import as.asac.calendar.suite.web.scheduler.CalendarSuiteHistoryTaskExecutor;
import as.asac.calendar.suite.web.scheduler.CalendarSuiteSchedulerJobConfiguration;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.dispatch.executor.DispatchTaskExecutor;
import com.liferay.dispatch.model.DispatchTrigger;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.PortletLayoutListener;
import com.liferay.portal.kernel.portlet.toolbar.contributor.PortletToolbarContributor;
import com.liferay.portal.kernel.scheduler.SchedulerJobConfiguration;
import com.liferay.portal.kernel.servlet.taglib.ui.Menu;
import com.liferay.portal.kernel.util.InfrastructureUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import java.util.Date;
import java.util.List;

import javax.portlet.Portlet;
import javax.portlet.PortletConfig;

public class CalendarSuiteExample {

	public static final String INSTANCE_ID = "abc1";

	public static final String NAVIGATION_PORTLET_ID =
		"as_asac_calendar_suite_CalendarNavigation_INSTANCE_" + INSTANCE_ID;

	public static final String SUITE_PORTLET_ID =
		CalendarSuiteWebPortletKeys.CALENDARSUITE + "_INSTANCE_" +
			INSTANCE_ID;

	public static final ZoneId ZONE = ZoneId.of("Europe/Madrid");

	public static void main(String[] args) throws Exception {
		Site site = seed();

		ZonedDateTime busyDay = site.busyDay;

		CalendarNavigationWebPortlet navigationPortlet = site.portlet(
			CalendarNavigationWebPortlet.class);

		StandInRequest request = site.request(NAVIGATION_PORTLET_ID, false);

		request.parameter(
			"calendarIds", site.calendar.getCalendarId()
		).parameter(
			"startTime", site.monthStart.toInstant().toEpochMilli()
		).parameter(
			"endTime",
			site.monthStart.plusMonths(1).toInstant().toEpochMilli() - 1
		).parameter(
			"ruleName", "has-events"
		);

		navigationPortlet.serveResource(
			request.resourceRequest("calendarRenderingRules"),
			request.resourceResponse());

		System.out.println("Rendering rules: " + request.output());

		request = site.request(NAVIGATION_PORTLET_ID, false);

		request.parameter("time", busyDay.toInstant().toEpochMilli());

		navigationPortlet.serveResource(
			request.resourceRequest("dayCalendarBookings"),
			request.resourceResponse());

		System.out.println("Day bookings: " + request.output());

		CalendarSuitePortlet suitePortlet = site.portlet(
			CalendarSuitePortlet.class);

		request = site.request(SUITE_PORTLET_ID, false);

		request.parameter(
			"navigationPath", "month"
		).parameter(
			"time", busyDay.toInstant().toEpochMilli()
		);

		suitePortlet.render(request.renderRequest(), request.renderResponse());

		SearchContainer<CalendarBooking> searchContainer =
			((ListDisplayContext)request.attributes.get(
				CalendarSuiteWebPortletKeys.CALENDAR_DISPLAY_CONTEXT)
			).getSearchContainer();

		System.out.println(
			"List: " + _titles(searchContainer.getResults()) + ", total " +
				searchContainer.getTotal() + ", view " +
					request.includedPath);

		request = site.request(SUITE_PORTLET_ID, false);

		request.parameter(
			"calendarPath", CalendarSuiteWebPortletKeys.DISPLAY_DETAIL
		).parameter(
			"calendarBookingId", site.busyBooking.getCalendarBookingId()
		);

		suitePortlet.render(request.renderRequest(), request.renderResponse());

		System.out.println(
			"Detail: " +
				((CalendarBooking)request.attributes.get(
					CalendarSuiteWebPortletKeys.CALENDAR_BOOKING)).getTitle() +
						", view " + request.includedPath);

		for (Object headElement : request.headElements) {
			System.out.println("  head: " + StandInPortal.toXML(headElement));
		}

		ConfigurationAction configurationAction = StandInPortal.activate(
			SuiteConfigurationActionImpl.class, ConfigurationAction.class);

		request = site.request(SUITE_PORTLET_ID, true);

		request.parameter(
			"cmd", "update"
		).parameter(
			"portletResource", SUITE_PORTLET_ID
		).parameter(
			"filterCategoriesBy", "importInlineCategory"
		).parameter(
			"assetTagNames", "music", "unknown"
		).parameter(
			"importInlineCategories_" + site.vocabulary.getVocabularyId(),
			site.categories[0].getCategoryId()
		).parameter(
			"preferences--calendarIds--", site.calendar.getCalendarId()
		).parameter(
			"preferences--defaultCalendarsViewer--", true
		).parameter(
			"timeZoneId", "Europe/Madrid"
		);

		configurationAction.processAction(
			site.portletConfig(), request.actionRequest(),
			request.actionResponse());

		System.out.println(
			"Saved preferences: " +
				StandInPortal.toString(
					StandInServices.fetchPreferences(
						0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT,
						site.layout.getPlid(), SUITE_PORTLET_ID)));
		System.out.println("Page mappings: " + site.layoutSet().getSettings());
		System.out.println(
			"Paired calendar portlet: " +
				StandInPortal.toString(
					StandInServices.fetchPreferences(
						0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT,
						site.layout.getPlid(), site.calendarPortletId())));

		request = site.request(SUITE_PORTLET_ID, true);

		request.parameter(
			"cmd", "delete"
		).parameter(
			"calendarId", site.calendar.getCalendarId()
		);

		configurationAction.processAction(
			site.portletConfig(), request.actionRequest(),
			request.actionResponse());

		System.out.println(
			"Page mappings after the delete: " +
				site.layoutSet().getSettings());

		PortletToolbarContributor portletToolbarContributor =
			StandInPortal.activate(
				CalendarSuitePortletToolbarContributor.class,
				PortletToolbarContributor.class);

		request = site.request(SUITE_PORTLET_ID, false);

		for (Menu menu :
				portletToolbarContributor.getPortletTitleMenus(
					request.renderRequest(), request.renderResponse())) {

			System.out.println(
				"Menu: " + menu.getMessage() + " " +
					menu.getMenuItems().get(0).getLabel());
		}

		site.configureSuite("calendarIds", site.calendar.getCalendarId());
		site.mapCalendar(site.calendar);
		StandInServices.getPreferences(
			0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, site.layout.getPlid(),
			site.calendarPortletId());

		PortletLayoutListener portletLayoutListener = StandInPortal.activate(
			CalendarSuitePortletLayoutListener.class,
			PortletLayoutListener.class);

		portletLayoutListener.onRemoveFromLayout(
			SUITE_PORTLET_ID, site.layout.getPlid());

		System.out.println(
			"After the removal: mappings " + site.layoutSet().getSettings() +
				", paired preferences " +
					StandInServices.fetchPreferences(
						0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT,
						site.layout.getPlid(), site.calendarPortletId()));

		SchedulerJobConfiguration schedulerJobConfiguration =
			StandInPortal.activate(
				CalendarSuiteSchedulerJobConfiguration.class,
				SchedulerJobConfiguration.class);

		// The job runs once, straight away and on this thread, when the example calls its
		// runnable; in Liferay the scheduler engine runs it each time its configured trigger
		// fires.
		schedulerJobConfiguration.getJobExecutorUnsafeRunnable(
		).run();

		System.out.println(
			"Draft after publishing: status " + site.draftBooking.getStatus() +
				", lastPublishDate " + site.draftBooking.getLastPublishDate());

		DispatchTaskExecutor dispatchTaskExecutor = StandInPortal.activate(
			CalendarSuiteHistoryTaskExecutor.class,
			DispatchTaskExecutor.class);

		// The executor is called directly with the trigger's id; in Liferay, dispatch tasks are
		// started by the Dispatch framework from the trigger's schedule or a manual run, not by
		// the caller.
		dispatchTaskExecutor.execute(site.dispatchTrigger.getDispatchTriggerId());

		System.out.println(
			"History: finished booking in calendar " +
				site.finishedBooking.getCalendarId() +
					", recurring booking in calendar " +
						site.recurringBooking.getCalendarId() +
							" (history calendar " +
								site.historyCalendar.getCalendarId() + ")");

		StandInPortal.stop();
	}

	/**
	 * A site with a page holding the suite and navigation portlets, calendars, categories, a tag
	 * and bookings around the current month.
	 */
	public static Site seed() throws Exception {
		StandInPortal.start();

		Site site = new Site();

		long companyId = 1;

		site.company = StandInServices.add(
			Company.class, "companyId", companyId, "groupId", 2L, "webId",
			"liferay.com");

		StandInServices.add(
			Group.class, "groupId", 2L, "companyId", companyId, "company",
			true, "name", "Global");

		site.calendar = StandInServices.add(
			Calendar.class, "calendarId", 40L, "companyId", companyId,
			"groupId", 20L, "calendarResourceId", 30L, "name", "Events",
			"timeZoneId", ZONE.getId());
		site.historyCalendar = StandInServices.add(
			Calendar.class, "calendarId", 41L, "companyId", companyId,
			"groupId", 20L, "calendarResourceId", 30L, "name", "History",
			"timeZoneId", ZONE.getId());

		site.group = StandInServices.add(
			Group.class, "groupId", 20L, "companyId", companyId, "site", true,
			"name", "Culture", "typeSettings",
			"calendar[adminPlid]=21\ncalendar[historyCalendarId]=41\n");

		StandInServices.add(
			CalendarResource.class, "calendarResourceId", 30L, "companyId",
			companyId, "groupId", 20L, "classNameId",
			StandInServices.classNameId(Group.class.getName()), "classPK",
			20L, "defaultCalendarId", 40L, "name", "Culture");

		StandInServices.add(
			LayoutSet.class, "layoutSetId", 22L, "groupId", 20L,
			"privateLayout", false, "settings", "");

		StandInServices.add(
			Layout.class, "plid", 23L, "uuid", "page-uuid-23", "groupId", 20L,
			"companyId", companyId, "layoutId", 2L, "friendlyURL", "/home",
			"name", "Home", "type", "portlet", "typeSettings", "",
			"layoutUpdateable", true, "priority", 0);

		site.layout = StandInServices.add(
			Layout.class, "plid", 21L, "uuid", "page-uuid-21", "groupId", 20L,
			"companyId", companyId, "layoutId", 1L, "friendlyURL",
			"/events", "name", "Events", "type", "portlet", "typeSettings",
			"", "layoutUpdateable", true, "priority", 1);

		site.user = StandInServices.add(
			User.class, "userId", 10L, "companyId", companyId, "groupIds",
			new long[] {20L}, "timeZoneId", ZONE.getId(), "languageId",
			"en_US");

		site.configureSuite("defaultPortletLayoutViewer", true);
		StandInServices.getPreferences(
			0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, site.layout.getPlid(),
			NAVIGATION_PORTLET_ID);

		site.vocabulary = StandInServices.add(
			AssetVocabulary.class, "vocabularyId", 50L, "groupId", 20L,
			"title", "Topics");
		site.categories = new AssetCategory[] {
			site.category(51L, "Music", 5), site.category(52L, "Theatre", 1)
		};
		site.tag = StandInServices.add(
			AssetTag.class, "tagId", 60L, "groupId", 20L, "name", "music");

		ZonedDateTime now = ZonedDateTime.now(ZONE);

		site.monthStart = now.withDayOfMonth(
			1
		).truncatedTo(
			ChronoUnit.DAYS
		);
		site.busyDay = site.monthStart.plusDays(9);

		site.busyBooking = site.booking(
			"Concert", site.busyDay.withHour(19), 2, null, 51L);

		site.booking("Play", site.busyDay.withHour(11), 1, null, 52L);
		site.booking(
			"Festival", site.monthStart.plusDays(13).withHour(10), 50, null,
			51L);
		site.recurringBooking = site.booking(
			"Weekly workshop", site.monthStart.plusDays(2).withHour(18), 1,
			"RRULE:FREQ=WEEKLY;INTERVAL=1", 52L);
		site.finishedBooking = site.booking(
			"Last month's fair", site.monthStart.minusDays(10).withHour(10),
			3, null, 51L);
		site.draftBooking = site.booking(
			"Draft talk", site.monthStart.plusDays(20).withHour(17), 1, null,
			51L);

		site.draftBooking.setStatus(WorkflowConstants.STATUS_DRAFT);
		site.draftBooking.setLastPublishDate(
			Date.from(now.minusHours(1).toInstant()));

		try (Connection connection =
				InfrastructureUtil.getDataSource().getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(
				"insert into Asac_CalendarData (calendarDataId, groupId, " +
					"calendarBookingId, addressName, address, latitude, " +
						"longitude, imageUuid) values (?, ?, ?, ?, ?, ?, ?, ?)")) {

			preparedStatement.setLong(1, 1);
			preparedStatement.setLong(2, 20);
			preparedStatement.setLong(
				3, site.busyBooking.getCalendarBookingId());
			preparedStatement.setString(4, "City Hall");
			preparedStatement.setString(5, "1 Main Square");
			preparedStatement.setDouble(6, 43.36);
			preparedStatement.setDouble(7, -5.85);
			preparedStatement.setString(8, "no-image");

			preparedStatement.executeUpdate();
		}

		site.dispatchTrigger = StandInServices.add(
			DispatchTrigger.class, "dispatchTriggerId", 70L, "companyId",
			companyId, "userId", 10L, "dispatchTaskExecutorType",
			"calendarsuite.history.task.executor");

		return site;
	}

	public static class Site {

		public CalendarBooking booking(
			String title, ZonedDateTime start, int hours, String recurrence,
			long categoryId) {

			long calendarBookingId = StandInServices.nextId();

			return StandInServices.add(
				CalendarBooking.class, "calendarBookingId", calendarBookingId,
				"companyId", company.getCompanyId(), "groupId",
				group.getGroupId(), "calendarId", calendar.getCalendarId(),
				"calendarResourceId", calendar.getCalendarResourceId(),
				"parentCalendarBookingId", calendarBookingId,
				"recurringCalendarBookingId", calendarBookingId, "title",
				title, "description", "<p>About " + title + "</p>",
				"startTime", start.toInstant().toEpochMilli(), "endTime",
				start.plusHours(
					hours
				).toInstant(
				).toEpochMilli(),
				"recurrence", recurrence, "status",
				WorkflowConstants.STATUS_APPROVED, "assetCategoryIds",
				new long[] {categoryId}, "assetTagIds",
				(categoryId == 51L) ? new long[] {60L} : new long[0]);
		}

		public String calendarPortletId() {
			return "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_" +
				INSTANCE_ID;
		}

		public AssetCategory category(long categoryId, String name, int priority) {
			StandInServices.add(
				AssetCategoryProperty.class, "categoryPropertyId",
				StandInServices.nextId(), "categoryId", categoryId, "key",
				"priority", "value", String.valueOf(priority));

			return StandInServices.add(
				AssetCategory.class, "categoryId", categoryId, "groupId",
				group.getGroupId(), "vocabularyId",
				vocabulary.getVocabularyId(), "name", name, "title", name);
		}

		public void configureSuite(String key, Object value) {
			StandInPreferences preferences = StandInServices.getPreferences(
				0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(),
				SUITE_PORTLET_ID);

			preferences.setValue(key, String.valueOf(value));
			preferences.store();
		}

		public LayoutSet layoutSet() {
			return StandInServices.layoutSet(group.getGroupId(), false);
		}

		public void mapCalendar(Calendar mappedCalendar) {
			LayoutSet layoutSet = layoutSet();

			layoutSet.setSettings(
				layoutSet.getSettings() + "calendar-" +
					mappedCalendar.getCalendarId() + "=" + layout.getUuid() +
						"|" + SUITE_PORTLET_ID + "\n");
		}

		public <T extends Portlet> T portlet(Class<T> portletClass)
			throws Exception {

			T portlet = StandInPortal.activate(portletClass, portletClass);

			portlet.init(StandInPortal.portletConfig(portletClass));

			return portlet;
		}

		public PortletConfig portletConfig() throws Exception {
			return StandInPortal.portletConfig(CalendarSuitePortlet.class);
		}

		/**
		 * A request to one of the page's portlets by the seeded user; an administrator may
		 * do everything, anyone else may view.
		 */
		public StandInRequest request(String portletId, boolean admin)
			throws Exception {

			return new StandInRequest(
				StandInPortal.themeDisplay(
					company, layout, user,
					StandInPortal.permissionChecker(
						user, admin, "VIEW", "ADD_CALENDAR")),
				portletId,
				StandInServices.getPreferences(
					0, PortletKeys.PREFS_OWNER_TYPE_LAYOUT, layout.getPlid(),
					portletId));
		}

		public CalendarBooking busyBooking;
		public ZonedDateTime busyDay;
		public AssetCategory[] categories;
		public Calendar calendar;
		public Company company;
		public DispatchTrigger dispatchTrigger;
		public CalendarBooking draftBooking;
		public CalendarBooking finishedBooking;
		public Group group;
		public Calendar historyCalendar;
		public Layout layout;
		public ZonedDateTime monthStart;
		public CalendarBooking recurringBooking;
		public AssetTag tag;
		public User user;
		public AssetVocabulary vocabulary;

	}

	private static String _titles(List<CalendarBooking> calendarBookings) {
		StringBuilder sb = new StringBuilder("[");

		for (CalendarBooking calendarBooking : calendarBookings) {
			if (sb.length() > 1) {
				sb.append(", ");
			}

			sb.append(calendarBooking.getTitle());
		}

		return sb.append(
			"]"
		).toString();
	}

}
