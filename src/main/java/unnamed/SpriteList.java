/*
 * Keeps sprites in a doubly linked list threaded through their own next and prev fields, adding at
 * the tail and unlinking in place. drawAll walks from head to tail, so sprites added later are
 * painted over earlier ones, and the synchronized methods keep additions and removals from
 * interleaving with a draw pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteList
{

    Node head;

    Node tail;

    int size;

    boolean needsRebuild = false;

    public SpriteList()
    {
        size = 0;
        setNeedsRebuild(false);
        tail = null;
        head = null;
    }

    public final void setNeedsRebuild(boolean flag)
    {
        needsRebuild = flag;
    }

    public final synchronized void add(Node node)
    {
        if(node == null)
        {
            return;
        }
        // Every node must be a Sprite; other Node types throw ClassCastException.
        Sprite sprite = (Sprite)node;
        sprite.prev = (Sprite) tail;
        if(tail != null)
        {
            ((Sprite) tail).next = sprite;
        }
        sprite.next = null;
        if(head == null)
        {
            head = node;
        }
        tail = node;
        size++;
    }

    public final synchronized void remove(Sprite sprite)
    {
        // Relies on the sprite's own links, so the sprite must belong to this list.
        Sprite before = sprite.prev;
        Sprite after = sprite.next;
        if(before != null)
        {
            before.next = after;
        }
        if(after != null)
        {
            after.prev = before;
        }
        if(sprite == tail)
        {
            tail = before;
        }
        if(sprite == head)
        {
            head = after;
        }
        sprite.next = null;
        sprite.prev = null;
        size--;
    }

    private void rebuild()
    {
    }

    public final synchronized void drawAll(Graphics g, int offsetX, int offsetY)
    {
        if(needsRebuild)
        {
            rebuild();
        }
        Sprite s = (Sprite)head;
        for(; s != null; s = s.next)
        {
            // Hidden sprites are skipped but stay linked.
            if(s.isVisible())
            {
                s.draw(g, offsetX, offsetY);
            }
        }
    }
}
