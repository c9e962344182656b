import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** J10-J13: the flight round, the pause menu in flight, results and goals, the ending. */
public class FlightTest extends GameTest {
    boolean flag(String name, int i) {
        return ((boolean[]) emu.get(GC, name))[i];
    }

    Field playerField(String name) throws Exception {
        Field f = emu.get(GC, "player").getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int player(String name) throws Exception {
        return playerField(name).getInt(emu.get(GC, "player"));
    }

    void waitFor(int mode, int screen, long ms) {
        emu.waitUntil(() -> intField("gameMode") == mode && (screen < 0 || intField("currentScreen") == screen), ms);
    }

    /** Boots once on a file record store to write the record, then again on it, through the sound prompt to the main menu. */
    void bootWith(byte[] record) throws Exception {
        File dir = Files.createTempDirectory("flight").toFile();
        emu = Emulator.start("Learn2Fly", dir);
        // (a store left by an earlier test in this JVM may already hold a language: then screen 1)
        emu.waitUntil(() -> intField("gameMode") == 50 && intField("currentScreen") <= 1, 30000);
        RecordStore rs = RecordStore.openRecordStore("ProjectNameRMS", true);
        rs.setRecord(1, record, 0, record.length);
        rs.closeRecordStore();
        emu.stop();
        emu = Emulator.start("Learn2Fly", dir);
        waitFor(50, 1, 30000);
        emu.press(Emulator.FIRE);
        waitFor(50, 2, 40000);
    }

    /** Main menu > play > (briefing) > shop > difficulty > confirm. */
    void play() {
        emu.press(Emulator.FIRE);
        waitFor(50, 18, 20000);
        toFlight();
    }

    void toFlight() {
        emu.press(Emulator.SOFT_LEFT);
        waitFor(50, 19, 5000);
        emu.press(Emulator.SOFT_LEFT);
        emu.waitUntil(() -> intField("gameMode") == 60 || intField("gameMode") == 65, 5000);
    }

    void waitFlying() {
        emu.waitUntil(() -> intField("gameMode") == 65 && intField("flightPhase") == 2, 20000);
    }

    void pause() {
        waitFlying();
        emu.press(Emulator.SOFT_RIGHT);
        waitFor(50, 15, 5000);
    }

    @Test
    public void flightFollowsTheRampAndTheKeysChangeTheDistance() throws Exception {
        emu = Emulator.start("Learn2Fly");
        waitFor(50, 0, 30000);
        emu.press(Emulator.FIRE);
        waitFor(50, 1, 5000);
        emu.press(Emulator.FIRE);
        waitFor(50, 2, 40000);
        play();
        // first flight: the controls popup holds the walk-in until FIRE clears it
        waitFor(50, 22, 20000);
        assertTrue(flag("tutorialPopups", 0));
        emu.press(Emulator.FIRE);
        waitFor(65, -1, 5000);
        assertFalse(flag("tutorialPopups", 0));
        // walk-in, then the launch down difficulty 0's ramp path to its last point, then flight
        emu.waitUntil(() -> intField("flightPhase") == 1, 20000);
        int points = ((int[]) emu.get(GC, "rampPathX")).length;
        assertTrue(points > 1);
        waitFlying();
        assertTrue(intField("rampStep") >= points);
        assertEquals(2, player("mode"));
        // flown without keys: it glides, bounces and comes to rest; no goal met, so no summary
        waitFor(50, 20, 30000);
        int first = intField("flightDistance");
        assertTrue(first > 0);
        emu.press(Emulator.FIRE);
        waitFor(50, 18, 20000);
        assertEquals(0, intField("newGoalCount"));
        // second flight, nose pushed down with RIGHT: it crashes early
        toFlight();
        waitFlying();
        assertFalse(intField("currentScreen") == 22);
        emu.hold(Emulator.RIGHT);
        emu.waitUntil(() -> intField("tilt") == -90, 5000);
        emu.release(Emulator.RIGHT);
        waitFor(50, 20, 30000);
        assertTrue("distances " + first + " / " + intField("flightDistance"), intField("flightDistance") < first);
    }

    @Test
    public void boughtWingsAndBoosterShowTheirPopupsAndFireBurnsFuel() throws Exception {
        bootWith(save(new int[] {0, -1, -1, -1, -1}, -1, 400, new int[] {0, 0, 0, 0, 0, 1}, 3));
        emu.press(Emulator.FIRE);
        waitFor(50, 18, 20000);
        // wings level 1 (group 3), then booster level 1 (group 4)
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        int[] levels = (int[]) emu.get(GC, "boughtLevels");
        assertEquals(1, levels[3]);
        assertEquals(1, levels[4]);
        toFlight();
        // one popup per new part, FIRE clears them one at a time
        waitFor(50, 22, 20000);
        assertTrue(flag("tutorialPopups", 1) && flag("tutorialPopups", 2));
        emu.press(Emulator.FIRE);
        assertFalse(flag("tutorialPopups", 1));
        assertTrue(flag("tutorialPopups", 2));
        assertEquals(22, intField("currentScreen"));
        emu.press(Emulator.FIRE);
        waitFlying();
        assertEquals(12, intField("boostLeft"));
        int speed = intField("flightSpeed");
        emu.hold(Emulator.FIRE);
        emu.waitUntil(() -> intField("boostLeft") == 0, 10000);
        emu.release(Emulator.FIRE);
        assertTrue(intField("flightSpeed") > speed);
    }

    @Test
    public void pauseMenuResumesRestartsOpensOptionsAndHelpAndQuits() throws Exception {
        bootWith(save(new int[] {0, -1, -1, -1, -1}, -1, 0, new int[6], 1));
        play();
        pause();
        int x = player("posX");
        Emulator.sleep(300);
        assertEquals(x, player("posX"));
        // resume: the same flight goes on
        emu.press(Emulator.FIRE);
        waitFor(65, -1, 5000);
        emu.waitUntil(() -> player("posX") > x, 5000);
        assertEquals(2, intField("flightPhase"));
        // restart asks first, then the round starts over at the walk-in
        pause();
        emu.press(Emulator.DOWN, Emulator.FIRE);
        waitFor(50, 14, 5000);
        emu.press(Emulator.SOFT_LEFT);
        waitFor(65, -1, 5000);
        assertEquals(0, intField("flightPhase"));
        assertEquals(0, player("mode"));
        // options and help open their in-flight screens; right soft key comes back
        pause();
        emu.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        waitFor(50, 16, 5000);
        emu.press(Emulator.SOFT_RIGHT);
        waitFor(50, 15, 5000);
        emu.press(Emulator.DOWN, Emulator.FIRE);
        waitFor(50, 17, 5000);
        emu.press(Emulator.SOFT_RIGHT);
        waitFor(50, 15, 5000);
        // quit asks, then the menus
        emu.press(Emulator.DOWN, Emulator.FIRE);
        waitFor(50, 12, 5000);
        emu.press(Emulator.SOFT_LEFT);
        waitFor(45, -1, 5000);
        waitFor(50, 2, 20000);
    }

    @Test
    public void resultsCreditTheFlightAndNewGoalsUnlockTheNextDifficulty() throws Exception {
        // goal 0 of difficulty 0 met before; launch speed level 4 (47 px/tick) meets goal 2 (top speed 45)
        bootWith(save(new int[] {0, -1, -1, -1, -1}, 0, 100, new int[] {0, 4, 0, 0, 0, 0}, 3));
        play();
        waitFor(50, 20, 40000);
        int dist = intField("flightDistance");
        int height = intField("bestHeight");
        int mult = Math.max(10, Math.min(30, intField("flightTime")));
        assertTrue(dist > 0 && height > 0);
        assertEquals(100, intField("playerMoney"));
        emu.press(Emulator.FIRE);
        // one new goal: its reward, the summary screen, the next difficulty unlocked
        waitFor(50, 21, 5000);
        assertEquals(100 + (dist + height) * mult / 10 + 25, intField("playerMoney"));
        assertTrue(flag("unlocked", 2));
        assertFalse(flag("unlocked", 3));
        assertEquals(0, ((int[]) emu.get(GC, "achievementStates"))[1]);
        emu.press(Emulator.FIRE);
        waitFor(45, -1, 5000);
        waitFor(50, 18, 20000);
        byte[] saved = emu.record("ProjectNameRMS", 1);
        assertEquals(0, saved[4]);
        assertEquals(1, saved[8 + 2]);
        assertEquals(intField("playerMoney"), (saved[29] & 255) << 24 | (saved[30] & 255) << 16 | (saved[31] & 255) << 8 | saved[32] & 255);
        assertEquals(4, saved[saved.length - 1]);
    }

    @Test
    public void reachingDistance6000EndsTheRoundAndPlaysTheEnding() throws Exception {
        bootWith(save(new int[] {0, -1, -1, -1, -1}, -1, 1000, new int[] {0, 0, 0, 3, 3, 10}, 3));
        play();
        waitFlying();
        emu.hold(Emulator.FIRE);
        // a flight of 6000 takes minutes even at top speed: the boosted plane is moved to just short of it
        playerField("posX").setInt(emu.get(GC, "player"), intField("distanceStartX") + 5999 * 95 * 1024);
        waitFor(75, -1, 5000);
        emu.release(Emulator.FIRE);
        assertTrue(intField("flightDistance") >= 6000);
        assertTrue(flag("unlocked", 20));
        assertTrue(intField("playerMoney") > 1000 + 6000);
        // white text scenes, the loader, the cut-scene, then the shop over the menus
        waitFor(70, -1, 20000);
        waitFor(75, -1, 20000);
        assertTrue(intField("endingPhase") >= 2);
        waitFor(45, -1, 40000);
        waitFor(50, 18, 20000);
        assertEquals(1, emu.record("ProjectNameRMS", 1)[8 + 20]);
    }
}
