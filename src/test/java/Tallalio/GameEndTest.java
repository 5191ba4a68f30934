/*
 * Drives the game to both endings, in name order, on one board. The first test finishes level 0
 * with a real build. The second raises the later levels' contribution counters directly until the
 * ending and score graph appear. The third leaves that graph, starts a new game and bankrupts
 * player 0. The counters are reached by reflection through the board's scores field.
 */
package Tallalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameEndTest extends GameTest {

	@Test
	public void a_reachingALevelsTargetBringsTheNextLevel() throws Exception {
		newGame();
		// One build adds one contribution (TileTest sees 0 become 1), so 99 here becomes 100.
		contributions()[0][1] = 99;
		// The same cement and steel that TileTest's build uses up.
		player(0).cement = 100;
		player(0).steel = 80;
		walkOnto(6, 12, 3);
		answer("你确认要建设？", FIRE);
		answer("公园建设完成了。", LEFT);
		waitForMessage("主题公园如期完工了。");
		assertEquals(1, board().currentLevel);
		untilMyTurn();
	}

	@Test
	public void b_afterTheThirdLevelComeTheEndingAndTheScoreGraph() throws Exception {
		// No build is made here; the game notices the raised counter on its own.
		contributions()[1][1] = 100;
		answer("运动馆建设完成了。", LEFT);
		waitForMessage("经过系列项目后");
		assertEquals(2, board().currentLevel);
		untilMyTurn();
		contributions()[2][1] = 200;
		answer("奥运村建设完成了。", LEFT);
		waitForMessage("游戏结束，谢谢。");
		untilTheScoreGraph();
	}

	@Test
	public void c_waiwaisBankruptcyEndsTheGameOnTheScoreGraph() throws Exception {
		// The score graph left by the previous test closes on FIRE, back to the main menu.
		press(FIRE);
		waitFor("the main menu", "state", 21);
		newGame();
		player(0).money = 0;
		walkOnto(0, 1, 1);
		waitForMessage("歪歪破产了。");
		untilTheScoreGraph();
		assertTrue(player(0).inactive);
	}

	private static int[][] contributions() throws Exception {
		return (int[][]) get(board(), "scores");
	}

	/**
	 * State 4 is the screen the menu's scores item also opens (see MenuTest).
	 */
	private static void untilTheScoreGraph() throws Exception {
		dismissUntil(() -> get(canvas, "state").equals(4));
	}
}
