/*
 * Draws and toggles a check box or, when given a group id of 0 or more, a radio button registered
 * with RadioGroup.get of that id. toggle keeps at most one button of a group checked by clearing
 * the group before checking. draw picks a circle or square and its colours from group membership,
 * checked state and selection. writeState saves only the checked flag.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

public final class ToggleItem
extends Element {
    public boolean checked = false;
    private final RadioGroup group;

    /**
     * Convenience form with group id -1, which always gives an independent check box.
     */
    public ToggleItem(String label, boolean checked) {
        this((byte) 0, checked, label, 0, (byte) -1);
    }

    public ToggleItem(byte kind, boolean checked, String label, int index, byte groupId) {
        super((byte)0);
        this.checked = checked;
        this.label = label;
        this.indent = 0;
        if (groupId >= 0) {
            RadioGroup radioGroup;
            this.group = radioGroup = RadioGroup.get(groupId);
            radioGroup.add(this);
        } else {
            this.group = null;
        }
    }

    /**
     * Height and box size are both half the base font height, so the box is square.
     */
    public final int getHeight() {
        return App.baseFont.getHeight() / 2;
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void writeTo(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeBoolean(this.checked);
    }

    public final void onSelect() {
        // A radio button can only be switched on; switching it on clears the rest of its group
        if (this.group != null) {
            if (this.checked) {
                return;
            }
            this.group.uncheckAll();
        }
        // A check box flips. A radio button is set to true, since an already checked one returned
        // above.
        this.checked = this.group != null ? true : !this.checked;
    }

    public final void paint(Graphics graphics) {
        this.draw(graphics, false);
    }

    public final void paintSelected(Graphics graphics) {
        this.draw(graphics, true);
    }

    private void draw(Graphics graphics, boolean selected) {
        // Radio buttons are drawn as circles, check boxes as squares
        if (this.checked) {
            // Checked uses one fill colour; unchecked uses a lighter or selected-state background.
            graphics.setColor(ColorPalette.get(62));
            if (this.group != null) {
                graphics.fillArc(this.x, this.y, this.getItemSize(), this.getHeight(), 0, 360);
            } else {
                graphics.fillRect(this.x, this.y, this.getItemSize(), this.getHeight());
            }
        } else {
            graphics.setColor(selected ? ColorPalette.get(59) : ColorPalette.get(58));
            if (this.group != null) {
                graphics.fillArc(this.x, this.y, this.getItemSize(), this.getHeight(), 0, 360);
            } else {
                graphics.fillRect(this.x, this.y, this.getItemSize(), this.getHeight());
            }
        }
        graphics.setColor(selected ? ColorPalette.get(61) : ColorPalette.get(60));
        if (this.group != null) {
            // The outline is one pixel smaller because MIDP drawArc and drawRect cover width plus
            // one and height plus one pixels.
            graphics.drawArc(this.x, this.y, this.getItemSize() - 1, this.getHeight() - 1, 0, 360);
        } else {
            graphics.drawRect(this.x, this.y, this.getItemSize() - 1, this.getHeight() - 1);
        }
        if (this.label != null) {
            // The label sits App.spacing to the right of the box and is centred vertically on the
            // box by the default font's height.
            App.drawText(graphics, this.x + this.getItemSize() + App.spacing, this.y + (this.getHeight() - App.getFontHeight(App.getFont())) / 2, App.screenWidth - this.getItemSize(), this.label, false, ColorPalette.get(77));
        }
    }

    protected final int getItemSize() {
        return App.baseFont.getHeight() / 2;
    }
}
