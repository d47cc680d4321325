/*
 * Drives toolchain actions for a target. build, debug and kill each put their arguments into the
 * shared plugin environment variables, look up the target's toolchain through PluginManager, and
 * pass the chosen action to a new ActionRunner. debugCommand does the same setup but only returns
 * the command line. The environment must be filled before the runner starts, because the scripts
 * read these variables from the shared PluginEnvironmentVariable store. Output and error streams
 * set here are handed to each runner and also receive short progress messages.
 */
package org.ixvanix.sbilib.core;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ixvanix.sbilib.SBI;
import org.ixvanix.sbilib.ide.DebugOption;
import org.ixvanix.sbilib.ide.PluginEnvironmentVariable;
import org.ixvanix.sbilib.ide.PluginManager;
import org.ixvanix.sbilib.ide.Target;
import org.ixvanix.sbilib.ide.Toolchain;
import org.ixvanix.sbilib.ide.ToolchainAction;
import org.ixvanix.sbilib.lib.Log;

public class SBISystem {

	/**
	 * Keys the action scripts read: the build and kill paths set option and the cli keys, and the
	 * debug paths set option, rootpath, passwd, gdb-options and sysroot.
	 */
	private static final String ENV_OPTION = "option";
	private static final String ENV_CLI_PROJECT_PATH = "cliprojpath";
	private static final String ENV_CLI_SDK_PATH = "clisdkpath";
	private static final String ENV_CLI_UNIT_PROJECT_PATH = "cliunitprojpath";
	private static final String ENV_CLI_APP_ID = "cliappid";
	private static final String ENV_CLI_ROOT_PATH = "rootpath";
	private static final String ENV_CLI_PASSWORD = "passwd";
	private static final String ENV_CLI_GDB_OPTIONS = "gdb-options";
	private static final String ENV_CLI_SYSROOT = "sysroot";

	private OutputStream outputStream = null;
	private OutputStream errorStream = null;
	Log log = SBI.log;

	/**
	 * Returns the process of the toolchain's make action, or null when no toolchain matches;
	 * makeClean reaches here with the four path and ID arguments as null.
	 */
	public Process build(String tId, String option, String cliprojpath, String clisdkpath, String cliunitprojpath, String cliappid, String workingDir) {

		// Default towards to IDE. It will print.
		print("Building...");

		// Initializing plugin
		PluginManager pManager = PluginManager.getInstance();

		// Build environment
		initBuildEnvironment(tId, option, cliprojpath, clisdkpath, cliunitprojpath, cliappid);

		// The environment is already set at this point, even when the lookup then fails.
		Toolchain buildToolchain = pManager.getToolchainByTargetId(tId);

		if (buildToolchain == null) {
			log.error("Cannot find toolchain from target id => " + tId);
			return null;
		}

		// The three-argument overload does not split options.
		return executeScript(buildToolchain, buildToolchain.getMakeAction(), workingDir);
	}

	public Process debug(String tId, String option, DebugOption dOption, String workingDir) {

		// Default towards to IDE. It will print.
		print("Debugging...");

		// Initializing plugin
		PluginManager pManager = PluginManager.getInstance();

		// Build environment
		initDebugEnvironment(tId, option, dOption);

		Toolchain buildToolchain = pManager.getToolchainByTargetId(tId);

		if (buildToolchain == null) {
			log.error("Cannot find toolchain from target id => " + tId);
			return null;
		}

		return executeScript(buildToolchain, buildToolchain.getDebugAction(), workingDir, false);
	}

	/**
	 * Same environment setup as debug, but nothing is started: ActionRunner(Toolchain) takes the
	 * toolchain's debug action and only builds its command list.
	 */
	public ArrayList<String> debugCommand(String tId, String option, DebugOption dOption) {
		log.log(String.format("Get debugCommand(%s, %s, %s)", tId, option, dOption));
		// Initializing plugin
		PluginManager pManager = PluginManager.getInstance();

		// Build environment
		initDebugEnvironment(tId, option, dOption);

		Toolchain buildToolchain = pManager.getToolchainByTargetId(tId);

		if (buildToolchain == null) {
			log.error("Cannot find toolchain from target id => " + tId);
			return null;
		}

		ActionRunner aRunner = new ActionRunner(buildToolchain);

		if (outputStream != null) {
			aRunner.setOutputStream(outputStream);
		}

		if (errorStream != null) {
			aRunner.setErrorStream(errorStream);
		}

		return aRunner.getCommand();
	}

	public Process kill(String tId, String option) {
		// Default towards to IDE. It will print.
		print("Kill...");

		// Initializing plugin
		PluginManager pManager = PluginManager.getInstance();

		// Build environment
		initBuildEnvironment(tId, option, null, null, null, null);

		Toolchain buildToolchain = pManager.getToolchainByTargetId(tId);

		if (buildToolchain == null) {
			log.error("Cannot find toolchain from target id => " + tId);

			return null;
		}

		// Kill sets only the target and option values; the four cli keys are passed null.
		return executeScript(buildToolchain, buildToolchain.getKillAction(), null);
	}

	/**
	 * Null arguments are still passed to setEnvVar, as kill does for all four cli values.
	 */
	private void initBuildEnvironment(String tId, String option, String cliprojpath, String clisdkpath, String cliunitprojpath, String cliappid) {
		setPluginEnvironment(tId);
		PluginEnvironmentVariable.setEnvVar(ENV_OPTION, option);
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_PROJECT_PATH, cliprojpath);
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_SDK_PATH, clisdkpath);
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_UNIT_PROJECT_PATH, cliunitprojpath);
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_APP_ID, cliappid);
	}

	/**
	 * dOption must not be null, since its getters are called directly.
	 */
	private void initDebugEnvironment(String tId, String option, DebugOption dOption) {
		setPluginEnvironment(tId);
		PluginEnvironmentVariable.setEnvVar(ENV_OPTION, option);
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_ROOT_PATH, dOption.getRootPath());
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_PASSWORD, dOption.getPassword());
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_GDB_OPTIONS, dOption.getGdbOptions());
		PluginEnvironmentVariable.setEnvVar(ENV_CLI_SYSROOT, dOption.getSysroot());
	}

	/**
	 * Public because SBI.getActionScript calls it before fetching an action. For an unknown target
	 * it logs the error and leaves TOOLCHAIN and ROOTSTRAP unchanged.
	 */
	public void setPluginEnvironment(String tId) {
		// Build environment
		Target t = PluginManager.getInstance().getTarget(tId);

		if (t == null) {
			log.error("Cannot find target => " + tId);
			return;
		}

		PluginEnvironmentVariable.setEnvVar("TOOLCHAIN", t.getToolchainId());
		PluginEnvironmentVariable.setEnvVar("ROOTSTRAP", t.getRootstrapId());
	}

	private Process executeScript(Toolchain toolchain, ToolchainAction tAction, String workingDir) {

		return executeScript(toolchain, tAction, workingDir, false);
	}

	/**
	 * A new runner per call keeps the action and streams separate; waitable stays false, so the
	 * returned process may still be running.
	 */
	private Process executeScript(Toolchain toolchain, ToolchainAction tAction, String workingDir, boolean seperate) {

		ActionRunner aRunner = new ActionRunner(toolchain, tAction);

		if (outputStream != null) {
			aRunner.setOutputStream(outputStream);
		}

		if (errorStream != null) {
			aRunner.setErrorStream(errorStream);
		}

		return aRunner.execute(workingDir, seperate);
	}

	private void clear() {
		PluginEnvironmentVariable.clear();
	}

	public void setOutputStream(OutputStream output) {
		outputStream = output;
	}

	public void setErrorStream(OutputStream error) {
		errorStream = error;
	}

	/**
	 * Writes the message as is, with no newline and in the default charset; it does nothing when
	 * no output stream is set, and a write failure is only logged.
	 */
	private void print(String message) {
		if (outputStream != null) {
			try {
				outputStream.write(message.getBytes());
			} catch (IOException e) {
				log.exception(e);
			}
		}
	}
}
