package org.ixvanix.sbilib.lib;

import java.io.File;

public class PathUtil {

	/**
	 * Joins the parts with the file separator. For example, "sdk", "tools" gives "sdk/tools".
	 */
	public static String addPath(String... parts) {
		return String.join(File.separator, parts);
	}
}
