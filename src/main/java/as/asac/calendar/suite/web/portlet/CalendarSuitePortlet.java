/*
 * Renders the suite portlet. Before the JSP view runs, each request gets a fresh
 * ListDisplayContext under CALENDAR_DISPLAY_CONTEXT. When the public render parameters ask for the
 * detail path with a positive booking id, the booking is also set as CALENDAR_BOOKING and
 * SuiteUtil adds its head elements. The public render parameters listed here are shared with other
 * portlets on the page, which is how the booking, time and filters can be set from outside this
 * portlet.
 */
package as.asac.calendar.suite.web.portlet;

import as.asac.calendar.suite.web.constants.CalendarSuiteWebPortletKeys;
import as.asac.calendar.suite.web.portlet.display.context.ListDisplayContext;
import as.asac.calendar.suite.web.util.SuiteUtil;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;

import java.io.IOException;

import java.util.Objects;

import javax.portlet.Portlet;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.osgi.service.component.annotations.Component;

/**
 * Lists the bookings of the configured calendars and shows one booking's detail. Its name is the
 * one the layout listener, configuration action and toolbar contributor bind to.
 */
@Component(
	immediate = true,
	property = {
		"com.liferay.portlet.display-category=root//Asac//calendar",
		"com.liferay.portlet.instanceable=true",
		"javax.portlet.init-param.template-path=/",
		"javax.portlet.init-param.view-template=/view.jsp",
		"javax.portlet.name=" + CalendarSuiteWebPortletKeys.CALENDARSUITE,
		"javax.portlet.resource-bundle=content.Language",
		"javax.portlet.security-role-ref=power-user,user",
		"javax.portlet.supported-public-render-parameter=calendarBookingId",
		"javax.portlet.supported-public-render-parameter=time",
		"javax.portlet.supported-public-render-parameter=calendarPath",
		"javax.portlet.supported-public-render-parameter=searchText",
		"javax.portlet.supported-public-render-parameter=categoryId",
		"javax.portlet.supported-public-render-parameter=categoryIds",
		"javax.portlet.supported-public-render-parameter=startDate",
		"javax.portlet.supported-public-render-parameter=endDate",
		"javax.portlet.supported-public-render-parameter=tag",
		"javax.portlet.supported-public-render-parameter=navigationPath",
		"javax.portlet.version=3.0"
	},
	service = Portlet.class
)
public class CalendarSuitePortlet extends MVCPortlet {

	// Attributes are set before super.render because MVCPortlet includes the view template there,
	// and the template can only read what is already on the request.
	@Override
	public void render(
			RenderRequest renderRequest, RenderResponse renderResponse)
		throws IOException, PortletException {

		// Built on every render, detail renders included, so the list context exists whatever the
		// path.
		renderRequest.setAttribute(
			CalendarSuiteWebPortletKeys.CALENDAR_DISPLAY_CONTEXT,
			new ListDisplayContext(renderRequest, renderResponse));

		String calendarPath = ParamUtil.getString(
			renderRequest, "calendarPath");
		long calendarBookingId = ParamUtil.getLong(
			renderRequest, "calendarBookingId");

		// Both conditions must hold: a detail path without an id, or an id of 0 or below, renders
		// without a booking attribute.
		if (Objects.equals(
				calendarPath, CalendarSuiteWebPortletKeys.DISPLAY_DETAIL) &&
			(calendarBookingId > 0)) {

			CalendarBooking calendarBooking =
				CalendarBookingLocalServiceUtil.fetchCalendarBooking(
					calendarBookingId);

			// An unknown id fetches null, and then neither the booking attribute nor the head
			// includes are set.
			if (calendarBooking != null) {
				renderRequest.setAttribute(
					CalendarSuiteWebPortletKeys.CALENDAR_BOOKING,
					calendarBooking);

				// The theme display is read from the request attribute under
				// WebKeys.THEME_DISPLAY.
				SuiteUtil.addHeadIncludes(
					calendarBooking,
					(ThemeDisplay)renderRequest.getAttribute(
						WebKeys.THEME_DISPLAY),
					renderRequest, renderResponse);
			}
		}

		super.render(renderRequest, renderResponse);
	}

}
