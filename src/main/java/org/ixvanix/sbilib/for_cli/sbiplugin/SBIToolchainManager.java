/*
 * Loads toolchain definitions from plugin XML files under an SBI home and picks one by name,
 * architecture or platform version. getToolchainDataList builds SBIToolchainData objects that
 * still hold raw, unexpanded values, and the three lookup methods search that list.
 * getToolchainForPlatform turns a bare gcc or llvm name into a versioned name and hands it to
 * getToolchain. For that lookup to succeed, the list's names must carry the same suffix. All
 * methods are static and share no state.
 */
package org.ixvanix.sbilib.for_cli.sbiplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.ixvanix.core.gputil.OSChecker;
import org.ixvanix.core.gputil.VersionUtil;
import org.ixvanix.core.gputil.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SBIToolchainManager {

    /**
     * Unlike the rootstrap scan, this collects every toolchain element under every
     * toolchainDefinition extension of every file. Returns null only when the plugins folder
     * cannot be listed; an existing folder without XML files gives an empty list.
     */
    public static List<SBIToolchainData> getToolchainDataList(String sbiHomePath) {
        if (OSChecker.isWindows()) {
            sbiHomePath = sbiHomePath.replace("/", "\\");
        }

        File sbiHomeFile = new File(sbiHomePath, "plugins");
        File[] xmlFiles = sbiHomeFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".xml");
            }
        });

        String xpath = "/extension[@point='toolchainDefinition']";

        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath expr = xpathFactory.newXPath();

        if (xmlFiles != null) {
            List<SBIToolchainData> toolchainList = new ArrayList<>();
            for (File xmlFile : xmlFiles) {
                try {
                    Document doc = XMLUtil.readXML(new FileInputStream(xmlFile));

                    NodeList nodes = null;
                    Object nodeset = null;
                    try {
                        // The expression is compiled again for each file, and a failure skips only
                        // that file.
                        nodeset = expr.compile(xpath).evaluate(doc, XPathConstants.NODESET);
                    } catch (XPathExpressionException e) {
                        e.printStackTrace();
                        continue;
                    }

                    if (nodeset != null && nodeset instanceof NodeList) {
                        nodes = (NodeList) nodeset;
                        int size = nodes.getLength();
                        for (int i = 0; i < size; i++) {
                            Node node = nodes.item(i);
                            if (node instanceof Element) {
                                NodeList toolchains = ((Element) node).getElementsByTagName("toolchain");
                                int toolchainSize = toolchains.getLength();
                                for (int j = 0; j < toolchainSize; j++) {
                                    Element element = (Element) toolchains.item(j);
                                    String id = element.getAttribute("id");
                                    String name = element.getAttribute("name");
                                    String version = element.getAttribute("version");
                                    String architecture = element.getAttribute("architecture");
                                    String path = element.getAttribute("path");

                                    SBIToolchainData toolchainData = new SBIToolchainData(id, name, version, architecture, path);

                                    NodeList childNodes = element.getElementsByTagName("property");
                                    int elemSize = childNodes.getLength();
                                    for (int k = 0; k < elemSize; k++) {
                                        Element propElem = (Element) childNodes.item(k);
                                        toolchainData.addProperty(propElem.getAttribute("key"), propElem.getAttribute("value"));
                                    }
                                    childNodes = element.getElementsByTagName("tool");
                                    elemSize = childNodes.getLength();
                                    for (int k = 0; k < elemSize; k++) {
                                        Element propElem = (Element) childNodes.item(k);
                                        toolchainData.addTool(propElem.getAttribute("name"), propElem.getAttribute("version"), propElem.getAttribute("path"));
                                    }
                                    toolchainList.add(toolchainData);
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return toolchainList;
        }

        return null;
    }

    /**
     * Returns the first toolchain whose full name equals toolchainName ignoring case, such as
     * GCC-9.2 against gcc-9.2, and whose architecture SBIArch.isSameArchType accepts. Returns null
     * on a null argument or when nothing matches.
     */
    public static SBIToolchainData getToolchain(final List<SBIToolchainData> toolchainList, final String toolchainName,
            String arch) {
        if (toolchainName == null || arch == null) {
            return null;
        }
        for (SBIToolchainData toolchain : toolchainList) {
            if (toolchainName.equalsIgnoreCase(toolchain.getName())) {
                if (SBIArch.isSameArchType(arch, toolchain.getArchitecture())) {
                    return toolchain;
                }
            }
        }
        return null;
    }

    /**
     * Picks the highest-versioned toolchain with the given base name, splitting each name at
     * hyphens, so gcc-9.2 gives base gcc and version 9.2. The architecture must be equal ignoring
     * case, without the isSameArchType check that getToolchain uses. A matching name must contain
     * a hyphen, because its second token is read as the version. On equal versions the earlier
     * entry is kept, because the test is strictly greater.
     */
    public static SBIToolchainData getLatestToolchain(final List<SBIToolchainData> toolchainList, final String toolchainName,
            String arch) {
        if (toolchainName == null || arch == null) {
            return null;
        }
        String[] toolchainToken;
        SBIToolchainData latestToolchain = null;
        String latestVersion = null;
        for (SBIToolchainData toolchain : toolchainList) {
            toolchainToken = toolchain.getName().split("-");
            if (toolchainName.equalsIgnoreCase(toolchainToken[0])) {
                if (arch.equalsIgnoreCase(toolchain.getArchitecture())) {
                    // The null check on latestToolchain lets the first match win without calling
                    // compareVersion with a null latestVersion.
                    if (latestToolchain == null || VersionUtil.compareVersion(toolchainToken[1], latestVersion) > 0) {
                        latestToolchain = toolchain;
                        latestVersion = toolchainToken[1];
                    }
                }
            }
        }
        return latestToolchain;
    }

    /**
     * Adds a fixed version suffix to gcc or llvm according to platformVersion, then looks up the
     * result with getToolchain. Example: gcc with 4.0 becomes gcc-6.2, and llvm with 2.3.1 becomes
     * llvm-3.7. Other names pass through unchanged. platformVersion must be non-null, since only
     * the name and arch are checked.
     */
    public static SBIToolchainData getToolchainForPlatform(final List<SBIToolchainData> toolchainList, String toolchainName,
            String arch, String platformVersion) {
        if (toolchainName == null || arch == null) {
            return null;
        }

        if (platformVersion.equals("2.4") || platformVersion.equals("2.3.2") || platformVersion.equals("2.3.1")
                || platformVersion.equals("2.3")) {
            if (toolchainName.equalsIgnoreCase("gcc")) {
                // The suffix keeps the caller's case, so GCC becomes GCC-4.9, which getToolchain
                // still matches because it ignores case.
                toolchainName += "-4.9";
            } else if (toolchainName.equalsIgnoreCase("llvm")) {
                toolchainName += "-3.7";
            }
            return SBIToolchainManager.getToolchain(toolchainList, toolchainName, arch);
        } else if (platformVersion.equals("3.0") || platformVersion.equals("4.0") || platformVersion.equals("5.0")
                || platformVersion.equals("5.5")) {

            if (toolchainName.equalsIgnoreCase("gcc")) {
                toolchainName += "-6.2";
            } else if (toolchainName.equalsIgnoreCase("llvm")) {
                toolchainName += "-4.0";
            }
            return SBIToolchainManager.getToolchain(toolchainList, toolchainName, arch);
        }

        // Any version not listed above, including unknown ones, falls through to gcc-9.2 or
        // llvm-10.0.
        if (toolchainName.equalsIgnoreCase("gcc")) {
            toolchainName += "-9.2";
        } else if (toolchainName.equalsIgnoreCase("llvm")) {
            toolchainName += "-10.0";
        }
        return SBIToolchainManager.getToolchain(toolchainList, toolchainName, arch);
    }

}
