package Tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
		assertTrue((Boolean) get(canvas, "menuOpen"));
		assertEquals("新游戏", ((String[]) get(canvas, "menuItems"))[1]);
		assertTrue(canvas.isShown());
	}

	@Test
	public void b_helpShowsItsFormAndUnderstoodReturns() throws Exception {
		menu(MainCanvas.MENU_HELP - 1);
		while (!(Display.getDisplay(CatMID.instance).getCurrent() instanceof Form))
			Thread.sleep(20);
		Displayable help = Display.getDisplay(CatMID.instance).getCurrent();
		assertEquals("帮助", help.getTitle());
		Command understood = (Command) ((Vector<?>) call(help, "getCommands")).elementAt(0);
		assertEquals("了解", understood.getLabel());
		((CommandListener) call(help, "getCommandListener")).commandAction(understood, help);
		waitFor("the canvas", "paused", false);
		assertSame(canvas, Display.getDisplay(CatMID.instance).getCurrent());
	}

	@Test
	public void c_scoresShowTheGraphAndAKeyReturns() throws Exception {
		menu(MainCanvas.MENU_SCORES - 1);
		waitFor("the score graph", "state", 4);
		press(FIRE);
		waitFor("the main menu", "state", 21);
	}

	@Test
	public void d_creditsShowAndAKeyReturns() throws Exception {
		menu(MainCanvas.MENU_CREDITS - 1);
		waitFor("the credits", "state", 5);
		press(FIRE);
		waitFor("the main menu", "state", 21);
	}

	@Test
	public void e_starTogglesTheSound() throws Exception {
		boolean sound = MainCanvas.soundEnabled;
		press(STAR);
		waitFor("the sound to toggle", "soundEnabled", !sound);
		press(STAR);
		waitFor("the sound to toggle back", "soundEnabled", sound);
	}

	@Test
	public void f_continueWithNoSavedGameStartsANewOne() throws Exception {
		menu(MainCanvas.MENU_CONTINUE - 1);
		waitForMessage("公元2005年");
		untilMyTurn();
		assertEquals(5, player(0).tileY);
	}

	@Test
	public void g_exitSavesTheRunningGameAndDestroysTheMidlet() throws Exception {
		menu(MainCanvas.MENU_EXIT - 1);
		waitFor("the game loop to end", "gameThread", null);
		assertNull(CatMID.instance);
		RecordStore store = RecordStore.openRecordStore("tallalio", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	private static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}
}
