package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A titled page on white: an optional text wrapped to the width, then items one a line, each with
 * the action GameScreen.updateScreen runs when it is chosen. Mode 2 is the score table.
 */
public class MenuScreen
{

    // Sprite fonts handed in by GameScreen; text is drawn in the small system font.
    Sprite textFont;
    Sprite digitFont;
    boolean selectable = true;
    int selection;
    int itemCount;
    int mode;
    // The Canvas keeps what was drawn, so draw paints only when this is set.
    boolean needsRedraw;
    String title;
    String text;
    Sprite icon;
    int width;
    int height;
    String[] labels = new String[10];
    int[] actions = new int[10];

    public MenuScreen(String title, String text, Sprite icon, int width, int height)
    {
        this.title = title;
        this.text = text;
        this.icon = icon;
        this.width = width;
        this.height = height;
        reset();
    }

    public MenuScreen(String title, String text, int width, int height)
    {
        this(title, text, null, width, height);
    }

    public final void reset()
    {
        itemCount = 0;
        selection = 0;
        needsRedraw = true;
    }

    public final void addItem(String label, int action)
    {
        labels[itemCount] = label;
        actions[itemCount] = action;
        itemCount++;
    }

    public final void selectPrevious()
    {
        if(selectable && selection > 0)
        {
            selection--;
            needsRedraw = true;
        }
    }

    public final void selectNext()
    {
        if(selectable && selection < itemCount - 1)
        {
            selection++;
            needsRedraw = true;
        }
    }

    /**
     * -1 without items. The score table's selection stands one past its last row; all its rows
     * carry the same action.
     */
    public final int getSelectedAction()
    {
        if(itemCount == 0)
        {
            return -1;
        }
        return actions[Math.min(selection, itemCount - 1)];
    }

    public final void draw(Graphics g)
    {
        if(!needsRedraw)
        {
            return;
        }
        needsRedraw = false;
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        g.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);
        int y = 6 + font.getHeight();
        font = Font.getFont(mode == 2 ? Font.FACE_MONOSPACE : Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        if(text != null && text.length() > 0)
        {
            // Words are added to the line while it fits the width.
            String line = "";
            int start = 0;
            while(start <= text.length())
            {
                int end = text.indexOf(' ', start);
                if(end < 0)
                {
                    end = text.length();
                }
                String joined = line.length() == 0 ? text.substring(start, end) : line + " " + text.substring(start, end);
                if(line.length() > 0 && font.stringWidth(joined) > width - 4)
                {
                    g.drawString(line, 2, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight();
                    joined = text.substring(start, end);
                }
                line = joined;
                start = end + 1;
            }
            g.drawString(line, 2, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight() + 4;
        }
        int lineHeight = font.getHeight();
        int left = 2;
        if(icon != null && selectable)
        {
            lineHeight = Math.max(lineHeight, icon.getFrameHeight() + 2);
            left += icon.getFrameWidth() + 4;
        }
        for(int i = 0; i < itemCount; i++)
        {
            if(i == selection && icon != null)
            {
                icon.draw(g, 2, y);
            }
            g.drawString(labels[i], left, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
    }
}
