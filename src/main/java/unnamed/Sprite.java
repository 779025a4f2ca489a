/*
 * Draws one frame of a sprite by clipping the graphics context to the frame and drawing the whole
 * source image, shifted so that the wanted frame lands under the clip. Sprites cut from the shared
 * sheet take their size and sheet position from a static table loaded once from /spr1.png and
 * /k.bin; releaseCache drops it, and the next sheet-based constructor reloads it. The next and
 * prev links let SpriteList chain sprites, and a separate inset hit box serves overlaps.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
    implements Node, Drawable
{

    /**
     * These links are managed by SpriteList, so a sprite can be in only one list at a time.
     */
    public Sprite next;

    public Sprite prev;

    static int spriteCount;
    static int[] frameTable;
    static byte[] frameData;
    static Image spriteSheet;

    Image image;

    public int spriteIndex;

    int frameHeight;
    int frameWidth;
    int cols;
    int rows;
    int totalFrames;
    int clipH;
    int clipW;
    int offsetX;
    int offsetY;
    int frame = 0;
    int posX;
    int posY;

    private int hitX;
    private int hitY;
    private int hitW;
    private int hitH;
    boolean visible;

    int layoutMode;

    // Each entry in /k.bin is 6 bytes: width, height, then the little-endian x and y offset into the sheet
    public final void loadSheet()
    {
        // Any exception is swallowed and leaves the sheet or the table null.
        try {
            spriteSheet = Image.createImage("/spr1.png");
            InputStream is = getClass().getResourceAsStream("/k.bin");
                // The first two bytes are skipped and the third gives the entry count, so the
                // table holds at most 255 entries.
                is.read();
                is.read();
            spriteCount = is.read();
            frameData = new byte[spriteCount * 6];
                new DataInputStream(is).readFully(frameData);
                is.close();
        } catch (Exception e) {
        }
    }
    public static final void releaseCache()
    {
        spriteSheet = null;
        frameData = null;
        frameTable = null;
    }

    public final void setVisible(boolean flag)
    {
        visible = flag;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    /**
     * Single-column strip; layoutMode stays 0, so frames are picked by row.
     */
    public Sprite(int index, int frameRows)
    {
        if(spriteSheet == null)
        {
            loadSheet();
        }
        setFrame(0);
        setPosition(0, 0);
        setVisible(true);
        image = spriteSheet;
        cols = 1;
        spriteIndex = index;
        rows = frameRows;
        totalFrames = frameRows;
        int base = index * 6;
        int sheetWidth = frameData[base] & 0xff;
        int sheetHeight = frameData[base + 1] & 0xff;
        // The offset is negated so that adding it to the draw position shifts the sheet left and
        // up until this sprite's region starts at that position.
        offsetX = -(((frameData[base + 3] & 0xff) << 8) + (frameData[base + 2] & 0xff));
        offsetY = -(((frameData[base + 5] & 0xff) << 8) + (frameData[base + 4] & 0xff));
        // Example: a 32 x 96 region with 3 rows gives 32 x 32 frames.
        frameHeight = sheetHeight / rows;
        frameWidth = sheetWidth / cols;
        // The hit box starts 2 pixels in from the frame's top-left corner.
        setHitBox(2, 2, frameWidth - 2, frameHeight - 2);
        setClipSize(frameWidth, frameHeight);
    }

    public Sprite(int index, int columns, int frameRows)
    {
        if(spriteSheet == null)
        {
            loadSheet();
        }
        setFrame(0);
        setPosition(0, 0);
        setVisible(true);
        // Grid layout drawn row by row: frame n is at column n % columns and row n / columns.
        layoutMode = 1;
        image = spriteSheet;
        cols = columns;
        spriteIndex = index;
        rows = frameRows;
        totalFrames = columns * frameRows;
        int base = index * 6;
        int sheetWidth = frameData[base] & 0xff;
        int sheetHeight = frameData[base + 1] & 0xff;
        offsetX = -(((frameData[base + 3] & 0xff) << 8) + (frameData[base + 2] & 0xff));
        offsetY = -(((frameData[base + 5] & 0xff) << 8) + (frameData[base + 4] & 0xff));
        frameHeight = sheetHeight / rows;
        frameWidth = sheetWidth / cols;
        setHitBox(2, 2, frameWidth - 2, frameHeight - 2);
        setClipSize(frameWidth, frameHeight);
    }

    /**
     * Uses a whole separate image, so no sheet offset is applied.
     */
    public Sprite(Image image, int columns, int rows)
    {
        setFrame(0);
        setPosition(0, 0);
        setVisible(true);
        this.image = image;
        layoutMode = 1;
        this.cols = columns;
        this.rows = rows;
        totalFrames = columns * rows;
        initFromImage();
    }

    private void initFromImage()
    {
        int height = image.getHeight();
        int width = image.getWidth();
        frameHeight = height / rows;
        frameWidth = width / cols;
        setHitBox(2, 2, frameWidth - 2, frameHeight - 2);
        setClipSize(frameWidth, frameHeight);
        prev = null;
        next = null;
    }

    public final void setClipSize(int width, int height)
    {
        // The clip is capped at the frame size so neighbouring frames never show.
        if(width > frameWidth)
        {
            width = frameWidth;
        }
        clipW = width;
        if(height > frameHeight)
        {
            height = frameHeight;
        }
        clipH = height;
    }

    public final void draw(Graphics g, int dx, int dy)
    {
        // draw always passes TOP | LEFT, so the BOTTOM and non-LEFT branches below are not reached
        // from here.
        if(layoutMode == 0)
        {
            drawColumnMajor(frame, g, posX + dx, posY + dy, Graphics.TOP | Graphics.LEFT);
        } else
        {
            drawRowMajor(frame, g, posX + dx, posY + dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawRowMajor(int frameNo, Graphics g, int px, int py, int anchor)
    {
        try {
        // The part of a frame left of or above the screen origin is trimmed from the clip: px -5
        // starts the clip at 0 and narrows it by 5.
        int cutX = (px < 0) ? -px : 0;
        int cutY = (py < 0) ? -py : 0;
        int clipLeft = 0;
        int imageX = 0;
        if((anchor & Graphics.LEFT) != 0)
        {
            clipLeft = px + cutX;
            // Example with 4 columns and frame 6: column 2, so the image moves left by two frame
            // widths.
            imageX = px - ((frameNo % cols) * frameWidth);
        } else
        {
            clipLeft = px - frameWidth;
            imageX = px - ((frameNo % cols) * frameWidth);
        }
        int clipTop = 0;
        int imageY = 0;
        if((anchor & Graphics.BOTTOM) != 0)
        {
            clipTop = py - frameHeight;
            imageY = py + (frameHeight * (rows - (frameNo / cols) - 1));
        } else
        {
            clipTop = py + cutY;
            imageY = py - (frameHeight * (frameNo / cols));
        }
        // The caller's clip is saved and restored so that later drawing is not restricted.
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        g.setClip(clipLeft, clipTop, clipW - cutX, clipH - cutY);
        g.drawImage(image, imageX + offsetX, imageY + offsetY, anchor);
        g.setClip(savedX, savedY, savedW, savedH);
        }
        catch(Exception e)
        {};
    }

    private void drawColumnMajor(int frameNo, Graphics g, int px, int py, int anchor)
    {
        try
        {
        int cutX = (px < 0) ? -px : 0;
        int cutY = (py < 0) ? -py : 0;
        int clipLeft = 0;
        int imageX = 0;
        if((anchor & Graphics.LEFT) != 0)
        {
            clipLeft = px + cutX;
            // Here the column comes from frameNo / rows and the row from frameNo % rows; with one
            // column, frame 2 of 3 shifts the image up by two frame heights.
            imageX = px - ((frameNo / rows) * frameWidth);
        } else
        {
            clipLeft = px - frameWidth;
            imageX = px - ((frameNo / rows) * frameWidth);
        }
        int clipTop = 0;
        int imageY = 0;
        if((anchor & Graphics.BOTTOM) != 0)
        {
            clipTop = py - frameHeight;
            imageY = py + (frameHeight * (rows - (frameNo % rows) - 1));
        } else
        {
            clipTop = py + cutY;
            imageY = py - (frameHeight * (frameNo % rows));
        }
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        g.setClip(clipLeft, clipTop, clipW - cutX, clipH - cutY);
        g.drawImage(image, imageX + offsetX, imageY + offsetY, anchor);
        g.setClip(savedX, savedY, savedW, savedH);
        }
        catch(Exception e)
        {};
    }

    public final void setFrame(int i)
    {
        frame = i;
    }

    public final int getFrame()
    {
        return frame;
    }

    public final void advanceFrame()
    {
        // Wraps past the last frame to 0.
        frame = (frame + 1) % totalFrames;
    }

    public final void setHitBox(int x, int y, int w, int h)
    {
        hitX = x;
        hitY = y;
        hitW = w;
        hitH = h;
    }

    public final int getFrameWidth()
    {
        return frameWidth;
    }

    public final int getFrameHeight()
    {
        return frameHeight;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    /**
     * Axis-aligned box test using the inset hit boxes; touching edges count as overlap, and y is
     * checked before x.
     */
    public final boolean overlaps(Sprite other)
    {
        int aTop = posY + hitY;
        int aBottom = aTop + hitH;
        int bTop = other.posY + other.hitY;
        if(aBottom < bTop)
        {
            return false;
        }
        if(aTop > bTop + other.hitH)
        {
            return false;
        }
        int aLeft = posX + hitX;
        int aRight = aLeft + hitW;
        int bLeft = other.posX + other.hitX;
        if(aRight < bLeft)
        {
            return false;
        }
        if(aLeft > bLeft + other.hitW)
        {
            return false;
        }
        return true;
    }
}
