import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Shop (39 -> 37 -> 54), equipment (38) and credit packs (53 -> 55 -> 41), driven by keys and
 * taps. The wallet starts at 100; prices: weapons 30/60/90/120, magic 40/60/80.
 */
public class ShopTest {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    @After
    public void tearDown() throws Exception {
        GameHarness.stop();
    }

    static GameState s() {
        return GameHarness.canvas().gameState;
    }

    static int money() {
        return GameHarness.canvas().money;
    }

    static void key(int code, int screen) throws Exception {
        GameHarness.key(code);
        GameHarness.waitForScreen(screen);
    }

    static void tap(int x, int y, int screen) throws Exception {
        GameHarness.tap(x, y);
        GameHarness.waitForScreen(screen);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameHarness.key(code);
            GameHarness.frames(8);
        }
    }

    /** Moves the highlight down to a menu entry (the pause menu opens where the last menu was left). */
    static void select(int index) throws Exception {
        for (int i = 0; i < 10 && s().menuIndex != index; i++) {
            keys(DOWN, 1);
        }
        assertEquals(index, s().menuIndex);
    }

    /** Fresh start; main menu without Continue: 6 shop, 7 credit packs (Up wraps from 0 to 9). */
    static void freshMenuEntry(int entry, int screen) throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        keys(UP, 10 - entry);
        assertEquals(entry, s().menuIndex);
        key(FIRE, screen);
    }

    /** Chosen New game: through loading to play; the enemies near the start are taken out so that pause is allowed. */
    static void toPlay() throws Exception {
        GameHarness.toPlay();
        GameHarness.frames(10);
        GameCanvas game = GameHarness.canvas();
        for (int i = 0; i < game.entityTotal; i++) {
            game.world.entityStates[i][16] = 1;
        }
        GameHarness.frames(5);
    }

    /** Restarts with the record stores kept; waits until the wallet is read back (after the inventory). */
    static void restart(int credits) throws Exception {
        GameHarness.stop();
        GameHarness.start(null);
        GameHarness.waitFor("the wallet read back", () -> GameHarness.screen() == 1 && money() == credits);
    }

    /** Keys: back steps out of each shop screen; a weapon bought is paid, worn and kept after a restart. */
    @Test
    public void menuShopBuysAWeaponThatSurvivesARestart() throws Exception {
        freshMenuEntry(6, 39);
        key(SOFT_R, 4);
        assertEquals(6, s().menuIndex);
        key(FIRE, 39);
        key(FIRE, 37);
        assertEquals("first weapon on sale", 1, s().shopItem);
        assertEquals(30, s().itemPrice);
        key(FIRE, 54);
        key(SOFT_R, 37);
        key(SOFT_R, 39);
        key(FIRE, 37);
        key(FIRE, 54);
        key(FIRE, 4);
        assertEquals(70, money());
        assertEquals("bought and worn", 2, s().weapons[1][0]);
        assertEquals("the starter is put away", 1, s().weapons[0][0]);
        assertEquals(1, s().equippedWeapon);

        restart(70);
        assertEquals(2, s().weapons[1][0]);
        assertEquals(1, s().equippedWeapon);
    }

    /** Too few credits lead to the packs; back refuses, a bought pack leads back to the item. */
    @Test
    public void tooFewCreditsBuyAPackThenTheItem() throws Exception {
        freshMenuEntry(6, 39);
        tap(320, 110, 37);               // a tap on the highlighted entry: weapons
        tap(150 + 93 * 3 + 30, 100, 37); // the fourth on sale: 120 credits
        assertEquals(120, s().itemPrice);
        tap(320, 310, 54);               // buy box
        tap(20, 330, 53);                // left soft key: not enough credits
        key(SOFT_R, 4);
        assertEquals("on the packs entry", 7, s().menuIndex);
        assertEquals(100, money());
        assertEquals("not bought", 0, s().weapons[4][0]);

        keys(UP, 1);
        key(FIRE, 39);
        key(FIRE, 37);
        assertEquals(4, s().shopItem);
        key(FIRE, 54);
        key(FIRE, 53);
        tap(200, 83 + 57 + 17, 53);      // pack row 1: 100 credits
        assertEquals(1, s().packIndex);
        tap(20, 330, 55);
        key(SOFT_R, 53);
        key(FIRE, 55);
        key(FIRE, 37);
        assertEquals(200, money());
        assertEquals("back on the item", 4, s().shopItem);
        key(FIRE, 54);
        key(FIRE, 4);
        assertEquals(80, money());
        assertEquals(2, s().weapons[4][0]);

        restart(80);
        assertEquals(2, s().weapons[4][0]);
    }

    /** Packs from the main menu: 500 credits, done screen 41, back on the menu; the wallet is saved. */
    @Test
    public void packFromTheMenuAddsToTheWallet() throws Exception {
        freshMenuEntry(7, 53);
        keys(RIGHT, 4);
        assertEquals(3, s().packIndex);
        key(FIRE, 55);
        key(FIRE, 41);
        assertEquals(600, money());
        key(FIRE, 4);
        restart(600);
    }

    /**
     * After a visit of the menu's shop, purchases in the pause shop return to play and are worn;
     * equipment 38 (shop key, touch corner) puts them away and on again; a pack from pause goes
     * to 41 and back to pause; quitting saves; the menu's shop then steps back to the menu.
     */
    @Test
    public void pauseShopAndEquipment() throws Exception {
        freshMenuEntry(6, 39);
        key(SOFT_R, 4);
        keys(DOWN, 4);
        assertEquals("New game", 0, s().menuIndex);
        key(FIRE, 11);
        toPlay();
        key(SOFT_R, 14);
        select(2);
        key(FIRE, 39);
        key(FIRE, 37);
        key(FIRE, 54);
        key(FIRE, 12);
        assertEquals(70, money());
        assertEquals(1, s().equippedWeapon);

        s().shopScroll = 3;              // as a tap on a fourth weapon in 38 leaves it
        key(SOFT_R, 14);
        select(2);
        key(FIRE, 39);
        keys(DOWN, 1);
        key(FIRE, 37);
        tap(150 + 30, 100, 37);          // first magic: 40 credits
        key(FIRE, 54);
        key(FIRE, 12);
        assertEquals(30, money());
        assertEquals("worn", 2, s().magic[0][0]);
        assertEquals("shown on the player", 0, s().activeMagic);
        assertEquals(0, s().equippedMagic[0]);

        key(SOFT_L, 38);                 // the shop key
        key(RIGHT, 38);
        assertEquals("magic row", 1, s().shopTab);
        GameHarness.key(FIRE);
        assertEquals("magic put away", 1, s().magic[0][0]);
        assertEquals(-1, s().activeMagic);
        tap(150 + 93 + 30, 110, 38);     // weapon 1: put away
        assertEquals(1, s().weapons[1][0]);
        key(SOFT_R, 38);
        assertEquals("no leaving without a weapon", 38, GameHarness.screen());
        tap(150 + 30, 110, 38);          // starter weapon: worn
        assertEquals(2, s().weapons[0][0]);
        assertEquals(0, s().equippedWeapon);
        key(SOFT_R, 12);
        GameHarness.frames(10);
        int seq = GameHarness.canvas().actors[1][0].getSequence();
        assertTrue("the starter's animations: " + seq, seq == 39 || seq == 40 || seq == 143 || seq == 144);
        tap(30, 30, 38);                 // the touch corner
        tap(150 + 30, 190 + 20, 38);     // magic: worn again
        assertEquals(2, s().magic[0][0]);
        assertEquals(0, s().activeMagic);
        tap(610, 330, 12);

        key(SOFT_R, 14);
        select(3);
        key(FIRE, 53);
        key(FIRE, 55);
        key(FIRE, 41);
        assertEquals(80, money());
        key(FIRE, 14);
        select(2);
        key(FIRE, 39);
        key(SOFT_R, 14);                 // back steps out to pause
        select(7);                       // quit to the main menu (saves)
        key(FIRE, 25);
        key(FIRE, 4);
        assertTrue("the level start was saved", s().canContinue);
        s().menuIndex = 7;               // the shop, below Continue
        key(FIRE, 39);
        key(SOFT_R, 4);

        restart(80);
        assertEquals(0, s().equippedWeapon);
        assertEquals(1, s().weapons[1][0]);
        assertEquals(2, s().magic[0][0]);
        assertEquals(0, s().activeMagic);
    }
}
