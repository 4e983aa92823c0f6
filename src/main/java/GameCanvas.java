/*
 * Runs the game's canvas: it loads resources in stages, paints and handles input for whichever
 * screen gameState.SCREEN names, runs the player's movement and collision each tick, and takes the
 * level loader's callbacks (onBlit, onMapSize, onLayerSetup, onTileChanged, onFill) that build the
 * tile layers, enemy rows, pickups and entity tables. render calls loadResources until prevScreen
 * stops being -1, and update then calls updateScreen and, on screen 12, updatePlayer. The methods
 * share fixed-point posX/posY (8 fraction bits), actionState, the camera fields and the tile-class
 * bounds set per mode. The staged loader on screen 11 must run its steps in timer order, and
 * loadPhase must be 0 for the rear layer and 1 for the main layer while a map is read.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
        extends GameCanvasBase
        implements LookupTables, LayoutTables {

    /**
     * Four menu sprites on frameSet, created in loadResources. Index 1 plays the up-scroll
     * sequence 5, index 2 the down-scroll sequence 6, and index 0 goes back to sequence 4 when a
     * scroll animation ends.
     */
    public static AnimatedSprite[] hudSprites;
    /**
     * Two sprites on frameSet. Entry 0 starts on sequence 3, and entry 1 is restarted on sequence
     * 1 each time a menu or shop cursor moves up.
     */
    public static AnimatedSprite[] arrowSprites;
    /**
     * Two sprites on frameSet. Entry 0 starts on sequence 2, and entry 1 is restarted on sequence
     * 0 each time a menu or shop cursor moves down.
     */
    public static AnimatedSprite[] buttonSprites;
    /**
     * A single sprite on frameSet with sequence 7. The staged loader screen 11 draws it at screen
     * point (320, 0) on every tick.
     */
    public static AnimatedSprite[] cursorSprites;
    /**
     * Static, so it is shared by every instance. loadLevelAssets fills it with sheet 7168 in each
     * mode, and releaseLevelData sets it back to null.
     */
    static PartLibrary stripLayer;
    /**
     * Touch log. handleClick appends "L" or "R" for a softkey tap, and pointerReleased appends "F"
     * for a menu confirm tap.
     */
    public static String touchTrace = "";
    /**
     * Touch key flags. pointerPressed and handleClick set them. pointerReleased clears the whole
     * group only while SCREEN is 12, so on other screens a flag stays set until the screen's own
     * key handling reads it.
     */
    public static boolean softLeftPressed = false;
    public static boolean softRightPressed = false;
    public static boolean confirmPressed = false;
    public static boolean firePressed = false;
    public static boolean num1Pressed = false;
    public static boolean num2Pressed = false;
    public static boolean num3Pressed = false;
    public static boolean num4Pressed = false;
    public static boolean num6Pressed = false;
    public static boolean num8Pressed = false;
    public static boolean num0Pressed = false;
    public static boolean num7Pressed = false;
    public static boolean starPressed = false;
    public static boolean poundPressed = false;
    public static boolean num9Pressed = false;
    /**
     * pointerReleased sets this to false on every release, whatever the screen.
     */
    public static boolean keyReleaseFirst = false;
    /** Number of rows allocated for enemyData. */
    public static int slotCount = 50;
    /**
     * Sprite rows by role. [1][0] is the player, [9] holds one sprite per enemyData row, [10] one
     * per pickup, [11][0] the mode 1 exit sprite, [12] 100 effect sprites with [12][64] used for
     * the attack effect, and [13][0] the mode 2 intro sprite. Loader step 10 recreates the array
     * with 14 rows.
     */
    public AnimatedSprite[][] actors;
    public TextRenderer unusedRenderer;
    /**
     * Created on the fourth loadResources call. Almost every method reads screen, key and
     * inventory state through it, so nothing but render should run before that call.
     */
    GameState gameState;
    /**
     * Created next to gameState in loadResources. It holds collision rectangles, entity tables and
     * the pending/active id lists that paintFrame and updatePickups use.
     */
    EnemyManager world;
    /**
     * Created only by setState(0). playSound and stop are called on it from many screens, and
     * prepareGame calls init on it.
     */
    InputController sounds;
    /**
     * Set by setLocale. prepareGame picks and applies a default language only while this is still
     * null.
     */
    public StringPool localeReader;
    /**
     * Created in prepareGame. randomByte and randomInt divide its nextInt values, so neither may
     * run before prepareGame.
     */
    Random random;
    /**
     * Loaded on the fourth loadResources call. Screen 1 drops it when it moves on to screen 2.
     */
    public Image introImage;
    /**
     * Set to null, together with overlayImage, when a key on the title screen 3 opens the main
     * menu.
     */
    public Image menuImage;
    public Image overlayImage;
    /**
     * Frames and sheet for the menu widgets. loadResources builds both, and hudSprites,
     * arrowSprites, buttonSprites and cursorSprites all use frameSet as their sheet.
     */
    SpriteFrame[] frames;
    PartLibrary frameSet;
    /**
     * Frames that render draws as the softkey icons, indexed by gameState.leftSoftkeyIcon and
     * rightSoftkeyIcon. A value of -1 means no icon is drawn.
     */
    SpriteFrame[] effects;
    /**
     * Loader step 40 loads these frames and the sheet in bulletLayer. Each effectFrames slot uses
     * that sheet.
     */
    public SpriteFrame[] bulletFrames;
    PartLibrary bulletLayer;
    /**
     * Built at loader step 40 with entityTotal rows of one sprite each. releaseLevelData clears
     * it.
     */
    AnimatedSprite[][] effectFrames;
    /**
     * When true, showPendingMenu plays the sound for the current mode. The sound toggles and
     * screen 1 set it together with optionOn.
     */
    boolean menuPending;
    boolean optionPending;
    boolean sampleReady;
    /**
     * The sound on/off choice. Screen 1 and the options and pause menus toggle it, and setState
     * plays sound 3 on the title screen only while it is true.
     */
    boolean optionOn;
    public TextRenderer scoreText;
    /**
     * Created in loadLevelAssets for every mode, with TextRenderer.create(3, 0xffff00).
     */
    public TextRenderer banner;
    /**
     * Created when a billing flow starts (main menu item, or a retry from screen 56). Screens 43
     * to 48 call it without a null check, so they may only be reached after it exists.
     */
    BillingManager shop;
    /**
     * Raw value of the InAppBilling application property. Only the exact text "Yes" turns
     * billingEnabled on.
     */
    String billingProperty;
    byte[] keyMap;
    /**
     * Sheet for the two control-hint images. drawHud paints layer hudLeft at the bottom left and
     * layer hudRight at the bottom right.
     */
    public SpriteFrame[] hudFrames;
    public PartLibrary hudLayer;
    /**
     * Layer indices picked by readInput each tick. At rest they are 0 and 5, and a pressed control
     * switches hudLeft to 1 to 4, or hudRight to 6 for an attack.
     */
    int hudLeft;
    int hudRight;
    /**
     * Loaded by loadHudAssets at loader step 50. drawHud paints all of its panel layers from
     * auxCache.
     */
    SpriteFrame[] auxLayers;
    PartLibrary auxCache;
    AnimatedSprite[] auxSprites;
    /**
     * Raises the health cap from 100 to 150. It is set when shop item 1 is bought and cleared by
     * the fresh-start paths on screen 23.
     */
    boolean hardMode;
    /**
     * Enables left/right paging on the demo screen 23 and picks the fresh-start path when that
     * screen is confirmed.
     */
    boolean hasPendingItem;
    /**
     * Set when a game-over retry needs 50 money but the balance is lower. The credit pack screens
     * then return to the main menu, or retry through resetStrings after a purchase.
     */
    boolean lowFunds;
    /**
     * The Graphics passed to the latest render call. Every paint helper in this class draws
     * through this field.
     */
    public Graphics graphics;
    /**
     * Set by onMapSize. tileAt uses it together with mapColumns as its bounds.
     */
    public int mapRows;
    /**
     * Tile layer for the main map, created by onMapSize while loadPhase is 1. tileAt reads its
     * cells, and onFill adds sprites to it through paintMainScene.
     */
    public TileLayer mainCamera;
    /**
     * Tile layer for the rear scenery, created by onMapSize while loadPhase is 0. updateCamera
     * scrolls it at a quarter of the main speed, and paintFrame skips it in mode 1.
     */
    public TileLayer backCamera;
    /**
     * Item sheet and one sprite per pathTable row. initItems builds them in modes 2 and 3, and
     * paintItems draws them.
     */
    SpriteFrame[] itemLayers;
    PartLibrary itemSet;
    AnimatedSprite[] itemSprites;
    /**
     * The picture on the loading screen 36. loadBackgroundImage and paintLoading replace it, and
     * screen 36 drops it when leaving.
     */
    Image cachedImage;
    /**
     * Set by onBlit from the tileset. tileAt uses 8-pixel cells when tileWidth is 8 and 16-pixel
     * cells otherwise.
     */
    public int tileWidth;
    public int tileHeight;
    public int mapColumns;
    /**
     * The frame arrays and sheets from here on are loaded for the current mode by loadLevelAssets
     * or the loader steps, and each sheet gets its frames through setFrames. releaseLevelData sets
     * most of them back to null.
     */
    SpriteFrame[] type6Frames;
    SpriteFrame[] bonusFrames;
    SpriteFrame[] enemyFramesB;
    SpriteFrame[] enemyFramesD;
    SpriteFrame[] enemyFramesE;
    SpriteFrame[] sceneryFrames;
    PartLibrary playerSheet;
    PartLibrary type2Sheet;
    PartLibrary type0Sheet;
    PartLibrary type6Sheet;
    PartLibrary type5Sheet;
    PartLibrary type3Sheet;
    PartLibrary type1Sheet;
    PartLibrary exitSheet;
    PartLibrary bossIntroSheet;
    PartLibrary cacheP;
    PartLibrary type4Sheet;
    PartLibrary cacheR;
    PartLibrary scenerySheet;
    PartLibrary enemyLayerH;
    PartLibrary bonusSheet;
    /**
     * Loader screen 11 resets this to false when it finishes.
     */
    boolean levelDone;
    SpriteFrame[] playerFrames;
    SpriteFrame[] type2Frames;
    SpriteFrame[] type0Frames;
    SpriteFrame[] type5Frames;
    SpriteFrame[] type3Frames;
    SpriteFrame[] type1Frames;
    SpriteFrame[] exitFrames;
    SpriteFrame[] bossIntroFrames;
    SpriteFrame[] effectFramesA;
    SpriteFrame[] type4Frames;
    /**
     * Set to true whenever loadDemoInfo(int) runs.
     */
    boolean demoLoaded;
    char[] languageChars;
    /**
     * 201 rows of ten shorts built by initPositions. Columns: 0 x, 1 y, 2 collected (0 or 1), 3
     * kind, 4 sequence (-1 hides the row), 5 trigger, 6 sequence played on pickup, 7 contact flag,
     * 8 palette, 9 amount.
     */
    public short[][] pickupData;
    /**
     * One collision rectangle per pickup. updatePickups zeroes it and fills it through collect
     * before testing it against the player rectangle.
     */
    Sprite[][] pickupSprites;
    int layerIndex;
    /**
     * Index of the tileset image, recorded by onBlit and loaded by onMapSize for each layer.
     */
    public int tilesetImageId;
    /**
     * Written by map code 82 and reset to 0 by resetLevel.
     */
    public int anchorX;
    /**
     * Three overlay sprites, one per magic id, built by loadSpriteSets. They are drawn over the
     * player for each magic in state 2, and updateSprites keeps their sequences in step with the
     * player's action.
     */
    public AnimatedSprite[][] shadows;
    /**
     * One collision rectangle per enemyData row. updateEnemies rebuilds it each frame from the
     * sprite's box plus the row's position.
     */
    Sprite[][] spawnSprites;
    /**
     * Built by loadEffects: three sprites that share trailLayer.
     */
    public SpriteFrame[] trailFrames;
    PartLibrary trailLayer;
    AnimatedSprite[] trailSprites;
    /**
     * Count of filled bonusData rows. addPoint raises it and resetLevel sets it back to 0.
     */
    short bonusCount;
    public int anchorY;
    /**
     * Next pathTable row that map code 124 writes. resetLevel sets it to 0.
     */
    int pathRow;
    /**
     * spawnTotal rows of {x, y}. onLayerSetup type 124 sizes it, and map code 124 fills it in
     * order.
     */
    int[][] pathTable;
    /**
     * Row count of pathTable, set by onLayerSetup type 124. It is also the number of item sprites
     * that initItems and paintItems handle.
     */
    int spawnTotal;
    /**
     * Written by map code 39. In mode 4 the x value becomes the left scroll limit once the player
     * passes it.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Set in mode 4 when the player walks past cursorX plus the screen offset. From then on the
     * camera cannot scroll left of cursorX and updatePlayer keeps posX at or right of it.
     * resetLevel clears it.
     */
    public boolean floorLock;
    /**
     * Menu scroll lock. 0 is idle, 1 means the up animation runs on hudSprites[1], 2 the down
     * animation on hudSprites[2]. Up/down input is ignored until advance reports the sequence
     * ended.
     */
    public int busyState = 0;
    /**
     * Both indices are set to 1 before they are used, so the up move always restarts
     * arrowSprites[1] and the down move buttonSprites[1].
     */
    public int selectSoundIndex = 0;
    public int cancelSoundIndex = 0;
    public int backgroundColor = 8135688;
    /**
     * Money starts at 100 and only grows, through kind-2 pickups in updatePickups.
     */
    int money = 100;
    /**
     * Frame time from getFrameDelta, refreshed at the start of each update. Every sprite advance
     * call receives it.
     */
    public int animTick = 0;
    /**
     * Text of the MIDlet-Version application property, read in readAppProperties.
     */
    String version = "";
    /**
     * True only when the InAppBilling property is "Yes". It adds an entry to the main menu and
     * changes retry and pay-to-play flows.
     */
    boolean billingEnabled = false;
    public int pendingKey = -99;
    public final int kindA;
    public final int kindB;
    public final int kindC;
    public final int kindD;
    public final int kindE;
    /** Touch areas as {x, y, width, height, id}. */
    public int[][] lineCoords;
    /**
     * Where the current touch went down. pointerDragged measures movement from dragStartY and
     * moves it to the latest y each time a step is taken.
     */
    int dragStartX;
    int dragStartY;
    /**
     * While true, update only counts transitionTimer and pointerPressed ignores touches. The flag
     * clears after 6 ticks, or 16 on screen 37.
     */
    boolean transition;
    int transitionTimer;
    /**
     * Becomes true once a touch moves more than 5 pixels vertically. A release after that skips
     * the tap handling.
     */
    boolean pointerDragged;
    public int menuIndex;
    /**
     * Direction lock for page and list drags: -1 until the first move, then 0 or guidePageMax.
     * When it flips, dragStartY is re-anchored so counting starts again.
     */
    public int scrollStartY;
    public int menuScroll;
    /**
     * The value scrollStartY takes to mark the second direction. It is 1.
     */
    public int guidePageMax;
    /**
     * The y of the previous drag event, used to see whether the finger reversed direction.
     */
    public int lastPointerY;
    /**
     * Pixels a drag must cover for one page or list step.
     */
    public int btnPadding;
    /**
     * Scroll code from trackMovement, compared with scrollUpCode and scrollDownCode by the menu
     * screens and set back to 0 when one of them uses it.
     */
    int scrollRequest;
    /**
     * Set by trackMovement when a drag produced a scroll code. Menu releases then skip the confirm
     * tap.
     */
    boolean moveTriggered;
    int scrollUpCode;
    int scrollDownCode;
    /**
     * Drag sampling state for trackMovement: events counted since the last trigger, the current
     * and previous y, and the number of events before a trigger.
     */
    int sampleCount;
    int currentPos;
    int sampleLimit;
    int previousPos;
    /**
     * Capped at 100, or 150 in hardMode. drawHud scales the bar from it, and resets and pickups
     * refill it.
     */
    int playerHealth;
    int roundCounter;
    /**
     * Lower-left corner of the exit box in pixels, from map code 48. isInExitZone tests 200 pixels
     * right of and above this point.
     */
    int exitZoneX;
    public int exitZoneY;
    /**
     * Set when the equipment screen opens from gameplay and cleared when it closes.
     */
    boolean needsRefresh;
    int messageCapacity;
    /**
     * Filled on screen 45 with the license options from the billing session. Each element is a
     * String[] row copied into itemRows.
     */
    Vector itemList;
    /**
     * Product rows for screen 48. Row packIndex, column 0 is passed to requestPurchase.
     */
    String[][] itemRows;
    int messageSpeed;
    int messageDuration;
    /**
     * Cursor in the billing list on screen 44, moved by prevListIndex and nextListIndex and
     * wrapped over itemCount entries.
     */
    int listIndex;
    /**
     * Billing list size (5) and the number of rows shown at once (3). They decide when screen 44
     * changes gameState.scrollOffset.
     */
    int itemCount;
    int visibleCount;
    int textIndex;
    /**
     * -1 until loadResources finishes, and render keeps loading while it is -1. After that it
     * holds the screen that pause, exit and help should return to.
     */
    public int prevScreen;
    /**
     * The screen that opened the current page. Value 14 sends controls page 6 back to the pause
     * menu instead of the help menu.
     */
    public int lastMenuId;
    /**
     * Count of loadResources calls. The real loading happens when it was 3, the fourth call.
     */
    int loadCounter;
    /**
     * Ticks spent falling without a floor. Jump and fall actions reset it, and above 30 the round
     * is ended.
     */
    int idleCount;
    // tiles hit by the player's collision probes
    int hitLeft;
    int hitMid;
    int hitUp;
    int hitUpBehind;
    int hitPlatform;
    /**
     * Cleared along with bossId when the game-over path starts from setState(1).
     */
    boolean bossActive;
    /**
     * Set after more than 30 falling ticks. On the next falling tick it sets health to 0 and
     * starts action 7. Actions 7, 24 and 25 clear it every tick.
     */
    boolean roundEnded;
    /**
     * This tick's command from readInput: -1 none, 0 left, 1 right, 2 crouch, 3 jump, 4 attack.
     * The special-value test in paintPlayer treats 3 as matching both directions.
     */
    byte command;
    /**
     * Whether the player holds the weapon. It picks between the unarmed and the equip-level
     * sequences in playAction and updateSprites, and actions 26 and 27 clear and set it.
     */
    boolean weaponDrawn;
    /**
     * Last animation frame examined by the jump handler, so the frame peek runs once per frame. -1
     * and 0 make the next frame count as new.
     */
    int lastAction;
    int lastActionFrame;
    /**
     * 0 or 1 from randomByte, drawn only for the level 1 attack. It picks the player's and the
     * overlay's attack sequence.
     */
    int attackVariant;
    // Scroll bounds in pixels
    public short scrollMinX;
    public short scrollMinY;
    // Movement / physics state
    public int posX;
    public int posY;
    /**
     * Written by map code 84.
     */
    public int savedX;
    public int savedY;
    /**
     * Direction value of the last command or action that turned the player. updatePlayer copies
     * command into it on standing input, so it can hold 0 to 4.
     */
    public byte facing;
    /**
     * The player's direction: 0 left, 1 right. Movement signs use actionParam * 2 - 1, giving -1
     * or +1, and moveTable and probeOffsets are indexed by it.
     */
    public byte actionParam;
    /**
     * The running player action. playAction sets it last, and updatePlayer switches on it each
     * tick.
     */
    public byte actionState;
    public byte attackFrame;
    /**
     * True when the next load of a level starts it over. It sends modes 1 and 3 through the
     * loading screen, and a kind-0 pickup clears it.
     */
    public boolean respawning;
    /**
     * Half-sizes of the box around each path item in paintItems: 50 by 30 pixels in all.
     */
    int hitboxHalfW;
    int hitboxHalfH;
    /**
     * -1 means a jump escape from action 24 is still available. Using it raises the value to 0,
     * and resetLevel or a mid-air nudge restores -1.
     */
    int jumpTimer;
    /**
     * Which flow loading screen 36 follows on confirm, 0 to 7. Values 0 and 1 also run the picture
     * cross-fade in paintLoading.
     */
    byte actionState2;
    /**
     * String index of the loading screen caption, from loadBackgroundImage. Screen 36 sets it to
     * -1 when it leaves.
     */
    public int backgroundId;
    /**
     * Fade overlay value for paintLoading, moving by fadeStep * 3 per frame between 0 and 255.
     */
    int fadeLevel;
    int fallTimer;
    byte fadeStep;
    boolean attackReady;
    /**
     * How far the player's feet are above posY while jumping, lifted or falling. Collision probes
     * use posY >> 8 minus this value.
     */
    int groundOffset;
    int knockbackY;
    /**
     * Subtracted from the player's x when drawing. The unarmed lift sets it to -25, which draws
     * the sprite 25 pixels further right.
     */
    int glideTimer;
    /**
     * Action to run after the weapon is put away. Action 19 stores 19 here, and action 26 plays it
     * when its sequence time reaches 1050.
     */
    public int queuedAction;
    int comboTimer;
    int comboStep;
    SpriteFrame[] slotFrames;
    /**
     * Level number 1 to 4. It selects the sheets, the tile bounds, introSeq[mode - 1] and
     * outroSeq[mode - 2], and it goes up when an exit is reached.
     */
    public byte mode;
    /**
     * Next free row of world.entityStates, raised by each entity code in onFill. resetLevel sets
     * it back to 0 after the map is read.
     */
    public int entryCount;
    /**
     * Copied by resetLevel from itemTable row 0.
     */
    public short sideLeft;
    public short sideRight;
    /**
     * Map size in pixels, set by onMapSize. updateCamera clamps the view to it, and updatePlayer
     * keeps posX at least 41 pixels inside the right edge.
     */
    public int worldWidth;
    public int worldHeight;
    /**
     * Camera top-left in world pixels. Every draw call subtracts it to turn world positions into
     * screen positions.
     */
    public int camX;
    public int camY;
    /**
     * Working camera position that updateCamera computes and clamps before copying it to camX and
     * camY.
     */
    public int camPixelX;
    public int camPixelY;
    public boolean cameraFollow;
    /**
     * Target screen x and y for the player. easeTowardTarget moves currentX and currentY toward
     * them, and the values come from moveTable columns 4 and 5.
     */
    public int moveSpeed;
    public int moveAccel;
    /**
     * Where the player currently appears on screen. updateCamera sets the camera to the player's
     * pixel position minus these values.
     */
    public int currentX;
    public int currentY;
    /**
     * Twelve rows of {x, y, size}. Map code 63 writes the row named by the id it reads, and
     * resetLevel copies row 0 into sideLeft, sideRight and levelFlag.
     */
    public short[][] itemTable;
    public byte levelFlag;
    boolean stageUnlocked;
    public byte lastFlag;
    public byte chapterStage;
    // tile id ranges used for collision checks
    public int groundMin;
    public int groundMax;
    short solidMin;
    short solidMax;
    short wallMin;
    short wallMax;
    short blockTile;
    short slopeUpTile;
    short slopeDownTile;
    short slideMin;
    short slideMax;
    short boundC;
    short boundD;
    short rampMin;
    short landingPushSpan;
    short rampMax;
    short boundG;
    /**
     * Level ids passed to loadLevel: introSeq[mode - 1] for the main layer, and outroSeq[mode - 2]
     * for the rear layer of modes 2 to 4.
     */
    int[] introSeq;
    int[] outroSeq;
    /**
     * 0 while the rear layer loads and 1 while the main layer loads. onMapSize, onTileChanged,
     * onFill and onLayerSetup send their data to a layer by this value.
     */
    int loadPhase;
    int introTimer;
    int introStep;
    int frameDelay;
    int shotTimer;
    int hudHeight;
    /**
     * Frames and sheets for the three magic overlays. loadSpriteSets reads entries 0 to 2 of
     * spawnFrameIds and spawnLayerIds.
     */
    SpriteFrame[][] spawnArrays;
    PartLibrary[] spawnLayers;
    public int[] spawnFrameIds;
    public int[] spawnLayerIds;
    /**
     * slotCount rows of 12 ints: 0 x, 1 y, 2 state, 3 type, 4 sequence (-1 hidden), 5 logic flag,
     * 6 sequence to play, 7 direction, 8 palette, 10 set to 0 for type 0 or -1 for others, 11
     * operand.
     */
    int[][] enemyData;
    /**
     * Rows of enemyData in use. addRecord appends at this index, and resetLevel sets it to 0.
     */
    int enemyCount;
    /**
     * -1 normally. It is 0 while the player's probe point is inside a type-3 row's box, and ground
     * tests then treat the player as supported. A type-6 touch sets 1001, which paintFrame keeps
     * and which blocks pausing and the shop.
     */
    int bossId;
    int lockedEntity;
    boolean skipInput;
    /**
     * Starts at -1 and counts type-3 rows, so after n of them it is n - 1.
     */
    int eventMark;
    /**
     * Up to 100 bonus tiles of {x, y, layer}. Loader step 10 recreates it, and addPoint and
     * drawTiles use it.
     */
    int[][] bonusData;
    short scoreDelta;
    /**
     * Language codes split from the LANGUAGES property. The language lists select from it by
     * listTop + listCursor.
     */
    String[] demoNames;
    /**
     * Links from application properties, passed through readJadProperty. The main menu opens
     * communityUrl and portalUrl with platformRequest and skips their entries while they are null.
     */
    String portalUrl;
    String communityUrl;
    String rimUrl;
    String publisherUrl;
    /**
     * True when the Demo property equals "demo". It changes which main menu entries exist and
     * where loading flow 2 goes.
     */
    boolean demoFlag;
    String demoMessage;
    String demoUrl;
    /**
     * Number of names in demoNames. A value above 1 adds the language entry to the options and
     * pause menus.
     */
    int languageCount;
    String languageList;
    String languageRest;
    String language;
    /**
     * Upper limit for languageCount.
     */
    int maxLanguages;
    String demoName;
    int languageIndex;
    /**
     * Set from the Mobile_Operators property when it matches one of two known values, and empty
     * otherwise.
     */
    String operator;
    /**
     * Rows of pickupData in use. addEntry appends at this index, and initPositions sets it to 0.
     */
    short pickupCount;
    /**
     * Sum of the entity counts reported by onLayerSetup for the main layer. Loader step 40 creates
     * that many effectFrames slots.
     */
    int entityTotal;
    int bulletCooldown;
    /**
     * readInput returns the attack command only while this is -1.
     */
    public int jumpRequest;
    /**
     * x pixel from map code 61. Sliding past it allows the jump action 22, and applyMoveParams
     * uses a fixed target there.
     */
    public int exitX;
    /**
     * Value of onLayerSetup type 63.
     */
    public byte layoutMode;
    public byte weaponLevel;
    public int killCount;
    int pageIndex;
    /**
     * The pathTable column that holds y. Map code 124 writes it and paintItems reads it.
     */
    int pathColumn;
    /**
     * Label tables of plain strings, each indexed by the matching record value.
     */
    public String[] obstacleTypeNames;
    public String[] directionNames;
    public String[] movementNames;
    public String[] obstacleStateNames;
    public String[] pickupNames;
    public String[] visibilityNames;
    public String[] attackTypeNames;
    public String[] dodgeNames;
    public String[] collectedNames;
    /**
     * Per-type counters. onFill gives each new entity row the current count in column 2, and
     * resetLevel sets them back to 0.
     */
    public int type2Count;
    public int type0Count;
    public int type3Count;
    public int type1Count;
    public int type4Count;
    public int type5Count;
    public int type6Count;

    public GameCanvas(MIDlet midlet) {
        super(midlet);
        this.kindA = 0;
        this.kindB = 1;
        this.kindC = 2;
        this.kindD = 3;
        this.kindE = 4;
        // pointerPressed on screen 12 stops at the first row whose box holds the touch. Ids 1, 2,
        // 3, 4, 6, 8 and 9 raise the matching num flag, and id 5 raises firePressed.
        lineCoords = new int[][]{
                {28, 193, 51, 65, 1},
                {79, 193, 68, 65, 2},
                {147, 193, 56, 65, 3},
                {8, 258, 71, 44, 4},
                {147, 258, 76, 44, 6},
                {79, 302, 68, 65, 8},
                {488, 221, 93, 113, 5},
                {0, 0, 60, 70, 9}
        };
        dragStartX = 0;
        dragStartY = 0;
        transition = false;
        transitionTimer = 0;
        pointerDragged = false;
        menuIndex = 0;
        // -1 means no drag direction has been locked yet.
        scrollStartY = -1;
        menuScroll = 0;
        guidePageMax = 1;
        lastPointerY = 0;
        // A drag of more than 20 pixels moves one page or one list row.
        btnPadding = 20;
        scrollRequest = 0;
        moveTriggered = false;
        scrollUpCode = 1;
        scrollDownCode = 2;
        sampleCount = 0;
        currentPos = 0;
        // trackMovement returns a scroll code on every sixth drag event.
        sampleLimit = 5;
        previousPos = 0;
        playerHealth = 100;
        roundCounter = 0;
        exitZoneX = 0;
        exitZoneY = 0;
        needsRefresh = false;
        messageCapacity = 20;
        // The Vector capacity is only an initial size. itemRows, however, is fixed at 6 rows
        // by messageCapacity columns and does not grow.
        itemList = new Vector(messageCapacity);
        itemRows = new String[6][messageCapacity];
        messageSpeed = 2;
        messageDuration = 40;
        listIndex = 0;
        itemCount = 5;
        visibleCount = 3;
        textIndex = 0;
        prevScreen = -1;
        // -100 means no earlier menu screen has been recorded yet.
        lastMenuId = -100;
        loadCounter = 0;
        idleCount = 0;
        hitLeft = -1;
        hitMid = -1;
        hitUp = -1;
        hitUpBehind = -1;
        hitPlatform = -1;
        bossActive = false;
        roundEnded = false;
        command = -1;
        weaponDrawn = true;
        lastAction = -1;
        lastActionFrame = -1;
        attackVariant = 0;
        scrollMinX = 0;
        scrollMinY = 0;
        posX = 0;
        posY = 0;
        savedX = 0;
        savedY = 0;
        facing = 0;
        actionParam = 0;
        actionState = 0;
        attackFrame = 0;
        respawning = false;
        // Half-width 25 and half-height 15 give paintItems a 50 by 30 box around each item.
        hitboxHalfW = 25;
        hitboxHalfH = 15;
        // -1 keeps the jump escape from action 24 available.
        jumpTimer = -1;
        actionState2 = 0;
        backgroundId = -1;
        fadeLevel = 0;
        fallTimer = 0;
        fadeStep = 1;
        attackReady = true;
        groundOffset = 0;
        knockbackY = 0;
        glideTimer = 0;
        // -1 means no action waits behind action 26.
        queuedAction = -1;
        comboTimer = 0;
        comboStep = 0;
        slotFrames = new SpriteFrame[24];
        mode = 1;
        entryCount = 0;
        sideLeft = 0;
        sideRight = 0;
        worldWidth = 0;
        worldHeight = 0;
        camX = 0;
        camY = 0;
        camPixelX = 0;
        camPixelY = 0;
        cameraFollow = true;
        moveSpeed = 0;
        moveAccel = 0;
        currentX = 0;
        currentY = 0;
        itemTable = new short[12][3];
        levelFlag = 0;
        stageUnlocked = false;
        lastFlag = 0;
        chapterStage = 0;
        groundMin = 0;
        groundMax = 0;
        // Every tile bound starts at 512, and resetLevel chooses real ranges per mode.
        solidMin = 512;
        solidMax = 512;
        wallMin = 512;
        wallMax = 512;
        blockTile = 512;
        slopeUpTile = 512;
        slopeDownTile = 512;
        slideMin = 512;
        slideMax = 512;
        boundC = 512;
        boundD = 512;
        rampMin = 512;
        // landingPushSpan alone starts at 0; every tile bound starts at 512.
        landingPushSpan = 0;
        rampMax = 512;
        boundG = 512;
        // Four main-layer ids for modes 1 to 4 and three rear-layer ids for modes 2 to 4.
        introSeq = new int[]{4097, 3072, 12291, 15363};
        outroSeq = new int[]{21505, 12290, 15362};
        loadPhase = 0;
        introTimer = 0;
        introStep = 0;
        frameDelay = 333;
        shotTimer = 0;
        hudHeight = 82;
        spawnArrays = new SpriteFrame[3][];
        spawnLayers = new PartLibrary[3];
        // Four ids each, and loadSpriteSets reads only the first three.
        spawnFrameIds = new int[]{23560, 23557, 23558, 23559};
        spawnLayerIds = new int[]{23555, 23552, 23553, 23554};
        // slotCount is read here, so the row count is fixed when the canvas is built.
        enemyData = new int[slotCount][12];
        enemyCount = 0;
        // -1 is the value paintFrame restores each frame unless bossId is 1001.
        bossId = -1;
        lockedEntity = -1;
        skipInput = false;
        // -1 before any type-3 row exists, so updateEnemies skips its wake-up scan.
        eventMark = -1;
        // Room for at most 100 bonus tiles of 3 ints each. bonusCount is a short, which is enough
        // for this size.
        bonusData = new int[100][3];
        scoreDelta = 0;
        demoNames = null;
        portalUrl = null;
        communityUrl = null;
        rimUrl = null;
        publisherUrl = null;
        demoFlag = false;
        demoMessage = null;
        demoUrl = null;
        languageCount = 0;
        languageList = "";
        languageRest = "";
        // Start-up default. loadResources also sets "en" before readLanguage takes the first code
        // from LANGUAGES.
        language = "en";
        // readAppProperties keeps at most 13 language names.
        maxLanguages = 13;
        demoName = "";
        languageIndex = 0;
        operator = "";
        pickupCount = 0;
        entityTotal = 0;
        bulletCooldown = 0;
        jumpRequest = -1;
        exitX = 0;
        layoutMode = 0;
        weaponLevel = 0;
        killCount = 0;
        pageIndex = 0;
        // pathTable rows have two columns, so column 1 is the y value.
        pathColumn = 1;
        obstacleTypeNames = new String[]{
                "OBSTACLE_TYPE_BANTHS",
                "OBSTACLE_TYPE_WARHOONS",
                "OBSTACLE_TYPE_WHITE_APES",
                "OBSTACLE_TYPE_TAL_HAJUS",
                "OBSTACLE_TYPE_MATAI_SHANG",
                "OBSTACLE_TYPE_WOOLA",
                "OBSTACLE_TYPE_ZODANGAN",
                "OBSTACLE_TYPE_SABTAHN"
        };
        directionNames = new String[]{"LEFT", "RIGHT"};
        movementNames = new String[]{"STATIC", "MOVE"};
        obstacleStateNames = new String[]{"OBSTACLE_STATE_IDLE", "OBSTACLE_STATE_PATROL"};
        pickupNames = new String[]{"HEALTH HERBS", "RADIUM", "NONE"};
        visibilityNames = new String[]{"VISIBLE", "INVISIBLE"};
        attackTypeNames = new String[]{"MELEE", "RANGE", "BOTH"};
        dodgeNames = new String[]{"DODGE", "NO DODGE"};
        collectedNames = new String[]{"NOT COLLECTED", "COLLECTED"};
        type2Count = 0;
        type0Count = 0;
        type3Count = 0;
        type1Count = 0;
        type4Count = 0;
        type5Count = 0;
        type6Count = 0;
    }

    /**
     * Resolves a "jad:KEY" or "jad:KEY|prefix" value through the MIDlet's application properties.
     * With a prefix, the result is prefix + "&url=" + the encoded property value, or the bare
     * property value if that would be longer than 128 characters. Other values are returned as is.
     */
    private String readJadProperty(String key) {
        // Values without the "jad:" prefix are returned unchanged, with no property lookup.
        if (!key.startsWith("jad:")) return key;
        String jad = key.substring("jad:".length());
        int sep = jad.lastIndexOf('|');
        // No '|' at all, or only blank text after the last '|', means there is no prefix. The
        // whole remainder, or the part before '|', is then the property key.
        if (sep == -1 || jad.substring(sep + 1).trim().length() == 0) {
            String propertyKey = (sep == -1) ? jad : jad.substring(0, sep);
            // A missing property returns null here.
            return midlet.getAppProperty(propertyKey);
        }
        String propertyKey = jad.substring(0, sep);
        String prefix = jad.substring(sep + 1);

        String target = midlet.getAppProperty(propertyKey);
        // A missing target property returns null instead of a bare prefix.
        if (target == null) return null;
        String line = prefix + "&url=" + encodeUrl(target);
        // Example: key value "jad:LINK|p" with LINK set to "a b" gives "p&url=a+b". If that result
        // passed 128 characters, the bare "a b" would be returned.
        return (line.length() > 128) ? target : line;
    }

    // Form-encodes a string: spaces become '+', letters, digits, '-', '_' and '.' stay,
    // any other character becomes '%' followed by its code in lowercase hex.
    private static String encodeUrl(String s) {
        // The buffer is built in one pass with no length limit. readJadProperty checks the length
        // afterwards.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') {
                sb.append("+");
            } else if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z'
                    || c >= 'a' && c <= 'z') {
                sb.append(c);
            } else if (c != '-' && c != '_' && c != '.') {
                sb.append("%");
                // Integer.toString(c, 16) pads nothing, so a character below 16 gives one hex
                // digit (a tab becomes "%9") and characters above 255 give three or four digits.
                sb.append(Integer.toString(c, 16));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts the player animation for the given action; direction (0 left, 1 right) selects the
     * variant.
     * When weaponDrawn, most actions pick their sequence by the game state's equipment level.
     */
    public void playAction(byte action, byte direction, int tag) {
        // A direction of -1 leaves everything untouched, including actionState, and sends no
        // broadcast.
        if (direction == -1) {
            // Returning here also skips the overlay update, so the magic overlays keep their old
            // sequences.
            return;
        }
        // Each weaponDrawn sequence block below sits in pairs by equip level:
        // base + 2 * level + direction. For example, case 0 at level 2 with direction 1 gives
        // 39 + 4 + 1 = 44. Level -1 shares level 0's pair. Any level outside -1..4 leaves the
        // current sequence playing, but actionState is still updated below.
        switch (action) {
            // Unarmed sequences also add direction to a base, so for action 0 direction 0 gives
            // sequence 0 and direction 1 gives sequence 1.
            case 0:
                if (!weaponDrawn) {
                    actors[1][0].setSequence(0 + direction);
                    break;
                }
                switch (gameState.equippedWeapon) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(39 + direction);
                        break;
                    case 1:
                        actors[1][0].setSequence(41 + direction);
                        break;
                    case 2:
                        actors[1][0].setSequence(43 + direction);
                        break;
                    case 3:
                        actors[1][0].setSequence(45 + direction);
                        break;
                    case 4:
                        actors[1][0].setSequence(47 + direction);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (!weaponDrawn) {
                    actors[1][0].setSequence(12 + direction);
                } else {
                    switch (gameState.equippedWeapon) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(122 + direction);
                            break;
                        case 1:
                            actors[1][0].setSequence(124 + direction);
                            break;
                        case 2:
                            actors[1][0].setSequence(126 + direction);
                            break;
                        case 3:
                            actors[1][0].setSequence(128 + direction);
                            break;
                        case 4:
                            actors[1][0].setSequence(130 + direction);
                            break;
                        default:
                            break;
                    }
                }
                // actionParam takes the direction whatever sequence the level chose, including
                // when an unknown level kept the old sequence.
                this.actionParam = direction;
                break;
            case 2:
                if (!weaponDrawn) {
                    actors[1][0].setSequence(2 + direction);
                    break;
                }
                switch (gameState.equippedWeapon) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(50 + direction);
                        break;
                    case 1:
                        actors[1][0].setSequence(52 + direction);
                        break;
                    case 2:
                        actors[1][0].setSequence(54 + direction);
                        break;
                    case 3:
                        actors[1][0].setSequence(56 + direction);
                        break;
                    case 4:
                        actors[1][0].setSequence(58 + direction);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 22:
                // Jumps reset idleCount so a fall after the jump counts from zero. lastAction 0
                // makes the frame peek in updatePlayer treat the next frames as new.
                idleCount = 0;
                lastAction = 0;
                if (!weaponDrawn) {
                    actors[1][0].setSequence(4 + direction);
                } else {
                    switch (gameState.equippedWeapon) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(72 + direction);
                            break;
                        case 1:
                            actors[1][0].setSequence(74 + direction);
                            break;
                        case 2:
                            actors[1][0].setSequence(76 + direction);
                            break;
                        case 3:
                            actors[1][0].setSequence(78 + direction);
                            break;
                        case 4:
                            actors[1][0].setSequence(80 + direction);
                            break;
                        default:
                            break;
                    }
                }
                // actionParam only takes direction values 0 and 1. Larger values pick a sequence
                // but keep the previous actionParam.
                if (direction < 2) {
                    this.actionParam = direction;
                }
                break;
            // Action 4 does not check weaponDrawn; it always uses the equip-level sequences.
            case 4:
                switch (gameState.equippedWeapon) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(28 + direction);
                        break;
                    case 1:
                        // Only level 1 draws a new variant. At other levels attackVariant keeps
                        // whatever value it last had.
                        attackVariant = randomByte(0, 1);
                        if (attackVariant == 0) {
                            actors[1][0].setSequence(30 + direction);
                            break;
                        }
                        actors[1][0].setSequence(109 + direction);
                        break;
                    case 2:
                        actors[1][0].setSequence(32 + direction);
                        break;
                    case 3:
                        actors[1][0].setSequence(34 + direction);
                        break;
                    case 4:
                        actors[1][0].setSequence(36 + direction);
                        break;
                    default:
                        break;
                }
                // The sound follows the equip level: 16 at level 1, otherwise 13.
                if (gameState.equippedWeapon == 1) {
                    sounds.playSound(16);
                } else {
                    sounds.playSound(13);
                }
                // The effect sprite gets its own sequence plus direction: 13 or 15 at level 1 by
                // attackVariant, otherwise 11. paintFrame draws it only while actionState is 4.
                if (gameState.equippedWeapon == 1) {
                    if (attackVariant == 0) {
                        actors[12][64].setSequence(13 + direction);
                    } else {
                        actors[12][64].setSequence(15 + direction);
                    }
                } else {
                    actors[12][64].setSequence(11 + direction);
                }
                this.actionParam = direction;
                break;
            case 6:
                if (!weaponDrawn) {
                    actors[1][0].setSequence(16 + direction);
                } else {
                    switch (gameState.equippedWeapon) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(61 + direction);
                            break;
                        case 1:
                            actors[1][0].setSequence(63 + direction);
                            break;
                        case 2:
                            actors[1][0].setSequence(65 + direction);
                            break;
                        case 3:
                            actors[1][0].setSequence(67 + direction);
                            break;
                        case 4:
                            actors[1][0].setSequence(69 + direction);
                            break;
                        default:
                            break;
                    }
                }
                // Actions 6, 7 and 9 also turn the player, copying direction into facing. The other
                // actions leave facing alone.
                this.actionParam = direction;
                facing = this.actionParam;
                break;
            case 7:
                actors[1][0].setSequence(14 + direction);
                this.actionParam = direction;
                facing = this.actionParam;
                break;
            case 8:
                // Falling resets idleCount, which updatePlayer raises each airborne tick to end
                // the round after 30.
                idleCount = 0;
                if (!weaponDrawn) {
                    actors[1][0].setSequence(6 + direction);
                } else {
                    switch (gameState.equippedWeapon) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(143 + direction);
                            break;
                        case 1:
                            actors[1][0].setSequence(145 + direction);
                            break;
                        case 2:
                            actors[1][0].setSequence(147 + direction);
                            break;
                        case 3:
                            actors[1][0].setSequence(149 + direction);
                            break;
                        case 4:
                            actors[1][0].setSequence(151 + direction);
                            break;
                        default:
                            break;
                    }
                }
                this.actionParam = direction;
                break;
            case 9:
                actors[1][0].setSequence(10 + direction);
                this.actionParam = direction;
                facing = this.actionParam;
                break;
            case 15:
                actors[1][0].setSequence(21 + direction);
                this.actionParam = direction;
                break;
            // When weaponDrawn, action 19 plays action 26 with direction 1 instead and queues 19
            // in queuedAction. Setting action to 26 makes actionState end up as 26, not 19. The
            // nested call already broadcasts (26, 1), and the broadcast below sends
            // (26, direction) again when linked.
            case 19:
                if (weaponDrawn) {
                    action = 26;
                    playAction((byte) 26, (byte) 1, 1);
                    queuedAction = 19;
                } else {
                    // The unarmed variant uses one fixed sequence regardless of direction, and
                    // starts an upward lift.
                    actors[1][0].setSequence(20);
                    glideTimer = -25;
                }
                gameState.requestRepaint(101);
                this.actionParam = direction;
                break;
            // Action 20 ignores direction for the sequence and always resets actionParam to 0,
            // but it is still skipped when direction is -1.
            case 20:
                actors[1][0].setSequence(114);
                gameState.requestRepaint(101);
                this.actionParam = 0;
                break;
            case 21:
                if (!weaponDrawn) {
                    actors[1][0].setSequence(25 + direction);
                } else {
                    switch (gameState.equippedWeapon) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(133 + direction);
                            break;
                        case 1:
                            actors[1][0].setSequence(135 + direction);
                            break;
                        case 2:
                            actors[1][0].setSequence(137 + direction);
                            break;
                        case 3:
                            actors[1][0].setSequence(139 + direction);
                            break;
                        case 4:
                            actors[1][0].setSequence(141 + direction);
                            break;
                        default:
                            break;
                    }
                }
                this.actionParam = direction;
                break;
            // Actions 24 and 25 fix actionParam at 1 whatever direction is.
            case 24:
                actors[1][0].setSequence(117 + direction);
                this.actionParam = 1;
                break;
            case 25:
                actors[1][0].setSequence(119 + direction);
                this.actionParam = 1;
                break;
            // Action 26 has no unarmed branch; it is also reached from action 19 when weaponDrawn.
            case 26:
                switch (gameState.equippedWeapon) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(94 + direction);
                        break;
                    case 1:
                        actors[1][0].setSequence(96 + direction);
                        break;
                    case 2:
                        actors[1][0].setSequence(98 + direction);
                        break;
                    case 3:
                        actors[1][0].setSequence(100 + direction);
                        break;
                    case 4:
                        actors[1][0].setSequence(102 + direction);
                        break;
                    default:
                        break;
                }
                this.actionParam = direction;
                break;
            case 27:
                switch (gameState.equippedWeapon) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(83 + direction);
                        break;
                    case 1:
                        actors[1][0].setSequence(85 + direction);
                        break;
                    case 2:
                        actors[1][0].setSequence(87 + direction);
                        break;
                    case 3:
                        actors[1][0].setSequence(89 + direction);
                        break;
                    case 4:
                        actors[1][0].setSequence(91 + direction);
                        break;
                    default:
                        break;
                }
                this.actionParam = direction;
                break;
            default:
                break;
        }
        // updatePlayer switches on actionState in the next tick, so this assignment hands control
        // to the new action's handler.
        this.actionState = action;
        // Only a non-negative activeMagic sends the action on; a negative value means no broadcast.
        if (gameState.activeMagic >= 0) {
            // direction goes to updateSprites as the frame offset, so the overlays use base +
            // direction like the player. Action 0 at level 2 with direction 1 gives 1 + 43 = 44.
            updateSprites(action, direction);
        }
    }

    /** Appends one record to pickupData; the third column always starts at 0, whatever state is. */
    public void addEntry(int x, int y, byte state, short kind, short sequence, byte trigger, short pickupSequence, byte untouched, byte palette, byte amount) {
        // pickupData must already exist with 201 rows from initPositions. A 202nd entry throws
        // ArrayIndexOutOfBoundsException. Map codes 35, 62, 70 and 109 call this.
        pickupData[pickupCount][0] = (short) x;
        pickupData[pickupCount][1] = (short) y;
        pickupData[pickupCount][2] = 0;
        pickupData[pickupCount][3] = kind;
        pickupData[pickupCount][4] = sequence;
        pickupData[pickupCount][5] = trigger;
        pickupData[pickupCount][6] = pickupSequence;
        pickupData[pickupCount][7] = untouched;
        pickupData[pickupCount][8] = palette;
        pickupData[pickupCount][9] = amount;
        pickupCount++;
    }


    /**
     * Only the tileset image id and tile size are kept; templateId, width, type and tileCount are
     * ignored.
     */
    @Override
    public void onBlit(int templateId, int width, int imageId, int tileW, int tileH, int type, int tileCount) {
        // onMapSize reads these three values to build each layer, so this callback has to arrive
        // before it.
        this.tilesetImageId = imageId;
        this.tileWidth = tileW;
        this.tileHeight = tileH;
    }

    /**
     * Appends one enemyData row. Map codes 31 (type 6), 60 (type 3) and 125 (type 0) call it, and
     * more than slotCount rows throw ArrayIndexOutOfBoundsException.
     */
    public void addRecord(int x, int y, int state, int type, int sequence, int logic, int playSequence, int direction, int palette, int operand) {

        // eventMark is -1 after resetLevel, so after n type-3 rows it is n - 1 and updateEnemies
        // repeats its wake-up scan n times.
        if (type == 3) {
            eventMark++;
        }

        enemyData[enemyCount][0] = x;
        enemyData[enemyCount][1] = y;
        enemyData[enemyCount][2] = state;
        enemyData[enemyCount][3] = type;
        enemyData[enemyCount][4] = sequence;
        enemyData[enemyCount][5] = logic;
        enemyData[enemyCount][6] = playSequence;
        enemyData[enemyCount][7] = direction;
        enemyData[enemyCount][8] = palette;
        // Column 10 is 0 for type 0 and -1 for other types. Column 9 is not written here.
        if (enemyData[enemyCount][3] == 0) {
            enemyData[enemyCount][10] = 0;
        } else {
            enemyData[enemyCount][10] = -1;
        }
        enemyData[enemyCount][11] = operand;
        enemyCount++;
    }

    /**
     * Paints the screen named by gameState.SCREEN and then the softkey icons on top, so the icons
     * are drawn after every screen painter.
     */
    @Override
    public void render(Graphics g) {

        graphics = g;
        // Until loadResources sets prevScreen on its fourth call, each frame only advances the
        // loader and paints black.
        if (prevScreen == -1) {
            loadResources();
            return;
        }
        switch (gameState.SCREEN) {

            case 1:
                gameState.paintSoundPrompt();
                break;
            case 2:
                gameState.paintSplash();
                break;
            case 3:
                gameState.paintTitle();
                break;
            case 4:
                gameState.paintMainMenu();
                break;
            case 6:
                gameState.paintControls();
                break;
            case 7:
                gameState.paintOptions();
                break;
            case 8:
                gameState.paintHowToPlay();
                break;
            case 9:
                gameState.paintAbout();
                break;
            case 11:
                // Screen 11 is the staged loader. Its painter, updateTick, also performs the
                // loading steps keyed to gameState.stateTimer.
                updateTick();
                break;
            case 12:
                // Screen 12 is the running level, painted by paintFrame.
                paintFrame();
                break;
            case 13:
                gameState.paintIntroTransition();
                break;
            case 14:
                gameState.paintPauseMenu();
                break;
            case 16:
            case 22:
            case 33:
                gameState.paintLanguageList();
                break;
            case 17:
                gameState.paintHelpMenu();
                break;
            case 18:
                gameState.paintNewGameConfirm();
                break;
            case 19:
                gameState.paintExitConfirm();
                break;
            case 23:
                gameState.paintDemoScreen();
                break;
            case 25:
                gameState.paintQuitConfirm();
                break;
            case 26:
                gameState.paintGameOver();
                break;
            case 29:
                gameState.paintTutorial();
                break;
            case 36:
                // Screen 36 shows the loading picture and caption. Its confirm handling is in
                // updateScreen.
                paintLoading();
                break;
            case 37:
                gameState.paintShopItems();
                break;
            case 38:
                gameState.paintEquipment();
                break;
            case 39:
                gameState.paintShopCategories();
                break;
            case 40:
                gameState.paintAuthProgress();
                break;
            case 41:
                gameState.paintPurchaseComplete();
                break;
            case 42:
                gameState.paintPaidContinue();
                break;
            case 43:
                gameState.paintPleaseWait();
                break;
            case 44:
                gameState.paintBillingMessage();
                break;
            case 45:
                gameState.paintDataResult();
                break;
            case 46:
                gameState.paintPleaseWait();
                break;
            case 47:
                gameState.paintBillingDone();
                break;
            case 48:
                gameState.paintCreditPacks();
                break;
            case 49:
                gameState.paintRegister();
                break;
            case 50:
                gameState.paintAgeCheck();
                break;
            case 52:
                gameState.paintTerms();
                break;
            case 53:
                gameState.paintCreditPacks();
                break;
            case 54:
                gameState.paintBuyConfirm();
                break;
            case 55:
                gameState.paintPackConfirm();
                break;
            case 56:
                gameState.paintConnectionError();
                break;
            default:
                break;
        }

        // Left softkey icon
        if (gameState.leftSoftkeyIcon != -1) {
            effects[gameState.leftSoftkeyIcon].drawAt(g, 1, 312, 0);
        }

        // Right softkey icon at X=593; drawn at the top on screens 12 and 29
        if (gameState.rightSoftkeyIcon != -1) {
            if (gameState.SCREEN == 12 || gameState.SCREEN == 29) {
                effects[gameState.rightSoftkeyIcon].drawAt(g, 593, 0, 0);
            } else {
                effects[gameState.rightSoftkeyIcon].drawAt(g, 593, 312, 0);
            }
        }
    }

    /**
     * Draws a sprite frame through the main camera.
     */
    public void paintMainScene(SpriteBase frame, int offsetX, int offsetY, int anchor) {
        // During loadPhase 1, onFill calls this to place scenery at world position (offsetX,
        // offsetY) on the main layer.
        mainCamera.addSprite(frame, offsetX, offsetY, anchor);
    }

    /**
     * Uses strict comparisons, so edge points are outside. With a box at (0, 0, 10, 10), x values
     * 0 and 10 both fail.
     */
    public boolean inRect(int ptX, int ptY, int recX, int recY, int recW, int recH) {
        return ptX > recX && ptX < recX + recW && ptY > recY && ptY < recY + recH;
    }

    /**
     * textIndex keeps the last requested index. setLocale sets it back to 0.
     */
    public String lookupText(int index) {
        this.textIndex = index;
        return getString(index);
    }

    /**
     * Returns defaultVal when gameState.menuIndex is 0 or less, so the caller picks the wrap target.
     */
    public final int prevIndex(int defaultVal) {
        // Menus pass the last index as defaultVal, so stepping up from 0 wraps to the bottom. From
        // 0 with 8 the result is 8.
        return gameState.menuIndex > 0 ? gameState.menuIndex - 1 : defaultVal;
    }

    /**
     * Indices run from 0 to wrapVal inclusive. At or beyond wrapVal the result is 0, so from 8
     * with 8 it wraps to 0.
     */
    public final int nextIndex(int wrapVal) {
        return gameState.menuIndex < wrapVal ? gameState.menuIndex + 1 : 0;
    }

    /**
     * Same wrap as prevIndex, but for listIndex on the billing list.
     */
    public final int prevListIndex(int wrapVal) {
        return listIndex > 0 ? listIndex - 1 : wrapVal;
    }

    /**
     * Same wrap as nextIndex, for listIndex.
     */
    public final int nextListIndex(int wrapVal) {
        return listIndex < wrapVal ? listIndex + 1 : 0;
    }

    /**
     * Applies per-tick movement parameters (speed and acceleration) to the current action state.
     * Uses the lookup table {@code moveTable}.
     */
    public void applyMoveParams(int unused) {
        // Only directions 0 and 1 with a facing other than -1 change the targets. Other values
        // keep moveSpeed and moveAccel as they are.
        if (this.facing != -1 && this.actionParam <= 1) {
            // Speed zone: actionState 21 right of exitX and above pixel row 480 forces fixed
            // values that ignore the table.
            if (this.actionState == 21 && this.posX >> 8 > this.exitX && this.posY >> 8 < 480) {
                moveSpeed = 23;
                moveAccel = 140;
            } else if (world.paused) {
                moveSpeed = 10;
                moveAccel = moveTable[this.actionParam][5];
            } else {
                // Facing right, the x target climbs 4 per call up to the table value: from 100
                // toward 120 it goes 104, 108, and so on up to 120. Facing left, it drops 4 per
                // call while above the table value and snaps to it once at or below.
                if (this.actionParam == 1) {
                    if (moveSpeed + 4 < moveTable[this.actionParam][4]) {
                        moveSpeed += 4;
                    } else {
                        moveSpeed = moveTable[this.actionParam][4];
                    }
                } else if (this.actionParam == 0) {
                    if (moveSpeed > moveTable[this.actionParam][4]) {
                        moveSpeed -= 4;
                    } else {
                        moveSpeed = moveTable[this.actionParam][4];
                    }
                }
                moveAccel = moveTable[this.actionParam][5];
            }

        }
    }

    /**
     * Load a background image in the middle of a fade transition.
     * Uses {@link ResourceLoader#getImage(int)} for on-the-fly loading.
     */
    public void loadBackgroundImage(int index) {
        // The old picture is released and System.gc called before the next one loads.
        cachedImage = null;
        System.gc();

        // Load background image on-the-fly via resource ID
        switch (index) {
            case 0: cachedImage = ResourceLoader.getImage(0xC800); break; // 51200
            case 1: cachedImage = ResourceLoader.getImage(0xCC00); break; // 52224
            case 2: cachedImage = ResourceLoader.getImage(0xD000); break; // 53248
            case 3: cachedImage = ResourceLoader.getImage(0xD400); break; // 54272
            case 4: cachedImage = ResourceLoader.getImage(0xD800); break; // 55296
            case 5: cachedImage = ResourceLoader.getImage(0xDC00); break; // 56320
            case 6: cachedImage = ResourceLoader.getImage(0xE000); break; // 57344
            case 7: cachedImage = ResourceLoader.getImage(0xE400); break; // 58368
            // Any index above 7 leaves cachedImage null.
            default: break;
        }

        // Caption index: index 0 gives 24, 1 gives 24, 2 gives 25 and 7 gives 30, so indices 0 and
        // 1 share a caption.
        if (index > 0) {
            backgroundId = 24 + index - 1;
        } else {
            backgroundId = 24 + index;
        }
    }

    /**
     * Load a demo item. Reads the demo URL from the application property keyed by demo name.
     *
     * @param index demo list index to load
     */
    public void loadDemoInfo(int index) {
        // Switches the language to the selected code and saves it, then reads that code's demo
        // message and link.
        demoMessage = null;
        demoUrl = null;
        demoLoaded = true;

        demoName = demoNames[index];
        language = demoName;
        // The setting is stored through storeRecord(0, 4) right after language changes.
        gameState.storeRecord((byte) 0, 4);

        String key;
        try {
            key = "demoMsg__" + demoNames[index].toLowerCase();
            key = "demoURL__" + demoNames[index].toLowerCase();

            // Get demo message
            demoMessage = lookupText(98);

            // Get demo URL
            if (midlet.getAppProperty(key) != null) {
                demoUrl = midlet.getAppProperty(key);
                // The URL is the text after the first '|'. With no '|', indexOf returns -1, so the
                // whole value is kept.
                demoUrl = demoUrl.substring(demoUrl.indexOf('|') + 1, demoUrl.length());
            }
        } catch (Exception e) {
            // Silently ignore property read errors
        }
    }

    /**
     * Opens the selected demo item.
     *
     * @param demoIndex index into the demo names table
     */
    public void launchDemo(int demoIndex) {
        // loadButtons picks frames from the language field, not from the name passed, so
        // loadDemoInfo must set language first, as both language screens do.
        try {
            loadButtons(demoNames[demoIndex]);
        } catch (Exception e) {
            // Demo item not found or failed to launch
        }
    }

    /**
     * Lifecycle hook. State 0 creates the sound controller. State 1 interrupts the splash, moves a
     * running level to the pause or game-over screen and stops sound. States 2 and 5 replay title
     * sound 3 when sound is on. super.setState runs last for every state.
     */
    @Override
    public void setState(int state) {

        if (state == 0) {
            sounds = new InputController(this);
            allowExit(true);
            EventPool.setPoolEnabled(true);
        } else if (state == 1) {
            if (gameState.SCREEN == 2 || gameState.SCREEN == 0) {
                // The splash screen checks this flag to know it was cut short.
                gameState.splashInterrupted = true;
            }
            // Leaving gameplay under state 1 sends the player to the game-over prompt (26) when
            // bossId is 1001, otherwise to screen 14.
            if (gameState.SCREEN == 12 || gameState.SCREEN == 29) {
                prevScreen = gameState.SCREEN;

                sounds.stop();
                if (bossId == 1001) {
                    bossActive = false;
                    bossId = -1;
                    gameState.SCREEN = 26;

                } else {
                    gameState.SCREEN = 14;
                }
                gameState.clearKeys();
            }
            // sounds can still be null if state 1 arrives before state 0 has created it.
            if (sounds != null) {
                sounds.stop();
            }
        } else if (state == 2) {
            if (gameState.SCREEN == 3 && optionOn) {
                sounds.playSound(3);
            }
        } else if (state == 5) {
            if (gameState.SCREEN == 3 && optionOn) {
                sounds.playSound(3);
            }
        }
        super.setState(state);
    }

    /**
     * Same as paintMainScene but on the rear layer. onFill calls it during loadPhase 0.
     */
    public void paintSideScene(SpriteBase frame, int offsetX, int offsetY, int anchor) {
        backCamera.addSprite(frame, offsetX, offsetY, anchor);
    }

    /**
     * Strict overlap: boxes that only share an edge do not intersect. Point tests pass width and
     * height 1 for the first box.
     */
    public final boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax + aw > bx
                && bx + bw > ax
                && ay + ah > by
                && by + bh > ay;
    }

    /**
     * Places the camera so the player appears at screen point (currentX, currentY), clamps it to
     * the world and, in mode 4, to the cursorX limit, then sends the offsets to both tile layers.
     */
    public void updateCamera() {
        scrollMinX = 0;
        scrollMinY = 0;
        // The camera keeps its last position while an entity pushes the player, during death
        // action 7, and while sliding (21) below pixel row 544.
        if (!world.pushedByEntity
                && this.actionState != 7
                && (this.actionState != 21 || this.posY >> 8 <= 544)) {
            camPixelY = (this.posY >> 8) - currentY;
            camPixelX = (this.posX >> 8) - currentX;
        }

        int maxCamY = worldHeight;
        // worldWidth bounds the horizontal scroll and worldHeight the vertical one.
        int maxCamX = worldWidth;
        // In mode 4, once the player passes cursorX plus the screen offset, floorLock holds
        // scrollMinX at cursorX from then on.
        if (this.mode == 4) {
            if (this.posX >> 8 > this.cursorX + currentX && !floorLock) {
                floorLock = true;
                scrollMinX = (short) this.cursorX;
            }
            if (floorLock) {
                scrollMinX = (short) this.cursorX;
            }
        }

        // Clamp to level bounds
        if (camPixelY < 0) {
            camPixelY = 0;
        } else if (camPixelY + 360 > maxCamY) {
            camPixelY = maxCamY - 360;
        }
        // The right clamp only runs when the left one did not, so in a world narrower than 640 the
        // left limit wins.
        if (camPixelX < scrollMinX) {
            camPixelX = scrollMinX;
        } else if (camPixelX + 640 > maxCamX) {
            camPixelX = maxCamX - 640;
        }
        camX = camPixelX;
        camY = camPixelY;

        // Update parallax layer offsets
        if (this.mode == 4) {
            backCamera.setOffset(camPixelX / 4, 48);
        } else if (this.mode != 1) {
            backCamera.setOffset(camPixelX / 4, 172);
        }
        mainCamera.setOffset(camPixelX, camPixelY);
    }

    /**
     * Loader step 50. When savesAtLevelStart is set it stores a record that depends on respawning.
     * It then rebuilds the world sprites and stands the player facing right.
     */
    public void resetToIdle() {
        if (this.gameState.savesAtLevelStart) {

            if (!respawning) {
                gameState.storeRecord((byte) 1, 0, 0);
                if (this.mode == 1) {
                    world.firstEncounter = false;

                }
            } else {
                roundCounter = 0;
                gameState.musicPlaying = false;
                gameState.storeRecord((byte) 0, 0, 1);
            }
        }

        world.initSprites();
        this.actionState = 0;
        this.actionParam = 1;
        world.applyFrames();

    }

    /**
     * Loader step 5. When savesAtLevelStart is set, it stores a record and refills health to 150
     * in hardMode or 100 otherwise.
     */
    public void resetTimer() {
        if (this.gameState.savesAtLevelStart) {
            gameState.storeRecord((byte) 1, 1, 0);
            if (hardMode) {
                playerHealth = 150;

            } else {
                playerHealth = 100;
            }

        }
    }

    public void paintFrame() {
        // Paint order sets depth: background, main layer, pickups, enemies, items, player,
        // entities, tiles and HUD last, on top.
        graphics.setColor(0);
        // Both calls paint in black over the full canvas before the layers are drawn.
        graphics.drawRect(0, 0, getWidth(), getHeight());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (this.mode != 1) {
            backCamera.paint(graphics);
        }
        mainCamera.paint(graphics);

        updatePickups();

        // The active and pending lists are emptied right after updatePickups has used them, so
        // each frame starts with empty lists.
        world.clearActive();
        world.clearPending();

        // bossId falls back to -1 every frame unless a type-6 touch set 1001. updateEnemies may
        // set 0 again in this frame.
        if (bossId != 1001) {
            bossId = -1;
        }

        updateEnemies();


        if (this.mode == 2 || this.mode == 3) {
            paintItems();
        }

        paintPlayer();

        if (this.mode == 1) {
            world.updateExitSequence();
        }

        if (this.mode == 2) {
            world.updateBossIntro();
        }

        world.updateEntities();
        world.drawHealthBars();
        world.updateEffects();

        // The attack effect follows the player's pixel position only while action 4 runs.
        if (this.actionState == 4) {
            actors[12][64].setX((this.posX >> 8) - this.camX);
            actors[12][64].setY((this.posY >> 8) - this.camY);
            actors[12][64].setFlip(0);
            actors[12][64].paint(graphics);
            actors[12][64].advance(animTick);
        }
        drawTiles();
        drawHud();


        // messageTimer starts at -1, so the box first shows on the 27th frame and stays for 100
        // frames, ending on the 126th.
        if (this.gameState.messageVisible) {
            // The upper bound is checked against the value before the increment
            if (this.gameState.messageTimer++ < 125 && this.gameState.messageTimer > 25) {
                this.gameState.paintMessageBox();
            }
        }

        // Reaching the exit box moves to the next level. Mode 3 puts the weapon away and shows
        // loading flow 5 with picture 5. Modes 1 and 2 go straight to loader 11. Mode 4 is
        // excluded here.
        if (isInExitZone() && mode != 4) {
            if (this.mode == 3) {
                this.setWeaponDrawn(0, 0);
                this.weaponDrawn = false;
                actionState2 = 5;
                loadBackgroundImage(5);

                this.gameState.SCREEN = 36;
            } else {
                gameState.SCREEN = 11;
            }
            gameState.storeRecord((byte) 0, 1, 2);

            // The loader's next run reads introSeq[mode - 1], so raising mode here selects the
            // next level's map.
            mode++;

            respawning = true;
            sounds.stop();
            gameState.clearKeys();
            this.gameState.requestRepaint(101);


        }

    }

    /**
     * Load all item sprite frames and create one AnimatedSprite per active item slot.
     * Uses frames ID 0x6801 (26625) and sheet ID 0x6800 (26624).
     */
    public void initItems() {
        // Loader step 50 calls this only in modes 2 and 3, after loader step 40 has set
        // spawnTotal.
        itemLayers = ResourceLoader.loadFrames(0x6801);
        itemSet = ResourceLoader.getInfo(0x6800);
        itemSet.setFrames(itemLayers);
        itemSprites = new AnimatedSprite[spawnTotal];
        for (int i = 0; i < spawnTotal; i++) {
            itemSprites[i] = new AnimatedSprite();
            itemSprites[i].setSheet(itemSet);
            itemSprites[i].setSequence(1);
        }
    }

    /**
     * Draws each path item. It starts action 24 when the point just right of the player's feet (x
     * + 10, y - groundOffset) falls in the 50 by 30 box centred on the item, unless action 24 or 3
     * is already running.
     */
    public void paintItems() {

        for (int i = 0; i < spawnTotal; i++) {
            itemSprites[i].setX(pathTable[i][0] - this.camX);
            // pathColumn selects which pathTable column supplies the item's y.
            itemSprites[i].setY(pathTable[i][pathColumn] - this.camY);
            itemSprites[i].setFlip(0);
            itemSprites[i].paint(graphics);
            itemSprites[i].advance(animTick);
            if (this.inRect((this.posX >> 8) + 10, (this.posY >> 8) - this.groundOffset, pathTable[i][0] - this.hitboxHalfW, pathTable[i][pathColumn] - this.hitboxHalfH, this.hitboxHalfW * 2, this.hitboxHalfH * 2)
                    && this.actionState != 24
                    && this.actionState != 3) {

                this.playAction((byte) 24, this.actionParam, 100);
            }
        }


    }

    /**
     * Loading screen: backdrop, a translucent panel with a two-line frame, the picture and the
     * wrapped caption for backgroundId. Flows 0 and 1 also cross-fade the picture.
     */
    public void paintLoading() {
        gameState.paintBackground();
        graphics.setColor(0);
        fillAlphaRect(graphics, 10, 181, gameState.getScreenWidth() - 20, gameState.getScreenHeight() - 196 - 40, 175);
        graphics.setColor(0);
        graphics.drawRect(9, 180, gameState.getScreenWidth() - 20 + 1, gameState.getScreenHeight() - 196 - 40 + 1);
        graphics.setColor(0x6D6F48);
        graphics.drawRect(8, 179, gameState.getScreenWidth() - 20 + 3, gameState.getScreenHeight() - 196 - 40 + 3);

        // Centred horizontally, then shifted 20 px right.
        graphics.drawImage(cachedImage, (gameState.getScreenWidth() >> 1) - (cachedImage.getWidth() >> 1) + 20, 8, Graphics.TOP | Graphics.LEFT);

        // The overlay rises 3 per frame to 255, the picture is swapped, then it falls again, and
        // below 0 it turns back up. From 0, the swap comes after 85 frames.
        if (actionState2 == 0 || actionState2 == 1) {
            if (fadeLevel >= 255) {
                fadeLevel = 255;

                cachedImage = null;
                System.gc();

                if (actionState2 == 0) {
                    actionState2 = 1;
                    cachedImage = ResourceLoader.getImage(0xCC00);
                } else {
                    actionState2 = 0;
                    cachedImage = ResourceLoader.getImage(0xC800);
                }
                fadeStep = -1;
            }

            if (fadeLevel < 0) {
                fadeStep = 1;
            }

            fadeLevel += fadeStep * 3;

            graphics.setColor(0);
            if (fadeLevel >= 0) {
                fillAlphaRect(graphics, (gameState.getScreenWidth() >> 1) - (cachedImage.getWidth() >> 1) + 20, 8, cachedImage.getWidth(), cachedImage.getHeight(), fadeLevel);
            }


        }

        // lookupText needs a valid backgroundId. Screen 36 sets it to -1 only as it leaves.
        gameState.drawWrappedText(lookupText(backgroundId), gameState.getScreenWidth() >> 1, gameState.getScreenWidth() - 50, 4, 206, 17, 0, 1);


    }

    /**
     * Draws the player and its magic overlays, rebuilds playerRect and targetRect in world pixels
     * from the sprite's boxes 0 and 1, and samples the tiles updatePlayer reads on the next tick.
     */
    public void paintPlayer() {


        // During the fall (8) the sprite is drawn groundOffset pixels higher, matching the
        // collision probes.
        if (this.actionState != 8) {
            actors[1][0].setX((this.posX >> 8) - this.camX - this.glideTimer);
            actors[1][0].setY((this.posY >> 8) - this.camY);
        } else {
            actors[1][0].setX((this.posX >> 8) - this.camX - this.glideTimer);
            actors[1][0].setY((this.posY >> 8) - this.camY - this.groundOffset);
        }


        actors[1][0].setFlip(0);
        actors[1][0].paint(graphics);
        actors[1][0].advance(animTick);

        if (gameState.activeMagic >= 0) {
            paintSortedSprites();
        }

        // The rectangles are zeroed first because collect fills them relative to the sprite. The
        // player's pixel position is added afterwards.
        world.playerRect[0].x = 0;
        world.playerRect[0].y = 0;
        world.targetRect[0].x = 0;
        world.targetRect[0].y = 0;

        this.actors[1][0].collect(world.playerRect, 0);
        this.actors[1][0].collect(world.targetRect, 1);

        world.playerRect[0].x += this.posX >> 8;
        world.playerRect[0].y += (this.posY >> 8) - this.groundOffset;

        world.targetRect[0].x += this.posX >> 8;
        world.targetRect[0].y += (this.posY >> 8) - this.groundOffset;

        hitLeft = -1;
        hitUp = -1;
        hitUpBehind = -1;
        // Directions other than 0 and 1 leave hitLeft, hitUp and hitUpBehind at -1, and hitMid
        // keeps its previous value.
        if (this.actionParam < 2) {
            hitLeft = this.tileAt((this.posX >> 8) + probeOffsets[this.actionParam][0], (this.posY >> 8) - this.groundOffset);

            // command 3 counts as matching either direction.
            if (this.actionParam == command || command == 3) {
                // The middle probe sits 16 pixels behind when facing left (0 + -1 * 16 = -16) and
                // 49 pixels ahead when facing right (41 + 8).
                int off = this.actionParam * 41 + (this.actionParam * 2 - 1) * 16;
                if (this.actionParam == 1) {
                    off = this.actionParam * 41 + (this.actionParam * 2 - 1) * 8;
                }
                hitMid = this.tileAt((this.posX >> 8) + off, (this.posY >> 8) - this.groundOffset);
            } else {
                // Without a matching command, only jumps (3 and 22) probe at the front edge, 0 or
                // +41, and other actions clear hitMid.
                if (this.actionState == 3 || this.actionState == 0x16) {
                    hitMid = this.tileAt((this.posX >> 8) + this.actionParam * 41, (this.posY >> 8) - this.groundOffset);

                } else {
                    hitMid = -1;
                }
            }
            // Both probes are 16 px higher. hitUp is at +0 for actionParam 0 and +41 for 1;
            // hitUpBehind is at +41 and +0, the opposite side.
            hitUp = this.tileAt((this.posX >> 8) + this.actionParam * 41, (this.posY >> 8) - this.groundOffset - 16);
            hitUpBehind = this.tileAt((this.posX >> 8) - (this.actionParam - 1) * 41, (this.posY >> 8) - this.groundOffset - 16);
        }

    }

    /**
     * Bubble-sorts gameState.magicIds ascending in place, so the new order persists after
     * this call. Counts of 0 or 1 skip both loops.
     */
    public void paintSortedSprites() {

        // magicIds must hold magicCount valid entries, since magic and shadows are indexed by
        // them.
        int len = gameState.magicCount;
        for (int pass = 0; pass < gameState.magicCount - 1; pass++) {
            for (int j = 0; j < len - 1; j++) {
                if (gameState.magicIds[j] > gameState.magicIds[j + 1]) {
                    int tmp = gameState.magicIds[j];
                    gameState.magicIds[j] = gameState.magicIds[j + 1];
                    gameState.magicIds[j + 1] = tmp;
                }
            }
        }


        for (int i = 0; i < gameState.magicCount; i++) {

            // Only magic in state 2 is drawn, in ascending id order, at the same position and lift
            // as the player.
            if (gameState.magic[gameState.magicIds[i]][0] == 2) {
                int index = gameState.magicIds[i];
                if (this.actionState != 8) {
                    shadows[index][0].setX((this.posX >> 8) - this.camX - this.glideTimer);
                    shadows[index][0].setY((this.posY >> 8) - this.camY);
                } else {
                    shadows[index][0].setX((this.posX >> 8) - this.camX - this.glideTimer);
                    shadows[index][0].setY((this.posY >> 8) - this.camY - this.groundOffset);
                }

                shadows[index][0].setFlip(0);
                shadows[index][0].paint(graphics);
                shadows[index][0].advance(animTick);
            }
        }

    }

    /**
     * Plays sound 0 to 3 for modes 1 to 4 when menuPending is set. Other modes play nothing.
     */
    public void showPendingMenu() {
        if (!menuPending) {
            return;
        }
        if (mode == 1) {

            sounds.playSound(0);

        } else if (mode == 2) {

            sounds.playSound(1);

        } else if (mode == 3) {

            sounds.playSound(2);

        } else if (mode == 4) {

            sounds.playSound(3);

        }


    }

    /**
     * Loader step 40. Resets per-level state, reads the rear map and then the main map, and sets
     * the tile-class ranges for the mode. It ends by playing action 0.
     */
    public void resetLevel() {
        moveSpeed = moveTable[this.actionParam][4];
        moveAccel = moveTable[this.actionParam][5];

        world.pushedByEntity = false;
        this.glideTimer = 0;
        this.groundOffset = 0;
        this.jumpTimer = -1;

        world.exitTimer = 0;
        world.bossIntroTimer = 0;
        anchorY = 0;
        anchorX = 0;
        exitZoneY = 0;
        exitZoneX = 0;
        floorLock = false;
        spawnTotal = 0;
        pathRow = 0;
        lastAction = -1;
        world.exitActive = true;
        world.bossIntroActive = true;
        world.resetEffects();
        world.paused = false;

        scoreDelta = 0;
        bonusCount = 0;
        enemyCount = 0;
        eventMark = -1;
        skipInput = false;
        entityTotal = 0;
        // The world tables are new for each level: 25 active ids, 100 entity rows and 200 pending
        // ids. onFill fills entityStates while loadLevel runs.
        world.activeIds = new byte[25];
        world.entityStates = new short[100][];
        type1Count = 0;
        type2Count = 0;
        type0Count = 0;
        type3Count = 0;

        type4Count = 0;
        type5Count = 0;
        type6Count = 0;

        world.pendingIds = new int[200];

        // pickupData is emptied here so the map's pickup codes start at row 0.
        initPositions();


        // Reset health based on difficulty
        if (hardMode) {
            playerHealth = 150;

        } else {
            playerHealth = 100;
        }

        // loadPhase is 0 during the back-layer load and 1 during the main one, so keep each
        // assignment before its loadLevel call.
        loadPhase = 0;

        if (backCamera != null) {
            backCamera.resetSprites(0, false);
        }

        // Mode 1 has no rear map. Modes 2 to 4 read outroSeq[mode - 2], so mode 3 reads
        // outroSeq[1].
        if (this.mode != 1) {
            loadLevel(outroSeq[mode - 2]);
        }

        loadPhase = 1;

        if (mainCamera != null) {
            mainCamera.resetSprites(0, false);
        }

        // mode must be 1 to 4, because introSeq has four entries.
        loadLevel(introSeq[mode - 1]);
        ResourceLoader.decodeStream(null);

        entryCount = 0;
        lastFlag = 0;
        // Row 0 of itemTable is what map code 63 wrote for id 0 during this load.
        this.sideLeft = this.itemTable[0][0];
        this.sideRight = this.itemTable[0][1];
        this.levelFlag = (byte) this.itemTable[0][2];

        wallMin = 512;
        wallMax = 512;
        blockTile = 512;
        slopeUpTile = 512;
        slopeDownTile = 512;
        boundC = 512;
        boundD = 512;
        boundG = 512;

        landingPushSpan = 0;


        // Bounds are inclusive ranges of tile numbers compared with tileAt results. Mode 1 uses
        // only ground tiles 1 to 5 and a landing push span of 3.
        switch (mode) {

            case 1:
                groundMin = 1;
                groundMax = 5;


                slopeUpTile = 512;
                slopeDownTile = 512;

                solidMin = 512;
                solidMax = 512;
                blockTile = 512;
                wallMin = 512;
                wallMax = 512;
                slideMin = 512;
                slideMax = 512;
                rampMin = 512;
                rampMax = 512;
                landingPushSpan = 3;
                boundC = 512;
                boundD = 512;
                boundG = 512;

                break;
            case 2:
                groundMin = 1;
                groundMax = 2;

                solidMin = 11;
                solidMax = 11;
                slideMin = 512;
                slideMax = 512;
                rampMin = 512;
                rampMax = 512;
                blockTile = 512;
                boundC = 512;
                boundD = 512;
                wallMin = 512;
                wallMax = 512;

                break;
            case 3:
                groundMin = 1;
                groundMax = 9;

                slideMin = 13;
                slideMax = 16;
                rampMin = 17;
                rampMax = 21;
                landingPushSpan = 2;
                blockTile = 10;

                boundG = 23;
                boundC = 22;
                boundD = 41;
                wallMin = 68;
                wallMax = 239;

                solidMin = 10;
                solidMax = 12;

                break;
            case 4:
                groundMin = 7;
                groundMax = 8;

                solidMin = 21;
                solidMax = 21;
                slideMin = 512;
                slideMax = 512;
                rampMin = 512;
                rampMax = 512;
                blockTile = 512;
                boundC = 512;
                boundD = 512;
                wallMin = 512;
                wallMax = 512;
                break;
            default:
                break;

        }

        // Plays action 0 facing the direction set by the map's start code (40 left, 41 right).
        this.playAction((byte) 0, this.actionParam, 100);
    }


    /**
     * Releases the level's sprite and table data.
     * Sets each object to {@code null} so GC can reclaim the pixel data, then calls {@code System.gc()}.
     */
    public void releaseLevelData() {

        // Together with resetLevel's new world arrays and onMapSize's new layers, this lets each
        // level load into empty fields.
        this.pickupData = null;
        mainCamera = null;
        backCamera = null;
        bonusData = null;
        enemyFramesD = null;

        cacheR = null;
        bulletFrames = null;
        bulletLayer = null;

        effectFrames = null;
        effectFramesA = null;
        cacheP = null;

        itemLayers = null;
        itemSet = null;
        itemSprites = null;

        // The world's id and entity arrays are released too. resetLevel recreates them before the
        // next map is read.
        world.pendingIds = null;

        world.activeIds = null;


        world.entityStates = null;

        auxLayers = null;
        auxCache = null;
        auxSprites = null;

        type2Frames = null;
        type0Frames = null;
        type5Frames = null;
        type3Frames = null;
        type1Frames = null;
        exitFrames = null;
        bossIntroFrames = null;
        effectFramesA = null;
        type4Frames = null;
        type6Frames = null;
        bonusFrames = null;
        enemyFramesB = null;
        enemyFramesD = null;
        enemyFramesE = null;

        playerFrames = null;

        playerSheet = null;
        type2Sheet = null;
        type0Sheet = null;
        type6Sheet = null;
        type5Sheet = null;
        type3Sheet = null;
        type1Sheet = null;
        exitSheet = null;

        cacheP = null;
        type4Sheet = null;
        cacheR = null;
        scenerySheet = null;
        bonusSheet = null;
        stripLayer = null;

        System.gc();

    }


    /**
     * Translucent panel inset 20 pixels with a black inner outline and a coloured outer outline,
     * the same pattern paintLoading uses.
     */
    public void drawFrameBorder() {
        graphics.setColor(41, 41, 53);
        graphics.setColor(0x000000);
        fillAlphaRect(graphics, 20, 85, gameState.getScreenWidth() - 40, gameState.getScreenHeight() - 120 - 20, 175);
        graphics.setColor(0x000000);
        graphics.drawRect(19, 84, gameState.getScreenWidth() - 40 + 1, gameState.getScreenHeight() - 120 - 20 + 1);
        graphics.setColor(0x6D6F48);
        graphics.drawRect(18, 83, gameState.getScreenWidth() - 40 + 3, gameState.getScreenHeight() - 120 - 20 + 3);
    }

    /**
     * Screen 11 loader. Each call paints the spinner and caption, advances gameState.stateTimer,
     * and runs one loading step on ticks 5, 10, 20, 40 and 50. It leaves once the timer passes
     * 160.
     */
    public void updateTick() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, gameState.getScreenWidth(), gameState.getScreenHeight());
        world.targetY = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, gameState.getScreenWidth(), gameState.getScreenHeight());
        cursorSprites[0].setX(320);
        cursorSprites[0].setY(0);
        cursorSprites[0].setFlip(0);
        cursorSprites[0].paint(graphics);
        cursorSprites[0].advance(animTick);

        if (introTimer < 150) {
            introTimer++;
        }
        // Caption 50 blinks: shown while (stateTimer >> 2) is even, so four ticks on and four off.
        if (((gameState.stateTimer >> 2) % 2) == 0) {
            gameState.drawWrappedText(lookupText(50), gameState.getScreenWidth() >> 1, gameState.getScreenWidth() - 20, 3,
                gameState.getScreenHeight() - 40, 0x11, 0, 0);
        }

        // the timer is compared before it is advanced
        if (gameState.stateTimer++ > 160) {
            gameState.stateTimer = 0;
            introTimer = 0;
            introStep = 0;
            levelDone = false;
            shotTimer = 0;

            // Respawning in modes 1 or 3 goes through loading screen 36 with flow 0 or 4. Every
            // other case goes straight to screen 12, and respawns in modes 2 and 4 queue start
            // message 169 or 172.
            if (!respawning || (mode != 1 && mode != 3)) {
                if (respawning && (mode == 2 || mode == 4)) {
                    if (mode == 4) {
                        gameState.messageId = 172;
                    } else {
                        gameState.messageId = 169;
                    }
                    gameState.messageVisible = true;
                    gameState.messageTimer = -1;
                }
                showPendingMenu();
                gameState.SCREEN = 12;
            } else {
                if (mode == 1) {
                    actionState2 = 0;
                } else {
                    actionState2 = 4;
                }
                loadBackgroundImage(actionState2);
                gameState.SCREEN = 36;
            }

            gameState.clearKeys();
            gameState.requestRepaint(55);
            applyMoveParams(3);
            ResourceLoader.decodeStream(null);
        }

        // The cases are written in reverse, but they run in ascending timer order: 5 releases, 10
        // player, 20 level sheets, 40 map, 50 HUD and items.
        switch (gameState.stateTimer) {
            case 50:
                resetToIdle();
                loadHudAssets();
                weaponDrawn = true;
                setWeaponDrawn(27, 1);
                if (mode == 2 || mode == 3) {
                    initItems();
                }
                break;
            case 40:
                // resetLevel reads the map, and onLayerSetup then sets entityTotal, so the effect
                // slots can only be sized after this call.
                resetLevel();
                bulletFrames = ResourceLoader.loadFrames(17409);
                bulletLayer = ResourceLoader.getInfo(17408);
                bulletLayer.setFrames(bulletFrames);
                // One single-sprite slot per entityTotal count, all sharing bulletLayer. A negative
                // entityTotal throws NegativeArraySizeException.
                effectFrames = new AnimatedSprite[entityTotal][];

                for (int i = 0; i < entityTotal; i++) {
                    effectFrames[i] = new AnimatedSprite[1];
                    effectFrames[i][0] = new AnimatedSprite();
                    effectFrames[i][0].setSheet(bulletLayer);
                }

                effectFramesA = ResourceLoader.loadFrames(10241);
                cacheP = ResourceLoader.getInfo(10240);
                cacheP.setFrames(effectFramesA);

                // actors[12] survives if it already exists, and only empty slots get new sprites
                // on cacheP.
                if (actors[12] == null) {
                    actors[12] = new AnimatedSprite[100];
                }

                for (int i = 0; i < 100; i++) {
                    if (actors[12][i] == null) {
                        actors[12][i] = new AnimatedSprite();
                        actors[12][i].setSheet(cacheP);
                    }
                }
                break;
            case 20:
                loadLevelAssets();
                break;
            case 10:
                // At most 100 bonus tiles, each holding x, y and a layer index for drawTiles.
                bonusData = new int[100][3];

                // Step 5 set actors to null, so this step rebuilds the 14 rows before the player
                // sprite goes in.
                if (actors == null) {
                    actors = new AnimatedSprite[14][];
                }

                playerFrames = ResourceLoader.loadFrames(8193);
                playerSheet = ResourceLoader.getInfo(8192);
                playerSheet.setFrames(playerFrames);
                actors[1] = new AnimatedSprite[2];
                actors[1][0] = new AnimatedSprite();
                actors[1][0].setSheet(playerSheet);
                loadSpriteSets();
                enemyFramesE = ResourceLoader.loadFrames(20481);
                cacheR = ResourceLoader.getInfo(20480);
                cacheR.setFrames(enemyFramesE);
                break;
            case 5:
                // Step 5 drops all sprites and level data before anything new loads. Without
                // billing it also stops the sound.
                actors = null;
                releaseLevelData();
                if (!billingEnabled) {
                    gameState.stopSound();
                }

                resetTimer();
                initHud();
                break;
        }
    }

    /**
     * Loader step 20 loads the sheets for the current mode. onFill reads scenerySheet and
     * enemyLayerH during step 40, so this must run first. Mode 1 also creates the exit sprite
     * actors[11][0], and mode 2 the sprite actors[13][0].
     */
    public void loadLevelAssets() {
        banner = TextRenderer.create(3, 0xffff00);
        if (mode == 1) {
            enemyFramesD = ResourceLoader.loadFrames(28675);
            enemyLayerH = ResourceLoader.getInfo(28673);
            enemyLayerH.setFrames(enemyFramesD);
            sceneryFrames = ResourceLoader.loadFrames(27649);
            scenerySheet = ResourceLoader.getInfo(27648);
            scenerySheet.setFrames(sceneryFrames);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            type0Frames = ResourceLoader.loadFrames(9217);
            type0Sheet = ResourceLoader.getInfo(9216);
            type0Sheet.setFrames(type0Frames);
            exitFrames = ResourceLoader.loadFrames(19457);
            exitSheet = ResourceLoader.getInfo(19456);
            exitSheet.setFrames(exitFrames);
            actors[11] = new AnimatedSprite[1];
            actors[11][0] = new AnimatedSprite();
            actors[11][0].setSheet(exitSheet);
            actors[11][0].setSequence(0);
            type4Frames = ResourceLoader.loadFrames(22529);
            type4Sheet = ResourceLoader.getInfo(22528);
            type4Sheet.setFrames(type4Frames);
        } else if (mode == 2) {
            type0Frames = ResourceLoader.loadFrames(9217);
            type0Sheet = ResourceLoader.getInfo(9216);
            type0Sheet.setFrames(type0Frames);
            type2Frames = ResourceLoader.loadFrames(6145);
            type2Sheet = ResourceLoader.getInfo(6144);
            type2Sheet.setFrames(type2Frames);
            bossIntroFrames = ResourceLoader.loadFrames(29697);
            bossIntroSheet = ResourceLoader.getInfo(29696);
            bossIntroSheet.setFrames(bossIntroFrames);
            actors[13] = new AnimatedSprite[1];
            actors[13][0] = new AnimatedSprite();
            actors[13][0].setSheet(bossIntroSheet);
            actors[13][0].setSequence(0);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            enemyFramesD = ResourceLoader.loadFrames(28674);
            enemyLayerH = ResourceLoader.getInfo(28672);
            enemyLayerH.setFrames(enemyFramesD);
            sceneryFrames = ResourceLoader.loadFrames(13315);
            scenerySheet = ResourceLoader.getInfo(13313);
            scenerySheet.setFrames(sceneryFrames);
        } else if (mode == 3) {
            bonusFrames = ResourceLoader.loadFrames(14337);
            bonusSheet = ResourceLoader.getInfo(14336);
            bonusSheet.setFrames(bonusFrames);
            type2Frames = ResourceLoader.loadFrames(6145);
            type2Sheet = ResourceLoader.getInfo(6144);
            type2Sheet.setFrames(type2Frames);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            sceneryFrames = ResourceLoader.loadFrames(13315);
            scenerySheet = ResourceLoader.getInfo(13313);
            scenerySheet.setFrames(sceneryFrames);
            type1Frames = ResourceLoader.loadFrames(16385);
            type1Sheet = ResourceLoader.getInfo(16384);
            type1Sheet.setFrames(type1Frames);
        } else if (mode == 4) {
            bonusFrames = ResourceLoader.loadFrames(14337);
            bonusSheet = ResourceLoader.getInfo(14336);
            bonusSheet.setFrames(bonusFrames);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            sceneryFrames = ResourceLoader.loadFrames(13314);
            scenerySheet = ResourceLoader.getInfo(13312);
            scenerySheet.setFrames(sceneryFrames);
            type5Frames = ResourceLoader.loadFrames(25601);
            type5Sheet = ResourceLoader.getInfo(25600);
            type5Sheet.setFrames(type5Frames);
            type6Frames = ResourceLoader.loadFrames(24577);
            type6Sheet = ResourceLoader.getInfo(24576);
            type6Sheet.setFrames(type6Frames);
            type3Frames = ResourceLoader.loadFrames(11265);
            type3Sheet = ResourceLoader.getInfo(11264);
            type3Sheet.setFrames(type3Frames);
        }
    }

    /**
     * Builds one overlay sprite per magic id 0 to 2 at sequence 1, each on its own sheet. The
     * shadows array is kept if it already exists.
     */
    public void loadSpriteSets() {
        if (shadows == null) {
            shadows = new AnimatedSprite[3][];
        }

        for (int k = 0; k < 3; k++) {
            spawnArrays[k] = ResourceLoader.loadFrames(spawnFrameIds[k]);
            spawnLayers[k] = ResourceLoader.getInfo(spawnLayerIds[k]);
            spawnLayers[k].setFrames(spawnArrays[k]);
            shadows[k] = new AnimatedSprite[2];
            shadows[k][0] = new AnimatedSprite();
            shadows[k][0].setSheet(spawnLayers[k]);
            shadows[k][0].setSequence(1);
        }
    }

    /**
     * For each visible enemyData row, rebuilds its hit box, draws it and, when column 5 is 1, runs
     * its type's logic. Types 0 and 4 walk and slide on tiles, type 3 pauses the world and can
     * start death action 7, and type 6 starts the fall with bossId 1001.
     */
    public void updateEnemies() {
        int cellAt = -1;

        for (int selected = 0; selected < enemyCount; selected++) {
            int enemyX = enemyData[selected][0];
            int enemyY = enemyData[selected][1];
            int flag = enemyData[selected][5];
            int palette = enemyData[selected][8];

            spawnSprites[selected][0].x = 0;
            spawnSprites[selected][0].y = 0;

            if (enemyData[selected][4] != -1) {
                actors[9][selected].collect(spawnSprites[selected], 0);
                spawnSprites[selected][0].x += enemyX;
                spawnSprites[selected][0].y += enemyY;
                actors[9][selected].setX(enemyX - camX);
                actors[9][selected].setY(enemyY - camY);
                actors[9][selected].setFlip(0);
                actors[9][selected].paint(graphics);
                actors[9][selected].advance(animTick);

                int actorAtX = enemyX + actors[9][selected].getDeltaX();
                int actorAtY = enemyY + actors[9][selected].getDeltaY();

                if (flag == 1) {
                    switch (enemyData[selected][3]) {
                        case 0:
                        case 4:
                            // This condition comes down to: state 0 and touching the player. Such
                            // a row switches to state 2 and its play sequence.
                            if ((enemyData[selected][2] != 1
                                    || !spawnSprites[selected][0].intersects(world.playerRect[0]) || actionState == 7)
                                    && enemyData[selected][2] == 0
                                    && spawnSprites[selected][0].intersects(world.playerRect[0])) {
                                enemyData[selected][2] = 2;
                                actors[9][selected].setSequence(enemyData[selected][6]);
                            }

                            // Probe ahead of the animated position: 12 pixels for type 4 and 40
                            // for type 0. Other types in this case keep the earlier probe value.
                            if (enemyData[selected][3] == 4) {
                                cellAt = tileAt(actorAtX + 12, actorAtY);
                            } else if (enemyData[selected][3] == 0) {
                                cellAt = tileAt(actorAtX + 40, actorAtY);
                            }

                            if (enemyData[selected][2] == 1 || enemyData[selected][2] == 2) {
                                // On ground or solid tiles the walker moves 8 (type 4) or 4 (type
                                // 0) pixels per frame in the column 7 direction. In mode 1, below
                                // y 480, type 0 turns to state 3 and type 4 hides.
                                if (cellAt >= groundMin && cellAt <= groundMax || cellAt >= solidMin
                                    && cellAt <= solidMax) {
                                    if (mode == 1 && enemyData[selected][1] > 480) {
                                        if (enemyData[selected][3] == 0) {
                                            enemyData[selected][2] = 3;
                                        } else {
                                            enemyData[selected][4] = -1;
                                        }

                                        world.paused = false;
                                    }

                                    if (enemyData[selected][3] == 4) {
                                        enemyData[selected][0] += (enemyData[selected][7] * 2 - 1) * 8;
                                    } else {
                                        enemyData[selected][0] += (enemyData[selected][7] * 2 - 1) * 4;
                                    }
                                } else if (cellAt >= rampMin && cellAt <= rampMax
                                    || cellAt >= slideMin && cellAt <= slideMax || cellAt >= boundC
                                    && cellAt <= boundD || cellAt == boundG) {
                                    if (enemyData[selected][3] == 4) {
                                        enemyData[selected][0] += (enemyData[selected][7] * 2 - 1) * 8;
                                        enemyData[selected][1] += 8;
                                    } else {
                                        enemyData[selected][0] += (enemyData[selected][7] * 2 - 1) * 6;
                                        enemyData[selected][1] += 6;
                                    }

                                    if (eventMark != -1) {
                                        for (int i = 0; i <= eventMark; i++) {
                                            for (int j = 0; j < enemyCount; j++) {
                                                if (enemyData[j][3] == 3 && enemyData[j][2] == 0
                                                    && spawnSprites[selected][0].intersects(spawnSprites[j][0])) {
                                                    if (enemyData[selected][2] == 2) {
                                                        enemyData[selected][2] = 1;
                                                    }

                                                    enemyData[j][2] = 1;
                                                    actors[9][j].setSequence(enemyData[j][6]);
                                                }
                                            }
                                        }
                                    }
                                } else if (cellAt >= wallMin && cellAt <= wallMax) {
                                    actors[9][selected].setSequence(enemyData[selected][6]);
                                }
                            }
                            break;
                        case 3:
                            int spriteX = spawnSprites[selected][0].x - 8;
                            int spriteY = spawnSprites[selected][0].y;
                            int spriteW = spawnSprites[selected][0].width;
                            int spriteH = spawnSprites[selected][0].height;

                            // world.paused is true while this row's animated x is between 150 and
                            // 250 on screen and the row is not in state 2. applyMoveParams then
                            // pins the x target.
                            if (actorAtX - camX < 250 && actorAtX - camX > 150 && enemyData[selected][2] != 2) {
                                world.paused = true;
                            } else {
                                world.paused = false;
                            }

                            // posX and posY carry 8 fraction bits, so >>8 gives pixels; for
                            // example, 0x6400 is 100 px. The player point is offset by probeOffsets
                            // for the current action and tested against the hit rect, which is
                            // widened 8 px to the left.
                            if (enemyData[selected][2] <= 2 && (posX >> 8) + probeOffsets[actionParam][0]
                                >= spriteX && (posX >> 8) + probeOffsets[actionParam][0] <= spriteX + spriteW
                                && (posY >> 8) - groundOffset >= spriteY && (posY >> 8) - groundOffset
                                <= spriteY + spriteH) {
                                bossId = 0;
                            }

                            if (actionState != 7 && actors[9][selected].getFrameIndex() < 3
                                && enemyData[selected][2] != 2 && spawnSprites[selected][0]
                                .intersects(world.playerRect[0])) {
                                playAction((byte) 7, actionParam, 201);
                            }

                            // State 2 shows sequence 4. State 1 becomes 2 once its sequence time
                            // reaches 1440.
                            if (enemyData[selected][2] == 2) {
                                actors[9][selected].setSequence(4);
                            }

                            if (enemyData[selected][2] == 1
                                && actors[9][selected].getSequenceTime() >= 1440) {
                                enemyData[selected][2] = 2;
                            }
                            break;
                        case 6:
                            spriteX = spawnSprites[selected][0].x - 8;
                            spriteY = spawnSprites[selected][0].y;
                            // The box is shifted 8 pixels left and widened by 8, so it covers x -
                            // 8 to x + width.
                            spriteW = spawnSprites[selected][0].width + 8;
                            spriteH = spawnSprites[selected][0].height;

                            if ((posX >> 8) + probeOffsets[actionParam][0] >= spriteX
                                && (posX >> 8) + probeOffsets[actionParam][0] <= spriteX + spriteW
                                && (posY >> 8) - groundOffset >= spriteY && (posY >> 8) - groundOffset
                                <= spriteY + spriteH && enemyData[selected][2] == 0) {
                                // 1001 keeps bossId from resetting each frame and blocks the pause
                                // and shop keys on screen 12.
                                bossId = 1001;
                                enemyData[selected][2] = 1;
                                actors[9][selected].setSequence(enemyData[selected][6]);
                                playAction((byte) 8, actionParam, 0);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Three sprites share trailLayer. No sequence is set here.
     */
    public void loadEffects() {
        trailFrames = ResourceLoader.loadFrames(23561);
        trailLayer = ResourceLoader.getInfo(23556);
        trailLayer.setFrames(trailFrames);
        trailSprites = new AnimatedSprite[3];

        for (int i = 0; i < 3; i++) {
            trailSprites[i] = new AnimatedSprite();
            trailSprites[i].setSheet(trailLayer);
        }
    }

    /**
     * bonusCount must not exceed the rows filled by addPoint.
     */
    public void drawTiles() {
        // Needs bonusSheet, which only modes 3 and 4 load. Each bonus row is drawn relative to the
        // camera.
        for (int i = 0; i < bonusCount; i++) {
            bonusSheet.paintLayer(graphics, bonusData[i][2], bonusData[i][0] - camX, bonusData[i][1] - camY, 0);
        }
    }

    /**
     * Reads the application properties once, from prepareGame. Any exception stops the rest
     * without notice: a missing LANGUAGES leaves the links unread, and a missing Demo property
     * throws on equals before the operator is read.
     */
    public void readAppProperties() {
        try {
            version = midlet.getAppProperty("MIDlet-Version");

            int commaCount = 0;
            languageList = midlet.getAppProperty("LANGUAGES");
            languageRest = languageList;
            languageChars = languageRest.toCharArray();

            for (int i = 0; i < languageChars.length; i++) {
                if (languageChars[i] == ',') {
                    commaCount++;
                }
            }

            // The name count is the comma count, capped at 13. "en,es,ru," gives three names, and
            // any text after the last comma is not stored.
            languageCount = commaCount;

            if (languageCount > maxLanguages) {
                languageCount = maxLanguages;
            }

            demoNames = new String[languageCount];

            for (int j = 0; j < languageCount; j++) {
                int commaPos = languageRest.indexOf(',', 0);
                demoNames[j] = languageRest.substring(0, commaPos);
                languageRest = languageRest.substring(commaPos + 1);
            }

            // Each link goes through readJadProperty, which can return null for a missing target.
            if (midlet.getAppProperty("portalURL") != null) {
                portalUrl = readJadProperty(midlet.getAppProperty("portalURL"));
            }

            if (midlet.getAppProperty("disneyURL") != null) {
                publisherUrl = readJadProperty(midlet.getAppProperty("disneyURL"));
            }

            if (midlet.getAppProperty("communityURL") != null) {
                communityUrl = readJadProperty(midlet.getAppProperty("communityURL"));
            }

            if (midlet.getAppProperty("rimURL") != null) {
                rimUrl = readJadProperty(midlet.getAppProperty("rimURL"));
            }

            if (midlet.getAppProperty("Demo").equals("demo")) {
                demoFlag = true;
            }

            if (midlet.getAppProperty("Mobile_Operators").equals("northamerica")) {
                operator = "northamerica";
            } else if (midlet.getAppProperty("Mobile_Operators").equals("sprint")) {
                operator = "sprint";
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes the text before the first comma. Without a comma, indexOf returns -1, substring
     * throws, and language keeps its old value.
     */
    public void readLanguage() {
        try {
            languageList = midlet.getAppProperty("LANGUAGES");
            int commaPos = languageList.indexOf(',', 0);
            language = languageList.substring(0, commaPos);
        } catch (Exception ignored) {
        }
    }

    /**
     * Allocates 201 empty pickup rows with column 0 set to -1, and restarts pickupCount at 0.
     */
    public void initPositions() {
        pickupCount = 0;
        pickupData = null;
        pickupData = new short[201][10];

        for (short m = 0; m < 201; m++) {
            pickupData[m][0] = -1;
        }
    }

    /**
     * Pickups whose world.distance to the player is 660 or less are queued in the world's pending
     * list, scanning newest first. Each queued one is drawn and tested against playerRect. Kind 0
     * clears respawning and stores two records, kind 1 heals by column 9 up to the cap, and kind 2
     * adds column 9 to money.
     */
    public void updatePickups() {
        if (pickupCount > 0) {
            for (int i = pickupCount - 1; i >= 0; i--) {
                if (world.distance(pickupData[i][0], pickupData[i][1], posX >> 8, posY >> 8) <= 660) {
                    world.pushPending(i);
                }
            }

            for (int j = 0; j < world.pendingCount; j++) {
                int selected = world.pendingIds[j];
                int flag = pickupData[selected][3];
                int baseX = pickupData[selected][0];
                int baseY = pickupData[selected][1];
                int trigger = pickupData[selected][5];
                int palette = pickupData[selected][8];

                pickupSprites[selected][0].x = 0;
                pickupSprites[selected][0].y = 0;

                if (pickupData[selected][4] != -1) {
                    // Only palette 0 rows are positioned and animated. Kind 0 is animated but not
                    // painted.
                    if (palette == 0) {
                        actors[10][selected].collect(pickupSprites[selected], 0);
                        pickupSprites[selected][0].x += baseX;
                        pickupSprites[selected][0].y += baseY;
                        actors[10][selected].setX(baseX - camX);
                        actors[10][selected].setY(baseY - camY);
                        actors[10][selected].setFlip(0);

                        if (flag != 0) {
                            actors[10][selected].paint(graphics);
                        }

                        actors[10][selected].advance(animTick);
                        int frameChain = baseX + actors[10][selected].getDeltaX();
                        int frameChainY = baseY + actors[10][selected].getDeltaY();
                    }

                    if (trigger == 1) {
                        switch (flag) {
                            case 0:
                            case 1:
                            case 2:
                                // A pickup is taken only on contact, while column 2 is 0, and
                                // during action 0, 1, 3 or 22.
                                if (pickupSprites[selected][0].intersects(world.playerRect[0])
                                    && pickupData[selected][2] == 0 && (actionState == 0 || actionState == 1 || actionState == 3 || actionState == 22)) {
                                    pickupData[selected][7] = 0;

                                    if (pickupData[selected][2] == 0) {
                                        // Kind 1 keeps column 2 at 0 when health is already full,
                                        // so it can still be taken later.
                                        if (flag != 1) {
                                            pickupData[selected][2] = 1;
                                        }

                                        if (flag == 0) {
                                            respawning = false;
                                            gameState.storeRecord((byte) 0, 0, 2);
                                            gameState.storeRecord((byte) 0, 1, 2);
                                        } else if (flag == 1) {
                                            // With 90 health, cap 100 and amount 25, health
                                            // becomes 115 and is clamped to 100.
                                            int maxHealth = hardMode ? 150 : 100;
                                            if (playerHealth < maxHealth) {
                                                playerHealth += pickupData[selected][9];

                                                if (hardMode) {
                                                    if (playerHealth > 150) {
                                                        playerHealth = 150;
                                                    }
                                                } else if (playerHealth > 100) {
                                                    playerHealth = 100;
                                                }

                                                sounds.playSound(12);
                                                actors[10][selected].setSequence(pickupData[selected][6]);
                                                pickupData[selected][2] = 1;
                                                pickupData[selected][4] = -1;
                                            }
                                        } else if (flag == 2) {
                                            sounds.playSound(12);
                                            money += pickupData[selected][9];
                                            actors[10][selected].setSequence(pickupData[selected][6]);
                                            pickupData[selected][2] = 1;
                                        }
                                    }
                                } else if (flag == 2 && pickupData[selected][2] == 1 && actors[10][selected].getSequenceTime() >= 800) {
                                    pickupData[selected][4] = -1;
                                } else {
                                    pickupData[selected][7] = 1;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loader step 5: the control-hint sheet. hudLeft 0 and hudRight 5 are the resting layers that
     * readInput also restores each tick.
     */
    public void initHud() {
        hudFrames = ResourceLoader.loadFrames(30721);
        hudLayer = ResourceLoader.getInfo(30720);
        hudLayer.setFrames(hudFrames);
        hudLeft = 0;
        hudRight = 5;
    }

    /**
     * Per-tick logic. While transition is set, input is frozen for a short count. Otherwise
     * screens handle keys, screen 12 moves the player, and the one-shot pressedKey is cleared
     * except on language lists 22 and 33, which read it themselves.
     */
    @Override
    public void update() {
        animTick = getFrameDelta();
        if (!transition) {
            if (prevScreen != -1) {
                updateScreen();
                if (gameState.SCREEN == 12) {
                    updatePlayer();
                }

                swapBuffers();
            }

            if (gameState != null && (gameState.SCREEN != 33
                && gameState.SCREEN != 22)) {
                gameState.pressedKey = -1;
            }
        } else {
            transitionTimer++;
            // The timer must pass the limit, so the hold lasts 6 ticks, or 16 on screen 37.
            int limit = gameState.SCREEN == 37 ? 15 : 5;
            if (transitionTimer > limit) {
                transitionTimer = 0;
                transition = false;
            }
        }
    }

    /**
     * Loader step 50: the HUD panel sheet that drawHud paints. The auxSprites array is created
     * with empty slots.
     */
    public void loadHudAssets() {
        auxLayers = ResourceLoader.loadFrames(18433);
        auxCache = ResourceLoader.getInfo(18432);
        auxCache.setFrames(auxLayers);
        auxSprites = new AnimatedSprite[2];
    }

    public void drawHud() {
        graphics.setColor(16711680);
        // A small value is still shown: 49*3/100 is 1 px, so values from 1 to 5 get a fixed 2 px.
        // The bar scales as 49*playerHealth/100, so 100 gives 49 px and hard mode's 150 gives 73 px.
        if (playerHealth > 0 && playerHealth <= 5) {
            graphics.fillRect(58, 50, 2, 5);
        } else {
            graphics.fillRect(58, 50, 49 * playerHealth / 100, 5);
        }

        // auxCache layers: 10 for the panel, 12 or 11 by difficulty, 1 with no weapon or 1 + level
        // for levels 1 to 4, and 6 to 8 for each magic in state 2.
        auxCache.paintLayer(graphics, 10, 0, 0, 0);
        if (hardMode) {
            auxCache.paintLayer(graphics, 12, 0, 2, 0);
        } else {
            auxCache.paintLayer(graphics, 11, 0, 2, 0);
        }

        if (gameState.equippedWeapon != -1 && gameState.equippedWeapon != 0) {
            auxCache.paintLayer(graphics, 1 + gameState.equippedWeapon, 0, 0, 0);
        } else {
            auxCache.paintLayer(graphics, 1, 0, 0, 0);
        }

        for (int i = 0; i < 3; i++) {
            if (gameState.magic[i][0] == 2) {
                auxCache.paintLayer(graphics, 6 + i, 0, 0, 0);
            }
        }

        gameState.drawText(money + "", 94, 18, 0x11, 1);
        hudLayer.paintLayer(graphics, hudLeft, 10, 350, 0);
        hudLayer.paintLayer(graphics, hudRight, 534, 314, 0);
    }

    /**
     * The box is 200 px square, running right from exitZoneX and up from exitZoneY, with inclusive
     * edges in pixel units.
     */
    public boolean isInExitZone() {
        return (posX >> 8 >= exitZoneX) && (posX >> 8 <= exitZoneX + 200)
            && (posY >> 8 <= exitZoneY) && (posY >> 8 >= exitZoneY - 200);
    }

    /**
     * Input handling per screen. Each branch reads gameState key tests, changes SCREEN, then calls
     * clearKeys and requestRepaint, so a press is not read again by the next screen.
     */
    public void updateScreen() {
        switch (gameState.SCREEN) {
        case 1:
            // Screen 1 offers sound. Confirm turns it on and sets menuPending, back turns it off.
            // Both go to screen 2 and drop the intro picture.
            if (gameState.confirmPressed()) {
                optionOn = true;
                if (!menuPending) {
                    menuPending = true;
                }
                gameState.SCREEN = 2;
                gameState.clearKeys();
                gameState.requestRepaint(55);
                introImage = null;
            } else if (gameState.backPressed()) {
                optionOn = false;
                optionPending = false;
                menuPending = false;
                gameState.SCREEN = 2;
                gameState.clearKeys();
                gameState.requestRepaint(56);
                introImage = null;
            }
            break;

        case 3:
            // Any key on the title opens the main menu with the cursor on entry 0.
            if (gameState.anyKeyPressed()) {
                gameState.SCREEN = 4;
                gameState.menuIndex = 0;
                sounds.stop();
                gameState.clearKeys();
                gameState.requestRepaint(57);
                menuImage = null;
                overlayImage = null;
            }
            break;

        case 4: // Main menu
            // Check for key up
            if ((gameState.upPressed()
                || gameState.key2Pressed()
                || scrollRequest == scrollUpCode
                ) && busyState == 0) {
                scrollRequest = 0;

                // lastIndex is the last selectable index: 8, or 9 with a continue entry, plus 1
                // with billing.
                int lastIndex;
                lastIndex = 8;
                if(gameState.canContinue)
                {
                    lastIndex = 9;
                }
                if(billingEnabled) lastIndex++;

                /* Skip the menu items whose links are not set */
                if(communityUrl == null
                   && portalUrl != null)
                {
                    if (gameState.canContinue) {
                       if(gameState.menuIndex == 4)
                       {
                            gameState.menuIndex = 3;
                       }

                    } else {
                       if(gameState.menuIndex == 3)
                       {
                            gameState.menuIndex = 2;
                       }

                    }
                }

                if(portalUrl == null
                   && communityUrl != null)
                {

                    if (gameState.canContinue) {
                       if(demoFlag && demoUrl != null) {
                           if(gameState.menuIndex == 5)
                           {
                                gameState.menuIndex = 4;
                           }

                       } else {
                           if(gameState.menuIndex == 6)
                           {
                                gameState.menuIndex = 4;
                           }

                       }
                    } else {
                        if(demoFlag && demoUrl != null) {
                           if(gameState.menuIndex == 4)
                           {
                                gameState.menuIndex = 3;
                           }

                        }
                        else {
                            if(gameState.menuIndex == 5)
                            {
                                 gameState.menuIndex = 3;
                            }

                        }
                    }
                }

                if(portalUrl == null
                   && communityUrl == null)
                {

                    if(demoFlag && demoUrl != null)  {
                        if (gameState.canContinue) {
                           if(gameState.menuIndex == 5)
                           {
                                gameState.menuIndex = 3;
                           }

                        } else {
                            if(gameState.menuIndex == 4)
                            {
                                 gameState.menuIndex = 2;
                            }

                        }
                    } else {
                        if (gameState.canContinue) {
                           if(gameState.menuIndex == 6)
                           {
                                gameState.menuIndex = 3;
                           }

                        } else {
                            if(gameState.menuIndex == 5)
                            {
                                 gameState.menuIndex = 2;
                            }

                        }
                    }
                }

                if(!demoFlag || demoFlag && demoUrl == null)
                {
                    if (gameState.canContinue && gameState.menuIndex == 6) {
                        gameState.menuIndex--;

                    } else if (gameState.menuIndex == 5 && !gameState.canContinue) {
                        gameState.menuIndex--;

                    }
                }


                if(!billingEnabled)
                {
                    if (gameState.canContinue && gameState.menuIndex == 9) {
                        gameState.menuIndex -= 2;

                    } else if (gameState.menuIndex == 8 && !gameState.canContinue) {
                        gameState.menuIndex -= 2;

                    }
                }

                // Skips run before the step. With continue, no community link and menuIndex 4, the
                // index first becomes 3 and the step lands on 2, so entry 3 is passed over.
                gameState.menuIndex = (byte)prevIndex(lastIndex);

                // prevIndex cannot return a negative value here, so the up animation always
                // starts.
                if (gameState.menuIndex >= 0) {
                    busyState = 1;
                    hudSprites[busyState].setSequence(5);
                    selectSoundIndex = 1;
                    arrowSprites[selectSoundIndex].setSequence(1);
                }

                gameState.requestRepaint(5);
            }
            // Check for key down
            if ((gameState.downPressed()
                || gameState.key8Pressed()
                || scrollRequest == scrollDownCode
                ) && busyState == 0) {
                scrollRequest = 0;

                //if the menu has the continue option then add 1 to the max size
                int lastIndex = 8;
                if(gameState.canContinue)
                {
                    lastIndex = 9;
                }
                if(billingEnabled) lastIndex++;

                /* Skip the menu items whose links are not set */
                if(communityUrl == null
                   && portalUrl != null)
                {
                    if (gameState.canContinue) {
                       if(gameState.menuIndex == 2)
                       {
                            gameState.menuIndex = 3;
                       }

                    } else {
                       if(gameState.menuIndex == 1)
                       {
                            gameState.menuIndex = 2;
                       }

                    }
                }

                if(portalUrl == null
                   && communityUrl != null)
                {

                    if (gameState.canContinue) {
                       if(gameState.menuIndex == 3)
                       {
                            gameState.menuIndex = 4;
                       }

                    } else {
                       if(gameState.menuIndex == 2)
                       {
                            gameState.menuIndex = 3;
                       }

                    }
                }

                if(portalUrl == null
                   && communityUrl == null)
                {
                    if(demoFlag && demoUrl != null) {
                        if (gameState.canContinue) {
                           if(gameState.menuIndex == 2)
                           {
                                gameState.menuIndex = 4;
                           }

                        } else {
                            if(gameState.menuIndex == 1)
                            {
                                 gameState.menuIndex = 3;
                            }

                        }
                    } else {
                        if (gameState.canContinue) {
                           if(gameState.menuIndex == 2)
                           {
                                gameState.menuIndex = 4;
                           }

                        } else {
                            if(gameState.menuIndex == 1)
                            {
                                 gameState.menuIndex = 4;
                            }

                        }
                    }
                }


                if(!demoFlag || demoFlag && demoUrl == null)
                {
                    if (gameState.canContinue && gameState.menuIndex == 4) {
                        gameState.menuIndex++;

                    } else if (gameState.menuIndex == 3 && !gameState.canContinue) {
                        gameState.menuIndex++;

                    }
                }


                if(!billingEnabled)
                {
                    if (gameState.canContinue && gameState.menuIndex == 6) {
                        gameState.menuIndex += 2;

                    } else if (gameState.menuIndex == 5 && !gameState.canContinue) {
                        gameState.menuIndex += 2;

                    }
                }

                // The skips run first. With continue and no community link, menuIndex 2 becomes 3
                // and the step lands on 4.
                gameState.menuIndex = (byte)nextIndex(lastIndex);

                // nextIndex returns at most lastIndex, so this branch always runs.
                if (gameState.menuIndex <= lastIndex) {
                    busyState = 2;
                    hudSprites[busyState].setSequence(6);
                    cancelSoundIndex = 1;
                    buttonSprites[cancelSoundIndex].setSequence(0);
                }
                gameState.requestRepaint(6);
            }

            // busyState returns to 0 only when advance returns false for the running animation.
            // Until then, up/down input is ignored.
            if ((busyState == 2 || busyState == 1)
                && !hudSprites[busyState].advance(animTick)) {
                busyState = 0;
                hudSprites[busyState].setSequence(4);
            }

            // Confirm, fire or any key selects. The entry numbers depend on canContinue: with it,
            // 0 continues and 1 asks about a new game (18); without it, 0 starts a new game
            // directly.
            if (gameState.confirmPressed()
                || gameState.firePressed()
                || gameState.anyKeyPressed()) {
                gameState.savedMenuIndex = gameState.menuIndex;
                gameState.shopFromPause = false;
                if(gameState.canContinue) {
                switch (gameState.menuIndex) {
                case 0:
                    sounds.stop();
                    gameState.storeRecord((byte) 1, 1, 0);
                    // With billing and payToPlay both set, continuing first goes to the pay screen
                    // 42.
                    if (billingEnabled) {
                        if (gameState.payToPlay) {
                            gameState.SCREEN = 42;
                        } else {
                            gameState.SCREEN = 11;
                        }
                    } else {
                        gameState.SCREEN = 11;
                    }
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 1:
                    gameState.SCREEN = 18;
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 2:
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 17;
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 3:
                    // Exceptions from platformRequest, including a null link, are caught and
                    // ignored.
                    try {
                        platformRequest(communityUrl);
                    } catch (Exception err) {
                    }
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 4:
                    try {
                        platformRequest(portalUrl);
                    } catch (Exception err) {
                    }
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 5:
                    gameState.SCREEN = 23;
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 6:
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 7;
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 7:
                    gameState.shopFromMenu = true;
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 39;
                    gameState.clearKeys();
                    gameState.requestRepaint(456);
                    break;
                case 8:
                    gameState.shopFromMenu = true;
                    gameState.SCREEN = 53;
                    gameState.buyAfterTopUp = false;
                    gameState.clearKeys();
                    gameState.requestRepaint(456);
                    break;
                case 9:
                    // prevScreen remembers the menu so back on the exit prompt can return to it.
                    prevScreen = gameState.SCREEN;
                    gameState.SCREEN = 19;
                    gameState.storeRecord((byte) 0, 1, 2);
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 10:
                    gameState.SCREEN = 43;
                    shop = new BillingManager(midlet, this);
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                default:
                    break;
                }
                } else {
                switch (gameState.menuIndex) {
                case 0:
                    sounds.stop();
                    // A new game from the menu starts at loading flow 0 with respawning set, so
                    // the loader routes it through screen 36.
                    actionState2 = 0;
                    respawning = true;
                    gameState.SCREEN = 11;
                    resetPosition();
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 1:
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 17;
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 2:
                    try {
                        platformRequest(communityUrl);
                    } catch (Exception err) {
                    }
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 3:
                    try {
                        platformRequest(portalUrl);
                    } catch (Exception err) {
                    }
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 4:
                    gameState.SCREEN = 23;
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 5:
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 7;
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 6:
                    gameState.shopFromMenu = true;
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 39;
                    gameState.clearKeys();
                    gameState.requestRepaint(456);
                    break;
                case 7:
                    gameState.shopFromMenu = true;
                    gameState.SCREEN = 53;
                    gameState.buyAfterTopUp = false;
                    gameState.clearKeys();
                    gameState.requestRepaint(456);
                    break;
                case 8:
                    prevScreen = gameState.SCREEN;
                    gameState.SCREEN = 19;
                    gameState.storeRecord((byte) 0, 1, 2);
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                case 9:
                    gameState.SCREEN = 43;
                    shop = new BillingManager(midlet, this);
                    gameState.clearKeys();
                    gameState.requestRepaint(7);
                    break;
                default:
                    break;
                }
                }
            }
            break;

        case 6:
        case 8:
        case 9:
            // Controls, how-to-play and about pages. Back returns to the pause menu only for
            // controls opened from it (lastMenuId 14), and to help menu 17 otherwise. Left and
            // right page between 0 and lastPage.
            if (gameState.backPressed()) { // Back Key Pressed

                if (gameState.SCREEN == 6 && lastMenuId == 14) {
                    gameState.SCREEN = 14;
                } else {
                    gameState.SCREEN = 17;
                }

                gameState.menuIndex = gameState.savedMenuIndex;
                gameState.clearKeys();
                gameState.requestRepaint(55);

            } else if (gameState.leftPressed() || gameState.key4Pressed()) {
                if (gameState.page > 0) {
                    gameState.page--;
                }
            } else if (gameState.rightPressed() || gameState.key6Pressed()) {
                if (gameState.page < gameState.lastPage) {
                    gameState.page++;
                }
            }
            break;

        case 7: // Options
            // Check for key up
            if ((gameState.upPressed()
                 || gameState.key2Pressed()
                 || scrollRequest == scrollUpCode
                ) && busyState == 0) {
                scrollRequest = 0;
                // Options has entries 0 and 1, plus 2 (language list) when more than one language
                // exists.
                int lastIndex = languageCount > 1 ? 2 : 1;
                gameState.menuIndex = (byte)prevIndex(lastIndex);
                if (gameState.menuIndex >= 0) {
                    busyState = 1;
                    hudSprites[busyState].setSequence(5);
                    selectSoundIndex = 1;
                    arrowSprites[selectSoundIndex].setSequence(1);
                }
                gameState.requestRepaint(5);
            }
            // Check for key down
            if ((gameState.downPressed()
                 || gameState.key8Pressed()
                 || scrollRequest == scrollDownCode
                ) && busyState == 0) {
                scrollRequest = 0;
                int lastIndex = 1;
                if (languageCount > 1) {
                    lastIndex = 2;
                }
                gameState.menuIndex = (byte)nextIndex(lastIndex);
                if (gameState.menuIndex <= lastIndex) {
                    busyState = 2;
                    hudSprites[busyState].setSequence(6);
                    cancelSoundIndex = 1;
                    buttonSprites[cancelSoundIndex].setSequence(0);
                }
                gameState.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !hudSprites[busyState].advance(animTick)) {
                busyState = 0;
                hudSprites[busyState].setSequence(4);
            }

            if (gameState.confirmPressed()
                || gameState.anyKeyPressed()
                || gameState.firePressed()) {
                if (languageCount > 1) {
                switch (gameState.menuIndex) {
                case 0: // Music On/Off
                    // optionOn ^= true flips the flag. Turning it on sets menuPending so
                    // showPendingMenu plays the level sound, and turning it off clears it.
                    optionOn ^= true;
                    if (optionOn) {
                        optionPending = false;
                        menuPending = true;
                    } else {
                        optionPending = false;
                        menuPending = false;
                    }
                    if (optionOn) {
                        sounds.playSound(17);
                    }
                    // Each toggle is saved at once through storeRecord(0, 4).
                    gameState.storeRecord((byte) 0, 4);
                    gameState.requestRepaint(58);
                    break;
                case 1:
                    gameState.tutorialEnabled = !gameState.tutorialEnabled;
                    gameState.storeRecord((byte) 0, 4);
                    gameState.requestRepaint(56);
                    break;
                case 2:
                    gameState.scrollOffset = 0;
                    gameState.SCREEN = 33;
                    gameState.clearKeys();
                    gameState.requestRepaint(56);
                    break;
                default:
                    break;
                }
                } else {
                switch (gameState.menuIndex) {
                case 0: // Music On/Off
                    optionOn ^= true;
                    if (optionOn) {
                        optionPending = false;
                        menuPending = true;
                    } else {
                        optionPending = false;
                        menuPending = false;
                    }
                    if (optionOn) {
                        sounds.playSound(17);
                    }
                    gameState.storeRecord((byte) 0, 4);
                    gameState.requestRepaint(58);
                    break;
                case 1:
                    gameState.tutorialEnabled = !gameState.tutorialEnabled;
                    gameState.storeRecord((byte) 0, 4);
                    gameState.requestRepaint(56);
                    break;
                default:
                    break;
                }

                }
            }

            if (gameState.backPressed()) {
                gameState.menuIndex = gameState.savedMenuIndex;
                gameState.SCREEN = 4;
                gameState.clearKeys();
                gameState.requestRepaint(57);
            }
            break;

        // Back opens pause menu 14 only when the player is not in action 7 or 24, bossId is not
        // 1001, and the world has no active or pending entries.
        case 12:
            // Back Key Pressed
            if (gameState.backPressed()
                && actionState != 7
                && actionState != 24
                && bossId != 1001
                && world.activeCount <= 0
                && world.pendingCount <= 0) {
                gameState.savedMenuIndex = gameState.menuIndex;
                prevScreen = gameState.SCREEN;
                gameState.SCREEN = 14;
                sounds.stop();
                gameState.clearKeys();
                gameState.requestRepaint(58);
            }

            // The shop key opens equipment screen 38 on the weapon tab if any weapon is owned, and
            // on the magic tab otherwise. Weapon 0 is set to state 2 when it is the only weapon or
            // the equipped one.
            if (gameState.shopKeyPressed()) {
                if (playerHealth > 0 && actionState != 24
                    && bossId != 1001) {
                    needsRefresh = true;
                    if (gameState.weaponCount == 1) {
                        gameState.weapons[0][0] = 2;
                    }
                    if (gameState.equippedWeapon == 0) {
                        gameState.weapons[0][0] = 2;
                    }
                    gameState.weaponSlotFree = false;
                    gameState.shopScroll = 0;
                    if(gameState.weaponCount > 0) {
                        gameState.shopTab = 0;
                    } else {
                        gameState.shopTab = 1;
                    }
                    sounds.stop();
                    gameState.SCREEN = 38;
                    gameState.clearKeys();
                    gameState.requestRepaint(555);
                }
            }
            break;

        case 13:
            // Confirm on screen 13 returns to the main menu at entry 0.
            if (gameState.confirmPressed()) {
                gameState.SCREEN = 4;
                gameState.menuIndex = 0;
                sounds.stop();
                gameState.clearKeys();
                gameState.requestRepaint(57);
            }
            break;

        case 14: // Pause menu
            if ((gameState.upPressed()
                 || gameState.key2Pressed()
                 || scrollRequest == scrollUpCode
                ) && busyState == 0) {
                scrollRequest = 0;
                int lastIndex = gameState.pauseMenuSize;
                // Indices landing on hidden entries are moved. With one language and no billing,
                // stepping up from 5 reaches 4, which is moved to 0.
                gameState.menuIndex = (byte)prevIndex(lastIndex);

                if (languageCount <= 1) {
                    if (!billingEnabled
                        && gameState.menuIndex == 4) {
                        gameState.menuIndex = 0;
                    }
                    if (gameState.menuIndex == 1) {
                        gameState.menuIndex = 0;
                    }
                    if (!billingEnabled
                        && gameState.menuIndex == 2) {
                        gameState.menuIndex = 0;
                    }
                }
                if (gameState.menuIndex >= 0) {
                    busyState = 1;
                    hudSprites[busyState].setSequence(5);
                    selectSoundIndex = 1;
                    arrowSprites[selectSoundIndex].setSequence(1);
                }
                if (!billingEnabled) {
                    if (languageCount <= 1) {
                        if (gameState.menuIndex == 3) {
                            gameState.menuIndex = 0;
                        }
                    } else {
                        if (gameState.menuIndex == 3) {
                            gameState.menuIndex -= 2;
                        }
                    }
                }

                gameState.requestRepaint(5);
            }
            // Check for key down
            if ((gameState.downPressed()
                 || gameState.key8Pressed()
                 || scrollRequest == scrollDownCode
                ) && busyState == 0) {
                scrollRequest = 0;
                int lastIndex = gameState.pauseMenuSize;
                // With one language, 1 becomes 2, and without billing 2 jumps to 4. Stepping down
                // from 0 in that setup lands on 4.
                gameState.menuIndex = (byte)nextIndex(lastIndex);

                if (languageCount <= 1) {
                    if (gameState.menuIndex == 1) {
                        gameState.menuIndex = 2;
                    }
                }
                if (!billingEnabled
                    && gameState.menuIndex == 2) {
                    gameState.menuIndex += 2;
                }
                if (gameState.menuIndex <= lastIndex) {
                    busyState = 2;
                    hudSprites[busyState].setSequence(6);
                    cancelSoundIndex = 1;
                    buttonSprites[cancelSoundIndex].setSequence(0);
                }
                gameState.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !hudSprites[busyState].advance(animTick)) {
                busyState = 0;
                hudSprites[busyState].setSequence(4);
            }

            // Any of confirm, any key or fire selects. Entry 0 resumes prevScreen, the level or
            // tutorial that opened the pause menu.
            if (!gameState.confirmPressed()
                && !gameState.anyKeyPressed()
                && !gameState.firePressed()) {
                break;
            }
            gameState.savedMenuIndex = gameState.menuIndex;
            gameState.shopFromMenu = false;

            switch (gameState.menuIndex) {
            case 0:
                showPendingMenu();
                gameState.SCREEN = prevScreen;
                gameState.clearKeys();
                gameState.requestRepaint(456);
                break;
            case 1:
                gameState.scrollOffset = 0;
                gameState.page = 0;
                gameState.SCREEN = 22;
                gameState.clearKeys();
                gameState.requestRepaint(57);
                break;
            case 2:
                gameState.shopFromPause = true;
                gameState.menuIndex = 0;
                gameState.SCREEN = 39;
                gameState.clearKeys();
                gameState.requestRepaint(456);
                break;
            case 3:
                gameState.shopFromPause = true;
                gameState.SCREEN = 53;
                gameState.buyAfterTopUp = false;
                gameState.clearKeys();
                gameState.requestRepaint(456);
                break;
            case 4: // Music On/Off
                optionOn ^= true;
                if (optionOn) {
                    optionPending = false;
                    menuPending = true;
                } else {
                    optionPending = false;
                    menuPending = false;
                }
                if (optionOn) {
                    sounds.playSound(17);
                }
                gameState.storeRecord((byte) 0, 4);
                gameState.requestRepaint(58);
                break;
            case 5:
                gameState.tutorialEnabled = !gameState.tutorialEnabled;
                gameState.storeRecord((byte) 0, 4);
                gameState.requestRepaint(56);
                break;
            // lastMenuId 14 makes the controls page's back key return here.
            case 6:
                lastMenuId = 14;
                gameState.SCREEN = 6;
                gameState.clearKeys();
                gameState.requestRepaint(456);
                break;
            case 7:
                gameState.SCREEN = 25;
                gameState.clearKeys();
                gameState.requestRepaint(456);
                break;
            default:
                break;
            }
            break;

        // Help menu with entries 0 to 2: controls, how-to-play and about pages.
        case 17:
            if ((gameState.upPressed()
                 || gameState.key2Pressed()
                 || scrollRequest == scrollUpCode
                ) && busyState == 0) {
                scrollRequest = 0;
                gameState.menuIndex = (byte)prevIndex(2);
                if (gameState.menuIndex >= 0) {
                    busyState = 1;
                    hudSprites[busyState].setSequence(5);
                    selectSoundIndex = 1;
                    arrowSprites[selectSoundIndex].setSequence(1);
                }
                gameState.requestRepaint(5);
            }
            // Check for key down
            if ((gameState.downPressed()
                 || gameState.key8Pressed()
                 || scrollRequest == scrollDownCode
                ) && busyState == 0) {
                scrollRequest = 0;
                gameState.menuIndex = (byte)nextIndex(2);
                if (gameState.menuIndex <= 2) {
                    busyState = 2;
                    hudSprites[busyState].setSequence(6);
                    cancelSoundIndex = 1;
                    buttonSprites[cancelSoundIndex].setSequence(0);
                }
                gameState.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !hudSprites[busyState].advance(animTick)) {
                busyState = 0;
                hudSprites[busyState].setSequence(4);
            }

            // Back returns to the main menu with the cursor on the help entry: 2 with continue, 1
            // without.
            if (!gameState.confirmPressed()
                && !gameState.firePressed()) {
                if (gameState.backPressed()) {
                    if (gameState.canContinue) {
                        gameState.menuIndex = 2;
                    } else {
                        gameState.menuIndex = 1;
                    }
                    gameState.SCREEN = 4;
                    gameState.clearKeys();
                    gameState.requestRepaint(5);
                }
                break;
            }
            // prevScreen and lastMenuId 17 make the opened page return to this menu.
            prevScreen = 17;
            lastMenuId = 17;
            gameState.savedMenuIndex = gameState.menuIndex;
            switch (gameState.menuIndex) {
            case 0:
                gameState.SCREEN = 6;
                gameState.clearKeys();
                break;
            case 1:
                gameState.SCREEN = 8;
                gameState.clearKeys();
                break;
            case 2:
                gameState.SCREEN = 9;
                gameState.clearKeys();
                break;
            default:
                break;
            }
            gameState.requestRepaint(5);
            break;

        case 18:
            // Confirming a new game clears continue, resets the world's first encounter, sets mode
            // 1 and loads through screen 11 with picture 0. Back restores canContinue to true.
            if (gameState.confirmPressed()) {
                actionState2 = 0;
                loadBackgroundImage(0);
                gameState.canContinue = false;
                respawning = true;
                world.firstEncounter = true;
                mode = 1;
                sounds.stop();
                gameState.SCREEN = 11;
                resetPosition();
                gameState.clearKeys();
                gameState.requestRepaint(7);
            } else if (gameState.backPressed()) {
                gameState.SCREEN = 4;
                gameState.canContinue = true;
                gameState.clearKeys();
                gameState.requestRepaint(59);
            }
            break;

        case 19: // Exit confirmation
            if (gameState.confirmPressed()) {
                // Exiting releases the billing session when one exists, then asks the base class
                // for state 3.
                if (shop != null && billingEnabled) {
                    shop.release();
                }
                requestState(3);
                gameState.requestRepaint(58);
            } else if (gameState.backPressed()) {
                // Back returns to screens 0 to 3 directly. Any later screen returns to the main
                // menu.
                if (prevScreen <= 3) {
                    gameState.SCREEN = prevScreen;
                } else {
                    gameState.SCREEN = 4;
                }
                if (gameState.SCREEN == 3 && optionOn) {
                    sounds.playSound(3);
                }
                gameState.menuIndex = gameState.savedMenuIndex;
                gameState.clearKeys();
                gameState.requestRepaint(59);
            }
            break;

        case 22:
            // Language chosen from the pause list: index listTop + listCursor. The strings and
            // buttons are reloaded, and the pause menu comes back.
            if (gameState.confirmPressed()
                || gameState.firePressed()) {
                gameState.scrollOffset = 0;
                gameState.menuIndex = gameState.savedMenuIndex;
                gameState.SCREEN = 14;
                int index = gameState.listTop + gameState.listCursor;
                loadDemoInfo(index);
                setLocale(demoNames[index]);
                launchDemo(index);
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            if (gameState.backPressed()) {
                gameState.SCREEN = 14;
                gameState.menuIndex = gameState.savedMenuIndex;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 23:
            // Confirm opens demoUrl when it is set. With hasPendingItem set instead, it resets to
            // a fresh mode 1 state and opens the main menu.
            if (gameState.confirmPressed()) {
                if (demoUrl != null) {
                    try {
                        platformRequest(demoUrl);
                    } catch (Exception err) {
                    }
                } else if (hasPendingItem) {
                    hasPendingItem = false;
                    sounds.stop();
                    gameState.canContinue = false;
                    hardMode = false;
                    gameState.storeRecord((byte) 0, 1, 2);
                    playerHealth = 100;
                    world.firstEncounter = true;
                    mode = 1;
                    sounds.stop();
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 4;
                    gameState.clearKeys();
                } else {
                    gameState.SCREEN = 4;
                    gameState.clearKeys();
                    gameState.requestRepaint(555);
                }
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            if (hasPendingItem) {
                if (gameState.leftPressed()) {
                    if (gameState.page > 0) {
                        gameState.page--;
                    }
                    gameState.requestRepaint(1);
                }
                if (gameState.rightPressed()) {
                    if (gameState.page < gameState.lastPage) {
                        gameState.page++;
                    }
                    gameState.requestRepaint(1);
                }
            }
            if (demoUrl != null && gameState.backPressed()) {
                if (hasPendingItem) {
                    hasPendingItem = false;
                    sounds.stop();
                    gameState.canContinue = false;
                    hardMode = false;
                    gameState.storeRecord((byte) 0, 1, 2);
                    playerHealth = 100;
                    world.firstEncounter = true;
                    mode = 1;
                    sounds.stop();
                    gameState.menuIndex = 0;
                    gameState.SCREEN = 4;
                    gameState.clearKeys();
                    break;
                }
                gameState.SCREEN = 4;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 25:
            // Confirm clears payToPlay, stores the state and returns to the main menu. Back
            // returns to the pause menu.
            if (gameState.confirmPressed()) {
                gameState.payToPlay = false;
                gameState.storeRecord((byte) 0, 1, 7);
                gameState.SCREEN = 4;
                gameState.clearKeys();
                gameState.requestRepaint(58);
            } else if (gameState.backPressed()) {
                gameState.menuIndex = gameState.savedMenuIndex;
                gameState.SCREEN = 14;
                gameState.clearKeys();
                gameState.requestRepaint(59);
            }
            break;

        case 26:
            // Confirm retries the level: payToPlay is set and records are stored. With billing and
            // less than 50 money it opens credit packs (53) with lowFunds, and buying there
            // retries through resetStrings.
            if (gameState.confirmPressed()) {
                gameState.payToPlay = true;
                gameState.storeRecord((byte) 0, 1, 0);
                gameState.storeRecord((byte) 1, 3, 7);
                if (billingEnabled) {
                    if (money < 50) {
                        lowFunds = true;
                        gameState.SCREEN = 53;
                        gameState.buyAfterTopUp = false;
                        gameState.clearKeys();
                        gameState.requestRepaint(7);
                        break;
                    }
                    resetStrings();
                    break;
                }
                resetStrings();
            } else if (gameState.backPressed()) {
                // Back refills health to the cap and returns to the main menu.
                if (hardMode) {
                    playerHealth = 150;
                } else {
                    playerHealth = 100;
                }
                gameState.storeRecord((byte) 0, 1, 0);
                gameState.SCREEN = 4;
                gameState.clearKeys();
                gameState.requestRepaint(8);
            }
            break;

        case 29: // Tutorial pages
            if (gameState.backPressed()) {
                sounds.stop();
                prevScreen = gameState.SCREEN;
                gameState.SCREEN = 14;
                gameState.clearKeys();
                gameState.requestRepaint(58);
                break;
            }
            // Fire turns tutorial pages in mode 1. tutorialPage++ < 33 compares the old value, so
            // from 31 the first two presses stay and the third leaves. Fire is ignored in mode 4.
            if (mode != 4 && gameState.firePressed()) {
                if (mode == 1) {
                    if (gameState.tutorialPage++ < 33) {
                        gameState.requestRepaint(3);
                        break;
                    }
                }
                if (mode == 1) {
                    gameState.messageId = 167;
                    gameState.messageVisible = true;
                    gameState.messageTimer = -1;
                }
                showPendingMenu();
                gameState.SCREEN = 12;
                gameState.clearKeys();
                gameState.requestRepaint(3);
            }
            break;

        case 33:
            // Same as screen 22, but it returns to the options screen with page 1.
            if (gameState.confirmPressed()
                || gameState.firePressed()) {
                gameState.scrollOffset = 0;
                gameState.SCREEN = 7;
                int index = gameState.listTop + gameState.listCursor;
                loadDemoInfo(index);
                setLocale(demoNames[index]);
                launchDemo(index);
                gameState.page = 1;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            if (gameState.backPressed()) {
                gameState.page = 1;
                gameState.SCREEN = 7;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        // Left and right page through the text. Confirm or fire continues according to
        // actionState2.
        case 36:
            if (gameState.leftPressed()
                || gameState.key4Pressed()) {
                if (gameState.page > 0) {
                    gameState.page--;
                }
                gameState.requestRepaint(48);
            } else if (gameState.rightPressed()
                       || gameState.key6Pressed()) {
                if (gameState.page < gameState.lastPage) {
                    gameState.page++;
                }
                gameState.requestRepaint(48);
            }

            if (!gameState.confirmPressed()
                && !gameState.firePressed()) {
                break;
            }
            // The picture and caption index are cleared before any branch runs.
            cachedImage = null;
            backgroundId = -1;
            System.gc();
            // Flows 0 and 1 start play, or the tutorial at page 31. Flow 2 moves to the next mode
            // or the demo screen. Flows 3, 4 and 6 show message 170, 171 or 174. Flow 5 returns to
            // the loader, and flow 7 to the main menu.
            switch (actionState2) {
            case 0:
            case 1:
                fadeLevel = 0;
                if (gameState.tutorialEnabled) {
                    gameState.SCREEN = 29;
                    gameState.tutorialPage = 31;
                    break;
                }
                showPendingMenu();
                gameState.SCREEN = 12;
                gameState.messageId = 167;
                gameState.messageVisible = true;
                gameState.messageTimer = -1;
                break;
            case 2:
                if (demoFlag) {
                    gameState.SCREEN = 23;
                } else {
                    // Flow 2 raises mode itself, as the exit in paintFrame does.
                    mode++;
                    gameState.storeRecord((byte) 0, 1, 2);
                    respawning = true;
                    gameState.SCREEN = 11;
                }
                sounds.stop();
                gameState.clearKeys();
                gameState.requestRepaint(101);
                break;
            case 3:
                gameState.messageId = 170;
                gameState.messageVisible = true;
                gameState.messageTimer = -1;
                showPendingMenu();
                gameState.SCREEN = 12;
                break;
            case 4:
                gameState.messageId = 171;
                // fall through
            case 6:
                if (actionState2 == 6) {
                    gameState.messageId = 174;
                }
                gameState.messageVisible = true;
                gameState.messageTimer = -1;
                showPendingMenu();
                gameState.SCREEN = 12;
                gameState.introShown = false;
                roundCounter = 1;
                break;
            case 5:
                gameState.SCREEN = 11;
                break;
            case 7:
                gameState.SCREEN = 4;
                actionState2 = 0;
                break;
            default:
                break;
            }
            gameState.clearKeys();
            gameState.requestRepaint(555);
            break;

        case 37: // Shop item list
            // Focus 0 moves between categories 0 to 2, and focus 1 moves between items. The soft
            // keys switch to set 6 for owned items and set 2 for unowned ones.
            switch (gameState.shopFocus) {
            case 0:
                if (gameState.upPressed()
                    || gameState.key2Pressed()) {
                    if (gameState.shopCategory > 0) {
                        selectSoundIndex = 1;
                        arrowSprites[selectSoundIndex].setSequence(1);
                        gameState.shopCategory--;
                    }
                    gameState.shopItem = 0;
                    gameState.weaponSlotFree = false;
                    gameState.requestRepaint(555);
                } else if (gameState.downPressed()
                           || gameState.key8Pressed()
                           || scrollRequest == scrollDownCode) {
                    scrollRequest = 0;
                    if (gameState.shopCategory < 2) {
                        cancelSoundIndex = 1;
                        buttonSprites[cancelSoundIndex].setSequence(0);
                        gameState.shopCategory++;
                    }
                    gameState.shopItem = 0;
                    gameState.magicSlotFree = false;
                    gameState.requestRepaint(555);
                }
                break;
            case 1:
                if (gameState.upPressed()
                    || gameState.key2Pressed()) {
                    // Weapons start at item 1, so item 0 is never offered in the weapon list.
                    int first = gameState.shopCategory == 0 ? 1 : 0;
                    if (gameState.shopItem > first) {
                        selectSoundIndex = 1;
                        arrowSprites[selectSoundIndex].setSequence(1);
                        gameState.shopItem--;
                    }
                    // owned entries show other soft keys
                    if (gameState.shopCategory == 0) {
                        if (gameState.weapons[gameState.shopItem][0] != 0) {
                            gameState.setSoftKeys(6);
                        } else {
                            gameState.setSoftKeys(2);
                        }
                    } else if (gameState.shopCategory == 1) {
                        if (gameState.magic[gameState.shopItem][0] != 0) {
                            gameState.setSoftKeys(6);
                        } else {
                            gameState.setSoftKeys(2);
                        }
                    } else if (gameState.items[gameState.shopItem][0] != 0) {
                        gameState.setSoftKeys(6);
                    } else {
                        gameState.setSoftKeys(2);
                    }
                    gameState.requestRepaint(555);
                }
                if (gameState.downPressed()
                    || gameState.key8Pressed()) {
                    // Item counts: 5 weapons, 3 magic, 2 items.
                    int count = gameState.shopCategory == 0 ? 5 : gameState.shopCategory == 1 ? 3 : 2;
                    if (gameState.shopItem < count - 1) {
                        cancelSoundIndex = 1;
                        buttonSprites[cancelSoundIndex].setSequence(0);
                        gameState.shopItem++;
                    }
                    if (gameState.shopCategory == 0) {
                        if (gameState.weapons[gameState.shopItem][0] != 0) {
                            gameState.setSoftKeys(6);
                        } else {
                            gameState.setSoftKeys(2);
                        }
                    } else if (gameState.shopCategory == 1) {
                        if (gameState.magic[gameState.shopItem][0] != 0) {
                            gameState.setSoftKeys(6);
                        } else {
                            gameState.setSoftKeys(2);
                        }
                    } else if (gameState.items[gameState.shopItem][0] != 0) {
                        gameState.setSoftKeys(6);
                    } else {
                        gameState.setSoftKeys(2);
                    }
                    gameState.requestRepaint(555);
                }
                // Only unowned weapons and magic can be bought, while items can always be bought.
                // All purchases go through confirm screen 54.
                if ((gameState.firePressed() || gameState.confirmPressed())
                    && gameState.shopFocus == 1
                    && (gameState.shopCategory == 0 && gameState.weapons[gameState.shopItem][0] == 0
                        || gameState.shopCategory == 1 && gameState.magic[gameState.shopItem][0] == 0
                        || gameState.shopCategory == 2)) {
                    gameState.SCREEN = 54;
                    gameState.clearKeys();
                    gameState.requestRepaint(555);
                }
                break;
            default:
                break;
            }

            // Back Key: Exit Buy Menu
            if (gameState.backPressed()) {
                // Back returns to category list 39 with the cursor on this category.
                gameState.menuIndex = (byte)gameState.shopCategory;
                gameState.savedMenuIndex = gameState.menuIndex;
                gameState.SCREEN = 39;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 38: // Equipment screen
            {
                // Left stops at tab 1 when no weapon is owned, and right stops at tab 0 when no
                // magic is owned.
                if (gameState.leftPressed()) {
                    int first = gameState.weaponCount > 0 ? 0 : 1;
                    if (gameState.shopTab > first) {
                        gameState.shopTab--;
                    }
                    gameState.shopScroll = 0;
                    gameState.shopScrolls[0] = 0;
                    gameState.shopScrolls[1] = 0;
                    gameState.shopScrolls[2] = 0;
                    gameState.requestRepaint(2);
                }
                if (gameState.rightPressed()) {
                    int last = gameState.magicCount > 0 ? 1 : 0;
                    if (gameState.shopTab < last) {
                        gameState.shopTab++;
                    }
                    gameState.shopScroll = 0;
                    gameState.shopScrolls[0] = 0;
                    gameState.shopScrolls[1] = 0;
                    gameState.shopScrolls[2] = 0;
                    gameState.requestRepaint(2);
                }

                // Back works only while a weapon is equipped. It resumes play with the weapon
                // drawn and the fall action 8.
                if (gameState.backPressed()
                    && gameState.weaponEquipped) {
                    needsRefresh = false;
                    gameState.weaponSlotFree = true;
                    gameState.shopFocus = 0;
                    showPendingMenu();
                    gameState.SCREEN = 12;
                    glideTimer = 0;
                    weaponDrawn = true;
                    playAction((byte) 8, actionParam, 100);
                    gameState.clearKeys();
                    gameState.requestRepaint(555);
                }

                int i = 0;
                switch (gameState.shopTab) {
                case 0:
                    i = gameState.weaponCount;
                    break;
                case 1:
                    i = gameState.magicCount;
                    break;
                case 2:
                    i = gameState.boughtItemCount;
                    break;
                default:
                    break;
                }
                gameState.shopTabCount = i;

                // The toggle key equips or unequips the entry under shopScroll on the current tab.
                if (gameState.toggleKeyPressed()) {
                    System.out.println(" dfsdfs " + gameState.shopTab);
                    switch (gameState.shopTab) {
                    case 0: // Weapon Equip
                        {
                            System.out.println("intf.weaponScrollCounter " +
                                               gameState.shopScroll);
                            int weaponId = gameState.weaponIds[gameState.shopScroll];

                            // A weapon in state 1 is equipped only while the slot is free.
                            // Unequipping one in state 2 frees the slot and ends with
                            // equippedWeapon 0.
                            if (gameState.weapons[weaponId][0] == 1
                                && gameState.weaponSlotFree) {
                                gameState.weapons[weaponId][0] = 2;
                                gameState.weaponSlotFree = false;
                                gameState.equippedWeapon = weaponId;
                                break;
                            }
                            if (gameState.weapons[weaponId][0] == 2) {
                                System.out.println(" xxxxx  ");
                                gameState.weapons[weaponId][0] = 1;
                                gameState.weaponSlotFree = true;
                                gameState.equippedWeapon = gameState.lastWeapon;
                                gameState.equippedWeapon = 0;
                            }
                            break;
                        }

                    case 1: // Magic Equip
                        {
                            int magicId = gameState.magicIds[gameState.shopScroll];

                            // Equipping magic makes it activeMagic and adds it to equippedMagic.
                            // When no magic stays equipped, activeMagic becomes -1, which stops
                            // playAction from updating the overlays.
                            if (gameState.magic[magicId][0] == 1) {
                                gameState.equippedMagic[gameState.equippedMagicCount] = magicId;
                                if (gameState.equippedMagicCount < 3) {
                                    gameState.equippedMagicCount++;
                                }
                                gameState.magicSlotFree = false;
                                gameState.magic[magicId][0] = 2;
                                gameState.activeMagic = magicId;
                            } else if (gameState.magic[magicId][0] == 2) {
                                gameState.equippedMagic[gameState.equippedMagicCount] = -1;
                                gameState.equippedMagicCount--;
                                gameState.magicSlotFree = true;
                                gameState.magic[magicId][0] = 1;
                                gameState.activeMagic = gameState.lastMagic;
                            }
                            if (gameState.equippedMagicCount == 0) {
                                gameState.activeMagic = -1;
                            }
                            break;
                        }

                    case 2: // Item Equip
                        // Items only flip between state 1 and state 2.
                        if (gameState.items[gameState.shopScroll][0] == 1) {
                            gameState.items[gameState.shopScroll][0] = 2;
                            break;
                        }
                        if (gameState.items[gameState.shopScroll][0] == 2) {
                            gameState.items[gameState.shopScroll][0] = 1;
                        }
                        break;
                    default:
                        break;
                    }
                    gameState.requestRepaint(3);
                }

                // weaponEquipped is recomputed every frame from the owned weapon ids.
                gameState.weaponEquipped = false;
                for (int k = 0; k < gameState.weaponCount; k++) {
                    int weaponId = gameState.weaponIds[k];
                    if (gameState.weapons[weaponId][0] == 2) {
                        gameState.weaponEquipped = true;
                    }
                }
                break;
            }

        case 39: // Shop - item type
            // Shop category list, entries 0 to 2.
            if ((gameState.upPressed()
                 || gameState.key2Pressed()
                 || scrollRequest == scrollUpCode
                ) && busyState == 0) {
                scrollRequest = 0;
                gameState.menuIndex = (byte)prevIndex(2);
                if (gameState.menuIndex >= 0) {
                    busyState = 1;
                    hudSprites[busyState].setSequence(5);
                    selectSoundIndex = 1;
                    arrowSprites[selectSoundIndex].setSequence(1);
                }
                gameState.requestRepaint(5);
            }
            // Check for key down
            if ((gameState.downPressed()
                 || gameState.key8Pressed()
                 || scrollRequest == scrollDownCode
                ) && busyState == 0) {
                scrollRequest = 0;
                gameState.menuIndex = (byte)nextIndex(2);
                if (gameState.menuIndex <= 2) {
                    busyState = 2;
                    hudSprites[busyState].setSequence(6);
                    cancelSoundIndex = 1;
                    buttonSprites[cancelSoundIndex].setSequence(0);
                }
                gameState.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !hudSprites[busyState].advance(animTick)) {
                busyState = 0;
                hudSprites[busyState].setSequence(4);
            }

            // Back returns to the pause menu at entry 2 when the shop was opened there. From the
            // main menu it returns with the cursor on the shop entry, 7 or 6.
            if (gameState.backPressed()) {
                gameState.menuIndex = gameState.savedMenuIndex;
                if (gameState.canContinue) {
                    gameState.menuIndex = 7;
                } else {
                    gameState.menuIndex = 6;
                }
                if (gameState.shopFromPause) {
                    gameState.SCREEN = 14;
                    if (languageCount > 1) {
                        gameState.menuIndex = 2;
                    } else {
                        gameState.menuIndex = 2;
                    }
                } else if (gameState.shopFromMenu) {
                    gameState.SCREEN = 4;
                }
                gameState.clearKeys();
                gameState.requestRepaint(6);
            }

            // Confirm opens list 37 for the chosen category with focus on the items.
            if (gameState.confirmPressed()
                || gameState.firePressed()) {
                gameState.savedMenuIndex = gameState.menuIndex;
                gameState.SCREEN = 37;
                gameState.shopCategory = gameState.menuIndex;
                gameState.shopFocus = 1;
                gameState.clearKeys();
                gameState.requestRepaint(6);
            }
            break;

        case 40:
            gameState.updateAbout();
            break;

        case 41:
            // Confirm returns to whichever menu opened the shop and clears both source flags.
            if (gameState.confirmPressed()) {
                gameState.menuIndex = gameState.savedMenuIndex;

                if (gameState.shopFromPause) {
                    gameState.SCREEN = 14;
                } else if (gameState.shopFromMenu) {
                    gameState.SCREEN = 4;
                }

                gameState.shopFromPause = false;
                gameState.shopFromMenu = false;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 42: // Pay to start
            // Paying to start takes 50 from money and goes to the loader. With less, it opens
            // credit packs 53. The state is stored before and after.
            if (gameState.confirmPressed()) {
                gameState.storeRecord((byte) 1, 3, 7);
                if (money >= 50) {
                    money -= 50;
                    gameState.SCREEN = 11;
                    gameState.payToPlay = false;
                } else {
                    gameState.SCREEN = 53;
                }
                gameState.storeRecord((byte) 0, 1, 7);
                gameState.clearKeys();
                gameState.requestRepaint(555);
            } else if (gameState.backPressed()) {
                gameState.SCREEN = 4;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 43: // Start the billing session
            // Polls the billing session while a registration id exists. Parse and billing errors
            // are ignored.
            try {
                if (BillingManager.registrationSessionId != null) {
                    shop.updateBilling(Integer.parseInt(BillingManager.registrationSessionId));
                }
            } catch (Exception e) {
            }
            break;

        case 44:
            // Input types 2, 3 and 4 page the message. Type 6 is a list of itemCount rows, showing
            // visibleCount at a time.
            switch (shop.inputType) {
            case 2:
                if (gameState.leftPressed()
                    || gameState.key4Pressed()) {
                    if (gameState.page > 0) {
                        gameState.page--;
                    }
                    gameState.requestRepaint(48);
                } else if (gameState.rightPressed()
                           || gameState.key6Pressed()) {
                    if (gameState.page < gameState.lastPage) {
                        gameState.page++;
                    }
                    gameState.requestRepaint(48);
                }
                break;

            case 3:
                if (gameState.leftPressed()
                    || gameState.key4Pressed()) {
                    if (gameState.page > 0) {
                        gameState.page--;
                    }
                    gameState.requestRepaint(48);
                } else if (gameState.rightPressed()
                           || gameState.key6Pressed()) {
                    if (gameState.page < gameState.lastPage) {
                        gameState.page++;
                    }
                    gameState.requestRepaint(48);
                }
                break;

            case 4:
                if (gameState.leftPressed()
                    || gameState.key4Pressed()) {
                    if (gameState.page > 0) {
                        gameState.page--;
                    }
                    gameState.requestRepaint(48);
                } else if (gameState.rightPressed()
                           || gameState.key6Pressed()) {
                    if (gameState.page < gameState.lastPage) {
                        gameState.page++;
                    }
                    gameState.requestRepaint(48);
                }
                break;

            case 6: // list selection
                if (gameState.leftPressed()
                    || gameState.key4Pressed()) {
                    // Left from 0 wraps to itemCount - 1 = 4. With 5 rows and 3 visible, that
                    // shows the end at scrollOffset 2.
                    listIndex = prevListIndex(itemCount-1);
                    if (itemCount > visibleCount) {
                        if (listIndex > visibleCount) {
                            gameState.scrollOffset = itemCount -
                                visibleCount;
                        } else {
                            if (gameState.scrollOffset > 0) {
                                gameState.scrollOffset--;
                            }
                        }
                    }

                    gameState.requestRepaint(450);

                } else if (gameState.rightPressed()
                           || gameState.key6Pressed()) {
                    // Scroll Next
                    listIndex = nextListIndex(itemCount-1);
                    if (itemCount > visibleCount) {
                        if (listIndex >= visibleCount
                            && gameState.scrollOffset < itemCount - visibleCount) {
                            gameState.scrollOffset++;
                        } else if (listIndex == 0) {
                            gameState.scrollOffset = 0;
                        }
                    }
                    gameState.requestRepaint(460);
                }

                if (itemCount < visibleCount + 1) {
                    gameState.scrollOffset = 0;
                }
                break;

            default:
                break;
            }

            // Confirm requests a license and submits option 0 for the registration session, then
            // waits on screen 45.
            if (gameState.confirmPressed()) {
                shop.requestLicense();
                gameState.SCREEN = 45;
                BillingSession.submitOption(Integer.parseInt(BillingManager.registrationSessionId), 0, null);
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 45: // wait while the options are parsed
            // Waits until the license session's option type is 7, then copies the options into
            // itemRows. itemRows has 6 rows, so more options throw.
            if (BillingManager.licenseSessionId != null
                && BillingSession.getOptionType(Integer.parseInt(BillingManager.licenseSessionId)) == 7) {
                itemList = shop.getLicenseOptions(Integer.parseInt(BillingManager.licenseSessionId));
                for (int i = 0; i < itemList.size(); i++) {
                    itemRows[i] = (String[])itemList.elementAt(i);
                }
                gameState.SCREEN = 48;
            }
            break;

        case 46:
            // Polls the purchase each tick. purchaseSessionId must be set and numeric here.
            shop.updateBilling(Integer.parseInt(BillingManager.purchaseSessionId));
            break;

        case 47:
            if (gameState.confirmPressed()) {
                gameState.SCREEN = 4;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 48: // Select product to buy
            // packIndex stays between 0 and 3. Confirm requests the purchase of
            // itemRows[packIndex][0] and waits on screen 46.
            if (gameState.leftPressed()) {
                if (gameState.packIndex > 0) {
                    gameState.packIndex--;
                }
                gameState.requestRepaint(555);
            } else if (gameState.rightPressed()) {
                if (gameState.packIndex < 3) {
                    gameState.packIndex++;
                }
                gameState.requestRepaint(555);
            }
            if (gameState.confirmPressed()) {
                gameState.SCREEN = 46;
                shop.requestPurchase(itemRows[gameState.packIndex][0]);
                gameState.requestRepaint(555);
            }
            break;

        case 53:
            // Credit pack choice, 0 to 3. Back returns to the screen that sent the player here:
            // the main menu after lowFunds, the pause menu at entry 3, the main menu at entry 8 or
            // 7, or the main menu at 6 for pay-to-play.
            if (gameState.leftPressed()) {
                if (gameState.packIndex > 0) {
                    gameState.packIndex--;
                }
                gameState.requestRepaint(555);
            } else if (gameState.rightPressed()) {
                if (gameState.packIndex < 3) {
                    gameState.packIndex++;
                }
                gameState.requestRepaint(555);
            } else if (gameState.confirmPressed()
                       || gameState.firePressed()) {
                gameState.SCREEN = 55;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            } else if (gameState.backPressed()) {
                if (lowFunds) {
                    lowFunds = false;
                    gameState.SCREEN = 4;
                } else if (gameState.shopFromPause) {
                    gameState.SCREEN = 14;
                    gameState.menuIndex = 3;
                } else if (gameState.shopFromMenu) {
                    gameState.SCREEN = 4;
                    if (gameState.canContinue) {
                        gameState.menuIndex = 8;
                    } else {
                        gameState.menuIndex = 7;
                    }
                } else if (gameState.payToPlay) {
                    gameState.SCREEN = 4;
                    gameState.menuIndex = 6;
                }
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 54: // Confirm purchase
            if (gameState.confirmPressed()) {
                // When the price is above the balance, the player is sent to the credit packs with
                // buyAfterTopUp, so screen 55 returns to this list after a top-up.
                if (gameState.itemPrice > money) {
                    // not enough credits
                    gameState.SCREEN = 53;
                    gameState.buyAfterTopUp = true;
                    gameState.savedCategory = gameState.shopCategory;
                    gameState.weaponSlotFree = true;
                    gameState.magicSlotFree = true;
                } else {
                    // weaponIds[0] is set to 0 and the new id appended. The bought weapon gets
                    // state 2 and every other owned one state 1.
                    if (gameState.shopCategory == 0) {
                        gameState.weaponIds[0] = 0;
                        gameState.weaponIds[gameState.weaponCount] = gameState.shopItem;
                        gameState.equippedWeapon = gameState.shopItem;
                        gameState.lastWeapon = gameState.equippedWeapon;

                        gameState.weaponCount++;

                        weaponDrawn = true;

                        gameState.weapons[gameState.shopItem][0] = 2;
                        for (int i = 0; i < gameState.weaponCount; i++) {
                            if (gameState.shopItem !=
                                gameState.weaponIds[i]) {

                                gameState.weapons[gameState.weaponIds[i]][0] = 1;
                            }
                            gameState.weaponSlotFree = false;
                        }
                        weaponDrawn = true;

                        // Bought during play while in action 19: the player steps back 16 pixels
                        // (4096 >> 8) and stands again.
                        if (!gameState.shopFromMenu) {
                            if (actionState == 19) {
                                posX -= 4096;
                                glideTimer = 0;
                            }
                            playAction((byte) 0, actionParam, 83);
                        }

                    } else if (gameState.shopCategory == 1) {
                        gameState.magicIds[gameState.magicCount] = gameState.shopItem;
                        gameState.activeMagic = gameState.shopItem;
                        gameState.lastMagic = gameState.activeMagic;
                        gameState.magicCount++;
                        gameState.magic[gameState.shopItem][0] = 1;

                        int magicId = gameState.magicIds[gameState.magicCount - 1];

                        gameState.equippedMagic[gameState.equippedMagicCount] = magicId;
                        if (gameState.equippedMagicCount < 3) {
                            gameState.equippedMagicCount++;
                        }

                        weaponDrawn = true;

                        if (!gameState.shopFromMenu) {
                            if (actionState == 19) {
                                posX -= 4096;
                                glideTimer = 0;
                            }
                            playAction((byte) 0, actionParam, 184);
                        }
                        gameState.magic[gameState.shopItem][0] = 2;

                    } else if (gameState.shopCategory == 2) {
                        // Item 0 refills health to the cap. Item 1 turns on hardMode with 150
                        // health.
                        gameState.boughtItemCount++;
                        gameState.items[gameState.shopItem][0] = 0;
                        if (gameState.shopItem == 0) {
                            if (hardMode) {
                                playerHealth = 150;
                            } else {
                                playerHealth = 100;
                            }
                        }
                        if (gameState.shopItem == 1) {
                            hardMode = true;
                            playerHealth = 150;
                        }
                    }

                    // The price is charged after the category work, and the state is saved with
                    // storeRecord(0, 1, 7).
                    money -= gameState.itemPrice;
                    gameState.purchased = true;
                    gameState.storeRecord((byte) 0, 1, 7);
                    if (gameState.shopFromMenu) {
                        if (gameState.canContinue) {
                            gameState.menuIndex = 7;
                        } else {
                            gameState.menuIndex = 6;
                        }
                        gameState.SCREEN = 4;
                    } else {
                        showPendingMenu();
                        gameState.SCREEN = 12;
                        weaponDrawn = true;
                        if (actionState == 19) {
                            posX -= 4096;
                            glideTimer = 0;
                        }
                        playAction((byte) 0, actionParam, 85);
                    }
                }
                gameState.clearKeys();
                gameState.requestRepaint(555);

            } else if (gameState.backPressed()) {
                gameState.SCREEN = 37;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 55:
            // Confirm
            if (gameState.confirmPressed()) {
                // Adds volumeSteps[packIndex] to money, then routes the player. lowFunds retries
                // through resetStrings, buyAfterTopUp goes back to the list, an in-game
                // pay-to-play pays 50 and loads, and other purchases resume play or show purchase
                // complete 41.
                gameState.SCREEN = 55;
                gameState.packAmount = LookupTables.volumeSteps[gameState.packIndex];

                gameState.storeRecord((byte) 1, 3, 7);
                money += gameState.packAmount;
                gameState.storeRecord((byte) 0, 1, 7);

                if (lowFunds) {
                    lowFunds = false;
                    resetStrings();
                } else if (gameState.buyAfterTopUp) {
                    gameState.buyAfterTopUp = false;
                    gameState.shopCategory = gameState.savedCategory;
                    gameState.SCREEN = 37;
                } else if (!gameState.shopFromPause
                           && !gameState.shopFromMenu) {
                    if (gameState.payToPlay) {
                        money -= 50;
                        gameState.storeRecord((byte) 0, 3, 7);
                        gameState.SCREEN = 11;
                        gameState.payToPlay = false;
                    } else {
                        showPendingMenu();
                        gameState.SCREEN = 12;
                        weaponDrawn = true;
                        playAction((byte) 0, actionParam, 100);
                    }
                } else {
                    gameState.SCREEN = 41;
                }
                gameState.shopScroll = 0;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            } else if (gameState.backPressed()) {
                gameState.SCREEN = 53;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 56:
            // Retrying after a connection error starts a new billing manager on screen 43. Back
            // returns to the main menu.
            if (gameState.confirmPressed()) {
                gameState.SCREEN = 43;
                shop = null;
                shop = new BillingManager(midlet, this);
                gameState.clearKeys();
                gameState.requestRepaint(555);
            } else if (gameState.backPressed()) {
                gameState.SCREEN = 4;
                gameState.clearKeys();
                gameState.requestRepaint(555);
            }
            break;

        case 201:
            BillingSession.getOptionType(Integer.parseInt(BillingManager.purchaseSessionId));
            break;

        default:
            break;
        }
    }

	/**
	 * Retry after game over. With billing it charges 50. It resets to action 0, refills health and
	 * reloads through screen 11 without respawning, so the loader goes straight back to play.
	 * lastMenuId keeps the screen the retry came from.
	 */
	public void resetStrings() {
		if (billingEnabled) {
			gameState.storeRecord((byte) 1,3,7);
			money = money - 50;
		}
		gameState.storeRecord((byte) 0,3,7);
		actionState = 0;
		playAction((byte) 0, actionParam, 102);

		if(hardMode==true)
			playerHealth=150;
		else
			playerHealth=100;

		sounds.stop();
		respawning = false;
		lastMenuId = gameState.SCREEN;
		gameState.SCREEN = 11;

		gameState.payToPlay = false;
		gameState.storeRecord((byte) 0,1,7);
		resetPosition();

		gameState.clearKeys();

		gameState.requestRepaint(7);
	}

	/**
	 * Runs from render while prevScreen is -1. Calls 0 to 2 only paint black. Call 3 builds
	 * gameState and world, the menu art and billing flag, reads the record stores, runs
	 * prepareGame and opens screen 1.
	 */
	public void loadResources() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 640, 360);
		int step = loadCounter;
		loadCounter = step + 1;
		// resources are loaded on the fourth call
		if (step == 3) {
			keyMap = new byte[]{1, 6, 2, 5, 18, 24, 20, 22, 8, 23, 25, 17, 10, 3, 16, 19};
			language = "en";
			gameState = new GameState(this);
			world = new EnemyManager(this);
			gameState.clearKeys();
			setMinFrameSetting(40);
			setMaxFrameSetting(40);
			gameState.menuFrames = ResourceLoader.loadFrames(1025);
			gameState.menuFrameSet = ResourceLoader.getInfo(1024);
			gameState.menuFrameSet.setFrames(gameState.menuFrames);
			gameState.menuSprites = new AnimatedSprite[2];
			for (int i = 0; i < 2; i++) {
				gameState.menuSprites[i] = new AnimatedSprite();
				gameState.menuSprites[i].setSheet(gameState.menuFrameSet);
			}
			gameState.menuSprites[0].setSequence(0);
			gameState.menuSprites[1].setSequence(1);
			introImage = ResourceLoader.getImage(63490);
			frames = ResourceLoader.loadFrames(5121);
			frameSet = ResourceLoader.getInfo(5120);
			frameSet.setFrames(frames);
			effects = ResourceLoader.loadFrames(2048);
			gameState.logoImage = ResourceLoader.getImage(63488);
			gameState.panelImage = ResourceLoader.getImage(29699);
			// If InAppBilling is missing, equals throws on null, the exception is caught, and
			// billingEnabled stays false.
			try {
				billingProperty = super.midlet.getAppProperty("InAppBilling");
				if (billingProperty.equals("Yes")) {
					billingEnabled = true;
				} else {
					billingEnabled = false;
				}
			} catch (Exception ex) {}
			gameState.storeRecord((byte) 1, 0, 6);
			gameState.storeRecord((byte) 1, 4);
			gameState.prepareLevel();
			// prepareGame calls sounds.init, and only setState(0) creates sounds, so that state
			// must come first.
			prepareGame();
			gameState.SCREEN = 1;
			// prevScreen stops being -1 here, so render stops calling this method.
			prevScreen = gameState.SCREEN;
			hudSprites = new AnimatedSprite[4];
			for (int i = 0; i < 4; i++) {
				hudSprites[i] = new AnimatedSprite();
				hudSprites[i].setSheet(frameSet);
			}
			arrowSprites = new AnimatedSprite[2];
			for (int i = 0; i < 2; i++) {
				arrowSprites[i] = new AnimatedSprite();
				arrowSprites[i].setSheet(frameSet);
			}
			cursorSprites = new AnimatedSprite[1];
			cursorSprites[0] = new AnimatedSprite();
			cursorSprites[0].setSheet(frameSet);
			cursorSprites[0].setSequence(7);
			arrowSprites[0].setSheet(frameSet);
			arrowSprites[0].setSequence(3);
			buttonSprites = new AnimatedSprite[2];
			for (int i = 0; i < 2; i++) {
				buttonSprites[i] = new AnimatedSprite();
				buttonSprites[i].setSheet(frameSet);
			}
			buttonSprites[0].setSheet(frameSet);
			buttonSprites[0].setSequence(2);
			gameState.clearKeys();
			gameState.storeRecord((byte) 1, 1, 6);
		}
	}

	/**
	 * Faces right and sets the screen offsets straight to the table targets, so the easing starts
	 * already settled.
	 */
	public void resetPosition() {
		facing = 1;
		moveSpeed = LayoutTables.moveTable[facing][4];
		moveAccel = LayoutTables.moveTable[facing][5];
		currentX = moveSpeed;
		currentY = moveAccel;
	}

	/**
	 * Gameplay tick. Reads a command, clamps x to the world, runs the handler for actionState,
	 * applies the mode 4 floor and the movement targets, then eases the camera. hitLeft, hitMid
	 * and hitUp come from the previous frame's paintPlayer.
	 */
	public void updatePlayer() {
		if (!paused) {
			gameState.requestRepaint(101);
		}
		command = -1;
		command = readInput();
		// The command is dropped while the exit or intro timers run, and while mode 4 shows
		// message 174.
		if (world.exitTimer > 0 || world.bossIntroTimer > 0 || (mode==4
				&& gameState.messageId == 174 && gameState.messageVisible )
				)	{
			command = -1;

		}
		if (posX < 0) {
			posX = 0;
		}
		// Keeps posX + 41 pixels within worldWidth: with worldWidth 400, posX is capped at pixel
		// 359.
		if (((posX) >> 8) + 41 > worldWidth) {
			// The right clamp uses 41 pixels, the same width the collision probes reach ahead.
			posX = (worldWidth - 41) << 8;
		}
		switch (actionState) {
		// Standing. Commands start a walk or turn (0, 1), crouch (2), jump (3) or attack (4). With
		// no command, the player falls when no supporting tile is under the probe.
		case 0:
			if (command != -1) {
				switch (command) {
				case 0:
				case 1:
					// On ground, solid or block tiles, y snaps to the 16-pixel row above, so 37
					// pixels becomes 32.
					if (((hitLeft >= groundMin && hitLeft <= groundMax) || (hitLeft >= solidMin && hitLeft <= solidMax))|| ((hitLeft) == blockTile)) {
						posY -= (((posY) >> 8) % 16) << 8;
					}
					if ((((hitLeft  >= groundMin && hitLeft  <= groundMax) || (hitLeft  >= solidMin && hitLeft  <= solidMax)|| hitLeft == blockTile ||(hitLeft  == slopeUpTile)|| (hitLeft  == slopeDownTile ))
					|| (hitLeft  >= slideMin && hitLeft  <= slideMax)
					|| (hitLeft  >= rampMin && hitLeft  <= rampMax)
					|| (bossId == 0 ))
					&& (!(hitLeft  >= wallMin && hitLeft  <= wallMax))
					&& (!((hitMid) >= wallMin && (hitMid) <= wallMax)))
					{
						// The first slide tile starts slide action 21 when no boss state is set,
						// first stepping 8 pixels left if x sits 8 pixels into its tile.
						if (hitLeft  == slideMin&&bossId==-1) {
							if ((posX >> 8) % 16 == 8) {
								posX -= 2048;
							}
							playAction((byte) 21, (byte) 1, 101);

						} else {
							// Armed, a direction change first turns the player with action 0
							// instead of walking.
							if(weaponDrawn == true && command != actionParam){
								playAction((byte) 0, command, 1);

								actionParam = command;

							}else{
								playAction((byte) 1, command, 1);
							}
						}
					} else if (hitLeft >= slideMin  && hitLeft <= slideMax&&bossId==-1) {
						playAction((byte) 21, (byte) 1, 101);
					}
					break;
				case 2:
					if ((hitLeft >= slideMin  && hitLeft <= slideMax)&&bossId!=0)
					{
						playAction((byte) 21, (byte) 1, 101);

					} else {
						playAction((byte) 2, actionParam, 5);
					}
					break;
				case 3:
					fallTimer = 0;
					if (hitLeft >= slideMin  && hitLeft <= slideMax&&bossId!=0) {
						playAction((byte) 21, (byte) 1, 101);

					}
					else if (hitLeft == blockTile  && ((hitMid) < groundMin || (hitMid) > groundMax) && actionParam == 1) {
						playAction((byte) 19, (byte) 1, 15);

					}
					else if (hitLeft >= slideMin  && hitLeft <= slideMax&&bossId!=0) {
						break;
					}
					else {
						playAction((byte) 3, actionParam, 7);

					}
					break;
				case 4:
					// Attacking while unarmed plays action 27, whose handler sets weaponDrawn, so
					// the next attack strikes.
					if(weaponDrawn == false){
						playAction((byte) 27, actionParam, 88);
					}else if(weaponDrawn == true){
						playAction((byte) 4, actionParam, 89);
					}
					break;
				default:
					break;
				}

				attackFrame = 0;
				// facing takes the raw command, 0 to 4.
				facing = command;
				break;
			}
			if (((hitLeft >= groundMin && hitLeft <= groundMax) || (hitLeft >= solidMin && hitLeft <= solidMax) || hitLeft == blockTile
					|| hitLeft == slopeUpTile || hitLeft == slopeDownTile
					|| (hitLeft >= slideMin && hitLeft <= slideMax)
					|| (hitLeft >= rampMin && hitLeft <= rampMax)
					|| bossId == 0
					|| (hitLeft >= wallMin && hitLeft <= wallMax)
					|| (hitMid >= wallMin && hitMid <= wallMax))) {
				if (hitLeft >= slideMin && hitLeft <= slideMax && bossId == -1) {
					playAction((byte) 21, (byte) 1, 101);
				}
				break;
			}
			// nothing underfoot: step forward and start falling
			posX += (LayoutTables.moveTable[actionParam][0] * 2) << 8;
			playAction((byte) 8, actionParam, 206);
			break;
		// Walking. A command change plays action 0, but the rest of this tick's step still runs.
		case 1:
			if (command != actionParam) {
				playAction((byte) 0, actionParam, 207);

			}
			// A wall at the middle probe with a slide or ramp tile above: the player climbs 8
			// pixels forward and 8 pixels up.
			if (hitMid >= wallMin && hitMid <= wallMax && (hitUp  >= slideMin && hitUp  <= slideMax || (hitUp  >= rampMin && hitUp  <= rampMax))) {
				posX += (((actionParam * 2) - 1) * 8) << 8;
				posY -= 2048;
				break;
			}

			if (((((hitLeft >= groundMin && hitLeft  <= groundMax) || hitLeft  == slopeUpTile || (hitLeft  == slopeDownTile)

					|| (hitLeft  >= solidMin&& hitLeft  <= solidMax) || hitLeft  == blockTile)

			|| (hitLeft  >= slideMin && hitLeft  <= slideMax)
			|| (hitLeft  >= rampMin && hitLeft  <= rampMax))
			&& (!(hitLeft  >= wallMin && hitLeft  <= wallMax))
			&& (!((hitMid) >= wallMin && (hitMid) <= wallMax)))
			|| (bossId == 0 ))

					{

				// On slide tiles x and y move 8 pixels with the same sign, down when facing right,
				// and facing right also starts sliding. On ramps y moves the opposite way. On
				// plain ground x moves moveTable[dir][0] pixels, and slope tiles add that much up
				// or down.
				if (hitLeft  >= slideMin && hitLeft  <= slideMax&&bossId == -1) {

					posX += (((actionParam * 2) - 1) * 8) << 8;
					posY += (((actionParam * 2) - 1) * 8) << 8;
					if (actionParam == 1) {
						playAction((byte) 21, actionParam, 101);
					}
				} else {
					if (hitLeft  >= rampMin && hitLeft  <= rampMax&&bossId == -1)
					{

						posX += (((actionParam * 2) - 1) * 8) << 8;
						posY -= ((actionParam * 2) - 1) * 8<< 8;

					}
					else {
						posX += LayoutTables.moveTable[actionParam][0]<< 8;
						if (hitLeft  == slopeDownTile) {
							posY += LayoutTables.moveTable[actionParam][0]<< 8;
						} else if (hitLeft  == slopeUpTile) {
							posY -= LayoutTables.moveTable[actionParam][0]<< 8;
						}
						if (bossId == -1) {
							// snap to the 16 pixel tile grid
							posY -= (((posY) >> 8) % 16) << 8;
						}
					}


				}
					}
				else {
					// Walking off an edge with no wall, slide or ramp ahead: the player jumps 32
					// pixels forward and starts falling.
					if ((!((hitLeft >= wallMin && hitLeft  <= wallMax) || (hitMid >= wallMin && hitMid <= wallMax)))&&!((hitLeft  >= slideMin && hitLeft  <= slideMax))&&!(hitLeft  >= rampMin && hitLeft  <= rampMax))
					{
					posX += (((actionParam * 2) - 1) * 32) << 8;
					playAction((byte) 8, actionParam, 208);
					}
				}

			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > worldWidth) {
				posX = (worldWidth - 41) << 8;
			}
			if (command == -1) {
				playAction((byte) 0, actionParam, 209);
			}
			break;
		// Crouch lasts only while the command stays 2.
		case 2:
			if (command != 2) {
				playAction((byte) 0, actionParam, 11);
			}
			break;

		// Jumps (3, 22). After frame 3, left and right nudge the player 8 pixels unless a wall or
		// ground tile is probed, an entity pushes, or mode 3 probes boundC.
		case 3:
		case 22:

			if (actors[1][0].getFrameIndex() > 3

								&& (!((hitMid) >= wallMin && (hitMid) <= wallMax))
								&&(!((hitMid) >= groundMin && (hitMid) <= groundMax))
					    		&&(!((hitLeft) >= wallMin && (hitLeft) <= wallMax))
								&&(!((hitLeft) >= groundMin && (hitLeft) <= groundMax))
								&& (!((hitMid) >= wallMin && (hitMid) <= wallMax))
								&& !world.pushedByEntity
								&&!(mode==3&&hitLeft==boundC)
					) {

				if(command==0||(command==6&&actionState==22))
				{
					jumpTimer = -1;
					posX -= 2048;

				}else if(command==1||(command==7&&actionState==22))
				{
					jumpTimer = -1;
					posX += 2048;

				}
			}
			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > worldWidth) {
				posX = (worldWidth - 41) << 8;
			}

			if (actors[1][0].getFrameIndex() > 3) {
				// groundOffset is minus the bottom of the current image frame. A frame at y -60
				// with height 40 gives 20, so the feet are 20 pixels above posY.
				groundOffset = -(actors[1][0].getImageFrame().getHeight(0) + actors[1][0].getImageFrame().getY(0));
			}
			if (actors[1][0].getFrameIndex() > 10) {
				int frame = actors[1][0].getFrameIndex();
				int nextOffset = 0;
				// The next frame's offset is read once per frame by loading it and then restoring
				// the current frame, on the player and on each equipped overlay.
				if (frame != lastAction) {
					// peek at the next frame's offset, then restore the current one
					actors[1][0].loadFrame(frame + 1);
					if (gameState.activeMagic >= 0) {
						for (int i2 = 0; i2 < gameState.magicCount; i2++) {
							if (gameState.magic[gameState.magicIds[i2]][0] == 2) {
								int x = gameState.magicIds[i2];
								shadows[x][0].loadFrame(frame + 1);
							}
						}
					}
					nextOffset = -(actors[1][0].getImageFrame().getHeight(0) + actors[1][0].getImageFrame().getY(0));
					actors[1][0].loadFrame(frame);
					if (gameState.activeMagic >= 0) {
						for (int i2 = 0; i2 < gameState.magicCount; i2++) {
							if (gameState.magic[gameState.magicIds[i2]][0] == 2) {
								int x = gameState.magicIds[i2];
								shadows[x][0].loadFrame(frame);
							}
						}
					}

					lastAction = frame;
				}
				// Scans from the current offset down to the next frame's offset in 8-pixel steps.
				// The first supporting tile lands the player: y moves by that offset and snaps to
				// the grid, and action 8 takes over for this tick.
				if (nextOffset != 0) {

					for (int offset = groundOffset; offset >= nextOffset; offset -= 8) {
						int tile = tileAt((posX >> 8) + LayoutTables.probeOffsets[actionParam][0], (posY >> 8) - offset);
						if (((tile >= groundMin && tile <= groundMax) || tile >= solidMin && tile <= solidMax) || (tile == blockTile) || (tile >= slideMin && tile <= slideMax)  || (tile >= rampMin && tile <= rampMax) || (bossId == 0
								)) {
							posY -= offset << 8;
							posY -= ((posY >> 8) % 16) << 8;
							groundOffset = 0;
							currentX = (short) ((posX >> 8) - camX);
							currentY = (short) ((posY >> 8) - camY);
							playAction((byte) 8, actionParam, 0);

							return;
						}
					}

				}

				// This is an exact match on 900; if getSequenceTime steps past that value, the action
				// does not change here.
				if (actors[1][0].getSequenceTime() == 900 ) {
					playAction((byte) 8, actionParam, 0);

				}
			}
			// mid-air direction change while jumping
			if ((actionState == 3
					)
					&& command != -1 && command != actionParam && command < 2 && groundOffset > 0
					&& facing != 6 && facing != 7 && 0 < 2) {
				if (command < 2)
					actionParam = command;
				else
					actionParam = (byte) (command - 6);

					int frame = actors[1][0].getFrameIndex();

					playAction((byte) 3, actionParam, 17);


					if (gameState.activeMagic >= 0) {
						for (int i2 = 0; i2 < gameState.magicCount; i2++) {
							if (gameState.magic[gameState.magicIds[i2]][0] == 2) {
								int j = gameState.magicIds[i2];

								shadows[j][0].loadFrame(frame + 1);
							}
						}
					}

					actors[1][0].loadFrame(frame + 1);
			}
			break;

		// The attack returns to standing once its sequence time reaches 640, for equip levels -1
		// to 4.
		case 4:
			if (gameState.equippedWeapon >= -1 && gameState.equippedWeapon <= 4) {
				if (actors[1][0].getSequenceTime() >= 640) {
					playAction((byte) 0, actionParam, 12);
				}
			}

			gameState.requestRepaint(7);
			break;

		case 6:
			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > worldWidth) {
				posX = (worldWidth - 41) << 8;
			}
			if (actors[1][0].getSequenceTime() >= 600) {
				playAction((byte) 0, actionParam, 11);

			}
			break;
		// Death: stops sound, plays sound 15 and opens game over 26 once the sequence time reaches
		// 1700.
		case 7:
			roundEnded=false;

			bossId = -1;
			if (actors[1][0].getSequenceTime() >= 1700) {
				sounds.stop();
				sounds.playSound(15);
				gameState.SCREEN=26;
				gameState.clearKeys();
				gameState.requestRepaint(7);
			}
			break;

		case 8:
			// The ground is probed again here because the player moves every falling tick.
			hitLeft = tileAt((posX >> 8) + LayoutTables.probeOffsets[actionParam][0], (posY >> 8) - groundOffset);
			if ((hitLeft == slopeDownTile || hitLeft  == slopeUpTile) || ((hitLeft  >= groundMin && hitLeft  <= groundMax) || (hitLeft  >= solidMin && hitLeft  <= solidMax) || hitLeft  == blockTile || (hitLeft  >= slideMin && hitLeft  <= slideMax)||(bossId == 0)|| (hitLeft  >= rampMin && hitLeft  <= rampMax)))
			{
				// landed
				System.out.println("is here 0000");
				// Landing removes the remaining offset, so posY is at the feet again.
				if (groundOffset != 0) {
					posY -= (groundOffset) << 8;
				}
				groundOffset = 0;

					// On landing, slideMin (and slideMin + 1 in mode 3) pushes the player back
					// 8 pixels. A tile from rampMin to rampMin + landingPushSpan pushes forward 8 pixels.
					if (hitLeft  == slideMin||(mode==3 && hitLeft  == (slideMin+1))) {
					posX -= 2048;
				}
					if (hitLeft  >= rampMin && hitLeft  <= (rampMin+landingPushSpan)) {
						posX += 2048;
					}
				playAction((byte) 0, actionParam, 181);

			}
			else if (groundOffset <= 0) {
				// With no floor and no offset, the player falls 8 pixels a tick and idleCount
				// rises. After 31 ticks, 248 pixels, roundEnded is set, and the next tick starts
				// death action 7 with health 0.
				idleCount++;
				posY += 2048;

			}
			if (groundOffset > 0) {
				groundOffset -= 8;
			}
			int row;
			// Checks ten 16-pixel rows, 160 pixels, below the probe. A block tile there pushes the
			// player 8 pixels left.
			for (row = 0; row < 10; row++) {
				if (tileAt((posX >> 8) + LayoutTables.probeOffsets[actionParam][0], (posY >> 8) - groundOffset + row * 16) == blockTile
				){
					posX -= 2048;
					break;
				}
			}

			if(roundEnded == true ){

				playerHealth = 0;
				roundEnded = false;

				playAction((byte) 7, actionParam, 19);

				System.out.println("is here 2222");
				groundOffset = 0;
			}

			// falling for too long ends the round
			if(idleCount > 30){
			roundEnded = true;
			}

			break;

		// Action 9 returns to standing once its sequence time reaches 100.
		case 9:
			if (posX < 0) {
				posX = 0;
			}
			if (((posX) >> 8) + 41 > worldWidth) {
				posX = (worldWidth - 41) << 8;
			}
			if (actors[1][0].getSequenceTime() >= 100) {
				playAction((byte) 0, actionParam, 14);
			}


			break;
		// The lift draws along an arc: the screen y adds frame * (9 - frame), which peaks at 20
		// for frames 4 and 5. At exactly 900 the player is set down 32 pixels ahead, snapped to
		// the grid, and action 27 draws the weapon.
		case 15:
			currentX = (short) ((posX >> 8) - camX);
			currentY = (short) ((posY >> 8) + actors[1][0].getFrameIndex() * (9 - actors[1][0].getFrameIndex()) - camY);
			if (actors[1][0].getSequenceTime() == 900
					) {

				glideTimer = 0;
				posX += (((actionParam * 2) - 1) * 32) << 8;
				posY += (actors[1][0].getImageFrame().getY(0) + actors[1][0].getImageFrame().getHeight(0)) << 8;
				posY -= (((posY >> 8)) % 16) << 8;

				currentX = (short) ((posX >> 8) - camX);
				currentY = (short) ((posY >> 8) - camY);

				playAction((byte) 27, actionParam, 1);

				break;

			}

			break;
		// Action 19 waits for crouch (2: step 8 pixels back and play action 20) or jump (3: action
		// 15 with glideTimer -25).
		case 19:
			if (command == 2)
			{
				glideTimer = 0;
				posX -= 2048;
				playAction((byte) 20, actionParam, 5);
			}
			else if (command == 3)
			{
				glideTimer = -25;
				playAction((byte) 15, actionParam, 7);
			}
		break;

		// Action 20 draws the weapon (27) once its sequence time reaches 1000.
		case 20:

			if (actors[1][0].getSequenceTime() >= 1000) {
				playAction((byte) 27, actionParam, 1);
			}
			break;
		// Sliding moves 8 pixels diagonally and snaps y to 8 pixels. Ground ends the slide, a
		// probe outside the map (-1) starts death action 7, and a jump past exitX starts action
		// 22.
		case 21:
			if (hitLeft  >= slideMin && hitLeft  <= slideMax) {
				posX += (((actionParam * 2) - 1) * 8) << 8;
				posY += (((actionParam * 2) - 1) * 8) << 8;
				posY -= ((posY >> 8) % 8) << 8;
			} else if (hitLeft  >= groundMin && hitLeft  <= groundMax) {
				playAction((byte) 0, actionParam, 182);

			} else if (hitLeft  == -1) {
				playAction((byte) 7, actionParam, 103);
			}
			if (command == 3 && ((posX >> 8) > exitX)) {
				playAction((byte) 22, actionParam, 108);
			}
			break;
			// After 660 this becomes game over, unless a jump in the first two frames escapes into
			// action 3. jumpTimer allows that escape once.
			case 24:
				roundEnded=false;

				if (actors[1][0].getSequenceTime() >= 660) {
					sounds.stop();
					sounds.playSound(15);
					gameState.SCREEN=26;
					gameState.clearKeys();
					gameState.requestRepaint(7);
				}

				if (command == 3 && actors[1][0].getFrameIndex() < 2&&jumpTimer==-1) {
					jumpTimer++;
					playAction((byte) 3, actionParam, 108);
				}
				break;
				// Same as action 24, but the game over triggers at an exact time of 600 and the
				// escape is allowed within the first three frames, with no once-only limit.
				case 25:
					roundEnded=false;

					if (actors[1][0].getSequenceTime() == 600) {
						sounds.stop();
						sounds.playSound(15);
						gameState.SCREEN=26;
						gameState.clearKeys();
						gameState.requestRepaint(7);
					}

					if (actors[1][0].getFrameIndex() < 3
							&& command == 3 )
							{
						playAction((byte) 3, actionParam, 101);
					}
					break;
			// Putting the weapon away. At exactly 1050 the queued action 19 plays, or walking (1).
			case 26:
				weaponDrawn = false;
				if (actors[1][0].getSequenceTime() == 1050) {
					// At queuedAction 19 this plays action 19 and resets the count to -1.
					if(queuedAction==19)
					{
						playAction((byte) 19, actionParam, 108);
					queuedAction=-1;
					}else{
					playAction((byte) 1, actionParam, 108);
					}
				}
				break;

			case 27:
				weaponDrawn = true;

				if(actors[1][0].getSequenceTime() == 1050){
					playAction((byte) 0, actionParam, 90);
				}
				break;

			default:
				break;
			}


		// keep the player from walking back past the cursor
		if ((mode == 4)&&(floorLock)) {
			if ((posX>> 8) < cursorX) {
				{
					posX = (cursorX << 8);

				}
			}
		}

		// Standing keeps the current targets. Every other action updates them through
		// applyMoveParams.
		if(actionState!=0){
			applyMoveParams(0);
		}


		easeTowardTarget();
	}

	/**
	 * Reads the five control tests once per tick and returns a single command by priority. It also
	 * sets the HUD hint layers that drawHud paints.
	 */
	public byte readInput() {
		boolean jump = gameState.isJumpPressed();
		boolean left = gameState.isLeftPressed();
		boolean right = gameState.isRightPressed();
		boolean crouch = gameState.isCrouchPressed();
		boolean attack = gameState.isAttackPressed();
		int input = -1;
		hudLeft = 0;
		hudRight = 5;


		// Priority is jump (3), crouch (2), attack (4), left (0), right (1), and -1 means none.
		// Attack yields a command only while jumpRequest is -1; otherwise -1 is returned.
		if (jump
		) {
			hudLeft = 1;
			input = 3;
		} else if (crouch
		) {
			hudLeft = 3;
			input = 2;
		} else if (attack || gameState.isAttackPressed()
		) {
			if(jumpRequest == -1){
				hudLeft = 0;
				hudRight = 6;
				input = 4;
			}

		} else if (left
		) {
			hudLeft = 4;
			input = 0;
		} else if (right
		) {
			hudLeft = 2;
			input = 1;
		}
		return (byte) input;
	}

	/** Ease currentX/Y toward moveSpeed/moveAccel, then update the view. */
	public final void easeTowardTarget() {
		// Ease currentX toward moveSpeed
		if (currentX != moveSpeed) {
			// x moves 16 pixels per tick and y moves 8. From 100 toward 140, x goes 116, 132, 140.
			if (currentX < moveSpeed) {
				currentX += 16;
				if (currentX > moveSpeed) currentX = moveSpeed;
			} else if (currentX > moveSpeed) {
				currentX -= 16;
				if (currentX < moveSpeed) currentX = moveSpeed;
			}
		}
		// Ease currentY toward moveAccel at half speed
		if (currentY != moveAccel) {
			if (currentY < moveAccel) {
				currentY += 8;
				if (currentY > moveAccel) currentY = moveAccel;
			} else if (currentY > moveAccel) {
				currentY -= 8;
				if (currentY < moveAccel) currentY = moveAccel;
			}
		}
		updateCamera();
	}

	/**
	 * Map codes 43 to 45, 54 and 55 add bonus tiles. A 101st tile throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void addPoint(int x, int y, int layer) {
		bonusData[bonusCount][2] = layer;
		bonusData[bonusCount][0] = x;
		bonusData[bonusCount][1] = y;
		bonusCount++;
	}

	@Override
	public void onTileChanged(int x, int y, int val) {
		// Any phase other than 0 or 1 drops the change.
		if (loadPhase == 0)
			backCamera.setTile(x, y, val);
		else if (loadPhase == 1)
			mainCamera.setTile(x, y, val);
	}

	// Checks the soft-key hit areas for a tap at the given pointer position.
	public void handleClick(int pointerX, int pointerY) {
		// Outside play and the tutorial, the softkeys are 48-pixel boxes at the bottom corners (y
		// 312). On screens 12 and 29 only the right one counts, at the top, where render draws it.
		if (this.gameState.SCREEN != 12 && this.gameState.SCREEN != 29) {
			if (this.gameState.leftSoftkeyIcon != -1 && intersects(pointerX, pointerY, 1, 1, 0, 312, 48, 48)) {
				touchTrace = new StringBuffer(String.valueOf(touchTrace)).append("L").toString();
				softLeftPressed = true;
			} else if (this.gameState.rightSoftkeyIcon != -1 && intersects(pointerX, pointerY, 1, 1, 592, 312, 48, 48)) {
				touchTrace = new StringBuffer(String.valueOf(touchTrace)).append("R").toString();
				softRightPressed = true;
			}
		} else if (this.gameState.rightSoftkeyIcon != -1 && intersects(pointerX, pointerY, 1, 1, 592, 0, 48, 48)) {
			touchTrace = new StringBuffer(String.valueOf(touchTrace)).append("R").toString();
			softRightPressed = true;
		}
		// On the title and the tutorial, every tap also counts as fire and confirm.
		if (this.gameState.SCREEN == 3 || this.gameState.SCREEN == 29) {
			firePressed = true;
			confirmPressed = true;
		}
	}

	// Once more than sampleLimit samples have been taken, returns a key code for the
	// direction the position moved in, or 0.
	public int trackMovement(int pos, int otherPos) {
		// pos is the drag y. With sampleLimit 5, the sixth event compares its y with the previous
		// event: moving down returns scrollDownCode and moving up returns scrollUpCode. Counting
		// then restarts from 0.
		previousPos = this.currentPos;
		this.currentPos = pos;

		sampleCount++;

		if (sampleCount > sampleLimit) {
			sampleReady = true;
		}

		if (sampleReady && busyState == 0) {
			sampleReady = false;

			if (sampleCount > sampleLimit) {
				moveTriggered = true;
				sampleCount = 0;

				if (this.currentPos - previousPos > 0) {
					return scrollDownCode;
				} else if (this.currentPos - previousPos < 0) {
					return scrollUpCode;
				}
			}
		}

		return 0;
	}


	/**
	 * Swaps the string tables: releases the old ones, loads the table for the code and opens a
	 * reader on it. Unknown codes use the same ids as "en".
	 */
	public void setLocale(String languageCode) {
		this.language = languageCode;
		this.localeReader = null;
		this.releaseResources();
		if (this.language.equals("bp")) {
			this.loadStrings(35847);
			this.localeReader = ResourceLoader.openReader(35847);
		} else if (this.language.equals("en")) {
			this.loadStrings(37895);
			this.localeReader = ResourceLoader.openReader(37895);
		} else if (this.language.equals("es")) {
			this.loadStrings(44039);
			this.localeReader = ResourceLoader.openReader(44039);
		} else if (this.language.equals("ru")) {
			this.loadStrings(45063);
			this.localeReader = ResourceLoader.openReader(45063);
		} else {
			this.loadStrings(37895);
			this.localeReader = ResourceLoader.openReader(37895);
		}

		this.textIndex = 0;
		System.gc();
	}

	/**
	 * Map object callback. In phase 0 it places scenery on the rear layer. In phase 1 it places
	 * scenery on the main layer and turns codes into entity rows, enemy rows, pickups, bonus
	 * tiles, the start point, the exit and path points.
	 */
	@Override
	public void onFill(int code, int xc, int yc) {
		if (this.loadPhase == 0) {
			switch (code) {
				case 6:
					this.paintSideScene(this.scenerySheet.getLayer(11), xc, yc, 0);
					break;
				case 7:
					this.paintSideScene(this.scenerySheet.getLayer(12), xc, yc, 0);
					break;
				case 8:
					this.paintSideScene(this.scenerySheet.getLayer(13), xc, yc, 0);
					break;
				case 9:
					this.paintSideScene(this.scenerySheet.getLayer(14), xc, yc, 0);
					break;
				case 18:
					this.paintSideScene(this.scenerySheet.getLayer(3), xc, yc, 0);
					break;
				case 19:
					this.paintSideScene(this.scenerySheet.getLayer(2), xc, yc, 0);
					break;
				case 51:
					this.paintSideScene(this.enemyLayerH.getLayer(0), xc, yc, 0);
					break;
				case 52:
					this.paintSideScene(this.enemyLayerH.getLayer(1), xc, yc, 0);
					break;
				case 53:
					this.paintSideScene(this.enemyLayerH.getLayer(2), xc, yc, 0);
					break;
				case 64:
					this.paintSideScene(this.scenerySheet.getLayer(32), xc, yc, 0);
					break;
				case 65:
					this.paintSideScene(this.scenerySheet.getLayer(38), xc, yc, 0);
					break;
				case 66:
					this.paintSideScene(this.scenerySheet.getLayer(35), xc, yc, 0);
					break;
				case 67:
					this.paintSideScene(this.scenerySheet.getLayer(33), xc, yc, 0);
					break;
				case 68:
					this.paintSideScene(this.scenerySheet.getLayer(34), xc, yc, 0);
					break;
				case 69:
					this.paintSideScene(this.scenerySheet.getLayer(39), xc, yc, 0);
					break;
				case 106:
					this.paintSideScene(this.scenerySheet.getLayer(15), xc, yc, 0);
					break;
				case 107:
					this.paintSideScene(this.scenerySheet.getLayer(16), xc, yc, 0);
					break;
				case 108:
					this.paintSideScene(this.scenerySheet.getLayer(17), xc, yc, 0);
					break;
			}
		}

		if (this.loadPhase == 1) {
			switch (code) {
				case 0:
					this.paintMainScene(this.scenerySheet.getLayer(0), xc, yc, 0);
					break;
				case 1:
					this.paintMainScene(this.scenerySheet.getLayer(1), xc, yc, 0);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 49:
				case 50:
				case 95:
				case 96:
				case 97:
				case 98:
				case 119:
				case 120:
				case 122:
				case 123:
					// Entity codes come in pairs such as 2 and 3. Column 0 is the type, 1 a sheet
					// number and 2 a serial per type. The second code of each pair sets column 15
					// to 1, the first sets it to 0.
					this.world.entityStates[this.entryCount] = new short[25];
					if (code == 122 || code == 123) {
						this.world.entityStates[this.entryCount][1] = 8;
						this.world.entityStates[this.entryCount][2] = (short) this.type6Count;
						++this.type6Count;
						this.world.entityStates[this.entryCount][0] = 6;
					}

					if (code == 119 || code == 120) {
						this.world.entityStates[this.entryCount][1] = 7;
						this.world.entityStates[this.entryCount][2] = (short) this.type5Count;
						++this.type5Count;
						this.world.entityStates[this.entryCount][0] = 5;
					}

					if (code == 2 || code == 3) {
						this.world.entityStates[this.entryCount][1] = 2;
						this.world.entityStates[this.entryCount][2] = (short) this.type2Count;
						++this.type2Count;
						this.world.entityStates[this.entryCount][0] = 2;
					}

					if (code == 4 || code == 5) {
						this.world.entityStates[this.entryCount][1] = 3;
						this.world.entityStates[this.entryCount][2] = (short) this.type0Count;
						++this.type0Count;
						this.world.entityStates[this.entryCount][0] = 0;
					}

					if (code == 49 || code == 50) {
						this.world.entityStates[this.entryCount][1] = 4;
						this.world.entityStates[this.entryCount][2] = (short) this.type3Count;
						++this.type3Count;
						this.world.entityStates[this.entryCount][0] = 3;
					}

					if (code == 95 || code == 96) {
						this.world.entityStates[this.entryCount][1] = 5;
						this.world.entityStates[this.entryCount][2] = (short) this.type1Count;
						++this.type1Count;
						this.world.entityStates[this.entryCount][0] = 1;
					}

					if (code == 97 || code == 98) {
						this.world.entityStates[this.entryCount][1] = 6;
						this.world.entityStates[this.entryCount][2] = (short) this.type4Count;
						++this.type4Count;
						this.world.entityStates[this.entryCount][0] = 4;
					}

					this.world.entityStates[this.entryCount][4] = (short) xc;
					this.world.entityStates[this.entryCount][5] = (short) yc;
					// The extra values are taken with readBits(16) in this fixed order, so the
					// data must list them in the same order.
					this.world.entityStates[this.entryCount][7] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][13] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][14] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][10] = (short) this.readBits(16);
					// Column 10 equal to 1 makes columns 11 and 12 a range around xc in tile
					// widths. With xc 320, reads 2 and 3 and tileWidth 16, the range is 288 to
					// 368. Otherwise both values are read as they are.
					if (this.world.entityStates[this.entryCount][10] == 1) {
						this.world.entityStates[this.entryCount][11] = (short) (xc - this.readBits(16) * this.tileWidth);
						this.world.entityStates[this.entryCount][12] = (short) (xc + this.readBits(16) * this.tileWidth);
						this.world.entityStates[this.entryCount][6] = 1;
					} else {
						this.world.entityStates[this.entryCount][11] = (short) this.readBits(16);
						this.world.entityStates[this.entryCount][12] = (short) this.readBits(16);
						this.world.entityStates[this.entryCount][6] = 0;
					}

					if (code != 2 && code != 4 && code != 49 && code != 95 && code != 97 && code != 119 && code != 122) {
						if (code == 3 || code == 5 || code == 50 || code == 96 || code == 98 || code == 120 || code == 123) {
							this.world.entityStates[this.entryCount][15] = 1;
						}
					} else {
						this.world.entityStates[this.entryCount][15] = 0;
					}

					this.world.entityStates[this.entryCount][16] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][3] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][8] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][9] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][18] = (short) xc;
					this.world.entityStates[this.entryCount][19] = (short) yc;
					// Column 20 copies column 15, and columns 18 and 19 keep the start position.
					this.world.entityStates[this.entryCount][20] = this.world.entityStates[this.entryCount][15];
					this.world.entityStates[this.entryCount][22] = 0;
					this.world.entityStates[this.entryCount][21] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][17] = (short) this.readBits(16);
					this.world.entityStates[this.entryCount][23] = -1;
					this.world.entityStates[this.entryCount][24] = 0;
					++this.entryCount;
					break;
				case 10:
					this.paintMainScene(this.scenerySheet.getLayer(4), xc, yc, 0);
					break;
				case 11:
					this.paintMainScene(this.scenerySheet.getLayer(5), xc, yc, 0);
					break;
				case 12:
					this.paintMainScene(this.scenerySheet.getLayer(8), xc, yc, 0);
					break;
				case 13:
					this.paintMainScene(this.scenerySheet.getLayer(9), xc, yc, 0);
					break;
				case 14:
					this.paintMainScene(this.scenerySheet.getLayer(6), xc, yc, 0);
					break;
				case 15:
					this.paintMainScene(this.scenerySheet.getLayer(7), xc, yc, 0);
					break;
				case 16:
					this.paintMainScene(this.scenerySheet.getLayer(10), xc, yc, 0);
					break;
				case 20:
					this.paintMainScene(this.scenerySheet.getLayer(11), xc, yc, 0);
					break;
				case 21:
					this.paintMainScene(this.scenerySheet.getLayer(12), xc, yc, 0);
					break;
				case 22:
					this.paintMainScene(this.scenerySheet.getLayer(3), xc, yc, 0);
					break;
				case 23:
					this.paintMainScene(this.scenerySheet.getLayer(4), xc, yc, 0);
					break;
				case 24:
					this.paintMainScene(this.scenerySheet.getLayer(5), xc, yc, 0);
					break;
				case 25:
					this.paintMainScene(this.scenerySheet.getLayer(6), xc, yc, 0);
					break;
				case 26:
					this.paintMainScene(this.scenerySheet.getLayer(7), xc, yc, 0);
					break;
				case 27:
					this.paintMainScene(this.scenerySheet.getLayer(8), xc, yc, 0);
					break;
				case 28:
					this.paintMainScene(this.scenerySheet.getLayer(9), xc, yc, 0);
					break;
				case 29:
					this.paintMainScene(this.scenerySheet.getLayer(10), xc, yc, 0);
					break;
				case 31:
					// Type 6 row, in state 0 with logic 1, sequences 6 and 7, direction 1 and an
					// operand read from the data.
					this.addRecord(xc, yc, 0, 6, 6, 1, 7, 1, 0, this.readBits(16));
					break;
				case 33:
					this.paintMainScene(this.scenerySheet.getLayer(22), xc, yc, 0);
					break;
				case 34:
					this.paintMainScene(this.scenerySheet.getLayer(23), xc, yc, 0);
					break;
				case 35:
					// Kind 1 pickup with sequences 4 and 2, healing by the amount read from the
					// data.
					this.addEntry(xc, yc, (byte) 0, (short) 1, (short) 4, (byte) 1, (short) 2, (byte) 1, (byte) 0, (byte) this.readBits(16));
					break;
				case 36:
					this.paintMainScene(this.scenerySheet.getLayer(13), xc, yc, 0);
					break;
				case 37:
					this.paintMainScene(this.scenerySheet.getLayer(14), xc, yc, 0);
					break;
				case 38:
					this.paintMainScene(this.scenerySheet.getLayer(15), xc, yc, 0);
					break;
				case 39:
					// In mode 4, cursorX becomes the left scroll limit once the player passes it.
					this.cursorX = xc;
					this.cursorY = yc;
					break;
				case 40:
					// Start point: code 40 faces left and 41 faces right, and the screen offsets
					// take the table targets directly.
					this.posX = xc << 8;
					this.posY = yc << 8;
					this.facing = 0;
					this.actionParam = this.facing;
					this.currentX = (short) LayoutTables.moveTable[this.actionParam][4];
					this.currentY = (short) LayoutTables.moveTable[this.actionParam][5];
					this.actionState = 0;
					break;
				case 41:
					this.posX = xc << 8;
					this.posY = yc << 8;
					this.facing = 1;
					this.actionParam = this.facing;
					this.currentX = (short) LayoutTables.moveTable[this.actionParam][4];
					this.currentY = (short) LayoutTables.moveTable[this.actionParam][5];
					this.actionState = 0;
					break;
				case 42:
					this.paintMainScene(this.scenerySheet.getLayer(18), xc, yc, 0);
					break;
				case 43:
					this.addPoint(xc, yc, 0);
					break;
				case 44:
					this.addPoint(xc, yc, 1);
					break;
				case 45:
					this.addPoint(xc, yc, 2);
					break;
				case 46:
					this.paintMainScene(this.scenerySheet.getLayer(0), xc, yc, 0);
					break;
				case 47:
					this.paintMainScene(this.scenerySheet.getLayer(1), xc, yc, 0);
					break;
				case 48:
					// Lower-left corner of the 200-pixel exit box that isInExitZone tests.
					this.exitZoneX = xc;
					this.exitZoneY = yc;
					break;
				case 51:
					this.paintMainScene(this.enemyLayerH.getLayer(0), xc, yc, 0);
					break;
				case 52:
					this.paintMainScene(this.enemyLayerH.getLayer(1), xc, yc, 0);
					break;
				case 53:
					this.paintMainScene(this.enemyLayerH.getLayer(2), xc, yc, 0);
					break;
				case 54:
					this.addPoint(xc, yc, 4);
					break;
				case 55:
					this.addPoint(xc, yc, 4);
					break;
				case 56:
					// Code 56 stores xc and yc in two world fields, not a position.
					this.world.pendingCount = xc;
					this.world.waveCounter = yc;
					break;
				case 59:
					this.paintMainScene(this.scenerySheet.getLayer(24), xc, yc, 0);
					break;
				case 60:
					this.addRecord(xc, yc, 0, 3, 5, 1, 3, 1, 0, this.readBits(16));
					break;
				case 61:
					this.exitX = xc;
					break;
				case 62:
					this.addEntry(xc, yc, (byte) 0, (short) 2, (short) 5, (byte) 1, (short) 3, (byte) 1, (byte) 0, (byte) this.readBits(16));
					break;
				case 63:
					int sizeX = this.readBits(16);
					int id = this.readBits(16);
					// The id read from the data indexes itemTable, which has 12 rows.
					this.itemTable[id][0] = (short) xc;
					this.itemTable[id][1] = (short) yc;
					this.itemTable[id][2] = (short) sizeX;
					break;
				case 64:
					this.paintMainScene(this.scenerySheet.getLayer(32), xc, yc, 0);
					break;
				case 65:
					// In mode 1 these codes draw from enemyLayerH instead of scenerySheet. Codes 115
					// and 117 do the same.
					if (this.mode == 1) {
						this.paintMainScene(this.enemyLayerH.getLayer(5), xc, yc, 0);
					} else {
						this.paintMainScene(this.scenerySheet.getLayer(38), xc, yc, 0);
					}
					break;
				case 67:
					this.paintMainScene(this.scenerySheet.getLayer(33), xc, yc, 0);
					break;
				case 68:
					this.paintMainScene(this.scenerySheet.getLayer(34), xc, yc, 0);
					break;
				case 70:
					this.addEntry(xc, yc, (byte) 0, (short) 0, (short) 6, (byte) 1, (short) -1, (byte) 1, (byte) 0, (byte) -1);
					break;
				case 72:
					this.paintMainScene(this.scenerySheet.getLayer(0), xc, yc, 0);
					break;
				case 73:
					this.paintMainScene(this.scenerySheet.getLayer(1), xc, yc, 0);
					break;
				case 74:
					this.paintMainScene(this.scenerySheet.getLayer(2), xc, yc, 0);
					break;
				case 75:
					this.paintMainScene(this.scenerySheet.getLayer(25), xc, yc, 0);
					break;
				case 76:
					this.paintMainScene(this.scenerySheet.getLayer(26), xc, yc, 0);
					break;
				case 77:
					this.paintMainScene(this.scenerySheet.getLayer(27), xc, yc, 0);
					break;
				case 78:
					this.paintMainScene(this.enemyLayerH.getLayer(1), xc, yc, 0);
					break;
				case 79:
					this.paintMainScene(this.enemyLayerH.getLayer(2), xc, yc, 0);
					break;
				case 80:
					this.paintMainScene(this.enemyLayerH.getLayer(3), xc, yc, 0);
					break;
				case 81:
					this.paintMainScene(this.enemyLayerH.getLayer(4), xc, yc, 0);
					break;
				case 82:
					this.anchorX = xc;
					this.anchorY = yc;
					break;
				case 84:
					this.savedX = xc;
					this.savedY = yc;
					break;
				case 88:
					this.paintMainScene(this.scenerySheet.getLayer(36), xc, yc, 0);
					break;
				case 89:
					this.paintMainScene(this.scenerySheet.getLayer(37), xc, yc, 0);
					break;
				case 91:
					this.paintMainScene(this.enemyLayerH.getLayer(5), xc, yc, 0);
					break;
				case 92:
					this.paintMainScene(this.enemyLayerH.getLayer(6), xc, yc, 0);
					break;
				case 93:
					this.paintMainScene(this.enemyLayerH.getLayer(7), xc, yc, 0);
					break;
				case 94:
					this.paintMainScene(this.enemyLayerH.getLayer(8), xc, yc, 0);
					break;
				case 99:
					this.paintMainScene(this.scenerySheet.getLayer(2), xc, yc, 0);
					break;
				case 100:
					this.paintMainScene(this.scenerySheet.getLayer(3), xc, yc, 0);
					break;
				case 101:
					this.paintMainScene(this.scenerySheet.getLayer(4), xc, yc, 0);
					break;
				case 102:
					this.paintMainScene(this.scenerySheet.getLayer(5), xc, yc, 0);
					break;
				case 103:
					this.paintMainScene(this.scenerySheet.getLayer(6), xc, yc, 0);
					break;
				case 104:
					this.paintMainScene(this.scenerySheet.getLayer(7), xc, yc, 0);
					break;
				case 105:
					this.paintMainScene(this.scenerySheet.getLayer(8), xc, yc, 0);
					break;
				case 109:
					this.addEntry(xc, yc, (byte) 1, (short) 3, (short) 8, (byte) 1, (short) -1, (byte) 1, (byte) 0, (byte) -1);
					break;
				case 110:
					this.paintMainScene(this.enemyLayerH.getLayer(0), xc, yc, 0);
					break;
				case 111:
					this.paintMainScene(this.scenerySheet.getLayer(21), xc, yc, 0);
					break;
				case 113:
					this.paintMainScene(this.scenerySheet.getLayer(19), xc, yc, 0);
					break;
				case 115:
					if (this.mode == 1) {
						this.paintMainScene(this.enemyLayerH.getLayer(3), xc, yc, 0);
					} else {
						this.paintMainScene(this.scenerySheet.getLayer(28), xc, yc, 0);
					}
					break;
				case 116:
					this.paintMainScene(this.scenerySheet.getLayer(29), xc, yc, 0);
					break;
				case 117:
					if (this.mode == 1) {
						this.paintMainScene(this.enemyLayerH.getLayer(4), xc, yc, 0);
					} else {
						this.paintMainScene(this.scenerySheet.getLayer(30), xc, yc, 0);
					}
					break;
				case 118:
					this.paintMainScene(this.scenerySheet.getLayer(31), xc, yc, 0);
					break;
				case 124:
					// More rows than onLayerSetup announced with type 124 throw
					// ArrayIndexOutOfBoundsException.
					this.pathTable[this.pathRow][0] = xc;
					this.pathTable[this.pathRow][this.pathColumn] = yc;
					++this.pathRow;
					break;
				case 125:
					// Reads direction, logic and operand in that order.
					int direction = this.readBits(16);
					int logic = this.readBits(16);
					int operand = this.readBits(16);
					// Logic 1 rows start in state 1 with sequence 0 and play sequence 2. Any other
					// logic value is stored as the state, with sequence 2 and play sequence 1.
					if (logic == 1) {
						this.addRecord(xc, yc, logic, 0, 0, 1, 2, direction, 0, operand);
					} else {
						this.addRecord(xc, yc, logic, 0, 2, 1, 1, direction, 0, operand);
					}
					break;
			}
		}

	}

	/**
	 * Reads the message and link for a code without changing language or saving. prepareGame calls
	 * it with the start-up language.
	 */
	public void loadDemoInfo(String id) {
		this.demoMessage = null;
		this.demoUrl = null;

		try {
			new StringBuffer("demoMsg__").append(id).toString();
			String urlKey = new StringBuffer("demoURL__").append(id).toString();
			this.demoMessage = this.lookupText(98);
			if (super.midlet.getAppProperty(urlKey) != null) {
				this.demoUrl = super.midlet.getAppProperty(urlKey);
				// Keeps the text after the first '|', or the whole value when there is none.
				this.demoUrl = this.demoUrl.substring(this.demoUrl.indexOf('|') + 1, this.demoUrl.length());
			}
		} catch (Exception ignored) {
		}

	}

	public byte randomByte(int min, int max) {
		// Returns a value in [min, max] inclusive. For example, (2, 5): the remainder by 4 lies
		// in -3..3, its absolute value in 0..3, and adding 2 gives 2..5. Passing max == min - 1
		// divides by zero.
		return (byte) (Math.abs(this.random.nextInt() % (max + 1 - min)) + min);
	}

	/**
	 * Action 26 keeps the current direction, while action 27 always plays with direction 1.
	 */
	public void setWeaponDrawn(int unused, int drawn) {
		// Values other than 0 (put the weapon away) and 1 (draw it) play no action.
		switch (drawn) {
			case 0:
				this.playAction((byte) 26, this.actionParam, 1);
				break;
			case 1:
				this.playAction((byte) 27, (byte) 1, 1);
		}

	}

	public int randomInt(int min, int max) {
		// Same range rule as randomByte, [min, max] inclusive, but without the byte cast, so
		// results above 127 are not wrapped.
		return Math.abs(this.random.nextInt() % (max + 1 - min)) + min;
	}

	/**
	 * Reloads the three button frame sets for the language field. The name argument is not read,
	 * and unknown codes use the same ids as "en".
	 */
	public void loadButtons(String name) {
		this.gameState.buttonFrames[0] = null;
		this.gameState.buttonFrames[1] = null;
		this.gameState.buttonFrames[2] = null;
		if (this.language.equals("bp")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(35840);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(35841);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(35842);
		} else if (this.language.equals("en")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(37888);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(37889);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(37890);
		} else if (this.language.equals("es")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(44032);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(44033);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(44034);
		} else if (this.language.equals("ru")) {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(45056);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(45057);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(45058);
		} else {
			this.gameState.buttonFrames[0] = ResourceLoader.loadFrames(37888);
			this.gameState.buttonFrames[1] = ResourceLoader.loadFrames(37889);
			this.gameState.buttonFrames[2] = ResourceLoader.loadFrames(37890);
		}

	}


    /**
     * This sets the sequence of the first sprite of each active asset whose type entry is 2. When
     * weaponDrawn is set, the sequence usually follows gameState.equippedWeapon, where -1 and 0
     * share a sequence and each later value adds 2. Example: action 0 with equippedWeapon 3 gives
     * frameOffset + 45. An equippedWeapon outside -1 to 4, or an unlisted action, leaves the
     * sequence unchanged.
     */
    public void updateSprites(int action, int frameOffset) {
        // Only the first magicCount entries of magicIds are active.
        for (int index = 0; index < this.gameState.magicCount; index++) {
            if (this.gameState.magic[this.gameState.magicIds[index]][0] == 2) {
                int assetIndex = this.gameState.magicIds[index];
                switch (action) {
                    case 0:
                        if (!this.weaponDrawn) {
                            this.shadows[assetIndex][0].setSequence(frameOffset + 0);
                            break;
                        } else {
                            switch (this.gameState.equippedWeapon) {
                                case -1:
                                case 0:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 39);
                                    break;
                                case 1:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 41);
                                    break;
                                case 2:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 43);
                                    break;
                                case 3:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 45);
                                    break;
                                case 4:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 47);
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (!this.weaponDrawn) {
                            this.shadows[assetIndex][0].setSequence(frameOffset + 12);
                            break;
                        } else {
                            switch (this.gameState.equippedWeapon) {
                                case -1:
                                case 0:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 122);
                                    break;
                                case 1:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 124);
                                    break;
                                case 2:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 126);
                                    break;
                                case 3:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 128);
                                    break;
                                case 4:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 130);
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (!this.weaponDrawn) {
                            this.shadows[assetIndex][0].setSequence(frameOffset + 2);
                            break;
                        } else {
                            switch (this.gameState.equippedWeapon) {
                                case -1:
                                case 0:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 50);
                                    break;
                                case 1:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 52);
                                    break;
                                case 2:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 54);
                                    break;
                                case 3:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 56);
                                    break;
                                case 4:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 58);
                                    break;
                            }
                        }
                        break;
                    case 3:
                    case 22:
                        if (!this.weaponDrawn) {
                            this.shadows[assetIndex][0].setSequence(frameOffset + 4);
                            break;
                        } else {
                            switch (this.gameState.equippedWeapon) {
                                case -1:
                                case 0:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 72);
                                    break;
                                case 1:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 74);
                                    break;
                                case 2:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 76);
                                    break;
                                case 3:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 78);
                                    break;
                                case 4:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 80);
                                    break;
                            }
                        }
                        break;
                    case 6:
                        if (!this.weaponDrawn) {
                            this.shadows[assetIndex][0].setSequence(frameOffset + 16);
                            break;
                        } else {
                            switch (this.gameState.equippedWeapon) {
                                case -1:
                                case 0:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 61);
                                    break;
                                case 1:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 63);
                                    break;
                                case 2:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 65);
                                    break;
                                case 3:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 67);
                                    break;
                                case 4:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 69);
                                    break;
                            }
                        }
                        break;
                    case 7:
                        // Actions 7, 9, 15, 24 and 25 ignore both weaponDrawn and equippedWeapon.
                        this.shadows[assetIndex][0].setSequence(frameOffset + 14);
                        break;
                    case 8:
                        if (!this.weaponDrawn) {
                            this.shadows[assetIndex][0].setSequence(frameOffset + 6);
                            break;
                        } else {
                            switch (this.gameState.equippedWeapon) {
                                case -1:
                                case 0:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 143);
                                    break;
                                case 1:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 145);
                                    break;
                                case 2:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 147);
                                    break;
                                case 3:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 149);
                                    break;
                                case 4:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 151);
                                    break;
                            }
                        }
                        break;
                    case 9:
                        this.shadows[assetIndex][0].setSequence(frameOffset + 10);
                        break;
                    default:
                        break;
                    case 15:
                        this.shadows[assetIndex][0].setSequence(frameOffset + 21);
                        break;
                    case 19:
                        if (!this.weaponDrawn) {
                            // Unarmed, action 19 puts the overlay on sequence 20 with no offset.
                            // Armed, playAction has already switched to action 26 and updated the
                            // overlays for it.
                            this.shadows[assetIndex][0].setSequence(20);
                        }
                        break;
                    case 20:
                        this.shadows[assetIndex][0].setSequence(114);
                        break;
                    case 21:
                        if (!this.weaponDrawn) {
                            this.shadows[assetIndex][0].setSequence(frameOffset + 25);
                            break;
                        } else {
                            switch (this.gameState.equippedWeapon) {
                                case -1:
                                case 0:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 133);
                                    break;
                                case 1:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 135);
                                    break;
                                case 2:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 137);
                                    break;
                                case 3:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 139);
                                    break;
                                case 4:
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 141);
                                    break;
                            }
                        }
                        break;
                    case 24:
                        this.shadows[assetIndex][0].setSequence(frameOffset + 117);
                        break;
                    case 25:
                        this.shadows[assetIndex][0].setSequence(frameOffset + 119);
                        break;
                    case 26:
                        // Actions 26, 27 and 4 pick by equippedWeapon whatever weaponDrawn is.
                        switch (this.gameState.equippedWeapon) {
                            case -1:
                            case 0:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 94);
                                break;
                            case 1:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 96);
                                break;
                            case 2:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 98);
                                break;
                            case 3:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 100);
                                break;
                            case 4:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 102);
                                break;
                        }
                        break;
                    case 27:
                        switch (this.gameState.equippedWeapon) {
                            case -1:
                            case 0:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 83);
                                break;
                            case 1:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 85);
                                break;
                            case 2:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 87);
                                break;
                            case 3:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 89);
                                break;
                            case 4:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 91);
                                break;
                        }
                        break;
                    case 4:
                        switch (this.gameState.equippedWeapon) {
                            case -1:
                            case 0:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 28);
                                break;
                            case 1:
                                // For equippedWeapon 1, action 4 splits on attackVariant: 0 picks
                                // +30 and any other value picks +109.
                                if (attackVariant == 0) {
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 30);
                                    break;
                                } else {
                                    this.shadows[assetIndex][0].setSequence(frameOffset + 109);
                                    break;
                                }
                            case 2:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 32);
                                break;
                            case 3:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 34);
                                break;
                            case 4:
                                this.shadows[assetIndex][0].setSequence(frameOffset + 36);
                                break;
                        }
                        break;
                }
            }
        }
    }

    // The tile number at a pixel position, or -1 outside the map.
    public int tileAt(int x, int y) {
        // Cells are 8 pixels when tileWidth is 8 and 16 pixels otherwise. With 16-pixel cells, x
        // 100 falls in column 6.
        int shift = tileWidth == 8 ? 3 : 4;
        // The two masks together keep only the low 12 bits, so a tile number is 0 to 4095 and any
        // higher flag bits in the cell are dropped. The bounds test uses mapColumns and mapRows,
        // the column and row counts recorded in onMapSize, and mainCamera must already exist.
        return (x >> shift) >= mapColumns || (y >> shift) >= mapRows || (x >> shift) < 0 || (y >> shift) < 0 ? -1 : (this.mainCamera.getTile(x >> shift, y >> shift) & 8191) & 4095;
    }

    /**
     * Vertical drags. Menus turn movement into scroll codes, pages change gameState.page once per
     * btnPadding pixels, and language lists move listTop between 0 and languageCount - 4. The base
     * handler runs last.
     */
    @Override
    public void pointerDragged(int x, int y) {
        if (FixedPoint.abs(y - this.dragStartY) > 5) {
            this.pointerDragged = true;
        }
        switch (this.gameState.SCREEN) {
            case 4:
            case 7:
            case 14:
            case 17:
            case 39:
                this.scrollRequest = trackMovement(y, x);
                break;
            case 6:
            case 8:
            case 9:
            case 28:
            case 36:
                int deltaY = y - this.dragStartY;
                // The first move locks a direction. A reversal moves dragStartY to the current y,
                // so the step count starts again.
                if (this.scrollStartY == -1) {
                    this.scrollStartY = deltaY < 0 ? 0 : this.guidePageMax;
                }
                if (y - this.lastPointerY < 0 && this.scrollStartY == this.guidePageMax) {
                    this.scrollStartY = 0;
                    this.dragStartY = y;
                } else if (y - this.lastPointerY > 0 && this.scrollStartY == 0) {
                    this.scrollStartY = this.guidePageMax;
                    this.dragStartY = y;
                }
                // Each event moves the cursor at most one step and re-anchors at y. Example: with
                // btnPadding 20, a 25-pixel move down lowers gameState.page by 1 and counting
                // starts again from there. Dragging down decreases the page.
                if (deltaY > this.btnPadding) {
                    this.dragStartY = y;
                    this.gameState.page--;
                } else if (deltaY < (-this.btnPadding)) {
                    this.dragStartY = y;
                    this.gameState.page++;
                }
                this.lastPointerY = y;
                break;
            case 16:
            case 22:
            case 33:
                int listDeltaY = y - this.dragStartY;
                if (this.scrollStartY == -1) {
                    this.scrollStartY = listDeltaY < 0 ? 0 : this.guidePageMax;
                }
                if (y - this.lastPointerY < 0 && this.scrollStartY == this.guidePageMax) {
                    this.scrollStartY = 0;
                    this.dragStartY = y;
                } else if (y - this.lastPointerY > 0 && this.scrollStartY == 0) {
                    this.scrollStartY = this.guidePageMax;
                    this.dragStartY = y;
                }
                if (listDeltaY > this.btnPadding) {
                    this.dragStartY = y;
                    if (this.gameState.listTop > 0) {
                        this.gameState.listTop--;
                    }
                } else if (listDeltaY < (-this.btnPadding)) {
                    this.dragStartY = y;
                    // listTop stops where four rows stay filled, so with 6 languages it goes no
                    // higher than 2.
                    if (this.gameState.listTop + 4 < languageCount) {
                        this.gameState.listTop++;
                    }
                }
                this.lastPointerY = y;
                break;
        }
        super.pointerDragged(x, y);
    }

    // Pointer pressed.
    @Override
    public void pointerPressed(int x, int y) {
        // Reset.
        this.moveTriggered = false;
        this.pointerDragged = false;

        // Refuse the event.
        if (transition)
            return;

        // A new touch restarts movement sampling and anchors the drag at the press point.
        this.sampleCount = this.previousPos = this.currentPos = 0;
        this.dragStartX = x;
        this.dragStartY = y;
        this.lastPointerY = y;
        this.scrollStartY = -1;

        switch (this.gameState.SCREEN) {
            case 12:
                for (int i = 0; i < this.lineCoords.length; i++) {
                    if (intersects(x, y, 1, 1, this.lineCoords[i][0], this.lineCoords[i][1], this.lineCoords[i][2], this.lineCoords[i][3])) {
                        switch (this.lineCoords[i][4]) {
                            case 1:
                                num1Pressed = true;
                                break;
                            case 2:
                                num2Pressed = true;
                                break;
                            case 3:
                                num3Pressed = true;
                                break;
                            case 4:
                                num4Pressed = true;
                                break;
                            case 5:
                                firePressed = true;
                                break;
                            case 6:
                                num6Pressed = true;
                                break;
                            case 8:
                                num8Pressed = true;
                                break;
                            case 9:
                                num9Pressed = true;
                                break;
                        }
                        break;
                    }
                }
                break;
            case 16:
            case 22:
            case 33:
                for (int row = 0; row < 4; row++) {
                    // Rows are 200 pixels wide at x 220, starting at y 130 and spaced by
                    // rowSpacing, with rowPadding added above and below. A hit selects the row and
                    // starts the transition hold.
                    if (intersects(x, y, 1, 1, 220, 140 + (row * this.gameState.rowSpacing) - 10 - this.gameState.rowPadding, 200, (GameState.rowHeight + (this.gameState.rowPadding << 1)))) {
                        this.gameState.listCursor = row;
                        this.transition = true;
                        this.transitionTimer = 0;
                        this.gameState.confirmedIndex = row;
                        break;
                    }
                }
                break;
            case 37:
                int end = 5;
                int start = 0;
                // Category 0 offers slots 1 to 4, category 1 slots 0 to 2, category 2 slots 0 and
                // 1, and any other category slots 0 to 4.
                if (this.gameState.shopCategory == 0) {
                    end = 5;
                    start = 1;
                } else if (this.gameState.shopCategory == 1) {
                    end = 3;
                    start = 0;
                } else if (this.gameState.shopCategory == 2) {
                    end = 2;
                    start = 0;
                }
                for (int slot = start; slot < end; slot++) {
                    // Slots are 63 pixels wide with a 30-pixel gap, so each one sits 93 pixels
                    // further right. Example: in category 0, slot 3 starts at x 150 + 2 * 93 = 336.
                    if (intersects(x, y, 1, 1, 150 + (slot - start) * 63 + 30 * (slot - start), 80, 63, 52)) {
                        transition = true;
                        transitionTimer = 0;
                        gameState.confirmedIndex = slot;
                        gameState.shopItem = slot;
                        break;
                    } else if (intersects(x, y, 1, 1, 236, 290, 168, 50)) {
                        confirmPressed = true;
                    }
                }
                break;
            case 38:
                for (int slot = 0; slot < gameState.weaponCount; slot++) {
                    // With 5 weapons the row moves 52 pixels left, so slot 0 starts at x 98.
                    if (intersects(x, y, 1, 1, 150 - ((gameState.weaponCount == 5) ? 52 : 0) + (slot + 0) * 63 + 30 * (slot + 0), 90, 63, 52)) {
                        num1Pressed = true;
                        transition = true;
                        transitionTimer = 0;
                        gameState.confirmedIndex = slot;
                        gameState.shopScroll = slot;
                        gameState.shopTab = 0;
                        break;
                    }
                }
                // The second row, at y 190, has one box per magicCount entry and sets shopTab 1.
                // It cannot overlap the first row at y 90 to 142.
                if (gameState.magicCount > 0) {
                    for (int count = gameState.magicCount, column = 0; column < count; ++column) {
                        if (intersects(x, y, 1, 1, 150 + (column + 0) * 63 + 30 * (column + 0), 190, 63, 52)) {
                            num1Pressed = true;
                            transition = true;
                            transitionTimer = 0;
                            gameState.confirmedIndex = column;
                            gameState.shopScroll = column;
                            gameState.shopTab = 1;
                            break;
                        }
                    }
                    break;
                }
        }
        super.pointerPressed(x, y);
    }

    /**
     * Releases on screen 12 clear every touch key flag. A tap without a drag then acts: fire on
     * the title and tutorial, confirm inside the 292 by 250 list area when no scroll fired, and a
     * row pick on the pack screen.
     */
    @Override
    public void pointerReleased(int x, int y) {
        if (this.gameState.SCREEN == 12) {
            softLeftPressed = false;
            softRightPressed = false;
            confirmPressed = false;
            firePressed = false;
            num1Pressed = false;
            num2Pressed = false;
            num3Pressed = false;
            num4Pressed = false;
            num6Pressed = false;
            num8Pressed = false;
            num0Pressed = false;
            num7Pressed = false;
            starPressed = false;
            poundPressed = false;
            num9Pressed = false;
        }
        keyReleaseFirst = false;
        handleClick(x, y);
        if (!this.pointerDragged) {
            switch (this.gameState.SCREEN) {
                case 3:
                case 29:
                    firePressed = true;
                    break;
                case 4:
                case 7:
                case 14:
                case 17:
                case 39:
                    if (!this.moveTriggered && intersects(x, y, 1, 1, 168, 90, 292, 250)) {
                        System.out.println(" menuSelected " + this.gameState.menuIndex);
                        touchTrace = new StringBuffer().append(touchTrace).append("F").toString();
                        confirmPressed = true;
                        this.transition = true;
                        this.transitionTimer = 0;
                        this.gameState.confirmedIndex = this.gameState.menuIndex;
                    }
                    this.sampleCount = this.previousPos = this.currentPos = 0;
                    break;
                case 53:
                    for (int row = 0; row < 4; row++) {
                        if (intersects(x, y, 1, 1, 150, 83 + (row * 57), 100, 35)) {
                            this.gameState.packIndex = row;
                            this.transition = true;
                            this.transitionTimer = 0;
                            this.gameState.packIndex = row;
                            break;
                        }
                    }
                    break;
            }
            // The base release handler runs only for taps, not for drags.
            super.pointerReleased(x, y);
        }
    }

    /**
     * Runs once per layer read. Each run replaces worldWidth and worldHeight, so the main layer's
     * size is the one that stays.
     */
    @Override
    public void onMapSize(int columns, int rows) {
        this.mapColumns = columns;
        this.mapRows = rows;
        // Phase 0 builds the rear layer and phase 1 the main map layer. Other phases only record
        // the size. The tileset image comes from the index in tilesetImageId.
        if (this.loadPhase == 0) {
            this.backCamera = TileLayer.create(640, 360);
            this.backCamera.setTileSet(columns, rows, ResourceLoader.getImage(this.tilesetImageId), this.tileWidth, this.tileHeight);
            // World size in pixels: 200 columns of 16 pixels give 3200.
            this.worldWidth = columns * this.tileWidth;
            this.worldHeight = rows * this.tileHeight;
            this.backCamera.resetSprites(700, false);
        }
        if (this.loadPhase == 1) {
            this.mainCamera = TileLayer.create(640, 360);
            this.mainCamera.setTileSet(columns, rows, ResourceLoader.getImage(this.tilesetImageId), this.tileWidth, this.tileHeight);
            this.worldWidth = columns * this.tileWidth;
            this.worldHeight = rows * this.tileHeight;
            this.mainCamera.resetSprites(700, false);
        }
    }

    @Override
    public void onLayerSetup(int type, int value) {
        // Values for the rear layer are ignored.
        if (this.loadPhase == 0) {
            return;
        }
        switch (type) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 49:
            case 50:
            case 95:
            case 96:
            case 97:
            case 98:
            case 119:
            case 120:
            case 122:
            case 123:
                // These types accumulate, so entityTotal must be reset before a new map loads.
                this.entityTotal += value;
                return;
            case 63:
                this.layoutMode = (byte) value;
                return;
            case 124:
                // Type 124 sets spawnTotal and sizes pathTable in the same step. initItems and
                // paintItems use spawnTotal as their count.
                this.pathTable = new int[this.spawnTotal = value][2];
                return;
            default:
                return;
        }
    }

    /**
     * Start-up work that loadResources runs once, after the record stores are read: sound, effects,
     * the application properties and, unless a saved language was applied, the default language.
     */
    void prepareGame() {
        // random must exist before playAction can draw an attack variant.
        random = new Random();
        sounds.init();
        world.initEffects();
        world.loadPalette();
        readAppProperties();
        if (localeReader == null) {
            readLanguage();
            setLocale(language);
            loadButtons(language);
        }
        // Sets demoUrl from the demoURL__ property for the language code.
        loadDemoInfo(language);
    }

    /** Also keeps the raw code for the screens that read keys themselves (the language lists). */
    protected void keyPressed(int keyCode) {
        // The base class handles the key first, then gameState.pressedKey records the raw code
        // until update clears it.
        super.keyPressed(keyCode);
        if (gameState != null) {
            gameState.pressedKey = keyCode;
        }
    }
}
