package org.ixvanix.sbilib.ide;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables handed to an action's script, shared by every caller.
 */
public class PluginEnvironmentVariable {
	private static final Map<String, String> envVars = new HashMap<String, String>();

	/**
	 * A null value overwrites the name, so the script no longer sees it.
	 */
	public static synchronized void setEnvVar(String name, String value) {
		envVars.put(name, value);
	}

	public static synchronized void clear() {
		envVars.clear();
	}

	/**
	 * The variables set to a non-null value.
	 */
	public static synchronized Map<String, String> getEnvVars() {
		Map<String, String> vars = new HashMap<String, String>();
		envVars.forEach((name, value) -> {
			if (value != null) {
				vars.put(name, value);
			}
		});
		return vars;
	}
}
