import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** New game, level progress to the boss and the menu, save and Continue. */
public class ProgressTest {

    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_R = -7;

    /** Screens in the order the game showed them, each with mode, actionState2 and player x. */
    final List<int[]> trail = new ArrayList<int[]>();
    volatile boolean watching;
    volatile int lastSeen = -1;

    @After
    public void tearDown() throws Exception {
        watching = false;
        GameHarness.stop();
    }

    static GameCanvas game() {
        return GameHarness.canvas();
    }

    void watch() {
        watching = true;
        Thread t = new Thread(() -> {
            while (watching) {
                GameCanvas g = game();
                int screen = g == null || g.gameState == null ? -1 : g.gameState.SCREEN;
                if (screen != -1 && screen != lastSeen) {
                    synchronized (trail) {
                        trail.add(new int[] {screen, g.mode, g.actionState2, g.posX >> 8,
                                g.cachedImage != null ? g.backgroundId : -1});
                    }
                    lastSeen = screen;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The screens seen since the last call, up to the present one. */
    List<int[]> seen() throws Exception {
        GameHarness.waitFor("the watcher", () -> lastSeen == GameHarness.screen());
        synchronized (trail) {
            List<int[]> s = new ArrayList<int[]>(trail);
            trail.clear();
            return s;
        }
    }

    static String screens(List<int[]> s) {
        StringBuilder b = new StringBuilder();
        for (int[] e : s) {
            b.append(e[0]).append(' ');
        }
        return b.toString().trim();
    }

    static int[] find(List<int[]> s, int screen) {
        for (int[] e : s) {
            if (e[0] == screen) {
                return e;
            }
        }
        return null;
    }

    /** Holds right until the game leaves gameplay (an exit, a cutscene or a story screen). */
    static void walkRightUntilPlayEnds() throws Exception {
        GameHarness.display().keyPressed(RIGHT);
        GameHarness.waitFor("the end of play", () -> GameHarness.screen() != 12);
        GameHarness.display().keyReleased(RIGHT);
    }

    static int checkpoint(GameCanvas g) {
        for (int i = 0; i < g.pickupCount; i++) {
            if (g.pickupData[i][3] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * New loads the first level through the story picture and the tutorial; each mode ends as its
     * code says and the next loads through 36; the boss's end leads to the menu.
     */
    @Test
    public void newGamePlaysThroughTheFourLevelsToTheBossAndTheMenu() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        watch();
        GameHarness.key(FIRE); // New: no save yet
        GameHarness.toPlay();
        List<int[]> s = seen();
        assertEquals("4 11 36 29 12", screens(s));
        assertEquals("the story picture and caption 24 of the first chapter", 24, find(s, 36)[4]);
        assertEquals(1, game().mode);
        assertEquals(40, game().posX >> 8);

        // mode 1: the exit marker (x 560) fires 0..100 px left of it, then 36 leads to mode 2
        walkRightUntilPlayEnds();
        int[] exit = find(seen(), 36);
        assertEquals(2, exit[2]);
        assertTrue("exit fired at x " + exit[3], exit[3] >= 460 && exit[3] <= 560);
        assertEquals("the chapter 2 picture", 25, exit[4]);
        GameHarness.key(FIRE);
        GameHarness.waitFor("mode 2 play", () -> GameHarness.screen() == 12 && game().mode == 2);

        // mode 2: the cutscene marker (x 300) shows 36 once, play resumes, the exit box (x 480) ends it
        walkRightUntilPlayEnds();
        int[] cutscene = find(seen(), 36);
        assertEquals(3, cutscene[2]);
        assertTrue(cutscene[3] >= 200 && cutscene[3] <= 300);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(12);
        assertEquals(2, game().mode);
        walkRightUntilPlayEnds();
        GameHarness.toPlay();
        s = seen();
        assertEquals("12 11 36 12", screens(s));
        assertTrue(find(s, 11)[3] >= 480);
        assertEquals("mode 3 loads through its picture", 27, find(s, 36)[4]);
        assertEquals(3, game().mode);

        // mode 3 (960 px wide, the camera follows): the exit box (x 460) goes to 36 first, then
        // mode 4 loads
        walkRightUntilPlayEnds();
        assertTrue("the camera followed: " + game().camX, game().camX > 0 && game().camX <= 320);
        GameHarness.toPlay();
        s = seen();
        assertEquals("36 11 12", screens(s));
        assertEquals(5, find(s, 36)[2]);
        assertTrue(find(s, 36)[3] >= 460);
        assertEquals(4, game().mode);

        // mode 4: the boss (x 380) shows its intro, then shoots; its 1000 health takes some 25 hits
        walkRightUntilPlayEnds();
        assertEquals("the boss's intro", 6, find(seen(), 36)[2]);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(12);
        final GameCanvas g = game();
        final int health = g.playerHealth;
        GameHarness.waitFor("a boss projectile to hit", () -> g.playerHealth < health);
        int boss = 0;
        while (g.world.entityStates[boss][0] != 3) {
            boss++;
        }
        final int b = boss;
        assertEquals("the boss's bar starts full", 1000, g.world.entityStates[b][7]);
        long end = System.currentTimeMillis() + 60000;
        while (GameHarness.screen() == 12 && g.world.entityStates[b][7] > 0
                && System.currentTimeMillis() < end) {
            int gap = g.world.entityStates[b][4] - (g.posX >> 8);
            GameHarness.key(gap > 80 ? RIGHT : gap < -20 ? LEFT : FIRE);
        }
        assertTrue("the boss was beaten", g.world.entityStates[b][7] <= 0);
        GameHarness.display().keyPressed(FIRE); // held as the boss dies
        GameHarness.waitFor("the boss's end", () -> GameHarness.screen() != 12);
        GameHarness.display().keyReleased(FIRE);
        assertEquals(7, find(seen(), 36)[2]);
        for (int i = 0; i < 20 && GameHarness.screen() == 36; i++) {
            GameHarness.key(FIRE);
        }
        assertEquals(4, GameHarness.screen());
        assertEquals(1, g.mode);
        assertFalse("no game to continue", g.gameState.canContinue);
        assertNull("the boss's end cleared the save", g.readStore(0));

        // New in the same session plays level 1 to its own exit
        GameHarness.key(FIRE);
        GameHarness.toPlay();
        assertEquals(1, g.mode);
        seen();
        walkRightUntilPlayEnds();
        s = seen();
        assertEquals("level 1's own exit, not an earlier level's box", "36", screens(s));
        assertEquals(2, s.get(0)[2]);
    }

    /** With the JAD's Demo: demo, the first level's exit ends on the demo screen. */
    @Test
    public void demoStopsAfterTheFirstLevel() throws Exception {
        GameHarness.startFresh("demo");
        GameHarness.toMainMenu();
        GameHarness.key(FIRE);
        GameHarness.toPlay();
        walkRightUntilPlayEnds();
        assertEquals(36, GameHarness.screen());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(23);
        assertEquals(1, game().mode);
        assertFalse(game().gameState.canContinue);
        assertNull(game().readStore(0));
    }

    /**
     * The checkpoint saves; after a restart Continue resumes the level there, pickups taken; New
     * then asks to overwrite (18) and starts the level anew.
     */
    @Test
    public void checkpointIsContinuedAfterARestartAndNewOverwritesIt() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        GameHarness.key(FIRE);
        GameHarness.toPlay();
        final GameCanvas g = game();
        final int cp = checkpoint(g);
        GameHarness.display().keyPressed(RIGHT);
        GameHarness.waitFor("the checkpoint", () -> g.pickupData[cp][2] == 1);
        GameHarness.display().keyReleased(RIGHT);
        GameHarness.frames(5);
        byte[] saved = g.readStore(0);
        int savedX = java.nio.ByteBuffer.wrap(saved, 2, 4).getInt() >> 8;
        assertTrue("saved at the checkpoint, x " + savedX, savedX > 150 && savedX < 260);
        int money = g.money;
        GameHarness.stop();

        GameHarness.start(null);
        GameHarness.toMainMenu();
        watch();
        assertEquals("Continue is the first entry", 0, game().gameState.menuIndex);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(12);
        assertEquals("resumed play goes straight to the game", "4 11 12", screens(seen()));
        GameCanvas h = game();
        assertEquals(1, h.mode);
        assertEquals(savedX, h.posX >> 8);
        assertEquals(money, h.money);
        for (int i = 0; i < h.pickupCount; i++) {
            assertEquals("the money pickup and the checkpoint stay taken", 1, h.pickupData[i][2]);
        }
        GameHarness.stop();

        GameHarness.start(null);
        GameHarness.toMainMenu();
        seen();
        GameHarness.key(DOWN); // New
        GameHarness.frames(8);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(18);
        GameHarness.key(FIRE);
        GameHarness.toPlay();
        assertEquals("18 11 36 29 12", screens(seen()));
        assertEquals(40, game().posX >> 8);
        assertEquals(0, game().pickupData[cp][2]);
    }
}
