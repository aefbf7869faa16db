import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int frameDelay;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static Sprite[] fonts;
    public static int[] palette;
    public static Sprite[] overlays;
    public static int objectCount;
    public static int[] objectData;
    public static Object[] resources;
    public static int resourceCount;
    public static int[] levelData;
    public static Object[] soundClips;
    public static String[] texts;
    public static byte[] textData;
    public static int[] menuState;
    public static long[] timestamps;
    public static String[] menuLabels;
    public static Object[] cache;
    public static int[] scores;
    public static int cameraX;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int clockSeconds;
    public static int lastPauseMillis;
    public static boolean running;
    static int speed = 1;
    public static int lastKey;
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuColumns;
    static boolean cheatEnabled;
    public static byte keyState;
    public static byte keyLatch;
    public static byte keyRepeat;
    public static int seenProgress;
    public static int softKey;
    public static byte[] saveData;
    static final int[] modeColors;
    public static int checkpointX;
    public static int checkpointY;
    public static int menuTimer;
    static int cheatProgress;
    static int cheatTarget;
    static int[] cheatKeys;
    static int[] cheatSteps;
    static int cheatMessageTimer;
    public static boolean pauseMenuActive;
    public static String[] pauseLabels;
    public static int dialogResult;
    public static int confirmTextId;
    public static int entryStep;
    static int introCounter;
    public static Graphics graphics;
    public static int runFlags;
    public static int frameCount;
    public static int titleIndex;
    public static int[] titleTextIds;
    public static boolean softKeysHidden;
    public static int loadingPhase;
    public static boolean inGame;
    public static int keysPressed;
    public static int keysRepeated;
    public static int menuStep;
    public static int nextMenuStep;
    public static int gameType;
    public static int worldIndex;
    public static int variant;
    public static int difficulty;
    public static int sceneVariant;
    public static boolean sceneLocked;
    public static int badgeValue;
    public static int backgroundX;
    public static int backgroundY;
    public static boolean showWelcome;
    public static boolean checkpointActive;
    static int blinkTimer;
    public static boolean soundEnabled;
    public static int previousWorld;
    static boolean confirmingExit;
    static int returnState;
    static boolean hasNewBadge;
    static int leftModeUnlocked;
    static int rightModeUnlocked;
    static int returnStep;
    static int carouselOffset;
    static int carouselIndex;
    static boolean carouselMode;
    static boolean altModeSelected;
    static int selectedTask;
    static boolean hintShown;
    static boolean skipDraw;
    static int[] storySequence;
    static int storyStep;
    static int storyTimer;
    static boolean restartMusic;

    // phase 0: init, 1: update, 2: paint
    public static final void mainMenuState(int phase) {
        if (phase == 0) {
            overlays[0].setPalette(0);
            menuState = new int[3];
            menuLabels = new String[14];
            nextMenuStep = 0;
            worldIndex = 6;
            previousWorld = 6;
            setSoftKeys(-5, -3);
            resetMenu();
            // Music restarts unless track 44 is already current. restartMusic forces a restart and
            // is cleared once used.
            if (currentMusic() != 44 || restartMusic) {
                restartMusic = false;
                playSound(0);
            }
            inGame = false;
            resetLayout();
            setCursorPosition(96, 117);
            setDialogPosition(20, 149);
            setMenuPosition(20, 118);
            configureLayer(0, 1);
            configureLayer(3, 1);
            configureLayer(0, 0);
            applyLayout();
            useFont(fonts[1], 1);
            sceneLocked = false;
            sceneVariant = 0;
            hintShown = false;
        }
        if (phase == 1) {
            menuStep = nextMenuStep;
            pollKeys();
            updateMenuInput();
            switch (menuStep) {
                case 0:
                    {
                        setSoftKeys(-5, -3);
                        // This reads six-byte entries starting at 331, picks the entry by byte
                        // 385, and takes field 5. With byte 385 = 2 the index is 331 + 12 + 5 =
                        // 348. Bytes are signed, so stored values above 127 read negative.
                        badgeValue = saveData[331 + saveData[385] * 6 + 5];
                        int enabledMask = 2041;
                        if (getSaveByte(479) == 1) {
                            enabledMask = 2047;
                        }
                        // There are seven items without the extra entry and eight with it. The
                        // labels below fill menuLabels from index 4 in the same count, so the last
                        // one lands at 10 or 11. 2041 differs from 2047 only in bit values 2 and
                        // 4.
                        setupMenu(0, 8 - (AppConfig.extraItemEnabled ? 0 : 1), 0, enabledMask);
                        int labelIndex = 0;
                        menuLabels[4 + labelIndex++] = loadText(textData, 10);
                        menuLabels[4 + labelIndex++] = loadText(textData, 14);
                        menuLabels[4 + labelIndex++] = loadText(textData, 15);
                        if (AppConfig.extraItemEnabled) {
                            menuLabels[4 + labelIndex++] = loadText(textData, 251);
                        }
                        menuLabels[4 + labelIndex++] = loadText(textData, 18);
                        menuLabels[4 + labelIndex++] = loadText(textData, 19);
                        menuLabels[4 + labelIndex++] = loadText(textData, 23);
                        menuLabels[4 + labelIndex] = loadText(textData, 232);
                        // Placeholder label; case 10 shows it for locked variants.
                        menuLabels[2] = loadText(textData, 263);
                        menuState[0] = 2;
                        setDialogVisible(false);
                        if (loadingPhase == 2) {
                            changeState(12);
                        } else if (showWelcome && saveData[432] == 0) {
                            nextMenuStep = 14;
                            menuLabels[3] = buildStatusText();
                            menuState[1] = 0;
                            showWelcome = false;
                        } else {
                            nextMenuStep = 1;
                        }
                        menuTimer = 0;
                        break;
                    }
                case 1:
                    {
                        // key sequence that toggles the cheat and unlocks everything
                        if ((keysPressed | keysRepeated) != 0) {
                            for (int step = 1; step <= 4; step++) {
                                // A key matching cheatKeys[step] advances only when the masked
                                // progress equals the previous step's pattern, so steps must come
                                // in order. A non-matching key leaves progress as it is. Progress
                                // is updated inside the loop, so later steps in the same pass test
                                // against the new value.
                                if (((keysPressed | keysRepeated) & cheatKeys[step]) != 0
                                        && (cheatProgress & cheatSteps[step]) == cheatSteps[step - 1]) {
                                    cheatProgress = cheatSteps[step];
                                    // Reaching cheatTarget flips the flag but does the save writes
                                    // either way. Writing -1 at 391 sets every bit, so case 10
                                    // then reads mask 15 for every world.
                                    if (cheatProgress == cheatTarget) {
                                        cheatEnabled = !cheatEnabled;
                                        setSaveInt(391, -1);
                                        setSaveByte(395, 255);
                                        setSaveByte(396, 255);
                                        setSaveByte(479, 1);
                                        setupMenu(0, 8 - (AppConfig.extraItemEnabled ? 0 : 1), 0, 2047);
                                        for (int slot = 0; slot < 4; slot++) {
                                            setSaveByte(433 + slot, 15);
                                        }
                                        cheatProgress = 0;
                                        // The message shows for ten paint frames. Paint draws it
                                        // at y = 128 - (10 - timer), rising from 128 to 119, and
                                        // counts the timer down.
                                        cheatMessageTimer = 10;
                                    }
                                }
                            }
                        }
                        int item = menuSelection;
                        // without the extra entry, items from index 3 on are shifted by one
                        if (!AppConfig.extraItemEnabled && item >= 3) {
                            // Menu index 3 becomes item 4 and index 6 becomes item 7, so the item
                            // ids below do not depend on the flag. Item 3 is reachable only with
                            // the extra entry.
                            item++;
                        }
                        // A dialog result is handled before any new choice, and the break skips
                        // the selection check for this frame. Any result on item 7 ends
                        // confirmingExit; only result 2 clears run flag bit 0.
                        if (dialogResult > 0) {
                            if (item == 7) {
                                confirmingExit = false;
                            }
                            if (dialogResult == 2 && item == 7) {
                                runFlags &= ~1;
                                stopSound();
                            }
                            dialogResult = 0;
                            setSoftKeys(-5, -3);
                            break;
                        }
                        if (isConfirmed()) {
                            // Item 3 gets no click here, and item 1 plays the click a second time
                            // below.
                            if (item != 3) {
                                playSound(3);
                            }
                            if (item == 0) {
                                if (getSaveByte(479) == 1) {
                                    gameType = 0;
                                    worldIndex = -1;
                                    startLoading(1, 60);
                                    queueTask(7, false);
                                    runQueue();
                                    break;
                                }
                                // Any failing check sends the menu to step 15, which routes on the
                                // same three checks. Paint draws nothing while in step 15.
                                if (getSaveString(7).length() != 0 && getSaveByte(13) != 2 && getSaveShort(14) != 1900) {
                                    validateProfile();
                                    break;
                                }
                                nextMenuStep = 15;
                                menuTimer = 0;
                                setSoftKeys(-5, -5);
                                break;
                            }
                            if (item == 1) {
                                playSound(3);
                                gameType = 1;
                                carouselMode = true;
                                nextMenuStep = 2;
                                break;
                            }
                            if (item == 2) {
                                changeState(1000);
                                break;
                            }
                            if (item == 3) {
                                queueTask(56, false);
                                queueTask(6, true);
                                runQueue();
                                break;
                            }
                            if (item == 4) {
                                changeState(12);
                                menuTimer = 0;
                                break;
                            }
                            if (item == 5) {
                                changeState(11);
                                break;
                            }
                            if (item == 6) {
                                changeState(10);
                                break;
                            }
                            if (item == 7) {
                                confirmingExit = true;
                                confirmTextId = 233;
                                changeState(41);
                            }
                        }
                        break;
                    }
                case 2:
                    // Each entry resets the selection state. The mode locks are read fresh from
                    // save bytes 395 and 396, which the cheat sets to 255.
                    worldIndex = 0;
                    resetScroll();
                    altModeSelected = false;
                    menuTimer = 0;
                    setDialogVisible(true);
                    if (carouselMode) {
                        showMessage("", loadText(textData, 434));
                    } else if (altModeSelected) {
                        showMessage("", loadText(textData, 435));
                    } else {
                        showMessage("", loadText(textData, 436));
                    }
                    nextMenuStep = 3;
                    setSoftKeys(-2, -3);
                    leftModeUnlocked = getSaveByte(395);
                    rightModeUnlocked = getSaveByte(396);
                    menuTimer = 0;
                    break;
                case 3:
                    if (carouselMode) {
                        sceneVariant = 0;
                    } else {
                        sceneVariant = altModeSelected ? 1 : 2;
                    }
                    if (softKey == 1) {
                        nextMenuStep = 0;
                        break;
                    }
                    if (carouselMode) {
                        // 0x10040: right, 0x8010: left, 0x40020: fire
                        if ((keysPressed & 0x10040) != 0) {
                            // The index wraps within 0..5 to match the six entries drawn modulo 6.
                            if (++carouselIndex > 5) {
                                carouselIndex = 0;
                            }
                            // The strip starts about one slot to the side and slides back through
                            // the halving below.
                            carouselOffset = 29;
                            playSound(1);
                        } else if ((keysPressed & 0x8010) != 0) {
                            carouselOffset = -29;
                            if (--carouselIndex < 0) {
                                carouselIndex = 5;
                            }
                            playSound(1);
                        } else {
                            // Arithmetic shift rounds toward negative infinity, so a negative
                            // offset would stop at -1; the increment lets it reach 0. From 29 the
                            // offset runs 14, 7, 3, 1, 0; from -29 it runs -14, -6, -2, 0.
                            carouselOffset >>= 1;
                            if (carouselOffset < 0) {
                                carouselOffset++;
                            }
                        }
                        if ((keysPressed & 0x40020) == 0 && softKey != 2) {
                            break;
                        }
                        playSound(3);
                        confirmCarousel();
                        break;
                    }
                    // Outside the carousel, left and right switch only to a mode whose save byte
                    // is non-zero.
                    if ((keysPressed & 0x8010) != 0 && leftModeUnlocked != 0) {
                        playSound(1);
                        altModeSelected = true;
                        showMessage("", loadText(textData, 435));
                        break;
                    }
                    if ((keysPressed & 0x10040) != 0 && rightModeUnlocked != 0) {
                        playSound(1);
                        altModeSelected = false;
                        showMessage("", loadText(textData, 436));
                        break;
                    }
                    if ((keysPressed & 0x40020) == 0 && softKey != 2) {
                        break;
                    }
                    nextMenuStep = 8;
                    playSound(3);
                    break;
                case 4:
                    setupMenu(0, 2, 0, 255);
                    menuLabels[4] = loadText(textData, 462);
                    menuLabels[5] = loadText(textData, 463);
                    menuTimer = 0;
                    setDialogVisible(true);
                    setDialogPosition(20, 118);
                    showMessage("", loadText(textData, 461));
                    setSoftKeys(-2, -3);
                    nextMenuStep = 5;
                    sceneVariant = 0;
                    menuTimer = 0;
                    break;
                case 10:
                    {
                        // two unlock bits per world
                        int unlockedMask = getSaveInt(391) >> worldIndex * 2 & 0xf;
                        setupMenu(0, 2, 0, unlockedMask);
                        menuLabels[4] = menuLabels[2];
                        menuLabels[5] = menuLabels[2];
                        if ((unlockedMask & 1) != 0) {
                            menuLabels[4] = loadText(textData, worldIndex * 2 + 0);
                        }
                        if ((unlockedMask & 2) != 0) {
                            menuLabels[5] = loadText(textData, worldIndex * 2 + 0 + 1);
                        }
                        setDialogVisible(true);
                        setDialogPosition(20, 118);
                        showMessage("", loadText(textData, (unlockedMask & 7) == 7 ? 63 : 147));
                        setSoftKeys(-2, -3);
                        nextMenuStep = 11;
                        menuTimer = 0;
                        break;
                    }
                case 11:
                    if (isConfirmed()) {
                        playSound(3);
                        variant = menuSelection;
                        menuLabels[1] = menuLabels[4 + variant];
                        // Task id per world and variant: world 2 variant 1 gives 15 + 4 + 1 = 20.
                        // The story step inverts this with (task - 15) % 2.
                        selectedTask = 15 + worldIndex * 2 + variant;
                        nextMenuStep = 12;
                        break;
                    }
                    if (softKey == 1) {
                        nextMenuStep = 2;
                    }
                    break;
                case 12:
                    setupMenu(0, 3, 0, 255);
                    menuLabels[4] = loadText(textData, 67);
                    menuLabels[5] = loadText(textData, 68);
                    menuLabels[6] = loadText(textData, 69);
                    setDialogVisible(true);
                    setMenuPosition(20, 118);
                    showMessage("", loadText(textData, 65));
                    setSoftKeys(-2, -3);
                    nextMenuStep = 13;
                    menuTimer = 0;
                    break;
                case 13:
                    if (isConfirmed()) {
                        startLoading(1, 90);
                        difficulty = menuSelection;
                        // Queued tasks run in this order: the chosen world task, then 13, then 6.
                        queueTask(selectedTask, true);
                        queueTask(13, true);
                        queueTask(6, true);
                        runQueue();
                        playSound(3);
                        // Only with sound on, this blocks the calling thread for 500 ms after the
                        // click starts; an interrupt just ends the wait early.
                        if (soundEnabled) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e1) {}
                        }
                        break;
                    }
                    if (softKey == 1) {
                        // Back returns to the step saved in returnStep in carousel mode, and to
                        // step 8 otherwise.
                        if (carouselMode) {
                            nextMenuStep = returnStep;
                            break;
                        }
                        nextMenuStep = 8;
                    }
                    break;
                case 14:
                    // menuState[1] makes the dialog setup run only on the first frame of step 14.
                    if (menuState[1] == 0) {
                        setDialogVisible(true);
                        if (getSaveByte(479) == 1) {
                            showMessage("", menuLabels[3]);
                        } else {
                            showMessage("", loadText(textData, 459));
                        }
                        setDialogPosition(20, 149);
                        setMenuPosition(20, 118);
                        menuState[1]++;
                    }
                    if ((keysPressed | keysRepeated) != 0) {
                        // Unless save byte 479 is 1, the first key press swaps in the hint and the
                        // next one closes the dialog.
                        if (getSaveByte(479) != 1 && !hintShown) {
                            showMessage("", loadText(textData, 460));
                            hintShown = true;
                            break;
                        }
                        setDialogVisible(false);
                        nextMenuStep = 1;
                    }
                    break;
                case 15:
                    validateProfile();
                    // Step 15 is entered only when one of these checks held at the time of the
                    // choice. If validateProfile leaves none true, the step repeats next frame.
                    if (getSaveString(7).length() == 0) {
                        nextMenuStep = 0;
                    } else if (getSaveByte(13) == 2) {
                        nextMenuStep = 2;
                    } else if (getSaveShort(14) == 1900) {
                        nextMenuStep = 4;
                    }
                    entryStep = -2;
                    break;
                default:
                    break;
            }
        }
        if (phase == 2 && loadingPhase <= 0) {
            if (menuStep == 15) {
                return;
            }
            int itemCount = menuItemCount;
            int selection = menuSelection;
            int sceneWorld;
            // Init sets worldIndex to 6, and -1, 5 and 6 all draw the scene of world 0.
            if (worldIndex >= 0 && worldIndex != 5 && worldIndex != 6) {
                sceneWorld = worldIndex;
            } else {
                sceneWorld = 0;
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            drawScene(sceneWorld, false);
            // The background is clipped to the band below the top 16 pixels; the full 128 x 128
            // clip is restored after it.
            graphics.setClip(0, 16, 128, 112);
            graphics.clipRect(0, 16, 128, 112);
            resetScroll();
            drawBackground(graphics, backgroundX, backgroundY, 0, 128, 0);
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            switch (menuStep) {
                case 0:
                case 1:
                case 14:
                    {
                        fonts[1].setPalette(0);
                        fonts[5].setPalette(0);
                        int rowY = 24;
                        if (selection == 0) {
                            drawWideBar(64, 24, 0, true);
                        } else {
                            drawWideBar(64, 24, 5, false);
                        }
                        fonts[1].drawString(graphics, menuLabels[4], 80, 34, 3);
                        hasNewBadge = seenProgress != getSaveByte(474);
                        drawBadge(18, 26, badgeValue, hasNewBadge);
                        rowY += 29;
                        if (selection == 1) {
                            drawWideBar(64, 53, 0, true);
                        } else {
                            drawWideBar(64, 53, 5, false);
                        }
                        fonts[1].drawString(graphics, menuLabels[5], 46, 63, 3);
                        if (getSaveByte(479) != 0) {
                            sprites[0].drawFrame(graphics, 15, 85, 48, 0, 0, 0);
                        }
                        if (getSaveByte(479) == 0) {
                            sprites[0].drawFrame(graphics, 16, 101, 57, 0, 0, 0);
                        }
                        // scroll the two visible rows of the lower list to the selection
                        if (selection >= 2) {
                            // menuState[0] is the first of two visible rows and never drops below
                            // 2. Example: top 2 with selection 5 gives top 4 (rows 4 and 5);
                            // moving up to 3 then gives top 3.
                            if (selection >= menuState[0] + 2) {
                                menuState[0] = selection - 2 + 1;
                            } else if (selection < menuState[0]) {
                                menuState[0] = selection < 2 ? 2 : selection;
                            }
                        } else {
                            menuState[0] = 2;
                        }
                        // Rows start at y 89 (24 + 29 + 33 + 3) and are 17 apart. After the loop
                        // rowY is 123, so the down arrow sits at 121.
                        rowY += 33;
                        rowY += 3;
                        for (int row = menuState[0]; row < menuState[0] + 2; row++) {
                            if (selection >= 2 && row == selection && !confirmingExit) {
                                drawItemBar(64, rowY, 0, true);
                            } else {
                                drawItemBar(64, rowY, 5, false);
                            }
                            if (AppConfig.extraItemEnabled) {
                                if (row == 3) {
                                    fonts[1].setPalette(1);
                                } else {
                                    fonts[1].setPalette(0);
                                }
                            }
                            fonts[1].drawString(graphics, menuLabels[4 + row], 64, rowY + 2 + 0, 17);
                            // Blinks four frames on, four off.
                            if (AppConfig.extraItemEnabled && row == 3 && getSaveByte(18) == 1 && frameCount % 8 < 4) {
                                sprites[1].drawFrame(graphics, 0, 1, rowY + 2, 0, 0, 0);
                            }
                            if (getSaveByte(479) == 0 && row == 2) {
                                sprites[0].drawFrame(graphics, 16, 101, rowY + 1 - 2, 0, 0, 0);
                            }
                            rowY += 17;
                        }
                        // With selection 0 or 1 the selection lies above the visible window, so no
                        // arrows are drawn. The down arrow is left out on the last item.
                        if (selection == menuState[0]) {
                            drawArrow(fonts[5], 0, 64, 84, 0, -1, 8);
                            if (selection < itemCount - 1) {
                                drawArrow(fonts[5], 1, 64, rowY - 5 + 1 + 2, 0, 1, 8);
                            }
                        } else if (selection > menuState[0]) {
                            drawArrow(fonts[5], 0, 64, 84, 0, -1, 8);
                            if (selection < itemCount - 1) {
                                drawArrow(fonts[5], 1, 64, rowY - 5 + 1 + 2, 0, 1, 8);
                            }
                        }
                        graphics.setClip(0, 0, 128, 128);
                        graphics.clipRect(0, 0, 128, 128);
                        break;
                    }
                case 2:
                case 3:
                    if (carouselMode) {
                        fillPanel(9283295, 24, 38, false);
                    }
                    if (carouselMode) {
                        fonts[1].drawString(graphics, loadText(textData, 430), 64, 27, 17);
                        for (int slot = 1; slot < 4; slot++) {
                            // Slots 1 to 3 sit at x 28, 53 and 78 when the offset is 0; the middle
                            // one lines up with the frame at x 52.
                            sprites[0].drawFrame(graphics, 9 + (carouselIndex + slot) % 6, 1 + 25 * slot + 2 + carouselOffset, 43, 0, 0, 0);
                        }
                        drawArrow(fonts[5], 3, 20, 50, 1, 0, 8);
                        drawArrow(fonts[5], 2, 108, 50, -1, 0, 8);
                        if (carouselMode && blinkTimer % 7 < 3) {
                            drawFrameRect(52, 43, 22, 15, 1, 15658734);
                        }
                        if (carouselMode) {
                            fonts[1].drawString(graphics, loadText(textData, 50 + carouselIndex + 2), 64, 64, 17);
                        }
                    }
                    setSoftKeys(-2, -3);
                    break;
                case 10:
                case 11:
                    graphics.setClip(0, 0, 128, 128);
                    graphics.clipRect(0, 0, 128, 128);
                    sprites[0].drawFrame(graphics, 9 + worldIndex, 12, 38, 0, 0, 0);
                    drawModeList(26, worldIndex, itemCount);
                    break;
                case 12:
                case 13:
                    {
                        sprites[0].drawFrame(graphics, 9 + worldIndex, 53, 18, 0, 0, 0);
                        int taskOffset = selectedTask - 15;
                        fonts[1].drawString(graphics, loadText(textData, 0 + taskOffset), 64, 36, 17);
                        int rowY = 46;
                        fonts[1].setPalette(0);
                        for (int row = 0; row < itemCount; row++) {
                            if (row == selection) {
                                drawRowBar(64, rowY + 1 + 1, worldIndex, true);
                            } else {
                                drawRowBar(64, rowY + 1 + 1, 5, false);
                            }
                            int textY = rowY + 3 + 2 - 1 - 0;
                            fonts[1].drawString(graphics, menuLabels[4 + row], 25, textY, 20);
                            // Scores are stored as three ints per variant and two variants per
                            // world, four bytes each. World 1, variant 1, row 2 reads offset 211 +
                            // (6 + 3 + 2) * 4 = 255.
                            int bestScore = getSaveInt(211 + (worldIndex * 2 * 3 + variant * 3 + row) * 4);
                            fonts[1].drawNumber(graphics, bestScore, 103, textY, 24);
                            rowY += 16;
                        }
                        break;
                    }
                default:
                    break;
            }
            drawHeader(graphics, worldIndex, 36);
            if (cheatMessageTimer > 0) {
                fonts[1].setPalette(1);
                fonts[1].drawString(graphics, cheatEnabled ? "cheat is on" : "cheat is off", 64, 128 - (10 - cheatMessageTimer), 3);
                cheatMessageTimer--;
            }
            drawSoftKeys();
        }
    }

    // phase 0: init, 1: update, 2: paint, 3: release
    public static final void pauseMenuState(int phase) {
        if (phase == 0) {
            stopSound();
            setupMenu(0, 6, 0, 255);
            pauseLabels = new String[6];
            pauseLabels[0] = loadText(textData, 20);
            pauseLabels[1] = loadText(textData, 22);
            pauseLabels[2] = loadText(textData, 21);
            pauseLabels[3] = loadText(textData, 30);
            pauseLabels[4] = loadText(textData, 23);
            pauseLabels[5] = loadText(textData, 232);
            pauseMenuActive = true;
        }
        if (phase == 1) {
            setSoftKeys(-2, -3);
            updateMenuInput();
            int resume = 0;
            if (softKey == 1) {
                resume = 1;
            }
            int selection = menuSelection;
            skipDraw = false;
            if (dialogResult > 0) {
                // Result 2 acts on the current selection: 1 runs the queue, 5 clears run flag bit
                // 0, and 2 clears the checkpoint and reloads with task 6. skipDraw then suppresses
                // one paint.
                if (dialogResult == 2) {
                    if (selection == 1) {
                        runQueue();
                        setSoftKeys(-5, -5);
                    } else if (selection == 5) {
                        runFlags &= ~1;
                        setSoftKeys(-5, -5);
                    } else if (selection == 2) {
                        checkpointActive = false;
                        checkpointX = -1;
                        checkpointY = -1;
                        resetProgress();
                        queueTask(6, true);
                        runQueue();
                        setSoftKeys(-5, -5);
                    }
                    skipDraw = true;
                }
                dialogResult = 0;
            } else if (isConfirmed()) {
                if (selection == 0) {
                    // lastPauseMillis is in milliseconds, so it is divided down to compare with
                    // clockSeconds. Example: 100 s against 80000 ms is 20 s, above 15, so sound 13
                    // plays and the flag stays cleared.
                    if (clockSeconds - lastPauseMillis / 1000 > 15) {
                        pauseMenuActive = false;
                        playSound(13);
                    }
                    resume = 1;
                } else if (selection == 2) {
                    // The flag is cleared only around playSound(13) and set again, so the call
                    // runs with the menu marked inactive while the menu stays open.
                    pauseMenuActive = false;
                    playSound(13);
                    pauseMenuActive = true;
                    returnState = -1;
                    confirmTextId = 234;
                    changeState(41);
                } else if (selection == 1) {
                    pauseMenuActive = false;
                    playSound(13);
                    pauseMenuActive = true;
                    confirmTextId = 235;
                    changeState(41);
                } else if (selection == 3) {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        stopSound();
                    } else {
                        pauseMenuActive = false;
                        stopSound();
                        playSound(13);
                        pauseMenuActive = true;
                    }
                } else if (selection == 4) {
                    pauseMenuActive = false;
                    playSound(13);
                    pauseMenuActive = true;
                    changeState(10);
                } else if (selection == 5) {
                    pauseMenuActive = false;
                    playSound(13);
                    pauseMenuActive = true;
                    confirmTextId = 233;
                    changeState(41);
                }
            }
            if (resume != 0) {
                setSoftKeys(-5, -1);
                resumeGame();
            }
        }
        if (phase == 2) {
            // A confirmed dialog sets this, so the next paint draws nothing and resets it.
            if (skipDraw) {
                skipDraw = false;
                return;
            }
            if (currentScreen() == 6) {
                return;
            }
            // titleTextIds needs at least 32 entries; its ids carry the task offset of 15, as
            // elsewhere.
            drawTitleBar(graphics, loadText(textData, 0 + titleTextIds[(titleIndex + 1) % 32] - 15));
            drawOverlay();
            drawBorder();
            fillBox(0, 20, 128, 91);
            if (!softKeysHidden) {
                drawSoftKeys();
            }
            int selection = menuSelection;
            fonts[1].setPalette(0);
            for (int row = 0; row < 6; row++) {
                if (row == selection) {
                    // modeColors is indexed by worldIndex, so it needs an entry for every world
                    // that reaches the pause menu.
                    graphics.setColor(modeColors[worldIndex]);
                    // Rows are 13 px high starting at y 20; the text sits 3 px lower at 13 * row +
                    // 23.
                    graphics.fillRect(0, 13 * row + 17 + 3, 128, 13);
                }
                if (row == 3) {
                    fonts[1].drawString(graphics, pauseLabels[0 + row] + loadText(textData, soundEnabled ? 31 : 32), 64,
                            13 * row + 23 - 0, 17);
                } else {
                    fonts[1].drawString(graphics, pauseLabels[0 + row], 64, 13 * row + 23 - 0, 17);
                }
            }
        }
        if (phase == 3) {
            // Drops the labels; init rebuilds them on the next entry.
            pauseLabels = null;
            pauseMenuActive = false;
        }
    }

    public static final void nextWorldState(int phase) {
        if (phase == 0) {
            // worldIndex advances first, so the counter and the task belong to the new world.
            worldIndex++;
            // Post-increment means the count stored before this visit picks the variant, so visits
            // alternate 0, 1, 0 and so on.
            variant = saveData[386 + worldIndex]++ % 2;
            queueTask(15 + worldIndex * 2 + variant, true);
            // World 4 is followed by task 14 instead of 7.
            if (worldIndex == 4) {
                queueTask(14, true);
            } else {
                queueTask(7, true);
            }
        }
        if (phase == 1) {
            // Tasks queued in init run on the first update.
            runQueue();
        }
    }

    // storySequence holds pairs of (task, scene variant)
    static final void startNextStoryStep() {
        startLoading(0, 60);
        nextMenuStep = 1;
        // storyStep starts at -1, so the first call reads the pair at 0 and 1. The call reaching
        // step 4 reads 8 and 9 and also queues the closing tasks.
        storyStep++;
        variant = (storySequence[2 * storyStep] - 15) % 2;
        worldIndex = worldForTask(storySequence[2 * storyStep]);
        gameType = 0;
        sceneVariant = storySequence[2 * storyStep + 1];
        queueTask(storySequence[2 * storyStep], true);
        if (storyStep == 4) {
            queueTask(141, true);
            queueTask(44, true);
            // This makes the main menu init restart sound 0 even if track 44 is still current.
            restartMusic = true;
        } else {
            queueTask(101, true);
        }
        runQueue();
    }

    public static final void storyState(int phase) {
        if (phase == 0) {
            if (storyStep == -1) {
                worldIndex = 0;
                resetScroll();
                resetLayout();
                setDialogPosition(20, 149);
                setMenuPosition(20, 118);
                setCursorPosition(96, 117);
                configureLayer(0, 1);
                configureLayer(3, 1);
                configureLayer(0, 0);
                applyLayout();
                useFont(fonts[1], 1);
                showMessage("", loadText(textData, 513));
                setDialogVisible(true);
                nextMenuStep = 0;
                introCounter = 0;
            } else {
                startNextStoryStep();
            }
        }
        if (phase == 1) {
            storyTimer++;
            // After Integer.MAX_VALUE the counter wraps negative, so it is set back to 0.
            if (storyTimer < 0) {
                storyTimer = 0;
            }
            // Only the intro screen (step 0) takes keys; startNextStoryStep sets step 1, which
            // ends input and drawing here.
            if (nextMenuStep == 0) {
                pollKeys();
                if ((keysPressed | keysRepeated) != 0) {
                    startNextStoryStep();
                }
            }
        }
        if (phase == 2 && nextMenuStep == 0) {
            drawTitleBar(graphics, "");
            drawHeader(graphics, worldIndex, 36);
            // The prompt is visible for 3 of every 7 blink ticks.
            if (blinkTimer % 7 < 3) {
                fonts[1].setPalette(0);
                fonts[1].drawString(graphics, loadText(textData, 172), 64, 44, 1);
            }
        }
    }
}
