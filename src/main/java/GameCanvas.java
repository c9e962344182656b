/*
 * Streams packed resources and builds bitmap fonts for a full-screen game canvas, and holds the
 * static tables and state that menus, the shop, scoring and flight play use. Resources live in
 * numbered chunk files named by a prefix plus the chunk number. setResource picks the prefix and
 * chunk boundaries, readChunk opens and indexes a chunk when needed and returns one entry, and
 * closeResource drops it. Fonts go through the same path: loadStringTable reads the character list
 * from entry 0, allocateCellTables makes per-font caches, loadSequence parses one font into the
 * shared glyph arrays and caches them, and selectSequence swaps a cached font back into those
 * arrays before text is drawn.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * All fields and methods here are static, so every caller reads and writes one shared set of state
 * whichever instance is in use.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	// ========================= Data tables =========================
	private static int[] columnOffsets = {0, 11};
	/**
	 * Five ascending values from 0 to 31; levelSpriteIndices below also begins at 0 and ends at
	 * 31.
	 */
	private static int[] levelGroupIndices = {0, 6, 7, 12, 31};
	private static int[] levelSpriteIndices = {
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
	private static InputStream resourceStream;
	/**
	 * Bytes consumed from resourceStream so far; readChunk compares it with the target offset to
	 * choose between skipping forward, reopening, or reading in place.
	 */
	private static int streamPosition;

	private static boolean fill;
	private static boolean pause;
	private static String caption;
	private static String text;

	// ========================= Font data =========================
	private static char[] charTable;
	private static byte defaultAdvance;
	private static byte defaultFontStyle;
	private static int fontLineSpacing;
	private static int maxUpperWidth;
	private static int maxUpperHeight;
	private static int maxGlyphWidth;
	private static int maxGlyphHeight;
	private static int simpleGlyphCount;
	private static int compositeGlyphCount;
	private static int fontFlags;
	/**
	 * Per-character metrics of the active font, indexed by position in charTable, filled by
	 * loadSequence or swapped in by selectSequence.
	 */
	private static byte[] glyphAdvance;
	private static byte[] glyphWidth;
	private static byte[] glyphHeight;
	private static byte[] glyphOffsetX;
	private static byte[] glyphOffsetY;
	/**
	 * -1 marks a simple glyph; any other value is the first of two consecutive slots in
	 * partGlyphs, partOffsetX and partOffsetY.
	 */
	private static short[] glyphPartIndex;
	private static short[] partGlyphs;
	private static byte[] partOffsetX;
	private static byte[] partOffsetY;
	private static AnimationSequence fontSheet;
	private static int fontCharSpacing;
	private static int fontStyle;
	/**
	 * Index of the font whose tables currently sit in the active glyph arrays; -1 when none does.
	 */
	private static int currentFont = -1;
	/**
	 * Per-font cache whose slots 0 to 4 hold width, advance, height, part X offsets and part Y
	 * offsets, in the order loadSequence writes and selectSequence reads them.
	 */
	private static byte[][][] fontByteTables;
	private static short[][][] fontShortTables;
	/**
	 * Slot 0 holds the X offsets and slot 1 the Y offsets of each font's simple glyphs.
	 */
	private static byte[][][] fontOffsetTables;
	/**
	 * Six values per font: default advance, default style, line spacing, char spacing, composite
	 * glyph count and flags.
	 */
	private static int[][] fontParams;
	private static short[][] fontPartIndices;
	/**
	 * A non-null entry marks the font as loaded; loadSequence returns early on it and
	 * unloadSequence clears it.
	 */
	private static AnimationSequence[] fontSheets;

	private static short[][] textLines;
	private static short[][] wrappedText;
	private static short[] encodedText;
	private static short[][] menuTexts;
	private static int cachedCount = 0;
	private static short[][] pageTexts;
	private static byte textPage;
	private static short[] labelBuffer = new short[3];
	private static short[][] lineBuffers = new short[5][];
	private static byte lineCount;
	private static short[][] helpTexts;
	private static int[] imageOffsets;
	private static int[] imageSizes;
	private static boolean packLoaded;
	private static boolean storeFailed = false;
	private static byte errorState = 0;
	private static int[] itemCosts2 = {10, 10, 10, 1, 1, 1, 1, 1, 1, 2, 1};

	// ========================= Sound =========================
	private static byte musicVolume = 70;
	private static byte soundVolume = 70;
	private static boolean musicEnabled = true;
	private static boolean soundEnabled = true;
	private static boolean autoPlay = false;
	private static boolean gameOver = false;
	private static boolean levelComplete = false;
	private static boolean newHighScore = false;
	private static int currentTrack = -1;
	private static Player music;
	private static InputStream musicStream;
	private static int lastY;
	private static boolean dirty = false;
	private static int mimeIndex;
	/**
	 * mimeIndex selects one of these two content types.
	 */
	private static String[] mimeTypes = {"audio/midi", "audio/amr"};

	// ========================= Input state =========================
	private static int selectedItem = -1;
	private static int itemCount;
	private static Screen activeScreen;
	private static boolean fireHeld = false;
	private static boolean leftHeld = false;
	private static boolean rightHeld;
	private static int cursorX = -1;
	private static int cursorY = 0;
	private static int nextScreen = -1;
	private static int previousScreen = -1;
	private static boolean loaded = false;
	private static long elapsedTime = 0L;
	private static long chordKeys = 0L;
	private static long lastTick = 0L;
	private static long frameStart = 0L;
	private static long pauseTime = 0L;
	private static int lastKeyTime = 0;
	private static int countdown;
	private static int keyRepeat;

	// ========================= Cheats and key mapping =========================
	private static boolean cheatArmed = true;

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
	private static boolean active = true;
	private static long frameDuration;
	private static long lastFrame = 0L;
	private static int difficulty = 1;
	public static Random random;
	public static short frameTick;

	// ========================= Math helpers =========================
	private static final short[] sinTable = {
			1000, 999, 997, 994, 990, 984, 978, 970,
			961, 951, 939, 927, 913, 898, 882, 866,
			848, 829, 809, 788, 766, 743, 719, 694,
			669, 642, 615, 587, 559, 529, 500, 469,
			438, 406, 374, 342, 309, 275, 241, 207,
			173, 139, 104, 69, 34, 0
	};

	// ========================= Game state =========================
	private static Learn2Fly midlet;
	public static Entity[] entities;
	public static int entityCount;
	private static int viewX;
	private static int viewY;
	private static boolean gameOver2;
	private static int coinCount = 595;
	private static int[] hitCounts;
	private static int selectedOption = -1;
	private static int cursorY2 = 0;
	private static boolean confirmed2 = false;

	// ========================= Level routes (progression) =========================
	private static int[][] levelRoutes = {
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

	// ========================= Menu definitions =========================
	private static byte[][] frameData = {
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
	private static int menuScroll = 0;
	private static int pageIndex = -1;
	private static int[] menuItems;
	private static int currentScreen = -1;
	private static int cursorIndex = -1;

	private static int[] pressedKeys = {-1, -1, -1};
	private static int[] heldKeys = {-1, -1, -1};

	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static int menuItemHeight;
	private static int menuTop;
	private static boolean menuVisible;
	private static int scoreValue;
	private static int bestScore;
	private static int levelScore;
	private static int timeBonus;
	private static int distance;
	private static int altitude;
	private static int speed;
	private static int fuel;
	private static int angle;
	private static int thrust;

	/**
	 * 105 rows of two ints each, allocated once up front.
	 */
	private static int[][] routeTable = new int[105][2];
	private static int[] routeLengths = new int[1];
	private static int comboCount = 0;
	private static int cellScale = 0;
	private static int routeCursor = 0;
	private static int lastIndex = 2;
	private static boolean routeDone;
	private static boolean routeFailed;
	private static Sprite cursorSprite;
	private static long phaseStart;
	private static long phaseTimer = 0L;
	private static int phase = 0;
	private static Sprite playerSprite;
	private static Sprite shadowSprite;
	private static int animFrame;
	private static byte animDelay;
	private static boolean hasMoreItems = false;
	private static byte achievementCount = 0;
	/**
	 * -1 entries separate the other values in the sequence.
	 */
	private static int[] tutorialSteps = {148, -1, 139, -1, 140, -1, 141, -1, 142, -1, 143, -1, 144, -1, 67108866, 145, -1, 67108865, 146,
			-1, 67108864, 147};
	private static int tutorialIndex;
	private static int tutorialTimer;
	private static SaveRecord savedRecord = null;
	private static boolean recordLoaded = false;
	private static int recordCount;

	private static int[] achievementStates = new int[5];
	/**
	 * One flag for each of the 21 entries of bonusTable2.
	 */
	private static boolean[] unlocked = new boolean[21];
	private static int[] costs = {25, 100, 500, 2000, 5000};
	private static int[] bonusTable2 = {40, 25, 45, 10, 200, 75, 70, 20, 650, 100, 100, 30, 1500, 250, 150, 40, 4000, 700, 225, 50, 6000};

	private static int upgradeLevel;
	private static int upgradeCost;
	private static int upgradeIndex;
	private static int shopCursor;
	private static int shopScroll;
	private static int shopItem;
	private static int shopPrice;

	private static int[] minorPenalties = {-10, -30, -50, -90, -175, -300, -600, -1000, -2000, -4000};
	private static int[] mediumPenalties = {-15, -45, -80, -150, -400, -750, -1500, -3500, -6000, -10000};
	private static int[] heavyPenalties = {-10, -30, -50, -100, -175, -375, -800, -2000, -4000, -6500};
	private static int[] shortPenalties = {-50, -1000, -5000};
	private static int[] bigPenalties = {-250, -2000, -10000};
	private static int[] landingPenalties = {-50, -100, -150, -300, -600, -1000, -2000, -3500, -6000, -10000};
	/**
	 * Six tables that line up with penaltyCounters and keyCodesBase, which also have six entries
	 * each; tables 3 and 4 have three steps and the rest have ten.
	 */
	private static int[][] penaltyTables = {minorPenalties, mediumPenalties, heavyPenalties, shortPenalties, bigPenalties, landingPenalties};
	private static int[] penaltyCounters = {0, 0, 0, 0, 0, 0};
	private static int[] keyCodesBase = {80, 81, 82, 83, 84, 85};
	private static boolean penaltyShown;
	private static byte penaltyType;

	static Sprite plane;
	static Entity target;
	static Entity secondTarget;
	static Sprite pilot;
	private static int flightTime;
	static int score;
	private static byte[][] mapData;
	static int level;
	private static int levelTimer;
	private static boolean levelStarted;
	static long startTime;
	private static boolean[] blockedLanes = {false, false, false};
	private static int laneIndex = 0;
	static int windX;
	static int windY;
	private static int cameraX;
	private static int cameraY;
	private static int targetX;
	private static int targetY;
	private static int groundY;
	private static int skyY;
	private static int horizonY;
	private static int cloudX;
	private static int cloudY;
	private static int sunX;
	static int landingState;
	private static int landingTimer;
	static boolean crashed;
	private static boolean landed;
	private static int messageTimer;
	private static int messageX;
	private static int messageY;
	private static int messageId;
	private static int messageColor;
	private static Sprite messageSprite;
	private static boolean flashOn;
	private static int flashTimer;
	private static int[] skyColors = {3645387, 3315914, 3314112, 3049400, 2653876, 2716838};
	static int skyIndex;
	private static int cloudCount;
	private static Sprite[] clouds;
	private static Sprite groundSprite;
	private static Sprite runwaySprite;
	private static Sprite towerSprite;
	static int[] objectX;
	static int[] objectY;
	static int[] objectType;
	private static int objectCount;
	static int objectIndex;
	private static boolean soundPending;
	private static boolean vibrate;
	private static boolean[] checked = new boolean[5];
	private static int gaugeX;
	private static int gaugeY;
	private static int gaugeWidth;
	private static int gaugeHeight;
	private static int gaugeValue;
	private static int gaugeMax;
	private static boolean gaugeVisible;
	private static int branch = 0;
	private static int shakeY = 0;
	private static int shakeDuration = 0;
	private static int shakeX;
	private static int shakeTimer;
	private static int shakeAmount;
	private static Entity bonusEntity;
	private static int bonusCount;
	private static int[] trailX;
	private static int[] trailY;
	private static int[] trailAge;
	private static int[] particleX;
	private static int[] particleY;
	private static int[] particleAge;
	private static int trailCount;
	private static int particleCount;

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
	 * Returns the bytes of global entry idx, or null if any step throws. With columnOffsets {0,
	 * 11}, every index from 0 to 10 falls in chunk 0, the file named prefix plus 0.
	 */
	private static byte[] readChunk(int idx)
	{
		try
		{
			int chunkIndex = -1;
			// Linear scan for the chunk whose half-open range holds idx; an idx outside every
			// range leaves chunkIndex at -1, the array access below then throws, and the call ends
			// with a null return.
			for (int c = 0; c < resourceOffsets.length - 1; c++)
			{
				if (idx >= resourceOffsets[c] && idx < resourceOffsets[c + 1])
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

			int localIndex = idx - resourceOffsets[currentChunk];
			// The stream only moves forward. A target ahead is reached by skipping the gap, a
			// target behind forces the file to be reopened and skipped from zero, and an equal
			// position reads straight on.
			if (entryOffsets[localIndex] > streamPosition)
			{
				long skipLen = entryOffsets[localIndex] - streamPosition;
				resourceStream.skip(skipLen);
			}
			else if (entryOffsets[localIndex] < streamPosition)
			{
				resourceStream.close();
				resourceStream = openResource(resourceName);
				resourceStream.skip(entryOffsets[localIndex]);
			}

			int out = entrySizes[localIndex];
			byte[] buf = new byte[out];
			resourceStream.read(buf, 0, out);
			// Records the position after this entry, so entries read in order need no skip.
			streamPosition = entryOffsets[localIndex] + out;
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
	private static void allocateCellTables()
	{
		// The character list must exist first, because loadSequence sizes every glyph array by
		// charTable.length.
		loadStringTable();
		// Room for five fonts; these arrays must exist before the first loadSequence, and
		// resetting currentFont makes the next selectSequence copy the tables in.
		fontByteTables = new byte[5][5][];
		fontShortTables = new short[5][1][];
		fontOffsetTables = new byte[5][2][];
		fontParams = new int[5][6];
		fontPartIndices = new short[5][];
		fontSheets = new AnimationSequence[5];
		currentFont = -1;
	}

	private static void loadSequence(int idx)
	{
		// A cached font is not parsed again.
		if (fontSheets[idx] != null)
		{
			return;
		}

		// Font idx keeps its header and metrics in entry 1 + 2*idx and its glyph sheet in the
		// entry after that; font 4 uses entries 9 and 10, the last two in the chunk.
		setResource("fn", columnOffsets);
		int streamIdx = 1 + (idx << 1);
		byte[] header = readChunk(streamIdx);

		// Plain layout: byte 0 line spacing, byte 1 char spacing, byte 2 default advance, byte 3
		// style, bytes 4-5 simple glyph count, bytes 6-7 flags, glyph records from byte 8.
		int pos = 3;
		byte d0 = header[0];
		byte d1 = header[1];
		defaultAdvance = header[2];

		// An extended header starts with the tag "FAC" and carries a composite glyph count
		boolean extendedHeader = false;
		// In the extended layout every field after the tag shifts by three and a composite count
		// occupies bytes 9-10, so glyph records start at byte 13.
		if (d0 == 70 && d1 == 65 && defaultAdvance == 67)
		{
			extendedHeader = true;
			d0 = header[3];
			d1 = header[4];
			defaultAdvance = header[5];
			pos = 6;
		}

		defaultFontStyle = header[pos];
		pos++;

		fontCharSpacing = d1;
		fontLineSpacing = d0;
		simpleGlyphCount = readUnsignedShortBE(header, pos);
		pos += 2;

		if (extendedHeader)
		{
			// Fixed position 9 equals pos here, because the tag, three fields and the style byte
			// bring pos to 9 once the simple count is read.
			compositeGlyphCount = readUnsignedShortBE(header, 9);
			pos += 2;
		}

		fontFlags = readUnsignedShortBE(header, pos);
		pos += 2;
		int charCount = charTable.length;
		glyphAdvance = new byte[charCount];
		glyphWidth = new byte[charCount];
		glyphOffsetX = new byte[charCount];
		glyphOffsetY = new byte[charCount];
		glyphHeight = new byte[charCount];
		glyphPartIndex = new short[charCount];
		fontStyle = defaultFontStyle;
		// Each composite glyph uses two part slots, hence the doubled sizes.
		if (compositeGlyphCount > 0)
		{
			partGlyphs = new short[compositeGlyphCount << 1];
			partOffsetX = new byte[compositeGlyphCount << 1];
			partOffsetY = new byte[compositeGlyphCount << 1];
		}

		fontByteTables[idx] = new byte[5][];
		fontShortTables[idx] = new short[1][];
		fontParams[idx] = new int[6];
		fontOffsetTables[idx] = new byte[2][];
		short part = 0;
		// Each simple record is seven bytes: a two-byte charTable slot, then advance, width, X
		// offset, Y offset and height.
		for (int glyph = 0; glyph < simpleGlyphCount; glyph++)
		{
			int slot = readUnsignedShortBE(header, pos);
			pos += 2;
			glyphAdvance[slot] = header[pos++];
			glyphWidth[slot] = header[pos++];
			glyphOffsetX[slot] = header[pos++];
			glyphOffsetY[slot] = header[pos++];
			glyphHeight[slot] = header[pos++];
			glyphPartIndex[slot] = -1;
		}

		// Composite glyphs are built from two other glyphs with their own offsets
		for (int glyph = 0; glyph < compositeGlyphCount; glyph++)
		{
			int slot = readUnsignedShortBE(header, pos);
			pos += 2;
			glyphAdvance[slot] = header[pos++];
			glyphWidth[slot] = header[pos++];
			glyphHeight[slot] = header[pos++];
			glyphPartIndex[slot] = part;
			for (int h = 0; h < 2; h++)
			{
				int el = readUnsignedShortBE(header, pos);
				pos += 2;
				partGlyphs[part] = (short) el;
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
		byte[] typedBytes = readChunk(streamIdx + 1);
		fontSheet.load(typedBytes, 0);
		fontSheet.setStart(0);
		// Stores the freshly built arrays under idx in the same slot order that selectSequence
		// reads back.
		fontByteTables[idx][0] = glyphWidth;
		fontByteTables[idx][1] = glyphAdvance;
		fontByteTables[idx][2] = glyphHeight;
		fontByteTables[idx][3] = partOffsetX;
		fontByteTables[idx][4] = partOffsetY;
		fontShortTables[idx][0] = partGlyphs;
		fontOffsetTables[idx][0] = glyphOffsetX;
		fontOffsetTables[idx][1] = glyphOffsetY;
		fontPartIndices[idx] = glyphPartIndex;
		fontParams[idx][0] = defaultAdvance;
		fontParams[idx][1] = defaultFontStyle;
		fontParams[idx][2] = fontLineSpacing;
		fontParams[idx][3] = fontCharSpacing;
		fontParams[idx][4] = compositeGlyphCount;
		fontParams[idx][5] = fontFlags;
		fontSheets[idx] = fontSheet;

		// The parsed font already fills the active arrays, so marking it current lets
		// selectSequence skip the copy.
		currentFont = idx;

		int count = charTable.length;
		maxUpperWidth = 0;
		maxUpperHeight = 0;
		maxGlyphWidth = 0;
		maxGlyphHeight = 0;
		// Finds the largest width and height among a-z and characters passing isUpperCase, plus
		// separate maxima for the isUpperCase ones alone; other characters do not count.
		for (int index = 0; index < count; index++)
		{
			char ch = charTable[index];
			if ((ch >= 'a' && ch <= 'z') || isUpperCase(ch))
			{
				if (glyphWidth[index] > maxGlyphWidth)
				{
					maxGlyphWidth = glyphWidth[index];
				}

				if (glyphHeight[index] > maxGlyphHeight)
				{
					maxGlyphHeight = glyphHeight[index];
				}

				if (isUpperCase(charTable[index]))
				{
					if (glyphWidth[index] > maxUpperWidth)
					{
						maxUpperWidth = glyphWidth[index];
					}

					if (glyphHeight[index] > maxUpperHeight)
					{
						maxUpperHeight = glyphHeight[index];
					}
				}
			}
		}

		// The chunk is closed after each font, so the next load reopens and reindexes it.
		closeResource();
		System.gc();
	}

	private static void selectSequence(int idx, int colorIndex)
	{
		// Font idx must have been loaded by loadSequence and not unloaded, since its tables come
		// from the per-font caches; the copy is skipped when the font is already current.
		if (currentFont != idx)
		{
			glyphWidth = fontByteTables[idx][0];
			glyphAdvance = fontByteTables[idx][1];
			glyphHeight = fontByteTables[idx][2];
			partOffsetX = fontByteTables[idx][3];
			partOffsetY = fontByteTables[idx][4];
			partGlyphs = fontShortTables[idx][0];
			glyphOffsetX = fontOffsetTables[idx][0];
			glyphOffsetY = fontOffsetTables[idx][1];
			glyphPartIndex = fontPartIndices[idx];
			defaultAdvance = (byte) fontParams[idx][0];
			defaultFontStyle = (byte) fontParams[idx][1];
			fontLineSpacing = fontParams[idx][2];
			fontCharSpacing = fontParams[idx][3];
			compositeGlyphCount = fontParams[idx][4];
			fontFlags = fontParams[idx][5];
			fontSheet = fontSheets[idx];
		}

		// The style is set on every call, even without a font switch, so colorIndex always
		// replaces the font's default.
		currentFont = idx;
		fontStyle = colorIndex;
	}

	private static void selectSequenceWithDefault(int idx)
	{
		// Uses the style the font was loaded with, taken from slot 1 of its params.
		selectSequence(idx, fontParams[idx][1]);
	}

	private static void unloadSequence(int idx)
	{
		// Clearing the sheet slot makes a later loadSequence parse the font again.
		fontByteTables[idx] = null;
		fontShortTables[idx] = null;
		fontOffsetTables[idx] = null;
		fontParams[idx] = null;
		fontPartIndices[idx] = null;
		fontSheets[idx] = null;
		System.gc();
		// The active arrays are cleared only when they belong to this font, because they refer to
		// the same arrays just dropped from the cache.
		if (currentFont == idx)
		{
			glyphAdvance = null;
			glyphWidth = null;
			glyphHeight = null;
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

	private static void loadStringTable()
	{
		// Read once and kept; later calls do nothing.
		if (charTable == null)
		{
			setResource("fn", columnOffsets);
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
		short[] arr = encodeText(text);
		drawTextLines(gfx, arr, x, y, 0, arr.length - 1, anchor);
	}
}
