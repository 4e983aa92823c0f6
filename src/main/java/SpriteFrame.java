/*
 * Holds one image frame cut from a shared atlas image, together with a collision box placed
 * relative to the frame's origin. load fills the fields from ten shorts, and assignAtlas gives
 * every frame of a set the same loaded image. Drawing and bounds both follow transform bits: bit 2
 * mirrors horizontally, bit 1 mirrors vertically and, in computeBounds, bit 4 swaps the axes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFrame extends SpriteBase {

    public short originX;
    public short originY;
    public short drawWidth;
    public short drawHeight;
    /**
     * Offset of the box from the origin. TextRenderer also reads cellX as a character code when it
     * searches for glyphs.
     */
    public short cellX;
    public short cellY;
    /**
     * Width and height of the box; both must be positive for the box to count.
     */
    public short advance;
    public short metric;
    public byte circularBox;
    short atlasX;
    short atlasY;
    Image atlas;

    static final short[] flipMasks = new short[]{0, (short) 16384, (short) 8192, (short) 24576};
    private static int signature = 55524;

    SpriteFrame() {
    }

    static void assignAtlas(SpriteFrame[] frames, int resId, byte[] palette, DataInputStream atlasStream) {
        Image img = ResourceLoader.loadImage(resId, palette);
        for (int i = 0; i < frames.length; i++) {
            frames[i].atlas = img;
        }
    }

    @Override
    public int getX(int transform) {
        // Mirroring reflects the whole region around the anchor: originX 3 and width 10 give -13.
        return (transform & 2) == 0 ? originX : -(originX + drawWidth);
    }

    @Override
    public int getY(int transform) {
        return (transform & 1) == 0 ? originY : -(originY + drawHeight);
    }

    @Override
    public int getWidth(int transform) {
        return drawWidth;
    }

    @Override
    public int getHeight(int transform) {
        return drawHeight;
    }

    @Override
    public int collectBounds(int transform, Sprite[] sinks, int group) {
        // Always writes into sinks[0], and counts 1 only when the box is not empty. The group is
        // not checked.
        boolean nonEmpty = advance > 0 && metric > 0;
        if (nonEmpty && sinks.length > 0) {
            computeBounds(sinks[0], 0, 0, transform);
        }
        return nonEmpty ? 1 : 0;
    }

    @Override
    public void drawAt(Graphics g, int x, int y, int transform) {
        int px = x + ((transform & 2) == 0 ? originX : -(originX + drawWidth));
        int py = y + ((transform & 1) == 0 ? originY : -(originY + drawHeight));
        if (drawWidth > 0 && drawHeight > 0) {
            // The transform is passed to drawRegion unchanged, and an empty region draws nothing.
            g.drawRegion(atlas, atlasX, atlasY, drawWidth, drawHeight, transform, px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    void load(short[] data) {
        originX = data[0];
        originY = data[1];
        atlasX = data[2];
        atlasY = data[3];
        drawWidth = data[4];
        drawHeight = data[5];
        cellX = data[6];
        cellY = data[7];
        // data[8] holds the advance in its low 15 bits and the circle flag in its top bit. The
        // short is sign-extended before the shift, so circularBox is -1 when that bit is set, not
        // 1. 0x8005 gives advance 5 and circularBox -1.
        advance = (short) (data[8] & 32767);
        metric = data[9];
        circularBox = (byte) (data[8] >>> 15);
    }

    public boolean computeBounds(Sprite sink, int dx, int dy, int transform) {
        if (transform == 0) {
            // With no transform, the box sits at the origin plus the cell offset and measures
            // advance by metric.
            sink.x = originX + cellX;
            sink.y = originY + cellY;
            sink.width = advance;
            sink.height = metric;
        } else if ((transform & 4) == 0) {
            // Mirroring uses the far edge: originX 2, cellX 1 and advance 6 with bit 2 set give x
            // = -9.
            sink.x = (transform & 2) == 0 ? originX + cellX : -(originX + cellX + advance);
            sink.y = (transform & 1) == 0 ? originY + cellY : -(originY + cellY + metric);
            sink.width = advance;
            sink.height = metric;
        } else {
            // Bit 4 swaps the axes: x comes from the vertical data, so width and height trade
            // places as well.
            sink.x = (transform & 1) == 0 ? originY + cellY : -(originY + cellY + metric);
            sink.y = (transform & 2) == 0 ? originX + cellX : -(originX + cellX + advance);
            sink.width = metric;
            sink.height = advance;
        }
        // The box gets no group, and type 3 when it is not circular or 4 when it is. The offsets
        // are added after the transform.
        sink.groupId = -1;
        sink.type = circularBox == 0 ? 3 : 4;
        sink.x += dx;
        sink.y += dy;
        return advance > 0 && metric > 0;
    }
}
