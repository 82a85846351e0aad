/**
 * Holds the public, directly written state shared by its subclasses, with no methods of its own:
 * position and size, energy and ammo, facing, animation and wait counters, and a target point and
 * range.
 */
public abstract class Entity {
    public int spriteSet;
    public int animRow;
    public byte state;
    public boolean onGround;

    public short posX;
    public short posY;
    public short width;
    public short height;
    public short offsetX;
    public short mirroredOffsetX;
    public short[] hitOffsets = new short[3];
    public short energy;
    public short ammo;

    public boolean facingLeft;
    public byte walkStep;
    public byte waitTicks;
    public byte frame = 0;
    public byte animIndex = 0;
    public byte dyingTicks;
    public short targetX;
    public short targetY;
    public short range;
    public byte subtype;
}
