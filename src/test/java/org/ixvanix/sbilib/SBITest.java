/*
 * Runs the SBI facade end to end. Before each test it creates a target and writes a small C
 * project with a Makefile into a temporary folder. Build, clean, debug and kill start real
 * processes, and their output reaches the captured streams some time after it is produced, so
 * awaitOutput polls instead of reading once.
 */
package org.ixvanix.sbilib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.ixvanix.sbilib.constants.SBIConstants;
import org.ixvanix.sbilib.core.ActionRunner;
import org.ixvanix.sbilib.exception.SBIException;
import org.ixvanix.sbilib.ide.DebugOption;
import org.ixvanix.sbilib.ide.PluginEnvironmentVariable;
import org.ixvanix.sbilib.ide.ToolchainAction;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The facade's jobs, on the copy of stubs/sdk that the build puts under target/test-sdk.
 */
class SBITest {
	/**
	 * The rootstrap and toolchain ids equal their file names without .xml, as the listing test
	 * checks. create writes TARGET as test-target.xml.
	 */
	private static final String ROOTSTRAP = "host-rootstrap";
	private static final String TOOLCHAIN = "host-gcc";
	private static final String TARGET = "test-target";

	private final SBI sbi = SBI.getInstance();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	@TempDir
	Path project;

	@BeforeEach
	void createTarget() throws IOException {
		// Fresh streams are set each time, so the assertions read only this test's output.
		sbi.setOutputStream(out);
		sbi.setErrorStream(err);
		assertTrue(sbi.create(ROOTSTRAP, TOOLCHAIN, TARGET));
		Files.writeString(project.resolve("hello.c"), "#include <stdio.h>\nint main(void) { puts(\"hello\"); return 0; }\n");
		// The Makefile echoes each variable the build hands it, so tests can check them in the
		// output. make also echoes the cc recipe line into out.
		Files.writeString(project.resolve("Makefile"), "hello: hello.c\n\tcc -o hello hello.c\n"
				+ "\t@echo \"env: $(option) $(cliprojpath) $(clisdkpath) $(cliunitprojpath) $(cliappid) $(TOOLCHAIN) $(ROOTSTRAP)\"\n"
				+ "clean:\n\trm -f hello\n\t@echo \"cleaned [$(cliprojpath)]\"\n");
	}

	@AfterEach
	void removeTarget() throws SBIException {
		// Removing the target after each test leaves only the rootstrap and toolchain files in the
		// plugin folder, which the listing tests expect.
		sbi.remove(TARGET);
	}

	/** Waits for the process, then for its output to reach the stream. */
	private static String awaitOutput(Process process, ByteArrayOutputStream stream, String expected) throws Exception {
		assertNotNull(process);
		process.waitFor();
		// Polls up to 100 times at 50 ms, about five seconds in all. If expected never arrives,
		// the stream is still returned, so the caller's assertion message shows what did arrive.
		for (int i = 0; i < 100 && !stream.toString().contains(expected); i++) {
			Thread.sleep(50);
		}
		return stream.toString();
	}

	@Test
	void listsPluginFileNamesByKind() throws SBIException {
		assertEquals(List.of("host-rootstrap.xml"), sbi.list(SBI.PLUGIN.ROOTSTRAP));
		assertEquals(List.of("host-gcc.xml"), sbi.list(SBI.PLUGIN.TOOLCHAIN));
		assertEquals(List.of(TARGET + ".xml"), sbi.list(SBI.PLUGIN.TARGET));
		// A null kind gives an empty list instead of an exception.
		assertTrue(sbi.list(null).isEmpty());
	}

	@Test
	void showGivesAttributesAndPropertiesOfAnyKind() throws SBIException {
		assertEquals("gcc", sbi.show(TOOLCHAIN).getProperty("name"));
		assertEquals("This machine's own root", sbi.show(ROOTSTRAP).getProperty("description"));
		// A target's attributes come through show like any other plugin's, here its toolchain id.
		assertEquals(TOOLCHAIN, sbi.show(TARGET).getProperty("toolchain"));
		assertThrows(SBIException.class, () -> sbi.show("no-such-plugin"));
	}

	@Test
	void createNeedsKnownRootstrapAndToolchainAndRemakesFromTargetId() throws SBIException {
		assertFalse(sbi.create("no-rootstrap", TOOLCHAIN, "other"));
		assertFalse(sbi.create(ROOTSTRAP, "no-toolchain", "other"));
		// Neither failed create wrote a file named other.
		assertEquals(List.of(TARGET + ".xml"), sbi.list(SBI.PLUGIN.TARGET));

		// Given only a target id, create rebuilds that target from the ids it already holds.
		assertTrue(sbi.create(TARGET));
		assertEquals(ROOTSTRAP, sbi.show(TARGET).getProperty("rootstrap"));
		assertThrows(SBIException.class, () -> sbi.create("no-target"));
	}

	@Test
	void removeDeletesTheTargetOnce() throws SBIException {
		assertTrue(sbi.remove(TARGET));
		assertTrue(sbi.list(SBI.PLUGIN.TARGET).isEmpty());
		// The second remove finds no target and gives false.
		assertFalse(sbi.remove(TARGET));
		assertThrows(SBIException.class, () -> sbi.show(TARGET));
	}

	@Test
	void buildRunsMakeWithTheEnvironmentAndPrintsToStreamAndLog() throws Exception {
		// option is empty, so two spaces follow "env:". The unit path and app id reach make as
		// cliunitprojpath and cliappid.
		String output = awaitOutput(sbi.build(TARGET, "", "/proj", "/sdk", "/unit", "app.id", project.toString()), out, "env:");
		assertTrue(output.contains("cc -o hello hello.c"), output);
		assertTrue(output.contains("env:  /proj /sdk /unit app.id host-gcc host-rootstrap"), output);
		assertTrue(Files.isExecutable(project.resolve("hello")));
		// The build's output lines are also appended to sbi.log in the SBI home folder.
		String log = Files.readString(Path.of(SBIConstants.getSBIHomePath(), "sbi.log"));
		assertTrue(log.contains("cc -o hello hello.c"), log);

		// makeClean hands on no CLI value: the null ones set by build are no longer seen.
		output = awaitOutput(sbi.makeClean(TARGET, "clean", project.toString()), out, "cleaned");
		assertTrue(output.contains("cleaned []"), output);
		assertFalse(Files.exists(project.resolve("hello")));
	}

	@Test
	void actionsOfAnUnknownTargetGiveNull() throws SBIException {
		// Each of these calls gives null for an unknown target instead of a process or an
		// exception.
		assertNull(sbi.build("no-target", "", null, null, null, null, project.toString()));
		assertNull(sbi.makeClean("no-target", "clean", project.toString()));
		assertNull(sbi.debug("no-target", "", "/", "", "", project.toString()));
		assertNull(sbi.kill("no-target", "1"));
		assertNull(sbi.getActionScript("make", "no-target"));
		assertNull(sbi.getDebugCommand("no-target", "", new DebugOption()));
	}

	@Test
	void buildErrorsReachTheErrorStream() throws Exception {
		// Without hello.c, make cannot build hello, and its complaint goes to err, not out.
		Files.delete(project.resolve("hello.c"));
		String errors = awaitOutput(sbi.build(TARGET, "", null, null, null, null, project.toString()), err, "hello.c");
		assertTrue(errors.contains("No rule to make target 'hello.c'"), errors);
	}

	@Test
	void debugRunsGdbWithTheDebugEnvironment() throws Exception {
		// gdb -batch runs the program only if gdb-options "-ex run" reached it; gdb may start it under
		// a shell that drops the variable "gdb-options" itself, so that one is not looked for.
		String output = awaitOutput(sbi.debug(TARGET, "/usr/bin/env", "/root/path", "secret", "-ex run", project.toString()), out, "sysroot=");
		// The program being debugged is env, so its output lists the variables the debug action
		// set.
		assertTrue(output.contains("option=/usr/bin/env"), output);
		assertTrue(output.contains("rootpath=/root/path"), output);
		assertTrue(output.contains("passwd=secret"), output);
		// debug passes no sysroot, so it is DebugOption's default "/", and env ends that line with
		// a newline.
		assertTrue(output.contains("sysroot=/\n"), output);
		assertTrue(output.contains("TOOLCHAIN=host-gcc"), output);
	}

	@Test
	void debugCommandIsTheDebugScriptNotRun() throws Exception {
		DebugOption option = new DebugOption();
		ArrayList<String> command = sbi.getDebugCommand(TARGET, "/usr/bin/env", option);
		// The command is a single path, to a script that exists and can be run.
		assertEquals(1, command.size());
		assertTrue(Files.readString(Path.of(command.get(0))).contains("gdb -batch"));
		assertTrue(new File(command.get(0)).canExecute());
	}

	@Test
	void killEndsTheProcessById() throws Exception {
		// An unrelated sleep process gives kill a real pid to end.
		Process sleeper = new ProcessBuilder("sleep", "60").start();
		Process kill = sbi.kill(TARGET, String.valueOf(sleeper.pid()));
		assertEquals(0, kill.waitFor());
		// kill's process is the one getCurrentProcess now reports.
		assertSame(kill, sbi.getCurrentProcess());
		sleeper.waitFor();
		assertFalse(sleeper.isAlive());

		// A pid of -1 is refused, with the message on err.
		String errors = awaitOutput(sbi.kill(TARGET, "-1"), err, "not a process id");
		assertTrue(errors.contains("not a process id: -1"), errors);
	}

	@Test
	void namedActionRunsThroughActionRunner() throws Exception {
		ToolchainAction make = sbi.getActionScript("make", TARGET);
		assertEquals("make", make.getActionName());
		assertNull(sbi.getActionScript("no-action", TARGET));

		// option goes into the shared variable table used for actions' scripts, and it stays set
		// after this test.
		PluginEnvironmentVariable.setEnvVar("option", "hello");
		ActionRunner runner = new ActionRunner(null, make);
		runner.setOutputStream(out);
		Process process = runner.execute(project.toString());
		assertSame(process, sbi.getCurrentProcess());
		assertEquals(0, process.waitFor());
		assertTrue(Files.isExecutable(project.resolve("hello")));
	}
}
