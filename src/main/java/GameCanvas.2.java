/*
 * Draws, measures and wraps text stored as arrays of glyph indices, where 0xfffe marks a hard line
 * break and per-glyph tables give each glyph's width, height, offsets and links. Texts come from
 * numbered pack resources read by loadPack. Texts holding 0xffff markers are kept as templates,
 * and getPageData expands them on demand with fragments from loadLabel. Wrapped layouts are kept
 * in five line-break slots keyed by page, width, glyph spacing and lastKey, and nextSlot picks
 * which slot to evict in turn. initCaches must run before any pack or page access, and a pack must
 * be loaded before its pages are read. The record store helpers read and write record 1 of one
 * store, and after a failed write they stop touching the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// This file is one excerpt of the GameCanvas class. It holds the text measuring, line wrapping
// and glyph drawing helpers, the text and line caches, and the record store access.
// Members it uses that are declared in other excerpts are listed here:
//   private static void loadStringTable()
//   private static void releasePlayer()
//   private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException
//   private static short[] loadLabel(int index)
public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] columnOffsets = {0, 11};
    private static int[] levelGroupIndices = new int[]{0, 6, 7, 12, 31};
    private static int[] levelSpriteIndices = new int[]{0, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 28, 31};
    private static String slotTitles;
    private static String menuTitle;
    private static int[] groundHeights;
    private static int chunkLength;
    private static int scrollOffset;
    private static boolean exiting;
    private static char[] charTable;
    private static byte headerFlag;
    private static int keyState;
    private static int menuIndex;
    private static int frameCount;
    /**
     * Glyph tables below are parallel arrays indexed by glyph: cellKinds is the width, cellFrames
     * the height, cellTimes the upward shift from the pen y, and byteBufferA/byteBufferB the
     * unsigned offsets of the glyph inside the sprite image.
     */
    private static int extentX;
    private static byte[] cellKinds;
    private static byte[] cellFrames;
    private static byte[] cellTimes;
    private static byte[] byteBufferA;
    private static byte[] byteBufferB;
    /**
     * -1 for a glyph drawn directly from the sprite image; otherwise an offset into bonusTable,
     * byteBufferC and glyphTrackY, which describe the glyph's two linked parts.
     */
    private static short[] cellLinks;
    private static short[] bonusTable;
    private static byte[] byteBufferC;
    private static byte[] glyphTrackY;
    /**
     * Holds the images glyphs are cut from; drawGlyphRun draws images[index], and setFrame changes
     * the index.
     */
    private static SpriteCache audioPlayer;
    /**
     * Added to the pen y before glyphs are drawn and returned by getLineHeight; BASELINE alignment
     * subtracts it first, so the net shift is zero.
     */
    private static int animType;
    /**
     * Extra spacing added after every glyph. It is also part of each line-break table's key,
     * because wrapped widths depend on it.
     */
    private static int animTarget;
    private static int lastKey = -1;
    private static byte[][][] tileData;
    private static short[][][] pageData;
    private static int[][] pendingLoad;
    private static short[][] loadedPackFlags;
    private static SpriteCache[] bufferC2;
    private static short[][] templateTexts;
    private static short[][] expandedTexts;
    private static short[] templateIds;
    private static short[][] fragments;
    private static int bufferCount = 0;
    /**
     * Texts of the loaded pack indexed by absolute text id; null for texts that became templates.
     */
    private static short[][] packTexts;
    private static byte currentPack;
    // loaded pack number, first text id and text count
    private static short[] loadedPack = new short[3];
    // line break tables: page, width, spacing, key, then pairs of line end and line width
    private static short[][] slots = new short[5][];
    /**
     * Slot evicted next when all five line-break slots are full; advances round-robin in
     * releaseCacheSlot.
     */
    private static byte nextSlot;
    /**
     * Encoded name of each pack, indexed by pack number; filled only for packs whose resource
     * exists.
     */
    private static short[][] indexPages;
    /**
     * Entry positions in the index resource of the packs that exist, in index order.
     */
    private static int[] loadBuffer;
    private static int[] parseLevelPack;
    private static boolean codecReady;
    /**
     * Sticky flag set after a failed save; from then on both load and save return without opening
     * the store.
     */
    private static boolean storeFailed = false;
    private static byte errorState = 0;
    private static int frameSkipCount;
    private static int lastFrameCount;
    private static boolean lastVisibleGround;
    private static int fpsUpdateCounter;
    public static Random random;

    /**
     * Draws glyphs start..end inclusive on one row and never wraps; a 0xfffe only advances x by
     * headerFlag. end must be a valid index, or nothing is drawn. Vertical flags shift y by
     * animType (BASELINE), keyState (BOTTOM) or half of keyState (VCENTER). HCENTER and RIGHT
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
            y -= animType;
        } else if ((align & Graphics.BOTTOM) != 0) {
            y -= keyState;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= keyState >> 1;
        }
        if ((align & Graphics.HCENTER) != 0) {
            x -= measureMaxLine(text, start, end) >> 1;
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= measureMaxLine(text, start, end);
        }
        y += animType;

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
                x += headerFlag;
                continue;
            }
            // Composed glyphs are handled inside drawGlyphRun, so the pen advances only by this
            // glyph's own width entry.
            drawGlyphRun(graphics, glyph, x, y);
            if ((glyph & 0xFFFF) == 0xfffe) {
                x += headerFlag;
            } else {
                // Advance is glyph width plus spacing: a 6 pixel glyph with animTarget 1 moves the
                // pen 7 pixels.
                x += cellKinds[text[start] & 0xffff] + (int)animTarget;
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
            if (cellLinks[glyph] == -1) {
                int width;
                int height;
                int frameX;
                int frameY;

                y -= cellTimes[glyph];
                width = cellKinds[glyph];
                height = cellFrames[glyph];
                frameX = byteBufferA[glyph] & 0xFF;
                frameY = byteBufferB[glyph] & 0xFF;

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
                int cullX = 0;

                if (x <= saveX && saveX < x + width) {
                    drawX = saveX;
                } else if (saveX >= x + width) {
                    cullX = 1;
                }

                if (y <= saveY && saveY < y + height) {
                    drawY = saveY;
                } else if (saveY >= y + height) {
                    cullX = 1;
                }

                // Any flag set here means the glyph and the clip do not overlap, and the function
                // returns before changing the clip.
                if (saveX + saveWidth < x || saveY + saveHeight < y) {
                    cullX = 1;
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

                if (cullX != 0) {
                    return;
                }

                graphics.setClip(drawX, drawY, width, height);
                {
                    SpriteCache player;
                    player = audioPlayer;
                    // The image is shifted back by the glyph's frame offsets, so the glyph's cell
                    // inside the image lands on (x, y) and the clip hides its neighbours.
                    graphics.drawImage(player.images[player.index], x - frameX, y - frameY, Graphics.LEFT | Graphics.TOP);
                }
                graphics.setClip(saveX, saveY, saveWidth, saveHeight);
                return;
            }

            // composed glyph: draw the linked part, then continue with the next one
            int off = cellLinks[glyph];
            int nextGlyph;
            int dx;
            // A negative second entry means the next part sits at x minus that value with no pen
            // advance; otherwise the two entries are the first part's x offset and the advance
            // before the second part.
            if (byteBufferC[off + 1] < 0) {
                dx = -byteBufferC[off + 1];
                nextGlyph = 0;
            } else {
                dx = byteBufferC[off];
                nextGlyph = byteBufferC[off + 1];
            }

            drawGlyphRun(graphics, bonusTable[off], x + dx, y + glyphTrackY[off]);
            // The second part becomes the glyph for the next pass of the loop, with the pen moved
            // by the advance and its own y offset.
            glyph = bonusTable[off + 1];
            x += nextGlyph;
            y += glyphTrackY[off + 1];
        } while (true);
    }

    /**
     * Widest line of the whole text. An empty array yields -animTarget, because the loop never
     * runs.
     */
    private static int measureWidth(short[] text) {
        return measureMaxLine(text, 0, text.length - 1);
    }

    /**
     * Returns the widest run between hard breaks in start..end inclusive, where each glyph counts
     * its width plus animTarget. One spacing is removed at the end because the last glyph needs
     * none: widths 5 and 6 with spacing 1 give 6 + 7 - 1 = 12. 0xffff entries add nothing. A null
     * text yields -animTarget.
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
                    currentWidth += ((text[start] & 0xffff) == 0xfffe) ? headerFlag : (cellKinds[text[start] & 0xffff] + (int)animTarget);
                }
            }
        }

        if (currentWidth > result) {
            result = currentWidth;
        }

        return result - animTarget;
    }

    /**
     * Selects which image of the glyph sprite cache later glyph draws cut from.
     */
    private static void setFrame(int frame) {
        SpriteCache player;
        player = audioPlayer;
        player.setIndex(frame);
    }
    private static boolean isUpperCase(char c)
    {
        if (c >= 'A' && c <= 'Z')
        {
            return true;
        }
        return false;
    }

    private static int getLineHeight()
    {
        return animType;
    }

    /**
     * Linear search of the template registry; returns the template's position or -1 when the text
     * id is not a template.
     */
    private static int indexOfCachedPage(int id) {
        for (int i = 0; i < bufferCount; ++i) {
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
                value += (short)(input.readByte() & 0xff);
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
     * spacing and lastKey all still match. Otherwise it rebuilds into the same slot. The build
     * writes -1 into entry 0, so the page number is stored afterwards to make findCacheSlot find
     * it.
     */
    private static short[] getCachedPage(int page, int width)
    {
        int slot;
        slot = findCacheSlot(page, true);
        if (slots[slot] != null && slots[slot][1] == width && slots[slot][2] == animTarget && slots[slot][3] == lastKey) {
            return slots[slot];
        }
        slots[slot] = buildLineBreaks(getPageData(page), width);
        slots[slot][0] = (short)page;
        return slots[slot];
    }

    /**
     * Greedy word wrap over glyph indices. Glyph 0 is a preferred break point, and a 0xfffe always
     * ends a line. Each break records the inclusive end index and the line's pixel width. The
     * scratch array has room for one pair per glyph plus the four header entries, the most breaks
     * possible.
     */
    private static short[] buildLineBreaks(short[] text, int maxWidth) {
        int[] tmatches;
        tmatches = new int[(text.length << 1) + 4];
        tmatches[0] = -1;
        tmatches[1] = maxWidth;
        tmatches[2] = animTarget;
        tmatches[3] = lastKey;

        int matchCount = 4; // first pair index

        int resultStart = 0;      // start offset of the current line
        int currentWidth = 0;     // width of the current line so far

        int savedEnd = 0;         // last possible break position
        int savedWidth = 0;       // line width up to that break position

        for (short i = 0; i < text.length; i++) {
            // 0xfffe marks a hard line break in the parsed text.
            if ((text[i] & 0xffff) == 0xfffe) {
                tmatches[matchCount++] = i;
                tmatches[matchCount++] = currentWidth;

                resultStart = i + 1;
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

            currentWidth += ((text[i] & 0xffff) == 0xfffe) ? headerFlag : (cellKinds[text[i] & 0xffff] + (int)animTarget);

            // Widths carry one trailing spacing, so the limit is widened by animTarget. With
            // maxWidth 20, spacing 1 and 5 pixel glyphs, three glyphs reach 18 and fit, while a
            // fourth reaches 24, passes 21, and breaks the line.
            if (currentWidth > maxWidth + animTarget) {
                // A saved position equal to the previous line's end means no break glyph appeared
                // on this line.
                if (savedEnd == 0 || matchCount > 4 && savedEnd == tmatches[matchCount - 2]) {
                    // no break position on this line, so break before the current glyph
                    savedEnd = i - 1;
                    savedWidth = measureMaxLine(text, resultStart, i - 1);
                }

                tmatches[matchCount++] = savedEnd;       // store this line end
                tmatches[matchCount++] = savedWidth;     // store this line width

                // The glyphs after the break carry over to the next line, so that line's width is
                // measured again from its new start through the current glyph.
                resultStart = savedEnd + 1;
                currentWidth = measureMaxLine(text, resultStart, i);
            }
        }

        // Adds the last line unless the text ended exactly on a break. Empty text leaves only the
        // four header entries, which means zero lines.
        if (text.length > 0 && resultStart != text.length) {
            tmatches[matchCount++] = text.length - 1;
            tmatches[matchCount++] =  currentWidth;
        }

        // copy to short array
        short[] shortResult = new short[matchCount];
        for (int i = 0; i < shortResult.length; i++) { shortResult[i] = (short)tmatches[i]; }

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
            if (slots[i] == null) {
                if (allocIfMissing && emptySlot < 0) {
                    emptySlot = i;
                }
            } else if (slots[i][0] == page) {
                return i;
            }
        }

        if (emptySlot >= 0) {
            return emptySlot;
        }

        if (allocIfMissing) {
            byte result;
            result = nextSlot;
            releaseCacheSlot(nextSlot);
            return result;
        }

        return -1;
    }

    /**
     * Ignores indices outside 0..4 and empty slots. When the freed slot is the next eviction
     * victim, the victim moves on, so eviction cycles through all five slots.
     */
    private static void releaseCacheSlot(int slotIndex)
    {
        if (slotIndex < 0 || slotIndex >= 5 || slots[slotIndex] == null)
        {
            return;
        }
        if (nextSlot == slotIndex)
        {
            nextSlot = (byte)((nextSlot + 1) % 5);
        }
        slots[slotIndex] = null;
    }

    /**
     * Sizes the caches for 169 text ids, 19 templates and 17 fragments, and marks no pack as
     * loaded with -1.
     */
    private static void initCaches()
    {
        loadStringTable();
        packTexts = new short[169][];
        for (int i = 0; i <= 0; ++i) { loadedPack[0] = -1; }
        expandedTexts = new short[19][];
        templateTexts = new short[19][];
        templateIds = new short[19];
        bufferCount = 0;
        for (int i = 0; i < 19; ++i) { templateIds[i] = -1; }
        fragments = new short[17][];
    }

    /**
     * Reads the index resource: an entry count byte, a highest pack number byte that sizes
     * indexPages, then a pack byte and a UTF name for each entry. Only packs whose resource opens
     * get their name encoded. Any exception stops the pass and leaves the arrays partly filled.
     */
    private static void loadIndex()
    {
        int index;
        int found;
        int level;
        try
        {
            DataInputStream openPackTemp = openResource("I");
            index = openPackTemp.readByte();
            indexPages = new short[openPackTemp.readByte() + 1][];
            parseLevelPack = new int[index];

            found = 0;
            for (int i = 0; i < index; i++)
            {
                parseLevelPack[i] = openPackTemp.readByte();
                if (packExists(parseLevelPack[i]))
                {
                    indexPages[parseLevelPack[i]] = encodeText(readUtfString(openPackTemp));
                    found++;
                } else
                {
                    readUtfString(openPackTemp);
                }
            }
            openPackTemp.close();

            // The count of existing packs is known only after the first pass, so the resource is
            // read a second time to fill loadBuffer. If packs 0, 1 and 2 are listed and 1 is
            // missing, loadBuffer becomes {0, 2}.
            loadBuffer = new int[found];

            // second pass: remember the positions of the packs that exist
            DataInputStream openPackTemp2 = openResource("I");
            index = openPackTemp2.readByte();
            openPackTemp2.readByte();
            level = 0;
            for (int i = 0; i < index; i++)
            {
                parseLevelPack[i] = openPackTemp2.readByte();
                readUtfString(openPackTemp2);
                if (packExists(parseLevelPack[i]))
                {
                    loadBuffer[level] = i;
                    level++;
                }
            }
            openPackTemp2.close();
        } catch (Exception ignored) { }
    }

    /**
     * Switches the current pack and drops everything derived from the old one: template registry,
     * line-break slots, expanded texts and fragments. The pack is reloaded here only when some
     * pack was loaded before.
     */
    private static void selectPack(int pack) {
        currentPack = (byte)pack;
        bufferCount = 0;
        for (int i = 0; i < 19; ++i) { templateIds[i] = -1; }
        for (int i = 0; i <= 0; ++i) { if (loadedPack[0] != -1) { loadPack(); } }
        for (int i = 0; i < 5; ++i) { slots[i] = null; }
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
        int suppliedChecksum;
        int computedChecksum;
        int cachedIndex;
        int cachedSlot;

        if (loadedPack[0] == currentPack) {
            return;
        }

        try {
            pack = openResource(new StringBuffer().append("PACK").append(currentPack).toString());
            pack.skip(0L);

            suppliedChecksum = pack.readUnsignedShort();
            pack.skip(suppliedChecksum);

            // read the first text id and the number of texts in the pack
            suppliedChecksum = computedChecksum = 0;
            try {
                suppliedChecksum = pack.readShort();
                computedChecksum = pack.readShort();
            } catch (Exception e) {
            }

            loadedPack[1] = (short)suppliedChecksum;
            loadedPack[2] = (short)computedChecksum;

            // read the texts from the pack
            for (int n = 0; n < computedChecksum; n++) {

                id = suppliedChecksum + n;
                packTexts[id] = readShortArray(pack);

                cachedSlot = 0;

                int s;
                // texts holding a 0xffff marker embed fragments and are kept as templates
                for (s = 0; s < packTexts[suppliedChecksum + n].length; ++s) {
                    if ((packTexts[id][s] & 0xffff) == 0xffff) {
                        cachedSlot = 1;
                        break;
                    }
                }

                // A template is moved out of packTexts into the registry and its packTexts entry
                // is set to null. That null is what makes getPageData take the expansion path.
                if (cachedSlot != 0) {
                    cachedIndex = -1; { for (s = 0; s < bufferCount; ++s) { if (templateIds[s] == id) { cachedIndex = s; } } }
                    if (cachedIndex == -1) {
                        templateTexts[bufferCount] = packTexts[id];
                        templateIds[bufferCount++] = (short)id;
                    } else {
                        templateTexts[cachedIndex] = packTexts[id];
                        templateIds[cachedIndex] = (short)id;
                    }

                    packTexts[id] = null;
                }
            }

            pack.close();
            System.gc();
            loadedPack[0] = currentPack;
            if (!codecReady)
            {
                codecReady = true;
            }

        } catch (Exception ignored) {}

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
        lines = getCachedPage(page, width);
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
     * Draws lines start onward of a break table inside a box, one keyState-high line each, and
     * aligns every line from its stored width. Returns true when no lines remain beyond the box,
     * including when start is already past the last line.
     */
    private static boolean drawLinesFrom(Graphics g, short[] text, short[] lines, int x, int y, int width, int height, int start, int anchor)
    {
        int lineCount;
        int drawX;
        int ly;

        lineCount = (lines.length - 4) / 2;
        if (start >= lineCount)
        {
            return true;
        }
        drawX = x;
        ly = y;
        int lineH, offset;
        int drawStart;
        lineH = keyState;
        drawStart = 0;
        // With 3 lines of 12 pixels in a 50 pixel box, offset is (50 - 36) / 2 = 7. When the text
        // is taller than the box, only half of height % lineH is added.
        if ((anchor & Graphics.VCENTER) != 0)
        {
            offset = (height - lineCount * lineH) / 2;
            if (offset > 0)
            {
                ly += offset;
            }
            else
            {
                ly += (height % lineH) / 2;
            }
        }
        // When the lines fit, they are pushed to the bottom; otherwise start is recomputed from
        // lineCount and height % lineH and clamped at 0.
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            offset = height - lineCount * lineH;
            if (offset > 0)
            {
                ly += offset;
            }
            else
            {
                start = lineCount - (height % lineH);
                if (start < 0)
                {
                    start = 0;
                }
            }
        }
        int dx, scroll;
        dx = 0;
        scroll = 0;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            drawX = x + (width >> 1);
            dx = 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            drawX = x + width;
            scroll = 1;
        }
        int maxY;
        // Lines may start up to maxY. With y 0, height 36 and lineH 12, lines start at 0, 12 and
        // 24, and false comes back only if a fourth line remains.
        maxY = ly + height - lineH;
        if (start != 0)
        {
            // Line start-1's stored end is inclusive, so this line begins one glyph later.
            drawStart = lines[2 * (start - 1) + 4] + 1;
        }
        for (; start < lineCount; ++start)
        {
            int dstX, lineEnd;
            dstX = 0;
            lineEnd = lines[(start << 1) + 4];
            if (dx != 0) dstX = lines[(start << 1) + 5] / 2;
            if (scroll != 0) dstX = lines[(start << 1) + 5];
            drawTextLines(g, text, drawX - dstX, ly, drawStart, lineEnd, Graphics.LEFT | Graphics.TOP);
            ly += lineH;
            if (ly > maxY && start < lineCount - 1)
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
            slot = indexOfCachedPage(page);
            if (expandedTexts[slot] == null) {
                int newSize;
                short[][] cache;
                int s;
                short[] source;
                cache = expandedTexts;
                source = templateTexts[slot];
                newSize = source.length;
                // a 0xffff marker is followed by the index of a fragment to insert
                for (s = 0; s < source.length; s++) {
                    if ((source[s] & 0xffff) == 0xffff) {
                        newSize -= 2;
                        s++;

                        if (fragments[source[s]] == null) {
                            fragments[source[s]] = loadLabel(source[s]);
                        }

                        newSize += fragments[source[s]].length;
                    }
                }
                int pos;
                pos = 0;
                short[] resizedShortArray;
                resizedShortArray = new short[newSize];

                s = 0;
                int outIndex = 0;

                for (; s < source.length; s++) {
                    if ((source[s] & 0xffff) == 0xffff) {
                        s++;
                        pos = 0;
                        while (pos < fragments[source[s]].length) {
                            resizedShortArray[outIndex++] = fragments[source[s]][pos++];
                        }
                    } else {
                        resizedShortArray[outIndex++] = source[s];
                    }
                }

                cache[slot] = resizedShortArray;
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
        return (getCachedPage(pageIdx, maxWidth).length - 4) / 2;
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
                RecordStore recStore = store;
                try {
                    for (int i = 0; i <= 0; i++) {
                        recStore.addRecord(new byte[0], 0, 0);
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
    private static ByteArrayInputStream loadProjectName()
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
     * |=, and errorState records the result: 0 on success, 1 on failure.
     */
    private static boolean saveProjectName(ByteArrayOutputStream baos)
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
        } catch (Exception ignored) { }
        storeFailed |= !success;
        errorState = (byte) (success ? 0 : 1);
        return success;
    }

    /**
     * Sets both frame counters to -1 and the update counter to 0, and releases the player.
     */
    private static void reset() {
        frameSkipCount = -1;
        lastFrameCount = -1;
        fpsUpdateCounter = 0;
        releasePlayer();
        lastVisibleGround = false;
    }
}
