import javax.microedition.lcdui.Graphics;

public class LayerView extends SpriteBase {
    private final PartLibrary sheet;
    private final short frameIndex;
    public final short offsetX;
    public final short offsetY;
    public final short width;
    public final short height;

    LayerView(PartLibrary sheet, int frameIndex, int[] bounds) {
        this.sheet = sheet;
        this.frameIndex = (short)frameIndex;
        this.offsetX = (short)bounds[0];
        this.offsetY = (short)bounds[1];
        this.width = (short)bounds[2];
        this.height = (short)bounds[3];
    }

    @Override
    public int collectBounds(int rotation, Sprite[] parts, int start) {
        return this.sheet.fillParts(this.frameIndex, rotation, parts, start);
    }

    /**
     * With bit 2 set, the box mirrors about zero. For example, offset 3 and width 10 become -13,
     * so it still spans 10.
     */
    @Override
    public int getX(int rot) {
        return (rot & 2) == 0 ? this.offsetX : -(this.offsetX + this.width);
    }

    @Override
    public int getY(int rot) {
        return (rot & 1) == 0 ? this.offsetY : -(this.offsetY + this.height);
    }

    @Override
    public int getWidth(int rot) {
        return this.width;
    }

    @Override
    public int getHeight(int rot) {
        return this.height;
    }

    @Override
    public void drawAt(Graphics g, int dx, int dy, int flipMask) {
        this.sheet.paintLayer(g, this.frameIndex, dx, dy, flipMask);
    }
}
