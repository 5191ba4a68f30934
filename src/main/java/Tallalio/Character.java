/*
 * Models one player on the city board, either the human (role 0) or a computer-run rival (roles 1
 * and 2), with board position, walking animation, money, cement, steel, action points, mood,
 * affection and a skill table. takeTurn drives a turn through the shared game.state: state 0 runs
 * a jealousy check, state 1 lets a rival pick a skill, and state 2 walks tile by tile and then
 * calls actOnTile, which dispatches on the tile kind. Skills always pass canPerform before
 * performAction, which charges action points and mood and grants experience. The shared others
 * array is indexed by role, matching cell owner values of role + 1, so money moves between players
 * through it. load must read fields in the same order save writes them.
 */
package Tallalio;

import java.io.DataInputStream;
import java.io.DataOutput;

import javax.microedition.lcdui.Graphics;

public class Character {
	/**
	 * Indexed [role][direction], each row holding four (frame id, mirror flag) pairs; drawSprite
	 * reads the pair at frameIndex * 2, and the walk loop cycles frameIndex over 0..3 because each
	 * row has length 8.
	 */
	static int frameTable[][][] = {
			{ { 15, 0, 16, 0, 17, 0, 16, 0 }, { 15, 1, 16, 1, 17, 1, 16, 1 },
					{ 18, 0, 19, 0, 20, 0, 19, 0 },
					{ 18, 1, 19, 1, 20, 1, 19, 1 } },
			{ { 27, 0, 28, 0, 29, 0, 28, 0 }, { 27, 1, 28, 1, 29, 1, 28, 1 },
					{ 30, 0, 31, 0, 32, 0, 31, 0 },
					{ 30, 1, 31, 1, 32, 1, 31, 1 } },
			{ { 21, 0, 22, 0, 23, 0, 22, 0 }, { 21, 1, 22, 1, 23, 1, 22, 1 },
					{ 24, 0, 25, 0, 26, 0, 25, 0 },
					{ 24, 1, 25, 1, 26, 1, 25, 1 } } };

	/**
	 * Indexed [level][role] as { money, cement, steel }; initLevel either copies these or uses
	 * them as minimums.
	 */
	static int initialStats[][][] = { { { 50000, 50, 50 }, { 80000, 0, 0 }, { 100000, 0, 0 } },
			{ { 80000, 50, 50 }, { 160000, 0, 0 }, { 180000, 0, 0 } },
			{ { 100000, 50, 50 }, { 1320000, 0, 0 }, { 360000, 0, 0 } } };

	protected String name;
	private CityBoard game;

	protected int tileX;
	protected int tileY;

	/**
	 * The frameTable row chosen for this character's role in the constructor.
	 */
	private int[][] frames;

	/**
	 * Pixel offset from the current tile while a step is being animated; reset to zero once the
	 * tile changes.
	 */
	private int offsetX;
	private int offsetY;

	protected int frameIndex = 1;
	protected int direction = 0;

	/**
	 * Turns still to skip; while positive, takeTurn only reports absentReasons[absentReason] and
	 * counts down.
	 */
	protected int absentDays = 0;
	protected int absentReason = 0;
	protected int flashTick = 0;

	/**
	 * When set, a walk covers baseSteps + 1 extra tiles on top of steps + 1.
	 */
	protected boolean boosted;
	protected int steps;
	protected int baseSteps;
	/**
	 * Step count chosen by the step-control skill (skill 0); the menu shows it as rank + 1.
	 */
	protected int rank = 0;

	protected int money;
	protected int actionPoints;
	protected int maxActionPoints;
	protected int cement;
	protected int steel;
	protected int mood;
	protected int affection;

	/**
	 * True until initLevel or setPosition places the character; inactive characters never match
	 * isAt and never blink.
	 */
	protected boolean inactive = true;
	protected int role;

	/**
	 * One { level, experience } row per skill; level 0 means the skill is not learned and
	 * canPerform refuses it.
	 */
	protected int skills[][];

	private Character others[];

	/**
	 * Counts state-1 ticks in which a rival found nothing to do; after 8 the rival walks anyway.
	 */
	protected int idleTicks = 0;

	/**
	 * Indexed by skill id; entry 0 is the skill name and the rest are message templates whose %n
	 * slots formatText fills.
	 */
	static String skillTexts[][] = {
			{ "歪歪步",
					"%0使用%1,刚好走了%2步，好惬意啊。",
					"%0使用%1,结果走了%2步，不好意思，技术不够熟练，好像有点误差。" },
			{ "一手遮天", "%0%1，%2天内垄断了%3的建设权。",
					"%0企图%1,但是没有成功。" },
			{ "修身养性",
					"%0使出绝技%1,最大体力提高了%2点，好爽啊。", "%0对着墙壁比划半天，没看出有啥大效果",
					"不好了,%0练功走火入魔了。" },
			{ "巧取豪夺", "%0%1了%2的一处产业\n%0:老是这样是不好，可是有别的办法吗？" },
			{ "暴风骤雨", "%0使出%1严重破坏了%2的一处产业的建设度。%0:对不起，我也不知道会产生这样的效果。" },
			{ "巧舌如簧", "%0:%1啊，听说国外新出一种建筑材料，可以取代钢材，但价格只有不到一半呢\n%1:是吗？我出去考察考察。\n%1决定出国考察%2天。" },
			{ "无中生有", "%0:哦，努力打工，补贴家用。\n%0打工收入%1元。" },
			{ "妙手空空", "%0妙手空空绝技，从%1处偷到%2元。\n%1:抓小偷啊。" },
			{ "悬梁刺股", "%0潜心钻研%1,%1技术有了很大提高。",
					"通过悬梁刺股,%0的%1技术取得了重大突破。",
					"%0钻研了一会%1,但心猿意马，没有多大体会。" }, };

	static String eventTexts[] = {
			"%0未戴安全帽进入工地，被建筑工人掉下的鞋子砸伤头部，住院%1天。",
			"%0图省钱，喝没烧开的自来水，拉肚子了。",
			"%0被人举报在工程建设中偷工减料，处巨额罚款，并勒令反工，损失%1元。",
			"%0的水泥工厂因严重污染环境被环保部门查处，罚款%1元。",
			"运输队发生车祸，卡车掉入河中，%0损失水泥%1吨。",
			"施工工人不堪%0的小气抠门，消极怠工，材料浪费严重，损失钢材%1吨。",
			"%0的钢厂工人受奥运精神鼓舞，加班加点，当日产量提高%1吨。",
			"采用新的建筑技术，%0在工程中节约水泥%1吨。",
			"%0的企业被环保部门评为环保典型，奖励%1元。",
			"%0的工程项目被评为达标典型，政府奖励%1元。",
			"%0扯着公鸭嗓子唱起《健康歌》，居然一下子觉得精神百倍。这样也行？",
			"看电影，听评书，读小说，品故事。%0居然学会了一些%1技能。" };

	static String messages[] = {
			"由于使用,%0的%1技巧在实践中提升了。",
			"国有宾馆转型，建设度%0,售价%1元，购买吗?",
			"一处%0控股的%1标价%2出售，投资吗?",
			"一处你控股的%0，建设度%1,投资1000元扩建吗？",
			"该处%0最低标价%1元，你的钱不够。",
			"投资扩建最少也得1000元，先挣钱吧。",
			"%0在%1的宾馆中住了%2天，费用%3元。",
			"业主%0%1了，暂停营业。\n%2:没人吗？我要住店。",
			"%0在%1的宾馆大堂休息了一会，茶水费%2元。",
			"欢乐岩浆城至少需要1000元才能进入。",
			"%0在欢乐岩浆城赢了%1元", "%0在欢乐岩浆城输掉%1元",
			"对%0的建设已经被%1垄断了。还有%2天", "建设%0需要资金10000元，水泥100吨，钢材80吨。", };

	static String facilityNames[] = { "宾馆", "水泥厂", "钢厂" };

	/**
	 * Indexed [role][skill] as { level, experience }; initLevel copies the row for this role into
	 * skills.
	 */
	static int initialSkills[][][] = {
			{ { 1, 0 }, { 1, 0 }, { 1, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
					{ 1, 0 }, { 0, 0 }, { 0, 0 } },
			{ { 0, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 },
					{ 0, 0 }, { 1, 0 }, { 0, 0 } },
			{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 },
					{ 1, 0 }, { 0, 0 }, { 1, 0 } } };

	static String tableHeaders[] = { "技能", "消耗", "级别" };

	static String absentReasons[] = { "住店休息", "出国考察", "生病住院" };

	/**
	 * Base action-point cost per skill before actionCost scales it by level.
	 */
	static int skillCosts[] = { 30, 50, 80, 100, 60, 40, 24, 40, 70 };

	/**
	 * Mood lost per use of each skill; rivals avoid the nonzero ones when mood is under 50, except
	 * skill 3.
	 */
	static int stressCosts[] = { 0, 1, 0, 3, 5, 2, 0, 4, 0 };

	public Character(CityBoard game, String name, int role, Character[] others) {
		this.role = role;
		this.others = others;
		this.frames = frameTable[role];
		this.name = name;
		this.game = game;
	}

	/**
	 * Rival skill choice; returns true only when it called performAction, which tells takeTurn to
	 * start walking. When the human stands on a build site (tile kind 5) it tries the monopoly
	 * skill to block them; when the rival itself stands on one with enough money and materials it
	 * resets rank and uses skill 0 to control its next walk.
	 */
	private boolean chooseAction() {
		if (game.getTileKind(others[0].tileX, others[0].tileY, false) == 5) {
			if (this.canPerform(1)) {
				this.performAction(1);
				return true;
			}
		} else if (game.getTileKind(tileX, tileY, false) == 5 && money > 30000
				&& cement >= 100 && steel >= 100) {
			rank = 0;
			this.performAction(0);

			return true;
		}
		// Adding 2 keeps the random pick off skills 0 and 1, which are only used through the
		// branches above.
		int action = game.randomInt(skillTexts.length - 2) + 2;

		// Working for money (6) is swapped for study (8) when action points are more than 10 below
		// the maximum.
		if (action == 6 && actionPoints + 10 < maxActionPoints)
			action = 8;

		if (stressCosts[action] > 0 && mood < 50 && action != 3)
			return false;

		if (this.canPerform(action)) {
			this.performAction(action);
			return true;
		} else
			return false;
	}

	/**
	 * Adds experience and levels up once it exceeds (level + 1) squared; for example, at level 2
	 * the threshold is 9, so the 10th point levels up. Any surplus is discarded because experience
	 * restarts at 0. Returns true on a level up.
	 */
	private boolean gainSkillExp(int skill, int exp, boolean messageOnUp) {
		skills[skill][1] += exp;

		int level = skills[skill][0] + 1;

		if (skills[skill][1] > level * level) {
			skills[skill][0]++;
			skills[skill][1] = 0;
			if (messageOnUp) {
				String args[] = { name, skillTexts[skill][0] };
				game.showMessageBox(formatText(messages[0], args), CityBoard.FLAG_CLOSE, 32);
			}
			return true;
		}

		return false;
	}

	void addMoney(int amount) {
		// Used as (value, delta, min, max) throughout this class, so money stays within
		// 0..99999999 after adding amount.
		money = CityBoard.clamp(money, amount, 0, 99999999);
	}

	/**
	 * Applies a skill's effect, then charges action points, lowers mood by stressCosts and adds
	 * one experience point. Cases 3, 4, 5 and 7 can return early, skipping those charges.
	 */
	void performAction(int action) {
		if (!this.canPerform(action))
			return;

		game.playClick();

		// Cost and strength are read before the effect because gainSkillExp, in case 8 and at the
		// end, can raise the level and so change both.
		int cost = actionCost(action);
		int skillLevel = skillValue(action);

		switch (action) {
		case 0:
			int rankup = 0;

			// skillValue is 100 at level 1 and 166 at level 2, so only level 1 can miss;
			// randomInt(120) / 100 then adds at most 1 step, switching the message to the error
			// text.
			if (skillLevel < 150)
				rankup = game.randomInt(220 - skillLevel) / 100;

			steps = CityBoard.clamp(rank, rankup, 0, 5);
			baseSteps = steps;
			// State 2 makes the next takeTurn call perform the walk with the steps just set.
			game.state = 2;

			int total = steps + 1;

			if (boosted) {
				total += (baseSteps + 1);
			}

			String args[] = { name, skillTexts[action][0],
					String.valueOf(total) };
			game.showMessageBox(formatText(skillTexts[action][rankup == 0 ? 1 : 2],
					args), CityBoard.FLAG_CLOSE, 32);
			break;

		case 1:
			if (role == 0) {
				others[1].affection = CityBoard.clamp(others[1].affection, -1, 0, 100);
				others[2].affection = CityBoard.clamp(others[2].affection, -1, 0, 100);
			}

			// At level 1 (skillValue 100) success needs a roll above 50, and days range from 2 up
			// to 2 + 99 / 25 = 5.
			if (game.randomInt(skillLevel) > 50) {
				int days = 2 + game.randomInt(skillLevel) / 25;
				String args1[] = { name, skillTexts[action][0],
						String.valueOf(days),
						game.cityNames[game.currentLevel] };
				game.showMessageBox(formatText(skillTexts[action][1], args1), CityBoard.FLAG_CLOSE, 32);

				// monopolising role in the high byte, remaining days in the low byte
				game.monopoly = (role << 8) | days;
			} else {
				String args2[] = { name, skillTexts[action][0] };
				game.showMessageBox(formatText(skillTexts[action][2], args2), CityBoard.FLAG_CLOSE, 32);
			}
			break;

		case 2:
			// Below 30 loses a point, above 70 gains; with skillValue 166 a roll of 150 gives 1 +
			// 80 / 50 = 2. The checks below keep the maximum within 50..500.
			int bonus = game.randomInt(skillLevel);
			int gain;
			if (bonus < 30)
				gain = -1;
			else if (bonus > 70)
				gain = 1 + (bonus - 70) / 50;
			else
				gain = 0;

			if (maxActionPoints + gain < 50)
				gain = 0;
			else if (maxActionPoints + gain > 500)
				gain = 500 - maxActionPoints;

			maxActionPoints += gain;

			if (gain == 0) {
				String[] args4 = { name };
				game.showMessageBox(formatText(skillTexts[action][2], args4), CityBoard.FLAG_CLOSE, 32);
			} else if (gain > 0) {
				String args3[] = { name, skillTexts[action][0],
						String.valueOf(gain) };
				game.showMessageBox(formatText(skillTexts[action][1], args3), CityBoard.FLAG_CLOSE, 32);
			} else {
				String[] args5 = { name };
				game.showMessageBox(formatText(skillTexts[action][3], args5), CityBoard.FLAG_CLOSE, 32);
			}

			break;

		case 3:
			// Skills 3 and 4 act on the cell at game.cursorX/cursorY and need the character on a
			// tile of kind 6 or higher.
			if (game.getTileKind(tileX, tileY, false) < 6)
				return;
			int info[] = { 0, 0, 0, 0 };
			if (!game.computeCellEffect(game.cursorX, game.cursorY, info))
				return;

			int payTo = game.getCellOwner(game.cursorX, game.cursorY) - 1;
			// The price falls as the random divisor grows; for info[3] = 1000 and a roll of 50 it
			// is 200000 / 150 = 1333, paid to the previous owner.
			int value = info[3] * 200 / (100 + game.randomInt(skillLevel));
			game.setCellOwner(game.cursorX, game.cursorY, role + 1);
			addMoney(-value);
			others[payTo].addMoney(value);
			String args6[] = { name, skillTexts[action][0], others[payTo].name };

			if (role == 0)
				others[payTo].affection = CityBoard.clamp(others[payTo].affection, -1, 0, 100);

			game.showMessageBox(formatText(skillTexts[action][1], args6), CityBoard.FLAG_CLOSE, 32);
			break;

		case 4:
			if (game.getTileKind(tileX, tileY, false) < 6)
				return;
			// Lowers the cell's construction value by 200 plus a skill-scaled roll, kept within
			// 0..2000.
			int newValue = CityBoard.clamp(game.getCellValue(game.cursorX, game.cursorY),
					-(200 + game.randomInt(skillLevel)), 0, 2000);
			game.setCellValue(game.cursorX, game.cursorY, newValue);

			payTo = game.getCellOwner(game.cursorX, game.cursorY) - 1;

			if (role == 0)
				others[payTo].affection = CityBoard.clamp(others[payTo].affection, -1, 0, 100);

			String args7[] = { name, skillTexts[action][0], others[payTo].name };
			game.showMessageBox(formatText(skillTexts[action][1], args7), CityBoard.FLAG_CLOSE, 32);
			break;

		case 5:
			Character target = game.findPlayerAt(tileX, tileY, role);
			if (target != null && target.absentDays <= 0) {
				// The target must share the tile and not already be away; it is sent away with
				// reason 1 for 1 + randomInt(skillLevel / 50) turns.
				int awayDays = 1 + game.randomInt(skillLevel / 50);

				target.absentReason = 1;
				target.absentDays = awayDays;

				if (role == 0)
					target.affection = CityBoard.clamp(target.affection, -1, 0, 100);

				String args8[] = { name, target.name,
						String.valueOf(awayDays) };
				game.showMessageBox(formatText(skillTexts[action][1], args8), CityBoard.FLAG_CLOSE, 0);
			} else
				return;
			break;

		case 6:
			int delta = 600 + game.randomInt(skillLevel) * 10;
			addMoney(delta);
			String args9[] = { name, String.valueOf(delta) };
			game.showMessageBox(formatText(skillTexts[action][1], args9), CityBoard.FLAG_CLOSE, 32);
			break;

		case 7:
			target = game.findPlayerAt(tileX, tileY, role);

			if (target == null)
				return;

			// The take is never more than the target has, so the target's money cannot go negative
			// here.
			int stolen = 100 + game.randomInt(skillLevel * 50);

			if (stolen > target.money)
				stolen = target.money;

			addMoney(stolen);
			target.addMoney(-stolen);

			if (role == 0)
				target.affection = CityBoard.clamp(target.affection, -1, 0, 100);

			String args10[] = { name, target.name,
					String.valueOf(stolen) };
			game.showMessageBox(formatText(skillTexts[action][1], args10), CityBoard.FLAG_CLOSE, 32);

			break;

		case 8:
			// Picks a random skill to study; a known skill gains 1 + randomInt(skillLevel) / 50
			// experience, while an unknown one is learned only on a roll above 90, whose 100
			// points clear the level-0 threshold of 1 at once.
			int learnSkill = game.randomInt(8);
			String args12[] = { name, skillTexts[learnSkill][0] };
			if (skills[learnSkill][0] > 0) {
				if (gainSkillExp(learnSkill, 1 + game.randomInt(skillLevel) / 50, false))
					game.showMessageBox(formatText(skillTexts[action][2], args12), CityBoard.FLAG_CLOSE, 32);
				else
					game.showMessageBox(formatText(skillTexts[action][1], args12), CityBoard.FLAG_CLOSE, 32);
			} else {
				if (game.randomInt(skillLevel) > 90) {
					gainSkillExp(learnSkill, 100, false);
					game.showMessageBox(formatText(skillTexts[action][1], args12), CityBoard.FLAG_CLOSE, 32);
				} else
					game.showMessageBox(formatText(skillTexts[action][3], args12), CityBoard.FLAG_CLOSE, 32);
			}
			break;
		}

		actionPoints -= cost;
		mood = CityBoard.clamp(mood, -stressCosts[action], 0, 100);

		gainSkillExp(action, 1, true);
		game.requestRedraw(true, true);
	}

	/**
	 * Cost drops as level rises: skill 0 costs 150 / 5 = 30 at level 1 and 150 / 6 = 25 at level
	 * 2, never below 1.
	 */
	private int actionCost(int action) {
		int cost = skillCosts[action] * 5 / (4 + skills[action][0]);
		if (cost < 1)
			cost = 1;
		return cost;
	}

	/**
	 * Strength grows with level by shrinking jumps: 100 at levels 0 and 1, 166 at level 2, 210 at
	 * level 3, 239 at level 4.
	 */
	private int skillValue(int action) {
		int skillValue = 100;
		int jump = skillValue * 2 / 3;
		for (int i = 1; i < skills[action][0]; i++) {
			skillValue += jump;
			if (jump > 1)
				jump = jump * 2 / 3;
		}
		return skillValue;
	}

	/**
	 * Checks level, action points and each skill's board conditions without changing any state, so
	 * both the menu and performAction can call it.
	 */
	boolean canPerform(int skill) {
		if (skills[skill][0] <= 0)
			return false;

		if (actionPoints < actionCost(skill))
			return false;

		Character target;
		int owner;
		switch (skill) {
		case 1:
			// Only one monopoly can run at a time; a nonzero game.monopoly means one is active.
			return game.monopoly == 0;
		case 5:
		case 7:
			target = game.findPlayerAt(tileX, tileY, role);
			if (target == null)
				return false;
			if (skill == 5) {
				if (target.absentDays > 0)
					return false;
			}
			break;

		case 3:
		case 4:
			if (game.getTileKind(tileX, tileY, false) < 6)
				return false;

			owner = game.getCellOwner(game.cursorX, game.cursorY);

			// Skills 3 and 4 target only a cell owned by another player; owner 0 means unowned.
			if (owner == role + 1 || owner < 1)
				return false;

			if (skill == 4 && game.getCellValue(game.cursorX, game.cursorY) <= 0)
				return false;

			if (skill == 3) {
				int info[] = { 0, 0, 0, 0 };
				if (!game.computeCellEffect(game.cursorX, game.cursorY, info))
					return false;
				// Uses skillValue(3) as the divisor, so the check is against a fixed estimate
				// rather than the random price performAction draws.
				int value = info[3] * 200 / (skillValue(3));

				return money > value;
			}
			break;
		}

		return true;
	}

	/**
	 * Builds one table row per skill with name, cost and level, showing dashes for unlearned
	 * skills and disabling rows canPerform rejects.
	 */
	void drawSkillMenu(Graphics g, int viewedSkill) {
		String rows[][] = new String[skillTexts.length][3];
		boolean enabled[] = new boolean[skillTexts.length];

		for (int i = 0; i < skillTexts.length; i++) {
			enabled[i] = this.canPerform(i);

			rows[i][0] = skillTexts[i][0];

			if (i == 0)
				rows[i][0] += "(" + (rank + 1) + ")";

			if (skills[i][0] > 0) {
				rows[i][1] = String.valueOf(actionCost(i));
				rows[i][2] = String.valueOf(skills[i][0]);
			} else {
				rows[i][1] = "----";
				rows[i][2] = "----";
			}
		}

		int fontHeight = g.getFont().getHeight();
		// The table is made one text line plus 6 pixels shorter to leave room for the cancel and
		// execute labels at the bottom.
		fontHeight += 6;
		game.drawTable(g, tableHeaders, rows, viewedSkill, 6, 6, MainCanvas.screenWidth - 11,
				MainCanvas.screenHeight - 12 - fontHeight, enabled);

		int split = MainCanvas.screenWidth / 5;
		int y = MainCanvas.screenHeight - 7;

		game.drawCenteredLabel(g, MainCanvas.screenWidth - split, y, "取消");

		// The execute label appears only when the highlighted skill can run.
		if (this.canPerform(viewedSkill))
			game.drawCenteredLabel(g, split, y, "执行");
	}

	/**
	 * Called repeatedly with game.state carrying progress between calls; an absent character uses
	 * up its turn by passing 0 steps to nextTurn.
	 */
	void takeTurn(MainCanvas mainCanvas) {
		if (absentDays > 0) {
			game.showMessageBox(name + absentReasons[absentReason] + "中，还有" + absentDays + "天",
					CityBoard.FLAG_CLOSE, 32);
			--absentDays;
			game.nextTurn(0);
		} else {
			int substep;
			switch (game.state) {
			case 0:
				// Jealousy check between the two rivals, roles 1 and 2, paired through 3 - role.
				// If both are fond enough, both affection values are cut back.
				if (affection > 80 && role > 0) {
					int other = 3 - role;

					if (others[other].affection > 90) {
						game.showMessageBox(name + ":歪歪，你和" + others[other].name + "粘乎，就不要再来招本姑娘。",
								CityBoard.FLAG_CLOSE, 0);

						game.showMessageBox(others[other].name + ":歪歪啊,看来" + name + "姑娘生气了，还不过去哄哄。",
								CityBoard.FLAG_CLOSE, 0);

						affection = 10;
						others[other].affection = 40;
					}
				}

				game.state = 1;
				idleTicks = 0;
				break;
			case 1:
				// The human leaves state 1 elsewhere; only rivals choose here.
				if (role == 0)
					break;
				if (this.chooseAction())
					game.state = 2;

				// A rival gets up to 8 further ticks before being forced to walk; the tick is
				// counted even when an action just set state 2.
				if (idleTicks < 8) {
					idleTicks++;
					break;
				}

				game.state = 2;
				break;
			case 2:
				int totalSteps = steps + 1;

				if (boosted) {
					totalSteps += (baseSteps + 1);
				}

				// Turns only when the current direction is blocked, and resets to the standing
				// frame.
				if (!game.canMove(tileX, tileY, direction)) {
					direction = game.pickDirection(tileX, tileY, direction);
					frameIndex = 1;
				}

				int m;

				for (m = totalSteps; m > 0; --m) {
					int nextTileX = tileX + game.directions[direction][0];
					int nextTileY = tileY + game.directions[direction][1];

					int[] screenPos = game.toScreenCoords(tileX, tileY, null, false);
					int lastScreenX = screenPos[0];
					int lastScreenY = screenPos[1];

					screenPos = game.toScreenCoords(nextTileX, nextTileY, null, false);
					int nextScreenX = screenPos[0];
					int nextScreenY = screenPos[1];

					// Each tile is animated in three substeps at thirds of the screen distance; a
					// 30-pixel move draws offsets of 10 and 20, then the tile changes and the
					// offset returns to 0. The 100 ms sleeps make a tile take about 300 ms.
					for (substep = 1; substep < 4; substep++) {
						if (frameIndex + 1 < frames[direction].length / 2)
							frameIndex++;
						else
							frameIndex = 0;
						offsetX = ((nextScreenX - lastScreenX) * substep) / 3;
						offsetY = ((nextScreenY - lastScreenY) * substep) / 3;

						game.centerViewOn(lastScreenX + offsetX, lastScreenY + offsetY, false);
						mainCanvas.repaintScreen();
						mainCanvas.sleepMs(100);
					}

					tileX = nextTileX;
					tileY = nextTileY;
					offsetX = 0;
					offsetY = 0;

					direction = game.pickDirection(tileX, tileY, direction);
				}

				frameIndex = 1;

				// The tile effect runs only after the whole walk, on the final tile, before the
				// turn passes on with the number of steps walked.
				this.actOnTile(mainCanvas);

				game.state = 0;
				game.nextTurn(totalSteps);
				break;
			}
		}
	}

	/**
	 * Picks exactly one of the events by weighted chance; mood tilts the weights toward later,
	 * mostly favourable entries.
	 */
	private void randomEvent() {
		int probilities[] = new int[eventTexts.length];
		int moodLuck = (mood - 50) * 2;
		int moodNeutral = probilities.length / 2;
		int maxLuck = 0;

		int eventNum;
		for (eventNum = 0; eventNum < probilities.length; eventNum++) {
			// Weight is 400 + (mood - 50) * 2 * (index - 6). At mood 80 event 0 weighs 40 and
			// event 11 weighs 700, a total of 4440.
			probilities[eventNum] = 400 + moodLuck * (eventNum - moodNeutral);
			maxLuck += probilities[eventNum];
		}

		int randomLuck = game.randomInt(maxLuck);

		for (eventNum = 0; eventNum < probilities.length; eventNum++) {
			// Subtracts weights in order until the roll reaches zero or below, and that event is
			// the one applied.
			randomLuck -= probilities[eventNum];
			if (randomLuck > 0)
				continue;

			String args[] = { name, "" };

			switch (eventNum) {
			case 0:
				// Lower mood means longer illness: at mood 80 the stay is 1 to 3 days.
				int value = 1 + game.randomInt(110 - mood) / 10;
				absentReason = 2;
				absentDays = value;
				args[1] = String.valueOf(value);
				break;
			case 2:
				value = 2000 + game.randomInt(120 - mood) * 100;
				addMoney(-value);
				args[1] = String.valueOf(value);
				break;

			case 3:
				value = 1000 + game.randomInt(120 - mood) * 50;
				addMoney(-value);
				args[1] = String.valueOf(value);
				break;

			case 1:
				actionPoints = 0;
				break;
			case 4:
				value = 10 + game.randomInt(110 - mood);
				cement = CityBoard.clamp(cement, -value, 0, 9999);
				args[1] = String.valueOf(value);
				break;

			case 5:
				value = 8 + game.randomInt(110 - mood) / 2;
				steel = CityBoard.clamp(steel, -value, 0, 9999);
				args[1] = String.valueOf(value);
				break;

			case 7:
				value = 10 + game.randomInt(mood + 10) / 2;
				cement = CityBoard.clamp(cement, value, 0, 9999);
				args[1] = String.valueOf(value);
				break;

			case 6:
				value = 6 + game.randomInt(mood + 10) / 5;
				steel = CityBoard.clamp(steel, value, 0, 9999);
				args[1] = String.valueOf(value);
				break;

			case 8:
				value = 1000 + game.randomInt(mood + 10) * 50;
				addMoney(value);
				args[1] = String.valueOf(value);
				break;

			case 9:
				value = 2000 + game.randomInt(mood + 10) * 100;
				addMoney(value);
				args[1] = String.valueOf(value);
				break;

			case 10:
				actionPoints = maxActionPoints;
				break;

			case 11:
				value = game.randomInt(skills.length);

				args[1] = skillTexts[value][0];

				skills[value][0]++;
				break;
			}

			game.showMessageBox(formatText(eventTexts[eventNum], args), CityBoard.FLAG_CLOSE, 32);

			break;
		}
		game.requestRedraw(true, true);
	}

	/**
	 * The human opens the shop; a rival with over 200000 buys mood or a skill level, one with
	 * moderate cash may restock the scarcer material, and otherwise sells down its larger stock.
	 */
	private void runBusiness() {
		if (role == 0)
			game.runShop();
		else if (money > 200000) {
			if (mood < 50 && game.prices[3] < 35000) {
				int dMood = 20 + game.randomInt(20);
				game.showMessageBox(name + "通过学习雷锋日记，道德水准大大提高。",
						CityBoard.FLAG_CLOSE, 32);
				mood = CityBoard.clamp(mood, dMood, 0, 100);
				addMoney(-game.prices[3]);
			} else if (game.prices[2] < 25000) {
				int skillNr = game.randomInt(skillTexts.length);
				skills[skillNr][0]++;
				game.showMessageBox(name + "学习商场宝典，" + skillTexts[skillNr][0] + "进步了。",
						CityBoard.FLAG_CLOSE, 32);

				addMoney(-game.prices[2]);
			}
		} else if (money >= 20000 && Math.min(cement, steel) <= 600) {
			// Buys 100 units only when both stocks are under 100, and skips if less than 40000
			// money would remain.
			if (Math.max(cement, steel) < 100 && money > 80000) {
				if (cement < steel) {
					int step = 100;
					int price = step * game.prices[0];
					if (money - price < 40000)
						return;
					addMoney(-price);
					cement += step;
					game.showMessageBox(name + "买进一部分水泥。",
							CityBoard.FLAG_CLOSE, 32);
				} else {
					int step = 100;
					int price = step * game.prices[1];
					if (money - price < 40000)
						return;
					addMoney(-price);
					steel += step;
					game.showMessageBox(name + "买进一部分钢材。",
							CityBoard.FLAG_CLOSE, 32);
				}
			}
		} else {
			int keep;
			if (cement > steel) {
				// With cash under 20000 the larger stock is sold down to the size of the smaller
				// one: cement 400 and steel 150 sells 250 cement at prices[0] each. Otherwise 500
				// units are kept.
				keep = money < 20000 ? steel : 500;
				int surplus = cement - keep;
				cement = keep;
				addMoney(surplus * game.prices[0]);
				game.showMessageBox(name + "卖出一部分水泥套现",
						CityBoard.FLAG_CLOSE, 32);
			} else {
				keep = money < 20000 ? cement : 500;
				int surplus = steel - keep;
				steel = keep;
				addMoney(surplus * game.prices[1]);
				game.showMessageBox(name + "卖出一部分钢材套现",
						CityBoard.FLAG_CLOSE, 32);
			}
		}

		game.requestRedraw(true, true);
	}

	/**
	 * Builds on a build site for 10000 money, 100 cement and 80 steel, unless another role holds
	 * the monopoly that game.monopoly packs as role in the high byte and days in the low byte.
	 */
	private void buildFacility() {
		String args[] = { game.cityNames[game.currentLevel] };
		String text = formatText(messages[13], args);

		int controlledBy = (game.monopoly >> 8);
		int banDays = (game.monopoly & 0xff);

		if (banDays > 0 && controlledBy != role) {
			if (role == 0) {
				String args2[] = { args[0], others[controlledBy].name,
						String.valueOf(banDays) };
				text = formatText(messages[12], args2);
				game.showMessageBox(text, CityBoard.FLAG_CLOSE, 32);
			}
		} else if (money >= 10000 && cement >= 100 && steel >= 80) {
			if (role == 0) {
				int confirmed = game.showMessageBox(text + "你确认要建设？",
						CityBoard.FLAG_OK | CityBoard.FLAG_CANCEL, 0);
				if (confirmed != CityBoard.FLAG_OK)
					return;
			} else {
				// A rival keeps a reserve by building only with at least 20000.
				if (money < 20000)
					return;
			}

			addMoney(-10000);
			cement -= 100;
			steel -= 80;

			// A successful build raises mood by 1 and adds one point to this role's score.
			mood = CityBoard.clamp(mood, 1, 0, 100);

			game.addScore(role, 1);
			game.flashCell(41);
		} else if (role == 0) {
			text += "你的资源不够!";
			game.showMessageBox(text, CityBoard.FLAG_CLOSE, 32);
		}

	}

	/**
	 * Applies the effect of the tile where the walk ended; the owner and value reads assume
	 * getTileKind has set game.cursorX/cursorY to that cell.
	 */
	private void actOnTile(MainCanvas mainCanvas) {
		int tile = game.getTileKind(tileX, tileY, true);

		if (tile <= 0) {
			return;
		}

		game.playCoin();

		int owner = game.getCellOwner(game.cursorX, game.cursorY);
		int value = game.getCellValue(game.cursorX, game.cursorY);
		int info[] = { 0, 0, 0, 0 };
		mainCanvas.resetKeyState();

		int deal;
		switch (tile) {
		case 2:
			this.randomEvent();
			break;
		case 3:
			this.runBusiness();
			break;
		case 7:
		case 8:
			if (game.computeCellEffect(game.cursorX, game.cursorY, info)) {
				deal = info[3];
				// An owned factory costs its base price plus a random markup of up to that price
				// again.
				if (owner != 0)
					deal += game.randomInt(deal);
				// On an own cell, the effect is an expansion for a flat 1000 that raises the value
				// by 50 to 149; the human must have 1000 and confirm, while a rival needs 3000.
				if (owner == role + 1) {
					if (role == 0) {
						if (money < 1000) {
							game.showMessageBox(messages[5], CityBoard.FLAG_CLOSE, 32);
							return;
						}

						String args0[] = { facilityNames[tile - 6],
								String.valueOf(value) };
						if (game.showMessageBox(formatText(messages[3], args0),
								CityBoard.FLAG_OK | CityBoard.FLAG_CANCEL, 32) != CityBoard.FLAG_OK)
							return;
					} else if (money < 3000)
						return;

					deal = 50 + game.randomInt(100);

					addMoney(-1000);

					game.setCellValue(game.cursorX, game.cursorY, value + deal);
					game.flashCell(41);
					break;
				}

				// Rivals buy only with at least three times the price in hand; the human needs the
				// price itself and must confirm.
				if (role != 0) {
					if (money < deal * 2 && owner == 0)
						return;
					if (money < deal * 3)
						return;
				} else {
					if (money < deal) {
						String args0[] = { facilityNames[tile - 6],
								String.valueOf(deal) };
						game.showMessageBox(formatText(messages[4], args0), CityBoard.FLAG_CLOSE, 32);
						return;
					}
					String args0[] = { owner > 0 ? others[owner - 1].name : "国家",
							facilityNames[tile - 6],
							String.valueOf(deal) };

					if (game.showMessageBox(formatText(messages[2], args0),
							CityBoard.FLAG_OK | CityBoard.FLAG_CANCEL, 0) != CityBoard.FLAG_OK)
						return;
				}

				addMoney(-deal);

				if (owner > 0) {
					if (role == 0)
						others[owner - 1].affection = CityBoard.clamp(others[owner - 1].affection, -1, 0, 100);
					others[owner - 1].addMoney(deal);
				}

				// The cell passes to this character after the previous owner, if any, has been
				// paid.
				game.setCellOwner(game.cursorX, game.cursorY, role + 1);

				game.flashCell(50);
			}

			break;
		case 1:
			// A rival with over 2000 plays up to three double-or-nothing rounds of two random
			// bits: any mismatch loses 1000, and winning all three gives 8000.
			if (role != 0 && money > 2000) {
				int delta = 1000;
				for (int round = 0; round < 3; round++) {
					if (game.randomInt(2) != game.randomInt(2)) {
						delta = -1000;
						break;
					}

					delta *= 2;
				}

				addMoney(delta);

				if (delta > 0) {
					String args0[] = { name,
							String.valueOf(delta) };
					game.showMessageBox(formatText(messages[10], args0), CityBoard.FLAG_CLOSE, 32);
				} else {
					String args0[] = { name,
							String.valueOf(Math.abs(delta)) };
					game.showMessageBox(formatText(messages[11], args0), CityBoard.FLAG_CLOSE, 32);
				}
			} else {
				if (money < 1000) {
					game.showMessageBox(messages[9], CityBoard.FLAG_CLOSE, 32);
					return;
				}

				int jackpot = game.runBetting();
				addMoney(jackpot);
			}
			break;
		case 5:
			buildFacility();
			break;
		case 4:
			if (role == 0)
				game.runSubway();
			break;
		case 10:
			if (actionPoints >= maxActionPoints)
				return;
			game.cursorX = tileX;
			game.cursorY = tileY;
			// Restores 50 action points, capped at the maximum; nothing happens when already full.
			actionPoints = CityBoard.clamp(actionPoints, 50, 0, maxActionPoints);
			game.flashCell(41);
			break;
		case 6:
			// An unowned hotel is bought at info[3], with a confirmation only for the human.
			if (owner == 0) {
				game.computeCellEffect(game.cursorX, game.cursorY, info);
				deal = info[3];
				String[] args = { String.valueOf(value),
						String.valueOf(deal) };
				if (money < deal) {
					String[] args2 = { facilityNames[0],
							String.valueOf(deal) };

					if (role == 0)
						game.showMessageBox(formatText(messages[4], args2), CityBoard.FLAG_CLOSE, 32);
					break;
				}

				if (role == 0) {
					int confirmed = game.showMessageBox(formatText(messages[1],
							args), CityBoard.FLAG_OK | CityBoard.FLAG_CANCEL, 0);
					if (confirmed != CityBoard.FLAG_OK)
						break;
				}

				addMoney(-deal);
				game.setCellOwner(game.cursorX, game.cursorY, role + 1);
				game.flashCell(50);
			} else {
				if (owner == role + 1) {
					if (role == 0) {
						if (money < 1000) {
							game.showMessageBox(messages[5], CityBoard.FLAG_CLOSE, 32);
							return;
						}

						String args0[] = { facilityNames[0],
								String.valueOf(value) };
						if (game.showMessageBox(formatText(messages[3], args0),
								CityBoard.FLAG_OK | CityBoard.FLAG_CANCEL, 0) != CityBoard.FLAG_OK)
							return;
					} else if (money < 3000)
						return;

					deal = 50 + game.randomInt(100);

					addMoney(-1000);

					game.setCellValue(game.cursorX, game.cursorY, value + deal);
					game.flashCell(41);
					break;
				}

				Character target = others[owner - 1];

				// An absent owner's hotel is closed, so the visitor pays nothing.
				if (target.absentDays > 0) {
					String[] args = { others[owner - 1].name,
							absentReasons[target.absentReason], name };
					game.showMessageBox(formatText(messages[7], args), CityBoard.FLAG_CLOSE, 32);
					break;
				}

				// A small hotel charges a one-off fee of 500 plus up to value + 9; larger ones
				// make the visitor stay.
				if (value < 800) {
					deal = 500 + game.randomInt(value + 10);
					addMoney(-deal);
					others[owner - 1].addMoney(deal);
					String args[] = { name, others[owner - 1].name,
							String.valueOf(deal) };
					game.showMessageBox(formatText(messages[8], args), CityBoard.FLAG_CLOSE, 32);
					break;
				}

				// For value 1200 the stay is 1 + randomInt(1300) / 500, so 1 to 3 days at 2000
				// each. The visitor becomes absent for that time but gains 20 action points per
				// day.
				int stay = 1 + game.randomInt(value + 100) / 500;
				deal = stay * 2000;

				absentReason = 0;
				absentDays = stay;

				addMoney(-deal);
				actionPoints = CityBoard.clamp(actionPoints, stay * 20, 0, maxActionPoints);

				others[owner - 1].addMoney(deal);

				// Paying the human owner lowers this character's own affection.
				if (others[owner - 1].role == 0)
					affection = CityBoard.clamp(affection, -1, 0, 100);

				String[] args = { name, others[owner - 1].name,
						String.valueOf(stay),
						String.valueOf(deal) };
				game.showMessageBox(formatText(messages[6], args), CityBoard.FLAG_CLOSE, 32);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Prepares the character for a level. A first level, or one the character has never played,
	 * gets fresh stats; otherwise the level's values only raise money and materials that are too
	 * low. Skills always go back to the role's starting table.
	 */
	void initLevel(int level) {
		this.boosted = false;
		offsetX = 0;
		offsetY = 0;
		frameIndex = 1;
		absentDays = 0;
		mood = 80;
		affection = 60;

		int levelInitialStats[][] = initialStats[level];
		if (inactive || level == 0) {
			if (level == 0)
				maxActionPoints = 100;

			actionPoints = maxActionPoints;
			money = levelInitialStats[role][0];
			cement = levelInitialStats[role][1];
			steel = levelInitialStats[role][2];
		} else {
			actionPoints = maxActionPoints;
			if (money < levelInitialStats[role][0])
				money = levelInitialStats[role][0];
			if (cement < levelInitialStats[role][1])
				cement = levelInitialStats[role][1];
			if (steel < levelInitialStats[role][2])
				steel = levelInitialStats[role][2];
		}
		this.inactive = false;

		skills = new int[skillTexts.length][2];

		for (int i = 0; i < skills.length; i++) {
			skills[i][0] = initialSkills[role][i][0];
			skills[i][1] = initialSkills[role][i][1];
		}
	}

	boolean isAt(int x, int y) {
		if (inactive)
			return false;

		if (y != tileY)
			return false;

		if (x != tileX)
			return false;

		return true;
	}

	/**
	 * Each call advances flashTick through 0..10, so call it once per frame. It returns true on
	 * odd ticks, and only while the character is away and near the visible screen.
	 */
	boolean isBlinking() {
		if (inactive || absentDays <= 0)
			return false;

		int[] result = game.toScreenCoords(tileX, tileY, null, true);

		if (result[0] + 20 < 0 || result[1] + 6 < 0) {
			return false;
		}

		if (result[0] - 20 > MainCanvas.screenWidth
				|| result[1] - 30 > MainCanvas.screenHeight) {
			return false;
		}

		if (flashTick < 10){ 
			flashTick++;
		}else{
			flashTick = 0;
		}

		return flashTick % 2 != 0;
	}

	void drawSprite(Graphics g, int centerX, int centerY) {
		int frame = frames[direction][frameIndex * 2];
		int mirror = frames[direction][frameIndex * 2 + 1];

		game.drawObject(g, centerX + offsetX, centerY + offsetY, frame, mirror != 0, true);

		if (absentDays > 0) {
			// Floats the away marker, object 33, above the sprite, rising up to 5 pixels as
			// flashTick grows.
			game.drawObject(g, centerX + offsetX, centerY + offsetY - 24 - flashTick
					/ 2, 33, false, true);
		}
	}

	// Replaces %0..%9 in the text with the matching entries of tags.
	static String formatText(String text, String[] tags) {
		String formated = "";
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (c != '%') {
				formated += c;
				continue;
			}

			// Reads only one digit after '%', so "%10" becomes tag 1 followed by a literal '0'.
			i++;
			c = text.charAt(i);

			if (c >= '0' && c <= '9') {
				int tagIndex = c - '0';
				// An index past the end of tags, or a null entry, inserts nothing.
				if (tagIndex < tags.length && tags[tagIndex] != null)
					formated += tags[tagIndex];
			} else
				text += c;
		}

		return formated;
	}

	/**
	 * Places and activates the character, clearing any absence and animation offset.
	 */
	void setPosition(int x, int y, int d) {
		absentDays = 0;
		frameIndex = 1;
		offsetX = 0;
		offsetY = 0;
		this.tileX = x;
		this.tileY = y;
		this.direction = d;
		inactive = false;
	}

	/**
	 * Reads fields in exactly the order save writes them; steps and baseSteps are not stored and
	 * are rolled again here.
	 */
	void load(DataInputStream recStream) throws Exception {
		this.tileX = recStream.readInt();
		this.tileY = recStream.readInt();
		this.direction = recStream.readInt();
		this.frameIndex = 1;
		this.offsetX = 0;
		this.offsetY = 0;
		this.absentDays = recStream.readInt();
		this.absentReason = recStream.readInt();
		this.boosted = recStream.readBoolean();
		this.steps = game.randomInt(6);
		this.baseSteps = game.randomInt(6);
		this.rank = recStream.readInt();
		this.money = recStream.readInt();
		this.actionPoints = recStream.readInt();
		this.maxActionPoints = recStream.readInt();
		this.affection = recStream.readInt();
		this.cement = recStream.readInt();
		this.steel = recStream.readInt();
		this.mood = recStream.readInt();
		this.inactive = recStream.readBoolean();

		// Assumes the saved skill table had skillTexts.length rows of two ints each, as save
		// writes them.
		skills = new int[skillTexts.length][2];

		for (int i = 0; i < skills.length; i++) {
			for (int j = 0; j < skills[i].length; j++) {
				skills[i][j] = recStream.readInt();
			}
		}
	}

	/**
	 * Writes { level, experience } for each skill after the scalar fields; any change here must be
	 * matched in load.
	 */
	void save(DataOutput recStream) throws Exception {
		recStream.writeInt(tileX);
		recStream.writeInt(tileY);
		recStream.writeInt(direction);

		recStream.writeInt(absentDays);
		recStream.writeInt(absentReason);

		recStream.writeBoolean(boosted);

		recStream.writeInt(rank);
		recStream.writeInt(money);
		recStream.writeInt(actionPoints);
		recStream.writeInt(maxActionPoints);
		recStream.writeInt(affection);
		recStream.writeInt(cement);
		recStream.writeInt(steel);
		recStream.writeInt(mood);
		recStream.writeBoolean(inactive);

		for (int i = 0; i < skills.length; i++) {
			for (int j = 0; j < skills[i].length; j++) {
				recStream.writeInt(skills[i][j]);
			}
		}
	}

	/**
	 * This character is asked for help by chr and returns true only when it agrees. Each request
	 * first costs 5 affection, and a roll of at least 80 from randomInt(affection) is needed
	 * before anything else is checked.
	 */
	boolean proposeDate(Character chr) {
		affection = CityBoard.clamp(affection, -5, 0, 100);

		int goodwill = game.randomInt(affection);

		if (goodwill < 80) {
			game.showMessageBox(name + ":" + chr.name + "，你对本姑娘不好，本姑娘有钱也不给你。",
					CityBoard.FLAG_CLOSE, 32);
			return false;
		}

		if (chr.money > 30000) {
			game.showMessageBox(name + ":" + chr.name + "啊，做人要厚道，你也不是没有钱。",
					CityBoard.FLAG_CLOSE, 32);
			return false;
		}

		// Even a willing helper refuses unless its roll over its own money reaches three times
		// chr's money and it holds at least 30000, 300 cement and 300 steel.
		if (game.randomInt(money) < chr.money * 3 || cement < 300
				|| steel < 300 || money < 30000) {
			game.showMessageBox(name + ":" + chr.name + "啊,本姑娘还等别人救济呢。",
					CityBoard.FLAG_CLOSE, 32);
		} else {
			game.showMessageBox(name + ":" + chr.name + "啊，你这人不错，我就帮你一次吧。",
					CityBoard.FLAG_CLOSE, 32);
			return true;
		}

		return false;
	}

	boolean respondDate(Character chr) {
		int roll;

		// The three rejection checks apply only when this character has over 20000: chr's wealth
		// roll, an affection roll below 20, and a random draw over the mood gap above 20. A poorer
		// character always accepts and gains 1 affection.
		if (money > 20000) {
			roll = game.randomInt(chr.money);
			if (roll > money * 3) {
				game.showMessageBox(name + ":" + chr.name + "啊，没钱就别装阔佬，先照顾好自己吧！",
						CityBoard.FLAG_CLOSE, 32);
				return false;
			}

			roll = game.randomInt(affection);
			if (roll < 20) {
				game.showMessageBox(name + ":死" + chr.name + "，你的臭钱，本姑娘不稀罕!",
						CityBoard.FLAG_CLOSE, 32);
				return false;
			}

			roll = Math.abs(chr.mood - mood);
			roll = game.randomInt(roll);
			if (roll > 20) {
				if (chr.mood > 70) {
					game.showMessageBox(name + ":" + chr.name + "，你真没趣，本姑娘和你不是一路人。",
							CityBoard.FLAG_CLOSE, 32);
				} else {
					game.showMessageBox(name + ":" + chr.name + "，你做人不厚道，本姑娘不想理你。",
							CityBoard.FLAG_CLOSE, 32);
				}

				return false;
			}
		}

		affection = CityBoard.clamp(affection, +1, 0, 100);
		game.showMessageBox(name + ":谢谢你啊," + chr.name + "。你可真是个好人，",
				CityBoard.FLAG_CLOSE, 32);

		return true;
	}
}
