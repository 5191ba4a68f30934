/*
 * Tries each main-menu item on one MIDlet, in name order. Each test ends back on the main menu
 * (state 21) so the next one starts there. The continue test leaves a game running, which the exit
 * test then expects to find saved as the store's single record. Item indexes passed to menu are
 * one below the MenuTest's MainCanvas MENU_ constants.
 */
package Tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's jobs, in the order a player might try them; 退出 comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {

	@Test
	public void a_startShowsTheMainMenu() throws Exception {
		waitFor("the main menu to open", "menuOpen", true);
		// The menu items are read straight from the canvas by reflection.
		assertEquals("新游戏", ((String[]) get(canvas, "menuItems"))[1]);
		assertTrue(canvas.isShown());
	}

	@Test
	public void b_helpShowsItsFormAndUnderstoodReturns() throws Exception {
		menu(MainCanvas.MENU_HELP - 1);
		waitUntil("the help form", () -> current() instanceof Form);
		Displayable help = current();
		assertEquals("帮助", help.getTitle());
		// getCommands and getCommandListener are not public on Displayable, so call reaches them
		// by reflection; the first command is the help form's only button.
		Command understood = (Command) ((Vector<?>) call(help, "getCommands")).elementAt(0);
		assertEquals("了解", understood.getLabel());
		((CommandListener) call(help, "getCommandListener")).commandAction(understood, help);
		waitUntil("the canvas", () -> current() == canvas);
		// Until the loop is unpaused, keys pressed by the next test would not be read.
		waitFor("the game loop to go on", "paused", false);
	}

	@Test
	public void c_scoresShowTheGraphAndAKeyReturns() throws Exception {
		showsUntilAKey(MainCanvas.MENU_SCORES, 4);
	}

	@Test
	public void d_creditsShowAndAKeyReturns() throws Exception {
		showsUntilAKey(MainCanvas.MENU_CREDITS, 5);
	}

	/**
	 * Opens a menu item, waits for the canvas state that item shows, and checks that FIRE brings
	 * back the main menu.
	 */
	private static void showsUntilAKey(int item, int screen) throws Exception {
		menu(item - 1);
		waitFor("its screen", "state", screen);
		press(FIRE);
		waitFor("the main menu", "state", 21);
	}

	@Test
	public void e_starTogglesTheSound() throws Exception {
		// The flag is static, but waitFor still reads it through the canvas instance by
		// reflection.
		boolean sound = MainCanvas.soundEnabled;
		press(STAR);
		waitFor("the sound to toggle", "soundEnabled", !sound);
		press(STAR);
		waitFor("the sound to toggle back", "soundEnabled", sound);
	}

	@Test
	public void f_continueWithNoSavedGameStartsANewOne() throws Exception {
		// The record store lives in this JVM's fresh temporary home, so nothing is saved yet and
		// continue falls back to a new game. The opening dialogue and start row 5 show that.
		menu(MainCanvas.MENU_CONTINUE - 1);
		waitForMessage("公元2005年");
		untilMyTurn();
		assertEquals(5, player(0).tileY);
	}

	@Test
	public void g_exitSavesTheRunningGameAndDestroysTheMidlet() throws Exception {
		menu(MainCanvas.MENU_EXIT - 1);
		waitFor("the game loop to end", "gameThread", null);
		// The MIDlet clears its static instance once it is destroyed.
		assertNull(CatMID.instance);
		RecordStore store = RecordStore.openRecordStore("tallalio", false);
		// Exit saved the game started by the continue test, as exactly one record.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	private static Displayable current() {
		return Display.getDisplay(CatMID.instance).getCurrent();
	}

	/**
	 * Looks up a no-argument method declared on Displayable itself, not on a subclass.
	 */
	private static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}
}
