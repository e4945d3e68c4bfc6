/**
 * Stand-in for Liferay Portal, the host that loads this module: the class loader of a bundle, for
 * the classes whose bundle is looked up (the Dispatch executor's base class opens its service
 * trackers with the bundle of the Dispatch services). Every other class comes from the class
 * path.
 */
package as.asac.calendar.suite.stubs;

import com.liferay.portal.kernel.module.util.SystemBundleUtil;

import java.io.IOException;
import java.io.InputStream;

import java.util.Set;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleReference;

public class StandInBundleClassLoader
	extends ClassLoader implements BundleReference {

	public StandInBundleClassLoader() {
		super(StandInBundleClassLoader.class.getClassLoader());
	}

	@Override
	public Bundle getBundle() {
		return SystemBundleUtil.getBundleContext(
		).getBundle();
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve)
		throws ClassNotFoundException {

		if (!_BUNDLE_CLASS_NAMES.contains(name)) {
			return super.loadClass(name, resolve);
		}

		synchronized (getClassLoadingLock(name)) {
			Class<?> loadedClass = findLoadedClass(name);

			if (loadedClass != null) {
				return loadedClass;
			}

			try (InputStream inputStream = getParent().getResourceAsStream(
					name.replace('.', '/') + ".class")) {

				byte[] bytes = inputStream.readAllBytes();

				return defineClass(name, bytes, 0, bytes.length);
			}
			catch (IOException ioException) {
				throw new ClassNotFoundException(name, ioException);
			}
		}
	}

	private static final Set<String> _BUNDLE_CLASS_NAMES = Set.of(
		"as.asac.calendar.suite.web.scheduler.CalendarSuiteHistoryTaskExecutor",
		"com.liferay.dispatch.executor.BaseDispatchTaskExecutor",
		"com.liferay.dispatch.service.DispatchLogLocalService",
		"com.liferay.dispatch.service.DispatchTriggerLocalService");

}
