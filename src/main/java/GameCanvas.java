/*
 * Runs a small timed answer game on a 128x128 canvas. A run thread repaints about every 140 ms,
 * and each paint calls paintFrame, which hands the frame's keys to the state at the head of a
 * 32-entry ring queue and calls that state's handler with phase 0 (enter), 1 (update), 2 (draw)
 * and 3 (leave). A forced queueState puts the markers 1 and 0 in front of a state, so exitStage
 * unloads the old screen's data and enterStage loads the new one's sprites, text and sounds, one
 * resource per frame, from packs found through four id lookup tables. Screens share static scratch
 * arrays (counters, labels), a step pair (nextStep is copied to currentStep on each update) and a
 * message box with an eased guide sprite. Profile, scores and history live in the 615-byte
 * saveData array, read and written by little-endian helpers and mirrored to a single record-store
 * record by loadSaveData.
 */
import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared static state, resource lookup tables and the gradient and bar drawing helpers.
public final class GameCanvas extends Canvas implements Runnable {
    static int bufferSize = 29000;
    public static GameCanvas current;
    public static Box engine;
    /**
     * Cursor of the incremental loader. It is -1 after unloadResources, rises by one on every
     * loadNextResource call, and keeps rising past loadTotal, which is why the completion test and
     * the percentage both guard against it.
     */
    public static int loadIndex;
    public static int currentPack;
    public static int spriteCount;
    public static int[] spriteIds;
    public static Sprite[] sprites;
    public static int widgetCount;
    public static int[] auxSpriteIds;
    public static Sprite[] auxSprites;
    public static int buttonCount;
    public static int[] overlaySpriteIds;
    public static Sprite[] overlaySprites;
    public static int dataObjectCount;
    public static int[] dataObjectIds;
    public static Object[] dataObjects;
    public static int dataCacheCount;
    public static int[] cacheIds;
    public static Object[] cachedObjects;
    public static String[] cachedNames;
    public static byte[] packData;
    public static int[] packOffsets;
    /**
     * Scratch ints for whichever screen is at the head of the queue. Each screen's phase 0
     * allocates it again at its own size (1, 3, 7, 13 or 41 entries), so the meaning of an index
     * depends on the running state, and one screen's indexes must never be read by another.
     */
    public static int[] counters;
    public static long[] timestamps;
    /**
     * String scratch array that each screen's phase 0 reallocates: 14 entries for the main menu, 5
     * for the results screens and 3 for the profile editor. Menu rows are read from index 4 on.
     */
    public static String[] labels;
    public static boolean showLoadProgress;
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
    static int timerMode = 1;
    /**
     * Key bits that went down since the previous frame, copied from newPresses at the start of
     * paintFrame. The bit values come from keyCodeToMask, so each number key and each special code
     * owns one bit.
     */
    public static int pressedKeys;
    /**
     * Holds the mask of the key that has stayed down for more than four frames, else 0. Most input
     * checks test pressedKeys | heldKeys, so a held key acts again on every frame once this turns
     * on.
     */
    public static int heldKeys;
    public static int releasedKeys;
    public static int lastKey;
    public static int keyRepeatTimer;
    /**
     * Toggled by the main-menu key sequence. While set, handleCheatKeys reacts to pound and star,
     * tickTimers jumps the clock when bit 0x1 is held, and runResults lets the rank be stepped by
     * hand.
     */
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
    public static int totalHits;
    public static int roundAnswerTime;
    public static int roundHits;
    public static int tierIndex;
    public static int[] tierGains;
    public static int cursorX;
    public static int cursorY;
    public static int countdownStage;
    public static int cursorColumn;
    public static int columnCount;
    public static int rowCount;
    public static int boardSize;
    /**
     * In-memory copy of the 615-byte save record. Offsets used here include 7 (name, 6 chars), 13,
     * 14 (short year), 16, 17, 211 (4-byte score records), 331..335 (current per-world percents),
     * 337 onward (6-byte history records), 385 (history count), 391 (int unlock mask) and 481..606
     * (statistics).
     */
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
    /**
     * Running answer time for the current question. -1 means idle, and tickTimers only adds
     * frameDelta while it is zero or more.
     */
    public static int answerTime;
    public static int bannerWidth;
    static int stepIndex;
    static int cheatTarget;
    /**
     * Read at indexes 1..4 by the menu's sequence check. Step s needs key bit cheatKeys[s] while
     * cheatProgress masked with cheatSteps[s] equals cheatSteps[s - 1]. cheatProgress then becomes
     * cheatSteps[s].
     */
    static int[] cheatKeys;
    /**
     * Progress values 0, 1, 3, 7 and 15, each adding one bit, so step s can only match right after
     * step s - 1 has matched. Reaching cheatTarget, which is 15, toggles cheatEnabled.
     */
    static int[] cheatSteps;
    static int cheatMessageTimer;
    public static boolean helpVisible;
    public static String[] helpLines;
    public static int storedLineCount;
    public static int nextLineIndex;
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
    static Sprite titleFont;
    static int cursorFrame;
    static int cursorTimer;
    static int selectionStart;
    static int selectionEnd;
    static boolean messageVisible;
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
    static int pageCount;
    static int textColor;
    /**
     * Ten counters, one per task index (world * 2 + variant); achievementDone beside it has five,
     * one per world. settleRound raises them in gameType 1, and saveStats stores them as ints at
     * 499 and 579.
     */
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
    public static boolean exitPending;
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
    public static int[] worldScores;
    public static int gestureIndex;
    public static int gestureState;
    public static int gameType;
    public static int dragStartY;
    public static int dragDeltaX;
    public static int levelChoice;
    public static boolean showWelcome;
    public static int softKeyTimer;
    public static int[] unlockedIds;
    public static int soundQueueSize;
    private static Sound sound;
    public static int currentSound;
    public static int currentSoundLoops;
    public static Image backBuffer;
    public static boolean bufferReady;
    /**
     * Shared generator. Every caller masks off the sign bit (with 0x7FFFFFFF, 0xFFFF or 255)
     * before taking a remainder, so the remainders are never negative.
     */
    public static Random random;
    public static InputStream resourceStream;
    public static int resourceOffset;
    public static int resourceSize;
    static int idleFrames;
    public static boolean soundEnabled;
    public static int languageIndex;
    public static int languageCount;
    /**
     * Two colours per world. enterStage takes entry world * 2 as accentColor and world * 2 + 1 as
     * backgroundColor, and the results charts paint world i's bar with entry i * 2.
     */
    public static final int[] accentColors;
    public static int paletteIndex;
    public static int paletteSize;
    /**
     * The MIDlet-Version application property with '|' appended, built once in the static
     * initialiser from the running application instance.
     */
    public static final String versionPrefix;
    public static int[] highlightPalette;
    public static boolean storyMode;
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
    /**
     * collectAvailableChoices reads navStack for endState 1 and navStackSizes for endState 2 as
     * task codes, and turns them into choice indexes by subtracting 15.
     */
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
    static boolean arrivalSoundPlayed;
    static byte[] requestBuffer;
    static byte[] responseBuffer;
    static boolean enterPending;
    static String[] responseKeys;
    static String[] responseValues;
    static int requestResult;
    static int leftSoftKey;
    static String lastMessage;
    static int highestScore;
    static int minConnections;
    static int maxConnections;
    static boolean isConnectionLost;
    static int reconnectTimer;
    static boolean isReady;
    static int endLevelScore;
    static int endLevelCountdown;
    static int endLevelHeartCount;
    static int endLevelBonus;
    static boolean newRecord;
    static boolean bonusActive;
    static int engineFlashTimer;
    static int elapsedMs;
    static int cursorMode;
    static int chargeDecrease;
    static int totalCharge;

    static {
        cheatEnabled = false;
        tierGains = new int[3];
        // 615 bytes, the same length loadSaveData reads and writes as the single record.
        saveData = new byte[615];
        firstRun = true;
        themeTopColors = new int[]{3692177, 8794430, 7689500, 2973241, 9253345};
        themeMiddleColors = new int[]{3957247, 10892089, 14925343, 3397177, 10050038};
        themeBottomColors = new int[]{6210303, 16729689, 16765505, 9699169, 6098851};
        highlightTopColors = new int[]{435199, 14241374, 11824433, 1292120, 10050038};
        highlightBottomColors = new int[]{418553, 12331838, 8668439, 166461, 6098851};
        themeAccentColors = new int[]{7328255, 15967151, 15969657, 6091920, 13280255};
        // colorsTopA and modeColors point at the same array object as themeAccentColors, so all
        // three names read the same five colours and a write through one is seen by all.
        colorsTopA = themeAccentColors;
        modeColors = themeAccentColors;
        cachedGradStart = -1;
        cachedGradEnd = -1;
        // 15 is the last value of cheatSteps, so the sequence completes only after all four steps
        // have matched in order.
        cheatTarget = 15;
        cheatKeys = new int[]{2, 2, 8, 64, 512};
        cheatSteps = new int[]{0, 1, 3, 7, 15};
        cheatMessageTimer = 0;
        // Any negative value other than -2 makes updateDateScreen open at step 0. Callers set 0, 2
        // or 4 to open a field directly, or -2 to keep a step chosen earlier.
        entryStep = -1;
        // February holds 29 here. normalizeDate handles February with the leap rule and uses this
        // table only for the other months.
        daysInMonth = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        layoutA = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978,
                8489116};
        // Stripe heights for drawBarLarge. layoutA supplies four colours per colour set, and its
        // 12 entries give three sets.
        layoutACounts = new int[]{2, 9, 5, 5};
        layoutB = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978,
                8489116};
        layoutBCounts = new int[]{1, 5, 3, 3};
        layoutC = new int[]{7459070, 496636, 210134, 411884, 6940399, 114680, 2191615, 1475580, 13556448, 9214377, 7896978,
                8489116};
        layoutCCounts = new int[]{1, 5, 3, 3};
        colorSchemes = new int[]{116472, 16076146, 13468247, 4381027, 12023807, 9347757, 2191615, 12059695, 8144434, 2586946,
                8072641, 7765136};
        messageVisible = true;
        dateLabel = "";
        achievementTotals = new int[10];
        achievementDone = new int[5];
        // drawCell plays the badge animation this many full cycles before switching to its still
        // frame.
        animLeft = 2;
        hasSavedGame = false;
        inputDisplay = "";
        inputDisplayAlt = "";
        // Row n lists the letters cycled by repeated presses of number key n in pollKeys. pollKeys
        // never produces key 0, so row 0 is not reached from there.
        keyLetters = new char[][]{{' '}, {'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        // One score per world, written by settleRound with the round's roundScore and summed and
        // charted by the results screens.
        worldScores = new int[5];
        showWelcome = true;
        unlockedIds = new int[5];
        // -1 means no sound has played yet, so resumeSound does nothing and playSound skips the
        // priority comparison.
        currentSound = -1;
        backBuffer = null;
        bufferReady = false;
        random = new Random();
        idleFrames = 0;
        soundEnabled = true;
        accentColors = new int[]{18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
        versionPrefix = new StringBuffer().append(GloftMBRC.instance.getAppProperty("MIDlet-Version")).append("|").toString();
        highlightPalette = new int[]{44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935, 0};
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
    public static final int getPackIndex(int openPack) {
        // Ids 0..34 cover every resource. Ids 1..7 share pack 1, 9..11 pack 3, 15..16 pack 7,
        // 21..22 pack 12 and 25..34 pack 15, and the other ids have packs of their own. Any other
        // id gives -1. getPackName, getResourceSize and getResourceOffset use exactly the same id
        // groups.
        switch (openPack) {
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
    public static final String getPackName(int openPack) {
        // Returns the resource file name for the same id groups as getPackIndex. loadResource
        // opens it as '/' plus this name through the application's class loader.
        switch (openPack) {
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
    public static final int getResourceSize(int openPack) {
        // Within a pack the resources lie back to back. Each offset in getResourceOffset is the
        // previous resource's offset plus its size: id 2 starts at 4195, the size of id 1, and id
        // 3 at 4195 + 4523 = 8718.
        switch (openPack) {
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
    public static final int getResourceOffset(int openPack) {
        // The first resource of every pack starts at 0. In the sound pack, ids 26, 27 and 28 start
        // at 68, 68 + 138 = 206 and 206 + 33 = 239.
        switch (openPack) {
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

    static final void setupGradient(int colorTop, int colorBottom, int top, int bottom, int stripHeight) {
        // Spans the full 128-pixel width, as every caller in this class wants.
        setupGradient(colorTop, colorBottom, 0, 128, top, bottom, stripHeight);
    }

    // Prepares a vertical gradient; color channels are kept in 8.8 fixed point.
    static final void setupGradient(int colorTop, int colorBottom, int left, int right, int top, int bottom, int stripHeight) {
        // An empty range leaves every grad field as the previous call set it, so a following
        // drawGradient repeats the old gradient.
        if (top != bottom) {
            // Each channel is kept as value * 256. Red moves down 8 bits from bits 16..23, green
            // stays in bits 8..15 and blue moves up 8 bits. For 0xFF8000 this gives red 65280,
            // green 32768 and blue 0.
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
            gradSteps = (gradEndY - gradStartY) / gradStripHeight;
            gradSteps = (gradEndY - gradStartY) / gradStripHeight;
            // Per-strip decrement in the same fixed point. For 100 rows at strip height 2 there
            // are 50 steps, and red going from 255 to 55 steps by (65280 - 14080) / 50 = 1024,
            // which is four levels per strip.
            gradStepR = (gradStartR - gradEndR) / gradSteps;
            gradStepG = (gradStartG - gradEndG) / gradSteps;
            gradStepB = (gradStartB - gradEndB) / gradSteps;
        }
    }

    static final void drawGradient() {
        // Starts from the colours and rectangle stored by the last setupGradient call, so that
        // call must come first. Each strip shifts the channels back down by 8 bits to 0..255.
        int red = gradStartR;
        int green = gradStartG;
        int blue = gradStartB;
        int y = gradStartY;
        // Strips are drawn while their top is above gradEndY. When the range is not a multiple of
        // the strip height the last strip runs past the end: 10 rows with strips of 3 draw at
        // offsets 0, 3, 6 and 9, and the last one covers rows 9 to 11.
        while (y < gradEndY) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(gradLeftX, y, gradRightX - gradLeftX, gradStripHeight);
            y += gradStripHeight;
            red -= gradStepR;
            green -= gradStepG;
            blue -= gradStepB;
        }
    }

    static final void drawPanelBackground(int theme, int top, int bottom) {
        // The theme tables hold five entries, 0..4. Negative values and 5 or 6, which world takes
        // outside a task, fall back to theme 0.
        if (theme < 0 || theme == 5 || theme == 6) {
            theme = 0;
        }
        // Borders are 2 rows of 0xFFFFFF just above top and from bottom down. Between them runs a
        // one-row strip gradient from the theme's top colour through its middle colour to its
        // bottom colour.
        drawTwoToneGradient(16777215, 2, themeTopColors[theme], themeMiddleColors[theme], themeBottomColors[theme], top, bottom, 1);
    }

    static final void drawThemedBar(int theme, int top, int bottom) {
        if (theme < 0 || theme == 5 || theme == 6) {
            theme = 0;
        }
        // The middle color is the per-channel average of the two ends.
        drawTwoToneGradient(16777215, 0, themeMiddleColors[theme], (int) ((((themeMiddleColors[theme] ^ themeBottomColors[theme]) & 0xfffefefeL) >> 1) + (themeMiddleColors[theme] & themeBottomColors[theme])), themeBottomColors[theme], top, bottom, 2);
        // The two outer rows take the theme's middle and bottom colours and the rows just inside
        // are black, giving the gradient a four-line frame.
        graphics.setColor(themeMiddleColors[theme]);
        graphics.drawLine(0, top - 2, 128, top - 2);
        graphics.setColor(themeBottomColors[theme]);
        graphics.drawLine(0, bottom + 1, 128, bottom + 1);
        graphics.setColor(0);
        graphics.drawLine(0, top - 1, 128, top - 1);
        graphics.drawLine(0, bottom, 128, bottom);
    }

    static final void drawBar(int color, int top, int bottom, boolean outlined) {
        // Full-width form, with lines from x 0 to 128.
        drawBar(color, 0, 128, top, bottom, outlined);
    }

    static final void drawBar(int color, int left, int right, int top, int bottom, boolean outlined) {
        // Fills rows top..bottom-1, then repeats the fill colour on rows top-2 and bottom+1. Rows
        // top-1 and bottom get a black line only when outlined is set; otherwise they keep
        // whatever was drawn there before.
        graphics.setColor(color);
        graphics.fillRect(left, top, right - left, bottom - top);
        graphics.drawLine(left, top - 2, right, top - 2);
        graphics.drawLine(left, bottom + 1, right, bottom + 1);
        if (outlined) {
            graphics.setColor(0);
            graphics.drawLine(left, top - 1, right, top - 1);
            graphics.drawLine(left, bottom, right, bottom);
        }
    }

    static final void drawHighlightBar(int theme, int top, int bottom) {
        // Same fallback to theme 0 as drawPanelBackground; the two highlight tables also have five
        // entries.
        if (theme < 0 || theme == 5 || theme == 6) {
            theme = 0;
        }
        drawTwoToneGradient(16777215, 0, highlightTopColors[theme], (int) ((((highlightTopColors[theme] ^ highlightBottomColors[theme]) & 0xfffefefeL) >> 1) + (highlightTopColors[theme] & highlightBottomColors[theme])), highlightBottomColors[theme], top, bottom, 2);
        // Unlike drawThemedBar, all four frame lines here are 0xFFFFFF.
        graphics.setColor(16777215);
        graphics.drawLine(0, top - 2, 128, top - 2);
        graphics.drawLine(0, bottom + 1, 128, bottom + 1);
        graphics.drawLine(0, top - 1, 128, top - 1);
        graphics.drawLine(0, bottom, 128, bottom);
    }

    // Draws two stacked gradients (top to middle, middle to bottom) framed by solid borders.
    static final void drawTwoToneGradient(int borderColor, int borderHeight, int colorTop, int colorMiddle, int colorBottom, int top, int bottom, int stripHeight) {
        // Subtraction binds tighter than the shift, so this is top plus half the height, rounded
        // down: top 52 and bottom 99 give 75.
        int middle = top + (bottom - top >> 1);
        graphics.setColor(borderColor);
        // The top border fills the borderHeight rows just above top, while the bottom border
        // starts at bottom itself.
        graphics.fillRect(0, top - borderHeight, 128, borderHeight);
        // Both halves need at least one row, so a range under two rows draws only the borders and
        // no gradient.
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
        // The whole 128x128 back buffer is copied at the origin whether or not the colours
        // changed, so anything else drawn into backBuffer, such as drawTitleBar's header, is
        // copied along with it.
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static final void unloadResources() {
        // Frees the frame data of the sprites slots before dropping the array. widgets, buttons,
        // textBank, intTable and dataCache are left alone here, so the font and the text bank stay
        // loaded from one state to the next.
        for (int index = 0; sprites != null && index < sprites.length; index++) {
            if (sprites[index] != null) {
                sprites[index].frames = null;
            }
        }
        sprites = null;
        spriteIds = null;
        dataObjects = null;
        dataObjectIds = null;
        clearCaches();
        stopSound();
        extraCount = 0;
        objectCache = null;
        indexTable = null;
        Sprite.clearCache();
        // With -1, the first loadNextResource call after an unload loads nothing and only moves
        // the cursor to 0.
        loadIndex = -1;
        widgetCount = 0;
        buttonCount = 0;
        spriteCount = 0;
        dataCacheCount = 0;
        dataObjectCount = 0;
        // enterStage clears this again for the states that skip the progress screen.
        showLoadProgress = true;
    }

    public static final void clearCaches() {
        counters = null;
        timestamps = null;
        labels = null;
    }

    /**
     * Number of resources loadNextResource loads; drawLoadProgress shows loadIndex*100/loadTotal percent.
     */

    public static int loadTotal;





    /**
     * Two entries per widgets slot: the resource id (negative to skip the slot) and the parameter
     * passed to Sprite.init. enterStage sets it for states 2 and 5, both with 9 slots.
     */
    public static int[] widgetIds;

    /**
     * Allocated only while null, so slots filled by one state stay for later states. widgets[1] is
     * the text font that nearly every draw method in this class uses.
     */
    public static Sprite widgets[];


    /**
     * Same pair layout as widgetIds. Every branch of enterStage sets { 8, 1 }: one slot loaded
     * from resource 8 with parameter 1.
     */
    public static int[] buttonIds;

    public static Sprite buttons[];





    /**
     * One resource id per slot, not pairs. Only state 106 sets it, with the text bank id and 7.
     */
    public static int[] dataCacheIds;

    public static Object dataCache[];

    /**
     * Loaded from dataCacheIds[0]; readString(byte[], int) decodes its entries. unloadResources
     * leaves it in place, so text stays available in every later state.
     */
    public static byte[] textBank;

    /**
     * Big-endian 16-bit values loaded from dataCacheIds[1]. Entries 1 and 2 locate the per-task
     * rows (see resetLevel), and entries 3 to 10 are percentages and multipliers read by
     * applyAnswer.
     */
    public static int[] intTable;



    /**
     * Resource ids for the objectCache slots, which playSound treats as tone data. Slots that
     * enterStage leaves unset keep id 0.
     */
    public static int[] objectCacheIds;


    public static int statusValue;

    /**
     * Right end of the x axis and top end of the y axis from the last drawChart call, including
     * the overhang.
     */
    public static int chartRight;

    public static int chartTop;

    /**
     * Set by setTimer. updateTimer only counts in state 1, and drawTimer hides the digits in state
     * 0.
     */
    public static int timerState;

    public static int timeLimitSeconds;


    /**
     * resetLevel sets it and tickCountdown clears it when the start countdown ends, so the task
     * clock only runs after the countdown.
     */
    public static boolean timerPaused;

    public static int resultCode;

    public static int winStreak;

    /**
     * Set by applyAnswer: 1 when answerTime was below fadeStep, -1 when it was above fadeTarget,
     * and 0 in between. drawFeedback picks its remark line from it.
     */
    public static int answerSpeed;

    static final int colorsTopA[];

    /**
     * True while tickElapsed is still counting its second; drawSprite then draws without its bob
     * offset.
     */
    public static boolean compact;

    /**
     * Scroll position that drawMessageBox, drawInstructions and runMenuPhase pass to drawTextBox.
     * It is advanced while text remains and reset to 0 otherwise.
     */
    public static int textScroll;

    /**
     * Set by applyAnswer so that the next drawFeedback restarts widgets[4]'s animation exactly
     * once for that answer.
     */
    static boolean flagReady;








    /**
     * Animation queue for activeSprite, filled by pushStep. stepCounts holds how often each step
     * plays, and a count of 0 makes that step repeat forever.
     */
    static int[] stepIds;

    static int[] stepCounts;

    static int sequenceStep;

    static int stepRepeatsLeft;

    static int stepCount;

    /**
     * Sprite chosen by initSequence; drawSequence animates it at (sequenceX, sequenceY).
     */
    static Sprite activeSprite;

    /**
     * Current drawn position of the guide sprite; easeTowardTargets moves it toward (targetX,
     * targetY).
     */
    static int sequenceX;

    static int sequenceY;

    static int targetX;

    static int targetY;


    /**
     * Heading and body text drawn by drawMessageBox; setMessage sets both.
     */
    static String messageHeading;

    static String messageText;

    /**
     * Remaining distance to the target on each axis, halved by every easeTowardTargets step.
     */
    static int distanceX;

    static int distanceY;


    static int titlePalette;

    static Sprite bodyFont;

    static int bodyPalette;



    /**
     * True during the first part of updateCursor's confirm countdown. The bar drawers shift the
     * focused bar by one pixel while it is set.
     */
    static boolean confirmPressed;

    /**
     * Answers left in a story task. resetLevel sets 3, and applyAnswer lowers it on every answer
     * in story mode.
     */
    static int questionsLeft;



    /**
     * Milliseconds between run-loop iterations, replaced by 100 when it is above 300 or negative.
     * Every timer in this class adds it.
     */
    public static long frameDelta;


    /**
     * Index in stateQueue of the state that runs now.
     */
    public static int stateHead;

    /**
     * Ring of 32 state codes with stateHead and queueTail. 0 and 1 are the load markers, and -1
     * marks a slot already consumed or never used.
     */
    public static int stateQueue[];

    /**
     * Mask of the most recently pressed key, or -1 after any release. setKeyState turns it into
     * heldKeys.
     */
    public static int heldKeyMask;

    public static int holdFrames;



    /**
     * Task row 0..4 during a task. It is 6 in the menus (set by initGame and mainMenuState) and -1
     * after a task's exit phase.
     */
    public static int world;

    /**
     * Second choice within a world, 0 or 1. Task state codes are 15 + world * 2 + variant.
     */
    public static int variant;

    /**
     * 0 for ordinary play; 1 or 2 selects one of the two extra modes in the menu and in the story
     * pairs. updateTimer calls advanceLevel only when it is 0.
     */
    public static int endState;


    /**
     * Top and bottom colours of the cached background gradient, set per world by enterStage and
     * applyPalette.
     */
    public static int backgroundColor2;

    public static int colorSecondary;




    /**
     * Set while runResults is showing. It forces scheme 0 in drawHeaderBar and theme 0 in
     * drawMessageBox.
     */
    static boolean inMenu;

    // Loads one resource per call; returns true once every resource is loaded.
    public static final boolean loadNextResource()
    {
        // A negative loadIndex loads nothing on this call but is still incremented below, so it
        // delays loading until the cursor reaches zero.
        if (loadIndex >= 0)
        {
            if (loadIndex == 0)
            {
                // Resources load in one fixed order: widgets, buttons, sprites, then dataCache,
                // dataObjects, objectCache. With widgetCount 3, buttonCount 2 and spriteCount 1,
                // ticks 0-2 fill widgets, 3-4 buttons, 5 sprites, and data starts at tick 6.
                loadTotal = widgetCount + buttonCount + spriteCount + dataCacheCount + dataObjectCount + extraCount;

                // widgets is reused while it is allocated, but buttons, sprites and the data
                // arrays get fresh arrays here, so their slots always load again.
                if (widgetCount > 0 && widgets == null)
                    widgets = new Sprite[widgetCount];
                if (buttonCount > 0)
                    buttons = new Sprite[buttonCount];

                if (spriteCount > 0)
                    sprites = new Sprite[spriteCount];
                if (dataCacheCount > 0)
                    dataCache = new Object[dataCacheCount];
                if (dataObjectCount > 0)
                    dataObjects = new Object[dataObjectCount];
                if (extraCount > 0)
                    objectCache = new Object[extraCount];
            }

            // The final resource passes true so that loadResource closes the pack stream.
            boolean isLast = loadIndex == loadTotal - 1;

            if (loadIndex < widgetCount + buttonCount + spriteCount)
            {


                int slot = 0;
                int[] idTable = null;
                Sprite[] targetSprites = null;

                if (loadIndex < widgetCount)
                {
                    slot = loadIndex;
                    idTable = widgetIds;
                    targetSprites = widgets;
                } else if (loadIndex < widgetCount + buttonCount)
                {
                    slot = loadIndex - widgetCount;
                    idTable = buttonIds;
                    targetSprites = buttons;
                } else
                {
                    slot = loadIndex - widgetCount - buttonCount;
                    idTable = spriteIds;
                    targetSprites = sprites;
                }

                int resId;

                // Each table holds pairs: entry slot*2 is the resource id and entry slot*2+1
                // the init parameter, so slot 3 reads entries 6 and 7. A negative id skips the
                // slot, and a slot that is already filled is not loaded again.
                if ((resId = idTable[slot << 1]) >= 0 && targetSprites[slot] == null)
                {
                    // Resource 5 sits in slot 6 of state 5's widget table, so widgets[6] is the
                    // sprite just created. Resource 2 sits in slot 1 of both widget tables, and
                    // that sprite is the font that gets 6 pixels of spacing.
                    targetSprites[slot] = new Sprite(loadResource(resId, isLast), 0);
                    if (resId == 5)
                        initSequence(widgets[6]);
                    if (resId == 2)
                        widgets[1].spacing = 6;
                    if (resId == -1)
                        widgets[1].spacing = 6;

                    // resId is at least 0 on this path, so the test holds only for resource 2.
                    // That sprite is initialised with true, and every other one with false.
                    if (resId == -1 || resId == 2 || resId == 2 || resId == -1 || resId == -1)
                    {
                        // For resource 2 the table value replaces initParam only for the init call,
                        // and the old value is put back afterwards.
                        int savedInitParam = targetSprites[slot].initParam;
                        if (resId == 2)
                        {
                            targetSprites[slot].initParam = idTable[(slot << 1) + 1];
                        }
                        targetSprites[slot].init(idTable[(slot << 1) + 1], true);

                        if (resId == 2)
                        {
                            targetSprites[slot].initParam = savedInitParam;
                        }
                    } else targetSprites[slot].init(idTable[(slot << 1) + 1], false);
                } else if (resId == 2)
                {
                    // A slot holding resource 2 that is already loaded is initialised again on every
                    // pass.
                    targetSprites[slot].init(idTable[(slot << 1) + 1], true);
                }
                // clearCache runs once, right after the last sprite slot and before any data
                // resource.
                if (loadIndex == widgetCount + buttonCount + spriteCount - 1)
                    Sprite.clearCache();
            } else if (loadIndex < loadTotal)
            {

                // Position inside the data part of the sequence, which follows all the sprite
                // slots.
                int offset = loadIndex - widgetCount - buttonCount - spriteCount;

                int slot = 0;
                int[] idTable = null;
                Object[] targetObjects = null;

                if (offset < dataCacheCount)
                {
                    slot = offset;
                    idTable = dataCacheIds;
                    targetObjects = dataCache;
                } else if (offset < dataCacheCount + dataObjectCount)
                {
                    slot = offset - dataCacheCount;
                    idTable = dataObjectIds;
                    targetObjects = dataObjects;
                } else
                {
                    slot = offset - dataCacheCount - dataObjectCount;
                    idTable = objectCacheIds;
                    targetObjects = objectCache;
                }

                // Data tables hold one id per slot, unlike the sprite tables' pairs.
                int resId = idTable[slot];

                // The first two dataCacheIds entries are not stored in dataCache. Entry 0 becomes
                // the text bank read by readString, and entry 1 becomes intTable, so dataCache[0]
                // and dataCache[1] stay null.
                if (offset < dataCacheCount && slot == 0)
                    textBank = loadResource(resId, isLast);
                else if (offset < dataCacheCount && slot == 1)
                {
                    // Big-endian 16-bit values.
                    byte[] buf;
                    int size;
                    intTable = new int[(size = (buf = loadResource(resId, isLast)).length) >> 1];
                    for (int i = 0; i < size; i += 2)
                    {
                        // Two bytes per value, high byte first: 0x01 followed by 0x2C gives 300.
                        intTable[i >> 1] = ((buf[i] & 0xff) << 8) + (buf[i + 1] & 0xff);
                    }
                } else
                {
                    // Other data resources are kept as raw byte arrays. objectCache entries become
                    // tone data for playSound.
                    targetObjects[slot] = loadResource(resId, isLast);
                }
            }
        }
        loadIndex++;
        // The loadIndex > 0 test keeps the negative countdown from reporting completion. With all
        // counts zero, the call at tick 0 already returns true. Later calls keep returning true
        // and restart the music, because loadIndex only grows.
        if (loadIndex >= loadTotal && loadIndex > 0)
        {
            startBackgroundMusic();
            holdFrames = 0;
            heldKeyMask = 0;
            return true;
        }
        return false;
    }

    // Draw the loading screen for the given percent (0..100): clear the screen, draw
    // the bar frames, the "xx%" label and a text line from the resource text set.
    public static final void drawLoadingScreen(final Graphics g, final int percent)
    {
        g.setClip(0, 0, 128, 128);
        // clipRect intersects with the clip just set, so this pair leaves exactly the full 128x128
        // screen as the clip. The same pair recurs throughout this class.
        g.clipRect(0, 0, 128, 128);

        g.setColor(0);

        g.fillRect(0, 0, 128, 128);
        // world picks the panel theme. Before any task it is 6, which falls back to theme 0.
        drawPanelBackground(world, 52, 99);

        if (widgets != null && widgets[0] != null)
        {
            widgets[0].drawFrame(g, 0, 64, 64, 0, 0, 0);
            // Frame 16 plus percent * 14 / 100 picks one of frames 16..30, drawn over frame 0: 50
            // percent gives frame 23.
            widgets[0].drawFrame(g, 16 + percent * 14 / 100, 64, 64, 0, 0, 0);
        }

        if (widgets != null && widgets[1] != null)
        {
            widgets[1].setPalette(0);
            widgets[1].drawString(g, "" + percent + "%", 64, 64, Graphics.TOP | Graphics.HCENTER);
        }

        // Text entry 175 appears only once the text bank is loaded, which happens in state 106.
        // Earlier loading screens show just the bar and the percent.
        if (widgets != null && widgets[1] != null && textBank != null && readString(textBank, 175) != null)
        {
            widgets[1].setPalette(0);
            widgets[1].drawString(g, readString(textBank, 175), 64, 93, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Per-frame loading-progress driver: derive a 0..100 percentage from the
    // resource-load index (loadIndex + 4 guards a zero total) and delegate the
    // drawing to drawLoadingScreen.
    public static final void drawLoadProgress(final Graphics g)
    {
        // States whose enterStage turns showLoadProgress off draw nothing while loading.
        if (showLoadProgress)
        {
            final int total = (loadTotal > 0) ? loadTotal : (loadIndex + 4);
            // loadTotal 40 at loadIndex 10 gives 25%. The clamp matters because loadIndex keeps
            // rising past loadTotal.
            int percent = loadIndex * 100 / total;
            if (percent > 100)
            {
                percent = 100;
            }
            drawLoadingScreen(g, percent);
        }
    }


    // Draws the title bar with the given text into the back buffer once, then
    // blits the cached buffer on later calls.
    public static final void drawTitleBar(Graphics g, final String text)
    {
        // paintFrame clears bufferReady on every state entry, and the pause menu clears it on
        // restart, so the bar is rebuilt once per state.
        if (bufferReady)
        {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        final Graphics screenGraphics = g;
        // Everything below is drawn into backBuffer and copied to the screen once, at the end.
        g = backBuffer.getGraphics();

        drawCachedGradient(g, backgroundColor2, colorSecondary, 0, 128, 6);

        // State 8 (historyState) gets only the gradient, with no header bar and no text.
        if (stateQueue[stateHead] != 8)
        {
            drawHeaderBar(g, world, true);
            if (stateQueue[stateHead] != 13 && stateQueue[stateHead] != 14 && stateQueue[stateHead] != 140 && !storyMode)
            {
                // buttons[0] frame 7 is drawn in the header corner except in states 13, 14 and 140
                // and in story mode, so buttons must already be loaded.
                buttons[0].drawFrame(g, 7, 2, 1, 0, 0, 0);
            }
        }

        int textX = 59;
        // stateQueue is read modulo 32, so it needs at least 32 entries. The text sits at x 64 in
        // the listed states and at x 59 otherwise.
        if ((stateQueue[stateHead] == 141 || stateQueue[stateHead] == 140 || stateQueue[stateHead] < 15) && stateQueue[(stateHead + 1) % 32] != 40)
        {
            textX = 64;
        }

        if (stateQueue[stateHead] != 8)
        {
            widgets[1].setPalette(0);
            if ((stateQueue[stateHead] >= 15 && stateQueue[stateHead] <= 24) || stateQueue[stateHead] == 40 || stateQueue[stateHead] == 10)
            {
                textX += 0;
            }
            // The text is centred on textX, 4 pixels from the top, inside the 15-pixel header bar.
            widgets[1].drawString(g, text, textX, 4, Graphics.HCENTER);
        }

        g = screenGraphics;
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        bufferReady = true;
    }

    public static final void drawSprite(final Sprite sprite, int frame, final int x, final int y, final int dx, final int dy, final int flag)
    {
        // Bit 2 (value 4) of frameCounter flips every 4 ticks, so the offset (dx, dy) applies for 4 ticks
        // and not the next 4. Compact mode never offsets.
        if ((frameCounter & 4) != 0 && !compact)
        {
            sprite.drawFrame(graphics, frame, x + dx, y + dy, 0, 0, 0);
        } else
        {
            sprite.drawFrame(graphics, frame, x, y, 0, 0, 0);
        }
    }

    public static final void drawFeedback(final boolean correct)
    {
        // Animation 1 of widgets[4] plays for a correct answer and animation 0 for a wrong one.
        int animType = correct ? 1 : 0;
        if (flagReady)
        {
            widgets[4].setAnimation(animType, false);
            flagReady = false;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        int lineY = 64;


        if (correct)
        {

            widgets[4].drawAnimation(graphics, 64, 53, 0, 0, 0);

            final int speed = answerSpeed;
            final int streak = winStreak;
            // The streak line shows only for positive multiples of 5.
            final boolean showStreak = streak > 0 && streak % 5 == 0;
            int lines = 0;
            // Counts the text lines under the animation: one for a speed remark and one for a
            // streak. Each line takes 9 pixels plus 5 of padding overall, so two lines make a
            // 23-pixel box.
            if (speed != 0)
            {
                ++lines;
            }
            if (showStreak)
            {
                ++lines;
            }

            if (lines > 0)
            {
                graphics.setColor(0xffffff);
                lineY += 1;
                graphics.fillRect(21, 64, 86, lines * 9 + 5);
                graphics.setColor(0);
                graphics.drawRect(21, 64, 85, lines * 9 + 5);
                widgets[1].setPalette(0);
                // lineY reaches 68, where the first line is drawn. After a speed line the streak
                // line drops to 77.
                lineY += 3;

                if (speed == -1)
                {
                    // Text 134 goes with answerSpeed -1 and text 133 with 1. A speed of 0 adds no
                    // line, which matches the count above.
                    widgets[1].drawString(graphics, readString(textBank, 134), 64, 68, Graphics.TOP | Graphics.HCENTER);
                    lineY += 9;
                } else if (speed == 1)
                {
                    widgets[1].drawString(graphics, readString(textBank, 133), 64, 68, Graphics.TOP | Graphics.HCENTER);
                    lineY += 9;
                }

                if (showStreak)
                {
                    // The streak line reads as the count, a space and text 135, for example '10 '
                    // followed by that text.
                    String label = "" + streak;
                    label += " ";
                    label += readString(textBank, 135);
                    widgets[1].drawString(graphics, label, 64, lineY, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else
        {
            widgets[4].drawAnimation(graphics, 64, 53, 0, 0, 0);
        }

        // In story mode the task ends here once the animation has finished after the last of the
        // three answers. Sound stops, and leaveState enters the next queued state.
        if (widgets[4].isAnimationDone() && storyMode && questionsLeft == 0)
        {
            stopSound();
            leaveState();
        }
    }

    public static final void drawIntro()
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        widgets[1].setPalette(1);

        // measureText leaves its results in the static Sprite.textWidth and Sprite.lineCount,
        // which are read just below.
        widgets[1].measureText(readString(textBank, 81));

        // The box is twice textWidth wide, centred on x 64, and 12 pixels per text line high,
        // centred on y 64.
        final int boxWidth = Sprite.textWidth << 1;

        widgets[1].spacing = 4;

        final int boxHeight = Sprite.lineCount * 12;

        // colorsTopA is indexed by world, so this needs world in 0..4.
        Box.fillBlended(graphics, colorsTopA[world], 64 - Sprite.textWidth,
            64 - boxHeight / 2, boxWidth, boxHeight, 50);

        graphics.setColor(0x0);
        graphics.drawRect(64 - Sprite.textWidth, 64 - boxHeight / 2, boxWidth - 1, boxHeight - 1);

        widgets[1].drawTextBox(graphics, readString(textBank, 81), 64, 64, 121, 64, -1, true);

        // -5 hides both softkey icons.
        setSoftKeys(-5, -5);
    }

    public static final void drawChart(int x, int y, int width, final int height, final boolean xLabels, final boolean yLabels, final int xSteps, final int ySteps, int xOverhang, final int yOverhang, final boolean grid, final int firstXLabel, final int yLabelStyle, final String xTitle, final String yTitle)
    {
        // The axis ends are stored for later callers, and xOverhang and yOverhang extend the axes
        // past the plot area.
        chartRight = x + width + xOverhang;
        chartTop = y - height - yOverhang;

        // The white plot area spans width + 3 by height + 2, just above y.
        if (grid)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(x, y - height - 2, width + 3, height + 2);
            graphics.setColor(11331071);

            // Light vertical grid lines, one per x step.
            for (int i = 0; i <= xSteps; ++i)
            {
                // Grid spacing is integer width/xSteps, so 100 px over 4 steps gives 25 px. xSteps
                // must be nonzero when grid or xLabels is set, and ySteps when grid or yLabels is set.
                graphics.drawLine(x + 1 + (width / xSteps) * i, y - 1, x + 1 + (width / xSteps) * i, y - height - 1);

            }
            for (int i = 0; i <= ySteps; ++i)
            {
                graphics.setColor(11331071);
                graphics.drawLine(x + 1, y - 1 - (height / ySteps) * i, x + width, y - 1 - (height / ySteps) * i);

                graphics.setColor(0);
                // Each line here has equal ends, so it sets a single black pixel at each grid
                // crossing.
                for (int j = 0; j <= xSteps; ++j)
                {
                    graphics.drawLine(x + 1 + (width / xSteps) * j, y - 1 - (height / ySteps) * i, x + 1 + (width / xSteps) * j,
                        y - 1 - (height / ySteps) * i);
                }
            }
        }

        // Axes and arrow heads.
        graphics.setColor(0);
        // Both axes sit one pixel outside the plot area, at x - 1 and y + 1.
        graphics.drawLine(x - 1, y + 1, x - 1, chartTop);
        graphics.drawLine(x - 1, y + 1, chartRight, y + 1);
        // Two short vertical strokes near chartRight and two short horizontal strokes near
        // chartTop form small arrow heads on the axes.
        graphics.drawLine(chartRight - 1, y, chartRight - 1, y + 2);
        graphics.drawLine(chartRight - 2, y - 1, chartRight - 2, y + 3);
        graphics.drawLine(x - 2, chartTop + 1, x, chartTop + 1);
        graphics.drawLine(x - 3, chartTop + 2, x + 1, chartTop + 2);

        // Axis labels and tick marks.
        graphics.setColor(9348032);
        if (xLabels)
        {
            widgets[1].setPalette(0);
            for (int i = 0; i <= xSteps; ++i)
            {
                // A 1x2 tick below the x axis at each step. Labels count up from firstXLabel, so
                // historyState's 7 steps from 1 read 1 to 8, and a negative firstXLabel leaves
                // only the ticks.
                graphics.fillRect(x + 1 + i * (width / xSteps), y + 3, 1, 2);
                if (firstXLabel >= 0)
                {
                    widgets[1].drawNumber(graphics, firstXLabel + i,
                        x + 1 + i * (width / xSteps), y + 6, Graphics.TOP | Graphics.HCENTER);
                }
            }
            widgets[1].drawString(graphics, xTitle, chartRight + 1, y + 1, Graphics.VCENTER | Graphics.LEFT);
        }
        if (yLabels)
        {
            widgets[1].setPalette(0);
            int stepY = height / ySteps;
            // A 7 px minimum keeps labels from overlapping, so ticks can rise above the grid when
            // height/ySteps is below 7.
            if (stepY < 7)
            {
                stepY = 7;
            }
            for (int i = 0; i <= ySteps; ++i)
            {
                graphics.fillRect(x - 4, y - 1 - i * stepY, 2, 1);
                if (i > 0)
                {
                    if (yLabelStyle == 1)
                    {
                        // Style 1 draws sprites[0] frames counting down from 7 at i = 1. The
                        // callers pass ySteps 5, which gives frames 7 to 3.
                        sprites[0].drawFrame(graphics, 8 - i,
                            x - 4 - 1 + 0 - 4,
                            y - 1 - i * stepY, 0, 0, 0);
                    } else if (yLabelStyle == 2)
                    {
                        // Style 2 labels read 20, 40, 60 and so on, so i = 5 gives 100.
                        widgets[1].drawNumber(graphics, 20 + (i - 1) * 20,
                            x - 4 - 1, y - i * stepY, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
            }
            widgets[1].measureText(yTitle);
            int labelX = x - Sprite.textWidth / 2;
            if (labelX < 4)
            {
                labelX = 4;
            }
            widgets[1].drawString(graphics, yTitle, labelX + 0, chartTop - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Returns true while the description text still has more to scroll. The callers then pass a
     * scroll value one higher on the next frame.
     */
    public static final boolean drawConfirmDialog(final int scroll)
    {
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        graphics.setColor(16750848);

        drawPanelBackground(world, 14, 113);

        widgets[1].setPalette(0);

        // drawFlashing shows text 172 at the bottom, blinking, and hides it while flashTimer runs.
        drawFlashing(widgets[1], 64, 120, Graphics.HCENTER | Graphics.VCENTER);

        // Heading: text 173 followed by the world's name at 50 + world.
        widgets[1].drawString(graphics, new StringBuffer().append(readString(textBank, 173)).append(readString(textBank, 50 + world)).toString(), 64, 21, Graphics.TOP | Graphics.HCENTER);

        widgets[1].setPalette(0);

        // Two entries per world: world 1 with variant 1 reads entries 3 and 139.
        widgets[1].drawString(graphics, readString(textBank, world * 2 + variant), 64, 45, Graphics.TOP | Graphics.HCENTER);

        if (widgets[1].drawTextBox(graphics, readString(textBank, 136 + world * 2 + variant), 64, 84, 96, 50, scroll, true) > 0)
        {
            return true;
        }
        return false;
    }

    // Border rings around the rect, then a grey outline with cut corners.
    public static final void drawFrame(final int x, final int y, final int width, final int height, final int border, final int color)
    {
        graphics.setColor(color);

        // Ring i grows outward by i, so border 1 draws a single rectangle.
        for (int i = 0; i < border; ++i)
        {
            // Ring i starts i pixels left of x and border - i pixels above y, and is width + 2i
            // wide and height + border - 2i high. Border 2 draws (x, y-2, w, h+2) and then (x-1,
            // y-1, w+2, h).
            graphics.drawRect(x - i, y - border + i, width + i * 2, height + (border - i * 2));
        }

        graphics.setColor(0x444444);
        // Eight grey lines trace an outline with diagonally cut corners, running up the left side,
        // across the top, down the right side and back along the bottom.
        graphics.drawLine(x - border, y + height - border, x - border, y);

        graphics.drawLine(x - border, y, x + 1, y - border - 1);

        graphics.drawLine(x + 1, y - border - 1, x + width - 1, y - border - 1);

        graphics.drawLine(x + width - 1, y - border - 1, x + width + border, y);


        graphics.drawLine(x + width + border, y, x + width + border, y + height - border);

        graphics.drawLine(x + width + border, y + height - border, x + width - 1, y + height + 1);

        graphics.drawLine(x + width - 1, y + height + 1, x + 1, y + height + 1);

        graphics.drawLine(x + 1, y + height + 1, x - border, y + height - border);

    }

    public static final void drawBarLarge(int centerX, int y, final int style, final boolean focused)
    {
        // While updateCursor's confirm countdown holds confirmPressed, the focused bar moves one
        // pixel right and one down.
        if (focused && confirmPressed)
        {
            ++centerX;
            ++y;
        }
        // Any key resets idleFrames, which restarts the blink phase used below.
        if ((pressedKeys | heldKeys) != 0)
        {
            idleFrames = 0;
        }

        // Style 0 uses colour sets 0 and 1, and any other style uses 1 and 2. An unfocused bar
        // with style 5 always takes set 2, entries 8 to 11 of the 12.
        int base = style == 0 ? 0 : 1;


        // Focused bars alternate between two colour sets (blink).
        final int colorSet = focused && idleFrames % 7 < 3 ? base : (base + 1);
        // Each colour set takes 4 table entries. Unfocused or off-phase bars use set base+1, so
        // style 0 gives offset 0 or 4.
        base = colorSet << 2;
        int stripeY = y;

        for (int i = 0; i < layoutACounts.length; ++i)
        {
            graphics.setColor(layoutA[base + i]);
            // Stripes stack downward in a 122 px bar centred on centerX.
            graphics.fillRect(centerX - 61, stripeY, 122, layoutACounts[i]);
            stripeY += layoutACounts[i];
        }

        // The four stripes of 2, 9, 5 and 5 rows add up to the frame's 21-pixel height.
        drawFrame(centerX - 61, y, 122, 21, 1, 15658734);
    }

    /**
     * Same scheme as drawBarLarge, using layoutB stripes of 1, 5, 3 and 3 rows.
     */
    public static final void drawBarSmall(int centerX, int y, final int style, final boolean focused)
    {
        if (focused && confirmPressed)
        {
            ++centerX;
            ++y;
        }
        if ((pressedKeys | heldKeys) != 0)
        {
            idleFrames = 0;
        }

        int base = style == 0 ? 0 : 1;

        final int colorSet = focused && idleFrames % 7 < 3 ? base : (base + 1);
        base = colorSet << 2;
        int stripeY = y;

        for (int i = 0; i < layoutBCounts.length; ++i)
        {
            graphics.setColor(layoutB[base + i]);

            graphics.fillRect(centerX - 61, stripeY, 122, layoutBCounts[i]);

            stripeY += layoutBCounts[i];
        }

        drawFrame(centerX - 61, y, 122, 11, 1, 15658734);
    }

    /**
     * Same scheme again, 85 pixels wide from centerX - 42, using layoutC's stripes.
     */
    public static final void drawBarNarrow(int centerX, int y, final int style, final boolean focused)
    {
        if (focused && confirmPressed)
        {
            ++centerX;
            ++y;
        }
        if ((pressedKeys | heldKeys) != 0)
        {
            idleFrames = 0;
        }

        int base = style == 0 ? 0 : 1;

        final int colorSet = focused && idleFrames % 7 < 3 ? base : (base + 1);
        base = colorSet << 2;
        int stripeY = y;

        for (int i = 0; i < layoutCCounts.length; ++i)
        {
            graphics.setColor(layoutC[base + i]);
            graphics.fillRect(centerX - 42, stripeY, 85, layoutCCounts[i]);

            stripeY += layoutCCounts[i];
        }

        drawFrame(centerX - 42, y, 85, 11, 1, 15658734);
    }

    public static final void drawHeader(final int scheme, final boolean unused)
    {
        drawHeaderBar(graphics, scheme, unused);
    }

    public static final void drawHeaderBar(final Graphics g, int scheme, final boolean unused)
    {
        if (inMenu)
        {
            scheme = 0;
        }
        // colorSchemes has 12 entries. mainMenuState passes world 0 to 4, and the other callers
        // pass 0 or world.
        g.setColor(colorSchemes[scheme]);
        g.fillRect(0, 0, 128, 15);

        g.setColor(0xffffff);
        g.fillRect(0, 0, 128, 0);

        // A one-pixel line at y 15 closes the 15-pixel bar.
        g.fillRect(0, 15, 128, 1);
    }

    public static final void setTimer(final int mode, final int seconds)
    {
        timerState = mode;
        timeLimitSeconds = seconds;
        elapsedMs = 0;
    }

    // Advances the countdown (in milliseconds); returns true once it has run out.
    public static final boolean updateTimer(final boolean fullSpeed)
    {
        // timerMode 0 freezes the countdown, 2 runs it only when fullSpeed is set, and 3 runs it at
        // half speed when fullSpeed is clear.
        if (timerMode != 0 && (timerMode != 2 || fullSpeed))
        {
            // Whole seconds left: timeLimitSeconds 60 with elapsedMs 45500 ms gives 15.
            final int secondsLeft = timeLimitSeconds - elapsedMs / 1000;
            long dt = frameDelta;
            if (timerMode == 3 && !fullSpeed)
            {
                dt = frameDelta >> 1;
            }

            switch (timerState)
            {

                // Only timer state 1 counts. setTimer with 0, as the story steps call it, leaves
                // the clock stopped and drawTimer blank.
                case 1:
                    // secondsLeft is taken before this frame's time is added. The warning plays on
                    // every call in which the whole-second value is 15, 10 or 5, subject to
                    // playSoundLoop's own gates. At 15 the sound data is loaded again, and at 10
                    // and 5 the loaded data is replayed.
                    if (secondsLeft == 5 || secondsLeft == 10)
                    {
                        playSoundLoop(1, false);
                    } else if (secondsLeft == 15)
                    {
                        playSoundLoop(1, true);
                    }

                    // Elapsed time only grows while timerPaused is false.
                    if (!timerPaused)
                    {
                        elapsedMs += dt;
                    }

                    // The clock ends strictly after timeLimitSeconds * 1000 ms. elapsedMs is not
                    // reset here, so every later call in state 1 also returns true.
                    if (elapsedMs > timeLimitSeconds * 1000)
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
        int secondsLeft;
        switch (timerState)
        {
            case 0:
                return;

            case 1:
            case 2:
            case 3:
                {
                    secondsLeft = timeLimitSeconds - elapsedMs / 1000;
                    if (secondsLeft < 0)
                        secondsLeft = 0;

                    boolean digitsHidden = false;
                    if (secondsLeft <= 15)
                    {
                        widgets[1].setPalette(1);
                        // elapsedMs & 512 switches every 512 ms, so in the last 15 seconds the
                        // digits show for 512 ms and then hide for 512 ms.
                        digitsHidden = ((elapsedMs & 512) == 0);
                    } else
                        widgets[1].setPalette(0);

                    if (!digitsHidden)
                    {
                        // Two digits at x 4 and x 11: 45 seconds draws 4 and 5, and 9 seconds
                        // draws 0 and 9.
                        widgets[1].drawNumber(graphics, secondsLeft / 10, 4, 8, 0);
                        widgets[1].drawNumber(graphics, secondsLeft % 10, 11, 8, 0);
                    }
                }
                break;
        }
    }

    public static final void initSequence(final Sprite sprite)
    {
        // The step arrays and helpLines are allocated once and then reused. helpLines holds three
        // lines, which is the most that runResults appends.
        if (stepIds == null)
        {
            stepIds = new int[10];
            stepCounts = new int[10];
            helpLines = new String[3];
        }
        activeSprite = sprite;
        // resetState reads widgets[1], so the font must already be loaded.
        resetState();
    }

    public static final void resetSequence()
    {
        sequenceStep = 0;
        stepCount = 0;
        stepRepeatsLeft = 0;
    }

    public static final void resetState()
    {
        resetSequence();
        sequenceX = 0;
        sequenceY = 0;
        targetX = 0;
        targetY = 0;
        messageVisible = true;
        distanceX = 1;
        distanceY = 1;
        // Both fonts default to widgets[1] with palette 0, until setTitleFont replaces the title
        // font.
        titleFont = widgets[1];
        titlePalette = 0;
        bodyFont = widgets[1];
        bodyPalette = 0;
        nextLineIndex = 0;
        stepCount = 0;
    }

    public static final void pushStep(final int anim, final int repeats)
    {
        // stepIds holds 10 entries; stepCount is both the count and the next slot.
        stepIds[stepCount] = anim;
        stepCounts[stepCount] = repeats;
        ++stepCount;
    }

    public static final void startSequence()
    {
        sequenceStep = 0;
        // A count of n leaves n - 1 replays after the first play, so count 1 gives 0 and the step
        // advances when its first play ends. Count 0 gives -1, which is never reached, because
        // drawSequence only counts down steps with a positive count.
        stepRepeatsLeft = stepCounts[sequenceStep] - 1;
        activeSprite.setAnimation(stepIds[sequenceStep], false);
    }

    // Plays the queued animation steps, each repeated stepCounts[step] times.
    public static final void drawSequence(final Graphics g, final int x, final int y)
    {
        if (!messageVisible)
        {
            return;
        }
        if (activeSprite.isAnimationDone())
        {
            // pushStep(0, 1), pushStep(3, 1), pushStep(0, 0) plays animation 0 once, then 3 once,
            // then 0 forever. Advancing reads the next entry, so the last pushed step must have
            // count 0.
            if (stepCounts[sequenceStep] > 0)
            {
                if (stepRepeatsLeft == 0)
                {
                    ++sequenceStep;
                    stepRepeatsLeft = stepCounts[sequenceStep] - 1;
                } else
                    --stepRepeatsLeft;
            }
            activeSprite.setAnimation(stepIds[sequenceStep], false);
        }
        activeSprite.drawAnimation(g, x, y, 0, 0, 0);
    }

    public static final void setPosition(final int x, final int y)
    {
        targetX = x;
        // Setting both the current and the target position leaves easeTowardTargets nothing to
        // move.
        sequenceX = x;
        targetY = y;
        sequenceY = y;
    }

    public static final void setTarget(final int x, final int y)
    {
        targetX = x;
        targetY = y;
        if (sequenceX > targetX)
        {
            // distanceX and distanceY hold the absolute distance from the start point; resetState
            // sets them to 1.
            distanceX = sequenceX - targetX;
        } else
            distanceX = targetX - sequenceX;
        if (sequenceY > targetY)
        {
            distanceY = sequenceY - targetY;
            return;
        }
        distanceY = targetY - sequenceY;
    }

    public static final void setMessage(final String title, final String text)
    {
        messageHeading = title;
        messageText = text;
        // textScroll is reset only when no saved game exists.
        if (!hasSavedGame)
        {
            textScroll = 0;
        }
    }


















    public static String[] labelTexts;












    public static int prevCursorColumn;

    public static int allowedMask;


    public static int keyDownBits;

    public static byte startPercent;

    public static byte lowBound;

    public static byte highBound;

    public static byte currentPercent;

    public static int baseMinValue;

    public static int maxValue;

    public static int baseMinA;

    public static int maxA;






    public static int minPoints;

    public static int maxPoints;


    public static int dayOfMonth;



    public static int inputDigits;

    public static int rightSoftKey;


    public static int softKeyPressed;




    public static int countdownMs;



    public static int navCursor;


    public static boolean inSubMenu;












    static int openGap;

    static int boxTop;

    static int boxBottom;








    static boolean confirmPending;


    static int confirmCountdown;




    static String errorText;

    static int coinBank;

    static int totalAttempts;

    static int roundAttempts;



    static int totalAnswerTime;


    static int lastPrize;

    static int bonusIndex;

    static int bonusFlagA;

    static int bonusFlagB;



    static int frameIndex;

    static int animTick2;






    public static int nextScene;



    public static int currentStep;

    public static int nextStep;







    public static int rightCount;

    public static int wrongCount;

    public static int roundScore;

    public static int grade;



    public static final void setTitleFont(Sprite sprite, int fontPalette) {
        titleFont = sprite;
        titlePalette = fontPalette;
    }

    public static final void setBounds(int low, int high) {
        boxTop = low;
        boxBottom = high;
        // openGap starts at the full height, so drawMessageBox opens the box from its centre over
        // the next few frames.
        openGap = boxBottom - boxTop;
    }

    public static final String getMessageText() { return messageText; }

    /**
     * Each call halves the remaining offset and places the current position that far from the
     * target, so it closes in over a few frames: distanceX 16 gives targetX-8, then -4, -2, -1, 0.
     * Offsets are kept as magnitudes; the side comes from the comparison.
     */
    public static final void easeTowardTargets() {
        if (sequenceX < targetX) {
            distanceX = distanceX >> 1;
            sequenceX = targetX - distanceX;
        } else if (sequenceX > targetX) {
            distanceX = distanceX >> 1;
            sequenceX = targetX + distanceX;
        }
        if (sequenceY < targetY) {
            distanceY = distanceY >> 1;
            sequenceY = targetY - distanceY;
        } else if (sequenceY > targetY) {
            distanceY = distanceY >> 1;
            sequenceY = targetY + distanceY;
        }
    }

    public static final void drawMessageBox(Graphics g, int style, int x) {
        // Falls back to theme 0 like drawPanelBackground, and does so before the visibility check.
        if (style < 0 || style == 5 || style == 6) {
            style = 0;
        }
        if (!messageVisible) {
            return;
        }
        int top = boxTop;
        int bottom = boxBottom;
        // the box opens up over several frames, halving the remaining gap each time
        if (openGap > 1) {
            // With bounds 96..117 the gap starts at 21. The frames then draw 117..96 (only the
            // borders, since the range is inverted), then 106..107, 101..112 and 98..115, and from
            // then on the full 96..117.
            top = boxTop + openGap;
            bottom = boxBottom - openGap;
            openGap = openGap >> 1;
        }
        if (inMenu) {
            drawPanelBackground(0, top, bottom);
        } else {
            drawPanelBackground(style, top, bottom);
        }
        top += 3;
        titleFont.setPalette(titlePalette);
        if (messageHeading != "") {
            titleFont.drawTextBox(GameCanvas.graphics, messageHeading, x, top, 121 - x, bottom - top - ((titleFont.metrics[0] & 0xFF) + titleFont.spacing), 0, true, Graphics.TOP | Graphics.LEFT);
        }
        bodyFont.setPalette(bodyPalette);
        int nameGap = (messageHeading == "") ? 0 : ((bodyFont.metrics[0] & 0xFF) + bodyFont.spacing + Sprite.lineCount * ((titleFont.metrics[0] & 0xFF) + titleFont.spacing) - 1);
        Sprite.textScrolling = false;
        // A positive result from drawTextBox advances textScroll, which is passed back into the
        // same call next frame; any other result restarts it at 0.
        if (bodyFont.drawTextBox(GameCanvas.graphics, messageText, x, top + nameGap, 128 - x, bottom - top - ((bodyFont.metrics[0] & 0xFF) + bodyFont.spacing >> 1) - nameGap, textScroll, true, Graphics.TOP | Graphics.LEFT) > 0) {
            textScroll++;
        } else {
            textScroll = 0;
        }
        // The sequence sprite is drawn last, over the box, at its eased position.
        drawSequence(g, sequenceX, sequenceY);
    }

    static final void setMessageVisible(boolean visible) { messageVisible = visible; }

    public static final void resetReadIndex() {
        nextLineIndex = 0;
        storedLineCount = 0;
    }

    /**
     * storedLineCount is both the count of stored lines and the next free slot.
     */
    public static final void appendLine(String line) {
        helpLines[storedLineCount] = line;
        storedLineCount++;
    }

    public static final boolean readNextLine() {
        // Returns true once every stored line has been shown. Otherwise it shows the next line as
        // body text with no heading and returns false.
        if (nextLineIndex >= storedLineCount) {
            return true;
        }
        setMessage("", helpLines[nextLineIndex++]);
        return false;
    }

    /**
     * start becomes the starting cursorColumn and allowed the allowedMask bit set. Also cancels
     * any pending confirm countdown.
     */
    public static final void setCursorLimits(int mode, int columns, int start, int allowed) {
        cursorMode = mode;
        columnCount = columns;
        cursorColumn = start;
        allowedMask = allowed;
        confirmPending = false;
        confirmPressed = false;
        confirmCountdown = 8;
        cachedGradEnd = cachedGradStart = -1;
    }

    /**
     * Two modes. While confirmPending is set, a confirm countdown runs from confirmCountdown 8: confirmPressed
     * stays true while confirmCountdown is above 4, the eighth call returns true, and the call after that
     * clears the wait. Otherwise direction keys move cursorColumn within 0..columnCount-1.
     */
    public static final boolean updateCursor() {
        if (confirmPending) {
            confirmPressed = (confirmCountdown > 4);
            if (confirmCountdown == 0) {
                confirmPending = false;
                confirmPressed = false;
                confirmCountdown = 8;
            }
            if (--confirmCountdown == 0) {
                return true;
            }
        } else if ((pressedKeys | heldKeys) != 0) {
            int savedColumn = cursorColumn;
            boolean moved = false;
            // each mask combines the key bits that move the cursor in one direction
            if ((pressedKeys & 0x4004) != 0) {
                textScroll = 0;
                moved = true;
                // With cursorMode 0, columns whose bit is clear in allowedMask are skipped. If no
                // allowed column remains on that side, the cursor stays put and no move is
                // counted.
                if (cursorMode == 0) {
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
                // With mode bit 0x2 the cursor walks a two-column grid, so a vertical key takes a
                // second step. The extra step up is skipped only when starting from the last
                // column with the result equal to prevCursorColumn.
                if ((cursorMode & 0x2) != 0 && (savedColumn != columnCount - 1 || prevCursorColumn != cursorColumn)) {
                    cursorColumn--;
                }
            } else if ((pressedKeys & 0x20100) != 0) {
                textScroll = 0;
                moved = true;
                if (cursorMode == 0) {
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
                if ((cursorMode & 0x2) != 0) {
                    cursorColumn++;
                }
            } else if ((pressedKeys & 0x8010) != 0) {
                textScroll = 0;
                moved = true;
                // In grid mode, a key from the 0x8010 group at an even column steps to the next
                // odd column only when wrap bit 0x1 is set. Otherwise the move is refused.
                if ((cursorMode & 0x2) != 0 && (cursorColumn & 0x1) == 0) {
                    if ((cursorMode & 0x1) != 0) {
                        cursorColumn++;
                    } else {
                        moved = false;
                    }
                } else if (cursorMode == 0) {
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
                textScroll = 0;
                moved = true;
                if ((cursorMode & 0x2) != 0) {
                    // In grid mode, from an odd column the 0x10040 group steps back only with bit
                    // 0x1 set, and column 4 refuses the move.
                    if ((cursorColumn & 0x1) != 0) {
                        if ((cursorMode & 0x1) != 0) {
                            cursorColumn--;
                        } else {
                            moved = false;
                        }
                    } else if (cursorColumn == 4) {
                        moved = false;
                    } else {
                        cursorColumn++;
                    }
                } else if (cursorMode == 0) {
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
            } else if ((pressedKeys & 0x40020) != 0 || softKeyPressed == 2) {
                // Confirm starts the countdown instead of returning at once. The caller acts on
                // the eighth following call, after the pressed look has been shown.
                confirmPending = true;
                return false;
            }
            // Overshoot wraps with bit 0x1 and clamps without it: with columnCount 3, column 3
            // becomes 0 with the bit and 2 without.
            if (cursorColumn >= columnCount) {
                if ((cursorMode & 0x1) != 0) {
                    cursorColumn = 0;
                    moved = true;
                } else {
                    if (cursorColumn == 6) {
                        moved = false;
                    }
                    cursorColumn = columnCount - 1;
                }
            } else if (cursorColumn < 0) {
                if ((cursorMode & 0x1) != 0) {
                    cursorColumn = columnCount - 1;
                    moved = true;
                } else {
                    if (cursorColumn == -2) {
                        moved = false;
                    }
                    cursorColumn = 0;
                }
            }
            // playSound is silent while inSubMenu is set, so the flag is cleared just for this
            // call. The pause menu hears sound 11 and the other screens sound 1.
            if (inSubMenu) {
                inSubMenu = false;
                if (moved) {
                    playSound(11);
                }
                inSubMenu = true;
            } else if (moved) {
                playSound(1);
            }
            if (savedColumn != cursorColumn) {
                // prevCursorColumn changes only when the column really changed.
                prevCursorColumn = savedColumn;
            }
        }
        return false;
    }

    public static final String buildDateLabel() {
        // Before noon (amPm 0), an hour12 under 6 picks text 294 and later hours pick 292. After
        // noon, hours above 10 pick 294 and the others 293. The six-character saved name from
        // readString(7) is appended.
        String text;
        if (amPm == 0) {
            text = readString(textBank, (hour12 < 6) ? 294 : 292) + readString(7);
        } else {
            text = readString(textBank, (hour12 > 10) ? 294 : 293) + readString(7);
        }
        return text;
    }

    public static final void resetLevel() {
        roundAttempts = 0;
        roundHits = 0;
        roundAnswerTime = 0;
        // loadStats fills coinBank and the other totals that settleRound later adds to.
        loadStats();
        elapsedMs = 0;
        timerPaused = true;
        // per-row parameter block in the level table
        baseMinValue = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 8];
        maxValue = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 9];
        baseMinA = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 10];
        maxA = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 11];
        minPoints = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 6];
        maxPoints = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 7];
        tierGains[0] = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 3];
        tierGains[1] = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 4];
        tierGains[2] = intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 5];
        // fadeStep and fadeTarget interpolate by percent, so a range of 1000..3000 at percent 50
        // gives 2000.
        fadeStep = baseMinValue + currentPercent * (maxValue - baseMinValue) / 100;
        fadeTarget = baseMinA + currentPercent * (maxA - baseMinA) / 100;
        keyDownBits = 0;
        answerTime = -1;
        winStreak = 0;
        rightCount = 0;
        wrongCount = 0;
        roundScore = 0;
        // Without gameType, the range runs from the stored percent minus 10 to plus 20.
        // Otherwise levelChoice picks a third: 0 gives 0..32, 1 gives 33..65, 2 gives 66..99.
        if (gameType == 0) {
            startPercent = 0;
            if (saveData[385] > 0) {
                // Reads this world's entry in the newest history record, where record n starts at
                // 331 + n * 6. With 2 records, world 1 reads offset 344.
                startPercent = (byte)(saveData[331 + saveData[385] * 6 + world] - 0);
            }
            lowBound = (byte)(startPercent - 10);
            highBound = (byte)(startPercent + 20);
        } else {
            startPercent = (byte)(levelChoice * 100 / 3);
            lowBound = startPercent;
            highBound = (byte)((levelChoice + 1) * 100 / 3 - 1);
        }
        // The clamps keep startPercent and both bounds inside 0..99. A stored 5 gives lowBound -5,
        // which is raised to 0.
        if (startPercent < 0) {
            startPercent = 0;
        }
        if (startPercent > 99) {
            startPercent = 99;
        }
        if (lowBound < 0) {
            lowBound = 0;
        }
        if (highBound >= 100) {
            highBound = 99;
        }
        currentPercent = startPercent;
        grade = 5;
        // 3999 is already below tickCountdown's first threshold of 4000 ms, so its first call
        // plays the first beep.
        countdownMs = 3999;
        elapsedTime = 0;
        countdownStage = 0;
        // nextScene 4 makes drawInstructions show the confirm dialog and makes consumeBackKey
        // react.
        nextScene = 4;
        // world is derived from the task state, so it matches the row used for intTable above.
        world = stateToRow(stateQueue[stateHead]);
        questionsLeft = 3;
        navCursor = 0;
    }

    /**
     * The first clamp keeps the value within byte range before the cast. The result then lies
     * within lowBound..highBound.
     */
    public static final void setPercent(int value) {
        if (value > 100) {
            value = 100;
        }
        if (value < -127) {
            value = -127;
        }
        if ((currentPercent = (byte)value) < lowBound) {
            currentPercent = lowBound;
        } else if (currentPercent > highBound) {
            currentPercent = highBound;
        }
    }

    public static final void scoreAnswer(boolean win) { applyAnswer(win, true); }

    /**
     * answerTime is a timer advanced by tickTimers while non-negative and reset to -1 at the end. Its
     * value is added to roundAnswerTime even when it is -1.
     */
    public static final void applyAnswer(boolean win, boolean flag) {
        roundAttempts++;
        roundAnswerTime += answerTime;
        int mult = 0;
        int delta = 0;
        flagReady = true;
        if (win) {
            roundHits++;
            if (gameType == 0) {
                // gameType 0 splits percent into 0..33, 34..66 and 67..99 for the row's fields
                // 0..2. gameType 1 uses percent / 34 instead, so 66 and 67 fall into tier 1 and 68
                // onward into tier 2.
                if (currentPercent <= 33) {
                    delta += intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 0];
                } else if (currentPercent <= 66) {
                    delta += intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 1];
                } else {
                    delta += intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 2];
                }
            } else {
                delta += tierGains[currentPercent / 34];
            }
            int sound = -1;
            // A fast answer scales delta by intTable[3] percent and the score by intTable[9]; a
            // slow one uses intTable[4] and intTable[10]. A delta of 10 with intTable[3] at 150
            // becomes 15.
            if (answerTime < fadeStep) {
                answerSpeed = 1;
                delta = intTable[3] * delta / 100;
                mult = intTable[9];
                sound = 6;
            } else if (answerTime > fadeTarget) {
                answerSpeed = -1;
                delta = intTable[4] * delta / 100;
                mult = intTable[10];
            } else {
                answerSpeed = 0;
                mult = 100;
                sound = 6;
            }
            winStreak++;
            // streak bonus
            if (winStreak >= 5) {
                // winStreak counts consecutive wins and is zeroed by a loss. Streaks of 5-9,
                // 10-14 and 15+ wins use intTable[5], [6] and [7] as percentages.
                if (winStreak < 10) {
                    delta = intTable[5] * delta / 100;
                } else if (winStreak < 15) {
                    delta = intTable[6] * delta / 100;
                } else {
                    delta = intTable[7] * delta / 100;
                }
            }
            int remaining;
            // elapsedMs is held in thousandths, so remaining is in whole units. Sounds play
            // only while more than 15 remain, and every fifth streak win forces sound 6.
            if ((remaining = timeLimitSeconds - elapsedMs / 1000) > 15 && winStreak % 5 == 0) {
                sound = 6;
            }
            // Sound 6 comes from a non-slow answer or from a fifth streak win, and plays only
            // while more than 15 seconds remain.
            if (sound >= 0 && remaining > 15) {
                playSound(sound);
            }
            rightCount++;
            if (world == 0 && variant == 1) {
                // The gain interpolates minPoints..maxPoints by percent, then scales by mult
                // percent: 10..30 at 50 percent is 20, and times 150 is 30. The shift quadruples
                // it.
                roundScore += (minPoints + (maxPoints - minPoints) * currentPercent / 100) * mult / 100 << 2;
            } else {
                roundScore += (minPoints + (maxPoints - minPoints) * currentPercent / 100) * mult / 100;
            }
        } else {
            if (gameType == 0) {
                if (currentPercent <= 33) {
                    delta += 0 - intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 0];
                } else if (currentPercent <= 66) {
                    delta += 0 - intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 1];
                } else {
                    delta += 0 - intTable[3 + intTable[1] + intTable[2] * (stateQueue[stateHead] - 15) + 2];
                }
            } else {
                delta += 0 - tierGains[currentPercent / 34];
            }
            wrongCount++;
            winStreak = 0;
            // A loss subtracts the unscaled gain and never takes roundScore below 0.
            roundScore -= minPoints + (maxPoints - minPoints) * currentPercent / 100;
            if (roundScore < 0) {
                roundScore = 0;
            }
            playSound(5);
        }
        // keyDownBits collects the signed deltas of the whole round; resetLevel zeroes it.
        keyDownBits += delta;
        if (win) {
            // storyMode raises percent by 10 without setPercent's limits.
            if (storyMode) {
                questionsLeft--;
                bonusCount++;
                currentPercent = (byte)(currentPercent + 10);
            } else if (currentPercent < 99) {
                // Outside story mode a win moves percent up one and a loss moves it down one, both
                // through setPercent's bounds.
                setPercent(currentPercent + 1);
            }
        } else if (storyMode) {
            questionsLeft--;
        } else if (currentPercent > 0) {
            setPercent(currentPercent - 1);
        }
        // The thresholds follow the new percent at once, so the next answer is judged at the new
        // level.
        fadeStep = baseMinValue + currentPercent * (maxValue - baseMinValue) / 100;
        fadeTarget = baseMinA + currentPercent * (maxA - baseMinA) / 100;
        answerTime = -1;
        // Tier 0 covers 1000 and up, down to tier 5 below 200, in steps of 200. resetLevel's 5
        // matches a roundScore of 0.
        grade = getTierForValue(roundScore);
    }

    public static final int getTierForValue(int value) {
        return (value >= 1000) ? 0 : ((value >= 800) ? 1 : ((value >= 600) ? 2 : ((value >= 400) ? 3 : ((value >= 200) ? 4 : 5))));
    }

    public static final void tickTimers() {
        // -1 means idle. Only a non-negative answerTime gathers frameDelta.
        if (answerTime >= 0) {
            answerTime = (int)(answerTime + frameDelta);
        }
        // Holding bit 0x1 during a bonus sets elapsedMs to 90000, which is 90 whole units.
        if (cheatEnabled && (heldKeys & 0x1) != 0) {
            elapsedMs = 90000;
        }
        // readSoftKey runs first and sets softKeyPressed as a side effect, so the compare sees this
        // frame's key.
        if (currentStep > 0 && readSoftKey() && softKeyPressed == 2) {
            queueStateFront(40);
        }
    }

    public static final void drawBalance() {
        if (!storyMode) {
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            widgets[1].setPalette(0);
            // Shows percent + 1, so the stored 0..99 reads as 1..100, right-aligned at x 126. The
            // measured width then places widgets[1] frame 162 two pixels left of the number.
            widgets[1].drawString(graphics, new StringBuffer().append("").append(currentPercent + 1).toString(), 126, 4, Graphics.RIGHT);
            widgets[1].measureText(new StringBuffer().append("").append(currentPercent + 1).toString());
            int numberWidth = Sprite.textWidth;
            widgets[1].setPalette(0);
            widgets[1].drawFrame(graphics, 162, 128 - numberWidth - 2, 4, 0, 0, 0);
        }
        if (!inSubMenu) {
            // Softkeys are drawn here, except while the pause menu is open.
            drawSoftKeys();
        }
    }

    public static final void settleRound() {
        if (gameType == 0) {
            // The shift is (roundScore - 200) * 0.75, doubled if negative, then rounded to
            // hundredths. For example, 1000 gives 600 and +6; 0 gives -300, and (-250)/100 is -2
            // because integer division truncates toward zero.
            int adjust = (roundScore - 200) * 75 / 100;
            if (adjust < 0) {
                adjust *= 2;
            }
            adjust = (adjust + 50) / 100;
            int newPercent = startPercent + adjust;
            if (newPercent > 100) {
                newPercent = 100;
            }
            if (newPercent < 0) {
                newPercent = 0;
            }
            // The new percent replaces this world's entry in the current record at 331..335, which
            // runResults later copies into the history.
            saveData[331 + world] = (byte)newPercent;
            worldScores[world] = roundScore;
            if (!storyMode) {
                // Normal play earns 60 coins per task and gameType 1 earns 90; story tasks earn
                // none.
                coinBank += 60;
            }
        } else if (!storyMode) {
            coinBank += 90;
            achievementTotals[world * 2 + variant]++;
            achievementDone[world]++;
            // bonusFlagB and lastPrize keep the highest per-world count and its world, and
            // bonusFlagA and bonusIndex do the same per task.
            if (achievementDone[world] > bonusFlagB) {
                bonusFlagB = achievementDone[world];
                lastPrize = world;
            }
            if (achievementTotals[world * 2 + variant] > bonusFlagA) {
                bonusFlagA = achievementTotals[world * 2 + variant];
                bonusIndex = world * 2 + variant;
            }
        }
        if (!storyMode) {
            // A total that overflows into a negative value is reset to 0.
            if ((totalAttempts += roundAttempts) < 0) {
                totalAttempts = 0;
            }
            if ((totalHits += roundHits) < 0) {
                totalHits = 0;
            }
            if ((totalAnswerTime += roundAnswerTime) < 0) {
                totalAnswerTime = 0;
            }
            saveStats();
        }
    }

    public static final void handleCheatKeys(int afterAnswerStep) {
        if (cheatEnabled) {
            // 0x400 is KEY_POUND and 0x800 KEY_STAR per keyCodeToMask. Pound adds 1000 points and
            // settles the round, and star scores one correct answer and jumps to the caller's
            // step.
            if ((pressedKeys & 0x400) != 0) {
                roundScore += 1000;
                settleRound();
                nextStep = 1;
            }
            if ((pressedKeys & 0x800) != 0) {
                scoreAnswer(true);
                nextStep = afterAnswerStep;
            }
        }
    }

    public static final void readCalendar() {
        Calendar calendar;
        // The YEAR, MONTH, HOUR_OF_DAY and MINUTE reads are discarded.
        dayOfMonth = (calendar = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
        calendar.get(Calendar.YEAR);
        calendar.get(Calendar.MONTH);
        hour12 = calendar.get(Calendar.HOUR);
        calendar.get(Calendar.HOUR_OF_DAY);
        calendar.get(Calendar.MINUTE);
        amPm = calendar.get(Calendar.AM_PM);
    }

    /**
     * Seconds since the epoch, stored at offset 440. loadSaveData stamps it before each save of an
     * existing record.
     */
    public static final void storeCurrentTime() { writeInt(440, (int)(System.currentTimeMillis() / 1000L)); }

    static final void loadStats() {
        // Byte 474 is the day of month that runResults stored. 0 means no results yet, which shows
        // text 450.
        if (readByte(474) == 0) {
            dateLabel = readString(textBank, 450);
        } else {
            // Whole days since the epoch. The difference to the day number stored at 607 gives the
            // days since the last results, shown for example as 3 followed by text 448.
            int today = (int)(System.currentTimeMillis() / 1000L / 60L / 60L) / 24;
            int storedDay = readInt(607);
            dateLabel = today - storedDay + " " + readString(textBank, 448);
        }
        int solved = 0;
        int mask = readInt(391);
        // Counts set bits 0..9 of the unlock mask at 391, one bit per task; errorText then holds
        // how many tasks are still closed.
        for (int bit = 0; bit < 10; bit++) {
            solved += mask >> bit & 1;
        }
        errorText = "" + (10 - solved);
        // The ints at 481, 485, 489, 493, 599 and 603 and the arrays at 499 and 579 match
        // saveStats offset for offset.
        coinBank = readInt(481);
        totalAttempts = readInt(485);
        totalHits = readInt(489);
        totalAnswerTime = readInt(493);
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

    static final void saveStats() {
        writeInt(481, coinBank);
        writeInt(485, totalAttempts);
        writeInt(489, totalHits);
        writeInt(493, totalAnswerTime);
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
        // Percent picks the overlay frame: 3 + percent/10 when peekState() is non-zero, else 16 +
        // percent/15. For example, 45 gives 7 or 19.
        if (peekState() != 0) {
            widgets[0].drawFrame(graphics, 3 + percent / 10, x, y, 0, 0, 0);
        } else {
            widgets[0].drawFrame(graphics, 16 + percent / 15, x, y, 0, 0, 0);
        }
        widgets[1].setPalette(0);
        widgets[1].drawString(graphics, new StringBuffer().append("").append((percent > 0) ? percent : 0).append("%").toString(), x, y, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void setSoftKeys(int rightIcon, int leftIcon) {
        rightSoftKey = rightIcon;
        leftSoftKey = leftIcon;
        softKeyPressed = 0;
    }

    /**
     * 0x1000 is checked before 0x2000. With neither key, softKeyPressed drops to 0 on every call.
     */
    public static final boolean readSoftKey() {
        if ((pressedKeys | heldKeys) != 0) {
            if ((pressedKeys & 0x1000) != 0) {
                softKeyPressed = 1;
                return true;
            }
            if ((pressedKeys & 0x2000) != 0) {
                softKeyPressed = 2;
                return true;
            }
        }
        softKeyPressed = 0;
        return false;
    }

    public static int accentColor;
    static int pendingLetterKey;
    static int charCycleIndex;
    static int letterTimer;
    public static int queueTail;
    public static int stateCount;
    public static boolean backRequested;
    public static boolean dropOnExit;
    public static boolean isFullscreen;
    public static int hoverButton;
    public static int currentChoice;
    public static int unlockedCount;
    private static Sound player;
    public static int animTick4;
    public static int lastWorld;

    // ========== menu drawing ==========
    public static final void drawSoftKeys() {
        if (rightSoftKey < 0 && rightSoftKey > -5) {
            // 120,120 bottom-right, 0,120 bottom-left
            widgets[2].drawFrame(graphics, -rightSoftKey - 1, 120, 120, 0, 0, 0);
        }
        if (leftSoftKey < 0 && leftSoftKey > -5) {
            widgets[2].drawFrame(graphics, -leftSoftKey - 1, 0, 120, 0, 0, 0);
        }
    }

    // Moves navCursor by the pressed keys and wraps it into the range 0..entryCount-1.
    public static final boolean handleNavigation(int keyMode, int entryCount) {
        // -1 means unset; the cursor then starts in the middle, e.g. entryCount 5 gives 2.
        if (navCursor == -1) {
            navCursor = (entryCount - 1) / 2;
        }
        if ((pressedKeys | heldKeys) != 0) {
            if ((keyMode == 0 && (pressedKeys & 0x8010) != 0)
                    || (keyMode == 1 && (pressedKeys & 0x4004) != 0)) {
                navCursor--;
            } else if ((keyMode == 0 && (pressedKeys & 0x10040) != 0)
                    || (keyMode == 1 && (pressedKeys & 0x20100) != 0)) {
                navCursor++;
            } else if (keyMode == 2 && (pressedKeys & 0x03FF) != 0) {
                if ((pressedKeys & 1) != 0) {
                    navCursor = 0;
                } else if ((pressedKeys & 2) != 0) {
                    navCursor = 1;
                } else if ((pressedKeys & 4) != 0) {
                    navCursor = 2;
                } else if ((pressedKeys & 8) != 0) {
                    navCursor = 3;
                } else if ((pressedKeys & 16) != 0) {
                    navCursor = 4;
                } else if ((pressedKeys & 32) != 0) {
                    navCursor = 5;
                } else if ((pressedKeys & 64) != 0) {
                    navCursor = 6;
                } else if ((pressedKeys & 128) != 0) {
                    navCursor = 7;
                } else if ((pressedKeys & 256) != 0) {
                    navCursor = 8;
                } else if ((pressedKeys & 512) != 0) {
                    navCursor = 9;
                }
            }
            // Adding entryCount first turns -1 into entryCount - 1. A direct digit above the
            // range wraps too, e.g. entryCount 3 and digit 9 give 0.
            navCursor = (navCursor + entryCount) % entryCount;
        }
        return false;
    }

    public static final void drawWorldPanel(int x, int top, int width, int height) {
        drawPanelBackground(world, top, top + height);
    }

    public static final boolean tickCountdown() {
        countdownMs = (int) (countdownMs - frameDelta);
        // countdownStage makes each threshold sound once: sound 3 at 4000, 3000 and 2000 ms,
        // and sound 4 at 1000 ms. Only one branch runs per call, so a large frameDelta catches up
        // one stage per call. True is returned only after all four stages have fired.
        if (countdownMs <= 4000 && countdownStage == 0) {
            playSound(3);
            countdownStage = 1;
        } else if (countdownMs <= 3000 && countdownStage == 1) {
            playSound(3);
            countdownStage = 2;
        } else if (countdownMs <= 2000 && countdownStage == 2) {
            playSound(3);
            countdownStage = 3;
        } else if (countdownMs <= 1000 && countdownStage == 3) {
            playSound(4);
            countdownStage = 4;
        } else if (countdownMs <= 0) {
            countdownMs = 0;
            countdownStage = 0;
            timerPaused = false;
            return true;
        }
        return false;
    }

    // Counts up to one second; true once it has passed.
    public static final boolean tickElapsed() {
        compact = true;
        elapsedTime = (int) (elapsedTime + frameDelta);
        if (elapsedTime >= 1000) {
            elapsedTime = 0;
            compact = false;
            return true;
        }
        return false;
    }

    // Save slot of the per-level counter.
    public static final int levelCounterOffset(int level) {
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
        int slot = levelCounterOffset(world);
        writeByte(slot, readByte(slot) + 1);
        loadSaveData(true);
        Sprite.clearCache();
    }

    public static final int readLevelCount(int level) {
        return readByte(levelCounterOffset(level));
    }

    public static final boolean collectAvailableChoices() {
        boolean confirmed = false;
        int ci = 0;
        if (variant == 0) {
            unlockedCount = 0;
            for (int i = 0; i < 5; i++) {
                int completions = readLevelCount(i);
                for (int j = 0; j < 2; j++) {
                    boolean enoughCompletions = (j * 5 <= completions);
                    boolean percentReached = (saveData[331 + i] > j * 25);
                    if ((enoughCompletions || percentReached)) {
                        if (isChoiceOpen(i, j)) {
                            confirmed = true;
                            currentChoice = ci + markChoiceDone(i, j);
                            unlockedIds[unlockedCount++] = currentChoice;
                            // At most one entry per row is taken, so unlockedCount stays within 5
                            // and unlockedIds needs 5 slots.
                            break;
                        }
                    }
                }
            }
        } else {
            if (variant == 1 && endState != 0) {
                int playCount = (readByte(endState == 1 ? 438 : 439) & 0xFF) + 1;
                writeByte(endState == 1 ? 438 : 439, playCount);
                int[] choiceIds = (endState == 1) ? navStack : navStackSizes;
                int unlockMask = readByte(endState == 1 ? 395 : 396) & 0xFF;
                int unlocked = 0;
                for (int k = 0; k < 3 && (unlockMask & (1 << k)) != 0; k++) {
                    unlocked++;
                }
                boolean canUnlock = playCount >= unlocked * 5;
                boolean topTier = (grade == 0 && levelChoice != 0);
                if (canUnlock || topTier) {
                    if ((endState == 1 && unlocked < 2) || (endState == 2 && unlocked < 3)) {
                        writeByte(endState == 1 ? 395 : 396, unlockMask | 1 << unlocked);
                        confirmed = true;
                        currentChoice = choiceIds[unlocked] - 15;
                        unlockedCount = 0;
                        unlockedIds[unlockedCount++] = currentChoice;
                    }
                }
            }
        }
        if (confirmed) {
            resetState();
            setMessage("", readString(textBank, 262));
            setBounds(96, 117);
            setPosition(20, 149);
            setTarget(20, 118);
            pushStep(0, 0);
            startSequence();
            setMessageVisible(true);
        }
        return confirmed;
    }

    public static final int markChoiceDone(int row, int col) {
        int bit = row * 2 + col;
        writeInt(0x187, readInt(0x187) | 1 << bit);
        return bit;
    }

    public static final boolean isChoiceOpen(int row, int col) {
        int bit = row * 2 + col;
        currentChoice = bit;
        return (readInt(0x187) & 1 << bit) == 0;
    }

    public static final void drawCountdown(int ms) {
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        graphics.setColor(0xFFFFFF);
        // The box spans 41 to 86, centred on 64 of the 128-pixel screen.
        graphics.fillRect(41, 41, 46, 46);
        graphics.setColor(0x000000);
        graphics.drawRect(41, 41, 45, 45);
        if (ms <= 1000) {
            widgets[1].setPalette(1);
            widgets[1].drawString(graphics, readString(textBank, 79), 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            widgets[1].setPalette(2);
        } else {
            widgets[1].setPalette(2);
            widgets[1].drawNumber(graphics, ms / 1000, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static final boolean consumeBackKey() {
        switch (nextScene) {
            case 4:
                if ((pressedKeys | heldKeys) != 0) {
                    setSoftKeys(-5, -1);
                    return true;
                }
            default:
                return false;
        }
    }

    public static final void drawInstructions(boolean flag) {
        if (storyMode) {
            nextScene = 4;
        }
        graphics.setClip(0, 0, 128, 128);
        graphics.clipRect(0, 0, 128, 128);
        if (variant == 0) {
            if (drawConfirmDialog(textScroll)) {
                textScroll++;
            } else {
                textScroll = 0;
            }
        } else {
            if (isFullscreen && nextScene == 0) {
                return;
            }
            switch (nextScene) {
                case 4:
                    if (drawConfirmDialog(textScroll)) {
                        textScroll++;
                    } else {
                        textScroll = 0;
                    }
                    break;
                default:
                    break;
            }
            if (nextScene != 4) {
                easeTowardTargets();
                drawMessageBox(graphics, world, 5);
            }
        }
        drawSoftKeys();
    }

    public static final void drawChoiceList() {
        if (variant == 1 && endState != 0) {
            readString(textBank, 432);
        } else {
            readString(textBank, 50 + world);
        }
        widgets[1].setPalette(1);
        widgets[1].drawString(graphics, readString(textBank, 260), 64, 20, Graphics.TOP | Graphics.HCENTER);
        widgets[1].setPalette(0);
        widgets[1].drawTextBox(graphics, readString(textBank, 261), 64, 34, 128, 35, 0, true);
        widgets[1].setPalette(0);
        for (int i = 0; i < unlockedCount; i++) {
            widgets[1].drawString(graphics, readString(textBank, 0 + unlockedIds[i]), 64, 45 + i * 10, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static final void setFirstStep(int phaseIfSet, int phaseIfClear) {
        if (saveData[0x1B0] == 1) {
            nextStep = phaseIfSet;
            setSoftKeys(-5, -1);
        } else {
            nextStep = phaseIfClear;
        }
    }

    // Picks a message index from the comparison of oldScore and newScore.
    public static final int pickMessageId(int oldScore, int newScore) {
        if (oldScore > newScore) {
            // Masking the sign bit keeps the remainder non-negative. A drop of at most 5 gives 105
            // or 106; a larger drop gives 107 or 108.
            int r = (random.nextInt() & 0x7FFFFFFF) % 2;
            return (oldScore - newScore <= 5 ? 105 : 107) + r;
        }
        if (oldScore == newScore) {
            return 103 + ((random.nextInt() & 0x7FFFFFFF) % 2);
        }
        if ((random.nextInt() & 0x7FFFFFFF) % 3 == 0) {
            // newScore from 0 to 98 maps to 109 to 113; 99 and above give 114.
            return newScore < 99 ? 109 + newScore / 20 : 114;
        }
        int r = (random.nextInt() & 0x7FFFFFFF) % 2;
        // The margin selects a pair: a rise of 1 to 5 gives 97 or 98, a rise of 6 to 10
        // gives 99 or 100.
        return 97 + (newScore - oldScore - 1) / 5 * 2 + r;
    }

    // Random int in [min, max].
    public static final int randomInRange(int min, int max) {
        return (random.nextInt() & 0x7FFFFFFF) % (max - min + 1) + min;
    }

    // ========== save data ==========

    public static final void resetGameData(boolean fullReset) {
        if (fullReset) {
            if (firstRun) {
                writeByte(18, 1);
                firstRun = false;
            }
            writeString(7, "");
            writeByte(13, 2);
            writeShort(14, 1900);
            writeByte(16, 1);
            writeByte(17, 1);
            writeByte(474, 0);
            writeByte(479, 0);
        }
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

    // With save set, writes the save record; otherwise reads it (false if none exists or it
    // cannot be read).
    public static final boolean loadSaveData(boolean save) {
        try {
            RecordStore store = RecordStore.openRecordStore("BCVol", true);
            if (store.getNumRecords() <= 0) {
                if (!save) {
                    store.closeRecordStore();
                    return false;
                }
                store.addRecord(saveData, 0, 615);
            } else if (save) {
                storeCurrentTime();
                store.setRecord(1, saveData, 0, 615);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    // ---- text entry on the number keys ----
    static final void resetInput() {
        letterTimer = 0;
        pendingLetterKey = -1;
        charCycleIndex = 0;
        inputDisplayAlt = inputDisplay;
    }

    private static void restoreInput() {
        inputDisplay = inputDisplayAlt;
        resetInput();
    }

    static final void pollKeys() {
        int key = -1;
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
            if (inputDisplay.length() > 0 && letterTimer == 0) {
                inputDisplay = inputDisplay.substring(0, inputDisplay.length() - 1);
            }
            resetInput();
        }
        if (key >= 0) {
            if (key == pendingLetterKey) {
                charCycleIndex = (charCycleIndex + 1) % keyLetters[pendingLetterKey].length;
            } else {
                restoreInput();
                charCycleIndex = 0;
            }
            pendingLetterKey = key;
            appendInputChar(keyLetters[pendingLetterKey][charCycleIndex]);
        } else if (letterTimer > 0) {
            letterTimer--;
            if (letterTimer == 0) {
                restoreInput();
            }
        }
    }

    static final void appendInputChar(char c) {
        if (inputDisplay.length() < 6) {
            letterTimer = 10;
            inputDisplayAlt = inputDisplay + c;
        }
    }

    // ========== audio ==========

    public static final void startBackgroundMusic() {
        try {
            if (extraCount > 0 && player == null) {
                player = new Sound((byte[]) objectCache[0], Sound.FORMAT_TONE);
            }
        } catch (Exception ex) {
        }
    }

    public static final void playSound(int sound) {
        if (soundEnabled) {
            if (!inSubMenu) {
                if (animTick4 >= 2) {
                    try {
                        // Only while the player is playing can a lower indexTable priority block
                        // the new sound. Otherwise the new sound always starts.
                        if (player.getState() != Sound.SOUND_PLAYING) {
                        } else {
                            if (currentSound >= 0 && indexTable[sound] < indexTable[currentSound]) {
                                return;
                            }
                            player.stop();
                        }
                        player.init((byte[]) objectCache[sound], Sound.FORMAT_TONE);
                        player.play(1);
                        currentSound = sound;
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
                        if (player.getState() != Sound.SOUND_PLAYING) {
                        } else {
                            if (currentSound >= 0 && indexTable[sound] < indexTable[currentSound]) {
                                return;
                            }
                            player.stop();
                        }
                        if (force) {
                            player.init((byte[]) objectCache[sound], Sound.FORMAT_TONE);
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
        if (currentSound >= 0) {
            playSound(currentSound);
        }
    }

    public static final void initGame() {
        variant = -1;
        gameType = -1;
        levelChoice = -1;
        world = 6;
        lastWorld = 6;
        stateHead = 0;
        queueTail = 0;
        stateCount = 0;
        exitPending = false;
        enterPending = true;
        stateQueue = new int[32];
        for (int i = 0; i < 32; i++) {
            stateQueue[i] = -1;
        }
        lastFrameTime = System.currentTimeMillis();
        frameCounter = 0;
        hoverButton = 0;
        // The save is loaded before anything is queued. When no record exists or it cannot be
        // read, a full reset sets the defaults.
        if (loadSaveData(false)) {
            firstRun = false;
        } else {
            resetGameData(true);
        }
        queueState(3, true);
    }

    // Stores the pressed keys; a held key repeats after more than 4 calls.
    public static final void setKeyState(int keys) {
        pressedKeys = keys;
        if (heldKeyMask != -1) {
            holdFrames++;
            if (holdFrames > 4) {
                heldKeys = heldKeyMask;
            } else {
                heldKeys = 0;
            }
        } else {
            holdFrames = 0;
            heldKeys = 0;
        }
    }

    // Appends a state to the 32-entry ring queue; states other than 0 and 1 are preceded by 1 and 0 when forced.
    public static final boolean queueState(int state, boolean force) {
        // A forced state first queues 1 and then 0 (calling itself with those states, which never
        // recurse further), so it takes three free slots. If either prefix cannot be queued, the
        // state itself is not added.
        if (state != 0 && state != 1 && force
                && (!queueState(1, true) || !queueState(0, true))) {
            return false;
        }

        // One slot is always left empty, so head == tail means empty and the 32-entry ring holds
        // at most 31 states. Masking with 31 wraps the index, e.g. tail 31 becomes 0.
        if ((queueTail + 1 & 31) == stateHead) {
            return false;
        }

        stateQueue[queueTail] = state;
        queueTail = (queueTail + 1) & 31;
        stateCount++;
        return true;
    }

    // Stores a state in the slot just before the queue head.
    public static final boolean queueStateFront(int state) {
        if ((queueTail + 1 & 31) == stateHead) {
            return false;
        }
        backRequested = true;
        // Writes the slot behind the head without moving stateHead, e.g. head 0 writes slot 31.
        // It uses the same full check as queueState.
        stateQueue[(stateHead + 32 - 1) % 32] = state;
        stateCount++;
        return true;
    }

    public static final void closeState() {
        exitPending = true;
        dropOnExit = true;
    }

    public static final void resetStateQueueTail() {
        queueTail = (stateHead + 1) % 32;
        stateCount = 1;
    }

    // Last queued state other than 0 and 1, searching backwards from the head.
    public static final int peekLastState() {
        int slot = stateHead + 32 - 1 & 31;
        int iters = 32;
        while (iters-- > 0) {
            if (stateQueue[slot] != 0 && stateQueue[slot] != 1) {
                return stateQueue[slot];
            }
            slot = slot + 32 - 1 & 31;
        }
        return -1;
    }

    // Next queued state other than 0 and 1 after the head.
    public static final int peekNextState() {
        if (stateHead == queueTail) {
            return -1;
        }

        int slot = stateHead + 1 & 31;
        while (slot != queueTail) {
            if (stateQueue[slot] != 0 && stateQueue[slot] != 1) {
                return stateQueue[slot];
            }
            slot = slot + 1 & 31;

        }
        return -1;
    }

    public static final int peekState() {
        return stateQueue[stateHead];
    }

    public static final boolean leaveState() {
        if (stateHead != queueTail) {
            exitPending = true;
            return true;
        }
        return false;
    }

    // Runs the handler for the state at the queue head.
    public static final void runState(int phase) {
        // Codes 0 and 1 are the markers that a forced queueState puts in front of other states.
        if (stateQueue[stateHead] == 0) {
            enterStage(phase);
        } else if (stateQueue[stateHead] == 1) {
            exitStage(phase);
        } else if (stateQueue[stateHead] == 2) {
            startTitle(phase);
        } else if (stateQueue[stateHead] == 106) {
            startLevelSelect(phase);
        } else if (stateQueue[stateHead] == 3) {
            logoState(phase);
        } else if (stateQueue[stateHead] == 5) {
            titleState(phase);
        } else if (stateQueue[stateHead] == 6) {
            mainMenuState(phase);
        } else if (stateQueue[stateHead] == 40) {
            pauseMenuState(phase);
        } else if (stateQueue[stateHead] == 7) {
            nextWorldState(phase);
        } else if (stateQueue[stateHead] == 1000) {
            statsState(phase);
        } else if (stateQueue[stateHead] == 101) {
            storyState(phase);
        } else if (stateQueue[stateHead] == 8) {
            historyState(phase);
        } else if (stateQueue[stateHead] == 11) {
            updateWorldSelect(phase);
        } else if (stateQueue[stateHead] == 12) {
            profileState(phase);
        } else if (stateQueue[stateHead] == 13) {
            runGame(phase);
        } else if (stateQueue[stateHead] == 141) {
            runFirstTestResults(phase);
        } else if (stateQueue[stateHead] == 14) {
            runResults(phase);
        } else if (stateQueue[stateHead] == 15) {
            Box.handleCode15(phase);
        } else if (stateQueue[stateHead] == 16) {
            Box.handleCode16(phase);
        } else if (stateQueue[stateHead] == 17) {
            Box.handleCode17(phase);
        } else if (stateQueue[stateHead] == 18) {
            Box.handleCode18(phase);
        } else if (stateQueue[stateHead] == 21) {
            Box.handleCode21(phase);
        } else if (stateQueue[stateHead] == 22) {
            Box.handleCode22(phase);
        } else if (stateQueue[stateHead] == 19) {
            Box.handleCode19(phase);
        } else if (stateQueue[stateHead] == 20) {
            Box.handleCode20(phase);
        } else if (stateQueue[stateHead] == 23) {
            Box.handleCode23(phase);
        } else if (stateQueue[stateHead] == 24) {
            Box.handleCode24(phase);
        } else if (stateQueue[stateHead] == 10) {
            runMenuPhase(phase);
        } else if (stateQueue[stateHead] == 41) {
            updateMessageDialog(phase);
        } else if (stateQueue[stateHead] == 44) {
            updateDateScreen(phase);
        } else if (stateQueue[stateHead] == 55) {
            runSoundQuestion(phase);
        } else if (stateQueue[stateHead] == 56) {
            updateMoreGames(phase);
        }
    }

	public static int objectCount;
	public static Object[] extraObjects;
	public static int mapLeft;
	public static int mapTop;
	public static int rowIndex;
	static boolean secretUnlocked;
	public static int aliveCount;
	public static byte modeByte;
	public static byte optionByte;
	public static int flags;
	public static long prevTime;
	public static int newPresses;
	public static int newReleases;
	public static int flashTimer;
	public static int openPack;
	public static int streamPosition;
	public static int enteringState;
	public static int introTicks;
	public static int slotA;
	public static int slotB;
	public static int actionLabelA;
	public static int actionLabelB;
	static int introCounter;
	static boolean titleReady;
	static int paletteDifficulty;
	static int returnStep;
	static int selectedTask;
	static int storyStep;
	
	
	public static final void paintFrame(Graphics screen) {
		if (engine == null) {
			engine = new Box();
		}
		if ((flags & 2) != 0) {
			return;
		}
		idleFrames++;
		graphics = screen;
		graphics.setClip(0, 0, 128, 128);
		graphics.clipRect(0, 0, 128, 128);
		setKeyState(newPresses);
		newReleases = 0;
		newPresses = 0;
		
		if (enterPending) {
			bufferReady = false;
			cachedGradStart = -1;
			cachedGradEnd = -1;
			runState(0);
			Sprite.textScrolling = false;
			enterPending = false;
		}
		
		int phaseBefore = currentStep;
		runState(1);
		runState(2);
		
		if(currentStep != phaseBefore) {
			flashTimer = 7;
		}
		if(flashTimer > 0) {
			flashTimer--;
		}
		
		if (backRequested) {
			backRequested = false;
			stateHead = (stateHead + 32 - 1) % 32;
			enterPending = true;
		}
		if (exitPending) {
			runState(3);
			exitPending = false;
			if (!dropOnExit) {
				enterPending = true;
			} else {
				stateQueue[stateHead] = -1;
			}
			dropOnExit = false;
			if (stateHead != queueTail) {
				stateHead = (stateHead + 1) % 32;
				stateCount--;
			}
		}
		animTick4++;
		frameCounter++;
	}
	
	public static final void drawFlashing(Sprite sprite, int x, int y, int anchor) {
		if(flashTimer != 0) {
			return;
		}
		if(System.currentTimeMillis() % 800 > 400) {
			sprite.drawString(graphics, readString(textBank, 172), x, y, anchor);
		}
	}

	public GameCanvas() {
		setFullScreenMode(true);
		backBuffer = Image.createImage(128, 128);
		initGame();
		current = this;
		Sprite.clearCache();
	}

	
	public final void run() {
		// If the main loop already set bit 1, a second thread entering here only runs load steps
		// until loadIndex reaches loadTotal, then returns.
		if ((flags & 1) != 0) {
			while (loadTotal >= -1 && loadIndex < loadTotal) {
				loadNextResource();
				Thread.yield();
			}
			return;
		}
		flags |= 1;
		while ((flags & 1) != 0) {
			prevTime = lastFrameTime;
			lastFrameTime = System.currentTimeMillis();
			frameDelta = lastFrameTime - prevTime;
			if (frameDelta > 300L || frameDelta < 0L) {
				frameDelta = 100L;
			}
			if ((flags & 2) == 0) {
				repaint();
				Thread.yield();
				serviceRepaints();
			}
			try {
				if (frameDelta < 140L && frameDelta >= 0L) {
					Thread.sleep(140L - frameDelta);
				}
			} catch (Exception ex) {
			}
		}
		Display.getDisplay(GloftMBRC.instance).setCurrent(null);
		GloftMBRC.instance.destroyApp(true);
	}

	
	public final void paint(Graphics g) {
		try {
			paintFrame(g);
			return;
		} catch (Error ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		}
	}

	public final void showNotify() {
		flags &= -3;
		if ((newPresses | newReleases | heldKeyMask | holdFrames | pressedKeys | heldKeys) != 0) {
			heldKeys = 0;
			pressedKeys = 0;
			holdFrames = 0;
			heldKeyMask = 0;
			newReleases = 0;
			newPresses = 0;
		}
		if (stateQueue[stateHead] == 55) {
			counters[0] = 1;
		}
		if ((stateQueue[stateHead] >= 5 && stateQueue[stateHead] <= 12) || (stateQueue[stateHead] == 41 && stateQueue[(stateHead + 1) % 32] >= 5 && stateQueue[(stateHead + 1) % 32] <= 12) || stateQueue[stateHead] == 44) {
			resumeSound();
		}
		runState(6);
	}

	
	public final void hideNotify() {
		if (stateQueue[stateHead] >= 15 && stateQueue[stateHead] <= 24 && currentStep > 1) {
			queueStateFront(40);
		}
		if (stateQueue[stateHead] == 55) {
			counters[0] = 1;
		}
		if ((stateQueue[stateHead] >= 5 && stateQueue[stateHead] <= 12) || (stateQueue[stateHead] == 41 && stateQueue[(stateHead + 1) % 32] >= 5 && stateQueue[(stateHead + 1) % 32] <= 12) || stateQueue[stateHead] == 44) {
			pauseSound();
		} else {
			stopSound();
		}
		flags |= 2;
		if (stateQueue[stateHead] == 40 && stateQueue[(stateHead + 32 - 1) % 32] != 41) {
			cursorColumn = 0;
		}
		if (stateQueue[stateHead] == 55 && counters != null) {
			counters[0] = 0;
		}
	}

	
	protected final void keyPressed(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		newPresses |= mask;
		heldKeyMask = mask;
	}

	
	protected final void keyReleased(int keyCode) {
		int mask = keyCodeToMask(keyCode);
		newReleases |= mask;
		heldKeyMask = -1;
	}

	
	/**
	 * Each key gets its own bit so several can be ORed together. Codes -5 and 20 share one bit,
	 * and any other code gives 0, which adds nothing.
	 */
	protected final int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM0 :
				return 0x1;
			case Canvas.KEY_NUM1  :
				return 0x2;
			case Canvas.KEY_NUM2  :
				return 0x4;
			case Canvas.KEY_NUM3  :
				return 0x8;
			case Canvas.KEY_NUM4  :
				return 0x10;
			case Canvas.KEY_NUM5 :
				return 0x20;
			case Canvas.KEY_NUM6 :
				return 0x40;
			case Canvas.KEY_NUM7 :
				return 0x80;
			case Canvas.KEY_NUM8  :
				return 0x100;
			case Canvas.KEY_NUM9  :
				return 0x200;
			case Canvas.KEY_POUND  :
				return 0x400;
			case Canvas.KEY_STAR :
				return 0x800;
			case 23   :
				return 0x80000;
			case 24   :
				return 0x100000;
			case -1 :
				return 0x4000;
			case -2 :
				return 0x20000;
			case -3 :
				return 0x8000;
			case -4 :
				return 0x10000;
			case -5 :
			case 20  :
				return 0x40000;
			case -6  :
				return 0x2000;
			case -7  :
				return 0x1000;
		}
		return 0;
	}
	
	public static final void closeResource() {
		try {
			resourceStream.close();
		} catch (Exception ex) {
		}
		resourceStream = null;
		streamPosition = 0;
	}

	
	public static final String readString(byte[] byteArray, int index) {
		if (byteArray == null) {
			return labelTexts[index];
		}
		// First byte is the width of each number; the entry count and the offsets of the
		// null-terminated strings follow
		byte intSize = byteArray[0];
		int count = 0;
		for (int i = 0; i < intSize; i++) {
			count = (count << 8) + (byteArray[i + 1] & 0xff);
		}
		int offset = 0;
		for (int i = 0; i < intSize; i++) {
			offset = (offset << 8) + (byteArray[3 + i + index * intSize] & 0xff);
		}
		int start = 0;
		int end = 0;
		start = end = offset + (count * intSize + 3);
		
		while (byteArray[end] != 0) {
			end++;
		}
		String result = null;
		try {
			char[] chars = new char[end - start];
			for (int k = 0; k < (end - start); k++) {
				chars[k] = (char)byteArray[start + k];
			}
			result = new String(chars);
		}catch (Exception ex) {
			
		}
		return result;
	}
	
	public static final String replaceFirst(String text, String target, String replacement) {
		int at = text.indexOf(target);
		return new StringBuffer().append(text.substring(0, at)).append(replacement).append(text.substring(at + target.length())).toString();
	}
	
	public static final byte[] loadResource(int id, boolean close) {
		int pack = getPackIndex(id);
		int offset = getResourceOffset(id);
		int length = getResourceSize(id);
		if (openPack != pack) {
			if (resourceStream != null) {
				closeResource();
			}
			openPack = pack;
		}
		if (resourceStream == null) {
			resourceStream = GloftMBRC.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(getPackName(id)).toString());
			resourceStream.mark(0);
			streamPosition = 0;
		}
		int skipLeft;
		if ((skipLeft = offset - streamPosition) >= 0) {
			try {
				long skip = resourceStream.skip(skipLeft);
				for (;skip < skipLeft; skip = resourceStream.skip(skipLeft)) {
					skipLeft -= skip;
				}
				byte[] bytes = new byte[length];
				resourceStream.read(bytes, 0, length);
				if (close) {
					closeResource();
				} else {
					streamPosition += skipLeft + length;
				}
				// Loads do not come in offset order within a pack, so each one closes the stream
				// and the next reopens it.
				if (resourceStream != null) {
					closeResource();
				}
				return bytes;
			} catch (Exception ex) {
			}
		}
		
		return null;
	}

	public static final void enterStage(int phase) {
		if (phase == 0) {
			enteringState = peekNextState();
			// Colours are set again only for mode 6, modes 8 to 12, or a world different from
			// the one phase 3 last recorded.
			if (enteringState != 6 && lastWorld == world && (enteringState < 8 || enteringState > 12)) {
			} else {
				if (enteringState == 6 || (enteringState >= 8 && enteringState <= 12)) {
					if (enteringState == 8) {
						buttonCount = 1;
						buttonIds = new int[] { 8, 1 };
						accentColor = 5328205;
						backgroundColor = 6858447;
					} else {
						buttonCount = 1;
						buttonIds = new int[] { 8, 1 };
						accentColor = 16089387;
						backgroundColor = 6858447;
					}
				} else {
					if (world < 6) {
						buttonCount = 1;
						buttonIds = new int[] { 8, 1 };
						switch (world) {
							case 0 :
								backgroundColor2 = 12254207;
								colorSecondary = 3187197;
								break;
							case 1 :
								backgroundColor2 = 16376288;
								colorSecondary = 15557710;
								break;
							case 2 :
								backgroundColor2 = 16377803;
								colorSecondary = 12290841;
								break;
							case 3 :
								backgroundColor2 = 13434850;
								colorSecondary = 445573;
								break;
							case 4 :
								backgroundColor2 = 15523580;
								colorSecondary = 13392636;
								break;
						}
						if (world >= 0) {
							// accentColors holds two entries per world: world 2 uses
							// entries 4 and 5.
							accentColor = accentColors[world << 1];
							backgroundColor = accentColors[(world << 1) + 1];
						}
					}
				}
			}
			switch (enteringState) {
				case 6 :
					spriteCount = 3;
					spriteIds = new int[] { 9, 1, 10, 1, -1, 1 };
					extraCount = 5;
					objectCacheIds = new int[extraCount];
					indexTable = new int[extraCount];
					objectCacheIds[0] = 11;
					indexTable[0] = 3;
					objectCacheIds[1] = 32;
					indexTable[1] = 0;
					indexTable[2] = 1;
					objectCacheIds[3] = 33;
					indexTable[3] = 2;
					break;
				case 5 :
					widgetCount = 9;
					widgetIds = new int[] { -1, 1, 2, 11, -1, 255, -1, 5, 3, 1, 4, 3, 5, 1, -1, 0, -1, -1, -1, 1 };
					spriteCount = 2;
					spriteIds = new int[] { 20, 1, -1, 1 };
					extraCount = 1;
					objectCacheIds = new int[extraCount];
					indexTable = new int[extraCount];
					objectCacheIds[0] = 11;
					indexTable[0] = 0;
					showLoadProgress = true;
					break;
				case 8 :
					spriteCount = 1;
					spriteIds = new int[] { 9, 1 };
					extraCount = 2;
					objectCacheIds = new int[extraCount];
					indexTable = new int[extraCount];
					objectCacheIds[0] = 32;
					indexTable[0] = 0;
					break;
				case 9 :
					spriteCount = 1;
					spriteIds = new int[] { 9, 1 };
					extraCount = 2;
					objectCacheIds = new int[extraCount];
					indexTable = new int[extraCount];
					objectCacheIds[0] = 32;
					indexTable[0] = 0;
					break;
				case 10 :
					spriteCount = 2;
					spriteIds = new int[] { 9, 1 };
					extraCount = 2;
					objectCacheIds = new int[extraCount];
					indexTable = new int[extraCount];
					objectCacheIds[0] = 32;
					indexTable[0] = 0;
					break;
				case 13 :
					spriteCount = 2;
					spriteIds = new int[] { 21, 1, 22, 3 };
					break;
				case 14 :
				case 141 :
					spriteCount = 2;
					if(enteringState == 141) {
						spriteCount++;
					}
					spriteIds = new int[] { 9, 1, -1, 1, -1, 1, -1, 1 };
					extraCount = 10;
					objectCacheIds = new int[extraCount];
					indexTable = new int[extraCount];
					objectCacheIds = new int[extraCount];
					indexTable = new int[extraCount];
					objectCacheIds[1] = 32;
					indexTable[1] = 0;
					objectCacheIds[3] = 33;
					indexTable[3] = 2;
					objectCacheIds[8] = 34;
					indexTable[8] = 4;
					break;
				case 15 :
					spriteCount = 1;
					spriteIds = new int[] { 13, 255 };
					break;
				case 16 :
					spriteCount = 1;
					spriteIds = new int[] { 23, 1 };
					break;
				case 17 :
					spriteCount = 1;
					spriteIds = new int[] { 18, 1 };
					break;
				case 18 :
					spriteCount = 1;
					spriteIds = new int[] { 12, 255 };
					break;
				case 19 :
					spriteCount = 2;
					spriteIds = new int[] { 15, 255, 16, 1 };
					break;
				case 20 :
				case 24 :
					spriteCount = 0;
					spriteIds = new int[0];
					break;
				case 21 :
					spriteCount = 1;
					spriteIds = new int[] { 17, 255 };
					break;
				case 22 :
					spriteCount = 1;
					spriteIds = new int[] { 14, 255 };
					break;
				case 23 :
					spriteCount = 0;
					spriteIds = new int[0];
					break;
				case 55 :
					showLoadProgress = false;
					break;
				case 106 :
					dataCacheCount = 2;
					dataCacheIds = new int[] { 19 + readByte(20), 7 };
					break;
				case 2 :
					widgetCount = 9;
					widgetIds = new int[] { 1, 1, 2, 1, 6, 255, -1, 5, -1, 1, -1, 3, -1, 1, -1, 0, -1, -1, -1, 1 };
					break;
				case 3 :
					spriteCount = 1;
					spriteIds = new int[] { 0, 1 };
					showLoadProgress = false;
					break;
				default :
					showLoadProgress = false;
					break;
			}
			if (enteringState >= 15 && enteringState <= 24) {
				extraCount = 15;
				objectCacheIds = new int[extraCount];
				indexTable = new int[extraCount];
				objectCacheIds[0] = 25;
				indexTable[0] = 7;
				objectCacheIds[1] = 26;
				indexTable[1] = 6;
				objectCacheIds[2] = 27;
				indexTable[2] = 8;
				objectCacheIds[3] = 28;
				indexTable[3] = 4;
				objectCacheIds[4] = 29;
				indexTable[4] = 5;
				objectCacheIds[5] = 30;
				indexTable[5] = 2;
				objectCacheIds[6] = 31;
				indexTable[6] = 2;
				objectCacheIds[11] = 32;
				indexTable[11] = 0;
				objectCacheIds[13] = 33;
				indexTable[13] = 1;
				stopSound();
			}
		}
		if (phase == 1 && loadNextResource()) {
			leaveState();
		}
		if (phase == 2) {
			setSoftKeys(-5, -5);
			drawLoadProgress(graphics);
		}
		if (phase == 3) {
			// Records the world so the next entry can skip the colour reload when it is
			// unchanged.
			if (enteringState == 6 || lastWorld != world || (enteringState >= 8 && enteringState <= 12)) {
				lastWorld = world;
			}
			Sprite.clearCache();
		}
	}
	
	public static final void exitStage(int phase) {
		if (phase == 0) {
			unloadResources();
			if (enteringState == 6 || lastWorld != world) {
				for (int i = 0; buttons != null && i < buttons.length; i++) {
					if (buttons[i] != null) {
						buttons[i].data = null;
					}
				}
				buttons = null;
				buttonIds = null;
			}
			Sprite.clearCache();
			introTicks = 0;
		}
		if (phase == 1) {
			if (introTicks++ >= 5) {
				leaveState();
			}
		}
	}
	
	public static final void startTitle(int phase) {
		if (phase == 0) {
			slotB = 165;
			actionLabelA = 166;
			actionLabelB = 167;
			queueState(55, true);
			queueState(5, true);
			leaveState();
		}
	}

	public static final void startLevelSelect(int phase) {
		if (phase == 0) {
			queueState(2, true);
			leaveState();
		}
	}

	public static final void logoState(int phase) {
		if (phase == 0) {
			counters = new int[1];
			counters[0] = 0;
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			Loader.load(GloftMBRC.instance);
		}
		if (phase == 1) {
			// counters[0] gathers elapsed milliseconds; past 4000 ms this state queues state 106.
			counters[0] += frameDelta;
			if (counters[0] > 4000) {
				counters[0] += frameDelta;
				if (counters[0] > 4000) {
					queueState(106, true);
					leaveState();
				}
			}
		}
		if (phase == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			sprites[0].drawFrame(graphics, 0, 64, 64, 0, 0, 0);
		}
	}

	public static final void titleState(int phase) {
		if (phase == 0) {
			if (slotA == 1) {
				soundEnabled = false;
			}
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			playSound(0);
		}
		if (phase == 1 && titleReady && (pressedKeys | heldKeys) != 0) {
			stopSound();
			queueState(6, true);
			leaveState();
		}
		if (phase == 2) {
			graphics.setClip(0, 0, 128, 128);
			graphics.clipRect(0, 0, 128, 128);
			sprites[0].drawFrame(graphics, 0, 64, 64, 0, 0, 0);
			if (introCounter > 5) {
				titleReady = true;
			}
			widgets[1].setPalette(0);
			drawFlashing(widgets[1], 64, 110, Graphics.TOP | Graphics.HCENTER);
			introCounter++;
		}
	}
	
	static final void applyPalette() {
		if (world != paletteDifficulty) {
			// Defaults go first so a world outside 0 to 4 gets the world 0 colours.
			backgroundColor2 = 12254207;
			colorSecondary = 3187197;
			switch (world) {
				case 0 :
					backgroundColor2 = 12254207;
					colorSecondary = 3187197;
					break;
				case 1 :
					backgroundColor2 = 16376288;
					colorSecondary = 15557710;
					break;
				case 2 :
					backgroundColor2 = 16377803;
					colorSecondary = 12290841;
					break;
				case 3 :
					backgroundColor2 = 13434850;
					colorSecondary = 445573;
					break;
				case 4 :
					backgroundColor2 = 15523580;
					colorSecondary = 13392636;
			}
			paletteDifficulty = world;
		}
	}
	
	static final int stateToRow(int key) {
		switch (key) {
			case 15 :
			case 16 :
				return 0;
			case 17 :
			case 18 :
				return 1;
			case 19 :
			case 20 :
				return 2;
			case 21 :
			case 22 :
				return 3;
			case 23 :
			case 24 :
				return 4;
		}
		return 6;
	}
	
	static final void startStory() {
		storyMode = true;
		storyStep = -1;
		gameType = 0;
		
		queueState(101, false);
		leaveState();
	}

	static final int carouselChoice() {
		return (carouselIndex + 2) % 6;
	}

	/**
	 * Chooses the next world, a random one in phase 5
	 */
	static final void chooseWorld() {
		int choice;
		if ((choice = carouselChoice()) == 5) {
			returnStep = 2;
			world = (random.nextInt() & 0xFFFF) % 5;
			int mask = readInt(391) >> world * 2 & 0xF;

			do {
				variant = (random.nextInt() & 0xFFFF) % 2;
			} while ((mask & 1 << variant) == 0);
			labels[1] = readString(textBank, 66);
			counters[2] = 1;
			// Spans 15 to 24: world 3 with sub-choice 1 gives 22, which stateToRow maps to
			// row 3.
			selectedTask = 15 + world * 2 + variant;
			nextStep = 12;
		} else {
			returnStep = 10;
			world = choice;
			counters[2] = 0;
			nextStep = 10;
		}
		applyPalette();
	}
	
	static final void drawMenuRows(int top, int selectedStyle, int rows) {
		int spacing = 0;
		widgets[1].setPalette(0);
		for (int row = 0; row < rows; row++) {
			if (row == cursorColumn) {
				drawBarSmall(104, top + 1 + spacing, selectedStyle, true);
			} else {
				drawBarSmall(104, top + 1 + spacing, 5, false);
			}
			widgets[1].drawString(graphics, labels[4 + row], 50, top + 3 + spacing,
					Graphics.TOP | Graphics.LEFT);
			if ((allowedMask & 1 << row) != 1 << row) {
				sprites[0].drawFrame(graphics, 16, 112, top + 1 - 1, 0, 0,
						0);
			}

			top += 19;
		}
	}

    public static int[] palette;
    public static int[] objectData;
    public static Object[] resources;
    public static int resourceCount;
    public static int[] levelData;
    public static Object[] soundClips;
    public static String[] texts;
    public static Object[] cache;
    public static int[] scores;
    public static int cameraX;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int menuColumns;
    public static byte keyState;
    public static byte keyLatch;
    public static byte keyRepeat;
    static final int[] modeColors;
    public static int menuTimer;
    static int cheatProgress;
    public static String[] pauseLabels;
    public static int dialogResult;
    public static int dialogTextId;
    public static int badgeValue;
    static boolean hasNewBadge;
    static int leftModeUnlocked;
    static int rightModeUnlocked;
    static int carouselOffset;
    static boolean carouselMode;
    static boolean altModeSelected;
    static boolean hintShown;
    static int storyTimer;

    // phase 0: init, 1: update, 2: paint
    // Test history: the average of each stored test as a bar, then back to the results' prompt.
    public static final void historyState(int phase) {
        if (phase == 1 && (pressedKeys | heldKeys) != 0 && flashTimer == 0) {
            forceRedraw = true;
            leaveState();
        }
        if (phase == 2) {
            graphics.setClip(0, 0, 128, 128);
            drawCachedGradient(graphics, backgroundColor2, colorSecondary, 0, 128, 6);
            widgets[1].setPalette(0);
            widgets[1].drawString(graphics, readString(textBank, 321), 64, 2, Graphics.TOP | Graphics.HCENTER);
            drawChart(16, 108, 98, 80, true, true, 7, 5, 4, 4, true, 1, 2, "", "%");
            graphics.setColor(accentColor);
            for (int test = 1; test <= saveData[385] && test <= 8; test++) {
                int height = saveData[331 + test * 6 + 5] * 80 / 100;
                graphics.fillRect(13 + (test - 1) * 14, 107 - height, 8, height);
            }
        }
    }

    // Profile: name, gender and birth date; select opens the editor at that field.
    public static final void profileState(int phase) {
        if (phase == 0) {
            nextScene = 0;
            menuCursor = new int[1];
            menuLabels = new String[3];
            menuLabels[0] = readString(7);
            menuLabels[1] = readByte(13) == 2 ? "" : readString(textBank, 270 + readByte(13));
            menuLabels[2] = readByte(17) + "." + readByte(16) + "." + readShort(14);
        }
        if (phase == 1) {
            readSoftKey();
            if (softKeyPressed == 1) {
                nextStep = 0;
                closeState();
            } else if (softKeyPressed == 2 || (pressedKeys & 0x40020) != 0) {
                entryStep = menuCursor[0] * 2;
                resetStateQueueTail();
                queueState(44, false);
                queueState(6, false);
                leaveState();
            } else if ((pressedKeys & 0x4004) != 0) {
                menuCursor[0] = (menuCursor[0] + 2) % 3;
            } else if ((pressedKeys & 0x20100) != 0) {
                menuCursor[0] = (menuCursor[0] + 1) % 3;
            }
        }
        if (phase == 2) {
            drawTitleBar(graphics, readString(textBank, 18));
            drawWorldPanel(0, 20, 128, 91);
            for (int row = 0; row < 3; row++) {
                if (row == menuCursor[0]) {
                    graphics.setColor(modeColors[0]);
                    graphics.fillRect(0, 22 + row * 30, 128, 28);
                }
                widgets[1].setPalette(1);
                widgets[1].drawString(graphics, readString(textBank, row == 0 ? 264 : row == 1 ? 275 : 273), 64, 23 + row * 30, Graphics.TOP | Graphics.HCENTER);
                widgets[1].setPalette(0);
                widgets[1].drawString(graphics, menuLabels[row], 64, 36 + row * 30, Graphics.TOP | Graphics.HCENTER);
            }
            setSoftKeys(-2, -3);
            drawSoftKeys();
        }
    }

    // Statistics: the totals that loadStats reads from the save.
    public static final void statsState(int phase) {
        if (phase == 0) {
            loadStats();
        }
        if (phase == 1) {
            readSoftKey();
            if (softKeyPressed == 1) {
                nextStep = 0;
                closeState();
            }
        }
        if (phase == 2) {
            drawTitleBar(graphics, readString(textBank, 15));
            drawWorldPanel(0, 20, 128, 91);
            widgets[1].setPalette(0);
            widgets[1].drawString(graphics, dateLabel, 64, 24, Graphics.TOP | Graphics.HCENTER);
            widgets[1].drawString(graphics, readString(textBank, 11) + " " + totalHits + "/" + totalAttempts, 64, 44, Graphics.TOP | Graphics.HCENTER);
            widgets[1].drawString(graphics, readString(textBank, 12) + " " + totalAnswerTime / Math.max(totalAttempts, 1) + " ms", 64, 60, Graphics.TOP | Graphics.HCENTER);
            widgets[1].drawString(graphics, readString(textBank, 13) + " " + coinBank, 64, 76, Graphics.TOP | Graphics.HCENTER);
            widgets[1].drawString(graphics, readString(textBank, 16) + " " + errorText, 64, 92, Graphics.TOP | Graphics.HCENTER);
            setSoftKeys(-5, -3);
            drawSoftKeys();
        }
    }

    // A complete profile (name, gender, birth year) starts the first test; otherwise the editor
    // opens over the menu.
    static final void validateProfile() {
        if (readString(7).length() != 0 && readByte(13) != 2 && readShort(14) != 1900) {
            startStory();
        } else {
            queueStateFront(44);
        }
    }

    public static final void mainMenuState(int phase) {
        if (phase == 0) {
            buttons[0].setPalette(0);
            counters = new int[3];
            labels = new String[14];
            nextStep = 0;
            world = 6;
            lastWorld = 6;
            setSoftKeys(-5, -3);
            readCalendar();
            if (peekLastState() != 44 || restartMusic) {
                restartMusic = false;
                playSound(0);
            }
            isFullscreen = false;
            resetState();
            setBounds(96, 117);
            setPosition(20, 149);
            setTarget(20, 118);
            pushStep(0, 1);
            pushStep(3, 1);
            pushStep(0, 0);
            startSequence();
            setTitleFont(widgets[1], 1);
            storyMode = false;
            endState = 0;
            hintShown = false;
        }
        if (phase == 1) {
            currentStep = nextStep;
            easeTowardTargets();
            readSoftKey();
            switch (currentStep) {
                case 0:
                    {
                        setSoftKeys(-5, -3);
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
                        labels[4 + labelIndex++] = readString(textBank, 10);
                        labels[4 + labelIndex++] = readString(textBank, 14);
                        labels[4 + labelIndex++] = readString(textBank, 15);
                        if (AppConfig.extraItemEnabled) {
                            labels[4 + labelIndex++] = readString(textBank, 251);
                        }
                        labels[4 + labelIndex++] = readString(textBank, 18);
                        labels[4 + labelIndex++] = readString(textBank, 19);
                        labels[4 + labelIndex++] = readString(textBank, 23);
                        labels[4 + labelIndex] = readString(textBank, 232);
                        labels[2] = readString(textBank, 263);
                        counters[0] = 2;
                        setMessageVisible(false);
                        if (nextScene == 2) {
                            queueStateFront(12);
                        } else if (showWelcome && saveData[432] == 0) {
                            nextStep = 14;
                            labels[3] = buildDateLabel();
                            counters[1] = 0;
                            showWelcome = false;
                        } else {
                            nextStep = 1;
                        }
                        menuTimer = 0;
                        break;
                    }
                case 1:
                    {
                        // key sequence that toggles the cheat and unlocks everything
                        if ((pressedKeys | heldKeys) != 0) {
                            for (int step = 1; step <= 4; step++) {
                                if (((pressedKeys | heldKeys) & cheatKeys[step]) != 0
                                        && (cheatProgress & cheatSteps[step]) == cheatSteps[step - 1]) {
                                    cheatProgress = cheatSteps[step];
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
                                        cheatMessageTimer = 10;
                                    }
                                }
                            }
                        }
                        int item = cursorColumn;
                        // without the extra entry, items from index 3 on are shifted by one
                        if (!AppConfig.extraItemEnabled && item >= 3) {
                            item++;
                        }
                        if (dialogResult > 0) {
                            if (item == 7) {
                                confirmingExit = false;
                            }
                            if (dialogResult == 2 && item == 7) {
                                flags &= ~1;
                                stopSound();
                            }
                            dialogResult = 0;
                            setSoftKeys(-5, -3);
                            break;
                        }
                        if (updateCursor()) {
                            if (item != 3) {
                                playSound(3);
                            }
                            if (item == 0) {
                                if (readByte(479) == 1) {
                                    gameType = 0;
                                    world = -1;
                                    setTimer(1, 60);
                                    queueState(7, false);
                                    leaveState();
                                    break;
                                }
                                if (readString(7).length() != 0 && readByte(13) != 2 && readShort(14) != 1900) {
                                    validateProfile();
                                    break;
                                }
                                nextStep = 15;
                                menuTimer = 0;
                                setSoftKeys(-5, -5);
                                break;
                            }
                            if (item == 1) {
                                playSound(3);
                                gameType = 1;
                                carouselMode = true;
                                nextStep = 2;
                                break;
                            }
                            if (item == 2) {
                                queueStateFront(1000);
                                break;
                            }
                            if (item == 3) {
                                queueState(56, false);
                                queueState(6, true);
                                leaveState();
                                break;
                            }
                            if (item == 4) {
                                queueStateFront(12);
                                menuTimer = 0;
                                break;
                            }
                            if (item == 5) {
                                queueStateFront(11);
                                break;
                            }
                            if (item == 6) {
                                queueStateFront(10);
                                break;
                            }
                            if (item == 7) {
                                confirmingExit = true;
                                dialogTextId = 233;
                                queueStateFront(41);
                            }
                        }
                        break;
                    }
                case 2:
                    world = 0;
                    applyPalette();
                    altModeSelected = false;
                    menuTimer = 0;
                    setMessageVisible(true);
                    if (carouselMode) {
                        setMessage("", readString(textBank, 434));
                    } else if (altModeSelected) {
                        setMessage("", readString(textBank, 435));
                    } else {
                        setMessage("", readString(textBank, 436));
                    }
                    nextStep = 3;
                    setSoftKeys(-2, -3);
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
                    if (softKeyPressed == 1) {
                        nextStep = 0;
                        break;
                    }
                    if (carouselMode) {
                        // 0x10040: right, 0x8010: left, 0x40020: fire
                        if ((pressedKeys & 0x10040) != 0) {
                            if (++carouselIndex > 5) {
                                carouselIndex = 0;
                            }
                            carouselOffset = 29;
                            playSound(1);
                        } else if ((pressedKeys & 0x8010) != 0) {
                            carouselOffset = -29;
                            if (--carouselIndex < 0) {
                                carouselIndex = 5;
                            }
                            playSound(1);
                        } else {
                            carouselOffset >>= 1;
                            if (carouselOffset < 0) {
                                carouselOffset++;
                            }
                        }
                        if ((pressedKeys & 0x40020) == 0 && softKeyPressed != 2) {
                            break;
                        }
                        playSound(3);
                        chooseWorld();
                        break;
                    }
                    if ((pressedKeys & 0x8010) != 0 && leftModeUnlocked != 0) {
                        playSound(1);
                        altModeSelected = true;
                        setMessage("", readString(textBank, 435));
                        break;
                    }
                    if ((pressedKeys & 0x10040) != 0 && rightModeUnlocked != 0) {
                        playSound(1);
                        altModeSelected = false;
                        setMessage("", readString(textBank, 436));
                        break;
                    }
                    if ((pressedKeys & 0x40020) == 0 && softKeyPressed != 2) {
                        break;
                    }
                    nextStep = 8;
                    playSound(3);
                    break;
                case 4:
                    setCursorLimits(0, 2, 0, 255);
                    labels[4] = readString(textBank, 462);
                    labels[5] = readString(textBank, 463);
                    menuTimer = 0;
                    setMessageVisible(true);
                    setPosition(20, 118);
                    setMessage("", readString(textBank, 461));
                    setSoftKeys(-2, -3);
                    nextStep = 5;
                    endState = 0;
                    menuTimer = 0;
                    break;
                case 10:
                    {
                        // two unlock bits per world
                        int unlockedMask = readInt(391) >> world * 2 & 0xf;
                        setCursorLimits(0, 2, 0, unlockedMask);
                        labels[4] = labels[2];
                        labels[5] = labels[2];
                        if ((unlockedMask & 1) != 0) {
                            labels[4] = readString(textBank, world * 2 + 0);
                        }
                        if ((unlockedMask & 2) != 0) {
                            labels[5] = readString(textBank, world * 2 + 0 + 1);
                        }
                        setMessageVisible(true);
                        setPosition(20, 118);
                        setMessage("", readString(textBank, (unlockedMask & 7) == 7 ? 63 : 147));
                        setSoftKeys(-2, -3);
                        nextStep = 11;
                        menuTimer = 0;
                        break;
                    }
                case 11:
                    if (updateCursor()) {
                        playSound(3);
                        variant = cursorColumn;
                        labels[1] = labels[4 + variant];
                        selectedTask = 15 + world * 2 + variant;
                        nextStep = 12;
                        break;
                    }
                    if (softKeyPressed == 1) {
                        nextStep = 2;
                    }
                    break;
                case 12:
                    setCursorLimits(0, 3, 0, 255);
                    labels[4] = readString(textBank, 67);
                    labels[5] = readString(textBank, 68);
                    labels[6] = readString(textBank, 69);
                    setMessageVisible(true);
                    setTarget(20, 118);
                    setMessage("", readString(textBank, 65));
                    setSoftKeys(-2, -3);
                    nextStep = 13;
                    menuTimer = 0;
                    break;
                case 13:
                    if (updateCursor()) {
                        setTimer(1, 90);
                        levelChoice = cursorColumn;
                        queueState(selectedTask, true);
                        queueState(13, true);
                        queueState(6, true);
                        leaveState();
                        playSound(3);
                        if (soundEnabled) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {}
                        }
                        break;
                    }
                    if (softKeyPressed == 1) {
                        if (carouselMode) {
                            nextStep = returnStep;
                            break;
                        }
                        nextStep = 8;
                    }
                    break;
                case 14:
                    // counters[1] makes the dialog setup run only on the first frame of step 14.
                    if (counters[1] == 0) {
                        setMessageVisible(true);
                        if (readByte(479) == 1) {
                            setMessage("", labels[3]);
                        } else {
                            setMessage("", readString(textBank, 459));
                        }
                        setPosition(20, 149);
                        setTarget(20, 118);
                        counters[1]++;
                    }
                    if ((pressedKeys | heldKeys) != 0) {
                        if (readByte(479) != 1 && !hintShown) {
                            setMessage("", readString(textBank, 460));
                            hintShown = true;
                            break;
                        }
                        setMessageVisible(false);
                        nextStep = 1;
                    }
                    break;
                case 15:
                    validateProfile();
                    if (readString(7).length() == 0) {
                        nextStep = 0;
                    } else if (readByte(13) == 2) {
                        nextStep = 2;
                    } else if (readShort(14) == 1900) {
                        nextStep = 4;
                    }
                    entryStep = -2;
                    break;
                default:
                    break;
            }
        }
        if (phase == 2 && nextScene <= 0) {
            if (currentStep == 15) {
                return;
            }
            int itemCount = columnCount;
            int selection = cursorColumn;
            int sceneWorld;
            // Init sets world to 6, and -1, 5 and 6 all draw the scene of world 0.
            if (world >= 0 && world != 5 && world != 6) {
                sceneWorld = world;
            } else {
                sceneWorld = 0;
            }
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            drawHeader(sceneWorld, false);
            graphics.setClip(0, 16, 128, 112);
            graphics.clipRect(0, 16, 128, 112);
            applyPalette();
            drawCachedGradient(graphics, backgroundColor2, colorSecondary, 0, 128, 0);
            graphics.setClip(0, 0, 128, 128);
            graphics.clipRect(0, 0, 128, 128);
            switch (currentStep) {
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
                        widgets[1].drawString(graphics, labels[4], 80, 34, Graphics.HCENTER | Graphics.VCENTER);
                        hasNewBadge = dayOfMonth != readByte(474);
                        drawCell(18, 26, badgeValue, hasNewBadge);
                        rowY += 29;
                        if (selection == 1) {
                            drawBarLarge(64, 53, 0, true);
                        } else {
                            drawBarLarge(64, 53, 5, false);
                        }
                        widgets[1].drawString(graphics, labels[5], 46, 63, Graphics.HCENTER | Graphics.VCENTER);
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
                            widgets[1].drawString(graphics, labels[4 + row], 64, rowY + 2 + 0, Graphics.TOP | Graphics.HCENTER);
                            if (AppConfig.extraItemEnabled && row == 3 && readByte(18) == 1 && frameCounter % 8 < 4) {
                                sprites[1].drawFrame(graphics, 0, 1, rowY + 2, 0, 0, 0);
                            }
                            if (readByte(479) == 0 && row == 2) {
                                sprites[0].drawFrame(graphics, 16, 101, rowY + 1 - 2, 0, 0, 0);
                            }
                            rowY += 17;
                        }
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
                        widgets[1].drawString(graphics, readString(textBank, 430), 64, 27, Graphics.TOP | Graphics.HCENTER);
                        for (int slot = 1; slot < 4; slot++) {
                            sprites[0].drawFrame(graphics, 9 + (carouselIndex + slot) % 6, 1 + 25 * slot + 2 + carouselOffset, 43, 0, 0, 0);
                        }
                        drawSprite(widgets[5], 3, 20, 50, 1, 0, 8);
                        drawSprite(widgets[5], 2, 108, 50, -1, 0, 8);
                        if (carouselMode && idleFrames % 7 < 3) {
                            drawFrame(52, 43, 22, 15, 1, 15658734);
                        }
                        if (carouselMode) {
                            widgets[1].drawString(graphics, readString(textBank, 50 + carouselIndex + 2), 64, 64, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    setSoftKeys(-2, -3);
                    break;
                case 10:
                case 11:
                    graphics.setClip(0, 0, 128, 128);
                    graphics.clipRect(0, 0, 128, 128);
                    sprites[0].drawFrame(graphics, 9 + world, 12, 38, 0, 0, 0);
                    drawMenuRows(26, world, itemCount);
                    break;
                case 12:
                case 13:
                    {
                        sprites[0].drawFrame(graphics, 9 + world, 53, 18, 0, 0, 0);
                        int taskOffset = selectedTask - 15;
                        widgets[1].drawString(graphics, readString(textBank, 0 + taskOffset), 64, 36, Graphics.TOP | Graphics.HCENTER);
                        int rowY = 46;
                        widgets[1].setPalette(0);
                        for (int row = 0; row < itemCount; row++) {
                            if (row == selection) {
                                drawBarNarrow(64, rowY + 1 + 1, world, true);
                            } else {
                                drawBarNarrow(64, rowY + 1 + 1, 5, false);
                            }
                            int textY = rowY + 3 + 2 - 1 - 0;
                            widgets[1].drawString(graphics, labels[4 + row], 25, textY, Graphics.TOP | Graphics.LEFT);
                            int savedScore = readInt(211 + (world * 2 * 3 + variant * 3 + row) * 4);
                            widgets[1].drawNumber(graphics, savedScore, 103, textY, Graphics.TOP | Graphics.RIGHT);
                            rowY += 16;
                        }
                        break;
                    }
                default:
                    break;
            }
            drawMessageBox(graphics, world, 36);
            if (cheatMessageTimer > 0) {
                widgets[1].setPalette(1);
                widgets[1].drawString(graphics, cheatEnabled ? "cheat is on" : "cheat is off", 64, 128 - (10 - cheatMessageTimer), Graphics.HCENTER | Graphics.VCENTER);
                cheatMessageTimer--;
            }
            drawSoftKeys();
        }
    }

    // phase 0: init, 1: update, 2: paint, 3: release
    public static final void pauseMenuState(int phase) {
        if (phase == 0) {
            stopSound();
            setCursorLimits(0, 6, 0, 255);
            pauseLabels = new String[6];
            pauseLabels[0] = readString(textBank, 20);
            pauseLabels[1] = readString(textBank, 22);
            pauseLabels[2] = readString(textBank, 21);
            pauseLabels[3] = readString(textBank, 30);
            pauseLabels[4] = readString(textBank, 23);
            pauseLabels[5] = readString(textBank, 232);
            inSubMenu = true;
        }
        if (phase == 1) {
            setSoftKeys(-2, -3);
            readSoftKey();
            int resume = 0;
            if (softKeyPressed == 1) {
                resume = 1;
            }
            int selection = cursorColumn;
            skipDraw = false;
            if (dialogResult > 0) {
                if (dialogResult == 2) {
                    if (selection == 1) {
                        leaveState();
                        setSoftKeys(-5, -5);
                    } else if (selection == 5) {
                        flags &= ~1;
                        setSoftKeys(-5, -5);
                    } else if (selection == 2) {
                        bufferReady = false;
                        cachedGradStart = -1;
                        cachedGradEnd = -1;
                        resetStateQueueTail();
                        queueState(6, true);
                        leaveState();
                        setSoftKeys(-5, -5);
                    }
                    skipDraw = true;
                }
                dialogResult = 0;
            } else if (updateCursor()) {
                if (selection == 0) {
                    // elapsedMs is in milliseconds, so it is divided down to compare with
                    // timeLimitSeconds. Example: 100 s against 80000 ms is 20 s, above 15, so sound 13
                    // plays and the flag stays cleared.
                    if (timeLimitSeconds - elapsedMs / 1000 > 15) {
                        inSubMenu = false;
                        playSound(13);
                    }
                    resume = 1;
                } else if (selection == 2) {
                    inSubMenu = false;
                    playSound(13);
                    inSubMenu = true;
                    returnState = -1;
                    dialogTextId = 234;
                    queueStateFront(41);
                } else if (selection == 1) {
                    inSubMenu = false;
                    playSound(13);
                    inSubMenu = true;
                    dialogTextId = 235;
                    queueStateFront(41);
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
                    queueStateFront(10);
                } else if (selection == 5) {
                    inSubMenu = false;
                    playSound(13);
                    inSubMenu = true;
                    dialogTextId = 233;
                    queueStateFront(41);
                }
            }
            if (resume != 0) {
                setSoftKeys(-5, -1);
                closeState();
            }
        }
        if (phase == 2) {
            if (skipDraw) {
                skipDraw = false;
                return;
            }
            if (peekNextState() == 6) {
                return;
            }
            // stateQueue needs at least 32 entries; its ids carry the task offset of 15, as
            // elsewhere.
            drawTitleBar(graphics, readString(textBank, 0 + stateQueue[(stateHead + 1) % 32] - 15));
            drawTimer();
            drawBalance();
            drawWorldPanel(0, 20, 128, 91);
            if (!backRequested) {
                drawSoftKeys();
            }
            int selection = cursorColumn;
            widgets[1].setPalette(0);
            for (int row = 0; row < 6; row++) {
                if (row == selection) {
                    // modeColors is indexed by world, so it needs an entry for every world
                    // that reaches the pause menu.
                    graphics.setColor(modeColors[world]);
                    graphics.fillRect(0, 13 * row + 17 + 3, 128, 13);
                }
                if (row == 3) {
                    widgets[1].drawString(graphics, pauseLabels[0 + row] + readString(textBank, soundEnabled ? 31 : 32), 64,
                            13 * row + 23 - 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    widgets[1].drawString(graphics, pauseLabels[0 + row], 64, 13 * row + 23 - 0, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (phase == 3) {
            pauseLabels = null;
            inSubMenu = false;
        }
    }

    public static final void nextWorldState(int phase) {
        if (phase == 0) {
            // world advances first, so the counter and the task belong to the new world.
            world++;
            variant = saveData[386 + world]++ % 2;
            queueState(15 + world * 2 + variant, true);
            if (world == 4) {
                queueState(14, true);
            } else {
                queueState(7, true);
            }
        }
        if (phase == 1) {
            leaveState();
        }
    }

    // storySequence holds pairs of (task, scene variant)
    static final void startNextStoryStep() {
        setTimer(0, 60);
        nextStep = 1;
        storyStep++;
        variant = (storySequence[2 * storyStep] - 15) % 2;
        world = stateToRow(storySequence[2 * storyStep]);
        gameType = 0;
        endState = storySequence[2 * storyStep + 1];
        queueState(storySequence[2 * storyStep], true);
        if (storyStep == 4) {
            queueState(141, true);
            queueState(44, true);
            restartMusic = true;
        } else {
            queueState(101, true);
        }
        leaveState();
    }

    public static final void storyState(int phase) {
        if (phase == 0) {
            if (storyStep == -1) {
                world = 0;
                applyPalette();
                resetState();
                setPosition(20, 149);
                setTarget(20, 118);
                setBounds(96, 117);
                pushStep(0, 1);
                pushStep(3, 1);
                pushStep(0, 0);
                startSequence();
                setTitleFont(widgets[1], 1);
                setMessage("", readString(textBank, 513));
                setMessageVisible(true);
                nextStep = 0;
                letterTimer = 0;
            } else {
                startNextStoryStep();
            }
        }
        if (phase == 1) {
            storyTimer++;
            if (storyTimer < 0) {
                storyTimer = 0;
            }
            if (nextStep == 0) {
                easeTowardTargets();
                if ((pressedKeys | heldKeys) != 0) {
                    startNextStoryStep();
                }
            }
        }
        if (phase == 2 && nextStep == 0) {
            drawTitleBar(graphics, "");
            drawMessageBox(graphics, world, 36);
            if (idleFrames % 7 < 3) {
                widgets[1].setPalette(0);
                widgets[1].drawString(graphics, readString(textBank, 172), 64, 44, Graphics.HCENTER);
            }
        }
    }

        public static int gameSubState;
        public static int loopCount;
        public static int[] auxValues;
        public static int auxIndex;
        public static int[] stateValues;
        public static int[] lookupTable;
        public static Object[] objectPool;
        public static int[] extraValues;
        public static boolean activeFlag;
        public static byte gameMode;
        public static int pointerX;
        public static int pointerY;
        /**
         * Copy of nextStep taken at the start of each update; drawing branches on it.
         */
        public static boolean canContinue;
        public static int rankOffset;
        static boolean forceRedraw;
        static int recordScore;
        static int minIndex;
        static int maxIndex;
        /**
         * Smallest worldScores value found by runResults.
         */
        static int lowestScore;
        /**
         * Largest worldScores value found by runResults, starting from 0.
         */
        static int rankIndexBase;
        static int pressCount;
        static int slideOffset;

        public static final void runGame(int action) {
                if (action == 0) {
                        counters = new int[7];
                        counters[0] = 0;
                        counters[2] = 0;
                        counters[3] = 1;
                        if (roundScore < 0) roundScore = 0;
                        counters[1] = 0;
                        if ((rightCount + wrongCount) > 0) {
                                // Whole-percent share of rightCount in rightCount + wrongCount,
                                // guarded against a zero total. For example, 3 and 1 give 75.
                                counters[1] = (100 * rightCount) / (rightCount + wrongCount);
                        }

                        widgets[1].measureText(readString(textBank, 74));
                        counters[4] = Sprite.textWidth;
                        nextStep = 0;
                        counters[5] = 0;
                        counters[6] = 0;
                        // Records are 4-byte ints laid out as six slots per world and three
                        // per variant, so a levelChoice above 2 would land in the next
                        // variant's slot. For example, world 1, variant 1 and
                        // levelChoice 2 read offset 211 + 11 * 4 = 255, and the matching byte is
                        // 444 + 11. Action 3 sets all three to -1; with those values the offset
                        // would be 171.
                        recordScore = readInt((211 + (world * 2 * 3 + variant * 3 + levelChoice) * 4));
                        // A stored 0 counts as no record. The value is still written below, but
                        // newRecord only turns on when an earlier record above 0 is met or
                        // beaten. A tie also rewrites the record.
                        newRecord = (roundScore >= recordScore) && (recordScore > 0);
                        if (roundScore >= recordScore) {
                                writeInt((211 + (world * 2 * 3 + variant * 3 + levelChoice) * 4),
                                                roundScore);
                                writeByte((444 + (world * 2 * 3 + variant * 3 + levelChoice)), grade);
                                loadSaveData(true);
                        }

                        resetState();
                        setMessage("", "");
                        setBounds(96, 117);
                        setPosition(20, 149);
                        setTarget(20, 118);
                        pushStep(0, 0);
                        startSequence();
                        setMessageVisible(true);
                }


                if (action == 1) {
                        // nextStep holds the phase for the next frame. A change made during this
                        // update is acted on one frame later, and drawing reads currentStep.
                        currentStep = nextStep;
                        easeTowardTargets();
                        switch (currentStep) {
                                case 0:
                                        counters[0] += (int) frameDelta;
                                        if (counters[0] > 2000) {
                                                counters[0] = 0;
                                                nextStep = 1;
                                        }


                                        break;
                                case 1:
                                        counters[2] += counters[3];
                                        counters[3]++;
                                        if ((counters[2] >= roundScore) || ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0)))) {
                                                counters[2] = roundScore;
                                                nextStep = 2;
                                                playSound(6);
                                        }

                                        break;
                                case 2:
                                        // counters[5] steps 0 → 1 → 2, so sound 1 plays once and
                                        // the grade sound plays once, 1000 ms later. A
                                        // grade above 5 plays no grade sound.
                                        if (counters[5] == 0) {
                                                playSound(1);
                                                counters[5] = 1;
                                        } else if (counters[5] == 1) {
                                                counters[6] += (int) frameDelta;

                                                if ((counters[6] >= 1000) && (counters[5] == 1)) {
                                                        counters[5] = 2;
                                                        switch (grade) {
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

                                        counters[0] += (int) frameDelta;
                                        if (counters[0] > 2000) {
                                                counters[0] = 0;
                                                nextStep = 3;
                                        }


                                        break;
                                case 3:
                                        if (counters[0] == 0) {
                                                resetState();
                                                if (newRecord && ((grade == 0) || (grade == 1) || (grade == 2))) {
                                                        setMessage("", readString(textBank, 455));
                                                } else {
                                                        // one of three messages per level, picked at random
                                                        setMessage("", readString(textBank, 115 + (3 * grade + ((random.nextInt() & 255) % 3))));
                                                }

                                                setPosition(20, 118);
                                                if (grade == 0) {
                                                        pushStep(3, 1);
                                                        pushStep(6, 1);
                                                        pushStep(0, 0);
                                                } else if ((grade == 1) || (grade == 2)) {
                                                        pushStep(3, 1);
                                                        pushStep(0, 0);
                                                } else if ((grade == 3) || (grade == 4)) {
                                                        pushStep(5, 1);
                                                        pushStep(2, 0);
                                                } else {
                                                        pushStep(4, 1);
                                                        pushStep(1, 0);

                                                }
                                                startSequence();
                                                setMessageVisible(true);
                                                counters[0]++;
                                        }
                                        nextStep = 4;
                                        break;
                                case 4:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                if (collectAvailableChoices()) {
                                                        nextStep = 6;

                                                        heldKeys = pressedKeys = 0;

                                                        holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                                } else {
                                                        if ((saveData[432] == 1)) {
                                                                leaveState();
                                                        } else if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                                leaveState();
                                                        }
                                                }
                                        }
                                        break;
                                case 5:
                                        if (consumeBackKey()) {
                                                leaveState();
                                        }
                                        break;
                                case 6:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                leaveState();
                                        }
                                        break;
                                case 7:
                                        textScroll = 0;
                                        nextStep = 5;
                                        nextScene = 2;
                                        resetState();
                                        setBounds(2, 84);
                                        setPosition(0, 131);
                                        setTarget(20, 131);
                                        pushStep(7, 1);
                                        pushStep(8, 1);
                                        pushStep(0, 0);
                                        startSequence();


                                        break;
                        }
                }


                if (action == 2) {
                        Graphics g = graphics;
                        if (currentStep <= 4) {
                                drawTitleBar(g, readString(textBank, 27));

                                g.setColor(backgroundColor);
                                g.fillRect(0, 16, 128, 49);
                                g.setColor(0xFFFFFF);
                                g.fillRect(0, 17, 128, 1);
                                g.fillRect(0, 63, 128, 1);
                                widgets[1].setPalette(0);
                                widgets[1].drawString(g, readString(textBank, 71), 12, 23, 0);
                                widgets[1].drawString(g, readString(textBank, 72), 12, 37, 0);
                                widgets[1].drawString(g, readString(textBank, 73), 12, 51, 0);

                                widgets[1].drawNumber(g, rightCount, 96, 23, Graphics.TOP | Graphics.RIGHT);
                                widgets[1].drawNumber(g, wrongCount, 96, 37, Graphics.TOP | Graphics.RIGHT);
                                widgets[1].drawNumber(g, counters[1], 96, 51, Graphics.TOP | Graphics.RIGHT);
                                widgets[1].drawString(g, "%", 97, 51, 0);
                                if (currentStep >= 1) {
                                        widgets[1].drawString(g, readString(textBank, 74), 44, 69, Graphics.TOP | Graphics.HCENTER);
                                        widgets[1].drawNumber(g, counters[2], 44, 81, Graphics.TOP | Graphics.HCENTER);
                                        g.setColor(accentColor);
                                        g.fillRect((32 - (counters[4] >> 1)) + 12, 77, counters[4], 1);
                                }
                                if (currentStep >= 2) {
                                        if (grade == 0) {
                                                sprites[1].setPalette(1);
                                                sprites[1].drawFrame(g, 1, 96, 77, 0, 0, 0);
                                        } else {
                                                sprites[1].setPalette(0);
                                                sprites[1].drawFrame(g, 0, 96, 77, 0, 0, 0);
                                                sprites[0].drawFrame(g, (grade - 1), 96, 77, 0, 0, 0);
                                        }
                                }
                        } else if ((currentStep == 5) || (currentStep == 7)) {
                                drawTitleBar(g, readString(textBank, 28));
                                drawInstructions(true);
                        } else if (currentStep == 6) {
                                drawTitleBar(g, "");
                                drawChoiceList();
                        }
                        if (currentStep != 5) {
                                drawMessageBox(g, world, 36);
                        }
                        if ((currentStep != 5) && (currentStep >= 3)) {
                                widgets[1].setPalette(0);
                                drawFlashing(widgets[1], 64, 121, Graphics.TOP | Graphics.HCENTER);
                        }
                }


                if (action == 3) {
                        gameType = -1;
                        world = -1;
                        variant = -1;
                        levelChoice = -1;
                        setMessageVisible(false);
                }
        }

        /**
         * Draws the old score cell on the left and the new one on the right. Once the bar has
         * filled (counters[14] + counters[15] == counters[13]), slideOffset grows on each call and
         * both cells slide left by slideOffset - 7.
         */
        static final void drawScoreBar(boolean drawOld, boolean drawNew) {
                int offset;

                offset = slideOffset - 7;
                if (offset < 0) {
                        offset = 0;
                }
                if ((((counters[14] + counters[15]) == counters[13])) && (slideOffset < 128)) {
                        slideOffset += ((slideOffset * 20) / 100) * (20) / 7 + 1;
                }
                if (drawOld) {
                        drawCell(32 - offset, 43, counters[14], false);
                }
                int x;
                if (drawNew) {
                        // The right cell stops at the centre, x 64. arrivalSoundPlayed makes sound 7 play
                        // only the first time it gets there, and runResults set-up clears it.
                        if ((x = 96 - offset) < 64) {
                                x = 64;
                                if (!arrivalSoundPlayed) {
                                        arrivalSoundPlayed = true;
                                        playSound(7);
                                }
                        }
                        if (counters[14] >= counters[13]) {
                                drawCell(x, 43, counters[14] + counters[15], false);
                        } else {
                                int percent = 0;
                                percent = (counters[14] + counters[15]);
                                if (percent > 100) {
                                        percent = 100;
                                }
                                widgets[0].drawFrame(graphics, 0, x, 43, 0, 0, 0);
                                widgets[0].drawFrame(graphics, 3 + (percent / 10), x, 43, 0, 0, 0);
                                widgets[1].setPalette(0);
                                widgets[1].drawString(graphics,
                                                "" + ((percent > 0 ? percent : 0)) + "%", x, 41, Graphics.TOP | Graphics.HCENTER);
                        }
                }
                if (((currentStep == 4)) && ((counters[10] % 3) == 0)) {
                        if (slideOffset == 0) {
                                widgets[5].setPalette(0);
                                widgets[5].drawFrame(graphics, 2, 64, 43, 0, 0, 0);
                        }
                }
        }

        static final boolean hasNextRank() {
                int oldRank = (counters[14] + 1) / 5 - 1;
                int newRank = (counters[13] + 1) / 5 - 1;
                if ((oldRank < newRank) && (newRank > -1)) {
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
                int previousTotal = 0;
                int sessionTotal = 0;
                int average2Ago = 0;
                int average3Ago = 0;
                int average1Ago = 0;
                if (action == 0) {
                        rankOffset = 0;
                        isConnectionLost = true;
                        arrivalSoundPlayed = false;
                        inMenu = true;
                        if (buttons == null) {
                                buttons = new Sprite[1];
                        }
                        backgroundColor2 = 12254207;
                        colorSecondary = 3187197;
                        if (!forceRedraw) {
                                writeByte(474, dayOfMonth);
                                // current day number
                                writeInt(607, (int) ((System.currentTimeMillis()) / 1000 / 60 / 60) / 24);
                                loadSaveData(true);
                        }
                        counters = new int[41];
                        labels = new String[5];
                        counters[0] = 0;
                        counters[1] = 1;
                        nextStep = 4;
                        elapsedMs = 0;
                        counters[10] = 0;
                        counters[2] = 0;
                        counters[3] = 0;
                        counters[4] = 0;
                        for (int i = 0; i < 5; i++) {
                                if (counters[4] < worldScores[i]) {
                                        counters[4] = worldScores[i];
                                }
                        }
                        if (counters[4] > 1500) {
                                counters[9] = counters[4] / 58;
                        } else {
                                counters[4] = 1500;
                                counters[9] = 25;
                        }
                        labels[0] = readString(textBank, 56);
                        labels[1] = readString(textBank, 57);
                        labels[2] = readString(textBank, 58);
                        labels[3] = readString(textBank, 59);
                        labels[4] = readString(textBank, 60);

                        if (!forceRedraw) {
                                // history of up to 8 entries, 6 bytes each; when full, drop the oldest
                                if (saveData[385] < 8) {
                                        saveData[385] = (byte) (saveData[385] + 1);
                                } else {
                                        System.arraycopy(saveData, 343, saveData, 337, 42);
                                }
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
                        for (int i = 0; i < 5; i++) {
                                counters[18] += saveData[(331 + i)];
                                counters[17] += worldScores[i];
                        }
                        previousTotal = readInt(475);
                        sessionTotal = counters[17];
                        average2Ago = 0;
                        average1Ago = 0;
                        average3Ago = 0;
                        average2Ago = 0;
                        int average = counters[18] / 5;
                        if (saveData[385] > 1) {
                                // average1Ago, average2Ago and average3Ago are the averages from
                                // one, two and three sessions before the current slot. Each stays 0
                                // when the history is too short to hold it.
                                average1Ago = saveData[331 + (saveData[385] - 1) * 6 + 5];
                        }
                        if (saveData[385] > 2) {
                                average2Ago = saveData[331 + (saveData[385] - 2) * 6 + 5];
                        }
                        if (saveData[385] > 3) {
                                average3Ago = saveData[331 + (saveData[385] - 3) * 6 + 5];
                        }
                        resetReadIndex();
                        if (sessionTotal == previousTotal) {
                                appendLine(readString(textBank, 497));
                        } else if (sessionTotal > previousTotal) {
                                appendLine(readString(textBank, 498));
                        } else if (average > average1Ago) {
                                appendLine(readString(textBank, 499));
                        }
                        // The longest run of falling averages wins: average < average1Ago <
                        // average2Ago < average3Ago is three drops. Only one message is appended.
                        if (average < average1Ago && average1Ago < average2Ago && average2Ago < average3Ago) {
                                appendLine(readString(textBank, 500));
                        } else if (average < average1Ago && average1Ago < average2Ago) {
                                appendLine(readString(textBank, 501));
                        } else if (average < average1Ago) {
                                appendLine(readString(textBank, 502));
                        }
                        minIndex = 6;
                        maxIndex = 6;
                        lowestScore = 2147483647;
                        highestScore = 0;
                        // Strict comparisons keep the first index on ties. maxIndex stays 6 when
                        // no value is above 0, but then highestScore is 0 and string 503 +
                        // maxIndex is not read.
                        for (int i = 0; i < 5; i++) {
                                if (worldScores[i] < lowestScore) {
                                        minIndex = i;
                                        lowestScore = worldScores[i];
                                }
                                if (worldScores[i] > highestScore) {
                                        maxIndex = i;
                                        highestScore = worldScores[i];
                                }
                        }
                        String feedback = "";
                        if (highestScore > 800) {
                                feedback = readString(textBank, 503 + maxIndex);
                        }
                        if (lowestScore < 600) {
                                feedback += "|" + readString(textBank, 508 + minIndex);
                        }
                        appendLine(feedback);
                        if (!forceRedraw) {
                                writeInt(475, counters[17]);
                                counters[16] = 0;
                                saveData[331 + saveData[385] * 6 + 5] = (byte)
                                        (counters[18] / 5);
                                counters[10] = 0;
                                loadSaveData(true);
                        }
                        counters[14] = counters[13] = saveData[331 + saveData[385] * 6 + 5];
                        if (saveData[385] > 1) {
                                counters[14] = saveData[331 + (saveData[385] - 1) * 6 + 5];
                        } else {
                                counters[14] = 0;
                        }
                        pressCount = 0;
                        slideOffset = 0;
                        if (forceRedraw) {
                                nextStep = 10;
                                forceRedraw = false;
                                setSoftKeys(-5, -3);
                        }
                }
                if (action == 1) {
                        currentStep = nextStep;
                        switch (currentStep) {
                                case 0:
                                        if (counters[0] == 0) {
                                                playSound(8);
                                        }

                                        counters[0] += counters[1];
                                        counters[1]++;
                                        counters[16] += (counters[17] * (counters[1])) / counters[4];
                                        if ((counters[16] >= counters[17]) || (counters[0] >= counters[4]) || (((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))))) {
                                                counters[16] = counters[17];
                                                counters[0] = counters[4];
                                                nextStep = 1;
                                                playSound(6);
                                                heldKeys = pressedKeys = 0;

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        }
                                        break;
                                case 1:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                textScroll = 0;
                                                if (collectAvailableChoices()) {
                                                        nextStep = 2;
                                                } else {
                                                        nextStep = 7;
                                                }


                                                heldKeys = pressedKeys = 0;

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        }
                                        break;
                                case 2:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                nextStep = 7;

                                                heldKeys = pressedKeys = 0;

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        }
                                        break;
                                case 3:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                nextStep = 7;
                                                elapsedMs = 0;
                                                counters[10] = 0;

                                                heldKeys = pressedKeys = 0;

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        } else {
                                                counters[10]++;
                                        }
                                        break;
                                case 4:
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0)) && ((counters[14] + counters[15]) == counters[13])) {
                                                if (hasNextRank() || cheatEnabled) {
                                                        nextStep = 5;
                                                } else {
                                                        nextStep = 0;
                                                }
                                                setMessage("", readString(textBank, pickMessageId(counters[14], counters[13])));

                                                heldKeys = pressedKeys = 0;

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        } else if (((counters[14] + counters[15]) == counters[13]) && (counters[10] == 50)) {
                                                counters[15] = (counters[13] - counters[14]);
                                                counters[10] = -1;
                                        } else if ((counters[14] + counters[15]) != counters[13]) {
                                                // fill the bar over 3000 ms
                                                counters[15] = (((counters[13] - counters[14]) * (elapsedMs)) / 3000);
                                                elapsedMs += (int) frameDelta;
                                                if (elapsedMs > 3000) {
                                                        elapsedMs = 3000;
                                                }
                                                if (((counters[14]) + counters[15]) == counters[13]) {
                                                        counters[10] = 0;
                                                }

                                        }
                                        counters[10]++;
                                        break;
                                case 5:
                                        if (pressCount >= 2) {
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

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        } else if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                pressCount++;
                                                if (pressCount == 3) {
                                                        nextStep = 0;
                                                }

                                                heldKeys = pressedKeys = 0;

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        }
                                        break;
                                case 7:
                                        setBounds(2, 84);
                                        readNextLine();
                                        nextStep = 9;
                                        break;
                                case 9:
                                        easeTowardTargets();
                                        if ((((pressedKeys | heldKeys) != 0) && (flashTimer == 0))) {
                                                if (readNextLine()) {
                                                        resetState();
                                                        setBounds(96, 117);
                                                        setPosition(20, 149);
                                                        setTarget(20, 118);
                                                        pushStep(0, 1);
                                                        pushStep(3, 1);
                                                        pushStep(0, 0);
                                                        startSequence();
                                                        setMessageVisible(true);
                                                        nextStep = 10;
                                                        setSoftKeys(-5, -3);
                                                }
                                                heldKeys = pressedKeys = 0;

                                                holdFrames = heldKeyMask = newReleases = newPresses = 0;
                                        }
                                        break;
                                case 10:
                                        easeTowardTargets();
                                        setSoftKeys(-5, -3);
                                        if (((pressedKeys & 16388) != 0) && (bannerX == 1)) {
                                                bannerX = 0;
                                                playSound(1);
                                        }
                                        if (((pressedKeys & 131328) != 0) && (bannerX == 0)) {
                                                bannerX = 1;
                                                playSound(1);
                                        }
                                        // Confirms by key or with the left softkey (softKeyPressed 2).
                                        // Option 0 queues states 8 and 14, and option 1 queues state
                                        // 6.
                                        if (((pressedKeys & 262176) != 0) || ((readSoftKey() && (softKeyPressed == 2)))) {
                                                if (bannerX == 0) {
                                                        queueState(8, false);
                                                        queueState(14, false);
                                                } else {
                                                        queueState(6, true);
                                                }
                                                leaveState();
                                                playSound(3);
                                        }
                                        break;
                        }

                }
                if (action == 2) {
                        Graphics g = graphics;

                        String message = currentStep < 4 ? readString(textBank, 76) : readString(textBank, 78);
                        if (currentStep == 5) {
                                showWelcome = false;
                                pointerX = -1;
                                pointerY = -1;
                                message = (readString(textBank, 320));
                                // blink the prompt before the first press
                                if ((pressCount == 0) && ((idleFrames % 7) < 3)) {
                                        // Hidden for 3 of every 7 values of idleFrames.
                                        message = "";
                                }
                        }
                        drawTitleBar(g, message);
                        if ((currentStep == 5) && isConnectionLost) {
                                isConnectionLost = false;
                        }

                        rankIndexBase = (counters[14] + 1) / 5 - 1;
                        rankIndex = (counters[13] + 1) / 5 - 1 + rankOffset;

                        if ((rankIndex < 0) || (rankIndex > 19)) {
                                rankIndex = 0;
                        }
                        // && binds tighter than ||, so cheatEnabled alone makes this true.
                        canContinue = (rankIndexBase < rankIndex) && (rankIndex > -1) || cheatEnabled;

                        if ((currentStep == 5) && canContinue) {
                                drawScoreBar(true, true);
                                if (pressCount > 0) {
                                        widgets[1].setPalette(0);
                                        widgets[1].drawTextBox(g, readString(textBank, 299 + rankIndex), 64, 78, 121, 5 * (7 + widgets[1].spacing), 0, true, Graphics.HCENTER);
                                }

                                if (pressCount >= 2) {
                                        setMessageVisible(true);
                                        drawMessageBox(g, world, 36);
                                }
                                widgets[1].setPalette((0));
                                drawFlashing(widgets[1], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (currentStep <= 1) {

                                drawChart(11, 101, 105, 1500 / counters[9], false, true, 0, 5, 10, 20, false, -1, 1, "", "");
                                for (int i = 0; i < 5; i++) {
                                        counters[5] = (counters[0] > worldScores[i] ? worldScores[i] : counters[0]);
                                        g.setColor(accentColors[(i << 1)]);
                                        counters[8] = counters[5] / counters[9];
                                        counters[6] = (13 + (22 * i));
                                        counters[7] = (101 + 1) - counters[8];
                                        g.fillRect(counters[6], counters[7], 20, counters[8]);
                                        g.setColor(0);
                                        g.drawRect(counters[6], counters[7], 20, counters[8]);
                                        sprites[0].drawFrame(g, (9 + i), counters[6] + 10 - 10, 105, 0, 0, 0);
                                }

                                drawFlashing(widgets[1], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
                                widgets[1].setPalette(0);
                                widgets[1].drawString(g, readString(textBank, 26), 64, 18, Graphics.TOP | Graphics.HCENTER);
                                widgets[1].setPalette(1);
                                widgets[1].drawNumber(g, counters[16], 64, 27, Graphics.TOP | Graphics.HCENTER);
                        } else if ((currentStep >= 3) && (currentStep <= 4) || ((currentStep == 5) && (rankIndex < 0))) {
                                widgets[1].setPalette(0);
                                g.setClip(0, 0, 128, 128);
                                g.clipRect(0, 0, 128, 128);
                                drawScoreBar(((currentStep >= 3) && (currentStep < 5)), currentStep == 4);
                                if ((currentStep != 10) && ((counters[14] + counters[15]) == counters[13])) {
                                        widgets[1].setPalette(0);
                                        drawFlashing(widgets[1], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
                                }
                        } else if (currentStep == 2) {
                                drawTitleBar(g, "");
                                drawChoiceList();

                                easeTowardTargets();
                                drawMessageBox(g, world, 36);
                                widgets[1].setPalette(2);
                                drawFlashing(widgets[1], 64, 121, Graphics.TOP | Graphics.HCENTER);
                        }
                        if (currentStep == 9) {
                                setMessageVisible(true);
                                drawMessageBox(g, world, 5);
                                widgets[1].setPalette(0);
                                drawFlashing(widgets[1], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
                        } else if (currentStep == 8) {
                                drawTitleBar(g, readString(textBank, 28));
                                drawInstructions(false);
                        } else if (currentStep == 10) {
                                if ((bannerX > 1) || (bannerX < 0)) {
                                        bannerX = 0;
                                }
                                hasSavedGame = true;
                                if (bannerX == 0) {
                                        setMessage("", (readString(textBank, 560)));
                                } else {
                                        setMessage("", (readString(textBank, 561)));
                                }
                                hasSavedGame = false;

                                drawMessageBox(g, world, 41);
                                int optionY = 32;
                                widgets[1].setPalette(0);
                                for (int i = 0; i < 2; i++) {
                                        if (bannerX == i) {
                                                drawBarSmall(64, optionY, 0, true);
                                        } else {
                                                drawBarSmall(64, optionY, 5, false);
                                        }
                                        widgets[1].drawString(g, (readString(textBank, 321 + i)), 64, optionY + 2, Graphics.TOP | Graphics.HCENTER);
                                        optionY += 17;
                                }
                                drawSoftKeys();
                        }
                }

                if (action == 3) {
                        inMenu = false;
                        gameType = -1;
                        world = -1;
                        variant = -1;
                        levelChoice = -1;
                        setMessageVisible(false);
                }
        }

    /**
 * All state is static and shared between screens. runFirstTestResults and runSoundQuestion each replace counters
 * in phase 0 (41 and 1 entries), so one screen's phases must not run after another screen's phase
 * 0. In every method, phase 0 sets up, 1 advances one frame, 2 draws to graphics and 3 leaves.
 */
    public static int roundState;
    public static int introElapsed;
    public static int introDone;
    public static int[] menuCursor;
    static int barUnit;

    public static final void runFirstTestResults(int phase)
    {
        if (phase == 0)
        {
            isConnectionLost = true;
            world = 0;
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
            nextStep = 4;
            counters[2] = 0;
            counters[3] = 0;
            counters[4] = 0;
            for (int i = 0; i < 5; i++)
            {
                if (counters[4] < worldScores[i])
                {
                    counters[4] = worldScores[i];
                }
            }
            if (counters[4] > 1500)
            {
                // counters[4] is the largest of the first five worldScores values, floored at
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
            labels[0] = readString(textBank, 56);
            labels[1] = readString(textBank, 57);
            labels[2] = readString(textBank, 58);
            labels[3] = readString(textBank, 59);
            labels[4] = readString(textBank, 60);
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
                System.arraycopy(saveData, 343, saveData, 337, 42);
            }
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
                counters[17] += worldScores[i];
            }

            counters[16] = 0;
            counters[10] = 0;
            counters[14] = 0;
            counters[13] = barUnit;
            pressCount = 0;
        }
        if (phase == 1)
        {
            // Transitions only set nextStep, which is copied here once per update. A state
            // chosen inside this switch therefore runs, and is drawn, from the next frame on.
            currentStep = nextStep;
            switch (currentStep)
            {
                default:
                    break;

                case 0:
                    if (counters[0] == 0)
                    {
                        playSound(8);
                    }
                    counters[0] += counters[1];
                    counters[1]++;
                    counters[16] += (counters[17] * counters[1]) / counters[4];
                    if (counters[16] >= counters[17] || counters[0] >= counters[4] || (pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        counters[16] = counters[17];
                        counters[0] = counters[4];
                        nextStep = 1;
                        playSound(6);
                        heldKeys = 0;
                        pressedKeys = 0;
                        newPresses = 0;
                        heldKeyMask = 0;
                        newReleases = 0;
                        holdFrames = 0;
                    }
                    break;

                case 1:
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        textScroll = 0;
                        leaveState();
                        heldKeys = 0;
                        pressedKeys = 0;
                        newPresses = 0;
                        heldKeyMask = 0;
                        newReleases = 0;
                        holdFrames = 0;
                    }
                    break;

                case 3:
                    if (counters[10] <= 10 && ((pressedKeys | heldKeys) == 0 || flashTimer != 0))
                    {
                        counters[10]++;
                    } else
                    {
                        elapsedMs = 0;
                        counters[10] = 0;
                        heldKeys = 0;
                        pressedKeys = 0;
                        newPresses = 0;
                        heldKeyMask = 0;
                        newReleases = 0;
                        holdFrames = 0;
                    }
                    break;

                case 4:
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0 && counters[14] + counters[15] == counters[13])
                    {
                        if ((counters[13] + 1) / 5 - 1 < 0)
                        {
                            nextStep = 0;
                        } else
                        {
                            nextStep = 5;
                            resetState();
                            setBounds(96, 117);
                            setMessage("", readString(textBank, 101));
                            setPosition(0, 118);
                            setTarget(20, 118);
                            pushStep(3, 1);
                            pushStep(0, 0);
                            startSequence();
                        }
                        heldKeys = 0;
                        pressedKeys = 0;
                        newPresses = 0;
                        heldKeyMask = 0;
                        newReleases = 0;
                        holdFrames = 0;
                        setSoftKeys(-5, -3);
                    } else
                        if (counters[14] + counters[15] == counters[13] && counters[10] == 50)
                        {
                            counters[15] = counters[13] - counters[14];
                            counters[10] = -1;
                        } else
                            if (counters[14] + counters[15] != counters[13])
                            {
                                // counters[15] is the share of the remaining distance that matches
                                // elapsedMs out of 3000. It is computed before elapsedMs
                                // advances, so the bar lags one frame. The clamp at 3000 makes the
                                // last step land exactly on counters[13]. Example: a remaining 20
                                // at elapsedMs 1500 gives 10.
                                counters[15] = ((counters[13] - counters[14]) * elapsedMs) / 3000;
                                elapsedMs = (int)(elapsedMs + frameDelta);
                                if (elapsedMs > 3000)
                                {
                                    elapsedMs = 3000;
                                }
                                if (counters[14] + counters[15] == counters[13])
                                {
                                    counters[10] = 0;
                                }
                            }
                    counters[10]++;
                    break;

                case 5:
                    if (pressCount >= 2)
                    {
                        easeTowardTargets();
                    }
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        pressCount++;
                        // pressCount counts accepted presses. From 2 on the values ease and
                        // the menu is drawn; at 3 the result text is set and state 6 begins.
                        if (pressCount == 3)
                        {
                            setMessage("", replaceFirst(readString(textBank, 454), "%1", (new StringBuffer()).append("").append(counters[14] + counters[15] <= 100 ? counters[14] + counters[15] : 100).toString()));
                            nextStep = 6;
                        }
                        heldKeys = 0;
                        pressedKeys = 0;
                        newPresses = 0;
                        heldKeyMask = 0;
                        newReleases = 0;
                        holdFrames = 0;
                    }
                    break;

                case 6:
                    if ((pressedKeys | heldKeys) != 0 && flashTimer == 0)
                    {
                        nextStep = 0;
                        playSound(8);
                        heldKeys = 0;
                        pressedKeys = 0;
                        newPresses = 0;
                        heldKeyMask = 0;
                        newReleases = 0;
                        holdFrames = 0;
                    }
                    break;
            }
        }
        if (phase == 2)
        {
            String message = currentStep >= 4 ? readString(textBank, 78) : readString(textBank, 76);
            if (currentStep == 5)
            {
                message = readString(textBank, 320);
                // Before the first press the message is hidden on 3 of every 7 ticks of idleFrames,
                // so it blinks.
                if (pressCount == 0 && idleFrames % 7 < 3)
                {
                    message = "";
                }
            }
            drawTitleBar(graphics, message);
            if (currentStep != 5 && currentStep != 6)
            {
                if (currentStep <= 1)
                {
                    drawChart(11, 101, 105, 1500 / counters[9], false, true, 0, 5, 10, 20, false, -1, 1, "", "");
                    for (int i = 0; i < 5; i++)
                    {
                        // Each bar grows with counters[0] until it reaches its own worldScores
                        // value. Bar i sits at x = 13 + 22 * i, is 20 wide and has its bottom on y
                        // = 102. Example: a value of 1000 with divisor 25 is 40 high and starts at
                        // y = 62.
                        counters[5] = counters[0] <= worldScores[i] ? counters[0] : worldScores[i];
                        // Only the even entries of accentColors are used for the five bars.
                        graphics.setColor(accentColors[i << 1]);
                        counters[8] = counters[5] / counters[9];
                        counters[6] = 13 + 22 * i;
                        counters[7] = 102 - counters[8];
                        graphics.fillRect(counters[6], counters[7], 20, counters[8]);
                        graphics.setColor(0);
                        graphics.drawRect(counters[6], counters[7], 20, counters[8]);
                        sprites[0].drawFrame(graphics, 9 + i, counters[6] + 10 - 10, 105, 0, 0, 0);
                    }

                    widgets[1].setPalette(0);
                    drawFlashing(widgets[1], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
                    widgets[1].setPalette(0);
                    widgets[1].drawString(graphics, readString(textBank, 26), 64, 28, Graphics.TOP | Graphics.HCENTER);
                    widgets[1].setPalette(1);
                    widgets[1].drawNumber(graphics, counters[16], 64, 37, Graphics.TOP | Graphics.HCENTER);
                } else
                    if (currentStep >= 3 && currentStep <= 4)
                    {
                        widgets[1].setPalette(0);
                        graphics.setClip(0, 0, 128, 128);
                        graphics.clipRect(0, 0, 128, 128);
                        drawScoreBar(currentStep >= 3 && currentStep < 5, currentStep >= 4);
                        if (currentStep != 7 && counters[14] + counters[15] == counters[13])
                        {
                            widgets[1].setPalette(0);
                            drawFlashing(widgets[1], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
            } else
            {
                drawScoreBar(true, true);
                if (pressCount >= 2)
                {
                    drawMessageBox(graphics, world, 36);
                }
                if (isConnectionLost)
                {
                    isConnectionLost = false;
                }
                int rank;
                if ((rank = (counters[13] + 1) / 5 - 1) < 0)
                {
                    rank = 0;
                }
                if (pressCount > 0)
                {
                    widgets[1].setPalette(0);
                    widgets[1].drawTextBox(graphics, readString(textBank, 299 + rank), 64, 78, 114, 2 * (7 + widgets[1].spacing), 0, true, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if (currentStep == 5 || currentStep == 6)
            {
                if (pressCount >= 2)
                {
                    drawMessageBox(graphics, world, 36);
                }
                widgets[1].setPalette(0);
                drawFlashing(widgets[1], 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (phase == 3)
        {
            saveData[331 + saveData[385] * 6 + 5] = (byte)barUnit;
            writeByte(479, 1);
            nextStep = -1;
            world = -1;
            variant = -1;
            levelChoice = -1;
            setMessageVisible(false);
        }
    }

    public static final void runSoundQuestion(int phase)
    {
        if (phase == 0)
        {
            counters = new int[1];
            slotA = 0;
            counters[0] = 0;
            if (slotB == 165)
            {
                counters[0] = 1;
            }
            introElapsed = 0;
            introDone = 0;
        }
        if (phase == 1)
        {
            if (introDone == 0)
            {
                // introElapsed sums frameDelta as elapsed time. The text scrolls until that sum
                // passes 4000, and only then is input read.
                introElapsed = (int)(introElapsed + frameDelta);
                if (introElapsed > 4000)
                {
                    introDone = 1;
                    Sprite.textScrolling = false;
                    setSoftKeys(-5, -3);
                }
            } else
            {
                readSoftKey();
                if (softKeyPressed != 2 && (pressedKeys & 0x40020) == 0)
                {
                    if ((pressedKeys & 0x20100) != 0 || (pressedKeys & 0x4004) != 0)
                    {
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
                    leaveState();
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
                drawPanelBackground(world, 3, 125);
                widgets[1].setPalette(0);
                widgets[1].drawTextBox(graphics, readString(textBank, 163), 64, 64, 112, 122, 0, true);
            } else
            {
                drawPanelBackground(world, 36, 92);
                widgets[1].setPalette(0);
                widgets[1].drawTextBox(graphics, readString(textBank, slotB), 64, 50, 128, 50, 0, true);
                graphics.setColor(11250603);
                int highlightOffset = -2;
                if (counters[0] == 1)
                {
                    highlightOffset = 8;
                }
                graphics.fillRect(0, 64 + highlightOffset, 128, 11);
                widgets[1].setPalette(0);
                widgets[1].drawString(graphics, readString(textBank, actionLabelA), 64, 64, Graphics.TOP | Graphics.HCENTER);
                widgets[1].drawString(graphics, readString(textBank, actionLabelB), 64, 74, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys();
            }
        }
        if (phase == 3)
        {
            setSoftKeys(-5, -5);
        }
    }

    public static final void runMenuPhase(int phase)
    {
        if (phase == 0)
        {
            menuLabels = new String[37];
            menuCursor = new int[5];
            setSoftKeys(-2, -5);
            if (!inSubMenu)
            {
                menuCursor[1] = 0;
                menuCursor[0] = 0;
            } else
                if (endState == 1)
                {
                    menuCursor[0] = 5;
                    if (world == 0)
                    {
                        menuCursor[1] = 0;
                    }
                    if (world == 3)
                    {
                        if (variant == 0)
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
                        if (world == 1)
                        {
                            menuCursor[1] = 1;
                        } else
                            if (world == 4)
                            {
                                menuCursor[1] = 0;
                            } else
                                if (world == 0)
                                {
                                    menuCursor[1] = 2;
                                }
                    } else
                    {
                        menuCursor[0] = world;
                        menuCursor[1] = variant;
                    }
            menuLabels[0] = readString(textBank, 50);
            menuLabels[1] = readString(textBank, 51);
            menuLabels[2] = readString(textBank, 52);
            menuLabels[3] = readString(textBank, 53);
            menuLabels[4] = readString(textBank, 54);
            for (int i = 0; i < 10; i++)
            {
                menuLabels[5 + i] = readString(textBank, 0 + i);
                menuLabels[20 + i] = (new StringBuffer()).append(readString(textBank, 136 + i)).append("||").append(readString(textBank, 151 + i)).toString();
            }

            widgets[1].setPalette(0);
            widgets[1].measureText(menuLabels[0 + menuCursor[0]]);
            menuCursor[4] = Sprite.textWidth;
        }
        if (phase == 1)
        {
            readSoftKey();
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
                if (softKeyPressed == 0 && sound == 1)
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
                    widgets[1].measureText(menuLabels[5 + (menuCursor[0] < 5 ? 2 * menuCursor[0] : 10 + 2 * (menuCursor[0] - 5)) + menuCursor[1]]);
                }
                menuCursor[4] = Sprite.textWidth;
            }
            // softKeyPressed 1 leaves the menu. Outside the sub menu, nextStep is reset to 0 first.
            if (softKeyPressed == 1)
            {
                if (!inSubMenu)
                {
                    nextStep = 0;
                }
                closeState();
                setSoftKeys(-5, -3);
            }
        }
        if (phase == 2)
        {
            int headerHeight = 0;
            if (inSubMenu)
            {
                drawTitleBar(graphics, readString(textBank, 0 + stateQueue[(stateHead + 2) % 32] - 15));
                drawTimer();
                drawBalance();
                drawWorldPanel(0, 20, 128, 91);
            } else
            {
                drawPanelBackground(world, 0, 128);
                drawHeader(0, false);
            }
            int lineY = 19;
            if (!inSubMenu)
            {
                widgets[1].setPalette(0);
                widgets[1].drawString(graphics, readString(textBank, 24), 64, 4, Graphics.TOP | Graphics.HCENTER);
                widgets[1].setPalette(0);
                if (hoverButton == 7)
                {
                    // The label is right-aligned, so it ends at x 120 (105 when hoverButton is
                    // 7). The left arrow goes menuCursor[4] + 2 pixels further left.
                    widgets[1].drawString(graphics, menuLabels[0 + menuCursor[0]], 105, 19, Graphics.TOP | Graphics.RIGHT);
                } else
                {
                    widgets[1].drawString(graphics, menuLabels[0 + menuCursor[0]], 120, 19, Graphics.TOP | Graphics.RIGHT);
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
                    widgets[1].drawString(graphics, readString(textBank, 62), -9, 19, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    widgets[1].drawString(graphics, readString(textBank, 62), 1, 19, Graphics.TOP | Graphics.LEFT);
                }
                lineY += 10;
                widgets[1].setPalette(0);
                lineY++;
                widgets[1].drawString(graphics, menuLabels[5 + (menuCursor[0] < 5 ? 2 * menuCursor[0] : 10 + 2 * (menuCursor[0] - 5)) + menuCursor[1]], 120, 30, Graphics.TOP | Graphics.RIGHT);
                if (menuCursor[3] == 1)
                {
                    drawSprite(widgets[5], 3, (120 - menuCursor[4]) - 3, 33, -1, 0, 8);
                    drawSprite(widgets[5], 2, 122, 33, 1, 0, 8);
                }
                widgets[1].drawString(graphics, readString(textBank, 61), 8, 30, Graphics.TOP | Graphics.LEFT);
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
            drawSoftKeys();
        }
        if (phase == 3)
        {
            menuLabels = null;
            menuCursor = null;
        }
    }

    public static int loadProgress;
    public static int interfaceSpriteCount;
    public static int[] interfaceSpriteIds;
    public static int[] effectSpriteIds;
    public static Sprite[] effectSprites;
    public static int dataCount;
    public static int[] dataIds;
    public static int soundCount;
    public static int[] soundIds;
    public static Object[] sounds;
    public static int[] tempValues;
    public static int loadStep;
    public static int menuIndex;
    public static int menuOffset;
    static boolean needsRepaint;
    public static int dialogTimer;
    public static StringBuffer inputBuffer;
    public static String lastInput;

    // Phases: 0 = init, 1 = update, 2 = paint, 3 = release.
    public static final void updateWorldSelect(int phase) {
        if (phase == 0) {
            menuLabels = new String[15];
            // menuCursor[0] is the category (0..4), [1] the sub-entry (0..1), [3] the focused row
            // (0..1), and [4] the label width + 14 used to place the arrows.
            menuCursor = new int[14];
            setSoftKeys(-2, -5);
            resetState();
            setBounds(96, 117);
            setPosition(20, 149);
            setTarget(20, 118);
            setMessage("", readString(textBank, 64));
            pushStep(0, 1);
            pushStep(3, 1);
            pushStep(0, 0);
            startSequence();
            setMessageVisible(true);
            menuCursor[1] = 0;
            menuCursor[0] = 0;
            menuLabels[0] = readString(textBank, 50);
            menuLabels[1] = readString(textBank, 51);
            menuLabels[2] = readString(textBank, 52);
            menuLabels[3] = readString(textBank, 53);
            menuLabels[4] = readString(textBank, 54);
            for (int index = 0; index < 10; index++) {
                menuLabels[5 + index] = readString(textBank, 0 + index);
            }
            widgets[1].measureText(menuLabels[0 + menuCursor[0]]);
            menuCursor[4] = Sprite.textWidth + 14;
        }
        if (phase == 1) {
            if (!inSubMenu) {
                easeTowardTargets();
            }
            readSoftKey();
            if (softKeyPressed == 1) {
                if (!inSubMenu) {
                    nextStep = 0;
                }
                closeState();
            }
            if ((pressedKeys | heldKeys) != 0) {
                int sound = 2;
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
                if (sound != -1 && softKeyPressed == 0) {
                    playSound(sound);
                }
                if (menuCursor[3] == 0) {
                    widgets[1].measureText(menuLabels[0 + menuCursor[0]]);
                    setMessage("", readString(textBank, 64));
                } else {
                    widgets[1].measureText(menuLabels[5 + (2 * menuCursor[0]) + menuCursor[1]]);
                    setMessage("", readString(textBank, 63));
                }
                menuCursor[4] = Sprite.textWidth + 14;
            }
        }
        if (phase == 2) {
            if (inSubMenu) {
                drawWorldPanel(37, 20, 108, 91);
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
            widgets[1].drawString(graphics, menuLabels[0 + menuCursor[0]], 64, 20, Graphics.TOP | Graphics.HCENTER);
            widgets[5].setPalette(0);
            if (menuCursor[3] == 0) {
                drawSprite(widgets[5], 3, (64 - (menuCursor[4] / 2)) - 2, 23, -1, 0, 8);
                drawSprite(widgets[5], 2, 64 + (menuCursor[4] / 2) + 2, 23, 1, 0, 8);
            }
            if (menuCursor[3] == 1) {
                widgets[1].setPalette(1);
            } else {
                widgets[1].setPalette(0);
            }
            widgets[1].drawString(graphics, menuLabels[5 + (2 * menuCursor[0]) + menuCursor[1]], 64, 30, Graphics.TOP | Graphics.HCENTER);
            if (menuCursor[3] == 1) {
                drawSprite(widgets[5], 3, (64 - (menuCursor[4] / 2)) - 2, 33, -1, 0, 8);
                drawSprite(widgets[5], 2, 64 + (menuCursor[4] / 2) + 2, 33, 1, 0, 8);
            }
            widgets[1].setPalette(0);
            widgets[1].drawString(graphics, readString(textBank, 25), 64, 44, Graphics.TOP | Graphics.HCENTER);
            widgets[1].setPalette(0);
            for (int row = 0; row < 3; row++) {
                widgets[1].drawString(graphics, readString(textBank, 67 + row), 21, 58 + (row * 10), Graphics.TOP | Graphics.LEFT);
            }
            widgets[1].setPalette(0);
            for (int row = 0; row < 3; row++) {
                // Three stored values per entry, four bytes each
                widgets[1].drawNumber(graphics, readInt(211 + ((((menuCursor[0] * 2) + menuCursor[1]) * 3) + row) * 4), 107, 58 + (row * 10), Graphics.TOP | Graphics.RIGHT);
            }
            if (!inSubMenu) {
                drawMessageBox(graphics, world, 36);
            }
            drawSoftKeys();
        }
        if (phase == 3) {
            setSoftKeys(-2, -3);
            menuLabels = null;
            menuCursor = null;
        }
    }

    // Phases: 0 = init, 1 = update, 2 = paint, 3 = release.
    public static final void updateDateScreen(int phase) {
        if (phase == 0) {
            if (peekNextState() != 6) {
                queueState(6, true);
            }
            labels = new String[3];
            counters = new int[13];
            // A non-negative entryStep opens that step directly, -2 keeps the step that the menu's
            // step 15 chose, and any other negative value opens step 0.
            if (entryStep >= 0) {
                nextStep = entryStep;
            } else if (entryStep != -2) {
                nextStep = 0;
            }
            readCalendar();
            resetState();
            setMessage("", "");
            setBounds(96, 117);
            setPosition(20, 149);
            setTarget(20, 118);
            pushStep(0, 0);
            startSequence();
            setMessageVisible(true);
        }
        if (phase == 1) {
            readSoftKey();
            easeTowardTargets();
            // currentStep is captured before the switch, so paint shows the screen of the step that
            // ran this frame. Setup steps 0, 2 and 4 share their draw case with the input step
            // that follows them.
            currentStep = nextStep;
            // Even steps load labels and values, and odd steps handle input. With a negative
            // entryStep, confirming runs 1 to 2, 3 to 4, and step 5 leaves. With entryStep at
            // zero or above, confirming step 1 or 3 calls leaveState at once.
            switch (currentStep) {
                case 0:
                    if (readByte(479) == 1) {
                        setMessage("", readString(textBank, 266));
                    } else {
                        setMessage("", readString(textBank, 514));
                    }
                    setPosition(20, 118);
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
                    setSoftKeys(-5, -5);
                    counters[12] = 0;
                    labels[0] = readString(textBank, 264);
                    labels[1] = readString(textBank, 170);
                    labels[2] = readString(textBank, 267);
                    nextStep = 1;
                    break;
                case 1: {
                    // counters[12] equal to 1 confirms the same way as the left softkey. Step 0
                    // clears it.
                    if (inputBuffer.length() > 0 && (softKeyPressed == 2 || counters[12] == 1)) {
                        writeString(7, inputBuffer.toString());
                        if (entryStep >= 0) {
                            nextScene = 2;
                            leaveState();
                        } else {
                            nextStep = 2;
                        }
                    } else if (softKeyPressed == 1 && entryStep >= 0) {
                        nextScene = 2;
                        leaveState();
                    }
                    int length = inputBuffer.length();
                    int lastLength = lastInput == null ? 0 : lastInput.length();
                    // Softkeys are reset only when the text becomes empty, stops being empty, or
                    // on the first frame (lastInput null). Empty text hides the left softkey
                    // (-5), matching the length check that blocks confirming.
                    if (length != lastLength || lastInput == null) {
                        boolean changed = false;
                        int rightKey = entryStep >= 0 ? -2 : -5;
                        int leftKey = -3;
                        if (length == 0 && (lastLength > 0 || lastInput == null)) {
                            leftKey = -5;
                            changed = true;
                        } else if (length >= 0 && lastLength == 0) {
                            changed = true;
                        }
                        if (changed) {
                            setSoftKeys(rightKey, leftKey);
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
                    setMessage("", readString(textBank, 275));
                    setSoftKeys(-2, -3);
                    labels[0] = readString(textBank, 270);
                    labels[1] = readString(textBank, 271);
                    counters[0] = readByte(13) == 2 ? 0 : readByte(13);
                    nextStep = 3;
                    break;
                case 3:
                    if (softKeyPressed == 2 || (pressedKeys & 262176) != 0) {
                        writeByte(13, counters[0]);
                        if (entryStep >= 0) {
                            nextScene = 2;
                            leaveState();
                        } else {
                            nextStep = 4;
                        }
                    } else if (softKeyPressed == 1) {
                        if (entryStep > 0) {
                            nextScene = 2;
                            leaveState();
                        } else {
                            nextStep = 0;
                        }
                    }
                    if ((pressedKeys & 16388) != 0 || (pressedKeys & 32784) != 0 || (pressedKeys & 131328) != 0 || (pressedKeys & 65600) != 0) {
                        counters[0] = (counters[0] + 1) & 1;
                        break;
                    }
                    break;
                case 4: {
                    setMessage("", readString(textBank, 273));
                    setSoftKeys(-2, -3);
                    labels[0] = readString(textBank, 273);
                    short year = readShort(14);
                    if (year == 1900) {
                        year = 1980;
                    }
                    // Digits: 3-4 and 5-6 are the two-digit fields, 7-10 the year
                    counters[7] = year / 1000;
                    counters[8] = (year / 100) % 10;
                    counters[9] = (year / 10) % 10;
                    counters[10] = year % 10;
                    byte month = readByte(16);
                    counters[3] = month / 10;
                    counters[4] = month % 10;
                    byte day = readByte(17);
                    counters[5] = day / 10;
                    counters[6] = day % 10;
                    counters[11] = 0;
                    nextStep = 5;
                    break;
                }
                case 5:
                    // Besides the left softkey, key bit 262144 confirms only when the cursor is
                    // on the last box (7). Elsewhere the same bit advances the cursor below.
                    if (softKeyPressed == 2 || (counters[11] == 7 && (pressedKeys & 262144) != 0)) {
                        int year = (counters[7] * 1000) + (counters[8] * 100) + (counters[9] * 10) + counters[10];
                        int month = (counters[3] * 10) + counters[4];
                        int day = (counters[5] * 10) + counters[6];
                        writeShort(14, year);
                        writeByte(16, month);
                        writeByte(17, day);
                        if (entryStep >= 0) {
                            nextScene = 2;
                        }
                        // Confirming here always leaves the screen. nextScene is set only
                        // when the screen was opened through entryStep.
                        leaveState();
                    } else if (softKeyPressed == 1) {
                        if (entryStep > 0) {
                            nextScene = 2;
                            leaveState();
                        } else {
                            nextStep = 2;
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
                            counters[digit + 3] = (counters[digit + 3] + delta + 10) % 10;
                            normalizeDate(digit);
                            break;
                        } else if ((pressedKeys & 32768) != 0) {
                            counters[11] = counters[11] - 1;
                            if (counters[11] < 0) {
                                counters[11] = 0;
                                break;
                            }
                        } else if ((pressedKeys & 65536) == 0 && (pressedKeys & 262144) == 0) {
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
            switch (currentStep) {
                case 0:
                case 1: {
                    widgets[1].setPalette(0);
                    widgets[1].drawString(graphics, labels[0], 64, 4, Graphics.TOP | Graphics.HCENTER);
                    graphics.setClip(35, 19, 58, 11);
                    graphics.clipRect(35, 19, 58, 11);
                    graphics.setColor(3165023);
                    graphics.drawRect(35, 19, 57, 10);
                    graphics.setColor(10470638);
                    graphics.fillRect(36, 20, 56, 9);
                    // Alternate between the two texts every other frame
                    String shown = letterTimer % 2 == 0 ? inputDisplayAlt : inputDisplay;
                    // The width of inputDisplayAlt positions both texts, so the alternate text is drawn
                    // from the same left edge.
                    widgets[1].measureText(inputDisplayAlt);
                    widgets[1].drawString(graphics, shown, 64 - (Sprite.textWidth / 2), 21, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, 128, 128);
                    graphics.clipRect(0, 0, 128, 128);
                    widgets[1].drawTextBox(graphics, readString(textBank, 265), 64, 64, 115, 128, 0, true, Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                case 2:
                case 3:
                    widgets[1].setPalette(0);
                    widgets[1].drawString(graphics, labels[0], 60, 41, Graphics.BOTTOM | Graphics.RIGHT);
                    widgets[1].drawString(graphics, labels[1], 60, 50, Graphics.TOP | Graphics.RIGHT);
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
                    widgets[1].drawString(graphics, labels[0], 64, 31, Graphics.HCENTER | Graphics.VCENTER);
                    int x = 9;
                    int column = 0;
                    int digit = 0;
                    // Ten columns: 2 and 5 draw a dot separator and the other eight draw digit
                    // boxes, 11 pixels apart from x = 9. digit counts only boxes, so it lines up
                    // with the cursor in counters[11].
                    while (column < 10) {
                        if (column == 2 || column == 5) {
                            widgets[1].drawString(graphics, ".", x, 55, Graphics.TOP | Graphics.HCENTER);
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
                                widgets[1].drawNumber(graphics, counters[digit + 3 + 2], x, 55, Graphics.TOP | Graphics.HCENTER);
                            } else if (column <= 4) {
                                widgets[1].drawNumber(graphics, counters[(digit + 3) - 2], x, 55, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                widgets[1].drawNumber(graphics, counters[digit + 3], x, 55, Graphics.TOP | Graphics.HCENTER);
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
            drawMessageBox(graphics, world, 36);
            drawSoftKeys();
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
    public static final void updateMessageDialog(int phase) {
        if (phase == 0) {
            dialogResult = 0;
            dialogTimer = 0;
        }
        if (phase == 1) {
            if (dialogTextId == 237) {
                // This message closes by itself after 1500 ms
                setSoftKeys(-5, -5);
                // frameDelta accumulates each frame. Past 1500 the result is 2, the same as a
                // left-softkey confirm.
                dialogTimer = (int) (dialogTimer + frameDelta);
                if (dialogTimer > 1500) {
                    dialogResult = 2;
                    closeState();
                }
            } else {
                setSoftKeys(-2, -3);
                readSoftKey();
                if (softKeyPressed != 0) {
                    if (softKeyPressed == 2 && leftSoftKey != -5) {
                        dialogResult = 2;
                        closeState();
                    } else if (softKeyPressed == 1 && rightSoftKey != -5) {
                        dialogResult = 1;
                        closeState();
                    }
                }
            }
        }
        if (phase == 2) {
            // stateHead is advanced by one only for the runState(2) draw, with 31 wrapping to
            // 0. It is then restored, so the shared counter does not move.
            int savedFrame = stateHead;
            stateHead = (stateHead + 1) % 32;
            runState(2);
            stateHead = savedFrame;
            drawWorldPanel(0, 20, 128, 91);
            widgets[1].setPalette(0);
            widgets[1].drawTextBox(graphics, readString(textBank, dialogTextId), 64, 64, 94, 79, 0, true);
            drawSoftKeys();
        }
    }

    // Phases: 0 = init, 1 = update, 2 = paint.
    public static final void updateMoreGames(int phase) {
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
            Loader.start(readString(textBank, 175), loaderIndex);
        }
        if (phase == 1) {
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
                    GloftMBRC.instance.platformRequest(Loader.url);
                } catch (Exception e) {
                }
                Loader.url = null;
            }
            // leaveState runs after the URL handling, so a URL produced on the final update
            // is still requested.
            if (done) {
                leaveState();
            }
        }
        if (phase == 2) {
            Loader.paint(graphics);
        }
    }

    static final void drawLabel(String str, int x, int y, int anchor) {
        widgets[1].setPalette(0);
        widgets[1].drawString(graphics, str, x, y, anchor);
    }
}
