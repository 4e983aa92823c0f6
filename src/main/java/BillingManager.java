/*
 * Drives an in-app billing flow through the BillingSession library and shows its progress on the
 * host canvas's game state. The constructor initialises the library and opens a registration
 * session. Each request method opens a session, keeps its id as a decimal string in a static
 * field, and counts result code 268 as success. A caller then polls updateBilling with a session
 * id: states 258 and 266 read that session's key/value options, and state -1 switches the screen,
 * clears every session id and clears keys. Dialog text and input type are read from the
 * registration session, so its id must be set before those paths run.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class BillingManager implements LookupTables {

    /**
     * Shared by every instance. It is passed to BillingSession.init and overwritten by the "uid"
     * option in processRequest, so a manager built later passes the id last received.
     */
    public static String userId = null;
    /**
     * The session ids are kept as decimal strings, and clearSessions sets all of them to null
     * together.
     */
    public static String licenseSessionId = null;
    public static String purchaseSessionId = null;
    /**
     * Parsed with Integer.parseInt by showInputDialog and showMessage; while it is null, parseInt
     * throws NumberFormatException.
     */
    public static String registrationSessionId = null;
    /**
     * Holds the first state read in updateBilling, and is reset to 0 once an error state has been
     * handled.
     */
    int billingStatus;
    public int lastStatus;
    String statusText;
    String messageText;
    String[] optionItems;
    int pendingOps;
    int attempts;
    int lastError;
    int inputType;
    /**
     * Keeps its value across calls, so once a uid has arrived, every later processRequest stores
     * the record again.
     */
    String uid;
    boolean anonymous;
    MIDlet midlet;
    GameCanvas host;
    boolean initialized;

    BillingManager(MIDlet midlet, GameCanvas canvas) {
        statusText = "";
        messageText = "";
        optionItems = new String[]{"item1", "item2"};
        pendingOps = 0;
        attempts = 0;
        lastError = 0;
        inputType = 3;
        uid = null;
        anonymous = false;
        this.midlet = midlet;
        this.host = canvas;
        canvas.gameState.storeRecord((byte) 1, 2, 1);
        BillingSession.setLanguage("en");
        // True only when init reports result code 268. The registration request below runs either
        // way, and any exception it throws is only logged.
        initialized = initBilling(midlet, "en");

        try {
            requestRegistration();
        } catch (Exception e) {
            System.out.println(" err init registration  ");

        }
    }

    private boolean initBilling(MIDlet midlet, String language) {
        String appKey = midlet.getAppProperty("M-Cloud-App-Key");
        String bundleKey = midlet.getAppProperty("M-Cloud-Bundle-ID");
        // A missing or empty value for either property makes both fall back to placeholders, so a
        // half-set pair is never passed on.
        if (appKey == null || appKey.length() == 0 || bundleKey == null || bundleKey.length() == 0) {
            appKey = "YOUR_APP_KEY";
            bundleKey = "YOUR_BUNDLE_ID";
            System.out.println(" Default billing parameters ");
        }
        System.out.println("initBillingLibrary..");
        BillingSession.init(appKey, bundleKey, midlet, language, userId);
        // Recorded before the check, so lastStatus holds the init result code whether or not init
        // succeeded.
        lastStatus = BillingSession.getResultCode();
        if (BillingSession.getResultCode() == 268) {
            System.out.println(" No error intlib ");
            return true;
        }
        return false;

    }

    private void processRequest(int sessionId) {
        try {
            int optionCount = BillingSession.getOptionCount(sessionId);

            System.out.println(" option number " + optionCount + " sessionID " + sessionId);
            // Each option is a three-string array holding the key, the value and the own flag, in
            // that order.
            for (int idx = 0; idx < optionCount; idx++) {
                String[] option = BillingSession.getOptionAt(sessionId, idx);

                String key = option[0];
                String parameter = option[1];
                String own = option[2];
                if (option[0].equals("uid")) {
                    uid = option[1];
                    userId = uid;
                }
                if (option[0].equals("user_anonymous")) {
                    // Set to true exactly when the value is "0"; any other value sets it to false.
                    anonymous = option[1].equals("0");
                }
                System.out.println(" processrequest  i " + idx + " key " + key + " value " + parameter + " own " + own);
            }
            if (uid != null) {
                System.out.println(" *uid saved");
                host.gameState.storeRecord((byte) 0, 2, 1);
            }

            // Screen 43 leads to the input dialog, built from the registration session rather than
            // from sessionId, and screen 46 ends a purchase. Any exception, including a parse
            // failure on a null registration id, is caught below and only logged.
            if (host.gameState.SCREEN == 43) {
                System.out.println(" ***Input type " + BillingSession.getOptionType(Integer.parseInt(registrationSessionId)));
                showInputDialog(true);

            }
            if (host.gameState.SCREEN == 46) {
                onPurchaseComplete();
            }

        } catch (Exception e) {
            System.out.println("err1  processRequest");

        }
    }

    private boolean showInputDialog(boolean forceRefresh) {
        String uirHeader = BillingSession.getDisplayLine1(Integer.parseInt(registrationSessionId));
        String uirMessage = BillingSession.getDisplayLine2(Integer.parseInt(registrationSessionId));
        String lskText = BillingSession.getDisplayLine4(Integer.parseInt(registrationSessionId));
        String rskText = BillingSession.getDisplayLine3(Integer.parseInt(registrationSessionId));
        boolean noText = false;
        if (uirHeader == null) {
            noText = true;
        } else if (uirHeader.length() == 0) {
            noText = true;
        }
        if (uirMessage != null) {
            uirMessage.length();
        }
        showMessage(uirHeader, uirMessage, lskText, rskText);        
        return true;
    }

    public void showMessage(String uirHeader, String uirMessage, String lskText, String rskText) {
        System.out.println("uirHeader " + uirHeader + " uirMessage " + uirMessage + " lskText " + lskText + " rskText " + rskText);
        // This method has no try block, so a null registration id raises NumberFormatException to
        // the caller before the screen changes.
        inputType = BillingSession.getOptionType(Integer.parseInt(registrationSessionId));
        host.gameState.SCREEN = 44;
        host.gameState.setSoftKeys(lskText, rskText);
        host.gameState.setMessage(uirHeader, uirMessage);


    }

    void updateBilling(int sessionId) {
        try {

            // billingStatus keeps this first reading, which drives the cleanup after the try
            // block; the log and the switch each fetch the state again.
            billingStatus = BillingSession.getState(sessionId);
            System.out.println("updating  status : " + BillingSession.getState(sessionId));
            switch (BillingSession.getState(sessionId)) {

                // Here -1 only logs the error code; the screen change and the cleanup run after
                // the try block.
                case -1:
                    int error = BillingSession.getErrorCode(sessionId);
                    System.out.println("$$$$$$$$ error $$$$$$$ " + error);

                    break;
                // Both states go to processRequest, which reads this session's options and may
                // move the screen on.
                case 258:
                case 266:
                    processRequest(sessionId);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            System.out.println(" err1 updateBilling");

        }
        // If getState throws, billingStatus keeps its previous value. The reset to 0 below means a
        // later failed read does not repeat this cleanup.
        if (billingStatus == -1) {
            host.gameState.SCREEN = 56;
            clearSessions();
            host.gameState.clearKeys();

            billingStatus = 0;
        }
    }

    /**
     * Groups the session's flat option list into one record for each "license" option. Each record
     * is a 20-slot array: slot 0 holds the license id, and slots 1 to 8 hold the license, name,
     * title_name, gid, kid, price, currency and downloadable values. The remaining slots stay
     * null.
     */
    public Vector getLicenseOptions(int sessionIdTmpTmp) {
        Vector<String[]> licenses = new Vector<String[]>();
        int optionNumber = BillingSession.getOptionCount(sessionIdTmpTmp);
        System.out.println("optionNumber " + optionNumber);
        int j = 0;
        while (j < optionNumber) {
            String[] item = BillingSession.getOptionAt(sessionIdTmpTmp, j);

            System.out.println("** key " + item[0] + " parameter " + item[1] + " own " + item[2]);
            if (item[0].equals("license")) {
                String licenseId = item[1];
                String[] license = new String[20];
                license[0] = licenseId;
                // The inner loop starts on the "license" option itself, so slot 1 repeats the id.
                // It moves j past every option it reads, including the one that ends the record.
                // Only options whose own flag is "1" are copied; the first other option ends the
                // record, after storing its value in slot 6 when its key is price.
                while (j < optionNumber) {
                    item = BillingSession.getOptionAt(sessionIdTmpTmp, j++);
                    String value = item[1];
                    if (item[2].equals("1")) {
                        System.out.println(" item[Billing.OPTION_KEY] " + item[0] + " value " + value);
                        if (item[0].equals("license")) {
                            license[1] = value;
                        } else if (item[0].equals("name")) {
                            license[2] = value;
                        } else if (item[0].equals("title_name")) {
                            license[3] = value;
                        } else if (item[0].equals("gid")) {
                            license[4] = value;
                        } else if (item[0].equals("kid")) {
                            license[5] = value;
                        } else if (item[0].equals("price")) {
                            license[6] = value;
                        } else if (item[0].equals("currency")) {
                            license[7] = value;
                        } else if (item[0].equals("downloadable")) {
                            license[8] = value;
                        }
                    } else if (item[0].equals("price")) {
                        license[6] = value;
                        break;
                    } else {
                        break;
                    }
                }
                // Example: options (license,L1,1), (name,N,1), (price,P,0), (license,L2,1) give a
                // first record with L1, L1 and N in slots 0 to 2 and P in slot 6. This leaves j at
                // 3, so the next record starts at L2.
                licenses.addElement(license);
                continue;
            }
            j++;
        }

        return licenses;
    }

    public boolean requestLicense() {
        int sessionIdTmp = BillingSession.newListSession();
        // The id is stored even when the result code reports failure; only the return value tells
        // the caller.
        licenseSessionId = Integer.toString(sessionIdTmp);
        System.out.println(" sessionIdLicense " + licenseSessionId);

        return BillingSession.getResultCode() == 268 ? true : false;
    }

    public boolean requestRegistration() {
        int sessionIdTmp = BillingSession.newRegisterSession();
        registrationSessionId = Integer.toString(sessionIdTmp);
        System.out.println(" sessionIdRegistration " + registrationSessionId);
        return BillingSession.getResultCode() == 268 ? true : false;
    }

    /**
     * After this call, every path that parses registrationSessionId fails until
     * requestRegistration runs again.
     */
    public void clearSessions() {
        licenseSessionId = null;
        purchaseSessionId = null;
        registrationSessionId = null;
    }

    public void release() {
        BillingSession.reset();
    }

    public void onPurchaseComplete() {
        host.gameState.SCREEN = 47;
        System.out.println(" purchaseComplete ");
    }

    public boolean requestPurchase(String titleID) {
        int sessionIdTmp = BillingSession.createTitledSession(titleID);
        purchaseSessionId = Integer.toString(sessionIdTmp);
        System.out.println(" sessionIdPurchase " + purchaseSessionId);

        return BillingSession.getResultCode() == 268 ? true : false;
    }
}
