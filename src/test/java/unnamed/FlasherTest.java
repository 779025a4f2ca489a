/*
 * Steps a Flasher over a flat one-row layer through a boost sequence, then a hit: a shake, the
 * lost life, and a blink that ends visible.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FlasherTest
{

    @Test
    public void aBoostPlaysEachFrameOnceThenAHitShakesCostsALifeAndBlinks()
    {
        Phone.start();
        ScrollLayer layer = new ScrollLayer(new Sprite(Image.createImage(16, 16), 1, 1), new byte[1][20], new int[][] {{0}}, 176, 16);
        Flasher player = new Flasher(new Sprite(7, 3, 3));
        player.setHitBox(0, 0, 100, 100);
        player.setPosition(10, 10);
        player.beginSequence();
        for(int i = 0; i <= 9; i++)
        {
            assertEquals(1, player.state);
            player.stepWithLayer(layer);
            // Nine frames, 0 to 8; the tenth step shows frame 0 again and ends the sequence.
            assertEquals(i % 9, player.sprite.getFrame());
        }
        assertEquals(0, player.state);
        Nemo.hitDuration = 4;
        Nemo.lives = 3;
        player.activate();
        for(int i = 0; i <= 4; i++)
        {
            player.stepWithLayer(layer);
            // With hitDuration 4, five steps shake by at most a pixel, and the sixth costs the
            // life and puts x back.
            assertTrue(Math.abs(player.x - 10) <= 1);
        }
        assertEquals(3, Nemo.lives);
        player.stepWithLayer(layer);
        assertEquals(2, Nemo.lives);
        assertEquals(3, player.state);
        assertEquals(10, player.x);
        int hidden = 0;
        // The cap of 3 × 4 + 1 steps keeps a blink that never ends from looping forever.
        for(int i = 0; i <= 3 * 4 + 1 && player.state == 3; i++)
        {
            player.stepWithLayer(layer);
            hidden += player.sprite.isVisible() ? 0 : 1;
        }
        assertTrue(hidden > 0);
        assertEquals(0, player.state);
        assertTrue(player.sprite.isVisible());
    }
}
