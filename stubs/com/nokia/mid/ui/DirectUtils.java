/*
 * Stand-in for com.nokia.mid.ui.DirectUtils of the Nokia UI API, a library that no package
 * registry serves. Written from its callers (AlphaRectFiller, GameCanvasBase): the called
 * members only.
 */
package com.nokia.mid.ui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new AlphaGraphics(g);
    }

    /**
     * An image of w x h pixels filled with argb. An opaque colour gives a mutable image (its
     * getGraphics() works); any other gives an immutable image that keeps the alpha, since the
     * host's mutable images have no alpha channel.
     */
    public static Image createImage(int w, int h, int argb) {
        if ((argb >>> 24) == 0xFF) {
            Image image = Image.createImage(w, h);
            Graphics g = image.getGraphics();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(0, 0, w, h);
            return image;
        }
        int[] pixels = new int[w * h];
        java.util.Arrays.fill(pixels, argb);
        return Image.createRGBImage(pixels, w, h, true);
    }

    /**
     * On MicroEmulator's Java SE device a Graphics draws through a java.awt.Graphics2D, which its
     * public getGraphics() returns: the alpha goes into that colour, so the Graphics' own fillRect
     * that follows blends. It is found by reflection, so it also works when the host loads the
     * program with a class loader of its own. On any other Graphics the colour stays opaque.
     */
    private static final class AlphaGraphics implements DirectGraphics {
        private final Graphics g;

        AlphaGraphics(Graphics g) {
            this.g = g;
        }

        private java.awt.Graphics2D awt() {
            try {
                Method m = g.getClass().getMethod("getGraphics");
                Object o = m.invoke(g);
                return o instanceof java.awt.Graphics2D ? (java.awt.Graphics2D) o : null;
            } catch (Exception e) {
                return null;
            }
        }

        public int getAlphaComponent() {
            java.awt.Graphics2D a = awt();
            return a != null ? a.getColor().getAlpha() : 255;
        }

        public void setARGBColor(int argb) {
            g.setColor(argb & 0xFFFFFF);
            java.awt.Graphics2D a = awt();
            if (a != null) {
                // The colour that setColor chose (after any display filter), with the alpha.
                java.awt.Color c = a.getColor();
                a.setColor(new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue(), (argb >>> 24) & 0xFF));
            }
        }
    }
}
