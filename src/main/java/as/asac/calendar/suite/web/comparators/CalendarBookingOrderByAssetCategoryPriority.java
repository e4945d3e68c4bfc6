/*
 * Orders calendar bookings so that those whose categories in one vocabulary carry the highest
 * priority come first. Each comparison asks AssetCategoryUtil for the maximum category priority of
 * both bookings within the vocabulary given to the constructor.
 */
package as.asac.calendar.suite.web.comparators;

import as.asac.calendar.suite.service.util.AssetCategoryUtil;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.util.Comparator;

public class CalendarBookingOrderByAssetCategoryPriority
implements Comparator<CalendarBooking>{
	
	private static Log log = LogFactoryUtil.getLog(CalendarBookingOrderByAssetCategoryPriority.class);
	
	private static String PRIORITY = "priority";
		
	public static String NAME = "asset-category-priority";
		

	private long assetVocabularyId = 0L;

	public CalendarBookingOrderByAssetCategoryPriority(long assetVocabularyId) {
		super();
		this.assetVocabularyId = assetVocabularyId;
	}

	// Highest priority first
	@Override
	public int compare(CalendarBooking calendarBooking1, CalendarBooking calendarBooking2) {
		int maxPriority1 = AssetCategoryUtil.getMaxAssetCategoryPriority(calendarBooking1, assetVocabularyId);
		int maxPriority2 = AssetCategoryUtil.getMaxAssetCategoryPriority(calendarBooking2, assetVocabularyId);
		
		// Negating the ascending comparison puts larger priorities first: priorities 5 and 2
		// compare as negative, so the 5 sorts ahead. Equal priorities give 0 and leave their order
		// to the sort.
		return -Integer.compare(maxPriority1, maxPriority2);
	}	
}
