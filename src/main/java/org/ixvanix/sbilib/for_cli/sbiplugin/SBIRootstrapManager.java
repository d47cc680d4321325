/*
 * Reads rootstrap and package descriptions from XML files under an SBI home and turns them into
 * lookup data and build parameters. getRootstrapDataList scans the plugins folder and hands each
 * .xml file to getRootstrapData, which builds one RootstrapData from an extension whose point is
 * rootstrapDefinition. The two getRootstrap overloads then search that list, one by id and one by
 * platform and architecture. getFrameworkDataList looks at the sibling package-info files of one
 * info XML. getRootstrapParam turns a PackageInfo file into include paths, library paths and
 * library names merged into a caller's map; every method is static and the class keeps no state.
 */
package org.ixvanix.sbilib.for_cli.sbiplugin;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.ixvanix.core.gputil.OSChecker;
import org.ixvanix.core.gputil.XMLUtil;
import org.ixvanix.sbilib.for_cli.RootstrapData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SBIRootstrapManager {

    /**
     * Collects rootstrap definitions from every .xml file directly inside sbiHomePath/plugins.
     * Returns null, not an empty list, when the folder has no such files or cannot be listed.
     * Files that yield no rootstrap are skipped, so the returned list can still be empty.
     */
    public static List<RootstrapData> getRootstrapDataList(String sbiHomePath) {
        // On Windows, forward slashes are turned into backslashes before the path is used.
        if (OSChecker.isWindows()) {
            sbiHomePath = sbiHomePath.replace("/", "\\");
        }
        File sbiHomeFile = new File(sbiHomePath, "plugins");
        File[] xmlFiles = sbiHomeFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix test ignores case, so a file named A.XML also passes.
                return name.toLowerCase().endsWith(".xml");
            }
        });
        if (xmlFiles == null || xmlFiles.length == 0) {
            return null;
        }

        List<RootstrapData> rootstrapList = new ArrayList<>();
        for (File xmlFile : xmlFiles) {
            RootstrapData rootstrapData = getRootstrapData(xmlFile);
            if (rootstrapData != null) {
                rootstrapList.add(rootstrapData);
            }
        }
        return rootstrapList;
    }

    /**
     * Parses one plugin XML and returns a RootstrapData for the first rootstrap element found
     * under a root extension element whose point is rootstrapDefinition. Returns null when the
     * file has none, or when reading or evaluating it throws anything, since every exception is
     * caught.
     */
    public static RootstrapData getRootstrapData(File xmlFile) {
        String xpath = "/extension[@point='rootstrapDefinition']";

        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath expr = xpathFactory.newXPath();

        try {
            Document doc = XMLUtil.readXML(xmlFile);
            Object nodeset = expr.evaluate(xpath, doc, XPathConstants.NODESET);
            if (nodeset != null && nodeset instanceof NodeList) {
                NodeList nodes = (NodeList) nodeset;
                int size = nodes.getLength();
                for (int i = 0; i < size; i++) {
                    Node node = nodes.item(i);
                    if (node instanceof Element) {
                        // getElementsByTagName searches all descendants, not just direct children,
                        // in document order.
                        NodeList rootStraps = ((Element) node).getElementsByTagName("rootstrap");
                        int rootstrapSize = rootStraps.getLength();
                        for (int j = 0; j < rootstrapSize; j++) {
                            Element element = (Element) rootStraps.item(j);
                            String id = element.getAttribute("id");
                            String name = element.getAttribute("name");
                            String version = element.getAttribute("version");
                            String architecture = element.getAttribute("architecture");
                            String path = element.getAttribute("path");

                            // The five core attributes are also stored as properties, so they can
                            // be read through the same key-value lookup as the property children;
                            // a missing attribute reads as an empty string.
                            RootstrapData rootStrapData = new RootstrapData(id, name, version, architecture, path);
                            rootStrapData.addProperty("id", id);
                            rootStrapData.addProperty("name", name);
                            rootStrapData.addProperty("version", version);
                            rootStrapData.addProperty("architecture", architecture);
                            rootStrapData.addProperty("path", path);

                            NodeList childNodes = element.getElementsByTagName("property");
                            int elemSize = childNodes.getLength();
                            for (int k = 0; k < elemSize; k++) {
                                Element propElem = (Element) childNodes.item(k);
                                rootStrapData.addProperty(propElem.getAttribute("key"), propElem.getAttribute("value"));
                            }
                            childNodes = element.getElementsByTagName("toolchain");
                            elemSize = childNodes.getLength();
                            for (int k = 0; k < elemSize; k++) {
                                Element propElem = (Element) childNodes.item(k);
                                // The default flag is true only for the text true in any letter
                                // case; an absent or other value gives false.
                                rootStrapData.addToolchain(propElem.getAttribute("name"), propElem.getAttribute("version"), Boolean.valueOf(propElem.getAttribute("default")));
                            }
                            childNodes = element.getElementsByTagName("tool");
                            elemSize = childNodes.getLength();
                            for (int k = 0; k < elemSize; k++) {
                                Element propElem = (Element) childNodes.item(k);
                                rootStrapData.addTool(propElem.getAttribute("name"), propElem.getAttribute("version"), propElem.getAttribute("path"));
                            }
                            // Returning here means later rootstrap elements in the same file, and
                            // later extension elements, are not read.
                            return rootStrapData;
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Lists the packages that belong to one rootstrap by scanning every .xml file in the directory
     * holding infoXml. A file is kept when it is infoXml itself, matched by file name, or when its
     * PackageInfo base_id equals rootstrapId. Files without a PackageInfo root or a DevPackage
     * child are skipped. Returns null when infoXml has no parent, the directory has no .xml files,
     * or any file throws while being read; that null discards the entries found so far.
     */
    public static List<SBIFrameworkData> getFrameworkDataList(File infoXml, String rootstrapId) {

        List<SBIFrameworkData> frameworkList = new ArrayList<>();
        File infoDir = infoXml.getParentFile();
        if (infoDir == null) {
            return null;
        }

        File[] infoFiles = infoDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".xml");
            }
        });

        if (infoFiles == null || infoFiles.length == 0) {
            return null;
        }

        for (File info : infoFiles) {

            try {
                Document doc = XMLUtil.readXML(info);
                if (doc == null) {
                    continue;
                }

                Node packageInfoNode = XMLUtil.getDOMNode(doc, "/PackageInfo");
                if (packageInfoNode == null) {
                    continue;
                }
                Element packageInfoElement = (Element) packageInfoNode;
                String id = packageInfoElement.getAttribute("id");
                String path = packageInfoElement.getAttribute("path");
                String baseId = packageInfoElement.getAttribute("base_id");

                Node devPackageNode = XMLUtil.getDOMNode(doc, "/PackageInfo/DevPackage");
                if (devPackageNode == null) {
                    continue;
                }
                Element devPackageElement = (Element) devPackageNode;

                String name = devPackageElement.getAttribute("name");
                // Only the exact lower-case text true sets these flags; an absent attribute reads
                // as an empty string and gives false.
                boolean isFramework = devPackageElement.getAttribute("is_framework").equals("true");
                boolean isVirtual = devPackageElement.getAttribute("is_virtual").equals("true");
                String description = XMLUtil.getDOMValue(doc, "/PackageInfo/DevPackage/description");

                // base_id reads as an empty string when absent, so a package without it is kept
                // only if it is infoXml itself or rootstrapId is empty.
                if (infoXml.getName().equals(info.getName()) || baseId.equals(rootstrapId)) {
                    SBIFrameworkData framework = new SBIFrameworkData(info.getAbsolutePath(), name);
                    // A non-empty base_id marks the package as an add-on; otherwise setType is not
                    // called.
                    if (baseId != null && !baseId.isEmpty()) {
                        framework.setType("add-on");
                    }
                    if (path != null && !path.isEmpty()) {
                        framework.setPath(path);
                    }
                    if (description != null && !description.isEmpty()) {
                        framework.setDescription(description);
                    }
                    frameworkList.add(framework);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return frameworkList;
    }

    /**
     * Linear search by exact, case-sensitive id. A null id returns null without touching the list,
     * and when ids repeat the first match wins.
     */
    public static RootstrapData getRootstrap(final List<RootstrapData> rootstrapList, final String rootstrapId) {
        if (rootstrapId == null) {
            return null;
        }
        for (RootstrapData rootstrap : rootstrapList) {
            if (rootstrapId.equals(rootstrap.getId())) {
                return rootstrap;
            }
        }
        return null;
    }

    /**
     * Returns the first rootstrap whose platform name equals platformName exactly and whose
     * architecture SBIArch.isSameArchType accepts against the requested one. Returns null when
     * either argument is null or nothing matches.
     */
    public static RootstrapData getRootstrap(final List<RootstrapData> rootstrapList, final String platformName,
            String architecture) {
        if (platformName == null || architecture == null) {
            return null;
        }
        for (RootstrapData rootstrap : rootstrapList) {
            if (platformName.equals(rootstrap.getPlatformName())) {
                if (SBIArch.isSameArchType(architecture, rootstrap.getArchitecture())) {
                    return rootstrap;
                }
            }
        }
        return null;
    }

    /**
     * Reads a PackageInfo XML and appends its include paths, library paths and library names to
     * param under the keys include_path, library_path and library. A null param is replaced by a
     * new map. Returns null if the file cannot be parsed, lacks a PackageInfo root, or the XPath
     * fails.
     */
    public static Map<String, List<String>> getRootstrapParam(Map<String, List<String>> param, String rootStrapPath, String xmlPath) {
        Document doc = XMLUtil.readXML(new File(xmlPath));
        if (doc == null) {
            return null;
        }
        Node packageInfoNode = XMLUtil.getDOMNode(doc, "/PackageInfo");
        if (packageInfoNode == null) {
            return null;
        }

        Element packageInfoElement = (Element) packageInfoNode;
        String rootFolder = packageInfoElement.getAttribute("path");
        // An empty path attribute means the caller's rootStrapPath is the root. Otherwise path is
        // taken relative to the parent of the folder holding xmlPath. Example: xmlPath
        // /sdk/rs/info/a.xml with path core gives /sdk/rs/info/.. plus /core, which normalizes to
        // /sdk/rs/core.
        if (rootFolder.isEmpty()) {
            rootFolder = rootStrapPath;
        } else {
            rootFolder = Paths.get(xmlPath).resolveSibling("..") + File.separator + rootFolder;
        }

        rootFolder = Paths.get(rootFolder).normalize().toString();

        // Separators become forward slashes, so the joined paths below look the same on every OS.
        rootFolder = rootFolder.replace("\\", "/");

        String xpath = "/PackageInfo/DevPackage";
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath expr = xpathFactory.newXPath();
        NodeList nodes = null;
        Object nodeset = null;
        try {
            nodeset = expr.evaluate(xpath, doc, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            return null;
        }
        List<String> includePaths = new ArrayList<>();
        List<String> libraryPaths = new ArrayList<>();
        List<String> libraries = new ArrayList<>();
        if (param == null) {
            param = new HashMap<>();
        }

        if (nodeset instanceof NodeList) {
            nodes = (NodeList) nodeset;
            int size = nodes.getLength();
            for (int i = 0; i < size; i++) {
                Node node = nodes.item(i);
                if (node instanceof Element) {
                    List<Element> itemElems = XMLUtil.getElementsByTag((Element) node, "include_path");
                    for (Element elm : itemElems) {
                        // No separator is inserted, so the element text is appended directly after
                        // the root folder exactly as written.
                        includePaths.add(rootFolder + elm.getTextContent());
                    }
                    itemElems = XMLUtil.getElementsByTag((Element) node, "library_path");
                    for (Element elm : itemElems) {
                        libraryPaths.add(rootFolder + elm.getTextContent());
                    }
                    itemElems = XMLUtil.getElementsByTag((Element) node, "library");
                    for (Element elm : itemElems) {
                        String txt = elm.getTextContent();
                        // Library file names are reduced to link names: libfoo.so has length 9,
                        // and substring(3, 6) gives foo; libbar.a likewise gives bar. Names
                        // without the lib prefix, or with any other suffix such as libz.so.1, are
                        // dropped.
                        if (txt.startsWith("lib")) {
                            if (txt.endsWith(".so")) {
                                libraries.add(txt.substring(3, txt.length() - 3)); // remove lib
                                                                                   // and .so
                            } else if (txt.endsWith(".a")) {
                                libraries.add(txt.substring(3, txt.length() - 2)); // remove lib
                                                                                   // and .a
                            }
                        }
                    }
                }
            }
        }
        if (!includePaths.isEmpty()) {
            // When the key is absent, merge stores the new list itself; otherwise it appends into
            // the list already in the map, so that existing list must be mutable.
            param.merge("include_path", includePaths, (existing, added) -> {
                existing.addAll(added);
                return existing;
            });
        }

        // library_path is always written, with /usr/lib used when the file lists none, so the key
        // is present after every successful call.
        if (libraryPaths.isEmpty()) {
            libraryPaths.add("/usr/lib");
        }
        param.merge("library_path", libraryPaths, (existing, added) -> {
            existing.addAll(added);
            return existing;
        });

        if (!libraries.isEmpty()) {
            param.merge("library", libraries, (existing, added) -> {
                existing.addAll(added);
                return existing;
            });
        }

        return param;
    }

}
