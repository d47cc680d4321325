/*
 * Stand-in for OSChecker of the org.ixvanix.core.gputil library, which can't be had here: a small
 * working replacement written from sbilib's calls.
 */
package org.ixvanix.core.gputil;

public class OSChecker {
	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}
}
