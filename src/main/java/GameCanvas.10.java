/*
 * Runs a flight-and-landing round on a 176×208 screen, with all state held in static fields.
 * Positions and speeds are fixed-point values scaled by 1024. initLevel reads a path and tuning
 * values for the chosen difficulty and launches at a set speed and tilt. Each tick, updateFlight
 * moves the player according to player.mode: flight (2), bounce (3), crash slide (4), sinking (5)
 * and rest (6). spawnObjects, scroll and the update methods follow the camera. The draw methods
 * paint the HUD, the actors, the speed or wind lines and the sliding grid relative to scrollX and
 * cameraY.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas: level setup, flight physics and drawing of the playfield.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelGroupIndices = new int[]{0, 6, 7, 12, 31};
    private static int[] levelSpriteIndices = new int[]{0, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 28, 31};
    private static String titleText;
    private static String subtitleText;
    /**
     * Path points for the current difficulty, in pixels, copied from sprites[18] by initLevel and
     * walked by updateTrail.
     */
    private static int[] groundHeights;
    private static boolean paused;
    private static String infoUrl;
    private static int keyState;
    private static int menuIndex;
    private static int frameCount;
    private static byte[] byteBufferA;
    private static byte[] byteBufferB;
    private static int animType;
    private static int lastKey = -1;
    private static short[][] bufferF;
    public static Random random;
    public static short defaultTrack;
    public static Animation[] sprites;
    public static int groundLevel;
    private static int gameMode;
    private static int bonus;
    private static int coinCount;
    private static int bufferTint;
    private static int cursorY2;
    private static int bonus2;
    private static int spawnDelay;
    private static int currentScreen;
    private static int cursorIndex;
    private static int itemCount;
    private static boolean hasSidebar;
    private static int bestScore;
    private static int difficulty2;
    private static int boostCharges;
    private static int ammo;
    private static int[] groupStarts;
    /**
     * The round is drawn within a 176×208 clip everywhere, and the value 208 is also the screen
     * height used by the grid, the spawn and the ground maths.
     */
    static GameObject player;
    static Animation backSheet;
    static GameObject background;
    private static int bossTimer;
    static int lastTile;
    private static byte[][] gridCells;
    static int gridHeight;
    private static int jumpCount;
    private static boolean jumping;
    /**
     * Camera x in fixed point; drawHud replaces a zero with 180224, which is 176 << 10, one screen
     * width.
     */
    static int scrollX;
    static int cameraY;
    private static int elapsedTicks;
    /**
     * Despite its name this is the drag coefficient: (11 - groupStarts[2]) << 10, reduced by
     * groupStarts[3] and scaled by tilt in updateFlight.
     */
    private static int gravity;
    /**
     * Strength of the push applied along the tilt direction each flight tick; set from
     * groupStarts[3] and zero when that is 0.
     */
    private static int hitCombo;
    private static int boostPower;
    /**
     * Overall speed in whole pixels per tick; updateSpeed rewrites it, so it is not fixed point,
     * unlike hazardCount and hazardTimer.
     */
    private static int enemyKills;
    /**
     * Speed cap in fixed point: 65, 105 or 240 pixels per tick depending on groupStarts[3].
     */
    private static int enemyLimit;
    /**
     * Horizontal velocity in fixed point; the flight code clamps the resulting step so the player
     * never moves backward.
     */
    private static int hazardCount;
    /**
     * Vertical velocity in fixed point, positive upward, because posY grows upward in the screen
     * maths of updateFlight.
     */
    private static int hazardTimer;
    /**
     * Per-tick displacement actually applied to posX and posY; spawnObjects reads it to decide
     * where new obstacles appear.
     */
    private static int offsetX;
    private static int offsetY;
    static int tilt;
    /**
     * The tilt seen on the previous flight tick; comparing it with tilt detects a steering change.
     */
    private static int hintCount;
    static boolean isRunning;
    /**
     * Set after a bounce so that ground contact on the next ticks does not count as a second
     * landing until contact ends.
     */
    private static boolean airborne;
    private static int minSpeedToLand;
    private static int minAngle;
    private static int gravity2;
    private static int jumpForce;
    private static int fallSpeed;
    private static GameObject background2;
    private static boolean diving;
    private static int diveDepth;
    static int bonusBase;
    private static int colorCycle;
    private static GameObject[] obstacles;
    private static GameObject cacheA;
    private static GameObject cacheB;
    private static GameObject cacheC;
    static int[] highScoresA;
    static int[] highScoresB;
    static int[] highScoresC;
    private static int highScoreIndex;
    static int lastScore;
    private static int cursorBlink;
    private static int cursorCol;
    private static int altitudeTier;
    private static int distanceTier;
    private static int ceilingLimit;
    private static int launchY;
    /**
     * False while the camera is still panning down to the player after launch or a bounce; this
     * only happens when backSheet exists.
     */
    private static boolean confirmed;

    /**
     * Marks the sidebar as shown and stops playback before switching to screen 15; the order
     * matches the calls as written.
     */
    private static void beginRound() {
        hasSidebar = true;
        stopIfPlaying();
        switchScreen(15, true);
    }

    /**
     * Starts the grid sliding in from the right edge (x 176), with the first step equal to one
     * cell width.
     */
    static void startScrolling() {
        jumping = true;
        lastTile = 176;
        jumpCount = sprites[23].steps[2];
    }

    /**
     * Moves the grid left by an amount that grows by 1 each tick, e.g. with 8-pixel cells it moves
     * 8, 9, 10 and so on. It stops once the grid's right edge (lastTile + gridHeight) is past x 0.
     */
    private static void updateScrolling() {
        if (jumping) {
            lastTile -= jumpCount;
            ++jumpCount;
            if (lastTile + gridHeight < 0) {
                jumping = false;
            }
        }
    }

    private static void updatePlayers() {
        player.update();
        if (isRunning) {
            background.update();
        }

    }

    /**
     * Advances lastScore along the path until the summed segment lengths reach (lastScore + 1) *
     * (hazardCount / highScoreIndex); highScoreIndex must be nonzero or the division throws.
     */
    public static void updateTrail() {
        int travelled = 0;

        // The target is re-evaluated each pass, so it grows with lastScore, and hazardCount /
        // highScoreIndex is taken as the length per point.
        while (travelled < (lastScore + 1) * (hazardCount / highScoreIndex)) {
            ++lastScore;
            // On reaching the end, lastScore is left equal to the array length, so later reads
            // must bound-check it.
            if (lastScore >= highScoresA.length) {
                break;
            }

            int dx = highScoresA[lastScore] - highScoresA[lastScore - 1];
            int dy = highScoresB[lastScore] - highScoresB[lastScore - 1];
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
    private static void drawHud(Graphics g, boolean backgroundOnly) {
        g.setClip(0, 0, 176, 208);
        g.setColor(3645387);
        g.fillRect(0, 0, 176, 208);
        if (scrollX == 0) {
            scrollX = 180224;
        }

        drawObstacles(g);

        // Tile the bar along the bottom edge
        short step = sprites[17].steps[1];
        for (int x = 0; x < 176; x += step) {
            sprites[17].draw(g, 1, x, 208, 0);
        }

        sprites[17].draw(g, 0, 0, 208, 0);
        // Shown level number is one-based, built from the zero-based cursorY2.
        String levelText = "" + (cursorY2 + 1);
        // The label position is taken from frame 0 of the bar sprite's origin and half its height,
        // so the text follows the bar artwork.
        int x = -sprites[17].getOriginX(0) + sprites[17].origins[0];
        int y = 208 - sprites[17].getOriginY(0) + (sprites[17].extents[1] >> 1);
        selectSequenceWithDefault(4);
        drawPageText(g, 165, x, y, 3);
        int textX = x + (sprites[17].origins[1] / 3 << 1);
        int textY = y + sprites[17].extents[1] / 10;
        drawText(g, encodeText(levelText), textX, textY, 8);
        if (!backgroundOnly) {
            player.paint(g);
            drawGrid(g);
        }

    }

    /**
     * Actors are drawn relative to the camera; the landing marker cacheA is hidden once its
     * animation ends and while the player rests in mode 6.
     */
    private static void drawPlayers(Graphics g) {
        g.setClip(0, 0, 176, 208);
        player.paintAt(g, scrollX, cameraY);
        if (!cacheA.isAnimationDone() && player.mode != 6) {
            cacheA.paintAt(g, scrollX, cameraY);
        }

    }

    /**
     * Cells are square with side sprites[23].steps[2]; a cell value of 0 is empty, and any other
     * value v draws frame v - 1.
     */
    private static void drawGrid(Graphics g) {
        if (jumping) {
            g.setClip(0, 0, 176, 208);

            for (int col = 0; col < gridHeight / sprites[23].steps[2]; ++col) {
                for (int row = 0; row < 208 / sprites[23].steps[2]; ++row) {
                    if (row < gridCells.length && col < gridCells[row].length && gridCells[row][col] != 0) {
                        int x = lastTile + col * sprites[23].steps[2];
                        int y = row * sprites[23].steps[2];
                        // Cells off screen are skipped, since lastTile can be negative or past the
                        // right edge while the grid slides.
                        if (x >= 0 && x < 176 && y >= 0 && y < 208) {
                            sprites[23].draw(g, gridCells[row][col] - 1, x, y, 0);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws streak lines only in flight mode 2, angled along tilt using the same sin and cos
     * factors as updateFlight.
     */
    private static void drawWind(Graphics g) {
        if (player.mode == 2) {
            g.setClip(0, 0, 176, 208);
            // lookupTrig results are divided by 1000 after << 10, so they are read as thousandths
            // and turned into 1024-scaled factors.
            int cos = (lookupTrig(90 - tilt) << 10) / 1000;
            int sin = (lookupTrig(tilt) << 10) / 1000;
            g.setColor(9627387);
            int count;
            int len;
            int startX;
            int startY;
            if (isRunning) {
                //Draw speed lines on screen
                for (int i = 0; i < 8; ++i) {
                    // Masking with Integer.MAX_VALUE makes nextInt non-negative, so the % n that
                    // follows gives 0 to n - 1; here the length is 29 to 58 pixels.
                    len = 29 + (random.nextInt() & Integer.MAX_VALUE) % 30;
                    startX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    startY = 0 + (random.nextInt() & Integer.MAX_VALUE) % 209;
                    len <<= 10;
                    int dx = (int) ((long) len * (long) sin >> 10) >> 10;
                    int dy = (int) ((long) len * (long) cos >> 10) >> 10;
                    g.drawLine(startX, startY, startX - dx, startY + dy);
                }

            } else {
                // For example, a speed of 85 pixels per tick gives 2 lines, and any speed below 40
                // gives none.
                count = enemyKills / 40; //Draw wind lines, more of them the higher the speed
                if (hazardCount <= 0) {
                    // With no forward speed the lines are drawn straight down.
                    sin = 0;
                    cos = 1024;
                }

                for (len = 0; len < count; ++len) {
                    startX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    startY = 0 + (random.nextInt() & Integer.MAX_VALUE) % 209;
                    // 45056 is 44 << 10, so each wind line is 44 pixels long, projected through
                    // sin and cos.
                    g.drawLine(startX, startY, startX - ((int) (45056L * sin >> 10) >> 10), startY + ((int) (45056L * cos >> 10) >> 10));
                }

            }
        }
    }

    /**
     * Resets the round for difficulty2: loads the path, sets the launch speed and physics from
     * groupStarts, resets actors and camera, then enters game mode 0.
     */
    private static void initLevel() {
        bestScore = 0;
        cursorBlink = 0;
        cursorCol = 0;
        altitudeTier = 0;
        distanceTier = 0;
        diving = false;
        diveDepth = 1024;
        isRunning = false;
        Animation sheet = sprites[18];
        int index = 0 + difficulty2;
        // The number of path points comes from the counts entry for this difficulty and sizes all
        // three arrays.
        highScoresA = new int[highScoreIndex = sheet.counts[index]];
        highScoresB = new int[highScoreIndex];
        highScoresC = new int[highScoreIndex];

        for (int i = 0; i < highScoreIndex; ++i) {
            highScoresA[i] = sheet.xOf(0 + difficulty2, i);
            highScoresB[i] = sheet.yOf(0 + difficulty2, i);
            highScoresC[i] = sheet.heightOf(0 + difficulty2, i);
        }

        elapsedTicks = 0;
        enemyKills = 0;
        // Launch speed in pixels per tick for difficulties 0 to 4; any other value leaves it at 0.
        switch (difficulty2) {
            case 0:
                enemyKills = 35;
                break;
            case 1:
                enemyKills = 60;
                break;
            case 2:
                enemyKills = 85;
                break;
            case 3:
                enemyKills = 120;
                break;
            case 4:
                enemyKills = 175;
        }

        bonusBase = 30 * groupStarts[0];
        sheet = sprites[18];
        int stageIndex = 24 + difficulty2;
        colorCycle = sheet.steps[stageIndex];
        colorCycle <<= 10;
        enemyKills += 3 * groupStarts[1];
        // Subtraction binds before the shift, so groupStarts[2] of 3 gives 8 << 10 = 8192.
        gravity = 11 - groupStarts[2] << 10;
        switch (groupStarts[3]) {
            case 0:
                hitCombo = 0;
                break;
            case 1:
                hitCombo = 942;
                // The shift by 6 multiplies by 64, so the 8192 above becomes 5242 after the
                // division by 100.
                gravity = gravity << 6;
                gravity /= 100;
                break;
            case 2:
                hitCombo = 972;
                gravity = gravity * 58;
                gravity /= 100;
                break;
            case 3:
                hitCombo = 1003;
                gravity = gravity * 52;
                gravity /= 100;
        }

        if (groupStarts[4] > 0) {
            // Charges are 12 per level of groupStarts[5], with a minimum of 12 whenever a boost is
            // fitted; ammo starts full.
            boostCharges = 12 * groupStarts[5];
            if (boostCharges == 0) {
                boostCharges = 12;
            }
        } else {
            boostCharges = 0;
        }

        ammo = boostCharges;
        switch (groupStarts[4]) {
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
        hintCount = 15;
        minAngle = -5;
        gravity2 = 30;
        jumpForce = -90;
        // 10240 is 10 pixels per tick, the lowest horizontal speed that still bounces on landing.
        minSpeedToLand = 10240;
        switch (groupStarts[3]) {
            case 0:
            case 1:
            default:
                enemyLimit = 66560;
                break;
            case 2:
                enemyLimit = 107520;
                break;
            case 3:
                enemyLimit = 245760;
        }

        // enemyLimit is fixed point and enemyKills is whole pixels, so the limit is shifted down
        // before the clamp.
        if (enemyKills > enemyLimit >> 10) {
            enemyKills = enemyLimit >> 10;
        }

        // Splits the launch speed into hazardCount through lookupTrig(tilt) and hazardTimer
        // through lookupTrig(90 - tilt), matching the flight maths.
        hazardCount = enemyKills * (lookupTrig(tilt) << 10) / 1000;
        hazardTimer = enemyKills * (lookupTrig(90 - tilt) << 10) / 1000;
        offsetX = 0;
        offsetY = 0;
        airborne = false;
        fallSpeed = background2.animation.lookup(0, 0);
        background2.setFrame(0);
        cacheA.setFrame(1);
        cacheA.setPosition(-1000, 0);
        scrollX = 0;
        cameraY = 0;
        resetObstacles();
        ceilingLimit = 44;
        launchY = 34;
        // Without backSheet the camera pan is skipped and the view counts as settled from the
        // start.
        if (backSheet != null) {
            confirmed = false;
        } else {
            confirmed = true;
        }

        setGameMode(0);
    }

    /**
     * The lower clamp is -((104 + launchY) << 10), e.g. with launchY 34 it is -141312, which stops
     * the pan after 138 pixels.
     */
    private static void scroll(int dx, int dy) {
        scrollX += dx;
        cameraY += dy;
        if (cameraY < -(104 + launchY << 10)) {
            cameraY = -(104 + launchY << 10);
        }

    }

    /**
     * cacheA is frozen in game mode 75, and cacheB and cacheC advance only in mode 6, the only
     * mode in which updateFlight places them.
     */
    private static void updateActors() {
        background2.update();
        if (gameMode != 75) {
            cacheA.update();
        }

        if (player.mode == 6) {
            cacheB.update();
            cacheC.update();
        }

    }

    /**
     * Gives each of the 6 obstacles a random starting frame and marks it dead so the next
     * spawnObjects places it anew; frameTotal must be at least 1.
     */
    private static void resetObstacles() {
        for (int i = 0; i < 6; ++i) {
            obstacles[i].setFrame((short) (0 + (random.nextInt() & Integer.MAX_VALUE) % (obstacles[i].animation.frameTotal - 1 + 1)));
            obstacles[i].dead = true;
        }

    }

    /**
     * Updates all 6 obstacles, respawns the dead ones off screen on the side the player is heading
     * toward, and moves live ones with the view.
     */
    private static void spawnObjects() {
        for (int i = 0; i < 6; ++i) {
            obstacles[i].update();
            if (obstacles[i].dead) {
                int side;
                //Pick the spawn side from the vertical movement
                if (offsetY > 10240) {
                    side = 0 + (random.nextInt() & Integer.MAX_VALUE) % 2;
                } else if (offsetY < -10240) {
                    int launchDiff = hazardTimer > 0 ? hazardTimer : -hazardTimer;
                    // When mostly vertical, with the vertical speed above the horizontal,
                    // obstacles come from side 2; otherwise side 1 or side 2 is chosen at random.
                    if (launchDiff > hazardCount) {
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
                    worldY = offsetY >> 10; //Spawn one screen further down
                    worldX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    // The random extra depth is bounded by the current vertical step in pixels, so
                    // faster motion spreads spawns further; offsetY must not go below -1 here or
                    // the modulus is zero or negative.
                    int extraY = 0 + (random.nextInt() & Integer.MAX_VALUE) % (worldY + 1);
                    worldX = (scrollX + offsetX >> 10) + worldX;
                    worldY = (cameraY >> 10) + 208 + extraY;
                } else if (side == 1) {
                    worldY = offsetX >> 10; //Spawn ahead horizontally
                    if (bossTimer == 0) {
                        worldX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177;
                    } else {
                        // Non-zero bossTimer limits the random x to the horizontal step and pushes
                        // spawns a full screen further right.
                        worldX = 0 + (random.nextInt() & Integer.MAX_VALUE) % (worldY + 1);
                    }

                    int randomY = 0 + (random.nextInt() & Integer.MAX_VALUE) % 209;
                    if (bossTimer == 0) {
                        worldX = (scrollX >> 10) + worldX + 88;
                        worldY = (cameraY >> 10) + (offsetY >> 10) + randomY;
                    } else {
                        worldX = (scrollX >> 10) + 176 + worldX + 88;
                        worldY = (cameraY >> 10) + (offsetY >> 10) + randomY;
                    }
                } else {
                    int randomX = 0 + (random.nextInt() & Integer.MAX_VALUE) % 177; //Spawn one screen further up
                    int riseY = offsetY >> 10;
                    int range = riseY > 0 ? riseY : -riseY;
                    int extraY = 0 + (random.nextInt() & Integer.MAX_VALUE) % (range + 1);
                    worldX = (scrollX >> 10) + (offsetX >> 10) + randomX;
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
                if (cameraY > 0 && offsetY > 1536) {
                    obstacles[i].posY += 7 * offsetY / 10;
                }

                scaleToSpeed(obstacles[i]);
            }
        }

    }

    /**
     * Sets an object's speed from horizontal velocity: 40% of |hazardCount|, with a floor of 2048
     * (2 pixels). It is zero only when game mode 75 coincides with no horizontal speed.
     */
    private static void scaleToSpeed(GameObject fx) {
        if (fx != null) {
            if (hazardCount == 0 && gameMode == 75) {
                fx.speed = 0;
            } else {
                if (hazardCount <= 0) {
                    fx.speed = 2048; //Minimum speed when not moving forward
                } else {
                    //Scale with the horizontal speed
                    fx.speed = 4 * (hazardCount > 0 ? hazardCount : -hazardCount) / 10;
                    //Never below the minimum, and at the minimum in modes other than 2 and 3
                    if (fx.speed < 2048 || player.mode == 0 || player.mode == 6 || player.mode == 4 || player.mode == 5) {
                        fx.speed = 2048;
                    }
                }

            }
        }
    }

    /**
     * Stores the length of the velocity vector in enemyKills as whole pixels: velocities of 3072
     * and 4096 give 25 square pixels and then 5.
     */
    private static void updateSpeed() {
        enemyKills = (int) ((long) hazardCount * (long) hazardCount >> 10) + (int) ((long) hazardTimer * (long) hazardTimer >> 10);
        int squared = enemyKills >> 10;
        enemyKills = isqrt(squared);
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
                int groundOffset = player.animation.groundAt(player.frame, player.frameIndex);
                int screenY = 212992 - player.posY + cameraY >> 10;
                // Contact means the sprite's lowest point, its origin offset plus groundAt, is
                // below the ground line.
                if (screenY + (-player.animation.getOriginY(player.frameIndex) + player.animation.yOf(player.frame, player.frameIndex)) + groundOffset > groundY) {
                    touching = 1;
                }

                if (touching == 0) {
                    airborne = false;
                }

                // A landing counts only on the first tick of contact; after a bounce, airborne
                // ignores contact until the player leaves the ground.
                if (!airborne && touching != 0) {
                    posX += offsetX;
                    posY += offsetY;
                    // A bounce needs at least 10 pixels per tick forward and a tilt from -5 to 30;
                    // any other landing crashes and stops the run.
                    if (hazardCount >= minSpeedToLand && tilt >= minAngle && tilt <= gravity2) {
                        player.setMode(3); //Fast enough at a shallow angle: bounce off
                        cacheA.setFrame(1);
                        cacheA.resetAnimation();
                        cacheA.posX = posX;
                        // The landing marker is placed at the touchdown x on the ground line, posY
                        // 0.
                        cacheA.posY = 0;
                        if (backSheet != null) {
                            confirmed = false;
                        }
                    } else {
                        player.setMode(4); //Crash land
                        isRunning = false;
                        cacheA.setFrame(1);
                        cacheA.resetAnimation();
                        cacheA.posX = posX;
                        cacheA.posY = 0;
                    }
                } else {
                    if (touching != 0) {
                        airborne = false;
                    }

                    ++elapsedTicks;

                    //Angle-dependent push, minus gravity
                    int cos = (lookupTrig(90 - tilt) << 10) / 1000;
                    int sin = (lookupTrig(tilt) << 10) / 1000;
                    int pushX = -(int) ((long) hitCombo * (long) cos >> 10);
                    int pushY = (int) ((long) hitCombo * (long) sin >> 10);
                    // A tilt equal to jumpForce, -90, cancels the forward push.
                    if (tilt == jumpForce) {
                        pushX = 0;
                    }

                    // Below 10 pixels per tick there is no push at all, leaving only gravity.
                    if (enemyKills < 10) {
                        pushX = 0;
                        pushY = 0;
                    }

                    // Gravity is 1 pixel per tick squared, taken off vertical speed every flight
                    // tick.
                    pushY -= 1024;
                    hazardCount += pushX;
                    hazardTimer += pushY;
                    int drag = gravity;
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

                    // Flatter tilt reduces drag by up to 20%: gravity 8192 at tilt 3 gives 8192 *
                    // 85 / 100 = 6963.
                    drag = drag * (100 - reduction) / 100;
                    // At 60 pixels per tick (61440) with drag 6963, dragX is 417780 / 1000 = 417,
                    // about 0.4 pixel per tick.
                    int dragX = (int) ((long) hazardCount * (long) drag >> 10) / 1000;
                    int dragY = (int) ((long) hazardTimer * (long) drag >> 10) / 1000;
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

                    hazardCount -= dragX;
                    hazardTimer -= dragY;
                    int steer = 0;
                    if (groupStarts[3] > 0 && hazardCount >= 10240) {
                        steer = 1;
                    }

                    // On a tilt change with steering, or while boosting below the cap, the whole
                    // speed is turned to point along the new tilt.
                    if (tilt != hintCount && steer != 0 || isRunning && enemyKills << 10 < enemyLimit) {
                        int speed = isqrt((int) ((long) hazardCount * (long) hazardCount >> 10) + (int) ((long) hazardTimer * (long) hazardTimer >> 10) >> 10) << 10;
                        // Boost adds boostPower per tick but never beyond enemyLimit.
                        if (isRunning && speed < enemyLimit) {
                            speed += boostPower;
                            if (speed > enemyLimit) {
                                speed = enemyLimit;
                            }
                        }

                        hazardCount = (int) ((long) speed * (long) sin >> 10);
                        hazardTimer = (int) ((long) speed * (long) cos >> 10);
                    }

                    hintCount = tilt;
                    // Rising speed is damped more at steeper tilts, e.g. tilt 45 keeps 95% per
                    // tick; below 15 nothing is lost.
                    if (hazardTimer > 0) {
                        if (tilt >= 60) {
                            hazardTimer = 93 * hazardTimer / 100;
                        } else if (tilt >= 50) {
                            hazardTimer = 94 * hazardTimer / 100;
                        } else if (tilt >= 40) {
                            hazardTimer = 95 * hazardTimer / 100;
                        } else if (tilt >= 30) {
                            hazardTimer = 97 * hazardTimer / 100;
                        } else if (tilt >= 20) {
                            hazardTimer = 98 * hazardTimer / 100;
                        } else if (tilt >= 15) {
                            hazardTimer = 99 * hazardTimer / 100;
                        } else {
                            hazardTimer = 100 * hazardTimer / 100;
                        }
                    } else if (hazardTimer < 0 && tilt < 0) {
                        hazardTimer -= 102;
                        hazardCount += 204;
                    }

                    // Half of this tick's push is added to the step, and the step is clamped at 0
                    // so the player never moves left.
                    offsetX = hazardCount + pushX / 2;
                    offsetY = hazardTimer + pushY / 2;
                    if (offsetX < 0) {
                        offsetX = 0;
                    }

                    posX += offsetX;
                    posY += offsetY;
                    // cursorCol records the best height reached, in steps of 20 pixels.
                    if (cursorCol < (posY >> 10) / 20) {
                        cursorCol = (posY >> 10) / 20;
                    }

                    updateSpeed();
                    // altitudeTier keeps the peak speed seen, in pixels per tick.
                    if (altitudeTier < enemyKills) {
                        altitudeTier = enemyKills;
                    }

                    // The camera pans 4 pixels down per tick until the height gap is no more than
                    // launchY, then marks itself settled.
                    if (!confirmed && getHeightGap() > launchY) {
                        scroll(0, -4096);
                    } else {
                        confirmed = true;
                    }
                }
                break;
            }
            case 3: {
                // 81920 is 80 << 10, so a bounce keeps 80% of forward speed and 110% of vertical
                // speed, the latter forced upward.
                hazardCount = (int) (81920L * (long) hazardCount >> 10) / 100;
                int bounceY = (int) (112640L * (long) hazardTimer >> 10) / 100;
                if (bounceY > 0) {
                    hazardTimer = bounceY;
                } else {
                    hazardTimer = -bounceY;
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
                offsetX = hazardCount;
                offsetY = hazardTimer;
                if (offsetX < 0) {
                    offsetX = 0;
                }

                posX += offsetX;
                posY += offsetY;
                cacheA.posX = posX;
                cacheA.posY = 0;
                // Setting airborne before returning to mode 2 stops the next contact check from
                // landing again at once.
                airborne = true;
                player.setMode(2);
                break;
            }
            case 4: {
                // A fall faster than 70 pixels per tick starts a dive whose depth is 10 pixels per
                // whole 70: -140 gives 2, so 20480.
                if (hazardTimer >> 10 < -70 && !diving) {
                    diveDepth = ((hazardTimer >> 10) / 70 > 0 ? (hazardTimer >> 10) / 70 : -((hazardTimer >> 10) / 70)) << 10;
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
                hazardCount -= 2048;
                hazardTimer += sink;
                if (hazardCount < 0) {
                    hazardCount = 0;
                }

                if (hazardTimer > 0) {
                    hazardTimer = 0;
                    player.setMode(5);
                }

                updateSpeed();
                // One extra pixel per tick keeps the slide moving forward even after hazardCount
                // reaches 0.
                offsetX = hazardCount + 1024;
                offsetY = hazardTimer + sink / 2;
                if (offsetX < 0) {
                    offsetX = 0;
                }

                posX += offsetX;
                posY += offsetY;
                cacheA.posX = posX;
                cacheA.posY = 0;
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

                hazardCount /= 2;
                hazardTimer += sink;
                offsetX = hazardCount;
                offsetY = hazardTimer + sink / 2;
                if (offsetX < 0) {
                    offsetX = 0;
                }

                posX += offsetX;
                posY += offsetY;
                offsetY = 0;
                // Reaching posY 0 ends the motion: all speeds are zeroed, mode 6 starts, and the
                // three markers are scattered.
                if (posY >= 0) {
                    posY = 0;
                    hazardTimer = 0;
                    hazardCount = 0;
                    enemyKills = 0;
                    offsetX = 0;
                    offsetY = 0;
                    player.setMode(6);
                    cacheA.setFrame(0);
                    cacheB.setFrame(0);
                    cacheC.setFrame(0);
                    // The markers fall in x bands of 5 to 58, 58 to 117 and 117 to 176 pixels from
                    // the camera and 0 to 52 pixels above the ground, so each takes one third of
                    // the screen.
                    int x = 5 + (random.nextInt() & Integer.MAX_VALUE) % 54;
                    int y = 0 + (random.nextInt() & Integer.MAX_VALUE) % 53;
                    cacheA.posX = scrollX + (x << 10);
                    cacheA.posY = 0 - (y << 10);
                    x = 58 + (random.nextInt() & Integer.MAX_VALUE) % 60;
                    y = 0 + (random.nextInt() & Integer.MAX_VALUE) % 53;
                    cacheB.posX = scrollX + (x << 10);
                    cacheB.posY = 0 - (y << 10);
                    x = 117 + (random.nextInt() & Integer.MAX_VALUE) % 60;
                    y = 0 + (random.nextInt() & Integer.MAX_VALUE) % 53;
                    cacheC.posX = scrollX + (x << 10);
                    cacheC.posY = 0 - (y << 10);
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
     * Reads the stages entry at the same index, 24 + difficulty2, whose steps entry initLevel uses
     * for colorCycle.
     */
    public static int getStageValue() {
        Animation sheet = sprites[18];
        int index = 24 + difficulty2;
        return sheet.stages[index];
    }

    /**
     * Clamps distanceTier to the range 10 to 30: 4 gives 10, 25 gives 25 and 40 gives 30.
     */
    private static int getClampedStreak() {
        if (distanceTier <= 10) {
            return 10;
        } else {
            return distanceTier <= 30 ? distanceTier : 30;
        }
    }
}
