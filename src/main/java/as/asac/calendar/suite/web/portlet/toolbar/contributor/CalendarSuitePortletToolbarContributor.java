/*
 * Adds a single "manage-calendars" entry to the title menu of the calendar suite portlet. The
 * entry appears only on pages allowed by the site's admin page list, and only to users who may add
 * calendars to the site's group calendar resource. getPortletTitleMenus builds a JavaScript link
 * that opens the calendar portlet URL from SuiteUtil in a dialog, wraps it in a URLMenuItem and
 * returns it inside one Menu. A failed check yields an empty list, so the portal shows no toolbar
 * menu.
 */
package as.asac.calendar.suite.web.portlet.toolbar.contributor;

import as.asac.calendar.suite.service.security.permission.resource.CalendarResourcePermission;
import as.asac.calendar.suite.web.util.SuiteUtil;

import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.util.CalendarResourceUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.portlet.toolbar.contributor.PortletToolbarContributor;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.taglib.ui.Menu;
import com.liferay.portal.kernel.servlet.taglib.ui.MenuItem;
import com.liferay.portal.kernel.servlet.taglib.ui.URLMenuItem;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.ResourceBundleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.portlet.PortletRequest;
import javax.portlet.PortletResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

/**
 * The portlet name and the two mvc.path values decide for which portlet and views the portal asks
 * this contributor for menus.
 */
@Component(
		immediate = true, property = { "javax.portlet.name=as_asac_calendar_suite_CalendarSuitePortlet",
				"mvc.path=-", "mvc.path=/view.jsp"
		}, service = { CalendarSuitePortletToolbarContributor.class, PortletToolbarContributor.class }
)
public class CalendarSuitePortletToolbarContributor implements PortletToolbarContributor {

	@Override
	public List<Menu> getPortletTitleMenus(
		PortletRequest portletRequest, PortletResponse portletResponse) {

		ThemeDisplay themeDisplay = (ThemeDisplay)portletRequest.getAttribute(WebKeys.THEME_DISPLAY);

		// The site's type setting holds page IDs as comma-separated text, so StringUtil.split
		// turns "101,205" into {"101","205"}; the check below compares these with the current plid
		// as strings.
		String adminPlid = themeDisplay.getScopeGroup().getTypeSettingsProperty("calendar[adminPlid]");
		String adminPlidValues[] = StringUtil.split(adminPlid);

		String portletId = _CALENDAR_PORTLET_ID + StringPool.UNDERLINE + "INSTANCE" + StringPool.UNDERLINE + themeDisplay.getPortletDisplay().getInstanceId();
		HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(portletRequest);
		String urlManageCalendar = SuiteUtil.getCalendarPortletURL(httpServletRequest);

		StringBuilder	jsManageCalendarURL = new StringBuilder();
		// The calendar URL is pasted between single quotes as it is, and the dialog id is prefixed
		// with this portlet's namespace so it differs per portlet instance.
		jsManageCalendarURL.append("Liferay.Util.openWindow({dialog: {destroyOnHide: true}, id:'").append(portletResponse.getNamespace()).append("manageCalendar', title: 'Calendar', uri:'").append(urlManageCalendar).append("'});");

		List<MenuItem> menuItems = new ArrayList<>();
		List<Menu> menus = new ArrayList<>();

		// An unset or empty admin page list puts no limit on pages. Otherwise, with "101,205",
		// plid 205 passes, while plid 300 skips this block and returns an empty list.
		if (Validator.isNull(adminPlidValues) ||
			ArrayUtil.isEmpty(adminPlidValues) ||
			ArrayUtil.contains(
				adminPlidValues, String.valueOf(themeDisplay.getPlid()))) {

			URLMenuItem urlMenuItem = new URLMenuItem();

			Map<String, Object> data = new HashMap<>();
			data.put("wololo", "pop");

			urlMenuItem.setData(data);
			urlMenuItem.setLabel("manage-calendars");
			urlMenuItem.setUseDialog(false);
			// With a javascript: URL and useDialog false, a click runs the openWindow call from
			// the URL itself.
			urlMenuItem.setURL("javascript:" + jsManageCalendarURL.toString());

			try {
				ServiceContext serviceContext = ServiceContextFactory.getInstance(
						CalendarResource.class.getName(), portletRequest);

					CalendarResource groupCalendarResource = CalendarResourceUtil.getGroupCalendarResource(
					themeDisplay.getScopeGroupId(), serviceContext);

				PermissionChecker permissionChecker =
					themeDisplay.getPermissionChecker();

				// The menu is built only when the user holds ADD_CALENDAR on the site's group
				// calendar resource; otherwise the list stays empty.
				if (CalendarResourcePermission.contains(
					permissionChecker, groupCalendarResource,
					"ADD_CALENDAR")) {

					menuItems.add(urlMenuItem);

					Menu menu = new Menu();

					menu.setDirection("right");
					menu.setExtended(false);
					menu.setIcon("calendar");
					menu.setMarkupView("lexicon");
					menu.setMenuItems(menuItems);

					ResourceBundle resourceBundle =
						ResourceBundleUtil.getBundle(
							"content.Language", themeDisplay.getLocale(), getClass());

					// The menu message is localized from this module's content.Language bundle in
					// the user's locale, while the item's label stays the raw key.
					String message = LanguageUtil.get(resourceBundle, "manage-calendars");

					menu.setMessage(
						message);
					menu.setScroll(false);
					menu.setShowArrow(false);
					menu.setShowWhenSingleIcon(true);

					menus.add(menu);
				}
			}
			catch (PortalException pe) {
				// A PortalException from the service context, resource lookup or permission check
				// is only logged, and the method returns the still empty list.
				_log.error(pe);
			}
		}

		return menus;
	}

	private static final Log _log = LogFactoryUtil.getLog(
		CalendarSuitePortletToolbarContributor.class);

	private static final String _CALENDAR_PORTLET_ID = "com_liferay_calendar_web_portlet_CalendarPortlet";

}
