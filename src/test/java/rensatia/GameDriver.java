package rensatia;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.newdawn.slick.openal.SoundStore;

/**
 * Runs the real Game frame by frame on the test's display, in the working directory the game
 * uses (target/classes), and presses real keys on it through the X server.
 */
class GameDriver {
	final Game game = new Game();
	private final Robot robot;

	/** A fresh game on a clean slate: no high scores, music off, windowed. */
	GameDriver() throws Exception {
		this(true);
	}

	GameDriver(boolean freshFiles) throws Exception {
		if (freshFiles) {
			new File("highscore.dat").delete();
			writeConfig(false, false);
		}
		// Each Game stands for a new start of the program, which has no controller yet.
		Game.gameRunning = true;
		set("joystick", null);
		robot = new Robot();
	}

	/** Starts the game as main does, then runs the start-up loading frames. */
	GameDriver start() {
		game.initializeGame();
		frames(6);
		return this;
	}

	static void writeConfig(boolean music, boolean fullscreen) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream("RensaTia.cfg"))) {
			out.writeBoolean(music);
			out.writeBoolean(fullscreen);
		}
	}

	/** Writes highscore.dat with one entry on top and the rest empty, then the unlocked levels. */
	static void writeHighScores(String initials, int level, int score, int... unlocked)
			throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream("highscore.dat"))) {
			for (int i = 1; i <= 10; i++) {
				out.writeUTF(i == 1 ? initials : "");
				out.writeInt(i == 1 ? level : 0);
				out.writeInt(i == 1 ? score : 0);
			}
			for (int u : unlocked) out.writeInt(u);
		}
	}

	void frames(int n) {
		// The body of Game.gameLoop, one frame at a time.
		for (int i = 0; i < n && Game.gameRunning; i++) {
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			GL11.glMatrixMode(GL11.GL_MODELVIEW);
			GL11.glLoadIdentity();
			game.renderFrame();
			SoundStore.get().poll(0);
			Display.update();
		}
	}

	/** Runs frames until the condition holds, at most max of them; returns whether it held. */
	boolean until(BooleanSupplier condition, int max) {
		for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
			frames(1);
		}
		return condition.getAsBoolean();
	}

	/** Presses the keys together (e.g. Ctrl, T), releases them, and lets the game see it. */
	void press(int... keys) {
		for (int key : keys) {
			robot.keyPress(key);
			frames(1);
		}
		for (int i = keys.length - 1; i >= 0; i--) robot.keyRelease(keys[i]);
		frames(3);
	}

	void type(String text) {
		for (char c : text.toCharArray()) {
			press(KeyEvent.getExtendedKeyCodeForChar(c));
		}
	}

	void keyDown(int key) {
		robot.keyPress(key);
		frames(2);
	}

	void keyUp(int key) {
		robot.keyRelease(key);
		frames(2);
	}

	/** Holds a key for some frames, as a player holds an arrow. */
	void hold(int key, int n) {
		robot.keyPress(key);
		frames(n);
		robot.keyRelease(key);
		frames(2);
	}

	/** The colour of a pixel of the last frame drawn, from the top-left corner, as 0xRRGGBB. */
	int pixel(int x, int y) {
		ByteBuffer rgb = BufferUtils.createByteBuffer(3);
		GL11.glReadBuffer(GL11.GL_BACK);
		GL11.glReadPixels(x, 479 - y, 1, 1, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, rgb);
		return (rgb.get(0) & 0xff) << 16 | (rgb.get(1) & 0xff) << 8 | (rgb.get(2) & 0xff);
	}

	/**
	 * Unlocks the current difficulty's levels (Ctrl+Shift+U), steps with Right from the title to
	 * one of them and starts it.
	 */
	GameDriver play(int level) {
		press(KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_U);
		robot.keyPress(KeyEvent.VK_RIGHT);
		until(() -> (Integer) get("chooseLevel") == level, 2000);
		robot.keyRelease(KeyEvent.VK_RIGHT);
		frames(2);
		press(KeyEvent.VK_SPACE);
		until(() -> state().equals("PAUSED"), 10);
		return this;
	}

	int men() {
		return (Integer) get("men");
	}

	String state() {
		return get("state").toString();
	}

	String map() {
		return Level.get().getLevel(game.runner.level);
	}

	Object get(String name) {
		try {
			Field field = Game.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void set(String name, Object value) {
		try {
			Field field = Game.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(game, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Object call(String name, Object... args) {
		for (Method method : Game.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				try {
					method.setAccessible(true);
					return method.invoke(game, args);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	void close() {
		Display.destroy();
	}
}
