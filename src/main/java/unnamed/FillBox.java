package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.App;

/**
 * Simple colored rectangle, for decoration purposes.
 */
public final class FillBox extends Element {
    private int fillWidth;
    private int fillHeight;

    /**
     * Constructs an image element without an image.
     */
    public FillBox() {
        this.x = (App.screenWidth / 2
            - ((Image) null).getWidth() / 2);
        this.fillWidth = ((Image) null).getWidth();
        this.fillHeight = ((Image) null).getHeight();
        super.color = -1;
    }

    /**
     * Constructs generic filler element with given geometry.
     *
     * @param width  Filler width.
     * @param height Filler height.
     * @param color  Background color.
     */
    public FillBox(final int width, final int height, final int color) {
        this.fillWidth = width;
        this.fillHeight = height;
        super.color = color;
        // Centred in the screen width minus the scroll image, then shifted one pixel right. For
        // example, screen 176, scroll image 6, width 20: (176-6)/2 - 10 + 1 = 76.
        this.x = ((App.screenWidth
            - App.scrollImage.getWidth()) / 2
            - width / 2 + 1);
    }

    protected final int getWidth() {
        return fillWidth;
    }

    public final int getHeight() {
        return fillHeight;
    }

    public final boolean isSelectable() {
        return false;
    }

    /**
     * Just ignores any call to this method.
     *
     * @param g ignored.
     */
    public final void paintSelected(final Graphics g) {}

    public final void paint(final Graphics g) {
        // Color -1 takes the image branch. Any other negative color paints nothing, so FillBox(20,
        // 6, -2) acts as an invisible spacer.
        if (super.color == -1) {
            g.drawImage(null, super.x,
                super.y, 0);
        } else if (super.color >= 0) {
            g.setColor(super.color);
            g.fillRect(super.x,
                super.y, this.fillWidth, this.fillHeight);
        }
    }
}
