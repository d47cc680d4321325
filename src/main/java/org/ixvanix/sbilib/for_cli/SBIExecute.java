/*
 * Describes one external command: its program, parameters, environment entries and echo lines.
 * applyAllEnvs uses the SBIMacro given by setMacro to resolve each environment entry and merge it
 * into a caller's map. getFullCommand uses the same macro to build the argument array, so setMacro
 * must be called before either method. Parameters and environment entries keep insertion order.
 */
package org.ixvanix.sbilib.for_cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ixvanix.core.gputil.OSChecker;

public class SBIExecute {
	private static final String SHELL_LINUX_PATH_NAME = "PATH";
	private static final String SHELL_WIN_PATH_NAME = "Path";
	
	public String execute;
	public String curDir;
	public int order;
	public boolean necessary = false;
	public boolean linux = false;
	public List<SBIExecuteParam> params = new ArrayList<SBIExecuteParam>();
	public List<SBIExecuteEnv> envs = new ArrayList<SBIExecuteEnv>();
	public List<String> echos = new ArrayList<String>();
	private SBIMacro sbiMacro = null;
	
	public SBIExecute(String execute) {
		this.execute = execute;
		order = 0;
	}
	
	/**
	 * Only the attribute words necessary and linux set flags; any other word is ignored, and a
	 * null array leaves both flags false.
	 */
	public SBIExecute(String execute, String curDir, int order, String[] attrs) {
		this.execute = execute;
		this.curDir = curDir;
		this.order = order;
		if (attrs != null) {
			for (String attr : attrs) {
				if (attr.equals("necessary")) {
					necessary = true;
				}
				else if (attr.equals("linux")) {
					linux = true;
				}
			}
		}
	}
	
	public String getExec() {
		return execute;
	}
	
	public String getCurDir() {
		return curDir;
	}
	
	public int getOrder() {
		return order;
	}
	
	public boolean isNecessary() {
		return necessary;
	}
	
	public boolean isLinux() {
		return linux;
	}
	
	public void addEnv(String name, String value) {
		envs.add(new SBIExecuteEnv(name, value, null, null, null));
	}
	
	public void addEnv(String name, String value, String separator, String[] attrs, String require) {
		envs.add(new SBIExecuteEnv(name, value, separator, attrs, require));
	}
	
	public void addParam(String name, String[] param, String require) {
		params.add(new SBIExecuteParam(name, param, require));
	}
	
	public List<SBIExecuteParam> getParams() {
		return params;
	}
	
	public void addEcho(String text) {
		echos.add(text);
	}
	
	public List<String> getEchos() {
		return echos;
	}
	
	public void setMacro(SBIMacro sbiMacro) {
		this.sbiMacro = sbiMacro;
	}
	
	/**
	 * An entry is skipped when its name is empty, or when its require text is blank after macro
	 * processing.
	 */
	public void applyAllEnvs(Map<String, String>target) {
		for (SBIExecuteEnv env : envs) {
			String name = env.getName();
			if (name == null || name.isEmpty()) continue;
			
			String require = env.getRequire();
			if (require != null && !require.isEmpty()) {
				require = sbiMacro.processValue(require);
				if (require == null || require.trim().isEmpty()) continue;
			}
			String value = env.getValue();
			if (value != null && !value.isEmpty()) {
				value = sbiMacro.processValue(value);
				// A leading + prepends the new value to the current one, and a trailing + appends
				// it. Example: name PATH+, value /opt/bin, separator : and current value /usr/bin
				// give /usr/bin:/opt/bin.
				int addmode = 0;
				if (name.startsWith("+")) {
					name = name.substring(1);
					addmode = 1;
				}
				else if (name.endsWith("+")) {
					name = name.substring(0, env.getName().length() - 1);
					addmode = 2;
				}
				
				// Windows environment names ignore case, so any spelling of path is stored under
				// the key Path and lands on the existing entry.
				if (OSChecker.isWindows() && name.equalsIgnoreCase(SBIExecute.SHELL_WIN_PATH_NAME)) {
					name = SBIExecute.SHELL_WIN_PATH_NAME;
				}
				String curVal = null;
				String sep = null;
				if (addmode != 0) {
					// The current value comes from the target map first, and falls back to the
					// process environment when it is absent or empty there.
					curVal = target.get(name);
					if (curVal == null || curVal.isEmpty()) {
						curVal = System.getenv(name);
					}
					
					sep = sbiMacro.processValue(env.getSeparator());
				}
				if (addmode == 1) {
					if (curVal != null && !curVal.isEmpty()) {
						if (sep != null) {
							value = value + sep + curVal;
						}
						else {
							value = value + curVal;
						}
					}
				}
				else if (addmode == 2) {
					if (curVal != null && !curVal.isEmpty()) {
						if (sep != null) {
							value = curVal + sep + value;
						}
						else {
							value = curVal + value;
						}
					}
				}
				
				// Attributes apply in listed order; strip turns an empty result into null and
				// stops, so nothing is written for that entry.
				if (env.attrs != null) {
					for (String attr : env.attrs) {
						if (attr.equals("executable")) {
							value = "\"" + value + "\"";
						}
						else if (attr.equals("linuxsep")) {
							// SBI_SYSROOT keeps its native separators
							if (!name.equals("SBI_SYSROOT")) {
								value = value.replace('\\', '/');
							}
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
			}
			else {
				// An empty or missing value is still written as an empty string unless strip is
				// set.
				if (env.containAttr("strip")) {
					value = null;
				}
				else {
					value = "";
				}
			}
			
			if (value != null) {
				target.put(name, value);
			}
		}
	}
	
	public String[] getFullCommand() {
		if (execute == null || execute.trim().isEmpty()) {
			return null;
		}
		List<String> cmd = new ArrayList<String>();
		String bin = sbiMacro.processValue(execute);
		if (bin == null || bin.isEmpty()) {
			return null;
		}
		// On Windows quotes are removed, which undoes an executable attribute's quoting. Unless
		// the step is marked linux, only the file name is kept, so C:\tools\make.exe becomes
		// make.exe.
		if (OSChecker.isWindows()) {
			bin = bin.replace("\"", "");
			if (!this.linux) {
				bin = (new File(bin)).getName();
			}
		}
		cmd.add(bin);
		
		// A parameter adds nothing when its require text is blank or when all of its values are
		// blank.
		for (int i = 0; i < params.size(); i ++) {
			String[] param = params.get(i).getFullParam(sbiMacro);
			if (param != null) {
				for (String p : param) {
					cmd.add(p);
				}
			}
		}
		return cmd.toArray(new String[cmd.size()]);
	}
}
