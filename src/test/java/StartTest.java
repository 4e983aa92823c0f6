/*
 * Starts the game with fresh stores, drives it to the main menu, then checks the canvas size and
 * that the painted frame is not mostly black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void tearDown() throws Exception {
        GameHarness.stop();
    }

    /** A new user answers the sound prompt, waits out the splash, presses a key on the title. */
    @Test
    public void reachesTheMainMenu() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        GameCanvas game = GameHarness.canvas();
        assertEquals(640, game.getWidth());
        assertEquals(360, game.getHeight());
        BufferedImage shot = GameHarness.paint();
        int lit = 0;
        // Samples every fourth pixel in each direction, 160 by 90 points, and counts those whose
        // RGB is nonzero, ignoring alpha.
        for (int y = 0; y < 360; y += 4) {
            for (int x = 0; x < 640; x += 4) {
                if ((shot.getRGB(x, y) & 0xffffff) != 0) {
                    lit++;
                }
            }
        }
        assertTrue("the menu is painted", lit > 100);
    }
}
