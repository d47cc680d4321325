/*
 * Runs a toolchain action by writing each of its script texts to an executable temporary file and
 * starting it through CommandRunner with the shared plugin environment variables. The output and
 * error lines of each process are copied to the log and to optional streams on background threads.
 * execute goes through every ActionScript of the action and every script inside it, and returns
 * the last process it started. getCommand builds the command line for the first script without
 * running it. Streams and waitable must be set before execute, because each run reads them when it
 * starts.
 */
package org.ixvanix.sbilib.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.ixvanix.sbilib.SBI;
import org.ixvanix.sbilib.ide.ActionScript;
import org.ixvanix.sbilib.ide.PluginEnvironmentVariable;
import org.ixvanix.sbilib.ide.Toolchain;
import org.ixvanix.sbilib.ide.ToolchainAction;
import org.ixvanix.sbilib.lib.CommandRunner;
import org.ixvanix.sbilib.lib.Log;

public class ActionRunner {

	private static final String TEMP_SCRIPT_FILE_NAME = "action_script";
	private static final String TEMP_SCRIPT_FILE_EXTENSION = ".tmp";

	private OutputStream outputStream = null;
	private OutputStream errorStream = null;
	/**
	 * Set by a constructor or setAction; execute returns null while it is null, and getActionName
	 * and getCommand need it to be set.
	 */
	ToolchainAction action = null;
	/**
	 * When true, each script blocks until its process ends and a nonzero exit value is logged; by
	 * default scripts are started and returned without waiting.
	 */
	boolean waitable = false;
	Log log = SBI.log;

	public ActionRunner(Toolchain t) {
		// With a null toolchain, action stays null, so execute later returns null.
		if (t != null)
			action = t.getDebugAction();
	}

	public ActionRunner(Toolchain t, ToolchainAction tAction) {
		action = tAction;
	}

	public void setAction(ToolchainAction tAction)
	{
		action = tAction;
	}

	public String getActionName() {
		return action.getActionName();
	}

	public void setOutputStream(OutputStream stream) {
		outputStream = stream;
	}

	public void setErrorStream(OutputStream stream) {
		errorStream = stream;
	}

	/**
	 * Execute action with options, without separating options by space
	 * @param workingDir - Working directory
	 * @return The process which reference the executed script
	 */
	public Process execute(String workingDir) {
		return execute(workingDir, false);
	}

	/**
	 * Execute action with options
	 * @param workingDir - Working directory
	 * @param seperate - Whether separating options by space
	 * 					example) if option list contains "option1 value1", it is separated by space "option1" "value1"
	 * @return The process which reference the executed script
	 */
	public Process execute(String workingDir, boolean seperate) {

		if (action == null) {
			log.warn("Cannot execute action => " + action);
			return null;
		}

		Process proc = null;
		// Scripts run one after another and only the last process is returned; with waitable
		// false, earlier processes may still be running when later ones start.
		for (ActionScript aScript : action.getScriptActionList()) {
			proc = executeScript(aScript, workingDir, seperate);
		}

		return proc;
	}

	/**
	 * Uses only the first ActionScript and its first script, so the action must hold at least one
	 * of each; arguments are added unsplit, giving for example [/tmp/action_script123.tmp, arg1].
	 */
	public ArrayList<String> getCommand() {

		ActionScript aScript = action.getScriptActionList().get(0);
		String script = aScript.getScriptList().get(0);
		File scriptFile = makeScriptFile(script);

		if (scriptFile == null) {
			log.error("Cannot execute script => \n" + script);
			return null;
		}

		ArrayList<String> cmd = new ArrayList<String>();
		cmd.add(scriptFile.getAbsolutePath());

		for (String arg : aScript.getArguments()) {
			cmd.add(arg);
		}

		return cmd;
	}

	private Process executeScript(ActionScript aScript, String workingDir, boolean seperate) {

		Process proc = null;
		for (String script : aScript.getScriptList()) {

			// Make script file
			File scriptFile = makeScriptFile(script);

			if (scriptFile == null) {
				log.error("Cannot execute script => \n" + script);
				return null;
			}

			ArrayList<String> cmd = new ArrayList<String>();
			cmd.add(scriptFile.getAbsolutePath());

			for (String arg : aScript.getArguments()) {
				if (seperate) {
					// Splits on single spaces, so "-j 4" becomes "-j", "4", while "a  b" becomes
					// "a", "", "b".
					String args[] = arg.split(" ");

					for(String part:args)
					{
						cmd.add(part);
					}
				} else {
					cmd.add(arg);
				}
			}

			CommandRunner cRunner = new CommandRunner();

			try {
				// The environment comes from the shared PluginEnvironmentVariable store, so the
				// script sees whatever values were set before this call.
				proc = cRunner.execute(cmd, workingDir, PluginEnvironmentVariable.getEnvVars());
			} catch (IOException e) {
				log.exception(e);
				return null;
			} catch (InterruptedException e) {
				log.exception(e);
				return null;
			}

			// Returning null here ends only this ActionScript; execute still moves on to the next
			// one.
			if (proc == null) {
				return null;
			}

			// Readers start before any waiting, so a process that fills its pipe buffers cannot
			// stall waitFor.
			printCommandOutput(cRunner);

			try {
				// Short-circuit: waitFor is called only when waitable is set.
				if (waitable && cRunner.waitFor() != 0) {
					log.error("Action script error. Exit value is " + cRunner.getExitValue());
				}
			} catch (InterruptedException e) {
				log.exception(e);
			}
		}

		return proc;
	}

	/**
	 * createTempFile picks a unique name such as action_script123.tmp in the default temp
	 * directory; the file is marked executable so it can be the command itself. It is deleted at
	 * JVM exit, not when the process ends, and any IO failure gives null.
	 */
	private File makeScriptFile(String script) {

		File tmpFile = null;

		try {
			tmpFile = File.createTempFile(TEMP_SCRIPT_FILE_NAME, TEMP_SCRIPT_FILE_EXTENSION);

		} catch (IOException e) {
			log.exception(e);
			return null;
		}

		FileWriter fWriter = null;

		try {
			fWriter = new FileWriter(tmpFile);
			fWriter.write(script);
			fWriter.flush();
			fWriter.close();
		} catch (IOException e) {
			log.exception(e);
			return null;
		} finally {
			if (fWriter != null) {
				try {
					fWriter.close();
				} catch (IOException e) {
					log.exception(e);
					return null;
				}
			}
		}

		tmpFile.setExecutable(true);

		tmpFile.deleteOnExit();

		return tmpFile;
	}

	private void printCommandOutput(CommandRunner cr) {

		print(cr.getInputStream(), outputStream);
		print(cr.getErrorStream(), errorStream);
	}

	/**
	 * readLine strips line endings, so one newline is added back before each line is logged and
	 * written to the output stream (using the default charset); the thread is returned, but the
	 * shown callers do not join it.
	 */
	private Thread print(final InputStream input, final OutputStream output) {
		Thread printThread = new Thread(new Runnable() {

			@Override
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				String line = null;

				try {
					while ((line = reader.readLine()) != null) {

						line += "\n";

						if (log != null) {
							log.info(line);
						}

						if (output != null) {
							output.write(line.getBytes());
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		printThread.start();

		return printThread;
	}

	public void setWaitable(boolean waitable) {
		this.waitable = waitable;
	}
}
