<%@ include file="/init.jsp" %>

<c:choose>
	<c:when test="<%= request.getAttribute(CalendarSuiteWebPortletKeys.CALENDAR_BOOKING) != null %>">
		<liferay-util:include page="<%= CalendarSuiteWebPortletKeys.DETAIL_JSP %>" servletContext="<%= application %>" />
	</c:when>
	<c:otherwise>
		<liferay-util:include page="<%= CalendarSuiteWebPortletKeys.LIST_JSP %>" servletContext="<%= application %>" />
	</c:otherwise>
</c:choose>
