/*
 * Drives the game to the main menu, gives a set of saved fields distinct values, writes them with
 * syncRecords(true), clears state with resetGameState and checks that syncRecords(false) brings
 * each value back from the "ASP4" record store. It then changes the first byte of the stored
 * record and expects a later read to leave money as it is. GameCanvas's private static methods are
 * reached by reflection through call.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameDriver {

    @Test
    public void progressIsWrittenAndReadBack() throws Exception {
        toMainMenu(false);
        set("metricUnits", Boolean.TRUE);
        set("soundOption", Integer.valueOf(1));
        set("money", Integer.valueOf(123456));
        set("totalScore", Integer.valueOf(-654321));
        set("rank", Byte.valueOf((byte) 3));
        set("unlockedCars", Byte.valueOf((byte) 7));
        set("boughtCars", Byte.valueOf((byte) 5));
        ((byte[][]) get("carSetup"))[3][7] = 2;
        ((byte[][]) get("ownedUpgrades"))[3][7] = 15;
        ((int[]) get("bestResults"))[17] = 98765;
        ((byte[]) get("medals"))[17] = 2;
        assertEquals(Boolean.TRUE, call("syncRecords", true));
        call("resetGameState", null);
        set("soundOption", Integer.valueOf(0));
        assertEquals(Boolean.TRUE, call("syncRecords", false));
        assertEquals(Boolean.TRUE, get("metricUnits"));
        assertEquals(1, getInt("soundOption"));
        assertEquals(123456, getInt("money"));
        assertEquals(-654321, getInt("totalScore"));
        assertEquals(3, getInt("rank"));
        assertEquals(7, getInt("unlockedCars"));
        assertEquals(5, getInt("boughtCars"));
        assertEquals(2, ((byte[][]) get("carSetup"))[3][7]);
        assertEquals(15, ((byte[][]) get("ownedUpgrades"))[3][7]);
        assertEquals(98765, ((int[]) get("bestResults"))[17]);
        assertEquals(2, ((byte[]) get("medals"))[17]);

        // a record with a wrong tag is ignored
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        // Record IDs grow by one for each added record, so the next ID minus one is the most
        // recently added record.
        int id = store.getNextRecordID() - 1;
        byte[] r = store.getRecord(id);
        // StartUpTest expects valid records to start with 27, so 26 makes the tag wrong.
        r[0] = 26;
        store.setRecord(id, r, 0, r.length);
        store.closeRecordStore();
        set("money", Integer.valueOf(777));
        assertEquals(Boolean.TRUE, call("syncRecords", false));
        assertEquals(777, getInt("money"));
    }

    private static Object call(String name, Object arg) throws Exception {
        // A null arg picks the overload with no parameters and any other arg the one taking a
        // boolean; invoke's null target works because both are static.
        Method m = arg == null ? GameCanvas.class.getDeclaredMethod(name)
                : GameCanvas.class.getDeclaredMethod(name, boolean.class);
        m.setAccessible(true);
        return arg == null ? m.invoke(null) : m.invoke(null, arg);
    }
}
