/*
 * A single canvas runs the whole game as a frame-driven state machine. run asks for a repaint
 * roughly every 83 ms, and paint dispatches on currentState to draw and advance the menus, the
 * staged loaders, the countdown, the race and the result screens. All data lives in static fields
 * shared by every method, so each state reads what earlier states left behind. Input reaches
 * keyCounters through keyPressed and keyReleased, and paint copies it into keyStates at the end of
 * each frame for the next frame to read. States change through setPendingState, menus nest through
 * enterMenuItem and popMenu over the menuLayouts rows, and syncRecords saves progress.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every field and most methods are static. The one instance serves only as the canvas that
 * receives the paint, key and visibility callbacks, so any method here may read or change the
 * state of any other.
 */
public final class GameCanvas extends GameCore {


	/**
	 * String ids of the main menu entries. State 16 draws them bottom-up. State 1 builds six
	 * entries when Extras is enabled and five otherwise, and the selected index is the item passed
	 * to enterMenuItem through menuLayouts row 0.
	 */
	private static int[] menuItems;
	private static int[] shortMenuItems;
	private static int[] optionsMenuItems;
	private static int[] pauseMenuItems;
	private static int[] pauseOptionsItems;
	/**
	 * One string id per help page. State 20 shows the page at menuSelection[menuDepth] and uses
	 * the array length to stop paging at either end.
	 */
	private static int[] pageTitleIds;
	/**
	 * Each row is one menu level. Entry 0 is the state that shows it, and entries 1 and 2 are the
	 * soft-key label ids that drawMenuOptions passes to drawMenuOption. Entries from 3 on map item
	 * indexes to other rows for enterMenuItem, where -1 means go back one level.
	 */
	private static int[][] menuLayouts;
	/**
	 * Career level thresholds in units of 10000 points of totalScore. careerLevel is the highest
	 * index whose following threshold totalScore exceeds, and upgrade levels are offered against
	 * it.
	 */
	private static byte[] rankThresholds;
	/**
	 * Prize amounts that the results screen shows for places 0, 1 and 2.
	 */
	private static int[] prizeValues;
	/**
	 * Stakes for race type 5. State 35 offers them, and the chosen index is stored in
	 * selectionInfo[3].
	 */
	private static int[] betValues;
	private static int[] labelIds;
	/**
	 * Number of regions. It sizes stageTable, seenEvents and the six-slot-per-region tables
	 * bestResults and medals, and the fixed offsets in syncRecords rely on it being 3.
	 */
	private static int regionCount = 3;
	/**
	 * One row per region. Entry 0 is the entry of resource "/2" that holds its events and tracks,
	 * and entry 1 is the title string id that drawHeader shows on region select.
	 */
	private static int[][] stageTable;
	private static int carCount = 4;
	/**
	 * One row per car. Entry 0 is the record of resource "/12" read for its stats and physics,
	 * entry 1 is its name string id, and entry 2 is the frame of menuSprites[3] drawn beside it in
	 * the garage screens.
	 */
	private static int[][] carInfo;
	/**
	 * Rows of the results screen, revealed one by one. Entry 0 is the label string id and entry 2
	 * is the index into resultValues whose number is printed to the right.
	 */
	private static int[][] statRows;
	/**
	 * Key slots that must be pressed one after another on the main menu to toggle cheatsEnabled.
	 */
	private static int[] cheatKeys;
	private static boolean debugOverlay = false;
	private static int[] garageMenuItems;
	private static int[] altGarageMenuItems;
	/**
	 * showNotify sets this when the game comes back while the stake screen was open. State 28
	 * clears it and reopens state 35.
	 */
	private static boolean goToBetScreen = false;
	static Graphics graphics = null;
	private static long savedTime;
	/**
	 * Snapshot of keyCounters taken at the end of each paint and read by the next frame. Every
	 * check here treats a negative value as a key event; the loop at the end of paint shows when a
	 * slot turns negative.
	 */
	static byte[] keyStates;
	/**
	 * Live counters that keyPressed and keyReleased change between frames; paint copies and
	 * advances them once per frame.
	 */
	private static byte[] keyCounters;
	private static byte[] extrasKeyMap;
	private static boolean justEntered;
	private static boolean enterPending;
	/**
	 * True while the canvas is hidden. run stops asking for repaints and paint returns at once, so
	 * no state runs until showNotify clears it.
	 */
	private static boolean paused = false;
	private static long frameStartTime;
	private static boolean running = false;
	/**
	 * Frames painted outside states 42 and 46, so animations driven by frameCount hold still on
	 * the pause menu and the in-race help.
	 */
	static int frameCount = 0;
	private static int deltaMs = 0;
	private static long lastTime = 0L;
	private static long elapsedTotal = 0L;
	/**
	 * The state that paint runs each frame. Any negative value ends the run loop and with it the
	 * application.
	 */
	static int currentState;
	private static int previousState;
	/**
	 * Where states 12, 13, 36 and 51 go when they finish. It is set through setStateWithParam, or
	 * directly by the results screen.
	 */
	private static int nextState;
	/**
	 * The race state to return to when state 41 leaves the pause menu.
	 */
	private static int resumeState;
	/**
	 * Step counter within a state. setPendingState clears it, and loaders use it as the step
	 * number.
	 */
	private static byte subState;
	/**
	 * Set on entering a state or on regaining visibility. Screens redraw everything while it is
	 * set and clear it themselves.
	 */
	private static boolean stateChanged;
	/**
	 * showNotify sets it. For one frame it makes race states open the pause menu, and paint clears
	 * it at the end of the frame.
	 */
	private static boolean interrupted;
	private static String ownerName;
	private static boolean ownerNameSet = false;
	/**
	 * Frame time in the unit that every timer here counts, four per millisecond. An 83 ms frame
	 * gives 332, and a timer of 16000 lasts four seconds.
	 */
	static int tick;
	private static Graphics backGraphics;
	private static Image backImage;
	private static int language;
	private static long splashStart;
	private static Image logo;
	private static Image savedImage;
	private static String languageName;
	private static boolean showExtrasIcon;
	private static int extrasIconX;
	private static int extrasIconY;
	/**
	 * Cursor position for each menu depth. Nested dialogs use the depth above the current one.
	 */
	private static int[] menuSelection;
	private static int scrollSpeed;
	private static boolean canConfirm;
	private static boolean[] menuDirty;
	/**
	 * Stack of menuLayouts rows, one per depth, so popMenu can return to the row it left.
	 */
	private static int[] menuOffsets;
	private static int menuDepth;
	/**
	 * The player's current choice. Index 0 is the car, 1 the region, 2 the event within it and 3
	 * the stake index for race type 5.
	 */
	private static byte[] selectionInfo;
	/**
	 * The event's race type, from events[..][..][0]. Win rules, rewards, HUD layout and opponent
	 * counts all switch on its values 0 to 5.
	 */
	static int raceMode;
	/**
	 * Three goals copied from the event in state 13. Modes 2 and 3 compare them with millisecond
	 * values and use them to set position.
	 */
	private static int[] targets = new int[3];
	static int stageTime;
	private static int waitTimer;
	private static boolean raceWon;
	static boolean raceFinished;
	/**
	 * Per-race tallies. applyEffect adds to the slots its callers name, statRows chooses which are
	 * printed, and slots 15, 17, 18, 19, 20 and 21 carry the prize won, the unlock counts, part of
	 * the mode 2 score and the mode 3 time.
	 */
	static int[] resultValues;
	private static String creditsLine;
	private static int creditsPos;
	private static int creditsId;
	private static int creditsScroll;
	private static boolean quickRace;
	private static int[] upgradeTitles;
	private static int[] upgradeDescs;
	private static byte[] upgradeCounts;
	private static int[][] upgradeNames;
	private static int[][] upgradeLevels;
	private static byte[][][] upgradeStats;
	private static short[] trackSettings;
	private static int[][] upgradePrices;
	private static int[] fittedModifiers;
	private static int[] previewModifiers;
	private static byte[][] carSetup;
	private static byte[] previewSetup;
	private static byte[][] ownedUpgrades;
	private static int[][] availableUpgrades;
	private static int[][] carColors;
	private static short[][] carStats;
	private static int[] carPrices;
	private static byte[] listItems;
	private static byte[] newFlags;
	private static byte[] lockedFlags;
	private static byte listCount;
	private static int scrollX;
	private static int arrowX;
	private static int arrowY;
	private static byte[][][] eventExtras;
	/**
	 * Per region, per event, ten values: 0 the race type, 2 the rank needed to enter, 5 the track
	 * variant, 6 to 8 the goals and 9 the stage time after conversion.
	 */
	private static int[][][] events;
	private static int messageTimer;
	private static int[] carSpriteIds;
	private static boolean metricUnits;
	static int soundOption;
	private static boolean playTitleMusic = true;
	/**
	 * Career points. The code caps them at 9999999 when a prize is added and floors them at 0 when
	 * a stake is lost, and careerLevel is derived from them.
	 */
	private static int totalScore;
	/**
	 * Spendable money, kept in the same range as totalScore and lowered by car and upgrade
	 * purchases.
	 */
	private static int money;
	/**
	 * Points already paid toward rankSteps[rank], the cost of reaching the next rank.
	 */
	private static int rankProgress;
	/**
	 * Rank points won but not yet added to rankProgress. The results screen moves them over one
	 * per frame.
	 */
	private static int pendingRankPoints;
	/**
	 * Current rank, from 0 up to rankSteps.length. Each event and region needs a minimum rank.
	 */
	private static byte rank = 0;
	/**
	 * Index into rankThresholds derived from totalScore. Upgrade levels that require it or less
	 * are offered.
	 */
	private static int careerLevel;
	/**
	 * Best result per slot region * 6 + event index: a higher mode 2 score, a lower mode 3 time,
	 * or a higher prize for the other types.
	 */
	private static int[] bestResults;
	/**
	 * Best medal per slot region * 6 + race type. 0 means none, and 1 to 3 are places, with 1 the
	 * best.
	 */
	private static byte[] medals;
	/**
	 * One bit per car that may be bought or driven. A reset leaves only car 0 set.
	 */
	private static byte unlockedCars;
	/**
	 * One bit per car the player owns. The garage marks new cars while it differs from
	 * unlockedCars.
	 */
	private static byte boughtCars;
	private static byte unlockedEventCount;
	/**
	 * One bit per car already shown in the car list; the others get a new marker on their first
	 * visit.
	 */
	private static int seenCars;
	/**
	 * One bit per event of each region already shown on the event list.
	 */
	private static byte[] seenEvents;
	/**
	 * One bit per upgrade level of each category already shown, so new levels get a marker once.
	 */
	private static short[] seenUpgrades;
	/**
	 * Money earned during the race. The HUD shows it, and a win adds it to money and totalScore.
	 */
	static int prize;
	/**
	 * Fill of the bar that paintBars draws, out of nitroCapacity.
	 */
	static int nitroLevel;
	static int nitroCapacity;
	private static int warningTimer;
	private static int messageId;
	private static long finishTimer;
	/**
	 * Bits that race events and paintScreen set to ask for HUD parts to be redrawn. paintScreen
	 * clears each bit once it has drawn the matching part.
	 */
	static int soundEvents;
	static int throttleAtStart;
	static Sprite[] gameSprites;
	private static Sprite[] menuSprites;
	private static int bannerTimer;
	private static int bannerTextId;
	private static Graphics bannerGraphics;
	private static int bannerStep;
	/**
	 * Ticks of black screen left in state 51 before the player is put back on the road.
	 */
	static int respawnTimer;
	static Sprite[] fonts;
	/**
	 * Mode 1 count raised by handleAction. Reaching 6, 8 or 10 gives third, second or first place.
	 */
	private static byte combo;
	/**
	 * Ticks of slow motion left. Case 47 divides tick by 3 while it runs.
	 */
	private static int slowMotionTimer;
	private static boolean slowMotion;
	/**
	 * Maps a character code to a glyph index, built in state 2 from fontCharCodes.
	 */
	private static short[][] fontCharMaps;
	private static short[][] fontMetrics;
	private static String eventText;
	private static int cameraElevation;
	/**
	 * Extra distance between the camera and the player. It pushes the camera back and decays every
	 * race frame.
	 */
	static int screenShake;
	private static int respawnX;
	/**
	 * Ticks left of the camera easing toward the current gear's elevation, scale and angle, at
	 * most 6000.
	 */
	static int cameraBlend;
	private static Image skyBackdrop;
	private static int cameraAngle;
	/**
	 * Camera elevation, scale and angle per gear, set by loader step 3 and read while cameraBlend
	 * runs.
	 */
	private static int[] cameraElevations;
	private static int[] cameraScales;
	private static int[] cameraAngles;
	static Car playerCar;
	static Car rivalCar;
	/**
	 * Race place counting from 0. In modes 2 and 3 it is derived from the goals instead of the
	 * other cars.
	 */
	static int position;
	private static int countdownTime;
	static boolean showStartMessage;
	private static int preRaceTime;
	static int extraTime;
	static int lapCount;
	private static int cheatProgress;
	private static boolean cheatsEnabled;
	static int modeScore;
	private static int selectedColor;
	private static Image[] regionImages;
	private static int creditsPause;
	private static boolean rivalPlaced;
	/**
	 * restoreColor, colorSaved and savedColor keep the colour the car had when the car list
	 * opened, so the garage can write it back when that list is left with the back key.
	 */
	private static boolean restoreColor;
	private static boolean colorSaved;
	private static int savedColor;
	/**
	 * Glyph order of the font, filled in the static block and inverted into fontCharMaps in state
	 * 2.
	 */
	private static int[] fontCharCodes;
	/**
	 * Tells the menu loader to rebuild the font and strings. It starts true and the last loading
	 * step clears it.
	 */
	private static boolean languageChanged;
	private static int raceEventFlags;
	private static int contextHelpId;
	private static int boxY;
	private static int boxHeight;
	/**
	 * Per race type, rows of {rank points, prize in thousands}.
	 */
	private static byte[][][] rewards;
	/**
	 * Rank points needed for each rank step. Its length is the top rank.
	 */
	private static byte[] rankSteps;
	/**
	 * Start time of the race timer, moved forward by each pause so getElapsedTime excludes it.
	 */
	private static long pausedTotal;
	/**
	 * Moment the race timer was frozen, or 0 while it runs.
	 */
	static long pauseStart;
    private static int[] colBuffer;
    private static int[] boardIndex;
    private static int[] mainMenuItems;
    private static byte[] buffer2;
    private static int[] bonusValues;
    private static int[] slotY;
    private static int[] gameOverMenuItems;
    private static byte[] gameData;
    private static boolean keyPressed;
    private static int pendingStep = 0;
    private static Graphics offscreenGraphics = null;
    private static int splashTimer;
    private static long elapsedMs;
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
    private static int[][][] animOffsets;
    private static int animCount;
    private static int[] animTimers;
    private static int blinkTimer = 0;
    private static boolean menuLocked;
    static int cameraScale;
    private static boolean needsIntro = true;
    private static int cameraPitch;
    private static int cameraSegment;
    private static int cameraSegmentOffset;
    private static int lateralOffset;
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
    static int currentLap;
    private static int countdownStep;
    private static long raceStartTime;
    static int raceTime;
    private static int bestLapTime;
    private static int lastLapTime;
    private static boolean newRecord;
    private static byte[][] imageData;
    private static Image[][] images;
    private static int imageCount;
    private static int imageIndex;
    private static Graphics titleGraphics;
    private static int titleTimer;
    static int viewDistance;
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
    private static int skyBaseY;
    private static int skyTop;
    private static int skyScrollDivisor;
    private static int cameraZ;
    private static int farFogColor;
    private static int paletteE;
    private static int keyCount2;
    /**
     * Half the road width in world units. Lanes, walls and the projected road width all derive
     * from it.
     */
    static int roadHalfWidth;
    private static int hudBarColor;
    /**
     * Number of segments in the loaded track. Segment indexes wrap modulo this value.
     */
    static int trackLength;
    static int trackWidth;
    static int playerX;
    static int playerY;
    /**
     * Per-segment turn, pitch and flag bits unpacked by loader step 3. renderRoad and updateCamera
     * sum them to bend the road.
     */
    static int[] curvature;
    static int[] segmentSlopes;
    static byte[] segmentFlags;
    /**
     * Number of grid entries besides the player. Loader step 3 picks it by race type.
     */
    static int rivalCount;
    private static int actorTotal;
    private static byte[] actorKinds;
    private static short[][][] actorShapes;
    static short[][] actorPoints;
    private static int shapeCount;
    private static int[] edgeWidths;
    private static int[][] edgeColors;
    private static byte[] edgeSides;
    /**
     * Per track object, a pair of sprite slot and frame used to build its scaled images, or null
     * when absent.
     */
    static short[][] objectFrames;
    static short[][] objectAnims;
    static int[] objectHeights;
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
    /**
     * Perspective factor of each projected segment end. 0 marks a segment that was not projected.
     */
    private static int[] segmentFocal;
    /**
     * clipTops, clipLeft and clipWidth give the screen band each road segment may fill.
     */
    private static int[] clipTops;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bucketSizes;
    /**
     * For each visible segment, the cars inside it, sorted so farther cars come first; bucketsB
     * keeps only cars of types 0 and 4.
     */
    private static Car[][] bucketsA;
    private static short[] bucketCounts;
    private static Car[][] bucketsB;
    /**
     * Lowest screen row the farther road and sky may still reach, lowered as nearer road is drawn.
     */
    private static int horizonLimit;
    /**
     * Per segment end: colOffset is the road's left edge on screen, rowOffset its row and
     * rowLength its width.
     */
    private static int[] colOffset;
    private static int[] colScale;
    private static int[] colLimit;
    private static int fillTint;
    private static int bgLayer;
    private static int effectIndex;
    private static int fillColor;
    private static int fogLevel;
    private static int[] wallColors;
    private static short[] entryX;
    private static short[] entryY;
    private static int entryCount;
    private static int entryIndex;
    private static int skyFillColor;
    private static int collisionTimer;
    static Car bonusCar;
    static int raceSlot;
    static Car[] cars;
    private static int musicTrack;
    private static int stepCounter;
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
    private static char[] charBuffer;
    /**
     * Prize per effect kind, indexed by the kind argument of applyEffect.
     */
    static final int[] effectPrizes;
    private static int bonusCarTimer;
    private static int scoreIndex;
    /**
     * One flag per game sprite slot that the race loader must read. It is null outside loading.
     */
    private static boolean[] spritesToLoad;
    private static int entryCursor;
    private static int entryLength;
    private static int entryRow;
    private static int entryColumn;
    private static int lastKeyPressed;
    private static int keyRepeatCount;
    private static int keyTapCount;
    private static int keyTapIndex;
    /**
     * Seven line colours per bar style for drawColorBars.
     */
    private static int[][] colorLevels;
    private static int barWidth;
    private static int barColor;
    private static int barHeight;
    private static int barX;
    private static long lastKeyTime;
    private static long lastTickTime;
    /**
     * Per wall style: band count, second band colour and a third value.
     */
    private static int[][] rankColors;
    /**
     * Per scaled-frame slot: animFrames holds the offsets of each step and frameImages the images,
     * built by buildScaledFrames.
     */
    private static byte[][] animFrames;
    private static Image[][] frameImages;

   private static byte[] scratch;
   /**
    * Race meter from 0 to 250. triggerEvent caps it, and paintScreen draws it as a fraction of the
    * meter frame.
    */
   static int meterValue;
   /**
    * The part of the prize that begin() removed, shown during the pre-race pause.
    */
   private static int prizeLost;
   /**
    * Set by triggerEvent 5. While it is set, updateCamera leaves out the sideways sway.
    */
   private static boolean dirty;
   private static int cameraX;
   private static int cameraSway;

    private static byte[] dataBytes;
    private static String messageText;
    private static Image bannerImage;
    private static Sprite currentMenu;
    /**
     * Heading of the camera within its segment, in angle units where 512 is a quarter turn.
     */
    static int cameraBend;
    static int bonusTimer;
    /**
     * Screen row that projected heights are measured from.
     */
    static int viewCenterY;
    /**
     * Track values read by loader step 3. Entry 0 is the backdrop image, and entries 5 and 6 are
     * the narrow and wide width limits for the fog blend.
     */
    private static int[] trackParams;
    private static int skyScrollX;
    private static int accentColor;
    private static int nearFogColor;
    private static int farLimitColor;
    private static int fogStartDepth;
    private static int groundColorEven;
    private static int groundColorOdd;
    static int trackDepth;
    /**
     * Lane layout: laneCount lanes of laneWidth across the road, the first at firstLaneOffset from
     * the centre, and laneMask marking the active ones.
     */
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    private static int activeLanes;
    static int laneMask;
    private static int zoneCount;
    private static int decorCount;
    /**
     * Per decoration: its object type, with spriteXOffsets holding its sideways offset.
     */
    static byte[] decorTypes;
    private static byte[] extraDecorTypes;
    private static short[] extraDecorSegments;
    private static short[] extraDecorOffsets;
    /**
     * One word per segment describing its roadside content: the kind in the top four bits, a
     * mirror bit 11 and an index in the low 11 bits.
     */
    static short[] segmentObjects;
    /**
     * Per-segment type byte. The top bits select roadside edges, bit 5 restarts them, and the low
     * bits choose the edge style.
     */
    static byte[] segmentTypes;
    /**
     * Per visible slot: the track segment drawn there, its camera-relative start position,
     * direction and turn.
     */
    static int[] segmentIndex;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentZ;
    static int[] segmentDx;
    static int[] segmentDy;
    static int[] segmentDz;
    static int[] segmentTurn;
    private static int[] rowOffset;
    private static int[] rowLength;
    private static int wallOffset;
    private static int wallShade;
    private static int wallDarkShade;
    private static int wallLightShade;
    private static int bandCount;
    private static short[] wallWidths;
    private static short[] wallHeights;
    private static int roadSurfaceColor;
    private static int laneStripeColor;
    private static int playerSpriteIndex;
    private static int spriteLoadIndex;
    /**
     * Opponents counted for the HUD position, set per race type in the race setup.
     */
    static int opponentCount;
    private static boolean firstEntry;
    // The race position last drawn on the HUD
    private static int shownPosition;

    /**
     * Keeps the mode 5 rival from being moved back more than once each time it is placed.
     */
    private static boolean opponentReset;
    private static int maxHealthSeen;
    /**
     * Screen shake settings: panDuration is the total length, panDx and panDy the offsets as they
     * stand, panSpeed the strength and panSign the side of the current frame.
     */
    private static int panDuration;
    private static int panDx;
    private static int panDy;
    private static int panSign;
    private static int panSpeed;
    /**
     * colorR and colorG hold the translation that panView last applied to graphics.
     */
    private static int colorR;
    private static int colorG;
    private static boolean enterHeld;

    // Color data
  private static int layerBase;
  private static boolean needRedraw;
  /**
   * -1 until blinkTimer runs out, then counts calls of updateTimer.
   */
  private static int blinkCounter = -1;

	/**
	 * Runs one frame. It measures the time since the last frame, may open the pause menu, runs the
	 * current state, and finally copies the key counters into keyStates. Any throwable from a
	 * state is printed and ends the game by setting currentState to -1.
	 */
	public final void paint(Graphics gfx) {
		if (!running || paused)
			return;
		// elapsedTotal keeps growing in every state, and blinking text reads its low bits.
		frameStartTime = System.currentTimeMillis();
		deltaMs = (int) (frameStartTime - lastTime);
		lastTime = frameStartTime;
		elapsedTotal += deltaMs;
		if (currentState != 42 && currentState != 46)
			frameCount++;
		try {
			graphics = gfx;
			int unusedA = 0;
			int unusedB = 0;
			int unusedC = 0;
			int unusedD = 0;
			tick = deltaMs << 2;
			// States 47 and above are race states. Losing visibility, or slot 13 reading negative,
			// saves the state for state 41 to resume and switches to the pause menu. pauseGame is
			// called only in the key case, since a visibility change already went through
			// hideNotify.
			if (currentState >= 47
					&& (interrupted || keyStates[13] < 0)) {
				resumeState = currentState;
				if (!interrupted)
					pauseGame();
				setPendingState(42);
				// Clearing the keys keeps the same press from also acting on the pause menu next
				// frame.
				clearActionStates();
			}

			switch (currentState) {
			// Shutdown takes three frames: clear the screen and stop sound, save the records, then
			// state -1 ends the run loop.
			case 0:
				if (subState == 0) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 160);
					SoundManager.stopAll();
					subState++;
				} else if (subState == 1) {
					syncRecords(true);
					subState++;
				} else {
					setPendingState(-1);
				}
				break;

			// One-time setup on the first frame. It fills the static tables, allocates the career
			// arrays, resets progress, then loads the splash logo from resource "/3" and moves to
			// state 2.
			case 1: {
				Thread.yield();
				Extras.init(GloftNSR2.instance, GloftNSR2.gameCanvas);
				// With Extras the entry with string id 8 becomes the third main menu item, and
				// menuLayouts row 0 gets a matching longer row below.
				if (Extras.isEnabled()) {
					menuItems = new int[6];
					menuItems[0] = 2;
					menuItems[1] = 3;
					menuItems[2] = 8;
					menuItems[3] = 5;
					menuItems[4] = 7;
					menuItems[5] = 10;
				} else {
					menuItems = new int[5];
					menuItems[0] = 2;
					menuItems[1] = 3;
					menuItems[2] = 5;
					menuItems[3] = 7;
					menuItems[4] = 10;
				}
				shortMenuItems = new int[2];
				shortMenuItems[0] = 11;
				shortMenuItems[1] = 34;
				optionsMenuItems = new int[4];
				optionsMenuItems[0] = 12;
				optionsMenuItems[1] = 13;
				optionsMenuItems[2] = 14;
				optionsMenuItems[3] = 6;
				pauseMenuItems = new int[4];
				pauseMenuItems[0] = 2;
				pauseMenuItems[1] = 3;
				pauseMenuItems[2] = 4;
				pauseMenuItems[3] = 8;
				pauseOptionsItems = new int[3];
				pauseOptionsItems[0] = 5;
				pauseOptionsItems[1] = 6;
				pauseOptionsItems[2] = 9;
				pageTitleIds = new int[8];
				pageTitleIds[0] = 73;
				pageTitleIds[1] = 74;
				pageTitleIds[2] = 75;
				pageTitleIds[3] = 76;
				pageTitleIds[4] = 77;
				pageTitleIds[5] = 78;
				pageTitleIds[6] = 79;
				pageTitleIds[7] = 80;
				garageMenuItems = new int[3];
				garageMenuItems[0] = 33;
				garageMenuItems[1] = 34;
				garageMenuItems[2] = 11;
				altGarageMenuItems = new int[3];
				altGarageMenuItems[0] = 33;
				altGarageMenuItems[1] = 34;
				altGarageMenuItems[2] = 11;
				// Row 0 is the main menu. Its entries from 3 on are indexed by main menu position,
				// so its two versions follow the two menuItems arrays.
				if (Extras.isEnabled()) {
					menuLayouts = new int[19][];
					menuLayouts[0] = new int[11];
					menuLayouts[0][0] = 16;
					menuLayouts[0][1] = 10;
					menuLayouts[0][2] = 124;
					menuLayouts[0][3] = 6;
					menuLayouts[0][4] = 16;
					menuLayouts[0][5] = 18;
					menuLayouts[0][6] = 8;
					menuLayouts[0][7] = 10;
					menuLayouts[0][8] = 12;
					menuLayouts[18] = new int[1];
					menuLayouts[18][0] = 4;
				} else {
					menuLayouts = new int[18][];
					menuLayouts[0] = new int[8];
					menuLayouts[0][0] = 16;
					menuLayouts[0][1] = 10;
					menuLayouts[0][2] = 124;
					menuLayouts[0][3] = 6;
					menuLayouts[0][4] = 16;
					menuLayouts[0][5] = 8;
					menuLayouts[0][6] = 10;
					menuLayouts[0][7] = 12;
				}
				menuLayouts[1] = new int[4];
				menuLayouts[1][0] = 30;
				menuLayouts[1][1] = 126;
				menuLayouts[1][2] = 124;
				menuLayouts[1][3] = 15;
				menuLayouts[2] = new int[4];
				menuLayouts[2][0] = 27;
				menuLayouts[2][1] = 126;
				menuLayouts[2][2] = 124;
				menuLayouts[2][3] = 3;
				menuLayouts[3] = new int[4];
				menuLayouts[3][0] = 28;
				menuLayouts[3][1] = 126;
				menuLayouts[3][2] = 124;
				menuLayouts[3][3] = 5;
				menuLayouts[4] = new int[5];
				menuLayouts[4][0] = 32;
				menuLayouts[4][1] = 126;
				menuLayouts[4][2] = 124;
				menuLayouts[4][3] = 5;
				menuLayouts[4][4] = 1;
				menuLayouts[5] = new int[1];
				menuLayouts[5][0] = 38;
				menuLayouts[6] = new int[1];
				menuLayouts[6][0] = 37;
				menuLayouts[7] = new int[1];
				menuLayouts[7][0] = -1;
				menuLayouts[8] = new int[8];
				menuLayouts[8][0] = 19;
				menuLayouts[8][1] = 126;
				menuLayouts[8][2] = 124;
				menuLayouts[8][3] = 777;
				menuLayouts[8][4] = 777;
				menuLayouts[8][5] = 12;
				menuLayouts[8][6] = 9;
				menuLayouts[8][7] = 10;
				menuLayouts[9] = new int[3];
				menuLayouts[9][0] = 20;
				menuLayouts[9][1] = 126;
				menuLayouts[9][2] = 10;
				menuLayouts[10] = new int[3];
				menuLayouts[10][0] = 21;
				menuLayouts[10][1] = 126;
				menuLayouts[10][2] = 10;
				menuLayouts[11] = new int[3];
				menuLayouts[11][0] = 29;
				menuLayouts[11][1] = 126;
				menuLayouts[11][2] = 124;
				menuLayouts[12] = new int[6];
				menuLayouts[12][0] = 17;
				menuLayouts[12][1] = 10;
				menuLayouts[12][2] = 124;
				menuLayouts[12][3] = -1;
				menuLayouts[12][4] = 7;
				menuLayouts[12][5] = 14;
				menuLayouts[13] = new int[6];
				menuLayouts[13][0] = 24;
				menuLayouts[13][1] = 126;
				menuLayouts[13][2] = 124;
				menuLayouts[13][3] = 11;
				menuLayouts[13][4] = 1;
				menuLayouts[13][5] = 2;
				menuLayouts[14] = new int[3];
				menuLayouts[14][0] = 22;
				menuLayouts[14][1] = 10;
				menuLayouts[14][2] = 10;
				menuLayouts[15] = new int[4];
				menuLayouts[15][0] = 31;
				menuLayouts[15][1] = 126;
				menuLayouts[15][2] = 124;
				menuLayouts[15][3] = -1;
				menuLayouts[16] = new int[4];
				menuLayouts[16][0] = 23;
				menuLayouts[16][1] = 126;
				menuLayouts[16][2] = 124;
				menuLayouts[16][3] = 13;
				menuLayouts[17] = new int[4];
				menuLayouts[17][0] = 26;
				menuLayouts[17][1] = 126;
				menuLayouts[17][2] = 10;
				menuLayouts[17][2] = -1;
				rankThresholds = new byte[22];
				rankThresholds[0] = 0;
				rankThresholds[1] = 1;
				rankThresholds[2] = 3;
				rankThresholds[3] = 5;
				rankThresholds[4] = 8;
				rankThresholds[5] = 11;
				rankThresholds[6] = 14;
				rankThresholds[7] = 18;
				rankThresholds[8] = 22;
				rankThresholds[9] = 26;
				rankThresholds[10] = 30;
				rankThresholds[11] = 35;
				rankThresholds[12] = 40;
				rankThresholds[13] = 45;
				rankThresholds[14] = 50;
				rankThresholds[15] = 55;
				rankThresholds[16] = 60;
				rankThresholds[17] = 65;
				rankThresholds[18] = 70;
				rankThresholds[19] = 75;
				rankThresholds[20] = 85;
				rankThresholds[21] = 100;
				prizeValues = new int[3];
				prizeValues[0] = 5000;
				prizeValues[1] = 2500;
				prizeValues[2] = 1000;
				betValues = new int[3];
				betValues[0] = 10000;
				betValues[1] = 20000;
				betValues[2] = 50000;
				labelIds = new int[6];
				labelIds[0] = 41;
				labelIds[1] = 42;
				labelIds[2] = 43;
				labelIds[3] = 44;
				labelIds[4] = 45;
				labelIds[5] = 46;
				stageTable = new int[regionCount][6];
				stageTable[1][0] = 0;
				stageTable[1][1] = 157;
				stageTable[1][2] = 18;
				stageTable[1][3] = 160;
				stageTable[1][4] = -25;
				stageTable[1][5] = 18;
				stageTable[0][0] = 1;
				stageTable[0][1] = 158;
				stageTable[0][2] = 19;
				stageTable[0][3] = 161;
				stageTable[0][4] = 0;
				stageTable[0][5] = 15;
				stageTable[2][0] = 2;
				stageTable[2][1] = 159;
				stageTable[2][2] = 20;
				stageTable[2][3] = 162;
				stageTable[2][4] = 32;
				stageTable[2][5] = 21;
				carInfo = new int[carCount][3];
				carInfo[0][0] = 1;
				carInfo[0][1] = 133;
				carInfo[0][2] = 1;
				carInfo[1][0] = 0;
				carInfo[1][1] = 132;
				carInfo[1][2] = 0;
				carInfo[2][0] = 3;
				carInfo[2][1] = 135;
				carInfo[2][2] = 3;
				carInfo[3][0] = 2;
				carInfo[3][1] = 134;
				carInfo[3][2] = 2;
				statRows = new int[10][3];
				statRows[0][0] = 103;
				statRows[0][1] = -1;
				statRows[0][2] = 0;
				statRows[1][0] = 104;
				statRows[1][1] = 2;
				statRows[1][2] = 1;
				statRows[2][0] = 105;
				statRows[2][1] = 4;
				statRows[2][2] = 3;
				statRows[3][0] = 106;
				statRows[3][1] = 6;
				statRows[3][2] = 5;
				statRows[4][0] = 107;
				statRows[4][1] = 8;
				statRows[4][2] = 7;
				statRows[5][0] = 108;
				statRows[5][1] = 10;
				statRows[5][2] = 9;
				statRows[6][0] = 109;
				statRows[6][1] = 12;
				statRows[6][2] = 11;
				statRows[7][0] = 111;
				statRows[7][1] = -1;
				statRows[7][2] = 13;
				statRows[8][0] = 112;
				statRows[8][1] = -1;
				statRows[8][2] = 14;
				statRows[9][0] = 114;
				statRows[9][1] = -1;
				statRows[9][2] = 15;
				cheatKeys = new int[4];
				cheatKeys[0] = 2;
				cheatKeys[1] = 4;
				cheatKeys[2] = 8;
				cheatKeys[3] = 10;
				// Clears race globals so the first race setup starts from known values.
				Car.gridSlots = null;
				slowMotionTimer = 0;
				slowMotion = false;
				raceWon = false;
				raceFinished = true;
				gameSprites = new Sprite[12];
				menuSprites = new Sprite[9];
				fonts = new Sprite[1];
				// A work buffer of 4096 ints shared by every Sprite.
				Sprite.sharedBuffer = new int[4096];
				seenCars = 0;
				seenEvents = new byte[regionCount];
				seenUpgrades = new short[8];
				totalScore = 0;
				selectionInfo = new byte[4];
				metricUnits = false;
				soundOption = 1;
				unlockedCars = 1;
				carSetup = new byte[carCount][8];
				ownedUpgrades = new byte[carCount][8];
				// Six slots per region for both best results and medals. syncRecords stores them
				// at fixed offsets.
				bestResults = new int[regionCount * 6];
				medals = new byte[regionCount * 6];
				for (int i = 0; i < medals.length; i++) {
					medals[i] = 0;
				}
				resultValues = new int[22];
				menuSelection = new int[10];
				menuDirty = new boolean[10];
				menuOffsets = new int[10];
				canConfirm = true;
				// resetGameState writes into selectionInfo, seenEvents, seenUpgrades, carSetup,
				// ownedUpgrades, bestResults and medals, so all of them must be allocated before
				// this call.
				resetGameState();
				fittedModifiers = new int[4];
				language = 0;
				cheatProgress = 0;
				cheatsEnabled = false;
				showExtrasIcon = true;
				// SoundManager opens one numbered resource at a time, and every read between open
				// and close comes from it. Each loading step here follows that pattern.
				SoundManager.initialize();
				SoundManager.open("/3");
				logo = SoundManager.loadImage(0);
				SoundManager.close();
				setPendingState(2);
				break;
			}

			// Splash and first load. Each subState is one loading step done on its own frame while
			// the logo stays on screen: records, font maps, language name, font, then menu
			// sprites. After at least 3000 ms the sound prompt, state 14, follows.
			case 2:
				// A redraw request repaints the splash without advancing the step, and splashStart
				// restarts from that frame.
				if (subState == 0 || stateChanged) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0xffffff);
					fillClipped(0, 0, 128, 160);
					graphics.drawImage(logo, 64, 80, 3);
					splashStart = frameStartTime;
					if (stateChanged)
						stateChanged = false;
					else
						subState++;
				} else if (subState == 1) {
					// If the stored records cannot be read, the game state is reset and fresh
					// records are written instead. syncRecords catches its own exceptions and
					// returns false.
					try {
						if (!syncRecords(false))
							throw new Exception();
					} catch (Throwable error) {
						resetGameState();
						syncRecords(true);
					}
					SoundManager.open("/1");
					fontCharMaps = new short[1][560];
					fontMetrics = new short[1][4];
					int track = 0;
					try {
						for (; track < 1; track++) {
							SoundManager.seek(track);
							SoundManager.skip(4);
							for (int k = 0; k < 4; k++) {
								fontMetrics[track][k] = (short) SoundManager.readUnsignedShort();
							}
							// fontCharCodes lists the character code of each glyph in glyph order,
							// so writing k at each code turns a code into its glyph index.
							int length = fontCharCodes.length;
							for (int k = 0; k < fontCharMaps[track].length; k++) {
								fontCharMaps[track][k] = 0;
							}
							// Maps each segment id to its position in fontCharCodes. Ids must be
							// below 560. The cast to byte turns positions of 128 or more into
							// negative values.
							for (int k = 0; k < length; k++) {
								fontCharMaps[track][fontCharCodes[k]] = (byte) k;
							}
						}
					} catch (Exception error) {
					}
					SoundManager.close();
					subState++;
				} else if (subState == 2) {
					// Resource "/6" holds the language table. languageName becomes the string at
					// index language, which drawHeaderBar shows above the loading bar.
					SoundManager.open("/6");
					SoundManager.loadSamples(0);
					languageName = SoundManager.getString(0 + language);
					SoundManager.loadSampleIndex(1, language);
					SoundManager.close();
					subState++;
				} else if (subState == 3) {
					// Builds font 0 from resource "/9". initFirstTile also prepares every palette
					// of it.
					SoundManager.open("/9");
					initFirstTile();
					SoundManager.close();
					fonts[0].reset();
					subState++;
				} else if (subState == 4) {
					// Loads menu sprites 0 and 1 from resource "/11" for the sound prompt and the
					// menus.
					SoundManager.open("/11");
					storeSprite(0, true);
					storeSprite(1, true);
					storeSprite(0, false);
					storeSprite(1, false);
					SoundManager.close();
					subState++;
				} else if (subState == 5 && frameStartTime - splashStart > 3000L) {
					setPendingState(14);
					logo = null;
				}
				break;

			// Entering the Extras screen. It saves first, maps key slots to the codes that
			// Extras.handleKey expects, frees the menu data through state 13, and continues in
			// state 6.
			case 4:
			case 7: {
				showExtrasIcon = false;
				syncRecords(true);
				extrasKeyMap = new byte[15];
				extrasKeyMap[0] = 0;
				extrasKeyMap[3] = 21;
				extrasKeyMap[9] = 32;
				extrasKeyMap[5] = 23;
				extrasKeyMap[7] = 24;
				extrasKeyMap[6] = 25;
				extrasKeyMap[3] = 21;
				extrasKeyMap[5] = 23;
				extrasKeyMap[6] = 25;
				extrasKeyMap[7] = 24;
				extrasKeyMap[9] = 32;
				extrasKeyMap[11] = 0;
				extrasKeyMap[13] = 25;
				extrasKeyMap[14] = 26;
				Extras.setTitle(SoundManager.getString(1));
				setStateWithParam(13, 6);
				break;
			}

			// Feeds one key code per frame to Extras. The last slot reading negative wins, then
			// either select slot forces 25 and slot 14 gives 26. When Extras reports it is done,
			// the map is dropped and the menus reload through state 12 before returning to state
			// 16.
			case 6:
			case 8: {
				byte pressedKey = 0;
				for (int i = 0; i != extrasKeyMap.length; i++) {
					if (keyStates[i] < 0)
						pressedKey = extrasKeyMap[i];
				}
				if (keyStates[6] >= 0 && keyStates[13] >= 0) {
					if (keyStates[14] < 0)
						pressedKey = 26;
				} else
					pressedKey = 25;
				Extras.paint(graphics);
				if (Extras.handleKey(pressedKey)) {
					extrasKeyMap = null;
					setStateWithParam(12, 16);
				}
				break;
			}

			// Runs one loading step per frame. subState is the step number, and drawHeaderBar
			// shows it as progress out of 26. Steps without a case only advance the bar. Step 26
			// ends the sequence, resets the menu stack and moves to nextState.
			case 12: // staged loading of menu resources
				if (stateChanged) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0);
					fillClipped(0, 0, 128, 160);
				}
				drawHeaderBar(75, subState, stateChanged);
				stateChanged = false;
				if (subState > 0) {
					// finished is 1 only when step 26 breaks out of the labeled block; every other
					// step falls through to set it to 0.
					int finished;
					loadStep: {
						switch (subState) {
						case 1: {
							if (!quickRace)
								syncRecords(true);
							// The car tables are rebuilt from the resource each time the menus
							// load, after a race has freed them.
							availableUpgrades = new int[carCount][8];
							carColors = new int[carCount][];
							carStats = new short[carCount][6];
							carPrices = new int[carCount];
							previewSetup = new byte[8];
							previewModifiers = new int[4];
							carSpriteIds = new int[carCount];
							System.gc();
							SoundManager.open("/12");
							break;
						}
						case 2:
							// Car records are read in carInfo order: the sprite id, two skipped
							// blocks sized by count bytes, the price, the colour list, six stats,
							// and a list of category and level-mask pairs saying which upgrade
							// levels the car can take.
							for (int car = 0; car < carCount; car++) {
								int index = car;
								SoundManager.seek(carInfo[index][0]);
								carSpriteIds[index] = SoundManager.readUnsignedByte();
								SoundManager.skip(14);
								// The count byte sizes the block skipped. A count n skips 2n + 9
								// bytes, and the next count m skips 12m bytes.
								SoundManager.skip((SoundManager.readUnsignedByte() << 1) + 9);
								SoundManager.skip(SoundManager.readUnsignedByte() * 6 << 1);
								carPrices[index] = SoundManager.readInt();
								int colorCount = SoundManager.readUnsignedByte();
								carColors[index] = new int[colorCount];
								for (int j = 0; j < colorCount; j++) {
									// Each colour is three bytes, red, green and blue, packed into
									// an opaque ARGB int.
									carColors[index][j] = 0xff000000 | SoundManager.readUnsignedByte() << 16
											| (SoundManager.readUnsignedByte() & 0xff) << 8
											| SoundManager.readUnsignedByte() & 0xff;
								}
								carStats[index][0] = (short) SoundManager.readUnsignedShort();
								carStats[index][1] = (short) SoundManager.readUnsignedByte();
								carStats[index][2] = (short) SoundManager.readUnsignedByte();
								carStats[index][3] = (short) (SoundManager.readUnsignedByte() * 10);
								carStats[index][4] = (short) SoundManager.readUnsignedShort();
								carStats[index][5] = (short) SoundManager.readUnsignedShort();
								int upgradeCount = SoundManager.readUnsignedByte();
								for (int j = 0; j < upgradeCount; j++) {
									int category = SoundManager.readUnsignedByte();
									availableUpgrades[index][category] = SoundManager.readUnsignedShort();
								}
								// Level 0 of every category is always available, so an unchanged
								// setup is always valid.
								for (int j = 0; j < 8; j++) {
									availableUpgrades[index][j] |= 1;
								}
								// Category 0 holds colours, so its mask has one bit per colour:
								// three colours give 7.
								availableUpgrades[index][0] = (1 << colorCount) - 1;
							}
							SoundManager.close();
							break;
						case 3:
							// The string table is reloaded here only while languageChanged is
							// false; when it is true, step 12 rebuilds the font and step 15 reads
							// from another position.
							if (!languageChanged) {
								SoundManager.open("/6");
								SoundManager.loadSampleIndex(1, language);
								SoundManager.close();
							}
							break;
						case 4: {
							SoundManager.open("/4");
							// Regions 0 and 1 take images 1 and 0, swapped, and region 2 takes
							// image 2. State 27 repeats the same mapping when it reloads them.
							regionImages = new Image[3];
							for (int i = 0; i < stageTable.length; i++) {
								if (i == 0)
									regionImages[i] = SoundManager.loadImage(i + 1);
								else if (i == 1)
									regionImages[i] = SoundManager.loadImage(i - 1);
								else
									regionImages[i] = SoundManager.loadImage(i);
							}
							SoundManager.close();
							break;
						}
						case 5: {
							// Steps 5 to 11 all read from resource "/11", which stays open across
							// frames until step 11 closes it.
							SoundManager.open("/11");
							storeSprite(0, true);
							break;
						}
						case 6: {
							storeSprite(1, true);
							int unusedIndex = 0;
							break;
						}
						case 7:
							storeSprite(2, true);
							break;
						case 8:
							storeSprite(3, true);
							break;
						case 9:
						case 10:
							// Only car sprites not yet loaded are read, so whichever of these two
							// steps runs second finds them all present and reads nothing.
							for (int i = 0; i < carSpriteIds.length; i++) {
								if (menuSprites[carSpriteIds[i]] == null)
									storeSprite(carSpriteIds[i], false);
							}
							break;
						case 11:
							storeSprite(8, true);
							SoundManager.close();
							break;
						case 12:
							// After a language change the font is rebuilt from resource "/9".
							if (languageChanged) {
								fonts[0] = null;
								SoundManager.open("/9");
								initFirstTile();
								SoundManager.close();
							}
							break;
						// Reads the four track-wide percentage scales, then, for each of the eight
						// upgrade categories, its title, the value drawItemList uses as a frame of
						// menuSprites[2], and the level count. For each level it reads the name,
						// the required career level, four stat percentages and the price.
						case 15: {
							SoundManager.open("/1");
							if (languageChanged)
								SoundManager.setPosition(2);
							SoundManager.seek(1);
							trackSettings = new short[4];
							for (int i = 0; i < 4; i++) {
								trackSettings[i] = (short) SoundManager.readUnsignedByte();
							}
							upgradeTitles = new int[8];
							upgradeDescs = new int[8];
							upgradeCounts = new byte[8];
							upgradeNames = new int[8][];
							upgradeLevels = new int[8][];
							upgradeStats = new byte[8][][];
							upgradePrices = new int[8][];
							for (int i = 0; i < 8; i++) {
								upgradeTitles[i] = SoundManager.readUnsignedShort();
								upgradeDescs[i] = SoundManager.readUnsignedShort();
								upgradeCounts[i] = (byte) SoundManager.readUnsignedByte();
								upgradeNames[i] = new int[upgradeCounts[i]];
								upgradeStats[i] = new byte[upgradeCounts[i]][4];
								upgradeLevels[i] = new int[upgradeCounts[i]];
								upgradePrices[i] = new int[upgradeCounts[i]];
								for (int j = 0; j < upgradeCounts[i]; j++) {
									upgradeNames[i][j] = SoundManager.readUnsignedShort();
									upgradeLevels[i][j] = SoundManager.readUnsignedShort();
									for (int k = 0; k < 4; k++) {
										upgradeStats[i][j][k] = (byte) SoundManager.readUnsignedByte();
									}
									upgradePrices[i][j] = SoundManager.readUnsignedShort();
								}
							}
							// The list arrays must hold the longest list any screen builds: the
							// largest level count, the car count, the region count or the eight
							// categories.
							byte largest = 0;
							for (int i = 0; i < 8; i++) {
								if (largest < upgradeCounts[i])
									largest = upgradeCounts[i];
							}
							int max;
							listItems = new byte[max = Math.max(Math.max(Math.max(largest, carCount), regionCount), 8)];
							listCount = 0;
							newFlags = new byte[max];
							lockedFlags = new byte[max];
							SoundManager.close();
							break;
						}
						case 18: {
							// Reads every event of every region from resource "/2" and counts how
							// many the current rank already opens.
							eventExtras = new byte[regionCount][][];
							events = new int[regionCount][][];
							unlockedEventCount = 0;
							SoundManager.open("/2");
							for (int i = 0; i < regionCount; i++) {
								SoundManager.seek(stageTable[i][0]);
								int eventCount = SoundManager.readUnsignedByte();
								eventExtras[i] = new byte[eventCount][1];
								events[i] = new int[eventCount][10];
								for (int j = 0; j < eventCount; j++) {
									events[i][j][0] = SoundManager.readUnsignedByte();
									events[i][j][6] = SoundManager.readUnsignedShort();
									events[i][j][7] = SoundManager.readUnsignedShort();
									events[i][j][8] = SoundManager.readUnsignedShort();
									events[i][j][1] = SoundManager.readUnsignedByte();
									events[i][j][2] = SoundManager.readUnsignedByte();
									if (events[i][j][2] <= rank)
										unlockedEventCount++;
									events[i][j][3] = SoundManager.readUnsignedShort();
									events[i][j][4] = SoundManager.readUnsignedByte();
									events[i][j][5] = SoundManager.readUnsignedByte();
									events[i][j][9] = SoundManager.readUnsignedByte();
									// The stored value becomes fixed point through (v << 12) * 10
									// / 36, so a stored 36 becomes 40960.
									events[i][j][9] = (events[i][j][9] << 12) * 10 / 36;
									int entryCount = SoundManager.readUnsignedByte();
									int unusedIndex = 0;
									// The rest of the event record, five bytes per entry and then
									// four bytes per counted item, is skipped to reach the next
									// event.
									SoundManager.skip(entryCount * 5);
									SoundManager.skip(SoundManager.readUnsignedShort() << 2);
								}
							}
							SoundManager.close();
							break;
						}
						case 23: {
							SoundManager.open("/10");
							SoundManager.loadClip(0);
							if (languageChanged)
								SoundManager.loadClip(3);
							SoundManager.close();
							break;
						}
						case 25:
							// Recomputes careerLevel from totalScore. With 60000 points the
							// thresholds 10000, 30000 and 50000 are exceeded but 80000 is not, so
							// the level is 3.
							careerLevel = 0;
							while (careerLevel < rankThresholds.length - 1
									&& totalScore > rankThresholds[careerLevel + 1] * 10000) {
								careerLevel++;
							}
							// All of category 0 is marked seen with -1, and level 0 of every other
							// category is marked seen, so neither ever shows a new marker.
							for (int i = 0; i < 8; i++) {
								if (i == 0)
									seenUpgrades[i] = -1;
								else
									seenUpgrades[i] |= 1;
							}
							break;
						case 26:
							languageChanged = false;
							finished = 1;
							break loadStep;
						default:
							break;
						}
						finished = 0;
					}
					// On the last step this break leaves the outer switch, so the subState++ below
					// does not run.
					if (finished != 0) {
						resetMenu(0);
						clearActionStates();
						setPendingState(nextState);
						stateChanged = true;
						break;
					}
				}
				subState++;
				break;

			// Frees the menu data before a race. It then copies the chosen event's track variant,
			// goals and stage time into the race globals, picks the loading text and moves to
			// nextState.
			case 13: { // release menu resources before a race
				backImage = null;
				backGraphics = null;
				regionImages = null;
				for (int i = 0; i < 12; i++)
					gameSprites[i] = null;
				for (int i = 0; i < 9; i++)
					menuSprites[i] = null;
				SoundManager.stopClip(0);
				SoundManager.stopMusic(0);
				SoundManager.freeClip(0);
				trackSettings = null;
				upgradeTitles = null;
				upgradeDescs = null;
				upgradeCounts = null;
				upgradeNames = null;
				upgradeLevels = null;
				upgradeStats = null;
				previewModifiers = null;
				availableUpgrades = null;
				previewSetup = null;
				listItems = null;
				newFlags = null;
				lockedFlags = null;
				Car.trackVariant = events[selectionInfo[1]][selectionInfo[2]][5];
				int scaleFactor = 1;
				// Modes 2 and 3 compare goals with millisecond values, so the stored goal is
				// scaled by 1000: 45 becomes 45000.
				if (raceMode == 3 || raceMode == 2)
					scaleFactor = 1000;
				targets[0] = events[selectionInfo[1]][selectionInfo[2]][6] * scaleFactor;
				targets[1] = events[selectionInfo[1]][selectionInfo[2]][7] * scaleFactor;
				targets[2] = events[selectionInfo[1]][selectionInfo[2]][8] * scaleFactor;
				stageTime = events[selectionInfo[1]][selectionInfo[2]][9];
				eventExtras = null;
				events = null;
				carSpriteIds = null;
				// A quick race shows a randomly picked string from id 89 on; a chosen event shows
				// the text for its race type from id 95.
				if (quickRace)
					eventText = SoundManager.getString(89 + SoundManager.randomInt(0, 5));
				else
					eventText = SoundManager.getString(95 + raceMode);
				SoundManager.resetClips();
				setPendingState(nextState);
				break;
			}

			// Asks whether to enable sound. The chosen row index becomes soundOption, and the
			// menus then load through state 12 before the title screen, state 15.
			case 14: // sound on/off prompt
				if (stateChanged) {
					drawBackground();
					menuSelection[0] = 0;
					setCursor(24, 80 + menuSelection[0] * 15);
					drawMenuOption(124, true);
					drawMenuOption(10, false);
					fonts[0].currentPalette = 0;
					drawStringById(123, 64, 60, 3);
				}
				setClipRect(0, 0, 128, 160);
				// Both choices are redrawn every frame, the chosen one with palette 3 and its
				// highlight frame one pixel lower.
				for (int item = 0; item < 2; item++) {
					int y = 80 + item * 15;
					if (item == menuSelection[0]) {
						fonts[0].setPalette(3);
						menuSprites[1].paintFrame(graphics, 5, 22, y - 3 + 1, 0);
					} else {
						fonts[0].setPalette(1);
						menuSprites[1].paintFrame(graphics, 20, 22, y - 3, 0);
					}
					drawStringById(item + 120, 64, y, 3);
				}
				stateChanged = false;
				menuDirty[0] = false;
				// Slots 3 and 9 move the cursor and it wraps at either end.
				if (adjustMenuCursor(0, 2, 3, 9, true)) {
					soundOption = menuSelection[0];
					setStateWithParam(12, 15);
				}
				break;

			// Title screen. The prompt is visible during the first 256 ms of every 512 ms of
			// elapsedTotal. Any key moves to subState 1, which sets waitTimer to 0 on its first
			// frame and enters the main menu on the next.
			case 15: // "press any key" title screen
				if (subState == 0) {
					if (soundOption != 0 && playTitleMusic) {
						SoundManager.playClip(0, 0);
						playTitleMusic = false;
					}
					setClipRect(0, 0, 128, 160);
					drawBackground();
					if ((elapsedTotal & 0x1ffL) <= 255L)
						drawStringById(0, 64, 80, 33);
					if (hasPendingActions()) {
						waitTimer = 4000;
						subState++;
					}
					break;
				}
				if (waitTimer <= 0)
					setPendingState(16);
				waitTimer = 0;
				break;

			// Main menu. The static part is drawn once into the offscreen image, and each frame
			// only the highlight and cursor are drawn over it. The chosen entry leads through
			// menuLayouts row 0 to the next screen.
			case 16: { // main menu
				// a key sequence toggles the cheat mode
				if (keyStates[cheatKeys[cheatProgress]] < 0)
					cheatProgress++;
				else if (hasPendingActions())
					cheatProgress = 0;
				// The expected slot is tested before any other key, so pressing it advances and
				// only a different key resets progress. After all four, cheatsEnabled flips.
				if (cheatProgress == cheatKeys.length) {
					cheatProgress = 0;
					cheatsEnabled = !cheatsEnabled;
				}
				// With cheats on, slot 12 sets score and money to 4999999, the top career level,
				// the top rank and the unlock mask 15, which covers all four cars.
				if (cheatsEnabled && keyStates[12] < 0) {
					totalScore = 4999999;
					money = 4999999;
					careerLevel = rankThresholds.length - 1;
					rank = (byte) rankSteps.length;
					unlockedCars = 15;
					stateChanged = true;
				}
				// On entry, coming back from the garage or the loader resets the menu stack; from
				// the garage the cursor starts on entry 1.
				if (justEntered) {
					if (soundOption != 0 && playTitleMusic) {
						SoundManager.playClip(0, 0);
						playTitleMusic = false;
					}
					if (justEntered && (previousState == 24 || previousState == 12)) {
						resetMenu(0);
						if (previousState == 24)
							menuSelection[0] = 1;
					}
					menuDirty[0] = true;
					beginOffscreen();
				}
				Sprite font = fonts[0];
				Object unusedRef = null;
				font.currentPalette = 0;
				if (justEntered) {
					drawBackground();
					int index = menuItems.length - 1;
					int row = 0;
					// Entries are drawn from the last upward, 14 px apart, with the last at y 114.
					// With five entries the first sits at y 58.
					while (index >= 0) {
						if (menuItems[index] != 8 && menuItems[index] != 9)
							fonts[0].currentPalette = 1;
						else
							fonts[0].currentPalette = 2;
						menuSprites[1].paintFrame(graphics, 20, 22, 114 - row * 14 - 3 - 1, 0);
						drawStringById(menuItems[index], 64, 114 - row * 14, 3);
						// The Extras icon is placed right of the entry with string id 8, half a
						// highlight frame's width from the centre.
						if (menuDirty[0] && menuItems[index] == 8) {
							extrasIconX = 64 + (menuSprites[1].getFrameWidth(5) >> 1);
							extrasIconY = 114 - row * 14;
						}
						index--;
						row++;
					}
					drawMenuOptions(true, true);
					endOffscreen();
				}
				flushOffscreen();
				// The highlight uses the same bottom-up rows, and the cursor follows the selected
				// row.
				int index = menuItems.length - 1;
				int row = 0;
				while (index >= 0) {
					if (index == menuSelection[0]) {
						fonts[0].currentPalette = 3;
						menuSprites[1].paintFrame(graphics, 5, 22, 114 - row * 14 - 3, 0);
						drawStringById(menuItems[index], 64, 114 - row * 14, 3);
						moveCursor(34, 114 - (menuItems.length - 1 - menuSelection[0]) * 14);
					}
					index--;
					row++;
				}
				if (Extras.isEnabled() && showExtrasIcon)
					drawIcon(extrasIconX, extrasIconY);
				menuDirty[0] = false;
				// Confirm enters the item. enterMenuItem maps the index through the current row of
				// menuLayouts.
				if (adjustMenuCursor(0, menuItems.length, 3, 9, true)) {
					enterMenuItem(menuSelection[0]);
				}
				break;
			}

			// Two-choice prompt at the current menu depth. Slot 14 counts as picking the first
			// entry. Coming from the options screen, the second entry is passed on as item 2.
			case 17: { // yes/no prompt
				int depth = menuDepth;
				if (stateChanged) {
					menuSelection[depth] = 0;
					stateChanged = false;
					beginOffscreen();
					setClipRect(0, 0, 128, 160);
					setCursor(64, 66 + menuSelection[depth] * 14);
					drawBackground();
					fonts[0].currentPalette = 0;
					drawStringById(122, 64, 56, 3);
					drawMenuOption(124, true);
					drawMenuOption(126, false);
					endOffscreen();
					setClipRect(0, 0, 128, 160);
				}
				// Sprite.lastWidth is the width of the last string drawn, so the cursor sits left
				// of the centred text.
				moveCursor(59 - (Sprite.lastWidth >> 1), 66 + menuSelection[depth] * 14);
				flushOffscreen();
				for (int item = 0; item < 2; item++) {
					int y = 80 + item * 15;
					if (menuSelection[depth] == item) {
						fonts[0].currentPalette = 3;
						menuSprites[1].paintFrame(graphics, 5, 22, y - 3 + 1, 0);
					} else {
						fonts[0].currentPalette = 1;
						menuSprites[1].paintFrame(graphics, 20, 22, y - 3, 0);
					}
					drawStringById(item + 120, 64, y, 3);
				}
				boolean confirmed;
				if (keyStates[14] < 0) {
					menuSelection[depth] = 0;
					confirmed = true;
				} else
					confirmed = adjustMenuCursor(depth, 2, 3, 9, true);
				if (confirmed) {
					if (previousState == 19 && menuSelection[menuDepth] == 1) {
						menuSelection[menuDepth] = 2;
					}
					enterMenuItem(menuSelection[menuDepth]);
				}
				break;
			}

			// Options screen. Entries 0 and 1 show their current value after the label and toggle
			// in place through handleAction, entries 2 and 3 open other screens, and slot 14 goes
			// back.
			case 19: // options menu
				if (stateChanged || menuDirty[menuDepth]) {
					if (justEntered) {
						if (previousState == 16)
							menuSelection[menuDepth] = 0;
						contextHelpId = 5;
					}
					listCount = (byte) optionsMenuItems.length;
					beginOffscreen();
					setClipRect(0, 0, 128, 160);
					drawBackground();
					drawStatusBar(false);
					fonts[0].currentPalette = 0;
					for (int item = 0; item < listCount; item++) {
						if (item == menuSelection[menuDepth]) {
							fonts[0].currentPalette = 3;
							menuSprites[1].paintFrame(graphics, 5, 22, 55 + item * 14 - 3 + 1, 0);
						} else {
							fonts[0].currentPalette = 1;
							menuSprites[1].paintFrame(graphics, 20, 22, 55 + item * 14 - 3, 0);
						}
						// The sound entry gets string 16 or 17 appended and the units entry 62 or
						// 63, naming the current setting.
						int suffixId = -1;
						if (item == 0) {
							suffixId = soundOption == 0 ? 16 : 17;
						} else if (item == 1) {
							suffixId = metricUnits ? 62 : 63;
						}
						if (suffixId != -1) {
							String label = new StringBuffer().append(SoundManager.getString(optionsMenuItems[item]))
									.append(SoundManager.getString(suffixId)).toString();
							Object unusedRef = null;
							drawText(label, 64, 55 + item * 14, 3);
						} else {
							drawStringById(optionsMenuItems[item], 64, 55 + item * 14, 3);
						}
					}
					drawMenuOptions(true, true);
					endOffscreen();
					stateChanged = false;
					menuDirty[menuDepth] = false;
				}
				moveCursor(19, 55 + menuSelection[menuDepth] * 14);
				flushOffscreen();
				if (adjustMenuCursor(menuDepth, listCount, 3, 9, true)) {
					if (menuSelection[menuDepth] == 2) {
						enterMenuItem(2);
					} else if (menuSelection[menuDepth] == 3) {
						enterMenuItem(3);
					}
				}
				// Toggling runs only at depth 1, the depth at which the main menu opens this
				// screen.
				if (menuDepth == 1) {
					menuDirty[menuDepth] = menuDirty[menuDepth] || handleAction(menuSelection[menuDepth]);
				}
				if (keyStates[14] < 0)
					popMenu();
				break;

			// Help pages. Slots 5 and 7 flip pages without wrapping, and each side arrow shows
			// only when there is a page that way.
			case 20: { // help pages
				if (stateChanged) {
					if (justEntered) {
						contextHelpId = 6;
						menuSelection[menuDepth] = 0;
					}
					menuDirty[menuDepth] = true;
					stateChanged = false;
					setClipRect(0, 0, 128, 160);
				}
				if (menuDirty[menuDepth]) {
					beginOffscreen();
					setClipRect(0, 0, 128, 160);
					drawBackground();
					drawStatusBar(false);
					fonts[0].currentPalette = 1;
					fonts[0].currentPalette = 0;
					drawMenuOptions(true, true);
					// Each page string is wrapped to 88 px and drawn centred with an outline.
					drawTextOutlined(wrapText(SoundManager.getString(pageTitleIds[menuSelection[menuDepth]]), 0, 88), 64, 80, 3);
					endOffscreen();
					menuDirty[menuDepth] = false;
				}
				flushOffscreen();
				drawHeaderOnly();
				if (menuSelection[menuDepth] != 0)
					drawSelector(2, 82, true, 1, true);
				if (menuSelection[menuDepth] != pageTitleIds.length - 1)
					drawSelector(126, 82, true, 0, true);
				adjustMenuCursor(menuDepth, pageTitleIds.length, 5, 7, false);
				if (keyStates[14] < 0)
					popMenu();
				break;
			}

			// Scrolling credits. backImage is used as a ring 130 px tall made of 13 bands of 10
			// px. Each new band gets the next piece of text, and the window shows 120 px of the
			// ring.
			case 21: { // scrolling credits
				if (stateChanged) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0);
					fillClipped(0, 0, 128, 160);
					contextHelpId = 7;
					drawMenuOptions(true, true);
					if (justEntered) {
						creditsPause = -1;
						creditsId = 167;
						creditsPos = 0;
						creditsLine = SoundManager.getString(creditsId);
						creditsScroll = -1;
						beginOffscreen();
						setClipRect(0, 0, 128, 160);
						graphics.setColor(0);
						fillClipped(0, 0, 128, 160);
						endOffscreen();
					}
					stateChanged = false;
				}
				int scroll;
				// scroll counts 0 to 129, one pixel per frame, and line is the band of the ring
				// that scroll has just entered.
				int line = (scroll = (creditsScroll + 1) % 130) / 10;
				// A new band starts when the band changes. When the current string is used up, the
				// next credit string is fetched; past id 208 only the counter keeps rising.
				if (creditsScroll / 10 != line) {
					if (creditsPos >= creditsLine.length() && creditsPause <= 0 && ++creditsId <= 208) {
						creditsLine = null;
						String text = SoundManager.getString(creditsId);
						// The version comes from the MIDlet-Version property, or "0.0.0" when it
						// is missing or empty.
						if (creditsId == 168) {
							String version;
							if ((version = GloftNSR2.instance.getAppProperty("MIDlet-Version")) == null
									|| version.length() == 0) {
								version = "0.0.0";
							}
							text = new StringBuffer().append(text).append(version).toString();
						}
						creditsLine = text;
						creditsPos = 0;
					}
					// The new band of backImage is cleared, leading spaces are skipped, and the
					// next piece of the string that fits 108 px is drawn into it.
					beginOffscreen();
					int lineIndex = line;
					int y = line * 10;
					fillClipped(0, y, 128, 10);
					if (creditsId <= 208) {
						if (creditsPause >= 0) {
							if (lineIndex - creditsPause >= 1)
								creditsPause = -1;
						} else {
							int start;
							for (start = creditsPos; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {
							}
							creditsPos = findLineBreak(creditsLine, 0, start, 108);
							fonts[0].setPalette(0);
							drawText(creditsLine.substring(start, creditsPos), 64, y, 17);
						}
					}
					endOffscreen();
				}
				drawHeaderOnly();
				creditsScroll = scroll;
				// The second draw places the ring so that the newest band lands at y 137, the
				// bottom of the window. While fewer than 120 px have scrolled in, the first draw,
				// 130 px higher, fills the top of the window with the part that wrapped.
				if (scroll < 120) {
					setClipRect(0, 17, 128, 120 - scroll);
					graphics.drawImage(backImage, 0, 17 - scroll - 10, 0);
				}
				int visible = Math.min(scroll, 120);
				setClipRect(0, 137 - visible, 128, visible);
				graphics.drawImage(backImage, 0, 137 - scroll, 0);
				setClipRect(0, 0, 128, 160);
				drawStatusBar(false);
				// The credits run until creditsId passes 222 or slot 14 is pressed, then return to
				// the previous menu.
				if (creditsId <= 222 && keyStates[14] >= 0)
					break;
				popMenu();
				break;
			}

			// Wipes all progress, saves the empty record and pops two menu levels.
			case 22: {
				resetGameState();
				syncRecords(true);
				popMenu();
				popMenu();
				break;
			}

			// Sets a fixed owner name, saves it and enters item 0 of the current row.
			case 23:
				backGraphics = null;
				backImage = null;
				ownerName = "Jordan Avery Blake";
				ownerNameSet = true;
				try {
					syncRecords(true);
				} catch (Exception error) {
				}
				enterMenuItem(0);
				break;

			// Garage. On entry it writes back the colour kept by the car list when that list was
			// left with back. A marker shows next to the first entry while there are unbought cars
			// and next to the second while there are unseen upgrades.
			case 24: { // garage menu
				if (stateChanged) {
					colorSaved = false;
					if (restoreColor) {
						carSetup[selectionInfo[0]][0] = (byte) savedColor;
						restoreColor = false;
					}
					if (justEntered && previousState == 23) {
						savedImage = null;
						backImage = null;
						backGraphics = null;
						resetMenu(13);
					} else if (justEntered) {
						syncRecords(true);
					}
					setClipRect(0, 0, 128, 160);
					menuDirty[menuDepth] = true;
					stateChanged = false;
					drawBackground();
					contextHelpId = 31;
					drawStatusBar(false);
					drawMenuOptions(true, true);
					drawPanel(34, 0);
					Sprite carSprite;
					(carSprite = menuSprites[carSpriteIds[selectionInfo[0]]]).setPalette(carSetup[selectionInfo[0]][0]);
					carSprite.paintFrame(graphics, 0, 60, 130, 0);
					int titleId;
					if ((titleId = carInfo[selectionInfo[0]][1]) == 132) {
						drawText(new StringBuffer().append(new String(SoundManager.getString(titleId))).append(" ")
								.append(new String(SoundManager.getString(136))).toString(), 5, 60, 20);
					} else
						drawStringById(titleId, 10, 60, 20);
					// newFlags[c] counts, for each category except colours, the levels that the
					// career level allows, the car can take, and the player has not seen.
					for (int category = 0; category < 8; category++) {
						newFlags[category] = 0;
						for (int level = 0; level < upgradeCounts[category]; level++) {
							if (careerLevel >= upgradeLevels[category][level]
									&& (availableUpgrades[selectionInfo[0]][category] >> level & 1) == 1
									&& (seenUpgrades[category] >> level & 1) != 1 && category != 0) {
								newFlags[category]++;
							}
						}
					}
				}
				int hasNewUpgrades = 0;
				int hasNewCars = 0;
				for (int k = 0; k < newFlags.length; k++) {
					if (newFlags[k] != 0) {
						hasNewUpgrades = 1;
						break;
					}
				}
				if (boughtCars != unlockedCars)
					hasNewCars = 1;
				// Row spacing is font metrics 1 and 2 plus 3 px.
				int spacing = fontMetrics[0][1] + fontMetrics[0][2];
				spacing += 3;
				if (hasNewUpgrades == 1 || hasNewCars == 1) {
					int halfWidth;
					// The marker column right of the entries is cleared first, so markers that no
					// longer apply disappear.
					setClipRect((halfWidth = menuSprites[1].getFrameWidth(5) >> 1) + 64, 15, halfWidth + 64, spacing * 3);
					drawBackground();
					setClipRect(0, 0, 128, 160);
					for (int item = 0; item < garageMenuItems.length; item++) {
						if (item == 0 && hasNewCars == 1) {
							drawSpriteIcon(halfWidth + 64, 20 + item * spacing);
						}
						if (item == 1 && hasNewUpgrades == 1) {
							drawSpriteIcon(halfWidth + 64, 20 + item * spacing);
						}
					}
				}
				if (menuDirty[menuDepth]) {
					for (int item = 0; item < garageMenuItems.length; item++) {
						if (item == menuSelection[menuDepth]) {
							int[] rect = Sprite.rect;
							Object unusedRef = null;
							int y = 20 + item * spacing;
							int unusedOffset = 0;
							int[] bounds = rect;
							int width = menuSprites[0].getFrameWidth(0);
							int height = menuSprites[0].getFrameHeight(0);
							bounds[0] = 44 - width - 2 - 4;
							bounds[1] = y - (height >> 1);
							bounds[2] = width + 4;
							bounds[3] = height;
							fonts[0].currentPalette = 3;
							drawLabel(28, 20 + item * spacing + 4);
						} else {
							int height = menuSprites[1].getFrameHeight(5);
							int width = menuSprites[0].getFrameWidth(0);
							menuSprites[1].paintFrame(graphics, 20, 44 - width / 2 - 18,
									20 + item * spacing + 3 - height / 2, 0);
							fonts[0].currentPalette = 1;
							drawStringById(garageMenuItems[item], 64, 20 + item * spacing, 3);
						}
						drawStringById(garageMenuItems[item], 64, 20 + item * spacing, 3);
					}
				}
				setClipRect(0, 0, 128, 160);
				menuDirty[menuDepth] = false;
				// Confirm opens the entry through the current row; slot 14 returns straight to the
				// main menu.
				if (adjustMenuCursor(menuDepth, garageMenuItems.length, 3, 9, true)) {
					enterMenuItem(menuSelection[menuDepth]);
				}
				if (keyStates[14] < 0) {
					setPendingState(16);
				}
				break;
			}

			// Career statistics, drawn once on entry: owner name, rank title, medal counts, cars
			// and a completion percentage.
			case 26: // career statistics
				if (stateChanged) {
					if (justEntered)
						contextHelpId = 4;
					drawBackground();
					drawStatusBar(false);
					drawMenuOptions(true, false);
					if (ownerName != null) {
						int nameY = menuSprites[1].getFrameHeight(1);
						nameY += 10;
						int frameY = nameY - 3;
						graphics.setColor(0);
						graphics.fillRoundRect(10, frameY, 15, 6, 6, 6);
						graphics.fillRoundRect(103, frameY, 15, 6, 6, 6);
						graphics.setColor(16777215);
						graphics.drawRoundRect(10, frameY, 15, 6, 6, 6);
						graphics.drawRoundRect(103, frameY, 15, 6, 6, 6);
						drawText(ownerName, 64, nameY, 3);
					}
					int lineHeight = fonts[0].metrics[2] + 3;
					// Each rank title covers rankSteps.length / 5 ranks, 4 with 20 steps. Ranks 0
					// to 3 show string 54, and rank 20 shows string 59.
					int rankTitle = rank / (rankSteps.length / 5);
					drawStringById(53, 64, 34, 17);
					int rankY = lineHeight + 34;
					fonts[0].setPalette(1);
					drawStringById(rankTitle + 54, 64, rankY, 17);
					int rowY = rankY + lineHeight;
					fonts[0].setPalette(0);
					int[] counts;
					// counts receives the numbers of first, second and third medals.
					countUnitsByKind(counts = new int[3]);
					for (int k = 0; k < 3; k++) {
						drawStringById(k + 38, 64, rowY, 24);
						drawNumberText(counts[k], -1, 0, 69, rowY, 20);
						rowY += lineHeight;
					}
					drawStringById(60, 64, rowY, 24);
					drawNumberText(countUnlockFlags(), -1, 0, 69, rowY, 20);
					int completionY = rowY + lineHeight;
					drawStringById(21, 64, completionY, 24);
					int medalCount = 0;
					for (int region = 0; region < events.length; region++) {
						for (int event = 0; event < events[region].length; event++) {
							int slot = region * 6 + events[region][event][0];
							if (medals[slot] != 0)
								medalCount++;
						}
					}
					// Completion in percent: 4 per medal, 6 per car unlocked beyond the first (18
					// / 3), one per upgrade level the career level opens, and one more at rank 20,
					// clamped to 0..100. Three medals, two cars and five upgrades give 12 + 6 + 5
					// = 23.
					int completion = (medalCount << 2) + (countUnlockFlags() - 1) * (18 / (carInfo.length - 1));
					int upgradeCount = 0;
					for (int category = 0; category < upgradeLevels.length; category++) {
						for (int level = 0; level < upgradeLevels[category].length; level++) {
							if (upgradeLevels[category][level] != 0 && upgradeLevels[category][level] <= careerLevel) {
								upgradeCount++;
							}
						}
					}
					int total = completion + upgradeCount;
					if (rank == 20)
						total++;
					drawNumberText(Math.min(Math.max(total, 0), 100), 68, 0, 69, completionY, 20);
					stateChanged = false;
				}
				if (keyStates[14] < 0) {
					popMenu();
				}
				break;

			// Region select with the region image, lock state and title. Freed region images are
			// reloaded on entry.
			case 27: { // region select
				if (stateChanged) {
					if (regionImages == null) {
						SoundManager.open("/4");
						regionImages = new Image[3];
						for (int i = 0; i < stageTable.length; i++) {
							if (i == 0)
								regionImages[i] = SoundManager.loadImage(i + 1);
							else if (i == 1)
								regionImages[i] = SoundManager.loadImage(i - 1);
							else
								regionImages[i] = SoundManager.loadImage(i);
						}
						SoundManager.close();
					}
					if (justEntered) {
						// Entered from anywhere but the garage, it rebuilds the menu stack from
						// row 13, whose item 2 leads here, so back steps to the garage, state 24.
						if (previousState != 24) {
							resetMenu(13);
							menuSelection[menuDepth] = 2;
							enterMenuItem(2);
						}
						menuSelection[menuDepth] = selectionInfo[1];
						contextHelpId = 35;
					}
					drawBackground();
					drawStatusBar(false);
					quickRace = false;
					menuDirty[menuDepth] = true;
					stateChanged = false;
				}
				// When only the selection changed, the redraw is clipped to the title band that
				// fillLayoutBounds computes.
				if (!menuDirty[menuDepth]) {
					int[] rect;
					fillLayoutBounds(rect = Sprite.rect);
					setClipRect(rect[0], rect[1], rect[2], rect[3]);
				}
				drawPanel(20, 0);
				if (!menuDirty[menuDepth])
					setClipRect(0, 0, 128, 160);
				if (menuDirty[menuDepth]) {
					graphics.drawImage(regionImages[menuSelection[menuDepth]], 64, 57, 17);
					graphics.setColor(16777215);
					graphics.drawLine(0, 57, 128, 57);
					int bottom = regionImages[menuSelection[menuDepth]].getHeight() - 1;
					graphics.drawLine(0, bottom + 57, 128, bottom + 57);
				}
				int unusedValue = 0;
				if (menuDirty[menuDepth]) {
					// A region opens once the rank reaches its first event's requirement.
					// Otherwise a lock and the needed rank are drawn, and confirming is disabled
					// through canConfirm.
					int requiredRank = events[menuSelection[menuDepth]][0][2];
					boolean unlocked;
					if (rank >= requiredRank) {
						unlocked = true;
						setClipRect(0, 105, 128, 19);
						drawBackground();
						canConfirm = true;
					} else {
						unlocked = false;
						menuSprites[1].paintFrame(graphics, 7, 64, 80, 0);
						drawText(new StringBuffer().append(new String(SoundManager.getString(52)))
								.append(events[menuSelection[menuDepth]][0][2]).toString(), 64, 113, 3);
						canConfirm = false;
					}
					setClipRect(0, 150, 128, 10);
					drawBackground();
					setClipRect(0, 0, 128, 160);
					drawMenuOptions(true, unlocked);
					menuDirty[menuDepth] = false;
					listCount = 0;
				}
				drawHeader(stageTable[menuSelection[menuDepth]][1], 64, 10);
				// Slots 5 and 7 change region. Confirming stores the region, resets the event to 0
				// and enters item 0, which leads to the event list.
				if (adjustMenuCursor(menuDepth, regionCount, 5, 7, true)) {
					selectionInfo[1] = (byte) menuSelection[menuDepth];
					selectionInfo[2] = 0;
					enterMenuItem(0);
					break;
				}
				if (keyStates[14] < 0)
					popMenu();
				break;
			}

			// Event list of the chosen region, with lock icons, new markers, the best result and
			// the medal of the selected event.
			case 28: { // event select within a region
				if (stateChanged) {
					drawBackground();
					if (justEntered) {
						contextHelpId = 36;
						menuSelection[menuDepth] = selectionInfo[2];
						// On entry each event that is unlocked and not yet seen gets its own index
						// in newFlags and is marked seen; every other event gets -1. The markers
						// show during this visit, while the saved bits hide them next time.
						for (int event = 0; event < events[selectionInfo[1]].length; event++) {
							if ((seenEvents[selectionInfo[1]] >> event & 1) != 1
									&& rank >= events[selectionInfo[1]][event][2]) {
								newFlags[event] = (byte) event;
								seenEvents[selectionInfo[1]] |= 1 << event;
							} else {
								newFlags[event] = -1;
							}
						}
						fonts[0].currentPalette = 0;
					}
					drawStatusBar(false);
					stateChanged = false;
					menuDirty[menuDepth] = true;
				}
				if (menuDirty[menuDepth]) {
					boolean dirty = menuDirty[menuDepth];
					int unusedValue = 0;
					int top = 0;
					int bottom = 0;
					if (dirty) {
						top = menuSprites[1].getFrameHeight(1) + 81;
						int[] rect = Sprite.rect;
						menuSprites[1].getFrameRect(rect, 2, 0, 160, 0);
						bottom = rect[1];
						bottom -= 10;
					}
					if (dirty)
						setClipRect(0, top - 1, 128, bottom - top);
					drawBackground();
					if (dirty)
						setClipRect(0, 0, 128, 160);
					setClipRect(100, 85, 20, 20);
					drawBackground();
				}
				boolean hasInfo = false;
				boolean unlocked = false;
				// For an unlocked event the best result is shown: as a time for types 2 and 3, and
				// as a number for the other types, shifted further left above 99999. "--" shows
				// when there is no result yet.
				if (events[selectionInfo[1]][menuSelection[menuDepth]] != null) {
					if (rank >= events[selectionInfo[1]][menuSelection[menuDepth]][2]) {
						hasInfo = true;
						unlocked = true;
						fonts[0].currentPalette = 1;
						int slot = selectionInfo[1] * 6 + menuSelection[menuDepth];
						if (bestResults[slot] != 0) {
							int eventType = events[selectionInfo[1]][menuSelection[menuDepth]][0];
							fonts[0].currentPalette = 1;
							if (eventType != 2 && eventType != 3) {
								int unusedOffset = 0;
								int offset;
								if (bestResults[slot] < 100000)
									offset = 7;
								else
									offset = 10;
								drawStringById(47, 59 - offset, 112, 10);
								drawNumberText(bestResults[slot], 65, 0, 69 - offset, 112, 6);
							} else {
								drawStringById(47, 47, 112, 10);
								drawTimeText(bestResults[slot], 0, 57, 112, 6, false, 0);
							}
						} else {
							drawStringById(47, 62, 112, 10);
							drawText("--", 72, 112, 6);
						}
						canConfirm = true;
					} else {
						hasInfo = true;
						unlocked = false;
						fonts[0].currentPalette = 1;
						drawText(new StringBuffer().append(new String(SoundManager.getString(52)))
								.append(events[selectionInfo[1]][menuSelection[menuDepth]][2]).toString(), 64, 112, 3);
						canConfirm = false;
					}
				}
				if (menuDirty[menuDepth]) {
					setClipRect(0, 150, 128, 10);
					drawBackground();
					setClipRect(0, 0, 128, 160);
					drawMenuOptions(hasInfo, unlocked);
				}
				listCount = 6;
				int lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1] + 3;
				int rowY = menuSprites[1].getFrameHeight(1) + 5 + lineHeight / 2 + 15;
				for (int event = 0; event < events[selectionInfo[1]].length; event++) {
					if (events[selectionInfo[1]][event] != null) {
						if (menuDirty[menuDepth]) {
							if (event == menuSelection[menuDepth]) {
								drawLabel(28, rowY + 3);
								fonts[0].currentPalette = 3;
							} else {
								menuSprites[1].paintFrame(graphics, 20, 22, rowY - 4, 0);
								fonts[0].currentPalette = 1;
							}
							drawStringById(41 + events[selectionInfo[1]][event][0], 64, rowY, 3);
							if (rank < events[selectionInfo[1]][event][2]) {
								menuSprites[1].paintFrame(graphics, 7, 118, rowY, 0);
							}
						}
						if (newFlags[event] >= 0) {
							setClipRect(112, rowY - 3, 14, 8);
							drawBackground();
							setClipRect(0, 0, 128, 160);
							int frames = menuSprites[1].getAnimLength(2);
							menuSprites[1].paintAnim(graphics, 2, frameCount % frames, 118, rowY, 0);
						}
					}
					rowY += lineHeight;
				}
				// Medal for the selected event's race type, drawn with a palette per medal from
				// menuSprites[8].
				int medalSlot = selectionInfo[1] * 6 + events[selectionInfo[1]][menuSelection[menuDepth]][0];
				if (medals[medalSlot] != 0) {
					Sprite medalSprite;
					(medalSprite = menuSprites[8]).setPalette(medals[medalSlot] - 1);
					Graphics target = graphics;
					int unusedX = 0;
					int unusedY = 0;
					Sprite sprite = medalSprite;
					Graphics canvasGraphics = target;
					int frames = sprite.getAnimLength(0);
					sprite.paintAnim(canvasGraphics, 0, frameCount % frames, 114, 118, 0);
				}
				menuDirty[menuDepth] = false;
				if (adjustMenuCursor(menuDepth, events[selectionInfo[1]].length, 3, 9, true)) {
					selectionInfo[2] = (byte) menuSelection[menuDepth];
					// Race type 5 first asks for a stake in state 35; other types go on through
					// item 0.
					if (events[selectionInfo[1]][selectionInfo[2]][0] == 5) {
						setPendingState(35);
					} else
						enterMenuItem(0);
				}
				if (keyStates[14] < 0)
					popMenu();
				if (goToBetScreen) {
					goToBetScreen = false;
					setPendingState(35);
				}
				break;
			}

			// Car list. subState 0 browses, 66 asks to confirm a purchase, and 6 shows a
			// not-enough-money message for 6000 ticks, 1.5 s.
			case 29: { // car select and purchase
				int confirmDepth = menuDepth + 1;
				int unusedValue = 0;
				if (interrupted && subState > 0) {
					menuSelection[confirmDepth] = 0;
				}
				if (stateChanged) {
					if (!colorSaved) {
						savedColor = carSetup[selectionInfo[0]][0];
						colorSaved = true;
					}
					setClipRect(0, 0, 128, 160);
					drawBackground();
					if (justEntered) {
						menuSelection[menuDepth] = selectionInfo[0];
						for (int car = 0; car < carCount; car++) {
							if ((seenCars >> car & 1) == 1)
								newFlags[car] = 0;
							else
								newFlags[car] = 1;
						}
						subState = 0;
					}
					menuDirty[menuDepth] = true;
					scrollSpeed = 0;
					contextHelpId = 32;
					drawStatusBar(false);
				}
				selectedColor = carSetup[menuSelection[menuDepth]][0];
				// Locked cars are drawn with the sprite's last palette and a hint string instead
				// of stats and colours.
				boolean unlocked = (unlockedCars >> menuSelection[menuDepth] & 1) == 1;
				if (stateChanged || menuDirty[menuDepth] && subState == 0) {
					if (!menuDirty[menuDepth]) {
						menuSprites[0].getFrameWidth(0);
						int height = menuSprites[0].getFrameHeight(0);
						setClipRect(0, menuSprites[1].getFrameHeight(1) + 47 + menuSprites[0].getFrameHeight(0) / 2
								- height / 2, 128, height);
					}
					drawPanel(47, 0);
				}
				if (stateChanged || subState == 0) {
					if (!menuDirty[menuDepth]) {
						int[] rect;
						fillLayoutBounds(rect = Sprite.rect);
						setClipRect(rect[0], rect[1] - 3, rect[2], rect[3]);
						drawBackground();
					} else {
						int top = 47 + menuSprites[1].getFrameHeight(1) + 1;
						setClipRect(0, top - 1, 128, 160 - top + 1);
						drawBackground();
						setClipRect(0, 0, 128, 160);
					}
					drawHeader(carInfo[menuSelection[menuDepth]][1], 64, 47);
					setClipRect(0, 0, 128, 160);
					drawFrame();
				}
				Sprite carSprite = menuSprites[carSpriteIds[menuSelection[menuDepth]]];
				if (menuDirty[menuDepth]) {
					if (!unlocked) {
						carSprite.setPalette(carSprite.paletteCount - 1);
					} else {
						carSprite.setPalette(selectedColor);
						int swatchY = 74;
						for (int color = 0; color < carColors[menuSelection[menuDepth]].length; color++) {
							graphics.setColor(carColors[menuSelection[menuDepth]][color]);
							fillClipped(115, swatchY, 4, 4);
							graphics.setColor(0);
							graphics.drawRect(115, swatchY, 4, 4);
							if (color == selectedColor) {
								graphics.setColor(16777215);
							} else {
								graphics.setColor(8947848);
							}
							graphics.drawRect(114, swatchY - 1, 6, 6);
							swatchY += 8;
						}
					}
					menuSprites[carSpriteIds[menuSelection[menuDepth]]].paintFrame(graphics, 0, 64, 130, 0);
					if (unlocked && (boughtCars >> menuSelection[menuDepth] & 1) != 1) {
						Object unusedRef = null;
						drawStringById(27, 64, 80, 3);
						drawNumberText(carPrices[menuSelection[menuDepth]], 65, 0, 64, 98, 3);
					}
					menuSprites[3].paintFrame(graphics, carInfo[menuSelection[menuDepth]][2], 16, 25, 0);
					boolean canSelect;
					if (unlocked) {
						canSelect = true;
						int car = menuSelection[menuDepth];
						int unusedX = 0;
						int unusedY = 0;
						fonts[0].currentPalette = 0;
						drawStringById(142, 73, 14, 24);
						drawStringById(143, 73, 23, 24);
						if (!metricUnits)
							drawStringById(138, 73, 32, 24);
						else
							drawStringById(139, 73, 32, 24);
						drawStringById(137, 73, 41, 24);
						// Stat 4 is printed as is, stat 2 times ten, stat 1 with one decimal
						// place, and stat 0 as is with metric units or times 1000 / 1609
						// otherwise, so 200 shows as 124.
						drawNumberText(carStats[car][4], 66, 0, 77, 14, 20);
						drawNumberText(carStats[car][2] * 10, 67, 0, 77, 23, 20);
						drawNumberText(carStats[car][1], 64, 1, 77, 32, 20);
						if (metricUnits) {
							drawNumberText(carStats[car][0], 62, 0, 77, 41, 20);
						} else {
							drawNumberText(carStats[car][0] * 1000 / 1609, 63, 0, 77, 41, 20);
						}
					} else {
						canSelect = false;
						menuSprites[1].paintFrame(graphics, 7, 104, 125, 0);
						drawTextOutlined(SoundManager.getString(24), 73, 14, 17);
						int lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1];
						// The hint string for a locked car is 158 for car 1, 157 for car 2 and 159
						// for car 3.
						if (menuSelection[menuDepth] - 1 == 0)
							drawStringById(157 + menuSelection[menuDepth] - 1 + 1, 73, lineHeight + 14, 17);
						else if (menuSelection[menuDepth] - 1 == 1)
							drawStringById(157 + menuSelection[menuDepth] - 1 - 1, 73, lineHeight + 14, 17);
						else
							drawStringById(157 + menuSelection[menuDepth] - 1, 73, lineHeight + 14, 17);
					}
					drawMenuOptions(true, canSelect);
					canConfirm = unlocked;
					menuDirty[menuDepth] = false;
					stateChanged = false;
				}
				// A dialog box is drawn over the list while in subState 66 or 6.
				if (subState > 0) {
					graphics.setColor(0);
					fillClipped(16, 49, 96, 63);
					graphics.setColor(16777215);
					graphics.drawRect(16, 49, 96, 63);
					if (subState == 66) {
						drawTitledBox(16, 49, 96, 63, carPrices[menuSelection[menuDepth]], menuSelection[confirmDepth]);
					} else if (subState == 6) {
						drawCenteredText(16, 49, 96, 63);
						drawMenuOptions(true, false);
					}
				}
				if (subState == 0) {
					// Slots 3 and 9 cycle the colour of an unlocked car, wrapping at both ends,
					// and write it to carSetup at once.
					if (unlocked && keyStates[3] < 0) {
						if (--selectedColor < 0)
							selectedColor = carColors[menuSelection[menuDepth]].length - 1;
						carSetup[menuSelection[menuDepth]][0] = (byte) selectedColor;
						menuDirty[menuDepth] = true;
					} else if (unlocked && keyStates[9] < 0) {
						if (++selectedColor >= carColors[menuSelection[menuDepth]].length)
							selectedColor = 0;
						carSetup[menuSelection[menuDepth]][0] = (byte) selectedColor;
						menuDirty[menuDepth] = true;
					}
					// Confirm: an owned car becomes the chosen car, an affordable one opens the
					// dialog with the second choice preselected, and otherwise the message
					// appears.
					if (adjustMenuCursor(menuDepth, carCount, 5, 7, true)) {
						if ((boughtCars >> menuSelection[menuDepth] & 1) == 1) {
							selectionInfo[0] = (byte) menuSelection[menuDepth];
							popMenu();
						} else if (money >= carPrices[menuSelection[menuDepth]]) {
							subState = 66;
							menuSelection[confirmDepth] = 1;
						} else {
							subState = 6;
							messageTimer = 6000;
						}
					}
					// Back asks the garage to restore the colour kept on entry.
					if (keyStates[14] < 0) {
						restoreColor = true;
						popMenu();
					}
					break;
				}
				// Choice 1 buys: it sets the car's bit in boughtCars and pays the price. Choice 0
				// or back returns to browsing.
				if (subState == 66) {
					if (adjustMenuCursor(confirmDepth, 2, 5, 7, true)) {
						if (menuSelection[confirmDepth] == 0) {
							stateChanged = true;
							subState = 0;
						} else if (menuSelection[confirmDepth] == 1) {
							boughtCars |= 1 << menuSelection[menuDepth];
							money -= carPrices[menuSelection[menuDepth]];
							stateChanged = true;
							subState = 0;
						}
					}
					if (keyStates[14] < 0) {
						stateChanged = true;
						subState = 0;
					}
					break;
				}
				// The message closes when its timer runs out or on select or back.
				if (subState == 6 && ((messageTimer -= tick) <= 0 || keyStates[6] < 0 || keyStates[13] < 0
						|| keyStates[14] < 0)) {
					stateChanged = true;
					subState = 0;
				}
				break;
			}

			// Upgrade categories shown as a horizontal strip. Slots 5 and 7 move, and scrollX gets
			// a 40 px push in the direction of the move, which drawItemList eases back to zero so
			// the strip slides.
			case 30: // upgrade category select
				if (stateChanged) {
					drawBackground();
					// The preview setup is loaded from the car only when not returning from the
					// level screen, so a preview survives that round trip.
					if (previousState != 31 && justEntered) {
						menuSelection[menuDepth] = 0;
						loadRow(selectionInfo[0]);
					}
					menuDirty[menuDepth] = true;
					stateChanged = false;
					for (int category = 0; category < 8; category++) {
						newFlags[category] = 0;
						for (int level = 0; level < upgradeCounts[category]; level++) {
							if (careerLevel >= upgradeLevels[category][level]
									&& (availableUpgrades[selectionInfo[0]][category] >> level & 1) == 1
									&& (seenUpgrades[category] >> level & 1) != 1 && category != 0) {
								newFlags[category]++;
							}
						}
					}
					contextHelpId = 34;
					drawStatusBar(false);
					drawPanel(68, 0);
					Sprite carSprite;
					(carSprite = menuSprites[carSpriteIds[selectionInfo[0]]]).setPalette(carSetup[selectionInfo[0]][0]);
					carSprite.paintFrame(graphics, 0, 85, 133, 0);
					menuSprites[3].paintFrame(graphics, carInfo[selectionInfo[0]][2], 30, 120, 0);
					drawStats();
					drawMenuOptions(true, true);
				}
				setClipRect(0, 11, 128, 30);
				drawBackground();
				setClipRect(0, 0, 128, 160);
				scrollX += scrollSpeed * 40;
				drawPanel(68, 1);
				if (menuDirty[menuDepth]) {
					setClipRect(0, 0, 128, 160);
					menuDirty[menuDepth] = false;
				}
				drawItemList(menuDepth);
				drawSelector(2, 18, true, 1, false);
				drawSelector(126, 18, true, 0, false);
				drawSelector(25, 27, false, 0, false);
				drawStringById(upgradeTitles[menuSelection[menuDepth]], 35, 30, 20);
				if (adjustMenuCursor(menuDepth, 8, 5, 7, true)) {
					enterMenuItem(0);
				}
				if (keyStates[14] < 0) {
					popMenu();
				}
				break;

			// Upgrade levels of the category chosen one depth below. Moving the cursor changes
			// previewSetup at once so drawStats shows the effect. Confirming fits an owned level
			// or a colour, or opens a purchase dialog for a level not yet owned.
			case 31: { // upgrade level select and purchase
				int categoryDepth = menuDepth - 1;
				int confirmDepth = menuDepth + 1;
				if (stateChanged) {
					stateChanged = false;
					drawBackground();
					menuDirty[menuDepth] = true;
					if (interrupted && subState == 66)
						menuSelection[confirmDepth] = 0;
					if (justEntered) {
						menuSelection[menuDepth] = 0;
						subState = 0;
						loadRow(selectionInfo[0]);
					}
					listCount = 0;
					// listItems gathers the levels that the car can take and the career level
					// allows. Levels the car can take but the career level does not yet allow are
					// flagged locked.
					for (int level = 0; level < upgradeCounts[menuSelection[categoryDepth]]; level++) {
						if ((availableUpgrades[selectionInfo[0]][menuSelection[categoryDepth]] >> level & 1) == 1) {
							if (upgradeLevels[menuSelection[categoryDepth]][level] > careerLevel) {
								lockedFlags[level] = 1;
							} else {
								lockedFlags[level] = 0;
								listItems[listCount] = (byte) level;
								// On entry the cursor starts on the level currently fitted.
								if (justEntered && level == carSetup[selectionInfo[0]][menuSelection[categoryDepth]])
									menuSelection[menuDepth] = listCount;
								listCount++;
							}
						}
					}
					if (subState == 1 && listCount > carColors[selectionInfo[0]].length)
						listCount = (byte) carColors[selectionInfo[0]].length;
					if (justEntered) {
						// On entry, listed levels not yet seen get a new marker and are marked
						// seen.
						for (int k = 0; k < newFlags.length; k++) {
							if (k < listCount) {
								if ((seenUpgrades[menuSelection[categoryDepth]] >> listItems[k] & 1) != 1) {
									seenUpgrades[menuSelection[categoryDepth]] |= 1 << listItems[k];
									newFlags[k] = 1;
								} else {
									newFlags[k] = 0;
								}
							} else {
								newFlags[k] = 0;
							}
						}
					}
					drawStatusBar(false);
					drawStringById(upgradeTitles[menuSelection[categoryDepth]], 35, 30, 20);
					drawPanel(68, 1);
					drawMenuOptions(true, true);
				}
				if (menuDirty[menuDepth]) {
					drawPanel(100, 0);
					Sprite carSprite = menuSprites[carSpriteIds[selectionInfo[0]]];
					if (menuSelection[categoryDepth] == 0) {
						carSprite.setPalette(previewSetup[0]);
					} else {
						carSprite.setPalette(carSetup[selectionInfo[0]][0]);
					}
					carSprite.paintFrame(graphics, 0, 85, 133, 0);
					menuSprites[3].paintFrame(graphics, carInfo[selectionInfo[0]][2], 30, 120, 0);
					drawStats();
					drawPanel(68, 1);
					drawItemList(categoryDepth);
					menuDirty[menuDepth] = false;
				}
				setClipRect(0, 0, 128, 160);
				int listTop = menuSprites[1].getFrameHeight(1);
				listTop += 69;
				int[] rect = Sprite.rect;
				menuSprites[1].getFrameRect(rect, 2, 0, 160, 0);
				int listBottom = rect[1];
				listBottom -= 10;
				boxY = listTop;
				boxHeight = (boxHeight = listBottom - listTop) - 23;
				if (subState == 66) {
					boxY = listBottom - 49;
					boxHeight = 49;
				}
				boxY = menuSprites[1].getFrameHeight(1) - 5;
				graphics.setColor(0);
				fillClipped(42, boxY, 84, boxHeight);
				graphics.setColor(16777215);
				graphics.drawRect(42, boxY, 84, boxHeight);
				// The full list is drawn only when the box fits more than four lines; otherwise
				// one level is drawn with arrows toward its neighbours.
				boolean showList = boxHeight > 4 * (fonts[0].metrics[2] + fonts[0].metrics[1]);
				if (subState == 0) {
					if (showList) {
						drawMenuItems();
					} else {
						int category = menuDepth - 1;
						int isColor = menuSelection[category] == 0 ? 1 : 0;
						int item = menuSelection[menuDepth];
						int unusedValue = 0;
						int centerY = ((boxY << 1) + boxHeight) / 2;
						if (isColor != 0) {
							arrowX = 44;
							int barY = ((boxY << 1) + boxHeight + 3) / 2 - 4 + 1;
							int unusedX = 0;
							graphics.setColor(carColors[selectionInfo[0]][item]);
							fillClipped(48, barY, 72, 4);
							graphics.setColor(0);
							graphics.drawRect(48, barY, 72, 4);
							graphics.setColor(16777215);
							graphics.drawRect(47, barY - 1, 74, 6);
						} else {
							int unusedFrame = 0;
							if (newFlags[item] == 1) {
								int frame = frameCount % menuSprites[1].getAnimLength(1);
								int width = menuSprites[1].getFrameWidth(10);
								menuSprites[1].paintAnim(graphics, 1, frame, 64 - (width >> 1) - 10, centerY, 0);
							}
							int owned;
							// Levels already owned show no price.
							if ((owned = (ownedUpgrades[selectionInfo[0]][menuSelection[category]] >> item & 1) == 1 ? 1 : 0) == 0) {
								drawNumberText(upgradePrices[menuSelection[category]][item], 65, 0, 125, centerY, 10);
							}
							if (item != 0 && owned == 0) {
								drawText(new StringBuffer()
										.append(SoundManager.getString(upgradeNames[menuSelection[category]][menuSelection[menuDepth]]))
										.append(" : ").toString(), 79, centerY, 3);
							} else {
								drawStringById(upgradeNames[menuSelection[category]][menuSelection[menuDepth]], 84, centerY, 3);
							}
						}
						if (item != 0 && lockedFlags[item - 1] != 1) {
							arrowX = 84;
							arrowY = boxY;
							drawSelector(arrowX, arrowY, false, 0, false);
						}
						if (item < listCount - 1 && lockedFlags[item + 1] != 1) {
							arrowX = 84;
							arrowY = boxY + boxHeight;
							drawSelector(arrowX, arrowY, false, 2, false);
						}
					}
				} else if (subState == 66) {
					int dialogY = boxY - (63 - boxHeight) + 3;
					dialogY += 11;
					graphics.setColor(0);
					fillClipped(42, dialogY, 84, 63);
					graphics.setColor(16777215);
					graphics.drawRect(42, dialogY, 84, 63);
					drawTitledBox(42, dialogY, 84, 63,
							upgradePrices[menuSelection[categoryDepth]][menuSelection[menuDepth]], menuSelection[confirmDepth]);
				} else if (subState == 6) {
					drawCenteredText(42, boxY, 84, boxHeight);
					drawMenuOptions(true, false);
				}
				if (subState == 0) {
					if (adjustMenuCursor(menuDepth, listCount, 3, 9, showList)) {
						if (menuSelection[categoryDepth] != 0
								&& (ownedUpgrades[selectionInfo[0]][menuSelection[categoryDepth]] >> menuSelection[menuDepth] & 1) != 1) {
							if (money >= upgradePrices[menuSelection[categoryDepth]][menuSelection[menuDepth]]) {
								subState = 66;
								menuSelection[confirmDepth] = 1;
							} else {
								subState = 6;
								messageTimer = 6000;
							}
						} else {
							// Fitting an owned level or colour copies the preview into the car's
							// setup and returns to the categories.
							syncRecords(true);
							saveRow(selectionInfo[0]);
							popMenu();
						}
					} else {
						previewSetup[menuSelection[categoryDepth]] = (byte) menuSelection[menuDepth];
					}
					if (keyStates[14] < 0) {
						// Back drops the preview by reloading it from the car's setup.
						loadRow(selectionInfo[0]);
						popMenu();
					}
					break;
				}
				if (subState == 66) {
					if (adjustMenuCursor(confirmDepth, 2, 5, 7, true)) {
						if (menuSelection[confirmDepth] == 0) {
							subState = 0;
						} else if (menuSelection[confirmDepth] == 1) {
							// Buying also fits: the preview is saved to the car, the price is
							// paid, the level's owned bit is set and the records are saved.
							saveRow(selectionInfo[0]);
							money -= upgradePrices[menuSelection[categoryDepth]][menuSelection[menuDepth]];
							ownedUpgrades[selectionInfo[0]][menuSelection[categoryDepth]] |= 1 << menuSelection[menuDepth];
							syncRecords(true);
							popMenu();
						}
						menuDirty[menuDepth] = true;
					}
					if (keyStates[14] < 0) {
						subState = 0;
						menuDirty[menuDepth] = true;
					}
					break;
				}
				if (subState == 6 && ((messageTimer -= tick) <= 0 || keyStates[6] < 0 || keyStates[13] < 0
						|| keyStates[14] < 0)) {
					subState = 0;
				}
				break;
			}

			// Saves on its second frame, and on the third returns to the main menu after a quick
			// race or to region select otherwise.
			case 34:
				if (stateChanged) {
					stateChanged = false;
					subState = 0;
				}
				if (subState == 1) {
					syncRecords(true);
					subState++;
				} else if (subState == 2) {
					setPendingState(quickRace ? 16 : 27);
				} else {
					subState++;
				}
				break;

			// Stake select over the event list. Slots 3 and 9 move, confirm stores the stake index
			// and continues through item 0, and back returns to the event list.
			case 35: // bet amount select
				if (stateChanged) {
					if (justEntered)
						menuSelection[1] = 0;
					setCursor(46, 85 + 10 * menuSelection[0]);
					stateChanged = false;
					menuDirty[1] = true;
					graphics.setColor(0);
					fillClipped(16, 70, 96, 46);
					graphics.setColor(14840883);
					graphics.drawRect(16, 70, 95, 45);
					fonts[0].currentPalette = 0;
					drawStringById(88, 64, 74, 17);
					fonts[0].currentPalette = 1;
					for (int bet = 0; bet < betValues.length; bet++) {
						drawNumberText(betValues[bet], 65, 0, 46, 85 + bet * 10, 20);
					}
				}
				moveCursor(43, 88 + menuSelection[1] * 10);
				drawScore();
				graphics.setColor(0);
				// The arrow column is cleared every frame before the arrow is drawn again.
				fillClipped(arrowX - 10, 84, 10, betValues.length * 10);
				drawSelector(arrowX, arrowY, true, 0, false);
				menuDirty[1] = false;
				if (adjustMenuCursor(1, betValues.length, 3, 9, true)) {
					selectionInfo[3] = (byte) menuSelection[1];
					enterMenuItem(0);
				}
				if (keyStates[14] < 0) {
					setPendingState(28);
				}
				break;

			// Results. It reveals the stat rows, pays rank points into the rank bar, then lists
			// what the race unlocked, and any key goes on to region select.
			case 36: { // race results and rewards
				if (stateChanged) {
					setClipRect(0, 0, 128, 160);
					if (justEntered) {
						menuDirty[0] = true;
						listCount = -1;
						subState = 0;
						resultValues[18] = 0;
						resultValues[17] = 0;
						resultValues[19] = 0;
						int level;
						// level ends as the career level before this race's prize,
						// resultValues[15], and the increment makes it the first level gained.
						// With 45000 points before the race, level is 2 and counting starts at 3,
						// so resultValues[19] counts upgrades that open from level 3 up to
						// careerLevel.
						for (level = 0; level < rankThresholds.length - 1
								&& totalScore - resultValues[15] > rankThresholds[level + 1] * 10000; level++) {
						}
						level++;
						for (; level <= careerLevel; level++) {
							for (int category = 0; category < 8; category++) {
								for (int item = 0; item < upgradeCounts[category]; item++) {
									if (upgradeLevels[category][item] == level) {
										resultValues[19]++;
									}
								}
							}
						}
						// A won race of type 5 unlocks the car at index selectionInfo[1] + 1 if it
						// was still locked.
						if (raceMode == 5 && selectionInfo[1] + 1 < carCount
								&& (unlockedCars >> selectionInfo[1] + 1 & 1) != 1) {
							unlockedCars |= 1 << selectionInfo[1] + 1;
							resultValues[18]++;
						}
						listCount = -1;
						stateChanged = false;
						// advanceLevel is undone here: rank and rank points are restored, so the
						// screen below can animate them.
						byte savedRank = rank;
						int savedProgress = rankProgress;
						int savedPending = pendingRankPoints;
						advanceLevel();
						rank = savedRank;
						rankProgress = savedProgress;
						pendingRankPoints = savedPending;
						nextState = 27;
						contextHelpId = 101;
					}
				}
				if (menuDirty[0]) {
					beginOffscreen();
					setClipRect(0, 0, 128, 160);
					drawBackground();
					graphics.setColor(0);
					drawStatusBar(false);
					if (subState == 1) {
						if (listCount > 0) {
							fonts[0].currentPalette = 0;
							drawStringById(118, 4, 36, 20);
						} else {
							fonts[0].currentPalette = 0;
							drawStringById(119, 64, 36, 17);
						}
					}
					endOffscreen();
					messageTimer = 0;
					menuDirty[0] = false;
				}
				// One more row is due every 1600 ticks, 400 ms, and step is the number of rows due
				// so far.
				int step = (messageTimer += tick) / 1600;
				if (subState == 0) {
					if (step < statRows.length && listCount != step) {
						beginOffscreen();
						listCount = (byte) step;
						fonts[0].currentPalette = 0;
						if (step == 0) {
							// Mode 1 shows place 1 to 3 from combo; the other modes show position
							// + 1.
							int place = 3;
							if (raceMode == 1) {
								if (combo >= 10) {
									place = 1;
								} else if (combo >= 8) {
									place = 2;
								} else if (combo >= 6) {
									place = 3;
								}
							} else
								place = position + 1;
							drawText(new StringBuffer().append(new String(SoundManager.getString(statRows[step][0])))
									.append("  ").append(place).toString(), 10, 31 + step * 9, 20);
						} else {
							drawStringById(statRows[step][0], 10, 31 + step * 9, 20);
						}
						drawNumberText(resultValues[statRows[step][2]], 65, 0, 118, 31 + step * 9, 24);
						endOffscreen();
					}
					flushOffscreen();
					// Once all rows are shown, one pending rank point per frame moves into
					// rankProgress. When the current rank's cost is paid, rank rises and events
					// that open at the new rank are counted in resultValues[17].
					if (step >= statRows.length + 1 && pendingRankPoints > 0 && rank < rankSteps.length) {
						if (--pendingRankPoints >= 0)
							rankProgress++;
						else
							rankProgress += 1 + pendingRankPoints;
						byte needed = rankSteps[rank];
						if (rankProgress >= needed) {
							if (rank < rankSteps.length) {
								rankProgress -= needed;
								rank++;
								for (int region = 0; region < events.length; region++) {
									for (int event = 0; event < events[region].length; event++) {
										if (events[region][event][2] == rank) {
											resultValues[17]++;
										}
									}
								}
							} else {
								rankProgress = rankSteps[rankSteps.length - 1];
								pendingRankPoints = 0;
							}
						}
					}
					if (rank >= rankSteps.length) {
						pendingRankPoints = 0;
					}
					if (step >= statRows.length + 1 && pendingRankPoints <= 0) {
						drawMenuOption(124, true);
					}
					drawStatusBar(rank < rankSteps.length);
					// Waits for select once the rows and rank points are done, then lists the
					// unlocks, cars (18), events (17) and upgrades (19), and switches to subState
					// 1.
					if (keyStates[6] >= 0 && keyStates[13] >= 0 || step < statRows.length + 1 || pendingRankPoints > 0)
						break;
					listCount = 0;
					if (resultValues[18] > 0) {
						listItems[listCount] = 18;
						listCount++;
					}
					if (resultValues[17] > 0) {
						listItems[listCount] = 17;
						listCount++;
					}
					if (resultValues[19] > 0) {
						listItems[listCount] = 19;
						listCount++;
					}
					subState = 1;
					menuDirty[0] = true;
					break;
				}
				// subState 1 reveals one unlock line per step and marks it drawn with -1, which
				// also makes its icon appear.
				if (step < listCount && listItems[step] != -1) {
					beginOffscreen();
					fonts[0].currentPalette = 0;
					drawNumberText(resultValues[listItems[step]], -1, 0, 30, 45 + step * 12, 20);
					// String ids 116 to 118 follow the value indexes 17 to 19.
					drawStringById(116 + listItems[step] - 17, 30 + Sprite.lastWidth + 4, 45 + step * 12, 20);
					listItems[step] = -1;
					endOffscreen();
				}
				flushOffscreen();
				setClipRect(0, 0, 128, 160);
				for (int k = 0; k < listCount; k++) {
					if (listItems[k] == -1)
						drawSpriteIcon(10, 48 + k * 12);
				}
				if (step >= listCount && (frameCount >> 4 & 1) == 0)
					drawStringById(0, 64, 92, 17);
				// After all unlock lines, any key frees the offscreen image and goes to nextState,
				// which entry set to 27.
				if (hasPendingActions() && subState > 0 && step >= listCount) {
					backImage = null;
					backGraphics = null;
					setPendingState(nextState);
				}
				break;
			}

			case 37: { // quick race: pick a random unlocked event
				quickRace = true;
				int region;
				// Picks the last region whose first event the rank opens, then a random event among
				// the leading events that the rank opens.
				for (region = 0; region < regionCount && events[region][0][2] <= rank; region++) {
				}
				selectionInfo[1] = (byte) (region - 1);
				int event;
				for (event = 0; event < events[selectionInfo[1]].length
						&& rank >= events[selectionInfo[1]][event][2]; event++) {
				}
				// The event is drawn by SoundManager.randomInt from 0 up to the count of leading
				// events the rank opens.
				selectionInfo[2] = (byte) SoundManager.randomInt(0, event);
				setPendingState(38);
				break;
			}

			// Starts the chosen race. It stops menu music, plays clip 3 when sound is on, takes
			// the race type from the event, and goes through state 13 to the race loader, state
			// 39.
			case 38:
				drawMenuOption(10, true);
				drawMenuOption(10, false);
				if (soundOption != 0) {
					SoundManager.stopClip(0);
					SoundManager.stopMusic(0);
					SoundManager.playClip(3, 1);
				}
				raceMode = events[selectionInfo[1]][selectionInfo[2]][0];
				setStateWithParam(13, 39);
				break;

			// Race loader. It runs one handleCommand step per frame for steps 0 to 25, with
			// progress drawn out of 26. A blinking prompt then waits for any key, clears
			// resultValues and starts the countdown, state 50; mode 4 starts with 10000 in
			// resultValues[13].
			case 39: // level loading screen
				if (stateChanged) {
					subState = 0;
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0);
					fillClipped(0, 0, 128, 160);
					fonts[0].currentPalette = 0;
					drawTextOutlined(wrapText(eventText, 0, 96), 124, 90, 10);
				}
				if (subState == 0) {
					resetResources();
					savedImage = null;
				}
				drawHeaderBar(155, subState, stateChanged);
				stateChanged = false;
				if (subState < 26) {
					// The post-increment lets a step repeat itself: step 12 decrements subState,
					// so it runs again until every sprite slot has been visited.
					handleCommand(subState++);
					break;
				}
				setClipRect(0, 140, 128, 20);
				drawBackground();
				if ((elapsedTotal & 0x1ffL) <= 255L)
					drawStringById(1, 64, 155, 33);
				if (hasPendingActions()) {
					setPendingState(50);
					for (int k = 0; k < resultValues.length; k++)
						resultValues[k] = 0;
					if (raceMode == 4)
						resultValues[13] += 10000;
				}
				break;

			// After a race: frees race data, then reloads the menus through state 12 and goes to
			// the results after a win, to the main menu after quitting, or to region select after
			// a loss.
			case 40:
				resetResources();
				if (raceWon)
					setStateWithParam(12, 36);
				else if (!raceFinished)
					setStateWithParam(12, 16);
				else
					setStateWithParam(12, 27);
				playTitleMusic = true;
				stateChanged = true;
				break;

			// Leaving the pause menu: it reloads the backdrop if it was freed and returns to the
			// saved race state.
			case 41: // resume from pause
				if (interrupted) {
					setPendingState(42);
					clearActionStates();
					break;
				}
				if (skyBackdrop == null) {
					SoundManager.open("/4");
					skyBackdrop = SoundManager.loadImage(trackParams[0]);
					SoundManager.close();
				}
				// Moves the race timer's start forward by the length of the pause, so a 5000 ms
				// pause makes getElapsedTime read 5000 less than the wall clock.
				pausedTotal += System.currentTimeMillis() - pauseStart;
				pauseStart = 0L;
				setPendingState(resumeState);
				clearActionStates();
				break;

			// Pause menu. Menu sprites 0 and 1 are reloaded if a race freed them, and sound stops
			// on entry.
			case 42: // pause menu
				if (menuSprites[1] == null || menuSprites[0] == null) {
					SoundManager.open("/11");
					if (menuSprites[1] == null)
						storeSprite(1, true);
					if (menuSprites[0] == null)
						storeSprite(0, true);
					SoundManager.close();
				}
				if (stateChanged) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0);
					fillClipped(0, 0, 128, 160);
					if (enterPending || justEntered)
						menuSelection[0] = 0;
					menuDirty[0] = true;
					stateChanged = false;
					SoundManager.stopAll();
					drawMenuOption(18, true);
					drawMenuOption(17, false);
				}
				if (menuDirty[0]) {
					setClipRect(0, 0, 128, 160);
					paintMenu(4, 17, 18);
					for (int item = 0; item < 4; item++) {
						if (item == menuSelection[0]) {
							fonts[0].currentPalette = 3;
							menuSprites[1].paintFrame(graphics, 5, 22, 42 + item * 15 + 5, 0);
						} else {
							menuSprites[1].paintFrame(graphics, 20, 22, 42 + item * 15 + 3, 0);
							fonts[0].currentPalette = 1;
						}
						drawStringById(pauseMenuItems[item], 64, 42 + item * 15 + 7, 3);
					}
					menuDirty[0] = false;
				}
				// Entries 1 and 3 both open state 44, which tells them apart by menuSelection[0]:
				// 1 restarts the race and 3 quits it.
				if (adjustMenuCursor(0, pauseMenuItems.length, 3, 9, true)) {
					switch (menuSelection[0]) {
					case 0:
						setPendingState(41);
						break;
					case 1:
						setPendingState(44);
						break;
					case 2:
						setPendingState(43);
						break;
					case 3:
						setPendingState(44);
						break;
					default:
						break;
					}
				}
				if (keyStates[14] < 0) {
					setPendingState(41);
				}
				break;

			// Pause options, with sound and units shown with their current setting.
			case 43: // pause options
				if (stateChanged) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0);
					fillClipped(0, 0, 128, 160);
					if (enterPending || justEntered)
						menuSelection[0] = 0;
					menuDirty[0] = true;
					stateChanged = false;
					SoundManager.stopAll();
					drawMenuOption(18, true);
					drawMenuOption(17, false);
				}
				if (menuDirty[0]) {
					setClipRect(0, 0, 128, 160);
					paintMenu(4, 17, 18);
					for (int item = 0; item < 3; item++) {
						if (item == menuSelection[0]) {
							fonts[0].currentPalette = 3;
							menuSprites[1].paintFrame(graphics, 5, 22, 42 + item * 15 + 5, 0);
						} else {
							menuSprites[1].paintFrame(graphics, 20, 22, 42 + item * 15 + 3, 0);
							fonts[0].currentPalette = 1;
						}
						int suffixId = -1;
						if (item == 0) {
							suffixId = soundOption == 0 ? 11 : 12;
						} else if (item == 1) {
							suffixId = metricUnits ? 61 : 62;
						}
						if (suffixId == -1) {
							drawStringById(pauseOptionsItems[item], 64, 42 + item * 15 + 7, 3);
						} else {
							drawText(new StringBuffer().append(SoundManager.getString(pauseOptionsItems[item]))
									.append(SoundManager.getString(suffixId)).toString(), 64, 42 + item * 15 + 7, 3);
						}
					}
					menuDirty[0] = false;
				}
				// While the sound entry is selected, select toggles it; the units entry toggles
				// the same way and always redraws.
				if (menuSelection[0] == 0) {
					menuDirty[0] = handleAction(0);
				}
				if (menuSelection[0] == 1) {
					menuDirty[0] = handleAction(1);
					menuDirty[0] = true;
				}
				// Entry 2 opens the in-race help.
				if (adjustMenuCursor(0, pauseOptionsItems.length, 3, 9, true)) {
					switch (menuSelection[0]) {
					case 2:
						setPendingState(46);
						break;
					default:
						break;
					}
				}
				if (keyStates[14] < 0) {
					setPendingState(42);
				}
				break;

			// Confirmation drawn over a frozen race frame covered with stripes. Back or the first
			// choice returns to the pause menu; the second restarts the race or quits it,
			// depending on the pause entry chosen.
			case 44: // quit / restart confirmation
				if (stateChanged) {
					if (skyBackdrop == null) {
						SoundManager.open("/4");
						skyBackdrop = SoundManager.loadImage(trackParams[0]);
						SoundManager.close();
					}
					updateCamera();
					renderRoad();
					paintScreen();
					fillScanlines(7171437);
					menuSelection[1] = 0;
					menuDirty[1] = true;
					stateChanged = false;
				}
				if (menuDirty[1]) {
					setClipRect(0, 0, 128, 160);
					int y = paintMenu(3, 17, 18);
					y += 7;
					drawStringById(13, 64, y + 1, 3);
					y += 15;
					for (int item = 0; item < 2; item++) {
						if (item == menuSelection[1]) {
							menuSprites[1].paintFrame(graphics, 5, 22, y + 15 * item - 2, 0);
							fonts[0].currentPalette = 3;
						} else {
							menuSprites[1].paintFrame(graphics, 20, 22, y + 15 * item - 2, 0);
							fonts[0].currentPalette = 1;
						}
						drawStringById(item == 0 ? 14 : 15, 64, y + 15 * item, 3);
					}
					menuDirty[1] = false;
				}
				if (keyStates[14] < 0) {
					setPendingState(42);
					break;
				}
				if (adjustMenuCursor(1, 2, 3, 9, true)) {
					if (menuSelection[1] == 0) {
						setPendingState(42);
						break;
					}
					raceWon = false;
					raceFinished = false;
					if (menuSelection[0] == 3) {
						resetMenu(0);
						setPendingState(40);
						break;
					}
					if (menuSelection[0] == 1) {
						setPendingState(39);
					}
				}
				break;

			// Shown after a lost race, with the second choice preselected. The first leaves
			// through state 40 and the second reloads the race through state 39.
			case 45: // retry prompt after a lost race
				if (stateChanged) {
					if (menuSprites[1] == null || menuSprites[0] == null) {
						SoundManager.open("/11");
						if (menuSprites[1] == null)
							storeSprite(1, true);
						if (menuSprites[0] == null)
							storeSprite(0, true);
						SoundManager.close();
					}
					SoundManager.stopClip(0);
					updateCamera();
					renderRoad();
					paintScreen();
					fillScanlines(7171437);
					menuSelection[1] = 1;
					menuDirty[1] = true;
					stateChanged = false;
				}
				if (menuDirty[1]) {
					setClipRect(0, 0, 128, 160);
					int y = paintMenu(3, -1, 18);
					y += 7;
					drawStringById(43, 64, y, 3);
					y += 15;
					for (int item = 0; item < 2; item++) {
						if (item == menuSelection[1]) {
							menuSprites[1].paintFrame(graphics, 5, 22, y + 15 * item - 2, 0);
							fonts[0].currentPalette = 3;
						} else {
							menuSprites[1].paintFrame(graphics, 20, 22, y + 15 * item - 2, 0);
							fonts[0].currentPalette = 1;
						}
						drawStringById(item == 0 ? 14 : 15, 64, y + 15 * item, 3);
					}
					menuDirty[1] = false;
				}
				if (adjustMenuCursor(1, 2, 3, 9, true)) {
					if (menuSelection[1] == 0) {
						setPendingState(40);
						break;
					}
					setPendingState(39);
				}
				break;

			// In-race help with two pages, the general help string and the event text; slots 5 and
			// 7 switch pages and back returns to the previous state.
			case 46: // in-race help pages
				if (stateChanged) {
					if (justEntered)
						menuSelection[1] = 0;
					menuDirty[1] = true;
					stateChanged = false;
				}
				if (menuDirty[1]) {
					String text;
					if (menuSelection[1] == 0) {
						text = wrapText(SoundManager.getString(19), 0, 117);
					} else {
						text = wrapText(eventText, 0, 117);
					}
					// Counts the lines of the wrapped text so that paintMenu can size the box.
					int lines = 1;
					for (int k = 0; k < text.length(); k++)
						if (text.charAt(k) == '\n')
							lines++;
					updateCamera();
					// stateChanged is set only around the render, so the sky and the full HUD get
					// drawn.
					stateChanged = true;
					renderRoad();
					paintScreen();
					stateChanged = false;
					fillScanlines(7171437);
					setClipRect(0, 0, 128, 160);
					paintMenu(lines, 17, -1);
					drawTextOutlined(text, 64, 80, 3);
					menuDirty[1] = false;
				}
				if (menuSelection[1] != 0) {
					fillClipped(1, 5, 12, 12);
					drawSelector(2, 10, true, 1, false);
				} else {
					fillClipped(116, 5, 12, 12);
					drawSelector(126, 10, true, 0, false);
				}
				if (keyStates[7] < 0 && menuSelection[1] < 1) {
					menuSelection[1]++;
					menuDirty[1] = true;
				}
				if (keyStates[5] < 0 && menuSelection[1] > 0) {
					menuDirty[1] = true;
					menuSelection[1]--;
				}
				if (keyStates[14] < 0) {
					setPendingState(previousState);
				}
				break;

			// Race frame. It updates the cars, camera and timers, settles the result once the race
			// ends, and renders the road and HUD.
			case 47: // race running
				graphics.setClip(0, 20, 128, 129);
				// Cheat keys: slot 10 moves the player past the last lap and sets a winning result
				// for the race type, and slot 8 toggles the debug line.
				if (cheatsEnabled) {
					if (keyStates[10] < 0) {
						playerCar.place(lapCount + 1, playerCar.segment, playerCar.segmentOffset, playerCar.lateral);
						prize = 20000;
						if (raceMode != 0 && raceMode != 3) {
							if (raceMode != 5 && raceMode != 2) {
								if (raceMode == 1) {
									combo = 10;
								} else if (raceMode == 4) {
									Car.gridSlots[0][0] = 0;
								}
							} else {
								position = 0;
							}
						} else {
							position = (byte) SoundManager.randomInt(0, 3);
						}
					}
					if (keyStates[8] < 0) {
						debugOverlay = !debugOverlay;
					}
				}
				// The race ends once the player has passed the last lap or, in mode 4, once slow
				// motion is over and the first grid slot value is down to 0.
				raceFinished = playerCar.lap > lapCount
						|| raceMode == 4 && slowMotionTimer <= 0 && Car.gridSlots[0][0] <= 0;
				if (slowMotionTimer > 0) {
					if ((slowMotionTimer -= tick) <= 0) {
						stateChanged = true;
						slowMotion = false;
					} else {
						// During slow motion every update gets a third of the time, so a tick of
						// 332 becomes 110.
						tick /= 3;
						slowMotion = true;
					}
				}
				// bannerStep counts down one per frame: 2 draws the box, 1 the text, and 0 starts
				// the 16000-tick display; paintScreen shows the banner while bannerTimer lasts.
				if (bannerStep >= 0) {
					switch (bannerStep) {
					case 0:
						bannerTimer = 16000;
						break;
					case 1:
						fonts[0].drawString(bannerGraphics, SoundManager.getString(bannerTextId), 50, 9, 3);
						break;
					case 2:
						bannerGraphics.setColor(2263091);
						bannerGraphics.fillRect(0, 0, 100, 18);
						bannerGraphics.setColor(16777215);
						bannerGraphics.drawRect(1, 1, 97, 15);
						break;
					default:
						break;
					}
					bannerStep--;
				}
				// Raises bit 0x80 once, on the frame warningTimer drops below 12000, 4000 ticks
				// after a message was posted.
				if (!slowMotion && warningTimer > 0 && (warningTimer -= tick) + tick >= 12000 && warningTimer < 12000) {
					soundEvents |= 0x80;
				}
				// screenShake loses 200 per 4096 ticks, so a 332-tick frame takes off 16.
				if (screenShake > 0 && (screenShake -= 200 * tick >> 12) < 0) {
					screenShake = 0;
				}
				updateWorld(tick);
				updateCamera();
				// Each frame the camera values move to target + (value - target) * cameraBlend /
				// 6000. With target 400, value 1200 and 3000 left, the elevation becomes 800.
				if (cameraBlend > 0) {
					if ((cameraBlend -= tick) < 0)
						cameraBlend = 0;
					int targetDistance;
					cameraElevation = (targetDistance = cameraElevations[playerCar.gear])
							+ (cameraElevation - targetDistance) * cameraBlend / 6000;
					int targetHeight;
					cameraScale = (targetHeight = cameraScales[playerCar.gear])
							+ (cameraScale - targetHeight) * cameraBlend / 6000;
					int targetAngle;
					cameraAngle = (targetAngle = cameraAngles[playerCar.gear])
							+ (cameraAngle - targetAngle) * cameraBlend / 6000;
				}
				if (raceFinished) {
					raceWon = false;
					if (raceMode == 5) {
						// Winning needs first place in mode 5, a combo of 6 in mode 1, the first
						// grid slot value at 0 in mode 4, and a top-three place otherwise.
						raceWon = position == 0;
					} else if (raceMode == 1) {
						raceWon = combo >= 6;
					} else if (raceMode != 0 && raceMode != 3) {
						if (raceMode == 4) {
							raceWon = Car.gridSlots[0][0] <= 0;
						} else if (raceMode == 3) {
							raceWon = position <= 2;
						} else if (raceMode == 2) {
							raceWon = position <= 2;
						}
					} else {
						raceWon = position <= 2;
					}
					if (raceWon && raceMode != 4) {
						int place = position;
						if (raceMode == 1) {
							if (combo >= 10) {
								place = 0;
							} else if (combo >= 8) {
								place = 1;
							} else if (combo >= 6) {
								place = 2;
							}
						}
						// The podium frame is 1 + (2 - place), so first place draws frame 3.
						Car.hudSprite.paintFrame(graphics, 1 + (2 - place), 64, 60, 0);
					}
					graphics.setColor(0);
					// Every other row of a 14 px band is blacked out behind the result text.
					for (int y = 73; y < 87; y += 2) {
						fillClipped(0, y, 128, 1);
					}
					if (raceWon) {
						drawText(SoundManager.getString(41), 64, 78, 3);
					} else if (raceMode == 5) {
						drawText(SoundManager.getString(46), 64, 78, 3);
					} else {
						drawText(SoundManager.getString(42), 64, 78, 3);
					}
					// Once the car has stopped, the jingle starts once, while finishTimer is still
					// 0. Rewards are settled after finishTimer passes 20000 ticks, five seconds
					// later.
					if (playerCar.speed == 0) {
						int jingle = raceWon ? 1 : 2;
						if (finishTimer == 0L) {
							SoundManager.stopMusic(0);
							SoundManager.playClip(jingle, 1);
						}
						if (finishTimer > 20000L || finishTimer > 40000L) {
							int result = 0;
							// rewards[type][row] holds rank points and the prize in thousands;
							// modes 4 and 5 pick the row by region, the others by place. result is
							// the place used for the medal, with 3 meaning none.
							if (raceMode == 5) {
								if (raceWon) {
									prize += betValues[selectionInfo[3]];
									resultValues[13] = betValues[selectionInfo[3]];
									result = 0;
									pendingRankPoints = rewards[5][selectionInfo[1]][0];
								} else {
									result = 3;
									prize = betValues[selectionInfo[3]];
									resultValues[13] = 0;
									resultValues[0] = 0;
								}
							} else if (raceMode == 1) {
								resultValues[13] = 0;
								resultValues[0] = 0;
								result = 3;
								if (combo >= 10) {
									prize += rewards[1][0][1] * 1000;
									resultValues[0] = rewards[1][0][1] * 1000;
									pendingRankPoints = rewards[1][0][0];
									result = 0;
								} else if (combo >= 8) {
									prize += rewards[1][1][1] * 1000;
									resultValues[0] = rewards[1][1][1] * 1000;
									pendingRankPoints = rewards[1][1][0];
									result = 1;
								} else if (combo >= 6) {
									prize += rewards[1][2][1] * 1000;
									resultValues[0] = rewards[1][2][1] * 1000;
									pendingRankPoints = rewards[1][2][0];
									result = 2;
								}
							} else if (raceMode == 0) {
								resultValues[0] = 0;
								resultValues[13] = 0;
								if (position < 3) {
									prize += rewards[0][position][1] * 1000;
									pendingRankPoints = rewards[0][position][0];
									resultValues[0] = prizeValues[position];
									resultValues[13] = 0;
								}
								result = position;
							} else if (raceMode == 4) {
								resultValues[0] = 0;
								if (raceWon) {
									prize += rewards[4][selectionInfo[1]][1] * 1000;
									pendingRankPoints = rewards[4][selectionInfo[1]][0];
									resultValues[13] += rewards[4][selectionInfo[1]][1] * 1000;
									result = 0;
								} else if (Car.gridSlots[0][0] <= Car.gridSlots[0][1]) {
									result = 1;
								} else if (Car.gridSlots[0][0] < Car.gridSlots[0][1]) {
									result = 2;
								} else {
									result = 3;
								}
							} else if (raceMode == 3) {
								if (raceWon) {
									prize += rewards[3][position][1] * 1000;
									pendingRankPoints = rewards[3][position][0];
									resultValues[0] = prizeValues[position];
									result = position;
								}
							} else if (raceMode == 2 && raceWon) {
								prize += rewards[2][position][1] * 1000;
								pendingRankPoints = rewards[2][position][0];
								resultValues[0] = prizeValues[position];
								result = position;
							}
							// A win adds the prize to score and money, both capped, keeps the best
							// result for this event and a better medal for this race type, and
							// leaves through state 40.
							if (raceWon) {
								totalScore += prize;
								money += prize;
								resultValues[15] = prize;
								if (raceMode != 1 && raceMode != 4 && raceMode != 5) {
									resultValues[0] = rewards[raceMode][position][1] * 1000;
								}
								if (totalScore > 9999999) {
									totalScore = 9999999;
								}
								if (money > 9999999) {
									money = 9999999;
								}
								int slot = selectionInfo[1] * 6 + selectionInfo[2];
								if (raceMode == 2) {
									// The mode 2 score, as the HUD shows it.
									int score = modeScore + resultValues[20];
									if (bestResults[slot] < score) {
										bestResults[slot] = score;
									}
								} else if (raceMode == 3) {
									// Mode 3 keeps the lowest time, with 0 meaning no time yet.
									if (bestResults[slot] == 0 || bestResults[slot] > resultValues[21]) {
										bestResults[slot] = resultValues[21];
									}
								} else if (bestResults[slot] < prize) {
									bestResults[slot] = prize;
								}
								if (result <= 2) {
									int medalSlot = selectionInfo[1] * 6 + raceMode;
									if (medals[medalSlot] == 0 || medals[medalSlot] > result + 1) {
										medals[medalSlot] = (byte) (result + 1);
									}
								}
								setPendingState(40);
								break;
							}
							// A lost mode 5 race costs the stake, with both totals floored at 0,
							// and then offers a retry through state 45.
							if (raceMode == 5) {
								totalScore -= prize;
								money -= prize;
								if (totalScore < 0) {
									totalScore = 0;
								}
								if (money < 0) {
									money = 0;
								}
							}
							setPendingState(45);
							break;
						}
						finishTimer += tick;
					}
				}
				// The mode 3 time follows the timer until the race ends, then stays frozen for the
				// result.
				if (raceMode == 3 && !raceFinished) {
					resultValues[21] = getElapsedTime();
				}
				panView(0, 0);
				if (slowMotion) {
					setClipRect(0, 0, 128, 160);
					paintTitle(SoundManager.getString(messageId), 10);
					paintScreen();
				} else {
					renderRoad();
					paintScreen();
				}
				if (slowMotion) {
					drawHudExtras();
				}
				stateChanged = false;
				if (cheatsEnabled && debugOverlay) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 12);
					graphics.setColor(16711680);
					graphics.drawString(new StringBuffer().append("seg: ").append(playerCar.segment).append(" x,y: ")
							.append(playerCar.lateral).append(",").append(playerCar.segmentOffset).toString(), 0, 0, 0);
				}
				if ((frameCount & 7) == 0) {
				}
				break;

			// Pre-race pause after begin(). The title and lost prize show while preRaceTime counts
			// up to 14000 ticks, 3.5 s; then the cars reset and the player restarts through the
			// black respawn screen, state 51.
			case 48: // pre-race intro
				raceEventFlags = 0;
				panView(0, 0);
				preRaceTime += tick;
				updateCamera();
				if (preRaceTime >= 14000) {
					panView(0, 0);
					keyStates[6] = 0;
					meterValue = 0;
					Car.resetAll();
					showStartMessage = false;
					respawnTimer = 400;
					setStateWithParam(51, 47);
					// A rival closer than 10000 is moved 10240 away so the restart does not put
					// the two cars together.
					if (rivalCar.active && !rivalCar.crashed && rivalCar.state != 3 && rivalCar.state != 2) {
						int distance = Math.abs(playerCar.distanceTo(rivalCar));
						int unusedValue = 0;
						if (distance < 10000) {
							rivalCar.placeNear(playerCar, 10240);
							rivalCar.boostTime = 0;
						}
					}
					// In mode 5 a restart before lap 2 grants 30 more time and posts event 15.
					if (raceMode == 5 && playerCar.lap < 2) {
						extraTime += 30;
						triggerEvent(15);
					}
				}
				if (showStartMessage) {
					panView(0, 0);
					paintTitle(SoundManager.getString(47), 13);
					paintScreen();
				}
				break;

			// Start countdown. The camera lowers during the first phase, countdown frames show in
			// phases 2 to 4, throttle use is tracked for the launch bonus, and phase 5 starts the
			// race.
			case 50: { // start countdown
				graphics.setClip(0, 20, 128, 129);
				countdownTime += tick;
				Car.updateAll(tick);
				int countdownFrame = -1;
				// Phases begin at 6000, 8400, 10800, 13200 and 15600 ticks: after 1.5 s, then
				// every 0.6 s.
				if (countdownTime > 6000) {
					subState = 1;
				}
				if (countdownTime > 8400) {
					subState = 2;
				}
				if (countdownTime > 10800) {
					subState = 3;
				}
				if (countdownTime > 13200) {
					subState = 4;
				}
				if (countdownTime > 15600) {
					subState = 5;
				}
				switch (subState) {
				case 0: {
					cameraElevation = 400;
					// Eases the camera down from elevation 1200 to 400 over the first phase. Halfway,
					// at 3000 ticks, zoom is 2048 and the elevation is 400 + 200 = 600.
					int zoom = 4096 - (countdownTime << 12) / 6000;
					cameraElevation += (zoom * zoom >> 12) * 800 >> 12;
					playerCar.gear = 0;
					if (countdownTime > 6000) {
						subState++;
					}
					break;
				}
				case 1:
					cameraElevation = 400;
					if (countdownTime > 8400) {
						subState++;
					}
					break;
				case 2:
					cameraElevation = 400;
					countdownFrame = 1;
					if (countdownTime > 10800) {
						subState++;
					}
					break;
				case 3:
					cameraElevation = 400;
					countdownFrame = 2;
					if (countdownTime > 13200) {
						subState++;
					}
					break;
				case 4:
					playerCar.gear = 1;
					countdownFrame = 3;
					if (countdownTime > 15600) {
						subState++;
					}
					break;
				case 5: {
					rivalPlaced = false;
					countdownFrame = -1;
					playerCar.speed = 0;
					int launch;
					// a well-timed throttle at the start earns a bonus
					if ((launch = (throttleAtStart - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
						nitroLevel = nitroCapacity / 4;
						soundEvents |= 0x80000;
					}
					// Mode 3 starts its timer as the race starts.
					if (raceMode == 3) {
						startTimer();
					}
					setPendingState(47);
					soundEvents |= 0x40000;
					break;
				}
				default:
					break;
				}
				updateCamera();
				playerCar.speed = 0;
				renderRoad();
				paintScreen();
				graphics.setClip(0, 0, 128, 160);
				if (countdownTime >= 6000 && countdownTime < 8400) {
					drawStringById(0, 64, 81, 17);
				}
				if (countdownFrame != -1) {
					Car.hudSprite.paintFrame(graphics, countdownFrame, 64, 80, 0);
				}
				int previousSpeed = playerCar.speed;
				int topSpeed = playerCar.speeds[1];
				// Holding slot 6 or slot 3 moves speed toward 150% of speeds[1] by tick * 3 / 4096
				// of the gap, after calling accelerate; otherwise speed moves toward 0. Bits
				// 0x20000 and 0x40000 mark crossing speeds[1] upward and downward.
				if (keyStates[6] <= 0 && keyStates[3] <= 0) {
					playerCar.speed = playerCar.speed + (Math.min(Math.max(tick * 3, 0), 4096) * (0 - playerCar.speed) >> 12);
				} else {
					playerCar.accelerate(tick);
					playerCar.speed = playerCar.speed
							+ (Math.min(Math.max(tick * 3, 0), 4096) * (topSpeed * 150 / 100 - playerCar.speed) >> 12);
				}
				if (previousSpeed < topSpeed && playerCar.speed >= topSpeed) {
					soundEvents |= 0x20000;
					break;
				}
				if (previousSpeed >= topSpeed && playerCar.speed < topSpeed) {
					soundEvents |= 0x40000;
				}
				break;
			}

			// Respawn screen. It stays black for respawnTimer ticks, 400 or 100 ms from the
			// pre-race state, then puts the player back at lateral 0 on the same segment, clears
			// crash state and restarts the cars before going to nextState.
			case 51: // respawn fade
				graphics.setColor(0);
				graphics.setClip(0, 0, 128, 160);
				graphics.fillRect(0, 0, 128, 160);
				if ((respawnTimer -= tick) < 0) {
					playerCar.place(playerCar.lap, playerCar.segment, playerCar.segmentOffset, 0);
					respawnX = playerCar.lateral;
					playerCar.offRoad = false;
					playerCar.crashed = false;
					playerCar.stunTime = 0;
					Car.eventTimer = 0;
					Car.eventIndex = -1;
					Car.restartAll();
					setPendingState(nextState);
				}
				break;

			default:
				break;
			}
		} catch (Throwable error) {
			error.printStackTrace();
			currentState = -1;
		}
		// key counters advance every frame; the last two keys toggle sign
		for (int key = 0; key < 15; key++) {
			// For slots below 13 the counter stays positive while held, so keyStates turns
			// negative only on the frame after keyReleased. For slots 13 and 14 the count is
			// negated right after its first increment, so they read negative one frame shortly
			// after the press and then return to 0.
			keyStates[key] = keyCounters[key];
			if (keyCounters[key] != 0) {
				if (keyCounters[key] < 0) {
					keyCounters[key] = 0;
				} else if (keyCounters[key] < 126) {
					keyCounters[key]++;
					if (key >= 13) {
						keyCounters[key] = (byte) -keyCounters[key];
					}
				}
			}
		}
		// justEntered is true for exactly the one frame after a setPendingState call.
		interrupted = false;
		justEntered = enterPending;
		enterPending = false;
	}

	// Redraws the header strip alone: the menu background and the title drawStatusBar puts there.
	private static void drawHeaderOnly() {
		setClipRect(0, 0, 128, menuSprites[1].getFrameHeight(1));
		drawBackground();
		drawStatusBar(false);
		setClipRect(0, 0, 128, 160);
	}

	// Slow motion keeps the bars paintTitle draws at the top and bottom, and the scene runs between
	// them.
	private static void drawHudExtras() {
		graphics.setClip(0, 26, 128, 118);
		renderRoad();
		graphics.setClip(0, 0, 128, 160);
	}

	// Frames the strip where drawHeader shows the car name, with white lines as region select
	// frames its image.
	private static void drawFrame() {
		int y = menuSprites[1].getFrameHeight(1) + 46;
		graphics.setColor(16777215);
		graphics.drawLine(0, y, 128, y);
		y += menuSprites[0].getFrameHeight(0) + 2;
		graphics.drawLine(0, y, 128, y);
	}

    static {
        char[][] keypadChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        initialized = false;
        loaded = false;
        resourcesReady = false;
        fontsLoaded = false;
        // Character code of each glyph in glyph order. State 2 inverts it into fontCharMaps.
        fontCharCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33,
                39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76,
                77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
                203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
                531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
                551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
        charBuffer = new char[12];

        // Prize per effect kind, indexed by the kind argument of applyEffect.
        effectPrizes = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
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
        spritesToLoad = null;
        byte[] digitKeyPairs = {0, 1, 1, 0, 2, 7, 3, 5, 4, 6, 5, 3, 6, 4, 7, 2, 8, 9, 9, 8};
        languageChanged = true;
        keyTapCount = 0;
        keyTapIndex = 0;
        // Seven line colours per row for drawColorBars: paintBars uses row 0 for the empty part of
        // the bar and row 1 for the bonus part.
        colorLevels = new int[][]{{16316664, 16316664, 15790320, 15790320, 10531000, 10531000, 11053232},
                {16304128, 16304128, 16304128, 16304128, 16304128, 16304128, 16310288},
                {51200, 51200, 51200, 51200, 57360, 57360, 57360}};
        barColor = 6610664;
        // Per race type, three rows of {rank points, prize in thousands}. Modes 4 and 5 pick the
        // row by region and the others by place.
        rewards = new byte[][][]{{{30, 30}, {20, 20}, {10, 10}}, {{80, 80}, {60, 60}, {40, 40}},
                {{50, 50}, {30, 30}, {20, 20}}, {{60, 60}, {40, 40}, {20, 20}}, {{40, 40}, {30, 30}, {20, 20}},
                {{100, 100}, {80, 80}, {60, 60}}};
        // Rank points needed for each rank step. There are 20, so rank tops out at 20.
        rankSteps = new byte[]{10, 30, 30, 40, 20, 60, 30, 30, 30, 50, 40, 50, 30, 40, 40, 50, 50, 50, 50, 50};
        // Per wall style: band count, second band colour and a third value. renderRoad picks the
        // style by the wall colour.
        rankColors = new int[][]{{1, 16777215, 0}, {5, 65535, 0}, {8, 16776960, 0}};
    }

    /**
     * Stores the display, takes the whole screen, allocates the key arrays and queues state 1 for
     * the first frame.
     */
    GameCanvas(MIDlet midlet, Display display) {
        GameCore.display = display;
        setFullScreenMode(true);
        // keyStates and keyCounters both hold 15 entries. Any key or action index used with them
        // must stay below 15.
        keyStates = new byte[15];
        keyCounters = new byte[15];
        setPendingState(1);
        // previousState, nextState and resumeState start at -1, which means "none yet". Together with
        // stateChanged being true, this makes the first frame treat the pending state 1 as a fresh
        // entry.
        previousState = -1;
        nextState = -1;
        resumeState = -1;
        stateChanged = true;
    }

    /**
     * Called when the canvas leaves the screen. It freezes the race timer, stops repaints and
     * sound, and drops held keys; a second call while paused does nothing.
     */
    public final void hideNotify() {
        if (paused) return;
        if (!paused) {
            stopTimer();
            paused = true;
            stateChanged = true;
            clearActionStates();
            try {
                SoundManager.stopAll();
                return;

            } catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * Resetting lastTime keeps the hidden period out of the next frame's delta, and interrupted
     * makes a running race open the pause menu.
     */
    public final void showNotify() {
        stateChanged = true;
        interrupted = true;
        clearActionStates();
        GameCanvas.lastTime = System.currentTimeMillis();
        if (paused) {
            paused = false;
            // State 35 is not resumed directly. After a real pause it is sent to state 28 and
            // goToBetScreen is set. This branch runs only if hideNotify set paused first.
            if (currentState == 35) {
                setPendingState(28);
                goToBetScreen = true;
            }
        }
    }

    /**
     * Ending the loop this way lets run reach destroyApp.
     */
    static void stopGame() {
        currentState = -1;
    }

    /**
     * Frame loop on its own thread. repaint only queues a paint, so each pass waits, yielding,
     * until 83 ms have passed since it started, about 12 frames a second. When currentState goes
     * negative the loop ends and the MIDlet is destroyed.
     */
    public final void run() {
        try {
            setFullScreenMode(true);
            running = true;
            while (currentState >= 0) {
                savedTime = System.currentTimeMillis();
                if (!paused) {
                    repaint();
                }
                // Each frame lasts at least 83 ms
                while (System.currentTimeMillis() - savedTime < 83L) {
                    Thread.yield();
                }
                while (System.currentTimeMillis() - savedTime < 83L) {
                    Thread.yield();
                }

            }

        } catch (Exception exception) {
            exception.printStackTrace();
            currentState = -1;
        }
        GloftNSR2.instance.destroyApp(true);
    }

    /**
     * keyCounters per slot is 0 when idle, a positive press count while held, and negative once
     * released. A repeat press while held is ignored, and a press after a release starts again
     * from 0. The count stops at 126 so the byte never wraps.
     */
    protected final void keyPressed(final int keyCode) {
        final byte slot = mapKeyToIndex(keyCode);
        if (GameCanvas.keyCounters[slot] > 0) {
            return;
        }
        if (GameCanvas.keyCounters[slot] < 0) {
            GameCanvas.keyCounters[slot] = 0;
        }
        if (GameCanvas.keyCounters[slot] < 126) {
            ++GameCanvas.keyCounters[slot];
        }
    }

    /**
     * A held key becomes negative with the same magnitude, and a key not held is left alone.
     */
    protected final void keyReleased(final int keyCode) {
        final byte slot = mapKeyToIndex(keyCode);
        if (GameCanvas.keyCounters[slot] > 0) {
            GameCanvas.keyCounters[slot] = (byte) (-GameCanvas.keyCounters[slot]);
        }
    }

    // Maps a device key code to an internal key slot (0..14).
    private static byte mapKeyToIndex(final int keyCode) {
        // The two soft key codes are checked first. Slot 0 is the fallback for every unmapped key,
        // and hasPendingActions ignores it.
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        if (keyCode == -10) {
            return 0;
        }
        gameActions: {
            try {
                final int gameAction;
                // Game actions are tried before raw codes, so arrows and fire map on devices with
                // their own codes. Number keys that getGameAction maps to no action fall through
                // to the digit checks below.
                if ((gameAction = GloftNSR2.gameCanvas.getGameAction(keyCode)) == Canvas.UP) {
                    return 3;
                }
                if (gameAction == Canvas.LEFT) {
                    return 5;
                }
                if (gameAction == Canvas.RIGHT) {
                    return 7;
                }
                if (gameAction == Canvas.DOWN) {
                    return 9;
                }
                if (gameAction == Canvas.FIRE) {
                    return 6;
                }
                break gameActions;
            }
            catch (Exception ex) {}
        }
        // Raw navigation codes, used when getGameAction throws or returns no match.
        if (keyCode == -1) {
            return 3;
        }
        if (keyCode == -3) {
            return 5;
        }
        if (keyCode == -4) {
            return 7;
        }
        if (keyCode == -2) {
            return 9;
        }
        if (keyCode == -5) {
            return 6;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 12;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 11;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            return 3;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 5;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            return 6;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 7;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 9;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 10;
        }
        if (keyCode == -6) {
            return 13;
        }
        if (keyCode == -7) {
            return 14;
        }
        return 0;
    }

    /**
     * Clearing both the snapshot and the counters means a key held now is ignored until it is
     * pressed again.
     */
    private static void clearActionStates() {
        for (int i = 0; i < 15; ++i) {
            GameCanvas.keyStates[i] = 0;
            GameCanvas.keyCounters[i] = 0;
        }
    }

    /**
     * Slot 0 is skipped because every unmapped key lands there.
     */
    private static boolean hasPendingActions() {
        for (int i = 1; i < 15; ++i) {
            if (GameCanvas.keyStates[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static void setPendingState(final int state) {
        // Keeps the old state, clears subState and flags a redraw so the next frame sees the
        // change.
        previousState = currentState;
        currentState = state;
        GameCanvas.subState = 0;
        stateChanged = true;
        enterPending = true;
    }

    /**
     * The state being entered reads nextState later: states 12, 13 and 51 go there when done.
     */
    static void setStateWithParam(final int state, final int nextState) {
        setPendingState(state);
        GameCanvas.nextState = nextState;
    }

    /**
     * Starts a banner with the given string. Case 47 draws it over the next three frames and then
     * shows it for bannerTimer.
     */
    static void resetAnimation(final int bannerTextId) {
        GameCanvas.bannerTimer = 0;
        GameCanvas.bannerStep = 2;
        GameCanvas.bannerTextId = bannerTextId;
    }

    /**
     * Sums each stat's percentage over all eight categories for the level that setup chooses in
     * each, then turns the sums into 12-bit factors.
     */
    private static void accumulateCoefficients(final int[] modifiers, final byte[] setup) {
        for (int i = 0; i < 4; ++i) {
            modifiers[i] = 0;
        }
        for (int j = 0; j < 8; ++j) {
            for (int k = 0; k < 4; ++k) {
                // setup[j] picks which option of row j contributes, so each entry must be a valid
                // index into upgradeStats[j].
                modifiers[k] += GameCanvas.upgradeStats[j][setup[j]][k];
            }
        }
        for (int l = 0; l < 4; ++l) {
            // Summed percentages become 12-bit fixed point, then are scaled by trackSettings as a
            // percent. A sum of 50 with scale 100 gives 2048, which is 0.5. Dividing before
            // multiplying truncates early.
            modifiers[l] = (modifiers[l] << 12) / 100 * GameCanvas.trackSettings[l] / 100;
        }
    }

    private static int scaleWithTable(int value, final int stat, final int[] modifiers) {
        int factor;
        if (stat == 1) {
            factor = -modifiers[stat];
        }
        else {
            factor = modifiers[stat];
        }
        // Applies a 12-bit factor as a relative change. value = 1000 with factor 2048 gives 1500; for
        // slot 1 the factor is negated, giving 500.
        value += value * factor >> 12;
        return value;
    }

    /**
     * Compares the preview's effect on a stat with the fitted setup's: palette 2 when the preview
     * raises it, 3 when it lowers it, 0 when equal. Value 1000 with preview factor 410 and fitted
     * 0 gives a difference of 100, so palette 2.
     */
    private static void setStatPalette(final int value, final int stat) {
        final int delta;
        if ((delta = (value * GameCanvas.previewModifiers[stat] >> 12) - (value * GameCanvas.fittedModifiers[stat] >> 12)) > 0) {
            GameCanvas.fonts[0].currentPalette = 2;
            return;
        }
        if (delta < 0) {
            GameCanvas.fonts[0].currentPalette = 3;
            return;
        }
        GameCanvas.fonts[0].currentPalette = 0;
    }

    /**
     * Makes the preview the car's setup.
     */
    private static void saveRow(final int car) {
        for (int i = 0; i < 8; ++i) {
            GameCanvas.carSetup[car][i] = GameCanvas.previewSetup[i];
        }
    }

    /**
     * Starts a preview from the car's current setup.
     */
    private static void loadRow(final int car) {
        for (int i = 0; i < 8; ++i) {
            GameCanvas.previewSetup[i] = GameCanvas.carSetup[car][i];
        }
    }

    // Pre-renders steps progressively larger copies of an actor frame (scale (j + 1) / steps, 12-bit fixed point).
    private static void buildScaledFrames(final int slot, final int spriteIndex, final int frame, final int steps) {
        // bounds come back as left, top, right and bottom relative to the anchor, so width and
        // height are their differences.
        final int[] bounds = new int[4];
        final Sprite sprite = GameCanvas.gameSprites[spriteIndex];
        final byte[] pixels = Sprite.pixelBuffer;
        sprite.getFrameRect(bounds, frame, 0, 0, 0);
        final int width = bounds[2] - bounds[0];
        final int height = bounds[3] - bounds[1];
        final byte[] raster = new byte[width * height];
        for (int i = 0; i < raster.length; ++i) {
            raster[i] = 0;
        }
        // Offsetting by the negated bounds origin puts the frame's top-left at (0, 0) of the width by
        // height raster.
        sprite.rasterize(raster, width, height, frame, -bounds[0], -bounds[1]);
        final byte[] offsets = new byte[steps << 1];
        final Image[] stepImages = new Image[steps];
        for (int j = 0; j < steps; ++j) {
            // Scale for step j in 12-bit fixed point. With steps = 4 the steps are 1024, 2048, 3072
            // and 4096, so the last image is full size.
            final int scale = (j + 1 << 12) / steps;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
            }
            // Each step keeps the scaled offset of the frame's top-left from its anchor, so
            // drawFrame places the smaller image around the same anchor as the full one.
            offsets[j << 1] = (byte)(bounds[0] * scale >> 12);
            offsets[(j << 1) + 1] = (byte)(bounds[1] * scale >> 12);
            for (int k = 0; k < scaledHeight; ++k) {
                for (int l = 0; l < scaledWidth; ++l) {
                    // Nearest-neighbour sampling about the centre: each output pixel maps back
                    // through 1/scale into the full-size raster and is clamped to its edges.
                    int srcX = (l - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (k - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= width) {
                        srcX = width - 1;
                    }
                    if (srcY < 0) {
                        srcY = 0;
                    }
                    if (srcY >= height) {
                        srcY = height - 1;
                    }
                    // Writes into the shared Sprite.pixelBuffer with row stride scaledWidth. The buffer
                    // must hold at least width * height bytes for the full-size step.
                    pixels[l + k * scaledWidth] = raster[srcX + srcY * width];
                }
            }
            // Renders the scaled pixels with the sprite's current palette into the image for this
            // step.
            stepImages[j] = Image.createImage(sprite.render(sprite.palettes[sprite.currentPalette], false, sprite.currentPalette, pixels, scaledWidth, scaledHeight, true, 0), 0, Sprite.pixelFormat);
        }
        GameCanvas.animFrames[slot] = offsets;
        GameCanvas.frameImages[slot] = stepImages;
    }

    static int drawFrame(int slot, int progress, final int x, final int y, final int transform) {
        final Image[] stepImages;
        final int length = (stepImages = GameCanvas.frameImages[slot]).length;
        if (progress > 4096) {
            progress = 4096;
        }
        final int step;
        // progress is in 12-bit fixed point and is expected in 1..4096. Index = (length * progress -
        // 1) >> 12, so with 4 images progress = 1024 picks 0 and 4096 picks 3. The image is then shifted
        // by that step's stored offset.
        final int offsetIndex = (step = (length * progress - 1) >> 12) << 1;
        final byte[] offsets = GameCanvas.animFrames[slot];
        final int drawX = x + offsets[offsetIndex];
        final int drawY = y + offsets[offsetIndex + 1];
        final Image image;
        GameCanvas.graphics.drawRegion(image = stepImages[step], 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[transform], drawX, drawY, 0);
        return step;
    }

    /**
     * Trims the rectangle to the current clip before filling and skips it when it lies fully
     * outside. With clip 0 to 128, x -10 and width 30, it fills from x 0 with width 20.
     */
    private static void fillClipped(final int x, final int y, int width, int height) {
        final int clipLeftX = GameCanvas.graphics.getClipX();
        final int clipRightX = clipLeftX + GameCanvas.graphics.getClipWidth();
        final int clipTopY = GameCanvas.graphics.getClipY();
        final int clipBottomY = clipTopY + GameCanvas.graphics.getClipHeight();
        if (x >= clipRightX || x + width < clipLeftX || y >= clipBottomY || y + height < clipTopY) {
            return;
        }
        int drawX = x;
        int drawY = y;
        if (drawX < clipLeftX) {
            width -= clipLeftX - drawX;
            drawX = clipLeftX;
        }
        if (drawX + width >= clipRightX) {
            width -= drawX + width - clipRightX;
        }
        if (drawY < clipTopY) {
            height -= clipTopY - drawY;
            drawY = clipTopY;
        }
        if (drawY + height >= clipBottomY) {
            height -= drawY + height - clipBottomY;
        }
        GameCanvas.graphics.fillRect(drawX, drawY, width, height);
    }

    /**
     * Fills the triangle and hands the same corners to Sprite.recordTriangle.
     */
    static void fillTriangleRecorded(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        GameCanvas.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        Sprite.recordTriangle(GameCanvas.graphics, x1, y1, x2, y2, x3, y3);
    }

    // Draws a time in milliseconds as "MM:SS.hh", optionally over a filled box of color boxColor.
    private static void drawTimeText(final int ms, final int unused, final int x, final int y, final int anchor, final boolean boxed, final int boxColor) {
        // 83456 ms gives minutes 1, seconds 23 and hundredths 45, so "01:23.45"; minutes above 99
        // show as 99.
        final int minutes = Math.min(Math.max(ms / 60000, 0), 99);
        final int seconds = ms % 60000 / 1000;
        final int hundredths = ms % 1000 / 10;
        int pos = GameCanvas.charBuffer.length - 1;
        GameCanvas.charBuffer[pos--] = (char)(hundredths % 10 + 48);
        GameCanvas.charBuffer[pos--] = (char)(hundredths / 10 + 48);
        GameCanvas.charBuffer[pos--] = '.';
        GameCanvas.charBuffer[pos--] = (char)(seconds % 10 + 48);
        GameCanvas.charBuffer[pos--] = (char)(seconds / 10 + 48);
        GameCanvas.charBuffer[pos--] = ':';
        GameCanvas.charBuffer[pos--] = (char)(minutes % 10 + 48);
        GameCanvas.charBuffer[pos--] = (char)(minutes / 10 + 48);
        // fontMode is 6 during the draw and reset to -1 afterwards.
        Sprite.fontMode = 6;
        if (boxed) {
            GameCanvas.graphics.setColor(boxColor);
            int boxX = x;
            int boxY = y;
            // The 42 px box follows the anchor: right-anchored moves it 42 left and centred 21
            // left, bottom-anchored one line up and vertically centred half a line up.
            if ((anchor & 8) != 0) {
                boxX -= 42;
            }
            else if ((anchor & 1) != 0) {
                boxX -= 21;
            }
            if ((anchor & 0x20) != 0) {
                boxY -= Sprite.lineHeight;
            }
            else if ((anchor & 2) != 0) {
                boxY -= Sprite.lineHeight >> 1;
            }
            fillClipped(boxX, boxY, 42, Sprite.lineHeight);
        }
        drawText(new String(GameCanvas.charBuffer, pos + 1, GameCanvas.charBuffer.length - pos - 1), x, y, anchor);
        Sprite.fontMode = -1;
    }

    /**
     * Returns the pixel width of what was drawn, which callers use to place text beside the
     * number.
     */
    private static int drawNumberText(final int value, final int unitId, final int decimals, final int x, final int y, final int anchor) {
        drawText(formatNumber(value, unitId, decimals), x, y, anchor);
        return Sprite.lastWidth;
    }

    // Formats value right-aligned in the char buffer; decimals places a decimal point, unitId >= 0 appends that text.
    private static String formatNumber(final int value, final int unitId, final int decimals) {
        // Digits are written backwards from the end of charBuffer, after the unit if there is one,
        // and the result is the used tail of the buffer.
        int digits = 0;
        int negative;
        if (value < 0) {
            negative = 1;
        }
        else {
            negative = 0;
        }
        int rest = Math.abs(value);
        int pos = GameCanvas.charBuffer.length - 1;
        if (unitId >= 0) {
            final char[] unit;
            final int length = (unit = SoundManager.getString(unitId).toCharArray()).length;
            final int unitStart = pos - length;
            System.arraycopy(unit, 0, GameCanvas.charBuffer, unitStart + 1, length);
            // A unit string goes at the very end, preceded by a space.
            GameCanvas.charBuffer[unitStart] = ' ';
            pos = unitStart - 1;
        }
        do {
            ++digits;
            GameCanvas.charBuffer[pos--] = (char)(rest % 10 + 48);
            rest /= 10;
            // A '.' goes in after decimals digits, so 12345 with decimals = 2 gives "123.45".
            if (decimals == digits) {
                GameCanvas.charBuffer[pos--] = '.';
            }
            // For string ids 65 and 60, digits are grouped in threes with spaces between them.
            if ((unitId == 65 || unitId == 60) && digits % 3 == 0 && rest > 0) {
                GameCanvas.charBuffer[pos--] = ' ';
            }
        } while (pos >= 0 && rest > 0);
        // The sign goes in front of the digits.
        if (negative != 0) {
            GameCanvas.charBuffer[pos--] = '-';
        }
        return new String(GameCanvas.charBuffer, pos + 1, GameCanvas.charBuffer.length - pos - 1);
    }

    // Returns the index where the line starting at start should break to fit in width maxWidth.
    private static int findLineBreak(final String text, final int unused, final int start, final int maxWidth) {
        // When even the first word is too wide, breakAt stays at start; wrapText takes that as the
        // end of the text.
        final int length = text.length();
        boolean inWord = true;
        int width = 0;
        int breakAt = start;
        int pos = start;
        int wordStart = start;
        // Width grows word by word. Whole words are measured with measureSegment, and each space
        // between words adds 4. breakAt is the last point that still fits: a space, or just past a
        // newline or the string end.
        while (width < maxWidth) {
            if (pos == length || text.charAt(pos) == '\n') {
                if (inWord) {
                    GameCanvas.fonts[0].measureSegment(text, wordStart, pos);
                    width += Sprite.lastWidth;
                }
                if (width >= maxWidth) {
                    break;
                }
                breakAt = pos + ((pos >= length) ? 0 : 1);
                break;
            }
            else if (inWord) {
                if (text.charAt(pos) == ' ') {
                    GameCanvas.fonts[0].measureSegment(text, wordStart, pos);
                    width += Sprite.lastWidth;
                    if (width >= maxWidth) {
                        break;
                    }
                    breakAt = pos;
                    inWord = false;
                }
                else {
                    ++pos;
                }
            }
            else if (text.charAt(pos) == ' ') {
                width += 4;
                ++pos;
            }
            else {
                wordStart = pos;
                inWord = true;
            }
        }
        return breakAt;
    }

    /**
     * Replaces break spaces with newlines. When findLineBreak cannot advance, the rest of the text
     * stays on one line.
     */
    private static String wrapText(final String text, final int unused, final int maxWidth) {
        int start = 0;
        final int length = text.length();
        final StringBuffer sb = new StringBuffer();
        sb.append(text);
        while (start != length) {
            int lineEnd;
            if ((lineEnd = findLineBreak(text, 0, start, maxWidth)) == start) {
                lineEnd = length;
            }
            if (lineEnd != length && text.charAt(lineEnd - 1) != '\n') {
                // The break space is replaced in place, so sb keeps its length and its indices
                // match text. A break that already follows a newline needs no change.
                sb.setCharAt(lineEnd, '\n');
            }
            start = lineEnd;
        }
        return sb.toString();
    }

    private static void drawStringById(final int id, final int x, final int y, final int anchor) {
        drawText(SoundManager.getString(id), x, y, anchor);
    }

    /**
     * All text goes through font 0 with its current palette.
     */
    private static void drawText(final String text, final int x, final int y, final int anchor) {
        GameCanvas.fonts[0].drawString(GameCanvas.graphics, text, x, y, anchor);
    }

    private static void drawTextOutlined(final String text, final int x, final int y, final int anchor) {
        GameCanvas.fonts[0].drawStringOutlined(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * Wipes career progress and per-save choices. Language, sound option and the extras icon flag
     * are left as they are.
     */
    private static void resetGameState() {
        GameCanvas.ownerNameSet = false;
        GameCanvas.ownerName = null;
        GameCanvas.metricUnits = false;
        for (int i = 0; i < GameCanvas.selectionInfo.length; ++i) {
            GameCanvas.selectionInfo[i] = 0;
        }
        for (int j = 0; j < GameCanvas.seenEvents.length; ++j) {
            GameCanvas.seenEvents[j] = 0;
        }
        GameCanvas.seenCars = 0;
        GameCanvas.totalScore = 0;
        GameCanvas.money = 0;
        GameCanvas.rankProgress = 0;
        GameCanvas.rank = 0;
        GameCanvas.unlockedCars = 1;
        GameCanvas.careerLevel = 0;
        for (int k = 0; k < GameCanvas.carSetup.length; ++k) {
            for (int l = 0; l < GameCanvas.carSetup[k].length; ++l) {
                GameCanvas.carSetup[k][l] = 0;
            }
        }
        for (int car = 0; car < GameCanvas.ownedUpgrades.length; ++car) {
            for (int category = 0; category < GameCanvas.ownedUpgrades[car].length; ++category) {
                // After a reset, ownedUpgrades, seenUpgrades, unlockedCars and boughtCars are 1, and
                // the other counters, flags and tables are 0.
                GameCanvas.ownedUpgrades[car][category] = 1;
            }
        }
        for (int i = 0; i < GameCanvas.seenUpgrades.length; ++i) {
            GameCanvas.seenUpgrades[i] = 1;
        }
        GameCanvas.boughtCars = 1;
        for (int i = 0; i < GameCanvas.bestResults.length; ++i) {
            GameCanvas.bestResults[i] = 0;
        }
        for (int i = 0; i < GameCanvas.medals.length; ++i) {
            GameCanvas.medals[i] = 0;
        }
    }

   // Saves (true) or loads (false) the settings record; fields sit at fixed offsets after the tag byte 27.
   private static boolean syncRecords(boolean writeToFlash) {
      // Record layout: 0 tag, 1 language, 2 name flag, 3 to 9 name, 10 units, 11 sound, 12 extras
      // icon, 13 to 16 selectionInfo, 17 to 19 seenEvents, 20 and 21 seenCars, 22 to 37
      // seenUpgrades, 38 to 49 score, money and rank progress, 50 rank, 51 and 52 car masks, 53 to
      // 84 setups, 85 to 116 owned upgrades, 117 to 188 best results, 189 to 206 medals.
      RecordStore store = null;
      RecordEnumeration enumeration = null;

      try {
         // Only bytes 0 to 206 are used; the rest of the 317 stay zero. These offsets hold only
         // while regionCount is 3 and carCount is 4; other counts make the sections below overlap.
         byte[] data = new byte[317];
         // The store is created when missing, and only its first record is read or written.
         store = RecordStore.openRecordStore("ASP4", true);
         enumeration = store.enumerateRecords(null, null, false);
         if (writeToFlash) {
            data[0] = 27;
            data[1] = (byte)language;
            data[2] = (byte)(ownerNameSet ? 1 : 0);
            if (ownerNameSet) {
               byte[] nameBytes = ownerName.getBytes();

               for(int i = 0; i < 7; ++i) {
                  if (i < nameBytes.length) {
                     data[i + 3] = nameBytes[i];
                  } else {
                     data[i + 3] = 0;
                  }
               }
            }

            data[10] = (byte)(metricUnits ? 1 : 0);
            data[11] = (byte)soundOption;
            data[12] = (byte)(showExtrasIcon ? 1 : 0);
            System.arraycopy(selectionInfo, 0, data, 13, 4);
            System.arraycopy(seenEvents, 0, data, 17, regionCount);
            data[20] = (byte)(seenCars >>> 8);
            data[21] = (byte)seenCars;

            for(int i = 0; i < 8; ++i) {
               data[22 + (i << 1)] = (byte)(seenUpgrades[i] >>> 8);
               data[22 + (i << 1) + 1] = (byte)seenUpgrades[i];
            }

            data[38] = (byte)(totalScore >> 24);
            data[39] = (byte)(totalScore >>> 16);
            data[40] = (byte)(totalScore >>> 8);
            data[41] = (byte)totalScore;
            data[42] = (byte)(money >> 24);
            data[43] = (byte)(money >>> 16);
            data[44] = (byte)(money >>> 8);
            data[45] = (byte)money;
            data[46] = (byte)(rankProgress >> 24);
            data[47] = (byte)(rankProgress >>> 16);
            data[48] = (byte)(rankProgress >>> 8);
            data[49] = (byte)rankProgress;
            data[50] = rank;
            data[51] = unlockedCars;
            data[52] = boughtCars;

            for(int i = 0; i < carCount; ++i) {
               System.arraycopy(carSetup[i], 0, data, 53 + (i << 3), 8);
               System.arraycopy(ownedUpgrades[i], 0, data, 85 + (i << 3), 8);
            }

            for(int i = 0; i < regionCount * 6; ++i) {
               data[117 + (i << 2)] = (byte)(bestResults[i] >> 24);
               data[117 + (i << 2) + 1] = (byte)(bestResults[i] >>> 16);
               data[117 + (i << 2) + 2] = (byte)(bestResults[i] >>> 8);
               data[117 + (i << 2) + 3] = (byte)bestResults[i];
            }

            System.arraycopy(medals, 0, data, 189, regionCount * 6);
            if (enumeration.hasNextElement()) {
               store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            return true;
         }

         try {
            byte[] stored;
            // A record with another tag is left unread and still reports success. An empty store
            // throws InvalidRecordIDException and gives false, which state 2 answers by resetting
            // and writing a fresh record.
            if ((stored = store.getRecord(enumeration.nextRecordId()))[0] == 27) {
               // Single bytes are read back signed, so a language or soundOption above 127
               // comes back negative.
               language = stored[1];
               ownerNameSet = stored[2] == 1;
               if (ownerNameSet) {
                  // The name is read as 7 ISO-8859-1 bytes with the padding trimmed.
                  ownerName = new String(stored, 3, 7, "ISO-8859-1").trim();
               }

               metricUnits = stored[10] != 0;
               soundOption = stored[11];
               showExtrasIcon = stored[12] != 0;
               System.arraycopy(stored, 13, selectionInfo, 0, 4);
               System.arraycopy(stored, 17, seenEvents, 0, regionCount);
               // Only the low 16 bits of seenCars are kept, and they are read back sign-extended:
               // 40000 saves as 0x9C40 and loads as -25536.
               seenCars = (short)((stored[20] & 255) << 8 | stored[21] & 255);

               for(int i = 0; i < 8; ++i) {
                  seenUpgrades[i] = (short)((stored[22 + (i << 1)] & 255) << 8 | stored[22 + (i << 1) + 1] & 255);
               }

               // Multi-byte values are big-endian, written the same way above.
               totalScore = (stored[38] & 255) << 24 | (stored[39] & 255) << 16 | (stored[40] & 255) << 8 | stored[41] & 255;
               money = (stored[42] & 255) << 24 | (stored[43] & 255) << 16 | (stored[44] & 255) << 8 | stored[45] & 255;
               rankProgress = (stored[46] & 255) << 24 | (stored[47] & 255) << 16 | (stored[48] & 255) << 8 | stored[49] & 255;
               rank = stored[50];
               unlockedCars = stored[51];
               boughtCars = stored[52];

               for(int i = 0; i < carCount; ++i) {
                  for(int j = 0; j < 8; ++j) {
                     carSetup[i][j] = stored[53 + (i << 3) + j];
                     ownedUpgrades[i][j] = stored[85 + (i << 3) + j];
                  }
               }

               for(int i = 0; i < regionCount * 6; ++i) {
                  bestResults[i] = (stored[117 + (i << 2)] & 255) << 24 | (stored[117 + (i << 2) + 1] & 255) << 16 | (stored[117 + (i << 2) + 2] & 255) << 8 | stored[117 + (i << 2) + 3] & 255;
               }

               System.arraycopy(stored, 189, medals, 0, regionCount * 6);
            }

            return true;
         } catch (InvalidRecordIDException e) {
            enumeration.reset();
         }

         return false;
      } catch (Exception e) {
         return false;
      } finally {
         if (enumeration != null) {
            enumeration.destroy();
         }

         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }
   }

   /**
    * Called when the player has to restart on the road: it halves the prize and enters the
    * pre-race state 48.
    */
   static void begin() {
      // This runs only once until showStartMessage is cleared again.
      if (!showStartMessage) {
         respawnX = playerCar.lateral;
         showStartMessage = true;
         preRaceTime = 0;
         Car.resetAll();
         playerCar.state = 1;
         currentState = 48;
         prizeLost = prize;
         // A positive prize is halved, and prizeLost keeps the part removed: prize 9 becomes 4
         // and prizeLost 5.
         if (prize > 0) {
            prize >>= 1;
         }

         prizeLost -= prize;
      }
   }

   /**
    * Pays out one effect: meterValue rises by meterDelta, nitroLevel by bonusDelta, HUD bits are
    * set and prize changes by effectPrizes[kind]. triggerEvent caps the meter and nitro
    * afterwards.
    */
   private static void applyEffect(boolean positive, int kind, int meterDelta, int bonusDelta, int amountSlot, int countSlot) {
      int amount = effectPrizes[kind];
      meterValue += meterDelta;
      nitroLevel += bonusDelta;
      soundEvents |= 524288;
      if (raceMode == 0 || raceMode == 1) {
         soundEvents |= 4;
      }

      // With raceMode 4, a positive effect takes the amount away from prize, flooring it at 0, and
      // from the amount counter. Every other case adds it. A slot of -1 leaves that counter alone.
      if (raceMode == 4 && positive) {
         if ((prize -= amount) < 0) {
            prize = 0;
         }

         soundEvents |= 64;
         if (amountSlot >= 0) {
            resultValues[amountSlot] -= amount;
         }

         if (countSlot >= 0) {
            ++resultValues[countSlot];
         }
      } else {
         prize += amount;
         soundEvents |= 64;
         if (amountSlot >= 0) {
            resultValues[amountSlot] += amount;
         }

         if (countSlot >= 0) {
            ++resultValues[countSlot];
         }
      }

   }

   /**
    * Maps an event number to applyEffect arguments, caps the meter at 250 and nitro at capacity,
    * then decides whether the event's message, string event + 20, replaces the one showing.
    */
   static void triggerEvent(int event) {
      switch (event) {
         case 0:
            applyEffect(false, 2, 2, 10, 5, 6);
            break;
         case 1:
            applyEffect(false, 3, 3, 20, 7, 8);
            break;
         case 2:
            applyEffect(true, 1, 2, 25, 14, -1);
            break;
         case 3:
            // Event 3 pays only above this speed.
            if (playerCar.speed > 227555) {
               applyEffect(false, 3, 3, 512, 11, 12);
            }
            break;
         case 4:
            applyEffect(false, 1, 2, 256, 9, 10);
            break;
         case 5:
            if (raceMode != 4 && playerCar.speed > 170666) {
               int ratio;
               if (playerCar.speed >= 341333) {
                  ratio = 4096;
               } else {
                  // ratio is 12-bit fixed point from 0 to 4096 across speeds 170666 to 341333. At
                  // speed 256000, ratio is 2048, so kind is 4 + 3 = 7, meter delta is 2 + 4 = 6
                  // and bonus delta is 512 + 256 = 768.
                  ratio = (playerCar.speed - 170666 << 12) / 170667;
               }

               cameraX = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
               applyEffect(true, cameraX, 2 + (Math.min(Math.max(ratio, 0), 4096) << 3 >> 12), 512 + (Math.min(Math.max(ratio, 0), 4096) << 9 >> 12), 14, -1);
               dirty = true;
               cameraSway = 0;
               setPendingState(49);
            }
            break;
         case 6:
            applyEffect(true, 4, 2, 85, 3, 4);
            break;
         case 7:
         case 12:
            applyEffect(true, 3, 5, 51, 3, 4);
            break;
         case 8:
         case 10:
         case 14:
            applyEffect(event != 14, 5, 5, 256, 3, 4);
            break;
         case 11:
            applyEffect(true, 5, 5, 256, 3, 4);
            break;
         case 13:
            applyEffect(true, 5, 5, 256, 3, 4);
            break;
         case 16:
         case 20:
            applyEffect(false, 8, 15, 1536, 1, 2);
            break;
         case 17:
            applyEffect(true, 9, 20, 2048, 1, 2);
            break;
         case 18:
            applyEffect(false, 9, 20, 1536, 1, 2);
            break;
         case 19:
            applyEffect(true, 8, 15, 768, 1, 2);
            break;
         default:
            break;
      }

      if (meterValue > 250) {
         meterValue = 250;
      }

      if (nitroLevel > nitroCapacity) {
         nitroLevel = nitroCapacity;
      }

      // A new message is posted when the current one has shown for over 4000 ticks, or when the
      // event's message id is higher. It also needs an event above 2, no message at all, or a
      // message still under 4000 ticks old, and it lasts 16000 ticks.
      if (warningTimer <= 12000 || event + 20 > messageId) {
         if (event > 2 || warningTimer <= 0 || warningTimer > 12000) {
            soundEvents |= 1;
            if (warningTimer > 0) {
               soundEvents |= 128;
            }

            messageId = event + 20;
            warningTimer = 16000;
         }
      }

   }

   /**
    * Starts 12000 ticks, 3 s, of slow motion. Case 47 divides tick by 3 meanwhile.
    */
   static void resetTimer() {
      slowMotionTimer = 12000;
      slowMotion = true;
   }

   /**
    * Turns contact between the player and another car into events by car type and action; mode 4
    * has its own set. In mode 1, action 0 also raises combo: by 2 for type 1 with variant 0 to 2,
    * and by 1 for other type 1 cars and for type 3.
    */
   static void handleAction(Car car, int action) {
      if (action == 0) {
         if (raceMode == 4) {
            if (car.type == 3) {
               triggerEvent(17);
            } else if (car.variant == 0) {
               triggerEvent(20);
            } else {
               triggerEvent(19);
            }

            return;
         }

         if (raceMode == 1) {
            Car scored = car;
            if (car.type != 3) {
               if (scored.type == 1) {
                  int variant;
                  if ((variant = scored.variant) >= 0 && variant <= 2) {
                     combo += 2;
                  } else {
                     ++combo;
                  }
               }
            } else {
               ++combo;
            }

            soundEvents |= 256;
         }

         if (car.type == 3) {
            triggerEvent(17);
            return;
         }

         if (car.type == 1) {
            triggerEvent(16);
            return;
         }
      } else {
         if (car.type == 2) {
            if (raceMode == 4) {
               triggerEvent(12);
            } else {
               triggerEvent(7);
            }

            return;
         }

         if (car.type == 1) {
            if (raceMode == 4) {
               if (car.variant == 0) {
                  triggerEvent(14);
               } else {
                  triggerEvent(13);
               }
            } else if (action == 3) {
               triggerEvent(8);
            } else {
               triggerEvent(10);
            }

            return;
         }

         if (car.type == 3) {
            triggerEvent(11);
         }
      }

   }

   /**
    * Reads one car record from resource "/12" into car: mass, speeds, gear speeds, nine stats and,
    * for a type 0 car, the shared point tables. Returns the record's second byte, which the caller
    * uses as a sprite slot, or -1 when reading failed before it.
    */
   private static int loadLevel(int levelId, Car car) {
      int difficulty = -1;

      try {
         SoundManager.open("/12");
         SoundManager.seek(levelId);
         car.init(0, 0, 0, 0);
         SoundManager.skip(1);
         difficulty = SoundManager.readUnsignedByte();
         car.uniformTable = SoundManager.readUnsignedByte() != 0;
         car.mass = SoundManager.readUnsignedShort() << 12;
         car.scaledValue = SoundManager.toFixedPoint(SoundManager.readUnsignedShort());

         // Speeds are stored in km/h and converted to fixed-point m/s.
         for(int i = 0; i < 4; ++i) {
            int raw = SoundManager.readUnsignedShort();
            car.speeds[i] = (raw << 12) * 10 / 36;
         }

         int gearCount = SoundManager.readUnsignedByte();
         car.gearSpeeds = new int[gearCount + 1];
         car.gearSpeeds[0] = 0;

         for(int i = 0; i < gearCount; ++i) {
            int raw = SoundManager.readUnsignedShort();
            car.gearSpeeds[i + 1] = (raw << 12) * 10 / 36;
         }

         car.stats = new short[9];
         // Stats 0 and 1 are stored in tenths of four: a stored 5 becomes 200.
         int value = SoundManager.readUnsignedByte() * 10 << 2;
         car.stats[0] = (short)value;
         value = SoundManager.readUnsignedByte() * 10 << 2;
         car.stats[1] = (short)value;
         car.stats[2] = (short)(SoundManager.readUnsignedByte() * 100);
         car.initialStat = car.stats[2];
         car.stats[3] = (short)SoundManager.readUnsignedByte();
         car.stats[4] = (short)(SoundManager.readUnsignedByte() * 10);
         car.stats[5] = (short)(SoundManager.readUnsignedByte() * 10);
         car.stats[6] = (short)SoundManager.readUnsignedByte();
         car.stats[7] = (short)SoundManager.readUnsignedByte();
         car.stats[8] = (short)SoundManager.readUnsignedByte();
         int entryCount = SoundManager.readUnsignedByte();
         // Only a type 0 car fills the shared Car point tables; other types skip the same bytes.
         if (car.type == 0) {
            Car.entryCount = entryCount;
            Car.pointsX = new byte[entryCount * 6];
            Car.pointsY = new byte[Car.entryCount * 6];
            Car.pointKinds = new byte[Car.entryCount * 6];
            Car.pointFlags = new byte[Car.entryCount * 6];

            for(int i = 0; i < Car.entryCount; ++i) {
               SoundManager.read(Car.pointsX, i * 6, 6);
               SoundManager.read(Car.pointsY, i * 6, 6);
            }

            // Six points per entry; kinds and flags are set for the first two entries only.
            if (car.uniformTable) {
               for(int i = 0; i < 6; ++i) {
                  Car.pointKinds[i] = 13;
               }
            } else {
               Car.pointKinds[0] = 13;
               Car.pointFlags[0] = 0;
               Car.pointKinds[6] = 13;
               Car.pointFlags[6] = 0;
               Car.pointKinds[1] = 13;
               Car.pointFlags[1] = 0;
               Car.pointKinds[7] = 13;
               Car.pointFlags[7] = 0;
               Car.pointKinds[2] = 13;
               Car.pointFlags[2] = 1;
               Car.pointKinds[8] = 13;
               Car.pointFlags[8] = 0;
               Car.pointKinds[3] = 13;
               Car.pointFlags[3] = 1;
               Car.pointKinds[9] = 13;
               Car.pointFlags[9] = 1;
               Car.pointKinds[4] = 13;
               Car.pointFlags[4] = 1;
               Car.pointKinds[10] = 13;
               Car.pointFlags[10] = 1;
               Car.pointKinds[5] = 15;
               Car.pointFlags[5] = 0;
               Car.pointKinds[11] = 13;
               Car.pointFlags[11] = 0;
            }
         } else {
            SoundManager.skip(entryCount * 6 << 1);
         }

         SoundManager.skip(4);
         car.category = (byte)SoundManager.readUnsignedByte();
      } catch (Exception e) {
      }

      return difficulty;
   }

   private static void initFirstTile() {
      fonts[0] = new Sprite();
      fonts[0].load(SoundManager.readEntry(0), 0);
      fonts[0].charMap = fontCharMaps[0];
      fonts[0].metrics = fontMetrics[0];
      // Every palette's glyphs are built now, as the race frees the raw pixels.
      for (int i = 0; i < fonts[0].paletteCount; i++)
         fonts[0].prepareFrame(i, 0, -1, -1);
   }

   /**
    * Two passes over the track objects. Without reset it marks the sprites they use in
    * spritesToLoad. With reset, after loading, it builds scaled frames for each object in slots
    * from 6 and prepares the animated sprites.
    */
   private static void refreshSlots(boolean reset) {
      for(int i = 0; i < objectFrames.length; ++i) {
         if (objectFrames[i] != null) {
            short first = objectFrames[i][0];
            short second = objectFrames[i][1];
            if (reset) {
               // Objects drawn from sprite 6 get two scale steps; all others get three.
               buildScaledFrames(i + 6, first, second, first != 6 ? 3 : 2);
            } else {
               spritesToLoad[first] = true;
            }

            if (objectAnims[i] != null) {
               short target;
               // Without reset, this pass only marks the referenced entries to load.
               if ((target = objectAnims[i][0]) >= 0 && !reset) {
                  spritesToLoad[target] = true;
               }
            }
         }
      }

      if (reset) {
         for(int i = 0; i < objectFrames.length; ++i) {
            Sprite sprite;
            if (objectAnims[i] != null && (sprite = gameSprites[objectAnims[i][0]]).pixelData != null) {
               sprite.prepareFrame(0, 0, -1, -1);
               sprite.reset();
            }
         }
      }

   }

   /**
    * Mixes each colour channel as (c1 * f + c2 * (256 - f)) / 256 with full alpha. An f of 0 or
    * less returns color2 and 256 or more color1. A channel of 200 over 100 at f 64 gives 125.
    */
   private static int blendColor(int color1, int color2, int factor) {
      int mask = 16711680;
      int result = -16777216;
      if (factor <= 0) {
         return color2;
      } else if (factor >= 256) {
         return color1;
      } else {
         do {
            result |= ((color1 & mask) * factor + (color2 & mask) * (256 - factor) >> 8) & mask;
         } while((mask >>= 8) > 0);

         return result;
      }
   }

   /**
    * Reads entry id of the open resource. With initialize, every palette's frame is prepared and
    * then reset is called.
    */
   private static Sprite loadSprite(int id, boolean initialize) {
      Sprite sprite;
      (sprite = new Sprite()).load(SoundManager.readEntry(id), 0);
      if (initialize) {
         for(int i = 0; i < sprite.paletteCount; ++i) {
            sprite.prepareFrame(i, 0, -1, -1);
         }

         sprite.reset();
      }

      return sprite;
   }

   /**
    * Loads entry id into the menu sprite slot of the same number.
    */
   private static void storeSprite(int id, boolean initialize) {
      menuSprites[id] = loadSprite(id, initialize);
   }

    // Runs one step of the race loading sequence; returns false once the sequence is over.
    private static boolean handleCommand(int id) {
        // Step 1 marks the event and car as seen, saves, and reads from resource "/7"; step 2
        // loads the race clips and the per-frame projection arrays.
        switch (id) {
            case 1:
                {
                    fonts[0].reset();
                    seenEvents[selectionInfo[1]] |= 1 << selectionInfo[2];
                    seenCars |= 1 << selectionInfo[0];
                    syncRecords(true);
                    logo = null;
                    spritesToLoad = new boolean[12];
                    System.gc();
                    SoundManager.open("/7");
                    SoundManager.loadSampleIndex(0, language);
                    break;
                }
            case 2:
                {
                    SoundManager.open("/10");
                    SoundManager.loadClip(1);
                    SoundManager.loadClip(2);
                    SoundManager.loadClip(-1);
                    SoundManager.loadClip(-1);
                    SoundManager.loadClip(-1);
                    SoundManager.loadClip(-1);
                    SoundManager.close();
                    // Per-frame projection arrays: 8 entries for the segments drawn, 9 where the far
                    // end of the last segment is kept as well.
                    segmentIndex = new int[8];
                    segmentX = new int[9];
                    segmentY = new int[9];
                    segmentZ = new int[9];
                    segmentDx = new int[8];
                    segmentDy = new int[8];
                    segmentDz = new int[8];
                    segmentTurn = new int[8];
                    segmentFocal = new int[9];
                    clipTops = new int[8];
                    clipLeft = new int[9];
                    clipWidth = new int[9];
                    bucketSizes = new short[8];
                    bucketsA = new Car[8][10];
                    bucketCounts = new short[8];
                    bucketsB = new Car[8][10];
                    colOffset = new int[9];
                    rowOffset = new int[9];
                    rowLength = new int[9];
                    // horizonLimit starts at the HUD line, y 149.
                    horizonLimit = 149;
                    break;
                }
            case 3:
                {
                    // The track's byte offset in the resource is taken from stageTable.
                    // selectionInfo holds the car in index 0, the track in 1, and the stage in 2.
                    int offset = stageTable[selectionInfo[1]][0];
                    byte stage = selectionInfo[2];
                    int seekPos = offset;
                    int skipBlocks = 0;
                    try {
                        SoundManager.open("/2");
                        SoundManager.seek(seekPos);
                        int stageCount = SoundManager.readUnsignedByte();
                        // The stage list is walked record by record, and only the chosen stage's
                        // block count and extra decorations are kept.
                        for (int i = 0; i < stageCount; i++) {
                            if (i == stage) {
                                SoundManager.skip(7);
                                skipBlocks = SoundManager.readUnsignedByte();
                                SoundManager.skip(6);
                            } else {
                                SoundManager.skip(14);
                            }
                            SoundManager.skip(SoundManager.readUnsignedByte() * 5);
                            int extraCount = SoundManager.readUnsignedShort();
                            if (i == stage && extraCount > 0) {
                                extraDecorTypes = new byte[extraCount];
                                extraDecorSegments = new short[extraCount];
                                extraDecorOffsets = new short[extraCount];
                                for (int j = 0; j < extraCount; j++) {
                                    extraDecorTypes[j] = (byte) SoundManager.readUnsignedByte();
                                    extraDecorSegments[j] = (short) SoundManager.readUnsignedByte();
                                    extraDecorOffsets[j] = (short) SoundManager.readUnsignedShort();
                                }
                            } else {
                                SoundManager.skip(extraCount << 2);
                            }
                        }
                        (trackParams = new int[7])[0] = SoundManager.readUnsignedByte();
                        // The stored skyBaseY is lowered by 10; for example, a stored 120 gives
                        // 110.
                        skyBaseY = (skyBaseY = SoundManager.readUnsignedByte()) - 10;
                        skyScrollDivisor = SoundManager.readUnsignedByte();
                        // colours are stored as three bytes: red, green, blue
                        accentColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        skyFillColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        nearFogColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        farFogColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        farLimitColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        fogStartDepth = SoundManager.readUnsignedShort();
                        trackParams[2] = SoundManager.readUnsignedByte();
                        trackParams[3] = SoundManager.readUnsignedByte();
                        trackParams[4] = SoundManager.readUnsignedShort();
                        trackParams[5] = SoundManager.readUnsignedShort();
                        trackParams[6] = SoundManager.readUnsignedShort();
                        groundColorEven = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        groundColorOdd = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        roadHalfWidth = SoundManager.readUnsignedShort();
                        trackDepth = SoundManager.readUnsignedShort();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        byte laneInfo;
                        // One byte holds the lane count in bits 4 to 6 and the lane mask in bits 0
                        // to 3, so 0x37 gives 3 lanes with mask 7.
                        laneCount = (byte) (((laneInfo = (byte) SoundManager.readUnsignedByte()) & 0x70) >> 4);
                        laneMask = (byte) (laneInfo & 0xf);
                        // Lanes are spaced evenly across twice the road width and centred on zero.
                        // For example, roadHalfWidth 300 with 3 lanes gives laneWidth 200 and
                        // firstLaneOffset -300 + 100 = -200, so the lanes sit at -200, 0 and 200.
                        firstLaneOffset = -((laneWidth = (roadHalfWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
                        activeLanes = 0;
                        for (int i = 0; i < laneCount; i++) {
                            if ((laneMask >> i & 1) == 1) {
                                activeLanes++;
                            }
                        }
                        hudBarColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedShort();
                        SoundManager.readUnsignedShort();
                        SoundManager.readUnsignedShort();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        SoundManager.readUnsignedByte();
                        roadSurfaceColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        laneStripeColor = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                        wallOffset = SoundManager.readUnsignedShort();
                        wallShade = SoundManager.readUnsignedByte();
                        wallDarkShade = SoundManager.readUnsignedByte();
                        wallLightShade = SoundManager.readUnsignedByte();
                        if ((bandCount = SoundManager.readUnsignedByte()) != 0) {
                            wallColors = new int[bandCount];
                            wallWidths = new short[bandCount];
                            wallHeights = new short[bandCount];
                            for (int i = 0; i < bandCount; i++) {
                                wallColors[i] = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                                wallWidths[i] = (short) SoundManager.readUnsignedShort();
                                wallHeights[i] = (short) SoundManager.readUnsignedShort();
                            }
                        } else {
                            wallColors = null;
                            wallWidths = null;
                            wallHeights = null;
                        }
                        int objectCount;
                        if ((objectCount = SoundManager.readUnsignedShort()) > 0) {
                            objectHeights = new int[objectCount];
                            nodeY = new int[objectCount];
                            objectFrames = new short[objectCount][];
                            objectAnims = new short[objectCount][];
                            for (int i = 0; i < objectCount; i++) {
                                int value;
                                // 255 marks an absent value and is stored as -1; an object gets a
                                // frame or animation pair only when both halves are present.
                                int frameFirst = (value = SoundManager.readUnsignedByte()) == 255 ? -1 : value;
                                int frameSecond = (value = SoundManager.readUnsignedByte()) == 255 ? -1 : value;
                                int animFirst = (value = SoundManager.readUnsignedByte()) == 255 ? -1 : value;
                                int animSecond = (value = SoundManager.readUnsignedByte()) == 255 ? -1 : value;
                                if (frameFirst >= 0 && frameSecond >= 0) {
                                    objectFrames[i] = new short[2];
                                    objectFrames[i][0] = (short) frameFirst;
                                    objectFrames[i][1] = (short) frameSecond;
                                }
                                if (animFirst >= 0 && animSecond >= 0) {
                                    objectAnims[i] = new short[3];
                                    objectAnims[i][0] = (short) animFirst;
                                    objectAnims[i][1] = (short) animSecond;
                                    objectAnims[i][2] = 0;
                                }
                                objectHeights[i] = SoundManager.readUnsignedShort();
                                nodeY[i] = SoundManager.readUnsignedShort();
                            }
                        }
                        // Shapes: each has optional points and a list of parts. Part type 0 holds
                        // a colour, 1 a box, 2 a triangle and 3 a line, as renderRoad draws them.
                        if ((shapeCount = SoundManager.readUnsignedShort()) > 0) {
                            actorKinds = new byte[shapeCount];
                            actorShapes = new short[shapeCount][][];
                            actorPoints = new short[shapeCount][];
                            for (int i = 0; i < shapeCount; i++) {
                                int pointCount;
                                if ((pointCount = SoundManager.readUnsignedByte()) > 0) {
                                    actorPoints[i] = new short[pointCount << 1];
                                    for (int j = 0; j < actorPoints[i].length; j++) {
                                        actorPoints[i][j] = (short) SoundManager.readUnsignedShort();
                                    }
                                }
                                actorKinds[i] = (byte) SoundManager.readUnsignedByte();
                                actorShapes[i] = new short[actorKinds[i]][];
                                for (int j = 0; j < actorKinds[i]; j++) {
                                    byte partType;
                                    if ((partType = (byte) SoundManager.readUnsignedByte()) == 0) {
                                        actorShapes[i][j] = new short[4];
                                        actorShapes[i][j][0] = (short) partType;
                                        actorShapes[i][j][1] = (short) SoundManager.readUnsignedByte();
                                        actorShapes[i][j][2] = (short) SoundManager.readUnsignedByte();
                                        actorShapes[i][j][3] = (short) SoundManager.readUnsignedByte();
                                    } else if (partType == 1) {
                                        actorShapes[i][j] = new short[5];
                                        actorShapes[i][j][0] = (short) partType;
                                        actorShapes[i][j][1] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][2] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][3] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][4] = (short) SoundManager.readUnsignedShort();
                                    } else if (partType == 2) {
                                        actorShapes[i][j] = new short[7];
                                        actorShapes[i][j][0] = (short) partType;
                                        actorShapes[i][j][1] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][2] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][3] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][4] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][5] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][6] = (short) SoundManager.readUnsignedShort();
                                    } else if (partType == 3) {
                                        actorShapes[i][j] = new short[5];
                                        actorShapes[i][j][0] = (short) partType;
                                        actorShapes[i][j][1] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][2] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][3] = (short) SoundManager.readUnsignedShort();
                                        actorShapes[i][j][4] = (short) SoundManager.readUnsignedShort();
                                    }
                                }
                            }
                        }
                        // Roadside edge styles: a width, a sides mask, and two colours that
                        // alternate by segment.
                        if ((zoneCount = SoundManager.readUnsignedShort()) > 0) {
                            edgeWidths = new int[zoneCount];
                            edgeSides = new byte[zoneCount];
                            edgeColors = new int[zoneCount][2];
                            for (int i = 0; i < zoneCount; i++) {
                                edgeWidths[i] = SoundManager.readUnsignedShort();
                                edgeSides[i] = (byte) SoundManager.readUnsignedByte();
                                for (int j = 0; j < 2; j++) {
                                    edgeColors[i][j] = 0xff000000 | SoundManager.readUnsignedByte() << 16 | (SoundManager.readUnsignedByte() & 0xff) << 8 | SoundManager.readUnsignedByte() & 0xff;
                                }
                            }
                        }
                        // Decorations: the object type and a sideways offset for each.
                        if ((decorCount = SoundManager.readUnsignedShort()) > 0) {
                            decorTypes = new byte[decorCount];
                            spriteXOffsets = new short[decorCount];
                            for (int i = 0; i < decorCount; i++) {
                                decorTypes[i] = (byte) SoundManager.readUnsignedByte();
                                spriteXOffsets[i] = (short) SoundManager.readUnsignedShort();
                            }
                        }
                        // Grid size by race type: seven for modes 0 and 1, five for mode 4, one
                        // for mode 5, none for modes 2 and 3.
                        switch (raceMode) {
                            case 0:
                            case 1:
                                rivalCount = 7;
                                break;
                            case 2:
                            case 3:
                                rivalCount = 0;
                                break;
                            case 4:
                                rivalCount = 5;
                                break;
                            case 5:
                                rivalCount = 1;
                                break;
                            default:
                                break;
                        }
                        Car.gridSlots = new int[rivalCount + 1][];
                        for (int i = 0; i < rivalCount + 1; i++) {
                            Car.gridSlots[i] = new int[3];
                        }
                        // The first three grid entries start with 30 * Car.scale >> 7 and the rest
                        // with 20 * Car.scale >> 7; entry 2 keeps the grid order.
                        for (int i = 0; i < rivalCount; i++) {
                            if (i < 3) {
                                Car.gridSlots[i][1] = 30 * Car.scale >> 7;
                            } else {
                                Car.gridSlots[i][1] = 20 * Car.scale >> 7;
                            }
                            Car.gridSlots[i][0] = Car.gridSlots[i][1];
                            Car.gridSlots[i][2] = i;
                        }
                        SoundManager.readUnsignedByte();
                        // Each earlier stage's segment table is a short count followed by five
                        // bytes per segment: a packed short, a decor short and a shade byte, the
                        // same layout read below. trackLength is overwritten here and set again
                        // for the chosen stage.
                        for (int i = 0; i < skipBlocks; i++) {
                            SoundManager.skip((trackLength = SoundManager.readUnsignedShort()) * 5);
                        }
                        curvature = new int[trackLength = SoundManager.readUnsignedShort()];
                        segmentSlopes = new int[trackLength];
                        segmentFlags = new byte[trackLength];
                        for (int i = 0; i < trackLength; i++) {
                            int packed;
                            int bend;
                            // 5-bit signed values, converted from degrees
                            if ((bend = (packed = SoundManager.readUnsignedShort()) >> 11 & 0x1f) > 15) {
                                bend -= 32;
                            }
                            // A bend of 10 gives (10 << 11) / 360 = 56, in angle units where 512
                            // is a quarter turn.
                            curvature[i] = (bend << 11) / 360;
                            int hill;
                            if ((hill = packed >> 6 & 0x1f) > 15) {
                                hill -= 32;
                            }
                            segmentSlopes[i] = (hill << 11) / 360;
                            segmentFlags[i] = (byte) (packed & 0x3f);
                        }
                        segmentObjects = new short[trackLength];
                        for (int i = 0; i < trackLength; i++) {
                            short decor = (short) SoundManager.readUnsignedShort();
                            segmentObjects[i] = decor;
                            // In modes 4 and 5, kind 4 objects whose frame is not 1 or 2 are
                            // removed from the track.
                            if ((decor & 0xf000) == 16384) {
                                int objectIndex = decorTypes[decor & 0x7ff] & 0xff;
                                short frame = objectFrames[objectIndex][1];
                                if ((raceMode == 5 || raceMode == 4) && frame != 1 && frame != 2) {
                                    segmentObjects[i] = 0;
                                }
                            }
                        }
                        // Extra decorations are appended to decorTypes and spriteXOffsets, and
                        // their segments get a kind 1 word pointing past the base entries.
                        if (extraDecorTypes != null) {
                            byte[] mergedTypes = new byte[decorTypes.length + extraDecorTypes.length];
                            short[] mergedOffsets = new short[spriteXOffsets.length + extraDecorOffsets.length];
                            System.arraycopy(decorTypes, 0, mergedTypes, 0, decorTypes.length);
                            System.arraycopy(extraDecorTypes, 0, mergedTypes, decorTypes.length, extraDecorTypes.length);
                            System.arraycopy(spriteXOffsets, 0, mergedOffsets, 0, spriteXOffsets.length);
                            System.arraycopy(extraDecorOffsets, 0, mergedOffsets, spriteXOffsets.length, extraDecorOffsets.length);
                            for (int i = 0; i < extraDecorTypes.length; i++) {
                                short segment = extraDecorSegments[i];
                                segmentObjects[segment] = (short) (4096 + decorTypes.length + i);
                            }
                            decorTypes = mergedTypes;
                            spriteXOffsets = mergedOffsets;
                            extraDecorTypes = null;
                            extraDecorSegments = null;
                            extraDecorOffsets = null;
                        }
                        segmentTypes = new byte[trackLength];
                        for (int i = 0; i < trackLength; i++) {
                            segmentTypes[i] = (byte) SoundManager.readUnsignedByte();
                        }
                        // Six scaled-frame slots are reserved ahead of the per-object slots,
                        // matching the i + 6 that refreshSlots uses.
                        frameImages = new Image[objectCount + 6][];
                        animFrames = new byte[objectCount + 6][];
                        (cameraElevations = new int[4])[0] = 400;
                        cameraElevations[1] = 400;
                        cameraElevations[2] = 380;
                        cameraElevations[3] = 370;
                        (cameraScales = new int[4])[0] = 128;
                        cameraScales[1] = 128;
                        cameraScales[2] = 120;
                        cameraScales[3] = 115;
                        (cameraAngles = new int[4])[0] = 0;
                        cameraAngles[1] = 0;
                        cameraAngles[2] = 10;
                        cameraAngles[3] = 20;
                        SoundManager.close();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            case 5:
                {
                    SoundManager.open("/4");
                    skyBackdrop = SoundManager.loadImage(trackParams[0]);
                    SoundManager.close();
                    break;
                }
            case 8:
                refreshSlots(false);
                break;
            case 9:
                spritesToLoad[0] = true;
                break;
            case 10:
                spritesToLoad[10] = true;
                spritesToLoad[11] = true;
                break;
            case 11:
                {
                    playerCar = new Car(0);
                    // The car record's second byte picks the sprite slot of the player's car.
                    playerSpriteIndex = loadLevel(carInfo[selectionInfo[0]][0], playerCar);
                    playerCar.segment = trackLength - 1;
                    playerCar.segmentOffset = 1023;
                    playerCar.posC = 0;
                    playerCar.prevPosA = playerCar.segment;
                    playerCar.prevPosB = playerCar.segmentOffset;
                    playerCar.prevPosC = playerCar.posC;
                    playerCar.speed = 0;
                    Car.dirX = 1;
                    playerCar.active = true;
                    Car.dirY = -1;
                    spritesToLoad[playerSpriteIndex] = true;
                    cars = new Car[2];
                    for (int i = 0; i < 2; i++) {
                        cars[i] = new Car(4);
                    }
                    (bonusCar = new Car(1)).place(playerCar);
                    bonusCar.stats[5] >>= 1;
                    rivalCar = new Car(3);
                    loadLevel(4, rivalCar);
                    rivalCar.stats[5] >>= 1;
                    spritesToLoad[1] = true;
                    spritesToLoad[7] = true;
                    spriteLoadIndex = 0;
                    SoundManager.open("/8");
                    break;
                }
            case 12:
                // Reads each sprite slot marked in spritesToLoad from resource "/8", one slot per
                // frame.
                if (spritesToLoad[spriteLoadIndex]) {
                    int index = spriteLoadIndex;
                    gameSprites[index] = loadSprite(index, false);
                }
                if (++spriteLoadIndex >= 12) {
                    spriteLoadIndex = 0;
                    SoundManager.close();
                    break;
                }
                // repeat this step until every sprite slot has been visited
                subState--;
                break;
            case 14:
                gameSprites[1].prepareFrame(0, 0, -1, -1);
                gameSprites[1].reset();
                gameSprites[0].prepareFrame(0, 0, -1, -1);
                gameSprites[0].reset();
                gameSprites[11].prepareFrame(0, 0, -1, -1);
                gameSprites[11].prepareFrame(1, 0, -1, -1);
                gameSprites[11].reset();
                gameSprites[10].prepareFrame(0, 0, -1, -1);
                gameSprites[10].reset();
                currentMenu = gameSprites[10];
                Car.hudSprite = gameSprites[10];
                Car.wheelSprite = gameSprites[playerSpriteIndex];
                Car.sideSprite = gameSprites[1];
                Car.frontSprite = gameSprites[0];
                break;
            case 15:
                {
                    int randomInt;
                    // Scaled frames for the other cars use a random palette, moved on by one when
                    // it equals the player's colour.
                    if ((randomInt = SoundManager.randomInt(0, playerCar.category)) == carSetup[selectionInfo[0]][0]) {
                        randomInt = (randomInt + 1) % playerCar.category;
                    }
                    gameSprites[playerSpriteIndex].setPalette(randomInt);
                    buildScaledFrames(0, playerSpriteIndex, playerCar.uniformTable ? 0 : 2, 3);
                    buildScaledFrames(1, playerSpriteIndex, playerCar.uniformTable ? 0 : 3, 3);
                    break;
                }
            case 16:
                {
                    // The player's own sprite then takes the chosen colour.
                    Sprite sprite = gameSprites[playerSpriteIndex];
                    byte color = carSetup[selectionInfo[0]][0];
                    sprite.currentPalette = color;
                    sprite.prepareFrame(color, 0, -1, -1);
                    sprite.reset();
                    break;
                }
            case 19:
                refreshSlots(true);
                break;
            case 20:
                {
                    Sprite sprite;
                    (sprite = gameSprites[7]).prepareFrame(0, 0, -1, -1);
                    sprite.reset();
                    for (int i = 0; i < sprite.frameCount; i++) {
                        if (i < 0 || i > 1) {
                            sprite.frames[sprite.currentPalette][i] = null;
                        }
                    }
                    break;
                }
            case 21:
                {
                    // nitroCapacity is reset before the upgrade is applied, so repeated runs of this
                    // step do not compound it.
                    nitroCapacity = 4096;
                    Car car = playerCar;
                    int[] levels = fittedModifiers;
                    for (int i = 0; i < 4; i++) {
                        // fittedModifiers holds the setup factors as drawStats last computed them
                        // in the garage.
                        car.speeds[i] = scaleWithTable(car.speeds[i], 0, levels);
                    }
                    nitroCapacity = scaleWithTable(nitroCapacity, 3, levels);
                    car.mass = scaleWithTable(car.mass, 1, levels);
                    break;
                }
            case 24:
                cameraScale = 128;
                cameraElevation = 1200;
                cameraAngle = 0;
                raceWon = false;
                raceFinished = false;
                for (int i = 0; i < 2; i++) {
                    cars[i].active = false;
                }
                bonusCar.active = false;
                rivalCar.active = false;
                playerCar.place(0, trackLength - 1, 1023, 0);
                playerCar.speed = 0;
                Car.dirX = 1;
                playerCar.active = true;
                Car.dirY = -1;
                cameraBend = 0;
                cameraPitch = 0;
                cameraSegment = playerCar.segment;
                // The camera starts 640 units behind the player. If that goes below zero, it wraps
                // into the previous segment; for example, segmentOffset 300 gives -340, which
                // becomes 684 one segment back.
                cameraSegmentOffset = playerCar.segmentOffset - 640;
                lateralOffset = playerCar.lateral;
                cameraSway = 0;
                cueX = 0;
                cueY = 0;
                if (cameraSegmentOffset < 0) {
                    cameraSegmentOffset += 1024;
                    if (--cameraSegment < 0) {
                        cameraSegment += trackLength;
                    }
                }
                skyScrollX = 0;
                viewCenterY = 60;
                meterValue = 0;
                Car.playerSteerRate = 4000;
                Car.otherSteerRate = 4000;
                // The race starts with a quarter of nitroCapacity, for example 1024 of 4096. Mode 4
                // fills it completely below.
                nitroLevel = nitroCapacity / 4;
                prize = 0;
                prizeLost = 0;
                countdownTime = 0;
                showStartMessage = false;
                lateralOffset = playerCar.lateral;
                combo = 0;
                messageId = -1;
                warningTimer = 0;
                Car.reset();
                // Opponents for the HUD position: one in mode 5, none in mode 3, the goal count in
                // mode 2 and the grid size otherwise.
                if (raceMode == 5) {
                    opponentCount = 1;
                } else if (raceMode == 3) {
                    opponentCount = 0;
                } else if (raceMode == 2) {
                    opponentCount = targets.length;
                } else {
                    opponentCount = rivalCount;
                }
                finishTimer = 0L;
                lapCount = 3;
                for (int i = 0; i < resultValues.length; i++) {
                    resultValues[i] = 0;
                }
                modeScore = 0;
                if (raceMode == 5) {
                    extraTime = 80;
                    lapCount = 2;
                } else if (raceMode == 4) {
                    prize = 10000;
                    // The mode 4 starting prize is also credited to resultValues[13].
                    resultValues[13] += prize;
                    nitroLevel = nitroCapacity;
                } else if (raceMode == 3) {
                    lapCount = 1;
                }
                dirty = false;
                bannerTimer = 0;
                bannerStep = -1;
                bannerTextId = -1;
                if (bannerImage == null) {
                    bannerGraphics = (bannerImage = Image.createImage(100, 18)).getGraphics();
                }
                skyTop = skyBaseY;
                skyScrollX = 0;
                Car.initState();
                slowMotionTimer = 0;
                slowMotion = false;
                soundEvents = 0;
                // position starts equal to the number of opponents.
                position = opponentCount;
                throttleAtStart = 1024;
                screenShake = 0;
                bonusTimer = 0;
                heightOffset = 0;
                Car.hitCount = 0;
                Car.passCount = 0;
                for (int i = 0; i < rivalCount; i++) {
                    if (i < 3) {
                        Car.gridSlots[i][1] = 30 * Car.scale >> 7;
                    } else {
                        Car.gridSlots[i][1] = 20 * Car.scale >> 7;
                    }
                    Car.gridSlots[i][0] = Car.gridSlots[i][1];
                    Car.gridSlots[i][2] = i;
                }
                spritesToLoad = null;
                break;
            case 26:
                // Step 26 reports the end of the sequence.
                return false;
            default:
                break;
        }
        return true;
    }
    /**
     * Releases what a race loaded, clips, projection arrays, track tables, cars, scaled frames and
     * game sprites, so the memory is free for the menus or the next track. Called before loading a
     * race and after leaving one.
     */
    private static void resetResources() {
        trackParams = null;

        SoundManager.stopClip(0);
        SoundManager.releaseClip(0);
        SoundManager.stopClip(1);
        SoundManager.releaseClip(1);
        SoundManager.unloadClip(1);
        SoundManager.unloadClip(2);
        SoundManager.unloadClip(-1);
        SoundManager.unloadClip(-1);
        SoundManager.unloadClip(-1);
        SoundManager.unloadClip(-1);

        segmentIndex = null;
        segmentX = null;
        segmentY = null;
        segmentZ = null;

        segmentDx = null;
        segmentDy = null;
        segmentDz = null;
        segmentTurn = null;
        segmentFocal = null;
        clipTops = null;
        clipLeft = null;
        clipWidth = null;
        bucketSizes = null;
        bucketCounts = null;
        if (bucketsA != null) {
            for (int i = 0; i < bucketsA.length; i++)
                bucketsA[i] = null;
            bucketsA = null;
        }
        if (bucketsB != null) {
            for (int i = 0; i < bucketsB.length; i++)
                bucketsB[i] = null;
            bucketsB = null;
        }
        rowOffset = null;
        colOffset = null;
        rowLength = null;
        skyBackdrop = null;

        curvature = null;
        segmentSlopes = null;
        segmentFlags = null;
        wallColors = null;
        wallWidths = null;
        wallHeights = null;
        objectHeights = null;
        nodeY = null;
        if (objectFrames != null) {
            for (int i = 0; i < objectFrames.length; i++)
                objectFrames[i] = null;
            objectFrames = null;
        }
        if (objectAnims != null) {
            for (int i = 0; i < objectAnims.length; i++)
                objectAnims[i] = null;
            objectAnims = null;

        }
        decorTypes = null;
        spriteXOffsets = null;
        segmentObjects = null;
        segmentTypes = null;
        actorKinds = null;
        actorPoints = null;
        if (actorShapes != null) {
            for (int i = 0; i < actorShapes.length; i++)
                if (actorShapes[i] != null) {
                    for (int j = 0; j < actorShapes[i].length; j++)
                        actorShapes[i][j] = null;
                    actorShapes[i] = null;
                }
            actorShapes = null;
        }
        cameraElevations = null;
        cameraScales = null;
        cameraAngles = null;

        Car.modelFrames = null;
        Car.modelOffsets = null;
        Car.modelWidths = null;
        Car.modelHeights = null;
        currentMenu = null;
        if (playerCar != null) {
            playerCar.release();
            playerCar = null;
        }
        if (bonusCar != null) {
            bonusCar.release();
            bonusCar = null;
        }
        if (rivalCar != null) {
            rivalCar.release();
            rivalCar = null;
        }
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                if (cars[i] != null) {
                    cars[i].release();
                    cars[i] = null;
                }
            }
            cars = null;
        }
        if (Car.gridSlots != null) {
            for (int i = 0; i < Car.gridSlots.length; i++)
                Car.gridSlots[i] = null;
            Car.gridSlots = null;
        }
        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; i++)
                animFrames[i] = null;
            animFrames = null;
        }
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++)
                frameImages[i] = null;
            frameImages = null;
        }
        bannerImage = null;
        bannerGraphics = null;

        SoundManager.clearSamples();
        // This assumes gameSprites holds at least 12 entries.
        for (int i = 0; i < 12; i++)
            gameSprites[i] = null;
        edgeWidths = null;
        edgeSides = null;
        edgeColors = null;

        Car.pathX = null;
        Car.pathY = null;
        Car.pathZ = null;
        Car.pathScale = null;

    }

    /**
     * Starts a view shake lasting duration ticks, with period and speed as the horizontal and
     * vertical offsets and amplitude as the strength.
     */
    static void startPan(int duration, int period, int speed, int amplitude) {

        // A running pan is only replaced by one at least as strong
        if (introTimer > 0 && panSpeed > amplitude) {
            return;
        }
        panDuration = duration;
        panDx = period;
        panDy = speed;
        panSpeed = amplitude;
        panSign = 1;
        introTimer = duration;

    }

    /**
     * Translates graphics by the change from the last offset, so each call sets an absolute
     * offset: (3, 0) then (0, 0) moves right 3 and back.
     */
    private static void panView(int stepX, int stepY) {

        graphics.translate(stepX - colorR, stepY - colorG);
        colorR = stepX;
        colorG = stepY;

    }

    /**
     * Clip to the road area between the top HUD band and the bottom HUD band.
     */
    static void setFullClip() {

        setClipRect(0, 20, 128, 160 - 20 - 11);

    }

    /**
     * Takes effect only in menu states below 47, since race states set clips directly; the offset
     * undoes panView's translation.
     */
    private static void setClipRect(int left, int top, int width, int height) {
        if (currentState < 47) {
            graphics.setClip(left - colorR, top - colorG, width, height);
        }
    }

    private static void drawArrows() {
        graphics.setColor(16711680);
        for (int y = 0, down = 0; y <= 8; y++) {
            graphics.drawLine(y + 2, 160 - 6, 6, 160 - 2);
            graphics.drawLine(10 - y, 160 - 6, 6, 160 - 2);
        }
    }

    /**
     * Draws the HUD over the road. A state change draws the frame and static parts and sets every
     * part bit. Other frames redraw only the parts whose bits are set in soundEvents and whose
     * turn it is in the six-frame cycle.
     */
    private static void paintScreen() {
        graphics.setClip(0, 0, 128, 160);
        panView(0, 0);

        // One bit per frame in a cycle of six, so HUD parts are redrawn on different frames
        int screen_left = 1;

        screen_left <<= frameCount % 6;
        setClipRect(0, 0, 128, 160);
        graphics.setColor(hudBarColor);
        fillClipped(0, 149, 128, 1);
        if (stateChanged) {
            screen_left |= 64;
            graphics.setColor(accentColor);
            fillClipped(0, 0, 128, 20);
            graphics.setColor(hudBarColor);
            fillClipped(0, 149, 128, 11);
            drawArrows();
            if (raceMode != 3 && raceMode != 2) {
                currentMenu.paintFrame(graphics, 25, 16, 11, 0);
            }
            int mx;
            if (raceMode == 3 || raceMode == 2) {
                mx = 1;
            } else {
                mx = 31;
            }

            currentMenu.paintFrame(graphics, 24, mx, 2, 0);
            int nx;
            if (raceMode == 3 || raceMode == 2) {
                nx = 12;
            } else {
                nx = 42;
            }

            currentMenu.paintFrame(graphics, 15 + lapCount, nx, 11, 0);
            if (raceMode == 0 || raceMode == 1) {
                gameSprites[11].setPalette(0);
                gameSprites[11].paintFrame(graphics, 0, 70, 10, 0);
            }
            drawStringById(metricUnits ? 61 : 62, 102, 160 - 9, 20);

            // A full redraw sets a fixed group of part bits in soundEvents, plus the mode-specific
            // bits below.
            soundEvents = 328184;

            if (raceMode == 1) {
                soundEvents |= 32;
            }
            if (raceMode == 0 || raceMode == 1) {
                soundEvents |= 4;
            }
        }
        // Mode 3 shows the running time and the goal for the current place with its label; past
        // the last goal the third goal is shown.
        if (raceMode == 3) {
            drawTimeText(resultValues[21], 0, 66, 1, 24, true, accentColor);
            fonts[0].setPalette(3);
            int y = position;
            if (position >= targets.length) {
                y = 2;
            }
            drawTimeText(targets[y], 0, 66, 11, 24, true, accentColor);
            int left = 66 + fonts[0].metrics[3];

            graphics.setColor(accentColor);
            fillClipped(left, 11, 128 - left, fonts[0].metrics[2]);
            drawStringById(64 + y, left, 11, 20);
            fonts[0].setPalette(0);
        }

        // Mode 2 shows the score as a time and the goal to beat next, with its label.
        if (raceMode == 2) {
            drawTimeText(modeScore + resultValues[20], 0, 66, 1, 24, true, accentColor);
            fonts[0].setPalette(3);
            int y = targets.length - 1 - position + 1;
            if (position >= targets.length) {
                y = 0;
            } else if (y >= targets.length - 1) {
                y = targets.length - 1;
            }
            drawTimeText(targets[y], 0, 66, 11, 24, true, accentColor);
            int left = 66 + fonts[0].metrics[3];
            graphics.setColor(accentColor);
            fillClipped(left, 11, 128 - left, fonts[0].metrics[2]);
            drawStringById(66 - y, left, 11, 20);
            fonts[0].setPalette(0);
        }
        if (soundEvents != 0) {
            graphics.setColor(accentColor);

            // Bit 2 redraws the meter frame and bit 4 its filled part; both run on cycle frame 1
            // and on full redraws.
            if ((screen_left & 0x42) != 0) {
                if ((soundEvents & 2) != 0) {
                    gameSprites[11].setPalette(0);
                    gameSprites[11].paintFrame(graphics, 0, 70, 10, 0);
                    soundEvents &= -3;
                }

                if ((soundEvents & 4) != 0) {
                    int health = gameSprites[11].getFrameWidth(0);

                    // The meter is read out of 250, so the overlay width scales with it. A frame
                    // 40 px wide at meterValue 125 gives 20 px. A width of 0 or less draws
                    // nothing.
                    int pw = meterValue * health / 250;

                    if (pw > 0) {
                        graphics.setClip(70, 0, pw, 20);

                        gameSprites[11].setPalette(1);

                        gameSprites[11].paintFrame(graphics, 0, 70, 10, 0);

                        graphics.setClip(0, 0, 128, 160);
                    }

                    soundEvents &= -5;
                }
            }

            if ((soundEvents & 0x8) != 0 && (screen_left & 0x44) != 0) {
                int nx;
                if (raceMode == 3 || raceMode == 2) {
                    nx = 1;
                } else {
                    nx = 31;
                }

                fillClipped(nx, 11, 6, 7);
                currentMenu.paintFrame(graphics, 16 + Math.min(Math.max(playerCar.lap, 1), lapCount) - 1, nx, 11, 0);

                soundEvents &= -9;
            }

            if (raceMode != 2 && raceMode != 3 && (soundEvents & 0x10) != 0 && (screen_left & 0x48) != 0) {
                int nx = 0;

                fillClipped(1, 3, 14, 15);
                if (raceMode == 1) {
                    // Entries with a positive first field are counted and taken off rivalCount
                    // before the digit is picked.
                    for (int i = 0; i < rivalCount; i++) {
                        if (Car.gridSlots[i][0] > 0) {
                            nx++;
                        }
                    }

                    currentMenu.paintFrame(graphics, 6 + rivalCount - nx, 1, 3, 0);
                } else {
                    currentMenu.paintFrame(graphics, 7 + position, 1, 3, 0);
                }
                soundEvents &= -17;
            }

            if (raceMode != 2 && raceMode != 3 && (soundEvents & 0x20) != 0 && (screen_left & 0x48) != 0) {
                int nx;
                if (raceMode == 1) {
                    nx = 15;
                } else {
                    nx = 16;
                }
                fillClipped(21, 11, 6, 7);
                currentMenu.paintFrame(graphics, nx + rivalCount, 21, 11, 0);
                soundEvents &= -33;
            }
            // Bit 64 redraws the prize in its box at the top right.
            if ((soundEvents & 0x40) != 0 && (screen_left & 0x50) != 0) {
                fillClipped(72, 1, 52, 7);
                drawNumberText(prize, 60, 0, 124, 1, 24);

                soundEvents &= -65;
            }

            if (warningTimer > 0) {

                if (messageId != -1 && !raceFinished) {
                    if (raceMode != 5 || messageId != 35) {
                        drawStringById(messageId, 64, 24, 17);
                    }
                    if (raceMode == 5 && messageId == 35) {
                        // Mode 5's message 35 adds the distance to the rival, ten per 1024 units,
                        // times 0.914 with metric units: 3072 shows 30, or 27.
                        int value = playerCar.distanceTo(rivalCar);
                        value = (value >> 10) * 10;

                        if (metricUnits) {
                            value = value * 914 / 1000;
                        }
                        drawText(new StringBuffer().append(SoundManager.getString(messageId)).append(formatNumber(value, metricUnits ? 58 : 59, 0)).toString(),
                                64, 24, 17);
                    }
                }

                soundEvents &= -2;
            }
        }

        // Speed shown as speed * 36 / 10 >> 12 with metric units and * 22 / 10 >> 12 otherwise:
        // 40960 shows 36 or 22.
        if ((soundEvents & 0x10000) != 0 && (screen_left & 0x60) != 0) {
            graphics.setColor(hudBarColor);
            fillClipped(84, 151, 16, 9);
            fonts[0].setPalette(1);
            int value = playerCar.speed;

            if (value == 0) {
                value = 0;
            } else if (metricUnits) {
                value = value * 36 / 10;
                value >>= 12;
            } else {
                value = value * 22 / 10;
                value >>= 12;

            }

            drawNumberText(value, -1, 0, 100, 151, 24);

            fonts[0].setPalette(0);

            soundEvents &= -65537;
        }

        paintBars();

        // The banner stays up while bannerTimer counts down by tick.
        if (bannerTimer > 0) {
            bannerTimer -= tick;
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(bannerImage, 14, 36, 0);
        }
    }

    /**
     * Black bars of 26 px at the top and 16 px at the bottom, with the prompt at y; during the
     * start message the prize lost is shown in the bottom bar.
     */
    private static void paintTitle(String prompt, int y) {

        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        fillClipped(0, 0, 128, 26);
        fillClipped(0, 160 - 16, 128, 16);
        if (prompt != null) {
            drawText(prompt, 64, y, 3);
            if (showStartMessage) {
                drawStringById(48, 49, 160 - 16 + y, 3);
                drawNumberText(prizeLost, 60, 0, 84, 160 - 16 + y, 3);
            }
        }
    }

    // Progress bar at the bottom, in 20.12 fixed point
    private static void paintBars() {
        currentMenu.paintFrame(graphics, 0, 12, 150, 0);
        int total = 42 << 12;
        // The bar runs from x 13 to 55 in 20.12 fixed point. nitroLevel 1 of nitroCapacity 2 fills to x
        // 34. nitroCapacity must be nonzero.
        int filled = nitroLevel * (42 << 12) / nitroCapacity + (13 << 12);
        int end = (13 << 12) + total;
        if (Car.bonusProgress > 0) {
            int width = (42 << 12 << 10) / nitroCapacity;
            int step = width * Car.bonusProgress / 20000;
            if (filled > end) {
                filled = end;
            }
            if (filled + step > end) {
                step = end - filled;
            }
            drawColorBars(filled >> 12, 151, step >> 12, 7, colorLevels[1]);
            filled += step;
            if (filled > end) {
                filled = end;
            }
        }
        int remaining = total - (filled - (13 << 12));
        if (filled + remaining > end) {
            remaining = end - filled;
        }
        drawColorBars(filled >> 12, 151, remaining >> 12, 7, colorLevels[0]);
    }

    /**
     * Clears the screen and draws the soft-key labels, skipping either one when its id is
     * negative.
     */
    private static int paintMenu(int rows, int primary, int secondary) {
        graphics.setColor(0);
        fillClipped(0, 0, 128, 160);
        if (primary >= 0) {
            drawMenuOption(primary, false);
        }
        if (secondary >= 0) {
            drawMenuOption(secondary, true);
        }
        // This is the top y that centres rows + 1 lines of 15 px plus 4 px of padding. With rows = 3
        // it gives 48.
        return (160 - (15 * (rows + 1) + 4)) / 2;
    }

    /**
     * Covers every other row of the screen with the colour.
     */
    private static void fillScanlines(int color) {
        graphics.setColor(color);
        for (int y = 0; y < 160; y += 2) {
            graphics.fillRect(0, y, 128, 1);
        }
    }

    /**
     * Advances every car by dt and then the player. Collisions run only while the player has not
     * finished. position follows the race type, and bit 16 of soundEvents flags a change for the
     * HUD.
     */
    private static void updateWorld(int dt) {
        playerCar.updatePlayer(dt);
        playerCar.updateMotion(dt);
        rivalCar.updateRival(dt);
        rivalCar.updateMotion(dt);
        bonusCar.updateBackground(dt);
        bonusCar.updateMotion(dt);
        for (int i = 0; i < cars.length; i++) {
            cars[i].updateTraffic(dt);
        }
        playerCar.advance();
        if (!playerCar.finished) {
            for (int i = 0; i < cars.length; i++) {
                if (cars[i].active) {
                    cars[i].collide();
                }
            }

            if (rivalCar.active) {
                rivalCar.advance();
                rivalCar.collide();
            }
        }
        if (!playerCar.finished && bonusCar.active) {
            bonusCar.advance();
            bonusCar.collide();
        }

        if (raceMode == 5 && !raceFinished) {
            if (rivalCar.active) {
                position = 0;
                if (rivalCar.distanceTo(playerCar) > 0) {
                    position++;
                }
            } else {
                if (rivalCar.lead() <= 0)
                    position = 0;
                else
                    position = 1;
            }
        } else {
            if (!raceFinished || raceMode == 4) {
                if (raceMode == 0 || raceMode == 1 || raceMode == 4) {
                    position = Car.gridSlots[rivalCar.slot][2];
                    if (rivalCar.active && !rivalCar.finished && rivalCar.distanceTo(playerCar) > 0) {
                        position++;
                    }
                } else if (raceMode == 3) {
                    // Mode 3 takes the first goal still above the time as its place, or 3 once
                    // past them all: with goals 60000, 75000 and 90000, a time of 70000 gives 1.
                    int steering = resultValues[21];

                    for (int i = 0; i < targets.length; i++) {
                        if (steering < targets[i]) {
                            position = i;
                            break;
                        }

                        position = targets.length;
                    }
                } else if (raceMode == 2) {
                    int throttle = modeScore + resultValues[20];

                    // The thresholds are scanned from the top. If the value exceeds none of them,
                    // position keeps its old value.
                    for (int i = targets.length - 1; i >= 0; i--) {
                        if (throttle > targets[i]) {
                            position = targets.length - 1 - i;
                            break;
                        }
                    }
                }
            }
        }
        if (shownPosition != position) {
            soundEvents |= 16;

            shownPosition = position;
        }
        if (raceMode == 5) {
            byte com;
            if (currentState == 47 && ((com = selectionInfo[3]) == 0 || com == 2 || com == 1) && !bonusCar.active) {
                bonusCarTimer += dt;

                if (bonusCarTimer >= 20000) {
                    bonusCarTimer = 0;
                }
            }
            if (playerCar.lap >= 2 && !rivalCar.active) {
            }
        } else if (raceMode == 0 || raceMode == 1) {
            if (maxHealthSeen > meterValue) {
                maxHealthSeen = meterValue;
            }
            if (meterValue >= 172 && meterValue < 210) {
                if (maxHealthSeen < 172) {
                }
            } else if ((meterValue < 210 || meterValue >= 250) && meterValue == 250) {
                // At a full meter a bonus car is triggered every 40000 ticks while none is active.
                if (bonusCar.active) {
                    bonusCarTimer = 0;
                } else if (bonusCarTimer >= 40000) {
                    Car.triggerBonus();
                    bonusCarTimer = 0;
                } else {
                    bonusCarTimer += dt;
                }
            }
            maxHealthSeen = meterValue;
        }
        if (raceMode == 5) {
            // The rival is placed once per race, after the countdown. It starts at a quarter of
            // the player's distance on segment 100.
            if (!rivalPlaced) {
                rivalCar.active = true;
                rivalCar.state = 2;
                rivalCar.speed = playerCar.speed;
                rivalCar.distance = playerCar.distance >> 2;
                rivalCar.lap = 1;
                rivalCar.segment = 100;
                rivalCar.segmentOffset = 0;
                opponentReset = false;
                rivalPlaced = true;
            }
            if (Math.abs(playerCar.distanceTo(rivalCar)) < 3000) {
                // The first time the rival comes within 3000 it is put 20000 behind the player at
                // the player's speed. This happens only once until the rival is placed again.
                if (!opponentReset) {
                    rivalCar.speed = playerCar.speed;
                    rivalCar.distance = playerCar.distance - 20000;
                    opponentReset = true;
                }
                if (!rivalCar.active) {
                    rivalCar.respawn();
                    rivalCar.active = true;
                }
            }

            if (rivalCar.lead() > 0 && playerCar.segment % 20 == 0) {
                triggerEvent(15);
            }
            int dist = (playerCar.distanceTo(rivalCar) >> 10) * 10;
            if (metricUnits) {
                dist = dist * 914 / 1000;
            }

            if (dist > 100) {
                rivalCar.speed = (playerCar.speed < 230000) ? 230000 : playerCar.speed;
            }
        }
    }

    /**
     * Keeps the camera 640 units plus screenShake behind the player, offsets it sideways for the
     * road's bend and the player's sway, and eases pitch and height; the sky scroll and top follow
     * from the same values.
     */
    private static void updateCamera() {
        viewCenterY = 60 + (cameraAngle >> 1);
        // The smoothing factor is tick clamped to 0..4096, which is 0.0..1.0 in 12-bit fraction. A
        // tick of 4096 or more snaps straight to the target. The height and pitch below converge
        // 5x and 3x faster.
        cameraSway += ((-playerCar.lateralSpeed >> 4) - cameraSway) * Math.min(Math.max(tick, 0), 4096) >> 12;

        if (Math.abs(cameraSway) > 150) {
            cameraSway = (cameraSway >= 0 ? 1 : -1) * 150;
        }
        heightOffset += (((playerCar.height) - heightOffset) * Math.min(Math.max(tick * 5, 0), 4096) >> 12);
        cameraSegment = playerCar.segment;
        cameraSegmentOffset = playerCar.segmentOffset - (640 + screenShake);
        if (cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1024;
            if (--cameraSegment < 0) {
                cameraSegment = cameraSegment + trackLength;
            }
            cameraBend = (-curvature[playerCar.segment] * playerCar.segmentOffset) >> 10;
            lateralOffset = playerCar.lateral;
            lateralOffset -= (SoundManager.sine(512 - cameraBend) << 10) >> 12;

            lateralOffset -= (SoundManager.sine(512 - (cameraBend + curvature[playerCar.segment])) * playerCar.segmentOffset) >> 12;
        } else {
            cameraBend = (curvature[playerCar.segment] * (1024 - playerCar.segmentOffset)) >> 10;
            lateralOffset = playerCar.lateral - ((SoundManager.sine(512 - cameraBend) * playerCar.segmentOffset) >> 12);
        }
        if (!dirty) {
            lateralOffset += cameraSway;
        }
        cameraPitch += (((segmentSlopes[cameraSegment]) - cameraPitch) * Math.min(Math.max(tick * 3, 0), 4096) >> 12);
        // The horizontal scroll is reduced modulo 2048 and then mapped to 0..127 px. skyScrollDivisor
        // must be nonzero.
        skyScrollX = 128 * (((cueX + (curvature[playerCar.segment] * playerCar.segmentOffset >> 10) << 5) / skyScrollDivisor) & 2047) >> 11;

        int offY = cueY + ((segmentSlopes[playerCar.segment] * playerCar.segmentOffset) >> 10);
        int offZ = cameraAngle + (((SoundManager.sine(512 - cameraPitch)) << 11) / skyScrollDivisor >> 12);

        // The sky top moves with the road's height and pitch, both reduced by skyScrollDivisor.
        skyTop = skyBaseY + offY / skyScrollDivisor + offZ;
        int dt = tick;
        // Screen shake: alternate the view offset while the pan fades out
        if (!slowMotion && !showStartMessage && introTimer > 0) {
            int frac = (introTimer * panSpeed << 12) / panDuration;

            panView((panDx * frac >> 12) * panSign, (panDy * frac >> 12) * panSign);

            // Flipping the sign every frame makes the view jump back and forth, which is the
            // shake. While showStartMessage or slowMotion is set the timer does not run down.
            panSign = -panSign;

            introTimer -= dt;
            if (introTimer <= 0) {
                panView(0, 0);
            }
        }
    }

    // Renders the sky, the road, the roadside objects and the cars
    private static void renderRoad() {
        // Works in three passes. It projects the eight segments ahead of the camera, draws ground
        // and road front to back while lowering horizonLimit, then draws objects and cars back to
        // front so nearer ones cover farther ones.
        int nLX = 0;
        int nLY = 0;
        int nLZ = 0;

        int segMn = cameraSegment;
        int segTurn = cameraBend;
        int yangle = segmentSlopes[segMn] - cameraPitch;
        int segX = -lateralOffset;
        int segY = -cameraSegmentOffset;
        int segZ = -cameraElevation;
        // Angles use 512 for a quarter turn; sine is in cosine phase, so sine(512 - a) is the sine
        // of a. At pitch 0 this term is 0. When the player is on a different segment from the
        // camera, one segment length (1024) times the sine of the camera segment's pitch is added.
        int horizZ = playerCar.segmentOffset * SoundManager.sine(512 - (segmentSlopes[playerCar.segment] - cameraPitch)) >> 12;
        if (playerCar.segment != cameraSegment) {
            horizZ += SoundManager.sine(512 - (segmentSlopes[cameraSegment] - cameraPitch)) << 10 >> 12;
        }

        segZ -= horizZ + heightOffset;

        int cam_h = roadHalfWidth << 1;

        // Project the eight visible segments
        int slot;
        for (slot = 0; slot < 8; slot++) {
            bucketSizes[slot] = 0;
            bucketCounts[slot] = 0;

            // Unit direction of this segment from its turn and pitch, in 12-bit sine values.
            int r1dx = -SoundManager.sine(512 - segTurn);
            segmentTurn[slot] = segTurn;
            int r1dy = SoundManager.sine(segTurn) * SoundManager.sine(yangle) >> 12;
            int r1dz = SoundManager.sine(512 - yangle);

            segmentIndex[slot] = segMn;
            segmentX[slot] = segX;
            segmentY[slot] = segY;
            segmentZ[slot] = segZ;
            segmentDx[slot] = r1dx;
            segmentDy[slot] = r1dy;
            segmentDz[slot] = r1dz;

            int qsx = segX - roadHalfWidth;
            int qsy = segY;
            int qsz = segZ;

            // Each step advances one segment length of 1024 along the unit direction. Sine values
            // use 4096 for 1.0, so << 10 >> 12 multiplies by 1024/4096. With turn and pitch both
            // at 0, the step is 1024 in depth and zero sideways and up.
            segX += r1dx << 10 >> 12;
            segY += r1dy << 10 >> 12;
            segZ += r1dz << 10 >> 12;

            nLX = segX - roadHalfWidth;
            nLY = segY;
            nLZ = segZ;

            rowLength[slot] = 0;
            segmentFocal[slot] = 0;
            // Y is the depth axis. A segment whose far end is nearer than depth 500 stays
            // unprojected, with rowLength and segmentFocal left at 0. Later passes test those zeros to
            // skip it.
            if (nLY >= 500) {
                // Clip the segment start against the near plane
                if (qsy < 500) {
                    qsx = (nLX - qsx) * (500 - qsy) / (nLY - qsy) + qsx;
                    qsz = (nLZ - qsz) * (500 - qsy) / (nLY - qsy) + qsz;
                    qsy = 500;
                }

                // Perspective factor in 12-bit fixed point: screen offset = world offset * focal
                // >> 12, centred on column 64 of the 128-pixel width and on row viewCenterY. The road
                // spans 2 * roadHalfWidth from segX - roadHalfWidth. So colOffset holds the
                // road's left edge on screen, rowOffset its row and rowLength its width.
                int focal = (cameraScale << 12) / qsy;
                int half_h = viewCenterY - (qsz * focal >> 12);
                int half_w = 64 + (qsx * focal >> 12);
                int scaled_h = cam_h * focal >> 12;
                // Rows are rounded up to even, as the road is filled two lines at a time: 57
                // becomes 58.
                half_h = half_h + 1 & ~1;

                // Widths are clamped to -150..800; clamping at 800 also shifts the left edge by
                // lateralOffset so the visible part stays in place.
                if (scaled_h < -150) {
                    half_w += scaled_h - -150 >> 1;
                    scaled_h = -150;
                } else if (scaled_h > 800) {
                    int delta_h = scaled_h - 800;
                    half_w += (delta_h >> 1) + delta_h * lateralOffset / (roadHalfWidth << 1);
                    scaled_h = 800;
                }

                colOffset[slot] = half_w;
                rowOffset[slot] = half_h;
                rowLength[slot] = scaled_h;
                segmentFocal[slot] = focal;
            }

            segMn++;
            if (segMn >= trackLength) {
                segMn = 0;
            }
            segTurn += curvature[segMn];
            yangle = segmentSlopes[segMn] - cameraPitch;
        }

        // The far end of the last segment is projected into slot 8 the same way.
        if (nLY != 0) {
            int focal = (cameraScale << 12) / nLY;
            int half_h = viewCenterY - (nLZ * focal >> 12);
            int half_w = 64 + (nLX * focal >> 12);
            int scaled_h = cam_h * focal >> 12;
            half_h = half_h + 1 & ~1;

            segmentX[slot] = segX;
            segmentY[slot] = segY;
            segmentZ[slot] = segZ;

            if (scaled_h < -150) {
                half_w += scaled_h - -150 >> 1;
                scaled_h = -150;
            }

            colOffset[slot] = half_w;
            rowOffset[slot] = half_h;
            rowLength[slot] = scaled_h;
            segmentFocal[slot] = focal;
        } else {
            rowLength[slot] = 0;
        }

        // Sky
        if (clipWidth[8] > 0 || stateChanged) {
            int bg_h = skyBackdrop.getHeight();
            int bg_by;
            if ((bg_by = skyTop + bg_h) > horizonLimit) {
                bg_h = horizonLimit - skyTop;
                bg_by = horizonLimit;
            }

            if (skyTop > 20) {
                graphics.setColor(accentColor);
                graphics.fillRect(0, 20, 128, Math.min(skyTop, horizonLimit) - 20);
            }

            graphics.setColor(skyFillColor);

            // Draw the sky image
            if (bg_h > 0) {
                if (20 < rowOffset[8] - 48) {
                    graphics.setColor(accentColor);
                    graphics.fillRect(0, 20, 128, rowOffset[8] - 48 - 20);
                }

                int drawY = rowOffset[8] - 48;
                graphics.drawImage(skyBackdrop, skyScrollX, drawY, 20);
                graphics.drawImage(skyBackdrop, skyScrollX - 128, drawY, 20);
            }
            if (bg_by < horizonLimit) {
                graphics.setColor(farFogColor);
            }
        }

        int prevShadeA = 0;
        int prevShadeB = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int edgeState = 0;
        int hasLeft = 0;
        int hasRight = 0;

        int drawSeg = cameraSegment;
        horizonLimit = 149;
        int lastY = 149;

        graphics.setColor(16711680);

        // Road surface, front to back
        for (int pieceE = 0; pieceE < 8; pieceE++) {
            int leftDone = 0;
            int rightDone = 0;
            if (rowLength[pieceE] == 0) {
                drawSeg++;
                if (drawSeg >= trackLength) {
                    drawSeg = 0;
                }
            } else {
                clipTops[pieceE] = lastY;
                clipLeft[pieceE] = 0;
                clipWidth[pieceE] = 128;

                int x1 = colOffset[pieceE];
                int y1 = rowOffset[pieceE];
                int w1 = rowLength[pieceE];
                int x2 = colOffset[pieceE + 1];
                int y2 = rowOffset[pieceE + 1];
                int w2 = rowLength[pieceE + 1];

                // Bits 2 to 3 and 4 to 5 of the segment flags count the lanes cut off on the left
                // and on the right.
                int shadeA = segmentFlags[drawSeg] >> 2 & 3;
                int shadeB = segmentFlags[drawSeg] >> 4 & 3;

                // Narrow the road by the lanes cut off on each side
                int left1;
                int left2;
                int width1;
                int width2;
                if (shadeA <= 0 && shadeB <= 0) {
                    left1 = x1;
                    left2 = x2;
                    width1 = w1;
                    width2 = w2;
                } else if (shadeA + shadeB >= laneCount) {
                    left1 = x1 + (w1 >> 1);
                    left2 = x2 + (w2 >> 1);
                    width1 = 0;
                    width2 = 0;
                } else {
                    // The width is split into laneCount lanes. Example: w 120, laneCount 4,
                    // shadeA 1 and shadeB 1 give div 30, a left edge moved 30 right and a width of
                    // 60.
                    int div1 = w1 / laneCount;
                    int div2 = w2 / laneCount;
                    int shift1 = div1 * shadeA;
                    int shift2 = div2 * shadeA;
                    left1 = x1 + shift1;
                    width1 = w1 - (shift1 + div1 * shadeB);
                    left2 = x2 + shift2;
                    width2 = w2 - (shift2 + div2 * shadeB);
                }

                // A change in cut lanes restarts the roadside edge.
                if (shadeA != prevShadeA || shadeB != prevShadeB) {
                    edgeState = 0;
                }
                prevShadeA = shadeA;
                prevShadeB = shadeB;

                byte evtFlag = segmentTypes[drawSeg];

                // Only segments whose rows fall within the band 20 to 149 are filled.
                if (y1 >= 20 && y2 <= 149) {
                    int depth;
                    int fog;
                    // segmentY holds the depth. Fog is 0 up to depth fogStartDepth and rises
                    // linearly to 256 at depth 8192. For example, fogStartDepth 4096 and depth 6144
                    // give 128. It is not capped above 8192.
                    if ((depth = segmentY[pieceE]) > fogStartDepth) {
                        fog = (depth - fogStartDepth << 8) / (8192 - fogStartDepth);
                    } else {
                        fog = 0;
                    }

                    // A segment rising away from the camera, y1 above y2, is hidden behind nearer
                    // road, so it only moves lastY.
                    if (y1 < y2) {
                        if (y1 < lastY) {
                            lastY = y1 + 1;
                        }
                        clipTops[pieceE] = lastY;
                    } else if (y1 >= y2) {
                        int lyStart = y1;
                        if (y1 >= horizonLimit) {
                            lyStart = horizonLimit - 2;
                        } else if (lyStart >= 149) {
                            lyStart = 147;
                        }

                        if (y2 < 20) {
                            y2 = 20;
                        }
                        if (lyStart >= y2 && clipWidth[pieceE] > 0) {
                            int roadColor = (drawSeg & 1) == 0 ? groundColorEven : groundColorOdd;
                            int fc2 = blendColor(farFogColor, roadColor, fog);

                            // Roadside edges
                            if ((evtFlag & 0xc0) == 64) {
                                int er = evtFlag & 0xf;
                                int edgeColor = edgeColors[er][drawSeg & 1];
                                int edgeWidth = edgeWidths[er];
                                int nextScale = segmentFocal[pieceE + 1];

                                if (edgeState == 0) {
                                    hasLeft = 0;
                                    hasRight = 0;
                                    byte sides = edgeSides[er];
                                    int nearW = edgeWidth * segmentFocal[pieceE] >> 12;
                                    if ((sides & 1) != 0) {
                                        leftEdge = left1 - nearW;
                                        hasLeft = 1;
                                    }
                                    if ((sides & 2) != 0) {
                                        rightEdge = left1 + width1 + nearW;
                                        hasRight = 1;
                                    }
                                    edgeState = 1;
                                }

                                int edgeW2 = edgeWidth * nextScale >> 12;
                                int leftLimit = 0;

                                if (hasLeft != 0) {
                                    int nearX = leftEdge;
                                    int farX;
                                    leftEdge = farX = left2 - edgeW2;
                                    int topY = y2;
                                    int bottomY = lyStart == y1 ? y1 : y1;
                                    int roadX2 = left2 + 4;
                                    int roadX1 = left1 + 4;
                                    int nearY = bottomY;
                                    int innerX;
                                    int innerY;
                                    int outerX;
                                    if (farX > nearX) {
                                        if (nearX < 0) {
                                            nearY = topY + (bottomY - topY) * (0 - farX) / (nearX - farX) + 1;
                                            nearX = 0;
                                        }
                                        innerX = nearX;
                                        innerY = topY;
                                        outerX = farX;
                                    } else {
                                        if (farX < 0) {
                                            farX = 0;
                                        }
                                        innerX = farX;
                                        innerY = bottomY;
                                        outerX = nearX;
                                    }
                                    int max;
                                    if ((max = Math.max(roadX1, roadX2)) > 0) {
                                        if (max > outerX) {
                                            graphics.setColor(fc2);
                                            graphics.fillRect(innerX, topY, max - innerX, bottomY - topY);
                                        }
                                        graphics.setColor(edgeColor);
                                        if (outerX > 0) {
                                            fillTriangleRecorded(nearX, nearY, farX, topY, innerX, innerY);
                                        }
                                        if (innerX > 0) {
                                            graphics.fillRect(0, topY, innerX, bottomY - topY);
                                        }
                                    }
                                    leftDone = 1;
                                    leftLimit = Math.max(left1, left2);
                                }

                                if (hasRight != 0) {
                                    int nearX = rightEdge;
                                    int farX;
                                    rightEdge = farX = left2 + width2 + edgeW2;
                                    int topY = y2;
                                    int bottomY = y1;
                                    int roadX2 = left2 + width2 - 4;
                                    int roadX1 = left1 + width1 - 4;
                                    int nearY = bottomY;
                                    int innerX;
                                    int outerX;
                                    int innerY;
                                    if (farX < nearX) {
                                        if (nearX > 128) {
                                            nearY = topY + (bottomY - topY) * (128 - farX) / (nearX - farX) + 1;
                                            nearX = 128;
                                        }
                                        innerX = nearX;
                                        outerX = farX;
                                        innerY = topY;
                                    } else {
                                        if (farX > 128) {
                                            farX = 128;
                                        }
                                        innerX = farX;
                                        outerX = nearX;
                                        innerY = bottomY;
                                    }
                                    int min;
                                    if ((min = Math.min(roadX1, roadX2)) < 128) {
                                        if (min < outerX) {
                                            graphics.setColor(fc2);
                                            if (min < leftLimit) {
                                                min = leftLimit;
                                            }
                                            graphics.fillRect(min, topY, innerX - min, bottomY - topY);
                                        }
                                        graphics.setColor(edgeColor);
                                        if (outerX < 128) {
                                            fillTriangleRecorded(nearX, nearY, farX, topY, innerX, innerY);
                                        }
                                        if (innerX < 128) {
                                            graphics.fillRect(innerX, topY, 128 - innerX, bottomY - topY);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }

                            // Plain ground beside the road
                            if (leftDone == 0) {
                                int min = Math.min(Math.max(left1, left2) + 4, 128);
                                if (0 < min) {
                                    graphics.setColor(fc2);
                                    graphics.fillRect(0, y2, min, y1 - y2);
                                }
                            }
                            if (rightDone == 0) {
                                int max = Math.max(Math.min(left1 + width1, left2 + width2) - 4, 0);
                                if (128 > max) {
                                    graphics.setColor(fc2);
                                    graphics.fillRect(max, y2, 128 - max, y1 - y2);
                                }
                            }

                            // Road surface, two lines at a time
                            int du = (x2 - x1 << 16) / (y2 - y1 - 1);
                            int dw = (w2 - w1 << 16) / (y2 - y1 - 1);
                            int u = (x1 << 16) + (lyStart - y1) * du;
                            int w = (w1 << 16) + (lyStart - y1) * dw;
                            int du2 = du << 1;
                            int dw2 = dw << 1;

                            if (shadeA + shadeB < laneCount) {
                                while (lyStart >= y2) {
                                    int rowW = w >> 16;
                                    int rowX = u >> 16;
                                    int skip = rowW / laneCount * shadeA;
                                    int laneX = rowX + skip;
                                    int laneW = rowW - (skip + rowW / laneCount * shadeB);
                                    int overLeft = laneX - clipLeft[pieceE];
                                    int laneStart = laneX;
                                    if (overLeft < 0) {
                                        laneW += overLeft;
                                        laneX = clipLeft[pieceE];
                                    }
                                    int overRight;
                                    if ((overRight = clipLeft[pieceE] + clipWidth[pieceE] - (laneX + laneW)) < 0) {
                                        laneW += overRight;
                                    }

                                    // Lane colors fade towards the fog colors
                                    int laneColor = roadSurfaceColor;
                                    int stripeColor = laneStripeColor;
                                    int wideLimit = trackParams[6];
                                    int narrowLimit = trackParams[5];
                                    // Wide rows fade toward nearFogColor as the width nears 800,
                                    // and narrow rows toward farFogColor as it nears -150.
                                    // trackParams[6] must not be 800 and trackParams[5] must not be -150, or
                                    // these divisions fail.
                                    if (rowW >= wideLimit) {
                                        int t = (rowW - wideLimit << 8) / (800 - wideLimit);
                                        laneColor = blendColor(nearFogColor, laneColor, t);
                                        stripeColor = blendColor(nearFogColor, stripeColor, t);
                                    } else if (rowW <= narrowLimit) {
                                        int t = (narrowLimit - rowW << 8) / (narrowLimit - -150);
                                        laneColor = blendColor(farFogColor, laneColor, t);
                                        stripeColor = blendColor(farFogColor, stripeColor, t);
                                    }

                                    graphics.setColor(laneColor);
                                    fillClipped(laneX, lyStart, laneW, 2);

                                    // Lane stripes on every other segment
                                    int lanes = laneCount - shadeA - shadeB;
                                    if (segmentIndex[pieceE] % 2 == 1 && lanes > 1) {
                                        graphics.setColor(stripeColor);
                                        int laneWidth;
                                        int stripeW;
                                        if ((stripeW = (laneWidth = rowW / laneCount) / 10) < 1) {
                                            stripeW = 1;
                                        }
                                        for (int q = 1; q < lanes; q++) {
                                            fillClipped(laneStart + laneWidth * q - stripeW / 2, lyStart, stripeW, 2);
                                        }
                                    }

                                    lyStart -= 2;
                                    u -= du2;
                                    w -= dw2;
                                }
                                // horizonLimit ends just above the last row drawn, where farther
                                // segments and the sky stop.
                                horizonLimit = lyStart + 2;
                            } else {
                                horizonLimit = y2;
                            }
                        }
                    }
                }

                drawSeg++;
                if (drawSeg >= trackLength) {
                    drawSeg = 0;
                }
                if ((evtFlag & 0x20) != 0) {
                    edgeState = 0;
                }
            }
        }

        clipLeft[8] = 0;
        clipWidth[8] = 128;

        // Cars are sorted into the buckets of the visible segments before the back-to-front pass.
        if (!showStartMessage) {
            for (int i = 0; i < cars.length; i++) {
                addSprite(cars[i]);
            }
        }
        if (rivalCar.lane >= 0) {
            addSprite(rivalCar);
        }
        if (!raceFinished) {
            addSprite(bonusCar);
        }
        addSprite(playerCar);

        // Objects and cars, back to front
        for (int seg = 7; seg >= 0; seg--) {
            int segmentIdx = segmentIndex[seg];
            int segSX = segmentX[seg];
            int segSY = segmentY[seg];
            int segSZ = segmentZ[seg];
            int scale = segmentFocal[seg];
            int fog;
            if (segSY > fogStartDepth) {
                fog = (segSY - fogStartDepth << 8) / (8192 - fogStartDepth);
            } else {
                fog = 0;
            }

            // Checkered finish line
            if (segmentIdx == 0 && segSY > 500) {
                // Two rows of eight squares between 500 and 800 units above the road, drawn 15 px
                // lower during the countdown.
                int endz = segSZ + 800;
                int topz = segSZ + 500;
                int left;
                int right = (left = colOffset[seg]) + rowLength[seg];
                int y0 = viewCenterY - (endz * scale >> 12);
                int y1 = viewCenterY - (topz * scale >> 12);
                for (int row = 0; row < 2; row++) {
                    int white = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (white == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        if (currentState == 50) {
                            fillClipped(((right - left) * col >> 3) + left, ((y1 - y0) * row >> 1) + y0 + 15,
                                    (right - left >> 3) + 1, (y1 - y0 >> 1) + 1);
                        } else {
                            fillClipped(((right - left) * col >> 3) + left, ((y1 - y0) * row >> 1) + y0,
                                    (right - left >> 3) + 1, (y1 - y0 >> 1) + 1);
                        }
                        white = white + 1 & 1;
                    }
                }
            }

            short obj;
            if ((obj = segmentObjects[segmentIdx]) != 0 && segSY > 500) {
                // Shapes made of colors, rectangles, triangles and lines
                if ((obj & 0xf000) == 12288 && seg != 0 && seg < 15) {
                    // Bit 11 mirrors the shape across the segment centre, and the low 11 bits
                    // index actorShapes.
                    int mirror = (obj & 0x800) != 0 ? 1 : 0;
                    int objectID = obj & 0x7ff;
                    int colour = 0;
                    for (int pp = 0; pp < actorKinds[objectID]; pp++) {
                        short[] shape;
                        if ((shape = actorShapes[objectID][pp])[0] == 0) {
                            // Part 0 sets the colour of the following parts, blended toward
                            // farLimitColor by fog.
                            colour = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                            if (fog != 0) {
                                colour = blendColor(farLimitColor, colour, fog);
                            }
                        } else if (shape[0] == 1) {
                            int rx;
                            int lx;
                            if (mirror != 0) {
                                lx = (rx = -shape[1] + segSX) - shape[3];
                            } else {
                                rx = (lx = shape[1] + segSX) + shape[3];
                            }
                            int bottomZ;
                            int topZ = (bottomZ = shape[2] + segSZ) + shape[4];
                            int sx1 = 64 + (lx * scale >> 12);
                            int sx2 = 64 + (rx * scale >> 12);
                            int sy1 = viewCenterY - (topZ * scale >> 12);
                            int sy2 = viewCenterY - (bottomZ * scale >> 12);
                            graphics.setColor(colour);
                            fillClipped(sx1, sy1, sx2 - sx1, sy2 - sy1);
                        } else if (shape[0] == 2) {
                            // Bits 14-15 of each packed height, shifted with sign, give a segment
                            // offset, so a vertex can sit on another segment. The low 13 bits are
                            // the height above that segment. A vertex on an unprojected segment
                            // (segmentFocal 0) drops the whole triangle.
                            int sn1 = seg + (shape[2] >> 14);
                            int sn2 = seg + (shape[4] >> 14);
                            int sn3 = seg + (shape[6] >> 14);
                            if (sn1 < 8 && sn2 < 8 && sn3 < 8) {
                                int focal1 = segmentFocal[sn1];
                                int focal2 = segmentFocal[sn2];
                                int focal3 = segmentFocal[sn3];
                                if (focal1 != 0 && focal2 != 0 && focal3 != 0) {
                                    int lz1 = (shape[2] & 0x1fff) + segmentZ[sn1];
                                    int lz2 = (shape[4] & 0x1fff) + segmentZ[sn2];
                                    int lz3 = (shape[6] & 0x1fff) + segmentZ[sn3];
                                    int lx1;
                                    int lx2;
                                    int lx3;
                                    if (mirror != 0) {
                                        lx1 = -shape[1] + segmentX[sn1];
                                        lx2 = -shape[3] + segmentX[sn2];
                                        lx3 = -shape[5] + segmentX[sn3];
                                    } else {
                                        lx1 = shape[1] + segmentX[sn1];
                                        lx2 = shape[3] + segmentX[sn2];
                                        lx3 = shape[5] + segmentX[sn3];
                                    }
                                    int px1 = 64 + (lx1 * focal1 >> 12);
                                    int px2 = 64 + (lx2 * focal2 >> 12);
                                    int px3 = 64 + (lx3 * focal3 >> 12);
                                    int ly1 = viewCenterY - (lz1 * focal1 >> 12);
                                    int ly2 = viewCenterY - (lz2 * focal2 >> 12);
                                    int ly3 = viewCenterY - (lz3 * focal3 >> 12);
                                    graphics.setColor(colour);
                                    fillTriangleRecorded(px1, ly1, px2, ly2, px3, ly3);
                                }
                            }
                        } else if (shape[0] == 3) {
                            int sn1 = seg + (shape[2] >> 14);
                            int sn2 = seg + (shape[4] >> 14);
                            if (sn1 <= 8 && sn2 <= 8) {
                                int lcs1 = segmentFocal[sn1];
                                int lcs2 = segmentFocal[sn2];
                                if (lcs1 != 0 && lcs2 != 0) {
                                    int cl1 = (shape[2] & 0x1fff) + segmentZ[sn1];
                                    int cl2 = (shape[4] & 0x1fff) + segmentZ[sn2];
                                    int lc1;
                                    int lc2;
                                    if (mirror != 0) {
                                        lc1 = -shape[1] + segmentX[sn1];
                                        lc2 = -shape[3] + segmentX[sn2];
                                    } else {
                                        lc1 = shape[1] + segmentX[sn1];
                                        lc2 = shape[3] + segmentX[sn2];
                                    }
                                    int lineX1 = 64 + (lc1 * lcs1 >> 12);
                                    int lineX2 = 64 + (lc2 * lcs2 >> 12);
                                    int lineY1 = viewCenterY - (cl1 * lcs1 >> 12);
                                    int lineY2 = viewCenterY - (cl2 * lcs2 >> 12);
                                    graphics.setColor(colour);
                                    graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
                                }
                            }
                        }
                    }
                }

                // Banded roadside walls; segment 7 draws none, but still its cars.
                if ((obj & 0xf000) == 8192 && seg < 7) {
                    int back = (obj & 0x800) != 0 ? 1 : 0;
                    int backIdx = obj & 0x7ff;
                    // The wall stands roadHalfWidth + wallOffset right of the centre line;
                    // mirrored, it lies the same distance left. Example: roadHalfWidth 600,
                    // wallOffset 100, width 200 give 700..900, or -900..-700.
                    int leftX = roadHalfWidth + wallOffset;
                    short wallW = wallWidths[backIdx];
                    if (back != 0) {
                        leftX = -leftX - wallW;
                    }
                    int rightX = leftX + wallW;
                    int x1 = 64 + ((segSX + leftX) * scale >> 12);
                    int x2 = 64 + ((segSX + rightX) * scale >> 12);
                    int y1 = viewCenterY - ((segSZ + wallHeights[backIdx]) * scale >> 12);
                    int y2 = viewCenterY - (segSZ * scale >> 12);
                    int cscs = segmentFocal[seg + 1];
                    int nextZ = segmentZ[seg + 1];
                    int y3 = viewCenterY - (nextZ * cscs >> 12);
                    int x3 = 64 + ((segmentX[seg + 1] + rightX) * cscs >> 12);
                    int x4 = 64 + ((segmentX[seg + 1] + leftX) * cscs >> 12);
                    int enda = wallColors[backIdx];

                    int rectX = x1;
                    int rectY = y1;
                    int rectW = x2 - x1;
                    int rectH = y2 - y1;
                    int clipX;
                    int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth();
                    int clipY;
                    int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
                    if (rectX < clipRight && rectX + rectW >= clipX && rectY < clipBottom && rectY + rectH >= clipY) {
                        if (rectX < clipX) {
                            int d = clipX - rectX;
                            rectX += d;
                            rectW -= d;
                        }
                        if (rectX + rectW >= clipRight) {
                            rectW -= rectX + rectW - clipRight;
                        }
                        if (rectY < clipY) {
                            int d = clipY - rectY;
                            rectY += d;
                            rectH -= d;
                        }
                        if (rectY + rectH >= clipBottom) {
                            rectH -= rectY + rectH - clipBottom;
                        }

                        int trapId;
                        // Two specific wall colors select other rows of rankColors; every other
                        // color uses row 0. In each row, entry 0 is the band count and entry 1 the
                        // second band color.
                        switch (enda & 0xffffff) {
                            case 3427168:
                                trapId = 1;
                                break;
                            case 4281704:
                                trapId = 2;
                                break;
                            default:
                                trapId = 0;
                                break;
                        }
                        int blockCount = rankColors[trapId][0];
                        int bandColor = rankColors[trapId][1];
                        int c1 = blendColor(wallColors[backIdx], 0, wallShade);
                        if (fog != 0) {
                            c1 = blendColor(farLimitColor, c1, fog);
                        }

                        // Front face in alternating bands
                        int bandH = rectH / blockCount;
                        for (int j = 0; j < blockCount; j++) {
                            graphics.setColor(j % 2 == 0 ? c1 : bandColor);
                            graphics.fillRect(rectX, rectY + j * bandH, rectW, bandH);
                        }

                        int frontLeft = rectX;
                        int frontTop = rectY;
                        int frontRight = rectX + rectW;
                        int frontBottom = rectY + rectH;

                        // Side face, lit or shaded depending on which side is visible
                        if (x3 > frontRight) {
                            int sideColor = blendColor(wallColors[backIdx], 16777215, wallLightShade);
                            if (fog != 0) {
                                sideColor = blendColor(farLimitColor, sideColor, fog);
                            }
                            drawGradient(frontRight, frontTop, x3, y3 - (frontBottom - frontTop), frontBottom,
                                    sideColor, bandColor, blockCount);
                        } else {
                            int sideColor = blendColor(wallColors[backIdx], 0, wallDarkShade);
                            if (fog != 0) {
                                sideColor = blendColor(farLimitColor, sideColor, fog);
                            }
                            drawGradient(x4, y3 - (frontBottom - frontTop), frontLeft, frontTop, y3,
                                    sideColor, bandColor, blockCount);
                        }
                    }
                }

                // Sprites
                if ((obj & 0xf000) == 4096) {
                    int nMirror = (obj & 0x800) == 0 ? 1 : 0;
                    int nObjectID = obj & 0x7ff;
                    short oroXOffset = spriteXOffsets[nObjectID];
                    int frame = decorTypes[nObjectID] & 0xff;
                    int spriteX = oroXOffset + segSX;
                    int spriteZ = objectHeights[frame] + segSZ;
                    // Scale is at most 4096. For example, screenShake 0 at depth 1280 gives
                    // 2048. Depth is above 500 here, so the divisor is never zero.
                    drawFrame(frame + 6, Math.min(4096, (640 + screenShake << 12) / segSY), 64 + (spriteX * scale >> 12),
                            viewCenterY - (spriteZ * scale >> 12), nMirror != 0 ? 1 : 0);
                }
            }

            // Cars on this segment
            if (seg <= 12) {
                // Cars in this segment's bucket draw themselves, farthest first, after the
                // segment's objects.
                Car[] lcs = bucketsA[seg];
                short lcsLen = bucketSizes[seg];
                for (int j = 0; j < lcsLen; j++) {
                    lcs[j].update();
                }
            }
        }
    }
 
  private static void addSprite( Car sprite ) {
    if ( !sprite.active ) return;

    int i;
    if ( ( i = sprite.segment - segmentIndex[0] ) < 0 ) i += trackLength;

    // Only 7 segments ahead are kept, plus those in segment 7 nearer than cameraSegmentOffset.
    if ( i < 7 || ( i == 7 && sprite.segmentOffset < cameraSegmentOffset ) ) {
      if ( sprite.project( i ) ) {
        int j = bucketSizes[i];
        Car[] bucketA = bucketsA[i];
        int k = 0;

        // Buckets hold ten cars; a car beyond that stays out of bucketsA.
        if ( j < bucketA.length ) {
          // insertion keeps each bucket sorted by descending depth
          for ( k = 0; k < j && sprite.segmentOffset <= bucketA[k].segmentOffset; k++ );
          while ( j > k ) bucketA[j] = bucketA[--j];
          bucketA[k] = sprite;
          ++bucketSizes[i];
        }

        if ( sprite.type == 0 || sprite.type == 4 ) {
          bucketsB[i][bucketCounts[i]] = sprite;
          ++bucketCounts[i];
        }
      }
    }
  }

  private static int countUnlockFlags() {
    int count = 0;
    for ( int i = 0; i < carInfo.length; ++i ) {
        // Counts set bits of unlockedCars among the first carInfo.length positions.
        if ( ( unlockedCars >> i & 1 ) == 1 ) ++count;
    }
    return count;
  }

  private static void countUnitsByKind( int counts[] ) {
    int x, y;
    counts[0] = counts[1] = counts[2] = 0;
    for ( y = 0; y < events.length; ++y ) {
      for ( x = 0; x < events[y].length; ++x ) {
        // medals is laid out six entries per row. Only kinds 1, 2 and 3 are counted, and any
        // other kind is ignored.
        int cellRef = y * 6 + events[y][x][0];
        if ( medals[cellRef] == 1 ) ++counts[0];
        if ( medals[cellRef] == 2 ) ++counts[1];
        if ( medals[cellRef] == 3 ) ++counts[2];
      }
    }
  }

  /**
   * Clears the first 10 menuSelection and menuDirty, so both arrays need at least 10 entries.
   */
  private static void resetMenu( int state ) {
    for ( int i = 0; i < 10; ++i ) {
      menuSelection[i] = 0;
      menuDirty[i] = false;
    }
    menuDepth = 0;
    layerBase = state;
    canConfirm = true;
  }

  /**
   * Follows item index of the current row. -1 goes back; otherwise it pushes the current row,
   * switches to the target row and enters that row's state. A target state of -1 saves first,
   * since that state ends the game.
   */
  private static void enterMenuItem( int index ) {
    int newState;
    if ( ( newState = menuLayouts[layerBase][index + 3] ) == -1 ) {
      popMenu();
      return;
    }

    int firstState = menuLayouts[newState][0];

    menuOffsets[menuDepth] = layerBase;

    if ( -1 == firstState ) syncRecords( true );

    setPendingState( firstState );

    layerBase = newState;
    menuDepth++;
  }

  /**
   * At depth 0 nothing happens.
   */
  private static void popMenu() {
    if ( menuDepth > 0 ) {
      menuDepth--;
      layerBase = menuOffsets[menuDepth];
      canConfirm = true;
      setPendingState( menuLayouts[layerBase][0] );
    }
  }

  /**
   * Keys count as pressed when their state is negative. A dirty menu consumes select (6 or 13) and
   * returns true without moving. Otherwise up and down move the cursor, wrapping or stopping at
   * the ends, and scrollSpeed records the last direction (-1 or 1).
   */
  private static boolean adjustMenuCursor( int index, int size, int up, int down, boolean wrap ) {
    // Confirming needs canConfirm, which screens clear for locked entries, and it clears the back
    // slot so the same frame does not also go back.
    scrollSpeed = 0;
    if ( canConfirm && ( keyStates[6] < 0 || keyStates[13] < 0 ) ) {
      if ( keyStates[14] < 0 ) keyStates[14] = 0;
      return true;
    }
    if ( keyStates[up] < 0 ) {
      scrollSpeed = -1;
      if ( menuSelection[index] == 0 ) {
        if ( wrap ) menuSelection[index] = size - 1;
      } else --menuSelection[index];
      menuDirty[index] = true;
    }

    if ( keyStates[down] < 0 ) {
      scrollSpeed = 1;
      if ( menuSelection[index] == size - 1 ) {
        if ( wrap ) menuSelection[index] = 0;
      } else ++menuSelection[index];
      menuDirty[index] = true;
    }
    return false;
  }

  private static void drawMenuOptions( boolean first, boolean second ) {
    fonts[0].currentPalette = 0;
    if ( first ) drawMenuOption( menuLayouts[layerBase][1], false );
    if ( second ) drawMenuOption( menuLayouts[layerBase][2], true );
  }

  /**
   * Draws a soft-key label at the bottom: the left one with frame 5 and text centred at x 21, the
   * right one with frame 4 at x 107.
   */
  private static void drawMenuOption( int x, boolean left ) {
    int row = !left ? 1 : 0;

    int side, oy;
    int cellId;
    fonts[0].currentPalette = 0;

    side = 0;
    oy = 0;

    // id 10 has nothing to draw
    if ( x == 10 ) return;

    if ( row != 0 ) {
      cellId = 4;
      oy = 107;
    } else {
      cellId = 5;
      oy = 21;
    }

    menuSprites[0].paintFrame( graphics, cellId, 0 + side + row * 128, 160, 0 );

    drawStringById( x, oy, 159, Graphics.HCENTER | Graphics.BOTTOM );
  }

  /**
   * Loads the background from resource "/5" on first use. It adds a scanline tint outside the
   * title, sound prompt, main menu and prompt screens, and a credit line on the title screen.
   */
  private static void drawBackground() {
    if ( savedImage == null )
      try {
        SoundManager.open( "/5" );
        savedImage = SoundManager.loadImage( 0 );
        SoundManager.close();
      } catch ( Exception exception ) {
      }

    graphics.drawImage( savedImage, 0, 0, 0 );

    if ( currentState != 15 && currentState != 14 && currentState != 16 && currentState != 17 ) {
      graphics.setColor( 10724259 );
      for ( int y = 0; y < 160; y += 2 ) {
        graphics.drawLine( 0, y, 128, y );
      }
    }

    if ( currentState == 15 ) {
      drawStringById( 166, 64, 158, Graphics.HCENTER | Graphics.BOTTOM );
      fonts[0].setPalette( 0 );
    }
  }

  /**
   * Panels 0 and 2 repaint the band of the given height below the header with the background;
   * other panels draw nothing.
   */
  private static void drawPanel( int height, int panel ) {
    int clear = panel != 2 && panel != 0 ? 0 : 1;

    int top = menuSprites[1].getFrameHeight( 1 );

    if ( clear != 0 ) {
      setClipRect( 0, top, 128, height );
      drawBackground();
      setClipRect( 0, 0, 128, 160 );
    }
  }

  /**
   * Draws the header help text from contextHelpId, and on most screens the rank bar, money and
   * rank at the bottom.
   */
  private static void drawStatusBar( boolean hideHelp ) {
    if ( !hideHelp ) {
      int h = menuSprites[1].getFrameHeight( 1 ) / 2 + 1;

      String s = SoundManager.getString( contextHelpId );

      if ( currentState == 36 )
        drawText( SoundManager.getString( 102 ), 128 - 10, h, Graphics.RIGHT | Graphics.VCENTER );

      fonts[0].currentPalette = 0;
      drawText( s, 10, h, Graphics.LEFT | Graphics.VCENTER );
    }
    if ( currentState != 20 && currentState != 21 &&
        currentState != 19 ) {

      int y = 160 - menuSprites[1].getFrameHeight( 2 ) - 10 + 2;

      // Progress bar width is rankProgress scaled to 128 px, e.g. rankProgress 5 of cost 10 gives 64. Past the
      // last level it is full width, which also avoids indexing beyond the table.
      int barWidth = rank < rankSteps.length ? ( rankProgress << 7 ) / rankSteps[rank] : 128;

      if ( 36 == currentState ) {
        y -= 12;

        setClipRect( 0, y, 128, 1 );
        drawBackground();
        graphics.setColor( barColor );
        fillClipped( 0, y, barWidth, 1 );
        setClipRect( 0, 0, 128, 160 );

        menuSprites[1].paintFrame( graphics, 2, 128 / 2, 149, 0 );

        if ( subState == 0 ) {
          setClipRect( 0, 160 - 21, 128, 11 );
          drawBackground();
          setClipRect( 0, 0, 128, 160 );
        }
      }

      fonts[0].currentPalette = 0;
      drawScore();
    }
  }

  private static void setCursor( int x, int y ) {
    arrowX = x;
    arrowY = y;
  }

  private static void moveCursor( int x, int y ) {
    arrowX = x;
    arrowY = y;
  }

  /**
   * Toggles option 0, sound, or option 1, units, on select, saves when something changed, and
   * returns whether it did.
   */
  private static boolean handleAction( int option ) {
    boolean changed = false;
    if ( option == 0 ) {
      if ( keyStates[6] < 0 || keyStates[13] < 0 ) {
        // Toggles soundOption between 0 and 1. 0 silences all sound, and 1 restarts clip 3 after
        // stopping the rest.
        soundOption = ( soundOption + 1 ) % 2;
        changed = true;
      }

      if ( changed ) {
        if ( soundOption == 0 ) SoundManager.stopAll();
        else {
          SoundManager.stopAll();
          SoundManager.playClip( 3, 0 );
        }
      }
    } else if ( option == 1 )
      if ( keyStates[6] < 0 || keyStates[13] < 0 ) {
        metricUnits = !metricUnits;
        changed = true;
      }

    if ( changed ) syncRecords( true );

    return changed;
  }

  /**
   * Sends all drawing into backImage until endOffscreen. The two must pair, as endOffscreen
   * restores the saved target.
   */
  private static void beginOffscreen() {
    if ( backImage == null ) {
      backImage = Image.createImage( 128, 160 );
      backGraphics = backImage.getGraphics();
    }

    offscreenGraphics = graphics;
    graphics = backGraphics;
  }

  private static void endOffscreen() {
    graphics = offscreenGraphics;
    offscreenGraphics = null;
  }

  /**
   * Copies the offscreen image to the current target.
   */
  private static void flushOffscreen() {
    if ( backImage != null ) graphics.drawImage( backImage, 0, 0, 0 );
  }

  private static void updateTimer() {
    // While blinkCounter is -1, blinkTimer counts down by tick. After it reaches zero, each
    // call advances blinkCounter and rearms blinkTimer to 16000.
    if ( blinkCounter == -1 ) {
      if ( ( blinkTimer -= tick ) <= 0 ) blinkCounter = 0;
    } else {
      blinkTimer = 16000;
      blinkCounter++;
    }
  }

  /**
   * Animation 1 of menuSprites[1], timed by the low 9 bits of elapsedTotal over a 512 ms cycle.
   */
  private static void drawSpriteIcon( int x, int y ) {
    Car.drawTimed( menuSprites[1], 1, x, y, (int) elapsedTotal & 0x1ff, 512 );
  }

  private static void drawSelector( int x, int y, boolean horizontal, int direction, boolean flag1 ) {
    int anim = 0;
    if ( horizontal ) {
      // Frame set 0 to 3 is picked by bit 0 of direction and flag1 when horizontal is set. Otherwise it is 4 or
      // 5 by bit 1 of direction.
      if ( ( 1 & direction ) == 0 ) anim = flag1 ? 0 : 2;
      else anim = flag1 ? 1 : 3;
    } else if ( ( direction & 2 ) == 0 ) anim = 4;
    else anim = 5;

    menuSprites[0].paintAnim( graphics, anim, (int) ( frameStartTime % menuSprites[0].getAnimLength( anim ) ), x, y, 0 );
  }

  /**
   * Title centred below the header with an animated arrow on each side; string 132 gets a second
   * line with string 136.
   */
  private static void drawHeader( int textId, int centerX, int offsetY ) {
    int y = menuSprites[1].getFrameHeight( 1 ) + offsetY + menuSprites[0].getFrameHeight( 0 ) / 2;

    int gap = menuSprites[1].getFrameWidth( 5 ) + 30;
    menuSprites[1].getFrameHeight( 5 );
    int arrowWidth = menuSprites[0].getFrameWidth( 0 );

    if ( textId == 132 ) {
      drawStringById( textId, 64, y - 2 - 4, Graphics.VCENTER | Graphics.HCENTER );
      drawStringById( 136, 64, y - 2 + 4, Graphics.VCENTER | Graphics.HCENTER );
    } else drawStringById( textId, 64, y - 2, Graphics.VCENTER | Graphics.HCENTER );

    int animLength = menuSprites[0].getAnimLength( 0 );

    menuSprites[0].paintAnim( graphics, 1, frameCount % animLength, 64 - gap / 2 - arrowWidth / 2, y, 0 );
    menuSprites[0].paintAnim( graphics, 0, frameCount % animLength, 64 + gap / 2 + arrowWidth / 2, y, 0 );
  }

  /**
   * The title band used by the car list and region select: full width, just below the header plus
   * 47.
   */
  private static void fillLayoutBounds( int[] bounds ) {
    bounds[0] = 0;
    bounds[1] = menuSprites[1].getFrameHeight( 1 ) + 47 + 1;
    bounds[2] = 128;
    bounds[3] = menuSprites[0].getFrameHeight( 0 ) + 1;
  }

  /**
   * Highlight frame left of a list entry, centred on y.
   */
  private static void drawLabel( int unused, int y ) {
    int height = menuSprites[1].getFrameHeight( 5 );

    menuSprites[1].paintFrame( graphics, 5, 26 - menuSprites[0].getFrameWidth( 0 ) / 2, y - height / 2, 0 );
  }

  /**
   * Money bottom-left, capped at 9999999 for display; rank bottom-right, with its label placed
   * left of the number using the width drawNumberText returns.
   */
  private static void drawScore() {
    fonts[0].currentPalette = 1;

    if ( money < 10000000 ) drawNumberText( money, 65, 0, 2, 148, Graphics.BOTTOM | Graphics.LEFT );
    else drawNumberText( 9999999, 65, 0, 2, 148, Graphics.BOTTOM | Graphics.LEFT );

    fonts[0].currentPalette = 0;

    int l = 128 - 2 - drawNumberText( rank, -1, 0, 128 - 2, 149, Graphics.BOTTOM | Graphics.RIGHT );
    drawStringById( 22, l, 149, Graphics.BOTTOM | Graphics.RIGHT );
  }

  /**
   * Computes both factor sets, then prints four stats of the chosen car scaled by the preview,
   * each coloured by setStatPalette against the fitted setup.
   */
  private static void drawStats() {
    accumulateCoefficients( previewModifiers, previewSetup );
    accumulateCoefficients( fittedModifiers, carSetup[selectionInfo[0]] );

    drawStringById( 137, 55, 74, Graphics.TOP | Graphics.RIGHT );
    if ( !metricUnits ) drawStringById( 138, 55, 82, Graphics.TOP | Graphics.RIGHT );
    else drawStringById( 139, 55, 82, Graphics.TOP | Graphics.RIGHT );
    drawStringById( 143, 55, 90, Graphics.TOP | Graphics.RIGHT );
    drawStringById( 145, 55, 98, Graphics.TOP | Graphics.RIGHT );

    int l = 0;

    setStatPalette( carStats[selectionInfo[0]][0], 0 );

    l = scaleWithTable( carStats[selectionInfo[0]][0], 0, previewModifiers );

    if ( metricUnits ) drawNumberText( l, 62, 0, 73, 74, Graphics.TOP | Graphics.LEFT );
    else drawNumberText( l * 1000 / 1609, 63, 0, 73, 74, Graphics.TOP | Graphics.LEFT );

    setStatPalette( carStats[selectionInfo[0]][1], 1 );

    drawNumberText( scaleWithTable( carStats[selectionInfo[0]][1], 1, previewModifiers ), 64, 1, 73, 82, Graphics.TOP | Graphics.LEFT );

    setStatPalette( carStats[selectionInfo[0]][2], 2 );

    drawNumberText( scaleWithTable( carStats[selectionInfo[0]][2], 2, previewModifiers ) * 10, 67, 0, 73, 90, Graphics.TOP | Graphics.LEFT );

    setStatPalette( carStats[selectionInfo[0]][3], 3 );

    drawNumberText( scaleWithTable( carStats[selectionInfo[0]][3], 3, previewModifiers ), 72, 0, 73, 98, Graphics.TOP | Graphics.LEFT );

    fonts[0].currentPalette = 0;
  }

  //--------------------------------------------------
  //+++	HorizontalList: Item Selection	+++
  //--------------------------------------------------

  private static void drawItemList( int panelIndex ) {
    int ease = Math.min( Math.max( tick * 3, 0 ), 4096 );

    // Eases scrollX toward zero by ease/4096 of its distance each frame, with ease clamped to 0..4096
    // so a long frame never overshoots. The shift floors, so the extra ±1 step below makes sure it
    // actually reaches zero. For example, scrollX 40 and tick 100 give ease 300, a step of
    // -3, then 37, then 36.
    scrollX += ease * ( 0 - scrollX ) >> 12;

    if ( scrollX < 0 ) ++scrollX;
    else if ( scrollX > 0 ) --scrollX;

    int x = 25 + scrollX;
    int item = menuSelection[panelIndex];

    // Draws from the selected item leftward every 40 px until off the left edge, wrapping from 0
    // to 7, then from the next item rightward until past x 128.
    for ( int frame = upgradeDescs[item]; x + menuSprites[2].getFrameOffset( frame, 0 ) > -40; frame = upgradeDescs[item] ) {
      if ( item == menuSelection[panelIndex] ) menuSprites[2].setPalette( 0 );
      else menuSprites[2].setPalette( 1 );
      menuSprites[2].paintFrame( graphics, frame, x, 11, 0 );

      if ( newFlags[item] != 0 && 31 != currentState ) drawItemCell( frame, x );

      item--;
      x -= 40;
      if ( item < 0 ) item = 7;
    }

    x = 25 + scrollX + 40;
    int nextItem = menuSelection[panelIndex] + 1;
    if ( nextItem == 8 ) nextItem = 0;
    int nextFrame = upgradeDescs[nextItem];
    menuSprites[2].setPalette( 1 );

    for ( ; x + menuSprites[2].getFrameOffset( nextFrame, 0 ) < 128; nextFrame = upgradeDescs[nextItem] ) {
      menuSprites[2].paintFrame( graphics, nextFrame, x, 11, 0 );

      if ( nextItem != 8 && newFlags[nextItem] != 0 && 31 != currentState ) drawItemCell( nextFrame, x );

      x += 40;
      if ( ++nextItem == 8 ) nextItem = 0;
    }
  }

  private static void drawItemCell( int frame, int x ) {
    drawIcon( x + menuSprites[2].getFrameOffset( frame, 0 ), 15 );
  }

  private static void drawIcon( int x, int y ) {
    Car.drawTimed( menuSprites[1], 1, x, y, (int) elapsedTotal & 0x1ff, 512 );
  }

  /**
   * Steps the blink timer and draws an icon for each list entry marked shown that still has a
   * flag.
   */
  private static void drawWarnings() {
    updateTimer();

    for ( int i = 0; i < listCount; ++i ) {
      int y = 14 + i * 25;
      if ( listItems[i] < 0 && newFlags[i] != -1 ) drawSpriteIcon( y + 97, 30 );
    }
  }

  /**
   * Purchase dialog: the title and amount near the top, two choices at thirds of the width near
   * the bottom, and the arrow left of the current choice.
   */
  private static void drawTitledBox( int x, int y, int w, int h, int amount, int choice ) {
    int choiceY, rowY;

    int centerX = x + w / 2;
    int titleY = y + 23;

    drawTextOutlined( SoundManager.getString( 25 ), centerX, titleY, Graphics.HCENTER | Graphics.VCENTER );
    drawNumberText( amount, 65, 0, centerX, titleY, Graphics.HCENTER | Graphics.VCENTER );

    int rightX = x + w / 3;
    rightX += w / 3;

    rowY = y + 63;
    choiceY = rowY - 7;

    arrowY = choiceY;

    drawStringById( 120, rightX - w / 3, choiceY, Graphics.HCENTER | Graphics.VCENTER );
    if ( choice == 0 ) arrowX = rightX - w / 3 - Sprite.lastWidth / 2;

    drawStringById( 121, rightX, choiceY, Graphics.HCENTER | Graphics.VCENTER );
    if ( choice == 1 ) arrowX = rightX - Sprite.lastWidth / 2;

    drawSelector( arrowX, arrowY, true, 0, false );

  }

  /**
   * Message 26 wrapped to the box width and centred in it.
   */
  private static void drawCenteredText( int x, int y, int width, int height ) {
    int centerX = x + width / 2;
    int centerY = y + height / 2;
    String text = wrapText( SoundManager.getString( 26 ), 0, width );
    drawTextOutlined( text, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER );
  }

  /**
   * In the level screen's full view: colour swatches for category 0, otherwise the level list with
   * lock, new marker and price, with the arrow on the selected row.
   */
  private static void drawMenuItems() {
    boolean colorList = menuSelection[( menuDepth - 1 )] == 0;
    int[] bounds = new int[4];
    menuSprites[0].getFrameRect( bounds, 2, 0, 0, 0 );
    int ptrHeight = bounds[2] - bounds[0];
    if ( colorList ) {
      int colorCount = carColors[selectionInfo[0]].length;
      arrowX = 44 + ptrHeight;
      int swatchX = arrowX + 4;
      // Swatches sit 8 px apart around the box centre, so with three colours the first is 11 px
      // above it.
      int y = ( ( boxY << 1 ) + boxHeight ) / 2 - ( colorCount << 3 ) / 2 + 1;

      int artW = 84 - ( swatchX - 42 << 1 );
      int swatchHeight = 4;

      for ( int row = 0; row < colorCount; ++row ) {
        graphics.setColor( carColors[selectionInfo[0]][row] );
        fillClipped( swatchX, y, artW, 4 );

        graphics.setColor( 0 );
        graphics.drawRect( swatchX, y, artW, 4 );

        graphics.setColor( 0xffffff );
        graphics.drawRect( swatchX - 1, y - 1, artW + 2, swatchHeight + 2 );

        // arrowY takes the y of the selected row so drawSelector points at it.
        if ( row == menuSelection[menuDepth] ) arrowY = y + swatchHeight;

        y += 8;
      }
      drawSelector( arrowX, arrowY, true, 0, false );
    } else {
      int lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1];
      arrowX = 44 + ptrHeight;
      int textX = arrowX + 20;
      // The level list starts a line and a half above the box centre.
      int y = ( ( boxY << 1 ) + boxHeight ) / 2 - lineHeight * 3 / 2;
      int iconX = ( arrowX + textX ) >> 1;
      int levelCount = upgradeNames[menuSelection[( menuDepth - 1 )]].length;

      for ( int level = 0; level < levelCount; ++level ) {
        if ( level == menuSelection[menuDepth] ) arrowY = y;
        if ( lockedFlags[level] == 1 ) menuSprites[1].paintFrame( graphics, 7, iconX, y, 0 );
        if ( newFlags[level] == 1 ) {
          int animFrame = frameCount % menuSprites[1].getAnimLength( 1 );
          menuSprites[1].paintAnim( graphics, 1, animFrame, iconX - ( menuSprites[1].getFrameWidth( 10 ) >> 1 ), y, 0 );
        }

        // A price is drawn only when bit level of the ownedUpgrades entry is clear.
        if ( ( ownedUpgrades[selectionInfo[0]][menuSelection[( menuDepth - 1 )]] >> level & 1 ) != 1 )
          drawNumberText( upgradePrices[menuSelection[( menuDepth - 1 )]][level], 65, 0, 125, y, Graphics.RIGHT | Graphics.VCENTER );

        drawStringById( upgradeNames[menuSelection[( menuDepth - 1 )]][level], textX, y, Graphics.LEFT | Graphics.VCENTER );

        y += lineHeight;
      }
      drawSelector( arrowX, arrowY, true, 0, false );
    }
  }

  /**
   * Draws seven one-pixel lines, one in each colour of the row, starting at y.
   */
  private static void drawColorBars( int x, int y, int width, int unused, int colors[] ) {
    for ( int row = 0; row < 7; ++row ) {
      graphics.setColor( colors[row] );
      graphics.drawLine( x, y, x + width, y );
      ++y;
    }
  }

  /**
   * Spends pendingRankPoints on levels. rankSteps[rank] is the cost of the current level and rankProgress
   * is what has already been paid toward it. For example, with cost 10, rankProgress 3 and pendingRankPoints 20,
   * 7 is spent, rank advances and 13 is left for the next level. Stops at the last table entry or
   * when pendingRankPoints is empty.
   */
  private static void advanceLevel() {
    if ( rank <= rankSteps.length )
      while ( rank < rankSteps.length && pendingRankPoints > 0 ) {
        int i = rankSteps[rank] - rankProgress;
        if ( pendingRankPoints >= i ) {
          pendingRankPoints -= i;
          ++rank;
          rankProgress = 0;
        } else {
          rankProgress += pendingRankPoints;
          pendingRankPoints = 0;
        }
      }
  }

  static void startTimer() {
    // pauseStart 0 marks a running timer. stopTimer freezes the value only on its first call.
    pauseStart = 0L;
    pausedTotal = System.currentTimeMillis();
  }

  /**
   * While stopped, the time stays frozen at the moment of the stop.
   */
  static int getElapsedTime() {
    if ( pauseStart != 0L ) return (int) ( pauseStart - pausedTotal );
    else return (int) ( System.currentTimeMillis() - pausedTotal );
  }

  private static void stopTimer() {
    if ( pauseStart == 0L ) pauseStart = System.currentTimeMillis();
  }

  private static void drawGradient( int left, int top, int right, int bottom, int evenColor,
                                    int oddColor, int unused, int bands ) {
    // Band height is the integer share of the span, so leftover rows stay undrawn. bands of 0 throws
    // ArithmeticException.
    int bandHeight = ( bottom - top ) / bands;
    for ( int band = 0; band < bands; ++band ) {
      graphics.setColor( band % 2 == 0 ? evenColor : oddColor );
      fillTriangleRecorded( left, top + band * bandHeight, right, top + band * bandHeight, right, top + band * bandHeight + bandHeight );
      fillTriangleRecorded( left, top + band * bandHeight, right, top + band * bandHeight + bandHeight, left,
          top + band * bandHeight + bandHeight );
    }
  }

  /**
   * Loading screen bar. When progress is 0 or a redraw is asked, it redraws the background, the
   * event text in state 39, the bar frame and the language name; then it draws the red fill.
   */
  private static void drawHeaderBar( int y, int progress, boolean redraw ) {
    y--;

    if ( progress == 0 || redraw ) {
      drawBackground();

      if ( currentState == 39 ) {
        fonts[0].currentPalette = 0;
        drawTextOutlined( wrapText( eventText, 0, 128 - 20 ), 64, 70, Graphics.VCENTER | Graphics.HCENTER );
      }
      graphics.setColor( 0 );
      graphics.drawRect( 39 - 1, y - 1, 51, 3 );
      graphics.setColor( 0x484848 );
      fillClipped( 39, y, 50, 2 );
      fonts[0].currentPalette = 0;
      drawText( languageName, 64, y - 1 - 2, Graphics.BOTTOM | Graphics.HCENTER );
    }
    if ( progress > 0 ) {
      graphics.setColor( 0xff0000 );
      // progress runs up to 26 and fills up to 50 px, e.g. progress 13 gives 25 px.
      fillClipped( 39, y, 100 * progress / 26 / 2, 2 );
    }
  }
}
