import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J7-J9: briefing before the first flight, the upgrade shop and the difficulty choice. */
public class ShopTest extends GameTest {
    static final int[] NONE_OPEN = {0, -1, -1, -1, -1};

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File home, store;

    /** MicroEmulator reads user.home once per JVM: every test of this class uses one record store folder. */
    @BeforeClass
    public static void home() {
        home = tmp.getRoot();
        store = new File(home, ".microemulator/suite-null/ProjectNameRMS.rs");
        store.getParentFile().mkdirs();
    }

    int[] ints(String name) {
        return (int[]) emu.get(GC, name);
    }

    int[][] costs() {
        return (int[][]) emu.get(GC, "upgradePrices");
    }

    /** Writes record 1 in saveState's layout (pack T chosen) into MicroEmulator's file store. */
    static void saveInStore(int money, int[] achievements, int flights) throws IOException {
        byte[] rec = save(achievements, -1, money, new int[6], flights);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(store))) {
            out.writeUTF("ProjectNameRMS");
            out.writeInt(1); // version
            out.writeLong(0); // last modified
            out.writeInt(2); // next record id
            out.writeInt(1);
            out.writeInt(rec.length);
            out.write(rec);
        }
    }

    /** Boots on the saved record; the sound prompt (UP = effects only) leads to the main menu. */
    void bootToMenu() {
        emu = Emulator.start("Learn2Fly", home);
        emu.waitUntil(() -> screen(1), 30000);
        emu.press(Emulator.UP, Emulator.FIRE);
        emu.waitUntil(() -> screen(2), 40000);
    }

    /** Boots, then "play" (first row) after one flight: straight to the shop. */
    void bootToShop(int money, int[] achievements) throws IOException {
        saveInStore(money, achievements, 1);
        bootToMenu();
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> screen(18), 10000);
    }

    @Test
    public void playBeforeTheFirstFlightShowsTheBriefingThenTheShop() throws Exception {
        store.delete();
        emu = Emulator.start("Learn2Fly", home);
        emu.waitUntil(() -> screen(0), 30000);
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> screen(1), 5000);
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> screen(2), 40000);
        emu.press(Emulator.FIRE);
        // the briefing animation reaches its text frames (page 78 in a box)
        emu.waitUntil(() -> intField("gameMode") == 55, 5000);
        Object briefing = emu.get(GC, "briefingAnim");
        Field frame = briefing.getClass().getDeclaredField("stepIndex");
        frame.setAccessible(true);
        emu.waitUntil(() -> frame.getInt(briefing) >= 10 && frame.getInt(briefing) <= 15, 10000);
        emu.waitUntil(() -> screen(18), 15000);
        assertEquals(true, emu.get(GC, "briefingSeen"));
        assertTrue(((boolean[]) emu.get(GC, "tutorialPopups"))[0]); // controls popup armed
        // back to the menu; "play" again opens the shop without a second briefing
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(() -> screen(2), 5000);
        AtomicBoolean briefed = new AtomicBoolean();
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> {
            briefed.compareAndSet(false, intField("gameMode") == 55);
            return screen(18);
        }, 5000);
        assertFalse(briefed.get());
    }

    @Test
    public void fireBuysEveryLevelUpToTheHighlightWhileTheMoneyLastsAndLeavingSaves() throws Exception {
        bootToShop(100, NONE_OPEN);
        // 10+30+50 fit in 100, the fourth level (90 more) does not and is marked
        assertArrayEquals(new int[] {10, 30, 50, -90}, java.util.Arrays.copyOf(costs()[0], 4));
        emu.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        emu.waitUntil(() -> intField("playerMoney") == 10, 3000);
        assertEquals(3, ints("boughtLevels")[0]);
        assertEquals(3, intField("shopSlot"));
        assertArrayEquals(new int[] {0, 0, 0, -90}, java.util.Arrays.copyOf(costs()[0], 4));
        emu.waitUntil(() -> intField("currentTrack") == 8199, 3000); // buy sound a7
        // too little money for the highlighted level: nothing is bought
        emu.press(Emulator.FIRE);
        assertEquals(10, intField("playerMoney"));
        assertEquals(3, ints("boughtLevels")[0]);
        // the right soft key leaves and saves money and levels
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(() -> screen(2), 5000);
        DataInputStream rec = new DataInputStream(new java.io.ByteArrayInputStream(emu.record("ProjectNameRMS", 1)));
        rec.skipBytes(3 + 5 + 21);
        assertEquals(10, rec.readInt());
        assertEquals(3, rec.readInt());
    }

    @Test
    public void laterGroupsStayLockedUntilTheGroupBeforeIsOwned() throws Exception {
        bootToShop(99999, NONE_OPEN);
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(4, intField("shopGroup"));
        // group 4 needs the first level of group 3, whatever the money
        assertTrue(costs()[4][0] < 0);
        emu.press(Emulator.FIRE);
        assertEquals(99999, intField("playerMoney"));
        // LEFT wraps to the last level; UP to group 3, buy its first level
        emu.press(Emulator.LEFT);
        assertEquals(2, intField("shopSlot"));
        emu.press(Emulator.UP, Emulator.FIRE);
        emu.waitUntil(() -> intField("playerMoney") == 99949, 3000);
        assertTrue(((boolean[]) emu.get(GC, "tutorialPopups"))[1]); // wing popup armed
        assertTrue(costs()[5][0] < 0); // group 5 still locked behind group 4
        emu.press(Emulator.DOWN, Emulator.FIRE);
        emu.waitUntil(() -> intField("playerMoney") == 99699, 3000);
        assertEquals(1, ints("boughtLevels")[4]);
        assertTrue(((boolean[]) emu.get(GC, "tutorialPopups"))[2]); // booster popup armed
        assertEquals(50, costs()[5][0]);
    }

    @Test
    public void aBoardTooTallForTheScreenIsShownOnTwoPages() throws Exception {
        saveInStore(0, NONE_OPEN, 1);
        bootToMenu();
        // taller slot rows (sprite 8 frame 3) than the screen holds
        Object board = ((Object[]) emu.get(GC, "sprites"))[8];
        Field heights = board.getClass().getDeclaredField("frameHeights");
        heights.setAccessible(true);
        ((short[]) heights.get(board))[3] = 40;
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> screen(18), 10000);
        assertEquals(true, emu.get(GC, "compactMode"));
        assertEquals(0, intField("compactPage"));
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        assertEquals(2, intField("shopGroup")); // page 1 holds groups 0-2
        emu.press(Emulator.SOFT_LEFT);
        assertEquals(1, intField("compactPage"));
        assertEquals(3, intField("shopGroup"));
        emu.press(Emulator.UP);
        assertEquals(3, intField("shopGroup")); // page 2 holds groups 3-5
        emu.press(Emulator.SOFT_RIGHT);
        assertTrue(screen(18));
        assertEquals(0, intField("compactPage"));
        emu.press(Emulator.SOFT_LEFT, Emulator.SOFT_LEFT);
        emu.waitUntil(() -> screen(19), 3000);
        // back from the difficulty choice lands on page 2
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(() -> screen(18), 3000);
        assertEquals(1, intField("compactPage"));
        assertEquals(3, intField("shopGroup"));
    }

    @Test
    public void lockedDifficultiesCannotBeConfirmedAndAnOpenOneStartsTheFlight() throws Exception {
        bootToShop(0, new int[] {0, 0, -1, -1, -1});
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> screen(19), 3000);
        assertEquals(0, intField("selectedDifficulty"));
        assertEquals(0, intField("hiddenFooters") & 2);
        emu.press(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(2, intField("selectedDifficulty"));
        assertEquals(2, intField("hiddenFooters") & 2); // left soft key hidden
        emu.press(Emulator.FIRE, Emulator.SOFT_LEFT);
        assertTrue(screen(19));
        emu.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(4, intField("selectedDifficulty"));
        // the right soft key goes back to the shop; the choice is kept
        emu.press(Emulator.SOFT_RIGHT);
        emu.waitUntil(() -> screen(18), 3000);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> screen(19), 3000);
        assertEquals(4, intField("selectedDifficulty"));
        emu.press(Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
        assertEquals(1, intField("selectedDifficulty"));
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> intField("gameMode") == 60 || intField("gameMode") == 65, 3000);
        assertEquals(1, intField("selectedDifficulty"));
    }
}
