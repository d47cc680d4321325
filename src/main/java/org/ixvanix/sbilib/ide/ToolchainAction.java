package org.ixvanix.sbilib.ide;

import java.util.List;

/**
 * A named action of a toolchain: its scripts, run in order.
 */
public class ToolchainAction {
	private final String actionName;
	private final List<ActionScript> scriptActionList;

	public ToolchainAction(String actionName, List<ActionScript> scriptActionList) {
		this.actionName = actionName;
		this.scriptActionList = scriptActionList;
	}

	public String getActionName() {
		return actionName;
	}

	public List<ActionScript> getScriptActionList() {
		return scriptActionList;
	}
}
