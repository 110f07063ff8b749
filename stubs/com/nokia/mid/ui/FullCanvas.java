package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which is served by no registry: a MIDP 2.0
 * Canvas with full-screen mode on.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands stay allowed here; Nokia's FullCanvas throws on addCommand.
        setFullScreenMode(true);
    }
}
