import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] mainMenuItems;
    private static byte[] buffer2;

    static Graphics graphics = null;
    static byte[] keyStates;

    private static byte[] frameData;
    private static byte[] gameData;

    private static boolean running = false;
    static int frameCount = 0;

    static int currentState;
    private static byte keyState;
    private static boolean stateChanged;
    private static boolean gameOver;

    private static String playerName;

    private static boolean hasName = false;

    static int frameDelta;

    private static Image logo;
    private static boolean firstEntry;
    private static byte[] choices;

    static int cursorX;
    private static int[] bonusAmounts = new int[3];
    static boolean demoMode;

    static int[] counters;

    private static boolean altLanguage;
    /**
     * The HUD reads this as a meter out of 250.
     */
    static int cameraAngle;

    static int angle;

    private static int fontOffset;
    static int bonusStep;

    static int bonusBase;
    private static int comboMeter;
    private static int hudHeight;
    // Bit mask of HUD parts that still have to be redrawn
    static int dirtyFlags;
    private static int ammo;
    private static boolean cooldownActive;
    static Sprite[] actors;
    private static byte[][] animFrames;
    private static Image[][] frameImages;

    private static int animTick2;
    private static Image buffer;

    private static Graphics backBuffer;
    static Sprite[] enemies;
    private static Sprite currentMenu;

    private static boolean shakeSuppressed;
    static int cameraOffsetX;

    static int cameraBend;
    private static int jumpState;
    private static int trackIndex;
    private static int flashTimer;

    private static int lateralOffset;
    private static int elapsed;
    private static int heightOffset;
    static int cueX;

    static int cueY;
    static int dataFlag;
    private static int[] cache;
    private static Image titleImage;

    private static int bestScore;
    private static int baseY;
    private static int hudTop;
    private static int enemyCount;
    private static int cameraZ;
    private static int accentColor;
    private static int doorCount;

    static int trackLength;
    static int[] curvature;
    static int[] cosTable;
    static byte[] segmentFlags;
    static int healthValue;
    private static byte[] actorKinds;
    private static short[][][] actorShapes;
    static short[][] actorPoints;
    private static int[] backgroundCache;
    private static int[][] cellMap;
    private static byte[] flagData;

    static short[][] edgeA;
    static short[][] collisionMap;
    static int[] nodeX;
    static int[] nodeY;

    static byte[] animData;
    static short[] spriteXOffsets;
    static short[] segmentObjects;

    static byte[] segmentTypes;
    static int[] segmentIndex;
    static int[] segmentCurve;
    static int[] segmentPitch;
    static int[] segmentTop;

    static int[] segmentDx;
    static int[] segmentDy;
    static int[] segmentDz;
    static int[] segmentScale;
    private static int[] pieceA;
    private static int[] clipTops;
    private static int[] clipLeft;
    private static int[] clipWidth;

    private static short[] bucketSizes;
    private static Car[][] bucketsA;
    private static short[] bucketCounts;
    private static Car[][] bucketsB;
    private static int[] rowOffset;
    private static int[] colOffset;
    private static int[] rowLength;
    private static int[] entryColors;
    private static short[] entryA;
    private static short[] entryB;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] hitZ;
    static Car playerCar;
    static Car backgroundCar;
    static Car bossSprite;
    static Car[] cars;
    static int currentLane;
    static boolean musicOn;
    static int difficulty;
    static int laneOffset;
    private static boolean initialized;
    private static boolean opponentReset;
    private static int maxHealthSeen;
    private static int crashTimer;
    private static int panDuration;
    private static int introTimer;
    private static int panDx;
    private static int panDy;
    private static int panSign;
    private static int panSpeed;
    /**
     * These hold the translation last set by panView, not a color. setClipRect subtracts them so
     * that clip rectangles stay in screen coordinates.
     */
    private static int colorR;
    private static int colorG;
    private static int[][] barColors;
    private static void resetResources() {
        cache = null;

        // Each clip is stopped before it is released.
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
        segmentCurve = null;
        segmentPitch = null;
        segmentTop = null;

        segmentDx = null;
        segmentDy = null;
        segmentDz = null;
        segmentScale = null;
        pieceA = null;
        clipTops = null;
        clipLeft = null;
        clipWidth = null;
        bucketSizes = null;
        bucketCounts = null;
        // Inner arrays are dropped before their holders.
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
        titleImage = null;

        curvature = null;
        cosTable = null;
        segmentFlags = null;
        entryColors = null;
        entryA = null;
        entryB = null;
        nodeX = null;
        nodeY = null;
        if (edgeA != null) {
            for (int i = 0; i < edgeA.length; i++)
                edgeA[i] = null;
            edgeA = null;
        }
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; i++)
                collisionMap[i] = null;
            collisionMap = null;

        }
        animData = null;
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
        hitX = null;
        hitY = null;
        hitZ = null;

        Car.modelFrames = null;
        Car.modelOffsets = null;
        Car.modelWidths = null;
        Car.modelHeights = null;
        currentMenu = null;
        if (playerCar != null) {
            playerCar.release();
            playerCar = null;
        }
        if (backgroundCar != null) {
            backgroundCar.release();
            backgroundCar = null;
        }
        if (bossSprite != null) {
            bossSprite.release();
            bossSprite = null;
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
        if (Car.standings != null) {
            for (int i = 0; i < Car.standings.length; i++)
                Car.standings[i] = null;
            Car.standings = null;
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
        buffer = null;
        backBuffer = null;

        SoundManager.clearSamples();
        // This assumes actors holds at least 12 entries.
        for (int i = 0; i < 12; i++)
            actors[i] = null;
        backgroundCache = null;
        flagData = null;
        cellMap = null;

        Car.pathX = null;
        Car.pathY = null;
        Car.pathZ = null;
        Car.pathScale = null;

    }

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

    private static void panView(int stepX, int stepY) {

        // The translation is applied as a difference from the last one, so the origin always ends
        // up at (stepX, stepY) however often this is called.
        graphics.translate(stepX - colorR, stepY - colorG);
        colorR = stepX;
        colorG = stepY;

    }

    static void setFullClip() {

        // This spans the play area between the 20 px top HUD and the 11 px bottom HUD.
        setClipRect(0, 20, 128, 160 - 20 - 11);

    }

    private static void setClipRect(int left, int top, int width, int height) {
        if (currentState < 47) {
            // Clipping is skipped from state 47 on. The caller's clip then stays in force.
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

    private static void paintScreen() {
        graphics.setClip(0, 0, 128, 160);
        panView(0, 0);

        // One bit per frame in a cycle of six, so HUD parts are redrawn on different frames
        int screen_left = 1;

        // Each frame sets one bit from 1 to 32. The redraw groups below test 0x42, 0x44, 0x48,
        // 0x50 and 0x60, so they come up on frames 1 to 5 of the cycle. Frame 0 (bit 1) matches no
        // group.
        screen_left <<= frameCount % 6;
        setClipRect(0, 0, 128, 160);
        graphics.setColor(doorCount);
        fillClipped(0, 149, 128, 1);
        if (stateChanged) {
            // Bit 64 is part of every group mask, so after a state change every pending part is
            // drawn this frame instead of waiting for its turn.
            screen_left |= 64;
            graphics.setColor(accentColor);
            fillClipped(0, 0, 128, 20);
            graphics.setColor(doorCount);
            fillClipped(0, 149, 128, 11);
            drawArrows();
            if (cursorX != 3 && cursorX != 2) {
                currentMenu.draw(graphics, 25, 16, 11, 0);
            }
            int mx;
            if (cursorX == 3 || cursorX == 2) {
                mx = 1;
            } else {
                mx = 31;
            }

            currentMenu.draw(graphics, 24, mx, 2, 0);
            int nx;
            if (cursorX == 3 || cursorX == 2) {
                nx = 12;
            } else {
                nx = 42;
            }

            currentMenu.draw(graphics, 15 + difficulty, nx, 11, 0);
            if (cursorX == 0 || cursorX == 1) {
                actors[11].setFrame(0);
                actors[11].draw(graphics, 0, 70, 10, 0);
            }
            drawStringById(altLanguage ? 61 : 62, 102, 160 - 9, 20);

            // This assignment replaces the pending bits rather than adding to them. Bits 2 and 1
            // are therefore dropped on a state change.
            dirtyFlags = 328184;

            if (cursorX == 1) {
                dirtyFlags |= 32;
            }
            if (cursorX == 0 || cursorX == 1) {
                dirtyFlags |= 4;
            }
        }
        if (cursorX == 3) {
            drawTimeText(counters[21], 0, 66, 1, 24, true, accentColor);
            enemies[0].setFrame(3);
            int y = currentLane;
            if (currentLane >= bonusAmounts.length) {
                y = 2;
            }
            drawTimeText(bonusAmounts[y], 0, 66, 11, 24, true, accentColor);
            int center_x = 0;
            int left = center_x + 66 + enemies[0].bounds[3];

            graphics.setColor(accentColor);
            fillClipped(left, 11, 128 - left, enemies[0].bounds[2]);
            drawStringById(64 + y, left, 11, 20);
            enemies[0].setFrame(0);
        }

        if (cursorX == 2) {
            drawTimeText(laneOffset + counters[20], 0, 66, 1, 24, true, accentColor);
            enemies[0].setFrame(3);
            // This maps the lane to a threshold in reverse, with 3 thresholds: lane 0 gives 3 and
            // is clamped to 2, lane 1 gives 2, lane 2 gives 1, and lane 3 or more gives 0.
            int y = bonusAmounts.length - 1 - currentLane + 1;
            if (currentLane >= bonusAmounts.length) {
                y = 0;
            } else if (y >= bonusAmounts.length - 1) {
                y = bonusAmounts.length - 1;
            }
            drawTimeText(bonusAmounts[y], 0, 66, 11, 24, true, accentColor);
            int center_x = 0;
            int left = center_x + 66 + enemies[0].bounds[3];
            graphics.setColor(accentColor);
            fillClipped(left, 11, 128 - left, enemies[0].bounds[2]);
            drawStringById(66 - y, left, 11, 20);
            enemies[0].setFrame(0);
        }
        if (dirtyFlags != 0) {
            graphics.setColor(accentColor);

            if ((screen_left & 0x42) != 0) {
                if ((dirtyFlags & 2) != 0) {
                    actors[11].setFrame(0);
                    actors[11].draw(graphics, 0, 70, 10, 0);
                    // Clearing with the negative of (bit + 1) is the same as clearing with the
                    // inverted bit: -3 clears 2, -5 clears 4, -65537 clears 0x10000.
                    dirtyFlags &= -3;
                }

                if ((dirtyFlags & 4) != 0) {
                    int health = actors[11].frameWidth(0);

                    // The meter is read out of 250, so the overlay width scales with it. A frame
                    // 40 px wide at cameraAngle 125 gives 20 px. A width of 0 or less draws
                    // nothing.
                    int pw = cameraAngle * health / 250;

                    if (pw > 0) {
                        // Frame 1 is clipped to the filled width and drawn over frame 0 at the
                        // same spot. The full clip is restored afterwards, because the following
                        // fills rely on it.
                        graphics.setClip(70, 0, pw, 20);

                        actors[11].setFrame(1);

                        actors[11].draw(graphics, 0, 70, 10, 0);

                        graphics.setClip(0, 0, 128, 160);
                    }

                    dirtyFlags &= -5;
                }
            }

            if ((dirtyFlags & 0x8) != 0 && (screen_left & 0x44) != 0) {
                int nx;
                if (cursorX == 3 || cursorX == 2) {
                    nx = 1;
                } else {
                    nx = 31;
                }

                fillClipped(nx, 11, 6, 7);
                // The lap shown is clamped to 1..difficulty, so the frame index stays within the
                // lap digits.
                currentMenu.draw(graphics, 16 + Math.min(Math.max(playerCar.lap, 1), difficulty) - 1, nx, 11, 0);

                dirtyFlags &= -9;
            }

            if (cursorX != 2 && cursorX != 3 && (dirtyFlags & 0x10) != 0 && (screen_left & 0x48) != 0) {
                int nx = 0;

                fillClipped(1, 3, 14, 15);
                if (cursorX == 1) {
                    // Entries with a positive first field are counted and taken off healthValue
                    // before the digit is picked.
                    for (int i = 0; i < healthValue; i++) {
                        if (Car.standings[i][0] > 0) {
                            nx++;
                        }
                    }

                    currentMenu.draw(graphics, 6 + healthValue - nx, 1, 3, 0);
                } else {
                    currentMenu.draw(graphics, 7 + currentLane, 1, 3, 0);
                }
                dirtyFlags &= -17;
            }

            if (cursorX != 2 && cursorX != 3 && (dirtyFlags & 0x20) != 0 && (screen_left & 0x48) != 0) {
                int nx;
                if (cursorX == 1) {
                    nx = 15;
                } else {
                    nx = 16;
                }
                fillClipped(21, 11, 6, 7);
                currentMenu.draw(graphics, nx + healthValue, 21, 11, 0);
                dirtyFlags &= -33;
            }
            if ((dirtyFlags & 0x40) != 0 && (screen_left & 0x50) != 0) {
                fillClipped(72, 1, 52, 7);
                drawNumberText(angle, 60, 0, 124, 1, 24);

                dirtyFlags &= -65;
            }

            if (comboMeter > 0) {

                if (hudHeight != -1 && !demoMode) {
                    if (cursorX != 5 || hudHeight != 35) {
                        drawStringById(hudHeight, 64, 24, 17);
                    }
                    if (cursorX == 5 && hudHeight == 35) {
                        int value = playerCar.distanceTo(bossSprite);
                        // Distance units are grouped by 1024 and shown in steps of 10: 10240 shows
                        // 100, or 91 after the 914/1000 scale.
                        value = (value >> 10) * 10;

                        if (altLanguage) {
                            value = value * 914 / 1000;
                        }
                        drawText(new StringBuffer().append(SoundManager.getString(hudHeight)).append(formatNumber(value, altLanguage ? 58 : 59, 0)).toString(),
                                64, 24, 17);
                    }
                }

                dirtyFlags &= -2;
            }
        }

        if ((dirtyFlags & 0x10000) != 0 && (screen_left & 0x60) != 0) {
            graphics.setColor(doorCount);
            fillClipped(84, 151, 16, 9);
            enemies[0].setFrame(1);
            int value = playerCar.speed;

            if (value == 0) {
                value = 0;
            } else if (altLanguage) {
                // Speed is 20.12 fixed point. Scaling before the shift keeps the fraction: 40960
                // (10.0) shows as 36 here and 22 in the other branch.
                value = value * 36 / 10;
                value >>= 12;
            } else {
                value = value * 22 / 10;
                value >>= 12;

            }

            drawNumberText(value, -1, 0, 100, 151, 24);

            enemies[0].setFrame(0);

            dirtyFlags &= -65537;
        }

        paintBars();

        if (animTick2 > 0) {
            animTick2 -= frameDelta;
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(buffer, 14, 36, 0);
        }
    }

    private static void paintTitle(String prompt, int y) {

        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        fillClipped(0, 0, 128, 26);
        fillClipped(0, 160 - 16, 128, 16);
        if (prompt != null) {
            drawText(prompt, 64, y, 3);
            if (musicOn) {
                drawStringById(48, 49, 160 - 16 + y, 3);
                drawNumberText(fontOffset, 60, 0, 84, 160 - 16 + y, 3);
            }
        }
    }

    // Progress bar at the bottom, in 20.12 fixed point
    private static void paintBars() {
        currentMenu.draw(graphics, 0, 12, 150, 0);
        int total = 42 << 12;
        // The bar runs from x 13 to 55 in 20.12 fixed point. bonusStep 1 of bonusBase 2 fills to x
        // 34. bonusBase must be nonzero.
        int filled = bonusStep * (42 << 12) / bonusBase + (13 << 12);
        int end = (13 << 12) + total;
        if (Car.bonusProgress > 0) {
            int width = (42 << 12 << 10) / bonusBase;
            int step = width * Car.bonusProgress / 20000;
            if (filled > end) {
                filled = end;
            }
            // The bonus overlay and the rest of the bar are both clamped so that they never pass
            // the end at x 55.
            if (filled + step > end) {
                step = end - filled;
            }
            drawColorBars(filled >> 12, 151, step >> 12, 7, barColors[1]);
            filled += step;
            if (filled > end) {
                filled = end;
            }
        }
        int remaining = total - (filled - (13 << 12));
        if (filled + remaining > end) {
            remaining = end - filled;
        }
        drawColorBars(filled >> 12, 151, remaining >> 12, 7, barColors[0]);
    }

    private static int paintMenu(int y, int i, int second) {
        int primary = i;
        int secondary = second;
        int choice = primary;
        graphics.setColor(0);
        fillClipped(0, 0, 128, 160);
        if (choice >= 0) {
            drawMenuOption(choice, false);
        }
        if (secondary >= 0) {
            drawMenuOption(secondary, true);
        }
        // This is the top y that centres y + 1 rows of 15 px plus 4 px of padding. With y = 3 it
        // gives 48.
        return (160 - (15 * (y + 1) + 4)) / 2;
    }

    private static void fillScanlines(int color) {
        graphics.setColor(color);
        // Every second row is filled, starting at row 0.
        for (int y = 0; y < 160; y += 2) {
            graphics.fillRect(0, y, 128, 1);
        }
    }

    private static void updateWorld(int l) {
        playerCar.updatePlayer(l);
        playerCar.updateMotion(l);
        bossSprite.updateRival(l);
        bossSprite.updateMotion(l);
        backgroundCar.updateBackground(l);
        backgroundCar.updateMotion(l);
        for (int i = 0; i < cars.length; i++) {
            cars[i].updateTraffic(l);
        }
        playerCar.advance();
        if (!playerCar.finished) {
            for (int i = 0; i < cars.length; i++) {
                if (cars[i].active) {
                    cars[i].collide();
                }
            }

            if (bossSprite.active) {
                bossSprite.advance();
                bossSprite.collide();
            }
        }
        if (!playerCar.finished && backgroundCar.active) {
            backgroundCar.advance();
            backgroundCar.collide();
        }

        if (cursorX == 5 && !demoMode) {
            if (bossSprite.active) {
                currentLane = 0;
                if (bossSprite.distanceTo(playerCar) > 0) {
                    currentLane++;
                }
            } else {
                if (bossSprite.lead() <= 0)
                    currentLane = 0;
                else
                    currentLane = 1;
            }
        } else {
            if (!demoMode || cursorX == 4) {
                if (cursorX == 0 || cursorX == 1 || cursorX == 4) {
                    currentLane = Car.standings[bossSprite.slot][2];
                    if (bossSprite.active && !bossSprite.finished && bossSprite.distanceTo(playerCar) > 0) {
                        currentLane++;
                    }
                } else if (cursorX == 3) {
                    int steering = counters[21];

                    for (int i = 0; i < bonusAmounts.length; i++) {
                        if (steering < bonusAmounts[i]) {
                            currentLane = i;
                            break;
                        }

                        // Every miss sets the result to the count of thresholds. With thresholds
                        // 10, 20, 30 and a counter of 25, the loop ends at 2. A counter of 35
                        // gives 3.
                        currentLane = bonusAmounts.length;
                    }
                } else if (cursorX == 2) {
                    int throttle = laneOffset + counters[20];

                    // The thresholds are scanned from the top. If the value exceeds none of them,
                    // currentLane keeps its old value.
                    for (int i = bonusAmounts.length - 1; i >= 0; i--) {
                        if (throttle > bonusAmounts[i]) {
                            currentLane = bonusAmounts.length - 1 - i;
                            break;
                        }
                    }
                }
            }
        }
        // Only a real change marks the position digit (bit 16) for redraw.
        if (ammo != currentLane) {
            dirtyFlags |= 16;

            ammo = currentLane;
        }
        dataFlag = 60 + (cameraZ >> 1);
        // The smoothing factor is l clamped to 0..4096, which is 0.0..1.0 in 12-bit fraction. An l
        // of 4096 or more snaps straight to the target. The height and pitch below converge 5x and
        // 3x faster.
        elapsed += ((-playerCar.lateralSpeed >> 4) - elapsed) * Math.min(Math.max(l, 0), 4096) >> 12;

        if (Math.abs(elapsed) > 150) {
            // The sway is limited to ±150 in either direction.
            elapsed = (elapsed >= 0 ? 1 : -1) * 150;
        }
        heightOffset += (((playerCar.height) - heightOffset) * Math.min(Math.max(l * 5, 0), 4096) >> 12);
        trackIndex = playerCar.segment;
        flashTimer = playerCar.segmentOffset - (640 + cameraOffsetX);
        // A negative offset puts the camera in the previous segment. Adding 1024 (one segment
        // length) and stepping the index back wraps it: 0 becomes trackLength - 1.
        if (flashTimer < 0) {
            flashTimer += 1024;
            if (--trackIndex < 0) {
                trackIndex = trackIndex + trackLength;
            }
            cameraBend = (-curvature[playerCar.segment] * playerCar.segmentOffset) >> 10;
            lateralOffset = playerCar.lateral;
            lateralOffset -= (SoundManager.sine(512 - cameraBend) << 10) >> 12;

            lateralOffset -= (SoundManager.sine(512 - (cameraBend + curvature[playerCar.segment])) * playerCar.segmentOffset) >> 12;
        } else {
            cameraBend = (curvature[playerCar.segment] * (1024 - playerCar.segmentOffset)) >> 10;
            lateralOffset = playerCar.lateral - ((SoundManager.sine(512 - cameraBend) * playerCar.segmentOffset) >> 12);
        }
        if (!cooldownActive) {
            lateralOffset += elapsed;
        }
        jumpState += (((cosTable[trackIndex]) - jumpState) * Math.min(Math.max(l * 3, 0), 4096) >> 12);
        // The horizontal scroll is reduced modulo 2048 and then mapped to 0..127 px. enemyCount
        // must be nonzero.
        bestScore = 128 * (((cueX + (curvature[playerCar.segment] * playerCar.segmentOffset >> 10) << 5) / enemyCount) & 2047) >> 11;

        int offY = cueY + ((cosTable[playerCar.segment] * playerCar.segmentOffset) >> 10);
        int offZ = cameraZ + (((SoundManager.sine(512 - jumpState)) << 11) / enemyCount >> 12);

        hudTop = baseY + offY / enemyCount + offZ;
        int dt = l;
        // Screen shake: alternate the view offset while the pan fades out
        if (!shakeSuppressed && !musicOn && introTimer > 0) {
            // The pan strength fades with the time left. frac is 20.12, so duration 1000, time
            // left 500 and strength 2 give 4096 (1.0). A period of 3 then offsets 3 px.
            // panDuration is nonzero whenever introTimer > 0 with a positive duration.
            int frac = (introTimer * panSpeed << 12) / panDuration;

            panView((panDx * frac >> 12) * panSign, (panDy * frac >> 12) * panSign);

            // Flipping the sign every frame makes the view jump back and forth, which is the
            // shake. While musicOn or shakeSuppressed is set the timer does not run down.
            panSign = -panSign;

            introTimer -= dt;
            if (introTimer <= 0) {
                // The origin is put back once the timer runs out, so later frames are not drawn
                // displaced.
                panView(0, 0);
            }
        }
        int step = l;

        if (cursorX == 5) {
            byte com;
            int fs = step;
            if (currentState == 47 && ((com = choices[3]) == 0 || com == 2 || com == 1) && !backgroundCar.active) {
                crashTimer += fs;

                if (crashTimer >= 20000) {
                    crashTimer = 0;
                }
            }
            if (playerCar.lap >= 2 && !bossSprite.active) {
            }
        } else if (cursorX == 0 || cursorX == 1) {
            if (maxHealthSeen > cameraAngle) {
                maxHealthSeen = cameraAngle;
            }
            if (cameraAngle >= 172 && cameraAngle < 210) {
                if (maxHealthSeen < 172) {
                }
            } else if ((cameraAngle < 210 || cameraAngle >= 250) && cameraAngle == 250) {
                if (backgroundCar.active) {
                    crashTimer = 0;
                } else if (crashTimer >= 40000) {
                    Car.triggerBonus();
                    crashTimer = 0;
                } else {
                    crashTimer += (step);
                }
            }
            maxHealthSeen = cameraAngle;
        }
        if (cursorX == 5) {
            // The rival is placed only once per run. It starts at a quarter of the player's
            // distance on segment 100.
            if (!initialized) {
                bossSprite.active = true;
                bossSprite.state = 2;
                bossSprite.speed = playerCar.speed;
                bossSprite.distance = playerCar.distance >> 2;
                bossSprite.lap = 1;
                bossSprite.segment = 100;
                bossSprite.segmentOffset = 0;
                opponentReset = false;
                initialized = true;
            }
            if (Math.abs(playerCar.distanceTo(bossSprite)) < 3000) {
                // The first time the rival comes within 3000 it is put 20000 behind the player at
                // the player's speed. This happens only once until initialized is reset.
                if (!opponentReset) {
                    bossSprite.speed = playerCar.speed;
                    bossSprite.distance = playerCar.distance - 20000;
                    opponentReset = true;
                }
                if (!bossSprite.active) {
                    bossSprite.respawn();
                    bossSprite.active = true;
                }
            }

            if (bossSprite.lead() > 0 && playerCar.segment % 20 == 0) {
                // This fires on every call while the player is in a segment divisible by 20, not
                // once per segment.
                triggerEvent(15);
            }
            int dist = (playerCar.distanceTo(bossSprite) >> 10) * 10;
            if (altLanguage) {
                dist = dist * 914 / 1000;
            }

            if (dist > 100) {
                // Far from the player, the rival runs at least 230000, or at the player's speed if
                // that is higher.
                bossSprite.speed = (playerCar.speed < 230000) ? 230000 : playerCar.speed;
            }
        }
    }

}
