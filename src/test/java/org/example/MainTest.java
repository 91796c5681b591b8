/*
 * Tests Main end to end by starting it as a separate JVM in a fresh temporary folder per test,
 * feeding input only through environment variables, then checking its console output, exit status
 * and the files left in that folder. run starts the process and stores the exit status in a field
 * that each test reads right after the call. Tests that call run several times share one folder,
 * so each run sees the files written by the runs before it.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs Main as its users do: a separate java process in a fresh folder, driven by its environment
class MainTest
{
	@TempDir
	Path dir;

	private int exitCode;

	/**
	 * Arguments are name/value pairs taken two at a time, so an odd count would index past the end
	 * of the array.
	 */
	private String run(String... variables) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName());
		builder.directory(dir.toFile()).redirectErrorStream(true);
		Map<String, String> environment = builder.environment();
		// Drops these variables if the parent process has them, so only the values a test passes
		// can reach Main.
		environment.keySet().removeAll(List.of("VERSION", "CHANGELOG", "HASHES"));
		for(int i = 0; i < variables.length; i += 2)
			environment.put(variables[i], variables[i + 1]);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	@Test
	void versionIsWritten() throws Exception
	{
		assertTrue(run("VERSION", "1.0.0").contains("New version is 1.0.0"));
		assertEquals(0, exitCode);
		assertEquals("1.0.0", Files.readString(dir.resolve("version.txt")));
	}

	@Test
	void changelogGoesUnderCurrentVersionAndEarlierEntriesStay() throws Exception
	{
		run("VERSION", "1.0.0", "CHANGELOG", "First release");
		run("VERSION", "1.1.0");
		run("CHANGELOG", "Fixed configs");
		// Compares parsed JSON so key order and spacing don't matter; Fixed configs lands under
		// 1.1.0, the version written by the previous run.
		assertEquals(JsonParser.parseString("{\"1.0.0\": {\"changelog\": \"First release\"}, \"1.1.0\": {\"changelog\": \"Fixed configs\"}}"),
				JsonParser.parseString(Files.readString(dir.resolve("changelogs.json"))));
	}

	@Test
	void hashesAreWrittenForVersionsWithHotfixes() throws Exception
	{
		Files.writeString(dir.resolve("changelogs.json"), "{\"0.9.0\": {}, \"1.0.0\": {}}");
		Path hotfixes = Files.createDirectories(dir.resolve("hotfixes/1.0.0/config"));
		Files.writeString(hotfixes.resolveSibling("a.txt"), "abc");
		Files.writeString(hotfixes.resolve("b.cfg"), "");
		Files.writeString(hotfixes.resolve("c.cfg"), "fix 44");
		run("HASHES", "1");
		List<String> lines = Files.readAllLines(dir.resolve("hashes/1.0.0/hashes.txt"));
		// Sorted because the order of lines in the file isn't fixed; each line is a path relative
		// to the version's hotfix folder, then a bar, then the hex digest.
		Collections.sort(lines);
		assertEquals(List.of("a.txt|ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				"config/b.cfg|e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
				"config/c.cfg|0f7b9e1f176010a4882db861f522dc2857db56de96bd9d9f9a33f3443d872323"), lines);
		assertFalse(Files.exists(dir.resolve("hashes/0.9.0")));
	}

	@Test
	void noVariableStopsWithoutWriting() throws Exception
	{
		assertTrue(run().contains("VERSION and CHANGELOG can't both be null!"));
		assertNotEquals(0, exitCode);
		// An empty folder shows Main wrote nothing before stopping.
		assertEquals(0, dir.toFile().list().length);
	}
}
