/*
 * A selectable form row that shows its text, or the fixed label when the text is empty, over a
 * button image with an arrow. Selecting it opens a GroupPickForm built from it, and writeTo saves
 * only its text.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

public final class TextButton extends Element {
    private final String label;
    public final String[] items;
    private final int padding;
    private final int buttonY;

    public TextButton(byte type, String text, String label, int id, String[] items) {
        super(((byte)0));
        this.label= label;
        this.text= text;
        state=0;
        this.items= items;
        padding= 3;
        // The vertical inset that centres one font line in the button image: an image of 30 with a
        // font of 16 gives 7.
        buttonY= (App.buttonImage.getHeight() - App.getFontHeight(App.getFont())) / 2;
    }

    /**
     * The width left for text is the screen width minus 4 px, the icon width and two arrow widths.
     */
    protected final int getTextWidth() {
        return App.screenWidth - (4) - App.iconImage.getWidth() - 2 * App.arrow.getWidth();
    }

    public final int getHeight() {
        return App.buttonImage.getHeight();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void onSelect() {
        new GroupPickForm(this);
    }

    /**
     * Only the text is written; the label and items are not.
     */
    public final void writeTo(DataOutputStream dos) throws IOException {
        dos.writeUTF(this.text);
    }

    public final void paint(Graphics g) {
        this.paintButton(g, false);
    }

    public final void paintSelected(Graphics g) {
        this.paintButton(g, true);
    }

    private void paintButton(Graphics g, boolean drawFocused) {
        // The label is used when the text is null or empty.
        String label2show= this.label;
        if ((this.text != null) && (this.text.length() > 0)) {
            label2show= this.text;
        }

        if (drawFocused) {
            // The arrow sits one arrow width in from the image's right
            // edge, centred vertically.
            g.drawImage(App.buttonImageFocused, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(App.arrowFocused, x + App.buttonImage.getWidth() - 2 * App.arrowFocused.getWidth(), y + App.buttonImage.getHeight() / 2 - App.arrowFocused.getHeight() / 2, 0);
        } else {
            g.drawImage(App.buttonImage, x, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(App.arrow, x + App.buttonImage.getWidth() - 2 * App.arrow.getWidth(), y + App.buttonImage.getHeight() / 2 - App.arrow.getHeight() / 2, 0);
        }

        // The text starts padding px from the left and is given getTextWidth as its width.
        App.drawText(g, x + padding, y + buttonY, getTextWidth(), label2show, false, ColorPalette.get(38));
    }
}
