/*
 * Resolves macros and markup in build command text. Macro origins are recorded with
 * addMacroOrigin, then realizeAllMacros turns each one into a concrete value and stores it in the
 * macros map. A value can come from a system-variable getter, build parameters, a toolchain, a
 * rootstrap or a literal. processValue expands text against that map, or through an external
 * Runner for variables when one is set. It then applies default markup, with JavaScript markup
 * when script text has been added.
 */
package org.ixvanix.sbilib.for_cli;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixvanix.core.gputil.MacroUtil;
import org.ixvanix.core.gputil.MarkupUtil;
import org.ixvanix.core.gputil.OSChecker;
import org.ixvanix.sbilib.for_cli.sbiplugin.SBIToolchainData;

public class SBIMacro {
	public interface Runner {
		public String getVariable(String name);
	}
	/**
	 * Looks a macro up in the macros map first. Only if it is absent does it map the name through
	 * variables and ask the external Runner for that variable's value; with no Runner the variable
	 * path yields null.
	 */
	public static class MacroRunner implements MacroUtil.Runner {
		private SBIMacro proc;
		public MacroRunner(SBIMacro proc) {
			this.proc = proc;
		}
		
		@Override
		public String run(String macro) {
			String value = null;
	    	if (proc.getMacros() != null) {
	    		value = proc.getMacros().get(macro);
	    	}
	    	
	    	if (value == null) {
	    		if (proc.getVariables() != null) {
	    			if (proc.getMacroRunner() != null) {
	    				value = proc.getVariables().get(macro);
	    				if (value != null) {
	    					value = proc.getMacroRunner().getVariable(value);
	    				}
	    			}
	    		}
	    	}
			return value;
		}
	}
	
	private class MacroOrigin {
		public String name;
		public String method;
		public String source;
		public String valueOp;
		public String sep;
		public String pr;
		public String sur;
		public String[] attrs;
		
		public MacroOrigin(String name, String method, String source, String valueOp, String sep, String pr, String sur, String attr) {
			this.name = name;
			this.method = method;
			this.source = source;
			this.valueOp = valueOp;
			this.sep = sep;
			this.pr = pr;
			this.sur = sur;
			// Attributes arrive as one comma-separated string such as linuxsep,strip; null or
			// empty gives no attributes.
			this.attrs = attr != null && !attr.isEmpty() ? attr.split(",") : null;
		}
	}
	
	protected final Logger logger = LoggerFactory.getLogger(SBIMacro.class);
	private List<MacroOrigin> macroOrgs = new ArrayList<MacroOrigin>();
	private Map<String, String> macros = new HashMap<String, String>();
	private Map<String, String> variables = new HashMap<String, String>();
	private String script;
	private MacroUtil.Runner macroRunner = new MacroRunner(this);
	private Runner runner = null;
	
	public String processValue(String src) {
		if (src != null && !src.isEmpty()) {
	       	// A Runner switches lookup to MacroRunner so variables can be resolved; without one
	       	// only the macros map is used.
	       	if (runner != null) {
	       		src = MacroUtil.processMacro(src, macroRunner);
	       	}
	    	else {
	    		src = MacroUtil.processMacro(src, macros);
	    	}
	    	if (src != null && !src.isEmpty()) {
		       	// Markup runs only on a non-empty expansion result.
		       	if (getScript() == null) {
		    		src = MarkupUtil.processDefaultMarkup(src);
		       	}
		       	else {
		       		src = MarkupUtil.processDefaultMarkup2(src, new MarkupUtil.Runner[]{MarkupUtil.getJavaScriptMarkupRunner(getScript())});
		       	}
	    	}
		}
		return src;
	}
	
	public Map<String, String> getMacroOrgs() {
		return macros;
	}
	
	public Map<String, String> getMacros() {
		return macros;
	}
	
	public Map<String, String> getVariables() {
		return variables;
	}
	
	/**
	 * Scripts accumulate joined by CRLF, so each addition extends the single script handed to the
	 * JavaScript markup runner.
	 */
	public void addScript(String script) {
		if (this.script == null) {
			this.script = script;
		}
		else {
			this.script += "\r\n" + script;
		}
	}
	
	public String getScript() {
		return script;
	}
	
	public void setMacroRunner(Runner runner) {
		this.runner = runner;
	}
	
	public Runner getMacroRunner() {
		return this.runner;
	}
	
	public void addMacro(String name, String value) {
		macros.put(name, value);
	}
	
	public void addVariable(String name, String value) {
		variables.put(name, value);
	}
	
	/**
	 * Macros shadow variables of the same name.
	 */
	public String getValue(String name) {
		String value = macros.get(name);
		if (value == null) value = variables.get(name);
		return value;
	}
	
	public void addMacroOrigin(String name, String method, String source, String valueOp, String sep, String pr, String sur, String attr) {
		macroOrgs.add(new MacroOrigin(name, method, source, valueOp, sep, pr, sur, attr));
	}

	/**
	 * Each of the os.name.windows, os.name.linux and os.name.mac keys is set only when os.name
	 * starts with that prefix. So an OS lookup on one of those keys resolves only on that
	 * platform.
	 */
	public void prepareSystemVariables(SBIBuildParamData sysVarData) {
		sysVarData.putProperty("dir.separator", File.separator);
		sysVarData.putProperty("path.separator", File.pathSeparator);
		String osName = System.getProperty("os.name");
		sysVarData.putProperty("os.name", osName);
		if (osName.toLowerCase().startsWith("windows")) {
			sysVarData.putProperty("os.name.windows", osName);
		}
		if (osName.toLowerCase().startsWith("linux")) {
			sysVarData.putProperty("os.name.linux", osName);
		}
		if (osName.toLowerCase().startsWith("mac")) {
			sysVarData.putProperty("os.name.mac", osName);
		}
	}
	
	public void realizeAllMacros(SBIBuildParamData sysVarData, SBISysVar sysVarGetter, SBIToolchainData toolchain, RootstrapData rootstrap,
			Map<String, List<String>> rootstrapParam) {
		// Origins resolve in insertion order, and sep, pr and sur go through processValue. A later
		// origin can therefore use macros stored by earlier ones, and a repeated name overwrites
		// the earlier value.
		prepareSystemVariables(sysVarData);
		
		for (MacroOrigin macroOrg : macroOrgs) {
			String name = macroOrg.name;
			String method = macroOrg.method;
			String source = macroOrg.source;
			String valueOp = macroOrg.valueOp;
			String value = null;
			List<String> listValue = null;
			
			if (method.equals("sysvar")) {
				if (sysVarGetter != null) {
					// The getter is tried first for every source; the built-in lookups below run
					// only when it returns null.
					value = sysVarGetter.getSysVar(source, valueOp);
				}
				
				if (value == null) {
					if (source.equals("OS")) {
						Object propValue = sysVarData.getProperty(valueOp);
						if (propValue != null && propValue instanceof String) {
							value = (String)propValue;
						}
					}
					else if (source.equals("SDK")) {
						Object propValue = sysVarData.getProperty(valueOp);
						if (propValue != null && propValue instanceof String) {
							value = (String)propValue;
						}
					}
					else if (source.equals("TOOLCHAIN")) {
						if (toolchain != null) {
							// TOOLCHAIN and ROOTSTRAP expect valueOp as kind:key, such as tool:gcc
							// or property:arch. The second colon-separated part names the tool,
							// the property or the devpackage list.
							String[] values = valueOp.split(":");
							if (values[0].equals("tool")) {
								SBIToolchainData.ToolData tool = toolchain.getTool(values[1]);
								if (tool != null) {
									value = tool.path;
								}
							}
							else if (values[0].equals("property")) {
								value = toolchain.getProperty(values[1]);
							}
						}
					}
					else if (source.equals("ROOTSTRAP")) {
						if (rootstrap != null) {
							String[] values = valueOp.split(":");
							if (values[0].equals("tool")) {
								RootstrapData.ToolData tool = rootstrap.getTool(values[1]);
								if (tool != null) {
									value = tool.path;
								}
							}
							else if (values[0].equals("property")) {
								value = rootstrap.getProperty(values[1]);
							}
							else if (values[0].equals("devpackage")) {
								if (rootstrapParam != null) {
									listValue = rootstrapParam.get(values[1]);
								}
							}
						}
					}
					else if (source.equals("PROJECT")) {
						// A List property becomes a list value that is joined below; other
						// non-String types are ignored.
						Object propValue = sysVarData.getProperty(valueOp);
						if (propValue != null) {
							if (propValue instanceof String) {
								value = (String)propValue;
							}
							else if (propValue instanceof List) {
								listValue = (List<String>)propValue;
							}
						}
					}
				}
			}
			else if (method.equals("xpath")) {
				// xpath macros are not resolved here
			}
			else if (method.equals("user")) {
				// user macros store valueOp as is, without passing it through processValue.
				value = valueOp;
			}
			
			// A list joins as pr+item+sur with sep between. Example: items a and b, pr "-I", sur
			// "" and sep " " give "-Ia -Ib". sep is added only after something has been written,
			// so leading empty items get no separator. A missing pr or sur adds nothing. An empty
			// list keeps the earlier value.
			if (listValue != null && !listValue.isEmpty()) {
				String sep = processValue(macroOrg.sep);
				String pr = processValue(macroOrg.pr);
				String sur = processValue(macroOrg.sur);
				
				StringBuilder tmpValue = new StringBuilder();
				for (String val : listValue) {
					if (tmpValue.length() != 0 && sep != null && !sep.isEmpty()) {
						tmpValue.append(sep);
					}
					tmpValue.append(pr != null ? pr : "");
					tmpValue.append(val);
					tmpValue.append(sur != null ? sur : "");
				}
				value = tmpValue.toString();
			}
			
			if (value != null) {
				if (macroOrg.attrs != null) {
					for (String attr : macroOrg.attrs) {
						// Attributes apply in listed order; strip drops an empty value, so no
						// macro is stored and any earlier value under that name stays.
						if (attr.equals("linuxsep")) {
							value = value.replace('\\', '/');
						}
						else if (attr.equals("windowssep")) {
							value = value.replace('/', '\\');
						}
						else if (attr.equals("strip")) {
							if (value.isEmpty()) {
								value = null;
								break;
							}
						}
					}
				}
				
				if (value != null) {
					// On Windows every forward slash in MAKE_BIN becomes a backslash, after the
					// attributes have run.
					if (name.equals("MAKE_BIN")) {
						if (OSChecker.isWindows()) {
							value = value.replace("/", "\\");
						}
					}
					addMacro(name, value);
				}
			}
		}
	}
}
