package unnamed;

/**
 * Marks what SpriteList can link; the links themselves are Sprite's next and prev fields.
 */
public interface Node
{
}
