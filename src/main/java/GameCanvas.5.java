import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so loading a track overwrites the previous track's values. Arrays that
 * a load does not reallocate keep their old contents.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] dataBytes;
    private static int[][] trackOffsets;
    private static int[][] carData;
    private static byte loadIndex;
    private static String messageText;
    private static int volume;
    private static Image splashImage;
    private static byte[] selection;
    static int gameMode;
    private static int[] targets = new int[3];
    private static boolean raceOver;
    static boolean raceRunning;
    static int[] stats;
    private static int[] upgradeLevels;
    private static byte[][] carColors;
    private static int playedCars;
    private static byte[] playedStages;
    static int elapsed;
    static int score;
    private static int combo;
    static int nitro;
    static int maxNitro;
    private static int hitTimer;
    private static int lastHit;
    private static long startTime;
    static int laps;
    private static int rank;
    private static int fadeLevel;
    private static boolean finishShown;
    static Sprite[] sprites;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static int messageTimer;
    private static int messageId;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static int messageParam;
    static Sprite[] menuSprites;
    private static Sprite hudSprite;
    private static byte gear;
    private static int shakeTimer;
    private static boolean braking;
    static int drawScale;
    private static int countdown;
    static int distance;
    static int cameraVelocity;
    private static int cameraDrift;
    private static int cameraSegment;
    private static int cameraPosition;
    private static int cameraOffset;
    private static int cameraSway;
    private static int cameraShake;
    static int scrollX;
    static int scrollY;
    static int bonusTimer;
    static int timeLeft;
    private static int[] trackParams;
    private static Image backgroundImage;
    private static int skyOffset;
    private static int horizon;
    private static int horizonY;
    private static int trackStyle;
    private static int flashTimer;
    private static int skyTopColor;
    private static int skyBottomColor;
    private static int grassColor;
    private static int roadColor;
    private static int stripeColor;
    private static int trackLength;
    private static int rumbleColor;
    private static int rumbleAltColor;
    static int roadWidth;
    static int trackDepth;
    private static int laneColor;
    static byte laneCount;
    static int laneWidth;
    static int firstLaneOffset;
    private static int activeLanes;
    static int laneMask;
    static int segmentCount;
    static int[] curvature;
    static int[] cosTable;
    static byte[] segmentFlags;
    static int rivalCount;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int zoneCount;
    private static int[] zoneStarts;
    private static int[][] zoneColors;
    private static byte[] zoneTypes;
    static short[][] objectFrames;
    static short[][] objectAnims;
    static int[] objectWidths;
    static int[] objectHeights;
    private static int decorCount;
    static byte[] decorTypes;
    static short[] decorOffsets;
    private static byte[] extraDecorTypes;
    private static short[] extraDecorSegments;
    private static short[] extraDecorOffsets;
    static short[] segmentDecor;
    static byte[] segmentShades;
    static int[] standingTimes;
    static int[] standingCars;
    static int[] standingLaps;
    static int[] standingScores;
    static int[] rivalSpeeds;
    static int[] rivalLanes;
    static int[] rivalOffsets;
    static int[] rivalSegments;
    private static int[] standingBest;
    private static int[] rivalTargets;
    private static int[] standingPoints;
    private static int[] standingOrder;
    private static short[] rivalFrames;
    private static Car[][] rivalGroups;
    private static short[] trafficFrames;
    private static Car[][] trafficGroups;
    private static int maxEntries;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerSize;
    private static int bandHeight;
    private static int bandStyle;
    private static int bandSpeed;
    private static int bandLayers;
    private static int bandCount;
    private static int[] bandColors;
    private static short[] bandStarts;
    private static short[] bandEnds;
    private static int fogColor;
    private static int fogAltColor;
    private static int[] viewDistances;
    private static int[] viewScales;
    private static int[] viewOffsets;
    private static int playerSpriteIndex;
    private static int spriteLoadIndex;
    static Car playerCar;
    static Car bossSprite;
    static Car backgroundCar;
    static Car[] ghostCars;
    static int opponentCount;
    private static int bonusCount;
    static boolean bonusActive;
    static int timeLimit;
    static int lives;
    static int penalty;
    private static boolean[] spritesNeeded;

    // Runs one step of the race loading sequence; returns false once the sequence is over.
    private static boolean handleCommand(int id) {
        // Ids without a case do nothing and return true; only 26 returns false.
        switch (id) {
            case 1:
                {
                    menuSprites[0].update();
                    // Marks the stage and car as played using one bit each, then saves before the
                    // heavier loading starts.
                    playedStages[selection[1]] |= 1 << selection[2];
                    playedCars |= 1 << selection[0];
                    saveProgress(true);
                    splashImage = null;
                    // One flag per sprite slot; step 12 visits exactly these 12 slots and loads
                    // only the flagged ones.
                    spritesNeeded = new boolean[12];
                    // The splash image is dropped first so its memory can be reclaimed before
                    // track data is loaded.
                    System.gc();
                    ResourceFile.open("/7");
                    ResourceFile.loadSampleIndex(0, volume);
                    break;
                }
            case 2:
                {
                    ResourceFile.open("/10");
                    ResourceFile.loadClip(1);
                    ResourceFile.loadClip(2);
                    ResourceFile.loadClip(-1);
                    ResourceFile.loadClip(-1);
                    ResourceFile.loadClip(-1);
                    ResourceFile.loadClip(-1);
                    ResourceFile.close();
                    // Rival arrays hold 8 entries and standing arrays hold 9; the largest
                    // rivalCount set in step 3 is 7.
                    standingTimes = new int[8];
                    standingCars = new int[9];
                    standingLaps = new int[9];
                    standingScores = new int[9];
                    rivalSpeeds = new int[8];
                    rivalLanes = new int[8];
                    rivalOffsets = new int[8];
                    rivalSegments = new int[8];
                    standingBest = new int[9];
                    rivalTargets = new int[8];
                    standingPoints = new int[9];
                    standingOrder = new int[9];
                    rivalFrames = new short[8];
                    rivalGroups = new Car[8][10];
                    trafficFrames = new short[8];
                    trafficGroups = new Car[8][10];
                    markerX = new int[9];
                    markerY = new int[9];
                    markerSize = new int[9];
                    maxEntries = 149;
                    break;
                }
            case 3:
                {
                    // The track's byte offset in the resource is taken from trackOffsets.
                    // selection holds the car in index 0, the track in 1, and the stage in 2.
                    int offset = trackOffsets[selection[1]][0];
                    byte stage = selection[2];
                    int seekPos = offset;
                    int skipBlocks = 0;
                    try {
                        ResourceFile.open("/2");
                        ResourceFile.seek(seekPos);
                        int stageCount = ResourceFile.readUnsignedByte();
                        // Each stage entry is 14 fixed bytes; for the chosen stage, the byte at
                        // position 7 gives how many segment tables to skip later. Next come a
                        // counted list of 5-byte records, then a counted list of 4-byte extra
                        // decor records (type byte, segment byte, offset short). The skips must
                        // match this layout exactly, or every later read is misaligned.
                        for (int i = 0; i < stageCount; i++) {
                            if (i == stage) {
                                ResourceFile.skip(7);
                                skipBlocks = ResourceFile.readUnsignedByte();
                                ResourceFile.skip(6);
                            } else {
                                ResourceFile.skip(14);
                            }
                            ResourceFile.skip(ResourceFile.readUnsignedByte() * 5);
                            int extraCount = ResourceFile.readUnsignedShort();
                            if (i == stage && extraCount > 0) {
                                extraDecorTypes = new byte[extraCount];
                                extraDecorSegments = new short[extraCount];
                                extraDecorOffsets = new short[extraCount];
                                for (int j = 0; j < extraCount; j++) {
                                    extraDecorTypes[j] = (byte) ResourceFile.readUnsignedByte();
                                    extraDecorSegments[j] = (short) ResourceFile.readUnsignedByte();
                                    extraDecorOffsets[j] = (short) ResourceFile.readUnsignedShort();
                                }
                            } else {
                                ResourceFile.skip(extraCount << 2);
                            }
                        }
                        (trackParams = new int[7])[0] = ResourceFile.readUnsignedByte();
                        // The stored horizon is lowered by 10; for example, a stored 120 gives
                        // 110.
                        horizon = (horizon = ResourceFile.readUnsignedByte()) - 10;
                        trackStyle = ResourceFile.readUnsignedByte();
                        // colours are stored as three bytes: red, green, blue
                        skyTopColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        // Every colour gets a fully opaque alpha byte in the top eight bits.
                        skyBottomColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        grassColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        roadColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        stripeColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        trackLength = ResourceFile.readUnsignedShort();
                        trackParams[2] = ResourceFile.readUnsignedByte();
                        trackParams[3] = ResourceFile.readUnsignedByte();
                        trackParams[4] = ResourceFile.readUnsignedShort();
                        trackParams[5] = ResourceFile.readUnsignedShort();
                        trackParams[6] = ResourceFile.readUnsignedShort();
                        rumbleColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        rumbleAltColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        // Values read but not stored still have to be consumed to keep the stream
                        // aligned with the fields that follow.
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        roadWidth = ResourceFile.readUnsignedShort();
                        trackDepth = ResourceFile.readUnsignedShort();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        byte laneInfo;
                        // Bits 4 to 6 of this byte give the lane count, and bits 0 to 3 give the
                        // lane mask. A lane count of zero makes the division below throw, and the
                        // catch then ends the step early.
                        laneCount = (byte) (((laneInfo = (byte) ResourceFile.readUnsignedByte()) & 0x70) >> 4);
                        laneMask = (byte) (laneInfo & 0xf);
                        // Lanes are spaced evenly across twice the road width and centred on zero.
                        // For example, roadWidth 300 with 3 lanes gives laneWidth 200 and
                        // firstLaneOffset -300 + 100 = -200, so the lanes sit at -200, 0 and 200.
                        firstLaneOffset = -((laneWidth = (roadWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
                        activeLanes = 0;
                        // Only mask bits below laneCount are counted; higher mask bits are
                        // ignored.
                        for (int i = 0; i < laneCount; i++) {
                            if ((laneMask >> i & 1) == 1) {
                                activeLanes++;
                            }
                        }
                        laneColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedShort();
                        ResourceFile.readUnsignedShort();
                        ResourceFile.readUnsignedShort();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        ResourceFile.readUnsignedByte();
                        fogColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        fogAltColor = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                        bandHeight = ResourceFile.readUnsignedShort();
                        bandStyle = ResourceFile.readUnsignedByte();
                        bandSpeed = ResourceFile.readUnsignedByte();
                        bandLayers = ResourceFile.readUnsignedByte();
                        // With no bands, the arrays are set to null so a previous track's bands
                        // are not reused.
                        if ((bandCount = ResourceFile.readUnsignedByte()) != 0) {
                            bandColors = new int[bandCount];
                            bandStarts = new short[bandCount];
                            bandEnds = new short[bandCount];
                            for (int i = 0; i < bandCount; i++) {
                                bandColors[i] = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                                bandStarts[i] = (short) ResourceFile.readUnsignedShort();
                                bandEnds[i] = (short) ResourceFile.readUnsignedShort();
                            }
                        } else {
                            bandColors = null;
                            bandStarts = null;
                            bandEnds = null;
                        }
                        int objectCount;
                        // When the count is zero, the object arrays are not reallocated and keep
                        // whatever an earlier load left in them.
                        if ((objectCount = ResourceFile.readUnsignedShort()) > 0) {
                            objectWidths = new int[objectCount];
                            objectHeights = new int[objectCount];
                            objectFrames = new short[objectCount][];
                            objectAnims = new short[objectCount][];
                            for (int i = 0; i < objectCount; i++) {
                                int value;
                                // The value 255 means "absent". A frame or anim pair is only
                                // stored when both halves are present; otherwise that slot stays
                                // null.
                                int frameFirst = (value = ResourceFile.readUnsignedByte()) == 255 ? -1 : value;
                                int frameSecond = (value = ResourceFile.readUnsignedByte()) == 255 ? -1 : value;
                                int animFirst = (value = ResourceFile.readUnsignedByte()) == 255 ? -1 : value;
                                int animSecond = (value = ResourceFile.readUnsignedByte()) == 255 ? -1 : value;
                                if (frameFirst >= 0 && frameSecond >= 0) {
                                    objectFrames[i] = new short[2];
                                    objectFrames[i][0] = (short) frameFirst;
                                    objectFrames[i][1] = (short) frameSecond;
                                }
                                if (animFirst >= 0 && animSecond >= 0) {
                                    // The third anim entry starts at 0.
                                    objectAnims[i] = new short[3];
                                    objectAnims[i][0] = (short) animFirst;
                                    objectAnims[i][1] = (short) animSecond;
                                    objectAnims[i][2] = 0;
                                }
                                objectWidths[i] = ResourceFile.readUnsignedShort();
                                objectHeights[i] = ResourceFile.readUnsignedShort();
                            }
                        }
                        if ((shapeCount = ResourceFile.readUnsignedShort()) > 0) {
                            shapePartCounts = new byte[shapeCount];
                            shapeParts = new short[shapeCount][][];
                            shapeOutlines = new short[shapeCount][];
                            for (int i = 0; i < shapeCount; i++) {
                                int pointCount;
                                if ((pointCount = ResourceFile.readUnsignedByte()) > 0) {
                                    // Outlines hold x,y pairs, so the array is twice the point
                                    // count. A count of zero leaves the outline null.
                                    shapeOutlines[i] = new short[pointCount << 1];
                                    for (int j = 0; j < shapeOutlines[i].length; j++) {
                                        shapeOutlines[i][j] = (short) ResourceFile.readUnsignedShort();
                                    }
                                }
                                shapePartCounts[i] = (byte) ResourceFile.readUnsignedByte();
                                shapeParts[i] = new short[shapePartCounts[i]][];
                                for (int j = 0; j < shapePartCounts[i]; j++) {
                                    byte partType;
                                    // Part type 0 has three byte fields, types 1 and 3 have four
                                    // shorts, and type 2 has six. Any other type reads no payload
                                    // and leaves the slot null.
                                    if ((partType = (byte) ResourceFile.readUnsignedByte()) == 0) {
                                        shapeParts[i][j] = new short[4];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) ResourceFile.readUnsignedByte();
                                        shapeParts[i][j][2] = (short) ResourceFile.readUnsignedByte();
                                        shapeParts[i][j][3] = (short) ResourceFile.readUnsignedByte();
                                    } else if (partType == 1) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][2] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][3] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][4] = (short) ResourceFile.readUnsignedShort();
                                    } else if (partType == 2) {
                                        shapeParts[i][j] = new short[7];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][2] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][3] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][4] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][5] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][6] = (short) ResourceFile.readUnsignedShort();
                                    } else if (partType == 3) {
                                        shapeParts[i][j] = new short[5];
                                        shapeParts[i][j][0] = (short) partType;
                                        shapeParts[i][j][1] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][2] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][3] = (short) ResourceFile.readUnsignedShort();
                                        shapeParts[i][j][4] = (short) ResourceFile.readUnsignedShort();
                                    }
                                }
                            }
                        }
                        if ((zoneCount = ResourceFile.readUnsignedShort()) > 0) {
                            zoneStarts = new int[zoneCount];
                            zoneTypes = new byte[zoneCount];
                            zoneColors = new int[zoneCount][2];
                            for (int i = 0; i < zoneCount; i++) {
                                zoneStarts[i] = ResourceFile.readUnsignedShort();
                                zoneTypes[i] = (byte) ResourceFile.readUnsignedByte();
                                for (int j = 0; j < 2; j++) {
                                    zoneColors[i][j] = 0xff000000 | ResourceFile.readUnsignedByte() << 16 | (ResourceFile.readUnsignedByte() & 0xff) << 8 | ResourceFile.readUnsignedByte() & 0xff;
                                }
                            }
                        }
                        if ((decorCount = ResourceFile.readUnsignedShort()) > 0) {
                            decorTypes = new byte[decorCount];
                            decorOffsets = new short[decorCount];
                            for (int i = 0; i < decorCount; i++) {
                                decorTypes[i] = (byte) ResourceFile.readUnsignedByte();
                                decorOffsets[i] = (short) ResourceFile.readUnsignedShort();
                            }
                        }
                        // Any other mode keeps the rivalCount from the previous load.
                        switch (gameMode) {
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
                        // There is one more row than there are rivals; the loop below leaves the
                        // last row all zero.
                        Car.gridSlots = new int[rivalCount + 1][];
                        for (int i = 0; i < rivalCount + 1; i++) {
                            Car.gridSlots[i] = new int[3];
                        }
                        for (int i = 0; i < rivalCount; i++) {
                            if (i < 3) {
                                // The first three grid slots get a wider gap than the rest. With
                                // Car.scale 128, 30 * 128 >> 7 = 30 and 20 * 128 >> 7 = 20.
                                Car.gridSlots[i][1] = 30 * Car.scale >> 7;
                            } else {
                                Car.gridSlots[i][1] = 20 * Car.scale >> 7;
                            }
                            Car.gridSlots[i][0] = Car.gridSlots[i][1];
                            Car.gridSlots[i][2] = i;
                        }
                        ResourceFile.readUnsignedByte();
                        // Each earlier stage's segment table is a short count followed by five
                        // bytes per segment: a packed short, a decor short and a shade byte, the
                        // same layout read below. segmentCount is overwritten here and set again
                        // for the chosen stage.
                        for (int i = 0; i < skipBlocks; i++) {
                            ResourceFile.skip((segmentCount = ResourceFile.readUnsignedShort()) * 5);
                        }
                        curvature = new int[segmentCount = ResourceFile.readUnsignedShort()];
                        cosTable = new int[segmentCount];
                        segmentFlags = new byte[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            int packed;
                            int bend;
                            // 5-bit signed values, converted from degrees
                            if ((bend = (packed = ResourceFile.readUnsignedShort()) >> 11 & 0x1f) > 15) {
                                bend -= 32;
                            }
                            curvature[i] = (bend << 11) / 360;
                            int hill;
                            if ((hill = packed >> 6 & 0x1f) > 15) {
                                hill -= 32;
                            }
                            // A hill field of 5 gives (5 << 11) / 360 = 10240 / 360, which
                            // truncates to 28. The low six bits of the packed short become the
                            // segment flags.
                            cosTable[i] = (hill << 11) / 360;
                            segmentFlags[i] = (byte) (packed & 0x3f);
                        }
                        segmentDecor = new short[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            short decor = (short) ResourceFile.readUnsignedShort();
                            segmentDecor[i] = decor;
                            // A high nibble of 4 marks a reference to an object. The low 11 bits
                            // index decorTypes, and that entry in turn indexes the object tables.
                            // In modes 4 and 5, only objects whose second frame is 1 or 2 are
                            // kept; the rest are cleared to 0.
                            if ((decor & 0xf000) == 16384) {
                                int objectIndex = decorTypes[decor & 0x7ff] & 0xff;
                                short frame = objectFrames[objectIndex][1];
                                if ((gameMode == 5 || gameMode == 4) && frame != 1 && frame != 2) {
                                    segmentDecor[i] = 0;
                                }
                            }
                        }
                        // extraDecorTypes is only allocated when the chosen stage has extras, and
                        // it is nulled after merging. A later load without extras therefore skips
                        // this block.
                        if (extraDecorTypes != null) {
                            byte[] mergedTypes = new byte[decorTypes.length + extraDecorTypes.length];
                            short[] mergedOffsets = new short[decorOffsets.length + extraDecorOffsets.length];
                            System.arraycopy(decorTypes, 0, mergedTypes, 0, decorTypes.length);
                            System.arraycopy(extraDecorTypes, 0, mergedTypes, decorTypes.length, extraDecorTypes.length);
                            System.arraycopy(decorOffsets, 0, mergedOffsets, 0, decorOffsets.length);
                            System.arraycopy(extraDecorOffsets, 0, mergedOffsets, decorOffsets.length, extraDecorOffsets.length);
                            for (int i = 0; i < extraDecorTypes.length; i++) {
                                short segment = extraDecorSegments[i];
                                // Extra decor is encoded as 0x1000 plus its index in the merged
                                // arrays. For example, with 10 base types, extra entry 0 becomes
                                // 4106 and points at merged entry 10. This uses the old
                                // decorTypes.length, so it must run before decorTypes is replaced.
                                // It also overwrites whatever the segment held, and runs after the
                                // mode filter above, so extras are never filtered.
                                segmentDecor[segment] = (short) (4096 + decorTypes.length + i);
                            }
                            decorTypes = mergedTypes;
                            decorOffsets = mergedOffsets;
                            extraDecorTypes = null;
                            extraDecorSegments = null;
                            extraDecorOffsets = null;
                        }
                        segmentShades = new byte[segmentCount];
                        for (int i = 0; i < segmentCount; i++) {
                            segmentShades[i] = (byte) ResourceFile.readUnsignedByte();
                        }
                        // Sprite tables reserve six slots beyond the track's objects.
                        spriteImages = new Image[objectCount + 6][];
                        spriteData = new byte[objectCount + 6][];
                        (viewDistances = new int[4])[0] = 400;
                        viewDistances[1] = 400;
                        viewDistances[2] = 380;
                        viewDistances[3] = 370;
                        (viewScales = new int[4])[0] = 128;
                        viewScales[1] = 128;
                        viewScales[2] = 120;
                        viewScales[3] = 115;
                        (viewOffsets = new int[4])[0] = 0;
                        viewOffsets[1] = 0;
                        viewOffsets[2] = 10;
                        viewOffsets[3] = 20;
                        ResourceFile.close();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
            case 5:
                {
                    ResourceFile.open("/4");
                    backgroundImage = ResourceFile.loadImage(trackParams[0]);
                    ResourceFile.close();
                    break;
                }
            case 8:
                initTrackView(false);
                break;
            case 9:
                spritesNeeded[0] = true;
                break;
            case 10:
                spritesNeeded[10] = true;
                spritesNeeded[11] = true;
                break;
            case 11:
                {
                    playerCar = new Car(0);
                    playerSpriteIndex = loadLevel(carData[selection[0]][0], playerCar);
                    // The player starts at the very end of the last segment, 1023 within a
                    // 1024-unit segment, so the next step forward crosses into segment 0.
                    playerCar.posA = segmentCount - 1;
                    playerCar.posB = 1023;
                    playerCar.posC = 0;
                    // The previous position starts equal to the current one.
                    playerCar.prevPosA = playerCar.posA;
                    playerCar.prevPosB = playerCar.posB;
                    playerCar.prevPosC = playerCar.posC;
                    playerCar.velocity = 0;
                    Car.dirX = 1;
                    playerCar.active = true;
                    Car.dirY = -1;
                    int playerIndex = playerSpriteIndex;
                    spritesNeeded[playerIndex] = true;
                    ghostCars = new Car[2];
                    for (int i = 0; i < 2; i++) {
                        ghostCars[i] = new Car(4);
                    }
                    (backgroundCar = new Car(1)).place(playerCar);
                    // Both helper cars have laneValues[5] halved after they are set up.
                    backgroundCar.laneValues[5] >>= 1;
                    bossSprite = new Car(3);
                    loadLevel(4, bossSprite);
                    bossSprite.laneValues[5] >>= 1;
                    spritesNeeded[1] = true;
                    spritesNeeded[7] = true;
                    spriteLoadIndex = 0;
                    // This file stays open across the repeated calls of step 12 and is closed only
                    // once all 12 slots have been visited.
                    ResourceFile.open("/8");
                    break;
                }
            case 12:
                // Each call loads at most one sprite, so loading is spread over many steps.
                if (spritesNeeded[spriteLoadIndex]) {
                    int index = spriteLoadIndex;
                    sprites[index] = loadSprite(index, false);
                }
                if (++spriteLoadIndex >= 12) {
                    spriteLoadIndex = 0;
                    ResourceFile.close();
                    break;
                }
                // repeat this step until every sprite slot has been visited
                loadIndex--;
                break;
            case 14:
                // This step relies on slots 0, 1, 10 and 11 having been flagged and loaded by the
                // earlier steps.
                sprites[1].setBox(0, 0, -1, -1);
                sprites[1].update();
                sprites[0].setBox(0, 0, -1, -1);
                sprites[0].update();
                sprites[11].setBox(0, 0, -1, -1);
                sprites[11].setBox(1, 0, -1, -1);
                sprites[11].update();
                sprites[10].setBox(0, 0, -1, -1);
                sprites[10].update();
                hudSprite = sprites[10];
                Car.hudSprite = sprites[10];
                Car.wheelSprite = sprites[playerSpriteIndex];
                Car.sideSprite = sprites[1];
                Car.frontSprite = sprites[0];
                break;
            case 15:
                {
                    int randomInt;
                    // Picks a random frame that differs from the car's chosen colour by moving one
                    // slot on when they match. For example, with 4 slots and colour 2, a draw of 2
                    // becomes 3, and a draw of 3 when the colour is 3 wraps to 0.
                    if ((randomInt = ResourceFile.randomInt(0, playerCar.slotCount)) == carColors[selection[0]][0]) {
                        randomInt = (randomInt + 1) % playerCar.slotCount;
                    }
                    sprites[playerSpriteIndex].setFrame(randomInt);
                    // A boosted car uses layer 0 for both calls; otherwise it uses layers 2 and 3.
                    applyCarLayer(0, playerSpriteIndex, playerCar.boosted ? 0 : 2, 3);
                    applyCarLayer(1, playerSpriteIndex, playerCar.boosted ? 0 : 3, 3);
                    break;
                }
            case 16:
                {
                    Sprite sprite = sprites[playerSpriteIndex];
                    byte color = carColors[selection[0]][0];
                    sprite.frameIndex = color;
                    sprite.setBox(color, 0, -1, -1);
                    sprite.update();
                    break;
                }
            case 19:
                initTrackView(true);
                break;
            case 20:
                {
                    Sprite sprite;
                    (sprite = sprites[7]).setBox(0, 0, -1, -1);
                    sprite.update();
                    // Only frames 0 and 1 of the current frame set are kept; the others are set to
                    // null.
                    for (int i = 0; i < sprite.frameCount; i++) {
                        if (i < 0 || i > 1) {
                            sprite.frames[sprite.frameIndex][i] = null;
                        }
                    }
                    break;
                }
            case 21:
                {
                    // maxNitro is reset before the upgrade is applied, so repeated runs of this
                    // step do not compound it.
                    maxNitro = 4096;
                    Car car = playerCar;
                    int[] levels = upgradeLevels;
                    for (int i = 0; i < 4; i++) {
                        car.coefficients[i] = applyUpgrade(car.coefficients[i], 0, levels);
                    }
                    maxNitro = applyUpgrade(maxNitro, 3, levels);
                    car.baseWeight = applyUpgrade(car.baseWeight, 1, levels);
                    break;
                }
            case 24:
                drawScale = 128;
                countdown = 1200;
                flashTimer = 0;
                raceOver = false;
                raceRunning = false;
                for (int i = 0; i < 2; i++) {
                    ghostCars[i].active = false;
                }
                backgroundCar.active = false;
                bossSprite.active = false;
                playerCar.place(0, segmentCount - 1, 1023, 0);
                playerCar.velocity = 0;
                Car.dirX = 1;
                playerCar.active = true;
                Car.dirY = -1;
                cameraVelocity = 0;
                cameraDrift = 0;
                cameraSegment = playerCar.posA;
                // The camera starts 640 units behind the player. If that goes below zero, it wraps
                // into the previous segment; for example, posB 300 gives -340, which becomes 684
                // one segment back.
                cameraPosition = playerCar.posB - 640;
                cameraOffset = playerCar.offset;
                cameraSway = 0;
                scrollX = 0;
                scrollY = 0;
                if (cameraPosition < 0) {
                    cameraPosition += 1024;
                    // Stepping back from segment 0 wraps to the last segment.
                    if (--cameraSegment < 0) {
                        cameraSegment += segmentCount;
                    }
                }
                skyOffset = 0;
                timeLeft = 60;
                elapsed = 0;
                Car.maxSpeedA = 4000;
                Car.maxSpeedB = 4000;
                // The race starts with a quarter of maxNitro, for example 1024 of 4096. Mode 4
                // fills it completely below.
                nitro = maxNitro / 4;
                score = 0;
                combo = 0;
                bonusCount = 0;
                bonusActive = false;
                cameraOffset = playerCar.offset;
                gear = 0;
                lastHit = -1;
                hitTimer = 0;
                Car.reset();
                if (gameMode == 5) {
                    opponentCount = 1;
                } else if (gameMode == 3) {
                    opponentCount = 0;
                } else if (gameMode == 2) {
                    // Mode 2 races against the three entries of targets.
                    opponentCount = targets.length;
                } else {
                    opponentCount = rivalCount;
                }
                startTime = 0L;
                lives = 3;
                for (int i = 0; i < stats.length; i++) {
                    stats[i] = 0;
                }
                penalty = 0;
                if (gameMode == 5) {
                    timeLimit = 80;
                    lives = 2;
                } else if (gameMode == 4) {
                    score = 10000;
                    // The mode 4 starting score is also credited to stats[13].
                    stats[13] += 10000;
                    nitro = maxNitro;
                } else if (gameMode == 3) {
                    lives = 1;
                }
                finishShown = false;
                messageTimer = 0;
                messageParam = -1;
                messageId = -1;
                // The HUD buffer is created once and reused by later races.
                if (hudImage == null) {
                    hudGraphics = (hudImage = Image.createImage(100, 18)).getGraphics();
                }
                horizonY = horizon;
                skyOffset = 0;
                Car.initState();
                shakeTimer = 0;
                braking = false;
                laps = 0;
                // rank starts equal to the number of opponents.
                rank = opponentCount;
                fadeLevel = 1024;
                distance = 0;
                bonusTimer = 0;
                cameraShake = 0;
                Car.hitCount = 0;
                Car.passCount = 0;
                // This restores the same grid spacing as step 3, so a restart begins from the same
                // values.
                for (int i = 0; i < rivalCount; i++) {
                    if (i < 3) {
                        Car.gridSlots[i][1] = 30 * Car.scale >> 7;
                    } else {
                        Car.gridSlots[i][1] = 20 * Car.scale >> 7;
                    }
                    Car.gridSlots[i][0] = Car.gridSlots[i][1];
                    Car.gridSlots[i][2] = i;
                }
                // The sprite flags are no longer needed after loading. Steps 9 to 12 need step 1
                // to allocate them again.
                spritesNeeded = null;
                break;
            case 26:
                return false;
            default:
                break;
        }
        return true;
    }
}
