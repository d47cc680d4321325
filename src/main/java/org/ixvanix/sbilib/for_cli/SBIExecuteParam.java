/*
 * One named command-line parameter whose values are expanded through a given SBIMacro and gated by
 * an optional require expression.
 */
package org.ixvanix.sbilib.for_cli;

import java.util.ArrayList;
import java.util.List;

public class SBIExecuteParam {
	public String name;
	public String[] params;
	public String require;
	
	public SBIExecuteParam(String name, String[] params, String require) {
		this.name = name;
		this.params = params;
		this.require = require;
	}
	
	/**
	 * Returns null when require resolves blank or when no value stays non-blank after expansion,
	 * so callers skip it; otherwise returns the kept values in order.
	 */
	public String[] getFullParam(SBIMacro sbiMacro) {
		if (require != null && !require.isEmpty()) {
			String value = sbiMacro.processValue(require);
			if (value == null || value.trim().isEmpty()) {
				return null;
			}
		}
		
		List<String> fullParam = new ArrayList<String>();
		for (String p : params) {
			String value = sbiMacro.processValue(p);
			if (!value.isEmpty() && !value.trim().isEmpty()) {
				fullParam.add(value);
			}
		}
		
		if (!fullParam.isEmpty()) {
			return fullParam.toArray(new String[fullParam.size()]);
		}
		return null;
	}
}
