import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static int frameDelay;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static Sprite[] widgets;
    public static int[] palette;
    public static Sprite[] buttons;
    public static int objectCount;
    public static int[] objectData;
    public static Object[] resources;
    public static int resourceCount;
    public static int[] levelData;
    public static Object[] soundClips;
    public static String[] texts;
    public static byte[] rawBytes;
    public static int[] counters;
    public static long[] timestamps;
    public static String[] labels;
    public static Object[] cache;
    public static int[] scores;
    public static int cameraX;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int fontHeight;
    public static int chargeProgress;
    public static boolean running;
    static int dirtyFlag = 1;
    public static int lastKey;
    public static int columnCount;
    public static int cursorColumn;
    public static int menuColumns;
    static boolean cheatEnabled;
    public static byte keyState;
    public static byte keyLatch;
    public static byte keyRepeat;
    public static int bestScore;
    public static int actionMode;
    public static byte[] saveData;
    static final int[] modeColors;
    public static int cachedGradStart;
    public static int cachedGradEnd;
    public static int menuTimer;
    static int cheatProgress;
    static int cheatTarget;
    static int[] cheatKeys;
    static int[] cheatSteps;
    static int cheatMessageTimer;
    public static boolean inSubMenu;
    public static String[] pauseLabels;
    public static int dialogResult;
    public static int dialogTextId;
    public static int entryStep;
    static int blinkCounter;
    public static Graphics graphics;
    public static int flags;
    public static int frameCounter;
    public static int animFrame2;
    public static int[] keyQueue;
    public static boolean backRequested;
    public static int nextScene;
    public static boolean isFullscreen;
    public static int pressedKeys;
    public static int heldKeys;
    public static int currentPhase;
    public static int lastTouchY;
    public static int dragStartX;
    public static int difficulty;
    public static int selectedSub;
    public static int dragDeltaY;
    public static int endState;
    public static boolean demoMode;
    public static int badgeValue;
    public static int backgroundColor2;
    public static int colorSecondary;
    public static boolean showWelcome;
    public static boolean bufferReady;
    static int animTick3;
    public static boolean soundEnabled;
    public static int lastDifficulty;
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
            buttons[0].setPalette(0);
            counters = new int[3];
            labels = new String[14];
            lastTouchY = 0;
            difficulty = 6;
            lastDifficulty = 6;
            setPendingPosition(-5, -3);
            readCalendar();
            // Music restarts unless track 44 is already current. restartMusic forces a restart and
            // is cleared once used.
            if (peekLastKey() != 44 || restartMusic) {
                restartMusic = false;
                playSound(0);
            }
            isFullscreen = false;
            resetState();
            setBounds(96, 117);
            setStart(20, 149);
            setCurrent2(20, 118);
            pushStep(0, 1);
            pushStep(3, 1);
            pushStep(0, 0);
            startSequence();
            setPrimaryFont(widgets[1], 1);
            demoMode = false;
            endState = 0;
            hintShown = false;
        }
        if (phase == 1) {
            currentPhase = lastTouchY;
            easeTowardTargets();
            hasActionKey();
            switch (currentPhase) {
                case 0:
                    {
                        setPendingPosition(-5, -3);
                        // This reads six-byte entries starting at 331, picks the entry by byte
                        // 385, and takes field 5. With byte 385 = 2 the index is 331 + 12 + 5 =
                        // 348. Bytes are signed, so stored values above 127 read negative.
                        badgeValue = saveData[331 + saveData[385] * 6 + 5];
                        int enabledMask = 2041;
                        if (readByte(479) == 1) {
                            enabledMask = 2047;
                        }
                        // There are seven items without the extra entry and eight with it. The
                        // labels below fill labels from index 4 in the same count, so the last
                        // one lands at 10 or 11. 2041 differs from 2047 only in bit values 2 and
                        // 4.
                        setCursorLimits(0, 8 - (AppConfig.extraItemEnabled ? 0 : 1), 0, enabledMask);
                        int labelIndex = 0;
                        labels[4 + labelIndex++] = readString(rawBytes, 10);
                        labels[4 + labelIndex++] = readString(rawBytes, 14);
                        labels[4 + labelIndex++] = readString(rawBytes, 15);
                        if (AppConfig.extraItemEnabled) {
                            labels[4 + labelIndex++] = readString(rawBytes, 251);
                        }
                        labels[4 + labelIndex++] = readString(rawBytes, 18);
                        labels[4 + labelIndex++] = readString(rawBytes, 19);
                        labels[4 + labelIndex++] = readString(rawBytes, 23);
                        labels[4 + labelIndex] = readString(rawBytes, 232);
                        // Placeholder label; case 10 shows it for locked variants.
                        labels[2] = readString(rawBytes, 263);
                        counters[0] = 2;
                        setMenuVisible(false);
                        if (nextScene == 2) {
                            queueKeyFront(12);
                        } else if (showWelcome && saveData[432] == 0) {
                            lastTouchY = 14;
                            labels[3] = buildDateLabel();
                            counters[1] = 0;
                            showWelcome = false;
                        } else {
                            lastTouchY = 1;
                        }
                        menuTimer = 0;
                        break;
                    }
                case 1:
                    {
                        // key sequence that toggles the cheat and unlocks everything
                        if ((pressedKeys | heldKeys) != 0) {
                            for (int step = 1; step <= 4; step++) {
                                // A key matching cheatKeys[step] advances only when the masked
                                // progress equals the previous step's pattern, so steps must come
                                // in order. A non-matching key leaves progress as it is. Progress
                                // is updated inside the loop, so later steps in the same pass test
                                // against the new value.
                                if (((pressedKeys | heldKeys) & cheatKeys[step]) != 0
                                        && (cheatProgress & cheatSteps[step]) == cheatSteps[step - 1]) {
                                    cheatProgress = cheatSteps[step];
                                    // Reaching cheatTarget flips the flag but does the save writes
                                    // either way. Writing -1 at 391 sets every bit, so case 10
                                    // then reads mask 15 for every world.
                                    if (cheatProgress == cheatTarget) {
                                        cheatEnabled = !cheatEnabled;
                                        writeInt(391, -1);
                                        writeByte(395, 255);
                                        writeByte(396, 255);
                                        writeByte(479, 1);
                                        setCursorLimits(0, 8 - (AppConfig.extraItemEnabled ? 0 : 1), 0, 2047);
                                        for (int slot = 0; slot < 4; slot++) {
                                            writeByte(433 + slot, 15);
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
                        int item = cursorColumn;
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
                                flags &= ~1;
                                stopSound();
                            }
                            dialogResult = 0;
                            setPendingPosition(-5, -3);
                            break;
                        }
                        if (updateCursor()) {
                            // Item 3 gets no click here, and item 1 plays the click a second time
                            // below.
                            if (item != 3) {
                                playSound(3);
                            }
                            if (item == 0) {
                                if (readByte(479) == 1) {
                                    dragStartX = 0;
                                    difficulty = -1;
                                    setTimer(1, 60);
                                    queueKey(7, false);
                                    hasQueuedKey();
                                    break;
                                }
                                // Any failing check sends the menu to step 15, which routes on the
                                // same three checks. Paint draws nothing while in step 15.
                                if (readString(7).length() != 0 && readByte(13) != 2 && readShort(14) != 1900) {
                                    validateProfile();
                                    break;
                                }
                                lastTouchY = 15;
                                menuTimer = 0;
                                setPendingPosition(-5, -5);
                                break;
                            }
                            if (item == 1) {
                                playSound(3);
                                dragStartX = 1;
                                carouselMode = true;
                                lastTouchY = 2;
                                break;
                            }
                            if (item == 2) {
                                queueKeyFront(1000);
                                break;
                            }
                            if (item == 3) {
                                queueKey(56, false);
                                queueKey(6, true);
                                hasQueuedKey();
                                break;
                            }
                            if (item == 4) {
                                queueKeyFront(12);
                                menuTimer = 0;
                                break;
                            }
                            if (item == 5) {
                                queueKeyFront(11);
                                break;
                            }
                            if (item == 6) {
                                queueKeyFront(10);
                                break;
                            }
                            if (item == 7) {
                                confirmingExit = true;
                                dialogTextId = 233;
                                queueKeyFront(41);
                            }
                        }
                        break;
                    }
                case 2:
                    // Each entry resets the selection state. The mode locks are read fresh from
                    // save bytes 395 and 396, which the cheat sets to 255.
                    difficulty = 0;
                    applyPalette();
                    altModeSelected = false;
                    menuTimer = 0;
                    setMenuVisible(true);
                    if (carouselMode) {
                        setTitle("", readString(rawBytes, 434));
                    } else if (altModeSelected) {
                        setTitle("", readString(rawBytes, 435));
                    } else {
                        setTitle("", readString(rawBytes, 436));
                    }
                    lastTouchY = 3;
                    setPendingPosition(-2, -3);
                    leftModeUnlocked = readByte(395);
                    rightModeUnlocked = readByte(396);
                    menuTimer = 0;
                    break;
                case 3:
                    if (carouselMode) {
                        endState = 0;
                    } else {
                        endState = altModeSelected ? 1 : 2;
                    }
                    if (actionMode == 1) {
                        lastTouchY = 0;
                        break;
                    }
                    if (carouselMode) {
                        // 0x10040: right, 0x8010: left, 0x40020: fire
                        if ((pressedKeys & 0x10040) != 0) {
                            // The index wraps within 0..5 to match the six entries drawn modulo 6.
                            if (++carouselIndex > 5) {
                                carouselIndex = 0;
                            }
                            // The strip starts about one slot to the side and slides back through
                            // the halving below.
                            carouselOffset = 29;
                            playSound(1);
                        } else if ((pressedKeys & 0x8010) != 0) {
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
                        if ((pressedKeys & 0x40020) == 0 && actionMode != 2) {
                            break;
                        }
                        playSound(3);
                        chooseDifficulty();
                        break;
                    }
                    // Outside the carousel, left and right switch only to a mode whose save byte
                    // is non-zero.
                    if ((pressedKeys & 0x8010) != 0 && leftModeUnlocked != 0) {
                        playSound(1);
                        altModeSelected = true;
                        setTitle("", readString(rawBytes, 435));
                        break;
                    }
                    if ((pressedKeys & 0x10040) != 0 && rightModeUnlocked != 0) {
                        playSound(1);
                        altModeSelected = false;
                        setTitle("", readString(rawBytes, 436));
                        break;
                    }
                    if ((pressedKeys & 0x40020) == 0 && actionMode != 2) {
                        break;
                    }
                    lastTouchY = 8;
                    playSound(3);
                    break;
                case 4:
                    setCursorLimits(0, 2, 0, 255);
                    labels[4] = readString(rawBytes, 462);
                    labels[5] = readString(rawBytes, 463);
                    menuTimer = 0;
                    setMenuVisible(true);
                    setStart(20, 118);
                    setTitle("", readString(rawBytes, 461));
                    setPendingPosition(-2, -3);
                    lastTouchY = 5;
                    endState = 0;
                    menuTimer = 0;
                    break;
                case 10:
                    {
                        // two unlock bits per world
                        int unlockedMask = readInt(391) >> difficulty * 2 & 0xf;
                        setCursorLimits(0, 2, 0, unlockedMask);
                        labels[4] = labels[2];
                        labels[5] = labels[2];
                        if ((unlockedMask & 1) != 0) {
                            labels[4] = readString(rawBytes, difficulty * 2 + 0);
                        }
                        if ((unlockedMask & 2) != 0) {
                            labels[5] = readString(rawBytes, difficulty * 2 + 0 + 1);
                        }
                        setMenuVisible(true);
                        setStart(20, 118);
                        setTitle("", readString(rawBytes, (unlockedMask & 7) == 7 ? 63 : 147));
                        setPendingPosition(-2, -3);
                        lastTouchY = 11;
                        menuTimer = 0;
                        break;
                    }
                case 11:
                    if (updateCursor()) {
                        playSound(3);
                        selectedSub = cursorColumn;
                        labels[1] = labels[4 + selectedSub];
                        // Task id per world and variant: world 2 variant 1 gives 15 + 4 + 1 = 20.
                        // The story step inverts this with (task - 15) % 2.
                        selectedTask = 15 + difficulty * 2 + selectedSub;
                        lastTouchY = 12;
                        break;
                    }
                    if (actionMode == 1) {
                        lastTouchY = 2;
                    }
                    break;
                case 12:
                    setCursorLimits(0, 3, 0, 255);
                    labels[4] = readString(rawBytes, 67);
                    labels[5] = readString(rawBytes, 68);
                    labels[6] = readString(rawBytes, 69);
                    setMenuVisible(true);
                    setCurrent2(20, 118);
                    setTitle("", readString(rawBytes, 65));
                    setPendingPosition(-2, -3);
                    lastTouchY = 13;
                    menuTimer = 0;
                    break;
                case 13:
                    if (updateCursor()) {
                        setTimer(1, 90);
                        dragDeltaY = cursorColumn;
                        // Queued tasks run in this order: the chosen world task, then 13, then 6.
                        queueKey(selectedTask, true);
                        queueKey(13, true);
                        queueKey(6, true);
                        hasQueuedKey();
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
                    if (actionMode == 1) {
                        // Back returns to the step saved in returnStep in carousel mode, and to
                        // step 8 otherwise.
                        if (carouselMode) {
                            lastTouchY = returnStep;
                            break;
                        }
                        lastTouchY = 8;
                    }
                    break;
                case 14:
                    // counters[1] makes the dialog setup run only on the first frame of step 14.
                    if (counters[1] == 0) {
                        setMenuVisible(true);
                        if (readByte(479) == 1) {
                            setTitle("", labels[3]);
                        } else {
                            setTitle("", readString(rawBytes, 459));
                        }
                        setStart(20, 149);
                        setCurrent2(20, 118);
                        counters[1]++;
                    }
                    if ((pressedKeys | heldKeys) != 0) {
                        // Unless save byte 479 is 1, the first key press swaps in the hint and the
                        // next one closes the dialog.
                        if (readByte(479) != 1 && !hintShown) {
                            setTitle("", readString(rawBytes, 460));
                            hintShown = true;
                            break;
                        }
                        setMenuVisible(false);
                        lastTouchY = 1;
                    }
                    break;
                case 15:
                    validateProfile();
                    // Step 15 is entered only when one of these checks held at the time of the
                    // choice. If validateProfile leaves none true, the step repeats next frame.
                    if (readString(7).length() == 0) {
                        lastTouchY = 0;
                    } else if (readByte(13) == 2) {
                        lastTouchY = 2;
                    } else if (readShort(14) == 1900) {
                        lastTouchY = 4;
                    }
                    entryStep = -2;
                    break;
                default:
                    break;
            }
        }
        if (phase == 2 && nextScene <= 0) {
            if (currentPhase == 15) {
                return;
            }
            int itemCount = columnCount;
            int selection = cursorColumn;
            int sceneWorld;
            // Init sets difficulty to 6, and -1, 5 and 6 all draw the scene of world 0.
            if (difficulty >= 0 && difficulty != 5 && difficulty != 6) {
                sceneWorld = difficulty;
            } else {
                sceneWorld = 0;
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            drawHeader(sceneWorld, false);
            // The background is clipped to the band below the top 16 pixels; the full 128 x 128
            // clip is restored after it.
            graphics.setClip(0, 16, 128, 112);
            graphics.clipRect(0, 16, 128, 112);
            applyPalette();
            drawCachedGradient(graphics, backgroundColor2, colorSecondary, 0, 128, 0);
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            switch (currentPhase) {
                case 0:
                case 1:
                case 14:
                    {
                        widgets[1].setPalette(0);
                        widgets[5].setPalette(0);
                        int rowY = 24;
                        if (selection == 0) {
                            drawBarLarge(64, 24, 0, true);
                        } else {
                            drawBarLarge(64, 24, 5, false);
                        }
                        widgets[1].drawString(graphics, labels[4], 80, 34, 3);
                        hasNewBadge = bestScore != readByte(474);
                        drawCell(18, 26, badgeValue, hasNewBadge);
                        rowY += 29;
                        if (selection == 1) {
                            drawBarLarge(64, 53, 0, true);
                        } else {
                            drawBarLarge(64, 53, 5, false);
                        }
                        widgets[1].drawString(graphics, labels[5], 46, 63, 3);
                        if (readByte(479) != 0) {
                            sprites[0].drawFrame(graphics, 15, 85, 48, 0, 0, 0);
                        }
                        if (readByte(479) == 0) {
                            sprites[0].drawFrame(graphics, 16, 101, 57, 0, 0, 0);
                        }
                        // scroll the two visible rows of the lower list to the selection
                        if (selection >= 2) {
                            // counters[0] is the first of two visible rows and never drops below
                            // 2. Example: top 2 with selection 5 gives top 4 (rows 4 and 5);
                            // moving up to 3 then gives top 3.
                            if (selection >= counters[0] + 2) {
                                counters[0] = selection - 2 + 1;
                            } else if (selection < counters[0]) {
                                counters[0] = selection < 2 ? 2 : selection;
                            }
                        } else {
                            counters[0] = 2;
                        }
                        // Rows start at y 89 (24 + 29 + 33 + 3) and are 17 apart. After the loop
                        // rowY is 123, so the down arrow sits at 121.
                        rowY += 33;
                        rowY += 3;
                        for (int row = counters[0]; row < counters[0] + 2; row++) {
                            if (selection >= 2 && row == selection && !confirmingExit) {
                                drawBarSmall(64, rowY, 0, true);
                            } else {
                                drawBarSmall(64, rowY, 5, false);
                            }
                            if (AppConfig.extraItemEnabled) {
                                if (row == 3) {
                                    widgets[1].setPalette(1);
                                } else {
                                    widgets[1].setPalette(0);
                                }
                            }
                            widgets[1].drawString(graphics, labels[4 + row], 64, rowY + 2 + 0, 17);
                            // Blinks four frames on, four off.
                            if (AppConfig.extraItemEnabled && row == 3 && readByte(18) == 1 && frameCounter % 8 < 4) {
                                sprites[1].drawFrame(graphics, 0, 1, rowY + 2, 0, 0, 0);
                            }
                            if (readByte(479) == 0 && row == 2) {
                                sprites[0].drawFrame(graphics, 16, 101, rowY + 1 - 2, 0, 0, 0);
                            }
                            rowY += 17;
                        }
                        // With selection 0 or 1 the selection lies above the visible window, so no
                        // arrows are drawn. The down arrow is left out on the last item.
                        if (selection == counters[0]) {
                            drawSprite(widgets[5], 0, 64, 84, 0, -1, 8);
                            if (selection < itemCount - 1) {
                                drawSprite(widgets[5], 1, 64, rowY - 5 + 1 + 2, 0, 1, 8);
                            }
                        } else if (selection > counters[0]) {
                            drawSprite(widgets[5], 0, 64, 84, 0, -1, 8);
                            if (selection < itemCount - 1) {
                                drawSprite(widgets[5], 1, 64, rowY - 5 + 1 + 2, 0, 1, 8);
                            }
                        }
                        graphics.setClip(0, 0, 128, 128);
                        graphics.clipRect(0, 0, 128, 128);
                        break;
                    }
                case 2:
                case 3:
                    if (carouselMode) {
                        drawBar(9283295, 24, 38, false);
                    }
                    if (carouselMode) {
                        widgets[1].drawString(graphics, readString(rawBytes, 430), 64, 27, 17);
                        for (int slot = 1; slot < 4; slot++) {
                            // Slots 1 to 3 sit at x 28, 53 and 78 when the offset is 0; the middle
                            // one lines up with the frame at x 52.
                            sprites[0].drawFrame(graphics, 9 + (carouselIndex + slot) % 6, 1 + 25 * slot + 2 + carouselOffset, 43, 0, 0, 0);
                        }
                        drawSprite(widgets[5], 3, 20, 50, 1, 0, 8);
                        drawSprite(widgets[5], 2, 108, 50, -1, 0, 8);
                        if (carouselMode && animTick3 % 7 < 3) {
                            drawFrame(52, 43, 22, 15, 1, 15658734);
                        }
                        if (carouselMode) {
                            widgets[1].drawString(graphics, readString(rawBytes, 50 + carouselIndex + 2), 64, 64, 17);
                        }
                    }
                    setPendingPosition(-2, -3);
                    break;
                case 10:
                case 11:
                    graphics.setClip(0, 0, 128, 128);
                    graphics.clipRect(0, 0, 128, 128);
                    sprites[0].drawFrame(graphics, 9 + difficulty, 12, 38, 0, 0, 0);
                    drawMenuRows(26, difficulty, itemCount);
                    break;
                case 12:
                case 13:
                    {
                        sprites[0].drawFrame(graphics, 9 + difficulty, 53, 18, 0, 0, 0);
                        int taskOffset = selectedTask - 15;
                        widgets[1].drawString(graphics, readString(rawBytes, 0 + taskOffset), 64, 36, 17);
                        int rowY = 46;
                        widgets[1].setPalette(0);
                        for (int row = 0; row < itemCount; row++) {
                            if (row == selection) {
                                drawBarNarrow(64, rowY + 1 + 1, difficulty, true);
                            } else {
                                drawBarNarrow(64, rowY + 1 + 1, 5, false);
                            }
                            int textY = rowY + 3 + 2 - 1 - 0;
                            widgets[1].drawString(graphics, labels[4 + row], 25, textY, 20);
                            // Scores are stored as three ints per variant and two variants per
                            // world, four bytes each. World 1, variant 1, row 2 reads offset 211 +
                            // (6 + 3 + 2) * 4 = 255.
                            int bestScore = readInt(211 + (difficulty * 2 * 3 + selectedSub * 3 + row) * 4);
                            widgets[1].drawNumber(graphics, bestScore, 103, textY, 24);
                            rowY += 16;
                        }
                        break;
                    }
                default:
                    break;
            }
            drawMenu(graphics, difficulty, 36);
            if (cheatMessageTimer > 0) {
                widgets[1].setPalette(1);
                widgets[1].drawString(graphics, cheatEnabled ? "cheat is on" : "cheat is off", 64, 128 - (10 - cheatMessageTimer), 3);
                cheatMessageTimer--;
            }
            drawSelectionArrows();
        }
    }

    // phase 0: init, 1: update, 2: paint, 3: release
    public static final void pauseMenuState(int phase) {
        if (phase == 0) {
            stopSound();
            setCursorLimits(0, 6, 0, 255);
            pauseLabels = new String[6];
            pauseLabels[0] = readString(rawBytes, 20);
            pauseLabels[1] = readString(rawBytes, 22);
            pauseLabels[2] = readString(rawBytes, 21);
            pauseLabels[3] = readString(rawBytes, 30);
            pauseLabels[4] = readString(rawBytes, 23);
            pauseLabels[5] = readString(rawBytes, 232);
            inSubMenu = true;
        }
        if (phase == 1) {
            setPendingPosition(-2, -3);
            hasActionKey();
            int resume = 0;
            if (actionMode == 1) {
                resume = 1;
            }
            int selection = cursorColumn;
            skipDraw = false;
            if (dialogResult > 0) {
                // Result 2 acts on the current selection: 1 runs the queue, 5 clears run flag bit
                // 0, and 2 clears the checkpoint and reloads with task 6. skipDraw then suppresses
                // one paint.
                if (dialogResult == 2) {
                    if (selection == 1) {
                        hasQueuedKey();
                        setPendingPosition(-5, -5);
                    } else if (selection == 5) {
                        flags &= ~1;
                        setPendingPosition(-5, -5);
                    } else if (selection == 2) {
                        bufferReady = false;
                        cachedGradStart = -1;
                        cachedGradEnd = -1;
                        resetKeyQueueTail();
                        queueKey(6, true);
                        hasQueuedKey();
                        setPendingPosition(-5, -5);
                    }
                    skipDraw = true;
                }
                dialogResult = 0;
            } else if (updateCursor()) {
                if (selection == 0) {
                    // chargeProgress is in milliseconds, so it is divided down to compare with
                    // fontHeight. Example: 100 s against 80000 ms is 20 s, above 15, so sound 13
                    // plays and the flag stays cleared.
                    if (fontHeight - chargeProgress / 1000 > 15) {
                        inSubMenu = false;
                        playSound(13);
                    }
                    resume = 1;
                } else if (selection == 2) {
                    // The flag is cleared only around playSound(13) and set again, so the call
                    // runs with the menu marked inactive while the menu stays open.
                    inSubMenu = false;
                    playSound(13);
                    inSubMenu = true;
                    returnState = -1;
                    dialogTextId = 234;
                    queueKeyFront(41);
                } else if (selection == 1) {
                    inSubMenu = false;
                    playSound(13);
                    inSubMenu = true;
                    dialogTextId = 235;
                    queueKeyFront(41);
                } else if (selection == 3) {
                    soundEnabled = !soundEnabled;
                    if (!soundEnabled) {
                        stopSound();
                    } else {
                        inSubMenu = false;
                        stopSound();
                        playSound(13);
                        inSubMenu = true;
                    }
                } else if (selection == 4) {
                    inSubMenu = false;
                    playSound(13);
                    inSubMenu = true;
                    queueKeyFront(10);
                } else if (selection == 5) {
                    inSubMenu = false;
                    playSound(13);
                    inSubMenu = true;
                    dialogTextId = 233;
                    queueKeyFront(41);
                }
            }
            if (resume != 0) {
                setPendingPosition(-5, -1);
                markKeysChanged();
            }
        }
        if (phase == 2) {
            // A confirmed dialog sets this, so the next paint draws nothing and resets it.
            if (skipDraw) {
                skipDraw = false;
                return;
            }
            if (peekNextKey() == 6) {
                return;
            }
            // keyQueue needs at least 32 entries; its ids carry the task offset of 15, as
            // elsewhere.
            drawMessage(graphics, readString(rawBytes, 0 + keyQueue[(animFrame2 + 1) % 32] - 15));
            drawTimer();
            drawBalance();
            scrollRegion(0, 20, 128, 91);
            if (!backRequested) {
                drawSelectionArrows();
            }
            int selection = cursorColumn;
            widgets[1].setPalette(0);
            for (int row = 0; row < 6; row++) {
                if (row == selection) {
                    // modeColors is indexed by difficulty, so it needs an entry for every world
                    // that reaches the pause menu.
                    graphics.setColor(modeColors[difficulty]);
                    // Rows are 13 px high starting at y 20; the text sits 3 px lower at 13 * row +
                    // 23.
                    graphics.fillRect(0, 13 * row + 17 + 3, 128, 13);
                }
                if (row == 3) {
                    widgets[1].drawString(graphics, pauseLabels[0 + row] + readString(rawBytes, soundEnabled ? 31 : 32), 64,
                            13 * row + 23 - 0, 17);
                } else {
                    widgets[1].drawString(graphics, pauseLabels[0 + row], 64, 13 * row + 23 - 0, 17);
                }
            }
        }
        if (phase == 3) {
            // Drops the labels; init rebuilds them on the next entry.
            pauseLabels = null;
            inSubMenu = false;
        }
    }

    public static final void nextWorldState(int phase) {
        if (phase == 0) {
            // difficulty advances first, so the counter and the task belong to the new world.
            difficulty++;
            // Post-increment means the count stored before this visit picks the variant, so visits
            // alternate 0, 1, 0 and so on.
            selectedSub = saveData[386 + difficulty]++ % 2;
            queueKey(15 + difficulty * 2 + selectedSub, true);
            // World 4 is followed by task 14 instead of 7.
            if (difficulty == 4) {
                queueKey(14, true);
            } else {
                queueKey(7, true);
            }
        }
        if (phase == 1) {
            // Tasks queued in init run on the first update.
            hasQueuedKey();
        }
    }

    // storySequence holds pairs of (task, scene variant)
    static final void startNextStoryStep() {
        setTimer(0, 60);
        lastTouchY = 1;
        // storyStep starts at -1, so the first call reads the pair at 0 and 1. The call reaching
        // step 4 reads 8 and 9 and also queues the closing tasks.
        storyStep++;
        selectedSub = (storySequence[2 * storyStep] - 15) % 2;
        difficulty = keyToRowIndex(storySequence[2 * storyStep]);
        dragStartX = 0;
        endState = storySequence[2 * storyStep + 1];
        queueKey(storySequence[2 * storyStep], true);
        if (storyStep == 4) {
            queueKey(141, true);
            queueKey(44, true);
            // This makes the main menu init restart sound 0 even if track 44 is still current.
            restartMusic = true;
        } else {
            queueKey(101, true);
        }
        hasQueuedKey();
    }

    public static final void storyState(int phase) {
        if (phase == 0) {
            if (storyStep == -1) {
                difficulty = 0;
                applyPalette();
                resetState();
                setStart(20, 149);
                setCurrent2(20, 118);
                setBounds(96, 117);
                pushStep(0, 1);
                pushStep(3, 1);
                pushStep(0, 0);
                startSequence();
                setPrimaryFont(widgets[1], 1);
                setTitle("", readString(rawBytes, 513));
                setMenuVisible(true);
                lastTouchY = 0;
                blinkCounter = 0;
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
            if (lastTouchY == 0) {
                easeTowardTargets();
                if ((pressedKeys | heldKeys) != 0) {
                    startNextStoryStep();
                }
            }
        }
        if (phase == 2 && lastTouchY == 0) {
            drawMessage(graphics, "");
            drawMenu(graphics, difficulty, 36);
            // The prompt is visible for 3 of every 7 blink ticks.
            if (animTick3 % 7 < 3) {
                widgets[1].setPalette(0);
                widgets[1].drawString(graphics, readString(rawBytes, 172), 64, 44, 1);
            }
        }
    }
}
