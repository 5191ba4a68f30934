package Tallalio;

import static org.junit.Assert.assertArrayEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The info screen: 求援 on 歪歪's tab, 支援 on a girl's; 歪歪 then rides one step to a subway station. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoTest extends GameTest {

	@Test
	public void a_askingForHelpWhenSheRefusesMovesNothing() throws Exception {
		newGame();
		int[] waiwai = stock(player(0)), tangtang = stock(player(1));
		// With random 0 she refuses and nothing moves.
		ask(0, 0, "本姑娘有钱也不给你");
		assertArrayEquals(waiwai, stock(player(0)));
		assertArrayEquals(tangtang, stock(player(1)));
		untilMyTurn();
	}

	@Test
	public void b_askingForHelpWhenSheAgreesMovesHerGiftToWaiwai() throws Exception {
		player(0).money = 20;
		player(1).affection = 100;
		player(1).cement = player(1).steel = 300;
		int tangtangMoney = player(1).money;
		ask(0, 90, "我就帮你一次吧");
		// Her gift is 5000 money and 20 each of cement and steel: 20 + 5000 = 5020, and her 300
		// become 280.
		assertArrayEquals(new int[] { 5020, 70, 70 }, stock(player(0)));
		assertArrayEquals(new int[] { tangtangMoney - 5000, 280, 280 }, stock(player(1)));
		untilMyTurn();
	}

	@Test
	public void c_supportingAGirlMovesHisSupportToHer() throws Exception {
		player(0).money = 50000;
		player(0).cement = player(0).steel = 100;
		player(1).money = 20000;
		player(1).cement = player(1).steel = 0;
		ask(1, 0, "谢谢你啊");
		// His support is 10000 money and 50 of each: 50000 to 40000, her 20000 to 30000, 100 to 50
		// and 0 to 50.
		assertArrayEquals(new int[] { 40000, 50, 50 }, stock(player(0)));
		assertArrayEquals(new int[] { 30000, 50, 50 }, stock(player(1)));
		untilMyTurn();
	}

	/** Selects on a tab of the info screen, and waits for her answer and 歪歪's walk onto a station. */
	private static void ask(int tab, int random, String reply) throws Exception {
		fixRandom(random);
		// From (9,0) facing 2, the step taken after the answer reaches a subway station.
		player(0).setPosition(9, 0, 2);
		// UP opens the info screen; each RIGHT moves one tab on.
		press(UP);
		for (int i = 0; i < tab; ++i)
			press(RIGHT);
		press(FIRE);
		answer(reply, LEFT);
		waitForMessage("搭乘地铁");
	}

	private static int[] stock(Character c) {
		return new int[] { c.money, c.cement, c.steel };
	}
}
