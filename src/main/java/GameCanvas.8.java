/*
 * Runs a timed intro sequence, draws an options panel, keeps a three-way menu choice and stores
 * progress in a fixed byte layout. The intro is a state machine: bestScore is the phase index (0
 * to 5), updatePhase advances it and paintPhase draws the matching phase, both reading shared
 * static state such as phaseTimer, scrollX, cameraY, the player and the blinker. The menu choice
 * sits in lastIndex, and refreshMenu turns it into ballDy and the sound flags. saveState and
 * loadState must write and read fields in exactly the same order, and loadState falls back to
 * resetState and an immediate save when no record exists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Intro sequence, options screen drawing, menu selection and the saving and
// loading of progress. Positions are fixed point with 10 fractional bits.
public final class GameCanvas extends Canvas implements Runnable
{
   private static int[] levelGroupIndices = { 0, 6, 7, 12, 31 };

   private static String titleText;
   private static String subtitleText;
   private static int currentChunk;
   private static int[] chunkPositions;
   private static int scrollOffset;
   private static boolean paused;
   private static int menuIndex;

   private static int frameCount;
   private static int cacheLoaded;
   private static int coinCount3;
   private static int bonusTimer;

   private static AnimationSequence audioPlayer;
   private static int animType;

   private static byte errorState = 0;

   private static boolean musicEnabled;
   private static boolean musicEnabled2;
   private static boolean autoPlay;

   private static int maxItems;
   private static int focusIndex;
   private static int countdown;

   private static int cloudOffset;

   private static int jumpPower;
   private static int cheatProgress;
   private static Learn2Fly midlet;

   public static Animation[] sprites;

   private static int cursorY2;
   private static int bonus2;
   private static int savedLevel;
   private static int currentScreen;
   private static int ballDy;
   private static int itemCount2;
   /**
    * Menu selection, always kept within 0..2 by cycleMenu, and the first byte of the saved record.
    */
   private static int lastIndex;
   /**
    * Copy of musicEnabled taken when the flight phase starts, passed back to setSoundFlags when
    * the intro ends.
    */
   private static boolean savedSfx;
   private static boolean keyRepeat;
   /**
    * Has two uses: in phases 0 and 1 it is a countdown that paintPhase lowers by 10 per paint, and
    * later it holds a currentTimeMillis stamp for the 1.5 s and 3 s waits.
    */
   private static long phaseTimer;
   /**
    * Value of scrollX when phase 5 begins, so scrollX minus this is how far the closing panel has
    * slid in.
    */
   private static int creditCount;

   private static GameObject optionsScreen;

   private static GameObject blinker;

   /**
    * Used as the intro phase index, not as a score; updatePhase and paintPhase switch on it.
    */
   private static int bestScore;
   /**
    * Counts blinker replays in phase 5; it is reset to 0 in phase 2, so the animation plays twice
    * before the intro leaves.
    */
   private static byte retryCount;

   private static boolean hasMoreItems;
   private static int difficulty2;
   private static int[] achievementStates;
   private static boolean[] unlocked;

   private static int maxBudget;

   private static int[] goldLimits;
   private static int[] penaltiesB;
   private static int[] bronzeLimits;
   private static int[] penaltiesD;
   private static int[] epicLimits;
   private static int[] legendLimits;

   /**
    * Each row is set by resetState to one of the six threshold tables, which holds the same array
    * and not a copy.
    */
   private static int[][] itemCosts;

   private static int[] groupStarts;
   static GameObject player;
   static GameObject background;

   private static boolean[] blockedLanes;
   static int scrollX;
   static int cameraY;
   private static int hazardCount;
   private static int offsetX;
   static int tilt;
   static boolean isRunning;


   /**
    * Draws sprite 5 as the backdrop, then a filled box whose size comes from frame widths, heights
    * and offsets of the options screen animation. Frames 10 to 15 also put wrapped page 78 inside
    * that box.
    */
   private static void drawStatus(final Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(10066329);
      if (GameCanvas.sprites[5] != null) {
         GameCanvas.sprites[5].drawFrame(g, 0, 88, 6 + GameCanvas.sprites[1].frameHeights[4] + GameCanvas.sprites[7].frameHeights[0], 0);
      }
      final Animation prevTextAnim = GameCanvas.optionsScreen.animation;
      switch (GameCanvas.optionsScreen.frameIndex) {
         case 9: {
            final int x = 100 + (prevTextAnim.frameOffsetsX[31] >> 1);
            final int y = 208 - (GameCanvas.sprites[2].frameHeights[0] + GameCanvas.sprites[1].frameHeights[5] - 2) - prevTextAnim.getFrameY(0, 9) + (prevTextAnim.frameOffsetsY[31] >> 2) + 15;
            final int w = prevTextAnim.frameWidths[52] - prevTextAnim.frameOffsetsX[31];
            final int h = prevTextAnim.frameHeights[52] - prevTextAnim.frameOffsetsY[31] / 3 - 1;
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
            final int x = prevTextAnim.getFrameX(0, 10) - 80 + 88 - prevTextAnim.frameWidths[53] + (prevTextAnim.frameOffsetsX[31] >> 1);
            final int y = 208 - (GameCanvas.sprites[2].frameHeights[0] + GameCanvas.sprites[1].frameHeights[5] - 2) - prevTextAnim.getFrameY(0, 10) + (prevTextAnim.frameOffsetsY[31] >> 1) + 15;
            final int w = prevTextAnim.frameWidths[53] - prevTextAnim.frameOffsetsX[31];
            final int h = prevTextAnim.frameHeights[53] - prevTextAnim.frameOffsetsY[35] - (prevTextAnim.frameOffsetsY[32] >> 1);
            g.setColor(0x9EDEF6);
            g.fillRect(x, y, w, h);
            setSeq(1);
            // Text is clipped to the same rectangle that was just filled, so it never spills
            // outside the box.
            drawPageWrapped(g, 78, x, y, w, h, 0, 3);
            break;
         }
      }
      // Painted last so the options screen frame sits on top of the box and its text.
      GameCanvas.optionsScreen.paint(g);
   }

   /**
    * Advances one step of the intro per call; each case either waits, moves actors, or bumps
    * bestScore to the next phase and returns so the new phase starts on the next tick.
    */
   private static void updatePhase() {
      switch (bestScore) {
         case 0: {
            // phaseTimer only falls here because paintPhase lowers it, so how long this phase
            // lasts depends on how often the screen is painted.
            if (phaseTimer < 0L) {
               ++bestScore;
               phaseTimer = 595L;
               return;
            }
            break;
         }
         case 1: {
            if (phaseTimer < 0L) {
               ++bestScore;
               setNextScreen(70);
               return;
            }
            break;
         }
         case 2: {
            if (System.currentTimeMillis() - phaseTimer > 1500L) {
               GameCanvas.blinker.update();
               if (GameCanvas.blinker.isAnimationDone()) {
                  ++bestScore;
                  retryCount = 0;
                  GameCanvas.tilt = 0;
                  GameCanvas.isRunning = true;
                  // Both set to 240 pixels in the 10-bit fixed point; cameraY becomes -52 pixels.
                  GameCanvas.offsetX = 245760;
                  GameCanvas.hazardCount = 245760;
                  GameCanvas.scrollX = 0;
                  GameCanvas.cameraY = -53248;
                  GameCanvas.player.mode = 2;
                  GameCanvas.player.setPosition(88, 52);
                  phaseTimer = System.currentTimeMillis();
                  GameCanvas.savedSfx = musicEnabled;
                  GameCanvas.keyRepeat = musicEnabled2;
                  // Sound flags are forced on only if one of the saved music flags was set; the
                  // saved copies are restored at the end of phase 5.
                  if (GameCanvas.savedSfx || GameCanvas.keyRepeat) {
                     setSoundFlags(true, true, true);
                  }
                  playSound(8201, 1);
                  return;
               }
            }
            break;
         }
         case 3: {
            scroll(GameCanvas.offsetX, 0);
            updateActors();
            spawnObjects();
            final GameObject player = GameCanvas.player;
            // The player moves with the scroll so it stays in place on screen; after 3 s an extra
            // 7 pixels per tick pulls it ahead of the camera.
            player.posX += GameCanvas.offsetX;
            if (System.currentTimeMillis() - phaseTimer > 3000L) {
               final GameObject player2 = GameCanvas.player;
               player2.posX += 7168;
            }
            GameCanvas.player.update();
            GameCanvas.background.update();
            // 264 is the 176-pixel screen width plus 88, so the phase ends once the player is half
            // a screen past the right edge.
            if (GameCanvas.player.posX - GameCanvas.scrollX >> 10 > 264) {
               ++bestScore;
               phaseTimer = System.currentTimeMillis();
               GameCanvas.player.setPosition((GameCanvas.scrollX >> 10) - 88, 52);
               GameCanvas.blinker.setFrame(1);
               GameCanvas.offsetX = 0;
               // Scrolling stops, and hazardCount becomes one twentieth of the width of sprite 11
               // in fixed point, the same step that phase 5 uses.
               GameCanvas.hazardCount = GameCanvas.sprites[11].frameWidths[0] / 20 << 10;
               return;
            }
            break;
         }
         case 4: {
            updateActors();
            spawnObjects();
            if (System.currentTimeMillis() - phaseTimer > 1500L) {
               final GameObject player3 = GameCanvas.player;
               // After 1.5 s the player moves 88 pixels per tick until it reaches the screen
               // centre checked below.
               player3.posX += 90112;
            }
            GameCanvas.player.update();
            GameCanvas.background.update();
            if (GameCanvas.player.posX >> 10 >= (GameCanvas.scrollX >> 10) + 88) {
               GameCanvas.blinker.update();
               // The return after switching to frame 2 stops the second isAnimationDone check from
               // ending the phase in the same tick.
               if (GameCanvas.blinker.isAnimationDone() && (short) GameCanvas.blinker.frame == 1) {
                  playSound(8202, 1);
                  GameCanvas.blinker.setPosition(176, 104);
                  GameCanvas.blinker.setFrame(2);
                  return;
               }
               if (GameCanvas.blinker.isAnimationDone()) {
                  ++bestScore;
                  GameCanvas.blinker.setFrame(3);
                  GameCanvas.creditCount = GameCanvas.scrollX;
                  return;
               }
            }
            break;
         }
         case 5: {
            // Slides the view one twentieth of the width of sprite 11 per tick, then clamps so the
            // total slide equals the width. For a width of 103, the step is 5, the slide reaches
            // 100 after 20 ticks, and the next step to 105 is clamped to 103.
            if (GameCanvas.scrollX - GameCanvas.creditCount >> 10 < GameCanvas.sprites[11].frameWidths[0]) {
               GameCanvas.scrollX += GameCanvas.sprites[11].frameWidths[0] / 20 << 10;
               // Restamped on every step, so the 1.5 s wait below only starts counting once the
               // slide is done.
               phaseTimer = System.currentTimeMillis();
               if (GameCanvas.scrollX - GameCanvas.creditCount >> 10 > GameCanvas.sprites[11].frameWidths[0]) {
                  GameCanvas.scrollX = GameCanvas.creditCount + (GameCanvas.sprites[11].frameWidths[0] << 10);
               }
            }
            else if (System.currentTimeMillis() - phaseTimer > 1500L) {
               GameCanvas.blinker.update();
               if (GameCanvas.blinker.isAnimationDone()) {
                  // On the first completion retryCount goes from 0 to 1 and the animation replays;
                  // the second completion leaves the intro.
                  if (GameCanvas.retryCount == 1) {
                     setNextScreen(45);
                     try {
                        Thread.sleep(60L);
                     }
                     catch (Exception ex2) {}
                     setSoundFlags(GameCanvas.savedSfx, GameCanvas.keyRepeat, false);
                  }
                  else {
                     ++GameCanvas.retryCount;
                     GameCanvas.blinker.resetAnimation();
                     phaseTimer = System.currentTimeMillis();
                  }
               }
            }
            updateActors();
            spawnObjects();
            break;
         }
      }
   }

   /**
    * Draws the current intro phase; it must match updatePhase's phases because both switch on
    * bestScore.
    */
   private static void paintPhase(final Graphics g) {
      g.setClip(0, 0, 176, 208);
      switch (bestScore) {
         case 0: {
            g.setClip(0, 0, 176, 208);
            fillBand(g, 16777215, 0, 0, 208);
            setSeq(0);
            GameCanvas.audioPlayer.setMode(1);
            drawGlyphRun(g, 131, 88, (208 - GameCanvas.itemCount2) / 2, 1);
            // Lowering the timer here is what drives the countdown that updatePhase checks in
            // phases 0 and 1.
            GameCanvas.phaseTimer -= 10L;
            final int w = measureWidth(getPageData(131));
            final int h = GameCanvas.itemCount2;
            // Shift binds after subtraction, so this is (176 - w) / 2, centring the measured text.
            final int x = 176 - w >> 1;
            final int y = 208 - h >> 1;
            // The alpha follows a triangle wave with a period of 600 timer units. At phaseTimer
            // 585, 585/300 is odd, so alpha is 285 and is clamped to 254. At 290 the quotient is
            // even, so alpha is 300 - 290 = 10.
            final boolean dir = (GameCanvas.phaseTimer / 300L & 0x1L) == 0x0L;
            int alpha = (int)GameCanvas.phaseTimer % 300;
            if (dir) {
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
            setSeq(0);
            GameCanvas.audioPlayer.setMode(1);
            drawGlyphRun(g, 132, 88, (208 - GameCanvas.itemCount2) / 2, 1);
            GameCanvas.phaseTimer -= 10L;
            final int w = measureWidth(getPageData(132));
            final int h = GameCanvas.itemCount2;
            final int x = 176 - w >> 1;
            final int y = 208 - h >> 1;
            final boolean dir = (GameCanvas.phaseTimer / 300L & 0x1L) == 0x0L;
            int alpha = (int)GameCanvas.phaseTimer % 300;
            if (dir) {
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
            GameCanvas.sprites[5].drawFrame(g, 0, 88, 104, 0);
            // Uses the same 1.5 s wait as updatePhase, so the blinker appears only once it starts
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
               if ((short) GameCanvas.blinker.frame == 1) {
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
            if (GameCanvas.scrollX - GameCanvas.creditCount >> 10 < GameCanvas.sprites[11].frameWidths[0]) {
               // While sliding, the panel's left edge is 176 minus the pixels scrolled since
               // creditCount, so it enters from the right edge.
               g.fillRect(176 + (GameCanvas.creditCount - GameCanvas.scrollX >> 10) + 1, 0, GameCanvas.sprites[11].frameWidths[0], 208);
               GameCanvas.sprites[11].drawFrame(g, 0, 176 + GameCanvas.sprites[11].frameWidths[0] + (GameCanvas.creditCount - GameCanvas.scrollX >> 10), 104, 0);
            }
            else {
               g.fillRect(176 - GameCanvas.sprites[11].frameWidths[0] + 1, 0, GameCanvas.sprites[11].frameWidths[0], 208);
               GameCanvas.blinker.paint(g);
            }
            g.setClip(0, 0, 176, 208);
            // A cameraY of -52 pixels gives top 156, so the tinted overlay covers the bottom 52
            // rows of the panel column.
            final int top = 208 + (GameCanvas.cameraY >> 10);
            drawTiledImage(g, 176 + (GameCanvas.creditCount - GameCanvas.scrollX >> 10), top, GameCanvas.sprites[11].frameWidths[0], 208 - top, -1157075054);
            break;
         }
      }
   }

   /**
    * Wraps in both directions over 0..2: forward from 2 gives 0, and backward from 0 gives 2.
    */
   private static void cycleMenu(final boolean forward) {
      if (forward) {
         if (++lastIndex > 2) {
            lastIndex = 0;
         }
      }
      else if (--lastIndex < 0) {
         lastIndex = 2;
      }
      refreshMenu();
   }

   private static void setMenuIndex(final int index) {
      lastIndex = index;
      refreshMenu();
   }

   /**
    * Maps selection 0, 1 and 2 to ballDy 48, 49 and 47. The first sound flag is true only for
    * selection 0, the second only for selection 1, and the third is always true.
    */
   private static void refreshMenu() {
      if (lastIndex == 0) {
         GameCanvas.ballDy = 48;
      }
      else if (lastIndex == 1) {
         GameCanvas.ballDy = 49;
      }
      else {
         GameCanvas.ballDy = 47;
      }
      boolean free = false;
      setSoundFlags(lastIndex == 0, free = (lastIndex == 1), true);
   }

   /**
    * autoPlay is read after setVibration and saveState, so the 500 vibration depends on the value
    * those calls leave.
    */
   private static void toggleAutoPlay() {
      setVibration(!autoPlay);
      saveState();
      if (autoPlay) {
         vibrate(500);
      }
   }

   public static void playSound(final int sound, final int loops) {
      // Nothing is queued when both music flags are off; -1 means no sound.
      if ((musicEnabled2 || musicEnabled) && sound != -1) {
         queueKey(sound, loops);
      }
   }

   /**
    * The record layout is one byte each for lastIndex, autoPlay and savedLevel, then five
    * achievement bytes, one boolean per unlocked entry, maxBudget, six groupStarts ints and
    * cursorY2; loadState reads it in the same order.
    */
   private static void saveState() {
      DataOutputStream ds = null;
      try {
         final ByteArrayOutputStream record = new ByteArrayOutputStream();
         ds = new DataOutputStream(record);
         ds.writeByte(lastIndex);
         ds.writeByte(autoPlay ? 1 : 0);
         // writeByte keeps only the low 8 bits, so values must fit -128..127; the default -1
         // round-trips through readByte.
         ds.writeByte(savedLevel);
         for (int i = 0; i < 5; ++i) {
            ds.writeByte(achievementStates[i]);
         }
         for (int i = 0; i < GameCanvas.unlocked.length; ++i) {
            ds.writeBoolean(unlocked[i]);
         }
         ds.writeInt(maxBudget);
         for (int i = 0; i < 6; ++i) {
            ds.writeInt(groupStarts[i]);
         }
         ds.writeInt(cursorY2);
         // The buffer is handed on before ds is closed; DataOutputStream writes straight through
         // to the byte array, so every field is already in record.
         saveProjectName(record);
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
      final ByteArrayInputStream record = loadProjectName();
      try {
         // A missing or empty record loads defaults and saves them at once, so the next load finds
         // a full record.
         if (record == null || record.available() == 0) {
            setMenuIndex(2);
            setVibration(true);
            savedLevel = -1;
            resetState();
            saveState();
            if (errorState != 0) {
               errorState = 0;
               hasMoreItems = true;
            }
         }
         else {
            ds = new DataInputStream(record);
            setMenuIndex(ds.readByte());
            setVibration(ds.readByte() == 1);
            savedLevel = ds.readByte();
            for (int i = 0; i < 5; ++i) {
               achievementStates[i] = ds.readByte();
            }
            // The number of booleans read follows unlocked.length, so changing that length shifts
            // every later field in records written before the change.
            for (int i = 0; i < GameCanvas.unlocked.length; ++i) {
               unlocked[i] = ds.readBoolean();
            }
            maxBudget = ds.readInt();
            for (int i = 0; i < 6; ++i) {
               groupStarts[i] = ds.readInt();
            }
            cursorY2 = ds.readInt();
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
    * Achievement 0 starts at 0 and the other four at -1. The six negative threshold tables are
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
      maxBudget = 0;
      for (int i = 0; i < 6; ++i) {
         groupStarts[i] = 0;
      }
      cursorY2 = 0;
      difficulty2 = 0;
      final int[] limitsA = { -10, -30, -50, -90, -175, -300, -600, -1000, -2000, -4000 };
      final int[] limitsB = { -15, -45, -80, -150, -400, -750, -1500, -3500, -6000, -10000 };
      final int[] limitsC = { -10, -30, -50, -100, -175, -375, -800, -2000, -4000, -6500 };
      final int[] limitsD = { -50, -1000, -5000 };
      final int[] limitsE = { -250, -2000, -10000 };
      final int[] limitsF = { -50, -100, -150, -300, -600, -1000, -2000, -3500, -6000, -10000 };
      goldLimits = limitsA;
      penaltiesB = limitsB;
      bronzeLimits = limitsC;
      penaltiesD = limitsD;
      epicLimits = limitsE;
      legendLimits = limitsF;
      // The rows share the arrays held by the named fields, so a change made through either
      // reference shows in both.
      itemCosts[0] = goldLimits;
      itemCosts[1] = penaltiesB;
      itemCosts[2] = bronzeLimits;
      itemCosts[3] = penaltiesD;
      itemCosts[4] = epicLimits;
      itemCosts[5] = legendLimits;
      // Only the first three lanes are cleared, so blockedLanes must have at least three entries.
      for (int i = 0; i < 3; ++i) {
         blockedLanes[i] = false;
      }
   }

}
