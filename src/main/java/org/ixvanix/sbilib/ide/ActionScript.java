package org.ixvanix.sbilib.ide;

import java.util.List;

/**
 * Shell scripts and the arguments each of them is run with.
 */
public class ActionScript {
	private final List<String> scriptList;
	private final List<String> arguments;

	public ActionScript(List<String> scriptList, List<String> arguments) {
		this.scriptList = scriptList;
		this.arguments = arguments;
	}

	public List<String> getScriptList() {
		return scriptList;
	}

	public List<String> getArguments() {
		return arguments;
	}
}
