/*
 * A callback that fills the rectangle x, y, w, h on a Graphics using the given alpha.
 */
import javax.microedition.lcdui.Graphics;

public interface Painter {
    void fill(Graphics g, int x, int y, int w, int h, int alpha);
}
