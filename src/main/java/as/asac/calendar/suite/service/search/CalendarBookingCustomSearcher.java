/*
 * Filters calendar bookings by asset categories and tags in memory, after the calendar service's
 * own search has run. Every booking that search returns, across all positions, has its categories
 * and then its tags fetched one booking at a time, and is kept only if it passes each test.
 * _matches decides any-or-all membership, with an empty wanted list passing everything, and the
 * same helper also drives the excluded-category test. Cost grows with the number of bookings,
 * since each kept booking needs two asset lookups.
 */
package as.asac.calendar.suite.service.search;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.TimeZoneUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the calendar service's booking search and then keeps only the bookings that pass the
 * category and tag filters, which that search does not know.
 */
public class CalendarBookingCustomSearcher {

	/**
	 * Returns a new mutable list, so callers may sort it. Empty or null filters do not filter.
	 */
	public static List<CalendarBooking> search(
		long companyId, long[] groupIds, long[] calendarIds,
		long[] calendarResourceIds, long parentCalendarBookingId,
		String keywords, long startTime, long endTime, boolean recurring,
		int[] statuses, String[] categoryIds, long categoryId,
		boolean categoryAndOperator, String assetNotAnyCategoryIds,
		long[] assetTagIds, long assetTagId, boolean tagAndOperator,
		OrderByComparator<CalendarBooking> orderByComparator) {

		// ALL_POS for both start and end asks for every match, because paging before the filters
		// run would drop rows from the page; the server's default zone is passed, not a caller's.
		List<CalendarBooking> calendarBookings =
			CalendarBookingLocalServiceUtil.search(
				companyId, groupIds, calendarIds, calendarResourceIds,
				parentCalendarBookingId, keywords, startTime, endTime,
				TimeZoneUtil.getDefault(), recurring, statuses,
				QueryUtil.ALL_POS, QueryUtil.ALL_POS, orderByComparator);

		// Category ids arrive as strings and are converted to longs, e.g. {"51", "52"} gives {51,
		// 52}.
		long[] filterCategoryIds = GetterUtil.getLongValues(categoryIds);
		long[] notAnyCategoryIds = new long[0];

		if (Validator.isNotNull(assetNotAnyCategoryIds)) {
			// A comma list such as "52,53" becomes {52, 53}; a null or blank string leaves the
			// array empty, so no exclusion applies.
			notAnyCategoryIds = StringUtil.split(assetNotAnyCategoryIds, 0L);
		}

		List<CalendarBooking> results = new ArrayList<>();

		for (CalendarBooking calendarBooking : calendarBookings) {
			long[] bookingCategoryIds = _getCategoryIds(calendarBooking);

			// A booking is dropped if it fails the category list, lacks the single categoryId when
			// that is non-zero, or carries any excluded id. The excluded test always uses the any
			// rule, whatever categoryAndOperator says.
			if (!_matches(
					bookingCategoryIds, filterCategoryIds,
					categoryAndOperator) ||
				((categoryId != 0) &&
				 !ArrayUtil.contains(bookingCategoryIds, categoryId)) ||
				(!ArrayUtil.isEmpty(notAnyCategoryIds) &&
				 _matches(bookingCategoryIds, notAnyCategoryIds, false))) {

				continue;
			}

			// Tags are looked up only for bookings that passed every category test.
			long[] bookingTagIds = _getTagIds(calendarBooking);

			// Same shape as the category test: the tag list under tagAndOperator, then the single
			// assetTagId when it is non-zero. With wanted tags {60, 61} and the and operator, a
			// booking with only 60 fails; without the and operator, it passes.
			if (!_matches(bookingTagIds, assetTagIds, tagAndOperator) ||
				((assetTagId != 0) &&
				 !ArrayUtil.contains(bookingTagIds, assetTagId))) {

				continue;
			}

			results.add(calendarBooking);
		}

		return results;
	}

	/**
	 * Collects the booking's category ids by its class name and booking id, in the order the asset
	 * service returns them; the array is empty when the booking has none.
	 */
	private static long[] _getCategoryIds(CalendarBooking calendarBooking) {
		long[] categoryIds = new long[0];

		for (AssetCategory assetCategory :
				AssetCategoryLocalServiceUtil.getCategories(
					CalendarBooking.class.getName(),
					calendarBooking.getCalendarBookingId())) {

			categoryIds = ArrayUtil.append(
				categoryIds, assetCategory.getCategoryId());
		}

		return categoryIds;
	}

	/**
	 * Same collection as _getCategoryIds, for the booking's tag ids.
	 */
	private static long[] _getTagIds(CalendarBooking calendarBooking) {
		long[] tagIds = new long[0];

		for (AssetTag assetTag :
				AssetTagLocalServiceUtil.getTags(
					CalendarBooking.class.getName(),
					calendarBooking.getCalendarBookingId())) {

			tagIds = ArrayUtil.append(tagIds, assetTag.getTagId());
		}

		return tagIds;
	}

	// All of the wanted ids with the and operator, any of them without it; no wanted ids match.
	private static boolean _matches(
		long[] ids, long[] wantedIds, boolean andOperator) {

		// An empty wanted list passing everything is why search guards the excluded check with
		// isEmpty; without that guard, every booking would count as excluded.
		if (ArrayUtil.isEmpty(wantedIds)) {
			return true;
		}

		// Booking ids {51, 52} against wanted {51, 52} pass; booking ids {51} do not.
		if (andOperator) {
			return ArrayUtil.containsAll(ids, wantedIds);
		}

		// Any rule: returns at the first wanted id that is found, and false if none is found.
		for (long wantedId : wantedIds) {
			if (ArrayUtil.contains(ids, wantedId)) {
				return true;
			}
		}

		return false;
	}

}
