/*
 * Drives the menu screens of a canvas that keeps all of its state in static fields. handleInput
 * reads key masks for the current screen. It then moves the cursor, edits the selection state of
 * the current screen, or passes an action code from frameData to runAction. runAction turns that
 * code and currentScreen into a screen change, a mode request through setNextScreen, or a state
 * change such as paying item costs or reloading a pack. setScreen is the only place in this code
 * where currentScreen, cursorIndex and currentLayout change. It can push the old screen and cursor
 * onto the heldKeys2 and pressedKeys stacks so that action 2 can pop them back.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Every method is static, so screen, cursor, history and shop values are one shared set that input
 * handling and screen setup both read and write.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Layout flag marking a row that is skipped and cannot be selected.
     */
    private static final int ROW_INACT = 1 << 12;

    private static int[] columnOffsets = {0, 11};
    private static int[] levelGroupIndices = {0, 6, 7, 12, 31};
    private static int[] levelSpriteIndices = {0, 6, 7, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 28, 31};
    private static String titleText;
    private static String subtitleText;
    private static int[] groundHeights;
    private static int scrollOffset;
    private static boolean paused;
    private static String currentText;
    private static String infoUrl;
    private static char[] charTable;
    private static int keyState;
    private static int menuIndex;
    private static byte[] cellFrames;
    private static byte[] cellTimes;
    private static byte[] byteBufferC;
    private static AnimationSequence audioPlayer;
    private static int lastKey = -1;
    private static short[][][] frameData2;
    private static int[][] itemTable;
    private static short[][] bufferC;
    private static short[][] bufferF;
    private static byte keyCode;
    /**
     * Describes the loaded block: entry 0 is -1 when nothing is loaded, entry 1 is the first index
     * and entry 2 the count, which action 18 walks to clear buffers and cache slots before loading
     * another pack.
     */
    private static short[] loadedState = new short[3];
    private static short[][] indexPages;
    private static int[] columnYs;
    private static boolean autoPlay;
    private static int flickerTimer;
    private static int blinkCount;
    private static int animPhase;
    private static int cursorX;
    private static int cursorY;
    private static int focusIndex;
    private static int countdown;
    private static int cloudOffset;
    private static int cheatProgress;
    private static GameCanvas instance;
    private static Display display;
    private static int difficulty;
    public static short defaultTrack;
    private static Learn2Fly midlet;
    public static Animation[] sprites;

    /**
     * Compared by setNextScreen, so a request for the mode already in effect leaves bonus as it
     * was.
     */
    private static int gameMode;
    private static int bonus;
    private static int cursorY2;
    private static boolean confirmed2;
    /**
     * One layout per screen: entry 0 is the header text id (77 means no header), entries 1 to
     * length - 3 are rows, and the last two entries go with the two key actions stored at the same
     * places in frameData.
     */
    private static int[][] levelRoutes;
    /**
     * Action bytes parallel to levelRoutes: a row's byte is the action for that row, and the bytes
     * at length - 2 and length - 1 are the actions run for masks 4096 and 8192.
     */
    private static byte[][] frameData;
    private static int bonus2;
    /**
     * Index of the selected pack among columnYs; -1 makes retryOrContinue return to pack screen 0
     * instead of the list.
     */
    private static int pageIndex;
    private static int currentScreen;
    /**
     * Index into currentLayout; on list screens it stays within 1 to length - 3 because entry 0 is
     * the header and the last two are key actions.
     */
    private static int cursorIndex;
    /**
     * Alias of levelRoutes[currentScreen], so handleInput can tell the scrolling screen by
     * identity with levelRoutes[7].
     */
    private static int[] currentLayout;
    /**
     * History of cursor positions, pushed and popped together with heldKeys2 so each screen
     * returns with its cursor.
     */
    private static int[] pressedKeys;
    /**
     * History of screens with the newest at index 0; heldKeys2[0] == -1 is read as no previous
     * screen.
     */
    private static int[] heldKeys2;
    /**
     * Number of rows not flagged ROW_INACT on the current list screen.
     */
    private static int itemCount;
    private static int firstVisible;
    /**
     * How many rows fit in the free height on a list screen; ballY is that value capped at
     * itemCount.
     */
    private static int ballX;
    private static int ballY;
    private static int ballDy;
    private static boolean hasSidebar;
    private static int comboTimer;
    private static int lastLength;
    private static int bulletCount;
    /**
     * Width of the label under the cursor, set by updateLabelWidth.
     */
    private static int enemyCount;
    private static int enemySpawn;
    private static int itemHeight;
    /**
     * Scroll position of text taller than the visible area, kept within 0 to enemySpawn -
     * itemHeight.
     */
    private static int cursorRow;
    private static int itemCount2;
    private static int buttonWidth;
    private static int lastIndex;
    private static boolean hasMoreItems;
    private static byte achievementCount;
    private static FontRenderer fontRenderer;
    private static boolean exitRequested;
    private static int difficulty2;
    /**
     * Entries of -1 mark choices on screen 19 that cannot be confirmed; bit 2 of bonus2 mirrors
     * that for the entry at difficulty2.
     */
    private static int[] achievementStates;
    private static int maxBudget;
    private static int groupIndex;
    /**
     * Index of the highlighted slot inside the group groupIndex on screen 18.
     */
    private static int highlightColor;
    /**
     * Per-group slot costs; a cost of 0 marks a slot already paid for and stops further paying in
     * that group.
     */
    private static int[][] itemCosts;
    /**
     * Per-group index of the first slot not yet paid for; paying moves it forward.
     */
    private static int[] groupStarts;
    private static boolean compactMode;
    /**
     * In compact mode, 0 shows groups 0 to 2 and 1 shows groups from 3 on.
     */
    private static byte fuelLevel;
    static GameObject player;
    private static int bossTimer;
    /**
     * Three flags; screen 22 clears one per key release, and action 1 there only moves on once all
     * are clear.
     */
    private static boolean[] blockedLanes;
    private static boolean[] checked;
    private static int bounceCount;
    private static int scrollMax;

    /**
     * Builds the encoded text for one fixed label slot. Slot 0 returns page data 4 directly, slot
     * 8 builds a version string from the application properties, and the other slots pick a page
     * text. Slots 13, 15 and unknown slots yield an empty string.
     */
    private static short[] loadLabel(int index) {
        String str;
        switch (index) {
            case 0:
                return getPageData(4);
            case 1:
                str = getPageText(7);
                break;
            case 2:
                str = getPageText(8);
                break;
            case 3:
                str = getPageText(9);
                break;
            case 4:
                str = getPageText(10);
                break;
            case 5:
                str = getPageText(11);
                break;
            case 6:
                str = getPageText(153);
                break;
            case 7:
                str = getPageText(154);
                break;
            case 8: {
                // getAppProperty returns null for a missing property, so trim throws and the catch
                // leaves ver as the empty string.
                String ver = "";
                try {
                    ver = midlet.getAppProperty("MIDlet-Version").trim();
                } catch (Exception ex) {
                }
                String intv = null;
                // hasIntv goes false when the read throws, so intv is only dereferenced when it
                // was actually read.
                boolean hasIntv = true;
                try {
                    intv = midlet.getAppProperty("Internal-Version").trim();
                } catch (Exception ex2) {
                    hasIntv = false;
                }
                // Version A with internal version B gives "A, B"; a missing or blank internal
                // version gives just "A".
                if (hasIntv && (intv.length() > 0)) {
                    str = new StringBuffer().append(ver).append(", ").append(intv).toString();
                    break;
                }
                str = ver;
                break;
            }
            case 10:
                str = getPageText(77);
                break;
            case 11:
                str = getPageText(89);
                break;
            case 12:
                str = getPageText(77);
                break;
            case 13:
                str = "";
                break;
            case 14:
                str = getPageText(11);
                break;
            case 15:
                str = "";
                break;
            case 16:
                str = getPageText(42);
                break;
            default:
                str = "";
                break;
        }
        // Every slot except 0 passes through encodeText, so callers always receive the same
        // short-array form.
        return encodeText(str);
    }

    /**
     * Records a mode request in bonus only when it differs from gameMode; repeating the current
     * mode keeps any earlier pending request.
     */
    private static void setNextScreen(int i) {
        if (i != gameMode) {
            bonus = i;
        }
    }

    /**
     * With no pack selected (pageIndex -1) it reopens pack screen 0; otherwise it opens the list.
     * Both push history.
     */
    private static void retryOrContinue() {
        if (pageIndex == -1) {
            switchScreen(0, true);
        } else {
            enterListScreen();
        }
    }

    /**
     * Opens list screen 1 with the cursor on its last ordinary row, length - 3, because the final
     * two entries hold key actions; a layout of length 8 starts on row 5.
     */
    private static void enterListScreen() {
        int i1 = levelRoutes[1].length - 3;
        boolean z = true;
        setScreen(1, i1, z);
    }

    /**
     * Handles one round of key input by screen. Screens 18 to 22 have their own handlers and all
     * other screens share the list handling at the end. Each chain of isReleased tests acts on the
     * first mask that matches.
     */
    private static void handleInput() {
        if (currentScreen == 19) {
            // Masks 65536 and 32768 step difficulty2 up or down within 0 to 4. Bit 2 of bonus2 is
            // then set when the new entry is locked (-1) and cleared otherwise.
            if (isReleased((long) 65536)) {
                difficulty2++;
                if (difficulty2 > 4) {
                    difficulty2 = 4;
                }
                if (achievementStates[difficulty2] == -1) {
                    bonus2 |= 2;
                    return;
                } else {
                    bonus2 &= -3;
                    return;
                }
            } else if (isReleased((long) 32768)) {
                difficulty2--;
                if (difficulty2 < 0) {
                    difficulty2 = 0;
                }
                if (achievementStates[difficulty2] == -1) {
                    bonus2 |= 2;
                    return;
                } else {
                    bonus2 &= -3;
                    return;
                }
            } else if (isReleased((long) 4096)) {
                // Confirming a locked entry does nothing; otherwise the action stored just before
                // the last frameData entry runs.
                if (achievementStates[difficulty2] != -1) {
                    runAction(frameData[currentScreen][currentLayout.length - 2]);
                    return;
                }
                return;
            } else if (isReleased((long) 8192)) {
                runAction(frameData[currentScreen][currentLayout.length - 1]);
                return;
            } else if (isReleased((long) 20480) && (achievementStates[difficulty2] != -1)) {
                runAction(frameData[currentScreen][currentLayout.length - 2]);
                return;
            } else {
                return;
            }
        } else if (currentScreen == 18) {
            if (isReleased((long) 4096)) {
                // State is saved before either key action runs, so changes made on this screen are
                // kept whichever way it is left.
                saveState();
                runAction(frameData[currentScreen][currentLayout.length - 2]);
                return;
            } else if (isReleased((long) 8192)) {
                saveState();
                runAction(frameData[currentScreen][currentLayout.length - 1]);
                return;
            } else if (isReleased((long) 20480)) {
                // Walks the group from its first unpaid slot groupStarts[g] up to the highlighted
                // slot, paying each cost that maxBudget covers. Example: start 1, highlight 3,
                // costs [x, 5, 7, 9], budget 20 pays 5 and 7, leaving budget 8 and start 3; slot 3
                // at 9 is not paid and the highlight ends on 3.
                int groupCopy2 = groupIndex;
                int highlightCopy2 = highlightColor;
                boolean z = false;
                int i4 = groupCopy2;
                int i5 = 0;
                // A highlighted slot with cost 0 is already paid for, so nothing is bought.
                if (i5 < itemCosts[i4][highlightCopy2]) {
                    int i6 = groupStarts[i4];
                    // Bounded by the saved highlight copy, because highlightColor itself moves
                    // forward as slots are paid.
                    while (i6 <= highlightCopy2) {
                        // A zero cost met on the way ends the walk at once.
                        if (i5 >= itemCosts[i4][i6]) {
                            resetSlots();
                            return;
                        }
                        if (maxBudget >= itemCosts[i4][i6]) {
                            // Checked before the slot is zeroed, so paying slot 0 of group 3 or 4
                            // also sets the matching blockedLanes flag.
                            if (3 == i4 && itemCosts[i4][0] != 0) {
                                blockedLanes[1] = true;
                            }
                            if (4 == i4 && itemCosts[i4][0] != 0) {
                                blockedLanes[2] = true;
                            }
                            z = true;
                            maxBudget -= itemCosts[i4][i6];
                            groupStarts[i4] = i6 + 1;
                            itemCosts[i4][i6] = 0;
                            highlightColor = groupStarts[i4];
                            // When every slot of the group is paid, groupStarts runs past the end,
                            // so the highlight is clamped to the last slot.
                            if (highlightColor >= itemCosts[i4].length) {
                                highlightColor = itemCosts[groupIndex].length - 1;
                            }
                        }
                        i6++;
                    }
                    if (z) {
                        // The sound plays only when at least one slot was paid.
                        playSound(8199, 1);
                    }
                }
                resetSlots();
                return;
            } else if (isReleased((long) 131072)) {
                groupIndex--;
                // On compact page 1, groups below 3 are out of reach, so moving left from 3 stays
                // on 3. Otherwise the index stops at 0, and only a real move jumps the highlight
                // to that group's first unpaid slot.
                if (!compactMode || fuelLevel != 1 || groupIndex >= 3) {
                    if (groupIndex < 0) {
                        groupIndex = 0;
                        return;
                    }
                    highlightColor = groupStarts[groupIndex];
                    if (highlightColor >= itemCosts[groupIndex].length) {
                        highlightColor = itemCosts[groupIndex].length - 1;
                        return;
                    }
                    return;
                }
                groupIndex = 3;
                return;
            } else if (isReleased((long) 262144)) {
                groupIndex++;
                // Moving right stops at group 2 on compact page 0 and at the last group otherwise;
                // a clamped move keeps the old highlight.
                if (compactMode && fuelLevel == 0 && groupIndex > 2) {
                    groupIndex = 2;
                    return;
                }
                if (groupIndex > groupStarts.length - 1) {
                    groupIndex = groupStarts.length - 1;
                    return;
                }
                highlightColor = groupStarts[groupIndex];
                if (highlightColor >= itemCosts[groupIndex].length) {
                    highlightColor = itemCosts[groupIndex].length - 1;
                    return;
                }
                return;
            } else if (isReleased((long) 32768)) {
                // Moving left wraps from slot 0 to the last slot of the group.
                int i7 = highlightColor - 1;
                highlightColor = i7;
                if (i7 < 0) {
                    highlightColor = itemCosts[groupIndex].length - 1;
                    return;
                }
                return;
            } else if (isReleased((long) 65536)) {
                int i8 = highlightColor + 1;
                highlightColor = i8;
                // Moving right wraps through the modulo: with 4 slots, 3 becomes 0.
                highlightColor = i8 % itemCosts[groupIndex].length;
                return;
            } else {
                return;
            }
        } else if (currentScreen == 20) {
            // Screens 20 and 21 run their stored action on 16384 and call spawnObjects on every
            // call, key or not.
            if (isReleased((long) 16384)) {
                runAction(frameData[currentScreen][currentLayout.length - 2]);
            }
            spawnObjects();
            return;
        } else if (currentScreen == 21) {
            if (isReleased((long) 16384)) {
                runAction(frameData[currentScreen][currentLayout.length - 2]);
            }
            spawnObjects();
            return;
        } else if (currentScreen == 22) {
            if (isReleased((long) 16384)) {
                // Clears only the first set flag per key release before running the action.
                int i9 = 0;
                while (i9 < 3) {
                    if (!blockedLanes[i9]) {
                        i9++;
                    } else {
                        blockedLanes[i9] = false;
                        break;
                    }
                }
                fontRenderer = null;
                runAction(frameData[currentScreen][currentLayout.length - 2]);
            }
            spawnObjects();
            return;
        } else {
            // Only the layout at levelRoutes[7] scrolls bounceCount, by keyState per call, within
            // 0 to scrollMax.
            if (currentLayout == levelRoutes[7]) {
                // The increment sits inside the condition, so it only happens when scrollMax is
                // positive and is then clamped.
                if (((isHeld((long) 262144) || isReleased((long) 262144)) && scrollMax > 0) && (bounceCount = bounceCount + keyState) > scrollMax) {
                    bounceCount = scrollMax;
                }
                if (isHeld((long) 131072) || isReleased((long) 131072)) {
                    bounceCount -= keyState;
                    if (bounceCount < 0) {
                        bounceCount = 0;
                    }
                }
            }
            // Cursor moves apply only to list screens (kind 0); the do-while skips rows flagged
            // ROW_INACT and is clamped to rows 1 to length - 3.
            if (isReleased((long) 131072) && getScreenKind(currentScreen) == 0) {
                do {
                    cursorIndex--;
                    if (cursorIndex <= 0) {
                        cursorIndex = 1;
                    }
                } while ((currentLayout[cursorIndex] & ROW_INACT) != 0);
                updateLabelWidth();
            } else if (isReleased((long) 262144) && getScreenKind(currentScreen) == 0) {
                do {
                    cursorIndex++;
                    if (cursorIndex > currentLayout.length - 3) {
                        cursorIndex = currentLayout.length - 3;
                    }
                } while ((currentLayout[cursorIndex] & ROW_INACT) != 0);
                updateLabelWidth();
            } else if (isReleased((long) 32768)) {
                // On screens 1, 3 and 16 these masks change a row's value instead of moving: row
                // action 5 cycles the menu back or forward and row action 6 toggles autoplay.
                switch (currentScreen) {
                    case 1:
                    case 3:
                    case 16:
                        if (frameData[currentScreen][cursorIndex] == 5) {
                            cycleMenu(false);
                        }
                        if (frameData[currentScreen][cursorIndex] == 6) {
                            toggleAutoPlay();
                            break;
                        }
                        break;
                }
            } else if (isReleased((long) 65536)) {
                switch (currentScreen) {
                    case 1:
                    case 3:
                    case 16:
                        if (frameData[currentScreen][cursorIndex] == 5) {
                            cycleMenu(true);
                        }
                        if (frameData[currentScreen][cursorIndex] == 6) {
                            toggleAutoPlay();
                            break;
                        }
                        break;
                }
            } else if (isReleased((long) 4096)) {
                runAction(frameData[currentScreen][currentLayout.length - 2]);
            } else if (isReleased((long) 8192)) {
                runAction(frameData[currentScreen][currentLayout.length - 1]);
            } else if (isReleased((long) 20480)) {
                runAction(frameData[currentScreen][currentLayout.length - 2]);
            }
            // Text taller than the visible area (enemySpawn > itemHeight) scrolls cursorRow one
            // step per call, after any key action above.
            if (enemySpawn <= itemHeight) {
                return;
            }
            if (isHeld((long) 131072) || isReleased((long) 131072)) {
                if (cursorRow > 0) {
                    cursorRow--;
                }
            } else if ((isHeld((long) 262144) || isReleased((long) 262144)) && cursorRow < enemySpawn - itemHeight) {
                cursorRow++;
            }
        }
    }

    /**
     * Carries out an action code taken from frameData. The loop lets a case replace index and
     * dispatch again with continue: action 1 on an unlisted screen takes the selected row's own
     * action, and action 4 off screen 23 becomes action 2.
     */
    private static void runAction(int index) {
        while (true) {
            switch (index) {
                case 0:
                    return;
                case 1:
                    switch (currentScreen) {
                        case 1:
                            lastIndex = cursorIndex - 1;
                            refreshMenu();
                            setNextScreen(20);
                            return;
                        case 18:
                            // In compact mode confirming on page 0 turns to page 1 at group 3
                            // rather than leaving; only page 1, or a non-compact screen, goes on
                            // to screen 19.
                            if (compactMode) {
                                if (fuelLevel == 0) {
                                    groupIndex = 3;
                                    highlightColor = groupStarts[groupIndex];
                                    if (highlightColor >= itemCosts[groupIndex].length) {
                                        highlightColor = itemCosts[groupIndex].length - 1;
                                    }
                                    fuelLevel = 1;

                                    return;
                                }
                                switchScreen(19, true);
                                return;
                            }
                            switchScreen(19, true);
                            return;
                        case 19:
                            setNextScreen(60);
                            return;
                        case 20:
                            updateScore();
                            return;
                        case 21:
                            setNextScreen(45);
                            return;
                        case 22:
                            if (blockedLanes[0] || blockedLanes[1] || blockedLanes[2]) {
                                return;
                            }
                            setNextScreen(65);
                            return;
                        default:
                            // On screen 2 with cursorIndex 3 this becomes frameData[2][3]. The row
                            // byte must not be 1 here, since that would re-enter this same case
                            // without end.
                            index = frameData[currentScreen][cursorIndex];
                            continue;
                    }
                case 2:
                    switch (currentScreen) {
                        case 18:
                            // Back on compact page 1 returns to page 0 at group 0 instead of
                            // leaving the screen.
                            if (compactMode && fuelLevel == 1) {
                                groupIndex = 0;
                                fuelLevel = 0;
                                highlightColor = groupStarts[groupIndex];
                                if (highlightColor < itemCosts[groupIndex].length) {
                                    return;
                                }
                                highlightColor = itemCosts[groupIndex].length - 1;
                                return;
                            }
                            // Java evaluates arguments left to right, so the screen is popped
                            // before the cursor, matching how setScreen pushed them as a pair;
                            // false stops the return from being pushed again.
                            setScreen(popValue(heldKeys2), popValue(pressedKeys), false);
                            return;
                        case 19:
                            // Back from 19 drops its own history entry and reopens 18 without
                            // pushing, so the stack depth matches the time 18 was entered. In
                            // compact mode it lands on page 1 at group 3, after setScreen has
                            // reset the group to 0.
                            popValue(heldKeys2);
                            popValue(pressedKeys);
                            switchScreen(18, false);
                            if (compactMode) {
                                fuelLevel = 1;
                                groupIndex = 3;
                                highlightColor = groupStarts[groupIndex];
                                if (highlightColor >= itemCosts[groupIndex].length) {
                                    highlightColor = itemCosts[groupIndex].length - 1;
                                    return;
                                }
                                return;
                            }
                            return;
                        default:
                            setScreen(popValue(heldKeys2), popValue(pressedKeys), false);
                            return;
                    }
                case 3:
                    // Confirmation on the dialog-kind screens 11 to 14 and 23, each with its own
                    // effect.
                    switch (currentScreen) {
                        case 11:
                            setNextScreen(100);
                            return;
                        case 12:
                            hasSidebar = false;
                            setNextScreen(45);
                            return;
                        case 13:
                            resetState();
                            confirmed2 = false;
                            saveState();
                            switchScreen(2, true);
                            return;
                        case 14:
                            hasSidebar = false;
                            // Screen 14 clears the count and the checked flags 0 to 4 before the
                            // mode request and initLevel.
                            achievementCount = 0;
                            for (int i1 = 0; i1 <= 4; i1++) {
                                if (checked[i1]) {
                                    checked[i1] = false;
                                }
                            }
                            setNextScreen(65);
                            initLevel();
                            return;
                        case 23:
                            retryOrContinue();
                            return;
                        default:
                            return;
                    }
                case 4:
                    switch (currentScreen) {
                        case 23:
                            setNextScreen(100);
                            return;
                        default:
                            // Any other screen treats action 4 as going back.
                            index = 2;
                            continue;
                    }
                case 5:
                    cycleMenu(true);
                    return;
                case 6:
                    toggleAutoPlay();
                    return;
                case 7:
                    if (currentScreen == 15) {
                        switchScreen(16, true);
                        return;
                    } else {
                        switchScreen(3, true);
                        return;
                    }
                case 8:
                    if (currentScreen == 15) {
                        switchScreen(17, true);
                        return;
                    } else {
                        switchScreen(4, true);
                        return;
                    }
                case 9:
                    switchScreen(5, true);
                    return;
                case 10:
                    switchScreen(7, true);
                    return;
                case 11:
                    switchScreen(8, true);
                    return;
                case 12:
                    switchScreen(6, true);
                    return;
                case 13:
                    switchScreen(9, true);
                    return;
                case 14:
                    switchScreen(10, true);
                    return;
                case 15:
                    switchScreen(11, true);
                    return;
                case 16:
                    // When paused, currentText is switched to infoUrl after playback stops.
                    exitRequested = true;
                    stopIfPlaying();
                    if (paused) {
                        currentText = infoUrl;
                    }
                    return;
                case 17:
                    // Opens pack screen 0 on the row after pageIndex, since rows start at 1. With
                    // pageIndex -1 this is row 0, which setScreen moves to the first visible row.
                    int i3 = pageIndex + 1;
                    boolean z = true;
                    setScreen(0, i3, z);
                    return;
                case 18:
                    // Row r of screen 0 stands for pack columnYs[r - 1]. If history exists and
                    // that pack matches keyCode, it only goes back. Otherwise the loaded block is
                    // released and the new pack is loaded.
                    int i4 = cursorIndex - 1;
                    pageIndex = i4;
                    if (heldKeys2[0] == -1 || keyCode != columnYs[i4]) {
                        int i6 = 0;
                        // Runs once. It clears bufferF, the bufferC page and the cache slot for
                        // each index from loadedState[1] over loadedState[2] entries, then marks
                        // nothing loaded with -1.
                        while (i6 <= 0) {
                            if (loadedState[0] != -1) {
                                int i7 = loadedState[1];
                                short state = loadedState[2];
                                int i8 = 0;
                                while (i8 < state) {
                                    int i9 = i7 + i8;
                                    bufferF[i9] = null;
                                    int i10 = indexOfCachedPage(i9);
                                    if (i10 > 0) {
                                        bufferC[i10] = null;
                                    }
                                    releaseCacheSlot(findCacheSlot(i9, false));
                                    i8++;
                                }
                                loadedState[0] = -1;
                            }
                            i6++;
                        }
                        selectPack(columnYs[pageIndex]);
                        loadPack();
                        // With history the change ends by going back through action 2. Without it,
                        // hasMoreItems opens screen 23 without pushing history, or else the list
                        // opens.
                        if (heldKeys2[0] != -1) {
                            runAction(2);
                        } else if (hasMoreItems) {
                            boolean z2 = false;
                            switchScreen(23, z2);
                        } else {
                            enterListScreen();
                        }
                        // Saving and updating the frame time happen after every pack reload,
                        // whichever screen was opened.
                        saveState();
                        updateFrameTime();
                        return;
                    }
                    runAction(2);
                    return;
                case 19:
                    switchScreen(12, true);
                    return;
                case 20:
                    // Row 0 sets blockedLanes[0]. Unless confirmed2 is already true, row 0
                    // requests mode 55 instead of opening screen 18.
                    if (cursorY2 == 0) {
                        blockedLanes[0] = true;
                    }
                    if (cursorY2 != 0 || confirmed2) {
                        switchScreen(18, true);
                        return;
                    }
                    setNextScreen(55);
                    return;
                case 21:
                    switchScreen(13, true);
                    // break leaves the switch and reaches the return after it, ending the loop
                    // like the other cases.
                    break;
                case 22:
                    hasSidebar = false;
                    if (player.mode != 6 && bossTimer == 2) {
                        playSound(32769, -1);
                    }
                    setNextScreen(65);
                    return;
                case 23:
                    switchScreen(14, true);
                    return;
                default:
                    return;
            }
            return;
        }
    }

    /**
     * Updates the width of the current menu item label.
     */
    private static void updateLabelWidth() {
        if (currentLayout[cursorIndex] == 25) {
            // Rows 25 and 26 show a value after the label, so their width starts with that value
            // text plus ": "; row 26 uses text 46 or 47 depending on autoPlay.
            enemyCount = measureWidth(getPageData(ballDy)) + measureWidth(encodeText(": "));
        } else if (currentLayout[cursorIndex] == 26) {
            enemyCount = measureWidth(getPageData(autoPlay ? 46 : 47)) + measureWidth(encodeText(": "));
        } else {
            enemyCount = 0;
        }

        // On screen 0 the width is the pack name from indexPages through columnYs and replaces any
        // earlier value; elsewhere the row's own text width is added.
        if (currentScreen == 0) {
            enemyCount = measureWidth(indexPages[columnYs[cursorIndex - 1]]);
        } else {
            enemyCount += measureWidth(getPageData(currentLayout[cursorIndex]));
        }
    }

    /**
     * List screens (kind 0) start the cursor on row 1, the first after the header; all other kinds
     * start on 0.
     */
    private static void switchScreen(int i, boolean z) {
        if (getScreenKind(i) == 0) {
            setScreen(i, 1, z);
        } else {
            setScreen(i, 0, z);
        }
    }

    /**
     * Switches to screen i1 in three passes. First comes per-kind setup for the target, while
     * currentScreen still names the old screen. Then the optional history push and the new screen,
     * cursor and layout. Last, kind-based sizing. bonus2 is always cleared first, and kinds 5 and
     * 8 set bits again; every call ends by requesting mode 50.
     */
    private static void setScreen(int i1, int cursorIndexToSet, boolean cursorIndexToSet2) {
        int head;
        bonus2 = 0;
        switch (getScreenKind(i1)) {
            case 0:
                selectSequenceWithDefault(0);
                switch (i1) {
                    case 0:
                        // Screen 0's layout is built once from columnYs: header 77, one row per
                        // pack with action 18, then two key entries. Three packs give length 6
                        // with rows 1 to 3.
                        if (levelRoutes[0].length == 0) {
                            int res = columnYs.length;
                            levelRoutes[0] = new int[res + 1 + 2];
                            levelRoutes[0][0] = 77;
                            frameData[0] = new byte[res + 1 + 2];
                            frameData[0][0] = 0;
                            levelRoutes[0][res + 1] = 23;
                            frameData[0][res + 1] = 18;
                            for (int idx = 0; idx < res; idx++) {
                                levelRoutes[0][idx + 1] = 77;
                                frameData[0][idx + 1] = 18;
                            }
                        }
                        // The last entry is refreshed on every entry. With no previous screen its
                        // action is 0, which does nothing, and its text is 77; otherwise action 2
                        // goes back with text 24.
                        frameData[0][frameData[0].length - 1] = (byte) ((heldKeys2[0] == -1) ? 0 : 2);
                        levelRoutes[0][frameData[0].length - 1] = (heldKeys2[0] == -1) ? 77 : 24;
                        break;
                    case 2:
                        // Row 4 of screen 2 can be selected only while paused.
                        if (paused) {
                            levelRoutes[2][4] &= ~ROW_INACT;
                            break;
                        } else {
                            levelRoutes[2][4] |= ROW_INACT;
                            break;
                        }
                }
                break;
            case 3:
                selectSequenceWithDefault(0);
                audioPlayer.setIndex(0);
                break;
            case 1:
                selectSequenceWithDefault(1);
                audioPlayer.setIndex(0);
                // Runs before cursorIndex and currentLayout change, so lastLength takes the entry
                // under the cursor of the screen being left.
                lastLength = currentLayout[cursorIndex];
                break;
            case 4:
                selectSequenceWithDefault(1);
                audioPlayer.setIndex(0);
                groupIndex = 0;
                highlightColor = 0;
                resetSlots();
                break;
            case 5:
                selectSequenceWithDefault(1);
                // Same lock rule as handleInput uses on screen 19, applied on entry so the flag is
                // correct before any key.
                if (achievementStates[difficulty2] == -1) {
                    bonus2 |= 0x02;
                } else {
                    bonus2 &= ~0x02;
                }
                break;
            case 8:
                bonus2 |= 0x03;
        }
        // Screen and cursor are pushed as a pair onto heldKeys2 and pressedKeys, so action 2 can
        // pop both.
        if (cursorIndexToSet2) {
            pushValue(currentScreen, heldKeys2);
        }
        currentScreen = i1;
        if (cursorIndexToSet2) {
            pushValue(cursorIndex, pressedKeys);
        }
        cursorIndex = cursorIndexToSet;
        currentLayout = levelRoutes[currentScreen];

        switch (getScreenKind(currentScreen)) {
            case 0:
                int touchFlag = 0;
                firstVisible = -1;

                // Counts the selectable rows into itemCount and remembers the first one for
                // placing the cursor.
                for (int j1 = 1; j1 <= currentLayout.length - 3; j1++) {
                    if ((currentLayout[j1] & ROW_INACT) == 0) {
                        if (firstVisible == -1) {
                            firstVisible = j1;
                        }
                        touchFlag++;
                    }
                }
                itemCount = touchFlag;
                selectSequenceWithDefault(0);
                touchFlag = contentHeight();

                // A header other than 77 wraps at 176 minus both side margins plus 5 each. Its
                // line count times itemCount2 is taken from the free height; without a sidebar,
                // sprites[5].metrics[1] is first added back.
                if ((head = currentLayout[0]) != 77 && getScreenKind(currentScreen) != 3) {
                    if (!hasSidebar) {
                        touchFlag += sprites[5].metrics[1];
                    }
                    comboTimer = countLines(head, 176 - (5 + sprites[1].margins[6]) - (5 + sprites[1].margins[7])) * itemCount2;
                    touchFlag -= comboTimer;
                }
                // Rows of height itemCount2 with 4 units between: 100 units with rows of 16 gives
                // (100 + 4) / 20 = 5.
                ballX = (touchFlag + 4) / (itemCount2 + 4);
                // When not every row fits, room for one or two spans of sprites[2].metrics[6] + 1
                // is taken off first. Only one span is taken when there is no header and no
                // sidebar, and the count stays at least 1.
                if (itemCount > ballX) {
                    ballX = (touchFlag - ((head == 77 && !hasSidebar) ? sprites[2].metrics[6] + 1 : 2 * (sprites[2].metrics[6] + 1)) + 4) / (itemCount2 + 4);
                    if (ballX <= 0) {
                        ballX = 1;
                    }
                }
                ballY = (itemCount > ballX) ? ballX : itemCount;
                // Keeps the cursor off the header and off inactive rows that come before the first
                // selectable one.
                if (cursorIndex < firstVisible) {
                    cursorIndex = firstVisible;
                    break;
                }
                break;
            case 1:
                buildRowMap(currentLayout[1], 176 - (5 + sprites[1].margins[6]) - (5 + sprites[1].margins[7]));
                break;
            case 3:
                buildRowMap(currentLayout[0], 176 - (5 + sprites[1].margins[6]) - (5 + sprites[1].margins[7]));
                break;
            case 4:
                // If the shop row is wider than the space left, screen 18 uses compact mode with 3
                // rows and resets to page 0 only when first entering compact mode; otherwise it
                // shows 6 rows.
                if (4 * sprites[8].metrics[3] + 2 * sprites[8].metrics[0] + 2 * buttonWidth > 208 - ((sprites[2].metrics[0] + sprites[1].metrics[15]) - 1) - 8 - (sprites[8].metrics[10] + sprites[8].metrics[37]) - buttonWidth) {
                    if (!compactMode) {
                        compactMode = true;
                        fuelLevel = 0;
                    }
                    ballY = 3;
                    break;
                } else {
                    ballY = 6;
                    compactMode = false;
                    break;
                }
        }
        switch (getScreenKind(currentScreen)) {
            case 0:
                bulletCount = 1;
                updateLabelWidth();
                break;
            case 1:
                bulletCount = 4;
                break;
            case 3:
                bulletCount = 1;
                break;
        }
        setNextScreen(50);
        // Screen 2 also starts sound 0x8000 after the mode request.
        if (currentScreen == 2) {
            playSound(0x8000, -1);
        }
    }

    /**
     * Returns the layout kind used by the given screen.
     **/
    private static int getScreenKind(int gameMode) {
        // The parameter shadows the gameMode field, so the field is not read. Screens 0 to 4 and
        // 15 to 17 fall through to kind 0; screens 18 to 22 map one-to-one onto kinds 4 to 8.
        if ((gameMode >= 5) && (gameMode <= 10)) {
            return 1;
        }

        if ((gameMode == 11) || (gameMode == 12) || (gameMode == 13) || (gameMode == 14) || (gameMode == 23)) {
            return 3;
        }

        if (gameMode == 18) {
            return 4;
        }
        if (gameMode == 19) {
            return 5;
        }
        if (gameMode == 20) {
            return 6;
        }
        if (gameMode == 21) {
            return 7;
        }
        if (gameMode == 22) {
            return 8;
        }
        return 0;
    }

    /**
     * push action value to array, shift the old value 1 step
     */
    private static void pushValue(int action, int[] layoutHeapRef) {
        // Shifts from the end toward index 0, so each entry is copied before it is overwritten;
        // the last entry is dropped when full. [5, 2, -1] pushed with 7 gives [7, 5, 2].
        int k2 = layoutHeapRef.length - 1;
        while (k2 > 0) {
            layoutHeapRef[k2] = layoutHeapRef[k2 - 1];
            k2--;
        }
        layoutHeapRef[0] = action;
    }

    /**
     * pop action value from array and shift the array value left 1 step;
     * a negative popped value yields 2
     */
    private static int popValue(int[] heapRef) {
        // The last entry stays in place after the shift, so popping [7, 5, 2] returns 7 and leaves
        // [5, 2, 2].
        int m1 = heapRef[0];
        int n2 = 0;
        while (n2 < heapRef.length - 1) {
            heapRef[n2] = heapRef[n2 + 1];
            n2++;
        }
        // Since -1 marks an empty history at heldKeys2[0], going back with no history yields 2
        // rather than an invalid index.
        if (m1 < 0) {
            m1 = 2;
        }
        return m1;
    }

}
