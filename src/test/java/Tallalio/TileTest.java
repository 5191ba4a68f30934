/*
 * Each test walks player 0 one step onto a tile kind and checks what its money, goods or position
 * become. walkOnto fixes the random source at 0 each time, so every roll is a 1. The tests run in
 * name order on the game started by the first one, and each ends back on player 0's turn so the
 * next can walk again.
 */
package Tallalio;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** What each kind of tile does when 歪歪's walk ends on it (or next to it). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TileTest extends GameTest {

	@Test
	public void a_shopBuysCementAndSellsSteel() throws Exception {
		fixRandom(0); // the buildings keep the map's own values
		newGame();
		walkOnto(4, 0, 2);
		// State 7 is the shop, which dismiss declines with the right soft key.
		waitFor("the shop", board(), "state", 7);
		int money = player(0).money, cement = player(0).cement, steel = player(0).steel;
		// FIRE on the first row buys 50 cement at prices[0] each.
		press(FIRE);
		waitFor("the cement", player(0), "cement", cement + 50);
		assertEquals(money - 50 * board().prices[0], player(0).money);
		// Five rows down is the row that sells steel.
		for (int i = 0; i < 5; ++i)
			press(DOWN);
		press(FIRE);
		waitFor("the sale of steel", player(0), "steel", steel - 50);
		// Selling 50 steel returns 25 times prices[1], on top of the earlier cement purchase.
		assertEquals(money - 50 * board().prices[0] + 25 * board().prices[1], player(0).money);
		press(RIGHT_SOFT);
		untilMyTurn();
	}

	@Test
	public void b_casinoPaysAWinOnSmall() throws Exception {
		// With the random source at 0 the die shows 1, so the first choice wins 1000.
		walkOnto(0, 5, 0);
		waitFor("the casino", board(), "state", 5);
		int money = player(0).money;
		press(FIRE);
		answer("开出点数1,恭喜你，你赢了。", LEFT);
		press(RIGHT_SOFT);
		untilMyTurn();
		assertEquals(money + 1000, player(0).money);
	}

	@Test
	public void c_casinoTakesTheStakeOnALosingBig() throws Exception {
		walkOnto(0, 5, 0);
		waitFor("the casino", board(), "state", 5);
		int money = player(0).money;
		// RIGHT changes the bet, and the same 1 now loses the 1000 stake.
		press(RIGHT);
		press(FIRE);
		waitForMessage("开出点数1,很遗憾，你输掉了。");
		untilMyTurn();
		assertEquals(money - 1000, player(0).money);
	}

	@Test
	public void d_subwayRidesToTheChosenStation() throws Exception {
		walkOnto(10, 0, 2);
		answer("搭乘地铁", FIRE);
		waitFor("the choice of station", board(), "state", 8);
		// RIGHT moves to the next station, which puts player 0 at (5, 6).
		press(RIGHT);
		press(FIRE);
		untilMyTurn();
		assertEquals(5, player(0).tileX);
		assertEquals(6, player(0).tileY);
	}

	@Test
	public void e_buildingTheProjectPaysForAContribution() throws Exception {
		// The build costs 10000 and uses up all of this cement and steel, adding one contribution
		// for level 0.
		player(0).cement = 100;
		player(0).steel = 80;
		int money = player(0).money;
		walkOnto(6, 12, 3);
		answer("你确认要建设？", FIRE);
		untilMyTurn();
		assertEquals(money - 10000, player(0).money);
		assertEquals(0, player(0).cement);
		assertEquals(0, player(0).steel);
		assertEquals(1, ((int[][]) get(board(), "scores"))[0][1]);
	}

	@Test
	public void f_propertyNextToTheWalkIsBought() throws Exception {
		int money = player(0).money;
		walkOnto(0, 2, 1);
		// FIRE accepts the 24000 offer for the factory at (1, 2), beside the tile walked onto.
		answer("一处国家控股的钢厂标价24000出售", FIRE);
		// The turn passing to player 1 shows the purchase is finished.
		waitFor("糖糖's turn", board(), "currentPlayer", 1);
		assertEquals(money - 24000, player(0).money);
		assertEquals(1, board().getCellOwner(1, 2));
		untilMyTurn();
	}

	@Test
	public void g_aRivalsHotelTakesATeaFee() throws Exception {
		int money = player(0).money, tangtang = player(1).money;
		// The fee of 500 moves from player 0 straight to player 1.
		walkOnto(4, 5, 2);
		waitForMessage("歪歪在糖糖的宾馆大堂休息了一会，茶水费500元。");
		assertEquals(money - 500, player(0).money);
		assertEquals(tangtang + 500, player(1).money);
		untilMyTurn();
	}

	@Test
	public void h_eventTileSendsWaiwaiToHospital() throws Exception {
		player(0).mood = 50;
		walkOnto(0, 0, 3);
		waitForMessage("歪歪未戴安全帽进入工地，被建筑工人掉下的鞋子砸伤头部，住院1天。");
		// A hospital stay is recorded as absent reason 2 for 1 day.
		assertEquals(2, player(0).absentReason);
		assertEquals(1, player(0).absentDays);
		untilMyTurn();
	}
}
