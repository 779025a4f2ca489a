/*
 * Drives a Chaser through its states with positions in 16.16 fixed point: waiting, a dash once the
 * player is in range, a later state after the dash's deadline, and a knocked fall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChaserTest
{

    @Test
    public void waitsUntilInRangeThenDashesUntilItsDeadline()
    {
        Phone.start();
        Flasher player = new Flasher(new Sprite(7, 3, 3));
        Chaser chaser = new Chaser(new Sprite(4, 3, 1), 3, -3, 0, 50, player);
        // 50 px equals the range of 50 and keeps it waiting; 49 px starts the dash.
        chaser.setPosition(50 << 16, 0);
        chaser.update();
        assertEquals(0, chaser.state);
        chaser.setPosition(49 << 16, 0);
        chaser.update();
        assertEquals(1, chaser.state);
        assertTrue(chaser.deadline > Nemo.currentTime() + 7000);
        chaser.update();
        assertEquals(46, chaser.x >> 16);
        // A deadline in the past ends the state without waiting for the clock.
        chaser.deadline = Nemo.currentTime() - 1;
        chaser.update();
        assertEquals(2, chaser.state);
        chaser.update();
        assertEquals(43, chaser.x >> 16);
    }

    @Test
    public void aKnockedChaserFallsUntilItsDeadline()
    {
        Phone.start();
        Chaser chaser = new Chaser(new Sprite(4, 3, 1), 3, -3, 0, 50, null);
        chaser.activate();
        assertEquals(3, chaser.state);
        int velY = chaser.velY;
        assertTrue(velY < 0);
        chaser.update();
        // Each update adds 4 px, in 16.16, to the falling speed.
        assertEquals(velY + (4 << 16), chaser.velY);
        assertEquals(3, chaser.state);
        chaser.deadline = Nemo.currentTime() - 1;
        chaser.update();
        assertEquals(2, chaser.state);
    }
}
