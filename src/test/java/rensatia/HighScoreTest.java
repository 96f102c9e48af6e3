/*
 * Plays games to their end and calls the table's methods through GameDriver to check high scores:
 * ranking a score, typing initials, and writing highscore.dat so the next start reads it back. The
 * second driver in a test is built with false, so the file the first one wrote is kept.
 */
package rensatia;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.io.RandomAccessFile;

import org.junit.After;
import org.junit.Test;

public class HighScoreTest {
	private GameDriver driver;

	@After
	public void close() {
		driver.close();
	}

	/** Gives up every life on level 1, after taking its first treasure if asked. */
	private void gameOver(boolean treasure) {
		driver.press(VK_SPACE);
		if (treasure) {
			driver.keyDown(VK_RIGHT);
			driver.until(() -> driver.game.score == 250, 200);
			driver.keyUp(VK_RIGHT);
		}
		// Five lives: Up starts the level and R gives one up; losing the last opens the table.
		for (int life = 5; life > 0; life--) {
			driver.hold(VK_UP, 2);
			driver.press(VK_R);
		}
		assertEquals("HIGHSCORE", driver.state());
	}

	@Test
	public void aScoreEntersTheTableAtItsRankWithTypedInitialsThatTheNextStartReads()
			throws Exception {
		driver = new GameDriver();
		GameDriver.writeHighScores("ABC", 7, 1234, 5, 7, 6, 151, 1);
		driver.start();
		gameOver(true);
		// 250 falls below the 1234 written on rank 1, so it takes rank 2.
		assertEquals(2, driver.get("highScoreNew"));
		driver.type("xyz");
		driver.press(VK_BACK_SPACE);
		driver.type("q.w");
		// Upper-cased, Z removed by Backspace, and neither q nor the dot added.
		assertEquals("XYW", ((String[]) driver.get("highScoreInitials"))[2]);
		driver.press(VK_ENTER);
		assertEquals("MENU", driver.state());
		driver.close();

		driver = new GameDriver(false).start();
		String[] initials = (String[]) driver.get("highScoreInitials");
		int[] levels = (int[]) driver.get("highScoreLevel");
		int[] scores = (int[]) driver.get("highScore");
		assertEquals("ABC", initials[1]);
		assertEquals(1234, scores[1]);
		assertEquals("XYW", initials[2]);
		assertEquals(1, levels[2]);
		assertEquals(250, scores[2]);
		assertEquals(5, ((int[]) driver.get("unlocked"))[0]);
	}

	@Test
	public void aScoreThatQualifiesForNothingShowsTheTableUntilSpace() throws Exception {
		driver = new GameDriver().start();
		gameOver(false);
		assertEquals(0, driver.get("highScoreNew"));
		driver.press(VK_SPACE);
		assertEquals("MENU", driver.state());
	}

	@Test
	public void aHigherScoreTakesTheFirstRowItBeatsAndPushesTheRestDown() throws Exception {
		driver = new GameDriver().start();
		int[] scores = (int[]) driver.get("highScore");
		String[] initials = (String[]) driver.get("highScoreInitials");
		for (int i = 1; i <= 10; i++) {
			// Ranks 1 to 10 hold 1000 down to 100.
			scores[i] = 1100 - i * 100;
			initials[i] = "R" + (i - 1);
		}
		driver.game.score = 900;
		driver.call("highScoreCheck");
		// 900 ties rank 2, so the first row it beats is rank 3; the old rows 3 to 9 move down one
		// and 100 drops out.
		assertEquals(3, driver.get("highScoreNew"));
		assertEquals(900, scores[3]);
		assertEquals("", initials[3]);
		assertEquals(800, scores[4]);
		assertEquals("R2", initials[4]);
		assertEquals(200, scores[10]);

		driver.game.score = 200;
		driver.call("highScoreCheck");
		// 200 only ties rank 10, which enters nothing.
		assertEquals(0, driver.get("highScoreNew"));
		assertEquals(200, scores[10]);
	}

	@Test
	public void aTruncatedFileKeepsTheRowsReadAndTheTableStillDrawsAndSaves() throws Exception {
		driver = new GameDriver();
		GameDriver.writeHighScores("ABC", 7, 1234);
		try (RandomAccessFile file = new RandomAccessFile("highscore.dat", "rw")) {
			// An entry is a UTF string with a 2-byte length and two ints, so "ABC" makes 2 + 3 + 8
			// = 13 bytes.
			file.setLength(13); // the first row alone
		}
		driver.start();
		driver.press(VK_H);
		assertTrue((Boolean) driver.get("showHighScore"));
		driver.call("highScoreWrite");
		driver.close();

		driver = new GameDriver(false).start();
		String[] initials = (String[]) driver.get("highScoreInitials");
		assertEquals("ABC", initials[1]);
		assertEquals(1234, ((int[]) driver.get("highScore"))[1]);
		assertEquals("", initials[2]);
	}
}
