/*
 * Renders one frame of the play view on a 176 by 208 screen and updates goal flags, all from
 * shared static state. drawScene paints the sky color, the live obstacles, a stage backdrop strip
 * while scrollX is below colorCycle, and then the ground. drawHighlight and drawHud add overlays
 * on top, and updateMilestones sets checked and unlocked from elapsedTicks, player position and
 * thresholds in bonusTable2. World X becomes a pixel as (posX - scrollX) >> 10. World Y becomes a
 * pixel as (212992 - posY + cameraY) >> 10, where 212992 is 208 << 10, so world Y grows upward
 * while screen Y grows downward. player, sprites and the animation sheets are read directly and
 * must be set before any drawing call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Draws the game scene (sky, hills, ground, obstacles, player highlight) and the HUD panels,
// and keeps the milestone flags up to date. Positions are fixed point with 10 fractional bits.
public final class GameCanvas extends Canvas implements Runnable {

    private static int INTRO_TEXT_METRICS[] = {
        0, 11
    };
    private static int CHECKPOINT_STAGE_INDICES[] = {
        0, 6, 7, 12, 31
    };
    private static String introTitle;
    private static String introSubtitle;
    private static boolean paused;
    private static int extentX;
    private static int cacheLoaded;
    private static int coinCount3;
    private static int bonusTimer;
    private static int screenStep;
    private static int animType;
    private static int animTarget;
    private static short bufferF[][];
    public static Animation sprites[];
    public static int groundLevel;
    private static int firstVisible;
    private static int difficulty2;
    private static boolean unlocked[];
    /**
     * Thresholds read four per difficulty at index difficulty2 * 4 + 0..3, plus one extra
     * threshold at index 20.
     */
    private static int bonusTable2[];
    /**
     * Full charge for the HUD bar; ammo / boostCharges is the filled fraction, and a value of 0
     * skips the fill so nothing is divided by zero.
     */
    private static int boostCharges;
    private static int ammo;
    /**
     * Only index 3 is read here: 0 picks the plain HUD frame, and 1 to 3 pick the panel sheet
     * sprites[13 + n].
     */
    private static int groupStarts[];
    static GameObject player;
    /**
     * When non-null, backSheet stands in for player.animation as the reference sheet for
     * getHeightGap and drawHighlight; farSprite, when non-null, widens the highlight box.
     */
    static Animation backSheet;
    static Animation farSprite;
    private static int coinCount2;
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
    private static int elapsedTicks;
    private static int enemyKills;
    static int tilt;
    /**
     * Repeat period of the hill tile in pixels; drawHills uses it as a modulus and step, so it
     * must be above zero when hills are drawn.
     */
    private static int fallSpeed;
    private static GameObject background2;
    private static int bgColors[];
    static int bonusBase;
    /**
     * World X where distance starts counting: distance is (posX - colorCycle) / 95 >> 10, and the
     * backdrop and gauge scaling depend on scrollX being below it.
     */
    private static int colorCycle;
    /**
     * Fixed pool of six; drawObstacles paints only entries whose dead flag is clear.
     */
    private static GameObject obstacles[];
    private static GameObject cacheA;
    private static GameObject cacheB;
    private static GameObject cacheC;
    private static boolean editing;
    /**
     * Goal flags 0 to 3; updateMilestones only ever sets them, so a goal stays met once reached.
     */
    private static boolean checked[];
    private static int cursorBlink;
    private static int cursorCol;
    private static int altitudeTier;
    private static int distanceTier;

    private static void updateMilestones() {
        // Ticks are grouped by 15, so 47 ticks give tier 3.
        distanceTier = elapsedTicks / 15;
        // The fixed-point distance is divided by 95 before the shift. With colorCycle 0 and posX
        // 97280 (95 pixels), 97280 / 95 = 1024, and the shift gives 1.
        cursorBlink = (player.posX - colorCycle) / 95;
        cursorBlink >>= 10;
        // With difficulty2 = 2 the four thresholds used are bonusTable2[8] to bonusTable2[11].
        if (cursorBlink >= bonusTable2[difficulty2 << 2]) {
            checked[0] = true;
        }
        // cursorCol and altitudeTier are compared as they stand; this method does not recompute
        // them.
        if (cursorCol >= bonusTable2[(difficulty2 << 2) + 1]) {
            checked[1] = true;
        }
        if (altitudeTier >= bonusTable2[(difficulty2 << 2) + 2]) {
            checked[2] = true;
        }
        if (distanceTier >= bonusTable2[(difficulty2 << 2) + 3]) {
            checked[3] = true;
        }
        // The unlocked check makes this fire once, so editing is set only on the first crossing of
        // the index-20 threshold.
        if (cursorBlink >= bonusTable2[20] && !unlocked[20]) {
            unlocked[20] = true;
            editing = true;
        }
    }

    /**
     * Returns the player's screen Y in pixels plus the reference sheet's vertical adjustment for
     * frame 0, cell 0, using backSheet when it is set. For example, posY 10240 and cameraY 0 give
     * (212992 - 10240) >> 10 = 198 before the adjustment.
     */
    private static int getHeightGap() {
        Animation ani = player.animation;
        if (backSheet != null) {
            ani = backSheet;
        }
        // The shift binds looser than the additions, so the whole fixed-point sum is shifted
        // before the pixel offsets are added.
        return (212992 - player.posY + cameraY >> 10) + (-ani.offsetY(0) + ani.frameOffsetY(0, 0));
    }

    /**
     * Order matters: the sky fill covers the whole screen first, and the ground is painted last so
     * it overlays anything below the ground line.
     */
    private static void drawScene(Graphics g) {
        drawSky(g);
        drawObstacles(g);
        if (scrollX < colorCycle) {
            g.setClip(0, 0, 176, 208);
            // Since scrollX is below colorCycle here, the modulus leaves a non-negative scrollX
            // unchanged. The strip moves one pixel left per 1024 units of scroll.
            int posX = -(scrollX % colorCycle >> 10);
            // The strip's base sits getStageValue() + bonusBase pixels above the bottom and moves
            // with the camera vertically.
            int posY = 208 - getStageValue() - bonusBase + (cameraY >> 10);
            int x = posX;
            // Draws 6 + difficulty2 columns, each backed by a solid fill from its sprite Y offset
            // to the bottom so no gap shows under the strip.
            for (int i = 0; i < 6 + difficulty2; i++) {
                int j = i + 17;
                // With difficulty above zero, the middle column 19 repeats from i = 2 to 2 +
                // difficulty2, after which j resumes at i + 17 - difficulty2. For difficulty2 = 1,
                // i from 0 to 6 maps to 17, 18, 19, 19, 20, 21, 22.
                if (difficulty2 > 0) {
                    if (i >= 2) {
                        j = 19;
                    }
                    if (i > 2 + difficulty2) {
                        j = (i + 17) - difficulty2;
                    }
                }
                int sY = posY + sprites[18].rowOffset(24 + difficulty2, i);
                g.setColor(11662331);
                g.fillRect(x, sY + sprites[18].yOffsets[j], sprites[18].widths[j], 208);
                // Advancing by each column's width keeps the fills flush against each other.
                x += sprites[18].widths[j];
            }
            // The strip frame is painted after the fills so it sits on top of them.
            sprites[18].paintFrame(g, 24 + difficulty2, posX, posY, 0);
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
        int i = (cameraY / 1666 >> 10);
        if (i <= 0) {
            i = 0;
        } else if (i >= 6) {
            i = 5;
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(bgColors[i]);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Tiles background2 every fallSpeed pixels, starting at a negative offset so the pattern
     * follows scrollX. For example, scrollX 51200 (50 pixels) with fallSpeed 32 starts at -18 and
     * paints at -18, 14, 46 and onward until x reaches 176.
     */
    private static void drawHills(Graphics g) {
        int y = 208 + (cameraY >> 10);
        // Nothing is drawn when the ground line lies below the bottom of the screen.
        if (y > 208) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        for (int startX = -((scrollX >> 10) % fallSpeed); startX < 176; startX += fallSpeed) {
            background2.setPosition(startX, y);
            background2.paint(g);
        }
    }

    private static void drawGround(Graphics g) {
        int by = 208 + (cameraY >> 10);
        if (by > 208) {
            return;
        }
        // The clip is reset and then narrowed to the band from the ground line down, so the fill
        // and the cache objects cannot paint above the ground line.
        g.setClip(0, 0, 176, 208);
        g.setColor(552850);
        g.setClip(0, by, 176, 208 - by);
        g.fillRect(0, by, 176, 208 - by);
        // The three cache objects appear only while the player is in state 6.
        if (player.state == 6) {
            cacheA.paintAt(g, scrollX, cameraY);
            cacheB.paintAt(g, scrollX, cameraY);
            cacheC.paintAt(g, scrollX, cameraY);
        }
    }

    /**
     * Builds the union rectangle of the player's current frame on the reference sheet, on
     * player.animation when backSheet is set, and on farSprite. Only the part at or below the
     * ground line is kept, and the box is handed to drawTiledImage.
     */
    private static void drawHighlight(Graphics g) {
        // Ground line in pixels, which is 208 plus the camera offset.
        int baseline_y = 212992 + cameraY >> 10;
        Animation focusAni;
        if (backSheet != null) {
            focusAni = backSheet;
        } else {
            focusAni = player.animation;
        }
        int i_w = focusAni.frameWidth(player.frame, player.frameIndex);
        int i_h = focusAni.frameHeight(player.frame, player.frameIndex);
        int i_x = player.posX - scrollX >> 10;
        int i_y = (212992 - player.posY) + cameraY >> 10;
        // The current cell's kind selects the base offsets, and the same kind m0 is reused for the
        // other sheets so all boxes share one anchor.
        short m0 = focusAni.cellKinds[player.frame][player.frameIndex];
        i_y += -focusAni.offsetY(m0) + focusAni.frameOffsetY(player.frame, player.frameIndex);
        i_x += -focusAni.offsetX(m0) + focusAni.frameOffsetX(player.frame, player.frameIndex);
        // If the box starts above the ground line, its top moves down to the line and its height
        // shrinks by the same amount.
        if (baseline_y > i_y) {
            int n1 = baseline_y - i_y;
            i_h -= n1;
            i_y = baseline_y;
        }
        if (backSheet != null) {
            int bi_h = player.animation.frameHeight(player.frame, player.frameIndex);
            int bi_y = ((212992 - player.posY) + cameraY >> 10)
                    + (-player.animation.offsetY(m0)
                    + player.animation.frameOffsetY(player.frame, player.frameIndex));
            // Extends the bottom so the box also covers the frame on player.animation.
            if (bi_y + bi_h > i_y + i_h) {
                i_h = bi_y + bi_h - i_y;
            }
        }
        if (farSprite != null) {
            int fi_h = farSprite.frameHeight(player.frame, player.frameIndex);
            int fi_y = ((212992 - player.posY) + cameraY >> 10)
                    + (-farSprite.offsetY(m0)
                    + farSprite.frameOffsetY(player.frame, player.frameIndex));
            // If farSprite starts higher, the top moves up to it, but never above the ground line,
            // and the height grows by the moved distance.
            if (fi_y < i_y) {
                if (fi_y < baseline_y) {
                    fi_y = baseline_y;
                }
                int n1 = i_y - fi_y;
                i_h += n1;
                i_y = fi_y;
            } else if (fi_y + fi_h > i_y + i_h) {
                i_h = fi_y + fi_h - i_y;
            }
            int ni_x = farSprite.offsetX(m0);
            int np_x = farSprite.frameOffsetX(player.frame, player.frameIndex);
            int fi_x = (player.posX - scrollX >> 10) + (-ni_x + np_x);
            int fi_w = farSprite.frameWidth(player.frame, player.frameIndex);
            // The same union is taken horizontally, widening to farSprite's left or right edge.
            if (fi_x < i_x) {
                int n1 = i_x - fi_x;
                i_w += n1;
                i_x = fi_x;
            } else if (fi_x + fi_w > i_x + i_w) {
                i_w = fi_x + fi_w - i_x;
            }
        }
        // A box that ends above the ground line has nothing to show, so nothing is drawn.
        if (i_y + i_h < baseline_y) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        drawTiledImage(g, i_x, i_y, i_w, i_h, -1157075054);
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
     * Paints the bottom-right instrument panel chosen by groupStarts[3]. Layouts 1 to 3 combine a
     * height reading, a charge bar colored by ammo level, and a progress gauge frame driven by
     * enemyKills.
     */
    private static void drawHud(Graphics g) {
        Animation h_ani = null;
        // h_ani stays null for layout 0, which does not use it.
        if (groupStarts[3] > 0) {
            h_ani = sprites[14 + groupStarts[3] - 1];
        }
        switch (groupStarts[3]) {
            case 0:
                sprites[2].paintFrame(g, 2, 176, 208, 0);
                return;
            case 1: {
                int m0 = h_ani.width(0);
                int n1 = h_ani.height(0);
                int n2 = h_ani.offsetY(10);
                g.setClip(176 - m0, 208 - n1, m0, n1);
                // Height reading is posY / 20 in pixels; in state 6 it is forced to 0.
                int plain_x = player.posY / 20 >> 10;
                if (player.state == 6) {
                    plain_x = 0;
                }
                // split the reading into a scale base (multiple of 10) and the remainder
                int by = plain_x % 5;
                if (by < 0) {
                    by += 5;
                }
                // Example: a reading of 37 gives by = 2 and by2 = 35. Since 35 is not a multiple
                // of 10, by2 becomes 30 and by becomes 7, so the labels read 60 down to 0.
                int by2 = plain_x - by;
                if (by2 % 10 != 0) {
                    by2 -= 5;
                    by += 5;
                }
                // shift maps the remainder 0..9 to a 0..7 pixel offset (7 * 8 / 10 = 5), sliding
                // the scale smoothly between label steps.
                int shift = (by << 3) / 10;
                int step = (by2 << 1) / 10;
                int r1 = h_ani.height(10) / 2;
                if (r1 <= 0) {
                    r1 = 1;
                }
                int r2 = (208 - n2) + (step + 2 << 2) + r1 + shift;
                g.setColor(1213845);
                g.fillRect(176 - m0 / 3, 208 - n1, m0 >> 1, n1);
                g.setColor(287090);
                // When the marker r2 lies above 208 - 2 * n1, the column is filled whole;
                // otherwise it is filled from r2 downward.
                if (r2 < 208 - (n1 << 1)) {
                    g.fillRect(176 - m0 / 3, 208 - n1, m0 / 3, n1);
                } else {
                    g.fillRect(176 - m0 / 3, r2, m0 / 3, n1 << 1);
                }
                selectSequenceWithDefault(3);
                // Labels sit one and a half label widths left of the right edge, each 8 pixels
                // below the previous one with its tick frames.
                int labelX = 3 * h_ani.width(10) / 2;
                h_ani.paintFrame(g, 11, 176, shift + 192, 0);
                h_ani.paintFrame(g, 10, 176, shift + 192, 0);
                drawTextBlock(g, encodeText("" + (by2 + 30)), 176 - labelX, 208 - n2 - 16 + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 200, 0);
                h_ani.paintFrame(g, 10, 176, shift + 200, 0);
                drawTextBlock(g, encodeText("" + (by2 + 20)), 176 - labelX, 208 - n2 - 8 + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 208, 0);
                h_ani.paintFrame(g, 10, 176, shift + 208, 0);
                drawTextBlock(g, encodeText("" + (by2 + 10)), 176 - labelX, 208 - n2 + shift, 10);
                h_ani.paintFrame(g, 10, 176, shift + 216, 0);
                drawTextBlock(g, encodeText("" + by2), 176 - labelX, (208 - n2 + 8) + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 216, 0);
                h_ani.paintFrame(g, 10, 176, shift + 224, 0);
                drawTextBlock(g, encodeText("" + (by2 - 10)), 176 - labelX, (208 - n2 + 16) + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 224, 0);
                h_ani.paintFrame(g, 10, 176, shift + 232, 0);
                drawTextBlock(g, encodeText("" + (by2 - 20)), 176 - labelX, (208 - n2 + 24) + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 232, 0);
                h_ani.paintFrame(g, 10, 176, shift + 240, 0);
                drawTextBlock(g, encodeText("" + (by2 - 30)), 176 - labelX, (208 - n2 + 32) + shift, 10);
                g.setColor(2643312);
                g.fillRect(176 - h_ani.offsetX(13), 208 - h_ani.offsetY(13),
                        h_ani.width(13), h_ani.height(13));
                // Bar color bands by charge. With boostCharges 9, ammo 6 is not above 6 but is
                // above 3, so it takes the middle color.
                if (ammo > ((boostCharges * 2) / 3)) {
                    g.setColor(8439303);
                } else if (ammo > (boostCharges / 3)) {
                    g.setColor(16772382);
                } else {
                    g.setColor(15415040);
                }
                if (boostCharges != 0) {
                    int barW = h_ani.width(13);
                    // Fill width is proportional to charge: ammo 3 of 9 on a 30-pixel bar gives
                    // 10.
                    int r3 = ammo * barW / boostCharges;
                    g.fillRect(176 - h_ani.offsetX(13), 208 - h_ani.offsetY(13), r3,
                            h_ani.height(13));
                }
                h_ani.paintFrame(g, 0, 176, 208, 0);
                h_ani.paintFrame(g, 12, 176, 208, 0);
                int gauge;
                // Before scrollX reaches colorCycle, kills are scaled by the scrolled fraction.
                // With half the distance scrolled and 40 kills, the gauge is 2 + 20 / 8 = 4,
                // capped at frame 9.
                if (scrollX < colorCycle) {
                    gauge = 2 + ((scrollX >> 10) * enemyKills / (colorCycle >> 10) / 8);
                    if (gauge > 9) {
                        gauge = 9;
                    }
                } else {
                    gauge = 2 + enemyKills / 8;
                    if (gauge > 9) {
                        gauge = 9;
                    }
                }
                h_ani.paintFrame(g, gauge, 176, 208, 0);
                h_ani.paintFrame(g, 1, 176, 208, 0);
                return;
            }
            case 2: {
                int m0 = h_ani.width(0);
                int n2 = h_ani.offsetY(10);
                g.setClip(176 - m0, 208 - h_ani.height(0), m0, h_ani.height(0));
                int plain_x = player.posY / 20 >> 10;
                if (player.state == 6) {
                    plain_x = 0;
                }
                // Distance past colorCycle in the same units as updateMilestones, clamped at zero.
                int c1 = (player.posX - colorCycle) / 95 >> 10;
                if (c1 < 0) {
                    c1 = 0;
                }
                int n1 = h_ani.height(0);
                // This layout steps the scale by 30. For a reading of 47: by = 7, by2 = 40, rest =
                // 10, then by2 = 30 and by = 17, giving half 8, shift 6 and step 3.
                int by = plain_x % 10;
                if (by < 0) {
                    by += 15;
                }
                int by2 = plain_x - by;
                int rest = by2 % 30;
                if (rest != 0) {
                    by2 -= rest;
                    by += rest;
                }
                int half = by / 2;
                int shift = (half << 3) / 10;
                int step = by2 * 3 / 30;
                int r1 = h_ani.height(10) / 2;
                if (r1 <= 0) {
                    r1 = 1;
                }
                int r3 = (208 - n2) + (step + 3 << 2) + r1 + shift;
                g.setColor(1213845);
                g.fillRect(176 - m0 / 3, 208 - n1, m0 / 3, n1);
                g.setColor(287090);
                if (r3 < 208 - (n1 << 1)) {
                    g.fillRect(176 - m0 / 3, 208 - n1, m0 / 3, n1);
                } else {
                    g.fillRect(176 - m0 / 3, r3, m0 / 3, n1 << 1);
                }
                selectSequenceWithDefault(3);
                int labelW = h_ani.width(10);
                int topLabelY = ((208 - n2 - 12) + shift) - 4;
                int panelTop = 208 - h_ani.height(0);
                h_ani.paintFrame(g, 11, 176, shift + 184, 0);
                h_ani.paintFrame(g, 11, 176, shift + 192, 0);
                h_ani.paintFrame(g, 11, 176, shift + 196, 0);
                int c2 = by2 + 60;
                // The top label (by2 + 60) is drawn only while it stays below the panel's top
                // edge.
                if (topLabelY > panelTop) {
                    h_ani.paintFrame(g, 10, 176, shift + 196, 0);
                    drawTextBlock(g, encodeText("" + c2), 176 - labelW, topLabelY + 4, 10);
                }
                h_ani.paintFrame(g, 11, 176, shift + 204, 0);
                h_ani.paintFrame(g, 11, 176, shift + 208, 0);
                h_ani.paintFrame(g, 10, 176, shift + 208, 0);
                drawTextBlock(g, encodeText("" + (by2 + 30)), 176 - labelW, (208 - n2) + shift, 10);
                h_ani.paintFrame(g, 10, 176, shift + 220, 0);
                drawTextBlock(g, encodeText("" + by2), 176 - labelW, (208 - n2 + 12) + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 220, 0);
                h_ani.paintFrame(g, 11, 176, shift + 216, 0);
                h_ani.paintFrame(g, 10, 176, shift + 232, 0);
                drawTextBlock(g, encodeText("" + (by2 - 30)), 176 - labelW, (208 - n2 + 24) + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 232, 0);
                h_ani.paintFrame(g, 11, 176, shift + 228, 0);
                h_ani.paintFrame(g, 10, 176, shift + 244, 0);
                drawTextBlock(g, encodeText("" + (by2 - 60)), 176 - labelW, (208 - n2 + 36) + shift, 10);
                h_ani.paintFrame(g, 11, 176, shift + 244, 0);
                h_ani.paintFrame(g, 11, 176, shift + 240, 0);
                h_ani.paintFrame(g, 10, 176, shift + 256, 0);
                drawTextBlock(g, encodeText("" + (by2 - 90)), 176 - labelW, (208 - n2 + 48) + shift, 10);
                g.setColor(1782851);
                g.fillRect(176 - h_ani.offsetX(14), 208 - h_ani.offsetY(14),
                        h_ani.width(14), h_ani.height(14));
                if (ammo > ((boostCharges * 2) / 3)) {
                    g.setColor(8439303);
                } else if (ammo > (boostCharges / 3)) {
                    g.setColor(16772382);
                } else {
                    g.setColor(15415040);
                }
                if (boostCharges != 0) {
                    int barW = h_ani.width(14);
                    int fill = ammo * barW / boostCharges;
                    g.fillRect(176 - h_ani.offsetX(14), 208 - h_ani.offsetY(14), fill,
                            h_ani.height(14));
                }
                h_ani.paintFrame(g, 0, 176, 208, 0);
                h_ani.paintFrame(g, 13, 176, 208, 0);
                int gauge;
                if (scrollX < colorCycle) {
                    gauge = 2 + ((scrollX >> 10) * enemyKills / (colorCycle >> 10) / 14);
                    if (gauge > 9) {
                        gauge = 9;
                    }
                } else {
                    // This layout divides kills by 14 instead of 8, with the same 2..9 frame
                    // range.
                    gauge = 2 + enemyKills / 14;
                    if (gauge > 9) {
                        gauge = 9;
                    }
                }
                int textX = 176 - h_ani.offsetX(12) + h_ani.width(12) - 4;
                // lift raises the distance text, its page text and the gauge by frame 15's height
                // plus coinCount2 minus getLineHeight().
                int lift = 0 + h_ani.height(15) + (coinCount2 - getLineHeight());
                drawTextBlock(g, encodeText("" + c1), textX,
                        (208 - h_ani.offsetY(12)) + h_ani.height(12) - lift, 40);
                drawPageText(g, 161, (176 - h_ani.offsetX(12)) - 1,
                        (208 - h_ani.offsetY(12)) + h_ani.height(12) - lift, 40);
                h_ani.paintFrame(g, gauge, 176, 208 - lift, 0);
                h_ani.paintFrame(g, 1, 176, 208 - lift, 0);
                return;
            }
            case 3: {
                int m0 = h_ani.width(0);
                g.setClip(176 - m0, 208 - h_ani.height(0), m0, h_ani.height(0));
                // c1 is the height reading and c2 the clamped distance, computed as in the other
                // layouts.
                int c1 = player.posY / 20 >> 10;
                if (player.state == 6) {
                    c1 = 0;
                }
                int c2 = (player.posX - colorCycle) / 95 >> 10;
                if (c2 < 0) {
                    c2 = 0;
                }
                g.setColor(2179414);
                g.fillRect(176 - h_ani.offsetX(16), 208 - h_ani.offsetY(16),
                        h_ani.width(16), h_ani.height(16));
                if (boostCharges != 0) {
                    if (ammo > ((boostCharges * 2) / 3)) {
                        g.setColor(8439303);
                    } else if (ammo > (boostCharges / 3)) {
                        g.setColor(16772382);
                    } else {
                        g.setColor(15415040);
                    }
                    int barW = h_ani.width(16);
                    int fill = ammo * barW / boostCharges;
                    g.fillRect(176 - h_ani.offsetX(16), 208 - h_ani.offsetY(16), fill,
                            h_ani.height(16));
                }
                h_ani.paintFrame(g, 0, 176, 208, 0);
                h_ani.paintFrame(g, 15, 176, 208, 0);
                int gauge;
                if (scrollX < colorCycle) {
                    // Gauge frames run 0 to 13 here with a divisor of 17, and frame 0 is skipped
                    // when painting.
                    gauge = (scrollX >> 10) * enemyKills / (colorCycle >> 10) / 17;
                    if (gauge > 13) {
                        gauge = 13;
                    }
                } else {
                    gauge = enemyKills / 17;
                    if (gauge > 13) {
                        gauge = 13;
                    }
                }
                selectSequenceWithDefault(3);
                // n1 is 1 + |tilt| / 5 for tilt of zero or more, and 0 for negative tilt; tilt 12
                // gives 3.
                int n1 = 1 + ((tilt > 0 ? tilt : -tilt) / 5);
                if (tilt < 0) {
                    n1 = 0;
                }
                int _ox = h_ani.offsetX(14);
                int _w = h_ani.width(14);
                int _y = 208 - h_ani.offsetY(14) + (h_ani.height(14) - 1);
                int _h = h_ani.height(14) + 1;
                // Four rows _h pixels apart show kills, height, distance and n1, right-aligned
                // five pixels inside frame 14's right edge.
                int _x = 176 - _ox + _w - 5;
                _y += (coinCount2 - getLineHeight());
                drawTextBlock(g, encodeText("" + enemyKills), _x, _y, 40);
                drawTextBlock(g, encodeText("" + c1), _x, _y + _h, 40);
                drawTextBlock(g, encodeText("" + c2), _x, _y + (_h << 1), 40);
                drawTextBlock(g, encodeText("" + n1), _x, _y + (_h * 3), 40);
                if (gauge > 0) {
                    h_ani.paintFrame(g, gauge, 176, 208, 0);
                }
                // Page texts 162, 163, 161 and 164 are drawn in a column left of the numbers, one
                // per row in that order.
                int iconX = _x - (_w - 5);
                iconX--;
                drawPageText(g, 162, iconX, _y, 40);
                drawPageText(g, 163, iconX, _y + _h, 40);
                drawPageText(g, 161, iconX, _y + (_h << 1), 40);
                drawPageText(g, 164, iconX, _y + (_h * 3), 40);
                break;
            }
            // Other groupStarts[3] values draw no panel.
            default:
                break;
        }
    }
}
