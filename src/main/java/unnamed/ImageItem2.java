/*
 * Holds one picture as a selectable element, given either encoded bytes or a ready Image. layout
 * decodes the bytes on its first call and shrinks the picture, keeping its proportions, to fit the
 * screen area between the top and bottom bars. It then sets x from the alignment code. paint and
 * paintSelected draw the picture at the element's x and y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.calravo.mobile.App;

/**
 * Класс ImageItem2 содержит картинку.
 * <p/>
 * Основан на классе Element.
 */
public final class ImageItem2 extends Element {
    /**
     * Placement code read by layout: 0 puts the picture at the left with a 2-pixel margin, 1
     * centres it, and 2 aligns it to the right. Any other value leaves x unchanged.
     */
    private int alignment;
    /**
     * Encoded picture bytes, decoded by layout only while image is still null.
     */
    private byte[] imageData;
    private Image image;

    /**
     * Конструктор элемента. В конструктор в качестве входного параметра передается массив байт.
     *
     * @param imagedata Блок байт, содержащий закодированную картинку
     */
    public ImageItem2(byte[] imagedata) {
        this.imageData = imagedata;
        // Elements built from bytes are centred by default, and their image is created later in
        // layout.
        this.alignment = 1;
    }

    public ImageItem2(byte itemType, byte alignment, byte[] rawData, Image image) {
        super((byte) 0);
        this.alignment = alignment;
        this.rawData = rawData;
        this.image = image;
    }

    /**
     * Resizes by nearest-neighbour sampling. For each output pixel the clip is narrowed to that
     * one pixel, and the whole source is drawn shifted so that source pixel
     * x*originalwidth/outerwidth lands on it. For a 200-wide source scaled to 100, output x=10
     * uses offset -10, so source pixel 20 shows. A zero size means the screen width, or the height
     * between the bars.
     */
    public static Image scaleImage(Image src, int outwidth, int outheight) {
        int originalwidth = src.getWidth();
        int originalheight = src.getHeight();
        int outerwidth = outwidth;
        int outerheight = outheight;
        if (outwidth == 0) {
            outerwidth = App.screenWidth;
        }
        if (outheight == 0) {
            outerheight = App.screenHeight - App.topBarImage.getHeight()
                    - App.bottomBarImage.getHeight();
        }

        Graphics graphics;
        Image output = Image.createImage(outerwidth, outerheight);
        graphics = output.getGraphics();

        for (int y = 0; y < outerheight; ++y) {
            for (int x = 0; x < outerwidth; ++x) {
                graphics.setClip(x, y, 1, 1);
                graphics.drawImage(src, x - x * originalwidth / outerwidth,
                        y - y * originalheight / outerheight,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        // Returns an immutable copy of the mutable drawing buffer.
        return Image.createImage(output);
    }

    public final void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT
                    | Graphics.TOP);
        }
    }

    public final void paintSelected(Graphics g) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT
                    | Graphics.TOP);
        }
        g.setColor(ColorPalette.get(75));
        g.drawRect(x - 1, y - 1,
                1 + image.getWidth(), 1 + image.getHeight());
    }

    protected final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void layout(int startX, int startY, int inwidth, int inheight) {
        int outwidth;
        int outheight;

        if (image == null) {
            image = Image.createImage(imageData, 0, imageData.length);
            // Only a picture taller than the free height, or wider than the screen, is scaled.
            if (image.getHeight() > App.screenHeight
                    - App.topBarImage.getHeight()
                    - App.bottomBarImage.getHeight() ||
                    image.getWidth() > App.screenWidth) {
                // Cross-multiplied aspect test that is true when height is the limiting side. With
                // screen width 240, free height 280 and a 480x400 picture, 280*480=134400 is not
                // below 240*400=96000. Width wins, giving 240x200.
                if ((App.screenHeight
                        - App.topBarImage.getHeight()
                        - App.bottomBarImage.getHeight())
                        * image.getWidth() <
                        App.screenWidth
                                * image.getHeight()) {
                    outheight = App.screenHeight
                            - App.topBarImage.getHeight()
                            - App.bottomBarImage.getHeight();
                    outwidth = outheight * image.getWidth() / image.getHeight();

                } else {
                    outwidth = App.screenWidth;
                    outheight = outwidth * image.getHeight() / image.getWidth();
                }
                image = scaleImage(image, outwidth, outheight);
            }
        }
        switch (alignment) {
            case 0:
                x = 2;
                return;

            case 1:
                // Centres within the screen width minus the side bar width.
                x = (App.screenWidth - App.sideBarImage.getWidth() - image.getWidth()) / 2;
                return;

            case 2:
                x = App.screenWidth - 2 - App.sideBarImage.getWidth()
                        - image.getWidth();
                return;
        }
    }
}
