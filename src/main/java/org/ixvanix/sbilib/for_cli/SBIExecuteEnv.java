package org.ixvanix.sbilib.for_cli;

/**
 * One environment entry of an execute. A name starting or ending with + prepends or appends to
 * the current value; attrs are applied in order; an entry whose require expands to blank is
 * skipped.
 */
public class SBIExecuteEnv {
	private String name;
	private String value;
	private String separator;
	public String[] attrs;
	private String require;

	public SBIExecuteEnv(String name, String value, String separator, String[] attrs, String require) {
		this.name = name;
		this.value = value;
		this.separator = separator;
		this.attrs = attrs;
		this.require = require;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getSeparator() {
		return separator;
	}

	public String getRequire() {
		return require;
	}

	public boolean containAttr(String attr) {
		if (attrs != null) {
			for (String a : attrs) {
				if (a.equals(attr)) {
					return true;
				}
			}
		}
		return false;
	}
}
