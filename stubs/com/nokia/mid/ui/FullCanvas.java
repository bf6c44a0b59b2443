package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: a canvas that covers the
 * whole screen. GameCanvas uses nothing else of it.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, addCommand here does not throw IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
