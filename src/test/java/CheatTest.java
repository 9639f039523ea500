/*
 * Checks the four-key cheat sequence typed at the main menu. A sequence broken by another key
 * leaves cheats off, and each full sequence flips cheatsEnabled. With cheats on, '#' raises money,
 * score, rank, career level and unlocked cars. The test then enters a street race from region
 * select and checks that '7' toggles the debug overlay and '9' finishes and wins the race. Because
 * money is asserted to be 0 at the start, the test relies on the game's progress being untouched
 * when it begins.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest extends GameDriver {

    /**
     * Types the four digits that toggle cheat mode, each as a full press and release through
     * key().
     */
    static void sequence() throws Exception {
        key('1');
        key('3');
        key('7');
        key('9');
    }

    static boolean cheats() throws Exception {
        return (Boolean) get("cheatsEnabled");
    }

    @Test
    public void sequenceTogglesCheatsThatMaxProgressAndWinRaces() throws Exception {
        toMainMenu(false);
        // any other key resets the sequence; '#' without cheat mode does nothing
        key('1');
        key('3');
        key('0');
        key('7');
        key('9');
        key('#');
        assertFalse(cheats());
        assertEquals(0, getInt("money"));
        sequence();
        assertTrue(cheats());
        sequence();
        assertFalse(cheats());
        sequence();
        key('#');
        assertEquals(4999999, getInt("money"));
        assertEquals(4999999, getInt("totalScore"));
        assertEquals(20, getInt("rank"));
        assertEquals(21, getInt("careerLevel"));
        assertEquals(15, getInt("unlockedCars"));
        // Only bit 0 of boughtCars may stay set, so the cheat unlocks cars without marking them
        // bought.
        assertEquals(0, getInt("boughtCars") & ~1);
        // in a street race (standing last) '7' toggles the debug line and '9' wins at once
        toRegionSelect();
        key(FIRE);
        waitState(28, 2000);
        key(FIRE);
        waitState(39, 3000);
        assertEquals(0, getInt("raceMode"));
        while (getInt("subState") < 26) Thread.sleep(50);
        key(FIRE);
        waitState(47, 8000);
        key('7');
        assertTrue((Boolean) get("debugOverlay"));
        key('7');
        assertFalse((Boolean) get("debugOverlay"));
        key('9');
        assertTrue((Boolean) get("raceFinished"));
        waitState(36, 12000);
        assertTrue((Boolean) get("raceWon"));
    }
}
