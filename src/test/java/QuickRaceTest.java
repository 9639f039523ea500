/*
 * Sets career level 5 and rank 4, then starts a quick race from the main menu's first item. It
 * checks the chosen region, that the event is open, and the race mode tied to that event. Once
 * racing, it reads the money the loader saved, raises the live value, and quits through the pause
 * menu. Finally it confirms the saved money is unchanged.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuickRaceTest extends GameDriver {

    static int savedMoney() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        byte[] d = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // Money is four big-endian bytes at offsets 42 to 45; for example, bytes 0, 0, 0x13, 0x88
        // give 5000.
        return (d[42] & 255) << 24 | (d[43] & 255) << 16 | (d[44] & 255) << 8 | d[45] & 255;
    }

    @Test
    public void randomOpenEventIsRacedAndQuittingSavesNothing() throws Exception {
        toMainMenu(false);
        // a score ahead of the rank (bet wins add score, not rank points): career level 5, rank 4
        set("careerLevel", Integer.valueOf(5));
        set("rank", Byte.valueOf((byte) 4));
        key(FIRE);
        waitState(39, 3000);
        assertTrue((Boolean) get("quickRace"));
        byte[] sel = (byte[]) get("selectionInfo");
        assertEquals("last region the rank opens", 1, sel[1]);
        assertTrue("an open event", sel[2] >= 0 && sel[2] < 3);
        // Event 0 runs in mode 3, event 1 in mode 4 and event 2 in mode 0.
        assertEquals(sel[2] == 0 ? 3 : sel[2] == 1 ? 4 : 0, getInt("raceMode"));
        while (getInt("subState") < 26) Thread.sleep(50);
        key(FIRE);
        waitState(50, 2000);
        waitState(47, 6000);
        // the race loader saved; money gained now is not saved when the menus reload
        int money = savedMoney();
        set("money", Integer.valueOf(money + 1234));
        key(SELECT);
        waitState(42, 2000);
        keys(DOWN, 3);
        key(FIRE);
        waitState(44, 2000);
        key(DOWN);
        key(FIRE);
        waitState(16, 8000);
        assertEquals(money, savedMoney());
    }
}
