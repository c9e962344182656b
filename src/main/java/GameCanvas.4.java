/*
 * Runs a game's main loop and drawing on one canvas: run() paces frames to about 65 ms, gathers
 * key state, advances the logic of the current mode, then repaints and services the repaint so
 * paint() draws that same mode before the next frame starts. All state is static and shared by the
 * loop thread, the paint callback and the pause path. currGameMode picks both the update branch
 * and the draw branch, and a mode requested through bonus takes effect only at the end of a frame.
 * Bits of difficulty gate everything: bit 1 keeps the loop alive, bit 2 is the paused state that
 * run() and paint() both honour, and pauseGame and stopGame set or clear these bits. Loading and
 * unloading are split into numbered steps, one per frame, and sprite definitions are read from the
 * "s" resource before their image data from the "i" resource.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Values of currGameMode that the run loop hands to setNextScreen, so each one matches a case
	 * in both run() and paint().
	 */
	public static final int GS_RUNNING = 10;
	public static final int GS_LEVEL_INIT = 30;
	public static final int GS_PAUSED = 40;
	public static final int GS_PAUSE = 65;
	public static final int GS_ARENA = 75;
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
	 * Index tables handed to setResource: YARDS_US always goes with the "s" resource and FONT_ANIS
	 * with the "i" resource.
	 */
	private static int[] dir8_x = {0, 11};
	private static int[] YARDS_US = {0, 6, 7, 12, 31};
	private static int[] FONT_ANIS = {0, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 28, 31};
	private static String resourcePrefix;
	private static String resourceName;
	private static int[] graphic;
	private static int graphicId;
	private static int graphicMask;
	private static int[] graphicOffsets;
	private static InputStream in;
	private static int contHC;
	private static boolean _is_exit_game;
	private static boolean _is_rotate_module_scr;
	/**
	 * A URL queued for the run loop, which opens it through platformRequest after the frame and
	 * clears this field first so it is requested once.
	 */
	private static String currentText;
	private static String infoUrl;
	/**
	 * Value read after selectFont and selectSequenceWithDefault; loading steps 0 and 1 copy it
	 * into cellScale, itemCount2 and buttonWidth.
	 */
	private static int keyState;
	private static int fontBaseline;
	private static int fontAscent;
	private static int fontDescent;
	private static int fontLeading;
	private static int charSpacing;
	private static int spaceWidth;
	private static byte[] fontData;
	private static byte[] fontWidths;
	private static short[] glyphOffsets;
	private static short[] glyphWidths;
	private static byte[] charMap;
	private static PatchSet patches;
	private static int currentFont;
	private static int fontColor;
	private static int loadedFont = -1;
	private static short[][][] frameTables;
	private static int[][] sequenceTables;
	private static short[][] moduleTables;
	private static short[][] moduleSizes;
	private static int[] columnXs;
	private static int[] columnYs;
	private static boolean packLoaded;
	/**
	 * Zero in normal play; any other value shows the error screen, and the loop turns 1 into 2
	 * before it takes key input on that screen.
	 */
	private static byte m_canvasState = 0;
	private static boolean gameOver;
	private static boolean newHighScore;
	private static int currentTrack;
	private static int nextTrack;
	private static boolean dirty;
	private static int flickerTimer;
	private static int trackLoops;
	private static GameState gameState;
	private static int cursorX;
	private static int soundState;
	private static boolean loaded;
	private static long heldKeys;
	private static long elapsedTime;
	private static long keyBitsPrev;
	private static long chordKeys;
	private static long lastKeyTime;
	private static int countdown;
	private static int frameCounter;
	private static GameCanvas instance;
	private static boolean active;
	private static long frameStart;
	private static long lastFrame;
	/**
	 * Bit flags rather than a level: 1 keeps run() looping, 2 means paused, 4 allows pausing, and
	 * 8 makes the loop wait after a frame until bit 2 is set.
	 */
	private static int difficulty;
	/**
	 * Threshold in milliseconds: when positive, a gap between frames longer than this pauses the
	 * game, and hideNotify then leaves pausing to the loop.
	 */
	public static short defaultTrack;
	private static final short[] SINT0360S1024;
	private static Learn2Fly m_midlet;
	public static Animation[] bs;
	private static int currGameMode;
	/**
	 * The mode requested for the next frame; run() copies it into currGameMode once the current
	 * frame's update has finished.
	 */
	private static int bonus;
	private static boolean gameOver2;
	/**
	 * Countdown for the fading splash in mode 20: it falls by 10 each frame, and once it drops
	 * below zero the splash ends.
	 */
	private static int coinCount;
	private static int[] hitCounts;
	private static int menuOffset;
	private static boolean confirmed2;
	private static int buttonCell;
	private static int selectedColumn;
	private static int[] currentLayout;
	private static int _CurrPackIndex;
	private static boolean _is_IC_calc;
	private static int itemHeight;
	private static int itemCount2;
	private static int cellScale;
	private static int buttonWidth;
	private static GameObject menuScreen;
	private static long popupStart;
	private static long phaseTimer;
	private static GameObject optionsScreen;
	private static GameObject blinker;
	private static int bestScore;
	static GameObject player;
	private static int gamePhase;
	private static boolean[] blockedLanes;
	static int scrollX;
	static int cameraY;
	private static GameObject cacheA;
	private static GameObject cacheB;
	private static GameObject cacheC;
	private static boolean firstRun;
	private static int cursorBlink;
	private static int cursorCol;
	/**
	 * Current step of a multi-frame load in modes 10 and 70; advanceStep decides when the whole
	 * sequence is done.
	 */
	private static int branch;

	public final void paint(Graphics g) {
		Graphics g_1 = g;
		// When the exit flag is set, the screen is left untouched, so nothing is drawn while the
		// platform request or exit runs.
		if (this._is_exit_game) {
			return;
		}
		if (m_canvasState != 0) {
			Graphics g2 = g_1;
			g_1.setColor(0);
			g2.fillRect(0, 0, 176, 208);
			g2.setColor(16777215);
			g2.drawString("error saving message", 10, 10, 0);
		} else if ((difficulty & 2) == 2) {
			Graphics g2 = g_1;
			g_1.setClip(0, 0, 176, 208);
			g2.setColor(0);
			g2.setClip(0, 0, 176, 208);
			g2.setColor(16777215);
			if (currGameMode == 60 || currGameMode == 45 || currGameMode == 70 || currGameMode == 10) {
				fillBand(g2, 9627387, 0, 0, 208);
			} else if (bs[5] != null) {
				bs[5].drawFrame(g2, 0, 88, 0x68, 0);
			} else if (gamePhase == 0) {
				drawStartScreen(g2, true);
				paintFrame(g2);
			} else {
				drawScene(g2);
				drawHills(g2);
				paintFrame(g2);
			}
			selectSequenceWithDefault(1);
			patches.apply(0);
			g2.setClip(0, 0, 176, 208);
			int w_2 = 176;
			int h_2 = 208;
			int x_2 = 0;
			int y_2 = 0;
			int type_UI = getScreenKind(_CurrPackIndex);
			// Inside the menu frame the text area shrinks by the side and top/bottom borders; for
			// example, with both side widths 10 the area is 176 - 30 = 146 pixels wide.
			if (currGameMode == 65 || (currGameMode == 50
					&& (_is_IC_calc || type_UI == 8 || type_UI == 6 || type_UI == 7))) {
				w_2 = 176 - (5 + bs[1].widths[6] + (5 + bs[1].widths[7]));
				h_2 = 208 - (bs[2].getHeight(0) + bs[1].getHeight(5) - 2 + (6 + bs[1].getHeight(4)));
				x_2 = 6 + bs[1].getHeight(4);
				y_2 = 5 + bs[1].getWidth(6);
			}
			drawPageWrapped(g2, 1, y_2, x_2, w_2, h_2, 0, 3);
		} else {
			Graphics g2 = g_1;
			switch (currGameMode) {
			case 0:
				g2.setClip(0, 0, 176, 208);
				g2.setColor(0);
				g2.fillRect(0, 0, 176, 208);
				return;
			case 10:
				paintScene(g2);
				return;
			case 20: {
				Graphics g3 = g2;
				g2.setColor(16777215);
				g3.fillRect(0, 0, 176, 208);
				bs[29].drawSequenceFrame(g3, 0, 0, 88, 0x68, 0);
				int h = bs[29].getFrameHeight(0, 0);
				int w = bs[29].getFrameWidth(0, 0);
				// fade direction flips every 300 ticks
				int dir = coinCount / 300 & 1;
				// The band parity is inverted so the even bands count v downward: coinCount 450
				// gives v 150 as it is, while coinCount 100 gives 300 - 100 = 200, and 600 gives
				// 300, which is clamped to 254.
				if (dir == 0) {
					dir = 1;
				} else {
					dir = 0;
				}
				int v = coinCount % 300;
				if (dir != 0) {
					v = 300 - v;
				}
				if (v > 254) {
					v = 254;
				}
				// v goes into the top byte, giving an ARGB white whose alpha is v, and that is
				// laid over the centred splash image.
				int col = 16777215 + (v << 24);
				drawTiledImage(g3, 176 - w >> 1, 208 - h >> 1, w + 1, h + 1, col);
				return;
			}
			case 30:
				return;
			case 40: {
				Graphics g3 = g2;
				selectSequenceWithDefault(1);
				setFrame(0);
				g3.setClip(0, 0, 176, 208);
				g3.setColor(10066329);
				g3.fillRect(0, 0, 176, 208);
				if (bs[5] != null) {
					// The art in bs[5] is placed just below the top border and header heights, and
					// the menu screen object paints over it.
					bs[5].drawFrame(g3, 0, 88, 6 + bs[1].getHeight(4) + bs[7].getHeight(0), 0);
				}
				if (menuScreen != null) {
					menuScreen.paint(g3);
				}
				return;
			}
			case 45:
				paintScene(g2);
				return;
			case 65:
				g2 = g_1;
				// Phases share the base scene but layer in different orders: phase 1 draws hills
				// before the HUD and grid, while phase 2 draws the grid under the hills and adds
				// wind and highlight.
				switch (gamePhase) {
				default:
					return;
				case 0:
					drawStartScreen(g2, false);
					return;
				case 1:
					g2.setClip(0, 0, 176, 208);
					drawScene(g2);
					drawPlayers(g2);
					drawHills(g2);
					drawHud(g2);
					drawGrid(g2);
					return;
				case 2:
					break;
				}
				g2.setClip(0, 0, 176, 208);
				drawScene(g2);
				drawPlayers(g2);
				drawGrid(g2);
				drawHills(g2);
				drawWind(g2);
				drawHighlight(g2);
				drawHud(g2);
				return;
			case 70:
				paintScene(g2);
				return;
			case 60:
				paintScene(g2);
				return;
			case 55:
				drawStatus(g2);
				return;
			case 75:
				paintPhase(g2);
				return;
			case 50:
				break;
			default:
				return;
			}
			// Mode 50 draws the shared screen frame first and then the content chosen by the kind
			// of the current pack, with the footer drawn last.
			Graphics g3 = g2;
			g2.setClip(0, 0, 176, 208);
			paintScreen(g3);
			switch (getScreenKind(_CurrPackIndex)) {
			case 0:
				paintItems(g3);
				paintPageArrows(g3);
				break;
			case 2:
				paintList(g3);
				break;
			case 1:
				paintList(g3);
				paintPageArrows(g3);
				break;
			case 3: {
				// Kind 3 centres a block of itemCount2 rows of itemHeight vertically, between the
				// header, whose height depends on _is_IC_calc, and the bottom border.
				int sk = itemHeight * itemCount2;
				int y_2 = _is_IC_calc
						? (6 + bs[1].getHeight(4)
								+ (208 - (6 + bs[1].getHeight(4)) - (bs[2].getHeight(0) + bs[1].getHeight(5) - 2) - sk) / 2)
						: ((6 + bs[1].getHeight(4) + bs[7].getHeight(0) + bs[5].getHeight(1) - bs[5].getHeight(1)) + (208
								- (6 + bs[1].getHeight(4) + bs[7].getHeight(0) + bs[5].getHeight(1))
								- (bs[2].getHeight(0) + bs[1].getHeight(5) - 2) + bs[5].getHeight(1) - sk) / 2);
				paintRow(g3, 5 + bs[1].getWidth(6), y_2, 176 - (5 + bs[1].getWidth(6)) - (5 + bs[1].getWidth(7)),
						itemHeight);
				break;
			}
			case 4:
				drawBoardFrame(g3);
				break;
			case 5:
				drawStatusPanel(g3);
				break;
			case 7:
				drawSummary(g3);
				break;
			case 8:
				drawPopupMenu(g3);
				break;
			case 6: {
				g2 = g3;
				g3.setClip(0, 0, 176, 208);
				selectSequence(2, 1);
				int w_2 = 132;
				// The box starts 132 wide, widens to fit page 73 plus a border on each side, and
				// is then capped so both borders still fit on the 176-pixel screen.
				if (w_2 < measurePage(73) + 2 * bs[1].getWidth(8)) {
					w_2 = measurePage(73) + 2 * bs[1].getWidth(8);
				}
				if (w_2 > 176 - 2 * bs[1].getWidth(8)) {
					w_2 = 176 - 2 * bs[1].getWidth(8);
				}
				int x_2 = (176 - w_2) / 2;
				// Five rows of text and the title share the 156-pixel box height, so the space
				// left is split into 7 equal gaps.
				int spacing = (156 - itemCount2 - 5 * buttonWidth) / 7;
				int y_2 = spacing << 1;
				drawFramedBox(g2, 6 + x_2 - 6, 26, w_2, 156);
				g2.setClip(0, 0, 176, 208);
				String game_name = getPageText(168);
				String game_info = "";
				selectSequenceWithDefault(0);
				setFrame(0);
				drawText(g2, game_name, 88, 26, 1);
				y_2 = 26 + (y_2 + itemCount2);
				selectSequence(2, 1);
				// The multiplier is kept in tenths, so 15 is shown as X1.5.
				int score_x10 = getClampedStreak();
				for (int i = 0; i < 3; i++) {
					String data = getPageText(66) + " " + getPageText(67 + i);
					switch (i) {
					case 0:
						game_info = "$" + cursorBlink;
						break;
					case 1:
						game_info = "$" + cursorCol;
						break;
					case 2:
						game_info = "X" + (score_x10 / 10) + "." + (score_x10 % 10);
						break;
					}
					drawText(g2, data, x_2 + 7, y_2, 20);
					drawText(g2, game_info, x_2 + w_2 - 7, y_2, 24);
					y_2 += spacing + buttonWidth;
				}
				drawPageText(g2, 70, x_2 + 7, y_2, 20);
				// The total applies the multiplier to both amounts: (100 + 50) * 15 / 10 gives
				// 225.
				int score_x10r = (cursorBlink + cursorCol) * score_x10 / 10;
				game_info = "$" + score_x10r;
				drawText(g2, game_info, x_2 + w_2 - 7, y_2, 24);
				int eh_h_2 = countLines(73, w_2) * buttonWidth;
				// When page 73 wraps to a real height, it is laid out above the bottom line;
				// otherwise it is drawn as one line anchored at y 182.
				if (eh_h_2 > 2) {
					drawPageWrapped(g2, 73, (176 - w_2) / 2, 182 - eh_h_2, w_2, eh_h_2, 0, 17);
				} else {
					drawPageText(g2, 73, 88, 182, 33);
				}
				break;
			}
			}
			// Bits of buttonCell hide the left and right footer labels; the last two entries of
			// currentLayout name what those labels show.
			if ((buttonCell & 2) == 0) {
				paintFooter(g3, 0, currentLayout[currentLayout.length - 2]);
			}
			if ((buttonCell & 1) == 0) {
				paintFooter(g3, 2, currentLayout[currentLayout.length - 1]);
			}
		}
	}

	public final void run() {
		while ((difficulty & 1) == 1) {
			try {
				if (this._is_exit_game) {
					exitApp();
					break;
				}
				// While paused, no logic runs; the loop only redraws, so paint() shows the paused
				// overlay.
				if ((difficulty & 2) == 2) {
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
			if (defaultTrack > 0 && (difficulty & 4) == 4 && diff > defaultTrack) {
				pauseGame();
			}
			// Sleeps off the rest of the 65 ms budget; frameStart moves to the time after the
			// sleep only if that is under a second later, so a stalled sleep does not shift the
			// frame timing.
			if (active && diff < 65) {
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
			if (elapsedTime != 0L || System.currentTimeMillis() - lastKeyTime > 300L) {
				chordKeys |= heldKeys;
				lastKeyTime = System.currentTimeMillis();
			}
			// For countdown frames all key input is discarded, and input is reset on the frame the
			// countdown reaches zero.
			if (countdown > 0) {
				--countdown;
				heldKeys = 0L;
				elapsedTime = 0L;
				if (countdown == 0) {
					resetInput();
				}
			}
			lastFrame = frameStart;
			if (m_canvasState != 0) {
				if (m_canvasState == 1) {
					m_canvasState = 2;
				}
				if (m_canvasState == 2) {
					// On the error screen, one key mask quits the app and another dismisses the
					// message.
					if (isReleased(532480L)) {
						exitApp();
					} else if (isReleased(20512L)) {
						m_canvasState = 0;
					}
				}
			} else if ((difficulty & 2) != 2) {
				// The previous frame's key events are saved before being cleared, so the handlers
				// below can compare the two frames.
				keyBitsPrev = elapsedTime;
				elapsedTime = 0L;
				try {
					switch (currGameMode) {
					case 0:
						setNextScreen(GS_RUNNING);
						break;
					case 10:
						if (bs == null) {
							bs = new Animation[31];
						}
						if (gameOver2) {
							// After loading finishes, runStageInit is polled each frame until it
							// reports done.
							if (runStageInit()) {
								retryOrContinue();
							}
						}
						if (!gameOver2) {
							// loading is spread over several frames, one step each
							switch (branch) {
							// Step 0 needs the font and sequence data before anything is measured,
							// so sprite 0 is loaded from both resources right away.
							case 0:
								loaded = true;
								gameState = new GameState();
								new Thread(gameState).start();
								setResource("s", YARDS_US);
								loadSprite(0);
								closeResource();
								setResource("i", FONT_ANIS);
								loadSpriteData(0, 0);
								closeResource();
								allocateCellTables();
								selectFont(1);
								selectSequenceWithDefault(1);
								cellScale = keyState;
								break;
							case 1:
								selectFont(0);
								selectSequenceWithDefault(0);
								itemCount2 = keyState;
								patches.apply(1);
								selectFont(2);
								selectSequenceWithDefault(2);
								buttonWidth = keyState;
								break;
							case 2:
								// If a column was selected, its pack is found through columnXs and
								// then columnYs; the "s" resource is left open for steps 3 and 4.
								loadState();
								resetSlots();
								loadIndex();
								if (selectedColumn != -1) {
									int iSelectedColumn = selectedColumn;
									selectPack(columnYs[columnXs[iSelectedColumn]]);
									loadPack();
								}
								setResource("s", YARDS_US);
								break;
							case 3:
								loadSprite(1);
								loadSprite(2);
								loadSprite(3);
								loadSprite(4);
								loadSprite(5);
								break;
							case 4:
								if (bs[7] == null) {
									loadSprite(7);
								}
								loadSprite(6);
								break;
							// Sprite definitions must come from "s" before their image data, so
							// the resource is switched here, between the two groups of loads.
							case 6:
								closeResource();
								setResource("i", FONT_ANIS);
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
								if (bs[7].imageData == null) {
									loadSpriteData(7, 7);
								}
								loadSpriteData(6, 6);
								menuScreen = new GameObject(4, bs[6]);
								break;
							case 10:
								closeResource();
								break;
							case 11:
								setResource("s", YARDS_US);
								loadSprite(29);
								closeResource();
								setResource("i", FONT_ANIS);
								loadSpriteData(29, 29);
								closeResource();
								break;
							case 12:
								try {
									// getAppProperty returns null for a missing property, so trim
									// throws and the catch leaves the flag false.
									infoUrl = ((MIDlet) m_midlet).getAppProperty("MIDlet-Info-URL").trim();
									if (infoUrl.length() > 0) {
										_is_rotate_module_scr = true;
									}
								} catch (Exception e) {
									_is_rotate_module_scr = false;
								}
								break;
							case 14:
								System.gc();
								break;
							}
							if(advanceStep()) {
								gameOver2 = true;
							}
						}
						break;
					case 20:
						coinCount -= 10;
						if (coinCount < 0) {
							bs[29] = null;
							hitCounts = null;
							setNextScreen(GS_LEVEL_INIT);
						}
						break;
					case 30:
						setNextScreen(GS_PAUSED);
						break;
					case 40:
						if (menuScreen != null) {
							menuScreen.update();
						}
						if (menuScreen != null && menuScreen.isAnimationDone()) {
							// The popup stays up 4000 ms after its animation ends, and then its
							// sprite is released before moving on.
							if (popupStart == 0L) {
								popupStart = System.currentTimeMillis();
							}
							if (System.currentTimeMillis() - popupStart > 4000L) {
								menuScreen = null;
								bs[6] = null;
								switchScreen(2, true);
							}
						}
						break;
					case 45:
						if (runStageInit()) {
							// Only the first time through is screen 18 also queued, after screen
							// 2.
							if (firstRun) {
								switchScreen(2, true);
								switchScreen(18, true);
								firstRun = false;
							} else {
								switchScreen(2, true);
							}
						}
						break;
					case 50:
						handleInput();
						break;
					case 55:
						optionsScreen.update();
						if (optionsScreen.isAnimationDone()) {
							switchScreen(18, true);
							confirmed2 = true;
							optionsScreen.resetAnimation();
						}
						break;
					case 60:
						if (runStageLoad()) {
							setNextScreen(GS_PAUSE);
						}
						break;
					case 65:
						switch(gamePhase) {
						case 0:
							// Phase 0 advances only while no lane is blocked; once any of the
							// three is blocked, play switches to screen 22.
							if (!blockedLanes[0] && !blockedLanes[1] && !blockedLanes[2]) {
								updateScrolling();
								updatePlayers();
								spawnObjects();
							} else {
								switchScreen(22, true);
							}
							break;
						case 1:
							if (isReleased(8192L)) {
								beginRound();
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
								spawnObjects();
								updateScrolling();
							}
							break;
						case 2:
							updatePhysics();
							break;
						}
						break;
					case 70:
						switch (branch) {
						case 0:
							// Step 0 releases the sprites and caches of play before the arena
							// loads, so both sets are not held in memory at once.
							releaseAll();
							unloadSequence(4);
							unloadSequence(3);
							bs[14] = null;
							bs[15] = null;
							bs[16] = null;
							bs[19] = null;
							bs[18] = null;
							bs[28] = null;
							cacheA = null;
							cacheB = null;
							cacheC = null;
							bs[17] = null;
							bs[30] = null;
							bs[2] = null;
							bs[1] = null;
							bs[4] = null;
							setResource("s", YARDS_US);
							System.gc();
							break;
						case 1:
							loadSprite(11);
							if (bs[5] == null) {
								loadSprite(5);
							}
							break;
						case 2:
							closeResource();
							setResource("i", FONT_ANIS);
							break;
						case 3:
							loadSpriteData(11, 11);
							if (bs[5].imageData == null) {
								loadSpriteData(5, 5);
							}
							break;
						case 4:
							closeResource();
							blinker = new GameObject(6, bs[11]);
							blinker.setFrame(0);
							blinker.setPosition(176, 104);
							break;
						}
						if (advanceStep()) {
							setNextScreen(GS_ARENA);
						}
						break;
					case 75:
						updatePhase();
						break;
					case 100:
						exitApp();
						break;
					}
					// The mode switch waits until the end of the frame, so the update above always
					// ran under the old mode; re-entering a staged mode restarts its steps.
					if (bonus != currGameMode) {
						currGameMode = bonus;
						switch (currGameMode) {
						case 10:
							restartStage(10);
							break;
						case 45:
							restartStage(45);
							break;
						case 60:
							restartStage(60);
							break;
						case 70:
							restartStage(70);
							break;
						case 75:
							// phaseTimer gets the current time when bestScore is above 1, or else
							// the fixed value 595.
							if (bestScore > 1) {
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
			if ((difficulty & 8) == 8) {
				// When bit 8 is set, the loop busy-waits here until some other thread sets the
				// paused bit.
				while ((difficulty & 2) != 2) {
					try {
						Thread.sleep(1L);
					} catch (Exception ex) {
					}
				}
			}

			if (currentText != null) {
				String URL = currentText;
				currentText = null;
				try {
					// The exit flag is set before the request so paint() stops drawing; the sleep
					// gives the platform time to act.
					_is_exit_game = true;
					((MIDlet) m_midlet).platformRequest(URL);
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
			}
			if ((difficulty & 1) == 1) {
				// serviceRepaints blocks until paint() has finished, so drawing never overlaps the
				// next update.
				repaint();
				serviceRepaints();
			}
		}
	}

	public final void hideNotify() {
		// With a positive gap threshold, pausing is left to the run loop's timing check.
		if (defaultTrack <= 0) {
			pauseGame();
		}
	}

	public static void pauseGame() {
		resetInput();
		// Pausing happens only while pausing is allowed, a pack is loaded, the loop is running,
		// the game is not already paused and bit 8 is clear.
		if ((difficulty & 4) == 4 && packLoaded
				&& (difficulty & 1) == 1 && ((difficulty & 2) != 2) && ((difficulty & 8) != 8)) {
			difficulty |= 2;
			// Waits for the newHighScore flag to clear and for waitWhileStopping before touching
			// shared state.
			while (newHighScore) {
				try {
					Thread.sleep(1L);
				} catch (Exception ex) {
				}
			}
			waitWhileStopping();
			if (!gameOver) {
				gameOver = true;
				pauseUntilIdle();
				cursorX = -1;
				// flickerTimer counts down one per pause while dirty is set and is zeroed
				// otherwise; when it reaches zero, currentTrack is cleared.
				if (dirty) {
					if (flickerTimer > 0) {
						--flickerTimer;
					}
				} else {
					flickerTimer = 0;
				}
				if (flickerTimer == 0) {
					currentTrack = -1;
				}
				releasePlayer();
			}
		}
	}

	public static void stopGame() {
		if ((difficulty & 1) == 1) {
			if (loaded) {
				releaseAll();
			}
			// Clearing every bit also clears bit 1, so run() leaves its loop at the next check.
			difficulty = 0;
		}
	}

	/**
	 * Sine of an angle in degrees, read from a quarter-wave table with 2-degree steps.
	 */
	private static int sinDegrees(int a) {
		// Java's % keeps the sign of the dividend, so -30 stays -30 here and the next step lifts
		// it to 330.
		a = a % MAX_ANGLE;
		if (a < 0) {
			a += MAX_ANGLE;
		}
		if (a < 90) {
			// Table entries are 2 degrees apart, so an odd angle such as 31 reads the same entry
			// as 30.
			return SINT0360S1024[a / 2];
		}
		if (a < 180) {
			a -= 90;
			// The angle is mirrored about 90, so indices run from 1 to 45 in this quadrant; across
			// all quadrants the table is read at indices 0 to 45.
			a = 90 - a;
			return -SINT0360S1024[a / 2];
		}
		if (a < 270) {
			a -= 180;
			return -SINT0360S1024[a / 2];
		}
		a -= 270;
		// For 330: 330 - 270 = 60, mirrored to 30, which reads entry 15.
		a = 90 - a;
		return SINT0360S1024[a / 2];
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
}
