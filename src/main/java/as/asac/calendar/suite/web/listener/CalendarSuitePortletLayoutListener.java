/*
 * Cleans up when the calendar suite portlet is removed from a page. It reads the portlet's
 * "calendarIds" preference, drops this page-and-portlet reference from each matching
 * "calendar-<id>" entry of the layout set settings, and saves those settings. It then deletes the
 * page-level preferences of the calendar portlet instance that shares the same instance ID. The
 * other layout events do nothing, and portal errors are logged rather than thrown, so the portlet
 * is still removed even if cleanup fails.
 */
package as.asac.calendar.suite.web.listener;

import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.PortletLayoutListener;
import com.liferay.portal.kernel.portlet.PortletLayoutListenerException;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import javax.portlet.PortletPreferences;

import org.osgi.service.component.annotations.Component;

@Component(
        immediate = true,
        property = {"javax.portlet.name=as_asac_calendar_suite_CalendarSuitePortlet"},
        service = PortletLayoutListener.class
)

public class CalendarSuitePortletLayoutListener implements PortletLayoutListener {

    private static Log _log = LogFactoryUtil.getLog(CalendarSuitePortletLayoutListener.class);

    @Override
    public void onAddToLayout(String portletId, long plid) throws PortletLayoutListenerException {
    }

    @Override
    public void onMoveInLayout(String portletId, long plid) throws PortletLayoutListenerException {
    }

    // Works in the order read, edit, write: the layout set settings are loaded once, changed in
    // the loop, and persisted in a single update.
    @Override
    public void onRemoveFromLayout(String portletId, long plid) throws PortletLayoutListenerException {
        try {
            _log.debug("portletId: " + portletId);
            Layout layout = LayoutLocalServiceUtil.getLayout(plid);
            UnicodeProperties layoutSetTypeSettings = layout.getLayoutSet().getSettingsProperties();
            PortletPreferences portletPreferences = PortletPreferencesFactoryUtil.getPortletSetup(layout, portletId, StringPool.BLANK);
            // Comma-separated calendar IDs. A blank value gives no loop passes, and the settings
            // are still written back unchanged.
            String calendarIds = portletPreferences.getValue("calendarIds", StringPool.BLANK);

            // Drop this portlet's "layoutUuid|portletId" reference from each calendar's layout set setting
            String[] calendarIdsArray = StringUtil.split(calendarIds);
            // Entry format: layout UUID "u1" and portlet "p_INSTANCE_a" give "u1|p_INSTANCE_a".
            String value = layout.getUuid() + "|" + portletId;
            for(int i = 0; i < calendarIdsArray.length; i++) {
                String key = "calendar-" + calendarIdsArray[i];
                String values= layoutSetTypeSettings.getProperty(key);
                // The substring check is only a quick filter. The split and removal below drop
                // exact list items, so a longer entry that merely contains this value is kept.
                if(Validator.isNotNull(values) && values.contains(value)) {
                    _log.debug("Eliminando para calendar: " + key + " " + value);
                    String[] valuesArray = StringUtil.split(values);
                    valuesArray = ArrayUtil.remove(valuesArray, value);
                    values = StringUtil.merge(valuesArray);
                    layoutSetTypeSettings.setProperty(key,values);
                }
            }

            // Privateness comes from the layout's own set, so the same public or private set that
            // was read above is the one updated.
            LayoutSetServiceUtil.updateSettings(layout.getGroupId(), layout.getLayoutSet().isPrivateLayout(), layoutSetTypeSettings.toString());

            // Owner 0 with the layout owner type addresses preferences stored for the page
            // identified by plid, not for a user or group.
            long ownerId = 0L;
            int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;

            // Takes the text after the last "_INSTANCE_", so "..._INSTANCE_ab12" gives "ab12".
            // That text is reused to name the calendar portlet instance on the same page.
            String instanceId = StringUtil.extractLast(portletId, "_INSTANCE_");
            String calendarPortletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_" + instanceId;
            if (_log.isDebugEnabled()) {
                _log.debug("ownerId: " + ownerId);
                _log.debug("ownerType: " + ownerType);
                _log.debug("plid: " + plid);
                _log.debug("instanceId: " + instanceId);
                _log.debug("calendarPortletId: " + calendarPortletId);
            }

            // Fetching first means the delete is attempted only when a row exists for that owner,
            // page and portlet.
            if (Validator.isNotNull(PortletPreferencesLocalServiceUtil
                    .fetchPortletPreferences(ownerId, ownerType, plid, calendarPortletId))) {

                PortletPreferencesLocalServiceUtil.deletePortletPreferences(ownerId, ownerType, plid,
                        calendarPortletId);
            }
            _log.debug("onRemoveFromLayout: " + calendarIds);
        } catch (PortalException e) {
            _log.error(e);
        } catch (SystemException e) {
            _log.error(e);
        }

        _log.debug("onRemoveFromLayout");
    }

    @Override
    public void onSetup(String portletId, long plid) throws PortletLayoutListenerException {

    }

    @Override
    public void updatePropertiesOnRemoveFromLayout(String portletId, UnicodeProperties typeSettingsProperties)
            throws PortletLayoutListenerException {

    }
}
