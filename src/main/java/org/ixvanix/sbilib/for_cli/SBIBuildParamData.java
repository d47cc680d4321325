package org.ixvanix.sbilib.for_cli;

import java.util.HashMap;
import java.util.Map;

/**
 * Named build parameters and system variables. A value is a String or a List<String>.
 */
public class SBIBuildParamData {
	private Map<String, Object> properties = new HashMap<String, Object>();

	public void putProperty(String key, Object value) {
		properties.put(key, value);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}
}
