/*
 * Runs the whole game as a GameMIDlet subclass: it loads maps and sprites, steps the world,
 * handles keys, draws every screen and keeps the save record. updateFrame drives everything. While
 * currentScreen is 1 it runs one loading step per call through runLoadingStep, raising loadStep until
 * step 17 switches to nextScreen; otherwise it feeds elapsed time, in batches of at least 25 ms,
 * to updateWorld and the screen timers. paintFrame then draws the screen chosen by currentScreen,
 * with the HUD, fades and overlays on top. Actor, Projectiles and the text panel share its static
 * fields, such as storyFlag, mapTiles, enemies and npcs, so state changes go through setScreen and
 * advanceStory, which keep the draw list, regions, quest marker and triggers in step.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class FantasyWarrior2_Good extends GameMIDlet implements GameListener {

	private int playTime = 0;

	private boolean started = false;

	public static SoundPlayer soundPlayer;

	/**
	 * Milliseconds to wait before pending story triggers are checked; updateWorld counts it down
	 * every tick, and runMapLoadStep sets it to 2000 on the sorcerer map at story flag 38.
	 */
	private int triggerDelay;

	private Image deathSprite;

	/**
	 * Splash state: -1 before the first updateSplash call and again after the splash ends, 0
	 * while the splash is showing; paintSplash draws only in state 0.
	 */
	private int splashState = -1;

	/**
	 * Time at which the splash ends, set 2000 ms after the time passed to the first updateSplash
	 * call.
	 */
	private int splashDeadline = -1;

	/**
	 * Set by any key press so the splash can end before its deadline.
	 */
	private boolean splashSkipped = false;

	private Image splashImage = null;

	/**
	 * Tile column of the arena start; enterArena puts the player at its centre, 6 * 12 + 6 =
	 * 78 pixels.
	 */
	private static final int ARENA_COLUMN = 6;

	private static int screenWidth;

	private static int screenHeight;

	/**
	 * Map index used by a new game; loading a save made on this map always puts the player at 60,
	 * 60 facing direction 2.
	 */
	private static final int START_MAP = 15;

	/**
	 * Map index with special handling: its own battle music, tower floors driven by sorcererRoute,
	 * overridden entrances and enemy scripts.
	 */
	public static final int SORCERER_ID = 24;

	private boolean suppressInput;

	/**
	 * Progress of the battle wipe in milliseconds, clamped to 0 to 700 when drawn; it rises while
	 * entering a battle and falls while leaving one.
	 */
	private int transitionProgress;

	/**
	 * Number of trail particles laid by castBolt, at most 32, the size of the particle arrays.
	 */
	private int particleCount;

	private boolean needsRefresh;

	private int[] particleX;

	private int[] particleY;

	/**
	 * Step between neighbouring trail particles in 16.16 fixed point.
	 */
	private int stepDeltaX;

	private int stepDeltaY;

	private int[] particleTimers;

	/**
	 * Spell charge in milliseconds; a spell can be cast at 8000 or more. On screen 9 the field is
	 * reused as a flag: 0 while the ending fade runs, 1 once the ending text is shown.
	 */
	private int magicCharge;

	/**
	 * Milliseconds left of the aura started by the slot 1 spell; drawAura runs while it is
	 * positive.
	 */
	public static int pulseTimer;

	public static int pulseLevel;

	private Image[] tileImages;

	/**
	 * Resource id of the image of each tile sheet kind; kinds listed as -1 have no image here.
	 */
	private static final int[] tileImageIds = { 7, 6, 5, 8, 9, 10, 11, 12,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * Per tile sheet kind, bit n belongs to local tile n of that sheet; buildTileBits expands
	 * these masks into tileSolid.
	 */
	private static final int[] tileSolidMasks = { 303, 1791, 56, 58, 2232,
			3583, 2908, 4083, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * One 0 or 1 entry per slot of the combined tile sheet, filled by buildTileBits from
	 * tileSolidMasks.
	 */
	public static int[] tileSolid;

	/**
	 * Per tile sheet kind, groups of six ints read by loadMap: local tile, sheet kind holding the
	 * frames, first frame within that sheet, frame count, idle milliseconds and milliseconds per
	 * frame. A single 0 means the kind has no animated tiles.
	 */
	private static int[][] tileAnimRules;

	/**
	 * Number of nine-int entries in animEntries that updateAnimEntries walks.
	 */
	private int animCount;

	private int[] animEntries;

	private Image statSheet;

	private static final int GRID_ROWS = 8;

	/**
	 * Set when a map finishes loading; the next update tick picks a track and clears it.
	 */
	private boolean musicPending;

	/**
	 * Total enemies defeated, shown on the ending screen and kept in the save.
	 */
	private int killCount;

	/**
	 * Set while runLoadingStep is loading; onShow uses it to request music again when the game screen
	 * returns.
	 */
	private boolean loading;

	/**
	 * Track now playing; playMusic skips a request for the same track, and onShow sets it negative
	 * so the next request always differs and restarts playback.
	 */
	private static int musicTrack;

	/**
	 * Set by onPlayerDeath so saveGame stores half the maximum health instead of the current
	 * health; cleared at the end of the next load.
	 */
	private boolean playerDied;

	/**
	 * One byte per world map cell, 1 once visited; loadStep 10 indexes it by currentMap, so map
	 * indexes below its length double as cell indexes.
	 */
	private byte[] visitedFlags;

	/**
	 * For each story flag value, the cell index highlighted as the current goal on the world map
	 * tab.
	 */
	private byte[] questTargets;

	/**
	 * Column and row of every world map cell, decoded from resource 61 in the constructor.
	 */
	private int[] mapCellCols;

	private int[] mapCellRows;

	/**
	 * Milliseconds during which world input is ignored; set through setActionTimer, which also
	 * stops the player.
	 */
	public static int actionTimer;

	/**
	 * True while the fade overlay is drawn; world input waits until it is gone.
	 */
	private boolean overlayShown;

	/**
	 * Fade amount; paintFrame uses fadeLevel >> 3 as overlay alpha, capped at 255, so 2048 covers
	 * the screen fully and 0 or less shows nothing.
	 */
	private int fadeLevel;

	/**
	 * 0 makes updateWorld lower fadeLevel each tick, any other value raises it.
	 */
	private int fadeDirection;

	/**
	 * False until a full map load finishes; while false, loadStep 4 resets the game and reads the
	 * save, and paintFrame draws only the loading bar.
	 */
	private boolean gameReady;

	/**
	 * Arena spawn spots from map objects of type 4, each packed as x << 16 | y; spawnEnemies
	 * takes the one indexed by the current enemy count.
	 */
	private int[] spawnPoints;

	/**
	 * Width available for menu text: the menu width minus 12.
	 */
	private int textWidth;

	/**
	 * Rows of the current list that fit its area, recomputed on each paint.
	 */
	private int visibleLines;

	/**
	 * Rows used in infoLabels, infoValues and infoExtras.
	 */
	private int lineCount;

	private int inventoryLineCount;

	/**
	 * Wrapped title lines for the three menu tabs, built once and kept for the whole run.
	 */
	private String[][] menuLines;

	/**
	 * Rows of the inventory tab's text list, holding only the gold line.
	 */
	private String[] inventoryLabels;

	private String[] inventoryValues;

	private String[] inventoryExtras;

	/**
	 * Rows of the statistics tab, filled by buildInfoLines; labels on the left, values and extras
	 * right-aligned.
	 */
	private String[] infoLabels;

	private String[] infoValues;

	private String[] infoExtras;

	/**
	 * Colour of the top band of the battle wipe; each lower band subtracts fadeColorStep from it.
	 */
	private int fadeColorTop;

	private int fadeColorStep;

	/**
	 * Menu tab: 0 statistics, 1 inventory, 2 world map.
	 */
	private int menuTab;

	private Font normalFont;

	private Font boldFont;

	/**
	 * Height of the taller of the two fonts, used as the row height of every menu list.
	 */
	private int lineHeight;

	private int boldLineHeight;

	/**
	 * Map position and facing saved for the return from battle and restored by
	 * returnFromEncounter.
	 */
	private int savedPlayerX;

	private int savedPlayerY;

	/**
	 * Fixed-point position of the enemy that started the battle; loadMap puts it back there while
	 * hasEncounter is set.
	 */
	private int encounterX;

	private int encounterY;

	private int savedFacing;

	/**
	 * Milliseconds of the pickup lift; while positive the carried item rises above the player, and
	 * when it runs out the pickup message opens.
	 */
	public static int pickupTimer;

	/**
	 * 0 while exploring a map, 1 while fighting in an arena map.
	 */
	public static int battleMode;

	/**
	 * Experience of the enemies spawned for the current battle, added to experience by
	 * applyRewards.
	 */
	private int pendingXp;

	/**
	 * Gold listed by the current battle script, added by applyRewards.
	 */
	private int pendingGold;

	/**
	 * Set when returning from a battle so the next loadMap moves the encountered enemy back to
	 * encounterX, encounterY.
	 */
	private boolean hasEncounter;

	/**
	 * Id of the enemy touched to start the battle; also the group index into clearedFlags and
	 * enemyRewardFlags.
	 */
	private int encounterId;

	private Image[] spriteImages = null;

	private Image itemSheet = null;

	/**
	 * Free-running millisecond counter behind bobbing, drifting, blinking and frame animations.
	 */
	public static int waveTick;

	/**
	 * Millisecond counter for the menu arrow wobble and the world map blink.
	 */
	private int animTick;

	/**
	 * Step of the current loading sequence, 0 to 17; after the new screen is up, 18 and 19 drop
	 * the time spent loading.
	 */
	private int loadStep;

	/**
	 * How the player enters the next map: 0 across a map edge using exitRecords, 1 through the
	 * entrance matching player.entranceId.
	 */
	private int entryMode;

	private Image townImage;

	private Image bossImage;

	/**
	 * Index of the NPC in talking range, or -1; while set, the fire key talks instead of using an
	 * item.
	 */
	private int activeNpc;

	/**
	 * Id of the last story message, replayed by action 5 and saved.
	 */
	private int lastTalk;

	/**
	 * Message id shown by the next message screen, formatted with messageArgs.
	 */
	private int messageId;

	/**
	 * One byte per enemy group, map and chapter, indexed by clearedIndex; 1 means the group is beaten
	 * and is not spawned.
	 */
	private byte[] clearedFlags = null;

	public static Actor[] enemies = null;

	/**
	 * Enemies occupy slots 0 to enemyCount - 1 of enemies.
	 */
	public static int enemyCount;

	/**
	 * Enemy count of the arena when it loaded, 0 outside battles; the victory check and the spell
	 * charge reset both test it for zero.
	 */
	public static int battleEnemyCount;

	/**
	 * Three bytes per enemy group: 1 if beating it advances a counter, 1 if that counter is the
	 * map progress rather than storyFlag, and 1 if the group stays beaten in every later chapter.
	 */
	private byte[] enemyRewardFlags = null;

	public static final int MAX_ENEMIES = 8;

	/**
	 * Player, visible NPCs and enemies, sorted by pixelY before drawing so lower actors cover
	 * higher ones.
	 */
	private static Actor[] drawList = null;

	private static int drawCount;

	/**
	 * Request stored by input or lifecycle calls and carried out by flushCommands: 1 shows menu 1,
	 * 2 pauses.
	 */
	private int pendingCommand = 0;

	/**
	 * Milliseconds spent on map 31; NPCs of kind 10 become usable and show their marker only from
	 * 3000.
	 */
	public static int recruitProgress;

	/**
	 * Chase state: 0 not started, 1 to 1499 running, 1500 finished; an NPC of kind 12 stays
	 * visible past its end flag until the chase finishes.
	 */
	public static int chaseTimer;

	/**
	 * Slot of items used by the fire key and shown in the HUD box.
	 */
	private int selectedItem;

	/**
	 * Milliseconds of the HUD flash after switching items; tintBrightness brightens by it.
	 */
	private int tintTimer;

	public static final int POTION_SLOT = 3;

	public static final int UPGRADE_SLOT = 4;

	/**
	 * Inventory: slots 0 to 2 hold the three spells, slot 3 the potion count, slot 4 the upgrade
	 * level from 1 to 3, and slot 5 a flag set by pickup kind 4.
	 */
	public static int[] items = null;

	/**
	 * Screen shown: 1 loading, 2 world, 3 menu, 4 message, 5 battle result, 6 potion shop, 7
	 * upgrade shop, 8 battle wipe, 9 ending.
	 */
	private int currentScreen;

	/**
	 * Screen to show when the loading sequence in runLoadingStep finishes.
	 */
	private int nextScreen;

	/**
	 * Screen that was current when setScreen last started a load; handleExitMenu returns to it.
	 */
	private int previousScreen;

	/**
	 * Edge the player left by: 0 left, 1 top, 2 bottom, 3 right; it also becomes the facing on the
	 * next map.
	 */
	private int exitSide;

	/**
	 * Seven bytes per closable region of the current map: x, y, width, height, first and last
	 * counter value at which it is closed, and 1 if that counter is the map progress instead of
	 * storyFlag.
	 */
	private static byte[] regionTable = null;

	/**
	 * Original tiles under each region, saved before the region is filled so it can be reopened.
	 */
	private static byte[][] regionData = null;

	private static int regionCount;

	private Command pauseCommand;

	private Image menuIcon;

	/**
	 * Number of maps, from the first byte of the map resource; it sizes the save buffers and is
	 * used by clearedIndex.
	 */
	private int mapCount;

	private Image shadowImage;

	private Image iconSheet;

	/**
	 * Three bytes per story trigger of the current map: counter value, message id, and 1 if the
	 * value is compared with map progress instead of storyFlag.
	 */
	private byte[] triggerBytes = null;

	/**
	 * Set whenever a counter changes or a map loads, so checkTriggers runs once at the next
	 * chance.
	 */
	private static boolean triggersPending;

	/**
	 * Per NPC: a line count, that many triples of story flag, message id and advance flag, then
	 * the first and the end story flag of its visibility.
	 */
	public static byte[][] npcScripts = null;

	private boolean repaintFlag;

	/**
	 * Map pixel position of the quest marker; -100 when there is none.
	 */
	private static int markerX;

	private static int markerY;

	/**
	 * Index of the NPC carrying the quest marker, or -1.
	 */
	private static int markerNpc;

	/**
	 * Theme byte from the map header; it picks the music, the arena map, the wipe colours and the
	 * drifting overlay image.
	 */
	private int themeId;

	/**
	 * Map index loaded as the arena for the current battle.
	 */
	private int battleMap;

	/**
	 * Chapter index: four chapterTable entries per chapter and one layer of clearedFlags each.
	 */
	private static int chapter;

	public static int currentMap;

	private int previousMap;

	/**
	 * Three entries per tower floor: the enemy script given to every group of the sorcerer map,
	 * the map the player is sent back to on death, and the value written into the third byte of
	 * each entrance record.
	 */
	private static final int[] sorcererRoute = { 28, 17, 5, 29, 18, 7, 24,
			19, 8, 27, 20, 10, 25, 20, 0, 26, 21, 13, 25, 22, 0 };

	/**
	 * Tower floor reached; it rises when leaving the sorcerer map and at story flag 27, and is
	 * saved.
	 */
	private static int towerFloor;

	/**
	 * Four entries per chapter: the storyFlag value that ends it, then the map, tile column and
	 * tile row where the next part starts.
	 */
	private static final int[] chapterTable = { 8, 0, 5, 13, 19, 0, 5, 13,
			25, 0, 5, 13, 30, 0, 5, 13, 37, 32, 6, 8, 127, 127, 127, 127 };

	/**
	 * Chapter change sequence: 0 idle, 2 fading out, 3 dark before the message, 4 message shown, 5
	 * fading in on the new map, 6 ready to raise the chapter; advanceChapterStage and paintFrame move
	 * it on.
	 */
	private int chapterStage;

	/**
	 * One-shot request for a two-line panel, consumed by the next layoutMenu.
	 */
	private boolean shortPanel;

	/**
	 * World map cell marked by the blinking dot; loadMap sets it to the current map when the
	 * header's first byte is 0.
	 */
	private int mapCell;

	private int entranceTarget;

	/**
	 * Milliseconds of the HUD icon animation drawn by drawHealEffect; counted down every world tick.
	 */
	public static int healTimer;

	/**
	 * A key press is waiting for runKeyAction on the next tick.
	 */
	private boolean keyPending;

	/**
	 * Action of the waiting key press, from keyToAction.
	 */
	private int keyAction;

	private int releasedAction;

	/**
	 * False between a key press and its handling, so only one press is queued at a time.
	 */
	private boolean keyReady;

	/**
	 * A key release is waiting for handleKeyRelease on the next tick.
	 */
	private boolean releasePending;

	/**
	 * Number of action keys held down; the player stops when it reaches zero.
	 */
	private int keysHeld;

	/**
	 * Combined tile sheet, 72 by 120 pixels, into which loadMap copies the sheets of the current
	 * map; tile value v sits at column v % 6, row v / 6.
	 */
	private static Image tileSheet;

	/**
	 * One byte per tile, row by row, mapWidth * mapHeight bytes.
	 */
	public static byte[] mapTiles;

	public static int mapWidth;

	public static int mapHeight;

	/**
	 * Experience needed for each level index 0 to 16; index 16 is the last level.
	 */
	private static final int[] levelXpThresholds = { 0, 10, 50, 100, 200,
			400, 600, 850, 1100, 1400, 1700, 2000, 2300, 2600, 2900, 3200,
			3500 };

	/**
	 * Power given at each level index.
	 */
	private static final int[] levelPower = { 1, 2, 2, 3, 3, 4, 4, 5, 5, 6,
			6, 7, 7, 8, 8, 8, 9 };

	/**
	 * Magic level given at each level index; it sets the spell charge base.
	 */
	private static final int[] levelMagic = { 1, 1, 2, 2, 2, 2, 3, 3, 3, 3,
			3, 4, 4, 4, 4, 4, 5 };

	/**
	 * 512 sine values per full turn, scaled so 32768 stands for 1.
	 */
	private static int[] sineValues;

	/**
	 * CRC-32 table used to fix the palette chunk of recoloured PNG images.
	 */
	private static final int[] crcTable = buildCrcTable();

	public static Actor player;

	public static Actor[] npcs;

	public int gold;

	private int experience;

	public int magicLevel;

	public int level;

	/**
	 * Milliseconds not yet applied to the world; updateFrame hands them over once at least 25 have
	 * built up.
	 */
	private int frameAccum;

	/**
	 * Player position relative to the top-left corner of the exit just left, kept so
	 * placeFromExits can put the player at the matching spot on the next map; saved with the game.
	 */
	private int exitOffsetX = -65536000;

	private int exitOffsetY = -65536000;

	/**
	 * After the last arena enemy falls, counts down 2000 ms to markDefeated; -1 afterwards so the
	 * victory is handled once.
	 */
	public static int victoryTimer;

	private static final int MAX_NPCS = 7;

	/**
	 * Draw list capacity: the player plus every enemy and NPC slot, 16.
	 */
	private static final int MAX_DRAWABLES = 1 + MAX_ENEMIES + MAX_NPCS;

	private static final int POTION_ICON = POTION_SLOT;

	/** Pairs of (story flag, key item) removed when the story flag is reached. */
	private static final int[] keyItemRemovals = { 4, 2, 12, 7, 17, 3, 19,
			4, 38, 6, 42, 8, 42, 8 };

	/**
	 * Main story counter; scripts, NPC lines, regions, pickups and triggers compare against it.
	 */
	public static int storyFlag;

	/**
	 * Per-map story counter, the alternative to storyFlag for triggers, regions, pickups and
	 * rewards.
	 */
	public static byte[] mapProgress;

	/**
	 * Live NPC slots of the current map.
	 */
	public static int npcCount;

	/**
	 * Six bytes per pickup of the current map: tile x, tile y, kind, 1 if taking it advances a
	 * counter, 1 if that counter is map progress, and the storyFlag from which it appears.
	 */
	public static byte[] pickupData;

	/**
	 * Pickups on the current map, at most six.
	 */
	public static int pickupCount;

	/**
	 * Six bytes per map, one per pickup: 1 still there, 127 taken.
	 */
	public static byte[] pickupFlags;

	/**
	 * Arguments formatted into the next message, or null.
	 */
	private String[] messageArgs;

	/**
	 * Four key item slots holding item ids, 127 for empty.
	 */
	private static byte[] keyItems;

	/**
	 * Ten bytes per zone of the current map, the first set to 1 when read; null when the map has
	 * none.
	 */
	public static byte[] mapZones;

	/**
	 * Five bytes per exit of the current map, up to four: tile x, tile y, width and height in
	 * tiles, and the target map.
	 */
	private byte[] exitRecords;

	private int exitCount;

	/**
	 * Six bytes per entrance, up to two: tile x and y in the first two bytes and the entrance id
	 * in the fourth.
	 */
	public static byte[] entrances;

	public static int entranceCount;

	/**
	 * Asks loadStep 13 to place the player from the exit or entrance data after the map loads.
	 */
	private boolean positionPending;

	/**
	 * Rows of 12 pixels in each tile sheet kind's image, filled when the sheet is first drawn.
	 */
	private int[] tileRows;

	private int tileSheetRowCount;

	/**
	 * Tile count of each tile sheet kind.
	 */
	private int[] tileCounts;

	/**
	 * Which tile sheet kind starts at each 12-pixel row of tileSheet; 256 marks a row where none
	 * starts, so any sheet placed there later is redrawn.
	 */
	private int[] tileSheetRows;

	/**
	 * Battle scripts: a length byte, that many bytes, a gold byte, an entry count and two bytes
	 * per entry.
	 */
	private byte[] scriptData;

	/**
	 * Seventeen stat bytes per enemy kind, read by spawnEnemies.
	 */
	private byte[] enemyStats;

	private int menuWidth;

	private int menuHeight;

	private int menuX;

	private int menuY;

	/**
	 * Set when the panel or menu must be redrawn; paintFrame then asks for a full repaint.
	 */
	private boolean panelDirty;

	/**
	 * Rows or steps the menu or text panel is scrolled; onShow replays it to restore the panel.
	 */
	private int menuScroll;

	/**
	 * True when the last row is visible, which hides the down arrow.
	 */
	private boolean scrollAtEnd;

	/**
	 * Which result panel to show: 0 rewards, 1 a level up, 4 defeat.
	 */
	private int resultStage;

	/**
	 * Map pixel centre of the quake ring; effectTimer holds its remaining milliseconds.
	 */
	private int effectX;

	private int effectY;

	private int effectTimer;

	private static Random random = new Random();

	/**
	 * Off-screen tile cache one or two tiles larger than the screen on each axis; map tile x, y is
	 * kept at cell x % bufferTilesX, y % bufferTilesY, so scrolling only redraws the new edge.
	 */
	private static Image mapBuffer;

	/**
	 * Cache size in tiles; a 176-pixel width gives 176 / 12 + 1 = 15, plus one because 176 is not
	 * a multiple of 12, so 16.
	 */
	private static int bufferTilesX;

	private static int bufferTilesY;

	/**
	 * Map tile at the top-left of the cached window.
	 */
	private static int cacheTileX;

	private static int cacheTileY;

	private static Graphics mapGraphics;

	/**
	 * Allocates the fixed-size tables, loads shared resources and fonts, and enables menu entry 8
	 * only when hasSaveData finds a record.
	 */
	public FantasyWarrior2_Good() {
		pauseCommand = new Command("", Command.BACK, 1);
		menuIcon = ResourceLoader.loadImage(1);
		// One entry per possible tile byte value.
		tileSolid = new int[256];
		tileAnimRules = new int[][] {
				{ 8, 7, 8, 4, 4000, 320, 3, 7, 6, 2, 100, 200 }, { 0 },
				{ 2, 7, 2, 1, 200, 200, 4, 7, 0, 2, 80, 160 }, { 0 },
				{ 4, 7, 4, 2, 80, 160, 2, 7, 3, 1, 200, 200 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
				{ 0 }, { 0 }, { 0 } };
		// Particle, exit, entrance, region and pickup buffers are sized for the most any map may
		// hold and reused for every map.
		particleX = new int[32];
		particleY = new int[32];
		particleTimers = new int[32];
		exitRecords = new byte[20];
		entrances = new byte[12];
		regionTable = new byte[49];
		npcs = new Actor[MAX_NPCS];
		pickupData = new byte[36];
		drawList = new Actor[MAX_DRAWABLES];
		enemies = new Actor[MAX_ENEMIES];
		enemyRewardFlags = new byte[MAX_ENEMIES * 3];
		spriteImages = new Image[Actor.spriteResources.length];
		tileRows = new int[8];
		tileCounts = new int[8];
		tileImages = new Image[8];
		tileSheetRows = new int[10];
		// 256 is not a sheet kind, so the first loadMap draws every sheet it needs.
		for (int i = 0; i < 10; i++)
			tileSheetRows[i] = 256;

		buildSineTable();

		items = new int[6];
		keyItems = new byte[4];
		normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL);

		// Row height is the taller of the plain and bold fonts so mixed rows do not overlap.
		int height = normalFont.getHeight();
		boldLineHeight = boldFont.getHeight();
		lineHeight = height;
		if (boldLineHeight > height) {
			lineHeight = boldLineHeight;
		}

		Projectiles.init(2);
		gameReady = false;

		// Without a save record, menu entry 8 is disabled again and setting 15 is set to 1.
		Storage.setMenuEnabled(8, 1);
		if (!hasSaveData()) {
			Storage.setSetting(15, 1);
			Storage.setMenuEnabled(8, 0);
		}
		soundPlayer = sound;

		// Prepares sounds 36 to 59 ahead of their first use.
		for (int id = 36; id <= 59; id++) {
			sound.prepare(id);
		}

		spawnPoints = new int[4];
		screenWidth = GameMIDlet.displayWidth;
		screenHeight = GameMIDlet.displayHeight;

		questTargets = ResourceLoader.loadData(60);
		byte[] cells = ResourceLoader.loadData(61);
		int length = cells.length;
		mapCellCols = new int[length];
		mapCellRows = new int[length];
		visitedFlags = new byte[length];
		// each byte packs a world map cell as row * 10 + column
		for (int i = 0; i < length; i++) {
			int combined = cells[i] & 0xff;
			// A byte of 37 gives row 3 and column 7; the & 0xff keeps bytes above 127 positive.
			mapCellRows[i] = combined / 10;
			mapCellCols[i] = combined - mapCellRows[i] * 10;
		}
		enemyStats = ResourceLoader.loadData(62);
		scriptData = ResourceLoader.loadData(63);
	}

	/** Prepare HUD/menu layout metrics from current screen size. */
	public void layoutMenu() {
		menuScroll = 0;
		// 124/128 of the screen width; for 240 pixels this is 232, and menuX below becomes (240 -
		// 232) >> 1 = 4.
		menuWidth = 124 * screenWidth >> 7;
		// Room for four text rows plus 28 pixels of frame and margins.
		menuHeight = 4 * normalFont.getHeight() + 12 + 8 + 8;
		// A short panel is a one-shot request, cleared here so later panels use the normal height.
		if (shortPanel) {
			menuHeight = 2 * normalFont.getHeight() + 12 + 8 + 8;
			shortPanel = false;
		} else if (nextScreen == 3) {
			// The menu screen uses 96/128 of the screen height instead.
			menuHeight = 96 * screenHeight >> 7;
		}
		menuX = screenWidth - menuWidth >> 1;
		// Panels start 25/128 of the way down the screen.
		menuY = screenHeight * 25 >> 7;
		panelDirty = true;
	}

	/**
	 * Drops battle, encounter and chapter-change state and starts a world load. Every caller has
	 * cleared gameReady or found it false, so loadStep 4 resets the game and reads the save;
	 * positionPending false leaves placement to loadGame.
	 */
	private void resetToTown() {
		positionPending = false;
		battleMode = 0;
		hasEncounter = false;
		chapterStage = 0;
		setScreen(2);
	}

	/**
	 * Restores new-game values before loadGame overwrites them from the save; it needs player to
	 * exist, which loadStep 3 ensures.
	 */
	private void resetGameState() {
		currentMap = START_MAP;
		previousMap = START_MAP;
		mapCell = 0;
		storyFlag = 0;
		chapter = 0;
		towerFloor = 0;
		lastTalk = 0;
		player.setPosition(60, 60);
		savedPlayerX = 60;
		savedPlayerY = 60;
		killCount = 0;
		chaseTimer = 0;
		recruitProgress = 0;
		gold = 0;
		experience = 0;
		// Starting at -1 lets increaseLevel move to level 0 and set health, power and magic from
		// the tables.
		level = -1;
		increaseLevel();
		selectedItem = 0;
		player.facing = 2;
		// Null buffers make the next loadMap allocate fresh ones through initSaveBuffers.
		clearedFlags = null;
		mapProgress = null;
		pickupFlags = null;
		actionTimer = 0;
		int length = visitedFlags.length;
		for (int i = 0; i < length; i++) {
			visitedFlags[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			items[i] = 0;
		}
		// The upgrade slot starts at level 1.
		items[UPGRADE_SLOT] = 1;
		for (int i = 0; i < 4; i++) {
			keyItems[i] = 127;
		}
		fadeLevel = 0;
		fadeDirection = 0;
		player.hitTimer = 0;
		pickupTimer = 0;
		loading = false;
	}

	/**
	 * Exchange sort by pixelY: after each outer pass the deepest remaining actor sits at index i,
	 * so actors lower on screen are drawn later and cover those behind. With at most 16 entries
	 * the quadratic cost is small.
	 */
	private void sortDrawList() {
		for (int i = drawCount - 1; i >= 0; i--) {
			for (int j = 0; j < i; j++) {
				if (drawList[j].pixelY > drawList[i].pixelY) {
					Actor temp = drawList[j];
					drawList[j] = drawList[i];
					drawList[i] = temp;
				}
			}
		}
	}

	/** Build the packed tile-collision bits from the current tile sheet rows. */
	private void buildTileBits() {
		int bit = 0;
		int rowIndex = 0;
		for (int row = 0; row < tileSheetRowCount; row++) {
			// tileSheetRows holds a kind only at the first row of each sheet, so rowIndex jumps by
			// that sheet's row count.
			int sheet = tileSheetRows[rowIndex];
			int mask = tileSolidMasks[sheet];
			for (int shift = 0; shift < tileCounts[sheet]; shift++) {
				// Slots are numbered in the same order loadMap numbers them, so entry bit gets the
				// flag of slot bit; a mask of 5 marks local tiles 0 and 2.
				tileSolid[bit] = (mask & 1 << shift) >> shift;
				bit++;
			}
			rowIndex += tileRows[sheet];
		}
	}

	/** Render the whole level map into the map buffer. */
	private void renderMap() {
		// The cache is made once, covering the screen with at least one spare tile on each axis,
		// and reused for every map.
		if (mapBuffer == null) {
			ResourceLoader.closeStreams();
			bufferTilesX = screenWidth / 12 + 1;
			if (screenWidth % 12 != 0) {
				bufferTilesX++;
			}
			bufferTilesY = screenHeight / 12 + 1;
			if (screenHeight % 12 != 0) {
				bufferTilesY++;
			}
			mapBuffer = Image.createImage(bufferTilesX * 12, bufferTilesY * 12);
			mapGraphics = mapBuffer.getGraphics();
		}
		// setMapTile writes each value back unchanged and redraws only cells inside the cached
		// window, so this refreshes the window for the new map.
		int index = 0;
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				setMapTile(x, y, mapTiles[index++]);
			}
		}
	}

	/** Loads a PNG, replaces its palette and recomputes the palette chunk CRC. */
	private Image loadPngWithCrc(int pngId, int paletteId) {
		byte[] png = ResourceLoader.loadData(pngId);
		byte[] palette = ResourceLoader.loadData(paletteId);
		// Offset 41 is the first palette byte when the palette chunk directly follows the 8-byte
		// PNG signature and the 25-byte header chunk, after its own length and type fields.
		int pos = 41;
		int src = 0;
		// The palette resource starts with a colour count and one more byte, then three bytes per
		// colour.
		int count = palette[src] * 3;
		src += 2;
		for (int k = 0; k < count; k++)
			png[pos++] = palette[src++];

		// The chunk CRC covers the 4-byte type plus the data, so start points at the type field;
		// with 16 colours, 48 bytes go to 41 to 88, the CRC covers 37 to 88 and is written at 89
		// to 92.
		count += 4;
		int start = pos - count;
		writeBigEndianInt(png, start + count, crc32(png, start, count));
		try {
			return Image.createImage(png, 0, png.length);
		} catch (Exception e) {
			// A decode failure returns null.
			return null;
		}
	}

	/**
	 * Stores value most significant byte first, as PNG requires for its CRC fields.
	 */
	private void writeBigEndianInt(byte[] buf, int off, int value) {
		buf[off + 3] = (byte) value;
		buf[off + 2] = (byte) (value >>> 8);
		buf[off + 1] = (byte) (value >>> 16);
		buf[off] = (byte) (value >>> 24);
	}

	/**
	 * Reflected CRC-32 table with polynomial 0xedb88320, the one PNG uses; built once by the
	 * static initialiser.
	 */
	private static int[] buildCrcTable() {
		int[] table = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) == 0)
					c >>>= 1;
				else
					c = 0xedb88320 ^ c >>> 1;
			}
			table[n] = c;
		}
		return table;
	}

	/**
	 * Starts from all ones and complements the result, giving the CRC-32 of len bytes from off.
	 */
	private int crc32(byte[] buf, int off, int len) {
		int crc = -1;
		while (len-- > 0) {
			int value = buf[off++] & 0xff;
			crc = crcTable[(crc ^ value) & 0xff] ^ crc >>> 8;
		}
		return ~crc;
	}

	/**
	 * Builds the table with a rotation recurrence instead of floating point: 402 / 32768 is close
	 * to 2 * pi / 512, so each step turns by 1/512 of a circle. Updating c1 from the old s1 and
	 * then s1 from the new c1 keeps the amplitude near 32768 over the whole turn.
	 */
	private void buildSineTable() {
		int s1 = 0;
		int c1 = 32768;

		sineValues = new int[512];
		for (int n = 0; n < 512; n++) {
			sineValues[n] = s1;
			c1 -= s1 * 402 >> 15;
			s1 += c1 * 402 >> 15;
		}
	}

	/**
	 * Masking with 0x1ff wraps any angle, negatives included, into 0 to 511; 128 steps make a
	 * quarter turn.
	 */
	public static int sinLookup(int angle) {
		return sineValues[angle & 0x1ff];
	}

	/**
	 * Reads the table a quarter turn (128 steps) behind the angle; drawing code pairs it with
	 * sinLookup of the same angle to place points around a circle.
	 */
	public static int cosLookup(int angle) {
		return sinLookup(angle - 128);
	}

	protected void releaseResources() {
		releaseSprites();
	}

	protected void onStart() {
	}

	protected void onHide() {
	}

	/**
	 * Only records the request; flushCommands carries it out.
	 */
	protected void requestPause() {
		pendingCommand = 2;
	}

	protected void onDestroy() {
	}

	/**
	 * Closes any open stream first, then treats a readable record 1 of store s as a save.
	 */
	private boolean hasSaveData() {
		Storage.close();
		if (Storage.openInput("s", 1) == null) {
			return false;
		}
		Storage.close();
		return true;
	}

	/**
	 * Fields are read in exactly the order saveGame writes them, so a change to one must be
	 * mirrored in the other. A failing read stops here and leaves the values read so far on top of
	 * the defaults from resetGameState.
	 */
	private void loadGame() {
		if (hasSaveData()) {
			Storage.close();
			try {
				DataInputStream stream = Storage.openInput("s", 1);
				// Single bytes come back unsigned through read(), while selectedItem, key items
				// and towerFloor use readByte, so 127 and negative values return unchanged.
				currentMap = stream.read();
				previousMap = currentMap;
				mapCell = stream.read();
				chapter = stream.read();
				storyFlag = stream.read();
				killCount = stream.readInt();
				chaseTimer = stream.readInt();
				recruitProgress = stream.readInt();
				selectedItem = stream.readByte();
				gold = stream.readInt();
				experience = stream.readInt();
				level = stream.read();
				magicLevel = stream.read();
				player.power = stream.read();
				player.health = stream.read();
				player.maxHealth = stream.read();
				stream.read(visitedFlags, 0, visitedFlags.length);
				for (int i = 0; i < 6; i++)
					items[i] = stream.read();

				for (int i = 0; i < 4; i++)
					keyItems[i] = stream.readByte();

				towerFloor = stream.readByte();
				lastTalk = stream.read();
				messageId = stream.read();
				int clearedLength = stream.readInt();
				clearedFlags = new byte[clearedLength];
				stream.read(clearedFlags, 0, clearedLength);
				int pickupLength = stream.readInt();
				pickupFlags = new byte[pickupLength];
				stream.read(pickupFlags, 0, pickupLength);
				// The map progress length is stored in one byte.
				int progressLength = stream.read();
				mapProgress = new byte[progressLength];
				stream.read(mapProgress, 0, progressLength);
				// On the start map the saved exit data is ignored and the player always appears at
				// 60, 60.
				if (currentMap == START_MAP) {
					positionPending = false;
					player.setPosition(60, 60);
					player.facing = 2;
				} else {
					// Elsewhere loadStep 13 places the player from the saved entrance or exit; the
					// edge data is read only for entryMode 0.
					positionPending = true;
					entryMode = stream.read();
					player.entranceId = stream.read();
					if (entryMode == 0) {
						exitSide = stream.read();
						exitOffsetX = stream.readInt();
						exitOffsetY = stream.readInt();
						player.facing = exitSide;
					}
				}
				Storage.close();
				return;
			} catch (Exception e) {
			}
		}
	}

	protected void onBackground() {
	}

	protected void onForeground() {
	}

	/**
	 * Writes the whole progress to record 1 of store s, in the order loadGame reads it.
	 * clearedFlags, pickupFlags and mapProgress must exist, which a map load guarantees before
	 * loadStep 14 calls it.
	 */
	private void saveGame() {
		Storage.close();
		DataOutputStream stream = Storage.openOutput("s", 1);
		try {
			stream.writeByte(currentMap);
			stream.writeByte(mapCell);
			stream.writeByte(chapter);
			stream.writeByte(storyFlag);
			stream.writeInt(killCount);
			stream.writeInt(chaseTimer);
			stream.writeInt(recruitProgress);
			stream.writeByte(selectedItem);
			stream.writeInt(gold);
			stream.writeInt(experience);
			stream.writeByte(level);
			stream.writeByte(magicLevel);
			stream.writeByte(player.power);
			// After a death, half the maximum health is stored so the reload does not start at
			// zero; a maximum of 17 stores 8.
			if (playerDied) {
				stream.writeByte(player.maxHealth >> 1);
			} else {
				stream.writeByte(player.health);
			}
			stream.writeByte(player.maxHealth);
			stream.write(visitedFlags, 0, visitedFlags.length);
			for (int i = 0; i < 6; i++)
				stream.writeByte(items[i]);

			for (int i = 0; i < 4; i++)
				stream.writeByte(keyItems[i]);

			stream.writeByte(towerFloor);
			stream.writeByte(lastTalk);
			stream.writeByte(messageId);
			stream.writeInt(clearedFlags.length);
			stream.write(clearedFlags, 0, clearedFlags.length);
			stream.writeInt(pickupFlags.length);
			stream.write(pickupFlags, 0, pickupFlags.length);
			// The map progress length goes out as one byte, matching the single read in loadGame.
			stream.writeByte(mapProgress.length);
			stream.write(mapProgress, 0, mapProgress.length);
			stream.writeByte(entryMode);
			stream.writeByte(player.entranceId);
			// Exit data is always written; it sits at the end, so loadGame may leave it unread.
			stream.writeByte(exitSide);
			stream.writeInt(exitOffsetX);
			stream.writeInt(exitOffsetY);
		} catch (Exception e) {
		}

		// Write errors are swallowed above; the stream is closed either way.
		Storage.close();
	}

	/**
	 * Removes the whole store; a failure, such as a missing store, is ignored.
	 */
	private void deleteSave() {
		try {
			RecordStore.deleteRecordStore("s");
		} catch (Exception e) {
		}
	}

	/**
	 * Called every frame with the elapsed milliseconds.
	 */
	public void updateFrame(int elapsed, int unused) {
		if (currentScreen != 1) {
			// Clamping to 150 ms keeps a long stall from moving actors too far in one step.
			if (elapsed > 150)
				elapsed = 150;
			frameAccum += elapsed;

			// The first frame at loadStep 18 drops the time accumulated while loading, and the
			// next also resets the base timing, so loading time never reaches the world.
			if (loadStep == 18) {
				frameAccum = 0;
				loadStep++;
			} else if (loadStep == 19) {
				loadStep = 0;
				resetTiming();
				frameAccum = 0;
			}
			// The world advances only in batches of at least 25 ms; smaller amounts wait in
			// frameAccum.
			if (frameAccum >= 25) {
				tintTimer -= frameAccum;
				if (keyPending) {
					runKeyAction();
				}
				// Music is chosen once per load and not from story flag 45: battle music (51 on
				// the sorcerer map), else by map 0, else by theme.
				if (musicPending && storyFlag < 45) {
					if (battleMode == 1) {
						if (currentMap == SORCERER_ID) {
							playMusic(51);
						} else {
							playMusic(50);
						}
					} else if (currentMap == 0) {
						playMusic(56);
					} else if (themeId == 1) {
						playMusic(57);
					} else if (themeId == 3) {
						playMusic(55);
					} else if (themeId == 0) {
						playMusic(54);
					} else {
						playMusic(52);
					}
					musicPending = false;
				}

				if (currentScreen == 2) {
					updateWorld(frameAccum);
					waveTick += frameAccum;
				} else if (currentScreen == 9) {
					// The ending fades in over 2040 ms, then magicCharge flips to 1 and the ending
					// text is drawn.
					if (magicCharge == 0) {
						fadeLevel += frameAccum;
						repaintFlag = true;
						if (fadeLevel >= 2040) {
							panelDirty = true;
							repaintFlag = false;
							fadeLevel = 0;
							fadeDirection = 0;
							magicCharge = 1;
						}
					}
				} else if (currentScreen == 8) {
					// Entering a battle the wipe grows, returning it shrinks; drawTransitionBars
					// acts at either end.
					if (battleMode == 0) {
						transitionProgress += frameAccum;
					} else {
						transitionProgress -= frameAccum;
					}
					repaintFlag = true;
				}
				if (releasePending) {
					handleKeyRelease();
				}
				animTick += frameAccum;
				frameAccum = 0;
			}
		} else {
			// While the loading screen is up, each frame runs exactly one loading step.
			runLoadingStep();
		}
	}

	/**
	 * Called by drawTransitionBars once the wipe covers the screen: records the touched enemy and
	 * its position, then reloads into the arena.
	 */
	public void startEncounter(int id) {
		encounterId = id;
		int slot = findEnemyIndex(id);
		// The stored position lets loadMap return the enemy there after the battle through
		// hasEncounter.
		encounterX = enemies[slot].fixedX;
		encounterY = enemies[slot].fixedY;
		battleMode = 1;
		repaintFlag = true;
		battleMap = encounterId + chapter;
		// The modulo by 1 leaves 0, so the arena depends only on themeId: 2 gives 25, 3 gives 26,
		// 1 gives 27, 4 gives 29 and any other 28.
		if (themeId == 2) {
			battleMap %= 1;
			battleMap += 25;
		} else if (themeId == 3) {
			battleMap %= 1;
			battleMap += 26;
		} else if (themeId == 1) {
			battleMap %= 1;
			battleMap += 27;
		} else if (themeId == 4) {
			battleMap %= 1;
			battleMap += 29;
		} else {
			battleMap %= 1;
			battleMap += 28;
		}
		// positionPending false keeps loadStep 13 from moving the player.
		positionPending = false;
		setScreen(2);
	}

	/**
	 * Linear search of the live enemies by id; -1 when absent.
	 */
	private int findEnemyIndex(int id) {
		for (int k = 0; k < enemyCount; k++) {
			if (enemies[k].id == id)
				return k;
		}
		return -1;
	}

	/**
	 * Frees cached resources and releases every NPC and enemy, nulling the slots so the next map
	 * creates new actors.
	 */
	private void releaseSprites() {
		ResourceLoader.closeStreams();
		releaseArray(npcs);
		releaseArray(enemies);
	}

	private void releaseArray(Actor[] arr) {
		int length = arr.length;
		for (int i = 0; i < length; i++) {
			if (arr[i] != null) {
				arr[i].release();
				arr[i] = null;
			}
		}
	}

	/**
	 * One step of a map load, chosen by loadStep. Steps run in numeric order, one per frame,
	 * whatever their order below: sprites and player first, new game and save at 4, the map at 9,
	 * its regions at 10, draw list and marker at 11 and 12, placement at 13, autosave at 14, the
	 * tile cache at 15 and completion at 16.
	 */
	private void runMapLoadStep() {
		if (loadStep == 1) {
			releaseSprites();
			Projectiles.reset(1);
			triggersPending = true;
			activeNpc = -1;
			// The combined tile sheet is made once; loadMap redraws only rows whose sheet changes.
			if (tileSheet == null) {
				tileSheet = Image.createImage(72, 120);
			}
		} else if (loadStep == 2) {
			loadSprite(Actor.spriteForKind[13]);
		} else if (loadStep == 3) {
			// The player actor survives between loads; only its state is reset below.
			if (player == null) {
				int spriteId = Actor.spriteForKind[13];
				player = new Actor(0, 0, spriteImages[spriteId]);
			}
			player.stop();
			transitionProgress = 0;
			player.popupTimer = -500;
			player.moveTimer = 0;
			player.heldItem = 127;
			triggerDelay = 0;
			effectTimer = 0;
			pulseTimer = 0;
			// A load starts the spell charge at the base for the magic level; level 3 gives 2400.
			magicCharge = 8000 * magicLevel / 10;
			victoryTimer = 0;
			healTimer = 0;
			// A chase that had started counts as finished after any load.
			if (chaseTimer >= 1) {
				chaseTimer = 1500;
			}
			// On map 31 either the recruit wait is marked complete or input is held for 3 seconds.
			if (currentMap == 31) {
				if (recruitProgress > 0) {
					recruitProgress = 3000;
				} else {
					setActionTimer(3000);
				}
			}
			if (currentMap == SORCERER_ID && storyFlag == 38) {
				setActionTimer(2000);
				triggerDelay = 2000;
			}
		} else if (loadStep == 4 && !gameReady) {
			player.resetActions();
			resetGameState();
			loadGame();
		} else if (loadStep == 5 && shadowImage == null) {
			shadowImage = ResourceLoader.loadImage(4);
		} else if (loadStep == 9) {
			try {
				resetParticles();
				battleEnemyCount = 0;
				needsRefresh = false;
				musicPending = true;
				// Exploring loads the map itself and picks the wipe colours for its theme; a
				// battle loads the arena and spawns the script at player.scriptIndex.
				if (battleMode == 0) {
					loadMap(currentMap);
					fadeColorTop = -4611926;
					fadeColorStep = 1313290;
					if (themeId == 3) {
						fadeColorTop = -2960736;
						fadeColorStep = 659200;
					} else if (themeId == 1) {
						fadeColorTop = -6569111;
						fadeColorStep = 657920;
					} else if (themeId == 4) {
						fadeColorTop = -9844526;
						fadeColorStep = 5120;
					} else if (themeId == 0) {
						fadeColorTop = -8535191;
						fadeColorStep = 1313280;
					}
				} else {
					loadMap(battleMap);
					runScript(player.scriptIndex);
					enterArena();
					if (currentMap == SORCERER_ID) {
						// On the sorcerer arena the bottom-centre tile is set to 2, the same value
						// applyRegionTiles fills closed regions with.
						mapTiles[(mapHeight - 1) * mapWidth + (mapWidth >> 1)] = 2;
					}
					// Exploring leaves battleEnemyCount at 0, which holds the spell charge at its
					// base.
					battleEnemyCount = enemyCount;
				}
			} catch (IOException e) {
			}
			hasEncounter = false;
		} else if (loadStep == 10) {
			// Map indexes beyond the world cell list are not recorded as visited.
			if (currentMap < visitedFlags.length) {
				visitedFlags[currentMap] = 1;
			}
			// Regions are closed in mapTiles now, before step 15 copies the map into the tile
			// cache.
			applyRegionTiles();
		} else if (loadStep == 6) {
			if (itemSheet == null) {
				itemSheet = ResourceLoader.loadImage(14);
			}
			if (townImage == null) {
				townImage = ResourceLoader.loadImage(34);
				bossImage = ResourceLoader.loadImage(35);
			}
		} else if (loadStep == 15) {
			renderMap();
		} else if (loadStep == 11) {
			collectVisible();
		} else if (loadStep == 12) {
			findQuestMarker();
		} else if (loadStep == 7 && iconSheet == null) {
			iconSheet = ResourceLoader.loadImage(15);
		} else if (loadStep == 8 && statSheet == null) {
			statSheet = ResourceLoader.loadImage(30);
			deathSprite = ResourceLoader.loadImage(32);
		} else if (loadStep == 13) {
			// Placement needs the exit and entrance records read at step 9.
			if (battleMode == 0 && positionPending) {
				placeFromExits();
			}
		} else if (loadStep == 14) {
			// From story flag 45 the save is deleted and menu entry 8 disabled; before that every
			// map load autosaves.
			if (storyFlag >= 45) {
				Storage.setMenuEnabled(8, 0);
				deleteSave();
			} else {
				saveGame();
			}
		} else if (loadStep == 16) {
			ResourceLoader.closeStreams();
			// A battle switches straight to the wipe at full cover; since currentScreen is no
			// longer 1, runLoadingStep is not called again on this path.
			if (battleMode == 1) {
				transitionProgress = 700;
				currentScreen = 8;
			}
			playerDied = false;
			gameReady = true;
		}
	}

	/** Spawns the enemy groups listed in the battle script at the given index. */
	private void runScript(int index) {
		int pos = index;
		// With a length of 3 at index, the gold byte is at index + 4 and the entry count at index
		// + 5.
		int count = scriptData[pos++] & 0xff;
		int end = pos + count;
		pendingGold = scriptData[end++] & 0xff;
		int entries = scriptData[end++];
		// Experience restarts at zero and is added per spawned enemy by spawnEnemies.
		pendingXp = 0;
		int slot = 0;
		for (; entries > 0; entries--) {
			// Each entry passes its two bytes together with the next enemy slot.
			spawnEnemies(slot, index, scriptData[end++], scriptData[end++]);
			slot++;
		}
	}

	/**
	 * One frame of the loading screen. Message, shop and result screens need one step that opens
	 * the text panel and jumps loadStep to 16, so the increment below reaches 17 and the screen
	 * appears on the next call. The menu is built over steps 1 to 4; every other target runs the
	 * full map load in runMapLoadStep.
	 */
	private void runLoadingStep() {
		loading = true;
		if (nextScreen != 4 && nextScreen != 6 && nextScreen != 7) {
			if (nextScreen == 9) {
				if (loadStep == 1) {
					menuScroll = 0;
					// The ending panel fills four fifths of the height, centred, with the kill
					// count formatted into its text.
					int panelH = (screenHeight << 2) / 5;
					ListOverlay.showPanel(0, screenHeight - panelH >> 1, screenWidth, panelH, 0, 1, -1);
					ListOverlay.setBody(ResourceLoader.getFormattedString(125, new String[] { "" + killCount }));
					// fadeDirection 1 and magicCharge 0 start the 2040 ms ending fade counted in
					// updateFrame.
					fadeDirection = 1;
					fadeLevel = 0;
					magicCharge = 0;
					loadStep = 16;
				}
			} else if (nextScreen == 3) {
				if (loadStep == 1) {
					layoutMenu();
				} else if (loadStep == 2) {
					prepareMenuWidth();
				}
				if (loadStep == 3) {
					buildInfoLines();
				} else if (loadStep == 4) {
					buildInventoryLines();
					loadStep = 16;
				}
			} else if (nextScreen == 5) {
				// Clearing loading here means onShow will not ask for music again while the result
				// panel is up.
				suppressInput = false;
				loading = false;
				if (loadStep == 1) {
					showBattleResult();
					loadStep = 16;
				}
			} else {
				runMapLoadStep();
			}
		} else if (loadStep == 1) {
			showInfoPanel(ResourceLoader.getFormattedString(messageId, messageArgs));
			loadStep = 16;
		}
		// Runs a collection after every step, so buffers dropped by one step are freed before the
		// next allocates.
		System.gc();
		// Step 17 shows the target screen; updateFrame then uses steps 18 and 19 to drop the
		// loading time.
		if (loadStep == 17) {
			repaintFlag = true;
			currentScreen = nextScreen;
		}
		loadStep++;
	}

	/**
	 * Starts loading the given screen. A request made while already loading is ignored, so the
	 * first target wins. The panel mode is reset, which is why callers wanting mode 1 set it after
	 * calling.
	 */
	private void setScreen(int kind) {
		if (currentScreen != 1) {
			previousScreen = currentScreen;
			currentScreen = 1;
			nextScreen = kind;
			loadStep = 0;
			ListOverlay.savedAlign = 0;
		}
	}

	/** Blends the colour towards blue while the magic bar is full. */
	private int tintColor(int normal, int shaded) {
		// Only when the charge is full and the selected slot holds an item.
		if (magicCharge >= 8000 && items[selectedItem] != 0) {
			// phase - 8000 is the position within a 1024 ms cycle, capped at 400, so mix falls
			// from 400 to 0 over the first 400 ms and stays 0 for the rest.
			int phase = 8000 + (magicCharge - 8000 & 0x3ff);
			if (phase > 8400)
				phase = 8400;
			int mix = 8400 - phase;
			int inv = 400 - mix;
			// Each channel blends shaded towards (200, 200, 255) by mix / 400; with mix 300 the
			// red channel becomes red / 4 + 150.
			return (shaded >> 16 & 0xff) * inv / 400 + mix * 200 / 400 << 16
					| ((shaded & 0xff00) >> 8) * inv / 400 + mix * 200 / 400 << 8
					| (shaded & 0xff) * inv / 400 + mix * 255 / 400;
		}
		// Otherwise the normal colour is used unchanged.
		return normal;
	}

	/**
	 * Draws the spell charge as a vertical bar right of the HUD box; paintFrame shows it only in
	 * battle with an item selected.
	 */
	private void drawChargeBar(Graphics g) {
		int barX = (screenWidth >> 5) + 19;
		int barY = screenHeight >> 5;
		int barW = screenHeight / 42;
		// The shown charge is clamped between the magic-level base and 8000, so the dip below the
		// base after a cast does not show.
		int charge = magicCharge;
		if (charge > 8000)
			charge = 8000;
		else {
			int minCharge = 8000 * magicLevel / 10;
			if (charge < minCharge)
				charge = minCharge;
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.drawRect(barX, barY, barW + 3, 19);
		g.setColor(-1);
		g.drawRect(barX + 1, barY + 1, barW + 2 - 1, 17);

		g.setColor(tintColor(-12993537, -14090241));
		int fillX = barX + 2;
		int fillW = barW;
		// The fill maps 0 to 8000 onto 16 pixels from the bottom; 4000 gives 8.
		int fillH = charge * 16 / 8000;
		int fillY = barY + 20 - 2 - fillH;
		g.fillRect(fillX, fillY, fillW, fillH);
		g.setColor(-7904196);
		// The part above the fill is painted in the empty colour.
		g.fillRect(fillX, barY + 2, fillW, fillY - (barY + 2));
	}

	/**
	 * Restarts playback only when the track changes; background tracks get -1 as the count,
	 * one-shot sounds elsewhere use 1.
	 */
	private void playMusic(int track) {
		if (musicTrack != track) {
			soundPlayer.stop();
			soundPlayer.play(track, -1);
			musicTrack = track;
		}
	}

	/**
	 * One world tick of delta milliseconds. Timers and animations advance first, then every actor,
	 * then at most one player event is handled in priority order: map change, end reached, pending
	 * message, new pickup, and otherwise combat, triggers, scripted story steps, NPC range and map
	 * exits.
	 */
	private void updateWorld(int delta) {
		updateAnimEntries(delta);
		if (fadeDirection == 0) {
			fadeLevel -= delta;
		} else {
			fadeLevel += delta;
		}
		// While storyFlag is at the chapter's end value this runs every tick, and advanceChapterStage
		// moves the chapter sequence on as its stages allow.
		if (storyFlag >= chapterTable[chapter * 4]) {
			advanceChapterStage();
		}
		healTimer -= delta;
		// A running chase counts up to 1500; at that moment the draw list is rebuilt so the
		// chasing NPC can leave it.
		if (chaseTimer >= 1 && chaseTimer < 1500) {
			chaseTimer += delta;
			if (chaseTimer >= 1500) {
				collectVisible();
			}
		}
		if (currentMap == 31) {
			recruitProgress += delta;
		}
		actionTimer -= delta;
		effectTimer -= delta;
		triggerDelay -= frameAccum;
		// When the victory pause ends the battle is marked won once; -1 stops it firing again.
		if (victoryTimer > 0) {
			victoryTimer -= delta;
			if (victoryTimer <= 0) {
				markDefeated();
				victoryTimer = -1;
			}
		}
		// When the lift ends, the story or map progress advances if the pickup asks for it, the
		// message opens and the pickup is marked taken on this map.
		if (pickupTimer > 0) {
			pickupTimer -= delta;
			if (pickupTimer <= 0) {
				if (pickupData[player.heldItem * 6 + 3] == 1) {
					if (pickupData[player.heldItem * 6 + 4] == 1) {
						advanceStory(false);
					} else {
						advanceStory(true);
					}
				}
				setScreen(4);
				pickupFlags[currentMap * 6 + player.heldItem] = 127;
				player.heldItem = 127;
			}
		}
		pulseTimer -= delta;
		// Update flags of all NPCs and enemies are cleared before any actor updates this tick.
		for (int n = 0; n < enemyCount; n++) {
			enemies[n].updated = false;
		}
		for (int n = 0; n < npcCount; n++) {
			npcs[n].updated = false;
		}
		player.update(delta, mapTiles);
		for (int n = 0; n < enemyCount; n++) {
			enemies[n].update(delta, mapTiles);
		}
		for (int n = 0; n < npcCount; n++) {
			npcs[n].update(delta, mapTiles);
		}
		// Projectiles move only in battles and during the scripted shots of story flags 40 and 29.
		if (battleMode == 1 || storyFlag == 40 || storyFlag == 29) {
			Projectiles.update(delta);
			// At flag 40 the shot fired by advanceStory toward 54, 60 advances the story once it
			// reaches y 60, and state 2 hides it.
			if (storyFlag == 40) {
				Actor first = enemies[0];
				int slot = first.projectileIds[first.projectileIndex];
				if (Projectiles.posY[slot] >= 60) {
					advanceStory(true);
					Projectiles.state[slot] = 2;
				}
			}
			for (int n = 0; n < particleCount; n++) {
				particleTimers[n] -= delta;
			}
		}
		// The charge grows every tick, but outside battles it is held at the base, 8000 *
		// magicLevel / 10.
		magicCharge += delta;
		if (battleEnemyCount == 0) {
			magicCharge = 8000 * magicLevel / 10;
		}
		sortDrawList();
		// Only one player event is handled per tick; the others wait for later ticks.
		if (player.changeMap) {
			// An entrance was used: load its target map and place the player at the matching
			// entrance.
			currentMap = player.targetMap;
			entranceTarget = player.entranceId;
			entryMode = 1;
			positionPending = true;
			setScreen(2);
			player.changeMap = false;
		} else if (player.reachedEnd) {
			messageId = 119;
			messageArgs = null;
			setScreen(4);
			player.reachedEnd = false;
		} else if (player.pendingMessage != -1) {
			messageId = player.pendingMessage;
			if (currentMap == START_MAP) {
				lastTalk = messageId;
			}
			messageArgs = null;
			setScreen(4);
			player.pendingMessage = -1;
		} else if (player.heldItem != 127 && pickupTimer <= 0) {
			byte kind = pickupData[player.heldItem * 6 + 2];
			messageArgs = null;
			int keyItem = 127;
			int gain = 0;
			switch (kind) {
			case 0:
				messageId = 31;
				items[0] = 1;
				break;
			case 1:
				messageId = 78;
				items[1] = 1;
				break;
			case 2:
				messageId = 65;
				items[2] = 1;
				break;
			case 3:
				messageId = 32;
				// Each potion pickup adds one and selects potions if the current slot is empty.
				items[POTION_SLOT]++;
				if (items[selectedItem] == 0) {
					selectedItem = POTION_SLOT;
				}
				break;
			case 4:
				messageId = 123;
				items[5] = 1;
				break;
			// Kinds 5 to 12 give key items 2 to 9, stored in the first free key slot; with all
			// four slots full the item is not stored.
			case 5:
				messageId = 56;
				keyItem = 2;
				break;
			case 6:
				messageId = 67;
				keyItem = 3;
				break;
			case 7:
				messageId = 70;
				keyItem = 4;
				break;
			case 8:
				messageId = 89;
				keyItem = 5;
				break;
			case 9:
				messageId = 96;
				keyItem = 6;
				break;
			case 10:
				messageId = 62;
				keyItem = 7;
				break;
			case 11:
				messageId = 72;
				keyItem = 8;
				break;
			case 12:
				messageId = 104;
				keyItem = 9;
				break;
			// Kinds 13 to 16 are gold; the message then shows the amount instead.
			case 13:
			case 16:
				gain = 10;
				break;
			case 14:
				gain = 30;
				break;
			case 15:
				gain = 100;
				break;
			default:
				break;
			}
			if (keyItem != 127) {
				for (int i = 0; i < 4; i++) {
					if (keyItems[i] == 127) {
						keyItems[i] = (byte) keyItem;
						break;
					}
				}
			}
			if (gain > 0) {
				String[] gainText = { "" + gain };
				messageId = 118;
				messageArgs = gainText;
				gold += gain;
			}
			pickupTimer = 1000;
			setActionTimer(1000);
		} else {
			// With touchedEnemy set, exploring starts the battle wipe; in the arena the same
			// branch handles defeat and victory.
			if (player.touchedEnemy != -1) {
				if (battleMode == 0) {
					currentScreen = 8;
				} else if (!player.isAlive()) {
					if (!playerDied) {
						// A potion is used automatically on defeat, healing half the maximum.
						if (items[POTION_SLOT] != 0) {
							player.heal(player.maxHealth >> 1);
							items[POTION_SLOT]--;
							player.hitTimer = 0;
						} else {
							// Without potions, a sound plays when hitTimer is exactly 2000 and
							// death follows once it runs out.
							if (player.hitTimer == 2000) {
								sound.play(59, 1);
							}
							if (player.hitTimer <= 0) {
								onPlayerDeath();
							}
						}
					}
				} else if (battleEnemyCount == 0 && victoryTimer == 0) {
					victoryTimer = 2000;
					setActionTimer(2000);
					sound.play(49, 1);
					loading = false;
				}
			} else {
				// Triggers wait until a counter change has set triggersPending and triggerDelay
				// has run out.
				if (triggersPending && triggerDelay <= 0) {
					checkTriggers();
				}
				// Story flag 27 sends the player to the sorcerer map: the flag advances, group 0
				// there is reset, the tower floor rises and entrance 0 is used.
				if (storyFlag == 27) {
					advanceStory(true);
					clearedFlags[clearedIndex(0, SORCERER_ID, chapter)] = 0;
					towerFloor++;
					player.entranceId = 0;
					player.changeMap = true;
					player.targetMap = SORCERER_ID;
				} else if (storyFlag == 29) {
					player.chargeTimer = 0;
					if (actionTimer <= 0) {
						setActionTimer(16777215);
					}
					if (!player.isAlive() && player.hitTimer <= 0) {
						actionTimer = 0;
						advanceStory(true);
						returnFromEncounter();
					}
				}
				int found = 0;
				if (chapterStage == 0) {
					for (int n = 0; n < npcCount; n++) {
						// 18 << 16 is 1179648, so NPCs within 18 pixels on both axes of the 16.16
						// positions are in range.
						if (Math.abs(player.fixedX - npcs[n].fixedX) <= 1179648
								&& Math.abs(player.fixedY - npcs[n].fixedY) <= 1179648) {
							byte count = npcScripts[n][0];
							byte start = npcScripts[n][1 + count * 3 + 0];
							byte end = npcScripts[n][1 + count * 3 + 1];
							// An NPC can be talked to only inside its visibility flags, kind 10
							// only after the recruit wait, and kinds 13 and 14 never.
							if (storyFlag >= start && storyFlag < end
									&& (npcs[n].kind != 10 || recruitProgress >= 3000)
									&& npcs[n].kind != 13 && npcs[n].kind != 14) {
								activeNpc = n;
								found = 1;
								break;
							}
						}
					}
				}
				if (found == 0) {
					activeNpc = -1;
				}
			}
			// Exits are checked only when no higher-priority event happened this tick.
			handleExit();
		}
	}

	/**
	 * Moves the chapter change on one stage; called every tick while storyFlag is at the chapter
	 * end. Stages 2 and 5 are waits that paintFrame ends when the fade completes, so nothing
	 * happens for them here.
	 */
	private void advanceChapterStage() {
		switch (chapterStage) {
		case 0:
			// Stage 0 plays the chapter jingle once and records it as the current track so
			// playMusic does not replace it, then falls into stage 1.
			sound.stop();
			loading = false;
			soundPlayer.play(53, 1);
			musicTrack = 53;
			// falls through
		case 1:
			fadeDirection = 1;
			fadeLevel = 0;
			chapterStage = 2;
			currentScreen = 2;
			break;
		case 3:
			messageId = 57;
			// Chapter 4 uses a different message.
			if (chapter == 4) {
				messageId = 98;
			}
			messageArgs = null;
			setScreen(4);
			fadeLevel = 0;
			fadeDirection = 0;
			chapterStage = 4;
			break;
		case 4:
			player.health = player.maxHealth;
			// Stage 4 heals, reloads on the chapter's start map and starts fully dark so the new
			// map fades in; the position is set directly, so positionPending stays false.
			currentMap = chapterTable[chapter * 4 + 1];
			positionPending = false;
			setScreen(2);
			// Tile column 5 gives x 5 * 12 + 6 = 66, the centre of the tile; y is the bottom edge
			// of the given row.
			player.setPosition(chapterTable[chapter * 4 + 2] * 12 + 6, chapterTable[chapter * 4 + 3] * 12 + 12);
			chapterStage = 5;
			fadeLevel = 2048;
			break;
		case 6:
			// Stage 6 raises the chapter and shows its number, 1-based, in a short panel; mode 1
			// is set after setScreen because setScreen resets it.
			chapter++;
			messageId = 121;
			messageArgs = new String[] { "" + (chapter + 1) };
			shortPanel = true;
			setScreen(4);
			ListOverlay.savedAlign = 1;
			chapterStage = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Fires at most one trigger, the first whose value equals its counter. That counter is
	 * advanced, so the same trigger cannot fire again, and advanceStory sets triggersPending so a
	 * trigger for the new value can follow. A trigger (5, m, 0) fires at storyFlag 5, moves it to
	 * 6 and shows message m.
	 */
	private void checkTriggers() {
		triggersPending = false;
		int count = triggerBytes.length / 3;
		int offset = 0;
		int idx = 0;
		while (idx < count) {
			boolean isStory = true;
			if (triggerBytes[offset + 2] == 1) {
				isStory = false;
			}
			if (isStory && triggerBytes[offset + 0] == storyFlag
					|| !isStory && triggerBytes[offset + 0] == mapProgress[currentMap]) {
				if (isStory) {
					advanceStory(true);
				} else {
					advanceStory(false);
				}
				messageId = triggerBytes[offset + 1] & 0xff;
				lastTalk = messageId;
				messageArgs = null;
				setScreen(4);
				break;
			}
			offset += 3;
			idx++;
		}
	}

	/**
	 * Rebuilds the draw list: the player first, NPCs inside their visibility flags, then every
	 * enemy. Static because advanceStory calls it.
	 */
	private static void collectVisible() {
		for (int i = 0; i < MAX_DRAWABLES; i++) {
			drawList[i] = null;
		}
		drawList[0] = player;
		drawCount = 1;
		for (int i = 0; i < npcCount; i++) {
			byte count = npcScripts[i][0];
			byte start = npcScripts[i][1 + count * 3 + 0];
			byte end = npcScripts[i][1 + count * 3 + 1];
			// An NPC of kind 12 stays listed past its end flag while a chase is running.
			if (storyFlag >= start && (storyFlag < end || npcs[i].kind == 12 && chaseTimer < 1500)) {
				drawList[drawCount] = npcs[i];
				drawCount++;
			}
		}
		for (int i = 0; i < enemyCount; i++) {
			drawList[drawCount] = enemies[i];
			drawCount++;
		}
	}

	protected void loadSplash() {
		splashImage = ResourceLoader.loadImage(31);
	}

	protected void onResize() {
	}

	/**
	 * Keeps the splash up for two seconds from the first call or until a key is pressed, returns
	 * false once to end it, and resets so a later splash starts fresh.
	 */
	protected boolean updateSplash(int elapsed, int time) {
		boolean result = true;
		if (splashState == -1) {
			splashDeadline = time + 2000;
			splashState = 0;
		}
		if (splashState == 0 && (splashDeadline < time || splashSkipped)) {
			splashState = -1;
			result = false;
			splashSkipped = false;
			// Setting 9 of 0 means sound is on, as in syncSound.
			if (Storage.getSetting(9) == 0) {
				sound.play(36, 1);
			}
		}
		return result;
	}

	/**
	 * Draws only while the splash is active: a white screen with the image centred.
	 */
	protected void paintSplash(Graphics g) {
		if (splashState == 0) {
			g.setClip(0, 0, GameMIDlet.displayWidth, GameMIDlet.displayHeight);
			g.setColor(-1);
			g.fillRect(0, 0, GameMIDlet.displayWidth, GameMIDlet.displayHeight);
			if (splashImage != null) {
				g.drawImage(splashImage, GameMIDlet.displayWidth >> 1, GameMIDlet.displayHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	protected void syncSound() {
		boolean on = false;
		if (Storage.getSetting(9) == 0) {
			on = true;
		}
		sound.setEnabled(on);
	}

	/**
	 * Buckets a 16.16 offset by its larger axis: 0 within 12 pixels (786432 is 12 << 16), 1 within
	 * 24, else 2.
	 */
	public static int classifyDistance(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		if (absX <= 786432 && absY <= 786432) {
			return 0;
		}
		if (absX <= 1572864 && absY <= 1572864) {
			return 1;
		}
		return 2;
	}

	/**
	 * Runs when the game screen is shown, including the return from a menu. Input state is cleared
	 * and the back command added again. Setting 16 of 0 discards the save and starts again;
	 * otherwise an open text panel is reopened with its geometry and text and scrolled back to
	 * menuScroll.
	 */
	public void onShow() {
		pendingCommand = 0;
		keyReady = true;
		keyPending = false;
		releasePending = false;
		keysHeld = 0;
		canvas.addCommand(pauseCommand, menuIcon);
		Storage.setSetting(15, 0);
		repaintFlag = true;
		if (Storage.getSetting(16) == 0) {
			Storage.setMenuEnabled(8, 1);
			deleteSave();
			gameReady = false;
			resetToTown();
		} else {
			if (ListOverlay.active) {
				panelDirty = true;
				ListOverlay.showPanel(ListOverlay.savedX, ListOverlay.savedY, ListOverlay.savedWidth,
						ListOverlay.savedHeight, ListOverlay.savedBgColor,
						ListOverlay.savedAlign, ListOverlay.savedColor);
				ListOverlay.setBody(ListOverlay.lastText);
				for (int n = 0; n < menuScroll; n++) {
					ListOverlay.scroll(1);
				}
			}
			if (!gameReady) {
				resetToTown();
			}
		}
		sound.stop();
		// If a load was in progress, music is asked for again.
		if (loading) {
			musicPending = true;
		}
		musicTrack = -65535;
	}

	/**
	 * Pauses: stops the player unless loading, silences sound, removes the back command and shows
	 * menu 2.
	 */
	private void showPauseMenu() {
		if (currentScreen != 1) {
			player.stop();
		}
		sound.stop();
		canvas.removeCommand(pauseCommand);
		menus.show(Menus.PAUSE);
	}

	/**
	 * Carries out the request stored by requestPause or onCommand, then clears it.
	 */
	public void flushCommands() {
		if (pendingCommand == 1) {
			canvas.removeCommand(pauseCommand);
			menus.show(Menus.MAIN);
		} else if (pendingCommand == 2) {
			showPauseMenu();
		}
		pendingCommand = 0;
	}

	/**
	 * Draws the current tab, an up arrow when scrolled and a down arrow while more rows remain.
	 */
	private void paintMenu(Graphics g) {
		paintMenuLines(g);
		if (menuScroll > 0) {
			ListOverlay.drawUpArrow(g, screenWidth - 8 >> 1, menuY + 2, true);
		}
		if (!scrollAtEnd) {
			int y = menuY + menuHeight - 2;
			ListOverlay.drawDownArrow(g, screenWidth - 8 >> 1, y - 8, false);
		}
	}

	private void paintMenuLines(Graphics g) {
		// Title height is every title line but the last plus 8/7 of one; two lines of 14 pixels
		// give 14 + 16 = 30.
		int titleH = (menuLines[menuTab].length - 1) * boldLineHeight + (boldLineHeight << 3) / 7;
		int titleY = menuY + 4 + 8;
		int listY = titleY + titleH + 2;
		int listH = menuY + menuHeight - 4 - 8 - listY;
		int listX = menuX + 6;
		// Tab content is clipped to the list area below the title.
		g.setClip(listX, listY, textWidth, listH);
		if (menuTab == 0) {
			paintStats(listX, listY, textWidth, listH, g);
		} else if (menuTab == 1) {
			paintInventory(listX, listY, textWidth, listH, g);
		} else {
			paintWorldMap(listX, listY, textWidth, listH, true, g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int maxW = 0;
		g.setFont(boldFont);
		g.setColor(-12505831);
		int count = menuLines[menuTab].length;
		for (int row = 0; row < count; row++) {
			String line = menuLines[menuTab][row];
			int lw = boldFont.stringWidth(line);
			if (lw > maxW) {
				maxW = lw;
			}
			g.drawString(line, screenWidth - lw >> 1, titleY + boldLineHeight * row, Graphics.LEFT | Graphics.TOP);
		}
		// The arrows beside the title come from statSheet at x 279 and wobble outward by (animTick
		// & 511) * 10 >> 10, 0 to 4 pixels.
		int arrowX = (screenWidth - maxW >> 1) - 15;
		int arrowY = titleY + (titleH >> 1) - 3;
		int wobble = (animTick & 0x1ff) * 10 >> 10;
		int leftX = arrowX - wobble;
		g.setClip(leftX, arrowY, 10, 6);
		g.drawImage(statSheet, leftX - 279, arrowY, Graphics.LEFT | Graphics.TOP);
		int rightX = (screenWidth + maxW >> 1) + 5 + wobble;
		g.setClip(rightX, arrowY, 10, 6);
		// The right arrow uses the row 6 pixels lower in the sheet.
		g.drawImage(statSheet, rightX - 279, arrowY - 6, Graphics.LEFT | Graphics.TOP);
	}

	/** Inventory tab: item slots followed by the gold line. */
	private void paintInventory(int x, int y, int w, int h, Graphics g) {
		visibleLines = h / lineHeight;
		int rowPad = (lineHeight << 1) / 5;
		scrollAtEnd = false;
		// Content is two 21-pixel slot rows, padding and the text rows; it scrolls in 21-pixel
		// steps.
		int contentH = 42 + rowPad + inventoryLineCount * lineHeight + 1;
		if (contentH <= h) {
			scrollAtEnd = true;
			menuScroll = 0;
		} else if (contentH - menuScroll * 21 < h) {
			menuScroll = Math.abs(contentH - h);
			menuScroll /= 21;
			if (contentH - menuScroll * 21 >= h) {
				menuScroll++;
			}
			scrollAtEnd = true;
		}
		paintItemSlots(x, y, w, h, menuScroll * 21 - 1, 21, g);
		int rowY = y - menuScroll * 21 + 1 + (42 + rowPad);
		int firstRow = rowY;
		for (int r = 0; r < inventoryLineCount; r++) {
			// Row backgrounds use the colour left set by paintItemSlots.
			g.fillRect(x, rowY - rowPad, w, lineHeight + (rowPad << 1));
			rowY += lineHeight;
		}
		int textY = firstRow;
		g.setColor(-1);
		// A margin of about 3.4 percent of the screen width plus 4, half on each side; 240 pixels
		// give 12.
		int colW = (screenWidth * 2234 >> 16) + 4;
		int colX = x + (colW >> 1);
		int colRight = w - colW;
		for (int r = 0; r < inventoryLineCount; r++) {
			drawInfoRow(inventoryLabels[r], inventoryValues[r], inventoryExtras[r], g, colX, colRight, textY);
			textY += lineHeight;
		}
	}

	/**
	 * Draws six item slots, four on the first row and slots 4 and 5 starting a second row,
	 * followed by four key item slots on that row.
	 */
	private void paintItemSlots(int x, int y, int w, int h, int offsetY, int rowH, Graphics g) {
		int slotW = (w - 86) / 6;
		int slotY = y - offsetY;
		g.setClip(x, y, w, h);
		int slotX = x + 1;
		int cursorX = slotX;
		for (int s = 0; s < 6; s++) {
			// Only the first four slots set this background; later slots keep the colour set at
			// the end of the previous pass.
			if (s < 4) {
				g.setColor(-3563675);
			} else if (s == 4) {
				cursorX = slotX;
				slotY += rowH;
			}
			g.clipRect(cursorX - 1, slotY - 1, 20, 20);
			// A selected slot that holds an item gets a white frame and a highlight fill.
			if (s == selectedItem && items[s] != 0) {
				g.setColor(-1);
				g.drawRect(cursorX - 1, slotY - 1, 19, 19);
				g.setColor(-8960);
			}
			g.fillRect(cursorX, slotY, 18, 18);
			if (items[s] != 0) {
				int iy = slotY + 1;
				int ix = cursorX + 1;
				g.clipRect(ix, iy, 16, 16);
				// Item icons are 16-pixel columns of itemSheet in slot order.
				g.drawImage(itemSheet, ix - s * 16, iy, Graphics.LEFT | Graphics.TOP);
				g.setClip(x, y, w, h);
				g.clipRect(cursorX + 13, slotY + 9, 6, 7);
				// Potions and the upgrade show their count as a 6-pixel digit from iconSheet.
				if (s == POTION_SLOT || s == UPGRADE_SLOT) {
					g.drawImage(iconSheet, cursorX + 13 - items[s] * 6, slotY + 9, Graphics.LEFT | Graphics.TOP);
				}
			}
			g.setClip(x, y, w, h);
			cursorX += 18 + slotW;
			g.setColor(-7437198);
		}
		g.setColor(-7437198);
		for (int k = 0; k < 4; k++) {
			g.setClip(x, y, w, h);
			g.fillRect(cursorX, slotY, 12, 18);
			if (keyItems[k] != 127) {
				g.clipRect(cursorX + 1, slotY + 1, 10, 12);
				// Key item icons are 10-pixel columns of statSheet from x 179 chosen by the id,
				// the same columns drawPickups uses for key item pickups.
				g.drawImage(statSheet, cursorX + 1 - 179 - keyItems[k] * 10, slotY + 1, Graphics.LEFT | Graphics.TOP);
			}
			cursorX += 12 + slotW;
		}
		g.setClip(x, y, w, h);
	}

	/** Character statistics tab. */
	private void paintStats(int x, int y, int w, int h, Graphics g) {
		int rowPad = (lineHeight << 1) / 5;
		int top = y + (lineHeight >> 1);
		// One row is kept as margin, and the visible rows never exceed the rows built.
		visibleLines = (h - lineHeight) / lineHeight;
		if (visibleLines > lineCount) {
			visibleLines = lineCount;
		}
		int endRow = menuScroll + visibleLines;
		scrollAtEnd = false;
		// At the end the scroll is pulled back so the last row sits at the bottom and the down
		// arrow hides.
		if (endRow >= lineCount) {
			menuScroll = lineCount - visibleLines;
			endRow = lineCount;
			scrollAtEnd = true;
		}
		g.setColor(-7437198);
		int rowY = top;
		for (int r = menuScroll; r < endRow; r++) {
			int labelLength = infoLabels[r].length();
			int extraLength = infoExtras[r].length();
			int valueLength = infoValues[r].length();
			// Backgrounds go only behind rows with text.
			if (labelLength > 0 || extraLength > 0 || valueLength > 0) {
				g.fillRect(x, rowY - rowPad, w, lineHeight + (rowPad << 1));
			}
			rowY += lineHeight;
		}
		g.setColor(-1);
		int colW = (screenWidth * 2234 >> 16) + 4;
		int colX = x + (colW >> 1);
		int colRight = w - colW;
		int textY = top;
		for (int r = menuScroll; r < endRow; r++) {
			drawInfoRow(infoLabels[r], infoValues[r], infoExtras[r], g, colX, colRight, textY);
			textY += lineHeight;
		}
	}

	/** World map tab: 10 x GRID_ROWS grid with visited cells and quest target. */
	private int paintWorldMap(int x, int y, int w, int h, boolean layout, Graphics g) {
		int tooSmall = 0;
		int rowPad = (lineHeight << 1) / 5;
		// The grid takes three quarters of the width and all of the height, with 10 columns and 2
		// pixels of border on each side.
		int gridW = w * 3 >> 2;
		int gridH = h;
		int cellW = (gridW - 4) / 10;
		int cellH = (gridH - 4) / GRID_ROWS;
		// Cells under 2 pixels high are enlarged to 2, and only then can the map scroll, in steps
		// of a third of its height.
		if (cellH < 2) {
			tooSmall = 1;
			cellH = 2;
		}
		int totalH = cellH * GRID_ROWS + 4;
		int totalW = cellW * 10 + 4;
		int scrollStep = totalH / 3;
		if (layout) {
			scrollAtEnd = false;
			if (tooSmall == 0) {
				scrollAtEnd = true;
				menuScroll = 0;
			} else {
				if (totalH - menuScroll * scrollStep < h) {
					menuScroll = Math.abs(totalH - h);
					menuScroll /= scrollStep;
					if (totalH - menuScroll * scrollStep >= h) {
						menuScroll++;
					}
					scrollAtEnd = true;
				}
			}
		}
		g.setColor(-7437198);
		int top = y - menuScroll * scrollStep;
		// The grid is centred on the screen, not on the list area.
		int left = screenWidth - totalW >> 1;
		g.drawRect(left, top, totalW - 2, totalH - 2);
		top += 2;
		left += 2;
		int gridTop = top;
		for (int row = 0; row < GRID_ROWS; row++) {
			int cellX = left;
			for (int col = 0; col < 10; col++) {
				g.setColor(-3951201);
				g.fillRect(cellX, top, cellW - 1, cellH - 1);
				cellX += cellW;
			}
			top += cellH;
		}
		int dot = cellH;
		if (cellW < cellH) {
			dot = cellW;
		}
		int dotSize;
		// The dot is half the smaller cell side, rounded up for odd sides; 7 gives 4 and 8 gives
		// 4.
		if ((dot & 1) == 0) {
			dotSize = dot >> 1;
		} else {
			dotSize = dot >> 1;
			if (++dotSize < 1) {
				dotSize = 1;
			}
		}
		int cellCount = mapCellCols.length;
		int targetCount = questTargets.length;
		// The dot blinks, shown for 256 ms of every 512.
		int blink = (animTick & 0x1ff) < 256 ? 1 : 0;
		for (int n = 0; n < cellCount; n++) {
			int cy = gridTop + cellH * mapCellRows[n];
			int cx = left + cellW * mapCellCols[n];
			// The goal cell of the current story flag takes precedence over the visited colour.
			if (storyFlag < targetCount && questTargets[storyFlag] == n) {
				g.setColor(-24064);
				g.fillRect(cx, cy, cellW - 1, cellH - 1);
			} else if (visitedFlags[n] == 1) {
				g.setColor(-9264868);
				g.fillRect(cx, cy, cellW - 1, cellH - 1);
			}
			if (mapCell == n && blink != 0) {
				g.setColor(-65536);
				g.fillRect(cx + (cellW - dotSize >> 1), cy + (cellH - dotSize >> 1), dotSize, dotSize);
			}
		}
		return totalH;
	}

	/**
	 * Callers pass label, value and extra: extra is right-aligned at x + width in the plain font
	 * and value is drawn bold just left of it, so a row reads like Power 5/9.
	 */
	private void drawInfoRow(String left, String right, String value, Graphics g, int x, int width, int y) {
		g.setFont(normalFont);
		int valueX = x + width - normalFont.stringWidth(value);
		if (left.length() > 0) {
			g.drawString(left, x, y, Graphics.LEFT | Graphics.TOP);
		}
		if (value.length() > 0) {
			g.drawString(value, valueX, y, Graphics.LEFT | Graphics.TOP);
		}
		if (right.length() > 0) {
			g.setFont(boldFont);
			g.drawString(right, valueX - boldFont.stringWidth(right), y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Lays out the panel, then opens the text panel at 90 percent of its width, centred, with the
	 * mode the caller set.
	 */
	private void showInfoPanel(String text) {
		layoutMenu();
		int panelW = menuWidth * 9 / 10;
		int panelX = screenWidth - panelW >> 1;
		int panelH = menuHeight - 4;
		ListOverlay.showPanel(panelX, menuY + (menuHeight - panelH >> 1), panelW,
				panelH, 0, ListOverlay.savedAlign, -12505831);
		ListOverlay.setBody(text);
	}

	private void showBattleResult() {
		String text;
		if (resultStage == 0) {
			text = ResourceLoader.getFormattedString(112, new String[] { "" + pendingXp, "" + pendingGold });
		} else if (resultStage == 1) {
			// level is zero-based and the panel announces the next one, so level 2 shows 4.
			String levelText = ResourceLoader.getFormattedString(113, new String[] { "" + (level + 2) });
			// Extra lines appear only when the tables rise at the next level: from index 2 to 3
			// power goes from 2 to 3 while magic stays 2.
			if (levelPower[level + 1] > levelPower[level]) {
				levelText = levelText + ResourceLoader.getString(114);
			}
			if (levelMagic[level + 1] > levelMagic[level]) {
				levelText = levelText + ResourceLoader.getString(115);
			}
			text = levelText + ResourceLoader.getString(116);
		} else {
			text = ResourceLoader.getString(117);
		}
		ListOverlay.savedAlign = 1;
		showInfoPanel(text);
	}

	private void prepareMenuWidth() {
		textWidth = menuWidth - 12;
		buildMenuLines();
	}

	private void buildMenuLines() {
		// The menu always opens on the world map tab; titles are wrapped once, 30 pixels narrower
		// than the text, leaving room for the arrows.
		menuTab = 2;
		if (menuLines == null) {
			int w = textWidth - 30;
			menuLines = new String[3][];
			menuLines[0] = ListOverlay.wrapLine(ResourceLoader.getString(109), w, boldFont);
			menuLines[1] = ListOverlay.wrapLine(ResourceLoader.getString(110), w, boldFont);
			menuLines[2] = ListOverlay.wrapLine(ResourceLoader.getString(111), w, boldFont);
		}
	}

	/**
	 * Rebuilds the statistics rows each time the menu opens; 18 rows leave room for labels that
	 * wrap.
	 */
	private void buildInfoLines() {
		infoLabels = new String[18];
		infoExtras = new String[18];
		infoValues = new String[18];
		for (int i = 0; i < 18; i++) {
			infoLabels[i] = "";
			infoExtras[i] = "";
			infoValues[i] = "";
		}
		lineCount = 0;
		lineCount = addInfoRow(ResourceLoader.getString(23), "" + player.power, "/9", infoLabels, infoValues, infoExtras, lineCount);
		lineCount = addInfoRow(ResourceLoader.getString(25), "" + magicLevel, "/5", infoLabels, infoValues, infoExtras, lineCount);
		lineCount = addInfoRow(ResourceLoader.getString(24), "" + player.health, "/" + player.maxHealth, infoLabels, infoValues, infoExtras, lineCount);
		String next = "";
		// Below the top level the next threshold follows the experience; at 16 none is shown.
		if (level < 16) {
			next = "/" + levelXpThresholds[level + 1];
		}
		lineCount = addInfoRow(ResourceLoader.getString(27), "" + experience, next, infoLabels, infoValues, infoExtras, lineCount);
		lineCount = addInfoRow(ResourceLoader.getString(26), "" + (level + 1), "", infoLabels, infoValues, infoExtras, lineCount);
	}

	/**
	 * The inventory tab has only the gold row, with up to three rows for it to wrap into.
	 */
	private void buildInventoryLines() {
		inventoryLabels = new String[3];
		inventoryValues = new String[3];
		inventoryExtras = new String[3];
		for (int i = 0; i < 3; i++) {
			inventoryLabels[i] = "";
			inventoryValues[i] = "";
			inventoryExtras[i] = "";
		}
		inventoryLineCount = 0;
		inventoryLineCount = addInfoRow(ResourceLoader.getString(28), "" + gold, "", inventoryLabels, inventoryValues, inventoryExtras, inventoryLineCount);
	}

	/**
	 * Places one labelled value and returns the next free row. Label lines before the last get
	 * rows of their own; the last keeps the value if label and value fit, and the extra as well if
	 * all three fit. Otherwise the extra, or value and extra together, move to the next row, so a
	 * label that fits with its value but not its extra uses two rows.
	 */
	private int addInfoRow(String label, String value, String extra, String[] labels, String[] values, String[] extras, int index) {
		int colW = screenWidth * 2234 >> 16;
		int avail = textWidth - 8 - colW;
		String[] parts = ListOverlay.wrapLine(label, avail, normalFont);
		int n = parts.length;
		int p;
		for (p = 0; p < n - 1; p++) {
			labels[index++] = parts[p];
		}
		int lastW = normalFont.stringWidth(parts[p] + " ");
		int valueW = normalFont.stringWidth(value);
		int extraW = normalFont.stringWidth(extra);
		labels[index] = parts[p];
		int used = lastW + valueW;
		if (used <= avail) {
			values[index] = value;
			if (used + extraW <= avail) {
				extras[index] = extra;
			} else {
				index++;
				extras[index] = extra;
			}
		} else {
			index++;
			values[index] = value;
			extras[index] = extra;
		}
		index++;
		return index;
	}

	/**
	 * Drops the menu rows when the menu closes; they are rebuilt on the next open.
	 */
	private void clearMenuText() {
		infoLabels = null;
		infoExtras = null;
		infoValues = null;
		inventoryLabels = null;
		inventoryValues = null;
		inventoryExtras = null;
	}

	/**
	 * Draws border, frame and fill, and clears panelDirty since the whole panel is now current.
	 */
	private void paintPanelFrame(Graphics g, int color) {
		panelDirty = false;
		g.setClip(0, 0, screenWidth, screenHeight);
		int px = menuX;
		int py = menuY;
		int pw = menuWidth;
		int ph = menuHeight;
		g.setColor(0);
		g.drawRect(px, py, pw - 1, ph - 1);
		g.setColor(-3628956);
		g.fillRect(px + 1, py + 1, pw - 2, ph - 2);
		g.setColor(color);
		g.fillRect(px + 3, py + 3, pw - 6, ph - 6);
	}

	/**
	 * Draws up to two digits from iconSheet, 6 pixels each. A signed number starts with glyph 10
	 * when positive and 11 otherwise and shifts left by 3 or 6 to stay centred; an unsigned
	 * two-digit number shifts left by 3, so 27 puts 2 at x - 3 and 7 at x + 3.
	 */
	private void drawNumber(int x, int y, int value, Graphics g, boolean signed) {
		int absV = Math.abs(value);
		if (signed) {
			int shift = 3;
			if (absV >= 10) {
				shift = 6;
			}
			x -= shift;
			if (value > 0) {
				drawDigit(x, y, 10, g);
			} else {
				drawDigit(x, y, 11, g);
			}
			x += 6;
		}
		if (absV >= 10) {
			if (!signed) {
				x -= 3;
			}
			int tens = absV / 10;
			drawDigit(x, y, tens, g);
			absV -= tens * 10;
			x += 6;
		}
		drawDigit(x, y, absV, g);
	}

	/**
	 * 9 by 7 icon at x 78 of iconSheet, skipped when off screen.
	 */
	private void drawHeartIcon(int x, int y, Graphics g) {
		if (isOnScreen(x, y, 9, 7)) {
			clipToView(g, x, y, 9, 7);
			g.drawImage(iconSheet, x - 78, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * While healTimer runs, the icon repeats a 300 ms flight from screenHeight / 5 pixels away
	 * back to x, y; rem counts down, so the distance shrinks. The direction swings with a sine
	 * between 0 and 128 table steps.
	 */
	private void drawHealEffect(int x, int y, Graphics g) {
		if (healTimer > 0) {
			int stage = healTimer / 300;
			int rem = healTimer - stage * 300;
			int maxR = screenHeight / 5;
			int ang = sinLookup((waveTick >> 1) + stage * 256) * 512 >> 18;
			ang += 64;
			int dist = maxR * rem / 300;
			drawHeartIcon(x + (cosLookup(ang) * dist >> 15), y + (sinLookup(ang) * dist >> 15), g);
		}
	}

	/**
	 * Glyph digit is the 6-pixel column at x digit * 6 of iconSheet; 12 is used as the health
	 * separator.
	 */
	private void drawDigit(int x, int y, int digit, Graphics g) {
		if (isOnScreen(x, y, 6, 7)) {
			clipToView(g, x, y, 6, 7);
			g.drawImage(iconSheet, x - digit * 6, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Brightens each channel by tintTimer / 300, doubling at 300 and capping at 255; a channel of
	 * 100 at 150 ms becomes 150.
	 */
	private int tintBrightness(int color) {
		int t = tintTimer;
		int r = color >> 16 & 0xff;
		int gr = (color & 0xff00) >> 8;
		int bl = color & 0xff;
		int r2 = r + r * t / 300;
		int g2 = gr + gr * t / 300;
		int b2 = bl + bl * t / 300;
		if (r2 > 255) {
			r2 = 255;
		}
		if (g2 > 255) {
			g2 = 255;
		}
		if (b2 > 255) {
			b2 = 255;
		}
		return r2 << 16 | g2 << 8 | b2;
	}

	/**
	 * Draws the item box, health and gold. The box shows the selected item and potion count, but
	 * while an NPC is in range or a dialog screen is open it shows the icon at x 179 of statSheet,
	 * the same one that marks quest NPCs.
	 */
	private void drawHud(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int hx = screenWidth >> 5;
		int hy = screenHeight >> 5;
		int ix = hx + 15;
		int iy = hy + 10;
		g.setColor(0);
		g.drawRect(hx, hy, 19, 19);
		// While tintTimer runs, the box colours are brightened first, then tinted if the charge is
		// full.
		if (tintTimer > 0) {
			g.setColor(tintColor(tintBrightness(-999816), tintBrightness(-12993537)));
		} else {
			g.setColor(tintColor(-999816, -12993537));
		}
		g.fillRect(hx + 1, hy + 1, 18, 18);
		if (tintTimer > 0) {
			g.setColor(tintColor(tintBrightness(-7904196), tintBrightness(-13472609)));
		} else {
			g.setColor(tintColor(-7904196, -13472609));
		}
		g.fillRect(hx + 2, hy + 2, 16, 16);
		if (activeNpc == -1 && currentScreen != 4 && currentScreen != 6 && currentScreen != 7) {
			if (items[selectedItem] != 0) {
				g.setClip(hx + 2, hy + 2, 16, 16);
				g.drawImage(itemSheet, hx - selectedItem * 16 + 2, hy + 2, Graphics.LEFT | Graphics.TOP);
				if (selectedItem == POTION_SLOT) {
					drawNumber(ix, iy, items[selectedItem], g, false);
				}
			}
		} else {
			int offX = 3;
			int offY = 2;
			g.setClip(hx + 2 + offX, hy + 2 + offY, 10, 12);
			g.drawImage(statSheet, hx + 2 + offX - 179, hy + 2 + offY, Graphics.LEFT | Graphics.TOP);
		}
		int gx = screenWidth - 24 - 18;
		int gy = hy + 2;
		drawHeartIcon(gx, gy, g);
		drawHealEffect(gx, gy, g);
		int lx = gx + 9 + 1;
		int lx2 = lx + 6;
		if (player.health >= 10) {
			lx += 3;
			lx2 += 6;
		}
		drawNumber(lx, gy, player.health, g, false);
		drawDigit(lx2, gy, 12, g);
		int rx = lx2 + 4 + 1;
		if (player.maxHealth >= 10) {
			rx += 3;
		}
		drawNumber(rx, gy, player.maxHealth, g, false);
		int barW = iconSheet.getWidth() - 87;
		gy += 8;
		int barX = gx + (9 - barW);
		g.setClip(barX, gy, barW, 7);
		g.drawImage(iconSheet, barX - 87, gy, Graphics.LEFT | Graphics.TOP);
		int money = gold;
		int digitX = barX + barW + 1;
		int place = 1;
		if (money >= 1000) {
			place = 1000;
		} else if (money >= 100) {
			place = 100;
		} else if (money >= 10) {
			place = 10;
		}
		for (int p = place; p != 0; p /= 10) {
			int digit = money / p;
			drawNumber(digitX, gy, digit, g, false);
			money -= digit * p;
			digitX += 6;
		}
	}

	private void drawTransitionBars(Graphics g) {
		int bh = transitionProgress;
		if (bh > 700) {
			bh = 700;
		} else if (bh < 0) {
			bh = 0;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		int sw6 = screenWidth * 6;
		int step = screenWidth / 10;
		int slope = (screenHeight << 16) / 6;
		if (slope * 6 >> 16 < screenHeight)
			slope += 65536;
		int span = sw6 + step * 2;
		int dx = -sw6 / 6;
		int x;
		if (battleMode == 0) {
			x = (sw6 + step) * bh / 700 - (sw6 + step);
		} else {
			x = (sw6 + step) * (700 - bh) / 700;
		}
		int[] xs = new int[3];
		int[] ys = new int[3];
		int color = fadeColorTop;
		int yTop = 0;
		int acc = 0;
		for (int band = 0; band < 6; band++) {
			g.setColor(color);
			color -= fadeColorStep;
			acc += slope;
			int yBot = acc >> 16;
			int bandH = yBot - yTop;
			int xr = x + sw6;
			if (x < screenWidth && xr > 0) {
				int xl = x;
				int xR = xr;
				if (xl < 0) {
					xl = 0;
				}
				if (xR > screenWidth) {
					xR = screenWidth;
				}
				g.fillRect(xl, yTop, xR - xl, bandH);
			}
			ys[0] = yTop;
			ys[1] = yTop + (bandH >> 1);
			ys[2] = yTop + bandH;
			xs[0] = xr;
			xs[1] = xr + step;
			xs[2] = xr;
			for (int pt = 0; pt < 3; pt++) {
				if (pt == 1) {
					xs[0] = x;
					xs[1] = x - step;
					xs[2] = x;
					ys[0] = yTop;
					ys[1] = yTop;
					ys[2] = yTop + (bandH >> 1);
				} else if (pt == 2) {
					xs[0] = x;
					xs[1] = x - step;
					xs[2] = x;
					ys[0] = yTop + (bandH >> 1);
					ys[1] = yTop + bandH;
					ys[2] = yTop + bandH;
				}
				DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, 3, color);
			}
			yTop = yBot;
			x += dx;
		}
		if (battleMode == 0) {
			if (bh == 700) {
				startEncounter(player.touchedEnemy);
			}
		} else if (bh == 0) {
			currentScreen = 2;
		}
	}

	public void paintFrame(Graphics g, boolean full) {
		if (gameReady) {
			if (panelDirty) {
				Storage.repaintAll = true;
			}
			if (currentScreen == 9 && magicCharge == 1) {
				if (panelDirty) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(80);
					g.fillRect(0, 0, screenWidth, screenHeight);
					ListOverlay.paint(g);
					if (ListOverlay.isAtEnd()) {
						int py = ListOverlay.savedHeight + ListOverlay.savedY - 9;
						g.setColor(80);
						g.fillRect(0, py, screenWidth, screenHeight - py);
					}
					panelDirty = false;
					repaintFlag = false;
				}
			} else if (currentScreen == 2 || repaintFlag) {
				drawWorld(g);
				if (battleEnemyCount > 0 && items[selectedItem] != 0) {
					drawChargeBar(g);
				}
				if (chapterStage >= 1) {
					if (fadeLevel >= 2048 && chapterStage == 2) {
						chapterStage = 3;
					} else if (fadeLevel <= 0 && chapterStage == 5) {
						chapterStage = 6;
					}
					if (chapterStage == 3 || chapterStage == 4) {
						g.setColor(80);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.fillRect(0, 0, screenWidth, screenHeight);
					}
				}
			}
			int alpha = fadeLevel >> 3;
			if (fadeLevel > 0) {
				fillAlphaOverlay(alpha, 80, g);
			} else {
				overlayShown = false;
			}
			if (currentScreen == 3) {
				paintPanelFrame(g, -1649996);
				paintMenu(g);
			}
			if (panelDirty
					&& (currentScreen == 4 || currentScreen == 5
							|| currentScreen == 6 || currentScreen == 7)) {
				paintPanelFrame(g, -1649996);
				ListOverlay.paint(g);
			}
			if ((currentScreen != 1 || repaintFlag) && currentScreen != 9) {
				drawHud(g);
			}
			if (currentScreen == 8) {
				drawTransitionBars(g);
			}
			repaintFlag = false;
		}
		if (currentScreen == 1) {
			drawLoadingBar(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private void fillAlphaOverlay(int alpha, int rgb, Graphics g) {
		if (alpha > 0) {
			overlayShown = true;
			if (alpha > 255) {
				alpha = 255;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			DirectUtils.getDirectGraphics(g).setARGBColor(rgb & 0xffffff | alpha << 24);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	private void drawLoadingBar(Graphics g) {
		int barW = screenWidth >> 2;
		int barH = screenHeight / 42;
		int barY = screenHeight - screenHeight / 21;
		int barX = screenWidth - barW >> 1;
		int doneW = barW * loadStep / 17;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(-1);
		g.drawRect(barX - 1, barY - 1, barW + 2 - 1, barH + 2 - 1);
		g.setColor(-62966);
		g.fillRect(barX, barY, doneW, barH);
		g.setColor(-8355712);
		g.fillRect(barX + doneW, barY, barW - doneW, barH);
	}

	private void drawWorld(Graphics g) {
		int camX = player.pixelX - (screenWidth >> 1);
		int camY = player.pixelY - (screenHeight + player.height >> 1);
		if (camX < 0) {
			camX = 0;
		} else if (camX + screenWidth > mapWidth * 12) {
			camX = mapWidth * 12 - screenWidth;
		}
		if (camY < 0) {
			camY = 0;
		} else if (camY + screenHeight > mapHeight * 12) {
			camY = mapHeight * 12 - screenHeight;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		drawTileViewport(g, 0, 0, screenWidth, screenHeight, camX, camY);
		drawPickups(camX, camY, g, true);
		for (int n = 0; n < drawCount; n++) {
			if (drawList[n].state != 4) {
				drawActor(drawList[n], camX, camY, g);
			}
		}
		drawEffects(camX, camY, g);
		int projectileCount = Projectiles.count;
		for (int n = 0; n < projectileCount; n++) {
			drawProjectile(n, camX, camY, g);
		}
		if (pickupTimer > 0) {
			drawPickups(camX, camY, g, false);
		}
		if (effectTimer > 0) {
			drawRing(camX, camY, effectX, effectY, effectTimer, g, true);
		}
		if (pulseTimer > 0) {
			drawAura(camX, camY, g);
		}
		if (markerNpc != -1 && (npcs[markerNpc].kind != 10 || recruitProgress >= 3000)) {
			drawQuestMarker(camX, camY, g);
		}
		if (battleMode == 0) {
			if (themeId == 0) {
				drawDriftingImage(camX, camY, townImage, g);
			} else if (themeId == 3) {
				drawDriftingImage(camX, camY, bossImage, g);
			}
		}
	}

	/** Draws drifting copies of an image (clouds, mist) across the map. */
	private void drawDriftingImage(int camX, int camY, Image image, Graphics g) {
		int imgW = image.getWidth();
		int imgH = image.getHeight();
		int rows = mapHeight * 12 / (imgH * 2);
		int idx = 0;
		int span = mapWidth * 12 + (imgW << 1);
		int phase = waveTick << 8;
		int rowY = 0;
		for (int row = 0; row < rows; row++) {
			int colX = 0;
			for (int col = 0; col < 3; col++) {
				int drift = phase * ((idx & 3) + 1) + ((idx ^ row) << 20);
				int baseX = colX + imgW + (sinLookup((idx << 7) + (col + rowY << 5)) * imgW >> 2);
				int px;
				if ((col & 1) == 0) {
					int wrapped = baseX + drift >> 15;
					if (wrapped > 0) {
						wrapped %= span;
					}
					px = wrapped - imgW;
				} else {
					px = baseX - drift >> 15;
					if (px < -imgW) {
						px = span + px;
					}
				}
				int py = rowY + (sinLookup((idx << 7) + (col + rowY << 5) + (waveTick >> 6)) * imgH >> 17);
				int sx = px - camX;
				int sy = py - camY;
				if (isOnScreen(sx, sy, imgW, imgH)) {
					clipToView(g, sx, sy, imgW, imgH);
					g.drawImage(image, sx, sy, Graphics.LEFT | Graphics.TOP);
				}
				idx++;
				colX += imgW * 32768;
			}
			rowY += imgH * 2;
		}
	}

	private void drawAura(int camX, int camY, Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int size = 18;
		int phase = pulseTimer >> 2;
		int ax1 = player.pixelX - camX - (size >> 1);
		int ay1 = (Actor.focusY() >> 16) - camY - (size >> 1);
		g.setColor(3342335);
		if (pulseLevel > 1)
			g.drawArc(ax1, ay1, size, size, phase, 90);
		g.drawArc(ax1, ay1, size, size, phase + 180, 90);
		int dot = screenWidth >> 6;
		int ang = phase * 93206 >> 16;
		int cx = player.pixelX - camX;
		int cy = (Actor.focusY() >> 16) - camY;
		g.setColor(-1);
		g.fillRect(cx + (cosLookup(ang) * size >> 16), cy + (sinLookup(ang) * size >> 16), dot, dot);
		if (pulseLevel > 1) {
			int ang2 = phase * 93206 >> 16;
			g.fillRect(cx + (cosLookup(ang2 + 256) * size >> 16), cy + (sinLookup(ang2 + 256) * size >> 16), dot, dot);
		}
	}

	private void drawRing(int camX, int camY, int cx, int cy, int value, Graphics g, boolean big) {
		int x1 = cx - camX;
		int y1 = cy - camY;
		g.setClip(0, 0, screenWidth, screenHeight);
		int full = 300;
		int base = 48;
		if (!big) {
			full = 300;
			base = 42;
			value >>= 2;
		}
		int d = (full - value) * base / full;
		g.setColor(-21672);
		g.drawArc(x1 - (d >> 1), y1 - (d >> 1) - 7, d, d, 0, 360);
		int d2 = d * 3 >> 2;
		g.setColor(-2329833);
		g.drawArc(x1 - (d2 >> 1), y1 - (d2 >> 1) - 7, d2, d2, 0, 360);
		int d3 = d2 * 3 >> 2;
		g.setColor(-9817600);
		g.drawArc(x1 - (d3 >> 1), y1 - (d3 >> 1) - 7, d3, d3, 0, 360);
		if (big) {
			x1 -= 7;
			y1 -= 14;
			if (isOnScreen(x1, y1, 14, 14)) {
				clipToView(g, x1, y1, 14, 14);
				if (value < full * 3 / 5) {
					x1 -= 14;
				}
				g.drawImage(statSheet, x1 - 151, y1, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/** Draws the pickups of the current map; only the carried one unless all is set. */
	private void drawPickups(int camX, int camY, Graphics g, boolean all) {
		for (int m = 0; m < pickupCount; m++) {
			if (pickupFlags[currentMap * 6 + m] == 1
					&& pickupData[m * 6 + 5] <= storyFlag && (all || m == player.heldItem)) {
				int kind = pickupData[m * 6 + 2];
				boolean useItemSheet = true;
				int sw = 16;
				int sh = 16;
				if (kind >= 5) {
					sw = 10;
					sh = 12;
					useItemSheet = false;
				}
				int mx = pickupData[m * 6 + 0] * 12 - camX + (12 - sw >> 1);
				int my = pickupData[m * 6 + 1] * 12 - camY + (12 - sh >> 1);
				int py;
				if (m == player.heldItem) {
					mx = player.pixelX - camX - (sw >> 1);
					py = player.pixelY - camY - (sh >> 1) - player.height - (1000 - pickupTimer) * sh / 2000;
				} else {
					py = my + 12 * sinLookup(waveTick + m * 1234 >> 3) / 229376;
				}
				if (isOnScreen(mx, py, sw, sh)) {
					switch (kind) {
					case 0:
						kind = 0;
						break;
					case 1:
						kind = 16;
						break;
					case 2:
						kind = 32;
						break;
					case 3:
						kind = POTION_ICON * 16;
						break;
					case 4:
						kind = 80;
						break;
					case 5:
						kind = 199;
						break;
					case 6:
						kind = 209;
						break;
					case 7:
						kind = 219;
						break;
					case 8:
						kind = 229;
						break;
					case 9:
						kind = 239;
						break;
					case 10:
						kind = 249;
						break;
					case 11:
						kind = 259;
						break;
					case 12:
						kind = 269;
						break;
					case 13:
					case 14:
					case 15:
					case 16:
						kind = sw + 179;
						break;
					default:
						break;
					}
					clipToView(g, mx, py, sw, sh);
					int sx = mx - kind;
					Image sheet = statSheet;
					if (useItemSheet) {
						sheet = itemSheet;
					}
					g.drawImage(sheet, sx, py, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	/** Draws one projectile. */
	private void drawProjectile(int i, int camX, int camY, Graphics g) {
		if (Projectiles.state[i] != 2) {
			int kind = Projectiles.type[i];
			int state = Projectiles.state[i];
			int phase = waveTick >> 6 & 1;
			int sx = Projectiles.posX[i] - camX;
			int sy = Projectiles.posY[i] - camY;
			int sw;
			int sh;
			int icon;
			if (kind == 0) {
				if (state == 1) {
					sw = 8;
					sh = 14;
					icon = 43;
					int f = waveTick >> 6 & 3;
					if (f == 1) {
						icon = 35;
					} else if (f == 2) {
						icon = 43;
					} else if (f == 3) {
						icon = 51;
					}
				} else {
					sw = 8;
					sh = 8;
					icon = 27;
				}
			} else if (kind == 3) {
				if (state != 1) {
					return;
				}
				sw = 14;
				sh = 14;
				icon = 123;
				if (phase == 0) {
					icon = 137;
				}
			} else {
				if (kind != 1 && kind != 10) {
					if (state == 1) {
						drawArrow(sx, sy, i, g);
					}
					return;
				}
				if (state != 1) {
					return;
				}
				sw = 13;
				sh = 13;
				icon = 97;
				if (phase == 0) {
					icon = 110;
				}
			}
			int bx = sx - (sw >> 1);
			int by = sy - (sh >> 1);
			if (isOnScreen(bx, by, sw, sh)) {
				clipToView(g, bx, by, sw, sh);
				g.drawImage(statSheet, bx - icon, by, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void resetParticles() {
		particleCount = 0;
		for (int i = 0; i < 32; i++) {
			particleTimers[i] = -1;
		}
	}

	private void drawEffects(int camX, int camY, Graphics g) {
		if (particleCount > 0) {
			int[] colors = { -11045213, -10056510, -8870425, -7420673 };
			g.setClip(0, 0, screenWidth, screenHeight);
			int pw = screenWidth >> 6;
			int ph = screenHeight >> 6;
			int dxs = Projectiles.dirX[0] / 96;
			int dys = Projectiles.dirY[0] / 96;
			int vx = 8 * dxs;
			int vy = 4 * dys;
			int sx1 = vx >> 7;
			int sy1 = vy >> 7;
			int ox = camX + pw / 2;
			int oy = camY + ph / 2;
			for (int p = 0; p < particleCount; p++) {
				if (particleTimers[p] > 0 && particleTimers[p] < 1000) {
					int life = 1000 - particleTimers[p];
					int ex = particleX[p] - ox;
					int ey = particleY[p] - oy;
					int px = ex + (sx1 * life >> 9);
					int off = sy1 * life >> 9;
					int py;
					if ((p & 1) == 0) {
						py = ey + off;
					} else {
						py = ey - off;
					}
					int argb = 0xdc000000 | colors[p & 3] & 0xffffff;
					DirectUtils.getDirectGraphics(g).setARGBColor(argb);
					g.fillRect(px, py, pw, ph);
				}
			}
		}
	}

	private void drawArrow(int x, int y, int i, Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int dxs = Projectiles.dirX[i] / 96;
		int dys = Projectiles.dirY[i] / 96;
		int ax1 = 8 * dxs;
		int ay1 = 8 * dys;
		int lx1 = ax1 >> 7;
		int ly1 = ay1 >> 7;
		g.setColor(-16777216);
		g.drawLine(x, y, x - lx1, y - ly1);
		int[] xs = new int[3];
		int[] ys = new int[3];
		xs[0] = x;
		ys[0] = y;
		int bx1 = dxs - dys;
		int by1 = dxs + dys;
		int bxs = bx1 >> 7;
		int bys = by1 >> 7;
		xs[1] = x - bxs;
		ys[1] = y - bys;
		int cx1 = dxs + dys;
		int cy1 = -dxs + dys;
		int cxs = cx1 >> 7;
		int cys = cy1 >> 7;
		xs[2] = x - cxs;
		ys[2] = y - cys;
		DirectUtils.getDirectGraphics(g).fillPolygon(xs, 0, ys, 0, 3, -8355712);
		g.setColor(-16777216);
		int cxp = x - lx1;
		int cyp = y - ly1;
		int stepX = lx1 / 4;
		int stepY = ly1 / 4;
		for (int k = 0; k < 2; k++) {
			g.drawLine(cxp, cyp, cxp - bxs, cyp - bys);
			g.drawLine(cxp, cyp, cxp - cxs, cyp - cys);
			cxp += stepX;
			cyp += stepY;
		}
	}

	private void drawQuestMarker(int camX, int camY, Graphics g) {
		int bx = markerX - 5 - camX;
		int by = markerY - camY + 12 * sinLookup(waveTick >> 3) / 229376;
		if (isOnScreen(bx, by, 10, 12)) {
			clipToView(g, bx, by, 10, 12);
			g.drawImage(statSheet, bx - 179, by, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawActor(Actor actor, int camX, int camY, Graphics g) {
		if (actor.isAlive() && actor.altitude > 0) {
			drawShadow(actor, camX, camY, g);
		}
		int sx = actor.drawX() - camX;
		int sy = actor.drawY() - camY;
		int aw = actor.width;
		int ah = actor.height;
		if ((actor.isAlive() || actor == player) && isOnScreen(sx, sy, aw, ah)) {
			if (actor.ringTimer > 0) {
				drawRing(camX, camY, actor.ringX, actor.ringY, actor.ringTimer, g, false);
			}
			clipToView(g, sx, sy, aw, ah);
			int frame = actor.frame();
			if ((frame & 0x100) == 256) {
				drawRightAligned(actor.image, (frame & 0xff) * aw, aw, sx, sy, g);
			} else {
				g.drawImage(actor.image, sx - frame * aw, sy, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (actor.isAlive()) {
			if (actor.hitTimer > 0) {
				drawHeadIcon(actor, camX, camY, g);
			}
			drawBadge(actor, camX, camY, g);
		} else if (actor.type == 0) {
			drawHeadIcon(actor, camX, camY, g);
		} else if (actor.type == 1) {
			drawDeathEffect(actor, camX, camY, g);
		}
		int popup = actor.popupTimer;
		if (popup > -500) {
			int elapsed = popup + 500;
			int total = Actor.popupDuration + 500;
			if (actor.type == 1 && actor.isAlive()) {
				int barW = 12 * actor.health / actor.maxHealth;
				int barY = sy - 12;
				int barX = actor.pixelX - camX - 6;
				g.setClip(0, 0, screenWidth, screenHeight);
				int col = -65536;
				if (barW > 8) {
					col = -16711936;
				}
				int argb = col & 0xffffff | 255 * elapsed / total << 24;
				DirectUtils.getDirectGraphics(g).setARGBColor(argb);
				g.fillRect(barX, barY, barW, 2);
			}
			drawNumber(actor.pixelX - camX - 3, sy - (10 + ((total - elapsed) * 7 >> 9)), actor.popupValue, g, true);
			if (popup > 0 && actor.popupValue < 0 && actor.isAlive()) {
				drawSleepIcon(actor, camX, camY, popup, g);
			}
		}
	}

	private void drawSleepIcon(Actor actor, int camX, int camY, int phase, Graphics g) {
		int ix = actor.pixelX - camX;
		int iy = actor.pixelY - (actor.height >> 1) - camY - actor.altitude;
		ix -= 6;
		iy -= 6;
		if (isOnScreen(ix, iy, 13, 13)) {
			int off = 71;
			if ((phase >> 4 & 1) == 0) {
				off = 84;
			}
			clipToView(g, ix, iy, 13, 13);
			g.drawImage(statSheet, ix - off, iy, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawDeathEffect(Actor actor, int camX, int camY, Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int stage = actor.deathTimer;
		int imgW = deathSprite.getWidth() / 3;
		int imgH = deathSprite.getHeight();
		int cx = actor.pixelX - camX;
		int cy = actor.pixelY - (actor.height >> 1) - camY;
		if (stage < 100) {
			int rad = imgW / 6;
			int size = (imgW << 2) / 3 + stage * rad / 100;
			int shade = 255 - (stage << 6) / 100;
			g.setColor(shade | (shade << 16 | shade << 8));
			g.fillArc(cx - (size >> 1), cy - (size >> 1), size, size, 0, 360);
			int len = (size << 2) / 3;
			int shift = 0;
			for (int i = 1; i <= 4; i++) {
				int a = i * 128 + waveTick * (i << shift);
				g.drawLine(cx, cy, cx + (cosLookup(a) * len >> 15), cy + (sinLookup(a) * len >> 15));
			}
		}
		int bx = cx - (imgW >> 1);
		int by = cy - (imgH >> 1);
		if (isOnScreen(bx, by, imgW, imgH)) {
			clipToView(g, bx, by, imgW, imgH);
			int sx = bx - stage * 3 / 500 * imgW;
			g.drawImage(deathSprite, sx, by, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawHeadIcon(Actor actor, int camX, int camY, Graphics g) {
		int hx = actor.pixelX - camX;
		int hy = actor.pixelY - camY - actor.height - 6;
		int idx = (waveTick >> 8) + actor.id;
		int x = hx + (cosLookup(idx * 1233) * 3 >> 15);
		int y = hy + (sinLookup(idx * 1293) * 3 >> 15);
		int x2 = x + (cosLookup(waveTick >> 3) * 6 >> 15 >> 1);
		int y2 = y + (sinLookup(waveTick >> 3) * 6 >> 15 >> 1);
		if (isOnScreen(x2, y2, 6, 6)) {
			clipToView(g, x2, y2, 6, 6);
			x2 -= 59;
			if ((idx & 1) == 0) {
				x2 -= 6;
			}
			g.drawImage(statSheet, x2, y2, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawBadge(Actor actor, int camX, int camY, Graphics g) {
		if (actor.badgeTimer > 0 && actor.type == 1) {
			int bx = actor.pixelX - camX;
			int by = actor.pixelY - camY;
			int bw;
			int bh;
			int off;
			if (actor.alerted) {
				bw = 14;
				bh = 12;
				off = 0;
			} else {
				bw = 13;
				bh = 13;
				off = 14;
			}
			int ty = by - bh;
			int tx = bx - (bw >> 1);
			if (isOnScreen(tx, ty, bw, bh)) {
				clipToView(g, tx, ty, bw, bh);
				if (actor.badgeUpright) {
					g.drawImage(statSheet, tx - off, ty, Graphics.LEFT | Graphics.TOP);
				} else {
					drawRightAligned(statSheet, off, bw, tx, ty, g);
				}
			}
		}
	}

	private void drawShadow(Actor actor, int camX, int camY, Graphics g) {
		int w = shadowImage.getWidth();
		int h = shadowImage.getHeight();
		int sx = actor.pixelX - (w >> 1) - camX;
		int sy = actor.pixelY - (h >> 1) - camY;
		if (isOnScreen(sx, sy, w, h)) {
			clipToView(g, sx, sy, w, h);
			g.drawImage(shadowImage, sx, sy, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void selectNextItem() {
		for (int i = 1; i < 4; i++) {
			int idx = i + selectedItem;
			if (idx >= 4)
				idx -= 4;
			if (items[idx] != 0) {
				if (currentScreen == 3 && menuTab == 1) {
					panelDirty = true;
				}
				selectedItem = idx;
				tintTimer = 300;
				return;
			}
		}
	}

	private void handleExitMenu() {
		if (previousScreen == 6) {
			messageId = 39;
			messageArgs = null;
			setScreen(6);
		} else if (previousScreen == 7) {
			if (items[UPGRADE_SLOT] == 3) {
				currentScreen = 2;
			} else {
				messageId = 37;
				int cost = 150;
				if (items[UPGRADE_SLOT] == 2) {
					cost = 500;
				}
				messageArgs = new String[] { "" + cost };
				setScreen(7);
			}
		} else {
			currentScreen = previousScreen;
		}
	}

	public void onKeyPressed(int key, int gameAction) {
		splashSkipped = true;
		int action = keyToAction(key, gameAction);
		if (currentScreen != 1 && keyReady && action != -1) {
			if (keysHeld < 0) {
				keysHeld = 0;
			}
			keysHeld++;
			keyReady = false;
			keyAction = action;
			keyPending = true;
			player.stop();
		}
	}

	public void runKeyAction() {
		player.stop();
		int action = keyAction;
		if (currentScreen != 1) {
			if (action == 8 && activeNpc == -1) {
				selectNextItem();
			} else if (currentScreen == 9) {
				if (magicCharge == 1) {
					if (action == 0 && menuScroll > 0) {
						ListOverlay.scroll(-1);
						panelDirty = true;
						menuScroll--;
					} else if (!ListOverlay.isAtEnd() && (action == 2 || action == 4)) {
						ListOverlay.scroll(1);
						panelDirty = true;
						menuScroll++;
					}
				}
			} else if (currentScreen == 2) {
				if (actionTimer <= 0 && !overlayShown) {
					if (action == 5) {
						if (battleMode == 0 && currentScreen != 4) {
							messageId = lastTalk;
							setScreen(4);
						}
					} else if (action == 7) {
						setScreen(3);
					} else if (player.isAlive()) {
						player.handleAction(action);
						if (action == 4) {
							useItem();
						}
					}
				}
			} else if (currentScreen == 6) {
				if (action == 0 && menuScroll > 0) {
					ListOverlay.scroll(-1);
					panelDirty = true;
					menuScroll--;
				} else if (action != 2 && action != 4) {
					if (action == 6) {
						messageArgs = null;
						if (gold >= 10 && items[POTION_SLOT] < 3) {
							gold -= 10;
							items[POTION_SLOT]++;
							selectedItem = POTION_SLOT;
							messageId = 124;
							setScreen(4);
						} else {
							messageId = 120;
							setScreen(4);
							previousScreen = 2;
						}
					}
				} else if (ListOverlay.isAtEnd()) {
					previousScreen = 2;
					handleExitMenu();
				} else {
					ListOverlay.scroll(1);
					menuScroll++;
					panelDirty = true;
				}
			} else if (currentScreen == 7) {
				if (action == 0 && menuScroll > 0) {
					ListOverlay.scroll(-1);
					panelDirty = true;
					menuScroll--;
				} else if (action != 2 && action != 4) {
					if (action == 6) {
						int cost = 150;
						if (items[UPGRADE_SLOT] == 2) {
							cost = 500;
						}
						messageArgs = null;
						if (gold < cost) {
							messageId = 120;
							setScreen(4);
							previousScreen = 2;
						} else {
							gold -= cost;
							items[UPGRADE_SLOT]++;
							messageId = 124;
							setScreen(4);
						}
					}
				} else if (ListOverlay.isAtEnd()) {
					previousScreen = 2;
					handleExitMenu();
				} else {
					ListOverlay.scroll(1);
					menuScroll++;
					panelDirty = true;
				}
			} else if (currentScreen != 4 && currentScreen != 5) {
				if (currentScreen == 3) {
					if (action != 7 && action != 4) {
						if (action == 0 && menuScroll > 0) {
							menuScroll--;
							panelDirty = true;
						} else if (action == 2) {
							menuScroll++;
							panelDirty = true;
						}
					} else {
						clearMenuText();
						handleExitMenu();
					}
					if (action == 3) {
						menuTab--;
						if (menuTab < 0) {
							menuTab = 2;
						}
						menuScroll = 0;
					} else if (action == 1) {
						menuTab++;
						if (menuTab > 2) {
							menuTab = 0;
						}
						menuScroll = 0;
					}
				}
			} else if (action == 5 && currentScreen == 4 || ListOverlay.isAtEnd() && (action == 2 || action == 4)) {
				if (currentScreen == 4) {
					handleExitMenu();
					if (playTime >= 120000) {
					}
					if (storyFlag == 46) {
						repaintFlag = true;
						setScreen(9);
					}
				} else {
					if (resultStage == 0) {
						resultStage = 1;
					} else if (canLevelUp()) {
						increaseLevel();
					}
					if (!canLevelUp() && resultStage == 1) {
						completeEncounter();
					} else if (resultStage == 4) {
						gameReady = false;
						resetToTown();
					} else {
						setScreen(5);
					}
				}
			} else if (action == 0 && menuScroll > 0) {
				ListOverlay.scroll(-1);
				panelDirty = true;
				menuScroll--;
			} else if (action == 2 || action == 4) {
				ListOverlay.scroll(1);
				panelDirty = true;
				menuScroll++;
			}
		}
		keyPending = false;
		keyReady = true;
	}

	/** Sends a bolt from the player to the nearest living enemy. */
	private void castBolt() {
		int best = 1073741824;
		int target = -1;
		int originY = Actor.focusY() >> 16;
		for (int n = 0; n < enemyCount; n++) {
			if (enemies[n].isAlive()) {
				int distance = maxAbsDistance(enemies[n].pixelX - player.pixelX, enemies[n].pixelY - originY);
				if (distance < best) {
					best = distance;
					target = n;
				}
				if (enemies[n].state != 3 && enemies[n].behavior == 3
						&& (enemies[n].actionTimer > 1000 || enemies[n].actionTimer <= 0)) {
					enemies[n].actionTimer = 1000;
				}
			}
		}
		if (target != -1) {
			Projectiles.setOrigin(player.fixedX, originY << 16, 0);
			Projectiles.damage[0] = 1 + (player.power >> 1);
			Projectiles.fireAt(enemies[target].pixelX, enemies[target].pixelY - (enemies[target].height >> 1), 96, 0);
			int startX = Projectiles.posX[0];
			int startY = Projectiles.posY[0];
			int dx = enemies[target].pixelX - startX;
			int dy = enemies[target].pixelY - (enemies[target].height >> 1) - startY;
			particleCount = maxAbsDistance(dx, dy) / 8;
			if (particleCount > 0) {
				if (particleCount > 32) {
					particleCount = 32;
				}
				stepDeltaX = (dx << 16) / particleCount;
				stepDeltaY = (dy << 16) / particleCount;
				int fx = startX << 16;
				int fy = startY << 16;
				for (int n = 0; n < particleCount; n++) {
					particleX[n] = fx >> 16;
					particleY[n] = fy >> 16;
					particleTimers[n] = n * 1000 / 6;
					fx += stepDeltaX;
					fy += stepDeltaY;
				}
			}
		}
	}

	/** Stuns enemies standing in front of the player. */
	private void castQuake() {
		effectX = player.pixelX;
		effectY = player.pixelY;
		effectTimer = 300;
		if (player.facing == 0) {
			effectX -= 12;
		} else if (player.facing == 1) {
			effectY -= 12;
		} else if (player.facing == 3) {
			effectX += 12;
		} else {
			effectY += 12;
		}
		for (int n = 0; n < enemyCount; n++) {
			if (enemies[n].isAlive() && (enemies[n].kind != 3 || enemies[n].state != 3)
					&& Math.abs(effectX - enemies[n].pixelX) < 24
					&& Math.abs(effectY - enemies[n].pixelY) < 24
					&& enemies[n].altitude < player.height) {
				enemies[n].hitTimer = 2600;
				if ((enemies[n].flags & 2) == 2) {
					enemies[n].hitTimer = 1300;
				}
				if (enemies[n].kind == 1) {
					enemies[n].altitude = 0;
					enemies[n].verticalSpeed = 0;
				}
				enemies[n].stun();
			}
		}
	}

	private void useItem() {
		if (player.hitTimer <= 0) {
			if (activeNpc != -1) {
				talkToNpc();
			} else if (items[selectedItem] != 0) {
				if (selectedItem == POTION_SLOT && player.maxHealth != player.health) {
					player.heal(player.maxHealth - player.health);
					items[POTION_SLOT]--;
					if (items[POTION_SLOT] == 0) {
						selectNextItem();
					}
				} else if (magicCharge >= 8000 && battleMode == 1) {
					if (selectedItem == 1) {
						pulseTimer = 15000;
						pulseLevel = 2;
					} else if (selectedItem == 0) {
						castQuake();
					} else {
						castBolt();
					}
					magicCharge = 8000 * magicLevel / 10 - 500;
				}
			}
		}
	}

	private void setActionTimer(int value) {
		actionTimer = value;
		player.stop();
	}

	private void talkToNpc() {
		int message = -1;
		byte count = npcScripts[activeNpc][0];
		int pos = 1;
		int n = 0;
		while (n < count && storyFlag >= npcScripts[activeNpc][pos + 0]) {
			message = npcScripts[activeNpc][pos + 1] & 0xff;
			if (storyFlag != npcScripts[activeNpc][pos + 0] || npcScripts[activeNpc][pos + 2] != 1) {
				pos += 3;
				n++;
				continue;
			}
			lastTalk = message;
			advanceStory(true);
			if (npcs[activeNpc].kind == 12 && chaseTimer == 0) {
				byte end = npcScripts[activeNpc][1 + count * 3 + 1];
				if (storyFlag == end) {
					chaseTimer = 1;
				}
			}
			break;
		}
		messageArgs = null;
		if (message == -1) {
			if (npcs[activeNpc].kind == 2) {
				messageId = 39;
				setScreen(6);
			} else if (npcs[activeNpc].kind == 3) {
				if (items[UPGRADE_SLOT] == 3) {
					messageId = 38;
					setScreen(4);
				} else {
					messageId = 37;
					int cost = 150;
					if (items[UPGRADE_SLOT] == 2) {
						cost = 500;
					}
					messageArgs = new String[] { "" + cost };
					setScreen(7);
				}
			}
		} else {
			messageId = message;
			setScreen(4);
		}
		activeNpc = -1;
	}

	private static void findQuestMarker() {
		markerNpc = -1;
		markerX = -100;
		markerY = -100;
		for (int i = 0; i < npcCount; i++) {
			byte count = npcScripts[i][0];
			byte start = npcScripts[i][1 + count * 3 + 0];
			byte end = npcScripts[i][1 + count * 3 + 1];
			if (storyFlag >= start && storyFlag < end) {
				int pos = 1;
				for (int n = 0; n < count; n++) {
					if (storyFlag == npcScripts[i][pos + 0] && npcScripts[i][pos + 2] == 1) {
						markerNpc = i;
						markerX = npcs[i].pixelX;
						markerY = npcs[i].drawY() - 15;
						return;
					}
					pos += 3;
				}
			}
		}
	}

	public void onKeyRepeated(int key, int gameAction) {
	}

	public void onKeyReleased(int key, int gameAction) {
		releasedAction = keyToAction(key, gameAction);
		if (releasedAction != -1) {
			keysHeld--;
		}
		releasePending = true;
	}

	public void handleKeyRelease() {
		if (keyReady) {
			if (keysHeld <= 0) {
				player.stop();
			}
			releasePending = false;
		}
	}

	public void onCommand(Command command) {
		if (command == pauseCommand) {
			pendingCommand = 2;
		}
	}

	private void drawRightAligned(Image image, int offset, int width, int x, int y, Graphics g) {
		g.drawImage(image, x - (image.getWidth() - offset - width), y, Graphics.LEFT | Graphics.TOP);
	}

	private void clipToView(Graphics g, int x, int y, int w, int h) {
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (y + h >= screenHeight) {
			h = screenHeight - y;
		}
		g.setClip(x, y, w, h);
	}

	private boolean isOnScreen(int x, int y, int w, int h) {
		return x + w > 0 && x < screenWidth && y + h > 0 && y < screenHeight;
	}

	private void initSaveBuffers(int count) {
		mapCount = count;
		if (clearedFlags == null) {
			int flagLen = count * MAX_ENEMIES * 6;
			clearedFlags = new byte[flagLen];
			for (int i = 0; i < flagLen; i++) {
				clearedFlags[i] = 0;
			}
			int pickupLen = count * 6;
			pickupFlags = new byte[pickupLen];
			for (int i = 0; i < pickupLen; i++) {
				pickupFlags[i] = 1;
			}
			mapProgress = new byte[count];
			for (int i = 0; i < count; i++) {
				mapProgress[i] = 0;
			}
		}
	}

	public void loadMap(int mapIndex) throws IOException {
		int[] tileIdx = new int[8];
		int[] groupInfo = new int[MAX_ENEMIES * 3];
		int[] npcInfo = new int[MAX_NPCS * 3];
		npcScripts = null;
		regionData = null;
		triggerBytes = null;
		npcScripts = new byte[MAX_NPCS][];
		regionData = new byte[7][];
		mapTiles = null;
		int zoneCount = 0;
		int groupCount = 0;
		int spawnCount = 0;
		exitCount = 0;
		entranceCount = 0;
		npcCount = 0;
		pickupCount = 0;
		regionCount = 0;
		enemyCount = 0;
		DataInputStream stream = ResourceLoader.openStream(64);
		initSaveBuffers(stream.readByte());
		stream.skip(mapIndex << 2);
		stream.skip(stream.readInt());
		mapWidth = stream.readShort();
		mapHeight = stream.readShort();
		int tileCountAll = mapWidth * mapHeight;
		mapTiles = new byte[tileCountAll];
		stream.read(mapTiles, 0, tileCountAll);
		stream.read();
		stream.read();
		int zones = stream.read();
		if (zones > 0) {
			mapZones = new byte[zones * 10];
		} else {
			mapZones = null;
		}
		stream.skip(5L);
		short objectCount = stream.readShort();
		for (int rec = 0; rec < objectCount; rec++) {
			stream.readShort();
			switch (stream.readByte()) {
			case 0: {
				if (stream.read() == 0) {
					mapCell = currentMap;
				}
				stream.readShort();
				tileSheetRowCount = stream.read();
				for (int k = 0; k < tileSheetRowCount; k++) {
					tileIdx[k] = stream.read();
				}
				themeId = stream.read();
				stream.readShort();
				int triggerCount = stream.read();
				triggerBytes = new byte[triggerCount * 3];
				stream.read(triggerBytes, 0, triggerCount * 3);
				break;
			}
			case 1: {
				stream.read(exitRecords, exitCount * 5, 5);
				exitCount++;
				break;
			}
			case 2: {
				int p = entranceCount * 6;
				if (currentMap == SORCERER_ID) {
					entrances[p++] = stream.readByte();
					entrances[p++] = stream.readByte();
					stream.readByte();
					entrances[p++] = (byte) sorcererRoute[towerFloor * 3 + 2];
					entrances[p++] = stream.readByte();
					stream.readByte();
					entrances[p++] = 0;
					entrances[p] = stream.readByte();
				} else {
					stream.read(entrances, p, 6);
				}
				entranceCount++;
				break;
			}
			case 3: {
				int p = zoneCount * 10;
				mapZones[p++] = 1;
				stream.read(mapZones, p, 9);
				zoneCount++;
				break;
			}
			case 4:
				spawnPoints[spawnCount] = stream.read() << 16;
				spawnPoints[spawnCount] |= stream.read();
				spawnCount++;
				break;
			case 5: {
				int gx = stream.read();
				int gy = stream.read();
				int script = stream.read();
				if (currentMap == SORCERER_ID) {
					script = sorcererRoute[towerFloor * 3];
				}
				int p = groupCount * 3;
				groupInfo[p++] = gx;
				groupInfo[p++] = gy;
				groupInfo[p] = script;
				int q = groupCount * 3;
				enemyRewardFlags[q++] = stream.readByte();
				enemyRewardFlags[q++] = stream.readByte();
				enemyRewardFlags[q] = stream.readByte();
				groupCount++;
				break;
			}
			case 6: {
				stream.read(pickupData, pickupCount * 6, 6);
				pickupCount++;
				break;
			}
			case 7: {
				int p = npcCount * 3;
				npcInfo[p++] = stream.read();
				npcInfo[p++] = stream.read();
				npcInfo[p] = stream.read();
				stream.readShort();
				int lines = stream.read();
				npcScripts[npcCount] = new byte[1 + lines * 3 + 2];
				npcScripts[npcCount][0] = (byte) lines;
				int q = 1;
				for (; lines > 0; lines--) {
					npcScripts[npcCount][q++] = stream.readByte();
					npcScripts[npcCount][q++] = stream.readByte();
					npcScripts[npcCount][q++] = stream.readByte();
				}
				npcScripts[npcCount][q++] = stream.readByte();
				npcScripts[npcCount][q] = stream.readByte();
				npcCount++;
				break;
			}
			case 8: {
				stream.read(regionTable, regionCount * 7, 7);
				regionCount++;
				break;
			}
			default:
				break;
			}
		}
		stream.close();
		ResourceLoader.closeStreams();
		Graphics g = tileSheet.getGraphics();

		int[] tileMap = new int[256];
		int[] tileOffsets = new int[8];
		int tileSlot = 0;
		int rowPos = 0;
		for (int r = 0; r < tileSheetRowCount; r++) {
			int tileId = tileIdx[r];
			if (tileSheetRows[rowPos] != tileId) {
				tileSheetRows[rowPos] = tileId;
				if (tileImages[tileId] == null) {
					tileImages[tileId] = ResourceLoader.loadImage(tileImageIds[tileId]);
				}
				int rows = tileImages[tileId].getHeight() / 12;
				tileRows[tileId] = rows;
				tileCounts[tileId] = rows * (tileImages[tileId].getWidth() / 12);
				g.drawImage(tileImages[tileId], 0, rowPos * 12, Graphics.LEFT | Graphics.TOP);
			}
			tileOffsets[tileId] = tileSlot;
			for (int t = 0; t < tileCounts[tileId]; t++) {
				tileMap[tileSlot] = tileId;
				tileSlot++;
			}
			for (int t = 1; t < tileRows[tileId]; t++) {
				tileSheetRows[rowPos + t] = 256;
			}
			rowPos += tileRows[tileId];
		}

		buildTileBits();

		if (currentMap != SORCERER_ID) {
			clearedFlags[clearedIndex(0, SORCERER_ID, chapter)] = 0;
		}
		int ci = 0;
		for (int c = 0; c < groupCount; c++) {
			int cx = groupInfo[ci++];
			int cy = groupInfo[ci++];
			int script = groupInfo[ci++];
			if (storyFlag >= 27 && storyFlag < 29) {
				cx = 9;
				cy = 11;
			}
			if (clearedFlags[clearedIndex(c, currentMap, chapter)] == 0) {
				spawnGroup(script, c, cx, cy);
			}
		}
		if (npcCount > 0) {
			int ni = 0;
			for (int n = 0; n < npcCount; n++) {
				int nx = npcInfo[ni++];
				int ny = npcInfo[ni++];
				int nType = npcInfo[ni++];
				int sprite = Actor.spriteForKind[14];
				if (nType == 10) {
					sprite = Actor.spriteForKind[15];
				} else if (nType == 11) {
					sprite = Actor.spriteForKind[16];
				} else if (nType == 12) {
					sprite = Actor.spriteForKind[17];
				} else if (nType == 13) {
					sprite = Actor.spriteForKind[18];
				} else if (nType == 14) {
					sprite = Actor.spriteForKind[19];
				}
				loadSprite(sprite);
				npcs[n] = new Actor(2, nType, spriteImages[sprite]);
				npcs[n].setPosition(nx * 12 + 6, ny * 12 + 12);
				if (nType == 13) {
					npcs[n].setPosition(nx * 12 + 6 - (spriteImages[sprite].getWidth() / 5 >> 1), ny * 12 + 8);
				} else if (nType == 14) {
					npcs[n].setPosition(nx * 12 + 6, ny * 12 + 12 - 8);
				}
			}
		}
		if (hasEncounter) {
			int slot = findEnemyIndex(encounterId);
			enemies[slot].setFixedPosition(encounterX, encounterY);
		}
		if (previousMap == SORCERER_ID && currentMap != SORCERER_ID) {
			towerFloor++;
		}
		animCount = 0;
		int total = mapWidth * mapHeight;
		animEntries = new int[total * 9];
		int ae = 0;
		// each animated tile uses 9 ints: x, y, timer, first frame, idle time, frame time, frame count, current frame, base tile
		for (int t = 0; t < total; t++) {
			int tileVal = mapTiles[t] & 0xff;
			int kind = tileMap[tileVal];
			int[] rule = tileAnimRules[kind];
			int rlen = rule.length;
			if (rlen >= 6) {
				int local = tileVal - tileOffsets[kind];
				for (int r = 0; r < rlen; r += 6) {
					if (local == rule[r]) {
						int ax = t % mapWidth;
						int ay = t / mapWidth;
						animEntries[ae++] = ax;
						animEntries[ae++] = ay;
						animEntries[ae++] = animCount * (ax + 32) * (ay + 432) + (ay + ax) * 3242;
						animEntries[ae++] = tileOffsets[rule[r + 1]] + rule[r + 2];
						animEntries[ae++] = rule[r + 4];
						animEntries[ae++] = rule[r + 5];
						animEntries[ae++] = rule[r + 3];
						animEntries[ae++] = 0;
						animEntries[ae++] = local + tileOffsets[kind];
						animCount++;
					}
				}
			}
		}
		previousMap = currentMap;
	}

	private void updateAnimEntries(int delta) {
		int idx = 0;
		for (int e = 0; e < animCount; e++) {
			int ax = animEntries[idx++];
			int ay = animEntries[idx++];
			animEntries[idx] += delta;
			int absV = Math.abs(animEntries[idx]);
			idx++;
			int firstFrame = animEntries[idx++];
			int idleTime = animEntries[idx++];
			int frameTime = animEntries[idx++];
			int cycle = absV % (idleTime + frameTime * animEntries[idx++]);
			int frameIdx;
			if (cycle < idleTime) {
				frameIdx = 0;
			} else {
				frameIdx = 1 + (cycle - idleTime) / frameTime;
			}
			if (frameIdx != animEntries[idx]) {
				animEntries[idx] = frameIdx;
				byte tileVal;
				if (frameIdx == 0) {
					idx++;
					tileVal = (byte) animEntries[idx];
					idx++;
				} else {
					frameIdx--;
					tileVal = (byte) (firstFrame + frameIdx);
					idx += 2;
				}
				setMapTile(ax, ay, tileVal);
			} else {
				idx += 2;
			}
		}
	}

	private int clearedIndex(int group, int map, int chapterIndex) {
		return group + MAX_ENEMIES * map + chapterIndex * MAX_ENEMIES * mapCount;
	}

	/** Spawns one enemy of the strongest kind listed in the script. */
	private void spawnGroup(int script, int group, int x, int y) {
		byte strongest = 0;
		int end = script + ((scriptData[script] & 0xff) + 2);
		for (int count = scriptData[end++]; count > 0; count--) {
			byte kind = scriptData[end];
			end += 2;
			if (kind > strongest) {
				strongest = kind;
			}
		}
		spawnEnemies(group, script, strongest, 1);
		enemies[enemyCount - 1].setup(group, script, x, y);
	}

	private void spawnEnemies(int slot, int index, int kind, int count) {
		int k = kind * 17;
		byte health = enemyStats[k++];
		byte power = enemyStats[k++];
		int speed = enemyStats[k++] & 0xff;
		int xpValue = enemyStats[k++] & 0xff;
		byte behavior = enemyStats[k++];
		int sightRange = enemyStats[k++] * 10;
		byte shotType = enemyStats[k++];
		byte shotCount = enemyStats[k++];
		byte shotSpeed = enemyStats[k++];
		int interval = enemyStats[k++] * 1000;
		int attackRange = enemyStats[k++] * 10;
		byte shotDamage = enemyStats[k++];
		byte flags = enemyStats[k++];
		byte flyHeight = enemyStats[k++];
		byte specialTime = enemyStats[k++];
		byte hitStun = enemyStats[k++];
		byte alertDelay = enemyStats[k];
		for (int t = 0; t < count; t++) {
			if (battleMode == 1) {
				spawnEnemy(slot, index, kind, spawnPoints[enemyCount] >> 16, spawnPoints[enemyCount] & 0xffff);
			} else {
				spawnEnemy(slot, index, kind, 0, 0);
			}
			slot++;
			enemies[enemyCount - 1].setStats(health, power, speed, behavior, sightRange, shotType, shotCount, shotSpeed,
					interval, attackRange, shotDamage, flags, flyHeight, specialTime, hitStun, alertDelay);
			pendingXp += xpValue;
		}
	}

	private void spawnEnemy(int slot, int index, int kind, int tileX, int tileY) {
		int sprite = Actor.spriteForKind[kind];
		loadSprite(sprite);
		enemies[enemyCount] = new Actor(1, kind, spriteImages[sprite]);
		enemies[enemyCount].setup(slot, index, tileX, tileY);
		enemyCount++;
	}

	private void loadSprite(int index) {
		if (spriteImages[index] == null) {
			if (Actor.paletteResources[index] == -1) {
				spriteImages[index] = ResourceLoader.loadImage(Actor.spriteResources[index]);
			} else {
				spriteImages[index] = loadPngWithCrc(Actor.spriteResources[index], Actor.paletteResources[index]);
			}
		}
	}

	private void enterArena() {
		savedPlayerX = player.pixelX;
		savedPlayerY = player.pixelY;
		savedFacing = player.facing;
		player.setPosition(ARENA_COLUMN * 12 + 6, 132);
		player.facing = 1;
		setActionTimer(300);
	}

	private void completeEncounter() {
		applyRewards();
		returnFromEncounter();
		hasEncounter = false;
	}

	private void markDefeated() {
		clearedFlags[clearedIndex(encounterId, currentMap, chapter)] = 1;
		killCount += enemyCount;
		if (storyFlag > 38 && currentMap == SORCERER_ID) {
			completeEncounter();
		} else {
			resultStage = 0;
			setScreen(5);
		}
	}

	private void onPlayerDeath() {
		resultStage = 4;
		setScreen(5);
		playerDied = true;
		if (currentMap == SORCERER_ID) {
			currentMap = sorcererRoute[towerFloor * 3 + 1];
			player.entranceId = 0;
			entryMode = 1;
		}
		saveGame();
	}

	private void applyRewards() {
		int base = encounterId * 3;
		if (enemyRewardFlags[base + 0] == 1) {
			if (enemyRewardFlags[base + 1] == 1) {
				advanceStory(false);
			} else {
				advanceStory(true);
			}
		}
		if (enemyRewardFlags[base + 2] == 1) {
			for (int chapterIndex = chapter; chapterIndex < 6; chapterIndex++) {
				clearedFlags[clearedIndex(encounterId, currentMap, chapterIndex)] = 1;
			}
		}
		experience += pendingXp;
		gold += pendingGold;
	}

	public static void advanceStory(boolean story) {
		if (story) {
			storyFlag++;
			if (storyFlag == 40) {
				Actor first = enemies[0];
				int slot = first.projectileIds[first.projectileIndex];
				first.shooting = false;
				Projectiles.setOrigin(first.fixedX, first.fixedY - (first.height << 15), slot);
				Projectiles.fireAt(54, 60, first.projectileSpeed, slot);
			} else if (storyFlag == 29) {
				Actor first = enemies[0];
				int slot = first.projectileIds[first.projectileIndex];
				first.shooting = false;
				Projectiles.setOrigin(first.fixedX, first.fixedY - (first.height << 15), slot);
				Projectiles.fireAt(player.pixelX, Actor.focusY() >> 16, first.projectileSpeed, slot);
			}
		} else {
			mapProgress[currentMap]++;
		}
		triggersPending = true;
		collectVisible();
		restoreRegionTiles();
		findQuestMarker();
		removeKeyItems();
	}

	/** Keeps a copy of the original tiles of every region. */
	private void loadRegionBytes() {
		int off = 0;
		for (int r = 0; r < regionCount; r++) {
			byte x = regionTable[off + 0];
			int y = regionTable[off + 1];
			byte w = regionTable[off + 2];
			byte h = regionTable[off + 3];
			regionData[r] = new byte[w * h];
			int x2 = w + x;
			int y2 = h + y;
			int idx = 0;
			for (; y < y2; y++) {
				for (int cx = regionTable[off + 0]; cx < x2; cx++) {
					regionData[r][idx] = mapTiles[y * mapWidth + cx];
					idx++;
				}
			}
			off += 7;
		}
	}

	/** Blocks the regions that are closed at the current story progress. */
	private void applyRegionTiles() {
		loadRegionBytes();
		int off = 0;
		for (int r = 0; r < regionCount; r++) {
			int storyVal = storyFlag;
			if (regionTable[off + 6] == 1) {
				storyVal = mapProgress[currentMap];
			}
			if (storyVal >= regionTable[off + 4] && storyVal <= regionTable[off + 5]) {
				byte x = regionTable[off + 0];
				int y = regionTable[off + 1];
				byte w = regionTable[off + 2];
				byte h = regionTable[off + 3];
				int x2 = w + x;
				int y2 = h + y;
				for (; y < y2; y++) {
					for (int cx = regionTable[off + 0]; cx < x2; cx++) {
						mapTiles[y * mapWidth + cx] = 2;
					}
				}
			}
			off += 7;
		}
	}

	/** Restores the original tiles of regions opened by the last story step. */
	private static void restoreRegionTiles() {
		int off = 0;
		for (int r = 0; r < regionCount; r++) {
			int storyVal = storyFlag;
			if (regionTable[off + 6] == 1) {
				storyVal = mapProgress[currentMap];
			}
			if (storyVal - 1 == regionTable[off + 5]) {
				byte x = regionTable[off + 0];
				int y = regionTable[off + 1];
				int x2 = x + regionTable[off + 2];
				int y2 = y + regionTable[off + 3];
				int idx = 0;
				for (; y < y2; y++) {
					for (int cx = x; cx < x2; cx++) {
						setMapTile(cx, y, regionData[r][idx]);
						idx++;
					}
				}
			}
			off += 7;
		}
	}

	public void handleExit() {
		int side = 0;
		int edge = 0;
		int px = player.pixelX;
		int py = player.pixelY;
		if (px < 0) {
			side = 0;
			edge = 1;
		} else if (py < 0) {
			side = 1;
			edge = 1;
		} else if (py >= mapHeight * 12) {
			side = 2;
			edge = 1;
		} else if (px >= mapWidth * 12) {
			side = 3;
			edge = 1;
		}
		if (edge != 0) {
			if (battleMode == 0) {
				entryMode = 0;
				exitSide = side;
				int off = 0;
				for (int e = 0; e < exitCount; e++) {
					byte ex1 = exitRecords[off + 0];
					byte ey1 = exitRecords[off + 1];
					int ex2 = exitRecords[off + 2] + ex1;
					int ey2 = exitRecords[off + 3] + ey1;
					if (exitSide == 3 && ex2 == mapWidth || exitSide == 0 && ex1 == 0
							|| exitSide == 1 && ey1 == 0 || exitSide == 2 && ey2 == mapHeight) {
						exitOffsetX = ex1 * 12 - px;
						exitOffsetY = ey1 * 12 - py;
						if (exitOffsetX > -6) {
							exitOffsetX = -6;
						}
						currentMap = exitRecords[off + 4];
						positionPending = true;
						setScreen(2);
						return;
					}
					off += 5;
				}
				return;
			}
			returnFromEncounter();
		}
	}

	public static boolean isFinalBossStage() {
		return currentMap == SORCERER_ID && storyFlag == 29;
	}

	public static boolean isInBossRange() {
		return storyFlag > 38 && storyFlag < 45 && battleMode == 0
				&& currentMap == SORCERER_ID;
	}

	private void returnFromEncounter() {
		hasEncounter = true;
		if (!player.isAlive() && storyFlag == 30) {
			advanceStory(true);
			hasEncounter = false;
			actionTimer = 0;
		} else {
			player.setPosition(savedPlayerX, savedPlayerY);
			player.facing = savedFacing;
			setScreen(2);
		}
		battleMode = 0;
		player.resetActions();
	}

	private void placeFromExits() {
		int mw = mapWidth * 12;
		int mh = mapHeight * 12;
		if (entryMode == 0) {
			int off = 0;
			for (int e = 0; e < exitCount; e++) {
				int ex1 = exitRecords[off + 0] * 12;
				int ey1 = exitRecords[off + 1] * 12;
				int ex2 = exitRecords[off + 2] * 12 + ex1;
				int ey2 = exitRecords[off + 3] * 12 + ey1;
				off += 5;
				if (exitSide == 3 && ex1 == 0) {
					player.setPosition(1, ey1 - exitOffsetY);
				} else if (exitSide == 0 && ex2 == mw) {
					player.setPosition(mw - 1, ey1 - exitOffsetY);
				} else {
					int px1 = ex1 - exitOffsetX;
					if (exitSide == 2 && ey1 == 0) {
						player.setPosition(px1, 6);
					} else if (exitSide == 1 && ey2 == mh) {
						player.setPosition(px1, mh - 1);
					}
				}
			}
			return;
		}
		if (entryMode == 1) {
			int off = 0;
			for (int e = 0; e < entranceCount; e++) {
				if (entrances[off + 3] == player.entranceId) {
					int nx = entrances[off + 0] * 12;
					int ny = entrances[off + 1] * 12;
					player.setPosition(nx + 6, ny + 18);
					player.facing = 2;
					if (currentMap == SORCERER_ID) {
						player.facing = 1;
					}
					return;
				}
				off += 6;
			}
			return;
		}
	}

	public static int randomRgb() {
		return random.nextInt() & 0xffffff;
	}

	private void increaseLevel() {
		level++;
		player.maxHealth = 5 + level * 3;
		player.power = levelPower[level];
		magicLevel = levelMagic[level];
		player.health = player.maxHealth;
	}

	private boolean canLevelUp() {
		if (level < 16) {
			int next = levelXpThresholds[level + 1];
			if (experience + pendingXp >= next) {
				return true;
			}
		}
		return false;
	}

	private static void removeKeyItems() {
		for (int i = 0; i < keyItemRemovals.length; i += 2) {
			if (keyItemRemovals[i + 0] == storyFlag) {
				for (int k = 0; k < keyItems.length; k++) {
					if (keyItems[k] == keyItemRemovals[i + 1]) {
						keyItems[k] = 127;
					}
				}
			}
		}
	}

	public static final int keyToAction(int key, int gameAction) {
		if (key == Canvas.KEY_NUM2) {
			return 0;
		}
		if (key == Canvas.KEY_NUM8) {
			return 2;
		}
		if (key == Canvas.KEY_NUM4) {
			return 3;
		}
		if (key == Canvas.KEY_NUM6) {
			return 1;
		}
		if (key == Canvas.KEY_NUM5) {
			return 4;
		}
		if (key == Canvas.KEY_NUM1) {
			return 6;
		}
		if (key == Canvas.KEY_STAR) {
			return 8;
		}
		if (key == Canvas.KEY_POUND) {
			return 5;
		}
		if (key == Canvas.KEY_NUM0) {
			return 7;
		}
		if (gameAction == Canvas.UP) {
			return 0;
		}
		if (gameAction == Canvas.DOWN) {
			return 2;
		}
		if (gameAction == Canvas.LEFT) {
			return 3;
		}
		if (gameAction == Canvas.RIGHT) {
			return 1;
		}
		if (gameAction == Canvas.FIRE) {
			return 4;
		}
		return -1;
	}

	public static int maxAbsDistance(int dx, int dy) {
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
	}

	public static void setMapTile(int x, int y, byte value) {
		mapTiles[x + y * mapWidth] = value;
		if (x >= cacheTileX && x < cacheTileX + bufferTilesX
				&& y >= cacheTileY && y < cacheTileY + bufferTilesY) {
			int px = x % bufferTilesX * 12;
			int py = y % bufferTilesY * 12;
			mapGraphics.setClip(px, py, 12, 12);
			int off = value * 12;
			int sx = px - off % tileSheet.getWidth();
			int sy = py - off / tileSheet.getWidth() * 12;
			mapGraphics.drawImage(tileSheet, sx, sy, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Draws the visible part of the map, refreshing the wrap-around buffer as the camera moves. */
	public void drawTileViewport(Graphics g, int vx, int vy, int vw, int vh, int camX, int camY) {
		if (camX < 0) {
			camX = 0;
		} else {
			int maxX = mapWidth * 12 - vw;
			if (camX > maxX) {
				camX = maxX;
			}
		}
		if (camY < 0) {
			camY = 0;
		} else {
			int maxY = mapHeight * 12 - vh;
			if (camY > maxY) {
				camY = maxY;
			}
		}
		int tileX = camX / 12;
		int tileY = camY / 12;
		int offX = camX - tileX * 12;
		int offY = camY - tileY * 12;
		int dxT = tileX - cacheTileX;
		int dyT = tileY - cacheTileY;
		if (cacheTileX == -1 || dxT > 1 || dxT < -1 || dyT > 1 || dyT < -1) {
			Graphics bg = mapGraphics;
			int bw = camX - offX;
			int bh = camY - offY;
			int sw = bw % mapBuffer.getWidth();
			int sh = bh % mapBuffer.getHeight();
			int bi = tileX % bufferTilesX;
			int bj = tileY % bufferTilesY;
			int nx = bufferTilesX - bi;
			int ny = bufferTilesY - bj;
			drawTileBlock(bg, sw, sh, tileX, tileY, nx, ny);
			drawTileBlock(bg, sw, sh - bj * 12, tileX, tileY + ny, nx, bj);
			drawTileBlock(bg, sw - bi * 12, sh, tileX + nx, tileY, bi, ny);
			drawTileBlock(bg, sw - bi * 12, sh - bj * 12, tileX + nx, tileY + ny, bi, bj);
		} else if (dxT != 0 || dyT != 0) {
			Graphics bg = mapGraphics;
			int sx = 0;
			int sy = 0;
			int scrollStep = 0;
			int newRow = -1;
			int newCol = -1;
			if (tileX < cacheTileX) {
				scrollStep = 12;
				newCol = 0;
			} else if (tileX > cacheTileX) {
				scrollStep = -12;
				newCol = bufferTilesX - 1;
			}
			if (tileY < cacheTileY) {
				scrollStep = 12;
				newRow = 0;
			} else if (tileY > cacheTileY) {
				scrollStep = -12;
				newRow = bufferTilesY - 1;
			}
			if (newCol != -1) {
				int col = (tileX + newCol) % mapWidth;
				int wx = camX - offX + newCol * 12;
				int wy = camY - offY;
				int gwx = wx % mapBuffer.getWidth();
				int gwy = wy % mapBuffer.getHeight();
				int idx = col + tileY * mapWidth;
				int rows = bufferTilesY;
				if (tileY + rows > mapHeight) {
					rows = mapHeight - tileY;
				}
				for (int row = 0; row < bufferTilesY; row++) {
					bg.setClip(gwx, gwy, 12, 12);
					int tv = mapTiles[idx] * 12;
					int tRow = tv / tileSheet.getWidth();
					int tx = gwx - tv + tRow * tileSheet.getWidth();
					bg.drawImage(tileSheet, tx, gwy - tRow * 12, Graphics.LEFT | Graphics.TOP);
					idx += mapWidth;
					gwy += 12;
					if (gwy >= mapBuffer.getHeight()) {
						gwy = 0;
					}
					if (row == rows - 1) {
						idx %= mapWidth;
					}
				}
			}
			if (newRow != -1) {
				int row = (tileY + newRow) % mapHeight;
				int wx = camX - offX;
				int wy = camY - offY + newRow * 12;
				int gwx = wx % mapBuffer.getWidth();
				int gwy = wy % mapBuffer.getHeight();
				int idx = tileX + row * mapWidth;
				int cols = bufferTilesX;
				if (tileX + cols > mapWidth) {
					cols = mapWidth - tileX;
				}
				for (int col = 0; col < bufferTilesX; col++) {
					int tv = mapTiles[idx] * 12;
					bg.setClip(gwx, gwy, 12, 12);
					int tRow = tv / tileSheet.getWidth();
					int tx = gwx - tv + tRow * tileSheet.getWidth();
					bg.drawImage(tileSheet, tx, gwy - tRow * 12, Graphics.LEFT | Graphics.TOP);
					idx++;
					gwx += 12;
					if (gwx >= mapBuffer.getWidth()) {
						gwx = 0;
					}
					if (col == cols - 1) {
						idx -= mapWidth;
					}
				}
			}
		}
		cacheTileX = tileX;
		cacheTileY = tileY;
		int sx = camX - offX;
		int sy = camY - offY;
		int gx = sx % mapBuffer.getWidth();
		int gy = sy % mapBuffer.getHeight();
		int dx = vx - offX - gx;
		int dy = vy - offY - gy;
		g.drawImage(mapBuffer, dx, dy, Graphics.LEFT | Graphics.TOP);
		g.drawImage(mapBuffer, dx, dy + mapBuffer.getHeight(), Graphics.LEFT | Graphics.TOP);
		int dx2 = dx + mapBuffer.getWidth();
		g.drawImage(mapBuffer, dx2, dy, Graphics.LEFT | Graphics.TOP);
		g.drawImage(mapBuffer, dx2, dy + mapBuffer.getHeight(), Graphics.LEFT | Graphics.TOP);
	}

	private void drawTileBlock(Graphics g, int x, int y, int tx, int ty,
			int cols, int rows) {
		if (tx + cols > mapWidth) {
			cols--;
		}
		if (ty + rows > mapHeight) {
			rows--;
		}
		int rowY = y;
		int idx = tx + ty * mapWidth;
		for (int r = 0; r < rows; r++) {
			int cX = x;
			int cIdx = idx;
			for (int c = 0; c < cols; c++) {
				int tv = mapTiles[cIdx] * 12;
				int tRow = tv / tileSheet.getWidth();
				g.setClip(cX, rowY, 12, 12);
				int dx = cX - (tv - tRow * tileSheet.getWidth());
				g.drawImage(tileSheet, dx, rowY - tRow * 12, Graphics.LEFT | Graphics.TOP);
				cX += 12;
				cIdx++;
			}
			rowY += 12;
			idx += mapWidth;
		}
	}
}
