/*
 * Loads the packed sprite tables and frame images for a stage, and queues sprites into parallel
 * slot arrays for drawing. loadLevelData fills the LevelData tables, and loadFrames caches the
 * images a checkpoint lists, reading the image archive strictly in order. Each tick, callers such
 * as Enemy.draw go through drawComposite, which expands a layout into addSprite calls. addSprite
 * drops sprites outside the 128-pixel view at GameMap's camera and writes the rest at ringIndex.
 * drawSprite later renders a slot through drawSpriteFrame, which clips one cell out of a cached
 * image and applies any flip or rotation.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {
    // Root resource path prefixes for the logo and menu sprite sheets.
    public static final String[] imagePaths = new String[] { "/images/logo",
            "/images/menu" };

    // Currently loaded title sprites.
    public static Image[] images = new Image[imagePaths.length];

    // Ring-buffered draw list of up to 250 sprites. Each slot stores its
    // layer, screen position, size, hitbox dimensions, flip flags, and state.
    public static int ringIndex = 0;
    /**
     * Slot numbers in insertion order. Only the first 250 insertions are recorded, because
     * ringCount only grows in this class.
     */
    public static int[] ringHistory = new int[250];
    public static short ringCount = 0;

    /**
     * All per-slot arrays share the same slot number. drawComposite stores 0 for spriteW and
     * spriteH.
     */
    public static short[] spriteW = new short[250];
    public static short[] spriteH = new short[250];
    public static short[] hitW = new short[250];
    public static short[] hitH = new short[250];

    public static short[] spriteX = new short[250];
    public static short[] spriteY = new short[250];
    public static short[] spriteLayer = new short[250];
    public static short[] spriteId = new short[250];
    /**
     * Anchor flags given to addSprite. drawComposite always passes 20.
     */
    public static int[] spriteFlags = new int[250];
    /**
     * Flip flag, 1 when drawComposite draws mirrored. It is passed as the mirror argument of
     * drawSpriteFrame.
     */
    public static byte[] spriteKind = new byte[250];
    /**
     * drawSprite draws only state 0, and addSprite always stores 0.
     */
    public static byte[] spriteState = new byte[250];

    // Stage sprite preload tables and resident sprite cache.
    public static short[] preloadFrames = null;
    public static short[] drawFrames = null;
    /**
     * When false, loadFrames skips the preload list and reads only the checkpoint's draw list.
     */
    public static boolean preloadEnabled = true;
    /**
     * Image i spans fileOffsets[i] to fileOffsets[i + 1] in the archive, so there is one slot
     * fewer than there are offsets.
     */
    public static Image[] frameImages = new Image[LevelData.fileOffsets.length - 1];
    
    // Draws a string vertically, one character per 15-pixel row.
    // Digits receive an extra leading space.
    public static final void drawSpacedText(Graphics g, String text, int x, int y, int anchor, int color) {
        // Sets the small system font on every call, replacing whatever font the caller had set.
        g.setColor(color);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9')
                g.drawString(" " + text.charAt(i), x, y + i * 15, anchor);
            else
                g.drawString("" + text.charAt(i), x, y + i * 15, anchor);
        }
    }
    
    // Loads a PNG by numeric index from one of the title-sprite prefixes.
    public static final void loadImage(byte idx) {
        // Loads only into an empty slot. A failed load prints a message and leaves the slot null,
        // so a later call retries. idx must be 0 or 1; other values make the array access throw
        // before the try.
        if (images[idx] == null) {
            try {
                images[idx] = Image.createImage(imagePaths[idx] + ".png");
            } catch (Exception ex) {
                System.out.println("loadImage error ---" + idx);
            }
        }
    }
    
    // Releases a previously loaded title sprite so the GC can reclaim it.
    public static final void unloadImage(byte idx) {
        if (images[idx] != null) {
            images[idx] = null;
        }
    }
    
    // Adds a sprite to the ring buffer if it should be drawn as visible.
    public static void addSprite(int id, int x, int y, int frameWidth, int frameHeight, int hitBoxW, int hitBoxH, int flags, byte kind, int layer) {
        // Visibility uses the hitbox size and anchor flags, not frameWidth and frameHeight, and a
        // culled sprite takes no slot. After 250 stored sprites the ring wraps and overwrites slot
        // 0.
        if (isOnScreen(x, y, hitBoxW, hitBoxH, flags)) {
            spriteId[ringIndex] = (short)id;
            spriteX[ringIndex] = (short)x;
            spriteY[ringIndex] = (short)y;
            spriteW[ringIndex] = (short)frameWidth;
            spriteH[ringIndex] = (short)frameHeight;
            hitW[ringIndex] = (short)hitBoxW;
            hitH[ringIndex] = (short)hitBoxH;
            spriteFlags[ringIndex] = flags;
            spriteKind[ringIndex] = kind;
            spriteLayer[ringIndex] = (short)layer;
            spriteState[ringIndex] = 0;
            advanceRing();
        }
    }
    
    // Expands a composite frame into one or more sprite entries through the
    // level layout tables, placed 12 pixels below the given position.
    public static void drawComposite(int layoutSet, int layoutIndex, int x, int y, byte subIndex, boolean forward, int layer) {
        // Each layout row is a flat list of triples (sprite id, dx, dy). Example: {7, 4, -10, 9,
        // 0, 0} gives two parts: sprite 7 at (x + 4, y + 2) and sprite 9 at (x, y + 12).
        int parts = LevelData.layouts[layoutSet][layoutIndex][subIndex].length / 3;
        if (parts == 0)
            parts = 1;
        // Offset subtracted from x when the composite is drawn mirrored.
        int mirroredX = 0;
        for (int i = 0; i < parts; i++) {
            short drawX = 0;
            short drawY = 0;
            short hitWidth = 0;
            short hitHeight = 0;
            // A one-entry row is a single sprite id, drawn at the given position with zero offset
            // and a zero hitbox.
            if(LevelData.layouts[layoutSet][layoutIndex][subIndex].length == 1)
            {
                hitWidth = 0;
                hitHeight = 0;
                drawX = 0;
                drawY = 0;
            }
            else {
                hitWidth = LevelData.spriteInfo[LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3]][3];
                hitHeight = LevelData.spriteInfo[LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3]][4];

                // Transforms 1 and 3 turn the cell a quarter turn, so its drawn width is the
                // stored height. The mirrored offset uses whichever size is drawn as width.
                if(  LevelData.spriteInfo[LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3]].length == 6
                        && (LevelData.spriteInfo[LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3+0]][5] == 1
                        || LevelData.spriteInfo[LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3+0]][5] == 3))
                {
                    drawX = LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3 + 1];
                    mirroredX = drawX + hitHeight;
                }
                else
                {
                    drawX = LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3 + 1];
                    // Example: dx 4 and width 16 give mirroredX 20. The forward part spans x + 4
                    // to x + 20, and the mirrored part spans x - 20 to x - 4, reflected about x.
                    mirroredX = drawX + hitWidth;
                }
                drawY = LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3 + 2];
            }

            // Every part uses anchor 20, so isOnScreen culls it as a box from its top-left corner.
            // Kind 1 marks the mirrored draw.
            addSprite(LevelData.layouts[layoutSet][layoutIndex][subIndex][i * 3],
                    (forward) ? (x + drawX) : (x - mirroredX),
                    y + drawY + 12,
                    0,
                    0,
                    hitWidth,
                    hitHeight,
                    20,
                    (forward) ? ((byte)0) : ((byte)1),
                    layer);
            
        }
    }
    
    // Draws a single frame from the main frame-image cache, applying optional
    // flipping and rotation through DirectGraphics.
    private static void drawSpriteFrame(Graphics g, short frameIdx, short x, short y, byte mirror) {
        short mirrorAdj = 0;
        // spriteInfo row layout: [0] image index, [1] and [2] cell x and y inside the image, [3]
        // and [4] cell width and height, and an optional [5] transform code. Rows without [5] use
        // 0.
        if(LevelData.spriteInfo[frameIdx].length > 5)
            mirrorAdj = LevelData.spriteInfo[frameIdx][5];
        
        // Mirroring composes a horizontal flip with the stored code: 0 and 4 swap, 1 becomes 6, 2
        // becomes 5, 3 becomes 7, and 5 becomes 2.
        if (mirror == 1) {
            // Remap the transform when the flip flag is set.
            if (mirrorAdj == 0) {
                mirrorAdj = 4;
            } else if (mirrorAdj == 1) {
                mirrorAdj = 6;
            } else if (mirrorAdj == 2) {
                mirrorAdj = 5;
            } else if (mirrorAdj == 3) {
                mirrorAdj = 7;
            } else if (mirrorAdj == 4) {
                mirrorAdj = 0;
            } else if (mirrorAdj == 5) {
                mirrorAdj = 2;
            }
        }
        
        // Image and anchor data for the requested frame.
        Image frameImage = frameImages[LevelData.spriteInfo[frameIdx][0]];
        int frameWidth = frameImage.getWidth();
        int frameHeight = frameImage.getHeight();
        int xOffset = LevelData.spriteInfo[frameIdx][1];
        int yOffset = LevelData.spriteInfo[frameIdx][2];
        short clipWidth = LevelData.spriteInfo[frameIdx][3];
        short clipHeight = LevelData.spriteInfo[frameIdx][4];
        int drawRotation = 0;
        
        // Each transform recomputes where the cell lies in the transformed image. Example: code 4
        // (horizontal flip) on a 64-pixel-wide image with a cell at x 32 and width 16 gives
        // xOffset 64 - 32 - 16 = 16. Codes 1, 3, 6 and 7 also swap clip width and height.
        if (mirrorAdj != 0) {
            if (mirrorAdj == 1) {
                xOffset = LevelData.spriteInfo[frameIdx][2];
                yOffset = frameWidth - LevelData.spriteInfo[frameIdx][1] - LevelData.spriteInfo[frameIdx][3];
                clipWidth = LevelData.spriteInfo[frameIdx][4];
                clipHeight = LevelData.spriteInfo[frameIdx][3];
                drawRotation = 90;
            } else if (mirrorAdj == 2) {
                xOffset = frameWidth - LevelData.spriteInfo[frameIdx][1] - LevelData.spriteInfo[frameIdx][3];
                yOffset = frameHeight - LevelData.spriteInfo[frameIdx][2] - LevelData.spriteInfo[frameIdx][4];
                drawRotation = 180;
            } else if (mirrorAdj == 3) {
                xOffset = frameHeight - LevelData.spriteInfo[frameIdx][2] - LevelData.spriteInfo[frameIdx][4];
                yOffset = LevelData.spriteInfo[frameIdx][1];
                clipWidth = LevelData.spriteInfo[frameIdx][4];
                clipHeight = LevelData.spriteInfo[frameIdx][3];
                drawRotation = 270;
            } else if (mirrorAdj == 4) {
                xOffset = frameWidth - LevelData.spriteInfo[frameIdx][1] - LevelData.spriteInfo[frameIdx][3];
                drawRotation = DirectGraphics.FLIP_HORIZONTAL;
            } else if (mirrorAdj == 5) {
                yOffset = frameHeight - LevelData.spriteInfo[frameIdx][2] - LevelData.spriteInfo[frameIdx][4];
                drawRotation = DirectGraphics.FLIP_VERTICAL;
            } else if (mirrorAdj == 6) {
                xOffset = frameHeight - LevelData.spriteInfo[frameIdx][2] - LevelData.spriteInfo[frameIdx][4];
                yOffset = frameWidth - LevelData.spriteInfo[frameIdx][1] - LevelData.spriteInfo[frameIdx][3];
                clipWidth = LevelData.spriteInfo[frameIdx][4];
                clipHeight = LevelData.spriteInfo[frameIdx][3];
                // DirectGraphics takes one manipulation value that holds rotation degrees plus
                // flip bits, so the flip constant and the angle are added.
                drawRotation = DirectGraphics.FLIP_HORIZONTAL + 90;
            } else if (mirrorAdj == 7) {
                xOffset = LevelData.spriteInfo[frameIdx][2];
                yOffset = LevelData.spriteInfo[frameIdx][1];
                clipWidth = LevelData.spriteInfo[frameIdx][4];
                clipHeight = LevelData.spriteInfo[frameIdx][3];
                drawRotation = DirectGraphics.FLIP_HORIZONTAL + 270;
            }
        }
        
        // Drawing the whole image at (x - xOffset, y - yOffset) under a clip of the cell's size at
        // (x, y) shows only that cell. Example: a 16x16 cell at (32, 16) draws the image at (x -
        // 32, y - 16).
        g.setClip(x, y, clipWidth, clipHeight);
        if (drawRotation == 0) {
            g.drawImage(frameImages[LevelData.spriteInfo[frameIdx][0]], x - xOffset, y - yOffset, 0);
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(frameImages[LevelData.spriteInfo[frameIdx][0]], x - xOffset, y - yOffset, 0, drawRotation);
        }
        // Restores the 128x128 clip at the camera. Sprite positions are in the same coordinates as
        // GameMap.cameraX and cameraY, as isOnScreen also assumes.
        g.setClip(GameMap.cameraX, GameMap.cameraY, 128, 128);
    }
    
    // Returns whether a sprite should be submitted based on its bounds
    // relative to the camera and its anchor flags.
    private static boolean isOnScreen(int x, int y, int w, int h, int mask) {
        // Masks are Graphics anchor combinations: 20 is TOP|LEFT, 3 is HCENTER|VCENTER and 36 is
        // BOTTOM|LEFT. Any other mask counts as off screen.
        switch (mask) {
            case 20:
                // Top-left box test against the 128x128 view. Example: cameraX 100, x 90 and w 16
                // give x - cameraX = -10, which is above -16, so 6 pixels still show.
                if (x - GameMap.cameraX > 0 - w && x - GameMap.cameraX < 128 && y - GameMap.cameraY > 0 - h && y - GameMap.cameraY < 128) {
                    return true;
                }
                break;
            case 3:
                 if (Level.stageIndex == 9) {                    
                    // Centered test using half sizes. Stage 9 widens the view to 256 pixels on
                    // both axes.
                    if (x + (w >> 1) +1 > GameMap.cameraX && x - (w >> 1) < 256 + GameMap.cameraX && y + (h >> 1) + 1 > GameMap.cameraY && y - (h >> 1) < 256 + GameMap.cameraY) {
                        return true;
                    }
                 }
                 else
                 {
                    if (x + (w >> 1) +1 > GameMap.cameraX && x - (w >> 1) < 128 + GameMap.cameraX && y + (h >> 1) + 1 > GameMap.cameraY && y - (h >> 1) < 128 + GameMap.cameraY) {
                        return true;
                    }
                 }
                break;
            case 36:
                // With a bottom anchor, y is the bottom edge, so the box spans y - h to y.
                if (x - GameMap.cameraX > 0 - w && x - GameMap.cameraX < 128 && y - GameMap.cameraY > 0 && y - GameMap.cameraY < 128 + h) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
    
    // Center-based AABB overlap test.
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // x is taken as the horizontal center and y as the bottom edge, and subtracting half the
        // height moves y to the center. Example: (50, 100) at 20x20 and (60, 95) at 10x10 both
        // center at y 90; |dx| 10 ≤ 15 and |dy| 0 ≤ 15, so they overlap.
        y1 -= h1 / 2;
        y2 -= h2 / 2;
        if (Math.abs(x1 - x2) <= (w1 + w2) / 2 && Math.abs(y1 - y2) <= (h1 + h2) / 2) {
            return true;
        }
        return false;
    }

    // Center-based overlap test with each half-size rounded down separately.
    public static boolean overlapsBox(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        y1 -= h1 / 2;
        y2 -= h2 / 2;
        // Rounding each half down can report less overlap than overlaps. Two 5-wide boxes overlap
        // within 2 + 2 = 4 pixels here, but within 10 / 2 = 5 there.
        if (x1 <= x2 + w2 / 2 + w1 / 2 && x2 <= x1 + w2 / 2 + w1 / 2 && y1 <= y2 + h2 / 2 + h1 / 2 && y2 <= y1 + h2 / 2 + h1 / 2) {
            return true;
        }
        return false;
    }
    
    // Draws plain text in the given color.
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    // Draws a one-pixel outlined text effect in the four cardinal directions.
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        // The outline passes are drawn first, so the main color lands on top.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(outline);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    
    // Advances and wraps the ring-buffer insertion pointer.
    private static void advanceRing() {
        // ringIndex wraps from 249 to 0, so the 251st sprite added overwrites slot 0.
        if (ringCount < 250) {
            ringHistory[ringCount++] = ringIndex;
        }
        ringIndex++;
        if (ringIndex == 250) {
            ringIndex = 0;
        }
    }
    
    // Draws a ring-buffer entry according to its current state.
    public static final void drawSprite(Graphics g, int ringEntry) {
        // Only the id, position and flip flag are used here. Size, hitbox and layer are not read.
        switch (spriteState[ringEntry]) {
            case 0:
                drawSpriteFrame(g, spriteId[ringEntry], spriteX[ringEntry], spriteY[ringEntry], spriteKind[ringEntry]);
                break;
            default:
                return;
        }
    }
    
    public static boolean isBitSet(short flags, byte bit) {
        // The shift keeps the sign bit, so bit 15 tests correctly too. Example: flags 4 (binary
        // 100) with bit 2 gives true.
        if ((flags >> bit & 1) == 1) {
            return true;
        }
        return false;
    }
    
    public static short[] getFrame(int group, int frame, int animId) {
        int i, groupRec;
        short[] result = null;
        // An animId past the row falls back to entry 0. The entry picked is a record number into
        // the 4-short records of frameBoxes. Example: row {0, 2} with animId 1 gives record 2 at
        // offset 8, and record 0 is used if 8 is past the row's end.
        if (animId >= LevelData.tileAnimations[group][frame].length) {
            animId = 0;
        }
        i = LevelData.tileAnimations[group][frame][animId];
        groupRec = i * 4;
        if (groupRec >= LevelData.frameBoxes[group][frame].length) {
            i = 0;
            groupRec = i * 4;
        }
        // A new array is built on each call. result[4] is the right edge, offX plus width.
        result = new short[5];
        result[0] = LevelData.frameBoxes[group][frame][groupRec];
        result[1] = LevelData.frameBoxes[group][frame][groupRec +1];
        result[2] = LevelData.frameBoxes[group][frame][groupRec +2];
        result[3] = LevelData.frameBoxes[group][frame][groupRec +3];
        result[4] = (short)(result[0] + result[2]);

        return result;
    }
    
    // Loads the sprite frame, animation, collision-box and composite layout
    // tables from the packed level data resource.
    public static void loadLevelData(String path) {
        DataInputStream dataStream = null;
        try {
            // The four tables must be read in the file's order. An IOException keeps the tables
            // read before it and leaves the later ones unchanged.
            dataStream = new DataInputStream("".getClass().getResourceAsStream(path));
            LevelData.spriteInfo = readShort2D(dataStream);
            LevelData.animFrames = readShort3D(dataStream);
            LevelData.frameBoxes = readShort3D(dataStream);
            LevelData.layouts = readShort4D(dataStream);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                dataStream.close();
            }
            catch (Exception e) {}
        }
    }
    
    // Loads the per-checkpoint tile-spawn table from its resource file.
    public static void loadTileData(String path, byte index) {
        DataInputStream tileDataStream = null;
        long skip = 0L;
        
        // Example: index 2 starts reading levelOffsets[1] bytes into the file.
        if (index == 0) {
            skip = 0L;
        } else {
            // Skip to the requested checkpoint block before reading the spawn table.
            skip = LevelData.levelOffsets[index - 1];
        }
        
        try {
            tileDataStream = new DataInputStream("".getClass().getResourceAsStream(path));
            // Positions the stream at the start of the chosen checkpoint's spawn table, reading the
            // bytes before it, as skip may pass over fewer than asked.
            tileDataStream.readFully(new byte[(int)skip]);
            // spawnPoints is replaced only after the whole table is read.
            LevelData.spawnPoints = readShort2D(tileDataStream);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                tileDataStream.close();
            }
            catch (Exception e) {}
        }
    }
    
    private static short[][] readShort2D(DataInputStream s) throws IOException {
        // Layout: a short row count, then each row as a short length followed by its values. A
        // negative count throws. Example: the shorts 2, 1, 5, 0 give {{5}, {}}.
        short[][] aData = new short[s.readShort()][];
        for (int i = 0; i < aData.length; ++i) {
            aData[i] = new short[s.readShort()];
            for (int j = 0; j < aData[i].length; ++j) {
                aData[i][j] = s.readShort();
            }
        }
        return aData;
    }
    
    private static short[] readShortArray(DataInputStream dis) throws IOException {
        // One length-prefixed row, in the same format as the rows of readShort2D.
        short[] tiles = new short[dis.readShort()];
        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = dis.readShort();
        }
        return tiles;
    }
    
    private static short[][][] readShort3D(DataInputStream s) throws IOException {
        // Same format nested one level deeper: each count is followed by that many sub-arrays.
        short[][][] aData = new short[s.readShort()][][];
        for (int i = 0; i < aData.length; ++i) {
            aData[i] = new short[s.readShort()][];
            for (int j = 0; j < aData[i].length; ++j) {
                aData[i][j] = new short[s.readShort()];
                for (int k = 0; k < aData[i][j].length; ++k) {
                    aData[i][j][k] = s.readShort();
                }
            }
        }
        return aData;
    }
    
    private static short[][][][] readShort4D(DataInputStream s) throws IOException {
        // Four levels deep, matching layouts indexed by set, layout, sub-frame and then the triple
        // data.
        short[][][][] aData = new short[s.readShort()][][][];
        for (int i = 0; i < aData.length; ++i) {
            aData[i] = new short[s.readShort()][][];
            for (int j = 0; j < aData[i].length; ++j) {
                aData[i][j] = new short[s.readShort()][];
                for (int k = 0; k < aData[i][j].length; ++k) {
                    aData[i][j][k] = new short[s.readShort()];
                    for (int l = 0; l < aData[i][j][k].length; ++l) {
                        aData[i][j][k][l] = s.readShort();
                    }
                }
            }
        }
        return aData;
    }
    
    // Drops all resident frame images, running the GC after each one.
    public static void releaseImages() {
        // Only the references are cleared, so the images must be reloaded through loadFrames
        // before drawSpriteFrame uses those slots again.
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = null;
            System.gc();
        }
    }
    
    // Reads the frame lists for the checkpoint from picFile.bin, then loads the
    // listed images from mapedit.spg and skips the others.
    public static void loadFrames(byte checkpointId) {
        int spriteIndex;
        boolean matched;
        DataInputStream picDataStream = null;
        DataInputStream spgDataStream = null;
        
        try {
            picDataStream = new DataInputStream("".getClass().getResourceAsStream(
                    "/res/picFile.bin"));
            // For checkpoint 0, picFile.bin begins with the preload list and its table, then the
            // draw list and its table. The tables are read only to move past them.
            if (checkpointId == 0) {
                preloadFrames = readShortArray(picDataStream);
                readShort2D(picDataStream);
                drawFrames = readShortArray(picDataStream);
                readShort2D(picDataStream);
            } else {
                if (preloadEnabled) {
                    preloadFrames = readShortArray(picDataStream);
                    readShort2D(picDataStream);

                    // Subtracts dataOffsets[1] because the preload block has already been read.
                    // This treats dataOffsets[1] as that block's size. The bytes up to the draw list
                    // are read past, as skip may pass over fewer than asked.
                    picDataStream.readFully(new byte[(int)(LevelData.dataOffsets[checkpointId * 2 + 1] - LevelData.dataOffsets[1])]);
                } else {
                    // Without preloading, the read runs from the start of the file straight to the
                    // draw list.
                    picDataStream.readFully(new byte[(int)LevelData.dataOffsets[checkpointId * 2 + 1]]);
                }
                
                drawFrames = readShortArray(picDataStream);
                readShort2D(picDataStream);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                picDataStream.close();
            }
            catch (IOException ex) {}
        }
        
        matched = false;
        
        try {
            spgDataStream = new DataInputStream("".getClass().getResourceAsStream(
                    "/res/mapedit.spg"));
            spriteIndex = 0;
            // The archive is read in image order, so each pass must begin with the stream at image
            // spriteIndex. Each image is either read once or skipped.
            while (spriteIndex < frameImages.length) {
                int imageLength = (int)(LevelData.fileOffsets[spriteIndex +1] - LevelData.fileOffsets[spriteIndex]);
                
                if (preloadEnabled) {
                    for (int preloadIdx = 0; preloadIdx < preloadFrames.length; preloadIdx++) {
                        if (spriteIndex != preloadFrames[preloadIdx]) {
                            continue;
                        }
                        
                        // An image already cached, from an earlier checkpoint or an earlier list
                        // entry, is not read again and stays cached.
                        if (frameImages[spriteIndex] == null) {
                            byte[] imageData = new byte[imageLength];
                            
                            for (int j = 0; j < imageData.length; j++) {
                                imageData[j] = spgDataStream.readByte();
                            }
                            frameImages[spriteIndex] = Image.createImage(imageData, 0,
                                    imageData.length);
                            matched = true;
                        }
                    }
                }
                
                // A draw-list entry that the preload pass already loaded finds its slot filled and
                // reads nothing more.
                for (int drawIdx = 0; drawIdx < drawFrames.length; drawIdx++) {
                    if (spriteIndex != drawFrames[drawIdx]) {
                        continue;
                    }
                    
                    if (frameImages[spriteIndex] == null) {
                        byte[] imageData = new byte[imageLength];
                        
                        for (int j = 0; j < imageData.length; j++) {
                            imageData[j] = spgDataStream.readByte();
                        }
                        frameImages[spriteIndex] = Image.createImage(imageData, 0,
                                imageData.length);
                        matched = true;
                    }
                }
                // Images not read here, unlisted or already cached, are read past so the stream
                // reaches the next image's start.
                if (!matched) {
                    spgDataStream.readFully(new byte[imageLength]);
                }
                matched = false;
                System.gc();
                spriteIndex++;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                spgDataStream.close();
            }
            catch (IOException ex) {}
        }
    }
}
