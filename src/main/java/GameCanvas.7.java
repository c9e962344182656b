/*
 * Draws the game's modal boxes on a fixed 176x208 screen: a summary box listing bonus rows with
 * prices, and a popup in one of three layouts chosen by popupTypeFlags. Every box is centered,
 * framed by drawFramedBox from pieces of sprites[1], and filled with page texts whose line counts
 * set the box size. The popup's size is worked out once, stored in activePopup and reused on later
 * calls, while the summary is measured again on every call. Measuring a text and drawing it are
 * each preceded by the same setCurrentFont or setActiveAnimationSequence call, so both use one
 * state. drawTiledImage separately fills a rectangle from a cached one-color pixel buffer.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] PAGE_OFFSETS = {0, 11};
    private static int[] LEVEL_WORLD_LIMITS = {0, 6, 7, 12, 31};
    private static int[] LEVEL_END_FRAMES = {0, 6, 7, 12, 13, 14, 15, 16, 17, 18,
            19, 20, 21, 22, 23, 25, 26, 27, 28, 28, 31};
    private static String loadedName;
    private static String pendingName;
    private static int[] loadTable;
    private static InputStream resourceStream;
    private static boolean streamOpen;
    private static boolean resourcesReady;
    private static String statusText;
    private static String titleText;
    /**
     * Horizontal gap between the two option columns when the third popup layout sets its minimum
     * width.
     */
    private static byte buttonGap;
    private static short[] textIndices;
    private static AnimationSequence animationSequence;
    private static byte[][][] resourceBytes;
    private static short[][][] resourceShorts;
    private static int[][] resourceInts;
    private static short[][] textTable;
    /**
     * Sprite sets by fixed slot: 1 holds the frame corner and edge pieces, 19 the summary row
     * icons, 30 the popup icons.
     */
    public static Animation[] sprites;
    /**
     * Line height used for texts measured after setCurrentFont(0), such as the summary and popup
     * titles.
     */
    private static int BUTTON_WIDTH_2;
    /**
     * Line height used for texts measured after setActiveAnimationSequence(2, 1), such as message
     * 73 and the popup body texts.
     */
    private static int BUTTON_WIDTH;
    /**
     * Row count used to split the summary box's free height into equal gaps.
     */
    private static byte achievementCount;
    /**
     * Cached popup layout; while it is non-null, drawPopupMenu skips sizing and only draws, so a
     * new popup type is sized only once this is null again.
     */
    private static Popup activePopup;
    /**
     * Value 4 adds a fifth summary row; the value also picks a block of four entries in
     * bonusTable2 and one price in costs.
     */
    private static int difficulty;
    private static int[] costs;
    private static int[] bonusTable2;
    /**
     * Read in order 0, 1, 2; the first true entry picks the popup layout and its title.
     */
    private static boolean[] popupTypeFlags;
    /**
     * One flag per summary row; only checked rows are drawn, but every row counts toward the box
     * width.
     */
    private static boolean[] checked;

    /**
     * Sizes a centered box to fit the widest bonus line and the texts, then draws an icon, a bonus
     * line and a price line for each checked row, with message 73 at the bottom.
     */
    private static void drawSummary(Graphics graphics) {
        setActiveAnimationSequence(2, 1);
        int titleWidth = 0;
        Animation constantsAnim = sprites[19];
        // Measures every row, checked or not, so the box width does not depend on which rows are
        // picked.
        for (int s = 0; s < (difficulty == 4 ? 5 : 4); s++) {
            String constantsBonusName;
            switch (s) {
                case 1:
                    // Each row reads bonusTable2 at difficulty * 4 + row; for difficulty 2 and row
                    // 3 that is entry 11.
                    constantsBonusName = getPageSubstring(55) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(58);
                    break;
                case 2:
                    constantsBonusName = getPageSubstring(56) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(59);
                    break;
                case 3:
                    constantsBonusName = getPageSubstring(57) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(60);
                    break;
                default:
                    constantsBonusName = getPageSubstring(54) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(58);
                    break;
            }
            int totalWidth = measureText(constantsBonusName);
            if (totalWidth > titleWidth) {
                titleWidth = totalWidth;
            }
        }
        // Width is the largest of 132, message 73 plus both frame corners, and the widest line
        // plus three icon widths and both corners.
        int minWidth = 132 >= measurePage(73) + 2 * sprites[1].widths[8] ? 132 : measurePage(73) + 2 * sprites[1].widths[8];
        int totalWidth = minWidth >= 3 * constantsAnim.widths[0] + titleWidth + 2 * sprites[1].widths[8] ? minWidth : 3 * constantsAnim.widths[0] + titleWidth + 2 * sprites[1].widths[8];
        // Rounding up to an even width lets (176 - width) / 2 center the box exactly, e.g. 141
        // becomes 142 and BOX_X is 17; the cap then keeps the corner pieces on screen.
        if (totalWidth % 2 != 0) totalWidth++;
        if (totalWidth > 176 - 2 * sprites[1].widths[8])
            totalWidth = 176 - 2 * sprites[1].widths[8];
        final int BOX_WIDTH = totalWidth;
        final int BOX_X = (176 - BOX_WIDTH) / 2;
        int r = 0;
        for (int c = 0; c < (difficulty == 4 ? 5 : 4); c++) {
            if (checked[c]) r++;
        }
        // Two line heights per checked row plus two more; with two checked rows this reserves six
        // lines.
        int rowSpacing = 2 * (r + 1);
        setCurrentFont(0);
        int titleHeight = countLines(74, BOX_WIDTH) * BUTTON_WIDTH_2;
        setActiveAnimationSequence(2, 1);
        int msgHeight = countLines(73, BOX_WIDTH) * BUTTON_WIDTH;
        // Height is at least 156, grows to fit title, message and rows, and is capped so the top
        // and bottom edge pieces stay inside 208.
        int totalHeight = 156 >= titleHeight + msgHeight + rowSpacing * BUTTON_WIDTH + 2 * sprites[1].heights[10] ? 156 : titleHeight + msgHeight + rowSpacing * BUTTON_WIDTH + 2 * sprites[1].heights[10];
        if (totalHeight > 208 - 2 * sprites[1].heights[10])
            totalHeight = 208 - 2 * sprites[1].heights[10];
        final int BOX_HEIGHT = totalHeight;
        final int BOX_Y = (208 - BOX_HEIGHT) / 2;
        drawFramedBox(graphics, BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT);
        // drawFramedBox leaves the clip on its last edge strip, so the full screen clip is
        // restored before the texts.
        graphics.setClip(0, 0, 176, 208);
        setCurrentFont(0);
        animationSequence.reset(0);
        drawPageWrapped(graphics, 74, BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT, 0, 17);
        // Splits the height left under the title into achievementCount + 1 equal gaps, one above
        // each row and one below the last.
        final int SPACE = (BOX_HEIGHT - achievementCount * constantsAnim.heights[0] - titleHeight) / (achievementCount + 1);
        int statusY = BOX_Y + titleHeight + SPACE;
        setActiveAnimationSequence(2, 1);
        // Centers the icon column plus the widest line inside the box, but never closer than half
        // an icon width to the screen's left edge.
        int statusX = BOX_X + (BOX_WIDTH - 2 * constantsAnim.widths[0] - titleWidth) / 2;
        if (statusX < constantsAnim.widths[0] / 2) statusX = constantsAnim.widths[0] / 2;
        int statusMessageX = statusX + 2 * constantsAnim.widths[0];
        for (int s = 0; s < (difficulty == 4 ? 5 : 4); s++) {
            if (!checked[s]) continue;
            String line;
            switch (s) {
                case 1:
                    line = getPageSubstring(55) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(58);
                    break;
                case 2:
                    line = getPageSubstring(56) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(59);
                    break;
                case 3:
                    line = getPageSubstring(57) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(60);
                    break;
                default:
                    line = getPageSubstring(54) + " " + bonusTable2[(difficulty << 2) + s] + " " + getPageSubstring(58);
                    break;
            }
            constantsAnim.drawFrame(graphics, s, statusX, statusY, 0);
            drawText(graphics, line, statusMessageX, statusY + 3, 36);
            // The price comes from costs[difficulty], so it is the same on every row.
            drawText(graphics, getPageSubstring(72) + " " + costs[difficulty] + "$", statusMessageX, statusY, 20);
            statusY += constantsAnim.heights[0] + SPACE;
        }
        // A message of more than one line is wrapped into the bottom msgHeight of the box; a
        // single line is drawn at x 88, the screen's horizontal center, just above the box bottom.
        if (msgHeight > BUTTON_WIDTH) {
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
        final int REF_X = x + w;
        final int REF_Y = y + h;
        // Solid fill color for the box interior.
        graphics.setColor(3831902);
        graphics.fillRect(x, y, w, h);
        final Animation ANIM = sprites[1];
        ANIM.drawFrame(graphics, 8, x, y, 0);
        ANIM.drawFrame(graphics, 9, REF_X, y, 0);
        ANIM.drawFrame(graphics, 13, x, REF_Y, 0);
        ANIM.drawFrame(graphics, 14, REF_X, REF_Y, 0);
        // The top strip lies just above y, one frame-10 height tall; this loop and the next step
        // along x.
        graphics.setClip(x, y - ANIM.heights[10], w, ANIM.heights[10]);
        for (int yaux = x; yaux < REF_X; yaux += ANIM.widths[10]) {
            ANIM.drawFrame(graphics, 10, yaux, y, 0);
        }
        graphics.setClip(x, REF_Y, w, ANIM.heights[15]);
        for (int yaux = x; yaux < REF_X; yaux += ANIM.widths[15]) {
            ANIM.drawFrame(graphics, 15, yaux, REF_Y, 0);
        }
        // The left strip lies just left of x and the right one starts at x + w; the clip stays set
        // to the right strip on return.
        graphics.setClip(x - ANIM.widths[11], y, ANIM.widths[11], h);
        for (int yaux = y; yaux < REF_Y; yaux += ANIM.heights[11]) {
            ANIM.drawFrame(graphics, 11, x, yaux, 0);
        }
        graphics.setClip(REF_X, y, ANIM.widths[12], h);
        for (int yaux = y; yaux < REF_Y; yaux += ANIM.heights[12]) {
            ANIM.drawFrame(graphics, 12, REF_X, yaux, 0);
        }
    }

    /**
     * Picks the popup variant, computes and caches its size on the first call, then each call
     * draws the frame, the title at the top, message 73 at the bottom and the variant's content
     * between them.
     */
    private static void drawPopupMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        setActiveAnimationSequence(2, 1);
        int iconType = 0;
        int msgCode = 0;
        // With no flag set, the variant stays 0 and msgCode stays 0.
        if (popupTypeFlags[0]) {
            iconType = 0;
            msgCode = 116;
        } else if (popupTypeFlags[1]) {
            iconType = 1;
            msgCode = 114;
        } else if (popupTypeFlags[2]) {
            iconType = 2;
            msgCode = 123;
        }
        if (activePopup == null) {
            // Layout runs only when no popup is cached; every size below comes from text line
            // counts at candidate widths.
            activePopup = new Popup(sprites[30]);
            activePopup.track = 1;
            Popup p = activePopup;
            int type = msgCode;
            if (p != null) {
                Animation anim = p.animation;
                // Margins are twice the corner piece size so the frame stays on screen; with
                // 6-pixel corners MAX_WIDTH is 164.
                int MARGIN = sprites[1].widths[8] << 1;
                int MARGIN_V = sprites[1].heights[8] << 1;
                int MAX_WIDTH = 176 - MARGIN;
                int MAX_HEIGHT = 208 - MARGIN_V;
                // Starting width is 88 pixels under the maximum; with MAX_WIDTH 164 the loop tries
                // 76, 84, 92 and so on, clamping the last step to 164.
                p.width = MAX_WIDTH - 88;
                setCurrentFont(0);
                // widen the popup until the title fits on one line
                int h;
                for (h = countLines(type, p.width); h != 1 && p.width != MAX_WIDTH; h = countLines(type, p.width)) {
                    p.width += 8;
                    if (p.width > MAX_WIDTH) {
                        p.width = MAX_WIDTH;
                    }
                }
                // The stored line count is reused when drawing, so the title area is lineCount *
                // BUTTON_WIDTH_2 both times.
                p.lineCount = h;
                int headerHeight = p.lineCount * BUTTON_WIDTH_2;
                if (headerHeight == 2) {
                }
                setActiveAnimationSequence(2, p.track);
                int contentHeight = headerHeight;
                // Each case adds the height of its content area and may widen the popup; the sums
                // mirror the areas the drawing code lays out later.
                switch (iconType) {
                    case 0: {
                        int minZone = 3 * BUTTON_WIDTH;
                        // The three terms are FIRST_ZONE, SECOND_ZONE and a third zone of the
                        // first one's size, matching what drawPopupMenuButtons draws.
                        contentHeight = contentHeight + (anim.heights[2] >= minZone ? anim.heights[2] : minZone)
                                + ((BUTTON_WIDTH >= anim.heights[12] ? BUTTON_WIDTH : anim.heights[12]) + 2 * BUTTON_WIDTH)
                                + (anim.heights[2] >= 3 * BUTTON_WIDTH ? anim.heights[2] : 3 * BUTTON_WIDTH);
                        short iconWidth = anim.widths[5];
                        // The text column is the popup width minus an icon column of frame 5's
                        // width and a 5-pixel gap; it must hold text 118 and three key frames with
                        // 1-pixel gaps.
                        int textWidth = p.width - (iconWidth + 5);
                        int minimumWidth = measureWidth(getPageText(118)) + anim.widths[12] + 1 + anim.widths[7] + 1 + anim.widths[11];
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
                        contentHeight += (anim.heights[0] >= anim.heights[1] ? anim.heights[0] : anim.heights[1]) << 1;
                        int minimumWidth = anim.widths[0] + 5 + anim.widths[1];
                        if (p.width < minimumWidth) {
                            p.width = minimumWidth;
                        }
                        break;
                    }
                    case 2: {
                        // The header row width is the same sum that drawStatusLine centers: text
                        // 124, frames 9, 10 and 8, and text 125, with four pixels of gaps.
                        int headerWidth = measureWidth(getPageText(124)) + 1 + anim.widths[9] + anim.widths[10] + 2 + anim.widths[8] + 1
                                + measureWidth(getPageText(125));
                        int descWidth = measureWidth(getPageText(126));
                        int optionWidth = measureWidth(getPageText(128)) >= measureWidth(getPageText(129)) ? measureWidth(getPageText(128)) : measureWidth(getPageText(129));
                        int columnWidth = optionWidth >= anim.widths[4] ? optionWidth : anim.widths[4];
                        int widest = headerWidth >= descWidth ? headerWidth : descWidth;
                        int startWidth = p.width;
                        // Width is the widest of header, description and two option columns with
                        // buttonGap between them, and never below the width the title loop chose.
                        p.width = widest >= (columnWidth << 1) + buttonGap ? widest : (columnWidth << 1) + buttonGap;
                        p.width = p.width >= startWidth ? p.width : startWidth;
                        boolean descTooWide = false;
                        // A description wider than the allowed width is left out of the width, and
                        // one extra body line is reserved for it.
                        if (descWidth > MAX_WIDTH) {
                            descTooWide = true;
                            p.width = headerWidth >= (columnWidth << 1) + buttonGap ? headerWidth : (columnWidth << 1) + buttonGap;
                        }
                        int h2 = contentHeight + ((BUTTON_WIDTH >= anim.widths[8] ? BUTTON_WIDTH : anim.widths[8]) + BUTTON_WIDTH);
                        if (descTooWide) {
                            h2 += BUTTON_WIDTH;
                        }
                        contentHeight = h2 + (anim.heights[4] + BUTTON_WIDTH) + countLines(130, p.width) * BUTTON_WIDTH;
                        break;
                    }
                    default:
                        break;
                }
                // Message 73 is counted one pixel narrower because it is drawn one pixel to the
                // right.
                p.rowCount = countLines(73, p.width - 1);
                p.height = contentHeight + p.rowCount * BUTTON_WIDTH;
                // A popup that is too tall takes the full allowed size and message 73 is counted
                // again at that width; the content gets whatever height remains.
                if (p.height > MAX_HEIGHT) {
                    p.width = MAX_WIDTH;
                    p.height = MAX_HEIGHT;
                    p.rowCount = countLines(73, p.width);
                }
            }
        }
        // Subtraction binds tighter than the shift, so this is (176 - width) / 2; a width of 120
        // gives x 28.
        final int POP_UP_POSITION_X = 176 - activePopup.width >> 1;
        final int POP_UP_POSITION_Y = 208 - activePopup.height >> 1;
        drawFramedBox(graphics, POP_UP_POSITION_X, POP_UP_POSITION_Y, activePopup.width, activePopup.height);
        graphics.setClip(0, 0, 176, 208);
        setCurrentFont(0);
        animationSequence.reset(0);
        int titleHeight = activePopup.lineCount * BUTTON_WIDTH_2;
        drawPageWrapped(graphics, msgCode, POP_UP_POSITION_X, POP_UP_POSITION_Y, activePopup.width, titleHeight, 0, 1);
        setActiveAnimationSequence(2, 1);
        int footerHeight = activePopup.rowCount * BUTTON_WIDTH;
        drawPageWrapped(graphics, 73, POP_UP_POSITION_X + 1, POP_UP_POSITION_Y + activePopup.height - footerHeight, activePopup.width, footerHeight, 0, 3);
        // Stored x and y mark the top-left of the content area just under the title.
        activePopup.x = POP_UP_POSITION_X;
        activePopup.y = POP_UP_POSITION_Y + titleHeight;
        // Content height between title and footer; for variant 0 it equals the three zones summed
        // during layout.
        int h = activePopup.height - footerHeight - titleHeight;
        switch (iconType) {
            case 0:
                drawPopupMenuButtons(graphics, activePopup.width, h, activePopup.x, activePopup.y);
                return;
            case 1: {
                int width = activePopup.width;
                int x = activePopup.x;
                int y = activePopup.y;
                graphics.setClip(0, 0, 176, 208);
                setActiveAnimationSequence(2, 1);
                Animation anim = sprites[30];
                int iconsWidth = anim.widths[0] + 5 + anim.widths[1];
                short iconHeight = anim.heights[1];
                int blockHeight = iconHeight + countLines(115, width) * BUTTON_WIDTH;
                int offsetY = 0;
                // The spare height is halved to center the block and raised one pixel; when the
                // block fills h, offsetY stays 0. With h 60 and a block of 40 the offset is 9.
                if (blockHeight < h && (offsetY = h - blockHeight >> 1) > 0) {
                    offsetY--;
                }
                int iconX = x + (width - iconsWidth >> 1);
                // Shifting frame 0 down by the height difference lines its bottom up with frame
                // 1's.
                anim.drawFrame(graphics, 0, iconX, y + offsetY + (iconHeight - anim.heights[0]), 0);
                int secondIconX = iconX + (anim.widths[0] + 5);
                int iconY = y + offsetY;
                anim.drawFrame(graphics, 1, secondIconX, iconY, 0);
                drawPageWrapped(graphics, 115, x, iconY + iconHeight, width, h - iconHeight, 0, 17);
                return;
            }
            case 2:
                drawStatusLine(graphics, activePopup.width, activePopup.x, activePopup.y);
                break;
            default:
                break;
        }
    }

    /**
     * Splits the content height into three zones, each with an icon centered in the left column
     * and text beside it: text 117, then the key row with texts 118, 120 and 121, then text 122.
     */
    private static void drawPopupMenuButtons(Graphics g, int w, int h, int x, int y) {
        g.setClip(0, 0, 176, 208);
        final Animation ANIM = sprites[30];
        final int X_COOR_SMALL = ANIM.widths[5];
        final int TEXT_X = x + X_COOR_SMALL + 5;
        final int TEXT_WIDTH = w - (X_COOR_SMALL + 5);
        setActiveAnimationSequence(2, 1);
        int r = 3 * BUTTON_WIDTH;
        final int FIRST_ZONE = ANIM.heights[2] >= r ? ANIM.heights[2] : r;
        final int SECOND_ZONE = (ANIM.heights[12] >= BUTTON_WIDTH ? ANIM.heights[12] : BUTTON_WIDTH) + 2 * BUTTON_WIDTH;
        // The third zone takes the remaining height, which matches the third term sized in
        // drawPopupMenu.
        final int THIRD_ZONE = h - FIRST_ZONE - SECOND_ZONE;
        ANIM.drawFrame(g, 6, x + (X_COOR_SMALL - ANIM.widths[6] >> 1), y + (FIRST_ZONE - ANIM.heights[6] >> 1), 0);
        ANIM.drawFrame(g, 2, x + (X_COOR_SMALL - ANIM.widths[2] >> 1), y + FIRST_ZONE + (SECOND_ZONE - ANIM.heights[2] >> 1), 0);
        ANIM.drawFrame(g, 5, x + (X_COOR_SMALL - ANIM.widths[5] >> 1), y + FIRST_ZONE + SECOND_ZONE + (THIRD_ZONE - ANIM.heights[5] >> 1), 0);
        int infoHeight = countLines(117, TEXT_WIDTH) * BUTTON_WIDTH;
        drawPageWrapped(g, 117, TEXT_X, y + (FIRST_ZONE - infoHeight >> 1), TEXT_WIDTH, infoHeight, 0, 6);
        short keyHeight = ANIM.heights[12];
        // The subtracted block equals SECOND_ZONE, so the centering offset is 0 and the row starts
        // at the top of the zone.
        int rowY = y + FIRST_ZONE + (SECOND_ZONE - ((BUTTON_WIDTH >= keyHeight ? BUTTON_WIDTH : keyHeight) + 2 * BUTTON_WIDTH) >> 1);
        drawPageWrapped(g, 118, TEXT_X, rowY, w, keyHeight, 0, 6);
        // Key frames 12, 7 and 11 follow text 118 with 1-pixel gaps; frame 7 is centered on the
        // key height.
        int keyX = TEXT_X + measureWidth(getPageText(118));
        ANIM.drawFrame(g, 12, keyX, rowY, 0);
        keyX += ANIM.widths[12] + 1;
        ANIM.drawFrame(g, 7, keyX, rowY + (keyHeight - ANIM.heights[7] >> 1), 0);
        keyX += ANIM.widths[7] + 1;
        ANIM.drawFrame(g, 11, keyX, rowY, 0);
        keyX += ANIM.widths[11] + 1;
        // the key hint goes beside the keys if it fits, else it is joined with the next text
        if (w - (keyX - x) >= measureWidth(getPageText(120))) {
            drawPageText(g, 120, keyX, rowY, 4);
            drawPageWrapped(g, 121, TEXT_X, rowY + (BUTTON_WIDTH >= keyHeight ? BUTTON_WIDTH : keyHeight), TEXT_WIDTH, 2 * BUTTON_WIDTH, 0, 20);
        } else {
            // The fallback joins both texts with a space and wraps them into two lines below the
            // key row.
            String joined = textToString(getPageText(120)) + " " + textToString(getPageText(121));
            int lineHeight = BUTTON_WIDTH >= keyHeight ? BUTTON_WIDTH : keyHeight;
            drawTextWrapped(g, encodeText(joined), TEXT_X, rowY + lineHeight, TEXT_WIDTH, 2 * BUTTON_WIDTH, 20);
        }
        int hintHeight = countLines(122, TEXT_WIDTH) * BUTTON_WIDTH;
        drawPageWrapped(g, 122, TEXT_X, y + FIRST_ZONE + SECOND_ZONE + (THIRD_ZONE - hintHeight >> 1), TEXT_WIDTH, hintHeight, 0, 20);
    }

    /**
     * Draws the third popup variant from top to bottom: a centered header row of text 124, frames
     * 9, 8 and 10 and text 125, then wrapped text 126, then two columns with icons 3 and 4 over
     * labels 128 and 129, then text 130.
     */
    private static void drawStatusLine(Graphics graphics, int width, int x, int y) {
        graphics.setClip(0, 0, 176, 208);
        Animation anim = sprites[30];
        setActiveAnimationSequence(2, 1);
        final int CENTER_Y_BIG = anim.heights[8];
        final int CENTER_Y_MIDDLE = anim.heights[9];

        // The row is centered with the same width sum used for sizing; the texts and frames 9 and
        // 10 are centered vertically on frame 8's height.
        final int START_X = x + (width - (measureWidth(getPageText(124)) + 1 + anim.widths[9] + anim.widths[10] + 2 + anim.widths[8] + 1 + measureWidth(getPageText(125))) >> 1);
        drawPageText(graphics, 124, START_X, y + (CENTER_Y_BIG - BUTTON_WIDTH >> 1), 0);

        int recentX = START_X + (measureWidth(getPageText(124)) + 1);
        int recentY = y + (CENTER_Y_BIG - CENTER_Y_MIDDLE >> 1);
        anim.drawFrame(graphics, 9, recentX, recentY, 0);

        recentX += anim.widths[9] + 1;
        anim.drawFrame(graphics, 8, recentX, y, 0);
        recentX += anim.widths[8] + 1;
        anim.drawFrame(graphics, 10, recentX, recentY, 0);
        drawPageText(graphics, 125, recentX + (anim.widths[10] + 1), y + (CENTER_Y_BIG - BUTTON_WIDTH >> 1), 0);

        int textY = y + CENTER_Y_BIG;
        int lines = countLines(126, width);
        drawPageWrapped(graphics, 126, x, textY, width, lines * BUTTON_WIDTH, 0, 1);
        textY += lines * BUTTON_WIDTH;

        // Each half of the width holds one icon and its label, both centered in that half; a width
        // of 120 puts the right column's center at x + 90.
        int w128 = measureWidth(getPageText(128));
        int w129 = measureWidth(getPageText(129));
        short leftIconWidth = anim.widths[3];
        short rightIconWidth = anim.widths[4];
        short iconHeight = anim.heights[4];
        int labelY = textY + iconHeight;
        drawPageText(graphics, 128, x + (width / 2 - w128 >> 1), labelY, 0);
        drawPageText(graphics, 129, x + width / 2 + (width / 2 - w129 >> 1), labelY, 0);

        int iconY = labelY - iconHeight;
        anim.drawFrame(graphics, 3, x + (width / 2 - leftIconWidth >> 1), iconY, 0);
        anim.drawFrame(graphics, 4, x + width / 2 + (width / 2 - rightIconWidth >> 1), iconY, 0);

        // Text 130 starts one line height below the bottom of the icon row.
        int footerY = iconY + (iconHeight + BUTTON_WIDTH);
        drawPageWrapped(graphics, 130, x, footerY, width, width - (footerY - y), 0, 1);
    }

    /**
     * Holds 4096 pixels, one tile 64 pixels wide, created on the first call.
     */
    private static int[] tiledImageBuffer;

    /**
     * Color currently held in tiledImageBuffer; the buffer is refilled only when a call asks for a
     * different color.
     */
    private static int tiledImageColor;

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
        int w = width / 64 + 1;
        int h = height / 64 + 1;
        int temp_x = x;
        int actual_width = 64;
        for (int k = 0; k < w; k++) {
            if (x + width < temp_x + actual_width) {
                actual_width = x + width - temp_x;
            }
            int temp_y = y;
            int actual_height = 64;
            for (int j = 0; j < h; j++) {
                if (y + height < temp_y + actual_height) {
                    actual_height = y + height - temp_y;
                }
                // The scan length of 64 matches the buffer's row width, and processAlpha true
                // makes the color's alpha byte apply to the fill.
                graphics.drawRGB(tiledImageBuffer, 0, 64, temp_x, temp_y, actual_width, actual_height, true);
                temp_y += 64;
            }
            temp_x += 64;
        }
    }
}
