import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameCanvas extends GameCanvasBase implements LookupTables, InterfaceTables {
    public static AnimatedSprite[] menuSounds;
    public static AnimatedSprite[] enemySprites;
    public static AnimatedSprite[] cancelSounds;
    GameState state;
    EnemyManager world;
    InputController hud;
    public Image introImage;
    public Image menuImage;
    public Image overlayImage;
    boolean menuPending;
    boolean optionPending;
    boolean optionOn;
    BillingManager shop;
    boolean hardMode;
    boolean hasPendingItem;
    boolean lowFunds;
    Image cachedImage;
    public int busyState = 0;
    public int selectSoundIndex = 0;
    public int cancelSoundIndex = 0;
    int money = 100;
    public int animTick = 0;
    boolean billingEnabled = false;
    int fireHeld;
    int negativeResult;
    int downKeyCode;
    int bonusLimit;
    public int roundCounter;
    boolean needsRefresh;
    Vector itemList;
    String[][] itemRows;
    int frameIndex2;
    int itemCount;
    int visibleCount;
    public int prevScreen;
    public int lastMenuId;
    boolean deathPending;
    public int posX;
    public byte actionParam;
    public byte actionState;
    public boolean respawning;
    byte actionState2;
    public int selectedItem;
    int fadeLevel;
    int glideTimer;
    public byte mode;
    int bossId;
    String[] demoNames;
    String portalUrl;
    String moreGamesUrl;
    boolean demoFlag;
    String demoUrl;
    int languageCount;

    public void updateScreen() {
        switch (state.SCREEN) {
        case 1:
            if (state.confirmPressed()) {
                optionOn = true;
                if (!menuPending) {
                    menuPending = true;
                }
                state.SCREEN = 2;
                state.clearKeys();
                state.requestRepaint(55);
                introImage = null;
            } else if (state.backPressed()) {
                optionOn = false;
                optionPending = false;
                menuPending = false;
                state.SCREEN = 2;
                state.clearKeys();
                state.requestRepaint(56);
                introImage = null;
            }
            break;

        case 3:
            if (state.anyKeyPressed()) {
                state.SCREEN = 4;
                state.menuIndex = 0;
                hud.stop();
                state.clearKeys();
                state.requestRepaint(57);
                menuImage = null;
                overlayImage = null;
            }
            break;

        case 4: // Main menu
            // Check for key up
            if ((state.upPressed()
                || state.key2Pressed()
                || fireHeld == negativeResult
                ) && busyState == 0) {
                fireHeld = 0;

                int loopcounter;
                loopcounter = 8;
                if(state.canContinue)
                {
                    loopcounter = 9;
                }

                /* Skip the menu items whose links are not set */
                if(moreGamesUrl == null
                   && portalUrl != null)
                {
                    if (state.canContinue) {
                       if(state.menuIndex == 4)
                       {
                            state.menuIndex = 3;
                       }

                    } else {
                       if(state.menuIndex == 3)
                       {
                            state.menuIndex = 2;
                       }

                    }
                }

                if(portalUrl == null
                   && moreGamesUrl != null)
                {

                    if (state.canContinue) {
                       if(demoFlag && demoUrl != null) {
                           if(state.menuIndex == 5)
                           {
                                state.menuIndex = 4;
                           }

                       } else {
                           if(state.menuIndex == 4)
                           {
                                state.menuIndex = 3;
                           }

                       }
                    } else {
                        if(demoFlag && demoUrl != null) {
                           if(state.menuIndex == 4)
                           {
                                state.menuIndex = 3;
                           }

                        }
                        else {
                            if(state.menuIndex == 5)
                            {
                                 state.menuIndex = 3;
                            }

                        }
                    }
                }

                if(portalUrl == null
                   && moreGamesUrl == null)
                {

                    if(demoFlag && demoUrl != null)  {
                        if (state.canContinue) {
                           if(state.menuIndex == 5)
                           {
                                state.menuIndex = 3;
                           }

                        } else {
                            if(state.menuIndex == 4)
                            {
                                 state.menuIndex = 2;
                            }

                        }
                    } else {
                        if (state.canContinue) {
                           if(state.menuIndex == 6)
                           {
                                state.menuIndex = 3;
                           }

                        } else {
                            if(state.menuIndex == 5)
                            {
                                 state.menuIndex = 2;
                            }

                        }
                    }
                }

                if(!demoFlag || demoFlag && demoUrl == null)
                {
                    if (state.canContinue && state.menuIndex == 6) {
                        state.menuIndex--;

                    } else if (state.menuIndex == 5 && !state.canContinue) {
                        state.menuIndex--;

                    }
                }


                if(!billingEnabled)
                {
                    if (state.canContinue && state.menuIndex == 9) {
                        state.menuIndex -= 2;

                    } else if (state.menuIndex == 8 && !state.canContinue) {
                        state.menuIndex -= 2;

                    }
                }

                state.menuIndex = (byte)prevIndex(loopcounter);

                if (state.menuIndex >= 0) {
                    busyState = 1;
                    menuSounds[busyState].setAnimation(5);
                    selectSoundIndex = 1;
                    enemySprites[selectSoundIndex].setAnimation(1);
                }

                state.requestRepaint(5);
            }
            // Check for key down
            if ((state.downPressed()
                || state.key8Pressed()
                || fireHeld == downKeyCode
                ) && busyState == 0) {
                fireHeld = 0;

                //if the menu has the continue option then add 1 to the max size
                int loopcounter = 8;
                if(state.canContinue)
                {
                    loopcounter = 9;
                }

                /* Skip the menu items whose links are not set */
                if(moreGamesUrl == null
                   && portalUrl != null)
                {
                    if (state.canContinue) {
                       if(state.menuIndex == 2)
                       {
                            state.menuIndex = 3;
                       }

                    } else {
                       if(state.menuIndex == 1)
                       {
                            state.menuIndex = 2;
                       }

                    }
                }

                if(portalUrl == null
                   && moreGamesUrl != null)
                {

                    if (state.canContinue) {
                       if(state.menuIndex == 3)
                       {
                            state.menuIndex = 4;
                       }

                    } else {
                       if(state.menuIndex == 2)
                       {
                            state.menuIndex = 3;
                       }

                    }
                }

                if(portalUrl == null
                   && moreGamesUrl == null)
                {
                    if(demoFlag && demoUrl != null) {
                        if (state.canContinue) {
                           if(state.menuIndex == 2)
                           {
                                state.menuIndex = 4;
                           }

                        } else {
                            if(state.menuIndex == 1)
                            {
                                 state.menuIndex = 3;
                            }

                        }
                    } else {
                        if (state.canContinue) {
                           if(state.menuIndex == 2)
                           {
                                state.menuIndex = 4;
                           }

                        } else {
                            if(state.menuIndex == 1)
                            {
                                 state.menuIndex = 4;
                            }

                        }
                    }
                }


                if(!demoFlag || demoFlag && demoUrl == null)
                {
                    if (state.canContinue && state.menuIndex == 4) {
                        state.menuIndex++;

                    } else if (state.menuIndex == 3 && !state.canContinue) {
                        state.menuIndex++;

                    }
                }


                if(!billingEnabled)
                {
                    if (state.canContinue && state.menuIndex == 6) {
                        state.menuIndex += 2;

                    } else if (state.menuIndex == 5 && !state.canContinue) {
                        state.menuIndex += 2;

                    }
                }

                state.menuIndex = (byte)nextIndex(loopcounter);

                if (state.menuIndex <= loopcounter) {
                    busyState = 2;
                    menuSounds[busyState].setAnimation(6);
                    cancelSoundIndex = 1;
                    cancelSounds[cancelSoundIndex].setAnimation(0);
                }
                state.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !menuSounds[busyState].animate(animTick)) {
                busyState = 0;
                menuSounds[busyState].setAnimation(4);
            }

            if (state.confirmPressed()
                || state.firePressed()
                || state.anyKeyPressed()) {
                state.savedMenuIndex = state.menuIndex;
                if(state.canContinue) {
                switch (state.menuIndex) {
                case 0:
                    hud.stop();
                    state.storeRecord((byte) 1, 1, 0);
                    if (billingEnabled) {
                        if (state.payToPlay) {
                            state.SCREEN = 42;
                        } else {
                            state.SCREEN = 11;
                        }
                    } else {
                        state.SCREEN = 11;
                    }
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 1:
                    state.SCREEN = 18;
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 2:
                    state.SCREEN = 17;
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 3:
                    try {
                        platformRequest(moreGamesUrl);
                    } catch (Exception err) {
                    }
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 4:
                    try {
                        platformRequest(portalUrl);
                    } catch (Exception err) {
                    }
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 5:
                    state.SCREEN = 23;
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 6:
                    state.SCREEN = 7;
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 7:
                    state.shopFromMenu = true;
                    state.menuIndex = 0;
                    state.SCREEN = 39;
                    state.clearKeys();
                    state.requestRepaint(456);
                    break;
                case 8:
                    state.shopFromMenu = true;
                    state.SCREEN = 53;
                    state.buyAfterTopUp = false;
                    state.clearKeys();
                    state.requestRepaint(456);
                    break;
                case 9:
                    prevScreen = state.SCREEN;
                    state.SCREEN = 19;
                    state.storeRecord((byte) 0, 1, 2);
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 10:
                    state.SCREEN = 43;
                    shop = new BillingManager(midlet, this);
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                default:
                    break;
                }
                } else {
                switch (state.menuIndex) {
                case 0:
                    hud.stop();
                    actionState2 = 0;
                    state.SCREEN = 11;
                    resetPosition();
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 1:
                    state.SCREEN = 17;
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 2:
                    try {
                        platformRequest(moreGamesUrl);
                    } catch (Exception err) {
                    }
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 3:
                    try {
                        platformRequest(portalUrl);
                    } catch (Exception err) {
                    }
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 4:
                    state.SCREEN = 23;
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 5:
                    state.SCREEN = 7;
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 6:
                    state.shopFromMenu = true;
                    state.menuIndex = 0;
                    state.SCREEN = 39;
                    state.clearKeys();
                    state.requestRepaint(456);
                    break;
                case 7:
                    state.shopFromMenu = true;
                    state.SCREEN = 53;
                    state.buyAfterTopUp = false;
                    state.clearKeys();
                    state.requestRepaint(456);
                    break;
                case 8:
                    prevScreen = state.SCREEN;
                    state.SCREEN = 19;
                    state.storeRecord((byte) 0, 1, 2);
                    state.clearKeys();
                    state.requestRepaint(7);
                    break;
                case 9:
                    state.SCREEN = 43;
                    shop = new BillingManager(midlet, this);
                    state.clearKeys();
                    state.requestRepaint(7);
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
            if (state.backPressed()) { // Back Key Pressed

                if (state.SCREEN == 6 && lastMenuId == 14) {
                    state.SCREEN = 14;
                } else {
                    state.SCREEN = 17;
                }

                state.menuIndex = state.savedMenuIndex;
                state.clearKeys();
                state.requestRepaint(55);

            } else if (state.leftPressed() || state.key4Pressed()) {
                if (state.page > 0) {
                    state.page--;
                }
            } else if (state.rightPressed() || state.key6Pressed()) {
                if (state.page < state.lastPage) {
                    state.page++;
                }
            }
            break;

        case 7: // Options
            // Check for key up
            if ((state.upPressed()
                 || state.key2Pressed()
                 || fireHeld == negativeResult
                ) && busyState == 0) {
                fireHeld = 0;
                int loopcounter = languageCount > 1 ? 2 : 1;
                state.menuIndex = (byte)prevIndex(loopcounter);
                if (state.menuIndex >= 0) {
                    busyState = 1;
                    menuSounds[busyState].setAnimation(5);
                    selectSoundIndex = 1;
                    enemySprites[selectSoundIndex].setAnimation(1);
                }
                state.requestRepaint(5);
            }
            // Check for key down
            if ((state.downPressed()
                 || state.key8Pressed()
                 || fireHeld == downKeyCode
                ) && busyState == 0) {
                fireHeld = 0;
                int loopcounter = 1;
                if (languageCount > 1) {
                    loopcounter = 2;
                }
                state.menuIndex = (byte)nextIndex(loopcounter);
                if (state.menuIndex <= loopcounter) {
                    busyState = 2;
                    menuSounds[busyState].setAnimation(6);
                    cancelSoundIndex = 1;
                    cancelSounds[cancelSoundIndex].setAnimation(0);
                }
                state.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !menuSounds[busyState].animate(animTick)) {
                busyState = 0;
                menuSounds[busyState].setAnimation(4);
            }

            if (state.confirmPressed()
                || state.anyKeyPressed()
                || state.firePressed()) {
                if (languageCount > 1) {
                switch (state.menuIndex) {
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
                        hud.updateChannel(17);
                    }
                    state.saveSettings((byte) 0, 4);
                    state.requestRepaint(58);
                    break;
                case 1:
                    state.tutorialEnabled = !state.tutorialEnabled;
                    state.saveSettings((byte) 0, 4);
                    state.requestRepaint(56);
                    break;
                case 2:
                    state.scrollOffset = 0;
                    state.SCREEN = 33;
                    state.clearKeys();
                    state.requestRepaint(56);
                    break;
                default:
                    break;
                }
                } else {
                switch (state.menuIndex) {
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
                        hud.updateChannel(17);
                    }
                    state.saveSettings((byte) 0, 4);
                    state.requestRepaint(58);
                    break;
                case 1:
                    state.tutorialEnabled = !state.tutorialEnabled;
                    state.saveSettings((byte) 0, 4);
                    state.requestRepaint(56);
                    break;
                default:
                    break;
                }

                }
            }

            if (state.backPressed()) {
                state.menuIndex = state.savedMenuIndex;
                state.SCREEN = 4;
                state.clearKeys();
                state.requestRepaint(57);
            }
            break;

        case 12:
            // Back Key Pressed
            if (state.backPressed()
                && actionState != 7
                && actionState != 24
                && bossId != 1001
                && world.activeCount <= 0
                && world.spawnCount <= 0) {
                state.savedMenuIndex = state.menuIndex;
                state.SCREEN = 14;
                hud.stop();
                state.clearKeys();
                state.requestRepaint(58);
            }

            if (state.shopKeyPressed()) {
                if (bonusLimit > 0 && actionState != 24
                    && bossId != 1001) {
                    needsRefresh = true;
                    if (state.weaponCount == 1) {
                        state.weapons[0][0] = 2;
                    }
                    if (state.equippedWeapon == 0) {
                        state.weapons[0][0] = 2;
                    }
                    state.weaponSlotFree = false;
                    state.shopScroll = 0;
                    if(state.weaponCount > 0) {
                        state.shopTab = 0;
                    } else {
                        state.shopTab = 1;
                    }
                    hud.stop();
                    state.SCREEN = 38;
                    state.clearKeys();
                    state.requestRepaint(555);
                }
            }
            break;

        case 13:
            if (state.confirmPressed()) {
                state.SCREEN = 4;
                state.menuIndex = 0;
                hud.stop();
                state.clearKeys();
                state.requestRepaint(57);
            }
            break;

        case 14: // Pause menu
            if ((state.upPressed()
                 || state.key2Pressed()
                 || fireHeld == negativeResult
                ) && busyState == 0) {
                fireHeld = 0;
                int loopcounter = state.pauseMenuSize;
                state.menuIndex = (byte)prevIndex(loopcounter);

                if (languageCount <= 1) {
                    if (!billingEnabled
                        && state.menuIndex == 4) {
                        state.menuIndex = 0;
                    }
                    if (state.menuIndex == 1) {
                        state.menuIndex = 0;
                    }
                    if (!billingEnabled
                        && state.menuIndex == 2) {
                        state.menuIndex = 0;
                    }
                }
                if (state.menuIndex >= 0) {
                    busyState = 1;
                    menuSounds[busyState].setAnimation(5);
                    selectSoundIndex = 1;
                    enemySprites[selectSoundIndex].setAnimation(1);
                }
                if (!billingEnabled) {
                    if (languageCount <= 1) {
                        if (state.menuIndex == 3) {
                            state.menuIndex = 0;
                        }
                    } else {
                        if (state.menuIndex == 3) {
                            state.menuIndex -= 2;
                        }
                    }
                }

                state.requestRepaint(5);
            }
            // Check for key down
            if ((state.downPressed()
                 || state.key8Pressed()
                 || fireHeld == downKeyCode
                ) && busyState == 0) {
                fireHeld = 0;
                int loopcounter = state.pauseMenuSize;
                state.menuIndex = (byte)nextIndex(loopcounter);

                if (languageCount <= 1) {
                    if (state.menuIndex == 1) {
                        state.menuIndex = 2;
                    }
                }
                if (!billingEnabled
                    && state.menuIndex == 2) {
                    state.menuIndex += 2;
                }
                if (state.menuIndex <= loopcounter) {
                    busyState = 2;
                    menuSounds[busyState].setAnimation(6);
                    cancelSoundIndex = 1;
                    cancelSounds[cancelSoundIndex].setAnimation(0);
                }
                state.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !menuSounds[busyState].animate(animTick)) {
                busyState = 0;
                menuSounds[busyState].setAnimation(4);
            }

            if (!state.confirmPressed()
                && !state.anyKeyPressed()
                && !state.firePressed()) {
                break;
            }
            state.savedMenuIndex = state.menuIndex;

            switch (state.menuIndex) {
            case 0:
                showPendingMenu();
                state.SCREEN = prevScreen;
                state.clearKeys();
                state.requestRepaint(456);
                break;
            case 1:
                state.scrollOffset = 0;
                state.page = 0;
                state.SCREEN = 22;
                state.clearKeys();
                state.requestRepaint(57);
                break;
            case 2:
                state.shopFromPause = true;
                state.menuIndex = 0;
                state.SCREEN = 39;
                state.clearKeys();
                state.requestRepaint(456);
                break;
            case 3:
                state.shopFromPause = true;
                state.SCREEN = 53;
                state.buyAfterTopUp = false;
                state.clearKeys();
                state.requestRepaint(456);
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
                    hud.updateChannel(17);
                }
                state.saveSettings((byte) 0, 4);
                state.requestRepaint(58);
                break;
            case 5:
                state.tutorialEnabled = !state.tutorialEnabled;
                state.saveSettings((byte) 0, 4);
                state.requestRepaint(56);
                break;
            case 6:
                lastMenuId = 14;
                state.SCREEN = 6;
                state.clearKeys();
                state.requestRepaint(456);
                break;
            case 7:
                state.SCREEN = 25;
                state.clearKeys();
                state.requestRepaint(456);
                break;
            default:
                break;
            }
            break;

        case 17:
            if ((state.upPressed()
                 || state.key2Pressed()
                 || fireHeld == negativeResult
                ) && busyState == 0) {
                fireHeld = 0;
                state.menuIndex = (byte)prevIndex(2);
                if (state.menuIndex >= 0) {
                    busyState = 1;
                    menuSounds[busyState].setAnimation(5);
                    selectSoundIndex = 1;
                    enemySprites[selectSoundIndex].setAnimation(1);
                }
                state.requestRepaint(5);
            }
            // Check for key down
            if ((state.downPressed()
                 || state.key8Pressed()
                 || fireHeld == downKeyCode
                ) && busyState == 0) {
                fireHeld = 0;
                state.menuIndex = (byte)nextIndex(2);
                if (state.menuIndex <= 2) {
                    busyState = 2;
                    menuSounds[busyState].setAnimation(6);
                    cancelSoundIndex = 1;
                    cancelSounds[cancelSoundIndex].setAnimation(0);
                }
                state.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !menuSounds[busyState].animate(animTick)) {
                busyState = 0;
                menuSounds[busyState].setAnimation(4);
            }

            if (!state.confirmPressed()
                && !state.firePressed()) {
                if (state.backPressed()) {
                    if (state.canContinue) {
                        state.menuIndex = 2;
                    } else {
                        state.menuIndex = 1;
                    }
                    state.SCREEN = 4;
                    state.clearKeys();
                    state.requestRepaint(5);
                }
                break;
            }
            prevScreen = 17;
            lastMenuId = 17;
            state.savedMenuIndex = state.menuIndex;
            switch (state.menuIndex) {
            case 0:
                state.SCREEN = 6;
                state.clearKeys();
                break;
            case 1:
                state.SCREEN = 8;
                state.clearKeys();
                break;
            case 2:
                state.SCREEN = 9;
                state.clearKeys();
                break;
            default:
                break;
            }
            state.requestRepaint(5);
            break;

        case 18:
            if (state.confirmPressed()) {
                actionState2 = 0;
                setLevel(0);
                state.canContinue = false;
                respawning = true;
                world.resetPending = true;
                mode = 1;
                hud.stop();
                state.SCREEN = 11;
                resetPosition();
                state.clearKeys();
                state.requestRepaint(7);
            } else if (state.backPressed()) {
                state.SCREEN = 4;
                state.canContinue = true;
                state.clearKeys();
                state.requestRepaint(59);
            }
            break;

        case 19: // Exit confirmation
            if (state.confirmPressed()) {
                if (shop != null && billingEnabled) {
                    shop.close();
                }
                requestState(3);
                state.requestRepaint(58);
            } else if (state.backPressed()) {
                if (prevScreen <= 3) {
                    state.SCREEN = prevScreen;
                } else {
                    state.SCREEN = 4;
                }
                if (state.SCREEN == 3 && optionOn) {
                    hud.updateChannel(3);
                }
                state.menuIndex = state.savedMenuIndex;
                state.clearKeys();
                state.requestRepaint(59);
            }
            break;

        case 22:
            if (state.confirmPressed()
                || state.firePressed()) {
                state.scrollOffset = 0;
                state.menuIndex = state.savedMenuIndex;
                state.SCREEN = 14;
                int index = state.listTop + state.listCursor;
                setLanguage(index);
                loadStrings(demoNames[index]);
                applyLanguage(index);
                state.clearKeys();
                state.requestRepaint(555);
            }
            if (state.backPressed()) {
                state.SCREEN = 14;
                state.menuIndex = state.savedMenuIndex;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 23:
            if (state.confirmPressed()) {
                if (demoUrl != null) {
                    try {
                        platformRequest(demoUrl);
                    } catch (Exception err) {
                    }
                } else if (hasPendingItem) {
                    hasPendingItem = false;
                    hud.stop();
                    state.canContinue = false;
                    hardMode = false;
                    state.storeRecord((byte) 0, 1, 2);
                    bonusLimit = 100;
                    world.resetPending = true;
                    mode = 1;
                    hud.stop();
                    state.menuIndex = 0;
                    state.SCREEN = 4;
                    state.clearKeys();
                } else {
                    state.SCREEN = 4;
                    state.clearKeys();
                    state.requestRepaint(555);
                }
                state.clearKeys();
                state.requestRepaint(555);
            }
            if (hasPendingItem) {
                if (state.leftPressed()) {
                    if (state.page > 0) {
                        state.page--;
                    }
                    state.requestRepaint(1);
                }
                if (state.rightPressed()) {
                    if (state.page < state.lastPage) {
                        state.page++;
                    }
                    state.requestRepaint(1);
                }
            }
            if (demoUrl != null && state.backPressed()) {
                if (hasPendingItem) {
                    hasPendingItem = false;
                    hud.stop();
                    state.canContinue = false;
                    hardMode = false;
                    state.storeRecord((byte) 0, 1, 2);
                    bonusLimit = 100;
                    world.resetPending = true;
                    mode = 1;
                    hud.stop();
                    state.menuIndex = 0;
                    state.SCREEN = 4;
                    state.clearKeys();
                    break;
                }
                state.SCREEN = 4;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 25:
            if (state.confirmPressed()) {
                state.payToPlay = false;
                state.storeRecord((byte) 0, 1, 7);
                state.SCREEN = 4;
                state.clearKeys();
                state.requestRepaint(58);
            } else if (state.backPressed()) {
                state.menuIndex = state.savedMenuIndex;
                state.SCREEN = 14;
                state.clearKeys();
                state.requestRepaint(59);
            }
            break;

        case 26:
            if (state.confirmPressed()) {
                state.payToPlay = true;
                state.storeRecord((byte) 0, 1, 0);
                state.syncRecord((byte) 1, 3, 7);
                if (billingEnabled) {
                    if (money < 50) {
                        lowFunds = true;
                        state.SCREEN = 53;
                        state.buyAfterTopUp = false;
                        state.clearKeys();
                        state.requestRepaint(7);
                        break;
                    }
                    resetGame();
                    break;
                }
                resetGame();
            } else if (state.backPressed()) {
                if (hardMode) {
                    bonusLimit = 150;
                } else {
                    bonusLimit = 100;
                }
                state.storeRecord((byte) 0, 1, 0);
                state.SCREEN = 4;
                state.clearKeys();
                state.requestRepaint(8);
            }
            break;

        case 29: // Tutorial pages
            if (state.backPressed()) {
                hud.stop();
                state.SCREEN = 14;
                state.clearKeys();
                state.requestRepaint(58);
                break;
            }
            if (mode != 4 && state.firePressed()) {
                if (mode == 1) {
                    if (state.tutorialPage++ < 33) {
                        state.requestRepaint(3);
                        break;
                    }
                }
                if (mode == 1) {
                    state.messageId = 167;
                    state.messageVisible = true;
                    state.messageTimer = -1;
                }
                showPendingMenu();
                state.SCREEN = 12;
                state.clearKeys();
                state.requestRepaint(3);
            }
            break;

        case 33:
            if (state.confirmPressed()
                || state.firePressed()) {
                state.scrollOffset = 0;
                state.SCREEN = 7;
                int index = state.listTop + state.listCursor;
                setLanguage(index);
                loadStrings(demoNames[index]);
                applyLanguage(index);
                state.page = 1;
                state.clearKeys();
                state.requestRepaint(555);
            }
            if (state.backPressed()) {
                state.page = 1;
                state.SCREEN = 7;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 36:
            if (state.leftPressed()
                || state.key4Pressed()) {
                if (state.page > 0) {
                    state.page--;
                }
                state.requestRepaint(48);
            } else if (state.rightPressed()
                       || state.key6Pressed()) {
                if (state.page < state.lastPage) {
                    state.page++;
                }
                state.requestRepaint(48);
            }

            if (!state.confirmPressed()
                && !state.firePressed()) {
                break;
            }
            cachedImage = null;
            selectedItem = -1;
            System.gc();
            switch (actionState2) {
            case 0:
            case 1:
                fadeLevel = 0;
                if (state.tutorialEnabled) {
                    state.SCREEN = 29;
                    state.tutorialPage = 31;
                    break;
                }
                showPendingMenu();
                state.SCREEN = 12;
                state.messageId = 167;
                state.messageVisible = true;
                state.messageTimer = -1;
                break;
            case 2:
                if (demoFlag) {
                    state.SCREEN = 23;
                } else {
                    mode++;
                    state.storeRecord((byte) 0, 1, 2);
                    respawning = true;
                    state.SCREEN = 11;
                }
                hud.stop();
                state.clearKeys();
                state.requestRepaint(101);
                break;
            case 3:
                state.messageId = 170;
                state.messageVisible = true;
                state.messageTimer = -1;
                showPendingMenu();
                state.SCREEN = 12;
                break;
            case 4:
                state.messageId = 171;
                // fall through
            case 6:
                if (actionState2 == 6) {
                    state.messageId = 174;
                }
                state.messageVisible = true;
                state.messageTimer = -1;
                showPendingMenu();
                state.SCREEN = 12;
                state.messageShown = false;
                roundCounter = 1;
                break;
            case 5:
                state.SCREEN = 11;
                break;
            case 7:
                state.SCREEN = 4;
                actionState2 = 0;
                break;
            default:
                break;
            }
            state.clearKeys();
            state.requestRepaint(555);
            break;

        case 37: // Shop item list
            switch (state.shopFocus) {
            case 0:
                if (state.upPressed()
                    || state.key2Pressed()) {
                    if (state.shopCategory > 0) {
                        selectSoundIndex = 1;
                        enemySprites[selectSoundIndex].setAnimation(1);
                        state.shopCategory--;
                    }
                    state.shopItem = 0;
                    state.weaponSlotFree = false;
                    state.requestRepaint(555);
                } else if (state.downPressed()
                           || state.key8Pressed()
                           || fireHeld == downKeyCode) {
                    fireHeld = 0;
                    if (state.shopCategory < 2) {
                        cancelSoundIndex = 1;
                        cancelSounds[cancelSoundIndex].setAnimation(0);
                        state.shopCategory++;
                    }
                    state.shopItem = 0;
                    state.magicSlotFree = false;
                    state.requestRepaint(555);
                }
                break;
            case 1:
                if (state.upPressed()
                    || state.key2Pressed()) {
                    int first = state.shopCategory == 0 ? 1 : 0;
                    if (state.shopItem > first) {
                        selectSoundIndex = 1;
                        enemySprites[selectSoundIndex].setAnimation(1);
                        state.shopItem--;
                    }
                    // owned entries show other soft keys
                    if (state.shopCategory == 0) {
                        if (state.weapons[state.shopItem][0] != 0) {
                            state.setSoftKeys(6);
                        } else {
                            state.setSoftKeys(2);
                        }
                    } else if (state.shopCategory == 1) {
                        if (state.magic[state.shopItem][0] != 0) {
                            state.setSoftKeys(6);
                        } else {
                            state.setSoftKeys(2);
                        }
                    } else if (state.items[state.shopItem][0] != 0) {
                        state.setSoftKeys(6);
                    } else {
                        state.setSoftKeys(2);
                    }
                    state.requestRepaint(555);
                }
                if (state.downPressed()
                    || state.key8Pressed()) {
                    int count = state.shopCategory == 0 ? 5 : state.shopCategory == 1 ? 3 : 2;
                    if (state.shopItem < count - 1) {
                        cancelSoundIndex = 1;
                        cancelSounds[cancelSoundIndex].setAnimation(0);
                        state.shopItem++;
                    }
                    if (state.shopCategory == 0) {
                        if (state.weapons[state.shopItem][0] != 0) {
                            state.setSoftKeys(6);
                        } else {
                            state.setSoftKeys(2);
                        }
                    } else if (state.shopCategory == 1) {
                        if (state.magic[state.shopItem][0] != 0) {
                            state.setSoftKeys(6);
                        } else {
                            state.setSoftKeys(2);
                        }
                    } else if (state.items[state.shopItem][0] != 0) {
                        state.setSoftKeys(6);
                    } else {
                        state.setSoftKeys(2);
                    }
                    state.requestRepaint(555);
                }
                if ((state.firePressed() || state.confirmPressed())
                    && state.shopFocus == 1
                    && (state.shopCategory == 0 && state.weapons[state.shopItem][0] == 0
                        || state.shopCategory == 1 && state.magic[state.shopItem][0] == 0
                        || state.shopCategory == 2)) {
                    state.SCREEN = 54;
                    state.clearKeys();
                    state.requestRepaint(555);
                }
                break;
            default:
                break;
            }

            // Back Key: Exit Buy Menu
            if (state.backPressed()) {
                state.menuIndex = (byte)state.shopCategory;
                state.savedMenuIndex = state.menuIndex;
                state.SCREEN = 39;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 38: // Equipment screen
            {
                if (state.leftPressed()) {
                    int first = state.weaponCount > 0 ? 0 : 1;
                    if (state.shopTab > first) {
                        state.shopTab--;
                    }
                    state.shopScroll = 0;
                    state.shopScrolls[0] = 0;
                    state.shopScrolls[1] = 0;
                    state.shopScrolls[2] = 0;
                    state.requestRepaint(2);
                }
                if (state.rightPressed()) {
                    int last = state.magicCount > 0 ? 1 : 0;
                    if (state.shopTab < last) {
                        state.shopTab++;
                    }
                    state.shopScroll = 0;
                    state.shopScrolls[0] = 0;
                    state.shopScrolls[1] = 0;
                    state.shopScrolls[2] = 0;
                    state.requestRepaint(2);
                }

                if (state.backPressed()
                    && state.weaponEquipped) {
                    needsRefresh = false;
                    state.weaponSlotFree = true;
                    state.shopFocus = 0;
                    showPendingMenu();
                    state.SCREEN = 12;
                    glideTimer = 0;
                    deathPending = true;
                    playAction((byte) 8, actionParam, 100);
                    state.clearKeys();
                    state.requestRepaint(555);
                }

                int i = 0;
                switch (state.shopTab) {
                case 0:
                    i = state.weaponCount;
                    break;
                case 1:
                    i = state.magicCount;
                    break;
                case 2:
                    i = state.boughtItemCount;
                    break;
                default:
                    break;
                }
                state.shopTabCount = i;

                if (state.toggleKeyPressed()) {
                    System.out.println(" dfsdfs " + state.shopTab);
                    switch (state.shopTab) {
                    case 0: // Weapon Equip
                        {
                            System.out.println("intf.weaponScrollCounter " +
                                               state.shopScroll);
                            int q = state.weaponIds[state.shopScroll];

                            if (state.weapons[q][0] == 1
                                && state.weaponSlotFree) {
                                state.weapons[q][0] = 2;
                                state.weaponSlotFree = false;
                                state.equippedWeapon = q;
                                break;
                            }
                            if (state.weapons[q][0] == 2) {
                                System.out.println(" xxxxx  ");
                                state.weapons[q][0] = 1;
                                state.weaponSlotFree = true;
                                state.equippedWeapon = state.lastWeapon;
                                state.equippedWeapon = 0;
                            }
                            break;
                        }

                    case 1: // Magic Equip
                        {
                            int q = state.magicIds[state.shopScroll];

                            if (state.magic[q][0] == 1) {
                                state.equippedMagic[state.equippedMagicCount] = q;
                                if (state.equippedMagicCount < 3) {
                                    state.equippedMagicCount++;
                                }
                                state.magicSlotFree = false;
                                state.magic[q][0] = 2;
                                state.activeMagic = q;
                            } else if (state.magic[q][0] == 2) {
                                state.equippedMagic[state.equippedMagicCount] = -1;
                                state.equippedMagicCount--;
                                state.magicSlotFree = true;
                                state.magic[q][0] = 1;
                                state.activeMagic = state.lastMagic;
                            }
                            if (state.equippedMagicCount == 0) {
                                state.activeMagic = -1;
                            }
                            break;
                        }

                    case 2: // Item Equip
                        if (state.items[state.shopScroll][0] == 1) {
                            state.items[state.shopScroll][0] = 2;
                            break;
                        }
                        if (state.items[state.shopScroll][0] == 2) {
                            state.items[state.shopScroll][0] = 1;
                        }
                        break;
                    default:
                        break;
                    }
                    state.requestRepaint(3);
                }

                state.weaponEquipped = false;
                for (int k = 0; k < state.weaponCount; k++) {
                    int q = state.weaponIds[k];
                    if (state.weapons[q][0] == 2) {
                        state.weaponEquipped = true;
                    }
                }
                break;
            }

        case 39: // Shop - item type
            if ((state.upPressed()
                 || state.key2Pressed()
                 || fireHeld == negativeResult
                ) && busyState == 0) {
                fireHeld = 0;
                state.menuIndex = (byte)prevIndex(2);
                if (state.menuIndex >= 0) {
                    busyState = 1;
                    menuSounds[busyState].setAnimation(5);
                    selectSoundIndex = 1;
                    enemySprites[selectSoundIndex].setAnimation(1);
                }
                state.requestRepaint(5);
            }
            // Check for key down
            if ((state.downPressed()
                 || state.key8Pressed()
                 || fireHeld == downKeyCode
                ) && busyState == 0) {
                fireHeld = 0;
                state.menuIndex = (byte)nextIndex(2);
                if (state.menuIndex <= 2) {
                    busyState = 2;
                    menuSounds[busyState].setAnimation(6);
                    cancelSoundIndex = 1;
                    cancelSounds[cancelSoundIndex].setAnimation(0);
                }
                state.requestRepaint(6);
            }

            if ((busyState == 2 || busyState == 1)
                && !menuSounds[busyState].animate(animTick)) {
                busyState = 0;
                menuSounds[busyState].setAnimation(4);
            }

            if (state.backPressed()) {
                state.menuIndex = state.savedMenuIndex;
                if (state.canContinue) {
                    state.menuIndex = 7;
                } else {
                    state.menuIndex = 6;
                }
                if (state.shopFromPause) {
                    state.SCREEN = 14;
                    if (languageCount > 1) {
                        state.menuIndex = 2;
                    } else {
                        state.menuIndex = 2;
                    }
                } else if (state.shopFromMenu) {
                    state.SCREEN = 4;
                }
                state.clearKeys();
                state.requestRepaint(6);
            }

            if (state.confirmPressed()
                || state.firePressed()) {
                state.savedMenuIndex = state.menuIndex;
                state.SCREEN = 37;
                state.shopCategory = state.menuIndex;
                state.shopFocus = 1;
                state.clearKeys();
                state.requestRepaint(6);
            }
            break;

        case 40:
            state.updateAbout();
            break;

        case 41:
            if (state.confirmPressed()) {
                state.menuIndex = state.savedMenuIndex;

                if (state.shopFromPause) {
                    state.SCREEN = 14;
                } else if (state.shopFromMenu) {
                    state.SCREEN = 4;
                }

                state.shopFromPause = false;
                state.shopFromMenu = false;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 42: // Pay to start
            if (state.confirmPressed()) {
                state.syncRecord((byte) 1, 3, 7);
                if (money >= 50) {
                    money -= 50;
                    state.SCREEN = 11;
                    state.payToPlay = false;
                } else {
                    state.SCREEN = 53;
                }
                state.storeRecord((byte) 0, 1, 7);
                state.clearKeys();
                state.requestRepaint(555);
            } else if (state.backPressed()) {
                state.SCREEN = 4;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 43: // Start the billing session
            try {
                if (BillingManager.sessionId != null) {
                    shop.updateBilling(Integer.parseInt(BillingManager.sessionId));
                }
            } catch (Exception e) {
            }
            break;

        case 44:
            switch (shop.inputType) {
            case 2:
                if (state.leftPressed()
                    || state.key4Pressed()) {
                    if (state.page > 0) {
                        state.page--;
                    }
                    state.requestRepaint(48);
                } else if (state.rightPressed()
                           || state.key6Pressed()) {
                    if (state.page < state.lastPage) {
                        state.page++;
                    }
                    state.requestRepaint(48);
                }
                break;

            case 3:
                if (state.leftPressed()
                    || state.key4Pressed()) {
                    if (state.page > 0) {
                        state.page--;
                    }
                    state.requestRepaint(48);
                } else if (state.rightPressed()
                           || state.key6Pressed()) {
                    if (state.page < state.lastPage) {
                        state.page++;
                    }
                    state.requestRepaint(48);
                }
                break;

            case 4:
                if (state.leftPressed()
                    || state.key4Pressed()) {
                    if (state.page > 0) {
                        state.page--;
                    }
                    state.requestRepaint(48);
                } else if (state.rightPressed()
                           || state.key6Pressed()) {
                    if (state.page < state.lastPage) {
                        state.page++;
                    }
                    state.requestRepaint(48);
                }
                break;

            case 6: // list selection
                if (state.leftPressed()
                    || state.key4Pressed()) {
                    frameIndex2 = prevFrame(itemCount-1);
                    if (itemCount > visibleCount) {
                        if (frameIndex2 > visibleCount) {
                            state.scrollOffset = itemCount -
                                visibleCount;
                        } else {
                            if (state.scrollOffset > 0) {
                                state.scrollOffset--;
                            }
                        }
                    }

                    state.requestRepaint(450);

                } else if (state.rightPressed()
                           || state.key6Pressed()) {
                    // Scroll Next
                    frameIndex2 = nextFrame(itemCount-1);
                    if (itemCount > visibleCount) {
                        if (frameIndex2 >= visibleCount
                            && state.scrollOffset < itemCount - visibleCount) {
                            state.scrollOffset++;
                        } else if (frameIndex2 == 0) {
                            state.scrollOffset = 0;
                        }
                    }
                    state.requestRepaint(460);
                }

                if (itemCount < visibleCount + 1) {
                    state.scrollOffset = 0;
                }
                break;

            default:
                break;
            }

            if (state.confirmPressed()) {
                shop.release();
                state.SCREEN = 45;
                BillingSession.submitOption(Integer.parseInt(BillingManager.sessionId), 0, null);
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 45: // wait while the options are parsed
            if (BillingManager.optionsId != null
                && BillingSession.getOptionType(Integer.parseInt(BillingManager.optionsId)) == 7) {
                itemList = shop.getLicenseOptions(Integer.parseInt(BillingManager.optionsId));
                for (int i = 0; i < itemList.size(); i++) {
                    itemRows[i] = (String[])itemList.elementAt(i);
                }
                state.SCREEN = 48;
            }
            break;

        case 46:
            shop.updateBilling(Integer.parseInt(BillingManager.purchaseId));
            break;

        case 47:
            if (state.confirmPressed()) {
                state.SCREEN = 4;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 48: // Select product to buy
            if (state.leftPressed()) {
                if (state.packIndex > 0) {
                    state.packIndex--;
                }
                state.requestRepaint(555);
            } else if (state.rightPressed()) {
                if (state.packIndex < 3) {
                    state.packIndex++;
                }
                state.requestRepaint(555);
            }
            if (state.confirmPressed()) {
                state.SCREEN = 46;
                shop.requestPurchase(itemRows[state.packIndex][0]);
                state.requestRepaint(555);
            }
            break;

        case 53:
            if (state.leftPressed()) {
                if (state.packIndex > 0) {
                    state.packIndex--;
                }
                state.requestRepaint(555);
            } else if (state.rightPressed()) {
                if (state.packIndex < 3) {
                    state.packIndex++;
                }
                state.requestRepaint(555);
            } else if (state.confirmPressed()
                       || state.firePressed()) {
                state.SCREEN = 55;
                state.clearKeys();
                state.requestRepaint(555);
            } else if (state.backPressed()) {
                if (lowFunds) {
                    lowFunds = false;
                    state.SCREEN = 4;
                } else if (state.shopFromPause) {
                    state.SCREEN = 14;
                    state.menuIndex = 3;
                } else if (state.shopFromMenu) {
                    state.SCREEN = 4;
                    if (state.canContinue) {
                        state.menuIndex = 8;
                    } else {
                        state.menuIndex = 7;
                    }
                } else if (state.payToPlay) {
                    state.SCREEN = 4;
                    state.menuIndex = 6;
                }
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 54: // Confirm purchase
            if (state.confirmPressed()) {
                if (state.itemPrice > money) {
                    // not enough credits
                    state.SCREEN = 53;
                    state.buyAfterTopUp = true;
                    state.savedCategory = state.shopCategory;
                    state.weaponSlotFree = true;
                    state.magicSlotFree = true;
                } else {
                    if (state.shopCategory == 0) {
                        state.weaponIds[0] = 0;
                        state.weaponIds[state.weaponCount] = state.shopItem;
                        state.equippedWeapon = state.shopItem;
                        state.lastWeapon = state.equippedWeapon;

                        state.weaponCount++;

                        deathPending = true;

                        state.weapons[state.shopItem][0] = 2;
                        for (int i = 0; i < state.weaponCount; i++) {
                            if (state.shopItem !=
                                state.weaponIds[i]) {

                                state.weapons[state.weaponIds[i]][0] = 1;
                            }
                            state.weaponSlotFree = false;
                        }
                        deathPending = true;

                        if (!state.shopFromMenu) {
                            if (actionState == 19) {
                                posX -= 4096;
                                glideTimer = 0;
                            }
                            playAction((byte) 0, actionParam, 83);
                        }

                    } else if (state.shopCategory == 1) {
                        state.magicIds[state.magicCount] = state.shopItem;
                        state.activeMagic = state.shopItem;
                        state.lastMagic = state.activeMagic;
                        state.magicCount++;
                        state.magic[state.shopItem][0] = 1;

                        int pp = state.magicIds[state.shopScroll];

                        state.equippedMagic[state.equippedMagicCount] = pp;
                        if (state.equippedMagicCount < 3) {
                            state.equippedMagicCount++;
                        }

                        deathPending = true;

                        if (!state.shopFromMenu) {
                            if (actionState == 19) {
                                posX -= 4096;
                                glideTimer = 0;
                            }
                            playAction((byte) 0, actionParam, 184);
                        }
                        state.magic[state.shopItem][0] = 2;

                    } else if (state.shopCategory == 2) {
                        state.boughtItemCount++;
                        state.items[state.shopItem][0] = 0;
                        if (state.shopItem == 0) {
                            if (hardMode) {
                                bonusLimit = 150;
                            } else {
                                bonusLimit = 100;
                            }
                        }
                        if (state.shopItem == 1) {
                            hardMode = true;
                            bonusLimit = 150;
                        }
                    }

                    money -= state.itemPrice;
                    state.purchased = true;
                    state.storeRecord((byte) 0, 1, 7);
                    if (state.shopFromMenu) {
                        if (state.canContinue) {
                            state.menuIndex = 7;
                        } else {
                            state.menuIndex = 6;
                        }
                        state.SCREEN = 4;
                    } else {
                        showPendingMenu();
                        state.SCREEN = 12;
                        deathPending = true;
                        if (actionState == 19) {
                            posX -= 4096;
                            glideTimer = 0;
                        }
                        playAction((byte) 0, actionParam, 85);
                    }
                }
                state.clearKeys();
                state.requestRepaint(555);

            } else if (state.backPressed()) {
                state.SCREEN = 37;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 55:
            // Confirm
            if (state.confirmPressed()) {
                state.SCREEN = 55;
                state.packAmount = LookupTables.moneyRates[state.packIndex];

                state.syncRecord((byte) 1, 3, 7);
                money += state.packAmount;
                state.storeRecord((byte) 0, 1, 7);

                if (lowFunds) {
                    lowFunds = false;
                    resetGame();
                } else if (state.buyAfterTopUp) {
                    state.buyAfterTopUp = false;
                    state.shopCategory = state.savedCategory;
                    state.SCREEN = 37;
                } else if (!state.shopFromPause
                           && !state.shopFromMenu) {
                    if (state.payToPlay) {
                        money -= 50;
                        state.syncRecord((byte) 0, 3, 7);
                        state.SCREEN = 11;
                        state.payToPlay = false;
                    } else {
                        showPendingMenu();
                        state.SCREEN = 12;
                        deathPending = true;
                        playAction((byte) 0, actionParam, 100);
                    }
                } else {
                    state.SCREEN = 41;
                }
                state.shopScroll = 0;
                state.clearKeys();
                state.requestRepaint(555);
            } else if (state.backPressed()) {
                state.SCREEN = 53;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 56:
            if (state.confirmPressed()) {
                state.SCREEN = 43;
                shop = null;
                shop = new BillingManager(midlet, this);
                state.clearKeys();
                state.requestRepaint(555);
            } else if (state.backPressed()) {
                state.SCREEN = 4;
                state.clearKeys();
                state.requestRepaint(555);
            }
            break;

        case 201:
            BillingSession.getOptionType(Integer.parseInt(BillingManager.purchaseId));
            break;

        default:
            break;
        }
    }
}
