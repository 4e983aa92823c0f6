/*
 * DataGen: writes the game's data pages /RP<page>.rp into the directory given as the only
 * argument, normally target/classes:
 *
 *     java tools/DataGen.java <outDir>
 *
 * Everything it writes is placeholder data: blank art (single-colour or transparent PNGs of the
 * sizes the game draws), silent sounds (a 26-byte MIDI file with no notes), placeholder strings
 * ("T<index>" and short English menu texts) and minimal levels (one flat floor, the player start,
 * a pickup, one enemy of each type the mode loads and the mode's exit). No original data is used.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class DataGen {

    // ---------------------------------------------------------------- output helpers

    /** Big-endian byte sink with the packed numbers of part libraries. */
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        Out u8(int v) { try { writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out u16(int v) { return u8(v >> 8).u8(v); }
        Out u32(int v) { return u16(v >>> 16).u16(v); }
        Out raw(byte[] b) { try { write(b); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        /** P: one byte 0..254, else FF + u16. */
        Out p(int v) { return v < 255 ? u8(v) : u8(255).u16(v); }
        /** SP: one signed byte -127..127, else 80 + s16. */
        Out sp(int v) { return v >= -127 && v <= 127 ? u8(v) : u8(0x80).u16(v); }
    }

    /** Most-significant-bit-first bit writer, the mirror of GameCanvasBase.readBits. */
    static class Bits {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int cur, used;
        Bits put(long value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                cur = cur << 1 | (int) (value >> i & 1);
                if (++used == 8) { buf.write(cur); cur = 0; used = 0; }
            }
            return this;
        }
        byte[] bytes() { // the last byte is filled with 0 bits
            if (used > 0) put(0, 8 - used);
            return buf.toByteArray();
        }
    }

    static int bitLength(int v) { return 32 - Integer.numberOfLeadingZeros(v); }

    // ---------------------------------------------------------------- PNG

    static final int CLEAR = -1; // colour value for a fully transparent image

    /** W x H image of one colour (0xRRGGBB) or CLEAR: 8-bit indexed, one PLTE entry, tRNS. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[(w + 1) * h]; // each row: filter byte 0 and w palette indices 0
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        while (!d.finished()) z.write(tmp, 0, d.deflate(tmp));
        d.end();
        Out o = new Out();
        o.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new Out().u32(w).u32(h).u8(8).u8(3).u8(0).u8(0).u8(0).bytes());
        int c = rgb == CLEAR ? 0 : rgb;
        chunk(o, "PLTE", new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
        chunk(o, "tRNS", new byte[] {(byte) (rgb == CLEAR ? 0 : 255)});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.bytes();
    }

    static void chunk(Out o, String tag, byte[] data) {
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.u32(data.length).raw(t).raw(data).u32((int) crc.getValue());
    }

    // ---------------------------------------------------------------- frame sets

    /** FS(n): n frames {origin 0,-16; atlas 0,0; 16x16; box 0}, all ten fields, 2 bytes each. */
    static byte[] fs(int n, int atlasEntry) {
        int[] field = {0, -16, 0, 0, 16, 16, 0, 0, 0, 0};
        Out o = new Out().u16(atlasEntry).u8(0).u16(4 + 20 * n).u16(0).u16(n);
        for (int f : field)
            for (int i = 0; i < n; i++) o.u16(f);
        return o.bytes();
    }

    // ---------------------------------------------------------------- part libraries

    static final int[][] NO_BOXES = {};
    static final int[][] BOX16 = {{0, -16, 16, 16, 0}};                       // pickups, drops, records
    static final int[][] PLAYER_BOXES = {{0, -64, 41, 64, 0}, {-60, -64, 161, 64, 1}};
    static final int[][] ENTITY_BOXES = {{0, -64, 48, 64, 0}, {-40, -64, 128, 64, 1}};

    /**
     * seqs[s] = the duration-table tags of the frames of sequence s (loop count 1 for all, every
     * frame shows layer 0 with offset 0); `layers` layers of one ref to frame 0 each; `boxes`
     * {x, y, w, h, group} on layer 0; `durations` = the duration table in ms.
     */
    static byte[] pl(int[][] seqs, int layers, int[][] boxes, int... durations) {
        Out o = new Out().u8(0).u16(seqs.length);
        int frames = 0;
        for (int[] s : seqs) { o.p(s.length); frames += s.length; }
        for (int[] s : seqs) o.sp(1);                   // loop count 1: play once, hold the end
        for (int[] s : seqs) for (int tag : s) o.p(tag); // frame tags (duration index)
        for (int i = 0; i < frames; i++) o.p(0);        // layer shown by each frame
        for (int i = 0; i < 2 * frames; i++) o.sp(0);   // frame dx, dy
        o.u16(layers);
        for (int i = 0; i < layers; i++) o.p(1);        // one ref per layer
        for (int i = 0; i < (layers + 3) / 4; i++) o.p(0); // transforms, 2 bits per ref
        for (int i = 0; i < 3 * layers; i++) o.u8(0);   // ref frame index 0, dx 0, dy 0
        for (int i = 0; i < layers; i++) o.p(i == 0 ? boxes.length : 0);
        for (int k = 0; k < 5; k++)
            for (int[] b : boxes) { if (k < 2) o.sp(b[k]); else o.p(b[k]); } // x, y, w, h, group
        o.u16(durations.length);
        for (int d : durations) o.p(d);
        return o.bytes();
    }

    /** PL(S, L, boxes, d): S one-frame sequences of tag 0, duration table {d}. */
    static byte[] pl(int s, int layers, int[][] boxes, int duration) {
        return pl(seqs(s, 0), layers, boxes, duration);
    }

    static int[][] seqs(int count, int tag) {
        int[][] s = new int[count][];
        for (int i = 0; i < count; i++) s[i] = new int[] {tag};
        return s;
    }

    static int[] frames(int n, int tag, int lastTag) {
        int[] f = new int[n];
        java.util.Arrays.fill(f, tag);
        f[n - 1] = lastTag;
        return f;
    }

    /** Player library 8192: exact totals for the checks that compare with ==. */
    static byte[] player(int[][] boxes) {
        int[][] s = seqs(153, 0);                               // tag 0: 1000 ms
        for (int i = 83; i <= 103; i++) if (i != 93) s[i] = new int[] {1}; // 1050
        for (int i : new int[] {4, 5, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81})
            s[i] = frames(12, 2, 3);                            // 11 x 50 + 350 = 900
        s[21] = s[22] = new int[] {4};                          // 900
        s[119] = s[120] = new int[] {5};                        // 600
        s[14] = s[15] = new int[] {6};                          // 1700
        return pl(s, 1, boxes, 1000, 1050, 50, 350, 900, 600, 1700);
    }

    /**
     * ENT: 35 sequences of 3000 ms; attacks 10/11 and 16/17 have nine frames (the hit
     * tests look at frames 2..7, all shown within 490 ms, before the shortest attack-state delay
     * of 550 ms; the held last frame 8 hits nobody) and deaths 6/7 fifteen (a restored dead entity
     * shows frame 8..14);
     * both still last 3000 ms, above every getStateDelay. Layer 0: body box (group 0) and attack
     * box (group 1, the box the attack frames test against the player).
     */
    static byte[] entity() {
        int[][] s = seqs(35, 0);
        s[10] = s[11] = s[16] = s[17] = frames(9, 1, 2);  // 8 x 70 + 2440
        s[6] = s[7] = frames(15, 3, 4);                    // 14 x 100 + 1600
        return pl(s, 1, ENTITY_BOXES, 3000, 70, 2440, 100, 1600);
    }

    // ---------------------------------------------------------------- strings

    static byte[] strings(String[] s) {
        Out o = new Out().u16(s.length);
        for (String t : s) {
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            o.u16(b.length).raw(b);
        }
        return o.bytes();
    }

    static String[] texts() {
        String[] t = new String[256];
        for (int i = 0; i < t.length; i++) t[i] = "T" + i;
        for (int i = 0; i < 7; i++) t[24 + i] = "Chapter " + (i + 1);
        t[31] = "Tutorial 1: walk with left and right (4 and 6).";
        t[32] = "Tutorial 2: jump with up (2), attack with fire (5).";
        t[33] = "Tutorial 3: reach the exit on the right.";
        t[50] = "Loading...";
        t[98] = "This is the demo. Get the full version to play on.";
        t[167] = "Reach the exit.";
        t[169] = "Try again.";
        t[170] = "The way ahead is guarded.";
        t[171] = "Find the exit.";
        t[172] = "Try again.";
        t[174] = "Defeat the boss.";
        String[] menu = {"Sound on?", "Press any key", "Continue", "New game", "Help", "More games",
            "Portal", "Full version", "Options", "Shop", "Buy credits", "Exit", "Music", "On", "Off",
            "Tutorial", "Language", "Resume", "Quit to menu", "New game? The saved game is lost.",
            "Exit the game?", "Quit to the main menu?", "Game over. Continue?",
            "Continuing costs 50 credits.", "Credits:", "Price:", "Purchase complete.",
            "Please wait...", "Weapons", "Magic", "Items", "Equipment", "Controls", "How to play",
            "About"};
        System.arraycopy(menu, 0, t, 180, menu.length); // 180..214
        t[215] = help("Left and right (4, 6) walk. Up (2) jumps, down (8) crouches. Fire (5) attacks."
            + " The left soft key (9) opens the equipment, the right soft key pauses.");
        t[216] = help("Walk to the right, pick up coins, beat the guards and reach the exit."
            + " The fourth stage ends when its boss is beaten.");
        t[217] = help("Placeholder game data: blank art, silent sounds, placeholder texts and"
            + " minimal levels.");
        for (int i = 0; i < 5; i++) t[218 + i] = "Weapon " + (i + 1);
        for (int i = 0; i < 3; i++) t[223 + i] = "Magic " + (i + 1);
        for (int i = 0; i < 2; i++) t[226 + i] = "Item " + (i + 1);
        t[228] = "Owned";
        t[229] = "Equipped";
        t[230] = "Connection failed. Retry?";
        t[231] = "Português";
        t[232] = "English";
        t[233] = "Español";
        t[234] = "Русский";
        t[235] = "Billing";
        return t;
    }

    /** A help body long enough for two or more pages. */
    static String help(String first) {
        StringBuilder b = new StringBuilder(first);
        for (int i = 1; i <= 36; i++)
            b.append(" This is placeholder help text, sentence ").append(i).append(" of 36.");
        return b.toString();
    }

    // ---------------------------------------------------------------- levels

    static final int W = 1024;     // object row width
    static final int FLOOR_Y = 320; // top of the ground rows 20-22

    /** Entity values: health, drop none, patrol off, active, damage 10, hit 40. */
    static int[] enemy(int code, int x) {
        return enemy(code, x, 2, 0);
    }

    /** The same with a drop: 0 health +25, 1 money + `money`, 2 none. */
    static int[] enemy(int code, int x, int drop, int money) {
        return new int[] {code, x, FLOOR_Y, 100, drop, money, 0, 0, 0, 0, 1, 10, 0, 40, 0};
    }

    /** The type-3 boss: health 1000, the scale of its bar. */
    static int[] boss(int code, int x) {
        int[] e = enemy(code, x);
        e[3] = 1000;
        return e;
    }

    static int[] obj(int... codeXyExtras) { return codeXyExtras; }

    /**
     * Level bitstream: unpadded, tile map cols x rows with rows groundFrom.. filled with tile
     * `ground` (0 = empty map, no palette), objects {code, x, y, extra 16-bit values...} grouped
     * into one set per code in order of first appearance (none: no object section).
     */
    static byte[] level(int tileset, int ground, int cols, int rows, int groundFrom, int[]... objs) {
        Bits b = new Bits();
        b.put(0, 8);                                   // first byte: not padded
        b.put(0, 1);                                   // section 1 absent
        b.put(1, 1);                                   // section 2: tile map
        b.put(0, 8).put(16, 12).put(tileset, 17).put(16, 10).put(16, 10).put(0, 1);
        int tileCount = ground == 0 ? 0 : 1;
        int rowBits = bitLength(ground);
        b.put(tileCount, 12).put(rowBits, 4);
        if (tileCount == 1) b.put(ground, rowBits);     // palette: value v = tile v
        b.put(cols, 12).put(rows, 12);
        int cellBits = bitLength(tileCount);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++) b.put(y >= groundFrom ? 1 : 0, cellBits);
        b.put(objs.length > 0 ? 1 : 0, 1);            // section 3: objects
        if (objs.length > 0) {
            Map<Integer, List<int[]>> sets = new LinkedHashMap<>();
            for (int[] o : objs) sets.computeIfAbsent(o[0], k -> new ArrayList<>()).add(o);
            int deltaBits = 1;
            for (List<int[]> set : sets.values()) {
                set.sort((p, q) -> Integer.compare(pos(p), pos(q)));
                int prev = 0;
                for (int[] o : set) { deltaBits = Math.max(deltaBits, bitLength(pos(o) - prev)); prev = pos(o); }
            }
            b.put(W, 16).put(0, 10).put(0, 10).put(sets.size(), 10).put(deltaBits, 5);
            for (Map.Entry<Integer, List<int[]>> e : sets.entrySet()) {
                List<int[]> set = e.getValue();
                b.put(e.getKey(), 10).put(set.size(), 12);
                int prev = 0;
                for (int[] o : set) { b.put(pos(o) - prev, deltaBits); prev = pos(o); }
                for (int[] o : set)
                    for (int i = 3; i < o.length; i++) b.put(o[i], 16);
            }
        }
        return b.bytes();
    }

    static int pos(int[] o) { return o[2] * W + o[1]; }

    /** Main level: 40 x 23 cells, ground rows 20-22, an itemTable row 0 (code 63, id 0). */
    static byte[] mainLevel(int tileset, int ground, int[]... objs) {
        return mainLevel(40, tileset, ground, objs);
    }

    /** The same `cols` cells wide (wider than the screen, the camera follows the player). */
    static byte[] mainLevel(int cols, int tileset, int ground, int[]... objs) {
        int[][] all = java.util.Arrays.copyOf(objs, objs.length + 1);
        all[objs.length] = obj(63, 0, 0, 0, 0); // size 0, id 0
        return level(tileset, ground, cols, 23, 20, all);
    }

    // ---------------------------------------------------------------- pages

    static final Map<Integer, List<byte[]>> pages = new TreeMap<>();

    /** Puts the entries of one page, entry 0 first; null = 0-byte entry nothing loads. */
    static void page(int page, byte[]... entries) {
        List<byte[]> list = new ArrayList<>();
        for (byte[] e : entries) list.add(e == null ? new byte[0] : e);
        pages.put(page, list);
    }

    static byte[] pageFile(List<byte[]> entries) {
        int total = 0;
        boolean wide = false;
        for (byte[] e : entries) { total += e.length; wide |= e.length > 0xFFFF; }
        Out o = new Out().u8(wide ? 1 : 0).u16(entries.size());
        for (byte[] e : entries) { if (wide) o.u32(e.length); else o.u16(e.length); }
        for (int i = 0; i < entries.size(); i++) o.u8(0); // flags: 0 (sounds: audio/midi)
        o.u32(total);
        for (byte[] e : entries) o.raw(e);
        return o.bytes();
    }

    /**
     * Silent type-0 MIDI file, 2 s long: a looping player of an empty track restarts at once
     * and again after a stop, so the music slots could not be stopped.
     */
    static final byte[] SILENCE = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
        0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};

    // colours of the blank art; sprites that take part in play are visible squares
    static final int GROUND = 0x8B5A2B, PLAYER = 0x3060FF, ENEMY = 0xE03030, BOSS = 0xA00000,
        PICKUP = 0xF0D000, DROP = 0xF0A000, RECORD = 0x808080, MARKER = 0x30C030,
        ITEM = 0xC040C0, PANEL = 0x202830, PICTURE = 0x404040;

    static byte[] atlas(int rgb) { return png(16, 16, rgb); }

    static byte[] tiles(int rgb) { return png(256, 16, rgb); } // 16 tiles of 16 x 16

    static byte[] sounds(int n) {
        byte[][] s = new byte[n][];
        java.util.Arrays.fill(s, SILENCE);
        return pageFile(java.util.Arrays.asList(s));
    }

    static void build() {
        byte[] ent = entity();
        page(1, pl(2, 1, NO_BOXES, 200), fs(1, 2), atlas(CLEAR));        // menu sprites
        page(2, fs(16, 1), atlas(CLEAR));                                 // soft-key icons
        page(3, mainLevel(3073, 1,                                        // mode 2 main
                obj(41, 40, FLOOR_Y), obj(62, 150, FLOOR_Y, 10), obj(82, 300, FLOOR_Y),
                enemy(4, 360), enemy(2, 400), obj(48, 480, FLOOR_Y)),
            tiles(GROUND));
        page(4, tiles(GROUND), mainLevel(4096, 1,                         // mode 1 main
                obj(41, 40, FLOOR_Y), obj(62, 200, FLOOR_Y, 10), obj(70, 240, FLOOR_Y),
                enemy(97, 300, 0, 0), enemy(4, 400, 1, 20), obj(84, 560, FLOOR_Y)));
        page(5, pl(8, 1, NO_BOXES, 200), fs(1, 2), atlas(CLEAR), new byte[182]); // menu, 5123
        page(6, ent, fs(1, 2), atlas(ENEMY));                             // type 2
        page(7, pl(9, 1, BOX16, 1000), fs(1, 2), atlas(PICKUP));          // pickups
        page(8, player(PLAYER_BOXES), fs(1, 2), atlas(PLAYER));           // player
        page(9, ent, fs(1, 2), atlas(ENEMY));                             // type 0
        page(10, pl(19, 1, NO_BOXES, 300), fs(1, 2), atlas(CLEAR));       // effects
        page(11, ent, fs(1, 2), atlas(BOSS));                             // type 3, boss
        page(12, tiles(CLEAR), tiles(GROUND),
            level(12288, 0, 60, 34, 34),                                  // mode 3 back
            mainLevel(60, 12289, 1,                                       // mode 3 main
                obj(41, 40, FLOOR_Y), obj(62, 200, FLOOR_Y, 10), enemy(95, 300), enemy(2, 380),
                obj(48, 460, FLOOR_Y)));
        page(13, pl(1, 40, NO_BOXES, 1000), pl(1, 40, NO_BOXES, 1000), fs(1, 4), fs(1, 4),
            atlas(CLEAR));                                                // decorations
        page(14, pl(1, 5, NO_BOXES, 1000), fs(1, 2), atlas(CLEAR));       // bonus tiles
        page(15, tiles(CLEAR), tiles(GROUND),
            level(15360, 0, 40, 26, 26),                                  // mode 4 back
            mainLevel(15361, 7,                                           // mode 4 main
                obj(41, 40, FLOOR_Y), obj(62, 200, FLOOR_Y, 10), boss(49, 380),
                enemy(119, 500), enemy(122, 580)));
        page(16, ent, fs(1, 2), atlas(ENEMY));                            // type 1
        page(17, pl(6, 1, BOX16, 1000), fs(1, 2), atlas(DROP));           // drops
        page(18, pl(1, 16, NO_BOXES, 1000), fs(1, 2), atlas(CLEAR));      // HUD
        page(19, pl(1, 1, NO_BOXES, 1000), fs(1, 2), atlas(MARKER));      // mode 1 exit marker
        page(20, pl(8, 1, BOX16, 1500), fs(1, 2), atlas(RECORD));         // records
        page(21, tiles(CLEAR), level(21504, 0, 40, 34, 34));              // mode 2 back
        page(22, ent, fs(1, 2), atlas(ENEMY));                            // type 4
        byte[] accessory = player(NO_BOXES);
        byte[] fs1 = fs(1, 10);
        page(23, accessory, accessory, accessory, accessory, pl(1, 1, NO_BOXES, 1000),
            fs1, fs1, fs1, fs1, fs1, atlas(CLEAR));                       // accessories, trail
        page(24, ent, fs(1, 2), atlas(ENEMY));                            // type 6
        page(25, ent, fs(1, 2), atlas(ENEMY));                            // type 5
        page(26, pl(2, 1, NO_BOXES, 1000), fs(1, 2), atlas(ITEM));        // code-124 items
        page(27, pl(1, 40, NO_BOXES, 1000), fs(1, 2), atlas(CLEAR));      // mode 1 decorations
        page(28, pl(1, 9, NO_BOXES, 1000), pl(1, 9, NO_BOXES, 1000), fs(1, 4), fs(1, 4),
            atlas(CLEAR));                                                // enemyLayerH
        page(29, pl(1, 1, NO_BOXES, 1000), fs(1, 2), atlas(MARKER), png(640, 360, PANEL));
        page(30, pl(1, 7, NO_BOXES, 1000), fs(1, 2), atlas(CLEAR));       // HUD layer
        byte[] text = strings(texts());
        for (int p : new int[] {35, 37, 43, 44})                          // bp, en, es, ru
            page(p, fs(16, 3), fs(16, 3), fs(16, 3), atlas(CLEAR), null, null, null, text);
        for (int p = 50; p <= 57; p++) page(p, png(320, 160, PICTURE));   // story pictures
        page(62, png(640, 360, CLEAR), null, png(640, 360, PANEL));       // logo, -, background
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java tools/DataGen.java <outDir>");
            System.exit(2);
        }
        File dir = new File(args[0]);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        build();
        Map<Integer, byte[]> files = new TreeMap<>();
        for (Map.Entry<Integer, List<byte[]>> e : pages.entrySet()) files.put(e.getKey(), pageFile(e.getValue()));
        files.put(58, sounds(3));
        files.put(59, sounds(12));
        files.put(60, sounds(3));
        for (Map.Entry<Integer, byte[]> e : files.entrySet())
            try (FileOutputStream f = new FileOutputStream(new File(dir, "RP" + e.getKey() + ".rp"))) {
                f.write(e.getValue());
            }
        System.out.println("DataGen: " + files.size() + " pages written to " + dir);
    }
}
