import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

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
}
