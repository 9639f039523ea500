/*
 * Launches the game and follows start-up: the logo for at least 3 s, then state 14 with the menu
 * strings loaded, then states 15 and 16 on FIRE, and finally a save record tagged 27. A second
 * test replaces that record with a three-byte one and re-enters the splash state. It then expects
 * progress to be reset and a new 317-byte record to be written.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes the logo test run before the test that overwrites the save record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartUpTest extends GameDriver {

    @Test
    public void logoThenSoundPromptThenTitleThenMainMenu() throws Exception {
        long start = System.currentTimeMillis();
        launch();
        waitState(14, 15000);
        assertTrue("logo shown at least 3 s", System.currentTimeMillis() - start >= 3000);
        assertNotNull("menu strings loaded", SoundManager.getString(2));
        key(FIRE);
        waitState(15, 10000);
        key(FIRE);
        waitState(16, 5000);
        // a fresh start writes the save record
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        assertEquals(27, store.getRecord(store.getNextRecordID() - 1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void unreadableSaveIsResetAndWrittenAnew() throws Exception {
        launch();
        while (state() < 14) Thread.sleep(50);
        RecordStore store = RecordStore.openRecordStore("ASP4", true);
        // Keeps the 27 tag but has only three bytes, against the 317 a full save has.
        store.setRecord(store.getNextRecordID() - 1, new byte[] {27, 0, 1}, 0, 3);
        store.closeRecordStore();
        set("money", Integer.valueOf(999));
        // load again as at start-up: the splash (state 2) reads the save
        set("logo", Image.createImage(1, 1));
        Method m = GameCanvas.class.getDeclaredMethod("setPendingState", int.class);
        m.setAccessible(true);
        m.invoke(null, 2);
        waitState(14, 15000);
        assertEquals("progress reset", 0, getInt("money"));
        store = RecordStore.openRecordStore("ASP4", false);
        byte[] record = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        assertEquals("written anew", 317, record.length);
        assertEquals(27, record[0]);
    }
}
