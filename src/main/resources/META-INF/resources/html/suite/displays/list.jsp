<%@ include file="/init.jsp" %>

<%
ListDisplayContext listDisplayContext = (ListDisplayContext)request.getAttribute(CalendarSuiteWebPortletKeys.CALENDAR_DISPLAY_CONTEXT);
%>

<c:if test="<%= SuiteUtil.showManageCalendarButtons(themeDisplay) %>">
	<aui:button href="<%= SuiteUtil.newCalendarBookingURL(request) %>" value="new-booking" />
</c:if>

<liferay-ui:search-container
	searchContainer="<%= listDisplayContext.getSearchContainer() %>"
>
	<liferay-ui:search-container-row
		className="com.liferay.calendar.model.CalendarBooking"
		modelVar="calendarBooking"
	>
		<liferay-ui:search-container-column-text
			name="title"
		>
			<a href="<%= ADTUtil.INSTANCE.getDisplayDetailURLString(calendarBooking.getCalendarBookingId(), themeDisplay, renderRequest) %>"><%= HtmlUtil.escape(calendarBooking.getTitle(locale)) %></a>
		</liferay-ui:search-container-column-text>

		<liferay-ui:search-container-column-text
			name="start-date"
			value="<%= dateFormat.format(new Date(calendarBooking.getStartTime())) %>"
		/>

		<liferay-ui:search-container-column-text
			name="end-date"
			value="<%= dateFormat.format(SuiteUtil.getEndDate(calendarBooking)) %>"
		/>

		<c:if test="<%= SuiteUtil.showManageCalendarBookingButtons(calendarBooking, themeDisplay) %>">
			<liferay-ui:search-container-column-text>
				<a href="<%= SuiteUtil.editCalendarBookingURL(calendarBooking, request) %>"><liferay-ui:message key="edit" /></a>
				<a href="<%= SuiteUtil.copyCalendarBookingURL(calendarBooking, request) %>"><liferay-ui:message key="copy" /></a>
				<a href="<%= SuiteUtil.deleteCalendarBookingURL(calendarBooking, request) %>"><liferay-ui:message key="delete" /></a>
			</liferay-ui:search-container-column-text>
		</c:if>
	</liferay-ui:search-container-row>

	<liferay-ui:search-iterator />
</liferay-ui:search-container>
