/*
 * Checks the title menu and its overlays: stepping through levels with the arrows, starting only
 * unlocked levels, cycling difficulties with L, and opening and closing help, high score, keys and
 * quit. Keys go to the real window through GameDriver and the game's fields are read back by name.
 */
package rensatia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
	private static final int YELLOW = 0xffff00;
	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	private int chosen() {
		return (Integer) driver.get("chooseLevel");
	}

	/** Holds an arrow until the choice moves on once. */
	private int step(int key) {
		int before = chosen();
		driver.keyDown(key);
		// Stops as soon as the choice changes, so a held arrow moves one step, not several.
		driver.until(() -> chosen() != before, 30);
		driver.keyUp(key);
		return chosen();
	}

	@Test
	public void arrowsStepThroughTheLevelsWrappingAndOnlyUnlockedOnesStart() throws Exception {
		driver = new GameDriver().start();
		// From the start, Left wraps to 78 and Right wraps back to 0.
		assertEquals(78, step(VK_LEFT));
		assertEquals(0, step(VK_RIGHT));
		assertEquals(1, step(VK_RIGHT));
		// Level 1 is unlocked on a fresh start and level 2 is not, so only 2 shows LOCKED in
		// yellow.
		assertNotEquals(YELLOW, driver.pixel(262, 240));
		assertEquals(2, step(VK_RIGHT));
		// LOCKED, centred at y 230, and Space does nothing.
		assertEquals(YELLOW, driver.pixel(262, 240));
		driver.press(VK_SPACE);
		assertEquals("MENU", driver.state());

		assertEquals(1, step(VK_LEFT));
		driver.press(VK_SPACE);
		assertEquals("PAUSED", driver.state());
		assertEquals(1, driver.game.runner.level);
	}

	@Test
	public void chooseLevelFindsTheNeighbourOfANumberNotInTheList() throws Exception {
		driver = new GameDriver().start();
		driver.set("chooseLevel", 10);
		// With 10 chosen, 9 and 12 are not in the list; the neighbours below and above, 5 and 15,
		// come back.
		assertEquals(5, driver.call("getChooseLevel", 9));
		assertEquals(15, driver.call("getChooseLevel", 12));
		driver.set("difficulty", 1);
		driver.set("chooseLevel", 0);
		// On difficulty 1, asking from 0 with 1 gives 7, the level Space starts after L below.
		assertEquals(7, driver.call("getChooseLevel", 1));
	}

	@Test
	public void lCyclesTheDifficultiesLoadingTheirBackgroundsAndSkipsAnEmptyCustomList()
			throws Exception {
		driver = new GameDriver().start();
		boolean[] loaded = (boolean[]) driver.get("backgroundsLoaded");
		for (int difficulty = 1; difficulty <= 4; difficulty++) {
			driver.press(VK_L);
			assertEquals(difficulty, driver.game.difficulty);
			assertTrue((Boolean) driver.get("showHelp"));
			// Each difficulty's backgrounds are loaded when L reaches it.
			assertTrue(loaded[difficulty]);
		}
		driver.press(VK_L);
		assertEquals(0, driver.game.difficulty);

		driver.press(VK_L);
		driver.press(VK_SPACE);
		assertEquals("PAUSED", driver.state());
		assertEquals(7, driver.game.runner.level);

		driver.press(VK_ESCAPE);
		((int[][]) driver.get("levels"))[4] = new int[] {0};
		driver.set("difficulty", 3);
		driver.press(VK_L);
		assertEquals(0, driver.game.difficulty);
	}

	@Test
	public void overlaysOpenAndCloseOnTheMenuAndEscapeThenEnterQuits() throws Exception {
		driver = new GameDriver().start();
		driver.press(VK_F1);
		assertTrue((Boolean) driver.get("showHelp"));
		driver.press(VK_H);
		assertTrue((Boolean) driver.get("showHighScore"));
		assertFalse((Boolean) driver.get("showHelp"));
		driver.press(VK_K);
		assertTrue((Boolean) driver.get("showKeys"));
		assertFalse((Boolean) driver.get("showHighScore"));
		driver.press(VK_ESCAPE);
		assertFalse((Boolean) driver.get("showKeys"));

		// With no overlay open, Escape asks to quit and Enter confirms.
		driver.press(VK_ESCAPE);
		assertTrue((Boolean) driver.get("showQuit"));
		driver.press(VK_ENTER);
		assertFalse(Game.gameRunning);
	}

	@Test
	public void overlaysAreStatesInPlayAndQQuits() throws Exception {
		driver = new GameDriver().start();
		driver.press(VK_SPACE);
		driver.hold(VK_UP, 3);
		assertEquals("STARTED", driver.state());
		int[] keys = {VK_H, VK_K, VK_F1};
		String[] states = {"HIGHSCORE", "KEYS", "HELP"};
		for (int i = 0; i < keys.length; i++) {
			driver.press(keys[i]);
			assertEquals(states[i], driver.state());
			driver.press(VK_ESCAPE);
			assertEquals("STARTED", driver.state());
		}
		// Paused, H opens the overlay as a flag and the state stays PAUSED.
		driver.press(VK_P);
		driver.press(VK_H);
		assertTrue((Boolean) driver.get("showHighScore"));
		driver.press(VK_ESCAPE);
		assertFalse((Boolean) driver.get("showHighScore"));
		assertEquals("PAUSED", driver.state());

		driver.press(VK_Q);
		assertFalse(Game.gameRunning);
	}
}
