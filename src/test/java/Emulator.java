import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator's headless device inside the test JVM. Each start loads the
 * MIDlet's classes in a fresh class loader (fresh statics), as the phone window does.
 */
public class Emulator {
    /** Key codes of the default device; digit keys send '0'..'9', star '*', pound '#'. */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** Texts the emulator showed the user (errors, platformRequest URLs), oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    static {
        Message.addListener((level, title, text, thrown) -> messages.add(title + ": " + text));
    }

    public int pauseMs = 100;
    private final Thread thread;
    private MIDlet midlet;

    /** Starts the MIDlet with a record store in memory: empty at start, gone at stop. */
    public static Emulator start(String midletClass) { return start(midletClass, null); }

    /** Starts the MIDlet with record stores in files under rmsDir/.microemulator/suite-null/, kept between starts. */
    public static Emulator start(String midletClass, File rmsDir) {
        List<String> args = new ArrayList<String>();
        if (rmsDir != null) {
            System.setProperty("user.home", rmsDir.getAbsolutePath());
            Collections.addAll(args, "--rms", "file");
        }
        // the MIDlet attributes (also the jar's manifest) stand in for the JAD
        Collections.addAll(args, "--logCallLocation", "false", "--propertiesjad", "src/main/jad/Learn2Fly.jad", midletClass);
        Emulator e = new Emulator(args.toArray(new String[0]));
        e.waitUntil(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midletClass) && current() != null, 10000);
        e.midlet = MIDletBridge.getCurrentMIDlet();
        return e;
    }

    private Emulator(String[] args) {
        // Headless.main calls the MIDlet's startApp, which may never return: it gets its own thread
        thread = new Thread(() -> Headless.main(args), "midlet-start");
        thread.setDaemon(true);
        thread.start();
    }

    /** The device's side of the MIDlet: pauseApp(), startApp(), destroyApp() as the host calls them. */
    public MIDletAccess access() { return MIDletBridge.getMIDletAccess(midlet); }

    /** The device's side of the Display: key and pointer events, getCurrent(). */
    public static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

    /** The Displayable on the phone's screen, or null. */
    public static Displayable current() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null || a.getDisplayAccess() == null ? null : a.getDisplayAccess().getCurrent();
    }

    /** Presses and releases each key in turn, pauseMs after each, as the keypad does. */
    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            hold(k);
            release(k);
        }
    }

    public void hold(int keyCode) { display().keyPressed(keyCode); sleep(pauseMs); }

    public void release(int keyCode) { display().keyReleased(keyCode); sleep(pauseMs); }

    /** Waits until the condition holds (exceptions count as false); fails after timeoutMs. */
    public void waitUntil(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (Throwable t) {
                last = t;
            }
            sleep(20);
        }
        throw new AssertionError("timed out after " + timeoutMs + " ms; messages " + messages, last);
    }

    private Field field(String className, String name) throws Exception {
        Field f = Class.forName(className, true, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Value of a static field (any access) of one of the MIDlet's classes. */
    public Object get(String className, String name) {
        try {
            return field(className, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(className + "." + name, e);
        }
    }

    public void set(String className, String name, Object value) {
        try {
            field(className, name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(className + "." + name, e);
        }
    }

    /** Record recordId of the record store, or null if the store or the record is missing. */
    public byte[] record(String store, int recordId) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(recordId);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the last frame the device painted to a PNG file. */
    public void screenshot(File png) throws Exception {
        J2SEMutableImage img = (J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        ImageIO.write((RenderedImage) img.getImage(), "png", png);
    }

    /** Destroys the MIDlet as the device does on exit; waits up to 5 s for its startApp to end. */
    @SuppressWarnings("deprecation")
    public void stop() {
        try {
            access().destroyApp(true);
        } catch (Exception e) {
            // destroyed already
        }
        try {
            thread.join(5000);
            if (thread.isAlive()) thread.stop(); // a loop that ignored destroyApp
        } catch (Exception e) {
            thread.interrupt(); // Thread.stop is gone from JDK 20 on
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
