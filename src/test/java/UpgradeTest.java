/*
 * Goes from the main menu into the upgrade screens for car 0. It checks that Back undoes a paint
 * preview and Select fits the colour at no cost, and that the engine list grows with careerLevel.
 * It then checks that buying stage 1 checks the money, takes the price and saves the fitted level,
 * the owned value and the money to the last "ASP4" record. fitted reads row 0 of carSetup and
 * preview reads previewSetup.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class UpgradeTest extends GameDriver {

    static byte fitted(int category) throws Exception {
        return ((byte[][]) get("carSetup"))[0][category];
    }

    static byte preview(int category) throws Exception {
        return ((byte[]) get("previewSetup"))[category];
    }

    @Test
    public void paintPreviewRevertsThenLevelsOpenByCareerLevelAndAreBought() throws Exception {
        toMainMenu(false);
        key(DOWN);
        key(FIRE);
        waitState(24, 5000);
        key(DOWN);
        key(FIRE);
        waitState(30, 3000);
        // paint: Back reverts the preview, Select fits a colour for free
        key(FIRE);
        waitState(31, 3000);
        key(DOWN);
        assertEquals(1, preview(0));
        key(BACK);
        waitState(30, 3000);
        assertEquals(0, preview(0));
        key(FIRE);
        waitState(31, 3000);
        key(DOWN);
        key(FIRE);
        waitState(30, 3000);
        assertEquals(1, fitted(0));
        assertEquals(0, getInt("money"));
        // engine at career level 0: only the stock level is listed
        key(RIGHT);
        key(FIRE);
        waitState(31, 3000);
        assertEquals(1, getInt("listCount"));
        key(BACK);
        waitState(30, 3000);
        // career level 1 opens stage 1, which costs 3000
        set("careerLevel", Integer.valueOf(1));
        set("money", Integer.valueOf(1000));
        key(FIRE);
        waitState(31, 3000);
        assertEquals(2, getInt("listCount"));
        key(DOWN);
        key(FIRE);
        // 1000 is less than the 3000 price, so the test expects subState 6, and FIRE then returns
        // it to 0.
        assertEquals("not enough money", 6, getInt("subState"));
        key(FIRE);
        assertEquals(0, getInt("subState"));
        set("money", Integer.valueOf(5000));
        key(FIRE);
        assertEquals(66, getInt("subState"));
        key(FIRE);
        waitState(30, 3000);
        assertEquals(2000, getInt("money"));
        assertEquals(1, fitted(1));
        assertEquals(3, ((byte[][]) get("ownedUpgrades"))[0][1]);
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        byte[] saved = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("fitted level saved", 1, saved[54]);
        assertEquals("owned level saved", 3, saved[86]);
        // Money is read as two big-endian bytes: 5000 less the 3000 price leaves 2000, which is
        // 0x07D0, so byte 44 holds 7 and byte 45 holds 0xD0.
        assertEquals("money saved", 2000, (saved[44] & 255) << 8 | saved[45] & 255);
    }
}
