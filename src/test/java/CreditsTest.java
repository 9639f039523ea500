/*
 * Opens the credits from the main menu and samples the scrolling line while string 168 is shown.
 * It checks that this line ends with the version text "0.0.0", then Back returns to the main menu
 * (16).
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CreditsTest extends GameDriver {

    @Test
    public void creditsScrollWithTheVersionLine() throws Exception {
        toMainMenu(false);
        keys(DOWN, 4);
        key(FIRE);
        waitState(21, 3000);
        String line = null;
        long end = System.currentTimeMillis() + 15000;
        // Polls every 5 ms until the credits move past string 168 or 15 s pass; line stays null if
        // 168 never appears.
        while (getInt("creditsId") <= 168 && System.currentTimeMillis() < end) {
            if (getInt("creditsId") == 168) line = (String) get("creditsLine");
            Thread.sleep(5);
        }
        // started by class name, so there is no MIDlet-Version
        assertEquals(SoundManager.getString(168) + "0.0.0", line);
        key(BACK);
        waitState(16, 3000);
    }
}
