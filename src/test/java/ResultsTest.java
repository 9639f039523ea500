import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest extends GameDriver {

    /** From region select: event (after its bet, if any) -> loading -> race. */
    private static void race(int event, int bet) throws Exception {
        key(FIRE);
        waitState(28, 5000);
        keys(DOWN, event);
        key(FIRE);
        if (bet >= 0) {
            waitState(35, 5000);
            keys(DOWN, bet);
            key(FIRE);
        }
        start();
    }

    /** Loading -> "press a key" -> countdown -> race. */
    private static void start() throws Exception {
        waitState(39, 8000);
        while (state() == 39)
            key(FIRE);
        waitState(47, 10000);
    }

    private static Field carField(String name) throws Exception {
        Field f = Car.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void a_winPaysPrizeRankPointsMedalAndBest() throws Exception {
        toMainMenu(false);
        key('1'); key('3'); key('7'); key('9'); // cheat mode: '9' wins a race
        toRegionSelect();
        race(1, -1); // region 0, event 1: mode 2, targets 10, 20 and 30 s above 150 km/h
        ((int[]) get("resultValues"))[20] = 12345; // past the first target only: third place by the rule
        set("finishTimer", Long.valueOf(20001)); // no 5 s wait after the finish
        key('9'); // first place at the line, which the score no longer changes after the finish
        waitState(36, 5000);
        assertEquals("cheat prize + rewards[2][0]", 70000, getInt("money"));
        assertEquals(70000, getInt("totalScore"));
        assertEquals("gold", 1, ((byte[]) get("medals"))[2]);
        assertEquals("best mode 2 score", 12345, ((int[]) get("bestResults"))[1]);
        key(FIRE);
        assertEquals("no leaving before the rows", 36, state());
        for (int i = 0; i < 40 && state() == 36; i++)
            key(FIRE);
        assertEquals(27, state());
        // 50 rank points: 10 open rank 1, 30 rank 2, 10 go towards rank 3
        assertEquals(2, getInt("rank"));
        assertEquals(10, getInt("rankProgress"));
    }

    @Test
    public void b_lostBetCostsStakeThenRetryAndWinUnlocksNextCar() throws Exception {
        set("rank", Byte.valueOf((byte) 5)); // opens region 2's bet event
        keys(RIGHT, 2);
        race(0, 2); // bet 50 000
        set("money", Integer.valueOf(30000));
        Object player = get("playerCar");
        Field distance = carField("distance");
        distance.setInt(get("rivalCar"), distance.getInt(player) + 100000); // the rival far ahead
        Thread.sleep(300); // the place counts until the line
        set("finishTimer", Long.valueOf(20001)); // no 5 s wait after the finish
        carField("lap").setInt(player, getInt("lapCount") + 1); // the player finishes
        waitState(45, 5000);
        assertEquals("stake lost, clamped at 0", 0, getInt("money"));
        assertEquals("and off the score: 70 000 - 50 000", 20000, getInt("totalScore"));
        key(FIRE); // Yes is preselected
        start();
        distance.setInt(get("rivalCar"), distance.getInt(player) - 100000); // the rival far behind
        set("finishTimer", Long.valueOf(20001));
        key('9');
        waitState(36, 5000);
        assertEquals("cheat prize + stake", 70000, getInt("money"));
        assertEquals("gold", 1, ((byte[]) get("medals"))[2 * 6 + 5]);
        assertEquals("car region + 1 unlocked", 1 | 1 << 3, getInt("unlockedCars"));
    }
}
