import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** J4 main menu, J5 options, J6 help, J17 exit: the menu screens driven by the phone's keys. */
public class MenuTest extends GameTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT;
    static final int FIRE = Emulator.FIRE, SELECT = Emulator.SOFT_LEFT, BACK = Emulator.SOFT_RIGHT;
    void waitFor(Callable<Boolean> condition) {
        emu.waitUntil(condition, 5000);
    }

    void waitScreen(int screen) {
        waitScreen(screen, 5000);
    }

    /** First start: pack T, sound off (the prompt's cursor starts on "off"), then the main menu. */
    void bootToMainMenu() {
        emu = Emulator.start("Learn2Fly");
        waitScreen(0, 30000);
        emu.press(FIRE);
        waitScreen(1);
        emu.press(FIRE);
        waitScreen(2, 30000);
        assertEquals(1, intField("cursorIndex"));
    }

    /** Moves the list cursor to the row and checks it got there. */
    void row(int r) {
        while (intField("cursorIndex") < r) emu.press(DOWN);
        while (intField("cursorIndex") > r) emu.press(UP);
        assertEquals(r, intField("cursorIndex"));
    }

    boolean midletGone() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null || !m.getClass().getName().equals("Learn2Fly");
    }

    @Test
    public void mainMenuRowsReachTheirScreensAndMoreGamesHandsTheUrlToTheHost() {
        bootToMainMenu();
        // harmless mistakes: UP on the first row, the right soft key with no history
        emu.press(UP, BACK);
        assertEquals(2, intField("currentScreen"));
        assertEquals(1, intField("cursorIndex"));
        // options by FIRE, help by the left soft key, exit; each goes back to its row
        int[][] rows = {{2, 3, FIRE}, {3, 4, SELECT}, {5, 11, FIRE}};
        for (int[] r : rows) {
            row(r[0]);
            emu.press(r[2]);
            waitScreen(r[1]);
            emu.press(BACK);
            waitScreen(2);
            assertEquals(r[0], intField("cursorIndex"));
        }
        // "more games" is selectable since the manifest has MIDlet-Info-URL
        row(4);
        emu.hold(FIRE); // the MIDlet is gone before a release could reach it
        emu.waitUntil(() -> Emulator.messages.toString().contains("http://localhost/more-games"), 5000);
        emu.waitUntil(this::midletGone, 5000);
        assertEquals(0, intField("engineFlags"));
    }

    @Test
    public void playRowStartsTheBriefingBeforeTheFirstFlight() {
        bootToMainMenu();
        emu.press(FIRE);
        waitFor(() -> intField("gameMode") == 55);
    }

    @Test
    public void optionsCycleSoundToggleVibrationChangeLanguageAndResetProgress() {
        bootToMainMenu();
        row(2);
        emu.press(FIRE);
        waitScreen(3);
        // sound row: off -> music -> effects -> off, by RIGHT and by FIRE, back by LEFT
        assertEquals(2, intField("soundChoice"));
        emu.press(RIGHT);
        assertEquals(0, intField("soundChoice"));
        assertEquals(true, emu.get(GC, "musicEnabled"));
        emu.press(FIRE);
        assertEquals(1, intField("soundChoice"));
        assertEquals(false, emu.get(GC, "musicEnabled"));
        assertEquals(true, emu.get(GC, "sfxEnabled"));
        emu.press(LEFT, LEFT);
        assertEquals(2, intField("soundChoice"));
        assertEquals(false, emu.get(GC, "sfxEnabled"));
        // vibration row: toggles off and saves (with money to show the reset later)
        emu.set(GC, "playerMoney", 500);
        row(2);
        emu.press(FIRE);
        assertEquals(false, emu.get(GC, "vibrationEnabled"));
        byte[] saved = emu.record("ProjectNameRMS", 1);
        assertEquals(0, saved[1]);
        assertEquals(500, java.nio.ByteBuffer.wrap(saved, 29, 4).getInt());
        // language row: the list, pack U, back on the language row
        row(3);
        emu.press(FIRE);
        waitScreen(0);
        emu.press(DOWN, FIRE);
        waitScreen(3);
        assertEquals(3, intField("cursorIndex"));
        assertEquals(1, emu.record("ProjectNameRMS", 1)[2]);
        // reset progress asks first; "yes" clears and saves, then the main menu
        row(4);
        emu.press(FIRE);
        waitScreen(13);
        emu.press(SELECT);
        waitScreen(2);
        assertEquals(0, intField("playerMoney"));
        assertEquals(0, java.nio.ByteBuffer.wrap(emu.record("ProjectNameRMS", 1), 29, 4).getInt());
    }

    @Test
    public void helpTopicsOpenTheirTextsAndTheIllustratedLayoutScrolls() {
        bootToMainMenu();
        row(3);
        emu.press(FIRE);
        waitScreen(4);
        int[] topics = {5, 6, 7, 8, 9, 10};
        int[] titles = {34, 36, 35, 18, 37, 38};
        for (int i = 0; i < 6; i++) {
            row(i + 1);
            emu.press(FIRE);
            waitScreen(topics[i]);
            assertEquals(titles[i], intField("helpTitlePage"));
            if (topics[i] == 7) {
                // images of sprite 4 among the wrapped texts 139-148, taller than the screen
                int[] prev = (int[]) emu.get(GC, "entryLine");
                int images = 0;
                for (int k = 0; k < intField("entryCount"); k++) if (prev[k] == -1) images++;
                assertEquals(3, images);
                int max = intField("scrollMax");
                assertTrue(max > 0);
                emu.press(DOWN);
                assertTrue(intField("helpScrollY") > 0);
                for (int k = 0; k < 40 && intField("helpScrollY") < max; k++) emu.press(DOWN);
                emu.press(DOWN);
                assertEquals(max, intField("helpScrollY"));
                for (int k = 0; k < 40 && intField("helpScrollY") > 0; k++) emu.press(UP);
                emu.press(UP);
                assertEquals(0, intField("helpScrollY"));
            } else {
                // the placeholder texts fit on one screen: nothing to scroll
                assertTrue(intField("totalLines") <= intField("visibleLines"));
            }
            emu.press(BACK);
            waitScreen(4);
            assertEquals(i + 1, intField("cursorIndex"));
        }
        emu.press(BACK);
        waitScreen(2);
        assertEquals(3, intField("cursorIndex"));
    }

    @Test
    public void exitAsksAndYesStopsTheLoopAndDestroysTheMidlet() {
        bootToMainMenu();
        row(5);
        emu.press(FIRE);
        waitScreen(11);
        emu.press(BACK);
        waitScreen(2);
        emu.press(FIRE);
        waitScreen(11);
        emu.hold(SELECT); // the MIDlet is gone before a release could reach it
        emu.waitUntil(this::midletGone, 5000);
        assertEquals(0, intField("engineFlags"));
    }

    @Test
    public void hostDestroyAppStopsTheGame() throws Exception {
        emu = Emulator.start("Learn2Fly");
        waitScreen(0, 30000);
        emu.access().destroyApp(true);
        assertEquals(0, intField("engineFlags"));
    }
}
