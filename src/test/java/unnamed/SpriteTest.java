/*
 * Checks that Sprite.overlaps counts hit boxes that share only an edge pixel as overlapping, along
 * both axes and in both call orders.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest
{

    @Test
    public void hitBoxesThatOnlyTouchOverlap()
    {
        Phone.start();
        // hit boxes from 2 to 10 across and down
        Sprite a = new Sprite(Image.createImage(10, 10), 1, 1);
        Sprite b = new Sprite(Image.createImage(10, 10), 1, 1);
        // At 8, b's box starts at 10, where a's ends, so they touch; at 9 it starts at 11 and they
        // part.
        b.setPosition(8, 0);
        assertTrue(a.overlaps(b) && b.overlaps(a));
        b.setPosition(9, 0);
        assertFalse(a.overlaps(b) || b.overlaps(a));
        b.setPosition(0, 8);
        assertTrue(a.overlaps(b) && b.overlaps(a));
        b.setPosition(0, 9);
        assertFalse(a.overlaps(b) || b.overlaps(a));
    }
}
