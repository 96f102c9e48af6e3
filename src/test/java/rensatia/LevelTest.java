/*
 * Checks how Level reads the maps under levels/: their count and shape, which ones are found on
 * disk, and which generated backgrounds are out of date. One test plays through GameDriver; the
 * other runs main in a new JVM inside a temporary folder, so Level loads there from scratch, and
 * compares the line it prints.
 */
package rensatia;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
	private GameDriver driver;

	/** Prints what Level made of the levels it found, for a run in another folder. */
	public static void main(String[] args) {
		Level level = Level.get();
		System.out.println(level.levelCount + " " + Arrays.toString(level.levelsCustom) + " "
				+ level.needsRegenerate(1) + level.needsRegenerate(2) + level.needsRegenerate(3));
	}

	@BeforeClass
	public static void removeGeneratedBackgrounds() {
		// Removes earlier images so the first test sees level1 made anew.
		for (File image : new File("generated").listFiles((dir, name) -> name.startsWith("level"))) {
			image.delete();
		}
	}

	@After
	public void close() {
		if (driver != null) driver.close();
	}

	@Test
	public void allLevelsLoadAsCustomAndTheChosenDifficultysBackgroundsAreRegenerated()
			throws Exception {
		driver = new GameDriver().start();
		Level level = Level.get();
		assertEquals(153, level.levelCount);
		assertEquals(154, level.levelsCustom.length);
		assertEquals(153, level.levelsCustom[153]);
		for (int i = 1; i <= 153; i++) {
			String map = level.getLevelOriginal(i);
			// Rows are 29 characters, 28 cells and a newline; every map ends in a row of 28 X and
			// holds exactly one R.
			assertTrue(map.endsWith("XXXXXXXXXXXXXXXXXXXXXXXXXXXX\n"));
			assertEquals(1, map.chars().filter(c -> c == 'R').count());
		}
		File generated = new File("generated/level1");
		assertTrue(generated.lastModified() >= new File("levels/level.001").lastModified());
		assertFalse(level.needsRegenerate(1));
		// Level 6 is expected still to need a new background after the start.
		assertTrue(level.needsRegenerate(6));
	}

	private String run(Path folder, boolean first) throws Exception {
		String classPath = System.getProperty("java.class.path");
		// Put first, the folder is searched ahead of the usual class path.
		if (first) classPath = folder + File.pathSeparator + classPath;
		Process process = new ProcessBuilder(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", classPath, LevelTest.class.getName())
				.directory(folder.toFile()).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes()).trim();
		// The exit code, a space, then the output, e.g. "1 invalid map 1".
		return process.waitFor() + " " + output;
	}

	private static void copyLevel(Path folder, int n, long modified) throws IOException {
		Path file = folder.resolve(String.format("levels/level.%03d", n));
		Files.createDirectories(file.getParent());
		Files.copy(Paths.get(String.format("levels/level.%03d", n)), file);
		file.toFile().setLastModified(modified);
	}

	@Test
	public void aLevelOfTheWrongLengthStopsTheProgramAndLevelsOnDiskAreMarked() throws Exception {
		Path folder = Files.createTempDirectory("levels");
		Files.createDirectories(folder.resolve("levels"));
		Files.writeString(folder.resolve("levels/level.001"), " ".repeat(463));
		// 463 spaces is not a whole map; the program is expected to exit with 1.
		assertEquals("1 invalid map 1", run(folder, true));

		folder = Files.createTempDirectory("custom");
		long now = System.currentTimeMillis();
		copyLevel(folder, 2, now - 1000);
		copyLevel(folder, 3, now - 1000);
		Files.createDirectories(folder.resolve("generated"));
		Files.writeString(folder.resolve("generated/level2"), "");
		folder.resolve("generated/level2").toFile().setLastModified(now - 5000);
		Files.writeString(folder.resolve("generated/level3"), "");
		// Level 2's background is older than its map and needs making again, level 3's is newer
		// and does not, and levelsCustom prints as [0, 2, 3].
		assertTrue(run(folder, false).endsWith("153 [0, 2, 3] falsetruefalse"));
	}
}
