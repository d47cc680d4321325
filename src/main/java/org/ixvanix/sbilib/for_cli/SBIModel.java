/*
 * Holds a build model's actions keyed by name, along with one SBIMacro created together with the
 * model.
 */
package org.ixvanix.sbilib.for_cli;

import java.util.HashMap;
import java.util.Map;

public class SBIModel {
	private Map<String, SBIAction> actions = new HashMap<String, SBIAction>();
	private SBIMacro sbiMacro = new SBIMacro();
	
	public SBIModel() {
	}
	
	public SBIMacro getMacro() {
		return sbiMacro;
	}
	
	public Map<String, SBIAction> getActions() {
		return actions;
	}
}
