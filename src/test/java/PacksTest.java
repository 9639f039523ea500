/*
 * Reads each resource pack through SoundManager's static reader, and checks that sprites measure
 * and draw text and frames into an off-screen image. It also calls the private formatNumber by
 * reflection. Each test first waits for the sound prompt so start-up loading is done. SoundManager
 * keeps one open pack, so every seek and read refers to the most recent open. The first test ends
 * by loading pack /6's strings again and closing before frames resume.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PacksTest extends GameDriver {

    /** Once the sound prompt shows, the game has loaded its packs and holds none open. */
    private static void loaded() throws Exception {
        launch();
        waitState(14, 15000);
    }

    @Test
    public void everyPackReadsBackThroughSoundManager() throws Exception {
        loaded();
        canvas.hideNotify(); // no frames while this test swaps the string tables
        SoundManager.open("/1");
        SoundManager.seek(0);
        // seek selects an entry by index, and reads continue from its start; skipping 8 bytes
        // reaches the height field.
        SoundManager.skip(8);
        assertEquals("glyph height", 10, SoundManager.readUnsignedShort());
        SoundManager.open("/2");
        for (int r = 0; r < 3; r++) {
            SoundManager.seek(r);
            int events = SoundManager.readUnsignedByte();
            // Each of the first three entries of /2 must begin with an event count from 1 to 6.
            assertTrue(events >= 1 && events <= 6);
        }
        String[] images = {"/3", "/4", "/5"};
        int[] widths = {96, 100, 128};
        for (int i = 0; i < images.length; i++) {
            SoundManager.open(images[i]);
            assertEquals(widths[i], SoundManager.loadImage(0).getWidth());
        }
        SoundManager.open("/6");
        // After this load, getString answers from /6's table; /7 below replaces it through
        // loadSamples.
        SoundManager.loadSampleIndex(1, 0);
        assertEquals("QUICK RACE", SoundManager.getString(2));
        SoundManager.open("/7");
        SoundManager.loadSamples(0);
        assertEquals("GET READY", SoundManager.getString(0));
        String[] sheets = {"/8", "/9", "/11"};
        for (int i = 0; i < sheets.length; i++) {
            SoundManager.open(sheets[i]);
            Sprite sheet = new Sprite();
            // The sheet parses entry 0's raw bytes from offset 0, and a positive frameCount shows
            // the parse found frames.
            sheet.load(SoundManager.readEntry(0), 0);
            assertTrue(sheets[i], sheet.frameCount > 0);
        }
        SoundManager.open("/10");
        assertEquals('R', SoundManager.readEntry(0)[0]);
        SoundManager.open("/12");
        SoundManager.seek(1);
        int menuSprite = SoundManager.readUnsignedByte();
        assertTrue(menuSprite >= 4 && menuSprite <= 7);
        SoundManager.open("/6");
        SoundManager.loadSampleIndex(1, 0);
        SoundManager.close();
        canvas.showNotify();
    }

    @Test
    public void spritesDrawFramesAndMeasuredText() throws Exception {
        loaded();
        Image image = Image.createImage(128, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 20);
        Sprite font = ((Sprite[]) get("fonts"))[0];
        // Glyph widths come from the frame index that charMap gives each character, masked to
        // 0-255 because the map holds signed bytes.
        int a = font.getFrameWidth(font.charMap['A'] & 0xff), b = font.getFrameWidth(font.charMap['B'] & 0xff);
        font.measureSegment("A B", 0, 3);
        // measureSegment leaves its result in the static lastWidth, and drawString updates it too.
        assertEquals("a space is a 4-pixel gap", a + 4 + b, Sprite.lastWidth);
        font.drawString(g, "AB", 0, 0, 20);
        assertEquals(a + b, Sprite.lastWidth);
        int[] row = new int[128 * 20];
        image.getRGB(row, 0, 128, 0, 0, 128, 20);
        int lit = 0;
        for (int i = 0; i < row.length; i++)
            if ((row[i] & 0xffffff) != 0) lit += (i % 128) < a + b ? 1 : 1000;
        assertTrue("glyph pixels drawn, inside the measured width", lit > 0 && lit < 1000);
        Sprite ui = ((Sprite[]) get("menuSprites"))[1];
        int[] r = new int[4];
        // Asks for frame 5 at x 10, y 2 with the same arguments paintFrame then gets. r[0] and
        // r[1] are the top-left corner, and r[2] is the right edge, 10 plus the frame width.
        ui.getFrameRect(r, 5, 10, 2, 0);
        ui.paintFrame(g, 5, 10, 2, 0);
        image.getRGB(row, 0, 128, 0, 0, 128, 20);
        assertEquals(10 + ui.getFrameWidth(5), r[2]);
        // Samples the pixel one step inside the frame's top-left corner.
        assertTrue("frame drawn", (row[(r[1] + 1) * 128 + r[0] + 1] & 0xffffff) != 0);
    }

    @Test
    public void numbersAreFormattedWithUnitsGroupsAndDecimals() throws Exception {
        loaded();
        Method format = GameCanvas.class.getDeclaredMethod("formatNumber", int.class, int.class, int.class);
        format.setAccessible(true);
        // 65 as the second argument appends " $" and -1 adds no unit; a non-negative third
        // argument sets the decimals. So 1234567 groups as "1 234 567 $", 12345 with 2 decimals
        // gives "123.45", and -7 keeps its sign.
        assertEquals("1 234 567 $", format.invoke(null, 1234567, 65, -1));
        assertEquals("123.45", format.invoke(null, 12345, -1, 2));
        assertEquals("-7", format.invoke(null, -7, -1, -1));
    }
}
