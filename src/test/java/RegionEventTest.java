import static org.junit.Assert.*;

import org.junit.Test;

public class RegionEventTest extends GameDriver {

    static int selected() throws Exception {
        return ((int[]) get("menuSelection"))[getInt("menuDepth")];
    }

    @Test
    public void regionsAndEventsOpenByRankAndBetAsksStake() throws Exception {
        toMainMenu(false);
        toRegionSelect();
        // region 1 needs rank 2: it cannot be chosen
        key(RIGHT);
        assertEquals(1, selected());
        key(FIRE);
        assertEquals(27, state());
        assertFalse((Boolean) get("canConfirm"));
        key(LEFT);
        key(FIRE);
        waitState(28, 2000);
        // events 0 and 1 are open at rank 0 and flagged new once; event 2 needs rank 1
        byte[] flags = (byte[]) get("newFlags");
        assertTrue(flags[0] >= 0 && flags[1] >= 0 && flags[2] < 0);
        assertEquals(3, ((byte[]) get("seenEvents"))[0]);
        keys(DOWN, 2);
        key(FIRE);
        assertEquals(28, state());
        assertFalse((Boolean) get("canConfirm"));
        key(BACK);
        waitState(27, 2000);
        // at rank 5 region 2 opens; its first event is a bet: Back returns, a stake starts the race
        set("rank", Byte.valueOf((byte) 5));
        key(LEFT);
        key(FIRE);
        waitState(28, 2000);
        key(FIRE);
        waitState(35, 2000);
        key(BACK);
        waitState(28, 2000);
        key(FIRE);
        waitState(35, 2000);
        key(DOWN);
        key(FIRE);
        waitState(39, 3000);
        assertEquals(1, ((byte[]) get("selectionInfo"))[3]);
        assertEquals(5, getInt("raceMode"));
    }
}
