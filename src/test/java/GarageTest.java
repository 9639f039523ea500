/*
 * Entering Career sets the owner name and saves it. Byte 2 of the newest record is 1, and bytes 3
 * to 9 hold the name's first seven characters in ISO-8859-1. The loop opens each garage item in
 * turn (29, 30, then 27), returns with Back and moves down to the next item.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GarageTest extends GameDriver {

    @Test
    public void careerSetsNameThenGarageLeadsToCarsUpgradesRegionsAndBack() throws Exception {
        toMainMenu(false);
        key(DOWN);
        key(FIRE);
        waitState(24, 5000);
        assertEquals("Jordan Avery Blake", get("ownerName"));
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        byte[] saved = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("name saved", 1, saved[2]);
        assertEquals("Jordan ", new String(saved, 3, 7, "ISO-8859-1"));
        int[] states = {29, 30, 27};
        for (int i = 0; i < 3; i++) {
            key(FIRE);
            waitState(states[i], 3000);
            key(BACK);
            waitState(24, 3000);
            key(DOWN);
        }
        key(BACK);
        waitState(16, 3000);
        assertEquals("cursor on Career", 1, ((int[]) get("menuSelection"))[0]);
    }
}
