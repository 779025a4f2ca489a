package unnamed;

/**
 * A Node that SpriteList draws.
 */
public interface Drawable
    extends Node
{
}
