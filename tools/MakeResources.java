/*
 * Builds the resource set in memory and writes each file into the given directory: "/d" holds two
 * fonts, the string table and the frame table in that order, then come the image slot files,
 * sixteen block types each copied for ten columns, and five sound files. Every image goes through
 * storedImage, which packs PNG chunks in a form with short lengths and no PNG signature, each
 * checked by CRC32. Multi-byte values are big-endian, as DataOutputStream writes them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files as blank placeholders: the data file "/d" (fonts, strings,
 * frames), one plain colour image per slot and block sprite, and the five sounds as AMR headers.
 * Run from the project root: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    // Glyph indices 0-9 are the digits; a space is -1 (break point), '\n' -2 and '\f' -5 (page).
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+.,!?:'<-";
    /**
     * An entry's index is its string number, as the tests read 20 and 23; the null entry becomes
     * two grid size bytes instead of text.
     */
    static final String[] STRINGS = {
        "", "TOWER", "CONTINUE", "NEW GAME", "HIGH SCORES", "OPTIONS", "HELP", "ABOUT", "EXIT",
        "DIFFICULTY", "SOUND", "", "ON", "OFF", "EASY", "NORMAL", "HARD", "SELECT", "BACK",
        "TOWER\nA PUZZLE GAME FOR PHONES.\nVERSION 1.0\n\nBLOCKS AND SOUNDS IN THIS BUILD ARE"
            + " PLAIN PLACEHOLDERS.",
        "PLAYER",
        "THE TOWER TURNS WHILE PIECES OF THREE BLOCKS FALL ONTO IT.\nLEFT AND RIGHT MOVE THE PIECE"
            + " AND TURN THE TOWER. UP AND DOWN CHANGE THE ORDER OF THE BLOCKS. FIRE DROPS THE"
            + " PIECE.\fRUNS OF THREE OR MORE BLOCKS OF ONE COLOUR AROUND THE TOWER, UP A COLUMN"
            + " OR ALONG A DIAGONAL CLEAR AND SCORE. CHAINS MULTIPLY THE POINTS.\nKEY 1 STARTS A"
            + " BOMB AND FIRE SETS IT OFF.\nA COLUMN OVER NINE HIGH ENDS THE GAME.",
        null, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<", "DEL", "OK", "ENTER NAME", "NEXT PIECE",
        "OFF", "ON", "DEMO", "YES", "NO", "QUIT GAME?", "GAME OVER", "THE END", "LEVEL ", "STAGE",
        "+", "CHAIN ", "CLEAR"
    };

    /**
     * File names start with '/', so dir is joined to them with no separator and needs no trailing
     * one.
     */
    static String dir;

    public static void main(String[] args) throws Exception {
        dir = args.length > 0 ? args[0] : "src/main/resources";
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(d);
        // Glyph cells of 7 by 10 with a 4 px space, then 9 by 13 with a 5 px space.
        font(out, 7, 10, 4);
        font(out, 9, 13, 5);
        strings(out);
        frames(out);
        write("/d", d.toByteArray());
        // Image slots: {slot, width, height, colour}.
        int[][] slots = {
            {0, 176, 208, 0x203060}, {1, 176, 180, 0x305080}, {2, 32, 32, 0xf0e0a0},
            {3, 30, 28, 0x406090}, {4, 368, 93, 0x6a8f4a}, {5, 32, 15, 0x7b6434},
            {6, 368, 40, 0x5a7a3a}, {7, 40, 12, 0xf0f0f0}, {8, 48, 14, 0xe0e0e8},
            {9, 40, 24, 0x909090}, {12, 110, 13, 0xffffff}, {14, 48, 19, 0xffe060},
            {15, 83, 13, 0xffffff}, {16, 16, 16, 0x303030}, {17, 40, 16, 0xffffff},
            {18, 54, 12, 0xff4040}, {19, 17, 16, 0xffffff}, {20, 100, 54, 0x8a7050},
            {21, 120, 40, 0xd04020}, {22, 8, 40, 0xffa000}, {23, 8, 40, 0xffff40}
        };
        for (int[] s : slots) {
            write("/i" + s[0], storedImage(s[1], s[2], s[3]));
        }
        // 16 block types: 9 colours, blocker, wildcard (two frames), clearing (two), filler, bomb.
        int[] types = {0xe02020, 0x20c020, 0x2040e0, 0xe0e020, 0xe020e0, 0x20e0e0, 0xff8000,
            0x8040c0, 0x804020, 0x505050, 0xffffff, 0xc0c0c0, 0xfff0c0, 0xffc080, 0xa09080, 0x101010};
        for (int type = 0; type < 16; type++) {
            for (int column = 0; column < 10; column++) {
                // File number type × 100 + column + 100: type 3 in column 4 is "/i404", and the
                // names run from /i100 to /i1609.
                write("/i" + (type * 100 + column + 100), storedImage(24, 25, types[type]));
            }
        }
        for (int i = 0; i < 5; i++) {
            // Each sound is only the six-byte AMR file header.
            write("/" + i, "#!AMR\n".getBytes("US-ASCII"));
        }
    }

    /**
     * Writes the glyph count, every x, every y, every width, then the height, the space width, a
     * zero byte and a white sheet. Glyphs sit 12 to a row, glyph i at (i % 12 × w, i / 12 × h), so
     * with w 7 and h 10 glyph 13 is at (7, 10). The 45 glyphs fill (45 + 11) / 12 = 4 rows, an 84
     * by 40 sheet for the first font.
     */
    static void font(DataOutputStream out, int w, int h, int space) throws Exception {
        int n = GLYPHS.length();
        out.writeByte(n);
        for (int i = 0; i < n; i++) {
            out.writeByte(i % 12 * w);
        }
        for (int i = 0; i < n; i++) {
            out.writeByte(i / 12 * h);
        }
        for (int i = 0; i < n; i++) {
            out.writeByte(w);
        }
        out.writeByte(h);
        out.writeByte(space);
        out.writeByte(0);
        out.write(storedImage(12 * w, (n + 11) / 12 * h, 0xffffff));
    }

    /**
     * Writes one start offset per string into the character data, then the data's end twice and
     * the data itself; string i runs from its offset to the next one. Each character is one byte:
     * its glyph index, or -1, -2 or -5 for space, newline or page; write keeps the low 8 bits, so
     * -1 is stored as 0xFF and reads back as byte -1.
     */
    static void strings(DataOutputStream out) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        out.writeShort(STRINGS.length + 1);
        for (String s : STRINGS) {
            out.writeShort(data.size());
            if (s == null) {
                data.write(10); // the name grid: 10 columns, 4 rows
                data.write(4);
                continue;
            }
            for (char c : s.toCharArray()) {
                data.write(c == ' ' ? -1 : c == '\n' ? -2 : c == '\f' ? -5 : GLYPHS.indexOf(c));
            }
        }
        out.writeShort(data.size());
        out.writeShort(data.size());
        out.write(data.toByteArray());
    }

    /**
     * Column-major layout: the frame count, each frame's image slot, all x, y, widths and heights
     * as bytes, a zero short per frame, n start indices i × 2 into a list of n × 2 shorts holding
     * (i, -1) pairs, then all offsetX and all offsetY values, each a byte followed by 0.
     */
    static void frames(DataOutputStream out) throws Exception {
        // Frames 0-11, one part each, cut from image slot 2: {x, y, w, h, offsetX, offsetY}.
        int[][] parts = {
            {0, 0, 4, 4, 0, 0}, {0, 0, 4, 4, -4, 0}, {0, 0, 4, 4, 0, -4}, {0, 0, 4, 4, -4, -4},
            {0, 0, 16, 16, -8, -8}, {0, 0, 5, 5, 0, -6}, {0, 0, 5, 5, 0, 1},
            {0, 0, 8, 12, -4, -6}, {0, 0, 10, 14, -5, -7}, {0, 0, 8, 12, -4, -6},
            {0, 0, 10, 14, -5, -7}, {0, 0, 8, 4, -10, -2}
        };
        int n = parts.length;
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeByte(2); // all from image slot 2
        }
        for (int col = 0; col < 4; col++) {
            for (int[] p : parts) {
                out.writeByte(p[col]);
            }
        }
        for (int i = 0; i < n; i++) {
            out.writeShort(0);
        }
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeShort(i * 2);
        }
        out.writeShort(n * 2);
        for (int i = 0; i < n; i++) {
            out.writeShort(i);
            out.writeShort(-1);
        }
        for (int col = 4; col < 6; col++) {
            for (int[] p : parts) {
                out.writeByte(p[col]);
                out.writeByte(0);
            }
        }
    }

    // The stored form: IHDR, PLTE, tRNS, IDAT, each a short length (-1: absent), data and CRC.
    static byte[] storedImage(int w, int h, int rgb) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 8, colour type 2 (RGB), with default compression, filter and interlace.
        hd.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        // The PLTE and tRNS chunks are absent.
        out.writeShort(-1);
        out.writeShort(-1);
        // Each row is a filter byte left at 0, then 3 bytes a pixel: a 24 by 25 block is 25 rows
        // of 73 bytes.
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (w * 3 + 1) + 1 + x * 3;
                raw[p] = (byte) (rgb >> 16);
                raw[p + 1] = (byte) (rgb >> 8);
                raw[p + 2] = (byte) rgb;
            }
        }
        Deflater def = new Deflater(9);
        def.setInput(raw);
        def.finish();
        // A single deflate call into raw.length + 64 bytes; solid colour compresses far below
        // that.
        byte[] z = new byte[raw.length + 64];
        int len = def.deflate(z);
        byte[] idat = new byte[len];
        System.arraycopy(z, 0, idat, 0, len);
        chunk(out, "IDAT", idat);
        return b.toByteArray();
    }

    /**
     * The type name goes into the CRC but is not written, and the length is written as a short.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeShort(data.length);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static void write(String name, byte[] bytes) throws Exception {
        try (FileOutputStream f = new FileOutputStream(dir + name)) {
            f.write(bytes);
        }
    }
}
