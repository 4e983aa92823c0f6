import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The menu screens, driven by keys, taps and drags as a user would. */
public class MenusTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    @After
    public void tearDown() throws Exception {
        GameHarness.stop();
    }

    static GameCanvas game() {
        return GameHarness.canvas();
    }

    static int index() {
        return game().gameState.menuIndex;
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            GameHarness.key(code);
            GameHarness.frames(8); // let the highlight animation end (busyState back to 0)
        }
    }

    /** Fresh main menu: 0 New, 1 Help, 2 more games, 3 portal, 4 demo (hidden), 5 options, 6-7 shop, 8 exit. */
    @Test
    public void mainMenuMovesSkipsHiddenEntriesAndLeads() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        GameHarness.frames(20);
        assertEquals("the menu does not step by itself", 0, index());
        assertFalse(game().gameState.canContinue);
        keys(DOWN, 3);
        assertEquals(3, index());
        keys(DOWN, 1);
        assertEquals("the hidden demo entry is skipped", 5, index());
        keys(UP, 1);
        assertEquals(3, index());
        keys('8', 1);
        assertEquals(5, index());
        keys(UP, 5);
        int last = index();
        assertTrue("Up from the top wraps to the last entry", last >= 8);
        keys(DOWN, 1);
        assertEquals("Down from the last entry wraps to the top", 0, index());
        keys(UP, 1);
        assertEquals(last, index());
        game().gameState.menuIndex = 5;
        keys('2', 1);
        assertEquals(3, index());
        keys(UP, 2);
        assertEquals(1, index());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(17);
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(4);
        assertEquals(1, index());

        // With a saved game, no portal and no demo: 0 Continue, 1 New, 2 Help, 3 more games,
        // 4 portal and 5 demo hidden, 6 options. Up from options must land on more games.
        game().portalUrl = null;
        game().gameState.canContinue = true;
        game().gameState.menuIndex = 6;
        keys(UP, 1);
        assertEquals(3, index());
        keys(DOWN, 1);
        assertEquals(6, index());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(7);
    }

    /** Options: music off is saved in store 4 and read back at the next start. */
    @Test
    public void optionsMusicToggleIsSavedAndReadBack() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        assertTrue("sound prompt answered yes", game().optionOn);
        keys(DOWN, 4);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(7);
        assertEquals("options open on their first entry", 0, game().gameState.menuIndex);
        GameHarness.key(FIRE);
        GameHarness.frames(5);
        assertFalse("music off", game().optionOn);
        assertNotNull("store 4 written", game().readStore(4));
        boolean tutorial = game().gameState.tutorialEnabled;
        keys(DOWN, 1);
        assertEquals(1, index());
        GameHarness.key(FIRE);
        GameHarness.frames(5);
        assertEquals("tutorial toggled", !tutorial, game().gameState.tutorialEnabled);

        GameHarness.stop();
        GameHarness.start(null);
        GameHarness.waitForScreen(1);
        assertFalse("music setting read back", game().optionOn);
        assertEquals("tutorial setting read back", !tutorial, game().gameState.tutorialEnabled);
    }

    /** Language list (33): keys pick Spanish, a tap picks Russian; the choice survives a restart. */
    @Test
    public void languageChosenByKeysOrTapLoadsStringsAndIsRemembered() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        keys(DOWN, 4);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(7);
        game().gameState.menuIndex = 2;
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(33);
        assertEquals("en", game().language);
        keys(DOWN, 2);
        assertEquals(2, game().gameState.listCursor);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(7);
        assertEquals("es", game().language);
        assertNotNull("strings loaded", game().localeReader);
        assertNotNull("button frames loaded", game().gameState.buttonFrames[0]);

        GameHarness.key(FIRE); // options highlight is still on the language entry
        GameHarness.waitForScreen(33);
        GameState s = game().gameState;
        GameHarness.tap(320, 140 + 3 * s.rowSpacing);
        assertEquals("a tap highlights the row", 3, s.listCursor);
        GameHarness.tap(20, 330); // the left soft key confirms
        GameHarness.waitForScreen(7);
        assertEquals("ru", game().language);

        GameHarness.stop();
        GameHarness.start(null);
        GameHarness.waitForScreen(1);
        assertEquals("language remembered", "ru", game().language);
    }

    /** Help menu (17) to a help page (6): right/left change page, back returns to help then menu. */
    @Test
    public void helpPagesTurnAndBackReturns() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        keys(DOWN, 1);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(17);
        assertEquals("help opens on its first entry", 0, index());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(6);
        GameHarness.frames(5);
        GameState s = game().gameState;
        assertEquals(0, s.page);
        assertTrue("paged text has more than one page", s.lastPage > 0);
        GameHarness.key(RIGHT);
        assertEquals(1, s.page);
        GameHarness.key(LEFT);
        assertEquals(0, s.page);
        GameHarness.key(LEFT);
        assertEquals("no page before the first", 0, s.page);
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(17);
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(4);
        assertEquals("back on the Help entry", 1, index());
    }

    /** Overwrite prompt (18) and exit prompt (19): back returns, exit confirm ends the MIDlet. */
    @Test
    public void overwriteAndExitPromptsBackAndExit() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        game().gameState.canContinue = true;
        game().gameState.menuIndex = 1;
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(18);
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(4);
        assertTrue(game().gameState.canContinue);
        game().gameState.canContinue = false;
        game().gameState.menuIndex = 8;
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(19);
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(4);
        assertEquals(8, index());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(19);
        GameHarness.key(SOFT_L);
        GameHarness.waitFor("the MIDlet to end", () -> GameHarness.display() == null
                || !(GameHarness.display().getCurrent() instanceof GameCanvas));
        assertNull(GameHarness.canvas());
    }

    /** Vertical drags: one menu step per drag on the main menu, one page per drag on a help page. */
    @Test
    public void dragMovesTheHighlightOneStep() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        assertEquals(0, index());
        GameHarness.drag(320, 150, 320, 250, 7);
        GameHarness.frames(10);
        assertEquals("a downward drag moves one entry down", 1, index());
        assertEquals("a drag does not choose the entry", 4, GameHarness.screen());
        GameHarness.drag(320, 250, 320, 150, 7);
        GameHarness.frames(10);
        assertEquals("an upward drag moves one entry up", 0, index());

        // Help page (6): an upward drag turns to the next page, a downward one back.
        game().gameState.menuIndex = 1;
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(17);
        game().gameState.menuIndex = 0;
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(6);
        GameHarness.frames(5);
        GameState s = game().gameState;
        GameHarness.drag(320, 250, 320, 220, 2);
        assertEquals("an upward drag of more than btnPadding turns to the next page", 1, s.page);
        // a new drag fixes its own direction (scrollStartY back to -1 on press)
        GameHarness.drag(320, 200, 320, 230, 2);
        assertEquals("a downward drag turns back", 0, s.page);
    }

    /** Demo build: the more-games and portal entries and the demo screen (23) open the JAD's URLs. */
    @Test
    public void linksAndDemoScreenOpenTheirUrls() throws Exception {
        final java.util.List<String> opened = new java.util.concurrent.CopyOnWriteArrayList<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> opened.add(text));
        GameHarness.startFresh("demo");
        GameHarness.toMainMenu();
        keys(DOWN, 2);
        GameHarness.key(FIRE);
        GameHarness.waitFor("the more-games link", () -> opened.toString().contains("http://localhost/games"));
        keys(DOWN, 1);
        GameHarness.key(FIRE);
        GameHarness.waitFor("the portal link", () -> opened.toString().contains("http://localhost/portal"));
        assertEquals(4, GameHarness.screen());
        keys(DOWN, 1);
        assertEquals("the demo entry is shown in the demo build", 4, index());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(23);
        GameHarness.key(FIRE);
        GameHarness.waitFor("the demo link", () -> opened.toString().contains("http://localhost/buy"));
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(4);

        // With a saved game too, 11 entries: the last one's highlight stays inside the box (y 340)
        game().gameState.canContinue = true;
        game().gameState.menuIndex = 10;
        GameHarness.frames(3);
        final java.awt.image.BufferedImage[] shot = new java.awt.image.BufferedImage[1];
        GameHarness.waitFor("the menu's box painted", () ->
                ((shot[0] = GameHarness.paint()).getRGB(200, 340) & 0xFFFFFF) == 0x6D6F48);
        int bottom = 0, highlight = 0;
        for (int y = 300; y < 360; y++) {
            if ((shot[0].getRGB(200, y) & 0xFFFFFF) == 0x6D6F48) {
                bottom = y;
                highlight += y < 340 ? 1 : 0;
            }
        }
        assertEquals("nothing drawn below the box", 340, bottom);
        assertTrue("the highlight is in the box", highlight > 10);
    }

    /** Pause language list (22): from the game's pause menu, a language is chosen, then back on 14. */
    @Test
    public void pauseLanguageListChoosesALanguage() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        GameHarness.key(FIRE);
        GameHarness.toPlay();
        game().hideNotify(); // the system's pause, as when a call comes in
        GameHarness.waitForScreen(14);
        game().showNotify();
        GameHarness.waitFor("the pause menu to run", () -> !game().paused);
        keys(DOWN, 1);
        assertEquals(1, index());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(22);
        keys(DOWN, 3);
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(14);
        assertEquals("ru", game().language);
        assertEquals("back on the language entry", 1, index());
        GameHarness.key(FIRE);
        GameHarness.waitForScreen(22);
        GameHarness.key(SOFT_R);
        GameHarness.waitForScreen(14);
        assertEquals("ru", game().language);
    }
}
