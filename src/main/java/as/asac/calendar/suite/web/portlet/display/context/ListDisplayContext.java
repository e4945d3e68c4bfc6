/*
 * Builds the paginated search container for the suite's list view. getSearchContainer creates the
 * container with a cloned render URL and hands it to _populateResults. _populateResults reads the
 * sort field, priority vocabulary and page size from preferences and the request, and gets every
 * matching booking through SuiteUtil. It can sort them by category priority, then cuts out the
 * current page and sets results and total on the container. The container must exist before
 * population, because the page bounds are read from it after the delta is set.
 */
package as.asac.calendar.suite.web.portlet.display.context;

import as.asac.calendar.suite.web.comparators.CalendarBookingOrderByAssetCategoryPriority;
import as.asac.calendar.suite.web.util.SuiteUtil;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.portal.kernel.dao.search.SearchContainer;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.PortletURLUtil;
import com.liferay.portal.kernel.search.BaseModelSearchResult;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.portlet.PortletException;
import javax.portlet.PortletPreferences;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.servlet.http.HttpServletRequest;

public class ListDisplayContext {
	
	public ListDisplayContext(RenderRequest renderRequest, RenderResponse renderResponse) {
		
		_renderRequest = renderRequest;

		_renderResponse = renderResponse;
		
		_themeDisplay = (ThemeDisplay)_renderRequest.getAttribute(WebKeys.THEME_DISPLAY);
	}

	/**
	 * The iterator URL is a clone of a fresh render URL; "no-entries-were-found" is the message
	 * key shown for an empty result.
	 */
	public SearchContainer<CalendarBooking> getSearchContainer()
			throws PortletException, PortalException {

		PortletURL portletURL = _renderResponse.createRenderURL();

		SearchContainer<CalendarBooking> entriesSearchContainer =
			new SearchContainer<>(
				_renderRequest, PortletURLUtil.clone(portletURL, _renderResponse), null,
				"no-entries-were-found");

		_populateResults(entriesSearchContainer);
		
		_log.debug(entriesSearchContainer.getIteratorURL());
		_log.debug("CurrentSearch:"+ entriesSearchContainer.getResults() + "\nTotal: " +  entriesSearchContainer.getTotal());

		return entriesSearchContainer;
	}


	/**
	 * Loads all matching bookings into memory, and paging is applied afterwards with subList, so
	 * the total is the full list size.
	 */
	public void _populateResults(SearchContainer<CalendarBooking> searchContainer) {
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(_renderRequest);
		PortletPreferences preferences = _renderRequest.getPreferences();

		String orderByField = preferences.getValue("orderByField", "date");
		long assetCategoryPriorityVocabularyId = GetterUtil.getLong(preferences.getValue("assetCategoryPriorityVocabularyId", null), 0);
		
		long time = ParamUtil.getLong(_renderRequest, "time");
		// The request's "delta" parameter takes precedence; otherwise the "listDelta" preference
		// is used, with "5" as the default.
		int listDelta = GetterUtil.getInteger(ParamUtil.getString(_renderRequest, "delta", preferences.getValue("listDelta", "5")));
		
		Map<String, Object> dataSearchParams = SuiteUtil.searchCalendarBookingsBuild(_renderRequest);

		List<CalendarBooking> calendarBookings = SuiteUtil.searchCalendarBookingsQuery(dataSearchParams, time);
		
		// Priority sorting runs only for a search request whose configured order field equals the
		// comparator's NAME; otherwise the query's order is kept.
		if(SuiteUtil.isSearch(httpServletRequest) && Objects.equals(orderByField, CalendarBookingOrderByAssetCategoryPriority.NAME)) {
		
			Collections.sort(calendarBookings, new CalendarBookingOrderByAssetCategoryPriority(assetCategoryPriorityVocabularyId));
		}
		
		// The delta must be set before getStart and getEnd are read, because they are derived from
		// the current page and delta, e.g. page 3 with delta 5 gives start 10 and end 15.
		searchContainer.setDelta(listDelta);
		
		List<CalendarBooking> results = ListUtil.subList(calendarBookings, searchContainer.getStart(), searchContainer.getEnd());

		PortletURL iteratorURL = searchContainer.getIteratorURL();
		// The lambda ignores the bounds it receives and returns the page already sliced; the total
		// passed is the size of the whole list.
		BaseModelSearchResult<CalendarBooking> baseModelSearchResult = BaseModelSearchResult.createWithStartAndEnd(startAndEnd -> {return results;}, calendarBookings.size(), searchContainer.getStart(), searchContainer.getEnd());
		searchContainer.setResultsAndTotal(baseModelSearchResult);
	
		// The iterator URL saved before setResultsAndTotal is set again afterwards, so the
		// container ends with that same URL.
		searchContainer.setIteratorURL(iteratorURL);		
		
	}
	
	private static final Log _log = LogFactoryUtil.getLog(ListDisplayContext.class);

	/**
	 * Set once in the constructor; both are used to build the URL and to read parameters and
	 * preferences.
	 */
	private final RenderRequest _renderRequest;
	private final RenderResponse _renderResponse;
	private final ThemeDisplay _themeDisplay;
}
