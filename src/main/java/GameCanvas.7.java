import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen state lives in static fields. runGame and runResults each take an action: 0 sets up, 1
 * updates once per frame, 2 draws with graphics and 3 leaves. Each set-up reallocates counters,
 * and its slots mean different things per screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
        public static int gameState;
        public static int gameSubState;
        public static int stateTimer;
        public static int[] intTable;
        public static Sprite[] sprites;
        public static int frameCount;
        public static Sprite[] widgets;
        public static int loopCount;
        public static int[] auxValues;
        public static Sprite[] buttons;
        public static int auxIndex;
        public static Object[] resources;
        public static int[] stateValues;
        public static byte[] rawBytes;
        /**
         * Per-screen scratch slots: 7 in runGame and 41 in runResults.
         */
        public static int[] counters;
        public static long[] timestamps;
        public static String[] labels;
        public static int[] lookupTable;
        public static Object[] objectPool;
        public static int[] extraValues;
        public static int accentColor;
        public static int backgroundColor;
        public static int chargeProgress;
        public static boolean activeFlag;
        static int dirtyFlag = 1;
        public static int resultCode;
        static boolean cheatEnabled;
        public static byte gameMode;
        public static int bestScore;
        public static int actionMode;
        public static byte[] saveData;
        public static int pointerX;
        public static int pointerY;
        public static int blinkFrame;
        static boolean hasSavedGame;
        public static Graphics graphics;
        public static long frameDelta;
        public static int nextScene;
        public static int inputLeft;
        public static int inputRight;
        public static int buttonWidth;
        public static int buttonHeight;
        public static int pressedKeys;
        public static int heldKeys;
        public static int flashTimer;
        /**
         * Copy of lastTouchY taken at the start of each update; drawing branches on it.
         */
        public static int currentPhase;
        /**
         * The phase to run on the next update.
         */
        public static int lastTouchY;
        public static int dragStartX;
        public static int difficulty;
        public static int selectedSub;
        public static int dragDeltaY;
        public static int[] gestureHistory;
        public static int soundPlayId;
        public static int loseCount;
        public static int ambientChannel;
        public static int difficultyLevel;
        public static int backgroundColor2;
        public static int colorSecondary;
        public static boolean showWelcome;
        public static Random random;
        static int animTick3;
        public static int[] accentColors;
        public static boolean canContinue;
        public static int bannerX;
        public static int rankOffset;
        static boolean forceRedraw;
        static boolean hasBonusTarget;
        static int bonusTarget;
        static boolean isConnectionLost;
        static int minIndex;
        static int maxIndex;
        /**
         * Smallest gestureHistory value found by runResults.
         */
        static int maxReconnects;
        /**
         * Largest gestureHistory value found by runResults, starting from 0.
         */
        static int connectionId;
        static boolean inMenu;
        static boolean isUploading;
        static int rankIndex;
        static int rankIndexBase;
        static int completedCount;
        static int progressBar;

        /**
         * Stats screen. The counters slots are: 0 phase timer in ms, 1 percentage, 2 counted
         * score, 3 count step, 4 label width, 5 sound stage, 6 ms since sound 1.
         */
        public static final void runGame(int action) {
                if (action == 0) {
                        counters = new int[7];
                        counters[0] = 0;
                        counters[2] = 0;
                        counters[3] = 1;
                        // Keeps the record check and the count-up target from ever using a
                        // negative score. With 0 here and no stored record, the record write below
                        // still runs.
                        if (ambientChannel < 0) ambientChannel = 0;
                        counters[1] = 0;
                        if ((soundPlayId + loseCount) > 0) {
                                // Whole-percent share of soundPlayId in soundPlayId + loseCount,
                                // guarded against a zero total. For example, 3 and 1 give 75.
                                counters[1] = (100 * soundPlayId) / (soundPlayId + loseCount);
                        }

                        widgets[1].measureText(readString(rawBytes, 74));
                        counters[4] = Sprite.textWidth;
                        lastTouchY = 0;
                        counters[5] = 0;
                        counters[6] = 0;
                        // Records are 4-byte ints laid out as six slots per difficulty and three
                        // per selectedSub, so a dragDeltaY above 2 would land in the next
                        // selectedSub's slot. For example, difficulty 1, selectedSub 1 and
                        // dragDeltaY 2 read offset 211 + 11 * 4 = 255, and the matching byte is
                        // 444 + 11. Action 3 sets all three to -1; with those values the offset
                        // would be 171.
                        bonusTarget = readInt((211 + (difficulty * 2 * 3 + selectedSub * 3 + dragDeltaY) * 4));
                        // A stored 0 counts as no record. The value is still written below, but
                        // hasBonusTarget only turns on when an earlier record above 0 is met or
                        // beaten. A tie also rewrites the record.
                        hasBonusTarget = (ambientChannel >= bonusTarget) && (bonusTarget > 0);
                        if (ambientChannel >= bonusTarget) {
                                writeInt((211 + (difficulty * 2 * 3 + selectedSub * 3 + dragDeltaY) * 4),
                                                ambientChannel);
                                writeByte((444 + (difficulty * 2 * 3 + selectedSub * 3 + dragDeltaY)), difficultyLevel);
                                loadSaveData(true);
                        }

                        resetState();
                        setTitle("", "");
                        setBounds(96, 117);
                        setStart(20, 149);
                        setCurrent2(20, 118);
                        pushStep(0, 0);
                        startSequence();
                        setMenuVisible(true);
                }


                if (action == 1) {
                        // lastTouchY holds the phase for the next frame. A change made during this
                        // update is acted on one frame later, and drawing reads currentPhase.
                        currentPhase = lastTouchY;
                        easeTowardTargets();
                        switch (currentPhase) {
                                case 0:
                                        counters[0] += (int) frameDelta;
                                        if (counters[0] > 2000) {
                                                counters[0] = 0;
                                                lastTouchY = 1;
                                        }


                                        break;
                                case 1:
                                        // The count accelerates: after n frames counters[2] is
                                        // n(n+1)/2, that is 1, 3, 6, 10. A key press, once
                                        // flashTimer is 0, jumps straight to the final value.
                                        counters[2] += counters[3];
                                        counters[3]++;
                                        if ((counters[2] >= ambientChannel) || ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0)))) {
                                                counters[2] = ambientChannel;
                                                lastTouchY = 2;
                                                playSound(6);
                                        }

                                        break;
                                case 2:
                                        // counters[5] steps 0 → 1 → 2, so sound 1 plays once and
                                        // the grade sound plays once, 1000 ms later. A
                                        // difficultyLevel above 5 plays no grade sound.
                                        if (counters[5] == 0) {
                                                playSound(1);
                                                counters[5] = 1;
                                        } else if (counters[5] == 1) {
                                                counters[6] += (int) frameDelta;

                                                if ((counters[6] >= 1000) && (counters[5] == 1)) {
                                                        counters[5] = 2;
                                                        switch (difficultyLevel) {
                                                                case 0:
                                                                case 1:
                                                                        playSound(4);
                                                                        break;
                                                                case 2:
                                                                case 3:
                                                                        playSound(3);
                                                                        break;
                                                                case 4:
                                                                case 5:
                                                                        playSound(2);
                                                                        break;
                                                        }
                                                }
                                        }

                                        // counters[0] was zeroed on leaving phase 0 and phase 1
                                        // never touches it, so this moves on 2000 ms after phase 2
                                        // began.
                                        counters[0] += (int) frameDelta;
                                        if (counters[0] > 2000) {
                                                counters[0] = 0;
                                                lastTouchY = 3;
                                        }


                                        break;
                                case 3:
                                        // counters[0] is 0 only on the first pass through phase 3;
                                        // the increment below, together with the jump to phase 4,
                                        // makes this setup run once.
                                        if (counters[0] == 0) {
                                                resetState();
                                                if (hasBonusTarget && ((difficultyLevel == 0) || (difficultyLevel == 1) || (difficultyLevel == 2))) {
                                                        // The bonus message only replaces the level message
                                                        // for levels 0..2.
                                                        setTitle("", readString(rawBytes, 455));
                                                } else {
                                                        // one of three messages per level, picked at random
                                                        setTitle("", readString(rawBytes, 115 + (3 * difficultyLevel + ((random.nextInt() & 255) % 3))));
                                                }

                                                setStart(20, 118);
                                                if (difficultyLevel == 0) {
                                                        pushStep(3, 1);
                                                        pushStep(6, 1);
                                                        pushStep(0, 0);
                                                } else if ((difficultyLevel == 1) || (difficultyLevel == 2)) {
                                                        pushStep(3, 1);
                                                        pushStep(0, 0);
                                                } else if ((difficultyLevel == 3) || (difficultyLevel == 4)) {
                                                        pushStep(5, 1);
                                                        pushStep(2, 0);
                                                } else {
                                                        pushStep(4, 1);
                                                        pushStep(1, 0);

                                                }
                                                startSequence();
                                                setMenuVisible(true);
                                                counters[0]++;
                                        }
                                        // Set unconditionally, so phase 3 lasts a single frame.
                                        lastTouchY = 4;
                                        break;
                                case 4:
                                        // Input is only taken once flashTimer is 0; every phase
                                        // that waits for a key uses this same check.
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                // A pending unlock goes to phase 6 to show the
                                                // choice list before leaving.
                                                if (collectAvailableChoices()) {
                                                        lastTouchY = 6;
                                                } else {
                                                        if ((saveData[432] == 1)) {
                                                                hasQueuedKey();
                                                        } else if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                                hasQueuedKey();
                                                        }
                                                }
                                        }
                                        break;
                                case 5:
                                        if (consumeBackKey()) {
                                                hasQueuedKey();
                                        }
                                        break;
                                case 6:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                hasQueuedKey();
                                        }
                                        break;
                                case 7:
                                        blinkFrame = 0;
                                        lastTouchY = 5;
                                        nextScene = 2;
                                        resetState();
                                        setBounds(2, 84);
                                        setStart(0, 131);
                                        setCurrent2(20, 131);
                                        pushStep(7, 1);
                                        pushStep(8, 1);
                                        pushStep(0, 0);
                                        startSequence();


                                        break;
                        }
                }


                if (action == 2) {
                        Graphics localGraphics = graphics;
                        // Phases 0..4 draw the stats panel. The counted score is added from phase
                        // 1 and the grade icon from phase 2.
                        if (currentPhase <= 4) {
                                int i1;
                                drawMessage(localGraphics, readString(rawBytes, 27));
                                i1 = 0;
                                int i2 = 0;

                                localGraphics.setColor(backgroundColor);
                                localGraphics.fillRect(0, 16, 128, 49);
                                localGraphics.setColor(0xFFFFFF);
                                localGraphics.fillRect(0, 17, 128, 1);
                                localGraphics.fillRect(0, 63, 128, 1);
                                widgets[1].setPalette(0);
                                widgets[1].drawString(localGraphics, readString(rawBytes, 71), 12, 23, 0);
                                widgets[1].drawString(localGraphics, readString(rawBytes, 72), 12, 37, 0);
                                widgets[1].drawString(localGraphics, readString(rawBytes, 73), 12, 51, 0);

                                widgets[1].drawNumber(localGraphics, soundPlayId, 96, 23, 24);
                                widgets[1].drawNumber(localGraphics, loseCount, 96, 37, 24);
                                widgets[1].drawNumber(localGraphics, counters[1], 96, 51, 24);
                                widgets[1].drawString(localGraphics, "%", 97, 51, 0);
                                if (currentPhase >= 1) {
                                        widgets[1].drawString(localGraphics, readString(rawBytes, 74), 44, 69, 17);
                                        widgets[1].drawNumber(localGraphics, counters[2], 44, 81, 17);
                                        localGraphics.setColor(accentColor);
                                        // Centres the underline under the label at x 44 (32 - w /
                                        // 2 + 12). For example, a width of 30 starts at 29.
                                        localGraphics.fillRect((32 - (counters[4] >> 1)) + 12, 77, counters[4], 1);
                                }
                                if (currentPhase >= 2) {
                                        // Level 0 has its own frame; other levels draw frame level
                                        // - 1 of sprites[0] over the base frame.
                                        if (difficultyLevel == 0) {
                                                sprites[1].setPalette(1);
                                                sprites[1].drawFrame(localGraphics, 1, 96, 77, 0, 0, 0);
                                        } else {
                                                sprites[1].setPalette(0);
                                                sprites[1].drawFrame(localGraphics, 0, 96, 77, 0, 0, 0);
                                                sprites[0].drawFrame(localGraphics, (difficultyLevel - 1), 96, 77, 0, 0, 0);
                                        }
                                }
                        } else if ((currentPhase == 5) || (currentPhase == 7)) {
                                drawMessage(localGraphics, readString(rawBytes, 28));
                                paint2(true);
                        } else if (currentPhase == 6) {
                                drawMessage(localGraphics, "");
                                drawChoiceList();
                        }
                        // Phase 5 shows only the dialog, without the menu or the flashing prompt.
                        if (currentPhase != 5) {
                                drawMenu(localGraphics, difficulty, 36);
                        }
                        if ((currentPhase != 5) && (currentPhase >= 3)) {
                                widgets[1].setPalette(0);
                                drawFlashing(widgets[1], 64, 121, 17);
                        }
                }


                // Clears the selection to -1 and hides the menu on leaving.
                if (action == 3) {
                        dragStartX = -1;
                        difficulty = -1;
                        selectedSub = -1;
                        dragDeltaY = -1;
                        setMenuVisible(false);
                }
        }

        /**
         * Draws the old score cell on the left and the new one on the right. Once the bar has
         * filled (counters[14] + counters[15] == counters[13]), progressBar grows on each call and
         * both cells slide left by progressBar - 7.
         */
        static final void drawScoreBar(boolean drawMap, boolean drawR) {
                int offset;

                offset = progressBar - 7;
                if (offset < 0) {
                        offset = 0;
                }
                if ((((counters[14] + counters[15]) == counters[13])) && (progressBar < 128)) {
                        // Growth speeds up until the value passes 128: 0 becomes 1, 10 becomes 16,
                        // 16 becomes 25 and 25 becomes 40.
                        progressBar += ((progressBar * 20) / 100) * (20) / 7 + 1;
                }
                if (drawMap) {
                        drawCell(32 - offset, 43, counters[14], false);
                }
                int x;
                if (drawR) {
                        // The right cell stops at the centre, x 64. isUploading makes sound 7 play
                        // only the first time it gets there, and runResults set-up clears it.
                        if ((x = 96 - offset) < 64) {
                                x = 64;
                                if (!isUploading) {
                                        isUploading = true;
                                        playSound(7);
                                }
                        }
                        if (counters[14] >= counters[13]) {
                                drawCell(x, 43, counters[14] + counters[15], false);
                        } else {
                                // Until the new value is reached, the cell shows fill frame 3 +
                                // percent / 10, so 0..100 maps to frames 3..13. The label never
                                // shows below 0%.
                                int percent = 0;
                                percent = (counters[14] + counters[15]);
                                if (percent > 100) {
                                        percent = 100;
                                }
                                widgets[0].drawFrame(graphics, 0, x, 43, 0, 0, 0);
                                widgets[0].drawFrame(graphics, 3 + (percent / 10), x, 43, 0, 0, 0);
                                widgets[1].setPalette(0);
                                widgets[1].drawString(graphics,
                                                "" + ((percent > 0 ? percent : 0)) + "%", x, 41, 17);
                        }
                }
                // In phase 4 a marker blinks at the centre on every third tick, but only before
                // the slide starts.
                if (((currentPhase == 4)) && ((counters[10] % 3) == 0)) {
                        if (progressBar == 0) {
                                widgets[5].setPalette(0);
                                widgets[5].drawFrame(graphics, 2, 64, 43, 0, 0, 0);
                        }
                }
        }

        /**
         * Rank is (score + 1) / 5 - 1 with integer division, so scores 0..3 give -1, 4..8 give 0
         * and 9..13 give 1. Returns true when the new score counters[13] is in a higher rank than
         * the old counters[14], and that rank is at least 0.
         */
        static final boolean hasNextRank() {
                int i = (counters[14] + 1) / 5 - 1;
                int j = (counters[13] + 1) / 5 - 1;
                if ((i < j) && (j > -1)) {
                        return true;
                } else {
                        return false;
                }
        }

        /**
         * Takes the same action codes as runGame. Phases run 4 (bar fills), then 5 (rank text, on
         * a rank up or with cheatEnabled), then 0 (chart count-up), 1, 2 (choice list after an
         * unlock), 7, 9 and finally 10 (two-option prompt, then exit).
         */
        public static final void runResults(int action) {
                int i = 0;
                int j = 0;
                int k = 0;
                int m = 0;
                int n = 0;
                if (action == 0) {
                        rankOffset = 0;
                        isConnectionLost = true;
                        isUploading = false;
                        inMenu = true;
                        if (buttons == null) {
                                buttons = new Sprite[1];
                        }
                        backgroundColor2 = 12254207;
                        colorSecondary = 3187197;
                        // forceRedraw re-enters this screen without recording: every save write is
                        // skipped, and the screen opens at phase 10, where the flag is cleared.
                        if (!forceRedraw) {
                                writeByte(474, bestScore);
                                // current day number
                                writeInt(607, (int) ((System.currentTimeMillis()) / 1000 / 60 / 60) / 24);
                                loadSaveData(true);
                        }
                        counters = new int[41];
                        labels = new String[5];
                        counters[0] = 0;
                        counters[1] = 1;
                        // This screen starts at phase 4, not 0.
                        lastTouchY = 4;
                        chargeProgress = 0;
                        counters[10] = 0;
                        counters[2] = 0;
                        counters[3] = 0;
                        counters[4] = 0;
                        for (int i2 = 0; i2 < 5; i2++) {
                                if (counters[4] < gestureHistory[i2]) {
                                        counters[4] = gestureHistory[i2];
                                }
                        }
                        // counters[4] becomes the tallest bar value, at least 1500, and
                        // counters[9] the divisor that maps it to about 58 pixels. In the else
                        // branch 1500 maps to 60. Both branches keep counters[9] at 25 or more, so
                        // the chart divisions never divide by zero. For example, a maximum of 2900
                        // gives divisor 50 and a 58 pixel bar.
                        if (counters[4] > 1500) {
                                counters[9] = counters[4] / 58;
                        } else {
                                counters[4] = 1500;
                                counters[9] = 25;
                        }
                        labels[0] = readString(rawBytes, 56);
                        labels[1] = readString(rawBytes, 57);
                        labels[2] = readString(rawBytes, 58);
                        labels[3] = readString(rawBytes, 59);
                        labels[4] = readString(rawBytes, 60);

                        if (!forceRedraw) {
                                // history of up to 8 entries, 6 bytes each; when full, drop the oldest
                                if (saveData[385] < 8) {
                                        saveData[385] = (byte) (saveData[385] + 1);
                                } else {
                                        // When all 8 slots are used, the 42 bytes of slots 2..8
                                        // (343..384) move down onto slots 1..7 (337..378), so the
                                        // new record lands in slot 8 and the count at 385 stays 8.
                                        System.arraycopy(saveData, 343, saveData, 337, 42);
                                }
                                // Slot n (1..8) starts at 331 + n * 6, so slot 1 is 337..342 and
                                // slot 8 is 379..384, just below the count at 385. The five
                                // current values at 331..335 are copied in, and byte 5 stays 0
                                // until the average is written further down.
                                saveData[331 + saveData[385] * 6 + 0] = saveData[331];
                                saveData[331 + saveData[385] * 6 + 1] = saveData[332];
                                saveData[331 + saveData[385] * 6 + 2] = saveData[333];
                                saveData[331 + saveData[385] * 6 + 3] = saveData[334];
                                saveData[331 + saveData[385] * 6 + 4] = saveData[335];
                                saveData[331 + saveData[385] * 6 + 5] = 0;
                                loadSaveData(true);
                        }

                        counters[17] = 0;
                        counters[18] = 0;
                        for (int i2 = 0; i2 < 5; i2++) {
                                counters[18] += (int) (saveData[(331 + i2)]);
                                counters[17] += gestureHistory[i2];
                        }
                        i = readInt(475);
                        j = counters[17];
                        k = 0;
                        n = 0;
                        m = 0;
                        k = 0;
                        int p = counters[18] / 5;
                        if (saveData[385] > 1) {
                                // n, k and m are the averages from one, two and three sessions
                                // before the current slot. Each stays 0 when the history is too
                                // short to hold it.
                                n = saveData[331 + (saveData[385] - 1) * 6 + 5];
                        }
                        if (saveData[385] > 2) {
                                k = saveData[331 + (saveData[385] - 2) * 6 + 5];
                        }
                        if (saveData[385] > 3) {
                                m = saveData[331 + (saveData[385] - 3) * 6 + 5];
                        }
                        resetReadIndex();
                        // Compares this session's total with the total stored at 475 by the
                        // previous session. When the total fell, a rise of the average over the
                        // last session still gets its own message.
                        if (j == i) {
                                appendLine(readString(rawBytes, 497));
                        } else if (j > i) {
                                appendLine(readString(rawBytes, 498));
                        } else if (p > n) {
                                appendLine(readString(rawBytes, 499));
                        }
                        // The longest run of falling averages wins: p < n < k < m means three
                        // drops in a row. Only one of these three messages is ever appended.
                        if (p < n && n < k && k < m) {
                                appendLine(readString(rawBytes, 500));
                        } else if (p < n && n < k) {
                                appendLine(readString(rawBytes, 501));
                        } else if (p < n) {
                                appendLine(readString(rawBytes, 502));
                        }
                        minIndex = 6;
                        maxIndex = 6;
                        maxReconnects = 2147483647;
                        connectionId = 0;
                        // Strict comparisons keep the first index on ties. maxIndex stays 6 when
                        // no value is above 0, but then connectionId is 0 and string 503 +
                        // maxIndex is not read.
                        for (int i2 = 0; i2 < 5; i2++) {
                                if (gestureHistory[i2] < maxReconnects) {
                                        minIndex = i2;
                                        maxReconnects = gestureHistory[i2];
                                }
                                if (gestureHistory[i2] > connectionId) {
                                        maxIndex = i2;
                                        connectionId = gestureHistory[i2];
                                }
                        }
                        // A strongest entry above 800 picks one of strings 503..507, and a weakest
                        // entry below 600 picks one of 508..512; the two are joined by "|". When
                        // neither applies, an empty line is still appended.
                        String temp = "";
                        if (connectionId > 800) {
                                temp = readString(rawBytes, 503 + maxIndex);
                        }
                        if (maxReconnects < 600) {
                                temp += "|" + readString(rawBytes, 508 + minIndex);
                        }
                        appendLine(temp);
                        if (!forceRedraw) {
                                writeInt(475, counters[17]);
                                counters[16] = 0;
                                // The average of five signed bytes always lies in -128..127, so
                                // the byte cast keeps it exact. For example, values 10, 20, 30, 40
                                // and 50 store 30.
                                saveData[331 + saveData[385] * 6 + 5] = (byte)
                                        (counters[18] / 5);
                                counters[10] = 0;
                                loadSaveData(true);
                        }
                        // counters[13] is the new average and counters[14] the previous one, or 0
                        // when there is no earlier slot. Phase 4 moves counters[15] from 0 to
                        // their difference, so the bar runs from the old value to the new one.
                        // This also runs on the forceRedraw path, where it reads the values
                        // already stored.
                        counters[14] = counters[13] = (int) (saveData[331 + saveData[385] * 6 + 5]);
                        if (saveData[385] > 1) {
                                counters[14] = (int) (saveData[331 + (saveData[385] - 1) * 6 + 5]);
                        } else {
                                counters[14] = 0;
                        }
                        completedCount = 0;
                        progressBar = 0;
                        if (forceRedraw) {
                                lastTouchY = 10;
                                forceRedraw = false;
                                setPendingPosition(-5, -3);
                        }
                }
                if (action == 1) {
                        currentPhase = lastTouchY;
                        switch (currentPhase) {
                                case 0:
                                        if (counters[0] == 0) {
                                                playSound(8);
                                        }

                                        counters[0] += counters[1];
                                        counters[1]++;
                                        // counters[16] climbs toward the total in steps that grow
                                        // with counters[1]. Any of the three conditions snaps both
                                        // the total and the bar height to their end values.
                                        counters[16] += (counters[17] * (counters[1])) / counters[4];
                                        if ((counters[16] >= counters[17]) || (counters[0] >= counters[4]) || (((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))))) {
                                                counters[16] = counters[17];
                                                counters[0] = counters[4];
                                                lastTouchY = 1;
                                                playSound(6);
                                                // Clearing the keys here keeps the same press from
                                                // also passing the next phase's key check.
                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        }
                                        break;
                                case 1:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                blinkFrame = 0;
                                                if (collectAvailableChoices()) {
                                                        lastTouchY = 2;
                                                } else {
                                                        lastTouchY = 7;
                                                }


                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        }
                                        break;
                                case 2:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                lastTouchY = 7;

                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        }
                                        break;
                                case 3:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                lastTouchY = 7;
                                                chargeProgress = 0;
                                                counters[10] = 0;

                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        } else {
                                                counters[10]++;
                                        }
                                        break;
                                case 4:
                                        // A press is only taken once the bar has filled.
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0)) && ((counters[14] + counters[15]) == counters[13])) {
                                                if (hasNextRank() || cheatEnabled) {
                                                        lastTouchY = 5;
                                                } else {
                                                        lastTouchY = 0;
                                                }
                                                setTitle("", readString(rawBytes, pickMessageId(counters[14], counters[13])));

                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        } else if (((counters[14] + counters[15]) == counters[13]) && (counters[10] == 50)) {
                                                counters[15] = (counters[13] - counters[14]);
                                                counters[10] = -1;
                                        } else if ((counters[14] + counters[15]) != counters[13]) {
                                                // fill the bar over 3000 ms
                                                counters[15] = (((counters[13] - counters[14]) * (chargeProgress)) / 3000);
                                                chargeProgress += (int) frameDelta;
                                                if (chargeProgress > 3000) {
                                                        chargeProgress = 3000;
                                                }
                                                if (((counters[14]) + counters[15]) == counters[13]) {
                                                        counters[10] = 0;
                                                }

                                        }
                                        counters[10]++;
                                        break;
                                case 5:
                                        if (completedCount >= 2) {
                                                easeTowardTargets();
                                        }
                                        // With cheatEnabled, the two key groups step rankOffset
                                        // down or up, keeping the shown rank within 0..19. Other
                                        // keys count toward the three presses that end this phase.
                                        if (cheatEnabled && ((((pressedKeys & 32784) != 0) || ((pressedKeys & 65600) != 0)))) {
                                                if ((pressedKeys & 32784) != 0) {
                                                        if (rankIndex > 0) {
                                                                rankOffset--;
                                                        }
                                                } else if (((pressedKeys & 65600) != 0)) {
                                                        if (rankIndex < 19) {
                                                                rankOffset++;
                                                        }
                                                }

                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        } else if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                // The first press shows the rank text, the second
                                                // the menu, and the third leaves for phase 0.
                                                completedCount++;
                                                if (completedCount == 3) {
                                                        lastTouchY = 0;
                                                }

                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        }
                                        break;
                                case 7:
                                        setBounds(2, 84);
                                        readNextLine();
                                        lastTouchY = 9;
                                        break;
                                case 9:
                                        easeTowardTargets();
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                if (readNextLine()) {
                                                        resetState();
                                                        setBounds(96, 117);
                                                        setStart(20, 149);
                                                        setCurrent2(20, 118);
                                                        pushStep(0, 1);
                                                        pushStep(3, 1);
                                                        pushStep(0, 0);
                                                        startSequence();
                                                        setMenuVisible(true);
                                                        lastTouchY = 10;
                                                        setPendingPosition(-5, -3);
                                                }
                                                heldKeys = pressedKeys = 0;

                                                buttonHeight = buttonWidth = inputRight = inputLeft = 0;
                                        }
                                        break;
                                case 10:
                                        easeTowardTargets();
                                        setPendingPosition(-5, -3);
                                        // bannerX is the selected option, 0 or 1; a sound plays
                                        // only when the selection changes.
                                        if (((pressedKeys & 16388) != 0) && (bannerX == 1)) {
                                                bannerX = 0;
                                                playSound(1);
                                        }
                                        if (((pressedKeys & 131328) != 0) && (bannerX == 0)) {
                                                bannerX = 1;
                                                playSound(1);
                                        }
                                        // Confirms by key or, in actionMode 2, by a pointer tap.
                                        // Option 0 queues keys 8 and 14, and option 1 queues key
                                        // 6.
                                        if (((pressedKeys & 262176) != 0) || ((hasActionKey() && (actionMode == 2)))) {
                                                if (bannerX == 0) {
                                                        queueKey(8, false);
                                                        queueKey(14, false);
                                                } else {
                                                        queueKey(6, true);
                                                }
                                                hasQueuedKey();
                                                playSound(3);
                                        }
                                        break;
                        }

                }
                if (action == 2) {
                        Graphics g = graphics;

                        String temp = currentPhase < 4 ? readString(rawBytes, 76) : readString(rawBytes, 78);
                        if (currentPhase == 5) {
                                showWelcome = false;
                                pointerX = -1;
                                pointerY = -1;
                                temp = (readString(rawBytes, 320));
                                // blink the prompt before the first press
                                if ((completedCount == 0) && ((animTick3 % 7) < 3)) {
                                        // Hidden for 3 of every 7 values of animTick3.
                                        temp = "";
                                }
                        }
                        drawMessage(g, temp);
                        if ((currentPhase == 5) && isConnectionLost) {
                                isConnectionLost = false;
                        }

                        // Uses the same rank formula as hasNextRank, plus rankOffset for browsing.
                        // Anything outside 0..19, the range of strings 299..318, falls back to 0.
                        rankIndexBase = (counters[14] + 1) / 5 - 1;
                        rankIndex = (counters[13] + 1) / 5 - 1 + rankOffset;

                        if ((rankIndex < 0) || (rankIndex > 19)) {
                                rankIndex = 0;
                        }
                        // && binds tighter than ||, so cheatEnabled alone makes this true.
                        canContinue = (rankIndexBase < rankIndex) && (rankIndex > -1) || cheatEnabled;

                        if ((currentPhase == 5) && canContinue) {
                                drawScoreBar(true, true);
                                if (completedCount > 0) {
                                        widgets[1].setPalette(0);
                                        // The box is five lines high, each 7 pixels plus the line
                                        // spacing.
                                        widgets[1].drawTextBox(g, readString(rawBytes, 299 + rankIndex), 64, 78, 121, 5 * (7 + widgets[1].spacing), 0, true, 1);
                                }

                                if (completedCount >= 2) {
                                        setMenuVisible(true);
                                        drawMenu(g, difficulty, 36);
                                }
                                widgets[1].setPalette((0));
                                drawFlashing(widgets[1], 64, 125, 33);
                        }
                        if (currentPhase <= 1) {

                                // 1500 / counters[9] is the pixel height of the 1500 mark, for
                                // example 60 with the default divisor 25.
                                drawChart(11, 101, 105, 1500 / counters[9], false, true, 0, 5, 10, 20, false, -1, 1, "", "");
                                for (int i2 = 0; i2 < 5; i2++) {
                                        // Each bar is capped at the animated counters[0], so all
                                        // bars rise together and each stops at its own value.
                                        counters[5] = (counters[0] > gestureHistory[i2] ? gestureHistory[i2] : counters[0]);
                                        g.setColor(accentColors[(i2 << 1)]);
                                        counters[8] = counters[5] / counters[9];
                                        // Bars are 20 pixels wide and 22 apart from x 13 (13, 35,
                                        // ..., 101), with their bottoms at y 102.
                                        counters[6] = (13 + (22 * i2));
                                        counters[7] = (101 + 1) - counters[8];
                                        g.fillRect(counters[6], counters[7], 20, counters[8]);
                                        g.setColor(0);
                                        g.drawRect(counters[6], counters[7], 20, counters[8]);
                                        sprites[0].drawFrame(g, (9 + i2), counters[6] + 10 - 10, 105, 0, 0, 0);
                                }

                                drawFlashing(widgets[1], 64, 125, 33);
                                widgets[1].setPalette(0);
                                widgets[1].drawString(g, readString(rawBytes, 26), 64, 18, 17);
                                widgets[1].setPalette(1);
                                widgets[1].drawNumber(g, counters[16], 64, 27, 17);
                        } else if ((currentPhase >= 3) && (currentPhase <= 4) || ((currentPhase == 5) && (rankIndex < 0))) {
                                widgets[1].setPalette(0);
                                // Resets the clip to the full 128 by 128 screen before the bar is
                                // drawn.
                                g.setClip(0, 0, 128, 128);
                                g.clipRect(0, 0, 128, 128);
                                drawScoreBar(((currentPhase >= 3) && (currentPhase < 5)), currentPhase == 4);
                                if ((currentPhase != 10) && ((counters[14] + counters[15]) == counters[13])) {
                                        widgets[1].setPalette(0);
                                        drawFlashing(widgets[1], 64, 125, 33);
                                }
                        } else if (currentPhase == 2) {
                                drawMessage(g, "");
                                drawChoiceList();

                                easeTowardTargets();
                                drawMenu(g, difficulty, 36);
                                widgets[1].setPalette(2);
                                drawFlashing(widgets[1], 64, 121, 17);
                        }
                        if (currentPhase == 9) {
                                setMenuVisible(true);
                                drawMenu(g, difficulty, 5);
                                widgets[1].setPalette(0);
                                drawFlashing(widgets[1], 64, 125, 33);
                        } else if (currentPhase == 8) {
                                drawMessage(g, readString(rawBytes, 28));
                                paint2(false);
                        } else if (currentPhase == 10) {
                                // Clamped to 0 or 1 before it picks the title and the highlighted
                                // box.
                                if ((bannerX > 1) || (bannerX < 0)) {
                                        bannerX = 0;
                                }
                                hasSavedGame = true;
                                if (bannerX == 0) {
                                        setTitle("", (readString(rawBytes, 560)));
                                } else {
                                        setTitle("", (readString(rawBytes, 561)));
                                }
                                hasSavedGame = false;

                                drawMenu(g, difficulty, 41);
                                int optionY = 32;
                                widgets[1].setPalette(0);
                                // Two options, 17 pixels apart from y 32; only the selected one
                                // gets the highlighted box.
                                for (int i2 = 0; i2 < 2; i2++) {
                                        if (bannerX == i2) {
                                                drawBarSmall(64, optionY, 0, true);
                                        } else {
                                                drawBarSmall(64, optionY, 5, false);
                                        }
                                        widgets[1].drawString(g, (readString(rawBytes, 321 + i2)), 64, optionY + 2, 17);
                                        optionY += 17;
                                }
                                drawSelectionArrows();
                        }
                }

                if (action == 3) {
                        inMenu = false;
                        dragStartX = -1;
                        difficulty = -1;
                        selectedSub = -1;
                        dragDeltaY = -1;
                        setMenuVisible(false);
                }
        }

}
