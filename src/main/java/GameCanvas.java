import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] menuItems;
    private static int[] colBuffer;
    private static int[] boardIndex;
    private static int[] mainMenuItems;
    private static int[] optionsMenuItems;
    private static int[] pageTitleIds;
    private static int[][] menuLayouts;
    private static byte[] buffer2;
    private static int[] prizeValues;
    private static int[] bonusValues;
    private static int[] labelIds;
    private static int slotCount = 3;
    private static int[][] stageTable;
    private static int keyCount = 4;
    private static int[][] flagSets;
    private static int[][] statRows;
    private static int[] slotY;
    private static boolean debugOverlay = false;
    private static int[] pauseMenuItems;
    private static int[] gameOverMenuItems;
    private static boolean exitRequested = false;
    static Graphics graphics = null;
    private static long frameStartTime;
    static byte[] keyStates;
    private static byte[] frameData;
    private static byte[] gameData;
    private static boolean keyPressed;
    private static boolean needsRedraw;
    private static boolean paused = false;
    private static long animTick3;
    private static boolean running = false;
    static int frameCount = 0;
    private static int pendingStep = 0;
    private static long lastTime = 0L;
    private static long elapsedTotal = 0L;
    static int currentState;
    private static int previousState;
    private static int stateParam;
    private static int lastKey;
    static byte keyState;
    private static boolean stateChanged;
    private static boolean gameOver;
    private static String playerName;
    private static boolean hasName = false;
    static int frameDelta;
    private static Graphics bufferGraphics;
    private static Image logo;
    private static Graphics offscreenGraphics = null;
    private static int splashTimer;
    private static long elapsedMs;
    private static Image backImage;
    private static Image frontImage;
    private static String infoText;
    private static boolean infoVisible;
    private static int infoX;
    private static int infoY;
    private static int[] softKeyLabels;
    private static int softKeyMode;
    private static boolean softKeysShown;
    private static boolean[] optionFlags;
    private static int[] optionValues;
    private static int optionCount;
    private static int optionIndex;
    private static byte[] saveData;
    static int selectedTrack;
    private static int[] bestLapTimes = new int[3];
    static int selectedCar;
    private static int carColor;
    private static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int[] settings;
    private static String promptText;
    private static int promptX;
    private static int promptY;
    private static int promptWidth;
    private static boolean promptShown;
    private static int[] trackSegmentX;
    private static int[] trackSegmentY;
    private static byte[] trackData;
    private static int[][] segmentPoints;
    private static int[][] segmentColors;
    private static byte[][][] sceneryLayouts;
    private static short[] sceneryIds;
    private static int[][] sceneryPositions;
    private static int[] roadLeft;
    private static int[] roadRight;
    private static byte[][] spriteFrames;
    private static byte[] spriteFlags;
    private static byte[][] spriteModules;
    private static int[][] moduleX;
    private static int[][] moduleY;
    private static short[][] moduleSizes;
    private static int[] palette;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    private static byte[] fontData;
    private static byte fontHeight;
    private static int fontSpacing;
    private static int textWidth;
    private static int textHeight;
    private static byte[][][] animFrames;
    private static int[][][] animOffsets;
    private static int animCount;
    private static int[] animTimers;
    private static int menuIndex = 0;
    private static int menuSelection = -1;
    private static boolean menuLocked;
    static int cameraScale;
    private static boolean needsIntro = true;
    private static int jumpState;
    private static int trackIndex;
    private static int flashTimer;
    private static int lateralOffset;
    private static byte flagA = 0;
    private static int heightOffset;
    private static int[] introFrames;
    private static byte[] introData;
    private static byte introStep;
    private static byte introPhase;
    private static byte introFlags;
    private static int introTimer;
    private static byte[] raceFlags;
    private static short[] raceTimes;
    static int cueX;
    static int cueY;
    private static int raceTimer;
    static int lapCount;
    static int currentLap;
    private static int countdown;
    private static int countdownStep;
    private static long raceStartTime;
    static int raceTime;
    private static int bestLapTime;
    private static int lastLapTime;
    private static boolean newRecord;
    private static int position;
    static Actor[] actors;
    private static Actor[] visibleActors;
    private static byte[][] imageData;
    private static Image[][] images;
    private static int imageCount;
    private static int imageIndex;
    private static Image titleImage;
    private static Graphics titleGraphics;
    private static int titleTimer;
    static int viewDistance;
    static Actor[] drawList;
    private static Actor focusActor;
    private static byte weatherType;
    private static int drawListSize;
    private static boolean sortNeeded;
    private static short[][] shapeVerticesX;
    private static short[][] shapeVerticesY;
    private static String statusText;
    static int horizonY;
    private static int skyOffset;
    static int screenCenterX;
    static int screenCenterY;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewWidth;
    private static int viewHeight;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    private static int[] skyColors;
    private static Image skyImage;
    private static int speedoX;
    private static int speedoY;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int bestScore;
    private static int baseY;
    private static int hudTop;
    private static int enemyCount;
    private static int cameraZ;
    private static int farFogColor;
    private static int paletteE;
    private static int keyCount2;
    static int cameraHeight;
    static int cameraDistance;
    private static int doorCount;
    static byte gameMode;
    static int trackLength;
    static int trackWidth;
    private static int segmentIndex;
    static int playerX;
    static int playerY;
    static int[] curvature;
    static int[] cosTable;
    static byte[] segmentFlags;
    static int healthValue;
    private static int actorTotal;
    private static byte[] actorKinds;
    private static short[][][] actorShapes;
    static short[][] actorPoints;
    private static int shapeCount;
    private static int[] backgroundCache;
    private static int[][] cellMap;
    private static byte[] flagData;
    static short[][] edgeA;
    static short[][] collisionMap;
    static int[] nodeX;
    static int[] nodeY;
    private static int tileCount;
    static byte[] spriteTypes;
    static short[] spriteXOffsets;
    private static byte[] extraIndex;
    private static short[] extraWeightA;
    private static short[] extraWeightB;
    static short[] spriteYOffsets;
    static byte[] spriteLayers;
    static int[] projX;
    static int[] projY;
    static int[] projScale;
    static int[] projWidth;
    static int[] projHeight;
    static int[] projDepth;
    static int[] projLeft;
    static int[] projRight;
    private static int[] pieceA;
    private static int[] clipTops;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bucketSizes;
    private static Car[][] bucketsA;
    private static short[] bucketCounts;
    private static Car[][] bucketsB;
    private static int horizonLimit;
    private static int[] colOffset;
    private static int[] colScale;
    private static int[] colLimit;
    private static int fillTint;
    private static int bgLayer;
    private static int effectIndex;
    private static int fillColor;
    private static int fogLevel;
    private static int[] entryColors;
    private static short[] entryX;
    private static short[] entryY;
    private static int entryCount;
    private static int entryIndex;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] hitZ;
    private static int hitCount;
    private static int collisionTimer;
    static Car playerCar;
    static Car backgroundCar;
    static int raceSlot;
    static Car bossSprite;
    static Car[] cars;
    static int carCount;
    private static int musicTrack;
    static boolean musicOn;
    private static int stepCounter;
    static int laneOffset;
    static int laneTarget;
    private static int bulletTimer;
    private static boolean boostActive;
    static int boostLevel;
    private static int bulletIndex;
    private static Image[] menuImages;
    private static int loadStep;
    private static boolean initialized;
    private static boolean loaded;
    private static boolean resourcesReady;
    private static boolean fontsLoaded;
    private static int charIndex;
    private static int[] fontCharCodes;
    private static char[] charBuffer;
    static final int[] levelScoreThresholds;
    private static int crashTimer;
    private static int scoreIndex;
    private static boolean[] unlocked;
    private static boolean firstRun;
    private static int entryCursor;
    private static int entryLength;
    private static int entryRow;
    private static int entryColumn;
    private static int lastKeyPressed;
    private static int keyRepeatCount;
    private static int keyTapCount;
    private static int keyTapIndex;
    private static int[][] colorLevels;
    private static int barWidth;
    private static int barColor;
    private static int barHeight;
    private static int barX;
    private static byte[][][] difficultyLimits;
    private static byte[] sectionLengths;
    private static long lastKeyTime;
    private static long lastTickTime;
    private static int[][] rankColors;

    static {
        char[][] keypadChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        initialized = false;
        loaded = false;
        resourcesReady = false;
        fontsLoaded = false;
        // Each entry is a character code in the order of the font's glyphs, so a code's position
        // here is its glyph index. Codes above 255 are outside Latin-1, so lookups must compare
        // full int values, not bytes.
        fontCharCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        charBuffer = new char[12];

        // The 16 thresholds rise steadily from 5 to 50000, so a search that stops at the first
        // threshold above a score gives the number of thresholds already passed.
        levelScoreThresholds = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // PNG signature and chunk data
        byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        byte[] ihdrType = {73, 72, 68, 82};
        byte[] plteType = {80, 76, 84, 69};
        byte[] trnsType = {116, 82, 78, 83};
        byte[] idatType = {73, 68, 65, 84};
        byte[] iendType = {73, 69, 78, 68};
        byte[] rgbaHeaderTail = {8, 6, 0, 0, 0};
        byte[] indexedHeaderTail = {8, 3, 0, 0, 0};
        byte[] transparentTrnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
        byte[] opaqueTrnsChunk = {0, 0, 0, 1, 116, 82, 78, 83, -1, 64, -26, -40, 102};
        byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        unlocked = null;
        byte[] digitKeyPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        firstRun = true;
        keyTapCount = 0;
        keyTapIndex = 0;
        // Colors are packed 0xRRGGBB ints. For example, 16316664 is 0xF8F8F8 and 51200 is
        // 0x00C800. Each of the three rows holds seven entries.
        colorLevels = new int[][]{{16316664, 16316664, 15790320, 15790320, 10531000, 10531000, 11053232},
                {16304128, 16304128, 16304128, 16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 51200, 51200, 57360, 57360, 57360}};
        // 6610664 is 0x64DEE8 in the same packed RGB form.
        barColor = 6610664;
        // Six groups of three pairs. Within each group the values shrink from the first pair to
        // the third, for example 30, 20, 10. The two values of a pair are always equal.
        difficultyLimits = new byte[][][]{{{30, 30}, {20, 20}, {10, 10}}, {{80, 80}, {60, 60}, {40, 40}},
                {{50, 50}, {30, 30}, {20, 20}}, {{60, 60}, {40, 40}, {20, 20}}, {{40, 40}, {30, 30}, {20, 20}},
                {{100, 100}, {80, 80}, {60, 60}}};
        // Twenty section lengths between 10 and 60. All of them fit in a signed byte, whose limit
        // is 127.
        sectionLengths = new byte[]{10, 30, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        // Each row is {count, RGB color, 0}. 16777215 is white (0xFFFFFF), 65535 is 0x00FFFF and
        // 16776960 is 0xFFFF00. The counts rise 1, 5, 8.
        rankColors = new int[][]{{1, 16777215, 0}, {5, 65535, 0}, {8, 16776960, 0}};
    }

    GameCanvas() {
        // Full-screen mode is set here and again when run starts, so the canvas size is full
        // screen before the first frame.
        setFullScreenMode(true);
        // keyStates and frameData both hold 15 entries. Any key or action index used with them
        // must stay below 15.
        keyStates = new byte[15];
        frameData = new byte[15];
        setPendingState(1);
        // previousState, stateParam and lastKey start at -1, which means "none yet". Together with
        // stateChanged being true, this makes the first frame treat the pending state 1 as a fresh
        // entry.
        previousState = -1;
        stateParam = -1;
        lastKey = -1;
        stateChanged = true;
    }

    public final void hideNotify() {
        // The system may send hideNotify more than once. Once paused, later calls return at once,
        // so the timer and sound are stopped only one time.
        if (paused) return;
        if (!paused) {
            stopTimer();
            paused = true;
            stateChanged = true;
            // Key and action states are cleared so that no key held while the canvas was hidden
            // stays pressed after it returns.
            clearActionStates();
            try {
                SoundManager.stopAll();
                return;

            } catch (Exception exception) {
                // A failure while stopping sound is ignored so that hiding always completes.
                // paused is already true at this point.
                return;
            }
        }
    }

    public final void showNotify() {
        stateChanged = true;
        gameOver = true;
        clearActionStates();
        // lastTime restarts at the moment the canvas is shown again, so any delta taken against it
        // starts from this point.
        GameCanvas.lastTime = System.currentTimeMillis();
        if (paused) {
            paused = false;
            // State 35 is not resumed directly. After a real pause it is sent to state 28 and
            // exitRequested is set. This branch runs only if hideNotify set paused first.
            if (currentState == 35) {
                setPendingState(28);
                exitRequested = true;
            }
        }
    }

    static void stopGame() {
        // Any negative value ends the run loop after the current frame's wait finishes. Nothing
        // else has to be called to stop.
        currentState = -1;
    }

    public final void run() {
        try {
            setFullScreenMode(true);
            running = true;
            // The loop keeps going only while currentState is zero or above. stopGame, or an
            // exception in the loop, sets it to -1, and the thread then falls through to
            // destroyApp.
            while (currentState >= 0) {
                frameStartTime = System.currentTimeMillis();
                // While paused the loop still ticks at the frame rate but never asks for a
                // repaint, so nothing is drawn until showNotify clears the flag.
                if (!paused) {
                    repaint();
                }
                // Each frame lasts at least 83 ms
                while (System.currentTimeMillis() - frameStartTime < 83L) {
                    Thread.yield();
                }
                while (System.currentTimeMillis() - frameStartTime < 83L) {
                    Thread.yield();
                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
            // Setting -1 here keeps the state the same as after a normal stop, so the shutdown
            // path below runs either way.
            currentState = -1;
        }
        // The application is destroyed from this thread once the loop ends, whether it stopped
        // normally or through an exception.
        GloftNSR2.instance.destroyApp(true);
    }

}
