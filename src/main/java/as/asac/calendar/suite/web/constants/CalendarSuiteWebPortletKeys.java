/*
 * Holds shared string constants: the suite portlet name, attribute and data keys, display mode
 * identifiers, the JSP path of each display, and copies of the configuration identifiers.
 */
package as.asac.calendar.suite.web.constants;

public class CalendarSuiteWebPortletKeys {

	/**
	 * Same value as the javax.portlet.name the layout listener binds to; the two must stay
	 * identical for the listener to receive events.
	 */
	public static final String CALENDARSUITE = "as_asac_calendar_suite_CalendarSuitePortlet";
	
	public static final String CALENDAR_BOOKING = "CALENDAR_BOOKING";
	
	public static final String CALENDAR_RESOURCE = "CALENDAR_RESOURCE";
	
	public static final String CALENDAR_DATA_DOCUMENTS = "documents";

	public static final String CALENDAR_DATA_GALLERY = "gallery";
	
	public static final String DISPLAY_LIST = "display-list";
	
	public static final String DISPLAY_AUI_CALENDAR = "display-aui-calendar";
		
	public static final String DISPLAY_MONTH = "display-month";

	public static final String DISPLAY_CALENDAR = "display-calendar";
	
	public static final String DISPLAY_WEEK = "display-week";

	public static final String DISPLAY_DAY = "display-day";

	public static final String DISPLAY_YEAR = "display-year";
	
	public static final String DISPLAY_DETAIL = "detail";
	
	public static final String FIRST_DAY_OF_WEEK = "firstDayOfWeek";
	
	/**
	 * Each display mode has its JSP path here, so moving a JSP means updating the matching
	 * constant.
	 */
	public static final String WEEK_JSP = "/html/suite/displays/week.jsp";
	
	public static final String DETAIL_JSP = "/html/suite/displays/detail.jsp";
	public static final String DETAIL_SERVICE_JSP = "/html/suite/displays/detail-service.jsp";
	
	public static final String LIST_JSP = "/html/suite/displays/list.jsp";
	
	public static final String DAY_JSP = "/html/suite/displays/day.jsp";

	public static final String MONTH_JSP = "/html/suite/displays/month.jsp";
	
	public static final String YEAR_JSP = "/html/suite/displays/year.jsp";
	
	public static final String PUBLIC_TIME_PARAM = "PUBLIC-TIME-PARAM";
	
	public static final String CALENDAR = "calendarportlet";
	
	public static final String CALENDAR_DISPLAY_CONTEXT = "CALENDAR_DISPLAY_CONTEXT";

	/**
	 * These five values repeat literals that CalendarSuiteConfiguration and
	 * CalendarSuiteConfigurationCategory spell out directly in annotations and overrides. Editing
	 * one side without the other separates the configuration from its category.
	 */
	public static final String CALENDARSUITE_CONFIGURATION_ID = "as.asac.calendar.suite.web.configuration.CalendarSuiteConfiguration";
	public static final String CALENDARSUITE_CONFIGURATION_NAME = "calendarsuite-configuration-name";
	public static final String CALENDARSUITE_CONFIGURATION_CATEGORY_ICON = "home";
	public static final String CALENDARSUITE_CONFIGURATION_CATEGORY_SECTION = "platform";
	public static final String CALENDARSUITE_CONFIGURATION_CATEGORY_KEY = "Asac";

}
