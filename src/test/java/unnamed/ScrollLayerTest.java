/*
 * Checks ScrollLayer's tile collision and scrolling on a small map built by layer. The solid
 * helper shifts a pixel point into 16.16 fixed point before testing it, and the tests read hitTile
 * and totalScroll after each call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScrollLayerTest
{

    /** Two rows of 16-pixel tiles; the second row starts with kinds 1, 2 and 3. */
    static ScrollLayer layer(int columns)
    {
        // Starts the emulator once, before the tile image is created.
        Phone.start();
        byte[][] map = new byte[2][columns];
        map[1][0] = 1;
        map[1][1] = 2;
        map[1][2] = 3;
        // kinds: 0 empty, 1 solid below 10, 2 solid above 6, 3 solid below 5 on its right half
        int[][] heights = {{0, 0, 0, 0, 0, 0, 0, 0}, {10, 10, 10, 10, 10, 10, 10, 10}, {-6, -6, -6, -6, -6, -6, -6, -6}, {0, 0, 0, 0, 5, 5, 5, 5}};
        return new ScrollLayer(new Sprite(Image.createImage(64, 16), 4, 1), map, heights, 176, 32);
    }

    private static boolean solid(ScrollLayer layer, int x, int y)
    {
        return layer.collidesAt(x << 16, y << 16);
    }

    @Test
    public void columnHeightsAreSolidBelowWhenPositiveAndAboveWhenNegative()
    {
        ScrollLayer layer = layer(20);
        assertFalse(solid(layer, 4, 15));
        assertFalse(solid(layer, 4, 26));
        // Row 1 starts at y 16, so y 27 lies 11 pixels into kind 1, past its height of 10, while y
        // 26 does not.
        assertTrue(solid(layer, 4, 27));
        assertEquals(1, layer.hitTile);
        // x 20 is in column 1, kind 2: y 21 is 5 pixels in, above 6, and y 22 is not.
        assertTrue(solid(layer, 20, 21));
        assertFalse(solid(layer, 20, 22));
        assertFalse(solid(layer, 32, 31));
        assertFalse(solid(layer, 39, 31));
        // Kind 3 covers x 32 to 47 with one height per 2 pixels, so only x 40 and on use the
        // height of 5.
        assertTrue(solid(layer, 40, 31));
        assertTrue(solid(layer, 47, 31));
        assertEquals(3, layer.hitTile);
    }

    @Test
    public void scrollStopsOnEachColumnBoundaryAndDropsAStepPastTheEnd()
    {
        ScrollLayer layer = layer(20);
        layer.scroll(5 << 16);
        // 5 then 14 would reach 19, yet the scroll halts at the column boundary at 16.
        layer.scroll(14 << 16);
        assertEquals(16, layer.totalScroll >> 16);
        for(int i = 0; i < 6; i++)
        {
            layer.scroll(16 << 16);
        }
        assertEquals(112, layer.totalScroll >> 16);
        layer.scroll(24 << 16);
        assertEquals(112, layer.totalScroll >> 16);
        layer.scroll(16 << 16);
        assertEquals(layer.mapWidth - layer.bufferWidth, layer.totalScroll >> 16);
    }
}
