package unnamed;

/**
 * Something a screen shows and lets the user pick by key or pointer: a list row, a page element,
 * a chat message or a glyph. Screens compare picked items by identity.
 */
public interface Drawable {
}
