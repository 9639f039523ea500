/*
 * Walks the exit confirm (17). No and Back both return to the main menu with the cursor kept on
 * Exit. Yes reaches state -1. The test then polls GameCore's private static exited flag and reads
 * the newest "ASP4" record to confirm that the money set just before was saved.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest extends GameDriver {

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        toMainMenu(false);
        keys(DOWN, 5);
        key(FIRE);
        waitState(17, 3000);
        key(FIRE);
        waitState(16, 3000);
        assertEquals("No returns", 5, ((int[]) get("menuSelection"))[0]);
        key(FIRE);
        waitState(17, 3000);
        key(BACK);
        waitState(16, 3000);
        set("money", Integer.valueOf(4242));
        key(FIRE);
        waitState(17, 3000);
        key(DOWN);
        key(FIRE);
        waitState(-1, 3000);
        Field exited = GameCore.class.getDeclaredField("exited");
        exited.setAccessible(true);
        long end = System.currentTimeMillis() + 3000;
        while (!exited.getBoolean(null) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("notifyDestroyed called", exited.getBoolean(null));
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        byte[] r = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        // Money 4242 fits in the low two bytes, stored big-endian at offsets 44 and 45: 0x10 << 8
        // | 0x92 = 4096 + 146 = 4242.
        assertEquals("progress saved", 4242, (r[44] & 255) << 8 | r[45] & 255);
    }
}
