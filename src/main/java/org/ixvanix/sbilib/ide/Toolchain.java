/*
 * Extends a plugin with the actions listed under its definition element. The constructor builds
 * one ToolchainAction per action element, holding one ActionScript per actionScript element. Each
 * ActionScript's scripts and arguments are the text contents of the matching elements, in the
 * order XMLUtil.getElementsByTag returns them. getActionByName later picks the first action with
 * that name.
 */
package org.ixvanix.sbilib.ide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvanix.core.gputil.XMLUtil;
import org.w3c.dom.Element;

/**
 * A toolchain plugin with its actions:
 * <action name><actionScript><script/><argument/></actionScript></action>.
 */
public class Toolchain extends Plugin {
	private final List<ToolchainAction> actions = new ArrayList<ToolchainAction>();

	public Toolchain(File file, Element element) {
		super(file, element);
		for (Element action : XMLUtil.getElementsByTag(element, "action")) {
			List<ActionScript> scripts = new ArrayList<ActionScript>();
			for (Element actionScript : XMLUtil.getElementsByTag(action, "actionScript")) {
				scripts.add(new ActionScript(getTexts(actionScript, "script"), getTexts(actionScript, "argument")));
			}
			// An action element without a name attribute gets the empty string as its name, as DOM
			// getAttribute gives.
			actions.add(new ToolchainAction(action.getAttribute("name"), scripts));
		}
	}

	/**
	 * Returns each matching element's text content in the order found. An element with no text
	 * gives an empty string.
	 */
	private static List<String> getTexts(Element element, String tag) {
		List<String> texts = new ArrayList<String>();
		for (Element child : XMLUtil.getElementsByTag(element, tag)) {
			texts.add(child.getTextContent());
		}
		return texts;
	}

	/**
	 * The first action with that name, or null.
	 */
	public ToolchainAction getActionByName(String name) {
		for (ToolchainAction action : actions) {
			if (action.getActionName().equals(name)) {
				return action;
			}
		}
		return null;
	}

	public ToolchainAction getMakeAction() {
		return getActionByName("make");
	}

	public ToolchainAction getDebugAction() {
		return getActionByName("debug");
	}

	public ToolchainAction getKillAction() {
		return getActionByName("kill");
	}
}
