/*
 * Streams packed resources and builds bitmap fonts for a full-screen game canvas, and holds the
 * static tables and state that menus, the shop, scoring and flight play use. Resources live in
 * numbered chunk files named by a prefix plus the chunk number. setResource picks the prefix and
 * chunk boundaries, readChunk opens and indexes a chunk when needed and returns one entry, and
 * closeResource drops it. Fonts go through the same path: loadCharTable reads the character list
 * from entry 0, initFontTables makes per-font caches, parseFont parses one font into the
 * shared glyph arrays and caches them, and selectFontStyle swaps a cached font back into those
 * arrays before text is drawn.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import java.io.DataOutputStream;

/**
 * All fields and methods here are static, so every caller reads and writes one shared set of state
 * whichever instance is in use.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Values of gameMode that the run loop hands to requestMode, so each one matches a case
	 * in both run() and paint().
	 */
	public static final int GS_LOADING = 10;
	public static final int GS_LEVEL_INIT = 30;
	public static final int GS_TITLE = 40;
	public static final int GS_FLIGHT = 65;
	public static final int GS_ENDING = 75;
	/**
	 * Largest horizontal offset, in posX units, that the player may sit ahead of scrollX in phase
	 * 1 before the view scrolls.
	 */
	private static final int X_LIMIT = 60074;
	/**
	 * Bound on posY minus cameraY in phase 1; when the offset drops to this value or below,
	 * cameraY moves so the offset equals it again.
	 */
	private static final int Y_LIMIT = 106496;
	private static final int MAX_ANGLE = 360;

    /**
     * Layout flag marking a row that is skipped and cannot be selected.
     */
    private static final int ROW_INACT = 1 << 12;

	private static final int SPR_LOADING_STRIP = 0;
	// ========================= Data tables =========================
	private static int[] fontChunkOffsets = {0, 11};
	/**
	 * Passed with the name "s" before the sprite-creation steps in both loaders.
	 */
	/**
	 * Five ascending values from 0 to 31; IMAGE_CHUNK_OFFSETS below also begins at 0 and ends at
	 * 31.
	 */
	private static int[] SPRITE_CHUNK_OFFSETS = {0, 6, 7, 12, 31};
	/**
	 * Passed with the name "i" before the sequence-data steps in both loaders.
	 */
	private static int[] IMAGE_CHUNK_OFFSETS = {
			0, 6,
			7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 28,
			31
	};

	// ========================= Resource streaming =========================
	private static String resourcePrefix;
	/**
	 * Full name of the open chunk, prefix plus chunk number, kept so readChunk can reopen the same
	 * file when it must seek backwards.
	 */
	private static String resourceName;
	/**
	 * Ascending entry boundaries: chunk c holds global entries from offsets[c] up to but not
	 * including offsets[c+1], so n+1 values describe n chunks.
	 */
	private static int[] resourceOffsets;
	/**
	 * -1 means no chunk is indexed, which forces readChunk to open and index a chunk on its next
	 * call; setResource and closeResource both reset it.
	 */
	private static int currentChunk;
	private static int chunkEntryCount;
	/**
	 * Byte position of each entry within the open chunk, counted from the start of the file
	 * including the leading size table.
	 */
	private static int[] entryOffsets;
	private static int[] entrySizes;
	private static DataInputStream resourceStream;
	/**
	 * Bytes consumed from resourceStream so far; readChunk compares it with the target offset to
	 * choose between skipping forward, reopening, or reading in place.
	 */
	private static int streamPosition;

	private static boolean exitingForUrl;
	private static boolean hasInfoUrl;
	/**
	 * A URL queued for the run loop, which opens it through platformRequest after the frame and
	 * clears this field first so it is requested once.
	 */
	private static String pendingUrl;
	private static String infoUrl;

	// ========================= Font data =========================
	private static char[] charTable;
    /**
     * Advance of glyph slots 0 and 1 and of a line break; the third popup layout also uses it as
     * the gap between its two option columns.
     */
	private static byte defaultAdvance;
	private static byte defaultGlyphSpacing;
	/**
	 * Line height set by parseFont and selectFontStyle; loading steps 0 and 1 copy it
	 * into font1LineHeight, font0LineHeight and font2LineHeight.
	 */
	/**
	 * Line height for the layout: every text line entry is this high. It is also copied into
	 * font2LineHeight, font3LineHeight and helpLineHeight right after selectFontDefaultStyle calls.
	 */
	private static int fontLineHeight;
	private static int maxUpperHeight;
	private static int maxUpperRise;
	private static int maxGlyphHeight;
	private static int maxGlyphRise;
	private static int simpleGlyphCount;
	private static int compositeGlyphCount;
	private static int fontFlags;
	/**
	 * Per-character metrics of the active font, indexed by position in charTable, filled by
	 * parseFont or swapped in by selectFontStyle.
	 */
	private static byte[] glyphAdvance;
	private static byte[] glyphHeight;
	private static byte[] glyphRise;
	private static byte[] glyphOffsetX;
	private static byte[] glyphOffsetY;
    /**
     * -1 for a glyph drawn directly from the sprite image; otherwise an offset into partGlyphs,
     * partOffsetX and partOffsetY, which describe the glyph's two linked parts.
     */
	/**
	 * -1 marks a simple glyph; any other value is the first of two consecutive slots in
	 * partGlyphs, partOffsetX and partOffsetY.
	 */
	private static short[] glyphPartIndex;
	private static short[] partGlyphs;
	private static byte[] partOffsetX;
	private static byte[] partOffsetY;
    /**
     * Holds the images glyphs are cut from; drawGlyphRun draws frames[currentFrame], and setFrame changes
     * the frame.
     */
	private static AnimationSequence fontSheet;
    /**
     * Added to the pen y before glyphs are drawn and returned by getFontBaseline; BASELINE alignment
     * subtracts it first, so the net shift is zero.
     */
	private static int fontBaseline;
    /**
     * Extra spacing added after every glyph. It is also part of each line-break table's key,
     * because wrapped widths depend on it.
     */
	private static int glyphSpacing;
	/**
	 * Index of the font whose tables currently sit in the active glyph arrays; -1 when none does.
	 */
	private static int currentFont = -1;
	/**
	 * Per-font cache whose slots 0 to 4 hold height, advance, rise, part X offsets and part Y
	 * offsets, in the order parseFont writes and selectFontStyle reads them.
	 */
	private static byte[][][] fontByteTables;
	private static short[][][] fontShortTables;
	/**
	 * Slot 0 holds the X offsets and slot 1 the Y offsets of each font's simple glyphs.
	 */
	private static byte[][][] fontOffsetTables;
	/**
	 * Six values per font: default advance, default spacing, line spacing, char spacing, composite
	 * glyph count and flags.
	 */
	private static int[][] fontParams;
	private static short[][] fontPartIndices;
	/**
	 * A non-null entry marks the font as loaded; parseFont returns early on it and
	 * unloadFont clears it.
	 */
	private static AnimationSequence[] fontSheets;

	private static short[][] templateTexts;
	private static short[][] expandedTexts;
	private static short[] templateIds;
	private static short[][] fragments;
	private static int templateCount = 0;
    /**
     * Texts of the loaded pack indexed by absolute text id; null for texts that became templates.
     */
	private static short[][] packTexts;
	private static byte currentPack;
    // loaded pack number, first text id and text count
    /**
     * Describes the loaded block: entry 0 is -1 when nothing is loaded, entry 1 is the first index
     * and entry 2 the count, which action 18 walks to clear buffers and cache slots before loading
     * another pack.
     */
	private static short[] loadedPack = new short[3];
    // line break tables: page, width, spacing, key, then pairs of line end and line width
	private static short[][] lineBreakSlots = new short[5][];
    /**
     * Slot evicted next when all five line-break slots are full; advances round-robin in
     * releaseCacheSlot.
     */
	private static byte nextSlot;
    /**
     * Encoded name of each pack, indexed by pack number; filled only for packs whose resource
     * exists.
     */
	private static short[][] packNames;
    /**
     * Entry positions in the index resource of the packs that exist, in index order.
     */
	private static int[] availablePackEntries;
    /**
     * Indexed with the entry position minus one to choose the packNames block drawn for entry 77
     * on screen 0.
     */
	private static int[] packNumbers;
	private static boolean packLoaded;
    /**
     * Sticky flag set after a failed save; from then on both load and save return without opening
     * the store.
     */
	private static boolean storeFailed = false;
	/**
	 * Zero in normal play; any other value shows the error screen, and the loop turns 1 into 2
	 * before it takes key input on that screen.
	 */
	private static byte saveErrorState = 0;
	private static int[] trackPriorities = {10, 10, 10, 1, 1, 1, 1, 1, 1, 2, 1};

	// ========================= Sound =========================
	private static byte musicVolume = 70;
	private static byte sfxVolume = 70;
	private static boolean musicEnabled = true;
	private static boolean sfxEnabled = true;
	private static boolean vibrationEnabled = false;
	private static boolean soundSuspended = false;
	private static boolean soundRestarting = false;
	private static boolean trackSwitching = false;
	/**
	 * The track id holds the resource number in its low nine bits, the MIME type index in bits
	 * 13–14, and the override flag in bit 15.
	 */
	private static int currentTrack = -1;
	private static Player music;
	private static InputStream musicStream;
	/**
	 * openTrackType is the type index of the open track, used both to look up mimeTypes and to choose the
	 * volume.
	 */
	private static int openTrackType;
	/**
	 * overridePlaying is true when the current sound was started with bit 15, which lets queueStop act
	 * while soundSuspended is set.
	 */
	private static boolean overridePlaying = false;
	/**
	 * playsLeft is the number of plays left for the current track; a negative value repeats
	 * without end.
	 */
	private static int playsLeft;
	/**
	 * openTrackType selects one of these two content types.
	 */
	private static String[] mimeTypes = {"audio/midi", "audio/amr"};

	/**
	 * savedRequest holds the request saved while soundSuspended is set, with savedRequestCount as its count; -1
	 * means none.
	 */
	// ========================= Input state =========================
	private static int savedRequest = -1;
	private static int savedRequestCount;
	static GameState gameState;
	/**
	 * In the park handshake, playbackParked is true while the loop sleeps, parkRequested true keeps it
	 * sleeping, and playbackLoopRunning false ends it.
	 */
	private static boolean playbackParked = false;
	private static boolean parkRequested = false;
	private static boolean playbackLoopRunning;
	/**
	 * playRequest/playRequestCount form the play request mailbox (id, count), and a negative playRequest means
	 * empty.
	 */
	private static int playRequest = -1;
	private static int playRequestCount = 0;
	private static int stopRequest = -1;
	private static int finishRequest = -1;
	private static boolean playbackThreadStarted = false;
	/**
	 * Bit i is set while a key mapped to keyMap slot i is down.
	 */
	private static long heldKeys = 0L;
	private static long framePresses = 0L;
	private static long keyBitsPrev = 0L;
	private static long chordKeys = 0L;
	private static long lastKeyTime = 0L;
	private static int inputLockFrames = 0;
	private static int cheatDigits;
	private static int cheatModulus;

	// ========================= Cheats and key mapping =========================
	private static boolean cheatArmed = true;

	/**
	 * Slot i lists the device key codes that map to bit i of the key masks.
	 */
	/**
	 * Only the first twenty rows hold non-zero codes; every later row is zero.
	 */
	private static final int[][] keyMap = {{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
			{-3}, {-4}, {-1}, {-2}, {-32764}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};

	private static int cheatProgress;

	// ========================= Engine settings =========================
	private static GameCanvas instance;
	private static Display display;
	private static boolean capFrameRate = true;
	private static long frameStart;
	private static long lastFrame = 0L;
	/**
	 * Bit flags rather than a level: 1 keeps run() looping, 2 means paused, 4 allows pausing, and
	 * 8 makes the loop wait after a frame until bit 2 is set.
	 */
	private static int engineFlags = 1;
	public static Random random;
	/**
	 * Threshold in milliseconds: when positive, a gap between frames longer than this pauses the
	 * game, and hideNotify then leaves pausing to the loop.
	 */
	public static short pauseThresholdMs;

	// ========================= Math helpers =========================
	private static final short[] COS_TABLE = {
			1000, 999, 997, 994, 990, 984, 978, 970,
			961, 951, 939, 927, 913, 898, 882, 866,
			848, 829, 809, 788, 766, 743, 719, 694,
			669, 642, 615, 587, 559, 529, 500, 469,
			438, 406, 374, 342, 309, 275, 241, 207,
			173, 139, 104, 69, 34, 0
	};

	// ========================= Game state =========================
	private static Learn2Fly midlet;
    /**
     * Sprite sets by fixed slot: 1 holds the frame corner and edge pieces, 19 the summary row
     * icons, 30 the popup icons.
     */
	public static Animation[] sprites;
    /**
     * In mode 6, updatePhysics counts this down by one per call; the landing sequence finishes
     * once it reaches zero or below and tilt has reached 90.
     */
	public static int landingTicks;
    /**
     * Compared by requestMode, so a request for the mode already in effect leaves requestedMode as it
     * was.
     */
	private static int gameMode;
	/**
	 * The mode requested for the next frame; run() copies it into gameMode once the current
	 * frame's update has finished.
	 */
	private static int requestedMode;
	private static boolean bootLoaded;
	/**
	 * Countdown for the fading splash in mode 20: it falls by 10 each frame, and once it drops
	 * below zero the splash ends.
	 */
	private static int splashTimer = 595;
    /**
     * Holds 4096 pixels, one tile 64 pixels wide, created on the first call.
     */
	private static int[] tiledImageBuffer;
    /**
     * Color currently held in tiledImageBuffer; the buffer is refilled only when a call asks for a
     * different color.
     */
	private static int tiledImageColor = -1;
    /**
     * updatePhysics raises this by one after each finished landing and caps it at 98; the board
     * shows it plus one.
     */
	private static int flightCount = 0;
	private static boolean briefingSeen = false;

    /**
     * One layout per screen: entry 0 is the header text id (77 means no header), entries 1 to
     * length - 3 are rows, and the last two entries go with the two key actions stored at the same
     * places in screenActions.
     */
    /**
     * Holds one layout per screen, indexed by screen number. Layout 7 is handled on its own path,
     * by pixel scrolling and the entry* arrays rather than rowMap rows.
     */
	// ========================= Level routes (progression) =========================
	private static int[][] screenLayouts = {
			new int[0],
			{33, 48, 49, 47, 23, 77},
			{77, 16, 18, 19, 4125, 20, 23, 77},
			{77, 25, 26, 27, 28, 23, 24},
			{77, 34, 36, 35, 18, 37, 38, 23, 24},
			{77, 39, 77, 24},
			{77, 40, 77, 24},
			{77, 41, 77, 24},
			{77, 43, 77, 24},
			{77, 44, 77, 24},
			{77, 45, 77, 24},
			{30, 13, 14},
			{31, 13, 14},
			{32, 13, 14},
			{53, 13, 14},
			{76, 21, 52, 18, 19, 22, 23, 77},
			{18, 25, 26, 27, 23, 24},
			{19, 34, 36, 35, 18, 37, 38, 23, 24},
			{77, 23, 24},
			{77, 23, 24},
			{77, 23, 77},
			{77, 23, 77},
			{77, 23, 77},
			{6, 13, 14}
	};

    /**
     * Action bytes parallel to screenLayouts: a row's byte is the action for that row, and the bytes
     * at length - 2 and length - 1 are the actions run for masks 4096 and 8192.
     */
	// ========================= Menu definitions =========================
	private static byte[][] screenActions = {
			new byte[0],
			{0, 1, 1, 1, 1, 0},
			{0, 20, 7, 8, 16, 15, 1, 0},
			{0, 5, 6, 17, 21, 1, 2},
			{0, 9, 12, 10, 11, 13, 14, 1, 2},
			{0, 0, 0, 2},
			{0, 0, 0, 2},
			{0, 0, 0, 2},
			{0, 0, 0, 2},
			{0, 0, 0, 2},
			{0, 0, 0, 2},
			{0, 3, 4},
			{0, 3, 4},
			{0, 3, 4},
			{0, 3, 4},
			{0, 22, 23, 7, 8, 19, 1, 0},
			{0, 5, 6, 17, 1, 2},
			{0, 9, 12, 10, 11, 13, 14, 1, 2},
			{0, 1, 2},
			{0, 1, 2},
			{0, 1, 0},
			{0, 1, 0},
			{0, 1, 0},
			{0, 3, 4}
	};

	// ========================= Menu runtime =========================
	private static int hiddenFooters = 0;
    /**
     * Index of the selected pack among packNumbers; -1 makes openLanguageOrSoundScreen return to pack screen 0
     * instead of the list.
     */
	private static int packIndex = -1;
    /**
     * Alias of screenLayouts[currentScreen], so handleInput can tell the scrolling screen by
     * identity with screenLayouts[7].
     */
    /**
     * Element 0 is the page drawn above the list. The last two elements are never listed. Entries
     * with bit 0x1000 set are skipped when listing.
     */
	private static int[] currentLayout;
	private static int currentScreen = -1;
    /**
     * Index into currentLayout; on list screens it stays within 1 to length - 3 because entry 0 is
     * the header and the last two are key actions.
     */
    /**
     * Holds the index into currentLayout of the highlighted entry; it is compared directly with
     * layout positions.
     */
	private static int cursorIndex = -1;

    /**
     * History of cursor positions, pushed and popped together with screenHistory so each screen
     * returns with its cursor.
     */
	private static int[] cursorHistory = {-1, -1, -1};
    /**
     * History of screens with the newest at index 0; screenHistory[0] == -1 is read as no previous
     * screen.
     */
	private static int[] screenHistory = {-1, -1, -1};

    /**
     * Number of rows not flagged ROW_INACT on the current list screen.
     */
    /**
     * When this exceeds visibleRows, the list scrolls and room is reserved for arrows.
     */
	private static int itemCount;
	private static int firstVisible;
    /**
     * Page id shown as the value after the label of entry 25.
     */
	private static int soundPageId;
    /**
     * Sets the most entries drawn at once, and the size of the window buffer in paintItems.
     */
    /**
     * The board splits its free height into visibleRows + 1 equal parts, so this must stay at zero or
     * above to avoid a division by zero.
     */
	private static int visibleRows;
    /**
     * How many rows fit in the free height on a list screen; visibleRows is that value capped at
     * itemCount.
     */
	private static int rowsThatFit;
    /**
     * Holds the currentLayout index of the first drawn entry, chosen in paintItems.
     */
	private static int firstDrawnEntry;
	private static boolean inFlightMenu;
	private static int listStartY;
	private static int headerTextHeight;
	private static int helpTitlePage;
	private static int rowAnchor;
	private static int rowX;
    /**
     * Width of the label under the cursor, set by updateLabelWidth.
     */
	private static int cursorLabelWidth;
	private static int totalLines;
	private static int fittingLines;
    /**
     * Holds how many wrapped lines fit on screen, out of the totalLines lines in total; set by
     * buildRowMap.
     */
	private static int visibleLines;
    /**
     * Scroll position of text taller than the visible area, kept within 0 to totalLines -
     * visibleLines.
     */
	private static int topLine;

    /**
     * Each row holds a page id in [0] and a line number within that page in [1]. A page id of -100
     * makes paintRow draw nothing.
     */
	/**
	 * 105 rows of two ints each, allocated once up front.
	 */
	private static int[][] rowMap = new int[105][2];
	private static int[] rowMapPages = new int[1];
    /**
     * Line height used for texts measured after selectFontDefaultStyle(0), such as the summary and popup
     * titles.
     */
	private static int font0LineHeight = 0;
	private static int font1LineHeight = 0;
    /**
     * Line height used for texts measured after selectFontStyle(2, 1), such as message
     * 73 and the popup body texts.
     */
	private static int font2LineHeight = 0;
   /**
    * Menu selection, always kept within 0..2 by cycleSoundSetting, and the first byte of the saved record.
    */
	private static int soundChoice = 2;
   /**
    * Copy of musicEnabled taken when ending phase 2 starts, passed back to setSoundFlags when
    * the ending leaves.
    */
	private static boolean savedMusicOn;
	private static boolean savedSfxOn;
	private static GameObject titleAnim;
	private static long titleDoneTime;
   /**
    * Has two uses: in phases 0 and 1 it is a countdown that paintEnding lowers by 10 per paint, and
    * later it holds a currentTimeMillis stamp for the 1.5 s and 3 s waits.
    */
	private static long phaseTimer = 0L;
   /**
    * Value of scrollX when phase 5 begins, so scrollX minus this is how far the closing panel has
    * slid in.
    */
	private static int panelStartX = 0;
	private static GameObject briefingAnim;
	private static GameObject blinker;
   /**
    * Used as the ending phase index, not as a score; updateEnding and paintEnding switch on it.
    */
	private static int endingPhase;
   /**
    * Counts blinker replays in phase 5; it is reset to 0 in phase 2, so the animation plays twice
    * before the ending leaves.
    */
	private static byte blinkerReplays;
	private static boolean saveFailed = false;
    /**
     * Row count used to split the summary box's free height into equal gaps.
     */
	private static byte newGoalCount = 0;
	/**
	 * -1 entries separate the other values in the sequence.
	 */
	private static int[] helpLayout = {148, -1, 139, -1, 140, -1, 141, -1, 142, -1, 143, -1, 144, -1, 67108866, 145, -1, 67108865, 146,
			-1, 67108864, 147};
    /**
     * Y of the up arrow. It is set in paintItems one pixel above the first entry row.
     */
	private static int upArrowY;
    /**
     * Y just below the last drawn entry, set at the end of paintItems; the down arrow goes one
     * arrow height below it.
     */
	private static int listBottom;
    /**
     * Cached popup layout; while it is non-null, drawTutorialPopup skips sizing and only draws, so a
     * new popup type is sized only once this is null again.
     */
	private static Popup activePopup = null;
	private static boolean resumeMenuMusic = false;
    /**
     * Value 4 adds a fifth summary row; the value also picks a block of four entries in
     * goalThresholds and one price in goalRewards.
     */
    /**
     * Selects one of five difficulties (0 to 4); it indexes achievementStates and goalRewards and picks
     * the block of four entries in unlocked and goalThresholds.
     */
	private static int selectedDifficulty;

    /**
     * Entries of -1 mark choices on screen 19 that cannot be confirmed; bit 2 of hiddenFooters mirrors
     * that for the entry at selectedDifficulty.
     */
    /**
     * A value of -1 makes the status panel draw the locked icon and the "achievements still
     * needed" text instead of the achievement list.
     */
	private static int[] achievementStates = new int[5];
    /**
     * Entries are grouped four per group at index (group << 2) + j. Group 4 has five entries,
     * covering indices 16 to 20.
     */
    /**
     * Indexed as selectedDifficulty * 4 + entry; the locked-difficulty count skips the last five entries.
     */
	/**
	 * One flag for each of the 21 entries of goalThresholds.
	 */
	private static boolean[] unlocked = new boolean[21];
	private static int[] goalRewards = {25, 100, 500, 2000, 5000};
    /**
     * Thresholds read four per difficulty at index selectedDifficulty * 4 + 0..3, plus one extra
     * threshold at index 20.
     */
	private static int[] goalThresholds = {40, 25, 45, 10, 200, 75, 70, 20, 650, 100, 100, 30, 1500, 250, 150, 40, 4000, 700, 225, 50, 6000};

    /**
     * Full charge for the HUD bar; boostLeft / boostCapacity is the filled fraction, and a value of 0
     * skips the fill so nothing is divided by zero.
     */
	private static int boostCapacity;
	private static int boostLeft;
    /**
     * Top margin of the board; drawShop resets it to 8 on every draw and then adds half of
     * the leftover pixels.
     */
	private static int boardTop;
	private static int boardBottom;
    /**
     * Upper limit on the running sum of absolute slot values that markUnaffordableLevels checks in each group.
     */
	private static int playerMoney;
    /**
     * Group (0 to 5) whose selected slot is highlighted and whose label page is drawn under the
     * board.
     */
	private static int shopGroup;
    /**
     * Index of the highlighted slot inside the group shopGroup on screen 18.
     */
	private static int shopSlot;

	private static int[] rampPrices = {-10, -30, -50, -90, -175, -300, -600, -1000, -2000, -4000};
	private static int[] launchPrices = {-15, -45, -80, -150, -400, -750, -1500, -3500, -6000, -10000};
	private static int[] dragPrices = {-10, -30, -50, -100, -175, -375, -800, -2000, -4000, -6500};
	private static int[] wingPrices = {-50, -1000, -5000};
	private static int[] boosterPrices = {-250, -2000, -10000};
	private static int[] fuelPrices = {-50, -100, -150, -300, -600, -1000, -2000, -3500, -6000, -10000};
    /**
     * Per-group slot costs; a cost of 0 marks a slot already paid for and stops further paying in
     * that group.
     */
   /**
    * Each row is set by resetState to one of the six threshold tables, which holds the same array
    * and not a copy.
    */
    /**
     * One slot array per group; entries before boughtLevels[group] are plain slots, and later
     * entries are budgeted, with a negative sign marking an entry that did not fit the budget.
     */
	/**
	 * Six tables that line up with boughtLevels and upgradeNamePages, which also have six entries
	 * each; tables 3 and 4 have three steps and the rest have ten.
	 */
	private static int[][] upgradePrices = {rampPrices, launchPrices, dragPrices, wingPrices, boosterPrices, fuelPrices};
    /**
     * Per-group index of the first slot not yet paid for; paying moves it forward.
     */
    /**
     * Only index 3 is read here: 0 picks the plain HUD frame, and 1 to 3 pick the panel sheet
     * sprites[13 + n].
     */
	private static int[] boughtLevels = {0, 0, 0, 0, 0, 0};
	private static int[] upgradeNamePages = {80, 81, 82, 83, 84, 85};
    /**
     * When set, the board shows only columns (compactPage 0) or only rows (compactPage 1) at a time,
     * with a "page/2" indicator.
     */
	private static boolean compactMode;
    /**
     * In compact mode, 0 shows groups 0 to 2 and 1 shows groups from 3 on.
     */
	private static byte compactPage;

    /**
     * The plane the player flies; its posX and posY are world fixed point, which scrollX and
     * cameraY turn into screen pixels.
     */
	static GameObject player;
    /**
     * When non-null, wingOverlay stands in for player.animation as the reference sheet for
     * getPlayerScreenY and drawSubmergedTint; boosterOverlay, when non-null, widens the highlight box.
     */
	static Animation wingOverlay;
	static Animation boosterOverlay;
	static GameObject boosterFlame;
    /**
     * setFlightPhase stores the requested mode here before it applies it to the player.
     */
	private static int flightPhase;
	static int gridX;
	/**
	 * Indexed [row][column]; each cell is 0 for empty or 1 to 3, filled at load step 23.
	 */
	private static byte[][] gridCells;
	static int gridWidth;
	private static int gridSlideStep;
	private static boolean gridSliding;
	static long lastStepTime;
    /**
     * Three flags; screen 22 clears one per key release, and action 1 there only moves on once all
     * are clear.
     */
    /**
     * Read in order 0, 1, 2; the first true entry picks the popup layout and its title.
     */
	private static boolean[] tutorialPopups = {false, false, false};
	private static int font3LineHeight = 0;
    /**
     * Camera x in fixed point; drawHud replaces a zero with 180224, which is 176 << 10, one screen
     * width.
     */
    /**
     * Horizontal camera position in world fixed point; it is subtracted from posX before the
     * 10-bit shift.
     */
	static int scrollX;
    /**
     * Vertical camera offset in fixed point; the ground line sits at 208 + (cameraY >> 10) pixels,
     * so a positive value pushes it below the screen.
     */
	static int cameraY;
	private static int flightTicks;
    /**
     * Despite its name this is the drag coefficient: (11 - boughtLevels[2]) << 10, reduced by
     * boughtLevels[3] and scaled by tilt in updateFlight.
     */
	private static int dragFactor;
    /**
     * Strength of the push applied along the tilt direction each flight tick; set from
     * boughtLevels[3] and zero when that is 0.
     */
	private static int wingForce;
	private static int boostPower;
    /**
     * Overall speed in whole pixels per tick; updateSpeed rewrites it, so it is not fixed point,
     * unlike velocityX and velocityY.
     */
	private static int flightSpeed;
    /**
     * Speed cap in fixed point: 65, 105 or 240 pixels per tick depending on boughtLevels[3].
     */
	private static int speedCap;
    /**
     * Horizontal velocity in fixed point; the flight code clamps the resulting step so the player
     * never moves backward.
     */
	private static int velocityX;
    /**
     * Vertical velocity in fixed point, positive upward, because posY grows upward in the screen
     * maths of updateFlight.
     */
	private static int velocityY;
    /**
     * Per-tick displacement actually applied to posX and posY; updateObstacles reads it to decide
     * where new obstacles appear.
     */
	private static int stepDx;
	private static int stepDy;
    /**
     * Clamped to the range -90 to 90 by every path in updatePhysics that changes it.
     */
	static int tilt;
    /**
     * The tilt seen on the previous flight tick; comparing it with tilt detects a steering change.
     */
	private static int lastTilt;
    /**
     * Reset at the start of every updatePhysics call and set only while the fire key is held and
     * boostLeft is spent, so it lasts a single update.
     */
	static boolean boostActive;
    /**
     * Set after a bounce so that ground contact on the next ticks does not count as a second
     * landing until contact ends.
     */
	private static boolean airborne;
	private static int minBounceSpeed;
	private static int minBounceTilt;
	private static int maxBounceTilt;
	private static int noPushTilt;
    /**
     * Repeat period of the hill tile in pixels; drawHills uses it as a modulus and step, so it
     * must be above zero when hills are drawn.
     */
	private static int hillPeriod;
	private static GameObject hillStrip;
	private static boolean diving;
	private static int diveDepth;
	private static int[] bgColors = {3645387, 3315914, 3314112, 3049400, 2653876, 2716838};
	static int rampHeight;
    /**
     * World X where distance starts counting: distance is (posX - distanceStartX) / 95 >> 10, and the
     * backdrop and gauge scaling depend on scrollX being below it.
     */
	private static int distanceStartX;
    /**
     * Fixed pool of six; drawObstacles paints only entries whose dead flag is clear.
     */
	private static GameObject[] obstacles;
	private static GameObject landingMarkerA;
	private static GameObject landingMarkerB;
	private static GameObject landingMarkerC;
	static int[] rampPathX;
	static int[] rampPathY;
	static int[] rampPathFrame;
	private static int rampPathLength;
	static int rampStep;
    /**
     * While false, updatePhysics runs updateMilestones on every call; landing and the endingReached exit
     * set it so that call stops.
     */
	private static boolean roundOver;
    /**
     * A one-shot flag; updatePhysics consumes it by stopping sound, updating the score, queuing
     * screen 75 and clearing it.
     */
	private static boolean endingReached;
    /**
     * One flag per summary row; only checked rows are drawn, but every row counts toward the box
     * width.
     */
    /**
     * Goal flags 0 to 3; updateMilestones only ever sets them, so a goal stays met once reached.
     */
	private static boolean[] goalsMet = new boolean[5];
	private static int flightDistance;
	private static int bestHeight;
	private static int topSpeed;
	private static int flightTime;
	private static int targetScreenX;
	private static int targetHeightGap;
    /**
     * False while the camera is still panning down to the player after launch or a bounce; this
     * only happens when wingOverlay exists.
     */
	private static boolean cameraSettled;
	/**
	 * Current step of a multi-frame load in modes 10 and 70; advanceLoadStep decides when the whole
	 * sequence is done.
	 */
	/**
	 * Step counter read by both loaders, advanceLoadStep and the progress strip in paintLoadingScreen.
	 */
	private static int loaderStep = 0;
	/**
	 * Zero means the strip metrics have not yet been read from sprites[0]; paintLoadingScreen fills this
	 * and loadBarTileWidth together.
	 */
	private static int loadBarHeight = 0;
	private static int loadBarTileWidth = 0;
	private static int helpViewWidth;
	private static int helpViewHeight;
    /**
     * Pixel scroll position for layout 7, ranging from 0 up to scrollMax as paintPageArrows checks
     * it.
     */
	private static int helpScrollY;
	private static Animation iconSheet;
	private static int entryCount;
    /**
     * Per-entry arrays for layout 7, entryCount entries long. entryX is an x offset, entryBottom
     * the y drawn at, entryTop the y used to stop drawing, and entryLine is -1 for an icon
     * frame or else a start line in page entryPage.
     */
	/**
	 * entryX through entryIndex are parallel arrays written at position entryCount, one slot
	 * per layout entry.
	 */
	private static int[] entryX;
	private static int[] entryBottom;
	private static int[] entryTop;
	private static int[] entryPage;
	private static int[] entryLine;
	private static int[] entryIndex;
	private static int helpLineHeight;
	private static int scrollMax;

	static
	{
		// Local tables built during initialisation and never stored
		int[] keyCodes = {32768, 32769, 32770, 8195, 8196, 8197, 8198, 8199, 8200, 8201, 8202};
		int[] lightColors = {8178401, 7717855, 7453142, 6991564, 6595527, 6068408};
	}

	// ========================= Resource streaming =========================
	private static void setResource(String prefix, int[] offsets)
	{
		// Only records the prefix and boundaries; no file opens until readChunk asks for an entry,
		// and resetting currentChunk makes that call reindex even if the chunk number matches the
		// previous source.
		resourcePrefix = prefix;
		resourceOffsets = offsets;
		currentChunk = -1;
	}

	/**
	 * Releases the index arrays and the stream so the heap can reclaim them; any close error is
	 * swallowed, and the stream field is cleared either way.
	 */
	private static void closeResource()
	{
		entryOffsets = null;
		entrySizes = null;
		try
		{
			resourceStream.close();
		}
		catch (Exception ignored)
		{
		}
		resourceStream = null;
		System.gc();
		currentChunk = -1;
	}

	/**
	 * Returns the bytes of the entry globalEntry, or null if any step throws. With fontChunkOffsets {0,
	 * 11}, every index from 0 to 10 falls in chunk 0, the file named prefix plus 0.
	 */
	private static byte[] readChunk(int globalEntry)
	{
		try
		{
			int chunkIndex = -1;
			// Linear scan for the chunk whose half-open range holds globalEntry; a globalEntry outside every
			// range leaves chunkIndex at -1, the array access below then throws, and the call ends
			// with a null return.
			for (int c = 0; c < resourceOffsets.length - 1; c++)
			{
				if (globalEntry >= resourceOffsets[c] && globalEntry < resourceOffsets[c + 1])
				{
					chunkIndex = c;
					break;
				}
			}

			// Indexing happens only when the chunk changes; later reads in the same chunk reuse
			// the tables and the open stream.
			if (currentChunk != chunkIndex)
			{
				currentChunk = chunkIndex;
				chunkEntryCount = resourceOffsets[chunkIndex + 1] - resourceOffsets[chunkIndex];

				entryOffsets = new int[chunkEntryCount];
				entrySizes = new int[chunkEntryCount];
				resourceName = resourcePrefix + currentChunk;
				if (resourceStream != null)
				{
					resourceStream.close();
					resourceStream = null;
				}
				resourceStream = openResource(resourceName);
				// Entry data starts after the table of little-endian sizes
				streamPosition = 4 * chunkEntryCount;
				entryOffsets[0] = streamPosition;
				for (int entry = 0; entry < chunkEntryCount; entry++)
				{
					entrySizes[entry] = readIntLE(resourceStream);
				}

				// Offsets are a running sum of sizes: with 11 entries the size table takes 44
				// bytes, so entry 0 starts at 44, and if entry 0 is 100 bytes long, entry 1 starts
				// at 144.
				for (int entry = 1; entry < chunkEntryCount; entry++)
				{
					entryOffsets[entry] = entryOffsets[entry - 1] + entrySizes[entry - 1];
				}
			}

			int localIndex = globalEntry - resourceOffsets[currentChunk];
			// The stream only moves forward. A target ahead is reached by skipping the gap, a
			// target behind forces the file to be reopened and skipped from zero, and an equal
			// position reads straight on.
			if (entryOffsets[localIndex] > streamPosition)
			{
				resourceStream.skipBytes(entryOffsets[localIndex] - streamPosition);
			}
			else if (entryOffsets[localIndex] < streamPosition)
			{
				resourceStream.close();
				resourceStream = openResource(resourceName);
				resourceStream.skipBytes(entryOffsets[localIndex]);
			}

			int entrySize = entrySizes[localIndex];
			byte[] buf = new byte[entrySize];
			resourceStream.readFully(buf, 0, entrySize);
			// Records the position after this entry, so entries read in order need no skip.
			streamPosition = entryOffsets[localIndex] + entrySize;
			return buf;
		}
		catch (Exception ignored)
		{
			return null;
		}
	}

	/**
	 * Masks off sign extension, so byte -1 gives 255.
	 */
	static short readUnsignedByte(byte[] data, int pos)
	{
		return (short) (data[pos] & 255);
	}

	/**
	 * Low byte first: bytes 0x34, 0x12 give 0x1234; results above 32767 wrap to negative because
	 * the return type is short.
	 */
	static short readShortLE(byte[] data, int pos)
	{
		return (short) ((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
	}

	/**
	 * High byte first: bytes 1, 2 give 258; the result always lies from 0 to 65535.
	 */
	private static int readUnsignedShortBE(byte[] data, int pos)
	{
		int hi = (data[pos] & 255) << 8;
		int lo = data[pos + 1] & 255;
		return (hi + lo) & 0xFFFF;
	}

	/**
	 * Reads four bytes, least significant first; an IOException yields 0.
	 */
	private static int readIntLE(InputStream stream)
	{
		try
		{
			return (stream.read() & 255) + ((stream.read() & 255) << 8) + ((stream.read() & 255) << 16) + ((stream.read() & 255) << 24);
		}
		catch (IOException ignored)
		{
			return 0;
		}
	}

	// ========================= Font loading =========================
	private static void initFontTables()
	{
		// The character list must exist first, because parseFont sizes every glyph array by
		// charTable.length.
		loadCharTable();
		// Room for five fonts; these arrays must exist before the first parseFont, and
		// resetting currentFont makes the next selectFontStyle copy the tables in.
		fontByteTables = new byte[5][5][];
		fontShortTables = new short[5][1][];
		fontOffsetTables = new byte[5][2][];
		fontParams = new int[5][6];
		fontPartIndices = new short[5][];
		fontSheets = new AnimationSequence[5];
		currentFont = -1;
	}

	private static void parseFont(int fontIndex)
	{
		// A cached font is not parsed again.
		if (fontSheets[fontIndex] != null)
		{
			return;
		}

		// Each font keeps its header and metrics in entry 1 + 2*fontIndex and its glyph sheet in the
		// entry after that; font 4 uses entries 9 and 10, the last two in the chunk.
		setResource("fn", fontChunkOffsets);
		int headerEntry = 1 + (fontIndex << 1);
		byte[] header = readChunk(headerEntry);

		// Plain layout: byte 0 line spacing, byte 1 char spacing, byte 2 default advance, byte 3
		// spacing, bytes 4-5 simple glyph count, bytes 6-7 flags, glyph records from byte 8.
		int pos = 3;
		byte lineSpacing = header[0];
		byte charSpacing = header[1];
		defaultAdvance = header[2];

		// An extended header starts with the tag "FAC" and carries a composite glyph count
		boolean extendedHeader = false;
		// In the extended layout every field after the tag shifts by three and a composite count
		// occupies bytes 9-10, so glyph records start at byte 13.
		if (lineSpacing == 70 && charSpacing == 65 && defaultAdvance == 67)
		{
			extendedHeader = true;
			lineSpacing = header[3];
			charSpacing = header[4];
			defaultAdvance = header[5];
			pos = 6;
		}

		defaultGlyphSpacing = header[pos];
		pos++;

		fontBaseline = charSpacing;
		fontLineHeight = lineSpacing;
		simpleGlyphCount = readUnsignedShortBE(header, pos);
		pos += 2;

		compositeGlyphCount = 0;
		if (extendedHeader)
		{
			// Fixed position 9 equals pos here, because the tag, three fields and the spacing byte
			// bring pos to 9 once the simple count is read.
			compositeGlyphCount = readUnsignedShortBE(header, 9);
			pos += 2;
		}

		fontFlags = readUnsignedShortBE(header, pos);
		pos += 2;
		int charCount = charTable.length;
		glyphAdvance = new byte[charCount];
		glyphHeight = new byte[charCount];
		glyphOffsetX = new byte[charCount];
		glyphOffsetY = new byte[charCount];
		glyphRise = new byte[charCount];
		glyphPartIndex = new short[charCount];
		glyphSpacing = defaultGlyphSpacing;
		// Each composite glyph uses two part slots, hence the doubled sizes.
		if (compositeGlyphCount > 0)
		{
			partGlyphs = new short[compositeGlyphCount << 1];
			partOffsetX = new byte[compositeGlyphCount << 1];
			partOffsetY = new byte[compositeGlyphCount << 1];
		}

		fontByteTables[fontIndex] = new byte[5][];
		fontShortTables[fontIndex] = new short[1][];
		fontParams[fontIndex] = new int[6];
		fontOffsetTables[fontIndex] = new byte[2][];
		short part = 0;
		// Each simple record is seven bytes: a two-byte charTable slot, then advance, height, X
		// offset, Y offset and rise.
		for (int glyph = 0; glyph < simpleGlyphCount; glyph++)
		{
			int slot = readUnsignedShortBE(header, pos);
			pos += 2;
			glyphAdvance[slot] = header[pos++];
			glyphHeight[slot] = header[pos++];
			glyphOffsetX[slot] = header[pos++];
			glyphOffsetY[slot] = header[pos++];
			glyphRise[slot] = header[pos++];
			glyphPartIndex[slot] = -1;
		}

		// Composite glyphs are built from two other glyphs with their own offsets
		for (int glyph = 0; glyph < compositeGlyphCount; glyph++)
		{
			int slot = readUnsignedShortBE(header, pos);
			pos += 2;
			glyphAdvance[slot] = header[pos++];
			glyphHeight[slot] = header[pos++];
			glyphRise[slot] = header[pos++];
			glyphPartIndex[slot] = part;
			for (int h = 0; h < 2; h++)
			{
				int partGlyph = readUnsignedShortBE(header, pos);
				pos += 2;
				partGlyphs[part] = (short) partGlyph;
				partOffsetX[part] = header[pos++];
				partOffsetY[part] = header[pos++];
				part++;
			}
		}

		// Slots 0 and 1 always end up with the default advance and no parts, whatever the records
		// said.
		glyphAdvance[0] = defaultAdvance;
		glyphPartIndex[0] = -1;
		glyphAdvance[1] = defaultAdvance;
		glyphPartIndex[1] = -1;
		// The sheet comes from the following entry; readChunk stays on the same chunk, so no
		// reindexing occurs.
		fontSheet = new AnimationSequence();
		byte[] sheetData = readChunk(headerEntry + 1);
		fontSheet.load(sheetData, 0);
		fontSheet.prepareFrame(0);
		// Stores the freshly built arrays under fontIndex in the same slot order that selectFontStyle
		// reads back.
		fontByteTables[fontIndex][0] = glyphHeight;
		fontByteTables[fontIndex][1] = glyphAdvance;
		fontByteTables[fontIndex][2] = glyphRise;
		fontByteTables[fontIndex][3] = partOffsetX;
		fontByteTables[fontIndex][4] = partOffsetY;
		fontShortTables[fontIndex][0] = partGlyphs;
		fontOffsetTables[fontIndex][0] = glyphOffsetX;
		fontOffsetTables[fontIndex][1] = glyphOffsetY;
		fontPartIndices[fontIndex] = glyphPartIndex;
		fontParams[fontIndex][0] = defaultAdvance;
		fontParams[fontIndex][1] = defaultGlyphSpacing;
		fontParams[fontIndex][2] = fontLineHeight;
		fontParams[fontIndex][3] = fontBaseline;
		fontParams[fontIndex][4] = compositeGlyphCount;
		fontParams[fontIndex][5] = fontFlags;
		fontSheets[fontIndex] = fontSheet;

		// The parsed font already fills the active arrays, so marking it current lets
		// selectFontStyle skip the copy.
		currentFont = fontIndex;

		maxUpperHeight = 0;
		maxUpperRise = 0;
		maxGlyphHeight = 0;
		maxGlyphRise = 0;
		// Finds the largest width and height among a-z and characters passing isUpperCase, plus
		// separate maxima for the isUpperCase ones alone; other characters do not count.
		for (int index = 0; index < charCount; index++)
		{
			char ch = charTable[index];
			if ((ch >= 'a' && ch <= 'z') || isUpperCase(ch))
			{
				if (glyphHeight[index] > maxGlyphHeight)
				{
					maxGlyphHeight = glyphHeight[index];
				}

				if (glyphRise[index] > maxGlyphRise)
				{
					maxGlyphRise = glyphRise[index];
				}

				if (isUpperCase(charTable[index]))
				{
					if (glyphHeight[index] > maxUpperHeight)
					{
						maxUpperHeight = glyphHeight[index];
					}

					if (glyphRise[index] > maxUpperRise)
					{
						maxUpperRise = glyphRise[index];
					}
				}
			}
		}

		// The chunk is closed after each font, so the next load reopens and reindexes it.
		closeResource();
		System.gc();
	}

	private static void selectFontStyle(int fontIndex, int newSpacing)
	{
		// The font must have been loaded by parseFont and not unloaded, since its tables come
		// from the per-font caches; the copy is skipped when the font is already current.
		if (currentFont != fontIndex)
		{
			glyphHeight = fontByteTables[fontIndex][0];
			glyphAdvance = fontByteTables[fontIndex][1];
			glyphRise = fontByteTables[fontIndex][2];
			partOffsetX = fontByteTables[fontIndex][3];
			partOffsetY = fontByteTables[fontIndex][4];
			partGlyphs = fontShortTables[fontIndex][0];
			glyphOffsetX = fontOffsetTables[fontIndex][0];
			glyphOffsetY = fontOffsetTables[fontIndex][1];
			glyphPartIndex = fontPartIndices[fontIndex];
			defaultAdvance = (byte) fontParams[fontIndex][0];
			defaultGlyphSpacing = (byte) fontParams[fontIndex][1];
			fontLineHeight = fontParams[fontIndex][2];
			fontBaseline = fontParams[fontIndex][3];
			compositeGlyphCount = fontParams[fontIndex][4];
			fontFlags = fontParams[fontIndex][5];
			fontSheet = fontSheets[fontIndex];
		}

		// The spacing is set on every call, even without a font switch, so newSpacing always
		// replaces the font's default.
		currentFont = fontIndex;
		glyphSpacing = newSpacing;
	}

	private static void selectFontDefaultStyle(int fontIndex)
	{
		// Uses the spacing the font was loaded with, taken from slot 1 of its params.
		selectFontStyle(fontIndex, fontParams[fontIndex][1]);
	}

	private static void unloadFont(int fontIndex)
	{
		// Clearing the sheet slot makes a later parseFont parse the font again.
		fontByteTables[fontIndex] = null;
		fontShortTables[fontIndex] = null;
		fontOffsetTables[fontIndex] = null;
		fontParams[fontIndex] = null;
		fontPartIndices[fontIndex] = null;
		fontSheets[fontIndex] = null;
		System.gc();
		// The active arrays are cleared only when they belong to this font, because they refer to
		// the same arrays just dropped from the cache.
		if (currentFont == fontIndex)
		{
			glyphAdvance = null;
			glyphHeight = null;
			glyphRise = null;
			glyphOffsetX = null;
			glyphOffsetY = null;
			glyphPartIndex = null;
			partGlyphs = null;
			partOffsetX = null;
			partOffsetY = null;
			fontSheet = null;
		}

		System.gc();
	}

	private static void loadCharTable()
	{
		// Read once and kept; later calls do nothing.
		if (charTable == null)
		{
			setResource("fn", fontChunkOffsets);
			byte[] data = readChunk(0);
			int pos = 0;
			// Entry 0 holds a big-endian count followed by that many big-endian 16-bit character
			// codes; each code's position in charTable is the slot that the font records use.
			int count = readUnsignedShortBE(data, 0);
			pos += 2;
			charTable = new char[count];
			for (int idx = 0; idx < count; idx++)
			{
				charTable[idx] = (char) readUnsignedShortBE(data, pos);
				pos += 2;
			}

			closeResource();
		}
	}

	// ========================= Utilities and graphics =========================
	private static void drawText(Graphics gfx, String text, int x, int y, int anchor)
	{
		// Encodes the string into short codes, then draws the span from the first code to the last
		// with the given anchor.
		short[] textCodes = encodeText(text);
		drawTextLines(gfx, textCodes, x, y, 0, textCodes.length - 1, anchor);
	}
	/*
	 * Draws, measures and wraps text stored as arrays of glyph indices, where 0xfffe marks a hard line
	 * break and per-glyph tables give each glyph's width, height, offsets and links. Texts come from
	 * numbered pack resources read by loadPack. Texts holding 0xffff markers are kept as templates,
	 * and getPageData expands them on demand with fragments from buildFragment. Wrapped layouts are kept
	 * in five line-break slots keyed by page, width, glyph spacing and currentFont, and nextSlot picks
	 * which slot to evict in turn. initCaches must run before any pack or page access, and a pack must
	 * be loaded before its pages are read. The record store helpers read and write record 1 of one
	 * store, and after a failed write they stop touching the store.
	 */


    /**
     * Draws glyphs start..end inclusive on one row and never wraps; a 0xfffe only advances x by
     * defaultAdvance. end must be a valid index, or nothing is drawn. Vertical flags shift y by
     * fontBaseline (BASELINE), fontLineHeight (BOTTOM) or half of fontLineHeight (VCENTER). HCENTER and RIGHT
     * shift x by half or all of the widest segment, for example 20 pixels left for a 40 pixel line
     * when centered.
     */
    private static void drawTextLines(Graphics graphics, short[] text, int x, int y, int start, int end, int align) {
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;

        if (start >= text.length) { return; }
        if (end >= text.length) { return; }
        if ((align & Graphics.BASELINE) != 0) {
            y -= fontBaseline;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y -= fontLineHeight;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= fontLineHeight >> 1;
        }
        if ((align & Graphics.HCENTER) != 0) {
            x -= measureMaxLine(text, start, end) >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= measureMaxLine(text, start, end);
        }
        y += fontBaseline;

        // The clip is saved here and restored after the loop, so the caller's clip survives even
        // though each glyph draw narrows it.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();

        for (; start <= end; start++) {
            int glyph;
            // 0xffff entries are skipped, 0xfffe advances by the line break width
            if ((glyph = text[start] & 0xFFFF) == 0xffff) {
                continue;
            }
            if (glyph == 0xfffe) {
                x += defaultAdvance;
                continue;
            }
            // Composed glyphs are handled inside drawGlyphRun, so the pen advances only by this
            // glyph's own width entry.
            drawGlyphRun(graphics, glyph, x, y);
            if ((glyph & 0xFFFF) == 0xfffe) {
                x += defaultAdvance;
            } else {
                // Advance is glyph width plus spacing: a 6 pixel glyph with glyphSpacing 1 moves the
                // pen 7 pixels.
                x += glyphAdvance[text[start] & 0xffff] + glyphSpacing;
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one glyph at pen position (x, y). A simple glyph is a rectangle cut from the current
     * sprite image by narrowing the clip. A composed glyph draws its first part recursively and
     * then loops on its second part with an adjusted pen, so chains of parts need no deeper
     * recursion.
     */
    private static void drawGlyphRun(Graphics graphics, int glyph, int x, int y) {
        do {
            if (glyphPartIndex[glyph] == -1) {
                int width;
                int height;
                int frameX;
                int frameY;

                y -= glyphRise[glyph];
                width = glyphAdvance[glyph];
                height = glyphHeight[glyph];
                frameX = glyphOffsetX[glyph] & 0xFF;
                frameY = glyphOffsetY[glyph] & 0xFF;

                // Rejects glyphs wholly outside the fixed 176 by 208 area before any clip work.
                if (x > 176 || y > 208 || x + width < 0 || y + height < 0) {
                    return;
                }
                if (width == 0 || height == 0) {
                    return;
                }

                int saveX = graphics.getClipX();
                int saveY = graphics.getClipY();
                int saveWidth = graphics.getClipWidth();
                int saveHeight = graphics.getClipHeight();
                // drawX/drawY/width/height become the intersection of the glyph rectangle and the
                // current clip. For a glyph at x 10, width 8, and a clip starting at 12, drawX is
                // 12 and width is 10 + 8 - 12 = 6.
                int drawX = x;
                int drawY = y;
                int culled = 0;

                if (x <= saveX && saveX < x + width) {
                    drawX = saveX;
                } else if (saveX >= x + width) {
                    culled = 1;
                }

                if (y <= saveY && saveY < y + height) {
                    drawY = saveY;
                } else if (saveY >= y + height) {
                    culled = 1;
                }

                // Any flag set here means the glyph and the clip do not overlap, and the function
                // returns before changing the clip.
                if (saveX + saveWidth < x || saveY + saveHeight < y) {
                    culled = 1;
                }

                if (x + width <= saveWidth + saveX) {
                    width = x + width - drawX;
                } else {
                    width = saveX + saveWidth - drawX;
                }

                if (y + height <= saveHeight + saveY) {
                    height = y + height - drawY;
                } else {
                    height = saveY + saveHeight - drawY;
                }

                if (culled != 0) {
                    return;
                }

                graphics.setClip(drawX, drawY, width, height);
                // The image is shifted back by the glyph's frame offsets, so the glyph's cell
                // inside the image lands on (x, y) and the clip hides its neighbours.
                graphics.drawImage(fontSheet.frames[fontSheet.currentFrame], x - frameX, y - frameY, Graphics.LEFT | Graphics.TOP);
                graphics.setClip(saveX, saveY, saveWidth, saveHeight);
                return;
            }

            // composed glyph: draw the linked part, then continue with the next one
            int part = glyphPartIndex[glyph];
            int partAdvance;
            int dx;
            // A negative second entry means the next part sits at x minus that value with no pen
            // advance; otherwise the two entries are the first part's x offset and the advance
            // before the second part.
            if (partOffsetX[part + 1] < 0) {
                dx = -partOffsetX[part + 1];
                partAdvance = 0;
            } else {
                dx = partOffsetX[part];
                partAdvance = partOffsetX[part + 1];
            }

            drawGlyphRun(graphics, partGlyphs[part], x + dx, y + partOffsetY[part]);
            // The second part becomes the glyph for the next pass of the loop, with the pen moved
            // by the advance and its own y offset.
            glyph = partGlyphs[part + 1];
            x += partAdvance;
            y += partOffsetY[part + 1];
        } while (true);
    }

    /**
     * Widest line of the whole text. An empty array yields -glyphSpacing, because the loop never
     * runs.
     */
    private static int measureWidth(short[] text) {
        return measureMaxLine(text, 0, text.length - 1);
    }

    /**
     * Returns the widest run between hard breaks in start..end inclusive, where each glyph counts
     * its width plus glyphSpacing. One spacing is removed at the end because the last glyph needs
     * none: widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. 0xffff entries add nothing. A null
     * text yields -glyphSpacing.
     */
    private static int measureMaxLine(short[] text, int start, int end) {
        int result;
        int currentWidth;

        result = 0;
        currentWidth = 0;

        if (text != null) {
            for (; start <= end; start++) {
                // 0xfffe marks a hard line break in the parsed text.
                if ((text[start] & 0xffff) == 0xfffe) {
                    if (currentWidth > result) {
                        result = currentWidth;
                    }
                    currentWidth = 0;
                    continue;
                }
                if ((text[start] & 0xffff) != 0xffff) {
                    currentWidth += ((text[start] & 0xffff) == 0xfffe) ? defaultAdvance : (glyphAdvance[text[start] & 0xffff] + glyphSpacing);
                }
            }
        }

        if (currentWidth > result) {
            result = currentWidth;
        }

        return result - glyphSpacing;
    }

    /**
     * Selects which image of the glyph sprite cache later glyph draws cut from.
     */
    private static void selectFontImage(int frame) {
        fontSheet.prepareFrame(frame);
    }
    private static boolean isUpperCase(char c)
    {
        if (c >= 'A' && c <= 'Z')
        {
            return true;
        }
        return false;
    }

    private static int getFontBaseline()
    {
        return fontBaseline;
    }

    /**
     * Linear search of the template registry; returns the template's position or -1 when the text
     * id is not a template.
     */
    private static int indexOfTemplate(int id) {
        for (int i = 0; i < templateCount; ++i) {
            if (templateIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a signed 16-bit count, then that many big-endian 16-bit values. A negative count or a
     * read failure before allocation gives null. A failure partway keeps the array with zeros in
     * the unread tail.
     */
    private static short[] readShortArray(DataInputStream input)
    {
        short[] result;
        short value;
        short count;

        result = null;

        try {
            count = input.readShort();
            result = new short[count];
            for (int i = 0; i < count; i++) {
                value = (short) ((input.readByte() & 0xff) << 8);
                value += input.readByte() & 0xff;
                result[i] = value;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Returns null instead of throwing when the UTF string cannot be read.
     */
    private static String readUtfString(DataInputStream input)
    {
        String result;

        result = null;
        try
        {
            result = input.readUTF();
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    /**
     * Returns the line-break table for a page at a width, reusing the cached one only when width,
     * spacing and currentFont all still match. Otherwise it rebuilds into the same slot. The build
     * writes -1 into entry 0, so the page number is stored afterwards to make findCacheSlot find
     * it.
     */
    private static short[] getLineBreaks(int page, int width)
    {
        int slot;
        slot = findCacheSlot(page, true);
        if (lineBreakSlots[slot] != null && lineBreakSlots[slot][1] == width && lineBreakSlots[slot][2] == glyphSpacing && lineBreakSlots[slot][3] == currentFont) {
            return lineBreakSlots[slot];
        }
        lineBreakSlots[slot] = buildLineBreaks(getPageData(page), width);
        lineBreakSlots[slot][0] = (short)page;
        return lineBreakSlots[slot];
    }

    /**
     * Greedy word wrap over glyph indices. Glyph 0 is a preferred break point, and a 0xfffe always
     * ends a line. Each break records the inclusive end index and the line's pixel width. The
     * scratch array has room for one pair per glyph plus the four header entries, the most breaks
     * possible.
     */
    private static short[] buildLineBreaks(short[] text, int maxWidth) {
        int[] breakTable;
        breakTable = new int[(text.length << 1) + 4];
        breakTable[0] = -1;
        breakTable[1] = maxWidth;
        breakTable[2] = glyphSpacing;
        breakTable[3] = currentFont;

        int breakCount = 4; // first pair index

        int lineBegin = 0;      // start offset of the current line
        int currentWidth = 0;     // width of the current line so far

        int savedEnd = 0;         // last possible break position
        int savedWidth = 0;       // line width up to that break position

        for (short i = 0; i < text.length; i++) {
            // 0xfffe marks a hard line break in the parsed text.
            if ((text[i] & 0xffff) == 0xfffe) {
                breakTable[breakCount++] = i;
                breakTable[breakCount++] = currentWidth;

                lineBegin = i + 1;
                currentWidth = 0;
                savedEnd = i;
                savedWidth = 0;

                continue;
            }

            // glyph 0 marks a possible break position
            if (text[i] == 0) {
                savedEnd = i;
                savedWidth = currentWidth;
            }

            currentWidth += ((text[i] & 0xffff) == 0xfffe) ? defaultAdvance : (glyphAdvance[text[i] & 0xffff] + glyphSpacing);

            // Widths carry one trailing spacing, so the limit is widened by glyphSpacing. With
            // maxWidth 20, spacing 1 and 5 pixel glyphs, three glyphs reach 18 and fit, while a
            // fourth reaches 24, passes 21, and breaks the line.
            if (currentWidth > maxWidth + glyphSpacing) {
                // A saved position equal to the previous line's end means no break glyph appeared
                // on this line.
                if (savedEnd == 0 || breakCount > 4 && savedEnd == breakTable[breakCount - 2]) {
                    // no break position on this line, so break before the current glyph
                    savedEnd = i - 1;
                    savedWidth = measureMaxLine(text, lineBegin, i - 1);
                }

                breakTable[breakCount++] = savedEnd;       // store this line end
                breakTable[breakCount++] = savedWidth;     // store this line width

                // The glyphs after the break carry over to the next line, so that line's width is
                // measured again from its new start through the current glyph.
                lineBegin = savedEnd + 1;
                currentWidth = measureMaxLine(text, lineBegin, i);
            }
        }

        // Adds the last line unless the text ended exactly on a break. Empty text leaves only the
        // four header entries, which means zero lines.
        if (text.length > 0 && lineBegin != text.length) {
            breakTable[breakCount++] = text.length - 1;
            breakTable[breakCount++] =  currentWidth;
        }

        // copy to short array
        short[] shortResult = new short[breakCount];
        for (int i = 0; i < shortResult.length; i++) { shortResult[i] = (short)breakTable[i]; }

        return shortResult;
    }


    /**
     * Returns the slot holding page, or with allocIfMissing the first empty slot, or else the slot
     * at nextSlot after clearing it. Without allocIfMissing a missing page gives -1, which
     * releaseCacheSlot ignores.
     */
    private static int findCacheSlot(int page, boolean allocIfMissing) {
        int emptySlot = -1;
        for (int i = 0; i < 5; i++) {
            if (lineBreakSlots[i] == null) {
                if (allocIfMissing && emptySlot < 0) {
                    emptySlot = i;
                }
            } else if (lineBreakSlots[i][0] == page) {
                return i;
            }
        }

        if (emptySlot >= 0) {
            return emptySlot;
        }

        if (allocIfMissing) {
            byte evictedSlot;
            evictedSlot = nextSlot;
            releaseCacheSlot(nextSlot);
            return evictedSlot;
        }

        return -1;
    }

    /**
     * Ignores indices outside 0..4 and empty slots. When the freed slot is the next eviction
     * victim, the victim moves on, so eviction cycles through all five slots.
     */
    private static void releaseCacheSlot(int slotIndex)
    {
        if (slotIndex < 0 || slotIndex >= 5 || lineBreakSlots[slotIndex] == null)
        {
            return;
        }
        if (nextSlot == slotIndex)
        {
            nextSlot = (byte)((nextSlot + 1) % 5);
        }
        lineBreakSlots[slotIndex] = null;
    }

    /**
     * Sizes the caches for 169 text ids, 19 templates and 17 fragments, and marks no pack as
     * loaded with -1.
     */
    private static void initCaches()
    {
        loadCharTable();
        packTexts = new short[169][];
        for (int i = 0; i <= 0; ++i) { loadedPack[0] = -1; }
        expandedTexts = new short[19][];
        templateTexts = new short[19][];
        templateIds = new short[19];
        templateCount = 0;
        for (int i = 0; i < 19; ++i) { templateIds[i] = -1; }
        fragments = new short[17][];
    }

    /**
     * Reads the index resource: an entry count byte, a highest pack number byte that sizes
     * packNames, then a pack byte and a UTF name for each entry. Only packs whose resource opens
     * get their name encoded. Any exception stops the pass and leaves the arrays partly filled.
     */
    private static void loadIndex()
    {
        int indexEntryCount;
        int presentCount;
        int presentIndex;
        try
        {
            DataInputStream firstPass = openResource("I");
            indexEntryCount = firstPass.readByte();
            packNames = new short[firstPass.readByte() + 1][];
            packNumbers = new int[indexEntryCount];

            presentCount = 0;
            for (int i = 0; i < indexEntryCount; i++)
            {
                packNumbers[i] = firstPass.readByte();
                if (packExists(packNumbers[i]))
                {
                    packNames[packNumbers[i]] = encodeText(readUtfString(firstPass));
                    presentCount++;
                } else
                {
                    readUtfString(firstPass);
                }
            }
            firstPass.close();

            // The count of existing packs is known only after the first pass, so the resource is
            // read a second time to fill availablePackEntries. If packs 0, 1 and 2 are listed and 1 is
            // missing, availablePackEntries becomes {0, 2}.
            availablePackEntries = new int[presentCount];

            // second pass: remember the positions of the packs that exist
            DataInputStream secondPass = openResource("I");
            indexEntryCount = secondPass.readByte();
            secondPass.readByte();
            presentIndex = 0;
            for (int i = 0; i < indexEntryCount; i++)
            {
                packNumbers[i] = secondPass.readByte();
                readUtfString(secondPass);
                if (packExists(packNumbers[i]))
                {
                    availablePackEntries[presentIndex] = i;
                    presentIndex++;
                }
            }
            secondPass.close();
        } catch (Exception ignored) { }
    }

    /**
     * Switches the current pack and drops everything derived from the old one: template registry,
     * line-break slots, expanded texts and fragments. The pack is reloaded here only when some
     * pack was loaded before.
     */
    private static void selectPack(int pack) {
        currentPack = (byte)pack;
        templateCount = 0;
        for (int i = 0; i < 19; ++i) { templateIds[i] = -1; }
        for (int i = 0; i <= 0; ++i) { if (loadedPack[0] != -1) { loadedPack[0] = -1; loadPack(); } }
        for (int i = 0; i < 5; ++i) { lineBreakSlots[i] = null; }
        if (expandedTexts != null) { for (int i = 0; i < 19; ++i) { expandedTexts[i] = null; } }
        if (fragments != null) { for (int i = 0; i < 17; ++i) { fragments[i] = null; } }
        return;
    }

    /**
     * True only when the pack resource opens to a non-null stream; any exception counts as absent.
     */
    private static boolean packExists(int pack) {
        boolean isPresent;
        DataInputStream source;
        isPresent = false;
        try {
            source = openResource(new StringBuffer().append("PACK").append(pack).toString());
            if (source != null) {
               isPresent = true;
               source.close();
            }
        } catch (Exception e) {
            return false;
        }
        return isPresent;
    }

    /**
     * Loads the current pack unless it is already loaded. The stream starts with an unsigned
     * 16-bit length of a block that is skipped. Then come the first text id, the text count, and
     * that many short arrays stored at consecutive ids. On an exception loadedPack[0] is left
     * unchanged, so a later call tries again.
     */
    private static void loadPack() {
        DataInputStream pack;
        int id;
        int firstId;
        int textCount;
        int templateSlot;
        int templateFlag;

        if (loadedPack[0] == currentPack) {
            return;
        }

        pack = null;
        try {
            pack = openResource(new StringBuffer().append("PACK").append(currentPack).toString());
            pack.skip(0L);

            firstId = pack.readUnsignedShort();
            pack.skipBytes(firstId);

            // read the first text id and the number of texts in the pack
            firstId = textCount = 0;
            try {
                firstId = pack.readShort();
                textCount = pack.readShort();
            } catch (Exception e) {
            }

            loadedPack[1] = (short)firstId;
            loadedPack[2] = (short)textCount;

            // read the texts from the pack
            for (int n = 0; n < textCount; n++) {

                id = firstId + n;
                packTexts[id] = readShortArray(pack);

                templateFlag = 0;

                int s;
                // texts holding a 0xffff marker embed fragments and are kept as templates
                for (s = 0; s < packTexts[firstId + n].length; ++s) {
                    if ((packTexts[id][s] & 0xffff) == 0xffff) {
                        templateFlag = 1;
                        break;
                    }
                }

                // A template is moved out of packTexts into the registry and its packTexts entry
                // is set to null. That null is what makes getPageData take the expansion path.
                if (templateFlag != 0) {
                    templateSlot = -1; { for (s = 0; s < templateCount; ++s) { if (templateIds[s] == id) { templateSlot = s; } } }
                    if (templateSlot == -1) {
                        templateTexts[templateCount] = packTexts[id];
                        templateIds[templateCount++] = (short)id;
                    } else {
                        templateTexts[templateSlot] = packTexts[id];
                        templateIds[templateSlot] = (short)id;
                    }

                    packTexts[id] = null;
                }
            }

            pack.close();
            System.gc();
            loadedPack[0] = currentPack;
            if (!packLoaded)
            {
                packLoaded = true;
            }

        } catch (Exception ignored) {
            try { pack.close(); } catch (Exception e) { }
        }

        return;
    }


    /**
     * Draws the whole text, with horizontal alignment resolved by drawAlignedText.
     */
    private static void drawTextBlock(Graphics g, short[] text, int x, int y, int anchor)
    {
        drawAlignedText(g, text, text.length - 1, x, y, anchor);
    }

    private static void drawPageText(Graphics g, int page, int x, int y, int anchor) {
        short[] text = getPageData(page);
        drawAlignedText(g, text, text.length - 1, x, y, anchor);
    }

    /**
     * Turns HCENTER or RIGHT into a left x from the widest line, then clears that flag so
     * drawTextLines does not shift a second time. Vertical flags pass through unchanged.
     */
    private static void drawAlignedText(Graphics g, short[] text, int end, int x, int y, int anchor) {
        int drawX;
        int drawAnchor;

        drawX = x;
        drawAnchor = anchor;
        if ((anchor & Graphics.HCENTER) != 0) {
            drawX = x - (measureMaxLine(text, 0, end) >> 1);
            drawAnchor = anchor & ~Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            drawX = x - measureMaxLine(text, 0, end);
            drawAnchor = anchor & ~Graphics.RIGHT;
        }
        drawTextLines(g, text, drawX, y, 0, end, drawAnchor | Graphics.TOP);
    }

    /**
     * Wraps a page to width using the cached break table and draws from line index start. The
     * result is true when all remaining lines fit, so callers can page through long texts.
     */
    private static boolean drawPageWrapped(Graphics g, int page, int x, int y, int width, int height, int start, int align)
    {
        short[] text;
        short[] lines;
        text = getPageData(page);
        lines = getLineBreaks(page, width);
        return drawLinesFrom(g, text, lines, x, y, width, height, start, align);
    }

    /**
     * Same as drawPageWrapped for an arbitrary text, but the break table is built again on every
     * call.
     */
    private static boolean drawWrappedLines(Graphics g, short[] text, int x, int y, int width, int height, int anchor)
    {
        short[] lines;
        lines = buildLineBreaks(text, width);
        return drawLinesFrom(g, text, lines, x, y, width, height, 0, anchor);
    }

    /**
     * Draws lines start onward of a break table inside a box, one fontLineHeight-high line each, and
     * aligns every line from its stored width. Returns true when no lines remain beyond the box,
     * including when start is already past the last line.
     */
    private static boolean drawLinesFrom(Graphics g, short[] text, short[] lines, int x, int y, int width, int height, int start, int anchor)
    {
        int lineCount;
        int drawX;
        int lineY;

        lineCount = (lines.length - 4) / 2;
        if (start >= lineCount)
        {
            return true;
        }
        drawX = x;
        lineY = y;
        int lineH, offset;
        int drawStart;
        lineH = fontLineHeight;
        drawStart = 0;
        // With 3 lines of 12 pixels in a 50 pixel box, offset is (50 - 36) / 2 = 7. When the text
        // is taller than the box, only half of height % lineH is added.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            offset = (height - lineCount * lineH) / 2;
            if (offset > 0)
            {
                lineY += offset;
            }
            else
            {
                lineY += (height % lineH) / 2;
            }
        }
        // When the lines fit, they are pushed to the bottom; otherwise start skips to the last
        // height / lineH lines, clamped at 0.
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            offset = height - lineCount * lineH;
            if (offset > 0)
            {
                lineY += offset;
            }
            else
            {
                start = lineCount - height / lineH;
                if (start < 0)
                {
                    start = 0;
                }
            }
        }
        int alignCenter, alignRight;
        alignCenter = 0;
        alignRight = 0;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            drawX = x + (width >> 1);
            alignCenter = 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            drawX = x + width;
            alignRight = 1;
        }
        int maxY;
        // Lines may start up to maxY. With y 0, height 36 and lineH 12, lines start at 0, 12 and
        // 24, and false comes back only if a fourth line remains.
        maxY = lineY + height - lineH;
        if (start != 0)
        {
            // Line start-1's stored end is inclusive, so this line begins one glyph later.
            drawStart = lines[2 * (start - 1) + 4] + 1;
        }
        for (; start < lineCount; ++start)
        {
            int shiftX, lineEnd;
            shiftX = 0;
            lineEnd = lines[(start << 1) + 4];
            if (alignCenter != 0) shiftX = lines[(start << 1) + 5] / 2;
            if (alignRight != 0) shiftX = lines[(start << 1) + 5];
            drawTextLines(g, text, drawX - shiftX, lineY, drawStart, lineEnd, Graphics.LEFT | Graphics.TOP);
            lineY += lineH;
            if (lineY > maxY && start < lineCount - 1)
            {
                return false;
            }
            drawStart = lineEnd + 1;
        }
        return true;
    }

    /**
     * Returns the glyph array for a text id. Plain texts come straight from packTexts. A template
     * is expanded once and kept in expandedTexts at its registry position, so the id must be a
     * loaded template whenever packTexts holds null for it.
     */
    private static short[] getPageData(int page) {
        int slot;
        if (packTexts[page] == null) {
            slot = indexOfTemplate(page);
            if (expandedTexts[slot] == null) {
                int newSize;
                int s;
                short[] source;
                source = templateTexts[slot];
                newSize = source.length;
                // a 0xffff marker is followed by the index of a fragment to insert
                for (s = 0; s < source.length; s++) {
                    if ((source[s] & 0xffff) == 0xffff) {
                        newSize -= 2;
                        s++;

                        if (fragments[source[s]] == null) {
                            fragments[source[s]] = buildFragment(source[s]);
                        }

                        newSize += fragments[source[s]].length;
                    }
                }
                int pos;
                pos = 0;
                short[] expandedText;
                expandedText = new short[newSize];

                s = 0;
                int outIndex = 0;

                for (; s < source.length; s++) {
                    if ((source[s] & 0xffff) == 0xffff) {
                        s++;
                        pos = 0;
                        while (pos < fragments[source[s]].length) {
                            expandedText[outIndex++] = fragments[source[s]][pos++];
                        }
                    } else {
                        expandedText[outIndex++] = source[s];
                    }
                }

                expandedTexts[slot] = expandedText;
                // Any line-break table cached for this page is dropped, so the next layout is
                // built from the expanded text.
                pos = findCacheSlot(templateIds[slot], false);
                releaseCacheSlot(pos);
            }
            return expandedTexts[slot];
        }
        return packTexts[page];
    }

    /**
     * Maps each character to its index in charTable by linear search, and '\n' to -2, which is
     * 0xfffe as unsigned. Returns null if any character is not in the table; an empty string gives
     * an empty array.
     */
    private static short[] encodeText(String text) {
        int length = text.length();
        char[] chars = text.toCharArray();
        short[] result = new short[length];
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c == '\n') {
                result[i] = -2;
                continue;
            }
            int j = 0;
            for (j = 0; j < charTable.length; j++) {
                if (c == charTable[j]) {
                    result[i] = (short)j;
                    break;
                }
            }
            if (j == charTable.length) {
                return null;
            }
        }
        return result;
    }

    /**
     * Inverse of encodeText: 0xfffe becomes '\n' and other values index charTable. A null sequence
     * gives an empty string.
     */
    private static String decodeText(short[] sequence) {
        if (sequence == null) {
            return "";
        }
        int length = sequence.length;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int glyph = sequence[i] & 0xFFFF;
            if (glyph == 0xfffe) {
                sb.append('\n');
            } else {
                sb.append(charTable[glyph]);
            }
        }
        return sb.toString();
    }

    /**
     * Number of wrapped lines of a page at maxWidth, taken from the same cached table used for
     * drawing.
     */
    private static int countLines(int pageIdx, int maxWidth) {
        return (getLineBreaks(pageIdx, maxWidth).length - 4) / 2;
    }

    private static String getPageText(int pageIdx) {
        return decodeText(getPageData(pageIdx));
    }

    private static int measureText(String text) {
        return measureWidth(encodeText(text));
    }

    private static int measurePage(int pageIdx) {
        return measureWidth(getPageData(pageIdx));
    }

    /**
     * Opens an existing store without creating it, or creates it when absent. If listing fails, it
     * falls back to a creating open. Returns null when every open fails; the null makes the record
     * check throw, and that throw is caught.
     */
    private static RecordStore openRecordStore(String name) {
        RecordStore store = null;
        String[] stores = null;
        try {
            stores = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        if (stores != null) {
            try {
                int i = 0;
                for (i = 0; i < stores.length; i++) {
                    if (stores[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }

                if (i == stores.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception e) {
            }
        }

        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception e) {
            }
        }

        // a new store gets an empty first record
        try {
            if (store.getNextRecordID() == 1) {
                try {
                    for (int i = 0; i <= 0; i++) {
                        store.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception ignored) { }
            }
        } catch (Exception ignored) { }
        return store;
    }

    /**
     * Returns a stream over record 1, or null when an earlier save failed, when the store cannot
     * be read, or when the record is null.
     */
    private static ByteArrayInputStream readSaveRecord()
    {
        ByteArrayInputStream bais = null;
        if (storeFailed)
        {
            return null;
        }
        RecordStore rs = openRecordStore("ProjectNameRMS");
        try
        {
            byte buf[];
            if ((buf = rs.getRecord(1)) != null)
            {
                bais = new ByteArrayInputStream(buf);
            }
            rs.closeRecordStore();
        } catch (Exception ignored) { }
        return bais;
    }

    /**
     * Overwrites record 1 with the buffer's bytes. A failure sets storeFailed for good through the
     * |=, and saveErrorState records the result: 0 on success, 1 on failure.
     */
    private static boolean writeSaveRecord(ByteArrayOutputStream baos)
    {
        if (storeFailed)
        {
            return false;
        }
        boolean success;
        RecordStore rs;
        byte buf[];
        success = false;
        rs = null;
        try
        {
            buf = baos.toByteArray();
            rs = openRecordStore("ProjectNameRMS");
            rs.setRecord(1, buf, 0, buf.length);
            rs.closeRecordStore();
            success = true;
        } catch (Exception ignored) {
            try { rs.closeRecordStore(); } catch (Exception e) { }
        }
        storeFailed |= !success;
        saveErrorState = (byte) (success ? 0 : 1);
        return success;
    }

    /**
     * Sets track and type to -1 and the repeat count to 0, and releases the player.
     */
    private static void resetTrack() {
        currentTrack = -1;
        openTrackType = -1;
        playsLeft = 0;
        releasePlayer();
        overridePlaying = false;
    }
	/*
	 * Runs a canvas's sound and key input through static state shared between UI-thread calls and a
	 * background loop. Callers post requests into single-slot mailboxes: playRequest/playRequestCount to play,
	 * stopRequest to stop, finishRequest to finish. runPlaybackLoop takes them every 20 ms, opening tracks
	 * with openTrack and starting them with startPlayback. Code that touches the player directly first
	 * parks the loop with pauseUntilIdle and must clear parkRequested afterwards, while soundRestarting
	 * blocks new requests during keyPressed's restart. Key presses become bit masks over keyMap slots,
	 * and digit slots also feed an eight-digit cheat sequence.
	 */


	/* Music and Sound Control */

	/**
	 * Closes the current player and its resource stream.
	 */
	private static void releasePlayer() {
		// The player is released before the stream it reads from is closed, and every error is
		// swallowed so teardown throws nothing to the caller.
		try {
			if (music != null) {
				music.deallocate();
				music.close();
				music = null;
				musicStream.close();
			}
		} catch (Throwable th) {
		}
	}

	private static void startPlayback() {
		try {
			// Tracks whose type index (openTrackType) is 0 play at musicVolume and all other types at
			// sfxVolume; a device without a VolumeControl keeps its own level.
			VolumeControl volume = (VolumeControl)((Controllable)music).getControl("VolumeControl");
			if (volume != null) {
				if (openTrackType == 0)
					volume.setLevel(musicVolume);
				else
					volume.setLevel(sfxVolume);
			}
			music.start();
		} catch (Throwable th) {
		}
	}

	private static void openTrack() {
		try {
			// The resource name comes from the low nine bits, so track 8198 opens "a6"; bits 13–14
			// pick the MIME type, and 8198 gives index 1.
			musicStream = openResource("a" + (currentTrack & 511));
			openTrackType = (currentTrack >> 13) & 3;
			music = Manager.createPlayer(musicStream, mimeTypes[openTrackType]);
			music.realize();
			music.prefetch();
			// Busy-waits until the player reports PREFETCHED (300) so it is ready before
			// startPlayback; if an earlier step throws, the wait is skipped.
			while (music.getState() != 300)
				Thread.sleep(1);
		} catch (Throwable th) {}
	}

	private static void stopPlayer() {
		try {
			music.stop();
		}catch (Throwable th) {}
		// Clearing the repeat count keeps the loop from restarting the track, and savedRequest -1
		// drops any saved request.
		playsLeft = 0;
		savedRequest = -1;
	}

	private static void pauseUntilIdle() {
		// This is a handshake: parkRequested asks runPlaybackLoop to stay parked after its current
		// pass, and playbackParked turns true once it sleeps. The caller then has the player to itself
		// until it sets parkRequested back to false.
		parkRequested = true;
		while (!playbackParked) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
	}

	private static int switchTrack(int resourceID) {
		// trackSwitching stays raised for the length of the switch and is lowered on every return
		// path.
		trackSwitching = true;
		waitWhileStopping();
		// A return of -1 means soundSuspended is set and nothing was opened.
		if (soundSuspended) {
			trackSwitching = false;
			return -1;
		}
		if (currentTrack == resourceID) {
			trackSwitching = false;
			return 0;
		}
		if (currentTrack > 0)
			resetTrack();
		currentTrack = resourceID;
		openTrack();
		trackSwitching = false;
		return 0;
	}

	private static void queuePlay(int soundId, int playCount) {
		waitWhileStopping();
		// While soundSuspended is set, only requests with bit 15 are kept, one at a time, in
		// savedRequest/savedRequestCount so keyPressed can replay them later; all others are dropped.
		if (soundSuspended) {
			if ((soundId & 32768) != 0) {
				savedRequest = soundId;
				savedRequestCount = playCount;
			}
			return;
		}
		// Waits until the loop has taken the previous play request, which it marks by setting
		// playRequest to -1.
		while (playRequest >= 0) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
		playRequest = soundId;
		playRequestCount = playCount;
	}

	private static void waitWhileStopping() {
		// keyPressed holds soundRestarting true while it restarts audio after soundSuspended, so callers
		// wait here instead of racing that restart.
		while (soundRestarting) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
	}

	/**
	 * Stops music playback and cancels any queued resume.
	 */
	private static void stopMusic() {
		// The saved request is forgotten before soundSuspended is checked, so it is never replayed.
		savedRequest = -1;
		waitWhileStopping();
		if (soundSuspended)
			return;
		// Parks the loop, releases the player through resetTrack(), then lets the loop run again.
		pauseUntilIdle();
		if (music != null)
			resetTrack();
		overridePlaying = false;
		parkRequested = false;
		System.gc();
	}

	private static void queueStop(int resourceID) {
		// Posts resourceID to the stopRequest slot, which runPlaybackLoop treats as a stop request
		// for that track; a matching saved request is discarded first.
		if (savedRequest == resourceID)
			savedRequest = -1;
		// While soundSuspended is set, this goes ahead only if the last started sound had bit 15
		// (overridePlaying).
		if (soundSuspended && !overridePlaying)
			return;
		// A duplicate of the pending request returns at once instead of waiting.
		if (stopRequest == resourceID)
			return;
		while (stopRequest >= 0) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
		stopRequest = resourceID;
	}

	private static void stopIfPlaying() {
		if (!soundSuspended) {
			pauseUntilIdle();
			// A track that is still playing is stopped; one that already ended only has its repeat
			// count cleared so it does not restart.
			if (currentTrack >= 0)
				if (music != null && music.getState() == 400)
					stopPlayer();
				else
					playsLeft = 0;
			overridePlaying = false;
			parkRequested = false;
		}
	}

	private static boolean isBoostLoopPlaying() {
		// Returns true only when the player is STARTED (400) with track 8201, which is resource
		// "a9" of type 1.
		if (music != null && music.getState() == 400 && 8201 == currentTrack)
			return true;
		return false;
	}

	public static void runPlaybackLoop() {
		// playbackLoopRunning keeps the loop alive; clearing it makes the loop return after its next sleep.
		playbackLoopRunning = true;
		while (true) {
			// A stop request halts the track if it is the current one and also cancels a queued
			// play of the same id.
			if (stopRequest >= 0) {
				int trackID = stopRequest;
				if (currentTrack == trackID)
					if (music != null && music.getState() == 400)
						stopPlayer();
					else
						playsLeft = 0;
				if (stopRequest == playRequest)
					playRequest = -1;
				stopRequest = -1;
			}
			// A finish request sets playsLeft to 1, which lets the current play run to its end.
			// The countdown below then reaches zero and the track is not restarted.
			if (finishRequest >= 0) {
				int trackID = finishRequest;
				if (currentTrack == trackID)
					if (music != null && music.getState() == 400)
						playsLeft = 1;
					else
						playsLeft = 0;
				if (finishRequest == playRequest)
					playRequest = -1;
				finishRequest = -1;
			}
			// The play request id is split by bits: the low nine bits select the resource, bits
			// 13–14 the type (only types 0 and 1 play here), and bit 15 marks an overriding sound.
			if (playRequest >= 0) {
				int resourceID = playRequest;
				playRequest = -1;
				int playCount = playRequestCount;
				if (soundSuspended) {
					if ((resourceID & 32768) != 0) {
						savedRequest = resourceID;
						savedRequestCount = playCount;
					}
				} else {
					int trackType = (resourceID >> 13) & 3;
					if (trackType < 2) {
						// A player that has finished with no repeats left is released before the
						// new sound is considered.
						if (music != null && music.getState() != 400 && playsLeft == 0)
							resetTrack();
						int override = (resourceID & 32768) != 0 ? 1 : 0;
						// Overriding sounds need musicEnabled, and ordinary ones need
						// sfxEnabled.
						if ((override == 0 || musicEnabled) && (override != 0 || sfxEnabled)) {
							// a running track is only replaced by an overriding one of higher priority
							if (music == null || (override != 0 && !(music.getState() == 400 && trackPriorities[currentTrack & 511] >= trackPriorities[resourceID & 511]))) {
								if (music != null && currentTrack != resourceID)
									resetTrack();
								overridePlaying = override != 0;
								if (currentTrack != resourceID)
									switchTrack(resourceID);
								// playCount is the play count: 1 plays once, 2 plays twice, and a
								// negative value keeps restarting because the countdown never
								// reaches zero.
								playsLeft = playCount;
								try {music.setMediaTime(0);}catch (Throwable th) {}
								startPlayback();
							}
						}
					}
				}
			}
			if (music != null) {
				// When the player has stopped and the decremented count is still non-zero, the
				// track is rewound and played again. Example: a count of 2 plays, ends and drops
				// to 1, then restarts; it ends again, drops to 0 and stays stopped.
				if (playsLeft != 0 && music.getState() != 400 && --playsLeft != 0) {
					try {music.setMediaTime(0);}catch (Throwable th) {}
					try {music.setMediaTime(0);}catch (Throwable th) {}
					startPlayback();
				}
				if (overridePlaying)
					music.getState();
			}
			// playbackParked tells pauseUntilIdle the loop is parked, and it stays parked while parkRequested
			// is true; parkRequested is checked again after playbackParked is cleared, so a request that came
			// in between parks the loop again before it goes on.
			do {
				playbackParked = true;
				do {
					try {
						Thread.sleep(20);
					} catch (Exception e) {}
				}while (parkRequested);
				playbackParked = false;
			} while (parkRequested);
			if (!playbackLoopRunning) {
				return;
			}
		}
	}

	/** Vibrates briefly and queues sound 8198. */
	public static void playFeedback() {
		// 8198 has type bits 1 and no bit 15, so it plays "a6" once if sfxEnabled allows it.
		vibrate(300);
		queuePlay(8198, 1);
	}

	private static void vibrate(int duration) {
		// vibrationEnabled is the vibration switch set by setVibration, and device errors are ignored.
		if (vibrationEnabled)
			try {
				display.vibrate(duration);
			} catch (Throwable th) {}
	}

	private static void setSoundFlags(boolean musicOn, boolean sfxOn, boolean stopCurrent) {
		// The current sound can be stopped before the new flags take effect, so a sound started
		// under the old flags does not play on.
		if (stopCurrent)
			stopIfPlaying();
		musicEnabled = musicOn;
		sfxEnabled = sfxOn;
	}

	private static void setVibration(boolean enabled) {
		vibrationEnabled = enabled;
		// vibrate(0) cancels a vibration that is already running.
		if (!vibrationEnabled)
			display.vibrate(0);
	}

	/**
	 * Builds the bit mask of all key slots mapped to the given key code.
	 *
	 * @param keyCode Key code from the device
	 * @return Mask with bit i set for every slot i that contains the code
	 */
	private static long keyMask(int keyCode) {
		long mask = 0;
		for (int i = 0; i < keyMap.length; i++) {
			for (int j = 0; j < keyMap[i].length; j++) {
				// One code can appear in several slots, so the mask may have more than one bit
				// set.
				if (keyMap[i][j] == keyCode) {
					mask |= (1L << i);
				}
			}
		}
		return mask;
	}

	/**
	 * Removes the slots of the given key code from the held keys.
	 *
	 * @param keyCode Key code from the device
	 */
	private static void clearKey(int keyCode) {
		long key;

		if ((key = keyMask(keyCode)) == 0) {//invalid key
			return;
		}
		heldKeys &= ~key;
	}

	/**
	 * Records a key press and updates key state.
	 *
	 * @param keyCode Key code from the device
	 */
	public final void keyPressed(int keyCode) {
		long key;
		// Code 0 and codes not found in keyMap are ignored.
		if (keyCode == 0 || (key = keyMask(keyCode)) == 0) {//invalid key
			return;
		}
		// While the 2 bit of engineFlags is set, only the slot-14 key (0x4000) is acted on. It
		// clears input, restores audio held since soundSuspended, and sets engineFlags to 5.
		if ((engineFlags & 2) == 2) {
			if ((key & 0x4000L) != 0) {
				if ((engineFlags & 2) == 2) {
					resetInput();
					System.gc();
					if (soundSuspended) {
						// soundRestarting blocks the request methods while the track is reopened;
						// one pending repeat is spent restarting it.
						soundRestarting = true;
						soundSuspended = false;
						if (playsLeft != 0) {
							playsLeft--;
							openTrack();
							startPlayback();
						}
						parkRequested = false;
						soundRestarting = false;
						// The request saved while soundSuspended was set is replayed now that the flag
						// is cleared.
						if (savedRequest >= 0) {
							queuePlay(savedRequest, savedRequestCount);
							savedRequest = -1;
						}
					}
					System.gc();
					if (inFlightMenu)
						stopIfPlaying();
					if (resumeMenuMusic) {
						playSound(32768, -1);
						resumeMenuMusic = false;
					}
					// Only the value 5 remains. updateFrameTime restarts frame timing so the
					// halted time is not counted as one frame.
					engineFlags = 1;
					engineFlags = 5;
					updateFrameTime();
				}
			}
		} else {//cheat code
			if (cheatArmed) {
				// Slots 0–9 (masks 0x1 to 0x200) act as digits: cheatDigits becomes cheatDigits*10
				// + slot modulo cheatModulus, keeping the last eight digits. Example: pressing slots
				// 1 then 2 from 0 gives 12.
				if (key >= 0x1 && key <= 0x200) {
					cheatDigits *= 10;
					cheatDigits += (keyIndex(key) - keyIndex(0x1));
					cheatDigits %= cheatModulus;
					// Matching either stored value sets a bit in cheatProgress and restarts the
					// sequence.
					switch (cheatDigits) {
						case 84836316:
							cheatProgress |= 0x1;
							cheatDigits = 0;
							break;

						case 61363848:
							cheatProgress |= 0x2;
							cheatDigits = 0;
							break;
					}
				}
			}
			// heldKeys tracks the keys that are down now, while framePresses gathers every press
			// until resetInput, so a press released between polls is still seen.
			heldKeys |= key;
			framePresses |= key;
		}
	}

	/**
	 * Records a key release and updates key state.
	 *
	 * @param code Key code from the device
	 */
	public final void keyReleased(int code) {
		clearKey(code);
	}

	/**
	 * Resets the cheat code input; the sequence is kept modulo 10^8.
	 */
	private static void resetCheatCode() {
		// cheatModulus ends as 100000000, the modulus that keyPressed uses.
		cheatModulus = 1;
		cheatProgress = 0;
		cheatDigits = 0;
		for (int i = 0; i < 8; i++) {
			cheatModulus *= 10;
		}
	}

	/**
	 * Clears the previous and chord key masks.
	 */
	private static void resetKeyState() {
		// Only the previous and chord masks are cleared here; heldKeys and framePresses keep their
		// values.
		keyBitsPrev = 0;
		chordKeys = 0;
		for (int j = 0; j < 32; j++) {
			if ((0 & (1 << j)) != 0) {
				for (int n = 0; n < keyMap[j].length; n++) {
					clearKey(keyMap[j][n]);
				}
			}
		}
	}

	/**
	 * Clears all key state and restarts the key timer.
	 */
	public static void resetInput() {
		framePresses = 0;
		keyBitsPrev = 0;
		heldKeys = 0;
		chordKeys = 0;
		lastKeyTime = System.currentTimeMillis();
	}

	/**
	 * Finds the slot index of a single-bit key mask.
	 *
	 * @param key Key mask with one bit set
	 * @return Slot index, or Integer.MIN_VALUE if none matches
	 */
	private static int keyIndex(long key) {
		// This only matches a single-bit mask; a mask with several bits gives Integer.MIN_VALUE.
		for (int i = 0; i < keyMap.length; i++) {
			if ((1L << i) == key) {
				return i;
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Tests the key against the previous key mask.
	 *
	 * @param key Key mask
	 * @return true if any of the key bits is set
	 */
	private static boolean wasPressed(long key) {
		// This reads keyBitsPrev only, never heldKeys.
		if ((keyBitsPrev & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the key against the held keys.
	 *
	 * @param key Key mask
	 * @return true if any of the key bits is held
	 */
	private static boolean isHeld(long key) {
		if ((heldKeys & key) != 0) {
			return true;
		}
		return false;
	}

	/* Constructor */

	protected GameCanvas() {}

	/**
	 * Constructs the game canvas and loads the volume settings.
	 *
	 * @param midlet Owning MIDlet
	 * @param display Display used for vibration
	 */
	public GameCanvas(Learn2Fly midlet, Display display) {
		DataInputStream in;

				//Do initialization
			GameCanvas.midlet = midlet;
			instance = this;
			GameCanvas.display = display;
			byte val;
			// A value of -1 means the settings resource supplied no threshold.
			pauseThresholdMs = -1;
			// Reads "c.p": a byte for musicVolume, a byte for sfxVolume, one skipped byte, then a
			// short for pauseThresholdMs. Zero values, or a missing or short file, keep the defaults.
			try {
				in = openResource("c.p");
				val = in.readByte();
				if (val != 0)
					musicVolume = val;
				val = in.readByte();
				if (val != 0)
					sfxVolume = val;
				in.readByte();
				short shortVal = in.readShort();
				if (shortVal != 0)
					pauseThresholdMs = shortVal;
				in.close();
			} catch (Throwable th) {}

	   random = new Random();
	   setFullScreenMode(true);
resetCheatCode();
	   updateFrameTime();
	   // Adds the 4 bit to engineFlags and leaves its other bits unchanged.
	   engineFlags |= 4;
   }

	private static long updateFrameTime() {
		// Returns the milliseconds since the previous call; the first call measures from a
		// lastFrame of 0.
		frameStart = System.currentTimeMillis();
		long delta = frameStart - lastFrame;
		lastFrame = frameStart;
		return delta;
	}

	/** Exits the application. */
	private static void exitApp() {
		try {
			stopGame();
			midlet.notifyDestroyed();
		} catch (Exception e) {}
	}

	/** Opens a packaged-resource input stream by name. @param resName Resource name @return a
	 * DataInputStream wrapping the resource */
	private static DataInputStream openResource(String resName) throws IOException, ClassNotFoundException {
		// The leading slash makes the name absolute among the application's packaged resources.
		String resPath = "/" + resName;
		java.io.InputStream in = Class.forName("Learn2Fly").getResourceAsStream(resPath);
		if (in == null)
			throw new java.io.IOException("File not found: " + resPath);
		return new DataInputStream(in);
	}
	/*
	 * Runs a game's main loop and drawing on one canvas: run() paces frames to about 65 ms, gathers
	 * key state, advances the logic of the current mode, then repaints and services the repaint so
	 * paint() draws that same mode before the next frame starts. All state is static and shared by the
	 * loop thread, the paint callback and the pause path. gameMode picks both the update branch
	 * and the draw branch, and a mode requested through requestedMode takes effect only at the end of a frame.
	 * Bits of engineFlags gate everything: bit 1 keeps the loop alive, bit 2 is the paused state that
	 * run() and paint() both honour, and pauseGame and stopGame set or clear these bits. Loading and
	 * unloading are split into numbered steps, one per frame, and sprite definitions are read from the
	 * "s" resource before their image data from the "i" resource.
	 */


	public final void paint(Graphics g) {
		// When the exit flag is set, the screen is left untouched, so nothing is drawn while the
		// platform request or exit runs.
		if (exitingForUrl) {
			return;
		}
		if (saveErrorState != 0) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(16777215);
			g.drawString("error saving message", 10, 10, 0);
		} else if ((engineFlags & 2) == 2) {
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.setClip(0, 0, 176, 208);
			g.setColor(16777215);
			if (gameMode == 60 || gameMode == 45 || gameMode == 70 || gameMode == 10) {
				fillBand(g, 9627387, 0, 0, 208);
			} else if (sprites[5] != null) {
				sprites[5].drawFrameParts(g, 0, 88, 0x68, 0);
			} else if (flightPhase == 0) {
				drawLaunchScene(g, true);
				paintFrame(g);
			} else {
				drawScene(g);
				drawHills(g);
				paintFrame(g);
			}
			selectFontDefaultStyle(1);
			fontSheet.prepareFrame(0);
			g.setClip(0, 0, 176, 208);
			int areaWidth = 176;
			int areaHeight = 208;
			int areaTop = 0;
			int areaLeft = 0;
			int screenKind = getScreenKind(currentScreen);
			// Inside the menu frame the text area shrinks by the side and top/bottom borders; for
			// example, with both side widths 10 the area is 176 - 30 = 146 pixels wide.
			if (gameMode == 65 || (gameMode == 50
					&& (inFlightMenu || screenKind == 8 || screenKind == 6 || screenKind == 7))) {
				areaWidth = 176 - (5 + sprites[1].frameWidths[6] + (5 + sprites[1].frameWidths[7]));
				areaHeight = 208 - (sprites[2].getFrameHeight(0) + sprites[1].getFrameHeight(5) - 2 + (6 + sprites[1].getFrameHeight(4)));
				areaTop = 6 + sprites[1].getFrameHeight(4);
				areaLeft = 5 + sprites[1].getFrameWidth(6);
			}
			drawPageWrapped(g, 1, areaLeft, areaTop, areaWidth, areaHeight, 0, 3);
		} else {
			switch (gameMode) {
			case 0:
				g.setClip(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				return;
			case 10:
				paintLoadingScreen(g);
				return;
			case 20: {
				g.setColor(16777215);
				g.fillRect(0, 0, 176, 208);
				sprites[29].drawFrame(g, 0, 0, 88, 0x68, 0);
				int h = sprites[29].getStepHeight(0, 0);
				int w = sprites[29].getStepWidth(0);
				// fade direction flips every 300 ticks
				int dir = splashTimer / 300 & 1;
				// The band parity is inverted so the even bands count v downward: splashTimer 450
				// gives v 150 as it is, while splashTimer 100 gives 300 - 100 = 200, and 600 gives
				// 300, which is clamped to 254.
				if (dir == 0) {
					dir = 1;
				} else {
					dir = 0;
				}
				int v = splashTimer % 300;
				if (dir != 0) {
					v = 300 - v;
				}
				if (v > 254) {
					v = 254;
				}
				// v goes into the top byte, giving an ARGB white whose alpha is v, and that is
				// laid over the centred splash image.
				int col = 16777215 + (v << 24);
				drawTiledImage(g, 176 - w >> 1, 208 - h >> 1, w + 1, h + 1, col);
				return;
			}
			case 30:
				return;
			case 40: {
				selectFontDefaultStyle(1);
				selectFontImage(0);
				g.setClip(0, 0, 176, 208);
				g.setColor(10066329);
				g.fillRect(0, 0, 176, 208);
				if (sprites[5] != null) {
					// The art in bs[5] is placed just below the top border and header heights, and
					// the menu screen object paints over it.
					sprites[5].drawFrameParts(g, 0, 88, 6 + sprites[1].getFrameHeight(4) + sprites[7].getFrameHeight(0), 0);
				}
				if (titleAnim != null) {
					titleAnim.paint(g);
				}
				return;
			}
			case 45:
				paintLoadingScreen(g);
				return;
			case 65:
				// Phases share the base scene but layer in different orders: phase 1 draws hills
				// before the HUD and grid, while phase 2 draws the grid under the hills and adds
				// wind and highlight.
				switch (flightPhase) {
				default:
					return;
				case 0:
					drawLaunchScene(g, false);
					return;
				case 1:
					g.setClip(0, 0, 176, 208);
					drawScene(g);
					drawPlayers(g);
					drawHills(g);
					drawHud(g);
					drawGrid(g);
					return;
				case 2:
					break;
				}
				g.setClip(0, 0, 176, 208);
				drawScene(g);
				drawPlayers(g);
				drawGrid(g);
				drawHills(g);
				drawWind(g);
				drawSubmergedTint(g);
				drawHud(g);
				return;
			case 70:
				paintLoadingScreen(g);
				return;
			case 60:
				paintLoadingScreen(g);
				return;
			case 55:
				drawBriefing(g);
				return;
			case 75:
				paintEnding(g);
				return;
			case 50:
				break;
			default:
				return;
			}
			// Mode 50 draws the shared screen frame first and then the content chosen by the kind
			// of the current pack, with the footer drawn last.
			g.setClip(0, 0, 176, 208);
			paintScreen(g);
			switch (getScreenKind(currentScreen)) {
			case 0:
				paintItems(g);
				paintPageArrows(g);
				break;
			case 2:
				paintList(g);
				break;
			case 1:
				paintList(g);
				paintPageArrows(g);
				break;
			case 3: {
				// Kind 3 centres a block of visibleLines rows of font0LineHeight pixels, between the
				// header, whose height depends on inFlightMenu, and the bottom border.
				int rowsHeight = visibleLines * font0LineHeight;
				int blockTop = inFlightMenu
						? (6 + sprites[1].getFrameHeight(4)
								+ (208 - (6 + sprites[1].getFrameHeight(4)) - (sprites[2].getFrameHeight(0) + sprites[1].getFrameHeight(5) - 2) - rowsHeight) / 2)
						: ((6 + sprites[1].getFrameHeight(4) + sprites[7].getFrameHeight(0) + sprites[5].getFrameHeight(1) - sprites[5].getFrameHeight(1)) + (208
								- (6 + sprites[1].getFrameHeight(4) + sprites[7].getFrameHeight(0) + sprites[5].getFrameHeight(1))
								- (sprites[2].getFrameHeight(0) + sprites[1].getFrameHeight(5) - 2) + sprites[5].getFrameHeight(1) - rowsHeight) / 2);
				paintRow(g, 5 + sprites[1].getFrameWidth(6), blockTop, 176 - (5 + sprites[1].getFrameWidth(6)) - (5 + sprites[1].getFrameWidth(7)),
						visibleLines);
				break;
			}
			case 4:
				drawShop(g);
				break;
			case 5:
				drawDifficultyScreen(g);
				break;
			case 7:
				drawSummary(g);
				break;
			case 8:
				drawTutorialPopup(g);
				break;
			case 6: {
				g.setClip(0, 0, 176, 208);
				selectFontStyle(2, 1);
				int boxWidth = 132;
				// The box starts 132 wide, widens to fit page 73 plus a border on each side, and
				// is then capped so both borders still fit on the 176-pixel screen.
				if (boxWidth < measurePage(73) + 2 * sprites[1].getFrameWidth(8)) {
					boxWidth = measurePage(73) + 2 * sprites[1].getFrameWidth(8);
				}
				if (boxWidth > 176 - 2 * sprites[1].getFrameWidth(8)) {
					boxWidth = 176 - 2 * sprites[1].getFrameWidth(8);
				}
				int boxLeft = (176 - boxWidth) / 2;
				// Five rows of text and the title share the 156-pixel box height, so the space
				// left is split into 7 equal gaps.
				int spacing = (156 - font0LineHeight - 5 * font2LineHeight) / 7;
				int lineY = spacing << 1;
				drawFramedBox(g, 6 + boxLeft - 6, 26, boxWidth, 156);
				g.setClip(0, 0, 176, 208);
				String gameTitle = getPageText(168);
				String valueText = "";
				selectFontDefaultStyle(0);
				selectFontImage(0);
				drawText(g, gameTitle, 88, 26, 1);
				lineY = 26 + (lineY + font0LineHeight);
				selectFontStyle(2, 1);
				// The multiplier is kept in tenths, so 15 is shown as X1.5.
				int multiplierTenths = getScoreMultiplier();
				for (int i = 0; i < 3; i++) {
					String rowLabel = getPageText(66) + " " + getPageText(67 + i);
					switch (i) {
					case 0:
						valueText = "$" + flightDistance;
						break;
					case 1:
						valueText = "$" + bestHeight;
						break;
					case 2:
						valueText = "X" + (multiplierTenths / 10) + "." + (multiplierTenths % 10);
						break;
					}
					drawText(g, rowLabel, boxLeft + 7, lineY, 20);
					drawText(g, valueText, boxLeft + boxWidth - 7, lineY, 24);
					lineY += spacing + font2LineHeight;
				}
				drawPageText(g, 70, boxLeft + 7, lineY, 20);
				// The total applies the multiplier to both amounts: (100 + 50) * 15 / 10 gives
				// 225.
				int totalAmount = (flightDistance + bestHeight) * multiplierTenths / 10;
				valueText = "$" + totalAmount;
				drawText(g, valueText, boxLeft + boxWidth - 7, lineY, 24);
				int noteHeight = countLines(73, boxWidth) * font2LineHeight;
				// When page 73 wraps to a real height, it is laid out above the bottom line;
				// otherwise it is drawn as one line anchored at y 182.
				if (noteHeight > 2) {
					drawPageWrapped(g, 73, (176 - boxWidth) / 2, 182 - noteHeight, boxWidth, noteHeight, 0, 17);
				} else {
					drawPageText(g, 73, 88, 182, 33);
				}
				break;
			}
			}
			// Bits of hiddenFooters hide the left and right footer labels; the last two entries of
			// currentLayout name what those labels show.
			if ((hiddenFooters & 2) == 0) {
				paintFooter(g, 0, currentLayout[currentLayout.length - 2]);
			}
			if ((hiddenFooters & 1) == 0) {
				paintFooter(g, 2, currentLayout[currentLayout.length - 1]);
			}
		}
	}

	public final void run() {
		while ((engineFlags & 1) == 1) {
			try {
				if (exitingForUrl) {
					exitApp();
					break;
				}
				// While paused, no logic runs; the loop only redraws, so paint() shows the paused
				// overlay.
				if ((engineFlags & 2) == 2) {
					Thread.sleep(100L);
					repaint();
					serviceRepaints();
					continue;
				}
			} catch (Exception exception) {
			}

			frameStart = System.currentTimeMillis();
			if (lastFrame == 0L) {
				lastFrame = frameStart;
			}
			long diff = frameStart - lastFrame;
			// A gap far longer than a frame means the thread was held up, for example while the
			// app was hidden, so the game pauses instead of jumping ahead.
			if (pauseThresholdMs > 0 && (engineFlags & 4) == 4 && diff > pauseThresholdMs) {
				pauseGame();
			}
			// Sleeps off the rest of the 65 ms budget; frameStart moves to the time after the
			// sleep only if that is under a second later, so a stalled sleep does not shift the
			// frame timing.
			if (capFrameRate && diff < 65) {
				long delay = 65L - diff;
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
				long curr_time = System.currentTimeMillis();
				if (curr_time - frameStart < 1000L) {
					frameStart = curr_time;
				}
			}

			// Held keys are folded into chordKeys when a key event came this frame or after 300 ms
			// without one.
			if (framePresses != 0L || System.currentTimeMillis() - lastKeyTime > 300L) {
				chordKeys |= heldKeys;
				lastKeyTime = System.currentTimeMillis();
			}
			// For inputLockFrames frames all key input is discarded, and input is reset on the frame the
			// inputLockFrames reaches zero.
			if (inputLockFrames > 0) {
				--inputLockFrames;
				heldKeys = 0L;
				framePresses = 0L;
				if (inputLockFrames == 0) {
					resetInput();
				}
			}
			lastFrame = frameStart;
			// The previous frame's key events are saved before being cleared, so the handlers
			// below can compare the two frames.
			keyBitsPrev = framePresses;
			framePresses = 0L;
			if (saveErrorState != 0) {
				if (saveErrorState == 1) {
					saveErrorState = 2;
				}
				if (saveErrorState == 2) {
					// On the error screen, one key mask quits the app and another dismisses the
					// message.
					if (wasPressed(532480L)) {
						exitApp();
					} else if (wasPressed(20512L)) {
						saveErrorState = 0;
					}
				}
			} else if ((engineFlags & 2) != 2) {
				try {
					switch (gameMode) {
					case 0:
						requestMode(GS_LOADING);
						break;
					case 10:
						if (sprites == null) {
							sprites = new Animation[31];
						}
						if (bootLoaded) {
							// After loading finishes, runMenuLoadStep is polled each frame until it
							// reports done.
							if (runMenuLoadStep()) {
								openLanguageOrSoundScreen();
							}
						}
						if (!bootLoaded) {
							// loading is spread over several frames, one step each
							switch (loaderStep) {
							// Step 0 needs the font and sequence data before anything is measured,
							// so sprite 0 is loaded from both resources right away.
							case 0:
								playbackThreadStarted = true;
								gameState = new GameState();
								new Thread(gameState).start();
								setResource("s", SPRITE_CHUNK_OFFSETS);
								loadSprite(0);
								closeResource();
								setResource("i", IMAGE_CHUNK_OFFSETS);
								loadSpriteData(0, 0);
								closeResource();
								initFontTables();
								initCaches();
								parseFont(1);
								selectFontDefaultStyle(1);
								font1LineHeight = fontLineHeight;
								break;
							case 1:
								parseFont(0);
								selectFontDefaultStyle(0);
								font0LineHeight = fontLineHeight;
								fontSheet.prepareFrame(1);
								parseFont(2);
								selectFontDefaultStyle(2);
								font2LineHeight = fontLineHeight;
								break;
							case 2:
								// If a row was selected, its pack is found through availablePackEntries and
								// then packNumbers; the "s" resource is left open for steps 3 and 4.
								loadState();
								refreshShopLevels();
								loadIndex();
								if (packIndex != -1) {
									int iSelectedColumn = packIndex;
									selectPack(packNumbers[availablePackEntries[iSelectedColumn]]);
									loadPack();
								}
								setResource("s", SPRITE_CHUNK_OFFSETS);
								break;
							case 3:
								loadSprite(1);
								loadSprite(2);
								loadSprite(3);
								loadSprite(4);
								loadSprite(5);
								break;
							case 4:
								if (sprites[7] == null) {
									loadSprite(7);
								}
								loadSprite(6);
								break;
							// Sprite definitions must come from "s" before their image data, so
							// the resource is switched here, between the two groups of loads.
							case 6:
								closeResource();
								setResource("i", IMAGE_CHUNK_OFFSETS);
								break;
							case 7:
								loadSpriteData(1, 1);
								loadSpriteData(2, 2);
								loadSpriteData(3, 3);
								loadSpriteData(4, 4);
								break;
							case 8:
								loadSpriteData(5, 5);
								break;
							case 9:
								if (sprites[7].imageBank == null) {
									loadSpriteData(7, 7);
								}
								loadSpriteData(6, 6);
								titleAnim = new GameObject(4, sprites[6]);
								break;
							case 10:
								closeResource();
								break;
							case 11:
								setResource("s", SPRITE_CHUNK_OFFSETS);
								loadSprite(29);
								closeResource();
								setResource("i", IMAGE_CHUNK_OFFSETS);
								loadSpriteData(29, 29);
								closeResource();
								break;
							case 12:
								try {
									// getAppProperty returns null for a missing property, so trim
									// throws and the catch leaves the flag false.
									infoUrl = midlet.getAppProperty("MIDlet-Info-URL").trim();
									if (infoUrl.length() > 0) {
										hasInfoUrl = true;
									}
								} catch (Exception e) {
									hasInfoUrl = false;
								}
								break;
							case 14:
								System.gc();
								break;
							}
							if(advanceLoadStep()) {
								bootLoaded = true;
							}
						}
						break;
					case 20:
						splashTimer -= 10;
						if (splashTimer < 0) {
							sprites[29] = null;
							tiledImageBuffer = null;
							requestMode(GS_LEVEL_INIT);
						}
						break;
					case 30:
						requestMode(GS_TITLE);
						break;
					case 40:
						if (titleAnim != null) {
							titleAnim.update();
						}
						if (titleAnim != null && titleAnim.isAnimationDone()) {
							// The popup stays up 4000 ms after its animation ends, and then its
							// sprite is released before moving on.
							if (titleDoneTime == 0L) {
								titleDoneTime = System.currentTimeMillis();
							}
							if (System.currentTimeMillis() - titleDoneTime > 4000L) {
								titleAnim = null;
								sprites[6] = null;
								switchScreen(2, true);
							}
						}
						break;
					case 45:
						if (runMenuLoadStep()) {
							// Only the first time through is screen 18 also queued, after screen
							// 2.
							if (roundOver) {
								switchScreen(2, true);
								switchScreen(18, true);
								roundOver = false;
							} else {
								switchScreen(2, true);
							}
						}
						break;
					case 50:
						handleInput();
						break;
					case 55:
						briefingAnim.update();
						if (briefingAnim.isAnimationDone()) {
							switchScreen(18, true);
							briefingSeen = true;
							briefingAnim.resetAnimation();
						}
						break;
					case 60:
						if (runFlightLoadStep()) {
							requestMode(GS_FLIGHT);
						}
						break;
					case 65:
						switch(flightPhase) {
						case 0:
							// Phase 0 advances only while no lane is blocked; once any of the
							// three is blocked, play switches to screen 22.
							if (!tutorialPopups[0] && !tutorialPopups[1] && !tutorialPopups[2]) {
								updateGridSlide();
								updatePlayers();
								updateObstacles();
							} else {
								switchScreen(22, true);
							}
							break;
						case 1:
							if (wasPressed(8192L)) {
								openPauseMenu();
							} else {
								updatePlayers();
								// keep the player inside the visible window
								if (player.posX - scrollX >= X_LIMIT) {
									scrollX += player.posX - scrollX - X_LIMIT;
								}
								// With posY 100000 and cameraY 0, cameraY becomes -6496, which
								// brings the offset back to Y_LIMIT.
								if (player.posY - cameraY <= Y_LIMIT) {
									cameraY -= Y_LIMIT - (player.posY - cameraY);
								}
								updateActors();
								updateObstacles();
								updateGridSlide();
							}
							break;
						case 2:
							updatePhysics();
							break;
						}
						break;
					case 70:
						switch (loaderStep) {
						case 0:
							// Step 0 releases the sprites and caches of play before the arena
							// loads, so both sets are not held in memory at once.
							stopMusic();
							unloadFont(4);
							unloadFont(3);
							sprites[14] = null;
							sprites[15] = null;
							sprites[16] = null;
							sprites[19] = null;
							sprites[18] = null;
							sprites[28] = null;
							landingMarkerA = null;
							landingMarkerB = null;
							landingMarkerC = null;
							sprites[17] = null;
							sprites[30] = null;
							sprites[2] = null;
							sprites[1] = null;
							sprites[4] = null;
							setResource("s", SPRITE_CHUNK_OFFSETS);
							System.gc();
							break;
						case 1:
							loadSprite(11);
							if (sprites[5] == null) {
								loadSprite(5);
							}
							break;
						case 2:
							closeResource();
							setResource("i", IMAGE_CHUNK_OFFSETS);
							break;
						case 3:
							loadSpriteData(11, 11);
							if (sprites[5].imageBank == null) {
								loadSpriteData(5, 5);
							}
							break;
						case 4:
							closeResource();
							blinker = new GameObject(6, sprites[11]);
							blinker.setAnim(0);
							blinker.setPosition(176, 104);
							break;
						}
						if (advanceLoadStep()) {
							requestMode(GS_ENDING);
						}
						break;
					case 75:
						updateEnding();
						break;
					case 100:
						exitApp();
						break;
					}
					// The mode switch waits until the end of the frame, so the update above always
					// ran under the old mode; re-entering a staged mode restarts its steps.
					if (requestedMode != gameMode) {
						gameMode = requestedMode;
						switch (gameMode) {
						case 10:
							restartLoader(10);
							break;
						case 45:
							restartLoader(45);
							break;
						case 60:
							restartLoader(60);
							break;
						case 70:
							restartLoader(70);
							break;
						case 75:
							// phaseTimer gets the current time when endingPhase is above 1, or else
							// the fixed value 595.
							if (endingPhase > 1) {
								phaseTimer = System.currentTimeMillis();
							} else {
								phaseTimer = 595L;
							}
							break;
						}
					}
				} catch (Exception e) {
				}
			}
			resetKeyState();
			if ((engineFlags & 8) == 8) {
				// When bit 8 is set, the loop busy-waits here until some other thread sets the
				// paused bit, or stopGame clears the running bit.
				while ((engineFlags & 2) != 2 && (engineFlags & 1) == 1) {
					try {
						Thread.sleep(1L);
					} catch (Exception ex) {
					}
				}
			}

			if (pendingUrl != null) {
				String requestUrl = pendingUrl;
				pendingUrl = null;
				try {
					// The exit flag is set before the request so paint() stops drawing; the sleep
					// gives the platform time to act.
					exitingForUrl = true;
					midlet.platformRequest(requestUrl);
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
			}
			if ((engineFlags & 1) == 1) {
				// serviceRepaints blocks until paint() has finished, so drawing never overlaps the
				// next update.
				repaint();
				serviceRepaints();
			}
		}
	}

	public final void hideNotify() {
		// With a positive gap threshold, pausing is left to the run loop's timing check.
		if (pauseThresholdMs <= 0) {
			pauseGame();
		}
	}

	public static void pauseGame() {
		resetInput();
		// Pausing happens only while pausing is allowed, a pack is loaded, the loop is running,
		// the game is not already paused and bit 8 is clear.
		if ((engineFlags & 4) == 4 && packLoaded
				&& (engineFlags & 1) == 1 && ((engineFlags & 2) != 2) && ((engineFlags & 8) != 8)) {
			engineFlags |= 2;
			// Waits for the trackSwitching flag to clear and for waitWhileStopping before touching
			// shared state.
			while (trackSwitching) {
				try {
					Thread.sleep(1L);
				} catch (Exception ex) {
				}
			}
			waitWhileStopping();
			if (!soundSuspended) {
				soundSuspended = true;
				pauseUntilIdle();
				playRequest = -1;
				// playsLeft counts down one per pause while overridePlaying is set and is zeroed
				// otherwise; when it reaches zero, currentTrack is cleared.
				if (overridePlaying) {
					if (playsLeft > 0) {
						--playsLeft;
					}
				} else {
					playsLeft = 0;
				}
				if (playsLeft == 0) {
					currentTrack = -1;
				}
				releasePlayer();
			}
		}
	}

	public static void stopGame() {
		if ((engineFlags & 1) == 1) {
			if (playbackThreadStarted) {
				stopMusic();
			}
			// Clearing every bit also clears bit 1, so run() leaves its loop at the next check.
			engineFlags = 0;
		}
	}

	/**
	 * Cosine of an angle in degrees, read from a quarter-wave table with 2-degree steps.
	 */
	private static int cosDegrees(int a) {
		// Java's % keeps the sign of the dividend, so -30 stays -30 here and the next step lifts
		// it to 330.
		a = a % MAX_ANGLE;
		if (a < 0) {
			a += MAX_ANGLE;
		}
		if (a < 90) {
			// Table entries are 2 degrees apart, so an odd angle such as 31 reads the same entry
			// as 30.
			return COS_TABLE[a / 2];
		}
		if (a < 180) {
			a -= 90;
			// The angle is mirrored about 90, so indices run from 1 to 45 in this quadrant; across
			// all quadrants the table is read at indices 0 to 45.
			a = 90 - a;
			return -COS_TABLE[a / 2];
		}
		if (a < 270) {
			a -= 180;
			return -COS_TABLE[a / 2];
		}
		a -= 270;
		// For 330: 330 - 270 = 60, mirrored to 30, which reads entry 15.
		a = 90 - a;
		return COS_TABLE[a / 2];
	}

	/**
	 * Integer square root; returns -1 for values above 2^30.
	 */
	private static int isqrt(int x) {
		// The cap keeps the power-of-four mask at 2^30 or below, so mask <<= 2 cannot overflow.
		if (x > 1073741824) {
			return -1;
		}
		int ret = 0;
		// The mask starts at 16 and grows by powers of four until it reaches x or more, which
		// gives the top bit pair of the result.
		int mask = 4;
		mask <<= 2;
		while (x > mask) {
			mask <<= 2;
		}
		// Works out one result bit per pair of input bits: for x = 10, mask 16 is skipped, mask 4
		// leaves x 6 and ret 4, and mask 1 leaves x 1 and ret 3.
		do {
			int tmp = mask + ret;
			ret >>= 1;
			if (tmp <= x) {
				x -= tmp;
				ret |= mask;
			}
			mask >>= 2;
		} while (mask > 0);

		// A zero or negative x never passes the test in the loop, so the result is 0.
		return ret;
	}
	/*
	 * Drives the menu screens of a canvas that keeps all of its state in static fields. handleInput
	 * reads key masks for the current screen. It then moves the cursor, edits the selection state of
	 * the current screen, or passes an action code from screenActions to runAction. runAction turns that
	 * code and currentScreen into a screen change, a mode request through requestMode, or a state
	 * change such as paying item costs or reloading a pack. setScreen is the only place in this code
	 * where currentScreen, cursorIndex and currentLayout change. It can push the old screen and cursor
	 * onto the screenHistory and cursorHistory stacks so that action 2 can pop them back.
	 */


    /**
     * Builds the encoded text for one fixed label slot. Slot 0 returns page data 4 directly, slot
     * 8 builds a version string from the application properties, and the other slots pick a page
     * text. Slots 13, 15 and unknown slots yield an empty string.
     */
    private static short[] buildFragment(int index) {
        String str;
        switch (index) {
            case 0:
                return getPageData(4);
            case 1:
                str = getPageText(7);
                break;
            case 2:
                str = getPageText(8);
                break;
            case 3:
                str = getPageText(9);
                break;
            case 4:
                str = getPageText(10);
                break;
            case 5:
                str = getPageText(11);
                break;
            case 6:
                str = getPageText(153);
                break;
            case 7:
                str = getPageText(154);
                break;
            case 8: {
                // getAppProperty returns null for a missing property, so trim throws and the catch
                // leaves ver as the empty string.
                String ver = "";
                try {
                    ver = midlet.getAppProperty("MIDlet-Version").trim();
                } catch (Exception ex) {
                }
                String intv = null;
                // hasIntv goes false when the read throws, so intv is only dereferenced when it
                // was actually read.
                boolean hasIntv = true;
                try {
                    intv = midlet.getAppProperty("Internal-Version").trim();
                } catch (Exception ex2) {
                    hasIntv = false;
                }
                // Version A with internal version B gives "A, B"; a missing or blank internal
                // version gives just "A".
                if (hasIntv && (intv.length() > 0)) {
                    str = new StringBuffer().append(ver).append(", ").append(intv).toString();
                    break;
                }
                str = ver;
                break;
            }
            case 10:
                str = getPageText(77);
                break;
            case 11:
                str = getPageText(89);
                break;
            case 12:
                str = getPageText(77);
                break;
            case 13:
                str = "";
                break;
            case 14:
                str = getPageText(11);
                break;
            case 15:
                str = "";
                break;
            case 16:
                str = getPageText(42);
                break;
            default:
                str = "";
                break;
        }
        // Every slot except 0 passes through encodeText, so callers always receive the same
        // short-array form.
        return encodeText(str);
    }

    /**
     * Records a mode request in requestedMode only when it differs from gameMode; repeating the current
     * mode keeps any earlier pending request.
     */
    private static void requestMode(int nextMode) {
        if (nextMode != gameMode) {
            requestedMode = nextMode;
        }
    }

    /**
     * With no pack selected (packIndex -1) it reopens pack screen 0; otherwise it opens the list.
     * Both push history.
     */
    private static void openLanguageOrSoundScreen() {
        if (packIndex == -1) {
            switchScreen(0, true);
        } else {
            openSoundPrompt();
        }
    }

    /**
     * Opens list screen 1 with the cursor on its last ordinary row, length - 3, because the final
     * two entries hold key actions; a layout of length 8 starts on row 5.
     */
    private static void openSoundPrompt() {
        int lastRow = screenLayouts[1].length - 3;
        setScreen(1, lastRow, true);
    }

    /**
     * Handles one round of key input by screen. Screens 18 to 22 have their own handlers and all
     * other screens share the list handling at the end. Each chain of wasPressed tests acts on the
     * first mask that matches.
     */
    private static void handleInput() {
        if (currentScreen == 19) {
            // Masks 65536 and 32768 step selectedDifficulty up or down within 0 to 4. Bit 2 of hiddenFooters is
            // then set when the new entry is locked (-1) and cleared otherwise.
            if (wasPressed(65536)) {
                selectedDifficulty++;
                if (selectedDifficulty > 4) {
                    selectedDifficulty = 4;
                }
                if (achievementStates[selectedDifficulty] == -1) {
                    hiddenFooters |= 2;
                    return;
                } else {
                    hiddenFooters &= -3;
                    return;
                }
            } else if (wasPressed(32768)) {
                selectedDifficulty--;
                if (selectedDifficulty < 0) {
                    selectedDifficulty = 0;
                }
                if (achievementStates[selectedDifficulty] == -1) {
                    hiddenFooters |= 2;
                    return;
                } else {
                    hiddenFooters &= -3;
                    return;
                }
            } else if (wasPressed(4096)) {
                // Confirming a locked entry does nothing; otherwise the action stored just before
                // the last screenActions entry runs.
                if (achievementStates[selectedDifficulty] != -1) {
                    runAction(screenActions[currentScreen][currentLayout.length - 2]);
                    return;
                }
                return;
            } else if (wasPressed(8192)) {
                runAction(screenActions[currentScreen][currentLayout.length - 1]);
                return;
            } else if (wasPressed(20480) && (achievementStates[selectedDifficulty] != -1)) {
                runAction(screenActions[currentScreen][currentLayout.length - 2]);
                return;
            } else {
                return;
            }
        } else if (currentScreen == 18) {
            if (wasPressed(4096)) {
                // State is saved before either key action runs, so changes made on this screen are
                // kept whichever way it is left.
                saveState();
                runAction(screenActions[currentScreen][currentLayout.length - 2]);
                return;
            } else if (wasPressed(8192)) {
                saveState();
                runAction(screenActions[currentScreen][currentLayout.length - 1]);
                return;
            } else if (wasPressed(20480)) {
                // Walks the group from its first unpaid slot boughtLevels[g] up to the highlighted
                // slot, paying each cost that playerMoney covers. Example: start 1, highlight 3,
                // costs [x, 5, 7, 9], budget 20 pays 5 and 7, leaving budget 8 and start 3; slot 3
                // at 9 is not paid and the highlight ends on 3.
                int highlightAtStart = shopSlot;
                boolean anyPaid = false;
                int buyGroup = shopGroup;
                int zeroCost = 0;
                // A highlighted slot with cost 0 is already paid for, so nothing is bought.
                if (zeroCost < upgradePrices[buyGroup][highlightAtStart]) {
                    int payIndex = boughtLevels[buyGroup];
                    // Bounded by the saved highlight copy, because shopSlot itself moves
                    // forward as slots are paid.
                    while (payIndex <= highlightAtStart) {
                        // A zero cost met on the way ends the walk at once.
                        if (zeroCost >= upgradePrices[buyGroup][payIndex]) {
                            refreshShopLevels();
                            return;
                        }
                        if (playerMoney >= upgradePrices[buyGroup][payIndex]) {
                            // Checked before the slot is zeroed, so paying slot 0 of group 3 or 4
                            // also sets the matching tutorialPopups flag.
                            if (3 == buyGroup && upgradePrices[buyGroup][0] != 0) {
                                tutorialPopups[1] = true;
                            }
                            if (4 == buyGroup && upgradePrices[buyGroup][0] != 0) {
                                tutorialPopups[2] = true;
                            }
                            anyPaid = true;
                            playerMoney -= upgradePrices[buyGroup][payIndex];
                            boughtLevels[buyGroup] = payIndex + 1;
                            upgradePrices[buyGroup][payIndex] = 0;
                            shopSlot = boughtLevels[buyGroup];
                            // When every slot of the group is paid, boughtLevels runs past the end,
                            // so the highlight is clamped to the last slot.
                            if (shopSlot >= upgradePrices[buyGroup].length) {
                                shopSlot = upgradePrices[shopGroup].length - 1;
                            }
                        }
                        payIndex++;
                    }
                    if (anyPaid) {
                        // The sound plays only when at least one slot was paid.
                        playSound(8199, 1);
                    }
                }
                refreshShopLevels();
                return;
            } else if (wasPressed(131072)) {
                shopGroup--;
                // On compact page 1, groups below 3 are out of reach, so moving left from 3 stays
                // on 3. Otherwise the index stops at 0, and only a real move jumps the highlight
                // to that group's first unpaid slot.
                if (!compactMode || compactPage != 1 || shopGroup >= 3) {
                    if (shopGroup < 0) {
                        shopGroup = 0;
                        return;
                    }
                    shopSlot = boughtLevels[shopGroup];
                    if (shopSlot >= upgradePrices[shopGroup].length) {
                        shopSlot = upgradePrices[shopGroup].length - 1;
                        return;
                    }
                    return;
                }
                shopGroup = 3;
                return;
            } else if (wasPressed(262144)) {
                shopGroup++;
                // Moving right stops at group 2 on compact page 0 and at the last group otherwise;
                // a clamped move keeps the old highlight.
                if (compactMode && compactPage == 0 && shopGroup > 2) {
                    shopGroup = 2;
                    return;
                }
                if (shopGroup > boughtLevels.length - 1) {
                    shopGroup = boughtLevels.length - 1;
                    return;
                }
                shopSlot = boughtLevels[shopGroup];
                if (shopSlot >= upgradePrices[shopGroup].length) {
                    shopSlot = upgradePrices[shopGroup].length - 1;
                    return;
                }
                return;
            } else if (wasPressed(32768)) {
                // Moving left wraps from slot 0 to the last slot of the group.
                int newHighlight = shopSlot - 1;
                shopSlot = newHighlight;
                if (newHighlight < 0) {
                    shopSlot = upgradePrices[shopGroup].length - 1;
                    return;
                }
                return;
            } else if (wasPressed(65536)) {
                int newHighlight = shopSlot + 1;
                shopSlot = newHighlight;
                // Moving right wraps through the modulo: with 4 slots, 3 becomes 0.
                shopSlot = newHighlight % upgradePrices[shopGroup].length;
                return;
            } else {
                return;
            }
        } else if (currentScreen == 20) {
            // Screens 20 and 21 run their stored action on 16384 and call updateObstacles on every
            // call, key or not.
            if (wasPressed(16384)) {
                runAction(screenActions[currentScreen][currentLayout.length - 2]);
            }
            updateObstacles();
            return;
        } else if (currentScreen == 21) {
            if (wasPressed(16384)) {
                runAction(screenActions[currentScreen][currentLayout.length - 2]);
            }
            updateObstacles();
            return;
        } else if (currentScreen == 22) {
            if (wasPressed(16384)) {
                // Clears only the first set flag per key release before running the action.
                int i = 0;
                while (i < 3) {
                    if (!tutorialPopups[i]) {
                        i++;
                    } else {
                        tutorialPopups[i] = false;
                        break;
                    }
                }
                activePopup = null;
                runAction(screenActions[currentScreen][currentLayout.length - 2]);
            }
            updateObstacles();
            return;
        } else {
            // Only the layout at screenLayouts[7] scrolls helpScrollY, by fontLineHeight per call, within
            // 0 to scrollMax.
            if (currentLayout == screenLayouts[7]) {
                // The increment sits inside the condition, so it only happens when scrollMax is
                // positive and is then clamped.
                if (((isHeld(262144) || wasPressed(262144)) && scrollMax > 0) && (helpScrollY = helpScrollY + fontLineHeight) > scrollMax) {
                    helpScrollY = scrollMax;
                }
                if (isHeld(131072) || wasPressed(131072)) {
                    helpScrollY -= fontLineHeight;
                    if (helpScrollY < 0) {
                        helpScrollY = 0;
                    }
                }
            }
            // Cursor moves apply only to list screens (kind 0); the do-while skips rows flagged
            // ROW_INACT and is clamped to rows 1 to length - 3.
            if (wasPressed(131072) && getScreenKind(currentScreen) == 0) {
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0) {
                        cursorIndex = 1;
                    }
                } while ((currentLayout[cursorIndex] & ROW_INACT) != 0);
                updateLabelWidth();
            } else if (wasPressed(262144) && getScreenKind(currentScreen) == 0) {
                do {
                    cursorIndex++;
                    if (cursorIndex > currentLayout.length - 3) {
                        cursorIndex = currentLayout.length - 3;
                    }
                } while ((currentLayout[cursorIndex] & ROW_INACT) != 0);
                updateLabelWidth();
            } else if (wasPressed(32768)) {
                // On screens 1, 3 and 16 these masks change a row's value instead of moving: row
                // action 5 cycles the menu back or forward and row action 6 toggles autoplay.
                switch (currentScreen) {
                    case 1:
                    case 3:
                    case 16:
                        if (screenActions[currentScreen][cursorIndex] == 5) {
                            cycleSoundSetting(false);
                        }
                        if (screenActions[currentScreen][cursorIndex] == 6) {
                            toggleVibration();
                            break;
                        }
                        break;
                }
            } else if (wasPressed(65536)) {
                switch (currentScreen) {
                    case 1:
                    case 3:
                    case 16:
                        if (screenActions[currentScreen][cursorIndex] == 5) {
                            cycleSoundSetting(true);
                        }
                        if (screenActions[currentScreen][cursorIndex] == 6) {
                            toggleVibration();
                            break;
                        }
                        break;
                }
            } else if (wasPressed(4096)) {
                runAction(screenActions[currentScreen][currentLayout.length - 2]);
            } else if (wasPressed(8192)) {
                runAction(screenActions[currentScreen][currentLayout.length - 1]);
            } else if (wasPressed(20480)) {
                runAction(screenActions[currentScreen][currentLayout.length - 2]);
            }
            // Text taller than the visible area (totalLines > visibleLines) scrolls topLine one
            // step per call, after any key action above.
            if (totalLines <= visibleLines) {
                return;
            }
            if (isHeld(131072) || wasPressed(131072)) {
                if (topLine > 0) {
                    topLine--;
                }
            } else if ((isHeld(262144) || wasPressed(262144)) && topLine < totalLines - visibleLines) {
                topLine++;
            }
        }
    }

    /**
     * Carries out an action code taken from screenActions. The loop lets a case replace actionCode and
     * dispatch again with continue: action 1 on an unlisted screen takes the selected row's own
     * action, and action 4 off screen 23 becomes action 2.
     */
    private static void runAction(int actionCode) {
        while (true) {
            switch (actionCode) {
                case 0:
                    return;
                case 1:
                    switch (currentScreen) {
                        case 1:
                            soundChoice = cursorIndex - 1;
                            applySoundSetting();
                            requestMode(20);
                            return;
                        case 18:
                            // In compact mode confirming on page 0 turns to page 1 at group 3
                            // rather than leaving; only page 1, or a non-compact screen, goes on
                            // to screen 19.
                            if (compactMode) {
                                if (compactPage == 0) {
                                    shopGroup = 3;
                                    shopSlot = boughtLevels[shopGroup];
                                    if (shopSlot >= upgradePrices[shopGroup].length) {
                                        shopSlot = upgradePrices[shopGroup].length - 1;
                                    }
                                    compactPage = 1;

                                    return;
                                }
                                switchScreen(19, true);
                                return;
                            }
                            switchScreen(19, true);
                            return;
                        case 19:
                            requestMode(60);
                            return;
                        case 20:
                            awardFlightRewards();
                            return;
                        case 21:
                            requestMode(45);
                            return;
                        case 22:
                            if (tutorialPopups[0] || tutorialPopups[1] || tutorialPopups[2]) {
                                return;
                            }
                            requestMode(65);
                            return;
                        default:
                            // On screen 2 with cursorIndex 3 this becomes screenActions[2][3]. The row
                            // byte must not be 1 here, since that would re-enter this same case
                            // without end.
                            actionCode = screenActions[currentScreen][cursorIndex];
                            continue;
                    }
                case 2:
                    switch (currentScreen) {
                        case 18:
                            // Back on compact page 1 returns to page 0 at group 0 instead of
                            // leaving the screen.
                            if (compactMode && compactPage == 1) {
                                shopGroup = 0;
                                compactPage = 0;
                                shopSlot = boughtLevels[shopGroup];
                                if (shopSlot < upgradePrices[shopGroup].length) {
                                    return;
                                }
                                shopSlot = upgradePrices[shopGroup].length - 1;
                                return;
                            }
                            // Java evaluates arguments left to right, so the screen is popped
                            // before the cursor, matching how setScreen pushed them as a pair;
                            // false stops the return from being pushed again.
                            setScreen(popScreenHistory(screenHistory), popScreenHistory(cursorHistory), false);
                            return;
                        case 19:
                            // Back from 19 drops its own history entry and reopens 18 without
                            // pushing, so the stack depth matches the time 18 was entered. In
                            // compact mode it lands on page 1 at group 3, after setScreen has
                            // reset the group to 0.
                            popScreenHistory(screenHistory);
                            popScreenHistory(cursorHistory);
                            switchScreen(18, false);
                            if (compactMode) {
                                compactPage = 1;
                                shopGroup = 3;
                                shopSlot = boughtLevels[shopGroup];
                                if (shopSlot >= upgradePrices[shopGroup].length) {
                                    shopSlot = upgradePrices[shopGroup].length - 1;
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            setScreen(popScreenHistory(screenHistory), popScreenHistory(cursorHistory), false);
                            return;
                    }
                case 3:
                    // Confirmation on the dialog-kind screens 11 to 14 and 23, each with its own
                    // effect.
                    switch (currentScreen) {
                        case 11:
                            requestMode(100);
                            return;
                        case 12:
                            inFlightMenu = false;
                            requestMode(45);
                            return;
                        case 13:
                            resetState();
                            briefingSeen = false;
                            saveState();
                            switchScreen(2, true);
                            return;
                        case 14:
                            inFlightMenu = false;
                            // Screen 14 clears the count and the goalsMet flags 0 to 4 before the
                            // mode request and initLevel.
                            newGoalCount = 0;
                            for (int i = 0; i <= 4; i++) {
                                if (goalsMet[i]) {
                                    goalsMet[i] = false;
                                }
                            }
                            requestMode(65);
                            initLevel();
                            return;
                        case 23:
                            openLanguageOrSoundScreen();
                            return;
                        default:
                            return;
                    }
                case 4:
                    switch (currentScreen) {
                        case 23:
                            requestMode(100);
                            return;
                        default:
                            // Any other screen treats action 4 as going back.
                            actionCode = 2;
                            continue;
                    }
                case 5:
                    cycleSoundSetting(true);
                    return;
                case 6:
                    toggleVibration();
                    return;
                case 7:
                    if (currentScreen == 15) {
                        switchScreen(16, true);
                        return;
                    } else {
                        switchScreen(3, true);
                        return;
                    }
                case 8:
                    if (currentScreen == 15) {
                        switchScreen(17, true);
                        return;
                    } else {
                        switchScreen(4, true);
                        return;
                    }
                case 9:
                    switchScreen(5, true);
                    return;
                case 10:
                    switchScreen(7, true);
                    return;
                case 11:
                    switchScreen(8, true);
                    return;
                case 12:
                    switchScreen(6, true);
                    return;
                case 13:
                    switchScreen(9, true);
                    return;
                case 14:
                    switchScreen(10, true);
                    return;
                case 15:
                    switchScreen(11, true);
                    return;
                case 16:
                    // When paused, pendingUrl is switched to infoUrl after playback stops.
                    resumeMenuMusic = true;
                    stopIfPlaying();
                    if (hasInfoUrl) {
                        pendingUrl = infoUrl;
                    }
                    return;
                case 17:
                    // Opens pack screen 0 on the row after packIndex, since rows start at 1. With
                    // packIndex -1 this is row 0, which setScreen moves to the first visible row.
                    int packCursor = packIndex + 1;
                    setScreen(0, packCursor, true);
                    return;
                case 18:
                    // Row r of screen 0 stands for pack packNumbers[r - 1]. If history exists and
                    // that pack matches currentPack, it only goes back. Otherwise the loaded block is
                    // released and the new pack is loaded.
                    int packRow = cursorIndex - 1;
                    packIndex = packRow;
                    if (screenHistory[0] == -1 || currentPack != packNumbers[packRow]) {
                        int pass = 0;
                        // Runs once. It clears packTexts, the expandedTexts page and the cache slot for
                        // each index from loadedPack[1] over loadedPack[2] entries, then marks
                        // nothing loaded with -1.
                        while (pass <= 0) {
                            if (loadedPack[0] != -1) {
                                int firstPage = loadedPack[1];
                                short pageCount = loadedPack[2];
                                int j = 0;
                                while (j < pageCount) {
                                    int packPage = firstPage + j;
                                    packTexts[packPage] = null;
                                    int cacheIndex = indexOfTemplate(packPage);
                                    if (cacheIndex > 0) {
                                        expandedTexts[cacheIndex] = null;
                                    }
                                    releaseCacheSlot(findCacheSlot(packPage, false));
                                    j++;
                                }
                                loadedPack[0] = -1;
                            }
                            pass++;
                        }
                        selectPack(packNumbers[packIndex]);
                        loadPack();
                        // With history the change ends by going back through action 2. Without it,
                        // saveFailed opens screen 23 without pushing history, or else the list
                        // opens.
                        if (screenHistory[0] != -1) {
                            runAction(2);
                        } else if (saveFailed) {
                            boolean pushFlag = false;
                            switchScreen(23, pushFlag);
                        } else {
                            openSoundPrompt();
                        }
                        // Saving and updating the frame time happen after every pack reload,
                        // whichever screen was opened.
                        saveState();
                        updateFrameTime();
                        return;
                    }
                    runAction(2);
                    return;
                case 19:
                    switchScreen(12, true);
                    return;
                case 20:
                    // Row 0 sets tutorialPopups[0]. Unless briefingSeen is already true, row 0
                    // requests mode 55 instead of opening screen 18.
                    if (flightCount == 0) {
                        tutorialPopups[0] = true;
                    }
                    if (flightCount != 0 || briefingSeen) {
                        switchScreen(18, true);
                        return;
                    }
                    requestMode(55);
                    return;
                case 21:
                    switchScreen(13, true);
                    // break leaves the switch and reaches the return after it, ending the loop
                    // like the other cases.
                    break;
                case 22:
                    inFlightMenu = false;
                    if (player.mode != 6 && flightPhase == 2) {
                        playSound(32769, -1);
                    }
                    requestMode(65);
                    return;
                case 23:
                    switchScreen(14, true);
                    return;
                default:
                    return;
            }
            return;
        }
    }

    /**
     * Updates the width of the current menu item label.
     */
    private static void updateLabelWidth() {
        if (currentLayout[cursorIndex] == 25) {
            // Rows 25 and 26 show a value after the label, so their width starts with that value
            // text plus ": "; row 26 uses text 46 or 47 depending on vibrationEnabled.
            cursorLabelWidth = measureWidth(getPageData(soundPageId)) + measureWidth(encodeText(": "));
        } else if (currentLayout[cursorIndex] == 26) {
            cursorLabelWidth = measureWidth(getPageData(vibrationEnabled ? 46 : 47)) + measureWidth(encodeText(": "));
        } else {
            cursorLabelWidth = 0;
        }

        // On screen 0 the width is the pack name from packNames through packNumbers and replaces any
        // earlier value; elsewhere the row's own text width is added.
        if (currentScreen == 0) {
            cursorLabelWidth = measureWidth(packNames[packNumbers[cursorIndex - 1]]);
        } else {
            cursorLabelWidth += measureWidth(getPageData(currentLayout[cursorIndex]));
        }
    }

    /**
     * List screens (kind 0) start the cursor on row 1, the first after the header; all other kinds
     * start on 0.
     */
    private static void switchScreen(int screenId, boolean pushHistory) {
        if (getScreenKind(screenId) == 0) {
            setScreen(screenId, 1, pushHistory);
        } else {
            setScreen(screenId, 0, pushHistory);
        }
    }

    /**
     * Switches to screen screenId in three passes. First comes per-kind setup for the target, while
     * currentScreen still names the old screen. Then the optional history push and the new screen,
     * cursor and layout. Last, kind-based sizing. hiddenFooters is always cleared first, and kinds 5 and
     * 8 set bits again; every call ends by requesting mode 50.
     */
    private static void setScreen(int screenId, int newCursor, boolean pushHistory) {
        int head;
        hiddenFooters = 0;
        switch (getScreenKind(screenId)) {
            case 0:
                selectFontDefaultStyle(0);
                switch (screenId) {
                    case 0:
                        // Screen 0's layout is built once from packNumbers: header 77, one row per
                        // pack with action 18, then two key entries. Three packs give length 6
                        // with rows 1 to 3.
                        if (screenLayouts[0].length == 0) {
                            int packCount = packNumbers.length;
                            screenLayouts[0] = new int[packCount + 1 + 2];
                            screenLayouts[0][0] = 77;
                            screenActions[0] = new byte[packCount + 1 + 2];
                            screenActions[0][0] = 0;
                            screenLayouts[0][packCount + 1] = 23;
                            screenActions[0][packCount + 1] = 18;
                            for (int idx = 0; idx < packCount; idx++) {
                                screenLayouts[0][idx + 1] = 77;
                                screenActions[0][idx + 1] = 18;
                            }
                        }
                        // The last entry is refreshed on every entry. With no previous screen its
                        // action is 0, which does nothing, and its text is 77; otherwise action 2
                        // goes back with text 24.
                        screenActions[0][screenActions[0].length - 1] = (byte) ((screenHistory[0] == -1) ? 0 : 2);
                        screenLayouts[0][screenActions[0].length - 1] = (screenHistory[0] == -1) ? 77 : 24;
                        break;
                    case 2:
                        // Row 4 of screen 2 can be selected only while hasInfoUrl.
                        if (hasInfoUrl) {
                            screenLayouts[2][4] &= ~ROW_INACT;
                            break;
                        } else {
                            screenLayouts[2][4] |= ROW_INACT;
                            break;
                        }
                }
                break;
            case 3:
                selectFontDefaultStyle(0);
                fontSheet.prepareFrame(0);
                break;
            case 1:
                selectFontDefaultStyle(1);
                fontSheet.prepareFrame(0);
                // Runs before cursorIndex and currentLayout change, so helpTitlePage takes the entry
                // under the cursor of the screen being left.
                helpTitlePage = currentLayout[cursorIndex];
                break;
            case 4:
                selectFontDefaultStyle(1);
                fontSheet.prepareFrame(0);
                shopGroup = 0;
                shopSlot = 0;
                refreshShopLevels();
                break;
            case 5:
                selectFontDefaultStyle(1);
                // Same lock rule as handleInput uses on screen 19, applied on entry so the flag is
                // correct before any key.
                if (achievementStates[selectedDifficulty] == -1) {
                    hiddenFooters |= 0x02;
                } else {
                    hiddenFooters &= ~0x02;
                }
                break;
            case 8:
                hiddenFooters |= 0x03;
        }
        // Screen and cursor are pushed as a pair onto screenHistory and cursorHistory, so action 2 can
        // pop both.
        if (pushHistory) {
            pushScreenHistory(currentScreen, screenHistory);
        }
        currentScreen = screenId;
        if (pushHistory) {
            pushScreenHistory(cursorIndex, cursorHistory);
        }
        cursorIndex = newCursor;
        currentLayout = screenLayouts[currentScreen];

        switch (getScreenKind(currentScreen)) {
            case 0:
                int rowsThenHeight = 0;
                firstVisible = -1;

                // Counts the selectable rows into itemCount and remembers the first one for
                // placing the cursor.
                for (int j1 = 1; j1 <= currentLayout.length - 3; j1++) {
                    if ((currentLayout[j1] & ROW_INACT) == 0) {
                        if (firstVisible == -1) {
                            firstVisible = j1;
                        }
                        rowsThenHeight++;
                    }
                }
                itemCount = rowsThenHeight;
                selectFontDefaultStyle(0);
                rowsThenHeight = contentHeight();

                // A header other than 77 wraps at 176 minus both side margins plus 5 each. Its
                // line count times font0LineHeight is taken from the free height; without a sidebar,
                // sprites[5].frameHeights[1] is first added back.
                if ((head = currentLayout[0]) != 77 && getScreenKind(currentScreen) != 3) {
                    if (!inFlightMenu) {
                        rowsThenHeight += sprites[5].frameHeights[1];
                    }
                    headerTextHeight = countLines(head, 176 - (5 + sprites[1].frameWidths[6]) - (5 + sprites[1].frameWidths[7])) * font0LineHeight;
                    rowsThenHeight -= headerTextHeight;
                }
                // Rows of height font0LineHeight with 4 units between: 100 units with rows of 16 gives
                // (100 + 4) / 20 = 5.
                rowsThatFit = (rowsThenHeight + 4) / (font0LineHeight + 4);
                // When not every row fits, room for one or two spans of sprites[2].frameHeights[6] + 1
                // is taken off first. Only one span is taken when there is no header and no
                // sidebar, and the count stays at least 1.
                if (itemCount > rowsThatFit) {
                    rowsThatFit = (rowsThenHeight - ((head == 77 && !inFlightMenu) ? sprites[2].frameHeights[6] + 1 : 2 * (sprites[2].frameHeights[6] + 1)) + 4) / (font0LineHeight + 4);
                    if (rowsThatFit <= 0) {
                        rowsThatFit = 1;
                    }
                }
                visibleRows = (itemCount > rowsThatFit) ? rowsThatFit : itemCount;
                // Keeps the cursor off the header and off inactive rows that come before the first
                // selectable one.
                if (cursorIndex < firstVisible) {
                    cursorIndex = firstVisible;
                    break;
                }
                break;
            case 1:
                buildRowMap(currentLayout[1], 176 - (5 + sprites[1].frameWidths[6]) - (5 + sprites[1].frameWidths[7]));
                break;
            case 3:
                buildRowMap(currentLayout[0], 176 - (5 + sprites[1].frameWidths[6]) - (5 + sprites[1].frameWidths[7]));
                break;
            case 4:
                // If the shop row is wider than the space left, screen 18 uses compact mode with 3
                // rows and resets to page 0 only when first entering compact mode; otherwise it
                // shows 6 rows.
                if (4 * sprites[8].frameHeights[3] + 2 * sprites[8].frameHeights[0] + 2 * font2LineHeight > 208 - ((sprites[2].frameHeights[0] + sprites[1].frameHeights[15]) - 1) - 8 - (sprites[8].frameHeights[10] + sprites[8].frameHeights[37]) - font2LineHeight) {
                    if (!compactMode) {
                        compactMode = true;
                        compactPage = 0;
                    }
                    visibleRows = 3;
                    break;
                } else {
                    visibleRows = 6;
                    compactMode = false;
                    break;
                }
        }
        switch (getScreenKind(currentScreen)) {
            case 0:
                rowAnchor = 1;
                updateLabelWidth();
                break;
            case 1:
                rowAnchor = 4;
                break;
            case 3:
                rowAnchor = 1;
                break;
        }
        requestMode(50);
        // Screen 2 also starts sound 0x8000 after the mode request.
        if (currentScreen == 2) {
            playSound(0x8000, -1);
        }
    }

    /**
     * Returns the layout kind used by the given screen.
     **/
    private static int getScreenKind(int screenId) {
        // The parameter is a screen id, not one of the gameMode values. Screens 0 to 4 and
        // 15 to 17 fall through to kind 0; screens 18 to 22 map one-to-one onto kinds 4 to 8.
        if ((screenId >= 5) && (screenId <= 10)) {
            return 1;
        }

        if ((screenId == 11) || (screenId == 12) || (screenId == 13) || (screenId == 14) || (screenId == 23)) {
            return 3;
        }

        if (screenId == 18) {
            return 4;
        }
        if (screenId == 19) {
            return 5;
        }
        if (screenId == 20) {
            return 6;
        }
        if (screenId == 21) {
            return 7;
        }
        if (screenId == 22) {
            return 8;
        }
        return 0;
    }

    /**
     * push history value to array, shift the old value 1 step
     */
    private static void pushScreenHistory(int pushedValue, int[] historyStack) {
        // Shifts from the end toward index 0, so each entry is copied before it is overwritten;
        // the last entry is dropped when full. [5, 2, -1] pushed with 7 gives [7, 5, 2].
        int i = historyStack.length - 1;
        while (i > 0) {
            historyStack[i] = historyStack[i - 1];
            i--;
        }
        historyStack[0] = pushedValue;
    }

    /**
     * pop history value from array and shift the array value left 1 step;
     * a negative popped value yields 2
     */
    private static int popScreenHistory(int[] historyStack) {
        // The last entry stays in place after the shift, so popping [7, 5, 2] returns 7 and leaves
        // [5, 2, 2].
        int poppedValue = historyStack[0];
        int i = 0;
        while (i < historyStack.length - 1) {
            historyStack[i] = historyStack[i + 1];
            i++;
        }
        // Since -1 marks an empty history at screenHistory[0], going back with no history yields 2
        // rather than an invalid index.
        if (poppedValue < 0) {
            poppedValue = 2;
        }
        return poppedValue;
    }
	/*
	 * Draws a fixed 176x208 menu and text interface from static state shared by every method.
	 * paintScreen picks a layout from getScreenKind(currentScreen), then combines paintFrame,
	 * backdrop, overlay, scroll bar or HUD. paintItems centres a window of at most visibleRows entries from
	 * currentLayout around cursorIndex and records upArrowY and listBottom, which paintPageArrows
	 * later reads. buildRowMap must run before paintList or paintRow, because it fills rowMap with
	 * one (page, line) pair per wrapped line and sets totalLines and visibleLines. awardFlightRewards moves
	 * goalsMet entries into the unlocked groups, adds to playerMoney, recomputes each group's state and
	 * then picks the next screen.
	 */


    private static void awardFlightRewards()
    {
        // Integer division truncates; for example (30 + 20) * 3 / 10 gives 15.
        int boost = (flightDistance + bestHeight) *
            getScoreMultiplier() / 10;
        playerMoney += boost;
        // The group for selectedDifficulty has five entries only when it is 4, matching the layout of
        // unlocked.
        int groupSize = selectedDifficulty == 4
            ? 5 : 4;
        for (int i = 0; i < groupSize; i++)
        {
            // A newly checked entry that is not yet unlocked becomes unlocked and adds its cost.
            // Every other entry, including one already unlocked, has its goalsMet flag cleared.
            if (goalsMet[i] && goalsMet[i] != unlocked[(selectedDifficulty << 2) +
                    i])
            {
                unlocked[(selectedDifficulty << 2) +
                    i] = true;
                newGoalCount++;
                playerMoney += goalRewards[selectedDifficulty];
            } else goalsMet[i] = false;
        }
        // Caps the budget at 99999 after both the streak boost and the goalRewards are added.
        if (playerMoney > 99999)
        {
            playerMoney = 99999;
        }
        // Counts unlocked entries across groups in order, so each threshold below sees only the
        // groups before it. A group already in state 1 adds its full size without being scanned
        // again.
        int done = 0;
        for (int i = 0; i < 5; i++)
        {
            int progress = 0;
            if (achievementStates[i] == 1)
            {
                done += (i == 4
                    ? 5 : 4);
                continue;
            }
            // Group 0 has no threshold. Groups 1 to 4 are set to 0 once at least 2, 6, 10 or 16
            // entries are unlocked in earlier groups; for example, a fully unlocked group 0 gives
            // done = 4, which meets the threshold for group 1.
            switch (i)
            {
                case 1:
                    if (done >= 2)
                    {
                        achievementStates[i] = 0;
                    }
                    break;
                case 2:
                    if (done >= 6)
                    {
                        achievementStates[i] = 0;
                    }
                    break;
                case 3:
                    if (done >= 10)
                    {
                        achievementStates[i] = 0;
                    }
                    break;
                case 4:
                    if (done >= 16)
                    {
                        achievementStates[i] = 0;
                    }
                    break;
            }
            // Counts this group's unlocked entries into both the running total and this group's
            // progress. A complete group is then set to state 1.
            for (int j = 0; j < (i == 4
                    ? 5 : 4); j++)
            {
                if (unlocked[(i << 2) +
                        j])
                {
                    done++;
                    progress++;
                }
            }
            if (progress == (i == 4
                    ? 5 : 4))
            {
                achievementStates[i] = 1;
            }
        }
        // While endingReached, the counters and states are updated but the screen stays as it is.
        if (endingReached)
        {
            return;
        }
        // newGoalCount is only ever incremented in this method.
        if (newGoalCount > 0)
        {
            switchScreen(21, true);
            playSound(8200, 1);
        } else {
            requestMode(45);
        }
    }

    private static int contentHeight()
    {
        // Gives the height left between the header band (6 + sprites[1].sizes[4]) and the footer
        // band (sprites[2].sizes[0] + sprites[1].sizes[5] - 2). Without a sidebar, the heights of
        // sprites[7] and sprites[5] are also taken off. For example, 208 - 26 - 24 gives 158.
        int contentH = !inFlightMenu
            ? 208 - (6 + sprites[1].frameHeights[4] +
                sprites[7].frameHeights[0] + sprites[5].frameHeights[1]) -
                (sprites[2].frameHeights[0] +
                sprites[1].frameHeights[5] - 2)
            : 208 - (6 + sprites[1].frameHeights[4]) -
                (sprites[2].frameHeights[0] +
                sprites[1].frameHeights[5] - 2);
        return contentH;
    }

    private static void paintScreen(Graphics g)
    {
        try
        {
            // The clip is reset first because earlier drawing may have narrowed it.
            g.setClip(0, 0, 176, 208);
            switch (getScreenKind(currentScreen))
            {
                case 0:
                case 3:
                    // sprites[5] is drawn before paintFrame so the frame sits over it. sprites[7]
                    // is drawn after the frame, at the bottom of the header, centred at x 88.
                    if (!inFlightMenu)
                    {
                        if (sprites[5] != null)
                        {
                            sprites[5].drawFrameParts(g, 0, 88, 6 + sprites[1].frameHeights[4]
                                + sprites[7].frameHeights[0], 0);
                        }
                        paintFrame(g);
                        g.setClip(0, 0, 176, 208);
                        if (sprites[7] != null)
                        {
                            sprites[7].drawFrameParts(g, 0, 88, 6 + sprites[1].frameHeights[4], 0);
                            break;
                        }
                    }
                    else
                    {
                        drawScene(g);
                        drawHills(g);
                        paintFrame(g);
                        return;
                    }
                    break;
                case 1:
                    if (!inFlightMenu)
                    {
                        if (sprites[5] != null)
                        {
                            sprites[5].drawFrameParts(g, 0, 88, 6 + sprites[1].frameHeights[4]
                                + sprites[7].frameHeights[0], 0);
                        }
                        paintFrame(g);
                        return;
                    }
                    drawScene(g);
                    drawHills(g);
                    paintFrame(g);
                    return;
                // Unhandled kinds only clear the screen to grey; kinds 4 and 5 draw nothing here.
                default:
                    g.setColor(0x999999);
                    g.fillRect(0, 0, 176, 208);
                    return;
                case 4:
                case 5:
                    return;
                case 6:
                case 7:
                    drawScene(g);
                    drawPlayers(g);
                    drawHills(g);
                    return;
                case 8:
                    drawLaunchScene(g, false);
                    return;
            }
        }
        catch (Exception e)
        {
        }
    }

    private static void paintCursorArrows(Graphics g, int cursorY)
    {
        // Moves the arrows down half a text height so they line up with the middle of the row at
        // cursorY.
        cursorY += font0LineHeight / 2;
        g.setClip(0, 0, 176, 208);
        // The arrows sit at the inner left and inner right edges of the frame, 5 pixels plus the
        // side margins.
        int leftCol = 5 + sprites[1].frameWidths[6];
        int rightCol = 176 - (5 + sprites[1].frameWidths[7]);
        sprites[2].drawFrameParts(g, 3, leftCol, cursorY, 0);
        sprites[2].drawFrameParts(g, 4, rightCol, cursorY, 0);
    }

    private static void paintPageArrows(Graphics g)
    {
        int x = 0;
        g.setClip(0, 0, 176, 208);
        switch (getScreenKind(currentScreen))
        {
            case 0:
                // Kind 0 shows arrows only when there are more entries than rows. x is the centre
                // of the inner width.
                if (rowsThatFit >= itemCount)
                {
                    break;
                }
                x = 5 + sprites[1].frameWidths[6] + (176 - (5 + sprites[1].frameWidths[6]) - (5 +
                    sprites[1].frameWidths[7])) / 2;
                int upY = upArrowY;
                // Neither arrow is shown at the ends of the list: the up arrow needs cursorIndex
                // above 1, and the down arrow needs it below itemCount.
                if (cursorIndex > 1)
                {
                    sprites[2].drawFrameParts(g, 5, x, upY, 0);
                }
                int downY = listBottom + sprites[2].frameHeights[6];
                if (cursorIndex < itemCount)
                {
                    sprites[2].drawFrameParts(g, 6, x, downY, 0);
                }
                break;
            case 1:
                if (currentLayout == screenLayouts[7])
                {
                    x = 5 + sprites[1].frameWidths[6] + (176 - (5 + sprites[1].frameWidths[6]) - (5 +
                        sprites[1].frameWidths[7])) / 2;
                    // upY and downY share the scope of the switch block, so case 1 can assign them
                    // even though they are declared in case 0.
                    upY = 6 + sprites[1].frameHeights[4] + 2 * font0LineHeight +
                        sprites[2].frameHeights[6];
                    if (helpScrollY > 0)
                    {
                        sprites[2].drawFrameParts(g, 5, x, upY, 0);
                    }
                    downY = 208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2);
                    if (helpScrollY < scrollMax)
                    {
                        sprites[2].drawFrameParts(g, 6, x, downY, 0);
                    }
                    break;
                }
                // Line scrolling is used here: arrows appear only if the total line count exceeds
                // the visible lines, and depend on whether topLine can still move.
                if (totalLines > visibleLines)
                {
                    x = 5 + sprites[1].frameWidths[6] + (176 - (5 + sprites[1].frameWidths[6]) - (5 +
                        sprites[1].frameWidths[7])) / 2;
                    upY = 6 + sprites[1].frameHeights[4] + 2 * font0LineHeight +
                        sprites[2].frameHeights[6];
                    if (topLine > 0)
                    {
                        sprites[2].drawFrameParts(g, 5, x, upY, 0);
                    }
                    downY = 208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2);
                    if (topLine < totalLines -
                            visibleLines)
                    {
                        sprites[2].drawFrameParts(g, 6, x, downY, 0);
                    }
                }
                break;
        }
    }

    private static void buildRowMap(int firstPage, int lineWidth)
    {
        // pageIds is the same array as rowMapPages, so slot 0 is replaced by firstPage before
        // the lines are counted.
        rowMapPages[0] = firstPage;
        int pageIds[] = rowMapPages;
        // The text sequence chosen here is the one countLines measures with, so it must be
        // selected before counting.
        if (getScreenKind(currentScreen) == 3)
        {
            selectFontDefaultStyle(0);
        } else {
            selectFontDefaultStyle(1);
        }
        if (currentLayout != screenLayouts[7])
        {
            topLine = 0;
            totalLines = 0;
            for (int i = 0; i < pageIds.length; i++)
            {
                int lines;
                // A page that wraps to zero lines still takes one row, so every page keeps a
                // place. For example, pages with 3 lines and 0 lines fill rows 0 to 3, and
                // totalLines becomes 4.
                if ((lines = countLines(pageIds[i],
                                lineWidth)) == 0)
                {
                    lines = 1;
                }
                for (int j = 0; j < lines; j++)
                {
                    rowMap[totalLines + j][0] = pageIds[i];
                    rowMap[totalLines + j][1] = j;
                }
                totalLines += lines;
            }
        } else {
            // The available height is rounded down to a whole number of font1LineHeight lines; for
            // example, 150 with font1LineHeight 12 gives 144.
            int viewHeight = (208 - (6 + sprites[1].frameHeights[4] + 2 * font0LineHeight) -
                (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2)) /
                fontLineHeight * fontLineHeight;
            buildLayout(helpLayout, sprites[4], 176 - (5 +
                sprites[1].frameWidths[6]) - (5 + sprites[1].frameWidths[7]), viewHeight);
            // If scrollMax is positive after the first build, the layout is built again with room
            // taken off for the two arrows.
            if (scrollMax > 0)
            {
                buildLayout(helpLayout, sprites[4], 176 - (5 +
                    sprites[1].frameWidths[6]) - (5 + sprites[1].frameWidths[7]), (viewHeight - 2 * sprites[2].frameHeights[6]) /
                    fontLineHeight * fontLineHeight);
            }
            return;
        }
        // Kind 3 shows every line, with no limit on height.
        if (getScreenKind(currentScreen) == 3)
        {
            visibleLines = totalLines;
            return;
        }
        fittingLines = (208 - (6 + sprites[1].frameHeights[4] + 2 * font0LineHeight) -
            (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2)) /
            fontLineHeight;
        // When the lines overflow, the fit is worked out again without the space for two arrows,
        // so fewer lines are shown.
        if (totalLines > fittingLines)
        {
            fittingLines = (208 - (6 + sprites[1].frameHeights[4] + 2 * font0LineHeight) -
                (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2) - 2 *
                sprites[2].frameHeights[6]) / fontLineHeight;
        }
        visibleLines = (totalLines > fittingLines)
            ? fittingLines
            : totalLines;
    }

    private static void paintRow(Graphics g, int x, int y, int boxWidth, int maxLines)
    {
        g.setClip(0, 0, 176, 208);
        if (rowMap[topLine][0] != -100)
        {
            // Draws at most maxLines * font1LineHeight pixels, starting at line rowMap[topLine][1]
            // of that row's page, with rowAnchor as the anchor.
            drawPageWrapped(g, rowMap[topLine][0], x, y,
                boxWidth, maxLines * fontLineHeight, rowMap[topLine][1],
                rowAnchor);
        }
    }

    private static void paintList(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        int x = 5 + sprites[1].frameWidths[6];
        int y = 6 + sprites[1].frameHeights[4] + font0LineHeight;
        selectFontDefaultStyle(0);
        fontSheet.prepareFrame(1);
        // The title page helpTitlePage is drawn centred at x 88 in sequence 0 with mode 1. Sequence 1
        // and mode 0 are then restored for the body text.
        drawPageText(g, helpTitlePage, 88, y, 3);
        selectFontDefaultStyle(1);
        fontSheet.prepareFrame(0);
        // bodyTop is the top of the body: the bottom of the header plus two text heights.
        int bodyTop = 6 + sprites[1].frameHeights[4] + 2 * font0LineHeight;
        int startY;
        if (currentLayout != screenLayouts[7])
        {
            int listHeight = visibleLines * font1LineHeight;
            int listTop = bodyTop;
            if (currentLayout == screenLayouts[7])
            {
                if (scrollMax > 0)
                {
                    listTop += sprites[2].frameHeights[6];
                }
            } else {
                if (totalLines > visibleLines)
                {
                    listTop += sprites[2].frameHeights[6];
                }
            }
            // Centres the visible lines in the space left, shifting them down one arrow height
            // when they overflow. For example, 144 of space and a list 120 high gives an extra 12.
            listTop += (((totalLines > visibleLines)
                ? (208 - (6 + sprites[1].frameHeights[4] + 2 * font0LineHeight) - (sprites[2].frameHeights[0] +
                    sprites[1].frameHeights[5] - 2) - 2 * sprites[2].frameHeights[6])
                : (208 - (6 + sprites[1].frameHeights[4] + 2 * font0LineHeight) - (sprites[2].frameHeights[0] +
                    sprites[1].frameHeights[5] - 2))) - listHeight) / 2;
            startY = listTop;
        } else {
            int freeHeight = 208 - (6 + sprites[1].frameHeights[4] + 2 * font0LineHeight) - (sprites[2].frameHeights[0] +
                sprites[1].frameHeights[5] - 2);
            if (scrollMax > 0)
            {
                freeHeight -= 2 * sprites[2].frameHeights[6];
                bodyTop += sprites[2].frameHeights[6];
            }
            // Layout 7 centres its helpViewHeight-high viewport in the space left after the arrows.
            startY = bodyTop + (freeHeight - helpViewHeight) / 2;
        }
        if (currentLayout == screenLayouts[7])
        {
            int i = 0;
            // Skips entries whose y is above the scroll position, then draws entries until one
            // lies helpViewHeight or more below it.
            for (; i < entryCount; i++)
            {
                if (entryBottom[i] < helpScrollY)
                {
                    continue;
                }
                break;
            }
            short pageData[] = null;
            int lastPage = -1;
            for (; i < entryCount; i++)
            {
                if (entryTop[i] - helpScrollY >= helpViewHeight)
                {
                    break;
                }
                // Each entry is clipped to the viewport so partly visible entries are cut at its
                // edges.
                g.setClip(x, startY, helpViewWidth, helpViewHeight);
                if (entryLine[i] == -1)
                {
                    iconSheet.drawFrameParts(g, entryIndex[i], x + entryX[i],
                        startY + entryBottom[i] - helpScrollY, 0);
                } else {
                    // Page data is fetched again only when the page id changes between consecutive
                    // text entries.
                    if (lastPage != entryPage[i])
                    {
                        pageData = getPageData(lastPage = entryPage[i]);
                    }
                    drawTextLines(g, pageData, x + entryX[i],
                        startY + entryBottom[i] - helpScrollY, entryLine[i],
                        entryIndex[i], 36);
                }
            }
        } else {
            paintRow(g, x, startY, 176 - (5 + sprites[1].frameWidths[6]) - (5 +
                sprites[1].frameWidths[7]), visibleLines);
        }
    }

    private static void paintFooter(Graphics g, int hpos, int id)
    {
        // Footer id 77, and screens 20 and 21, get no footer graphic.
        if (id == 77)
        {
            return;
        }
        if (currentScreen == 20 || currentScreen == 21)
        {
            return;
        }
        g.setClip(0, 0, 176, 208);
        // Gives x = 0 for hpos = 0, 87 for hpos = 1 and 175 for hpos = 2. Only hpos = 0 uses
        // frame 1, or frame 7 on kinds 4 and 5; other values use frame 0.
        int x = hpos * 175 >> 1;
        if (sprites[2] != null)
        {
            int frameNo = 0;
            if (hpos == 0)
            {
                if (getScreenKind(currentScreen) ==
                    4 || getScreenKind(currentScreen) == 5)
                {
                    frameNo = 7;
                } else {
                    frameNo = 1;
                }
            }
            sprites[2].drawFrameParts(g, frameNo, x, 208, 0);
        }
    }

    private static void paintItems(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        selectFontDefaultStyle(0);
        // Layouts with three elements or fewer have no listable entries.
        if (screenLayouts[currentScreen].length <= 3)
        {
            return;
        }
        // rowAnchor is the anchor value (4 is LEFT and 1 is HCENTER in MIDP Graphics), so the x
        // used by the entries is the inner left edge or the inner centre.
        if (rowAnchor == 4)
        {
            rowX = 5 + sprites[1].frameWidths[6];
        } else if (rowAnchor == 1)
        {
            rowX = 5 + sprites[1].frameWidths[6] +
                (176 - (5 + sprites[1].frameWidths[6]) - (5 + sprites[1].frameWidths[7]) >>
                1);
        }
        int id = currentLayout[0];
        // Height of a full window of rows with the last gap removed; for example, 5 * (12 + 4) - 4
        // gives 76.
        int windowHeight = rowsThatFit * (font0LineHeight + 4) - 4;
        int spaceHeight = contentHeight();
        int listAreaTop;
        if (!inFlightMenu)
        {
            // id 77 means no header page, so headerTextHeight is zeroed below and the list starts right
            // under the top decoration.
            if (id != 77)
            {
                listAreaTop = 6 + sprites[1].frameHeights[4] + sprites[7].frameHeights[0] + sprites[5].frameHeights[1]
                    - sprites[5].frameHeights[1];
            } else {
                listAreaTop = 6 + sprites[1].frameHeights[4] + sprites[7].frameHeights[0] + sprites[5].frameHeights[1];
            }
        } else {
            listAreaTop = 6 + sprites[1].frameHeights[4];
        }
        listStartY = listAreaTop;
        if (id != 77)
        {
            if (!inFlightMenu)
            {
                // Inside this branch id is never 77, so the arrow allowance is always 2 * (arrow
                // height + 1) when the list scrolls. Halving availHalf again places the header
                // text a quarter of the free space down.
                int availHalf = (spaceHeight + sprites[5].frameHeights[1] -
                    (itemCount > visibleRows
                        ? (id == 77 && (id != 77 || !inFlightMenu)
                            ? (sprites[2].frameHeights[6] + 1)
                            : 2 * (sprites[2].frameHeights[6] + 1))
                        : 0) - windowHeight - headerTextHeight) / 2;
                listStartY += availHalf / 2;
            } else {
                int availHalf = (spaceHeight -
                    (itemCount > visibleRows
                        ? (id == 77 && (id != 77 || !inFlightMenu)
                            ? (sprites[2].frameHeights[6] + 1)
                            : 2 * (sprites[2].frameHeights[6] + 1))
                        : 0) - windowHeight - headerTextHeight) / 2;
                listStartY += availHalf / 2;
            }
        } else {
            headerTextHeight = 0;
        }
        if (id != 77)
        {
            selectFontDefaultStyle(0);
            fontSheet.prepareFrame(0);
            // Anchor 17 is TOP | HCENTER in MIDP Graphics.
            drawPageWrapped(g, id, 5 + sprites[1].frameWidths[6],
                listStartY, 176 - (5 + sprites[1].frameWidths[6]) - (5 +
                sprites[1].frameWidths[7]), 208, 0, 17);
        }
        int y;
        if (!inFlightMenu)
        {
            // Centres the list in what is left below the header text. upArrowY just above it
            // becomes the up arrow position.
            y = listStartY + headerTextHeight +
                (spaceHeight + (id != 77
                    ? sprites[5].frameHeights[1]
                    : 0) -
                    (itemCount > visibleRows && id == 77
                        ? sprites[2].frameHeights[6]
                        : 0) -
                    windowHeight -
                    (listStartY - listAreaTop) - headerTextHeight) / 2;
        } else {
            y = listStartY + headerTextHeight +
                (spaceHeight - windowHeight - (listStartY - listAreaTop) -
                headerTextHeight) / 2;
        }
        upArrowY = y - 1;
        firstDrawnEntry = 1;
        if (itemCount > visibleRows)
        {
            // buffer keeps the listed indices up to and including the cursor, newest first, so
            // buffer[k] is k entries before the cursor.
            int above = visibleRows >> 1;
            int buffer[] = new int[visibleRows];
            int upToCursor = 0;
            int afterCursor = 0;
            for (int i = firstVisible; i < currentLayout.length -
                    2; i++)
            {
                // entries flagged with ROW_INACT are not listed
                if ((currentLayout[i] & ROW_INACT) ==
                        0)
                {
                    if (i <= cursorIndex)
                    {
                        upToCursor++;
                        for (int j = buffer.length -
                                1; j > 0; j--)
                        {
                            buffer[j] = buffer[j - 1];
                        }
                        buffer[0] = i;
                    } else {
                        afterCursor++;
                    }
                    if (firstVisible == -1)
                    {
                        firstVisible = i;
                    }
                }
            }
            // With enough entries after the cursor, the window starts `above` entries before it
            // (or at the earliest one), which keeps the cursor near the middle. Otherwise it
            // starts early enough for the last entry to fill the bottom row. For example, with
            // visibleRows 5 and one entry after the cursor, it starts at buffer[3].
            if (afterCursor >= visibleRows - above -
                    1)
            {
                if (upToCursor > above)
                {
                    firstDrawnEntry = buffer[above];
                } else {
                    firstDrawnEntry = buffer[upToCursor - 1];
                }
            } else {
                firstDrawnEntry = buffer[visibleRows - afterCursor -
                    1];
            }
        } else {
            firstDrawnEntry = firstVisible;
        }
        byte count = 0;
        for (int i = firstDrawnEntry; i < currentLayout.length -
                2 && count < visibleRows; i++)
        {
            if ((currentLayout[i] & ROW_INACT) ==
                    0)
            {
                count++;
                int rowTextX = rowX;
                // Only the entry at cursorIndex is drawn in mode 1, which is the highlight.
                if (i == cursorIndex)
                {
                    fontSheet.prepareFrame(1);
                } else {
                    fontSheet.prepareFrame(0);
                }
                // Entries 25 and 26 draw a label, ": " and a value, with side arrows when
                // selected. Entry 26 shows page 46 or 47 depending on vibrationEnabled.
                if (currentLayout[i] == 25)
                {
                    drawText(g, getPageText(currentLayout[i]) + ": " +
                        getPageText(soundPageId), rowTextX, y,
                        rowAnchor);
                    if (i == cursorIndex)
                    {
                        paintCursorArrows(g, y);
                    }
                } else if (currentLayout[i] == 26)
                {
                    drawText(g, getPageText(currentLayout[i]) + ": " +
                        getPageText(vibrationEnabled ? 46 : 47), rowTextX, y,
                        rowAnchor);
                    if (i == cursorIndex)
                    {
                        paintCursorArrows(g, y);
                    }
                } else if (currentScreen == 0 && currentLayout[i] == 77)
                {
                    drawTextBlock(g, packNames[packNumbers[i - 1]], rowTextX, y,
                        rowAnchor);
                } else {
                    drawPageText(g, currentLayout[i], rowTextX, y,
                        rowAnchor);
                }
                y += font0LineHeight + 4;
            }
        }
        // Takes back the last row gap and adds one pixel, giving the y that paintPageArrows uses
        // for the down arrow.
        y -= 4;
        y++;
        listBottom = y;
    }

    private static void paintFrame(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // Fills the header band, both side strips and the footer band with one solid colour before
        // the border tiles are drawn over them.
        int c = 868207;
        g.setColor(c);
        g.fillRect(0, 0, 176, 6 + sprites[1].frameHeights[4]);
        g.fillRect(0, 6 + sprites[1].frameHeights[4], 5 + sprites[1].frameWidths[6], 208 - (sprites[2].frameHeights[0] +
            sprites[1].frameHeights[5] - 2));
        g.fillRect(176 - (5 + sprites[1].frameWidths[7]), 6 +
            sprites[1].frameHeights[4], 5 + sprites[1].frameWidths[7], 208 - (sprites[2].frameHeights[0] +
            sprites[1].frameHeights[5] - 2));
        fillBand(g, c, 0, 208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2),
            sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2);
        Animation bg = sprites[1];
        // The margin terms cancel, so startX is 5 and startY is 6.
        int startX = 5 + sprites[1].frameWidths[6] - sprites[1].frameWidths[6];
        int endX = 176 - (5 + sprites[1].frameWidths[7]);
        int startY = 6 + sprites[1].frameHeights[4] - sprites[1].frameHeights[4];
        int endY = 208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2);
        // Each edge is tiled under its own clip, so the last tile cannot run past the opposite
        // corner. Anchor 20 is TOP | LEFT.
        g.setClip(startX +
            sprites[1].frameWidths[0], startY, endX - (startX +
            sprites[1].frameWidths[0]), sprites[1].frameHeights[4]);
        // Tiles frame 4 along the top edge, stepping by margins[4], starting margins[0] to the
        // right of startX.
        for (int x = startX + sprites[1].frameWidths[0];
                x < endX; x += sprites[1].frameWidths[4])
        {
            bg.drawFrameParts(g, 4, x, startY, 20);
        }
        g.setClip(startX + sprites[1].frameWidths[2],
            endY, endX - (startX + sprites[1].frameWidths[2]),
            sprites[1].frameHeights[5]);
        // Tiles frame 5 along the bottom edge at endY, stepping by margins[5].
        for (int x = startX + sprites[1].frameWidths[2];
                x < endX; x += sprites[1].frameWidths[5])
        {
            bg.drawFrameParts(g, 5, x, endY, 20);
        }
        g.setClip(startX, startY + sprites[1].frameHeights[0],
            sprites[1].frameWidths[6], endY - (startY +
            sprites[1].frameHeights[0]));
        // Tiles frames 6 and 7 down the left and right edges, stepping by sizes[6] and sizes[7].
        for (int y = startY + sprites[1].frameHeights[0]; y <
            endY; y += sprites[1].frameHeights[6])
        {
            bg.drawFrameParts(g, 6, startX, y, 20);
        }
        g.setClip(endX, startY + sprites[1].frameHeights[1],
            sprites[1].frameWidths[7], endY - (startY +
            sprites[1].frameHeights[0]));
        for (int y = startY + sprites[1].frameHeights[1]; y <
            endY; y += sprites[1].frameHeights[7])
        {
            bg.drawFrameParts(g, 7, endX, y, 20);
        }
        // Corners are drawn last, with the full clip, so they cover the ends of the edge tiles.
        g.setClip(0, 0, 176, 208);
        bg.drawFrameParts(g, 0, startX, startY, 20);
        bg.drawFrameParts(g, 2, startX, endY, 20);
        bg.drawFrameParts(g, 1, endX, startY, 20);
        bg.drawFrameParts(g, 3, endX, endY, 20);
    }
	/*
	 * Draws the game's modal boxes on a fixed 176x208 screen: a summary box listing bonus rows with
	 * prices, and a popup in one of three layouts chosen by tutorialPopups. Every box is centered,
	 * framed by drawFramedBox from pieces of sprites[1], and filled with page texts whose line counts
	 * set the box size. The popup's size is worked out once, stored in activePopup and reused on later
	 * calls, while the summary is measured again on every call. Measuring a text and drawing it are
	 * each preceded by the same selectFontDefaultStyle or selectFontStyle call, so both use one
	 * state. drawTiledImage separately fills a rectangle from a cached one-color pixel buffer.
	 */


    /**
     * Sizes a centered box to fit the widest bonus line and the texts, then draws an icon, a bonus
     * line and a price line for each checked row, with message 73 at the bottom.
     */
    private static void drawSummary(Graphics graphics) {
        selectFontStyle(2, 1);
        int widestLine = 0;
        Animation bonusIcons = sprites[19];
        // Measures every row, checked or not, so the box width does not depend on which rows are
        // picked.
        for (int s = 0; s < (selectedDifficulty == 4 ? 5 : 4); s++) {
            String bonusLine;
            switch (s) {
                case 1:
                    // Each row reads goalThresholds at selectedDifficulty * 4 + row; for difficulty 2 and row
                    // 3 that is entry 11.
                    bonusLine = getPageText(55) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(58);
                    break;
                case 2:
                    bonusLine = getPageText(56) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(59);
                    break;
                case 3:
                    bonusLine = getPageText(57) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(60);
                    break;
                default:
                    bonusLine = getPageText(54) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(58);
                    break;
            }
            int bonusLineWidth = measureText(bonusLine);
            if (bonusLineWidth > widestLine) {
                widestLine = bonusLineWidth;
            }
        }
        // Width is the largest of 132, message 73 plus both frame corners, and the widest line
        // plus three icon widths and both corners.
        int minWidth = 132 >= measurePage(73) + 2 * sprites[1].frameWidths[8] ? 132 : measurePage(73) + 2 * sprites[1].frameWidths[8];
        int totalWidth = minWidth >= 3 * bonusIcons.frameWidths[0] + widestLine + 2 * sprites[1].frameWidths[8] ? minWidth : 3 * bonusIcons.frameWidths[0] + widestLine + 2 * sprites[1].frameWidths[8];
        // Rounding up to an even width lets (176 - width) / 2 center the box exactly, e.g. 141
        // becomes 142 and BOX_X is 17; the cap then keeps the corner pieces on screen.
        if (totalWidth % 2 != 0) totalWidth++;
        if (totalWidth > 176 - 2 * sprites[1].frameWidths[8])
            totalWidth = 176 - 2 * sprites[1].frameWidths[8];
        final int BOX_WIDTH = totalWidth;
        final int BOX_X = (176 - BOX_WIDTH) / 2;
        int checkedRows = 0;
        for (int c = 0; c < (selectedDifficulty == 4 ? 5 : 4); c++) {
            if (goalsMet[c]) checkedRows++;
        }
        // Two line heights per checked row plus two more; with two checked rows this reserves six
        // lines.
        int rowLines = 2 * (checkedRows + 1);
        selectFontDefaultStyle(0);
        int titleHeight = countLines(74, BOX_WIDTH) * font0LineHeight;
        selectFontStyle(2, 1);
        int msgHeight = countLines(73, BOX_WIDTH) * font2LineHeight;
        // Height is at least 156, grows to fit title, message and rows, and is capped so the top
        // and bottom edge pieces stay inside 208.
        int totalHeight = 156 >= titleHeight + msgHeight + rowLines * font2LineHeight + 2 * sprites[1].frameHeights[10] ? 156 : titleHeight + msgHeight + rowLines * font2LineHeight + 2 * sprites[1].frameHeights[10];
        if (totalHeight > 208 - 2 * sprites[1].frameHeights[10])
            totalHeight = 208 - 2 * sprites[1].frameHeights[10];
        final int BOX_HEIGHT = totalHeight;
        final int BOX_Y = (208 - BOX_HEIGHT) / 2;
        drawFramedBox(graphics, BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT);
        // drawFramedBox leaves the clip on its last edge strip, so the full screen clip is
        // restored before the texts.
        graphics.setClip(0, 0, 176, 208);
        selectFontDefaultStyle(0);
        fontSheet.prepareFrame(0);
        drawPageWrapped(graphics, 74, BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT, 0, 17);
        // Splits the height left under the title into newGoalCount + 1 equal gaps, one above
        // each row and one below the last.
        final int SPACE = (BOX_HEIGHT - newGoalCount * bonusIcons.frameHeights[0] - titleHeight) / (newGoalCount + 1);
        int statusY = BOX_Y + titleHeight + SPACE;
        selectFontStyle(2, 1);
        // Centers the icon column plus the widest line inside the box, but never closer than half
        // an icon width to the screen's left edge.
        int statusX = BOX_X + (BOX_WIDTH - 2 * bonusIcons.frameWidths[0] - widestLine) / 2;
        if (statusX < bonusIcons.frameWidths[0] / 2) statusX = bonusIcons.frameWidths[0] / 2;
        int statusMessageX = statusX + 2 * bonusIcons.frameWidths[0];
        for (int s = 0; s < (selectedDifficulty == 4 ? 5 : 4); s++) {
            if (!goalsMet[s]) continue;
            String line;
            switch (s) {
                case 1:
                    line = getPageText(55) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(58);
                    break;
                case 2:
                    line = getPageText(56) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(59);
                    break;
                case 3:
                    line = getPageText(57) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(60);
                    break;
                default:
                    line = getPageText(54) + " " + goalThresholds[(selectedDifficulty << 2) + s] + " " + getPageText(58);
                    break;
            }
            bonusIcons.drawFrameParts(graphics, s, statusX, statusY, 0);
            drawText(graphics, line, statusMessageX, statusY + 3, 36);
            // The price comes from goalRewards[selectedDifficulty], so it is the same on every row.
            drawText(graphics, getPageText(72) + " " + goalRewards[selectedDifficulty] + "$", statusMessageX, statusY, 20);
            statusY += bonusIcons.frameHeights[0] + SPACE;
        }
        // A message of more than one line is wrapped into the bottom msgHeight of the box; a
        // single line is drawn at x 88, the screen's horizontal center, just above the box bottom.
        if (msgHeight > font2LineHeight) {
            drawPageWrapped(graphics, 73, (176 - BOX_WIDTH) / 2, 208 - (208 - BOX_HEIGHT) / 2 - msgHeight, BOX_WIDTH, msgHeight, 0, 17);
            return;
        }
        drawPageText(graphics, 73, 88, 208 - (208 - BOX_HEIGHT) / 2 - 1, 33);
    }

    /**
     * Fills the box, then draws the corner frames and repeats each edge piece along its side under
     * a clip one piece thick, so the last repeat is cut where the side ends.
     */
    private static void drawFramedBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(0, 0, 176, 208);
        final int RIGHT_X = x + w;
        final int BOTTOM_Y = y + h;
        // Solid fill color for the box interior.
        graphics.setColor(3831902);
        graphics.fillRect(x, y, w, h);
        final Animation ANIM = sprites[1];
        ANIM.drawFrameParts(graphics, 8, x, y, 0);
        ANIM.drawFrameParts(graphics, 9, RIGHT_X, y, 0);
        ANIM.drawFrameParts(graphics, 13, x, BOTTOM_Y, 0);
        ANIM.drawFrameParts(graphics, 14, RIGHT_X, BOTTOM_Y, 0);
        // The top strip lies just above y, one frame-10 height tall; this loop and the next step
        // along x.
        graphics.setClip(x, y - ANIM.frameHeights[10], w, ANIM.frameHeights[10]);
        for (int edgePieceX = x; edgePieceX < RIGHT_X; edgePieceX += ANIM.frameWidths[10]) {
            ANIM.drawFrameParts(graphics, 10, edgePieceX, y, 0);
        }
        graphics.setClip(x, BOTTOM_Y, w, ANIM.frameHeights[15]);
        for (int edgePieceX = x; edgePieceX < RIGHT_X; edgePieceX += ANIM.frameWidths[15]) {
            ANIM.drawFrameParts(graphics, 15, edgePieceX, BOTTOM_Y, 0);
        }
        // The left strip lies just left of x and the right one starts at x + w; the clip stays set
        // to the right strip on return.
        graphics.setClip(x - ANIM.frameWidths[11], y, ANIM.frameWidths[11], h);
        for (int edgePieceY = y; edgePieceY < BOTTOM_Y; edgePieceY += ANIM.frameHeights[11]) {
            ANIM.drawFrameParts(graphics, 11, x, edgePieceY, 0);
        }
        graphics.setClip(RIGHT_X, y, ANIM.frameWidths[12], h);
        for (int edgePieceY = y; edgePieceY < BOTTOM_Y; edgePieceY += ANIM.frameHeights[12]) {
            ANIM.drawFrameParts(graphics, 12, RIGHT_X, edgePieceY, 0);
        }
    }

    /**
     * Picks the popup variant, computes and caches its size on the first call, then each call
     * draws the frame, the title at the top, message 73 at the bottom and the variant's content
     * between them.
     */
    private static void drawTutorialPopup(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        selectFontStyle(2, 1);
        int popupVariant = 0;
        int titlePage = 0;
        // With no flag set, the variant stays 0 and titlePage stays 0.
        if (tutorialPopups[0]) {
            popupVariant = 0;
            titlePage = 116;
        } else if (tutorialPopups[1]) {
            popupVariant = 1;
            titlePage = 114;
        } else if (tutorialPopups[2]) {
            popupVariant = 2;
            titlePage = 123;
        }
        if (activePopup == null) {
            // Layout runs only when no popup is cached; every size below comes from text line
            // counts at candidate widths.
            activePopup = new Popup(sprites[30]);
            activePopup.textSpacing = 1;
            Popup p = activePopup;
            if (p != null) {
                Animation anim = p.animation;
                // Margins are twice the corner piece size so the frame stays on screen; with
                // 6-pixel corners MAX_WIDTH is 164.
                int MARGIN = sprites[1].frameWidths[8] << 1;
                int MARGIN_V = sprites[1].frameHeights[8] << 1;
                int MAX_WIDTH = 176 - MARGIN;
                int MAX_HEIGHT = 208 - MARGIN_V;
                // Starting width is 88 pixels under the maximum; with MAX_WIDTH 164 the loop tries
                // 76, 84, 92 and so on, clamping the last step to 164.
                p.width = MAX_WIDTH - 88;
                selectFontDefaultStyle(0);
                // widen the popup until the title fits on one line
                int titleLines;
                for (titleLines = countLines(titlePage, p.width); titleLines != 1 && p.width != MAX_WIDTH; titleLines = countLines(titlePage, p.width)) {
                    p.width += 8;
                    if (p.width > MAX_WIDTH) {
                        p.width = MAX_WIDTH;
                    }
                }
                // The stored line count is reused when drawing, so the title area is lineCount *
                // font0LineHeight both times.
                p.titleLines = titleLines;
                int headerHeight = p.titleLines * font0LineHeight;
                if (headerHeight == 2) {
                }
                selectFontStyle(2, p.textSpacing);
                int contentHeight = headerHeight;
                // Each case adds the height of its content area and may widen the popup; the sums
                // mirror the areas the drawing code lays out later.
                switch (popupVariant) {
                    case 0: {
                        int minZone = 3 * font2LineHeight;
                        // The three terms are FIRST_ZONE, SECOND_ZONE and a third zone of the
                        // first one's size, matching what drawPopup0Content draws.
                        contentHeight = contentHeight + (anim.frameHeights[2] >= minZone ? anim.frameHeights[2] : minZone)
                                + ((font2LineHeight >= anim.frameHeights[12] ? font2LineHeight : anim.frameHeights[12]) + 2 * font2LineHeight)
                                + (anim.frameHeights[2] >= 3 * font2LineHeight ? anim.frameHeights[2] : 3 * font2LineHeight);
                        short iconWidth = anim.frameWidths[5];
                        // The text column is the popup width minus an icon column of frame 5's
                        // width and a 5-pixel gap; it must hold text 118 and three key frames with
                        // 1-pixel gaps.
                        int textWidth = p.width - (iconWidth + 5);
                        int minimumWidth = measureWidth(getPageData(118)) + anim.frameWidths[12] + 1 + anim.frameWidths[7] + 1 + anim.frameWidths[11];
                        if (textWidth < minimumWidth) {
                            textWidth = minimumWidth;
                        }
                        // Each loop grows the column by a twentieth of the maximum, e.g. 6 when
                        // the maximum is 139, and adds one more pixel afterwards unless the
                        // maximum was reached.
                        int maxTextWidth = MAX_WIDTH - (iconWidth + 5);
                        // widen the text column until each text takes at most three lines
                        for (int lines = countLines(122, textWidth); lines > 3 && textWidth < maxTextWidth; lines = countLines(122, textWidth)) {
                            if ((textWidth += maxTextWidth / 20) > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                        }
                        if (textWidth != maxTextWidth) textWidth++;
                        for (int lines = countLines(122, textWidth); lines > 3 && textWidth < maxTextWidth; lines = countLines(122, textWidth)) {
                            if ((textWidth += maxTextWidth / 20) > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                        }
                        if (textWidth != maxTextWidth) textWidth++;
                        for (int lines = countLines(117, textWidth); lines > 3 && textWidth < maxTextWidth; lines = countLines(117, textWidth)) {
                            if ((textWidth += maxTextWidth / 20) > maxTextWidth) {
                                textWidth = maxTextWidth;
                            }
                        }
                        if (textWidth != maxTextWidth) textWidth++;
                        // Grows p.width by the text column's gain, making it textWidth + iconWidth
                        // + 5.
                        p.width += textWidth - (p.width - (iconWidth + 5));
                        break;
                    }
                    case 1: {
                        // Reserves two heights of the taller icon frame for the icon pair and text
                        // 115 below it.
                        contentHeight += (anim.frameHeights[0] >= anim.frameHeights[1] ? anim.frameHeights[0] : anim.frameHeights[1]) << 1;
                        int minimumWidth = anim.frameWidths[0] + 5 + anim.frameWidths[1];
                        if (p.width < minimumWidth) {
                            p.width = minimumWidth;
                        }
                        break;
                    }
                    case 2: {
                        // The header row width is the same sum that drawPopup2Content centers: text
                        // 124, frames 9, 10 and 8, and text 125, with four pixels of gaps.
                        int headerWidth = measureWidth(getPageData(124)) + 1 + anim.frameWidths[9] + anim.frameWidths[10] + 2 + anim.frameWidths[8] + 1
                                + measureWidth(getPageData(125));
                        int descWidth = measureWidth(getPageData(126));
                        int optionWidth = measureWidth(getPageData(128)) >= measureWidth(getPageData(129)) ? measureWidth(getPageData(128)) : measureWidth(getPageData(129));
                        int columnWidth = optionWidth >= anim.frameWidths[4] ? optionWidth : anim.frameWidths[4];
                        int widest = headerWidth >= descWidth ? headerWidth : descWidth;
                        int startWidth = p.width;
                        // Width is the widest of header, description and two option columns
                        // with defaultAdvance between them, and never below the width the title
                        // loop chose.
                        p.width = widest >= (columnWidth << 1) + defaultAdvance ? widest : (columnWidth << 1) + defaultAdvance;
                        p.width = p.width >= startWidth ? p.width : startWidth;
                        boolean descTooWide = false;
                        // A description wider than the allowed width is left out of the width, and
                        // one extra body line is reserved for it.
                        if (descWidth > MAX_WIDTH) {
                            descTooWide = true;
                            p.width = headerWidth >= (columnWidth << 1) + defaultAdvance ? headerWidth : (columnWidth << 1) + defaultAdvance;
                        }
                        int bodyHeight = contentHeight + ((font2LineHeight >= anim.frameWidths[8] ? font2LineHeight : anim.frameWidths[8]) + font2LineHeight);
                        if (descTooWide) {
                            bodyHeight += font2LineHeight;
                        }
                        contentHeight = bodyHeight + (anim.frameHeights[4] + font2LineHeight) + countLines(130, p.width) * font2LineHeight;
                        break;
                    }
                    default:
                        break;
                }
                // Message 73 is counted one pixel narrower because it is drawn one pixel to the
                // right.
                p.footerLines = countLines(73, p.width - 1);
                p.height = contentHeight + p.footerLines * font2LineHeight;
                // A popup that is too tall takes the full allowed size and message 73 is counted
                // again at that width; the content gets whatever height remains.
                if (p.height > MAX_HEIGHT) {
                    p.width = MAX_WIDTH;
                    p.height = MAX_HEIGHT;
                    p.footerLines = countLines(73, p.width);
                }
            }
        }
        // Subtraction binds tighter than the shift, so this is (176 - width) / 2; a width of 120
        // gives x 28.
        final int POP_UP_POSITION_X = 176 - activePopup.width >> 1;
        final int POP_UP_POSITION_Y = 208 - activePopup.height >> 1;
        drawFramedBox(graphics, POP_UP_POSITION_X, POP_UP_POSITION_Y, activePopup.width, activePopup.height);
        graphics.setClip(0, 0, 176, 208);
        selectFontDefaultStyle(0);
        fontSheet.prepareFrame(0);
        int titleHeight = activePopup.titleLines * font0LineHeight;
        drawPageWrapped(graphics, titlePage, POP_UP_POSITION_X, POP_UP_POSITION_Y, activePopup.width, titleHeight, 0, 1);
        selectFontStyle(2, 1);
        int footerHeight = activePopup.footerLines * font2LineHeight;
        drawPageWrapped(graphics, 73, POP_UP_POSITION_X + 1, POP_UP_POSITION_Y + activePopup.height - footerHeight, activePopup.width, footerHeight, 0, 3);
        // Stored x and y mark the top-left of the content area just under the title.
        activePopup.contentX = POP_UP_POSITION_X;
        activePopup.contentY = POP_UP_POSITION_Y + titleHeight;
        // Content height between title and footer; for variant 0 it equals the three zones summed
        // during layout.
        int areaH = activePopup.height - footerHeight - titleHeight;
        switch (popupVariant) {
            case 0:
                drawPopup0Content(graphics, activePopup.width, areaH, activePopup.contentX, activePopup.contentY);
                return;
            case 1: {
                int width = activePopup.width;
                int x = activePopup.contentX;
                int y = activePopup.contentY;
                graphics.setClip(0, 0, 176, 208);
                selectFontStyle(2, 1);
                Animation anim = sprites[30];
                int iconsWidth = anim.frameWidths[0] + 5 + anim.frameWidths[1];
                short iconHeight = anim.frameHeights[1];
                int blockHeight = iconHeight + countLines(115, width) * font2LineHeight;
                int iconOffsetY = 0;
                // The spare height is halved to center the block and raised one pixel; when the
                // block fills areaH, iconOffsetY stays 0. With areaH 60 and a block of 40 the offset
                // is 9.
                if (blockHeight < areaH && (iconOffsetY = areaH - blockHeight >> 1) > 0) {
                    iconOffsetY--;
                }
                int iconX = x + (width - iconsWidth >> 1);
                // Shifting frame 0 down by the height difference lines its bottom up with frame
                // 1's.
                anim.drawFrameParts(graphics, 0, iconX, y + iconOffsetY + (iconHeight - anim.frameHeights[0]), 0);
                int secondIconX = iconX + (anim.frameWidths[0] + 5);
                int iconY = y + iconOffsetY;
                anim.drawFrameParts(graphics, 1, secondIconX, iconY, 0);
                drawPageWrapped(graphics, 115, x, iconY + iconHeight, width, areaH - iconHeight, 0, 17);
                return;
            }
            case 2:
                drawPopup2Content(graphics, activePopup.width, activePopup.contentX, activePopup.contentY);
                break;
            default:
                break;
        }
    }

    /**
     * Splits the content height into three zones, each with an icon centered in the left column
     * and text beside it: text 117, then the key row with texts 118, 120 and 121, then text 122.
     */
    private static void drawPopup0Content(Graphics g, int w, int h, int x, int y) {
        g.setClip(0, 0, 176, 208);
        final Animation ANIM = sprites[30];
        final int ICON_COLUMN_WIDTH = ANIM.frameWidths[5];
        final int TEXT_X = x + ICON_COLUMN_WIDTH + 5;
        final int TEXT_WIDTH = w - (ICON_COLUMN_WIDTH + 5);
        selectFontStyle(2, 1);
        int minFirstZone = 3 * font2LineHeight;
        final int FIRST_ZONE = ANIM.frameHeights[2] >= minFirstZone ? ANIM.frameHeights[2] : minFirstZone;
        final int SECOND_ZONE = (ANIM.frameHeights[12] >= font2LineHeight ? ANIM.frameHeights[12] : font2LineHeight) + 2 * font2LineHeight;
        // The third zone takes the remaining height, which matches the third term sized in
        // drawTutorialPopup.
        final int THIRD_ZONE = h - FIRST_ZONE - SECOND_ZONE;
        ANIM.drawFrameParts(g, 6, x + (ICON_COLUMN_WIDTH - ANIM.frameWidths[6] >> 1), y + (FIRST_ZONE - ANIM.frameHeights[6] >> 1), 0);
        ANIM.drawFrameParts(g, 2, x + (ICON_COLUMN_WIDTH - ANIM.frameWidths[2] >> 1), y + FIRST_ZONE + (SECOND_ZONE - ANIM.frameHeights[2] >> 1), 0);
        ANIM.drawFrameParts(g, 5, x + (ICON_COLUMN_WIDTH - ANIM.frameWidths[5] >> 1), y + FIRST_ZONE + SECOND_ZONE + (THIRD_ZONE - ANIM.frameHeights[5] >> 1), 0);
        int infoHeight = countLines(117, TEXT_WIDTH) * font2LineHeight;
        drawPageWrapped(g, 117, TEXT_X, y + (FIRST_ZONE - infoHeight >> 1), TEXT_WIDTH, infoHeight, 0, 6);
        short keyHeight = ANIM.frameHeights[12];
        // The subtracted block equals SECOND_ZONE, so the centering offset is 0 and the row starts
        // at the top of the zone.
        int rowY = y + FIRST_ZONE + (SECOND_ZONE - ((font2LineHeight >= keyHeight ? font2LineHeight : keyHeight) + 2 * font2LineHeight) >> 1);
        drawPageWrapped(g, 118, TEXT_X, rowY, w, keyHeight, 0, 6);
        // Key frames 12, 7 and 11 follow text 118 with 1-pixel gaps; frame 7 is centered on the
        // key height.
        int keyX = TEXT_X + measureWidth(getPageData(118));
        ANIM.drawFrameParts(g, 12, keyX, rowY, 0);
        keyX += ANIM.frameWidths[12] + 1;
        ANIM.drawFrameParts(g, 7, keyX, rowY + (keyHeight - ANIM.frameHeights[7] >> 1), 0);
        keyX += ANIM.frameWidths[7] + 1;
        ANIM.drawFrameParts(g, 11, keyX, rowY, 0);
        keyX += ANIM.frameWidths[11] + 1;
        // the key hint goes beside the keys if it fits, else it is joined with the next text
        if (w - (keyX - x) >= measureWidth(getPageData(120))) {
            drawPageText(g, 120, keyX, rowY, 4);
            drawPageWrapped(g, 121, TEXT_X, rowY + (font2LineHeight >= keyHeight ? font2LineHeight : keyHeight), TEXT_WIDTH, 2 * font2LineHeight, 0, 20);
        } else {
            // The fallback joins both texts with a space and wraps them into two lines below the
            // key row.
            String joined = decodeText(getPageData(120)) + " " + decodeText(getPageData(121));
            int lineHeight = font2LineHeight >= keyHeight ? font2LineHeight : keyHeight;
            drawWrappedLines(g, encodeText(joined), TEXT_X, rowY + lineHeight, TEXT_WIDTH, 2 * font2LineHeight, 20);
        }
        int hintHeight = countLines(122, TEXT_WIDTH) * font2LineHeight;
        drawPageWrapped(g, 122, TEXT_X, y + FIRST_ZONE + SECOND_ZONE + (THIRD_ZONE - hintHeight >> 1), TEXT_WIDTH, hintHeight, 0, 20);
    }

    /**
     * Draws the third popup variant from top to bottom: a centered header row of text 124, frames
     * 9, 8 and 10 and text 125, then wrapped text 126, then two columns with icons 3 and 4 over
     * labels 128 and 129, then text 130.
     */
    private static void drawPopup2Content(Graphics graphics, int width, int x, int y) {
        graphics.setClip(0, 0, 176, 208);
        Animation anim = sprites[30];
        selectFontStyle(2, 1);
        final int ROW_HEIGHT = anim.frameHeights[8];
        final int SIDE_ICON_HEIGHT = anim.frameHeights[9];

        // The row is centered with the same width sum used for sizing; the texts and frames 9 and
        // 10 are centered vertically on frame 8's height.
        final int START_X = x + (width - (measureWidth(getPageData(124)) + 1 + anim.frameWidths[9] + anim.frameWidths[10] + 2 + anim.frameWidths[8] + 1 + measureWidth(getPageData(125))) >> 1);
        drawPageText(graphics, 124, START_X, y + (ROW_HEIGHT - font2LineHeight >> 1), 0);

        int rowPieceX = START_X + (measureWidth(getPageData(124)) + 1);
        int sideIconY = y + (ROW_HEIGHT - SIDE_ICON_HEIGHT >> 1);
        anim.drawFrameParts(graphics, 9, rowPieceX, sideIconY, 0);

        rowPieceX += anim.frameWidths[9] + 1;
        anim.drawFrameParts(graphics, 8, rowPieceX, y, 0);
        rowPieceX += anim.frameWidths[8] + 1;
        anim.drawFrameParts(graphics, 10, rowPieceX, sideIconY, 0);
        drawPageText(graphics, 125, rowPieceX + (anim.frameWidths[10] + 1), y + (ROW_HEIGHT - font2LineHeight >> 1), 0);

        int textY = y + ROW_HEIGHT;
        int lines = countLines(126, width);
        drawPageWrapped(graphics, 126, x, textY, width, lines * font2LineHeight, 0, 1);
        textY += lines * font2LineHeight;

        // Each half of the width holds one icon and its label, both centered in that half; a width
        // of 120 puts the right column's center at x + 90.
        int w128 = measureWidth(getPageData(128));
        int w129 = measureWidth(getPageData(129));
        short leftIconWidth = anim.frameWidths[3];
        short rightIconWidth = anim.frameWidths[4];
        short iconHeight = anim.frameHeights[4];
        int labelY = textY + iconHeight;
        drawPageText(graphics, 128, x + (width / 2 - w128 >> 1), labelY, 0);
        drawPageText(graphics, 129, x + width / 2 + (width / 2 - w129 >> 1), labelY, 0);

        int iconY = labelY - iconHeight;
        anim.drawFrameParts(graphics, 3, x + (width / 2 - leftIconWidth >> 1), iconY, 0);
        anim.drawFrameParts(graphics, 4, x + width / 2 + (width / 2 - rightIconWidth >> 1), iconY, 0);

        // Text 130 starts one line height below the bottom of the icon row.
        int lastTextY = iconY + (iconHeight + font2LineHeight);
        drawPageWrapped(graphics, 130, x, lastTextY, width, width - (lastTextY - y), 0, 1);
    }

    // fills the area with a solid color drawn in 64x64 tiles from a cached pixel buffer
    private static void drawTiledImage(Graphics graphics, int x, int y, int width, int height, int color) {
        if (tiledImageBuffer == null) {
            tiledImageBuffer = new int[4096];
            tiledImageColor = -1;
        }

        if (tiledImageColor != color) {
            for (int i = 0; i < 4096; i++) {
                tiledImageBuffer[i] = color;
            }
            tiledImageColor = color;
        }

        // Tile counts round up by one, and the last column and row are trimmed to the area's end,
        // so a width of 150 gives tiles 64, 64 and 22 wide.
        int tileCols = width / 64 + 1;
        int tileRows = height / 64 + 1;
        int tileX = x;
        int tileWidth = 64;
        for (int k = 0; k < tileCols; k++) {
            if (x + width < tileX + tileWidth) {
                tileWidth = x + width - tileX;
            }
            int tileY = y;
            int tileHeight = 64;
            for (int j = 0; j < tileRows; j++) {
                if (y + height < tileY + tileHeight) {
                    tileHeight = y + height - tileY;
                }
                // The scan length of 64 matches the buffer's row width, and processAlpha true
                // makes the color's alpha byte apply to the fill.
                graphics.drawRGB(tiledImageBuffer, 0, 64, tileX, tileY, tileWidth, tileHeight, true);
                tileY += 64;
            }
            tileX += 64;
        }
    }
	/*
	 * Runs a timed ending sequence, draws an options panel, keeps a three-way menu choice and stores
	 * progress in a fixed byte layout. The ending is a state machine: endingPhase is the phase index (0
	 * to 5), updateEnding advances it and paintEnding draws the matching phase, both reading shared
	 * static state such as phaseTimer, scrollX, cameraY, the player and the blinker. The menu choice
	 * sits in soundChoice, and applySoundSetting turns it into soundPageId and the sound flags. saveState and
	 * loadState must write and read fields in exactly the same order, and loadState falls back to
	 * resetState and an immediate save when no record exists.
	 */



   /**
    * Draws sprite 5 as the backdrop, then a filled box whose size comes from frame widths, heights
    * and offsets of the options screen animation. Frames 10 to 15 also put wrapped page 78 inside
    * that box.
    */
   private static void drawBriefing(final Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(10066329);
      if (GameCanvas.sprites[5] != null) {
         GameCanvas.sprites[5].drawFrameParts(g, 0, 88, 6 + GameCanvas.sprites[1].frameHeights[4] + GameCanvas.sprites[7].frameHeights[0], 0);
      }
      final Animation optionsAnim = GameCanvas.briefingAnim.animation;
      switch (GameCanvas.briefingAnim.stepIndex) {
         case 9: {
            final int x = 100 + (optionsAnim.getAnchorX(31) >> 1);
            final int y = 208 - (GameCanvas.sprites[2].frameHeights[0] + GameCanvas.sprites[1].frameHeights[5] - 2) - optionsAnim.getOffsetY(0, 9) + (optionsAnim.getAnchorY(31) >> 2) + 15;
            final int w = optionsAnim.frameWidths[52] - optionsAnim.getAnchorX(31);
            final int h = optionsAnim.frameHeights[52] - optionsAnim.getAnchorY(31) / 3 - 1;
            g.setColor(0x9EDEF6);
            g.fillRect(x, y, w, h);
            break;
         }
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15: {
            final int x = optionsAnim.getOffsetX(0, 10) - 80 + 88 - optionsAnim.frameWidths[53] + (optionsAnim.getAnchorX(31) >> 1);
            final int y = 208 - (GameCanvas.sprites[2].frameHeights[0] + GameCanvas.sprites[1].frameHeights[5] - 2) - optionsAnim.getOffsetY(0, 10) + (optionsAnim.getAnchorY(31) >> 1) + 15;
            final int w = optionsAnim.frameWidths[53] - optionsAnim.getAnchorX(31);
            final int h = optionsAnim.frameHeights[53] - optionsAnim.getAnchorY(35) - (optionsAnim.getAnchorY(32) >> 1);
            g.setColor(0x9EDEF6);
            g.fillRect(x, y, w, h);
            selectFontDefaultStyle(1);
            // Text is clipped to the same rectangle that was just filled, so it never spills
            // outside the box.
            drawPageWrapped(g, 78, x, y, w, h, 0, 3);
            break;
         }
      }
      // Painted last so the options screen frame sits on top of the box and its text.
      GameCanvas.briefingAnim.paint(g);
   }

   /**
    * Advances one step of the ending per call; each case either waits, moves actors, or bumps
    * endingPhase to the next phase and returns so the new phase starts on the next tick.
    */
   private static void updateEnding() {
      switch (endingPhase) {
         case 0: {
            // phaseTimer only falls here because paintEnding lowers it, so how long this phase
            // lasts depends on how often the screen is painted.
            if (phaseTimer < 0L) {
               ++endingPhase;
               phaseTimer = 595L;
               return;
            }
            break;
         }
         case 1: {
            if (phaseTimer < 0L) {
               ++endingPhase;
               requestMode(70);
               return;
            }
            break;
         }
         case 2: {
            if (System.currentTimeMillis() - phaseTimer > 1500L) {
               GameCanvas.blinker.update();
               if (GameCanvas.blinker.isAnimationDone()) {
                  ++endingPhase;
                  blinkerReplays = 0;
                  GameCanvas.tilt = 0;
                  GameCanvas.boostActive = true;
                  // Both set to 240 pixels in the 10-bit fixed point; cameraY becomes -52 pixels.
                  GameCanvas.stepDx = 245760;
                  GameCanvas.velocityX = 245760;
                  GameCanvas.scrollX = 0;
                  GameCanvas.cameraY = -53248;
                  GameCanvas.player.mode = 2;
                  GameCanvas.player.setPosition(88, 52);
                  phaseTimer = System.currentTimeMillis();
                  GameCanvas.savedMusicOn = musicEnabled;
                  GameCanvas.savedSfxOn = sfxEnabled;
                  // Sound flags are forced on only if one of the saved music flags was set; the
                  // saved copies are restored at the end of phase 5.
                  if (GameCanvas.savedMusicOn || GameCanvas.savedSfxOn) {
                     setSoundFlags(true, true, true);
                  }
                  playSound(8201, 1);
                  return;
               }
            }
            break;
         }
         case 3: {
            scroll(GameCanvas.stepDx, 0);
            updateActors();
            updateObstacles();
            // The player moves with the scroll so it stays in place on screen; after 3 s an extra
            // 7 pixels per tick pulls it ahead of the camera.
            GameCanvas.player.posX += GameCanvas.stepDx;
            if (System.currentTimeMillis() - phaseTimer > 3000L) {
               GameCanvas.player.posX += 7168;
            }
            GameCanvas.player.update();
            GameCanvas.boosterFlame.update();
            // 264 is the 176-pixel screen width plus 88, so the phase ends once the player is half
            // a screen past the right edge.
            if (GameCanvas.player.posX - GameCanvas.scrollX >> 10 > 264) {
               ++endingPhase;
               phaseTimer = System.currentTimeMillis();
               GameCanvas.player.setPosition((GameCanvas.scrollX >> 10) - 88, 52);
               GameCanvas.blinker.setAnim(1);
               GameCanvas.stepDx = 0;
               // Scrolling stops, and velocityX becomes one twentieth of the width of sprite 11
               // in fixed point, the same step that phase 5 uses.
               GameCanvas.velocityX = GameCanvas.sprites[11].frameWidths[0] / 20 << 10;
               return;
            }
            break;
         }
         case 4: {
            updateActors();
            updateObstacles();
            if (System.currentTimeMillis() - phaseTimer > 1500L) {
               // After 1.5 s the player moves 88 pixels per tick until it reaches the screen
               // centre checked below.
               GameCanvas.player.posX += 90112;
            }
            GameCanvas.player.update();
            GameCanvas.boosterFlame.update();
            if (GameCanvas.player.posX >> 10 >= (GameCanvas.scrollX >> 10) + 88) {
               GameCanvas.blinker.update();
               // The return after switching to frame 2 stops the second isAnimationDone check from
               // ending the phase in the same tick.
               if (GameCanvas.blinker.isAnimationDone() && GameCanvas.blinker.animIndex == 1) {
                  playSound(8202, 1);
                  GameCanvas.blinker.setPosition(176, 104);
                  GameCanvas.blinker.setAnim(2);
                  return;
               }
               if (GameCanvas.blinker.isAnimationDone()) {
                  ++endingPhase;
                  GameCanvas.blinker.setAnim(3);
                  GameCanvas.panelStartX = GameCanvas.scrollX;
                  return;
               }
            }
            break;
         }
         case 5: {
            // Slides the view one twentieth of the width of sprite 11 per tick, then clamps so the
            // total slide equals the width. For a width of 103, the step is 5, the slide reaches
            // 100 after 20 ticks, and the next step to 105 is clamped to 103.
            if (GameCanvas.scrollX - GameCanvas.panelStartX >> 10 < GameCanvas.sprites[11].frameWidths[0]) {
               GameCanvas.scrollX += GameCanvas.sprites[11].frameWidths[0] / 20 << 10;
               // Restamped on every step, so the 1.5 s wait below only starts counting once the
               // slide is done.
               phaseTimer = System.currentTimeMillis();
               if (GameCanvas.scrollX - GameCanvas.panelStartX >> 10 > GameCanvas.sprites[11].frameWidths[0]) {
                  GameCanvas.scrollX = GameCanvas.panelStartX + (GameCanvas.sprites[11].frameWidths[0] << 10);
               }
            }
            else if (System.currentTimeMillis() - phaseTimer > 1500L) {
               GameCanvas.blinker.update();
               if (GameCanvas.blinker.isAnimationDone()) {
                  // On the first completion blinkerReplays goes from 0 to 1 and the animation replays;
                  // the second completion leaves the ending.
                  if (GameCanvas.blinkerReplays == 1) {
                     requestMode(45);
                     try {
                        Thread.sleep(60L);
                     }
                     catch (Exception ex2) {}
                     setSoundFlags(GameCanvas.savedMusicOn, GameCanvas.savedSfxOn, false);
                  }
                  else {
                     ++GameCanvas.blinkerReplays;
                     GameCanvas.blinker.resetAnimation();
                     phaseTimer = System.currentTimeMillis();
                  }
               }
            }
            updateActors();
            updateObstacles();
            break;
         }
      }
   }

   /**
    * Draws the current ending phase; it must match updateEnding's phases because both switch on
    * endingPhase.
    */
   private static void paintEnding(final Graphics g) {
      g.setClip(0, 0, 176, 208);
      switch (endingPhase) {
         case 0: {
            g.setClip(0, 0, 176, 208);
            fillBand(g, 16777215, 0, 0, 208);
            selectFontDefaultStyle(0);
            GameCanvas.fontSheet.prepareFrame(1);
            drawPageText(g, 131, 88, (208 - GameCanvas.font0LineHeight) / 2, 1);
            // Lowering the timer here is what drives the countdown that updateEnding checks in
            // phases 0 and 1.
            GameCanvas.phaseTimer -= 10L;
            final int w = measureWidth(getPageData(131));
            final int h = GameCanvas.font0LineHeight;
            // Shift binds after subtraction, so this is (176 - w) / 2, centring the measured text.
            final int x = 176 - w >> 1;
            final int y = 208 - h >> 1;
            // The alpha follows a triangle wave with a period of 600 timer units. At phaseTimer
            // 585, 585/300 is odd, so alpha is 285 and is clamped to 254. At 290 the quotient is
            // even, so alpha is 300 - 290 = 10.
            final boolean fadingOut = (GameCanvas.phaseTimer / 300L & 0x1L) == 0x0L;
            int alpha = (int)GameCanvas.phaseTimer % 300;
            if (fadingOut) {
               alpha = 300 - alpha;
            }
            // Clamping keeps alpha within the single top byte that the shift below fills; 300
            // shifted by 24 would spill past bit 31.
            if (alpha > 254) {
               alpha = 254;
            }
            final int maskColor = 16777215 + (alpha << 24);
            g.setClip(0, 0, 176, 208);
            // The overlay covers the text's measured box plus one pixel, fading the text drawn
            // just above it.
            drawTiledImage(g, x, y, w + 1, h + 1, maskColor);
            break;
         }
         case 1: {
            g.setClip(0, 0, 176, 208);
            fillBand(g, 16777215, 0, 0, 208);
            selectFontDefaultStyle(0);
            GameCanvas.fontSheet.prepareFrame(1);
            drawPageText(g, 132, 88, (208 - GameCanvas.font0LineHeight) / 2, 1);
            GameCanvas.phaseTimer -= 10L;
            final int w = measureWidth(getPageData(132));
            final int h = GameCanvas.font0LineHeight;
            final int x = 176 - w >> 1;
            final int y = 208 - h >> 1;
            final boolean fadingOut = (GameCanvas.phaseTimer / 300L & 0x1L) == 0x0L;
            int alpha = (int)GameCanvas.phaseTimer % 300;
            if (fadingOut) {
               alpha = 300 - alpha;
            }
            if (alpha > 254) {
               alpha = 254;
            }
            final int maskColor = 16777215 + (alpha << 24);
            g.setClip(0, 0, 176, 208);
            drawTiledImage(g, x, y, w + 1, h + 1, maskColor);
            break;
         }
         case 2: {
            GameCanvas.sprites[5].drawFrameParts(g, 0, 88, 104, 0);
            // Uses the same 1.5 s wait as updateEnding, so the blinker appears only once it starts
            // animating.
            if (System.currentTimeMillis() - phaseTimer > 1500L) {
               GameCanvas.blinker.paint(g);
               break;
            }
            break;
         }
         case 3: {
            drawSky(g);
            drawObstacles(g);
            g.setClip(0, 0, 176, 208);
            // Layers are painted back to front, so the hills, ground and wind drawn after the
            // player cover it.
            GameCanvas.player.paintAt(g, GameCanvas.scrollX, GameCanvas.cameraY);
            drawHills(g);
            drawGround(g);
            drawWind(g);
            break;
         }
         case 4: {
            drawSky(g);
            drawObstacles(g);
            g.setClip(0, 0, 176, 208);
            GameCanvas.player.paintAt(g, GameCanvas.scrollX, GameCanvas.cameraY);
            drawHills(g);
            drawGround(g);
            if (GameCanvas.player.posX >> 10 >= (GameCanvas.scrollX >> 10) + 88) {
               g.setClip(0, 0, 176, 208);
               if (GameCanvas.blinker.animIndex == 1) {
                  // Frame 1 follows the player and is shifted left by half of frame 11 of sprite
                  // 12, converted to fixed point, then drawn relative to the camera like the
                  // player. Other frames use the blinker's own screen position.
                  GameCanvas.blinker.posX = GameCanvas.player.posX - (GameCanvas.sprites[12].frameWidths[11] << 10) / 2;
                  GameCanvas.blinker.posY = GameCanvas.player.posY;
                  GameCanvas.blinker.paintAt(g, GameCanvas.scrollX, GameCanvas.cameraY);
                  break;
               }
               GameCanvas.blinker.paint(g);
               break;
            }
            else {
               break;
            }
         }
         case 5: {
            drawSky(g);
            drawObstacles(g);
            drawHills(g);
            drawGround(g);
            g.setClip(0, 0, 176, 208);
            g.setColor(9559029);
            if (GameCanvas.scrollX - GameCanvas.panelStartX >> 10 < GameCanvas.sprites[11].frameWidths[0]) {
               // While sliding, the panel's left edge is 176 minus the pixels scrolled since
               // panelStartX, so it enters from the right edge.
               g.fillRect(176 + (GameCanvas.panelStartX - GameCanvas.scrollX >> 10) + 1, 0, GameCanvas.sprites[11].frameWidths[0], 208);
               GameCanvas.sprites[11].drawFrameParts(g, 0, 176 + GameCanvas.sprites[11].frameWidths[0] + (GameCanvas.panelStartX - GameCanvas.scrollX >> 10), 104, 0);
            }
            else {
               g.fillRect(176 - GameCanvas.sprites[11].frameWidths[0] + 1, 0, GameCanvas.sprites[11].frameWidths[0], 208);
               GameCanvas.blinker.paint(g);
            }
            g.setClip(0, 0, 176, 208);
            // A cameraY of -52 pixels gives top 156, so the tinted overlay covers the bottom 52
            // rows of the panel column.
            final int top = 208 + (GameCanvas.cameraY >> 10);
            drawTiledImage(g, 176 + (GameCanvas.panelStartX - GameCanvas.scrollX >> 10), top, GameCanvas.sprites[11].frameWidths[0], 208 - top, -1157075054);
            break;
         }
      }
   }

   /**
    * Wraps in both directions over 0..2: forward from 2 gives 0, and backward from 0 gives 2.
    */
   private static void cycleSoundSetting(final boolean forward) {
      if (forward) {
         if (++soundChoice > 2) {
            soundChoice = 0;
         }
      }
      else if (--soundChoice < 0) {
         soundChoice = 2;
      }
      applySoundSetting();
   }

   private static void setSoundSetting(final int index) {
      soundChoice = index;
      applySoundSetting();
   }

   /**
    * Maps selection 0, 1 and 2 to soundPageId 48, 49 and 47. The first sound flag is true only for
    * selection 0, the second only for selection 1, and the third is always true.
    */
   private static void applySoundSetting() {
      if (soundChoice == 0) {
         GameCanvas.soundPageId = 48;
      }
      else if (soundChoice == 1) {
         GameCanvas.soundPageId = 49;
      }
      else {
         GameCanvas.soundPageId = 47;
      }
      setSoundFlags(soundChoice == 0, soundChoice == 1, true);
   }

   /**
    * vibrationEnabled is read after setVibration and saveState, so the 500 vibration depends on the value
    * those calls leave.
    */
   private static void toggleVibration() {
      setVibration(!vibrationEnabled);
      saveState();
      if (vibrationEnabled) {
         vibrate(500);
      }
   }

   public static void playSound(final int sound, final int loops) {
      // Nothing is queued when both music flags are off; -1 means no sound.
      if ((sfxEnabled || musicEnabled) && sound != -1) {
         queuePlay(sound, loops);
      }
   }

   /**
    * The record layout is one byte each for soundChoice, vibrationEnabled and packIndex, then five
    * achievement bytes, one boolean per unlocked entry, playerMoney, six boughtLevels ints and
    * flightCount; loadState reads it in the same order.
    */
   private static void saveState() {
      DataOutputStream ds = null;
      try {
         final ByteArrayOutputStream record = new ByteArrayOutputStream();
         ds = new DataOutputStream(record);
         ds.writeByte(soundChoice);
         ds.writeByte(vibrationEnabled ? 1 : 0);
         // writeByte keeps only the low 8 bits, so values must fit -128..127; the default -1
         // round-trips through readByte.
         ds.writeByte(packIndex);
         for (int i = 0; i < 5; ++i) {
            ds.writeByte(achievementStates[i]);
         }
         for (int i = 0; i < GameCanvas.unlocked.length; ++i) {
            ds.writeBoolean(unlocked[i]);
         }
         ds.writeInt(playerMoney);
         for (int i = 0; i < 6; ++i) {
            ds.writeInt(boughtLevels[i]);
         }
         ds.writeInt(flightCount);
         // The buffer is handed on before ds is closed; DataOutputStream writes straight through
         // to the byte array, so every field is already in record.
         writeSaveRecord(record);
      }
      catch (Throwable t) {
         try {
            if (ds != null) {
               ds.close();
            }
         }
         catch (Throwable t2) {}
         return;
      }
      try {
         ds.close();
      }
      catch (Throwable ex) {}
   }

   private static void loadState() {
      DataInputStream ds = null;
      final ByteArrayInputStream record = readSaveRecord();
      try {
         // A missing or empty record loads defaults and saves them at once, so the next load finds
         // a full record.
         if (record == null || record.available() == 0) {
            setSoundSetting(2);
            setVibration(true);
            packIndex = -1;
            resetState();
            saveState();
            if (saveErrorState != 0) {
               saveErrorState = 0;
               saveFailed = true;
            }
         }
         else {
            ds = new DataInputStream(record);
            setSoundSetting(ds.readByte());
            setVibration(ds.readByte() == 1);
            packIndex = ds.readByte();
            for (int i = 0; i < 5; ++i) {
               achievementStates[i] = ds.readByte();
            }
            // The number of booleans read follows unlocked.length, so changing that length shifts
            // every later field in records written before the change.
            for (int i = 0; i < GameCanvas.unlocked.length; ++i) {
               unlocked[i] = ds.readBoolean();
            }
            playerMoney = ds.readInt();
            for (int i = 0; i < 6; ++i) {
               boughtLevels[i] = ds.readInt();
            }
            flightCount = ds.readInt();
         }
      }
      catch (Exception e) {
         return;
      }
      finally {
         try {
            if (ds != null) {
               ds.close();
            }
         }
         catch (Throwable t3) {}
      }
   }

   /**
    * Achievement 0 starts at 0 and the other four at -1. The six negative price tables are
    * rebuilt as new arrays on each call: four have ten entries, and the fourth and fifth have
    * three.
    */
   private static void resetState() {
      achievementStates[0] = 0;
      for (int i = 1; i < 5; ++i) {
         achievementStates[i] = -1;
      }
      for (int i = 0; i < GameCanvas.unlocked.length; ++i) {
         unlocked[i] = false;
      }
      playerMoney = 0;
      for (int i = 0; i < 6; ++i) {
         boughtLevels[i] = 0;
      }
      flightCount = 0;
      selectedDifficulty = 0;
      final int[] pricesA = { -10, -30, -50, -90, -175, -300, -600, -1000, -2000, -4000 };
      final int[] pricesB = { -15, -45, -80, -150, -400, -750, -1500, -3500, -6000, -10000 };
      final int[] pricesC = { -10, -30, -50, -100, -175, -375, -800, -2000, -4000, -6500 };
      final int[] pricesD = { -50, -1000, -5000 };
      final int[] pricesE = { -250, -2000, -10000 };
      final int[] pricesF = { -50, -100, -150, -300, -600, -1000, -2000, -3500, -6000, -10000 };
      rampPrices = pricesA;
      launchPrices = pricesB;
      dragPrices = pricesC;
      wingPrices = pricesD;
      boosterPrices = pricesE;
      fuelPrices = pricesF;
      // The rows share the arrays held by the named fields, so a change made through either
      // reference shows in both.
      upgradePrices[0] = rampPrices;
      upgradePrices[1] = launchPrices;
      upgradePrices[2] = dragPrices;
      upgradePrices[3] = wingPrices;
      upgradePrices[4] = boosterPrices;
      upgradePrices[5] = fuelPrices;
      // Only the first three lanes are cleared, so tutorialPopups must have at least three entries.
      for (int i = 0; i < 3; ++i) {
         tutorialPopups[i] = false;
      }
   }
	/*
	 * Draws a difficulty and achievement status panel and a slot board limited by a budget, and
	 * advances the flight physics, all through static state shared by these methods. The board methods
	 * read per-group slot arrays in upgradePrices; refreshShopLevels and markUnaffordableLevels zero these arrays and mark
	 * slots over budget. drawSlotColumn and drawSlotRow hand the selected slot to drawSlotCost and
	 * drawWarning. drawShop writes boardTop and boardBottom before drawing any slot, so
	 * drawSlotCost reads this pass's margins. setFlightPhase switches the player mode, and mode 2 goes
	 * straight into updatePhysics, which reads keys, adjusts tilt, boostLeft and scroll, then steps actors,
	 * spawning, milestones, players and scrolling in that order.
	 */


    private static void drawDifficultyScreen(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        Animation animation = sprites[9];
        selectFontDefaultStyle(1);
        // Height of the header band: the frame 20 icon height plus 10 pixels of padding.
        int bandHeight = animation.frameHeights[20] + 10;
        fillBand(g, 0x165183, 5 + sprites[1].frameWidths[6], 6 + sprites[1].frameHeights[4], bandHeight);
        fillBand(g, 0x54a7e5, 5 + sprites[1].frameWidths[6], 6 + sprites[1].frameHeights[4] + bandHeight, (208 - (6 + sprites[1].frameHeights[4]) - bandHeight - 10) - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2));
        int badgeX = 176 - (5 + sprites[1].frameWidths[7]);
        int badgeY = 208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2);
        // Pushes the difficulty badge down when the bottom edge of the header band plus the badge
        // height would be below badgeY, so the badge clears the band.
        if(6 + sprites[1].frameHeights[4] + bandHeight + sprites[9].frameHeights[30] > badgeY)
            badgeY += (6 + sprites[1].frameHeights[4] + bandHeight + sprites[9].frameHeights[30]) - badgeY;
        sprites[9].drawFrameParts(g, 26 + selectedDifficulty, badgeX, badgeY, 0);
        paintFrame(g);
        g.setClip(0, 0, 176, 208);
        int iconRowY = 6 + sprites[1].frameHeights[4] + (bandHeight >> 1);
        int innerLeft = 5 + sprites[1].frameWidths[6];
        fontSheet.prepareFrame(0);
        // labelColW is the width of the wider of the two label pages, so both centred labels share
        // one column.
        int labelColW = measureWidth(getPageData(159)) < measureWidth(getPageData(160)) ? measureWidth(getPageData(160)) : measureWidth(getPageData(159));
        drawPageText(g, 159, innerLeft + 2 + labelColW / 2, iconRowY, 33);
        drawPageText(g, 160, innerLeft + 2 + labelColW / 2, iconRowY, 17);
        // Splits what is left of the inner width after the labels and one icon into four gaps
        // between the five difficulty icons, never narrower than one icon.
        int iconStep = ((176 - (5 + sprites[1].frameWidths[6]) - (5 + sprites[1].frameWidths[7]) - 6 - labelColW - animation.frameWidths[10]) / 4);
        int difficultyIconX = 5 + sprites[1].frameWidths[6] + 4 + labelColW + animation.frameWidths[10] / 2;
        if(iconStep < animation.frameWidths[10])
            iconStep = animation.frameWidths[10];
        for(int diffLevel = 0; diffLevel < 5; diffLevel++)
        {
            int frameBase;
            // Frames 10 to 14 mark the selected difficulty, 0 to 4 locked ones, and 5 to 9
            // unlocked ones, offset by the loop index.
            if(diffLevel == selectedDifficulty)
                frameBase = 10;
            else if(achievementStates[diffLevel] == -1)
                frameBase = 0;
            else
                frameBase = 5;
            animation.drawFrameParts(g, frameBase + diffLevel, difficultyIconX, iconRowY, 0);
            difficultyIconX += iconStep;
        }
        int stripLeft = 5 + sprites[1].frameWidths[6];
        int stripTop = (208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2) - 10) - sprites[3].frameHeights[0];
        int stripEnd = 176 - (5 + sprites[1].frameWidths[6]);
        // Clips to the bottom strip so the tiles drawn next stop at the right inner edge even when
        // the last tile would overflow.
        g.setClip(stripLeft, stripTop, stripEnd - (5 + sprites[1].frameWidths[7]), sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2 + 10);
        for(int stripTileX = stripLeft; stripTileX < 176 - (5 + sprites[1].frameWidths[7]); stripTileX += sprites[3].frameWidths[0])
            sprites[3].drawFrameParts(g, 0, stripTileX, (208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2) - 10), 32);

        g.setClip(0, 0, 176, 208);
        g.setColor(0x86f92);
        g.fillRect(stripLeft, (208 - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2) - 10), 176 - stripLeft - (5 + sprites[1].frameWidths[7]), 10);
        if(achievementStates[selectedDifficulty] != -1)
        {
            // the last difficulty lists five achievements, the others four
            int belowBandHeight = 208 - (6 + sprites[1].frameHeights[4]) - bandHeight;
            // Divides the body height, less the footer and 6 pixels, into equal rows, one per
            // achievement.
            int rowStep = (belowBandHeight - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2) - 6) / (selectedDifficulty == 4 ? 5 : 4);
            int achievementIconWidth = animation.frameWidths[17];
            int rowIconX = (5 + sprites[1].frameWidths[6] + 4);
            int entryY = 6 + sprites[1].frameHeights[4] + bandHeight + 3 + (rowStep / 2);
            for(int entryNo = 0; entryNo < (selectedDifficulty == 4 ? 5 : 4); entryNo++)
            {
                fontSheet.prepareFrame(0);
                // Entries are grouped by four per selectedDifficulty (selectedDifficulty << 2), so difficulty 4's
                // fifth entry reaches index 20.
                if(unlocked[(selectedDifficulty << 2) + entryNo])
                    animation.drawFrameParts(g, 15 + entryNo, rowIconX, entryY, 0);
                else
                    animation.drawFrameParts(g, 21 + entryNo, rowIconX, entryY, 0);
                String bonusLabel;
                switch(entryNo)
                {
                // Index 0, and also index 4, which only difficulty 4 reaches, fall through to page
                // 54.
                default:
                    bonusLabel = getPageText(54) + " " + goalThresholds[(selectedDifficulty << 2) + entryNo] + " " + getPageText(58);
                    break;

                case 1:
                    bonusLabel = getPageText(55) + " " + goalThresholds[(selectedDifficulty << 2) + entryNo] + " " + getPageText(58);
                    break;

                case 2:
                    bonusLabel = getPageText(56) + " " + goalThresholds[(selectedDifficulty << 2) + entryNo] + " " + getPageText(59);
                    break;

                case 3:
                    bonusLabel = getPageText(57) + " " + goalThresholds[(selectedDifficulty << 2) + entryNo] + " " + getPageText(60);
                    break;
                }
                // Unlocked entries show a completion page; locked ones show the cost in goalRewards, or
                // "( ? )" for the fifth entry.
                if(unlocked[(selectedDifficulty << 2) + entryNo])
                {
                    if(entryNo == 4)
                    {
                        selectFontImage(1);
                        drawText(g, getPageText(61), rowIconX + achievementIconWidth + 4, entryY, 2);
                    } else
                    {
                        drawText(g, bonusLabel, rowIconX + achievementIconWidth + 4, entryY, 32);
                        selectFontImage(1);
                        drawText(g, getPageText(62), rowIconX + achievementIconWidth + 4, entryY, 16);
                    }
                } else
                {
                    drawText(g, bonusLabel, rowIconX + achievementIconWidth + 4, entryY, 32);
                    selectFontImage(0);
                    if(entryNo == 4)
                        drawText(g, "( ? )", rowIconX + achievementIconWidth + 4, entryY, 16);
                    else
                        drawText(g, "( " + goalRewards[selectedDifficulty] + "$ )", rowIconX + achievementIconWidth + 4, entryY, 16);
                }
                entryY += rowStep;
            }

        }
        if(achievementStates[selectedDifficulty] == -1)
        {
            int lockedTop = 6 + sprites[1].frameHeights[4] + bandHeight;
            int lockLeft = 5 + sprites[1].frameWidths[6];
            int lockHeight = 208 - lockedTop - (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2);
            int lockWidth = 176 - lockLeft - (5 + sprites[1].frameWidths[7]);
            g.setClip(0, 0, 176, 208);
            // Covers the body with a tiled image before the locked message is drawn over it.
            drawTiledImage(g, lockLeft, lockedTop, lockWidth, lockHeight, -1156759697);
            lockHeight -= 10;
            int unlockedCount = 0;
            // Counts unlocked entries, leaving out the last five.
            for(int unlockIndex = 0; unlockIndex < unlocked.length - 5; unlockIndex++)
                if(unlocked[unlockIndex])
                    unlockedCount++;

            // achievements needed to unlock the selected difficulty
            int neededCount = 0;
            // Cumulative thresholds: 0, 2, 6, 10 and 16 unlocked achievements for difficulties 0
            // to 4.
            switch(selectedDifficulty)
            {
            case 1:
                neededCount = 2;
                break;

            case 2:
                neededCount = 6;
                break;

            case 3:
                neededCount = 10;
                break;

            case 4:
                neededCount = 16;
                break;

            default:
                neededCount = 0;
                break;
            }
            selectFontImage(0);
            // Shows how many are still needed; for example, difficulty 3 with 7 unlocked shows 10
            // - 7 = 3 with page 64, and page 65 is used only when exactly one remains.
            drawWrappedLines(g, encodeText(getPageText(63) + " " + (neededCount - unlockedCount) + " " + ((neededCount - unlockedCount) != 1 ? getPageText(64) : getPageText(65))), lockLeft + 5, lockedTop, lockWidth - 10, lockHeight, 3);
        }
    }

    /**
     * Zeroes the plain slots of every group, then re-applies the budget to each group's budgeted
     * slots.
     */
    private static void refreshShopLevels()
    {
        for(int i = 0; i < 6; i++)
        {
            int[] slots = upgradePrices[i];
            for(int j = 0; j < boughtLevels[i]; j++)
                slots[j] = 0;

        }

        markUnaffordableLevels(0);
        markUnaffordableLevels(1);
        markUnaffordableLevels(2);
        markUnaffordableLevels(3);
        // Groups 4 and 5 are re-clamped only when the first slot of the group before them is zero.
        if(upgradePrices[3][0] == 0)
            markUnaffordableLevels(4);
        if(upgradePrices[4][0] == 0)
            markUnaffordableLevels(5);
    }

    /**
     * Walks the budgeted slots in order, keeping a running sum of the absolute values of those
     * that fit and negating those that would exceed playerMoney. Because a slot over budget is
     * skipped and the walk continues, a later smaller slot can still fit: with playerMoney 10,
     * values 4, 5, 3, 1 become 4, 5, -3, 1.
     */
    private static void markUnaffordableLevels(int group)
    {
        int budgetUsed = 0;
        int[] slots = upgradePrices[group];
        for(int j = boughtLevels[group]; j < slots.length; j++)
        {
            // Takes the absolute value, so a slot marked negative earlier is counted again and can
            // become positive if the budget now allows it.
            int slotCost = slots[j] <= 0 ? -slots[j] : slots[j];
            // slots past the budget are marked negative
            if(budgetUsed + slotCost > playerMoney)
            {
                slots[j] = -slotCost;
                continue;
            }
            slots[j] = slotCost;
            budgetUsed += slotCost;
        }

    }

    private static void drawShop(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        Animation boardAnim = sprites[8];
        boardBottom = sprites[2].frameHeights[0] + sprites[1].frameHeights[15] - 1;
        boardTop = 8;
        int slotSpacing = sprites[8].frameHeights[3];
        int buttonHeight = sprites[8].frameHeights[0];
        // Free height for slot rows after the margins, the header strip and font2LineHeight are taken
        // off.
        int availableHeight = 208 - boardTop - boardBottom - (sprites[8].frameHeights[10] + sprites[8].frameHeights[37]) - font2LineHeight;
        int slotRowsHeight;
        if(compactMode)
        {
            if(compactPage == 0)
                slotRowsHeight = availableHeight - visibleRows * slotSpacing;
            else
                slotRowsHeight = availableHeight - (slotSpacing + (buttonHeight << 1));
        } else
        {
            slotRowsHeight = availableHeight - ((slotSpacing << 2) + (buttonHeight << 1));
        }
        // Leftover pixels split between the top and bottom margins; for example, 103 pixels with
        // visibleRows 4 give 103 % 5 = 3, so boardTop gains 1, boardBottom gains 2 and each slot height is
        // 20.
        int extraPixels = slotRowsHeight % (visibleRows + 1);
        boardTop += extraPixels >> 1;
        boardBottom += extraPixels - (extraPixels >> 1);
        int slotHeight = slotRowsHeight / (visibleRows + 1);
        g.setColor(0xd3f6f);
        g.fillRect(0, 0, 176, boardTop);
        g.fillRect(0, boardTop, 6, 208 - boardBottom);
        g.fillRect(170, boardTop, 6, 208 - boardBottom);
        fillBand(g, 0xd3f6f, 0, 208 - boardBottom, boardBottom);
        drawFramedBox(g, 6, boardTop, 164, 208 - boardBottom - boardTop);
        g.setClip(0, 0, 176, 208);
        int verticalSpan = sprites[8].frameHeights[10] + sprites[8].frameHeights[37];
        int dividerHeight = boardAnim.frameHeights[38];
        // When the header height is not a multiple of the divider piece, one extra piece is drawn
        // aligned to the bottom so the dividers reach it.
        if(verticalSpan % dividerHeight != 0)
        {
            int extraDividerY = boardTop + (sprites[8].frameHeights[10] + sprites[8].frameHeights[37]) - dividerHeight;
            boardAnim.drawFrameParts(g, 38, 72, extraDividerY, 0);
            boardAnim.drawFrameParts(g, 38, 130, extraDividerY, 0);
        }
        int edgeY = boardTop;
        int pairCount = verticalSpan / dividerHeight;
        for(int i = 0; i < pairCount; i++)
        {
            boardAnim.drawFrameParts(g, 38, 72, edgeY, 0);
            boardAnim.drawFrameParts(g, 38, 130, edgeY, 0);
            edgeY += dividerHeight;
        }

        int sliderY = boardTop + (sprites[8].frameHeights[10] + sprites[8].frameHeights[37]);
        int sliderWidth = boardAnim.frameWidths[37];
        // Same trick for the horizontal strip: an extra piece is drawn flush with the right edge
        // when 164 is not a multiple of the piece width.
        if(164 % sliderWidth != 0)
            boardAnim.drawFrameParts(g, 37, 170 - sliderWidth, sliderY, 0);
        int sliderX = 6;
        int sliderCount = 164 / sliderWidth;
        for(int i = 0; i < sliderCount; i++)
        {
            boardAnim.drawFrameParts(g, 37, sliderX, sliderY, 0);
            sliderX += sliderWidth;
        }

        int handleY = boardTop + ((sprites[8].frameHeights[10] + sprites[8].frameHeights[37]) - boardAnim.frameHeights[37]) / 2;
        boardAnim.drawFrameParts(g, 10, 6, handleY, 0);
        boardAnim.drawFrameParts(g, 11, 72, handleY, 0);
        boardAnim.drawFrameParts(g, 12, 130, handleY, 0);
        // compact mode shows either the columns (page 0) or the rows (page 1)
        if(compactMode && compactPage == 0 || !compactMode)
        {
            int columnOneY = boardTop + (sprites[8].frameHeights[10] + sprites[8].frameHeights[37]) + slotHeight + slotSpacing / 2;
            drawSlotColumn(g, 14, 5, columnOneY, 0, shopGroup == 0 ? shopSlot : -1);
            columnOneY += slotHeight + slotSpacing;
            drawSlotColumn(g, 16, 6, columnOneY, 1, shopGroup == 1 ? shopSlot : -1);
            // handleY is reused here to hold the y of the third column, from which the rows below
            // are placed in full mode.
            handleY = columnOneY + (slotHeight + slotSpacing);
            drawSlotColumn(g, 15, 7, handleY, 2, shopGroup == 2 ? shopSlot : -1);
        }
        int rowStartY;
        if(compactMode)
        {
            if(compactPage == 0)
                rowStartY = (boardTop + (sprites[8].frameHeights[10] + sprites[8].frameHeights[37])) + slotHeight + slotSpacing / 2;
            else
                rowStartY = (boardTop + (sprites[8].frameHeights[10] + sprites[8].frameHeights[37])) + slotHeight + buttonHeight / 2;
        } else
        {
            rowStartY = handleY + (slotHeight + slotSpacing / 2 + buttonHeight / 2);
        }
        // Full mode draws rows 3 and 4 and column 5 below the columns; compact mode draws them
        // only on page 1.
        if(compactMode && compactPage == 1 || !compactMode)
        {
            drawSlotRow(g, 17, 20, rowStartY, 3, shopGroup == 3 ? shopSlot : -1);
            rowStartY += slotHeight + buttonHeight;
            drawSlotRow(g, 23, 26, rowStartY, 4, shopGroup == 4 ? shopSlot : -1);
            drawSlotColumn(g, 13, 8, rowStartY + (slotHeight + (buttonHeight / 2 + slotSpacing / 2)), 5, shopGroup == 5 ? shopSlot : -1);
        }
        selectFontStyle(2, 0);
        int labelY = 208 - boardBottom;
        g.setColor(0xffffff);
        selectFontStyle(2, 1);
        drawPageText(g, upgradeNamePages[shopGroup], 88, labelY, 33);
        int buttonSideWidth = boardAnim.frameWidths[10];
        int labelWidth = 66 - buttonSideWidth - boardAnim.frameWidths[38] - 1;
        drawWrappedLines(g, encodeText("" + playerMoney), buttonSideWidth + 6, boardTop, labelWidth, sprites[8].frameHeights[10] + sprites[8].frameHeights[37], 40);
        labelWidth = 40 - boardAnim.frameWidths[12] - 1;
        // The level number is drawn one-based from flightCount.
        drawWrappedLines(g, encodeText("" + (flightCount + 1)), 170 - labelWidth, boardTop, labelWidth, sprites[8].frameHeights[10] + sprites[8].frameHeights[37], 40);
        if(compactMode)
        {
            drawTextBlock(g, encodeText("" + (compactPage + 1) + "/2"), 170 - measureWidth(encodeText("" + (compactPage + 1) + "/2")), 208 - boardBottom, 32);
        }
    }

    /**
     * Draws a group label and ten slot icons spaced evenly across the 164-pixel inner width after
     * the label. Empty slots use emptyFrame, others use frame 3, with frame 9 added when the value
     * is positive. The selected slot also gets a cursor, its value and a warning.
     */
    private static void drawSlotColumn(Graphics g, int labelFrame, int emptyFrame, int y, int group, int selected)
    {
        Animation anim = sprites[8];
        anim.drawFrameParts(g, labelFrame, 6, y, 0);
        int iconWidth = anim.frameWidths[15];
        // The label column is 1.25 times the width of frame 15, and each slot step is a tenth of
        // what remains.
        int labelWidth = iconWidth + (iconWidth >> 2);
        int step = (164 - labelWidth) / 10;
        int x = labelWidth + 6 + (step >> 1);
        int slots[] = upgradePrices[group];
        for(int i = 0; i < 10; i++)
        {
            if(slots[i] == 0)
                anim.drawFrameParts(g, emptyFrame, x, y, 0);
            else
            if(slots[i] != 0)
            {
                anim.drawFrameParts(g, 3, x, y, 0);
                if(slots[i] > 0)
                    anim.drawFrameParts(g, 9, x, y, 0);
            }
            if(i == selected)
            {
                anim.drawFrameParts(g, 4, x, y, 0);
                drawSlotCost(g, group, selected);
                drawWarning(g, slots[selected]);
            }
            x += step;
        }

    }

    /**
     * Draws three button slots at fixed x positions 33, 87 and 141; frame 1 marks an empty slot
     * and frame 0 a filled one, under the slot's own icon.
     */
    private static void drawSlotRow(Graphics g, int blockedFrame, int firstFrame, int y, int group, int selected)
    {
        Animation anim = sprites[8];
        int x = 33;
        int slots[] = upgradePrices[group];
        for(int i = 0; i < 3; i++)
        {
            // Once a negative slot is seen, firstFrame stays set to blockedFrame for the rest of
            // this call.
            if(slots[i] < 0)
                firstFrame = blockedFrame;
            anim.drawFrameParts(g, 0 + (slots[i] == 0 ? 1 : 0), x, y, 0);
            anim.drawFrameParts(g, firstFrame + i, x, y, 0);
            if(i == selected)
            {
                anim.drawFrameParts(g, 2, x, y, 0);
                drawSlotCost(g, group, selected);
                drawWarning(g, slots[selected]);
            }
            x += 54;
        }

    }

    /**
     * Shows the sum of the absolute budgeted values from boughtLevels[group] up to and including
     * slot, and 0 for a plain slot; for example, with boughtLevels 2 and values 3, -4, 5 from index
     * 2, slot 3 shows 3 + 4 = 7.
     */
    private static void drawSlotCost(Graphics g, int group, int slot)
    {
        int total = 0;
        if(slot >= boughtLevels[group])
        {
            int slots[] = upgradePrices[group];
            for(int i = boughtLevels[group]; i < slots.length; i++)
            {
                total += slots[i] <= 0 ? -slots[i] : slots[i];
                if(i >= slot)
                    break;
            }

        }
        int iconWidth = sprites[8].frameWidths[11];
        int width = 58 - iconWidth - sprites[8].frameWidths[38] - 1;
        int x = iconWidth + 72;
        // Uses the boardTop computed by drawShop during this draw, so this must run after
        // drawShop's margin update.
        g.setColor(0xffffff);
        selectFontStyle(2, 0);
        drawWrappedLines(g, encodeText("" + total), x, boardTop, width, sprites[8].frameHeights[10] + sprites[8].frameHeights[37], 40);
    }

    private static void drawWarning(Graphics g, int value)
    {
        // Only a positive slot value, one within budget, shows the page 75 notice in the footer.
        if(value <= 0)
            return;
        g.setColor(0xffffff);
        selectFontDefaultStyle(1);
        drawPageWrapped(g, 75, 0, 208 - sprites[2].frameHeights[0], 176, sprites[2].frameHeights[0] - 1, 0, 33);
    }

    /**
     * Phase 1 plays a sound and enters player mode 1; phase 2 also queues a stop, starts a looping
     * sound and runs one physics update right away; phase 0 resets the keys and clears gridSliding;
     * any other value only stores the phase.
     */
    static void setFlightPhase(int newPhase)
    {
        flightPhase = newPhase;
        switch(newPhase)
        {
        default:
            break;

        case 1:
            playSound(8196, 1);
            player.setMode(1);
            break;

        case 2:
            queueStop(8196);
            playSound(8197, 1);
            playSound(32769, -1);
            player.setMode(2);
            updatePhysics();
            break;

        case 0:
            player.setMode(0);
            resetInput();
            gridSliding = false;
            break;
        }
    }

    private static void updatePhysics()
    {
        // A release of this key opens the pause menu and skips the rest of the update, including
        // actors and scrolling.
        if(wasPressed(8192L))
        {
            openPauseMenu();
            return;
        }
        boostActive = false;
        // The keys are checked in priority order, so only one of tilt left, tilt right or fire
        // acts per update.
        if(isHeld(65536L) || wasPressed(65536L))
        {
            if(player.mode == 2)
            {
                tilt += -5;
                if(tilt < -90)
                    tilt = -90;
            }
        } else
        if(isHeld(32768L) || wasPressed(32768L))
        {
            if(player.mode == 2)
            {
                tilt += 5;
                if(tilt > 90)
                    tilt = 90;
            }
        } else
        if((isHeld(16384L) || wasPressed(16384L)) && boostLeft > 0 && player.mode != 4 && player.mode != 5 && player.mode != 6 && player.mode != 3)
        {
            boostLeft--;
            boostActive = true;
            if(!isBoostLoopPlaying())
                playSound(8201, -1);
        }
        // When fire was not active this update, the looping sound is stopped through
        // queueStop.
        if(!boostActive && isBoostLoopPlaying())
            queueStop(8201);
        if(player.mode == 2 || player.mode == 3 || player.mode == 4 || player.mode == 5)
        {
            updateFlight();
            if((player.mode == 4 || player.mode == 5) && cameraY < -106496)
                scroll(0, 3072);
        } else
        if(player.mode == 6)
        {
            // Landing sequence: the countdown and tilt move toward zero and 90, with sound stopped
            // one step before the end.
            landingTicks--;
            tilt += 5;
            if(tilt > 90)
                tilt = 90;
            if(landingTicks == 1)
                stopIfPlaying();
            // Finishes only when both the countdown and tilt have ended, then moves to screen 20,
            // advances flightCount and unblocks all three lanes.
            if(landingTicks <= 0 && tilt == 90)
            {
                updateMilestones();
                roundOver = true;
                switchScreen(20, true);
                flightCount++;
                if(flightCount > 98)
                    flightCount = 98;
                playSound(32770, 1);
                for(int i = 0; i < 3; i++)
                    tutorialPopups[i] = false;

            }
        }
        scroll(stepDx, stepDy);
        if(player.mode == 2)
        {
            // vertical and horizontal components of the current tilt, scaled to 1024
            int vertFactor = (cosDegrees(90 - tilt) << 10) / 1000;
            int horizFactor = (cosDegrees(tilt) << 10) / 1000;
            int heightGap = getPlayerScreenY();
            Animation refSheet = player.animation;
            if(wingOverlay != null)
                refSheet = wingOverlay;
            // screenX is the player's horizontal screen offset after the fixed-point shift, corrected
            // by the frame's anchor; wingOverlay is used instead of the player's own animation when
            // it is set.
            int screenX = (player.posX - scrollX >> 10) + ((-refSheet.getAnchorX(0) + refSheet.getOffsetX(0, 0)));
            // While not firing, the view eases toward a gap of targetHeightGap by one tilt-scaled step and
            // then snaps back if it overshoots.
            if(!boostActive)
            {
                if(heightGap > targetHeightGap)
                {
                    int panStep = (int)(5120L * vertFactor >> 10);
                    scroll(0, -(panStep>0?panStep:-panStep));
                    int newGap;
                    if((newGap = getPlayerScreenY()) < targetHeightGap)
                        scroll(0, (targetHeightGap - newGap) << 10);
                } else
                if(heightGap < targetHeightGap)
                {
                    int panOrGap = (int)(5120L * vertFactor >> 10);
                    scroll(0, panOrGap>0?panOrGap:-panOrGap);
                    if((panOrGap = getPlayerScreenY()) > targetHeightGap)
                        scroll(0, -((panOrGap - targetHeightGap) << 10));
                }
                if(screenX > targetScreenX)
                    scroll((int)(5120L * horizFactor >> 10), 0);
            } else
            if((screenX - targetScreenX) < 17 && ((heightGap - targetHeightGap) > 0 ? heightGap - targetHeightGap : -(heightGap - targetHeightGap)) < 17)
                scroll(-((int)(5120L * horizFactor >> 10)), -((int)(5120L * vertFactor >> 10)));
        }
        // Order matters: actors move before spawning and milestones, and scrolling is updated
        // last, after the players.
        updateActors();
        updateObstacles();
        if(!roundOver)
            updateMilestones();
        if(endingReached)
        {
            stopIfPlaying();
            awardFlightRewards();
            requestMode(75);
            roundOver = true;
            endingReached = false;
        }
        updatePlayers();
        updateGridSlide();
    }
	/*
	 * Runs a flight-and-landing round on a 176×208 screen, with all state held in static fields.
	 * Positions and speeds are fixed-point values scaled by 1024. initLevel reads a path and tuning
	 * values for the chosen difficulty and launches at a set speed and tilt. Each tick, updateFlight
	 * moves the player according to player.mode: flight (2), bounce (3), crash slide (4), sinking (5)
	 * and rest (6). updateObstacles, scroll and the update methods follow the camera. The draw methods
	 * paint the HUD, the actors, the speed or wind lines and the sliding grid relative to scrollX and
	 * cameraY.
	 */


    /**
     * Marks the sidebar as shown and stops playback before switching to screen 15; the order
     * matches the calls as written.
     */
    private static void openPauseMenu() {
        inFlightMenu = true;
        stopIfPlaying();
        switchScreen(15, true);
    }

    /**
     * Starts the grid sliding in from the right edge (x 176), with the first step equal to one
     * cell width.
     */
    static void startGridSlide() {
        gridSliding = true;
        gridX = 176;
        gridSlideStep = sprites[23].frameWidths[2];
    }

    /**
     * Moves the grid left by an amount that grows by 1 each tick, e.g. with 8-pixel cells it moves
     * 8, 9, 10 and so on. It stops once the grid's right edge (gridX + gridWidth) is past x 0.
     */
    private static void updateGridSlide() {
        if (gridSliding) {
            gridX -= gridSlideStep;
            ++gridSlideStep;
            if (gridX + gridWidth < 0) {
                gridSliding = false;
            }
        }
    }

    private static void updatePlayers() {
        player.update();
        if (boostActive) {
            boosterFlame.update();
        }

    }

    /**
     * Advances rampStep along the path until the summed segment lengths reach (rampStep + 1) *
     * (velocityX / rampPathLength); rampPathLength must be nonzero or the division throws.
     */
    public static void advancePathStep() {
        int travelled = 0;

        // The target is re-evaluated each pass, so it grows with rampStep, and velocityX /
        // rampPathLength is taken as the length per point.
        while (travelled < (rampStep + 1) * (velocityX / rampPathLength)) {
            ++rampStep;
            // On reaching the end, rampStep is left equal to the array length, so later reads
            // must bound-check it.
            if (rampStep >= rampPathX.length) {
                break;
            }

            int dx = rampPathX[rampStep] - rampPathX[rampStep - 1];
            int dy = rampPathY[rampStep] - rampPathY[rampStep - 1];
            int fixedDx = dx << 10;
            int fixedDy = dy << 10;
            // Segment length: with dx 3 and dy 4 the squares are 9216 and 16384, their sum 25600
            // >> 10 gives 25 square pixels, isqrt gives 5, and << 10 turns that back into 5120.
            travelled += isqrt((int) ((long) fixedDx * fixedDx >> 10) + (int) ((long) fixedDy * fixedDy >> 10) >> 10) << 10;
        }

    }

    /**
     * Paints the backdrop, obstacles, bottom bar and level number; backgroundOnly skips the player
     * and the grid that sit on top.
     */
    private static void drawLaunchScene(Graphics g, boolean backgroundOnly) {
        g.setClip(0, 0, 176, 208);
        g.setColor(3645387);
        g.fillRect(0, 0, 176, 208);
        if (scrollX == 0) {
            scrollX = 180224;
        }

        drawObstacles(g);

        // Tile the bar along the bottom edge
        short step = sprites[17].frameWidths[1];
        for (int x = 0; x < 176; x += step) {
            sprites[17].drawFrameParts(g, 1, x, 208, 0);
        }

        sprites[17].drawFrameParts(g, 0, 0, 208, 0);
        // Shown level number is one-based, built from the zero-based flightCount.
        String levelText = "" + (flightCount + 1);
        // The label position is taken from frame 0 of the bar sprite's origin and half its height,
        // so the text follows the bar artwork.
        int x = -sprites[17].getAnchorX(0) + sprites[17].frameWidths[0];
        int y = 208 - sprites[17].getAnchorY(0) + (sprites[17].frameHeights[1] >> 1);
        selectFontDefaultStyle(4);
        drawPageText(g, 165, x, y, 3);
        int textX = x + (sprites[17].frameWidths[1] / 3 << 1);
        int textY = y + sprites[17].frameHeights[1] / 10;
        drawTextBlock(g, encodeText(levelText), textX, textY, 8);
        if (!backgroundOnly) {
            player.paint(g);
            drawGrid(g);
        }

    }

    /**
     * Actors are drawn relative to the camera; the landing marker landingMarkerA is hidden once its
     * animation ends and while the player rests in mode 6.
     */
    private static void drawPlayers(Graphics g) {
        g.setClip(0, 0, 176, 208);
        player.paintAt(g, scrollX, cameraY);
        if (!landingMarkerA.isAnimationDone() && player.mode != 6) {
            landingMarkerA.paintAt(g, scrollX, cameraY);
        }

    }

    /**
     * Cells are square with side sprites[23].frameWidths[2]; a cell value of 0 is empty, and any other
     * value v draws frame v - 1.
     */
    private static void drawGrid(Graphics g) {
        if (gridSliding) {
            g.setClip(0, 0, 176, 208);

            for (int col = 0; col < gridWidth / sprites[23].frameWidths[2]; ++col) {
                for (int row = 0; row < 208 / sprites[23].frameWidths[2]; ++row) {
                    if (row < gridCells.length && col < gridCells[row].length && gridCells[row][col] != 0) {
                        int x = gridX + col * sprites[23].frameWidths[2];
                        int y = row * sprites[23].frameWidths[2];
                        // Cells off screen are skipped, since gridX can be negative or past the
                        // right edge while the grid slides.
                        if (x >= 0 && x < 176 && y >= 0 && y < 208) {
                            sprites[23].drawFrameParts(g, gridCells[row][col] - 1, x, y, 0);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws streak lines only in flight mode 2, angled along tilt using the same horizontal and vertical
     * factors as updateFlight.
     */
    private static void drawWind(Graphics g) {
        if (player.mode == 2) {
            g.setClip(0, 0, 176, 208);
            // cosDegrees results are divided by 1000 after << 10, so they are read as thousandths
            // and turned into 1024-scaled factors.
            int vertFactor = (cosDegrees(90 - tilt) << 10) / 1000;
            int horizFactor = (cosDegrees(tilt) << 10) / 1000;
            g.setColor(9627387);
            int count;
            int len;
            int startX;
            int startY;
            if (boostActive) {
                //Draw speed lines on screen
                for (int i = 0; i < 8; ++i) {
                    // Masking with Integer.MAX_VALUE makes nextInt non-negative, so the % n that
                    // follows gives 0 to n - 1; here the length is 29 to 58 pixels.
                    len = 29 + (random.nextInt() & Integer.MAX_VALUE) % 30;
                    startX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    startY = 0 + (random.nextInt() & Integer.MAX_VALUE) % 209;
                    len <<= 10;
                    int dx = (int) ((long) len * horizFactor >> 10) >> 10;
                    int dy = (int) ((long) len * vertFactor >> 10) >> 10;
                    g.drawLine(startX, startY, startX - dx, startY + dy);
                }

            } else {
                // For example, a speed of 85 pixels per tick gives 2 lines, and any speed below 40
                // gives none.
                count = flightSpeed / 40; //Draw wind lines, more of them the higher the speed
                if (velocityX <= 0) {
                    // With no forward speed the lines are drawn straight down.
                    horizFactor = 0;
                    vertFactor = 1024;
                }

                for (len = 0; len < count; ++len) {
                    startX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    startY = 0 + (random.nextInt() & Integer.MAX_VALUE) % 209;
                    // 45056 is 44 << 10, so each wind line is 44 pixels long, projected through
                    // horizFactor and vertFactor.
                    g.drawLine(startX, startY, startX - ((int) (45056L * horizFactor >> 10) >> 10), startY + ((int) (45056L * vertFactor >> 10) >> 10));
                }

            }
        }
    }

    /**
     * Resets the round for selectedDifficulty: loads the path, sets the launch speed and physics from
     * boughtLevels, resets actors and camera, then enters game mode 0.
     */
    private static void initLevel() {
        endingPhase = 0;
        flightDistance = 0;
        bestHeight = 0;
        topSpeed = 0;
        flightTime = 0;
        diving = false;
        diveDepth = 1024;
        boostActive = false;
        Animation sheet = sprites[18];
        int index = 0 + selectedDifficulty;
        // The number of path points comes from the counts entry for this difficulty and sizes all
        // three arrays.
        rampPathX = new int[rampPathLength = sheet.getStepCount(index)];
        rampPathY = new int[rampPathLength];
        rampPathFrame = new int[rampPathLength];

        for (int i = 0; i < rampPathLength; ++i) {
            rampPathX[i] = sheet.getOffsetX(0 + selectedDifficulty, i);
            rampPathY[i] = sheet.getOffsetY(0 + selectedDifficulty, i);
            rampPathFrame[i] = sheet.getStepFrame(0 + selectedDifficulty, i);
        }

        flightTicks = 0;
        flightSpeed = 0;
        // Launch speed in pixels per tick for difficulties 0 to 4; any other value leaves it at 0.
        switch (selectedDifficulty) {
            case 0:
                flightSpeed = 35;
                break;
            case 1:
                flightSpeed = 60;
                break;
            case 2:
                flightSpeed = 85;
                break;
            case 3:
                flightSpeed = 120;
                break;
            case 4:
                flightSpeed = 175;
        }

        rampHeight = 30 * boughtLevels[0];
        distanceStartX = sheet.frameWidths[24 + selectedDifficulty];
        distanceStartX <<= 10;
        flightSpeed += 3 * boughtLevels[1];
        // Subtraction binds before the shift, so boughtLevels[2] of 3 gives 8 << 10 = 8192.
        dragFactor = 11 - boughtLevels[2] << 10;
        switch (boughtLevels[3]) {
            case 0:
                wingForce = 0;
                break;
            case 1:
                wingForce = 942;
                // The shift by 6 multiplies by 64, so the 8192 above becomes 5242 after the
                // division by 100.
                dragFactor = dragFactor << 6;
                dragFactor /= 100;
                break;
            case 2:
                wingForce = 972;
                dragFactor = dragFactor * 58;
                dragFactor /= 100;
                break;
            case 3:
                wingForce = 1003;
                dragFactor = dragFactor * 52;
                dragFactor /= 100;
        }

        if (boughtLevels[4] > 0) {
            // Charges are 12 per level of boughtLevels[5], with a minimum of 12 whenever a boost is
            // fitted; boostLeft starts full.
            boostCapacity = 12 * boughtLevels[5];
            if (boostCapacity == 0) {
                boostCapacity = 12;
            }
        } else {
            boostCapacity = 0;
        }

        boostLeft = boostCapacity;
        switch (boughtLevels[4]) {
            case 1:
                boostPower = 2048;
                break;
            case 2:
                boostPower = 3072;
                break;
            case 3:
                boostPower = 3584;
                break;
            default:
                boostPower = 0;
        }

        tilt = 15;
        lastTilt = 15;
        minBounceTilt = -5;
        maxBounceTilt = 30;
        noPushTilt = -90;
        // 10240 is 10 pixels per tick, the lowest horizontal speed that still bounces on landing.
        minBounceSpeed = 10240;
        switch (boughtLevels[3]) {
            case 0:
            case 1:
            default:
                speedCap = 66560;
                break;
            case 2:
                speedCap = 107520;
                break;
            case 3:
                speedCap = 245760;
        }

        // speedCap is fixed point and flightSpeed is whole pixels, so the limit is shifted down
        // before the clamp.
        if (flightSpeed > speedCap >> 10) {
            flightSpeed = speedCap >> 10;
        }

        // Splits the launch speed into velocityX through cosDegrees(tilt) and velocityY
        // through cosDegrees(90 - tilt), matching the flight maths.
        velocityX = flightSpeed * (cosDegrees(tilt) << 10) / 1000;
        velocityY = flightSpeed * (cosDegrees(90 - tilt) << 10) / 1000;
        stepDx = 0;
        stepDy = 0;
        airborne = false;
        hillPeriod = hillStrip.animation.getStepWidth(0);
        hillStrip.setAnim(0);
        landingMarkerA.setAnim(1);
        landingMarkerA.setPosition(-1000, 0);
        scrollX = 0;
        cameraY = 0;
        resetObstacles();
        targetScreenX = 44;
        targetHeightGap = 34;
        // Without wingOverlay the camera pan is skipped and the view counts as settled from the
        // start.
        if (wingOverlay != null) {
            cameraSettled = false;
        } else {
            cameraSettled = true;
        }

        setFlightPhase(0);
    }

    /**
     * The lower clamp is -((104 + targetHeightGap) << 10), e.g. with targetHeightGap 34 it is -141312, which stops
     * the pan after 138 pixels.
     */
    private static void scroll(int dx, int dy) {
        scrollX += dx;
        cameraY += dy;
        if (cameraY < -(104 + targetHeightGap << 10)) {
            cameraY = -(104 + targetHeightGap << 10);
        }

    }

    /**
     * landingMarkerA is frozen in game mode 75, and landingMarkerB and landingMarkerC advance only in mode 6, the only
     * mode in which updateFlight places them.
     */
    private static void updateActors() {
        hillStrip.update();
        if (gameMode != 75) {
            landingMarkerA.update();
        }

        if (player.mode == 6) {
            landingMarkerB.update();
            landingMarkerC.update();
        }

    }

    /**
     * Gives each of the 6 obstacles a random starting frame and marks it dead so the next
     * updateObstacles places it anew; animCount must be at least 1.
     */
    private static void resetObstacles() {
        for (int i = 0; i < 6; ++i) {
            obstacles[i].setAnim(0 + (random.nextInt() & Integer.MAX_VALUE) % (obstacles[i].animation.animCount - 1 + 1));
            obstacles[i].dead = true;
        }

    }

    /**
     * Updates all 6 obstacles, respawns the dead ones off screen on the side the player is heading
     * toward, and moves live ones with the view.
     */
    private static void updateObstacles() {
        for (int i = 0; i < 6; ++i) {
            obstacles[i].update();
            if (obstacles[i].dead) {
                int side;
                //Pick the spawn side from the vertical movement
                if (stepDy > 10240) {
                    side = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                } else if (stepDy < -10240) {
                    int vertSpeed = velocityY > 0 ? velocityY : -velocityY;
                    // When mostly vertical, with the vertical speed above the horizontal,
                    // obstacles come from side 2; otherwise side 1 or side 2 is chosen at random.
                    if (vertSpeed > velocityX) {
                        side = 2;
                    } else {
                        side = 1 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                    }
                } else {
                    side = 1;
                }

                int worldY;
                int worldX;
                if (side == 0) {
                    worldY = stepDy >> 10; //Spawn one screen further down
                    worldX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    // The random extra depth is bounded by the current vertical step in pixels, so
                    // faster motion spreads spawns further; stepDy must not go below -1 here or
                    // the modulus is zero or negative.
                    int extraY = 0 + (random.nextInt() & Integer.MAX_VALUE) % (worldY + 1);
                    worldX = (scrollX + stepDx >> 10) + worldX;
                    worldY = (cameraY >> 10) + 208 + extraY;
                } else if (side == 1) {
                    worldY = stepDx >> 10; //Spawn ahead horizontally
                    if (flightPhase == 0) {
                        worldX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    } else {
                        // Non-zero flightPhase limits the random x to the horizontal step and pushes
                        // spawns a full screen further right.
                        worldX = 0 + (random.nextInt() & Integer.MAX_VALUE) % (worldY + 1);
                    }

                    int randomY = 0 + (random.nextInt() & Integer.MAX_VALUE) % 209;
                    if (flightPhase == 0) {
                        worldX = (scrollX >> 10) + worldX + 88;
                        worldY = (cameraY >> 10) + (stepDy >> 10) + randomY;
                    } else {
                        worldX = (scrollX >> 10) + 176 + worldX + 88;
                        worldY = (cameraY >> 10) + (stepDy >> 10) + randomY;
                    }
                } else {
                    int randomX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177; //Spawn one screen further up
                    int riseY = stepDy >> 10;
                    int range = riseY > 0 ? riseY : -riseY;
                    int extraY = 0 + (random.nextInt() & Integer.MAX_VALUE) % (range + 1);
                    worldX = (scrollX >> 10) + (stepDx >> 10) + randomX;
                    worldY = (cameraY >> 10) - 208 - extraY;
                }

                // Spawns with a world y below 69 are dropped, and the obstacle stays dead until a
                // later tick.
                if (worldY >= 69) {
                    scaleToSpeed(obstacles[i]);
                    // offset keeps the obstacle's fixed-point x relative to the camera at spawn
                    // time.
                    obstacles[i].offset = (worldX << 10) - scrollX;
                    obstacles[i].setPosition(worldX, worldY);
                    obstacles[i].dead = false;
                }
            } else {
                //Carry live obstacles along with fast vertical movement
                if (cameraY > 0 && stepDy > 1536) {
                    obstacles[i].posY += 7 * stepDy / 10;
                }

                scaleToSpeed(obstacles[i]);
            }
        }

    }

    /**
     * Sets an object's speed from horizontal velocity: 40% of |velocityX|, with a floor of 2048
     * (2 pixels). It is zero only when game mode 75 coincides with no horizontal speed.
     */
    private static void scaleToSpeed(GameObject movingObj) {
        if (movingObj != null) {
            if (velocityX == 0 && gameMode == 75) {
                movingObj.speed = 0;
            } else {
                if (velocityX <= 0) {
                    movingObj.speed = 2048; //Minimum speed when not moving forward
                } else {
                    //Scale with the horizontal speed
                    movingObj.speed = 4 * (velocityX > 0 ? velocityX : -velocityX) / 10;
                    //Never below the minimum, and at the minimum in modes other than 2 and 3
                    if (movingObj.speed < 2048 || player.mode == 0 || player.mode == 6 || player.mode == 4 || player.mode == 5) {
                        movingObj.speed = 2048;
                    }
                }

            }
        }
    }

    /**
     * Stores the length of the velocity vector in flightSpeed as whole pixels: velocities of 3072
     * and 4096 give 25 square pixels and then 5.
     */
    private static void updateSpeed() {
        flightSpeed = (int) ((long) velocityX * velocityX >> 10) + (int) ((long) velocityY * velocityY >> 10);
        int squared = flightSpeed >> 10;
        flightSpeed = isqrt(squared);
    }

    /**
     * Moves the player one tick according to player.mode, working on local copies of the position
     * that are written back at the end.
     */
    private static void updateFlight() {
        int posX = player.posX;
        int posY = player.posY;
        switch (player.mode) {
            case 0:
            case 1:
            case 6:
            default:
                break;
            case 2: {
                int touching = 0;
                // 212992 is 208 << 10; the ground line is the bottom of the screen shifted by the
                // camera, and screen y flips posY so that up is positive.
                int groundY = 212992 + cameraY >> 10;
                int groundOffset = player.animation.getStepHeight(player.animIndex, player.stepIndex);
                int screenY = 212992 - player.posY + cameraY >> 10;
                // Contact means the sprite's lowest point, its origin offset plus groundOffset, is
                // below the ground line.
                if (screenY + (-player.animation.getAnchorY(player.stepIndex) + player.animation.getOffsetY(player.animIndex, player.stepIndex)) + groundOffset > groundY) {
                    touching = 1;
                }

                if (touching == 0) {
                    airborne = false;
                }

                // A landing counts only on the first tick of contact; after a bounce, airborne
                // skips one contact check, and the tick after it may land again.
                if (!airborne && touching != 0) {
                    posX += stepDx;
                    posY += stepDy;
                    // A bounce needs at least 10 pixels per tick forward and a tilt from -5 to 30;
                    // any other landing crashes and stops the run.
                    if (velocityX >= minBounceSpeed && tilt >= minBounceTilt && tilt <= maxBounceTilt) {
                        player.setMode(3); //Fast enough at a shallow angle: bounce off
                        landingMarkerA.setAnim(1);
                        landingMarkerA.resetAnimation();
                        landingMarkerA.posX = posX;
                        // The landing marker is placed at the touchdown x on the ground line, posY
                        // 0.
                        landingMarkerA.posY = 0;
                        if (wingOverlay != null) {
                            cameraSettled = false;
                        }
                    } else {
                        player.setMode(4); //Crash land
                        boostActive = false;
                        landingMarkerA.setAnim(1);
                        landingMarkerA.resetAnimation();
                        landingMarkerA.posX = posX;
                        landingMarkerA.posY = 0;
                    }
                } else {
                    if (touching != 0) {
                        airborne = false;
                    }

                    ++flightTicks;

                    //Angle-dependent push, minus gravity
                    int vertFactor = (cosDegrees(90 - tilt) << 10) / 1000;
                    int horizFactor = (cosDegrees(tilt) << 10) / 1000;
                    int pushX = -(int) ((long) wingForce * vertFactor >> 10);
                    int pushY = (int) ((long) wingForce * horizFactor >> 10);
                    // A tilt equal to noPushTilt, -90, cancels the forward push.
                    if (tilt == noPushTilt) {
                        pushX = 0;
                    }

                    // Below 10 pixels per tick there is no push at all, leaving only gravity.
                    if (flightSpeed < 10) {
                        pushX = 0;
                        pushY = 0;
                    }

                    // Gravity is 1 pixel per tick squared, taken off vertical speed every flight
                    // tick.
                    pushY -= 1024;
                    velocityX += pushX;
                    velocityY += pushY;
                    int drag = dragFactor;
                    byte reduction;
                    if (tilt == 0) {
                        reduction = 20;
                    } else if (tilt <= 5 && tilt >= -5) {
                        reduction = 15;
                    } else if (tilt <= 10 && tilt >= -10) {
                        reduction = 10;
                    } else if (tilt <= 15 && tilt >= -15) {
                        reduction = 5;
                    } else {
                        reduction = 0;
                    }

                    // Flatter tilt reduces drag by up to 20%: dragFactor 8192 at tilt 3 gives 8192 *
                    // 85 / 100 = 6963.
                    drag = drag * (100 - reduction) / 100;
                    // At 60 pixels per tick (61440) with drag 6963, dragX is 417780 / 1000 = 417,
                    // about 0.4 pixel per tick.
                    int dragX = (int) ((long) velocityX * drag >> 10) / 1000;
                    int dragY = (int) ((long) velocityY * drag >> 10) / 1000;
                    int minDrag;
                    if (tilt == 0) {
                        minDrag = 146;
                    } else {
                        minDrag = 204;
                    }

                    // Forward drag has a floor of 146 when level and 204 otherwise, unless dragX
                    // is negative.
                    if (dragX >= 0 && dragX < minDrag) {
                        dragX = minDrag;
                    }

                    velocityX -= dragX;
                    velocityY -= dragY;
                    int steer = 0;
                    if (boughtLevels[3] > 0 && velocityX >= 10240) {
                        steer = 1;
                    }

                    // On a tilt change with steering, or while boosting below the cap, the whole
                    // speed is turned to point along the new tilt.
                    if (tilt != lastTilt && steer != 0 || boostActive && flightSpeed << 10 < speedCap) {
                        int speed = isqrt((int) ((long) velocityX * velocityX >> 10) + (int) ((long) velocityY * velocityY >> 10) >> 10) << 10;
                        // Boost adds boostPower per tick but never beyond speedCap.
                        if (boostActive && speed < speedCap) {
                            speed += boostPower;
                            if (speed > speedCap) {
                                speed = speedCap;
                            }
                        }

                        velocityX = (int) ((long) speed * horizFactor >> 10);
                        velocityY = (int) ((long) speed * vertFactor >> 10);
                    }

                    lastTilt = tilt;
                    // Rising speed is damped more at steeper tilts, e.g. tilt 45 keeps 95% per
                    // tick; below 15 nothing is lost.
                    if (velocityY > 0) {
                        if (tilt >= 60) {
                            velocityY = 93 * velocityY / 100;
                        } else if (tilt >= 50) {
                            velocityY = 94 * velocityY / 100;
                        } else if (tilt >= 40) {
                            velocityY = 95 * velocityY / 100;
                        } else if (tilt >= 30) {
                            velocityY = 97 * velocityY / 100;
                        } else if (tilt >= 20) {
                            velocityY = 98 * velocityY / 100;
                        } else if (tilt >= 15) {
                            velocityY = 99 * velocityY / 100;
                        } else {
                            velocityY = 100 * velocityY / 100;
                        }
                    } else if (velocityY < 0 && tilt < 0) {
                        velocityY -= 102;
                        velocityX += 204;
                    }

                    // Half of this tick's push is added to the step, and the step is clamped at 0
                    // so the player never moves left.
                    stepDx = velocityX + pushX / 2;
                    stepDy = velocityY + pushY / 2;
                    if (stepDx < 0) {
                        stepDx = 0;
                    }

                    posX += stepDx;
                    posY += stepDy;
                    // bestHeight records the best height reached, in steps of 20 pixels.
                    if (bestHeight < (posY >> 10) / 20) {
                        bestHeight = (posY >> 10) / 20;
                    }

                    updateSpeed();
                    // topSpeed keeps the peak speed seen, in pixels per tick.
                    if (topSpeed < flightSpeed) {
                        topSpeed = flightSpeed;
                    }

                    // The camera pans 4 pixels down per tick until the height gap is no more than
                    // targetHeightGap, then marks itself settled.
                    if (!cameraSettled && getPlayerScreenY() > targetHeightGap) {
                        scroll(0, -4096);
                    } else {
                        cameraSettled = true;
                    }
                }
                break;
            }
            case 3: {
                // 81920 is 80 << 10, so a bounce keeps 80% of forward speed and 110% of vertical
                // speed, the latter forced upward.
                velocityX = (int) (81920L * velocityX >> 10) / 100;
                int bounceY = (int) (112640L * velocityY >> 10) / 100;
                if (bounceY > 0) {
                    velocityY = bounceY;
                } else {
                    velocityY = -bounceY;
                }

                updateSpeed();
                int absTilt;
                if (tilt > 0) {
                    absTilt = tilt;
                } else {
                    absTilt = -tilt;
                }

                // Each bounce raises the tilt by 10 above its absolute value, e.g. -5 becomes 15.
                tilt = absTilt + 10;
                stepDx = velocityX;
                stepDy = velocityY;
                if (stepDx < 0) {
                    stepDx = 0;
                }

                posX += stepDx;
                posY += stepDy;
                landingMarkerA.posX = posX;
                landingMarkerA.posY = 0;
                // Setting airborne before returning to mode 2 stops the next contact check from
                // landing again at once.
                airborne = true;
                player.setMode(2);
                break;
            }
            case 4: {
                // A fall faster than 70 pixels per tick starts a dive whose depth is 10 pixels per
                // whole 70: -140 gives 2, so 20480.
                if (velocityY >> 10 < -70 && !diving) {
                    diveDepth = ((velocityY >> 10) / 70 > 0 ? (velocityY >> 10) / 70 : -((velocityY >> 10) / 70)) << 10;
                    diveDepth *= 10;
                    diving = true;
                }

                int sink;
                if (diving) {
                    // A dive depth of 20 gives a per-tick rise of (45 << 10) / 10 = 4608; without
                    // a dive it is a flat 2560.
                    sink = ((diveDepth >> 10) + 25 << 10) / 10;
                } else {
                    sink = 2560;
                }

                // Forward speed drops by 2 pixels each tick down to 0, and mode 5 starts once
                // vertical speed turns non-negative.
                velocityX -= 2048;
                velocityY += sink;
                if (velocityX < 0) {
                    velocityX = 0;
                }

                if (velocityY > 0) {
                    velocityY = 0;
                    player.setMode(5);
                }

                updateSpeed();
                // One extra pixel per tick keeps the slide moving forward even after velocityX
                // reaches 0.
                stepDx = velocityX + 1024;
                stepDy = velocityY + sink / 2;
                if (stepDx < 0) {
                    stepDx = 0;
                }

                posX += stepDx;
                posY += stepDy;
                landingMarkerA.posX = posX;
                landingMarkerA.posY = 0;
                break;
            }
            case 5: {
                // Tilt turns toward 90 by 5 per tick while sinking.
                tilt += 5;
                if (tilt > 90) {
                    tilt = 90;
                }

                int sink;
                if (diving) {
                    // A dive depth of 20 gives (30 << 10) / 20 = 1536 per tick; otherwise the rise
                    // is 512.
                    sink = (10 + (diveDepth >> 10) << 10) / 20;
                } else {
                    sink = 512;
                }

                velocityX /= 2;
                velocityY += sink;
                stepDx = velocityX;
                stepDy = velocityY + sink / 2;
                if (stepDx < 0) {
                    stepDx = 0;
                }

                posX += stepDx;
                posY += stepDy;
                stepDy = 0;
                // Reaching posY 0 ends the motion: all speeds are zeroed, mode 6 starts, and the
                // three markers are scattered.
                if (posY >= 0) {
                    posY = 0;
                    velocityY = 0;
                    velocityX = 0;
                    flightSpeed = 0;
                    stepDx = 0;
                    stepDy = 0;
                    player.setMode(6);
                    landingMarkerA.setAnim(0);
                    landingMarkerB.setAnim(0);
                    landingMarkerC.setAnim(0);
                    // The markers fall in x bands of 5 to 58, 58 to 117 and 117 to 176 pixels from
                    // the camera and 0 to 52 pixels above the ground, so each takes one third of
                    // the screen.
                    int x = 5 + (random.nextInt() & Integer.MAX_VALUE) % 54;
                    int y = 0 + (random.nextInt() & Integer.MAX_VALUE) % 53;
                    landingMarkerA.posX = scrollX + (x << 10);
                    landingMarkerA.posY = 0 - (y << 10);
                    x = 58 + (random.nextInt() & Integer.MAX_VALUE) % 60;
                    y = 0 + (random.nextInt() & Integer.MAX_VALUE) % 53;
                    landingMarkerB.posX = scrollX + (x << 10);
                    landingMarkerB.posY = 0 - (y << 10);
                    x = 117 + (random.nextInt() & Integer.MAX_VALUE) % 60;
                    y = 0 + (random.nextInt() & Integer.MAX_VALUE) % 53;
                    landingMarkerC.posX = scrollX + (x << 10);
                    landingMarkerC.posY = 0 - (y << 10);
                } else {
                    updateSpeed();
                }
                break;
            }
        }

        player.posX = posX;
        player.posY = posY;
    }

    /**
     * Reads the frameHeights entry at the same index, 24 + selectedDifficulty, whose frameWidths entry initLevel uses
     * for distanceStartX.
     */
    public static int getRampBaseHeight() {
        return sprites[18].frameHeights[24 + selectedDifficulty];
    }

    /**
     * Clamps flightTime to the range 10 to 30: 4 gives 10, 25 gives 25 and 40 gives 30.
     */
    private static int getScoreMultiplier() {
        if (flightTime <= 10) {
            return 10;
        } else {
            return flightTime <= 30 ? flightTime : 30;
        }
    }
	/*
	 * Renders one frame of the play view on a 176 by 208 screen and updates goal flags, all from
	 * shared static state. drawScene paints the sky color, the live obstacles, a stage backdrop strip
	 * while scrollX is below distanceStartX, and then the ground. drawSubmergedTint and drawHud add overlays
	 * on top, and updateMilestones sets goalsMet and unlocked from flightTicks, player position and
	 * thresholds in goalThresholds. World X becomes a pixel as (posX - scrollX) >> 10. World Y becomes a
	 * pixel as (212992 - posY + cameraY) >> 10, where 212992 is 208 << 10, so world Y grows upward
	 * while screen Y grows downward. player, sprites and the animation sheets are read directly and
	 * must be set before any drawing call.
	 */


    private static void updateMilestones() {
        // Ticks are grouped by 15, so 47 ticks give tier 3.
        flightTime = flightTicks / 15;
        // The fixed-point distance is divided by 95 before the shift. With distanceStartX 0 and posX
        // 97280 (95 pixels), 97280 / 95 = 1024, and the shift gives 1.
        flightDistance = (player.posX - distanceStartX) / 95;
        flightDistance >>= 10;
        // With selectedDifficulty = 2 the four thresholds used are goalThresholds[8] to goalThresholds[11].
        if (flightDistance >= goalThresholds[selectedDifficulty << 2]) {
            goalsMet[0] = true;
        }
        // bestHeight and topSpeed are compared as they stand; this method does not recompute
        // them.
        if (bestHeight >= goalThresholds[(selectedDifficulty << 2) + 1]) {
            goalsMet[1] = true;
        }
        if (topSpeed >= goalThresholds[(selectedDifficulty << 2) + 2]) {
            goalsMet[2] = true;
        }
        if (flightTime >= goalThresholds[(selectedDifficulty << 2) + 3]) {
            goalsMet[3] = true;
        }
        // The unlocked check makes this fire once, so endingReached is set only on the first crossing of
        // the index-20 threshold.
        if (flightDistance >= goalThresholds[20] && !unlocked[20]) {
            unlocked[20] = true;
            endingReached = true;
        }
    }

    /**
     * Returns the player's screen Y in pixels plus the reference sheet's vertical adjustment for
     * frame 0, cell 0, using wingOverlay when it is set. For example, posY 10240 and cameraY 0 give
     * (212992 - 10240) >> 10 = 198 before the adjustment.
     */
    private static int getPlayerScreenY() {
        Animation ani = player.animation;
        if (wingOverlay != null) {
            ani = wingOverlay;
        }
        // The shift binds looser than the additions, so the whole fixed-point sum is shifted
        // before the pixel offsets are added.
        return (212992 - player.posY + cameraY >> 10) + (-ani.getAnchorY(0) + ani.getOffsetY(0, 0));
    }

    /**
     * Order matters: the sky fill covers the whole screen first, and the ground is painted last so
     * it overlays anything below the ground line.
     */
    private static void drawScene(Graphics g) {
        drawSky(g);
        drawObstacles(g);
        if (scrollX < distanceStartX) {
            g.setClip(0, 0, 176, 208);
            // Since scrollX is below distanceStartX here, the modulus leaves a non-negative scrollX
            // unchanged. The strip moves one pixel left per 1024 units of scroll.
            int posX = -(scrollX % distanceStartX >> 10);
            // The strip's base sits getRampBaseHeight() + rampHeight pixels above the bottom and moves
            // with the camera vertically.
            int posY = 208 - getRampBaseHeight() - rampHeight + (cameraY >> 10);
            int x = posX;
            // Draws 6 + selectedDifficulty columns, each backed by a solid fill from its sprite Y offset
            // to the bottom so no gap shows under the strip.
            for (int i = 0; i < 6 + selectedDifficulty; i++) {
                int columnFrame = i + 17;
                // With difficulty above zero, the middle column 19 repeats from i = 2 to 2 +
                // selectedDifficulty, after which columnFrame resumes at i + 17 - selectedDifficulty. For selectedDifficulty = 1,
                // i from 0 to 6 maps to 17, 18, 19, 19, 20, 21, 22.
                if (selectedDifficulty > 0) {
                    if (i >= 2) {
                        columnFrame = 19;
                    }
                    if (i > 2 + selectedDifficulty) {
                        columnFrame = (i + 17) - selectedDifficulty;
                    }
                }
                int sY = posY + sprites[18].getPartY(24 + selectedDifficulty, i);
                g.setColor(11662331);
                g.fillRect(x, sY + sprites[18].getAnchorY(columnFrame), sprites[18].frameWidths[columnFrame], 208);
                // Advancing by each column's width keeps the fills flush against each other.
                x += sprites[18].frameWidths[columnFrame];
            }
            // The strip frame is painted after the fills so it sits on top of them.
            sprites[18].drawFrameParts(g, 24 + selectedDifficulty, posX, posY, 0);
        }
        drawGround(g);
    }

    private static void fillBand(Graphics g, int color, int x, int y, int h) {
        g.setColor(color);
        g.fillRect(x, y, 176, h);
    }

    private static void drawSky(Graphics g) {
        // Picks one of six colors by camera height, clamped to 0..5. For example, cameraY 3500000
        // gives 3500000 / 1666 = 2100, and 2100 >> 10 = 2.
        int skyBand = (cameraY / 1666 >> 10);
        if (skyBand <= 0) {
            skyBand = 0;
        } else if (skyBand >= 6) {
            skyBand = 5;
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(bgColors[skyBand]);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Tiles hillStrip every hillPeriod pixels, starting at a negative offset so the pattern
     * follows scrollX. For example, scrollX 51200 (50 pixels) with hillPeriod 32 starts at -18 and
     * paints at -18, 14, 46 and onward until x reaches 176.
     */
    private static void drawHills(Graphics g) {
        int y = 208 + (cameraY >> 10);
        // Nothing is drawn when the ground line lies below the bottom of the screen.
        if (y > 208) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        for (int startX = -((scrollX >> 10) % hillPeriod); startX < 176; startX += hillPeriod) {
            hillStrip.setPosition(startX, y);
            hillStrip.paint(g);
        }
    }

    private static void drawGround(Graphics g) {
        int groundLineY = 208 + (cameraY >> 10);
        if (groundLineY > 208) {
            return;
        }
        // The clip is reset and then narrowed to the band from the ground line down, so the fill
        // and the cache objects cannot paint above the ground line.
        g.setClip(0, 0, 176, 208);
        g.setColor(552850);
        g.setClip(0, groundLineY, 176, 208 - groundLineY);
        g.fillRect(0, groundLineY, 176, 208 - groundLineY);
        // The three cache objects appear only while the player is in state 6.
        if (player.mode == 6) {
            landingMarkerA.paintAt(g, scrollX, cameraY);
            landingMarkerB.paintAt(g, scrollX, cameraY);
            landingMarkerC.paintAt(g, scrollX, cameraY);
        }
    }

    /**
     * Builds the union rectangle of the player's current frame on the reference sheet, on
     * player.animation when wingOverlay is set, and on boosterOverlay. Only the part at or below the
     * ground line is kept, and the box is handed to drawTiledImage.
     */
    private static void drawSubmergedTint(Graphics g) {
        // Ground line in pixels, which is 208 plus the camera offset.
        int groundLineY = 212992 + cameraY >> 10;
        Animation focusAni;
        if (wingOverlay != null) {
            focusAni = wingOverlay;
        } else {
            focusAni = player.animation;
        }
        int boxW = focusAni.frameWidths[focusAni.getStepFrame(player.animIndex, player.stepIndex)];
        int boxH = focusAni.getStepHeight(player.animIndex, player.stepIndex);
        int boxX = player.posX - scrollX >> 10;
        int boxY = (212992 - player.posY) + cameraY >> 10;
        // The current cell's kind selects the base offsets, and the same kind cellPiece is reused for the
        // other sheets so all boxes share one anchor.
        short cellPiece = focusAni.stepFrames[focusAni.animFirstStep[player.animIndex] + player.stepIndex];
        boxY += -focusAni.getAnchorY(cellPiece) + focusAni.getOffsetY(player.animIndex, player.stepIndex);
        boxX += -focusAni.getAnchorX(cellPiece) + focusAni.getOffsetX(player.animIndex, player.stepIndex);
        // If the box starts above the ground line, its top moves down to the line and its height
        // shrinks by the same amount.
        if (groundLineY > boxY) {
            int movedBy = groundLineY - boxY;
            boxH -= movedBy;
            boxY = groundLineY;
        }
        if (wingOverlay != null) {
            int ownH = player.animation.getStepHeight(player.animIndex, player.stepIndex);
            int ownY = ((212992 - player.posY) + cameraY >> 10)
                    + (-player.animation.getAnchorY(cellPiece)
                    + player.animation.getOffsetY(player.animIndex, player.stepIndex));
            // Extends the bottom so the box also covers the frame on player.animation.
            if (ownY + ownH > boxY + boxH) {
                boxH = ownY + ownH - boxY;
            }
        }
        if (boosterOverlay != null) {
            int farH = boosterOverlay.getStepHeight(player.animIndex, player.stepIndex);
            int farY = ((212992 - player.posY) + cameraY >> 10)
                    + (-boosterOverlay.getAnchorY(cellPiece)
                    + boosterOverlay.getOffsetY(player.animIndex, player.stepIndex));
            // If boosterOverlay ends lower, the bottom moves down to it. If it starts higher, the top
            // moves up to it, but never above the ground line, and the height grows by the moved
            // distance.
            if (farY + farH > boxY + boxH) {
                boxH = farY + farH - boxY;
            }
            if (farY < boxY) {
                if (farY < groundLineY) {
                    farY = groundLineY;
                }
                int movedBy = boxY - farY;
                boxH += movedBy;
                boxY = farY;
            }
            int farAnchorX = boosterOverlay.getAnchorX(cellPiece);
            int farOffsetX = boosterOverlay.getOffsetX(player.animIndex, player.stepIndex);
            int farX = (player.posX - scrollX >> 10) + (-farAnchorX + farOffsetX);
            int farW = boosterOverlay.frameWidths[boosterOverlay.getStepFrame(player.animIndex, player.stepIndex)];
            // The same union is taken horizontally, widening to boosterOverlay's left or right edge.
            if (farX < boxX) {
                int movedBy = boxX - farX;
                boxW += movedBy;
                boxX = farX;
            }
            if (farX + farW > boxX + boxW) {
                boxW = farX + farW - boxX;
            }
        }
        // A box that ends above the ground line has nothing to show, so nothing is drawn.
        if (boxY + boxH < groundLineY) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        drawTiledImage(g, boxX, boxY, boxW, boxH, -1157075054);
    }

    private static void drawObstacles(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Only the six pool slots are visited, each painted relative to the camera.
        for (int i = 0; i < 6; i++) {
            if (!obstacles[i].dead) {
                obstacles[i].paintAt(g, scrollX, cameraY);
            }
        }
    }

    /**
     * Paints the bottom-right instrument panel chosen by boughtLevels[3]. Layouts 1 to 3 combine a
     * height reading, a charge bar colored by boostLeft level, and a progress gauge frame driven by
     * flightSpeed.
     */
    private static void drawHud(Graphics g) {
        Animation panelSheet = null;
        // panelSheet stays null for layout 0, which does not use it.
        if (boughtLevels[3] > 0) {
            panelSheet = sprites[14 + boughtLevels[3] - 1];
        }
        switch (boughtLevels[3]) {
            case 0:
                sprites[2].drawFrameParts(g, 2, 176, 208, 0);
                return;
            case 1: {
                int panelW = panelSheet.getFrameWidth(0);
                int panelH = panelSheet.getFrameHeight(0);
                int tickAnchorY = panelSheet.getAnchorY(10);
                g.setClip(176 - panelW, 208 - panelH, panelW, panelH);
                // Height reading is posY / 20 in pixels; in state 6 it is forced to 0.
                int heightReading = player.posY / 20 >> 10;
                if (player.mode == 6) {
                    heightReading = 0;
                }
                // split the reading into a scale base (multiple of 10) and the remainder
                int scaleRest = heightReading % 5;
                if (scaleRest < 0) {
                    scaleRest += 5;
                }
                // Example: a reading of 37 gives scaleRest = 2 and scaleBase = 35. Since 35 is not a multiple
                // of 10, scaleBase becomes 30 and scaleRest becomes 7, so the labels read 60 down to 0.
                int scaleBase = heightReading - scaleRest;
                if (scaleBase % 10 != 0) {
                    scaleBase -= 5;
                    scaleRest += 5;
                }
                // shift maps the remainder 0..9 to a 0..7 pixel offset (7 * 8 / 10 = 5), sliding
                // the scale smoothly between label steps.
                int shift = (scaleRest << 3) / 10;
                int step = (scaleBase << 1) / 10;
                int halfTick = panelSheet.getFrameHeight(10) / 2;
                if (halfTick <= 0) {
                    halfTick = 1;
                }
                int markerY = (208 - tickAnchorY) + (step + 2 << 2) + halfTick + shift;
                g.setColor(1213845);
                g.fillRect(176 - panelW / 3, 208 - panelH, panelW >> 1, panelH);
                g.setColor(287090);
                // When the marker markerY lies above 208 - 2 * panelH, the column is filled whole;
                // otherwise it is filled from r2 downward.
                if (markerY < 208 - (panelH << 1)) {
                    g.fillRect(176 - panelW / 3, 208 - panelH, panelW / 3, panelH);
                } else {
                    g.fillRect(176 - panelW / 3, markerY, panelW / 3, panelH << 1);
                }
                selectFontDefaultStyle(3);
                // Labels sit one and a half label widths left of the right edge, each 8 pixels
                // below the previous one with its tick frames.
                int labelX = 3 * panelSheet.getFrameWidth(10) / 2;
                panelSheet.drawFrameParts(g, 11, 176, shift + 192, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 192, 0);
                drawTextBlock(g, encodeText("" + (scaleBase + 30)), 176 - labelX, 208 - tickAnchorY - 16 + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 200, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 200, 0);
                drawTextBlock(g, encodeText("" + (scaleBase + 20)), 176 - labelX, 208 - tickAnchorY - 8 + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 208, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 208, 0);
                drawTextBlock(g, encodeText("" + (scaleBase + 10)), 176 - labelX, 208 - tickAnchorY + shift, 10);
                panelSheet.drawFrameParts(g, 10, 176, shift + 216, 0);
                drawTextBlock(g, encodeText("" + scaleBase), 176 - labelX, (208 - tickAnchorY + 8) + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 216, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 224, 0);
                drawTextBlock(g, encodeText("" + (scaleBase - 10)), 176 - labelX, (208 - tickAnchorY + 16) + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 224, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 232, 0);
                drawTextBlock(g, encodeText("" + (scaleBase - 20)), 176 - labelX, (208 - tickAnchorY + 24) + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 232, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 240, 0);
                drawTextBlock(g, encodeText("" + (scaleBase - 30)), 176 - labelX, (208 - tickAnchorY + 32) + shift, 10);
                g.setColor(2643312);
                g.fillRect(176 - panelSheet.getAnchorX(13), 208 - panelSheet.getAnchorY(13),
                        panelSheet.getFrameWidth(13), panelSheet.getFrameHeight(13));
                // Bar color bands by charge. With boostCapacity 9, boostLeft 6 is not above 6 but is
                // above 3, so it takes the middle color.
                if (boostLeft > ((boostCapacity * 2) / 3)) {
                    g.setColor(8439303);
                } else if (boostLeft > (boostCapacity / 3)) {
                    g.setColor(16772382);
                } else {
                    g.setColor(15415040);
                }
                if (boostCapacity != 0) {
                    int barW = panelSheet.getFrameWidth(13);
                    // Fill width is proportional to charge: boostLeft 3 of 9 on a 30-pixel bar gives
                    // 10.
                    int chargeW = boostLeft * barW / boostCapacity;
                    g.fillRect(176 - panelSheet.getAnchorX(13), 208 - panelSheet.getAnchorY(13), chargeW,
                            panelSheet.getFrameHeight(13));
                }
                panelSheet.drawFrameParts(g, 0, 176, 208, 0);
                panelSheet.drawFrameParts(g, 12, 176, 208, 0);
                int gauge;
                // Before scrollX reaches distanceStartX, speed is scaled by the scrolled fraction.
                // With half the distance scrolled and speed 40, the gauge is 2 + 20 / 8 = 4,
                // capped at frame 9.
                if (scrollX < distanceStartX) {
                    gauge = 2 + ((scrollX >> 10) * flightSpeed / (distanceStartX >> 10) / 8);
                    if (gauge > 9) {
                        gauge = 9;
                    }
                } else {
                    gauge = 2 + flightSpeed / 8;
                    if (gauge > 9) {
                        gauge = 9;
                    }
                }
                panelSheet.drawFrameParts(g, gauge, 176, 208, 0);
                panelSheet.drawFrameParts(g, 1, 176, 208, 0);
                return;
            }
            case 2: {
                int panelW = panelSheet.getFrameWidth(0);
                int tickAnchorY = panelSheet.getAnchorY(10);
                g.setClip(176 - panelW, 208 - panelSheet.getFrameHeight(0), panelW, panelSheet.getFrameHeight(0));
                int heightReading = player.posY / 20 >> 10;
                if (player.mode == 6) {
                    heightReading = 0;
                }
                // Distance past distanceStartX in the same units as updateMilestones, clamped at zero.
                int distanceShown = (player.posX - distanceStartX) / 95 >> 10;
                if (distanceShown < 0) {
                    distanceShown = 0;
                }
                int panelH = panelSheet.getFrameHeight(0);
                // This layout steps the scale by 30. For a reading of 47: scaleRest = 7, scaleBase = 40, rest =
                // 10, then scaleBase = 30 and scaleRest = 17, giving half 8, shift 6 and step 3.
                int scaleRest = heightReading % 10;
                if (scaleRest < 0) {
                    scaleRest += 15;
                }
                int scaleBase = heightReading - scaleRest;
                int rest = scaleBase % 30;
                if (rest != 0) {
                    scaleBase -= rest;
                    scaleRest += rest;
                }
                int half = scaleRest / 2;
                int shift = (half << 3) / 10;
                int step = scaleBase * 3 / 30;
                int halfTick = panelSheet.getFrameHeight(10) / 2;
                if (halfTick <= 0) {
                    halfTick = 1;
                }
                int markerY = (208 - tickAnchorY) + (step + 3 << 2) + halfTick + shift;
                g.setColor(1213845);
                g.fillRect(176 - panelW / 3, 208 - panelH, panelW / 3, panelH);
                g.setColor(287090);
                if (markerY < 208 - (panelH << 1)) {
                    g.fillRect(176 - panelW / 3, 208 - panelH, panelW / 3, panelH);
                } else {
                    g.fillRect(176 - panelW / 3, markerY, panelW / 3, panelH << 1);
                }
                selectFontDefaultStyle(3);
                int labelW = panelSheet.getFrameWidth(10);
                int topLabelY = ((208 - tickAnchorY - 12) + shift) - 4;
                int panelTop = 208 - panelSheet.getFrameHeight(0);
                panelSheet.drawFrameParts(g, 11, 176, shift + 184, 0);
                panelSheet.drawFrameParts(g, 11, 176, shift + 192, 0);
                panelSheet.drawFrameParts(g, 11, 176, shift + 196, 0);
                int topLabel = scaleBase + 60;
                // The top label (scaleBase + 60) is drawn only while it stays below the panel's top
                // edge.
                if (topLabelY > panelTop) {
                    panelSheet.drawFrameParts(g, 10, 176, shift + 196, 0);
                    drawTextBlock(g, encodeText("" + topLabel), 176 - labelW, topLabelY + 4, 10);
                }
                panelSheet.drawFrameParts(g, 11, 176, shift + 204, 0);
                panelSheet.drawFrameParts(g, 11, 176, shift + 208, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 208, 0);
                drawTextBlock(g, encodeText("" + (scaleBase + 30)), 176 - labelW, (208 - tickAnchorY) + shift, 10);
                panelSheet.drawFrameParts(g, 10, 176, shift + 220, 0);
                drawTextBlock(g, encodeText("" + scaleBase), 176 - labelW, (208 - tickAnchorY + 12) + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 220, 0);
                panelSheet.drawFrameParts(g, 11, 176, shift + 216, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 232, 0);
                drawTextBlock(g, encodeText("" + (scaleBase - 30)), 176 - labelW, (208 - tickAnchorY + 24) + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 232, 0);
                panelSheet.drawFrameParts(g, 11, 176, shift + 228, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 244, 0);
                drawTextBlock(g, encodeText("" + (scaleBase - 60)), 176 - labelW, (208 - tickAnchorY + 36) + shift, 10);
                panelSheet.drawFrameParts(g, 11, 176, shift + 244, 0);
                panelSheet.drawFrameParts(g, 11, 176, shift + 240, 0);
                panelSheet.drawFrameParts(g, 10, 176, shift + 256, 0);
                drawTextBlock(g, encodeText("" + (scaleBase - 90)), 176 - labelW, (208 - tickAnchorY + 48) + shift, 10);
                g.setColor(1782851);
                g.fillRect(176 - panelSheet.getAnchorX(14), 208 - panelSheet.getAnchorY(14),
                        panelSheet.getFrameWidth(14), panelSheet.getFrameHeight(14));
                if (boostLeft > ((boostCapacity * 2) / 3)) {
                    g.setColor(8439303);
                } else if (boostLeft > (boostCapacity / 3)) {
                    g.setColor(16772382);
                } else {
                    g.setColor(15415040);
                }
                if (boostCapacity != 0) {
                    int barW = panelSheet.getFrameWidth(14);
                    int fill = boostLeft * barW / boostCapacity;
                    g.fillRect(176 - panelSheet.getAnchorX(14), 208 - panelSheet.getAnchorY(14), fill,
                            panelSheet.getFrameHeight(14));
                }
                panelSheet.drawFrameParts(g, 0, 176, 208, 0);
                panelSheet.drawFrameParts(g, 13, 176, 208, 0);
                int gauge;
                if (scrollX < distanceStartX) {
                    gauge = 2 + ((scrollX >> 10) * flightSpeed / (distanceStartX >> 10) / 14);
                    if (gauge > 9) {
                        gauge = 9;
                    }
                } else {
                    // This layout divides speed by 14 instead of 8, with the same 2..9 frame
                    // range.
                    gauge = 2 + flightSpeed / 14;
                    if (gauge > 9) {
                        gauge = 9;
                    }
                }
                int textX = 176 - panelSheet.getAnchorX(12) + panelSheet.getFrameWidth(12) - 4;
                // lift raises the distance text, its page text and the gauge by frame 15's height
                // plus font3LineHeight minus getFontBaseline().
                int lift = 0 + panelSheet.getFrameHeight(15) + (font3LineHeight - getFontBaseline());
                drawTextBlock(g, encodeText("" + distanceShown), textX,
                        (208 - panelSheet.getAnchorY(12)) + panelSheet.getFrameHeight(12) - lift, 40);
                drawPageText(g, 161, (176 - panelSheet.getAnchorX(12)) - 1,
                        (208 - panelSheet.getAnchorY(12)) + panelSheet.getFrameHeight(12) - lift, 40);
                panelSheet.drawFrameParts(g, gauge, 176, 208 - lift, 0);
                panelSheet.drawFrameParts(g, 1, 176, 208 - lift, 0);
                return;
            }
            case 3: {
                int panelW = panelSheet.getFrameWidth(0);
                g.setClip(176 - panelW, 208 - panelSheet.getFrameHeight(0), panelW, panelSheet.getFrameHeight(0));
                // heightReading is the height reading and distanceShown the clamped distance, computed as in the other
                // layouts.
                int heightReading = player.posY / 20 >> 10;
                if (player.mode == 6) {
                    heightReading = 0;
                }
                int distanceShown = (player.posX - distanceStartX) / 95 >> 10;
                if (distanceShown < 0) {
                    distanceShown = 0;
                }
                g.setColor(2179414);
                g.fillRect(176 - panelSheet.getAnchorX(16), 208 - panelSheet.getAnchorY(16),
                        panelSheet.getFrameWidth(16), panelSheet.getFrameHeight(16));
                if (boostCapacity != 0) {
                    if (boostLeft > ((boostCapacity * 2) / 3)) {
                        g.setColor(8439303);
                    } else if (boostLeft > (boostCapacity / 3)) {
                        g.setColor(16772382);
                    } else {
                        g.setColor(15415040);
                    }
                    int barW = panelSheet.getFrameWidth(16);
                    int fill = boostLeft * barW / boostCapacity;
                    g.fillRect(176 - panelSheet.getAnchorX(16), 208 - panelSheet.getAnchorY(16), fill,
                            panelSheet.getFrameHeight(16));
                }
                panelSheet.drawFrameParts(g, 0, 176, 208, 0);
                panelSheet.drawFrameParts(g, 15, 176, 208, 0);
                int gauge;
                if (scrollX < distanceStartX) {
                    // Gauge frames run 0 to 13 here with a divisor of 17, and frame 0 is skipped
                    // when painting.
                    gauge = (scrollX >> 10) * flightSpeed / (distanceStartX >> 10) / 17;
                    if (gauge > 13) {
                        gauge = 13;
                    }
                } else {
                    gauge = flightSpeed / 17;
                    if (gauge > 13) {
                        gauge = 13;
                    }
                }
                selectFontDefaultStyle(3);
                // tiltStep is 1 + |tilt| / 5 for tilt of zero or more, and 0 for negative tilt; tilt 12
                // gives 3.
                int tiltStep = 1 + ((tilt > 0 ? tilt : -tilt) / 5);
                if (tilt < 0) {
                    tiltStep = 0;
                }
                int textAnchorX = panelSheet.getAnchorX(14);
                int textRowW = panelSheet.getFrameWidth(14);
                int textRowY = 208 - panelSheet.getAnchorY(14) + (panelSheet.getFrameHeight(14) - 1);
                int textRowH = panelSheet.getFrameHeight(14) + 1;
                // Four rows textRowH pixels apart show speed, height, distance and tiltStep, right-aligned
                // five pixels inside frame 14's right edge.
                int textRowX = 176 - textAnchorX + textRowW - 5;
                textRowY += (font3LineHeight - getFontBaseline());
                drawTextBlock(g, encodeText("" + flightSpeed), textRowX, textRowY, 40);
                drawTextBlock(g, encodeText("" + heightReading), textRowX, textRowY + textRowH, 40);
                drawTextBlock(g, encodeText("" + distanceShown), textRowX, textRowY + (textRowH << 1), 40);
                drawTextBlock(g, encodeText("" + tiltStep), textRowX, textRowY + (textRowH * 3), 40);
                if (gauge > 0) {
                    panelSheet.drawFrameParts(g, gauge, 176, 208, 0);
                }
                // Page texts 162, 163, 161 and 164 are drawn in a column left of the numbers, one
                // per row in that order.
                int iconX = textRowX - (textRowW - 5);
                iconX--;
                drawPageText(g, 162, iconX, textRowY, 40);
                drawPageText(g, 163, iconX, textRowY + textRowH, 40);
                drawPageText(g, 161, iconX, textRowY + (textRowH << 1), 40);
                drawPageText(g, 164, iconX, textRowY + (textRowH * 3), 40);
                break;
            }
            // Other boughtLevels[3] values draw no panel.
            default:
                break;
        }
    }
	/*
	 * Loads the menu and level resources one numbered step per call and lays out a scrolling row of
	 * icon and text slots, all through static state. restartLoader sets the shared counter loaderStep to
	 * zero. Each call to runMenuLoadStep or runFlightLoadStep runs the step that loaderStep selects and then moves
	 * loaderStep on through advanceLoadStep, which returns true after the last step. paintLoadingScreen draws a
	 * progress strip and animated dots from the same counter. Sprites are created by loadSprite while
	 * the "s" resource is set and get their sequence data from loadSpriteData while "i" is set, so
	 * each sprite step must run before its data step.
	 */


	/**
	 * Runs one init step. On GS_LOADING the switch index is loaderStep minus 15, so loaderStep 15 runs
	 * step 0 there. Step 2 and steps above 16 do nothing but still advance the counter.
	 */
	private static boolean runMenuLoadStep()
	{
		int stage = loaderStep;
		if (gameMode == GS_LOADING) {
			stage = loaderStep - 15;
		}
		switch (stage) {
			case 0:
				// Drops every level object and sprite slot, then calls System.gc(), before the
				// menu sprites are loaded in later steps.
				stopIfPlaying();
				stopMusic();
				blinker = null;
				sprites[11] = null;
				unloadFont(4);
				player = null;
				sprites[12] = null;
				hillStrip = null;
				sprites[14] = null;
				sprites[15] = null;
				sprites[16] = null;
				unloadFont(3);
				sprites[13] = null;
				if (obstacles != null) {
					for (int i = 0; i < 6; i++) {
						obstacles[i] = null;
					}
					obstacles = null;
				}
				sprites[19] = null;
				sprites[18] = null;
				sprites[20] = null;
				sprites[21] = null;
				sprites[22] = null;
				sprites[24] = null;
				sprites[25] = null;
				sprites[26] = null;
				sprites[27] = null;
				wingOverlay = null;
				boosterOverlay = null;
				boosterFlame = null;
				sprites[28] = null;
				landingMarkerA = null;
				landingMarkerB = null;
				landingMarkerC = null;
				sprites[30] = null;
				sprites[17] = null;
				System.gc();
				break;

			case 1:
				// Only on the first run: saves state and clears the goalsMet flags, five of them
				// when selectedDifficulty is 4 and four otherwise.
				if (roundOver) {
					saveState();
					newGoalCount = 0;
					for (int i = 0; i < (selectedDifficulty == 4 ? 5 : 4); i++) {
						goalsMet[i] = false;
					}
				}
				selectFontDefaultStyle(2);
				font2LineHeight = fontLineHeight;
				break;

			case 3:
				setResource("s", SPRITE_CHUNK_OFFSETS);
				break;

			case 4:
				if (sprites[5] == null) {
					loadSprite(5);
				}
				break;

			case 5:
				if (sprites[7] == null) {
					loadSprite(7);
				}
				break;

			case 6:
				loadSprite(8);
				break;

			case 7:
				loadSprite(1);
				loadSprite(2);
				loadSprite(4);
				break;

			case 8:
				loadSprite(9);
				break;

			case 9:
				loadSprite(10);
				break;

			case 10:
				// Swaps the "s" resource for "i"; steps 11 to 15 then attach sequence data to the
				// sprites created in steps 4 to 9.
				closeResource();
				setResource("i", IMAGE_CHUNK_OFFSETS);
				break;

			case 11:
				if (sprites[5].imageBank == null) {
					loadSpriteData(5, 5);
				}
				break;

			case 12:
				if (sprites[7].imageBank == null) {
					loadSpriteData(7, 7);
				}
				break;

			case 13:
				if (sprites[10].imageBank == null) {
					loadSpriteData(10, 10);
				}
				break;

			case 14:
				loadSpriteData(8, 8);
				loadSpriteData(1, 1);
				loadSpriteData(2, 2);
				loadSpriteData(4, 4);
				break;

			case 15:
				loadSpriteData(9, 9);
				closeResource();
				break;

			case 16:
				briefingAnim = new GameObject(5, sprites[10]);
				// Example: if sprites[2].frameHeights[0] is 20 and sprites[1].frameHeights[5] is 30, y = 208 -
				// 48 + 15 = 175.
				briefingAnim.setPosition(
						88,
						208
								- (sprites[2].frameHeights[0] + sprites[1].frameHeights[5] - 2) + 15);
				break;

			default:
				break;
		}
		return advanceLoadStep();
	}

	/**
	 * Runs one level-load step chosen directly by loaderStep. Steps 27 to 38 and 40 only advance the
	 * counter. The run ends at loaderStep 41, except on GS_LOADING with bootLoaded false, where it
	 * ends at 15.
	 */
	private static boolean runFlightLoadStep()
	{
		switch (loaderStep) {
			case 0:
				// Releases the menu sprites and the options object and clears
				// fontSheet.frames[1] before the level sprites are read.
				stopIfPlaying();
				stopMusic();
				sprites[5] = null;
				sprites[7] = null;
				sprites[8] = null;
				sprites[9] = null;
				briefingAnim = null;
				sprites[10] = null;
				selectFontDefaultStyle(1);
				fontSheet.frames[1] = null;
				compactPage = 0;
				System.gc();
				break;

			case 1:
				parseFont(4);
				parseFont(3);
				selectFontDefaultStyle(3);
				font3LineHeight = fontLineHeight;
				setResource("s", SPRITE_CHUNK_OFFSETS);
				break;

			case 2:
				loadSprite(12);
				break;

			case 3:
				loadSprite(13);
				break;

			case 4:
				// A value n above zero in boughtLevels[3] selects one variant. It loads sprite 13 +
				// n here and 19 + n in step 8, and their data in steps 19 and 13. Zero loads
				// neither.
				if (boughtLevels[3] > 0) {
					loadSprite(14 + boughtLevels[3] - 1);
				}
				loadSprite(23);
				break;

			case 5:
				loadSprite(17);
				break;

			case 6:
				loadSprite(18);
				break;

			case 7:
				loadSprite(19);
				break;

			case 8:
				if (boughtLevels[3] > 0) {
					loadSprite(20 + boughtLevels[3] - 1);
				}
				break;

			case 9:
				// A value n above zero in boughtLevels[4] loads sprite 23 + n and sprite 27; their
				// data follow in steps 14 and 15.
				if (boughtLevels[4] > 0) {
					loadSprite(24 + boughtLevels[4] - 1);
					loadSprite(27);
				}
				break;

			case 10:
				loadSprite(28);
				// Sprite 30 is loaded only when at least one of the first three tutorialPopups is
				// set, the same test step 18 uses before reading its data.
				if (!tutorialPopups[0] && !tutorialPopups[1]) {
					if (!tutorialPopups[2]) {
						break;
					}
				}
				loadSprite(30);
				break;

			case 11:
				closeResource();
				setResource("i", IMAGE_CHUNK_OFFSETS);
				break;

			case 12:
				loadSpriteData(12, 12);
				break;

			case 13:
				if (boughtLevels[3] > 0) {
					// Chunk and sprite slot share one index; wingOverlay stays null when no variant
					// is selected.
					int spriteSlot = 20 + boughtLevels[3] - 1;
					loadSpriteData(spriteSlot, spriteSlot);
					wingOverlay = sprites[spriteSlot];
				} else {
					wingOverlay = null;
				}
				break;

			case 14:
				if (boughtLevels[4] > 0) {
					int spriteSlot = 24 + boughtLevels[4] - 1;
					loadSpriteData(spriteSlot, spriteSlot);
					boosterOverlay = sprites[spriteSlot];
				} else {
					boosterOverlay = null;
				}
				break;

			case 15:
				if (boughtLevels[4] > 0) {
					loadSpriteData(27, 27);
				} else {
					boosterFlame = null;
				}
				break;

			case 16:
				loadSpriteData(18, 18);
				break;

			case 17:
				loadSpriteData(17, 17);
				break;

			case 18:
				if (tutorialPopups[0] || tutorialPopups[1] || tutorialPopups[2]) {
					loadSpriteData(30, 30);
				}
				break;

			case 19:
				if (boughtLevels[3] > 0) {
					loadSpriteData(14 + boughtLevels[3] - 1, 14 + boughtLevels[3] - 1);
				}
				break;

			case 20:
				loadSpriteData(13, 13);
				loadSpriteData(23, 23);
				break;

			case 21:
				loadSpriteData(19, 19);
				loadSpriteData(28, 28);
				break;

			case 22:
				closeResource();
				break;

			case 23:
				hillStrip = new GameObject(2, sprites[3]);
				// With c = sprites[23].frameWidths[2], the grid has 208 / c rows and 1040 / c columns.
				// For example, c = 16 gives 13 rows by 65 columns.
				gridWidth = 1040;
				gridCells = new byte[208 / sprites[23].frameWidths[2]][gridWidth
						/ sprites[23].frameWidths[2]];
				// scatter random cells, rarer near the middle of the grid
				for (int x = 0; x < gridWidth / sprites[23].frameWidths[2]; x++) {
					for (int y = 0; y < 208 / sprites[23].frameWidths[2]; y++) {
						// A cell passes the random test with a chance of 1 in (distance from the
						// middle column + 1). With 65 columns the half is 32: column 32 divides by
						// 1 and always passes, while column 0 divides by 33. In the left half a
						// cell also needs x + y of at least rows + 1, which leaves the upper-left
						// triangle empty.
						if (x <= gridWidth / sprites[23].frameWidths[2] / 2) {
							if (x + y >= 208 / sprites[23].frameWidths[2] + 1
									&& 0 == (random.nextInt() & Integer.MAX_VALUE)
											% (gridWidth / sprites[23].frameWidths[2] / 2 - x + 1) && y != 0
									&& x != 0
									&& gridCells[y][x - 1] == 0 && gridCells[y - 1][x] == 0 && gridCells[y - 1][x - 1] == 0) {
								// A cell is set to 1, 2 or 3 only when its left, upper and
								// upper-left neighbours are empty. Columns are filled left to
								// right, so no two filled cells end up side by side, stacked, or
								// touching along that diagonal.
								gridCells[y][x] = (byte) (1 + (0 + (random.nextInt() & Integer.MAX_VALUE))
										% 3);
							}
						} else if (0 == (random.nextInt() & Integer.MAX_VALUE)
								% (x - gridWidth / sprites[23].frameWidths[2] / 2 + 1) && y != 0 && x != 0 && gridCells[y][x - 1] == 0
								&& gridCells[y - 1][x] == 0 && gridCells[y - 1][x - 1] == 0) {
							gridCells[y][x] = (byte) (1 + (0 + (random.nextInt() & Integer.MAX_VALUE)) % 3);
						}
					}
				}
				break;

			case 24:
				obstacles = new GameObject[6];
				for (int i = 0; i < 6; i++) {
					obstacles[i] = new GameObject(0, sprites[13]);
				}
				break;

			case 25:
				player = new GameObject(1, sprites[12]);
				break;

			case 26:
				boosterFlame = new GameObject(8, sprites[27]);
				landingMarkerA = new GameObject(7, sprites[28]);
				// Each of the three objects starts at x = -1000, far left of the 176-pixel clip
				// used by drawGround.
				landingMarkerA.setPosition(-1000, 0);
				landingMarkerB = new GameObject(7, sprites[28]);
				landingMarkerB.setPosition(-1000, 0);
				landingMarkerC = new GameObject(7, sprites[28]);
				landingMarkerC.setPosition(-1000, 0);
				break;

			case 39:
				// Runs after the empty steps 27 to 38, which only advance loaderStep and so move the
				// progress strip.
				initLevel();
				break;

			default:
				break;
		}
		return advanceLoadStep();
	}

	/**
	 * Must run before a new loader sequence so both loaders start again at step 0.
	 */
	private static void restartLoader(int nextMode)
	{
		loaderStep = 0;
		requestMode(nextMode);
	}

	// Moves to the next loading step; true once the last step has been run.
	private static boolean advanceLoadStep()
	{
		loaderStep++;
		// On GS_LOADING with bootLoaded false the run finishes when loaderStep reaches 15; in every
		// other case it finishes at 41.
		if (gameMode == GS_LOADING && !bootLoaded) {
			if (loaderStep == 15) {
				return true;
			}
		} else if (loaderStep == 41) {
			return true;
		}
		return false;
	}

	private static void paintLoadingScreen(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		fillBand(g, 9627387, 0, 0, 208);
		if (loadBarHeight == 0 && sprites != null && sprites[SPR_LOADING_STRIP] != null) {
			loadBarHeight = sprites[SPR_LOADING_STRIP].getFrameHeight(1);
			loadBarTileWidth = sprites[SPR_LOADING_STRIP].frameWidths[0];
		}
		if (packLoaded && fontSheets != null && fontSheets[1] != null) {
			selectFontDefaultStyle(1);
			fontSheet.prepareFrame(0);
			// page 50 followed by up to three copies of page 51, animated by the step counter
			int leftPos = 175 - (measureWidth(getPageData(50)) + 3 * measureWidth(getPageData(51)));
			drawPageText(g, 50, leftPos, 208, 36);
			int dotX = leftPos + measureWidth(getPageData(50));
			for (int dot = 0; dot < loaderStep % 4; dot++) {
				drawPageText(g, 51, dotX, 208, 36);
				dotX += measureWidth(getPageData(51));
			}
		}
		if (sprites != null && sprites[SPR_LOADING_STRIP] != null) {
			// Example: loadBarTileWidth 16 gives 11 tiles across 176 pixels and startX 0. branchesPerTile is
			// 40 / 11 = 3, so loaderStep 9 shows 3 tiles.
			int stripTiles = 176 / loadBarTileWidth;
			int startX = 176 % loadBarTileWidth >> 1;
			int branchesPerTile;
			if ((branchesPerTile = 40 / stripTiles) == 0) {
				branchesPerTile = 1;
			}
			int tilesShown = loaderStep / branchesPerTile;
			// The last tile appears only at loaderStep 40; before that the count is capped one short.
			if (loaderStep == 40) {
				tilesShown = stripTiles;
			} else if (tilesShown >= stripTiles) {
				tilesShown = stripTiles - 1;
			}
			for (int i = 0; i < tilesShown; i++) {
				// Even tiles draw frame 0 and odd tiles draw frame 1. startX advances by two
				// offsets after each pair, so both frames of a pair share one x.
				if ((i & 1) == 0) {
					sprites[SPR_LOADING_STRIP].drawFrameParts(g, 0, startX, 208 - font1LineHeight, 0);
				} else {
					sprites[SPR_LOADING_STRIP].drawFrameParts(g, 1, startX, 208 - font1LineHeight, 0);
					startX += sprites[SPR_LOADING_STRIP].frameWidths[0] << 1;
				}
			}
		}
	}

	/**
	 * Creates sprite spriteSlot from chunk spriteSlot unless it already exists; its sequence data comes later from
	 * loadSpriteData.
	 */
	private static void loadSprite(int spriteSlot)
	{
		if (sprites[spriteSlot] != null) {
			return;
		}
		byte[] byteArray = readChunk(spriteSlot);
		sprites[spriteSlot] = new Animation();
		sprites[spriteSlot].load(byteArray, 0);
	}

	/**
	 * Attaches a sequence read from chunk chunkId to sprite spriteSlot. It does nothing when sprite spriteSlot has not
	 * been created or already has a sequence, so a repeated step reads no chunk.
	 */
	private static void loadSpriteData(int chunkId, int spriteSlot)
	{
		if (sprites[spriteSlot] == null) {
			return;
		}
		if (sprites[spriteSlot].imageBank != null) {
			return;
		}
		byte[] byteArray = readChunk(chunkId);
		sprites[spriteSlot].imageBank = null;
		sprites[spriteSlot].imageBank = new AnimationSequence();
		sprites[spriteSlot].imageBank.load(byteArray, 0);
	}

	/**
	 * Records one image entry spanning topY to topY plus the height at the low 24 bits of layoutItems[itemPos].
	 * entryLine is -1 for image entries. Returns the bottom edge.
	 */
	private static int addLayoutEntry(int[] layoutItems, Animation sprite, int itemPos, int topY)
	{
		int imageFrame = layoutItems[itemPos] & 0xFFFFFF;
		entryX[entryCount] = 0;
		entryTop[entryCount] = topY;
		entryBottom[entryCount] = topY + sprite.frameHeights[imageFrame];
		entryLine[entryCount] = -1;
		entryIndex[entryCount] = imageFrame;
		entryCount++;
		return topY + sprite.frameHeights[imageFrame];
	}

	/**
	 * Breaks the text of page layoutItems[itemPos] into lines, one fontLineHeight-high entry per line. Each entry
	 * stores the start and end character offsets. When indentWidth is above zero, the first lines
	 * are broken narrower by indentWidth and moved up so they share the preceding image's span.
	 */
	private static int layoutTiles(int[] layoutItems, int itemPos, int topY, int indentWidth, int sideRoom)
	{
		int pageId = layoutItems[itemPos] & 0xFFFFFF;
		short[] pageText = getPageData(pageId);
		short[] lineBreaks;
		int textOffset = 0;
		// line break tables hold four header entries, then one pair per line
		if (indentWidth > 0) {
			lineBreaks = buildLineBreaks(pageText, helpViewWidth - indentWidth);
			// Example: a break table of length 10 holds 3 lines, whose ends sit at indices 4, 6
			// and 8.
			int lineTotal = (lineBreaks.length - 4) / 2;
			int breakAt = 4;
			int lineFrom = 0;
			// Caps the narrowed lines to as many slots as sideRoom allows; sideRoom equal to
			// fontLineHeight allows one.
			if (lineTotal * fontLineHeight > sideRoom) {
				lineTotal = sideRoom / fontLineHeight;
			}
			topY -= lineTotal * fontLineHeight;
			for (int k = 0; k < lineTotal; k++) {
				entryPage[entryCount] = pageId;
				entryX[entryCount] = indentWidth;
				entryTop[entryCount] = topY;
				entryBottom[entryCount] = topY + fontLineHeight;
				entryLine[entryCount] = lineFrom;
				short lineEnd = lineBreaks[breakAt];
				entryIndex[entryCount] = lineEnd;
				lineFrom = lineEnd + 1;
				topY += fontLineHeight;
				entryCount++;
				breakAt += 2;
			}
			// The rest of the page, from the first unused character, is broken again at full
			// width. textOffset keeps the stored offsets relative to the whole page.
			pageText = getPageData(pageId);
			short[] restText = new short[pageText.length - lineFrom];
			for (int k = 0; k < restText.length; k++) {
				restText[k] = pageText[lineFrom + k];
			}
			pageText = restText;
			textOffset = lineFrom;
		}
		lineBreaks = buildLineBreaks(pageText, helpViewWidth);
		int lineTotal = (lineBreaks.length - 4) / 2;
		int breakAt = 4;
		int lineFrom = 0;
		for (int k = 0; k < lineTotal; k++) {
			entryPage[entryCount] = pageId;
			entryX[entryCount] = 0;
			entryTop[entryCount] = topY;
			entryBottom[entryCount] = topY + fontLineHeight;
			entryLine[entryCount] = textOffset
					+ lineFrom;
			short lineEnd = lineBreaks[breakAt];
			entryIndex[entryCount] = textOffset
					+ lineEnd;
			lineFrom = lineEnd + 1;
			topY += fontLineHeight;
			entryCount++;
			breakAt += 2;
		}
		return topY;
	}

	/**
	 * Fills the entry arrays from iconList and sets scrollMax, the scroll range, from the slot
	 * count. The arrays hold 1024 entries.
	 */
	private static void buildLayout(int[] iconList, Animation sprite, int wrapWidth, int viewHeight)
	{
		iconSheet = sprite;
		helpViewWidth = wrapWidth;
		helpViewHeight = viewHeight;
		entryCount = 0;
		helpScrollY = 0;
		int i = 0;
		int nextTop = 0;
		int tallImages = 0;
		int blankSlots = 0;
		int sparePixels = 0;
		entryPage = new int[1024];
		entryX = new int[1024];
		entryBottom = new int[1024];
		entryTop = new int[1024];
		entryLine = new int[1024];
		entryIndex = new int[1024];
		while (i < iconList.length) {
			// -1 adds one blank fontLineHeight-high slot with no entry.
			if (iconList[i] == -1) {
				nextTop += fontLineHeight;
				i++;
				blankSlots++;
				continue;
			}
			if ((iconList[i] & 0x1000000) != 0) {
				nextTop = addLayoutEntry(iconList, sprite, i, nextTop);
				i++;
				continue;
			}
			// Image followed by a text item whose first line, at most one, may sit beside the
			// image narrowed by sprite.frameWidths[imageFrame]; both list items are consumed.
			if ((iconList[i] & 0x2000000) != 0) {
				int imageFrame = iconList[i] & 0xFFFFFF;
				int imageEnd = addLayoutEntry(iconList, sprite, i, nextTop);
				i++;
				nextTop = layoutTiles(iconList, i, imageEnd,
						sprite.frameWidths[imageFrame], fontLineHeight);
				i++;
				continue;
			}
			// Like 0x2000000, but the image height in whole slots, at least 1, sets how many
			// narrowed lines fit beside it. Leftover pixels go to sparePixels.
			if ((iconList[i] & 0x4000000) != 0) {
				int imageFrame = iconList[i] & 0xFFFFFF;
				int imageEnd = addLayoutEntry(iconList, sprite, i, nextTop);
				i++;
				// Example: an image 50 high with fontLineHeight 20 gives 2 slots, and sparePixels grows by
				// 10.
				int imageSlots = sprite.frameHeights[imageFrame] / fontLineHeight;
				if (imageSlots == 0) {
					imageSlots = 1;
				} else {
					sparePixels += sprite.frameHeights[imageFrame] % fontLineHeight;
				}
				nextTop = layoutTiles(iconList, i, imageEnd,
						sprite.frameWidths[imageFrame], imageSlots * fontLineHeight);
				i++;
				tallImages++;
				continue;
			}
			nextTop = layoutTiles(iconList, i, nextTop, 0, 0);
			i++;
		}
		selectFontDefaultStyle(1);
		helpLineHeight = fontLineHeight;
		// Example: 10 entries, 1 tall image, 2 blanks, helpLineHeight 20, sparePixels 5 and helpViewHeight
		// 100 give (10 - 1 + 2) * 20 + 5 - 100 = 125.
		scrollMax = (entryCount - tallImages + blankSlots) * helpLineHeight + sparePixels
				- helpViewHeight;
		// When everything fits, helpViewHeight becomes the layout's bottom edge.
		if (scrollMax <= 0) {
			helpViewHeight = nextTop;
		}
	}
}
