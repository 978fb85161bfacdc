package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * A node of a menu tree. A node with children opens a sub-menu; a leaf either carries an action
 * (a server command in PacketWriter.createHeader form) or is handled by the screen or list item
 * that opened the menu. The open menu is drawn over the screen by paint.
 */
public final class Command2 {
    public final String label;
    public final byte[] action;
    public final byte id;
    public boolean enabled = true;
    private final Vector children = new Vector();
    private Command2 parent;
    private int selected;

    public Command2(String label) {
        this((byte) 0, label, null);
    }

    public Command2(String label, byte[] action) {
        this((byte) 0, label, action);
    }

    public Command2(byte id, String label) {
        this(id, label, null);
    }

    private Command2(byte id, String label, byte[] action) {
        this.id = id;
        this.label = label;
        this.action = action;
    }

    /**
     * Null children are skipped.
     */
    public final void add(Command2 child) {
        if (child != null) {
            children.addElement(child);
        }
    }

    public final Command2 childAt(int index) {
        return (Command2) children.elementAt(index);
    }

    public final boolean hasChildren() {
        return children.size() > 0;
    }

    /**
     * Opens child as a sub-menu of this one and returns it.
     */
    public final Command2 open(Command2 child) {
        child.parent = this;
        child.selected = 0;
        return child;
    }

    public final Command2 getParent() {
        return parent;
    }

    public final Command2 getSelected() {
        return selected < children.size() ? childAt(selected) : null;
    }

    /**
     * Moves the highlight by delta and wraps at both ends.
     */
    public final void move(int delta) {
        int n = children.size();
        if (n > 0) {
            selected = ((selected + delta) % n + n) % n;
        }
    }

    /**
     * Draws this menu as a box in the bottom-left corner above the soft keys.
     */
    public final void paint(Graphics g) {
        int n = children.size();
        if (n == 0) return;
        Font font = App.getFont();
        int lineHeight = App.getLineHeight();
        int width = 0;
        for (int i = 0; i < n; i++) {
            int w = App.textWidth(childAt(i).label + (childAt(i).hasChildren() ? " >" : ""), font);
            if (w > width) width = w;
        }
        width += 10;
        int height = n * lineHeight + 4;
        int top = BaseScreen.getContentBottom() - height;
        g.setColor(ColorPalette.get(50));
        g.fillRect(0, top, width, height);
        g.setColor(ColorPalette.get(16));
        g.drawRect(0, top, width - 1, height - 1);
        for (int i = 0; i < n; i++) {
            Command2 c = childAt(i);
            int y = top + 2 + i * lineHeight;
            if (i == selected) {
                g.setColor(ColorPalette.get(78));
                g.fillRect(1, y, width - 2, lineHeight);
            }
            App.drawText(g, 5, y + 1, c.label + (c.hasChildren() ? " >" : ""),
                    c.enabled ? ColorPalette.get(16) : ColorPalette.get(60));
        }
    }

    public final String toString() {
        return label;
    }
}
