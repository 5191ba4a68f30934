/*
 * Uses the skill table opened by the right soft key on one game, in name order. The perform helper
 * moves down that many rows and fires the chosen skill. The random source is fixed before each
 * skill so its outcome can be checked.
 */
package Tallalio;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsTest extends GameTest {

	@Test
	public void a_theRightSoftKeyOpensTheSkillTable() throws Exception {
		fixRandom(0); // the buildings keep the map's own values
		newGame();
		press(RIGHT_SOFT);
		waitFor("the skill table", board(), "state", 3);
		press(RIGHT_SOFT);
		untilMyTurn();
	}

	@Test
	public void b_somethingFromNothingPaysWaiwaiAndCostsItsPoints() throws Exception {
		// With the random source fixed at 5 this skill pays 650 and costs 24 action points.
		fixRandom(5);
		int money = player(0).money, points = player(0).actionPoints;
		perform(6);
		waitForMessage("打工收入650元");
		untilMyTurn();
		assertEquals(money + 650, player(0).money);
		assertEquals(points - 24, player(0).actionPoints);
	}

	@Test
	public void c_waiwaiStepWalksTheFaceChosenWithLeftAndRight() throws Exception {
		fixRandom(0);
		player(0).boosted = false;
		// From (1, 0) facing 2, RIGHT picks the face to walk; it lands two tiles on at (3, 0).
		player(0).setPosition(1, 0, 2);
		press(RIGHT_SOFT);
		press(RIGHT);
		press(FIRE);
		waitForMessage("刚好走了2步");
		waitForMessage("国有宾馆转型");
		assertEquals(3, player(0).tileX);
		assertEquals(0, player(0).tileY);
		untilMyTurn();
	}

	@Test
	public void d_stormDamagesARivalsBuildingAndTheBoxNamesSkillAndOwner() throws Exception {
		fixRandom(0);
		// Gives player 0 skill 4 and enough points to use it.
		player(0).skills[4][0] = 1;
		player(0).actionPoints = 100;
		// Stands next to (6, 4), whose building RulesTest also reads at value 32; the storm drops
		// it to 0.
		player(0).setPosition(5, 4, 1);
		assertEquals(32, board().getCellValue(6, 4));
		perform(4);
		waitForMessage("歪歪使出暴风骤雨严重破坏了甜甜的一处产业的建设度。");
		assertEquals(0, board().getCellValue(6, 4));
		untilMyTurn();
	}

	/** Chooses a skill in the table and performs it. */
	private static void perform(int skill) throws Exception {
		press(RIGHT_SOFT);
		for (int i = 0; i < skill; ++i)
			press(DOWN);
		press(FIRE);
	}
}
