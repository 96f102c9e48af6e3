/*
 * Checks start-up: reading RensaTia.cfg and highscore.dat or their defaults, opening the 640x480
 * window, falling back to no controller, loading step by step with a message each frame, saving
 * settings with F and M, and loading sounds into OpenAL. The config is two booleans, music then
 * fullscreen, stored as bytes 1 or 0.
 */
package rensatia;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.util.input.ControllerAdapter;
import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.SoundStore;

import java.awt.event.KeyEvent;

public class StartTest {
	private static final int YELLOW = 0xffff00;
	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	@Test
	public void startReadsSettingsAndScoresOpensTheWindowAndFallsBackToNoController()
			throws Exception {
		driver = new GameDriver();
		GameDriver.writeConfig(true, false);
		GameDriver.writeHighScores("ABC", 7, 1234, 3, 9, 6, 151, 1);
		driver.start();

		assertEquals("RensaTia", Display.getTitle());
		assertEquals(640, Display.getWidth());
		assertEquals(480, Display.getHeight());
		assertFalse(driver.game.fullscreen);
		assertTrue(driver.game.musicIsPlaying);
		assertEquals("ABC", ((String[]) driver.get("highScoreInitials"))[1]);
		assertEquals(7, ((int[]) driver.get("highScoreLevel"))[1]);
		assertEquals(1234, ((int[]) driver.get("highScore"))[1]);
		assertArrayEquals(new int[] {3, 9, 6, 151, 1}, (int[]) driver.get("unlocked"));
		// With no controller, joystick holds a ControllerAdapter and useJoystick stays false.
		assertTrue(driver.get("joystick") instanceof ControllerAdapter);
		assertFalse((Boolean) driver.get("useJoystick"));
		assertFalse((Boolean) driver.get("calibrate"));
	}

	@Test
	public void startWithoutFilesIsFullscreenWithEmptyTableAndFirstLevelsUnlocked()
			throws Exception {
		driver = new GameDriver();
		// Without a config file the game starts fullscreen with music off.
		new File("RensaTia.cfg").delete();
		driver.start();

		assertTrue(driver.game.fullscreen);
		assertFalse(driver.game.musicIsPlaying);
		assertEquals("", ((String[]) driver.get("highScoreInitials"))[10]);
		assertArrayEquals(new int[] {1, 7, 6, 151, 1}, (int[]) driver.get("unlocked"));
	}

	@Test
	public void loadingShowsOneMessageAFrameWhileItLoadsStepByStep() throws Exception {
		driver = new GameDriver();
		// initializeGame alone, not start(), so each loading frame can be checked.
		driver.game.initializeGame();
		String[] messages = {"LOADING SOUND", "LOADING LEVELS", "LOADING SPRITES",
				"LOADING BACKGROUND", "PRESS F1 FOR HELP"};
		String[] loaded = {null, "soundsLoaded", null, "spritesLoaded", "canvasLoaded"};
		for (int i = 0; i < messages.length; i++) {
			driver.frames(1);
			// Drawn at half scale, centred on x 320 at y 450: 10 pixels a glyph.
			int left = 320 - messages[i].length() * 5;
			assertEquals(messages[i], YELLOW, driver.pixel(left + 2, 455));
			assertNotEquals(messages[i], YELLOW, driver.pixel(left - 3, 455));
			// By the frame that shows a message, the flag named beside it is already set.
			if (loaded[i] != null) {
				assertTrue(loaded[i], (Boolean) driver.get(loaded[i]));
			}
		}
		assertTrue(((boolean[]) driver.get("backgroundsLoaded"))[0]);
	}

	@Test
	public void fAndMSaveTheSettingsThatTheNextStartReads() throws Exception {
		driver = new GameDriver().start();
		driver.press(KeyEvent.VK_M);
		// M turns music on and saves at once: music 1, fullscreen 0.
		assertArrayEquals(new byte[] {1, 0}, Files.readAllBytes(Paths.get("RensaTia.cfg")));
		driver.press(KeyEvent.VK_F);
		assertTrue(driver.game.fullscreen);
		assertArrayEquals(new byte[] {1, 1}, Files.readAllBytes(Paths.get("RensaTia.cfg")));
		driver.close();

		driver = new GameDriver(false).start();
		assertTrue(driver.game.musicIsPlaying);
		assertTrue(driver.game.fullscreen);
		driver.close();

		GameDriver.writeConfig(false, false);
		driver = new GameDriver(false);
		// fullscreenArg overrides the saved setting, and the result is written back: bytes 0, 1.
		driver.game.fullscreenArg = true;
		driver.start();
		assertTrue(driver.game.fullscreen);
		assertArrayEquals(new byte[] {0, 1}, Files.readAllBytes(Paths.get("RensaTia.cfg")));
	}

	@Test
	public void soundsAndMusicAreLoadedIntoOpenAL() throws Exception {
		driver = new GameDriver().start();
		assertTrue(SoundStore.get().soundWorks());
		for (String name : new String[] {"FALLING", "TREASURE", "DIG", "EXIT", "CAUGHT", "CLEARED"}) {
			// A buffer ID above 0 means OpenAL holds the sound.
			assertTrue(name, ((Audio) driver.get(name)).getBufferID() > 0);
		}
		Audio[] music = (Audio[]) driver.get("music");
		// Slots 1 to 3 of music are filled; slot 0 is not checked.
		for (int i = 1; i <= 3; i++) {
			assertNotNull(music[i]);
		}
	}
}
