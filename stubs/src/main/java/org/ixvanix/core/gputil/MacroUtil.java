/*
 * Stand-in for MacroUtil of the org.ixvanix.core.gputil library, which can't be had here: a small
 * working replacement written from sbilib's calls.
 */
package org.ixvanix.core.gputil;

import java.util.Map;

/**
 * Replaces each ${name} (or start + name + end) with its value. A name with no value becomes
 * empty; null in gives null out.
 */
public class MacroUtil {
	private static final String START = "${";
	private static final String END = "}";

	/**
	 * Answers one macro name, or null when it has no value.
	 */
	public interface Runner {
		public String run(String name);
	}

	public static String processMacro(String src, Map<String, String> macros) {
		return processMacro(src, macros, START, END);
	}

	public static String processMacro(String src, Map<String, String> macros, String start, String end) {
		return processMacro(src, name -> macros.get(name), start, end);
	}

	public static String processMacro(String src, Runner runner) {
		return processMacro(src, runner, START, END);
	}

	private static String processMacro(String src, Runner runner, String start, String end) {
		if (src == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int from = 0;
		int begin;
		while ((begin = src.indexOf(start, from)) >= 0) {
			int close = src.indexOf(end, begin + start.length());
			if (close < 0) {
				break;
			}
			String value = runner.run(src.substring(begin + start.length(), close));
			result.append(src, from, begin).append(value == null ? "" : value);
			from = close + end.length();
		}
		return result.append(src.substring(from)).toString();
	}
}
