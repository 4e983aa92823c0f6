import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas
        extends GameCanvasBase
        implements LookupTables, LayoutTables {

    /**
     * The static sprite arrays and loaded flags belong to the class, not to one canvas, so a
     * second instance sees and changes the same values.
     */
    public static AnimatedSprite[] playerEffectSprites;
    public static AnimatedSprite[] enemyEffectSprites;
    public static AnimatedSprite[] bossEffectSprites;
    public static AnimatedSprite[] itemEffectSprites;
    static PartLibrary sharedParts;
    public static String statusText = "";
    public static boolean levelLoaded = false;
    public static boolean musicLoaded = false;
    public static boolean menuLoaded = false;
    public static boolean fontLoaded = false;
    public static boolean hudLoaded = false;
    public static boolean playerLoaded = false;
    public static boolean enemiesLoaded = false;
    public static boolean itemsLoaded = false;
    public static boolean effectsLoaded = false;
    public static boolean bossLoaded = false;
    public static boolean tilesLoaded = false;
    public static boolean splashLoaded = false;
    public static boolean textLoaded = false;
    public static boolean soundsLoaded = false;
    public static boolean mapLoaded = false;
    public static boolean cutsceneLoaded = false;
    /** Number of rows allocated for entityData. */
    public static int slotCount = 50;
    /**
     * playAction drives actors[1][0] and actors[12][64], so both rows must be filled before any
     * action plays.
     */
    public AnimatedSprite[][] actors;
    public TextRenderer gameData;
    GameState gameState;
    EnemyManager world;
    InputController hud;
    public StringPool textPack;
    Random random;
    public Image introImage;
    public Image menuImage;
    public Image overlayImage;
    SpriteFrame[] playerFrames;
    PartLibrary playerParts;
    SpriteFrame[] enemyFrames;
    public SpriteFrame[] bulletFrames;
    PartLibrary bulletParts;
    AnimatedSprite[][] effectSprites;
    boolean menuPending;
    boolean optionPending;
    boolean sampleReady;
    boolean optionOn;
    public TextRenderer scoreText;
    public TextRenderer banner;
    BillingManager shop;
    String billingFlag;
    byte[] keyMap;
    public SpriteFrame[] hudFrames;
    public PartLibrary hudLayer;
    int hudLeft;
    int hudRight;
    SpriteFrame[] auxFrames;
    PartLibrary auxCache;
    AnimatedSprite[] auxSprites;
    boolean hardMode;
    boolean hasPendingItem;
    boolean lowFunds;
    public Graphics graphics;
    public int viewHeight;
    public TileLayer mainCamera;
    public TileLayer backCamera;
    SpriteFrame[] itemFrames;
    PartLibrary itemSet;
    AnimatedSprite[] itemSprites;
    Image cachedImage;
    public int viewX;
    public int viewY;
    public int viewWidth;
    SpriteFrame[] backgroundFrames;
    SpriteFrame[] foregroundFrames;
    SpriteFrame[] sceneryFrames;
    SpriteFrame[] pickupFrames;
    SpriteFrame[] projectileFrames;
    SpriteFrame[] explosionFrames;
    PartLibrary backgroundParts;
    PartLibrary foregroundParts;
    PartLibrary sceneryParts;
    PartLibrary pickupParts;
    PartLibrary projectileParts;
    PartLibrary explosionParts;
    PartLibrary portraitParts;
    PartLibrary iconParts;
    PartLibrary fontParts;
    PartLibrary buttonParts;
    PartLibrary arrowParts;
    PartLibrary panelParts;
    PartLibrary dialogParts;
    PartLibrary mapParts;
    PartLibrary doorParts;
    boolean transitionActive;
    SpriteFrame[] portraitFrames;
    SpriteFrame[] iconFrames;
    SpriteFrame[] fontFrames;
    SpriteFrame[] buttonFrames;
    SpriteFrame[] arrowFrames;
    SpriteFrame[] panelFrames;
    SpriteFrame[] dialogFrames;
    SpriteFrame[] mapFrames;
    SpriteFrame[] doorFrames;
    SpriteFrame[] platformFrames;
    boolean textWrapped;
    char[] textBuffer;
    public short[][] bulletData;
    CollisionCell[][] collisionGrid;
    int layerIndex;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public AnimatedSprite[][] enemySprites;
    CollisionCell[][] hitGrid;
    public SpriteFrame[] uiFrames;
    PartLibrary uiParts;
    AnimatedSprite[] uiSprites;
    short comboCount;
    public int lives;
    int checkpoint;
    int[][] spawnTable;
    int spawnCount;
    public int targetX;
    public int targetY;
    public boolean targetLocked;
    public int score = 0;
    public int frameCount = 0;
    public int tickCount = 0;
    public int backgroundColor = 8135688;
    int loadProgressMax = 100;
    public int loadProgress = 0;
    String version = "";
    boolean versionChecked = false;
    /**
     * -99 is the "no key pending" value.
     */
    public int pendingKey = -99;
    /**
     * Fixed kind codes 0 to 4, set once in the constructor.
     */
    public final int kindA;
    public final int kindB;
    public final int kindC;
    public final int kindD;
    public final int kindE;
    /** Touch areas as {x, y, width, height, id}. */
    public int[][] touchZones;
    int touchX;
    int touchY;
    boolean touchActive;
    int touchZone;
    boolean touchHeld;
    public int menuIndex;
    public int selectedItem;
    public int menuScroll;
    public int menuPage;
    public int menuOffset;
    public int menuItemHeight;
    int blinkTimer;
    boolean blinkOn;
    int soundVolume;
    int musicVolume;
    int vibrationLevel;
    int shakeTimer;
    int shakeAmount;
    int shakeOffset;
    int maxHealth;
    int health;
    int energy;
    public int gold;
    boolean messageShown;
    int messageCapacity;
    Vector messages;
    String[][] messageLines;
    int messageSpeed;
    int messageDuration;
    int messageTimer;
    int messageLimit;
    int messageRows;
    int messageScroll;
    public int focusId;
    public int focusTime;
    int focusState;
    int idleCount;
    int hitEnemy;
    int hitItem;
    int hitDoor;
    int hitSwitch;
    int hitPlatform;
    boolean landed;
    boolean wallHit;
    byte pendingAction;
    boolean armed;
    int lastAction;
    int lastActionFrame;
    int variant;
    public short playerX;
    public short playerY;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public byte facing;
    public byte actionParam;
    public byte actionState;
    public byte previousState;
    public boolean onGround;
    int jumpHeight;
    int jumpFrames;
    int jumpStart;
    byte jumpPhase;
    public int targetEnemy;
    int attackTimer;
    int attackCount;
    byte attackPower;
    boolean attackReady;
    int knockbackX;
    int knockbackY;
    int liftSpeed;
    public int queuedAction;
    int comboTimer;
    int comboStep;
    SpriteFrame[] slotFrames;
    public byte difficulty;
    public int elapsedTime;
    public short cameraX;
    public short cameraY;
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    public int worldWidth;
    public int worldHeight;
    public boolean cameraFollow;
    public int panX;
    public int panY;
    public int panTargetX;
    public int panTargetY;
    public short[][] stageRecords;
    public byte currentStage;
    boolean stageUnlocked;
    public byte chapter;
    public byte chapterStage;
    public int bestScore;
    public int totalScore;
    short speedScale;
    short jumpScale;
    short gravityScale;
    short frictionScale;
    short damageScale;
    short defenseScale;
    short attackScale;
    short rangeScale;
    short healScale;
    short regenScale;
    short dropScale;
    short xpScale;
    short bonusScale;
    short timeScale;
    short volumeScale;
    int[] unlockCodes;
    int[] secretCodes;
    int codeIndex;
    int scrollOffsetX;
    int scrollOffsetY;
    int frameDelay;
    int lastFrameTime;
    int hudHeight;
    SpriteFrame[][] layerFrames;
    PartLibrary[] layerParts;
    public int[] leftLabelIds;
    public int[] rightLabelIds;
    int[][] entityData;
    int entityCount;
    int nearestEntity;
    int lockedEntity;
    boolean entitiesDirty;
    int bossEntity;
    int[][] particleData;
    short particleCount;
    String[] menuLabels;
    String titleText;
    String subtitleText;
    String hintText;
    String footerText;
    boolean textReady;
    String leftSoftLabel;
    String rightSoftLabel;
    int textScroll;
    String dialogText;
    String dialogSpeaker;
    String language;
    int maxLanguages;
    String languageFile;
    int languageIndex;
    String operatorName;
    short bulletCount;
    int bulletTimer;
    int bulletCooldown;
    public int activeBullet;
    public int ammo;
    public byte weaponType;
    public byte weaponLevel;
    public int killCount;
    int pageIndex;
    int pageCount;
    public String[] obstacleTypeNames;
    public String[] directionNames;
    public String[] movementNames;
    public String[] obstacleStateNames;
    public String[] pickupNames;
    public String[] visibilityNames;
    public String[] attackTypeNames;
    public String[] dodgeNames;
    public String[] collectedNames;
    public int editorCursor;
    public int editorX;
    public int editorY;
    public int editorWidth;
    public int editorHeight;
    public int editorValue;
    public int editorField;

    public GameCanvas(MIDlet midlet) {
        super(midlet);
        this.kindA = 0;
        this.kindB = 1;
        this.kindC = 2;
        this.kindD = 3;
        this.kindE = 4;
        // Each row is {x, y, width, height, id}. For example, the first zone covers x 28..78 and y
        // 193..257.
        touchZones = new int[][]{
                {28, 193, 51, 65, 1},
                {79, 193, 68, 65, 2},
                {147, 193, 56, 65, 3},
                {8, 258, 71, 44, 4},
                {147, 258, 76, 44, 6},
                {79, 302, 68, 65, 8},
                {488, 221, 93, 113, 5},
                {0, 0, 60, 70, 9}
        };
        touchX = 0;
        touchY = 0;
        touchActive = false;
        touchZone = 0;
        touchHeld = false;
        menuIndex = 0;
        // -1 means nothing is selected. The hit*, target and entity index fields below use the
        // same convention.
        selectedItem = -1;
        menuScroll = 0;
        menuPage = 1;
        menuOffset = 0;
        menuItemHeight = 20;
        blinkTimer = 0;
        blinkOn = false;
        soundVolume = 1;
        musicVolume = 2;
        vibrationLevel = 0;
        shakeTimer = 0;
        shakeAmount = 5;
        shakeOffset = 0;
        maxHealth = 100;
        health = 0;
        energy = 0;
        gold = 0;
        messageShown = false;
        messageCapacity = 20;
        // The Vector capacity is only an initial size. messageLines, however, is fixed at 6 rows
        // by messageCapacity columns and does not grow.
        messages = new Vector(messageCapacity);
        messageLines = new String[6][messageCapacity];
        messageSpeed = 2;
        messageDuration = 40;
        messageTimer = 0;
        messageLimit = 5;
        messageRows = 3;
        messageScroll = 0;
        focusId = -1;
        // A start time of -100 places the last focus change well in the past.
        focusTime = -100;
        focusState = 0;
        idleCount = 0;
        hitEnemy = -1;
        hitItem = -1;
        hitDoor = -1;
        hitSwitch = -1;
        hitPlatform = -1;
        landed = false;
        wallHit = false;
        pendingAction = -1;
        armed = true;
        lastAction = -1;
        lastActionFrame = -1;
        variant = 0;
        playerX = 0;
        playerY = 0;
        velocityX = 0;
        velocityY = 0;
        accelX = 0;
        accelY = 0;
        facing = 0;
        actionParam = 0;
        actionState = 0;
        previousState = 0;
        onGround = false;
        jumpHeight = 25;
        jumpFrames = 15;
        // -1 marks that no jump is in progress.
        jumpStart = -1;
        jumpPhase = 0;
        targetEnemy = -1;
        attackTimer = 0;
        attackCount = 0;
        attackPower = 1;
        attackReady = true;
        knockbackX = 0;
        knockbackY = 0;
        liftSpeed = 0;
        queuedAction = -1;
        comboTimer = 0;
        comboStep = 0;
        // Fixed at 24 slots.
        slotFrames = new SpriteFrame[24];
        difficulty = 1;
        elapsedTime = 0;
        cameraX = 0;
        cameraY = 0;
        boundsLeft = 0;
        boundsTop = 0;
        boundsRight = 0;
        boundsBottom = 0;
        worldWidth = 0;
        worldHeight = 0;
        cameraFollow = true;
        panX = 0;
        panY = 0;
        panTargetX = 0;
        panTargetY = 0;
        // 12 stage rows, each holding 3 short values.
        stageRecords = new short[12][3];
        currentStage = 0;
        stageUnlocked = false;
        chapter = 0;
        chapterStage = 0;
        bestScore = 0;
        totalScore = 0;
        speedScale = 512;
        jumpScale = 512;
        gravityScale = 512;
        frictionScale = 512;
        damageScale = 512;
        defenseScale = 512;
        attackScale = 512;
        rangeScale = 512;
        healScale = 512;
        regenScale = 512;
        dropScale = 512;
        xpScale = 512;
        // bonusScale alone starts at 0; every other scale starts at 512.
        bonusScale = 0;
        timeScale = 512;
        volumeScale = 512;
        unlockCodes = new int[]{4097, 3072, 12291, 15363};
        secretCodes = new int[]{21505, 12290, 15362};
        codeIndex = 0;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        frameDelay = 333;
        lastFrameTime = 0;
        hudHeight = 82;
        layerFrames = new SpriteFrame[3][];
        layerParts = new PartLibrary[3];
        leftLabelIds = new int[]{23560, 23557, 23558, 23559};
        rightLabelIds = new int[]{23555, 23552, 23553, 23554};
        // Sized from slotCount at construction time. Changing slotCount afterwards does not resize
        // this instance's table.
        entityData = new int[slotCount][12];
        entityCount = 0;
        nearestEntity = -1;
        lockedEntity = -1;
        entitiesDirty = false;
        bossEntity = -1;
        // Room for at most 100 particles of 3 ints each. particleCount is a short, which is enough
        // for this size.
        particleData = new int[100][3];
        particleCount = 0;
        menuLabels = null;
        titleText = null;
        subtitleText = null;
        hintText = null;
        footerText = null;
        textReady = false;
        leftSoftLabel = null;
        rightSoftLabel = null;
        textScroll = 0;
        dialogText = "";
        dialogSpeaker = "";
        language = "en";
        maxLanguages = 13;
        languageFile = "";
        languageIndex = 0;
        operatorName = "";
        bulletCount = 0;
        bulletTimer = 0;
        bulletCooldown = 0;
        activeBullet = -1;
        ammo = 0;
        weaponType = 0;
        weaponLevel = 0;
        killCount = 0;
        pageIndex = 0;
        pageCount = 1;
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
        editorCursor = 0;
        editorX = 0;
        editorY = 0;
        editorWidth = 0;
        editorHeight = 0;
        editorValue = 0;
        editorField = 0;
    }

    /**
     * Resolves a "jad:KEY" or "jad:KEY|prefix" value through the MIDlet's application properties.
     * With a prefix, the result is prefix + "&url=" + the encoded property value, or the bare
     * property value if that would be longer than 128 characters. Other values are returned as is.
     */
    private String readJadProperty(String key) {
        // Anything without the "jad:" prefix is returned unchanged, so plain strings and already
        // resolved values can go through this method too.
        if (!key.startsWith("jad:")) return key;
        String jad = key.substring("jad:".length());
        // Only the last '|' splits key from prefix, so a key may itself contain '|'. For
        // "jad:A|B|p" the key is "A|B" and the prefix is "p".
        int sep = jad.lastIndexOf('|');
        // A missing prefix, or one that is empty or only whitespace after trimming, falls back to
        // a plain lookup. So "jad:KEY|" and "jad:KEY| " behave like "jad:KEY".
        if (sep == -1 || jad.substring(sep + 1).trim().length() == 0) {
            String pk = (sep == -1) ? jad : jad.substring(0, sep);
            // MIDlet.getAppProperty returns null for an absent property, and that null is passed
            // on to the caller.
            String prop = midlet.getAppProperty(pk);
            return prop;
        }
        String k = jad.substring(0, sep);
        String t = jad.substring(sep + 1);

        String target = midlet.getAppProperty(k);
        // A missing property yields null rather than a prefix with an empty url parameter.
        if (target == null) return null;
        // The prefix is used as given, not encoded; only the property value is form-encoded.
        String line = t + "&url=" + encodeUrl(target);
        // The 128-character limit counts the prefix, "&url=" and the encoded value together. For
        // example, a 100-character prefix leaves 23 characters for the encoded value before the
        // bare value is returned instead.
        return (line.length() > 128) ? target : line;
    }

    // Form-encodes a string: spaces become '+', letters, digits, '-', '_' and '.' stay,
    // any other character becomes '%' followed by its code in lowercase hex.
    private static String encodeUrl(String s) {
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
                // Integer.toString adds no padding. The digits are exactly the character's hex
                // value, so characters above 255 produce more than two digits.
                sb.append(Integer.toString(c, 16));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts the player animation for the given action; idle selects the variant (direction).
     * When armed, most actions pick their sequence by the game state's equipment level.
     */
    public void playAction(byte sfx, byte idle, int x) {
        // An idle of -1 leaves everything untouched, including actionState, and sends no
        // broadcast.
        if (idle == -1) {
            return;
        }
        // Each armed sequence block below sits in pairs by equip level: base + 2 * level + idle.
        // For example, case 0 at level 2 with idle 1 gives 39 + 4 + 1 = 44. Level -1 shares level
        // 0's pair. Any level outside -1..4 leaves the current sequence playing, but actionState
        // is still updated below.
        switch (sfx) {
            case 0:
                if (!armed) {
                    actors[1][0].setSequence(0 + idle);
                    break;
                }
                switch (gameState.equipLevel) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(39 + idle);
                        break;
                    case 1:
                        actors[1][0].setSequence(41 + idle);
                        break;
                    case 2:
                        actors[1][0].setSequence(43 + idle);
                        break;
                    case 3:
                        actors[1][0].setSequence(45 + idle);
                        break;
                    case 4:
                        actors[1][0].setSequence(47 + idle);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                if (!armed) {
                    actors[1][0].setSequence(12 + idle);
                } else {
                    switch (gameState.equipLevel) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(122 + idle);
                            break;
                        case 1:
                            actors[1][0].setSequence(124 + idle);
                            break;
                        case 2:
                            actors[1][0].setSequence(126 + idle);
                            break;
                        case 3:
                            actors[1][0].setSequence(128 + idle);
                            break;
                        case 4:
                            actors[1][0].setSequence(130 + idle);
                            break;
                        default:
                            break;
                    }
                }
                this.actionParam = idle;
                break;
            case 2:
                if (!armed) {
                    actors[1][0].setSequence(2 + idle);
                    break;
                }
                switch (gameState.equipLevel) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(50 + idle);
                        break;
                    case 1:
                        actors[1][0].setSequence(52 + idle);
                        break;
                    case 2:
                        actors[1][0].setSequence(54 + idle);
                        break;
                    case 3:
                        actors[1][0].setSequence(56 + idle);
                        break;
                    case 4:
                        actors[1][0].setSequence(58 + idle);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            // Actions 3 and 22 share one animation set and also reset the idle counter and
            // lastAction.
            case 22:
                idleCount = 0;
                lastAction = 0;
                if (!armed) {
                    actors[1][0].setSequence(4 + idle);
                } else {
                    switch (gameState.equipLevel) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(72 + idle);
                            break;
                        case 1:
                            actors[1][0].setSequence(74 + idle);
                            break;
                        case 2:
                            actors[1][0].setSequence(76 + idle);
                            break;
                        case 3:
                            actors[1][0].setSequence(78 + idle);
                            break;
                        case 4:
                            actors[1][0].setSequence(80 + idle);
                            break;
                        default:
                            break;
                    }
                }
                // actionParam only takes idle values 0 and 1. Larger values pick a sequence but
                // keep the previous actionParam.
                if (idle < 2) {
                    this.actionParam = idle;
                }
                break;
            // Action 4 does not check armed; it always uses the equip-level sequences.
            case 4:
                switch (gameState.equipLevel) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(28 + idle);
                        break;
                    case 1:
                        // Only level 1 draws a new variant. At other levels the variant field
                        // keeps whatever value it last had.
                        variant = randomByte(0, 1);
                        if (variant == 0) {
                            actors[1][0].setSequence(30 + idle);
                            break;
                        }
                        actors[1][0].setSequence(109 + idle);
                        break;
                    case 2:
                        actors[1][0].setSequence(32 + idle);
                        break;
                    case 3:
                        actors[1][0].setSequence(34 + idle);
                        break;
                    case 4:
                        actors[1][0].setSequence(36 + idle);
                        break;
                    default:
                        break;
                }
                // The channel and the secondary sprite both depend on the level and variant chosen
                // above. Keep them in step with the switch if levels are added.
                if (gameState.equipLevel == 1) {
                    hud.updateChannel(16);
                } else {
                    hud.updateChannel(13);
                }
                if (gameState.equipLevel == 1) {
                    if (variant == 0) {
                        // actors[12] must hold at least 65 entries for this index.
                        actors[12][64].setSequence(13 + idle);
                    } else {
                        actors[12][64].setSequence(15 + idle);
                    }
                } else {
                    actors[12][64].setSequence(11 + idle);
                }
                this.actionParam = idle;
                break;
            case 6:
                if (!armed) {
                    actors[1][0].setSequence(16 + idle);
                } else {
                    switch (gameState.equipLevel) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(61 + idle);
                            break;
                        case 1:
                            actors[1][0].setSequence(63 + idle);
                            break;
                        case 2:
                            actors[1][0].setSequence(65 + idle);
                            break;
                        case 3:
                            actors[1][0].setSequence(67 + idle);
                            break;
                        case 4:
                            actors[1][0].setSequence(69 + idle);
                            break;
                        default:
                            break;
                    }
                }
                // Actions 6, 7 and 9 also turn the player, copying idle into facing. The other
                // actions leave facing alone.
                this.actionParam = idle;
                facing = this.actionParam;
                break;
            case 7:
                actors[1][0].setSequence(14 + idle);
                this.actionParam = idle;
                facing = this.actionParam;
                break;
            case 8:
                idleCount = 0;
                if (!armed) {
                    actors[1][0].setSequence(6 + idle);
                } else {
                    switch (gameState.equipLevel) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(143 + idle);
                            break;
                        case 1:
                            actors[1][0].setSequence(145 + idle);
                            break;
                        case 2:
                            actors[1][0].setSequence(147 + idle);
                            break;
                        case 3:
                            actors[1][0].setSequence(149 + idle);
                            break;
                        case 4:
                            actors[1][0].setSequence(151 + idle);
                            break;
                        default:
                            break;
                    }
                }
                this.actionParam = idle;
                break;
            case 9:
                actors[1][0].setSequence(10 + idle);
                this.actionParam = idle;
                facing = this.actionParam;
                break;
            case 15:
                actors[1][0].setSequence(21 + idle);
                this.actionParam = idle;
                break;
            // When armed, action 19 plays action 26 with idle 1 instead and queues 19 in
            // queuedAction. Setting sfx to 26 makes actionState end up as 26, not 19. The nested
            // call already broadcasts (26, 1), and the broadcast below sends (26, idle) again when
            // linked.
            case 19:
                if (armed) {
                    sfx = 26;
                    playAction((byte) 26, (byte) 1, 1);
                    queuedAction = 19;
                } else {
                    // The unarmed variant uses one fixed sequence regardless of idle, and starts
                    // an upward lift.
                    actors[1][0].setSequence(20);
                    liftSpeed = -25;
                }
                gameState.signal(101);
                // This assignment overrides the actionParam of 1 that the nested call set for
                // action 26.
                this.actionParam = idle;
                break;
            // Action 20 ignores idle for the sequence and always resets actionParam to 0, but it
            // is still skipped when idle is -1.
            case 20:
                actors[1][0].setSequence(114);
                gameState.signal(101);
                this.actionParam = 0;
                break;
            case 21:
                if (!armed) {
                    actors[1][0].setSequence(25 + idle);
                } else {
                    switch (gameState.equipLevel) {
                        case -1:
                        case 0:
                            actors[1][0].setSequence(133 + idle);
                            break;
                        case 1:
                            actors[1][0].setSequence(135 + idle);
                            break;
                        case 2:
                            actors[1][0].setSequence(137 + idle);
                            break;
                        case 3:
                            actors[1][0].setSequence(139 + idle);
                            break;
                        case 4:
                            actors[1][0].setSequence(141 + idle);
                            break;
                        default:
                            break;
                    }
                }
                this.actionParam = idle;
                break;
            // Actions 24 and 25 fix actionParam at 1 whatever idle is.
            case 24:
                actors[1][0].setSequence(117 + idle);
                this.actionParam = 1;
                break;
            case 25:
                actors[1][0].setSequence(119 + idle);
                this.actionParam = 1;
                break;
            // Action 26 has no unarmed branch; it is also reached from action 19 when armed.
            case 26:
                switch (gameState.equipLevel) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(94 + idle);
                        break;
                    case 1:
                        actors[1][0].setSequence(96 + idle);
                        break;
                    case 2:
                        actors[1][0].setSequence(98 + idle);
                        break;
                    case 3:
                        actors[1][0].setSequence(100 + idle);
                        break;
                    case 4:
                        actors[1][0].setSequence(102 + idle);
                        break;
                    default:
                        break;
                }
                this.actionParam = idle;
                break;
            case 27:
                switch (gameState.equipLevel) {
                    case -1:
                    case 0:
                        actors[1][0].setSequence(83 + idle);
                        break;
                    case 1:
                        actors[1][0].setSequence(85 + idle);
                        break;
                    case 2:
                        actors[1][0].setSequence(87 + idle);
                        break;
                    case 3:
                        actors[1][0].setSequence(89 + idle);
                        break;
                    case 4:
                        actors[1][0].setSequence(91 + idle);
                        break;
                    default:
                        break;
                }
                this.actionParam = idle;
                break;
            default:
                break;
        }
        // Set for every action code, including codes with no case, so actionState can hold a value
        // that started no animation.
        this.actionState = sfx;
        // Only a non-negative linkId sends the action on; a negative value means no broadcast.
        if (gameState.linkId >= 0) {
            broadcastAction(sfx, idle);
        }
    }

    /** Appends one record to bulletData; the third column always starts at 0. */
    public void addEntry(int OPT, int N, byte A, short DEX, short ITEM, byte EXTR, short S, byte SFF, byte OW, byte F) {
        // The int arguments are narrowed to short, so values outside -32768..32767 wrap. For
        // example, 40000 is stored as -25536.
        bulletData[bulletCount][0] = (short) OPT;
        bulletData[bulletCount][1] = (short) N;
        bulletData[bulletCount][2] = 0;
        bulletData[bulletCount][3] = DEX;
        bulletData[bulletCount][4] = ITEM;
        bulletData[bulletCount][5] = EXTR;
        bulletData[bulletCount][6] = S;
        bulletData[bulletCount][7] = SFF;
        bulletData[bulletCount][8] = OW;
        bulletData[bulletCount][9] = F;
        bulletCount++;
    }

}
