/*
 * Runs the board of a turn-based isometric city-building game for three characters, of whom index
 * 0 takes keys. It keeps the packed tile grid, per-level score targets, market prices and turn
 * state, and paints the map, status bar, tables and message boxes. The canvas calls update() each
 * tick to let the current Character act and to test the level target, draw() to paint whatever
 * `state` selects, and handleKey() for input. The shop, betting, subway, skill and info screens,
 * and showMessageBox, are blocking loops that poll canvas keys, repaint and sleep 50 ms.
 * startLevel() or load() must run before the first draw, because they build `grid` and load the
 * object image.
 */
package Tallalio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each grid int packs several fields: bits 0-7 hold the ground picture, bits 8-13 the object
 * picture, bits 14-15 the owner, bits 16-30 a cell value, and bit 31 a mirror flag for the object
 * sprite. Road cells are plain values 1 to 7 with no other bits set, and canMove depends on that.
 */
public class CityBoard {
    /**
     * Set when the human character goes broke or the last level's ending has been shown; update()
     * then drops the object image and returns true.
     */
    private boolean gameOver = false;
    private Sound clickSound;
    private Sound coinSound;
    private Sound alertSound;
    /**
     * Tone sequences for the three Sound objects built in the constructor with Sound.FORMAT_TONE;
     * the bytes are passed through unchanged.
     */
    byte[] alertSoundData = { 2, 74, 58, 64, 4, 0, 21, 28, 78, -124, 32, 66, -120, 49, 66, 16, 33, 68, -106, -96, 0 };
    byte[] coinSoundData = { 2, 74, 58, 64, 4, 0, 17, 38, 70, 36, 98, 70, -124, 32, 66, -120, 35, 0, 0 };
    byte[] clickSoundData = { 2, 74, 58, 64, 4, 0, 17, 28, -126, 44, 39, 2, -112, 45, 3, 16, 55, 0, 0 };
    private Font font;
    /**
     * One generator shared by dice rolls, price drift, path choice and randomInt().
     */
    private Random random = new Random();
    /** 地图视图是否需要重绘 */
    private boolean needsRedraw = true;
    /** 底部状态栏是否需要重绘 */
    private boolean needsStatusRedraw = true;
    private MainCanvas canvas;
    /**
     * Indexed by owner code minus one in drawGround and passed to DirectGraphics.fillPolygon,
     * which takes ARGB ints, so each literal is negative because its alpha byte is set.
     */
    static int[] playerColors = { -732138, -390647, -14363914 };
    protected static final int MODE_IDLE = 0;
    protected static final int MODE_MOVE = 1;
    protected static final int MODE_BUY = 2;
    protected static final int MODE_SELL = 3;
    protected static final int MODE_BUILD = 4;
    protected static final int MODE_INFO = 5;
    protected static final int MODE_BATTLE = 6;
    protected static final int MODE_MAP = 7;
    protected static final int MODE_MENU = 8;
    /**
     * Filled in the constructor; the order matters because index 0 is the only character
     * handleKey() serves, and owner codes in the grid are index + 1.
     */
    private Character[] players = new Character[] { null, null, null };
    /**
     * The tile is a diamond 44 by 21 pixels, and neighbours sit half a tile apart (22, 11), so
     * each tile overlaps the ones around it.
     */
    private final int tileWidth = 44;
    private final int tileHeight = 21;
    private final int tileStepX = 22;
    private final int tileStepY = 11;
    /** 底部状态栏顶边的 y 坐标 */
    private int panelY;
    /**
     * Top edge of the map band; drawing is clipped between scrollY and panelY.
     */
    private int scrollY;
    /**
     * Pixel shift added to projected tile positions, set by centerViewOn so that a chosen tile
     * sits in the middle of the map band.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /** 复用的坐标缓冲，减少创建对象 */
    private int[] cursorPos = new int[] { 0, 0 };
    /** 当前行动的角色 */
    private int currentPlayer = 0;
    /**
     * Incremented once per nextTurn and used as a divisor in computeScore, so the same holdings
     * are worth less as turns pass.
     */
    private int turnCount = 0;
    /**
     * Read by update(), draw(), handleKey() and isBusy(). Values 0 and 2 run the current
     * character's turn, 1 also rerolls dice each tick and accepts handleKey commands, 3 is the
     * skill menu, 4 player info, 5 betting, 6 map browsing, 7 shop and 8 subway target picking.
     */
    protected int state = 0;
    /**
     * Packs a player index above bit 8 and a remaining turn count in the low byte; zero means
     * inactive. nextTurn counts it down on that player's turns.
     */
    protected int monopoly = 0;
    /** 公用数值 */
    protected int posY = 0;
    /**
     * Indexes levelSizes, scores, cityNames, levelDialogs and levelPositions, so it must stay
     * below the length of all of them.
     */
    protected int currentLevel = 0;
    /** 公用数值，也用作骰子点数 */
    protected int posX = 0;
    /** 复用的选择项 */
    protected int menuSelection;
    /**
     * Zero when idle. Otherwise the low byte is a sprite index and the bits above it a lift in
     * pixels; draw() then overlays that sprite at the cursor tile.
     */
    private int pendingSpriteMark = 0;
    private Image mapImage;
    private Image objectsImage;

    /**
     * Each row gives the visible width and height for one level, then three triples of start
     * column, row and facing, one for each character. Every level uses the same grid, and a larger
     * level just exposes a larger top-left window of it.
     */
    private int[][] levelSizes = new int[][] {
            // 地图宽、高，以及各角色的起始 x、y、朝向
            { 11, 17, 0, 5, 2, 0, 10, 2, 0, 16, 2 },
            { 24, 17, 14, 6, 0, 18, 6, 3, 18, 11, 2 },
            { 24, 28, 14, 16, 1, 18, 17, 1, 18, 21, 0 },
    };
    /**
     * Built from initialGrid in startLevel or read back in load; rows are indexed first, so access
     * is grid[row][column].
     */
    private int[][] grid;
    /**
     * Template with 28 rows of 24 packed cells, copied into grid when a game starts; the running
     * game changes only the copy.
     */
    private int[][] initialGrid = {
            { 5, 2, 2, 2, 6, 3, 2, 2, 2, 2, 7, 6, 2, 2, 2, 2, 2, 5, 4, 2, 2, 2, 2, 5 },
            { 1, 256, 0, 3328, 1, 1, -2147430912, 3840, 256, 3584, 1, 1, -2147430912, 256, 3840, 256, -2147447296, 1,
                    1, -2147430912, 256, 36608, 3584, 1 },
            { 1, -2147479808, 1792, 256, 1, 1, -2147483136, 256, -2147482624, 256, 1, 1, -2147447040, 256, 2304, 256,
                    256, 1, 1, 3328, 1536, 256, 256, 1 },
            { 1, -2147447296, 2304, 256, 1, 1, 3328, 1792, 1536, 3328, 1, 1, 3328, -2147482624, 0, 1280, -2147430656,
                    1, 1, 256, 0, 1024, 52992, 1 },
            { 1, 256, 1024, 3328, 1, 1, 2149632, 768, 1024, 2100480, 1, 1, 16764160, 768, 16813312, 3328, 52480, 1,
                    1, 16829696, 768, 3328, 36096, 1 },
            { 4, 2, 2, 2, 3, 6, 2, 2, 2, 2, 5, 4, 2, 2, 2, 2, 2, 4, 7, 2, 2, 2, 2, 7 },
            { 1, -2147483392, 256, 256, 36096, 7, 2, 2, 2, 2, 6, 3, 2, 2, 7, 2, 2, 2, 5, 2, 2, 2, 2, 6 },
            { 1, -2147430656, 2304, 1280, 256, 1, -2146431744, 3328, 256, 6606080, 1, 1, 36096, 1792, 1, 1545, 9,
                    265, 1, -2147482624, 3328, 768, 3840, 1 },
            { 1, 256, 0, 1792, 3328, 1, -2147483392, -2147481600, 256, 1024, 1, 1, 256, 512, 1, 9, 2825, 9, 1, 256,
                    2304, 256, -2147447296, 1 },
            { 1, 256, 1024, 3328, 256, 1, 3328, 1792, 2304, 3328, 1, 1, 3328, 256, 1, 9, 9, 1801, 1, 256, 1792, 2048,
                    0, 1 },
            { 7, 2, 2, 2, 2, 3, 3149056, 1024, 256, 1024, 1, 1, 16829696, 1024, 1, 777, 2057, 777, 1, -2147482624,
                    1024, 768, 36352, 1 },
            { 1, 1024, 256, 768, 1051904, 1, 5, 2, 2, 2, 7, 4, 2, 2, 6, 2, 2, 2, 7, 2, 2, 2, 2, 4 },
            { 1, -2147480064, 0, 0, 3328, 1, 1, 520, 8, 1800, 1, 1, 256, 16813312, 1, 1024, 256, 256, 1, 15764736, 0,
                    36608, 512, 1 },
            { 1, -2147479808, 768, 2304, 256, 1, 1, 8, 2568, 8, 1, 1, 3328, 256, 1, 3328, 2048, 3328, 1, 256, 2304,
                    256, -2147430912, 1 },
            { 1, -2147447040, 1024, 256, 3328, 1, 1, 2312, 8, 8, 1, 1, 3328, -2147482624, 1, 3328, 1792, 3328, 1,
                    -2147482624, 1792, 1280, -2147483392, 1 },
            { 1, 256, 3584, 1792, 2133248, 1, 1, 1032, 8, 264, 1, 1, 256, 52480, 1, 1024, 1024, 256, 1, 3328, 52992,
                    256, 3584, 1 },
            { 6, 2, 2, 2, 2, 3, 7, 2, 2, 2, 4, 5, 2, 2, 7, 2, 2, 2, 4, 2, 2, 2, 2, 6 },
            { 7, 2, 2, 2, 2, 3, 2, 2, 2, 2, 6, 1, 50384128, 1792, 1, 266, 10, 1546, 5, 2, 2, 2, 2, 7 },
            { 1, -2147447296, 256, 3328, 50367744, 1, 256, 50384128, 768, 50367744, 1, 1, 768, 256, 1, 10, 3082, 10,
                    1, 768, 3328, 256, 256, 1 },
            { 1, -2147430912, 256, 1280, 768, 1, 256, 1536, 256, 256, 1, 1, 3328, 256, 1, 10, 10, 10, 1, 256, 0, 256,
                    -2147447040, 1 },
            { 1, -2147430656, -2147481600, 512, 3328, 1, -2147482624, 1792, 2304, 3328, 1, 1, 50384128, 256, 1, 1802,
                    10, 266, 1, 256, 1792, 1536, -2147447040, 1 },
            { 1, -2147447040, 1792, 256, -2147482624, 1, 3328, 256, 256, 256, 1, 1, 256, 1024, 6, 2, 2, 2, 7, 1024,
                    2048, 768, 256, 1 },
            { 1, 256, 768, 1536, 1024, 1, 50384128, 768, 3328, 50367744, 1, 1, 36608, 50367744, 1, 1536, 1792, 256,
                    1, 256, 52480, 256, 36352, 1 },
            { 5, 2, 2, 2, 2, 7, 2, 2, 2, 2, 6, 4, 2, 2, 5, 50367744, 1536, 36096, 3, 2, 2, 2, 2, 5 },
            { 1, -2147447040, 36352, -2147430656, 256, 256, 768, 1024, 256, 256, 1, 1, -2147482624, 256, 1,
                    -2147482880, 512, 1024, 1, -2147447040, 256, 33606912, 256, 1 },
            { 1, -2147430656, 1024, 768, 256, 1024, 1024, 2304, 1792, 33590528, 1, 1, -2147430912, 512, 1,
                    -2147430656, 512, 1024, 1, 3328, 1792, 1280, 49920, 1 },
            { 1, 1792, 3584, 256, 36608, 36352, 36608, 3840, 256, 52736, 1, 1, 36352, 512, 1, 256, 3584, 50384128, 1,
                    1024, 3328, 52736, 3840, 1 },
            { 6, 2, 2, 2, 2, 2, 2, 2, 2, 2, 7, 5, 2, 2, 7, 2, 2, 2, 4, 2, 2, 2, 2, 6 },
    };
    /**
     * One name per level; shown beside that level's score in the info table and in the completion
     * message.
     */
    static String[] cityNames = { "\u516c\u56ed", "\u8fd0\u52a8\u9986", "\u5965\u8fd0\u6751" };
    /**
     * One row per level: slot 0 is the target, and slots 1 to 3 are what players 0 to 2 have
     * contributed. A level is complete once the contributions add up to the target.
     */
    private int[][] scores = new int[][] {
            { 100, 0, 0, 0 },
            { 100, 0, 0, 0 },
            { 200, 0, 0, 0 },
    };
    /**
     * Multi-part objects for pictures 10, 11 and 12, as triples of sprite index, x offset and y
     * offset from the tile anchor, which drawMapTiles draws in order.
     */
    private int[][] spriteFrames = new int[][] {
            { 9, -10, 10, 4, -7, -16, 6, 12, -4, 5, 26, -10, 11, 40, 10, },
            { 10, 0, 0, },
            { 11, -8, -6, 7, 37, -1, 7, -1, 17, 8, 54, 17, 8, 23, 35, }
    };
    /**
     * Sprite table passed row by row to MainCanvas.drawSpriteFrame, with rows of four or six
     * numbers. Usage elsewhere fixes some indices: 34-39 dice faces, 40-43 status icons, 44-46
     * player markers, 47 separator, 48 and 49 scroll arrows, 50 table row marker.
     */
    private int[][] spriteDefs = new int[][] {
            { 113, 1, 15, 19, 8, 17, },
            { 113, 1, 9, 19, 5, 17, },
            { 121, 4, 7, 15, 4, 13, },
            { 125, 15, 18, 13, },
            { 146, 0, 26, 31, 13, 20, },
            { 172, 0, 16, 31, 8, 28, },
            { 0, 79, 24, 12, },
            { 132, 61, 44, 24, },
            { 37, 32, 32, 31, 16, 25, },
            { 35, 63, 56, 30, },
            { 69, 0, 77, 69, },
            { 145, 31, 43, 29, },
            { 38, 0, 31, 32, 16, 24, },
            { 0, 0, 38, 38, 19, 29, },
            { 0, 38, 35, 41, 18, 33, },
            { 39, 123, 21, 31, 10, 27, },
            { 77, 123, 17, 31, 8, 28, },
            { 83, 93, 17, 29, 8, 27, },
            { 100, 93, 20, 31, 10, 28, },
            { 170, 125, 18, 29, 9, 29, },
            { 132, 123, 20, 31, 10, 28, },
            { 0, 92, 24, 31, 12, 26, },
            { 63, 93, 20, 31, 10, 27, },
            { 95, 124, 20, 30, 10, 26, },
            { 120, 93, 20, 29, 10, 27, },
            { 140, 93, 17, 30, 9, 28, },
            { 24, 90, 20, 32, 10, 27, },
            { 0, 122, 20, 32, 10, 27, },
            { 116, 123, 16, 31, 8, 28, },
            { 60, 124, 17, 30, 8, 27, },
            { 44, 93, 19, 30, 9, 27, },
            { 152, 123, 18, 31, 9, 28, },
            { 19, 122, 20, 32, 10, 27, },
            { 164, 93, 12, 12, },
            { 91, 69, 12, 12, 0, 0, },
            { 102, 69, 12, 12, 0, 0, },
            { 91, 80, 12, 12, 0, 0, },
            { 102, 80, 12, 12, 0, 0, },
            { 176, 81, 12, 12, 0, 0, },
            { 176, 92, 12, 12, 0, 0, },
            { 114, 69, 8, 8, 0, 0, },
            { 122, 69, 9, 8, 0, 0, },
            { 114, 77, 8, 8, 0, 0, },
            { 122, 77, 9, 8, 0, 0, },
            { 24, 79, 11, 11, 0, 0, },
            { 177, 60, 11, 11, 0, 0, },
            { 177, 70, 11, 11, 0, 0, },
            { 168, 105, 5, 8, 0, 0, },
            { 173, 104, 7, 4, },
            { 173, 107, 7, 4 },
            { 175, 111, 13, 14, },
    };
    /** 各道路方块可通行方向的位掩码 */
    private int[] passableMask = new int[] { 0x0a, 0x5, 0x0f, 0x0f, 0x0f, 0x0f, 0x0f };
    /**
     * Column and row step for each orientation 0 to 3; the opposite of orientation o is (o + 2) %
     * 4. passableMask bit i refers to entry i.
     */
    static int[][] directions = {
            { -1, 0 },
            { 0, 1 },
            { 1, 0 },
            { 0, -1 }
    };
    /**
     * Slot 0 is the cement unit price, slot 1 the steel unit price, and slots 2 and 3 are the
     * prices of the two single shop items. nextTurn rerolls all four, and they are saved with the
     * game.
     */
    protected int[] prices = { 120, 160, 30000, 20000 };
    /**
     * Wrapped lines of the open message box. It holds 16 lines; wrapText drops any text beyond
     * that.
     */
    private String[] messages;
    private int[] messageColors;
    /**
     * Number of filled lines; any value above zero makes draw() paint the box and isBusy() return
     * true.
     */
    private int messageCount;
    /**
     * Tile under the map cursor while browsing or picking a subway stop. getTileKind and flashCell
     * also use it as the tile they animate.
     */
    protected int cursorX;
    protected int cursorY;
    /**
     * While true, drawMapTiles skips the object at the cursor tile, and getTileKind toggles it to
     * make that object blink.
     */
    private boolean inAnimation = false;
    /**
     * Shared scroll or selection index. It is the first visible line in message boxes, the
     * selected row in tables and menus, and a 0-5 animation counter for the cursor sprite in
     * states 6 and 8.
     */
    private int scrollIndex;
    private int boxWidth;
    private int boxHeight;
    /**
     * Button set of the open message box, made from the FLAG_ bits below.
     */
    private int menuFlags;
    /**
     * Bit flags: callers OR them into showMessageBox's type, and the method returns the single
     * flag that ended the box.
     */
    protected static final int FLAG_OK = 2;
    protected static final int FLAG_CANCEL = 1;
    protected static final int FLAG_CLOSE = 4;
    /**
     * Shown one by one after the last level's target is reached.
     */
    private String[] endingTexts = {
            "\u6b6a\u6b6a\uff1a\u6211\u4eec\u7684\u9879\u76ee\u5168\u90e8\u5b8c\u6210\u4e86\u3002",
            "\u7cd6\u7cd6\uff1a\u597d\u6f02\u4eae\u554a\u3002",
            "\u751c\u751c\uff1a\u7968\u5b50\u4e70\u597d\u4e86\uff0c\u7b49\u7740\u770b\u5965\u8fd0\u5427\uff01",
            "\u6b6a\u6b6a\uff1a\u60f3\u4e0d\u5230\u6211\u6b6a\u6b6a\u4e5f\u80fd\u4e3a\u5965\u8fd0\u505a\u51fa\u5927\u8d21\u732e\u5462\u3002",
            "\u6e38\u620f\u7ed3\u675f\uff0c\u8c22\u8c22\u3002",
    };
    /**
     * Shown after the ending only when an AI character's affection is at least 90; %0 is filled
     * with that character's name.
     */
    private String[] pleasantTexts = {
            "\u81f3\u4e8e\u6b6a\u6b6a\u548c%0\uff0c\u5979\u4eec\u5728\u5171\u540c\u5efa\u8bbe\u5965\u8fd0\u7684\u8fc7\u7a0b\u4e2d\uff0c\u4e92\u76f8\u4ea7\u751f\u4e86\u597d\u611f\u3002",
            "\u4f46\u5979\u4eec\u7684\u5173\u7cfb\u5230\u5e95\u4f1a\u53d1\u5c55\u6210\u4e48\u6837\u7684\u7ed3\u5c40\u3002",
            "\u8fd9\u4e9b\u513f\u5973\u95f4\u7684\u4e8b\u60c5\uff0c\u8c01\u53c8\u77e5\u9053\u5462\u3002",
    };
    /**
     * One dialog per level, each line paired with a camera tile in levelPositions. The number of
     * these arrays is also the number of playable levels in update().
     */
    private String[][] levelDialogs = {
            { "\u516c\u51432005\u5e74\uff0c\u5317\u4eac\u7684\u5965\u8fd0\u7b79\u5907\u5de5\u4f5c\u7d27\u5f20\u8fdb\u884c\u4e2d\u3002\u3002\u3002",
                    "\u5efa\u7b51\u5546\u6b6a\u6b6a\uff0c\u7cd6\u7cd6\uff0c\u751c\u751c\u7b49\u4e0d\u7ea6\u800c\u540c\u5730\u6765\u5230\u5317\u4eac\u3002",
                    "\u6b6a\u6b6a\uff1a\u54c8\u54c8\u54c8\uff0c\u8d76\u4e0a\u4e86\u597d\u65f6\u673a\uff0c\u7231\u56fd\u53d1\u8d22\u4e24\u4e0d\u8bef\u554a\u3002",
                    "\u7cd6\u7cd6\uff1a\u7b97\u6211\u4e00\u4e2a\u3002\n\u751c\u751c\uff1a\u8fd8\u6709\u6211!",
                    "\u5de5\u4f5c\u4eba\u5458\uff1a\u8d44\u8d28\u9f50\u5168\u5427\uff1f",
                    "\u6b6a\u6b6a\uff0c\u7cd6\u7cd6\uff0c\u751c\u751c\uff1a\u6ca1\u95ee\u9898",
                    "\u7ecf\u8fc7\u52aa\u529b\uff0c\u6b6a\u6b6a\uff0c\u7cd6\u7cd6\uff0c\u751c\u751c\u5408\u4f19\u53d6\u5f97\u4e3b\u9898\u516c\u56ed\u627f\u5efa\u9879\u76ee\u3002" },
            { "\u4e3b\u9898\u516c\u56ed\u5982\u671f\u5b8c\u5de5\u4e86\u3002\n\u9a8c\u6536\u4eba\u5458\uff1a\u5de5\u671f\uff0c\u8d28\u91cf\u5b8c\u5168\u7b26\u5408\u8981\u6c42!",
                    "\u56e0\u4e3a\u5de5\u7a0b\u8d28\u91cf\u88ab\u9ad8\u5ea6\u8ba4\u53ef\uff0c\u6b6a\u6b6a\u7cd6\u7cd6\u4eec\u53c8\u83b7\u5f97\u4e86\u7efc\u5408\u8fd0\u52a8\u9986\u7684\u5efa\u8bbe\u9879\u76ee\u3002",
                    "\u6b6a\u6b6a\uff1a\u5fd9\u554a\uff0c\u770b\u6765\u505a\u4eba\u4e0d\u80fd\u592a\u4f18\u79c0\u3002",
                    "\u7cd6\u7cd6\uff1a\u7ed9\u70b9\u9633\u5149\u5c31\u707f\u70c2\uff0c\u8111\u5b50\u6ca1\u95ee\u9898\u5427\uff1f",
                    "\u751c\u751c\uff1a\u8981\u4e0d\u4f60\u5148\u6b47\u4f1a\uff0c\u8fd9\u6b21\u6211\u6765\uff1f" },
            { "\u7ecf\u8fc7\u7cfb\u5217\u9879\u76ee\u540e\uff0c\u6b6a\u6b6a\u7b49\u4eba\u6210\u4e3a\u516c\u8ba4\u7684\u6700\u5177\u5b9e\u529b\u7684\u5efa\u8bbe\u5546\u3002",
                    "\u56e0\u6b64\u53c8\u83b7\u5f97\u4e86\u4e00\u4e2a\u4e3b\u8981\u7684\u5965\u8fd0\u5efa\u8bbe\u5de5\u7a0b\uff1a\u5965\u8fd0\u6751",
                    "\u6b6a\u6b6a\uff1a\u6700\u8fd1\u6709\u70b9\u5934\u6655\uff0c\u83ab\u975e\u5929\u5992\u7ea2\u989c\uff0c\u624d\u76db\u547d\u77ed\uff1f",
                    "\u7cd6\u7cd6\uff0c\u751c\u751c\uff1a\u6b6a\u6b6a\u554a\u3002\u3002\u3002\n\u6b6a\u6b6a\uff1a\u4f60\u4eec\u7ec8\u4e8e\u80af\u5173\u5fc3\u6211\u4e86\u3002\u3002\u3002",
                    "\u7cd6\u7cd6\uff0c\u751c\u751c\uff1a\u4ee5\u540e\u8bf4\u8bdd\u524d\u53ef\u4e0d\u53ef\u4ee5\u5148\u770b\u770b\u5468\u56f4\u662f\u5426\u6709\u536b\u751f\u95f4\uff1f" } };
    /** 每句对白显示时镜头对准的方块 */
    private int[][][] levelPositions = {
            { { 5, 6 }, { 0, 10 }, { 0, 5 }, { 0, 16 }, { 7, 8 }, { 0, 5 }, { 8, 13 } },
            { { 8, 14 }, { 16, 9 }, { 14, 6 }, { 18, 6 }, { 18, 11 } },
            { { 16, 8 }, { 16, 18 }, { 14, 14 }, { 16, 21 }, { 16, 21 } } };

    /**
     * Fills a tile diamond with an owner colour. The single array holds four x values then four y
     * values, and fillPolygon reads the x values at offset 0 and the y values at offset 4.
     */
    private void drawHighlight(Graphics gc, int x, int y, int color) {
        // 前四个是菱形顶点的 x，后四个是 y
        int[] highlight = {
                x + tileStepX, x + tileWidth, x + tileStepX, x,
                y, y + tileStepY, y + tileStepY * 2, y + tileStepY,
        };
        // Index 3 is the left vertex and index 1 the right one; a diamond wholly off either side
        // of the screen is skipped.
        if (highlight[3] >= MainCanvas.screenWidth || highlight[1] <= 0) {
            return;
        }
        // Index 4 is the top vertex and index 6 the bottom one; skip diamonds wholly below the
        // status bar or above the map band.
        if (highlight[4] >= panelY || highlight[6] <= scrollY) {
            return;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(gc);
        // Clip to the map band so an edge tile cannot paint over the status bar, then restore the
        // full-screen clip for the callers that follow.
        gc.setClip(0, 0, MainCanvas.screenWidth, panelY);
        dg.fillPolygon(highlight, 0, highlight, 4, 4, color);
        gc.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /** 画物件图片 */
    int drawObject(Graphics graphics, int x, int y, int spriteIndex, boolean horizontalMirror, boolean clippedByPanel) {
        // With clipping, scrollY and panelY bound the sprite to the map band; UI and status-bar
        // drawing pass 0, 0 instead. paintMap adds the returned value to x to place the box that
        // follows.
        if (clippedByPanel) {
            return MainCanvas.drawSpriteFrame(graphics, objectsImage, x, y, spriteDefs[spriteIndex], horizontalMirror,
                    this.scrollY, this.panelY);
        }
        return MainCanvas.drawSpriteFrame(graphics, objectsImage, x, y, spriteDefs[spriteIndex], horizontalMirror, 0, 0);
    }

    /**
     * Loads the sounds and ground image at once, but leaves the object image to startLevel or
     * load. The status bar takes the bottom 28 pixels.
     */
    public CityBoard(Font font, MainCanvas canvas) throws Exception {
        this.font = font;
        this.canvas = canvas;
        clickSound = new Sound(clickSoundData, Sound.FORMAT_TONE);
        coinSound = new Sound(coinSoundData, Sound.FORMAT_TONE);
        alertSound = new Sound(alertSoundData, Sound.FORMAT_TONE);
        mapImage = Image.createImage("/map.png");
        this.panelY = MainCanvas.screenHeight - 28;
        this.scrollY = 0;
        // Each Character gets the board and the shared players array, so it can reach the other
        // characters.
        this.players[0] = new Character(this, "\u6b6a\u6b6a", 0, this.players);
        this.players[1] = new Character(this, "\u7cd6\u7cd6", 1, this.players);
        this.players[2] = new Character(this, "\u751c\u751c", 2, this.players);
        messageColors = new int[16];
        messages = new String[16];
    }

    /**
     * Sound effects never overlap: the click is skipped while sound is off or any of the three
     * effects is still playing.
     */
    void playClick() {
        if (!MainCanvas.soundEnabled) {
            return;
        }
        if (clickSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (coinSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (alertSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        clickSound.setGain(240);
        clickSound.play(1);
    }

    /**
     * Same rules as playClick: plays once, only when sound is on and no effect is playing.
     */
    void playCoin() {
        if (!MainCanvas.soundEnabled) {
            return;
        }
        if (clickSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (coinSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (alertSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        coinSound.setGain(240);
        coinSound.play(1);
    }

    /**
     * Same rules as playClick: plays once, only when sound is on and no effect is playing.
     */
    void playAlert() {
        if (!MainCanvas.soundEnabled) {
            return;
        }
        if (clickSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (coinSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        if (alertSound.getState() == Sound.SOUND_PLAYING) {
            return;
        }
        alertSound.setGain(240);
        alertSound.play(1);
    }

    /**
     * Adds 50 per contribution point in every level up to and including the current one, then
     * holdings, buildings, stats, affection held by the others and skill levels. The total is
     * scaled by 100 / (100 + turnCount); for example a raw 1200 after 50 turns gives 1200 * 100 /
     * 150 = 800.
     */
    private int computeScore(int playerIndex) {
        int score = 0;
        for (int level = 0; level <= currentLevel; ++level) {
            score += scores[level][playerIndex + 1] * 50;
        }
        int[] stats = computePlayerStats(playerIndex);
        score += stats[0] * 10 + stats[1] * 10 + stats[2] * 10 + players[playerIndex].money / 10000
                + players[playerIndex].cement / 100 + players[playerIndex].steel / 100
                + players[playerIndex].maxActionPoints / 20 + players[playerIndex].mood / 20;
        // Counts how fond each of the other characters is of this one, not the other way round.
        for (int i = 0; i < players.length; ++i) {
            if (i != playerIndex) {
                score += players[i].affection / 20;
            }
        }
        for (int i = 0; i < players[playerIndex].skills.length; ++i) {
            score += players[playerIndex].skills[i][0];
        }
        return score * 100 / (100 + turnCount);
    }

    /** 计算人物向各个方向能否行走 */
    boolean canMove(int col, int row, int orientation) {
        // Moving needs three things: the neighbour is inside the level and is a plain road value 1
        // to 7, the neighbour opens back toward this cell, and this cell opens toward the
        // neighbour.
        int nc = col + directions[orientation][0];
        int nr = row + directions[orientation][1];
        if (isOutOfBounds(nc, nr)) {
            return false;
        }
        // The whole int is used, so any cell carrying object, owner or value bits falls outside 0
        // to 6 and blocks movement.
        int type = grid[nr][nc] - 1;
        if (type < 0 || type > 6) {
            return false;
        }
        int reverse_orientation = (orientation + 2) % 4;
        // For example, stepping in orientation 1 onto a cell of value 2 looks at mask 0x5 bit 3,
        // which is clear, so the step is refused.
        if (((passableMask[type] >> reverse_orientation) & 1) == 0) {
            return false;
        }
        // The current cell is not range-checked, so callers must start from a road cell.
        type = grid[row][col] - 1;
        return (passableMask[type] >> orientation & 1) != 0;
    }

    /**
     * Picks a random way on, never turning back unless it has to. The current heading goes into
     * the list twice, so it is twice as likely as each turn; with straight and one turn open the
     * list is {o, o, turn} and the character keeps its heading two times in three.
     */
    int pickDirection(int column, int row, int orientation) {
        int reverseOrientation = (orientation + 2) % 4;
        int count = 0;
        int[] paths = new int[] { 0, 0, 0, 0 };
        for (int i = 0; i < 4; ++i) {
            if (i != reverseOrientation && canMove(column, row, i)) {
                paths[count] = i;
                ++count;
                if (i == orientation) {
                    paths[count] = i;
                    ++count;
                }
            }
        }
        // Dead end: turning back is the only way out.
        if (count == 0) {
            return reverseOrientation;
        }
        if (count == 1) {
            return paths[0];
        }
        return paths[Math.abs(random.nextInt()) % count];
    }

    /** 显示每关对白 */
    void showLevelDialog() {
        // Moves the camera to each line's tile before showing it; every box blocks and closes
        // itself after about 40 ticks.
        for (int i = 0; i < levelDialogs[this.currentLevel].length; ++i) {
            centerViewOn(levelPositions[this.currentLevel][i][0], levelPositions[this.currentLevel][i][1], true);
            showMessageBox(levelDialogs[this.currentLevel][i], FLAG_CLOSE, 40);
        }
    }

    void load(DataInputStream inputStream) throws Exception {
        // The object image is dropped when a game ends, so a resumed game may have to load it
        // again.
        if (this.objectsImage == null) {
            objectsImage = Image.createImage("/objs.png");
        }
        // Fields are read in exactly the order save() writes them; any change to one must be made
        // in the other as well.
        currentPlayer = inputStream.readInt();
        turnCount = inputStream.readInt();
        // Not saved, so a loaded game starts in state 1, where it waits for input.
        state = 1;
        monopoly = inputStream.readInt();
        currentLevel = inputStream.readInt();
        int columns = inputStream.readInt();
        int rows = inputStream.readInt();
        // The grid size comes from the stream rather than the template, so saves keep whatever
        // dimensions they were written with.
        grid = new int[rows][columns];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                grid[i][j] = inputStream.readInt();
            }
        }
        for (int i = 0; i < scores.length; ++i) {
            for (int j = 0; j < scores[i].length; ++j) {
                scores[i][j] = inputStream.readInt();
            }
        }
        for (int i = 0; i < players.length; ++i) {
            players[i].load(inputStream);
        }
        for (int i = 0; i < prices.length; ++i) {
            prices[i] = inputStream.readInt();
        }
        // Offsets are not saved either; the view is rebuilt around the character whose turn it is.
        centerViewOn(players[currentPlayer].tileX, players[currentPlayer].tileY, true);
        requestRedraw(true, true);
    }

    /**
     * Writes currentPlayer, turnCount, monopoly, currentLevel, grid size, grid rows in order, all
     * scores, each character and then prices. Screen state and view offsets are left out.
     */
    void save(DataOutputStream outputStream) throws Exception {
        outputStream.writeInt(currentPlayer);
        outputStream.writeInt(turnCount);
        outputStream.writeInt(monopoly);
        outputStream.writeInt(currentLevel);
        int columns = grid[0].length;
        int rows = grid.length;
        outputStream.writeInt(columns);
        outputStream.writeInt(rows);
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                outputStream.writeInt(grid[i][j]);
            }
        }
        for (int i = 0; i < scores.length; ++i) {
            for (int j = 0; j < scores[i].length; ++j) {
                outputStream.writeInt(scores[i][j]);
            }
        }
        for (int i = 0; i < players.length; ++i) {
            players[i].save(outputStream);
        }
        for (int i = 0; i < prices.length; ++i) {
            outputStream.writeInt(prices[i]);
        }
    }

    /**
     * Starts a new game at level 0. It resets counters and contributions (targets in slot 0 stay),
     * copies the template grid, places the characters, plays the opening dialog and records the
     * first score snapshot.
     */
    void startLevel() throws Exception {
        inAnimation = false;
        if (this.objectsImage == null) {
            this.objectsImage = Image.createImage("/objs.png");
        }
        this.currentLevel = 0;
        this.turnCount = 0;
        this.gameOver = false;
        int gridWidth = initialGrid[0].length;
        int gridHeight = initialGrid.length;
        this.grid = new int[gridHeight][gridWidth];
        // 清空成绩
        for (int i = 0; i < scores.length; ++i) {
            // j starts at 1 so each level's target in slot 0 is kept.
            for (int j = 1; j < scores[i].length; ++j) {
                scores[i][j] = 0;
            }
        }
        for (int row = 0; row < gridHeight; row++) {
            for (int col = 0; col < gridWidth; col++) {
                int value = initialGrid[row][col];
                int pic = value >> 8 & 0x3f;
                this.grid[row][col] = value;
                // The value is read after the copy, so the template's value bits are the base for
                // the random bonus below.
                int cellValue = getCellValue(col, row);
                switch (pic) {
                    case 13:
                    case 14:
                    case 15:
                        // Objects 13 to 15 start with 0 to 99 extra value on top of the template
                        // value; setCellValue caps the total at 2000.
                        setCellValue(col, row, cellValue + randomInt(100));
                        break;
                    default:
                        break;
                }
            }
        }
        // Setting offsets per character i: 2 + 3i is the column, 3 + 3i the row and 4 + 3i the
        // facing.
        int[] settings = this.levelSizes[this.currentLevel];
        for (int i = 0; i < this.players.length; ++i) {
            this.players[i].initLevel(this.currentLevel);
            this.players[i].setPosition(settings[2 + i * 3], settings[3 + i * 3],
                    settings[4 + i * 3]);
            // Two dice of 0 to 5 each; the status bar shows them as sprites 34 to 39.
            this.players[i].steps = Math.abs(random.nextInt()) % 6;
            this.players[i].baseSteps = Math.abs(random.nextInt()) % 6;
        }
        this.currentPlayer = 0;
        this.state = 0;
        requestRedraw(true, true);
        gameOver = false;
        // Blocks until every dialog line has closed; the camera then returns to the human
        // character.
        showLevelDialog();
        centerViewOn(players[0].tileX, players[0].tileY, true);
        playAlert();
        // The canvas keeps score history; the new game clears it before the first record.
        canvas.recordCount = 0;
        updateScores();
    }

    /**
     * Passes one score per character, in player order, to the canvas record list.
     */
    private void updateScores() {
        int[] sc = new int[] {
                computeScore(0), computeScore(1), computeScore(2)
        };
        canvas.addScoreRecord(sc);
    }

    /**
     * Ends the turn and sets up the next active character: it regains action points, collects
     * income, may go broke, counts down any monopoly, rolls new dice and shifts market prices.
     * stepsWalked is the distance moved in the turn that just ended.
     */
    void nextTurn(int stepsWalked) {
        this.state = 0;
        this.needsStatusRedraw = true;
        // Advances at most players.length times, passing over characters marked inactive.
        for (int i = 0; i < this.players.length; ++i) {
            this.currentPlayer = (this.currentPlayer + 1) % this.players.length;
            if (this.players[this.currentPlayer].inactive) {
                continue;
            }
            break;
        }
        int hold = this.currentPlayer;
        int[] stats = this.computePlayerStats(hold);
        if (stepsWalked > 0) {
            // Fewer steps give more points: with 4 steps, randomInt(10) / 2 adds 0 to 4, so the
            // gain is 2 to 6 plus the building bonus. With 14 or more steps randomInt returns 0.
            int ap = 2 + this.randomInt(14 - stepsWalked) / 2 + stats[6];
            this.players[hold].actionPoints = clamp(this.players[hold].actionPoints, ap, 0,
                    this.players[hold].maxActionPoints);
        }
        // Money is not clamped here, which is how a negative income can push it to zero or below.
        this.players[hold].addMoney(stats[3]);
        this.players[hold].cement = clamp(this.players[hold].cement, stats[4], 0, 9999);
        this.players[hold].steel = clamp(this.players[hold].steel, stats[5], 0, 9999);
        this.players[hold].mood = clamp(this.players[hold].mood, stats[7], 0, 100);
        // A broke character becomes inactive, an AI character loses 100 affection, and all tiles
        // it owned go back to no owner.
        if (this.players[hold].money <= 0) {
            this.showMessageBox(this.players[hold].name + "\u7834\u4ea7\u4e86\u3002", FLAG_CLOSE, 0);
            this.players[hold].inactive = true;
            if (hold != 0) {
                this.players[hold].affection = clamp(this.players[hold].affection, -100, 0, 100);
            }
            for (int row = 0; row < this.levelSizes[this.currentLevel][1]; ++row) {
                for (int column = 0; column < this.levelSizes[this.currentLevel][0]; ++column) {
                    if (this.getCellOwner(column, row) != hold + 1) {
                        continue;
                    }
                    this.setCellOwner(column, row, 0);
                }
            }
            // If the human character goes broke the game ends at once, and the rest of the turn
            // setup is skipped.
            if (hold == 0) {
                this.showMessageBox(
                        "\u4f60\u6ca1\u529e\u6cd5\u5b8c\u6210\u4efb\u52a1\u4e86\uff0c\u770b\u6765\u53ea\u80fd\u770b\u522b\u4eba\u7684\u4e86\n\u6e38\u620f\u7ed3\u675f",
                        FLAG_CLOSE, 0);
                gameOver = true;
                return;
            }
        }
        // Example: monopoly (2 << 8) | 3 on character 2's turn becomes (2 << 8) | 2; once the
        // count would drop to 0, the whole field is cleared.
        if (this.monopoly > 0 && this.monopoly >> 8 == this.currentPlayer) {
            int turn = (this.monopoly & 0xFF) - 1;
            this.monopoly &= 0xFFFFFF00;
            if (turn > 0) {
                this.monopoly |= turn;
            } else {
                this.monopoly = 0;
            }
        }
        this.players[hold].steps = Math.abs(this.random.nextInt()) % 6;
        this.players[hold].baseSteps = Math.abs(this.random.nextInt()) % 6;
        // Cement price drift: a character holding 450 cement gets randomInt(450) / 100, which is 0
        // to 4, so the change is +3 to -1. Prices stay between 50 and 400; steel works the same
        // way between 60 and 500.
        int change = 3 - this.randomInt(this.players[hold].cement) / 100;
        this.prices[0] = clamp(this.prices[0], change, 50, 400);
        change = 3 - this.randomInt(this.players[hold].steel) / 100;
        this.prices[1] = clamp(this.prices[1], change, 60, 500);
        // The item prices are rerolled afresh: 20000 to 60000 and 15000 to 45000, in steps of
        // 10000.
        this.prices[2] = 20000 + randomInt(5) * 10000;
        this.prices[3] = 15000 + randomInt(4) * 10000;
        this.centerViewOn(this.players[hold].tileX, this.players[hold].tileY, true);
        this.needsStatusRedraw = true;
        ++this.turnCount;
        // History is recorded only on the human's turns: every 15th turn, or each turn while there
        // are fewer than 20 records.
        if (hold == 0) {
            if (this.turnCount % 15 == 1 || this.canvas.recordCount < 20) {
                updateScores();
            }
            canvas.saveRecords();
        }
    }

    /**
     * Returns the next active index after player, wrapping round modulo the player count.
     */
    int nextPlayerIndex(int player) {
        do {
            player++;
            player %= players.length;
        } while (players[player].inactive);
        return player;
    }

    /**
     * Draws a tab outline with cut corners and no bottom edge, then its text. An inactive tab sits
     * 2 pixels lower and shorter, in dimmer colours. Returns the width, text plus 4.
     */
    private int drawTag(Graphics graphics, int x, int y, String text, Font font, boolean active) {
        int tagWidth = font.stringWidth(text) + 2 * 2;
        int tagHeight = font.getHeight() + 1 * 2;
        if (!active) {
            y += 2;
            tagHeight -= 2;
        }
        int[] xs = {
                x, x, x + 2,
                x + tagWidth - 2, x + tagWidth, x + tagWidth,
        };
        int[] ys = {
                y + tagHeight, y + 2, y,
                y, y + 2, y + tagHeight,
        };
        graphics.setColor(active ? 0xff0000 : 0x7f0000);
        for (int i = 0; i < xs.length - 1; ++i) {
            graphics.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
        }
        graphics.setColor(active ? 0xffffff : 0x7f7f7f);
        graphics.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        return tagWidth;
    }

    /**
     * Clears the screen and frames the body below the tab row. Inactive tabs are drawn first while
     * space is kept for the selected one, which is drawn last. The baseline is left open under the
     * selected tab so it joins the body.
     */
    private void drawTabs(Graphics graphics, String[] labels, int selected) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int tabHeight = font.getHeight() + 2 * 1;
        graphics.setColor(0xff0000);
        graphics.drawLine(0, tabHeight, 0, MainCanvas.screenHeight - 1);
        graphics.drawLine(0, MainCanvas.screenHeight - 1, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
        graphics.drawLine(MainCanvas.screenWidth - 1, tabHeight, MainCanvas.screenWidth - 1,
                MainCanvas.screenHeight - 1);
        int x = 0;
        int startX = 0;
        int endX = 0;
        int tabCount = labels.length;
        for (int i = 0; i < tabCount; ++i) {
            if (i == selected) {
                startX = x;
                // Same width drawTag will return for this label, so the tabs after it line up.
                x += font.stringWidth(labels[i]) + 2 * 2;
                continue;
            }
            x += drawTag(graphics, x, 0, labels[i], font, false);
        }
        graphics.setColor(0xff0000);
        if (startX > 0) {
            graphics.drawLine(0, tabHeight, startX, tabHeight);
        }
        int activeWidth = drawTag(graphics, startX, 0, labels[selected], font, true);
        endX = startX + activeWidth;
        graphics.setColor(0xff0000);
        graphics.drawLine(endX, tabHeight, MainCanvas.screenWidth, tabHeight);
    }

    private void drawPlayerInfo(Graphics graphics) {
        // posY is used as the selected tab, and so as the character whose details are shown.
        drawTabs(graphics, new String[] { players[0].name, players[1].name, players[2].name }, posY);
        Character player = players[posY];
        int[] stats = computePlayerStats(posY);
        int padding = 2;
        // Twelve fixed rows plus one per level reached so far; handleKey scrolls within the same
        // count, 13 + currentLevel.
        String[][] rows = new String[13 + this.currentLevel][2];
        int rowHeight = font.getHeight() + 3 * 2;
        rows[0][0] = "\u72b6\u6001";
        rows[0][1] = player.absentDays <= 0 ? "\u6b63\u5e38" : Character.absentReasons[player.absentReason];
        rows[1][0] = "\u6210\u7ee9";
        rows[1][1] = "" + computeScore(posY);
        rows[2][0] = "\u4f53\u529b";
        rows[2][1] = "" + player.actionPoints + "(+" + stats[6] + ")/" + player.maxActionPoints;
        rows[3][0] = "\u91d1\u94b1";
        rows[3][1] = formatMoney(player.money) + "(";
        if (stats[3] > 0) {
            rows[3][1] += "+" + stats[3] + ")";
        } else {
            rows[3][1] += String.valueOf(stats[3]) + ")";
        }
        rows[4][0] = "\u6c34\u6ce5";
        rows[4][1] = "" + player.cement + "(+" + stats[4] + ")";
        rows[5][0] = "\u94a2\u6750";
        rows[5][1] = "" + player.steel + "(+" + stats[5] + ")";
        rows[6][0] = "\u9053\u5fb7";
        rows[6][1] = "" + player.mood + "(+" + stats[7] + ")";
        rows[7][0] = "\u4eb2\u5bc6\u5ea6";
        // Affection is not shown for role 0.
        rows[7][1] = player.role == 0 ? "---" : "" + player.affection;
        rows[8][0] = "\u65c5\u9986";
        rows[8][1] = "" + stats[0];
        rows[9][0] = "\u6c34\u6ce5\u5382";
        rows[9][1] = "" + stats[1];
        rows[10][0] = "\u94a2\u5382";
        rows[10][1] = "" + stats[2];
        rows[11][0] = "\u603b\u8d44\u4ea7";
        // Total worth is cash plus the summed worth of owned buildings from computePlayerStats.
        rows[11][1] = formatMoney(player.money + stats[8]);
        for (int i = 0; i <= this.currentLevel; ++i) {
            rows[12 + i][0] = cityNames[i];
            // Each level's row shows this character's contribution over the level target.
            rows[12 + i][1] = "" + scores[i][posY + 1] + "/" + scores[i][0];
        }
        // The table starts at padding, rowHeight so it sits below the tab strip, and leaves two
        // row heights free for the buttons.
        this.drawTable(graphics, null, rows, scrollIndex, padding, rowHeight, MainCanvas.screenWidth - 3,
                MainCanvas.screenHeight - padding * 3 - rowHeight * 2, null);
        int y = MainCanvas.screenHeight - 2;
        // On the human's own tab the left button is always drawn. On another tab it is drawn only
        // if the current character has the 10000 money and 50 cement and steel that handleKey
        // requires.
        if (posY == 0) {
            drawCenteredLabel(graphics, 24, y, "\u6c42\u63f4");
        } else if (players[currentPlayer].money >= 10000 && players[currentPlayer].cement >= 50
                && players[currentPlayer].steel >= 50) {
            drawCenteredLabel(graphics, 24, y, "\u652f\u63f4");
        }
        drawCenteredLabel(graphics, MainCanvas.screenWidth - 24, y, "\u53d6\u6d88");
    }

    String formatMoney(int amount) {
        // Amounts of 10000 up to 99999 are rounded to one decimal of ten-thousand units: 12345
        // becomes (12845) / 10000 = 1 and 12845 / 1000 % 10 = 2, giving "1.2" and the unit. A zero
        // decimal is left off. From 100000 up the value is truncated to whole units.
        if (amount < 10000) {
            return "" + amount;
        } else if (amount < 100000) {
            String result = "" + ((amount + 500) / 10000);
            int fraction = (amount + 500) / 1000 % 10;
            if (fraction > 0) {
                result += "." + fraction;
            }
            return result + "\u4e07";
        } else {
            return "" + (amount / 10000) + "\u4e07";
        }
    }

    private int[] computePlayerStats(int player) {
        // From here player is the owner code, player index + 1, to match getCellOwner.
        ++player;
        // Layout: 0 to 2 count owned tiles with a positive money, cement or steel effect; 3 to 5
        // are income per turn; 6 the action-point bonus; 7 the mood bonus; 8 the total worth of
        // owned buildings.
        int[] stats = new int[9];
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }
        // Only finished levels count: each point contributed costs 1 money per turn and gives a
        // point per 10 of action-point bonus and per 50 of mood. For example, 120 points lead to
        // -120 money, +12 and +2.
        for (int i = 0; i < this.currentLevel; ++i) {
            stats[3] -= this.scores[i][player];
            stats[6] += this.scores[i][player] / 10;
            stats[7] += this.scores[i][player] / 50;
        }
        int[] effect = new int[] { 0, 0, 0, 0 };
        for (int row = 0; row < this.levelSizes[this.currentLevel][1]; ++row) {
            for (int column = 0; column < this.levelSizes[this.currentLevel][0]; ++column) {
                // Cells owned by someone else, or that are not buildings, are skipped.
                if (this.getCellOwner(column, row) != player || !this.computeCellEffect(column, row, effect)) {
                    continue;
                }
                for (int i = 0; i < 3; ++i) {
                    if (effect[i] > 0) {
                        ++stats[i];
                    }
                    stats[3 + i] += effect[i];
                }
                stats[8] += effect[3];
            }
        }
        return stats;
    }

    /**
     * Fills effect with money, cement and steel per turn and the worth for one building cell, and
     * returns true. For other pictures it returns false with effect zeroed; outside the level it
     * returns false without touching effect.
     */
    boolean computeCellEffect(int column, int row, int[] effect) {
        if (this.isOutOfBounds(column, row)) {
            return false;
        }
        int pic = (this.grid[row][column] >> 8) & 0x3F;
        for (int i = 0; i < effect.length; ++i) {
            effect[i] = 0;
        }
        int value = this.getCellValue(column, row);
        switch (pic) {
            case 13:
                effect[0] = 120 + value / 5;
                effect[3] = 10000;
                break;
            case 14:
                // Example for picture 14 with value 400: cement 3 + 2 = 5, money -100 + 10 = -90,
                // and worth 20000 + 4000 = 24000.
                effect[1] = 3 + value / 200;
                effect[3] = 20000;
                effect[0] = -100 + value / 40;
                break;
            case 15:
                effect[0] = -100 + value / 40;
                effect[2] = 2 + value / 200;
                effect[3] = 24000;
                break;
            default:
                return false;
        }
        effect[3] += value * 10;
        return true;
    }

    boolean update() {
        // Returning true tells the caller the game is over; the object image is released, so a new
        // game must reload it.
        if (gameOver) {
            this.objectsImage = null;
            return true;
        }
        // A blinking character forces a map redraw every tick while it blinks.
        for (int i = 0; i < this.players.length; ++i) {
            if (!this.players[i].isBlinking()) {
                continue;
            }
            this.needsRedraw = true;
        }
        switch (this.state) {
            case 1:
                // In state 1 the dice are rerolled every tick, then the turn logic runs as it does
                // in states 0 and 2.
                this.players[this.currentPlayer].steps = Math.abs(this.random.nextInt()) % 6;
                this.players[this.currentPlayer].baseSteps = Math.abs(this.random.nextInt()) % 6;
                this.needsStatusRedraw = true;
                // 继续执行下面的行动
            case 0:
            case 2:
                this.players[this.currentPlayer].takeTurn(canvas);
                break;
            // Map browsing animates the cursor sprite through counts 0 to 5.
            case 6:
                if (this.scrollIndex < 5) {
                    ++this.scrollIndex;
                } else {
                    this.scrollIndex = 0;
                }
                this.needsRedraw = true;
                break;
            default:
                break;
        }
        if (this.needsRedraw || this.needsStatusRedraw) {
            canvas.repaintScreen();
        }
        int totalScore = 0;
        // Level complete when the contributions in slots 1 to 3 reach the target; for example 40 +
        // 35 + 30 = 105 against 100.
        for (int i = 1; i < this.scores[this.currentLevel].length; ++i) {
            totalScore += this.scores[this.currentLevel][i];
        }
        if (totalScore >= this.scores[this.currentLevel][0]) {
            this.showMessageBox(Character.formatText(
                    "%0\u5efa\u8bbe\u5b8c\u6210\u4e86\u3002\n%1\u8d21\u732e\u5ea6:%2\n\n%3\u8d21\u732e\u5ea6:%4\n\n%5\u8d21\u732e\u5ea6:%6",
                    new String[] {
                            cityNames[this.currentLevel], this.players[0].name,
                            "" + this.scores[this.currentLevel][1], this.players[1].name,
                            "" + this.scores[this.currentLevel][2], this.players[2].name,
                            "" + this.scores[this.currentLevel][3],
                    }), FLAG_CLOSE, 0);
            if (this.currentLevel + 1 < this.levelDialogs.length) {
                ++this.currentLevel;
                int[] settings = levelSizes[currentLevel];
                // Only the AI characters are moved to the new level's start; the human character
                // stays where it is.
                for (int i = 1; i < players.length; ++i) {
                    players[i].setPosition(settings[2 + i * 3], settings[3 + i * 3], settings[4 + i * 3]);
                }
                showLevelDialog();
            } else {
                for (int i = 0; i < endingTexts.length; ++i) {
                    showMessageBox(endingTexts[i], FLAG_CLOSE, 40);
                }
                // On a tie in affection character 2 is chosen.
                int k = (players[1].affection > players[2].affection) ? 1 : 2;
                if (players[k].affection >= 90) {
                    String[] args = { players[k].name };
                    for (int j = 0; j < this.pleasantTexts.length; ++j) {
                        this.showMessageBox(Character.formatText(this.pleasantTexts[j], args), FLAG_CLOSE, 40);
                    }
                }
                gameOver = true;
            }
        }
        return false;
    }

    /** 带下限和上限的加法运算 */
    static int clamp(int value, int delta, int min, int max) {
        // Adds delta and then limits the result to min..max; for example clamp(90, 20, 0, 100)
        // gives 100. Several callers pass delta 0 to clamp a plain value.
        int result = value + delta;
        if (result < min) {
            result = min;
        }
        if (result > max) {
            result = max;
        }
        return result;
    }

    /**
     * column is the horizontal centre and row the bottom edge of the label box, so callers can
     * line buttons up along the screen's bottom.
     */
    void drawCenteredLabel(Graphics graphics, int column, int row, String text) {
        int baseColor = 5848097;
        int textWidth = font.stringWidth(text);
        int boxWidth = textWidth + 2 * 4;
        int boxHeight = font.getHeight() + 3 * 2;
        int boxX = column - (boxWidth >> 1);
        int boxY = row - boxHeight;
        drawBeveledBox(graphics, boxX, boxY, boxWidth, boxHeight, baseColor, true);
        MainCanvas.drawShadowText(text, boxX + 4, boxY + 2, graphics, 16777120, 1);
    }

    /** 画带明暗边的矩形，raised 为凸起或凹陷 */
    private void drawBeveledBox(Graphics graphics, int column, int row, int width, int height, int baseColor,
            boolean raised) {
        // Each channel is moved 50 up or down, within 0 to 255, for the light and dark edges.
        // Raised boxes are lit top and left; sunken boxes have a black inside and reversed edges.
        // The lines stop one pixel short, so the corners stay open.
        int red = baseColor >> 16 & 0xff;
        int green = baseColor >> 8 & 0xff;
        int blue = baseColor & 0xff;
        int brighter_red = clamp(red, 50, 0, 255);
        int brighter_green = clamp(green, 50, 0, 255);
        int brighter_blue = clamp(blue, 50, 0, 255);
        int darker_red = clamp(red, -50, 0, 255);
        int darker_green = clamp(green, -50, 0, 255);
        int darker_blue = clamp(blue, -50, 0, 255);
        if (raised) {
            graphics.setColor(baseColor);
            graphics.fillRect(column, row, width, height);
            // 浅色
            graphics.setColor(brighter_red, brighter_green, brighter_blue);
            graphics.drawLine(column + 1, row, column + width - 2, row); // top
            graphics.drawLine(column, row + 1, column, row + height - 2); // left
            // 深色
            graphics.setColor(darker_red, darker_green, darker_blue);
            graphics.drawLine(column + width - 1, row + 1, column + width - 1, row + height - 2); // right
            graphics.drawLine(column + 1, row + height - 1, column + width - 2, row + height - 1); // bottom
        } else {
            graphics.setColor(0);
            graphics.fillRect(column + 1, row + 1, width - 2, height - 2);

            graphics.setColor(darker_red, darker_green, darker_blue);
            graphics.drawLine(column + 1, row, column + width - 2, row); // top
            graphics.drawLine(column, row + 1, column, row + height - 2); // left

            graphics.setColor(brighter_red, brighter_green, brighter_blue);
            graphics.drawLine(column + width - 1, row + 1, column + width - 1, row + height - 2); // right
            graphics.drawLine(column + 1, row + height - 1, column + width - 2, row + height - 1); // bottom
        }
    }

    private void paintMap(Graphics graphics) {
        // The map and the status bar have separate dirty flags, so a status-only change does not
        // repaint the tiles.
        if (needsRedraw) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, panelY);
            drawGround(graphics, offsetX, offsetY, grid);
            drawMapTiles(graphics, offsetX, offsetY, grid);
            needsRedraw = false;
        }
        if (needsStatusRedraw) {
            // 底部状态栏
            int status_panel_height = MainCanvas.screenHeight - panelY;
            final int panelColor = 4690343;
            drawBeveledBox(graphics, 0, panelY, MainCanvas.screenWidth, status_panel_height, panelColor, true);
            graphics.setColor(9946836);
            graphics.fillRoundRect(2, panelY + 2, 32, 24, 32, 24);
            // Sprites 34 to 39 are dice faces, chosen by steps 0 to 5; the second die is shown
            // only while boosted is on.
            drawObject(graphics, 2, panelY + 1, 34 + players[currentPlayer].steps, false, false);
            if (players[currentPlayer].boosted) {
                drawObject(graphics, 15, panelY + 1, 34 + players[currentPlayer].baseSteps, false, false);
            }
            // 当前角色编号
            drawObject(graphics, MainCanvas.screenWidth - 13, panelY + 2, 44 + currentPlayer, false, false);
            int top = panelY + 2;
            int left = 34;
            // 水泥
            int boxX = left + (drawObject(graphics, left, top + 2, 42, false, false) + 1);
            drawBeveledBox(graphics, boxX, top, 27, 11, panelColor, false);
            drawNumber(graphics, boxX + 2, top + 2, players[currentPlayer].cement, 4);
            boxX += 28;
            // 钢材
            int steelX = boxX + (drawObject(graphics, boxX, top + 2, 43, false, false) + 1);
            drawBeveledBox(graphics, steelX, top, 27, 11, panelColor, false);
            drawNumber(graphics, steelX + 2, top + 2, players[currentPlayer].steel, 4);
            needsStatusRedraw = false;

            // 金钱
            left = 10;
            top += 12;
            int moneyX = left + (drawObject(graphics, left, top + 2, 40, false, false) + 1);
            drawBeveledBox(graphics, moneyX, top, 51, 11, panelColor, false);
            drawNumber(graphics, moneyX + 2, top + 2, players[currentPlayer].money, 8);
            moneyX += 52;
            // 体力
            int pointsX = moneyX + (drawObject(graphics, moneyX, top + 2, 41, false, false) + 1);
            drawBeveledBox(graphics, pointsX, top, 45, 11, panelColor, false);
            int right = pointsX + drawNumber(graphics, pointsX + 2, top + 2, players[currentPlayer].actionPoints, 3);
            drawObject(graphics, right + 6, top + 2, 47, false, false);
            right += 8;
            drawNumber(graphics, right, top + 2, players[currentPlayer].maxActionPoints, 3);
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Only ever raises flags; pass false to leave a flag unchanged. The painting code clears them.
     */
    void requestRedraw(boolean map, boolean status) {
        if (map) {
            this.needsRedraw = map;
        }
        if (status) {
            this.needsStatusRedraw = status;
        }
    }

    /**
     * Lifts the sprite at the cursor tile by 0 to 4 pixels over five frames of 50 ms, blocking the
     * caller for about a quarter of a second.
     */
    void flashCell(int pictureIndex) {
        requestRedraw(true, true);
        for (int count = 0; count < 5; ++count) {
            this.pendingSpriteMark = pictureIndex;
            this.pendingSpriteMark |= count << 8;
            this.needsRedraw = true;
            canvas.repaintScreen();
            canvas.sleepMs(50);
        }
        this.pendingSpriteMark = 0;
    }

    /**
     * Dice betting loop. posY is the stake in units of 1000 and posX the last face rolled, with 0
     * meaning none yet. Selections 0 to 5 bet on an exact face, 6 on low (1-3) and 7 on high
     * (4-6). Returns the net gain: 1000 * (posY - 1).
     */
    int runBetting() {
        this.posY = 1;
        this.menuSelection = 6;
        this.posX = 0;
        int priorState = this.state;
        this.state = 5;
        this.canvas.repaintScreen();
        while (true) {
            int key = this.canvas.consumeKeyCode();
            if (key != 0) {
                // Left and right cycle all eight choices first; up and down then jump between the
                // number row and the low/high row.
                this.menuSelection = cycleIndexH(this.menuSelection, 8, key);
                switch (key) {
                    case -2:
                    case -1:
                        // Numbers 0-2 jump to low and 3-5 to high; low jumps to 0 and high to 3.
                        if (this.menuSelection >= 0 && this.menuSelection < 3) {
                            this.menuSelection = 6;
                        } else if (this.menuSelection >= 3 && this.menuSelection < 6) {
                            this.menuSelection = 7;
                        } else if (this.menuSelection == 6) {
                            this.menuSelection = 0;
                        } else {
                            this.menuSelection = 3;
                        }
                        break;
                    default:
                        break;
                }
                if (this.isCancelKey(key)) {
                    break;
                }
                if (this.isConfirmKey(key)) {
                    // Twelve frames of random faces make the roll animation; the last face drawn
                    // is the result.
                    for (int count = 0; count < 12; ++count) {
                        this.posX = this.randomInt(6) + 1;
                        this.canvas.repaintScreen();
                        this.canvas.sleepMs(50);
                    }
                    switch (this.menuSelection) {
                        case 6:
                            // Low and high pay double and an exact face pays six times; a loss
                            // sets the stake to 0.
                            if (this.posX <= 3) {
                                this.posY *= 2;
                            } else {
                                this.posY = 0;
                            }
                            break;
                        case 7:
                            if (this.posX > 3) {
                                this.posY *= 2;
                            } else {
                                this.posY = 0;
                            }
                            break;
                        default:
                            if (this.menuSelection + 1 == this.posX) {
                                this.posY *= 6;
                            } else {
                                this.posY = 0;
                            }
                            break;
                    }
                    // A loss ends the session, and the method returns 1000 * (0 - 1) = -1000.
                    if (this.posY <= 0) {
                        this.showMessageBox("\u5f00\u51fa\u70b9\u6570" + this.posX
                                + ",\u5f88\u9057\u61be\uff0c\u4f60\u8f93\u6389\u4e86\u3002", FLAG_CLOSE, 0);
                        break;
                    }
                    // The rolled face is selected while the win message shows, so the menu
                    // highlights it; the bet is restored afterwards.
                    int chosenBet = this.menuSelection;
                    this.menuSelection = this.posX - 1;
                    this.showMessageBox("\u5f00\u51fa\u70b9\u6570" + this.posX
                            + ",\u606d\u559c\u4f60\uff0c\u4f60\u8d62\u4e86\u3002", FLAG_CLOSE, 0);
                    this.menuSelection = chosenBet;
                    // A win keeps the stake for another round until it passes 4096 units. For
                    // example, two low wins take it from 1 to 4, and leaving then returns 3000.
                    if (this.posY > 4096) {
                        break;
                    }
                    this.posX = 0;
                    this.canvas.repaintScreen();
                } else {
                    this.canvas.repaintScreen();
                }
            }
            this.canvas.sleepMs(50);
        }
        this.state = priorState;
        this.requestRedraw(true, true);
        return 1000 * (this.posY - 1);
    }

    private void drawCityMenu(Graphics graphics) {
        // Draws the betting screen: six face buttons spread evenly, low and high buttons, a die in
        // the middle and the current stake.
        int padding = 6;
        int y = padding;
        int rowHeight = font.getHeight() + 2 * 2;
        MainCanvas.drawShadowText("\u6b22\u4e50\u5ca9\u6d46\u57ce,\u795d\u4f60\u597d\u8fd0", padding, y, graphics,
                16777215, 1);
        y += rowHeight + 10;
        int columnWidth = (MainCanvas.screenWidth - padding * 2) / 6;
        int buttonWidth = 7 * 2;
        for (int i = 0; i < 6; ++i) {
            int x = columnWidth / 2 + columnWidth * i + padding;
            this.drawButton(graphics, x - buttonWidth / 2, y - 5, buttonWidth, 10, i == this.menuSelection);
            this.drawNumber(graphics, x - buttonWidth / 2 + 4, y - 3, i + 1, 1);
        }
        y += rowHeight + padding;
        int optionWidth = font.stringWidth("\u5c0f") + 2 * 4;
        this.drawButton(graphics, 12, y, optionWidth, rowHeight, this.menuSelection == 6);
        MainCanvas.drawShadowText("\u5c0f", 16, y + 2, graphics, 16777120, 1);
        int option = MainCanvas.screenWidth - 12 - optionWidth;
        this.drawButton(graphics, option, y, optionWidth, rowHeight, this.menuSelection == 7);
        MainCanvas.drawShadowText("\u5927", option + 4, y + 2, graphics, 16777120, 1);
        int centerX = MainCanvas.screenWidth / 2;
        this.drawButton(graphics, centerX - 12, y, 24, rowHeight, false);
        if (this.posX == 0) {
            this.drawObject(graphics, centerX - 5, y + 4, 44, false, false);
        } else {
            // Faces 1 to 6 map to sprites 34 to 39, the same dice sprites the status bar uses.
            this.drawObject(graphics, centerX - 6, y + 3, 33 + this.posX, false, false);
        }
        MainCanvas.drawShadowText(
                "\u6ce8\u91d1:" + (this.posY * 1000), 8, y + (rowHeight + 6),
                graphics, 16777120, 1);
        y = MainCanvas.screenHeight - 8;
        this.drawCenteredLabel(graphics, 16 + optionWidth, y, "\u4e0b\u6ce8");
        this.drawCenteredLabel(graphics, MainCanvas.screenWidth - 16 - optionWidth, y, "\u79bb\u5f00");
    }

    /**
     * Filled rectangle with a border; the selected button uses brighter colours.
     */
    private void drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected) {
        graphics.setColor(selected ? 8346941 : 63);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(selected ? 16777120 : 16740464);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Shop loop over six rows, run while affordability() allows. Rows 0 and 1 buy 50 units for 50
     * times the price, and rows 4 and 5 sell 50 for 25 times the price, so with cement at 120
     * buying costs 6000 and selling returns 3000. Rows 2 and 3 are single items and close the
     * shop.
     */
    void runShop() {
        this.state = 7;
        this.scrollIndex = 0;
        this.canvas.repaintScreen();
        boolean running = true;
        while (running) {
            int key = this.canvas.consumeKeyCode();
            if (key != 0) {
                this.scrollIndex = this.cycleIndexV(this.scrollIndex, this.prices.length + 2, key);
                if (this.isCancelKey(key)) {
                    break;
                }
                if (this.isConfirmKey(key) && this.affordability()[this.scrollIndex]) {
                    switch (this.scrollIndex) {
                        case 0:
                            this.players[this.currentPlayer].addMoney(-this.prices[0] * 50);
                            this.players[this.currentPlayer].cement += 50;
                            break;
                        case 1:
                            this.players[this.currentPlayer].addMoney(-this.prices[1] * 50);
                            this.players[this.currentPlayer].steel += 50;
                            break;
                        case 2:
                            // Raises one randomly chosen skill by one level.
                            int added = this.randomInt(Character.skillTexts.length);
                            this.players[this.currentPlayer].skills[added][0]++;
                            this.showMessageBox("\u901a\u8fc7\u5b66\u4e60\u5546\u573a\u5b9d\u5178\uff0c\u4f60\u7684"
                                    + Character.skillTexts[added][0] + "\u8fdb\u6b65\u4e86\u3002", FLAG_CLOSE, 32);
                            running = false;
                            this.players[this.currentPlayer].addMoney(-this.prices[2]);
                            break;
                        case 3:
                            // Raises mood by 20 to 39, up to 100.
                            int bonus = 20 + this.randomInt(20);
                            this.showMessageBox(
                                    "\u901a\u8fc7\u5b66\u4e60\u96f7\u950b\u65e5\u8bb0\uff0c\u4f60\u9053\u5fb7\u6c34\u51c6\u5927\u5927\u63d0\u9ad8\u3002",
                                    FLAG_CLOSE, 32);
                            running = false;
                            this.players[this.currentPlayer].mood = clamp(this.players[this.currentPlayer].mood, bonus,
                                    0, 100);
                            this.players[this.currentPlayer].addMoney(-this.prices[3]);
                            break;
                        case 4:
                            this.players[this.currentPlayer].cement -= 50;
                            this.players[this.currentPlayer].addMoney(25 * this.prices[0]);
                            break;
                        case 5:
                            this.players[this.currentPlayer].steel -= 50;
                            this.players[this.currentPlayer].addMoney(25 * this.prices[1]);
                            break;
                        default:
                            break;
                    }
                }
                this.canvas.repaintScreen();
            }
            this.canvas.sleepMs(50);
        }
        this.requestRedraw(true, true);
        // The shop always exits to state 1 and does not restore the state it was entered from.
        this.state = 1;
    }

    /**
     * One entry per shop row, in runShop's order: enough money for each purchase, and at least 50
     * units for each sale.
     */
    private boolean[] affordability() {
        boolean[] result = new boolean[this.prices.length + 2];
        result[0] = this.players[this.currentPlayer].money >= this.prices[0] * 50;
        result[1] = this.players[this.currentPlayer].money >= this.prices[1] * 50;
        result[2] = this.players[this.currentPlayer].money >= this.prices[2];
        result[3] = this.players[this.currentPlayer].money >= this.prices[3];
        result[4] = this.players[this.currentPlayer].cement >= 50;
        result[5] = this.players[this.currentPlayer].steel >= 50;
        return result;
    }

    /**
     * Rows match runShop's order. Rows 4 and 5 show the stock held and half the unit price, since
     * a sale of 50 units returns 25 times the price.
     */
    private void drawShop(Graphics graphics) {
        String[] header = { "\u7269\u54c1", "\u6570\u91cf", "\u5355\u4ef7" };
        String[][] rows = new String[this.prices.length + 2][3];
        boolean[] enabled = this.affordability();
        rows[0][0] = "\u6c34\u6ce5";
        rows[0][1] = "----";
        rows[0][2] = "" + this.prices[0];
        rows[1][0] = "\u94a2\u6750";
        rows[1][1] = "----";
        rows[1][2] = "" + this.prices[1];
        rows[2][0] = "\u5546\u573a\u5b9d\u5178";
        rows[2][1] = "1";
        rows[2][2] = this.formatMoney(this.prices[2]);
        rows[3][0] = "\u96f7\u950b\u65e5\u8bb0";
        rows[3][1] = "1";
        rows[3][2] = this.formatMoney(this.prices[3]);
        rows[4][0] = "\u73b0\u6709\u6c34\u6ce5";
        rows[4][1] = "" + this.players[this.currentPlayer].cement;
        rows[4][2] = "" + (this.prices[0] / 2);
        rows[5][0] = "\u73b0\u6709\u94a2\u6750";
        rows[5][1] = "" + this.players[this.currentPlayer].steel;
        rows[5][2] = "" + (this.prices[1] / 2);
        int x = 6;
        int y = 6;
        int width = MainCanvas.screenWidth - x - 5;
        int height = MainCanvas.screenHeight - y - 10;
        int cellHeight = font.getHeight() + 2;
        // Rows the character cannot afford are dimmed, and the left button is drawn only for an
        // allowed row, labelled according to whether the row buys or sells.
        this.drawTable(graphics, header, rows, this.scrollIndex, x, y, width, height - cellHeight * 2, enabled);
        int unit = font.stringWidth("\u53d6\u6d88") / 2;
        int base = MainCanvas.screenHeight - 7;
        this.drawCenteredLabel(graphics, MainCanvas.screenWidth - 12 - unit, base, "\u53d6\u6d88");
        if (enabled[this.scrollIndex]) {
            if (this.scrollIndex < 4) {
                this.drawCenteredLabel(graphics, 12 + unit, base, "\u8d2d\u4e70");
            } else {
                this.drawCenteredLabel(graphics, 12 + unit, base, "\u51fa\u552e");
            }
        }
        MainCanvas.drawShadowText("\u73b0\u91d1:" + this.players[this.currentPlayer].money, 6,
                base - (cellHeight * 2 + 3), graphics, 16777120, 1);
    }

    /**
     * Unlike clamp, a step past either end jumps to the other end: clampWrap(10, 1, 0, 10) gives
     * 0.
     */
    private int clampWrap(int value, int step, int min, int max) {
        int result = value + step;
        if (result < min) {
            result = max;
        } else if (result > max) {
            result = min;
        }
        return result;
    }

    /**
     * Asks first, then lets the human move a cursor that stops only on cells whose whole value is
     * 7, and moves the character there on confirm. The view follows the cursor and, on leaving,
     * goes back to the character.
     */
    void runSubway() {
        if (this.showMessageBox(this.players[this.currentPlayer].name
                + "\u6765\u5230\u5730\u94c1\u7ad9\uff0c\u642d\u4e58\u5730\u94c1\uff1f", FLAG_OK | FLAG_CANCEL, 0) != FLAG_OK) {
            return;
        }
        this.state = 8;
        this.cursorX = this.players[this.currentPlayer].tileX;
        this.cursorY = this.players[this.currentPlayer].tileY;
        this.requestRedraw(true, true);
        this.canvas.repaintScreen();
        boolean running = true;
        this.scrollIndex = 0;
        while (running) {
            int key = this.canvas.consumeKeyCode();
            if (key != 0) {
                if (this.isCancelKey(key)) {
                    if (this.showMessageBox("\u4e0d\u5750\u5730\u94c1\u4e86?", FLAG_OK | FLAG_CANCEL, 0) == FLAG_OK) {
                        running = false;
                    } else {
                        this.requestRedraw(true, true);
                    }
                } else if (this.isConfirmKey(key)) {
                    // The character is moved by setting its tile directly, without walking; the
                    // flash marks where it arrives.
                    this.players[this.currentPlayer].tileX = this.cursorX;
                    this.players[this.currentPlayer].tileY = this.cursorY;
                    this.needsRedraw = true;
                    this.flashCell(33);
                    running = false;
                } else {
                    // The level's width and height bound the search, not the grid's full size.
                    int dx = 1;
                    int dy = 1;
                    int left = 0;
                    int right = this.levelSizes[this.currentLevel][0] - 1;
                    int top = 0;
                    int bottom = this.levelSizes[this.currentLevel][1] - 1;
                    // 只停在地铁站方块上
                    switch (key) {
                        // Scans forward in row-major order, wrapping to the next row and from the
                        // end back to the start, until it reaches a station cell.
                        case -4:
                            do {
                                this.cursorX = this.clampWrap(this.cursorX, dx, left, right);
                                if (this.cursorX == left) {
                                    this.cursorY = this.clampWrap(this.cursorY, dy, top, bottom);
                                }
                            } while (this.grid[this.cursorY][this.cursorX] != 7);
                            break;
                        // Same scan backwards: after moving left past column 0 the cursor is on
                        // the last column, and the row steps back.
                        case -3:
                            do {
                                this.cursorX = this.clampWrap(this.cursorX, -dx, left, right);
                                if (this.cursorX == right) {
                                    this.cursorY = this.clampWrap(this.cursorY, -dy, top, bottom);
                                }
                            } while (this.grid[this.cursorY][this.cursorX] != 7);
                            break;
                        // Jumps to the next row and scans from column 0, so the first station
                        // found on or after that row is chosen.
                        case -2:
                            this.cursorY = this.clampWrap(this.cursorY, dy, top, bottom);
                            this.cursorX = left;
                            while (this.grid[this.cursorY][this.cursorX] != 7) {
                                this.cursorX = this.clampWrap(this.cursorX, dx, left, right);
                                if (this.cursorX == left) {
                                    this.cursorY = this.clampWrap(this.cursorY, dy, top, bottom);
                                }
                            }
                            break;
                        case -1:
                            this.cursorY = this.clampWrap(this.cursorY, -dy, top, bottom);
                            this.cursorX = left;
                            while (this.grid[this.cursorY][this.cursorX] != 7) {
                                this.cursorX = this.clampWrap(this.cursorX, dx, left, right);
                                if (this.cursorX == left) {
                                    this.cursorY = this.clampWrap(this.cursorY, -dy, top, bottom);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                this.centerViewOn(this.cursorX, this.cursorY, true);
            }
            this.canvas.sleepMs(50);
            // The cursor animation runs even without key presses, cycling counts 0 to 5.
            this.scrollIndex = (this.scrollIndex + 1) % 6;
            this.needsRedraw = true;
            this.canvas.repaintScreen();
        }
        this.centerViewOn(this.players[this.currentPlayer].tileX, this.players[this.currentPlayer].tileY, true);
        this.state = 0;
    }

    /**
     * Paints the screen for the current state. The flash sprite and an open message box are drawn
     * last so they cover any screen.
     */
    void draw(Graphics graphics) {
        switch (this.state) {
            case 3:
                this.canvas.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                this.players[this.currentPlayer].drawSkillMenu(graphics, this.scrollIndex);
                break;
            case 4:
                this.drawPlayerInfo(graphics);
                break;
            case 5:
                this.canvas.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                this.drawCityMenu(graphics);
                break;
            case 6:
            case 8:
                this.paintMap(graphics);
                this.toScreenCoords(this.cursorX, this.cursorY, this.cursorPos, true);
                // The cursor sprite cycles through 4 to 6 as scrollIndex runs from 0 to 5.
                this.canvas.drawSprite(graphics, this.cursorPos[0] - 11, this.cursorPos[1], 4 + this.scrollIndex / 2);
                if (this.state == 8) {
                    MainCanvas.drawShadowText("\u9009\u62e9\u76ee\u7684\u5730", 2, 2, graphics, 16777120, 1);
                }
                break;
            case 7:
                this.canvas.drawPanel(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                this.drawShop(graphics);
                break;
            default:
                this.paintMap(graphics);
                break;
        }
        if (this.pendingSpriteMark != 0) {
            this.toScreenCoords(this.cursorX, this.cursorY, this.cursorPos, true);
            // Lifts the sprite by the count packed above bit 8 by flashCell.
            this.drawObject(graphics, this.cursorPos[0], this.cursorPos[1] - (this.pendingSpriteMark >> 8),
                    this.pendingSpriteMark & 0xff, false, true);
        }
        if (this.messageCount > 0) {
            this.drawMessageBox(graphics);
        }
    }

    /** 左右键循环选择 */
    private int cycleIndexH(int selected, int total, int keyCode) {
        // Code -4 steps forward and -3 back, wrapping within 0..total-1; other codes leave the
        // value unchanged, so callers can pass every key.
        switch (keyCode) {
            case -4:
                if (selected + 1 < total) {
                    ++selected;
                } else {
                    selected = 0;
                }
                break;
            case -3:
                if (selected > 0) {
                    --selected;
                } else {
                    selected = total - 1;
                }
                break;
            default:
                break;
        }
        return selected;
    }

    /** 上下键循环选择 */
    private int cycleIndexV(int selected, int total, int keyCode) {
        // Code -2 steps forward and -1 back, wrapping within 0..total-1; other codes leave the
        // value unchanged.
        switch (keyCode) {
            case -2:
                if (selected + 1 < total) {
                    ++selected;
                } else {
                    selected = 0;
                }
                break;
            case -1:
                if (selected > 0) {
                    --selected;
                } else {
                    selected = total - 1;
                }
                break;
            default:
                break;
        }
        return selected;
    }

    /**
     * Codes -10, -6 and -5 confirm. The key state is reset so the same press is not read again by
     * the loop that follows.
     */
    private boolean isConfirmKey(int keyCode) {
        switch (keyCode) {
            case -10:
            case -6:
            case -5:
                this.canvas.resetKeyState();
                return true;
            default:
                return false;
        }
    }

    /**
     * Only -7 cancels, and the key state is reset the same way as for confirm.
     */
    private boolean isCancelKey(int keyCode) {
        if (keyCode == -7) {
            this.canvas.resetKeyState();
            return true;
        }
        return false;
    }

    /**
     * Returns 0 on cancel, or the chosen row + 1 if the current character canPerform it; handleKey
     * subtracts the 1 again. On row 0, left and right also change rank within 0 to 5.
     */
    private int runSkillMenu() {
        this.scrollIndex = 0;
        this.state = 3;
        this.canvas.repaintScreen();
        while (true) {
            int key = this.canvas.consumeKeyCode();
            if (key != 0) {
                this.scrollIndex = this.cycleIndexV(this.scrollIndex, Character.skillTexts.length, key);
                if (this.scrollIndex == 0) {
                    this.players[this.currentPlayer].rank = this
                            .cycleIndexH(this.players[this.currentPlayer].rank, 6, key);
                }
                if (this.isCancelKey(key)) {
                    this.scrollIndex = 0;
                    break;
                }
                if (this.isConfirmKey(key) && this.players[this.currentPlayer].canPerform(this.scrollIndex)) {
                    ++this.scrollIndex;
                    break;
                }
                this.canvas.repaintScreen();
            }
            this.canvas.sleepMs(50);
        }
        this.canvas.resetKeyState();
        this.state = 1;
        this.requestRedraw(true, true);
        return this.scrollIndex;
    }

    void handleKey(int keyCode) {
        // Only the human character, index 0, takes commands; AI turns ignore keys.
        if (this.currentPlayer != 0) {
            return;
        }
        if (this.state == 6) {
            // 浏览地图
            if (keyCode != 0) {
                // The cursor wraps across the current level's area, and the view recentres on
                // every key.
                this.cursorX = this.cycleIndexH(this.cursorX, this.levelSizes[this.currentLevel][0], keyCode);
                this.cursorY = this.cycleIndexV(this.cursorY, this.levelSizes[this.currentLevel][1], keyCode);
                this.centerViewOn(this.cursorX, this.cursorY, true);
                if (this.isCancelKey(keyCode)) {
                    this.state = 1;
                    this.requestRedraw(true, true);
                    this.centerViewOn(this.players[this.currentPlayer].tileX, this.players[this.currentPlayer].tileY,
                            true);
                }
            }
        } else if (this.state == 1) {
            switch (keyCode) {
                // -7 opens the skill menu, -4 and -3 toggle the second die, -1 opens the info
                // screen, 53 (the MIDP code for the 5 key) browses the map, and any other key sets
                // state 2 to run the turn.
                case -7: {
                    int selection = this.runSkillMenu();
                    if (selection > 0) {
                        this.players[this.currentPlayer].performAction(selection - 1);
                    }
                    break;
                }
                case -4:
                case -3:
                    this.players[this.currentPlayer].boosted = !this.players[this.currentPlayer].boosted;
                    this.needsStatusRedraw = true;
                    break;
                case -1:
                    this.canvas.resetKeyState();
                    this.scrollIndex = 0;
                    this.posY = 0;
                    this.state = 4;
                    this.canvas.repaintScreen();
                    while (true) {
                        int code = this.canvas.consumeKeyCode();
                        if (code != 0) {
                            // Left and right pick the tab, and up and down scroll the table rows.
                            this.posY = this.cycleIndexH(this.posY, 3, code);
                            if (this.isCancelKey(code)) {
                                this.canvas.resetKeyState();
                                this.requestRedraw(true, true);
                                this.state = 1;
                                break;
                            }
                            if (this.isConfirmKey(code)) {
                                this.canvas.resetKeyState();
                                this.requestRedraw(true, true);
                                this.state = 2;
                                // On the human's own tab, confirming asks a random AI character;
                                // if proposeDate agrees, 5000 money and 20 cement and steel move
                                // from it to the human.
                                if (this.posY == 0) {
                                    int id = this.randomInt(2) + 1;
                                    this.centerViewOn(this.players[id].tileX, this.players[id].tileY, true);
                                    if (this.players[id].proposeDate(this.players[this.currentPlayer])) {
                                        this.players[id].addMoney(-5000);
                                        this.players[this.currentPlayer].addMoney(5000);
                                        this.players[id].cement -= 20;
                                        this.players[id].steel -= 20;
                                        this.players[this.currentPlayer].cement += 20;
                                        this.players[this.currentPlayer].steel += 20;
                                    }
                                } else {
                                    // Without 10000 money and 50 cement and steel the screen stays
                                    // open; the same test decides whether drawPlayerInfo shows the
                                    // button.
                                    if (this.players[this.currentPlayer].money < 10000
                                            || this.players[this.currentPlayer].cement < 50
                                            || this.players[this.currentPlayer].steel < 50) {
                                        this.state = 4;
                                        continue;
                                    }
                                    this.centerViewOn(this.players[this.posY].tileX, this.players[this.posY].tileY,
                                            true);
                                    if (this.players[this.posY].respondDate(this.players[this.currentPlayer])) {
                                        this.players[this.posY].addMoney(10000);
                                        this.players[this.currentPlayer].addMoney(-10000);
                                        this.players[this.posY].cement += 50;
                                        this.players[this.posY].steel += 50;
                                        this.players[this.currentPlayer].cement -= 50;
                                        this.players[this.currentPlayer].steel -= 50;
                                    }
                                }
                                this.centerViewOn(this.players[this.currentPlayer].tileX,
                                        this.players[this.currentPlayer].tileY, true);
                                this.requestRedraw(true, true);
                                this.canvas.repaintScreen();
                                this.state = 2;
                                // Any confirmed action ends the input phase in state 2.
                                return;
                            }
                            this.scrollIndex = this.cycleIndexV(this.scrollIndex, 13 + this.currentLevel, code);
                            this.canvas.repaintScreen();
                        }
                        this.canvas.sleepMs(50);
                    }
                    break;
                case 53:
                    this.scrollIndex = 0;
                    this.cursorX = this.players[this.currentPlayer].tileX;
                    this.cursorY = this.players[this.currentPlayer].tileY;
                    this.state = 6;
                    this.needsStatusRedraw = true;
                    break;
                default:
                    this.state = 2;
                    break;
            }
        }
    }

    /**
     * Input is expected only when no message box is open and state is 1 or 6.
     */
    boolean isBusy() {
        if (this.messageCount > 0) {
            return true;
        }
        if (this.state != 1 && this.state != 6) {
            return true;
        }
        return false;
    }

    /**
     * Sets the offsets so the point sits in the middle of the screen and halfway down the map
     * band, (panelY + scrollY) / 2. Returns true and marks the map dirty only when the view really
     * moved.
     */
    boolean centerViewOn(int x, int y, boolean gridCoordinates) {
        int px = this.offsetX;
        int py = this.offsetY;
        if (gridCoordinates) {
            this.toScreenCoords(x, y, this.cursorPos, false);
            x = this.cursorPos[0];
            y = this.cursorPos[1];
        }
        this.offsetX = (MainCanvas.screenWidth >> 1) - x;
        this.offsetY = (this.panelY + this.scrollY >> 1) - y;
        if (px == this.offsetX && py == this.offsetY) {
            return false;
        }
        this.needsRedraw = true;
        return true;
    }

    /**
     * Isometric projection: x = 22 * (column + row + 1) and y = 11 * (levelWidth - column + row) -
     * 1. On level 0 (width 11), tile (0, 0) gives (22, 120) and tile (1, 0) gives (44, 109), so a
     * higher column goes up-right and a higher row down-right. With null output the shared
     * cursorPos is filled, and the next call overwrites it.
     */
    int[] toScreenCoords(int column, int row, int[] output, boolean applyOffsets) {
        if (output == null) {
            output = this.cursorPos;
        }
        output[0] = tileStepX * (column + row + 1);
        output[1] = tileStepY * (this.levelSizes[this.currentLevel][0] - column + row) - 1;
        if (applyOffsets) {
            output[0] += this.offsetX;
            output[1] += this.offsetY;
        }
        return output;
    }

    // 地图方块的数值
    protected int getCellValue(int x, int y) {
        // Value in bits 16-30, 0 to 32767; the shift is arithmetic, so the mask removes the copied
        // sign bit.
        int value = this.grid[y][x] >> 16;
        return value & 0x7fff;
    }

    protected void setCellValue(int x, int y, int value) {
        // Stored values are capped to 0..2000, so 2500 is kept as 2000. The mask keeps bit 31 and
        // the low 16 bits.
        int v2 = clamp(value, 0, 0, 2000);
        this.grid[y][x] &= 0x8000ffff;
        this.grid[y][x] |= v2 << 16;
    }

    // 地图方块归哪个玩家所有，0 表示无主
    protected int getCellOwner(int x, int y) {
        // Owner code 1 to 3 is player index + 1.
        return this.grid[y][x] >> 14 & 3;
    }

    protected void setCellOwner(int x, int y, int owner) {
        // owner must be 0 to 3; it is shifted in without a mask, so larger values would reach the
        // value bits.
        this.grid[y][x] &= ~0xc000;
        this.grid[y][x] |= owner << 14;
    }

    private void drawMapTiles(Graphics graphics, int baseX, int baseY, int[][] grid) {
        // Draws objects and characters over the ground, back to front: rows from top to bottom,
        // and in each row columns from last to first, so nearer tiles cover farther ones. Each
        // step to a lower column moves 22 left and 11 down, and each new row starts 22 right and
        // 11 down.
        int offsetY = baseY + tileStepY;
        int offsetX = baseX + tileStepX * levelSizes[currentLevel][0];
        for (int j = 0; j < levelSizes[currentLevel][1]; ++j) {
            int curX = offsetX;
            int curY = offsetY;
            for (int i = levelSizes[currentLevel][0] - 1; i >= 0; i--) {
                int floorId = grid[j][i] >> 8 & 0x3f;
                boolean flip = (grid[j][i] >> 31) != 0;
                // While getTileKind animates, the object at the cursor tile is left out on every
                // other frame.
                if (floorId > 0 && (!inAnimation || i != cursorX || j != cursorY)) {
                    int[] frames;
                    switch (floorId) {
                        case 10:
                        case 11:
                        case 12:
                            frames = spriteFrames[floorId - 10];
                            for (int k = 0; k < frames.length; k += 3) {
                                this.drawObject(graphics, curX + frames[k + 1], curY + frames[k + 2], frames[k], false,
                                        true);
                            }
                            break;
                        case 13:
                            // Picture 13 changes with its value: the base sprite below 400, a
                            // bigger one from 400, and from 800 a further sprite 18 pixels above
                            // it.
                            int hp = getCellValue(i, j);
                            if (hp < 400) {
                                drawObject(graphics, curX, curY, 8, flip, true);
                            } else if (hp < 800) {
                                drawObject(graphics, curX, curY, 12, flip, true);
                            } else {
                                drawObject(graphics, curX, curY, 12, flip, true);
                                drawObject(graphics, curX, curY - 18, 5, flip, true);
                            }
                            break;
                        default:
                            // Other pictures use sprite picture - 1.
                            this.drawObject(graphics, curX, curY, floorId - 1, flip, true);
                            break;
                    }
                }
                for (int n = 0; n < this.players.length; ++n) {
                    if (!this.players[n].isAt(i, j)) {
                        continue;
                    }
                    // Characters are drawn right after their tile's object, so they stand in front
                    // of it and behind nearer tiles.
                    this.players[n].drawSprite(graphics, curX, curY);
                }
                curX -= tileStepX;
                curY += tileStepY;
            }
            offsetX += tileStepX;
            offsetY += tileStepY;
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    boolean isOutOfBounds(int column, int row) {
        // Bounds come from the current level's size, so cells of the larger grid outside the level
        // count as outside.
        return (column < 0) || (row < 0) || column >= (levelSizes[currentLevel][0])
                || row >= (levelSizes[currentLevel][1]);
    }

    /** 从个位起向左逐位画数字，返回所占宽度 */
    private int drawNumber(Graphics graphics, int column, int row, int value, int width) {
        // Draws digits right to left from a strip of 6-by-8 digits in the object image, clipping
        // to one digit at a time. It stops after the highest nonzero digit, so numbers are
        // right-aligned without leading zeros. For example, 305 in width 4 draws 5, 0 and 3 at
        // offsets 18, 12 and 6 and returns 24. A width of 0 or less is first set from the number
        // of digits.
        int length = value;
        if (width <= 0) {
            width = 1;
            while (length > 10) {
                length /= 10;
                ++width;
            }
        }
        int digitWidth = 6;
        int digitStartX = column + (width - 1) * digitWidth;
        for (int n = 0; n < width; ++n) {
            int digit = value % 10;
            value /= 10;
            graphics.setClip(digitStartX, row, digitWidth, 8);
            graphics.drawImage(objectsImage, digitStartX - 114 - digit * digitWidth, row - 85,
                    Graphics.TOP | Graphics.LEFT);
            digitStartX -= digitWidth;
            if (value <= 0) {
                break;
            }
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        return width * digitWidth;
    }

    private void drawGround(Graphics graphics, int baseX, int baseY, int[][] grid) {
        // Same back-to-front walk as drawMapTiles, skipping tiles that fall wholly outside the map
        // band. Owned tiles are filled with their owner's colour instead of the ground picture.
        int paintY = baseY;
        int paintX = tileStepX * (levelSizes[currentLevel][0] - 1) + baseX;
        DirectGraphics directOutput = DirectUtils.getDirectGraphics(graphics);
        int w = mapImage.getWidth();
        for (int j = 0; j < levelSizes[currentLevel][1]; ++j) {
            int cx = paintX;
            int cy = paintY;
            for (int i = levelSizes[currentLevel][0] - 1; i >= 0; i--) {
                if (cx >= MainCanvas.screenWidth || cy >= panelY || cx + tileWidth <= 0
                        || cy + tileHeight <= scrollY) {
                    cx -= tileStepX;
                    cy += tileStepY;
                    continue;
                }
                int owner = grid[j][i] >> 14 & 3;
                if (owner > 0) {
                    drawHighlight(graphics, cx, cy, playerColors[owner - 1]);
                } else {
                    int pic = grid[j][i] & 0xFF;
                    int clippedW = cx + tileWidth < MainCanvas.screenWidth ? tileWidth : MainCanvas.screenWidth - cx;
                    int clippedH = cy + tileHeight < panelY ? tileHeight : panelY - cy;
                    // A tile that starts above scrollY is clipped from scrollY down.
                    if (cy > scrollY) {
                        graphics.setClip(cx, cy, clippedW, clippedH);
                    } else {
                        graphics.setClip(cx, scrollY, clippedW, clippedH);
                    }

                    // The ground image is a strip of 44-pixel pictures. Picture n is shown by
                    // shifting the image left by n * 44 under a one-tile clip; pictures above 7
                    // reuse offset 88.
                    int offset = pic * tileWidth;
                    if (pic > 7) {
                        offset = 88;
                    } else if (pic == 2) {
                        offset = w - 88;
                    }
                    // Picture 2 draws the whole image mirrored, and offset w - 88 puts the
                    // mirrored copy of the 44..87 picture under the tile.
                    if (pic == 2) {
                        directOutput.drawImage(mapImage, cx - offset, cy, Graphics.TOP | Graphics.LEFT,
                                DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        graphics.drawImage(mapImage, cx - offset, cy, Graphics.TOP | Graphics.LEFT);
                    }
                }
                cx -= tileStepX;
                cy += tileStepY;
            }
            paintX += tileStepX;
            paintY += tileStepY;
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Blocking message box; returns FLAG_OK, FLAG_CANCEL or FLAG_CLOSE. Scrolling down at the end,
     * or any key that is not handled, closes a box with the close flag. With waitTicks above zero,
     * such a box also closes itself after that many 50 ms ticks, so 40 is about two seconds, and
     * then returns FLAG_CANCEL. With waitTicks 0 it waits for a key.
     */
    int showMessageBox(String text, int type, int waitTicks) {
        int width = MainCanvas.screenWidth;
        menuFlags = type;
        messageCount = 0;
        scrollIndex = 0;
        boxWidth = width;
        // Starts one line tall; wrapText adds one line height per wrapped line.
        boxHeight = font.getHeight() + 6 * 3;
        wrapText(text, 16777200);
        int result = 0;
        canvas.repaintScreen();
        int ticks = 0;
        canvas.resetKeyState();
        while (result == 0) {
            int key = canvas.consumeKeyCode();
            if (key != 0) {
                int lineHeight = font.getHeight() + 1 * 2;
                int maxVisibleLine = (boxHeight - 6 * 2) / lineHeight - 1;
                switch (key) {
                    case -7:
                        if ((menuFlags & FLAG_CANCEL) == FLAG_CANCEL) {
                            result = FLAG_CANCEL;
                        } else if ((menuFlags & FLAG_CLOSE) == FLAG_CLOSE) {
                            result = FLAG_CLOSE;
                        }
                        break;
                    case -6:
                    case -5: {
                        // When a box has both flags, close overrides OK.
                        if ((menuFlags & FLAG_OK) == FLAG_OK) {
                            result = FLAG_OK;
                        }
                        if ((menuFlags & FLAG_CLOSE) == FLAG_CLOSE) {
                            result = FLAG_CLOSE;
                        }
                        break;
                    }
                    case -2: {
                        if (scrollIndex + maxVisibleLine < messageCount) {
                            ++scrollIndex;
                        } else if ((menuFlags & FLAG_CLOSE) == FLAG_CLOSE) {
                            result = FLAG_CLOSE;
                        }
                        break;
                    }
                    case -1: {
                        if (scrollIndex > 0) {
                            --scrollIndex;
                        }
                        break;
                    }
                    default: {
                        if ((menuFlags & FLAG_CLOSE) == FLAG_CLOSE) {
                            result = FLAG_CLOSE;
                        }
                        break;
                    }
                }
                canvas.resetKeyState();
                canvas.repaintScreen();
            }
            canvas.sleepMs(50);
            ++ticks;
            if (waitTicks <= 0 || ticks <= waitTicks || (menuFlags & FLAG_CLOSE) != FLAG_CLOSE) {
                continue;
            }
            result = FLAG_CANCEL;
        }
        canvas.resetKeyState();
        // Clears the lines so draw() stops painting the box, and forces a full map repaint
        // underneath.
        messageCount = 0;
        needsRedraw = true;
        return result;
    }

    private void drawMessageBox(Graphics graphics) {
        // Box sits at the bottom, centred; arrows show when lines are hidden above or below.
        // Cancel and close share the right-hand position, and OK is on the left.
        int lineHeight = font.getHeight() + 2;
        int boxY = MainCanvas.screenHeight - boxHeight;
        int boxX = MainCanvas.screenWidth - boxWidth >> 1;
        canvas.drawPanel(graphics, boxX, boxY, boxWidth, boxHeight);
        int maxVisibleLine = (boxHeight - 6 * 2) / lineHeight - 1;
        int x = boxX + 8;
        int y = boxY + 6;
        for (int i = scrollIndex; (i < scrollIndex + maxVisibleLine) && i < messageCount; ++i) {
            MainCanvas.drawShadowText(messages[i], x, y, graphics, messageColors[i], 1);
            y += lineHeight;
        }
        int buttonY = boxY + boxHeight - 7;
        int centerX = MainCanvas.screenWidth >> 1;
        if (scrollIndex > 0) {
            this.drawObject(graphics, centerX, buttonY - 10, 48, false, false);
        }
        if (scrollIndex + maxVisibleLine < messageCount) {
            this.drawObject(graphics, centerX, buttonY - 4, 49, false, false);
        }
        int halfBoxWidth = boxWidth / 4 + 2 * 3;
        if ((menuFlags & FLAG_CLOSE) == FLAG_CLOSE) {
            drawCenteredLabel(graphics, centerX + halfBoxWidth, buttonY, "\u5173\u95ed");
        }
        if ((menuFlags & FLAG_CANCEL) == FLAG_CANCEL) {
            drawCenteredLabel(graphics, centerX + halfBoxWidth, buttonY, "\u53d6\u6d88");
        }
        if ((menuFlags & FLAG_OK) == FLAG_OK) {
            drawCenteredLabel(graphics, centerX - halfBoxWidth, buttonY, "\u786e\u5b9a");
        }
    }

    /** 按消息框宽度把文字拆成多行 */
    private void wrapText(String pendingText, int color) {
        // Greedy wrap: characters are added until the next one would pass boxWidth - 16. A newline
        // ends a line, and one at the start of an empty line is skipped. The box grows by one line
        // height per line while it stays over 10 pixels short of the status bar, and at most 16
        // lines are kept.
        if (pendingText == null || pendingText.length() <= 0 || this.messageCount > this.messages.length) {
            return;
        }
        int lineHeight = font.getHeight() + 2;
        int maxWidth = this.boxWidth - 16;
        while (pendingText.length() > 0 && messageCount < messages.length) {
            messages[messageCount] = "";
            messageColors[messageCount] = color;
            int x = 0;
            int i = 0;
            while (x < maxWidth && i < pendingText.length()) {
                char c = pendingText.charAt(i);
                if (c == '\n') {
                    ++i;
                    if (this.messages[this.messageCount].length() <= 0) {
                        continue;
                    }
                } else {
                    int charWidth = font.charWidth(c);
                    if (x + charWidth <= maxWidth) {
                        x += charWidth;
                        ++i;
                        this.messages[this.messageCount] += c;
                        continue;
                    }
                }
                break;
            }
            pendingText = pendingText.substring(i);
            ++this.messageCount;
            if (this.boxHeight + lineHeight + 10 < this.panelY) {
                this.boxHeight += lineHeight;
            }
        }
    }

    /**
     * Returns the first active character on the tile whose role differs from excludedRole, or null
     * if there is none.
     */
    Character findPlayerAt(int tileX, int tileY, int excludedRole) {
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i].inactive || this.players[i].role == excludedRole || this.players[i].tileX != tileX
                    || this.players[i].tileY != tileY) {
                continue;
            }
            return this.players[i];
        }
        return null;
    }

    // 查看所在方块及四周的地形
    int getTileKind(int column, int row, boolean blink) {
        // Returns ground - 3 when the cell's own ground byte is 4 to 7. Otherwise it checks the
        // four neighbours in direction order: a ground byte of 8 + currentLevel gives 5, any other
        // ground byte from 8 up gives 10, and an object picture of 13 or more gives picture - 7.
        // Nothing found gives 0.
        this.cursorX = column;
        this.cursorY = row;
        int kind = (this.grid[row][column] & 0xff) - 3;
        if (kind >= 1 && kind <= 4) {
            return kind;
        }
        int n = 0;
        for (int i = 0; i < directions.length; ++i) {
            // The cursor is left on the neighbour that matched, so the blink below and the
            // callers' animations act on that tile.
            this.cursorX = column + directions[i][0];
            this.cursorY = row + directions[i][1];
            if (this.isOutOfBounds(this.cursorX, this.cursorY)) {
                continue;
            }
            int floor = (this.grid[this.cursorY][this.cursorX] & 0xff) - 8;
            if (floor == this.currentLevel) {
                n = 5;
                break;
            }
            if (floor >= 0) {
                n = 10;
                break;
            }
            int building = (this.grid[this.cursorY][this.cursorX] >> 8 & 0x3f) - 7;
            if (building >= 6) {
                n = building;
                break;
            }
        }
        // For building results 6 and up, the matched object blinks: six repaints 100 ms apart,
        // with inAnimation toggled between them.
        if (n > 5 && blink && n != 10) {
            this.inAnimation = true;
            for (int i = 0; i < 6; ++i) {
                this.needsRedraw = true;
                this.canvas.repaintScreen();
                this.canvas.sleepMs(100);
                this.inAnimation = !this.inAnimation;
            }
            this.inAnimation = false;
        }
        return n;
    }

    /**
     * Returns 0 to n - 1, or 0 when n is 0 or negative, so callers can pass counts that may be
     * empty.
     */
    int randomInt(int n) {
        int value = this.random.nextInt();
        if (n > 0) {
            value = Math.abs(value) % n;
        } else {
            value = 0;
        }
        return value;
    }

    void drawTable(Graphics graphics, String[] header, String[][] model, int index, int x, int y, int width,
            int height, boolean[] highlight) {
        // Uses the Graphics object's current font, not the board's font field.
        Font font = graphics.getFont();
        int[] widths = new int[model[0].length];
        int totalWidth = 0;
        // The widest column cell is found by character count rather than pixel width. The header
        // can widen it, and 6 pixels of padding are added.
        for (int i = 0; i < model[0].length; ++i) {
            int longestRow = 0;
            for (int j = 1; j < model.length; ++j) {
                if (model[longestRow][i].length() >= model[j][i].length()) {
                    continue;
                }
                longestRow = j;
            }
            widths[i] = font.stringWidth(model[longestRow][i]);
            if (header != null) {
                int headerWidth = font.stringWidth(header[i]);
                if (widths[i] < headerWidth) {
                    widths[i] = headerWidth;
                }
            }
            widths[i] += 3 * 2;
            totalWidth += widths[i];
        }
        // When the columns fit, the spare width minus 10 is shared equally among them.
        if (totalWidth < width) {
            int delta = (width - totalWidth - 2 * 5) / model[0].length;
            for (int i = 0; i < widths.length; ++i) {
                widths[i] += delta;
            }
        }
        int lineHeight = font.getHeight() + 2;
        int visibleRows = height / lineHeight;
        if (header != null) {
            --visibleRows;
        }
        int xRemember = x + 10;
        if (header != null) {
            graphics.setColor(25727);
            graphics.fillRect(x, y, width, lineHeight);
            for (int i = 0; i < header.length; ++i) {
                MainCanvas.drawShadowText(header[i], xRemember, y, graphics, 16777136, 1);
                xRemember += widths[i];
            }
            y += lineHeight;
        }
        // Scrolls so the selection stays near the bottom: with 8 visible rows and index 9, rows 3
        // to 10 show and the selection is second from the bottom.
        int position = index - visibleRows + 2;
        if (position < 0) {
            position = 0;
        }
        for (int i = position; (i < position + visibleRows) && i < model.length; ++i) {
            if (i == index) {
                graphics.setColor(11825664);
                graphics.fillRect(x, y, width, lineHeight);
                drawObject(graphics, x + 4, y + lineHeight / 2, 50, false, false);
            }
            xRemember = x + 10;
            for (int j = 0; j < model[i].length; ++j) {
                // Rows marked false in highlight are drawn in a dim colour; a null highlight draws
                // every row normally.
                if (highlight != null && !highlight[i]) {
                    MainCanvas.drawShadowText(model[i][j], xRemember, y, graphics, 244289423, 1);
                } else {
                    MainCanvas.drawShadowText(model[i][j], xRemember, y, graphics, 251658239, 1);
                }
                xRemember += widths[j];
            }
            y += lineHeight;
        }
    }

    /**
     * player is a 0-based index; the points count toward the current level's target, which
     * update() checks every tick.
     */
    void addScore(int player, int points) {
        scores[currentLevel][1 + player] += points;
    }
}
