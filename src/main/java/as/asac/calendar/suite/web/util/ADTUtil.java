package as.asac.calendar.suite.web.util;

import as.asac.calendar.suite.web.constants.CalendarSuiteWebPortletKeys;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.portlet.LiferayPortletURL;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.Validator;

import javax.portlet.PortletRequest;

/**
 * Builds the links that display templates and the navigation portlet give to bookings.
 */
public enum ADTUtil {

	INSTANCE;

	/**
	 * The detail URL on the page mapped to the booking's calendar, else on the current page's
	 * default suite portlet; blank when there is neither.
	 */
	public String getDisplayDetailURLString(
			long calendarBookingId, ThemeDisplay themeDisplay,
			PortletRequest portletRequest)
		throws PortalException {

		CalendarBooking calendarBooking =
			CalendarBookingLocalServiceUtil.getCalendarBooking(
				calendarBookingId);

		LiferayPortletURL portletURL = SuiteUtil.getCalendarDisplayURL(
			calendarBooking.getCalendarId(), themeDisplay.getLayoutSet(),
			portletRequest);

		if (portletURL == null) {
			String portletId =
				SuiteUtil.getDefaultCalendarSuitePortletIdByLayout(
					themeDisplay.getLayout());

			if (Validator.isNull(portletId)) {
				return StringPool.BLANK;
			}

			portletURL = PortletURLFactoryUtil.create(
				portletRequest, portletId, themeDisplay.getLayout(),
				PortletRequest.RENDER_PHASE);
		}

		portletURL.setParameter(
			"calendarPath", CalendarSuiteWebPortletKeys.DISPLAY_DETAIL);
		portletURL.setParameter(
			"calendarBookingId", String.valueOf(calendarBookingId));

		return portletURL.toString();
	}

}
