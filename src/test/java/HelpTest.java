/*
 * Opens Options (19), then its fourth item, the help pages (20). It checks that paging clamps at
 * both ends: nine Rights from page 0 stop at the last page, 7.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends GameDriver {

    @Test
    public void eightPagesStopAtTheEnds() throws Exception {
        toMainMenu(false);
        keys(DOWN, 3);
        key(FIRE);
        waitState(19, 3000);
        keys(DOWN, 3);
        key(FIRE);
        waitState(20, 3000);
        key(LEFT);
        assertEquals("Left on the first page stays", 0, page());
        keys(RIGHT, 9);
        assertEquals(7, page());
        key(LEFT);
        assertEquals(6, page());
        key(BACK);
        waitState(19, 3000);
    }

    /**
     * The current page is the cursor value stored at the current menu depth.
     */
    private static int page() throws Exception {
        return ((int[]) get("menuSelection"))[getInt("menuDepth")];
    }
}
