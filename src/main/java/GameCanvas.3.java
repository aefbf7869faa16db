import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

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

    public static int[] intTable;

    public static int[] counters;

    public static long[] timestamps;

    public static Object[] objectCache;

    public static int fontHeight;

    public static int chargeProgress;

    public static boolean soundOn;

    public static int chargeLimit;

    public static int columnCount;

    public static int cursorColumn;

    public static int prevCursorColumn;

    public static int allowedMask;

    static boolean cheatEnabled;

    public static int keyDownBits;

    public static byte keyMapA;

    public static byte keyMapB;

    public static byte highBound;

    public static byte currentPercent;

    public static int baseMinValue;

    public static int maxValue;

    public static int baseMinA;

    public static int maxA;

    public static int fadeStep;

    public static int fadeTarget;

    public static int bannerY;

    public static int bannerHeight;

    public static int moveDirection;

    public static int animTick;

    public static int animFrame;

    public static int[] tierGains;

    public static int bestScore;

    public static int hour12;

    public static int amPm;

    public static int inputDigits;

    public static int keyHeld;

    public static int connectRetries;

    public static int actionMode;

    public static byte[] saveData;

    public static int cachedGradStart;

    public static int cachedGradEnd;

    public static int hudX;

    public static int elapsedTime;

    public static int cursorRow;

    public static int countA;

    public static int blinkFrame;

    public static boolean inSubMenu;

    public static final byte[] daysInMonth;

    static boolean flagReady;

    static int startX;

    static int startY;

    static int currentX;

    static int currentY;

    static boolean active;

    static String buildTag;

    static String buildDate;

    static int bgX;

    static int bgY;

    static int bgWidth;

    static int bgHeight;

    static int bgAlpha;

    static Sprite cursorSprite;

    static int cursorState;

    static Sprite focusSprite;

    static int focusState;

    static String[] helpLines;

    static int helpPage;

    static int helpPageCount;

    static boolean pendingWait;

    static boolean pendingFlag;

    static int tipIndex;

    static int selected;

    static int bonusCount;

    static String dateLabel;

    static String errorText;

    static int coinBank;

    static int bestScore2;

    static int bestTime;

    static int coinCount;

    static int gemCount;

    static int bankTotal;

    static int heartCount;

    static int lastPrize;

    static int bonusIndex;

    static int bonusFlagA;

    static int bonusFlagB;

    static int[] achievementTotals;

    static int[] achievementDone;

    static int frameIndex;

    static int animTick2;

    static int animLeft;

    public static Graphics graphics;

    public static long frameDelta;

    public static int animFrame2;

    public static int[] keyQueue;

    public static int nextScene;

    public static int pressedKeys;

    public static int heldKeys;

    public static int currentPhase;

    public static int lastTouchY;

    public static int dragStartX;

    public static int difficulty;

    public static int selectedSub;

    public static int dragDeltaY;

    public static boolean demoMode;

    public static int[] gestureHistory;

    public static int soundPlayId;

    public static int loseCount;

    public static int ambientChannel;

    public static int difficultyLevel;

    static boolean inMenu;


    public static final void setPrimaryFont(Sprite sprite, int state) {
        cursorSprite = sprite;
        cursorState = state;
    }

    public static final void setBounds(int low, int high) {
        bgHeight = low;
        bgAlpha = high;
        bgWidth = bgAlpha - bgHeight;
    }

    public static final String getSecondaryText() { return buildDate; }

    /**
     * Each call halves the remaining offset and places the current position that far from the
     * camera, so it closes in over a few frames: bgX 16 gives currentX-8, then -4, -2, -1, 0.
     * Offsets are kept as magnitudes; the side comes from the comparison.
     */
    public static final void easeTowardTargets() {
        if (startX < currentX) {
            bgX = bgX >> 1;
            startX = currentX - bgX;
        } else if (startX > currentX) {
            bgX = bgX >> 1;
            startX = currentX + bgX;
        }
        if (startY < currentY) {
            bgY = bgY >> 1;
            startY = currentY - bgY;
        } else if (startY > currentY) {
            bgY = bgY >> 1;
            startY = currentY + bgY;
        }
    }

    public static final void drawMenu(Graphics graphics, int style, int x) {
        // Styles below 0, and styles 5 and 6, fall back to style 0. inMenu forces style 0
        // regardless.
        if (style < 0 || style == 5 || style == 6) {
            style = 0;
        }
        if (!active) {
            return;
        }
        int top = bgHeight;
        int bottom = bgAlpha;
        int offset = 0;
        // the box opens up over several frames, halving the remaining gap each time
        if (bgWidth > 1) {
            // The box opens from the middle. With low 10 and high 90, the span 80 gives edges
            // 90/10, then 50/50, 30/70, 20/80, 15/85 and 12/88; once the span reaches 1, the full
            // 10..90 is drawn.
            top = bgHeight + bgWidth;
            bottom = bgAlpha - bgWidth;
            bgWidth = bgWidth >> 1;
        }
        if (inMenu) {
            drawPanelBackground(0, top, bottom);
        } else {
            drawPanelBackground(style, top, bottom);
        }
        top += 3;
        cursorSprite.setPalette(cursorState);
        if (buildTag != "") {
            cursorSprite.drawTextBox(GameCanvas.graphics, buildTag, x, top, 121 - x, bottom - top - ((cursorSprite.metrics[0] & 0xFF) + cursorSprite.spacing), 0, true, 20);
        }
        focusSprite.setPalette(focusState);
        int nameGap = (buildTag == "") ? 0 : ((focusSprite.metrics[0] & 0xFF) + focusSprite.spacing + Sprite.lineCount * ((cursorSprite.metrics[0] & 0xFF) + cursorSprite.spacing) - 1);
        Sprite.textScrolling = false;
        // A positive result from drawTextBox advances blinkFrame, which is passed back into the
        // same call next frame; any other result restarts it at 0.
        if (focusSprite.drawTextBox(GameCanvas.graphics, buildDate, x, top + nameGap, 128 - x, bottom - top - ((focusSprite.metrics[0] & 0xFF) + focusSprite.spacing >> 1) - nameGap, blinkFrame, true, 20) > 0) {
            blinkFrame++;
        } else {
            blinkFrame = 0;
        }
        drawSequence(graphics, startX, startY);
    }

    static final void setMenuVisible(boolean visible) { active = visible; }

    public static final void resetReadIndex() {
        helpPageCount = 0;
        helpPage = 0;
    }

    /**
     * helpPage is both the count of stored lines and the next free slot.
     */
    public static final void appendLine(String line) {
        helpLines[helpPage] = line;
        helpPage++;
    }

    /**
     * Returns true once every appended line has been shown. Otherwise it shows the next line as
     * the title text and returns false. Lines are kept until resetReadIndex.
     */
    public static final boolean readNextLine() {
        if (helpPageCount >= helpPage) {
            return true;
        }
        setTitle("", helpLines[helpPageCount++]);
        return false;
    }

    /**
     * Arguments land by position: the third becomes the starting cursorColumn and the fourth the
     * allowedMask bit set. Also cancels any pending confirm countdown.
     */
    public static final void setCursorLimits(int mode, int columns, int allowed, int start) {
        chargeLimit = mode;
        columnCount = columns;
        cursorColumn = allowed;
        allowedMask = start;
        pendingWait = false;
        pendingFlag = false;
        tipIndex = 8;
        cachedGradEnd = cachedGradStart = -1;
    }

    /**
     * Two modes. While pendingWait is set, a confirm countdown runs from tipIndex 8: pendingFlag
     * stays true while tipIndex is above 4, the eighth call returns true, and the call after that
     * clears the wait. Otherwise direction keys move cursorColumn within 0..columnCount-1.
     */
    public static final boolean updateCursor() {
        if (pendingWait) {
            pendingFlag = (tipIndex > 4);
            if (tipIndex == 0) {
                pendingWait = false;
                pendingFlag = false;
                tipIndex = 8;
            }
            if (--tipIndex == 0) {
                return true;
            }
        } else if ((pressedKeys | heldKeys) != 0) {
            int savedColumn = cursorColumn;
            boolean moved = false;
            // each mask combines the key bits that move the cursor in one direction
            if ((pressedKeys & 0x4004) != 0) {
                blinkFrame = 0;
                moved = true;
                // With chargeLimit 0, columns whose bit is clear in allowedMask are skipped. If no
                // allowed column remains on that side, the cursor stays put and no move is
                // counted.
                if (chargeLimit == 0) {
                    while (--cursorColumn >= 0) {
                        if ((1 << cursorColumn & allowedMask) != 0) {
                            break;
                        }
                    }
                    if (cursorColumn < 0) {
                        cursorColumn = savedColumn;
                        moved = false;
                    }
                } else {
                    cursorColumn--;
                }
                // With bit 0x2, a horizontal step covers two columns. The one exception is a left
                // step from the last column back to the column it just came from, which stays a
                // single step.
                if ((chargeLimit & 0x2) != 0 && (savedColumn != columnCount - 1 || prevCursorColumn != cursorColumn)) {
                    cursorColumn--;
                }
            } else if ((pressedKeys & 0x20100) != 0) {
                blinkFrame = 0;
                moved = true;
                if (chargeLimit == 0) {
                    while (++cursorColumn < columnCount) {
                        if ((1 << cursorColumn & allowedMask) != 0) {
                            break;
                        }
                    }
                    if (cursorColumn >= columnCount) {
                        cursorColumn = savedColumn;
                        moved = false;
                    }
                } else {
                    cursorColumn++;
                }
                if ((chargeLimit & 0x2) != 0) {
                    cursorColumn++;
                }
            } else if ((pressedKeys & 0x8010) != 0) {
                blinkFrame = 0;
                moved = true;
                // Under bit 0x2, columns pair up as even/odd. From an even column this key moves
                // to the odd one only when bit 0x1 is set.
                if ((chargeLimit & 0x2) != 0 && (cursorColumn & 0x1) == 0) {
                    if ((chargeLimit & 0x1) != 0) {
                        cursorColumn++;
                    } else {
                        moved = false;
                    }
                } else if (chargeLimit == 0) {
                    while (--cursorColumn >= 0) {
                        if ((1 << cursorColumn & allowedMask) != 0) {
                            break;
                        }
                    }
                    if (cursorColumn < 0) {
                        cursorColumn = savedColumn;
                        moved = false;
                    }
                } else {
                    cursorColumn--;
                }
            } else if ((pressedKeys & 0x10040) != 0) {
                blinkFrame = 0;
                moved = true;
                // Under bit 0x2, this key steps from an even column to the next odd one, except
                // from column 4. From an odd column it steps back only when bit 0x1 is set.
                if ((chargeLimit & 0x2) != 0) {
                    if ((cursorColumn & 0x1) != 0) {
                        if ((chargeLimit & 0x1) != 0) {
                            cursorColumn--;
                        } else {
                            moved = false;
                        }
                    } else if (cursorColumn == 4) {
                        moved = false;
                    } else {
                        cursorColumn++;
                    }
                } else if (chargeLimit == 0) {
                    while (++cursorColumn < columnCount) {
                        if ((1 << cursorColumn & allowedMask) != 0) {
                            break;
                        }
                    }
                    if (cursorColumn >= columnCount) {
                        cursorColumn = savedColumn;
                        moved = false;
                    }
                } else {
                    cursorColumn++;
                }
            } else if ((pressedKeys & 0x40020) != 0 || actionMode == 2) {
                pendingWait = true;
                return false;
            }
            // An overshoot wraps to the other end when bit 0x1 is set, and that counts as a move.
            // Otherwise it clamps, and clamping from exactly 6 or -2 is not counted as a move.
            if (cursorColumn >= columnCount) {
                if ((chargeLimit & 0x1) != 0) {
                    cursorColumn = 0;
                    moved = true;
                } else {
                    if (cursorColumn == 6) {
                        moved = false;
                    }
                    cursorColumn = columnCount - 1;
                }
            } else if (cursorColumn < 0) {
                if ((chargeLimit & 0x1) != 0) {
                    cursorColumn = columnCount - 1;
                    moved = true;
                } else {
                    if (cursorColumn == -2) {
                        moved = false;
                    }
                    cursorColumn = 0;
                }
            }
            // inSubMenu reads false during playSound(11) and is restored right after.
            if (inSubMenu) {
                inSubMenu = false;
                if (moved) {
                    playSound(11);
                }
                inSubMenu = true;
            } else if (moved) {
                playSound(1);
            }
            // prevCursorColumn keeps the column before the last real change. The two-column left
            // step above reads it.
            if (savedColumn != cursorColumn) {
                prevCursorColumn = savedColumn;
            }
        }
        return false;
    }

    public static final String buildDateLabel() {
        String text;
        int index = 0;
        // amPm and hour12 come from Calendar.AM_PM and Calendar.HOUR (0-11). Morning before 6 and
        // evening from 11 share string 294.
        if (amPm == 0) {
            String prefix = readString(rawBytes, (hour12 < 6) ? 294 : 292);
            text = prefix + readString(7);
        } else {
            String prefix = readString(rawBytes, (hour12 > 10) ? 294 : 293);
            text = prefix + readString(7);
        }
        return text;
    }

    public static final void resetLevel() {
        bestTime = 0;
        gemCount = 0;
        heartCount = 0;
        loadStats();
        chargeProgress = 0;
        soundOn = true;
        // per-row parameter block in the level table
        baseMinValue = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 8];
        maxValue = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 9];
        baseMinA = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 10];
        maxA = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 11];
        animTick = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 6];
        animFrame = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 7];
        tierGains[0] = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 3];
        tierGains[1] = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 4];
        tierGains[2] = intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 5];
        // Interpolates between the row's limits by percent: min 100 and max 300 at 50 percent
        // gives 200.
        fadeStep = baseMinValue + currentPercent * (maxValue - baseMinValue) / 100;
        fadeTarget = baseMinA + currentPercent * (maxA - baseMinA) / 100;
        keyDownBits = 0;
        bannerY = -1;
        bannerHeight = 0;
        soundPlayId = 0;
        loseCount = 0;
        ambientChannel = 0;
        // Without dragStartX, the range runs from the stored percent minus 10 to plus 20.
        // Otherwise dragDeltaY picks a third: 0 gives 0..32, 1 gives 33..65, 2 gives 66..99.
        if (dragStartX == 0) {
            keyMapA = 0;
            if (saveData[385] > 0) {
                keyMapA = (byte)(saveData[331 + saveData[385] * 6 + difficulty] - 0);
            }
            keyMapB = (byte)(keyMapA - 10);
            highBound = (byte)(keyMapA + 20);
        } else {
            keyMapA = (byte)(dragDeltaY * 100 / 3);
            keyMapB = keyMapA;
            highBound = (byte)((dragDeltaY + 1) * 100 / 3 - 1);
        }
        if (keyMapA < 0) {
            keyMapA = 0;
        }
        if (keyMapA > 99) {
            keyMapA = 99;
        }
        if (keyMapB < 0) {
            keyMapB = 0;
        }
        if (highBound >= 100) {
            highBound = 99;
        }
        currentPercent = keyMapA;
        difficultyLevel = 5;
        hudX = 3999;
        elapsedTime = 0;
        cursorRow = 0;
        nextScene = 4;
        difficulty = keyToRowIndex(keyQueue[animFrame2]);
        selected = 3;
        countA = 0;
    }

    /**
     * The first clamp keeps the value within byte range before the cast. The result then lies
     * within keyMapB..highBound.
     */
    public static final void setPercent(int value) {
        if (value > 100) {
            value = 100;
        }
        if (value < -127) {
            value = -127;
        }
        if ((currentPercent = (byte)value) < keyMapB) {
            currentPercent = keyMapB;
        } else if (currentPercent > highBound) {
            currentPercent = highBound;
        }
    }

    public static final void spin(boolean win) { applySpin(win, true); }

    /**
     * bannerY is a timer advanced by tickTimers while non-negative and reset to -1 at the end. Its
     * value is added to heartCount even when it is -1.
     */
    public static final void applySpin(boolean win, boolean flag) {
        bestTime++;
        heartCount += bannerY;
        int mult = 0;
        int delta = 0;
        flagReady = true;
        if (win) {
            gemCount++;
            if (dragStartX == 0) {
                // Tiers here split after 33 and 66; the tierGains path below divides by 34,
                // splitting after 33 and 67.
                if (currentPercent <= 33) {
                    delta += intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 0];
                } else if (currentPercent <= 66) {
                    delta += intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 1];
                } else {
                    delta += intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 2];
                }
            } else {
                delta += tierGains[currentPercent / 34];
            }
            int sound = -1;
            // Below fadeStep the gain is scaled by intTable[3] percent, and above fadeTarget by
            // intTable[4]. Inside the window, the gain and the ambient multiplier are unscaled.
            if (bannerY < fadeStep) {
                moveDirection = 1;
                delta = intTable[3] * delta / 100;
                mult = intTable[9];
                sound = 6;
            } else if (bannerY > fadeTarget) {
                moveDirection = -1;
                delta = intTable[4] * delta / 100;
                mult = intTable[10];
            } else {
                moveDirection = 0;
                mult = 100;
                sound = 6;
            }
            bannerHeight++;
            // streak bonus
            if (bannerHeight >= 5) {
                // bannerHeight counts consecutive wins and is zeroed by a loss. Streaks of 5-9,
                // 10-14 and 15+ wins use intTable[5], [6] and [7] as percentages.
                if (bannerHeight < 10) {
                    delta = intTable[5] * delta / 100;
                } else if (bannerHeight < 15) {
                    delta = intTable[6] * delta / 100;
                } else {
                    delta = intTable[7] * delta / 100;
                }
            }
            int remaining;
            // chargeProgress is held in thousandths, so remaining is in whole units. Sounds play
            // only while more than 15 remain, and every fifth streak win forces sound 6.
            if ((remaining = fontHeight - chargeProgress / 1000) > 15 && bannerHeight % 5 == 0) {
                sound = 6;
            }
            if (sound >= 0 && remaining > 15) {
                playSound(sound);
            }
            soundPlayId++;
            if (difficulty == 0 && selectedSub == 1) {
                // The gain interpolates animTick..animFrame by percent, then scales by mult
                // percent: 10..30 at 50 percent is 20, and times 150 is 30. The shift quadruples
                // it.
                ambientChannel += (animTick + (animFrame - animTick) * currentPercent / 100) * mult / 100 << 2;
            } else {
                ambientChannel += (animTick + (animFrame - animTick) * currentPercent / 100) * mult / 100;
            }
        } else {
            if (dragStartX == 0) {
                if (currentPercent <= 33) {
                    delta += 0 - intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 0];
                } else if (currentPercent <= 66) {
                    delta += 0 - intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 1];
                } else {
                    delta += 0 - intTable[3 + intTable[1] + intTable[2] * (keyQueue[animFrame2] - 15) + 2];
                }
            } else {
                delta += 0 - tierGains[currentPercent / 34];
            }
            loseCount++;
            bannerHeight = 0;
            // A loss subtracts the unscaled gain and never takes ambientChannel below 0.
            ambientChannel -= animTick + (animFrame - animTick) * currentPercent / 100;
            if (ambientChannel < 0) {
                ambientChannel = 0;
            }
            playSound(5);
        }
        keyDownBits += delta;
        if (win) {
            // demoMode raises percent by 10 without setPercent's limits.
            if (demoMode) {
                selected--;
                bonusCount++;
                currentPercent = (byte)(currentPercent + 10);
            } else if (currentPercent < 99) {
                setPercent(currentPercent + 1);
            }
        } else if (demoMode) {
            selected--;
        } else if (currentPercent > 0) {
            setPercent(currentPercent - 1);
        }
        fadeStep = baseMinValue + currentPercent * (maxValue - baseMinValue) / 100;
        fadeTarget = baseMinA + currentPercent * (maxA - baseMinA) / 100;
        bannerY = -1;
        // Tier 0 covers 1000 and up, down to tier 5 below 200, in steps of 200. resetLevel's 5
        // matches an ambientChannel of 0.
        difficultyLevel = getTierForValue(ambientChannel);
    }

    public static final int getTierForValue(int value) {
        return (value >= 1000) ? 0 : ((value >= 800) ? 1 : ((value >= 600) ? 2 : ((value >= 400) ? 3 : ((value >= 200) ? 4 : 5))));
    }

    public static final void tickTimers() {
        if (bannerY >= 0) {
            bannerY = (int)(bannerY + frameDelta);
        }
        // Holding bit 0x1 during a bonus sets chargeProgress to 90000, which is 90 whole units.
        if (cheatEnabled && (heldKeys & 0x1) != 0) {
            chargeProgress = 90000;
        }
        // hasActionKey runs first and sets actionMode as a side effect, so the compare sees this
        // frame's key.
        if (currentPhase > 0 && hasActionKey() && actionMode == 2) {
            queueKeyFront(40);
        }
    }

    public static final void drawBalance() {
        if (!demoMode) {
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            int pad = 0;
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            widgets[1].setPalette(0);
            // Percent 0..99 displays as 1..100.
            widgets[1].drawString(graphics, new StringBuffer().append("").append(currentPercent + 1).toString(), 126, 4, 8);
            widgets[1].measureText(new StringBuffer().append("").append(currentPercent + 1).toString());
            int lineHeight = Sprite.textWidth;
            widgets[1].setPalette(0);
            widgets[1].drawFrame(graphics, 162, 128 - lineHeight - 2, 4, 0, 0, 0);
        }
        if (!inSubMenu) {
            drawSelectionArrows();
        }
    }

    public static final void settleRound() {
        if (dragStartX == 0) {
            // The shift is (ambientChannel - 200) * 0.75, doubled if negative, then rounded to
            // hundredths. For example, 1000 gives 600 and +6; 0 gives -300, and (-250)/100 is -2
            // because integer division truncates toward zero.
            int adjust = (ambientChannel - 200) * 75 / 100;
            if (adjust < 0) {
                adjust *= 2;
            }
            adjust = (adjust + 50) / 100;
            int newPercent = keyMapA + adjust;
            if (newPercent > 100) {
                newPercent = 100;
            }
            if (newPercent < 0) {
                newPercent = 0;
            }
            saveData[331 + difficulty] = (byte)newPercent;
            gestureHistory[difficulty] = ambientChannel;
            if (!demoMode) {
                coinBank += 60;
            }
        } else if (!demoMode) {
            coinBank += 90;
            achievementTotals[difficulty * 2 + selectedSub]++;
            achievementDone[difficulty]++;
            // Tracks the highest count and its index; a tie keeps the earlier one.
            if (achievementDone[difficulty] > bonusFlagB) {
                bonusFlagB = achievementDone[difficulty];
                lastPrize = difficulty;
            }
            if (achievementTotals[difficulty * 2 + selectedSub] > bonusFlagA) {
                bonusFlagA = achievementTotals[difficulty * 2 + selectedSub];
                bonusIndex = difficulty * 2 + selectedSub;
            }
        }
        if (!demoMode) {
            // A sum that turns negative is reset to 0.
            if ((bestScore2 += bestTime) < 0) {
                bestScore2 = 0;
            }
            if ((coinCount += gemCount) < 0) {
                coinCount = 0;
            }
            if ((bankTotal += heartCount) < 0) {
                bankTotal = 0;
            }
            saveStats();
        }
    }

    public static final void handleKeys(int lastY) {
        if (cheatEnabled) {
            if ((pressedKeys & 0x400) != 0) {
                ambientChannel += 1000;
                settleRound();
                lastTouchY = 1;
            }
            if ((pressedKeys & 0x800) != 0) {
                spin(true);
                lastTouchY = lastY;
            }
        }
    }

    public static final void readCalendar() {
        Calendar calendar;
        // Calendar fields: 5 is DAY_OF_MONTH, 10 is HOUR and 9 is AM_PM. The YEAR, MONTH,
        // HOUR_OF_DAY and MINUTE reads are discarded.
        bestScore = (calendar = Calendar.getInstance()).get(5);
        calendar.get(1);
        calendar.get(2);
        hour12 = calendar.get(10);
        calendar.get(11);
        calendar.get(12);
        amPm = calendar.get(9);
    }

    /**
     * Stored as whole seconds so the value fits the 4-byte int slot.
     */
    public static final void storeCurrentTime() { writeInt(440, (int)(System.currentTimeMillis() / 1000L)); }

    static final void loadStats() {
        if (readByte(474) == 0) {
            dateLabel = readString(rawBytes, 450);
        } else {
            // Hours are cast to int before dividing into days. The difference from the day count
            // stored at 607 prefixes the label.
            int elapsedDays = (int)(System.currentTimeMillis() / 1000L / 60L / 60L) / 24;
            int totalDays = readInt(607);
            dateLabel = elapsedDays - totalDays + " " + readString(rawBytes, 448);
        }
        int solved = 0;
        int mask = readInt(391);
        // Counts set bits among the low 10 of the mask; errorText shows how many of the 10 are
        // still clear.
        for (int bit = 0; bit < 10; bit++) {
            solved += mask >> bit & 1;
        }
        errorText = "" + (10 - solved);
        // Save layout: ints at 481-496, bytes at 497-498, achievementTotals from 499 and
        // achievementDone from 579 at 4 bytes each, then ints at 599, 603 and 607. So totals can
        // hold at most 20 entries and done at most 5 without overlapping.
        coinBank = readInt(481);
        bestScore2 = readInt(485);
        coinCount = readInt(489);
        bankTotal = readInt(493);
        lastPrize = readByte(497);
        bonusIndex = readByte(498);
        bonusFlagA = readInt(599);
        bonusFlagB = readInt(603);
        for (int slot = 0; slot < achievementTotals.length; slot++) {
            achievementTotals[slot] = readInt(499 + slot * 4);
        }
        for (int slot = 0; slot < achievementDone.length; slot++) {
            achievementDone[slot] = readInt(579 + slot * 4);
        }
    }

    /**
     * These offsets must match loadStats exactly.
     */
    static final void saveStats() {
        writeInt(481, coinBank);
        writeInt(485, bestScore2);
        writeInt(489, coinCount);
        writeInt(493, bankTotal);
        writeByte(497, lastPrize);
        writeByte(498, bonusIndex);
        writeInt(603, bonusFlagB);
        writeInt(599, bonusFlagA);
        for (int slot = 0; slot < achievementTotals.length; slot++) {
            writeInt(499 + slot * 4, achievementTotals[slot]);
        }
        for (int slot = 0; slot < achievementDone.length; slot++) {
            writeInt(579 + slot * 4, achievementDone[slot]);
        }
    }

    public static final void setInputValue(int value) { inputDigits = value; }

    /**
     * Key bits 0-9 stand for digits 0-9, and only the lowest pressed one counts. Digits append,
     * and reaching max restarts from the new digit: with max 60, 5 then 7 gives 57, then 8 gives
     * 8. Returns -1 when no digit key is pressed.
     */
    public static final int readDigitInput(int max) {
        int bitMask = 1;
        for (int digit = 0; digit < 10; digit++) {
            if ((pressedKeys & bitMask) != 0) {
                if ((inputDigits = inputDigits * 10 + digit) >= max) {
                    inputDigits = digit;
                }
                return inputDigits;
            }
            bitMask <<= 1;
        }
        return -1;
    }

    /**
     * A level below 2 fixes the month, levels 2-3 fix the day, and level 4 and up clamps the year
     * to 1901..2020. The outer levels recurse into the day step, which re-reads the digits, so
     * February 29 is checked against the corrected month and year. Levels 2-3 assume the month is
     * already 1..12.
     */
    public static final void normalizeDate(int level) {
        // digits: [3..4] month, [5..6] day, [7..10] year
        int year = counters[7] * 1000 + counters[8] * 100 + counters[9] * 10 + counters[10];
        int month = counters[3] * 10 + counters[4];
        int day = counters[5] * 10 + counters[6];
        if (level < 2) {
            if (month > 12) {
                counters[3] = 1;
                counters[4] = 2;
            } else if (month <= 0) {
                counters[3] = 0;
                counters[4] = 1;
            }
            normalizeDate(2);
            return;
        }
        if (level < 4) {
            if (month == 2) {
                int maxDay = (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) ? 29 : 28;
                if (day > maxDay) {
                    day = maxDay;
                } else if (day <= 0) {
                    day = 1;
                }
            } else if (day > daysInMonth[month - 1]) {
                day = daysInMonth[month - 1];
            } else if (day <= 0) {
                day = 1;
            }
            counters[5] = day / 10;
            counters[6] = day % 10;
            return;
        }
        if (year > 2020) {
            counters[7] = 2;
            counters[8] = 0;
            counters[9] = 2;
            counters[10] = 0;
        } else if (year < 1901) {
            counters[7] = 1;
            counters[8] = 9;
            counters[9] = 0;
            counters[10] = 1;
        }
        normalizeDate(2);
    }

    public static final void drawCell(int x, int y, int percent, boolean animate) {
        if (animate) {
            animTick2++;
            // The frame advances every 4th call. Each wrap to frame 0 uses up one of animLeft's
            // loops, after which the still frame 14 shows.
            if (animTick2 % 4 == 0 && frameIndex < widgets[0].getFrameCount(0)) {
                frameIndex = (frameIndex + 1) % widgets[0].getFrameCount(0);
                if (frameIndex == 0 && animLeft > 0) {
                    animLeft--;
                }
            }
            if (animLeft == 0) {
                widgets[0].drawFrame(graphics, 14, x, y, 0, 0, 0);
            } else {
                widgets[0].drawAnimFrame(graphics, 0, frameIndex, x, y, 0, 0, 0);
            }
        } else {
            widgets[0].drawFrame(graphics, 0, x, y, 0, 0, 0);
        }
        // Percent picks the overlay frame: 3 + percent/10 when peekKey() is non-zero, else 16 +
        // percent/15. For example, 45 gives 7 or 19.
        if (peekKey() != 0) {
            widgets[0].drawFrame(graphics, 3 + percent / 10, x, y, 0, 0, 0);
        } else {
            widgets[0].drawFrame(graphics, 16 + percent / 15, x, y, 0, 0, 0);
        }
        widgets[1].setPalette(0);
        // Negative percents display as 0%.
        widgets[1].drawString(graphics, new StringBuffer().append("").append((percent > 0) ? percent : 0).append("%").toString(), x, y, 17);
    }

    public static final void setPendingPosition(int pendingX, int pendingY) {
        keyHeld = pendingX;
        connectRetries = pendingY;
        actionMode = 0;
    }

    /**
     * 0x1000 is checked before 0x2000. With neither key, actionMode drops to 0 on every call.
     */
    public static final boolean hasActionKey() {
        if ((pressedKeys | heldKeys) != 0) {
            if ((pressedKeys & 0x1000) != 0) {
                actionMode = 1;
                return true;
            }
            if ((pressedKeys & 0x2000) != 0) {
                actionMode = 2;
                return true;
            }
        }
        actionMode = 0;
        return false;
    }
}
