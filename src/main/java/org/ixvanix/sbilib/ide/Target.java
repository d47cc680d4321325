/*
 * Reads a target's rootstrap and toolchain ids from the plugin's attributes. A missing attribute
 * reads as null.
 */
package org.ixvanix.sbilib.ide;

import java.io.File;

import org.w3c.dom.Element;

/**
 * A target plugin: <target id rootstrap toolchain/>.
 */
public class Target extends Plugin {

	public Target(File file, Element element) {
		super(file, element);
	}

	public String getRootstrapId() {
		return getInfo().getProperty("rootstrap");
	}

	public String getToolchainId() {
		return getInfo().getProperty("toolchain");
	}
}
