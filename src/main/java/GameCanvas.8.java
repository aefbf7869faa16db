import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared between screens. runPhase and runIntroPhase each replace counters
 * in phase 0 (41 and 1 entries), so one screen's phases must not run after another screen's phase
 * 0. In every method, phase 0 sets up, 1 advances one frame, 2 draws to graphics and 3 leaves.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public static int dayTick;
    public static int frameLimit;
    public static int focusedItem;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static Sprite[] widgets;
    public static int[] colors;
    public static Sprite[] buttons;
    public static int pageIndex;
    public static int[] extraTable;
    public static byte[] rawBytes;
    public static int[] counters;
    public static long[] timestamps;
    public static String[] labels;
    public static int accentColor;
    public static int backgroundColor;
    public static int chargeProgress;
    public static boolean soundOn;
    public static int chargeLimit;
    public static int columnCount;
    public static int cursorColumn;
    public static int roundState;
    public static int actionMode;
    public static byte[] saveData;
    public static int blinkFrame;
    public static boolean inSubMenu;
    static int bonusCount;
    public static Graphics graphics;
    public static long frameDelta;
    public static int animFrame2;
    public static int[] keyQueue;
    public static int inputLeft;
    public static int inputRight;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int pressedKeys;
    public static int heldKeys;
    public static int flashTimer;
    public static int hoverButton;
    public static int currentPhase;
    public static int lastTouchY;
    public static int dragStartX;
    public static int difficulty;
    public static int selectedSub;
    public static int dragDeltaY;
    public static int endState;
    public static int gestureHistory[];
    public static int backgroundColor2;
    public static int colorSecondary;
    static int animTick3;
    public static int accentColors[];
    public static int bannerHeightPx;
    public static int introDone;
    public static int slotA;
    public static int slotB;
    public static int actionLabelA;
    public static int actionLabelB;
    public static int[] menuCursor;
    public static String[] menuLabels;
    static boolean isConnectionLost;
    static int completedCount;
    static int barUnit;

    public static final void runPhase(int phase)
    {
        if (phase == 0)
        {
            isConnectionLost = true;
            difficulty = 0;
            if (buttons == null)
            {
                buttons = new Sprite[1];
            }
            backgroundColor2 = 12254207;
            colorSecondary = 3187197;
            counters = new int[41];
            labels = new String[5];
            counters[0] = 0;
            counters[1] = 1;
            lastTouchY = 4;
            counters[2] = 0;
            counters[3] = 0;
            counters[4] = 0;
            for (int i = 0; i < 5; i++)
            {
                if (counters[4] < gestureHistory[i])
                {
                    counters[4] = gestureHistory[i];
                }
            }
            if (counters[4] > 1500)
            {
                // counters[4] is the largest of the first five gestureHistory values, floored at
                // 1500. counters[9] is the divisor that turns values into bar pixels. Both
                // branches keep it at 25 or more (1501 / 58 = 25), so the divisions by counters[9]
                // and counters[4] further down never divide by zero. Example: a maximum of 2900
                // gives 50.
                counters[9] = counters[4] / 58;
            } else
            {
                counters[4] = 1500;
                counters[9] = 25;
            }
            labels[0] = readString(rawBytes, 56);
            labels[1] = readString(rawBytes, 57);
            labels[2] = readString(rawBytes, 58);
            labels[3] = readString(rawBytes, 59);
            labels[4] = readString(rawBytes, 60);
            // barUnit is 8/15 of bonusCount in integer math, so 30 gives 16. It is stored as a
            // byte in each of the five current slots, and the cast keeps only the low 8 bits.
            barUnit = (8 * bonusCount) / 15;
            for (int i = 0; i < 5; i++)
            {
                saveData[331 + i] = (byte)barUnit;
            }

            // history of up to 8 records of 6 bytes; when full, the oldest is shifted out
            if (saveData[385] < 8)
            {
                saveData[385]++;
            } else
            {
                // Moves records 2 to 8 (offsets 343 to 384) down one slot to 337. Record 1 is
                // dropped and slot 8 is left to be overwritten.
                System.arraycopy(saveData, 343, saveData, 337, 42);
            }
            // The newest record goes to slot saveData[385] (1 to 8), at offset 331 + 6 * count,
            // while offsets 331 to 335 hold the five current values. With 8 records the newest
            // spans 379 to 384, just below the count byte at 385. Its last byte stays 0 until
            // phase 3 fills it.
            saveData[331 + saveData[385] * 6 + 0] = saveData[331];
            saveData[331 + saveData[385] * 6 + 1] = saveData[332];
            saveData[331 + saveData[385] * 6 + 2] = saveData[333];
            saveData[331 + saveData[385] * 6 + 3] = saveData[334];
            saveData[331 + saveData[385] * 6 + 4] = saveData[335];
            saveData[331 + saveData[385] * 6 + 5] = 0;
            counters[17] = 0;
            counters[18] = 0;
            for (int i = 0; i < 5; i++)
            {
                counters[18] += saveData[331 + i];
                counters[17] += gestureHistory[i];
            }

            counters[16] = 0;
            counters[10] = 0;
            counters[14] = 0;
            counters[13] = barUnit;
            completedCount = 0;
        }
        if (phase == 1)
        {
            // Transitions only set lastTouchY, which is copied here once per update. A state
            // chosen inside this switch therefore runs, and is drawn, from the next frame on.
            currentPhase = lastTouchY;
            switch (currentPhase)
            {
                default:
                    break;

                case 0:
                    if (counters[0] == 0)
                    {
                        playSound(8);
                    }
                    // counters[1] grows by one each frame, so counters[0] follows the triangular
                    // numbers: n(n + 1) / 2 after n frames. It takes 55 frames to pass 1500.
                    counters[0] += counters[1];
                    counters[1]++;
                    // counters[16] gains counters[1] / counters[4] of counters[17] each frame.
                    // counters[4] is at least 1500, so this never divides by zero.
                    counters[16] += (counters[17] * counters[1]) / counters[4];
                    // The count ends when either total reaches its target or a key is accepted
                    // while flashTimer is 0. Both values snap to their targets, and input is
                    // cleared so state 1 does not read the same press.
                    if (counters[16] >= counters[17] || counters[0] >= counters[4] || (pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        counters[16] = counters[17];
                        counters[0] = counters[4];
                        lastTouchY = 1;
                        playSound(6);
                        heldKeys = 0;
                        pressedKeys = 0;
                        inputLeft = 0;
                        buttonWidth = 0;
                        inputRight = 0;
                        buttonHeight = 0;
                    }
                    break;

                case 1:
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        blinkFrame = 0;
                        hasQueuedKey();
                        heldKeys = 0;
                        pressedKeys = 0;
                        inputLeft = 0;
                        buttonWidth = 0;
                        inputRight = 0;
                        buttonHeight = 0;
                    }
                    break;

                case 3:
                    if (counters[10] <= 10 && ((pressedKeys | heldKeys) == 0 || flashTimer != 0))
                    {
                        counters[10]++;
                    } else
                    {
                        chargeProgress = 0;
                        counters[10] = 0;
                        heldKeys = 0;
                        pressedKeys = 0;
                        inputLeft = 0;
                        buttonWidth = 0;
                        inputRight = 0;
                        buttonHeight = 0;
                    }
                    break;

                case 4:
                    // A press is taken only once the bar is full (counters[14] + counters[15] ==
                    // counters[13]).
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0 && counters[14] + counters[15] == counters[13])
                    {
                        // (counters[13] + 1) / 5 - 1 is the rank that phase 2 also uses. It is
                        // negative only when counters[13] is 3 or less, which returns to state 0
                        // instead of starting the result sequence. Example: 16 gives 17 / 5 - 1 =
                        // 2.
                        if ((counters[13] + 1) / 5 - 1 < 0)
                        {
                            // As with state 6, state 0 finishes at once here, because counters[0]
                            // already holds counters[4].
                            lastTouchY = 0;
                        } else
                        {
                            lastTouchY = 5;
                            resetState();
                            setBounds(96, 117);
                            setTitle("", readString(rawBytes, 101));
                            setStart(0, 118);
                            setCurrent2(20, 118);
                            pushStep(3, 1);
                            pushStep(0, 0);
                            startSequence();
                        }
                        heldKeys = 0;
                        pressedKeys = 0;
                        inputLeft = 0;
                        buttonWidth = 0;
                        inputRight = 0;
                        buttonHeight = 0;
                        setPendingPosition(-5, -3);
                    } else
                        if (counters[14] + counters[15] == counters[13] && counters[10] == 50)
                        {
                            // While the bar is full, counters[10] runs from 0 to 50. At 50,
                            // counters[15] is snapped again and counters[10] is set to -1, so the
                            // increment below restarts it at 0.
                            counters[15] = counters[13] - counters[14];
                            counters[10] = -1;
                        } else
                            if (counters[14] + counters[15] != counters[13])
                            {
                                // counters[15] is the share of the remaining distance that matches
                                // chargeProgress out of 3000. It is computed before chargeProgress
                                // advances, so the bar lags one frame. The clamp at 3000 makes the
                                // last step land exactly on counters[13]. Example: a remaining 20
                                // at chargeProgress 1500 gives 10.
                                counters[15] = ((counters[13] - counters[14]) * chargeProgress) / 3000;
                                chargeProgress = (int)((long)chargeProgress + frameDelta);
                                if (chargeProgress > 3000)
                                {
                                    chargeProgress = 3000;
                                }
                                if (counters[14] + counters[15] == counters[13])
                                {
                                    counters[10] = 0;
                                }
                            }
                    counters[10]++;
                    break;

                case 5:
                    if (completedCount >= 2)
                    {
                        easeTowardTargets();
                    }
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        completedCount++;
                        // completedCount counts accepted presses. From 2 on the values ease and
                        // the menu is drawn; at 3 the result text is set and state 6 begins.
                        if (completedCount == 3)
                        {
                            // "%1" is replaced by the total, capped at 100.
                            setTitle("", replaceFirst(readString(rawBytes, 454), "%1", (new StringBuffer()).append("").append(counters[14] + counters[15] <= 100 ? counters[14] + counters[15] : 100).toString()));
                            lastTouchY = 6;
                        }
                        heldKeys = 0;
                        pressedKeys = 0;
                        inputLeft = 0;
                        buttonWidth = 0;
                        inputRight = 0;
                        buttonHeight = 0;
                    }
                    break;

                case 6:
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        // counters[0] still equals counters[4] from the last count. State 0
                        // therefore meets its end test on its first frame and moves straight on to
                        // state 1. Sound 8 plays here because state 0 plays it only when the
                        // counter is 0.
                        lastTouchY = 0;
                        playSound(8);
                        heldKeys = 0;
                        pressedKeys = 0;
                        inputLeft = 0;
                        buttonWidth = 0;
                        inputRight = 0;
                        buttonHeight = 0;
                    }
                    break;
            }
        }
        if (phase == 2)
        {
            String s1 = currentPhase >= 4 ? readString(rawBytes, 78) : readString(rawBytes, 76);
            if (currentPhase == 5)
            {
                s1 = readString(rawBytes, 320);
                // Before the first press the message is hidden on 3 of every 7 ticks of animTick3,
                // so it blinks.
                if (completedCount == 0 && animTick3 % 7 < 3)
                {
                    s1 = "";
                }
            }
            drawMessage(graphics, s1);
            if (currentPhase != 5 && currentPhase != 6)
            {
                if (currentPhase <= 1)
                {
                    // Bars are value / counters[9] pixels high, so 1500 / counters[9] is the pixel
                    // height of 1500 at this scale. That is 60 with the smallest divisor of 25.
                    drawChart(11, 101, 105, 1500 / counters[9], false, true, 0, 5, 10, 20, false, -1, 1, "", "");
                    for (int i = 0; i < 5; i++)
                    {
                        // Each bar grows with counters[0] until it reaches its own gestureHistory
                        // value. Bar i sits at x = 13 + 22 * i, is 20 wide and has its bottom on y
                        // = 102. Example: a value of 1000 with divisor 25 is 40 high and starts at
                        // y = 62.
                        counters[5] = counters[0] <= gestureHistory[i] ? counters[0] : gestureHistory[i];
                        // Only the even entries of accentColors are used for the five bars.
                        graphics.setColor(accentColors[i << 1]);
                        counters[8] = counters[5] / counters[9];
                        counters[6] = 13 + 22 * i;
                        counters[7] = 102 - counters[8];
                        graphics.fillRect(counters[6], counters[7], 20, counters[8]);
                        graphics.setColor(0);
                        graphics.drawRect(counters[6], counters[7], 20, counters[8]);
                        int shift = 0;
                        sprites[0].drawFrame(graphics, 9 + i, counters[6] + 10 - 10, 105, 0, 0, 0);
                    }

                    widgets[1].setPalette(0);
                    drawFlashing(widgets[1], 64, 125, 33);
                    widgets[1].setPalette(0);
                    widgets[1].drawString(graphics, readString(rawBytes, 26), 64, 28, 17);
                    widgets[1].setPalette(1);
                    widgets[1].drawNumber(graphics, counters[16], 64, 37, 17);
                } else
                    if (currentPhase >= 3 && currentPhase <= 4)
                    {
                        int left = 0;
                        int top = 0;
                        widgets[1].setPalette(0);
                        graphics.setClip(0, 0, 128, 128);
                        graphics.clipRect(0, 0, 128, 128);
                        drawScoreBar(currentPhase >= 3 && currentPhase < 5, currentPhase >= 4);
                        if (currentPhase != 7 && counters[14] + counters[15] == counters[13])
                        {
                            widgets[1].setPalette(0);
                            drawFlashing(widgets[1], 64, 125, 33);
                        }
                    }
            } else
            {
                drawScoreBar(true, true);
                if (completedCount >= 2)
                {
                    drawMenu(graphics, difficulty, 36);
                }
                int spacing = 0;
                if (isConnectionLost)
                {
                    isConnectionLost = false;
                }
                int rank;
                // This is the same rank as in state 4, floored at 0. It selects one of the strings
                // from 299 up.
                if ((rank = (counters[13] + 1) / 5 - 1) < 0)
                {
                    rank = 0;
                }
                if (completedCount > 0)
                {
                    widgets[1].setPalette(0);
                    widgets[1].drawTextBox(graphics, readString(rawBytes, 299 + rank), 64, 78, 114, 2 * (7 + widgets[1].spacing), 0, true, 17);
                }
            }
            if (currentPhase == 5 || currentPhase == 6)
            {
                if (completedCount >= 2)
                {
                    drawMenu(graphics, difficulty, 36);
                }
                widgets[1].setPalette(0);
                drawFlashing(widgets[1], 64, 125, 33);
            }
        }
        if (phase == 3)
        {
            // Completes the newest history record, written in phase 0, with barUnit.
            saveData[331 + saveData[385] * 6 + 5] = (byte)barUnit;
            writeByte(479, 1);
            lastTouchY = -1;
            difficulty = -1;
            selectedSub = -1;
            dragDeltaY = -1;
            setMenuVisible(false);
        }
    }

    public static final void runIntroPhase(int phase)
    {
        if (phase == 0)
        {
            counters = new int[1];
            slotA = 0;
            counters[0] = 0;
            // A slotB of 165 preselects the second choice.
            if (slotB == 165)
            {
                counters[0] = 1;
            }
            bannerHeightPx = 0;
            introDone = 0;
        }
        if (phase == 1)
        {
            if (introDone == 0)
            {
                // bannerHeightPx sums frameDelta as elapsed time. The text scrolls until that sum
                // passes 4000, and only then is input read.
                bannerHeightPx = (int)((long)bannerHeightPx + frameDelta);
                if (bannerHeightPx > 4000)
                {
                    introDone = 1;
                    Sprite.textScrolling = false;
                    setPendingPosition(-5, -3);
                }
            } else
            {
                hasActionKey();
                if (actionMode != 2 && (pressedKeys & 0x40020) == 0)
                {
                    if ((pressedKeys & 0x20100) != 0 || (pressedKeys & 0x4004) != 0)
                    {
                        // With two choices, adding 1 modulo 2 toggles the choice in either
                        // direction.
                        counters[0] = (counters[0] + 1) % 2;
                    }
                } else
                {
                    if (counters[0] == 1)
                    {
                        slotA = 1;
                    } else
                    {
                        slotA = 0;
                    }
                    hasQueuedKey();
                }
            }
        }
        if (phase == 2)
        {
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            if (introDone == 0)
            {
                int offset = 0;
                drawPanelBackground(difficulty, 3, 125);
                widgets[1].setPalette(0);
                widgets[1].drawTextBox(graphics, readString(rawBytes, 163), 64, 64, 112, 122, 0, true);
            } else
            {
                int offset = 0;
                drawPanelBackground(difficulty, 36, 92);
                widgets[1].setPalette(0);
                widgets[1].drawTextBox(graphics, readString(rawBytes, slotB), 64, 50, 128, 50, 0, true);
                graphics.setColor(11250603);
                int highlightOffset = -2;
                // The 11-pixel highlight strip starts at y 62 or 72, under whichever of the two
                // rows at y 64 and 74 is selected.
                if (counters[0] == 1)
                {
                    highlightOffset = 8;
                }
                graphics.fillRect(0, 64 + highlightOffset, 128, 11);
                widgets[1].setPalette(0);
                widgets[1].drawString(graphics, readString(rawBytes, actionLabelA), 64, 64, 17);
                widgets[1].drawString(graphics, readString(rawBytes, actionLabelB), 64, 74, 17);
                drawSelectionArrows();
            }
        }
        if (phase == 3)
        {
            setPendingPosition(-5, -5);
        }
    }

    public static final void runMenuPhase(int phase)
    {
        if (phase == 0)
        {
            // Entries 0 to 4 hold category names. Option names start at 5 and option descriptions
            // at 20, and both are indexed by the formula used below.
            menuLabels = new String[37];
            // [0] is the category and [1] the option within it. [2] is the description scroll
            // offset and [3] the focused row (0 category, 1 option). [4] is the measured width of
            // the focused label, used to place its left arrow.
            menuCursor = new int[5];
            setPendingPosition(-2, -5);
            if (!inSubMenu)
            {
                int[] cursor = menuCursor;
                menuCursor[1] = 0;
                cursor[0] = 0;
            } else
                if (endState == 1)
                {
                    menuCursor[0] = 5;
                    if (difficulty == 0)
                    {
                        menuCursor[1] = 0;
                    }
                    if (difficulty == 3)
                    {
                        if (selectedSub == 0)
                        {
                            menuCursor[1] = 1;
                        } else
                        {
                            menuCursor[1] = 2;
                        }
                    }
                } else
                    if (endState == 2)
                    {
                        menuCursor[0] = 6;
                        if (difficulty == 1)
                        {
                            menuCursor[1] = 1;
                        } else
                            if (difficulty == 4)
                            {
                                menuCursor[1] = 0;
                            } else
                                if (difficulty == 0)
                                {
                                    menuCursor[1] = 2;
                                }
                    } else
                    {
                        menuCursor[0] = difficulty;
                        menuCursor[1] = selectedSub;
                    }
            menuLabels[0] = readString(rawBytes, 50);
            menuLabels[1] = readString(rawBytes, 51);
            menuLabels[2] = readString(rawBytes, 52);
            menuLabels[3] = readString(rawBytes, 53);
            menuLabels[4] = readString(rawBytes, 54);
            for (int i = 0; i < 10; i++)
            {
                menuLabels[5 + i] = readString(rawBytes, 0 + i);
                menuLabels[20 + i] = (new StringBuffer()).append(readString(rawBytes, 136 + i)).append("||").append(readString(rawBytes, 151 + i)).toString();
            }

            widgets[1].setPalette(0);
            widgets[1].measureText(menuLabels[0 + menuCursor[0]]);
            menuCursor[4] = Sprite.textWidth;
        }
        if (phase == 1)
        {
            hasActionKey();
            if ((pressedKeys | heldKeys) != 0 && !inSubMenu)
            {
                Sprite.textScrolling = false;
                int sound = 2;
                if ((pressedKeys & 0x8010) != 0)
                {
                    sound = 1;
                    if (menuCursor[3] == 0)
                    {
                        menuCursor[1] = 0;
                        if (--menuCursor[0] < 0)
                        {
                            menuCursor[0] = 4;
                        }
                    } else
                        if (menuCursor[0] == 5 || menuCursor[0] == 6)
                        {
                            if (--menuCursor[1] < 0)
                            {
                                if (menuCursor[0] == 5)
                                {
                                    menuCursor[1] = 1;
                                } else
                                {
                                    menuCursor[1] = 2;
                                }
                            }
                        } else
                        {
                            if (--menuCursor[1] < 0)
                            {
                                menuCursor[1] = 1;
                            }
                        }
                    // The scroll offset restarts so the new description shows from its beginning.
                    menuCursor[2] = 0;
                } else
                    if ((pressedKeys & 0x10040) != 0)
                    {
                        sound = 1;
                        if (menuCursor[3] == 0)
                        {
                            menuCursor[1] = 0;
                            if (++menuCursor[0] >= 5)
                            {
                                menuCursor[0] = 0;
                            }
                        } else
                            if (menuCursor[0] == 5 || menuCursor[0] == 6)
                            {
                                if (menuCursor[0] == 5)
                                {
                                    if (++menuCursor[1] >= 2)
                                    {
                                        menuCursor[1] = 0;
                                    }
                                } else
                                {
                                    if (++menuCursor[1] >= 3)
                                    {
                                        menuCursor[1] = 0;
                                    }
                                }
                            } else
                            {
                                if (++menuCursor[1] >= 2)
                                {
                                    menuCursor[1] = 0;
                                }
                            }
                        menuCursor[2] = 0;
                    } else
                        if ((pressedKeys & 0x4004) != 0)
                        {
                            sound = 1;
                            // There are only two rows, so both directions toggle [3].
                            if (--menuCursor[3] < 0)
                            {
                                menuCursor[3] = 1;
                            }
                        } else
                            if ((pressedKeys & 0x20100) != 0)
                            {
                                sound = 1;
                                if (++menuCursor[3] >= 2)
                                {
                                    menuCursor[3] = 0;
                                }
                            }
                if (actionMode == 0 && sound == 1)
                {
                    try
                    {
                        Thread.sleep(200L);
                    }
                    catch (InterruptedException ignored) { }
                    playSound(sound);
                }
                widgets[1].setPalette(0);
                if (menuCursor[3] == 0)
                {
                    widgets[1].measureText(menuLabels[0 + menuCursor[0]]);
                } else
                {
                    // Categories 0 to 4 take two labels each starting at 5, and categories 5 and 6
                    // follow from 15. Example: category 2, option 1 gives 5 + 4 + 1 = 10.
                    widgets[1].measureText(menuLabels[5 + (menuCursor[0] < 5 ? 2 * menuCursor[0] : 10 + 2 * (menuCursor[0] - 5)) + menuCursor[1]]);
                }
                menuCursor[4] = Sprite.textWidth;
            }
            // actionMode 1 leaves the menu. Outside the sub menu, lastTouchY is reset to 0 first.
            if (actionMode == 1)
            {
                if (!inSubMenu)
                {
                    lastTouchY = 0;
                }
                markKeysChanged();
                setPendingPosition(-5, -3);
            }
        }
        if (phase == 2)
        {
            int headerHeight = 0;
            if (inSubMenu)
            {
                drawMessage(graphics, readString(rawBytes, 0 + keyQueue[(animFrame2 + 2) % 32] - 15));
                drawTimer();
                drawBalance();
                scrollRegion(0, 20, 128, 91);
            } else
            {
                int col = 0;
                int row = 0;
                drawPanelBackground(difficulty, 0, 128);
                drawHeader(0, false);
            }
            int lineY = 19;
            if (!inSubMenu)
            {
                widgets[1].setPalette(0);
                widgets[1].drawString(graphics, readString(rawBytes, 24), 64, 4, 17);
                widgets[1].setPalette(0);
                if (hoverButton == 7)
                {
                    // Anchor 24 is Graphics.RIGHT | TOP, so the label ends at x 120 (105 when
                    // hoverButton is 7). The left arrow goes menuCursor[4] + 2 pixels further
                    // left.
                    widgets[1].drawString(graphics, menuLabels[0 + menuCursor[0]], 105, 19, 24);
                } else
                {
                    widgets[1].drawString(graphics, menuLabels[0 + menuCursor[0]], 120, 19, 24);
                }
                widgets[5].setPalette(0);
                if (menuCursor[3] == 0)
                {
                    if (hoverButton == 7)
                    {
                        drawSprite(widgets[5], 3, (120 - menuCursor[4]) - 2 - 15, 22, -1, 0, 8);
                    } else
                    {
                        drawSprite(widgets[5], 3, (120 - menuCursor[4]) - 2, 22, -1, 0, 8);
                    }
                    drawSprite(widgets[5], 2, 122, 22, 1, 0, 8);
                }
                if (hoverButton == 7)
                {
                    widgets[1].drawString(graphics, readString(rawBytes, 62), -9, 19, 20);
                } else
                {
                    widgets[1].drawString(graphics, readString(rawBytes, 62), 1, 19, 20);
                }
                lineY += 10;
                widgets[1].setPalette(0);
                lineY++;
                widgets[1].drawString(graphics, menuLabels[5 + (menuCursor[0] < 5 ? 2 * menuCursor[0] : 10 + 2 * (menuCursor[0] - 5)) + menuCursor[1]], 120, 30, 24);
                if (menuCursor[3] == 1)
                {
                    drawSprite(widgets[5], 3, (120 - menuCursor[4]) - 3, 33, -1, 0, 8);
                    drawSprite(widgets[5], 2, 122, 33, 1, 0, 8);
                }
                widgets[1].drawString(graphics, readString(rawBytes, 61), 8, 30, 20);
                headerHeight = 15;
                accentColor = 16089387;
                backgroundColor = 6858447;
            } else
            {
                lineY += 10;
            }
            widgets[1].setPalette(0);
            lineY += 10;
            widgets[1].setPalette(0);
            lineY += 5;
            // description text scrolls while it does not fit into its box
            if (widgets[1].drawTextBox(graphics, menuLabels[20 + (menuCursor[0] < 5 ? 2 * menuCursor[0] : 10 + 2 * (menuCursor[0] - 5)) + menuCursor[1]], 64, 64 + (inSubMenu ? 2 : (lineY - headerHeight) / 2 + 0), inSubMenu ? 106 : 115, inSubMenu ? 67 : 128 - headerHeight - lineY + 0, menuCursor[2], true) > 0)
            {
                menuCursor[2]++;
            } else
            {
                menuCursor[2] = 0;
            }
            drawSelectionArrows();
        }
        if (phase == 3)
        {
            // Phases 1 and 2 index both arrays, so phase 0 must run again before either of them.
            menuLabels = null;
            menuCursor = null;
        }
    }

}
