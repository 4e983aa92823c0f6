/*
 * Drives the game's non-gameplay screens from the integer SCREEN. Painters and update methods
 * change SCREEN, and the next clearKeys, paintBackground or paintSplash call runs checkScreen's
 * one-time entry step, which sets the soft-key icons and resets per-screen counters. The key
 * predicates combine touch tap flags held in GameCanvas statics, which they clear on read, with
 * the slot state from game.isKeyPressed and game.isKeyDown. storeRecord saves and loads records
 * through the shared GameCanvasBase buffers. It uses io helpers that write when saving and read
 * back the same field in the same order when loading. Layouts use fixed coordinates, with x 320 as
 * the middle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu, shop and save state of the game: answers the key predicates, owns the record stores and
 * paints every screen except loading (11), gameplay (12) and the story picture (36).
 */
public class GameState {

    /**
     * Anchor for text centred on its x with y at the top; most painters pass x 320.
     */
    private static final int CENTRE = Graphics.TOP | Graphics.HCENTER;
    private static final int LIGHT = 0xFFFFFF;
    private static final int FRAME = 0x6D6F48;
    /**
     * Highlight colour for the selected item slot, the focused shop category and the selected pack
     * row.
     */
    private static final int MARK = 0xFFCC33;
    /** Shop prices by category (weapons, magic, items); weapon 0 is the starter and not sold. */
    private static final int[][] PRICES = {{0, 30, 60, 90, 120}, {40, 60, 80}, {20, 50}};
    /** String index of the first item name of each category. */
    private static final int[] NAMES = {218, 223, 226};
    /**
     * Matched against game.demoNames in paintLanguageList: the code at position i is shown as
     * string 231 + i, and a code not in this list is shown as the raw code.
     */
    private static final String[] LANGUAGES = {"bp", "en", "es", "ru"};

    /**
     * Text height for a language row; paintLanguageList makes each row bar rowHeight + 2 *
     * rowPadding tall, 20 + 2 * 5 = 30 px.
     */
    static int rowHeight = 20;

    private final GameCanvas game;
    /**
     * One TextRenderer per font index, created on first use by font(), so valid font indices are 0
     * to 5.
     */
    private final TextRenderer[] fonts = new TextRenderer[6];
    /**
     * Starts at -1 so the first checkScreen call runs the entry step even when SCREEN is 0.
     */
    private int lastScreen = -1;
    /**
     * Direction flag read by every io helper, set at the start of each storeRecord call.
     */
    private boolean saving;
    /**
     * Language code read from store 4; prepareLevel applies it.
     */
    private String savedLanguage;
    private String leftSoftLabel;
    private String rightSoftLabel;
    private String messageHeader;
    private String messageText;

    int SCREEN;
    /**
     * Reset to 0 on each screen entry; paintSplash counts it up to 75 and paintTitle uses it for
     * blinking.
     */
    int stateTimer;
    /**
     * When set, paintSplash restarts its 75-frame count from zero.
     */
    boolean splashInterrupted;
    /**
     * Set by a save or by a valid progress load; it adds the extra first main-menu entry and
     * shifts the later ones by one.
     */
    boolean canContinue;
    boolean payToPlay;
    boolean tutorialEnabled = true;
    /**
     * String index of the tutorial page; paintTutorial shows its page number as tutorialPage - 30,
     * clamped to 1..3.
     */
    int tutorialPage;
    boolean introShown;
    boolean musicPlaying;
    boolean savesAtLevelStart = true;
    /** Last raw key code (set by GameCanvas.keyPressed); 0 = none, as -1 is the up key. */
    int pressedKey;

    /**
     * -1 means no icon is drawn on that side.
     */
    int leftSoftkeyIcon = -1;
    int rightSoftkeyIcon = -1;

    /**
     * Index into the entry array given to paintMenu, counting hidden (null) entries, so with
     * hidden entries it can differ from the visible row.
     */
    int menuIndex;
    int savedMenuIndex;
    int pauseMenuSize = 7;
    /**
     * paintPaged clamps page to 0..lastPage and recomputes lastPage every frame; checkScreen
     * resets both on entry to the paged screens.
     */
    int page;
    int lastPage;
    /**
     * First option shown in the billing option list of paintBillingMessage.
     */
    int scrollOffset;
    /**
     * The language list shows a window of four rows: listTop is the first language shown and
     * listCursor is the row within the window, so the selection is listTop + listCursor.
     */
    int listTop;
    int listCursor;
    int confirmedIndex;
    /**
     * Vertical distance between language rows.
     */
    int rowSpacing = 40;
    int rowPadding = 5;

    /**
     * String index of the message in paintMessageBox, which hides it once messageTimer reaches
     * 125.
     */
    int messageId;
    boolean messageVisible;
    int messageTimer;

    /**
     * 0 weapons, 1 magic, 2 items; selects the inventory array through category(), the PRICES row
     * and the NAMES base.
     */
    int shopCategory;
    /**
     * Index within the current category; pickItem clamps it before each use.
     */
    int shopItem;
    /**
     * When 0, the current category bar in the shop is drawn in MARK, otherwise in FRAME.
     */
    int shopFocus;
    /**
     * In paintEquipment, 0 selects the weapon row and 1 the magic row; shopScroll is the
     * highlighted slot in that row.
     */
    int shopTab;
    int shopScroll;
    int[] shopScrolls = new int[3];
    int shopTabCount;
    boolean shopFromMenu;
    boolean shopFromPause;
    boolean buyAfterTopUp;
    int savedCategory;
    int itemPrice;
    boolean purchased;
    int packIndex;
    int packAmount;
    /**
     * Each weapon's state is in [i][0]: 0 not owned. In the shop, any non-zero state shows the
     * mark string 228, and in equipment, state 2 shows string 229. clearInventory gives weapon 0
     * state 2.
     */
    int[][] weapons = new int[5][1];
    /**
     * The first weaponCount entries list owned weapon indices in slot order for paintEquipment.
     */
    int[] weaponIds = new int[5];
    int weaponCount;
    boolean weaponSlotFree;
    boolean magicSlotFree;
    boolean weaponEquipped;
    int equippedWeapon;
    int lastWeapon;
    int lastMagic;
    /**
     * Same per-item state scheme as weapons, for the three magic items.
     */
    int[][] magic = new int[3][1];
    int[] magicIds = new int[3];
    int magicCount;
    int activeMagic;
    /**
     * Up to four magic indices; -1 marks an empty entry, so loading and saving use signed bytes.
     */
    int[] equippedMagic = new int[4];
    int equippedMagicCount;
    /**
     * State of the two shop items in [i][0].
     */
    int[][] items = new int[2][1];
    int boughtItemCount;

    SpriteFrame[] menuFrames;
    PartLibrary menuFrameSet;
    AnimatedSprite[] menuSprites;
    Image logoImage;
    Image panelImage;
    SpriteFrame[][] buttonFrames = new SpriteFrame[3][];

    public GameState(GameCanvas game) {
        this.game = game;
        // Starts with the starter inventory so the shop and equipment screens have valid data
        // before any load.
        clearInventory();
    }

    // Screen flow

    public void clearKeys() {
        // Clears every tap flag and key slot so the press that changed the screen is not read
        // again by the next screen.
        game.resetKeys();
        GameCanvas.softLeftPressed = GameCanvas.softRightPressed = GameCanvas.confirmPressed = false;
        GameCanvas.firePressed = GameCanvas.num1Pressed = GameCanvas.num2Pressed = false;
        GameCanvas.num3Pressed = GameCanvas.num4Pressed = GameCanvas.num6Pressed = false;
        GameCanvas.num8Pressed = GameCanvas.num0Pressed = GameCanvas.num7Pressed = false;
        GameCanvas.starPressed = GameCanvas.poundPressed = GameCanvas.num9Pressed = false;
        GameCanvas.keyReleaseFirst = false;
        pressedKey = 0;
        // Runs last so the entry step uses the SCREEN value set before this call.
        checkScreen();
    }

    public void requestRepaint(int tag) {
        game.requestRepaint();
    }

    /** Runs the entry step once for each new screen (some screens change without clearKeys). */
    private void checkScreen() {
        // paintBackground calls this every frame, so it returns at once unless SCREEN changed.
        // Setting SCREEN to its current value does not rerun the entry step.
        if (SCREEN == lastScreen) {
            return;
        }
        lastScreen = SCREEN;
        // Entry step: the timer restarts for every new screen.
        stateTimer = 0;
        // Modes for setSoftKeys(int): 0 none, 1 OK only, 2 OK and back, 4 pause only, 6 back only.
        int soft = 2;   // soft-key mode; 2 unless listed
        switch (SCREEN) {
        // Screen 3 plays sound 3 on entry, then shares mode 0 with the screens below.
        case 3:
            if (game.sounds != null) {
                game.sounds.playSound(3);
            }
            // fall through
        case 0:
        case 2:
        case 11:
        case 43:
        case 45:
        case 46:
            soft = 0;
            break;
        case 14:
            // Keeps menuIndex within the eight indices 0..7 before taking mode 1.
            menuIndex = Math.max(0, Math.min(menuIndex, 7));
            // fall through
        case 4:
        case 13:
        case 41:
        case 47:
        case 48:
            soft = 1;
            break;
        case 12:
        case 29:
            soft = 4;
            break;
        case 6:
        case 8:
        case 9:
        case 23:
        case 36:
        case 44:
            // Paged screens start at their first page.
            page = 0;
            lastPage = 0;
            // Screen 36 gets mode 1. Screen 23 gets mode 1 when there is no demoUrl and mode 2
            // otherwise. Screens 6, 8, 9 and 44 get mode 6, although 44 never applies it.
            soft = SCREEN == 36 ? 1 : SCREEN != 23 ? 6 : game.demoUrl == null ? 1 : 2;
            break;
        case 38:
        case 40:
        case 49:
        case 50:
        case 52:
            soft = 6;
            break;
        case 22:
        case 33:
            // Scans down for the current language; if none matches, it stops at 0.
            int i = game.languageCount - 1;
            while (i > 0 && !game.demoNames[i].equals(game.language)) {
                i--;
            }
            // Example with six languages and the match at 5: listTop = min(5, 6 - 4) = 2 and
            // listCursor = 3, the last visible row. Soft mode stays 2.
            listTop = Math.max(0, Math.min(i, game.languageCount - 4));
            listCursor = Math.max(0, i - listTop);
            break;
        case 37:
            // The item is clamped first, so the ownership test indexes a valid entry. An owned
            // item gets back only, an unowned one gets OK and back.
            pickItem();
            soft = category()[shopItem][0] != 0 ? 6 : 2;
            break;
        default:
            break;
        }
        // Screen 44 keeps the icons already set, such as those from setSoftKeys(String, String).
        if (SCREEN != 44) {
            setSoftKeys(soft);
        }
    }

    public void prepareLevel() {
        // Applies the language read from store 4 before the inventory is reset; an empty or
        // missing code leaves the locale unchanged.
        if (savedLanguage != null && savedLanguage.length() > 0) {
            game.setLocale(savedLanguage);
            game.loadButtons(savedLanguage);
        }
        clearInventory();
    }

    public void updateAbout() {
        // When back is pressed, short-circuiting skips confirmPressed, so its tap flags are left
        // set; clearKeys then clears them.
        if (backPressed() || confirmPressed()) {
            SCREEN = 4;
            clearKeys();
            requestRepaint(555);
        }
    }

    public void stopSound() {
        game.sounds.stop();
    }

    public int getScreenWidth() {
        return game.getScreenWidth();
    }

    public int getScreenHeight() {
        return game.getScreenHeight();
    }

    // Key and touch predicates; key slots: 1 up, 2 down, 3 left, 4 clear, 5 right, 6 fire,
    // 7 left soft, 8 right soft, 10 + d digit d, 20 '*', 21 '#'.

    private boolean pressed(int slot) {
        // The menu predicates use this one-shot slot state, and the movement predicates below use
        // held().
        return game.isKeyPressed((byte) slot);
    }

    private boolean held(int slot) {
        return game.isKeyDown((byte) slot);
    }

    public boolean upPressed() {
        // Slot 12 is digit 2. The digits 2, 8, 4 and 6 mirror up, down, left and right.
        return pressed(1) || pressed(12);
    }

    public boolean downPressed() {
        return pressed(2) || pressed(18);
    }

    public boolean leftPressed() {
        return pressed(3) || pressed(14);
    }

    public boolean rightPressed() {
        return pressed(5) || pressed(16);
    }

    public boolean key2Pressed() {
        return pressed(12);
    }

    public boolean key4Pressed() {
        return pressed(14);
    }

    public boolean key6Pressed() {
        return pressed(16);
    }

    public boolean key8Pressed() {
        return pressed(18);
    }

    public boolean confirmPressed() {
        // Both tap flags are read and cleared together, so a touch confirm is reported once. A
        // left-soft tap counts as confirm, as do the left soft key, fire and digit 5 (slot 15).
        boolean tap = GameCanvas.confirmPressed || GameCanvas.softLeftPressed;
        GameCanvas.confirmPressed = GameCanvas.softLeftPressed = false;
        return tap || pressed(7) || pressed(6) || pressed(15);
    }

    public boolean backPressed() {
        // The right soft key, its tap flag or the clear key (slot 4) all count as back.
        boolean tap = GameCanvas.softRightPressed;
        GameCanvas.softRightPressed = false;
        return tap || pressed(8) || pressed(4);
    }

    public boolean firePressed() {
        boolean tap = GameCanvas.firePressed;
        GameCanvas.firePressed = false;
        return tap || pressed(6) || pressed(15);
    }

    /** Select keys only: the navigation keys and the back keys do not count. */
    public boolean anyKeyPressed() {
        // Of the digits, only 0, 1, 3, 5, 7 and 9 count, because 2, 4, 6 and 8 steer; fire, the
        // left soft key, '*' and '#' also count.
        boolean tap = GameCanvas.confirmPressed || GameCanvas.firePressed;
        GameCanvas.confirmPressed = GameCanvas.firePressed = false;
        return tap || pressed(6) || pressed(7) || pressed(10) || pressed(11) || pressed(13)
                || pressed(15) || pressed(17) || pressed(19) || pressed(20) || pressed(21);
    }

    public boolean toggleKeyPressed() {
        boolean tap = GameCanvas.num1Pressed;
        GameCanvas.num1Pressed = false;
        // Fire, digit 5 or digit 1, by key or by the num1 tap flag, which is cleared here.
        return tap || pressed(6) || pressed(15) || pressed(11);
    }

    public boolean shopKeyPressed() {
        boolean tap = GameCanvas.num9Pressed;
        GameCanvas.num9Pressed = false;
        // Digit 9 or the left soft key, by key or by the num9 tap flag.
        return tap || pressed(19) || pressed(7);
    }

    public boolean isJumpPressed() {
        // These movement checks read the tap flags without clearing them. Digit 1 and 3 taps also
        // feed isLeftPressed and isRightPressed, so they jump diagonally.
        return held(1) || held(12) || GameCanvas.num2Pressed || GameCanvas.num1Pressed
                || GameCanvas.num3Pressed;
    }

    public boolean isCrouchPressed() {
        return held(2) || held(18) || GameCanvas.num8Pressed;
    }

    public boolean isAttackPressed() {
        return held(6) || held(15) || GameCanvas.firePressed;
    }

    public boolean isLeftPressed() {
        return held(3) || held(14) || GameCanvas.num4Pressed || GameCanvas.num1Pressed;
    }

    public boolean isRightPressed() {
        return held(5) || held(16) || GameCanvas.num6Pressed || GameCanvas.num3Pressed;
    }

    // Soft keys: icon 0 OK, 1 back, 2 pause

    public void setSoftKeys(int mode) {
        // Example: mode 4 gives left -1 (none) and right 2 (pause); mode 2 gives left 0 and right
        // 1.
        leftSoftkeyIcon = mode == 1 || mode == 2 ? 0 : -1;
        rightSoftkeyIcon = mode == 2 || mode == 6 ? 1 : mode == 4 ? 2 : -1;
    }

    public void setSoftKeys(String lsk, String rsk) {
        leftSoftLabel = lsk;
        rightSoftLabel = rsk;
        // A null or empty label hides its icon; paintBillingMessage draws the labels themselves.
        leftSoftkeyIcon = lsk == null || lsk.length() == 0 ? -1 : 0;
        rightSoftkeyIcon = rsk == null || rsk.length() == 0 ? -1 : 1;
    }

    public void setMessage(String header, String text) {
        messageHeader = header;
        messageText = text;
    }

    // Inventory and shop

    private void clearInventory() {
        // Resets to the starter state: weapon 0 with state 2, named by weaponIds[0] = 0 with a
        // weapon count of 1, no magic, no items and no active or equipped magic.
        for (int i = 0; i < 5; i++) {
            weapons[i][0] = weaponIds[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            magic[i][0] = magicIds[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            equippedMagic[i] = -1;
        }
        items[0][0] = items[1][0] = 0;
        weapons[0][0] = 2;
        weaponCount = 1;
        equippedWeapon = lastWeapon = lastMagic = magicCount = equippedMagicCount = boughtItemCount = 0;
        activeMagic = -1;
        weaponSlotFree = magicSlotFree = false;
        weaponEquipped = true;
        // A new inventory also turns off payToPlay and hard mode.
        payToPlay = false;
        game.hardMode = false;
    }

    private int[][] category() {
        // Returns the live array, so writes through it change the inventory.
        return shopCategory == 0 ? weapons : shopCategory == 1 ? magic : items;
    }

    /** Keeps shopItem inside its category and sets its price. */
    private void pickItem() {
        // Weapon 0 is the starter and is skipped. Example: category 1 with shopItem 4 clamps to 2,
        // price 80; category 0 with shopItem 0 becomes 1, price 30.
        int first = shopCategory == 0 ? 1 : 0;
        shopItem = Math.max(first, Math.min(shopItem, category().length - 1));
        itemPrice = PRICES[shopCategory][shopItem];
    }

    // Record stores: 0 progress, 1 game (with 3), 2 billing, 3 wallet, 4 settings.
    // Each record starts with version byte 1; other versions, missing or short data give defaults.

    public void storeRecord(byte op, int store) {
        storeRecord(op, store, 0);
    }

    public void storeRecord(byte op, int store, int tag) {
        // Op 0 saves; any other op loads.
        saving = op == 0;
        boolean ok = saving;
        if (saving) {
            // Store 0 writes three bytes per entity and four per pickup, so four bytes per count
            // plus 256 covers those and the fixed fields. The version byte is written first.
            GameCanvasBase.outputData = new byte[256 + 4 * (game.entityTotal + game.pickupCount)];
            GameCanvasBase.outputPos = 0;
            GameCanvasBase.writeByte((byte) 1);
        } else {
            byte[] data = game.readStore(store);
            // A load needs the version byte 1 and at least one more byte; reading then starts
            // after the version.
            ok = data != null && data.length > 1 && data[0] == 1;
            GameCanvasBase.inputData = data;
            GameCanvasBase.inputPos = 1;
        }
        // Any RuntimeException while reading or writing counts as failure, such as indexing past
        // the end of a short record at d[at].
        try {
            if (ok) {
                switch (store) {
                case 0:
                    // Store 0 layout: mode u8, posX s32, posY s32, actionParam u8, entity count
                    // s16, three bytes per entity, pickup count s16, then four bytes per pickup.
                    int m = io(game.mode, 1);
                    int x = io(game.posX, 4);
                    int y = io(game.posY, 4);
                    int a = io(game.actionParam, 1);
                    int n = io(game.entityTotal, 2);
                    short[][] es = game.world == null ? null : game.world.entityStates;
                    boolean match = saving;
                    if (!saving) {
                        // The rest applies only to the level it was saved in: the pickup count
                        // follows the n 3-byte entity records.
                        int at = GameCanvasBase.inputPos + 3 * n;
                        byte[] d = GameCanvasBase.inputData;
                        match = m == game.mode && n == game.entityTotal && es != null
                                && (short) (d[at] << 8 | d[at + 1] & 255) == game.pickupCount;
                        // The mode is applied even when the level differs; the position and action
                        // only apply on a match.
                        game.mode = (byte) m;
                        if (match) {
                            game.posX = x;
                            game.posY = y;
                            game.actionParam = (byte) a;
                        }
                    }
                    if (match) {
                        for (int i = 0; i < n; i++) {
                            // Saves whether field 6 equals 11. Loading sets it to 11 when the flag
                            // is set and never clears it.
                            if (io(es[i][6] == 11)) {
                                es[i][6] = 11;
                            }
                            es[i][22] = (short) io(es[i][22], 2);
                        }
                        int p = io(game.pickupCount, 2);
                        for (int i = 0; i < p; i++) {
                            game.pickupData[i][2] = (short) io(game.pickupData[i][2], 2);
                            game.pickupData[i][4] = (short) io(game.pickupData[i][4], 2);
                        }
                    }
                    // Reached after a save or after a readable progress record, whether or not the
                    // level matched.
                    canContinue = true;
                    break;
                case 1:
                    game.hardMode = io(game.hardMode);
                    payToPlay = io(payToPlay);
                    for (int i = 0; i < 5; i++) {
                        weapons[i][0] = io(weapons[i][0], 1);
                    }
                    weaponCount = io(weaponCount, 1);
                    for (int i = 0; i < 5; i++) {
                        weaponIds[i] = io(weaponIds[i], 1);
                    }
                    // Signed byte, so -1 survives the round trip; the other one-byte fields read
                    // back as 0..255.
                    equippedWeapon = io(equippedWeapon, -1);
                    lastWeapon = io(lastWeapon, 1);
                    for (int i = 0; i < 3; i++) {
                        magic[i][0] = io(magic[i][0], 1);
                    }
                    magicCount = io(magicCount, 1);
                    for (int i = 0; i < 3; i++) {
                        magicIds[i] = io(magicIds[i], 1);
                    }
                    activeMagic = io(activeMagic, -1);
                    lastMagic = io(lastMagic, 1);
                    equippedMagicCount = io(equippedMagicCount, 1);
                    for (int i = 0; i < 4; i++) {
                        equippedMagic[i] = io(equippedMagic[i], -1);
                    }
                    for (int i = 0; i < 2; i++) {
                        items[i][0] = io(items[i][0], 1);
                    }
                    boughtItemCount = io(boughtItemCount, 2);
                    break;
                case 2:
                    // A flag byte comes first, and the id string follows only when the flag is
                    // set. On load, a clear flag leaves userId as it was.
                    if (io(BillingManager.userId != null)) {
                        BillingManager.userId = io(BillingManager.userId);
                    }
                    break;
                case 3:
                    game.money = io(game.money, 4);
                    break;
                case 4:
                    game.optionOn = io(game.optionOn);
                    tutorialEnabled = io(tutorialEnabled);
                    // On save a null language is written as an empty string. On load the code is
                    // only stored, and prepareLevel applies it.
                    savedLanguage = io(game.language);
                    if (!saving) {
                        // Loaded settings set menuPending from the option and clear optionPending.
                        game.menuPending = game.optionOn;
                        game.optionPending = false;
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (RuntimeException e) {
            ok = false;
        }
        if (saving && ok) {
            // Only the written part of the buffer is stored.
            byte[] out = new byte[GameCanvasBase.outputPos];
            System.arraycopy(GameCanvasBase.outputData, 0, out, 0, out.length);
            game.saveStore(store, out);
        } else if (!saving && !ok) {
            // A failed load resets progress or the inventory. For the other stores, any fields
            // read before the failure keep their new values.
            if (store == 0) {
                game.mode = 1;
                canContinue = false;
            } else if (store == 1) {
                clearInventory();
            }
        }
        // Store 1 always chains to the wallet store 3 with the same op, so money is saved and
        // loaded with the inventory; store 3 does not chain again.
        if (store == 1) {
            storeRecord(op, 3, tag);
        }
    }

    /** Writes value (saving) or reads one (loading): size 1 u8, -1 s8, 2 s16, 4 s32. */
    private int io(int value, int size) {
        // Sizes 1 and -1 write the same byte. Reading differs: -1 written with size 1 reads back
        // as 255, while with size -1 it reads back as -1.
        if (saving) {
            if (size == 4) {
                GameCanvasBase.writeInt(value);
            } else if (size == 2) {
                GameCanvasBase.writeShort((short) value);
            } else {
                GameCanvasBase.writeByte((byte) value);
            }
            return value;
        }
        return size == 4 ? GameCanvasBase.readInt() : size == 2 ? GameCanvasBase.readShort()
                : size == 1 ? GameCanvasBase.readByte() & 255 : GameCanvasBase.readByte();
    }

    private boolean io(boolean value) {
        // Any non-zero byte reads back as true.
        return io(value ? 1 : 0, 1) != 0;
    }

    private String io(String value) {
        // Returns the given value unchanged when saving, so callers assign the same value back.
        if (saving) {
            GameCanvasBase.writeUtf(value == null ? "" : value);
            return value;
        }
        return GameCanvasBase.readString();
    }

    // Drawing helpers

    private String text(int index) {
        // Missing strings become empty, so concatenations never show "null".
        String s = game.getString(index);
        return s == null ? "" : s;
    }

    private TextRenderer font(int type) {
        if (fonts[type] == null) {
            fonts[type] = new TextRenderer();
            fonts[type].setFontIndex(type);
        }
        return fonts[type];
    }

    public void drawText(String text, int x, int y, int anchor, int font) {
        // Always draws in LIGHT; a null text draws nothing.
        if (text != null) {
            game.graphics.setColor(LIGHT);
            font(font).drawString(game.graphics, text, x, y, anchor);
        }
    }

    /**
     * Wraps text at spaces (and line breaks) to maxWidth and draws the lines from firstLine on, one
     * line height apart from y. Style 1 adds a 1-pixel dark outline. Returns the line count.
     */
    public int drawWrappedText(String text, int x, int maxWidth, int font, int y, int anchor, int firstLine, int style) {
        // Each line takes at least one character, so a word wider than maxWidth is cut mid-word
        // instead of looping. Example with "ab cd" where "ab c" is too wide: end stops at 'c' with
        // cut at the space, so the line is "ab" and the next starts at "cd".
        if (text == null) {
            return 0;
        }
        Graphics g = game.graphics;
        TextRenderer r = font(font);
        char[] c = text.toCharArray();
        int lines = 0;
        for (int start = 0; start < c.length; lines++) {
            int end = start;
            int cut = -1;
            while (end < c.length && c[end] != '\n' && (end == start || r.measure(c, start, end + 1 - start) <= maxWidth)) {
                if (c[end] == ' ') {
                    cut = end;
                }
                end++;
            }
            int next = end;
            if (end < c.length) {
                // A newline or space at the break is dropped. Otherwise the line breaks at its
                // last space, and a space at the line's own start does not count.
                if (c[end] == '\n' || c[end] == ' ') {
                    next = end + 1;
                } else if (cut > start) {
                    end = cut;
                    next = cut + 1;
                }
            }
            // Lines before firstLine are counted but not drawn. A firstLine of Integer.MAX_VALUE
            // returns the line count without drawing anything.
            if (lines >= firstLine) {
                int ly = y + (lines - firstLine) * r.getHeight();
                // The four black copies shifted one pixel each way form the outline, and the white
                // copy is drawn over them.
                if (style == 1) {
                    g.setColor(0);
                    r.drawChars(g, c, start, end - start, x - 1, ly, anchor);
                    r.drawChars(g, c, start, end - start, x + 1, ly, anchor);
                    r.drawChars(g, c, start, end - start, x, ly - 1, anchor);
                    r.drawChars(g, c, start, end - start, x, ly + 1, anchor);
                }
                g.setColor(LIGHT);
                r.drawChars(g, c, start, end - start, x, ly, anchor);
            }
            start = next;
        }
        return lines;
    }

    public void paintBackground() {
        // Running the entry step here means a screen changed without clearKeys still gets it on
        // its first frame.
        checkScreen();
        Graphics g = game.graphics;
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        if (panelImage != null) {
            g.drawImage(panelImage, getScreenWidth() >> 1, getScreenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public void paintMessageBox() {
        // The box only hides once messageTimer reaches 125; this method does not advance the
        // timer.
        panel(60, 120, 520, 100);
        drawWrappedText(text(messageId), 320, 500, 4, 130, CENTRE, 0, 0);
        if (messageTimer >= 125) {
            messageVisible = false;
        }
    }

    private void panel(int x, int y, int w, int h) {
        Graphics g = game.graphics;
        g.setColor(0);
        // Black fill at alpha 175, framed one pixel outside: the rectangle (x - 1, y - 1, w + 1, h
        // + 1) encloses x .. x + w.
        game.fillAlphaRect(g, x, y, w, h, 175);
        g.setColor(FRAME);
        g.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    private void bar(int x, int y, int w, int h, int colour) {
        game.graphics.setColor(colour);
        game.graphics.fillRect(x, y, w, h);
    }

    private String onOff(int index, boolean on) {
        return text(index) + " " + text(on ? 193 : 194);
    }

    private String credits() {
        return text(204) + " " + game.money;
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    /** Menu entries in the box (168,90,292,250); null entries are hidden but keep their index. */
    private void paintMenu(String[] entries) {
        // Only non-null entries take rows, but the highlight compares the array index i, so a
        // hidden menuIndex shows no bar.
        panel(168, 90, 292, 250);
        int count = 0;
        for (String entry : entries) {
            count += entry == null ? 0 : 1;
        }
        // Rows of 24 px fit 10 entries; more share the 244 px between y 96 and the box's bottom.
        int step = Math.min(24, 244 / count);
        for (int i = 0, row = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                int y = 100 + step * row++;
                if (i == menuIndex) {
                    bar(172, y - 2, 284, step - 2, FRAME);
                }
                drawText(entries[i], 314, y, CENTRE, 4);
            }
        }
        // The two menu sprites sit at the box's left and right edges and advance each frame by
        // game.animTick.
        for (int i = 0; menuSprites != null && i < 2; i++) {
            menuSprites[i].setX(i == 0 ? 168 : 460);
            menuSprites[i].setY(90);
            menuSprites[i].paint(game.graphics);
            menuSprites[i].advance(game.animTick);
        }
    }

    /** A titled text panel paged by page; sets lastPage and keeps page inside it. */
    private void paintPaged(String title, String body) {
        paintBackground();
        Graphics g = game.graphics;
        drawText(title, 320, 30, CENTRE, 5);
        panel(40, 70, 560, 230);
        // Rows per page is at least 1. Example with 21 px lines: rows = 10.
        int rows = Math.max(1, 210 / font(1).getHeight());
        // The first pass draws nothing and returns the total line count. Example: 23 lines with
        // rows 10 give lastPage 2, shown as 1/3..3/3. An empty or null body gives (0 - 1) / rows =
        // 0.
        lastPage = (drawWrappedText(body, 320, 530, 1, 80, CENTRE, Integer.MAX_VALUE, 0) - 1) / rows;
        page = Math.max(0, Math.min(page, lastPage));
        // The clip is saved and restored so the page number and later soft labels are not cut off
        // by the page clip.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(40, 80, 560, rows * font(1).getHeight());
        drawWrappedText(body, 320, 530, 1, 80, CENTRE, page * rows, 0);
        g.setClip(cx, cy, cw, ch);
        drawText((page + 1) + "/" + (lastPage + 1), 320, 306, CENTRE, 1);
        if (page > 0) {
            drawText("<", 60, 306, CENTRE, 4);
        }
        if (page < lastPage) {
            drawText(">", 580, 306, CENTRE, 4);
        }
    }

    /** A prompt panel, with the credits line below when asked. */
    private void paintPrompt(String text, boolean withCredits) {
        paintBackground();
        panel(80, 100, 480, 160);
        drawWrappedText(text, 320, 440, 4, 120, CENTRE, 0, 0);
        if (withCredits) {
            drawText(credits(), 320, 225, CENTRE, 4);
        }
    }

    /** One 63x52 item slot with its name and an optional mark. */
    private void slot(int x, int y, String name, String mark, boolean selected) {
        // Dark fill with a 63x52 outline, doubled in MARK when selected; a null name or mark draws
        // nothing.
        bar(x, y, 63, 52, 0x202020);
        game.graphics.setColor(selected ? MARK : FRAME);
        game.graphics.drawRect(x, y, 62, 51);
        if (selected) {
            game.graphics.drawRect(x + 1, y + 1, 60, 49);
        }
        drawText(name, x + 31, y + 6, CENTRE, 0);
        drawText(mark, x + 31, y + 28, CENTRE, 0);
    }

    // Painters

    public void paintSoundPrompt() {
        paintPrompt(text(180), false);
    }

    public void paintSplash() {
        checkScreen();
        // An interrupted splash restarts its count from zero.
        if (splashInterrupted) {
            splashInterrupted = false;
            stateTimer = 0;
        }
        Graphics g = game.graphics;
        g.setColor(0);
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        if (logoImage != null) {
            g.drawImage(logoImage, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
        }
        // After 75 frames the title screen 3 is entered through clearKeys, so its entry sound
        // plays at once.
        if (++stateTimer >= 75) {
            SCREEN = 3;
            clearKeys();
            requestRepaint(57);
        }
    }

    public void paintTitle() {
        paintBackground();
        if (logoImage != null) {
            game.graphics.drawImage(logoImage, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
        }
        // stateTimer >> 3 toggles every eight frames: frames 0-7 show the prompt and frames 8-15
        // hide it.
        if (((stateTimer++ >> 3) & 1) == 0) {
            drawText(text(181), 320, 300, CENTRE, 4);
        }
    }

    public void paintMainMenu() {
        paintBackground();
        if (logoImage != null) {
            game.graphics.drawImage(logoImage, 320, 0, CENTRE);
        }
        // With canContinue the array has 11 entries starting at string 182, so the extra entry is
        // at index 0 and every later index shifts by c. Without it, there are 10 entries starting
        // at 183.
        int c = canContinue ? 1 : 0;
        String[] e = new String[10 + c];
        for (int i = 0; i < 9 + c; i++) {
            e[i] = text(183 - c + i);
        }
        // Entries 2+c, 3+c and 4+c hide without their URLs or the demo flag; their indices stay
        // reserved for menuIndex.
        if (game.communityUrl == null) {
            e[2 + c] = null;
        }
        if (game.portalUrl == null) {
            e[3 + c] = null;
        }
        if (!game.demoFlag || game.demoUrl == null) {
            e[4 + c] = null;
        }
        // Without billing, entries 6+c and 7+c hide. With billing, the last slot, which is
        // otherwise null, gets string 235.
        if (!game.billingEnabled) {
            e[6 + c] = e[7 + c] = null;
        } else {
            e[9 + c] = text(235);
        }
        paintMenu(e);
    }

    public void paintControls() {
        paintPaged(text(212), text(215));
    }

    public void paintHowToPlay() {
        paintPaged(text(213), text(216));
    }

    public void paintAbout() {
        paintPaged(text(214), text(217));
    }

    public void paintOptions() {
        paintBackground();
        // The language entry is hidden when only one language exists, but it keeps index 2.
        paintMenu(new String[] {onOff(192, game.optionOn), onOff(195, tutorialEnabled),
                game.languageCount > 1 ? text(196) : null});
    }

    public void paintIntroTransition() {
        paintPrompt(text(181), false);
    }

    public void paintPauseMenu() {
        paintBackground();
        // Eight fixed indices; entries 1 to 3 may be hidden.
        boolean shop = game.billingEnabled;
        paintMenu(new String[] {text(197), game.languageCount > 1 ? text(196) : null,
                shop ? text(189) : null, shop ? text(190) : null, onOff(192, game.optionOn),
                onOff(195, tutorialEnabled), text(184), text(198)});
    }

    /** Language list (22, 33): moves its cursor with the raw key codes of pressedKey. */
    public void paintLanguageList() {
        paintBackground();
        int n = game.languageCount;
        // Screen 16 (unreachable) gets pressedKey -1 from update every tick: no keys there.
        int k = SCREEN == 16 ? 0 : pressedKey;
        pressedKey = 0;
        // -1 and -2 are the up and down key codes; 50 and 56 are the character codes of '2' and
        // '8'. At the window edge the window scrolls instead. Example: six languages with listTop
        // 2 and cursor 3, so down does nothing because 2 + 4 is not below 6.
        if (k == -1 || k == 50) {
            if (listCursor > 0) {
                listCursor--;
            } else if (listTop > 0) {
                listTop--;
            }
        } else if (k == -2 || k == 56) {
            if (listCursor < 3) {
                listCursor++;
            } else if (listTop + 4 < n) {
                listTop++;
            }
        }
        // Keeps the cursor on an existing language when fewer than four remain in the window.
        listCursor = Math.max(0, Math.min(listCursor, n - 1 - listTop));
        drawText(text(196), 320, 60, CENTRE, 5);
        for (int r = 0; r < 4 && listTop + r < n; r++) {
            // Row r bar: y = 125 + 40r with height 30; the name is centred vertically in it.
            int y = 140 + r * rowSpacing - 10 - rowPadding;
            int h = rowHeight + 2 * rowPadding;
            bar(220, y, 200, h, r == listCursor ? FRAME : 0x202020);
            String code = game.demoNames[listTop + r];
            String name = code;
            for (int i = 0; i < 4; i++) {
                if (LANGUAGES[i].equals(code)) {
                    name = text(231 + i);
                }
            }
            drawText(name, 320, y + ((h - font(4).getHeight()) >> 1), CENTRE, 4);
        }
    }

    public void paintHelpMenu() {
        paintBackground();
        paintMenu(new String[] {text(212), text(213), text(214)});
    }

    public void paintNewGameConfirm() {
        paintPrompt(text(199), false);
    }

    public void paintExitConfirm() {
        paintPrompt(text(200), false);
    }

    public void paintDemoScreen() {
        paintPaged(null, game.demoMessage);
    }

    public void paintQuitConfirm() {
        paintPrompt(text(201), false);
    }

    public void paintGameOver() {
        boolean billing = game.billingEnabled;
        paintPrompt(billing ? text(202) + "\n" + text(203) : text(202), billing);
    }

    public void paintTutorial() {
        paintBackground();
        panel(40, 70, 560, 230);
        drawWrappedText(text(tutorialPage), 320, 530, 1, 80, CENTRE, 0, 0);
        // Tutorial pages are strings 31 to 33, shown as 1/3 to 3/3.
        drawText(Math.max(1, Math.min(tutorialPage - 30, 3)) + "/3", 320, 306, CENTRE, 1);
    }

    public void paintShopItems() {
        paintBackground();
        // Clamped every frame, so the price and highlight always match a valid item.
        pickItem();
        int[][] states = category();
        int first = shopCategory == 0 ? 1 : 0;
        int names = NAMES[shopCategory];
        drawText(text(208 + shopCategory), 320, 20, CENTRE, 5);
        for (int c = 0; c < 3; c++) {
            if (c == shopCategory) {
                bar(10, 86 + 40 * c, 130, 26, shopFocus == 0 ? MARK : FRAME);
            }
            drawText(text(208 + c), 75, 90 + 40 * c, CENTRE, 4);
        }
        for (int i = first; i < states.length; i++) {
            // Slots start at x 150, 93 px apart, from the first sellable item. Example: weapon 4
            // is at 150 + 93 * 3 = 429.
            slot(150 + 93 * (i - first), 80, text(names + i), states[i][0] != 0 ? text(228) : null, i == shopItem);
        }
        drawText(text(names + shopItem), 320, 150, CENTRE, 4);
        drawText(text(205) + " " + itemPrice, 320, 185, CENTRE, 1);
        drawText(credits(), 320, 215, CENTRE, 1);
        bar(236, 290, 168, 50, FRAME);
        drawText(text(189), 320, 305, CENTRE, 4);
        // Soft keys are reset every frame because a purchase can change the item's state: back
        // only once owned, OK and back otherwise.
        setSoftKeys(states[shopItem][0] != 0 ? 6 : 2);
    }

    public void paintEquipment() {
        paintBackground();
        drawText(text(211), 320, 30, CENTRE, 5);
        for (int k = 0; k < weaponCount; k++) {
            int w = weaponIds[k];
            // Shifted 52 px left when all five weapons are owned. The slot shows the weapon named
            // by weaponIds, and state 2 adds mark 229.
            slot(150 - (weaponCount == 5 ? 52 : 0) + 93 * k, 90, text(218 + w),
                    weapons[w][0] == 2 ? text(229) : null, shopTab == 0 && shopScroll == k);
        }
        for (int k = 0; k < magicCount; k++) {
            int m = magicIds[k];
            slot(150 + 93 * k, 190, text(223 + m), magic[m][0] == 2 ? text(229) : null,
                    shopTab == 1 && shopScroll == k);
        }
    }

    public void paintShopCategories() {
        paintBackground();
        paintMenu(new String[] {text(208), text(209), text(210)});
    }

    public void paintAuthProgress() {
        paintPrompt(text(217), false);
    }

    public void paintPurchaseComplete() {
        paintPrompt(text(206), false);
    }

    public void paintPaidContinue() {
        paintPrompt(text(203), true);
    }

    public void paintPleaseWait() {
        paintPrompt(text(207), false);
    }

    public void paintBillingMessage() {
        // Header and text come from setMessage and the corner labels from setSoftKeys(String,
        // String).
        paintPaged(messageHeader, messageText);
        drawText(leftSoftLabel, 52, 330, Graphics.TOP | Graphics.LEFT, 1);
        drawText(rightSoftLabel, 588, 330, Graphics.TOP | Graphics.RIGHT, 1);
        // For input type 6, up to game.visibleCount options are listed from scrollOffset, and
        // game.listIndex is highlighted.
        if (game.shop != null && game.shop.inputType == 6) {
            String[] options = game.shop.optionItems;
            for (int r = 0; r < game.visibleCount && scrollOffset + r < options.length; r++) {
                if (scrollOffset + r == game.listIndex) {
                    bar(172, 198 + 26 * r, 296, 22, FRAME);
                }
                drawText(options[scrollOffset + r], 320, 200 + 26 * r, CENTRE, 4);
            }
        }
    }

    public void paintDataResult() {
        paintPrompt(text(207), false);
    }

    public void paintBillingDone() {
        paintPrompt(text(206), false);
    }

    /** Billing products (48) or credit packs (53), rows at 53's tap boxes. */
    public void paintCreditPacks() {
        paintBackground();
        drawText(text(190), 320, 30, CENTRE, 5);
        // Four rows at y 83, 140, 197 and 254; packIndex is highlighted in MARK.
        for (int r = 0; r < 4; r++) {
            int y = 83 + 57 * r;
            bar(150, y, 100, 35, r == packIndex ? MARK : FRAME);
            String label = String.valueOf(LookupTables.volumeSteps[r]);
            // On screen 48, the row label joins columns 2, 6 and 7 of game.itemRows, with nulls
            // shown as empty.
            if (SCREEN == 48) {
                String[] row = game.itemRows[r];
                label = str(row[2]) + " " + str(row[6]) + " " + str(row[7]);
            }
            drawText(label, 160, y + 9, Graphics.TOP | Graphics.LEFT, 4);
        }
        drawText(credits(), 320, 300, CENTRE, 4);
    }

    public void paintRegister() {
        paintPrompt(text(207), false);
    }

    public void paintAgeCheck() {
        paintPrompt(text(207), false);
    }

    public void paintTerms() {
        paintPrompt(text(207), false);
    }

    public void paintBuyConfirm() {
        paintBackground();
        // Clamping first keeps the name and price for the same valid item.
        pickItem();
        panel(80, 100, 480, 160);
        drawText(text(NAMES[shopCategory] + shopItem), 320, 120, CENTRE, 5);
        drawText(text(205) + " " + itemPrice, 320, 170, CENTRE, 4);
        drawText(credits(), 320, 210, CENTRE, 4);
    }

    public void paintPackConfirm() {
        paintPrompt(text(190) + " " + LookupTables.volumeSteps[packIndex], true);
    }

    public void paintConnectionError() {
        paintPrompt(text(230), false);
    }
}
