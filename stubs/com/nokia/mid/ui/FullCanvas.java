// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen and so gets every key, the soft keys as -6 and -7.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Only turns on full-screen mode; Nokia's FullCanvas also defines the KEY_SOFTKEY constants
     * and throws on addCommand, which this class allows.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
