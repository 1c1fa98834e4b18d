/**
 * Builds and drives every menu screen and the name-entry grid. drawMenu runs when a state of 120
 * or more is entered: it lays out the row set from GameController.menus and renders its static
 * parts into the offscreen image. paintView then copies that image to the screen each frame,
 * adding scrolling, the selected row, option values, the scroll bar and page markers. The
 * offscreen list works as a ring of visibleCount slots, with item i always in slot i %
 * visibleCount, so a scroll redraws one slot only. State 120 is a one-item carousel that reuses
 * visibleCount and cursorX for its slide animation.
 */
public final class GameScreen {
    public static int mode;
    public static short[] cells;
    public static int visibleCount;
    public static int startY;
    public static int font;
    public static int rowWidth;
    public static int itemOffset;
    public static int cellHeight;
    public static int alignMode;
    public static int margin;
    public static int rightX;
    public static int cursorX;
    public static boolean scrollable;
    public static boolean cyclic;
    public static int scrollPos;
    public static int itemCount;
    public static int disabledMask;
    public static int pendingSel = -1;
    /**
     * Score table ordered high to low; onKey's insertion keeps that order, and nameLens gives the
     * used length of each 31-byte name buffer.
     */
    public static final byte[][] nameBufs = new byte[Layout.cellCount][31];
    public static final byte[] nameLens = new byte[Layout.cellCount];
    public static final int[] scores = new int[Layout.cellCount];
    public static byte[] dataBytes;
    public static int dataStart;
    public static int dataEnd;
    private static int pageCount;
    /**
     * lineStarts[k] is the byte offset where text line k starts; pageStarts holds the line index
     * at which each page begins.
     */
    private static final int[] lineStarts = new int[100];
    private static final int[] pageStarts = new int[10];
    public static int textLen;
    public static byte[] textBuf = new byte[31];
    /**
     * Score-table row to highlight on the next drawMenu, set by name entry and reset to -1
     * afterwards.
     */
    public static int selectedIdx = -1;
    private static long nextRepeatTime;
    private static long pressStartTime;

    public static final void drawMenu() {
        cells = GameController.menus[GameController.pendingState - 120];
        short kind = cells[0];
        cyclic = false;
        margin = 12;
        mode = Layout.modes[kind];
        font = Layout.fonts[kind];
        switch (mode) {
            case 1:
                cyclic = true;
                mode = 0;
            // fall through
            case 0:
                // List rows hold one string and one action per item after the six header cells, so
                // 12 cells give 3 items.
                itemCount = (cells.length - 6) >> 1;
                break;
            case 3:
                itemCount = Layout.cellCount;
                break;
            case 2:
                short stringIndex = cells[6];
                dataBytes = GameRenderer.charData;
                dataStart = GameRenderer.charOffsets[stringIndex];
                dataEnd = GameRenderer.charOffsets[stringIndex + 1];
                margin = 8;
                layoutText();
                break;
        }
        if (pendingSel >= 0) {
            cells[4] = (short) pendingSel;
            pendingSel = -1;
        }
        while ((disabledMask & (1 << cells[4])) != 0) {
            if (++cells[4] >= itemCount) {
                cells[4] = 0;
            }
        }
        // The carousel draws itself in paintView; here visibleCount is the previously shown item
        // and a zero start time means no slide is running.
        if (GameController.pendingState == 120) {
            visibleCount = 0;
            pressStartTime = 0L;
            return;
        }
        // Without a title the list starts near the top; with a title and 20-pixel rows,
        // countFit(17, 191, 20) gives 8 visible rows.
        int top = cells[1] == 0 ? 3 : 17;
        int bottom = 191;
        cellHeight = Layout.cellHeights[kind];
        visibleCount = Layout.countFit(top, bottom, cellHeight);
        // A cyclic list opens with the selection centred but clamped to the list: 12 items, 8
        // visible, selection 9 gives min(12 - 8, 9 - 4) = 4.
        scrollPos = cyclic ? Math.max(0, Math.min(itemCount - visibleCount, cells[4] - (visibleCount >> 1))) : 0;
        scrollable = itemCount > visibleCount;
        int drawCount = Math.min(itemCount, visibleCount);
        // Centres the drawn rows in the area: 8 rows of 20 give startY (17 + 191 - 160) >> 1 = 24.
        startY = (top + bottom - drawCount * cellHeight) >> 1;
        alignMode = Layout.alignments[kind];
        itemOffset = Layout.itemOffsets[kind];
        rightX = 176 - margin;
        rowWidth = 160;
        int clipBottom = 173;
        if (scrollable) {
            rowWidth -= 4;
            rightX -= 4;
            clipBottom -= 4;
        }
        cursorX = alignMode == 0 ? margin : (margin + rightX) >> 1;
        Layout.drawHeader(cells[1], cells[2], cells[3]);
        Layout.drawFrame(3, top, clipBottom, bottom);
        for (int i = scrollPos; i < scrollPos + drawCount; i++) {
            drawItem(i, true, false, mode == 3 && i == selectedIdx);
        }
        selectedIdx = -1;
    }

    /**
     * Redraws only the newly revealed row, with background, into its ring slot; paintView shifts
     * the rest.
     */
    private static final void scrollUp() {
        if (scrollPos > 0) {
            GameRenderer.useOffscreenTarget();
            drawItem(--scrollPos, true, true, false);
        }
    }

    /**
     * The row entering at the bottom reuses the slot of the row leaving at the top, since their
     * indices are equal modulo visibleCount.
     */
    private static final void scrollDown() {
        if (scrollPos + visibleCount < itemCount) {
            GameRenderer.useOffscreenTarget();
            drawItem(scrollPos++ + visibleCount, true, true, false);
        }
    }

    private static final boolean repeatReady() {
        long now = System.currentTimeMillis();
        if (now < nextRepeatTime) {
            return false;
        }
        // The first press fires at once and then waits 400 ms before repeating every 160 ms: a key
        // held from 0 fires at 0, 400, 560, 720.
        nextRepeatTime = (nextRepeatTime == 0L) ? now + 400L : nextRepeatTime + 160L;
        return true;
    }

    public static final void paintView() {
        // Carousel: the new label slides from cursorX to 0 over 400 ms while the previous one,
        // index visibleCount, slides out, both clipped to x 18..158; the arrow on the moving side
        // is lit for the first 300 ms.
        if (GameController.state == 120) {
            long elapsed = System.currentTimeMillis() - pressStartTime;
            int bgW = GameRenderer.images[3].getWidth();
            int bgH = GameRenderer.images[1].getHeight();
            GameRenderer.drawSlot(1);
            for (int i = 0; i < 6; i++) {
                GameRenderer.drawSlotAt(3, i * bgW, bgH, 0);
            }
            boolean active = elapsed < 300L;
            GameRenderer.drawFrame(active && cursorX < 0 ? 8 : 7, 15, 193);
            GameRenderer.drawFrame(active && cursorX > 0 ? 10 : 9, 161, 193);
            GameRenderer.setClipRect(18, 0, 140, 208);
            // With cursorX -140 and 200 ms elapsed the offset is -70, putting the new label at 18
            // and the old one at 158.
            int offset = interpolate(cursorX, 0, 400, elapsed);
            GameRenderer.drawString(0, cells[cells[4] + 6], 88 + offset, 193, 5);
            if (offset != 0) {
                GameRenderer.drawString(0, cells[visibleCount + 6], 88 + offset - cursorX, 193, 5);
            }
            GameRenderer.setClipRect(0, 0, 176, 208);
            return;
        }
        if (!cyclic) {
            // Plain lists scroll straight from the keys, bit 2 for UP and bit 64 for DOWN, under
            // the repeat timer; with neither held the timer resets.
            if ((GameController.keyStates & 2) != 0) {
                if (!repeatReady()) {
                    return;
                }
                scrollUp();
            } else if ((GameController.keyStates & 64) != 0) {
                if (!repeatReady()) {
                    return;
                }
                scrollDown();
            } else {
                nextRepeatTime = 0L;
            }
        } else {
            while (cells[4] < scrollPos) {
                scrollUp();
            }
            while (cells[4] >= scrollPos + visibleCount) {
                scrollDown();
            }
        }
        GameRenderer.useScreenTarget();
        GameRenderer.drawOffscreenAt(0, 0);
        if (scrollable) {
            // Unrolls the ring: with 8 rows of 20 and scrollPos 3, offset is 60 and bottomPart
            // 100, so slots 3 to 7 fill the top 100 px and slots 0 to 2, holding items 8 to 10,
            // the 60 px below.
            int offset = scrollPos % visibleCount * cellHeight;
            if (offset != 0) {
                int bottomPart = visibleCount * cellHeight - offset;
                GameRenderer.setClipRect(8, startY, rowWidth, bottomPart);
                GameRenderer.drawOffscreenAt(0, -offset);
                GameRenderer.setClipRect(8, startY + bottomPart, rowWidth, offset);
                GameRenderer.drawOffscreenAt(0, bottomPart);
                GameRenderer.setClipRect(0, 0, 176, 208);
            }
        }
        if (cyclic) {
            // The selection is painted on the screen each frame, placed relative to scrollPos, so
            // the offscreen image stays unhighlighted.
            drawItem(cells[4], false, false, true);
        }
        GameController.drawOptions();
        if (scrollable) {
            int totalH = visibleCount * cellHeight;
            if (scrollPos > 0) {
                GameRenderer.drawFrame(5, 170, startY);
            }
            if (scrollPos + visibleCount < itemCount) {
                GameRenderer.drawFrame(6, 170, startY + totalH);
            }
            GameRenderer.setColor(11669534);
            GameRenderer.fillRectangle(170, startY, 5, totalH);
            int thumbH = totalH >> 2;
            // The divisor is nonzero because this block runs only when itemCount > visibleCount.
            // With totalH 160, 12 items, 8 shown and scrollPos 2, the 40 px thumb sits at startY +
            // 120 * 2 / 4 = startY + 60.
            int thumbY = startY + (totalH - thumbH) * scrollPos / (itemCount - visibleCount);
            GameRenderer.setColor(7808793);
            GameRenderer.fillRectangle(170, thumbY, 5, thumbH);
        }
        if (mode == 2) {
            GameRenderer.setClipRect(0, startY, 176, visibleCount * cellHeight);
            for (int i = 0; i < pageCount; i++) {
                int y = startY + (pageStarts[i] - scrollPos) * cellHeight;
                GameRenderer.drawFrame(IntTable.values[i], 12, y);
            }
        }
    }

    public static final void handleAction(int action) {
        if (GameController.state == 120) {
            // Stores the outgoing item for the slide and restarts its timer; LEFT (2) and RIGHT
            // (5) are folded into UP (1) and DOWN (6), with the new label entering from the left
            // for 1 and 2 and from the right for 5 and 6.
            visibleCount = cells[4];
            pressStartTime = System.currentTimeMillis();
            switch (action) {
                case 1:
                    cursorX = -140;
                    break;
                case 2:
                    action = 1;
                    cursorX = -140;
                    break;
                case 5:
                    action = 6;
                // fall through
                case 6:
                    cursorX = 140;
                    break;
                default:
                    pressStartTime = 0L;
                    break;
            }
        }
        // 21 is the right soft key and runs the row set's back action from cells[5].
        if (action == 21) {
            setState(cells[5]);
        }
        if (cyclic) {
            switch (action) {
                case 1:
                    do {
                        if (--cells[4] < 0) {
                            cells[4] = (short) (itemCount - 1);
                        }
                    } while ((disabledMask & (1 << cells[4])) != 0);
                    break;
                case 6:
                    do {
                        if (++cells[4] >= itemCount) {
                            cells[4] = 0;
                        }
                    } while ((disabledMask & (1 << cells[4])) != 0);
                    break;
                case 8:
                    // Select runs the action stored after the item strings, at 6 + itemCount +
                    // selection.
                    setState(cells[6 + itemCount + cells[4]]);
                    break;
            }
        }
    }

    /**
     * With absolute set, item i goes to ring slot i % visibleCount of the current target,
     * otherwise to its place relative to scrollPos. Disabled rows get only the background and so
     * show blank.
     */
    private static final void drawItem(int index, boolean absolute, boolean background, boolean selected) {
        int pos = absolute ? index % visibleCount : index - scrollPos;
        int y = startY + pos * cellHeight;
        if (background) {
            GameRenderer.setColor(11888930);
            GameRenderer.fillRectangle(8, y, 157, cellHeight);
        }
        if ((disabledMask & (1 << index)) != 0) {
            return;
        }
        if (selected) {
            GameRenderer.setColor(0);
            GameRenderer.fillRectangle(8, y, rowWidth, 16);
        }
        y += itemOffset;
        switch (mode) {
            case 0:
                GameRenderer.drawString(font, cells[6 + index], cursorX, y, alignMode);
                break;
            case 2:
                GameRenderer.drawText(font, GameRenderer.charData, lineStarts[index], lineStarts[index + 1] - 1, cursorX, y, alignMode);
                break;
            case 3:
                GameRenderer.drawText(font, nameBufs[index], 0, nameLens[index], cursorX, y, alignMode);
                GameRenderer.drawDecimal(font, scores[index], 164, y, 2);
                break;
        }
    }

    public static final void drawOnOff(int index, boolean on) {
        drawValue(index, on ? 12 : 13);
    }

    public static final void drawPreviewOnOff(int index, boolean on) {
        drawValue(index, on ? 29 : 28);
    }

    public static final void drawValue(int index, int stringIndex) {
        if ((disabledMask & (1 << index)) != 0) {
            return;
        }
        if (index < scrollPos || index >= scrollPos + visibleCount) {
            return;
        }
        int y = startY + (index - scrollPos) % visibleCount * cellHeight + itemOffset;
        GameRenderer.drawString(font, stringIndex, rightX, y, 2);
    }

    /**
     * Numbers of 100 and up are queued as the next state, and those of 200 and up later become
     * commands; smaller ones run as commands at once.
     */
    public static final void setState(int state) {
        if (state >= 100) {
            GameController.pendingState = state;
        } else {
            GameController.handleCommand(state);
        }
    }

    /**
     * Reads the grid's column and row counts from the first two bytes of string 22 and takes its
     * characters from string 23, whose last character, at index itemCount, acts as delete. For
     * example, 4 rows give cellHeight 96 / 5 = 19 and startY (222 - 57) >> 1 = 82, since >> binds
     * looser than -.
     */
    public static final void initNameEntry() {
        short base = GameRenderer.charOffsets[22];
        visibleCount = GameRenderer.charData[base];
        int rows = GameRenderer.charData[base + 1];
        itemCount = GameRenderer.stringLength(23) - 1;

        cursorX = 160 / visibleCount;
        cellHeight = 96 / (rows + 1);
        margin = (176 - (visibleCount - 1) * cursorX) >> 1;
        startY = 222 - (rows - 1) * cellHeight >> 1;
        scrollPos = 0;

        GameRenderer.useOffscreenTarget();
        Layout.drawHeader(26, 24, 25);
        Layout.drawFrame(3, 41, 173, 67);
        Layout.drawFrame(3, 71, 173, 167);

        short chars = GameRenderer.charOffsets[23];
        for (int i = 0; i <= itemCount; i++) {
            int cx = margin + (i % visibleCount) * cursorX;
            int cy = startY + (i / visibleCount) * cellHeight;
            GameRenderer.drawText(0, GameRenderer.charData, chars + i, chars + i + 1, cx, cy, 1);
        }
    }

    /**
     * UP and DOWN move the grid cursor (scrollPos) by a whole row, and LEFT and RIGHT by one cell,
     * clamped to 0..itemCount.
     */
    public static final void onKey(int code, int mapped) {
        if (code == -6) {
            if (textLen > 0) {
                textLen--;
            }
        } else {
            switch (mapped) {
                case 1:
                    scrollPos = Math.max(scrollPos - visibleCount, 0);
                    break;
                case 6:
                    scrollPos = Math.min(scrollPos + visibleCount, itemCount);
                    break;
                case 2:
                    scrollPos = Math.max(scrollPos - 1, 0);
                    break;
                case 5:
                    scrollPos = Math.min(scrollPos + 1, itemCount);
                    break;
                case 8:
                    if (scrollPos == itemCount) {
                        if (textLen > 0) {
                            textLen--;
                        }
                    } else {
                        short chars = GameRenderer.charOffsets[23];
                        textBuf[textLen++] = GameRenderer.charData[chars + scrollPos];
                        // A character that would make the name wider than 88 px is dropped again.
                        if (GameRenderer.measureText(0, textBuf, 0, textLen) > 88) {
                            textLen--;
                        }
                    }
                    break;
                case 21:
                    // insert the entered name into the score table, kept sorted by score
                    selectedIdx = Layout.cellCount - 1;
                    // Shifts entries down while the one above scored less, swapping name buffers
                    // so the dropped last entry's buffer is reused; a tie puts the new name below
                    // the older one. For example, a three-entry table 50, 40, 30 with a new 45
                    // becomes 50, 45, 40.
                    while (selectedIdx > 0 && scores[selectedIdx - 1] < GameEngine.score) {
                        int i = selectedIdx--;
                        byte[] tmp = nameBufs[i];
                        nameBufs[i] = nameBufs[selectedIdx];
                        nameBufs[selectedIdx] = tmp;
                        nameLens[i] = nameLens[selectedIdx];
                        scores[i] = scores[selectedIdx];
                    }
                    nameLens[selectedIdx] = (byte) textLen;
                    System.arraycopy(textBuf, 0, nameBufs[selectedIdx], 0, textLen);
                    scores[selectedIdx] = GameEngine.score;
                    // Command 203 saves the table and opens the score table, where selectedIdx
                    // highlights the new row.
                    GameController.pendingState = 203;
                    break;
            }
        }
    }

    public static final void drawNameEntry() {
        GameRenderer.drawOffscreenAt(0, 0);
        // The cursor cell comes from scrollPos: column scrollPos % columns, row scrollPos /
        // columns.
        int rel = scrollPos % visibleCount;
        int row = scrollPos / visibleCount;
        int cx = margin + rel * cursorX;
        int cy = startY + row * cellHeight;
        int left = cx - (cursorX >> 1);
        GameRenderer.setColor(0);
        GameRenderer.fillRectangle(left + 4, cy, 15, 15);
        short chars = GameRenderer.charOffsets[23];
        GameRenderer.drawText(0, GameRenderer.charData, chars + scrollPos, chars + scrollPos + 1, cx, cy, 1);
        GameRenderer.drawText(0, textBuf, 0, textLen, 88, 54, 5);
    }

    // Splits the text into lines: -5 starts a new page and line, -2 starts a new line,
    // -1 marks a point where a long line may be wrapped.
    private static void layoutText() {
        int width = 0;
        int wrapPos = 0;
        int lastWrap = -1;
        int left = 156;
        itemCount = 0;
        pageCount = 0;

        lineStarts[0] = dataStart;
        for (int i = dataStart; i < dataEnd; i++) {
            byte ch = dataBytes[i];
            switch (ch) {
                case -5:
                    pageStarts[pageCount++] = itemCount + 1;
                    // fall through
                case -2:
                    lineStarts[++itemCount] = i + 1;
                    lastWrap = -1;
                    width = 0;
                    wrapPos = 0;
                    break;
                case -1:
                    lastWrap = i;
                    width += GameRenderer.glyphAdvance(font, ch);
                    // wrapPos is the width up to and including the break mark, subtracted when the
                    // line is broken there.
                    wrapPos = width;
                    break;
                default:
                    width += GameRenderer.glyphAdvance(font, ch);
                    // Lines wider than 156 px break only at a -1 mark. A mark at width 100 and a
                    // word that pushes the width to 160 give a new line after the mark, with width
                    // 60.
                    if (width > left && lastWrap >= 0) {
                        lineStarts[++itemCount] = lastWrap + 1;
                        lastWrap = -1;
                        width -= wrapPos;
                    }
                    break;
            }
        }
        // The end marker is one past dataEnd, so every line k ends at lineStarts[k + 1] - 1 and
        // itemCount ends as the line count; the arrays allow at most 99 lines and 10 pages.
        lineStarts[++itemCount] = dataEnd + 1;
    }

    /**
     * Linear step from from to to; from -140 over 400 ms at 100 ms gives -140 + 140 * 100 / 400 =
     * -105.
     */
    private static int interpolate(int from, int to, int duration, long elapsed) {
        if (elapsed >= duration) {
            return to;
        }
        return (int) (from + (to - from) * elapsed / duration);
    }
}
