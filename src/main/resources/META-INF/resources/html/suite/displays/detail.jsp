<%@ include file="/init.jsp" %>

<%
CalendarBooking calendarBooking = (CalendarBooking)request.getAttribute(CalendarSuiteWebPortletKeys.CALENDAR_BOOKING);

Date endDate = SuiteUtil.getEndDate(calendarBooking);

List<String> categoryIds = new ArrayList<>();

for (AssetCategory assetCategory : AssetCategoryLocalServiceUtil.getCategories(CalendarBooking.class.getName(), calendarBooking.getCalendarBookingId())) {
	categoryIds.add(String.valueOf(assetCategory.getCategoryId()));
}

Map<String, List<AssetCategory>> categoriesMap = SuiteUtil.groupCategoriesMap(categoryIds.toArray(new String[0]), locale);
%>

<h2><%= HtmlUtil.escape(calendarBooking.getTitle(locale)) %></h2>

<p>
	<c:choose>
		<c:when test="<%= SuiteUtil.isSameDay(calendarBooking.getStartTime(), endDate.getTime()) %>">
			<%= dateFormat.format(new Date(calendarBooking.getStartTime())) %>
		</c:when>
		<c:otherwise>
			<%= dateFormat.format(new Date(calendarBooking.getStartTime())) %> - <%= dateFormat.format(endDate) %>
		</c:otherwise>
	</c:choose>
</p>

<div class="calendar-booking-description">
	<%= calendarBooking.getDescription(locale) %>
</div>

<%
for (Map.Entry<String, List<AssetCategory>> entry : categoriesMap.entrySet()) {
%>

	<p>
		<strong><%= HtmlUtil.escape(entry.getKey()) %>:</strong>

		<%
		for (AssetCategory assetCategory : entry.getValue()) {
		%>

			<span class="badge"><%= HtmlUtil.escape(assetCategory.getTitle(locale)) %></span>

		<%
		}
		%>

	</p>

<%
}
%>

<c:if test="<%= calendarBooking.isRecurring() %>">
	<h3><liferay-ui:message key="next-occurrences" /></h3>

	<ul>

		<%
		for (CalendarBooking recurringCalendarBooking : SuiteUtil.getRecurringCalendarBookings(calendarBooking)) {
		%>

			<li><%= dateFormat.format(new Date(recurringCalendarBooking.getStartTime())) %></li>

		<%
		}
		%>

	</ul>
</c:if>

<c:if test="<%= SuiteUtil.showManageCalendarBookingButtons(calendarBooking, themeDisplay) %>">
	<aui:button-row>
		<aui:button href="<%= SuiteUtil.editCalendarBookingURL(calendarBooking, request) %>" value="edit" />
		<aui:button href="<%= SuiteUtil.copyCalendarBookingURL(calendarBooking, request) %>" value="copy" />
		<aui:button href="<%= SuiteUtil.deleteCalendarBookingURL(calendarBooking, request) %>" value="delete" />
	</aui:button-row>
</c:if>
