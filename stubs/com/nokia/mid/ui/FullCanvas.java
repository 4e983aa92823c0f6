/*
 * Stand-in for com.nokia.mid.ui.FullCanvas of the Nokia UI API, a library that no package
 * registry serves. Written from its callers (GameCanvasBase extends it): only what they need.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen, with no title or soft-key bar.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
