/*
 * Builds a two-level data buffer by hand and runs GameScreen's private parsing and spawning
 * through reflection, checking block offsets, level times, tile maps and which creature class each
 * type byte gives.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.Test;

public class GameScreenTest
{

    /**
     * Expected Chaser behavior for types 1 to 4 and Hopper mode for types 5 to 8.
     */
    private static final int[] BEHAVIORS = {3, 4, 2, 1};
    private static final int[] MODES = {0, 5, 1, 2};

    /** Two blocks: 30 s, 3 x 2 tiles and one creature; then 1 min, 2 x 1 tiles and types 1 to 8. */
    private static GameScreen parsed() throws Exception
    {
        Phone.start();
        // One count byte, then block one (8 header, 9 creature and 6 tile bytes) and block two (8
        // header, 8 × 9 creature and 2 tile bytes): 106 bytes in all.
        byte[] data = new byte[1 + 8 + 9 + 6 + 8 + 8 * 9 + 2];
        // Header: time bytes 0 and 30 (30 s), width 3, height 2, one creature; then the creature
        // and tiles 0 to 5.
        byte[] first = {0, 30, 0, 3, 0, 2, 0, 1, 10, 0, 0, 0, 0, 0, 0, 0, 5, 0, 1, 2, 3, 4, 5};
        data[0] = 2;
        System.arraycopy(first, 0, data, 1, first.length);
        byte[] second = {1, 0, 0, 2, 0, 1, 0, 8};
        System.arraycopy(second, 0, data, 24, 8);
        for(int type = 1; type <= 8; type++)
        {
            // range 0 (the screen width), row code 1, x 300, y 50, velocity -2, 1
            byte[] creature = {0, 1, 44, 1, 50, 0, -2, 1, (byte) type};
            System.arraycopy(creature, 0, data, 32 + 9 * (type - 1), 9);
        }
        GameScreen screen = Phone.screen;
        screen.levelData = data;
        Method offsets = GameScreen.class.getDeclaredMethod("computeLevelOffsets");
        offsets.setAccessible(true);
        offsets.invoke(screen);
        return screen;
    }

    @Test
    public void blocksAreFoundByTheirSizesAndTilesShiftDownUnlessTheFlagIsSet() throws Exception
    {
        GameScreen screen = parsed();
        // The first block starts after the count byte, at 1; the second starts 23 bytes later, at
        // 24.
        assertArrayEquals(new int[] {1, 24}, screen.levelOffsets);
        assertEquals(30000, screen.levelTimeMillis(0));
        assertEquals(60000, screen.levelTimeMillis(1));
        assertEquals(8, screen.getEntityCount(1));
        screen.keepTileIndices = false;
        // Without the flag each tile drops by one and 0 stays 0: tiles 0 to 5 give rows 0 0 1 and
        // 2 3 4; with the flag, row 1 keeps 3 4 5.
        byte[][] map = screen.buildTileMap(0);
        assertArrayEquals(new byte[] {0, 0, 1}, map[0]);
        assertArrayEquals(new byte[] {2, 3, 4}, map[1]);
        screen.keepTileIndices = true;
        assertArrayEquals(new byte[] {3, 4, 5}, screen.buildTileMap(0)[1]);
    }

    @Test
    public void entityTypesOneToFourAreChasersAndFiveToEightHoppers() throws Exception
    {
        GameScreen screen = parsed();
        Method spawn = GameScreen.class.getDeclaredMethod("spawnEntities", int.class);
        spawn.setAccessible(true);
        spawn.invoke(screen, 1);
        for(int i = 0; i < 8; i++)
        {
            Entity e = screen.entities[i];
            assertEquals(300, e.x >> 16);
            assertFalse(e.sprite.isVisible());
            if(i < 4)
            {
                assertEquals(BEHAVIORS[i], ((Chaser) e).behavior);
                assertEquals(screen.screenWidth, ((Chaser) e).range);
                // Speeds are stored in 16.16 fixed point.
                assertEquals(-2 << 16, e.velX);
            } else
            {
                assertEquals(MODES[i - 4], ((Hopper) e).mode);
            }
        }
        // From the same y of 50, type 1 is placed 32 px higher, type 2 at 50 and type 4 24 px
        // lower.
        assertEquals(50 - 32, screen.entities[0].y >> 16);
        assertEquals(50, screen.entities[1].y >> 16);
        assertEquals(50 + 24, screen.entities[3].y >> 16);
    }
}
