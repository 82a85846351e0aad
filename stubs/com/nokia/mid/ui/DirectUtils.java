// Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Offers only getDirectGraphics; Nokia's DirectUtils also has createImage methods, which this
 * class lacks.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Each call wraps g in a new object that only forwards drawImage to g.drawRegion over the
     * whole image.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * Turns a manipulation (a counter-clockwise turn of 0, 90, 180 or 270, plus FLIP_HORIZONTAL
     * and FLIP_VERTICAL, which act after the turn) into MIDP's Sprite transform. A vertical flip
     * is a horizontal one after a further half turn.
     */
    static int transform(int manipulation) {
        boolean mirror = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        int turn = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        if ((manipulation & DirectGraphics.FLIP_VERTICAL) != 0) {
            mirror = !mirror;
            turn += 180;
        }
        int quarter = turn / 90 % 4;
        if (mirror) {
            // A turn then a mirror is the mirror then the same turn clockwise.
            return new int[] {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
                    Sprite.TRANS_MIRROR_ROT270}[quarter];
        }
        return new int[] {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90}[quarter];
    }
}
