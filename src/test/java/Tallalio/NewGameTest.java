/*
 * Checks a new game's opening and its first full round. The round is player 0's roll with both
 * dice, followed by the two computer players' turns. The second test runs on the game the first
 * one started.
 */
package Tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameTest {

	@Test
	public void a_newGameShowsTheDialoguesThenGivesWaiwaiHisFirstTurn() throws Exception {
		menu(MainCanvas.MENU_NEW_GAME - 1);
		waitForMessage("公元2005年");
		untilMyTurn();
		assertEquals(0, get(board(), "turnCount"));
		assertEquals(0, player(0).tileX);
		assertEquals(5, player(0).tileY);
		assertEquals(10, player(1).tileY);
		assertEquals(16, player(2).tileY);
	}

	@Test
	public void b_aRollWalksBothDiceThenTheComputerPlayersTakeTheirTurns() throws Exception {
		// Cleared first, so the LEFT press is seen to set it.
		player(0).boosted = false;
		press(LEFT);
		waitFor("two dice", player(0), "boosted", true);
		int x1 = player(1).tileX, y1 = player(1).tileY, x2 = player(2).tileX, y2 = player(2).tileY;
		press(DOWN);
		waitFor("the walk", board(), "state", 2);
		// Each die's value is stored one below its face, so faces of 3 and 5 (steps 2, baseSteps
		// 4) give 8 tiles.
		int dice = player(0).steps + 1 + player(0).baseSteps + 1;
		int walked = 0;
		String at = player(0).tileX + "," + player(0).tileY;
		// Counts each change of tile until the turn passes, closing any boxes on the way so the
		// walk goes on.
		for (boolean turnOver = false; !turnOver; dismiss()) {
			Thread.sleep(10);
			turnOver = !get(board(), "currentPlayer").equals(0);
			String now = player(0).tileX + "," + player(0).tileY;
			if (!now.equals(at)) {
				Thread.sleep(5); // x and y are set one after the other
				at = player(0).tileX + "," + player(0).tileY;
				++walked;
			}
		}
		assertEquals(dice, walked);
		untilMyTurn();
		// One turn each for the three players makes 3.
		assertEquals(3, get(board(), "turnCount"));
		// Both computer players must have moved during their turns.
		assertFalse(player(1).tileX == x1 && player(1).tileY == y1);
		assertFalse(player(2).tileX == x2 && player(2).tileY == y2);
	}
}
