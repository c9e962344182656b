/*
 * Loads game resources in numbered steps, one per call, paints a loading screen that tracks those
 * steps, and lays out mixed text and image lists into scrollable lines. startPreparing resets the
 * step counter and changes state, runPrepareStep is then called repeatedly, and advancePrepareStep
 * says when loading is finished. The steps first drop menu and title data, then create sheet
 * records in the shared sprites table while the first archive is open, then attach images to them
 * while the second is open, and finally build sprites and the obstacle map. paintLoading only
 * reads prepareStep, so its progress bar and dots follow the loader. layoutText fills the parallel
 * line arrays through addImageLine and addTextLines.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Index list passed to openArchive by the layout code elsewhere; the two lists below are
     * passed to openArchive in steps 1 and 11.
     */
    private static int[] txtArr_s_Defense_minus_Attack = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    private static int[] txtArr_s_Victory = { 0, 6, 7, 10, 11, 12, 16, 18, 19, 21, 22, 23, 27, 30, 31 };
    private static int[] txtArr_s_Level_minus_Score_minus_Map_minus_Cast = { 0, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 28, 29, 30, 31 };
    private static String titleText;
    private static String subtitleText;
    private static int[] archiveIndex;
    private static int archiveCount;
    private static boolean archiveOpen;
    private static String statusText;
    private static int lineHeight;
    private static int textOffsetX;
    private static int textOffsetY;
    private static int textColor;
    private static int textAnchor;
    private static ImageSet currentFont;
    private static int currentFontIndex;
    private static ImageSet[] fonts;
    /**
     * Text table read through getText, which is indexed by the text ids used in layout items.
     */
    private static short[][] textTable;
    private static short[][] menuTexts;
    private static boolean showLoadingText;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static SpriteSheet[] sprites;
    /**
     * State last set through changeState; advancePrepareStep checks it for state 10 to choose the
     * shorter loading run.
     */
    private static int currentState;
    private static boolean gameResourcesReady;
    private static int previousState;
    /**
     * Byte rows read by the loading code elsewhere; no shown step fills them.
     */
    private static byte[][] levelData;
    private static int loadingBarOffset;
    private static Sprite titleSprite;
    private static int[] upgradeLevels;
    private static byte menuSelection;
    static Sprite playerSprite;
    static SpriteSheet primaryUpgradeSheet;
    static SpriteSheet secondaryUpgradeSheet;
    static Sprite secondaryUpgradeSprite;
    /**
     * Indexed [row][column] in cells of sheet 23's part 2 width; 0 is empty and 1 to 3 are set by
     * step 23.
     */
    private static byte[][] obstacleMap;
    static int courseLength;
    private static boolean[] bonusFlags;
    private static int menuLineHeight;
    private static Sprite rampSprite;
    private static Sprite[] effectSprites;
    private static Sprite firstMarker;
    private static Sprite secondMarker;
    private static Sprite thirdMarker;
    /**
     * Index of the next loading step; runPrepareStep advances it and paintLoading reads it to size
     * the bar and count the dots.
     */
    private static int prepareStep;
    private static int loadingBarHeight;
    private static int loadingBarTileWidth;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutScroll;
    private static SpriteSheet layoutSheet;
    /**
     * Number of entries filled in the parallel line arrays below; each index i describes one line
     * of the layout.
     */
    private static int layoutLineCount;
    private static int[] lineIndents;
    private static int[] lineBottoms;
    private static int[] lineTops;
    private static int[] lineTextIds;
    /**
     * For text lines, the start index into the text; for image lines it is -1, and lineEnds then
     * holds the image part number.
     */
    private static int[] lineStarts;
    private static int[] lineEnds;
    private static int layoutLineHeight;
    private static int layoutMaxScroll;

    // Performs one loading step; returns true once all steps are done.
    private static boolean runPrepareStep() {
        // Each case is one step; after the switch advancePrepareStep moves on, so a step that
        // breaks is never repeated on the next call.
        switch (prepareStep) {
            case 0:
                clearMenu();
                clearTitle();
                sprites[5] = null;
                sprites[7] = null;
                sprites[8] = null;
                sprites[9] = null;
                titleSprite = null;
                sprites[10] = null;
                selectFont(1);
                currentFont.images[1] = null;
                menuSelection = 0;
                // Requested after the references above are cleared, so their memory can be
                // reclaimed before the larger loads that follow.
                System.gc();
                break;
            case 1:
                loadFont(4);
                loadFont(3);
                selectFont(3);
                // Kept so menu code has font 3's line height even after another font is selected.
                menuLineHeight = lineHeight;
                openArchive("s", txtArr_s_Victory);
                break;
            case 2:
                loadSpriteSheet(12);
                break;
            case 3:
                loadSpriteSheet(13);
                break;
            case 4:
                // The upgradeLevels[3] and [4] entries pick one of several sheets; level 0 loads
                // none, so level 2 with base 14 loads sheet 15.
                if (upgradeLevels[3] > 0) {
                    loadSpriteSheet(14 + upgradeLevels[3] - 1);
                }
                loadSpriteSheet(23);
                break;
            case 5:
                loadSpriteSheet(17);
                break;
            case 6:
                loadSpriteSheet(18);
                break;
            case 7:
                loadSpriteSheet(19);
                break;
            case 8:
                if (upgradeLevels[3] > 0) {
                    loadSpriteSheet(20 + upgradeLevels[3] - 1);
                }
                break;
            case 9:
                if (upgradeLevels[4] > 0) {
                    loadSpriteSheet(24 + upgradeLevels[4] - 1);
                    loadSpriteSheet(27);
                }
                break;
            case 10:
                loadSpriteSheet(28);
                for (int i = 0; i < 3; i++) {
                    if (bonusFlags[i]) {
                        loadSpriteSheet(30);
                        // Returning at the first set flag loads sheet 30 only once;
                        // loadSpriteSheet would also ignore a repeat.
                        return advancePrepareStep();
                    }
                }
                return advancePrepareStep();
            case 11:
                closeArchive();
                // Steps 12 to 21 add images to sheets whose records steps 2 to 10 created;
                // loadSheetImages skips any sheet whose record was never made.
                openArchive("i", txtArr_s_Level_minus_Score_minus_Map_minus_Cast);
                break;
            case 12:
                loadSheetImages(12, 12);
                break;
            case 13:
                if (upgradeLevels[3] > 0) {
                    int sheetIndex = 20 + upgradeLevels[3] - 1;
                    loadSheetImages(sheetIndex, sheetIndex);
                    primaryUpgradeSheet = sprites[sheetIndex];
                    break;
                }
                primaryUpgradeSheet = null;
                break;
            case 14:
                if (upgradeLevels[4] > 0) {
                    int sheetIndex = 24 + upgradeLevels[4] - 1;
                    loadSheetImages(sheetIndex, sheetIndex);
                    secondaryUpgradeSheet = sprites[sheetIndex];
                    break;
                }
                secondaryUpgradeSheet = null;
                break;
            case 15:
                if (upgradeLevels[4] > 0) {
                    loadSheetImages(27, 27);
                    break;
                }
                secondaryUpgradeSprite = null;
                break;
            case 16:
                loadSheetImages(18, 18);
                break;
            case 17:
                loadSheetImages(17, 17);
                break;
            case 18:
                for (int i = 0; i < 3; i++) {
                    if (bonusFlags[i]) {
                        loadSheetImages(30, 30);
                        return advancePrepareStep();
                    }
                }
                return advancePrepareStep();
            case 19:
                if (upgradeLevels[3] > 0) {
                    loadSheetImages(14 + upgradeLevels[3] - 1, 14 + upgradeLevels[3] - 1);
                }
                break;
            case 20:
                loadSheetImages(13, 13);
                loadSheetImages(23, 23);
                break;
            case 21:
                loadSheetImages(19, 19);
                loadSheetImages(28, 28);
                break;
            case 22:
                closeArchive();
                break;
            case 23: {
                rampSprite = new Sprite(2, sprites[3]);
                // The course spans five times the longer screen side, so a 240 by 320 screen gives
                // 1600 pixels.
                courseLength = 5 * (screenWidth >= screenHeight ? screenWidth : screenHeight);
                // The cell size comes from a part width of sheet 23 and must be nonzero, since the
                // grid size is divided by it.
                int cell = sprites[23].partWidths[2];
                obstacleMap = new byte[screenHeight / cell][courseLength / cell];
                // Scatter obstacles: fewer toward the middle of the course, none touching each other
                for (int column = 0; column < courseLength / cell; column++) {
                    for (int row = 0; row < screenHeight / cell; row++) {
                        if (column <= courseLength / cell / 2) {
                            // This diagonal test keeps the start of the course to the bottom rows:
                            // with 8 rows, column 2 can place only in row 7, and each later column
                            // opens one more row.
                            if (column + row >= screenHeight / cell + 1
                                    && (random.nextInt() & 0x7fffffff) % (courseLength / cell / 2 - column + 1) == 0
                                    && row != 0 && column != 0 && obstacleMap[row][column - 1] == 0
                                    && obstacleMap[row - 1][column] == 0
                                    && obstacleMap[row - 1][column - 1] == 0) {
                                obstacleMap[row][column] = (byte) (1 + (random.nextInt() & 0x7fffffff) % 3);
                            }
                        } else if ((random.nextInt() & 0x7fffffff) % (column - courseLength / cell / 2 + 1) == 0
                                && row != 0 && column != 0 && obstacleMap[row][column - 1] == 0
                                && obstacleMap[row - 1][column] == 0
                                && obstacleMap[row - 1][column - 1] == 0) {
                            obstacleMap[row][column] = (byte) (1 + (random.nextInt() & 0x7fffffff) % 3);
                        }
                    }
                }
                break;
            }
            case 24:
                effectSprites = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    effectSprites[i] = new Sprite(0, sprites[13]);
                }
                break;
            case 25:
                playerSprite = new Sprite(1, sprites[12]);
                break;
            case 26:
                secondaryUpgradeSprite = new Sprite(8, sprites[27]);
                (firstMarker = new Sprite(7, sprites[28])).setPosition(-1000, 0);
                (secondMarker = new Sprite(7, sprites[28])).setPosition(-1000, 0);
                (thirdMarker = new Sprite(7, sprites[28])).setPosition(-1000, 0);
                break;
            // Steps 27 to 38 and 40 do nothing and only advance the counter; they pad the run out
            // to the 40 steps the progress bar divides by.
            case 39:
                finishPreparing();
                break;
            default:
                break;
        }
        return advancePrepareStep();
    }

    /**
     * The counter is reset before the state change, so the first runPrepareStep call after it runs
     * step 0.
     */
    private static void startPreparing(int state) {
        prepareStep = 0;
        changeState(state);
    }

    private static boolean advancePrepareStep() {
        prepareStep++;
        // In state 10 before gameResourcesReady, loading ends once step 14 has run, when the
        // counter reaches 15; otherwise it ends after step 40, when the counter reaches 41.
        if (currentState == 10 && !gameResourcesReady) {
            if (prepareStep == 15) {
                return true;
            }
        } else if (prepareStep == 41) {
            return true;
        }
        return false;
    }

    private static void paintLoading(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillColorRect(graphics, 9627387, 0, 0, screenWidth, screenHeight);
        if (loadingBarHeight == 0 && sprites != null && sprites[0] != null) {
            // Bar dimensions are read once from sheet 0; a zero height means they have not been
            // read yet.
            loadingBarHeight = sprites[0].frameHeight(1);
            loadingBarTileWidth = sprites[0].partWidths[0];
        }
        if (showLoadingText && fonts != null && fonts[1] != null) {
            selectFont(1);
            currentFont.select(0);
            // The x is chosen so the label plus three dots would end one pixel from the right
            // edge, so the label keeps its place while the dots come and go.
            int textX = screenWidth - 1 - (textWidth(getText(50)) + 3 * textWidth(getText(51)));
            // 36: bottom-left anchor
            drawText(graphics, 50, textX, screenHeight, 36);
            int dotX = textX + textWidth(getText(50));
            // Zero to three dots, cycling with the step number.
            for (int i = 0; i < prepareStep % 4; i++) {
                drawText(graphics, 51, dotX, screenHeight, 36);
                dotX += textWidth(getText(51));
            }
        }
        if (sprites != null && sprites[0] != null) {
            int tileCount = screenWidth / loadingBarTileWidth;
            // Half the space left over after whole tiles, so the bar is centred.
            int x = screenWidth % loadingBarTileWidth >> 1;
            int stepsPerTile;
            // Forty steps spread over the tiles: a 240 pixel screen with 16 pixel tiles gives 15
            // tiles and 2 steps per tile, so step 20 shows 10 tiles.
            if ((stepsPerTile = 40 / tileCount) == 0) {
                stepsPerTile = 1;
            }
            int shownTiles = prepareStep / stepsPerTile;
            // The bar stays one tile short until step 40, so a full bar appears only at the end of
            // the long run; the state 10 run stops at step 15 and never fills it.
            if (prepareStep == 40) {
                shownTiles = tileCount;
            } else if (shownTiles >= tileCount) {
                shownTiles = tileCount - 1;
            }
            for (int i = 0; i < shownTiles; i++) {
                // Even tiles draw part 0 and odd tiles draw part 1 at the same x, and only after
                // an odd tile does x move on by twice part 0's width.
                if ((i & 1) == 0) {
                    sprites[0].drawPart(graphics, 0, x, screenHeight - loadingBarOffset, 0);
                } else {
                    sprites[0].drawPart(graphics, 1, x, screenHeight - loadingBarOffset, 0);
                    x += sprites[0].partWidths[0] << 1;
                }
            }
        }
    }

    private static void loadSpriteSheet(int index) {
        // Already loaded indexes are skipped, so a step may ask for a sheet more than once.
        if (sprites[index] != null) {
            return;
        }
        byte[] data = readResource(index);
        sprites[index] = new SpriteSheet();
        sprites[index].load(data, 0);
    }

    private static void loadSheetImages(int resourceIndex, int sheetIndex) {
        // Needs the sheet record from loadSpriteSheet first and does nothing without it; a sheet
        // that already has images is not loaded again.
        if (sprites[sheetIndex] == null) {
            return;
        }
        if (sprites[sheetIndex].images != null) {
            return;
        }
        byte[] data = readResource(resourceIndex);
        SpriteSheet sheet = sprites[sheetIndex];
        sheet.images = null;
        sheet.images = new ImageSet();
        sheet.images.load(data, 0);
    }

    // Adds a layout line that shows an image part; returns the y below it.
    private static int addImageLine(int[] items, SpriteSheet sheet, int itemIndex, int y) {
        // The low 24 bits of the item are the part number; the high bits are the flags layoutText
        // tests.
        int part = items[itemIndex] & 0xffffff;
        lineIndents[layoutLineCount] = 0;
        lineTops[layoutLineCount] = y;
        lineBottoms[layoutLineCount] = y + sheet.partHeights[part];
        // A start of -1 marks this as an image line, and its end slot holds the part number
        // instead of a text index.
        lineStarts[layoutLineCount] = -1;
        lineEnds[layoutLineCount] = part;
        layoutLineCount++;
        return y + sheet.partHeights[part];
    }

    // Wraps a text into layout lines; the first lines, up to besideHeight, are indented
    // by indent to sit beside an image. Returns the y below the last line.
    private static int addTextLines(int[] items, int itemIndex, int y, int indent, int besideHeight) {
        int textId;
        short[] text = getText(textId = items[itemIndex] & 0xffffff);
        int offset = 0;
        if (indent > 0) {
            short[] breaks;
            // wrapText's result holds one line per pair of entries after the first four, and each
            // line's end index sits at entry 4, 6, 8 and so on.
            int lineCount = ((breaks = wrapText(text, layoutWidth - indent)).length - 4) / 2;
            int breakIndex = 4;
            int start = 0;
            // Only as many lines as fit in besideHeight go beside the image; the rest wrap to the
            // full width below.
            if (lineCount * lineHeight > besideHeight) {
                lineCount = besideHeight / lineHeight;
            }
            // y starts at the image's bottom, so moving it up by the beside lines makes them end
            // level with the image's bottom edge; with besideHeight one line high, that single
            // line sits at imageBottom minus lineHeight.
            y -= lineCount * lineHeight;
            for (int i = 0; i < lineCount; i++) {
                lineTextIds[layoutLineCount] = textId;
                lineIndents[layoutLineCount] = indent;
                lineTops[layoutLineCount] = y;
                lineBottoms[layoutLineCount] = y + lineHeight;
                lineStarts[layoutLineCount] = start;
                short end = breaks[breakIndex];
                lineEnds[layoutLineCount] = end;
                // Adding one skips the break character between lines.
                start = end + 1;
                y += lineHeight;
                layoutLineCount++;
                breakIndex += 2;
            }
            short[] fullText;
            // The rest of the text is copied from where the beside lines stopped, and offset adds
            // that position back so the stored indexes still point into the full text.
            text = new short[(fullText = getText(textId)).length - start];
            for (int i = 0; i < text.length; i++) {
                text[i] = fullText[start + i];
            }
            offset = start;
        }
        short[] breaks;
        int lineCount = ((breaks = wrapText(text, layoutWidth)).length - 4) / 2;
        int breakIndex = 4;
        int start = 0;
        for (int i = 0; i < lineCount; i++) {
            lineTextIds[layoutLineCount] = textId;
            lineIndents[layoutLineCount] = 0;
            lineTops[layoutLineCount] = y;
            lineBottoms[layoutLineCount] = y + lineHeight;
            lineStarts[layoutLineCount] = offset + start;
            short end = breaks[breakIndex];
            lineEnds[layoutLineCount] = offset + end;
            start = end + 1;
            y += lineHeight;
            layoutLineCount++;
            breakIndex += 2;
        }
        return y;
    }

    // Items: -1 is an empty line, 0x1000000 an image, 0x2000000 an image followed by text
    // beside it, 0x4000000 the same with the text limited to the image height; else a text id.
    private static void layoutText(int[] items, SpriteSheet sheet, int width, int height) {
        layoutSheet = sheet;
        layoutWidth = width;
        layoutHeight = height;
        layoutLineCount = 0;
        layoutScroll = 0;
        int itemIndex = 0;
        int y = 0;
        int besideBlocks = 0;
        int emptyLines = 0;
        int extraHeight = 0;
        // The line arrays are replaced on every call and hold up to 1024 lines for one layout.
        lineTextIds = new int[1024];
        lineIndents = new int[1024];
        lineBottoms = new int[1024];
        lineTops = new int[1024];
        lineStarts = new int[1024];
        lineEnds = new int[1024];
        while (itemIndex < items.length) {
            if (items[itemIndex] == -1) {
                y += lineHeight;
                itemIndex++;
                emptyLines++;
                continue;
            }
            if ((items[itemIndex] & 0x1000000) != 0) {
                y = addImageLine(items, sheet, itemIndex, y);
                itemIndex++;
                continue;
            }
            if ((items[itemIndex] & 0x2000000) != 0) {
                int part = items[itemIndex] & 0xffffff;
                int imageBottom = addImageLine(items, sheet, itemIndex, y);
                itemIndex++;
                // For this flag the text id is the next item; at most one line goes beside the
                // image, indented by the image's width.
                y = addTextLines(items, itemIndex, imageBottom, sheet.partWidths[part], lineHeight);
                itemIndex++;
                continue;
            }
            if ((items[itemIndex] & 0x4000000) != 0) {
                int part = items[itemIndex] & 0xffffff;
                int imageBottom = addImageLine(items, sheet, itemIndex, y);
                itemIndex++;
                int besideLines;
                // A 40 pixel image with 12 pixel lines allows 3 lines beside it and adds the
                // leftover 4 pixels to extraHeight; an image shorter than one line still allows
                // one.
                if ((besideLines = sheet.partHeights[part] / lineHeight) == 0) {
                    besideLines = 1;
                } else {
                    extraHeight += sheet.partHeights[part] % lineHeight;
                }
                y = addTextLines(items, itemIndex, imageBottom, sheet.partWidths[part], besideLines * lineHeight);
                itemIndex++;
                besideBlocks++;
                continue;
            }
            // Text items use whatever font was selected when layoutText was called, for both
            // wrapping and line height.
            y = addTextLines(items, itemIndex, y, 0, 0);
            itemIndex++;
        }
        // The scroll range below uses font 1's line height, which may differ from the one used for
        // the lines above.
        selectFont(1);
        layoutLineHeight = lineHeight;
        // Each beside-image block takes one line off the count and empty lines are added; if the
        // result fits in the view, there is nothing to scroll and the height shrinks to the
        // content's bottom y.
        if ((layoutMaxScroll = (layoutLineCount - besideBlocks + emptyLines) * layoutLineHeight + extraHeight
                - layoutHeight) <= 0) {
            layoutHeight = y;
        }
    }
}
