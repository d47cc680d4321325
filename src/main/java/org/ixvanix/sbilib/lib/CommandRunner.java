package org.ixvanix.sbilib.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Starts one command and gives access to its process.
 */
public class CommandRunner {
	private static Process currentProcess = null;
	private Process process = null;

	/**
	 * Starts cmd in workingDir (null: the current folder), with env added to this process's
	 * environment (null: nothing added).
	 */
	public Process execute(List<String> cmd, String workingDir, Map<String, String> env) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(cmd);
		if (workingDir != null) {
			builder.directory(new File(workingDir));
		}
		if (env != null) {
			builder.environment().putAll(env);
		}
		process = builder.start();
		currentProcess = process;
		return process;
	}

	public int waitFor() throws InterruptedException {
		return process.waitFor();
	}

	public int getExitValue() {
		return process.exitValue();
	}

	public InputStream getInputStream() {
		return process.getInputStream();
	}

	public InputStream getErrorStream() {
		return process.getErrorStream();
	}

	/**
	 * The last process that any CommandRunner started.
	 */
	public static Process getCurrentProcess() {
		return currentProcess;
	}
}
