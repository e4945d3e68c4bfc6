/*
 * Answers whether the permission checker grants an action on one calendar, using the calendar's
 * group, the Calendar class name and the calendar id as the resource key.
 */
package as.asac.calendar.suite.service.security.permission.resource;

import com.liferay.calendar.model.Calendar;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;

public class CalendarPermission {

	public static boolean contains(
			PermissionChecker permissionChecker, Calendar calendar,
			String actionId)
		throws PortalException {

		return permissionChecker.hasPermission(
			calendar.getGroupId(), Calendar.class.getName(),
			calendar.getCalendarId(), actionId);
	}

}
