package org.ixvanix.sbilib.constants;

import org.ixvanix.sbilib.lib.PathUtil;

/**
 * This class for SBI library to refer few path such as action script, plugin.
 */
public class SBIConstants {
	/**
	 * Directory name of SBI library.
	 */
	public static final String SBI_DIR_NAME = "smart-build-interface";
	/**
	 * The path where the SBI bin exists.
	 */
	public static final String SBI_BIN_PATH = getSBIBinPath();
	/**
	 * The path where the plugins_path folder and action scripts exist.
	 */
	public static final String SBI_HOME_PATH = getSBIHomePath();
	/**
	 * Directory name of plugins.
	 */
	public static final String SBI_PLUGIN_DIR_NAME = "plugins";
	/**
	 * The path where plugins exist.
	 */
	public static final String SBI_PLUGIN_PATH = PathUtil.addPath(SBI_HOME_PATH, SBI_PLUGIN_DIR_NAME);
	/**
	 * A temporary path where SBI uses.
	 */
	public static final String SBI_TEMP_PATH = PathUtil.addPath(SBI_HOME_PATH, "tmp");
	
	/**
	 * Bare directory names, not joined to any base path here.
	 */
	public static final String TPK_BUILD_DIR_NAME = ".tpk";
	public static final String TPK_PACKAGING_DIR_NAME = "packaging";
	public static final String EDJE_DIR_NAME = "edje";
	public static final String DEBUG_INFO_DIR_NAME = ".debuginfo";
	
	/**
	 * The name of logging file where debugging, error, general information is
	 * recorded.
	 */
	public static final String SBI_LOG_FILE_NAME = "tpk.log";

	/**
	 * Runs during static initialization. SBI_DIR_NAME is a compile-time constant, so it is already
	 * usable. SDKConstants.SDK_INSTALLED_PATH must be resolved by then. For example, <sdk> gives
	 * <sdk>/tools/smart-build-interface/bin.
	 */
	private static String getSBIBinPath() {
		return PathUtil.addPath(SDKConstants.SDK_INSTALLED_PATH, "tools", SBIConstants.SBI_DIR_NAME, "bin");
	}

	/**
	 * Parent of the bin path, <sdk>/tools/smart-build-interface. SBI_PLUGIN_PATH and SBI_TEMP_PATH
	 * are derived from it.
	 */
	public static String getSBIHomePath() {
		return PathUtil.addPath(SDKConstants.SDK_INSTALLED_PATH, "tools", SBIConstants.SBI_DIR_NAME);
	}
	
}
