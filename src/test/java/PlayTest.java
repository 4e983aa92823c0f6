import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Playing the first level: moves, enemies, pause, death, sound. */
public class PlayTest {

    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    @After
    public void tearDown() throws Exception {
        GameHarness.stop();
    }

    /** Main menu New, through the story picture (and tutorial pages) to the first level. */
    static GameCanvas newGame() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        GameHarness.key(FIRE);
        GameHarness.toPlay();
        final GameCanvas game = GameHarness.canvas();
        GameHarness.waitFor("the player's entry", () -> game.actionState == 0);
        return game;
    }

    static int x(GameCanvas game) {
        return game.posX >> 8;
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, String what, java.util.concurrent.Callable<Boolean> until) throws Exception {
        GameHarness.display().keyPressed(key);
        GameHarness.waitFor(what, until);
        GameHarness.display().keyReleased(key);
        GameHarness.frames(3);
    }

    /** Touches a gameplay touch zone until the condition holds. */
    static void touch(int px, int py, String what, java.util.concurrent.Callable<Boolean> until) throws Exception {
        GameHarness.display().pointerPressed(px, py);
        GameHarness.waitFor(what, until);
        GameHarness.display().pointerReleased(px, py);
        GameHarness.frames(3);
    }

    /**
     * Level 1: type-4 enemy at x 300 (drops health), type-0 at 400 (drops 20 money), a 10-money
     * pickup at 200. Keys walk and jump, the touch zones walk and attack; the enemy's health falls
     * by its hit value 40 and it dies; an enemy's hit takes 10 health; the health drop gives 25 up
     * to 100.
     */
    @Test
    public void playTheFirstLevelByKeysAndTouch() throws Exception {
        final GameCanvas game = newGame();
        final short[] first = game.world.entityStates[0], second = game.world.entityStates[1];
        assertEquals(4, first[0]);
        assertEquals(100, game.playerHealth);
        assertEquals(0, game.camX);
        assertEquals("the camera clamps to the 368-px map bottom", 8, game.camY);
        assertEquals("the level's first message", 167, game.gameState.messageId);
        GameHarness.waitFor("the message to close", () -> !game.gameState.messageVisible);

        hold(RIGHT, "walking right (armed walk sequence 123) to the money",
                () -> game.actors[1][0].getSequence() == 123 && game.money == 110);
        hold(RIGHT, "x 216", () -> x(game) >= 216);
        int atX = x(game);
        hold(UP, "a jump (sequence 73)", () -> game.actionState == 3 && game.actors[1][0].getSequence() == 73);
        GameHarness.waitFor("landing", () -> game.actionState == 0);
        assertEquals(atX, x(game));

        touch(500, 250, "the attack zone hits", () -> game.actionState == 4 && first[7] == 60);
        touch(500, 250, "the enemy dies", () -> first[7] == 0 && first[6] >= 10);

        touch(180, 270, "the right zone walks to the second enemy, which hits",
                () -> game.playerHealth == 90);
        assertTrue("the enemy attacked", second[6] == 3);
        touch(40, 280, "the left zone walks back over the health drop",
                () -> x(game) < 260 && first[22] == 1);
        assertEquals("90 + 25, capped", 100, game.playerHealth);
        assertEquals(0, game.camX);
    }

    /**
     * The pause key is refused while enemies are active (EnemyManager activeCount); with them gone
     * (column 16 set here) the right soft key and its touch corner pause, Resume returns to the
     * level in place, and the music stops and starts again. The system pause does the same.
     */
    @Test
    public void pauseAndResumeInPlace() throws Exception {
        final GameCanvas game = newGame();
        hold(RIGHT, "x 100", () -> x(game) >= 100);
        final int atX = x(game);
        GameHarness.waitFor("the level music", () -> game.audioPlayer.isSoundPlaying(0));
        GameHarness.key(SOFT_R);
        assertEquals("no pause beside active enemies", 12, GameHarness.screen());
        for (int i = 0; i < game.entityTotal; i++) {
            game.world.entityStates[i][16] = 1;
        }
        GameHarness.frames(3);

        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(14);
        assertTrue(!game.audioPlayer.isSoundPlaying(0));
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(12);
        assertEquals(atX, x(game));
        GameHarness.waitFor("the music again", () -> game.audioPlayer.isSoundPlaying(0));

        GameHarness.tap(600, 20);
        GameHarness.waitForScreen(14);
        GameHarness.tap(300, 150);
        GameHarness.waitForScreen(12);

        game.hideNotify();
        GameHarness.waitFor("the system pause", () -> GameHarness.screen() == 14 && game.paused);
        assertTrue(!game.audioPlayer.isSoundPlaying(0));
        game.showNotify();
        GameHarness.waitFor("the resume", () -> !game.paused);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(12);
        assertEquals(atX, x(game));
        GameHarness.waitFor("the music again", () -> game.audioPlayer.isSoundPlaying(0));
    }

    /** Walks into the enemies with 5 health (set here) until the game-over screen 26. */
    static void dieOnce(final GameCanvas game) throws Exception {
        GameHarness.waitFor("the player's entry", () -> game.gameState.SCREEN == 12 && game.actionState == 0);
        assertEquals(100, game.playerHealth);
        game.playerHealth = 5;
        hold(RIGHT, "a deadly hit", () -> game.actionState == 7);
        assertEquals(0, game.playerHealth);
        GameHarness.waitForScreen(26);
    }

    /**
     * Continue on 26 restarts the level: free with billing off (the field is cleared here), 50
     * credits with the JAD's billing on, and with under 50 (set here) it leads to the credit packs
     * 53, whose back returns to the menu; the menu's Continue then goes through pay-to-continue 42.
     */
    @Test
    public void deathThenFreePaidAndRefusedContinue() throws Exception {
        final GameCanvas game = newGame();
        game.billingEnabled = false;
        dieOnce(game);
        assertEquals("the pickup on the way", 110, game.money);
        GameHarness.key(SOFT_L);
        GameHarness.waitForScreen(11);
        assertEquals("free", 110, game.money);
        GameHarness.waitForScreen(12);
        assertTrue("the level restarts at the checkpoint passed", x(game) > 150 && x(game) < 260);

        game.billingEnabled = true;
        dieOnce(game);
        GameHarness.key(SOFT_L);
        GameHarness.waitForScreen(11);
        assertEquals("paid", 110 - 50, game.money);

        dieOnce(game);
        game.money = 40;
        GameHarness.key(SOFT_L);
        GameHarness.waitForScreen(53);
        assertEquals(40, game.money);
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(4);

        // the continue is still owed: the menu's Continue asks to pay first (42), too few credits
        // lead to the packs, and the pack bought there pays for the continue
        assertTrue(game.gameState.canContinue);
        for (int i = 0; i < 10 && game.gameState.menuIndex != 0; i++) {
            GameHarness.key(UP);
            GameHarness.frames(8);
        }
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(42);
        GameHarness.key(SOFT_L);
        GameHarness.waitForScreen(53);
        GameHarness.key(SOFT_L);
        GameHarness.waitForScreen(55);
        GameHarness.key(SOFT_L);
        GameHarness.waitForScreen(11);
        assertEquals("40 + the 50 pack - 50", 40, game.money);
    }

    /** Sound on: the title music (slot 3) starts and keeps looping past its 2-s track; the menu stops it. */
    @Test
    public void titleMusicLoops() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.waitForScreen(1);
        GameHarness.key(SOFT_L);
        GameHarness.waitForScreen(3);
        final GameCanvas game = GameHarness.canvas();
        GameHarness.waitFor("the title music", () -> game.audioPlayer.isSoundPlaying(3));
        Thread.sleep(2500);
        assertTrue(game.audioPlayer.isSoundPlaying(3));
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(4);
        assertTrue(!game.audioPlayer.isSoundPlaying(3));
    }
}
