/*
 * Fills a rectangle in the context's current RGB colour at a caller-given alpha, shifted into the
 * top byte, through Nokia's DirectGraphics, then puts back the previous alpha.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class AlphaRectFiller implements Painter {

    @Override
    public void fill(Graphics g, int x, int y, int w, int h, int alpha) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int oldAlpha = dg.getAlphaComponent();
        int rgb = g.getColor() & 0x00FFFFFF;
        dg.setARGBColor((alpha << 24) | rgb);
        g.fillRect(x, y, w, h);
        dg.setARGBColor((oldAlpha << 24) | rgb);
    }
}
