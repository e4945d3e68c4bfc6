/*
 * Serialises bookings for a month-grid client in two shapes. getCalendarRenderingRulesJSONObject
 * runs the category- and tag-filtered search over a time range and marks each day a booking
 * touches in a year, month, day tree. toCalendarBookingsJSONArray flattens bookings into objects
 * carrying raw millis and HH:mm texts in the given zone. Neither method keeps state between calls.
 */
package as.asac.calendar.suite.service.util;

import as.asac.calendar.suite.service.search.CalendarBookingCustomSearcher;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.theme.ThemeDisplay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Turns bookings into the JSON that the navigation portlet's month grid reads.
 */
public class CalendarUtil {

	/**
	 * Marks each day, in the given zone, that a booking of the calendars covers inside the range:
	 * json[year][month][day] = ruleName, with the month 0-based as in java.util.Calendar.
	 */
	public static JSONObject getCalendarRenderingRulesJSONObject(
		ThemeDisplay themeDisplay, long[] calendarIds, int[] statuses,
		long startTime, long endTime, String ruleName, TimeZone timeZone,
		String[] categoryIds, long categoryId, long[] assetTagIds,
		long assetTagId) {

		// Both operators are false, so one listed category or tag is enough. The blank excluded
		// string leaves notAnyCategoryIds empty, so no category is excluded.
		List<CalendarBooking> calendarBookings =
			CalendarBookingCustomSearcher.search(
				themeDisplay.getCompanyId(), new long[0], calendarIds, new long[0],
				-1L, null, startTime, endTime, true, statuses, categoryIds,
				categoryId, false, StringPool.BLANK, assetTagIds, assetTagId,
				false, null);

		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

		for (CalendarBooking calendarBooking : calendarBookings) {
			// A fresh Calendar per booking, in the caller's zone, so day boundaries follow that
			// zone rather than the server's.
			java.util.Calendar jCalendar = java.util.Calendar.getInstance(
				timeZone);

			// Clamps to the range: a booking that started before startTime is marked only from
			// startTime's day onward.
			jCalendar.setTimeInMillis(
				Math.max(calendarBooking.getStartTime(), startTime));

			// End clamp: a booking running past endTime stops at endTime's day, so a range ending
			// on the 31st marks no day of the next month.
			long lastTime = Math.min(calendarBooking.getEndTime(), endTime);

			// The comparison is inclusive, so a booking from 10:00 to 10:00 on the same day still
			// marks that day once.
			while (jCalendar.getTimeInMillis() <= lastTime) {
				String year = String.valueOf(
					jCalendar.get(java.util.Calendar.YEAR));
				String month = String.valueOf(
					jCalendar.get(java.util.Calendar.MONTH));

				// Year and month objects are created on first use, so only months with a marked
				// day appear; the keys are strings, e.g. "2" for March.
				JSONObject yearJSONObject = jsonObject.getJSONObject(year);

				if (yearJSONObject == null) {
					yearJSONObject = JSONFactoryUtil.createJSONObject();

					jsonObject.put(year, yearJSONObject);
				}

				JSONObject monthJSONObject = yearJSONObject.getJSONObject(
					month);

				if (monthJSONObject == null) {
					monthJSONObject = JSONFactoryUtil.createJSONObject();

					yearJSONObject.put(month, monthJSONObject);
				}

				// A day touched by several bookings is written again with the same ruleName, which
				// leaves one key per day.
				monthJSONObject.put(
					String.valueOf(
						jCalendar.get(java.util.Calendar.DAY_OF_MONTH)),
					ruleName);

				// The next day's midnight, so the booking's last day is marked even when it ends
				// earlier in that day than it started.
				jCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
				jCalendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
				jCalendar.set(java.util.Calendar.MINUTE, 0);
				jCalendar.set(java.util.Calendar.SECOND, 0);
				jCalendar.set(java.util.Calendar.MILLISECOND, 0);
			}
		}

		return jsonObject;
	}

	public static JSONArray toCalendarBookingsJSONArray(
		ThemeDisplay themeDisplay, List<CalendarBooking> calendarBookings,
		TimeZone timeZone) {

		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

		// One formatter per call; its zone makes the texts local. For example, a start at 08:00
		// UTC prints "10:00" in a UTC+2 zone, while startTime and endTime stay raw epoch millis.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		timeFormat.setTimeZone(timeZone);

		for (CalendarBooking calendarBooking : calendarBookings) {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

			// allDay is sent as stored, and the time texts are formatted for all-day bookings as
			// well; the title uses the display locale.
			jsonObject.put(
				"allDay", calendarBooking.isAllDay()
			).put(
				"calendarBookingId", calendarBooking.getCalendarBookingId()
			).put(
				"calendarId", calendarBooking.getCalendarId()
			).put(
				"endTime", calendarBooking.getEndTime()
			).put(
				"endTimeText",
				timeFormat.format(new Date(calendarBooking.getEndTime()))
			).put(
				"instanceIndex", calendarBooking.getInstanceIndex()
			).put(
				"startTime", calendarBooking.getStartTime()
			).put(
				"startTimeText",
				timeFormat.format(new Date(calendarBooking.getStartTime()))
			).put(
				"title", calendarBooking.getTitle(themeDisplay.getLocale())
			);

			jsonArray.put(jsonObject);
		}

		return jsonArray;
	}

}
