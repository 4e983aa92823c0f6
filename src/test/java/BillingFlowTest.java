import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The billing flow through the real MIDlet (JAD: InAppBilling: Yes), from the main menu's billing
 * entry: registration 43, dialog 44, licence list 45 -> 48, purchase 46, then 56 (unpaid) or 47.
 */
public class BillingFlowTest {

    @After
    public void tearDown() throws Exception {
        BillingSession.grantPurchases = false;
        GameHarness.stop();
    }

    /** From the main menu: up wraps to the billing entry (the last one), fire opens it. */
    static void openBilling() throws Exception {
        GameCanvas game = GameHarness.canvas();
        GameHarness.key(-1);
        assertEquals("billing entry", game.gameState.canContinue ? 10 : 9, game.gameState.menuIndex);
        GameHarness.key(-5);
    }

    /** On the dialog 44: the session's texts are shown; confirm leads through 45 to the list 48. */
    static void dialogToLicences() throws Exception {
        GameCanvas game = GameHarness.canvas();
        GameHarness.waitForScreen(44);
        assertEquals(2, game.shop.inputType);
        java.lang.reflect.Field header = GameState.class.getDeclaredField("messageHeader");
        header.setAccessible(true);
        assertEquals("Billing", header.get(game.gameState));
        assertEquals(0, game.gameState.leftSoftkeyIcon);
        assertEquals(1, game.gameState.rightSoftkeyIcon);
        GameHarness.key(-6);
        GameHarness.waitForScreen(48);
        String[] first = game.itemRows[0];
        assertEquals("1001", first[0]);
        assertEquals("50 credits", first[2]);
        assertEquals("0.99", first[6]);
        assertEquals("EUR", first[7]);
        assertEquals("4.99", game.itemRows[3][6]);
    }

    /** Unpaid: the purchase ends on 56; confirm there starts again, back returns to the menu. */
    @Test
    public void unpaidPurchaseEndsOnTheErrorScreen() throws Exception {
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        openBilling();
        dialogToLicences();
        GameHarness.key(-5);
        GameHarness.waitForScreen(56);
        GameHarness.key(-6);
        dialogToLicences();
        GameHarness.key(-5);
        GameHarness.waitForScreen(56);
        GameHarness.key(-7);
        GameHarness.waitForScreen(4);
    }

    /** Only this test's own call makes the stand-in grant the purchase: 47, then the menu. */
    @Test
    public void grantedPurchaseReachesTheDoneScreen() throws Exception {
        BillingSession.grantPurchases = true;
        GameHarness.startFresh(null);
        GameHarness.toMainMenu();
        openBilling();
        dialogToLicences();
        GameHarness.key(-5);
        GameHarness.waitForScreen(47);
        GameHarness.key(-5);
        GameHarness.waitForScreen(4);
    }
}
