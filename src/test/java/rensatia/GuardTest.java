/*
 * Checks guards in the running game on levels 1 and 3: chasing, falling into dug holes, climbing
 * out, carrying treasure and catching the runner. Each test plays a fresh game, keeps its first
 * guard and may edit the map between frames.
 */
package rensatia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class GuardTest {
	/** Level 1: a guard at column 0 and the runner at column 6 of row 14, on a brick floor. */
	private static final int FLOOR = 15 * 29;
	private GameDriver driver;
	private Guard guard;

	@After
	public void close() {
		driver.close();
	}

	private void level(int level) throws Exception {
		driver = new GameDriver().start();
		driver.play(level);
		guard = (Guard) driver.game.entities.stream().filter(e -> e instanceof Guard).findFirst().get();
	}

	/**
	 * Maps have 29 characters a row, so FLOOR + c is column c of row 15; the edit goes to level 1,
	 * which every caller plays.
	 */
	private void setCell(int idx, char c) {
		String map = driver.map();
		Level.get().updateLevel(1, map.substring(0, idx) + c + map.substring(idx + 1));
	}

	@Test
	public void aGuardChasesFallsIntoAHoleClimbsOutAndCatchesTheRunner() throws Exception {
		level(1);
		driver.hold(VK_UP, 10);
		assertTrue(guard.getHorizontalMovement() > 0);
		driver.press(VK_Z);
		assertTrue(driver.until(() -> guard.inDig, 200));
		assertEquals(75, driver.game.score);
		assertEquals('G', driver.map().charAt(FLOOR + 5));
		assertTrue(driver.until(() -> !guard.inDig, 250));
		// 348 is 40 + 14 * 22: the guard stands on row 14 again.
		assertEquals(348, guard.getY());
		assertTrue(driver.until(() -> driver.men() == 4, 300));
		driver.frames(1);
		assertEquals("PAUSED", driver.state());
		// The level has restarted, so the first guard is back at column 0.
		assertEquals(40, driver.game.entities.stream().filter(e -> e instanceof Guard)
				.findFirst().get().getX());
	}

	@Test
	public void guardsFindTheirWayDownLaddersToARunnerStandingStill() throws Exception {
		level(3);
		driver.hold(VK_UP, 2);
		assertTrue(driver.until(() -> driver.men() == 4, 1500));
	}

	@Test
	public void aGuardInARefilledHoleComesBackAtTheTopAndScoresAgain() throws Exception {
		level(1);
		setCell(FLOOR, 'D');
		driver.hold(VK_UP, 2);
		assertTrue(driver.until(() -> guard.inDig, 60));
		setCell(FLOOR, '#');
		driver.frames(1);
		assertFalse(guard.inDig);
		// Row 1 starts at y 62, so this is row 0; 150 is the 75 for a trapped guard scored twice.
		assertTrue(guard.getY() < 60);
		assertEquals(150, driver.game.score);
	}

	@Test
	public void aGuardPicksUpTreasureAndLeavesItAboveTheHoleItFallsInto() throws Exception {
		level(1);
		driver.game.runner.setX(40 + 20 * 20);
		setCell(FLOOR + 13, 'D');
		driver.hold(VK_UP, 2);
		assertTrue(driver.until(() -> driver.map().charAt(14 * 29 + 11) == ' ', 300));
		// Still 2: the guard, not the runner, holds the treasure.
		assertEquals(2, driver.game.treasureTotal);
		assertTrue(driver.until(() -> guard.inDig, 200));
		assertEquals('T', driver.map().charAt(14 * 29 + 13));
	}
}
