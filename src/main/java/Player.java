/*
 * Runs one player-controlled entity as a numbered state machine. The key handlers record held keys
 * in the shared static `keyState` array and change `state` through `setState`. `updateAction` runs
 * one tick: it picks the animation row, moves through `moveStep` and steps the frame, and the end
 * of a row can switch state. `moveStep` probes the map through `Level.view` and the shared
 * `stage`, snaps landings to 32-pixel rows and clamps x to a 128-pixel band starting at
 * `GameMap.cameraX`. `resolveAttack` tests one defender against the current attack state and
 * lowers its energy through `applyHit`, and `draw` renders at the position recorded during the
 * tick.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class Player extends Entity
{
    /**
     * Static, so every instance shares it, and constructing another Player replaces the level that
     * all of them use for `hitPickup` and `pickupY`.
     */
    public static Level stage;
    /**
     * Bottom edge of the map in pixels (map height in tiles times 32); reaching it in states 0 or
     * 6 sets `onGround` and `MainCanvas.currentState` 8.
     */
    public short     floorY;
    public short     prevX;
    public short     prevY;
    /**
     * Any nonzero value makes the next `advanceAnimation` call restart the row and take its state
     * switch at once; that call clears it.
     */
    public byte      pendingReset;
    /**
     * Horizontal step for states 4 to 6 when `holding` is false. Left or right sets it to -12 or
     * 12 while airborne, and releasing either key zeroes it, so an unsteered jump goes straight up
     * and down.
     */
    public byte      kickSpeed;
    /**
     * Step size for airborne states when `holding` is true, signed by `facingLeft` at each use.
     */
    public byte      dashSpeed;
    /**
     * Counts ticks spent in state 6, up to 5, so the fall step grows from 8 to at most 13 pixels
     * per tick.
     */
    public byte      fallTicks;
    /**
     * Counts ticks in attack states 9 to 11; when it passes 4 the state returns to 0.
     */
    private byte     actionTimer;
    /**
     * Set by keys 1 and 3, which start a jump that moves by `dashSpeed` in the facing direction
     * instead of by `kickSpeed`.
     */
    public boolean   holding;
    public boolean   attackHit;
    /**
     * Fourteen slots indexed 0 to 13, 1 while held. Several keys set two slots, and slot 7 is
     * shared by up/2 and key 3, so releasing either one clears it for both.
     */
    public static byte[] keyState = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set by `moveStep` when a fall step continues; the next `advanceFrame` call then holds
     * `frame` at its cap instead of incrementing it, and clears the flag.
     */
    public boolean   advanceHeld;

    /**
     * Resets the motion fields, stores `level` in the shared static `stage` and uses `playerIndex`
     * as `subtype`; position, energy and floor are set later by `spawn`.
     */
    public Player(Level level, int playerIndex)
    {
        this.kickSpeed = 0;
        this.dashSpeed = 10;
        this.fallTicks = 0;
        this.actionTimer = 0;
        this.holding = false;
        this.attackHit = false;
        this.advanceHeld = false;
        stage = level;
        super.subtype = (byte)playerIndex;
        // `spriteSet` 7 is the first index into `SpriteManager.getFrame` and
        // `LevelData.tileAnimations` for every sprite lookup this class makes.
        super.spriteSet = 7;
    }

    /**
     * Places the player at the stage start with 45 energy and 45 ammo, idle but not on ground. The
     * player faces left only on stage index 1. `floorY` comes from the map height: a map 12 tiles
     * high gives a floor of 384.
     */
    public final void spawn(int levelIndex)
    {
        super.energy = 45;
        super.ammo = 45;
        super.facingLeft = (Level.stageIndex == 1);
        super.onGround = false;
        super.state = 0;
        // Start positions are stored in 32-pixel tiles, x at `levelIndex * 2` and y at the next
        // slot. For example, tile (3, 5) gives pixel (96, 160).
        super.posX = (short)(LevelData.startPositions[levelIndex * 2] * 32);
        super.posY = (short)(LevelData.startPositions[levelIndex * 2 + 1] * 32);
        this.floorY = (short)(LevelData.mapSizes[levelIndex * 2 + 1] * 32);
    }

    private void recoverState()
    {
        // Only falling (6) and walking (1) return to idle here. Clearing `fallTicks` makes the
        // next fall start again at 8 pixels per tick.
        if(super.state == 6 || super.state == 1)
        {
            setState(0, 0);
            this.fallTicks = 0;
        }
    }

    /**
     * Applies one (dx, dy) step for the current state. It probes the map before it changes `posX`
     * or `posY`, and it may switch to state 0 or 6 or set `MainCanvas.currentState` to 8. Before
     * moving, it sets the shared `blockedLeft`/`blockedRight` flags from the player's vertical
     * band on stages 0, 1, 3 and 5, and clears both on every other stage.
     */
    private void moveStep(int dx, int dy)
    {
        // Per-stage view flags, chosen by the player's vertical band
        if(Level.stageIndex == 0)
        {
            if(super.posY >= 0 && super.posY <= 96)
            {
                Level.view.blockedLeft  = true;
                Level.view.blockedRight = false;
            } else
            if(super.posY > 96 && super.posY <= 224 && super.posX >= 160)
            {
                Level.view.blockedLeft  = false;
                Level.view.blockedRight = true;
            } else
            {
                // Below y 224 only left is blocked; in the middle band with x under 160 neither
                // flag is set.
                Level.view.blockedLeft  = (super.posY > 224);
                Level.view.blockedRight = false;
            }
        } else
        if(Level.stageIndex == 1)
        {
            // On stage 1 the middle band with x under 448 matches no branch, so the flags keep
            // whatever values they had before.
            if(super.posY >= 0 && super.posY <= 96)
            {
                Level.view.blockedLeft  = false;
                Level.view.blockedRight = true;
            } else
            if(super.posY > 96 && super.posY <= 224 && super.posX >= 448)
            {
                Level.view.blockedLeft  = true;
                Level.view.blockedRight = false;
            } else
            if(super.posY > 224)
            {
                Level.view.blockedLeft  = true;
                Level.view.blockedRight = false;
            }
        } else
        if(Level.stageIndex == 3)
        {
            if(super.posY > 288)
            {
                Level.view.blockedLeft  = true;
                Level.view.blockedRight = false;
            } else
            if(super.posY > 192 && super.posY <= 288)
            {
                Level.view.blockedLeft  = false;
                Level.view.blockedRight = true;
            } else
            if(super.posY > 96 && super.posY <= 192 && super.posX <= 800)
            {
                Level.view.blockedLeft  = true;
                Level.view.blockedRight = false;
            } else
            if(super.posY <= 96)
            {
                Level.view.blockedLeft  = false;
                Level.view.blockedRight = true;
            } else
            {
                Level.view.blockedLeft  = false;
                Level.view.blockedRight = false;
            }
        } else
        if(Level.stageIndex == 5)
        {
            if(super.posY <= 96)
            {
                Level.view.blockedLeft  = false;
                Level.view.blockedRight = true;
            } else
            {
                Level.view.blockedLeft  = true;
                Level.view.blockedRight = false;
            }
        } else
        {
            Level.view.blockedLeft  = false;
            Level.view.blockedRight = false;
        }

        // In `MainCanvas.currentState` 11, walking moves x only, with no map probe, no bounds
        // refresh and no camera clamp.
        if(MainCanvas.currentState == 11 && super.state == 1)
        {
            super.posX += dx;
            return;
        }

        // Refreshes `width`, `height` and the offsets from the current frame, because every probe
        // below uses them.
        updateBounds();
        refreshFrameData();

        switch(super.state)
        {
        case 0:
            // Idle with a pickup under the feet is left as is, since `recoverState` only changes
            // states 1 and 6. If the way 10 px ahead is open at the feet and at head height, the
            // player either falls where the ground is open or is snapped down to a 32-pixel row.
            if(stage.hitPickup(super.posX, super.posY + dy, super.width, super.height))
            {
                recoverState();
            } else
            if(Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - 5) &&
               Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - super.height))
            {
                if(Level.view.canFallThrough(super.posX, super.posY))
                {
                    setState(6, 6);
                } else
                {
                    // Integer division drops y to the top of its 32-pixel row: 70 becomes 64, and
                    // 64 stays 64.
                    super.posY = (short)(super.posY / 32 * 32);
                }
            } else
            {
                // A blocked way ahead returns before the floor test below, so this tick cannot set
                // `onGround`.
                setState(0, 0);
                return;
            }
            // The floor also counts as reached at 176 pixels below `GameMap.cameraY` (128 + 48),
            // whichever comes first.
            if(super.posY >= this.floorY || super.posY >= GameMap.cameraY + 128 + 48)
            {
                super.onGround = true;
                MainCanvas.currentState = 8;
            }
            break;

        case 1:
        case 3:
            // States 1 and 3: on pickup contact, y moves to `stage.pickupY`, and the x step is
            // taken only if all three probes 10 px ahead (feet, middle, head) are open; otherwise
            // the player goes idle.
            if(stage.hitPickup(super.posX + dx, super.posY + dy, super.width, super.height))
            {
                super.posY = stage.pickupY;
                if(Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - 5) &&
                   Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - super.height / 2) &&
                   Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - super.height))
                {
                    super.posX += dx;
                } else
                {
                    setState(0, 0);
                    return;
                }
                break;
            }
            // A drop ahead takes precedence over the wall test. The step is taken and the player
            // switches to falling state 6.
            if(Level.view.canFallThrough(super.posX + dx, super.posY + dy))
            {
                super.posX += dx;
                setState(6, 6);
                return;
            } else
            if(Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - 5) &&
               Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - super.height / 2) &&
               Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - super.height))
            {
                super.posX += dx;
            } else
            {
                setState(0, 0);
                return;
            }
            break;

        case 5:
            // Rising continues with both x and y steps while the head point after the step is
            // passable and the feet point 20 px ahead is open, or while the head point 20 px ahead
            // is open; otherwise the player turns to falling.
            if((Level.view.canJumpThrough(super.posX, super.posY + dy - super.height) &&
                Level.view.canWalkThrough(super.posX + (super.facingLeft ? -20 : 20), super.posY - 5)) ||
                Level.view.canWalkThrough(super.posX + (super.facingLeft ? -20 : 20), super.posY - super.height))
            {
                super.posX += dx;
                super.posY += dy;
            } else
            {
                setState(6, 6);
            }
            break;

        case 6:
            // Falling onto a pickup lands on `pickupY`, takes the x step and returns to idle.
            if(stage.hitPickup(super.posX + dx, super.posY + dy, super.width, super.height))
            {
                super.posY = stage.pickupY;
                super.posX += dx;
                recoverState();
            } else
            if((Level.view.canWalkThrough(super.posX + (super.facingLeft ? -20 : 20), super.posY - 5) &&
                Level.view.canWalkThrough(super.posX + (super.facingLeft ? -20 : 20), super.posY - super.height) &&
                Level.view.canWalkThrough(super.posX + (super.facingLeft ? -20 : 20), super.posY - super.height / 2)) ||
               !Level.view.canFallThrough(super.posX, super.posY + dy))
            {
                if(Level.view.canFallThrough(super.posX, super.posY + dy) &&
                   (Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - 5) ||
                    Level.view.canWalkThrough(super.posX + (super.facingLeft ? -10 : 10), super.posY - super.height)))
                {
                    super.posX += dx;
                    super.posY += dy;
                    this.advanceHeld = true;
                } else
                {
                    // Landing snaps the stepped y to its row: posY 60 with dy 10 gives 70, which
                    // becomes 64.
                    super.posY = (short)((super.posY + dy) / 32 * 32);
                    recoverState();
                }
            } else
            {
                // When the way ahead is blocked but the cell below is open, only y moves, so the
                // player slides down a wall.
                super.posY += dy;
            }
            if(super.posY >= this.floorY || super.posY >= GameMap.cameraY + 128 + 48)
            {
                super.onGround = true;
                MainCanvas.currentState = 8;
            }
            break;

        case 8:
            // State 8 keeps dropping while the cell below is open; when it is not, y is snapped to
            // a 32-pixel row. `recoverState` leaves state 8 unchanged.
            if(Level.view.canFallThrough(super.posX + dx, super.posY + dy))
            {
                super.posY += dy;
                this.advanceHeld = true;
            } else
            {
                super.posY = (short)((super.posY + dy) / 32 * 32);
                recoverState();
            }
            break;
        }

        // In `currentState` 6, x is kept at one third of the width or more: a width of 30 keeps
        // posX at 10 or more.
        if(MainCanvas.currentState == 6)
        {
            super.posX = (short)Math.max(super.width / 3, super.posX);
        }

        // Keeps the half-width inside the 128-pixel band from `cameraX`: with cameraX 0 and width
        // 20, posX stays between 10 and 118.
        if(super.posX >= GameMap.cameraX + 128 - super.width / 2)
        {
            super.posX = (short)(GameMap.cameraX + 128 - super.width / 2);
        }
        if(super.posX <= GameMap.cameraX + super.width / 2)
        {
            super.posX = (short)(GameMap.cameraX + super.width / 2);
        }
    }

    /**
     * Runs one tick of the current state. It sets `animRow` to the state number, makes that
     * state's move, records the draw position and steps the animation. The row's end can chain
     * states: 3 goes to 2, 4 to 5 and 5 to 6.
     */
    public final void updateAction()
    {
        updateBounds();
        // `prevX`/`prevY` are the draw position read by `draw`. States 0, 1 and 6
        // record it after moving and states 3, 4 and 5 record it before, so the drawn sprite can
        // trail the logical one by a tick.
        this.prevY = this.prevX = 0;

        switch(super.state)
        {
        case 0:
            super.animRow = 0;
            // Even idle pushes 10 px down, so that `moveStep` can find missing ground and start a
            // fall.
            moveStep(0, 10);
            this.prevX = super.posX;
            this.prevY = super.posY;
            this.holding = false;
            advanceAnimation(-1, 0);
            break;

        case 1:
            super.animRow = 1;
            moveStep(super.facingLeft ? -6 : 6, 0);
            this.prevX = super.posX;
            this.prevY = super.posY;
            advanceAnimation(-1, 1);
            break;

        case 2:
            // While `Enemy.paused`, state 2 drifts 2 px right per tick without `moveStep`, so no
            // map probe or camera clamp applies.
            if(Enemy.paused)
                super.posX += 2;
            super.animRow = 2;
            this.prevX = super.posX;
            this.prevY = super.posY;
            advanceAnimation(-1, 2);
            break;

        case 3:
            super.animRow = 3;
            this.prevX = super.posX;
            this.prevY = super.posY;
            moveStep(super.facingLeft ? -6 : 6, 0);
            advanceAnimation(2, 2);
            break;

        case 4:
            super.animRow = 4;
            this.prevX = super.posX;
            this.prevY = super.posY;
            // Up is negative y: the jump climbs 9 px per tick in state 4, then 12 px per tick in
            // state 5.
            if(this.holding)
                moveStep(super.facingLeft ? -this.dashSpeed : this.dashSpeed, -9);
            else
                moveStep(this.kickSpeed, -5);
            advanceAnimation(5, 5);
            break;

        case 5:
            super.animRow = 5;
            this.prevX = super.posX;
            this.prevY = super.posY;
            if(this.holding)
                moveStep(super.facingLeft ? -this.dashSpeed : this.dashSpeed, -12);
            else
                moveStep(this.kickSpeed, -12);
            advanceAnimation(6, 6);
            break;

        case 6:
            super.animRow = 6;
            // The fall step is 8 + `fallTicks`, so 8, 9, ... up to 13. `advanceFrame` is given cap
            // 0, which keeps the first frame while `advanceHeld` is set.
            if(this.holding)
                moveStep(super.facingLeft ? -this.dashSpeed : this.dashSpeed, 8 + this.fallTicks);
            else
                moveStep(this.kickSpeed, 8 + this.fallTicks);
            this.prevX = super.posX;
            this.prevY = super.posY;
            if(this.fallTicks < 5)
                this.fallTicks++;
            advanceFrame(-1, 6, (byte)0);
            break;

        case 7:
            super.animRow = 7;
            this.prevX = super.posX;
            this.prevY = super.posY;
            advanceAnimation(6, 6);
            break;

        case 8:
            super.animRow = 8;
            this.prevX = super.posX;
            this.prevY = super.posY;
            moveStep(0, 10);
            advanceAnimation(0, 0);
            break;

        case 9:
            super.animRow = 9;
            this.prevX = super.posX;
            this.prevY = super.posY;
            // Before stage 3, attack 9 returns to idle when its row ends; from stage 3 on it
            // chains into attack 10, and attack 10 chains into 11 only from stage 5.
            if(Level.stageIndex < 3)
            {
                advanceAnimation(0, 0);
            } else
            {
                advanceAnimation(10, 10);
            }
            // `setState` does not clear this counter, so the count carries over when 9 chains into
            // 10 or 11. Only the fire key resets it, so without a re-press the attack ends on the
            // fifth tick.
            this.actionTimer++;
            if(this.actionTimer > 4)
                setState(0, 0);
            break;

        case 10:
            super.animRow = 10;
            this.prevX = super.posX;
            this.prevY = super.posY;
            if(Level.stageIndex < 5)
            {
                advanceAnimation(0, 0);
            } else
            {
                advanceAnimation(11, 11);
            }
            this.actionTimer++;
            if(this.actionTimer > 4)
                setState(0, 0);
            break;

        case 11:
            super.animRow = 11;
            this.prevX = super.posX;
            this.prevY = super.posY;
            advanceAnimation(0, 0);
            this.actionTimer++;
            if(this.actionTimer > 4)
                setState(0, 0);
            break;

        case 12:
            super.animRow = 12;
            this.prevX = super.posX;
            this.prevY = super.posY;
            advanceAnimation(0, 0);
            break;

        case 13:
        {
            super.animRow = 13;
            this.prevX = super.posX;
            this.prevY = super.posY;
            advanceAnimation(0, 0);
            // From `animIndex` 3 on, each tick in state 13 adds one shot 20 px ahead at head
            // height and costs 5 ammo.
            if(super.animIndex >= 3)
            {
                int fbX = super.posX + (super.facingLeft ? -20 : 20);
                Level.addShot(fbX, super.posY - super.height, 17,
                              super.facingLeft, 10, 0, 12, 8,
                              0, 0, 0, 0, Level.bullets);
                super.ammo = (short)(super.ammo - 5);
            }
            break;
        }

        case 14:
        {
            super.animRow = 14;
            this.prevX = super.posX;
            this.prevY = super.posY;
            advanceAnimation(0, 0);
            // On indices 1 and 4 a burst of four shots falls from above: `abs(nextInt() % 100)` is
            // 0 to 99, so x spans posX-30 to posX+69 and y spans posY-159 to posY-100. Each burst
            // costs 1 ammo.
            if(super.animIndex == 1 || super.animIndex == 4)
            {
                int[][] scatter = new int[4][7];
                Random rng = new Random();
                for(int i = 0; i < scatter.length; i++)
                {
                    scatter[i][0] =  Math.abs(rng.nextInt() % 100);
                    scatter[i][1] = -Math.abs(rng.nextInt() % 60);
                    Level.addShot(super.posX - 30 + scatter[i][0],
                                  super.posY - 100 + scatter[i][1],
                                  18, true, -4, 12, 8, 16, 0, 1, 0, 0,
                                  Level.bullets);
                }
                super.ammo = (short)(super.ammo - 1);
            }
            break;
        }

        case 15:
            super.animRow = 15;
            this.prevX = super.posX;
            this.prevY = super.posY;
            // Plays row 15 up to index 5, then stays at index 5 and sets `onGround` and
            // `MainCanvas.currentState` 8.
            if(super.animIndex < 5)
            {
                advanceAnimation(-1, 15);
            } else
            {
                super.animIndex = 5;
                super.onGround = true;
                MainCanvas.currentState = 8;
            }
            break;
        }
    }

    /**
     * Each negative code shares its case with a number key, so both trigger the same action. Most
     * actions start only from idle (state 0); state 2 and the attack and air states are the other
     * entry points.
     */
    public final void onKeyPressed(int keyCode)
    {
        switch(keyCode)
        {
        case -1:
        case Canvas.KEY_NUM2:
            setKeyDown(0);  setKeyDown(7);
            // From idle this starts an unsteered jump (`holding` false, steps by `kickSpeed`);
            // from state 2 it returns to idle instead.
            if(!Enemy.paused && super.state == 0)
            {
                this.holding = false;
                setState(4, 4);
            }
            if(super.state == 2) setState(0, 0);
            break;

        case -2:
        case Canvas.KEY_NUM8:
            setKeyDown(1);  setKeyDown(12);
            // Down/8 from idle enters state 2, and left or right from state 2 then moves into
            // state 3.
            if(super.state == 0) setState(2, 2);
            break;

        case -3:
        case Canvas.KEY_NUM4:
            setKeyDown(2);  setKeyDown(8);
            this.holding = false;
            // Facing is left unchanged during attacks 9 to 11.
            if(super.state != 9 && super.state != 10 && super.state != 11)
                super.facingLeft = true;
            if(super.state == 0)                            setState(1, 1);
            if(super.state == 2)                            setState(3, 3);
            // `kickSpeed` is set only while airborne (states 4 to 6) and only when the way 40 pixels
            // ahead is open, at mid height or at the feet.
            if((super.state == 4 || super.state == 5 ||
                super.state == 6) &&
               (Level.view.canWalkThrough(super.posX + (super.facingLeft ? -40 : 40),
                                   super.posY - super.height / 2) ||
                Level.view.canWalkThrough(super.posX + (super.facingLeft ? -40 : 40),
                                   super.posY - 5)))
            {
                this.kickSpeed = -12;
            }
            break;

        case -4:
        case Canvas.KEY_NUM6:
            setKeyDown(3);  setKeyDown(10);
            this.holding = false;
            if(super.state != 9 && super.state != 10 && super.state != 11)
                super.facingLeft = false;
            if(super.state == 0)                            setState(1, 1);
            if(super.state == 2)                            setState(3, 3);
            if((super.state == 4 || super.state == 5 ||
                super.state == 6) &&
               (Level.view.canWalkThrough(super.posX + (super.facingLeft ? -40 : 40),
                                   super.posY - super.height / 2) ||
                Level.view.canWalkThrough(super.posX + (super.facingLeft ? -40 : 40),
                                   super.posY - 5)))
            {
                this.kickSpeed = 12;
            }
            break;

        case -5:
        case Canvas.KEY_NUM5:
        {
            setKeyDown(4);  setKeyDown(9);
            // Restarts the attack timer only after `flagAttack` has found a target in range during
            // this attack.
            if((super.state == 9 || super.state == 10 || super.state == 11) &&
               this.attackHit)
                this.actionTimer = 0;
            // Fire from idle starts attack 9 with a fresh timer and hit flag; fire while rising
            // (state 5) switches to state 7, which `resolveAttack` tests on every tick.
            if(super.state == 0)
            {
                setState(9, 9);
                this.actionTimer = 0;
                this.attackHit = false;
            }
            if(super.state == 5)
                setState(7, 7);
            break;
        }

        case Canvas.KEY_NUM3:
            setKeyDown(7);
            // Facing changes even when the state is not idle; only from idle does the key start a
            // `holding` jump.
            super.facingLeft = false;
            if(super.state == 0)
            {
                this.holding = true;
                setState(4, 4);
            }
            break;

        case Canvas.KEY_NUM1:
            setKeyDown(5);
            super.facingLeft = true;
            if(super.state == 0)
            {
                this.holding = true;
                setState(4, 4);
            }
            break;

        case Canvas.KEY_NUM7:
            setKeyDown(11);
            if(super.state == 0)
            {
                // Key 7 from idle fires: variant 0 enters state 13 and needs 5 ammo, and any other
                // variant enters state 14 and needs 4.
                if(Level.variant == 0)
                {
                    if(super.ammo >= 5) setState(13, 13);
                } else
                {
                    if(super.ammo >= 4) setState(14, 14);
                }
            }
            break;

        case Canvas.KEY_NUM9:
            // Before stage 3 the variant is forced to 0; from stage 3 on, each press toggles it
            // between 0 and 1.
            if(Level.stageIndex < 3)
            {
                Level.variant = 0;
            } else
            {
                if(Level.variant == 1) Level.variant = 0;
                else                   Level.variant = 1;
            }
            break;
        }
    }

    /**
     * Clears the slots that the matching press set; key 9 clears slot 13, which no press sets.
     */
    public final void onKeyReleased(int keyCode)
    {
        switch(keyCode)
        {
        case -1: setKeyUp(0); setKeyUp(7);  break;
        case -2: setKeyUp(1); setKeyUp(12); break;
        // Releasing left or right always cancels `kickSpeed`.
        case -3: setKeyUp(2); setKeyUp(8);  this.kickSpeed = 0; break;
        case -4: setKeyUp(3); setKeyUp(10); this.kickSpeed = 0; break;
        case -5: setKeyUp(4); setKeyUp(9);  break;
        case Canvas.KEY_NUM2: setKeyUp(0); setKeyUp(7);  break;
        case Canvas.KEY_NUM4: setKeyUp(2); setKeyUp(8);  this.kickSpeed = 0; break;
        case Canvas.KEY_NUM6: setKeyUp(3); setKeyUp(10); this.kickSpeed = 0; break;
        case Canvas.KEY_NUM8: setKeyUp(1); setKeyUp(12); break;
        case Canvas.KEY_NUM5: setKeyUp(4); setKeyUp(9);  break;
        case Canvas.KEY_NUM1: setKeyUp(5);               break;
        case Canvas.KEY_NUM3: setKeyUp(7);               break;
        case Canvas.KEY_NUM9: setKeyUp(13);              break;
        case Canvas.KEY_NUM7: setKeyUp(11);              break;
        }

        // Releasing any key while walking stops the walk; other states are not affected by a
        // release.
        switch(super.state)
        {
        case 1:
            setState(0, 0);
            break;
        }
    }

    /**
     * Always restarts the animation and clears `waitTicks`. A negative `frameSet` leaves
     * `animRow` unchanged.
     */
    public final void setState(int stateIdx, int frameSet)
    {
        super.frame     = 0;
        super.animIndex = 0;
        super.waitTicks = 0;
        if(frameSet >= 0)
            super.animRow = frameSet;
        super.state = (byte)stateIdx;
    }

    /**
     * Copies the current frame's box from `SpriteManager`. `hitOffsets[2]` becomes the hitbox x
     * offset that `applyHit` adds to `posX`.
     */
    private void updateBounds()
    {
        short[] info = SpriteManager.getFrame(super.spriteSet, super.animRow, super.animIndex);
        super.offsetX = info[0];
        super.width   = info[2];
        super.height  = info[3];
        super.mirroredOffsetX = (short)-info[4];
        // Facing right, the three offsets are mirroredOffsetX plus half the width, plus the whole
        // width, and plus nothing: mirroredOffsetX -12 with width 24 gives 0, 12 and -12. Facing
        // left, all three equal `offsetX`.
        super.hitOffsets[0] = (short)(super.facingLeft ? super.offsetX : (super.mirroredOffsetX + super.width / 2));
        super.hitOffsets[1] = (short)(super.facingLeft ? super.offsetX : (super.mirroredOffsetX + super.width));
        super.hitOffsets[2] = super.facingLeft ? super.offsetX : super.mirroredOffsetX;
    }

    private void refreshFrameData()
    {
        short[] info = SpriteManager.getFrame(super.spriteSet, super.animRow, super.animIndex);
    }

    /**
     * Draws at `prevX`/`prevY` lifted by 10 px rather than at `posX`/`posY`, so states that record
     * before moving are drawn one step behind.
     */
    public final void draw()
    {
        SpriteManager.drawComposite(super.spriteSet, super.animRow,
                                    this.prevX, this.prevY - 10,
                                    super.animIndex, super.facingLeft,
                                    LevelData.drawLayers[4]);
    }

    /**
     * Steps like `advanceAnimation` but ignores `pendingReset`. When `advanceHeld` is set, `frame`
     * grows only up to `maxIdx`; with the 0 that state 6 passes, it stays 0, so each such tick
     * shows the row's first entry.
     */
    private void advanceFrame(int nextState, int nextFrameSet, byte maxIdx)
    {
        // An index more than one past the end restarts the row at 0.
        if(super.frame > LevelData.tileAnimations[super.spriteSet][super.animRow].length)
        {
            super.frame = 0;
            super.animIndex = 0;
        }
        // An index exactly one past the end wraps to 0, reads the first entry and applies any
        // state switch.
        if(super.frame >= LevelData.tileAnimations[super.spriteSet][super.animRow].length)
        {
            super.frame = 0;
            super.animIndex = LevelData.tileAnimations[super.spriteSet][super.animRow][super.frame];
            if(nextState != -1) setState(nextState, nextFrameSet);
        } else
        {
            super.animIndex = LevelData.tileAnimations[super.spriteSet][super.animRow][super.frame];
        }

        if(this.advanceHeld)
        {
            this.frame = (byte)(this.frame < maxIdx ? this.frame + 1 : maxIdx);
            this.advanceHeld = false;
        } else
        {
            super.frame++;
        }
    }

    /**
     * Steps one frame of row [`spriteSet`][`animRow`]. After the last entry it wraps to 0 and,
     * unless `nextState` is -1, switches state. A pending reset skips that tick's frame and
     * restarts.
     */
    private void advanceAnimation(int nextState, int nextFrameSet)
    {
        if(super.frame > LevelData.tileAnimations[super.spriteSet][super.animRow].length)
        {
            super.frame = 0;
            super.animIndex = 0;
        }
        // An out-of-range `animIndex` is reset before the lookups below.
        if(super.animIndex > LevelData.tileAnimations[super.spriteSet][super.animRow].length)
        {
            super.animIndex = 0;
        }

        if(this.pendingReset != 0)
        {
            this.pendingReset = 0;
            super.frame     = 0;
            super.animIndex = 0;
            if(nextState != -1) setState(nextState, nextFrameSet);
            return;
        }

        // With a row of length 4, calls 1 to 4 show entries 0 to 3. Call 5 wraps and switches
        // state; `setState` zeroes `frame` and the increment below makes it 1, so the next call
        // reads entry 1 of the new row.
        if(super.frame >= LevelData.tileAnimations[super.spriteSet][super.animRow].length)
        {
            super.frame = 0;
            super.animIndex = LevelData.tileAnimations[super.spriteSet][super.animRow][super.frame];
            if(nextState != -1) setState(nextState, nextFrameSet);
        } else
        {
            super.animIndex = LevelData.tileAnimations[super.spriteSet][super.animRow][super.frame];
        }
        super.frame++;
    }

    /**
     * Tests one defender against the current attack. Attacks 9 to 11 first let `flagAttack` record
     * range, then deal damage only on certain animation indices; state 7 tests overlap on every
     * call. Any exception is caught and printed, so a failure ends only this check.
     */
    public final void resolveAttack(Entity attacker, Entity defender)
    {
        try
        {
            if(defender == null) return;
            switch(super.state)
            {
            case 9:
            {
                flagAttack(attacker, defender);
                // Only these frames of each attack row can land a hit: 2, 5 and 8 for attack 9, 3
                // and 4 for attack 10, and 3, 4 and 6 for attack 11.
                if(super.animIndex == 2 || super.animIndex == 5 || super.animIndex == 8)
                    applyHit(attacker, defender);
                break;
            }
            case 10:
            {
                flagAttack(attacker, defender);
                if(super.animIndex == 3 || super.animIndex == 4)
                    applyHit(attacker, defender);
                break;
            }
            case 11:
            {
                flagAttack(attacker, defender);
                if(super.animIndex == 3 || super.animIndex == 4 || super.animIndex == 6)
                    applyHit(attacker, defender);
                break;
            }
            case 7:
            {
                applyHit(attacker, defender);
                break;
            }
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets `attackHit` when the defender is not in state 16, is not subtype 2 or 5, and is within
     * 40 px horizontally and under 48 px vertically (a gap of 40 counts, 48 does not). It never
     * clears the flag; only fire from idle does.
     */
    private void flagAttack(Entity attacker, Entity defender)
    {
        if(defender.state != 16 &&
           defender.subtype != 2 &&
           defender.subtype != 5 &&
           Math.abs(defender.posX - attacker.posX) <= 40 &&
           Math.abs(defender.posY - attacker.posY) < 48)
        {
            this.attackHit = true;
        }
        System.out.println("isAttack======" + this.attackHit);
    }

    private static void applyHit(Entity attacker, Entity defender)
    {
        // Boxes are offset by each entity's `hitOffsets[2]`. Defenders in state 16 never take
        // damage.
        if(!SpriteManager.overlapsBox(
                attacker.posX + attacker.hitOffsets[2], attacker.posY, attacker.width, attacker.height,
                defender.posX + defender.hitOffsets[2], defender.posY, defender.width, defender.height)
           || defender.state == 16)
            return;

        // Subtype 11 goes straight to state 15 with energy 0.
        if(defender.subtype == 11)
        {
            defender.energy = 0;
            defender.state  = 15;
        } else
        if(defender.subtype == 9)
        {
            if(defender.state == 21) return;
            if(defender.energy > 0)
            {
                defender.energy = (short)(defender.energy - 3);
                defender.waitTicks = 0;
                defender.frame = 0;
                defender.animIndex = 0;
                defender.state = 8;
            } else
            {
                defender.state = 15;
            }
        } else
        if(defender.subtype == 13)
        {
            if(defender.state == 21) return;
            if(defender.energy > 0)
            {
                defender.energy = (short)(defender.energy - 3);
                defender.waitTicks = 0;
                defender.frame = 0;
                defender.animIndex = 0;
                defender.state = 8;
            } else
            {
                defender.state = 15;
            }
        } else
        if(defender.subtype == 8)
        {
            // Subtype 8 takes hits only in states 0, 1, 9, 10 and 60; other states return with no
            // effect.
            if(defender.state != 0 && defender.state != 1 && defender.state != 9
             && defender.state != 10 && defender.state != 60)
                return;
            if(defender.energy > 0)
            {
                defender.energy = (short)(defender.energy - 3);
                defender.waitTicks = 0;
                defender.frame = 0;
                defender.animIndex = 0;
                defender.state = 8;
            } else
            {
                defender.state = 15;
            }
        } else
        {
            // Any other subtype loses 5 energy per hit and restarts in state 8; the hit after
            // energy drops to 0 or less moves it to state 15.
            if(defender.energy > 0)
            {
                defender.energy = (short)(defender.energy - 5);
                defender.waitTicks = 0;
                defender.frame = 0;
                defender.animIndex = 0;
                defender.state = 8;
            } else
            {
                defender.state = 15;
            }
        }
    }

    /**
     * `index` must be 0 to 13, or the array access throws `ArrayIndexOutOfBoundsException`.
     */
    private static void setKeyDown(int index)
    {
        keyState[index] = 1;
    }

    private static void setKeyUp(int index)
    {
        keyState[index] = 0;
    }

}
