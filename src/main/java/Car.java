import javax.microedition.lcdui.Graphics;

// A race car: the player (type 0), the bonus car (1), the rival (3) and traffic (4). Positions
// are road units: a segment is 1024 long (10 m) and lateral 0 is the road centre. distance counts
// units from the start line: 0 is the end of the last segment, so 1 is segment 0 of lap 1.
// Speeds are m/s in 20.12 fixed point; dt is in ticks of 1/4 ms.
final class Car {
    // 128 means 1.0.
    static int scale = 128;
    // One row per rival: {strength left, strength at the start, place among the rivals}.
    static int[][] gridSlots;
    static int dirX;
    static int dirY;
    // Steering rate of the player and of the other cars, in lateral units a second.
    static int playerSteerRate;
    static int otherSteerRate;
    static int hitCount;
    static int passCount;
    // Ticks left for the bonus car; hitting it pays bonusProgress * 1024 / 20000 nitro.
    static int bonusProgress;
    static Sprite hudSprite;
    static Sprite wheelSprite;
    static Sprite sideSprite;
    static Sprite frontSprite;
    // Flame points of the player's car views, 6 a view (from its record).
    static int entryCount;
    static byte[] pointsX;
    static byte[] pointsY;
    static byte[] pointKinds;
    static byte[] pointFlags;
    static int[] modelFrames;
    static int[] modelOffsets;
    static int[] modelWidths;
    static int[] modelHeights;
    static int[] pathX;
    static int[] pathY;
    static int[] pathZ;
    static int[] pathScale;
    // Ticks driven above 200 km/h since the last speed bonus; the last event the player earned.
    static int eventTimer;
    static int eventIndex;
    // Byte [5] of the event's record.
    static int trackVariant;
    // The rivals the rival car does not stand for: distance and cruising speed.
    private static int[] progress = new int[8];
    private static int[] pace = new int[8];
    // Depth of the player on screen, so other cars scale against it; race clock.
    private static int nearDepth = 1040;
    private static int clock;

    int type;
    int variant;
    int state;
    boolean active;
    boolean finished;
    boolean crashed;
    boolean offRoad;
    boolean uniformTable;
    int lap;
    int segment;
    int segmentOffset;
    int lateral;
    int posC;
    int prevPosA;
    int prevPosB;
    int prevPosC;
    int height;
    int lateralSpeed;
    int distance;
    int speed;
    int lane = -1;
    int slot;
    int gear;
    int boostTime;
    int stunTime;
    int[] speeds = new int[4];
    int[] gearSpeeds;
    short[] stats = new short[9];
    int initialStat;
    int mass;
    int scaledValue;
    int category;
    private int steer;
    private boolean throttle;
    private boolean braking;
    private int limit;
    private int step;
    private int gap;
    private int screenX;
    private int screenY;
    private int viewDepth;

    Car(int type) {
        this.type = type;
        // Cars without a record: bonus car 120 km/h, traffic 80 km/h.
        int top = type == 1 ? 136533 : 91022;
        for (int i = 0; i < 4; i++)
            speeds[i] = top;
        gearSpeeds = new int[] {0, top};
        stats[0] = 800;
        stats[1] = 2000;
        stats[2] = 1000;
        stats[5] = 100;
        initialStat = 1000;
        mass = 1000 << 12;
    }

    void init(int lap, int segment, int offset, int lateral) {
        speed = 0;
        gear = 0;
        state = 0;
        finished = false;
        crashed = false;
        offRoad = false;
        place(lap, segment, offset, lateral);
    }

    void place(int lap, int segment, int offset, int lateral) {
        int n = GameCanvas.trackLength << 10;
        distance = lap * n + (segment << 10) + offset - (n - 1);
        this.lateral = lateral;
        lateralSpeed = 0;
        locate();
        this.lap = lap;
        prevPosA = this.segment;
        prevPosB = segmentOffset;
    }

    void place(Car c) {
        distance = c.distance;
        lateral = c.lateral;
        locate();
    }

    // Moves this car d units ahead of c, or behind it if it is behind.
    void placeNear(Car c, int d) {
        distance = c.distance + (distance >= c.distance ? d : -d);
        locate();
    }

    void respawn() {
        locate();
        crashed = false;
        stunTime = 0;
        if (type == 3 && GameCanvas.raceMode == 5)
            state = 2;
        lateral = laneX();
    }

    void release() {
        active = false;
        speeds = null;
        gearSpeeds = null;
        stats = null;
    }

    // Lap, segment and offset from distance. The player's lap never goes back, so a push behind
    // the line does not count it twice.
    private void locate() {
        int n = GameCanvas.trackLength << 10;
        int a = distance + n - 1;
        int l = a >= 0 ? a / n : (a + 1) / n - 1;
        a -= l * n;
        segment = a >> 10;
        segmentOffset = a & 1023;
        if (type != 0 || l > lap)
            lap = l;
    }

    private int laneX() {
        return GameCanvas.firstLaneOffset + (lane < 0 ? 0 : lane) * GameCanvas.laneWidth;
    }

    int distanceTo(Car o) {
        return distance - o.distance;
    }

    // The rival's lead over the player.
    int lead() {
        return distanceTo(GameCanvas.playerCar);
    }

    // The countdown: holding the throttle revs the engine (1024 = top speed). A start at 1280 to
    // 1536 earns the start bonus.
    void accelerate(int dt) {
        if ((GameCanvas.throttleAtStart += dt >> 2) > 2048)
            GameCanvas.throttleAtStart = 2048;
    }

    static void updateAll(int dt) {
        if ((GameCanvas.throttleAtStart -= dt >> 3) < 0)
            GameCanvas.throttleAtStart = 0;
    }

    static void reset() {
        bonusProgress = 0;
        eventTimer = 0;
        eventIndex = -1;
        clock = 0;
    }

    // Race start: the player at the line, the rivals on the grid ahead, traffic on the road.
    static void initState() {
        Car p = GameCanvas.playerCar;
        p.state = 0;
        p.finished = false;
        p.crashed = false;
        p.offRoad = false;
        p.boostTime = 0;
        p.stunTime = 0;
        p.lateralSpeed = 0;
        p.stats[2] = (short) p.initialStat;
        int n = GameCanvas.rivalCount;
        for (int i = 0; i < n; i++) {
            progress[i] = (n - i) * 1536;
            pace[i] = GameCanvas.stageTime * (100 - 3 * i) / 100;
        }
        Car b = GameCanvas.rivalCar;
        b.state = 0;
        b.finished = false;
        b.crashed = false;
        b.speed = 0;
        b.boostTime = 0;
        b.slot = 0;
        b.lane = -1;
        b.distance = 0;
        int mode = GameCanvas.raceMode;
        if (mode == 5) {
            b.lane = 0;
        } else if (n > 0 && mode != 2 && mode != 3) {
            b.slot = n - 1;
            b.lane = b.slot % GameCanvas.laneCount;
            b.distance = progress[b.slot];
            b.active = true;
        }
        b.respawn();
        for (int i = 0; i < GameCanvas.cars.length; i++) {
            Car c = GameCanvas.cars[i];
            c.active = true;
            c.spawn(4 + 5 * i);
        }
    }

    // Traffic: a new car in a random lane, segs segments ahead of the player.
    private void spawn(int segs) {
        crashed = false;
        stunTime = 0;
        variant = SoundManager.randomInt(0, 4);
        lane = SoundManager.randomInt(0, GameCanvas.laneCount);
        distance = GameCanvas.playerCar.distance + (segs << 10);
        lateral = laneX();
        lateralSpeed = 0;
        speed = speeds[1];
        gap = 1;
        locate();
    }

    // The wreck: everything stops and traffic is moved away from the player.
    static void resetAll() {
        Car p = GameCanvas.playerCar;
        p.speed = 0;
        p.lateralSpeed = 0;
        p.boostTime = 0;
        p.stunTime = 0;
        p.state = 0;
        for (int i = 0; i < GameCanvas.cars.length; i++)
            GameCanvas.cars[i].spawn(8 + 3 * i);
    }

    // Back on the road after a wreck: repaired, with traffic ahead.
    static void restartAll() {
        Car p = GameCanvas.playerCar;
        p.stats[2] = (short) p.initialStat;
        p.gear = 1;
        for (int i = 0; i < GameCanvas.cars.length; i++)
            GameCanvas.cars[i].spawn(6 + 4 * i);
    }

    // The bonus car appears ahead of the player for 20000 ticks.
    static void triggerBonus() {
        Car c = GameCanvas.bonusCar;
        c.active = true;
        c.crashed = false;
        c.stunTime = 0;
        c.variant = SoundManager.randomInt(0, 4);
        c.lane = SoundManager.randomInt(0, GameCanvas.laneCount);
        c.distance = GameCanvas.playerCar.distance;
        c.placeNear(GameCanvas.playerCar, 6 << 10);
        c.lateral = c.laneX();
        c.speed = c.speeds[1];
        c.gap = 1;
        bonusProgress = 20000;
    }

    void updatePlayer(int dt) {
        byte[] k = GameCanvas.keyStates;
        if (finished || state == 1) {
            throttle = false;
            braking = true;
            steer = 0;
        } else {
            throttle = k[3] > 0 || k[6] > 0;
            braking = k[9] > 0;
            steer = ((k[7] > 0 ? 1 : 0) - (k[5] > 0 ? 1 : 0)) * dirX;
            // Nitro: key '0' held burns the meter, a full 4096 in 16384 ticks.
            if (k[1] > 0 && GameCanvas.nitroLevel > 0) {
                if ((GameCanvas.nitroLevel -= dt >> 2) < 0)
                    GameCanvas.nitroLevel = 0;
                boostTime = 400;
            }
        }
        if (stunTime > 0) {
            stunTime -= dt;
            steer = 0;
        }
        if (boostTime > 0)
            boostTime -= dt;
        limit = boostTime > 0 ? speeds[2] : speeds[1];
        if (!finished) {
            if (speed > 227555) {
                if ((eventTimer += dt) >= 8000) {
                    eventTimer = 0;
                    eventIndex = 3;
                    GameCanvas.triggerEvent(3);
                }
            } else {
                eventTimer = 0;
            }
            // Mode 2 scores the milliseconds driven above 150 km/h.
            if (GameCanvas.raceMode == 2 && speed > 170666)
                GameCanvas.resultValues[20] += dt >> 2;
        }
    }

    void updateRival(int dt) {
        if (!active)
            return;
        Car p = GameCanvas.playerCar;
        if (GameCanvas.raceMode == 5) {
            limit = GameCanvas.stageTime;
            if (finished && speed <= p.speed)
                speed = p.speed + 4096;
        } else {
            clock += dt;
            standings(p, dt);
            limit = gridSlots[slot][0] > 0 ? pace[slot] : 0;
        }
        if (boostTime > 0) {
            boostTime -= dt;
            limit += limit >> 3;
        }
        drive(dt);
    }

    // The rivals this car does not stand for drive on at their pace; the car then stands for the
    // rival next to the player (the nearest ahead, else the nearest behind), so the player's
    // place is that rival's place, plus one if it is ahead.
    private void standings(Car p, int dt) {
        int n = gridSlots.length - 1;
        if (!p.finished) {
            for (int i = 0; i < n; i++) {
                if (i != slot && gridSlots[i][0] > 0)
                    progress[i] += (Math.min(pace[i], clock * 7) >> 4) * dt / 10000;
            }
        }
        progress[slot] = distance;
        int ahead = -1;
        int behind = -1;
        for (int i = 0; i < n; i++) {
            int place = 0;
            for (int j = 0; j < n; j++) {
                if (progress[j] > progress[i] || progress[j] == progress[i] && j < i)
                    place++;
            }
            gridSlots[i][2] = place;
            if (progress[i] > p.distance) {
                if (ahead < 0 || progress[i] < progress[ahead])
                    ahead = i;
            } else if (behind < 0 || progress[i] > progress[behind]) {
                behind = i;
            }
        }
        if (slot == ahead || slot == behind && distance > p.distance - 1536)
            return;
        slot = ahead >= 0 ? ahead : behind;
        distance = progress[slot];
        speed = Math.min(pace[slot], clock * 7);
        crashed = gridSlots[slot][0] <= 0;
        if (crashed)
            speed = 0;
        stunTime = 0;
        lane = slot % GameCanvas.laneCount;
        lateral = laneX();
        lateralSpeed = 0;
        gap = distanceTo(p);
        locate();
    }

    void updateBackground(int dt) {
        if (!active)
            return;
        bonusProgress -= dt;
        if (crashed ? stunTime <= 0 : bonusProgress <= 0 || distanceTo(GameCanvas.playerCar) < -4096) {
            bonusProgress = 0;
            active = false;
            return;
        }
        limit = speeds[1];
        drive(dt);
    }

    void updateTraffic(int dt) {
        if (!active)
            return;
        limit = speeds[1];
        drive(dt);
        if (crashed && stunTime <= 0 || distanceTo(GameCanvas.playerCar) < -2048)
            spawn(8 + SoundManager.randomInt(0, 4));
        updateMotion(dt);
        advance();
    }

    // Other cars keep their lane at their pace; a crashed one skids to a stop.
    private void drive(int dt) {
        int d = laneX() - lateral;
        steer = d > 32 ? 1 : d < -32 ? -1 : 0;
        throttle = speed < limit;
        braking = false;
        if (crashed) {
            stunTime -= dt;
            throttle = false;
            braking = true;
            steer = 0;
        }
    }

    void updateMotion(int dt) {
        int top = limit;
        int before = speed;
        int g = 1;
        while (g < gearSpeeds.length - 1 && speed >= gearSpeeds[g])
            g++;
        if (braking) {
            speed -= stats[1] * dt >> 6;
        } else if (throttle && speed < top) {
            // Acceleration falls in higher gears and with weight (1000 kg gives stats[0] / 128
            // a tick in first gear).
            int a = stats[0] * 2000 / ((g + 1) * (mass >> 12));
            if (boostTime > 0)
                a <<= 1;
            speed = Math.min(speed + (a * dt >> 7), top);
        } else if (speed > top) {
            speed += (top - speed) * Math.min(dt, 4096) >> 12;
        } else {
            speed -= (speed >> 6) * dt >> 8;
        }
        int half = GameCanvas.roadHalfWidth;
        offRoad = lateral > half || lateral < -half;
        if (offRoad)
            speed -= (speed >> 6) * dt >> 7;
        if (speed < 0)
            speed = 0;
        // gear picks the camera (0 is the start line); a change blends it over 6000 ticks.
        g = Math.min(g, 3);
        if (type == 0 && gear != 0 && g != gear)
            GameCanvas.cameraBlend = 6000;
        if (gear != 0 || type != 0)
            gear = g;
        if (type == 0 && speed != before)
            GameCanvas.soundEvents |= 0x10000;
        // Steering is full from 100 km/h.
        int rate = type == 0 ? playerSteerRate >> 1 : otherSteerRate >> 2;
        int target = steer * rate * Math.min(speed, 113777) / 113777;
        lateralSpeed += (target - lateralSpeed) * Math.min(dt << 2, 4096) >> 12;
        lateral += lateralSpeed * dt / 4000;
        // The barrier stands one lane outside the road.
        int wall = half + GameCanvas.laneWidth;
        if (lateral > wall || lateral < -wall) {
            lateral = lateral > 0 ? wall : -wall;
            if (lateralSpeed != 0 && (lateral > 0) == (lateralSpeed > 0) && speed > 0) {
                if (type == 0) {
                    hit(speed >> 2);
                    GameCanvas.startPan(1600, 2, 1, 1);
                }
                speed -= speed >> 2;
            }
            lateralSpeed = 0;
        }
        step = (speed >> 4) * dt / 10000;
    }

    void advance() {
        prevPosA = segment;
        prevPosB = segmentOffset;
        prevPosC = posC;
        int l = lap;
        distance += step;
        step = 0;
        locate();
        if (type == 0) {
            // Mode 4 is over when the lead rival is out.
            if (lap > GameCanvas.lapCount || GameCanvas.raceMode == 4 && gridSlots[0][0] <= 0)
                finished = true;
            if (lap != l)
                GameCanvas.soundEvents |= 8;
        } else if (type == 3 && GameCanvas.raceMode == 5 && lap > GameCanvas.lapCount) {
            finished = true;
            state = 3;
        }
    }

    // Damage to the player: it is wrecked when its strength (stats[2]) runs out.
    private void hit(int closing) {
        hitCount++;
        if ((stats[2] -= closing >> 10) <= 0 && state != 1) {
            crashed = true;
            GameCanvas.begin();
        }
    }

    // Contact with the player, who overtakes (action 1), rams (2) or sideswipes (3) this car. A
    // ram at 40 km/h or more takes the bonus car and traffic out; a rival loses strength by the
    // closing speed and is out when none is left (action 0).
    void collide() {
        Car p = GameCanvas.playerCar;
        int dz = distanceTo(p);
        int dx = lateral - p.lateral;
        int last = gap;
        gap = dz;
        if (p.state == 1 || crashed)
            return;
        if (last > 0 && dz <= 0) {
            passCount++;
            if (Math.abs(dx) < 400) {
                eventIndex = 0;
                GameCanvas.triggerEvent(0);
            }
            if (type == 3)
                boostTime = 8000;
            GameCanvas.handleAction(this, 1);
        }
        if (dz >= 400 || dz <= -400 || dx >= 200 || dx <= -200)
            return;
        boolean side = dx >= 100 || dx <= -100;
        int closing = dz > 0 ? p.speed - speed : speed - p.speed;
        if (closing < 0)
            closing = 0;
        if (side) {
            int push = dx > 0 ? 1500 : -1500;
            lateralSpeed = push;
            p.lateralSpeed = -push;
            p.stunTime = 400;
        } else if (dz > 0) {
            p.distance = distance - 400;
            p.locate();
            p.speed -= closing >> 1;
            speed += closing * (p.stats[5] + 1) / (p.stats[5] + stats[5] + 2);
        } else {
            distance = p.distance - 400;
            locate();
            p.speed += closing >> 1;
            speed -= closing >> 1;
        }
        gap = distanceTo(p);
        GameCanvas.startPan(1600, 2, 1, 1);
        p.hit(side ? 20 << 10 : closing);
        if (p.crashed)
            return;
        if (type == 3 && GameCanvas.raceMode != 5) {
            if ((gridSlots[slot][0] -= (10 + (closing >> 12)) * scale >> 7) <= 0) {
                crashed = true;
                state = 3;
                GameCanvas.handleAction(this, 0);
                GameCanvas.resetTimer();
                return;
            }
        } else if (type != 3 && !side && closing >= 45511) {
            crashed = true;
            stunTime = 4000;
            if (type == 1) {
                GameCanvas.nitroLevel = Math.min(GameCanvas.nitroLevel + bonusProgress * 64 / 1250, GameCanvas.nitroCapacity);
                bonusProgress = 0;
            }
            GameCanvas.handleAction(this, 0);
            return;
        }
        GameCanvas.handleAction(this, side ? 3 : 2);
    }

    // Screen position on the road piece segs segments ahead of the camera, as renderRoad
    // projects the road; false when it is behind the near plane or off screen.
    boolean project(int segs) {
        int o = segmentOffset;
        int x = GameCanvas.segmentX[segs] + (GameCanvas.segmentDx[segs] * o >> 12) + lateral;
        int y = GameCanvas.segmentY[segs] + (GameCanvas.segmentDy[segs] * o >> 12);
        int z = GameCanvas.segmentZ[segs] + (GameCanvas.segmentDz[segs] * o >> 12) + height;
        if (y < 500)
            return false;
        int f = (GameCanvas.cameraScale << 12) / y;
        screenX = 64 + (x * f >> 12);
        screenY = GameCanvas.viewCenterY - (z * f >> 12);
        viewDepth = y;
        if (type == 0)
            nearDepth = y;
        return screenX > -64 && screenX < 192;
    }

    // Draws the car where project put it: the player from its own sheet (frame 1 while
    // steering, flames at its flagged points on nitro), the others from the scaled car layers
    // (layer 1 and mirrored while turning; a crashed car spins).
    void update() {
        Graphics g = GameCanvas.graphics;
        if (type == 0) {
            int f = !uniformTable && steer != 0 ? 1 : 0;
            wheelSprite.paintFrame(g, f, screenX, screenY, 0);
            if (boostTime > 0) {
                int k = (f < entryCount ? f : 0) * 6;
                for (int i = k; i < k + 6 && i < pointFlags.length; i++) {
                    if (pointFlags[i] != 0)
                        frontSprite.paintFrame(g, 0, screenX + pointsX[i], screenY + pointsY[i], 0);
                }
            }
            return;
        }
        int s = Math.min(4096, (nearDepth << 12) / viewDepth);
        if (crashed)
            GameCanvas.drawFrame(1, s, screenX, screenY, stunTime >> 9 & 1);
        else
            GameCanvas.drawFrame(steer != 0 ? 1 : 0, s, screenX, screenY, steer < 0 ? 1 : 0);
    }

    // Draws the step of animation anim that time t falls on within period.
    static void drawTimed(Sprite s, int anim, int x, int y, int t, int period) {
        s.paintAnim(GameCanvas.graphics, anim, t * s.getAnimLength(anim) / period, x, y, 0);
    }
}
