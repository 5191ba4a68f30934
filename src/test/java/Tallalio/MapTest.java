/*
 * Checks that key 5 opens map browsing with the cursor on player 0's start tile (0, 5), that
 * arrows move it, and that the right soft key returns.
 */
package Tallalio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest extends GameTest {

	@Test
	public void fiveBrowsesTheMapAndTheRightSoftKeyReturns() throws Exception {
		newGame();
		press(KEY_5);
		waitFor("the map", board(), "state", 6);
		assertEquals(0, board().cursorX);
		assertEquals(5, board().cursorY);
		press(RIGHT);
		press(DOWN);
		waitFor("the cursor to move down", board(), "cursorY", 6);
		assertEquals(1, board().cursorX);
		press(RIGHT_SOFT);
		waitFor("the board", board(), "state", 1);
	}
}
