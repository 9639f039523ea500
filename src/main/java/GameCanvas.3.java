import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] buffer2;
    static Graphics graphics = null;
    private static long frameStartTime;
    static byte[] keyStates;
    private static byte[] frameData;
    private static byte[] gameData;
    private static boolean needsRedraw;
    static int frameCount = 0;
    static int currentState;
    private static int previousState;
    private static int stateParam;
    private static byte keyState;
    private static boolean stateChanged;
    private static String playerName;
    private static boolean hasName = false;
    private static byte[] choices;
    private static byte[][][] coefTable;
    private static short[] scaleTable;
    private static int[] slotIndices;
    private static int[] endValues;
    private static byte[][] actorSpawn;
    private static byte[] slotSelection;
    private static byte[][] cellFlags;
    private static boolean altLanguage;
    private static int counterA;
    private static int counterB;
    private static int carry;
    private static byte flagA = 0;
    private static int counterD;
    private static int[] frameIndices;
    private static byte[] cellKinds;
    private static byte flagB;
    private static byte flagC;
    private static int counterE;
    private static byte[] flagBits;
    private static short[] disabledBits;
    static Sprite[] actors;
    private static byte[][] animFrames;
    private static Image[][] frameImages;
    private static int animTick2;
    private static int animTarget;
    private static int animPhase;
    static Sprite[] enemies;
    private static char[] charBuffer;

    /**
     * frameData per slot is 0 when idle, a positive press count while held, and negative once
     * released. A repeat press while held is ignored, and a press after a release starts again
     * from 0. The count stops at 126 so the byte never wraps.
     */
    protected final void keyPressed(final int n) {
        final byte mapKeyToIndex = mapKeyToIndex(n);
        if (GameCanvas.frameData[mapKeyToIndex] > 0) {
            return;
        }
        if (GameCanvas.frameData[mapKeyToIndex] < 0) {
            GameCanvas.frameData[mapKeyToIndex] = 0;
        }
        if (GameCanvas.frameData[mapKeyToIndex] < 126) {
            final byte[] frameData = GameCanvas.frameData;
            final byte b = mapKeyToIndex;
            ++frameData[b];
        }
    }

    protected final void keyReleased(final int n) {
        final byte mapKeyToIndex = mapKeyToIndex(n);
        if (GameCanvas.frameData[mapKeyToIndex] > 0) {
            final byte[] frameData = GameCanvas.frameData;
            final byte b = mapKeyToIndex;
            // Negating keeps the held count while marking the slot released.
            frameData[b] = (byte) (-frameData[b]);
        }
    }

    // Maps a device key code to an internal key slot (0..14).
    private static byte mapKeyToIndex(final int n) {
        // Soft keys are matched before getGameAction, so they report slots 13 and 14 even on a
        // device that also maps them to a game action.
        if (n == -6) {
            return 13;
        }
        if (n == -7) {
            return 14;
        }
        if (n == -10) {
            return 0;
        }
        gameActions: {
            // getGameAction throws on an invalid key code; the raw-code checks below then take
            // over.
            try {
                final int gameAction;
                // Game actions UP, LEFT, RIGHT, DOWN and FIRE share slots with keypad digits 2, 4,
                // 6, 8 and 5.
                if ((gameAction = ((Canvas)GloftNSR2.gameCanvas).getGameAction(n)) == 1) {
                    return 3;
                }
                if (gameAction == 2) {
                    return 5;
                }
                if (gameAction == 5) {
                    return 7;
                }
                if (gameAction == 6) {
                    return 9;
                }
                if (gameAction == 8) {
                    return 6;
                }
                break gameActions;
            }
            catch (Exception ex) {}
        }
        if (n == -1) {
            return 3;
        }
        if (n == -3) {
            return 5;
        }
        if (n == -4) {
            return 7;
        }
        if (n == -2) {
            return 9;
        }
        if (n == -5) {
            return 6;
        }
        // ASCII '#' and '*'. Digits '0'..'9' follow as slots 1..10.
        if (n == 35) {
            return 12;
        }
        if (n == 42) {
            return 11;
        }
        if (n == 48) {
            return 1;
        }
        if (n == 49) {
            return 2;
        }
        if (n == 50) {
            return 3;
        }
        if (n == 51) {
            return 4;
        }
        if (n == 52) {
            return 5;
        }
        if (n == 53) {
            return 6;
        }
        if (n == 54) {
            return 7;
        }
        if (n == 55) {
            return 8;
        }
        if (n == 56) {
            return 9;
        }
        if (n == 57) {
            return 10;
        }
        if (n == -6) {
            return 13;
        }
        if (n == -7) {
            return 14;
        }
        // Unmapped codes fall to slot 0, the same slot as -10, which hasPendingActions skips.
        return 0;
    }

    private static void clearActionStates() {
        for (int i = 0; i < 15; ++i) {
            final byte b;
            GameCanvas.keyStates[b = (byte)i] = 0;
            GameCanvas.frameData[b] = 0;
        }
    }

    private static boolean hasPendingActions() {
        for (int i = 1; i < 15; ++i) {
            if (GameCanvas.keyStates[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private static void setPendingState(final int n) {
        // Keeps the old state, clears keyState and flags a redraw so the next frame sees the
        // change.
        previousState = currentState;
        currentState = n;
        GameCanvas.keyState = 0;
        stateChanged = true;
        needsRedraw = true;
    }

    static void setStateWithParam(final int n, final int stateParam) {
        setPendingState(n);
        GameCanvas.stateParam = stateParam;
    }

    static void resetAnimation(final int animTarget) {
        GameCanvas.animTick2 = 0;
        GameCanvas.animPhase = 2;
        GameCanvas.animTarget = animTarget;
    }

    private static void accumulateCoefficients(final int[] array, final byte[] array2) {
        for (int i = 0; i < 4; ++i) {
            array[i] = 0;
        }
        for (int j = 0; j < 8; ++j) {
            for (int k = 0; k < 4; ++k) {
                // array2[j] picks which option of row j contributes, so each entry must be a valid
                // index into coefTable[j].
                array[k] += GameCanvas.coefTable[j][array2[j]][k];
            }
        }
        for (int l = 0; l < 4; ++l) {
            // Summed percentages become 12-bit fixed point, then are scaled by scaleTable as a
            // percent. A sum of 50 with scale 100 gives 2048, which is 0.5. Dividing before
            // multiplying truncates early.
            array[l] = (array[l] << 12) / 100 * GameCanvas.scaleTable[l] / 100;
        }
    }

    private static int scaleWithTable(int n, final int n2, final int[] array) {
        int n3;
        if (n2 == 1) {
            n3 = -array[n2];
        }
        else {
            n3 = array[n2];
        }
        // Applies a 12-bit factor as a relative change. n = 1000 with factor 2048 gives 1500; for
        // slot 1 the factor is negated, giving 500.
        n += n * n3 >> 12;
        return n;
    }

    private static void updateSegmentDirection(final int n, final int n2) {
        final int n3;
        // Both products are shifted separately, so differences under one unit after the shift give
        // state 0.
        if ((n3 = (n * GameCanvas.endValues[n2] >> 12) - (n * GameCanvas.slotIndices[n2] >> 12)) > 0) {
            GameCanvas.enemies[0].state = 2;
            return;
        }
        if (n3 < 0) {
            GameCanvas.enemies[0].state = 3;
            return;
        }
        GameCanvas.enemies[0].state = 0;
    }

    private static void saveRow(final int n) {
        for (int i = 0; i < 8; ++i) {
            final byte b;
            GameCanvas.actorSpawn[n][b = (byte)i] = GameCanvas.slotSelection[b];
        }
    }

    private static void loadRow(final int n) {
        for (int i = 0; i < 8; ++i) {
            final byte b;
            GameCanvas.slotSelection[b = (byte)i] = GameCanvas.actorSpawn[n][b];
        }
    }

    // Pre-renders n4 progressively larger copies of an actor frame (scale (j + 1) / n4, 12-bit fixed point).
    private static void buildScaledFrames(final int n, final int n2, final int n3, final int n4) {
        final int[] array = new int[4];
        final Sprite sprite = GameCanvas.actors[n2];
        final byte[] array2 = Sprite.pixelBuffer;
        sprite.computeBounds(array, n3, 0, 0, 0);
        final int n5 = array[2] - array[0];
        final int n6 = array[3] - array[1];
        final byte[] array3 = new byte[n5 * n6];
        for (int i = 0; i < array3.length; ++i) {
            array3[i] = 0;
        }
        // Offsetting by the negated bounds origin puts the frame's top-left at (0, 0) of the n5 by
        // n6 buffer.
        sprite.rasterize(array3, n5, n6, n3, -array[0], -array[1]);
        final byte[] array4 = new byte[n4 << 1];
        final Image[] array5 = new Image[n4];
        for (int j = 0; j < n4; ++j) {
            // Scale for step j in 12-bit fixed point. With n4 = 4 the steps are 1024, 2048, 3072
            // and 4096, so the last image is full size.
            final int n7 = (j + 1 << 12) / n4;
            int n9 = n5 * n7 >> 12;
            int n10 = n6 * n7 >> 12;
            // Clamped to 1 so very small scales still yield a 1x1 image.
            if (n9 < 1) {
                n9 = 1;
            }
            if (n10 < 1) {
                n10 = 1;
            }
            // Each step's draw offset is the scaled bounds origin, stored as a byte, so it must
            // stay within -128..127.
            array4[j << 1] = (byte)(array[0] * n7 >> 12);
            array4[(j << 1) + 1] = (byte)(array[1] * n7 >> 12);
            for (int k = 0; k < n10; ++k) {
                for (int l = 0; l < n9; ++l) {
                    // Nearest-neighbour sampling about the centre: each output pixel maps back
                    // through 1/n7 into the full-size raster and is clamped to its edges.
                    int n11 = (l - (n9 >> 1) << 12) / n7 + (n5 >> 1);
                    int n13 = (k - (n10 >> 1) << 12) / n7 + (n6 >> 1);
                    if (n11 < 0) {
                        n11 = 0;
                    }
                    if (n11 >= n5) {
                        n11 = n5 - 1;
                    }
                    if (n13 < 0) {
                        n13 = 0;
                    }
                    if (n13 >= n6) {
                        n13 = n6 - 1;
                    }
                    // Writes into the shared Sprite.pixelBuffer with row stride n9. The buffer
                    // must hold at least n5 * n6 bytes for the full-size step.
                    array2[l + k * n9] = array3[n11 + n13 * n5];
                }
            }
            array5[j] = Image.createImage(sprite.render(sprite.frames[sprite.state], false, sprite.state, array2, n9, n10, true, 0), 0, Sprite.pixelFormat);
        }
        GameCanvas.animFrames[n] = array4;
        GameCanvas.frameImages[n] = array5;
    }

    static int drawFrame(int n, int n2, final int n3, final int n4, final int n5) {
        final Image[] array;
        final int length = (array = GameCanvas.frameImages[n]).length;
        // Progress past 1.0 stays on the last image.
        if (n2 > 4096) {
            n2 = 4096;
        }
        final int n8;
        // n2 is progress in 12-bit fixed point and is expected in 1..4096. Index = (length * n2 -
        // 1) >> 12, so with 4 images n2 = 1024 picks 0 and 4096 picks 3. The image is then shifted
        // by that step's stored offset.
        final int n6 = (n8 = (length * n2 - 1) >> 12) << 1;
        final byte[] array2 = GameCanvas.animFrames[n];
        final int n7 = n3 + array2[n6];
        final int n9 = n4 + array2[n6 + 1];
        n = n8;
        final Image image;
        GameCanvas.graphics.drawRegion(image = array[n], 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[n5], n7, n9, 0);
        return n8;
    }

    private static void fillClipped(final int n, final int n2, int width, int height) {
        final int i = GameCanvas.graphics.getClipX();
        final int j = i + GameCanvas.graphics.getClipWidth();
        final int k = GameCanvas.graphics.getClipY();
        final int m = k + GameCanvas.graphics.getClipHeight();
        // Returns early when the rectangle lies wholly outside the clip. Otherwise it is trimmed
        // to the clip before filling.
        if (n >= j || n + width < i || n2 >= m || n2 + height < k) {
            return;
        }
        int n3 = n;
        int n4 = n2;
        if (n3 < i) {
            width -= i - n3;
            n3 = i;
        }
        if (n3 + width >= j) {
            width -= n3 + width - j;
        }
        if (n4 < k) {
            height -= k - n4;
            n4 = k;
        }
        if (n4 + height >= m) {
            height -= n4 + height - m;
        }
        GameCanvas.graphics.fillRect(n3, n4, width, height);
    }

    static void fillTriangleRecorded(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        GameCanvas.graphics.fillTriangle(n, n2, n3, n4, n5, n6);
        Sprite.recordTriangle(GameCanvas.graphics, n, n2, n3, n4, n5, n6);
    }

    // Draws a time in milliseconds as "MM:SS.hh", optionally over a filled box of color n6.
    private static void drawTimeText(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final int n6) {
        // Minutes are clamped to 0..99 so the field keeps two digits. 83456 ms gives "01:23.45".
        final int min = Math.min(Math.max(n / 60000, 0), 99);
        final int n9 = n % 60000 / 1000;
        final int n10 = n % 1000 / 10;
        int n11 = GameCanvas.charBuffer.length - 1;
        GameCanvas.charBuffer[n11--] = (char)(n10 % 10 + 48);
        GameCanvas.charBuffer[n11--] = (char)(n10 / 10 + 48);
        GameCanvas.charBuffer[n11--] = '.';
        GameCanvas.charBuffer[n11--] = (char)(n9 % 10 + 48);
        GameCanvas.charBuffer[n11--] = (char)(n9 / 10 + 48);
        GameCanvas.charBuffer[n11--] = ':';
        GameCanvas.charBuffer[n11--] = (char)(min % 10 + 48);
        GameCanvas.charBuffer[n11--] = (char)(min / 10 + 48);
        // fontMode applies to this draw only and is reset to -1 afterwards.
        Sprite.fontMode = 6;
        if (b) {
            GameCanvas.graphics.setColor(n6);
            int n19 = n3;
            int n20 = n4;
            // Anchor bits follow Graphics. RIGHT (8) and HCENTER (1) shift the 42-pixel box left;
            // BOTTOM (0x20) and VCENTER (2) shift it up.
            if ((n5 & 8) != 0) {
                n19 -= 42;
            }
            else if ((n5 & 1) != 0) {
                n19 -= 21;
            }
            if ((n5 & 0x20) != 0) {
                n20 -= Sprite.lineHeight;
            }
            else if ((n5 & 2) != 0) {
                n20 -= Sprite.lineHeight >> 1;
            }
            fillClipped(n19, n20, 42, Sprite.lineHeight);
        }
        drawText(new String(GameCanvas.charBuffer, n11 + 1, GameCanvas.charBuffer.length - n11 - 1), n3, n4, n5);
        Sprite.fontMode = -1;
    }

    private static int drawNumberText(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        drawText(formatNumber(n, n2, n3), n4, n5, n6);
        // Width of the text just drawn, as left in Sprite.lastWidth.
        return Sprite.lastWidth;
    }

    // Formats n right-aligned in the char buffer; n2 places a decimal point, intId >= 0 appends that text.
    private static String formatNumber(final int n, final int intId, final int n2) {
        int n3 = 0;
        int n4;
        if (n < 0) {
            n4 = 1;
        }
        else {
            n4 = 0;
        }
        int n5 = Math.abs(n);
        int n6 = GameCanvas.charBuffer.length - 1;
        if (intId >= 0) {
            final char[] charArray;
            final int length = (charArray = SoundManager.getString(intId).toCharArray()).length;
            final int n7 = n6 - length;
            System.arraycopy(charArray, 0, GameCanvas.charBuffer, n7 + 1, length);
            GameCanvas.charBuffer[n7] = ' ';
            n6 = n7 - 1;
        }
        do {
            ++n3;
            GameCanvas.charBuffer[n6--] = (char)(n5 % 10 + 48);
            n5 /= 10;
            // A '.' goes in after n2 digits, so 12345 with n2 = 2 gives "123.45".
            if (n2 == n3) {
                GameCanvas.charBuffer[n6--] = '.';
            }
            // For string ids 65 and 60, digits are grouped in threes with spaces.
            if ((intId == 65 || intId == 60) && n3 % 3 == 0) {
                GameCanvas.charBuffer[n6--] = ' ';
            }
        } while (n6 >= 0 && n5 > 0);
        if (n4 != 0) {
            GameCanvas.charBuffer[n6--] = '-';
        }
        return new String(GameCanvas.charBuffer, n6 + 1, GameCanvas.charBuffer.length - n6 - 1);
    }

    // Returns the index where the line starting at n2 should break to fit in width n3.
    private static int findLineBreak(final String s, final int n, final int n2, final int n3) {
        final int length = s.length();
        boolean b = true;
        int i = 0;
        int n4 = n2;
        int n5 = n2;
        int n6 = n2;
        // Width grows word by word. Whole words are measured with measureSegment, and each space
        // between words adds 4. n4 is the last point that still fits: a space, or just past a
        // newline or the string end.
        while (i < n3) {
            if (n5 == length || s.charAt(n5) == '\n') {
                if (b) {
                    GameCanvas.enemies[0].measureSegment(s, n6, n5);
                    i += Sprite.lastWidth;
                }
                if (i >= n3) {
                    break;
                }
                // After a newline the next line starts past it. At the string end it starts at
                // length.
                n4 = n5 + ((n5 >= length) ? 0 : 1);
                break;
            }
            else if (b) {
                if (s.charAt(n5) == ' ') {
                    GameCanvas.enemies[0].measureSegment(s, n6, n5);
                    i += Sprite.lastWidth;
                    if (i >= n3) {
                        break;
                    }
                    n4 = n5;
                    b = false;
                }
                else {
                    ++n5;
                }
            }
            else if (s.charAt(n5) == ' ') {
                i += 4;
                ++n5;
            }
            else {
                n6 = n5;
                b = true;
            }
        }
        return n4;
    }

    private static String wrapText(final String s, final int n, final int n2) {
        int i = 0;
        final int length = s.length();
        final StringBuffer sb = new StringBuffer();
        sb.append(s);
        while (i != length) {
            int n3;
            // If not even the first word fits, the break equals the start, and the rest of the
            // text is left as one line.
            if ((n3 = findLineBreak(s, 0, i, n2)) == i) {
                n3 = length;
            }
            if (n3 != length && s.charAt(n3 - 1) != '\n') {
                // The break space is replaced in place, so sb keeps its length and its indices
                // match s. A break that already follows a newline needs no change.
                sb.setCharAt(n3, '\n');
            }
            i = n3;
        }
        return sb.toString();
    }

    private static void drawStringById(final int n, final int n2, final int n3, final int n4) {
        drawText(SoundManager.getString(n), n2, n3, n4);
    }

    private static void drawText(final String s, final int n, final int n2, final int n3) {
        final Sprite sprite = GameCanvas.enemies[0];
        sprite.drawString(GameCanvas.graphics, s, n, n2, n3);
    }

    private static void drawTextOutlined(final String s, final int n, final int n2, final int n3) {
        final Sprite sprite = GameCanvas.enemies[0];
        sprite.drawStringOutlined(GameCanvas.graphics, s, n, n2, n3);
    }

    private static void resetGameState() {
        GameCanvas.hasName = false;
        GameCanvas.playerName = null;
        GameCanvas.altLanguage = false;
        for (int i = 0; i < GameCanvas.choices.length; ++i) {
            GameCanvas.choices[i] = 0;
        }
        for (int j = 0; j < GameCanvas.flagBits.length; ++j) {
            GameCanvas.flagBits[j] = 0;
        }
        GameCanvas.counterE = 0;
        GameCanvas.counterA = 0;
        GameCanvas.counterB = 0;
        GameCanvas.carry = 0;
        GameCanvas.flagA = 0;
        GameCanvas.flagB = 1;
        GameCanvas.counterD = 0;
        for (int k = 0; k < GameCanvas.actorSpawn.length; ++k) {
            for (int l = 0; l < GameCanvas.actorSpawn[k].length; ++l) {
                GameCanvas.actorSpawn[k][l] = 0;
            }
        }
        for (int n = 0; n < GameCanvas.cellFlags.length; ++n) {
            for (int n2 = 0; n2 < GameCanvas.cellFlags[n].length; ++n2) {
                // After a reset, cellFlags, disabledBits, flagB and flagC are 1, and the other
                // counters, flags and tables are 0.
                GameCanvas.cellFlags[n][n2] = 1;
            }
        }
        for (int n3 = 0; n3 < GameCanvas.disabledBits.length; ++n3) {
            GameCanvas.disabledBits[n3] = 1;
        }
        GameCanvas.flagC = 1;
        for (int n4 = 0; n4 < GameCanvas.frameIndices.length; ++n4) {
            GameCanvas.frameIndices[n4] = 0;
        }
        for (int n5 = 0; n5 < GameCanvas.cellKinds.length; ++n5) {
            GameCanvas.cellKinds[n5] = 0;
        }
    }

}
