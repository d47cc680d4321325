/*
 * Stand-in for MarkupUtil of the org.ixvanix.core.gputil library, which can't be had here: a small
 * working replacement written from sbilib's calls. JavaScript is evaluated by Nashorn.
 */
package org.ixvanix.core.gputil;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * A markup is #{expression}. Each one is handed to the runners in order and replaced by the first
 * non-null answer; with no answer it stays as written.
 */
public class MarkupUtil {
	private static final String START = "#{";

	/**
	 * Answers one markup expression, or null when it has no answer.
	 */
	public interface Runner {
		public String run(String expression);
	}

	public static String processDefaultMarkup(String src) {
		return processDefaultMarkup2(src, new Runner[0]);
	}

	public static String processDefaultMarkup2(String src, Runner[] runners) {
		if (src == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		int from = 0;
		int begin;
		while ((begin = src.indexOf(START, from)) >= 0) {
			// Braces inside the expression are balanced, so #{f({a: 1})} is one markup.
			int close = begin + START.length();
			for (int depth = 1; close < src.length(); close++) {
				char c = src.charAt(close);
				depth += c == '{' ? 1 : c == '}' ? -1 : 0;
				if (depth == 0) {
					break;
				}
			}
			if (close >= src.length()) {
				break;
			}
			String value = null;
			for (int i = 0; i < runners.length && value == null; i++) {
				value = runners[i].run(src.substring(begin + START.length(), close));
			}
			result.append(src, from, begin).append(value == null ? src.substring(begin, close + 1) : value);
			from = close + 1;
		}
		return result.append(src.substring(from)).toString();
	}

	/**
	 * Evaluates the script once, then answers each markup with the string value of its expression,
	 * so the script's functions can be called from markup. An expression that fails or gives
	 * undefined or null has no answer.
	 */
	public static Runner getJavaScriptMarkupRunner(String script) {
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
		try {
			engine.eval(script);
		} catch (ScriptException e) {
			throw new IllegalArgumentException(e);
		}
		return expression -> {
			try {
				Object value = engine.eval(expression);
				return value == null ? null : String.valueOf(value);
			} catch (ScriptException e) {
				return null;
			}
		};
	}
}
