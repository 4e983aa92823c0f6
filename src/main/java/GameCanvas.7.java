/**
 * Touch input is dispatched on dialogState.SCREEN. Map sizes and layer setup values arrive through
 * the onMapSize and onLayerSetup callbacks.
 */
public class GameCanvas extends GameCanvasBase implements LookupTables, LayoutTables {

    //按键
    public static String touchTrace = "";
    /**
     * These flags are static, so every canvas shares them. Screen 12 touch keys set them on press
     * and clear them all on release.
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
     * This is cleared on every pointer release, on all screens.
     */
    public static boolean keyReleaseFirst = false;

    GameState dialogState;
    public int viewHeight;
    public TileLayer mapLayer;
    public TileLayer rearView;
    public int tileWidth;
    public int tileHeight;
    public int viewWidth;
    public int tileWorldWidth;
    public int tileWorldHeight;
    int scrollX;
    public AnimatedSprite[][] spriteGrid;
    int[][] activeRows;
    int elementCount;
    public int[][] lineCoords;
    int dragStartX;
    int dragStartY;
    boolean transition;
    int transitionTimer;
    boolean pointerDragged;
    public int scrollStartY;
    public int guidePageMax;
    public int lastPointerY;
    public int btnPadding;
    int selectedItem;
    boolean moveTriggered;
    int sampleCount;
    int currentPos;
    int previousPos;
    boolean keyHeldFlag;
    int stateCounter;
    public int mapIndex;
    int phase;
    int languageCount;
    public int objectCount;
    public byte layoutMode;

    /**
     * This sets the sequence of the first sprite of each active asset whose type entry is 2. When
     * the key is held, the sequence usually follows zAxis, where -1 and 0 share a sequence and
     * each later value adds 2. Example: action 0 with zAxis 3 gives frameOffset + 45. A zAxis
     * outside -1 to 4, or an unlisted action, leaves the sequence unchanged.
     */
    public void updateSprites(int action, int frameOffset) {
        // Only the first dialogID entries of activeAssets are active.
        for (int index = 0; index < this.dialogState.dialogID; index++) {
            if (this.dialogState.asset[this.dialogState.activeAssets[index]][0] == 2) {
                int assetIndex = this.dialogState.activeAssets[index];
                switch (action) {
                    case 0:
                        if (!this.keyHeldFlag) {
                            this.spriteGrid[assetIndex][0].setSequence(frameOffset + 0);
                            break;
                        } else {
                            switch (this.dialogState.zAxis) {
                                case -1:
                                case 0:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 39);
                                    break;
                                case 1:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 41);
                                    break;
                                case 2:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 43);
                                    break;
                                case 3:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 45);
                                    break;
                                case 4:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 47);
                                    break;
                            }
                        }
                        break;
                    case 1:
                        if (!this.keyHeldFlag) {
                            this.spriteGrid[assetIndex][0].setSequence(frameOffset + 12);
                            break;
                        } else {
                            switch (this.dialogState.zAxis) {
                                case -1:
                                case 0:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 122);
                                    break;
                                case 1:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 124);
                                    break;
                                case 2:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 126);
                                    break;
                                case 3:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 128);
                                    break;
                                case 4:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 130);
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (!this.keyHeldFlag) {
                            this.spriteGrid[assetIndex][0].setSequence(frameOffset + 2);
                            break;
                        } else {
                            switch (this.dialogState.zAxis) {
                                case -1:
                                case 0:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 50);
                                    break;
                                case 1:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 52);
                                    break;
                                case 2:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 54);
                                    break;
                                case 3:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 56);
                                    break;
                                case 4:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 58);
                                    break;
                            }
                        }
                        break;
                    case 3:
                    case 22:
                        if (!this.keyHeldFlag) {
                            this.spriteGrid[assetIndex][0].setSequence(frameOffset + 4);
                            break;
                        } else {
                            switch (this.dialogState.zAxis) {
                                case -1:
                                case 0:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 72);
                                    break;
                                case 1:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 74);
                                    break;
                                case 2:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 76);
                                    break;
                                case 3:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 78);
                                    break;
                                case 4:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 80);
                                    break;
                            }
                        }
                        break;
                    case 6:
                        if (!this.keyHeldFlag) {
                            this.spriteGrid[assetIndex][0].setSequence(frameOffset + 16);
                            break;
                        } else {
                            switch (this.dialogState.zAxis) {
                                case -1:
                                case 0:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 61);
                                    break;
                                case 1:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 63);
                                    break;
                                case 2:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 65);
                                    break;
                                case 3:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 67);
                                    break;
                                case 4:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 69);
                                    break;
                            }
                        }
                        break;
                    case 7:
                        // Actions 7, 9, 15, 24 and 25 ignore both keyHeldFlag and zAxis.
                        this.spriteGrid[assetIndex][0].setSequence(frameOffset + 14);
                        break;
                    case 8:
                        if (!this.keyHeldFlag) {
                            this.spriteGrid[assetIndex][0].setSequence(frameOffset + 6);
                            break;
                        } else {
                            switch (this.dialogState.zAxis) {
                                case -1:
                                case 0:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 143);
                                    break;
                                case 1:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 145);
                                    break;
                                case 2:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 147);
                                    break;
                                case 3:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 149);
                                    break;
                                case 4:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 151);
                                    break;
                            }
                        }
                        break;
                    case 9:
                        this.spriteGrid[assetIndex][0].setSequence(frameOffset + 10);
                        break;
                    default:
                        break;
                    case 15:
                        this.spriteGrid[assetIndex][0].setSequence(frameOffset + 21);
                        break;
                    case 19:
                        if (!this.keyHeldFlag) {
                            // With the key held, action 19 leaves the sequence as it was. Actions
                            // 19 and 20 use fixed sequences that ignore frameOffset.
                            this.spriteGrid[assetIndex][0].setSequence(20);
                        }
                        break;
                    case 20:
                        this.spriteGrid[assetIndex][0].setSequence(114);
                        break;
                    case 21:
                        if (!this.keyHeldFlag) {
                            this.spriteGrid[assetIndex][0].setSequence(frameOffset + 25);
                            break;
                        } else {
                            switch (this.dialogState.zAxis) {
                                case -1:
                                case 0:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 133);
                                    break;
                                case 1:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 135);
                                    break;
                                case 2:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 137);
                                    break;
                                case 3:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 139);
                                    break;
                                case 4:
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 141);
                                    break;
                            }
                        }
                        break;
                    case 24:
                        this.spriteGrid[assetIndex][0].setSequence(frameOffset + 117);
                        break;
                    case 25:
                        this.spriteGrid[assetIndex][0].setSequence(frameOffset + 119);
                        break;
                    case 26:
                        // Actions 26, 27 and 4 pick by zAxis whether or not the key is held.
                        switch (this.dialogState.zAxis) {
                            case -1:
                            case 0:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 94);
                                break;
                            case 1:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 96);
                                break;
                            case 2:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 98);
                                break;
                            case 3:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 100);
                                break;
                            case 4:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 102);
                                break;
                        }
                        break;
                    case 27:
                        switch (this.dialogState.zAxis) {
                            case -1:
                            case 0:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 83);
                                break;
                            case 1:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 85);
                                break;
                            case 2:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 87);
                                break;
                            case 3:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 89);
                                break;
                            case 4:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 91);
                                break;
                        }
                        break;
                    case 4:
                        switch (this.dialogState.zAxis) {
                            case -1:
                            case 0:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 28);
                                break;
                            case 1:
                                // For zAxis 1, action 4 splits on stateCounter: 0 picks +30 and
                                // any other value picks +109.
                                if (stateCounter == 0) {
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 30);
                                    break;
                                } else {
                                    this.spriteGrid[assetIndex][0].setSequence(frameOffset + 109);
                                    break;
                                }
                            case 2:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 32);
                                break;
                            case 3:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 34);
                                break;
                            case 4:
                                this.spriteGrid[assetIndex][0].setSequence(frameOffset + 36);
                                break;
                        }
                        break;
                }
            }
        }
    }

    //像素坐标处的图块编号，超出地图返回-1
    public int tileAt(int x, int y) {
        // Only 8-pixel tiles get shift 3; every other tileWidth is treated as 16 pixels. The same
        // shift is used for y, and tileHeight is not consulted. Example: with 8-pixel tiles, pixel
        // (35, 20) is column 4, row 2. A negative pixel still shifts to a negative index, so it
        // hits the -1 case.
        int shift = tileWidth == 8 ? 3 : 4;
        // The two masks together keep only the low 12 bits, so a tile number is 0 to 4095 and any
        // higher flag bits in the cell are dropped. The bounds test uses viewWidth and viewHeight,
        // the column and row counts recorded in onMapSize, and mapLayer must already exist.
        return (x >> shift) >= viewWidth || (y >> shift) >= viewHeight || (x >> shift) < 0 || (y >> shift) < 0 ? -1 : (this.mapLayer.getTile(x >> shift, y >> shift) & 8191) & 4095;
    }

    @Override
    public void pointerDragged(int x, int y) {
        // Only vertical travel of more than 5 pixels counts as a drag. Once set, pointerReleased
        // skips tap handling and super.pointerReleased for this gesture.
        if (MathUtil.abs(y - this.dragStartY) > 5) {
            this.pointerDragged = true;
        }
        switch (this.dialogState.SCREEN) {
            case 4:
            case 7:
            case 14:
            case 17:
            case 39:
                this.selectedItem = trackMovement(x, y);
                break;
            case 6:
            case 8:
            case 9:
            case 28:
            case 36:
                int deltaY = y - this.dragStartY;
                // -1 means no direction has been fixed for this drag. The first move fixes it: 0
                // for upward and guidePageMax for downward.
                if (this.scrollStartY == -1) {
                    this.scrollStartY = deltaY < 0 ? 0 : this.guidePageMax;
                }
                // When the finger reverses, the anchor moves to the turning point. The next step
                // then needs a full btnPadding of travel in the new direction.
                if (y - this.lastPointerY < 0 && this.scrollStartY == this.guidePageMax) {
                    this.scrollStartY = 0;
                    this.dragStartY = y;
                } else if (y - this.lastPointerY > 0 && this.scrollStartY == 0) {
                    this.scrollStartY = this.guidePageMax;
                    this.dragStartY = y;
                }
                // Each event moves the cursor at most one step and re-anchors at y. Example: with
                // btnPadding 20, a 25-pixel move down lowers cursorIndex by 1 and counting starts
                // again from there. Dragging down decreases the index.
                if (deltaY > this.btnPadding) {
                    this.dragStartY = y;
                    GameState state = this.dialogState;
                    state.cursorIndex--;
                } else if (deltaY < (-this.btnPadding)) {
                    this.dragStartY = y;
                    GameState state2 = this.dialogState;
                    state2.cursorIndex++;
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
                    // listTop stays within 0 to languageCount - 4, a window of four rows. Example:
                    // with 6 entries it stops at 2. With 4 or fewer entries it never rises.
                    if (this.dialogState.listTop > 0) {
                        GameState state3 = this.dialogState;
                        state3.listTop--;
                    }
                } else if (listDeltaY < (-this.btnPadding)) {
                    this.dragStartY = y;
                    if (this.dialogState.listTop + 4 < languageCount) {
                        GameState state4 = this.dialogState;
                        state4.listTop++;
                    }
                }
                this.lastPointerY = y;
                break;
        }
        super.pointerDragged(x, y);
    }

    //按下按键
    @Override
    public void pointerPressed(int x, int y) {
        //重置
        this.moveTriggered = false;
        // Both gesture flags are cleared before the transition check. A press rejected during a
        // transition still starts the next gesture clean. A rejected press also skips
        // super.pointerPressed.
        this.pointerDragged = false;

        //拒绝事件
        if (transition)
            return;

        // This resets the movement samples and the drag anchor that pointerDragged and
        // pointerReleased measure from.
        this.sampleCount = this.previousPos = this.currentPos = 0;
        this.dragStartX = x;
        this.dragStartY = y;

        switch (this.dialogState.SCREEN) {
            case 12:
                for (int i = 0; i < this.lineCoords.length; i++) {
                    // Each lineCoords row is {x, y, width, height, key}, and the touch is tested
                    // as a 1x1 rectangle. The first matching row wins. Key 5 maps to fire, and
                    // keys 7 and 0 set nothing here.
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
                    // There are four row boxes 200 pixels wide at x 220, padded by rowPadding
                    // above and below. Example: with rowSpacing 40 and rowPadding 5, row 2 starts
                    // at y 140 + 80 - 10 - 5 = 205. The stored index is the on-screen row 0 to 3.
                    if (intersects(x, y, 1, 1, 220, 140 + (row * this.dialogState.rowSpacing) - 10 - this.dialogState.rowPadding, 200, (GameState.rowHeight + (this.dialogState.rowPadding << 1)))) {
                        this.dialogState.cursorIndex = row;
                        this.transition = true;
                        this.transitionTimer = 0;
                        this.dialogState.confirmedIndex = row;
                        break;
                    }
                }
                break;
            case 37:
                int end = 5;
                int start = 0;
                // Mode 0 offers slots 1 to 4, mode 1 slots 0 to 2, mode 2 slots 0 and 1, and any
                // other mode slots 0 to 4.
                if (this.dialogState.selectMode == 0) {
                    end = 5;
                    start = 1;
                } else if (this.dialogState.selectMode == 1) {
                    end = 3;
                    start = 0;
                } else if (this.dialogState.selectMode == 2) {
                    end = 2;
                    start = 0;
                }
                for (int slot = start; slot < end; slot++) {
                    // Slots are 63 pixels wide with a 30-pixel gap, so each one sits 93 pixels
                    // further right. Example: in mode 0, slot 3 starts at x 150 + 2 * 93 = 336.
                    if (intersects(x, y, 1, 1, 150 + (slot - start) * 63 + 30 * (slot - start), 80, 63, 52)) {
                        transition = true;
                        transitionTimer = 0;
                        dialogState.confirmedIndex = slot;
                        dialogState.chosenSlot = slot;
                        break;
                    } else if (intersects(x, y, 1, 1, 236, 290, 168, 50)) {
                        confirmPressed = true;
                    }
                }
                break;
            case 38:
                int slotTotal = dialogState.slotCount;
                for (int slot = 0; slot < slotTotal; slot++) {
                    // With five slots the row shifts 52 pixels left to fit. Example: slot 4 then
                    // starts at x 98 + 4 * 93 = 470.
                    if (intersects(x, y, 1, 1, 150 - ((dialogState.slotCount == 5) ? 52 : 0) + (slot + 0) * 63 + 30 * (slot + 0), 90, 63, 52)) {
                        num1Pressed = true;
                        transition = true;
                        transitionTimer = 0;
                        dialogState.confirmedIndex = slot;
                        dialogState.pickedIndex = slot;
                        dialogState.pickedRow = 0;
                        break;
                    }
                }
                // The second row, at y 190, has one box per dialogID entry and sets pickedRow 1.
                // It cannot overlap the first row at y 90 to 142.
                if (dialogState.dialogID > 0) {
                    for (int count = dialogState.dialogID, column = 0; column < count; ++column) {
                        if (intersects(x, y, 1, 1, 150 + (column + 0) * 63 + 30 * (column + 0), 190, 63, 52)) {
                            num1Pressed = true;
                            transition = true;
                            transitionTimer = 0;
                            dialogState.confirmedIndex = column;
                            dialogState.pickedIndex = column;
                            dialogState.pickedRow = 1;
                            break;
                        }
                    }
                    break;
                }
        }
        super.pointerPressed(x, y);
    }

    @Override
    public void pointerReleased(int x, int y) {
        // On screen 12 every key flag is cleared on any release, so on-screen keys stay held only
        // while touched.
        if (this.dialogState.SCREEN == 12) {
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
        // handleClick runs on every release, dragged or not.
        handleClick(x, y);
        if (!this.pointerDragged) {
            switch (this.dialogState.SCREEN) {
                case 3:
                case 29:
                    firePressed = true;
                    break;
                case 4:
                case 7:
                case 14:
                case 17:
                case 39:
                    // A tap confirms the highlighted entry only inside this box and only when no
                    // move was triggered. Each confirm appends "F" to touchTrace.
                    if (!this.moveTriggered && intersects(x, y, 1, 1, 168, 90, 292, 250)) {
                        System.out.println(" menuSelected " + this.dialogState.highlightIndex);
                        String str = touchTrace;
                        touchTrace = new StringBuffer().append(str).append("F").toString();
                        confirmPressed = true;
                        this.transition = true;
                        this.transitionTimer = 0;
                        this.dialogState.confirmedIndex = this.dialogState.highlightIndex;
                    }
                    // The samples are reset even when the tap falls outside the box.
                    this.sampleCount = this.previousPos = this.currentPos = 0;
                    break;
                case 53:
                    for (int row = 0; row < 4; row++) {
                        // There are four rows 57 pixels apart. Example: row 3 spans y 254 to 289.
                        if (intersects(x, y, 1, 1, 150, 83 + (row * 57), 100, 35)) {
                            this.dialogState.cursorIndex = row;
                            this.transition = true;
                            this.transitionTimer = 0;
                            this.dialogState.storyChoice = row;
                            break;
                        }
                    }
                    break;
            }
            // Parent release handling runs only for taps, not for drags.
            super.pointerReleased(x, y);
        }
    }

    @Override
    public void onMapSize(int columns, int rows) {
        this.viewWidth = columns;
        this.viewHeight = rows;
        // Phase 0 builds the rear layer and phase 1 the main map layer. Other phases only record
        // the size. The tileset image comes from the index in scrollX.
        if (this.phase == 0) {
            this.rearView = TileLayer.create(640, 360);
            this.rearView.setTileSet(columns, rows, ResourceLoader.getImage(this.scrollX), this.tileWidth, this.tileHeight);
            // This is the world size in pixels. Example: 80 columns of 16-pixel tiles give 1280.
            // The layer built last sets the final value.
            this.tileWorldWidth = columns * this.tileWidth;
            this.tileWorldHeight = rows * this.tileHeight;
            this.rearView.resetSprites(700, false);
        }
        if (this.phase == 1) {
            this.mapLayer = TileLayer.create(640, 360);
            this.mapLayer.setTileSet(columns, rows, ResourceLoader.getImage(this.scrollX), this.tileWidth, this.tileHeight);
            this.tileWorldWidth = columns * this.tileWidth;
            this.tileWorldHeight = rows * this.tileHeight;
            this.mapLayer.resetSprites(700, false);
        }
    }

    @Override
    public void onLayerSetup(int type, int value) {
        // Setup values arriving in phase 0, for the rear layer, are all ignored.
        if (this.phase == 0) {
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
                // These types accumulate, so objectCount must be reset before a new map loads.
                this.objectCount += value;
                return;
            case 63:
                // The cast keeps the low 8 bits, so values above 127 become negative.
                this.layoutMode = (byte) value;
                return;
            case 124:
                // This replaces any earlier array, with one two-int row per element. A negative
                // value throws NegativeArraySizeException.
                this.activeRows = new int[this.elementCount = value][2];
                return;
            default:
                return;
        }
    }


}
