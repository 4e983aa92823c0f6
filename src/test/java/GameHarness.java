import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it as a user
 * would: key presses, taps and drags, then waits for the screen the game reaches.
 */
public class GameHarness {

    static volatile BufferedImage lastFrame;

    /** Clears the record stores and starts the MIDlet with the JAD's properties (Demo changed). */
    public static void startFresh(String demo) throws Exception {
        File home = new File(System.getProperty("user.home"));
        deleteTree(new File(home, ".microemulator"));
        start(demo);
    }

    public static void start(String demo) throws Exception {
        File home = new File(System.getProperty("user.home"));
        new File(home, ".microemulator").mkdirs();
        java.nio.file.Files.write(new File(home, ".asoundrc").toPath(),
                "pcm.!default { type null }\n".getBytes("US-ASCII"));
        // A phone runs each MIDlet in a new VM. The base sizes its view only when its static screen
        // size changes, so a second start in this JVM would draw nothing: clear it as a new VM has.
        java.lang.reflect.Field size = GameCanvasBase.class.getDeclaredField("screenWidth");
        size.setAccessible(true);
        size.setInt(null, 0);
        String jad = new File("JCMIDlet.jad").getAbsolutePath();
        if (demo != null) {
            String text = new String(java.nio.file.Files.readAllBytes(new File(jad).toPath()), "UTF-8");
            File copy = new File(home, "test.jad");
            java.nio.file.Files.write(copy.toPath(),
                    text.replace("Demo: full", "Demo: " + demo).getBytes("UTF-8"));
            jad = copy.getAbsolutePath();
        }
        Headless.main(new String[] {"--resizableDevice", "640", "360", "--propertiesjad", jad,
                "--appclassloader", "system", "--rms", "file", "JCMIDlet"});
        DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(screen -> {
            BufferedImage copy = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = copy.getGraphics();
            g.drawImage(((J2SEMutableImage) screen).getImage(), 0, 0, null);
            g.dispose();
            lastFrame = copy;
        });
        waitFor("the game canvas", () -> canvas() != null && canvas().gameState != null
                && canvas().gameState.SCREEN != 0);
    }

    public static void stop() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        Thread loop = GameCanvasBase.thread;
        if (access != null) {
            access.destroyApp(true);
        }
        if (loop != null) {
            loop.join(10000); // its last step (a save, say) ends before the next start
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    public static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public static GameCanvas canvas() {
        DisplayAccess d = display();
        return d != null && d.getCurrent() instanceof GameCanvas ? (GameCanvas) d.getCurrent() : null;
    }

    public static int screen() {
        return canvas().gameState.SCREEN;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits for the screen, then until it takes input: a new frame has begun (the step that
     * switched to it has cleared the keys) and no menu highlight is still moving.
     */
    public static void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, () -> screen() == screen);
        final long shown = frameStart();
        waitFor("screen " + screen + " to take input", () -> frameStart() != shown
                && canvas().busyState == 0);
    }

    /** When the game loop's latest frame began. */
    static long frameStart() throws Exception {
        java.lang.reflect.Field tick = GameCanvasBase.class.getDeclaredField("lastTickTime");
        tick.setAccessible(true);
        return tick.getLong(canvas());
    }

    /** Lets the game loop run for a number of frames. */
    public static void frames(int n) throws InterruptedException {
        Thread.sleep(45L * n);
    }

    /** Returns once the emulator's event thread has handled every event queued before. */
    static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Presses and releases a key, giving the game loop a few frames to see it. */
    public static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        sync();
        frames(3);
        display().keyReleased(code);
        sync();
        frames(3);
    }

    public static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        sync();
        frames(3);
        display().pointerReleased(x, y);
        sync();
        frames(20);
    }

    public static void drag(int x0, int y0, int x1, int y1, int steps) throws InterruptedException {
        display().pointerPressed(x0, y0);
        sync();
        for (int i = 1; i <= steps; i++) {
            display().pointerDragged(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
            sync();
            frames(2);
        }
        display().pointerReleased(x1, y1);
        sync();
        frames(3);
    }

    /** The last frame the game painted on the emulator's screen. */
    public static BufferedImage paint() throws Exception {
        lastFrame = null;
        waitFor("a painted frame", () -> lastFrame != null);
        return lastFrame;
    }

    /** Confirms the story picture (36) and the tutorial pages (29) until gameplay (12) shows. */
    public static void toPlay() throws Exception {
        waitFor("gameplay", () -> {
            if (screen() == 36 || screen() == 29) {
                key(-5);
            }
            return screen() == 12;
        });
    }

    /** From the sound prompt through the splash and the title to the main menu. */
    public static void toMainMenu() throws Exception {
        waitForScreen(1);
        key(-6);
        waitForScreen(3);
        key(-5);
        waitForScreen(4);
    }
}
