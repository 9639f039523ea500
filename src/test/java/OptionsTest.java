/*
 * Starting with sound on, toggles sound off in Options (19), switches to metric units and checks
 * the saved record. It then tries the reset confirm (17) three ways: Back and No keep the money,
 * while Yes zeroes it and saves. Last it opens help (20) and backs out to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends GameDriver {

    @Test
    public void soundUnitsResetHelpAndBack() throws Exception {
        toMainMenu(true);
        keys(DOWN, 3);
        key(FIRE);
        waitState(19, 3000);
        key(FIRE);
        // toMainMenu(true) turned sound on, so the first item toggles it to 0.
        assertEquals("sound off", 0, getInt("soundOption"));
        set("money", Integer.valueOf(5000));
        key(DOWN);
        key(FIRE);
        assertEquals("km/h", Boolean.TRUE, get("metricUnits"));
        assertEquals("saved", 1, record()[10]);
        // 5000 is 0x1388, so byte 44 holding 0x13 shows the units toggle also saved the money set
        // above.
        assertEquals(0x13, record()[44]);
        key(DOWN);
        key(FIRE);
        waitState(17, 3000);
        key(BACK);
        waitState(19, 3000);
        assertEquals("Back keeps progress", 5000, getInt("money"));
        key(FIRE);
        waitState(17, 3000);
        key(FIRE);
        waitState(19, 3000);
        assertEquals("No keeps progress", 5000, getInt("money"));
        key(FIRE);
        waitState(17, 3000);
        key(DOWN);
        key(FIRE);
        waitState(19, 3000);
        assertEquals("Yes resets", 0, getInt("money"));
        assertEquals("and saves", 0, record()[44]);
        key(DOWN);
        key(FIRE);
        waitState(20, 3000);
        key(BACK);
        waitState(19, 3000);
        key(BACK);
        waitState(16, 3000);
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        byte[] r = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return r;
    }
}
