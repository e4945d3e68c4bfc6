/*
 * Moves past calendar bookings into a per-site history calendar as a Dispatch task. doExecute
 * walks every company and each group returned for it. For groups whose
 * "calendar[historyCalendarId]" type setting is set, it searches approved bookings from the epoch
 * day up to now. Each booking ID is handled once, and bookings already in the history calendar are
 * left alone. Any other booking is moved if it has ended by now or, when recurring, if
 * _futureCalendarBookings finds no occurrence ending at or after the current time. A per-group map
 * caches calendar-to-resource IDs.
 */
package as.asac.calendar.suite.web.scheduler;

import as.asac.calendar.suite.web.util.SuiteUtil;

import com.google.common.base.Objects;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.calendar.util.CalendarBookingIterator;
import com.liferay.dispatch.executor.BaseDispatchTaskExecutor;
import com.liferay.dispatch.executor.DispatchTaskExecutor;
import com.liferay.dispatch.executor.DispatchTaskExecutorOutput;
import com.liferay.dispatch.model.DispatchTrigger;
import com.liferay.portal.kernel.cluster.ClusterExecutorUtil;
import com.liferay.portal.kernel.cluster.ClusterMasterExecutorUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.TriggerFactory;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component( property = {
		"dispatch.task.executor.name=" + CalendarSuiteHistoryTaskExecutor.EXECUTOR_NAME,
		"dispatch.task.executor.type=" + CalendarSuiteHistoryTaskExecutor.EXECUTOR_TYPE
	}, service = DispatchTaskExecutor.class )
public class CalendarSuiteHistoryTaskExecutor extends BaseDispatchTaskExecutor {

	@Override
	public String getName() {

		return EXECUTOR_NAME;
	}

	@Override
	public void doExecute(DispatchTrigger dispatchTrigger,
			DispatchTaskExecutorOutput dispatchTaskExecutorOutput) throws Exception {

		_log.info("Scheduled task executed...");
		boolean	isDebugEnabled = _log.isDebugEnabled();
		boolean	isTraceEnabled = _log.isTraceEnabled();
		boolean	taskExecuted = true;
		// With clustering off every node runs the work; with it on only the master does, so
		// parallel runs on several nodes do not move the same bookings.
		if (ClusterExecutorUtil.isEnabled()) taskExecuted = ClusterMasterExecutorUtil.isMaster();

		_log.info("CalendarSuiteHistoryMessageListener START {taskExecuted: " + taskExecuted + "}");

		if (taskExecuted) {

			long	currentTime = System.currentTimeMillis();
			long	timePRE;
			long	timePOS;

			Locale	locale = LocaleUtil.getDefault();

			TimeZone defaultTimeZone = TimeZoneUtil.getDefault();
			// Fixed search arguments reused for every group; the status array limits results to
			// approved bookings.
			long[] calendarIds = {};
			long[] calendarResourceIds = {};
			long parentCalendarBookingId = -1;
			boolean recurring = true;
			int[] statuses = {WorkflowConstants.STATUS_APPROVED};
		    String	keywords = "";

			// The window starts at midnight, in the default time zone, of the day holding the
			// epoch instant; in a zone behind UTC that midnight falls on the day before the epoch.
			DateTime minTime = new DateTime(0)
            		.withZone(DateTimeZone.forTimeZone(defaultTimeZone))
					.withTime(0, 0, 0, 0);

			// maxTime is this run's "now" and is also the cut-off that decides whether a
			// non-recurring booking has ended.
			DateTime maxTime = new DateTime().withZone(DateTimeZone.forTimeZone(defaultTimeZone));

			long startTime = minTime.getMillis();
			long endTime = maxTime.getMillis();

			if (isTraceEnabled) {
				_log.trace("minTime: " + minTime + "}");
				_log.trace("maxTime: " + maxTime + "}");
		    }

			List<Company> companies = CompanyLocalServiceUtil.getCompanies();

			for (Company company : companies) {

				timePRE = System.currentTimeMillis();
				long companyId = company.getCompanyId();

				if (isDebugEnabled) {
					_log.debug("company[START] {webId: " + company.getWebId() + "}");
				}
				// Groups are requested with parent ID -1 and the site flag true; each group gets
				// its own search and resource cache.
				List<Group> groups = GroupLocalServiceUtil.getGroups(companyId, -1, true);
				for (Group group : groups) {

					String calendarId = group.getTypeSettingsProperty("calendar[historyCalendarId]");
					if (Validator.isNull(calendarId)) continue;

					long[] groupIds = {group.getGroupId()};
					// Reset per group; collects every booking ID already seen in this group's
					// results.
					long[] calendarBookingIds = {};
					List<CalendarBooking> calendarBookingsHistory = CalendarBookingLocalServiceUtil.search(
							companyId, groupIds, calendarIds, calendarResourceIds, parentCalendarBookingId,
							keywords, startTime, endTime, defaultTimeZone, recurring, statuses, -1, -1, null);

					if (isDebugEnabled) {
						_log.debug("calendarBookings: " + calendarBookingsHistory.size());
					}

					Map<Long, Long> calendarResourcesMap = new HashMap<>();
					for (CalendarBooking calendarBooking : calendarBookingsHistory) {

						// When a booking ID repeats in the results, only its first appearance is
						// processed; each lookup scans the whole array.
						if (!ArrayUtil.contains(calendarBookingIds, calendarBooking.getCalendarBookingId())) {
							calendarBookingIds = ArrayUtil.append(calendarBookingIds, calendarBooking.getCalendarBookingId());

							// A booking already in the history calendar is recorded as seen and
							// skipped. A non-numeric setting becomes 0 through GetterUtil and
							// matches no calendar.
							if (Objects.equal(calendarBooking.getCalendarId(), GetterUtil.getLong(calendarId))) continue;

							String actionId = "-";
							// The booking is fetched again by ID, and for recurring bookings this
							// stored copy, not the search entry, is what the occurrence iterator
							// walks.
							CalendarBooking masterBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBooking.getCalendarBookingId());
							DateTime endTimeH = new DateTime(calendarBooking.getEndTime()).withZone(DateTimeZone
									.forTimeZone(defaultTimeZone));
							// untilTimeH only feeds the recurring-booking trace line.
							DateTime untilTimeH = new DateTime(SuiteUtil.getEndTime(calendarBooking)).withZone(DateTimeZone
									.forTimeZone(defaultTimeZone));
							int futureEvents = 0;
							boolean update = true;
							long calendarResourceId = 0;

							// A calendar that cannot be fetched is not cached and leaves
							// calendarResourceId at 0, which blocks the update below.
							if (!calendarResourcesMap.containsKey(calendarBooking.getCalendarId())) {
								Calendar calendar=CalendarLocalServiceUtil.fetchCalendar(calendarBooking.getCalendarId());
								if (Validator.isNotNull(calendar)) {
									calendarResourceId = calendar.getCalendarResourceId();
									calendarResourcesMap.put(calendarBooking.getCalendarId(), calendarResourceId);
								}
							} else {
								calendarResourceId = calendarResourcesMap.get(calendarBooking.getCalendarId());
							}
							// Bookings with pending occurrences or ending in the future stay in their calendar
							if (calendarBooking.isRecurring()) {
								// With a cap of 1 the count is 0 or 1: it becomes 1 as soon as one
								// occurrence ends at or after currentTime, and the iterator stops
								// there.
								futureEvents = _futureCalendarBookings(masterBooking, currentTime, 1, isTraceEnabled).size();
							} else {
								// compareTo is positive only when the booking ends after maxTime.
								// A booking that ended an hour ago gives a negative value and is
								// moved, one ending exactly at maxTime gives 0 and is moved too,
								// and one ending later gives a positive value and stays.
								futureEvents = endTimeH.compareTo(maxTime);
							}
							if (futureEvents>0) update = false;
							if (update && Validator.isNotNull(calendarResourceId)) {

								actionId = "UPDATE";
								// The booking takes the history calendar's ID but keeps the
								// resource ID looked up above for the calendar it came from.
								calendarBooking.setCalendarId(GetterUtil.getLong(calendarId));
								calendarBooking.setCalendarResourceId(calendarResourceId);

								_calendarBookingLocalService.updateCalendarBooking(calendarBooking);
							}
							// Every processed booking is traced, with action "-" when it stays in
							// place; the recurring variant adds until time, instance index, future
							// count and recurrence rule.
							if (isTraceEnabled) {
								if (!calendarBooking.isRecurring()) {
									_log.trace("History CalendarBooking ["		+ actionId + "] {calendarBookingId: " +
										calendarBooking.getCalendarBookingId() + ", Compare date: " + endTimeH.compareTo(maxTime) +
										", parentCalendarBookingId: " + calendarBooking.getParentCalendarBookingId() +
										", calendar: " + calendarBooking.getCalendar().getName(locale) +
										", title: " + calendarBooking.getTitle(LocaleUtil.getDefault()) +
										", repeat: " + calendarBooking.isRecurring() +
										", isMasterBooking: " + calendarBooking.isMasterBooking() +
										", isMasterRecurringBooking: " + calendarBooking.isMasterRecurringBooking() +
										", endTime: " + endTimeH +
										"}");
								} else {
									_log.trace("History CalendarBooking ["		+ actionId + "] {calendarBookingId: " +
										calendarBooking.getCalendarBookingId() + ", Compare date: " + endTimeH.compareTo(maxTime) +
										", parentCalendarBookingId: " + calendarBooking.getParentCalendarBookingId() +
										", calendar: " + calendarBooking.getCalendar().getName(locale) +
										", title: " + calendarBooking.getTitle(LocaleUtil.getDefault()) +
										", repeat: " + calendarBooking.isRecurring() +
										", isMasterBooking: " + calendarBooking.isMasterBooking() +
										", isMasterRecurringBooking: " + calendarBooking.isMasterRecurringBooking() +
										", endTime: " + endTimeH +
										", untilTime: " + untilTimeH +
										", instanceIndex: " + calendarBooking.getInstanceIndex() +
										", futureEvents: " + futureEvents +
										", recurrence: " + calendarBooking.getRecurrence() +
										"}");
								}
							}
						}
					}
				}
				if (isDebugEnabled) {
					timePOS = System.currentTimeMillis();
					// Elapsed time per company is measured and logged only at debug level.
					_log.debug("company[END] {webId: " + company.getWebId() + ", time: " + (timePOS-timePRE) + "ms}");
				}
			}

		}

		_log.info("CalendarSuiteHistoryMessageListener END {taskExecuted: " + taskExecuted + "}");
	}

	// Returns the occurrences produced by CalendarBookingIterator whose end is at or after
	// startTime, skipping earlier ones. Collection stops once maxSize are gathered when maxSize is
	// positive; zero or less sets no cap. A ParseException is logged and whatever was gathered is
	// returned, so with the caller's cap of 1 an error before the first future occurrence counts
	// as none.
	private static List<CalendarBooking> _futureCalendarBookings(CalendarBooking calendarBooking,
			long startTime, int maxSize, boolean isTraceEnabled) {

		_log.trace("_futureCalendarBookings");
		List<CalendarBooking> expandedCalendarBookings = new ArrayList<>();
		try {
			// startTimeH only feeds the trace messages; the comparison below uses raw
			// milliseconds.
			DateTime startTimeH = new DateTime(startTime).withZone(DateTimeZone.UTC);
			CalendarBookingIterator calendarBookingIterator =
				new CalendarBookingIterator(calendarBooking);

			while (calendarBookingIterator.hasNext()) {
				CalendarBooking newCalendarBooking = calendarBookingIterator.next();
				DateTime endTimeH = new DateTime(newCalendarBooking.getEndTime()).withZone(DateTimeZone.UTC);

				// An occurrence ending exactly at startTime counts as future.
				if (newCalendarBooking.getEndTime() < startTime)  {
					if (isTraceEnabled) {
						_log.trace("calendarBooking [PAST] {endTime: "		+ endTimeH + ", startTime: " + startTimeH + "}");
					}
					continue;
				} else {
					if (isTraceEnabled) {
						_log.trace("calendarBooking [FUTURE] {endTime: "		+ endTimeH + ", startTime: " + startTimeH + "}");
					}
					expandedCalendarBookings.add(newCalendarBooking);
				}
				if (maxSize > 0 && expandedCalendarBookings.size() >= maxSize) {
					break;
				}
			}
		}
		catch (ParseException pe) {
			_log.error("Unable to parse data ", pe);
		}
		return expandedCalendarBookings;
	}

	private static final String CRON_EXPRESSION_DEFAULT = "0 0 1 ? * * *";

	private static final boolean CRON_ENABLED_DEFAULT = false;

	private static Log _log = LogFactoryUtil.getLog(CalendarSuiteHistoryTaskExecutor.class);

	// EXECUTOR_NAME and EXECUTOR_TYPE are read by the @Component properties that register this
	// executor with Dispatch, and getName returns the same name.
	public static final String EXECUTOR_NAME = "CalendarSuiteHistoryTaskExecutor";

	static final String EXECUTOR_TYPE = "calendarsuite.history.task.executor";

	@Reference
	private CalendarBookingLocalService _calendarBookingLocalService;

	@Reference
	private TriggerFactory _triggerFactory;

	@Reference
	private SchedulerEngineHelper _schedulerEngineHelper;
}
