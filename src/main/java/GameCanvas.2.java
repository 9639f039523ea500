import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs the whole game as one state machine. Each paint call handles exactly one frame
 * of the state in currentState. Many states spread their work over several frames through
 * subState.
 */
public final class GameCanvas extends Canvas implements Runnable {

	private static int[] menuItems;
	private static int[] shortMenuItems;
	private static int[] optionsMenuItems;
	private static int[] pauseMenuItems;
	private static int[] pauseOptionsItems;
	private static int[] pageTitleIds;
	private static int[][] menuLayouts;
	private static byte[] rankThresholds;
	private static int[] prizeValues;
	private static int[] betValues;
	private static int[] labelIds;
	private static int regionCount = 3;
	private static int[][] stageTable;
	private static int carCount = 4;
	private static int[][] carInfo;
	private static int[][] statRows;
	private static int[] cheatKeys;
	private static boolean debugOverlay = false;
	private static int[] garageMenuItems;
	private static int[] altGarageMenuItems;
	private static boolean goToBetScreen = false;
	static Graphics graphics = null;
	private static long savedTime;
	/**
	 * Per-key state for the current frame, copied from keyCounters at the end of each paint. A
	 * negative value is the press test used throughout.
	 */
	static byte[] keyStates;
	private static byte[] keyCounters;
	private static byte[] extrasKeyMap;
	private static boolean justEntered;
	private static boolean enterPending;
	private static boolean paused = false;
	private static long frameStartTime;
	private static boolean running = false;
	static int frameCount = 0;
	private static int deltaMs = 0;
	private static long lastTime = 0L;
	private static long elapsedTotal = 0L;
	static int currentState;
	private static int previousState;
	private static int nextState;
	private static int resumeState;
	/**
	 * Step counter within the current state. It advances once per frame in the staged states. In
	 * the shop states 66 means the purchase confirmation and 6 the money message.
	 */
	private static byte subState;
	private static boolean stateChanged;
	private static boolean interrupted;
	private static String ownerName;
	private static boolean ownerNameSet = false;
	/**
	 * Frame time in quarter-milliseconds (deltaMs << 2). Slow motion divides it by 3.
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
	 * Cursor position per menu depth. menuDirty and menuOffsets use the same depth index.
	 */
	private static int[] menuSelection;
	private static int scrollSpeed;
	private static boolean canConfirm;
	private static boolean[] menuDirty;
	private static int[] menuOffsets;
	private static int menuDepth;
	/**
	 * [0] car, [1] region, [2] event within the region, [3] bet index.
	 */
	private static byte[] selectionInfo;
	static int raceMode;
	private static int[] targets = new int[3];
	static int stageTime;
	private static int waitTimer;
	private static boolean raceWon;
	static boolean raceFinished;
	/**
	 * Result slots shown by statRows. 13 and 15 hold prize values, 17 to 19 the unlock counts, and
	 * 21 the race time.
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
	private static int[] carSlots;
	private static int[] carExtras;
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
	private static int[][][] events;
	private static int messageTimer;
	private static int[] carSpriteIds;
	private static boolean metricUnits;
	static int soundOption;
	private static boolean playTitleMusic = true;
	private static int totalScore;
	private static int money;
	private static int rankProgress;
	private static int pendingRankPoints;
	private static byte rank = 0;
	private static int careerLevel;
	private static int[] bestResults;
	private static byte[] medals;
	private static byte unlockedCars;
	private static byte boughtCars;
	private static byte unlockedEventCount;
	private static int seenCars;
	private static byte[] seenEvents;
	private static short[] seenUpgrades;
	static int startPhase;
	static int prize;
	static int startBonus;
	static int bonusBase;
	private static int warningTimer;
	private static int messageId;
	private static long finishTimer;
	static int soundEvents;
	private static int throttleAtStart;
	static Sprite[] gameSprites;
	private static Sprite[] menuSprites;
	private static int bannerTimer;
	private static int bannerTextId;
	private static Graphics bannerGraphics;
	private static int bannerStep;
	static int respawnTimer;
	static Sprite[] fonts;
	private static byte combo;
	private static int slowMotionTimer;
	private static boolean slowMotion;
	private static short[][] trackLookup;
	private static short[][] layoutInfo;
	private static String eventText;
	static int cameraHeight;
	private static int cameraDistance;
	static int screenShake;
	private static int respawnX;
	static int cameraBlend;
	private static int[] titleImageIds;
	private static Image titleImage;
	private static int cameraAngle;
	private static int[] cameraDistances;
	private static int[] cameraHeights;
	private static int[] cameraAngles;
	static Racer player;
	static Racer rival;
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
	private static boolean countdownActive;
	private static boolean restoreColor;
	private static boolean colorSaved;
	private static int savedColor;
	private static int[] trackSegmentIds;
	private static boolean languageChanged;
	private static int raceEventFlags;
	private static int contextHelpId;
	private static int boxY;
	private static int boxHeight;
	/**
	 * Indexed by race mode and then by place or region. [0] holds rank points and [1] the prize in
	 * thousands.
	 */
	private static byte[][][] rewards;
	private static byte[] rankSteps;
	private static long pausedTotal;
	private static long pauseStart;

	/**
	 * Does nothing until running is set, and does nothing while paused, so no frame time builds up
	 * in either case. Every other path ends by advancing the key counters and clearing
	 * interrupted.
	 */
	public final void paint(Graphics gfx) {
		if (!running || paused)
			return;
		frameStartTime = System.currentTimeMillis();
		// deltaMs is wall-clock time since the previous painted frame. The first frame after
		// lastTime was reset can therefore be very large.
		deltaMs = (int) (frameStartTime - lastTime);
		lastTime = frameStartTime;
		elapsedTotal += (long) deltaMs;
		// Frame-based animations stop while the pause menu (42) or the in-race help (46) is shown.
		if (currentState != 42 && currentState != 46)
			frameCount++;
		try {
			graphics = gfx;
			int unusedA = 0;
			int unusedB = 0;
			int unusedC = 0;
			int unusedD = 0;
			// Game timers run in quarter-milliseconds. A 40 ms frame gives tick 160, so a timer of
			// 6000 lasts 1500 ms and one of 16000 lasts 4000 ms.
			tick = deltaMs << 2;
			// States 47 and above are in-race states. An interruption or a press of key 13 stores
			// the current state in resumeState, so state 41 can return to it later. Only the key
			// press calls pauseGame.
			if (currentState >= 47
					&& (interrupted || keyStates[13] < 0)) {
				resumeState = currentState;
				if (!interrupted)
					pauseGame();
				setPendingState(42);
				clearActionStates();
			}

			switch (currentState) {
			// Shutdown takes three frames: blank the screen and stop all sound, then save the
			// records, then move to state -1.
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

			// One-time setup of the constant tables and the fresh game state. It ends by loading
			// the splash logo and moving to state 2.
			case 1: {
				Thread.yield();
				Extras.init(GloftNSR2.instance, GloftNSR2.gameCanvas);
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
				if (Extras.isEnabled()) {
					// With Extras enabled the first layout gains entries and a nineteenth layout
					// is added. Without it the array has 18 rows.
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
				// Score thresholds in units of 10000. careerLevel is the highest index whose next
				// threshold totalScore exceeds. For example, 35000 passes 10000 and 30000 but not
				// 50000, giving level 2. The last entry needs more than 1,000,000.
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
				// Column 0 is the record index used to seek each region's events in "/2", and it
				// matches the image index loaded for that region. Column 1 is the text id of the
				// region header. Rows 0 and 1 are deliberately crossed against column 0.
				stageTable = new int[3][6];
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
				// Column 0 is the car's record index in "/12", column 1 its name text id, and
				// column 2 its frame in menuSprites[3]. Rows 0 and 1 are crossed in the same way
				// as stageTable.
				carInfo = new int[4][3];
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
				// Result screen rows. Column 0 is the label text id and column 2 the index into
				// resultValues shown on that row.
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
				// Key indexes that must be pressed in this order on the main menu to toggle cheat
				// mode.
				cheatKeys = new int[4];
				cheatKeys[0] = 2;
				cheatKeys[1] = 4;
				cheatKeys[2] = 8;
				cheatKeys[3] = 10;
				Racer.targetCounts = null;
				slowMotionTimer = 0;
				slowMotion = false;
				raceWon = false;
				raceFinished = true;
				gameSprites = new Sprite[12];
				menuSprites = new Sprite[9];
				fonts = new Sprite[1];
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
				// Per-region slots with room for six entries each. The slot index is region * 6
				// plus the event index (bestResults) or the event type (medals).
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
				resetGameState();
				carSlots = new int[4];
				language = 0;
				cheatProgress = 0;
				cheatsEnabled = false;
				showExtrasIcon = true;
				SoundManager.initialize();
				SoundManager.open("/3");
				logo = SoundManager.loadImage(0);
				SoundManager.close();
				setPendingState(2);
				break;
			}

			// Splash screen. Each subState loads one resource group per frame so the logo stays
			// responsive. stateChanged only repaints the logo and does not advance loading.
			case 2:
				if (subState == 0 || stateChanged) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0xffffff);
					fillClipped(0, 0, 128, 160);
					graphics.drawImage(logo, 64, 80, 3);
					// The 3000 ms minimum splash time is counted from the most recent repaint of
					// the logo.
					splashStart = frameStartTime;
					if (stateChanged)
						stateChanged = false;
					else
						subState++;
				} else if (subState == 1) {
					// If the stored records cannot be read, the game state is reset and fresh
					// records are written instead.
					try {
						syncRecords(false);
					} catch (Throwable error) {
						resetGameState();
						syncRecords(true);
					}
					SoundManager.open("/1");
					trackLookup = new short[1][560];
					layoutInfo = new short[1][4];
					// Any exception while building the segment lookup is swallowed, so the splash
					// still proceeds with whatever was filled.
					int track = 0;
					try {
						for (; track < 1; track++) {
							SoundManager.seek(track);
							SoundManager.skip(4);
							for (int k = 0; k < 4; k++) {
								layoutInfo[track][k] = (short) SoundManager.readUnsignedShort();
							}
							int length = trackSegmentIds.length;
							for (int k = 0; k < trackLookup[track].length; k++) {
								trackLookup[track][k] = 0;
							}
							// Maps each segment id to its position in trackSegmentIds. Ids must be
							// below 560. The cast to byte turns positions of 128 or more into
							// negative values.
							for (int k = 0; k < length; k++) {
								trackLookup[track][trackSegmentIds[k]] = (byte) k;
							}
						}
					} catch (Exception error) {
					}
					SoundManager.close();
					subState++;
				} else if (subState == 2) {
					SoundManager.open("/6");
					SoundManager.loadSamples(0);
					languageName = SoundManager.getString(0 + language);
					SoundManager.loadSampleIndex(1, language);
					SoundManager.close();
					subState++;
				} else if (subState == 3) {
					SoundManager.open("/9");
					loadFont();
					SoundManager.close();
					fonts[0].prepareRegion(0, 0, -1, -1);
					fonts[0].prepareAll();
					subState++;
				} else if (subState == 4) {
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

			case 4:
			case 7: {
				showExtrasIcon = false;
				syncRecords(true);
				// Translates the game's key indexes into the codes Extras.handleKey expects.
				// Unlisted keys map to 0.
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

			case 6:
			case 8: {
				byte pressedKey = 0;
				// When several keys are down, the one with the highest index wins.
				for (int i = 0; i != extrasKeyMap.length; i++) {
					if (keyStates[i] < 0)
						pressedKey = extrasKeyMap[i];
				}
				// Key 6 or 13 always sends 25. Key 14 sends 26 only when neither of those is down.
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

			// Runs one numbered step per frame from 1 to 26. Numbers with no case just advance.
			// Step 26 jumps to nextState without incrementing subState.
			case 12: // staged loading of menu resources
				if (stateChanged) {
					setClipRect(0, 0, 128, 160);
					graphics.setColor(0);
					fillClipped(0, 0, 128, 160);
				}
				drawHeaderBar(75, subState, stateChanged);
				stateChanged = false;
				if (subState > 0) {
					int finished;
					// Every step except 26 leaves the labelled block with finished set to 0. Only
					// step 26 breaks out with finished set to 1.
					loadStep: {
						switch (subState) {
						case 1: {
							if (!quickRace)
								syncRecords(true);
							availableUpgrades = new int[carCount][8];
							carColors = new int[carCount][];
							carStats = new short[carCount][6];
							carPrices = new int[carCount];
							previewSetup = new byte[8];
							carExtras = new int[4];
							carSpriteIds = new int[carCount];
							System.gc();
							SoundManager.open("/12");
							break;
						}
						case 2:
							// Reads each car record from "/12" field by field. The skip lengths
							// must match the record layout exactly, or every later field is
							// misread.
							for (int car = 0; car < carCount; car++) {
								int index = car;
								SoundManager.seek(carInfo[index][0]);
								carSpriteIds[index] = SoundManager.readUnsignedByte();
								SoundManager.skip(14);
								// Skips a variable block of 2n + 9 bytes, where n is the byte read
								// just before it.
								SoundManager.skip((SoundManager.readUnsignedByte() << 1) + 9);
								// Skips n entries of 12 bytes each (n * 6 << 1).
								SoundManager.skip(SoundManager.readUnsignedByte() * 6 << 1);
								carPrices[index] = SoundManager.readInt();
								int colorCount = SoundManager.readUnsignedByte();
								carColors[index] = new int[colorCount];
								for (int j = 0; j < colorCount; j++) {
									// Builds an opaque ARGB colour from three bytes. & binds
									// tighter than |, so each byte is masked before being
									// combined.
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
								// Sets bit 0 of every category mask, so the base level of every
								// category is always available.
								for (int j = 0; j < 8; j++) {
									availableUpgrades[index][j] |= 1;
								}
								// Category 0 holds colours, so every colour is allowed. With 3
								// colours the mask is 0b111 = 7.
								availableUpgrades[index][0] = (1 << colorCount) - 1;
							}
							SoundManager.close();
							break;
						case 3:
							if (!languageChanged) {
								SoundManager.open("/6");
								SoundManager.loadSampleIndex(1, language);
								SoundManager.close();
							}
							break;
						case 4: {
							SoundManager.open("/4");
							regionImages = new Image[3];
							// The image index loaded for each region equals stageTable[i][0],
							// which is why indexes 0 and 1 are swapped here.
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
						// Steps 9 and 10 run the same loop. The null check keeps the second pass
						// from loading a sprite twice when cars share one.
						case 9:
						case 10:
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
							if (languageChanged) {
								fonts[0] = null;
								SoundManager.open("/9");
								loadFont();
								SoundManager.close();
							}
							break;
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
							// Each upgrade category record holds a title id, a description id and
							// a level count. Each level then holds a name id, the career level
							// needed, four stat bytes and a price.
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
							byte largest = 0;
							for (int i = 0; i < 8; i++) {
								if (largest < upgradeCounts[i])
									largest = upgradeCounts[i];
							}
							int max;
							// One buffer sized for the longest list on any screen: upgrade levels,
							// cars, regions or the 8 categories. All list screens share it.
							listItems = new byte[max = Math.max(Math.max(Math.max(largest, carCount), regionCount), 8)];
							listCount = 0;
							newFlags = new byte[max];
							lockedFlags = new byte[max];
							SoundManager.close();
							break;
						}
						case 18: {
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
									// Field 2 is the rank an event needs. The count includes every
									// event already open at the current rank.
									if (events[i][j][2] <= rank)
										unlockedEventCount++;
									events[i][j][3] = SoundManager.readUnsignedShort();
									events[i][j][4] = SoundManager.readUnsignedByte();
									events[i][j][5] = SoundManager.readUnsignedByte();
									events[i][j][9] = SoundManager.readUnsignedByte();
									// Stores the byte in 12-bit fixed point scaled by 10/36. For
									// example, 36 becomes 40960.
									events[i][j][9] = (events[i][j][9] << 12) * 10 / 36;
									int entryCount = SoundManager.readUnsignedByte();
									int unusedIndex = 0;
									// Skips the event's trailing blocks: 5 bytes per entry, then a
									// count of 4-byte records.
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
							// Recomputes careerLevel from totalScore using the same rule as
							// rankThresholds.
							careerLevel = 0;
							while (careerLevel < rankThresholds.length - 1
									&& totalScore > rankThresholds[careerLevel + 1] * 10000) {
								careerLevel++;
							}
							// Marks every colour as seen, and bit 0 of every other category.
							// Neither is ever flagged as new.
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
					// Cleanup happens on the same frame as step 26, so the target state starts
					// with a fresh menu stack and no buffered actions.
					if (finished != 0) {
						resetMenuStack(0);
						clearActionStates();
						setPendingState(nextState);
						stateChanged = true;
						break;
					}
				}
				subState++;
				break;

			// Frees menu-only data before a race. The event's targets and stage time are read from
			// events before events is released.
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
				carExtras = null;
				availableUpgrades = null;
				previewSetup = null;
				listItems = null;
				newFlags = null;
				lockedFlags = null;
				Racer.trackVariant = events[selectionInfo[1]][selectionInfo[2]][5];
				// For race modes 2 and 3 the event targets are stored in thousandths, so they are
				// multiplied by 1000.
				int scaleFactor = 1;
				if (raceMode == 3 || raceMode == 2)
					scaleFactor = 1000;
				targets[0] = events[selectionInfo[1]][selectionInfo[2]][6] * scaleFactor;
				targets[1] = events[selectionInfo[1]][selectionInfo[2]][7] * scaleFactor;
				targets[2] = events[selectionInfo[1]][selectionInfo[2]][8] * scaleFactor;
				stageTime = events[selectionInfo[1]][selectionInfo[2]][9];
				eventExtras = null;
				events = null;
				carSpriteIds = null;
				if (quickRace)
					eventText = SoundManager.getString(89 + SoundManager.randomInt(0, 5));
				else
					eventText = SoundManager.getString(95 + raceMode);
				SoundManager.resetClips();
				setPendingState(nextState);
				break;
			}

			// Sound prompt. Item 0 stores soundOption 0, and every music call is skipped while
			// soundOption is 0.
			case 14: // sound on/off prompt
				if (stateChanged) {
					drawMenuBackground();
					menuSelection[0] = 0;
					setCursor(24, 80 + menuSelection[0] * 15);
					setSoftKey(124, true);
					setSoftKey(10, false);
					fonts[0].currentPalette = 0;
					drawStringById(123, 64, 60, 3);
				}
				setClipRect(0, 0, 128, 160);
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
				if (handleMenuInput(0, 2, 3, 9, true)) {
					soundOption = menuSelection[0];
					setStateWithParam(12, 15);
				}
				break;

			case 15: // "press any key" title screen
				if (subState == 0) {
					if (soundOption != 0 && playTitleMusic) {
						SoundManager.playClip(0, 0);
						playTitleMusic = false;
					}
					setClipRect(0, 0, 128, 160);
					drawMenuBackground();
					// Blinks the prompt: visible for the first 256 ms of every 512 ms cycle of
					// elapsedTotal.
					if ((elapsedTotal & 0x1ffL) <= 255L)
						drawStringById(0, 64, 80, 33);
					if (hasPendingActions()) {
						waitTimer = 4000;
						subState++;
					}
					break;
				}
				// After a key press the next frame clears waitTimer, and the frame after that
				// opens the main menu.
				if (waitTimer <= 0)
					setPendingState(16);
				waitTimer = 0;
				break;

			case 16: { // main menu
				// a key sequence toggles the cheat mode
				if (keyStates[cheatKeys[cheatProgress]] < 0)
					cheatProgress++;
				else if (hasPendingActions())
					cheatProgress = 0;
				if (cheatProgress == cheatKeys.length) {
					cheatProgress = 0;
					cheatsEnabled = !cheatsEnabled;
				}
				// Key 12 with cheat mode on maximises money, score, career level, rank and
				// unlocked cars.
				if (cheatsEnabled && keyStates[12] < 0) {
					totalScore = 4999999;
					money = 4999999;
					careerLevel = rankThresholds.length - 1;
					rank = (byte) rankSteps.length;
					unlockedCars = 15;
					stateChanged = true;
				}
				if (justEntered) {
					if (soundOption != 0 && playTitleMusic) {
						SoundManager.playClip(0, 0);
						playTitleMusic = false;
					}
					if (justEntered && (previousState == 24 || previousState == 12)) {
						resetMenuStack(0);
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
					drawMenuBackground();
					// Rows are drawn bottom-up at 14 px steps from y = 114. Item i sits at 114 -
					// (length - 1 - i) * 14, so with 6 items item 0 is at y = 44.
					int index = menuItems.length - 1;
					int row = 0;
					while (index >= 0) {
						if (menuItems[index] != 8 && menuItems[index] != 9)
							fonts[0].currentPalette = 1;
						else
							fonts[0].currentPalette = 2;
						menuSprites[1].paintFrame(graphics, 20, 22, 114 - row * 14 - 3 - 1, 0);
						drawStringById(menuItems[index], 64, 114 - row * 14, 3);
						// The Extras icon position is captured only on the entry frame, when
						// menuDirty[0] is still set.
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
				// The static menu is drawn into the back buffer only on entry. Every frame copies
				// it and then draws only the highlighted row over it.
				flushOffscreen();
				int index = menuItems.length - 1;
				int row = 0;
				while (index >= 0) {
					if (index == menuSelection[0]) {
						fonts[0].currentPalette = 3;
						menuSprites[1].paintFrame(graphics, 5, 22, 114 - row * 14 - 3, 0);
						drawStringById(menuItems[index], 64, 114 - row * 14, 3);
						drawCursor(34, 114 - (menuItems.length - 1 - menuSelection[0]) * 14);
					}
					index--;
					row++;
				}
				if (Extras.isEnabled() && showExtrasIcon)
					drawIcon(extrasIconX, extrasIconY);
				menuDirty[0] = false;
				if (handleMenuInput(0, menuItems.length, 3, 9, true)) {
					enterMenuItem(menuSelection[0]);
				}
				break;
			}

			case 17: { // yes/no prompt
				int depth = menuDepth;
				if (stateChanged) {
					menuSelection[depth] = 0;
					stateChanged = false;
					beginOffscreen();
					setClipRect(0, 0, 128, 160);
					setCursor(64, 66 + menuSelection[depth] * 14);
					drawMenuBackground();
					fonts[0].currentPalette = 0;
					drawStringById(122, 64, 56, 3);
					setSoftKey(124, true);
					setSoftKey(126, false);
					endOffscreen();
					setClipRect(0, 0, 128, 160);
				}
				drawCursor(59 - (Sprite.lastTextWidth >> 1), 66 + menuSelection[depth] * 14);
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
				// Key 14 counts as choosing item 0.
				if (keyStates[14] < 0) {
					menuSelection[depth] = 0;
					confirmed = true;
				} else
					confirmed = handleMenuInput(depth, 2, 3, 9, true);
				if (confirmed) {
					// When the prompt was opened from the options menu, item 1 is forwarded as
					// menu action 2.
					if (previousState == 19 && menuSelection[menuDepth] == 1) {
						menuSelection[menuDepth] = 2;
					}
					enterMenuItem(menuSelection[menuDepth]);
				}
				break;
			}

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
					drawMenuBackground();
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
				drawCursor(19, 55 + menuSelection[menuDepth] * 14);
				flushOffscreen();
				if (handleMenuInput(menuDepth, listCount, 3, 9, true)) {
					if (menuSelection[menuDepth] == 2) {
						enterMenuItem(2);
					} else if (menuSelection[menuDepth] == 3) {
						enterMenuItem(3);
					}
				}
				// Option values change only while the options list is at menu depth 1.
				if (menuDepth == 1) {
					menuDirty[menuDepth] = menuDirty[menuDepth] || adjustOption(menuSelection[menuDepth]);
				}
				if (keyStates[14] < 0)
					popMenu();
				break;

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
					drawMenuBackground();
					drawStatusBar(false);
					fonts[0].currentPalette = 1;
					fonts[0].currentPalette = 0;
					drawMenuOptions(true, true);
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
				handleMenuInput(menuDepth, pageTitleIds.length, 5, 7, false);
				if (keyStates[14] < 0)
					popMenu();
				break;
			}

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
				// The scroll offset cycles through 0..129, one pixel per frame. line is the
				// 10-pixel row of the back buffer that the offset is now in.
				int line = (scroll = (creditsScroll + 1) % 130) / 10;
				// A new row of text is rendered only when the offset crosses into a new 10-pixel
				// row.
				if (creditsScroll / 10 != line) {
					// Takes the next credits string only after the current one is fully printed.
					// Ids run from 167 to 208.
					if (creditsPos >= creditsLine.length() && creditsPause <= 0 && ++creditsId <= 208) {
						creditsLine = null;
						String text = SoundManager.getString(creditsId);
						// String 168 gets the MIDlet-Version property appended, or "0.0.0" when
						// the property is missing or empty.
						if (creditsId == 168) {
							String version;
							if ((version = ((MIDlet) GloftNSR2.instance).getAppProperty("MIDlet-Version")) == null
									|| version.length() == 0) {
								version = "0.0.0";
							}
							text = new StringBuffer().append(text).append(version).toString();
						}
						creditsLine = text;
						creditsPos = 0;
					}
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
							// Skips leading spaces, then prints as much of the string as fits in
							// 108 pixels. The rest goes on following rows.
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
				// The back buffer acts as a ring. Its two halves are drawn in order around the
				// current offset so the text scrolls upward continuously.
				if (scroll < 120) {
					setClipRect(0, 17, 128, 120 - scroll);
					graphics.drawImage(backImage, 0, 17 - scroll - 10, 0);
				}
				int visible = Math.min(scroll, 120);
				setClipRect(0, 137 - visible, 128, visible);
				graphics.drawImage(backImage, 0, 137 - scroll, 0);
				setClipRect(0, 0, 128, 160);
				drawStatusBar(false);
				// After id 208 the counter still grows by one per row. The screen closes once it
				// passes 222, which is 14 blank rows (140 px) later, or on key 14.
				if (creditsId <= 222 && keyStates[14] >= 0)
					break;
				popMenu();
				break;
			}

			// Resets progress, saves it, and pops both the confirmation prompt and the menu that
			// opened it.
			case 22: {
				resetGameState();
				syncRecords(true);
				popMenu();
				popMenu();
				break;
			}

			// Stores a fixed owner name, saves the records, and ignores any save failure before
			// entering menu item 0.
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

			case 24: { // garage menu
				if (stateChanged) {
					colorSaved = false;
					// Leaving car select with key 14 sets restoreColor, so the colour browsed
					// there is reverted to the one saved on entry.
					if (restoreColor) {
						carSetup[selectionInfo[0]][0] = (byte) savedColor;
						restoreColor = false;
					}
					if (justEntered && previousState == 23) {
						savedImage = null;
						backImage = null;
						backGraphics = null;
						resetMenuStack(13);
					} else if (justEntered) {
						syncRecords(true);
					}
					setClipRect(0, 0, 128, 160);
					menuDirty[menuDepth] = true;
					stateChanged = false;
					drawMenuBackground();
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
					// Counts, per category, the levels that the career level reaches, that the car
					// allows, and that have not been seen yet. Colours (category 0) are never
					// counted.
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
				// Row spacing is the sum of two font layout values plus 3 px.
				int spacing = layoutInfo[0][1] + layoutInfo[0][2];
				spacing += 3;
				if (hasNewUpgrades == 1 || hasNewCars == 1) {
					int halfWidth;
					setClipRect((halfWidth = menuSprites[1].getFrameWidth(5) >> 1) + 64, 15, halfWidth + 64, spacing * 3);
					drawMenuBackground();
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
				if (handleMenuInput(menuDepth, garageMenuItems.length, 3, 9, true)) {
					enterMenuItem(menuSelection[menuDepth]);
				}
				if (keyStates[14] < 0) {
					setPendingState(16);
				}
				break;
			}

			case 26: // career statistics
				if (stateChanged) {
					if (justEntered)
						contextHelpId = 4;
					drawMenuBackground();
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
					// Rank titles group the rank steps into five bands. With 20 steps each band
					// holds 4 ranks, so rank 13 shows title 54 + 3.
					int rankTitle = rank / (rankSteps.length / 5);
					drawStringById(53, 64, 34, 17);
					int rankY = lineHeight + 34;
					fonts[0].setPalette(1);
					drawStringById(rankTitle + 54, 64, rankY, 17);
					int rowY = rankY + lineHeight;
					fonts[0].setPalette(0);
					int[] counts;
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
					// Each medal is worth 4 points, and each unlock flag beyond the first is worth
					// 18 / (cars - 1), which is 6 with 4 cars. For example, 10 medals and 3 flags
					// give 40 + 12 = 52 before upgrades are added.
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
					// Reaching rank 20 adds one point. The shown value is then clamped to 0..100.
					if (rank == 20)
						total++;
					drawNumberText(Math.min(Math.max(total, 0), 100), 68, 0, 69, completionY, 20);
					stateChanged = false;
				}
				if (keyStates[14] < 0) {
					popMenu();
				}
				break;

			case 27: { // region select
				if (stateChanged) {
					// Region images may have been released for a race, so they are reloaded here
					// on demand.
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
						if (previousState != 24) {
							resetMenuStack(13);
							menuSelection[menuDepth] = 2;
							enterMenuItem(2);
						}
						menuSelection[menuDepth] = selectionInfo[1];
						contextHelpId = 35;
					}
					drawMenuBackground();
					drawStatusBar(false);
					quickRace = false;
					menuDirty[menuDepth] = true;
					stateChanged = false;
				}
				if (!menuDirty[menuDepth]) {
					int[] rect;
					getSelectionRect(rect = Sprite.rect);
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
					// A region is open when the rank reaches the requirement of its first event.
					// Otherwise the lock icon and the required rank are shown and confirming is
					// disabled.
					int requiredRank = events[menuSelection[menuDepth]][0][2];
					boolean unlocked;
					if (rank >= requiredRank) {
						unlocked = true;
						setClipRect(0, 105, 128, 19);
						drawMenuBackground();
						canConfirm = true;
					} else {
						unlocked = false;
						menuSprites[1].paintFrame(graphics, 7, 64, 80, 0);
						drawText(new StringBuffer().append(new String(SoundManager.getString(52)))
								.append(events[menuSelection[menuDepth]][0][2]).toString(), 64, 113, 3);
						canConfirm = false;
					}
					setClipRect(0, 150, 128, 10);
					drawMenuBackground();
					setClipRect(0, 0, 128, 160);
					drawMenuOptions(true, unlocked);
					menuDirty[menuDepth] = false;
					listCount = 0;
				}
				drawHeader(stageTable[menuSelection[menuDepth]][1], 64, 10);
				if (handleMenuInput(menuDepth, regionCount, 5, 7, true)) {
					selectionInfo[1] = (byte) menuSelection[menuDepth];
					selectionInfo[2] = 0;
					enterMenuItem(0);
					break;
				}
				if (keyStates[14] < 0)
					popMenu();
				break;
			}

			case 28: { // event select within a region
				if (stateChanged) {
					drawMenuBackground();
					if (justEntered) {
						contextHelpId = 36;
						menuSelection[menuDepth] = selectionInfo[2];
						// Flags events that are open at the current rank but not yet seen, and
						// records them in the region's seen bitmask. Each is flagged only once.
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
					drawMenuBackground();
					if (dirty)
						setClipRect(0, 0, 128, 160);
					setClipRect(100, 85, 20, 20);
					drawMenuBackground();
				}
				boolean hasInfo = false;
				boolean unlocked = false;
				if (events[selectionInfo[1]][menuSelection[menuDepth]] != null) {
					if (rank >= events[selectionInfo[1]][menuSelection[menuDepth]][2]) {
						hasInfo = true;
						unlocked = true;
						fonts[0].currentPalette = 1;
						// Best results are stored per event index. Types 2 and 3 are shown as
						// times, all others as numbers.
						int slot = selectionInfo[1] * 6 + menuSelection[menuDepth];
						if (bestResults[slot] != 0) {
							int eventType = events[selectionInfo[1]][menuSelection[menuDepth]][0];
							fonts[0].currentPalette = 1;
							if (eventType != 2 && eventType != 3) {
								int unusedOffset = 0;
								int offset;
								// Results of 100000 or more get a wider offset to make room for
								// the extra digit.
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
					drawMenuBackground();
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
							drawMenuBackground();
							setClipRect(0, 0, 128, 160);
							int frames = menuSprites[1].getAnimLength(2);
							menuSprites[1].paintAnim(graphics, 2, frameCount % frames, 118, rowY, 0);
						}
					}
					rowY += lineHeight;
				}
				// Medals are stored by event type, not by event index, matching the way the race
				// result writes them.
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
				if (handleMenuInput(menuDepth, events[selectionInfo[1]].length, 3, 9, true)) {
					selectionInfo[2] = (byte) menuSelection[menuDepth];
					// Events of type 5 go to the bet screen before the race.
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

			case 29: { // car select and purchase
				int confirmDepth = menuDepth + 1;
				int unusedValue = 0;
				if (interrupted && subState > 0) {
					menuSelection[confirmDepth] = 0;
				}
				if (stateChanged) {
					// Saves the current car's colour once per visit, so backing out can restore
					// it.
					if (!colorSaved) {
						savedColor = carSetup[selectionInfo[0]][0];
						colorSaved = true;
					}
					setClipRect(0, 0, 128, 160);
					drawMenuBackground();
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
				// selectedColor follows the car under the cursor, not the car that is currently
				// chosen.
				selectedColor = carSetup[menuSelection[menuDepth]][0];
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
						getSelectionRect(rect = Sprite.rect);
						setClipRect(rect[0], rect[1] - 3, rect[2], rect[3]);
						drawMenuBackground();
					} else {
						int top = 47 + menuSprites[1].getFrameHeight(1) + 1;
						setClipRect(0, top - 1, 128, 160 - top + 1);
						drawMenuBackground();
						setClipRect(0, 0, 128, 160);
					}
					drawHeader(carInfo[menuSelection[menuDepth]][1], 64, 47);
					setClipRect(0, 0, 128, 160);
					drawFrame();
				}
				Sprite carSprite = menuSprites[carSpriteIds[menuSelection[menuDepth]]];
				if (menuDirty[menuDepth]) {
					if (!unlocked) {
						// Locked cars are drawn with the sprite's last palette.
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
						drawNumberText(carStats[car][4], 66, 0, 77, 14, 20);
						drawNumberText(carStats[car][2] * 10, 67, 0, 77, 23, 20);
						drawNumberText(carStats[car][1], 64, 1, 77, 32, 20);
						if (metricUnits) {
							drawNumberText(carStats[car][0], 62, 0, 77, 41, 20);
						} else {
							// Imperial display converts the stored value with * 1000 / 1609. For
							// example, 200 becomes 124.
							drawNumberText(carStats[car][0] * 1000 / 1609, 63, 0, 77, 41, 20);
						}
					} else {
						canSelect = false;
						menuSprites[1].paintFrame(graphics, 7, 104, 125, 0);
						drawTextOutlined(SoundManager.getString(24), 73, 14, 17);
						int lineHeight = fonts[0].metrics[2] + fonts[0].metrics[1];
						// Locked-car hint ids for cars 1 and 2 are crossed: car 1 shows 158 and
						// car 2 shows 157, while car 3 shows 159.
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
				if (subState > 0) {
					graphics.setColor(0);
					fillClipped(16, 49, 96, 63);
					graphics.setColor(16777215);
					graphics.drawRect(16, 49, 96, 63);
					// subState 66 is the purchase confirmation and subState 6 the not-enough-money
					// message. 0 is normal browsing.
					if (subState == 66) {
						drawTitledBox(16, 49, 96, 63, carPrices[menuSelection[menuDepth]], menuSelection[confirmDepth]);
					} else if (subState == 6) {
						drawCenteredText(16, 49, 96, 63);
						drawMenuOptions(true, false);
					}
				}
				if (subState == 0) {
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
					// An owned car is selected at once. Otherwise the price is checked first:
					// enough money opens the confirmation with "yes" preselected, and too little
					// shows the message for 6000 ticks.
					if (handleMenuInput(menuDepth, carCount, 5, 7, true)) {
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
					if (keyStates[14] < 0) {
						restoreColor = true;
						popMenu();
					}
					break;
				}
				if (subState == 66) {
					if (handleMenuInput(confirmDepth, 2, 5, 7, true)) {
						if (menuSelection[confirmDepth] == 0) {
							stateChanged = true;
							subState = 0;
						} else if (menuSelection[confirmDepth] == 1) {
							// Buying sets the car's bit in boughtCars and deducts the price. There
							// is no save here.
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
				// The money message closes after its timer runs out, or on key 6, 13 or 14.
				if (subState == 6 && ((messageTimer -= tick) <= 0 || keyStates[6] < 0 || keyStates[13] < 0
						|| keyStates[14] < 0)) {
					stateChanged = true;
					subState = 0;
				}
				break;
			}

			case 30: // upgrade category select
				if (stateChanged) {
					drawMenuBackground();
					if (previousState != 31 && justEntered) {
						menuSelection[menuDepth] = 0;
						revertSelection(selectionInfo[0]);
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
				drawMenuBackground();
				setClipRect(0, 0, 128, 160);
				scrollX += scrollSpeed * 40;
				drawPanel(68, 1);
				if (menuDirty[menuDepth]) {
					setClipRect(0, 0, 128, 160);
					menuDirty[menuDepth] = false;
				}
				drawArrows(menuDepth);
				drawSelector(2, 18, true, 1, false);
				drawSelector(126, 18, true, 0, false);
				drawSelector(25, 27, false, 0, false);
				drawStringById(upgradeTitles[menuSelection[menuDepth]], 35, 30, 20);
				if (handleMenuInput(menuDepth, 8, 5, 7, true)) {
					enterMenuItem(0);
				}
				if (keyStates[14] < 0) {
					popMenu();
				}
				break;

			case 31: { // upgrade level select and purchase
				int categoryDepth = menuDepth - 1;
				int confirmDepth = menuDepth + 1;
				if (stateChanged) {
					stateChanged = false;
					drawMenuBackground();
					menuDirty[menuDepth] = true;
					if (interrupted && subState == 66)
						menuSelection[confirmDepth] = 0;
					if (justEntered) {
						menuSelection[menuDepth] = 0;
						subState = 0;
						revertSelection(selectionInfo[0]);
					}
					listCount = 0;
					// listItems collects, in order, the levels that this car allows and the career
					// level reaches. Levels the car allows but the career level does not reach are
					// marked in lockedFlags.
					for (int level = 0; level < upgradeCounts[menuSelection[categoryDepth]]; level++) {
						if ((availableUpgrades[selectionInfo[0]][menuSelection[categoryDepth]] >> level & 1) == 1) {
							if (upgradeLevels[menuSelection[categoryDepth]][level] > careerLevel) {
								lockedFlags[level] = 1;
							} else {
								lockedFlags[level] = 0;
								listItems[listCount] = (byte) level;
								// On entry the cursor starts on the level currently fitted to the
								// car.
								if (justEntered && level == carSetup[selectionInfo[0]][menuSelection[categoryDepth]])
									menuSelection[menuDepth] = listCount;
								listCount++;
							}
						}
					}
					if (subState == 1 && listCount > carColors[selectionInfo[0]].length)
						listCount = (byte) carColors[selectionInfo[0]].length;
					if (justEntered) {
						// Flags levels shown for the first time and records them in seenUpgrades,
						// so each is flagged once only.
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
					drawArrows(categoryDepth);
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
				boolean showList = boxHeight > 4 * (fonts[0].metrics[2] + fonts[0].metrics[1]);
				if (subState == 0) {
					if (showList) {
						drawStats2();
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
							// The price is shown only for levels this car does not own yet.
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
					if (handleMenuInput(menuDepth, listCount, 3, 9, showList)) {
						// Colours and owned levels are fitted at no cost. Unowned levels of other
						// categories first go through the money check.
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
							// Saves before the new setup is committed, and commits before leaving.
							syncRecords(true);
							commitSelection(selectionInfo[0]);
							popMenu();
						}
					} else {
						previewSetup[menuSelection[categoryDepth]] = (byte) menuSelection[menuDepth];
					}
					if (keyStates[14] < 0) {
						// Backing out reverts the preview to the committed setup.
						revertSelection(selectionInfo[0]);
						popMenu();
					}
					break;
				}
				if (subState == 66) {
					if (handleMenuInput(confirmDepth, 2, 5, 7, true)) {
						if (menuSelection[confirmDepth] == 0) {
							subState = 0;
						} else if (menuSelection[confirmDepth] == 1) {
							commitSelection(selectionInfo[0]);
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
				drawCursor(43, 88 + menuSelection[1] * 10);
				drawScore();
				graphics.setColor(0);
				fillClipped(arrowX - 10, 84, 10, betValues.length * 10);
				drawSelector(arrowX, arrowY, true, 0, false);
				menuDirty[1] = false;
				if (handleMenuInput(1, betValues.length, 3, 9, true)) {
					selectionInfo[3] = (byte) menuSelection[1];
					enterMenuItem(0);
				}
				if (keyStates[14] < 0) {
					setPendingState(28);
				}
				break;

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
						// Finds the career level as it was before this race's prize
						// (resultValues[15]) was added. Every upgrade reached from the next level
						// up to the current one counts as newly unlocked.
						int level;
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
						// Winning a mode 5 event unlocks the car whose index is the region index
						// plus one, if that car exists and is still locked.
						if (raceMode == 5 && selectionInfo[1] + 1 < carCount
								&& (unlockedCars >> selectionInfo[1] + 1 & 1) != 1) {
							unlockedCars |= 1 << selectionInfo[1] + 1;
							resultValues[18]++;
						}
						listCount = -1;
						stateChanged = false;
						// Only the other effects of updateLevelPrize are kept here. Rank and rank
						// points are restored, so the screen below can animate them.
						byte savedRank = rank;
						int savedProgress = rankProgress;
						int savedPending = pendingRankPoints;
						updateLevelPrize();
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
					drawMenuBackground();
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
				// A new result row appears every 1600 ticks (400 ms), and each row is drawn only
				// once.
				int step = (messageTimer += tick) / 1600;
				if (subState == 0) {
					if (step < statRows.length && listCount != step) {
						beginOffscreen();
						listCount = (byte) step;
						fonts[0].currentPalette = 0;
						if (step == 0) {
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
					// Once every row has been shown, one rank point moves into rankProgress per
					// frame. Each rank gained counts the events that open at the new rank.
					if (step >= statRows.length + 1 && pendingRankPoints > 0 && rank < rankSteps.length) {
						if (--pendingRankPoints >= 0)
							rankProgress++;
						else
							rankProgress += 1 + pendingRankPoints;
						// rankSteps[rank] is the number of points the current rank needs to
						// advance.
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
						setSoftKey(124, true);
					}
					drawStatusBar(rank < rankSteps.length);
					// The screen stays until all rows are shown and all points are spent, and then
					// key 6 or 13 is pressed.
					if (keyStates[6] >= 0 && keyStates[13] >= 0 || step < statRows.length + 1 || pendingRankPoints > 0)
						break;
					listCount = 0;
					// The summary lists only the kinds that changed: cars (18), events (17) and
					// upgrades (19). The texts shown are ids 117, 116 and 118.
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
				if (step < listCount && listItems[step] != -1) {
					beginOffscreen();
					fonts[0].currentPalette = 0;
					drawNumberText(resultValues[listItems[step]], -1, 0, 30, 45 + step * 12, 20);
					// The label is drawn right after the number, using the number's measured
					// width.
					drawStringById(116 + listItems[step] - 17, 30 + Sprite.lastTextWidth + 4, 45 + step * 12, 20);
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
				// Leaving requires the summary to be fully shown. The back buffer is released so
				// the next screen rebuilds it.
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
				// Picks the last region whose first event requirement is within careerLevel, then
				// a random event among the leading events that the rank opens.
				for (region = 0; region < regionCount && events[region][0][2] <= careerLevel; region++) {
				}
				selectionInfo[1] = (byte) (region - 1);
				int event;
				for (event = 0; event < events[selectionInfo[1]].length
						&& rank >= events[selectionInfo[1]][event][2]; event++) {
				}
				selectionInfo[2] = (byte) SoundManager.randomInt(0, event);
				setPendingState(38);
				break;
			}

			case 38:
				setSoftKey(10, true);
				setSoftKey(10, false);
				if (soundOption != 0) {
					SoundManager.stopClip(0);
					SoundManager.stopMusic(0);
					SoundManager.playClip(3, 1);
				}
				// The event type becomes the race mode. State 13 then frees the menu data before
				// the level is loaded in state 39.
				raceMode = events[selectionInfo[1]][selectionInfo[2]][0];
				setStateWithParam(13, 39);
				break;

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
					freeMenuResources();
					savedImage = null;
				}
				drawHeaderBar(155, subState, stateChanged);
				stateChanged = false;
				// Level loading runs 26 steps, one per frame, before the start prompt appears.
				if (subState < 26) {
					loadLevelStep(subState++);
					break;
				}
				setClipRect(0, 140, 128, 20);
				drawMenuBackground();
				if ((elapsedTotal & 0x1ffL) <= 255L)
					drawStringById(1, 64, 155, 33);
				if (hasPendingActions()) {
					setPendingState(50);
					for (int k = 0; k < resultValues.length; k++)
						resultValues[k] = 0;
					// Mode 4 starts with 10000 in result slot 13.
					if (raceMode == 4)
						resultValues[13] += 10000;
				}
				break;

			case 40:
				freeMenuResources();
				// Back to the menus through the loader: the results screen after a win, the main
				// menu after quitting a race, and region select after a lost race.
				if (raceWon)
					setStateWithParam(12, 36);
				else if (!raceFinished)
					setStateWithParam(12, 16);
				else
					setStateWithParam(12, 27);
				playTitleMusic = true;
				stateChanged = true;
				break;

			case 41: // resume from pause
				if (interrupted) {
					setPendingState(42);
					clearActionStates();
					break;
				}
				if (titleImage == null) {
					SoundManager.open("/4");
					titleImage = SoundManager.loadImage(titleImageIds[0]);
					SoundManager.close();
				}
				// Adds the time spent paused to pausedTotal before the race resumes.
				pausedTotal += System.currentTimeMillis() - pauseStart;
				pauseStart = 0L;
				setPendingState(resumeState);
				clearActionStates();
				break;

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
					setSoftKey(18, true);
					setSoftKey(17, false);
				}
				if (menuDirty[0]) {
					setClipRect(0, 0, 128, 160);
					drawMenuBox(4, 17, 18);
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
				if (handleMenuInput(0, pauseMenuItems.length, 3, 9, true)) {
					// Items 1 and 3 both open the confirmation in state 44, which tells them apart
					// by menuSelection[0]: 3 quits to the menus and 1 restarts the level.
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
					setSoftKey(18, true);
					setSoftKey(17, false);
				}
				if (menuDirty[0]) {
					setClipRect(0, 0, 128, 160);
					drawMenuBox(4, 17, 18);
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
				if (menuSelection[0] == 0) {
					menuDirty[0] = adjustOption(0);
				}
				if (menuSelection[0] == 1) {
					menuDirty[0] = adjustOption(1);
					menuDirty[0] = true;
				}
				if (handleMenuInput(0, pauseOptionsItems.length, 3, 9, true)) {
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

			case 44: // quit / restart confirmation
				if (stateChanged) {
					if (titleImage == null) {
						SoundManager.open("/4");
						titleImage = SoundManager.loadImage(titleImageIds[0]);
						SoundManager.close();
					}
					updateCamera();
					drawScene();
					fillFrame(7171437);
					menuSelection[1] = 0;
					menuDirty[1] = true;
					stateChanged = false;
				}
				if (menuDirty[1]) {
					setClipRect(0, 0, 128, 160);
					int y = drawMenuBox(3, 17, 18);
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
				if (handleMenuInput(1, 2, 3, 9, true)) {
					if (menuSelection[1] == 0) {
						setPendingState(42);
						break;
					}
					raceWon = false;
					raceFinished = false;
					// menuSelection[0] still holds the pause menu choice that opened this prompt.
					if (menuSelection[0] == 3) {
						resetMenuStack(0);
						setPendingState(40);
						break;
					}
					if (menuSelection[0] == 1) {
						setPendingState(39);
					}
				}
				break;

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
					drawScene();
					fillFrame(7171437);
					// The cursor starts on item 1, which reloads the level. Item 0 leaves the
					// race.
					menuSelection[1] = 1;
					menuDirty[1] = true;
					stateChanged = false;
				}
				if (menuDirty[1]) {
					setClipRect(0, 0, 128, 160);
					int y = drawMenuBox(3, -1, 18);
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
				if (handleMenuInput(1, 2, 3, 9, true)) {
					if (menuSelection[1] == 0) {
						setPendingState(40);
						break;
					}
					setPendingState(39);
				}
				break;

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
					int lines = 1;
					for (int k = 0; k < text.length(); k++)
						if (text.charAt(k) == '\n')
							lines++;
					updateCamera();
					stateChanged = true;
					drawScene();
					stateChanged = false;
					fillFrame(7171437);
					setClipRect(0, 0, 128, 160);
					drawMenuBox(lines, 17, -1);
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
				// Only two pages exist. Key 7 moves to page 1 and key 5 back to page 0.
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

			case 47: // race running
				graphics.setClip(0, 20, 128, 129);
				// With cheat mode on, key 10 forces the end of the race with a winning result for
				// the current mode, and key 8 toggles the position overlay.
				if (cheatsEnabled) {
					if (keyStates[10] < 0) {
						player.lap = lapCount + 1;
						prize = 20000;
						if (raceMode != 0 && raceMode != 3) {
							if (raceMode != 5 && raceMode != 2) {
								if (raceMode == 1) {
									combo = 10;
								} else if (raceMode == 4) {
									Racer.targetCounts[0][0] = 0;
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
				// A race ends after the last lap, or in mode 4 when no targets remain and slow
				// motion is over.
				raceFinished = player.lap > lapCount
						|| raceMode == 4 && slowMotionTimer <= 0 && Racer.targetCounts[0][0] <= 0;
				// During slow motion every timer below runs at a third of its speed. When it ends
				// the scene is fully redrawn.
				if (slowMotionTimer > 0) {
					if ((slowMotionTimer -= tick) <= 0) {
						stateChanged = true;
						slowMotion = false;
					} else {
						tick /= 3;
						slowMotion = true;
					}
				}
				// The banner is built over three frames counting down: box on step 2, text on step
				// 1, timer on step 0.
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
				// Sets sound bit 0x80 only on the frame where warningTimer drops below 12000.
				if (!slowMotion && warningTimer > 0 && (warningTimer -= tick) + tick >= 12000 && warningTimer < 12000) {
					soundEvents |= 0x80;
				}
				// Shake decays by 200 * tick >> 12 per frame, so 7 units at tick 160, and stops at
				// 0.
				if (screenShake > 0 && (screenShake -= 200 * tick >> 12) < 0) {
					screenShake = 0;
				}
				updateGame(tick);
				updateCamera();
				// Each frame keeps cameraBlend / 6000 of the remaining gap to the current gear's
				// camera target. The camera settles on the target when the blend reaches 0.
				if (cameraBlend > 0) {
					if ((cameraBlend -= tick) < 0)
						cameraBlend = 0;
					int targetDistance;
					cameraDistance = (targetDistance = cameraDistances[player.gear])
							+ (cameraDistance - targetDistance) * cameraBlend / 6000;
					int targetHeight;
					cameraHeight = (targetHeight = cameraHeights[player.gear])
							+ (cameraHeight - targetHeight) * cameraBlend / 6000;
					int targetAngle;
					cameraAngle = (targetAngle = cameraAngles[player.gear])
							+ (cameraAngle - targetAngle) * cameraBlend / 6000;
				}
				// Win rules: mode 5 needs first place, mode 1 a combo of at least 6, mode 4 no
				// targets left, and other modes a top-three finish.
				if (raceFinished) {
					raceWon = false;
					if (raceMode == 5) {
						raceWon = position == 0;
					} else if (raceMode == 1) {
						raceWon = combo >= 6;
					} else if (raceMode != 0 && raceMode != 3) {
						if (raceMode == 4) {
							raceWon = Racer.targetCounts[0][0] <= 0;
						} else if (raceMode == 3) {
							raceWon = position <= 2;
						} else if (raceMode == 2) {
							raceWon = position <= 2;
						}
					} else {
						raceWon = position <= 2;
					}
					// Mode 1 maps combo to a podium place: 10 or more is first, 8 or more second,
					// 6 or more third.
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
						Racer.hudSprite.paintFrame(graphics, 1 + (2 - place), 64, 60, 0);
					}
					graphics.setColor(0);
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
					// The result is settled only after the player has stopped. The jingle starts
					// on the first stopped frame, and the result follows after 20000 ticks (5000
					// ms).
					if (player.speed == 0) {
						int jingle = raceWon ? 1 : 2;
						if (finishTimer == 0L) {
							SoundManager.stopMusic(0);
							SoundManager.playClip(jingle, 1);
						}
						// result 0..2 is a podium grade and 3 means no medal. Each rewards entry
						// holds rank points at [0] and the prize in thousands at [1].
						if (finishTimer > 20000L || finishTimer > 40000L) {
							int result = 0;
							// A won bet adds the stake to the prize. A lost bet sets prize to the
							// stake, which is deducted further down.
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
								} else if (Racer.targetCounts[0][0] <= Racer.targetCounts[0][1]) {
									result = 1;
								} else if (Racer.targetCounts[0][0] < Racer.targetCounts[0][1]) {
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
							// A win adds the prize to both score and money, each capped at
							// 9,999,999.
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
								// Best result rule: mode 2 keeps the highest modeScore, mode 3 the
								// lowest time (0 meaning none yet), and other modes the highest
								// prize.
								int slot = selectionInfo[1] * 6 + selectionInfo[2];
								if (raceMode == 2) {
									if (bestResults[slot] < modeScore) {
										bestResults[slot] = modeScore;
									}
								} else if (raceMode == 3) {
									if (bestResults[slot] == 0 || bestResults[slot] > resultValues[21]) {
										bestResults[slot] = resultValues[21];
									}
								} else if (bestResults[slot] < prize) {
									bestResults[slot] = prize;
								}
								// Medal value is result + 1, and lower is better. A medal is
								// replaced only by a better one.
								if (result <= 2) {
									int medalSlot = selectionInfo[1] * 6 + raceMode;
									if (medals[medalSlot] == 0 || medals[medalSlot] > result + 1) {
										medals[medalSlot] = (byte) (result + 1);
									}
								}
								setPendingState(40);
								break;
							}
							// Losing a bet deducts the stake, and neither total goes below zero.
							// Every loss then leads to the retry prompt.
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
						finishTimer += (long) tick;
					}
				}
				// Mode 3 records the elapsed time every frame until the finish, so the last value
				// written is the finishing time.
				if (raceMode == 3 && !raceFinished) {
					resultValues[21] = getElapsedTime();
				}
				panView(0, 0);
				if (slowMotion) {
					setClipRect(0, 0, 128, 160);
					drawTitle(SoundManager.getString(messageId), 10);
					drawHud();
				} else {
					drawScene();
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
					graphics.drawString(new StringBuffer().append("seg: ").append(player.segment).append(" x,y: ")
							.append(player.posX).append(",").append(player.posY).toString(), 0, 0, 0);
				}
				if ((frameCount & 7) == 0) {
				}
				break;

			case 48: // pre-race intro
				raceEventFlags = 0;
				panView(0, 0);
				preRaceTime += tick;
				updateCamera();
				// The intro runs for 14000 ticks (3500 ms) before the countdown.
				if (preRaceTime >= 14000) {
					panView(0, 0);
					keyStates[6] = 0;
					startPhase = 0;
					Racer.resetAll();
					showStartMessage = false;
					respawnTimer = 400;
					setStateWithParam(51, 47);
					// An active rival still racing within 10000 units of the player is moved to
					// 10240 units away and loses its boost.
					if (rival.active && !rival.crashed && rival.state != 3 && rival.state != 2) {
						int distance = Math.abs(player.distanceTo(rival));
						int unusedValue = 0;
						if (distance < 10000) {
							rival.placeNear(player, 10240);
							rival.boostTime = 0;
						}
					}
					// Mode 5 grants 30 extra time units before lap 2.
					if (raceMode == 5 && player.lap < 2) {
						extraTime += 30;
						triggerEvent(15);
					}
				}
				if (showStartMessage) {
					panView(0, 0);
					drawTitle(SoundManager.getString(47), 13);
					drawHud();
				}
				break;

			case 50: { // start countdown
				graphics.setClip(0, 20, 128, 129);
				countdownTime += tick;
				Racer.updateAll(tick);
				int countdownFrame = -1;
				// Countdown phases start at 6000, 8400, 10800, 13200 and 15600 ticks, which is
				// 1500 ms and then 600 ms apart. The start comes at 3900 ms.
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
					cameraDistance = 400;
					// Eases the camera in from distance 1200 to 400 over the first phase. Halfway,
					// at 3000 ticks, zoom is 2048 and the distance is 400 + 200 = 600.
					int zoom = 4096 - (countdownTime << 12) / 6000;
					cameraDistance += (zoom * zoom >> 12) * 800 >> 12;
					player.gear = 0;
					if (countdownTime > 6000) {
						subState++;
					}
					break;
				}
				case 1:
					cameraDistance = 400;
					if (countdownTime > 8400) {
						subState++;
					}
					break;
				case 2:
					cameraDistance = 400;
					countdownFrame = 1;
					if (countdownTime > 10800) {
						subState++;
					}
					break;
				case 3:
					cameraDistance = 400;
					countdownFrame = 2;
					if (countdownTime > 13200) {
						subState++;
					}
					break;
				case 4:
					player.gear = 1;
					countdownFrame = 3;
					if (countdownTime > 15600) {
						subState++;
					}
					break;
				case 5: {
					countdownActive = false;
					countdownFrame = -1;
					player.speed = 0;
					int launch;
					// a well-timed throttle at the start earns a bonus
					if ((launch = (throttleAtStart - 1024 << 12) / 512) >= 2048 && launch <= 4096) {
						startBonus = bonusBase / 4;
						soundEvents |= 0x80000;
					}
					if (raceMode == 3) {
						resetGameState2();
					}
					setPendingState(47);
					soundEvents |= 0x40000;
					break;
				}
				default:
					break;
				}
				updateCamera();
				player.speed = 0;
				drawScene();
				graphics.setClip(0, 0, 128, 160);
				if (countdownTime >= 6000 && countdownTime < 8400) {
					drawStringById(0, 64, 81, 17);
				}
				if (countdownFrame != -1) {
					Racer.hudSprite.paintFrame(graphics, countdownFrame, 64, 80, 0);
				}
				int previousSpeed = player.speed;
				int topSpeed = player.specs[1];
				// While the throttle key is held the engine revs toward 150% of top speed, and
				// otherwise falls toward 0. Each frame closes min(tick * 3, 4096) / 4096 of the
				// gap, about 12% at tick 160.
				if (keyStates[6] <= 0 && keyStates[3] <= 0) {
					player.speed = player.speed + (Math.min(Math.max(tick * 3, 0), 4096) * (0 - player.speed) >> 12);
				} else {
					player.accelerate(tick);
					player.speed = player.speed
							+ (Math.min(Math.max(tick * 3, 0), 4096) * (topSpeed * 150 / 100 - player.speed) >> 12);
				}
				// Sets sound bit 0x20000 when revving crosses top speed on the way up, and 0x40000
				// when it falls back below it.
				if (previousSpeed < topSpeed && player.speed >= topSpeed) {
					soundEvents |= 0x20000;
					break;
				}
				if (previousSpeed >= topSpeed && player.speed < topSpeed) {
					soundEvents |= 0x40000;
				}
				break;
			}

			case 51: // respawn fade
				graphics.setColor(0);
				graphics.setClip(0, 0, 128, 160);
				graphics.fillRect(0, 0, 128, 160);
				// The screen stays black for respawnTimer ticks (400 is 100 ms). The player is
				// then put back on the road with the crash and event state cleared.
				if ((respawnTimer -= tick) < 0) {
					player.placeAt(player.lap, player.segment, player.posY, 0);
					respawnX = player.posX;
					player.offRoad = false;
					player.crashed = false;
					player.stunTime = 0;
					Racer.eventTimer = 0;
					Racer.eventIndex = -1;
					Racer.restartAll();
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
			// Counters below 0 are cleared after being copied, and positive ones grow to at most
			// 126 while held. For keys 13 and 14 a count of 1 becomes -2 on the next frame and
			// then 0, so those keys read as negative for exactly one frame per press.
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
		interrupted = false;
		// justEntered is true for exactly one frame after enterPending was raised.
		justEntered = enterPending;
		enterPending = false;
	}

}
