/*
 * Checks what a Hopper does on contact with the player, by mode: pickups pay and vanish, boost
 * pickups stop at nine, a boosting player knocks it, and otherwise it hits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class HopperTest
{

    @Test
    public void pickupsPayOnceAndBoostsStopAtNine()
    {
        Phone.start();
        Flasher player = new Flasher(new Sprite(7, 3, 3));
        Hopper coin = new Hopper(new Sprite(12, 3), 1);
        Nemo.score = 0;
        coin.onPlayerContact(player);
        // The second contact pays nothing because the pickup has moved to mode 4.
        coin.onPlayerContact(player);
        assertEquals(50, Nemo.score);
        assertEquals(4, coin.mode);
        assertFalse(coin.sprite.isVisible());
        Nemo.boosts = 8;
        new Hopper(new Sprite(11, 3), 2).onPlayerContact(player);
        new Hopper(new Sprite(11, 3), 2).onPlayerContact(player);
        assertEquals(9, Nemo.boosts);
    }

    @Test
    public void aBoostingPlayerKnocksAHopperOnceOtherwiseTheHopperHitsUnlessItNeverKnocks()
    {
        Phone.start();
        Nemo.hitDuration = 10;
        Flasher player = new Flasher(new Sprite(7, 3, 3));
        Hopper hopper = new Hopper(new Sprite(1, 2, 3), 0);
        // State 1 is the boost; the knock pays 10 once and leaves the player boosting.
        player.state = 1;
        Nemo.score = 0;
        hopper.onPlayerContact(player);
        hopper.onPlayerContact(player);
        assertEquals(14, hopper.phase);
        assertEquals(10, Nemo.score);
        assertEquals(1, player.state);
        player.state = 0;
        new Hopper(new Sprite(10, 1), 5).onPlayerContact(player);
        Hopper spiky = new Hopper(new Sprite(1, 2, 3), 3);
        spiky.onPlayerContact(player);
        assertEquals(0, player.state);
        // A mode 3 hopper hits only on frame 1 of its sprite, not on frame 0.
        spiky.sprite.setFrame(1);
        spiky.onPlayerContact(player);
        assertEquals(2, player.state);
        player.state = 0;
        // A mode 0 hopper hits a player who is not boosting and pays nothing.
        new Hopper(new Sprite(1, 2, 3), 0).onPlayerContact(player);
        assertEquals(2, player.state);
        assertEquals(10, Nemo.score);
    }
}
