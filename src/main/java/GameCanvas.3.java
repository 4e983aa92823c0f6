import java.lang.reflect.Array;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the staged level loading, the enemy and pickup logic and the HUD, fed from
 * ResourceLoader sheets. Each sheet is loaded as a frame array plus a SpriteSheet, and setFrames
 * joins the two before any sprite draws from it.
 */
public class GameCanvas extends GameCanvasBase implements LookupTables, LayoutTables {
    public static AnimatedSprite[] bossSprites;
    static SpriteSheet stripLayer;
    public AnimatedSprite[][] actors;
    GameState gameState;
    World world;
    Hud hud;
    public FrameData[] bulletFrames;
    SpriteSheet bulletLayer;
    AnimatedSprite[][] effectFrames;
    public TextRenderer banner;
    public FrameData[] hudFrames;
    public SpriteSheet hudLayer;
    int hudLeft;
    int hudRight;
    FrameData[] auxLayers;
    SpriteSheet auxCache;
    AnimatedSprite[] auxSprites;
    boolean hardMode;
    public Graphics graphics;
    FrameData[] sheetFramesJ;
    FrameData[] enemyFramesC;
    FrameData[] enemyFramesB;
    FrameData[] enemyFramesD;
    FrameData[] enemyFramesE;
    FrameData[] enemyFramesF;
    SpriteSheet cacheG;
    SpriteSheet cacheH;
    SpriteSheet cacheI;
    SpriteSheet cacheJ;
    SpriteSheet cacheK;
    SpriteSheet cacheL;
    SpriteSheet cacheM;
    SpriteSheet cacheN;
    SpriteSheet cacheO;
    SpriteSheet cacheP;
    SpriteSheet cacheQ;
    SpriteSheet cacheR;
    SpriteSheet cacheS;
    SpriteSheet enemyLayerH;
    SpriteSheet cacheU;
    boolean levelDone;
    FrameData[] introFrames;
    FrameData[] fxFramesB;
    FrameData[] fxFramesA;
    FrameData[] sheetFramesK;
    FrameData[] enemyFramesG;
    FrameData[] enemyFramesH;
    FrameData[] enemyFramesI;
    FrameData[] enemyFramesJ;
    FrameData[] effectFramesA;
    FrameData[] effectFramesC;
    char[] languageChars;
    /**
     * One row per pickup, 201 rows by 10 columns from initPositions. Column 0 is x, 1 is y, 2 is
     * collected state, 3 is the kind, 4 is -1 once removed, 5 is the trigger switch, 6 is the
     * sequence to play on pickup, 8 selects drawing (0 draws) and 9 is the amount.
     */
    public short[][] bulletData;
    Rect[][] bulletSprites;
    public AnimatedSprite[][] shadows;
    Rect[][] spawnSprites;
    public FrameData[] trailFrames;
    SpriteSheet trailLayer;
    AnimatedSprite[] trailSprites;
    short bonusCount;
    /**
     * Money starts at 100 and only grows, through kind-2 pickups in updateBullets.
     */
    int money = 100;
    public int animTick = 0;
    String version = "";
    boolean billingEnabled = false;
    boolean transition;
    int transitionTimer;
    int bonusLimit;
    int homeX;
    int homeY;
    public int prevScreen;
    boolean deathPending;
    public int posX;
    public int posY;
    public byte actionParam;
    public byte actionState;
    public boolean respawning;
    byte actionState2;
    int groundOffset;
    public int selectedItem;
    public byte mode;
    public int camX;
    public int camY;
    public int leftLimit;
    public int modeB;
    short boundA;
    short boundB;
    short boundK;
    short boundL;
    short hazardMinB;
    short hazardMaxB;
    short boundC;
    short boundD;
    short boundE;
    short boundF;
    short boundG;
    int introTimer;
    int introStep;
    int shotTimer;
    FrameData[][] spawnArrays;
    SpriteSheet[] spawnLayers;
    public int[] spawnFrameIds;
    public int[] spawnLayerIds;
    /**
     * One row per enemy: x, y, state, type, -1 in column 4 once removed, a logic switch, the
     * sequence to play, direction (0 left, 1 right) and a value the loop reads but does not use.
     */
    int[][] enemyData;
    int enemyCount;
    int bossId;
    int eventMark;
    int[][] bonusData;
    String[] demoNames;
    String portalUrl;
    String communityUrl;
    String rimUrl;
    String publisherUrl;
    boolean demoFlag;
    int languageCount;
    String languageList;
    String languageRest;
    String defaultLanguage;
    int maxLanguages;
    String operator;
    short bulletCount;
    public int extraTimer;
    public String[] textLines;

    public void drawFrameBorder() {
        graphics.setColor(41, 41, 53);
        graphics.setColor(0x000000);
        // The panel is inset 20 px at the sides, starts at y 85 and is 140 px shorter than the
        // screen; a 240x320 screen gives a 200x180 panel. The two outlines below sit 1 and 2 px
        // outside it.
        drawPainter(graphics, 20, 85, gameState.getScreenWidth() - 40, gameState.getScreenHeight() - 120 - 20, 175);
        graphics.setColor(0x000000);
        graphics.drawRect(19, 84, gameState.getScreenWidth() - 40 + 1, gameState.getScreenHeight() - 120 - 20 + 1);
        graphics.setColor(0x6D6F48);
        graphics.drawRect(18, 83, gameState.getScreenWidth() - 40 + 3, gameState.getScreenHeight() - 120 - 20 + 3);
    }

    public void updateTick() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, gameState.getScreenWidth(), gameState.getScreenHeight());
        world.offsetY = 0;
        graphics.setColor(0);
        graphics.fillRect(0, 0, gameState.getScreenWidth(), gameState.getScreenHeight());
        bossSprites[0].setX(320);
        bossSprites[0].setY(0);
        bossSprites[0].setFlip(0);
        bossSprites[0].paint(graphics);
        bossSprites[0].advance(animTick);

        // Caps at 150 and stays there until the reset below sets it back to 0.
        if (introTimer < 150) {
            introTimer++;
        }
        // Blinks the prompt: it shows while stateTimer>>2 is even, so it is on for 4 ticks and off
        // for 4.
        if (((gameState.stateTimer >> 2) % 2) == 0) {
            gameState.drawWrappedText(lookupText(50), gameState.getScreenWidth() >> 1, gameState.getScreenWidth() - 20, 3,
                gameState.getScreenHeight() - 40, 0x11, 0, 0);
        }

        // the timer is compared before it is advanced
        if (gameState.stateTimer++ > 160) {
            // Runs on the tick the timer held 161 before the increment, so the staged loads in the
            // switch below fire once each on the way up.
            gameState.stateTimer = 0;
            introTimer = 0;
            introStep = 0;
            levelDone = false;
            shotTimer = 0;

            // Respawning in mode 1 or 3 goes to screen 36, with actionState2 set to 0 or 4. Every
            // other case goes to screen 12, and a respawn in mode 2 or 4 first queues message 169
            // or 172.
            if (!respawning || (mode != 1 && mode != 3)) {
                if (respawning && (mode == 2 || mode == 4)) {
                    if (mode == 4) {
                        gameState.pendingMessage = 172;
                    } else {
                        gameState.pendingMessage = 169;
                    }
                    gameState.messageShown = true;
                    gameState.messageChoice = -1;
                }
                showPendingMenu();
                gameState.SCREEN = 12;
            } else {
                if (mode == 1) {
                    actionState2 = 0;
                } else {
                    actionState2 = 4;
                }
                gameState.SCREEN = 36;
            }

            gameState.resetKeys();
            gameState.playSound(55);
            applyMoveParams(3);
            ResourceLoader.decodeStream(null);
        }

        // Loading is spread across ticks in this order: 5 releases old resources and loads the HUD
        // sheet, 10 builds actors, 20 loads mode assets into actors, 40 resets the level and fills
        // the pools, 50 loads the aux HUD sheet. Moving a case ahead of 10 would touch actors
        // while it is null.
        switch (gameState.stateTimer) {
            case 50:
                resetToIdle();
                loadHudAssets();
                deathPending = true;
                setDefaultFacing(27, 1);
                if (mode == 2 || mode == 3) {
                    initItems();
                }
                break;
            case 40:
                resetLevel();
                bulletFrames = ResourceLoader.loadFrames(17409);
                bulletLayer = ResourceLoader.getInfo(17408);
                bulletLayer.setFrames(bulletFrames);
                // One single-sprite slot per extraTimer count, all sharing bulletLayer. A negative
                // extraTimer throws NegativeArraySizeException.
                effectFrames = new AnimatedSprite[extraTimer][];

                for (int i = 0; i < extraTimer; i++) {
                    effectFrames[i] = new AnimatedSprite[1];
                    effectFrames[i][0] = new AnimatedSprite();
                    effectFrames[i][0].setSheet(bulletLayer);
                }

                effectFramesA = ResourceLoader.loadFrames(10241);
                cacheP = ResourceLoader.getInfo(10240);
                cacheP.setFrames(effectFramesA);

                // The pool of 100 is kept if it already exists, and only empty slots get a new
                // sprite, so existing sprites keep their state.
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
                // Same shape as new int[100][3]: at most 100 bonus tiles, each holding x, y and a
                // layer index for drawTiles.
                int[] dims = new int[] {100, 3};
                bonusData = (int[][]) Array.newInstance(
                    Integer.TYPE, dims);

                // Case 5 sets actors to null on an earlier tick, so in the normal sequence this
                // builds a fresh 14-slot array.
                if (actors == null) {
                    actors = new AnimatedSprite[14][];
                }

                introFrames = ResourceLoader.loadFrames(8193);
                cacheG = ResourceLoader.getInfo(8192);
                cacheG.setFrames(introFrames);
                actors[1] = new AnimatedSprite[2];
                actors[1][0] = new AnimatedSprite();
                actors[1][0].setSheet(cacheG);
                loadSpriteSets();
                enemyFramesE = ResourceLoader.loadFrames(20481);
                cacheR = ResourceLoader.getInfo(20480);
                cacheR.setFrames(enemyFramesE);
                break;
            case 5:
                // Drops every actor pool, including the 100-sprite pool of slot 12, so case 40
                // rebuilds it.
                actors = null;
                releaseLevelResources();
                if (!billingEnabled) {
                    gameState.stopSound();
                }

                resetTimer();
                initHud();
                break;
        }
    }

    /**
     * Loads the sheets for the current mode only; a mode outside 1 to 4 gets just the banner.
     * Modes 1 and 2 write into actors, so actors must already exist, as it does after case 10 of
     * updateTick.
     */
    public void loadLevelAssets() {
        banner = TextRenderer.create(3, 0xffff00);
        if (mode == 1) {
            enemyFramesD = ResourceLoader.loadFrames(28675);
            enemyLayerH = ResourceLoader.getInfo(28673);
            enemyLayerH.setFrames(enemyFramesD);
            enemyFramesF = ResourceLoader.loadFrames(27649);
            cacheS = ResourceLoader.getInfo(27648);
            cacheS.setFrames(enemyFramesF);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            fxFramesA = ResourceLoader.loadFrames(9217);
            cacheI = ResourceLoader.getInfo(9216);
            cacheI.setFrames(fxFramesA);
            enemyFramesI = ResourceLoader.loadFrames(19457);
            cacheN = ResourceLoader.getInfo(19456);
            cacheN.setFrames(enemyFramesI);
            actors[11] = new AnimatedSprite[1];
            actors[11][0] = new AnimatedSprite();
            actors[11][0].setSheet(cacheN);
            actors[11][0].setSequence(0);
            effectFramesC = ResourceLoader.loadFrames(22529);
            cacheQ = ResourceLoader.getInfo(22528);
            cacheQ.setFrames(effectFramesC);
        } else if (mode == 2) {
            fxFramesA = ResourceLoader.loadFrames(9217);
            cacheI = ResourceLoader.getInfo(9216);
            cacheI.setFrames(fxFramesA);
            fxFramesB = ResourceLoader.loadFrames(6145);
            cacheH = ResourceLoader.getInfo(6144);
            cacheH.setFrames(fxFramesB);
            enemyFramesJ = ResourceLoader.loadFrames(29697);
            cacheO = ResourceLoader.getInfo(29696);
            cacheO.setFrames(enemyFramesJ);
            actors[13] = new AnimatedSprite[1];
            actors[13][0] = new AnimatedSprite();
            actors[13][0].setSheet(cacheO);
            actors[13][0].setSequence(0);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            enemyFramesD = ResourceLoader.loadFrames(28674);
            enemyLayerH = ResourceLoader.getInfo(28672);
            enemyLayerH.setFrames(enemyFramesD);
            enemyFramesF = ResourceLoader.loadFrames(13315);
            cacheS = ResourceLoader.getInfo(13313);
            cacheS.setFrames(enemyFramesF);
        } else if (mode == 3) {
            enemyFramesC = ResourceLoader.loadFrames(14337);
            cacheU = ResourceLoader.getInfo(14336);
            cacheU.setFrames(enemyFramesC);
            fxFramesB = ResourceLoader.loadFrames(6145);
            cacheH = ResourceLoader.getInfo(6144);
            cacheH.setFrames(fxFramesB);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            enemyFramesF = ResourceLoader.loadFrames(13315);
            cacheS = ResourceLoader.getInfo(13313);
            cacheS.setFrames(enemyFramesF);
            enemyFramesH = ResourceLoader.loadFrames(16385);
            cacheM = ResourceLoader.getInfo(16384);
            cacheM.setFrames(enemyFramesH);
        } else if (mode == 4) {
            enemyFramesC = ResourceLoader.loadFrames(14337);
            cacheU = ResourceLoader.getInfo(14336);
            cacheU.setFrames(enemyFramesC);
            enemyFramesB = ResourceLoader.loadFrames(7169);
            stripLayer = ResourceLoader.getInfo(7168);
            stripLayer.setFrames(enemyFramesB);
            enemyFramesF = ResourceLoader.loadFrames(13314);
            cacheS = ResourceLoader.getInfo(13312);
            cacheS.setFrames(enemyFramesF);
            sheetFramesK = ResourceLoader.loadFrames(25601);
            cacheK = ResourceLoader.getInfo(25600);
            cacheK.setFrames(sheetFramesK);
            sheetFramesJ = ResourceLoader.loadFrames(24577);
            cacheJ = ResourceLoader.getInfo(24576);
            cacheJ.setFrames(sheetFramesJ);
            enemyFramesG = ResourceLoader.loadFrames(11265);
            cacheL = ResourceLoader.getInfo(11264);
            cacheL.setFrames(enemyFramesG);
        }
    }

    /**
     * Needs spawnArrays, spawnLayers, spawnFrameIds and spawnLayerIds to hold at least 3 entries.
     * Each shadows row has 2 slots, but only slot 0 gets a sprite.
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

    public void updateEnemies() {
        int cellAt = -1;

        for (int selected = 0; selected < enemyCount; selected++) {
            int enemyX = enemyData[selected][0];
            int enemyY = enemyData[selected][1];
            int flag = enemyData[selected][5];
            int palette = enemyData[selected][8];

            // The hit rect is rebuilt each tick: collect fills it relative to the sprite, then the
            // enemy position is added to get world coordinates.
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
                            // An enemy at rest (state 0) that the player touches moves to state 2
                            // and starts its sequence.
                            if ((enemyData[selected][2] != 1
                                    || !spawnSprites[selected][0].intersects(world.playerRect[0]) || actionState == 7)
                                    && enemyData[selected][2] == 0
                                    && spawnSprites[selected][0].intersects(world.playerRect[0])) {
                                enemyData[selected][2] = 2;
                                actors[9][selected].setSequence(enemyData[selected][6]);
                            }

                            if (enemyData[selected][3] == 4) {
                                // Probes the tile ahead of the sprite origin: 12 px for type 4 and
                                // 40 px for type 0.
                                cellAt = tileAt(actorAtX + 12, actorAtY);
                            } else if (enemyData[selected][3] == 0) {
                                cellAt = tileAt(actorAtX + 40, actorAtY);
                            }

                            if (enemyData[selected][2] == 1 || enemyData[selected][2] == 2) {
                                if (cellAt >= leftLimit && cellAt <= modeB || cellAt >= boundA
                                    && cellAt <= boundB) {
                                    // In mode 1, below y 480 a type-0 enemy enters state 3 and a
                                    // type-4 enemy is removed. Both cases unpause the world.
                                    if (mode == 1 && enemyData[selected][1] > 480) {
                                        if (enemyData[selected][3] == 0) {
                                            enemyData[selected][2] = 3;
                                        } else {
                                            enemyData[selected][4] = -1;
                                        }

                                        world.paused = false;
                                    }

                                    if (enemyData[selected][3] == 4) {
                                        // Direction column 7 maps 0 to -1 and 1 to +1, so type 4
                                        // moves 8 px a tick and type 0 moves 4. For example,
                                        // direction 1 adds 8 to x.
                                        enemyData[selected][0] += (enemyData[selected][7] * 2 - 1) * 8;
                                    } else {
                                        enemyData[selected][0] += (enemyData[selected][7] * 2 - 1) * 4;
                                    }
                                } else if (cellAt >= boundE && cellAt <= boundF
                                    || cellAt >= hazardMinB && cellAt <= hazardMaxB || cellAt >= boundC
                                    && cellAt <= boundD || cellAt == boundG) {
                                    // On these tiles the enemy also drops diagonally: 8 px each
                                    // way for type 4, 6 px for type 0.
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
                                                // A resting type-3 enemy that is overlapped switches
                                                // to state 1 and plays its sequence, and a state-2
                                                // mover falls back to state 1.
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
                                } else if (cellAt >= boundK && cellAt <= boundL) {
                                    actors[9][selected].setSequence(enemyData[selected][6]);
                                }
                            }
                            break;
                        case 3:
                            int spriteX = spawnSprites[selected][0].x - 8;
                            int spriteY = spawnSprites[selected][0].y;
                            int spriteW = spawnSprites[selected][0].width;
                            int spriteH = spawnSprites[selected][0].height;

                            // Pauses the world while the enemy sits between 150 and 250 px across
                            // the screen, unless it is already in state 2.
                            if (actorAtX - camX < 250 && actorAtX - camX > 150 && enemyData[selected][2] != 2) {
                                world.paused = true;
                            } else {
                                world.paused = false;
                            }

                            // posX and posY carry 8 fraction bits, so >>8 gives pixels; for
                            // example, 0x6400 is 100 px. The player point is offset by countTable
                            // for the current action and tested against the hit rect, which is
                            // widened 8 px to the left.
                            if (enemyData[selected][2] <= 2 && (posX >> 8) + countTable[actionParam][0]
                                >= spriteX && (posX >> 8) + countTable[actionParam][0] <= spriteX + spriteW
                                && (posY >> 8) - groundOffset >= spriteY && (posY >> 8) - groundOffset
                                <= spriteY + spriteH) {
                                bossId = 0;
                            }

                            // Triggers action 7 only during the first 3 frames of the animation,
                            // and only when the player is not already in action 7.
                            if (actionState != 7 && actors[9][selected].getFrameIndex() < 3
                                && enemyData[selected][2] != 2 && spawnSprites[selected][0]
                                .intersects(world.playerRect[0])) {
                                playAction((byte) 7, actionParam, 201);
                            }

                            if (enemyData[selected][2] == 2) {
                                actors[9][selected].setSequence(4);
                            }

                            // State 1 changes to state 2 once the sprite reports at least 1440 of
                            // remainder.
                            if (enemyData[selected][2] == 1
                                && actors[9][selected].getRemainder() >= 1440) {
                                enemyData[selected][2] = 2;
                            }
                            break;
                        case 6:
                            // The rect spans from 8 px left of the sprite to its right edge,
                            // because the width grows by the same 8.
                            spriteX = spawnSprites[selected][0].x - 8;
                            spriteY = spawnSprites[selected][0].y;
                            spriteW = spawnSprites[selected][0].width + 8;
                            spriteH = spawnSprites[selected][0].height;

                            if ((posX >> 8) + countTable[actionParam][0] >= spriteX
                                && (posX >> 8) + countTable[actionParam][0] <= spriteX + spriteW
                                && (posY >> 8) - groundOffset >= spriteY && (posY >> 8) - groundOffset
                                <= spriteY + spriteH && enemyData[selected][2] == 0) {
                                // Fires once: state 0 becomes 1, which stops the test from passing
                                // again.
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

    public void drawTiles() {
        // Needs cacheU, which only modes 3 and 4 load. Each bonus row is drawn relative to the
        // camera.
        for (int i = 0; i < bonusCount; i++) {
            cacheU.paintLayer(graphics, bonusData[i][2], bonusData[i][0] - camX, bonusData[i][1] - camY, 0);
        }
    }

    /**
     * Every read sits inside one try, so the first exception skips all later reads. A missing
     * LANGUAGES entry leaves the URLs, the demo flag and the operator unset, and a missing Demo or
     * Mobile_Operators value throws on equals and ends the method there.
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

            // Counts commas, so each language must be followed by a comma: "en,fr," gives 2, while
            // "en,fr" gives 1 and drops "fr". The count is then capped at maxLanguages.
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
     * throws, and defaultLanguage keeps its old value.
     */
    public void readLanguage() {
        try {
            languageList = midlet.getAppProperty("LANGUAGES");
            int commaPos = languageList.indexOf(',', 0);
            defaultLanguage = languageList.substring(0, commaPos);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the pickup table: 201 rows of 10 shorts, with column 0 set to -1 in every row and the
     * count back at 0.
     */
    public void initPositions() {
        bulletCount = 0;
        bulletData = null;
        int[] dims = {201, 10};
        bulletData = (short[][]) Array
            .newInstance(short.class, dims);

        for (short m = 0; m < 201; m++) {
            bulletData[m][0] = -1;
        }
    }

    public void updateBullets() {
        if (bulletCount > 0) {
            // Queues every pickup within 660 px of the player, as world.distance measures it, then
            // handles only the queued ids.
            for (int i = bulletCount - 1; i >= 0; i--) {
                if (world.distance(bulletData[i][0], bulletData[i][1], posX >> 8, posY >> 8) <= 660) {
                    world.pushPending(i);
                }
            }

            for (int j = 0; j < world.pendingCount; j++) {
                int selected = world.pendingIds[j];
                int flag = bulletData[selected][3];
                int baseX = bulletData[selected][0];
                int baseY = bulletData[selected][1];
                int trigger = bulletData[selected][5];
                int palette = bulletData[selected][8];

                bulletSprites[selected][0].x = 0;
                bulletSprites[selected][0].y = 0;

                if (bulletData[selected][4] != -1) {
                    if (palette == 0) {
                        actors[10][selected].collect(bulletSprites[selected], 0);
                        bulletSprites[selected][0].x += baseX;
                        bulletSprites[selected][0].y += baseY;
                        actors[10][selected].setX(baseX - camX);
                        actors[10][selected].setY(baseY - camY);
                        actors[10][selected].setFlip(0);

                        // Kind 0 pickups are never drawn, but their animation still advances and
                        // they can still be collected.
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
                                // A pickup is collected only while actionState is 0, 1, 3 or 22,
                                // and only from collected state 0.
                                if (bulletSprites[selected][0].intersects(world.playerRect[0])
                                    && bulletData[selected][2] == 0 && (actionState == 0 || actionState == 1 || actionState == 3 || actionState == 22)) {
                                    bulletData[selected][7] = 0;

                                    if (bulletData[selected][2] == 0) {
                                        if (flag != 1) {
                                            bulletData[selected][2] = 1;
                                        }

                                        if (flag == 0) {
                                            respawning = false;
                                            gameState.setProgress((byte) 0, 0, 2);
                                            gameState.setProgressFlag((byte) 0, 1, 2);
                                        } else if (flag == 1) {
                                            // The cap is 150 in hard mode and 100 otherwise. For
                                            // example, 95 plus 20 gives 115, which clamps to 100.
                                            // A pickup met at the cap stays in state 0 and can be
                                            // taken later.
                                            int maxBonus = hardMode ? 150 : 100;
                                            if (bonusLimit < maxBonus) {
                                                bonusLimit += bulletData[selected][9];

                                                if (hardMode) {
                                                    if (bonusLimit > 150) {
                                                        bonusLimit = 150;
                                                    }
                                                } else if (bonusLimit > 100) {
                                                    bonusLimit = 100;
                                                }

                                                hud.updateChannel(12);
                                                actors[10][selected].setSequence(bulletData[selected][6]);
                                                bulletData[selected][2] = 1;
                                                bulletData[selected][4] = -1;
                                            }
                                        } else if (flag == 2) {
                                            hud.updateChannel(12);
                                            money += bulletData[selected][9];
                                            actors[10][selected].setSequence(bulletData[selected][6]);
                                            bulletData[selected][2] = 1;
                                        }
                                    }
                                } else if (flag == 2 && bulletData[selected][2] == 1 && actors[10][selected].getRemainder() >= 800) {
                                    bulletData[selected][4] = -1;
                                } else {
                                    // Column 7 is 0 on ticks the player touches the pickup and 1
                                    // otherwise.
                                    bulletData[selected][7] = 1;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    public void initHud() {
        hudFrames = ResourceLoader.loadFrames(30721);
        hudLayer = ResourceLoader.getInfo(30720);
        hudLayer.setFrames(hudFrames);
        hudLeft = 0;
        hudRight = 5;
    }

    @Override
    public void update() {
        // Sampled before any branch, so animTick holds the frame delta even on transition ticks.
        animTick = getFrameDelta();
        if (!transition) {
            // A prevScreen of -1 skips updating and drawing, but key clearing still runs.
            if (prevScreen != -1) {
                updateScreen();
                if (gameState.SCREEN == 12) {
                    updatePlayer();
                }

                swapBuffers();
            }

            // Screens 33 and 22 keep the pressed key across ticks; every other screen clears it
            // once per update.
            if (gameState != null && (gameState.SCREEN != 33
                && gameState.SCREEN != 22)) {
                gameState.pressedKey = -1;
            }
        } else {
            transitionTimer++;
            // A transition ends on the tick the timer passes its limit: the 16th tick on screen
            // 37, the 6th elsewhere.
            int limit = gameState.SCREEN == 37 ? 15 : 5;
            if (transitionTimer > limit) {
                transitionTimer = 0;
                transition = false;
            }
        }
    }

    public void loadHudAssets() {
        auxLayers = ResourceLoader.loadFrames(18433);
        auxCache = ResourceLoader.getInfo(18432);
        auxCache.setFrames(auxLayers);
        auxSprites = new AnimatedSprite[2];
    }

    public void drawHud() {
        graphics.setColor(16711680);
        // A small value is still shown: 49*3/100 is 1 px, so values from 1 to 5 get a fixed 2 px.
        // The bar scales as 49*bonusLimit/100, so 100 gives 49 px and hard mode's 150 gives 73 px.
        if (bonusLimit > 0 && bonusLimit <= 5) {
            graphics.fillRect(58, 50, 2, 5);
        } else {
            graphics.fillRect(58, 50, 49 * bonusLimit / 100, 5);
        }

        auxCache.paintLayer(graphics, 10, 0, 0, 0);
        if (hardMode) {
            auxCache.paintLayer(graphics, 12, 0, 2, 0);
        } else {
            auxCache.paintLayer(graphics, 11, 0, 2, 0);
        }

        // Index -1 and index 0 both draw layer 1; any other index n draws layer 1+n.
        if (gameState.hudIconIndex != -1 && gameState.hudIconIndex != 0) {
            auxCache.paintLayer(graphics, 1 + gameState.hudIconIndex, 0, 0, 0);
        } else {
            auxCache.paintLayer(graphics, 1, 0, 0, 0);
        }

        for (int i = 0; i < 3; i++) {
            // Items in state 2 show layers 6, 7 and 8 for items 0, 1 and 2.
            if (gameState.itemStates[i][0] == 2) {
                auxCache.paintLayer(graphics, 6 + i, 0, 0, 0);
            }
        }

        gameState.drawText(money + "", 94, 18, 0x11, 1);
        hudLayer.paintLayer(graphics, hudLeft, 10, 350, 0);
        hudLayer.paintLayer(graphics, hudRight, 534, 314, 0);
    }

    /**
     * The box is 200 px square, running right from homeX and up from homeY, with inclusive edges
     * in pixel units.
     */
    public boolean isInsideBounds() {
        return (posX >> 8 >= homeX) && (posX >> 8 <= homeX + 200)
            && (posY >> 8 <= homeY) && (posY >> 8 >= homeY - 200);
    }
}
