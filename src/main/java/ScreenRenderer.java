/*
 * Draws the menu, result, upgrade and race overlay screens of a J2ME game, walks its scene tree,
 * loads resources in stages, and saves and loads progress in a record store, all through static
 * state in GameState. Menu screens keep a prebuilt picture in an offscreen image: when redrawAll
 * or a changed flag is set they draw into it between beginOffscreen and endOffscreen, and each
 * frame drawBackground copies it to the screen before cursors and blinking parts go on top.
 * handleNavigation moves the cursor of one depth level, while advanceScene and goBack push and pop
 * sceneTable rows on the history array. In this class progress reaches storage through saveGame,
 * whose byte layout loadGame reads back. runLoadStep must be called repeatedly until it returns
 * true to build the tables these screens read.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ScreenRenderer {
    /**
     * Puts progress back to a new game: money, score, spent and completion go to zero, firstRun is
     * raised again and unlockFlags becomes 65537, which is bits 0 and 16 set. Only memory changes;
     * the save record keeps its old contents until saveGame runs.
     */
    static void resetState() {
        GameState.gold = 0;
        GameState.totalScore = 0;
        GameState.spent = 0;
        GameState.completionPercent = 0;
        GameState.firstRun = true;
        GameState.unlockFlags = 65537;
        GameState.clearPrompt();
        // Party slot 4 becomes -1 while slots 0 to 3 and 5 become zero; drawPartyPanel tests slot
        // 4 against 2 and drawHud tests it against 0, so -1 matches neither.
        GameState.party[4] = -1;
        GameState.party[1] = 0;
        GameState.party[2] = 0;
        GameState.party[0] = 0;
        GameState.party[3] = 0;
        GameState.party[5] = 0;
        // Every character gets option 0 in each of its eight part slots; equipped must have
        // charCount rows of at least eight bytes, the same eight that saveGame copies.
        for (int charIdx = 0; charIdx < GameState.charCount; charIdx++) {
            for (int slot = 0; slot < 8; slot++) {
                GameState.equipped[charIdx][slot] = 0;
            }
        }
        GameState.soundOn = true;
        GameState.dirty = false;
    }

    /**
     * Sums, for each of five stats, the delta of the option picked in each of the eight parts,
     * then turns each sum into a 12-bit fixed-point fraction weighted by that stat's percent in
     * statWeights. Example: a summed delta of 3 with weight 50 gives 3 * 50 << 12 = 614400, and
     * dividing by 100 gives 6144, which scaleByStat reads as 1.5 times its base. picks needs eight
     * entries, each a valid option row of its part.
     */
    private static void accumulateScores(int[] totals, byte[] picks) {
        // Callers pass the same totals array every frame, so it is zeroed before accumulating.
        for (int stat = 0; stat < 5; stat++) {
            totals[stat] = 0;
        }
        for (int part = 0; part < 8; part++) {
            for (int stat = 0; stat < 5; stat++) {
                totals[stat] += GameState.skillDelta[part][picks[part]][stat];
            }
        }
        for (int stat = 0; stat < 5; stat++) {
            // Multiplication binds before the shift, so this is (total * weight) << 12, then
            // divided by 100. runLoadStep reads weights 1 to 4 only and leaves weight 0 at zero.
            totals[stat] = (totals[stat] * GameState.statWeights[stat] << 12) / 100;
        }
    }

    /**
     * Applies a fixed-point modifier to a base stat, base + base * delta / 4096, with the delta of
     * stat 3 negated so a positive total lowers that stat. Example: base 100 and delta 2048 give
     * 150 for most stats and 50 for stat 3. The shift rounds toward negative infinity, so base 10
     * with delta -100 gives 10 + (-1000 >> 12) = 9, while delta +100 leaves it at 10.
     */
    static int scaleByStat(int baseValue, int stat, int[] values) {
        int delta = values[stat];
        if (stat == 3) {
            delta = -delta;
        }
        return baseValue + (baseValue * delta >> 12);
    }

    /**
     * Fills a rectangle trimmed to the current clip of GameState.graphics, returning at once when
     * it lies wholly outside. Example with a clip spanning x 0 to 176: x -10 with w 30 trims to x
     * 0, w 20, and x 170 with w 20 trims to w 6. A rectangle whose right edge just touches the
     * clip's left edge is not rejected but trims to width zero.
     */
    static void fillClippedRect(int x, int y, int w, int h) {
        int clipX = GameState.graphics.getClipX();
        int clipRight = clipX + GameState.graphics.getClipWidth();
        int clipY = GameState.graphics.getClipY();
        int clipBottom = clipY + GameState.graphics.getClipHeight();
        if (x >= clipRight || x + w < clipX || y >= clipBottom || y + h < clipY) {
            return;
        }
        if (x < clipX) {
            w -= clipX - x;
            x += clipX - x;
        }
        if (x + w >= clipRight) {
            w -= x + w - clipRight;
        }
        if (y < clipY) {
            h -= clipY - y;
            y += clipY - y;
        }
        if (y + h >= clipBottom) {
            h -= y + h - clipBottom;
        }
        GameState.graphics.fillRect(x, y, w, h);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        GameState.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Handles one frame of list input for the cursor at index charIdx and reports whether the
     * entry was chosen. While inMenu, a negative reading in key slot 15, 18 or 6 returns true
     * before any movement, on every path including a caught exception; the canExit block only
     * decides whether queueTrack(8, 0, 1) plays. Otherwise upKey and downKey pick which pair of
     * key slots moves the cursor, and changed[charIdx] is set so the caller rebuilds its picture.
     */
    static boolean handleNavigation(int charIdx, int count, int upKey, int downKey, boolean wrap) {
        if (GameState.inMenu && (GameState.keys[15] < 0 || GameState.keys[18] < 0 || GameState.keys[6] < 0)) {
            if (GameState.canExit) {
                try {
                    // When ResourceReader.isSet(0) is true the sound step is skipped.
                    if (ResourceReader.isSet(0)) {
                        return true;
                    }
                    // In scenes 26, 27, 28 and 31 the sound is only considered when
                    // learned[cursor[depth]][0] is non-zero, the same test drawDetailScreen uses
                    // to choose between its cost text and its slot count.
                    if ((GameState.sceneId != 26 && GameState.sceneId != 28 && GameState.sceneId != 31 && GameState.sceneId != 27)
                            || GameState.learned[GameState.cursor[GameState.depth]][0] != 0) {
                        // The track is queued only outside scenes 45, 42 and 12, and then only in
                        // scene 44 with cursor[0] other than 5 or 6, or in scene 18 with cursor[0]
                        // other than 5; every other scene chooses silently.
                        if (GameState.sceneId != 45 && GameState.sceneId != 42 && GameState.sceneId != 12
                                && (GameState.sceneId == 44 && GameState.cursor[0] != 5 && GameState.cursor[0] != 6
                                        || GameState.sceneId == 18 && GameState.cursor[0] != 5)) {
                            ResourceReader.queueTrack(8, 0, 1);
                        }
                        return true;
                    }
                    return true;
                } catch (Exception ex) {
                    return true;
                }
            }
            return true;
        }
        if ((upKey == 11 || upKey == 3) && ((GameState.keys[11] < 0) || (GameState.keys[3] < 0))) {
            // Moving up from index 0 jumps to count - 1 when wrap is set and stays at 0 otherwise.
            // Example: count 4, cursor 0 and wrap true give 3.
            GameState.cursor[charIdx] = GameState.cursor[charIdx] == 0 ? (wrap ? count - 1 : GameState.cursor[charIdx]) : GameState.cursor[charIdx] - 1;
            GameState.changed[charIdx] = true;
        }
        // This pair is tested apart from the first, so upKey picks which keys react: 11 reacts to
        // key slots 11 and 3, 13 to slots 13 and 5.
        if ((upKey == 13 || upKey == 5) && ((GameState.keys[13] < 0) || (GameState.keys[5] < 0))) {
            GameState.cursor[charIdx] = GameState.cursor[charIdx] == 0 ? (wrap ? count - 1 : GameState.cursor[charIdx]) : GameState.cursor[charIdx] - 1;
            GameState.changed[charIdx] = true;
        }
        // Moving down from count - 1 goes back to 0 only when wrap is set; count must be at least
        // 1, since with 0 the test never matches and the cursor steps to 1.
        if ((downKey == 12 || downKey == 9) && ((GameState.keys[12] < 0) || (GameState.keys[9] < 0))) {
            GameState.cursor[charIdx] = GameState.cursor[charIdx] == count - 1 ? (wrap ? 0 : GameState.cursor[charIdx]) : GameState.cursor[charIdx] + 1;
            GameState.changed[charIdx] = true;
        }
        if ((downKey == 14 || downKey == 7) && ((GameState.keys[14] < 0) || (GameState.keys[7] < 0))) {
            GameState.cursor[charIdx] = GameState.cursor[charIdx] == count - 1 ? (wrap ? 0 : GameState.cursor[charIdx]) : GameState.cursor[charIdx] + 1;
            GameState.changed[charIdx] = true;
        }
        return false;
    }

    /**
     * Returns the menu to its root: clears the cursor and changed flag of all ten depth levels,
     * sets depth and sceneCur to 0 and turns inMenu on.
     */
    private static void resetMenu(int unused) {
        for (int slot = 0; slot < 10; slot++) {
            GameState.cursor[slot] = 0;
            GameState.changed[slot] = false;
        }
        GameState.depth = 0;
        GameState.sceneCur = 0;
        GameState.inMenu = true;
    }

    /**
     * Moves into a child of the current sceneTable row: column sceneNo + 3 holds the child's row
     * index, and column 0 of any row holds the scene id passed to goScene. A child of -1 means go
     * back instead. The current row is pushed on history at depth before depth grows by one, so
     * history[0] to history[depth - 1] is the path from the root.
     */
    static void advanceScene(int sceneNo) {
        int next = GameState.sceneTable[GameState.sceneCur][sceneNo + 3];
        if (next == -1) {
            goBack();
            return;
        }
        int sceneId = GameState.sceneTable[next][0];
        GameState.history[GameState.depth] = GameState.sceneCur;
        // The first entry into scene 23 while firstRun is set shows scene 22 instead, with a fade
        // starting from zero, clears firstRun and saves, so the detour is not repeated until
        // resetState or resetSave sets firstRun again. sceneCur still becomes the row whose scene
        // is 23, so later goBack calls return along that path.
        if (sceneId == 23 && GameState.firstRun) {
            GameState.fadeActive = true;
            GameState.fadeTimer = 0;
            GameState.fadeIn = true;
            GameState.fadeDone = false;
            sceneId = 22;
            GameState.firstRun = false;
            // A failed save is ignored so the scene still changes.
            try {
                saveGame();
            } catch (Exception ex) {
            }
        }
        GameState.goScene(sceneId);
        GameState.sceneCur = next;
        GameState.depth++;
    }

    /**
     * Pops one level: the row saved in history at the new depth becomes current and its scene id
     * is shown. At depth 0 nothing changes, so extra back presses at the root are ignored.
     */
    static void goBack() {
        if (GameState.depth > 0) {
            GameState.depth--;
            GameState.sceneCur = GameState.history[GameState.depth];
            GameState.inMenu = true;
            GameState.goScene(GameState.sceneTable[GameState.sceneCur][0]);
        }
    }

    /**
     * Clears the whole 176 by 220 screen to black and draws backdrop frame 0 at its centre (88,
     * 110); top adds frame 1 from the top-left corner and bottom adds the lead party member's item
     * sprite near the bottom.
     */
    static void drawBackdrop(boolean top, boolean bottom) {
        GameState.graphics.setColor(0);
        fillClippedRect(0, 0, 176, 220);
        GameState.backdrop.drawAt(GameState.graphics, 0, 88, 110, 0);
        if (top) {
            GameState.backdrop.drawAt(GameState.graphics, 1, 0, 0, 0);
        }
        if (bottom) {
            // The item sprite is the third column of spriteIndex for party[0], shown at the frame
            // equal to that character's part 0 option; if that sprite is not loaded the step is
            // skipped.
            int charIdx = GameState.party[0];
            int spriteNo = GameState.spriteIndex[charIdx][2];
            int item = GameState.equipped[charIdx][0];
            if (GameState.sprites[spriteNo] == null) {
                return;
            }
            GameState.sprites[spriteNo].setFrame(item);
            GameState.sprites[spriteNo].drawAt(GameState.graphics, 0, 120, 204, 0);
        }
    }

    /**
     * Option 0 toggles music and applies it at once, option 1 toggles soundOn and saves; both need
     * key slot 15, 18 or 6 negative this frame. Returns true only when a toggle happened, so any
     * other option gives false. The music change is not written to storage by this method.
     */
    static boolean toggleOption(int option) {
        boolean changed = false;
        if (option == 0) {
            if (GameState.keys[15] < 0 || GameState.keys[18] < 0 || GameState.keys[6] < 0) {
                GameState.musicOn = !GameState.musicOn;
                GameState.applyAudioSettings();
                changed = true;
            }
        } else if (option == 1 && (GameState.keys[15] < 0 || GameState.keys[18] < 0 || GameState.keys[6] < 0)) {
            GameState.soundOn = !GameState.soundOn;
            changed = true;
            saveGame();
        }
        return changed;
    }

    /**
     * Scrolling menu over optionList: at most seven rows visible, 17 pixels apart from y 58.
     * redrawAll rebuilds the offscreen buffer and resets the cursor; listDirty, set when the window
     * scrolls, rebuilds the buffer's rows alone.
     */
    static void drawItemList() {
        int[] optionList = GameState.optionList;
        // The buffer is rebuilt on a full redraw or when the window scrolled last frame; otherwise
        // the stored picture is reused.
        if (GameState.redrawAll || GameState.listDirty) {
            GameState.listDirty = false;
            if (GameState.redrawAll) {
                GameState.scrollTop = 0;
                // At most seven rows show; a list of 10 gives visibleCount 7 and lets scrollTop
                // reach 3.
                if (optionList.length > 7) {
                    GameState.visibleCount = 7;
                } else {
                    GameState.visibleCount = optionList.length;
                }
                // resetMenu puts cursor[0] and depth at 0, so cursorY starts on the row at y 58.
                resetMenu(0);
                GameState.cursorY = 58 + (GameState.cursor[0] - GameState.scrollTop) * 17;
                GameState.step = 0;
            }
            beginOffscreen();
            GameState.setClip(0, 0, 176, 220);
            drawBackdrop(true, true);
            GameState.fonts[1].setFrame(0);
            // Rows go into the buffer unselected; the cursor row is drawn again over them each
            // frame.
            for (int al = GameState.scrollTop; al < GameState.scrollTop + GameState.visibleCount; al++) {
                int rowPos = 58 + (al - GameState.scrollTop) * 17;
                GameState.sprites[45].drawAt(GameState.graphics, 9, 16, rowPos - 6, 0);
                // Labels 143 and 144 use font 0 and every other label font 1, a choice repeated
                // for the highlighted row below.
                if (optionList[al] == 143 || optionList[al] == 144) {
                    GameState.drawLabel(optionList[al], 0, 88, rowPos, 3, false);
                } else {
                    GameState.drawLabel(optionList[al], 1, 88, rowPos, 3, false);
                }
            }
            GameState.changed[GameState.depth] = false;
            endOffscreen();
        }
        GameState.setClip(0, 0, 176, 220);
        // cursorY comes from the cursor before this frame's input, so the highlight shows the
        // previous position until the next frame.
        GameState.cursorY = 58 + (GameState.cursor[0] - GameState.scrollTop) * 17;
        drawBackground();
        // Reduces to cursor[0], the list index of the highlighted row.
        int rowIdx = (GameState.cursorY - 58) / 17 + GameState.scrollTop;
        if (optionList[rowIdx] == 143 || optionList[rowIdx] == 144) {
            GameState.fonts[0].frame = 2;
        } else {
            GameState.fonts[1].frame = 2;
        }
        GameState.sprites[45].drawAt(GameState.graphics, 8, 16, GameState.cursorY - 7, 0);
        if (optionList[rowIdx] == 143 || optionList[rowIdx] == 144) {
            GameState.drawLabel(optionList[rowIdx], 0, 88, GameState.cursorY, 3, false);
        } else {
            GameState.drawLabel(optionList[rowIdx], 1, 88, GameState.cursorY, 3, false);
        }
        drawCursor(true, -5, GameState.cursorY, false);
        // Choosing an entry follows column cursor[0] + 3 of the current scene row.
        if (handleNavigation(0, optionList.length, 11, 12, true)) {
            advanceScene(GameState.cursor[0]);
        }
        int arrowY = 88;
        if (GameState.scrollTop > 0) {
            GameState.sprites[45].drawAt(GameState.graphics, 6, arrowY, 38, 2);
        }
        if (GameState.scrollTop + GameState.visibleCount < optionList.length) {
            GameState.sprites[45].drawAt(GameState.graphics, 6, arrowY, 172, 0);
        }
        // Scrolling is decided after handleNavigation has already moved the cursor. Going above
        // the window's top scrolls one row; wrapping from the first entry to the last sets
        // scrollTop to length - visibleCount, for example 10 - 7 = 3, so the last row is visible.
        if ((GameState.keys[11] < 0) || (GameState.keys[3] < 0)) {
            if (GameState.cursor[0] < GameState.scrollTop && GameState.scrollTop > 0) {
                GameState.scrollTop--;
                GameState.listDirty = true;
            }
            if (GameState.cursor[0] == optionList.length - 1) {
                GameState.scrollTop = optionList.length - GameState.visibleCount;
                GameState.listDirty = true;
            }
        } else if ((GameState.keys[12] < 0) || (GameState.keys[9] < 0)) {
            // Going below the window scrolls one row and wrapping from the last entry to the first
            // resets scrollTop to 0; listDirty asks the next frame to rebuild the buffer for the
            // new window.
            if (GameState.cursor[0] >= GameState.scrollTop + GameState.visibleCount && GameState.scrollTop + GameState.visibleCount < optionList.length) {
                GameState.scrollTop++;
                GameState.listDirty = true;
            }
            if (GameState.cursor[0] == 0) {
                GameState.scrollTop = 0;
                GameState.listDirty = true;
            }
        }
        GameState.drawSoftKeys(null, ResourceReader.getString(1));
    }

    /**
     * Blacks out a panel centred vertically for panelRows rows plus fixed padding and returns its
     * top. Example: 2 rows give height 17 * 3 + 100 = 151 and top (220 - 151) / 2 = 34. The
     * soft-key strip is cleared too, 35 pixels high when letterbox is on and 14 otherwise, before
     * the soft-key bar is drawn.
     */
    static int showPanel(int panelRows, int unusedId, int leftKeyId, int rightKeyId) {
        int panelH = 17 * (panelRows + 1) + 100;
        int panelY = (220 - panelH) / 2;
        GameState.graphics.setColor(0);
        fillClippedRect(0, panelY, 176, panelH);
        if (GameState.letterbox) {
            fillClippedRect(0, 185, 176, 35);
        } else {
            fillClippedRect(0, 206, 176, 14);
        }
        String leftText = null;
        String rightText = null;
        try {
            // A negative id leaves that soft key empty. The right key is read first; a failing
            // lookup is swallowed, leaving that key and any not yet read as null.
            if (rightKeyId >= 0) {
                rightText = ResourceReader.getString(rightKeyId);
            }
            if (leftKeyId >= 0) {
                leftText = ResourceReader.getString(leftKeyId);
            }
        } catch (Exception e) {
        }
        GameState.drawSoftKeyBar(leftText, rightText, 0);
        return panelY;
    }

    /**
     * Sends all drawing to the offscreen image until endOffscreen. Calls cannot nest, because
     * savedGraphics holds a single context and a second call would store the offscreen one.
     */
    static void beginOffscreen() {
        GameState.savedGraphics = GameState.graphics;
        GameState.graphics = GameState.offscreen;
    }

    /**
     * Restores the context saved by beginOffscreen and clears the saved reference.
     */
    static void endOffscreen() {
        GameState.graphics = GameState.savedGraphics;
        GameState.savedGraphics = null;
    }

    /**
     * Copies the whole offscreen picture to the current context at the origin; menu screens call
     * it each frame before drawing their moving parts.
     */
    static void drawBackground() {
        GameState.graphics.drawImage(GameState.offscreenImage, 0, 0, 0);
    }

    /**
     * Makes sure the image row for option itemIdx of a character's item sprite exists, loading it
     * through loadRow when the rows table, the row or its first image is missing. Returns true
     * only when a load was started.
     */
    static boolean ensureItemLoaded(int charIdx, int itemIdx) {
        boolean loaded = false;
        Sprite sprite = GameState.sprites[GameState.spriteIndex[charIdx][2]];
        if (sprite.rows == null || sprite.rows[itemIdx] == null || sprite.rows[itemIdx][0] == null) {
            sprite.loadRow(itemIdx, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    /**
     * Drops the first image of each loaded row of a character's item sprite; nothing happens
     * before rows exist.
     */
    static void clearItemImages(int charIdx) {
        Sprite sprite = GameState.sprites[GameState.spriteIndex[charIdx][2]];
        if (sprite.rows == null) {
            return;
        }
        // The bound is inclusive, so rows 0 to colorSets[charIdx].length are visited and the rows
        // array needs one more entry than there are colours.
        for (int itemIdx = 0; itemIdx <= GameState.colorSets[charIdx].length; itemIdx++) {
            if (sprite.rows[itemIdx] != null) {
                sprite.rows[itemIdx][0] = null;
            }
        }
    }

    /**
     * Shows a two-choice prompt for the cursor at charIdx and returns true when a choice is made.
     * The text and row backgrounds go into the buffer only when changed or fullRedraw is set, and
     * fullRedraw also starts the cursor on row 0. Each frame draws labels 35 and 36 at y 108 and
     * 125 with the cursor row highlighted.
     */
    static boolean drawSelectionMenu(int charIdx) {
        if (GameState.changed[charIdx] || GameState.fullRedraw) {
            if (GameState.fullRedraw) {
                GameState.cursor[charIdx] = 0;
            }
            GameState.fullRedraw = false;
            GameState.changed[charIdx] = false;
            beginOffscreen();
            GameState.setClip(0, 0, 176, 220);
            drawBackdrop(false, false);
            for (int row = 0; row < 2; row++) {
                GameState.sprites[45].drawAt(GameState.graphics, 9, 16, 108 + row * 17 - 6, 0);
            }
            String text;
            // Scene 35 shows prompt text 204 and every other scene text 27, both wrapped to 156
            // pixels.
            if (GameState.sceneId == 35) {
                text = GameState.wrapText(ResourceReader.getString(204), 2, 156);
            } else {
                text = GameState.wrapText(ResourceReader.getString(27), 2, 156);
            }
            GameState.fonts[2].setFrame(0);
            GameState.drawMultiline(text, 2, 88, 59, 17);
            GameState.drawKeyHints(2, 1, 0);
            endOffscreen();
            GameState.setClip(0, 0, 176, 220);
            GameState.changed[charIdx] = false;
        }
        drawBackground();
        for (int row = 0; row < 2; row++) {
            if (GameState.cursor[charIdx] == row) {
                GameState.fonts[1].setFrame(2);
                GameState.sprites[45].drawAt(GameState.graphics, 8, 16, 108 + row * 17 - 7, 0);
            } else {
                GameState.fonts[1].setFrame(0);
            }
            GameState.drawStringId(row == 1 ? 36 : 35, 1, 88, 108 + row * 17, 3);
        }
        drawCursor(true, -5, 108 + GameState.cursor[charIdx] * 17, false);
        // Key slot 19 returns true with the cursor forced to row 0, so for the caller it is the
        // same as choosing the first row.
        if (GameState.keys[19] < 0) {
            GameState.cursor[charIdx] = 0;
            return true;
        }
        return handleNavigation(charIdx, 2, 11, 12, true);
    }

    /**
     * Picks a text id with randomInt(249, 256) and keeps it wrapped to 106 pixels. Clearing the
     * field first lets the old wrapped bytes be collected before the new ones are made.
     */
    static void loadTitleImage() {
        GameState.wrappedTitle = null;
        GameState.wrappedTitle = GameState.wrapBytes(ResourceReader.getBytes(ResourceReader.randomInt(249, 256)), 0, 106);
    }

    /**
     * Only turns soundOn back on.
     */
    static void markDirty() {
        GameState.soundOn = true;
    }

    /**
     * Picks a frame of sprite 45: 0 for a selected arrow and 2 for an unselected one. With blink
     * on, the frame flips every four ticks, between 0 and 1 when selected and between 2 and 3 when
     * not; at tick 13, 13 % 8 = 5 gives frame 1 for a selected arrow.
     */
    static void drawCursor(boolean selected, int x, int y, boolean blink) {
        int frame = selected ? 0 : 2;
        if (blink) {
            frame = (GameState.tick % 8) < 4 ? 2 : 3;
            if (selected) {
                frame = (GameState.tick % 8) < 4 ? 0 : 1;
            }
        }
        GameState.sprites[45].drawAt(GameState.graphics, frame, x, y, 0);
    }

    /**
     * Formats milliseconds as mm:ss.hh with each part padded to two digits. Example: 83456 gives
     * minutes 1, seconds 23 and hundredths 45, so "01:23.45". Minutes are not capped, so 6000000
     * gives "100:00.00".
     */
    private static String formatTime(long millis, int unused) {
        int minutes = (int) (millis / 60000);
        int seconds = (int) (millis % 60000 / 1000);
        int hundredths = (int) (millis % 1000) / 10;
        String minStr;
        String result = minStr = minutes < 10 ? "0" : "";
        String secStr = result + minutes + ":";
        result = secStr + (seconds < 10 ? "0" : "") + seconds;
        result = result + "." + (hundredths < 10 ? "0" : "") + hundredths;
        return result;
    }

    /**
     * Renders an integer with spaced digit groups and a trailing " $". Example 1234567: the loop
     * emits 7, 6 and 5, then puts a space before 4 because count is 3 and rest differs from abs,
     * giving "4 567", goes on to "234 567", and the last digit 1 gets its own space, ending as "1
     * 234 567 $". Values below 10, such as 5, skip the loop and become "5 $"; negatives keep their
     * sign in front.
     */
    public static String formatNumber(int value) {
        String sign = value < 0 ? "-" : "";
        int abs = Math.abs(value);
        String output = "";
        int rest = abs;
        int count = 0;
        // Digits are collected from the right, with a space between groups of three.
        while (rest >= 10) {
            int digit = rest % 10;
            // The rest != abs test stops a space from going after the units digit on the first
            // pass, when count is also 0.
            output = digit + ((count % 3 == 0) && (rest != abs) ? " " : "") + output;
            rest /= 10;
            count++;
        }
        output = sign + rest + ((count % 3 == 0) && (rest != abs) ? " " : "") + output + " $";
        return output;
    }

    /**
     * Tallies a results screen: nine stat rows count up one after another, then the earnings total
     * appears. The title, frame and labels are drawn into the buffer, and a finished row's value
     * is baked in too, so later frames only redraw rows still counting. Once the list is done a
     * confirm press saves and moves on; before that it calls stepCounter with step 0 on all nine
     * rows and marks the list done.
     */
    static void drawStatusScreen() {
        int shift = 0;
        int titleY = 31;
        // In modes 1, 4, 5, 7 and 8, or in challenge mode, with a slot present, everything moves
        // 10 pixels up.
        if (GameState.hasSlot && (GameState.mode == 4 || GameState.mode == 5 || GameState.mode == 1 || GameState.mode == 7 || GameState.mode == 8 || GameState.challengeMode)) {
            shift = -10;
        }
        if (GameState.redrawAll) {
            // pendingMask -1 sets every bit: bit r means row r's label still has to go into the
            // buffer, and bit r + 16 means its value is still drawn directly each frame.
            GameState.pendingMask = -1;
            GameState.listDone = false;
            GameState.timer = 0;
            GameState.statRows[0][0] = 0;
            // Rows 1 to 8 get counter [0] at 0 and target [1] taken from values through column 2
            // of rowMap; row 0 only has its counter reset.
            for (int row = 1; row <= 8; row++) {
                GameState.statRows[row][0] = 0;
                GameState.statRows[row][1] = GameState.values[GameState.rowMap[row][2]];
            }
            beginOffscreen();
            GameState.drawScreenFrame(ResourceReader.getString(157), 0, 62, null, ResourceReader.getString(0), false, false);
            int titleId = 264;
            // With a slot the title is 263, and outside the listed modes the slot's name is drawn
            // at y 34, in frame 0 for slots 1 and 2 and frame 1 otherwise, pushing the title up to
            // y 22.
            if (GameState.hasSlot) {
                titleId = 263;
                if (GameState.mode != 4 && GameState.mode != 5 && GameState.mode != 1 && GameState.mode != 7 && GameState.mode != 8 && !GameState.challengeMode) {
                    int slot = GameState.slot;
                    GameState.fonts[2].width(slot + 148);
                    int frame = 1;
                    if (slot == 1 || slot == 2) {
                        frame = 0;
                    }
                    GameState.fonts[2].setFrame(frame);
                    GameState.drawStringId(slot + 288, 2, 88, 34, 17);
                    titleY = 22;
                }
            }
            GameState.fonts[1].setFrame(2);
            GameState.drawText(ResourceReader.getString(titleId), 1, 88, titleY + shift, 17);
            endOffscreen();
        }
        drawBackground();
        GameState.fonts[0].setFrame(0);
        GameState.fonts[1].setFrame(1);
        // Rows sit 14 pixels apart from y 46. A row's label is drawn once, then stepCounter is
        // given a step of one twentieth of the row's target, 10 for a target of 200.
        for (int row = 0; row < 9; row++) {
            if (row != 9 || GameState.mode == 5 && GameState.hasSlot) {
                if ((GameState.pendingMask & 1 << row) != 0) {
                    beginOffscreen();
                    GameState.drawLabel(row + 292, 0, 20, 46 + row * 14 + shift, 20, false);
                    endOffscreen();
                    GameState.pendingMask &= ~(1 << row);
                }
                if ((GameState.pendingMask & 1 << row + 16) != 0) {
                    GameState.drawText(formatNumber(GameState.statRows[row][0]), 1, 156, 46 + row * 14 + shift, 24);
                }
                // While a row is still counting the loop stops, so later rows wait; once
                // stepCounter returns true the final value is drawn into the buffer and the row's
                // direct-draw bit cleared.
                if (!GameState.stepCounter(GameState.statRows[row], GameState.statRows[row][1] / 20)) {
                    break;
                }
                beginOffscreen();
                GameState.drawText(formatNumber(GameState.statRows[row][0]), 1, 156, 46 + row * 14 + shift, 24);
                endOffscreen();
                GameState.pendingMask &= ~(1 << row + 16);
            }
            // listDone is set only when the loop reaches row 8 without breaking.
            if (row == 8) {
                GameState.listDone = true;
            }
        }
        if (GameState.listDone) {
            GameState.fonts[1].setFrame(2);
            GameState.drawText(ResourceReader.getString(207), 1, 20, 176, 20);
            GameState.drawText(formatNumber(GameState.earnings), 1, 156, 176, 24);
        }
        // A confirm press after the tally saves, then goes to scene 37 if reward is positive,
        // otherwise to scene 38 with page and scroll reset for drawScoreScreen.
        if ((GameState.keys[15] < 0) || (GameState.keys[18] < 0) || (GameState.keys[6] < 0)) {
            if (GameState.listDone) {
                saveGame();
                if (GameState.reward > 0) {
                    GameState.goScene(37);
                } else {
                    GameState.goScene(38);
                    GameState.pageIndex = 0;
                    GameState.itemScroll = 0;
                }
            } else {
                for (int retryIndex = 0; retryIndex < 9; retryIndex++) {
                    GameState.stepCounter(GameState.statRows[retryIndex], 0);
                }
                GameState.listDone = true;
            }
        }
    }

    /**
     * Shows the reward panel after a result: a digit-by-digit reward amount, the running
     * totalScore, and after a wait a box with the value of computeRank() - 1. It leaves with
     * saveGame and scene 38 once timer goes below zero, either when the box's time runs out or
     * when a confirm press finds no bonus.
     */
    static void drawPartyPanel() {
        // When party slot 4 is 2 the score lines shift 35 pixels right and a wrapped message 277
        // replaces the slot title.
        int shift = GameState.party[4] == 2 ? 35 : 0;
        if (GameState.redrawAll) {
            GameState.awaitingInput = false;
            beginOffscreen();
            GameState.timer = 0;
            GameState.introPending = true;
            GameState.drawScreenFrame(ResourceReader.getString(157), 0, 62, null, ResourceReader.getString(0), false, true);
            if (GameState.party[4] == 2) {
                GameState.fonts[0].setFrame(0);
                GameState.drawMultilineBytes(GameState.wrapBytes(ResourceReader.getBytes(277), 0, 176), 0, 88, 43, 17);
            } else {
                int titleY = 31;
                if (GameState.mode != 4 && GameState.mode != 5 && GameState.mode != 5 && GameState.mode != 1 && GameState.mode != 7 && GameState.mode != 8 && !GameState.challengeMode) {
                    int slot = GameState.slot;
                    GameState.fonts[2].width(slot + 148);
                    int frame = 1;
                    if (slot == 1 || slot == 2) {
                        frame = 0;
                    }
                    GameState.fonts[2].setFrame(frame);
                    GameState.drawStringId(slot + 288, 0, 88, 34, 17);
                    titleY = 22;
                }
                GameState.fonts[0].setFrame(0);
                GameState.drawText(ResourceReader.getString(263), 0, 88, titleY, 17);
            }
            GameState.fonts[0].setFrame(0);
            GameState.drawStringId(275, 0, shift + 88, 80, 17);
            // Splits reward into three decimal digits drawn with font 2 glyphs from id 147,
            // centred with 6 pixel gaps. Example with glyph widths of 10: with a hundreds digit
            // the start is (176 - 42) >> 1 = 67; without one, w1 becomes -6 so the tens digit
            // lands on startX = (176 - 26) >> 1 = 75. A plus sign sits 6 pixels left of the first
            // digit.
            int hundreds = GameState.reward / 100;
            int tens = GameState.reward % 100 / 10;
            int units = GameState.reward % 10;
            int w1 = GameState.fonts[2].width(hundreds + 147);
            int w2 = GameState.fonts[2].width(tens + 147);
            int w3 = GameState.fonts[2].width(units + 147);
            GameState.fonts[2].setFrame(1);
            int startX;
            if (hundreds > 0) {
                startX = (176 - (w1 + w2 + w3 + 12) >> 1) + shift;
                GameState.fonts[2].drawAt(GameState.graphics, hundreds + 147, startX, 95, 0);
            } else {
                startX = (176 - (w2 + w3 + 6) >> 1) + shift;
                w1 = -6;
            }

            int x2 = startX + w1 + 6;
            int x3 = x2 + w2 + 6;
            GameState.fonts[2].drawAt(GameState.graphics, tens + 147, x2, 95, 0);
            GameState.fonts[2].drawAt(GameState.graphics, units + 147, x3, 95, 0);
            GameState.drawText("+", 2, startX - 6, 100, 24);
            endOffscreen();
        }
        drawBackground();
        GameState.fonts[0].setFrame(0);
        GameState.drawText(ResourceReader.getString(275) + ": " + GameState.totalScore, 0, shift + 88, 145, 17);
        // introPending waits for bonusAvailable; once it is true the box timer starts at 12288.
        if (GameState.introPending) {
            if (GameState.bonusAvailable) {
                GameState.introPending = false;
                GameState.timer = 12288L;
            }
        } else if (GameState.timer > 0) {
            // While the timer runs the rank box is drawn straight to the screen over the buffer
            // copy. A value of 10 or more is split into two glyphs on either side of x 88, and a
            // single digit is centred.
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(18, 60, 140, 70);
            GameState.fonts[0].setFrame(0);
            GameState.drawStringId(276, 0, 88, 70, 17);
            int digit = GameState.computeRank() - 1;
            if (digit >= 10) {
                int tensId = 147 + digit / 10;
                int tensX = 88 - GameState.fonts[2].width(tensId) - 2;
                GameState.fonts[2].drawAt(GameState.graphics, tensId, tensX, 85, 0);
                int unitsId = 147 + digit % 10;
                GameState.fonts[2].drawAt(GameState.graphics, unitsId, 90, 85, 0);
            } else {
                int digitId = digit + 147;
                int digitX = 176 - GameState.fonts[2].width(digitId) >> 1;
                GameState.fonts[2].drawAt(GameState.graphics, digitId, digitX, 85, 0);
            }
            // The timer drops by frameDelta each frame; landing exactly on 0 becomes -1 so the
            // exit test below fires, and overshooting below 0 exits directly.
            GameState.timer -= GameState.frameDelta;
            if (GameState.timer == 0) {
                GameState.timer = -1L;
            }
        }
        // A confirm press clears the prompt, ends the wait, and either starts the box timer when a
        // bonus is available or makes the screen exit on this frame.
        if ((GameState.keys[15] < 0) || (GameState.keys[18] < 0) || (GameState.keys[6] < 0)) {
            GameState.clearPrompt();
            GameState.introPending = false;
            if (GameState.bonusAvailable) {
                GameState.timer = 12288L;
            } else {
                GameState.timer = -1L;
            }
        }
        if (GameState.timer < 0L) {
            saveGame();
            GameState.goScene(38);
            GameState.pageIndex = 0;
            GameState.itemScroll = 0;
        }
    }

    /**
     * Leaves the score pages: resets the counters when counters[0] is below 8, shows scene 16,
     * returns the menu to its root and follows child column 4 of row 0.
     */
    private static void endSection() {
        if (ResourceReader.counters[0] < 8) {
            ResourceReader.resetCounters();
        }
        GameState.goScene(16);
        resetMenu(0);
        advanceScene(1);
    }

    /**
     * Steps through five pages of entries listed in pages, three at a time. Each entry packs a
     * kind in its upper 16 bits and a category in its lower 16, and a -1 entry or the array end
     * closes the list. A null page is skipped, and leaving page 4 or having no pages at all calls
     * endSection.
     */
    static void drawScoreScreen() {
        if (GameState.redrawAll) {
            beginOffscreen();
            GameState.drawScreenFrame(ResourceReader.getString(247), 0, 62, null, ResourceReader.getString(168), false, true);
            GameState.fonts[1].setFrame(0);
            endOffscreen();
            // On the first frame, unless ResourceReader.isSet(0) is true, track 1 starts and is
            // queued again after the audio settings are applied.
            if (!ResourceReader.isSet(0)) {
                ResourceReader.startTrack(1, 0);
                GameState.applyAudioSettings();
                ResourceReader.queueTrack(1, 0, 1);
            }
        }
        if (GameState.pages == null) {
            endSection();
            return;
        }
        if (GameState.pages[GameState.pageIndex] == null) {
            if (GameState.pageIndex == 4) {
                endSection();
            } else {
                GameState.pageIndex++;
                GameState.itemScroll = 0;
            }
            return;
        }
        drawBackground();
        GameState.drawMultiline(GameState.wrapText(ResourceReader.getString(258 + GameState.pageIndex), 1, 176), 1, 88, 32, 17);
        String text = null;
        int textX = 0;
        int textY = 0;
        int textH = 0;
        int spriteNo = 0;
        int frameNo = 0;
        int spriteX = 0;
        int spriteY = 0;
        int count = 0;
        int total = 0;
        // count numbers only the entries drawn in the window, for their vertical place, while
        // total counts every entry for the scroll arrows.
        for (int idx = 0; idx < GameState.pages[GameState.pageIndex].length && GameState.pages[GameState.pageIndex][idx] != -1; idx++) {
            if (idx >= GameState.itemScroll && idx < GameState.itemScroll + 3) {
                int kind = GameState.pages[GameState.pageIndex][idx] >> 16;
                int cat = GameState.pages[GameState.pageIndex][idx] & 0xFFFF;
                // Page 0 shows the name from itemTable with portrait cat, page 1 an itemTable name
                // and a skillTable name with an icon frame from skillTable, page 2 a name and item
                // sprite from spriteIndex, and page 3 a part name and option name with the part's
                // base icon. Two-line entries stack 30 pixels apart from y 83.
                if (GameState.pageIndex == 0) {
                    text = ResourceReader.getString(GameState.itemTable[cat][1]);
                    spriteNo = cat;
                    frameNo = 0;
                    textX = 88;
                    textY = 63;
                    textH = 17;
                    spriteX = 88;
                    spriteY = 95;
                } else if (GameState.pageIndex == 1) {
                    String name = ResourceReader.getString(GameState.itemTable[kind][1]);
                    text = name + "\n" + ResourceReader.getString(GameState.skillTable[cat][0]);
                    textX = 60;
                    textY = 83 + count * 30;
                    textH = 20;
                    spriteNo = 34;
                    frameNo = GameState.skillTable[cat][1];
                    spriteX = 30;
                    spriteY = textY - 6;
                } else if (GameState.pageIndex == 2) {
                    text = ResourceReader.getString(GameState.spriteIndex[cat][3]);
                    textX = 88;
                    textY = 100;
                    textH = 17;
                    spriteNo = GameState.spriteIndex[cat][2];
                    frameNo = 0;
                    spriteX = 88;
                    spriteY = 184;
                } else if (GameState.pageIndex == 3) {
                    String name = ResourceReader.getString(GameState.skillNameIds[kind]);
                    text = name + "\n" + ResourceReader.getString(GameState.skillStrings[kind][cat]);
                    textX = 60;
                    textY = 83 + count * 30;
                    textH = 20;
                    spriteNo = 34;
                    frameNo = GameState.skillBase[kind];
                    spriteX = 30;
                    spriteY = textY - 3;
                }
                GameState.fonts[0].setFrame(0);
                GameState.fonts[0].setFrame(0);
                // A text ending in 'i' is drawn with every 'i' turned into a space, and raw glyph
                // 85 of font 0 is drawn 15 pixels right of textX.
                if (text.charAt(text.length() - 1) == 'i') {
                    text = text.replace('i', ' ');
                    GameState.fonts[0].drawRaw(GameState.graphics, 85, textX + 15, textY, 0);
                }
                GameState.drawText(text, 0, textX, textY, textH);
                GameState.setClip(0, 0, 176, 220);
                // Page 0 draws a white band and then an inner band coloured by portrait index 0 to
                // 4; any other index keeps the white.
                if (GameState.pageIndex == 0) {
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(0, 75, 176, 86);
                    if (spriteNo == 0) {
                        GameState.graphics.setColor(4826879);
                    } else if (spriteNo == 1) {
                        GameState.graphics.setColor(12554847);
                    } else if (spriteNo == 2) {
                        GameState.graphics.setColor(330078);
                    } else if (spriteNo == 3) {
                        GameState.graphics.setColor(16372875);
                    } else if (spriteNo == 4) {
                        GameState.graphics.setColor(8805768);
                    }
                    GameState.graphics.fillRect(0, 77, 176, 82);
                    GameState.portraits[spriteNo].drawAt(GameState.graphics, frameNo, spriteX, spriteY, 0);
                } else {
                    // Other pages clip sprites to a height of 191 so nothing is drawn below y 191.
                    GameState.setClip(0, 0, 176, 191);
                    GameState.sprites[spriteNo].drawAt(GameState.graphics, frameNo, spriteX, spriteY, 0);
                }
                GameState.setClip(0, 0, 176, 220);
                count++;
            }
            total++;
        }
        if (GameState.itemScroll > 0) {
            GameState.sprites[45].drawAt(GameState.graphics, 6, 88, 70, 2);
        }
        if (GameState.itemScroll + 3 < total) {
            GameState.sprites[45].drawAt(GameState.graphics, 6, 88, 172, 0);
        }
        // A confirm press turns the page even when entries remain below.
        if ((GameState.keys[15] < 0) || (GameState.keys[18] < 0) || (GameState.keys[6] < 0)) {
            if (GameState.pageIndex == 4) {
                endSection();
            } else {
                GameState.pageIndex++;
                GameState.itemScroll = 0;
            }
        }
        // Up and down scroll by one entry, keeping itemScroll between 0 and total - 3.
        if ((GameState.keys[11] < 0) || (GameState.keys[3] < 0)) {
            if (GameState.itemScroll > 0) {
                GameState.itemScroll--;
            }
        } else if (((GameState.keys[12] < 0) || (GameState.keys[9] < 0)) && GameState.itemScroll + 3 < total) {
            GameState.itemScroll++;
        }
    }

    /**
     * Shows a summary built once into the buffer: rank label 279 + rankIndex, completionPercent
     * with a percent sign, and five labelled values where the fourth is shown out of 10 and the
     * fifth out of 3. Later frames only copy the buffer and wait for key slot 19 to go back.
     */
    static void drawStatsScreen() {
        if (GameState.redrawAll) {
            GameState.beginSection();
            beginOffscreen();
            GameState.drawScreenFrame(ResourceReader.getString(158), 0, 0, ResourceReader.getString(2), null, false, true);
            GameState.fonts[1].setFrame(0);
            GameState.drawStringId(278, 1, 88, 55, 17);
            GameState.fonts[1].setFrame(1);
            GameState.drawStringId(279 + GameState.rankIndex, 1, 88, 70, 17);
            GameState.fonts[1].setFrame(0);
            GameState.drawText(ResourceReader.getString(161), 1, 130, 150, 24);
            GameState.drawText(new StringBuffer().append(String.valueOf(GameState.completionPercent)).append("%").toString(), 1, 135, 150, 20);
            GameState.fonts[0].setFrame(0);
            GameState.fonts[2].setFrame(0);
            int rowY = 90;
            for (int i = 0; i < 5; i++) {
                GameState.drawText(ResourceReader.getString(LabelIds.statLabelIds[i]), 2, 105, rowY, 24);
                String value = String.valueOf(GameState.summaryValues[i]);
                if (i == 3) {
                    value = new StringBuffer().append(value).append("/10").toString();
                } else if (i == 4) {
                    value = new StringBuffer().append(value).append("/3").toString();
                }
                GameState.drawText(value, 2, 110, rowY - 1, 20);
                rowY += 11;
            }
            endOffscreen();
        }
        drawBackground();
        if (GameState.keys[19] < 0) {
            goBack();
        }
    }

    /**
     * Lists the options of one part, buys or equips them and previews their stats.
     * GameState.charIdx holds the part index here, used for skillCount, flagArr and the equipped
     * column, while the local charIdx is the lead party member from party[0]. Part 0 shows colour
     * swatches from colorSets instead of named options. flagArr value 0 shows a lock, 1 a blinking
     * marker and a price, and 2 is what a purchase stores.
     */
    static void drawUpgradeScreen() {
        int charIdx = GameState.party[0];
        int rowY = 84;
        int maxRows = GameState.skillCount[GameState.charIdx];
        // drawPartyPanelEquip opens the offscreen buffer when the scene is 31 and this level
        // changed or redrawAll is set, so the list box below lands in the buffer and the
        // endOffscreen here closes it.
        drawPartyPanelEquip(GameState.charIdx);
        if (GameState.changed[GameState.depth] || GameState.redrawAll) {
            if (GameState.redrawAll) {
                // On entry the cursor starts on the option equipped in this part.
                GameState.cursor[GameState.depth] = GameState.equipped[charIdx][GameState.charIdx];
            }
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect(21, 78, 136, 44);
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(22, 79, 134, 42);
            if (GameState.charIdx != 0) {
                for (int opt = 0; opt < maxRows; opt++) {
                    if (GameState.cursor[GameState.depth] == opt) {
                        GameState.fonts[0].setFrame(3);
                    } else {
                        GameState.fonts[0].setFrame(0);
                    }
                    String text;
                    if (opt == 0) {
                        text = ResourceReader.getString(240);
                    } else {
                        text = ResourceReader.getString(GameState.skillStrings[GameState.charIdx][opt]);
                    }
                    GameState.drawText(text, 0, 51, rowY, 20);
                    if (GameState.flagArr[GameState.charIdx][opt] == 1) {
                        // The price is the option's first delta byte times 1000, so 5 reads "5 000
                        // $".
                        String cost = formatNumber(GameState.skillDelta[GameState.charIdx][opt][0] * 1000);
                        GameState.drawText(cost, 0, 146, rowY, 24);
                    }
                    rowY += 9;
                }
            } else {
                for (int i = 0; i < GameState.colorSets[charIdx].length; i++) {
                    if (i == GameState.cursor[GameState.depth]) {
                        GameState.graphics.setColor(5560319);
                        GameState.graphics.fillRect(39, rowY - 2, 104, 9);
                    }
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(41, rowY, 100, 5);
                    GameState.graphics.setColor(GameState.colorSets[charIdx][i]);
                    GameState.graphics.fillRect(42, rowY + 1, 98, 3);
                    rowY += 9;
                }
            }
            endOffscreen();
            GameState.changed[GameState.depth] = false;
        }
        drawBackground();
        // Stats 1 to 4 are compared: statB uses the previewed options in equipTmp and statA the
        // equipped ones, both applied to the lead member's base stat row.
        short[] stats = GameState.statTable[GameState.party[0]];
        accumulateScores(GameState.statB, GameState.equipTmp);
        accumulateScores(GameState.statA, GameState.equipped[GameState.party[0]]);
        int rowYs = 26;
        for (int i = 0; i < 4; i++) {
            GameState.fonts[0].setFrame(0);
            GameState.setStatRow(scaleByStat(stats[i], i + 1, GameState.statA), scaleByStat(stats[i], i + 1, GameState.statB), i, 80, rowYs);
            rowYs += 9;
        }
        if (GameState.promptOn) {
            String text = "";
            int dialogStyle = 1;
            int idx = GameState.cursor[GameState.depth];
            int price = GameState.skillDelta[GameState.charIdx][idx][0] * 1000;
            if (GameState.flagArr[GameState.charIdx][idx] == 1) {
                if (GameState.gold < price) {
                    text = ResourceReader.getString(33);
                } else {
                    text = ResourceReader.getString(28);
                    dialogStyle = 0;
                }
            }
            // dialogStyle 0 is used only when the option is for sale and gold covers its price,
            // and then the price is drawn on the dialog as well.
            int choice = GameState.choose(text, dialogStyle, 64, 138, 58);
            if (dialogStyle == 0) {
                GameState.fonts[0].setFrame(3);
                GameState.drawTextEx(formatNumber(price), 0, 88, 78, 17, false);
            }
            // A confirmed purchase marks the option owned and moves the price from gold to spent.
            // It then saves at once and asks for the list and panel to be redrawn, even when the
            // save fails.
            if (choice == 1) {
                try {
                    GameState.flagArr[GameState.charIdx][idx] = 2;
                    GameState.gold -= price;
                    GameState.spent += price;
                    saveGame();
                } catch (Exception e) {
                }
                GameState.changed[GameState.depth] = true;
                GameState.refreshPanel = true;
            }
        } else {
            for (int row = 0; row < maxRows; row++) {
                rowY = 84 + row * 9 - 2;
                if (GameState.cursor[GameState.depth] == row) {
                    // The arrow nudges 2 pixels left on ticks 5 to 9 of every 10.
                    int blinkX = ((GameState.tick % 10) < 5) ? 0 : -2;
                    GameState.sprites[45].drawAt(GameState.graphics, 7, blinkX + 26, rowY, 0);
                }
                // In parts above 0, option rows after the first show a lock for flag 0 and a
                // blinking marker for flag 1.
                if (row > 0 && GameState.charIdx > 0) {
                    if (GameState.flagArr[GameState.charIdx][row] == 0) {
                        GameState.sprites[32].drawAt(GameState.graphics, 3, 33, rowY, 0);
                    } else if (GameState.flagArr[GameState.charIdx][row] == 1 && (GameState.tick % 10) < 5) {
                        GameState.sprites[32].drawAt(GameState.graphics, 6, 33, rowY, 0);
                    }
                }
            }
            // When the option under the cursor has flag 0, the lower-left 88 by 15 strip is
            // repainted with the backdrop before the soft keys are drawn.
            if (GameState.flagArr[GameState.charIdx][GameState.cursor[GameState.depth]] == 0) {
                GameState.graphics.setClip(0, 205, 88, 15);
                GameState.backdrop.drawAt(GameState.graphics, 0, 88, 110, 0);
                GameState.graphics.setClip(0, 0, 176, 220);
            }
            String text = null;
            // The right soft key reads 24 for a flag 1 option with no prompt open, 1 for other
            // unlocked options, and stays empty for flag 0.
            if (GameState.flagArr[GameState.charIdx][GameState.cursor[GameState.depth]] != 0) {
                if (GameState.flagArr[GameState.charIdx][GameState.cursor[GameState.depth]] == 1 && !GameState.promptOn) {
                    text = ResourceReader.getString(24);
                } else {
                    text = ResourceReader.getString(1);
                }
            }
            GameState.drawSoftKeys(ResourceReader.getString(2), text);
            // The list length is the colour count for part 0 and skillCount for other parts.
            if (handleNavigation(GameState.depth, (GameState.charIdx == 0 ? GameState.colorSets[charIdx].length : maxRows), 11, 12, true)) {
                // Choosing an option with flag 1 past index 0 in a part above 0 opens the purchase
                // prompt; any other option whose flag is not 0 is equipped directly.
                if (GameState.charIdx != 0 && GameState.cursor[GameState.depth] > 0 && GameState.flagArr[GameState.charIdx][GameState.cursor[GameState.depth]] == 1) {
                    GameState.promptOn = true;
                    GameState.hint = 1;
                } else if (GameState.flagArr[GameState.charIdx][GameState.cursor[GameState.depth]] != 0) {
                    // Equipping stores the option, follows child column 3 of the scene row and
                    // saves.
                    GameState.equipped[charIdx][GameState.charIdx] = (byte) GameState.cursor[GameState.depth];
                    advanceScene(0);
                    saveGame();
                }
            }
            // Every up or down press copies the new cursor into equipTmp so the stat preview
            // follows it.
            if (GameState.keys[11] < 0 || GameState.keys[3] < 0 || GameState.keys[12] < 0 || GameState.keys[9] < 0) {
                GameState.equipTmp[GameState.charIdx] = (byte) GameState.cursor[GameState.depth];
            }
            // Back restores the cursor to the equipped option and leaves; equipTmp keeps the last
            // previewed value.
            if (GameState.keys[19] < 0) {
                GameState.cursor[GameState.depth] = GameState.equipped[charIdx][GameState.charIdx];
                goBack();
            }
        }
    }

    /**
     * Picks which part to edit from a sliding row of part icons plus one extra entry at index
     * skillBase.length. On entry the cursor starts at 0 after scene 23 and on the last edited part
     * otherwise, and equipTmp is reset to the lead member's equipped options. Choosing a part
     * stores it in GameState.charIdx and follows child column 3; choosing the extra entry sets
     * part 0 and follows column 4.
     */
    static void drawEquipScreen() {
        if (GameState.redrawAll) {
            if (GameState.prevSceneId == 23) {
                GameState.cursor[GameState.depth] = 0;
            } else {
                GameState.cursor[GameState.depth] = GameState.charIdx;
            }
            int charIdx = GameState.party[0];
            for (int slot = 0; slot < 8; slot++) {
                GameState.equipTmp[slot] = GameState.equipped[charIdx][slot];
            }
        }
        int charIdx = GameState.party[0];
        drawPartyPanelEquip(GameState.cursor[GameState.depth]);
        drawCursor(false, 28, 94, true);
        drawCursor(true, 150, 94, true);
        if (handleNavigation(GameState.depth, GameState.skillBase.length + 1, 13, 14, true)) {
            if (GameState.cursor[GameState.depth] != GameState.skillBase.length) {
                GameState.charIdx = GameState.cursor[GameState.depth];
                advanceScene(0);
            } else {
                GameState.charIdx = 0;
                advanceScene(1);
            }
        }
        // A press in either direction starts a 25 pixel slide that eases by 10 per frame, 25, 15,
        // 5, 0, and resets the preview of the part just left and the one just entered.
        // handleNavigation has already moved the cursor, so going from 4 to 3 resets parts 3 and
        // (3 + 1) % 8 = 4; landing on the extra entry resets nothing.
        if ((GameState.keys[13] < 0) || (GameState.keys[5] < 0)) {
            GameState.scrollOffset = -25;
            if (GameState.cursor[GameState.depth] != GameState.skillBase.length) {
                int next = (GameState.cursor[GameState.depth] + 1) % 8;
                GameState.equipTmp[GameState.cursor[GameState.depth]] = GameState.equipped[charIdx][GameState.cursor[GameState.depth]];
                GameState.equipTmp[next] = GameState.equipped[charIdx][next];
            }
        } else if ((GameState.keys[14] < 0) || (GameState.keys[7] < 0)) {
            GameState.scrollOffset = 25;
            if (GameState.cursor[GameState.depth] != GameState.skillBase.length) {
                int prev = (GameState.cursor[GameState.depth] + 8 - 1) % 8;
                GameState.equipTmp[GameState.cursor[GameState.depth]] = GameState.equipped[charIdx][GameState.cursor[GameState.depth]];
                GameState.equipTmp[prev] = GameState.equipped[charIdx][prev];
            }
        }
        if (GameState.scrollOffset > 0) {
            GameState.scrollOffset -= 10;
            if (GameState.scrollOffset < 0) {
                GameState.scrollOffset = 0;
            }
        } else if (GameState.scrollOffset < 0) {
            GameState.scrollOffset += 10;
            if (GameState.scrollOffset > 0) {
                GameState.scrollOffset = 0;
            }
        }
        if (GameState.keys[19] < 0) {
            goBack();
        }
    }

    /**
     * Draws the shared panel of the part screens around part charIdx. redrawAll or refreshPanel
     * rebuilds the frame, portrait and stat labels in the buffer, with stat values only in scene
     * 30; redrawAll, or a change in scene 31, rebuilds the item preview at the previewed part 0
     * option. Then a row of five part icons starts at charIdx and wraps past the extra entry at
     * index skillBase.length, with the part's name and equipped option below.
     */
    private static void drawPartyPanelEquip(int charIdx) {
        short[] stats;
        int charIdx2 = GameState.party[0];
        int rowY;
        if (GameState.redrawAll || GameState.refreshPanel) {
            beginOffscreen();
            GameState.scrollOffset = 0;
            GameState.drawScreenFrame(ResourceReader.getString(146), 0, 110, ResourceReader.getString(2), ResourceReader.getString(1), false, true);
            int portrait = GameState.spriteIndex[charIdx2][4];
            GameState.sprites[46].drawAt(GameState.graphics, portrait, 35, 148, 0);
            stats = GameState.statTable[GameState.party[0]];
            accumulateScores(GameState.statB, GameState.equipTmp);
            accumulateScores(GameState.statA, GameState.equipped[GameState.party[0]]);
            rowY = 26;
            for (int i = 0; i < 4; i++) {
                GameState.fonts[0].setFrame(0);
                StringBuffer buffer;
                int labelId;
                if (i != 2) {
                    buffer = new StringBuffer();
                    labelId = StatLabels.labelIds[i];
                } else {
                    buffer = new StringBuffer();
                    // Row 2's label depends on soundOn, 196 when on and 197 when off.
                    labelId = GameState.soundOn ? 196 : 197;
                }
                GameState.drawTextEx(buffer.append(ResourceReader.getString(labelId)).append(":").toString(), 0, 70, rowY, 24, false);
                GameState.sprites[32].drawAt(GameState.graphics, 4, 80, rowY, 0);
                if (GameState.sceneId == 30) {
                    GameState.setStatRow(scaleByStat(stats[i], i + 1, GameState.statA), scaleByStat(stats[i], i + 1, GameState.statB), i, 80, rowY);
                }
                rowY += 9;
            }
            endOffscreen();
        }
        if ((GameState.changed[GameState.depth] && GameState.sceneId == 31) || GameState.redrawAll) {
            beginOffscreen();
            int spriteNo = GameState.spriteIndex[charIdx2][2];
            GameState.sprites[spriteNo].setFrame(GameState.equipTmp[0]);
            GameState.sprites[spriteNo].drawAt(GameState.graphics, 0, 130, 184, 0);
            endOffscreen();
        }
        // In scene 31 with a change pending, the icon row goes into the buffer and the context
        // stays redirected for the caller; otherwise the buffer is copied to the screen first.
        if ((GameState.sceneId == 31) && (GameState.changed[GameState.depth] || GameState.redrawAll)) {
            beginOffscreen();
        } else {
            drawBackground();
        }
        // Scene 31 redraws the icon row only on redrawAll or refreshPanel; other scenes redraw it
        // every frame.
        if ((GameState.sceneId != 31) || GameState.redrawAll || GameState.refreshPanel) {
            int count = GameState.skillBase.length + 1;
            int x = 36 + GameState.scrollOffset;
            rowY = charIdx;
            // Five icons 25 pixels apart from x 36 plus scrollOffset, indexes wrapping modulo
            // skillBase.length + 1. With 9 entries and charIdx 7 the icons are 7, 8, 0, 1 and 2,
            // and 8 is the extra entry drawn as frame 17.
            for (int idx = charIdx; idx < rowY + 5; idx++) {
                int cIdx;
                if ((cIdx = (count + idx) % count) == count - 1) {
                    GameState.sprites[34].setFrame(0);
                    GameState.sprites[34].drawAt(GameState.graphics, 17, x, 80, 0);
                } else {
                    int portraitNo = GameState.skillBase[cIdx];
                    // Only the leftmost icon, and only once the slide has settled, uses the
                    // highlighted frame.
                    if ((charIdx == cIdx) && (GameState.scrollOffset == 0)) {
                        GameState.sprites[34].setFrame(0);
                    } else {
                        GameState.sprites[34].setFrame(1);
                    }
                    GameState.sprites[34].drawAt(GameState.graphics, portraitNo, x, 80, 0);
                    if (cIdx > 0) {
                        // A part above 0 blinks a marker in scene 30 when any of its options from
                        // index 1 has flag 1.
                        for (int k = 1; k < GameState.flagArr[cIdx].length; k++) {
                            if (GameState.flagArr[cIdx][k] == 1 && (GameState.tick % 10) < 5 && GameState.sceneId == 30) {
                                GameState.sprites[32].drawAt(GameState.graphics, 6, x - 9, 77, 0);
                                break;
                            }
                        }
                    }
                }
                x += 25;
            }
            GameState.fonts[1].setFrame(0);
            if (charIdx != count - 1) {
                GameState.drawText(ResourceReader.getString(GameState.skillNameIds[charIdx]), 1, 8, 63, 20);
                if (charIdx != 0) {
                    GameState.fonts[0].setFrame(0);
                    GameState.drawTextEx(ResourceReader.getString(GameState.skillStrings[charIdx][GameState.equipped[charIdx2][charIdx]]), 0, 8, 103, 20, false);
                }
            } else {
                GameState.drawStringId(159, 1, 8, 63, 20);
            }
        }
        GameState.refreshPanel = false;
        if (GameState.sceneId == 30) {
            GameState.changed[GameState.depth] = false;
        }
    }

    /**
     * Shows the entries of book party[1]: a window of four icons, the selected entry's name, a
     * record panel and an animated curve from skillDesc. The cursor starts at 4 when returning
     * from scene 34 and at 0 otherwise. Choosing an unlocked entry stores it in party[2], follows
     * child column 3 and then sets its learned value to 2, which stops the blink that value 1
     * shows.
     */
    static void drawSkillScreen() {
        if (GameState.redrawAll) {
            if (GameState.prevSceneId == 34) {
                GameState.cursor[GameState.depth] = 4;
            } else {
                GameState.cursor[GameState.depth] = 0;
            }
        }
        int sel = GameState.cursor[GameState.depth];
        int book = GameState.party[1];
        int textY = 36;
        // wrapFlag is set for fixed book and entry pairs: entries 0, 4 and 5 of books 0 and 2;
        // entries 0, 3, 4 and 5 of books 1 and 3; entries 2, 4 and 5 of book 4. It changes the
        // layout and text of the record panel and hides the slot badge.
        boolean wrapFlag = (((book == 0 || book == 2) && (sel == 0 || sel == 4 || sel == 5))
                || ((book == 1 || book == 3) && (sel == 0 || sel == 3 || sel == 4 || sel == 5))
                || ((book == 4) && (sel == 2 || sel == 4 || sel == 5)));
        if (GameState.redrawAll || GameState.changed[GameState.depth]) {
            beginOffscreen();
            GameState.drawScreenFrame(ResourceReader.getString(150), 0, 70, ResourceReader.getString(2), (GameState.learned[book][sel] == 0 ? null : ResourceReader.getString(1)), true, true);
            GameState.sprites[32].drawAt(GameState.graphics, 0, 88, 27, 0);
            GameState.setClip(0, 0, 176, 220);
            // Keeps sel inside a four-wide window. Example: window 0 to 4 and sel 5 give viewEnd 4
            // < 6, so the window becomes 2 to 6; sel 1 with window 2 to 6 moves it to 1 to 5.
            if (sel == GameState.viewStart) {
                GameState.viewStart = sel;
                GameState.viewEnd = sel + 4;
            } else if (GameState.viewEnd < sel + 1) {
                GameState.viewStart = sel - 4 + 1;
                GameState.viewEnd = sel + 1;
            } else if (GameState.viewStart > sel) {
                GameState.viewStart = sel;
                GameState.viewEnd = sel + 4;
            }
            for (int idx = GameState.viewStart; idx < GameState.viewEnd; idx++) {
                int skillId = GameState.skillIds[book][idx];
                // Entries with learned 0 show a lock frame; others show their skillTable icon,
                // highlighted when selected. Icons sit 34 pixels apart from x 36.
                if (GameState.learned[book][idx] == 0) {
                    GameState.sprites[32].drawAt(GameState.graphics, 2, textY, 27, 0);
                } else {
                    int iconNo = GameState.skillTable[skillId][1];
                    if (sel == idx) {
                        GameState.sprites[34].setFrame(0);
                    } else {
                        GameState.sprites[34].setFrame(1);
                    }
                    GameState.sprites[34].drawAt(GameState.graphics, iconNo, textY, 27, 0);
                }
                if (sel == idx) {
                    GameState.sprites[32].drawAt(GameState.graphics, 1, textY, 27, 0);
                }
                textY += 34;
            }
            int curSkill = GameState.skillIds[book][sel];
            int nameId = GameState.learned[book][sel] == 0 ? 203 : GameState.skillTable[curSkill][0];
            GameState.fonts[1].setFrame(0);
            GameState.drawStringId(nameId, 1, 88, 72, 17);
            if (GameState.learned[book][sel] != 0) {
                int y;
                GameState.graphics.setColor(10526880);
                // y takes odd values only, so the lines fill every other row from 130 to 186 as a
                // striped panel, framed by the two rectangles after it.
                for (y = 1; y <= 57; y = y + 2) {
                    if (y == 56) {
                        GameState.graphics.drawLine(3, y + 129, 173, y + 129);
                        y = y - 1;
                    } else {
                        GameState.graphics.drawLine(3, y + 129, 173, y + 129);
                    }
                }
                GameState.graphics.setColor(0);
                GameState.graphics.drawRect(3, 129, 170, 57);
                GameState.graphics.drawRect(2, 128, 172, 59);
                // A levels value of -1 marks an entry without a record: its wrapped description is
                // shown, plus text 337 for wrapFlag entries other than entry 4 of books 1 and 3.
                // Otherwise the name is drawn again, 4 pixels lower for wrapFlag entries.
                if (GameState.levels[book][sel] == -1) {
                    if (wrapFlag && !(book == 1 && sel == 4) && !(book == 3 && sel == 4)) {
                        GameState.fonts[0].setFrame(2);
                        GameState.drawMultiline(ResourceReader.getString(337), 0, 124, 120, 17);
                    }
                    byte[] descBytes;
                    byte[] descText = GameState.wrapBytes(descBytes = ResourceReader.getBytes(GameState.descIds[GameState.skillIds[book][sel]]), 0, 170);
                    GameState.fonts[0].setFrame(0);
                    GameState.drawMultilineBytes(descText, 0, 88, 157, 3);
                } else {
                    GameState.fonts[1].setFrame(0);
                    if (wrapFlag) {
                        GameState.drawStringId(nameId, 1, 5, 148, 20);
                    } else {
                        GameState.drawStringId(nameId, 1, 5, 144, 20);
                    }
                }
            }
            if (GameState.learned[book][sel] != 0 && GameState.sceneId != 34) {
                String info = null;
                GameState.fonts[0].setFrame(0);
                GameState.drawTextEx(new StringBuffer().append(GameState.skillInfo[book][sel][3]).append(" ").append(ResourceReader.getString(200)).toString(), 0, 124, 107, 17, false);
                if (GameState.levels[book][sel] != -1) {
                    if (!wrapFlag) {
                        GameState.drawText(ResourceReader.getString(201), 0, 64, 161, 17);
                    }
                    info = null;
                    // The record is formatted by the entry's type in skillInfo column 0: 0 shows
                    // string 265 plus the slot value, 2 to 5 show a time, and 1 and 6 show a count
                    // followed by string 268 or 335. wrapFlag replaces all of this with string
                    // 336, moved 29 left and 5 up.
                    if (GameState.skillInfo[book][sel][0] == 0) {
                        info = ResourceReader.getString(265 + GameState.slots[book][sel]);
                    } else if (GameState.skillInfo[book][sel][0] == 4 || GameState.skillInfo[book][sel][0] == 3 || GameState.skillInfo[book][sel][0] == 2 || GameState.skillInfo[book][sel][0] == 5) {
                        info = formatTime((long) GameState.levels[book][sel], 11);
                    } else if (GameState.skillInfo[book][sel][0] == 1) {
                        info = new StringBuffer().append("").append(GameState.levels[book][sel]).append(" ").append(ResourceReader.getString(268)).toString();
                    } else if (GameState.skillInfo[book][sel][0] == 6) {
                        info = new StringBuffer().append("").append(GameState.levels[book][sel]).append(" ").append(ResourceReader.getString(335)).toString();
                    }
                    int infoY = 171;
                    int infoX = 64;
                    if (wrapFlag) {
                        infoX = infoX - 29;
                        infoY = infoY - 5;
                        info = ResourceReader.getString(336);
                    }
                    if (info != null) {
                        GameState.drawTextEx(info, 0, infoX, infoY, 17, false);
                    }
                }
            } else {
                // Locked entries, and any entry in scene 34, show string 256 with itemCost minus
                // 1.
                String costText = new StringBuffer().append(ResourceReader.getString(256)).append(" ").append(GameState.itemCost(book, sel) - 1).toString();
                GameState.fonts[0].setFrame(0);
                GameState.fonts[0].setFrame(0);
                GameState.drawMultiline(GameState.wrapText(costText, 0, 110), 0, 88, 140, 17);
            }
            GameState.fonts[1].setFrame(0);
            GameState.drawStringId(GameState.itemTable[book][1], 1, 88, 89, 17);
            GameState.changed[GameState.depth] = false;
            endOffscreen();
        }
        // In scene 34 this frame's moving parts are drawn into the buffer instead of onto the
        // screen.
        if (GameState.sceneId == 34) {
            beginOffscreen();
        } else {
            drawBackground();
        }
        int listY = 36;
        for (int idx = GameState.viewStart; idx < GameState.viewEnd; idx++) {
            // A learned value of 1 blinks a marker above the icon on ticks 0 to 4 of every 10.
            if (GameState.learned[book][idx] == 1 && (GameState.tick % 10) < 5) {
                GameState.sprites[32].drawAt(GameState.graphics, 6, listY - 10, 45, 0);
            }
            listY += 34;
        }
        // The curve is drawn only for unlocked entries outside scene 34 while inMenu is set.
        if (GameState.learned[book][sel] != 0 && GameState.sceneId != 34 && GameState.inMenu) {
            int px = 0;
            int py = 0;
            byte[] wave = GameState.skillDesc[GameState.party[1]][GameState.cursor[GameState.depth]];
            // 33 points over 32 samples close the loop, since j & 0x1F takes sample 0 again at j
            // 32. The angle steps 64 per sample, so 32 steps cover the 2048 entries that the &
            // 0x7FF mask allows, and clock >> 7 turns the whole curve over time.
            for (int j = 0; j <= 32; j++) {
                int phase = (int) (GameState.clock >> 7) + j << 6;
                int sampleIdx = j & 0x1F;
                // The low 5 bits give the radius in fixed point divided by 12, and the upper bits,
                // taken signed, give a vertical offset of (v - 1) * 512. Example byte 0x45: radius
                // (5 << 12) / 12 = 1706 and offset (2 - 1) * 512 = 512.
                int amp = ((wave[sampleIdx] & 0x1F) << 12) / 12;
                int bias = (wave[sampleIdx] >> 5) - 1 << 12 >> 3;
                int sinV = amp * ResourceReader.sinTable[phase & 0x7FF] >> 12;
                // 512 - phase reads the table a quarter turn away, giving the cosine.
                int cosV = amp * ResourceReader.sinTable[512 - phase & 0x7FF] >> 12;
                int ySum = bias + (cosV >> 2);
                // The cosine term works as depth: a point with cosV 0 gets scale 2^26 / 32768 =
                // 2048, and sinV 4096 then lands at nx = 44 + ((2048 * 4096 << 5) >> 24) = 60.
                int scale = 67108864 / (cosV + 32768);
                int nx = 44 + (scale * sinV << 5 >> 12 >> 12);
                int ny = 111 - (scale * ySum << 5 >> 12 >> 12);
                if (j > 0) {
                    // Nearer points are brighter: shade is 2048 plus half of the clamped 2 *
                    // scale^2 / 4096, so it runs from 2048 to 4096; scale 2048 gives 3072, making
                    // each colour channel three quarters of its full value.
                    int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) << 11 >> 12);
                    GameState.graphics.setColor((shade * 5 >> 12 << 16) + (shade * 214 >> 12 << 8) + (shade * 255 >> 12));
                    // Three lines offset by one pixel down and right give a two pixel stroke.
                    GameState.graphics.drawLine(px, py, nx, ny);
                    GameState.graphics.drawLine(px, py + 1, nx, ny + 1);
                    GameState.graphics.drawLine(px + 1, py, nx + 1, ny);
                }
                px = nx;
                py = ny;
            }
        }
        // The slot badge appears for entries with a slot and without wrapFlag, with an offset that
        // counts up by frame and rests at 0 for 20 frames each cycle. Example measure 30: offsets
        // 0 to 29 while frameCounter % 50 is below 30, then 0.
        if (GameState.slots[book][sel] != -1 && !wrapFlag) {
            int frameW = GameState.sprites[47].measure(0);
            int shakeX;
            if ((shakeX = GameState.frameCounter % (frameW + 20)) >= frameW) {
                shakeX = 0;
            }
            GameState.sprites[47].setFrame(GameState.slots[book][sel]);
            GameState.sprites[47].drawClipped(GameState.graphics, 0, shakeX, 26, 180, 0);
        }
        // The arrows hide at either end because this list does not wrap.
        if (GameState.cursor[GameState.depth] != 0) {
            drawCursor(false, 24, 43, true);
        }
        if (GameState.cursor[GameState.depth] != GameState.skillInfo[GameState.party[1]].length - 1) {
            drawCursor(true, 154, 43, true);
        }
        if (handleNavigation(GameState.depth, GameState.skillInfo[GameState.party[1]].length, 13, 14, false)) {
            if (GameState.learned[GameState.party[1]][GameState.cursor[GameState.depth]] != 0) {
                GameState.party[2] = (byte) GameState.cursor[GameState.depth];
                advanceScene(0);
                GameState.learned[GameState.party[1]][GameState.party[2]] = 2;
            }
        }
        if (GameState.keys[19] < 0) {
            goBack();
        }
    }

    /**
     * Browses books with a portrait, their name, and either a cost for a locked book or how many
     * of its six slots are not -1. changed[depth + 1] marks the buffer for rebuilding, while
     * changed[depth], set on a full redraw, restarts the input delay. The cursor starts on
     * party[1] when coming back from scene 27 and at 0 otherwise; choosing an unlocked book stores
     * it in party[1] and follows child column 3.
     */
    static void drawDetailScreen() {
        if (GameState.redrawAll || GameState.changed[GameState.depth + 1]) {
            if (GameState.redrawAll) {
                GameState.changed[GameState.depth] = true;
                if (GameState.prevSceneId == 27) {
                    GameState.cursor[GameState.depth] = GameState.party[1];
                } else {
                    GameState.cursor[GameState.depth] = 0;
                }
            }
            beginOffscreen();
            GameState.drawScreenFrame(ResourceReader.getString(148), 0, 36, ResourceReader.getString(2), (GameState.learned[GameState.cursor[GameState.depth]][0] == 0 ? null : ResourceReader.getString(1)), false, true);
            GameState.fonts[1].setFrame(0);
            GameState.drawStringId(GameState.itemTable[GameState.cursor[GameState.depth]][1], 1, 88, 37, 17);
            GameState.graphics.setColor(16777215);
            GameState.graphics.fillRect(0, 69, 176, 86);
            // Each book index 0 to 4 has its own band colour; a locked book uses one shared colour
            // instead and portrait frame 1.
            if (GameState.cursor[GameState.depth] == 0) {
                GameState.graphics.setColor(4826879);
            } else if (GameState.cursor[GameState.depth] == 1) {
                GameState.graphics.setColor(12554847);
            } else if (GameState.cursor[GameState.depth] == 2) {
                GameState.graphics.setColor(330078);
            } else if (GameState.cursor[GameState.depth] == 3) {
                GameState.graphics.setColor(16372875);
            } else if (GameState.cursor[GameState.depth] == 4) {
                GameState.graphics.setColor(8805768);
            }
            if (GameState.learned[GameState.cursor[GameState.depth]][0] == 0) {
                GameState.graphics.setColor(12632256);
            }
            GameState.graphics.fillRect(0, 71, 176, 82);
            if (GameState.learned[GameState.cursor[GameState.depth]][0] == 0) {
                GameState.portraits[GameState.cursor[GameState.depth]].setFrame(1);
                GameState.graphics.setColor(14277081);
            } else {
                GameState.portraits[GameState.cursor[GameState.depth]].setFrame(0);
                GameState.graphics.setColor(12117238);
            }
            GameState.portraits[GameState.cursor[GameState.depth]].drawAt(GameState.graphics, 0, 88, 89, 0);
            if (GameState.learned[GameState.cursor[GameState.depth]][0] == 0) {
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(159, 140, GameState.sprites[32].width(3) + 6, GameState.sprites[32].height(3) + 2);
                GameState.sprites[32].drawAt(GameState.graphics, 3, 162, 141, 0);
                GameState.fonts[0].setFrame(0);
                GameState.fonts[0].setFrame(0);
                GameState.drawText(new StringBuffer().append(ResourceReader.getString(256)).append(" ").append(GameState.itemCost(GameState.cursor[GameState.depth], 0) - 1).toString(), 0, 88, 160, 17);
            } else {
                int learnedCount = 0;
                for (int k = 0; k < 6; k++) {
                    if (GameState.slots[GameState.cursor[GameState.depth]][k] != -1) {
                        learnedCount++;
                    }
                }
                GameState.fonts[0].setFrame(0);
                GameState.drawText(new StringBuffer().append(learnedCount).append("/").append(6).append(" ").append(ResourceReader.getString(339)).toString(), 0, 88, 160, 17);
            }
            endOffscreen();
            GameState.changed[GameState.depth + 1] = false;
        }
        // inputDelay is reset on the first frame and counts up to 20, and input is read from a
        // value of 2, so one frame after a full redraw is ignored. Example: frame 1 raises it from
        // 0 to 1 and skips input, frame 2 raises it to 2 and reads keys.
        if (GameState.changed[GameState.depth]) {
            GameState.inputDelay = 0;
        }
        GameState.changed[GameState.depth] = false;
        drawBackground();
        drawCursor(false, 25, 43, true);
        drawCursor(true, 153, 43, true);
        if (GameState.inputDelay < 20) {
            GameState.inputDelay++;
        }
        if (GameState.inputDelay >= 2) {
            if (handleNavigation(GameState.depth, GameState.itemTable.length, 13, 14, true) && GameState.learned[GameState.cursor[GameState.depth]][0] != 0) {
                GameState.party[1] = (byte) GameState.cursor[GameState.depth];
                advanceScene(0);
            }
            // A step between books marks the buffer for a rebuild and asks for garbage collection
            // before the next portrait is drawn.
            if (GameState.keys[13] < 0 || GameState.keys[5] < 0 || GameState.keys[14] < 0 || GameState.keys[7] < 0) {
                GameState.changed[GameState.depth + 1] = true;
                System.gc();
            }
        }
        if (GameState.keys[19] < 0) {
            goBack();
        }
    }

    /**
     * Runs one phase of the loading sequence per call and advances loadPhase, returning true only
     * at phase 39, which does not advance. Phases without a case just advance. Looping phases
     * lower loadPhase before the shared increment so the same phase runs again with the next
     * loadIndex. Sections opened in one phase close in a later one, /6 from 3 to 4, /4 from 5 to 8
     * and /5 from 9 to 25, so the phases must run in order.
     */
    static final boolean runLoadStep() {
        System.gc();
        switch (GameState.loadPhase) {
            default:
                break;

            case 1:
                ResourceReader.openSection("/3");
                ResourceReader.playSound(0, GameState.soundLevel);
                ResourceReader.closeSection();
                break;

            case 3:
                // The save is written before the per-character tables are allocated; the offscreen
                // buffer is created once and kept.
                saveGame();
                if (GameState.offscreenImage == null) {
                    GameState.offscreenImage = Image.createImage(176, 220);
                    GameState.offscreen = GameState.offscreenImage.getGraphics();
                }
                GameState.slotValues = new int[GameState.charCount][8];
                GameState.colorSets = new int[GameState.charCount][];
                GameState.extraSpriteIds = new byte[GameState.charCount];
                GameState.statTable = new short[GameState.charCount][6];
                GameState.equipTmp = new byte[8];
                GameState.statB = new int[5];
                GameState.charData = new int[GameState.charCount];
                ResourceReader.openSection("/6");
                GameState.loadIndex = 0;
                break;

            case 4:
                // With charCount 3, three calls load characters 0, 1 and 2 while staying on phase
                // 4, and the fourth call closes the section and moves on.
                if (GameState.loadIndex < GameState.charCount) {
                    GameState.loadStep(GameState.loadIndex);
                    GameState.loadPhase--;
                    GameState.loadIndex++;
                } else {
                    ResourceReader.closeSection();
                }
                break;

            case 5:
                ResourceReader.openSection("/4");
                break;

            case 6:
                if (GameState.backdrop == null) {
                    GameState.backdrop = new Sprite();
                    // The backdrop loads its first row, frees its load buffers and is drawn once
                    // into the offscreen buffer.
                    GameState.backdrop = GameState.createSprite(21, false, 0, -1);
                    GameState.backdrop.loadRow(0, 0, -1, -1);
                    GameState.backdrop.releaseBuffers();
                }
                beginOffscreen();
                GameState.backdrop.drawAt(GameState.graphics, 0, 88, 110, 0);
                endOffscreen();
                System.gc();
                break;

            case 8:
                // Portraits come from resources 2, 4, 6, 8 and 10 of the open section.
                GameState.portraits = new Sprite[5];
                for (int i = 0; i < 5; i++) {
                    GameState.portraits[i] = GameState.createSprite(2 + (i << 1), false, 0, -1);
                }
                ResourceReader.closeSection();
                break;

            case 9:
                ResourceReader.openSection("/5");
                break;

            case 10:
                GameState.fonts[0] = null;
                System.gc();
                GameState.loadFont(0, 0);
                break;

            case 12:
                GameState.fonts[1] = null;
                System.gc();
                GameState.loadFont(1, 1);
                // Font 1 loads rows 0, 2 and 1 up front and then frees its load buffers.
                GameState.fonts[1].loadRow(0, 0, -1, -1);
                GameState.fonts[1].loadRow(2, 0, -1, -1);
                GameState.fonts[1].loadRow(1, 0, -1, -1);
                GameState.fonts[1].releaseBuffers();
                break;

            case 13:
                GameState.loadFont(2, 2);
                break;

            case 14:
                GameState.loadIndex = 0;
                GameState.sprites[7] = GameState.createSprite(7, false, -1, -1);
                break;

            case 16:
                // Loads each character's extra sprite, skipping those marked -1.
                if (GameState.loadIndex < GameState.charCount) {
                    if (GameState.extraSpriteIds[GameState.loadIndex] != -1) {
                        GameState.loadSprite(GameState.extraSpriteIds[GameState.loadIndex], false);
                    }
                    GameState.loadPhase--;
                    GameState.loadIndex++;
                } else {
                    GameState.loadIndex = 0;
                }
                break;

            case 17:
                if (GameState.loadIndex < 0) {
                    GameState.loadIndex++;
                    GameState.loadPhase--;
                } else {
                    GameState.loadIndex = 0;
                }
                break;

            case 19:
                GameState.loadSprite(32, true);
                break;

            case 20:
                GameState.loadSprite(33, true);
                GameState.loadSprite(34, false);
                break;

            case 21:
                // Loads each character's item sprite; afterwards the lead member's equipped part 0
                // row is made sure to be present, the row drawBackdrop shows.
                if (GameState.loadIndex < GameState.charCount) {
                    GameState.loadSprite(GameState.spriteIndex[GameState.loadIndex][2], false);
                    GameState.loadIndex++;
                    GameState.loadPhase--;
                } else {
                    int partyChar;
                    ensureItemLoaded(partyChar = GameState.party[0], GameState.equipped[partyChar][0]);
                    GameState.loadIndex = 0;
                }
                break;

            case 23:
                GameState.loadSprite(45, true);
                break;

            case 24:
                GameState.loadSprite(46, false);
                break;

            case 25:
                GameState.loadSprite(47, true);
                ResourceReader.closeSection();
                break;

            case 31: {
                // Reads section 4 of /1: four weight bytes for stats 1 to 4, then for each of
                // eight parts a name id, a base icon byte and an option count. Option 0 has only a
                // string id and keeps zero deltas and flags; each later option has a packed int
                // whose low 12 bits are its string id and whose upper bits are delta signs, a flag
                // byte, a price byte and an int of four 4-bit stat magnitudes.
                ResourceReader.openSection("/1");
                int unused = 4;
                ResourceReader.selectSection(4);
                GameState.statWeights = new byte[5];
                for (int i = 1; i < 5; i++) {
                    GameState.statWeights[i] = (byte) ResourceReader.readByte();
                }
                GameState.skillNameIds = new int[8];
                GameState.skillBase = new int[8];
                GameState.skillCount = new byte[8];
                GameState.skillStrings = new int[8][];
                GameState.partFlags = new byte[8][];
                GameState.skillDelta = new byte[8][][];
                for (int i = 0; i < 8; i++) {
                    GameState.skillNameIds[i] = ResourceReader.readInt();
                    GameState.skillBase[i] = ResourceReader.readByte();
                    GameState.skillCount[i] = (byte) ResourceReader.readByte();
                    GameState.skillStrings[i] = new int[GameState.skillCount[i]];
                    GameState.skillDelta[i] = new byte[GameState.skillCount[i]][5];
                    GameState.partFlags[i] = new byte[GameState.skillCount[i]];
                    GameState.skillStrings[i][0] = ResourceReader.readInt();
                    for (int j = 1; j < GameState.skillCount[i]; j++) {
                        int packed = ResourceReader.readInt();
                        GameState.skillStrings[i][j] = packed & 4095;
                        GameState.partFlags[i][j] = (byte) ResourceReader.readByte();
                        GameState.skillDelta[i][j][0] = (byte) ResourceReader.readByte();
                        int signs = packed >> 12;
                        int nibbles = ResourceReader.readInt();
                        // Each stat delta is a 4-bit magnitude with its sign bit in the upper part of the packed value.
                        for (int k = 1; k < 5; k++) {
                            // Example: nibbles 0x0321 with signs 0b0010 give stat 1 = 1, stat 2 =
                            // -2, stat 3 = 3 and stat 4 = 0.
                            GameState.skillDelta[i][j][k] = (byte) (nibbles >> (k - 1 << 2) & 15);
                            if ((signs >> k - 1 & 1) != 0) {
                                GameState.skillDelta[i][j][k] = (byte) (-GameState.skillDelta[i][j][k]);
                            }
                        }
                    }
                }
                // maxStatTotals[s] is the sum over parts of the largest delta of stat s; starting
                // from option 0, whose deltas stay 0, keeps each part's share at least 0.
                GameState.maxStatTotals = new int[5];
                for (int i = 1; i < 5; i++) {
                    for (int j2 = 0; j2 < 8; j2++) {
                        byte max = GameState.skillDelta[j2][0][i];
                        for (int k = 1; k < GameState.skillCount[j2]; k++) {
                            if (max < GameState.skillDelta[j2][k][i]) {
                                max = GameState.skillDelta[j2][k][i];
                            }
                        }
                        GameState.maxStatTotals[i] += max;
                    }
                }
                byte maxW = 0;
                for (int i = 0; i < 8; i++) {
                    if (maxW < GameState.skillCount[i]) {
                        maxW = GameState.skillCount[i];
                    }
                }
                // scratch is sized for the largest of the widest option list, charCount, itemCount
                // and 8.
                int scratchSize = Math.max(Math.max(Math.max(maxW, GameState.charCount), GameState.itemCount), 8);
                GameState.scratchCount = 0;
                GameState.scratch = new int[scratchSize];
                ResourceReader.closeSection();
                break;
            }

            case 32: {
                GameState.skillDesc = new byte[GameState.itemCount][][];
                GameState.skillInfo = new int[GameState.itemCount][][];
                ResourceReader.openSection("/2");
                // Each item's section holds a count and that many records: a type byte, three ints
                // kept in columns 6 to 8, bytes for columns 1, 9 and 2, an int for 3, bytes for 4
                // and 5, 32 curve bytes, then a counted run of 5-byte entries and a counted run of
                // 2-byte units, both skipped.
                for (int i = 0; i < GameState.itemCount; i++) {
                    ResourceReader.selectSection(GameState.itemTable[i][0]);
                    int count = ResourceReader.readByte();
                    GameState.skillDesc[i] = new byte[count][32];
                    GameState.skillInfo[i] = new int[count][10];
                    for (int j = 0; j < count; j++) {
                        GameState.skillInfo[i][j][0] = ResourceReader.readByte();
                        GameState.skillInfo[i][j][6] = ResourceReader.readInt();
                        GameState.skillInfo[i][j][7] = ResourceReader.readInt();
                        GameState.skillInfo[i][j][8] = ResourceReader.readInt();
                        GameState.skillInfo[i][j][1] = ResourceReader.readByte();
                        GameState.skillInfo[i][j][9] = ResourceReader.readByte();
                        GameState.skillInfo[i][j][2] = ResourceReader.readByte();
                        GameState.skillInfo[i][j][3] = ResourceReader.readInt();
                        GameState.skillInfo[i][j][4] = ResourceReader.readByte();
                        GameState.skillInfo[i][j][5] = ResourceReader.readByte();
                        ResourceReader.readBytes(GameState.skillDesc[i][j], 0, 32);
                        ResourceReader.skipBytes(ResourceReader.readByte() * 5);
                        int skipLen;
                        ResourceReader.skipBytes((skipLen = ResourceReader.readInt()) << 1);
                        // For types 2, 3 and 8 the three ints are multiplied by 1000 after
                        // reading.
                        if (GameState.skillInfo[i][j][0] == 3 || GameState.skillInfo[i][j][0] == 2 || GameState.skillInfo[i][j][0] == 8) {
                            int[] iArr = GameState.skillInfo[i][j];
                            iArr[6] = iArr[6] * 1000;
                            iArr = GameState.skillInfo[i][j];
                            iArr[7] = iArr[7] * 1000;
                            iArr = GameState.skillInfo[i][j];
                            iArr[8] = iArr[8] * 1000;
                        }
                    }
                }
                ResourceReader.closeSection();
                break;
            }

            case 33:
                ResourceReader.openSection("/7");
                ResourceReader.preload(0);
                ResourceReader.preload(1);
                ResourceReader.preload(7);
                ResourceReader.preload(8);
                ResourceReader.closeSection();
                break;

            case 34:
                // Track 1 or 7, chosen by hasSlot, plays when the launch scene is 36, and track 0
                // otherwise.
                if (GameState.launchSceneId == 36) {
                    ResourceReader.startTrack(GameState.hasSlot ? 1 : 7, 0);
                } else {
                    ResourceReader.startTrack(0, 0);
                }
                GameState.applyAudioSettings();
                break;

            case 37:
                GameState.clearPrompt();
                break;

            case 39:
                return true;
        }
        GameState.loadPhase++;
        return false;
    }

    /**
     * Frees what runLoadStep built: the offscreen buffer, sprites 0 to 47, the cached table and
     * sounds 0, 1 and 8, the parsed part and item tables, and the portraits after releasing their
     * buffers.
     */
    static void releaseResources() {
        GameState.offscreenImage = null;
        GameState.offscreen = null;
        for (int i = 0; i < 48; i++) {
            GameState.unloadSprite(i);
        }
        ResourceReader.releaseTable(0);
        ResourceReader.releaseCache(0);
        ResourceReader.unloadSound(0);
        ResourceReader.unloadSound(1);
        ResourceReader.unloadSound(8);
        GameState.statWeights = null;
        GameState.skillNameIds = null;
        GameState.skillBase = null;
        GameState.skillCount = null;
        GameState.skillStrings = null;
        GameState.partFlags = null;
        GameState.skillDelta = null;
        GameState.statB = null;
        GameState.slotValues = null;
        GameState.equipTmp = null;
        GameState.skillDesc = null;
        GameState.skillInfo = null;
        GameState.charData = null;
        GameState.resetAll();
        ResourceReader.releaseAll();
        if (GameState.portraits != null) {
            for (int i2 = 0; i2 < GameState.portraits.length; i2++) {
                GameState.portraits[i2].releaseBuffers();
                GameState.portraits[i2] = null;
            }
            GameState.portraits = null;
        }
        GameState.levelData = null;
    }

    /**
     * Draws the race overlay in one of three states. During letterbox the bands slide in with a
     * label on the lower one; with showCaption a caption replaces the overlay; otherwise dirty
     * bits in hudFlags pick which pieces are repainted this frame. It then draws the goal list
     * when the player's state is -1 and repaints the footer line. Any exception, including the
     * checked one that decoding bytes with a named charset may declare, is passed on through
     * rethrow.
     */
    static final void drawHud() {
        try {
            GameState.setFont(0, 0);
            // Text 136 is shown when brightness is under 3276, party slot 4 is 0 and the bar value
            // lags its target.
            if (GameState.brightness < 3276 && GameState.party[4] == 0) {
                if (GameState.barValue < GameState.barTarget) {
                    GameState.fonts[2].setFrame(0);
                    GameState.drawMultiline(GameState.wrapText(ResourceReader.getString(136), 2, 96), 2, 88, 70, 17);
                }
            }
            if (GameState.overlayTimer > 0) {
                GameState.hudSprite.drawAt(GameState.graphics, 15, 88, 110, 0);
            }
            if (GameState.letterbox) {
                // wipe counts up as letterboxTimer falls from 14336, the value beginFade sets.
                // Over the first 2048 units the bands grow, so wipe 1024 gives a 20 pixel top band
                // and a 17 pixel bottom one; after that they stay at 40 and 35.
                int wipe = 14336 - GameState.letterboxTimer;
                GameState.setClip(0, 0, 176, 220);
                int bandTop;
                int bandBottom;
                if (wipe < 2048) {
                    bandTop = wipe * 40 / 2048;
                    bandBottom = wipe * 35 / 2048;
                } else {
                    bandTop = 40;
                    bandBottom = 35;
                }
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 0, 176, bandTop);
                GameState.graphics.fillRect(0, 220 - bandBottom, 176, 220);
                GameState.graphics.setColor(7704471);
                GameState.graphics.fillRect(0, 220 - bandBottom - 2, 176, 2);
                if (GameState.sceneId != 44) {
                    GameState.fonts[2].setFrame(0);
                    // The label moves down with the lower band and sits at y 203 once it is full
                    // height.
                    GameState.drawStringId(114, 2, 88, 203 + (35 - bandBottom), 3);
                }
                drawFooterBar();
            } else if (GameState.showCaption) {
                GameState.setClip(0, 0, 176, 220);
                byte[] caption = ResourceReader.getBytes(GameState.messageId);
                GameState.graphics.setColor(0);
                fillClippedRect(0, 0, 176, 36);
                fillClippedRect(0, 196, 176, 24);
                if (caption != null && GameState.sceneId != 44) {
                    GameState.drawBytes(GameState.wrapBytes(caption, 2, 166), 2, 88, 200, 17);
                }
                drawFooterBar();
                // Resetting the drawn peak and target makes drawSpectrum repaint on the next
                // normal frame, unless the bar already has peak 4096 and target 0.
                GameState.barDrawnPeak = 4096;
                GameState.barDrawnTarget = 0;
            } else {
                // One bit per frame phase, so the HUD parts are refreshed on alternating frames.
                int phaseMask = 1 << GameState.tick % 6;
                GameState.setClip(0, 0, 176, 220);
                // A full redraw repaints the backgrounds and fixed labels and sets dirty bits for
                // every piece, and adding 0x40 to phaseMask lets every phase test below pass this
                // frame. Otherwise each piece waits for its phase: 0x41 on tick % 6 == 0, 0x42 on
                // 1, 0x44 on 2, 0x48 on 3, 0x50 on 4 and 0x60 on 5.
                if (GameState.fullRedraw) {
                    GameState.barDrawnPeak = 4096;
                    GameState.barDrawnTarget = 0;
                    phaseMask |= 0x40;
                    GameState.graphics.setColor(GameState.hudColor);
                    fillClippedRect(0, 0, 176, 36);
                    GameState.graphics.setColor(GameState.footerColor);
                    fillClippedRect(0, 196, 176, 24);
                    if (GameState.mode == 0 || GameState.mode == 1 || GameState.mode == 7 || GameState.mode == 5) {
                        GameState.fonts[2].frame = 0;
                        GameState.fonts[2].drawAt(GameState.graphics, 146, 92, 10, 0);
                    }
                    drawFooterBar();
                    // 0x100f8 sets bits 3 to 7 and 16; modes 2, 3, 6 and 8 get 0x138c8 instead,
                    // bits 3, 6, 7, 11, 12, 13 and 16, which swaps the badge and round pieces for
                    // the goal and timer rows.
                    if (GameState.mode != 3 && GameState.mode != 2 && GameState.mode != 6 && GameState.mode != 8) {
                        GameState.hudFlags |= 0x100f8;
                    } else {
                        GameState.hudFlags |= 0x138c8;
                    }
                    if (GameState.mode != 4 && GameState.mode != 3 && GameState.mode != 2 && GameState.mode != 6 && GameState.mode != 8) {
                        GameState.hudFlags |= 4;
                    }
                    if (GameState.messageTimer > 0 && GameState.mode != 3 && GameState.mode != 2 && GameState.mode != 6 && GameState.mode != 7 && GameState.mode != 8) {
                        GameState.hudFlags |= 1;
                    }
                    if ((GameState.hudFlags & 0x10) != 0 && GameState.mode != 7 && GameState.mode != 6 && GameState.mode != 8) {
                        GameState.fonts[2].frame = 0;
                        GameState.drawText("/", 2, 30, 1, 17);
                    }
                    GameState.fonts[2].frame = 0;
                    // Modes 2, 3, 6, 7 and 8 place the lap label at the left edge; others place it
                    // at x 60.
                    int labelX = GameState.mode == 2 || GameState.mode == 3 || GameState.mode == 6 || GameState.mode == 8 || GameState.mode == 7 ? 3 : 60;
                    int labelY = GameState.mode == 2 || GameState.mode == 3 || GameState.mode == 6 || GameState.mode == 8 || GameState.mode == 7 ? 9 : 66;
                    GameState.drawStringId(65, 2, labelX, 1, 20);
                    GameState.drawText(new StringBuffer().append("/").append(GameState.lapCount).toString(), 2, labelY, 11, 20);
                }

                if (GameState.hudFlags != 0) {
                    GameState.graphics.setColor(GameState.hudColor);
                    if ((phaseMask & 0x42) != 0) {
                        if ((GameState.hudFlags & 2) != 0) {
                            GameState.fonts[2].frame = 0;
                            GameState.fonts[2].drawAt(GameState.graphics, 146, 92, 10, 0);
                            GameState.hudFlags &= ~2;
                        }
                        if ((GameState.hudFlags & 4) != 0) {
                            int barW;
                            // The energy bar is a clipped copy of glyph 146 in frame 1, 68 *
                            // energy / 250 pixels wide: energy 125 gives 34 pixels, and 0 draws
                            // nothing.
                            if ((barW = GameState.energy * 68 / 250) > 0) {
                                GameState.setClip(92, 0, barW, 36);
                                GameState.fonts[2].frame = 1;
                                GameState.fonts[2].drawAt(GameState.graphics, 146, 92, 10, 0);
                                GameState.setClip(0, 0, 176, 220);
                                GameState.fonts[2].frame = 0;
                            }
                            GameState.hudFlags &= ~4;
                        }
                    }
                    if ((GameState.hudFlags & 8) != 0 && (phaseMask & 0x44) != 0) {
                        // The lap number is clamped to 1 through lapCount before drawing.
                        int shown = GameState.player.lap;
                        if (shown < 1) {
                            shown = 1;
                        }
                        if (shown > GameState.lapCount) {
                            shown = GameState.lapCount;
                        }
                        GameState.fonts[2].frame = 0;
                        int numX = 66;
                        if (GameState.mode == 3 || GameState.mode == 2 || GameState.mode == 6 || GameState.mode == 7 || GameState.mode == 8) {
                            numX = 9;
                        }
                        fillClippedRect(numX - 7, 11, 7, 9);
                        GameState.drawText(new StringBuffer().append("").append(shown).toString(), 2, numX, 11, 24);
                        GameState.hudFlags &= ~8;
                    }
                    if (GameState.mode != 3 && GameState.mode != 2 && GameState.mode != 6 && GameState.mode != 7 && GameState.mode != 8 && (GameState.hudFlags & 0x10) != 0 && (phaseMask & 0x48) != 0) {
                        fillClippedRect(1, 0, 26, 23);
                        int badge;
                        if (GameState.mode == 1) {
                            // Mode 1 shows badgeFrame and other modes slot + 1, both as glyph 147
                            // plus the value.
                            badge = GameState.badgeFrame;
                            GameState.fonts[2].frame = 0;
                        } else {
                            badge = GameState.slot + 1;
                            GameState.fonts[2].frame = 0;
                        }
                        GameState.fonts[2].drawAt(GameState.graphics, badge + 147, 1, 0, 0);
                        GameState.hudFlags &= ~0x10;
                    }
                    if (GameState.mode != 3 && GameState.mode != 2 && GameState.mode != 6 && GameState.mode != 7 && GameState.mode != 8 && (GameState.hudFlags & 0x20) != 0 && (phaseMask & 0x48) != 0) {
                        int roundNo;
                        // Mode 1 shows goals[0] as the round number and other modes roundIndex +
                        // 1.
                        if (GameState.mode == 1) {
                            roundNo = GameState.goals[0] - 1;
                        } else {
                            roundNo = GameState.roundIndex;
                        }
                        fillClippedRect(33, 1, 12, 9);
                        GameState.fonts[2].frame = 0;
                        GameState.drawText(new StringBuffer().append("").append(roundNo + 1).toString(), 2, 33, 1, 20);
                        GameState.hudFlags &= ~0x20;
                    }
                    if ((GameState.hudFlags & 0x40) != 0 && (phaseMask & 0x50) != 0) {
                        fillClippedRect(122, 0, 52, 9);
                        GameState.fonts[2].frame = 1;
                        GameState.drawNumber(GameState.earnings, 150, 0, 2, 174, 0, 24);
                        GameState.hudFlags &= ~0x40;
                        GameState.fonts[2].frame = 0;
                    }
                    if ((GameState.hudFlags & 0x200) != 0) {
                        GameState.hudFlags &= ~0x200;
                    }
                    if ((GameState.hudFlags & 0x400) != 0) {
                        fillClippedRect(0, 22, 30, 14);
                        GameState.hudFlags &= ~0x400;
                    }
                    if ((phaseMask & 0x41) != 0) {
                        // In mode 8 the message line is cleared on every phase 0 frame; elsewhere
                        // only when bit 0x80 is set, and modes other than 4, 5 and 8 leave the
                        // leftmost 30 pixels alone.
                        if ((GameState.hudFlags & 0x80) != 0 || GameState.mode == 8) {
                            if (GameState.mode != 4 && GameState.mode != 5 && GameState.mode != 8) {
                                fillClippedRect(30, 22, 146, 14);
                            } else {
                                fillClippedRect(0, 22, 176, 14);
                            }
                            GameState.hudFlags &= ~0x80;
                        }
                        if ((GameState.hudFlags & 1) != 0 && GameState.mode != 8) {
                            if (GameState.messageId != -1) {
                                String message = ResourceReader.getString(GameState.messageId);
                                GameState.fonts[2].measureText(message, 0, message.length());
                                int textW = Sprite.lastWidth;
                                // The message is centred on x 88 but kept at x 30 or more outside
                                // modes 4 and 5.
                                int textX = 88 - (textW >> 1);
                                if (GameState.mode != 4 && GameState.mode != 5 && textX < 30) {
                                    textX = 30;
                                }
                                // applyEvent sets id 130 for event 15; its value is drawn to the
                                // right of the text, and the text moves left by half the value's
                                // width so both stay centred. With soundOn off the value is first
                                // scaled by 1000 / 914, so 914 becomes 1000.
                                if (GameState.messageId == 130) {
                                    int value = GameState.messageValue;
                                    if (!GameState.soundOn) {
                                        value = value * 1000 / 914;
                                    }
                                    GameState.formatValue(value, GameState.soundOn ? 148 : 149, 0);
                                    GameState.fonts[2].measureText(new String(GameState.valueText, "UTF-8"), GameState.valueStart, GameState.valueLength);
                                    textX -= Sprite.lastWidth >> 1;
                                    Sprite.rangeStart = GameState.valueStart;
                                    Sprite.rangeEnd = GameState.valueLength;
                                    GameState.drawBytes(GameState.valueText, 2, textX + textW, 26, 20);
                                    Sprite.rangeStart = -1;
                                    Sprite.rangeEnd = -1;
                                }
                                GameState.drawStringId(GameState.messageId, 2, textX, 26, 20);
                                if (GameState.messageId != 130) {
                                    Math.min(GameState.comboCount, 3);
                                }
                            }
                            GameState.hudFlags &= ~1;
                        }
                    }
                    // Bits 0x1000 and 0x2000 are not cleared here, so the timer row and bonus line
                    // are drawn again every frame while set.
                    if (GameState.player.state != -1) {
                        if ((GameState.hudFlags & 0x800) != 0) {
                            if (GameState.challengeMode) {
                                GameState.fonts[2].setFrame(2);
                                GameState.drawText(ResourceReader.getString(336), 2, 88, 1, 17);
                                GameState.drawText(formatTime((long) GameState.goals[0], 11), 2, 88, 11, 17);
                            } else if (GameState.mode == 3) {
                                int ck;
                                if ((ck = GameState.slot) > 2) {
                                    ck = 2;
                                }
                                GameState.fonts[2].setFrame(2);
                                GameState.drawStringId(ck + 108, 2, 88, 1, 17);
                                GameState.drawText(formatTime((long) GameState.goals[ck + 0], 11), 2, 88, 11, 17);
                            } else if (GameState.mode == 6) {
                                int tier;
                                // Mode 6 reaches tier 0 at goals[1] points, tier 1 at goals[2],
                                // and tier 2 otherwise, then shows that tier's goal.
                                if (GameState.points >= GameState.goals[1]) {
                                    tier = 0;
                                } else if (GameState.points >= GameState.goals[2]) {
                                    tier = 1;
                                } else {
                                    tier = 2;
                                }
                                GameState.graphics.setColor(GameState.hudColor);
                                fillClippedRect(64, 0, 48, 22);
                                GameState.fonts[2].setFrame(2);
                                GameState.drawStringId(tier + 108, 2, 88, 1, 17);
                                GameState.drawText(new StringBuffer().append("").append(GameState.goals[tier + 0]).toString(), 2, 88, 11, 17);
                            } else if (GameState.mode == 2) {
                                int idx;
                                // Mode 2 maps a slot above 0 to slot - 1, capped at 2, and shows
                                // goals[2 - idx].
                                if ((idx = GameState.slot > 0 ? GameState.slot - 1 : GameState.slot) > 2) {
                                    idx = 2;
                                }
                                GameState.fonts[2].setFrame(2);
                                GameState.drawStringId(idx + 108, 2, 88, 1, 17);
                                GameState.drawText(formatTime((long) GameState.goals[2 - idx], 11), 2, 88, 11, 17);
                            }
                            GameState.hudFlags &= ~0x800;
                        }
                        if ((GameState.hudFlags & 0x1000) != 0) {
                            if (GameState.mode == 8) {
                                // In mode 8 the countdown switches to frame 2 once less than a
                                // third of goals[0] remains.
                                if (GameState.goals[0] - GameState.elapsed < GameState.goals[0] / 3) {
                                    GameState.fonts[2].setFrame(2);
                                } else {
                                    GameState.fonts[2].setFrame(3);
                                }
                                GameState.drawStringId(89, 2, 88, 11, 17);
                                GameState.graphics.setColor(GameState.hudColor);
                                GameState.graphics.fillRect(0, 24, 176, 12);
                                GameState.drawText(formatTime((long) (GameState.goals[0] - GameState.elapsed), 11), 2, 88, 25, 17);
                            } else {
                                GameState.fonts[2].setFrame(3);
                                if (GameState.mode == 3) {
                                    GameState.drawStringId(89, 2, 88, 25, 17);
                                    GameState.fonts[2].setFrame(2);
                                    GameState.drawStringId(111, 2, 171, 25, 24);
                                } else if (GameState.mode == 2) {
                                    GameState.drawStringId(90, 2, 88, 25, 17);
                                } else if (GameState.mode == 6) {
                                    GameState.graphics.setColor(GameState.hudColor);
                                    fillClippedRect(0, 22, 176, 14);
                                    GameState.drawText(new StringBuffer().append(ResourceReader.getString(331)).append(": ").append(GameState.points).toString(), 2, 88, 25, 17);
                                }
                                GameState.fonts[2].setFrame(3);
                                if (GameState.mode != 6) {
                                    GameState.drawText(formatTime((long) GameState.elapsed, 11), 2, 88, 37, 17);
                                }
                            }
                        }
                        if ((GameState.hudFlags & 0x2000) != 0) {
                            if (GameState.mode == 3) {
                                if (GameState.bonusSeconds > 0L) {
                                    GameState.drawText(new StringBuffer().append("+").append(GameState.bonusSeconds).append(".0 S").toString(), 2, 171, 37, 24);
                                } else {
                                    GameState.drawText("0.0 S", 2, 171, 37, 24);
                                }
                            } else if (GameState.mode == 2 && GameState.notice != null && GameState.noticeTimer > 0) {
                                GameState.fonts[2].setFrame(1);
                                GameState.drawText(GameState.notice, 2, 88, 120, 17);
                                // The notice stays for noticeTimer drawn frames, one per frame.
                                GameState.noticeTimer--;
                            }
                        }
                    }
                    if ((GameState.hudFlags & 0x10000) != 0 && (phaseMask & 0x60) != 0) {
                        if (!GameState.fullRedraw) {
                            GameState.setClip(88, 199, 70, 20);
                        }
                        // On partial frames only the lower-right area is touched, clipped to 70 by
                        // 20 from (88, 199).
                        GameState.hudSprite.drawAt(GameState.graphics, 2, 163, 220, 0);
                        if (GameState.mode == 4) {
                            GameState.hudSprite.drawAt(GameState.graphics, 3, 163, 220, 0);
                        }
                        GameState.fonts[0].frame = 0;
                        GameState.drawStringId(GameState.soundOn ? 67 : 68, 0, 141, 213, 17);
                        GameState.fonts[2].setFrame(0);
                        GameState.drawText(new StringBuffer().append("").append(Session.segment).toString(), 2, 118, 209, 24);
                        GameState.drawTextRange(GameState.rankName(GameState.player.position), -1, 0, 0, 141, 206, 17);
                        GameState.lastCameraAngle = GameState.cameraAngle;
                        GameState.setClip(0, 0, 176, 220);
                        GameState.hudFlags &= ~0x10000;
                    }
                }

                drawSpectrum();
                GameState.setClip(0, 0, 176, 220);
                // With full energy in modes 0, 1, 5 and 7 the bar glyph is drawn whole,
                // alternating its frame every 8 frames in scenes 50, 51, 52 and 54.
                if ((GameState.mode == 0 || GameState.mode == 1 || GameState.mode == 7 || GameState.mode == 5) && GameState.energy == 250) {
                    if (GameState.sceneId == 50 || GameState.sceneId == 51 || GameState.sceneId == 52 || GameState.sceneId == 54) {
                        if ((GameState.frameCounter >> 3 & 1) == 0) {
                            GameState.fonts[2].frame = 0;
                        } else {
                            GameState.fonts[2].frame = 1;
                        }
                    }
                    GameState.fonts[2].drawAt(GameState.graphics, 146, 92, 10, 0);
                }
                GameState.fonts[2].frame = 0;
            }
            // When the player's state is -1, outside mode 7, the goal list is shown: in mode 4
            // only its header, in mode 8 and challenge mode a single time, and otherwise three
            // rows 12 pixels apart from y 17, taking goals from the high end for modes 1 and 2 and
            // from the low end for modes 3 and 6.
            if (GameState.player.state == -1 && GameState.mode != 7) {
                GameState.fonts[2].setFrame(0);
                GameState.drawStringId(91, 2, 88, 2, 17);
                int rowY = 17;
                String text = "";
                if (GameState.mode == 4) {
                    GameState.fonts[2].setFrame(1);
                } else if (GameState.mode == 8) {
                    GameState.fonts[2].setFrame(1);
                    GameState.drawText(formatTime((long) GameState.goals[0], 11), 2, 88, 11, 17);
                } else if (GameState.challengeMode) {
                    GameState.fonts[2].setFrame(1);
                    GameState.drawText(ResourceReader.getString(336), 2, 78, 17, 24);
                    GameState.drawText(formatTime((long) GameState.goals[0], 11), 2, 98, 17, 20);
                } else {
                    for (int i = 0; i < 3; i++) {
                        GameState.fonts[2].setFrame(1);
                        GameState.drawStringId(i + 108, 2, 78, rowY, 24);
                        if (GameState.mode == 1) {
                            text = new StringBuffer().append("").append(GameState.goals[2 - i]).append(" ").toString();
                        } else if (GameState.mode == 2) {
                            text = formatTime((long) GameState.goals[2 - i], 11);
                        } else if (GameState.mode == 3) {
                            text = formatTime((long) GameState.goals[i + 0], 11);
                        } else if (GameState.mode == 6) {
                            text = new StringBuffer().append("").append(GameState.goals[i + 0]).toString();
                        }
                        GameState.drawText(text, 2, 98, rowY, 20);
                        rowY += 12;
                    }
                }
            }
            if (GameState.sceneId != 51) {
                GameState.graphics.setColor(GameState.footerColor);
                fillClippedRect(0, 196, 176, 1);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Sets cameraAngle from the player's progress through the current section: 1024 plus 512 per
     * whole section, capped at 768. Example: halfway from sectionStarts[segment - 1] to
     * sectionStarts[segment] adds 256, giving 1280. While the player moves, the angle instead
     * eases from lastCameraAngle toward that target by step * 5 / 4096 of the gap, clamped to the
     * whole gap, plus 16 on frames with bit 4 of frameCounter set. Session.segment must be at
     * least 1 and the two starts must differ.
     */
    static void updateCameraAngle(int step) {
        int lo;
        int hi;
        int frac;
        GameState.cameraAngle = 1024;
        lo = GameState.player.sectionStarts[Session.segment - 1];
        hi = GameState.player.sectionStarts[Session.segment];
        if ((frac = (GameState.player.position - lo << 9) / (hi - lo)) > 768) {
            frac = 768;
        } else if (frac < 0) {
            frac = 0;
        }
        GameState.cameraAngle += frac;
        if (GameState.player.position != GameState.player.lastPosition) {
            GameState.cameraAngle = GameState.lastCameraAngle + (Math.min(Math.max(step * 5, 0), 4096) * ((GameState.cameraAngle & 2047) - GameState.lastCameraAngle) >> 12);
            GameState.cameraAngle += GameState.frameCounter & 16;
        }
    }

    /**
     * Repaints the bar at the bottom left only when its peak or target changed since the last
     * paint. Values 0 to 4096 map to x 15 to 51, so barValue 2048 gives x 33. Ten rows use five
     * colours, two rows each; the base colour runs from the value to the right end, and the peak
     * and target layers cover the stretch between the value and their own positions.
     */
    private static void drawSpectrum() {
        if (GameState.barDrawnPeak != GameState.barPeak || GameState.barDrawnTarget != GameState.barTarget) {
            int barLeft;
            // The clip starts one pixel left of the smaller of the old and new target, so only the
            // part that can have changed is repainted over the background frame.
            GameState.setClip((barLeft = (Math.min(GameState.barDrawnTarget, GameState.barTarget) * 36 >> 12) + 15) - 1, 202, 49, 13);
            GameState.hudSprite.drawAt(GameState.graphics, 1, 15, 219, 0);
            GameState.setClip(barLeft, 202, 39, 13);
            int x1 = (GameState.barValue * 36 >> 12) + 15;
            int x2 = (GameState.barTarget * 36 >> 12) + 15;
            int x3 = (GameState.barPeak * 36 >> 12) + 15;
            int colIdx = -1;
            for (int row = 0; row < 10; row++) {
                if ((row % 2) == 0) {
                    colIdx++;
                }
                GameState.graphics.setColor(ColorTable.barColors[0][colIdx]);
                GameState.graphics.drawLine(x1, row + 203, 51, row + 203);
                if (GameState.barValue != GameState.barPeak) {
                    GameState.graphics.setColor(ColorTable.barColors[1][colIdx]);
                    GameState.graphics.drawLine(x3, row + 203, x1, row + 203);
                }
                if (GameState.barValue != GameState.barTarget) {
                    GameState.graphics.setColor(ColorTable.barColors[2][colIdx]);
                    GameState.graphics.drawLine(x2, row + 203, x1, row + 203);
                }
            }
            GameState.barDrawnPeak = GameState.barPeak;
            GameState.barDrawnTarget = GameState.barTarget;
        }
    }

    /**
     * Draws frame 6 of sprite 45 anchored at (1, 220), the screen's lower-left corner.
     */
    private static void drawFooterBar() {
        GameState.sprites[45].drawAt(GameState.graphics, 6, 1, 220, 0);
    }

    /**
     * Writes all progress into one fixed-size record of the store named NSR2, with big-endian
     * ints, and returns true when a record already existed and record 1 was overwritten. Byte 0
     * holds version 1 and bytes 1 to 4 the sound level, sound, music and saved slot; six bytes per
     * slot row follow from 6, four bytes per level from 36 and eight equipped bytes per character
     * from 156, then the SaveLayout offsets. loadGame must read the same offsets.
     */
    static boolean saveGame() {
        try {
            byte[] bytes = new byte[SaveLayout.SIZE];
            RecordStore store = RecordStore.openRecordStore("NSR2", true);
            bytes[0] = 1;
            bytes[1] = (byte) GameState.soundLevel;
            bytes[2] = (byte) (GameState.soundOn ? 1 : 0);
            bytes[4] = (byte) GameState.savedSlot;
            bytes[3] = (byte) (GameState.musicOn ? 1 : 0);
            bytes[SaveLayout.FIRST_RUN] = (byte) (GameState.firstRun ? 1 : 0);
            // The top byte uses >> and the rest >>>; the cast keeps only the low eight bits either
            // way.
            bytes[SaveLayout.FLAGS] = (byte) (GameState.unlockFlags >> 24);
            bytes[SaveLayout.FLAGS + 1] = (byte) (GameState.unlockFlags >>> 16);
            bytes[SaveLayout.FLAGS + 2] = (byte) (GameState.unlockFlags >>> 8);
            bytes[SaveLayout.FLAGS + 3] = (byte) GameState.unlockFlags;
            for (int i = 0; i < GameState.slots.length; i++) {
                System.arraycopy(GameState.slots[i], 0, bytes, 6 + (i * 6), 6);
            }
            for (int i = 0; i < GameState.levels.length; i++) {
                for (int j = 0; j < GameState.levels[i].length; j++) {
                    // Level (i, j) goes at 36 + (i * rowLength + j) * 4, the shift applying after
                    // the addition: row 1, entry 2 of six-entry rows lands at 68.
                    bytes[36 + (i * GameState.levels[i].length + j << 2)] = (byte) (GameState.levels[i][j] >> 24);
                    bytes[36 + (i * GameState.levels[i].length + j << 2) + 1] = (byte) (GameState.levels[i][j] >>> 16);
                    bytes[36 + (i * GameState.levels[i].length + j << 2) + 2] = (byte) (GameState.levels[i][j] >>> 8);
                    bytes[36 + (i * GameState.levels[i].length + j << 2) + 3] = (byte) GameState.levels[i][j];
                }
            }
            for (int i = 0; i < GameState.charCount; i++) {
                System.arraycopy(GameState.equipped[i], 0, bytes, 156 + (i << 3), 8);
            }
            for (int i = 0; i < 8; i++) {
                // Only the first four flags of each of the eight parts are stored.
                System.arraycopy(GameState.flagArr[i], 0, bytes, SaveLayout.FLAG_ARR + (i << 2), 4);
            }
            for (int i = 0; i < GameState.learned.length; i++) {
                System.arraycopy(GameState.learned[i], 0, bytes, SaveLayout.LEARNED + (i * GameState.learned[i].length), GameState.learned[i].length);
            }
            System.arraycopy(GameState.progressBytes, 0, bytes, SaveLayout.PROGRESS_OFFSET, SaveLayout.PROGRESS_LENGTH);
            bytes[SaveLayout.SCORE] = (byte) (GameState.totalScore >> 24);
            bytes[SaveLayout.SCORE + 1] = (byte) (GameState.totalScore >>> 16);
            bytes[SaveLayout.SCORE + 2] = (byte) (GameState.totalScore >>> 8);
            bytes[SaveLayout.SCORE + 3] = (byte) GameState.totalScore;
            bytes[SaveLayout.COINS] = (byte) (GameState.gold >> 24);
            bytes[SaveLayout.COINS + 1] = (byte) (GameState.gold >>> 16);
            bytes[SaveLayout.COINS + 2] = (byte) (GameState.gold >>> 8);
            bytes[SaveLayout.COINS + 3] = (byte) GameState.gold;
            bytes[SaveLayout.SPENT] = (byte) (GameState.spent >> 24);
            bytes[SaveLayout.SPENT + 1] = (byte) (GameState.spent >>> 16);
            bytes[SaveLayout.SPENT + 2] = (byte) (GameState.spent >>> 8);
            bytes[SaveLayout.SPENT + 3] = (byte) GameState.spent;
            bytes[SaveLayout.PERCENT] = (byte) (GameState.completionPercent >> 24);
            bytes[SaveLayout.PERCENT + 1] = (byte) (GameState.completionPercent >>> 16);
            bytes[SaveLayout.PERCENT + 2] = (byte) (GameState.completionPercent >>> 8);
            bytes[SaveLayout.PERCENT + 3] = (byte) GameState.completionPercent;
            System.arraycopy(GameState.party, 0, bytes, SaveLayout.PARTY, 6);
            // An existing store has record 1 overwritten; a new store gets its first record added.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
                store.closeRecordStore();
                return true;
            }
            // For a new store the bytes are built before resetSave runs, so the record holds the
            // current values while memory is then reset to slots and levels of -1, cleared data
            // and firstRun set; false reports that the record was created.
            resetSave();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            return false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads record 1 of NSR2 back into GameState with saveGame's offsets. A record of the right
     * size returns true, but its fields are only applied when byte 0 is 1; any other version
     * leaves memory as it is. A missing or wrongly sized record resets the data, writes a fresh
     * record and returns false.
     */
    static boolean loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("NSR2", true);
            byte[] bytes = null;
            if (store.getNumRecords() > 0) {
                bytes = store.getRecord(1);
            }
            store.closeRecordStore();
            if (bytes != null && bytes.length == SaveLayout.SIZE) {
                byte version;
                if ((version = bytes[0]) == 1) {
                    GameState.soundLevel = bytes[1];
                    GameState.soundOn = bytes[2] != 0;
                    GameState.firstRun = bytes[SaveLayout.FIRST_RUN] != 0;
                    // Each byte is masked with 0xFF before shifting so sign extension does not
                    // spill into the higher bytes.
                    GameState.unlockFlags = ((bytes[SaveLayout.FLAGS] & 0xFF) << 24) | ((bytes[SaveLayout.FLAGS + 1] & 0xFF) << 16) | ((bytes[SaveLayout.FLAGS + 2] & 0xFF) << 8) | (bytes[SaveLayout.FLAGS + 3] & 0xFF);
                    GameState.musicOn = bytes[3] != 0;
                    GameState.savedSlot = bytes[4];
                    for (int i = 0; i < GameState.slots.length; i++) {
                        System.arraycopy(bytes, 6 + (i * 6), GameState.slots[i], 0, 6);
                    }
                    for (int i = 0; i < GameState.levels.length; i++) {
                        for (int j = 0; j < GameState.levels[i].length; j++) {
                            GameState.levels[i][j] = ((bytes[36 + (i * GameState.levels[i].length + j << 2)] & 0xFF) << 24) | ((bytes[36 + (i * GameState.levels[i].length + j << 2) + 1] & 0xFF) << 16) | ((bytes[36 + (i * GameState.levels[i].length + j << 2) + 2] & 0xFF) << 8) | (bytes[36 + (i * GameState.levels[i].length + j << 2) + 3] & 0xFF);
                        }
                    }
                    for (int i = 0; i < GameState.charCount; i++) {
                        System.arraycopy(bytes, 156 + (i << 3), GameState.equipped[i], 0, 8);
                    }
                    for (int i = 0; i < 8; i++) {
                        System.arraycopy(bytes, SaveLayout.FLAG_ARR + (i << 2), GameState.flagArr[i], 0, 4);
                    }
                    for (int i = 0; i < GameState.learned.length; i++) {
                        System.arraycopy(bytes, SaveLayout.LEARNED + (i * GameState.learned[i].length), GameState.learned[i], 0, GameState.learned[i].length);
                    }
                    System.arraycopy(bytes, SaveLayout.PROGRESS_OFFSET, GameState.progressBytes, 0, SaveLayout.PROGRESS_LENGTH);
                    GameState.totalScore = ((bytes[SaveLayout.SCORE] & 0xFF) << 24) | ((bytes[SaveLayout.SCORE + 1] & 0xFF) << 16) | ((bytes[SaveLayout.SCORE + 2] & 0xFF) << 8) | (bytes[SaveLayout.SCORE + 3] & 0xFF);
                    GameState.gold = ((bytes[SaveLayout.COINS] & 0xFF) << 24) | ((bytes[SaveLayout.COINS + 1] & 0xFF) << 16) | ((bytes[SaveLayout.COINS + 2] & 0xFF) << 8) | (bytes[SaveLayout.COINS + 3] & 0xFF);
                    GameState.spent = ((bytes[SaveLayout.SPENT] & 0xFF) << 24) | ((bytes[SaveLayout.SPENT + 1] & 0xFF) << 16) | ((bytes[SaveLayout.SPENT + 2] & 0xFF) << 8) | (bytes[SaveLayout.SPENT + 3] & 0xFF);
                    GameState.completionPercent = ((bytes[SaveLayout.PERCENT] & 0xFF) << 24) | ((bytes[SaveLayout.PERCENT + 1] & 0xFF) << 16) | ((bytes[SaveLayout.PERCENT + 2] & 0xFF) << 8) | (bytes[SaveLayout.PERCENT + 3] & 0xFF);
                    System.arraycopy(bytes, SaveLayout.PARTY, GameState.party, 0, 6);
                }
                return true;
            }
            resetSave();
            saveGame();
            return false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Sets every slot and level entry to -1, the value drawSkillScreen and drawDetailScreen treat
     * as no record and no slot, clears other data through clearData and sets firstRun. levels
     * needs rows at least as long as those of slots.
     */
    static void resetSave() {
        for (int i = 0; i < GameState.slots.length; i++) {
            for (int j = 0; j < GameState.slots[i].length; j++) {
                GameState.slots[i][j] = -1;
                GameState.levels[i][j] = -1;
            }
        }
        GameState.clearData();
        GameState.firstRun = true;
    }

    /**
     * Starts the finish sequence once: while letterbox is off it records the player's speed, turns
     * letterbox on with the 14336 timer that drawHud's wipe counts from, resets the session, sets
     * player state 1 and shows scene 51. Later calls do nothing until letterbox is cleared.
     */
    static void beginFade() {
        if (!GameState.letterbox) {
            GameState.finishSpeed = GameState.player.speed;
            GameState.letterbox = true;
            GameState.letterboxTimer = 14336;
            Session.reset();
            GameState.player.state = 1;
            GameState.goScene(51);
        }
    }

    /**
     * Credits one event: energy grows by gain, nitro by bonus scaled by nitroRate in 4096ths and
     * capped at 4096, and the rewardTable amount goes to earnings and values[prefIndex], with
     * values[bonusStat] counting the event when bonusStat is 0 or more. In mode 4 a repeat event
     * takes the amount away instead. Example: bonus 512 with nitroRate 4096 adds 512 to nitro.
     */
    private static void applyReward(boolean repeat, int rewardIndex, int gain, int bonus, int prefIndex, int bonusStat, boolean isHit) {
        int amount = GameState.rewardTable[rewardIndex];
        GameState.energy += gain;
        if ((GameState.nitro += bonus * GameState.nitroRate >> 12) > 4096) {
            GameState.nitro = 4096;
        }
        GameState.hudFlags |= 0x80000;
        // Outside modes 2, 3, 4, 6 and 8 the energy bar is marked for repaint.
        if (GameState.mode != 4 && GameState.mode != 3 && GameState.mode != 2 && GameState.mode != 6 && GameState.mode != 8) {
            GameState.hudFlags |= 4;
        }
        if (GameState.mode == 4 && repeat) {
            // The deduction never takes earnings below zero: with earnings 30 and amount 50 only
            // 30 is removed, from earnings and from values[prefIndex].
            if (amount > GameState.earnings) {
                amount = GameState.earnings;
            }
            GameState.earnings -= amount;
            GameState.hudFlags |= 0x40;
            GameState.values[prefIndex] -= amount;
            if (bonusStat >= 0) {
                GameState.values[bonusStat]++;
            }
        } else {
            // Hits add to the combo and restart its timer at 8192; other events mark the earnings
            // figure for repaint.
            if (isHit) {
                GameState.comboScore += amount;
                GameState.comboCount++;
                GameState.comboTimer = 8192;
            } else {
                GameState.hudFlags |= 0x40;
            }
            GameState.earnings += amount;
            GameState.values[prefIndex] += amount;
            if (bonusStat >= 0) {
                GameState.values[bonusStat]++;
            }
        }
    }

    /**
     * Maps an event id to its reward parameters, clamps energy to 250 and nitro to 4096, then
     * shows message 115 + eventId. Ids without a case still reach the message step.
     */
    static void applyEvent(int eventId) {
        switch (eventId) {
            case 0:
                applyReward(false, 2, 2, 10, 5, 6, false);
                break;
            case 1:
                applyReward(false, 3, 3, 20, 7, 8, false);
                break;
            case 2:
                applyReward(true, 1, 2, 25, 13, -1, false);
                break;
            case 3:
                // Event 3 only pays once position exceeds 227555.
                if (GameState.player.position > 227555) {
                    applyReward(false, 3, 3, 512, 11, 12, false);
                }
                break;
            case 4:
                applyReward(false, 3, 1, 16, 9, 10, false);
                break;
            case 5:
                // Event 5 scales with position between 170666 and 341333 as a ratio from 0 to
                // 4096. Example position 256000: ratio 2048, trickLevel 4 + 3 = 7, gain 2 + 4 = 6
                // and bonus 512 + 256 = 768. It also starts the trick display and shows scene 52,
                // and does nothing in mode 4.
                if (GameState.mode != 4 && GameState.player.position > 170666) {
                    int ratio;
                    if (GameState.player.position >= 341333) {
                        ratio = 4096;
                    } else {
                        ratio = (GameState.player.position - 170666 << 12) / 170667;
                    }
                    GameState.trickLevel = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
                    applyReward(true, GameState.trickLevel, 2 + (Math.min(Math.max(ratio, 0), 4096) << 3 >> 12), 512 + (Math.min(Math.max(ratio, 0), 4096) << 9 >> 12), 13, -1, false);
                    GameState.trickActive = true;
                    GameState.trickFrame = 0;
                    GameState.trickTimer = 16384;
                    GameState.goScene(52);
                }
                break;
            case 6:
                applyReward(true, 4, 2, 85, 3, 4, false);
                break;
            case 7:
            case 12:
                applyReward(true, 3, 5, 51, 3, 4, false);
                break;
            case 8:
            case 10:
            case 14:
                // Events 8 and 10 count as repeats and 14 does not; all three are hits.
                applyReward(eventId != 14, 5, 5, 256, 3, 4, true);
                break;
            case 11:
                applyReward(true, 5, 5, 256, 3, 4, true);
                break;
            case 13:
                applyReward(true, 5, 5, 256, 3, 4, true);
                break;
            case 15:
                // From lap 2 on, event 15 returns before the clamps and the message step.
                if (GameState.player.lap >= 2) {
                    return;
                }
                // messageValue becomes (timeLimit - elapsedTime + timeBonus) * 1024 / 100, so a
                // difference of 5000 gives 51200; drawHud shows it with message 130, which is 115
                // + 15.
                GameState.messageValue = (GameState.messageValue = (GameState.messageValue = GameState.timeLimit - GameState.player.elapsedTime + GameState.timeBonus) << 10) / 100;
                break;
            // Event 20 sets specialTriggered and falls through to event 16's reward.
            case 20:
                GameState.specialTriggered = true;
            case 16:
                applyReward(false, 8, 15, 1536, 1, 2, true);
                break;
            case 17:
                applyReward(true, 9, 20, 2048, 1, 2, true);
                break;
            case 18:
                applyReward(false, 9, 20, 1536, 1, 2, true);
                break;
            case 19:
                applyReward(true, 8, 15, 768, 1, 2, true);
                break;
            default:
                break;
        }
        if (GameState.energy > 250) {
            GameState.energy = 250;
        }
        if (GameState.nitro > 4096) {
            GameState.nitro = 4096;
        }
        // A new message replaces the current one when none is running or its id is at least the
        // current id, outside modes 2, 3 and 6; replacing a running message also marks its line
        // for clearing.
        if ((GameState.messageTimer <= 0 || eventId + 115 >= GameState.messageId) && GameState.mode != 3 && GameState.mode != 2 && GameState.mode != 6) {
            if (GameState.messageTimer > 0) {
                GameState.hudFlags |= 0x80;
            }
            GameState.hudFlags |= 1;
            GameState.messageId = eventId + 115;
            GameState.messageTimer = 16384;
        }
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast does not check anything at run time and the original throwable,
        // checked or not, leaves unchanged; the RuntimeException return type only lets callers
        // write throw rethrow(thrown).
        throw (T) thrown;
    }
}
