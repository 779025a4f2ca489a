/*
 * Runs a small state machine that is advanced by stepWithLayer rather than update, which does
 * nothing, so the caller must pass the scroll layer each tick. beginSequence plays the frames
 * once; activate shakes the object in place and then calls Nemo.onPlayerHit, after which it keeps
 * moving while blinking before returning to plain movement. The drawn position is recomputed from
 * the layer's scroll on every move.
 */
package unnamed;

public class Flasher extends Entity {

    int screenX= 0;
    int screenY= 0;
    int timer= 0;
    int centerOffset = 4;

    public Flasher(Sprite sprite) {
        this.sprite = sprite;
        state = 0;
        priority = Nemo.playerPriority;
    }

    public final void onPlayerContact(Entity otherObject) {
    }

    public final int getDrawX() {
        return screenX;
    }

    public final int getDrawY() {
        return screenY;
    }

    public final void beginSequence() {
        // Starts only from state 0, so a running shake or blink is not interrupted.
        if(state == 0) {
            state = 1;
            timer = 0;
            anchorY = y + sprite.getFrameHeight() / 2;
            anchorX = x + sprite.getFrameWidth() / 2 - centerOffset;
        }
    }

    public final void activate() {
        // With a hit duration of zero or less, activation is ignored.
        if(Nemo.hitDuration > 0) {
            state = 2;
            timer = 0;
            anchorX = x;
            anchorY = y;
            sprite.setFrame(0);
        }
    }

    public final void update() {
    }

    // state 0 moves, 1 plays the frames once, 2 shakes at the anchor, 3 blinks while moving
    public final boolean stepWithLayer(ScrollLayer bgLayer) {
        switch(state) {
            case 0:
                // Only this case can return false, when the next step would leave the bounding
                // box.
                return moveAndProject(bgLayer);
            case 1:
                return animateFrames();
            case 2:
                return jitterAtAnchor();
            case 3:
                moveAndProject(bgLayer);
                return waitPhase();
        }
        return true;
    }

    public final boolean waitPhase() {
        // The comparison uses the value before the increment: with hitDuration 10 the blinking
        // lasts 32 calls, toggling visibility on every third.
        if(timer++ > 3 * Nemo.hitDuration) {
            state = 0;
            sprite.setVisible(true);
        } else if(timer % 3 == 0) {
            if(sprite.isVisible()) {
                sprite.setVisible(false);
            } else {
                sprite.setVisible(true);
            }
        }
        return true;
    }

    public final boolean jitterAtAnchor() {
        if(timer++ > Nemo.hitDuration) {
            state = 3;
            timer = 0;
            x = anchorX;
            y = anchorY;
            Nemo.onPlayerHit();
        } else {
            // The timer after the increment gives offsets 0, +1 and -1 in turn around the anchor.
            x = anchorX + timer % 3 - 1;
        }
        return true;
    }

    public final boolean animateFrames() {
        // With 4 frames the calls show 0, 1, 2 and 3, and a fifth call shows 0 again and returns
        // to state 0.
        sprite.setFrame(timer++ % sprite.totalFrames);
        if(timer == sprite.totalFrames + 1) {
            state = 0;
        }
        return true;
    }

    public final boolean moveAndProject(ScrollLayer bgLayer) {
        int ox = x + velX;
        int oy = y + velY;
        boolean moved = true;
        sprite.setFrame(timer++ % 3);
        if(isOutside(ox, oy)) {
            moved = false;
        } else {
            x = ox;
            y = oy;
        }
        screenX = bgLayer.totalScroll + (x << 16);
        screenY = bgLayer.scrollY + (y << 16);
        return moved;
    }
}
