package org.ixvanix.sbilib.lib;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;

/**
 * Appends dated, levelled lines to one file. A line that can't be written is dropped, so logging
 * never throws.
 */
public class Log {
	private final File file;

	private Log(File file) {
		this.file = file;
	}

	/**
	 * Creates the file's folder when missing.
	 */
	public static Log createLog(String path) {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		return new Log(file);
	}

	public void info(String message) {
		write("INFO", message);
	}

	public void warn(String message) {
		write("WARN", message);
	}

	public void error(String message) {
		write("ERROR", message);
	}

	public void log(String message) {
		write("LOG", message);
	}

	public void exception(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		write("ERROR", trace.toString());
	}

	private synchronized void write(String level, String message) {
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(String.format("%s [%s] %s%n", LocalDateTime.now(), level, message));
		} catch (IOException e) {
			// The line is dropped.
		}
	}
}
