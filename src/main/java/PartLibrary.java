import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PartLibrary {

    int resourceId;
    int[] itemInfo;
    int[] itemSizes;
    SpriteFrame[] frames;
    byte[] itemTags;
    int[] itemParts;
    char[] layerStarts;
    int[] layerInfo;
    int[] layerParts;
    int[] partOffsets;
    char[] partFlags;
    char[] extraData;
    private LayerView[] layerViews;
    private LayerView[] mirroredViews;

    PartLibrary() {
    }
    private static DataInputStream reader;

    /**
     * Uses the shared static reader, so only one load may run at a time. On a read error, the
     * partly filled library is still returned.
     */
    static PartLibrary load(int id) {
        PartLibrary g = new PartLibrary();
        int c = 0, i0, i1;
        try {
            reader = ResourceLoader.openStream(id);
            g.resourceId = id;
            reader.read();

            int count = reader.readChar();
            g.itemInfo = new int[count];
            g.itemSizes = new int[count];
            int addCount = readCountTable(g.itemInfo);
            for (i0 = 0; i0 < count; ++i0) {
                // itemInfo holds start << 16 | count, with this 6-bit value in bits 10-15. Counts
                // must therefore stay below 1024, which getPartCount's 0x3ff mask relies on.
                g.itemInfo[i0] |= (readSignedPacked() & 63) << 10;
            }

            g.itemTags = new byte[addCount];
            g.itemParts = new int[addCount];
            for (i0 = 0; i0 < addCount; ++i0) {
                c = readPackedInt();
                g.itemTags[i0] = (byte) c;
                g.itemParts[i0] = c >> 8;
            }
            readPackedBits(g.itemParts);

            // Group parts
            int groupCount = reader.readChar();
            g.layerStarts = new char[groupCount];
            g.layerInfo = new int[groupCount];
            int partCount = readCountTable(g.layerInfo);
            g.layerParts = new int[partCount];
            // four 2-bit flag values are packed into each byte
            for (i0 = 0, i1 = 0; i0 < partCount;) {
                if (i1 == 0) {
                    c = readPackedInt();
                    i1 = 8;
                }
                i1 -= 2;
                g.layerParts[i0++] = c >> i1 & 3;
            }
            readPackedBits(g.layerParts);

            for (i0 = 0, i1 = 0; i1 < groupCount; i1++) {
                c = readPackedInt();
                // Each layer's part count goes into bits 8-15, which fillParts reads. The counts
                // from readCountTable in the low bits must stay below 256, because getLayerBounds
                // and paintLayer mask them with 0xff.
                g.layerInfo[i1] |= c << 8;
                g.layerStarts[i1] = (char) i0;
                i0 += c;
            }

            // Part attributes
            g.partOffsets = new int[i0];
            g.partFlags = new char[i0];
            for (i1 = 0; i1 < i0; i1++) {
                // partOffsets hold signed x in bits 21-31, signed y in bits 10-20 and width in
                // bits 0-9.
                g.partOffsets[i1] = readSignedPacked() << 21;
            }
            for (i1 = 0; i1 < i0; i1++) {
                g.partOffsets[i1] |= readSignedPacked() << 21 >>> 11;
            }
            for (i1 = 0; i1 < i0; i1++) {
                g.partOffsets[i1] |= readPackedInt();
            }
            for (i1 = 0; i1 < i0; i1++) {
                // partFlags hold height from bit 6 up; bit 5 selects type 4, and bits 0-4 hold the
                // group.
                g.partFlags[i1] = (char) (readPackedInt() << 6);
            }
            for (i1 = 0; i1 < i0; i1++) {
                g.partFlags[i1] |= readPackedInt();
            }

            // Extra data
            count = reader.readChar();
            g.extraData = new char[count];
            for (i0 = 0; i0 < count; i0++) {
                g.extraData[i0] = (char) readPackedInt();
            }
        } catch (Exception e) {
        }
        // The reader is cleared whether loading succeeded or not.
        reader = null;
        return g;
    }

    /**
     * Each entry is the running offset << 16 | count, and the total is returned. For example,
     * counts 3 and 2 give 0x00000003 and 0x00030002, with total 5.
     */
    private static int readCountTable(int[] groups) throws IOException {
        int total = 0;
        int v;
        int i = 0;
        while (i < groups.length) {
            v = readPackedInt();

            // Table contains the group's offset and its count
            groups[i++] = total << 16 | v;
            // offset to next item
            total += v;

        }
        return total;
    }

    private static void readPackedBits(int[] packed) throws IOException {
        int l = packed.length;

        // bits 22-31: index
        for (int i0 = 0; i0 < l; i0++) {
            packed[i0] |= readPackedInt() << 22;
        }

        // bits 12-21: signed x offset
        for (int i0 = 0; i0 < l; i0++) {
            packed[i0] |= readSignedPacked() << 22 >>> 10;
        }

        // bits 2-11: signed y offset
        for (int i0 = 0; i0 < l; i0++) {
            packed[i0] |= readSignedPacked() << 22 >>> 20;
        }

    }

    /**
     * Reads one unsigned byte. 255 escapes to a following unsigned 16-bit value, so FF 01 2C reads
     * 300.
     */
    private static int readPackedInt() throws IOException {
        int l;
        l = reader.read();
        if (l == 255) {
            l = reader.readChar();
        }
        return l;
    }

    /**
     * Reads one signed byte. -128 escapes to a following signed short, so -128 itself must be
     * escaped.
     */
    private static int readSignedPacked() throws IOException {
        int n;
        n = reader.readByte();
        if (n == -128) {
            n = reader.readShort();
        }
        return n;
    }

    /**
     * With bit value 4 set, x stays on x and bit value 2 flips it. Otherwise the result comes from
     * y, flipped by bit value 1. A flip maps x = 3, w = 5 to -8.
     */
    public static int getMirroredX(int x, int y, int w, int h, int mx) {
        return (mx & 4) != 0 ? (mx & 2) == 0 ? x : -(x + w) : (mx & 1) == 0 ? y : -(y + h);
    }

    public static int getMirroredY(int x, int y, int w, int h, int mx) {
        return (mx & 4) != 0 ? (mx & 1) == 0 ? y : -(y + h) : (mx & 2) == 0 ? x : -(x + w);
    }

    public int getLayerCount() {
        return layerInfo.length;
    }

    public int getItemCount() {
        return itemInfo.length;
    }

    public int getPartCount(int itemIndex) {
        return itemInfo[itemIndex] & 0x3ff;
    }

    /**
     * Indexes layerStarts and layerInfo. Writes at most target.length entries and returns how many
     * it wrote. A negative maxGroup keeps every part.
     */
    public int fillParts(int itemIndex, int mirror, Sprite[] target, int maxGroup) {
        int p = layerStarts[itemIndex];
        int l = (layerInfo[itemIndex] >> 8) & 0xff;
        int s = 0;
        for (int pe = p + l; p < pe && s < target.length;) {
            int o = partOffsets[p];
            int ox = o >> 21, oy = o << 11 >> 21, ow = o & 0x3ff;
            int f = partFlags[p++];
            int oh = f >> 6;
            int pn = f & 31;
            boolean b = (f & 32) != 0;
            if (maxGroup >= 0 && pn != maxGroup) {
                continue;
            }
            Sprite info = target[s];
            if (mirror != 0) {
                // Bit value 4 exchanges the axes, so width and height swap too.
                if ((mirror & 4) != 0) {
                    info.x = getMirroredY(ox, oy, ow, oh, mirror);
                    info.y = getMirroredX(ox, oy, ow, oh, mirror);
                    o = ow;
                    ow = oh;
                    oh = o;
                } else {
                    info.x = (mirror & 2) == 0 ? ox : -(ox + ow);
                    info.y = (mirror & 1) == 0 ? oy : -(oy + oh);
                }
            } else {
                info.x = ox;
                info.y = oy;
            }
            info.width = ow;
            info.height = oh;
            info.groupId = pn;
            info.type = b ? 4 : 3;
            s++;
        }
        return s;
    }

    /**
     * When there are no parts, x and y stay Integer.MAX_VALUE and width and height are 0.
     */
    public void getItemBounds(int itemIndex, int mirror, int[] result) {
        int i1;
        int count = getPartCount(itemIndex), i0;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (i0 = 0, i1 = itemInfo[itemIndex] >>> 16; i0 < count; ++i0,i1++) {
            int p = itemParts[i1];
            int ox = p << 10 >> 22, oy = p << 20 >> 22;
            LayerView l = getLayer(p >>> 22);
            int offX = l.getX(mirror), offY = l.getY(mirror);
            if (mirror != 0) {
                // Offsets are points, so they are mirrored with zero size.
                int mx = getMirroredY(ox, oy, 0, 0, mirror);
                int my = getMirroredX(ox, oy, 0, 0, mirror);
                ox = offX + mx;
                oy = offY + my;
            } else {
                ox = offX + ox;
                oy = offY + oy;
            }
            x0 = Math.min(x0, ox);
            y0 = Math.min(y0, oy);
            x1 = Math.max(x1, ox + l.getWidth(mirror));
            y1 = Math.max(y1, oy + l.getHeight(mirror));
        }
        result[0] = x0;
        result[1] = y0;
        result[2] = x0 == Integer.MAX_VALUE && x1 == Integer.MIN_VALUE ? 0 : x1 - x0;
        result[3] = y0 == Integer.MAX_VALUE && y1 == Integer.MIN_VALUE ? 0 : y1 - y0;
    }

    public void getLayerBounds(int pos, int mirror, int[] result) {
        int info = layerInfo[pos];
        int offStart = info >>> 16, offEnd = offStart + (info & 0xff);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        while (offStart < offEnd) {
            int pos0 = layerParts[offStart++];
            // XOR combines the part's own mirror with the caller's, so two flips cancel.
            int mirror2 = pos0 & 3 ^ mirror;
            SpriteFrame f = frames[pos0 >>> 22];
            int ox = f.originX + (pos0 << 10 >> 22);
            int oy = f.originY + (pos0 << 20 >> 22);
            if ((mirror2 & 2) != 0) {
                ox = -(ox + f.drawWidth);
            }
            if ((mirror2 & 1) != 0) {
                oy = -(oy + f.drawHeight);
            }
            x0 = Math.min(x0, ox);
            y0 = Math.min(y0, oy);
            x1 = Math.max(x1, ox + f.drawWidth);
            y1 = Math.max(y1, oy + f.drawHeight);
        }
        result[0] = x0;
        result[1] = y0;
        result[2] = x0 == Integer.MAX_VALUE && x1 == Integer.MIN_VALUE ? 0 : x1 - x0;
        result[3] = y0 == Integer.MAX_VALUE && y1 == Integer.MIN_VALUE ? 0 : y1 - y0;
    }

    public void paintLayer(javax.microedition.lcdui.Graphics g, int pos0, int x, int y, int mirror) {
        int info = layerInfo[pos0];
        int offStart = info >>> 16, offEnd = offStart + (info & 0xff);
        while (offStart < offEnd) {
            int pos = layerParts[offStart++];
            int ox = pos << 10 >> 22;
            int oy = pos << 20 >> 22;
            SpriteFrame f = frames[pos >>> 22];
            // The shared frame's origin is shifted only for this draw and restored afterwards.
            f.originX += ox;
            f.originY += oy;
            f.drawAt(g, x, y, (pos & 3) ^ mirror);
            f.originX -= ox;
            f.originY -= oy;
        }
    }

    public void setFrames(SpriteFrame[] frames) {
        this.frames = frames;
    }

    /**
     * Views are built on first use and cached. The static tmpBounds is reused for each build.
     */
    public LayerView getLayer(int index) {
        if (layerViews == null) {
            layerViews = new LayerView[getLayerCount()];
        }
        LayerView l;
        l = layerViews[index];
        if (l == null) {
            getLayerBounds(index, 0, tmpBounds);
            l = new LayerView(this, index, tmpBounds);
            layerViews[index] = l;
        }
        return l;
    }

    /**
     * Cached per item, in a table sized by the item count.
     */
    LayerView getMirroredLayer(int index) {
        if (mirroredViews == null) {
            mirroredViews = new LayerView[getItemCount()];
        }
        LayerView l = mirroredViews[index];
        if (l == null) {
            getItemBounds(index, 0, tmpBounds);
            l = new LayerView(this, -index, tmpBounds);
            mirroredViews[index] = l;
        }
        return l;
    }

    private static int[] tmpBounds = new int[4];
}
