/*
 * Publishes scheduled calendar bookings. A scheduler job runs publishCalendarBookings every
 * minute, finds draft bookings whose lastPublishDate is set and not later than the current time,
 * and switches them to approved. Clearing lastPublishDate after approval stops a booking from
 * matching the query again. When the "calendar-bookings-publish-utc0" portal property is true, the
 * current time is first shifted to the company default time zone's wall-clock reading before the
 * comparison.
 */
package as.asac.calendar.suite.web.scheduler;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.petra.function.UnsafeRunnable;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.scheduler.SchedulerJobConfiguration;
import com.liferay.portal.kernel.scheduler.TimeUnit;
import com.liferay.portal.kernel.scheduler.TriggerConfiguration;
import com.liferay.portal.kernel.scheduler.TriggerFactory;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.PropsKeys;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
		immediate = true,
		service = SchedulerJobConfiguration.class)
public class CalendarSuiteSchedulerJobConfiguration implements SchedulerJobConfiguration {

	@Override
	public UnsafeRunnable<Exception> getJobExecutorUnsafeRunnable() {

		// The runnable takes no context, so each firing reruns the full query.
		return () -> {
			publishCalendarBookings();
		};
	}

	@Override
	public TriggerConfiguration getTriggerConfiguration() {

		return TriggerConfiguration.createTriggerConfiguration(
			1, TimeUnit.MINUTE);
	}

	public void publishCalendarBookings() throws Exception {

		_log.debug("publishCalendarBookings [START]");

		Date now = new Date();

		// The property is treated as false when it is missing; the shift also needs the company
		// default time zone property to be set.
		boolean calendarBookingsPublishUTC0Enabled = GetterUtil.getBoolean(PropsUtil.get("calendar-bookings-publish-utc0"), false);
		String	companyDefaultTimeZone = PropsUtil.get(PropsKeys.COMPANY_DEFAULT_TIME_ZONE);
		if (_log.isDebugEnabled()) {
			_log.debug("now: " + now);
			_log.debug("calendarBookingsPublishUTC0Enabled: " + calendarBookingsPublishUTC0Enabled);
			_log.debug("companyDefaultTimeZone: " + companyDefaultTimeZone);
		}
		if (calendarBookingsPublishUTC0Enabled && Validator.isNotNull(companyDefaultTimeZone)) {

			// Shift the current time to the wall-clock time of the company default time zone
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			DateFormat dfTimeZoneDefault = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			TimeZone timeZoneDefault = TimeZone.getTimeZone(companyDefaultTimeZone);
			dfTimeZoneDefault.setTimeZone(timeZoneDefault);
			String date = dfTimeZoneDefault.format(now);
			// df uses the JVM default zone, so parsing reads the wall-clock text as local time.
			// With the JVM on UTC and a company zone two hours ahead, 10:00 UTC formats as 12:00
			// and parses back as 12:00 UTC, so dates up to 12:00 UTC qualify. Seconds are kept,
			// but milliseconds drop to zero.
			now = df.parse(date);
			if (_log.isDebugEnabled()) {
				_log.debug("timeZoneDefault: " + timeZoneDefault);
				_log.debug("date: " + date);
				_log.debug("now: " + now);
			}
		}

		DynamicQuery dynamicQuery =
				_calendarBookingLocalService.dynamicQuery();

		// The three restrictions combine, and le also matches a lastPublishDate equal to now.
		dynamicQuery.add(
				RestrictionsFactoryUtil.eq(
						"status", WorkflowConstants.STATUS_DRAFT));
		dynamicQuery.add(
				RestrictionsFactoryUtil.isNotNull(
						"lastPublishDate"));
		dynamicQuery.add(
				RestrictionsFactoryUtil.le(
						"lastPublishDate", now));

		List<CalendarBooking> results = _calendarBookingLocalService.dynamicQuery(dynamicQuery);

		for (CalendarBooking calendarBooking : results) {

			_log.debug("CalendarBooking [APPROVED] {title: "
							+ calendarBooking.getTitle(LocaleUtil.getDefault())	+ "}");

			calendarBooking.setStatus(WorkflowConstants.STATUS_APPROVED);
			// The status date uses the real current time, not the shifted value of now.
			calendarBooking.setStatusDate(new Date());
			calendarBooking.setStatusByUserId(0);
			calendarBooking.setLastPublishDate(null);

			// Each booking is saved separately, so an exception from one update ends the run and
			// leaves the remaining bookings for a later firing.
			_calendarBookingLocalService.updateCalendarBooking(calendarBooking);
		}
		_log.debug("publishCalendarBookings [END]");
	}

	private TriggerConfiguration _triggerConfiguration;

	@Reference
	private TriggerFactory _triggerFactory;

	@Reference
	private CalendarBookingLocalService _calendarBookingLocalService;

	private static Log _log = LogFactoryUtil.getLog(CalendarSuiteSchedulerJobConfiguration.class);

}
