/*
 * Runs a tile-map action game on a MIDP canvas. Every scene change goes through setState, which
 * enters loading mode 1; updateLoading then advances a step counter once per tick, running one
 * advanceStep stage per tick for map loads, until step 17 switches to the requested mode. In play
 * mode 2, tick feeds batches of at least 25 ms to updateWorld, which moves creatures and runs
 * story triggers, pickups and battles, while render draws a ring-buffered map, sprites, HUD and
 * panels. Shared static tables filled by loadStage, together with storyStep, stageCounters and
 * visitFlags, decide what is active, and saveGame and loadGame share one field order.
 */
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

/**
 * Game state lives in the fields below; many are static so that static helpers such as setTileAt,
 * drawTileRow, inBossStage and sizeClass can read the map, camera and story position without an
 * instance.
 */
public class FantasyWarrior2_Evil extends GameMIDlet implements GameScreenListener {
    /**
     * Tiles are 12 pixels square. Tile coordinates from stage data become pixels by multiplying by
     * this, and the 72 by 48 composite tile sheet holds 6 columns by 4 rows of tiles.
     */
    private static final int TILE_SIZE = 12;
    /**
     * Height of the HUD strip at the top of the screen. isOnScreen and clipToTile keep world
     * drawing below it, and the visible map area is screenHeight minus this.
     */
    private static final int HUD_HEIGHT = 22;
    /**
     * Milliseconds the splash image stays up in updateMenu, unless a key press sets skipRequested
     * first.
     */
    private static final int SPLASH_SHOW_TIME = 2000;

    private int spare = 0;
    /**
     * Shared sound player, copied from soundPlayer in the constructor so the static helpers
     * playTrack and playSound can reach it.
     */
    public static ScreenListener sound;
    private boolean gameOverShown;
    private boolean ready;
    private boolean pendingMessage;
    private boolean pendingItem;
    private int messageId;
    /**
     * Id of the looping track playTrack last started; a request for the same id does nothing.
     * enter sets it to -65536, which none of the track ids used here equal, so the next request
     * restarts music.
     */
    private static int lastMusic;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Splash state for updateMenu: -1 before the splash starts and 0 while it shows;
     * dialogDeadline holds the elapsed time at which it ends.
     */
    private int dialogState = -1;
    private int dialogDeadline = -1;
    /**
     * Set by every key press and read by updateMenu to end the splash early; updateMenu clears it
     * when the splash ends.
     */
    private boolean skipRequested = false;
    private Image splashImage = null;
    /**
     * Set by loadEncounter when the last enemy group in the battle record is kind 15; drawMarker
     * then draws fire particles with the ICON_CALM icon instead of the alternating idle pair.
     */
    private boolean specialTile;
    private boolean creditsShown;
    /**
     * Fire charge in milliseconds of play, full at 8000. tryFire needs it full, updateWorld
     * refills it by each frame delta, and drawChargeBar shows it as a 16-pixel column.
     */
    private int chargeMeter;
    /**
     * Entry type byte from the current stage header. Type 0 moves the grid marker to this map;
     * type 2 replaces spawn bytes and enemy encounter offsets with values from the LEVEL_LINKS row
     * for returnCount.
     */
    private int entryType;
    /**
     * Resource id of each tileset image; TILESET_FLAGS holds one packed bit per tile of the same
     * set, which expandTileBits spreads into tileBits.
     */
    private static final int[] TILESET_IDS;
    private static final int[] TILESET_FLAGS;

    /**
     * Pixel x offsets of icons packed side by side in iconSheet, each the previous offset plus the
     * width of the icon before it. ICON_RISE is drawn 14 wide, so ICON_FALL starts at 14;
     * ICON_FALL is 13 wide, so ICON_HIT starts at 27, and so on up to ICON_OFFSET at 118, the
     * charge ring icon whose second frame sits 14 pixels further right.
     */
    private static final int ICON_RISE = 0;
    private static final int ICON_FALL = ICON_RISE + 14;
    private static final int ICON_HIT = ICON_FALL + 13;
    private static final int ICON_IDLE_A = ICON_HIT + 10;
    private static final int ICON_IDLE_B = ICON_IDLE_A + 10;
    private static final int ICON_DIZZY = ICON_IDLE_B + 10;
    private static final int ICON_STUN = ICON_DIZZY + 6;
    private static final int ICON_STUN_LOW = ICON_STUN + 6;
    private static final int ICON_ANGRY_A = ICON_STUN_LOW + 13;
    private static final int ICON_ANGRY_B = ICON_ANGRY_A + 12;
    private static final int ICON_CALM = ICON_ANGRY_B + 12;
    private static final int ICON_OFFSET = ICON_CALM + 12;

    private Image iconSheet;
    private boolean leaving;
    /**
     * One byte per world-grid cell, set to 1 when the map with that index finishes loading; saved
     * with the game and painted as visited by drawGridAt.
     */
    private byte[] cleared;
    /**
     * Indexed by storyStep: the grid cell drawGridAt highlights for that step. Steps past its end
     * highlight nothing.
     */
    private byte[] highlightTable;
    /**
     * Column and row of each world-grid cell, unpacked in the constructor; the cell index is the
     * same map index used by cleared and mapPosition.
     */
    private int[] cellCol;
    private int[] cellRow;
    /**
     * Counts down by the frame delta. While positive, handleAction ignores play input in mode 2;
     * setFlash loads it, and the story step 38 and 50 handlers set it back to 0.
     */
    private int flashTimer;
    private boolean blockAction;
    /**
     * Milliseconds left in a boss-phase fade, set to 1024 by advanceBossPhase and counted down in
     * updateWorld; render moves bossPhase on once it drops below 0.
     */
    private int cutsceneTimer;
    /**
     * One-shot flag for layoutPanel: the next panel is only two text lines tall, then the flag
     * clears.
     */
    private boolean titleMode;
    /**
     * True once loading step 16 has run. Until then render draws nothing but the loading bar in
     * mode 1, and while it is false loading step 4 starts a new game and restores the save.
     */
    private boolean loaded;
    /**
     * Battle spawn positions read from stage sections of type 4, each packed with x in the high 16
     * bits and y in the low 16; loadNpcData unpacks entry n for the n-th enemy created in the
     * battle.
     */
    private int[] spawnPos;
    /**
     * Status panel text: lines holds the wrapped stats text built by buildInfoText, textLines its
     * count, and paragraphs[0] the wrapped bold heading, all wrapped to textWidth.
     */
    private int textWidth;
    private int textLines;
    private String[][] paragraphs;
    private String[] lines;
    private Font smallFont;
    private Font boldFont;
    /**
     * Taller of the plain and bold font heights; drawDialog uses lineHeight as its scroll unit.
     */
    private int lineHeight;
    private int boldLineHeight;
    /**
     * Map pixel position saved by saveLevelPos before a battle moves the player, restored together
     * with savedState as facing by returnToMap.
     */
    private int savedX;
    private int savedY;
    /**
     * Position of the map enemy that started the battle; when respawnPending is set, loadStage
     * puts that enemy back there after the map reloads.
     */
    private int pendingX;
    private int pendingY;
    private int savedState;
    /**
     * Must be 0 or less before updateWorld starts a boss phase or runs the story step 36 transfer.
     */
    public static int hazardCounter;
    /**
     * One flag bit per tile of the composite sheet, in sheet order, built by expandTileBits.
     */
    public static int[] tileBits;
    /**
     * 1 while the shared battle map is loaded for a fight, 0 on normal maps. It selects the battle
     * branches in loading, music, particle updates, firing, death handling and edge exits.
     */
    public static int dungeonMode;
    /**
     * Experience and gold the running battle will award: loadNpcData adds each enemy's xp,
     * loadEncounter reads the gold, and applyRewards banks both.
     */
    private int pendingXp;
    private int pendingGold;
    /**
     * Set by returnToMap so the next loadStage moves the battled enemy back to pendingX and
     * pendingY; cleared at load step 9, in enterTitle and in finishLevel.
     */
    private boolean respawnPending;
    /**
     * Id of the map enemy whose battle is running; it indexes enemyFlags and visitFlags and lets
     * findEnemyIndex locate that enemy again.
     */
    private int enemyKey;
    private Image[] spriteImages;
    private Image itemSheet;
    /**
     * Milliseconds of world play, raised by each update's delta. Drawing reads its bits for
     * blinking and wobble; for example bit 6 flips every 64 ms.
     */
    public static int animTick;
    /**
     * Loading step counter, raised once per tick by updateLoading. After step 17 switches modes it
     * reaches 18, and tick uses 18 and 19 to clear frameAccum over two ticks before setting it
     * back to 0.
     */
    private int step;
    /**
     * How placeAtSpawn positions the player after a load: 0 keeps the offset along the exit
     * crossed on a map edge, 1 uses the spawn point whose zone kind equals player.zoneKind.
     */
    private int respawnKind;
    /**
     * Index of the NPC close enough to talk to, or -1. While set, fire talks instead of shooting
     * and the HUD shows a talk icon instead of the selected item.
     */
    private int activeNpc;
    /**
     * String index and arguments of the next text panel; updateLoading formats them at step 1 of
     * modes 4, 6 and 7.
     */
    private int messageIndex;
    /**
     * Per-enemy defeat flags addressed by visitIndex: 10 entries per map, stageCount maps per
     * chapter slot, six slots. A 1 stops loadStage from spawning that map enemy.
     */
    private byte[] visitFlags;
    public static Creature[] enemies;
    public static int enemyCount;
    /**
     * Set to enemyCount when a battle loads and to 0 at the start of every stage load. While it is
     * 0 the charge meter is held at its floor, and in a battle with the player alive it ends the
     * fight as a win.
     */
    public static int spawnGate;
    /**
     * Three flag bytes per map enemy from stage sections of type 5, read by applyRewards after
     * that enemy's battle.
     */
    private byte[] enemyFlags;
    /**
     * Creatures painted each frame, sorted by depth: the player, NPCs present at the current
     * storyStep, then every enemy; 23 slots cover the player, 12 NPCs and 10 enemies.
     */
    private static Creature[] drawList;
    private static int drawCount;
    /**
     * Deferred request carried out by reset: 1 hands soft key 1 to the session and 2 runs
     * exitToMenu. onPause and the back command both set 2.
     */
    private int pendingAction = 0;
    private int selectedItem;
    /**
     * Counts per inventory slot; selectedItem picks the slot shown in the HUD and used by tryFire.
     */
    public static int[] inventory;
    /**
     * Current screen mode: 1 loading, 2 world play, 3 status panel, 4 message, 5 reward and
     * level-up menu, 6 and 7 the two purchase dialogs. subMode is the mode a load ends in, and
     * lastMode the mode active when the load began.
     */
    private static int mode;
    private int subMode;
    private int lastMode;
    /**
     * Map edge the player left by, as set in checkEdges: 0 left, 1 top, 2 bottom, 3 right.
     * placeAtSpawn enters on the opposite edge, and loadGame reuses it as the facing.
     */
    private int exitSide;
    /**
     * Seven bytes per region from stage sections of type 8: x, y, width, height, first and last
     * active value, and a flag choosing stageCounters[mapId] over storyStep as that value.
     * regionTiles keeps each region's original tiles.
     */
    private byte[] regionTable;
    private byte[][] regionTiles;
    private int regionCount;
    private Command backCommand;
    private Image backIcon;
    /**
     * Number of maps in the stage resource, read from its first byte; it sets the per-chapter
     * stride of visitIndex.
     */
    private int stageCount;
    private Image hudIcons;
    /**
     * Three bytes per story trigger from the stage header: the value to match, the message index,
     * and a flag choosing stageCounters[mapId] over storyStep as the compared value.
     */
    private byte[] doorTable;
    private int doorCount;
    private boolean pendingTrigger;
    /**
     * Per-NPC script: byte 0 is the entry count n, then n triples of story step, reply message and
     * advance flag, then the step from which the NPC is present and the step at which it leaves.
     */
    public static byte[][] npcTriggers;
    /**
     * Makes render draw the world and HUD in the next frame even when mode is not 2, as after a
     * load or resume; render clears it every frame.
     */
    private boolean forceDraw;
    /**
     * Pixel position of the marker drawn over an NPC, and that NPC's index or -1; set by
     * findMarker.
     */
    private int markerX;
    private int markerY;
    private int markerIndex;
    /**
     * Music choice byte from the stage header, mapped to a track in tick.
     */
    private int musicKind;
    /**
     * Selects the STAGE_TABLE row and the chapter slot of visitIndex; advanceBossPhase raises it
     * by one at the end of a boss sequence.
     */
    private int chapter;
    /**
     * Map being played; 11 is the start map, and battles load stage 20 while mapId keeps the map
     * the battle began on.
     */
    public static int mapId;
    private int prevLevel;
    /**
     * Rows of four ints indexed by returnCount: an encounter offset for enemies on entry-type-2
     * maps, two spawn-table bytes, and the map a death on map 19 sends the player to.
     */
    private static final int[] LEVEL_LINKS;
    /**
     * Counts departures from map 19 and selects the LEVEL_LINKS row; loadStage and the story step
     * 36 transfer raise it.
     */
    private int returnCount;
    /**
     * Rows of four per chapter: the storyStep that starts its boss sequence, then the map and the
     * tile x and y the player is moved to in phase 4.
     */
    private static final int[] STAGE_TABLE;
    /**
     * Boss sequence phase: 0 idle, 2 and 5 wait for cutsceneTimer, 3 shows a message, 4 moves the
     * player, 6 announces the next chapter. advanceBossPhase and render move it between these.
     */
    private int bossPhase;
    /**
     * World-grid cell drawn as the player's position; set to mapId only by stage headers of entry
     * type 0, so maps of other types keep the previous cell.
     */
    private int mapPosition;
    /**
     * 72 by 48 composite of the current stage's tilesets, 6 tiles across and 4 down; tile value v
     * is taken from row v * 12 / 72 at x offset (v * 12) % 72.
     */
    private static Image tileSheetImage;
    /**
     * Key input is latched: keyPressed records one action and clears pointerReady, the next update
     * runs handleAction, which sets pointerReady again, and pressCount tracks keys still held so
     * endPointer can stop movement once all are up.
     */
    private boolean pointerDown;
    private int pressedAction;
    private int releasedAction;
    private boolean pointerReady;
    private boolean releasePending;
    private int pressCount;
    /**
     * Current map tiles, mapWidth by mapHeight in row-major order; loadStage fills it, and
     * applyRegions and setTileAt change it in place.
     */
    public static byte[] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Indexed by playerLevel 0 to 16: the total xp needed to reach each level, and the power and
     * recharge rate granted at it.
     */
    private static final int[] XP_THRESHOLDS;
    private static final int[] POWER_BY_LEVEL;
    private static final int[] RECHARGE_BY_LEVEL;
    /**
     * 512 entries per full turn, scaled so 32768 stands for 1; callers multiply and shift right by
     * 15.
     */
    private static int[] sineTable;
    public static Creature player;
    public static Creature[] npcs;
    public int gold;
    private int xp;
    /**
     * Tenths of a full charge the meter keeps after firing: the floor is 8000 * rechargeRate / 10,
     * so rate 3 leaves 2400.
     */
    public int rechargeRate;
    public int playerLevel;
    /**
     * Milliseconds gathered since the last world update; tick runs an update once it reaches 25.
     */
    private int frameAccum;
    /**
     * Offset from the player to the origin of the exit crossed, in pixels; placeAtSpawn subtracts
     * it from the matching exit on the new map so the player keeps its place along the edge.
     */
    private int respawnX = -65536000;
    private int respawnY = -65536000;
    /**
     * Sheet columns for item kinds: drawObjects multiplies them by the draw width, and equipment
     * icons sit at 147 plus column times 10 on iconSheet. Several kinds share a column.
     */
    private static final int ICON_NONE = 0;
    private static final int ICON_SWORD = 2;
    private static final int ICON_BOW = 2;
    private static final int ICON_RING = 1;
    private static final int ICON_EMPTY = 0;
    private static final int ICON_ORB = 1;
    private static final int ICON_GLOVE = 2;
    private static final int ICON_BOOTS = 2;
    private static final int ICON_HELM = 2;
    private static final int ICON_AMULET = 3;
    private static final int ICON_CROWN = 4;
    /**
     * Three inventory counters. SLOT_POTION and SLOT_GOLD both index slot 0; slot 1 is bought for
     * 10 gold up to 3 and restores full health on death outside the boss stage; slot 2 starts at 1
     * and is bought for 150, then 500 gold, up to 3.
     */
    private static final int INVENTORY_SIZE = 3;
    private static final int SLOT_POTION = 0;
    public static final int SLOT_SHIELD = 1;
    public static final int SLOT_SCROLL = 2;
    public static final int SLOT_GOLD = 0;
    /**
     * Pairs of story step and equipment icon; when storyStep reaches a step, applyStoryFlags
     * empties every equipped slot holding that icon.
     */
    private static final int[] ITEM_LOCKS;
    /**
     * Main story position. NPC presence, regions, triggers, objects, music and scripted events
     * compare against it, and at 56 or more load step 14 deletes the save instead of writing it.
     */
    public static int storyStep;
    /**
     * Per-map counters raised by applyPlayerStep(false); triggers, regions and pickups flagged for
     * them compare against this instead of storyStep.
     */
    public static byte[] stageCounters;
    public static int npcCount;
    /**
     * Six bytes per map object: tile x, tile y, kind, an advance flag, a flag choosing
     * applyPlayerStep(false) over applyPlayerStep(true), and the first storyStep at which it
     * shows.
     */
    public static byte[] objectTable;
    public static int objectCount;
    /**
     * One byte per object slot, 10 per map at mapId * 10 + index, all 1 when first allocated;
     * drawObjects skips slots that are not 1.
     */
    public static byte[] objectVisible;
    private String[] messageArgs;
    /**
     * Four equipment slots holding icon columns, -1 when empty; a pickup fills the first empty
     * slot and applyStoryFlags clears slots by icon.
     */
    private int[] equipped;
    /**
     * Eight bytes per item zone: seven from stage sections of type 3 plus a trailing 1. Byte 4 is
     * the message shown when the player enters the zone.
     */
    public static byte[] itemTable;
    /**
     * Five bytes per map exit: tile x, tile y, width, height and target mapId; the 20-byte table
     * holds four exits.
     */
    private byte[] exitTable;
    private int exitCount;
    /**
     * Six bytes per spawn point from stage sections of type 2, with tile x and y first and the
     * zone kind placeAtSpawn matches at byte 3.
     */
    public static byte[] spawnTable;
    public static int spawnCount;
    /**
     * True when the next load entered a map through an edge or zone, so load step 13 runs
     * placeAtSpawn; battles, boss moves and enterTitle clear it.
     */
    private boolean inStage;
    /**
     * Per tileset kind: rows in its image and total tile count in imageCols. imageOffsets maps
     * each composite sheet row to the kind that starts there, with 256 for rows continuing a
     * taller set.
     */
    private int[] imageRows;
    private int imageSetCount;
    private int[] imageCols;
    private int[] imageOffsets;
    /**
     * Encounter records: a length byte n, n skipped bytes, the gold reward, the group count, then
     * a kind and count pair per group.
     */
    private byte[] encounterData;
    /**
     * Sixteen bytes of stats per enemy kind, read by loadNpcData.
     */
    private byte[] enemyStats;
    /**
     * Panel rectangle computed by layoutPanel and drawn by drawPanelFrame.
     */
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * Set when a panel's content changes; render repaints panels in modes 4 to 7 only while it is
     * set, and drawPanelFrame clears it.
     */
    private boolean dirtyFrame;
    /**
     * Lines scrolled in the current panel; drawDialog clamps it at the last page.
     */
    private int scrollOffset;
    /**
     * Set by drawDialog when the text has reached its last page; the down arrow is drawn only
     * while it is false.
     */
    private boolean scrollable;
    /**
     * Set to repaint the HUD strip; drawHud returns at once while it is false.
     */
    public static boolean redrawNeeded;
    /**
     * Page of the mode 5 menu: 0 battle rewards, 1 level-up, 4 defeat.
     */
    private int menuMode;
    /**
     * Pixel position of the pending shot, whether it is still looking for a target, and the 300 ms
     * countdown of the ring drawn after a hit.
     */
    private int fireX;
    private int fireY;
    private boolean aimingFire;
    private int fireTimer;
    public static int silentSound;
    /**
     * Ring buffer of tilesAcross by tilesDown tiles; map tile (x, y) lands at buffer tile (x %
     * tilesAcross, y % tilesDown), so scrolling redraws only newly exposed tiles.
     */
    private static Image backBuffer;
    private static int tilesAcross;
    private static int tilesDown;
    /**
     * Top-left tile the back buffer was last drawn for; drawMapView compares the new camera tile
     * with it to choose between a full redraw and painting one new column or row.
     */
    private static int cameraTileX;
    private static int cameraTileY;
    private static Graphics backGraphics;
    private static Random random;

    /**
     * Allocates the fixed-size tables and loads fonts and the grid, stats and encounter resources;
     * the player and the map stay unset until the first load.
     */
    public FantasyWarrior2_Evil() {
        backCommand = new Command("", Command.BACK, 1);
        backIcon = ResourceLoader.loadImage(-2147483645, "r");
        tileBits = new int[256];
        exitTable = new byte[20];
        spawnTable = new byte[12];
        regionTable = new byte[49];
        npcs = new Creature[12];
        objectTable = new byte[60];
        drawList = new Creature[23];
        enemies = new Creature[10];
        enemyFlags = new byte[30];
        // One slot per sprite image id; ensureSprite loads a slot on first use and
        // releaseResources drops them.
        spriteImages = new Image[Creature.SPRITE_IMAGE_IDS.length];
        imageRows = new int[4];
        imageCols = new int[4];
        imageOffsets = new int[4];
        buildSineTable();
        inventory = new int[INVENTORY_SIZE];
        equipped = new int[4];
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Each panel line is as tall as the taller of the two fonts, so mixed bold and plain text
        // keeps an even spacing.
        int height = smallFont.getHeight();
        boldLineHeight = boldFont.getHeight();
        lineHeight = height;
        if (boldLineHeight > height) {
            lineHeight = boldLineHeight;
        }
        loaded = false;
        // After this block setting 9 is 1 when a save record exists and 0 otherwise; load step 14
        // and enter write it again.
        SettingsStore.saveSetting(9, 1);
        if (!hasSaveRecord()) {
            SettingsStore.setAttr(16, 1);
            SettingsStore.saveSetting(9, 0);
        }
        sound = soundPlayer;
        spawnPos = new int[4];
        screenWidth = GameMIDlet.screenWidth;
        screenHeight = GameMIDlet.screenHeight;
        // Cell to highlight for each storyStep, read by drawGridAt.
        highlightTable = ResourceLoader.readBytes(-2147483609, "r");
        byte[] cells;
        // Each byte is row * 10 + column of a world-grid cell: 47 gives row 4, column 7. The count
        // also sizes cleared.
        int length = (cells = ResourceLoader.readBytes(-2147483610, "r")).length;
        cellCol = new int[length];
        cellRow = new int[length];
        cleared = new byte[length];
        for (int index = 0; index < length; index++) {
            int value = cells[index] & 0xFF;
            cellRow[index] = value / 10;
            cellCol[index] = value - cellRow[index] * 10;
        }
        enemyStats = ResourceLoader.readBytes(-2147483608, "r");
        encounterData = ResourceLoader.readBytes(-2147483607, "r");
    }

    /**
     * Sizes and centres the panel used by every text mode and resets its scroll; titleMode and the
     * status mode 3 change the height.
     */
    private void layoutPanel() {
        scrollOffset = 0;
        // About 97 percent of the width: a 176-pixel screen gives 124 * 176 >> 7 = 170, so panelX
        // is (176 - 170) >> 1 = 3.
        panelWidth = 124 * screenWidth >> 7;
        // Four plain lines plus 28 pixels of border and margin; a 16-pixel font gives 92.
        panelHeight = 4 * smallFont.getHeight() + 12 + 8 + 8;
        if (titleMode) {
            panelHeight = 2 * smallFont.getHeight() + 12 + 8 + 8;
            titleMode = false;
        } else if (subMode == 3) {
            // The status panel takes three quarters of the height: 96 * 208 >> 7 = 156 on a
            // 208-pixel screen.
            panelHeight = 96 * screenHeight >> 7;
        }
        panelX = screenWidth - panelWidth >> 1;
        // Top edge at about a fifth of the height, 40 on a 208-pixel screen.
        panelY = screenHeight * 25 >> 7;
        dirtyFrame = true;
    }

    /* Leave any encounter and start loading the map again. */
    private void enterTitle() {
        inStage = false;
        dungeonMode = 0;
        respawnPending = false;
        bossPhase = 0;
        setState(2);
    }

    /* Reset run state for a new game. */
    private void resetLevelState() {
        mapId = 11;
        prevLevel = 11;
        mapPosition = 0;
        storyStep = 0;
        chapter = 0;
        xp = 0;
        returnCount = 0;
        // Start position in pixels; savedX and savedY copy it as the place returnToMap restores.
        player.placeAtPixel(138, 180);
        savedX = player.pixelX;
        savedY = player.pixelY;
        fireTimer = 0;
        aimingFire = false;
        // Starting at -1 lets advanceLevel produce level 0: max health 5, power 1, recharge rate
        // 1.
        playerLevel = -1;
        advanceLevel();
        gold = 0;
        selectedItem = 0;
        player.facing = 2;
        flashTimer = 0;
        // Nulling these makes initVisits allocate fresh visit, object and counter tables when the
        // first stage loads.
        visitFlags = null;
        stageCounters = null;
        objectVisible = null;
        int length = cleared.length;
        for (int index = 0; index < length; index++) {
            cleared[index] = 0;
        }
        for (int index = 0; index < INVENTORY_SIZE; index++) {
            inventory[index] = 0;
        }
        // Slot 2 starts at 1, so the first purchase costs 150 and the second 500.
        inventory[SLOT_SCROLL] = 1;
        for (int index = 0; index < 4; index++) {
            equipped[index] = -1;
        }
        player.stunTimer = 0;
        ready = false;
    }

    /* Sort the draw list by depth so closer entities render in front. */
    private static void sortSpritesByDepth() {
        // Exchange sort of the first drawCount entries by ascending pixelY, so creatures lower on
        // screen are drawn later and overlap those above.
        for (int index = drawCount - 1; index >= 0; index--) {
            for (int inner = 0; inner < index; inner++) {
                if (drawList[inner].pixelY > drawList[index].pixelY) {
                    Creature temp = drawList[inner];
                    drawList[inner] = drawList[index];
                    drawList[index] = temp;
                }
            }
        }
    }

    /* Expand packed tile flag bits into a per-tile lookup table. */
    private void expandTileBits() {
        // Walks the sets in composite order: rowIndex jumps by each set's row count so
        // imageOffsets[rowIndex] names the next set, and bit j of its packed flags becomes its
        // j-th tile's entry. A packed value of 5 over three tiles writes 1, 0, 1.
        int outIndex = 0;
        int rowIndex = 0;
        for (int i = 0; i < imageSetCount; i++) {
            int set = imageOffsets[rowIndex];
            int packed = TILESET_FLAGS[set];
            for (int j = 0; j < imageCols[set]; j++) {
                int mask = packed & 1 << j;
                int bit = mask >> j;
                tileBits[outIndex] = bit;
                outIndex++;
            }
            rowIndex += imageRows[set];
        }
    }

    /* Build the tilemap backbuffer image for the scrolling background. */
    private void buildMapImage() {
        // The buffer is created once per release, sized in whole tiles to cover the map view with
        // at least one tile to spare each way.
        if (backBuffer == null) {
            ResourceLoader.closeStreams();
            tilesAcross = screenWidth / TILE_SIZE + 1;
            if (screenWidth % TILE_SIZE != 0) {
                tilesAcross++;
            }
            int rest;
            // On a 176 by 208 screen: 176 / 12 + 1 = 15, plus 1 for the remainder, gives 16
            // columns; 186 / 12 + 1 = 16, plus 1, gives 17 rows, a 192 by 204 buffer.
            tilesDown = (rest = screenHeight - HUD_HEIGHT) / TILE_SIZE + 1;
            if (rest % TILE_SIZE != 0) {
                tilesDown++;
            }
            backBuffer = Image.createImage(tilesAcross * TILE_SIZE, tilesDown * TILE_SIZE);
            backGraphics = backBuffer.getGraphics();
        }
        int tileIndex = 0;
        // Re-setting every tile through setTileAt paints those inside the current camera window
        // into the buffer.
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                setTileAt(x, y, tileMap[tileIndex++]);
            }
        }
    }

    /* Precompute a 512-entry fixed-point sine table. */
    private static void buildSineTable() {
        // Rotates a vector by about 2*pi/512 per step in 15-bit fixed point (402 / 32768 is about
        // 0.01227), so value traces a sine with amplitude near 32768 and 128 entries per quarter
        // turn.
        int value = 0;
        int velocity = 32768;
        sineTable = new int[512];
        for (int index = 0; index < 512; index++) {
            sineTable[index] = value;
            velocity -= value * 402 >> 15;
            value += velocity * 402 >> 15;
        }
    }

    /* Look up sine in the precomputed fixed-point table. */
    public static int sin(int angle) {
        // Masking with 0x1ff wraps any angle, negatives included, into 0 to 511: -1 reads entry
        // 511.
        return sineTable[angle & 0x1ff];
    }

    public static int cos(int angle) {
        // A quarter turn ahead, since 128 of the 512 entries make 90 degrees.
        return sin(angle + 128);
    }

    /* Load an image resource by resource id. */
    private static Image loadImage(int id) {
        // Returns null when the bytes do not decode to an image.
        byte[] bytes = ResourceLoader.readBytes(id, "r");
        try {
            return Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ex) {
            return null;
        }
    }

    protected final void releaseAssets() {
        releaseResources();
    }

    protected final void onPause() {
        pendingAction = 2;
    }

    private static boolean hasSaveRecord() {
        // A non-null reader for record 1 of store "s" means a save exists; the stores are closed
        // on both sides of the probe.
        SettingsStore.closeAll();
        DataInputStream in;
        if ((in = SettingsStore.openReader("s", 1)) == null) {
            return false;
        }
        SettingsStore.closeAll();
        return true;
    }

    /* Restore a saved game from record store into all game state fields. */
    private void loadGame() {
        // Field order must match saveGame exactly. The trailing respawn fields are read only for
        // maps other than 11; map 11 places the player at a fixed start instead.
        if (hasSaveRecord()) {
            SettingsStore.closeAll();
            try {
                DataInputStream in;
                mapId = (in = SettingsStore.openReader("s", 1)).read();
                mapPosition = in.read();
                chapter = in.read();
                storyStep = in.read();
                gold = in.readInt();
                xp = in.readInt();
                playerLevel = in.read();
                rechargeRate = in.read();
                player.power = in.read();
                // Health comes back at the saved maximum, since current health is not stored.
                player.health = player.maxHealth = in.read();
                int length = cleared.length;
                in.read(cleared, 0, length);
                for (int index = 0; index < INVENTORY_SIZE; index++) {
                    inventory[index] = in.read();
                }
                for (int index = 0; index < 4; index++) {
                    equipped[index] = in.readByte();
                }
                returnCount = in.readByte();
                messageIndex = in.read();
                int visitSize = in.readInt();
                visitFlags = new byte[visitSize];
                in.read(visitFlags, 0, visitSize);
                int objectSize;
                // The visit and object tables are prefixed with an int length, the stage counters
                // with a single byte.
                objectVisible = new byte[objectSize = in.readInt()];
                in.read(objectVisible, 0, objectSize);
                int counterSize;
                stageCounters = new byte[counterSize = in.read()];
                in.read(stageCounters, 0, counterSize);
                if (mapId == 11) {
                    inStage = false;
                    player.placeAtPixel(132, 180);
                    player.facing = 2;
                } else {
                    inStage = true;
                    respawnKind = in.read();
                    player.zoneKind = in.read();
                    if (respawnKind == 0) {
                        exitSide = in.read();
                        respawnX = in.readInt();
                        respawnY = in.readInt();
                        player.facing = exitSide;
                    }
                }
                SettingsStore.closeAll();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /* Serialize all game state fields into the record store. */
    private void saveGame() {
        // Writes the fields in the order loadGame reads them; the respawn fields go last and are
        // written even on map 11, where loadGame stops before them.
        SettingsStore.closeAll();
        DataOutputStream outS = SettingsStore.openWriter("s", 1);
        try {
            outS.writeByte(mapId);
            outS.writeByte(mapPosition);
            outS.writeByte(chapter);
            outS.writeByte(storyStep);
            outS.writeInt(gold);
            outS.writeInt(xp);
            outS.writeByte(playerLevel);
            outS.writeByte(rechargeRate);
            outS.writeByte(player.power);
            outS.writeByte(player.maxHealth);
            outS.write(cleared, 0, cleared.length);
            for (int index = 0; index < INVENTORY_SIZE; index++) {
                outS.writeByte(inventory[index]);
            }
            for (int index = 0; index < 4; index++) {
                outS.writeByte(equipped[index]);
            }
            outS.writeByte(returnCount);
            outS.writeByte(messageIndex);
            outS.writeInt(visitFlags.length);
            outS.write(visitFlags, 0, visitFlags.length);
            outS.writeInt(objectVisible.length);
            outS.write(objectVisible, 0, objectVisible.length);
            outS.writeByte(stageCounters.length);
            outS.write(stageCounters, 0, stageCounters.length);
            outS.writeByte(respawnKind);
            outS.writeByte(player.zoneKind);
            outS.writeByte(exitSide);
            outS.writeInt(respawnX);
            outS.writeInt(respawnY);
        } catch (Exception ex1) {
        }
        SettingsStore.closeAll();
    }

    private static void deleteSaveRecord() {
        try {
            // Dropping the whole store removes the save; a missing store is ignored.
            RecordStore.deleteRecordStore("s");
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /* Per-frame update: input, music, then the world. */
    public final void tick(int elapsed, int totalTime) {
        // Outside loading, time is gathered into frameAccum and spent in one update once it
        // reaches 25 ms; during loading each call runs one loading step whatever the elapsed time.
        if (mode != 1) {
            // Capping a single gap at 150 ms keeps one long pause from moving creatures far in one
            // update.
            if (elapsed > 150) {
                elapsed = 150;
            }
            frameAccum += elapsed;
            // On the two ticks after a load ends the accumulator is cleared on each and
            // resetTiming is called, so time spent loading is not passed to updateWorld.
            if (step == 18) {
                frameAccum = 0;
                step++;
            } else if (step == 19) {
                step = 0;
                resetTiming();
                frameAccum = 0;
            }
            // A key press latched since the last update is handled before the world moves.
            if (frameAccum >= 25) {
                if (pointerDown) {
                    handleAction();
                }
                // Picks the looping track once after each load or resume while storyStep is below
                // 56: battle tracks split by map 19, then map 0, then the stage's music byte.
                if (pendingMessage && storyStep < 56) {
                    pendingMessage = false;
                    if (dungeonMode == 1) {
                        if (mapId != 19) {
                            playTrack(-2147483622);
                        } else {
                            playTrack(-2147483621);
                        }
                    } else if (mapId == 0) {
                        playTrack(-2147483617);
                    } else if (musicKind == 0) {
                        playTrack(-2147483612);
                    } else if (musicKind == 1) {
                        playTrack(-2147483614);
                    } else if (musicKind == 3) {
                        playTrack(-2147483616);
                    } else {
                        playTrack(-2147483619);
                    }
                }
                // World time advances only in play mode 2; panels freeze it.
                if (mode == 2) {
                    updateWorld(frameAccum);
                    animTick += frameAccum;
                }
                // A release is processed after the update, so a press and release in the same
                // period still act once.
                if (releasePending) {
                    endPointer();
                }
                frameAccum = 0;
                return;
            }
        } else {
            updateLoading();
        }
    }

    /**
     * Starts a battle with the map enemy whose id is given: its position is kept in pendingX and
     * pendingY for the return, and a full load follows with dungeonMode 1.
     */
    private void enterEnemyEncounter(int enemyIndex) {
        this.enemyKey = enemyIndex;
        int found = findEnemyIndex(enemyIndex);
        pendingX = enemies[found].posX;
        pendingY = enemies[found].posY;
        dungeonMode = 1;
        forceDraw = true;
        inStage = false;
        setState(2);
    }

    /**
     * Linear search by creature id; -1 when no current enemy has it.
     */
    private static int findEnemyIndex(int id) {
        for (int index = 0; index < enemyCount; index++) {
            if (enemies[index].id == id) {
                return index;
            }
        }
        return -1;
    }

    private void releaseResources() {
        // Drops the back buffer, sprite images and creatures before a load; entry 16 of
        // spriteImages is kept.
        ResourceLoader.closeStreams();
        backGraphics = null;
        backBuffer = null;
        for (int index = 0; index < Creature.SPRITE_IMAGE_IDS.length; index++) {
            if (index != 16) {
                spriteImages[index] = null;
            }
        }
        releaseAll(npcs);
        releaseAll(enemies);
    }

    /**
     * Releases each creature's buffers and empties its slot.
     */
    private static void releaseAll(Creature[] list) {
        int length = list.length;
        for (int index = 0; index < length; index++) {
            if (list[index] != null) {
                list[index].releaseBuffers();
                list[index] = null;
            }
        }
    }

    /* Run one step of the staged level/load pipeline in state 1. */
    private void advanceStep() {
        // Load pipeline for mode 2, one step per tick: 1 releases resources, 2 and 3 set up the
        // player, 4 starts or restores a game, 6 to 8 load sheets, 9 parses the stage, 10 marks it
        // visited and applies regions, 11 and 12 rebuild the draw list and marker, 13 places the
        // player, 14 saves, 15 paints the map, 16 finishes.
        if (step == 1) {
            releaseResources();
            Particles.reset(1);
            pendingTrigger = true;
            activeNpc = -1;
            pendingItem = false;
            // The composite tile sheet is allocated once and reused by every later load.
            if (tileSheetImage == null) {
                tileSheetImage = Image.createImage(72, 48);
                return;
            }
        } else {
            if (step == 2) {
                ensureSprite(Creature.FRAME_INDEX_TABLE[16]);
                return;
            }
            if (step == 3) {
                if (player == null) {
                    int imageId = Creature.FRAME_INDEX_TABLE[16];
                    player = new Creature(0, 0, spriteImages[imageId]);
                }
                player.clearStates();
                // A hit flash time of -500 hides the damage popup, which drawCreature shows only
                // above -500.
                player.hitFlashTime = -500;
                player.bobTimer = 0;
                player.hitObjectIndex = -1;
                // The charge starts each load at its floor, for example 800 at recharge rate 1.
                chargeMeter = 8000 * rechargeRate / 10;
                return;
            }
            // Only before the first completed load: resets to a new game, then overwrites it from
            // the save if one exists.
            if (step == 4 && !loaded) {
                player.resetLink();
                resetLevelState();
                loadGame();
                return;
            }
            if (step == 9) {
                try {
                    gameOverShown = false;
                    pendingMessage = true;
                    spawnGate = 0;
                    // Normal maps load their own stage. Battles load stage 20, create the
                    // encounter's enemies, move the player to the battle start and set spawnGate
                    // to the enemy count.
                    if (dungeonMode == 0) {
                        loadStage(mapId);
                    } else {
                        loadStage(20);
                        loadEncounter(player.encounterOffset);
                        saveLevelPos();
                        if (mapId == 19) {
                            // For battles begun on map 19 the bottom-middle tile is set to 2, the
                            // value applyRegions fills regions with.
                            tileMap[(mapHeight - 1) * mapWidth + (mapWidth >> 1)] = 2;
                        }
                        spawnGate = enemyCount;
                    }
                } catch (IOException ex) {
                }
                respawnPending = false;
                return;
            }
            if (step == 10) {
                // Marks the grid cell for this map as visited when the map index is within the
                // grid.
                if (mapId < cleared.length) {
                    cleared[mapId] = 1;
                }
                // Regions are applied before step 15 paints the buffer from tileMap, so filled
                // tiles show on the first frame.
                applyRegions();
                return;
            }
            if (step == 6) {
                if (itemSheet == null) {
                    itemSheet = ResourceLoader.loadImage(-2147483637, "r");
                    return;
                }
            } else {
                if (step == 15) {
                    buildMapImage();
                    return;
                }
                if (step == 11) {
                    buildDrawList();
                    return;
                }
                if (step == 12) {
                    findMarker();
                    return;
                }
                if (step == 7 && hudIcons == null) {
                    hudIcons = ResourceLoader.loadImage(-2147483636, "r");
                    return;
                }
                if (step == 8 && iconSheet == null) {
                    iconSheet = ResourceLoader.loadImage(-2147483626, "r");
                    return;
                }
                if (step == 13) {
                    if (dungeonMode == 0 && inStage) {
                        placeAtSpawn();
                        return;
                    }
                } else {
                    if (step == 14) {
                        // From story step 56 on, the save is deleted and setting 9 cleared instead
                        // of saving, so the finished game is not restored.
                        if (storyStep >= 56) {
                            SettingsStore.saveSetting(9, 0);
                            deleteSaveRecord();
                            return;
                        }
                        saveGame();
                        return;
                    }
                    if (step == 16) {
                        ResourceLoader.closeStreams();
                        // Completing step 16 sets loaded, so later loads skip step 4 and keep the
                        // running game state.
                        leaving = false;
                        loaded = true;
                    }
                }
            }
        }
    }

    /* Read an encounter record: gold reward and the enemy groups to spawn. */
    private void loadEncounter(int offset) {
        // Example record 2, a, b, 30, 2, 4, 3, 7, 1: two bytes skipped, 30 gold, then three
        // enemies of kind 4 and one of kind 7. pendingXp restarts at 0 so only this battle's
        // enemies count.
        int pos = offset;
        int skip = encounterData[pos++] & 0xff;
        int cursor = pos + skip;
        pendingGold = encounterData[cursor++] & 0xff;
        int groups = encounterData[cursor++];
        pendingXp = 0;
        byte kind = 0;
        int slot = 0;
        for (; groups > 0; groups--) {
            kind = encounterData[cursor++];
            loadNpcData(slot, offset, kind, encounterData[cursor++]);
            slot++;
        }
        specialTile = false;
        // Only the last group's kind decides specialTile.
        if (kind == 15) {
            specialTile = true;
        }
    }

    /**
     * Runs one loading step per tick. Mode 2 loads go through advanceStep; panel modes lay out and
     * build their text at steps 1 and 2; at step 17 the requested mode takes over.
     */
    private void updateLoading() {
        // ready is set on every loading tick and cleared when a one-shot jingle plays; enter
        // restarts the music only while it is true.
        ready = true;
        if (subMode == 2) {
            advanceStep();
        } else if (subMode != 4 && subMode != 6 && subMode != 7) {
            if (subMode == 3) {
                if (step == 1) {
                    layoutPanel();
                } else if (step == 2) {
                    buildInfoText();
                }
            } else if (subMode == 5) {
                creditsShown = false;
                ready = false;
                if (step == 1) {
                    layoutPanel();
                } else if (step == 2) {
                    buildMenuText();
                }
            }
        } else if (step == 1) {
            showMessage(ResourceLoader.getFormattedString(messageIndex, messageArgs));
        }
        System.gc();
        // Step 17 is the last loading step; drawTransition's bar fills over these 17 steps.
        if (step == 17) {
            forceDraw = true;
            redrawNeeded = true;
            mode = subMode;
        }
        step++;
    }

    /**
     * Ignored while a load is running, so the first request wins. Otherwise the current mode is
     * kept in lastMode for panels to return to, and loading restarts at step 0.
     */
    private void setState(int nextMode) {
        if (mode != 1) {
            lastMode = mode;
            mode = 1;
            subMode = nextMode;
            step = 0;
            Renderer.savedLayout = 0;
        }
    }

    /**
     * Returns the boosted colour only when the charge is full and the selected slot holds an item,
     * that is when a shot is ready.
     */
    private int selectColor(int normal, int boosted) {
        if (chargeMeter >= 8000 && inventory[selectedItem] != 0) {
            return boosted;
        }
        return normal;
    }

    private void drawChargeBar(Graphics graphics) {
        // The bar is 16 pixels tall and fills from the bottom; barWidth is the screen height / 42,
        // 4 on a 208-pixel screen.
        int barWidth = screenHeight / 42;
        int fill;
        if ((fill = chargeMeter) > 8000) {
            fill = 8000;
        } else {
            // Below the floor the bar still shows the floor, matching the value the meter restarts
            // at.
            int minFill = 8000 * rechargeRate / 10;
            if (fill < minFill) {
                fill = minFill;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-16777216);
        graphics.drawRect(20, 1, barWidth + 3, 19);
        graphics.setColor(-1);
        graphics.drawRect(21, 2, barWidth + 2 - 1, 17);
        graphics.setColor(selectColor(4034303, 2686975));
        int innerW = barWidth;
        // Fill height is proportional: a meter of 4000 fills 4000 * 16 / 8000 = 8 pixels, from y
        // 11 down to 19.
        int fillHeight = fill * 16 / 8000;
        int fillTop = 19 - fillHeight;
        graphics.fillRect(22, fillTop, innerW, fillHeight);
        graphics.setColor(-10525571);
        graphics.fillRect(22, 3, innerW, fillTop - 3);
    }

    private void updateWorld(int delta) {
        // One world update: boss and timer bookkeeping, creature ticks, battle particles and
        // shots, charge, depth sort, then the first pending event (zone transfer, blocked message,
        // item zone, pickup) ends the update early; otherwise NPC proximity or battle outcome,
        // then edge exits.
        cutsceneTimer -= delta;
        // The boss sequence starts once storyStep reaches this chapter's threshold, e.g. 10 in
        // chapter 0, outside loading and with no hazard pending; advanceBossPhase is then called
        // every update.
        if (storyStep >= STAGE_TABLE[chapter * 4] && mode != 1 && hazardCounter <= 0) {
            advanceBossPhase();
        }
        flashTimer -= delta;
        fireTimer -= delta;
        // Hit marks are cleared before any creature ticks so each frame's marks come only from
        // this frame.
        for (int index = 0; index < enemyCount; index++) {
            enemies[index].hitMarked = false;
        }
        player.tick(delta, tileMap);
        // Enemies are frozen during story steps 50 and 38.
        if (storyStep != 50 && storyStep != 38) {
            for (int index = 0; index < enemyCount; index++) {
                enemies[index].tick(delta, tileMap);
            }
        }
        // Particles only run in battles and in the two scripted steps.
        if (dungeonMode == 1 || storyStep == 50 || storyStep == 38) {
            if (storyStep == 50) {
                // In step 50 the boss's launched effect ends the step once it reaches pixel y 84,
                // its launch target.
                int effect = enemies[0].targetIds[0];
                if (Particles.pixelY[effect] >= 84) {
                    flashTimer = 0;
                    applyPlayerStep(true);
                    Particles.state[effect] = Particles.PARTICLE_FINISHED;
                }
            }
            Particles.update(delta);
            // The shot hits each live enemy with spareCounter 0 whose box contains it: a 24 by 30
            // frame matches within 20 pixels across and 25 up or down of a point 7 pixels above
            // its pixelY. aimingFire is only read before the loop, so every enemy in range this
            // update is hit.
            if (aimingFire) {
                for (int index = 0; index < enemyCount; index++) {
                    if (enemies[index].isAlive()
                            && Math.abs(fireX - enemies[index].pixelX) < enemies[index].frameWidth * 5 / 6
                            && Math.abs(fireY - (enemies[index].pixelY - (enemies[index].frameHeight >> 2)))
                                < enemies[index].frameHeight * 5 / 6
                            && enemies[index].spareCounter == 0) {
                        // A hit starts the 300 ms ring drawn by drawChargeRing and stuns the enemy
                        // for 2600 ms.
                        fireTimer = 300;
                        enemies[index].stunTimer = 2600;
                        enemies[index].resetForAttack();
                        enemies[index].receiveHit(player.power);
                        aimingFire = false;
                    }
                }
            }
        }
        // redrawNeeded on the frame the meter fills lets the HUD switch to its ready colours.
        if (chargeMeter < 8000) {
            chargeMeter += delta;
            if (chargeMeter >= 8000) {
                redrawNeeded = true;
            }
        }
        // With no battle enemies the meter is pinned to its floor.
        if (spawnGate == 0) {
            chargeMeter = 8000 * rechargeRate / 10;
        }
        // Sorting after the ticks keeps the draw order in step with the new positions.
        sortSpritesByDepth();
        // Entering a zone loads the map named by the zone, placing the player by spawn point
        // (respawnKind 1).
        if (player.triggered) {
            mapId = player.zoneType;
            respawnKind = 1;
            inStage = true;
            setState(2);
            player.triggered = false;
            return;
        }
        if (player.blocked) {
            messageIndex = 85;
            messageArgs = null;
            setState(4);
            player.blocked = false;
            return;
        }
        // Item zones show their stored message once, then clear the hit index.
        if (player.hitZoneIndex != -1) {
            messageIndex = itemTable[player.hitZoneIndex * 8 + 4] & 0xff;
            messageArgs = null;
            setState(4);
            player.hitZoneIndex = -1;
            return;
        }
        // Pickups: the object's own flags may advance the story or stage counter first, then its
        // kind sets the message and the inventory or equipment change.
        if (player.hitObjectIndex != -1) {
            player.clearStates();
            if (objectTable[player.hitObjectIndex * 6 + 3] == 1) {
                if (objectTable[player.hitObjectIndex * 6 + 4] == 1) {
                    applyPlayerStep(false);
                } else {
                    applyPlayerStep(true);
                }
            }
            byte kind = objectTable[player.hitObjectIndex * 6 + 2];
            messageArgs = null;
            int slotIndex = -1;
            int amount = 0;
            // Equipment kinds set slotIndex and go into the first empty equipped slot; kind 10
            // pays 10 gold with message 86; kind 4 uses messageIndex -1.
            switch (kind) {
                case 0:
                    messageIndex = 38;
                    inventory[SLOT_POTION] = 1;
                    selectedItem = SLOT_POTION;
                    break;
                case 1:
                    messageIndex = 51;
                    slotIndex = ICON_SWORD;
                    break;
                case 2:
                    messageIndex = 56;
                    slotIndex = ICON_BOW;
                    break;
                case 3:
                    messageIndex = 87;
                    inventory[SLOT_SHIELD]++;
                    break;
                case 4:
                    messageIndex = -1;
                    inventory[SLOT_GOLD]++;
                    break;
                case 5:
                    messageIndex = 47;
                    slotIndex = ICON_GLOVE;
                    break;
                case 6:
                    messageIndex = 49;
                    slotIndex = ICON_BOOTS;
                    break;
                case 7:
                    messageIndex = 61;
                    slotIndex = ICON_HELM;
                    break;
                case 8:
                    messageIndex = 59;
                    slotIndex = ICON_AMULET;
                    break;
                case 10:
                    amount = 10;
                    break;
                default:
                    break;
            }
            if (slotIndex != -1) {
                for (int index = 0; index < 4; index++) {
                    if (equipped[index] == -1) {
                        equipped[index] = slotIndex;
                        break;
                    }
                }
            }
            // The sound id in messageId plays when render first draws the message panel; gold
            // pickups use a different id.
            pendingItem = true;
            messageId = -2147483624;
            if (amount > 0) {
                messageId = -2147483623;
            }
            if (amount > 0) {
                String[] args = {new StringBuffer().append("").append(amount).toString()};
                messageIndex = 86;
                messageArgs = args;
                gold += amount;
            }
            setState(4);
            player.hitObjectIndex = -1;
            return;
        }
        // linkedId -1 means no enemy contact: run story checks and NPC proximity. Otherwise
        // contact starts a battle on normal maps, or in a battle the outcome is checked.
        if (player.linkedId == -1) {
            // Door triggers run once after each load or story change, because applyPlayerStep and
            // load step 1 set pendingTrigger again.
            if (pendingTrigger && mode != 1) {
                checkTriggers();
            }
            // Story step 36 advances to 37 and sends the player to map 19 with that map's enemy 0
            // reset for this chapter.
            if (storyStep == 36 && mode != 1 && hazardCounter <= 0) {
                applyPlayerStep(true);
                visitFlags[visitIndex(0, 19, chapter)] = 0;
                returnCount++;
                player.zoneKind = 0;
                player.triggered = true;
                player.zoneType = 19;
            } else if (storyStep == 38) {
                player.speed = 0;
                if (flashTimer <= 0) {
                    setFlash(16777215);
                }
                if (!player.isAlive() && player.stunTimer <= 0) {
                    flashTimer = 0;
                    applyPlayerStep(true);
                    returnToMap();
                    player.speed = 19;
                    player.maxHealth = 1;
                }
            }
            // Step 48 advances and sends the player to map 19.
            if (storyStep == 48 && mode != 1) {
                applyPlayerStep(true);
                player.zoneKind = 0;
                player.triggered = true;
                player.zoneType = 19;
            }
            int hit = 0;
            int previous = this.activeNpc;
            // The first NPC within 1179648 (18 << 16) of the player on both axes whose presence
            // range covers storyStep becomes the talk target; without one it is -1.
            for (int index = 0; index < npcCount; index++) {
                if (Math.abs(player.posX - npcs[index].posX) <= 1179648
                        && Math.abs(player.posY - npcs[index].posY) <= 1179648) {
                    byte count = npcTriggers[index][0];
                    byte start = npcTriggers[index][1 + count * 3 + 0];
                    byte end = npcTriggers[index][1 + count * 3 + 1];
                    if (storyStep >= start && storyStep < end) {
                        this.activeNpc = index;
                        hit = 1;
                        break;
                    }
                }
            }
            if (hit == 0) {
                this.activeNpc = -1;
            }
            // The HUD icon changes with the talk target, so a change forces a redraw.
            if (this.activeNpc != previous) {
                redrawNeeded = true;
            }
        } else if (dungeonMode == 0) {
            enterEnemyEncounter(player.linkedId);
        } else if (!player.isAlive()) {
            if (!leaving) {
                // A slot-1 item revives the player at full health, except in the boss stage, and
                // is used up.
                if (inventory[SLOT_SHIELD] != 0 && !inBossStage()) {
                    player.addHealth(player.maxHealth);
                    inventory[SLOT_SHIELD]--;
                    player.stunTimer = 0;
                } else {
                    // Otherwise the defeat sound plays on the frame stunTimer is exactly 2000, and
                    // the defeat menu opens once it has run out.
                    if (player.stunTimer == 2000) {
                        soundPlayer.play(-2147483611, 1);
                    }
                    if (player.stunTimer <= 0) {
                        playerDied();
                        player.speed = 19;
                    }
                }
            }
        } else if (spawnGate == 0) {
            soundPlayer.play(-2147483613, 1);
            ready = false;
            defeatEnemy();
        }
        // Edge exits are checked last, once every early return above has been passed.
        checkEdges();
    }

    private void advanceBossPhase() {
        // Phases 0 and 1 start a 1024 ms fade into phase 2; 3 shows the boss message and moves to
        // 4; 4 restores health and loads the STAGE_TABLE map into phase 5; 6 announces the next
        // chapter, raises chapter and resets to 0. Phases 2 and 5 only wait here.
        switch (bossPhase) {
            case 0:
                soundPlayer.stopAll();
                ready = false;
                soundPlayer.play(-2147483620, 1);
                lastMusic = -2147483620;
                break;
            case 1:
                break;
            case 3:
                messageIndex = 45;
                if (chapter == 4) {
                    messageIndex = 73;
                }
                messageArgs = null;
                setState(4);
                bossPhase = 4;
                return;
            // Chapter 0 moves the player to map 0 at tile (12, 9), pixel (12 * 12 + 6, 9 * 12 +
            // 12) = (150, 120).
            case 4:
                player.health = player.maxHealth;
                player.facing = 2;
                mapId = STAGE_TABLE[chapter * 4 + 1];
                inStage = false;
                setState(2);
                player.placeAtPixel(STAGE_TABLE[chapter * 4 + 2] * TILE_SIZE + 6,
                                    STAGE_TABLE[chapter * 4 + 3] * TILE_SIZE + TILE_SIZE);
                bossPhase = 5;
                return;
            // The message argument is chapter + 2 before the increment, so chapter 0 shows 2, the
            // next chapter counted from 1.
            case 6:
                if (chapter == 4) {
                    messageIndex = 98;
                    messageArgs = null;
                } else {
                    messageIndex = 88;
                    messageArgs = new String[] {new StringBuffer().append("").append(chapter + 2).toString()};
                }
                chapter++;
                bossPhase = 0;
                titleMode = true;
                setState(4);
                // Set after setState, which resets the layout to 0.
                Renderer.savedLayout = 1;
            default:
                return;
        }
        // Reached from phases 0 and 1 only; the other phases return inside the switch.
        cutsceneTimer = 1024;
        bossPhase = 2;
        mode = 2;
    }

    private void checkTriggers() {
        // Checks door triggers in table order and fires only the first that matches: its flag
        // chooses whether storyStep or the map's stage counter is compared and advanced, then its
        // message is shown.
        int matched = 0;
        pendingTrigger = false;
        int offset = 0;
        for (int index = 0; index < doorCount; index++) {
            int required = 1;
            if (doorTable[offset + 2] == 1) {
                required = 0;
            }
            if (required != 0 && doorTable[offset + 0] == storyStep
                    || required == 0 && doorTable[offset + 0] == stageCounters[mapId]) {
                if (required != 0) {
                    applyPlayerStep(true);
                } else {
                    applyPlayerStep(false);
                }
                messageIndex = doorTable[offset + 1] & 0xff;
                messageArgs = null;
                setState(4);
                return;
            }
            offset += 3;
        }
    }

    /**
     * Rebuilt after loads and story changes: player first, NPCs present at the current storyStep,
     * then every enemy.
     */
    private static void buildDrawList() {
        for (int i = 0; i < 23; i++) {
            drawList[i] = null;
        }
        drawList[0] = player;
        drawCount = 1;
        for (int i = 0; i < npcCount; i++) {
            byte count = npcTriggers[i][0];
            byte start = npcTriggers[i][1 + count * 3 + 0];
            byte end = npcTriggers[i][1 + count * 3 + 1];
            if (storyStep >= start && storyStep < end) {
                drawList[drawCount] = npcs[i];
                drawCount++;
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            drawList[drawCount] = enemies[i];
            drawCount++;
        }
    }

    protected final void onEnterMenu() {
        splashImage = ResourceLoader.loadImage(-2147483644, "r");
    }

    protected final void onExitMenu() {
        splashImage = null;
    }

    /* Load the music and effects once; the player plays only what is loaded. */
    protected final void initGame() {
        // Loads ids 23 to 37 with the top bit set, fifteen sounds in all.
        for (int id = 23; id <= 37; id++) {
            soundPlayer.load(id | 0x80000000);
        }
    }

    protected final void startGame() {
    }

    protected final void onResume() {
    }

    protected final void releaseAll() {
    }

    protected final void saveAll() {
    }

    protected final void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected final void updateGame(int iterations, int elapsedTime) {
    }

    public final void keyRepeated(int keyCode, int gameAction) {
    }

    /**
     * Starts the splash timer on the first call and returns false once the deadline passes or a
     * key is pressed; a sound plays then if setting 10 is 0, the value updateCurrent treats as
     * sound on.
     */
    protected final boolean updateMenu(int iterations, int elapsed) {
        boolean running = true;
        if (dialogState == -1) {
            dialogDeadline = elapsed + SPLASH_SHOW_TIME;
            dialogState = 0;
        }
        if (dialogState == 0 && (dialogDeadline < elapsed || skipRequested)) {
            dialogState = -1;
            running = false;
            skipRequested = false;
            if (SettingsStore.getSetting(10) == 0) {
                soundPlayer.play(-2147483615, 1);
            }
        }
        return running;
    }

    protected final void renderMenu(Graphics graphics) {
        if (dialogState == 0) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(-1);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1,
                                   Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    protected final void updateCurrent() {
        boolean on = false;
        if (SettingsStore.getSetting(10) == 0) {
            on = true;
        }
        soundPlayer.setEnabled(on);
    }

    /**
     * Resets key latching and adds the back command, then either starts over when setting 17 is 0
     * or resumes, rebuilding the map image if a game is already loaded.
     */
    public final void enter() {
        pendingAction = 0;
        pointerReady = true;
        pointerDown = false;
        releasePending = false;
        pressCount = 0;
        canvas.addCommand(backCommand, backIcon);
        SettingsStore.setAttr(16, 0);
        forceDraw = true;
        dirtyFrame = true;
        redrawNeeded = true;
        // Setting 17 at 0 discards the save and forces a fresh load.
        if (SettingsStore.getSetting(17) == 0) {
            SettingsStore.saveSetting(9, 1);
            deleteSaveRecord();
            loaded = false;
            enterTitle();
        } else {
            // Redraws the text panel Renderer had showing, with its saved geometry.
            if (Renderer.needsRedraw) {
                dirtyFrame = true;
                Renderer.showPanel(Renderer.savedX,
                                   Renderer.savedY,
                                   Renderer.savedWidth,
                                   Renderer.savedHeight,
                                   Renderer.savedStyle,
                                   Renderer.savedLayout,
                                   -16777216);
                Renderer.setText(Renderer.lastText);
            }
            if (!loaded) {
                enterTitle();
            } else {
                // exitToMenu and releaseResources drop the back buffer, so resuming has to rebuild
                // it.
                buildMapImage();
            }
        }
        soundPlayer.stopAll();
        if (ready) {
            pendingMessage = true;
        }
        // Stopping all sound and resetting lastMusic makes tick start the right track again when
        // ready is set.
        lastMusic = -65536;
    }

    /* Tear down gameplay and return to the menu. */
    private void exitToMenu() {
        // Dropping the buffer here is why enter rebuilds the map image on return.
        backGraphics = null;
        backBuffer = null;
        if (mode != 1) {
            player.clearStates();
        }
        soundPlayer.stopAll();
        canvas.removeCommand(backCommand);
        session.handleSoftKey(2);
    }

    public final void reset() {
        // Runs the action deferred by onPause or the back command, then clears it.
        if (pendingAction == 1) {
            canvas.removeCommand(backCommand);
            session.handleSoftKey(1);
        } else if (pendingAction == 2) {
            exitToMenu();
        }
        pendingAction = 0;
    }

    /* Draw the status panel: title, map grid, stats text and inventory. */
    private void drawDialog(Graphics graphics) {
        // Status panel drawn top to bottom: bold heading, world grid, inventory and equipment,
        // then the stats text, all shifted up by scrollOffset lines inside the panel's inner clip.
        int top = panelY + 4 + 8 + 2;
        int height = panelY + panelHeight - 4 - 8 - top;
        int left = panelX + 6;
        graphics.setClip(left, top, textWidth, height);
        scrollable = false;
        int gridHeight;
        int contentHeight;
        if ((contentHeight = rowHeight(gridHeight = height * 3 >> 2) + 6 + 40 + (textLines + 1) * lineHeight + 10)
                - scrollOffset * lineHeight < height) {
            scrollOffset = Math.abs(contentHeight - height);
            scrollOffset /= lineHeight;
            if (contentHeight - scrollOffset * lineHeight >= height) {
                scrollOffset++;
            }
            scrollable = true;
        }
        graphics.setColor(-16770711);
        graphics.setFont(smallFont);
        // Text starts below the grid and item rows, moved down one line and up by scrollOffset
        // lines.
        int lineY = top + rowHeight(gridHeight) + 6 + 40 + 10 - (scrollOffset - 1) * lineHeight;
        for (int index = 0; index < textLines; index++) {
            int stringWidth = smallFont.stringWidth(lines[index]);
            graphics.drawString(lines[index], screenWidth - stringWidth >> 1, lineY,
                                Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
        int count = paragraphs[0].length;
        graphics.setFont(boldFont);
        for (int index = 0; index < count; index++) {
            int textX = screenWidth - boldFont.stringWidth(paragraphs[0][index]) >> 1;
            graphics.drawString(paragraphs[0][index], textX, top + (index - scrollOffset) * lineHeight,
                                Graphics.TOP | Graphics.LEFT);
        }
        // drawGridAt subtracts scrollOffset itself, so it is zeroed for the call and the scroll
        // applied here in the top argument instead.
        int savedScroll = scrollOffset;
        scrollOffset = 0;
        drawGridAt(top + lineHeight + 2 - savedScroll * lineHeight, textWidth, gridHeight, false, graphics);
        scrollOffset = savedScroll;
        // The negative scroll argument places the item row just under the grid.
        drawInventory(left, top, textWidth, height,
                      (scrollOffset - 1) * lineHeight - rowHeight(gridHeight) - 4 - 5, 20, graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The up arrow appears once scrolled; the down arrow only until the last page.
        if (scrollOffset > 0) {
            Renderer.drawUpArrow(graphics, screenWidth - 8 >> 1, panelY + 2, true);
        }
        if (!scrollable) {
            int arrowY = panelY + panelHeight - 2;
            Renderer.drawDownArrow(graphics, screenWidth - 8 >> 1, arrowY - 8, false);
        }
    }

    /* Render the item inventory and equipment slots. */
    private void drawInventory(int clipX, int clipY, int clipW, int clipH, int scrollY, int equipSpacing,
                               Graphics graphics) {
        // Item slots are 18 pixels wide and share the spare width in gaps: a 158-pixel area gives
        // (158 - 86) / 6 = 12, and three slots start at (176 - 30 * 3) >> 1 = 43 on a 176-pixel
        // screen.
        int slotGap = (clipW - 86) / 6;
        int rowY = clipY - scrollY;
        graphics.setClip(clipX, clipY, clipW, clipH);
        int slotX = screenWidth - (18 + slotGap) * INVENTORY_SIZE >> 1;
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            graphics.setColor(-8550501);
            graphics.clipRect(slotX - 1, rowY - 1, 20, 20);
            // The selected slot gets a white outline and a different fill.
            if (slot == selectedItem) {
                graphics.setColor(-1);
                graphics.drawRect(slotX - 1, rowY - 1, 19, 19);
                graphics.setColor(-674806);
            }
            graphics.fillRect(slotX, rowY, 18, 18);
            if (inventory[slot] > 0) {
                int iconY = rowY + 1;
                int iconX = slotX + 1;
                graphics.clipRect(iconX, iconY, 16, 16);
                // Each slot's icon is the 16-pixel column at slot * 16 on itemSheet.
                graphics.drawImage(itemSheet, iconX - slot * 16, iconY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipW, clipH);
                if (slot == SLOT_SCROLL || slot == SLOT_SHIELD) {
                    graphics.clipRect(slotX + 13, rowY + 9, 6, 7);
                    // Slots 1 and 2 overlay their count as a 6-pixel digit from hudIcons.
                    graphics.drawImage(hudIcons, slotX + 13 - inventory[slot] * 6, rowY + 9,
                                       Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
            slotX += 18 + slotGap;
        }
        // Four 12-pixel equipment boxes below, centred the same way: (176 - 24 * 4) >> 1 = 40 with
        // a 12-pixel gap.
        int equipX = screenWidth - (12 + slotGap) * 4 >> 1;
        int equipY = rowY + equipSpacing;
        graphics.setColor(-8550501);
        for (int index = 0; index < 4; index++) {
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.fillRect(equipX, equipY, 12, 18);
            if (equipped[index] != -1) {
                graphics.clipRect(equipX + 1, equipY + 1, 10, 12);
                // Equipment icons are 10 wide at 147 + icon * 10 on iconSheet.
                graphics.drawImage(iconSheet, equipX + 1 - 147 - equipped[index] * 10, equipY + 1,
                                   Graphics.TOP | Graphics.LEFT);
            }
            equipX += 12 + slotGap;
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Height of a 7-row grid of at least 2-pixel cells plus a 4-pixel frame: 60 gives 8-pixel rows
     * and 60, while 10 gives the minimum 18.
     */
    private static int rowHeight(int height) {
        int rows;
        if ((rows = (height - 4) / 7) < 2) {
            rows = 2;
        }
        return rows * 7 + 4;
    }

    /* Draw the 10x7 world map grid with visited cells and the current position. */
    private int drawGridAt(int top, int width, int height, boolean measure, Graphics graphics) {
        // Draws the 10 by 7 world grid centred across the screen: plain cells, then the cell for
        // this storyStep highlighted or visited cells marked, and a square on the current cell;
        // returns the grid height.
        int tooSmall = 0;
        int gridAreaWidth = width * 3 >> 2;
        int gridAreaHeight = height;
        // A 158-pixel width uses three quarters, 118, giving (118 - 4) / 10 = 11-pixel cells.
        int cellW = (gridAreaWidth - 4) / 10;
        int cellH;
        if ((cellH = (gridAreaHeight - 4) / 7) < 2) {
            tooSmall = 1;
            cellH = 2;
        }
        int gridHeight = cellH * 7 + 4;
        int gridWidth = cellW * 10 + 4;
        int cellStep = gridHeight / 3;
        // With measure set, normal-sized cells reset the scroll, while cells at the 2-pixel
        // minimum are clamped in steps of a third of the grid height, the same clamp drawDialog
        // uses for lines.
        if (measure) {
            scrollable = false;
            if (tooSmall == 0) {
                scrollable = true;
                scrollOffset = 0;
            } else {
                int extent = gridHeight;
                if (gridHeight - scrollOffset * cellStep < height) {
                    scrollOffset = Math.abs(extent - height);
                    scrollOffset /= cellStep;
                    if (extent - scrollOffset * cellStep >= height) {
                        scrollOffset++;
                    }
                    scrollable = true;
                }
            }
        }
        graphics.setColor(-8550501);
        int gridY = top - scrollOffset * cellStep;
        int gridX = FantasyWarrior2_Evil.screenWidth - gridWidth >> 1;
        graphics.drawRect(gridX, gridY, gridWidth - 2, gridHeight - 2);
        gridY += 2;
        gridX += 2;
        int gridTop = gridY;
        for (int row = 0; row < 7; row++) {
            int cellX = gridX;
            for (int col = 0; col < 10; col++) {
                graphics.setColor(-3951201);
                graphics.fillRect(cellX, gridY, cellW - 1, cellH - 1);
                cellX += cellW;
            }
            gridY += cellH;
        }
        int minCell = cellH;
        if (cellW < cellH) {
            minCell = cellW;
        }
        minCell--;
        int markSize;
        // Marker size keeps the same parity as the cell so it centres evenly: 11 by 13 cells give
        // minCell 10 and a 6-pixel marker offset 2 across and 3 down.
        if ((minCell >> 1 & 1) == 0) {
            markSize = minCell - (minCell >> 1);
        } else {
            markSize = minCell - ((minCell >> 1) - 1);
        }
        int cellTotal = cellCol.length;
        int stateCount = highlightTable.length;
        for (int index = 0; index < cellTotal; index++) {
            int cy = gridTop + cellH * cellRow[index];
            int cx = gridX + cellW * cellCol[index];
            // The highlight for the current step wins over the visited colour.
            if (storyStep < stateCount && highlightTable[storyStep] == index) {
                graphics.setColor(-24064);
                graphics.fillRect(cx, cy, cellW - 1, cellH - 1);
            } else if (cleared[index] == 1) {
                graphics.setColor(-9264868);
                graphics.fillRect(cx, cy, cellW - 1, cellH - 1);
            }
            if (mapPosition == index) {
                graphics.setColor(-65536);
                graphics.fillRect(cx + (cellW - 1 - markSize >> 1), cy + (cellH - 1 - markSize >> 1),
                                  markSize, markSize);
            }
        }
        return gridHeight;
    }

    /* Show the message panel and begin the text/dialog flow. */
    private void showMessage(String s) {
        layoutPanel();
        // The text box is 90 percent of the panel width, centred, and 4 pixels shorter than the
        // panel.
        int innerW = panelWidth * 9 / 10;
        int innerX = screenWidth - innerW >> 1;
        int innerH = panelHeight - 4;
        Renderer.showPanel(innerX,
                           panelY + (panelHeight - innerH >> 1),
                           innerW,
                           innerH,
                           0,
                           Renderer.savedLayout,
                           -16770711);
        Renderer.setText(s);
    }

    private void buildMenuText() {
        String text;
        // Page 0 formats the reward xp and gold; page 1 names the level about to be reached
        // (playerLevel + 2, counted from 1) and appends lines for power and recharge only when the
        // next level raises them; other pages show string 94.
        if (menuMode == 0) {
            text = ResourceLoader.getFormattedString(89, new String[] {
                    new StringBuffer().append("").append(pendingXp).toString(),
                    new StringBuffer().append("").append(pendingGold).toString()});
        } else if (menuMode == 1) {
            String part = ResourceLoader.getFormattedString(90,
                new String[] {new StringBuffer().append("").append(playerLevel + 2).toString()});
            if (POWER_BY_LEVEL[playerLevel + 1] > POWER_BY_LEVEL[playerLevel]) {
                part = new StringBuffer().append(part).append(ResourceLoader.getString(91)).toString();
            }
            if (RECHARGE_BY_LEVEL[playerLevel + 1] > RECHARGE_BY_LEVEL[playerLevel]) {
                part = new StringBuffer().append(part).append(ResourceLoader.getString(93)).toString();
            }
            text = new StringBuffer().append(part).append(ResourceLoader.getString(92)).toString();
        } else {
            text = ResourceLoader.getString(94);
        }
        Renderer.savedLayout = 1;
        showMessage(text);
    }

    private void buildInfoText() {
        textWidth = panelWidth - 12;
        String limit = "";
        // The xp line shows a /limit only below level 16, where a next threshold exists.
        if (playerLevel < 16) {
            limit = new StringBuffer().append("/").append(XP_THRESHOLDS[playerLevel + 1]).toString();
        }
        lines = Renderer.wrapText(ResourceLoader.getFormattedString(95,
                new String[] {new StringBuffer().append("").append(gold).toString(),
                        new StringBuffer().append("").append(player.power).toString(),
                        "9",
                        new StringBuffer().append("").append(rechargeRate).toString(),
                        "5",
                        new StringBuffer().append("").append(player.health).toString(),
                        new StringBuffer().append("").append(player.maxHealth).toString(),
                        new StringBuffer().append("").append(xp).toString(),
                        new StringBuffer().append("").append(limit).toString(),
                        new StringBuffer().append("").append(playerLevel + 1).toString()}),
                textWidth,
                smallFont);
        textLines = lines.length;
        // The heading is wrapped once and kept; the stats text is rebuilt on every open.
        if (paragraphs == null) {
            paragraphs = new String[1][];
            paragraphs[0] = Renderer.wrapText(ResourceLoader.getString(96), textWidth, boldFont);
        }
    }

    /* Draw the dialog/menu frame box with borders around the panel. */
    private void drawPanelFrame(Graphics graphics) {
        // Draws the border and two nested fills, and clears dirtyFrame so unchanged panels are not
        // repainted.
        dirtyFrame = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int x = panelX;
        int y = panelY;
        int w = panelWidth;
        int h = panelHeight;
        graphics.setColor(-16777216);
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(-5925186);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(-3617326);
        graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

    /* Draw a signed/unsigned number at the given screen position. */
    private void drawNumber(int x, int y, int value, Graphics graphics, boolean signed) {
        // Digits are 6 by 7 glyphs from hudIcons, with glyph 10 for values above 0 and 11
        // otherwise as the sign. For -12 at x 50: the sign goes at 44, the tens digit 1 at 50 and
        // the units digit 2 at 56.
        int sign = value;
        int scale = Math.abs(value);
        if (signed) {
            int signWidth = 3;
            if (scale >= 10) {
                signWidth = 6;
            }
            x -= signWidth;
            if (sign > 0) {
                drawDigit(x, y, 10, graphics);
            } else {
                drawDigit(x, y, 11, graphics);
            }
            x += 6;
        }
        if (scale >= 10) {
            if (!signed) {
                x -= 3;
            }
            int tens = scale / 10;
            drawDigit(x, y, tens, graphics);
            scale -= tens * 10;
            x += 6;
        }
        drawDigit(x, y, scale, graphics);
    }

    private void drawSmallNumber(int x, int y, int value, Graphics graphics) {
        // Two-digit values shift left 3 pixels so the pair stays centred on x.
        if (value >= 10) {
            x -= 3;
            int tens = value / 10;
            graphics.setClip(x, y, 6, 7);
            graphics.drawImage(hudIcons, x - tens * 6, y, Graphics.TOP | Graphics.LEFT);
            value -= tens * 10;
            x += 6;
        }
        graphics.setClip(x, y, 6, 7);
        graphics.drawImage(hudIcons, x - value * 6, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawHeartIcon(int x, int y, Graphics g) {
        g.setClip(x, y, 9, 7);
        // The heart sits at x 72 on hudIcons, right after twelve 6-pixel glyphs.
        g.drawImage(hudIcons, x - 72, y, Graphics.TOP | Graphics.LEFT);
    }

    /* Draw a single digit glyph from the HUD icon sheet. */
    private void drawDigit(int x, int y, int digit, Graphics g) {
        // Digits outside the play area are skipped, and clipToTile keeps them off the HUD.
        if (isOnScreen(x, y, 6, 7)) {
            clipToTile(g, x, y, 6, 7);
            g.drawImage(hudIcons, x - digit * 6, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* Render the top HUD bar: selected item and health. */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The HUD is only repainted when redrawNeeded is set, and the flag is cleared here.
        if (!redrawNeeded) {
            return;
        }
        redrawNeeded = false;
        g.setColor(-12894386);
        g.fillRect(0, 0, screenWidth, HUD_HEIGHT);
        g.setColor(-16777216);
        g.drawRect(1, 1, 19, 19);
        // Frame colours switch through selectColor when a shot is ready.
        g.setColor(selectColor(-4608046, 4034303));
        g.fillRect(2, 2, 18, 18);
        g.setColor(selectColor(-10525571, -13472609));
        g.fillRect(3, 3, 16, 16);
        // Shows the selected item, with its count when slot 1 is selected, unless a talk target or
        // modes 4, 6 and 7 replace it with the icon at x 141 of iconSheet.
        if (activeNpc == -1 && mode != 4 && mode != 6 && mode != 7) {
            if (inventory[selectedItem] != 0) {
                g.setClip(3, 3, 16, 16);
                g.drawImage(itemSheet, 1 - selectedItem * 16 + 2, 3, Graphics.TOP | Graphics.LEFT);
                if (selectedItem == SLOT_SHIELD) {
                    drawSmallNumber(16, 11, inventory[selectedItem], g);
                }
            }
        } else {
            g.setClip(6, 5, 10, 12);
            g.drawImage(iconSheet, -141, 5, Graphics.TOP | Graphics.LEFT);
        }
        // Health is drawn at the right edge: heart at width - 24 and the number 9 pixels to its
        // right.
        int heartX = screenWidth - 24;
        drawHeartIcon(heartX, 5, g);
        drawSmallNumber(heartX + 9, 11, player.health, g);
    }

    /* Top-level paint entry: draws world, HUD, dialogs, and transitions. */
    public final void render(Graphics g, boolean dirty) {
        // Nothing but the loading bar is drawn until the first load completes.
        if (loaded) {
            if (dirtyFrame) {
                SettingsStore.changed = true;
            }
            if (mode == 2 || forceDraw) {
                drawWorldView(g);
                // During a boss sequence the world is covered by a full-screen fill, and an
                // expired cutsceneTimer moves phase 2 to 3 (to 4 in chapter 3) or phase 5 to 6.
                if (bossPhase >= 1) {
                    if (cutsceneTimer < 0) {
                        if (bossPhase == 2) {
                            bossPhase = 3;
                            if (chapter == 3) {
                                bossPhase = 4;
                            }
                        } else if (bossPhase == 5) {
                            bossPhase = 6;
                        }
                    }
                    g.setColor(-1);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
            if (mode != 1 || forceDraw) {
                if (bossPhase == 0) {
                    drawHud(g);
                }
                // The charge bar only shows in battles with enemies left and an item in the
                // selected slot.
                if ((mode == 2 || forceDraw) && spawnGate > 0 && inventory[selectedItem] != 0) {
                    drawChargeBar(g);
                }
            }
            if (mode == 3) {
                drawPanelFrame(g);
                drawDialog(g);
            }
            // Message and menu panels repaint only when dirtyFrame is set; the repaint also plays
            // at most one sound: a one-shot on the first level-up page of a mode 5 visit, a
            // pending pickup sound, or the ending track once per load when storyStep is 56 or
            // more.
            if (dirtyFrame && (mode == 4 || mode == 5 || mode == 6 || mode == 7)) {
                drawPanelFrame(g);
                Renderer.render(g);
                if (mode == 5 && menuMode == 1 && !creditsShown) {
                    soundPlayer.play(-2147483625, 1);
                    ready = false;
                    creditsShown = true;
                } else if (pendingItem) {
                    pendingItem = false;
                    playSound(messageId);
                } else if (mode == 4 && storyStep >= 56 && !gameOverShown) {
                    gameOverShown = true;
                    sound.stopAll();
                    soundPlayer.play(-2147483618, 1);
                    ready = false;
                }
            }
            forceDraw = false;
        }
        // The loading bar is drawn over whatever was last drawn.
        if (mode == 1) {
            drawTransition(g);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /* Draw the loading bar during state 1. */
    private void drawTransition(Graphics graphics) {
        // The bar is a quarter of the screen width and fills in 17 steps: 44 pixels wide on a
        // 176-pixel screen, 44 * 9 / 17 = 23 at step 9.
        int barW = screenWidth >> 2;
        int barH = screenHeight / 42;
        int barY = screenHeight - (barH << 1);
        int barX = screenWidth - barW >> 1;
        int fillW = barW * step / 17;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-1);
        graphics.drawRect(barX - 1, barY - 1, barW + 2 - 1, barH + 2 - 1);
        graphics.setColor(-62966);
        graphics.fillRect(barX, barY, fillW, barH);
        graphics.setColor(-8355712);
        graphics.fillRect(barX + fillW, barY, barW - fillW, barH);
    }

    /* Draw the scrolling world map, objects, NPCs, and enemies. */
    private void drawWorldView(Graphics g) {
        // The camera centres the player in the area below the HUD, raised by one frame height,
        // then is clamped to the map: on a 240-pixel map and 176-pixel screen a player at x 200
        // gives 112, clamped to 64.
        int camX = player.pixelX - (screenWidth >> 1);
        int camY = player.pixelY - (screenHeight + HUD_HEIGHT >> 1) + player.frameHeight;
        if (camX < 0) {
            camX = 0;
        } else if (camX + screenWidth > mapWidth * TILE_SIZE) {
            camX = mapWidth * TILE_SIZE - screenWidth;
        }
        if (camY < 0) {
            camY = 0;
        } else if (camY + (screenHeight - HUD_HEIGHT) > mapHeight * TILE_SIZE) {
            camY = mapHeight * TILE_SIZE - (screenHeight - HUD_HEIGHT);
        }
        g.setClip(0, HUD_HEIGHT, screenWidth, screenHeight - HUD_HEIGHT);
        drawMapView(g, 0, HUD_HEIGHT, screenWidth, screenHeight - HUD_HEIGHT, camX, camY);
        // From here camY includes the HUD offset, so world y minus camY is a screen y.
        camY -= HUD_HEIGHT;
        drawObjects(camX, camY, g);
        if (aimingFire) {
            drawFireTarget(camX, camY, g);
        }
        // Inactive and state-4 creatures are skipped; the rest draw in sorted order.
        for (int index = 0; index < drawCount; index++) {
            if (drawList[index].state != 4 && drawList[index].active) {
                drawCreature(drawList[index], camX, camY, g);
            }
        }
        int effectCount = Particles.count;
        for (int index = 0; index < effectCount; index++) {
            drawMarker(index, camX, camY, g);
        }
        if (fireTimer > 0) {
            drawChargeRing(camX, camY, fireX, fireY, fireTimer, g);
        }
        if (markerIndex != -1) {
            drawTarget(camX, camY, g);
        }
    }

    private void drawChargeRing(int camX, int camY, int targetX, int targetY, int charge, Graphics g) {
        int screenX = targetX - camX;
        int screenY = targetY - camY + 6;
        g.setClip(0, HUD_HEIGHT, screenWidth, screenHeight - HUD_HEIGHT);
        // The ring starts as a point and grows to 24 pixels as the 300 ms countdown runs: 150 ms
        // left gives 12. Each inner ring is three quarters of the one around it.
        int diameter = (300 - charge) * 24 / 300;
        g.setColor(-2829357);
        g.drawArc(screenX - (diameter >> 1), screenY - (diameter >> 1) - 6, diameter, diameter, 0, 360);
        int innerD = diameter * 3 >> 2;
        g.setColor(-7626026);
        g.drawArc(screenX - (innerD >> 1), screenY - (innerD >> 1) - 6, innerD, innerD, 0, 360);
        int coreD = innerD * 3 >> 2;
        g.setColor(-12823445);
        g.drawArc(screenX - (coreD >> 1), screenY - (coreD >> 1) - 6, coreD, coreD, 0, 360);
        screenX -= 7;
        screenY -= 13;
        if (isOnScreen(screenX, screenY, 14, 13)) {
            clipToTile(g, screenX, screenY, 14, 13);
            int iconX = screenX - ICON_OFFSET;
            // Below 180 ms left the icon switches to the frame 14 pixels further right.
            if (charge < 180) {
                iconX -= 14;
            }
            g.drawImage(iconSheet, iconX, screenY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* Draw pickup items on the map at their stored tile locations. */
    private void drawObjects(int camX, int camY, Graphics g) {
        for (int index = 0; index < objectCount; index++) {
            // Objects show when their slot in objectVisible is 1 and storyStep has reached their
            // start step.
            if (objectVisible[mapId * 10 + index] == 1 && objectTable[index * 6 + 5] <= storyStep) {
                int kind = objectTable[index * 6 + 2];
                int useItemSheet = 1;
                int drawW = 16;
                int drawH = 16;
                // Equipment kinds are 10 by 12 icons on iconSheet, the rest 16 by 16 on itemSheet.
                if (kind >= 5 || kind == 1 || kind == 2) {
                    drawW = 10;
                    drawH = 12;
                    useItemSheet = 0;
                }
                // Centred in the tile: a 16-wide icon starts 2 pixels left of the tile, a 10-wide
                // one 1 pixel right.
                int objX = objectTable[index * 6 + 0] * TILE_SIZE - camX + (TILE_SIZE - drawW >> 1);
                int objY = objectTable[index * 6 + 1] * TILE_SIZE - camY + (TILE_SIZE - drawH >> 1);
                if (isOnScreen(objX, objY, drawW, drawH)) {
                    switch (kind) {
                        case 0:
                            kind = ICON_NONE * drawW;
                            break;
                        case 1:
                            kind = ICON_SWORD * drawW;
                            break;
                        case 2:
                            kind = ICON_BOW * drawW;
                            break;
                        case 3:
                            kind = ICON_RING * drawW;
                            break;
                        case 4:
                            kind = ICON_EMPTY * drawW;
                            break;
                        case 5:
                            kind = ICON_GLOVE * drawW;
                            break;
                        case 6:
                            kind = ICON_BOOTS * drawW;
                            break;
                        case 7:
                            kind = ICON_HELM * drawW;
                            break;
                        case 8:
                            kind = ICON_AMULET * drawW;
                            break;
                        case 9:
                            kind = ICON_CROWN * drawW;
                            break;
                        case 10:
                        case 11:
                        case 12:
                            kind = ICON_ORB * drawW;
                            break;
                        default:
                            break;
                    }
                    Image sheet = this.itemSheet;
                    if (useItemSheet == 0) {
                        // iconSheet icons start after 147 pixels, so kind 8 reads x 147 + 3 * 10 =
                        // 177.
                        kind += 147;
                        sheet = iconSheet;
                    }
                    clipToTile(g, objX, objY, drawW, drawH);
                    g.drawImage(sheet, objX - kind, objY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawFireTarget(int camX, int camY, Graphics g) {
        // Shot marker centred on the shot position.
        int x = fireX - camX - 5;
        int y = fireY - camY - 5;
        if (isOnScreen(x, y, 10, 11)) {
            clipToTile(g, x, y, 10, 11);
            g.drawImage(iconSheet, x - ICON_HIT, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawMarker(int index, int camX, int camY, Graphics g) {
        if (Particles.state[index] != Particles.PARTICLE_FINISHED) {
            int kind = Particles.type[index];
            int state = Particles.state[index];
            int markX = Particles.pixelX[index] - camX;
            int markY = Particles.pixelY[index] - camY;
            int w;
            int h;
            int iconIndex;
            // Fire particles and homing shots draw only while fired; other particle types are not
            // drawn here.
            if (kind == Particles.TYPE_PLAYER_FIRE || kind == Particles.TYPE_ENEMY_FIRE) {
                if (state != Particles.PARTICLE_FIRED) {
                    return;
                }
                // Battles with specialTile and the two scripted steps use the ICON_CALM icon;
                // otherwise two icons alternate every 64 ms on bit 6 of animTick.
                if (!specialTile && storyStep != 50 && storyStep != 38) {
                    w = 10;
                    h = 13;
                    int flip = animTick >> 6 & 1;
                    iconIndex = ICON_IDLE_A;
                    if (flip == 1) {
                        iconIndex = ICON_IDLE_B;
                    }
                } else {
                    w = 12;
                    h = 12;
                    iconIndex = ICON_CALM;
                }
            } else if (kind == Particles.TYPE_HOMING_SHOT) {
                if (state != Particles.PARTICLE_FIRED) {
                    return;
                }
                w = 12;
                h = 12;
                int flip = animTick >> 6 & 1;
                iconIndex = ICON_ANGRY_B;
                if (flip == 0) {
                    iconIndex = ICON_ANGRY_A;
                }
            } else {
                return;
            }
            int drawX = markX - (w >> 1);
            int drawY = markY - (h >> 1);
            if (isOnScreen(drawX, drawY, w, h)) {
                clipToTile(g, drawX, drawY, w, h);
                g.drawImage(iconSheet, drawX - iconIndex, drawY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawTarget(int camX, int camY, Graphics g) {
        // Marker icon centred on markerX, drawn from x 147 of iconSheet.
        int x = markerX - 5 - camX;
        int y = markerY - camY;
        if (isOnScreen(x, y, 10, 12)) {
            clipToTile(g, x, y, 10, 12);
            g.drawImage(iconSheet, x - 147, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /* Draw one creature (player, NPC, or enemy) with its status icons. */
    private void drawCreature(Creature creature, int camX, int camY, Graphics g) {
        int x = creature.getLeftEdge() - camX;
        int y = creature.getTopEdge() - camY;
        int w = creature.frameWidth;
        int h = creature.frameHeight;
        if (isOnScreen(x, y, w, h)) {
            int frame = creature.getSpriteFrame();
            clipToTile(g, x, y, w, h);
            // bit 0x100 marks a frame counted from the image's right edge
            if ((frame & 0x100) == 256) {
                drawImageRight(creature.frameImage, (frame & 0xff) * w, w, x, y + creature.distance, g);
            } else {
                g.drawImage(creature.frameImage, x - frame * w, y + creature.distance,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
        if (creature.isAlive()) {
            if (creature.stunTimer > 0) {
                drawStunIcon(creature, camX, camY, g);
            }
            drawAimRing(creature, camX, camY, g);
        } else if (creature.team == 0) {
            drawStunIcon(creature, camX, camY, g);
        }
        int timer;
        if ((timer = creature.hitFlashTime) > -500) {
            // The damage number rises 7 pixels per 512 ms of the flash: its y is 10 pixels above
            // the sprite top plus (HIT_FLASH_DURATION - timer) * 7 >> 9.
            int numberY = y - (10 + ((Creature.HIT_FLASH_DURATION + 500 - (timer + 500)) * 7 >> 9));
            drawNumber(creature.pixelX - camX - 3, numberY, creature.popupValue, g, true);
            if (timer > 0 && creature.popupValue < 0 && creature.isAlive()) {
                drawHitIcon(creature, camX, camY, timer, g);
            }
        }
    }

    /* Draw the blinking hit spark on a damaged creature. */
    private void drawHitIcon(Creature creature, int camX, int camY, int flashValue, Graphics g) {
        int x = creature.pixelX - camX;
        int y = creature.pixelY - (creature.frameHeight >> 1) - camY;
        x -= 6;
        y -= 6;
        if (isOnScreen(x, y, 13, 13)) {
            // Bit 6 of the timer blinks the hit icon, 64 ms on and 64 off.
            int flag = flashValue >> 6 & 1;
            int offset = ICON_STUN_LOW;
            if (flag == 0) {
                return;
            }
            clipToTile(g, x, y, 13, 13);
            g.drawImage(iconSheet, x - offset, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawStunIcon(Creature creature, int camX, int camY, Graphics g) {
        int x = creature.pixelX - camX;
        int y = creature.pixelY - camY - creature.frameHeight - 6;
        // Adding the creature id offsets each creature's wobble phase; the frame alternates with
        // tick parity every 256 ms.
        int tick = (animTick >> 8) + creature.id;
        // Two wobbles of up to 3 pixels each: one stepping every 256 ms, the other circling once
        // per 4096 ms, since animTick >> 3 crosses the 512-entry table in 4096 ms.
        int wobbleX = x + (cos(tick * 1233) * 3 >> 15);
        int wobbleY = y + (sin(tick * 1293) * 3 >> 15);
        int iconX = wobbleX + (cos(animTick >> 3) * 6 >> 15 >> 1);
        int iconY = wobbleY + (sin(animTick >> 3) * 6 >> 15 >> 1);
        if (isOnScreen(iconX, iconY, 6, 6)) {
            clipToTile(g, iconX, iconY, 6, 6);
            int srcX = iconX - ICON_DIZZY;
            if ((tick & 1) == 0) {
                srcX -= 6;
            }
            g.drawImage(iconSheet, srcX, iconY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawAimRing(Creature creature, int camX, int camY, Graphics g) {
        // Only team-1 creatures with aimTime left show the icon; awaitingHit picks between the two
        // icons, and facing left draws it counted from the sheet's right edge.
        if (creature.aimTime > 0 && creature.team == 1) {
            int x = creature.pixelX - camX;
            int y = creature.pixelY - camY;
            int w;
            int h;
            int iconOffset;
            if (creature.awaitingHit) {
                w = 14;
                h = 12;
                iconOffset = ICON_RISE;
            } else {
                w = 13;
                h = 13;
                iconOffset = ICON_FALL;
            }
            int boxY = y - h;
            int boxX;
            if (isOnScreen(boxX = x - (w >> 1), boxY, w, h)) {
                clipToTile(g, boxX, boxY, w, h);
                if (creature.facingRight) {
                    g.drawImage(iconSheet, boxX - iconOffset, boxY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                drawImageRight(iconSheet, iconOffset, w, boxX, boxY, g);
            }
        }
    }

    public final void keyPressed(int keyCode, int gameAction) {
        // Every key press counts as a splash skip.
        skipRequested = true;
        int action = mapButtonAction(keyCode, gameAction);
        // Only one press is latched per update and none while loading; player input is cleared so
        // the new action replaces the old.
        if (mode != 1 && pointerReady && action != -1) {
            // Releases are counted even when a press was ignored, so the count is raised back to 0
            // first.
            if (pressCount < 0) {
                pressCount = 0;
            }
            pressCount++;
            pointerReady = false;
            pressedAction = action;
            pointerDown = true;
            player.clearStates();
        }
    }

    private void handleAction() {
        // Acts on the latched action by mode: play, purchase dialogs, messages and menus, and the
        // status panel; the latch is released at the end in every case.
        player.clearStates();
        int action = this.pressedAction;
        if (mode != 1) {
            if (mode == 2) {
                if (flashTimer <= 0 && !blockAction) {
                    // Action 7 opens the status panel; other actions go to the player, and action
                    // 4 also tries to fire or talk.
                    if (action == 7) {
                        setState(3);
                    } else if (player.isAlive()) {
                        player.pressInput(action);
                        if (action == 4) {
                            tryFire();
                        }
                    }
                }
            } else if (mode == 6) {
                // Purchase dialogs: up scrolls back, down or fire scrolls on or closes at the end,
                // action 6 buys.
                if (action == 0 && scrollOffset > 0) {
                    Renderer.scroll(-1);
                    dirtyFrame = true;
                    scrollOffset--;
                } else if (action != 2 && action != 4) {
                    if (action == 6) {
                        messageArgs = null;
                        // A 10-gold purchase into slot 1, up to 3; a refusal sets lastMode 2 so
                        // closing the message returns to play, while a success returns to the
                        // dialog.
                        if (gold >= 10 && inventory[SLOT_SHIELD] < 3) {
                            gold -= 10;
                            inventory[SLOT_SHIELD]++;
                            messageIndex = 99;
                            setState(4);
                        } else {
                            messageIndex = 97;
                            setState(4);
                            lastMode = 2;
                        }
                    }
                } else if (Renderer.isAtEnd()) {
                    lastMode = 2;
                    finishMenuChoice();
                } else {
                    Renderer.scroll(1);
                    scrollOffset++;
                    dirtyFrame = true;
                }
            } else if (mode == 7) {
                if (action == 0 && scrollOffset > 0) {
                    Renderer.scroll(-1);
                    dirtyFrame = true;
                    scrollOffset--;
                } else if (action != 2 && action != 4) {
                    if (action == 6) {
                        // Slot 2 costs 150 at count 1 and 500 at count 2; this dialog only opens
                        // below 3.
                        int cost = 150;
                        if (inventory[SLOT_SCROLL] == 2) {
                            cost = 500;
                        }
                        messageArgs = null;
                        if (gold < cost) {
                            messageIndex = 97;
                            setState(4);
                            lastMode = 2;
                        } else {
                            gold -= cost;
                            inventory[SLOT_SCROLL]++;
                            messageIndex = 99;
                            setState(4);
                        }
                    }
                } else if (Renderer.isAtEnd()) {
                    lastMode = 2;
                    finishMenuChoice();
                } else {
                    Renderer.scroll(1);
                    scrollOffset++;
                    dirtyFrame = true;
                }
            } else if (mode == 4 || mode == 5) {
                // Action 5 closes a message at once; otherwise down or fire closes it after the
                // last page.
                if (action == 5 && mode == 4 || Renderer.isAtEnd() && (action == 2 || action == 4)) {
                    if (mode == 4) {
                        finishMenuChoice();
                        // Closing the message at story step 57 deletes the save and leaves for the
                        // menu.
                        if (storyStep == 57) {
                            deleteSaveRecord();
                            SettingsStore.setAttr(16, 1);
                            exitToMenu();
                        }
                    } else {
                        // Menu flow: rewards page, then one level-up page per level the banked and
                        // pending xp reach, each confirm calling advanceLevel; when no level is
                        // left the battle finishes. The defeat page reloads the save.
                        if (menuMode == 0) {
                            menuMode = 1;
                        } else if (canLevelUp()) {
                            advanceLevel();
                        }
                        if (!canLevelUp() && menuMode == 1) {
                            finishLevel();
                        } else if (menuMode == 4) {
                            loaded = false;
                            enterTitle();
                        } else {
                            setState(5);
                        }
                    }
                } else if (action == 0 && scrollOffset > 0) {
                    Renderer.scroll(-1);
                    dirtyFrame = true;
                    scrollOffset--;
                } else if (action == 2 || action == 4) {
                    Renderer.scroll(1);
                    dirtyFrame = true;
                    scrollOffset++;
                }
            } else if (mode == 3) {
                // Closing drops the wrapped lines so the next open rebuilds them.
                if (action == 7 || action == 4) {
                    lines = null;
                    mode = lastMode;
                    redrawNeeded = true;
                } else if (action == 0 && scrollOffset > 0) {
                    scrollOffset--;
                    dirtyFrame = true;
                } else if (action == 2) {
                    scrollOffset++;
                    dirtyFrame = true;
                }
            }
        }
        // Releasing the latch here allows the next key press.
        pointerDown = false;
        pointerReady = true;
    }

    public static void playSound(int id) {
        sound.playEffect(id, 1);
    }

    private void tryFire() {
        // A talk target takes priority over firing.
        if (activeNpc != -1) {
            talkToNpc();
            return;
        }
        // Fires only in battles, with an item in the selected slot and a full meter; the meter
        // then drops 500 below its floor.
        if (inventory[selectedItem] > 0 && chargeMeter >= 8000 && dungeonMode == 1) {
            fireX = player.pixelX;
            fireY = player.pixelY - (player.frameHeight >> 2);
            aimingFire = true;
            redrawNeeded = true;
            chargeMeter = 8000 * rechargeRate / 10 - 500;
        }
    }

    private void talkToNpc() {
        int reply = -1;
        byte count = npcTriggers[activeNpc][0];
        int entry = 0;
        // Scans entries in order while their step is at most storyStep, so the last such entry's
        // reply is used; an entry whose step equals storyStep and whose flag is 1 advances the
        // story and stops. Entries (5, 20, 0), (9, 21, 1), (15, 22, 0) at step 9 reply 21 and
        // advance to 10; at step 12 they reply 21.
        for (int pos = 1; entry < count && storyStep >= (npcTriggers[activeNpc][pos + 0] & 0xff); pos += 3, entry++) {
            reply = npcTriggers[activeNpc][pos + 1] & 0xff;
            if (storyStep == npcTriggers[activeNpc][pos + 0] && npcTriggers[activeNpc][pos + 2] == 1) {
                applyPlayerStep(true);
                break;
            }
        }
        messageArgs = null;
        // NPCs with no reply for this step open a purchase dialog by type: type 2 the slot-1
        // dialog, type 1 the slot-2 dialog, or message 40 when slot 2 is at 3.
        if (reply == -1) {
            if (npcs[activeNpc].type == 2) {
                messageIndex = 41;
                setState(6);
            } else if (npcs[activeNpc].type == 1) {
                if (inventory[SLOT_SCROLL] == 3) {
                    messageIndex = 40;
                    setState(4);
                } else {
                    messageIndex = 39;
                    int cost = 150;
                    if (inventory[SLOT_SCROLL] == 2) {
                        cost = 500;
                    }
                    messageArgs = new String[] {new StringBuffer().append("").append(cost).toString()};
                    setState(7);
                }
            }
        } else {
            messageIndex = reply;
            setState(4);
        }
        activeNpc = -1;
    }

    private void findMarker() {
        // Marks the first present NPC that has an advancing entry for exactly this storyStep, 15
        // pixels above its head.
        markerIndex = -1;
        markerX = -100;
        markerY = -100;
        for (int index = 0; index < npcCount; index++) {
            byte count = npcTriggers[index][0];
            byte start = npcTriggers[index][1 + count * 3 + 0];
            byte end = npcTriggers[index][1 + count * 3 + 1];
            if (storyStep >= start && storyStep < end) {
                int pos = 1;
                for (int entry = 0; entry < count; entry++) {
                    if (storyStep == npcTriggers[index][pos + 0] && npcTriggers[index][pos + 2] == 1) {
                        markerIndex = index;
                        markerX = npcs[index].pixelX;
                        markerY = npcs[index].getTopEdge() - 15;
                        return;
                    }
                    pos += 3;
                }
            }
        }
    }

    public final void keyReleased(int keyCode, int gameAction) {
        // Mapped releases lower pressCount; the release is handled on the next update.
        releasedAction = mapButtonAction(keyCode, gameAction);
        if (releasedAction != -1) {
            pressCount--;
        }
        releasePending = true;
    }

    private void endPointer() {
        // Waits while a press is still latched; once none is, stops the player's input if no key
        // is still held.
        if (pointerReady) {
            if (pressCount <= 0) {
                player.clearStates();
            }
            releasePending = false;
        }
    }

    public final void onCommand(Command command) {
        if (command == backCommand) {
            pendingAction = 2;
        }
    }

    /* Draw a frame whose offset is counted from the image's right edge. */
    private static void drawImageRight(Image image, int offset, int width, int x, int y, Graphics g) {
        // The offset counts from the right: a 100-wide image, offset 14 and width 13 are drawn at
        // x - 73.
        g.drawImage(image, x - (image.getWidth() - offset - width), y, Graphics.TOP | Graphics.LEFT);
    }

    private static void clipToTile(Graphics graphics, int x, int y, int w, int h) {
        // Trims the clip so it starts below the HUD and ends at the screen bottom: y 15 with
        // height 13 becomes y 22, height 6.
        if (y < HUD_HEIGHT) {
            h -= HUD_HEIGHT - y;
            y = HUD_HEIGHT;
        }
        if (y + h >= screenHeight) {
            h = screenHeight - y;
        }
        graphics.setClip(x, y, w, h);
    }

    private static boolean isOnScreen(int x, int y, int w, int h) {
        // True when the rectangle overlaps the play area below the HUD.
        if (x + w > 0 && x < screenWidth && y + h > HUD_HEIGHT && y < screenHeight) {
            return true;
        }
        return false;
    }

    /* Load a stage map file and build runtime NPCs, enemies, and loot. */
    private void loadStage(int stage) throws IOException {
        // Reads the stage resource: a map count byte, a table of 4-byte offsets, then for this
        // stage its size, tiles and a list of typed sections; then builds the tile sheet, enemies
        // and NPCs.
        byte[] sets = new byte[4];
        int[] spawnKinds = new int[30];
        int[] npcData = new int[36];
        npcTriggers = null;
        regionTiles = null;
        doorTable = null;
        npcTriggers = new byte[12][];
        regionTiles = new byte[7][];
        tileMap = null;
        int spawnI = 0;
        int objI = 0;
        int clearI = 0;
        DataInputStream stream;
        // The first byte gives the map count; initVisits only allocates the per-map tables the
        // first time.
        initVisits((stream = ResourceLoader.openStream(-2147483606, "r")).readByte());
        // Each stage has a 4-byte entry; the int read there is skipped from just after it to reach
        // the stage body. Stage 3 skips 12 bytes first.
        stream.skip(stage << 2);
        stream.skip(stream.readInt());
        mapWidth = stream.readShort();
        mapHeight = stream.readShort();
        int tileCount;
        tileMap = new byte[tileCount = mapWidth * mapHeight];
        stream.read(tileMap, 0, tileCount);
        // Two header bytes are read and ignored, then the item-zone count sizes itemTable.
        stream.read();
        stream.read();
        int itemCount;
        if ((itemCount = stream.read()) > 0) {
            itemTable = new byte[itemCount * 8];
        } else {
            itemTable = null;
        }
        stream.skip(5L);
        short sectionCount = stream.readShort();
        exitCount = 0;
        spawnCount = 0;
        npcCount = 0;
        objectCount = 0;
        regionCount = 0;
        enemyCount = 0;
        doorCount = 0;
        // Each section is a 2-byte value that is ignored, a type byte and a type-specific body;
        // unknown types have no body read.
        for (int section = 0; section < sectionCount; section++) {
            stream.readShort();
            switch (stream.readByte()) {
                case 0: {
                    entryType = stream.read();
                    // Entry type 0 moves the grid marker to this map.
                    if (entryType == 0) {
                        mapPosition = mapId;
                    }
                    stream.readShort();
                    imageSetCount = stream.read();
                    for (int index = 0; index < imageSetCount; index++) {
                        sets[index] = (byte) stream.read();
                    }
                    musicKind = stream.read();
                    stream.readShort();
                    int doors = stream.read();
                    doorCount = doors;
                    doorTable = new byte[doorCount * 3];
                    stream.read(doorTable, 0, doors * 3);
                    break;
                }
                case 1: {
                    stream.read(exitTable, exitCount * 5, 5);
                    exitCount++;
                    break;
                }
                case 2: {
                    int index = spawnCount * 6;
                    // On entry-type-2 maps two of the six spawn bytes come from the LEVEL_LINKS
                    // row for returnCount.
                    if (entryType == 2) {
                        spawnTable[index++] = stream.readByte();
                        spawnTable[index++] = stream.readByte();
                        stream.readByte();
                        spawnTable[index++] = (byte) LEVEL_LINKS[returnCount * 4 + 1];
                        spawnTable[index++] = stream.readByte();
                        stream.readByte();
                        spawnTable[index++] = (byte) LEVEL_LINKS[returnCount * 4 + 2];
                        spawnTable[index] = stream.readByte();
                    } else {
                        stream.read(spawnTable, index, 6);
                    }
                    spawnCount++;
                    break;
                }
                case 3: {
                    int index = objI * 8;
                    stream.read(itemTable, index, 7);
                    itemTable[index + 7] = 1;
                    objI++;
                    break;
                }
                case 4:
                    // Battle spawn position packed as x << 16 | y.
                    spawnPos[clearI] = stream.read() << 16;
                    spawnPos[clearI] |= stream.read();
                    clearI++;
                    break;
                case 5: {
                    // On map 19 at story step 47 enemy sections are skipped whole, 6 bytes each.
                    if (storyStep == 47 && stage == 19) {
                        stream.skip(6L);
                        break;
                    }
                    byte spawnX = stream.readByte();
                    byte spawnY = stream.readByte();
                    int spawnKind = stream.readByte();
                    // On entry-type-2 maps the encounter offset comes from LEVEL_LINKS instead.
                    if (entryType == 2) {
                        spawnKind = LEVEL_LINKS[returnCount * 4];
                    }
                    int index = spawnI * 3;
                    spawnKinds[index++] = spawnX;
                    spawnKinds[index++] = spawnY;
                    spawnKinds[index] = spawnKind;
                    int flagIndex = spawnI * 3;
                    enemyFlags[flagIndex++] = stream.readByte();
                    enemyFlags[flagIndex++] = stream.readByte();
                    enemyFlags[flagIndex] = stream.readByte();
                    spawnI++;
                    break;
                }
                case 6: {
                    stream.read(objectTable, objectCount * 6, 6);
                    objectCount++;
                    break;
                }
                case 7: {
                    int index = npcCount * 3;
                    npcData[index++] = stream.read();
                    npcData[index++] = stream.read();
                    npcData[index] = stream.read();
                    stream.readShort();
                    int triggerCount = stream.read();
                    // One count byte, three bytes per entry, and the two presence bytes.
                    npcTriggers[npcCount] = new byte[1 + triggerCount * 3 + 2];
                    npcTriggers[npcCount][0] = (byte) triggerCount;
                    int flagIndex = 1;
                    for (; triggerCount > 0; triggerCount--) {
                        npcTriggers[npcCount][flagIndex++] = stream.readByte();
                        npcTriggers[npcCount][flagIndex++] = stream.readByte();
                        npcTriggers[npcCount][flagIndex++] = stream.readByte();
                    }
                    npcTriggers[npcCount][flagIndex++] = stream.readByte();
                    npcTriggers[npcCount][flagIndex] = stream.readByte();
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
        // Copies each tileset into the composite sheet below the previous one and records its rows
        // and tile count by kind; a 72 by 24 image gives 2 rows and 12 tiles.
        Graphics graphics = tileSheetImage.getGraphics();
        int rowStart = 0;
        for (int section = 0; section < imageSetCount; section++) {
            byte kind = sets[section];
            imageOffsets[rowStart] = kind;
            Image image;
            int rows = (image = ResourceLoader.loadImage(TILESET_IDS[kind], "r")).getHeight() / TILE_SIZE;
            imageRows[kind] = rows;
            imageCols[kind] = rows * (image.getWidth() / TILE_SIZE);
            graphics.drawImage(image, 0, rowStart * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
            // Continuation rows of a taller set are marked 256 so expandTileBits reaches only set
            // starts.
            for (int fill = 1; fill < imageRows[kind]; fill++) {
                imageOffsets[rowStart + fill] = 256;
            }
            rowStart += imageRows[kind];
        }
        expandTileBits();
        // Loading any map other than 19 resets map 19's enemy 0 for this chapter.
        if (mapId != 19) {
            visitFlags[visitIndex(0, 19, chapter)] = 0;
        }
        int spawnRead = 0;
        for (int index = 0; index < spawnI; index++) {
            int spawnX = spawnKinds[spawnRead++];
            int spawnY = spawnKinds[spawnRead++];
            int npcKind = spawnKinds[spawnRead++];
            // Map enemies are created only when not yet defeated; loadNpcArea picks the kind from
            // the encounter.
            if (visitFlags[visitIndex(index, mapId, chapter)] == 0) {
                loadNpcArea(npcKind, index, spawnX, spawnY);
            }
        }
        // All NPCs share one sprite image; each stands on its tile, 6 pixels in and at the tile
        // bottom.
        if (npcCount > 0) {
            int imageId = Creature.FRAME_INDEX_TABLE[17];
            ensureSprite(imageId);
            int readIdx = 0;
            for (int index = 0; index < npcCount; index++) {
                int npcX = npcData[readIdx++];
                int npcY = npcData[readIdx++];
                int npcKind = npcData[readIdx++];
                npcs[index] = new Creature(2, npcKind, spriteImages[imageId]);
                npcs[index].placeAtPixel(npcX * TILE_SIZE + 6, npcY * TILE_SIZE + TILE_SIZE);
            }
        }
        // After a battle the battled enemy is put back where it was.
        if (respawnPending) {
            int found = findEnemyIndex(enemyKey);
            enemies[found].setPixelPos(pendingX, pendingY);
        }
        // Leaving map 19 for another map advances the LEVEL_LINKS row.
        if (prevLevel == 19 && mapId != 19) {
            returnCount++;
        }
        prevLevel = mapId;
    }

    private int visitIndex(int enemy, int map, int slot) {
        // Entry layout: 10 per map, stageCount maps per chapter slot. With stageCount 21, enemy 2
        // on map 5 in chapter 1 is 2 + 50 + 210 = 262.
        return enemy + 10 * map + slot * 10 * stageCount;
    }

    /* Spawn an encounter's strongest enemy kind at a map position. */
    private void loadNpcArea(int offset, int index, int x, int y) {
        byte best = 0;
        int start = offset;
        // Skips the length byte, its n bytes and the gold byte to reach the group count, then
        // keeps the largest group kind; groups are kind and count pairs.
        int cursor = start + ((encounterData[start] & 0xff) + 2);
        for (int count = encounterData[cursor++]; count > 0; count--) {
            byte kind = encounterData[cursor];
            cursor += 2;
            if (kind > best) {
                best = kind;
            }
        }
        loadNpcData(index, offset, best, 1);
        // Moves the new enemy to its map tile, since addEnemy placed it at 0, 0 outside battles.
        enemies[enemyCount - 1].spawnOnTile(index, offset, x, y);
    }

    /* Create enemies of one kind from the 16-byte stat record. */
    private void loadNpcData(int slot, int entry, int type, int count) {
        // Stat record for type t is bytes 16t to 16t + 15: speed, power, health, xp, phase, attack
        // delay times 10, kind, hit range, shot speed, attack interval times 1000, reload times
        // 10, projectile count, projectile type and scale; bytes 12 and 14 are not read.
        int pos = type * 16;
        byte speed = enemyStats[pos++];
        byte power = enemyStats[pos++];
        int health = enemyStats[pos++] & 0xff;
        int xpReward = enemyStats[pos++] & 0xff;
        byte phase = enemyStats[pos++];
        int attackDelay = (enemyStats[pos++] & 0xff) * 10;
        byte kind = enemyStats[pos++];
        byte hitRangeTiles = enemyStats[pos++];
        byte shotSpeed = enemyStats[pos++];
        int attackInterval = enemyStats[pos++] * 1000;
        int reloadInterval = enemyStats[pos++] * 10;
        byte projectileCount = enemyStats[pos++];
        pos++;
        byte projectileType = enemyStats[pos++];
        pos++;
        byte scale = enemyStats[pos];
        for (int made = 0; made < count; made++) {
            // In battles the n-th enemy created takes the n-th packed spawn position.
            if (dungeonMode == 1) {
                addEnemy(slot, entry, type, spawnPos[enemyCount] >> 16, spawnPos[enemyCount] & 0xffff);
            } else {
                addEnemy(slot, entry, type, 0, 0);
            }
            slot++;
            enemies[enemyCount - 1].configure(speed, power, health, phase, attackDelay, kind, hitRangeTiles,
                                             shotSpeed, attackInterval, reloadInterval, projectileCount,
                                             projectileType, scale);
            // Every enemy created adds its xp to pendingXp.
            pendingXp += xpReward;
        }
    }

    /* Spawn a single enemy instance from the loaded template. */
    private void addEnemy(int slot, int entry, int kind, int posX, int posY) {
        // Enemies share sprite images by kind.
        int imageIndex = Creature.FRAME_INDEX_TABLE[kind];
        ensureSprite(imageIndex);
        enemies[enemyCount] = new Creature(1, kind, spriteImages[imageIndex]);
        enemies[enemyCount].spawnOnTile(slot, entry, posX, posY);
        enemyCount++;
    }

    private void ensureSprite(int index) {
        // Loads a sprite image once per release.
        if (spriteImages[index] == null) {
            spriteImages[index] = loadImage(Creature.SPRITE_IMAGE_IDS[index]);
        }
    }

    private void saveLevelPos() {
        savedX = player.pixelX;
        savedY = player.pixelY;
        savedState = player.facing;
        // Battle start position and facing; the map position is restored by returnToMap.
        player.placeAtPixel(78, 144);
        player.facing = 1;
    }

    private void finishLevel() {
        applyRewards();
        returnToMap();
        respawnPending = false;
    }

    private void defeatEnemy() {
        // Marks the battled enemy as defeated for this chapter so it does not respawn.
        visitFlags[visitIndex(enemyKey, mapId, chapter)] = 1;
        // At story step 55 or later on map 19 the win skips the reward menu.
        if (storyStep >= 55 && mapId == 19) {
            finishLevel();
            return;
        }
        menuMode = 0;
        setState(5);
    }

    private void playerDied() {
        menuMode = 4;
        setState(5);
        leaving = true;
        // Dying on map 19 moves the return to the LEVEL_LINKS map at a zone-0 spawn point.
        if (mapId == 19) {
            mapId = LEVEL_LINKS[returnCount * 4 + 3];
            player.zoneKind = 0;
            respawnKind = 1;
        }
        // The state is saved at once, so reloading after the defeat page starts from here.
        saveGame();
    }

    private void applyRewards() {
        int base = enemyKey * 3;
        if (enemyFlags[base + 0] == 1) {
            if (enemyFlags[base + 1] == 1) {
                applyPlayerStep(false);
            } else {
                applyPlayerStep(true);
            }
        }
        if (enemyFlags[base + 2] == 1) {
            for (int slot = this.chapter; slot < 6; slot++) {
                visitFlags[visitIndex(enemyKey, mapId, slot)] = 1;
            }
        }
        xp += pendingXp;
        gold += pendingGold;
    }

    private void applyPlayerStep(boolean forward) {
        if (forward) {
            storyStep++;
            if (storyStep == 50) {
                Creature boss;
                int effect = (boss = enemies[0]).targetIds[0];
                Particles.setPosition(boss.posX, boss.posY - (boss.frameHeight << 15), effect);
                Particles.launch(78, 84, boss.shotSpeed, effect);
                setFlash(16777215);
            } else if (storyStep == 38) {
                Creature boss;
                int effect = (boss = enemies[0]).targetIds[0];
                Particles.setPosition(boss.posX, boss.posY - (boss.frameHeight << 15), effect);
                Particles.launch(player.pixelX, Creature.getPlayerBaseY() >> 16, boss.shotSpeed, effect);
            }
        } else {
            stageCounters[mapId]++;
        }
        pendingTrigger = true;
        buildDrawList();
        drawRegions();
        findMarker();
        applyStoryFlags();
        if (storyStep == 41) {
            player.maxHealth = 5 + playerLevel * 3;
            player.health = player.maxHealth;
        }
    }

    private void buildRegions() {
        int offset = 0;
        for (int index = 0; index < regionCount; index++) {
            byte x = regionTable[offset + 0];
            int y = regionTable[offset + 1];
            byte w = regionTable[offset + 2];
            byte h = regionTable[offset + 3];
            regionTiles[index] = new byte[w * h];
            int endX = w + x;
            int endY = h + y;
            int tileIndex = 0;
            for (; y < endY; y++) {
                for (int tx = regionTable[offset + 0]; tx < endX; tx++) {
                    regionTiles[index][tileIndex] = tileMap[y * mapWidth + tx];
                    tileIndex++;
                }
            }
            offset += 7;
        }
    }

    private void applyRegions() {
        buildRegions();
        int offset = 0;
        for (int index = 0; index < regionCount; index++) {
            int stage = FantasyWarrior2_Evil.storyStep;
            if (regionTable[offset + 6] == 1) {
                stage = stageCounters[mapId];
            }
            if (stage >= regionTable[offset + 4] && stage <= regionTable[offset + 5]) {
                byte x = regionTable[offset + 0];
                int y = regionTable[offset + 1];
                byte w = regionTable[offset + 2];
                byte h = regionTable[offset + 3];
                int endX = w + x;
                int endY = h + y;
                for (; y < endY; y++) {
                    for (int tx = regionTable[offset + 0]; tx < endX; tx++) {
                        tileMap[y * mapWidth + tx] = 2;
                    }
                }
            }
            offset += 7;
        }
    }

    private void drawRegions() {
        int offset = 0;
        for (int index = 0; index < regionCount; index++) {
            int stage = FantasyWarrior2_Evil.storyStep;
            if (regionTable[offset + 6] == 1) {
                stage = stageCounters[mapId];
            }
            if (stage - 1 == regionTable[offset + 5]) {
                byte x = regionTable[offset + 0];
                int y = regionTable[offset + 1];
                int endX = x + regionTable[offset + 2];
                int endY = y + regionTable[offset + 3];
                int tileIndex = 0;
                for (; y < endY; y++) {
                    for (int tx = x; tx < endX; tx++) {
                        setTileAt(tx, y, regionTiles[index][tileIndex]);
                        tileIndex++;
                    }
                }
            }
            offset += 7;
        }
    }

    private void checkEdges() {
        int side = 0;
        int outside = 0;
        int px = player.pixelX;
        int py = player.pixelY;
        if (px < 0) {
            side = 0;
            outside = 1;
        } else if (py < 0) {
            side = 1;
            outside = 1;
        } else if (py >= mapHeight * TILE_SIZE) {
            side = 2;
            outside = 1;
        } else if (px >= mapWidth * TILE_SIZE) {
            side = 3;
            outside = 1;
        }
        if (outside != 0) {
            if (dungeonMode == 0) {
                exitSide = side;
                respawnKind = 0;
                int offset = 0;
                for (int index = 0; index < exitCount; index++) {
                    byte ex = exitTable[offset + 0];
                    byte ey = exitTable[offset + 1];
                    int ew = exitTable[offset + 2] + ex;
                    int eh = exitTable[offset + 3] + ey;
                    if (exitSide == 3 && ew == mapWidth || exitSide == 0 && ex == 0
                            || exitSide == 1 && ey == 0 || exitSide == 2 && eh == mapHeight) {
                        respawnX = ex * TILE_SIZE - px;
                        respawnY = ey * TILE_SIZE - py;
                        if (respawnX > -6) {
                            respawnX = -6;
                        }
                        mapId = exitTable[offset + 4];
                        inStage = true;
                        setState(2);
                        return;
                    }
                    offset += 5;
                }
                return;
            }
            returnToMap();
        }
    }

    public static boolean inBossStage() {
        if (mapId == 19 && storyStep > 47 && storyStep < 55) {
            return true;
        }
        return false;
    }

    private void returnToMap() {
        respawnPending = true;
        player.placeAtPixel(savedX, savedY);
        player.facing = savedState;
        dungeonMode = 0;
        setState(2);
        player.resetLink();
        aimingFire = false;
    }

    private void placeAtSpawn() {
        int mapPxW = mapWidth * TILE_SIZE;
        int mapPxH = mapHeight * TILE_SIZE;
        if (respawnKind == 0) {
            int offset = 0;
            for (int index = 0; index < exitCount; index++) {
                int ex = exitTable[offset + 0] * TILE_SIZE;
                int ey = exitTable[offset + 1] * TILE_SIZE;
                int ew = exitTable[offset + 2] * TILE_SIZE + ex;
                int eh = exitTable[offset + 3] * TILE_SIZE + ey;
                offset += 5;
                if (exitSide == 3 && ex == 0) {
                    player.placeAtPixel(1, ey - respawnY);
                } else if (exitSide == 0 && ew == mapPxW) {
                    player.placeAtPixel(mapPxW - 1, ey - respawnY);
                } else {
                    int shift = ex - respawnX;
                    if (exitSide == 2 && ey == 0) {
                        player.placeAtPixel(shift, 6);
                    } else if (exitSide == 1 && eh == mapPxH) {
                        player.placeAtPixel(shift, mapPxH - 1);
                    }
                }
            }
            return;
        }
        if (respawnKind == 1) {
            int offset = 0;
            for (int index = 0; index < spawnCount; index++) {
                if (spawnTable[offset + 3] == player.zoneKind) {
                    int sx = spawnTable[offset + 0] * TILE_SIZE;
                    int sy = spawnTable[offset + 1] * TILE_SIZE;
                    player.placeAtPixel(sx + 6, sy + 18);
                    player.facing = 2;
                    if (entryType != 2) {
                        return;
                    }
                    player.facing = 1;
                    return;
                }
                offset += 6;
            }
            return;
        }
    }

    public static int randomBits() {
        return random.nextInt() & 0xffffff;
    }

    private void advanceLevel() {
        playerLevel++;
        if (storyStep <= 36 || storyStep >= 41) {
            player.maxHealth = 5 + playerLevel * 3;
            player.health = player.maxHealth;
        }
        player.power = POWER_BY_LEVEL[playerLevel];
        rechargeRate = RECHARGE_BY_LEVEL[playerLevel];
    }

    private boolean canLevelUp() {
        if (playerLevel < 16) {
            int need = XP_THRESHOLDS[playerLevel + 1];
            if (xp + pendingXp >= need) {
                return true;
            }
        }
        return false;
    }

    /* Remove equipment that the current story stage takes away. */
    private void applyStoryFlags() {
        for (int index = 0; index < ITEM_LOCKS.length; index += 2) {
            if (ITEM_LOCKS[index + 0] == storyStep) {
                for (int slot = 0; slot < equipped.length; slot++) {
                    if (equipped[slot] == ITEM_LOCKS[index + 1]) {
                        equipped[slot] = -1;
                    }
                }
            }
        }
    }

    private void finishMenuChoice() {
        if (lastMode == 6) {
            messageIndex = 41;
            messageArgs = null;
            setState(6);
        } else if (lastMode == 7) {
            if (inventory[SLOT_SCROLL] == 3) {
                mode = 2;
            } else {
                messageIndex = 39;
                int cost = 150;
                if (inventory[SLOT_SCROLL] == 2) {
                    cost = 500;
                }
                messageArgs = new String[] {new StringBuffer().append("").append(cost).toString()};
                setState(7);
            }
        } else {
            mode = lastMode;
        }
        redrawNeeded = true;
        Renderer.reset();
    }

    private void initVisits(int stageTotal) {
        this.stageCount = stageTotal;
        if (visitFlags == null) {
            int size = stageTotal * 10 * 6;
            visitFlags = new byte[size];
            for (int index = 0; index < size; index++) {
                visitFlags[index] = 0;
            }
            int count;
            objectVisible = new byte[count = stageTotal * 10];
            for (int index = 0; index < count; index++) {
                objectVisible[index] = 1;
            }
            stageCounters = new byte[stageTotal];
            for (int index = 0; index < stageTotal; index++) {
                stageCounters[index] = 0;
            }
            return;
        }
    }

    private void setFlash(int value) {
        flashTimer = value;
        player.clearStates();
    }

    private static void playTrack(int track) {
        if (FantasyWarrior2_Evil.lastMusic != track) {
            sound.stopEffect();
            sound.play(track, -1);
            FantasyWarrior2_Evil.lastMusic = track;
        }
    }

    /* Approximate distance: the larger component plus half the smaller. */
    public static int approxDistance(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        return Math.max(absX, absY) + (Math.min(absX, absY) >> 1);
    }

    /* Update the wrapping back buffer for the camera and draw it to the screen. */
    private void drawMapView(Graphics g, int viewX, int viewY, int clampW, int clampH, int camX, int camY) {
        if (camX < 0) {
            camX = 0;
        } else {
            int maxX = mapWidth * TILE_SIZE - clampW;
            if (camX > maxX) {
                camX = maxX;
            }
        }
        if (camY < 0) {
            camY = 0;
        } else {
            int maxY = mapHeight * TILE_SIZE - clampH;
            if (camY > maxY) {
                camY = maxY;
            }
        }
        int tileX = camX / TILE_SIZE;
        int tileY = camY / TILE_SIZE;
        int offX = camX - tileX * TILE_SIZE;
        int offY = camY - tileY * TILE_SIZE;
        int dxTiles = tileX - cameraTileX;
        int dyTiles = tileY - cameraTileY;
        if (cameraTileX == -1 || dxTiles > 1 || dxTiles < -1 || dyTiles > 1 || dyTiles < -1) {
            Graphics backG = FantasyWarrior2_Evil.backGraphics;
            int baseX = camX - offX;
            int baseY = camY - offY;
            int wrapX = baseX % backBuffer.getWidth();
            int wrapY = baseY % backBuffer.getHeight();
            int gridX = tileX % FantasyWarrior2_Evil.tilesAcross;
            int gridY = tileY % FantasyWarrior2_Evil.tilesDown;
            int restX = FantasyWarrior2_Evil.tilesAcross - gridX;
            int restY = FantasyWarrior2_Evil.tilesDown - gridY;
            drawTileRow(backG, wrapX, wrapY, tileX, tileY, restX, restY);
            drawTileRow(backG, wrapX, wrapY - gridY * TILE_SIZE, tileX, tileY + restY, restX, gridY);
            drawTileRow(backG, wrapX - gridX * TILE_SIZE, wrapY, tileX + restX, tileY, gridX, restY);
            drawTileRow(backG, wrapX - gridX * TILE_SIZE, wrapY - gridY * TILE_SIZE, tileX + restX, tileY + restY,
                        gridX, gridY);
        } else if (dxTiles != 0 || dyTiles != 0) {
            Graphics backG = FantasyWarrior2_Evil.backGraphics;
            int colTop = -1;
            int rowTop = -1;
            if (tileX < cameraTileX) {
                colTop = 0;
            } else if (tileX > cameraTileX) {
                colTop = FantasyWarrior2_Evil.tilesAcross - 1;
            }
            if (tileY < cameraTileY) {
                rowTop = 0;
            } else if (tileY > cameraTileY) {
                rowTop = FantasyWarrior2_Evil.tilesDown - 1;
            }
            if (colTop != -1) {
                int mapCol = (tileX + colTop) % mapWidth;
                int srcX = camX - offX + colTop * TILE_SIZE;
                int srcY = camY - offY;
                int wrapX = srcX % backBuffer.getWidth();
                int wrapY = srcY % backBuffer.getHeight();
                int repeat = mapCol + tileY * mapWidth;
                int count = FantasyWarrior2_Evil.tilesDown;
                if (tileY + count > mapHeight) {
                    count = mapHeight - tileY;
                }
                for (int step = 0; step < FantasyWarrior2_Evil.tilesDown; step++) {
                    backG.setClip(wrapX, wrapY, TILE_SIZE, TILE_SIZE);
                    int tileW;
                    int sheetCol = (tileW = tileMap[repeat] * TILE_SIZE) / tileSheetImage.getWidth();
                    int drawX = wrapX - tileW + sheetCol * tileSheetImage.getWidth();
                    backG.drawImage(tileSheetImage, drawX, wrapY - sheetCol * TILE_SIZE,
                                    Graphics.TOP | Graphics.LEFT);
                    repeat += mapWidth;
                    wrapY += TILE_SIZE;
                    if (wrapY >= backBuffer.getHeight()) {
                        wrapY = 0;
                    }
                    if (step == count - 1) {
                        repeat %= mapWidth;
                    }
                }
            }
            if (rowTop != -1) {
                int mapRow = (tileY + rowTop) % mapHeight;
                int srcX = camX - offX;
                int srcY = camY - offY + rowTop * TILE_SIZE;
                int wrapX = srcX % backBuffer.getWidth();
                int wrapY = srcY % backBuffer.getHeight();
                int repeat = tileX + mapRow * mapWidth;
                int count = FantasyWarrior2_Evil.tilesAcross;
                if (tileX + count > mapWidth) {
                    count = mapWidth - tileX;
                }
                for (int step = 0; step < FantasyWarrior2_Evil.tilesAcross; step++) {
                    int tileW = tileMap[repeat] * TILE_SIZE;
                    backG.setClip(wrapX, wrapY, TILE_SIZE, TILE_SIZE);
                    int sheetCol = tileW / tileSheetImage.getWidth();
                    int drawX = wrapX - tileW + sheetCol * tileSheetImage.getWidth();
                    backG.drawImage(tileSheetImage, drawX, wrapY - sheetCol * TILE_SIZE,
                                    Graphics.TOP | Graphics.LEFT);
                    repeat++;
                    wrapX += TILE_SIZE;
                    if (wrapX >= backBuffer.getWidth()) {
                        wrapX = 0;
                    }
                    if (step == count - 1) {
                        repeat -= mapWidth;
                    }
                }
            }
        }
        cameraTileX = tileX;
        cameraTileY = tileY;
        int px = camX - offX;
        int py = camY - offY;
        int wx = px % backBuffer.getWidth();
        int wy = py % backBuffer.getHeight();
        int dstX = viewX - offX - wx;
        int dstY = viewY - offY - wy;
        g.drawImage(backBuffer, dstX, dstY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backBuffer, dstX, dstY + backBuffer.getHeight(), Graphics.TOP | Graphics.LEFT);
        int dstX2 = dstX + backBuffer.getWidth();
        g.drawImage(backBuffer, dstX2, dstY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(backBuffer, dstX2, dstY + backBuffer.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTileRow(Graphics g, int startX, int startY, int tileX, int tileY, int cols, int rows) {
        if (tileX + cols > mapWidth) {
            cols--;
        }
        if (tileY + rows > mapHeight) {
            rows--;
        }
        int drawY = startY;
        int mapIndex = tileX + tileY * mapWidth;
        for (int row = 0; row < rows; row++) {
            int drawX = startX;
            int idx = mapIndex;
            int col = 0;
            while (col < cols) {
                int tileW;
                int sheetCol = (tileW = tileMap[idx] * TILE_SIZE) / tileSheetImage.getWidth();
                g.setClip(drawX, drawY, TILE_SIZE, TILE_SIZE);
                int dx = drawX - (tileW - sheetCol * tileSheetImage.getWidth());
                g.drawImage(tileSheetImage, dx, drawY - sheetCol * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
                drawX += TILE_SIZE;
                col++;
                idx++;
            }
            drawY += TILE_SIZE;
            mapIndex += mapWidth;
        }
    }

    private static void setTileAt(int x, int y, byte value) {
        tileMap[x + y * mapWidth] = value;
        if (x >= cameraTileX && x < cameraTileX + tilesAcross && y >= cameraTileY && y < cameraTileY + tilesDown) {
            int px = x % tilesAcross * TILE_SIZE;
            int py = y % tilesDown * TILE_SIZE;
            backGraphics.setClip(px, py, TILE_SIZE, TILE_SIZE);
            int tv = value * TILE_SIZE;
            int dx = px - tv % tileSheetImage.getWidth();
            int dy = py - tv / tileSheetImage.getWidth() * TILE_SIZE;
            backGraphics.drawImage(tileSheetImage, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int mapButtonAction(int key, int game) {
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
        if (game == Canvas.UP) {
            return 0;
        }
        if (game == Canvas.DOWN) {
            return 2;
        }
        if (game == Canvas.LEFT) {
            return 3;
        }
        if (game == Canvas.RIGHT) {
            return 1;
        }
        if (game == Canvas.FIRE) {
            return 4;
        }
        return -1;
    }

    /* Classify a fixed-point offset into one of four distance bands. */
    public static int sizeClass(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        if (absX <= 786432 && absY <= 786432) {
            return 0;
        }
        if (absX <= 1572864 && absY <= 1572864) {
            return 1;
        }
        if (absX <= 3145728 && absY <= 3145728) {
            return 2;
        }
        return 3;
    }

    static {
        XP_THRESHOLDS = new int[] {0, 10, 50, 100, 200, 400, 600, 850, 1100, 1400, 1700, 2000, 2300, 2600, 2900,
                3200, 3500};
        POWER_BY_LEVEL = new int[] {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 8, 9};
        RECHARGE_BY_LEVEL = new int[] {1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 5};
        silentSound = -1;
        TILESET_IDS = new int[] {-2147483640, -2147483641, -2147483639, -2147483642};
        TILESET_FLAGS = new int[] {2095, 1919, 58, 56};
        ITEM_LOCKS = new int[] {13, ICON_GLOVE, 16, ICON_BOOTS, 18, ICON_SWORD, 26, ICON_BOW, 32, ICON_HELM};
        LEVEL_LINKS = new int[] {9, 1, 0, 12, 27, 2, 0, 13, 7, 5, 0, 14, 28, 5, 1, 15, 29, 9, 0, 16, 31, 9, 0, 16,
                30, 3, 0, 17, 31, 10, 0, 18};
        STAGE_TABLE = new int[] {10, 0, 12, 9, 20, 0, 12, 9, 28, 0, 12, 9, 39, 0, 17, 12, 47, 9, 8, 8, 99, 0, 12, 9};
        random = new Random();
    }
}
