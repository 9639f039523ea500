import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

// Writes the data packs 1 ... 12 into the directory given as the only argument (the build puts
// them at the jar root). Run from the repo root: java tools/MakePacks.java <outdir>.
// Pack: u16 count, (count + 1) u32 offsets from the end of the table, the records. All values
// little-endian. Art is placeholder boxes; the font is drawn from a JDK font.
public class MakePacks {

    // Little-endian byte builder.
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        Buf u16(int v) { write(v); write(v >> 8); return this; }
        Buf s32(int v) { return u16(v).u16(v >> 16); }
        Buf rgb(int c) { return u8(c >> 16).u8(c >> 8).u8(c); }
        Buf add(byte[] b) { write(b, 0, b.length); return this; }
        Buf zeros(int n) { return add(new byte[n]); }
        Buf s8x4(int a, int b, int c, int d) { return u8(a).u8(b).u8(c).u8(d); }
    }

    static Path out;

    static void pack(String name, List<byte[]> records) throws IOException {
        Buf b = new Buf().u16(records.size()).s32(0);
        int off = 0;
        for (byte[] r : records)
            b.s32(off += r.length);
        for (byte[] r : records)
            b.add(r);
        Files.write(out.resolve(name), b.toByteArray());
    }

    // ---------------------------------------------------------------- sprites (SPRITE format)

    static class Sheet {
        List<int[]> info = new ArrayList<>();
        List<byte[]> pixels = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        int[][] palettes;   // [palette][colour], colour 0 is transparent

        Sheet(int[]... palettes) { this.palettes = palettes; }

        Sheet frame(int w, int h, int ox, int oy, byte[] px) { info.add(new int[] {w, h, ox, oy}); pixels.add(px); return this; }

        // A w x h box of colour fill with a one-pixel border of colour edge (0: none).
        Sheet box(int w, int h, int ox, int oy, int fill, int edge) {
            return frame(w, h, ox, oy, boxPixels(w, h, fill, edge));
        }

        // One animation, one step per frame, no offsets.
        Sheet anim(int... frames) { anims.add(frames); return this; }

        byte[] bytes() {
            Buf b = new Buf().u8(info.size());
            for (int[] f : info)
                b.u8(f[0]).u8(f[1]).u8(f[2]).u8(f[3]);
            b.u8(palettes.length).u8(palettes[0].length);
            for (int[] p : palettes)
                for (int c : p)
                    b.rgb(c);
            b.u8(anims.size());
            for (int[] a : anims) {
                b.u8(a.length);
                for (int f : a)
                    b.u8(f).u8(0).u8(0);
            }
            for (byte[] p : pixels)
                b.add(p);
            return b.toByteArray();
        }
    }

    static byte[] boxPixels(int w, int h, int fill, int edge) {
        byte[] p = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                p[y * w + x] = (byte) (edge != 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? edge : fill);
        return p;
    }

    static void rect(byte[] p, int w, int x0, int y0, int rw, int rh, int c) {
        for (int y = y0; y < y0 + rh; y++)
            for (int x = x0; x < x0 + rw; x++)
                p[y * w + x] = (byte) c;
    }

    // A triangle arrow in a w x h frame pointing right (dir 1) or left (dir -1).
    static byte[] arrow(int w, int h, int dir, int c) {
        byte[] p = new byte[w * h];
        for (int y = 0; y < h; y++) {
            int len = w * (h / 2 + 1 - Math.abs(y - h / 2)) / (h / 2 + 1);
            for (int x = 0; x < len; x++)
                p[y * w + (dir > 0 ? x : w - 1 - x)] = (byte) c;
        }
        return p;
    }

    // The ink of s drawn with font f at (x, base) on a w x h canvas; null if AWT cannot draw text
    // here (no fonts installed), so the glyphs stay blank.
    static boolean[][] ink(String s, Font f, int w, int h, int x, int base) {
        try {
            BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(Color.WHITE);
            if (f.canDisplayUpTo(s) != -1)
                return null;
            g.drawString(s, x, base);
            g.dispose();
            boolean[][] r = new boolean[h][w];
            for (int y = 0; y < h; y++)
                for (int i = 0; i < w; i++)
                    r[y][i] = (im.getRGB(i, y) & 0xff) > 127;
            return r;
        } catch (Throwable e) {
            return null;
        }
    }

    // Adds the glyph of s as a frame: columns x0..x0+w-1 and rows y0..y0+h-1 of the ink, index 1
    // for ink and 2 for a shadow one pixel below it. A missing ink gives an outlined box.
    static void glyphFrame(Sheet sh, boolean[][] ink, int x0, int y0, int w, int h, int ox, int oy) {
        if (ink == null) { sh.box(w, h, ox, oy, 0, 1); return; }
        byte[] p = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (ink[y0 + y][x0 + x])
                    p[y * w + x] = 1;
                else if (y > 0 && ink[y0 + y - 1][x0 + x])
                    p[y * w + x] = 2;
            }
        sh.frame(w, h, ox, oy, p);
    }

    // Columns holding ink within rows y0..y1: {first, last}, or null.
    static int[] inkColumns(boolean[][] ink, int y0, int y1) {
        int a = -1, b = -1;
        for (int x = 0; ink != null && x < ink[0].length; x++)
            for (int y = y0; y <= y1; y++)
                if (ink[y][x]) {
                    if (a < 0)
                        a = x;
                    b = x;
                }
        return a < 0 ? null : new int[] {a, b};
    }

    // A centred text frame of size w x h (HUD digits, icons).
    static void textFrame(Sheet sh, String s, int size, int w, int h, int ox, int oy) {
        Font f = new Font(Font.DIALOG, Font.BOLD, size);
        boolean[][] ink = ink(s, f, w + 32, h + 16, 16, 8 + h);
        int[] c = ink == null ? null : inkColumns(ink, 0, h + 15);
        if (c == null) { sh.box(w, h, ox, oy, 0, 1); return; }
        int top = h + 15, bottom = 0;
        for (int y = 0; y < h + 16; y++)
            for (int x = c[0]; x <= c[1]; x++)
                if (ink[y][x]) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        int x0 = (c[0] + c[1] + 1) / 2 - w / 2;
        int y0 = (top + bottom + 1) / 2 - h / 2;
        glyphFrame(sh, ink, x0, Math.max(0, y0), w, h, ox, oy);
    }

    // Glyph order of the font: GameCanvas.fontCharCodes.
    static final int[] CODES = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59,
            63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75,
            76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
            203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
            531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
            551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
    // Font metrics ("/1" record 0): {-, row gap, glyph height, gap after a text}.
    static final int[] METRICS = {0, 1, 10, 3};

    // Font sheet: 134 glyphs 10 high, text in index 1 and shadow in index 2. Palettes 0 white,
    // 1 yellow, 2 grey, 3 dark blue (on light bars), 4 black (the outline of drawStringOutlined).
    static byte[] font() {
        Sheet sh = new Sheet(new int[] {0, 0xFFFFFF, 0x202020}, new int[] {0, 0xFFE040, 0x202020},
                new int[] {0, 0xA0A0A0, 0x202020}, new int[] {0, 0x102060, 0xA0A0C0}, new int[] {0, 0, 0});
        // Plain 7: caps 5 px high, most digits 4 px with the gap column, so a level name and its
        // price fit side by side in the upgrade list: the name starts at x 71 and the price ends
        // at 125, and "LV2" (14 px) and the widest price "14 000 $" (33 px) take 47 of those 54 px.
        // The bold 9's glyphs were 6 to 8 px, and its prices alone took up to 46.
        Font f = new Font(Font.DIALOG, Font.PLAIN, 7);
        int h = METRICS[2];
        for (int code : CODES) {
            // Baseline on row 11 of the canvas; rows 2..11 are kept (accents on top, caps below).
            boolean[][] ink = ink(String.valueOf((char) code), f, 24, 16, 4, 11);
            int[] c = inkColumns(ink, 2, 1 + h);
            if (c == null && ink != null) {   // '_' lies below the kept rows: a line on the last row
                byte[] p = new byte[5 * h];
                Arrays.fill(p, 5 * h - 5, 5 * h, (byte) 1);
                sh.frame(5, h, 0, 0, p);
            } else if (c == null)
                glyphFrame(sh, null, 0, 0, 5, h, 0, 0);
            else
                glyphFrame(sh, ink, c[0], 2, c[1] - c[0] + 2, h, 0, 0);
        }
        return sh.bytes();
    }

    // ---------------------------------------------------------------- images, sound

    static byte[] png(int w, int h, int fill, int edge, int[][] bands) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(fill));
        g.fillRect(0, 0, w, h);
        for (int[] b : bands) {   // {x, y, w, h, colour}
            g.setColor(new Color(b[4]));
            g.fillRect(b[0], b[1], b[2], b[3]);
        }
        g.setColor(new Color(edge));
        if (edge >= 0)
            g.drawRect(0, 0, w - 1, h - 1);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    // RIFF WAV, PCM 8-bit mono 8 kHz: the notes (Hz) one after another, ms each.
    static byte[] wav(int ms, int... notes) {
        int per = 8 * ms;
        int n = per * notes.length;
        Buf b = new Buf();
        b.add("RIFF".getBytes(StandardCharsets.US_ASCII)).s32(36 + n).add("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.s32(16).u16(1).u16(1).s32(8000).s32(8000).u16(1).u16(8);
        b.add("data".getBytes(StandardCharsets.US_ASCII)).s32(n);
        for (int i = 0; i < n; i++) {
            int k = i % per;
            int fade = Math.min(Math.min(k, per - k), 200);   // no clicks between notes
            b.u8(128 + (int) Math.round(Math.sin(2 * Math.PI * notes[i / per] * k / 8000.0) * 48 * fade / 200));
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- strings

    // String table: u16 n, n x (u16 length, ISO-8859-1 bytes). Line k of the file is id k; the two
    // characters \n stand for a line break.
    static byte[] strings(String file, int needed) throws Exception {
        Path p = Paths.get(MakePacks.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve(file);
        List<String> lines = new ArrayList<>(Files.readAllLines(p, StandardCharsets.UTF_8));
        if (lines.size() < needed) {
            System.err.println("MakePacks: " + file + " has " + lines.size() + " lines, ids up to " + (needed - 1) + " are used");
            while (lines.size() < needed)
                lines.add("");
        }
        Buf b = new Buf().u16(lines.size());
        for (int id = 0; id < lines.size(); id++) {
            String s = lines.get(id).replace("\r", "").replace("\\n", "\n");
            for (char c : s.toCharArray())
                if (c != ' ' && c != '\n' && Arrays.stream(CODES).noneMatch(k -> k == c))
                    System.err.println("MakePacks: " + file + " id " + id + ": no glyph for '" + c + "'");
            byte[] t = s.getBytes(StandardCharsets.ISO_8859_1);
            b.u16(t.length).add(t);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- cars ("/12")

    // Per car index c (GameCanvas.carInfo: car c is record {1, 0, 3, 2}[c]); index 4 is the rival.
    static final int[] CAR_RECORD = {1, 0, 3, 2, 4};
    static final int[][] CAR_COLOURS = {{0xD02020, 0x2040D0, 0xF0F0F0}, {0xF0C000, 0x20A040, 0x202020},
            {0x2080F0, 0xE06010, 0xC0C0C0, 0x8020A0}, {0xE01010, 0x101010, 0xF0F0F0, 0x20C0C0}, {0x606060}};
    static final int[] CAR_PRICE = {0, 30000, 60000, 90000, 0};
    static final int[] CAR_TOP = {180, 200, 220, 240, 200};      // km/h
    static final int[] CAR_ACCEL = {20, 22, 25, 28, 24};         // stats[0] / 40
    static final int[] CAR_KG = {1200, 1150, 1250, 1100, 1200};
    static final int[] CAR_HP = {150, 190, 260, 320, 220};

    static byte[] car(int c) {
        Buf b = new Buf();
        int top = CAR_TOP[c];
        b.u8(4 + Math.min(c, 3)).u8(2 + Math.min(c, 3)).u8(0);         // menu sheet, race slot, uniformTable
        b.u16(CAR_KG[c]).u16(0);                                     // mass (kg), scaledValue
        b.u16(top / 2).u16(top).u16(top + 40).u16(top / 2);          // speeds: [1] top, [2] with nitro
        b.u8(4).u16(top * 3 / 10).u16(top / 2).u16(top * 3 / 4).u16(top);   // gear tops
        b.u8(CAR_ACCEL[c]).u8(40).u8(10).u8(1).u8(10).u8(10).u8(1).u8(1).u8(1);   // stats
        // Two views (straight, steering), 6 points each: X then Y, from the car's draw point
        // (bottom centre); the flagged ones (2, 3, 4 and 3, 4 of the second view) carry flames.
        b.u8(2);
        b.add(new byte[] {-14, 14, -10, 10, 0, 0}).add(new byte[] {-10, -10, -3, -3, -3, -10});
        b.add(new byte[] {-14, 14, -10, 10, -10, 0}).add(new byte[] {-10, -10, -3, -3, -3, -10});
        b.s32(CAR_PRICE[c]).u8(CAR_COLOURS[c].length);
        for (int col : CAR_COLOURS[c])
            b.rgb(col);
        // Shown stats: top km/h, 0-100 in tenths of s, kg / 10, grip / 10 (%), hp, -.
        b.u16(top).u8(1200 / CAR_ACCEL[c]).u8(CAR_KG[c] / 10).u8(8).u16(CAR_HP[c]).u16(0);
        b.u8(7);   // categories 1-7 allow all three levels; category 0 is set from the colours
        for (int cat = 1; cat < 8; cat++)
            b.u8(cat).u16(7);
        return b.toByteArray();
    }

    // Car art: body (index 1), dark (2), windows (3), lights (4). steer moves the roof sideways.
    static byte[] carPixels(int w, int h, int steer) {
        byte[] p = boxPixels(w, h, 0, 0);
        rect(p, w, 1, h / 3, w - 2, h * 2 / 3 - 3, 1);
        rect(p, w, w / 4 + steer, 1, w / 2, h / 3, 1);
        rect(p, w, w / 4 + 2 + steer, 2, w / 2 - 4, h / 3 - 1, 3);
        rect(p, w, 2, h / 2, 4, 2, 4);
        rect(p, w, w - 6, h / 2, 4, 2, 4);
        rect(p, w, 2, h - 3, 6, 3, 2);
        rect(p, w, w - 8, h - 3, 6, 3, 2);
        return p;
    }

    static int[] carPalette(int body) {
        return new int[] {0, body, 0x202020, 0x90C0F0, 0xF03020};
    }

    // ---------------------------------------------------------------- regions ("/2")

    // Region records 0 coast, 1 city, 2 mountains (GameCanvas.stageTable: region r reads record
    // {1, 0, 2}[r], named by menu id 157 + record).
    // Colours: sky top, sky bottom, near fade, fog, object fog, ground even, ground odd, HUD bar,
    // road, stripe.
    static final int[][] THEME = {
            {0x3070C0, 0xE0C890, 0x808080, 0xE8D8B0, 0xE8D8B0, 0xD8B070, 0xC8A060, 0x302010, 0x707070, 0xFFFFFF},
            {0x4080E0, 0xA0C8F0, 0x707070, 0xB0C0D0, 0xB0C0D0, 0x788080, 0x6C7474, 0x202040, 0x505058, 0xFFFFFF},
            {0x203870, 0x6080B0, 0x505058, 0x506080, 0x506080, 0x2E7A3A, 0x286C33, 0x101020, 0x404048, 0xE0E040}};
    static final int ROAD = 500;   // half width; 3 lanes of 333 at -333, 0, 333

    // Events per record: {type, target 1, 2, 3, layout, rank, rival km/h} (+ extra decor
    // {object, segment, x}). Targets: mode 2 seconds above 150 km/h (rising), mode 3 lap
    // times in seconds (rising), mode 1 combos. The race sets its laps by mode.
    static final int[][][][] EVENTS = {
            {   // record 0 = region 1
                    {{3, 50, 60, 75, 0, 2, 165}},
                    {{4, 0, 0, 0, 1, 3, 165}},
                    {{0, 0, 0, 0, 1, 4, 170}}},
            {   // record 1 = region 0
                    {{0, 0, 0, 0, 0, 0, 150}},
                    {{2, 10, 20, 30, 1, 0, 150}, {2, 12, 700}},
                    {{1, 6, 8, 10, 0, 1, 150}}},
            {   // record 2 = region 2
                    {{5, 0, 0, 0, 0, 5, 175}},
                    {{0, 0, 0, 0, 1, 6, 180}},
                    {{2, 12, 22, 32, 0, 7, 180}}}};
    // Layouts per record: {segments, then bends/hills as start, length, bend degrees, hill degrees}.
    static final int[][][] LAYOUTS = {
            {{220, 30, 30, 3, 0, 80, 25, -3, 0, 120, 15, 0, 3, 135, 15, 0, -3, 170, 30, 2, 0},
             {260, 25, 35, -2, 0, 90, 15, 0, 2, 105, 15, 0, -2, 130, 30, 3, 0, 200, 25, -3, 0}},
            {{200, 25, 30, 3, 0, 70, 30, -2, 0, 110, 12, 0, 2, 122, 12, 0, -2, 150, 25, -3, 0},
             {240, 20, 25, -3, 0, 60, 15, 0, 3, 75, 15, 0, -3, 110, 30, 3, 0, 170, 30, -2, 0}},
            {{260, 30, 40, 2, 0, 90, 15, 0, 3, 105, 15, 0, -3, 140, 30, -3, 0, 200, 30, 3, 0},
             {300, 20, 30, -3, 0, 80, 30, 3, 0, 140, 12, 0, 2, 152, 12, 0, -2, 200, 40, -2, 0}}};

    static byte[] region(int k) {
        int[] t = THEME[k];
        Buf b = new Buf().u8(EVENTS[k].length);
        for (int[][] e : EVENTS[k]) {
            int[] v = e[0];
            // type, 3 targets, layout, rank, u16 -, u8 -, u8 -, rival speed
            b.u8(v[0]).u16(v[1]).u16(v[2]).u16(v[3]).u8(v[4]).u8(v[5]).u16(0).u8(0).u8(0).u8(v[6]);
            b.u8(0);                   // no 5-byte entries
            b.u16(e.length - 1);       // extra decor: object, segment, x
            for (int i = 1; i < e.length; i++)
                b.u8(e[i][0]).u8(e[i][1]).u16(e[i][2]);
        }
        // Track header, 93 bytes.
        b.u8(3 + k).u8(50).u8(8);                      // sky image in "/4", horizon + 10, sky scroll divisor
        b.rgb(t[0]).rgb(t[1]).rgb(t[2]).rgb(t[3]).rgb(t[4]);
        b.u16(4096);                                   // fog starts at this depth
        b.u8(0).u8(0).u16(0).u16(10).u16(400);         // trackParams[2..6]: [5], [6] lane fade widths
        b.rgb(t[5]).rgb(t[6]).zeros(3);
        b.u16(ROAD).u16(600).zeros(6);                  // road half width, trackDepth
        b.u8(3 << 4 | 7);                              // 3 lanes, all in use
        b.rgb(t[7]).zeros(19 + 6 + 6);
        b.rgb(t[8]).rgb(t[9]);
        b.u16(333).u8(64).u8(96).u8(64);               // walls one lane out (Car's barrier), shades
        b.u8(1).rgb(0x909098).u16(80).u16(260);        // walls: colour, width, height
        // Objects: sheet slot, frame, anim slot, anim (255 none), base height, width.
        int[][] objects = {{6, 0}, {6, 1}, {8, 0}, {9, 0}};
        b.u16(objects.length);
        for (int[] o : objects)
            b.u8(o[0]).u8(o[1]).u8(255).u8(255).u16(0).u16(150);
        // Shapes: a billboard beside the road (outline of 2 points, then its parts).
        int x = ROAD + 150;
        b.u16(1).u8(2).u16(x).u16(0).u16(x + 320).u16(0);
        b.u8(7);
        b.u8(0).rgb(0x604020);
        b.u8(1).u16(x + 20).u16(0).u16(20).u16(300);
        b.u8(1).u16(x + 280).u16(0).u16(20).u16(300);
        b.u8(0).rgb(0xF0F0F0);
        b.u8(1).u16(x).u16(300).u16(320).u16(200);
        b.u8(0).rgb(0xD02020);
        b.u8(2).u16(x + 40).u16(340).u16(x + 280).u16(340).u16(x + 160).u16(460);
        // Edge zones: width, sides (both), colours of even and odd segments.
        b.u16(1).u16(400).u8(3).rgb(darker(t[5])).rgb(darker(t[6]));
        // Decor: object, x offset.
        int[][] decor = {{0, -(ROAD + 300)}, {0, ROAD + 300}, {1, -(ROAD + 150)}, {2, ROAD + 200}, {3, -(ROAD + 60)}};
        b.u16(decor.length);
        for (int[] d : decor)
            b.u8(d[0]).u16(d[1]);
        b.u8(0);
        for (int[] l : LAYOUTS[k])
            layout(b, l);
        return b.toByteArray();
    }

    static int darker(int c) {
        return (c >> 16 & 0xFF) * 3 / 4 << 16 | (c >> 8 & 0xFF) * 3 / 4 << 8 | (c & 0xFF) * 3 / 4;
    }

    // Segment table: u16 n, n packed (bend bits 11-15, hill 6-10, flags 0-5), n decor, n shade.
    static void layout(Buf b, int[] l) {
        int n = l[0];
        int[] packed = new int[n], decor = new int[n], shade = new int[n];
        for (int i = 1; i < l.length; i += 4)
            for (int s = l[i]; s < l[i] + l[i + 1]; s++)
                packed[s] = (l[i + 2] & 31) << 11 | (l[i + 3] & 31) << 6;
        for (int s = 4; s < n - 2; s++) {
            if (s % 8 == 0)
                decor[s] = 0x1000 | s / 8 % 2;                   // trees, left and right
            else if (s % 8 == 4)
                decor[s] = 0x1000 | (s % 24 == 4 ? 3 : 2);     // sign or cone
            else if (s % 8 == 6 && s % 48 == 14)
                decor[s] = 0x1000 | 1 | 0x800;                // bush
        }
        for (int s = 40; s < 50; s++)
            decor[s] = 0x2000;                                 // wall on the right
        for (int s = 56; s < 66; s++)
            decor[s] = 0x2000 | 0x800;                         // and on the left
        decor[n / 2 + 3] = 0x3000;                             // billboards
        decor[n / 2 + 27] = 0x3000 | 0x800;
        for (int s = n / 2 + 10; s < n / 2 + 50; s++)
            shade[s] = 0x40;                                   // a wide verge, edge zone 0
        shade[n / 2 + 49] |= 0x20;
        b.u16(n);
        for (int i = 0; i < 2 * n; i++)
            b.u16(i < n ? packed[i] : decor[i - n]);
        for (int v : shade)
            b.u8(v);
    }

    // ---------------------------------------------------------------- the packs

    public static void main(String[] args) throws Exception {
        out = Paths.get(args[0]);
        Files.createDirectories(out);
        List<byte[]> r = new ArrayList<>();

        // /1: font metrics; stat weights and the 8 upgrade categories.
        Buf m = new Buf().zeros(4).u16(METRICS[0]).u16(METRICS[1]).u16(METRICS[2]).u16(METRICS[3]);
        Buf u = new Buf().u8(100).u8(100).u8(100).u8(100);
        // Category: title id, icon frame in menu sheet 2, levels {name id, career level, 4 stat %,
        // price}. Stat %: [0] top speed, [1] acceleration (weight off), [2] weight, [3] grip and
        // nitro. Category 0 is the paint: one level a colour, free of effect.
        int[][] effect = {{0, 0, 0, 0}, {5, 0, 0, 0}, {3, 5, 0, 0}, {0, 5, 0, 0}, {0, 0, 0, 10}, {0, 0, 0, 5},
                {0, 3, 0, 5}, {0, 0, 0, 25}};
        for (int cat = 0; cat < 8; cat++) {
            u.u16(146 + cat).u16(cat);
            if (cat == 0) {
                u.u8(4);
                for (int i = 0; i < 4; i++)
                    u.u16(127 + i).u16(0).s8x4(0, 0, 0, 0).u16(i == 0 ? 0 : 500);
            } else {
                u.u8(3);
                int[] e = effect[cat];
                for (int lv = 0; lv < 3; lv++)   // stock, stage 1, stage 2 at career levels 0, 1, 3
                    u.u16(81 + lv).u16(lv == 0 ? 0 : lv * 2 - 1).s8x4(e[0] * lv, e[1] * lv, e[2] * lv, e[3] * lv)
                            .u16(lv * (2000 + 1000 * cat));
            }
        }
        pack("1", List.of(m.toByteArray(), u.toByteArray()));

        // /2: regions.
        pack("2", List.of(region(0), region(1), region(2)));

        // /3: logo; /5: menu background.
        pack("3", List.of(png(96, 48, 0x203060, 0xF0C000, new int[][] {{8, 30, 80, 6, 0xF0C000}})));
        pack("5", List.of(png(128, 160, 0x182848, 0x5070A0, new int[][] {{0, 0, 128, 12, 0x283858}, {0, 149, 128, 11, 0x283858}})));

        // /4: region pictures 0-2, skies 3-5 (128 wide, 48 high, hills at the bottom).
        r.clear();
        for (int k = 0; k < 3; k++)
            r.add(png(100, 44, THEME[k][5], 0xFFFFFF, new int[][] {{30, 20, 40, 24, THEME[k][8]}}));
        for (int k = 0; k < 3; k++)
            r.add(png(128, 48, THEME[k][0], -1, new int[][] {{0, 24, 128, 24, THEME[k][1]},
                    {0, 38, 40, 10, darker(THEME[k][6])}, {30, 34, 50, 14, darker(THEME[k][5])}, {90, 40, 38, 8, darker(THEME[k][6])}}));
        pack("4", new ArrayList<>(r));

        // /6: language names (shown over the loading bar), menu table; /7: race table.
        pack("6", List.of(strings("languages.txt", 1), strings("menu.txt", 209)));
        pack("7", List.of(strings("race.txt", 67)));

        // /8: race sheets, slots 0-11.
        int[] hud = {0, 0xFFFFFF, 0x202020, 0xF0D000, 0xE02020};
        Sheet[] race = new Sheet[12];
        race[0] = new Sheet(new int[] {0, 0xFFA020, 0xF04010}).box(6, 6, -3, -3, 1, 2);   // nitro flame
        race[1] = new Sheet(hud).box(16, 8, -8, -8, 3, 2);
        for (int c = 0; c < 4; c++) {   // the cars: 0 straight, 1 steering, 2-3 the same for the rivals
            int[][] pals = new int[CAR_COLOURS[c].length][];
            for (int p = 0; p < pals.length; p++)
                pals[p] = carPalette(CAR_COLOURS[c][p]);
            race[2 + c] = new Sheet(pals).frame(40, 20, -20, -20, carPixels(40, 20, 0)).frame(40, 20, -20, -20, carPixels(40, 20, 2))
                    .frame(40, 20, -20, -20, carPixels(40, 20, 0)).frame(40, 20, -20, -20, carPixels(40, 20, 2));
        }
        int[] nature = {0, 0x206020, 0x603010, 0xF0F0F0, 0xE06010};
        race[6] = new Sheet(nature).frame(20, 36, -10, -36, tree()).box(24, 10, -12, -10, 1, 0).box(4, 30, -2, -30, 2, 0);
        race[7] = new Sheet(new int[] {0, 0xC0C0C0, 0x808080}).box(8, 8, -4, -4, 1, 2).box(6, 6, -3, -3, 2, 1);
        race[8] = new Sheet(nature).box(24, 18, -12, -18, 3, 4).box(24, 18, -12, -18, 4, 3);
        race[9] = new Sheet(nature).box(8, 10, -4, -10, 4, 3).box(10, 12, -5, -12, 2, 4);
        // HUD: 0 nitro bar frame, 1-3 countdown 3, 2, 1 (podium 3rd, 2nd, 1st), 6-14 place digits
        // 0-8, 15-23 small digits 0-8, 24 lap label, 25 slash.
        Sheet h = new Sheet(hud).box(44, 8, 0, 0, 0, 1);
        for (int i = 1; i <= 3; i++)
            textFrame(h, String.valueOf(4 - i), 20, 24, 24, -12, -12);
        h.box(8, 8, -4, -4, 3, 2).box(8, 8, -4, -4, 4, 2);
        for (int i = 0; i <= 8; i++)
            textFrame(h, String.valueOf(i), 15, 11, 15, 0, 0);
        for (int i = 0; i <= 8; i++)
            textFrame(h, String.valueOf(i), 9, 6, 7, 0, 0);
        textFrame(h, "LAP", 9, 20, 8, 0, 0);
        textFrame(h, "/", 9, 5, 7, 0, 0);
        race[10] = h;
        race[11] = new Sheet(new int[] {0, 0x404040, 0xFFFFFF}, new int[] {0, 0x20E020, 0xFFFFFF})
                .box(40, 7, 0, 0, 1, 2).box(40, 7, 0, 0, 1, 2);   // meter: palette 0 empty, 1 full
        r.clear();
        for (Sheet s : race)
            r.add(s.bytes());
        pack("8", new ArrayList<>(r));

        // /9: font.
        pack("9", List.of(font()));

        // /10: title loop, win, lose, confirm.
        pack("10", List.of(wav(120, 523, 659, 784, 659), wav(110, 523, 659, 784, 1047), wav(140, 392, 330, 262),
                wav(80, 880, 1320)));

        // /11: menu sheets.
        int[] ui = {0, 0xFFFFFF, 0x101830, 0xF0C000, 0x3050A0, 0xE02020};
        Sheet s0 = new Sheet(ui).frame(6, 7, -3, -3, arrow(6, 7, 1, 3)).frame(6, 7, -3, -3, arrow(6, 7, -1, 3))
                .frame(7, 7, -3, -3, arrow(7, 7, 1, 1)).frame(7, 7, -3, -3, arrow(7, 7, -1, 1))
                .box(42, 11, -42, -11, 4, 1).box(42, 11, 0, -11, 4, 1);
        s0.anim(0).anim(1).anim(2).anim(3).anim(2).anim(3);
        Sheet s1 = new Sheet(ui);
        for (int i = 0; i <= 20; i++) {
            if (i == 1)
                s1.box(128, 12, 0, 0, 4, 0);            // top bar (its height is used)
            else if (i == 2)
                s1.box(128, 11, -64, 0, 4, 0);          // bottom bar
            else if (i == 5)
                s1.box(84, 11, 0, 0, 3, 1);             // selected item
            else if (i == 7)
                s1.box(7, 9, -3, -4, 2, 1);             // lock
            else if (i == 10 || i == 11)
                s1.box(11, 7, -5, -3, i == 10 ? 5 : 3, 1);   // "new" badge, blinking
            else if (i == 20)
                s1.box(84, 11, 0, 0, 4, 0);             // item
            else
                s1.box(4, 4, 0, 0, 4, 1);
        }
        s1.anim(0).anim(10, 11).anim(10, 11);
        Sheet s2 = new Sheet(new int[] {0, 0x101830, 0x202020, 0xF0C000}, new int[] {0, 0x101830, 0x202020, 0x607090});
        for (int i = 0; i < 8; i++)
            s2.box(30, 18, -15, -9, 3, 1);              // category icons: 0 selected, 1 other
        Sheet s3 = new Sheet(ui);
        for (int i = 0; i < 4; i++)
            s3.box(40, 10, 0, 0, 4, 3);                 // car badges
        r.clear();
        for (Sheet s : new Sheet[] {s0, s1, s2, s3})
            r.add(s.bytes());
        for (int c = 0; c < 4; c++) {                   // car pictures: one palette a colour, then locked
            int[][] pals = new int[CAR_COLOURS[c].length + 1][];
            for (int p = 0; p < pals.length; p++)
                pals[p] = carPalette(p < CAR_COLOURS[c].length ? CAR_COLOURS[c][p] : 0x505050);
            r.add(new Sheet(pals).frame(56, 24, -28, -24, carPixels(56, 24, 0)).bytes());
        }
        r.add(new Sheet(new int[] {0, 0xF0C000, 0x604000}, new int[] {0, 0xC0C0C8, 0x404048}, new int[] {0, 0xC07030, 0x402010})
                .box(11, 11, -5, -5, 1, 2).anim(0).bytes());   // medal: gold, silver, bronze
        pack("11", new ArrayList<>(r));

        // /12: cars by record.
        byte[][] cars = new byte[5][];
        for (int c = 0; c < 5; c++)
            cars[CAR_RECORD[c]] = car(c);   // records in GameCanvas.carInfo's order
        pack("12", List.of(cars));
    }

    static byte[] tree() {
        byte[] p = boxPixels(20, 36, 0, 0);
        rect(p, 20, 8, 22, 4, 14, 2);
        for (int y = 0; y < 24; y++)
            rect(p, 20, 10 - Math.min(9, 2 + y / 3), y, Math.min(9, 2 + y / 3) * 2, 1, 1);
        return p;
    }
}
