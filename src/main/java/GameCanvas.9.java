import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int loadTotal;
    public static int loadProgress;
    public static int spriteCount;
    public static int[] spriteIds;
    public static Sprite[] sprites;
    public static int interfaceSpriteCount;
    public static int[] interfaceSpriteIds;
    public static Sprite[] widgets;
    public static int[] effectSpriteIds;
    public static Sprite[] effectSprites;
    public static int dataCount;
    public static int[] dataIds;
    public static Object[] dataObjects;
    public static int soundCount;
    public static int[] soundIds;
    public static Object[] sounds;
    public static byte[] rawBytes;
    public static int[] counters;
    public static long[] timestamps;
    public static String[] labels;
    public static int[] tempValues;
    public static int frameCounter;
    public static int gameState;
    public static int loadStep;
    public static boolean paused;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;
    static boolean needsRepaint;
    public static int scrollOffset;
    public static int keyHeld;
    public static int connectRetries;
    public static int actionMode;
    public static boolean inSubMenu;
    public static int dialogResult;
    public static int dialogTextId;
    public static int dialogTimer;
    public static StringBuffer inputBuffer;
    public static String lastInput;
    public static int entryStep;
    static String inputDisplay;
    static String inputDisplayAlt;
    static int blinkCounter;
    public static Graphics graphics;
    public static int flags;
    public static long frameDelta;
    public static int animFrame2;
    public static int nextScene;
    public static int pressedKeys;
    public static int heldKeys;
    public static int hoverButton;
    public static int currentPhase;
    public static int lastTouchY;
    public static int difficulty;
    public static int[] menuCursor;
    public static String[] menuLabels;

    // Phases: 0 = init, 1 = update, 2 = paint, 3 = release.
    public static final void updateMainMenu(int phase) {
        if (phase == 0) {
            menuLabels = new String[15];
            // menuCursor[0] is the category (0..4), [1] the sub-entry (0..1), [3] the focused row
            // (0..1), and [4] the label width + 14 used to place the arrows.
            menuCursor = new int[14];
            setPendingPosition(-2, -5);
            resetState();
            setBounds(96, 117);
            setStart(20, 149);
            setCurrent2(20, 118);
            setTitle("", readString(rawBytes, 64));
            pushStep(0, 1);
            pushStep(3, 1);
            pushStep(0, 0);
            startSequence();
            setMenuVisible(true);
            int[] state = menuCursor;
            menuCursor[1] = 0;
            state[0] = 0;
            menuLabels[0] = readString(rawBytes, 50);
            menuLabels[1] = readString(rawBytes, 51);
            menuLabels[2] = readString(rawBytes, 52);
            menuLabels[3] = readString(rawBytes, 53);
            menuLabels[4] = readString(rawBytes, 54);
            // Labels 5..14 hold two sub-entry texts per category. Category c, sub-entry s sits at
            // 5 + 2c + s, so category 2, sub-entry 1 is at 10.
            for (int index = 0; index < 10; index++) {
                menuLabels[5 + index] = readString(rawBytes, 0 + index);
            }
            widgets[1].measureText(menuLabels[0 + menuCursor[0]]);
            menuCursor[4] = Sprite.textWidth + 14;
        }
        if (phase == 1) {
            if (!inSubMenu) {
                easeTowardTargets();
            }
            hasActionKey();
            if (actionMode == 1) {
                if (!inSubMenu) {
                    lastTouchY = 0;
                }
                markKeysChanged();
            }
            if ((pressedKeys | heldKeys) != 0) {
                int sound = 2;
                // Each mask combines two key bits. On row 0 these keys cycle the category through
                // 0..4 and reset the sub-entry to 0. On row 1 they cycle the sub-entry through
                // 0..1.
                if ((pressedKeys & 32784) != 0) {
                    sound = 1;
                    if (menuCursor[3] == 0) {
                        menuCursor[1] = 0;
                        menuCursor[0] = menuCursor[0] - 1;
                        if (menuCursor[0] < 0) {
                            menuCursor[0] = 4;
                        }
                    } else {
                        menuCursor[1] = menuCursor[1] - 1;
                        if (menuCursor[1] < 0) {
                            menuCursor[1] = 1;
                        }
                    }
                } else if ((pressedKeys & 65600) != 0) {
                    sound = 1;
                    if (menuCursor[3] == 0) {
                        menuCursor[1] = 0;
                        menuCursor[0] = menuCursor[0] + 1;
                        if (menuCursor[0] >= 5) {
                            menuCursor[0] = 0;
                        }
                    } else {
                        menuCursor[1] = menuCursor[1] + 1;
                        if (menuCursor[1] >= 2) {
                            menuCursor[1] = 0;
                        }
                    }
                } else if ((pressedKeys & 16388) != 0) {
                    sound = 1;
                    // These keys move focus between the two rows, wrapping from 0 to 1 and back.
                    menuCursor[3] = menuCursor[3] - 1;
                    if (menuCursor[3] < 0) {
                        menuCursor[3] = 1;
                    }
                } else if ((pressedKeys & 131328) != 0) {
                    sound = 1;
                    menuCursor[3] = menuCursor[3] + 1;
                    if (menuCursor[3] >= 2) {
                        menuCursor[3] = 0;
                    }
                }
                // A sound plays only when no softkey was pressed this frame: 1 after a navigation
                // key, 2 for any other pressed or held key.
                if (sound != -1 && actionMode == 0) {
                    playSound(sound);
                }
                // The width is re-measured after every key so the arrows frame the label of the
                // focused row.
                if (menuCursor[3] == 0) {
                    widgets[1].measureText(menuLabels[0 + menuCursor[0]]);
                    setTitle("", readString(rawBytes, 64));
                } else {
                    widgets[1].measureText(menuLabels[5 + (2 * menuCursor[0]) + menuCursor[1]]);
                    setTitle("", readString(rawBytes, 63));
                }
                menuCursor[4] = Sprite.textWidth + 14;
            }
        }
        if (phase == 2) {
            // In game only the region is redrawn. Otherwise the header, the gradient below the
            // 16-pixel header band and the menu footer are drawn too.
            if (inSubMenu) {
                scrollRegion(37, 20, 108, 91);
            } else {
                graphics.setClip(0, 0, 128, 128);
                graphics.clipRect(0, 0, 128, 128);
                drawHeader(0, false);
                graphics.setClip(0, 16, 128, 112);
                graphics.clipRect(0, 16, 128, 112);
                drawCachedGradient(graphics, 12254207, 3187197, 0, 128, 6);
                graphics.setClip(0, 0, 128, 128);
                graphics.clipRect(0, 0, 128, 128);
            }
            if (menuCursor[3] == 0) {
                widgets[1].setPalette(1);
            } else {
                widgets[1].setPalette(0);
            }
            widgets[1].drawString(graphics, menuLabels[0 + menuCursor[0]], 64, 20, 17);
            widgets[5].setPalette(0);
            if (menuCursor[3] == 0) {
                // The arrows sit at 64 ± (width/2 + 2). A 40-pixel label gives width 54 and arrows
                // at x 35 and 93.
                drawSprite(widgets[5], 3, (64 - (menuCursor[4] / 2)) - 2, 23, -1, 0, 8);
                drawSprite(widgets[5], 2, 64 + (menuCursor[4] / 2) + 2, 23, 1, 0, 8);
            }
            if (menuCursor[3] == 1) {
                widgets[1].setPalette(1);
            } else {
                widgets[1].setPalette(0);
            }
            widgets[1].drawString(graphics, menuLabels[5 + (2 * menuCursor[0]) + menuCursor[1]], 64, 30, 17);
            if (menuCursor[3] == 1) {
                drawSprite(widgets[5], 3, (64 - (menuCursor[4] / 2)) - 2, 33, -1, 0, 8);
                drawSprite(widgets[5], 2, 64 + (menuCursor[4] / 2) + 2, 33, 1, 0, 8);
            }
            widgets[1].setPalette(0);
            widgets[1].drawString(graphics, readString(rawBytes, 25), 64, 44, 17);
            widgets[1].setPalette(0);
            for (int row = 0; row < 3; row++) {
                widgets[1].drawString(graphics, readString(rawBytes, 67 + row), 21, 58 + (row * 10), 20);
            }
            widgets[1].setPalette(0);
            // Each category/sub-entry pair owns three consecutive four-byte values from offset
            // 211. For category 1, sub-entry 0, row 2 the offset is 211 + ((2*3)+2)*4 = 243. The
            // last pair ends at byte 330.
            for (int row = 0; row < 3; row++) {
                // Three stored values per entry, four bytes each
                widgets[1].drawNumber(graphics, readInt(211 + ((((menuCursor[0] * 2) + menuCursor[1]) * 3) + row) * 4), 107, 58 + (row * 10), 24);
            }
            if (!inSubMenu) {
                drawMenu(graphics, difficulty, 36);
            }
            drawSelectionArrows();
        }
        if (phase == 3) {
            setPendingPosition(-2, -3);
            // Release drops both arrays, so phase 0 must run again before any update or paint.
            menuLabels = null;
            menuCursor = null;
        }
    }

    // Phases: 0 = init, 1 = update, 2 = paint, 3 = release.
    public static final void updateDateScreen(int phase) {
        if (phase == 0) {
            // Key 6 is queued only when it is not already next, so re-entering does not queue it
            // twice.
            if (peekNextKey() != 6) {
                queueKey(6, true);
            }
            lastTouchY = 0;
            labels = new String[3];
            counters = new int[13];
            // A non-negative entryStep opens that step directly. Any negative value keeps step
            // 0.
            if (entryStep >= 0) {
                lastTouchY = entryStep;
            } else if (entryStep != -2) {
                lastTouchY = 0;
            }
            readCalendar();
            resetState();
            setTitle("", "");
            setBounds(96, 117);
            setStart(20, 149);
            setCurrent2(20, 118);
            pushStep(0, 0);
            startSequence();
            setMenuVisible(true);
        }
        if (phase == 1) {
            hasActionKey();
            easeTowardTargets();
            // currentPhase is captured before the switch, so paint shows the screen of the step that
            // ran this frame. Setup steps 0, 2 and 4 share their draw case with the input step
            // that follows them.
            currentPhase = lastTouchY;
            // Even steps load labels and values, and odd steps handle input. With a negative
            // entryStep, confirming runs 1 to 2, 3 to 4, and step 5 leaves. With entryStep at
            // zero or above, confirming step 1 or 3 calls hasQueuedKey at once.
            switch (currentPhase) {
                case 0:
                    if (readByte(479) == 1) {
                        setTitle("", readString(rawBytes, 266));
                    } else {
                        setTitle("", readString(rawBytes, 514));
                    }
                    setStart(20, 118);
                    if (inputBuffer == null) {
                        inputBuffer = new StringBuffer(readString(7));
                    } else {
                        inputBuffer.delete(0, inputBuffer.length());
                        inputBuffer.append(readString(7));
                    }
                    lastInput = null;
                    inputDisplay = readString(7);
                    resetInput();
                    counters[0] = 0;
                    counters[1] = 0;
                    counters[2] = inputBuffer.length();
                    setPendingPosition(-5, -5);
                    counters[12] = 0;
                    labels[0] = readString(rawBytes, 264);
                    labels[1] = readString(rawBytes, 170);
                    labels[2] = readString(rawBytes, 267);
                    lastTouchY = 1;
                    break;
                case 1: {
                    // counters[12] equal to 1 confirms the same way as the right softkey. Step 0
                    // clears it.
                    if (inputBuffer.length() > 0 && (actionMode == 2 || counters[12] == 1)) {
                        writeString(7, inputBuffer.toString());
                        if (entryStep >= 0) {
                            nextScene = 2;
                            hasQueuedKey();
                        } else {
                            lastTouchY = 2;
                        }
                    } else if (actionMode == 1 && entryStep >= 0) {
                        nextScene = 2;
                        hasQueuedKey();
                    }
                    int length = inputBuffer.length();
                    int lastLength = lastInput == null ? 0 : lastInput.length();
                    // Softkeys are reset only when the text becomes empty, stops being empty, or
                    // on the first frame (lastInput null). Empty text hides the right softkey
                    // (-5), matching the length check that blocks confirming.
                    if (length != lastLength || lastInput == null) {
                        boolean changed = false;
                        int leftKey = entryStep >= 0 ? -2 : -5;
                        int rightKey = -3;
                        if (length == 0 && (lastLength > 0 || lastInput == null)) {
                            rightKey = -5;
                            changed = true;
                        } else if (length >= 0 && lastLength == 0) {
                            changed = true;
                        }
                        if (changed) {
                            setPendingPosition(leftKey, rightKey);
                        }
                        lastInput = inputBuffer.toString();
                    }
                    pollKeys();
                    // inputDisplayAlt is the text that counts: the buffer is refilled from it every
                    // frame. The length checks above therefore see the previous frame's text.
                    inputBuffer.delete(0, inputBuffer.length());
                    inputBuffer.append(inputDisplayAlt);
                    break;
                }
                case 2:
                    setTitle("", readString(rawBytes, 275));
                    setPendingPosition(-2, -3);
                    labels[0] = readString(rawBytes, 270);
                    labels[1] = readString(rawBytes, 271);
                    // A stored 2 is shown as 0. The toggle below, (x + 1) & 1, flips 0 and 1, and
                    // any other start value becomes 0 or 1 after the first press.
                    counters[0] = readByte(13) == 2 ? 0 : (int) readByte(13);
                    lastTouchY = 3;
                    break;
                case 3:
                    if (actionMode == 2 || (pressedKeys & 262176) != 0) {
                        writeByte(13, counters[0]);
                        if (entryStep >= 0) {
                            nextScene = 2;
                            hasQueuedKey();
                        } else {
                            lastTouchY = 4;
                        }
                    } else if (actionMode == 1) {
                        if (entryStep > 0) {
                            nextScene = 2;
                            hasQueuedKey();
                        } else {
                            lastTouchY = 0;
                        }
                    }
                    if ((pressedKeys & 16388) != 0 || (pressedKeys & 32784) != 0 || (pressedKeys & 131328) != 0 || (pressedKeys & 65600) != 0) {
                        counters[0] = (counters[0] + 1) & 1;
                        break;
                    }
                    break;
                case 4: {
                    setTitle("", readString(rawBytes, 273));
                    setPendingPosition(-2, -3);
                    labels[0] = readString(rawBytes, 273);
                    short readShort = readShort(14);
                    // A stored year of 1900 is shown as 1980 instead.
                    if (readShort == 1900) {
                        readShort = 1980;
                    }
                    // Digits: 3-4 and 5-6 are the two-digit fields, 7-10 the year
                    counters[7] = readShort / 1000;
                    counters[8] = (readShort / 100) % 10;
                    counters[9] = (readShort / 10) % 10;
                    counters[10] = readShort % 10;
                    byte readByte = readByte(16);
                    // A two-digit byte splits into tens and ones, so 25 becomes 2 and 5. The year
                    // above splits the same way, so 1987 becomes 1, 9, 8, 7.
                    counters[3] = readByte / 10;
                    counters[4] = readByte % 10;
                    byte readByte2 = readByte(17);
                    counters[5] = readByte2 / 10;
                    counters[6] = readByte2 % 10;
                    counters[11] = 0;
                    lastTouchY = 5;
                    break;
                }
                case 5:
                    // Besides the right softkey, key bit 262144 confirms only when the cursor is
                    // on the last box (7). Elsewhere the same bit advances the cursor below.
                    if (actionMode == 2 || (counters[11] == 7 && (pressedKeys & 262144) != 0)) {
                        // The digits are recomposed exactly as they were split in step 4. A year
                        // therefore stays in 0..9999 and each byte field in 0..99.
                        int year = (counters[7] * 1000) + (counters[8] * 100) + (counters[9] * 10) + counters[10];
                        int first = (counters[3] * 10) + counters[4];
                        int second = (counters[5] * 10) + counters[6];
                        writeShort(14, year);
                        writeByte(16, first);
                        writeByte(17, second);
                        if (entryStep >= 0) {
                            nextScene = 2;
                        }
                        // Confirming here always leaves the screen. nextScene is set only
                        // when the screen was opened through entryStep.
                        hasQueuedKey();
                    } else if (actionMode == 1) {
                        if (entryStep > 0) {
                            nextScene = 2;
                            hasQueuedKey();
                        } else {
                            lastTouchY = 2;
                        }
                    }
                    if ((pressedKeys | heldKeys) != 0) {
                        if ((pressedKeys & 16384) != 0 || (heldKeys & 16384) != 0 || (pressedKeys & 131072) != 0 || (heldKeys & 131072) != 0) {
                            int delta = ((pressedKeys & 16384) != 0 || (heldKeys & 16384) != 0) ? 1 : -1;
                            // The cursor counts on-screen boxes 0..7, but counters[3..10] hold
                            // stored digits. Cursor 0-1 edits counters[5..6] (byte 17), cursor
                            // 2-3 edits counters[3..4] (byte 16) and cursor 4-7 edits the year
                            // in counters[7..10]. The paint loop uses the same mapping, so the
                            // two must change together.
                            int cursor = counters[11];
                            // The first two fields are stored swapped relative to the on-screen order
                            int digit = cursor <= 1 ? cursor + 2 : cursor <= 3 ? cursor - 2 : cursor;
                            // Adding 10 before the modulo keeps the digit in 0..9 when stepping
                            // down: 0 - 1 + 10 gives 9, and 9 + 1 gives 0.
                            counters[digit + 3] = (counters[digit + 3] + delta + 10) % 10;
                            normalizeDate(digit);
                            break;
                        } else if ((pressedKeys & 32768) != 0) {
                            // Cursor moves clamp to 0..7 rather than wrapping.
                            counters[11] = counters[11] - 1;
                            if (counters[11] < 0) {
                                counters[11] = 0;
                                break;
                            }
                        } else if ((pressedKeys & 65536) == 0 && (pressedKeys & 262144) == 0) {
                            // Any of the low ten key bits overwrites the digit under the cursor,
                            // then advances the cursor, stopping at box 7.
                            if ((pressedKeys & 1023) != 0) {
                                int cursor = counters[11];
                                int digit = cursor <= 1 ? cursor + 2 : cursor <= 3 ? cursor - 2 : cursor;
                                setInputValue(counters[digit + 3]);
                                counters[digit + 3] = readDigitInput(9);
                                normalizeDate(digit);
                                counters[11] = counters[11] + 1;
                                if (counters[11] > 7) {
                                    counters[11] = 7;
                                    break;
                                }
                            }
                        } else {
                            counters[11] = counters[11] + 1;
                            if (counters[11] > 7) {
                                counters[11] = 7;
                                break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (phase == 2) {
            drawHeader(0, false);
            graphics.setClip(0, 16, 128, 112);
            graphics.clipRect(0, 16, 128, 112);
            drawCachedGradient(graphics, 12254207, 3187197, 0, 128, 6);
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            switch (currentPhase) {
                case 0:
                case 1: {
                    widgets[1].setPalette(0);
                    widgets[1].drawString(graphics, labels[0], 64, 4, 17);
                    // Clipping to the 58x11 field cuts off text wider than the box.
                    graphics.setClip(35, 19, 58, 11);
                    graphics.clipRect(35, 19, 58, 11);
                    graphics.setColor(3165023);
                    graphics.drawRect(35, 19, 57, 10);
                    graphics.setColor(10470638);
                    graphics.fillRect(36, 20, 56, 9);
                    // Alternate between the two texts every other frame
                    String shown = blinkCounter % 2 == 0 ? inputDisplayAlt : inputDisplay;
                    // The width of inputDisplayAlt positions both texts, so the alternate text is drawn
                    // from the same left edge.
                    widgets[1].measureText(inputDisplayAlt);
                    int width = Sprite.textWidth;
                    widgets[1].drawString(graphics, shown, 64 - (width / 2), 21, 20);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.clipRect(0, 0, 128, 128);
                    widgets[1].drawTextBox(graphics, readString(rawBytes, 265), 64, 64, 115, 128, 0, true, 17);
                    break;
                }
                case 2:
                case 3:
                    widgets[1].setPalette(0);
                    widgets[1].drawString(graphics, labels[0], 60, 41, 40);
                    widgets[1].drawString(graphics, labels[1], 60, 50, 24);
                    graphics.setColor(10066346);
                    graphics.drawRect(68, 37, 6, 6);
                    graphics.drawRect(68, 50, 6, 6);
                    graphics.setColor(16777164);
                    graphics.fillRect(69, 38, 5, 5);
                    graphics.fillRect(69, 51, 5, 5);
                    if (counters[0] == 0) {
                        widgets[2].drawFrame(graphics, 2, 69, 36, 0, 0, 0);
                        break;
                    } else {
                        widgets[2].drawFrame(graphics, 2, 69, 49, 0, 0, 0);
                        break;
                    }
                case 4:
                case 5:
                    widgets[1].setPalette(0);
                    widgets[1].drawString(graphics, labels[0], 64, 31, 3);
                    int x = 9;
                    int column = 0;
                    int digit = 0;
                    // Ten columns: 2 and 5 draw a dot separator and the other eight draw digit
                    // boxes, 11 pixels apart from x = 9. digit counts only boxes, so it lines up
                    // with the cursor in counters[11].
                    while (column < 10) {
                        if (column == 2 || column == 5) {
                            widgets[1].drawString(graphics, ".", x, 55, 17);
                        } else {
                            graphics.setColor(10066346);
                            graphics.drawRect((x - 3) + 0, 54, 8, 8);
                            if (digit == counters[11]) {
                                graphics.setColor(10066346);
                            } else {
                                graphics.setColor(16777164);
                            }
                            graphics.fillRect((x - 3) + 0 + 1, 55, 7, 7);
                            x++;
                            // Columns 0-1 show counters[5..6], columns 3-4 show counters[3..4]
                            // and the rest show the year. This mirrors the cursor mapping in the
                            // update step.
                            if (column <= 1) {
                                widgets[1].drawNumber(graphics, counters[digit + 3 + 2], x, 55, 17);
                            } else if (column <= 4) {
                                widgets[1].drawNumber(graphics, counters[(digit + 3) - 2], x, 55, 17);
                            } else {
                                widgets[1].drawNumber(graphics, counters[digit + 3], x, 55, 17);
                            }
                            x--;
                            digit++;
                            if (digit - 1 == counters[11]) {
                                drawSprite(widgets[2], 5, x - 0, 48, 0, -1, 8);
                                drawSprite(widgets[2], 4, x - 0, 68, 0, 1, 8);
                            }
                        }
                        x += 11;
                        column++;
                    }
                    break;
                default:
                    break;
            }
            drawMenu(graphics, difficulty, 36);
            drawSelectionArrows();
        }
        if (phase == 3) {
            loadSaveData(true);
            // Resetting entryStep to -1 makes the next entry start at step 0. Clearing lastInput
            // forces a softkey refresh on the first input frame.
            entryStep = -1;
            lastInput = null;
        }
    }

    // Phases: 0 = init, 1 = update, 2 = paint.
    public static final void updateSplash(int phase) {
        if (phase == 0) {
            dialogResult = 0;
            dialogTimer = 0;
        }
        if (phase == 1) {
            if (dialogTextId == 237) {
                // This message closes by itself after 1500 ms
                setPendingPosition(-5, -5);
                // frameDelta accumulates each frame. Past 1500 the result is 2, the same as a
                // right-softkey confirm.
                dialogTimer = (int) (dialogTimer + frameDelta);
                if (dialogTimer > 1500) {
                    dialogResult = 2;
                    markKeysChanged();
                }
            } else {
                setPendingPosition(-2, -3);
                hasActionKey();
                if (actionMode != 0) {
                    // A softkey set to -5 is ignored, so a hidden key cannot close the dialog.
                    if (actionMode == 2 && connectRetries != -5) {
                        dialogResult = 2;
                        markKeysChanged();
                    } else if (actionMode == 1 && keyHeld != -5) {
                        dialogResult = 1;
                        markKeysChanged();
                    }
                }
            }
        }
        if (phase == 2) {
            // animFrame2 is advanced by one only for the dispatchKey(2) draw, with 31 wrapping to
            // 0. It is then restored, so the shared counter does not move.
            int savedFrame = animFrame2;
            animFrame2 = (animFrame2 + 1) % 32;
            dispatchKey(2);
            animFrame2 = savedFrame;
            scrollRegion(0, 20, 128, 91);
            widgets[1].setPalette(0);
            widgets[1].drawTextBox(graphics, readString(rawBytes, dialogTextId), 64, 64, 94, 79, 0, true);
            drawSelectionArrows();
        }
    }

    // Phases: 0 = init, 1 = update, 2 = paint.
    public static final void updatePurchase(int phase) {
        if (phase == 0) {
            stopSound();
            writeByte(18, 0);
            loadSaveData(true);
            Loader.init(GloftMBRC.instance);
            int loaderIndex = 0;
            // hoverButton maps to the Loader index with only 1 and 2 swapped. Any index outside
            // 0..6 falls back to 0.
            switch (hoverButton) {
                case 0:
                    loaderIndex = 0;
                    break;
                case 1:
                    loaderIndex = 2;
                    break;
                case 2:
                    loaderIndex = 1;
                    break;
                case 3:
                    loaderIndex = 3;
                    break;
                case 4:
                    loaderIndex = 4;
                    break;
                case 5:
                    loaderIndex = 5;
                    break;
                case 6:
                    loaderIndex = 6;
                    break;
                default:
                    break;
            }
            Loader.start(readString(rawBytes, 175), loaderIndex);
        }
        if (phase == 1) {
            // Only the first matching bit in this order is forwarded, so one key reaches the
            // Loader per frame. Bits 8192 and 262144 both send 25, and 0 means no key.
            int key = 0;
            if ((pressedKeys & 16384) != 0) {
                key = 21;
            } else if ((pressedKeys & 131072) != 0) {
                key = 32;
            } else if ((pressedKeys & 32768) != 0) {
                key = 23;
            } else if ((pressedKeys & 65536) != 0) {
                key = 24;
            } else if ((pressedKeys & 8192) != 0) {
                key = 25;
            } else if ((pressedKeys & 262144) != 0) {
                key = 25;
            } else if ((pressedKeys & 4096) != 0) {
                key = 26;
            } else if ((pressedKeys & 1) != 0) {
                key = 1;
            } else if ((pressedKeys & 2) != 0) {
                key = 2;
            } else if ((pressedKeys & 4) != 0) {
                key = 3;
            } else if ((pressedKeys & 8) != 0) {
                key = 4;
            } else if ((pressedKeys & 16) != 0) {
                key = 5;
            } else if ((pressedKeys & 32) != 0) {
                key = 6;
            } else if ((pressedKeys & 64) != 0) {
                key = 7;
            } else if ((pressedKeys & 128) != 0) {
                key = 8;
            } else if ((pressedKeys & 256) != 0) {
                key = 9;
            } else if ((pressedKeys & 512) != 0) {
                key = 10;
            } else if ((pressedKeys & 1024) != 0) {
                key = 11;
            }
            boolean done = Loader.update(key);
            if (Loader.url != null) {
                // Bit 0 of flags is cleared before the URL goes to the platform.
                flags &= -2;
                try {
                    ((MIDlet) GloftMBRC.instance).platformRequest(Loader.url);
                } catch (Exception e) {
                }
                // The URL is cleared whether or not the request throws, so each URL is requested
                // at most once.
                Loader.url = null;
            }
            // hasQueuedKey runs after the URL handling, so a URL produced on the final update
            // is still requested.
            if (done) {
                hasQueuedKey();
            }
        }
        if (phase == 2) {
            Loader.paint(graphics);
        }
    }

    /**
     * Palette 0 is set on every call, so a palette left by earlier draws does not carry over.
     */
    static final void drawLabel(String str, int x, int y, int anchor) {
        widgets[1].setPalette(0);
        widgets[1].drawString(graphics, str, x, y, anchor);
    }
}
