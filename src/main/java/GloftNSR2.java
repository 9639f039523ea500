/*
 * MIDlet entry point: the first startApp builds the GameCanvas and runs initGame, every startApp
 * then resumes it, and pause and destroy are passed to GameCore.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNSR2 extends MIDlet {

    static GloftNSR2 instance;
    static GameCanvas gameCanvas = null;

    public GloftNSR2() {
        instance = this;
    }

    public final void startApp() {
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this, Display.getDisplay(this));
            gameCanvas.initGame();
        }
        gameCanvas.resumeGame();
    }

    public final void pauseApp() {
        GameCore.pauseGame();
    }

    public final void destroyApp(boolean flag) {
        // Skips exitGame when startApp never ran.
        if (gameCanvas != null) {
            GameCore.exitGame();
        }
    }
}
