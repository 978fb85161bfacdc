/*
 * A page element that draws a horizontal rule 5 pixels tall, with the line through its middle row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * A horizontal rule across a page.
 */
public final class Divider extends Element {
    public Divider() {
        super((byte) 2);
    }

    public final int getHeight() {
        return 5;
    }

    public final void paint(Graphics g) {
        g.setColor(ColorPalette.get(14));
        // The rule runs from the element's x to 4 pixels short of the right edge, at the middle of
        // its height.
        g.drawLine(x, y + 2, App.screenWidth - 4, y + 2);
    }
}
