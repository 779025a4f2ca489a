/*
 * Renders a tile map into an off-screen image one tile column wider than the view and uses it as a
 * ring buffer for horizontal scrolling. scroll moves the positions in 16.16 fixed point and, each
 * time a full column is crossed, draws the next map column into the buffer slot that has just left
 * the view; draw blits the buffer once or twice so the wrapped part appears to the right.
 * collidesAt tests a pixel against per-tile height profiles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollLayer
{

    Image buffer;
    Graphics bufferGraphics;
    int columns;
    int rows;
    byte[][] tiles;
    int tileW;
    int tileH;
    int mapWidth;
    int mapHeight;
    int screenX;
    int screenY;
    Sprite tileSprite;
    int bufferWidth;
    int bufferHeight;
    int nextColumn;
    int scrollX;
    int bufferPos;
    int scrollPos;
    int totalScroll;
    int scrollY;
    int viewWidth;
    int viewHeight;
    int[][] columnHeights;
    int sampleWidth;
    public int hitTile;

    public ScrollLayer(Sprite sprite, byte[][] tileMap, int[][] heights, int width, int height)
    {
        tileSprite = sprite;
        tileW = sprite.getFrameWidth();
        tileH = sprite.getFrameHeight();
        tiles = tileMap;
        columnHeights = heights;
        // Rounded up to keep sample indexes in range: tileW 16 with 8 heights gives sampleWidth 2,
        // so offsets 0..15 map to samples 0..7.
        sampleWidth = (tileW + columnHeights[0].length - 1) / columnHeights[0].length;
        columns = tileMap[0].length;
        rows = tileMap.length;
        mapWidth = columns * tileW;
        mapHeight = rows * tileH;
        viewWidth = width;
        viewHeight = height;
        // one spare tile column so the buffer can wrap around while scrolling
        bufferWidth = (1 + (viewWidth + tileW - 1) / tileW) * tileW;
        // With 16-pixel tiles, a 176 x 208 view gives a buffer 192 pixels wide (12 columns) and
        // 208 pixels high.
        bufferHeight = ((viewHeight + tileH - 1) / tileH) * tileH;
        nextColumn = bufferWidth << 16;
        // bufferPos starts at the last buffer column and nextColumn at the buffer's right edge,
        // both in 16.16; scrollPos starts equal to bufferPos so that it tracks the map pixel of
        // the column being written.
        bufferPos = bufferWidth - tileW << 16;
        scrollX = 0;
        totalScroll = scrollX;
        scrollY = 0;
        scrollPos = bufferPos;
        buildBuffer();
        screenX = 0;
        screenY = 0;
    }

    // Coordinates are 16.16 fixed point; a positive column height is solid below, a negative one above
    public final boolean collidesAt(int px, int py)
    {
        int dx = px >> 16;
        int dy = py >> 16;
        // Tile 0 is empty and never collides.
        int tileIndex = tileAt(dx, dy);
        if(tileIndex == 0)
        {
            return false;
        }
        int subX = dx % tileW / sampleWidth;
        int colHeight = columnHeights[tileIndex][subX];
        if(colHeight == 0)
        {
            return false;
        }
        // hitTile is recorded for any tile with a non-zero sample, even if the point then misses.
        hitTile = tileIndex;
        int tileTop = tileH * (dy / tileH);
        if(colHeight > 0)
        {
            // Example with tileH 16: dy 37 lies in the tile starting at 32; height 4 collides
            // since 37 > 36, while height -4 collides only for dy below 36.
            return dy > tileTop + colHeight;
        } else
        {
            return dy < tileTop - colHeight;
        }
    }

    public final int tileAt(int x, int y)
    {
        // Takes pixel coordinates with no bounds check; points outside the map throw
        // ArrayIndexOutOfBoundsException.
        int col = x / tileW;
        int row = y / tileH;
        return tiles[row][col];
    }

    private void buildBuffer()
    {
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        // Only the part of the map that fits in the buffer is drawn at first; a map narrower than
        // the buffer leaves the rest undrawn.
        int visibleRows = Math.min(bufferHeight / tileH, rows);
        int visibleCols = Math.min(bufferWidth / tileW, columns);
        for(int row = 0; row < visibleRows; row++)
        {
            int top = row * tileH;
            for(int col = 0; col < visibleCols; col++)
            {
                int left = col * tileW;
                byte tileIndex = tiles[row][col];
                tileSprite.setFrame(tileIndex);
                tileSprite.draw(bufferGraphics, left, top);
            }
        }
    }

    public final void scroll(int dx)
    {
        // A step that would pass the end of the map is rejected whole rather than shortened; with
        // a 1600-pixel map and a 192-pixel buffer the limit is 1408 pixels.
        if(totalScroll + dx > (mapWidth - bufferWidth << 16))
        {
            return;
        }
        // A step is cut short at the next column boundary so that no column is skipped: bufferPos
        // 190 px, dx 4 px and nextColumn 192 px give dx 2 px.
        int overshoot = bufferPos + dx - nextColumn;
        if(overshoot > 0)
        {
            dx -= overshoot;
        }
        totalScroll += dx;
        scrollPos += dx;
        bufferPos += dx;
        scrollX += dx;
        boolean reachedColumn = bufferPos == nextColumn;
        bufferPos %= bufferWidth << 16;
        scrollX %= bufferWidth << 16;
        if(reachedColumn)
        {
            // Trace with a 192-pixel buffer: after 16 pixels bufferPos reaches 192 and wraps to 0,
            // scrollPos is 192, so map column 12 is drawn at buffer x 0 and the next boundary is
            // 16.
            nextColumn = bufferPos + (tileW << 16);
            int scrollPixel = scrollPos >> 16;
            int columnIndex = scrollPixel / tileW;
            int bufferX = bufferPos >> 16;
            int visibleRows = Math.min(bufferHeight / tileH, rows);
            for(int row = 0; row < visibleRows; row++)
            {
                int top = row * tileH;
                byte tileIndex = tiles[row][columnIndex];
                tileSprite.setFrame(tileIndex);
                tileSprite.draw(bufferGraphics, bufferX, top);
            }

        }
    }

    public final void draw(Graphics g)
    {
        screenY = (-scrollY) >> 16;
        // scrollX is the buffer x at the view's left edge; the second copy, one buffer width to
        // the right, covers the part of the view that lies past the buffer's end.
        if(scrollX < bufferPos)
        {
            g.drawImage(buffer, screenX - (scrollX >> 16), screenY, Graphics.TOP | Graphics.LEFT);
        } else
        {
            g.drawImage(buffer, screenX - (scrollX >> 16), screenY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buffer, screenX + bufferWidth - (scrollX >> 16), screenY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
