/*
 * Finds, creates and deletes the XML plugin files that describe rootstraps, toolchains and
 * targets. Every lookup goes through readPlugins, which lists the plugin folder again and parses
 * each file, so nothing is cached and changes on disk show up on the next call. findPlugin then
 * takes the first plugin with the id, in file name order. createTarget and removeTarget change the
 * folder directly, so a later list or lookup reflects them at once.
 */
package org.ixvanix.sbilib.ide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ixvanix.core.gputil.XMLUtil;
import org.ixvanix.sbilib.SBI;
import org.ixvanix.sbilib.constants.SBIConstants;
import org.ixvanix.sbilib.exception.SBIException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the plugin files, SBIConstants.SBI_PLUGIN_PATH/*.xml, one plugin a file, afresh on every
 * call. The root element <extension point="..."> says the plugin's kind.
 */
public class PluginManager {
	/**
	 * These point values sort the one shared folder into kinds. createTarget writes POINT_TARGET,
	 * so its files are read back as targets.
	 */
	private static final String POINT_ROOTSTRAP = "rootstrapDefinition";
	private static final String POINT_TOOLCHAIN = "toolchainDefinition";
	private static final String POINT_TARGET = "targetDefinition";

	private static PluginManager pluginManager = null;

	private PluginManager() {
	}

	public static synchronized PluginManager getInstance() {
		if (pluginManager == null)
			pluginManager = new PluginManager();

		return pluginManager;
	}

	/**
	 * The plugins of one kind in file name order; empty when the folder is missing.
	 */
	private <T extends Plugin> List<T> readPlugins(String point, BiFunction<File, Element, T> create) {
		List<T> plugins = new ArrayList<T>();
		// Only names ending in .xml, in any case, are taken. listFiles gives null when the folder
		// is missing or unreadable, and the next check turns that into an empty list.
		File[] files = new File(SBIConstants.SBI_PLUGIN_PATH).listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (files == null) {
			return plugins;
		}
		// Files sort by path, so when two files share an id, the lookups by id return the one
		// whose file name comes first.
		Arrays.sort(files);
		for (File file : files) {
			Document doc = XMLUtil.readXML(file);
			// A file that XMLUtil cannot read gives a null document. A file whose root is not an
			// extension of this point gives no element. Either way the file is skipped instead of
			// failing the whole read.
			Element element = doc == null ? null : (Element) XMLUtil.getDOMNode(doc, "/extension[@point='" + point + "']/*");
			if (element != null) {
				plugins.add(create.apply(file, element));
			}
		}
		return plugins;
	}

	private static <T extends Plugin> T findPlugin(List<T> plugins, String id) {
		for (T plugin : plugins) {
			// A null id matches nothing, not even a plugin that has no id.
			if (id != null && id.equals(plugin.getId())) {
				return plugin;
			}
		}
		return null;
	}

	public List<Plugin> getRootstrapList() {
		return readPlugins(POINT_ROOTSTRAP, Plugin::new);
	}

	public List<Toolchain> getToolchainList() {
		return readPlugins(POINT_TOOLCHAIN, Toolchain::new);
	}

	public List<Target> getTargetList() {
		return readPlugins(POINT_TARGET, Target::new);
	}

	public Target getTarget(String tId) {
		return findPlugin(getTargetList(), tId);
	}

	public Toolchain getToolchainByTargetId(String tId) {
		Target target = getTarget(tId);
		// Gives null both for an unknown target and for a target whose toolchain id names no
		// toolchain.
		return target == null ? null : findPlugin(getToolchainList(), target.getToolchainId());
	}

	/**
	 * Works like getTarget, but an unknown id throws. The two id getters below use it.
	 */
	private Target getKnownTarget(String tId) throws SBIException {
		Target target = getTarget(tId);
		if (target == null) {
			throw new SBIException("Cannot find target => " + tId);
		}
		return target;
	}

	public String getRootstrapIdByTargetId(String tId) throws SBIException {
		return getKnownTarget(tId).getRootstrapId();
	}

	public String getToolchainIdByTargetId(String tId) throws SBIException {
		return getKnownTarget(tId).getToolchainId();
	}

	/**
	 * The attributes and properties of the plugin of any kind with this id.
	 */
	public Properties getPluginInfo(String id) throws SBIException {
		// The order is rootstraps, then toolchains, then targets, so when ids clash across kinds,
		// the earlier kind wins.
		List<Plugin> plugins = new ArrayList<Plugin>(getRootstrapList());
		plugins.addAll(getToolchainList());
		plugins.addAll(getTargetList());
		Plugin plugin = findPlugin(plugins, id);
		if (plugin == null) {
			throw new SBIException("Cannot find plugin => " + id);
		}
		return plugin.getInfo();
	}

	/**
	 * Writes (or rewrites) plugins/<tId>.xml. False unless rootstrap rId and toolchain cId exist.
	 */
	public boolean createTarget(String rId, String cId, String tId) {
		// Only rId and cId are checked. An existing file named after tId is simply overwritten.
		if (findPlugin(getRootstrapList(), rId) == null || findPlugin(getToolchainList(), cId) == null) {
			return false;
		}
		try (OutputStream out = new FileOutputStream(new File(SBIConstants.SBI_PLUGIN_PATH, tId + ".xml"))) {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element extension = doc.createElement("extension");
			extension.setAttribute("point", POINT_TARGET);
			Element target = doc.createElement("target");
			target.setAttribute("id", tId);
			target.setAttribute("rootstrap", rId);
			target.setAttribute("toolchain", cId);
			extension.appendChild(target);
			doc.appendChild(extension);
			// A transformer with no settings writes the document to the file. A failure here, or
			// in opening the file, is logged and reported as false.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return true;
		} catch (IOException | ParserConfigurationException | TransformerException e) {
			SBI.log.exception(e);
			return false;
		}
	}

	/**
	 * Deletes the target's file. False when the target is unknown.
	 */
	public boolean removeTarget(String tId) {
		Target target = getTarget(tId);
		// The result of delete is passed through, so false also covers a file that exists but
		// could not be deleted.
		return target != null && target.getFile().delete();
	}
}
