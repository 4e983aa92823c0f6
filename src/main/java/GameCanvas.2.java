import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for every screen: render dispatches on gameState.SCREEN, and the gameplay screen keeps
 * the player, camera and level state in this object.
 */
public class GameCanvas extends GameCanvasBase implements LookupTables, LayoutTables {

    static SpriteSheet sharedSheet;
    public AnimatedSprite[][] actors;
    GameState gameState;
    EnemyManager world;
    InputController hud;
    ImageStrip[] effects;
    public ImageStrip[] bulletFrames;
    SpriteSheet bulletLayer;
    AnimatedSprite[][] effectFrames;
    boolean menuPending;
    boolean optionOn;
    ImageStrip[] auxLayers;
    SpriteSheet auxCache;
    AnimatedSprite[] auxSprites;
    boolean hardMode;
    public Graphics graphics;
    public Camera mainCamera;
    public Camera backCamera;
    ImageStrip[] itemLayers;
    SpriteSheet itemSet;
    AnimatedSprite[] itemSprites;
    Image cachedImage;
    public int tileWidth;
    public int tileHeight;
    ImageStrip[] enemyFramesD;
    ImageStrip[] enemyFramesC;
    ImageStrip[] enemyFramesB;
    ImageStrip[] effectFramesB;
    ImageStrip[] enemyFramesE;
    SpriteSheet cacheG;
    SpriteSheet cacheH;
    SpriteSheet cacheI;
    SpriteSheet cacheJ;
    SpriteSheet cacheK;
    SpriteSheet cacheL;
    SpriteSheet cacheM;
    SpriteSheet cacheN;
    SpriteSheet cacheP;
    SpriteSheet cacheQ;
    SpriteSheet cacheR;
    SpriteSheet cacheS;
    SpriteSheet cacheU;
    ImageStrip[] introFrames;
    ImageStrip[] fxFramesB;
    ImageStrip[] fxFramesA;
    ImageStrip[] enemyFramesF;
    ImageStrip[] enemyFramesG;
    ImageStrip[] enemyFramesH;
    ImageStrip[] enemyFramesI;
    ImageStrip[] enemyFramesJ;
    ImageStrip[] effectFramesA;
    ImageStrip[] effectFramesC;
    boolean demoLoaded;
    public short[][] bulletData;
    int viewOffsetX;
    public int anchorX;
    public AnimatedSprite[][] shadows;
    short bonusCount;
    public int anchorY;
    int ldRow;
    int[][] pathTable;
    int spawnTotal;
    public int cursorX;
    public boolean floorLock;
    public int animTick = 0;
    int bonusLimit;
    public int roundCounter;
    int frameIndex2;
    int textIndex;
    public int prevScreen;
    int hitLeft;
    int facing_hit;
    int facing_hit4;
    int facing_hit3;
    boolean bossActive;
    byte prevDirection;
    boolean deathPending;
    int lastAction;

    // Scroll bounds in pixels
    public short scrollMinX;
    public short scrollMinY;

    // Movement / physics state
    public int posX;
    /**
     * posX and posY are 8.8 fixed point, so ">> 8" gives pixels; posX 0x1A00 is pixel 26.
     */
    public int posY;
    public byte facing;
    public byte actionParam;
    public byte actionState;
    public boolean respawning;
    int hitboxHalfW;
    int hitboxHalfH;
    int jumpTimer;
    byte actionState2;
    int backgroundId;
    int fadeLevel;
    byte fadeStep;
    int groundOffset;
    int glideTimer;
    public byte mode;
    public int entryCount;
    public short sideLeft;
    public short sideRight;
    public int levelHeight;
    public int worldHeight;
    public int camX;
    public int camY;
    public int camPixelX;
    public int camPixelY;
    public int moveSpeed;
    public int moveAccel;
    public int currentX;
    public int currentY;
    public short[][] itemTable;
    public byte levelFlag;
    public byte lastFlag;
    public int leftLimit;
    public int modeB;
    short boundA;
    short boundB;
    short boundL;
    short boundK;
    short blockTile;
    short boundI;
    short boundH;
    short hazardMinB;
    short hazardMaxB;
    short boundC;
    short boundD;
    short boundE;
    short extraMode;
    short boundF;
    short boundG;
    int[] introSeq;
    int[] outroSeq;
    int phase;
    int[][] enemyData;
    int enemyCount;
    int bossId;
    boolean skipInput;
    int eventMark;
    int[][] bonusData;
    short scoreDelta;
    String[] demoNames;
    String demoMessage;
    String demoUrl;
    String demoName;
    public int extraTimer;
    public int speedZoneX;
    int ldColumn;
    public int counterA;
    public int counterB;
    public int counterC;
    public int counterD;
    public int counterE;
    public int counterF;
    public int counterG;

    /**
     * Only the offset and tile size are kept; srcX, srcY, destX and destY are ignored.
     */
    @Override
    public void onBlit(int srcX, int srcY, int offsetX, int tileW, int tileH, int destX, int destY) {
        this.viewOffsetX = offsetX;
        this.tileWidth = tileW;
        this.tileHeight = tileH;
    }

    /**
     * Appends one row at enemyCount, so the row must already exist. Column 9 is never written, and
     * column 10 starts at 0 for type 0 and -1 for any other type.
     */
    public void addRecord(int col0, int col1, int col2, int type, int col4, int col5, int col6, int col7, int col8, int col11) {

        // resetLevel sets eventMark to -1, so the first type-3 record of a level makes it 0.
        if (type == 3) {
            eventMark++;
        }

        enemyData[enemyCount][0] = col0;
        enemyData[enemyCount][1] = col1;
        enemyData[enemyCount][2] = col2;
        enemyData[enemyCount][3] = type;
        enemyData[enemyCount][4] = col4;
        enemyData[enemyCount][5] = col5;
        enemyData[enemyCount][6] = col6;
        enemyData[enemyCount][7] = col7;
        enemyData[enemyCount][8] = col8;
        if (enemyData[enemyCount][3] == 0) {
            enemyData[enemyCount][10] = 0;
        } else {
            enemyData[enemyCount][10] = -1;
        }
        enemyData[enemyCount][11] = col11;
        enemyCount++;
    }

    @Override
    public void render(Graphics g) {

        graphics = g;
        // The first paint only sets up the scene and draws no softkeys.
        if (prevScreen == -1) {
            initScene();
            return;
        }
        switch (gameState.SCREEN) {

            case 1:
                gameState.paintMenuPlay();
                break;
            case 2:
                gameState.paintMenuOptions();
                break;
            case 3:
                gameState.paintMenuPause();
                break;
            case 4:
                gameState.paintCredits();
                break;
            case 6:
                gameState.paintMenuLevels();
                break;
            case 7:
                gameState.paintWorldTransition();
                break;
            case 8:
                gameState.paintLevelSelect();
                break;
            case 9:
                gameState.paintLevelSelectDone();
                break;
            case 11:
                updateTick();
                break;
            case 12:
                paintFrame();
                break;
            case 13:
                gameState.paintIntroTransition();
                break;
            case 14:
                gameState.paintIntroContent();
                break;
            case 16:
            case 22:
            case 33:
                gameState.paintMessage();
                break;
            case 17:
                gameState.paintLevelComplete();
                break;
            case 18:
                gameState.paintLevelConfirm();
                break;
            case 19:
                gameState.paintScoreSummary();
                break;
            case 23:
                gameState.paintDemoScreen();
                break;
            case 25:
                gameState.paintWorldMapConfirm();
                break;
            case 26:
                gameState.paintWorldSelect();
                break;
            case 29:
                gameState.paintWorldMapLoad();
                break;
            case 36:
                paintLoading();
                break;
            case 37:
                gameState.paintAuthReady();
                break;
            case 38:
                gameState.paintLevelIntro();
                break;
            case 39:
                gameState.paintAuthCheck();
                break;
            case 40:
                gameState.paintAuthProgress();
                break;
            case 41:
                gameState.paintSyncPending();
                break;
            case 42:
                gameState.paintSyncError();
                break;
            case 43:
                gameState.paintAuthError();
                break;
            case 44:
                gameState.paintDataValidating();
                break;
            case 45:
                gameState.paintDataResult();
                break;
            case 46:
                gameState.paintAuthError();
                break;
            case 47:
                gameState.paintDataError();
                break;
            case 48:
                gameState.paintLogin();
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
                gameState.paintLogin();
                break;
            case 54:
                gameState.paintSyncing();
                break;
            case 55:
                gameState.paintBattleIntro();
                break;
            case 56:
                gameState.paintBattleResult();
                break;
            default:
                break;
        }

        // Left softkey icon
        if (gameState.leftSoftkeyIcon != -1) {
            // Softkey icons sit on the bottom row at y 312, left one at x 1.
            effects[gameState.leftSoftkeyIcon].drawAt(g, 1, 312, 0);
        }

        // Right softkey icon at X=593; drawn at the top on screens 12 and 29
        if (gameState.rightSoftkeyIcon != -1) {
            // On screens 12 and 29 the right icon moves to the top row.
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
    public void paintMainScene(SpriteFrame frame, int offsetX, int offsetY, int anchor) {
        mainCamera.drawFrame(frame, offsetX, offsetY, anchor);
    }

    public boolean inRect(int ptX, int ptY, int recX, int recY, int recW, int recH) {
        // Strict comparisons: a point on the rectangle's edge is outside.
        return ptX > recX && ptX < recX + recW && ptY > recY && ptY < recY + recH;
    }

    /**
     * Records the last requested index in textIndex before looking up the string.
     */
    public String lookupText(int index) {
        this.textIndex = index;
        return getString(index);
    }

    /**
     * Returns defaultVal when selectedIndex is 0 or less, so the caller picks the wrap target.
     */
    public final int prevIndex(int defaultVal) {
        return gameState.selectedIndex > 0 ? gameState.selectedIndex - 1 : defaultVal;
    }

    /**
     * wrapVal is the last valid index: with wrapVal 3 the sequence is 0, 1, 2, 3, 0.
     */
    public final int nextIndex(int wrapVal) {
        return gameState.selectedIndex < wrapVal ? gameState.selectedIndex + 1 : 0;
    }

    public final int prevFrame(int wrapVal) {
        return frameIndex2 > 0 ? frameIndex2 - 1 : wrapVal;
    }

    public final int nextFrame(int wrapVal) {
        return frameIndex2 < wrapVal ? frameIndex2 + 1 : 0;
    }

    /**
     * Applies per-tick movement parameters (speed and acceleration) to the current action state.
     * Uses the lookup table {@code primaryTable}.
     */
    public void applyMoveParams(int isAbove) {
        // Only actionParam 0 and 1 are handled, and nothing changes while facing is -1.
        if (this.facing != -1 && this.actionParam <= 1) {
            // Speed zone: actionState 21 right of speedZoneX and above pixel row 480 forces fixed
            // values that ignore the table.
            if (this.actionState == 21 && this.posX >> 8 > this.speedZoneX && this.posY >> 8 < 480) {
                moveSpeed = 23;
                moveAccel = 140;
            } else if (world.paused) {
                moveSpeed = 10;
                moveAccel = primaryTable[this.actionParam][5];
            } else {
                // actionParam 1 ramps up by 4 per tick and snaps to the table value once reached.
                // From 10 toward 23 it goes 14, 18, 22, 23.
                if (this.actionParam == 1) {
                    if (moveSpeed < primaryTable[this.actionParam][4]) {
                        moveSpeed += 4;
                    } else {
                        moveSpeed = primaryTable[this.actionParam][4];
                    }
                } else if (this.actionParam == 0) {
                    if (moveSpeed > primaryTable[this.actionParam][4]) {
                        moveSpeed -= 4;
                    } else {
                        moveSpeed = primaryTable[this.actionParam][4];
                    }
                }
                moveAccel = primaryTable[this.actionParam][5];
            }

        }
    }

    /**
     * Load a background image in the middle of a fade transition.
     * Uses {@link ResourceLoader#getImage(int)} for on-the-fly loading.
     */
    public void loadBackgroundImage(int index) {
        // The old image is dropped and collected before the new one loads, so both are never held
        // at once.
        cachedImage = null;
        System.gc();

        // Load background image on-the-fly via resource ID
        switch (index) {
            case 0: cachedImage = ResourceLoader.getImage(0xC800); break; // 51200
            case 2: cachedImage = ResourceLoader.getImage(0xD000); break; // 53248
            case 3: cachedImage = ResourceLoader.getImage(0xD400); break; // 54272
            case 4: cachedImage = ResourceLoader.getImage(0xD800); break; // 55296
            case 5: cachedImage = ResourceLoader.getImage(0xDC00); break; // 56320
            case 6: cachedImage = ResourceLoader.getImage(0xE000); break; // 57344
            case 7: cachedImage = ResourceLoader.getImage(0xE400); break; // 58368
            // Index 1 and any index above 7 leave cachedImage null.
            default: break;
        }

        // Indices 0 and 1 both give text id 24; 2 gives 25 and 7 gives 30. paintLoading shows this
        // id as the caption.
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
        demoMessage = null;
        demoUrl = null;
        // Marked loaded before the lookup, so it stays true even if the property read throws.
        demoLoaded = true;

        demoName = demoNames[index];
        gameState.playCue((byte) 0, 4);

        String key;
        try {
            key = "demoMsg__" + demoNames[index].toLowerCase();
            key = "demoURL__" + demoNames[index].toLowerCase();

            // Get demo message
            demoMessage = lookupText(98);

            // Get demo URL
            if (midlet.getAppProperty(key) != null) {
                demoUrl = midlet.getAppProperty(key);
                // Keeps the text after the first '|'. Without a '|', indexOf returns -1, so
                // substring starts at 0 and the whole value is kept.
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
        try {
            openDemo(demoNames[demoIndex]);
        } catch (Exception e) {
            // Demo item not found or failed to launch
        }
    }

    @Override
    public void setState(int state) {

        // Each state is handled first, then super.setState runs last.
        if (state == 0) {
            hud = new InputController(this);
            allowExit(true);
            ResourcePool.setPoolEnabled(true);
        } else if (state == 1) {
            if (gameState.SCREEN == 2 || gameState.SCREEN == 0) {
                gameState.isFirstContact = true;
            }
            // Leaving gameplay under state 1 sends the player to world select (26) when bossId is
            // 1001, otherwise to screen 14.
            if (gameState.SCREEN == 12 || gameState.SCREEN == 29) {

                hud.stop();
                if (bossId == 1001) {
                    bossActive = false;
                    bossId = -1;
                    gameState.SCREEN = 26;

                } else {
                    gameState.SCREEN = 14;
                }
                gameState.onScreenChanged();
            }
            if (hud != null) {
                hud.stop();
            }
        } else if (state == 2) {
            if (gameState.SCREEN == 3 && optionOn) {
                hud.updateChannel(3);
            }
        } else if (state == 5) {
            if (gameState.SCREEN == 3 && optionOn) {
                hud.updateChannel(3);
            }
        }
        super.setState(state);
    }

    public void paintSideScene(SpriteFrame frame, int offsetX, int offsetY, int anchor) {
        backCamera.drawFrame(frame, offsetX, offsetY, anchor);
    }

    /**
     * Strict comparisons: boxes that only share an edge do not intersect.
     */
    public final boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax + aw > bx
                && bx + bw > ax
                && ay + ah > by
                && by + bh > ay;
    }

    public void updateCamera() {
        scrollMinX = 0;
        scrollMinY = 0;
        // The camera stops following while on a moving platform, in actionState 7, or in
        // actionState 21 below pixel row 544.
        if (!world.onMovingPlatform
                && this.actionState != 7
                && (this.actionState != 21 || this.posY >> 8 <= 544)) {
            camPixelY = (this.posY >> 8) - currentY;
            camPixelX = (this.posX >> 8) - currentX;
        }

        int maxCamY = worldHeight;
        // levelHeight bounds the horizontal scroll and worldHeight the vertical one.
        int maxCamX = levelHeight;
        if (this.mode == 4) {
            // Mode 4: once the player passes cursorX + currentX, the left scroll bound locks at
            // cursorX until resetLevel clears floorLock.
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
        if (camPixelX < scrollMinX) {
            camPixelX = scrollMinX;
        } else if (camPixelX + 640 > maxCamX) {
            camPixelX = maxCamX - 640;
        }
        camX = camPixelX;
        camY = camPixelY;

        // Update parallax layer offsets
        if (this.mode == 4) {
            // The back layer scrolls at a quarter of the main speed (camera x 1000 gives 250) at a
            // fixed y. Mode 1 sets no back offset and paintFrame skips that layer.
            backCamera.setOffset(camPixelX / 4, 48);
        } else if (this.mode != 1) {
            backCamera.setOffset(camPixelX / 4, 172);
        }
        mainCamera.setOffset(camPixelX, camPixelY);
    }

    public void resetToIdle() {
        if (this.gameState.soundEnabled) {

            if (!respawning) {
                gameState.playEffect((byte) 1, 0, 0);
                if (this.mode == 1) {
                    world.firstEncounter = false;

                }
            } else {
                // The respawn path restarts the round count and marks the music stopped before
                // playing its effect.
                roundCounter = 0;
                gameState.musicPlaying = false;
                gameState.playEffect((byte) 0, 0, 1);
            }
        }

        world.initSprites();
        // actionState and actionParam are reset between initSprites and applyFrames, so the frames
        // are applied for idle facing 1.
        this.actionState = 0;
        this.actionParam = 1;
        world.applyFrames();

    }

    public void resetTimer() {
        if (this.gameState.soundEnabled) {
            gameState.playMusic((byte) 1, 1, 0);
            if (hardMode) {
                bonusLimit = 150;

            } else {
                bonusLimit = 100;
            }

        }
    }

    public void paintFrame() {
        // Paint order sets depth: background, main layer, bullets, enemies, items, player,
        // entities, tiles and HUD last, on top.
        graphics.setColor(0);
        graphics.drawRect(0, 0, getWidth(), getHeight());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (this.mode != 1) {
            backCamera.paint(graphics);
        }
        mainCamera.paint(graphics);

        updateBullets();

        world.clearActive();
        world.resetCount();

        // bossId is cleared every frame unless it is 1001, so updateEnemies has to set it again
        // each frame.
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

        // actionState 4 draws an extra overlay sprite at the player's screen position.
        if (this.actionState == 4) {
            actors[12][64].setX((this.posX >> 8) - this.camX);
            actors[12][64].setY((this.posY >> 8) - this.camY);
            actors[12][64].setFlip(0);
            actors[12][64].paint(graphics);
            actors[12][64].advance(animTick);
        }
        drawTiles();
        drawHud();


        if (this.gameState.countdownActive) {
            // The upper bound is checked against the value before the increment
            if (this.gameState.countdownTicks++ < 125 && this.gameState.countdownTicks > 25) {
                this.gameState.paintCountdown();
            }
        }

        // Level exit. Mode 3 goes to the loading screen with actionState2 5, which paintLoading
        // never fades. Other modes go to screen 11. Mode 4 never leaves through here.
        if (isInsideBounds() && mode != 4) {
            if (this.mode == 3) {
                this.setDefaultFacing(0, 0);
                this.deathPending = false;
                actionState2 = 5;

                this.gameState.SCREEN = 36;
            } else {
                gameState.SCREEN = 11;
            }
            gameState.playMusic((byte) 0, 1, 2);

            // resetLevel indexes introSeq[mode - 1] and outroSeq[mode - 2], so mode must stay
            // within their lengths.
            mode++;

            respawning = true;
            hud.stop();
            gameState.onScreenChanged();
            this.gameState.startTransition(101);


        }

    }

    /**
     * Load all item sprite frames and create one AnimatedSprite per active item slot.
     * Uses frames ID 0x6801 (26625) and sheet ID 0x6800 (26624).
     */
    public void initItems() {
        // Builds one sprite per spawnTotal slot. paintItems loops to spawnTotal, so the count must
        // not grow after this.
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

    public void paintItems() {

        for (int i = 0; i < spawnTotal; i++) {
            itemSprites[i].setX(pathTable[i][0] - this.camX);
            // ldColumn selects which pathTable column supplies the item's y.
            itemSprites[i].setY(pathTable[i][ldColumn] - this.camY);
            itemSprites[i].setFlip(0);
            itemSprites[i].paint(graphics);
            itemSprites[i].advance(animTick);
            // Pickup probe: a point 10 px right of the player and raised by groundOffset, strictly
            // inside a box 2*hitboxHalfW by 2*hitboxHalfH centred on the item.
            if (this.inRect((this.posX >> 8) + 10, (this.posY >> 8) - this.groundOffset, pathTable[i][0] - this.hitboxHalfW, pathTable[i][ldColumn] - this.hitboxHalfH, this.hitboxHalfW * 2, this.hitboxHalfH * 2)
                    && this.actionState != 24
                    && this.actionState != 3) {

                this.playAction((byte) 24, this.actionParam, 100);
            }
        }


    }

    public void paintLoading() {
        gameState.paintBackground();
        graphics.setColor(0);
        // Panel fill is inset 10 px with height screen - 236. On 640x360 that is 620x124 at
        // (10,181). The two rectangles below add a black frame 1 px out and a coloured frame 2 px
        // out.
        drawPainter(graphics, 10, 181, gameState.getScreenWidth() - 20, gameState.getScreenHeight() - 196 - 40, 175);
        graphics.setColor(0);
        graphics.drawRect(9, 180, gameState.getScreenWidth() - 20 + 1, gameState.getScreenHeight() - 196 - 40 + 1);
        graphics.setColor(0x6D6F48);
        graphics.drawRect(8, 179, gameState.getScreenWidth() - 20 + 3, gameState.getScreenHeight() - 196 - 40 + 3);

        // Centred horizontally, then shifted 20 px right. Anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        graphics.drawImage(cachedImage, (gameState.getScreenWidth() >> 1) - (cachedImage.getWidth() >> 1) + 20, 8, 20);

        // Cross-fade only runs in actionState2 0 and 1. Reaching 255 swaps to the other image and
        // reverses; going below 0 turns it forward again. At 3 per frame, 0 to 255 takes 85
        // frames.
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
            // The overlay is skipped on the frame fadeLevel is negative.
            if (fadeLevel >= 0) {
                drawPainter(graphics, (gameState.getScreenWidth() >> 1) - (cachedImage.getWidth() >> 1) + 20, 8, cachedImage.getWidth(), cachedImage.getHeight(), fadeLevel);
            }


        }

        gameState.drawText(lookupText(backgroundId), gameState.getScreenWidth() >> 1, gameState.getScreenWidth() - 50, 4, 206, 17, 0, 1);


    }

    public void paintPlayer() {


        // Only actionState 8 lifts the sprite by groundOffset.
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

        if (gameState.activeAccessory >= 0) {
            paintSortedSprites();
        }

        // Origins are cleared first so the world offsets added after collect start from a known
        // base.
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
        facing_hit4 = -1;
        facing_hit3 = -1;
        // Wall probes run only for actionParam 0 and 1. Every probe point is relative to the
        // player's pixel position.
        if (this.actionParam < 2) {
            hitLeft = this.hitAt((this.posX >> 8) + countTable[this.actionParam][0], (this.posY >> 8) - this.groundOffset);

            // prevDirection 3 counts as matching either direction.
            if (this.actionParam == prevDirection || prevDirection == 3) {
                // actionParam 0 gives -16; actionParam 1 gives 41 + 8 = 49.
                int off = this.actionParam * 41 + (this.actionParam * 2 - 1) * 16;
                if (this.actionParam == 1) {
                    off = this.actionParam * 41 + (this.actionParam * 2 - 1) * 8;
                }
                facing_hit = this.hitAt((this.posX >> 8) + off, (this.posY >> 8) - this.groundOffset);
            } else {
                if (this.actionState == 3 || this.actionState == 0x16) {
                    facing_hit = this.hitAt((this.posX >> 8) + this.actionParam * 41, (this.posY >> 8) - this.groundOffset);

                } else {
                    facing_hit = -1;
                }
            }
            // Both probes are 16 px higher. facing_hit4 is at +0 for actionParam 0 and +41 for 1;
            // facing_hit3 is at +41 and +0, the opposite side.
            facing_hit4 = this.hitAt((this.posX >> 8) + this.actionParam * 41, (this.posY >> 8) - this.groundOffset - 16);
            facing_hit3 = this.hitAt((this.posX >> 8) - (this.actionParam - 1) * 41, (this.posY >> 8) - this.groundOffset - 16);
        }

    }

    /**
     * Bubble-sorts gameState.accessoryOrder ascending in place, so the new order persists after
     * this call. Counts of 0 or 1 skip both loops.
     */
    public void paintSortedSprites() {

        int len = gameState.accessoryCount;
        for (int pass = 0; pass < gameState.accessoryCount - 1; pass++) {
            for (int j = 0; j < len - 1; j++) {
                if (gameState.accessoryOrder[j] > gameState.accessoryOrder[j + 1]) {
                    int tmp = gameState.accessoryOrder[j];
                    gameState.accessoryOrder[j] = gameState.accessoryOrder[j + 1];
                    gameState.accessoryOrder[j + 1] = tmp;
                }
            }
        }


        for (int i = 0; i < gameState.accessoryCount; i++) {

            // Only accessories whose info type is 2 get drawn.
            if (gameState.accessoryInfo[gameState.accessoryOrder[i]][0] == 2) {
                int index = gameState.accessoryOrder[i];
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
     * Modes 1 to 4 map to channels 0 to 3. menuPending is not cleared here.
     */
    public void showPendingMenu() {
        if (!menuPending) {
            return;
        }
        if (mode == 1) {

            hud.updateChannel(0);

        } else if (mode == 2) {

            hud.updateChannel(1);

        } else if (mode == 3) {

            hud.updateChannel(2);

        } else if (mode == 4) {

            hud.updateChannel(3);

        }


    }

    public void resetLevel() {
        // The speed is set straight from the table with no ramp, unlike applyMoveParams.
        moveSpeed = primaryTable[this.actionParam][4];
        moveAccel = primaryTable[this.actionParam][5];

        world.onMovingPlatform = false;
        this.glideTimer = 0;
        this.groundOffset = 0;
        this.jumpTimer = -1;

        world.exitTimer = 0;
        world.bossIntroTimer = 0;
        anchorY = 0;
        anchorX = 0;
        floorLock = false;
        spawnTotal = 0;
        ldRow = 0;
        lastAction = -1;
        world.exitActive = true;
        world.bossIntroActive = true;
        world.resetEffects();
        world.paused = false;

        scoreDelta = 0;
        bonusCount = 0;
        enemyCount = 0;
        // -1 so that the first type-3 record from addRecord yields 0.
        eventMark = -1;
        skipInput = false;
        extraTimer = 0;
        world.activeIds = new byte[25];
        world.entityStates = new short[100][];
        counterD = 0;
        counterA = 0;
        counterB = 0;
        counterC = 0;

        counterE = 0;
        counterF = 0;
        counterG = 0;

        world.pendingIds = new int[200];

        initPositions();


        // Reset power-up timers based on difficulty
        if (hardMode) {
            bonusLimit = 150;

        } else {
            bonusLimit = 100;
        }

        // phase is 0 during the back-layer load and 1 during the main one, so keep each assignment
        // before its loadLevel call.
        phase = 0;

        if (backCamera != null) {
            backCamera.resetSprites(0, false);
        }

        // Skipped for mode 1, where outroSeq[mode - 2] would index -1.
        if (this.mode != 1) {
            loadLevel(outroSeq[mode - 2]);
        }

        phase = 1;

        if (mainCamera != null) {
            mainCamera.resetSprites(0, false);
        }

        loadLevel(introSeq[mode - 1]);
        ResourceLoader.decodeStream(null);

        entryCount = 0;
        lastFlag = 0;
        // itemTable is read only after the loads, since its first row comes from the level data.
        this.sideLeft = this.itemTable[0][0];
        this.sideRight = this.itemTable[0][1];
        this.levelFlag = (byte) this.itemTable[0][2];

        // Every bound starts at 512 and each mode overrides only some of them.
        boundL = 512;
        boundK = 512;
        blockTile = 512;
        boundI = 512;
        boundH = 512;
        boundC = 512;
        boundD = 512;
        boundG = 512;

        extraMode = 0;


        switch (mode) {

            case 1:
                leftLimit = 1;
                modeB = 5;


                boundI = 512;
                boundH = 512;

                boundA = 512;
                boundB = 512;
                blockTile = 512;
                boundL = 512;
                boundK = 512;
                hazardMinB = 512;
                hazardMaxB = 512;
                boundE = 512;
                boundF = 512;
                extraMode = 3;
                boundC = 512;
                boundD = 512;
                boundG = 512;

                break;
            case 2:
                leftLimit = 1;
                modeB = 2;

                boundA = 11;
                boundB = 11;
                hazardMinB = 512;
                hazardMaxB = 512;
                boundE = 512;
                boundF = 512;
                blockTile = 512;
                boundC = 512;
                boundD = 512;
                boundL = 512;
                boundK = 512;

                break;
            case 3:
                leftLimit = 1;
                modeB = 9;

                hazardMinB = 13;
                hazardMaxB = 16;
                boundE = 17;
                boundF = 21;
                extraMode = 2;
                blockTile = 10;

                boundG = 23;
                boundC = 22;
                boundD = 41;
                boundL = 68;
                boundK = 239;

                boundA = 10;
                boundB = 12;

                break;
            case 4:
                leftLimit = 7;
                modeB = 8;

                boundA = 21;
                boundB = 21;
                hazardMinB = 512;
                hazardMaxB = 512;
                boundE = 512;
                boundF = 512;
                blockTile = 512;
                boundC = 512;
                boundD = 512;
                boundL = 512;
                boundK = 512;
                break;
            default:
                break;

        }

        // Started last, after every bound and counter for the level is set.
        this.playAction((byte) 0, this.actionParam, 100);
    }


    /**
     * Releases the level's sprite and table data.
     * Sets each object to {@code null} so GC can reclaim the pixel data, then calls {@code System.gc()}.
     */
    public void releaseResources2() {

        this.bulletData = null;
        mainCamera = null;
        backCamera = null;
        bonusData = null;
        effectFramesB = null;

        cacheR = null;
        bulletFrames = null;
        bulletLayer = null;

        effectFrames = null;
        effectFramesA = null;
        cacheP = null;

        itemLayers = null;
        itemSet = null;
        itemSprites = null;

        world.pendingIds = null;

        world.activeIds = null;


        world.entityStates = null;

        auxLayers = null;
        auxCache = null;
        auxSprites = null;

        fxFramesB = null;
        fxFramesA = null;
        enemyFramesF = null;
        enemyFramesG = null;
        enemyFramesH = null;
        enemyFramesI = null;
        enemyFramesJ = null;
        effectFramesA = null;
        effectFramesC = null;
        enemyFramesD = null;
        enemyFramesC = null;
        enemyFramesB = null;
        effectFramesB = null;
        enemyFramesE = null;

        introFrames = null;

        cacheG = null;
        cacheH = null;
        cacheI = null;
        cacheJ = null;
        cacheK = null;
        cacheL = null;
        cacheM = null;
        cacheN = null;

        cacheP = null;
        cacheQ = null;
        cacheR = null;
        cacheS = null;
        cacheU = null;
        sharedSheet = null;

        System.gc();

    }

}
