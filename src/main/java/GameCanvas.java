import com.nokia.mid.sound.Sound;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas: shared static state, resource lookup tables and the gradient and bar drawing helpers.
public final class GameCanvas extends Canvas implements Runnable {
    static int bufferSize = 29000;
    public static GameCanvas current;
    public static Box engine;
    public static int dayTick;
    public static int currentPack;
    public static int focusedItem;
    public static int[] keyBuffer;
    public static Sprite[] sprites;
    public static int spriteCount;
    public static int[] auxSpriteIds;
    public static Sprite[] auxSprites;
    public static int frameCount;
    public static int[] overlaySpriteIds;
    public static Sprite[] overlaySprites;
    public static int coinCount2;
    public static int[] dataIndex;
    public static Object[] dataObjects;
    public static int pageIndex;
    public static int[] cacheIds;
    public static Object[] cachedObjects;
    public static String[] cachedNames;
    public static byte[] packData;
    public static int[] packOffsets;
    public static int[] counters;
    public static long[] timestamps;
    public static String[] labels;
    public static boolean animating;
    public static int extraCount;
    public static int[] extraIds;
    public static Object[] objectCache;
    public static int[] indexTable;
    public static int stateTimer;
    public static int gameState;
    public static int previousState;
    public static int nextState;
    public static int subState;
    public static int menuSelection;
    public static int menuScroll;
    public static boolean paused;
    static int dirtyFlag = 1;
    public static int pressedKeys;
    public static int heldKeys;
    public static int releasedKeys;
    public static int lastKey;
    public static int keyRepeatTimer;
    static boolean cheatEnabled;
    public static int pendingState;
    public static byte keyCodeUp;
    public static byte keyCodeDown;
    public static byte keyCodeLeft;
    public static byte keyCodeRight;
    public static int score;
    public static int highScore;
    public static int level;
    public static int levelTime;
    public static int timeLeft;
    public static int combo;
    public static int bonusCount;
    public static int coinCount;
    public static int heartCount;
    public static int gemCount;
    public static int tierIndex;
    public static int[] tierGains;
    public static int cursorX;
    public static int cursorY;
    public static int cursorRow;
    public static int cursorColumn;
    public static int columnCount;
    public static int rowCount;
    public static int boardSize;
    public static byte[] saveData;
    public static boolean firstRun;
    static final int[] themeTopColors;
    static final int[] themeMiddleColors;
    static final int[] themeBottomColors;
    static final int[] highlightTopColors;
    static final int[] highlightBottomColors;
    static final int[] themeAccentColors;
    static int gradStartR;
    static int gradStartG;
    static int gradStartB;
    static int gradEndR;
    static int gradEndG;
    static int gradEndB;
    static int gradStripHeight;
    static int gradLeftX;
    static int gradRightX;
    static int gradStartY;
    static int gradEndY;
    static int gradSteps;
    static int gradStepR;
    static int gradStepG;
    static int gradStepB;
    public static int cachedGradStart;
    public static int cachedGradEnd;
    public static int fadeStep;
    public static int fadeTarget;
    public static boolean fading;
    public static int bannerX;
    public static int bannerY;
    public static int bannerWidth;
    static int stepIndex;
    static int cheatTarget;
    static int[] cheatKeys;
    static int[] cheatSteps;
    static int cheatMessageTimer;
    public static boolean helpVisible;
    public static String[] helpLines;
    public static int helpPage;
    public static int helpPageCount;
    public static int helpScroll;
    public static StringBuffer inputText;
    public static String helpText;
    public static int entryStep;
    public static final byte[] daysInMonth;
    static boolean dateValid;
    static final int[] layoutA;
    static final int[] layoutACounts;
    static final int[] layoutB;
    static final int[] layoutBCounts;
    static final int[] layoutC;
    static final int[] layoutCCounts;
    static final int[] colorSchemes;
    static int[] layoutXs;
    static int[] layoutYs;
    static int layoutCount;
    static int layoutIndex;
    static int layoutOffset;
    static Sprite cursorSprite;
    static int cursorFrame;
    static int cursorTimer;
    static int selectionStart;
    static int selectionEnd;
    static boolean active;
    static String titleText;
    static String subtitleText;
    static int titleX;
    static int titleY;
    static int subtitleX;
    static int subtitleY;
    static int titleTimer;
    static Sprite titleSprite;
    static int titleFrame;
    static Sprite iconSprite;
    static int iconFrame;
    static String[] menuLabels;
    static int menuCount;
    static int menuTop;
    static boolean menuOpen;
    static boolean menuLocked;
    static int popupX;
    static int popupY;
    static int popupTimer;
    static String dateLabel;
    static String messageTitle;
    static String messageBody;
    static String messageYes;
    static String messageNo;
    static String okLabel;
    static String backLabel;
    static String nextLabel;
    static String pauseLabel;
    static int textX;
    static int textY;
    static int textWidth;
    static int textHeight;
    static int lineHeight;
    static int lineCount;
    static int scrollOffset;
    static int scrollMax;
    static int pageIndex;
    static int pageCount;
    static int textColor;
    static int[] achievementTotals;
    static int[] achievementDone;
    static int rankIndex;
    static int rankCount;
    static int animLeft;
    static boolean hasSavedGame;
    static String inputDisplay;
    static String inputDisplayAlt;
    static int lastKeyPressed;
    static int keyPressCount;
    static int keyPressTime;
    static char[][] keyLetters;
    public static Graphics graphics;
    public static int frameTime;
    public static long currentTime;
    public static long lastFrameTime;
    public static long startTime;
    public static int elapsedTime;
    public static int frameDelay;
    public static int fps;
    public static int frameCounter;
    public static boolean running;
    public static boolean hidden;
    public static int[] keyStates;
    public static boolean repaintNeeded;
    public static boolean fullRepaint;
    public static int screenWidth;
    public static int screenHeight;
    public static boolean isLoading;
    public static int loadingStep;
    public static int loadingStepCount;
    public static int loadingBarX;
    public static int loadingBarY;
    public static int loadingBarWidth;
    public static int loadingPercent;
    public static int vibrationTime;
    public static int backgroundColor;
    public static int foregroundColor;
    public static int borderColor;
    public static int shadowColor;
    public static int soundId;
    public static int soundVolume;
    public static int musicId;
    public static int musicLoop;
    public static boolean vibrateOn;
    public static int soundPriority;
    public static int[] gestureHistory;
    public static int gestureIndex;
    public static int gestureState;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDeltaX;
    public static int dragDeltaY;
    public static boolean showWelcome;
    public static int softKeyTimer;
    public static int[] channelVolumes;
    public static int soundQueueSize;
    private static Sound sound;
    public static int currentSound;
    public static int currentSoundLoops;
    public static Image backBuffer;
    public static boolean bufferReady;
    public static Random random;
    public static InputStream resourceStream;
    public static int resourceOffset;
    public static int resourceSize;
    static int animTick3;
    public static boolean soundEnabled;
    public static int languageIndex;
    public static int languageCount;
    public static final int[] accentColors;
    public static int paletteIndex;
    public static int paletteSize;
    public static final String versionPrefix;
    public static int[] highlightPalette;
    public static boolean demoMode;
    public static int dateDay;
    public static int dateMonth;
    public static int dateYear;
    public static int hour;
    public static int minute;
    public static int second;
    public static int hour12;
    public static int amPm;
    public static int[] linkIds;
    public static String[] linkNames;
    public static int[] linkTypes;
    public static String[] linkUrls;
    static int linkCount;
    static boolean linkSelected;
    static boolean confirmingExit;
    static int returnState;
    static boolean cursorVisible;
    static int navDepth;
    static int navTarget;
    static int[] navStack;
    static int[] navStackSizes;
    static int navX;
    static int navY;
    static int carouselIndex;
    static boolean navLocked;
    static boolean navChanged;
    static int navTimer;
    static boolean isLocked;
    static boolean skipDraw;
    static int[] storySequence;
    static int transitionIndex;
    static int transitionTimer;
    static boolean restartMusic;
    static boolean isUploading;
    static byte[] requestBuffer;
    static byte[] responseBuffer;
    static boolean isConnecting;
    static String[] responseKeys;
    static String[] responseValues;
    static int requestResult;
    static int connectRetries;
    static String lastMessage;
    static int connectionId;
    static int minConnections;
    static int maxConnections;
    static boolean isConnectionLost;
    static int reconnectTimer;
    static boolean isReady;
    static int endLevelScore;
    static int endLevelCountdown;
    static int endLevelHeartCount;
    static int endLevelBonus;
    static boolean hasBonusTarget;
    static boolean bonusActive;
    static int engineFlashTimer;
    static int chargeProgress;
    static int chargeLimit;
    static int chargeDecrease;
    static int totalCharge;

    static {
        String[] speedModeNames = {"OFF", "NORMAL", "PAUSED", "BULLET TIME"};
        cheatEnabled = false;
        tierGains = new int[3];
        saveData = new byte[615];
        firstRun = true;
        // The theme color tables hold five 24-bit RGB entries each, one per theme 0 to 4, and all
        // six tables must keep the same length.
        themeTopColors = new int[]{3692177, 8794430, 7689500, 2973241, 9253345};
        themeMiddleColors = new int[]{3957247, 10892089, 14925343, 3397177, 10050038};
        themeBottomColors = new int[]{6210303, 16729689, 16765505, 9699169, 6098851};
        highlightTopColors = new int[]{435199, 14241374, 11824433, 1292120, 10050038};
        highlightBottomColors = new int[]{418553, 12331838, 8668439, 166461, 6098851};
        themeAccentColors = new int[]{7328255, 15967151, 15969657, 6091920, 13280255};
        // -1 matches no 24-bit color, so the first drawCachedGradient call always renders.
        cachedGradStart = -1;
        cachedGradEnd = -1;
        cheatTarget = 15;
        cheatKeys = new int[]{2, 2, 8, 64, 512};
        cheatSteps = new int[]{0, 1, 3, 7, 15};
        cheatMessageTimer = 0;
        entryStep = -1;
        String[] codeAlphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        // February is given 29 days, so a leap-day date passes any check against this table.
        daysInMonth = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        layoutA = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978,
                8489116};
        layoutACounts = new int[]{2, 9, 5, 5};
        layoutB = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978,
                8489116};
        layoutBCounts = new int[]{1, 5, 3, 3};
        layoutC = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978,
                8489116};
        layoutCCounts = new int[]{1, 5, 3, 3};
        colorSchemes = new int[]{116472, 16076146, 13468247, 4381027, 12023807, 9347757, 2191615, 12059695, 8144434, 2586946,
                8072641, 7765136};
        active = true;
        dateLabel = "";
        achievementTotals = new int[10];
        achievementDone = new int[5];
        animLeft = 2;
        hasSavedGame = false;
        inputDisplay = "";
        inputDisplayAlt = "";
        // Row n holds the characters cycled by pressing keypad digit n, in the usual phone letter
        // layout: 0 gives a space, 1 gives punctuation, and 2 "abc" through 9 "wxyz".
        keyLetters = new char[][]{{' '}, {'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        gestureHistory = new int[5];
        showWelcome = true;
        channelVolumes = new int[5];
        currentSound = -1;
        backBuffer = null;
        bufferReady = false;
        random = new Random();
        animTick3 = 0;
        soundEnabled = true;
        accentColors = new int[]{18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
        // getAppProperty returns null when the attribute is absent, and StringBuffer.append then
        // writes "null". Either way, versionPrefix always ends with "|".
        versionPrefix = new StringBuffer().append(((MIDlet) GloftMBRC.instance).getAppProperty("MIDlet-Version")).append("|").toString();
        highlightPalette = new int[]{44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935, 0};
        String[] promoUrls = {((MIDlet) GloftMBRC.instance).getAppProperty("URL-PHBJ"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-LMNS"), ((MIDlet) GloftMBRC.instance).getAppProperty("URL-PSDK"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-BRAIN"),
                ((MIDlet) GloftMBRC.instance).getAppProperty("URL-OPERATOR")};
        confirmingExit = false;
        returnState = -1;
        navStack = new int[0];
        navStackSizes = new int[]{18, 16};
        carouselIndex = 0;
        skipDraw = false;
        storySequence = new int[]{21, 0, 17, 0, 20, 0, 15, 0, 23, 0};
        restartMusic = false;
    }

    // Maps a resource id to the index of the pack that holds it.
    public static final int getPackIndex(int resourceId) {
        // Ids 0 to 34 are valid, and any other id gives -1. This table must agree with
        // getPackName, getResourceSize and getResourceOffset for every id.
        switch (resourceId) {
            case 0:
                return 0;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return 1;
            case 8:
                return 2;
            case 9:
            case 10:
            case 11:
                return 3;
            case 12:
                return 4;
            case 13:
                return 5;
            case 14:
                return 6;
            case 15:
            case 16:
                return 7;
            case 17:
                return 8;
            case 18:
                return 9;
            case 19:
                return 10;
            case 20:
                return 11;
            case 21:
            case 22:
                return 12;
            case 23:
                return 13;
            case 24:
                return 14;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                return 15;
            default:
                return -1;
        }
    }

    // Maps a resource id to the name of the pack that holds it.
    public static final String getPackName(int resourceId) {
        // An unknown id gives an empty string, not null.
        switch (resourceId) {
            case 0:
                return "SPRITES_GAMELOFT";
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return "SPRITES_COMMON";
            case 8:
                return "SPRITES_BG";
            case 9:
            case 10:
            case 11:
                return "SPRITES_MENU";
            case 12:
                return "SPRITES_COUNTDOWN";
            case 13:
                return "SPRITES_COMBINE";
            case 14:
                return "SPRITES_ILLUMINATE";
            case 15:
            case 16:
                return "SPRITES_PITSTOP";
            case 17:
                return "SPRITES_YESORNO";
            case 18:
                return "SPRITES_DOMINO";
            case 19:
                return "STRINGS";
            case 20:
                return "SPRITES_INTRO";
            case 21:
            case 22:
                return "SPRITES_GRADE";
            case 23:
                return "SPRITES_ESCAPE";
            case 24:
                return "BALANCEDB";
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
                return "COMMON_GAMESOUNDS";
            default:
                return "";
        }
    }

    // Size in bytes of a resource inside its pack.
    public static final int getResourceSize(int resourceId) {
        switch (resourceId) {
            case 0:
                return 622;
            case 1:
                return 4195;
            case 2:
                return 4523;
            case 3:
                return 684;
            case 4:
                return 146;
            case 5:
                return 2040;
            case 6:
                return 163;
            case 7:
                return 502;
            case 8:
                return 519;
            case 9:
                return 2670;
            case 10:
                return 225;
            case 11:
                return 65;
            case 12:
                return 198;
            case 13:
                return 1293;
            case 14:
                return 807;
            case 15:
                return 488;
            case 16:
                return 1619;
            case 17:
                return 1564;
            case 18:
                return 2435;
            case 19:
                return 14754;
            case 20:
                return 6528;
            case 21:
                return 742;
            case 22:
                return 675;
            case 23:
                return 984;
            case 24:
                return 778;
            case 25:
                return 68;
            case 26:
                return 138;
            case 27:
                return 33;
            case 28:
                return 29;
            case 29:
                return 17;
            case 30:
                return 30;
            case 31:
                return 30;
            case 32:
                return 26;
            case 33:
                return 37;
            case 34:
                return 103;
            default:
                return -1;
        }
    }

    // Byte offset of a resource inside its pack.
    public static final int getResourceOffset(int resourceId) {
        // Offsets within one pack are running sums of the sizes of the earlier ids in that pack,
        // and the first id of each pack starts at 0. Example: id 2 starts at 4195, the size of id
        // 1, and id 3 starts at 4195 + 4523 = 8718.
        switch (resourceId) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 4195;
            case 3:
                return 8718;
            case 4:
                return 9402;
            case 5:
                return 9548;
            case 6:
                return 11588;
            case 7:
                return 11751;
            case 8:
                return 0;
            case 9:
                return 0;
            case 10:
                return 2670;
            case 11:
                return 2895;
            case 12:
                return 0;
            case 13:
                return 0;
            case 14:
                return 0;
            case 15:
                return 0;
            case 16:
                return 488;
            case 17:
                return 0;
            case 18:
                return 0;
            case 19:
                return 0;
            case 20:
                return 0;
            case 21:
                return 0;
            case 22:
                return 742;
            case 23:
                return 0;
            case 24:
                return 0;
            case 25:
                return 0;
            case 26:
                return 68;
            case 27:
                return 206;
            case 28:
                return 239;
            case 29:
                return 268;
            case 30:
                return 285;
            case 31:
                return 315;
            case 32:
                return 345;
            case 33:
                return 371;
            case 34:
                return 408;
            default:
                return -1;
        }
    }

    /**
     * This spans x from 0 to 128, the full width that every bar helper here assumes.
     */
    static final void setupGradient(int colorTop, int colorBottom, int top, int bottom, int stripHeight) {
        setupGradient(colorTop, colorBottom, 0, 128, top, bottom, stripHeight);
    }

    // Prepares a vertical gradient; color channels are kept in 8.8 fixed point.
    static final void setupGradient(int colorTop, int colorBottom, int left, int right, int top, int bottom, int stripHeight) {
        // When top equals bottom nothing is updated, and the previous gradient state stays in
        // place for the next drawGradient.
        if (top != bottom) {
            // Each channel is scaled to 8.8 fixed point (value times 256), so the per-strip steps
            // keep fractional precision. Example: 0xFF8000 gives R 0xFF00, G 0x8000 and B 0.
            gradStartR = (colorTop & 0xff0000) >> 8;
            gradStartG = colorTop & 0xff00;
            gradStartB = (colorTop & 0xff) << 8;
            gradEndR = (colorBottom & 0xff0000) >> 8;
            gradEndG = colorBottom & 0xff00;
            gradEndB = (colorBottom & 0xff) << 8;
            gradStripHeight = stripHeight == 0 ? 1 : stripHeight;
            gradLeftX = left;
            gradRightX = right;
            gradStartY = top;
            gradEndY = bottom;
            // bottom - top must be at least the strip height. A shorter range makes gradSteps
            // zero, and the three divisions below it fail.
            gradSteps = (gradEndY - gradStartY) / gradStripHeight;
            gradSteps = (gradEndY - gradStartY) / gradStripHeight;
            // Each step is start minus end, and drawing subtracts it, so the color moves from
            // colorTop toward colorBottom. Example: red 255 to 0 over 10 strips gives 65280 / 10 =
            // 6528 per strip. The strips are drawn with red 255, 229 ... 25, so the last strip
            // stops one step before colorBottom.
            gradStepR = (gradStartR - gradEndR) / gradSteps;
            gradStepG = (gradStartG - gradEndG) / gradSteps;
            gradStepB = (gradStartB - gradEndB) / gradSteps;
        }
    }

    /**
     * This paints with the state left by the last setupGradient call, onto the current graphics.
     */
    static final void drawGradient() {
        int red = gradStartR;
        int green = gradStartG;
        int blue = gradStartB;
        int y = gradStartY;
        while (y < gradEndY) {
            // Truncated steps never carry a channel past colorBottom, so after the shift back from
            // 8.8 the values stay within 0..255.
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(gradLeftX, y, gradRightX - gradLeftX, gradStripHeight);
            y += gradStripHeight;
            red -= gradStepR;
            green -= gradStepG;
            blue -= gradStepB;
        }
    }

    static final void drawPanelBackground(int theme, int top, int bottom) {
        // Only themes 0 to 4 have colors. Negative values, 5 and 6 fall back to theme 0, and 7 or
        // more indexes past the five-entry tables.
        if (theme < 0 || theme == 5 || theme == 6) {
            theme = 0;
        }
        // This draws a white band 2 rows high above top and another at bottom, with a
        // top-middle-bottom gradient in 1-row strips between them.
        drawTwoToneGradient(16777215, 2, themeTopColors[theme], themeMiddleColors[theme], themeBottomColors[theme], top, bottom, 1);
    }

    static final void drawThemedBar(int theme, int top, int bottom) {
        if (theme < 0 || theme == 5 || theme == 6) {
            theme = 0;
        }
        // The middle color is the per-channel average of the two ends.
        drawTwoToneGradient(16777215, 0, themeMiddleColors[theme], (int) ((((themeMiddleColors[theme] ^ themeBottomColors[theme]) & 0xfffefefeL) >> 1) + (themeMiddleColors[theme] & themeBottomColors[theme])), themeBottomColors[theme], top, bottom, 2);
        // The frame runs from the outside in: the middle color at top - 2 and black at top - 1,
        // then black at bottom and the bottom color at bottom + 1. The black rows sit just outside
        // the gradient rows, which span top to bottom - 1.
        graphics.setColor(themeMiddleColors[theme]);
        graphics.drawLine(0, top - 2, 128, top - 2);
        graphics.setColor(themeBottomColors[theme]);
        graphics.drawLine(0, bottom + 1, 128, bottom + 1);
        graphics.setColor(0);
        graphics.drawLine(0, top - 1, 128, top - 1);
        graphics.drawLine(0, bottom, 128, bottom);
    }

    static final void drawBar(int color, int top, int bottom, boolean outlined) {
        drawBar(color, 0, 128, top, bottom, outlined);
    }

    static final void drawBar(int color, int left, int right, int top, int bottom, boolean outlined) {
        graphics.setColor(color);
        // The fill covers rows top to bottom - 1 and columns left to right - 1. drawLine includes
        // both end points, so the edge lines reach one pixel further right than the fill.
        graphics.fillRect(left, top, right - left, bottom - top);
        // The same-color lines at top - 2 and bottom + 1 leave a one-row gap at top - 1 and at
        // bottom. That gap is black when outlined and otherwise keeps whatever was drawn there
        // before.
        graphics.drawLine(left, top - 2, right, top - 2);
        graphics.drawLine(left, bottom + 1, right, bottom + 1);
        if (outlined) {
            graphics.setColor(0);
            graphics.drawLine(left, top - 1, right, top - 1);
            graphics.drawLine(left, bottom, right, bottom);
        }
    }

    static final void drawHighlightBar(int theme, int top, int bottom) {
        if (theme < 0 || theme == 5 || theme == 6) {
            theme = 0;
        }
        // This is the same carry-free per-channel average as in drawThemedBar, taken between the
        // highlight top and bottom colors.
        drawTwoToneGradient(16777215, 0, highlightTopColors[theme], (int) ((((highlightTopColors[theme] ^ highlightBottomColors[theme]) & 0xfffefefeL) >> 1) + (highlightTopColors[theme] & highlightBottomColors[theme])), highlightBottomColors[theme], top, bottom, 2);
        // Unlike drawThemedBar, all four edge rows here are white.
        graphics.setColor(16777215);
        graphics.drawLine(0, top - 2, 128, top - 2);
        graphics.drawLine(0, bottom + 1, 128, bottom + 1);
        graphics.drawLine(0, top - 1, 128, top - 1);
        graphics.drawLine(0, bottom, 128, bottom);
    }

    // Draws two stacked gradients (top to middle, middle to bottom) framed by solid borders.
    static final void drawTwoToneGradient(int borderColor, int borderHeight, int colorTop, int colorMiddle, int colorBottom, int top, int bottom, int stripHeight) {
        // Subtraction binds tighter than the shift, so this is top + (bottom - top) / 2, rounded
        // down. Example: top 20 and bottom 41 give middle 30.
        int middle = top + (bottom - top >> 1);
        graphics.setColor(borderColor);
        // One border band sits just above top and another starts at bottom; both are drawn even
        // when the gradient is skipped. A borderHeight of 0 draws neither, so the bar helpers get
        // their frame only from their own lines.
        graphics.fillRect(0, top - borderHeight, 128, borderHeight);
        // Both halves are skipped unless the bar is at least 2 rows high. With a strip height of
        // 2, as the bar helpers pass, bottom - top must be at least 4 so that each half has room
        // for one strip.
        if (top < middle && middle < bottom) {
            setupGradient(colorTop, colorMiddle, top, middle, stripHeight);
            drawGradient();
            setupGradient(colorMiddle, colorBottom, middle, bottom, stripHeight);
            drawGradient();
        }
        graphics.setColor(borderColor);
        graphics.fillRect(0, bottom, 128, borderHeight);
    }

    // Renders the gradient into the off-screen buffer only when its colors change, then blits it.
    static final void drawCachedGradient(Graphics g, int colorTop, int colorBottom, int top, int bottom, int stripHeight) {
        // The cache is keyed on the two colors alone. A call with the same colors but a different
        // top, bottom or strip height reuses the old image. Setting cachedGradStart back to -1
        // forces a redraw, because no 24-bit color equals -1.
        if (cachedGradStart != colorTop || cachedGradEnd != colorBottom) {
            // backBuffer must already hold a mutable image, since getGraphics is not available
            // on an immutable one.
            Graphics bufferGraphics = backBuffer.getGraphics();
            setupGradient(colorTop, colorBottom, top, bottom, stripHeight);
            int red = gradStartR;
            int green = gradStartG;
            int blue = gradStartB;
            int y = gradStartY;
            while (y < gradEndY) {
                bufferGraphics.setColor(red >> 8, green >> 8, blue >> 8);
                bufferGraphics.fillRect(gradLeftX, y, gradRightX - gradLeftX, gradStripHeight);
                y += gradStripHeight;
                red -= gradStepR;
                green -= gradStepG;
                blue -= gradStepB;
            }
            cachedGradStart = colorTop;
            cachedGradEnd = colorBottom;
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so the buffer is drawn from the
        // screen origin.
        g.drawImage(backBuffer, 0, 0, 20);
    }

    public static final void resetGame() {
        // The loop handles both a null array and null entries. Frames are dropped on each sprite
        // before the array itself goes, so a sprite still referenced elsewhere no longer keeps its
        // frame data.
        for (int index = 0; sprites != null && index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].frames = null;
            }
        }
        sprites = null;
        keyBuffer = null;
        dataObjects = null;
        dataIndex = null;
        clearCaches();
        stopSound();
        extraCount = 0;
        objectCache = null;
        indexTable = null;
        Sprite.clearCache();
        dayTick = -1;
        spriteCount = 0;
        frameCount = 0;
        focusedItem = 0;
        pageIndex = 0;
        coinCount2 = 0;
        animating = true;
    }

    public static final void clearCaches() {
        // These arrays must be allocated again before they are next used.
        counters = null;
        timestamps = null;
        labels = null;
    }
}
