/*
 * Stand-in for VersionUtil of the org.ixvanix.core.gputil library, which can't be had here: a small
 * working replacement written from sbilib's calls.
 */
package org.ixvanix.core.gputil;

public class VersionUtil {

	/**
	 * Compares dotted numbers part by part, a missing part counting as 0: negative when a is below
	 * b, 0 when equal, positive when above. "10.0" is above "9.2".
	 */
	public static int compareVersion(String a, String b) {
		String[] first = a.split("\\.");
		String[] second = b.split("\\.");
		for (int i = 0; i < Math.max(first.length, second.length); i++) {
			int x = i < first.length ? Integer.parseInt(first[i]) : 0;
			int y = i < second.length ? Integer.parseInt(second[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}
}
