/*
 * Processes the calendar suite portlet's configuration form. A DELETE command removes one
 * calendar's page mapping from the site's layout-set settings and redirects. Any other command
 * saves display, category, tag and time-zone preferences. If the default-viewer flag is set, it
 * also records under "calendar-<id>" keys which page and portlet instance show each chosen
 * calendar. The time-zone values are also copied into the preferences of the Liferay calendar
 * portlet instance with the same instance id, and that preferences row is created first when
 * absent.
 */
package as.asac.calendar.suite.web.portlet.action;

import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.portlet.ConfigurationAction;
import com.liferay.portal.kernel.portlet.DefaultConfigurationAction;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.Constants;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

import org.osgi.service.component.annotations.Component;

/**
 * Registered as the ConfigurationAction for the portlet named in the property, so that portlet's
 * configuration submissions are routed to processAction below.
 */
@Component(
	immediate = true,
	property = {
		"javax.portlet.name=as_asac_calendar_suite_CalendarSuitePortlet"
	},
	service = ConfigurationAction.class
)
public class SuiteConfigurationActionImpl extends DefaultConfigurationAction {

	private static Log _log = LogFactoryUtil.getLog(SuiteConfigurationActionImpl.class);

	@Override
	public String getJspPath(HttpServletRequest httpServletRequest) {
		// JSP rendered as this portlet's configuration screen.
		return "/html/suite/configuration.jsp";
	}

	@Override
	public void processAction(PortletConfig portletConfig, ActionRequest actionRequest, ActionResponse actionResponse)
			throws Exception {
		
		_log.debug("En SuiteConfigurationActionImpl");
		
		PortletPreferences preferences = actionRequest.getPreferences();

		// "portletResource" is the id of the portlet being configured. It is used later both as
		// part of the stored page reference and to derive the instance id.
		String portletId = ParamUtil.getString(actionRequest, "portletResource");
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
								
		String cmd = ParamUtil.getString(actionRequest, Constants.CMD);
		
		// In the DELETE branch nothing is written to portlet preferences and super.processAction
		// is not called.
		if (Objects.equals(cmd, Constants.DELETE)) {
			long calendarId = ParamUtil.getLong(actionRequest, "calendarId");

			UnicodeProperties layoutSetTypeSettings = themeDisplay.getLayoutSet().getSettingsProperties();
			
			// Same key format the save branch writes, e.g. calendarId 42 gives "calendar-42"; a
			// missing parameter reads as 0 and gives "calendar-0".
			String key = "calendar-" + calendarId;
			String values = layoutSetTypeSettings.getProperty(key);
			_log.debug("Values para " + key + ": " + values);
			layoutSetTypeSettings.remove(key);
			
			// Writes the full settings back for the scope group's public or private layout set;
			// the removal is persisted only through this call.
			LayoutSetServiceUtil.updateSettings(
				themeDisplay.getScopeGroupId(),
			    themeDisplay.getLayoutSet().isPrivateLayout(),
			   
			    layoutSetTypeSettings.toString());

			// The redirect is escaped first and followed only when the result is non-empty.
			String redirectUrl = PortalUtil.escapeRedirect(ParamUtil.getString(actionRequest, "redirect"));
			if(Validator.isNotNull(redirectUrl)) {
				actionResponse.sendRedirect(redirectUrl);
			}
		}
		else {

			// Fills these keys with one value per locale taken from the request's localized
			// parameters.
			LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "viewMoreLabel");
			LocalizationUtil.setLocalizedPreferencesValues(actionRequest, preferences, "pdfListDisplayStyleTitle");
			
			preferences.setValue("filterCategoriesBy", ParamUtil.getString(actionRequest, "filterCategoriesBy"));
			
			preferences.setValues("vocabulariesIds", ParamUtil.getParameterValues(actionRequest, "vocabulariesIds"));

			String [] assetTagNames = ParamUtil.getParameterValues(actionRequest, "assetTagNames");
			_log.debug("assetTagNames: " + ListUtil.toList(assetTagNames));
			// Only names that resolve to a tag in the scope group add an id, so unknown names are
			// skipped and assetTagIds can have fewer entries than assetTagNames.
			long assetTagIds [] = new long[0];
			for(String assetTagName : assetTagNames) {
				AssetTag assetTag = AssetTagLocalServiceUtil.fetchTag(themeDisplay.getScopeGroupId(), assetTagName);
				if(Validator.isNotNull(assetTag)) {
					assetTagIds = ArrayUtil.append(assetTagIds, assetTag.getTagId());
				}
			}
			preferences.setValues("assetTagNames", ParamUtil.getParameterValues(actionRequest, "assetTagNames"));
			// The ids are stored as one comma-merged string in a single-element array, e.g. tags
			// 11 and 15 give the single value "11,15".
			preferences.setValues("assetTagIds", new String [] { StringUtil.merge(assetTagIds) });

			// Vocabularies of the scope group and the company's global group are gathered only to
			// know which per-vocabulary parameter names to read.
			List<AssetVocabulary> vocabularies = new ArrayList<>();
		
			vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(themeDisplay.getScopeGroupId()));
		
			//Global site categories
			Group globalGroup = GroupLocalServiceUtil.getCompanyGroup(themeDisplay.getCompanyId());
			vocabularies.addAll(AssetVocabularyLocalServiceUtil.getGroupVocabularies(globalGroup.getGroupId()));

			String [] importInlineCategories = new String [0];
		
			for(AssetVocabulary assetVocabulary : vocabularies) {
				
				// Reads the parameter "importInlineCategories_<vocabularyId>"; every vocabulary's
				// selections are concatenated into one flat array, so which vocabulary a value
				// came from is not kept.
				String [] vocabularyImportInlineCategories = ParamUtil.getParameterValues(actionRequest, "importInlineCategories_" + assetVocabulary.getVocabularyId());
				
				importInlineCategories = ArrayUtil.append(importInlineCategories, vocabularyImportInlineCategories);
			}

			preferences.setValues("importInlineCategories", importInlineCategories);
		
			// Persists the values set so far; the time-zone values set on this same object further
			// down come after this store call.
			preferences.store();

			// Read with the "preferences--name--" naming that DefaultConfigurationAction handles,
			// so the same form field is both saved as a preference and acted on here.
			boolean defaultCalendarsViewer = ParamUtil.getBoolean(actionRequest, "preferences--" + "defaultCalendarsViewer--");

			/**
			 El viewer por defecto solo se registra en páginas que no sean la primera del sitio web.
			 */
			long defaultPlid = LayoutLocalServiceUtil.getDefaultPlid(themeDisplay.getScopeGroupId());
			// Nothing is removed when the flag is off; earlier mappings stay until a DELETE
			// command clears them.
			if(defaultCalendarsViewer && themeDisplay.getLayout().getPlid() != defaultPlid) {
				_log.debug("Guardamos la relacion de calendarios y en que paginas se encuentran configurados");
				String [] calendarIdsArray = ParamUtil.getParameterValues(actionRequest, "preferences--" + "calendarIds--", new String [0]);
		
				_log.debug("calendarIds: " + StringUtil.merge(calendarIdsArray));

				// Mapping entry that identifies the page and the portlet instance, in the form
				// "<layoutUuid>|<portletId>".
				String value = themeDisplay.getLayout().getUuid() + "|" + portletId;
		
				UnicodeProperties layoutSetTypeSettings = themeDisplay.getLayoutSet().getSettingsProperties();
		
				// For each calendar key: if absent, the entry becomes the sole value; if present
				// without this entry, the entry is appended comma-separated, e.g. "A|p1" plus
				// "B|p2" gives "A|p1,B|p2"; otherwise the value is rewritten unchanged. The
				// presence check is a substring test over the whole stored string.
				for(int i=0; i<calendarIdsArray.length; i++) {
					String key  =  "calendar-" + calendarIdsArray[i];
					
					String values = layoutSetTypeSettings.getProperty(key);
					
					_log.debug("Values para " + key + ": " + values);
					
					String[] valuesArray = null;
					if(Validator.isNotNull(values)) {
						if(!values.contains(value)) {
							valuesArray = StringUtil.split(values);
							valuesArray = ArrayUtil.append(valuesArray, value);
							values = StringUtil.merge(valuesArray);
							_log.debug("Se establece values para " + key + ": " + values);
							layoutSetTypeSettings.setProperty(key, values);
						}
						else {
							_log.debug("Ya hay valores para: " + value + ", se mantienen");
							layoutSetTypeSettings.setProperty(key, values);
						}
					}
					else {
						values = value;
						_log.debug("Se establece values para " + key + ": " + values);
						layoutSetTypeSettings.setProperty(key, values);
					}
				}

				// All keys changed in the loop are persisted in this single call.
				LayoutSetServiceUtil.updateSettings(
					themeDisplay.getScopeGroupId(),
				    themeDisplay.getLayoutSet().isPrivateLayout(),
				   
				    layoutSetTypeSettings.toString());
			}
			
			/**
			 * Stores timeZoneId and usePortalTimeZone also in the
			 * 'com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_' portlet instance
			 * whose instanceId is the same as the one of this portlet.
			 */

			String timeZoneId = ParamUtil.getString(actionRequest, "timeZoneId");
			// Both values are written to this portlet's preferences and to the matching calendar
			// portlet's preferences.
			boolean usePortalTimeZone = ParamUtil.getBoolean(actionRequest, "usePortalTimeZone");
			
			preferences.setValue("timeZoneId", timeZoneId);		
			preferences.setValue("usePortalTimeZone", String.valueOf(usePortalTimeZone));

			long companyId = themeDisplay.getCompanyId();
			// The lookup is layout-scoped: owner id 0, owner type layout and the current plid, so
			// the row is specific to this page.
			long ownerId = 0;
			int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;
			long plid = themeDisplay.getPlid();
			// Takes the text after the last "_INSTANCE_", e.g. a portletId ending in
			// "_INSTANCE_abc" gives "abc" and the target
			// "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_abc".
			String instanceId = StringUtil.extractLast( portletId, "_INSTANCE_");
			String calendarPortletId = "com_liferay_calendar_web_portlet_CalendarPortlet_INSTANCE_" + instanceId;
			
			PortletPreferences portletPreferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId, ownerId, ownerType, plid, calendarPortletId);

			//Si es nulo entonces hay que crearlo en base de datos para poder crear posteriormente la configuración
			if(Validator.isNull(portletPreferences)) {
			
				// The row is created with empty preferences XML and then fetched again, so that
				// the setValue calls below have an object to write to.
				Portlet portlet = PortletLocalServiceUtil.fetchPortletById(companyId, calendarPortletId);
				String defaultPreferences = "<portlet-preferences/>";
				PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid, calendarPortletId, portlet, defaultPreferences);
			
				portletPreferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId, ownerId, ownerType, plid, calendarPortletId);
			}
			
			portletPreferences.setValue("timeZoneId", timeZoneId);		
			portletPreferences.setValue("usePortalTimeZone", String.valueOf(usePortalTimeZone));

			// Persists the copied time-zone values in the calendar portlet's own preferences row.
			portletPreferences.store();
		
			// Applies the generic handling of the remaining "preferences--name--" parameters after
			// the custom steps above.
			super.processAction(portletConfig, actionRequest, actionResponse);
		}
	}
}
