/*
 * Maps emoticon text codes to single private-use characters and back, and draws a line of such
 * text with sprites in place of those characters. convert runs before text is stored in a message,
 * and codes runs when the text is read back. init loads one sprite per code. Until init runs, the
 * sprite array is empty, so the size methods fall back to 12 pixels and drawGlyph draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * The emoticons: their text codes, and the sprites drawn in their place. In a message text each
 * code is kept as one private-use character (FIRST + index) so that it is drawn as its sprite.
 */
public final class Glyphs {
    private static final String[] CODES = {
        ":)", ":(", ";)", ":D", ":P", ":O", ":*", "8)", ":'(", ":|", "]:>", "<3"
    };
    private static final char FIRST = '\uE000';
    private static AnimatedSprite[] sprites = new AnimatedSprite[0];

    private Glyphs() {
    }

    public static void init() {
        sprites = new AnimatedSprite[CODES.length];
        for (int i = 0; i < CODES.length; i++) {
            // Sprite i is loaded from "/glyphs/i.png", so its index matches the position of its
            // code in CODES.
            sprites[i] = new AnimatedSprite("/glyphs/" + i + ".png", "12\t12", "0,0", "0", "1000");
        }
    }

    public static int count() {
        return CODES.length;
    }

    /**
     * Replaces every glyph code in text with its glyph character.
     */
    public static String convert(String text) {
        if (text == null) return null;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            int found = -1;
            // At each position the first code in array order that matches wins; for example "hi
            // :)" becomes "hi " followed by the character FIRST + 0.
            for (int g = 0; g < CODES.length && found < 0; g++) {
                if (text.startsWith(CODES[g], i)) found = g;
            }
            if (found >= 0) {
                sb.append((char) (FIRST + found));
                // Skips the whole code, so its characters are not matched again.
                i += CODES[found].length();
            } else {
                sb.append(text.charAt(i++));
            }
        }
        return sb.toString();
    }

    /**
     * The reverse of convert.
     */
    public static String codes(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // Ordinary characters lie below FIRST, so g is negative for them and they are copied
            // unchanged; unlike convert, text must not be null here.
            int g = text.charAt(i) - FIRST;
            if (g >= 0 && g < CODES.length) sb.append(CODES[g]);
            else sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    public static String insertText(int index) {
        return CODES[index];
    }

    public static int glyphWidth(int index) {
        return sprites.length > index ? sprites[index].getWidth() : 12;
    }

    public static int glyphHeight(int index) {
        return sprites.length > index ? sprites[index].getHeight() : 12;
    }

    public static int cellWidth() {
        return 22;
    }

    public static int cellHeight() {
        return 22;
    }

    public static Drawable getDrawable(int index) {
        // No length check here, so calling this before init fails for any index.
        return sprites[index];
    }

    public static void drawGlyph(Graphics g, int index, int x, int y) {
        if (sprites.length > index) sprites[index].draw(g, x, y);
    }

    /**
     * Draws a line of message text, glyph characters as their sprites.
     */
    public static void drawText(Graphics g, int x, int y, String line, int color) {
        StringBuffer run = new StringBuffer();
        // The loop runs one step past the end, so the last run of plain text is still drawn.
        for (int i = 0; i <= line.length(); i++) {
            int glyph = i < line.length() ? line.charAt(i) - FIRST : -1;
            if (i == line.length() || (glyph >= 0 && glyph < CODES.length)) {
                String part = run.toString();
                App.drawText(g, x, y, part, color);
                x += App.textWidth(part, App.getFont());
                run.setLength(0);
                if (i < line.length()) {
                    // Each glyph first flushes the pending text, then draws at the advanced x and
                    // adds a 1-pixel gap; before init, "ab" plus glyph 0 plus "c" puts "c" at the
                    // width of "ab" plus 13.
                    drawGlyph(g, glyph, x, y);
                    x += glyphWidth(glyph) + 1;
                }
            } else {
                run.append(line.charAt(i));
            }
        }
    }
}
