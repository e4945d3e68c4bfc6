/*
 * Registers the "Asac" configuration category in the platform section with the home icon, so
 * configurations whose category attribute is "Asac", such as CalendarSuiteConfiguration, are
 * listed under it.
 */
package as.asac.calendar.suite.web.configuration;

import com.liferay.configuration.admin.category.ConfigurationCategory;

import org.osgi.service.component.annotations.Component;

@Component(service = ConfigurationCategory.class)
public class CalendarSuiteConfigurationCategory
		implements ConfigurationCategory {

	@Override
	public String getCategoryIcon() {
		return "home";
	}

	@Override
	public String getCategoryKey() {
		return "Asac";
	}

	@Override
	public String getCategorySection() {
		return "platform";
	}
}
