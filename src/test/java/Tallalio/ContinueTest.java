/*
 * Checks that a game saved on player 0's turn comes back whole after the MIDlet restarts. The
 * tests run in name order and share static fields. The first test takes one turn and stores the
 * board's serialized bytes, the turn count, and player 0's tile and money. The second exits,
 * relaunches in the same JVM and chooses continue, then compares everything against those stored
 * values.
 */
package Tallalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest extends GameTest {

	static byte[]	saved;
	static int		turn, x, y, money;

	@Test
	public void a_waiwaisTurnSavesTheGame() throws Exception {
		newGame();
		press(DOWN);
		untilMyTurn();
		// The snapshot is taken only once untilMyTurn has returned, so the board is idle and these
		// bytes are what the save should hold.
		saved = game();
		turn = (Integer) get(board(), "turnCount");
		x = player(0).tileX;
		y = player(0).tileY;
		money = player(0).money;
		RecordStore store = RecordStore.openRecordStore("tallalio", false);
		// The saved board must be the tail of the store's record, so any bytes the record carries
		// ahead of it are not compared.
		byte[] record = store.enumerateRecords(null, null, false).nextRecord();
		store.closeRecordStore();
		assertArrayEquals(saved, Arrays.copyOfRange(record, record.length - saved.length, record.length));
	}

	@Test
	public void b_continueAfterARestartResumesTheSavedGame() throws Exception {
		menu(MainCanvas.MENU_EXIT - 1);
		// The game thread must end before relaunching, or the new MIDlet would share the screen
		// with the old loop.
		waitFor("the game loop to end", "gameThread", null);
		launch();
		menu(MainCanvas.MENU_CONTINUE - 1);
		untilMyTurn();
		assertEquals(turn, get(board(), "turnCount"));
		assertEquals(x, player(0).tileX);
		assertEquals(y, player(0).tileY);
		assertEquals(money, player(0).money);
		assertArrayEquals(saved, game());
	}

	/**
	 * Serializes the live board through its own save method, so comparing the bytes compares the
	 * whole saved state.
	 */
	private static byte[] game() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		board().save(new DataOutputStream(out));
		return out.toByteArray();
	}
}
