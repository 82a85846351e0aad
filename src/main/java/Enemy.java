/**
 * Enemy holds one stage enemy or trigger object. applyData loads it from a byte record, update
 * advances it once per tick, and draw queues its composite sprite through SpriteManager. update
 * first refreshes the hitbox from the current animation frame, then branches on type. Types 0 and
 * 4 sweep vertically and types 1 and 5 sweep horizontally, and all four hurt the player on
 * contact. Type 3 plays its animation once when touched, and type 19 refills player energy and
 * ammo after contact. update returns at once for any object in mode 2, and draw also hides types 3
 * and 19 in that mode.
 */
public final class Enemy {

    public byte type;
    public short x;
    public short y;
    /**
     * Ticks since the last turn. applyData seeds it from the record, so an object can start
     * partway through its sweep.
     */
    public byte frameCounter;
    public byte speed;
    /**
     * For types 0 and 4 this is the vertical step per tick, and its sign picks the draw and hitbox
     * offsets. For type 0, draw also tests it against zero.
     */
    public byte dir;
    /**
     * Multiplied into each step and negated at each turn, so a value of 1 sweeps forward and then
     * back by the same distance.
     */
    public byte direction;
    public byte frameLimit;
    public int tickCount = 0;
    /**
     * For types 3 and 19, 0 waits for player contact, 1 runs the triggered timer and 2 is
     * finished.
     */
    public byte mode;
    public static boolean paused = false;
    /**
     * renderKind, frameIndex and animIndex together select the layout row and hitbox record.
     * update sets renderKind to type and frameIndex to 0 for each type it handles.
     */
    public int renderKind;
    public int frameIndex;
    public int animIndex;
    public int animStep;
    /**
     * Filled by updateFrame from the current animation frame. offX and offY shift the hitbox from
     * x and y.
     */
    public short hitW;
    public short hitH;
    public short offX;
    public short offY;

    /**
     * Needs a record of at least 9 bytes. Bytes 2 and 3 are 32-pixel grid cells, so data[2] = 3
     * gives x = 16 + 96 = 112, and data[3] = 2 gives y = 64. Bytes are signed, so cell values over
     * 127 give negative positions.
     */
    public final void applyData(byte[] data) {
        this.type = data[0];
        this.x = (short) (16 + data[2] * 32);
        this.y = (short) (0 + data[3] * 32);
        this.frameCounter = data[4];
        this.speed = data[5];
        this.dir = data[6];
        this.direction = data[7];
        this.frameLimit = data[8];
    }

    public final void draw() {
        // Each branch passes a per-type pixel offset to drawComposite, which adds a further 12
        // pixels in y. Types 1 and 5 shift right by 5, matching the +5 in their hitbox.
        if (this.type == 1 || this.type == 5) {
            SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x + 5, this.y,
                    (byte) this.animIndex, true, LevelData.drawLayers[3]);
        } else if (this.type == 0) {
            if (this.dir == 0) {
                SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x, this.y + 5,
                        (byte) this.animIndex, true, LevelData.drawLayers[3]);
            } else {
                SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x, this.y,
                        (byte) this.animIndex, true, LevelData.drawLayers[3]);
            }
        } else if (this.type == 4) {
            // Type 4 moving up (dir negative) is drawn 10 pixels lower instead of 5, matching the
            // extra 10 added to its hitbox in update.
            if (this.dir < 0) {
                SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x, this.y + 10,
                        (byte) this.animIndex, true, LevelData.drawLayers[3]);
            } else {
                SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x, this.y + 5,
                        (byte) this.animIndex, true, LevelData.drawLayers[3]);
            }
        } else if (this.type == 3) {
            if (this.mode != 2) {
                SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x, this.y - 8,
                        (byte) this.animIndex, true, LevelData.drawLayers[3]);
            } else {
                return;
            }
        } else if (this.type != 19) {
            SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x, this.y,
                    (byte) this.animIndex, true, LevelData.drawLayers[3]);
        } else if (this.mode != 2) {
            SpriteManager.drawComposite(this.renderKind, this.frameIndex, this.x, this.y + 16,
                    (byte) this.animIndex, true, LevelData.drawLayers[3]);
        } else {
            return;
        }
    }

    /**
     * Level.player is read and written directly here for damage, state changes and the refill.
     */
    public final void update() {
        if (this.mode == 2) {
            return;
        }
        // This runs before renderKind and frameIndex are set below, so it reads the values left by
        // the previous tick. On the first tick renderKind is still its default 0.
        this.updateFrame();
        switch (this.type) {
            case 0:
            case 4: 
                this.renderKind = this.type;
                this.frameIndex = 0;
                this.advanceAnimation();
                // The turn check comes before the move. With frameCounter 0, frameLimit 10, dir 2
                // and direction 1, the object moves down 2 pixels for 10 ticks (20 pixels), flips,
                // and then moves up 20.
                if (this.frameCounter == this.frameLimit) {
                    this.frameCounter = 0;
                    this.direction = (byte) (-1 * this.direction);
                }
                this.y = (short)(this.y + this.dir * this.direction);
                
                ++this.frameCounter;
                int x = this.dir < 0 ? this.x + this.offX : this.x + this.offX;
                int y = this.dir < 0 ? this.y + this.offY + 10 : this.y + this.offY;
                // Contact is ignored while the player is in state 8, which this block itself sets
                // on a hit.
                if (SpriteManager.overlaps(x, y, this.hitW, this.hitH, Level.player.posX, Level.player.posY, Level.player.width, Level.player.height) && Level.player.state != 8) {
                   if(Level.player.energy > 0){
                    // Damage lands only on every fourth overlapping tick. tickCount is not cleared
                    // when contact ends.
                    if (++this.tickCount > 3) {
                        Level.player.setState(8, 8);
                        Level.player.energy = (byte) (Level.player.energy - 1);
                        this.tickCount = 0;
                    }
                   }
                   else{
                       // With no energy left, contact puts the player into state 15 and ends this
                       // update.
                       Level.player.setState(15,15);
                       return;
                   }
                }

                break;
                
            case 1:
            case 5: {
                this.renderKind = this.type;
                this.frameIndex = 0;
                this.advanceAnimation();
                if (this.frameCounter == this.frameLimit) {
                    this.frameCounter = 0;
                    this.direction = (byte) (-1 * this.direction);
                }
                // The counter only grows while below frameLimit and is reset at equality above. A
                // seed at or below the limit keeps the sweep going, while a seed above it leaves
                // the object still.
                if (this.frameCounter < this.frameLimit) {
                    this.x = (short)(this.x + this.speed * this.direction);
                    ++this.frameCounter;
                }
                
                // The +5 in x matches the draw offset, and y uses twice offY.
                if (SpriteManager.overlaps(this.x + this.offX + 5, this.y + this.offY * 2, this.hitW, this.hitH, Level.player.posX, Level.player.posY, Level.player.width, Level.player.height) && Level.player.state != 8) {
                    if(Level.player.energy > 0)
                    {
                        if (++this.tickCount > 3) {
                            Level.player.setState(8, 8);
                            Level.player.energy = (byte) (Level.player.energy - 1);
                            this.tickCount = 0;
                        }
                    }
                    else{
                       Level.player.setState(15,15);
                       return;
                   }
                }
                break;
            }
            case 3: {
                this.renderKind = this.type;
                this.frameIndex = 0;
                switch (this.mode) {
                    case 0: {
                        // Probes with the player's box shifted 16 pixels down. On contact,
                        // setState resets the animation, keeps frameIndex 0 and enters mode 1.
                        if (!SpriteManager.overlaps(this.x, this.y, this.hitW, this.hitH, Level.player.posX, Level.player.posY + 16, Level.player.width, Level.player.height)) break;
                        this.setState(1, 0);
                        break;
                    }
                    case 1: {
                        // tickCount is not cleared by setState, so this delay counts from its
                        // current value.
                        if (++this.tickCount > 10) {
                            this.advanceAnimation();
                        }
                        // The object finishes only when animIndex reaches 2. If its animation row
                        // never yields 2, it stays in mode 1.
                        if (this.animIndex != 2) break;
                        this.mode = 2;
                        break;
                    }
                }
                break;
            }
            case 19: {
                this.renderKind = this.type;
                this.frameIndex = 0;
                this.advanceAnimation();
                switch (this.mode) {
                    case 0: {
                        // The probe box sits 16 pixels toward the side the player faces: left of x
                        // when facingLeft, otherwise right.
                        if (!SpriteManager.overlaps(Level.player.facingLeft ? this.x - 16 : this.x + 16, this.y,
                                this.hitW, this.hitH, Level.player.posX, Level.player.posY, Level.player.width, Level.player.height)) break;
                        this.setState(1, 0);
                        // The player enters state 12 at contact. The refill below comes on the
                        // eleventh tick in mode 1 if tickCount starts at 0.
                        Level.player.setState(12, 12);
                        break;
                    }
                    case 1: {
                        if (++this.tickCount > 10) {
                            Level.player.energy = 45;
                            Level.player.ammo = 45;
                            this.mode = 2;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Copies the first four values of getFrame: x offset, y offset, width and height.
     */
    private final void updateFrame() {
        short[] data = SpriteManager.getFrame(this.renderKind, this.frameIndex, this.animIndex);
        this.offX = data[0];
        this.offY = data[1];
        this.hitW = data[2];
        this.hitH = data[3];
    }

    /**
     * A negative frame keeps the current frameIndex. The animation always restarts from step 0.
     */
    private void setState(int mode, int frame) {
        this.animStep = 0;
        this.animIndex = 0;
        if (frame >= 0) {
            this.frameIndex = frame;
        }
        this.mode = (byte)mode;
    }

    /**
     * Reads the row entry at animStep, then advances. When animStep reaches the row length,
     * animIndex is set to 0 rather than the row's first entry, and animStep becomes 1. Example:
     * row {3, 4, 5} yields 3, 4, 5, 0, 4, 5, 0, 4, …
     */
    private void advanceAnimation() {
        this.animIndex = this.animStep == LevelData.tileAnimations[this.renderKind][this.frameIndex].length ? (this.animStep = 0) : LevelData.tileAnimations[this.renderKind][this.frameIndex][this.animStep];
        ++this.animStep;
    }

}
