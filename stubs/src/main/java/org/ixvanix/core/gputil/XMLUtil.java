/*
 * Stand-in for XMLUtil of the org.ixvanix.core.gputil library, which can't be had here: a small
 * working replacement written from sbilib's calls, on the JDK's DOM and XPath.
 */
package org.ixvanix.core.gputil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtil {

	/**
	 * Null when the file can't be read or parsed.
	 */
	public static Document readXML(File file) {
		try (InputStream input = new FileInputStream(file)) {
			return readXML(input);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Null when the stream can't be read or parsed.
	 */
	public static Document readXML(InputStream input) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first node the expression selects, or null.
	 */
	public static Node getDOMNode(Document doc, String xpath) {
		try {
			return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The text of the first node the expression selects, or null.
	 */
	public static String getDOMValue(Document doc, String xpath) {
		Node node = getDOMNode(doc, xpath);
		return node == null ? null : node.getTextContent();
	}

	/**
	 * The element's descendants of that name, in document order.
	 */
	public static List<Element> getElementsByTag(Element element, String tag) {
		List<Element> elements = new ArrayList<>();
		NodeList nodes = element.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}
}
