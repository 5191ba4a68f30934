package Tallalio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest extends GameTest {

	@Test
	public void fiveBrowsesTheMapAndTheRightSoftKeyReturns() throws Exception {
		newGame();
		press(KEY_5);
		assertEquals(6, board().state);
		assertEquals(0, board().cursorX);
		assertEquals(5, board().cursorY);
		press(RIGHT);
		press(DOWN);
		assertEquals(1, board().cursorX);
		assertEquals(6, board().cursorY);
		press(RIGHT_SOFT);
		assertEquals(1, board().state);
	}
}
