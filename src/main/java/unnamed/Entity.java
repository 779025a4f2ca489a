/*
 * Base type for moving game objects: it holds position, velocity, a bounding box and a state
 * number, and forwards frame changes to its Sprite. Subclasses supply update, activate and contact
 * handling, and the bounding box serves as the area an entity may move within, tested with
 * isOutside.
 */
package unnamed;

public abstract class Entity
{

    protected Sprite sprite;

  protected int velX;
  protected int velY;
    protected int priority = 0;

  protected int x;
  protected int y;
  
    protected int state = 0;
  protected long deadline;

  protected int hitX;
  protected int hitY;
  protected int hitW;
  protected int hitH;

  protected int anchorX;
  protected int anchorY;

    public final void setHitBox(int hx, int hy, int hw, int hh)
    {
        hitX = hx;
        hitY = hy;
        hitW = hw;
        hitH = hh;
    }

    /**
     * Edges count as inside: with hitX 0 and hitW 10, px 10 is inside and 11 is outside.
     */
    public final boolean isOutside(int px, int py)
    {
        int maxX = hitX + hitW;
        int maxY = hitY + hitH;
        return px < hitX || px > maxX || py < hitY || py > maxY;
    }

    public final void setVelocity(int vx, int vy)
    {
        velX = vx;
        velY = vy;
    }

    public final void setAnchor(int ax, int ay)
    {
        anchorX = ax;
        anchorY = ay;
    }

    /**
     * Integer division truncates toward zero, so -3 becomes -1.
     */
    public final void halveVelocity()
    {
        velX /= 2;
        velY /= 2;
    }

    public abstract void update();

    public abstract void activate();

    public abstract void onPlayerContact(Entity other);

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    /**
     * Overridable so subclasses can report screen coordinates instead of the raw position.
     */
    public int getDrawX()
    {
        return getX();
    }

    public int getDrawY()
    {
        return getY();
    }

    public final void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    public final void setFrame(int frame)
    {
        sprite.setFrame(frame);
    }

    public final void nextFrame()
    {
        // Wraps to 0 after the last frame, e.g. frame 2 of 3 goes to 0.
        sprite.setFrame((sprite.getFrame() + 1) % sprite.totalFrames);
    }
}
