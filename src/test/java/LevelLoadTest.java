import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LevelLoadTest {

    @After
    public void tearDown() throws Exception {
        GameHarness.stop();
    }

    /** New game loads the first level's bitstream through the canvas's level callbacks. */
    @Test
    public void newGameLoadsTheFirstLevel() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        GameHarness.key(-5);
        GameHarness.waitForScreen(11);
        final GameCanvas game = GameHarness.canvas();
        GameHarness.waitFor("the end of the loading", () -> game.gameState.SCREEN != 11);
        // onMapSize and onTileChanged: ground on rows 20-22 of a 40 x 23 map of 16-px tiles
        assertEquals(640, game.worldWidth);
        assertEquals(1, game.tileAt(100, 330));
        assertEquals(0, game.tileAt(100, 100));
        // onLayerSetup counts the entities, onFill stores their rows
        assertEquals(2, game.entityTotal);
        int types = 0;
        for (int i = 0; i < game.entityTotal; i++) {
            types |= 1 << game.world.entityStates[i][0];
        }
        assertEquals("a type-0 and a type-4 enemy", (1 << 0) | (1 << 4), types);
        // onFill code 41: the player start at (40, 320)
        assertEquals(40, game.posX >> 8);
        assertEquals(320, game.posY >> 8);
        assertTrue(game.mode == 1);
    }
}
