/**
 * Stand-in for Liferay Portal, the host that loads this module: its search engine. The index
 * is made at each search from the in-memory calendars, and the query and its pre filter are
 * evaluated over it; a match query holds when the field contains the value, case aside.
 */
package as.asac.calendar.suite.stubs;

import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.portal.kernel.search.BooleanClause;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.DocumentImpl;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.HitsImpl;
import com.liferay.portal.kernel.search.Query;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.filter.BooleanFilter;
import com.liferay.portal.kernel.search.filter.Filter;
import com.liferay.portal.kernel.search.filter.TermFilter;
import com.liferay.portal.kernel.search.generic.MatchQuery;
import com.liferay.portal.kernel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Builds one document per stored calendar at each call and keeps those that both the query and the
 * pre filter accept.
 */
public class StandInSearch {

	public static Hits search(SearchContext searchContext, Query query) {
		Locale locale = searchContext.getLocale();
		List<Document> documents = new ArrayList<>();

		for (Calendar calendar :
				StandInServices.list(Calendar.class, calendar -> true)) {

			Document document = new DocumentImpl();

			document.addKeyword(Field.COMPANY_ID, calendar.getCompanyId());
			document.addKeyword(
				Field.ENTRY_CLASS_NAME, Calendar.class.getName());
			document.addKeyword(
				Field.ENTRY_CLASS_PK, calendar.getCalendarId());
			document.addText("name", calendar.getName(locale));
			document.addText(
				"resourceName",
				StandInServices.fetch(
					CalendarResource.class, calendar.getCalendarResourceId()
				).getName(
					locale
				));

			if (_matches(query, document) &&
				_matches(query.getPreBooleanFilter(), document)) {

				documents.add(document);
			}
		}

		Hits hits = new HitsImpl();

		// Hits get no scores and ignore the context's start and end, so every match comes back in
		// stored order, where the engine ranks hits by relevance and returns only the requested
		// page.
		hits.setDocs(documents.toArray(new Document[0]));
		hits.setLength(documents.size());

		return hits;
	}

	private static <T> boolean _matches(
		List<BooleanClause<T>> mustClauses, List<BooleanClause<T>> shouldClauses,
		List<BooleanClause<T>> mustNotClauses, Predicate<T> predicate) {

		for (BooleanClause<T> booleanClause : mustClauses) {
			if (!predicate.test(booleanClause.getClause())) {
				return false;
			}
		}

		for (BooleanClause<T> booleanClause : mustNotClauses) {
			if (predicate.test(booleanClause.getClause())) {
				return false;
			}
		}

		if (!mustClauses.isEmpty() || shouldClauses.isEmpty()) {
			return true;
		}

		for (BooleanClause<T> booleanClause : shouldClauses) {
			if (predicate.test(booleanClause.getClause())) {
				return true;
			}
		}

		return false;
	}

	private static boolean _matches(Filter filter, Document document) {
		if (filter == null) {
			return true;
		}

		// Only term and boolean filters are handled here; any other filter type fails the cast
		// below.
		if (filter instanceof TermFilter) {
			TermFilter termFilter = (TermFilter)filter;

			return termFilter.getValue(
			).equals(
				document.get(termFilter.getField())
			);
		}

		BooleanFilter booleanFilter = (BooleanFilter)filter;

		return _matches(
			booleanFilter.getMustBooleanClauses(),
			booleanFilter.getShouldBooleanClauses(),
			booleanFilter.getMustNotBooleanClauses(),
			clause -> _matches(clause, document));
	}

	private static boolean _matches(Query query, Document document) {
		if (query instanceof MatchQuery) {
			MatchQuery matchQuery = (MatchQuery)query;

			return StringUtil.toLowerCase(
				document.get(matchQuery.getField())
			).contains(
				StringUtil.toLowerCase(matchQuery.getValue())
			);
		}

		List<BooleanClause<Query>> mustClauses = new ArrayList<>();
		List<BooleanClause<Query>> shouldClauses = new ArrayList<>();
		List<BooleanClause<Query>> mustNotClauses = new ArrayList<>();

		for (BooleanClause<Query> booleanClause :
				((BooleanQuery)query).clauses()) {

			BooleanClauseOccur booleanClauseOccur =
				booleanClause.getBooleanClauseOccur();

			if (booleanClauseOccur.equals(BooleanClauseOccur.MUST)) {
				mustClauses.add(booleanClause);
			}
			else if (booleanClauseOccur.equals(BooleanClauseOccur.SHOULD)) {
				shouldClauses.add(booleanClause);
			}
			else {
				mustNotClauses.add(booleanClause);
			}
		}

		return _matches(
			mustClauses, shouldClauses, mustNotClauses,
			clause -> _matches(clause, document));
	}

}
