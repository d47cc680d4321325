/*
 * Tests that write plugin and PackageInfo XML under a JUnit temporary directory, then check what
 * SBIRootstrapManager, RootstrapManager and SBIToolchainManager read back from it. String helpers
 * build the markup, and each test writes its files under home. It then calls the managers' static
 * methods and asserts ids, fields, lookups and macro expansion. home is new for each test, so no
 * files carry over; writeRootstraps is the setup shared by the two rootstrap tests.
 */
package org.ixvanix.sbilib.for_cli.sbiplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixvanix.sbilib.for_cli.RootstrapData;
import org.ixvanix.sbilib.for_cli.RootstrapManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rootstraps, toolchains, frameworks and rootstrap parameters read from XML that the tests write.
 */
class SBIPluginManagersTest {

	/**
	 * JUnit injects a new empty directory before each test; its path is passed to the managers as
	 * the SDK home.
	 */
	@TempDir
	Path home;

	/**
	 * Creates missing parent folders such as plugins or rs/info and overwrites any existing file,
	 * returning the File so tests can pass it on.
	 */
	private File write(String name, String xml) throws IOException {
		Path file = home.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, xml).toFile();
	}

	/**
	 * Holds two gcc toolchains with the second marked default, plus a gdb tool; values keep the
	 * literal ${SDK} so macro tests can expand it.
	 */
	private static String rootstrap(String id, String version, String arch) {
		return "<rootstrap id='" + id + "' name='mobile' version='" + version + "' architecture='" + arch + "' path='${SDK}/rs/" + id + "'>"
				+ "<property key='DEV_PACKAGE_CONFIG_PATH' value='${SDK}/info'/>"
				+ "<toolchain name='gcc' version='9.2'/><toolchain name='gcc' version='6.2' default='true'/>"
				+ "<tool name='gdb' version='8' path='${SDK}/gdb'/></rootstrap>";
	}

	/**
	 * Writes a.xml with two rootstraps, b.XML with an upper-case extension, a toolchain definition
	 * and a .txt file; the next test expects only rs-x86 and rs-arm-5, so b.XML counts while
	 * notes.txt and t.xml give no rootstrap.
	 */
	private void writeRootstraps() throws IOException {
		write("plugins/a.xml", "<extension point='rootstrapDefinition'>" + rootstrap("rs-x86", "6.0", "i686") + rootstrap("rs-arm", "6.0", "armv7l") + "</extension>");
		write("plugins/b.XML", "<extension point='rootstrapDefinition'>" + rootstrap("rs-arm-5", "5.5", "armel") + "</extension>");
		write("plugins/t.xml", "<extension point='toolchainDefinition'><toolchain id='x' name='gcc-9.2'/></extension>");
		write("plugins/notes.txt", "<extension point='rootstrapDefinition'>" + rootstrap("ignored", "1", "x86") + "</extension>");
	}

	@Test
	void rootstrapsAreReadAndFound() throws IOException {
		writeRootstraps();
		// Sorted by id so the assertion does not depend on the order files are read.
		List<RootstrapData> list = SBIRootstrapManager.getRootstrapDataList(home.toString());
		list.sort(Comparator.comparing(RootstrapData::getId));
		// Only the first rootstrap of a file is read.
		assertEquals(List.of("rs-arm-5", "rs-x86"), list.stream().map(RootstrapData::getId).toList());

		RootstrapData x86 = SBIRootstrapManager.getRootstrapData(home.resolve("plugins/a.xml").toFile());
		assertEquals("i686", x86.getArchitecture());
		// The version attribute is what getPlatformName returns.
		assertEquals("6.0", x86.getPlatformName());
		assertEquals("rs-x86", x86.getProperty("id"));
		assertEquals("${SDK}/info", x86.getProperty("DEV_PACKAGE_CONFIG_PATH"));
		// Asserts that the toolchain marked default, 6.2, wins over 9.2, which is listed first.
		assertEquals("6.2", x86.getDefaultToolchain("gcc").version);
		assertEquals("${SDK}/gdb", x86.getTool("gdb").path);
		// A toolchainDefinition file yields null, not a rootstrap.
		assertNull(SBIRootstrapManager.getRootstrapData(home.resolve("plugins/t.xml").toFile()));

		assertEquals("rs-arm-5", SBIRootstrapManager.getRootstrap(list, "rs-arm-5").getId());
		// rs-arm came second in a.xml, so it never entered the list.
		assertNull(SBIRootstrapManager.getRootstrap(list, "rs-arm"));
		// The platform and the architecture's group must both match.
		assertEquals("rs-x86", SBIRootstrapManager.getRootstrap(list, "6.0", "x86").getId());
		// armv7l finds the armel rootstrap and x86 finds i686, so each pair is expected to share
		// an architecture group.
		assertEquals("rs-arm-5", SBIRootstrapManager.getRootstrap(list, "5.5", "armv7l").getId());
		// x86_64 falls outside i686's group, and a null architecture matches nothing.
		assertNull(SBIRootstrapManager.getRootstrap(list, "6.0", "x86_64"));
		assertNull(SBIRootstrapManager.getRootstrap(list, "6.0", null));
	}

	@Test
	void olderRootstrapManagerReadsEveryRootstrapAndMatchesArchitectureByName() throws IOException {
		writeRootstraps();
		// Three here, against two for SBIRootstrapManager: both rootstraps of a.xml plus b.XML.
		List<RootstrapData> list = RootstrapManager.getRootstrapDataList(home.toString());
		assertEquals(3, list.size());
		assertEquals("rs-arm", RootstrapManager.getRootstrap(list, "rs-arm").getId());
		// ARMV7L finds armv7l, so names compare ignoring case; armel on 6.0 finds nothing because
		// the only armel rootstrap is 5.5.
		assertEquals("rs-arm", RootstrapManager.getRootstrap(list, "6.0", "ARMV7L").getId());
		assertNull(RootstrapManager.getRootstrap(list, "6.0", "armel"));
	}

	@Test
	void rootstrapListIsNullWithoutPluginFiles() throws IOException {
		// With no plugins folder, every list is null.
		assertNull(SBIRootstrapManager.getRootstrapDataList(home.toString()));
		assertNull(RootstrapManager.getRootstrapDataList(home.toString()));
		assertNull(SBIToolchainManager.getToolchainDataList(home.toString()));
		// Once plugins exists but is empty, rootstraps still give null while toolchains give an
		// empty list.
		Files.createDirectories(home.resolve("plugins"));
		assertNull(SBIRootstrapManager.getRootstrapDataList(home.toString()));
		assertTrue(SBIToolchainManager.getToolchainDataList(home.toString()).isEmpty());
	}

	/**
	 * CC and gdb use ${TC} while the path uses ${SDK}, so one macro map can expand both.
	 */
	private static String toolchain(String id, String name, String arch) {
		return "<toolchain id='" + id + "' name='" + name + "' version='1' architecture='" + arch + "' path='${SDK}/" + id + "'>"
				+ "<property key='CC' value='${TC}/bin/gcc'/><tool name='gdb' path='${TC}/gdb'/></toolchain>";
	}

	@Test
	void toolchainsAreReadAndChosen() throws IOException {
		// Five toolchains: gcc 4.9, 9.2, 10.0 and 6.2 on different architectures, plus llvm; the
		// rootstrap file beside them must not enter the list.
		write("plugins/tc.xml", "<extension point='toolchainDefinition'>" + toolchain("g49", "gcc-4.9", "i386") + toolchain("g92", "gcc-9.2", "x86")
				+ toolchain("g100", "gcc-10.0", "x86") + toolchain("g62", "gcc-6.2", "arm") + toolchain("l100", "llvm-10.0", "x86") + "</extension>");
		write("plugins/rs.xml", "<extension point='rootstrapDefinition'>" + rootstrap("rs", "6.0", "x86") + "</extension>");
		List<SBIToolchainData> list = SBIToolchainManager.getToolchainDataList(home.toString());
		// Toolchains keep file order, so no sort is needed.
		assertEquals(List.of("g49", "g92", "g100", "g62", "l100"), list.stream().map(SBIToolchainData::getId).toList());

		// The name matches ignoring case, and i686 is accepted for an x86 toolchain.
		assertEquals("g92", SBIToolchainManager.getToolchain(list, "GCC-9.2", "i686").getId());
		assertNull(SBIToolchainManager.getToolchain(list, "gcc-9.2", "armv7l"));
		// Versions compare as dotted numbers, and the architecture by name.
		assertEquals("g100", SBIToolchainManager.getLatestToolchain(list, "gcc", "X86").getId());
		// Unlike getToolchain, i686 finds nothing here even though x86 toolchains exist.
		assertNull(SBIToolchainManager.getLatestToolchain(list, "gcc", "i686"));

		// Platform 2.3.1 picks g49, the i386 gcc-4.9, for x86.
		assertEquals("g49", SBIToolchainManager.getToolchainForPlatform(list, "gcc", "x86", "2.3.1").getId());
		assertEquals("g62", SBIToolchainManager.getToolchainForPlatform(list, "gcc", "armel", "5.5").getId());
		// Platform 6.0 on x86 picks g92 rather than the newer g100.
		assertEquals("g92", SBIToolchainManager.getToolchainForPlatform(list, "gcc", "x86", "6.0").getId());
		// The toolchain name prefix selects the family, so llvm finds l100.
		assertEquals("l100", SBIToolchainManager.getToolchainForPlatform(list, "llvm", "x86", "7.0").getId());

		// Properties and tools expand from their raw values on every call.
		SBIToolchainData gcc = list.get(1);
		// getProperty returns null until processMacro has been called.
		assertNull(gcc.getProperty("CC"));
		gcc.processMacro(Map.of("TC", "/opt/tc", "SDK", "/sdk"));
		assertEquals("/opt/tc/bin/gcc", gcc.getProperty("CC"));
		assertEquals("/opt/tc/gdb", gcc.getTool("gdb").path);
		assertEquals("/sdk/g92", gcc.getPath());
		// The map now lacks SDK; CC is rebuilt from its raw value, so only TC matters to it.
		gcc.processMacro(Map.of("TC", "/new"));
		assertEquals("/new/bin/gcc", gcc.getProperty("CC"));
		assertEquals("${TC}/bin/gcc", gcc.getPropertyOrg("CC"));
	}

	@Test
	void rootstrapMacrosExpandInPlace() throws IOException {
		// A single rootstrap keeps property, path and tool values checked after expansion.
		write("plugins/a.xml", "<extension point='rootstrapDefinition'>" + rootstrap("rs", "6.0", "x86") + "</extension>");
		RootstrapData data = SBIRootstrapManager.getRootstrapData(home.resolve("plugins/a.xml").toFile());
		data.processMacro(Map.of("SDK", "/sdk"));
		assertEquals("/sdk/rs/rs", data.getPath());
		// The expanded path also appears as the property named path.
		assertEquals("/sdk/rs/rs", data.getProperty("path"));
		assertEquals("/sdk/info", data.getProperty("DEV_PACKAGE_CONFIG_PATH"));
		assertEquals("/sdk/gdb", data.getTool("gdb").path);
		// With % delimiters and an unrelated macro, the gdb path stays as expanded earlier, so
		// expansion replaced the stored values.
		data.processMacro(Map.of("X", "y"), "%", "%");
		assertEquals("/sdk/gdb", data.getTool("gdb").path);
	}

	/**
	 * The description element is left out when description is null.
	 */
	private static String packageInfo(String id, String path, String baseId, String name, String description, String items) {
		return "<PackageInfo id='" + id + "' path='" + path + "' base_id='" + baseId + "'><DevPackage name='" + name + "' is_framework='true'>"
				+ (description == null ? "" : "<description>" + description + "</description>") + items + "</DevPackage></PackageInfo>";
	}

	@Test
	void frameworksAreTheInfoFileAndTheRootstrapsAddOns() throws IOException {
		File info = write("info/mobile.xml", packageInfo("mobile", "", "", "Native", "Core API", ""));
		// addon's base_id matches the rootstrap id rs, while other.xml's does not, and plain.xml
		// is not PackageInfo.
		write("info/addon.xml", packageInfo("addon", "addon-root", "rs", "Extra", null, ""));
		write("info/other.xml", packageInfo("other", "", "other-rs", "Other", null, ""));
		write("info/plain.xml", "<NotPackageInfo/>");

		List<SBIFrameworkData> frameworks = new ArrayList<>(SBIRootstrapManager.getFrameworkDataList(info, "rs"));
		frameworks.sort(Comparator.comparing(SBIFrameworkData::getName));
		assertEquals(2, frameworks.size());
		SBIFrameworkData addon = frameworks.get(0);
		assertEquals("Extra", addon.getName());
		assertEquals("add-on", addon.getType());
		assertEquals("addon-root", addon.getPath());
		SBIFrameworkData core = frameworks.get(1);
		assertEquals("framework", core.getType());
		// The framework's path is the info file's absolute path, while the add-on's is its path
		// attribute.
		assertEquals(info.getAbsolutePath(), core.getPath());
		assertEquals("Core API", core.getDescription());

		// A relative file that does not exist gives null.
		assertNull(SBIRootstrapManager.getFrameworkDataList(new File("mobile.xml"), "rs"));
	}

	@Test
	void rootstrapParamCollectsPathsAndLibraries() throws IOException {
		// Only libfoo.so and libbar.a come back, as foo and bar; libold.so.1 and baz.so are
		// dropped.
		String items = "<include_path>/include</include_path><include_path>/include/app</include_path>"
				+ "<library_path>/lib</library_path><library>libfoo.so</library><library>libbar.a</library>"
				+ "<library>libold.so.1</library><library>baz.so</library>";
		File relative = write("rs/info/app.xml", packageInfo("app", "usr", "", "App", null, items));
		File onRoot = write("rs/info/core.xml", packageInfo("core", "", "", "Core", null, "<include_path>/inc</include_path>"));

		// A null map makes a new one; with path usr the root is rs/usr beside the info folder, and
		// /unused is not used.
		Map<String, List<String>> param = SBIRootstrapManager.getRootstrapParam(null, "/unused", relative.getPath());
		String root = home.resolve("rs/usr").toString();
		assertEquals(List.of(root + "/include", root + "/include/app"), param.get("include_path"));
		assertEquals(List.of(root + "/lib"), param.get("library_path"));
		assertEquals(List.of("foo", "bar"), param.get("library"));

		// A second file appends to the same lists; with no library path /usr/lib stands in.
		assertSame(param, SBIRootstrapManager.getRootstrapParam(param, "/rootstrap", onRoot.getPath()));
		assertEquals(List.of(root + "/include", root + "/include/app", "/rootstrap/inc"), param.get("include_path"));
		assertEquals(List.of(root + "/lib", "/usr/lib"), param.get("library_path"));

		// A file that is not PackageInfo and a missing file both give null.
		assertNull(SBIRootstrapManager.getRootstrapParam(new HashMap<>(), "/rs", write("x.xml", "<Other/>").getPath()));
		assertNull(SBIRootstrapManager.getRootstrapParam(null, "/rs", home.resolve("missing.xml").toString()));
	}
}
