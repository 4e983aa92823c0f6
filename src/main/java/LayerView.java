/*
 * Presents one layer of a PartLibrary as a sprite. Its box is fixed when it is built, and the
 * transform bits only mirror where that box sits, never its size. Drawing and part collection are
 * passed to the library along with the stored layer index and the caller's transform.
 */
import javax.microedition.lcdui.Graphics;

public class LayerView extends SpriteBase {
    private final PartLibrary sheet;
    private final short layerIndex;
    public final short offsetX;
    public final short offsetY;
    public final short width;
    public final short height;

    /**
     * bounds is read as x, y, width and height. Each value is narrowed to short, so a value
     * outside the short range wraps.
     */
    LayerView(PartLibrary sheet, int layerIndex, int[] bounds) {
        this.sheet = sheet;
        this.layerIndex = (short)layerIndex;
        this.offsetX = (short)bounds[0];
        this.offsetY = (short)bounds[1];
        this.width = (short)bounds[2];
        this.height = (short)bounds[3];
    }

    @Override
    public int collectBounds(int transform, Sprite[] sinks, int group) {
        return this.sheet.fillParts(this.layerIndex, transform, sinks, group);
    }

    /**
     * With bit 2 set, the box mirrors about zero. For example, offset 3 and width 10 become -13,
     * so it still spans 10.
     */
    @Override
    public int getX(int transform) {
        return (transform & 2) == 0 ? this.offsetX : -(this.offsetX + this.width);
    }

    @Override
    public int getY(int transform) {
        // Bit 1 mirrors vertically, as bit 2 does horizontally. For example, offset 5 and height 8
        // become -13.
        return (transform & 1) == 0 ? this.offsetY : -(this.offsetY + this.height);
    }

    @Override
    public int getWidth(int transform) {
        return this.width;
    }

    @Override
    public int getHeight(int transform) {
        return this.height;
    }

    @Override
    public void drawAt(Graphics g, int dx, int dy, int transform) {
        this.sheet.paintLayer(g, this.layerIndex, dx, dy, transform);
    }
}
