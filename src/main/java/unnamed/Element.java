package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * An element of a page (or of a chat message sent as elements). Page.prepare places elements in
 * rows: each gets its x in rowX and its row's y, then lays itself out.
 */
public abstract class Element implements Drawable {
    public final byte kind;
    public int x;
    public int y;
    public int rowX;
    public int indent;
    public int color;
    public int state;
    public String text;
    public String label;
    public byte[] action;
    public byte[] rawData;
    /**
     * Set when the element continues the previous element's row.
     */
    public boolean newLine = false;
    public Font font = App.getFont();

    protected Element() {
        this((byte) 0);
    }

    protected Element(byte kind) {
        this.kind = kind;
    }

    public abstract void paint(Graphics g);

    public void paintSelected(Graphics g) {
        paint(g);
    }

    public abstract int getHeight();

    protected int getWidth() {
        return App.screenWidth - 4 - x;
    }

    public boolean isSelectable() {
        return false;
    }

    /**
     * Takes the row's x and y; a FillBox keeps the x it centred itself on.
     */
    public void layout(int startX, int startY, int rowHeight, int top) {
        if (!(this instanceof FillBox)) x = startX;
        y = startY;
    }

    /**
     * The y of the row this element ends on.
     */
    public int getBottom() {
        return y;
    }

    /**
     * The x where the next element of the same row would start.
     */
    public int getNextX() {
        return rowX + getWidth();
    }

    public int getIndent() {
        return indent;
    }

    public boolean contains(int px, int py) {
        return py >= y && py < y + getHeight();
    }

    /**
     * A soft key pressed while this element is selected; true lets the page scroll.
     */
    public boolean handleSoftKey(int keyCode, int gameAction) {
        return true;
    }

    /**
     * Fire on the selected element: runs its action, if it has one.
     */
    public void onSelect() {
        if (action != null) App.runAction(action, null);
    }

    /**
     * Writes the element's value into a form's reply; elements without a value write nothing.
     */
    public void writeTo(DataOutputStream out) throws IOException {
    }
}
