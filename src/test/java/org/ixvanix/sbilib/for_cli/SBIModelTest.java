/*
 * Tests SBIMacro, SBIExecute and SBIAction without any SDK. One test realizes macros from each
 * kind of origin, one expands values, and two turn a small action model into a command line and an
 * environment map. Each expected string is the worked result of one expansion rule.
 */
package org.ixvanix.sbilib.for_cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvanix.sbilib.for_cli.sbiplugin.SBIToolchainData;
import org.junit.jupiter.api.Test;

/**
 * Macros realized and expanded, and actions turned into command lines and environments.
 */
class SBIModelTest {

	@Test
	void macrosAreRealizedFromEveryOrigin() {
		SBIToolchainData toolchain = new SBIToolchainData("tc", "gcc-9.2", "9.2", "x86", "/tc");
		toolchain.addTool("gcc", "9.2", "${TC}/bin/gcc");
		toolchain.addProperty("prefix", "i586-linux-");
		// This replaces ${TC} in the gcc tool path, so the CC macro below reads /opt/tc/bin/gcc.
		toolchain.processMacro(Map.of("TC", "/opt/tc"));
		RootstrapData rootstrap = new RootstrapData("rs", "mobile", "6.0", "x86", "/rs");
		// This is a backslash path. The linuxsep attribute on SYSROOT turns it into C:/rs/root.
		rootstrap.addProperty("sysroot", "C:\\rs\\root");
		rootstrap.addTool("gdb", "8", "/rs/gdb");
		SBIBuildParamData sysVars = new SBIBuildParamData();
		sysVars.putProperty("sdk.path", "/sdk");
		// A list value is joined per macro, using that macro's separator, prefix and suffix.
		sysVars.putProperty("sources", List.of("a.c", "b.c"));

		SBIMacro macro = new SBIMacro();
		macro.addMacroOrigin("SEP", "sysvar", "OS", "dir.separator", null, null, null, null);
		macro.addMacroOrigin("SDK", "sysvar", "SDK", "sdk.path", null, null, null, null);
		macro.addMacroOrigin("CC", "sysvar", "TOOLCHAIN", "tool:gcc", null, null, null, null);
		macro.addMacroOrigin("PREFIX", "sysvar", "TOOLCHAIN", "property:prefix", null, null, null, null);
		macro.addMacroOrigin("GDB", "sysvar", "ROOTSTRAP", "tool:gdb", null, null, null, null);
		macro.addMacroOrigin("SYSROOT", "sysvar", "ROOTSTRAP", "property:sysroot", null, null, null, "linuxsep");
		// Reads include_path from the map passed last: two paths, each prefixed with -I and joined
		// by a space.
		macro.addMacroOrigin("INC", "sysvar", "ROOTSTRAP", "devpackage:include_path", " ", "-I", "", null);
		// The prefix ${SDK}/ expands through the SDK macro, giving /sdk/a.c and /sdk/b.c joined by
		// a comma.
		macro.addMacroOrigin("SRC", "sysvar", "PROJECT", "sources", ",", "${SDK}/", "", null);
		macro.addMacroOrigin("SRCS", "sysvar", "PROJECT", "sources", " ", null, null, null);
		macro.addMacroOrigin("MODE", "user", null, "debug", null, null, null, null);
		// An empty user value with strip leaves the macro out altogether.
		macro.addMacroOrigin("EMPTY", "user", null, "", null, null, null, "strip");
		// The SBISysVar getter answers os.name, giving asked-OS. No source knows "none", so
		// UNKNOWN is also left out.
		macro.addMacroOrigin("ASKED", "sysvar", "OS", "os.name", null, null, null, null);
		macro.addMacroOrigin("UNKNOWN", "sysvar", "PROJECT", "none", null, null, null, null);

		SBISysVar getter = (source, valueOp) -> valueOp.equals("os.name") ? "asked-" + source : null;
		macro.realizeAllMacros(sysVars, getter, toolchain, rootstrap, Map.of("include_path", List.of("/rs/a", "/rs/b")));

		Map<String, String> macros = macro.getMacros();
		assertEquals(File.separator, macros.get("SEP"));
		assertEquals("/sdk", macros.get("SDK"));
		assertEquals("/opt/tc/bin/gcc", macros.get("CC"));
		assertEquals("i586-linux-", macros.get("PREFIX"));
		assertEquals("/rs/gdb", macros.get("GDB"));
		assertEquals("C:/rs/root", macros.get("SYSROOT"));
		assertEquals("-I/rs/a -I/rs/b", macros.get("INC"));
		assertEquals("/sdk/a.c,/sdk/b.c", macros.get("SRC"));
		assertEquals("a.c b.c", macros.get("SRCS"));
		assertEquals("debug", macros.get("MODE"));
		assertEquals("asked-OS", macros.get("ASKED"));
		assertFalse(macros.containsKey("EMPTY"));
		assertFalse(macros.containsKey("UNKNOWN"));
		// Realizing also stores os.name.linux as Linux in sysVars, and leaves os.name.windows
		// unset.
		assertEquals("Linux", sysVars.getProperty("os.name.linux"));
		assertNull(sysVars.getProperty("os.name.windows"));
	}

	@Test
	void valuesExpandMacrosVariablesAndScriptMarkup() {
		SBIMacro macro = new SBIMacro();
		macro.addMacro("ARCH", "x86");
		macro.addVariable("HOME_DIR", "home");
		// With no Runner, an unknown variable expands to empty, and #{1 + 1} stays as written.
		assertEquals("arch=x86 home= #{1 + 1}", macro.processValue("arch=${ARCH} home=${HOME_DIR} #{1 + 1}"));

		// With a Runner, variables are answered through it; a macro wins over a variable.
		macro.setMacroRunner(name -> name.equals("home") ? "/home/me" : null);
		// ARCH now also names a variable, but the ARCH macro still gives x86. HOME_DIR's variable
		// name, home, goes to the Runner, which answers /home/me.
		macro.addVariable("ARCH", "home");
		assertEquals("x86 /home/me", macro.processValue("${ARCH} ${HOME_DIR}"));

		macro.addScript("function lib(name) { return '-l' + name; }");
		macro.addScript("var sep = ':';");
		// Markup is evaluated against the added scripts: lib('foo') gives -lfoo and sep gives ":".
		// #{nothing(} fails and is kept as written.
		assertEquals("-lfoo:x86 #{nothing(}", macro.processValue("#{lib('foo')}#{sep}${ARCH} #{nothing(}"));
		assertNull(macro.processValue(null));
	}

	/**
	 * Each call builds a fresh model whose build action uses the model's macro table, with CC,
	 * DEBUG and BIN set.
	 */
	private static SBIModel model() {
		SBIModel model = new SBIModel();
		SBIMacro macro = model.getMacro();
		macro.addMacro("CC", "/opt/bin/gcc");
		macro.addMacro("DEBUG", "yes");
		macro.addMacro("BIN", "/opt/bin");
		SBIAction action = new SBIAction();
		action.setName("build");
		action.setMacro(macro);
		model.getActions().put(action.getName(), action);
		return model;
	}

	@Test
	void executeGivesTheExpandedCommandLine() {
		SBIAction action = model().getActions().get("build");
		SBIExecute exec = new SBIExecute("${CC}", "/work", 0, new String[] {"necessary"});
		// The third argument is a condition. DEBUG expands to yes, so debug is kept, and
		// ${DEBUG_LEVEL} expands to blank and is dropped, leaving -g. RELEASE is no macro, so -O2
		// is left out.
		exec.addParam("debug", new String[] {"-g", "${DEBUG_LEVEL}"}, "${DEBUG}");
		exec.addParam("release", new String[] {"-O2"}, "${RELEASE}");
		// Words that are blank after expansion, a lone space included, are dropped. A null
		// condition keeps the param.
		exec.addParam("empty", new String[] {" ", "${NONE}"}, null);
		exec.addParam("out", new String[] {"-o", "app"}, null);
		action.addExec(exec);

		assertEquals(1, action.getExecCount());
		assertArrayEquals(new String[] {"/opt/bin/gcc", "-g", "-o", "app"}, action.getExec(0).getFullCommand());

		action.addExec(new SBIExecute("${NONE}"));
		// A command that expands to nothing gives a null full command.
		assertNull(action.getExec(1).getFullCommand());
	}

	@Test
	void executeAppliesEnvironmentEntries() {
		SBIAction action = model().getActions().get("build");
		SBIExecute exec = new SBIExecute("make");
		// +PATH prepends with ":", giving /opt/bin:/usr/bin. LIBS+ appends with a space, giving
		// -lc -lm. FLAGS+ has no separator, so its values join directly as -g-O2.
		exec.addEnv("+PATH", "${BIN}", ":", null, null);
		exec.addEnv("LIBS+", "-lm", " ", null, null);
		exec.addEnv("FLAGS+", "-O2", null, null, null);
		// executable wraps the value in double quotes.
		exec.addEnv("CC", "${CC}", null, new String[] {"executable"}, null);
		// windowssep turns the slash of a/b into a backslash.
		exec.addEnv("WIN", "a/b", null, new String[] {"windowssep"}, null);
		// linuxsep turns backslashes into slashes for OTHER, but leaves SBI_SYSROOT's value
		// unchanged.
		exec.addEnv("SBI_SYSROOT", "a\\b", null, new String[] {"linuxsep"}, null);
		exec.addEnv("OTHER", "a\\b", null, new String[] {"linuxsep"}, null);
		// A blank value with strip leaves the existing GONE=old untouched.
		exec.addEnv("GONE", "${NONE}", null, new String[] {"strip"}, null);
		// A null value without strip sets the name to empty. With strip, STRIPPED is never added.
		exec.addEnv("BLANK", null, null, null, null);
		exec.addEnv("STRIPPED", null, null, new String[] {"strip"}, null);
		exec.addEnv("SKIPPED", "x", null, null, "${NONE}");
		// KEPT's require, ${DEBUG}, expands to yes, so the entry is applied.
		exec.addEnv("KEPT", "x", null, null, "${DEBUG}");
		action.addExec(exec);

		Map<String, String> env = new HashMap<>(Map.of("PATH", "/usr/bin", "LIBS", "-lc", "FLAGS", "-g", "GONE", "old"));
		action.getExec(0).applyAllEnvs(env);
		assertEquals("/opt/bin:/usr/bin", env.get("PATH"));
		assertEquals("-lc -lm", env.get("LIBS"));
		assertEquals("-g-O2", env.get("FLAGS"));
		assertEquals("\"/opt/bin/gcc\"", env.get("CC"));
		assertEquals("a\\b", env.get("WIN"));
		assertEquals("a\\b", env.get("SBI_SYSROOT"));
		assertEquals("a/b", env.get("OTHER"));
		assertEquals("old", env.get("GONE"));
		assertEquals("", env.get("BLANK"));
		assertFalse(env.containsKey("STRIPPED"));
		assertFalse(env.containsKey("SKIPPED"));
		assertEquals("x", env.get("KEPT"));
	}
}
