/*
 * Draws a difficulty and achievement status panel and a slot board limited by a budget, and
 * advances the flight physics, all through static state shared by these methods. The board methods
 * read per-group slot arrays in itemCosts; resetSlots and clampSlots zero these arrays and mark
 * slots over budget. drawSlotColumn and drawSlotRow hand the selected slot to drawSlotValue and
 * drawWarning. drawBoardFrame writes hudX and bottomHeight before drawing any slot, so
 * drawSlotValue reads this pass's margins. setGameMode switches the player mode, and mode 2 goes
 * straight into updatePhysics, which reads keys, adjusts tilt, ammo and scroll, then steps actors,
 * spawning, milestones, players and scrolling in that order.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] limitPair = 
    {
        0, 11
    };
    private static int[] levelGroupIndices = 
    {
        0, 6, 7, 12, 31
    };
    private static String currentText;
    private static String pendingText;
    private static int lastKey;
    private static int[] valueTable;
    private static int menuIndex;
    private static boolean paused;
    private static String titleText;
    private static String messageText;
    private static char charTable[];
    private static int itemCount;
    private static short cellLinks[];
    private static AudioPlayer audioPlayer;
    private static int selectedIndex = -1;
    private static int[][] layoutTable;
    private static short[][] itemTable;
    private static Player music;
    private static int currentScreen;
    private static GameCanvas instance;
    private static int frameCount;
    public static short defaultTrack;
    private static Learn2Fly midlet;
    public static Animation sprites[];
    /**
     * In mode 6, updatePhysics counts this down by one per call; the landing sequence finishes
     * once it reaches zero or below and tilt has reached 90.
     */
    public static int groundLevel;
    private static int scrollOffset;
    private static int coinCount;
    private static int bonus;
    private static int extraBonus;
    /**
     * updatePhysics raises this by one after each finished landing and caps it at 98; the board
     * shows it plus one.
     */
    private static int cursorY2;
    private static int chunkLength;
    private static int chunkPositions;
    private static int bufferTint;
    private static int bufferMaxSize;
    private static int roundStep;
    /**
     * The board splits its free height into ballY + 1 equal parts, so this must stay at zero or
     * above to avoid a division by zero.
     */
    private static int ballY;
    private static int buttonWidth;
    /**
     * Selects one of five difficulties (0 to 4); it indexes achievementStates and costs and picks
     * the block of four entries in unlocked and bonusTable2.
     */
    private static int difficulty2;
    /**
     * A value of -1 makes the status panel draw the locked icon and the "achievements still
     * needed" text instead of the achievement list.
     */
    private static int achievementStates[];
    /**
     * Indexed as difficulty * 4 + entry; the locked-difficulty count skips the last five entries.
     */
    private static boolean unlocked[];
    private static int costs[];
    private static int[] bonusTable2;
    /**
     * Top margin of the board; drawBoardFrame resets it to 8 on every draw and then adds half of
     * the leftover pixels.
     */
    private static int hudX;
    private static int bottomHeight;
    /**
     * Upper limit on the running sum of absolute slot values that clampSlots checks in each group.
     */
    private static int maxBudget;
    /**
     * Group (0 to 5) whose selected slot is highlighted and whose label page is drawn under the
     * board.
     */
    private static int groupIndex;
    private static int highlightColor;
    private static int ammo;
    /**
     * One slot array per group; entries before groupStarts[group] are plain slots, and later
     * entries are budgeted, with a negative sign marking an entry that did not fit the budget.
     */
    private static int[][] itemCosts;
    private static int[] groupStarts;
    private static int[] keyCodesBase;
    /**
     * When set, the board shows only columns (fuelLevel 0) or only rows (fuelLevel 1) at a time,
     * with a "page/2" indicator.
     */
    private static boolean compactMode;
    private static byte fuelLevel;
    static GameObject player;
    static Animation backSheet;
    /**
     * setGameMode stores the requested mode here before it applies it to the player.
     */
    private static int bossTimer;
    private static boolean jumping;
    private static boolean blockedLanes[];
    static int scrollX;
    static int cameraY;
    private static int offsetX;
    private static int offsetY;
    /**
     * Clamped to the range -90 to 90 by every path in updatePhysics that changes it.
     */
    static int tilt;
    /**
     * Reset at the start of every updatePhysics call and set only while the fire key is held and
     * ammo is spent, so it lasts a single update.
     */
    static boolean isRunning;
    /**
     * While false, updatePhysics runs updateMilestones on every call; landing and the editing exit
     * set it so that call stops.
     */
    private static boolean firstRun;
    /**
     * A one-shot flag; updatePhysics consumes it by stopping sound, updating the score, queuing
     * screen 75 and clearing it.
     */
    private static boolean editing;
    private static int ceilingLimit;
    private static int launchY;

    private static void drawStatusPanel(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        Animation animation = sprites[9];
        selectSequenceWithDefault(1);
        // Height of the header band: the frame 20 icon height plus 10 pixels of padding.
        int i = animation.heights[20] + 10;
        fillBand(g, 0x165183, 5 + sprites[1].widths[6], 6 + sprites[1].heights[4], i);
        fillBand(g, 0x54a7e5, 5 + sprites[1].widths[6], 6 + sprites[1].heights[4] + i, (208 - (6 + sprites[1].heights[4]) - i - 10) - (sprites[2].heights[0] + sprites[1].heights[5] - 2));
        int j = 176 - (5 + sprites[1].widths[7]);
        int k = 208 - (sprites[2].heights[0] + sprites[1].heights[5] - 2);
        // Pushes the difficulty badge down when the bottom edge of the header band plus the badge
        // height would be below k, so the badge clears the band.
        if(6 + sprites[1].heights[4] + i + sprites[9].heights[30] > k)
            k += (6 + sprites[1].heights[4] + i + sprites[9].heights[30]) - k;
        sprites[9].drawFrame(g, 26 + difficulty2, j, k, 0);
        paintFrame(g);
        g.setClip(0, 0, 176, 208);
        int l = 6 + sprites[1].heights[4] + (i >> 1);
        int i1 = 5 + sprites[1].widths[6];
        audioPlayer.reset(0);
        // j1 is the width of the wider of the two label pages, so both centred labels share one
        // column.
        int j1 = measureWidth(getPageData(159)) < measureWidth(getPageData(160)) ? measureWidth(getPageData(160)) : measureWidth(getPageData(159));
        drawPageText(g, 159, i1 + 2 + j1 / 2, l, 33);
        drawPageText(g, 160, i1 + 2 + j1 / 2, l, 17);
        // Splits what is left of the inner width after the labels and one icon into four gaps
        // between the five difficulty icons, never narrower than one icon.
        int k1 = ((176 - (5 + sprites[1].widths[6]) - (5 + sprites[1].widths[7]) - 6 - j1 - animation.widths[10]) / 4);
        int i2 = 5 + sprites[1].widths[6] + 4 + j1 + animation.widths[10] / 2;
        if(k1 < animation.widths[10])
            k1 = animation.widths[10];
        for(int j3 = 0; j3 < 5; j3++)
        {
            int l1;
            // Frames 10 to 14 mark the selected difficulty, 0 to 4 locked ones, and 5 to 9
            // unlocked ones, offset by the loop index.
            if(j3 == difficulty2)
                l1 = 10;
            else if(achievementStates[j3] == -1)
                l1 = 0;
            else
                l1 = 5;
            animation.drawFrame(g, l1 + j3, i2, l, 0);
            i2 += k1;
        }
        int k2 = 5 + sprites[1].widths[6];
        int j2 = (208 - (sprites[2].heights[0] + sprites[1].heights[5] - 2) - 10) - sprites[3].heights[0];
        int k3 = 176 - (5 + sprites[1].widths[6]);
        // Clips to the bottom strip so the tiles drawn next stop at the right inner edge even when
        // the last tile would overflow.
        g.setClip(k2, j2, k3 - (5 + sprites[1].widths[7]), sprites[2].heights[0] + sprites[1].heights[5] - 2 + 10);
        for(int i3 = k2; i3 < 176 - (5 + sprites[1].widths[7]); i3 += sprites[3].widths[0])
            sprites[3].drawFrame(g, 0, i3, (208 - (sprites[2].heights[0] + sprites[1].heights[5] - 2) - 10), 32);

        g.setClip(0, 0, 176, 208);
        g.setColor(0x86f92);
        g.fillRect(k2, (208 - (sprites[2].heights[0] + sprites[1].heights[5] - 2) - 10), 176 - k2 - (5 + sprites[1].widths[7]), 10);
        if(achievementStates[difficulty2] != -1)
        {
            // the last difficulty lists five achievements, the others four
            int l3 = 208 - (6 + sprites[1].heights[4]) - i;
            // Divides the body height, less the footer and 6 pixels, into equal rows, one per
            // achievement.
            int i4 = (l3 - (sprites[2].heights[0] + sprites[1].heights[5] - 2) - 6) / (difficulty2 == 4 ? 5 : 4);
            int k4 = animation.widths[17];
            int l4 = (5 + sprites[1].widths[6] + 4);
            int l2 = 6 + sprites[1].heights[4] + i + 3 + (i4 / 2);
            for(int i5 = 0; i5 < (difficulty2 == 4 ? 5 : 4); i5++)
            {
                audioPlayer.reset(0);
                // Entries are grouped by four per difficulty (difficulty << 2), so difficulty 4's
                // fifth entry reaches index 20.
                if(unlocked[(difficulty2 << 2) + i5])
                    animation.drawFrame(g, 15 + i5, l4, l2, 0);
                else
                    animation.drawFrame(g, 21 + i5, l4, l2, 0);
                String s;
                switch(i5)
                {
                // Index 0, and also index 4, which only difficulty 4 reaches, fall through to page
                // 54.
                default:
                    s = getPageText(54) + " " + bonusTable2[(difficulty2 << 2) + i5] + " " + getPageText(58);
                    break;

                case 1:
                    s = getPageText(55) + " " + bonusTable2[(difficulty2 << 2) + i5] + " " + getPageText(58);
                    break;

                case 2:
                    s = getPageText(56) + " " + bonusTable2[(difficulty2 << 2) + i5] + " " + getPageText(59);
                    break;

                case 3:
                    s = getPageText(57) + " " + bonusTable2[(difficulty2 << 2) + i5] + " " + getPageText(60);
                    break;
                }
                // Unlocked entries show a completion page; locked ones show the cost in costs, or
                // "( ? )" for the fifth entry.
                if(unlocked[(difficulty2 << 2) + i5])
                {
                    if(i5 == 4)
                    {
                        setFrame(1);
                        drawText(g, getPageText(61), l4 + k4 + 4, l2, 2);
                    } else
                    {
                        drawText(g, s, l4 + k4 + 4, l2, 32);
                        setFrame(1);
                        drawText(g, getPageText(62), l4 + k4 + 4, l2, 16);
                    }
                } else
                {
                    drawText(g, s, l4 + k4 + 4, l2, 32);
                    setFrame(0);
                    if(i5 == 4)
                        drawText(g, "( ? )", l4 + k4 + 4, l2, 16);
                    else
                        drawText(g, "( " + costs[difficulty2] + "$ )", l4 + k4 + 4, l2, 16);
                }
                l2 += i4;
            }

        }
        if(achievementStates[difficulty2] == -1)
        {
            int k5 = 6 + sprites[1].heights[4] + i;
            int j6 = 5 + sprites[1].widths[6];
            int l5 = 208 - k5 - (sprites[2].heights[0] + sprites[1].heights[5] - 2);
            int j5 = 176 - j6 - (5 + sprites[1].widths[7]);
            g.setClip(0, 0, 176, 208);
            // Covers the body with a tiled image before the locked message is drawn over it.
            drawTiledImage(g, j6, k5, j5, l5, -1156759697);
            l5 -= 10;
            int k6 = 0;
            // Counts unlocked entries, leaving out the last five.
            for(int i6 = 0; i6 < unlocked.length - 5; i6++)
                if(unlocked[i6])
                    k6++;

            // achievements needed to unlock the selected difficulty
            int j4 = 0;
            // Cumulative thresholds: 0, 2, 6, 10 and 16 unlocked achievements for difficulties 0
            // to 4.
            switch(difficulty2)
            {
            case 1:
                j4 = 2;
                break;

            case 2:
                j4 = 6;
                break;

            case 3:
                j4 = 10;
                break;

            case 4:
                j4 = 16;
                break;

            default:
                j4 = 0;
                break;
            }
            setFrame(0);
            // Shows how many are still needed; for example, difficulty 3 with 7 unlocked shows 10
            // - 7 = 3 with page 64, and page 65 is used only when exactly one remains.
            drawWrappedLines(g, encodeText(getPageText(63) + " " + (j4 - k6) + " " + ((j4 - k6) != 1 ? getPageText(64) : getPageText(65))), j6 + 5, k5, j5 - 10, l5, 3);
        }
    }

    /**
     * Zeroes the plain slots of every group, then re-applies the budget to each group's budgeted
     * slots.
     */
    private static void resetSlots()
    {
        for(int i = 0; i < 6; i++)
        {
            int[] slots = itemCosts[i];
            for(int j = 0; j < groupStarts[i]; j++)
                slots[j] = 0;

        }

        clampSlots(0);
        clampSlots(1);
        clampSlots(2);
        clampSlots(3);
        // Groups 4 and 5 are re-clamped only when the first slot of the group before them is zero.
        if(itemCosts[3][0] == 0)
            clampSlots(4);
        if(itemCosts[4][0] == 0)
            clampSlots(5);
    }

    /**
     * Walks the budgeted slots in order, keeping a running sum of the absolute values of those
     * that fit and negating those that would exceed maxBudget. Because a slot over budget is
     * skipped and the walk continues, a later smaller slot can still fit: with maxBudget 10,
     * values 4, 5, 3, 1 become 4, 5, -3, 1.
     */
    private static void clampSlots(int group)
    {
        int i = 0;
        int[] slots = itemCosts[group];
        for(int j = groupStarts[group]; j < slots.length; j++)
        {
            // Takes the absolute value, so a slot marked negative earlier is counted again and can
            // become positive if the budget now allows it.
            int k = slots[j] <= 0 ? -slots[j] : slots[j];
            // slots past the budget are marked negative
            if(i + k > maxBudget)
            {
                slots[j] = -k;
                continue;
            }
            slots[j] = k;
            i += k;
        }

    }

    private static void drawBoardFrame(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        Animation boardAnim = sprites[8];
        bottomHeight = sprites[2].heights[0] + sprites[1].heights[15] - 1;
        hudX = 8;
        int slotSpacing = sprites[8].heights[3];
        int buttonHeight = sprites[8].heights[0];
        // Free height for slot rows after the margins, the header strip and buttonWidth are taken
        // off.
        int availableHeight = 208 - hudX - bottomHeight - (sprites[8].heights[10] + sprites[8].heights[37]) - buttonWidth;
        int equalizedSlotHeight;
        if(compactMode)
        {
            if(fuelLevel == 0)
                equalizedSlotHeight = availableHeight - ballY * slotSpacing;
            else
                equalizedSlotHeight = availableHeight - (slotSpacing + (buttonHeight << 1));
        } else
        {
            equalizedSlotHeight = availableHeight - ((slotSpacing << 2) + (buttonHeight << 1));
        }
        // Leftover pixels split between the top and bottom margins; for example, 103 pixels with
        // ballY 4 give 103 % 5 = 3, so hudX gains 1, bottomHeight gains 2 and each slot height is
        // 20.
        int extraPixels = equalizedSlotHeight % (ballY + 1);
        hudX += extraPixels >> 1;
        bottomHeight += extraPixels - (extraPixels >> 1);
        int slotHeight = equalizedSlotHeight / (ballY + 1);
        g.setColor(0xd3f6f);
        g.fillRect(0, 0, 176, hudX);
        g.fillRect(0, hudX, 6, 208 - bottomHeight);
        g.fillRect(170, hudX, 6, 208 - bottomHeight);
        fillBand(g, 0xd3f6f, 0, 208 - bottomHeight, bottomHeight);
        drawFramedBox(g, 6, hudX, 164, 208 - bottomHeight - hudX);
        g.setClip(0, 0, 176, 208);
        int verticalSpan = sprites[8].heights[10] + sprites[8].heights[37];
        int sideSpacing = boardAnim.heights[38];
        // When the header height is not a multiple of the divider piece, one extra piece is drawn
        // aligned to the bottom so the dividers reach it.
        if(verticalSpan % sideSpacing != 0)
        {
            int extraX = hudX + (sprites[8].heights[10] + sprites[8].heights[37]) - sideSpacing;
            boardAnim.drawFrame(g, 38, 72, extraX, 0);
            boardAnim.drawFrame(g, 38, 130, extraX, 0);
        }
        int edgeY = hudX;
        int pairCount = verticalSpan / sideSpacing;
        for(int i = 0; i < pairCount; i++)
        {
            boardAnim.drawFrame(g, 38, 72, edgeY, 0);
            boardAnim.drawFrame(g, 38, 130, edgeY, 0);
            edgeY += sideSpacing;
        }

        int sliderY = hudX + (sprites[8].heights[10] + sprites[8].heights[37]);
        int sliderWidth = boardAnim.widths[37];
        // Same trick for the horizontal strip: an extra piece is drawn flush with the right edge
        // when 164 is not a multiple of the piece width.
        if(164 % sliderWidth != 0)
            boardAnim.drawFrame(g, 37, 170 - sliderWidth, sliderY, 0);
        int sliderX = 6;
        int sliderCount = 164 / sliderWidth;
        for(int i = 0; i < sliderCount; i++)
        {
            boardAnim.drawFrame(g, 37, sliderX, sliderY, 0);
            sliderX += sliderWidth;
        }

        int handleY = hudX + ((sprites[8].heights[10] + sprites[8].heights[37]) - boardAnim.heights[37]) / 2;
        boardAnim.drawFrame(g, 10, 6, handleY, 0);
        boardAnim.drawFrame(g, 11, 72, handleY, 0);
        boardAnim.drawFrame(g, 12, 130, handleY, 0);
        // compact mode shows either the columns (page 0) or the rows (page 1)
        if(compactMode && fuelLevel == 0 || !compactMode)
        {
            int columnOneY = hudX + (sprites[8].heights[10] + sprites[8].heights[37]) + slotHeight + slotSpacing / 2;
            drawSlotColumn(g, 14, 5, columnOneY, 0, groupIndex == 0 ? highlightColor : -1);
            columnOneY += slotHeight + slotSpacing;
            drawSlotColumn(g, 16, 6, columnOneY, 1, groupIndex == 1 ? highlightColor : -1);
            // handleY is reused here to hold the y of the third column, from which the rows below
            // are placed in full mode.
            handleY = columnOneY + (slotHeight + slotSpacing);
            drawSlotColumn(g, 15, 7, handleY, 2, groupIndex == 2 ? highlightColor : -1);
        }
        int rowStartY;
        if(compactMode)
        {
            if(fuelLevel == 0)
                rowStartY = (hudX + (sprites[8].heights[10] + sprites[8].heights[37])) + slotHeight + slotSpacing / 2;
            else
                rowStartY = (hudX + (sprites[8].heights[10] + sprites[8].heights[37])) + slotHeight + buttonHeight / 2;
        } else
        {
            rowStartY = handleY + (slotHeight + slotSpacing / 2 + buttonHeight / 2);
        }
        // Full mode draws rows 3 and 4 and column 5 below the columns; compact mode draws them
        // only on page 1.
        if(compactMode && fuelLevel == 1 || !compactMode)
        {
            drawSlotRow(g, 17, 20, rowStartY, 3, groupIndex == 3 ? highlightColor : -1);
            rowStartY += slotHeight + buttonHeight;
            drawSlotRow(g, 23, 26, rowStartY, 4, groupIndex == 4 ? highlightColor : -1);
            drawSlotColumn(g, 13, 8, rowStartY + (slotHeight + (buttonHeight / 2 + slotSpacing / 2)), 5, groupIndex == 5 ? highlightColor : -1);
        }
        selectSequence(2, 0);
        int labelY = 208 - bottomHeight;
        g.setColor(0xffffff);
        selectSequence(2, 1);
        drawPageText(g, keyCodesBase[groupIndex], 88, labelY, 33);
        int buttonSideWidth = boardAnim.widths[10];
        int labelWidth = 66 - buttonSideWidth - boardAnim.widths[38] - 1;
        drawWrappedLines(g, encodeText("" + maxBudget), buttonSideWidth + 6, hudX, labelWidth, sprites[8].heights[10] + sprites[8].heights[37], 40);
        labelWidth = 40 - boardAnim.widths[12] - 1;
        // The level number is drawn one-based from cursorY2.
        drawWrappedLines(g, encodeText("" + (cursorY2 + 1)), 170 - labelWidth, hudX, labelWidth, sprites[8].heights[10] + sprites[8].heights[37], 40);
        if(compactMode)
        {
            drawEncodedText(g, encodeText("" + (fuelLevel + 1) + "/2"), 170 - measureWidth(encodeText("" + (fuelLevel + 1) + "/2")), 208 - bottomHeight, 32);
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
        anim.drawFrame(g, labelFrame, 6, y, 0);
        int iconWidth = anim.widths[15];
        // The label column is 1.25 times the width of frame 15, and each slot step is a tenth of
        // what remains.
        int labelWidth = iconWidth + (iconWidth >> 2);
        int step = (164 - labelWidth) / 10;
        int x = labelWidth + 6 + (step >> 1);
        int slots[] = itemCosts[group];
        for(int i = 0; i < 10; i++)
        {
            if(slots[i] == 0)
                anim.drawFrame(g, emptyFrame, x, y, 0);
            else
            if(slots[i] != 0)
            {
                anim.drawFrame(g, 3, x, y, 0);
                if(slots[i] > 0)
                    anim.drawFrame(g, 9, x, y, 0);
            }
            if(i == selected)
            {
                anim.drawFrame(g, 4, x, y, 0);
                drawSlotValue(g, group, selected);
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
        int slots[] = itemCosts[group];
        for(int i = 0; i < 3; i++)
        {
            // Once a negative slot is seen, firstFrame stays set to blockedFrame for the rest of
            // this call.
            if(slots[i] < 0)
                firstFrame = blockedFrame;
            anim.drawFrame(g, 0 + (slots[i] == 0 ? 1 : 0), x, y, 0);
            anim.drawFrame(g, firstFrame + i, x, y, 0);
            if(i == selected)
            {
                anim.drawFrame(g, 2, x, y, 0);
                drawSlotValue(g, group, selected);
                drawWarning(g, slots[selected]);
            }
            x += 54;
        }

    }

    /**
     * Shows the sum of the absolute budgeted values from groupStarts[group] up to and including
     * slot, and 0 for a plain slot; for example, with groupStarts 2 and values 3, -4, 5 from index
     * 2, slot 3 shows 3 + 4 = 7.
     */
    private static void drawSlotValue(Graphics g, int group, int slot)
    {
        int total = 0;
        if(slot >= groupStarts[group])
        {
            int slots[] = itemCosts[group];
            for(int i = groupStarts[group]; i < slots.length; i++)
            {
                total += slots[i] <= 0 ? -slots[i] : slots[i];
                if(i >= slot)
                    break;
            }

        }
        int iconWidth = sprites[8].widths[11];
        int width = 58 - iconWidth - sprites[8].widths[38] - 1;
        int x = iconWidth + 72;
        // Uses the hudX computed by drawBoardFrame during this draw, so this must run after
        // drawBoardFrame's margin update.
        int y = hudX;
        g.setColor(0xffffff);
        selectSequence(2, 0);
        drawWrappedLines(g, encodeText("" + total), x, y, width, sprites[8].heights[10] + sprites[8].heights[37], 40);
    }

    private static void drawWarning(Graphics g, int value)
    {
        // Only a positive slot value, one within budget, shows the page 75 notice in the footer.
        if(value <= 0)
            return;
        g.setColor(0xffffff);
        selectSequenceWithDefault(1);
        drawPageTextInBox(g, 75, 0, 208 - sprites[2].heights[0], 176, sprites[2].heights[0] - 1, 0, 33);
    }

    /**
     * Mode 1 plays a sound and enters player mode 1; mode 2 also queues a resume, starts a looping
     * sound and runs one physics update right away; mode 0 resets the round and clears jumping;
     * any other value only stores the mode.
     */
    static void setGameMode(int i)
    {
        bossTimer = i;
        switch(i)
        {
        default:
            break;

        case 1:
            playSound(8196, 1);
            player.setMode(1);
            break;

        case 2:
            queueResume(8196);
            playSound(8197, 1);
            playSound(32769, -1);
            player.setMode(2);
            updatePhysics();
            break;

        case 0:
            player.setMode(0);
            resetRound();
            jumping = false;
            break;
        }
    }

    private static void updatePhysics()
    {
        // A release of this key starts a new round and skips the rest of the update, including
        // actors and scrolling.
        if(isReleased(8192L))
        {
            beginRound();
            return;
        }
        isRunning = false;
        // The keys are checked in priority order, so only one of tilt left, tilt right or fire
        // acts per update.
        if(isHeld(65536L) || isReleased(65536L))
        {
            if(player.mode == 2)
            {
                tilt += -5;
                if(tilt < -90)
                    tilt = -90;
            }
        } else
        if(isHeld(32768L) || isReleased(32768L))
        {
            if(player.mode == 2)
            {
                tilt += 5;
                if(tilt > 90)
                    tilt = 90;
            }
        } else
        if((isHeld(16384L) || isReleased(16384L)) && ammo > 0 && player.mode != 4 && player.mode != 5 && player.mode != 6 && player.mode != 3)
        {
            ammo--;
            isRunning = true;
            if(!isPlaying())
                playSound(8201, -1);
        }
        // When fire was not active this update, the looping sound is handed back through
        // queueResume.
        if(!isRunning && isPlaying())
            queueResume(8201);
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
            groundLevel--;
            tilt += 5;
            if(tilt > 90)
                tilt = 90;
            if(groundLevel == 1)
                stopIfPlaying();
            // Finishes only when both the countdown and tilt have ended, then moves to screen 20,
            // advances cursorY2 and unblocks all three lanes.
            if(groundLevel <= 0 && tilt == 90)
            {
                updateMilestones();
                firstRun = true;
                switchScreen(20, true);
                cursorY2++;
                if(cursorY2 > 98)
                    cursorY2 = 98;
                playSound(32770, 1);
                for(int i = 0; i < 3; i++)
                    blockedLanes[i] = false;

            }
        }
        scroll(offsetX, offsetY);
        if(player.mode == 2)
        {
            // vertical and horizontal components of the current tilt, scaled to 1024
            int i = (sinValue(90 - tilt) << 10) / 1000;
            int j = (sinValue(tilt) << 10) / 1000;
            int l = getHeightGap();
            Animation w = player.animation;
            if(backSheet != null)
                w = backSheet;
            // j1 is the player's horizontal screen offset after the fixed-point shift, corrected
            // by the frame's anchor; backSheet is used instead of the player's own animation when
            // it is set.
            int j1 = (player.posX - scrollX >> 10) + ((-w.setIndex(0) + w.frameOffset(0, 0)));
            // While not firing, the view eases toward a gap of launchY by one tilt-scaled step and
            // then snaps back if it overshoots.
            if(!isRunning)
            {
                if(l > launchY)
                {
                    int i2 = (int)(5120L * i >> 10);
                    scroll(0, -(i2>0?i2:-i2));
                    int j2;
                    if((j2 = getHeightGap()) < launchY)
                        scroll(0, (launchY - j2) << 10);
                } else
                if(l < launchY)
                {
                    int j2 = (int)(5120L * i >> 10);
                    scroll(0, j2>0?j2:-j2);
                    if((j2 = getHeightGap()) > launchY)
                        scroll(0, -((j2 - launchY) << 10));
                }
                if(j1 > ceilingLimit)
                    scroll((int)(5120L * j >> 10), 0);
            } else
            if((j1 - ceilingLimit) < 17 && ((l - launchY) > 0 ? l - launchY : -(l - launchY)) < 17)
                scroll(-((int)(5120L * j >> 10)), -((int)(5120L * i >> 10)));
        }
        // Order matters: actors move before spawning and milestones, and scrolling is updated
        // last, after the players.
        updateActors();
        spawnObjects();
        if(!firstRun)
            updateMilestones();
        if(editing)
        {
            stopIfPlaying();
            updateScore();
            setNextScreen(75);
            firstRun = true;
            editing = false;
        }
        updatePlayers();
        updateScrolling();
    }
}
