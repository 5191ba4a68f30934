/*
 * Drives a full-screen game canvas. A thread started by the constructor ticks every frameDelay ms,
 * calling updateState to advance a state machine through splash, menu, game, score chart and
 * credits, and repainting when needed; paint draws whichever screen the current state selects.
 * keyPressed and keyReleased only record keys in shared fields, and consumeKeyCode turns them into
 * at most one key per tick with an auto-repeat delay. handleKey sends that key to the pop-up menu,
 * or, when the menu is closed, it goes to the CityBoard scene. The sound flag, a rolling score
 * history and the game state are saved together in one record-store record.
 */
package Tallalio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own loop in run(), and as CommandListener it brings itself back to the screen after the
 * help form.
 */
public class MainCanvas extends FullCanvas implements Runnable, CommandListener {

	private CatMID				midlet;
	private boolean				ready						= true;
	private boolean				paused;
	private boolean				exiting;
	private boolean				needsRepaint				= true;
	/**
	 * Holds menuState, gameState or splashState, or the literals 4 (score chart) and 5 (credits)
	 * used by updateState and paint.
	 */
	private int					state;
	/**
	 * Where the score chart or credits screen returns when any key is pressed.
	 */
	private int					previousState;

	/**
	 * Last key pressed and still held, or 0; written by the UI thread and read once per tick by
	 * consumeKeyCode.
	 */
	private int					pendingKey;
	/**
	 * Set to -1 by keyReleased so consumeKeyCode delivers the held key one last time and then
	 * clears the key state.
	 */
	private int					keyRepeatFlag;
	/**
	 * Frames to wait before the held key repeats; -1 marks a fresh press that has not been
	 * delivered yet.
	 */
	private int					keyRepeatTimer				= 0;
	/**
	 * Target tick length in ms for run(); set to 60 by the constructor.
	 */
	private int					frameDelay;
	private Thread				gameThread					= null;
	/**
	 * Splash ticks left; reaching 0 loads the title image and the next tick loads the game.
	 */
	private int					splashCountdown				= 60;

	private final int			menuState					= 21;
	private final int			gameState					= 22;
	private final int			splashState					= 23;
	public static boolean		soundEnabled				= true;
	public static final int		MENU_CONTINUE				= 1;
	public static final int		MENU_NEW_GAME				= 2;
	public static final int		MENU_HELP					= 3;
	public static final int		MENU_SCORES					= 4;
	public static final int		MENU_CREDITS				= 5;
	public static final int		MENU_EXIT					= 6;

	/**
	 * Order matters: toggleMenu returns index + 1, so these entries line up with MENU_CONTINUE
	 * through MENU_EXIT.
	 */
	private String[]			menuItems					= { "继续游戏", "新游戏", "帮助", "成绩表", "制作组", "退出" };
	private int					selectionIndex				= 0;
	/**
	 * Highlighted menu row, wrapping at both ends.
	 */
	private int					menuSelection;
	private Image				spriteSheet;
	/**
	 * Cursor animation counter 0..11; drawMenu shows sprite frame 4 + animFrame / 4, so frames 4,
	 * 5 and 6 each stay up for four ticks.
	 */
	private int					animFrame;
	/**
	 * Width of the pop-up menu panel, set by computeMenuWidth once the font and sprite sheet are
	 * ready.
	 */
	private int					menuWidth					= 0;
	private boolean				menuOpen;
	protected int				recordCount;
	/**
	 * Score history of up to 20 rows of three player scores, filled from the oldest row;
	 * recordCount rows are valid.
	 */
	protected int[][]			scoreRecords;
	private String				recordStoreName				= "tallalio";

	public static int			screenWidth					= 176;
	public static int			screenHeight				= 208;
	private Font				font						= Font.getFont(Font.FACE_SYSTEM,
																	Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * x, y, w, h, refx, refy
	 */
	private int[][]				spriteFrames				= new int[][] {
			{ 0, 0, 9, 9, 0, 0 },
			{ 9, 0, 9, 7, 0, -1 },
			{ 18, 0, 9, 7, 0, -1 },
			{ 0, 9, 9, 9, 0, 0 },
			{ 9, 7, 18, 11, 0, 5 },
			{ 27, 0, 18, 8, 0, 5 },
			{ 27, 8, 18, 10, 0, 5 },
			{ 45, 9, 10, 9, 0, 0 },
			{ 54, 9, 10, 9, 10, 0 },
			{ 45, 0, 10, 9, 0, 9 },
			{ 54, 0, 10, 9, 10, 9 } };
	private short				saveSlot					= 0;
	private TextField			nameInput;
	private int					tempValue					= 0;
	private int					flagCount					= 0;
	private String[]			scoreColumns				= new String[] { "昵称", "积分", "排名" };

	private String[]			creditLines					= new String[] { "策划:阿明,阿华", "制作:阿强", "美工:阿亮,阿文",
			"测试:阿丽,阿华" };

	/**
	 * Draw a framed panel.
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */


	void drawPanel(Graphics g, int x, int y, int width, int height) {
		// paint background
		--width;
		// Shrinks the box by one pixel so the right and bottom outlines stay inside width x
		// height; the black fill offset by 3 acts as a drop shadow.
		--height;
		g.setColor(0x000000);
		g.fillRect(x + 3, y + 3, width, height);
		g.setColor(0xcf0000);
		g.fillRect(x, y, width, height);
		g.setColor(0x593c21);
		g.fillRect(x + 5, y + 5, width - 9, height - 10);

		g.setColor(0xad8e42);
		g.drawRect(x, y + 1, width, height - 2);
		g.drawRect(x + 4, y + 4, width - 7, height - 8);
		g.setColor(0xf7df7b);
		g.drawRect(x + 1, y, width - 1, height);
		g.setColor(0x000000);
		g.drawRect(x + 5, y + 5, width - 9, height - 10);

		// Corner pieces come from sprite frames 7 to 10. Their reference points put the right and
		// bottom pieces flush with the outer edge; for example, frame 8 has refx 10, so its left
		// side lands at x + width - 9.
		drawSpriteFrame(g, spriteSheet, x, y, spriteFrames[7], false, 0, 0);
		drawSpriteFrame(g, spriteSheet, x + width + 1, y, spriteFrames[8],
						false, 0, 0);
		drawSpriteFrame(g, spriteSheet, x, y + height + 1, spriteFrames[9],
						false, 0, 0);
		drawSpriteFrame(g, spriteSheet, x + width + 1, y + height + 1,
						spriteFrames[10], false, 0, 0);
	}

	/**
	 * Toggle the menu.
	 * 
	 * @return selected item id when closing, -1 when opening.
	 */
	private int toggleMenu() {
		// Any open or close has to redraw both the canvas and, during play, the whole scene
		// underneath the panel.
		needsRepaint = true;
		if (state == gameState)
			gameScene.requestRedraw(true,
									true);
		if (menuOpen) {
			menuOpen = false;
			// Closing reports the chosen item as 1-based, so row 0 gives MENU_CONTINUE (1) and row
			// 5 gives MENU_EXIT (6).
			return menuSelection + 1;
		}
		menuOpen = true;
		return -1;
	}

	/**
	 * Move selection up.
	 */
	private void moveSelectionUp() {
		--menuSelection;
		if (menuSelection < 0)
			menuSelection = menuItems.length - 1;
	}

	/**
	 * Move selection down.
	 */
	private void moveSelectionDown() {
		++menuSelection;
		if (menuSelection >= menuItems.length)
			menuSelection = 0;
	}

	/**
	 * Iterate animation.
	 */
	private void advanceAnimation() {
		if (!menuOpen)
			return;
		// Cycles 0..11 and wraps to 0 on the twelfth step.
		if (animFrame + 1 < 12)
			++animFrame;
		else
			animFrame = 0;
	}

	/**
	 * Handle key.
	 * 
	 * @param key keycode.
	 * @return status.
	 */
	private int handleKey(int key) {
		// Returns -1 when the menu used the key, 0 when the key should go to the game, or a MENU_*
		// code when an item was picked.
		switch (key) {
			// Code -6 always opens or closes the menu.
			case -6:
				return toggleMenu();
			case -1:
				if (menuOpen) {
					moveSelectionUp();
					return -1;
				}
				break;
			case -2:
				if (menuOpen) {
					moveSelectionDown();
					return -1;
				}
				break;
			// While the menu is open, code -10 also picks the highlighted item.
			case -10:
				if (menuOpen)
					return toggleMenu();
				break;
			// While the menu is open, code -7 closes it without choosing anything.
			case -7:
				if (menuOpen) {
					toggleMenu();
					return -1;
				}
				break;
			default:
				break;
		}
		return menuOpen ? -1 : 0;
	}

	/**
	 * Draw sprite.
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param sprite_id
	 * @return sprite width.
	 */
	int drawSprite(Graphics g, int x, int y, int sprite_id) {
		// Clips against the full screen height.
		return drawSpriteFrame(g, spriteSheet, x, y, spriteFrames[sprite_id],
							   false, 0, screenHeight);
	}

	/**
	 * Draw image frame.
	 * 
	 * @param g
	 * @param image
	 * @param x
	 * @param y
	 * @param f
	 * @param mirror
	 * @param clip_y
	 * @param clip_height
	 * @return frame width.
	 */
	static int drawSpriteFrame(Graphics g, Image image, int x, int y, int[] f,
							   boolean mirror, int clip_y, int clip_height) {
		// A clip height of 0 or less means the whole screen.
		if (clip_height <= 0)
			clip_height = screenHeight;
		// Compute x and y
		x -= (f.length > 4 ? f[4] : (f[2] >> 1));
		y -= (f.length > 5 ? f[5] : (f[3] >> 1));
		// Compute width and height
		int width = (x + f[2] > screenWidth) ? (screenWidth - x) : f[2];
		int height = (y + f[3] > clip_height) ? (clip_height - y) : f[3];
		int image_width = image.getWidth();
		// Nothing visible, so 0 is returned instead of the frame width.
		if (x >= screenWidth || y >= clip_height || x + width <= 0
			|| y + height <= clip_y)
			return 0;
		// When the frame starts above clip_y, the clip top moves down to clip_y and the height
		// shrinks by the same amount.
		if (y >= clip_y)
			g.setClip(x, y, width, height);
		else
			g.setClip(x, clip_y, width, height + (y - clip_y));
		if (!mirror)
			g.drawImage(image, x - f[0], y - f[1],
						Graphics.TOP | Graphics.LEFT);
		else {
			DirectGraphics d = DirectUtils.getDirectGraphics(g);
			// After a horizontal flip the source column is counted from the right side of the
			// sheet, so the offset becomes imageWidth - f[0] - f[2].
			d.drawImage(image, x - (image_width - f[0] - f[2]), y - f[1],
						Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
		}
		// Restores a full-screen clip so later drawing is not cut off.
		g.setClip(0, 0, screenWidth, screenHeight);
		return f[2];
	}


	private void computeMenuWidth() {
		int maxWidth = 0, width = 0, i;
		for (i = 0; i < menuItems.length; ++i) {
			width = (menuItems[i].length() > 0) ? font.stringWidth(menuItems[i])
												: 0;
			if (maxWidth < width)
				maxWidth = width;
		}
		// Adds room for the 18-pixel cursor sprite (frame 4) and 16 pixels of padding; a 60-pixel
		// longest item gives a 94-pixel menu.
		menuWidth = maxWidth + spriteFrames[4][2] + 16;
	}
	
	
	
	void showScreen(Displayable displayable) {
		Display.getDisplay(midlet).setCurrent(displayable);
	}

	public void run() {

		long time = System.currentTimeMillis();
		// Stops only when exiting is set; while paused it polls every 10 ms without updating.
		for (;;) {
			if (exiting)
				break;
			try {
				if (paused) {
					Thread.sleep(10);
					continue;
				}
				// An open menu repaints every tick to animate the cursor; otherwise a repaint
				// happens only when needsRepaint was set.
				if (menuOpen) {
					advanceAnimation();
					repaintScreen();
				} else if (needsRepaint) {
					repaintScreen();
					needsRepaint = false;
				}
				updateState();
				if (frameDelay > 0) {
					long t = System.currentTimeMillis();
					// Sleeps for what is left of frameDelay, so a 20 ms tick with a 60 ms delay
					// sleeps 40 ms.
					if (t - time < frameDelay)
						Thread.sleep(frameDelay - (t - time));
					time = System.currentTimeMillis();
					continue;
				}

			} catch (Exception e) {
				// A failing tick is logged and the loop goes on with the next one.
				e.printStackTrace();
				continue;
			}
			// Without a frame delay the loop runs only once
			break;
		}
		gameThread = null;
	}

	/**
	 * Stops ticking while another screen, such as the help form, is shown.
	 */
	protected void hideNotify() { paused = true; }

	protected void showNotify() {
		paused = false;
		if (state == gameState)
			gameScene.requestRedraw(true,
									true);
	}

	private void playIntro() {
		// Each tick counts down; keyPressed can cut the countdown to 1 so the next tick reaches 0.
		if (splashCountdown > 0) {
			try {
				--splashCountdown;
				if (splashCountdown == 0)
					logoImage = Image.createImage("/st.png");
				repaint();
			} catch (Exception e) {}
			return;
		}
		byte seq[] = new byte[]{ 2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69,
								 -92, 32, -125, 13, 33, 4, -107, -119, 88,
								 -107, 105, 8, 17, 105, 8, 17, -119, 88, -104,
								 105, 8, 24, 105, 8, 22, -119, 88, -109, 72, 0 };
		// Plays the tone sequence once if sound is on, then loads the game on this same tick.
		Sound sound = new Sound(seq, Sound.FORMAT_TONE);
		sound.setGain(240);
		if (soundEnabled)
			sound.play(1);
		loadGameScene(); // Load game scene
	}

	void repaintScreen() {
		repaint(0, 0, screenWidth, screenHeight);
		// Paints right away, so the frame is on screen before updateState runs.
		serviceRepaints();
	}

	private CityBoard		gameScene;
	private Image			logoImage					= null;

	/**
	 * If loading throws, state stays splashState, and because the countdown is already 0 the next
	 * tick plays the tone and tries again.
	 */
	private void loadGameScene() {
		try {
			spriteSheet = Image.createImage("/mmm.png");
			// Needs the font and the newly loaded sprite sheet, since the width includes the
			// cursor sprite.
			computeMenuWidth();
			gameScene = new CityBoard(font, this);
			state = menuState;
		} catch (Exception e) {}
	}

	private Image	creditsImage;

	protected void updateState() {
		try {
			switch (state) {
				case menuState: {
					// Menu state always keeps the pop-up menu open.
					if (!menuOpen)
						handleKey(-6);
					if (pendingKey == -7) {
						pendingKey = 0;
					}
					break;
				}

				case gameState: {
					// update() returning true ends the game: the title image comes back and the
					// score chart opens, returning to the menu afterwards.
					if (!menuOpen && gameScene.update()) {
						logoImage = Image.createImage("/st.png");
						state = menuState;

						showScores();
					}
					break;
				}

				case splashState: {
					playIntro();
					return;
				}
			}
			// At most one key is handled per tick.
			int key = consumeKeyCode();
			if (key != 0) {
				// Code 42 is Canvas.KEY_STAR; it toggles sound in every state and the key is still
				// passed on.
				if (key == 42)
					soundEnabled = !soundEnabled;
				int ret = 0;
				switch (state) {
					case menuState:
						ret = handleKey(key);
						break;
					case gameState:
						// While the scene is busy, keys skip the menu and ret stays 0, so they go
						// straight to gameScene.handleKey.
						if (!gameScene.isBusy())
							ret = handleKey(key);
						break;
				}
				switch (ret) {
					case -1:
						break;
					case MENU_NEW_GAME: {
						// Ask for confirmation only when a game is running
						if (state == gameState
							&& gameScene.showMessageBox("新游戏将覆盖原有的进度，你确认？",
														CityBoard.FLAG_OK | CityBoard.FLAG_CANCEL,
														0) != CityBoard.FLAG_OK)
							break;
						logoImage = null;
						state = gameState;
						gameScene.startLevel();
						repaintScreen();
					}
						break;

					case MENU_CONTINUE: {
						if (state != gameState) {
							logoImage = null;
							state = gameState;
							// Continue restores the saved game from the record store and starts a
							// new level only if that load fails.
							if (!loadRecords(true))
								gameScene.startLevel();
							repaintScreen();
						}
					}
						break;
					case MENU_HELP:
						showHelp();
						break;
					case MENU_SCORES:
						showScores();
						break;
					case MENU_CREDITS: {
						previousState = state;
						saveSlot = 0;
						state = 5;
						// Frees the sprite sheet while the credits image is loaded; the default
						// branch reloads it when credits close.
						spriteSheet = null;
						creditsImage = Image.createImage("/work.png");
						if (menuOpen)
							toggleMenu();
						repaintScreen();
						break;
					}
						
					case MENU_EXIT: {
						if (state == gameState) {
							// Saves progress only when leaving a running game.
							saveRecords();
						}
						exiting = true;
						CatMID.destroy();
						break;
					}
					// Reached with ret 0, which is the only value while the score chart or credits
					// is shown, since handleKey is not called there.
					default: {
						switch (state) {
							case 4:
								state = previousState;
								resetKeyState();
								break;
							case 5:
								creditsImage = null;
								spriteSheet = Image.createImage("/mmm.png");
								state = previousState;
								break;
							case gameState:
								gameScene.handleKey(key);
								break;
						}
						break;
					}
				}
				// Clears the held key after any menu use so a held key does not repeat the action.
				if (ret != 0)
					resetKeyState();
			}
		} catch (Exception e) {}
	}

	protected void resetKeyState() {
		keyRepeatFlag = 0;
		pendingKey = 0;
		keyRepeatTimer = 0;
	}

	protected int consumeKeyCode() {
		int key = 0;
		// A fresh press (timer -1) is delivered at once and then waits 5 ticks; after that the
		// held key repeats every tick. When one key replaces another the timer is 0, so it repeats
		// with no delay.
		if (keyRepeatTimer > 0)
			--keyRepeatTimer;
		else if (pendingKey != 0) {
			key = pendingKey;
			if (keyRepeatTimer < 0)
				keyRepeatTimer = 5;
		}
		// A key released since the last tick is dropped after this final delivery.
		if (keyRepeatFlag != 0)
			resetKeyState();
		return key;
	}

	private void drawCredits(Graphics g) {
		int height = font.getHeight() + 2;
		// Centres the block of the image plus all credit lines vertically.
		int y = (screenHeight - (height * creditLines.length + creditsImage.getHeight() + 2)) / 2;
		int x = screenWidth / 2;
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(creditsImage, x, y, Graphics.HCENTER |
										Graphics.TOP);
		y += creditsImage.getHeight() + 2;
		g.setColor(0xffffe0);
		for (int i = 0; i < creditLines.length; ++i) {
			g.drawString(creditLines[i], x, y, Graphics.TOP
											   | Graphics.HCENTER);
			y += height;
		}
	}

	protected void paint(Graphics g) {
		g.setFont(font);
		switch (state) {
			case menuState:
				g.setColor(179, 168, 202);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth / 2, screenHeight / 2,
							Graphics.HCENTER | Graphics.VCENTER);
				drawMenu(g);
				break;
			case gameState:
				gameScene.draw(g);
				// The menu buttons and panel are drawn over the scene only when it is not busy.
				if (!gameScene.isBusy())
					drawMenu(g);
				break;
			case 4:
				drawScores(g);
				break;
			case 5:
				drawCredits(g);
				break;
			case splashState:
				drawSplash(g);
				break;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// Any command on the help form returns to the canvas, and showNotify then clears paused.
		showScreen(this);
	}

	private void showHelp() {
		// Stops the game loop while the form covers the canvas.
		paused = true;
		Form f = new Form("帮助");
		StringItem item = new StringItem("",
										 "【描述】\n适逢北京即将举行奥运的百年盛事，歪歪，糖糖，甜甜一起来到北京，为奥运建设添砖加瓦。。。\n【规则】\n游戏分三关，每一关需要合作完成一个奥运相关建筑。游戏过程中玩家控制歪歪，要尽量聚集资金，水泥，钢材等资源，并且尽快投入到建设项目中。项目完成后，以玩家建设的贡献度和时间计算得分。\n【操作】\n左功能键弹出游戏菜单，右功能键使用计谋，上方向键察看详细情报，左右方向键切换骰子个数，下方向键投骰子控制玩家行走。\n【客服】\n电话：000-00000000\nE-mail ：service@gamestudio.example");
		f.append(item);
		f.setCommandListener(this);
		f.addCommand(new Command("了解", Command.CANCEL, 1));
		showScreen(f);
	}

	protected void keyPressed(int key) {
		// A key during the splash only shortens the countdown.
		if (splashCountdown > 1) {
			splashCountdown = 1;
			return;
		}
		if (pendingKey != key) {
			// Timer -1 marks a new press for immediate delivery; switching straight from another
			// held key uses 0.
			if (pendingKey == 0)
				keyRepeatTimer = -1;
			else
				keyRepeatTimer = 0;
			pendingKey = key;
			keyRepeatFlag = 0;
		}
	}

	protected void keyReleased(int key) {
		// Only marks the release; consumeKeyCode clears the key after delivering it once.
		if (pendingKey != 0)
			keyRepeatFlag = -1;
	}

	static void drawShadowText(String s, int x, int y, Graphics g,
							   int color, int shadow) {
		// A shadow colour of 0 means no shadow; otherwise the shadow sits 1 pixel down and to the
		// right.
		if (shadow != 0) {
			g.setColor(shadow);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	protected void drawScores(Graphics g) {
		drawPanel(g, 0, 0, screenWidth, screenHeight);
		String[] users = new String[] { "歪歪", "糖糖", "甜甜" };
		int x = 8, y = 8, height = font.getHeight();
		// Draws a legend of player names with colour boxes from CityBoard.playerColors.
		for (int i = 0; i < CityBoard.playerColors.length; ++i) {
			drawShadowText(users[i], x, y, g, 0xffffff, 1);
			int t = x + font.stringWidth(users[i]);
			g.setColor(CityBoard.playerColors[i]);
			g.fillRect(t, y, height, height);
			g.setColor(0x000000);
			g.drawRect(t, y, height, height);
			x = t + height + 2;
		}
		// The vertical scale is at least 50 points, so low scores do not fill the chart.
		int max = 50;
		for (int i = 0; i < recordCount; ++i)
			for (int j = 0; j < scoreRecords[i].length; ++j)
				if (max < scoreRecords[i][j])
					max = scoreRecords[i][j];
		int tx, ty;
		// Plot height leaves room for the legend and the margins.
		height = screenHeight - height - 40;
		int width = screenWidth - 12;
		int p[][] = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 } };
		for (int i = 0; i < recordCount; ++i) {
			// The x step comes from the 20-slot capacity, not from recordCount; with width 164,
			// row 1 sits at x = 6 + 164 / 19 = 14.
			tx = 6 + i * width / (scoreRecords.length - 1);
			for (int j = 0; j < scoreRecords[i].length; ++j) {
				// A score of 0 sits at screenHeight - 20, and a score equal to max sits at
				// fontHeight + 20.
				ty = height + font.getHeight() + 20 - scoreRecords[i][j]	* height / max;
				if (i > 0) {
					g.setColor(0x000000);
					// A black copy 1 pixel lower gives each line a shadow.
					g.drawLine(p[j][0], p[j][1] + 1, tx, ty + 1);
					g.setColor(CityBoard.playerColors[j]);
					g.drawLine(p[j][0], p[j][1], tx, ty);
				}
				// Remembers each player's last point so the next row joins to it.
				p[j][0] = tx;
				p[j][1] = ty;
			}
		}
	}

	private void showScores() {
		// The chart returns to the state it was opened from.
		previousState = state;
		state = 4;
		saveSlot = 0;
		if (menuOpen)
			toggleMenu();
		repaintScreen();
	}

	boolean loadRecords(boolean loadGame) {
		RecordStore s = null;
		byte[] b = null;
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		boolean result = false;
		try {
			s = RecordStore.openRecordStore(recordStoreName, true);
			// Only the first non-empty record is read, because of the break after it.
			for (int n = 1; n < s.getNextRecordID(); ++n) {
				if (s.getRecordSize(n) <= 0)
					continue;
				b = s.getRecord(n);
				if (b == null)
					continue;
				bin = new ByteArrayInputStream(b, 0, b.length);
				din = new DataInputStream(bin);
				try {
					// Load current states
					soundEnabled = din.readBoolean();

					// Load records
					recordCount = din.readInt();
					for (int i = 0; i < recordCount; ++i) {
						scoreRecords[i][0] = din.readInt();
						scoreRecords[i][1] = din.readInt();
						scoreRecords[i][2] = din.readInt();
					}
					if (loadGame)
						gameScene.load(din); // Load game state
					// Set only when everything requested, including the game state, was read
					// without error.
					result = true;
				} catch (Exception e) {

				}
				din.close();
				break;
			}
			s.closeRecordStore();
		} catch (Exception e) {

		}
		return result;
	}

	void saveRecords() {
		RecordStore s = null;
		byte b[] = null;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(o);
		try {
			// Save current states
			try {
				dout.writeBoolean(soundEnabled);
				dout.writeInt(recordCount);
				for (int i = 0; i < recordCount; ++i) {
					dout.writeInt(scoreRecords[i][0]);
					dout.writeInt(scoreRecords[i][1]);
					dout.writeInt(scoreRecords[i][2]);
				}
				gameScene.save(dout); // Save game state
				// The store is deleted before it is recreated, so it holds a single record for
				// loadRecords to find.
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception e) {}
			dout.close();
			b = o.toByteArray();
			s = RecordStore.openRecordStore(recordStoreName, true);
			s.addRecord(b, 0, b.length);
			s.closeRecordStore();
		} catch (Exception e) {
			try {
				if (s != null)
					s.closeRecordStore();
			} catch (Exception e2) {}
		}

	}

	void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {}
	}

	void addScoreRecord(int[] score) {
		// When all 20 rows are full, rows 1..19 shift down into 0..18, the oldest row is dropped
		// and the new score goes in row 19.
		if (recordCount >= scoreRecords.length) {
			for (int i = 0; i < recordCount - 1; ++i)
				for (int j = 0; j < scoreRecords[i].length; ++j)
					scoreRecords[i][j] = scoreRecords[i + 1][j];
			--recordCount;
		}
		for (int i = 0; i < scoreRecords[recordCount].length; ++i)
			scoreRecords[recordCount][i] = score[i];
		++recordCount;
	}

	public MainCanvas(CatMID midlet) {
		state = splashState;
		scoreRecords = new int[20][3];
		recordCount = 0;
		try {
			// Screen size is kept in static fields shared with the static drawing helpers.
			screenWidth = this.getWidth();
			screenHeight = this.getHeight();
			// Restores the sound setting and score history only; the game state is restored later
			// by Continue.
			loadRecords(false);
			frameDelay = 60;
			logoImage = Image.createImage("/mt.png"); // Load logo

			// midlet must be set before the thread starts, because showScreen and the menu actions
			// use it.
			this.midlet = midlet;
			gameThread = new Thread(this);
			gameThread.start();
		} catch (Exception e) {}
	}

	private void drawMenu(Graphics g) {
		// Menu buttons sit in the bottom corners, one 9-pixel sprite width from the bottom and
		// right edges.
		int width = spriteFrames[0][2],
			x = 1,
			y = screenHeight - width,
			right = screenWidth - width;
		if (!menuOpen) {
			// Draw inactive menu button
			drawSpriteFrame(g, spriteSheet, x, y, spriteFrames[1], false, 0,
							0);

			// Draw right-hand button
			if (state == gameState)
				drawSpriteFrame(g, spriteSheet, right, y, spriteFrames[2],
								false, 0, 0);
			return;
		}

		// Draw active menu button
		drawSpriteFrame(g, spriteSheet, x, y, spriteFrames[0], false, 0, 0);

		// Draw right-hand button
		if (state == gameState)
			drawSpriteFrame(g, spriteSheet, right, y, spriteFrames[3],
							false, 0, 0);
		// Row height is font height + 2; the panel is six rows plus 12 pixels and is centred on
		// screen.
		width = font.getHeight() + 2;

		// Draw menu
		int height = width * menuItems.length + 12;
		x = (screenWidth - menuWidth) >> 1;
		y = (screenHeight - height) >> 1;
		drawPanel(g, x, y, menuWidth, height);
		y += 7;
		x += 6;
		for (int i = 0; i < menuItems.length; ++i) {
			if (i == menuSelection) {
				g.setColor(0x7f5d3d);
				g.fillRect(x, y - 1, menuWidth - 11, width);
				// The cursor is centred on the row because frames 4 to 6 have refy 5.
				drawSpriteFrame(g, spriteSheet, x, y + width / 2,
								spriteFrames[4 + animFrame / 4], false, 0, 0);
				drawShadowText(menuItems[i],
							   x + spriteFrames[4][2],
							   y,
							   g,
							   0xffffa0,
							   0x101010);

			} else
				drawShadowText(menuItems[i],
							   x + spriteFrames[4][2],
							   y,
							   g,
							   0xffffff,
							   0x101010);
			y += width;
		}
	}

	private void drawSplash(Graphics g) {
		if (logoImage == null)
			return;
		int width = screenWidth, height = screenHeight;
		// White background while counting down, and the menu's lilac background once the game is
		// loading.
		if (splashCountdown <= 0)
			g.setColor(179, 168, 202);
		else
			g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.drawImage(logoImage, width / 2, height / 2, Graphics.HCENTER |
														  Graphics.VCENTER);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
							   Font.SIZE_SMALL));
		int y_offset = font.getHeight() + 5;
		if (splashCountdown <= 0)
			drawShadowText("载入中，请等待....",
						   4,
						   height - y_offset,
						   g,
						   0x000000,
						   0xffffff);

		else
			drawShadowText("按键继续(" + (splashCountdown / 6) + ")",
						   4,
						   height - y_offset,
						   g,
						   0x000000,
						   0xffffff);

		// Fades in from black: at countdown 50 the alpha is (10 * 256 / 20) = 128, so the overlay
		// is half transparent, and it clears as the count drops toward 40.
		if (splashCountdown > 40) // Fade
			DirectUtils.getDirectGraphics(g).fillPolygon(new int[]{ 0,
																	width,
																	width, 0 },
														 0,
														 new int[]{ 0, 0,
																	height,
																	height }, 0,
														 4,
														 ((splashCountdown - 40)
														  * 256
														  / 20) << 24);
	}
}
