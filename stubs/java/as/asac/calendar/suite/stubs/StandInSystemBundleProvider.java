/**
 * Stand-in for Liferay Portal, the host that loads this module: the portal's OSGi framework is an
 * Apache Felix framework started here, whose system bundle holds the services that Liferay's
 * service trackers look up.
 */
package as.asac.calendar.suite.stubs;

import com.liferay.portal.kernel.module.util.SystemBundleProvider;

import java.io.IOException;

import java.nio.file.Files;

import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public class StandInSystemBundleProvider implements SystemBundleProvider {

	@Override
	public Bundle getSystemBundle() {
		return _felix;
	}

	@Override
	public int order() {
		return Integer.MAX_VALUE;
	}

	private static final Felix _felix;

	static {
		try {
			Map<String, Object> configuration = new HashMap<>();

			configuration.put(
				Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory(
					"felix"
				).toString());
			configuration.put(
				Constants.FRAMEWORK_STORAGE_CLEAN,
				Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

			// The framework's URL handlers need reflective access that this JDK refuses.
			configuration.put("felix.service.urlhandlers", "false");

			_felix = new Felix(configuration);

			_felix.start();
		}
		catch (BundleException | IOException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

}
