/*
 * Runs one emulated game for every test class. launch keeps the canvas in a static, and the tests
 * then call keyPressed and keyReleased on it directly and poll GameCanvas.currentState to follow
 * screens. get, getInt and set reach private static fields of GameCanvas by reflection. Because
 * nothing resets the game between tests, each test starts from wherever the previous one left the
 * game and its static state.
 */
import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts GloftNSR2 in MicroEmulator, headless, once per test JVM, and drives its canvas with keys. */
abstract class GameDriver {
    /**
     * Digits are keypad characters; SELECT and BACK are the negative codes of the left and right
     * soft keys.
     */
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SELECT = -6, BACK = -7;

    static GameCanvas canvas;

    /**
     * Returns at once when a canvas already exists. Otherwise it runs the emulator on a daemon
     * thread, so the JVM can exit while it runs, and waits up to 10 s for the MIDlet to publish
     * its canvas.
     */
    static void launch() throws Exception {
        if (canvas != null) return;
        Thread host = new Thread() {
            public void run() {
                // Uses an in-memory record store and the system class loader, so the GameCanvas
                // statics the tests reflect on are the ones the running game uses.
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GloftNSR2"});
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 10000;
        while (GloftNSR2.gameCanvas == null && System.currentTimeMillis() < end) Thread.sleep(20);
        canvas = GloftNSR2.gameCanvas;
        if (canvas == null) throw new AssertionError("the MIDlet did not start");
    }

    /** Start-up to the main menu, choosing sound on or off at the prompt. */
    static void toMainMenu(boolean sound) throws Exception {
        launch();
        waitState(14, 15000);
        if (sound) key(DOWN);
        key(FIRE);
        waitState(15, 10000);
        key(FIRE);
        waitState(16, 5000);
    }

    /** Main menu, Career, garage, then region select. */
    static void toRegionSelect() throws Exception {
        key(DOWN);
        key(FIRE);
        waitState(24, 5000);
        keys(DOWN, 2);
        key(FIRE);
        waitState(27, 5000);
    }

    /** Presses and releases a key, then lets the game take it. */
    static void key(int code) throws Exception {
        // The 120 ms hold and 260 ms pause give the game time to register the press and act on the
        // release before the next call.
        canvas.keyPressed(code);
        Thread.sleep(120);
        canvas.keyReleased(code);
        Thread.sleep(260);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) key(code);
    }

    /**
     * Unlike key, returns right after the release with no settling pause.
     */
    static void hold(int code, long ms) throws Exception {
        canvas.keyPressed(code);
        Thread.sleep(ms);
        canvas.keyReleased(code);
    }

    static int state() {
        return GameCanvas.currentState;
    }

    /**
     * Polls every 20 ms, and on timeout the error names the state actually reached. After a match
     * it waits another 200 ms before the caller continues.
     */
    static void waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (GameCanvas.currentState != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + GameCanvas.currentState + ", expected " + state);
            Thread.sleep(20);
        }
        Thread.sleep(200);
    }

    /** Reads one of the canvas's static fields. */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /**
     * The boxed type must match the field: byte fields need a Byte, which is why callers pass
     * Byte.valueOf.
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
