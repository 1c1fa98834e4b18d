/*
 * Sends every draw call through currentGraphics, which the two target methods switch between the
 * screen graphics and a 176x208 offscreen buffer. Sprite frames are drawn from flat parallel
 * arrays filled by loadFrames, images are rebuilt into PNG data from compact resources, and text
 * is drawn glyph by glyph from fonts read by loadGlyphs, using strings held in charData and
 * charOffsets. It also wraps record store load and save, starts background tasks on a new thread
 * and blocks until a repaint has finished. Each loader must run before the draw methods that read
 * its arrays, since they index without checks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameRenderer {
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 208;

    /**
     * Not assigned here; useScreenTarget copies it into currentGraphics, so it must be set first
     * or later draw calls throw a NullPointerException.
     */
    public static Graphics screenGraphics;

    /**
     * Switch it only through useScreenTarget or useOffscreenTarget so the clip is reset with it.
     */
    public static Graphics currentGraphics;

    public static Image offscreenImage;
    public static Graphics offscreenGraphics;

    /**
     * Parallel arrays indexed by part number: source image slot, source rectangle and drawRegion
     * transform; the byte fields are signed, so each value lies in -128..127.
     */
    public static byte[] partImageIndex;
    public static byte[] partX;
    public static byte[] partY;
    public static byte[] partWidth;

    public static byte[] partHeight;
    public static short[] partTransform;

    /**
     * Position in frameParts where each frame's part list begins.
     */
    public static short[] frameStart;

    /**
     * Per-entry draw offsets, indexed like frameParts rather than by part number.
     */
    public static byte[] frameOffsetX;
    public static byte[] frameOffsetY;

    /**
     * Part numbers grouped by frame; each frame's run ends with a negative entry that drawFrame
     * stops on.
     */
    public static short[] frameParts;

    public static final Image[] images;
    private static final int[] shiftTable;
    /**
     * String i occupies charData from charOffsets[i] up to, not including, charOffsets[i + 1], so
     * there is one more offset than strings.
     */
    public static short[] charOffsets;

    /**
     * Holds glyph indices rather than character codes; glyphAdvance shows how negative bytes are
     * read.
     */
    public static byte[] charData;

    /**
     * Per-font tables for two font slots: per-glyph source position and width, then one height,
     * space width and spacing per font.
     */
    private static final byte[][] glyphX;
    private static final byte[][] glyphY;
    private static final byte[][] glyphWidth;
    private static final byte[] glyphHeight;
    private static final byte[] spaceWidth;
    private static final byte[] glyphSpacing;

    /**
     * Non-null once a slot's font is loaded, which makes loadGlyphs skip that slot.
     */
    private static final Image[] fontImages;

    /**
     * Rows of {source x, source y, width} in images[15]; row 0 is the prefix drawn before the
     * digits and row d + 1 is digit d.
     */
    public static final char[][] digitTable;

    /**
     * Rows of {source x, width} in images[14], each 19 pixels tall.
     */
    public static final char[][] labelTable;

    static {
        offscreenImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);

        offscreenGraphics = offscreenImage.getGraphics();
        images = new Image[24];
        shiftTable = new int[]{
                0x1f, 1, 0, 0x1f
        };
        glyphX = new byte[2][];
        glyphY = new byte[2][];
        glyphWidth = new byte[2][];
        glyphHeight = new byte[2];
        spaceWidth = new byte[2];
        glyphSpacing = new byte[2];
        fontImages = new Image[2];

        digitTable = new char[][]{
                {0, 0, 13}, {13, 0, 7}, {20, 0, 7}, {27, 0, 7}, {34, 0, 7}, {41, 0, 7},
                {48, 0, 7}, {55, 0, 7}, {62, 0, 7}, {69, 0, 7}, {76, 0, 7}
        };

        labelTable = new char[][]{
                {0, 16}, {16, 16}, {32, 16}
        };
    }

    public static final void useScreenTarget() {
        currentGraphics = screenGraphics;
        // Resetting the clip keeps a clip left on the previous target from hiding this frame's
        // drawing.
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    public static final void useOffscreenTarget() {
        currentGraphics = offscreenGraphics;
        setClipRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the buffer's top-left corner; the
     * other calls using 20 work the same way.
     */
    public static final void drawOffscreenAt(int x, int y) {
        currentGraphics.drawImage(offscreenImage, x, y, 20);
    }

    /**
     * Reads a part count and that many entries for each part array, then a frame count with
     * frameStart, then an entry count with frameParts and both offset arrays. A read error is
     * swallowed, so arrays assigned before it hold new data and later ones keep their old
     * contents.
     */
    public static final void loadFrames(DataInputStream dataInputStream) {
        try {
            short count = dataInputStream.readShort();
            partImageIndex = readBytes(dataInputStream, count);
            partX = readBytes(dataInputStream, count);
            partY = readBytes(dataInputStream, count);
            partWidth = readBytes(dataInputStream, count);
            partHeight = readBytes(dataInputStream, count);
            partTransform = readShorts(dataInputStream, count);
            short frameCount = dataInputStream.readShort();
            frameStart = readShorts(dataInputStream, frameCount);
            short partCount = dataInputStream.readShort();
            frameParts = readShorts(dataInputStream, partCount);
            frameOffsetX = readBytes(dataInputStream, partCount);
            frameOffsetY = readBytes(dataInputStream, partCount);
        } catch (Exception exception) {
        }
    }

    /**
     * Decodes resource "/i" + index, for example "/i3" for slot 3; the stream is closed even if
     * decoding throws, and an error only prints a trace and leaves the slot unchanged.
     */
    public static void loadImageSlot(int index) {
        try {
            String name = "/i" + index;

            DataInputStream dis = openResource(name);
            try {
                images[index] = readImageChunks(dis);
            } finally {
                dis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Image loadImage(String name) {
        try {
            DataInputStream dis = openResource(name);
            try {
                return readImageChunks(dis);
            } finally {
                dis.close();
            }
        } catch (Exception e) {
            System.out.println("-----5------");
            e.printStackTrace();
            return null;
        }
    }

    // Copies one stored chunk as a PNG chunk; a length of -1 means the chunk is absent.
    private static void copyChunk(DataInputStream dis, DataOutputStream dos, int chunkType) throws Exception {
        // readShort sign-extends, so a stored 0xFFFF becomes -1 and matches the all-ones int
        // below; real lengths are limited to 0..32767.
        int length = dis.readShort();
        if (length == 0xFFFFFFFF) {
            return;
        }
        // The four extra bytes take the chunk's stored CRC, which is copied unchanged after the
        // data.
        byte[] data=new byte[length+4];
        dis.readFully(data);
        dos.writeInt(length);
        dos.writeInt(chunkType);
        dos.write(data);
    }

    /**
     * Dropping the reference before gc lets the heap reclaim the image ahead of the next load.
     */
    public static final void releaseImage(int index) {
        images[index] = null;
        System.gc();
    }

    // Rebuilds a PNG file (signature, IHDR, PLTE, tRNS, IDAT, IEND) from the stored chunks.
    private static final Image readImageChunks(DataInputStream dis) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(baos);
        // Fixed eight-byte file signature.
        dos.writeInt(0x89504E47);
        dos.writeInt(0xD0A1A0A);

        // The resource must store the chunks in this order; any one can be absent by way of a -1
        // length.
        copyChunk(dis, dos, 0x49484452);
        copyChunk(dis, dos, 0x504c5445);
        copyChunk(dis, dos, 0x74524e53);
        copyChunk(dis, dos, 0x49444154);
        // The closing chunk has zero length and is written wholly from constants, so the resource
        // stores nothing for it.
        dos.writeInt(0);
        dos.writeInt(0x49454e44);
        dos.writeInt(0xAE426082);

        return Image.createImage(baos.toByteArray(), 0, baos.size());
    }

    /**
     * Yields until GameCanvas.pendingTask is 0, stores taskId there and runs GameCanvas.instance
     * on a new thread; a second call blocks until pendingTask is back at 0.
     */
    public static final void runTask(int taskId) {
        while (GameCanvas.pendingTask != 0) {
            Thread.yield();
        }
        GameCanvas.pendingTask = taskId;
        new Thread(GameCanvas.instance).start();
    }

    public static final void drawSlotAt(int slot, int x, int y, int anchor) {
        currentGraphics.drawImage(images[slot], x, y, anchor);
    }

    public static final void drawSlot(int slot) {
        currentGraphics.drawImage(images[slot], 0, 0, 20);
    }

    // Offset for centre (1) or right/bottom (2) alignment; 3 gives no shift.
    private static int alignOffset(int mask, int value) {
        // Mask 1 shifts by 1 (width 40 gives -20), mask 2 by 0 (gives -40), mask 3 by 31, which is
        // 0 for any non-negative value; mask must be 0..3.
        return -(value >>> shiftTable[mask]);
    }

    /**
     * Walks frameParts from the frame's start, drawing each part's source rectangle with its
     * transform at (x, y) plus that entry's offset, until a negative entry; every frame list needs
     * that trailing entry.
     */
    public static final void drawFrame(int frame, int x, int y) {
        int offsetIdx = frameStart[frame];
        int part;
        while ((part = frameParts[offsetIdx]) >= 0) {
            currentGraphics.drawRegion(
                    images[partImageIndex[part]], partX[part], partY[part], partWidth[part], partHeight[part], partTransform[part],
                    x + frameOffsetX[offsetIdx], y + frameOffsetY[offsetIdx], 20);
            offsetIdx++;
        }
    }

    public static final void setClipRect(int x, int y, int w, int h) {
        currentGraphics.setClip(x, y, w, h);
    }

    public static final void setColor(int color) {
        currentGraphics.setColor(color);
    }

    public static final void setRgbColor(int r, int gr, int b) {
        currentGraphics.setColor(r, gr, b);
    }

    public static final void fillRectangle(int x, int y, int w, int h) {
        currentGraphics.fillRect(x, y, w, h);
    }

    public static final void loadCharData(DataInputStream dis) throws Exception {
        // Both counts are read as unsigned shorts, so each array can hold up to 65535 entries.
        charOffsets = readShorts(dis, dis.readUnsignedShort());
        charData = readBytes(dis, dis.readUnsignedShort());
    }

    /**
     * Number of glyph bytes in string index; index + 1 must also be a valid offset.
     */
    public static final int stringLength(int index) {
        return charOffsets[index + 1] - charOffsets[index];
    }

    /**
     * dest must hold at least stringLength(index) bytes; the copied length is returned.
     */
    public static final int copyString(int index, byte[] dest) {
        int len = stringLength(index);
        System.arraycopy(charData, charOffsets[index], dest, 0, len);
        return len;
    }

    /**
     * Counts the digits first, then fills buf from the last digit backwards with digit values
     * 0..9, which are glyph indices rather than characters. Example: 305 gives 3 digits and buf
     * {3, 0, 5}; 0 gives one digit 0. Ten bytes fit any non-negative int.
     */
    private static int writeDecimal(byte[] buf, int value) {
        int divisor = value;
        int digits = 0;
        do {
            digits++;
        } while ((divisor /= 10) != 0);
        int pos = digits;
        do {
            buf[--pos] = (byte) (value % 10);
            value /= 10;
        } while (pos > 0);
        return digits;
    }

    /**
     * Reads the glyph count, per-glyph x, y and width, the font's height, space width and spacing
     * byte, and then the font image as stored chunks; nothing is read from dis when the slot is
     * already loaded.
     */
    public static final void loadGlyphs(DataInputStream dis, int slot) throws Exception {
        if (fontImages[slot] != null) {
            return;
        }
        int count = dis.readUnsignedByte();
        glyphX[slot] = readBytes(dis, count);
        glyphY[slot] = readBytes(dis, count);
        glyphWidth[slot] = readBytes(dis, count);
        glyphHeight[slot] = dis.readByte();
        spaceWidth[slot] = dis.readByte();
        // Stored value s gives spacing 1 - s, so 0 leaves one pixel between glyphs and 1 leaves
        // none.
        glyphSpacing[slot] = (byte) (1 - dis.readByte());
        fontImages[slot] = readImageChunks(dis);
    }

    public static final int glyphAdvance(int slot, int ch) {
        // Bytes -13..-128 map to glyph indices 243..128 by masking; -1..-12 stay negative and
        // count as spaces.
        if (ch <= -13) {
            ch &= 255;
        }
        // Example: a glyph 6 pixels wide with spacing 1 advances 7 pixels.
        int baseWidth = (ch < 0) ? spaceWidth[slot] : glyphWidth[slot][ch];
        return baseWidth + glyphSpacing[slot];
    }

    private static final int drawGlyph(int slot, int ch, int x, int y) {
        if (ch <= -13) {
            ch &= 255;
        }
        // Negative codes draw nothing but still advance by the space width.
        if (ch >= 0) {
            currentGraphics.drawRegion(fontImages[slot], glyphX[slot][ch], glyphY[slot][ch],
                    glyphWidth[slot][ch], glyphHeight[slot], 0, x, y, 20);
        }
        return glyphAdvance(slot, ch);
    }

    private static int sumAdvance(int slot, byte[] data, int start, int end) {
        int total = 0;
        for (int i = start; i < end; i++) {
            total += glyphAdvance(slot, data[i]);
        }
        return total;
    }

    /**
     * Drops the spacing after the last glyph; an empty range gives minus the spacing.
     */
    public static final int measureText(int slot, byte[] data, int start, int end) {
        return sumAdvance(slot, data, start, end) - glyphSpacing[slot];
    }

    private static int glyphHeightOf(int slot) {
        return glyphHeight[slot];
    }

    public static final void drawString(int slot, int stringIndex, int x, int y, int anchor) {
        drawText(slot, charData, charOffsets[stringIndex], charOffsets[stringIndex + 1], x, y, anchor);
    }

    /**
     * Anchor bits 0-1 choose horizontal alignment and the bits above, shifted down by 2, vertical
     * alignment, both through alignOffset. Anchor 5 centres both ways: text 40 pixels wide drawn
     * at x 88 starts at 68.
     */
    public static final void drawText(int slot, byte[] data, int start, int end, int x, int y, int anchor) {
        if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, measureText(slot, data, start, end));
        }
        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, glyphHeightOf(slot));
        }
        for (int i = start; i < end; i++) {
            x += drawGlyph(slot, data[i], x, y);
        }
    }

    /**
     * Draws a stored string immediately followed by the digits of value, aligned as one block
     * using the sum of both measured widths.
     */
    public static void drawTextWithNumber(int slot, int stringIndex, int value, int x, int y, int anchor) {
        byte[] buf = new byte[10];
        int len = writeDecimal(buf, value);
        int totalWidth = measureText(slot, charData, charOffsets[stringIndex], charOffsets[stringIndex + 1])
                + measureText(slot, buf, 0, len);
        if ((anchor & 3) != 0) {
            x += alignOffset(anchor & 3, totalWidth);
        }
        if (anchor > 3) {
            y += alignOffset(anchor >>> 2, glyphHeightOf(slot));
        }
        for (int i = charOffsets[stringIndex]; i < charOffsets[stringIndex + 1]; i++) {
            x += drawGlyph(slot, charData[i], x, y);
        }
        for (int i = 0; i < len; i++) {
            x += drawGlyph(slot, buf[i], x, y);
        }
    }

    public static final void drawDecimal(int slot, int value, int x, int y, int anchor) {
        byte[] buf = new byte[10];
        int len = writeDecimal(buf, value);
        drawText(slot, buf, 0, len, x, y, anchor);
    }

    /**
     * Draws each digit from images[12], a strip of 11-pixel cells: the clip exposes one 11x13 cell
     * and the strip is shifted left by digit * 11. For 42 the 4 is drawn with the strip at x - 44,
     * and the 2 with it at x + 11 - 22. Anchor 0 counts as top-left.
     */
    public static final void drawNumber(int value, int x, int y) {
        String numStr = String.valueOf(value);

        int xOffset = 0;
        for (int i = 0; i < numStr.length(); i++) {
            int digit = Integer.parseInt(numStr.substring(i, i + 1));

            currentGraphics.setClip(x + xOffset, y, 11, 13);
            currentGraphics.drawImage(images[12], x - digit * 11 + xOffset, y, 0);

            xOffset += 11;
        }

        resetClip();
    }

    /**
     * Clips to a rectangle labelTable[index][1] wide and 19 tall at (x, y) and shifts images[14]
     * left by the entry's source x, so only that label shows.
     */
    private static void drawLabel(int x, int y, int index) {
        currentGraphics.setClip(x, y, labelTable[index][1], 19);
        currentGraphics.drawImage(images[14], x - labelTable[index][0], y, 0);

        resetClip();
    }

    /**
     * Three labels on the left, string 35 in font 1 centred on the screen middle (88, 104 is half
     * of 176 by 208, with anchor 5), and the same labels mirrored on the right.
     */
    public static void drawEnding() {
        drawLabel(3, 76, 0);
        drawLabel(21, 69, 1);
        drawLabel(39, 78, 2);

        drawString(1, 35, 88, 104, 5);

        drawLabel(157, 112, 0);
        drawLabel(138, 120, 1);
        drawLabel(119, 112, 2);

        resetClip();
    }

    /**
     * Draws the prefix from digitTable row 0, then each digit d with row d + 1 for source position
     * and width, advancing x by that width. For 7 the prefix takes 13 pixels, then row {55, 0, 7}
     * draws images[15] at x + 13 - 55.
     */
    public static void drawSmallNumber(int num, int x, int y) {
        String numStr = String.valueOf(num);
        currentGraphics.setClip(x, y, 13, 13);
        currentGraphics.drawImage(images[15], x, y, 0);

        x += digitTable[0][2];

        for (int i = 0; i < numStr.length(); i++) {
            int digit = Integer.parseInt(numStr.substring(i, i + 1));

            currentGraphics.setClip(x, y, digitTable[digit + 1][2], 13);
            currentGraphics.drawImage(images[15], x - digitTable[digit + 1][0], y - digitTable[digit + 1][1], 0);

            x += digitTable[digit + 1][2];
        }
    }

    /**
     * Same layout as drawEnding, with string 36 followed by level in place of string 35.
     */
    public static void drawLevelBanner(int level) {
        drawLabel(3, 76, 0);
        drawLabel(21, 69, 1);
        drawLabel(39, 78, 2);

        drawTextWithNumber(1, 36, level, 88, 104, 5);

        drawLabel(157, 112, 0);
        drawLabel(138, 120, 1);
        drawLabel(119, 112, 2);

        resetClip();
    }

    private static void resetClip() {
        currentGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Resolves path against GameMidlet's class, so the MIDlet must exist before any resource is
     * opened.
     */
    public static final DataInputStream openResource(String path) {
        return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(path));
    }

    private static byte[] readBytes(DataInputStream dis, int count) throws Exception {
        byte[] buf = new byte[count];
        dis.readFully(buf);
        return buf;
    }

    /**
     * Reads count big-endian shorts in sequence.
     */
    private static short[] readShorts(DataInputStream dis, int count) throws Exception {
        short[] values = new short[count];
        int i = 0;
        while (i < count) {
            values[i] = dis.readShort();
            i++;
        }
        return values;
    }

    /**
     * Opens only an existing store and returns record 1 as a stream, closing the store after a
     * successful read; a missing store or any other error returns null.
     */
    public static final DataInputStream readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes and recreates the store so it holds only this record, which becomes record 1, the
     * one readRecord reads back.
     */
    public static void writeRecord(String name, ByteArrayOutputStream baos) {
        RecordStore rs = null;
        try {
            deleteRecord(name);
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(baos.toByteArray(), 0, baos.size());
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failed add must not leave the store open, or the next save cannot delete it.
            try {
                rs.closeRecordStore();
            } catch (Exception closeFailed) {
            }
        }
    }

    /**
     * A missing store is ignored, so writeRecord can call this on the first save.
     */
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Clears GameCanvas.painted, forces the repaint through serviceRepaints, then yields until
     * painted is true again.
     */
    public static final void waitForRepaint() {
        GameCanvas.painted = false;
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        while (!GameCanvas.painted) {
            Thread.yield();
        }
    }

    /**
     * Stops any playing clip and clears GameCanvas.running; the MIDlet itself is not destroyed
     * here.
     */
    public static final void exitGame() {
        SoundPlayer.stopPlayer();
        GameCanvas.running = false;
    }

}
