/*
 * A page button whose selection hands its action bytes and the page on show to App.runAction,
 * which runs the action locally or sends it with the values of that page's elements.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * A button of a page that runs its action with the values of the page it stands on.
 */
public final class ActionButton extends Element {
    public ActionButton(String label, byte[] action) {
        super((byte) 9);
        this.label = label;
        this.action = action;
    }

    public final int getHeight() {
        return App.buttonImage.getHeight();
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void paint(Graphics g) {
        draw(g, false);
    }

    public final void paintSelected(Graphics g) {
        draw(g, true);
    }

    private void draw(Graphics g, boolean selected) {
        g.drawImage(selected ? App.buttonImageFocused : App.buttonImage, x, y, Graphics.TOP | Graphics.LEFT);
        // The label is centred across the unfocused image's width, and vertically in its height.
        App.drawText(g, x, y + (getHeight() - App.getFontHeight()) / 2, App.buttonImage.getWidth(), label, true,
                ColorPalette.get(38));
    }

    /**
     * Takes the page the page screen shows at the moment of selection.
     */
    public final void onSelect() {
        App.runAction(action, App.scrollMenu.currentPage);
    }
}
