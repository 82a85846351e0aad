/**
 * Shared fields for moving things; Level reads state, position, size, energy and ammo through
 * them.
 */
public abstract class Entity {
    public int age;
    public int lifetime;
    public byte state;
    public boolean onGround;

    public short posX;
    public short posY;
    public short width;
    public short height;
    public short oldPosX;
    public short oldPosY;
    public short[] scratch = new short[3];
    public short energy;
    public short ammo;

    public boolean facingLeft;
    public byte phase;
    public byte direction;
    public byte frame = 0;
    public byte animIndex = 0;
    public byte kind;
    public short targetX;
    public short targetY;
    public short damage;
    public byte subtype;
}
