import com.nokia.mid.sound.Sound;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int dayTick;
    public static int frameLimit;
    public static int focusedItem;
    public static int[] keyBuffer;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static int[] spriteOffsets;
    public static Sprite[] widgets;
    public static int frameCount;
    public static int[] colors;
    public static Sprite[] buttons;
    public static int coinCount2;
    public static int[] dataIndex;
    public static Object[] dataObjects;
    public static int pageIndex;
    public static int[] extraTable;
    public static Object[] dataCache;
    public static String[] labelTexts;
    public static byte[] rawBytes;
    public static int[] counters;
    public static long[] timestamps;
    public static String[] labels;
    public static boolean animating;
    public static int extraCount;
    public static int[] colorTable;
    public static Object[] objectCache;
    public static int[] indexTable;
    public static int accentColor;
    public static int backgroundColor;
    public static int chartRight;
    public static int chartTop;
    public static int menuState;
    public static int fontHeight;
    public static int chargeProgress;
    public static boolean soundOn;
    static int dirtyFlag = 1;
    public static int chargeLimit;
    public static int columnCount;
    public static int cursorColumn;
    public static int rowCount;
    public static int allowedMask;
    static boolean cheatEnabled;
    public static int keyDownBits;
    public static int baseMinValue;
    public static int keyHeld;
    public static int connectRetries;
    public static byte[] saveData;
    public static boolean firstRun;
    public static int hudX;
    public static int elapsedTime;
    public static boolean compact;
    public static int cursorRow;
    public static int countA;
    public static int blinkFrame;
    public static boolean inSubMenu;
    static String inputDisplay;
    static String inputDisplayAlt;
    static int inputTimeout;
    static int charCycleIndex;
    static int blinkCounter;
    static char[][] keyLetters;
    public static Graphics graphics;
    public static long lastFrameTime;
    public static long frameDelta;
    public static int frameCounter;
    public static int animFrame2;
    public static int queueTail;
    public static int fpsDisplay;
    public static boolean isLoading;
    public static boolean isConnecting;
    public static int[] keyQueue;
    public static boolean backRequested;
    public static boolean isVibrateOn;
    public static int nextScene;
    public static boolean isFullscreen;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int pressedKeys;
    public static int heldKeys;
    public static int hoverButton;
    public static int lastTouchY;
    public static int selectedSub;
    public static int difficulty;
    public static int dragStartX;
    public static int dragDeltaY;
    public static int endState;
    public static boolean demoMode;
    public static int difficultyLevel;
    public static int currentChoice;
    public static int[] channelVolumes;
    public static int activeChannels;
    private static Sound player;
    public static int currentSound;
    public static int animTick4;
    public static Random random;
    public static boolean soundEnabled;
    public static int lastDifficulty;
    static int[] navStack;
    static int[] navStackSizes;

    // ========== menu drawing ==========
    public static final void drawSelectionArrows() {
        int a = 0;
        // Values -1 to -4 select frames 0 to 3.
        if (keyHeld < 0 && keyHeld > -5) {
            // 120,120 bottom-right, 0,120 bottom-left
            widgets[2].drawFrame(graphics, -keyHeld - 1, 120, 120, 0, 0, 0);
        }
        if (connectRetries < 0 && connectRetries > -5) {
            widgets[2].drawFrame(graphics, -connectRetries - 1, 0, 120, 0, 0, 0);
        }
    }

    // Moves countA by the pressed keys and wraps it into the range 0..dir-1.
    public static final boolean handleNavigation(int pressCount, int dir) {
        // -1 means unset; the cursor then starts in the middle, e.g. dir 5 gives 2.
        if (countA == -1) {
            countA = (dir - 1) / 2;
        }
        if ((pressedKeys | heldKeys) != 0) {
            if ((pressCount == 0 && (pressedKeys & 0x8010) != 0)
                    || (pressCount == 1 && (pressedKeys & 0x4004) != 0)) {
                countA--;
            } else if ((pressCount == 0 && (pressedKeys & 0x10040) != 0)
                    || (pressCount == 1 && (pressedKeys & 0x20100) != 0)) {
                countA++;
            } else if (pressCount == 2 && (pressedKeys & 0x03FF) != 0) {
                // Bit n selects entry n; when several are set, the lowest bit wins.
                if ((pressedKeys & 1) != 0) {
                    countA = 0;
                } else if ((pressedKeys & 2) != 0) {
                    countA = 1;
                } else if ((pressedKeys & 4) != 0) {
                    countA = 2;
                } else if ((pressedKeys & 8) != 0) {
                    countA = 3;
                } else if ((pressedKeys & 16) != 0) {
                    countA = 4;
                } else if ((pressedKeys & 32) != 0) {
                    countA = 5;
                } else if ((pressedKeys & 64) != 0) {
                    countA = 6;
                } else if ((pressedKeys & 128) != 0) {
                    countA = 7;
                } else if ((pressedKeys & 256) != 0) {
                    countA = 8;
                } else if ((pressedKeys & 512) != 0) {
                    countA = 9;
                }
            }
            // Adding dir first turns -1 into dir - 1. A direct digit above the range wraps too,
            // e.g. dir 3 and digit 9 give 0.
            countA = (countA + dir) % dir;
        }
        return false;
    }

    public static final void scrollRegion(int x, int top, int dummy, int height) {
        // The footer runs from top to top + height.
        drawPanelBackground(difficulty, top, top + height);
    }

    public static final boolean tickCountdown() {
        hudX = (int) (hudX - frameDelta);
        // The cursorRow stage makes each threshold sound once: sound 3 at 4000, 3000 and 2000 ms,
        // and sound 4 at 1000 ms. Only one branch runs per call, so a large frameDelta catches up
        // one stage per call. True is returned only after all four stages have fired.
        if (hudX <= 4000 && cursorRow == 0) {
            playSound(3);
            cursorRow = 1;
        } else if (hudX <= 3000 && cursorRow == 1) {
            playSound(3);
            cursorRow = 2;
        } else if (hudX <= 2000 && cursorRow == 2) {
            playSound(3);
            cursorRow = 3;
        } else if (hudX <= 1000 && cursorRow == 3) {
            playSound(4);
            cursorRow = 4;
        } else if (hudX <= 0) {
            hudX = 0;
            cursorRow = 0;
            soundOn = false;
            return true;
        }
        return false;
    }

    // Counts up to one second; true once it has passed.
    public static final boolean tickElapsed() {
        compact = true;
        elapsedTime = (int) (elapsedTime + frameDelta);
        // Overshoot is dropped, not carried over: 1030 ms restarts at 0.
        if (elapsedTime >= 1000) {
            elapsedTime = 0;
            compact = false;
            return true;
        }
        return false;
    }

    // Save slot of the per-level counter.
    public static final int levelSoundId(int level) {
        switch (level) {
            case 0: return 433;
            case 1: return 434;
            case 2: return 435;
            case 3: return 436;
            case 4: return 437;
            default: return -1;
        }
    }

    public static final void advanceLevel() {
        int slot = levelSoundId(difficulty);
        writeByte(slot, readByte(slot) + 1);
        // Passing true writes the whole record, so the incremented counter is persisted at once.
        loadSaveData(true);
        Sprite.clearCache();
    }

    public static final int readLevelField(int level) {
        return readByte(levelSoundId(level));
    }

    public static final boolean collectAvailableChoices() {
        boolean confirmed = false;
        int ci = 0;
        if (selectedSub == 0) {
            activeChannels = 0;
            for (int i = 0; i < 5; i++) {
                int counterVal = readLevelField(i);
                for (int j = 0; j < 2; j++) {
                    boolean condA = (j * 5 <= counterVal);
                    // Row i uses byte 331 + i; either condition opens the entry. For j = 0 the
                    // counter test holds whenever the counter is not negative.
                    boolean condB = (saveData[331 + i] > j * 25);
                    if ((condA || condB)) {
                        // resetGameData pre-marks column 0 of every row, so after a reset only
                        // column 1 can still be open here.
                        if (isChoiceOpen(i, j)) {
                            confirmed = true;
                            currentChoice = ci + markChoiceDone(i, j);
                            channelVolumes[activeChannels++] = currentChoice;
                            // At most one entry per row is taken, so activeChannels stays within 5
                            // and channelVolumes needs 5 slots.
                            break;
                        }
                    }
                }
            }
        } else {
            if (selectedSub == 1 && endState != 0) {
                // The counter is read unsigned and stored back as one byte, so 255 + 1 is stored
                // as 0.
                int weaponCount = (readByte(endState == 1 ? 438 : 439) & 0xFF) + 1;
                writeByte(endState == 1 ? 438 : 439, weaponCount);
                int[] ref = (endState == 1) ? navStack : navStackSizes;
                int choiceVal = readByte(endState == 1 ? 395 : 396) & 0xFF;
                int unlocked = 0;
                // Counts the contiguous low set bits, at most 3. resetGameData sets bit 0, so this
                // starts at 1 and the next entry needs 5 more.
                for (int k = 0; k < 3 && (choiceVal & (1 << k)) != 0; k++) {
                    unlocked++;
                }
                boolean canUnlock = weaponCount >= unlocked * 5;
                boolean specialCond = (difficultyLevel == 0 && dragDeltaY != 0);
                if (canUnlock || specialCond) {
                    // endState 1 allows two entries (navStack indices 0 and 1), endState 2 allows
                    // three (navStackSizes indices 0 to 2).
                    if ((endState == 1 && unlocked < 2) || (endState == 2 && unlocked < 3)) {
                        writeByte(endState == 1 ? 395 : 396, choiceVal | 1 << unlocked);
                        confirmed = true;
                        currentChoice = ref[unlocked] - 15;
                        activeChannels = 0;
                        channelVolumes[activeChannels++] = currentChoice;
                    }
                }
            }
        }
        if (confirmed) {
            resetState();
            setTitle("", readString(rawBytes, 262));
            setBounds(96, 117);
            setStart(20, 149);
            setCurrent2(20, 118);
            pushStep(0, 0);
            startSequence();
            setMenuVisible(true);
        }
        return confirmed;
    }

    public static final int markChoiceDone(int row, int col) {
        int bit = row * 2 + col;
        // Bits row*2 + col, 0 to 9 for 5 rows and 2 columns, live in the int at bytes 391 to 394,
        // just before the bytes at 395 and 396.
        writeInt(0x187, readInt(0x187) | 1 << bit);
        return bit;
    }

    public static final boolean isChoiceOpen(int row, int col) {
        int bit = row * 2 + col;
        // Also leaves the bit number in currentChoice, even when the entry is already done.
        currentChoice = bit;
        return (readInt(0x187) & 1 << bit) == 0;
    }

    public static final void drawCountdown(int ms) {
        int a = 0, b = 0, c = 0;
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        // The box spans 41 to 86, centred on 64 of the 128-pixel screen. The anchor 3 centres the
        // text both ways.
        graphics.fillRect(41, 41, 46, 46);
        graphics.setColor(0x000000);
        graphics.drawRect(41, 41, 45, 45);
        // At 1000 ms or less, text 79 replaces the digit. Otherwise the seconds are floored, so
        // 2999 shows 2.
        if (ms <= 1000) {
            widgets[1].setPalette(1);
            widgets[1].drawString(graphics, readString(rawBytes, 79), 64, 64, 3);
            // Font 2 is restored for later callers.
            widgets[1].setPalette(2);
        } else {
            widgets[1].setPalette(2);
            widgets[1].drawNumber(graphics, ms / 1000, 64, 64, 3);
        }
    }

    public static final boolean consumeBackKey() {
        switch (nextScene) {
            // With no key, this case falls through to default and returns false.
            case 4:
                if ((pressedKeys | heldKeys) != 0) {
                    setPendingPosition(-5, -1);
                    return true;
                }
            default:
                return false;
        }
    }

    public static final void paint2(boolean flag) {
        // Demo mode always forces scene 4.
        if (demoMode) {
            nextScene = 4;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        if (selectedSub == 0) {
            if (drawConfirmDialog(blinkFrame)) {
                blinkFrame++;
            } else {
                blinkFrame = 0;
            }
        } else {
            // In fullscreen with scene 0 the method returns early, and the selection arrows are
            // not drawn.
            if (isFullscreen && nextScene == 0) {
                return;
            }
            switch (nextScene) {
                case 4:
                    if (drawConfirmDialog(blinkFrame)) {
                        blinkFrame++;
                    } else {
                        blinkFrame = 0;
                    }
                    break;
                default:
                    break;
            }
            if (nextScene != 4) {
                easeTowardTargets();
                drawMenu(graphics, difficulty, 5);
            }
        }
        drawSelectionArrows();
    }

    public static final void drawChoiceList() {
        if (selectedSub == 1 && endState != 0) {
            readString(rawBytes, 432);
        } else {
            readString(rawBytes, 50 + difficulty);
        }
        widgets[1].setPalette(1);
        widgets[1].drawString(graphics, readString(rawBytes, 260), 64, 20, 17);
        widgets[1].setPalette(0);
        widgets[1].drawTextBox(graphics, readString(rawBytes, 261), 64, 34, 128, 35, 0, true);
        widgets[1].setPalette(0);
        int y = 0;
        for (int i = 0; i < activeChannels; i++) {
            // Rows are 10 pixels apart from y 45, so 5 entries end at y 85.
            widgets[1].drawString(graphics, readString(rawBytes, 0 + channelVolumes[i]), 64, 45 + i * 10, 17);
        }
    }

    public static final void setDisplayedIndex(int dragActive, int dragInactive) {
        if (saveData[0x1B0] == 1) {
            lastTouchY = dragActive;
            setPendingPosition(-5, -1);
        } else {
            lastTouchY = dragInactive;
        }
    }

    // Picks a message index from the comparison of a and b.
    public static final int pickMessageId(int a, int b) {
        if (a > b) {
            // Masking the sign bit keeps the remainder non-negative. A win by at most 5 gives 105
            // or 106; a larger win gives 107 or 108.
            int r = (random.nextInt() & 0x7FFFFFFF) % 2;
            return (a - b <= 5 ? 105 : 107) + r;
        }
        if (a == b) {
            return 103 + ((random.nextInt() & 0x7FFFFFFF) % 2);
        }
        if ((random.nextInt() & 0x7FFFFFFF) % 3 == 0) {
            // b from 0 to 98 maps to 109 to 113; 99 and above give 114.
            return b < 99 ? 109 + b / 20 : 114;
        }
        int r = (random.nextInt() & 0x7FFFFFFF) % 2;
        // The margin selects a pair: a deficit of 1 to 5 gives 97 or 98, a deficit of 6 to 10
        // gives 99 or 100.
        return 97 + (b - a - 1) / 5 * 2 + r;
    }

    // Random int in [min, max].
    public static final int randomInRange(int min, int max) {
        // Needs max >= min. For example, (3, 5) gives a value mod 3, plus 3, which is 3, 4 or 5.
        return (random.nextInt() & 0x7FFFFFFF) % (max - min + 1) + min;
    }

    // ========== save data ==========

    public static final void resetGameData(boolean fullReset) {
        if (fullReset) {
            if (firstRun) {
                writeByte(18, 1);
                firstRun = false;
            }
            // The name takes bytes 7 to 12 and the short takes 14 and 15.
            writeString(7, "");
            writeByte(13, 2);
            writeShort(14, 1900);
            writeByte(16, 1);
            writeByte(17, 1);
            writeByte(474, 0);
            writeByte(479, 0);
        }
        // Bytes 0 to 20 survive every reset. The choice and unlock marks are written after this
        // clearing loop, because the loop would erase them.
        for (int i = 21; i < 615; i++) {
            saveData[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            markChoiceDone(i, 0);
        }
        writeByte(395, 1);
        writeByte(396, 1);
        writeByte(438, 0);
        writeByte(439, 0);
    }

    public static final void writeByte(int pos, int val) {
        saveData[pos] = (byte) val;
    }

    public static final byte readByte(int pos) {
        return saveData[pos];
    }

    // Writes a short (2 bytes, little-endian).
    public static final void writeShort(int pos, int val) {
        saveData[pos] = (byte) (val & 0xFF);
        saveData[pos + 1] = (byte) ((val >> 8) & 0xFF);
    }

    // Reads a short (little-endian).
    public static final short readShort(int pos) {
        // Values above 32767 come back negative, because of the cast to short.
        return (short) ((saveData[pos] & 0xFF) + ((saveData[pos + 1] & 0xFF) << 8));
    }

    // Writes an int (4 bytes, little-endian).
    public static final void writeInt(int pos, int val) {
        saveData[pos] = (byte) (val & 0xFF);
        saveData[pos + 1] = (byte) ((val >> 8) & 0xFF);
        saveData[pos + 2] = (byte) ((val >> 16) & 0xFF);
        saveData[pos + 3] = (byte) ((val >> 24) & 0xFF);
    }

    // Reads an int (4 bytes, little-endian).
    public static final int readInt(int pos) {
        return (saveData[pos] & 0xFF) + ((saveData[pos + 1] & 0xFF) << 8)
                + ((saveData[pos + 2] & 0xFF) << 16) + ((saveData[pos + 3] & 0xFF) << 24);
    }

    // Writes a string of up to 6 chars, each stored as byte = char - 32, padded with 0.
    public static final void writeString(int pos, String str) {
        for (int i = 0; i < 6; i++, pos++) {
            if (i >= str.length()) {
                writeByte(pos, 0);
            } else {
                // A space is stored as 0, and readString stops at the first 0, so a space ends the
                // string when it is read back.
                writeByte(pos, str.charAt(i) - 32);
            }
        }
    }

    public static final String readString(int pos) {
        String result = "";
        int i = 0;
        while (i < 6 && readByte(pos) != 0) {
            result = result + (char) (readByte(pos) + 32);
            i++;
            pos++;
        }
        return result;
    }

    // With fresh set, writes the save record; otherwise reads it (false if none exists).
    public static final boolean loadSaveData(boolean fresh) {
        try {
            RecordStore sf = RecordStore.openRecordStore("BCVol", true);
            // A new store gets its first record as record 1, which the other two branches read or
            // overwrite.
            if (sf.getNumRecords() <= 0) {
                if (!fresh) {
                    sf.closeRecordStore();
                    return false;
                }
                sf.addRecord(saveData, 0, 615);
            } else if (fresh) {
                storeCurrentTime();
                sf.setRecord(1, saveData, 0, 615);
            } else {
                // saveData must already hold at least as many bytes as the stored record.
                sf.getRecord(1, saveData, 0);
            }
            sf.closeRecordStore();
        } catch (Exception ex) {
            return true;
        }
        return true;
    }

    // ---- text entry on the number keys ----
    static final void resetInput() {
        blinkCounter = 0;
        inputTimeout = -1;
        charCycleIndex = 0;
        // inputDisplayAlt is always the committed text plus any pending letter; a reset drops the
        // pending letter.
        inputDisplayAlt = inputDisplay;
    }

    private static void restoreInput() {
        inputDisplay = inputDisplayAlt;
        resetInput();
    }

    static final void pollKeys() {
        int key = -1;
        // Later tests override earlier ones, so the highest digit bit wins. Bit 0 is never read as
        // a key.
        if ((pressedKeys & 2) != 0) key = 1;
        if ((pressedKeys & 4) != 0) key = 2;
        if ((pressedKeys & 8) != 0) key = 3;
        if ((pressedKeys & 16) != 0) key = 4;
        if ((pressedKeys & 32) != 0) key = 5;
        if ((pressedKeys & 64) != 0) key = 6;
        if ((pressedKeys & 128) != 0) key = 7;
        if ((pressedKeys & 256) != 0) key = 8;
        if ((pressedKeys & 512) != 0) key = 9;
        if ((pressedKeys & 0x8000) != 0) {
            // With a letter pending, this key only discards that letter. With nothing pending, it
            // removes the last committed character.
            if (inputDisplay.length() > 0 && blinkCounter == 0) {
                inputDisplay = inputDisplay.substring(0, inputDisplay.length() - 1);
            }
            resetInput();
        }
        if (key >= 0) {
            // Pressing the same key while its letter is pending cycles to the next letter. Any
            // other key first commits the pending letter.
            if (key == inputTimeout) {
                charCycleIndex = (charCycleIndex + 1) % keyLetters[inputTimeout].length;
            } else {
                restoreInput();
                charCycleIndex = 0;
            }
            inputTimeout = key;
            appendInputChar(keyLetters[inputTimeout][charCycleIndex]);
        } else if (blinkCounter > 0) {
            blinkCounter--;
            // After 10 polls with no digit key, the pending letter is committed.
            if (blinkCounter == 0) {
                restoreInput();
            }
        }
    }

    static final void appendInputChar(char c) {
        // When 6 characters are already committed, no letter is added, but the key still counts
        // for cycling.
        if (inputDisplay.length() < 6) {
            blinkCounter = 10;
            inputDisplayAlt = inputDisplay + c;
        }
    }

    // ========== audio ==========

    public static final void startBackgroundMusic() {
        try {
            // The player is created only once, and only when extraCount > 0.
            if (extraCount > 0 && player == null) {
                player = new Sound((byte[]) objectCache[0], 1);
            }
        } catch (Exception ex) {
        }
    }

    public static final void playSound(int sound) {
        if (soundEnabled) {
            if (!inSubMenu) {
                if (animTick4 >= 2) {
                    try {
                        // Only when the player is in state 0 (playing in the Nokia Sound API) can
                        // a lower indexTable priority block the new sound. Otherwise the new sound
                        // always starts.
                        if (player.getState() != 0) {
                        } else {
                            if (currentSound >= 0 && indexTable[sound] < indexTable[currentSound]) {
                                return;
                            }
                            player.stop();
                        }
                        byte[] trackData = (byte[]) objectCache[sound];
                        player.init(trackData, 1);
                        player.play(1);
                        currentSound = sound;
                        // The gate above needs animTick4 to reach 2 again before the next sound
                        // can start.
                        animTick4 = 0;
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    public static final void playSoundLoop(int sound, boolean force) {
        if (soundEnabled) {
            if (!inSubMenu) {
                if (animTick4 >= 2) {
                    try {
                        if (player.getState() != 0) {
                        } else {
                            if (currentSound >= 0 && indexTable[sound] < indexTable[currentSound]) {
                                return;
                            }
                            player.stop();
                        }
                        // Without force, the data already loaded is replayed and not
                        // re-initialised.
                        if (force) {
                            byte[] trackData = (byte[]) objectCache[sound];
                            player.init(trackData, 1);
                        }
                        player.play(1);
                        currentSound = sound;
                        animTick4 = 0;
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    public static final void stopSound() {
        if (player != null) {
            player.stop();
        }
    }

    public static final void pauseSound() {
        stopSound();
    }

    public static final void resumeSound() {
        // -1 means nothing has played yet.
        if (currentSound >= 0) {
            playSound(currentSound);
        }
    }

    public static final void initGame() {
        selectedSub = -1;
        dragStartX = -1;
        dragDeltaY = -1;
        difficulty = 6;
        lastDifficulty = 6;
        animFrame2 = 0;
        queueTail = 0;
        fpsDisplay = 0;
        isLoading = false;
        isConnecting = true;
        keyQueue = new int[32];
        for (int i = 0; i < 32; i++) {
            keyQueue[i] = -1;
        }
        lastFrameTime = System.currentTimeMillis();
        frameCounter = 0;
        hoverButton = 0;
        // The save is loaded before anything is queued. When no record exists, a full reset sets
        // the defaults.
        if (loadSaveData(false)) {
            firstRun = false;
        } else {
            resetGameData(true);
        }
        // A forced queue puts 1, 0 and then 3 into the emptied ring.
        queueKey(3, true);
    }

    // Stores the pressed keys; a held key repeats after more than 4 calls.
    public static final void setKeyState(int keys) {
        pressedKeys = keys;
        // -1 means no key is held; any other value is repeated through heldKeys.
        if (buttonWidth != -1) {
            buttonHeight++;
            if (buttonHeight > 4) {
                heldKeys = buttonWidth;
            } else {
                heldKeys = 0;
            }
        } else {
            buttonHeight = 0;
            heldKeys = 0;
        }
    }

    // Appends a key to the 32-entry ring queue; keys other than 0 and 1 are preceded by 1 and 0 when forced.
    public static final boolean queueKey(int key, boolean force) {
        // A forced key first queues 1 and then 0 (calling itself with those keys, which never
        // recurse further), so it takes three free slots. If either prefix cannot be queued, the
        // key itself is not added.
        if (key != 0 && key != 1 && force
                && (!queueKey(1, true) || !queueKey(0, true))) {
            return false;
        }

        // One slot is always left empty, so head == tail means empty and the 32-entry ring holds
        // at most 31 keys. Masking with 31 wraps the index, e.g. tail 31 becomes 0.
        if ((queueTail + 1 & 31) == animFrame2) {
            return false;
        }

        keyQueue[queueTail] = key;
        queueTail = (queueTail + 1) & 31;
        fpsDisplay++;
        return true;
    }

    // Stores a key in the slot just before the queue head.
    public static final boolean queueKeyFront(int key) {
        if ((queueTail + 1 & 31) == animFrame2) {
            return false;
        }
        backRequested = true;
        // Writes the slot behind the head without moving animFrame2, e.g. head 0 writes slot 31.
        // It uses the same full check as queueKey.
        keyQueue[(animFrame2 + 32 - 1) % 32] = key;
        fpsDisplay++;
        return true;
    }

    public static final void markKeysChanged() {
        isLoading = true;
        isVibrateOn = true;
    }

    public static final void resetKeyQueueTail() {
        // Leaves only the head entry in the queue, so the count is reset to 1.
        queueTail = (animFrame2 + 1) % 32;
        fpsDisplay = 1;
    }

    // Last queued key other than 0 and 1, searching backwards from the head.
    public static final int peekLastKey() {
        // Addition binds tighter than &, so this is (head + 31) & 31: the slot just behind the
        // head, e.g. head 0 gives 31.
        int p = animFrame2 + 32 - 1 & 31;
        int iters = 32;
        // Looks at each of the 32 slots at most once, so it ends even when every slot holds 0, 1
        // or -1.
        while (iters-- > 0) {
            if (keyQueue[p] != 0 && keyQueue[p] != 1) {
                return keyQueue[p];
            }
            p = p + 32 - 1 & 31;
        }
        return -1;
    }

    // Next queued key other than 0 and 1 after the head.
    public static final int peekNextKey() {
        if (animFrame2 == queueTail) {
            return -1;
        }

        // The head slot is skipped; the scan runs from head + 1 up to, but not including, the
        // tail.
        int p = animFrame2 + 1 & 31;
        while (p != queueTail) {
            if (keyQueue[p] != 0 && keyQueue[p] != 1) {
                return keyQueue[p];
            }
            p = p + 1 & 31;

        }
        return -1;
    }

    public static final int peekKey() {
        return keyQueue[animFrame2];
    }

    public static final boolean hasQueuedKey() {
        if (animFrame2 != queueTail) {
            isLoading = true;
            return true;
        }
        return false;
    }

    // Runs the handler for the key at the queue head.
    public static final void dispatchKey(int arg) {
        // Codes 0 and 1 are the markers that a forced queueKey puts in front of other keys.
        if (keyQueue[animFrame2] == 0) {
            enterStage(arg);
        } else if (keyQueue[animFrame2] == 1) {
            exitStage(arg);
        } else if (keyQueue[animFrame2] == 2) {
            startTitle(arg);
        } else if (keyQueue[animFrame2] == 106) {
            startLevelSelect(arg);
        } else if (keyQueue[animFrame2] == 3) {
            startGameOver(arg);
        } else if (keyQueue[animFrame2] == 5) {
            handleIntroPhase(arg);
        } else if (keyQueue[animFrame2] == 6) {
            mainMenuState(arg);
        } else if (keyQueue[animFrame2] == 40) {
            pauseMenuState(arg);
        } else if (keyQueue[animFrame2] == 7) {
            nextWorldState(arg);
        } else if (keyQueue[animFrame2] == 1000) {
            handleState1000(arg);
        } else if (keyQueue[animFrame2] == 101) {
            storyState(arg);
        } else if (keyQueue[animFrame2] == 8) {
            handleState8(arg);
        } else if (keyQueue[animFrame2] == 11) {
            updateMainMenu(arg);
        } else if (keyQueue[animFrame2] == 12) {
            handleState12(arg);
        } else if (keyQueue[animFrame2] == 13) {
            runGame(arg);
        } else if (keyQueue[animFrame2] == 141) {
            runPhase(arg);
        } else if (keyQueue[animFrame2] == 14) {
            runResults(arg);
        } else if (keyQueue[animFrame2] == 15) {
            Box.handleCode15(arg);
        } else if (keyQueue[animFrame2] == 16) {
            Box.handleCode16(arg);
        } else if (keyQueue[animFrame2] == 17) {
            Box.handleCode17(arg);
        } else if (keyQueue[animFrame2] == 18) {
            Box.handleCode18(arg);
        } else if (keyQueue[animFrame2] == 21) {
            Box.handleCode21(arg);
        } else if (keyQueue[animFrame2] == 22) {
            Box.handleCode22(arg);
        } else if (keyQueue[animFrame2] == 19) {
            Box.handleCode19(arg);
        } else if (keyQueue[animFrame2] == 20) {
            Box.handleCode20(arg);
        } else if (keyQueue[animFrame2] == 23) {
            Box.handleCode23(arg);
        } else if (keyQueue[animFrame2] == 24) {
            Box.handleCode24(arg);
        } else if (keyQueue[animFrame2] == 10) {
            runMenuPhase(arg);
        } else if (keyQueue[animFrame2] == 41) {
            updateSplash(arg);
        } else if (keyQueue[animFrame2] == 44) {
            updateDateScreen(arg);
        } else if (keyQueue[animFrame2] == 55) {
            runIntroPhase(arg);
        } else if (keyQueue[animFrame2] == 56) {
            updatePurchase(arg);
        }
    }
}
