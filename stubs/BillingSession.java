/*
 * Stand-in for the static in-app billing library that the game calls as BillingSession, a
 * library that no package registry serves. Written from its callers (BillingManager, GameCanvas):
 * a plain state machine with no network. It always answers unpaid: a purchase ends in the error
 * state, unless a test sets grantPurchases itself.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class BillingSession {

    /** Result codes: 268 = the call worked; 0 = made before init (or after reset). */
    public static final int RESULT_OK = 268;
    public static final int RESULT_NOT_INITIALIZED = 0;
    /** Session states. */
    public static final int STATE_ERROR = -1;
    public static final int STATE_DONE = 0;
    public static final int STATE_REGISTRATION = 258;
    public static final int STATE_LICENSE_LIST = 266;
    /** Option types. */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_PAGED_TEXT = 2;
    public static final int TYPE_LICENSE_LIST = 7;
    /** Error codes. */
    public static final int ERROR_NOT_PAID = 402;
    public static final int ERROR_NO_SESSION = 404;
    public static final int ERROR_NOT_INITIALIZED = 503;

    /**
     * Test hook: when true, a purchase session ends owning its title instead of in the error
     * state. Only a test sets it; reset() leaves it alone.
     */
    public static boolean grantPurchases = false;

    private static final String[][] LICENSES = {
        {"1001", "50 credits", "0.99"},
        {"1002", "100 credits", "1.99"},
        {"1003", "200 credits", "2.99"},
        {"1004", "500 credits", "4.99"},
    };

    private static final class Session {
        int state;
        int type;
        int error;
        String[][] options = new String[0][];
        String[] lines = new String[4];
    }

    private static final Hashtable<Integer, Session> sessions = new Hashtable<Integer, Session>();
    private static int nextId = 1;
    private static int resultCode = RESULT_NOT_INITIALIZED;
    private static boolean initialized = false;
    private static String userId = null;

    public static synchronized void init(String appKey, String bundleId, MIDlet midlet, String lang, String user) {
        initialized = true;
        userId = user != null ? user : "local-user";
        resultCode = RESULT_OK;
    }

    /** No texts here depend on the language. */
    public static synchronized void setLanguage(String lang) {
    }

    public static synchronized int getResultCode() {
        return resultCode;
    }

    private static int add(Session s) {
        if (!initialized) {
            s.state = STATE_ERROR;
            s.error = ERROR_NOT_INITIALIZED;
        }
        resultCode = initialized ? RESULT_OK : RESULT_NOT_INITIALIZED;
        int id = nextId++;
        sessions.put(Integer.valueOf(id), s);
        return id;
    }

    /** A registration: offers the user id and a page of text with OK (left) and Back (right). */
    public static synchronized int newRegisterSession() {
        Session s = new Session();
        s.state = STATE_REGISTRATION;
        s.type = TYPE_PAGED_TEXT;
        s.options = new String[][] {{"uid", userId, "1"}, {"user_anonymous", "1", "1"}};
        s.lines = new String[] {"Billing", "No billing service here: nothing can be bought.", "Back", "OK"};
        return add(s);
    }

    /**
     * The licence list, ready at once. Each licence is a run of owned rows ended by its price row,
     * which is not owned (see BillingManager.getLicenseOptions).
     */
    public static synchronized int newListSession() {
        Session s = new Session();
        s.state = STATE_LICENSE_LIST;
        s.type = TYPE_LICENSE_LIST;
        s.options = new String[LICENSES.length * 8][];
        int n = 0;
        for (int i = 0; i < LICENSES.length; i++) {
            String[] l = LICENSES[i];
            s.options[n++] = new String[] {"license", l[0], "1"};
            s.options[n++] = new String[] {"name", l[1], "1"};
            s.options[n++] = new String[] {"title_name", l[1], "1"};
            s.options[n++] = new String[] {"gid", "1", "1"};
            s.options[n++] = new String[] {"kid", l[0], "1"};
            s.options[n++] = new String[] {"currency", "EUR", "1"};
            s.options[n++] = new String[] {"downloadable", "0", "1"};
            s.options[n++] = new String[] {"price", l[2], "0"};
        }
        s.lines = new String[] {"Billing", "Choose a pack.", "Back", "Buy"};
        return add(s);
    }

    /** A purchase: ends in the error state (unpaid) unless grantPurchases is set. */
    public static synchronized int createTitledSession(String titleId) {
        Session s = new Session();
        if (grantPurchases) {
            s.state = STATE_REGISTRATION;
            s.options = new String[][] {{"license", String.valueOf(titleId), "1"}};
            s.lines = new String[] {"Billing", "Purchase done.", "", "OK"};
        } else {
            s.state = STATE_ERROR;
            s.error = ERROR_NOT_PAID;
            s.lines = new String[] {"Billing", "The purchase was not made.", "Back", "OK"};
        }
        return add(s);
    }

    private static Session get(int session) {
        return sessions.get(Integer.valueOf(session));
    }

    public static synchronized int getState(int session) {
        Session s = get(session);
        return s != null ? s.state : STATE_ERROR;
    }

    public static synchronized int getErrorCode(int session) {
        Session s = get(session);
        return s != null ? s.error : ERROR_NO_SESSION;
    }

    public static synchronized int getOptionCount(int session) {
        Session s = get(session);
        return s != null ? s.options.length : 0;
    }

    /** {key, value, own}; own "1" = owned. */
    public static synchronized String[] getOptionAt(int session, int i) {
        Session s = get(session);
        if (s == null || i < 0 || i >= s.options.length) {
            return new String[] {"", "", "0"};
        }
        return s.options[i];
    }

    public static synchronized int getOptionType(int session) {
        Session s = get(session);
        return s != null ? s.type : TYPE_NONE;
    }

    /** The user answered: the session is done and offers nothing more. */
    public static synchronized void submitOption(int session, int option, String value) {
        Session s = get(session);
        if (s != null && s.state != STATE_ERROR) {
            s.state = STATE_DONE;
            s.type = TYPE_NONE;
            s.options = new String[0][];
        }
    }

    private static String line(int session, int n) {
        Session s = get(session);
        return s != null ? s.lines[n] : null;
    }

    /** Lines 1..4: header, message, right soft key text, left soft key text. */
    public static synchronized String getDisplayLine1(int session) { return line(session, 0); }
    public static synchronized String getDisplayLine2(int session) { return line(session, 1); }
    public static synchronized String getDisplayLine3(int session) { return line(session, 2); }
    public static synchronized String getDisplayLine4(int session) { return line(session, 3); }

    /** Forgets every session and the init. */
    public static synchronized void reset() {
        sessions.clear();
        initialized = false;
        resultCode = RESULT_NOT_INITIALIZED;
        userId = null;
    }
}
