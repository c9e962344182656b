import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.After;

/** What the test classes share: the game running in the emulator, its fields, its list screens, its save record. */
public abstract class GameTest {
    static final String GC = "GameCanvas";
    Emulator emu;

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    int intField(String name) {
        return ((Number) emu.get(GC, name)).intValue();
    }

    /** The menus' mode (50) shows the list screen s. */
    boolean screen(int s) {
        return intField("gameMode") == 50 && intField("currentScreen") == s;
    }

    void waitScreen(int s, long ms) {
        emu.waitUntil(() -> screen(s), ms);
    }

    /** Record 1 in saveState's layout: sound off, no vibration, pack T, 5 difficulty states, 21 goals (only goal set), money, 6 upgrade levels, flights. */
    static byte[] save(int[] states, int goal, int money, int[] upgrades, int flights) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(2);
        d.writeByte(0);
        d.writeByte(0);
        for (int x : states) d.writeByte(x);
        for (int k = 0; k < 21; k++) d.writeBoolean(k == goal);
        d.writeInt(money);
        for (int x : upgrades) d.writeInt(x);
        d.writeInt(flights);
        return b.toByteArray();
    }
}
