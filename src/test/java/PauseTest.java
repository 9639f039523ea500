/*
 * Drives a career race (47) into the pause menu (42) and checks every exit. Resume and Back return
 * with pauseStart cleared, and an interruption pauses. Options (43) toggles sound. The restart
 * confirm (44) defaults to No, and Yes restarts with a fresh countdown (50) and an empty meter.
 * Quit returns to the main menu. Each step depends on the state the previous one left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest extends GameDriver {

    /**
     * Waits for loading (39), presses FIRE until the game leaves it, then waits for racing.
     */
    private static void startRace() throws Exception {
        waitState(39, 8000);
        while (state() == 39)
            key(FIRE);
        waitState(47, 10000);
    }

    @Test
    public void pauseResumeOptionsRestartAndQuit() throws Exception {
        toMainMenu(false);
        toRegionSelect();
        key(FIRE);
        waitState(28, 5000);
        key(FIRE); // region 0, event 0
        startRace();
        key(SELECT);
        assertEquals("left soft key pauses", 42, state());
        // pauseStart is non-zero while paused and 0 while the race timer runs.
        assertTrue("timer stopped", getInt("pauseStart") != 0);
        key(FIRE); // Resume
        assertEquals(47, state());
        assertEquals("timer runs again", 0, getInt("pauseStart"));
        // hideNotify followed by showNotify acts as an interruption; the game comes back in the
        // pause menu.
        canvas.hideNotify();
        canvas.showNotify();
        Thread.sleep(300);
        assertEquals("an interruption pauses", 42, state());
        key(BACK);
        assertEquals("Back resumes", 47, state());
        key(SELECT);
        keys(DOWN, 2);
        key(FIRE);
        assertEquals("options", 43, state());
        key(FIRE);
        assertEquals("sound toggled", 1, getInt("soundOption"));
        key(BACK);
        key(DOWN);
        key(FIRE);
        assertEquals("restart asks", 44, state());
        key(FIRE);
        assertEquals("No (preselected) returns to the pause menu", 42, state());
        key(DOWN);
        key(FIRE);
        key(BACK);
        assertEquals("Back is No", 42, state());
        key(DOWN);
        key(FIRE);
        key(DOWN);
        set("meterValue", Integer.valueOf(200)); // the meter as this race leaves it
        key(FIRE); // Yes: restart
        waitState(39, 8000);
        while (state() == 39)
            key(FIRE);
        assertEquals("the new race counts down again", 50, state());
        assertEquals("its meter starts empty", 0, getInt("meterValue"));
        waitState(47, 10000);
        key(SELECT);
        keys(DOWN, 3);
        key(FIRE);
        key(DOWN);
        key(FIRE); // Yes: quit
        waitState(16, 5000);
    }
}
