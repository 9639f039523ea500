// A stand-in for the in-game promotion screen, not the real one: it shows its title and returns on a key.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Extras {

    private static String title = "";

    static void init(MIDlet midlet, Canvas canvas) {
    }

    static boolean isEnabled() {
        return true;
    }

    static void setTitle(String text) {
        title = text;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        g.drawString(title, 64, 80, Graphics.HCENTER | Graphics.BASELINE);
    }

    static boolean handleKey(int key) {
        return key != 0;
    }
}
