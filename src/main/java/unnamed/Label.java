/*
 * A page label. layout places it and wraps its text to the width left after the x offset, the
 * right margin and the side bar image. getHeight is one line per wrapped line, and one line before
 * any wrapping. paint wraps lazily if layout has not run, but then without leaving room for the
 * side bar.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * Text of a page, wrapped at word breaks to the screen width.
 */
public final class Label extends Element {
    private String[] lines;

    public Label(String text) {
        super((byte) 1);
        this.text = text;
    }

    public final void layout(int startX, int startY, int rowHeight, int top) {
        super.layout(startX, startY, rowHeight, top);
        lines = wrap(text, App.screenWidth - 4 - x - App.sideBarImage.getWidth());
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can and at newlines always.
     */
    static String[] wrap(String text, int width) {
        Vector result = new Vector();
        // A null text is treated as empty and gives one blank line; each empty paragraph also
        // gives a blank line.
        String[] paragraphs = StringUtil.split(text == null ? "" : text, "\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            while (App.textWidth(rest, App.getFont()) > width && rest.length() > 1) {
                int cut = rest.length() - 1;
                while (cut > 1 && App.textWidth(rest.substring(0, cut), App.getFont()) > width) cut--;
                int space = rest.lastIndexOf(' ', cut);
                // Breaks at the last space at or before cut; a word with no earlier space is split
                // mid-word.
                if (space > 0) cut = space;
                result.addElement(rest.substring(0, cut));
                // trim drops the space at the break. For example, if "hello wo" fits, the space at
                // 5 gives "hello", then "world".
                rest = rest.substring(cut).trim();
            }
            result.addElement(rest);
        }
        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    public final int getHeight() {
        return (lines == null ? 1 : lines.length) * App.getLineHeight();
    }

    public final void paint(Graphics g) {
        if (lines == null) lines = wrap(text, App.screenWidth - 4 - x);
        for (int i = 0; i < lines.length; i++) {
            App.drawText(g, x, y + i * App.getLineHeight(), lines[i], ColorPalette.get(16));
        }
    }
}
