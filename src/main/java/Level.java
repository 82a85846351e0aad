/*
 * Drives one stage of play by calling the player, the camera, the enemies, the pickups and the
 * shots in a fixed order each frame, then drawing them back to front with world coordinates. Shots
 * are int[12] arrays built by addShot and kept in two shared lists, one for the player's bullets
 * and one for enemy shots. reloadLevel rebuilds the map, the player spawn, the enemies and the
 * pickups from the LevelData tables at stageIndex. checkStageExit ends a stage by setting
 * MainCanvas.currentState to 11. Most fields are static, so the static key handlers and draw
 * helpers work through whichever Level was built last.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Runs one level: its enemies, pickups, shots and stage exits.
 */
public final class Level {
    /**
     * Shared map and camera; the constructor builds it as 128 by 128, and the static helpers below
     * read its camera position.
     */
    public static GameMap view;
    public static Player player;
    /**
     * Picks the rows of LevelData.objectPlacements and LevelData.enemyDefs, and the exit rule used
     * in checkStageExit.
     */
    public static byte stageIndex = 0;
    public EnemyAI[] sprites;
    public static Enemy[] pickups;
    public short[][] spriteData;
    public byte[][] pickupData;
    /**
     * Set once an enemy shot of type 1 or 2 touches the player; while it is true, moveShots stops
     * advancing type 1 enemy shots.
     */
    public boolean hitFlag = false;
    /**
     * The HUD shows the first glyph when this is 0 and the second for any other value.
     */
    public static int variant = 0;
    /**
     * Player bullets; enemyShots holds enemy shots. Both store int[12] entries in the layout that
     * addShot writes.
     */
    public static Vector bullets = new Vector(20);
    public static Vector enemyShots = new Vector(20);
    /**
     * The y position of the last pickup matched by hitPickup.
     */
    public short pickupY;

    public Level() {
        view = new GameMap(128, 128);
        player = new Player(this, 11);
    }

    /**
     * Key events go to the static player, so a Level must be constructed before any key arrives.
     */
    public static void keyReleased(int k) {
        player.onKeyReleased(k);
    }

    public static void keyPressed(int k) {
        player.onKeyPressed(k);
    }

    /**
     * The camera follows the player's new position before enemies think. Collisions and the exit
     * check see this frame's actors, but the shots are tested where the previous frame's moveShots
     * left them.
     */
    public final void update() {
        player.updateAction();
        view.updateCamera(player.posX, player.posY,
                      player.facingLeft);
        tickSprites();
        updatePickups();
        updateCollisions();
        checkStageExit();
        moveShots(bullets);
        moveShots(enemyShots);
    }

    /**
     * Stages 0, 1, 3 and 5 exit when the player reaches a map corner. For example, stage 0 exits
     * at posX 929 with posY 96. Stages 2, 4 and 6 wait for EnemyAI.levelCleared and reset it, so
     * the next stage does not exit at once. Any other stageIndex never exits.
     */
    private static void checkStageExit()
    {
        switch (stageIndex)
        {
        case 0:
            if (player.posX > 928 && player.posY <= 96)
            {
                player.state = 0;
                MainCanvas.currentState = 11;
            }
            break;

        case 1:
            if (player.posX > 928 && player.posY >= 256)
            {
                player.state = 0;
                MainCanvas.currentState = 11;
            }
            break;

        case 2:
            if(EnemyAI.levelCleared)
            {
                player.state = 0;
                MainCanvas.currentState = 11;
                EnemyAI.levelCleared = false;
            }
            
            break;

        case 3:
            if (player.posX <= 32 && player.posY <= 96)
            {
                player.state = 0;
                MainCanvas.currentState = 11;
            }
            break;
        case 4:
            if(EnemyAI.levelCleared)
            {
                player.state = 0;
                MainCanvas.currentState = 11;
                EnemyAI.levelCleared = false;
            }
            
            break;
        case 5:
            {
                if (player.posX <= 32 && player.posY <= 64)
                {
                    player.state = 0;
                    MainCanvas.currentState = 11;
                }
            }
            break;
        case 6:
            if(EnemyAI.levelCleared)
            {
                player.state = 0;
                MainCanvas.currentState = 11;
                EnemyAI.levelCleared = false;
            }
            break;

        default:
            break;
        }
    }
    
    public final void render(Graphics g) {
        g.translate(-view.cameraX, -view.cameraY); /* Will translate Graphics coordinate, only affect after this statement */
        // Draw order sets the layering: the map, then pickups, shots and enemies, with the player
        // on top.
        view.render(g);
        drawPickups();
        drawShots();
        drawSprites();
        player.draw();
    }
    
    /**
     * Both loops count down, so removeElementAt(j) does not skip the next bullet. The break at the
     * end means each enemy takes at most one bullet per frame. Bullets outside the 128-pixel
     * camera square are ignored.
     */
    private void collideSpritesWithBullets()
    {
        for (int i = sprites.length - 1; i >= 0;
                i--)
        {
            if (sprites[i].state == 16)
            {
                continue;
            }
            for (int j = bullets.size() - 1; j >= 0;
                    j--)
            {
                int[] t;
                if (((t = (int[]) bullets.elementAt(j))[0]
                        < view.cameraX)
                        || (t[0]
                            > view.cameraX + 128)
                        || (t[1]
                            < view.cameraY)
                        || (t[1]
                            > view.cameraY + 128)
                        || !SpriteManager.overlaps(sprites[i].posX,
                                sprites[i].posY - sprites[i].height / 2,
                                sprites[i].width,
                                sprites[i].height,
                                t[0],
                                t[1],
                                t[6],
                                t[7]))
                {
                    continue;
                }
                if(sprites[i].state == 16)
                {
                    continue;
                }
                switch (t[9])
                {
                case 0:
                    // Subtypes 8, 9 and 13 take half damage from type 0 bullets: 10 instead of 20.
                    if ((sprites[i].subtype == 8)
                            || (sprites[i].subtype
                                == 9)
                            || (sprites[i].subtype
                                == 13))
                    {
                        sprites[i].energy -=
                            10;
                    }
                    else
                    {
                        sprites[i].energy -= 20;
                    }

                    sprites[i].state = 8;
                    // The bullet is spent only within 10 pixels of the enemy's centre. For an
                    // enemy at posX 100 with width 20, the centre is 110: a bullet at x 105 is
                    // removed (5 < 10), and one at x 95 stays (15).
                    if ((Math.abs(t[0]
                                  - sprites[i].posX
                                  - sprites[i].width / 2) < 10))
                    {
                        bullets.removeElementAt(j);
                    }
                    break;

                case 1:
                    sprites[i].energy -= 5;
                    sprites[i].state = 8;
                    if ((Math.abs(t[0]
                                  - sprites[i].posX
                                  - sprites[i].width / 2) < 10))
                    {
                        bullets.removeElementAt(j);
                    }

                    break;
                }

                // Bullet types other than 0 and 1 leave energy unchanged but still set state 8, or
                // 15 if energy is already 0 or less.
                if (sprites[i].energy <= 0)
                {
                    sprites[i].state = 15;
                }
                else
                {
                    sprites[i].state = 8;
                }
                break;
            }
        }
    }

    /**
     * Counts down so that removing an enemy shot keeps the remaining indices valid. Only shots
     * inside the camera square that overlap the player's box are handled.
     */
    private void collidePlayerWithShots()
    {
        for (int i = enemyShots.size() - 1; i >= 0; i--)
        {
            int[] t;
            if (((t = (int[]) enemyShots.elementAt(i))[0] >= view.cameraX)
                    && (t[0] <= view.cameraX + 128)
                    && (t[1] >= view.cameraY)
                    && (t[1] <= view.cameraY + 128)
                    && (SpriteManager.overlaps(player.posX, player.posY, player.width, player.height, t[0], t[1], t[6], t[7])))
            {
                if(player.state == 16)
                {
                    continue;
                }
                if ((t[9] == 1)
                        || (t[9] == 2))
                {
                    hitFlag = true;
                }

                // In states 12, 13 and 14 the player takes no damage and no shot is removed.
                if ((player.state != 12)
                        && (player.state != 13)
                        && (player.state != 14))
                {
                    // Types 1 and 2 are lasting shots: they are never removed here and do not hurt
                    // while the player is already in state 8.
                    if ((t[9] == 1)
                            || (t[9] == 2))
                    {
                        if (player.state == 8)
                        {
                            continue;
                        }
                        else
                        {
                            if (player.energy > 0)
                            {
                                // lasting shots only hurt every few frames
                                if (MainCanvas.frameCount > 6)
                                {
                                    // Resetting frameCount to 0 means the next 2-point hit needs
                                    // frameCount to pass 6 again.
                                    player.energy -= 2;
                                    player.setState(8, 8);
                                    MainCanvas.frameCount = 0;
                                }
                            }
                            else
                            {
                                player.state = 15;
                            }

                            continue;
                        }
                    }
                    else if (player.energy > 0)
                    {
                        // Other shot types cost 2 energy and are removed on contact.
                        player.energy -= 2;

                        if (player.state != 8)
                        {
                            player.setState(8, 8);
                        }

                        enemyShots.removeElementAt(i);

                        continue;
                    }
                    else
                    {
                        // When energy is already 0 or less, the player goes to state 15 and the
                        // shot stays in the list.
                        player.state = 15;
                    }
                }
            }
        }
    }
    
    private void updateCollisions()
    {
        // When a stage has no enemies, this early return also skips the enemy-shot and bullet
        // checks.
        if (sprites == null)
        {
            return;
        }
        // Shot collisions run once a frame, after every enemy's contact check.
        for (int i = 0; i < sprites.length;
                i++)
        {
            // Contact damage between the player and each enemy is handed to Player.resolveAttack.
            player.resolveAttack(player,
                    sprites[i]);
        }
        collidePlayerWithShots();
        collideSpritesWithBullets();
    }

    private void tickSprites()
    {
        if (sprites != null)
        {
            for (int i = 0; i < sprites.length;
                    i++)
            {
                sprites[i].think();
            }
        }
    }

    /**
     * Uses the same window as updatePickups: 64 pixels beyond the view on each side and 32 above
     * and below. A pickup far off screen is neither updated nor drawn.
     */
    private static void drawPickups()
    {
        if (pickups != null)
        {
            for (int i = 0; i < pickups.length;
                    i++)
            {
                if ((pickups[i].x > view.cameraX
                        - 64) && (pickups[i].x
                        < view.cameraX + view.viewWidth
                        + 64) && (pickups[i].y
                        < view.cameraY + view.viewHeight
                        + 32) && (pickups[i].y
                        > view.cameraY - 32))
                {                    
                    pickups[i].draw();
                }
            }
        }
    }

    private void drawSprites() {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                // Stage 5 draws enemies from one view width left of the camera to two view widths
                // right of it. For example, with cameraX 200 and viewWidth 128, that is x between
                // 72 and 456.
                if (stageIndex == 5) {
                    if ((sprites[i].posX > view.cameraX - view.viewWidth) &&
                        (sprites[i].posX < view.cameraX + view.viewWidth * 2) &&
                        (sprites[i].posY < view.cameraY + view.viewHeight + 32) &&
                        (sprites[i].posY > view.cameraY - 32)) {
                        sprites[i].draw();
                    }
                } else if (sprites[i].posX > view.cameraX &&
                    (sprites[i].posX < view.cameraX + view.viewWidth + 32) &&
                    (sprites[i].posY > view.cameraY) &&
                    (sprites[i].posY < view.cameraY + view.viewHeight + 32)) {
                    sprites[i].draw();
                }
            }
        }
    }

    private static void updatePickups()
    {
        if (pickups != null)
        {
            for (int i = 0; i < pickups.length;
                    i++)
            {
                if ((pickups[i].x > view.cameraX
                        - 64)
                        && (pickups[i].x
                            < view.cameraX
                            + view.viewWidth
                            + 64)
                        && (pickups[i].y
                            < view.cameraY
                            + view.viewHeight
                            + 32)
                        && (pickups[i].y
                            > view.cameraY
                            - 32))
                {
                    pickups[i].update();
                }
            }
        }
    }

    /**
     * Counts down so that removing an off-screen shot is safe. The same method serves both lists,
     * and the equals test tells which one it was given.
     */
    private void moveShots(Vector ss) {
        int i = ss.size() - 1;
        while (i >= 0) {
            int[] t;
            t = (int[]) ss.elementAt(i);
            if (ss.equals(bullets)) {
                if ((t[9] == 0) ||
                    (t[9] == 1)) {
                    // Element 3 holds -1 or 1, so dx 3 on a left-facing shot moves it 3 pixels
                    // left each frame.
                    t[0] += t[4] * t[3];
                    t[1] += t[5];
                }
            } else {
                if (t[9] == 0) {
                    t[0] += t[4] * t[3];
                    t[1] += t[5];
                }
                // Type 2 enemy shots move only vertically.
                if (t[9] == 2) {
                    t[1] += t[5];
                } else if ((t[9] == 1) &&
                           (!hitFlag)) {
                    t[0] += t[4] * t[3];
                    t[1] += t[5];
                }
            }

            // Shots more than 10 pixels outside the 128-pixel camera square are dropped.
            if ((t[0] > view.cameraX + 128 + 10) ||
                (t[0] < view.cameraX - 10) ||
                (t[1] > view.cameraY + 128 + 10) ||
                (t[1] < view.cameraY - 10)) {
                ss.removeElementAt(i);
            }

            i--;
        }
    }

    private static void drawShots()
    {
        byte i = (byte) enemyShots.size();

        byte j = (byte) bullets.size();

        int[] t;
        i--;
        while (i >= 0)
        {
            // Only type 0 enemy shots are drawn, 10 pixels above their stored y.
            switch ((t = (int[]) enemyShots.elementAt(i))[9])
            {
            case 0:
                SpriteManager.drawComposite(t[2], t[8], t[0], t[1] - 10, (byte) 0, t[3] != 1, LevelData.drawLayers[4]);
                break;
            }

            i--;
        }

        j--;
        while (j >= 0)
        {
            switch ((t = (int[]) bullets.elementAt(j))[9])
            {
            case 0:
            case 1:
            case 2:
                // A direction other than 1 requests the mirrored image, so left-moving shots face
                // left.
                SpriteManager.drawComposite(t[2], t[8], t[0], t[1], (byte) 0, t[3] != 1, LevelData.drawLayers[4]);
                break;
            }
            j--;
        }
    }

    /**
     * Adds a shot as an int[12]: x, y, frame, direction (-1 or 1), dx, dy,
     * hit width, hit height, sprite id, shot type, delay, extra.
     */
    public static void addShot(int x, int y, int frame, boolean leftFlip, int dx, int dy, int hw, int hh, int spriteId, int shotType, int shotDelay, int extra, Vector target)
    {
        // leftFlip is stored as the -1 or 1 factor that moveShots multiplies dx by. The caller
        // picks the list, either bullets or enemyShots.
        int[] shotAttrs = new int[12];
        shotAttrs[0] = x;
        shotAttrs[1] = y;
        shotAttrs[2] = frame;
        shotAttrs[3] = leftFlip ? -1 : 1;
        shotAttrs[4] = dx;
        shotAttrs[5] = dy;
        shotAttrs[6] = hw;
        shotAttrs[7] = hh;
        shotAttrs[8] = spriteId;
        shotAttrs[9] = shotType;
        shotAttrs[10] = shotDelay;
        shotAttrs[11] = extra;
        target.addElement(shotAttrs);
    }


    public final boolean hitPickup(int x, int y, int w, int h)
    {
        if (pickups != null)
        {
            for (int i = 0; i < pickups.length;
                    i++)
            {
                // Only type 3 pickups not in mode 2 count. The first one that overlaps returns
                // true and stores its y in pickupY.
                if ((pickups[i].type == 3)
                        && (pickups[i].mode
                            != 2)
                        && SpriteManager.overlaps(x, y, w, h, pickups[i].x, pickups[i].y, pickups[i].hitW,
                            pickups[i].hitH))
                {
                    pickupY = pickups[i].y;

                    return true;
                }
            }
        }

        // Also returned when the stage has no pickups.
        return false;
    }


    public static void drawHud(Graphics g, int x, int y)
    {
        g.setClip(x, y, 128, 128);
        g.setColor(0);
        // Each bar outline is 45 pixels wide, and the fill is one pixel per unit of energy or
        // ammo. At 45 the fill meets the outline.
        g.drawRect(x, y + 10, 45, 4);
        g.setColor(16711680);
        g.fillRect(x, y + 11, player.energy,3);

        g.setColor(0);
        g.drawRect(x, y + 16, 45, 4);
        g.setColor(255);
        g.fillRect(x, y + 17, player.ammo ,3);

        g.setColor(16777215);

        g.drawRect(x + 48, y + 5, 20, 20);
        g.setColor(16711935);
        g.drawRect(x + 49, y + 6, 18, 18);

        g.setColor(16711680);

        g.drawString((variant == 0 ? "火" : /* 火Ｆｉｒｅ */
                          "冰"), /* 氷Ｉｃｅ */
                         x + 53, y + 10, 0);
        // The clip is reset to the full 128 by 128 screen so later drawing is not limited to the
        // HUD area.
        g.setClip(0, 0, 128, 128);
    }


    /**
     * The map is set before the player spawns, and enemies and pickups are rebuilt from the tables
     * for the same stageIndex.
     */
    public final void reloadLevel()
    {
        view.setLevel(stageIndex);
        player.spawn(stageIndex);
        loadSprites();
        loadPickups();
    }


    public final void clearEntities()
    {
        // Both shot lists are emptied and enemies are dropped, but pickups remain until
        // loadPickups replaces them.
        bullets.removeAllElements();
        enemyShots.removeAllElements();
        sprites = null;
    }


    private void loadSprites()
    {
        sprites = null;
        spriteData = null;

        spriteData = LevelData.objectPlacements[stageIndex];

        // A stage with no rows leaves sprites null, and tickSprites, drawSprites and updateCollisions
        // then skip it.
        if (spriteData != null)
        {
            sprites = new EnemyAI[spriteData.length];
            for (int i = 0; i < spriteData.length;
                    i++)
            {
                // Each placement row becomes one EnemyAI configured by init.
                sprites[i] = new EnemyAI();
                sprites[i].init(spriteData[i]);
            }
        }

        // The field holds the table only while the enemies are built.
        spriteData = null;
    }


    /**
     * Each LevelData.enemyDefs row becomes an Enemy pickup through applyData. A null table leaves
     * pickups null, which drawPickups, updatePickups and hitPickup check for.
     */
    private void loadPickups()
    {
        pickups = null;
        pickupData = null;

        pickupData = LevelData.enemyDefs[stageIndex];
        if (pickupData != null)
        {
            pickups = new Enemy[pickupData.length];

            for (int i = 0; i < pickupData.length;
                    i++)
            {
                pickups[i] = new Enemy();
                pickups[i].applyData(pickupData[i]);
            }
        }
        pickupData = null;
    }
}
