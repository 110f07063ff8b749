package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's extended graphics, which is served by no registry: only the
 * image drawing with a manipulation that the game calls.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
