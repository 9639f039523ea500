/*
 * Three ordered tests share one race. The first drives from the menus into a career event and
 * checks throttle, steering, nitro and the camera over a hill. The second leaves the road and
 * wrecks. The third moves the car to the line lap after lap until it finishes. NAME_ASCENDING
 * keeps the race1, race2, race3 order, which the later tests need because they continue the race
 * the earlier ones left running.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends GameDriver {

    /**
     * Reads GameCanvas.playerCar on every call, so a newly loaded race's car is the one returned.
     */
    static Car car() {
        return GameCanvas.playerCar;
    }

    /**
     * Places the car on the track's last segment, n - 1, within the given lap. It then waits up to
     * 3 s for the lap counter to change, that is, for the car to cross the line.
     */
    static void driveTo(int lap) throws Exception {
        int n = getInt("trackLength");
        car().place(lap, n - 1, 1000, 0);
        long end = System.currentTimeMillis() + 3000;
        while (car().lap == lap && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @Test
    public void race1StartsFromTheMenusAndDrivesWithTheKeys() throws Exception {
        toMainMenu(false);
        set("rank", Byte.valueOf((byte) 1));
        // career, region 0, its third event (mode 1, 7 rivals, 3 laps)
        toRegionSelect();
        key(FIRE);
        waitState(28, 2000);
        keys(DOWN, 2);
        key(FIRE);
        waitState(39, 3000);
        assertEquals(1, getInt("raceMode"));
        while (getInt("subState") < 26) Thread.sleep(50);
        key(FIRE);
        waitState(50, 2000);
        assertEquals(0, car().lap);
        waitState(47, 6000);
        assertEquals("laps by mode: 3 unless mode 5 or 3", 3, getInt("lapCount"));
        assertEquals(7, getInt("position"));
        int start = car().distance;
        hold(UP, 2000);
        // Two seconds of throttle must cover more than 500 distance units and cross the line from
        // lap 0 into lap 1.
        assertTrue("the car moves", car().distance > start + 500 && car().speed > 0);
        assertEquals("past the line: lap 1", 1, car().lap);
        int x = car().lateral;
        hold(RIGHT, 400);
        assertTrue("it steers", car().lateral > x);
        assertEquals("the HUD shows the place", getInt("position"), getInt("shownPosition"));
        int nitro = getInt("nitroLevel");
        // '0' fires nitro; holding it 300 ms must lower nitroLevel and start boostTime.
        hold('0', 300);
        assertTrue("nitro burns the meter", getInt("nitroLevel") < nitro && car().boostTime > 0);
        // over the hill (segments 110-134) the camera rises and falls with the road
        Field screenY = Car.class.getDeclaredField("screenY");
        screenY.setAccessible(true);
        car().place(1, 112, 0, 0);
        canvas.keyPressed(UP);
        // Samples screenY 40 times, every 25 ms, about a second of climbing, and requires rows 121
        // to 149 every time.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            int y = screenY.getInt(car());
            assertTrue("the car stays at the bottom of the view, not at row " + y, y > 120 && y < 150);
        }
        canvas.keyReleased(UP);
    }

    @Test
    public void race2LeavingTheRoadSlowsAndAWreckRespawns() throws Exception {
        // Builds speed for 1.5 s, then puts the car 100 units beyond the road's half-width.
        canvas.keyPressed(UP);
        Thread.sleep(1500);
        car().lateral = getInt("roadHalfWidth") + 100;
        int v = car().speed;
        Thread.sleep(1000);
        assertTrue(car().offRoad);
        assertTrue("off the road the car slows under throttle", car().speed < v);
        // into the barrier with no strength left: the wreck, then back on the road
        car().stats[2] = 1;
        hold(RIGHT, 600);
        canvas.keyReleased(UP);
        // The wreck appears as state 48, and the respawn returns to racing (47) with the car
        // centred at lateral 0.
        waitState(48, 2000);
        waitState(47, 6000);
        assertFalse(car().crashed);
        assertEquals(0, car().lateral);
    }

    @Test
    public void race3LapsCountAtTheLineAndModeOneNeedsACombo() throws Exception {
        canvas.keyPressed(UP);
        driveTo(1);
        assertEquals(2, car().lap);
        assertFalse(car().finished);
        // lapCount is 3 for this mode, so driveTo(3) completes the last lap.
        driveTo(getInt("lapCount"));
        canvas.keyReleased(UP);
        Thread.sleep(200);
        assertTrue("the race ends after the last lap", car().finished && (Boolean) get("raceFinished"));
        set("combo", Byte.valueOf((byte) 5));
        Thread.sleep(300);
        assertFalse((Boolean) get("raceWon"));
        set("combo", Byte.valueOf((byte) 6));
        Thread.sleep(300);
        assertTrue((Boolean) get("raceWon"));
        // the car stops, then the win goes to the results
        waitState(36, 15000);
    }
}
