package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.App;

/**
 * A list item with image and action ID.
 */
public final class ImageItem extends Element {

    /**
     * Icon ID, for use by clients or skins.
     */
    public final int iconId;

    /**
     * Image to display.
     */
    private Image icon;

    /**
     * Creates a new image item that will display the specified image.
     *
     * @param id         Image ID.
     * @param actionId   Action ID.
     * @param anImage    Image object for this item.
     */
    public ImageItem(int id, byte[] actionId, Image anImage) {
        this.iconId = id;
        this.action = actionId;
        this.icon = anImage;
    }

    /**
     * Paints this item when it is not selected.
     */
    public final void paint(Graphics graphics) {
        // Drawn one pixel right of x. Anchor 0 is read by MIDP as top-left.
        graphics.drawImage(icon, x + 1, y,
            0);
    }

    /**
     * Paints this item when it is selected (with a highlighted background).
     */
    public final void paintSelected(Graphics graphics) {
        graphics.setColor(ColorPalette.get(52));
        // The band spans the full screen width and extends 2 pixels above and below the icon. For
        // example, a 16-pixel icon gets a 20-pixel band starting at y-2.
        graphics.fillRect(1, y - 2, App.screenWidth, this.icon.getHeight() + 4);
        graphics.drawImage(icon, x + 1, y,
            0);
    }

    /**
     * Returns icon width.
     */
    protected final int getWidth() {
        return this.icon.getWidth();
    }

    /**
     * Returns icon height.
     */
    public final int getHeight() {
        return this.icon.getHeight();
    }

    /**
     * Image items are focusable.
     */
    public final boolean isSelectable() {
        return true;
    }

    /**
     * Centres the item horizontally and places it near the top.
     *
     * @param x1 ignored.
     * @param y1 ignored.
     * @param x2 ignored.
     * @param y2 ignored.
     */
    public final void layout(int x1, int y1, int x2, int y2) {
        // The shift binds after the additions, so it halves the whole sum. For example, screen
        // 176, icon 32, edge 8 gives (176-32-8)>>1 = 68.
        this.x = App.screenWidth
            - icon.getWidth()
            - App.edgeImage.getWidth()
            >> 1;
        // Always 3 pixels from the top, whatever bounds are passed in.
        this.y = 3;
    }
}
