/*
 * Loads the menu and level resources one numbered step per call and lays out a scrolling row of
 * icon and text slots, all through static state. restartStage sets the shared counter branch to
 * zero. Each call to runStageInit or runStageLoad runs the step that branch selects and then moves
 * branch on through advanceStage, which returns true after the last step. paintScene draws a
 * progress strip and animated dots from the same counter. Sprites are created by loadSprite while
 * the "s" resource is set and get their sequence data from loadSpriteData while "i" is set, so
 * each sprite step must run before its data step.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

	private static final int SCREEN_GAME = 10;

	private static final int SPR_CURSOR = 0;

	private static int[] UNIT_OFFSETS =
	{
		0, 11
	};

	/**
	 * Passed with the name "s" before the sprite-creation steps in both loaders.
	 */
	private static int[] GROUP_MAPPING =
	{
		0, 6, 7, 12, 31
	};

	/**
	 * Passed with the name "i" before the sequence-data steps in both loaders.
	 */
	private static int[] ICON_MAPPING =
	{
		0, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 28, 31
	};

	private static String titleText;

	private static String subtitleText;

	private static int[] chunkPositions;

	private static int scrollOffset;

	private static boolean paused;

	private static String currentText;

	/**
	 * Slot width for the layout: every text line entry is this wide. It is also copied into
	 * buttonWidth, coinCount2 and iconCount right after selectSequenceWithDefault calls.
	 */
	private static int keyState;

	private static int extentX;

	private static int loadProgress;

	private static short[] bonusTable;

	private static AnimationSequence audioPlayer;

	private static int animTarget;

	private static int lastKey = -1;

	private static AnimationSequence[] frameSets;

	private static short[][] bufferC;

	private static short[][] bufferE;

	private static boolean packLoaded;

	private static int cloudOffset;

	public static Random random;

	public static Animation[] sprites;

	private static int screenState;

	private static boolean gameOver2;

	private static int cursorY2;

	private static byte[][] frameData;

	private static int cellScale;

	private static int buttonWidth;

	private static GameObject optionsScreen;

	private static GameObject blinker;

	private static byte achievementCount;

	private static int difficulty2;

	private static int[] groupStarts;

	private static byte fuelLevel;

	static GameObject player;

	static Animation backSheet;

	static Animation farSprite;

	static GameObject background;

	/**
	 * Indexed [row][column]; each cell is 0 for empty or 1 to 3, filled at load step 23.
	 */
	private static byte[][] gridCells;

	static int gridHeight;

	private static boolean[] blockedLanes;

	private static int coinCount2;

	private static GameObject background2;

	private static GameObject[] obstacles;

	private static GameObject cacheA;

	private static GameObject cacheB;

	private static GameObject cacheC;

	private static boolean firstRun;

	private static boolean[] checked;

	/**
	 * Step counter read by both loaders, advanceStage and the progress strip in paintScene.
	 */
	private static int branch;

	/**
	 * Zero means the strip metrics have not yet been read from sprites[0]; paintScene fills this
	 * and shakeDuration together.
	 */
	private static int shakeY;

	private static int shakeDuration;

	private static int primLevel;

	private static int proOutLength;

	private static int bounceCount;

	private static Animation iconSheet;

	private static int iconIndex;

	/**
	 * entryFlags through entryIndex are parallel arrays written at position iconIndex, one slot
	 * per layout entry.
	 */
	private static int[] entryFlags;

	private static int[] entryRight;

	private static int[] entryLeft;

	private static int[] entryImage;

	private static int[] entryPrevIndex;

	private static int[] entryIndex;

	private static int iconCount;

	private static int scrollMax;

	/**
	 * Runs one init step. On SCREEN_GAME the switch index is branch minus 15, so branch 15 runs
	 * step 0 there. Step 2 and steps above 16 do nothing but still advance the counter.
	 */
	private static boolean runStageInit()
	{
		int stage = branch;
		if (screenState == SCREEN_GAME) {
			stage = branch - 15;
		}
		switch (stage) {
			case 0:
				// Drops every level object and sprite slot, then calls System.gc(), before the
				// menu sprites are loaded in later steps.
				stopIfPlaying();
				releaseAll();
				blinker = null;
				sprites[11] = null;
				unloadSequence(4);
				player = null;
				sprites[12] = null;
				background2 = null;
				sprites[14] = null;
				sprites[15] = null;
				sprites[16] = null;
				unloadSequence(3);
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
				backSheet = null;
				farSprite = null;
				background = null;
				sprites[28] = null;
				cacheA = null;
				cacheB = null;
				cacheC = null;
				sprites[30] = null;
				sprites[17] = null;
				System.gc();
				break;

			case 1:
				// Only on the first run: saves state and clears the checked flags, five of them
				// when difficulty2 is 4 and four otherwise.
				if (firstRun) {
					saveState();
					achievementCount = 0;
					for (int i = 0; i < (difficulty2 == 4 ? 5 : 4); i++) {
						checked[i] = false;
					}
				}
				selectSequenceWithDefault(2);
				buttonWidth = keyState;
				break;

			case 3:
				setResource("s", GROUP_MAPPING);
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
				setResource("i", ICON_MAPPING);
				break;

			case 11:
				if (sprites[5].sequence == null) {
					loadSpriteData(5, 5);
				}
				break;

			case 12:
				if (sprites[7].sequence == null) {
					loadSpriteData(7, 7);
				}
				break;

			case 13:
				if (sprites[10].sequence == null) {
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
				optionsScreen = new GameObject(5, sprites[10]);
				// Example: if sprites[2].widths[0] is 20 and sprites[1].widths[5] is 30, y = 208 -
				// 48 + 15 = 175.
				optionsScreen.setPosition(
						88,
						208
								- (sprites[2].widths[0] + sprites[1].widths[5] - 2) + 15);
				break;

			default:
				break;
		}
		return advanceStage();
	}

	/**
	 * Runs one level-load step chosen directly by branch. Steps 27 to 38 and 40 only advance the
	 * counter. The run ends at branch 41, except on SCREEN_GAME with gameOver2 false, where it
	 * ends at 15.
	 */
	private static boolean runStageLoad()
	{
		switch (branch) {
			case 0:
				// Releases the menu sprites and the options object and clears
				// audioPlayer.frames[1] before the level sprites are read.
				stopIfPlaying();
				releaseAll();
				sprites[5] = null;
				sprites[7] = null;
				sprites[8] = null;
				sprites[9] = null;
				optionsScreen = null;
				sprites[10] = null;
				selectSequenceWithDefault(1);
				audioPlayer.frames[1] = null;
				fuelLevel = 0;
				System.gc();
				break;

			case 1:
				loadSequence(4);
				loadSequence(3);
				selectSequenceWithDefault(3);
				coinCount2 = keyState;
				setResource("s", GROUP_MAPPING);
				break;

			case 2:
				loadSprite(12);
				break;

			case 3:
				loadSprite(13);
				break;

			case 4:
				// A value n above zero in groupStarts[3] selects one variant. It loads sprite 13 +
				// n here and 19 + n in step 8, and their data in steps 19 and 13. Zero loads
				// neither.
				if (groupStarts[3] > 0) {
					loadSprite(14 + groupStarts[3] - 1);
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
				if (groupStarts[3] > 0) {
					loadSprite(20 + groupStarts[3] - 1);
				}
				break;

			case 9:
				// A value n above zero in groupStarts[4] loads sprite 23 + n and sprite 27; their
				// data follow in steps 14 and 15.
				if (groupStarts[4] > 0) {
					loadSprite(24 + groupStarts[4] - 1);
					loadSprite(27);
				}
				break;

			case 10:
				loadSprite(28);
				// Sprite 30 is loaded only when at least one of the first three blockedLanes is
				// set, the same test step 18 uses before reading its data.
				if (!blockedLanes[0] && !blockedLanes[1]) {
					if (!blockedLanes[2]) {
						break;
					}
				}
				loadSprite(30);
				break;

			case 11:
				closeResource();
				setResource("i", ICON_MAPPING);
				break;

			case 12:
				loadSpriteData(12, 12);
				break;

			case 13:
				if (groupStarts[3] > 0) {
					// Chunk and sprite slot share one index; backSheet stays null when no variant
					// is selected.
					int loadStep = 20 + groupStarts[3] - 1;
					int sprite = 20 + groupStarts[3] - 1;
					loadSpriteData(loadStep, sprite);
					backSheet = sprites[sprite];
				} else {
					backSheet = null;
				}
				break;

			case 14:
				if (groupStarts[4] > 0) {
					int loadStep = 24 + groupStarts[4] - 1;
					int sprite = 24 + groupStarts[4] - 1;
					loadSpriteData(loadStep, sprite);
					farSprite = sprites[sprite];
				} else {
					farSprite = null;
				}
				break;

			case 15:
				if (groupStarts[4] > 0) {
					loadSpriteData(27, 27);
				} else {
					background = null;
				}
				break;

			case 16:
				loadSpriteData(18, 18);
				break;

			case 17:
				loadSpriteData(17, 17);
				break;

			case 18:
				if (blockedLanes[0] || blockedLanes[1] || blockedLanes[2]) {
					loadSpriteData(30, 30);
				}
				break;

			case 19:
				if (groupStarts[3] > 0) {
					loadSpriteData(14 + groupStarts[3] - 1, 14 + groupStarts[3] - 1);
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
				background2 = new GameObject(2, sprites[3]);
				// With c = sprites[23].offsets[2], the grid has 208 / c rows and 1040 / c columns.
				// For example, c = 16 gives 13 rows by 65 columns.
				gridHeight = 1040;
				gridCells = new byte[208 / sprites[23].offsets[2]][gridHeight
						/ sprites[23].offsets[2]];
				// scatter random cells, rarer near the middle of the grid
				for (int x = 0; x < gridHeight / sprites[23].offsets[2]; x++) {
					for (int y = 0; y < 208 / sprites[23].offsets[2]; y++) {
						// A cell passes the random test with a chance of 1 in (distance from the
						// middle column + 1). With 65 columns the half is 32: column 32 divides by
						// 1 and always passes, while column 0 divides by 33. In the left half a
						// cell also needs x + y of at least rows + 1, which leaves the upper-left
						// triangle empty.
						if (x <= gridHeight / sprites[23].offsets[2] / 2) {
							if (x + y >= 208 / sprites[23].offsets[2] + 1
									&& 0 == ((int) (random.nextInt() & Integer.MAX_VALUE))
											% (gridHeight / sprites[23].offsets[2] / 2 - x + 1) && y != 0
									&& x != 0
									&& gridCells[y][x - 1] == 0 && gridCells[y - 1][x] == 0 && gridCells[y - 1][x - 1] == 0) {
								// A cell is set to 1, 2 or 3 only when its left, upper and
								// upper-left neighbours are empty. Columns are filled left to
								// right, so no two filled cells end up side by side, stacked, or
								// touching along that diagonal.
								gridCells[y][x] = (byte) (1 + (0 + (int) (random.nextInt() & Integer.MAX_VALUE))
										% 3);
							}
						} else if (0 == (int) (random.nextInt() & Integer.MAX_VALUE)
								% (x - gridHeight / sprites[23].offsets[2] / 2 + 1) && y != 0 && x != 0 && gridCells[y][x - 1] == 0
								&& gridCells[y - 1][x] == 0 && gridCells[y - 1][x - 1] == 0) {
							gridCells[y][x] = (byte) (1 + (0 + (int) (random.nextInt() & Integer.MAX_VALUE)) % 3);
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
				background = new GameObject(8, sprites[27]);
				cacheA = new GameObject(7, sprites[28]);
				// Each of the three objects starts at x = -1000, far left of the 176-pixel clip
				// used by paintScene.
				cacheA.setPosition(-1000, 0);
				cacheB = new GameObject(7, sprites[28]);
				cacheB.setPosition(-1000, 0);
				cacheC = new GameObject(7, sprites[28]);
				cacheC.setPosition(-1000, 0);
				break;

			case 39:
				// Runs after the empty steps 27 to 38, which only advance branch and so move the
				// progress strip.
				initLevel();
				break;

			default:
				break;
		}
		return advanceStage();
	}

	/**
	 * Must run before a new loader sequence so both loaders start again at step 0.
	 */
	private static void restartStage(int i)
	{
		branch = 0;
		setNextScreen(i);
	}

	// Moves to the next loading step; true once the last step has been run.
	private static boolean advanceStage()
	{
		branch++;
		// On SCREEN_GAME with gameOver2 false the run finishes when branch reaches 15; in every
		// other case it finishes at 41.
		if (screenState == SCREEN_GAME && !gameOver2) {
			if (branch == 15) {
				return true;
			}
		} else if (branch == 41) {
			return true;
		}
		return false;
	}

	private static void paintScene(Graphics g)
	{
		g.setClip(0, 0, 176, 208);
		fillBand(g, 9627387, 0, 0, 208);
		if (shakeY == 0 && sprites != null && sprites[0] != null) {
			shakeY = sprites[0].getFrameWidth(1);
			shakeDuration = sprites[0].offsets[0];
		}
		if (packLoaded && frameSets != null && frameSets[1] != null) {
			selectSequenceWithDefault(1);
			audioPlayer.selectFrame(0);
			// page 50 followed by up to three copies of page 51, animated by the step counter
			int leftPos = 175 - (measureWidth(getPageData(50)) + 3 * measureWidth(getPageData(51)));
			drawPageText(g, 50, leftPos, 208, 36);
			int dotX = leftPos + measureWidth(getPageData(50));
			for (int dot = 0; dot < branch % 4; dot++) {
				drawPageText(g, 51, dotX, 208, 36);
				dotX += measureWidth(getPageData(51));
			}
		}
		if (sprites != null && sprites[SPR_CURSOR] != null) {
			// Example: shakeDuration 16 gives 11 tiles across 176 pixels and startX 0. manCycle is
			// 40 / 11 = 3, so branch 9 shows 3 tiles.
			int rows = 176 / shakeDuration;
			int startX = 176 % shakeDuration >> 1;
			int manCycle;
			if ((manCycle = 40 / rows) == 0) {
				manCycle = 1;
			}
			int manStep = branch / manCycle;
			// The last tile appears only at branch 40; before that the count is capped one short.
			if (branch == 40) {
				manStep = rows;
			} else if (manStep >= rows) {
				manStep = rows - 1;
			}
			for (int i = 0; i < manStep; i++) {
				// Even tiles draw frame 0 and odd tiles draw frame 1. startX advances by two
				// offsets after each pair, so both frames of a pair share one x.
				if ((i & 1) == 0) {
					sprites[0].paintFrame(g, 0, startX, 208 - cellScale, 0);
				} else {
					sprites[0].paintFrame(g, 1, startX, 208 - cellScale, 0);
					startX += sprites[0].offsets[0] << 1;
				}
			}
		}
	}

	/**
	 * Creates sprite i from chunk i unless it already exists; its sequence data comes later from
	 * loadSpriteData.
	 */
	private static void loadSprite(int i)
	{
		if (sprites[i] != null) {
			return;
		}
		byte[] byteArray = readChunk(i);
		sprites[i] = new Animation();
		sprites[i].load(byteArray, 0);
	}

	/**
	 * Attaches a sequence read from chunk i to sprite j. It does nothing when sprite j has not
	 * been created or already has a sequence, so a repeated step reads no chunk.
	 */
	private static void loadSpriteData(int i, int j)
	{
		if (sprites[j] == null) {
			return;
		}
		if (sprites[j].sequence != null) {
			return;
		}
		byte[] byteArray = readChunk(i);
		final Animation sprite = sprites[j];
		sprite.sequence = null;
		sprite.sequence = new AnimationSequence();
		sprite.sequence.load(byteArray, 0);
	}

	/**
	 * Records one image entry spanning left to left plus the width at the low 24 bits of map[j].
	 * entryPrevIndex is -1 for image entries. Returns the right edge.
	 */
	private static int addLayoutEntry(int[] map, Animation sprite, int j, int left)
	{
		int loadStep = map[j] & 0xFFFFFF;
		entryFlags[iconIndex] = 0;
		entryLeft[iconIndex] = left;
		entryRight[iconIndex] = left + sprite.widths[loadStep];
		entryPrevIndex[iconIndex] = -1;
		entryIndex[iconIndex] = loadStep;
		iconIndex++;
		return left + sprite.widths[loadStep];
	}

	/**
	 * Breaks the text of page map[j] into lines, one keyState-wide entry per line. Each entry
	 * stores the start and end character offsets. When vertAlign is above zero, the first lines
	 * are broken narrower by vertAlign and moved back so they share the preceding image's span.
	 */
	private static int layoutTiles(int[] map, int j, int left, int vertAlign, int wrapOffset)
	{
		int animId = map[j] & 0xFFFFFF;
		short[] str = getPageData(animId);
		short[] lineBreaks;
		int textOffset = 0;
		// line break tables hold four header entries, then one pair per line
		if (vertAlign > 0) {
			lineBreaks = buildLineBreaks(str, primLevel - vertAlign);
			// Example: a break table of length 10 holds 3 lines, whose ends sit at indices 4, 6
			// and 8.
			int lineShift = (lineBreaks.length - 4) / 2;
			int lineProgress = 4;
			int totalProgress = 0;
			// Caps the narrowed lines to as many slots as wrapOffset allows; wrapOffset equal to
			// keyState allows one.
			if (lineShift * keyState > wrapOffset) {
				lineShift = wrapOffset / keyState;
			}
			left -= lineShift * keyState;
			for (int k = 0; k < lineShift; k++) {
				entryImage[iconIndex] = animId;
				entryFlags[iconIndex] = vertAlign;
				entryLeft[iconIndex] = left;
				entryRight[iconIndex] = left + keyState;
				entryPrevIndex[iconIndex] = totalProgress;
				short lineEnd = lineBreaks[lineProgress];
				entryIndex[iconIndex] = lineEnd;
				totalProgress = lineEnd + 1;
				left += keyState;
				iconIndex++;
				lineProgress += 2;
			}
			// The rest of the page, from the first unused character, is broken again at full
			// width. textOffset keeps the stored offsets relative to the whole page.
			str = getPageData(animId);
			short[] tmp = new short[str.length - totalProgress];
			for (int k = 0; k < tmp.length; k++) {
				tmp[k] = str[totalProgress + k];
			}
			str = tmp;
			textOffset = totalProgress;
		}
		lineBreaks = buildLineBreaks(str, primLevel);
		int lineShift = (lineBreaks.length - 4) / 2;
		int lineProgress = 4;
		int totalProgress = 0;
		for (int k = 0; k < lineShift; k++) {
			entryImage[iconIndex] = animId;
			entryFlags[iconIndex] = 0;
			entryLeft[iconIndex] = left;
			entryRight[iconIndex] = left + keyState;
			entryPrevIndex[iconIndex] = textOffset
					+ totalProgress;
			short lineEnd = lineBreaks[lineProgress];
			entryIndex[iconIndex] = textOffset
					+ lineEnd;
			totalProgress = lineEnd + 1;
			left += keyState;
			iconIndex++;
			lineProgress += 2;
		}
		return left;
	}

	/**
	 * Fills the entry arrays from iconList and sets scrollMax, the scroll range, from the slot
	 * count. The arrays hold 1024 entries.
	 */
	private static void buildLayout(int[] iconList, Animation sprite, int MAX_ICONS, int left)
	{
		iconSheet = sprite;
		primLevel = MAX_ICONS;
		proOutLength = left;
		iconIndex = 0;
		bounceCount = 0;
		int i = 0;
		int wrapOffset = 0;
		int tmpCount = 0;
		int totalIterations = 0;
		int tmpWidth = 0;
		entryImage = new int[1024];
		entryFlags = new int[1024];
		entryRight = new int[1024];
		entryLeft = new int[1024];
		entryPrevIndex = new int[1024];
		entryIndex = new int[1024];
		while (i < iconList.length) {
			// -1 adds one blank keyState-wide slot with no entry.
			if (iconList[i] == -1) {
				wrapOffset += keyState;
				i++;
				totalIterations++;
				continue;
			}
			if ((iconList[i] & 0x1000000) != 0) {
				wrapOffset = addLayoutEntry(iconList, sprite, i, wrapOffset);
				i++;
				continue;
			}
			// Image followed by a text item whose first line, at most one, may sit beside the
			// image narrowed by sprite.offsets[animId]; both list items are consumed.
			if ((iconList[i] & 0x2000000) != 0) {
				int animId = iconList[i] & 0xFFFFFF;
				int entryEnd = addLayoutEntry(iconList, sprite, i, wrapOffset);
				i++;
				wrapOffset = layoutTiles(iconList, i, entryEnd,
						sprite.offsets[animId], keyState);
				i++;
				continue;
			}
			// Like 0x2000000, but the image width in whole slots, at least 1, sets how many
			// narrowed lines fit beside it. Leftover pixels go to tmpWidth.
			if ((iconList[i] & 0x4000000) != 0) {
				int animId = iconList[i] & 0xFFFFFF;
				int entryEnd = addLayoutEntry(iconList, sprite, i, wrapOffset);
				i++;
				// Example: an image 50 wide with keyState 20 gives 2 slots, and tmpWidth grows by
				// 10.
				int totalIcons = sprite.widths[animId] / keyState;
				if (totalIcons == 0) {
					totalIcons = 1;
				} else {
					tmpWidth += sprite.widths[animId] % keyState;
				}
				wrapOffset = layoutTiles(iconList, i, entryEnd,
						sprite.offsets[animId], totalIcons * keyState);
				i++;
				tmpCount++;
				continue;
			}
			wrapOffset = layoutTiles(iconList, i, wrapOffset, 0, 0);
			i++;
		}
		selectSequenceWithDefault(1);
		iconCount = keyState;
		// Example: 10 entries, 1 wide image, 2 blanks, iconCount 20, tmpWidth 5 and proOutLength
		// 100 give (10 - 1 + 2) * 20 + 5 - 100 = 125.
		scrollMax = (iconIndex - tmpCount + totalIterations) * iconCount + tmpWidth
				- proOutLength;
		// When everything fits, proOutLength becomes the layout's right edge.
		if (scrollMax <= 0) {
			proOutLength = wrapOffset;
		}
	}
}
