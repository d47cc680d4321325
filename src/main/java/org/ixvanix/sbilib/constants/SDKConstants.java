package org.ixvanix.sbilib.constants;

/**
 * Where the SDK is installed. SBIConstants derives all its paths from it.
 */
public class SDKConstants {
	/**
	 * The SDK's folder, named by the system property sdk.installed.path.
	 */
	public static final String SDK_INSTALLED_PATH = System.getProperty("sdk.installed.path");
}
