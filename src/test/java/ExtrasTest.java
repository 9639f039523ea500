/*
 * Checks the Extras badge: showExtrasIcon and byte 12 of the newest "ASP4" record stay at 1 until
 * the Extras screen (6) is opened, and both clear on that visit. A key the screen ignores keeps it
 * open. Back goes through state 12 to a main menu whose cursor is reset. Select also opens the
 * screen, and FIRE leaves it.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExtrasTest extends GameDriver {

    /**
     * Takes the record with ID getNextRecordID() - 1, the most recently added one, as the current
     * save.
     */
    static byte savedBadge() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        byte[] d = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return d[12];
    }

    @Test
    public void badgeUntilVisitedThenScreenAndBackToReloadedMenus() throws Exception {
        toMainMenu(false);
        assertTrue((Boolean) get("showExtrasIcon"));
        assertEquals(1, savedBadge());
        keys(DOWN, 2);
        key(FIRE);
        waitState(6, 3000);
        assertFalse((Boolean) get("showExtrasIcon"));
        assertEquals("visit saved", 0, savedBadge());
        // a key the screen does not take ('0') keeps it; Back returns through the loader
        key('0');
        assertEquals(6, state());
        key(BACK);
        waitState(12, 2000);
        waitState(16, 5000);
        assertEquals("menu reset", 0, ((int[]) get("menuSelection"))[0]);
        assertFalse((Boolean) get("showExtrasIcon"));
        // Select returns as well
        keys(DOWN, 2);
        key(SELECT);
        waitState(6, 3000);
        key(FIRE);
        waitState(16, 8000);
    }
}
