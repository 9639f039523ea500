/*
 * Checks that answering no at the sound prompt leaves soundOption at 0, saved in byte 11 of the
 * last "ASP4" record, and that clip 0 then does not play. From the main menu it opens state 19,
 * where each FIRE flips the option and saves it, and it checks that a clip plays only while sound
 * is on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest extends GameDriver {

    @Test
    public void soundOffAtThePromptThenToggledInOptions() throws Exception {
        toMainMenu(false);
        assertEquals(0, getInt("soundOption"));
        assertEquals("saved", 0, record()[11]);
        Field streams = SoundManager.class.getDeclaredField("streams");
        streams.setAccessible(true);
        assertNotNull("the start clip is loaded with the menus", ((Object[]) streams.get(null))[3]);
        // off: not even the title music started, and no clip plays
        SoundManager.playClip(0, 0);
        assertEquals("no clip played", -2, channel());
        // Three steps down from the first menu entry and then FIRE open state 19, where FIRE
        // toggles the sound option.
        keys(DOWN, 3);
        key(FIRE);
        waitState(19, 3000);
        key(FIRE);
        assertEquals(1, getInt("soundOption"));
        assertEquals("saved", 1, record()[11]);
        SoundManager.playClip(0, 0);
        assertEquals(0, channel());
        key(FIRE);
        assertEquals(0, getInt("soundOption"));
        assertEquals("saved", 0, record()[11]);
    }

    // the clip SoundManager last tried to play (-2: none), set even when the host has no audio line
    private static int channel() throws Exception {
        Field f = SoundManager.class.getDeclaredField("currentChannel");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ASP4", false);
        // The next ID minus one is the most recently added record, which is where the test expects
        // the save to be.
        byte[] r = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        return r;
    }
}
