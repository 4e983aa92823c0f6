/*
 * Loads a packed binary resource into parallel lookup tables of items, layers, layer shapes and
 * frame durations, then answers geometry and drawing queries from them. load decodes the stream in
 * a fixed order through the readPacked helpers, and most table entries pack several bit fields
 * into one int or char. Items reference layers, and layers reference SpriteFrame objects supplied
 * later through setFrames. Both items and layers can be measured under a mirror mode. Layer and
 * item views are built lazily from those bounds and cached, and getItemBounds itself calls
 * getLayer, so measuring an item can create layer views.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PartLibrary {

    int resourceId;
    /**
     * Per item: bits 16-31 hold the start index into itemTags and itemParts, bits 10-15 a six-bit
     * value read by load, and bits 0-9 the part count that getPartCount returns.
     */
    int[] itemInfo;
    int[] itemSizes;
    SpriteFrame[] frames;
    byte[] itemTags;
    /**
     * Per item part: bits 22-31 hold a layer index, bits 12-21 a signed x offset and bits 2-11 a
     * signed y offset, filled in by readPackedBits.
     */
    int[] itemParts;
    /**
     * First index in partOffsets and partFlags of each layer's shapes.
     */
    char[] layerStarts;
    /**
     * Per layer: bits 16-31 hold the start in layerParts, bits 8-15 the shape count used by
     * fillParts, and bits 0-7 the frame-part count used by getLayerBounds and paintLayer.
     */
    int[] layerInfo;
    /**
     * Per layer part: bits 22-31 hold a frame index, bits 12-21 and 2-11 signed x and y offsets,
     * and bits 0-1 a mirror mode that is XORed with the caller's.
     */
    int[] layerParts;
    /**
     * Shape geometry: bits 21-31 hold a signed x, bits 10-20 a signed y, and bits 0-9 the width.
     */
    int[] partOffsets;
    /**
     * Shape height sits from bit 6 up, bit 5 is the circular flag and bits 0-4 the group.
     */
    char[] partFlags;
    char[] frameDurations;
    private LayerView[] layerViews;
    private LayerView[] itemViews;

    PartLibrary() {
    }
    /**
     * Shared by the static read helpers while load runs, so load must not run on two threads at
     * once.
     */
    private static DataInputStream reader;

    static PartLibrary load(int id) {
        PartLibrary library = new PartLibrary();
        int c = 0, i0, i1;
        try {
            reader = ResourceLoader.openStream(id);
            library.resourceId = id;
            // The first byte is read and discarded.
            reader.read();

            int count = reader.readChar();
            library.itemInfo = new int[count];
            library.itemSizes = new int[count];
            // frameCount is the total number of item part entries across all items.
            int frameCount = readCountTable(library.itemInfo);
            for (i0 = 0; i0 < count; ++i0) {
                library.itemInfo[i0] |= (readSignedPacked() & 63) << 10;
            }

            library.itemTags = new byte[frameCount];
            library.itemParts = new int[frameCount];
            for (i0 = 0; i0 < frameCount; ++i0) {
                // The low byte becomes the tag, and the remaining high bits seed itemParts before
                // readPackedBits ORs in the index and the offsets.
                c = readPackedInt();
                library.itemTags[i0] = (byte) c;
                library.itemParts[i0] = c >> 8;
            }
            readPackedBits(library.itemParts);

            // Layer parts
            int layerCount = reader.readChar();
            library.layerStarts = new char[layerCount];
            library.layerInfo = new int[layerCount];
            int partCount = readCountTable(library.layerInfo);
            library.layerParts = new int[partCount];
            // four 2-bit flag values are packed into each byte
            for (i0 = 0, i1 = 0; i0 < partCount;) {
                if (i1 == 0) {
                    c = readPackedInt();
                    i1 = 8;
                }
                // i1 counts down 6, 4, 2, 0, so the first part of each group takes bits 6-7 of the
                // value.
                i1 -= 2;
                library.layerParts[i0++] = c >> i1 & 3;
            }
            readPackedBits(library.layerParts);

            // Each layer's shape count goes into bits 8-15 of layerInfo and the running sum
            // becomes its start, so i0 ends as the total shape count. Example: counts 2, 0, 3 give
            // starts 0, 2, 2 and five shapes.
            for (i0 = 0, i1 = 0; i1 < layerCount; i1++) {
                c = readPackedInt();
                library.layerInfo[i1] |= c << 8;
                library.layerStarts[i1] = (char) i0;
                i0 += c;
            }

            // Part attributes
            library.partOffsets = new int[i0];
            // Each field is stored as its own pass over all shapes, in the order x, y, width,
            // height, flags, so the loops must stay in this order.
            library.partFlags = new char[i0];
            for (i1 = 0; i1 < i0; i1++) {
                library.partOffsets[i1] = readSignedPacked() << 21;
            }
            for (i1 = 0; i1 < i0; i1++) {
                // The shifts keep the low 11 bits of y and place them at bits 10-20.
                library.partOffsets[i1] |= readSignedPacked() << 21 >>> 11;
            }
            for (i1 = 0; i1 < i0; i1++) {
                library.partOffsets[i1] |= readPackedInt();
            }
            for (i1 = 0; i1 < i0; i1++) {
                library.partFlags[i1] = (char) (readPackedInt() << 6);
            }
            for (i1 = 0; i1 < i0; i1++) {
                library.partFlags[i1] |= readPackedInt();
            }

            // Frame durations
            count = reader.readChar();
            library.frameDurations = new char[count];
            for (i0 = 0; i0 < count; i0++) {
                library.frameDurations[i0] = (char) readPackedInt();
            }
        } catch (Exception e) {
        }
        // Reached after success or after any read failure. Tables not yet reached stay null and
        // the partial library is still returned.
        reader = null;
        return library;
    }

    /**
     * Turns a list of counts into (offset << 16 | count) entries and returns their sum. Example:
     * counts 3, 0, 2 store 0<<16|3, 3<<16|0 and 3<<16|2, and the method returns 5.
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

    /**
     * Makes three passes over the whole array, one field each. Shifting left by 22 keeps the low
     * 10 bits of a signed value, and the unsigned right shift places them without sign bits
     * spilling into higher fields.
     */
    private static void readPackedBits(int[] packed) throws IOException {
        int count = packed.length;

        // bits 22-31: index
        for (int i0 = 0; i0 < count; i0++) {
            packed[i0] |= readPackedInt() << 22;
        }

        // bits 12-21: signed x offset
        for (int i0 = 0; i0 < count; i0++) {
            packed[i0] |= readSignedPacked() << 22 >>> 10;
        }

        // bits 2-11: signed y offset
        for (int i0 = 0; i0 < count; i0++) {
            packed[i0] |= readSignedPacked() << 22 >>> 20;
        }

    }

    /**
     * Reads one unsigned byte, and 255 escapes to a following unsigned 16-bit value. Example: byte
     * 7 gives 7, and bytes 255, 1, 44 give 300.
     */
    private static int readPackedInt() throws IOException {
        int value;
        value = reader.read();
        if (value == 255) {
            value = reader.readChar();
        }
        return value;
    }

    /**
     * Reads one signed byte, and -128 escapes to a following signed 16-bit value. Example: bytes
     * 0x80, 0xFF, 0x38 give -200.
     */
    private static int readSignedPacked() throws IOException {
        int value;
        value = reader.readByte();
        if (value == -128) {
            value = reader.readShort();
        }
        return value;
    }

    /**
     * With bit 4 set it returns x, negated across the width when bit 2 is set. Otherwise it
     * returns y, negated across the height when bit 1 is set, so bit 4 decides which input feeds
     * which output. Example: x 5, w 10, mirror 6 gives -15.
     */
    public static int getMirroredX(int x, int y, int w, int h, int mirror) {
        return (mirror & 4) != 0 ? (mirror & 2) == 0 ? x : -(x + w) : (mirror & 1) == 0 ? y : -(y + h);
    }

    /**
     * Counterpart of getMirroredX with the two axes exchanged.
     */
    public static int getMirroredY(int x, int y, int w, int h, int mirror) {
        return (mirror & 4) != 0 ? (mirror & 1) == 0 ? y : -(y + h) : (mirror & 2) == 0 ? x : -(x + w);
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
     * it wrote. A negative group keeps every part.
     */
    public int fillParts(int layerIndex, int mirror, Sprite[] target, int group) {
        // p walks this layer's shapes, and the shape count sits in bits 8-15 of layerInfo.
        int p = layerStarts[layerIndex];
        int l = (layerInfo[layerIndex] >> 8) & 0xff;
        int s = 0;
        for (int pe = p + l; p < pe && s < target.length;) {
            int o = partOffsets[p];
            // Example: if o holds x -3, y 4 and width 12, then o >> 21 gives -3, (o << 11) >> 21
            // gives 4, and o & 0x3ff gives 12.
            int ox = o >> 21, oy = o << 11 >> 21, ow = o & 0x3ff;
            int f = partFlags[p++];
            int oh = f >> 6;
            int partGroup = f & 31;
            boolean circular = (f & 32) != 0;
            // A skipped shape does not use up a target slot.
            if (group >= 0 && partGroup != group) {
                continue;
            }
            Sprite sink = target[s];
            if (mirror != 0) {
                // With bit 4 set the box is transposed: its position comes from the crossed mirror
                // helpers, and width and height trade places.
                if ((mirror & 4) != 0) {
                    sink.x = getMirroredY(ox, oy, ow, oh, mirror);
                    sink.y = getMirroredX(ox, oy, ow, oh, mirror);
                    o = ow;
                    ow = oh;
                    oh = o;
                } else {
                    // Example: mirror 2 flips x across zero, so x 5 with width 10 becomes -15 and
                    // the box spans -15..-5.
                    sink.x = (mirror & 2) == 0 ? ox : -(ox + ow);
                    sink.y = (mirror & 1) == 0 ? oy : -(oy + oh);
                }
            } else {
                sink.x = ox;
                sink.y = oy;
            }
            sink.width = ow;
            sink.height = oh;
            sink.groupId = partGroup;
            // Type 4 marks circular shapes and type 3 all others.
            sink.type = circular ? 4 : 3;
            s++;
        }
        return s;
    }

    /**
     * Unions the bounds of every layer the item references, each placed at its packed offset and
     * moved by the mirror, and writes x, y, width and height into result. With no parts, width and
     * height are 0 while x and y stay at Integer.MAX_VALUE.
     */
    public void getItemBounds(int itemIndex, int mirror, int[] result) {
        int i1;
        int count = getPartCount(itemIndex), i0;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        for (i0 = 0, i1 = itemInfo[itemIndex] >>> 16; i0 < count; ++i0,i1++) {
            int p = itemParts[i1];
            int ox = p << 10 >> 22, oy = p << 20 >> 22;
            LayerView layer = getLayer(p >>> 22);
            int offX = layer.getX(mirror), offY = layer.getY(mirror);
            if (mirror != 0) {
                // Offsets are mirrored as points of zero size, while the layer's own mirrored
                // origin and size come from its LayerView.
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
            x1 = Math.max(x1, ox + layer.getWidth(mirror));
            y1 = Math.max(y1, oy + layer.getHeight(mirror));
        }
        result[0] = x0;
        result[1] = y0;
        result[2] = x0 == Integer.MAX_VALUE && x1 == Integer.MIN_VALUE ? 0 : x1 - x0;
        result[3] = y0 == Integer.MAX_VALUE && y1 == Integer.MIN_VALUE ? 0 : y1 - y0;
    }

    /**
     * Uses the same result layout as getItemBounds but is built from each part's SpriteFrame, so
     * setFrames must have been called first. Example: an origin plus offset of 3 with drawWidth 8
     * becomes -11 under a horizontal flip, covering -11..-3 instead of 3..11.
     */
    public void getLayerBounds(int layerIndex, int mirror, int[] result) {
        int info = layerInfo[layerIndex];
        int offStart = info >>> 16, offEnd = offStart + (info & 0xff);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE;
        while (offStart < offEnd) {
            int part = layerParts[offStart++];
            // A part's own flip bits are combined with the caller's, so a flipped part drawn
            // flipped ends up unflipped.
            int partMirror = part & 3 ^ mirror;
            SpriteFrame f = frames[part >>> 22];
            int ox = f.originX + (part << 10 >> 22);
            int oy = f.originY + (part << 20 >> 22);
            if ((partMirror & 2) != 0) {
                ox = -(ox + f.drawWidth);
            }
            if ((partMirror & 1) != 0) {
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

    public void paintLayer(javax.microedition.lcdui.Graphics g, int layerIndex, int x, int y, int mirror) {
        int info = layerInfo[layerIndex];
        int offStart = info >>> 16, offEnd = offStart + (info & 0xff);
        while (offStart < offEnd) {
            int part = layerParts[offStart++];
            int ox = part << 10 >> 22;
            int oy = part << 20 >> 22;
            SpriteFrame f = frames[part >>> 22];
            // The frame object is shared by every part that uses it, so its origin is shifted only
            // for this draw and restored right after.
            f.originX += ox;
            f.originY += oy;
            f.drawAt(g, x, y, (part & 3) ^ mirror);
            f.originX -= ox;
            f.originY -= oy;
        }
    }

    public void setFrames(SpriteFrame[] frames) {
        this.frames = frames;
    }

    /**
     * Views are built on first use and cached. The static scratchBounds is reused for each build.
     */
    public LayerView getLayer(int index) {
        if (layerViews == null) {
            layerViews = new LayerView[getLayerCount()];
        }
        LayerView view;
        view = layerViews[index];
        if (view == null) {
            // The bounds are measured with mirror 0.
            getLayerBounds(index, 0, scratchBounds);
            view = new LayerView(this, index, scratchBounds);
            layerViews[index] = view;
        }
        return view;
    }

    /**
     * Built like getLayer, from unmirrored item bounds. getItemBounds writes scratchBounds only
     * after its loop, so layer views created during that loop do not disturb the result.
     */
    LayerView getItemView(int index) {
        if (itemViews == null) {
            itemViews = new LayerView[getItemCount()];
        }
        LayerView view = itemViews[index];
        if (view == null) {
            getItemBounds(index, 0, scratchBounds);
            view = new LayerView(this, -index, scratchBounds);
            itemViews[index] = view;
        }
        return view;
    }

    /**
     * Shared by every library, and it holds only the most recent bounds.
     */
    private static int[] scratchBounds = new int[4];
}
