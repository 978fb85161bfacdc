/*
 * A page input field that shows its value in a box and edits it in a full-screen TextBox. The
 * value lives in the inherited text field. onSelect opens the TextBox with this element as the
 * listener. commandAction keeps the new string only on OK, returns to the main screen, and sets
 * BaseScreen.dirty. writeTo sends the value in a form reply.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

/**
 * An input field of a page: shows its value in a box (a password as stars) and opens a text box
 * titled with its label to edit it.
 */
public final class InputParams extends Element implements CommandListener {
    /**
     * The TextField constraint flags, passed unchanged to the editing TextBox; the PASSWORD bit
     * also makes paint show stars.
     */
    private final int constraints;

    public InputParams(String label, String value, int constraints) {
        super((byte) 3);
        this.label = label;
        // A null value becomes empty, so drawing, editing and writeUTF all get a string.
        this.text = value == null ? "" : value;
        this.constraints = constraints;
    }

    public final int getHeight() {
        return App.getLineHeight() + 4;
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
        // The side bar image's width is left free on the right of the box.
        int width = App.screenWidth - 4 - x - App.sideBarImage.getWidth();
        g.setColor(selected ? ColorPalette.get(59) : ColorPalette.get(58));
        // The fill is one pixel shorter than the height and the outline two, which leaves a gap
        // below the box before the next row.
        g.fillRect(x, y, width, getHeight() - 1);
        g.setColor(selected ? ColorPalette.get(61) : ColorPalette.get(60));
        g.drawRect(x, y, width - 1, getHeight() - 2);
        String shown = text;
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) stars.append('*');
            shown = stars.toString();
        }
        App.drawText(g, x + 3, y + 2, width - 6, shown, false, ColorPalette.get(16));
    }

    public final void onSelect() {
        // The editor allows at most 256 characters and starts from the current value.
        TextBox box = new TextBox(label, text, 256, constraints);
        box.addCommand(Filter.CMD_OK);
        box.addCommand(Filter.CMD_CANCEL);
        box.setCommandListener(this);
        Yapp.display.setCurrent(box);
    }

    public final void commandAction(Command command, Displayable box) {
        // Cancel leaves the old value; the return to the main screen happens for any command.
        if (command == Filter.CMD_OK) text = ((TextBox) box).getString();
        Yapp.display.setCurrent(App.mainScreen);
        BaseScreen.dirty = true;
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        // writeUTF writes a two-byte length and then the modified UTF-8 bytes.
        out.writeUTF(text);
    }
}
