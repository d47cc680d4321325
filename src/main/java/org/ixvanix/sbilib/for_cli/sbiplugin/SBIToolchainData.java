/*
 * Holds one toolchain definition whose path, properties and tool paths keep both a raw form and a
 * form expanded by processMacro. Raw values come in through the constructor, addProperty and
 * addTool. getProperty and each ToolData.path stay null until processMacro runs, while getPath
 * returns the raw path until then.
 */
package org.ixvanix.sbilib.for_cli.sbiplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.ixvanix.core.gputil.MacroUtil;

public class SBIToolchainData {

    public static final String START_LITER = "${";
    public static final String END_LITER = "}";

    /**
     * One named tool: pathOrg keeps the raw path, and path is filled only by processMacro.
     */
    public class ToolData {
        public String name;
        public String version;
        public String pathOrg;
        public String path;

        public ToolData(String name, String version, String path) {
            this.name = name;
            this.version = version;
            this.pathOrg = path;
        }
    }

    private String id;
    private String name;
    private String version;
    private String architecture;
    private String path;
    private String pathOrg;

    /**
     * propOrg keeps raw values as added; prop holds expanded values and is rebuilt from propOrg by
     * processMacro.
     */
    private Properties propOrg = new Properties();
    private Properties prop = new Properties();
    private Map<String, ToolData> tools = new HashMap<>();

    public SBIToolchainData(String id, String name, String version, String architecture, String path) {
        this.id = id;
        this.name = name;
        this.version = version;
        this.architecture = architecture;
        this.path = path;
        this.pathOrg = path;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getArchitecture() {
        return architecture;
    }

    public String getPath() {
        return path;
    }

    public void addProperty(String key, String value) {
        propOrg.put(key, value);
    }

    public String getProperty(String key) {
        return prop.getProperty(key);
    }

    public String getPropertyOrg(String key) {
        return propOrg.getProperty(key);
    }

    public void addTool(String name, String version, String path) {
        // A tool whose name is already present replaces the earlier one.
        tools.put(name, new ToolData(name, version, path));
    }

    public Collection<ToolData> getToolList() {
        // This is the map's live values view, not a copy.
        return tools.values();
    }

    public ToolData getTool(String name) {
        return tools.get(name);
    }

    /**
     * The path, properties and tool paths are always re-expanded from their raw values, so
     * repeated calls with new macros work.
     */
    public void processMacro(Map<String, String> macros, String startLiter, String endLiter) {
        path = MacroUtil.processMacro(pathOrg, macros, startLiter, endLiter);
        Collection<String> propList = propOrg.stringPropertyNames();
        for (String name : propList) {
            String value = MacroUtil.processMacro(propOrg.getProperty(name), macros, startLiter, endLiter);
            // A property whose expansion yields null is removed from the expanded set rather than
            // kept from an earlier call.
            if (value != null) {
                prop.put(name, value);
            } else {
                prop.remove(name);
            }
        }

        Collection<ToolData> toolList = tools.values();
        for (ToolData tool : toolList) {
            tool.path = MacroUtil.processMacro(tool.pathOrg, macros, startLiter, endLiter);
        }
    }

    /**
     * Uses the ${ and } delimiters, so a reference is written as ${NAME}.
     */
    public void processMacro(Map<String, String> macros) {
        processMacro(macros, START_LITER, END_LITER);
    }
}
