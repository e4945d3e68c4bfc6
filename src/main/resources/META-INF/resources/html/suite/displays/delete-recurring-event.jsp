<%@ include file="/init.jsp" %>

<%
long calendarBookingId = ParamUtil.getLong(request, "calendarBookingId");
int instanceIndex = ParamUtil.getInteger(request, "instanceIndex");

String calendarPortletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_" + portletDisplay.getInstanceId();
%>

<liferay-portlet:actionURL name="deleteCalendarBookingInstance" portletName="<%= calendarPortletId %>" var="deleteInstanceURL">
	<portlet:param name="calendarBookingId" value="<%= String.valueOf(calendarBookingId) %>" />
	<portlet:param name="instanceIndex" value="<%= String.valueOf(instanceIndex) %>" />
	<portlet:param name="allFollowing" value="false" />
</liferay-portlet:actionURL>

<liferay-portlet:actionURL name="deleteCalendarBookingInstance" portletName="<%= calendarPortletId %>" var="deleteFollowingURL">
	<portlet:param name="calendarBookingId" value="<%= String.valueOf(calendarBookingId) %>" />
	<portlet:param name="instanceIndex" value="<%= String.valueOf(instanceIndex) %>" />
	<portlet:param name="allFollowing" value="true" />
</liferay-portlet:actionURL>

<liferay-portlet:actionURL name="deleteCalendarBooking" portletName="<%= calendarPortletId %>" var="deleteAllURL">
	<portlet:param name="calendarBookingId" value="<%= String.valueOf(calendarBookingId) %>" />
</liferay-portlet:actionURL>

<p><liferay-ui:message key="delete-recurring-event-question" /></p>

<aui:button-row>
	<aui:button href="<%= deleteInstanceURL %>" value="only-this-instance" />
	<aui:button href="<%= deleteFollowingURL %>" value="this-and-all-following-instances" />
	<aui:button href="<%= deleteAllURL %>" value="all-events-in-the-series" />
</aui:button-row>
