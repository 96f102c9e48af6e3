/*
 * Plays levels 1 and 2 through GameDriver to check the runner: taking treasure, opening the exit,
 * clearing a level, digging, refilling holes, falling and holding on, and the keys used in play.
 * Column c is x 40 + c * 20, row r is y 40 + r * 22, and map index r * 29 + c is the same cell in
 * the map string.
 */
package rensatia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
	/** Level 1: the runner starts at column 6 of row 14 on a brick floor, the exit is column 26. */
	private static final int FLOOR = 15 * 29;
	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	@Test
	public void theRunnerTakesTheTreasureClimbsTheExitAndClearsTheLevel() throws Exception {
		driver = new GameDriver().start();
		driver.press(VK_SPACE);
		Runner runner = driver.game.runner;
		assertEquals("PAUSED", driver.state());
		assertEquals(2, driver.game.treasureTotal);
		// Index 26 is row 0, column 26: the exit.
		assertEquals('E', driver.map().charAt(26));

		driver.keyDown(VK_RIGHT);
		assertEquals("STARTED", driver.state());
		assertTrue(driver.until(() -> driver.game.score == 250, 200));
		assertEquals(1, driver.game.treasureTotal);
		assertTrue(driver.until(() -> driver.game.treasureTotal == 0, 200));
		assertEquals(500, driver.game.score);
		driver.frames(1);
		// The exit cell turns to H once both treasures are taken, and the runner climbs it.
		assertEquals('H', driver.map().charAt(26));
		assertTrue(driver.until(() -> runner.getX() >= 560, 200));
		driver.keyUp(VK_RIGHT);

		driver.keyDown(VK_UP);
		assertTrue(driver.until(() -> driver.state().equals("CLEARED"), 300));
		driver.keyUp(VK_UP);
		assertTrue(driver.until(() -> driver.state().equals("PAUSED"), 100));
		// 500 from the treasures, the rest from clearing; one man is gained.
		assertEquals(2000, driver.game.score);
		assertEquals(6, driver.men());
		assertEquals(2, driver.game.runner.level);
		try (DataInputStream in = new DataInputStream(new FileInputStream("highscore.dat"))) {
			// Ten empty rows of 10 bytes, a 2-byte string length and two ints, come before the
			// unlocked levels; the first is now 2.
			in.skipBytes(10 * 10);
			assertEquals(2, in.readInt());
		}
	}

	@Test
	public void spaceDigsTheFacingSideZTheLeftAndTheHoleRefillsOnTheRunner() throws Exception {
		driver = new GameDriver().start();
		driver.press(VK_SPACE);
		driver.game.entities.removeIf(entity -> entity instanceof Guard);
		// Facing right since the start, not just turned: Space digs right.
		driver.hold(VK_UP, 10);
		driver.press(VK_SPACE);
		assertEquals('D', driver.map().charAt(FLOOR + 7));
		driver.press(VK_Z);
		assertEquals('D', driver.map().charAt(FLOOR + 5));

		driver.keyDown(VK_RIGHT);
		// 370 is row 15: the runner has dropped into the hole at column 7.
		assertTrue(driver.until(() -> driver.game.runner.getY() == 370, 60));
		driver.keyUp(VK_RIGHT);
		// The wait ends on column 5, dug after the runner's column 7; the refill there costs a
		// man.
		assertTrue(driver.until(() -> driver.map().charAt(FLOOR + 5) == '#', 500));
		assertTrue(driver.until(() -> driver.men() == 4, 10));
		assertEquals("PAUSED", driver.state());
	}

	@Test
	public void inGameKeysPauseGiveUpUnlockDebugAndLeave() throws Exception {
		driver = new GameDriver().start();
		driver.press(VK_SPACE);
		driver.hold(VK_UP, 2);
		driver.press(VK_P);
		assertEquals("PAUSED", driver.state());
		driver.press(VK_P);
		assertEquals("STARTED", driver.state());
		driver.press(VK_R);
		assertEquals(4, driver.men());
		driver.hold(VK_UP, 2);
		driver.press(VK_CONTROL, VK_T);
		assertTrue(driver.game.showDebug);
		driver.press(VK_CONTROL, VK_SHIFT, VK_U);
		// Ctrl+Shift+U unlocks up to level 78 on difficulty 0.
		assertEquals(78, ((int[]) driver.get("unlocked"))[0]);
		driver.press(VK_ESCAPE);
		assertEquals("MENU", driver.state());
	}

	/** Starts a level with its guards taken out, the runner standing still. */
	private Runner alone(int level) throws Exception {
		driver = new GameDriver().start();
		driver.play(level);
		driver.game.entities.removeIf(entity -> entity instanceof Guard);
		driver.hold(VK_UP, 2);
		return driver.game.runner;
	}

	private void place(Runner runner, int column, int row, int frames) {
		// Column and row to pixels, e.g. column 10, row 13 is x 240, y 326.
		runner.setX(40 + column * 20);
		runner.setY(40 + row * 22);
		driver.frames(frames);
	}

	@Test
	public void theRunnerFallsThroughAirAndFalseBrickAndHoldsOnBarLadderAndFloor()
			throws Exception {
		Runner runner = alone(2);
		place(runner, 10, 13, 30);
		// Row 14 (348): fallen one row onto the floor and no longer falling.
		assertEquals(348, runner.getY());
		assertFalse(runner.falling);
		place(runner, 12, 11, 10);
		// Rows 11 and 13 are kept here, while from column 25 the runner falls two rows to 14.
		assertEquals(282, runner.getY());
		place(runner, 1, 13, 10);
		assertEquals(326, runner.getY());
		place(runner, 25, 11, 60);
		assertEquals(348, runner.getY());

		driver.hold(VK_RIGHT, 30);
		// 580 is column 27.
		assertEquals(580, runner.getX());
		// The solid floor cannot be dug.
		driver.press(VK_X);
		assertEquals("XX", driver.map().substring(FLOOR + 26, FLOOR + 28));
	}

	@Test
	public void digsGoTheFacingWayOrWhereXSaysAndNeedBrickWithNothingAbove() throws Exception {
		Runner runner = alone(1);
		// Turns left, then waits so the turn has settled before Space digs the facing side.
		driver.hold(VK_LEFT, 3);
		driver.frames(10);
		driver.press(VK_SPACE);
		assertEquals('D', driver.map().charAt(FLOOR + 5));
		driver.press(VK_X);
		// X digs right, whichever way the runner faces.
		assertEquals('D', driver.map().charAt(FLOOR + 7));

		// The treasure at column 11 stands on the brick the runner would dig.
		place(runner, 10, 14, 10);
		driver.press(VK_X);
		assertEquals('#', driver.map().charAt(FLOOR + 11));
		driver.press(VK_Z);
		// Z digs left, at column 9, where nothing stands above.
		assertEquals('D', driver.map().charAt(FLOOR + 9));
	}
}
