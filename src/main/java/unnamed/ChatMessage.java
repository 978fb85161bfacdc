/*
 * Holds one chat message, either converted text or a list of page elements, with its direction,
 * offline flag, read flag and time. The message lays itself out lazily on its first getHeight call
 * and caches the result. paint draws a header line with the time, arrow and offline mark, then the
 * wrapped text lines or the elements. getText turns glyph characters back into their codes, or
 * joins the elements' strings.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * One message of a chat: text (with glyph characters from Glyphs.convert) or a list of page
 * elements, its direction, whether it was kept offline, whether it has been read, and its time.
 */
public final class ChatMessage implements Drawable {
    private final String text;
    private final Vector elements;
    public final boolean outgoing;
    public final boolean offline;
    public boolean read;
    public final long timestamp;
    /**
     * Wrapped text lines, filled once by layout and reused after that; for element messages it
     * stays empty.
     */
    private String[] lines;

    public ChatMessage(String text, boolean outgoing, boolean offline, boolean read, long timestamp) {
        this(text, null, outgoing, offline, read, timestamp);
    }

    public ChatMessage(Vector elements, boolean outgoing, boolean offline, boolean read, long timestamp) {
        this(null, elements, outgoing, offline, read, timestamp);
    }

    private ChatMessage(String text, Vector elements, boolean outgoing, boolean offline, boolean read,
            long timestamp) {
        this.text = text;
        this.elements = elements;
        this.outgoing = outgoing;
        this.offline = offline;
        this.read = read;
        this.timestamp = timestamp;
    }

    public final void markRead() {
        read = true;
    }

    /**
     * The text with glyphs turned back into their codes; element messages give their texts.
     */
    public final String getText() {
        // Element messages skip this branch: each element gives its text, or its label when text
        // is null, and the parts are joined with single spaces.
        if (text != null) return Glyphs.codes(text);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size(); i++) {
            Element e = (Element) elements.elementAt(i);
            String part = e.text != null ? e.text : e.label;
            if (part != null) sb.append(sb.length() > 0 ? " " : "").append(part);
        }
        return sb.toString();
    }

    /**
     * Older messages sort first.
     */
    public final int compareTo(ChatMessage other) {
        // Comparing instead of subtracting keeps the sign right even when the difference of the
        // two longs does not fit in an int.
        return timestamp < other.timestamp ? -1 : timestamp > other.timestamp ? 1 : 0;
    }

    private void layout() {
        // Lines are computed only once, so a later change of App.screenWidth does not rewrap them.
        if (lines != null) return;
        if (text != null) {
            // Ten pixels narrower than the screen: text is drawn from x = 6, which leaves a margin
            // on the right.
            lines = Label.wrap(text, App.screenWidth - 10);
        } else {
            lines = new String[0];
            int y = 0;
            for (int i = 0; i < elements.size(); i++) {
                Element e = (Element) elements.elementAt(i);
                // Element y values are relative to the first element, because paint translates the
                // Graphics to the element area before drawing.
                e.layout(4, y, 0, 0);
                y += e.getHeight() + 2;
            }
        }
    }

    /**
     * A time line, then the text lines or the elements.
     */
    public final short getHeight() {
        layout();
        // The header line, the text lines and 4 pixels of padding; with a line height of 15 and
        // two text lines this is 15 * 3 + 4 = 49.
        int height = App.getLineHeight() * (1 + lines.length) + 4;
        for (int i = 0; elements != null && i < elements.size(); i++) {
            height += ((Element) elements.elementAt(i)).getHeight() + 2;
        }
        return (short) height;
    }

    /**
     * Draws the message from y and returns the y below it.
     */
    public final int paint(Graphics g, short y, boolean selected) {
        // getHeight runs layout first, so lines is set before the loop below reads it.
        int height = getHeight();
        if (selected) {
            g.setColor(ColorPalette.get(78));
            g.fillRect(0, y, App.screenWidth, height);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));
        int minute = calendar.get(Calendar.MINUTE);
        // The hour is not padded and the minute is: 9 hours and 5 minutes gives "9:05".
        String head = (outgoing ? "» " : "« ") + calendar.get(Calendar.HOUR_OF_DAY) + ":"
                + (minute < 10 ? "0" : "") + minute + (offline ? " (оффлайн)" : "");
        App.drawText(g, 2, y + 2, head, outgoing ? ColorPalette.get(61) : ColorPalette.get(60));
        int lineY = y + 2 + App.getLineHeight();
        for (int i = 0; i < lines.length; i++) {
            Glyphs.drawText(g, 6, lineY, lines[i], ColorPalette.get(16));
            lineY += App.getLineHeight();
        }
        for (int i = 0; elements != null && i < elements.size(); i++) {
            Element e = (Element) elements.elementAt(i);
            // Elements draw at their own relative y, so the origin moves down to lineY and is
            // restored afterwards.
            g.translate(0, lineY);
            e.paint(g);
            g.translate(0, -lineY);
            lineY += e.getHeight() + 2;
        }
        return y + height;
    }
}
