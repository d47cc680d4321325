package org.ixvanix.sbilib.ide;

import java.io.File;
import java.util.Properties;

import org.ixvanix.core.gputil.XMLUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One plugin file: the definition element under its <extension>, read into the element's
 * attributes and its <property key value> entries.
 */
public class Plugin {
	private final File file;
	private final Properties info = new Properties();

	public Plugin(File file, Element element) {
		this.file = file;
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			info.setProperty(attribute.getNodeName(), attribute.getNodeValue());
		}
		for (Element property : XMLUtil.getElementsByTag(element, "property")) {
			info.setProperty(property.getAttribute("key"), property.getAttribute("value"));
		}
	}

	public File getFile() {
		return file;
	}

	public String getId() {
		return info.getProperty("id");
	}

	public Properties getInfo() {
		return info;
	}
}
