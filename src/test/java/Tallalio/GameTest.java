package Tallalio;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in this JVM (one MIDlet per JVM: Surefire forks each class), skips the splash
 * and presses the phone's keys as a player would.
 */
public abstract class GameTest {

	/**
	 * Key codes as the canvas receives them: negative for the arrows, fire and soft keys, the
	 * character codes of '5' and '*' otherwise.
	 */
	static final int	UP	= -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
			KEY_5 = 53, STAR = 42;

	static MainCanvas	canvas;

	/** Starts the MIDlet, its record store in a home of this JVM's own, and skips the splash. */
	@BeforeClass
	public static void launch() throws Exception {
		// Only the first launch in a JVM moves user.home, so a relaunch finds the record store the
		// first one wrote.
		if (canvas == null)
			System.setProperty("user.home", Files.createTempDirectory("tallalio").toString());
		// Cleared so the wait below sees this launch's canvas, not the previous one.
		CatMID.canvas = null;
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "Tallalio.CatMID" });
			}
		};
		// A daemon, so the emulator's thread does not keep the JVM alive after the tests.
		host.setDaemon(true);
		host.start();
		while (CatMID.canvas == null || !CatMID.canvas.isShown())
			Thread.sleep(20);
		canvas = CatMID.canvas;
		// FIRE skips the splash; state 21 is the main menu.
		press(FIRE);
		waitFor("the main menu", "state", 21);
	}

	/** Presses a key, holds it until the game loop has read it (2 s at most) and releases it. */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		// The loop has read the key once pendingKey no longer holds it or keyRepeatTimer leaves
		// -1; 100 tries of 20 ms give 2 s.
		for (int i = 0; i < 100 && get(canvas, "pendingKey").equals(key)
				&& get(canvas, "keyRepeatTimer").equals(-1); ++i)
			Thread.sleep(20);
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/** Chooses the item at index in the main menu, which opens by itself, or in the in-game menu. */
	static void menu(int index) throws Exception {
		// State 22 is the game, where the left soft key opens the menu; the main menu is open
		// already.
		if (get(canvas, "state").equals(22))
			press(LEFT_SOFT);
		// Callers pass MainCanvas.MENU_* - 1, since menuSelection counts from 0.
		waitFor("the menu", "menuOpen", true);
		while (!get(canvas, "menuSelection").equals(index))
			press(DOWN);
		press(LEFT_SOFT);
	}

	static CityBoard board() throws Exception {
		return (CityBoard) get(canvas, "gameScene");
	}

	static Character player(int i) throws Exception {
		return ((Character[]) get(board(), "players"))[i];
	}

	static String message() throws Exception {
		String[] lines = (String[]) get(board(), "messages");
		String text = "";
		for (int i = 0; i < (Integer) get(board(), "messageCount"); ++i)
			text += lines[i];
		return text;
	}

	/** Starts a new game from the main menu and closes its dialogues. */
	static void newGame() throws Exception {
		menu(MainCanvas.MENU_NEW_GAME - 1);
		untilMyTurn();
	}

	/** Waits until 歪歪 waits for a key, closing the boxes that only inform and declining all else. */
	static void untilMyTurn() throws Exception {
		// 歪歪's turn: game screen (22), current player 0, board state 1 and nothing under way.
		dismissUntil(() -> get(canvas, "state").equals(22) && get(board(), "currentPlayer").equals(0)
				&& board().state == 1 && !board().isBusy());
	}

	static void dismissUntil(Callable<Boolean> done) throws Exception {
		// done is checked only in a pass that dismissed nothing, so it never holds while a box is
		// still open; 60 s at most.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20))
			if (!dismiss() && done.call())
				return;
		throw new AssertionError("timed out; the board shows: " + message());
	}

	/** Closes a box that only informs; declines a question, the shop or the casino. */
	static boolean dismiss() throws Exception {
		CityBoard board = board();
		// A box is closed with LEFT when its flags are FLAG_CLOSE and declined with the right soft
		// key otherwise; states 5 and 7 are the casino and the shop.
		if ((Integer) get(board, "messageCount") > 0)
			press(get(board, "menuFlags").equals(CityBoard.FLAG_CLOSE) ? LEFT : RIGHT_SOFT);
		else if (board.state == 5 || board.state == 7)
			press(RIGHT_SOFT);
		else
			return false;
		return true;
	}

	/** Makes the board's random answer value every time: dice of value + 1, the first way at a fork. */
	static void fixRandom(final int value) throws Exception {
		set(board(), "random", new Random() {
			// Only nextInt() is fixed; the other methods of Random still vary.
			public int nextInt() {
				return value;
			}
		});
		Thread.sleep(200); // the frame under way may still roll with the old one
	}

	/** Puts 歪歪 on the tile before (x, y), facing it, and rolls one step onto it. */
	static void walkOnto(int x, int y, int direction) throws Exception {
		fixRandom(0);
		// One die of value 0 + 1 walks exactly one step.
		player(0).boosted = false;
		// directions[d] is the step of direction d, so the start is one step back from (x, y).
		player(0).setPosition(x - CityBoard.directions[direction][0], y - CityBoard.directions[direction][1],
				direction);
		press(DOWN);
	}

	static void waitFor(String what, String field, Object value) throws Exception {
		waitFor(what, canvas, field, value);
	}

	static void waitFor(String what, Object owner, String field, Object value) throws Exception {
		waitUntil(what, () -> Objects.equals(value, get(owner, field)));
	}

	static void waitForMessage(String part) throws Exception {
		waitUntil("a message with " + part, () -> message().contains(part));
	}

	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so one already true returns at once; 20 s at most.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; the board shows: " + message());
	}

	/** Waits for a box with part of this text and presses key until it closes. */
	static void answer(String part, int key) throws Exception {
		waitForMessage(part);
		// Up to five presses 300 ms apart before the box counts as stuck.
		for (int tries = 0; message().contains(part); Thread.sleep(300))
			if (tries++ < 5)
				press(key); // a key pressed while the box opens is dropped by it
			else
				throw new AssertionError("the box did not take the key: " + message());
	}

	static Object get(Object owner, String name) throws Exception {
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass is
		// not found.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
