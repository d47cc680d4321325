import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.ixvanix.sbilib.SBI;

/**
 * Calls sbilib the way an IDE does, on a copy of the stand-in SDK under target/. Run from the
 * project's root, after the library is built:
 *
 * java -cp target/classes example/SBIExample.java
 */
public class SBIExample {

	public static void main(String[] args) throws Exception {
		Path sdk = copy(Path.of("stubs", "sdk"), Path.of("target", "example-sdk"));
		Path project = copy(Path.of("example", "hello"), Path.of("target", "example-project"));
		// Read once, when sbilib's classes load: set it before the first call.
		System.setProperty("sdk.installed.path", sdk.toString());

		SBI sbi = SBI.getInstance();
		sbi.setOutputStream(System.out);
		sbi.setErrorStream(System.err);

		List<String> rootstraps = sbi.list(SBI.PLUGIN.ROOTSTRAP);
		List<String> toolchains = sbi.list(SBI.PLUGIN.TOOLCHAIN);
		System.out.println("rootstraps: " + rootstraps);
		System.out.println("toolchains: " + toolchains);

		// The stand-in SDK names each plugin file after its id.
		String rootstrap = rootstraps.get(0).replace(".xml", "");
		String toolchain = toolchains.get(0).replace(".xml", "");
		System.out.println("create: " + sbi.create(rootstrap, toolchain, "example-target"));
		System.out.println("targets: " + sbi.list(SBI.PLUGIN.TARGET));
		System.out.println("show: " + sbi.show("example-target"));

		Process build = sbi.build("example-target", "", project.toString(), sdk.toString(), null, null, project.toString());
		System.out.println("\nbuild exit value: " + finish(build));
		Process clean = sbi.makeClean("example-target", "clean", project.toString());
		System.out.println("\nmakeClean exit value: " + finish(clean));

		System.out.println("remove: " + sbi.remove("example-target"));
	}

	/**
	 * Waits for the script, then a moment for sbilib to copy its last lines to the console.
	 */
	private static int finish(Process process) throws InterruptedException {
		int exitValue = process.waitFor();
		Thread.sleep(200);
		return exitValue;
	}

	private static Path copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to.toAbsolutePath();
	}
}
