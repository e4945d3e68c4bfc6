/*
 * Indexed search over calendars. The constructor sets the fields returned for each hit,
 * getClassName ties the searcher to Calendar entries, and postProcessSearchQuery adds the
 * localized name and resourceName terms from the search context to the query.
 */
package as.asac.calendar.suite.web.search;

import com.liferay.calendar.model.Calendar;
import com.liferay.portal.kernel.search.BaseSearcher;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.filter.BooleanFilter;

/**
 * Searches calendars by the "name" and "resourceName" attributes of the search context.
 */
public class CalendarSearcher extends BaseSearcher {

	public static final String CLASS_NAME = Calendar.class.getName();

	/**
	 * By default, hits carry only the company, entry class, primary key and uid.
	 */
	public CalendarSearcher() {
		setDefaultSelectedFieldNames(
			Field.COMPANY_ID, Field.ENTRY_CLASS_NAME, Field.ENTRY_CLASS_PK,
			Field.UID);
	}

	@Override
	public String getClassName() {
		return CLASS_NAME;
	}

	@Override
	public void postProcessSearchQuery(
			BooleanQuery searchQuery, BooleanFilter fullQueryBooleanFilter,
			SearchContext searchContext)
		throws Exception {

		addSearchLocalizedTerm(searchQuery, searchContext, "name", true);
		addSearchLocalizedTerm(
			searchQuery, searchContext, "resourceName", true);
	}

}
