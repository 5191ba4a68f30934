/*
 * Checks rule methods directly on the first level's board of one new game, without key presses
 * except to start it. The tests share that board and the canvas. Only the cell at (6, 1), the
 * random source and the score records are changed, and each test that reads them sets what it
 * needs first.
 */
package Tallalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on the first level's board of a new game. */
public class RulesTest extends GameTest {

	@BeforeClass
	public static void startAGame() throws Exception {
		fixRandom(0); // the buildings keep the map's own values
		newGame();
	}

	@Test
	public void aCellPacksValueOwnerPictureAndMirrorWithoutDisturbingEachOther() throws Exception {
		CityBoard board = board();
		int[][] grid = (int[][]) get(board, "grid");
		assertEquals(3, board.getCellOwner(6, 1));
		board.setCellValue(6, 1, 2500);
		// The value is capped: 2500 reads back as 2000.
		assertEquals(2000, board.getCellValue(6, 1));
		board.setCellOwner(6, 1, 1);
		assertEquals(1, board.getCellOwner(6, 1));
		assertEquals(2000, board.getCellValue(6, 1));
		// Bits 8 to 13 of the packed cell still hold 14 after the value and owner changed.
		assertEquals(14, grid[1][6] >> 8 & 0x3f);
		// The top bit stays set, so the cell reads as negative.
		assertTrue(grid[1][6] < 0);
		board.setCellValue(6, 1, -5);
		// A negative value is raised to 0 and leaves the owner alone.
		assertEquals(0, board.getCellValue(6, 1));
		assertEquals(1, board.getCellOwner(6, 1));
	}

	@Test
	public void buildingsYieldByKindAndValue() throws Exception {
		int[] effect = new int[4];
		// The same array is filled by each call; the four entries differ by building kind. For
		// example, (1, 3) gives 3 in slot 1 and (1, 2) gives 2 in slot 2, while (6, 4) gives only
		// a positive first entry.
		assertTrue(board().computeCellEffect(6, 4, effect));
		assertArrayEquals(new int[] { 126, 0, 0, 10320 }, effect);
		assertTrue(board().computeCellEffect(1, 3, effect));
		assertArrayEquals(new int[] { -100, 3, 0, 20000 }, effect);
		assertTrue(board().computeCellEffect(1, 2, effect));
		assertArrayEquals(new int[] { -100, 0, 2, 24000 }, effect);
		// Tiles without a building return false.
		assertFalse(board().computeCellEffect(0, 1, effect));
		assertFalse(board().computeCellEffect(11, 1, effect));
	}

	@Test
	public void aPlayersStatsSumHerBuildingsOnThisLevel() throws Exception {
		// computePlayerStats is private, so it is called by reflection with the player's index.
		Method stats = CityBoard.class.getDeclaredMethod("computePlayerStats", int.class);
		stats.setAccessible(true);
		// 糖糖: a cement factory, two hotels (one of value 32) and a steel factory
		assertArrayEquals(new int[] { 2, 1, 1, 46, 3, 2, 0, 0, 64320 }, (int[]) stats.invoke(board(), 1));
	}

	@Test
	public void walkersKeepToTheRoadAndPreferGoingStraight() throws Exception {
		CityBoard board = board();
		// canMove(x, y, direction) holds only where the next tile in that direction is road.
		assertTrue(board.canMove(1, 0, 2));
		assertFalse(board.canMove(1, 0, 1));
		assertTrue(board.canMove(0, 1, 3));
		assertFalse(board.canMove(0, 1, 0));
		// At (0, 0) heading 3 there is one way on, so the random value 0 does not matter.
		assertEquals(2, board.pickDirection(0, 0, 3));
		// At the fork at (4, 5), random 1 keeps the heading 2 and random 2 turns to 3.
		fixRandom(1);
		assertEquals(2, board.pickDirection(4, 5, 2));
		fixRandom(2);
		assertEquals(3, board.pickDirection(4, 5, 2));
	}

	@Test
	public void aTileIsKnownByItselfOrItsNeighbour() throws Exception {
		CityBoard board = board();
		assertEquals(1, board.getTileKind(0, 5, false));
		assertEquals(2, board.getTileKind(0, 0, false));
		assertEquals(3, board.getTileKind(4, 0, false));
		assertEquals(4, board.getTileKind(10, 0, false));
		assertEquals(5, board.getTileKind(6, 12, false));
		assertEquals(6, board.getTileKind(3, 0, false));
		assertEquals(7, board.getTileKind(0, 3, false));
		// Asking about (0, 2) leaves the cursor on its neighbour (1, 2), the tile that decided the
		// kind.
		assertEquals(8, board.getTileKind(0, 2, false));
		assertEquals(1, board.cursorX);
		assertEquals(2, board.cursorY);
		// (0, 1) is of no kind.
		assertEquals(0, board.getTileKind(0, 1, false));
	}

	@Test
	public void textTagsAreFilledInByNumber() {
		// Each %n becomes the nth name, so %0 appears twice; %5 has no name and becomes empty.
		assertEquals("糖糖使出暴风骤雨伤了歪歪，糖糖", Character.formatText("%0使出%1伤了%2，%0%5", new String[] { "糖糖",
				"暴风骤雨", "歪歪" }));
	}

	@Test
	public void moneyShowsInTensOfThousandsRoundedToOneDecimal() throws Exception {
		CityBoard board = board();
		// Below 10000 the number shows as it is. Above, it is shown in units of 10000 with one
		// decimal, and a .0 is dropped: 10400 gives 1.04, shown as 1, and 19960 gives 2. From 10
		// units up, only the whole number shows, so 129999 gives 12.
		assertEquals("9999", board.formatMoney(9999));
		assertEquals("1.2万", board.formatMoney(12345));
		assertEquals("1万", board.formatMoney(10400));
		assertEquals("2万", board.formatMoney(19960));
		assertEquals("12万", board.formatMoney(129999));
	}

	@Test
	public void theScoreRecordsKeepTheLatestTwenty() {
		// The canvas is shared, so earlier records are cleared first.
		canvas.recordCount = 0;
		for (int i = 0; i <= 20; ++i)
			canvas.addScoreRecord(new int[] { i, 2 * i, 3 * i });
		// 21 records into 20 slots: the first, of 0, is dropped and the rest move up one, so slot
		// 0 holds the record of 1 and slot 19 the record of 20.
		assertEquals(20, canvas.recordCount);
		assertArrayEquals(new int[] { 1, 2, 3 }, canvas.scoreRecords[0]);
		assertArrayEquals(new int[] { 20, 40, 60 }, canvas.scoreRecords[19]);
	}
}
