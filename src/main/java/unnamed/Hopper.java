/*
 * Runs one of three timed phases, idle, wander and hop, each handled by a helper that receives a
 * step of start, run or end. update picks a new phase on the tick after the current one ends or
 * expires; objects with a positive mode always idle, and others choose randomly between idling and
 * wandering. Contact depends on mode: pickups report to Nemo and hide, after which update does
 * nothing, while mode 0 fights like other enemies and, when it loses, hops away under gravity.
 */
package unnamed;

public class Hopper extends Entity {

    /**
     * Half-size of the movement box, measured in frame sizes.
     */
    private static int hitScale = 2;
    public int mode;

    int facing;

    int walkSpeed = 2;

    int firstTick;
    int phase;

    int flip;
    int baseFrame;
    
    long phaseEnd;
    long phaseStart;

    public Hopper(Sprite sprite, int mode) {
        this.sprite = sprite;
        this.mode = mode;
        initialize();
    }

    public final void activate() {
        startPhase(14);
    }

    public final void onPlayerContact(Entity otherObject) {
        // Hidden objects and objects already hopping ignore contact.
        if(!sprite.isVisible() || phase == 14)
        {
            return;
        }
        switch(mode)
        {
        case 1:
            Nemo.collectPickup();
            mode = 4;
            sprite.setVisible(false);
            break;

        case 2:
            Nemo.collectSpecialPickup();
            mode = 4;
            sprite.setVisible(false);
            break;

        case 3:
            // Frame 0 is harmless; any other frame knocks the touching entity away.
            if(sprite.getFrame() != 0)
            {
                otherObject.activate();
            }
            break;

        // collected pickups are in mode 4 and no longer react
        case 4:
        case 5:
            break;

        default:
            // The touching entity wins if it is in state 1 or has a higher priority.
            if(otherObject.state == 1 || otherObject.priority > priority)
            {
                activate();
                Nemo.addScore(10);
                break;
            }
            otherObject.activate();
            break;
        }
    }

    public final void updateHitBox() {
        // The box is centred on the position and spans hitScale frame sizes each way in 16.16
        // fixed point; with a 16-pixel frame and hitScale 2 it runs from x - (32 << 16) to x + (32
        // << 16).
        setHitBox(x - (hitScale * sprite.getFrameWidth() << 16), y - (hitScale * sprite.getFrameHeight() << 16), 2 * hitScale * sprite.getFrameWidth() << 16, 2 * hitScale * sprite.getFrameHeight() << 16);
    }

    private void faceRight() {
        facing = 0;
        velX = walkSpeed << 16;
        velY = 0;
        // Frames 3 and 4 are the right walk, 0 and 1 the left walk, and 2 and 5 show a turn.
        baseFrame = 3;
        sprite.setFrame(baseFrame);
    }

    private void faceLeft() {
        facing = 1;
        velX = -walkSpeed << 16;
        velY = 0;
        baseFrame = 0;
        sprite.setFrame(baseFrame);
    }

    private void updateHop(int step) {
        switch(step)
        {
        default:
            break;

        case 1:
            // For non-negative random values vx is -5..6 and vy is -3..-8 pixels per tick.
            int launchX = 6 - Nemo.nextRandom() % 12;
            int launchY = -3 - Nemo.nextRandom() % 6;
            velX = launchX << 16;
            velY = launchY << 16;
            break;

        case 2:
            x += velX;
            y += velY;
            // gravity in 16.16 fixed point
            velY += 4 << 16;
            break;
        }
    }

    private void updateWander(int step) {
        switch(step)
        {
        default:
            break;

        case 1:
            // Speed is 1 or 2 pixels per tick, and the direction is right when the random byte
            // exceeds 128.
            walkSpeed = 1 + Nemo.nextRandom() % 2;
            int previousFacing = facing;
            if(Nemo.nextRandom() % 256 > 128)
            {
                faceRight();
                if(previousFacing != facing)
                {
                    sprite.setFrame(2);
                }
            } else
            {
                faceLeft();
                if(previousFacing != facing)
                {
                    sprite.setFrame(5);
                }
            }
            break;

        case 2:
            int nextX = x + velX;
            int nextY = y + velY;
            // Reaching the box edge reverses direction and shows the turn frame without moving
            // this tick.
            if(isOutside(nextX, nextY))
            {
                if(facing == 0)
                {
                    faceLeft();
                    sprite.setFrame(5);
                } else
                {
                    faceRight();
                    sprite.setFrame(2);
                }
                break;
            }
            x = nextX;
            y = nextY;
            // flip alternates between 0 and 1, so the walk shows baseFrame and baseFrame + 1 in
            // turn.
            flip++;
            flip %= 2;
            sprite.setFrame(flip + baseFrame);
            break;

        case 3:
            break;
        }
    }

    private void updateIdle(int step) {
        switch(step)
        {
        default:
            break;

        case 1:
            break;

        case 2:
            // Mode 0 stands still on a single frame while idle.
            if(mode > 0)
            {
                sprite.advanceFrame();
            }
            break;

        case 3:
            break;
        }
    }

    // step 1 starts a phase, 2 runs it, 3 ends it
    private void updatePhase(int step) {
        switch(phase)
        {
        default:
            break;

        case 13:
            updateIdle(step);
            break;

        case 11:
            updateWander(step);
            break;

        case 14:
            updateHop(step);
            break;
        }
    }

    public final void endPhase() {
        // The end step runs only if a phase is active.
        if(phase != 0)
        {
            updatePhase(3);
        }
        phase = 0;
    }

    public final void startPhase(int newPhase) {
        if(phase != 0)
        {
            endPhase();
        }
        long now = Nemo.currentTime();
        phase = newPhase;
        phaseStart = now;
        // The default length is 4000 ms; a hop lasts 3000 ms and idling 1500 ms.
        phaseEnd = now + 4000L;
        switch(newPhase)
        {
        default:
            break;

        case 14:
            phaseEnd = now + 3000L;
            break;

        case 13:
            phaseEnd = now + 1500L;
            break;

        case 11:
            phaseEnd = now + 4000L;
            break;
        }
        updatePhase(1);
    }
    
    private void chooseNextPhase(int trigger)
    {
        if(trigger != 1)
        {
            return;
        }
        // For non-negative random values, 14 of the 31 remainders (17..30) choose idle.
        if(mode > 0 || Nemo.nextRandom() % 31 > 16)
        {
            startPhase(13);
        } else
        {
            startPhase(11);
        }
    }

    private void initialize() {
        phase = 0;
        firstTick = 1;
        sprite.setVisible(true);
    }

    public final void update() {
        // The first tick after construction, or after a phase ends, only picks the next phase.
        if(firstTick == 1)
        {
            chooseNextPhase(firstTick);
            firstTick = 0;
            return;
        }
        if(!sprite.isVisible())
        {
            return;
        }
        long now = Nemo.currentTime();
        // Expiry ends the phase and sets firstTick, so the new phase starts on the following tick.
        if(phase == 0 || now > phaseEnd)
        {
            endPhase();
            firstTick = 1;
        } else
        {
            updatePhase(2);
        }
    }
}
