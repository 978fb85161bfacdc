package unnamed;

import ru.calravo.mobile.App;

/**
 * The skin's colours by index, and the colours a screen paints with.
 */
public final class ColorPalette {
    private static final int[] colors = new int[100];

    /**
     * Colours of one screen; the palette that init builds is the default one.
     */
    public static ColorPalette defaults;

    public final int background;

    private ColorPalette(int background) {
        this.background = background;
    }

    /**
     * Fills the table: light background, dark text, blue selection. Indexes that the skin does
     * not name stay black.
     */
    public static void init() {
        colors[14] = 0x8090A0; // dividers and rules
        colors[16] = 0x000000; // list and header text
        colors[38] = 0x202020; // button text
        colors[50] = 0xFFFFFF; // background
        colors[51] = 0x303030; // wait text
        colors[52] = 0xB8D0F0; // selection band
        colors[58] = 0xFFFFFF; // unchecked box
        colors[59] = 0xE0ECFF; // unchecked box, selected
        colors[60] = 0x808080; // box outline, disabled text
        colors[61] = 0x2050A0; // box outline, selected
        colors[62] = 0x2050A0; // checked box
        colors[69] = 0xFFFFFF; // footer middle label
        colors[70] = 0xE0E0E0; // footer side labels
        colors[75] = 0x2050A0; // image frame
        colors[76] = 0x2050A0; // glyph frame
        colors[77] = 0x000000; // check box label
        colors[78] = 0xB8D0F0; // list selection
        colors[82] = 0x000000; // contact name
        defaults = new ColorPalette(colors[50]);
    }

    public static int get(int index) {
        return colors[index];
    }

    /**
     * Scales a size given for a 240-pixel-wide screen to this screen's width.
     */
    public static int scale(int value) {
        return App.screenWidth > 0 ? value * App.screenWidth / 240 : value;
    }
}
