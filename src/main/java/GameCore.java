import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

abstract class GameCore extends Canvas implements Runnable {
    static Display display;
    private static boolean exited = false;

    // Starts the thread that runs the game loop; the MIDlet shows the canvas with resumeGame.
    final void initGame() {
        new Thread(this).start();
    }

    final void resumeGame() {
        display.setCurrent(this);
    }

    // State 41 adds the time since pauseStart to the paused total when the race resumes.
    static void pauseGame() {
        GameCanvas.pauseStart = System.currentTimeMillis();
    }

    // Ends the game loop and the MIDlet; later calls do nothing.
    static void exitGame() {
        if (exited) return;
        exited = true;
        GameCanvas.stopGame();
        GloftNSR2.instance.notifyDestroyed();
    }
}
