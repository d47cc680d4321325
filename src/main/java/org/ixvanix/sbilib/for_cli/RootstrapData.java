/*
 * Holds one rootstrap's identity fields plus its string properties, toolchains and tools, which
 * add calls fill while a definition is read. processMacro then rewrites the path, every property
 * value and each tool path in place through MacroUtil. It must therefore run after all properties
 * and tools are added, because later additions stay unprocessed. Toolchain entries and the other
 * identity fields are never macro-processed.
 */
package org.ixvanix.sbilib.for_cli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.ixvanix.core.gputil.MacroUtil;

public class RootstrapData {
	public static final String START_LITER = "${";
	public static final String END_LITER = "}";
	
	public class ToolchainData {
		public String name;
		public String version;
		public boolean isDefault;
		
		public ToolchainData(String name, String version, boolean isDefault) {
			this.name = name;
			this.version = version;
			this.isDefault = isDefault;
		}
	}
	
	public class ToolData {
		public String name;
		public String version;
		public String path;
		
		public ToolData(String name, String version, String path) {
			this.name = name;
			this.version = version;
			this.path = path;
		}
	}
	
	private String id;
	private String name;
	private String platformName;
	private String architecture;
	private String path;
	
	/**
	 * Properties is a Hashtable, so addProperty with a null key or value throws
	 * NullPointerException, and a repeated key replaces the old value.
	 */
	private Properties prop = new Properties();
	private List<ToolchainData> toolchains = new ArrayList<ToolchainData>();
	/**
	 * Keyed by tool name, so adding a tool with an existing name replaces it, and getToolList
	 * order follows the HashMap rather than insertion order.
	 */
	private Map<String, ToolData> tools = new HashMap<String, ToolData>();
	
	public RootstrapData(String id, String name, String platformName, String architecture, String path) {
		this.id = id;
		this.name = name;
		this.platformName = platformName;
		this.architecture = architecture;
		this.path = path;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPlatformName() {
		return platformName;
	}
	
	public String getArchitecture() {
		return architecture;
	}
	
	public String getPath() {
		return path;
	}
	
	public void addProperty(String key, String value) {
		prop.put(key, value);
	}
	
	public String getProperty(String key) {
		return prop.getProperty(key);
	}
	
	public void addToolchain(String name, String version, boolean isDefault) {
		toolchains.add(new ToolchainData(name, version, isDefault));
	}
	
	public List<ToolchainData> getToolchinList() {
		return toolchains;
	}
	
	/**
	 * Among toolchains with this name, the first one flagged default wins; otherwise the first one
	 * with this name; null if there is none. Example: entries (gcc,4.9,false) and (gcc,6.2,true)
	 * return the 6.2 entry.
	 */
	public ToolchainData getDefaultToolchain(String name) {
		ToolchainData def = null;
		for (ToolchainData toolchain : toolchains) {
			if (toolchain.name.equals(name)) {
				if (toolchain.isDefault) {
					def = toolchain;
					break;
				}
				if (def == null) {
					def = toolchain;
				}
			}
		}
		return def;
	}
	
	public void addTool(String name, String version, String path) {
		tools.put(name, new ToolData(name, version, path));
	}
	
	public Collection<ToolData> getToolList() {
		return tools.values();
	}
	
	public ToolData getTool(String name) {
		return tools.get(name);
	}
	
	/**
	 * stringPropertyNames takes the keys as a snapshot before the loop, so values can be replaced
	 * while iterating.
	 */
	public void processMacro(Map<String, String> macros, String startLiter, String endLiter) {
		path = MacroUtil.processMacro(path, macros, startLiter, endLiter);
		Collection<String> propList = prop.stringPropertyNames();
		for (String name : propList) {
			String value = prop.getProperty(name);
			prop.put(name, MacroUtil.processMacro(value, macros, startLiter, endLiter));
		}
		Collection<ToolData> toolList = tools.values();
		for (ToolData tool : toolList) {
			tool.path = MacroUtil.processMacro(tool.path, macros, startLiter, endLiter);
		}
	}
	
	public void processMacro(Map<String, String> macros) {
		processMacro(macros, START_LITER, END_LITER);
	}
}
