import static org.junit.Assert.*;

import org.junit.Test;

/** J1-J4: boot loading, language choice, sound prompt and the way to the main menu. */
public class BootTest extends GameTest {
    /** Starts the game and waits for the list screen the boot loader ends on. */
    Emulator boot(int screen) {
        emu = Emulator.start("Learn2Fly");
        waitScreen(screen, 30000);
        return emu;
    }

    /** Text id of the loaded pack, decoded through the char table. */
    String text(int id) {
        short[] glyphs = ((short[][]) emu.get(GC, "packTexts"))[id];
        char[] chars = (char[]) emu.get(GC, "charTable");
        StringBuilder sb = new StringBuilder();
        for (short g : glyphs) sb.append(chars[g]);
        return sb.toString();
    }

    @Test
    public void bootLoadsDataAndListsThePacks() {
        boot(0);
        assertNotNull(emu.get(GC, "charTable"));
        Object[] sprites = (Object[]) emu.get(GC, "sprites");
        for (int i : new int[] {0, 1, 2, 5, 7, 8, 9, 10}) assertNotNull("sprite " + i, sprites[i]);
        // one row per pack of the index, no pack loaded yet
        assertEquals(2, intField("itemCount"));
        assertEquals(-1, intField("packIndex"));
    }

    @Test
    public void choosingTheSecondPackLoadsItsTextsAndSavesTheChoice() {
        boot(0);
        emu.press(Emulator.DOWN, Emulator.FIRE);
        emu.waitUntil(() -> intField("currentScreen") == 1, 5000);
        assertEquals(1, intField("packIndex"));
        assertEquals("U33", text(33));
        byte[] saved = emu.record("ProjectNameRMS", 1);
        assertEquals(1, saved[2]);
    }

    @Test
    public void soundChoiceSetsTheFlagsAndTheMainMenuFollows() {
        boot(0);
        emu.press(Emulator.FIRE);
        emu.waitUntil(() -> intField("currentScreen") == 1, 5000);
        assertEquals("T48", text(48));
        // the cursor starts on the last row (off); two rows up is music only
        emu.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        emu.waitUntil(() -> intField("gameMode") == 20, 5000);
        assertEquals(true, emu.get(GC, "musicEnabled"));
        assertEquals(false, emu.get(GC, "sfxEnabled"));
        // splash, title animation, then the main menu
        emu.waitUntil(() -> intField("gameMode") == 40, 15000);
        waitScreen(2, 30000);
        // the manifest has MIDlet-Info-URL, so "more games" is enabled
        assertEquals(true, emu.get(GC, "hasInfoUrl"));
    }
}
