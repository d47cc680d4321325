package org.ixvanix.sbilib;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.ixvanix.sbilib.core.SBISystem;
import org.ixvanix.sbilib.exception.SBIException;
import org.ixvanix.sbilib.ide.DebugOption;
import org.ixvanix.sbilib.ide.Plugin;
import org.ixvanix.sbilib.ide.PluginManager;
import org.ixvanix.sbilib.constants.SBIConstants;
import org.ixvanix.sbilib.ide.Toolchain;
import org.ixvanix.sbilib.ide.ToolchainAction;
import org.ixvanix.sbilib.lib.CommandRunner;
import org.ixvanix.sbilib.lib.Log;
import org.ixvanix.sbilib.lib.PathUtil;

/**
 * Facade over PluginManager and SBISystem. The constructor is private, so getInstance is the only
 * way to obtain an object.
 */
public class SBI {

	/**
	 * Built during class initialization, before any SBISystem exists. SBISystem and ActionRunner
	 * copy this value when they are constructed, so reassigning it later does not reach them.
	 */
	public static Log log = createLog();
	
	private SBISystem sbiRunner = new SBISystem();
	private static SBI sbi = null;
	/**
	 * Holds the last process started by build, makeClean or kill. The debug methods do not update
	 * it.
	 */
	private Process shellProcess = null;

	static Log createLog() {
		String logPath = PathUtil.addPath(SBIConstants.getSBIHomePath(), "sbi.log");
		return Log.createLog(logPath);
	}
	
	public enum PLUGIN {
		ROOTSTRAP, TOOLCHAIN, TARGET
	}

	private SBI() {
	}

	/**
	 * Create target with rootstrap and toolchain
	 * 
	 * @param rId
	 *            - Rootstrap ID which will be added
	 * @param cId
	 *            - Toolchain ID which will be added
	 * @param tId
	 *            - Target ID which will be added
	 * @return if success to create, return true, otherwise return false
	 */
	public boolean create(String rId, String cId, String tId) {
		log.info(String.format("Create target. rootstrap_id=%s, toolchain_id=%s, target_id=%s", rId, cId, tId));
		PluginManager pm = PluginManager.getInstance();
		return pm.createTarget(rId, cId, tId);
	}

	/**
	 * Create target with rootstrap and toolchain
	 * 
	 * @param tId
	 *            - Target ID which will be added
	 * @return if success to create, return true, otherwise return false
	 */
	public boolean create(String tId) throws SBIException {
		
		// Both ids are looked up from the target id, and the three-argument create receives them
		// as returned.
		PluginManager pm = PluginManager.getInstance();
		String rId = pm.getRootstrapIdByTargetId(tId);
		String cId = pm.getToolchainIdByTargetId(tId);
		return create(rId, cId, tId);
	}

	/**
	 * Select target. Not supported, always returns false.
	 * 
	 * @return false
	 */
	public boolean select() {
		return false;
	}

	/**
	 * Removed the target
	 * 
	 * @param tId
	 *            - Target ID which will be removed
	 * @return if success to remove, return true, otherwise return false
	 */
	public boolean remove(String tId) throws SBIException {
		PluginManager pm = PluginManager.getInstance();
		return pm.removeTarget(tId);
	}

	/**
	 * Get List by plugin type
	 * 
	 * @param plugin
	 *            - Type of list
	 * @return List of plugin
	 * @throws SBIException
	 */
	public List<String> list(PLUGIN plugin) throws SBIException {
		PluginManager pm = PluginManager.getInstance();

		// Compared with ==, so a null plugin type does not throw. It falls through to the empty
		// list.
		if (PLUGIN.ROOTSTRAP == plugin) {
			return getPluginList(pm.getRootstrapList());
		} else if (PLUGIN.TOOLCHAIN == plugin) {
			return getPluginList(pm.getToolchainList());
		} else if (PLUGIN.TARGET == plugin) {
			return getPluginList(pm.getTargetList());
		}

		// Collections.emptyList is immutable, so callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * show information of plugins with plugin ID
	 * 
	 * @param id
	 *            - Plugin ID
	 * @return - Information of plugins
	 */
	public Properties show(String id) throws SBIException {
		PluginManager pm = PluginManager.getInstance();
		return pm.getPluginInfo(id);
	}

	/**
	 * Build project, and return the process running the build
	 * 
	 * @param tId
	 *            - selected target ID
	 * @param option
	 *            - build options
	 * @param cliprojpath
	 *            - project path
	 * @param clisdkpath
	 *            - SDK path
	 * @param cliunitprojpath
	 *            - unit project path
	 * @param cliappid
	 *            - application ID
	 * @param workingDir
	 * @return
	 * @throws SBIException
	 */
	public Process build(String tId, String option, String cliprojpath, String clisdkpath, String cliunitprojpath, String cliappid, String workingDir) throws SBIException {
		// Null when no toolchain matches tId. shellProcess is then overwritten with null.
		shellProcess = sbiRunner.build(tId, option, cliprojpath, clisdkpath, cliunitprojpath, cliappid, workingDir);
		return shellProcess;
	}
	
	public Process makeClean(String targetId, String option, String workingDir) {
		// Reuses the build path with the four CLI values set to null, so the make action gets only
		// the target, option and working directory.
		shellProcess = sbiRunner.build(targetId, option, null, null, null, null, workingDir);
		return shellProcess;
	}

	public Process debug(String targetId, String option, String rootPath, String password, String gdbOptions, String workingDir) {
		// Sysroot is not set here, so initDebugEnvironment passes whatever DebugOption holds by
		// default.
		DebugOption dOption = new DebugOption();
		dOption.setRootPath(rootPath);
		dOption.setPassword(password);
		dOption.setGdbOptions(gdbOptions);

		return debug(targetId, option, dOption, workingDir);
	}

	/**
	 * Builds the command line without running it. Returns null when the toolchain is missing or
	 * the script file cannot be written.
	 */
	public ArrayList<String> getDebugCommand(String targetId, String options, DebugOption dOptions) {
		return sbiRunner.debugCommand(targetId, options, dOptions);
	}

	/**
	 * Debug project
	 * 
	 * @param targetId
	 *            - selected target ID
	 * @param options
	 *            - build options
	 * @param dOptions
	 *            - debug options such as root path, password and gdb options
	 * @param workingDir
	 * @return
	 */
	public Process debug(String targetId, String options, DebugOption dOptions, String workingDir) {
		return sbiRunner.debug(targetId, options, dOptions, workingDir);
	}

	public Process kill(String targetId, String option) {
		shellProcess = sbiRunner.kill(targetId, option);
		return shellProcess;
	}

	public Process getCurrentProcess() {
		// Returns the process CommandRunner tracks, not shellProcess.
		return CommandRunner.getCurrentProcess();
	}

	public ToolchainAction getActionScript(String actionName, String tId) throws SBIException {

		// Sets TOOLCHAIN and ROOTSTRAP before the action is fetched. An unknown target is only
		// logged, and the lookup still runs.
		sbiRunner.setPluginEnvironment(tId);
		Toolchain toolchain = PluginManager.getInstance().getToolchainByTargetId(tId);

		if (toolchain == null)
			return null;

		return toolchain.getActionByName(actionName);
	}

	/**
	 * Convert from List of plugin to List of plugin name
	 * 
	 * @param rList
	 *            - List of plugin
	 * @return List of plugin name
	 */
	private List<String> getPluginList(List<? extends Plugin> rList) {
		List<String> resultList = new ArrayList<String>();
		for (Plugin p : rList) {
			// Lists file names, not plugin ids. The output keeps the input order.
			resultList.add(p.getFile().getName());
		}
		return resultList;
	}

	/**
	 * Set the output stream which will be used by action script running
	 * 
	 * @param stream
	 *            - The output stream
	 */
	public void setOutputStream(OutputStream stream) {
		sbiRunner.setOutputStream(stream);
	}

	/**
	 * Set the error stream which will handle the error string on the standard error
	 * 
	 * @param stream
	 */
	public void setErrorStream(OutputStream stream) {
		sbiRunner.setErrorStream(stream);
	}

	/**
	 * Get the shared SBI object, creating it on first use.
	 * 
	 * @return SBI object
	 */
	public static SBI getInstance() {
		// Created on the first call and reused afterwards.
		if (sbi == null)
			sbi = new SBI();

		return sbi;
	}
}
