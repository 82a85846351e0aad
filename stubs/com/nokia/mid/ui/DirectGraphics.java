// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage and the two flip constants; Nokia's DirectGraphics also has the ROTATE_
 * constants and further methods such as drawPixels and fillTriangle.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * Draws img turned counter-clockwise by 0, 90, 180 or 270 degrees, then flipped by the
     * FLIP_ bits added to that angle.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
