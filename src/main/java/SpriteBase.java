import javax.microedition.lcdui.Graphics;

public abstract class SpriteBase {

    protected SpriteBase() {
    }

    public abstract int getX(int transform);

    public abstract int getY(int transform);

    public abstract int getWidth(int transform);

    public abstract int getHeight(int transform);

    /**
     * Returns how many sinks were filled with boxes of the given group; a negative group matches
     * every group. The base class fills none.
     */
    public int collectBounds(int transform, Sprite[] sinks, int group) {
        return 0;
    }

    public abstract void drawAt(Graphics g, int x, int y, int transform);

    public void paint(Graphics g) {
        drawAt(g, 0, 0, 0);
    }
}
