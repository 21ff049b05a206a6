/*
 * Builds the game's binary resource files under OUT from fixed placeholder image sizes and from
 * tools/strings.txt and tools/levels.txt. main runs defineImages first because writePack,
 * writeBoxes and writeSprite all read the static size arrays it fills. Images are split into one
 * shared 244-byte PNG prefix file "h" plus per-pack files of raw deflate entries. Strings become
 * an offset table followed by writeUTF records, and levels become length-prefixed map and sprite
 * records. Any malformed input aborts with an Exception before the file concerned is written.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's resource files under src/main/resources/n/ from the plain text sources
 * beside this file. Run from the project root: java tools/MakeResources.java
 *
 * The art is placeholder art: every image is a plain filled rectangle (floor and wall tiles a
 * filled diamond) of the size at which the game draws it.
 */
@SuppressWarnings("unchecked")
public class MakeResources {
    /**
     * Directory every output file lands in; write recreates it on each call.
     */
    static final String OUT = "src/main/resources/n/";
    /**
     * Exact byte length of header(): signature 8 + IHDR chunk 25 = 33, so the tEXt chunk is padded
     * to fill the remaining 211 bytes.
     */
    static final int HEADER = 244;

    /** Width, height and colour (0xRRGGBB) of every image, pack by pack. */
    static int[][] ui = new int[39][];
    /**
     * Each array's length becomes its pack's count byte; every slot must be filled by
     * defineImages, or writePack fails on a null entry.
     */
    static int[][] misc = new int[11][];
    static int[][] hero = new int[6][];
    static int[][] tiles = new int[13][];
    static int[][] sprites = new int[60][];
    static int[][] inv = new int[43][];

    /**
     * Order matters: defineImages must run before any pack, writeBoxes or writeLevels, since they
     * read the sizes it sets.
     */
    public static void main(String[] args) throws Exception {
        defineImages();
        writeHeader();
        writePack("ui", ui, false);
        // The "t" pack holds a single 80x36 image defined inline rather than in a static array.
        writePack("t", new int[][]{{80, 36, 0x808080}}, false);
        writePack("misc", misc, false);
        writePack("hero", hero, false);
        // Only this pack passes true, so only tiles from index 4 on are drawn as diamonds.
        writePack("tiles", tiles, true);
        writePack("sprites", sprites, false);
        writePack("inv", inv, false);
        writeBoxes();
        writeStrings();
        writeLevels();
    }

    /**
     * Fills every slot with a default first and then overrides chosen indices; several slots share
     * one array object, which is harmless because nothing mutates them later.
     */
    static void defineImages() {
        for (int i = 0; i < ui.length; i++) {
            ui[i] = new int[]{8, 8, 0x808080};
        }
        ui[0] = new int[]{14, 8, 0xffff00};
        ui[1] = ui[2] = new int[]{8, 4, 0x304080};
        ui[3] = ui[4] = ui[9] = new int[]{4, 8, 0x304080};
        ui[11] = ui[12] = ui[13] = ui[14] = new int[]{8, 4, 0x304080};
        ui[5] = new int[]{18, 16, 0xffff00};
        ui[28] = new int[]{18, 18, 0x00ff00};
        ui[8] = ui[10] = ui[15] = ui[20] = ui[22] = ui[23] = ui[36] = ui[37] = new int[]{17, 10, 0xc0c0c0};
        ui[19] = new int[]{6, 6, 0xff0000};
        ui[21] = new int[]{12, 7, 0xffff00};
        ui[24] = ui[25] = new int[]{5, 8, 0xffff00};
        ui[26] = ui[27] = new int[]{6, 5, 0xffff00};
        ui[33] = ui[34] = new int[]{8, 8, 0xffff00};
        ui[35] = new int[]{64, 48, 0x603010};
        ui[38] = new int[]{16, 16, 0x402010};
        misc[0] = new int[]{12, 48, 0x808080};
        misc[1] = misc[2] = misc[3] = new int[]{8, 6, 0xff0000};
        misc[4] = new int[]{92, 64, 0x606060};
        misc[5] = new int[]{8, 8, 0xffffff};
        misc[6] = new int[]{80, 80, 0xc09030};
        misc[7] = new int[]{64, 54, 0x800000};
        misc[8] = new int[]{120, 40, 0xc09030};
        misc[9] = new int[]{100, 60, 0x2050a0};
        misc[10] = new int[]{100, 60, 0x20a050};
        for (int i = 0; i < hero.length; i++) {
            hero[i] = new int[]{16, 32, 0x2060ff};
        }
        // tiles 0..3 are decorations drawn as two 16-pixel halves; 4.. are floor codes 15.. and
        // tiles 8 is the wall code 19
        for (int i = 0; i < tiles.length; i++) {
            // Entries 0..3 are 16x64 and stay full rectangles; the rest are 32x32 and become
            // diamonds in writePack.
            tiles[i] = i < 4 ? new int[]{16, 64, 0x706050} : new int[]{32, 32, 0xb09060};
        }
        // The wall tile differs from the other floor tiles only in colour.
        tiles[8] = new int[]{32, 32, 0x383838};
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new int[]{24, 40, 0x8a5a2a};
        }
        sprites[7] = new int[]{24, 40, 0xd02020};
        sprites[31] = new int[]{12, 16, 0xe0e020};
        sprites[55] = new int[]{24, 36, 0xa0a0a0};
        sprites[56] = sprites[57] = new int[]{24, 48, 0xe0c060};
        sprites[58] = sprites[59] = new int[]{16, 32, 0xe0c060};
        for (int i = 0; i < inv.length; i++) {
            inv[i] = new int[]{15, 15, 0x40a0a0};
        }
    }

    /** Bytes 0..243 of every image: the PNG signature, IHDR (RGBA, 8 bits) and a tEXt chunk. */
    static byte[] header() throws Exception {
        // The bytes become the file "h", which every pack entry shares instead of repeating.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(ihdr);
        // IHDR width and height are both 1 here; the real sizes travel as bytes in each pack.
        data.writeInt(1);
        data.writeInt(1);
        // Bit depth 8 and colour type 6 (RGBA), then compression, filter and interlace method 0.
        data.write(new byte[]{8, 6, 0, 0, 0});
        writeChunk(out, "IHDR", ihdr.toByteArray());
        // 244 - 33 - 12 chunk overhead = 199 data bytes, which makes the whole header exactly
        // HEADER long.
        byte[] text = new byte[HEADER - bytes.size() - 12];
        byte[] keyword = "Comment".getBytes("ISO-8859-1");
        System.arraycopy(keyword, 0, text, 0, keyword.length);
        // Starting one past the keyword leaves the zero byte that PNG requires between keyword and
        // text; the rest is spaces.
        for (int i = keyword.length + 1; i < text.length; i++) {
            text[i] = ' ';
        }
        writeChunk(out, "tEXt", text);
        return bytes.toByteArray();
    }

    /**
     * Writes the standard PNG chunk layout: length, type, data, then a CRC computed over type and
     * data but not over the length.
     */
    static void writeChunk(DataOutputStream out, String type, byte[] data) throws Exception {
        byte[] name = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        // getValue returns a long; the cast keeps the low 32 bits, which writeInt stores
        // big-endian.
        out.writeInt((int) crc.getValue());
    }

    static void writeHeader() throws Exception {
        write("h", header());
    }

    /** One entry: the zlib stream of the image's scanlines without its 2-byte header. */
    static byte[] imageData(int width, int height, int color, boolean diamond) {
        // Each scanline is one filter byte plus 4 bytes a pixel, so a 15x15 image needs 15 * 61 =
        // 915 bytes.
        byte[] raw = new byte[height * (width * 4 + 1)];
        int pos = 0;
        for (int y = 0; y < height; y++) {
            // Filter type 0 means the row bytes are stored as they are.
            raw[pos++] = 0;
            for (int x = 0; x < width; x++) {
                // dx and dy are doubled distances from the centre; for 32x32, corner (0,0) gives
                // 31 + 31 = 62 > 32 and is transparent, while top middle (15,0) gives 1 + 31 = 32
                // and is opaque.
                int dx = Math.abs(2 * x + 1 - width);
                int dy = Math.abs(2 * y + 1 - height);
                boolean inside = !diamond || dx + dy <= width;
                raw[pos++] = (byte) (color >> 16);
                raw[pos++] = (byte) (color >> 8);
                raw[pos++] = (byte) color;
                // Colour is written even for transparent pixels; only alpha decides whether they
                // show.
                raw[pos++] = (byte) (inside ? 255 : 0);
            }
        }
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int size = deflater.deflate(buffer);
        // Drops zlib's 2-byte stream header but keeps the trailing Adler-32, so each entry is a
        // raw deflate stream followed by its checksum.
        byte[] result = new byte[size - 2];
        System.arraycopy(buffer, 2, result, 0, size - 2);
        return result;
    }

    /**
     * Layout: a count byte, one 2-byte length per entry, then for each entry a width byte, a
     * height byte and its data.
     */
    static void writePack(String name, int[][] images, boolean tileDiamonds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[][] entries = new byte[images.length][];
        // write keeps only the low 8 bits, so a pack can hold at most 255 images and each size
        // must fit in a byte.
        out.write(images.length);
        for (int i = 0; i < images.length; i++) {
            // Index 4 is the first floor tile in the tiles pack; other packs pass false and get
            // plain rectangles.
            entries[i] = imageData(images[i][0], images[i][1], images[i][2], tileDiamonds && i >= 4);
            // Entries over 4582 bytes abort the run, naming the pack and the index.
            if (entries[i].length > 4582) {
                throw new Exception(name + " " + i + " is too large");
            }
            out.writeShort(entries[i].length);
        }
        for (int i = 0; i < images.length; i++) {
            out.write(images[i][0]);
            out.write(images[i][1]);
            out.write(entries[i]);
        }
        write(name, bytes.toByteArray());
    }

    /**
     * A sprite's box is one floor cell: its top corner lies 32 pixels above the bottom centre of
     * the image, and both extents are 19 (23 once scaled).
     */
    static void writeBoxes() throws Exception {
        // Four bytes per sprite: half the width, height minus 32 (floored at 0), then 19 and 19; a
        // 24x40 sprite gives 12, 8, 19, 19.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < sprites.length; i++) {
            int width = sprites[i][0];
            int height = sprites[i][1];
            bytes.write(width / 2);
            // Sprite 31 is only 16 tall, so the clamp writes 0 instead of -16.
            bytes.write(Math.max(0, height - 32));
            bytes.write(19);
            bytes.write(19);
        }
        write("bb", bytes.toByteArray());
    }

    /** strings.txt: one string a line, "index text". */
    static void writeStrings() throws Exception {
        // Exactly 308 slots; an index outside 0..307 throws, and each index must appear exactly
        // once.
        String[] strings = new String[308];
        String[] lines = readLines("strings.txt");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // A line without a space gives -1 here, and the substring then throws.
            int space = line.indexOf(' ');
            int index = Integer.parseInt(line.substring(0, space));
            if (strings[index] != null) {
                throw new Exception("string " + index + " twice");
            }
            // A literal backslash-n in the text becomes a real newline, the same conversion
            // StringsTest.written applies.
            strings[index] = line.substring(space + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream texts = new ByteArrayOutputStream();
        DataOutputStream textOut = new DataOutputStream(texts);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] == null) {
                throw new Exception("string " + i + " is missing");
            }
            for (int c = 0; c < strings[i].length(); c++) {
                char ch = strings[i].charAt(c);
                // Codes 32..95 cover space, digits, punctuation and uppercase letters only, so any
                // lowercase letter is rejected.
                if (ch != '\n' && (ch < 32 || ch > 95)) {
                    throw new Exception("string " + i + " has a character the font lacks: " + ch);
                }
            }
            // Offsets count from the file start: the table takes 308 * 2 = 616 bytes, so string 0
            // starts at 616 and string 1 at 618 plus string 0's UTF byte length.
            out.writeShort(strings.length * 2 + texts.size());
            textOut.writeUTF(strings[i]);
        }
        out.write(texts.toByteArray());
        // Keeps every offset within a signed 16-bit short.
        if (bytes.size() > 32767) {
            throw new Exception("strings too long");
        }
        write("s", bytes.toByteArray());
    }

    /**
     * levels.txt: per level "level N size S", the map rows (S - 2 of S - 2 characters) and then
     * one sprite a line, up to a blank line; "//" starts a comment line. Map characters: '#' wall
     * (code 19), '.' floor (16), 'a'..'l' decorations (codes 0..11). A sprite line is
     * "id row col" followed by any of: =x,y (absolute position), L<string> (label), F<frame>
     * (byte frame), FL<frame> (locked door), T<ids> (take list, stays), TL<ids> (take list,
     * leaves when taken), A<x>,<y> (anchor), H (second loop only), K (first loop only).
     * Row and column count from 0 over the whole map, border included.
     */
    static void writeLevels() throws Exception {
        // Output is, per level, a 2-byte length and then: size-2 as a byte, the (size-2)^2 map
        // codes row by row, a 2-byte sprite count and the sprite records.
        String[] lines = readLines("levels.txt");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int i = 0;
        int expected = 0;
        while (i < lines.length) {
            String line = lines[i++].trim();
            if (line.length() == 0 || line.startsWith("//")) {
                continue;
            }
            String[] head = line.split(" +");
            // head[1] must count up from 0 with no gaps; head[3] is S in "level N size S".
            if (Integer.parseInt(head[1]) != expected++) {
                throw new Exception("levels out of order at " + line);
            }
            int size = Integer.parseInt(head[3]);
            ByteArrayOutputStream level = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(level);
            out.write(size - 2);
            // The border row and column stay as char 0, so writeSprite's floor check rejects
            // sprites placed on the border.
            char[][] map = new char[size][size];
            for (int r = 1; r < size - 1; r++) {
                String row = lines[i++].trim();
                if (row.length() != size - 2) {
                    throw new Exception("level " + head[1] + " row " + r + " is not " + (size - 2) + " wide");
                }
                for (int j = 1; j < size - 1; j++) {
                    map[r][j] = row.charAt(j - 1);
                    out.write(code(map[r][j]));
                }
            }
            Vector sprites = new Vector();
            // The sprite block ends at a blank line, the end of the file or an untrimmed line
            // starting with "level"; comment lines inside it are dropped without ending it.
            while (i < lines.length && lines[i].trim().length() > 0 && !lines[i].startsWith("level")) {
                String spriteLine = lines[i++].trim();
                if (!spriteLine.startsWith("//")) {
                    sprites.addElement(spriteLine);
                }
            }
            out.writeShort(sprites.size());
            for (int s = 0; s < sprites.size(); s++) {
                writeSprite(out, (String) sprites.elementAt(s), size, map);
            }
            DataOutputStream allOut = new DataOutputStream(all);
            allOut.writeShort(level.size());
            allOut.write(level.toByteArray());
        }
        // Exactly 14 levels are required.
        if (expected != 14) {
            throw new Exception("14 levels expected, found " + expected);
        }
        write("l", all.toByteArray());
    }

    /**
     * Decorations map 'a' to 0 through 'l' to 11, so 'c' becomes 2.
     */
    static int code(char c) throws Exception {
        if (c == '#') {
            return 19;
        }
        if (c == '.') {
            return 16;
        }
        if (c >= 'a' && c <= 'l') {
            return c - 'a';
        }
        throw new Exception("unknown map character " + c);
    }

    static void writeSprite(DataOutputStream out, String line, int size, char[][] map) throws Exception {
        String[] words = line.split(" +");
        int id = Integer.parseInt(words[0]);
        int r = Integer.parseInt(words[1]);
        int j = Integer.parseInt(words[2]);
        // A row or column outside the map throws before this check.
        if (map[r][j] != '.') {
            throw new Exception("sprite on a wall: " + line);
        }
        // the centre of cell (r, j) in map pixels
        int cx = 16 * size - 16 + 16 * (j - r);
        int cy = 16 + 16 * (j + r);
        int x;
        int y;
        if (id == 42 || id == 44) {
            // markers: the hero's foot point lands on (x, y + 16)
            x = cx;
            y = cy - 16;
        } else {
            // Other sprites have their image's bottom centre placed 16 below the cell centre; a
            // 24x40 sprite at (1,1) gets x = 132 and y = 24.
            x = cx - sprites[id][0] / 2;
            y = cy + 16 - sprites[id][1];
        }
        // The id sits in the low bits of flags; options add 0x4000 label, 0x2000 take list, 0x1000
        // extra byte and 0x400 frame.
        int flags = id;
        int extra = 0;
        int label = -1;
        int frame = -1;
        int anchorX = 0;
        int anchorY = 0;
        int[] take = null;
        boolean looping = false;
        for (int w = 3; w < words.length; w++) {
            String word = words[w];
            if (word.startsWith("=")) {
                String[] xy = word.substring(1).split(",");
                x = Integer.parseInt(xy[0]);
                y = Integer.parseInt(xy[1]);
            } else if (word.startsWith("L")) {
                label = Integer.parseInt(word.substring(1));
                flags |= 0x4000;
            } else if (word.startsWith("FL")) {
                frame = Integer.parseInt(word.substring(2)) | 0x80;
                flags |= 0x400;
            } else if (word.startsWith("F")) {
                frame = Integer.parseInt(word.substring(1));
                flags |= 0x400;
            } else if (word.startsWith("T")) {
                // TL likewise starts with T; a bare "T" gives an empty take list.
                looping = word.startsWith("TL");
                String list = word.substring(looping ? 2 : 1);
                String[] ids = list.length() == 0 ? new String[0] : list.split(",");
                take = new int[ids.length];
                for (int k = 0; k < ids.length; k++) {
                    take[k] = Integer.parseInt(ids[k]);
                }
                flags |= 0x2000;
            } else if (word.startsWith("A")) {
                String[] xy = word.substring(1).split(",");
                anchorX = Integer.parseInt(xy[0]);
                anchorY = Integer.parseInt(xy[1]);
                extra |= 1;
            } else if (word.equals("H")) {
                extra |= 8;
            } else if (word.equals("K")) {
                extra |= 4;
            } else {
                throw new Exception("unknown word " + word + " in " + line);
            }
        }
        // Any A, H or K word adds the extra byte, and 0x1000 marks its presence.
        if (extra != 0) {
            flags |= 0x1000;
        }
        // Record order: flags, optional extra, x, y - 32, optional label + 10, optional take list,
        // optional anchor, optional frame.
        out.writeShort(flags);
        if (extra != 0) {
            out.write(extra);
        }
        out.writeShort(x);
        out.writeShort(y - 32);
        if (label >= 0) {
            out.writeShort(label + 10);
        }
        if (take != null) {
            // Take list layout: true for TL, then a count byte and one byte for each id.
            out.writeBoolean(looping);
            out.write(take.length);
            for (int k = 0; k < take.length; k++) {
                out.write(take[k]);
            }
        }
        if ((extra & 1) != 0) {
            out.write(anchorX);
            out.write(anchorY);
        }
        if (frame >= 0) {
            out.write(frame);
        }
    }

    /**
     * Paths resolve under tools/ relative to the working directory, so main must run from the
     * project root; text is decoded as UTF-8.
     */
    static String[] readLines(String name) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("tools/" + name), "UTF-8"));
        Vector lines = new Vector();
        String line;
        while ((line = reader.readLine()) != null) {
            lines.addElement(line);
        }
        reader.close();
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Recreates OUT if needed and overwrites any existing file of the same name.
     */
    static void write(String name, byte[] data) throws Exception {
        new java.io.File(OUT).mkdirs();
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }
}
