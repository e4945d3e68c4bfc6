/*
 * Declares a system-scoped configuration grouped under the "Asac" category, with two optional
 * attributes: a switch for a scheduled job, which is off by default, and the job's cron
 * expression. Display names are keys resolved through content/Language.
 */
package as.asac.calendar.suite.web.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

@ExtendedObjectClassDefinition(
		category = "Asac",
		scope = ExtendedObjectClassDefinition.Scope.SYSTEM
)
@Meta.OCD(
		id = "as.asac.calendar.suite.web.configuration.CalendarSuiteConfiguration",
		name = "calendarsuite-configuration-name",
		localization = "content/Language"
)
public interface CalendarSuiteConfiguration {
    @Meta.AD(
            required = false,
			name = "calendarsuite-con-enabled",
            deflt = "false")
    public boolean cronEnabled();

	/**
	 * The default follows the seven-field Quartz layout of seconds, minutes, hours, day of month,
	 * month, day of week and year, so it fires at 03:00:00 every day.
	 */
	@Meta.AD(
			required = false,
			name = "calendarsuite-con-expression",
			deflt = "0 0 3 ? * * *" // 3AM
			)
	public String  cronExpression();
}
