import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.media.Player;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J14 save and load, J15 pause and resume, J16 sound, J18 cheat code. */
public class StateTest extends GameTest {
    static final String RMS = "ProjectNameRMS";
    /** MicroEmulator keeps the first user.home of the JVM as its folder: one folder for the class. */
    static File dir;

    @BeforeClass
    public static void home() throws Exception {
        dir = Files.createTempDirectory("state").toFile();
        System.setProperty("user.home", dir.getAbsolutePath());
    }

    @AfterClass
    public static void removeHome() {
        deleteAll(dir);
    }

    static void deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        f.delete();
    }

    Object field(String name) {
        return emu.get(GC, name);
    }

    /** The folder of the file store, its store file removed: a first start. */
    File emptyStore() {
        deleteAll(storeFile());
        return dir;
    }

    /** The store file of the phone window's layout, under dir. */
    File storeFile() {
        return new File(dir, ".microemulator/suite-null/" + RMS + ".rs");
    }

    /** Turns the store file into a folder: the emulator can neither read nor write the store. */
    void breakStore() {
        File f = storeFile();
        deleteAll(f);
        f.getParentFile().mkdirs();
        assertTrue(f.mkdir());
    }

    void start(File rmsDir, int screen) {
        emu = Emulator.start("Learn2Fly", rmsDir);
        waitScreen(screen, 30000);
    }

    /** First start: pack T, then the sound row (0 music, 1 effects, 2 off), splash, title, main menu. */
    void toMainMenu(int soundRow) {
        start(null, 0);
        emu.press(Emulator.FIRE);
        waitScreen(1, 5000);
        for (int i = soundRow; i < 2; i++) emu.press(Emulator.UP);
        emu.press(Emulator.FIRE);
        waitScreen(2, 40000);
    }

    Player music() {
        return (Player) field("music");
    }

    @Test
    public void progressIsSavedInRecordOneAndLoadedAfterARestart() throws Exception {
        start(emptyStore(), 0);
        // no record yet: the defaults are set and saved at once
        byte[] rec = emu.record(RMS, 1);
        assertEquals(61, rec.length);
        assertArrayEquals(new byte[] {2, 1, -1, 0, -1, -1, -1, -1}, java.util.Arrays.copyOf(rec, 8));
        emu.press(Emulator.FIRE);
        waitScreen(1, 5000);
        emu.press(Emulator.UP, Emulator.FIRE); // effects only
        waitScreen(2, 40000);
        // progress a player would have earned in flights
        emu.set(GC, "achievementStates", new int[] {1, 0, 1, -1, -1});
        boolean[] goals = (boolean[]) field("unlocked");
        goals[3] = goals[20] = true;
        emu.set(GC, "playerMoney", 12345);
        emu.set(GC, "boughtLevels", new int[] {1, 2, 3, 1, 2, 6}); // groups 3 and 4 have 3 levels
        emu.set(GC, "flightCount", 7);
        // options: the vibration row toggles and saves everything
        emu.press(Emulator.DOWN, Emulator.FIRE);
        waitScreen(3, 5000);
        emu.press(Emulator.DOWN, Emulator.FIRE);
        emu.waitUntil(() -> emu.record(RMS, 1)[1] == 0, 5000);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(emu.record(RMS, 1)));
        assertEquals(1, in.readByte()); // sound choice
        assertEquals(0, in.readByte()); // vibration off
        assertEquals(0, in.readByte()); // pack T
        for (int a : new int[] {1, 0, 1, -1, -1}) assertEquals(a, in.readByte());
        for (int i = 0; i < 21; i++) assertEquals("goal " + i, i == 3 || i == 20, in.readBoolean());
        assertEquals(12345, in.readInt());
        for (int l : new int[] {1, 2, 3, 1, 2, 6}) assertEquals(l, in.readInt());
        assertEquals(7, in.readInt());
        emu.stop();

        // the same store: a saved language skips the list and opens the sound prompt
        start(dir, 1);
        assertEquals(1, intField("soundChoice"));
        assertEquals(true, field("sfxEnabled"));
        assertEquals(false, field("vibrationEnabled"));
        assertEquals(0, intField("packIndex"));
        assertArrayEquals(new int[] {1, 0, 1, -1, -1}, (int[]) field("achievementStates"));
        goals = (boolean[]) field("unlocked");
        assertTrue(goals[3] && goals[20] && !goals[0]);
        assertEquals(12345, intField("playerMoney"));
        assertArrayEquals(new int[] {1, 2, 3, 1, 2, 6}, (int[]) field("boughtLevels"));
        assertEquals(7, intField("flightCount"));
    }

    @Test
    public void aStoreThatFailsAtBootShowsTheNoticeAfterTheLanguageChoice() throws Exception {
        breakStore();
        start(dir, 0);
        // the failed default save turns into the notice, not the error screen
        assertEquals(0, intField("saveErrorState"));
        assertEquals(true, field("storeFailed"));
        emu.press(Emulator.FIRE);
        waitScreen(23, 5000);
        // left soft key continues to the sound prompt
        emu.press(Emulator.SOFT_LEFT);
        waitScreen(1, 5000);
    }

    @Test
    public void aSaveThatFailsLaterShowsTheErrorScreenUntilFire() throws Exception {
        start(emptyStore(), 0);
        breakStore();
        emu.press(Emulator.FIRE); // picking the pack saves
        emu.waitUntil(() -> intField("saveErrorState") == 2, 5000);
        assertTrue(storeFile().isDirectory());
        // the key that caused the save, and keys of neither group, leave the screen up
        emu.press(Emulator.DOWN);
        Emulator.sleep(500);
        assertEquals(2, intField("saveErrorState"));
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> intField("saveErrorState") == 0, 5000);
        waitScreen(1, 5000);
    }

    @Test
    public void hidingOrPausingTheAppPausesAndFireResumesTheMusic() throws Exception {
        toMainMenu(0);
        emu.waitUntil(() -> intField("currentTrack") == 0x8000 && music() != null && music().getState() == Player.STARTED, 5000);
        emu.access().pauseApp();
        assertEquals(7, intField("engineFlags"));
        assertNull(music());
        assertEquals(0x8000, intField("currentTrack")); // the looping track is kept to restart
        // only FIRE resumes
        emu.press(Emulator.DOWN, Emulator.SOFT_LEFT, '8');
        assertEquals(7, intField("engineFlags"));
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> intField("engineFlags") == 5, 5000);
        emu.waitUntil(() -> music() != null && music().getState() == Player.STARTED, 5000);
        assertEquals(2, intField("currentScreen"));
        // the host hiding the canvas pauses the same way
        Object canvas = Emulator.current();
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(7, intField("engineFlags"));
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> intField("engineFlags") == 5, 5000);
        // a positive pause gap from c.p leaves pausing to the run loop
        emu.set(GC, "pauseThresholdMs", (short) 5000);
        emu.access().pauseApp();
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(5, intField("engineFlags"));
    }

    @Test
    public void theSoundLoopPlaysWhatTheSoundChoiceAllows() {
        toMainMenu(1); // effects only
        // the title animation's effect a10 is audio/amr: MicroEmulator has no player for it
        assertEquals(8202, intField("currentTrack"));
        assertNull(music());
        // the main menu's music request was taken by the loop and dropped; the game runs on
        emu.waitUntil(() -> intField("playRequest") == -1, 5000);
        emu.press(Emulator.DOWN, Emulator.FIRE);
        waitScreen(3, 5000);
        // options: the sound row cycles to off, then to music only
        emu.press(Emulator.RIGHT);
        assertEquals(2, intField("soundChoice"));
        emu.press(Emulator.SOFT_RIGHT);
        waitScreen(2, 5000);
        Emulator.sleep(300);
        assertEquals(8202, intField("currentTrack"));
        assertNull(music());
        emu.press(Emulator.FIRE);
        waitScreen(3, 5000);
        emu.press(Emulator.RIGHT, Emulator.SOFT_RIGHT);
        waitScreen(2, 5000);
        // a0 is audio/midi: opened, started, and looping
        emu.waitUntil(() -> intField("currentTrack") == 0x8000 && music() != null && music().getState() == Player.STARTED, 5000);
        assertTrue(intField("playsLeft") < 0);
    }

    @Test
    public void eightDigitCodesSetTheirCheatBits() {
        start(null, 0);
        emu.press('1', '2', '3', '4', '5', '6', '7', '8', '0');
        assertEquals(0, intField("cheatProgress"));
        // a leading digit drops out of the eight kept
        emu.press('9', '8', '4', '8', '3', '6', '3', '1', '6');
        assertEquals(1, intField("cheatProgress"));
        emu.press('6', '1', '3', '6', '3', '8', '4', '8');
        assertEquals(3, intField("cheatProgress"));
        assertEquals(0, intField("currentScreen"));
    }
}
