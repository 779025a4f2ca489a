/*
 * Drives an entity that waits until its target comes within range on the x axis, then moves at a
 * fixed velocity while animating until an 8-second deadline stops it. Contact is resolved only
 * while it is chasing: the side that loses is knocked into a falling state through activate, which
 * picks a random launch, and gravity is then added on each update. Positions and velocities are
 * 16.16 fixed point, so the constructor shifts its pixel speeds left by 16.
 */
package unnamed;

public class Chaser extends Entity
{

    /**
     * Tick counter used only by behavior 4's frame timing.
     */
    int frameCounter;
    int behavior;
    Entity target;
    int range = 8;

    public Chaser(Sprite sprite, int behavior, int dx, int dy, int range, Entity target)
    {
        this.behavior = behavior;
        this.sprite = sprite;
        this.target = target;
        state = 0;
        this.range = range;
        velY = dy << 16;
        velX = dx << 16;
    }

    public final void onPlayerContact(Entity otherObject)
    {
        if(state == 1)
        {
            // The touching entity wins if it is itself chasing or has a higher priority; then this
            // one is knocked away and 10 points are scored, otherwise the other entity is knocked
            // away.
            if(otherObject.state == 1 || otherObject.priority > priority)
            {
                activate();
                Nemo.addScore(10);
                return;
            }
            otherObject.activate();
        }
    }

    public final void update()
    {
        if(behavior == 5)
        {
            return;
        }
        switch(state)
        {
            case 0:
            // Distance is measured on x only, in whole pixels after dropping the 16 fraction bits.
            int distance = Math.abs(x - target.getDrawX()) >> 16;
            if(distance < range)
            {
                state = 1;
                deadline = Nemo.currentTime() + 8000L;
                break;
            }
            break;

            // Falling through into case 1 is needed so knocked entities still move.
            case 3:
            // falling after being knocked away
            velY += 4 << 16;
            case 1:
            y += velY;
            x += velX;
            switch(behavior)
            {
                case 1:
                switch(sprite.getFrame())
                {
                    case 0:
                    sprite.setFrame(1);
                    break;
                    case 1:
                    sprite.setFrame(2);
                    break;
                    case 2:
                    sprite.setFrame(0);
                    break;
                }
                break;
                case 2:
                case 3:
                nextFrame();
                break;
                case 4:
                // Behavior 4 trace: frame 0 holds until the counter reaches 8, frame 1 then takes
                // it to 9 and shows frame 2 (the fall-through makes 10), frame 2 holds until 16,
                // and the next frame-1 tick sees 17, shows frame 0 and restarts the counter at 1.
                switch(sprite.getFrame())
                {
                    case 0:
                    frameCounter++;
                    if(frameCounter == 8)
                    {
                        sprite.setFrame(1);
                    }
                    break;
                    case 1:
                    frameCounter++;
                    if(frameCounter == 9)
                    {
                        sprite.setFrame(2);
                    } else
                    {
                        sprite.setFrame(0);
                        frameCounter = 0;
                    }
                    // falls through: the counter advances once more
                    case 2:
                    frameCounter++;
                    if(frameCounter == 16)
                    {
                        sprite.setFrame(1);
                    }
                    break;
                }
                break;
                default:
                nextFrame();
                break;
            }
            // After the deadline, state 2 matches no case, so later updates leave the entity where
            // it is.
            if(Nemo.currentTime() > deadline)
            {
                state = 2;
            }
            break;
        }
    }

    public final void activate()
    {
        // For a non-negative random value this launches with vx from -5 to 6 and vy from -3 to -8
        // pixels per tick.
        launch(6 - Nemo.nextRandom() % 12, -3 - Nemo.nextRandom() % 6);
    }

    private void launch(int vx, int vy)
    {
        velX = vx << 16;
        velY = vy << 16;
        deadline = Nemo.currentTime() + 5000L;
        state = 3;
    }
}
