import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Image, animation and font sheet: palette-indexed frames, colour tables and animations read from
// one pack record, drawn through one MIDP image set per palette or straight from the raw pixels.
final class Sprite {
    // Width of the text last drawn or measured.
    static int lastWidth;
    // Line spacing of the font last used: metrics[1] + metrics[2].
    static int lineHeight;
    // When >= 0, digits advance by this many pixels (times keep their width as they change).
    static int fontMode = -1;
    static int[] rect = new int[4];
    // ARGB scratch for building images, assigned by GameCanvas.
    static int[] sharedBuffer;
    // Index scratch for GameCanvas.buildScaledFrames: holds the largest frame loaded.
    static byte[] pixelBuffer;
    // Length of the PNG last made by render().
    static int pixelFormat;
    // drawRegion transforms: [0] none, [1] mirror (TRANS_MIRROR).
    static int[] transforms = {0, 2};
    private static int[] box = new int[4];
    private static int[] crcTable;

    int frameCount;
    int paletteCount;
    int currentPalette;
    // frames[palette][frame]; a palette's row stays null until prepareFrame builds it.
    Image[][] frames;
    // The frames' palette indices, row-major one after another; null after reset().
    byte[] pixelData;
    // palettes[palette][index] = 0xRRGGBB; index 0 is transparent.
    int[][] palettes;
    // Font only: char code -> glyph index (stored as a byte); metrics = {-, row gap, glyph height,
    // gap after a text}.
    short[] charMap;
    short[] metrics;
    // 4 bytes a frame: w, h, offX, offY.
    private byte[] frameInfo;
    private int[] frameStart;
    // 3 bytes a step: frame, dx, dy.
    private byte[][] anims;

    void load(byte[] data, int offset) {
        int p = offset;
        frameCount = data[p++] & 0xFF;
        frameInfo = new byte[frameCount << 2];
        System.arraycopy(data, p, frameInfo, 0, frameInfo.length);
        p += frameInfo.length;
        paletteCount = data[p++] & 0xFF;
        int colors = data[p++] & 0xFF;
        palettes = new int[paletteCount][colors];
        for (int i = 0; i < paletteCount; i++)
            for (int c = 0; c < colors; c++, p += 3)
                palettes[i][c] = (data[p] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | data[p + 2] & 0xFF;
        anims = new byte[data[p++] & 0xFF][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new byte[(data[p++] & 0xFF) * 3];
            System.arraycopy(data, p, anims[i], 0, anims[i].length);
            p += anims[i].length;
        }
        frameStart = new int[frameCount];
        int size = 0;
        int max = 0;
        for (int i = 0; i < frameCount; i++) {
            frameStart[i] = size;
            int n = getFrameWidth(i) * getFrameHeight(i);
            size += n;
            if (n > max)
                max = n;
        }
        pixelData = new byte[size];
        System.arraycopy(data, p, pixelData, 0, size);
        frames = new Image[paletteCount][];
        if (pixelBuffer == null || pixelBuffer.length < max)
            pixelBuffer = new byte[max];
    }

    // Builds the images of palette pal from frame first to frame last (-1: the last frame). Every
    // caller passes 0, -1, -1, so the fourth value has no use.
    void prepareFrame(int pal, int first, int last, int unused) {
        if (last < 0)
            last = frameCount - 1;
        if (frames[pal] == null)
            frames[pal] = new Image[frameCount];
        for (int i = first; i <= last; i++) {
            int w = getFrameWidth(i);
            int h = getFrameHeight(i);
            if (w * h > 0)
                frames[pal][i] = Image.createRGBImage(argb(pal, i), w, h, true);
        }
    }

    // Frees the raw pixels; only the prepared images remain.
    void reset() {
        pixelData = null;
    }

    void setPalette(int pal) {
        currentPalette = pal;
    }

    private int[] argb(int pal, int f) {
        int n = getFrameWidth(f) * getFrameHeight(f);
        int[] buf = sharedBuffer != null && sharedBuffer.length >= n ? sharedBuffer : new int[n];
        int[] colors = palettes[pal];
        for (int i = 0, p = frameStart[f]; i < n; i++, p++) {
            int c = pixelData[p] & 0xFF;
            buf[i] = c == 0 ? 0 : 0xFF000000 | colors[c];
        }
        return buf;
    }

    int getFrameWidth(int f) {
        return frameInfo[f << 2] & 0xFF;
    }

    int getFrameHeight(int f) {
        return frameInfo[(f << 2) + 1] & 0xFF;
    }

    // Offset of the frame's top-left from the draw point: axis 0 x, 1 y.
    int getFrameOffset(int f, int axis) {
        return frameInfo[(f << 2) + 2 + axis];
    }

    // r = {left, top, right, bottom} of frame f drawn at (x, y). flags are Graphics anchor bits
    // applied after the frame offset: HCENTER/RIGHT move it left by half/all of its width,
    // VCENTER/BOTTOM up by half/all of its height; 0 leaves the offset as it is.
    void getFrameRect(int[] r, int f, int x, int y, int flags) {
        int w = getFrameWidth(f);
        int h = getFrameHeight(f);
        x += getFrameOffset(f, 0);
        y += getFrameOffset(f, 1);
        if ((flags & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if ((flags & Graphics.RIGHT) != 0)
            x -= w;
        if ((flags & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else if ((flags & Graphics.BOTTOM) != 0)
            y -= h;
        r[0] = x;
        r[1] = y;
        r[2] = x + w;
        r[3] = y + h;
    }

    // Draws frame f in the current palette: from its image, from the raw pixels when that
    // palette has no images yet, else from palette 0's images. Null images are skipped.
    void paintFrame(Graphics g, int f, int x, int y, int flags) {
        getFrameRect(box, f, x, y, flags);
        Image[] set = frames[currentPalette];
        if (set == null && pixelData != null) {
            int w = getFrameWidth(f);
            g.drawRGB(argb(currentPalette, f), 0, w, box[0], box[1], w, getFrameHeight(f), true);
            return;
        }
        if (set == null)
            set = frames[0];
        if (set != null && set[f] != null)
            g.drawImage(set[f], box[0], box[1], Graphics.TOP | Graphics.LEFT);
    }

    // Draws step `step` of animation anim: its frame moved by the step's (dx, dy).
    void paintAnim(Graphics g, int anim, int step, int x, int y, int flags) {
        byte[] a = anims[anim];
        step *= 3;
        paintFrame(g, a[step] & 0xFF, x + a[step + 1], y + a[step + 2], flags);
    }

    int getAnimLength(int anim) {
        return anims[anim].length / 3;
    }

    // Copies frame f's non-transparent indices into dst (w wide) as if drawn at (dx, dy).
    void rasterize(byte[] dst, int w, int h, int f, int dx, int dy) {
        int fw = getFrameWidth(f);
        int fh = getFrameHeight(f);
        dx += getFrameOffset(f, 0);
        dy += getFrameOffset(f, 1);
        for (int y = 0, p = frameStart[f]; y < fh; y++)
            for (int x = 0; x < fw; x++, p++)
                if (pixelData[p] != 0)
                    dst[(dy + y) * w + dx + x] = pixelData[p];
    }

    // Makes a PNG of the w x h indices in px from offset: 8-bit indexed with palette's colours,
    // index 0 fully transparent when transparent is set, one stored (uncompressed) deflate block
    // per 65535 bytes. The second and third values (false and the palette number from the only
    // caller) change nothing. Sets pixelFormat to the length.
    byte[] render(int[] palette, boolean unused, int pal, byte[] px, int w, int h, boolean transparent, int offset) {
        int raw = (w + 1) * h;
        int blocks = (raw + 65534) / 65535;
        int n = palette.length;
        int idat = 2 + blocks * 5 + raw + 4;
        byte[] out = new byte[8 + 25 + 12 + 3 * n + 13 + 12 + idat + 12];
        byte[] sig = {-119, 80, 78, 71, 13, 10, 26, 10};
        System.arraycopy(sig, 0, out, 0, 8);
        int p = putInt(out, putInt(out, 8, 13), 0x49484452);
        int s = p;
        p = putInt(out, putInt(out, p, w), h);
        out[p] = 8;
        out[p + 1] = 3;
        p = endChunk(out, s, p + 5);
        p = putInt(out, putInt(out, p, 3 * n), 0x504C5445);
        s = p;
        for (int i = 0; i < n; i++) {
            out[p++] = (byte) (palette[i] >> 16);
            out[p++] = (byte) (palette[i] >> 8);
            out[p++] = (byte) palette[i];
        }
        p = endChunk(out, s, p);
        p = putInt(out, putInt(out, p, 1), 0x74524E53);
        s = p;
        out[p++] = (byte) (transparent ? 0 : 255);
        p = endChunk(out, s, p);
        p = putInt(out, putInt(out, p, idat), 0x49444154);
        s = p;
        out[p++] = 0x78;
        out[p++] = 1;
        int a = 1;
        int b = 0;
        // Rows as filter byte 0 then w indices; x = -1 stands for the filter byte.
        for (int i = 0, x = -1, y = 0; i < raw; i++) {
            if (i % 65535 == 0) {
                int len = Math.min(65535, raw - i);
                out[p++] = (byte) (raw - i == len ? 1 : 0);
                out[p++] = (byte) len;
                out[p++] = (byte) (len >> 8);
                out[p++] = (byte) ~len;
                out[p++] = (byte) (~len >> 8);
            }
            int v = x < 0 ? 0 : px[offset + y * w + x] & 0xFF;
            if (++x == w) {
                x = -1;
                y++;
            }
            out[p++] = (byte) v;
            a = (a + v) % 65521;
            b = (b + a) % 65521;
        }
        p = endChunk(out, s, putInt(out, p, b << 16 | a));
        p = putInt(out, putInt(out, p, 0), 0x49454E44);
        endChunk(out, p, p);
        pixelFormat = out.length;
        return out;
    }

    private static int putInt(byte[] b, int p, int v) {
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
        return p + 4;
    }

    // Writes the CRC of the chunk whose data runs from start to p (its type is the 4 bytes before).
    private static int endChunk(byte[] b, int start, int p) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int i = start - 4; i < p; i++)
            c = crcTable[(c ^ b[i]) & 0xFF] ^ c >>> 8;
        return putInt(b, p, ~c);
    }

    // Nothing reads the triangles back, so there is nothing to record.
    static void recordTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    }

    // Advance of c: a space is a 4-pixel gap, digits take fontMode pixels when it is set, any
    // other glyph its frame width.
    private int advance(char c) {
        if (c == ' ')
            return 4;
        if (fontMode >= 0 && c >= '0' && c <= '9')
            return fontMode;
        return getFrameWidth(charMap[c] & 0xFF);
    }

    // Sets lastWidth to the width of s[start, end) (its widest line) and lineHeight.
    void measureSegment(String s, int start, int end) {
        lineHeight = metrics[1] + metrics[2];
        int w = 0;
        int max = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                if (w > max)
                    max = w;
                w = 0;
            } else
                w += advance(c);
        }
        lastWidth = w > max ? w : max;
    }

    // Draws s in the current palette with its block anchored at (x, y) by Graphics anchor bits;
    // each line is aligned on its own. Sets lastWidth to the widest line.
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int n = s.length();
        int lines = 1;
        for (int i = 0; i < n; i++)
            if (s.charAt(i) == '\n')
                lines++;
        measureSegment(s, 0, n);
        int width = lastWidth;
        int height = (lines - 1) * lineHeight + metrics[2];
        if ((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        for (int start = 0, end; start <= n; start = end + 1, y += lineHeight) {
            end = s.indexOf('\n', start);
            if (end < 0)
                end = n;
            measureSegment(s, start, end);
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0)
                cx -= lastWidth >> 1;
            else if ((anchor & Graphics.RIGHT) != 0)
                cx -= lastWidth;
            for (int i = start; i < end; i++) {
                char c = s.charAt(i);
                int a = advance(c);
                if (c != ' ') {
                    int f = charMap[c] & 0xFF;
                    paintFrame(g, f, cx + (a - getFrameWidth(f) >> 1), y, 0);
                }
                cx += a;
            }
        }
        lastWidth = width;
    }

    // drawString over a one-pixel outline drawn in the font's last palette.
    void drawStringOutlined(Graphics g, String s, int x, int y, int anchor) {
        int pal = currentPalette;
        currentPalette = paletteCount - 1;
        drawString(g, s, x - 1, y, anchor);
        drawString(g, s, x + 1, y, anchor);
        drawString(g, s, x, y - 1, anchor);
        drawString(g, s, x, y + 1, anchor);
        currentPalette = pal;
        drawString(g, s, x, y, anchor);
    }
}
