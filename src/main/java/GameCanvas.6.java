/*
 * Draws a fixed 176x208 menu and text interface from static state shared by every method.
 * paintScreen picks a layout from getScreenKind(currentScreen), then combines paintFrame,
 * backdrop, overlay, scroll bar or HUD. paintItems centres a window of at most ballY entries from
 * currentLayout around cursorIndex and records footerY and frameCounter, which paintPageArrows
 * later reads. buildRowMap must run before paintList or paintRow, because it fills routeTable with
 * one (page, line) pair per wrapped line and sets enemySpawn and itemHeight. updateScore moves
 * checked entries into the unlocked groups, adds to maxBudget, recomputes each group's state and
 * then picks the next screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int columnOffsets[] = {
        0, 11
    };
    private static int stepTable[] = {
        0, 6, 7, 12, 31
    };
    private static String currentText;
    private static String titleText;
    private static int spawnPos;
    private static boolean paused;
    private static String subtitleText;
    private static String extraText;
    private static int cellScale;
    private static int screenStep;
    private static int keyState;
    private static int scrollOffset;
    private static byte byteBufferA[];
    private static byte cellTimes[];
    private static byte byteBufferC[];
    private static AnimationSequence audioPlayer;
    private static short frameData2[][][];
    private static int itemTable[][];
    private static short indexPages[][];
    /**
     * Indexed with the entry position minus one to choose the indexPages block drawn for entry 77
     * on screen 0.
     */
    private static int levelGroupIndices[];
    private static boolean autoPlay;
    private static int resumeDelay;
    public static short defaultTrack;
    private static Learn2Fly midlet;
    public static Animation sprites[];
    /**
     * Holds one layout per screen, indexed by screen number. Layout 7 is handled on its own path,
     * by pixel scrolling and the entry* arrays rather than routeTable rows.
     */
    private static int levelRoutes[][];
    private static byte frameData[][];
    /**
     * Element 0 is the page drawn above the list. The last two elements are never listed. Entries
     * with bit 0x1000 set are skipped when listing.
     */
    private static int currentLayout[];
    private static int currentScreen;
    /**
     * Holds the index into currentLayout of the highlighted entry; it is compared directly with
     * layout positions.
     */
    private static int cursorIndex;
    /**
     * When this exceeds ballY, the list scrolls and room is reserved for arrows.
     */
    private static int itemCount;
    private static int firstVisible;
    /**
     * Sets the most entries drawn at once, and the size of the window buffer in paintItems.
     */
    private static int ballY;
    private static int ballX;
    /**
     * Holds the currentLayout index of the first drawn entry, chosen in paintItems.
     */
    private static int ballDx;
    /**
     * Page id shown as the value after the label of entry 25.
     */
    private static int ballDy;
    private static boolean hasSidebar;
    private static int currentStart;
    private static int comboTimer;
    private static int lastLength;
    private static int bulletCount;
    private static int bulletTimer;
    private static int enemySpawn;
    private static int explosionCount;
    /**
     * Holds how many wrapped lines fit on screen, out of the enemySpawn lines in total; set by
     * buildRowMap.
     */
    private static int itemHeight;
    private static int cursorRow;
    /**
     * Each row holds a page id in [0] and a line number within that page in [1]. A page id of -100
     * makes paintRow draw nothing.
     */
    private static int routeTable[][];
    private static int routeLengths[];
    private static int itemCount2;
    private static int rowHeight;
    private static byte achievementCount;
    private static int drawBuffer[];
    /**
     * Y of the up arrow. It is set in paintItems one pixel above the first entry row.
     */
    private static int footerY;
    /**
     * Y just below the last drawn entry, set at the end of paintItems; the down arrow goes one
     * arrow height below it.
     */
    private static int frameCounter;
    private static int difficulty2;
    private static int achievementStates[];
    /**
     * Entries are grouped four per group at index (group << 2) + j. Group 4 has five entries,
     * covering indices 16 to 20.
     */
    private static boolean unlocked[];
    private static int costs[];
    private static int maxBudget;
    private static boolean editing;
    private static boolean checked[];
    private static int cursorBlink;
    private static int cursorCol;
    private static int bounceY;
    private static int bounceVel;
    /**
     * Pixel scroll position for layout 7, ranging from 0 up to scrollMax as paintPageArrows checks
     * it.
     */
    private static int bounceCount;
    private static Animation iconSheet;
    private static int iconIndex;
    /**
     * Per-entry arrays for layout 7, iconIndex entries long. entryFlags is an x offset, entryRight
     * the y drawn at, entryLeft the y used to stop drawing, and entryPrevIndex is -1 for an icon
     * frame or else a start line in page entryImage.
     */
    private static int entryFlags[];
    private static int entryRight[];
    private static int entryLeft[];
    private static int entryImage[];
    private static int entryPrevIndex[];
    private static int entryIndex[];
    private static int scrollMax;

    private static void updateScore()
    {
        // Integer division truncates; for example (30 + 20) * 3 / 10 gives 15.
        int boost = (cursorBlink + cursorCol) *
            getClampedStreak() / 10;
        maxBudget += boost;
        // The group for difficulty2 has five entries only when it is 4, matching the layout of
        // unlocked.
        int maxDone = difficulty2 == 4
            ? 5 : 4;
        for (int i = 0; i < maxDone; i++)
        {
            // A newly checked entry that is not yet unlocked becomes unlocked and adds its cost.
            // Every other entry, including one already unlocked, has its checked flag cleared.
            if (checked[i] && checked[i] != unlocked[(difficulty2 << 2) +
                    i])
            {
                unlocked[(difficulty2 << 2) +
                    i] = true;
                achievementCount++;
                maxBudget += costs[difficulty2];
            } else checked[i] = false;
        }
        // Caps the budget at 99999 after both the streak boost and the costs are added.
        if (maxBudget > 99999)
        {
            maxBudget = 99999;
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
        // While editing, the counters and states are updated but the screen stays as it is.
        if (editing)
        {
            return;
        }
        // achievementCount is only ever incremented in this method.
        if (achievementCount > 0)
        {
            switchScreen(21, true);
            playSound(8200, 1);
        } else {
            setNextScreen(45);
        }
    }

    private static int contentHeight()
    {
        // Gives the height left between the header band (6 + sprites[1].sizes[4]) and the footer
        // band (sprites[2].sizes[0] + sprites[1].sizes[5] - 2). Without a sidebar, the heights of
        // sprites[7] and sprites[5] are also taken off. For example, 208 - 26 - 24 gives 158.
        int contentH = !hasSidebar
            ? 208 - (6 + sprites[1].sizes[4] +
                sprites[7].sizes[0] + sprites[5].sizes[1]) -
                (sprites[2].sizes[0] +
                sprites[1].sizes[5] - 2)
            : 208 - (6 + sprites[1].sizes[4]) -
                (sprites[2].sizes[0] +
                sprites[1].sizes[5] - 2);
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
                    if (!hasSidebar)
                    {
                        if (sprites[5] != null)
                        {
                            sprites[5].drawFrame(g, 0, 88, 6 + sprites[1].sizes[4]
                                + sprites[7].sizes[0], 0);
                        }
                        paintFrame(g);
                        g.setClip(0, 0, 176, 208);
                        if (sprites[7] != null)
                        {
                            sprites[7].drawFrame(g, 0, 88, 6 + sprites[1].sizes[4], 0);
                            break;
                        }
                    }
                    else
                    {
                        paintBackdrop(g);
                        paintOverlay(g);
                        paintFrame(g);
                        return;
                    }
                    break;
                case 1:
                    if (!hasSidebar)
                    {
                        if (sprites[5] != null)
                        {
                            sprites[5].drawFrame(g, 0, 88, 6 + sprites[1].sizes[4]
                                + sprites[7].sizes[0], 0);
                        }
                        paintFrame(g);
                        return;
                    }
                    paintBackdrop(g);
                    paintOverlay(g);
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
                    paintBackdrop(g);
                    paintScrollBar(g);
                    paintOverlay(g);
                    return;
                case 8:
                    drawHud(g, false);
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
        cursorY += itemCount2 / 2;
        g.setClip(0, 0, 176, 208);
        // The arrows sit at the inner left and inner right edges of the frame, 5 pixels plus the
        // side margins.
        int leftCol = 5 + sprites[1].margins[6];
        int rightCol = 176 - (5 + sprites[1].margins[7]);
        sprites[2].drawFrame(g, 3, leftCol, cursorY, 0);
        sprites[2].drawFrame(g, 4, rightCol, cursorY, 0);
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
                if (ballX >= itemCount)
                {
                    break;
                }
                x = 5 + sprites[1].margins[6] + (176 - (5 + sprites[1].margins[6]) - (5 +
                    sprites[1].margins[7])) / 2;
                int upY = footerY;
                // Neither arrow is shown at the ends of the list: the up arrow needs cursorIndex
                // above 1, and the down arrow needs it below itemCount.
                if (cursorIndex > 1)
                {
                    sprites[2].drawFrame(g, 5, x, upY, 0);
                }
                int downY = frameCounter + sprites[2].sizes[6];
                if (cursorIndex < itemCount)
                {
                    sprites[2].drawFrame(g, 6, x, downY, 0);
                }
                break;
            case 1:
                if (currentLayout == levelRoutes[7])
                {
                    x = 5 + sprites[1].margins[6] + (176 - (5 + sprites[1].margins[6]) - (5 +
                        sprites[1].margins[7])) / 2;
                    // upY and downY share the scope of the switch block, so case 1 can assign them
                    // even though they are declared in case 0.
                    upY = 6 + sprites[1].sizes[4] + 2 * itemCount2 +
                        sprites[2].sizes[6];
                    if (bounceCount > 0)
                    {
                        sprites[2].drawFrame(g, 5, x, upY, 0);
                    }
                    downY = 208 - (sprites[2].sizes[0] + sprites[1].sizes[5] - 2);
                    if (bounceCount < scrollMax)
                    {
                        sprites[2].drawFrame(g, 6, x, downY, 0);
                    }
                    break;
                }
                // Line scrolling is used here: arrows appear only if the total line count exceeds
                // the visible lines, and depend on whether cursorRow can still move.
                if (enemySpawn > itemHeight)
                {
                    x = 5 + sprites[1].margins[6] + (176 - (5 + sprites[1].margins[6]) - (5 +
                        sprites[1].margins[7])) / 2;
                    upY = 6 + sprites[1].sizes[4] + 2 * itemCount2 +
                        sprites[2].sizes[6];
                    if (cursorRow > 0)
                    {
                        sprites[2].drawFrame(g, 5, x, upY, 0);
                    }
                    downY = 208 - (sprites[2].sizes[0] + sprites[1].sizes[5] - 2);
                    if (cursorRow < enemySpawn -
                            itemHeight)
                    {
                        sprites[2].drawFrame(g, 6, x, downY, 0);
                    }
                }
                break;
        }
    }

    private static void buildRowMap(int startIndex, int lineWidth)
    {
        // lengths is the same array as routeLengths, so slot 0 is replaced by startIndex before
        // the lines are counted.
        routeLengths[0] = startIndex;
        int lengths[] = routeLengths;
        // The text sequence chosen here is the one countLines measures with, so it must be
        // selected before counting.
        if (getScreenKind(currentScreen) == 3)
        {
            selectSequenceWithDefault(0);
        } else {
            selectSequenceWithDefault(1);
        }
        if (currentLayout != levelRoutes[7])
        {
            cursorRow = 0;
            enemySpawn = 0;
            for (int i = 0; i < lengths.length; i++)
            {
                int lines;
                // A page that wraps to zero lines still takes one row, so every page keeps a
                // place. For example, pages with 3 lines and 0 lines fill rows 0 to 3, and
                // enemySpawn becomes 4.
                if ((lines = countLines(lengths[i],
                                lineWidth)) == 0)
                {
                    lines = 1;
                }
                for (int j = 0; j < lines; j++)
                {
                    routeTable[enemySpawn + j][0] = lengths[i];
                    routeTable[enemySpawn + j][1] = j;
                }
                enemySpawn += lines;
            }
        } else {
            // The available height is rounded down to a whole number of cellScale lines; for
            // example, 150 with cellScale 12 gives 144.
            int bw = (208 - (6 + sprites[1].sizes[4] + 2 * itemCount2) -
                (sprites[2].sizes[0] + sprites[1].sizes[5] - 2)) /
                cellScale * cellScale;
            buildLayout(drawBuffer, sprites[4], 176 - (5 +
                sprites[1].margins[6]) - (5 + sprites[1].margins[7]), bw);
            // If scrollMax is positive after the first build, the layout is built again with room
            // taken off for the two arrows.
            if (scrollMax > 0)
            {
                buildLayout(drawBuffer, sprites[4], 176 - (5 +
                    sprites[1].margins[6]) - (5 + sprites[1].margins[7]), (bw - 2 * sprites[2].sizes[6]) /
                    cellScale * cellScale);
            }
            return;
        }
        // Kind 3 shows every line, with no limit on height.
        if (getScreenKind(currentScreen) == 3)
        {
            itemHeight = enemySpawn;
            return;
        }
        explosionCount = (208 - (6 + sprites[1].sizes[4] + 2 * itemCount2) -
            (sprites[2].sizes[0] + sprites[1].sizes[5] - 2)) /
            cellScale;
        // When the lines overflow, the fit is worked out again without the space for two arrows,
        // so fewer lines are shown.
        if (enemySpawn > explosionCount)
        {
            explosionCount = (208 - (6 + sprites[1].sizes[4] + 2 * itemCount2) -
                (sprites[2].sizes[0] + sprites[1].sizes[5] - 2) - 2 *
                sprites[2].sizes[6]) / cellScale;
        }
        itemHeight = (enemySpawn > explosionCount)
            ? explosionCount
            : enemySpawn;
    }

    private static void paintRow(Graphics g, int x, int y, int lineStart, int maxLines)
    {
        g.setClip(0, 0, 176, 208);
        if (routeTable[cursorRow][0] != -100)
        {
            // Draws at most maxLines * cellScale pixels, starting at line routeTable[cursorRow][1]
            // of that row's page, with bulletCount as the anchor.
            drawPageWrapped(g, routeTable[cursorRow][0], x, y,
                lineStart, maxLines * cellScale, routeTable[cursorRow][1],
                bulletCount);
        }
    }

    private static void paintList(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        int x = 5 + sprites[1].margins[6];
        int y = 6 + sprites[1].sizes[4] + itemCount2;
        selectSequenceWithDefault(0);
        audioPlayer.setMode(1);
        // The title page lastLength is drawn centred at x 88 in sequence 0 with mode 1. Sequence 1
        // and mode 0 are then restored for the body text.
        drawPageText(g, lastLength, 88, y, 3);
        selectSequenceWithDefault(1);
        audioPlayer.setMode(0);
        // p is the top of the body: the bottom of the header plus two text heights.
        int p = 6 + sprites[1].sizes[4] + 2 * itemCount2;
        int startY;
        if (currentLayout != levelRoutes[7])
        {
            int listHeight = itemHeight * rowHeight;
            int yy = p;
            if (currentLayout == levelRoutes[7])
            {
                if (scrollMax > 0)
                {
                    yy += sprites[2].sizes[6];
                }
            } else {
                if (enemySpawn > itemHeight)
                {
                    yy += sprites[2].sizes[6];
                }
            }
            // Centres the visible lines in the space left, shifting them down one arrow height
            // when they overflow. For example, 144 of space and a list 120 high gives an extra 12.
            yy += (((enemySpawn > itemHeight)
                ? (208 - (6 + sprites[1].sizes[4] + 2 * itemCount2) - (sprites[2].sizes[0] +
                    sprites[1].sizes[5] - 2) - 2 * sprites[2].sizes[6])
                : (208 - (6 + sprites[1].sizes[4] + 2 * itemCount2) - (sprites[2].sizes[0] +
                    sprites[1].sizes[5] - 2))) - listHeight) / 2;
            startY = yy;
        } else {
            int dh = 208 - (6 + sprites[1].sizes[4] + 2 * itemCount2) - (sprites[2].sizes[0] +
                sprites[1].sizes[5] - 2);
            if (scrollMax > 0)
            {
                dh -= 2 * sprites[2].sizes[6];
                p += sprites[2].sizes[6];
            }
            // Layout 7 centres its bounceVel-high viewport inside the space left after the arrows.
            startY = p + (dh - bounceVel) / 2;
        }
        if (currentLayout == levelRoutes[7])
        {
            int x2 = 5 + sprites[1].margins[6];
            int nTop = bounceCount;
            int startY2 = startY;
            int x1 = x2;
            Graphics gg = g;
            int i = 0;
            // Skips entries whose y is above the scroll position, then draws entries until one
            // lies bounceVel or more below it.
            for (; i < iconIndex; i++)
            {
                if (entryRight[i] < nTop)
                {
                    continue;
                }
                break;
            }
            short entry[] = null;
            int lastImage = -1;
            for (; i < iconIndex; i++)
            {
                if (entryLeft[i] - nTop >= bounceVel)
                {
                    break;
                }
                // Each entry is clipped to the viewport so partly visible entries are cut at its
                // edges.
                gg.setClip(x1, startY2, bounceY, bounceVel);
                if (entryPrevIndex[i] == -1)
                {
                    iconSheet.drawFrame(gg, entryIndex[i], x1 + entryFlags[i],
                        startY2 + entryRight[i] - nTop, 0);
                } else {
                    // Page data is fetched again only when the page id changes between consecutive
                    // text entries.
                    if (lastImage != entryImage[i])
                    {
                        entry = getPageData(lastImage = entryImage[i]);
                    }
                    drawTextLines(gg, entry, x1 + entryFlags[i],
                        startY2 + entryRight[i] - nTop, entryPrevIndex[i],
                        entryIndex[i], 36);
                }
            }
        } else {
            paintRow(g, x, startY, 176 - (5 + sprites[1].margins[6]) - (5 +
                sprites[1].margins[7]), itemHeight);
        }
    }

    private static void paintFooter(Graphics g, int d, int id)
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
        // Gives x = 0 for d = 0, 87 for d = 1 and 175 for d = 2. Only d = 0 uses frame 1, or frame
        // 7 on kinds 4 and 5; other values use frame 0.
        int x = d * 175 >> 1;
        if (sprites[2] != null)
        {
            int fno = 0;
            if (d == 0)
            {
                if (getScreenKind(currentScreen) ==
                    4 || getScreenKind(currentScreen) == 5)
                {
                    fno = 7;
                } else {
                    fno = 1;
                }
            }
            sprites[2].drawFrame(g, fno, x, 208, 0);
        }
    }

    private static void paintItems(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        selectSequenceWithDefault(0);
        // Layouts with three elements or fewer have no listable entries.
        if (levelRoutes[currentScreen].length <= 3)
        {
            return;
        }
        // bulletCount is the anchor value (4 is LEFT and 1 is HCENTER in MIDP Graphics), so the x
        // used by the entries is the inner left edge or the inner centre.
        if (bulletCount == 4)
        {
            bulletTimer = 5 + sprites[1].margins[6];
        } else if (bulletCount == 1)
        {
            bulletTimer = 5 + sprites[1].margins[6] +
                (176 - (5 + sprites[1].margins[6]) - (5 + sprites[1].margins[7]) >>
                1);
        }
        int id = currentLayout[0];
        // Height of a full window of rows with the last gap removed; for example, 5 * (12 + 4) - 4
        // gives 76.
        int totalH = ballX * (itemCount2 + 4) - 4;
        int totalHeight = contentHeight();
        int vy;
        if (!hasSidebar)
        {
            // id 77 means no header page, so comboTimer is zeroed below and the list starts right
            // under the top decoration.
            if (id != 77)
            {
                vy = 6 + sprites[1].sizes[4] + sprites[7].sizes[0] + sprites[5].sizes[1]
                    - sprites[5].sizes[1];
            } else {
                vy = 6 + sprites[1].sizes[4] + sprites[7].sizes[0] + sprites[5].sizes[1];
            }
        } else {
            vy = 6 + sprites[1].sizes[4];
        }
        currentStart = vy;
        if (id != 77)
        {
            if (!hasSidebar)
            {
                // Inside this branch id is never 77, so the arrow allowance is always 2 * (arrow
                // height + 1) when the list scrolls. Halving availHalf again places the header
                // text a quarter of the free space down.
                int availHalf = (totalHeight + sprites[5].sizes[1] -
                    (itemCount > ballY
                        ? (id == 77 && (id != 77 || !hasSidebar)
                            ? (sprites[2].sizes[6] + 1)
                            : 2 * (sprites[2].sizes[6] + 1))
                        : 0) - totalH - comboTimer) / 2;
                currentStart += availHalf / 2;
            } else {
                int availHalf = (totalHeight -
                    (itemCount > ballY
                        ? (id == 77 && (id != 77 || !hasSidebar)
                            ? (sprites[2].sizes[6] + 1)
                            : 2 * (sprites[2].sizes[6] + 1))
                        : 0) - totalH - comboTimer) / 2;
                currentStart += availHalf / 2;
            }
        } else {
            comboTimer = 0;
        }
        if (id != 77)
        {
            selectSequenceWithDefault(0);
            audioPlayer.setMode(0);
            // Anchor 17 is TOP | HCENTER in MIDP Graphics.
            drawPageWrapped(g, id, 5 + sprites[1].margins[6],
                currentStart, 176 - (5 + sprites[1].margins[6]) - (5 +
                sprites[1].margins[7]), 208, 0, 17);
        }
        int y;
        if (!hasSidebar)
        {
            // Centres the list in what is left below the header text. footerY just above it
            // becomes the up arrow position.
            y = currentStart + comboTimer +
                (totalHeight + (id != 77
                    ? sprites[5].sizes[1]
                    : (short) 0) -
                    (itemCount > ballY && id == 77
                        ? sprites[2].sizes[6]
                        : (short) 0) -
                    totalH -
                    (currentStart - vy) - comboTimer) / 2;
        } else {
            y = currentStart + comboTimer +
                (totalHeight - totalH - (currentStart - vy) -
                comboTimer) / 2;
        }
        footerY = y - 1;
        ballDx = 1;
        if (itemCount > ballY)
        {
            // buffer keeps the listed indices up to and including the cursor, newest first, so
            // buffer[k] is k entries before the cursor.
            int above = ballY >> 1;
            int buffer[] = new int[ballY];
            int belowCount = 0;
            int aboveCount = 0;
            for (int i = firstVisible; i < currentLayout.length -
                    2; i++)
            {
                // entries flagged with 0x1000 are not listed
                if ((currentLayout[i] & 0x1000) ==
                        0)
                {
                    if (i <= cursorIndex)
                    {
                        belowCount++;
                        for (int j = buffer.length -
                                1; j > 0; j--)
                        {
                            buffer[j] = buffer[j - 1];
                        }
                        buffer[0] = i;
                    } else {
                        aboveCount++;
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
            // ballY 5 and one entry after the cursor, it starts at buffer[3].
            if (aboveCount >= ballY - above -
                    1)
            {
                if (belowCount > above)
                {
                    ballDx = buffer[above];
                } else {
                    ballDx = buffer[belowCount - 1];
                }
            } else {
                ballDx = buffer[ballY - aboveCount -
                    1];
            }
        } else {
            ballDx = firstVisible;
        }
        byte count = 0;
        for (int i = ballDx; i < currentLayout.length -
                2 && count < ballY; i++)
        {
            if ((currentLayout[i] & 0x1000) ==
                    0)
            {
                count++;
                int offsetX = bulletTimer;
                // Only the entry at cursorIndex is drawn in mode 1, which is the highlight.
                if (i == cursorIndex)
                {
                    audioPlayer.setMode(1);
                } else {
                    audioPlayer.setMode(0);
                }
                // Entries 25 and 26 draw a label, ": " and a value, with side arrows when
                // selected. Entry 26 shows page 46 or 47 depending on autoPlay.
                if (currentLayout[i] == 25)
                {
                    drawText(g, getPageText(currentLayout[i]) + ": " +
                        getPageText(ballDy), offsetX, y,
                        bulletCount);
                    if (i == cursorIndex)
                    {
                        paintCursorArrows(g, y);
                    }
                } else if (currentLayout[i] == 26)
                {
                    drawText(g, getPageText(currentLayout[i]) + ": " +
                        getPageText(autoPlay ? 46 : 47), offsetX, y,
                        bulletCount);
                    if (i == cursorIndex)
                    {
                        paintCursorArrows(g, y);
                    }
                } else if (currentScreen == 0 && currentLayout[i] == 77)
                {
                    drawTextBlock(g, indexPages[levelGroupIndices[i - 1]], offsetX, y,
                        bulletCount);
                } else {
                    drawPageText(g, currentLayout[i], offsetX, y,
                        bulletCount);
                }
                y += itemCount2 + 4;
            }
        }
        // Takes back the last row gap and adds one pixel, giving the y that paintPageArrows uses
        // for the down arrow.
        y -= 4;
        y++;
        frameCounter = y;
    }

    private static void paintFrame(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // Fills the header band, both side strips and the footer band with one solid colour before
        // the border tiles are drawn over them.
        int c = 868207;
        g.setColor(c);
        g.fillRect(0, 0, 176, 6 + sprites[1].sizes[4]);
        g.fillRect(0, 6 + sprites[1].sizes[4], 5 + sprites[1].margins[6], 208 - (sprites[2].sizes[0] +
            sprites[1].sizes[5] - 2));
        g.fillRect(176 - (5 + sprites[1].margins[7]), 6 +
            sprites[1].sizes[4], 5 + sprites[1].margins[7], 208 - (sprites[2].sizes[0] +
            sprites[1].sizes[5] - 2));
        fillBand(g, c, 0, 208 - (sprites[2].sizes[0] + sprites[1].sizes[5] - 2),
            sprites[2].sizes[0] + sprites[1].sizes[5] - 2);
        Animation bg = sprites[1];
        // The margin terms cancel, so startX is 5 and startY is 6.
        int startX = 5 + sprites[1].margins[6] - sprites[1].margins[6];
        int endX = 176 - (5 + sprites[1].margins[7]);
        int startY = 6 + sprites[1].sizes[4] - sprites[1].sizes[4];
        int endY = 208 - (sprites[2].sizes[0] + sprites[1].sizes[5] - 2);
        // Each edge is tiled under its own clip, so the last tile cannot run past the opposite
        // corner. Anchor 20 is TOP | LEFT.
        g.setClip(startX +
            sprites[1].margins[0], startY, endX - (startX +
            sprites[1].margins[0]), sprites[1].sizes[4]);
        // Tiles frame 4 along the top edge, stepping by margins[4], starting margins[0] to the
        // right of startX.
        for (int x = startX + sprites[1].margins[0];
                x < endX; x += sprites[1].margins[4])
        {
            bg.drawFrame(g, 4, x, startY, 20);
        }
        g.setClip(startX + sprites[1].margins[2],
            endY, endX - (startX + sprites[1].margins[2]),
            sprites[1].sizes[5]);
        // Tiles frame 5 along the bottom edge at endY, stepping by margins[5].
        for (int x = startX + sprites[1].margins[2];
                x < endX; x += sprites[1].margins[5])
        {
            bg.drawFrame(g, 5, x, endY, 20);
        }
        g.setClip(startX, startY + sprites[1].sizes[0],
            sprites[1].margins[6], endY - (startY +
            sprites[1].sizes[0]));
        // Tiles frames 6 and 7 down the left and right edges, stepping by sizes[6] and sizes[7].
        for (int y = startY + sprites[1].sizes[0]; y <
            endY; y += sprites[1].sizes[6])
        {
            bg.drawFrame(g, 6, startX, y, 20);
        }
        g.setClip(endX, startY + sprites[1].sizes[1],
            sprites[1].margins[7], endY - (startY +
            sprites[1].sizes[0]));
        for (int y = startY + sprites[1].sizes[1]; y <
            endY; y += sprites[1].sizes[7])
        {
            bg.drawFrame(g, 7, endX, y, 20);
        }
        // Corners are drawn last, with the full clip, so they cover the ends of the edge tiles.
        g.setClip(0, 0, 176, 208);
        bg.drawFrame(g, 0, startX, startY, 20);
        bg.drawFrame(g, 2, startX, endY, 20);
        bg.drawFrame(g, 1, endX, startY, 20);
        bg.drawFrame(g, 3, endX, endY, 20);
    }
}
