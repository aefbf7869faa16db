import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared; drawing targets a 128x128 area.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Load cursor for loadNextResource; its drawElapsed progress is dayTick*100/frameLimit.
     */
    public static int dayTick;

    public static int frameLimit;

    public static int focusedItem;

    public static int[] keyBuffer;

    public static Sprite sprites[];

    public static int spriteCount;

    public static int[] spriteOffsets;

    public static Sprite widgets[];

    public static int frameCount;

    public static int[] colors;

    public static Sprite buttons[];

    public static int coinCount2;

    public static int[] dataIndex;

    public static Object[] dataObjects;

    public static int pageIndex;

    public static int[] extraTable;

    public static Object dataCache[];

    public static byte[] rawBytes;

    public static int[] intTable;

    public static boolean animating;

    public static int extraCount;

    public static int[] colorTable;

    public static Object objectCache[];

    public static int statusValue;

    public static int chartRight;

    public static int chartTop;

    public static int menuState;

    public static int fontHeight;

    public static int chargeProgress;

    public static boolean soundOn;

    /**
     * Non-zero lets updateTimer run; see the modes there.
     */
    static int dirtyFlag = 1;

    public static int resultCode;

    public static int bannerHeight;

    public static int moveDirection;

    static final int colorsTopA[];

    public static boolean compact;

    public static int blinkFrame;

    static boolean flagReady;

    final static int layoutA[];

    static final int layoutACounts[];

    final static int layoutB[];

    static final int layoutBCounts[];

    final static int layoutC[];

    static final int layoutCCounts[];

    final static int colorSchemes[];

    static int[] stepIds;

    static int[] stepCounts;

    static int mapWidth;

    static int mapHeight;

    static int mapTiles;

    static Sprite activeSprite;

    static int startX;

    static int startY;

    static int currentX;

    static int currentY;

    static boolean active;

    static String buildTag;

    static String buildDate;

    static int bgX;

    static int bgY;

    static Sprite cursorSprite;

    static int cursorState;

    static Sprite focusSprite;

    static int focusState;

    static String helpLines[];

    static int helpPageCount;

    static boolean pendingFlag;

    static int selected;

    static boolean hasSavedGame;

    public static Graphics graphics;

    public static long frameDelta;

    public static int frameCounter;

    public static int animFrame2;

    public static int keyQueue[];

    public static int buttonWidth;

    public static int buttonHeight;

    public static int pressedKeys;

    public static int heldKeys;

    public static int difficulty;

    public static int selectedSub;

    public static int endState;

    public static boolean demoMode;

    public static int backgroundColor2;

    public static int colorSecondary;

    public static Image backBuffer;

    public static boolean bufferReady;

    static int animTick3;

    static boolean inMenu;

    // Loads one resource per call; returns true once every resource is loaded.
    public static final boolean loadNextResource()
    {
        // A negative dayTick loads nothing on this call but is still incremented below, so it
        // delays loading until the cursor reaches zero.
        if (dayTick >= 0)
        {
            if (dayTick == 0)
            {
                // Resources load in one fixed order: widgets, buttons, sprites, then dataCache,
                // dataObjects, objectCache. With spriteCount 3, frameCount 2 and focusedItem 1,
                // ticks 0-2 fill widgets, 3-4 buttons, 5 sprites, and data starts at tick 6.
                frameLimit = spriteCount + frameCount + focusedItem + pageIndex + coinCount2 + extraCount;

                // An existing widgets array is kept, while the other arrays are replaced each time
                // loading restarts from zero.
                if (spriteCount > 0 && widgets == null)
                    widgets = new Sprite[spriteCount];
                if (frameCount > 0)
                    buttons = new Sprite[frameCount];

                if (focusedItem > 0)
                    sprites = new Sprite[focusedItem];
                if (pageIndex > 0)
                    dataCache = new Object[pageIndex];
                if (coinCount2 > 0)
                    dataObjects = new Object[coinCount2];
                if (extraCount > 0)
                    objectCache = new Object[extraCount];
            }

            // True only for the very last resource of the whole load.
            boolean loadFlag = dayTick == frameLimit - 1 ? true : false;

            if (dayTick < spriteCount + frameCount + focusedItem)
            {


                int temp2 = 0;
                int[] buffer = null;
                Sprite[] target = null;

                if (dayTick < spriteCount)
                {
                    temp2 = dayTick;
                    buffer = spriteOffsets;
                    target = widgets;
                } else if (dayTick < spriteCount + frameCount)
                {
                    temp2 = dayTick - spriteCount;
                    buffer = colors;
                    target = buttons;
                } else
                {
                    temp2 = dayTick - spriteCount - frameCount;
                    buffer = keyBuffer;
                    target = sprites;
                }

                int index;

                // Each table holds pairs: slot temp2*2 is the resource index and slot temp2*2+1
                // the init parameter, so temp2 3 reads entries 6 and 7. A negative index skips the
                // slot, and a slot that is already filled is not loaded again.
                if ((index = buffer[temp2 << 1]) >= 0 && target[temp2] == null)
                {
                    target[temp2] = new Sprite(loadResource(index, loadFlag), 0);
                    // initSequence ends in resetState, which reads widgets[1]. So widgets[1] must
                    // already be loaded when resource 5 arrives, and the same holds for widgets[6]
                    // and for the spacing writes below.
                    if (index == 5)
                        initSequence(widgets[6]);
                    if (index == 2)
                        widgets[1].spacing = 6;
                    if (index == -1)
                        widgets[1].spacing = 6;

                    if (index == -1 || index == 2 || index == 2 || index == -1 || index == -1)
                    {
                        // For index 2 the table value replaces initParam only for the init call,
                        // and the old value is put back afterwards.
                        int temp = target[temp2].initParam;
                        if (index == 2)
                        {
                            target[temp2].initParam = buffer[(temp2 << 1) + 1];
                        }
                        target[temp2].init(buffer[(temp2 << 1) + 1], true);

                        if (index == 2)
                        {
                            target[temp2].initParam = temp;
                        }
                    } else target[temp2].init(buffer[(temp2 << 1) + 1], false);
                } else if (index == 2)
                {
                    // A slot holding index 2 that is already loaded is initialised again on every
                    // pass.
                    target[temp2].init(buffer[(temp2 << 1) + 1], true);
                }
                // clearCache runs once, right after the last sprite slot and before any data
                // resource.
                if (dayTick == spriteCount + frameCount + focusedItem - 1)
                    Sprite.clearCache();
            } else if (dayTick < frameLimit)
            {

                int offset = dayTick - spriteCount - frameCount - focusedItem;

                int index2 = 0;
                int[] buffer2 = null;
                Object[] target2 = null;

                if (offset < pageIndex)
                {
                    index2 = offset;
                    buffer2 = extraTable;
                    target2 = dataCache;
                } else if (offset < pageIndex + coinCount2)
                {
                    index2 = offset - pageIndex;
                    buffer2 = dataIndex;
                    target2 = dataObjects;
                } else
                {
                    index2 = offset - pageIndex - coinCount2;
                    buffer2 = colorTable;
                    target2 = objectCache;
                }

                int index3 = buffer2[index2];

                // The first two extraTable entries are not stored in dataCache. Entry 0 becomes
                // the text bank read by readString, and entry 1 becomes intTable, so dataCache[0]
                // and dataCache[1] stay null.
                if (offset < pageIndex && index2 == 0)
                    rawBytes = loadResource(index3, loadFlag);
                else if (offset < pageIndex && index2 == 1)
                {
                    // Big-endian 16-bit values.
                    byte[] buf;
                    int size;
                    intTable = new int[(size = (buf = loadResource(index3, loadFlag)).length) >> 1];
                    for (int i = 0; i < size; i += 2)
                    {
                        // Two bytes make one entry, high byte first: 0x01, 0x2C gives 300.
                        intTable[i >> 1] = ((buf[i] & 0xff) << 8) + (buf[i + 1] & 0xff);
                    }
                } else
                {
                    target2[index2] = loadResource(index3, loadFlag);
                }
            }
        }
        dayTick++;
        // The dayTick > 0 test keeps the negative countdown from reporting completion. With all
        // counts zero, the call at tick 0 already returns true. Later calls keep returning true
        // and restart the music, because dayTick only grows.
        if (dayTick >= frameLimit && dayTick > 0)
        {
            startBackgroundMusic();
            buttonHeight = 0;
            buttonWidth = 0;
            return true;
        }
        return false;
    }

    // Draw the loading screen for progress i1 (0..100): clear the screen, draw
    // the bar frames, the "xx%" label and a text line from the resource text set.
    public static final void drawProgress(final Graphics g, final int i1)
    {
        g.setClip(0, 0, 128, 128);
        g.clipRect(0, 0, 128, 128);

        g.setColor(0);

        g.fillRect(0, 0, 128, 128);
        int num = 0;
        int num2 = 0;
        int posX = 0;
        drawPanelBackground(difficulty, 52, 99);

        if (widgets != null && widgets[0] != null)
        {
            widgets[0].drawFrame(g, 0, 64, 64, 0, 0, 0);
            // Frame 0 is drawn first, then a frame from 16 to 30 by progress: 0% gives 16, 50%
            // gives 23, 100% gives 30.
            widgets[0].drawFrame(g, 16 + i1 * 14 / 100, 64, 64, 0, 0, 0);
        }

        if (widgets != null && widgets[1] != null)
        {
            widgets[1].setPalette(0);
            widgets[1].drawString(g, "" + i1 + "%", 64, 64, 17);
        }

        // The text line appears only once the text bank has loaded, so early frames show just the
        // bar and percentage.
        if (widgets != null && widgets[1] != null && rawBytes != null && readString(rawBytes, 175) != null)
        {
            widgets[1].setPalette(0);
            widgets[1].drawString(g, readString(rawBytes, 175), 64, 93, 3);
        }
    }

    // Per-frame loading-progress driver: derive a 0..100 percentage from the
    // resource-load index (dayTick + 4 guards a zero total) and delegate the
    // drawing to drawProgress.
    public static final void drawElapsed(final Graphics g)
    {
        if (animating)
        {
            final int n = (frameLimit > 0) ? frameLimit : (dayTick + 4);
            // frameLimit 40 at dayTick 10 gives 25%. The clamp matters because dayTick keeps
            // rising past frameLimit.
            int eTime = dayTick * 100 / n;
            if (eTime > 100)
            {
                eTime = 100;
            }
            drawProgress(g, eTime);
        }
    }


    // Draws the title bar with the given text into the back buffer once, then
    // blits the cached buffer on later calls.
    public static final void drawMessage(Graphics g, final String s)
    {
        // Once drawn, the bar is reused and later text is ignored until bufferReady is cleared.
        if (bufferReady)
        {
            g.drawImage(backBuffer, 0, 0, 20);
            return;
        }

        final Graphics g2 = g;
        g = backBuffer.getGraphics();

        drawCachedGradient(g, backgroundColor2, colorSecondary, 0, 128, 6);

        // Value 8 draws neither the header bar nor the text.
        if (keyQueue[animFrame2] != 8)
        {
            drawHeaderBar(g, difficulty, true);
            if (keyQueue[animFrame2] != 13 && keyQueue[animFrame2] != 14 && keyQueue[animFrame2] != 140 && !demoMode)
            {
                buttons[0].drawFrame(g, 7, 2, 1, 0, 0, 0);
            }
        }

        final int n4 = 0;
        int n5 = 59;
        // keyQueue is read modulo 32, so it needs at least 32 entries. The text sits at x 64 in
        // the listed states and at x 59 otherwise.
        if ((keyQueue[animFrame2] == 141 || keyQueue[animFrame2] == 140 || keyQueue[animFrame2] < 15) && keyQueue[(animFrame2 + 1) % 32] != 40)
        {
            n5 = 64;
        }

        if (keyQueue[animFrame2] != 8)
        {
            widgets[1].setPalette(0);
            if ((keyQueue[animFrame2] >= 15 && keyQueue[animFrame2] <= 24) || keyQueue[animFrame2] == 40 || keyQueue[animFrame2] == 10)
            {
                n5 += 0;
            }
            widgets[1].drawString(g, s, n5, 4, 1);
        }

        g = g2;
        g.drawImage(backBuffer, 0, 0, 20);
        bufferReady = true;
    }

    public static final void drawSprite(final Sprite ngSprite, int index, final int n2, final int n3, final int n4, final int anchor, final int flag)
    {
        // Bit 4 of frameCounter flips every 4 ticks, so the offset (n4, anchor) applies for 4 ticks
        // and not the next 4. Compact mode never offsets.
        if ((frameCounter & 4) != 0 && !compact)
        {
            ngSprite.drawFrame(graphics, index, n2 + n4, n3 + anchor, 0, 0, 0);
        } else
        {
            ngSprite.drawFrame(graphics, index, n2, n3, 0, 0, 0);
        }
    }

    public static final void drawPanel(final boolean b)
    {
        int animType = b ? 1 : 0;
        // flagReady makes the animation restart only on the first call after it is set.
        if (flagReady)
        {
            widgets[4].setAnimation(animType, false);
            flagReady = false;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        final int n5 = 0;
        int n6 = 64;
        final int n7 = 0;


        if (b)
        {

            widgets[4].drawAnimation(graphics, 64, 53, 0, 0, 0);

            final int power = moveDirection;
            final int bestScore = bannerHeight;
            // The score line shows only for positive multiples of 5.
            final boolean b2 = bestScore > 0 && bestScore % 5 == 0;
            int n8 = 0;
            if (power != 0)
            {
                ++n8;
            }
            if (b2)
            {
                ++n8;
            }

            if (n8 > 0)
            {
                graphics.setColor(0xffffff);
                n6 += n7 + 1;
                // One text line is 9 px plus a 5 px margin, so two lines give a 23 px box.
                graphics.fillRect(21, 64, 86, n8 * 9 + 5);
                graphics.setColor(0);
                graphics.drawRect(21, 64, 85, n8 * 9 + 5);
                widgets[1].setPalette(0);
                // n6 reaches 68, where the first line is drawn. After a power line the score line
                // drops to 77.
                n6 += 3;

                if (power == -1)
                {
                    widgets[1].drawString(graphics, readString(rawBytes, 134), 64, 68, 17);
                    n6 += 9;
                } else if (power == 1)
                {
                    widgets[1].drawString(graphics, readString(rawBytes, 133), 64, 68, 17);
                    n6 += 9;
                }

                if (b2)
                {
                    final int soundFlag = bestScore;
                    String label = "" + soundFlag;
                    label += " ";
                    label += readString(rawBytes, 135);
                    widgets[1].drawString(graphics, label, 64, n6, 17);
                }
            }
        } else
        {
            widgets[4].drawAnimation(graphics, 64, 53, 0, 0, 0);
        }

        // In demo mode, once the animation ends and nothing is busy, the scene advances.
        if (widgets[4].isAnimationDone() && demoMode && selected == 0)
        {
            stopSound();
            hasQueuedKey();
        }
    }

    public static final void drawIntro()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        widgets[1].setPalette(1);

        widgets[1].measureText(readString(rawBytes, 81));

        final int maxWidth = Sprite.textWidth << 1;

        widgets[1].spacing = 4;

        // The box is 2*textWidth wide and 12 px per laid-out line, centred on (64, 64). Three
        // lines give a 36 px box from y 46.
        final int n3 = Sprite.lineCount * 12;

        Box.fillBlended(graphics, colorsTopA[difficulty], 64 - Sprite.textWidth,
            64 - n3 / 2, maxWidth, n3, 50);

        graphics.setColor(0x0);
        graphics.drawRect(64 - Sprite.textWidth, 64 - n3 / 2, maxWidth - 1, n3 - 1);

        widgets[1].drawTextBox(graphics, readString(rawBytes, 81), 64, 64, 121, 64, -1, true);

        setPendingPosition(-5, -5);
    }

    public static final void drawChart(int n, int n2, int n3, final int n4, final boolean b, final boolean b2, final int n5, final int n6, int n7, final int n8, final boolean b3, final int n9, final int n10, final String s, final String s2)
    {
        // The axis ends are stored for later callers, and n7 and n8 extend the axes past the plot
        // area.
        chartRight = n + n3 + n7;
        chartTop = n2 - n4 - n8;

        if (b3)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(n, n2 - n4 - 2, n3 + 3, n4 + 2);
            graphics.setColor(11331071);

            for (int i = 0; i <= n5; ++i)
            {
                // Grid spacing is integer n3/n5, so 100 px over 4 steps gives 25 px. n5 must be
                // nonzero when b3 or b is set, and n6 when b3 or b2 is set.
                graphics.drawLine(n + 1 + (n3 / n5) * i, n2 - 1, n + 1 + (n3 / n5) * i, n2 - n4 - 1);

            }
            for (int i = 0; i <= n6; ++i)
            {
                graphics.setColor(11331071);
                graphics.drawLine(n + 1, n2 - 1 - (n4 / n6) * i, n + n3, n2 - 1 - (n4 / n6) * i);

                graphics.setColor(0);
                for (int j = 0; j <= n5; ++j)
                {
                    graphics.drawLine(n + 1 + (n3 / n5) * j, n2 - 1 - (n4 / n6) * i, n + 1 + (n3 / n5) * j,
                        n2 - 1 - (n4 / n6) * i);
                }
            }
        }

        // Axes and arrow heads.
        graphics.setColor(0);
        graphics.drawLine(n - 1, n2 + 1, n - 1, chartTop);
        graphics.drawLine(n - 1, n2 + 1, chartRight, n2 + 1);
        graphics.drawLine(chartRight - 1, n2, chartRight - 1, n2 + 2);
        graphics.drawLine(chartRight - 2, n2 - 1, chartRight - 2, n2 + 3);
        graphics.drawLine(n - 2, chartTop + 1, n, chartTop + 1);
        graphics.drawLine(n - 3, chartTop + 2, n + 1, chartTop + 2);

        // Axis labels and tick marks.
        graphics.setColor(9348032);
        if (b)
        {
            widgets[1].setPalette(0);
            for (int i = 0; i <= n5; ++i)
            {
                graphics.fillRect(n + 1 + i * (n3 / n5), n2 + 3, 1, 2);
                if (n9 >= 0)
                {
                    widgets[1].drawNumber(graphics, n9 + i,
                        n + 1 + i * (n3 / n5), n2 + 6, 17);
                }
            }
            widgets[1].drawString(graphics, s, chartRight + 1, n2 + 1, 6);
        }
        if (b2)
        {
            widgets[1].setPalette(0);
            int stepY = n4 / n6;
            // A 7 px minimum keeps labels from overlapping, so ticks can rise above the grid when
            // n4/n6 is below 7.
            if (stepY < 7)
            {
                stepY = 7;
            }
            for (int i = 0; i <= n6; ++i)
            {
                graphics.fillRect(n - 4, n2 - 1 - i * stepY, 2, 1);
                if (i > 0)
                {
                    if (n10 == 1)
                    {
                        // The label frame counts down from 7 at the first tick.
                        sprites[0].drawFrame(graphics, 8 - i,
                            n - 4 - 1 + 0 - 4,
                            n2 - 1 - i * stepY, 0, 0, 0);
                    } else if (n10 == 2)
                    {
                        // Labels read 20, 40, 60 upward.
                        widgets[1].drawNumber(graphics, 20 + (i - 1) * 20,
                            n - 4 - 1, n2 - i * stepY, 10);
                    }
                }
            }
            widgets[1].measureText(s2);
            // The label is centred on the axis but kept at least 4 px from the left edge.
            int labelX = n - Sprite.textWidth / 2;
            if (labelX < 4)
            {
                labelX = 4;
            }
            widgets[1].drawString(graphics, s2, labelX + 0, chartTop - 3, 36);
        }
    }

    public static final boolean drawConfirmDialog(final int n)
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        final int n3 = 0;

        graphics.setColor(16750848);

        drawPanelBackground(difficulty, 14, 113);

        widgets[1].setPalette(0);

        drawFlashing(widgets[1], 64, 120, 3);

        int value = 0;

        widgets[1].drawString(graphics, new StringBuffer().append(readString(rawBytes, 173)).append(readString(rawBytes, 50 + difficulty)).toString(), 64, 21, 17);

        widgets[1].setPalette(0);

        int transp1 = 0;

        // Two entries per difficulty: difficulty 1 with selectedSub 1 reads entries 3 and 139.
        widgets[1].drawString(graphics, readString(rawBytes, difficulty * 2 + selectedSub + transp1), 64, 45, 17);

        // True when the text box reports a positive result.
        if (widgets[1].drawTextBox(graphics, readString(rawBytes, 136 + difficulty * 2 + selectedSub), 64, 84, 96, 50, n, true) > 0)
        {
            return true;
        }
        return false;
    }

    // Border rings of width b around the rect, then a grey outline with cut corners.
    public static final void drawFrame(final int n, final int n2, final int n3, final int n4, final int b, final int color)
    {
        graphics.setColor(color);

        // Ring i grows outward by i, so width 1 draws a single rectangle.
        for (int i = 0; i < b; ++i)
        {
            final int ofs = i;
            graphics.drawRect(n - ofs, n2 - b + ofs, n3 + ofs * 2, n4 + (b - ofs * 2));
        }

        graphics.setColor(0x444444);
        graphics.drawLine(n - b, n2 + n4 - b, n - b, n2);

        graphics.drawLine(n - b, n2, n + 1, n2 - b - 1);

        graphics.drawLine(n + 1, n2 - b - 1, n + n3 - 1, n2 - b - 1);

        graphics.drawLine(n + n3 - 1, n2 - b - 1, n + n3 + b, n2);


        graphics.drawLine(n + n3 + b, n2, n + n3 + b, n2 + n4 - b);

        graphics.drawLine(n + n3 + b, n2 + n4 - b, n + n3 - 1, n2 + n4 + 1);

        graphics.drawLine(n + n3 - 1, n2 + n4 + 1, n + 1, n2 + n4 + 1);

        graphics.drawLine(n + 1, n2 + n4 + 1, n - b, n2 + n4 - b);

    }

    public static final void drawBarLarge(int n, int n2, final int n3, final boolean b)
    {
        if (b && pendingFlag)
        {
            // A pressed focused bar shifts 1 px right and down.
            ++n;
            ++n2;
        }
        if ((pressedKeys | heldKeys) != 0)
        {
            animTick3 = 0;
        }

        int n5 = n3 == 0 ? 0 : 1;


        // Focused bars alternate between two colour sets (blink).
        final int n6 = b && animTick3 % 7 < 3 ? n5 : (n5 + 1);
        // Each colour set takes 4 table entries. Unfocused or off-phase bars use set n5+1, so n3 0
        // gives offset 0 or 4.
        n5 = n6 << 2;
        int n7 = n2;

        for (int i = 0; i < layoutACounts.length; ++i)
        {
            graphics.setColor(layoutA[n5 + i]);
            // Stripes stack downward in a 122 px bar centred on n.
            graphics.fillRect(n - 61, n7, 122, layoutACounts[i]);
            n7 += layoutACounts[i];
        }

        drawFrame(n - 61, n2, 122, 21, 1, 15658734);
    }

    public static final void drawBarSmall(int n, int n2, final int n3, final boolean b)
    {
        if (b && pendingFlag)
        {
            ++n;
            ++n2;
        }
        if ((pressedKeys | heldKeys) != 0)
        {
            animTick3 = 0;
        }

        int n5 = n3 == 0 ? 0 : 1;

        final int n6 = b && animTick3 % 7 < 3 ? n5 : (n5 + 1);
        n5 = n6 << 2;
        int n7 = n2;

        for (int i = 0; i < layoutBCounts.length; ++i)
        {
            graphics.setColor(layoutB[n5 + i]);

            graphics.fillRect(n - 61, n7, 122, layoutBCounts[i]);

            n7 += layoutBCounts[i];
        }

        drawFrame(n - 61, n2, 122, 11, 1, 15658734);
    }

    public static final void drawBarNarrow(int n, int n2, final int n3, final boolean b)
    {
        if (b && pendingFlag)
        {
            ++n;
            ++n2;
        }
        if ((pressedKeys | heldKeys) != 0)
        {
            animTick3 = 0;
        }

        int n5 = n3 == 0 ? 0 : 1;

        final int n6 = b && animTick3 % 7 < 3 ? n5 : (n5 + 1);
        n5 = n6 << 2;
        int n7 = n2;

        for (int i = 0; i < layoutCCounts.length; ++i)
        {
            graphics.setColor(layoutC[n5 + i]);
            graphics.fillRect(n - 42, n7, 85, layoutCCounts[i]);

            n7 += layoutCCounts[i];
        }

        drawFrame(n - 42, n2, 85, 11, 1, 15658734);
    }

    public static final void drawHeader(final int n, final boolean b)
    {
        drawHeaderBar(graphics, n, b);
    }

    public static final void drawHeaderBar(final Graphics g, int n, final boolean b)
    {
        if (inMenu)
        {
            n = 0;
        }
        g.setColor(colorSchemes[n]);
        g.fillRect(0, 0, 128, 15);

        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 0);

        // A 1 px white line under the 15 px bar.
        g.fillRect(0, 15, 128, 1);
    }

    public static final void setTimer(final int tick, final int level)
    {
        menuState = tick;
        fontHeight = level;
        chargeProgress = 0;
    }

    // Advances the countdown (in milliseconds); returns true once it has run out.
    public static final boolean updateTimer(final boolean b)
    {
        // dirtyFlag 0 freezes the countdown, 2 runs it only when b is set, and 3 runs it at half
        // speed when b is clear.
        if (dirtyFlag != 0 && (dirtyFlag != 2 || b))
        {
            // Whole seconds left: fontHeight 60 with chargeProgress 45500 ms gives 15.
            final int t = fontHeight - chargeProgress / 1000;
            long dt = frameDelta;
            if (dirtyFlag == 3 && !b)
            {
                dt = frameDelta >> 1;
            }

            // Only state 1 counts down, though drawTimer shows states 1 to 3.
            switch (menuState)
            {

                case 1:
                    if (t == 5 || t == 10)
                    {
                        playSoundLoop(1, false);
                    } else if (t == 15)
                    {
                        playSoundLoop(1, true);
                    }

                    // Elapsed time only grows while soundOn is false.
                    if (!soundOn)
                    {
                        chargeProgress += dt;
                    }

                    // Fires only once elapsed time is strictly past the limit. The level advances
                    // only while endState is 0.
                    if (chargeProgress > fontHeight * 1000)
                    {
                        playSound(2);
                        if (endState == 0)
                        {
                            advanceLevel();
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    // Draws the remaining seconds; during the last 15 seconds the digits blink.
    public static final void drawTimer()
    {
        int t;
        switch (menuState)
        {
            case 0:
                return;

            case 1:
            case 2:
            case 3:
                {
                    t = fontHeight - chargeProgress / 1000;
                    if (t < 0)
                        t = 0;

                    boolean blink = false;
                    if (t <= 15)
                    {
                        widgets[1].setPalette(1);
                        // In the last 15 seconds the digits are hidden for 512 ms of every 1024.
                        blink = ((chargeProgress & 512) == 0);
                    } else
                        widgets[1].setPalette(0);

                    if (!blink)
                    {
                        // Tens and units are drawn at fixed positions, so 7 shows as 0 and 7.
                        widgets[1].drawNumber(graphics, t / 10, 4, 8, 0);
                        widgets[1].drawNumber(graphics, t % 10, 11, 8, 0);
                    }
                }
                break;
        }
    }

    public static final void initSequence(final Sprite ngSprite)
    {
        // The step arrays are allocated once and reused by later sequences.
        if (stepIds == null)
        {
            stepIds = new int[10];
            stepCounts = new int[10];
            helpLines = new String[3];
        }
        activeSprite = ngSprite;
        resetState();
    }

    public static final void resetSequence()
    {
        mapWidth = 0;
        mapTiles = 0;
        mapHeight = 0;
    }

    public static final void resetState()
    {
        resetSequence();
        startX = 0;
        startY = 0;
        currentX = 0;
        currentY = 0;
        active = true;
        bgX = 1;
        bgY = 1;
        cursorSprite = widgets[1];
        cursorState = 0;
        focusSprite = widgets[1];
        focusState = 0;
        helpPageCount = 0;
        mapTiles = 0;
    }

    public static final void pushStep(final int i1, final int i2)
    {
        // stepIds holds 10 entries; mapTiles is both the count and the next slot.
        stepIds[mapTiles] = i1;
        stepCounts[mapTiles] = i2;
        ++mapTiles;
    }

    public static final void startSequence()
    {
        mapWidth = 0;
        // At least one step must be pushed before this call.
        mapHeight = stepCounts[mapWidth] - 1;
        activeSprite.setAnimation(stepIds[mapWidth], false);
    }

    // Plays the queued animation steps, each repeated stepCounts[step] times.
    public static final void drawSequence(final Graphics g, final int n, final int n2)
    {
        if (!active)
        {
            return;
        }
        if (activeSprite.isAnimationDone())
        {
            if (stepCounts[mapWidth] > 0)
            {
                if (mapHeight == 0)
                {
                    ++mapWidth;
                    mapHeight = stepCounts[mapWidth] - 1;
                } else
                    --mapHeight;
            }
            activeSprite.setAnimation(stepIds[mapWidth], false);
        }
        activeSprite.drawAnimation(g, n, n2, 0, 0, 0);
    }

    public static final void setStart(final int n, final int n2)
    {
        currentX = n;
        startX = n;
        currentY = n2;
        startY = n2;
    }

    public static final void setCurrent2(final int n, final int n2)
    {
        currentX = n;
        currentY = n2;
        if (startX > currentX)
        {
            // bgX and bgY hold the absolute distance from the start point; resetState sets them to
            // 1.
            bgX = startX - currentX;
        } else
            bgX = currentX - startX;
        if (startY > currentY)
        {
            bgY = startY - currentY;
            return;
        }
        bgY = currentY - startY;
    }

    public static final void setTitle(final String tag, final String date)
    {
        buildTag = tag;
        buildDate = date;
        // blinkFrame is reset only when no saved game exists.
        if (!hasSavedGame)
        {
            blinkFrame = 0;
        }
    }

}
