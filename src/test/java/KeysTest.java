/*
 * Checks key timing on the main menu. A held direction key, even pressed twice, moves the cursor
 * one step and only on release. The left soft key acts on press and leaves the main menu before it
 * is released.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest extends GameDriver {

    @Test
    public void aHeldKeyActsOnceOnReleaseAndSoftKeysOnPress() throws Exception {
        toMainMenu(false);
        int[] cursor = (int[]) get("menuSelection");
        int before = cursor[0];
        canvas.keyPressed(DOWN);
        canvas.keyPressed(DOWN);
        Thread.sleep(600);
        assertEquals("nothing while held", before, cursor[0]);
        canvas.keyReleased(DOWN);
        Thread.sleep(300);
        assertEquals("one step on release", before + 1, cursor[0]);
        canvas.keyPressed(SELECT);
        Thread.sleep(400);
        assertNotEquals("the left soft key acts while still held", 16, state());
        canvas.keyReleased(SELECT);
    }
}
