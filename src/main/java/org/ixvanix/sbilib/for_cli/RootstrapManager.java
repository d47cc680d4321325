/*
 * Builds RootstrapData objects from plugin XML files and looks them up. getRootstrapDataList reads
 * every file ending in .xml, in any case, under the plugins folder of the given home. It selects
 * root extension elements whose point is rootstrapDefinition and turns each rootstrap element
 * beneath them into one RootstrapData with its property, toolchain and tool children. The two
 * getRootstrap methods then search that list and return the first match or null.
 */
package org.ixvanix.sbilib.for_cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.ixvanix.core.gputil.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RootstrapManager {
	/**
	 * Returns null when the plugins folder cannot be listed, but an empty list when it holds no
	 * matching files or no definitions.
	 */
	public static List<RootstrapData> getRootstrapDataList(String sbiHomePath) {
		File sbiHomeFile = new File(sbiHomePath, "plugins");
		File[] xmlFiles = sbiHomeFile.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.toLowerCase().endsWith(".xml"));
			}
		});
		// The leading slash matches only an extension element that is the document root.
		String xpath = "/extension[@point='rootstrapDefinition']";
		
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath expr = xpathFactory.newXPath();
		
		if (xmlFiles != null) {
			List<RootstrapData> rootstrapList = new ArrayList<RootstrapData>();
			for (File xmlFile : xmlFiles) {
				try {
					// A file that cannot be opened or whose XPath fails is only skipped.
					Document doc = XMLUtil.readXML(new FileInputStream(xmlFile));
					NodeList nodes = null;
					Object nodeset = null;
					try {
						nodeset = expr.evaluate(xpath, doc, XPathConstants.NODESET);
					} catch (XPathExpressionException e) {
						e.printStackTrace();
						continue;
					}
					if (nodeset != null && nodeset instanceof NodeList) {
						nodes = (NodeList)nodeset;
						int size = nodes.getLength();
						for(int i = 0; i < size; i++) {
							Node node = nodes.item(i);
							if(node instanceof Element) {
								// getElementsByTagName searches all descendants, so rootstrap
								// elements at any depth are found; the same holds below for
								// property, toolchain and tool.
								NodeList rootStraps = ((Element)node).getElementsByTagName("rootstrap");
								NodeList childNodes;
								int elemSize;
								int rootstrapSize = rootStraps.getLength();
								for(int j = 0; j < rootstrapSize; j++) {
									Element element = (Element) rootStraps.item(j);
									String id = element.getAttribute("id");
									String name = element.getAttribute("name");
									String version = element.getAttribute("version");
									String architecture = element.getAttribute("architecture");
									String path = element.getAttribute("path");
									// The version attribute is passed as the platform name, so the
									// platform lookup below compares against it. A missing
									// attribute yields an empty string from getAttribute, not
									// null.
									RootstrapData rootStrapData = new RootstrapData(id, name, version, architecture, path);
									
									// Copying the five attributes into the properties makes them
									// readable through getProperty under the same keys.
									rootStrapData.addProperty("id", id);
									rootStrapData.addProperty("name", name);
									rootStrapData.addProperty("version", version);
									rootStrapData.addProperty("architecture", architecture);
									rootStrapData.addProperty("path", path);
									
									childNodes = element.getElementsByTagName("property");
									elemSize = childNodes.getLength();
									for(int k = 0; k < elemSize; k++) {
										Element propElem = (Element) childNodes.item(k);
										rootStrapData.addProperty(propElem.getAttribute("key"), propElem.getAttribute("value"));
									}
									
									childNodes = element.getElementsByTagName("toolchain");
									elemSize = childNodes.getLength();
									for(int k = 0; k < elemSize; k++) {
										Element propElem = (Element) childNodes.item(k);
										// Boolean.valueOf gives true only for the text true in any
										// case; a missing default attribute, or any other text,
										// gives false.
										rootStrapData.addToolchain(propElem.getAttribute("name"), propElem.getAttribute("version"), Boolean.valueOf(propElem.getAttribute("default")));
									}
									
									childNodes = element.getElementsByTagName("tool");
									elemSize = childNodes.getLength();
									for(int k = 0; k < elemSize; k++) {
										Element propElem = (Element) childNodes.item(k);
										rootStrapData.addTool(propElem.getAttribute("name"), propElem.getAttribute("version"), propElem.getAttribute("path"));
									}
									rootstrapList.add(rootStrapData);
								}
							}
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					continue;
				}
			}
			return rootstrapList;
		}
		return null;
	}
	
	public static RootstrapData getRootstrap(List<RootstrapData> rootstrapList, String rootstrapId) {
		// Matches the id exactly and case-sensitively, and returns the first match in list order.
		// The list itself must not be null.
		if (rootstrapId == null) return null;
		
		for (RootstrapData rootstrap : rootstrapList) {
			if (rootstrapId.equals(rootstrap.getId())) {
				return rootstrap;
			}
		}
		return null;
	}
	
	public static RootstrapData getRootstrap(List<RootstrapData> rootstrapList, String platformName, String architecture) {
		// Both names compare case-insensitively, so x86 matches X86; the first rootstrap matching
		// both wins.
		if (platformName == null || architecture == null) return null;
		
		for (RootstrapData rootstrap : rootstrapList) {
			if (platformName.equalsIgnoreCase(rootstrap.getPlatformName())
					&& architecture.equalsIgnoreCase(rootstrap.getArchitecture())) {
				return rootstrap;
			}
		}
		return null;
	}
}
