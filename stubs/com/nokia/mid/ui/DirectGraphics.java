/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics of the Nokia UI API, a library that no package
 * registry serves. Written from its callers (AlphaRectFiller): the called members only.
 */
package com.nokia.mid.ui;

/**
 * Extra drawing state of a Graphics. Get one with DirectUtils.getDirectGraphics(Graphics).
 */
public interface DirectGraphics {

    /**
     * Alpha (0..255) of the current colour of the Graphics.
     */
    int getAlphaComponent();

    /**
     * Sets the colour of the Graphics with alpha in the top byte. The Graphics' own fill and draw
     * calls that follow (fillRect and the rest) blend with that alpha.
     */
    void setARGBColor(int argb);
}
