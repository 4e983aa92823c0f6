/*
 * Starts one fresh game at its main menu before the first test and stops it after the last. Every
 * test then calls the canvas, its state and its helpers directly. Because all tests share that one
 * running game, anything a test changes stays in place for the tests that follow.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Separate parts of the game, each through the running game at its main menu. */
public class JoinsTest {

    /**
     * Set once by startGame and read by every test.
     */
    static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        game = GameHarness.canvas();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        GameHarness.stop();
    }

    @Test
    public void recordStoresSaveReadAndClear() throws Exception {
        // A save followed by a read returns the same bytes, and after a clear the read gives null.
        assertTrue(game.saveStore(2, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, game.readStore(2));
        game.clearStore(2);
        assertNull(game.readStore(2));

        // storeRecord with 0 saves the option and tutorial flags while both are false. Both are
        // then set to true, and storeRecord with 1 must bring back the saved false values.
        GameState state = game.gameState;
        game.optionOn = false;
        state.tutorialEnabled = false;
        state.storeRecord((byte) 0, 4);
        game.optionOn = true;
        state.tutorialEnabled = true;
        state.storeRecord((byte) 1, 4);
        assertFalse(game.optionOn);
        assertFalse(state.tutorialEnabled);
    }

    @Test
    public void pagedResourcesReadAPageAndAnEntry() throws Exception {
        // Reads one entry as bytes and one as a full-screen image. The image matches the 640 x 360
        // device the harness starts.
        assertEquals(182, game.loadResource(5123).length);
        Image panel = ResourceLoader.getImage(29699);
        assertEquals(640, panel.getWidth());
        assertEquals(360, panel.getHeight());
    }

    @Test
    public void everyStoryPictureLoads() throws Exception {
        for (int i = 0; i <= 7; i++) {
            game.loadBackgroundImage(i);
            assertNotNull("picture " + i, game.cachedImage);
        }
    }

    @Test
    public void soundStaysEnabledAcrossPauseAndResume() throws Exception {
        AudioPlayer audio = game.audioPlayer;
        assertTrue(audio.isEnabled());
        // The pause runs asynchronously, so the test waits on the paused flag. isEnabled must stay
        // true while paused.
        MIDletBridge.getMIDletAccess().pauseApp();
        GameHarness.waitFor("the pause", () -> game.paused);
        assertTrue("the saved state is reported while paused", audio.isEnabled());
        MIDletBridge.getMIDletAccess().startApp();
        GameHarness.waitFor("the resume", () -> !game.paused);
        assertTrue(audio.isEnabled());
    }

    @Test
    public void tileLayerDrawsTheSpritesThatOverlapTheClip() throws Exception {
        final StringBuffer drawn = new StringBuffer();
        TileLayer layer = TileLayer.create(100, 50);
        layer.resetSprites(4, false);
        // Each sprite is 40 wide, and the clip is 0 to 100. So 150 to 190 lies outside, -30 to 10
        // and 40 to 80 overlap, and -70 to -30 only touches the left edge. The two overlapping
        // sprites are drawn in the order they were added.
        int[] xs = {150, -30, 40, -70};
        for (int x : xs) {
            final int at = x;
            layer.addSprite(new SpriteBase() {
                public int getX(int t) { return 0; }
                public int getY(int t) { return 0; }
                public int getWidth(int t) { return 40; }
                public int getHeight(int t) { return 20; }
                public void drawAt(Graphics g, int px, int py, int t) { drawn.append(at).append(' '); }
            }, x, 10, 0);
        }
        layer.setOffset(0, 0);
        layer.paint(Image.createImage(100, 50).getGraphics());
        assertEquals("-30 40 ", drawn.toString());
    }

    @Test
    public void billingManagerReadsLicenceRows() throws Exception {
        BillingManager billing = new BillingManager(game.midlet, game);
        // Expects four licence rows, where column 0 equals column 1 and the text, price and
        // currency columns are filled.
        Vector rows = billing.getLicenseOptions(BillingSession.newListSession());
        assertEquals(4, rows.size());
        String[] first = (String[]) rows.elementAt(0);
        assertEquals(first[0], first[1]);
        assertTrue(first[2] != null && first[6] != null && first[7] != null);
        billing.release();
    }

    @Test
    public void keyPredicatesAnswerHostKeysAndTouchFlags() throws Exception {
        final GameState state = game.gameState;
        // A flag set directly is consumed by its first read.
        GameCanvas.num9Pressed = true;
        assertTrue(state.shopKeyPressed());
        assertFalse("a tap counts once", state.shopKeyPressed());
        GameHarness.display().keyPressed('9');
        boolean seen = false;
        // The host key reaches the game loop on another thread and is published for only one
        // frame, so the test polls for up to 2 s.
        for (long end = System.currentTimeMillis() + 2000; !seen && System.currentTimeMillis() < end; ) {
            seen = state.shopKeyPressed();
        }
        GameHarness.display().keyReleased('9');
        assertTrue("the host key '9' is published for a frame", seen);
    }
}
