import static org.junit.Assert.*;

import org.junit.Test;

public class CarSelectTest extends GameDriver {

    static byte colour(int car) throws Exception {
        return ((byte[][]) get("carSetup"))[car][0];
    }

    @Test
    public void browseLockedCarPaintTooLittleMoneyThenBuyAndChoose() throws Exception {
        toMainMenu(false);
        key(DOWN);
        key(FIRE);
        waitState(24, 5000);
        key(FIRE);
        waitState(29, 3000);
        // paint of the current car, reverted by Back
        key(DOWN);
        assertEquals(1, colour(0));
        key(BACK);
        waitState(24, 3000);
        assertEquals(0, colour(0));
        key(FIRE);
        waitState(29, 3000);
        // car 1 is locked: no paint, no choice
        key(RIGHT);
        key(DOWN);
        key(FIRE);
        assertEquals(0, colour(1));
        assertEquals(0, getInt("subState"));
        assertEquals(29, state());
        // unlocked but too expensive: the message, which closes by itself
        set("unlockedCars", Byte.valueOf((byte) 15));
        set("money", Integer.valueOf(1000));
        key(LEFT);
        key(RIGHT);
        key(FIRE);
        assertEquals(6, getInt("subState"));
        Thread.sleep(1800);
        assertEquals(0, getInt("subState"));
        // enough money: confirm with Yes preselected, pay, then choose it
        set("money", Integer.valueOf(50000));
        key(FIRE);
        assertEquals(66, getInt("subState"));
        // an interruption turns the confirm to No
        canvas.hideNotify();
        canvas.showNotify();
        key(FIRE);
        assertEquals(0, getInt("subState"));
        assertEquals(50000, getInt("money"));
        key(FIRE);
        key(FIRE);
        assertEquals(20000, getInt("money"));
        assertEquals(3, getInt("boughtCars"));
        key(FIRE);
        waitState(24, 3000);
        assertEquals(1, ((byte[]) get("selectionInfo"))[0]);
    }
}
