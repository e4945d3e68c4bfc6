/*
 * Computes a booking's ordering priority from the "priority" property of its asset categories in
 * one vocabulary. It reads each category through the asset service and then that category's
 * property.
 */
package as.asac.calendar.suite.service.util;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.portal.kernel.util.GetterUtil;

/**
 * Reads the "priority" property of the categories that order the suite's lists.
 */
public class AssetCategoryUtil {

	/**
	 * The highest priority among the booking's categories of the vocabulary; 0 when none has one.
	 */
	public static int getMaxAssetCategoryPriority(
		CalendarBooking calendarBooking, long assetVocabularyId) {

		// Starting at 0 means negative priorities never win: a booking whose only priority is -3
		// still scores 0.
		int maxPriority = 0;

		for (AssetCategory assetCategory :
				AssetCategoryLocalServiceUtil.getCategories(
					CalendarBooking.class.getName(),
					calendarBooking.getCalendarBookingId())) {

			// Categories of other vocabularies are skipped, so the result depends on the
			// vocabulary id passed in.
			if (assetCategory.getVocabularyId() != assetVocabularyId) {
				continue;
			}

			AssetCategoryProperty assetCategoryProperty =
				AssetCategoryPropertyLocalServiceUtil.fetchCategoryProperty(
					assetCategory.getCategoryId(), _PRIORITY);

			if (assetCategoryProperty != null) {
				// A value such as "5" counts as 5; with categories at 2 and 5, the result is 5.
				maxPriority = Math.max(
					maxPriority,
					GetterUtil.getInteger(assetCategoryProperty.getValue()));
			}
		}

		return maxPriority;
	}

	private static final String _PRIORITY = "priority";

}
