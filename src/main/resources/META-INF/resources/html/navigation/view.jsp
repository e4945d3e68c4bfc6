<%@ include file="/init.jsp" %>

<%
long time = ParamUtil.getLong(request, "time", System.currentTimeMillis());

java.util.Calendar monthCalendar = java.util.Calendar.getInstance(timeZone, locale);

monthCalendar.setTimeInMillis(time);
monthCalendar.set(java.util.Calendar.DAY_OF_MONTH, 1);
monthCalendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
monthCalendar.set(java.util.Calendar.MINUTE, 0);
monthCalendar.set(java.util.Calendar.SECOND, 0);
monthCalendar.set(java.util.Calendar.MILLISECOND, 0);

long monthStartTime = monthCalendar.getTimeInMillis();

java.util.Calendar nextMonthCalendar = (java.util.Calendar)monthCalendar.clone();

nextMonthCalendar.add(java.util.Calendar.MONTH, 1);

String calendarIds = portletPreferences.getValue("calendarIds", StringPool.BLANK);

if (Validator.isNull(calendarIds)) {
	List<String> viewableCalendarIds = new ArrayList<>();

	for (Calendar calendar : CalendarServiceUtil.search(company.getCompanyId(), new long[] {scopeGroupId}, null, null, true, QueryUtil.ALL_POS, QueryUtil.ALL_POS, new CalendarNameComparator(true), "VIEW")) {
		viewableCalendarIds.add(String.valueOf(calendar.getCalendarId()));
	}

	calendarIds = StringUtil.merge(viewableCalendarIds);
}
%>

<portlet:renderURL var="monthURL">
	<portlet:param name="time" value="<%= String.valueOf(monthStartTime) %>" />
	<portlet:param name="navigationPath" value="month" />
</portlet:renderURL>

<portlet:resourceURL id="calendarRenderingRules" var="calendarRenderingRulesURL" />

<portlet:resourceURL id="dayCalendarBookings" var="dayCalendarBookingsURL" />

<div class="calendar-navigation" id="<portlet:namespace />navigation">
	<h3><a href="<%= monthURL %>"><%= new SimpleDateFormat("MMMM yyyy", locale).format(monthCalendar.getTime()) %></a></h3>

	<table class="calendar-navigation-grid">
		<tr>

			<%
			int firstDayOfWeek = monthCalendar.getFirstDayOfWeek();
			int blanks = (monthCalendar.get(java.util.Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;

			for (int i = 0; i < blanks; i++) {
			%>

				<td></td>

			<%
			}

			java.util.Calendar dayCalendar = (java.util.Calendar)monthCalendar.clone();

			while (dayCalendar.before(nextMonthCalendar)) {
				int day = dayCalendar.get(java.util.Calendar.DAY_OF_MONTH);
			%>

				<portlet:renderURL var="dayURL">
					<portlet:param name="time" value="<%= String.valueOf(dayCalendar.getTimeInMillis()) %>" />
					<portlet:param name="navigationPath" value="day" />
				</portlet:renderURL>

				<td class="calendar-navigation-day" data-day="<%= day %>" data-time="<%= dayCalendar.getTimeInMillis() %>">
					<a href="<%= dayURL %>"><%= day %></a>
				</td>

				<c:if test="<%= ((blanks + day) % 7) == 0 %>">
					</tr><tr>
				</c:if>

			<%
				dayCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
			}
			%>

		</tr>
	</table>

	<ul class="calendar-navigation-bookings" id="<portlet:namespace />bookings"></ul>
</div>

<aui:script>
	(function() {
		var navigation = document.getElementById('<portlet:namespace />navigation');
		var calendarIds = '<%= HtmlUtil.escapeJS(calendarIds) %>'.split(',').filter(Boolean);

		function resourceURL(url, params) {
			var query = params.map(function(param) {
				return encodeURIComponent('<portlet:namespace />' + param[0]) + '=' + encodeURIComponent(param[1]);
			}).join('&');

			return url + (url.indexOf('?') < 0 ? '?' : '&') + query;
		}

		var ruleParams = calendarIds.map(function(calendarId) {return ['calendarIds', calendarId];}).concat([['startTime', '<%= monthStartTime %>'], ['endTime', '<%= nextMonthCalendar.getTimeInMillis() - 1 %>'], ['ruleName', 'has-bookings']]);

		fetch(resourceURL('<%= calendarRenderingRulesURL %>', ruleParams)).then(function(response) {
			return response.text();
		}).then(function(text) {
			if (!text) {
				return;
			}

			var days = (JSON.parse(text)['<%= monthCalendar.get(java.util.Calendar.YEAR) %>'] || {})['<%= monthCalendar.get(java.util.Calendar.MONTH) %>'] || {};

			navigation.querySelectorAll('.calendar-navigation-day').forEach(function(cell) {
				if (days[cell.dataset.day]) {
					cell.classList.add(days[cell.dataset.day]);

					cell.addEventListener('click', function(event) {
						event.preventDefault();

						var dayParams = calendarIds.map(function(calendarId) {return ['calendarIds', calendarId];}).concat([['time', cell.dataset.time]]);

						fetch(resourceURL('<%= dayCalendarBookingsURL %>', dayParams)).then(function(response) {
							return response.json();
						}).then(function(bookings) {
							var list = document.getElementById('<portlet:namespace />bookings');

							list.innerHTML = '';

							bookings.forEach(function(booking) {
								var item = document.createElement('li');
								var link = document.createElement('a');

								link.href = booking.detailURL;
								link.textContent = booking.startTimeText + ' ' + booking.title;

								item.appendChild(link);
								list.appendChild(item);
							});
						});
					});
				}
			});
		});
	})();
</aui:script>
