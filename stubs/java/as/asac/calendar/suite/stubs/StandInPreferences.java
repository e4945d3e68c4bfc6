/**
 * Stand-in for Liferay Portal, the host that loads this module: a portlet's preferences, held in
 * memory. Changes become the stored values on store(), as the portal's do.
 */
package as.asac.calendar.suite.stubs;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.portlet.PortletPreferences;

public class StandInPreferences implements PortletPreferences {

	/**
	 * A working copy of the stored values, which store() writes back.
	 */
	public StandInPreferences(Map<String, String[]> stored) {
		_stored = stored;
		_values = new LinkedHashMap<>(stored);
	}

	@Override
	public Map<String, String[]> getMap() {
		return Collections.unmodifiableMap(_values);
	}

	@Override
	public Enumeration<String> getNames() {
		return Collections.enumeration(_values.keySet());
	}

	@Override
	public String getValue(String key, String def) {
		String[] values = _values.get(key);

		if ((values == null) || (values.length == 0)) {
			return def;
		}

		return values[0];
	}

	@Override
	public String[] getValues(String key, String[] def) {
		String[] values = _values.get(key);

		if (values == null) {
			return def;
		}

		return values.clone();
	}

	@Override
	public boolean isReadOnly(String key) {
		return false;
	}

	@Override
	public void reset(String key) {
		_values.remove(key);
	}

	@Override
	public void setValue(String key, String value) {
		_values.put(key, new String[] {value});
	}

	@Override
	public void setValues(String key, String... values) {
		_values.put(key, (values == null) ? null : values.clone());
	}

	@Override
	public void store() {
		_stored.clear();
		_stored.putAll(_values);
	}

	private final Map<String, String[]> _stored;
	private final Map<String, String[]> _values;

}
