/*
 * Shows a grid of glyphs and inserts the chosen glyph's text into a text box, then returns to the
 * previous screen. The constructor derives the column count from screen width and cell width, and
 * the row count by rounding up. The move methods wrap the selection around the grid. paint and
 * itemAt use the same layout math, so a tap maps to the cell drawn at that spot. The grid scrolls
 * up just enough to keep the selected row visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

public final class ClickHandler extends BaseScreen {
    /**
     * Receives the glyph text on accept, and both cancel and accept make it current on the display
     * again.
     */
    private final TextBox2 textBox;
    private int selectedIndex = 0;
    private int columns = 0;
    private int rows = 0;
    private int itemCount = 0;

    public ClickHandler(TextBox2 inputForm, BaseScreen backTarget) {
        this.textBox = inputForm;
        this.previousScreen = backTarget;
        // Needs screenWidth to be at least one cell wide so that columns is non-zero for the
        // divisions below.
        this.columns = App.screenWidth / Glyphs.cellWidth();
        this.itemCount = Glyphs.count();
        // This rounds up: 23 glyphs in 5 columns give 4 full rows plus one partial row, so 5 rows.
        this.rows = this.itemCount / this.columns;
        this.rows += (this.itemCount % this.columns > 0) ? 1 : 0;
        Yapp.display.setCurrent(App.mainScreen);
    }

    public final void moveUpRow() {
        // From the top row this jumps to the same column in the last row, or to the row above the
        // last when the partial last row has no such column. Example: with 23 items and 5 columns,
        // index 4 gives 20+4=24, which is at least 23, so the result is 19; index 2 gives 22.
        int targetIndex = (this.itemCount - this.itemCount % this.columns) + this.selectedIndex;
        this.selectedIndex = this.selectedIndex - this.columns < 0 ? targetIndex >= this.itemCount ? targetIndex - this.columns : targetIndex : this.selectedIndex - this.columns;
    }

    public final void onUpPress() {
        this.moveUpRow();
    }

    public final void moveDownRow() {
        // From the bottom this wraps to the same column in the top row. Example: with 23 items, 5
        // columns and 5 rows, index 20 gives 20-25+5=0; index 19 gives -1, which is below 0, so
        // the result is 4.
        int targetIndex = this.selectedIndex - this.columns * this.rows + this.columns;
        this.selectedIndex = this.selectedIndex + this.columns < this.itemCount ? this.selectedIndex + this.columns : targetIndex >= 0 ? targetIndex : targetIndex + this.columns;
    }

    public final void onDownPress() {
        this.moveDownRow();
    }

    public final void movePrevious() {
        // Moves back in reading order, so it crosses row ends, and it wraps from the first item to
        // the last.
        this.selectedIndex = this.selectedIndex - 1 < 0 ? this.itemCount - 1 : this.selectedIndex - 1;
    }

    public final void onLeftPress() {
        this.movePrevious();
    }

    public final void moveNext() {
        // Moves forward in reading order, wrapping from the last item to the first.
        this.selectedIndex = this.selectedIndex + 1 < this.itemCount ? this.selectedIndex + 1 : 0;
    }

    public final void onRightPress() {
        this.moveNext();
    }

    /**
     * Returns without inserting anything.
     */
    public final void cancel() {
        Yapp.display.setCurrent(this.textBox);
        App.showScreen(this.previousScreen);
    }

    public final void accept() {
        // A caret at 0 in non-empty text counts as end of text, so the glyph is appended; in empty
        // text it goes in at 0.
        int caretPosition = 0;
        if ((caretPosition = this.textBox.getCaretPosition()) == 0 && this.textBox.getString().length() > 0) {
            caretPosition = this.textBox.getString().length();
        }
        this.textBox.insert(Glyphs.insertText(this.selectedIndex), caretPosition);
        Yapp.display.setCurrent(this.textBox);
        App.showScreen(this.previousScreen);
    }

    /**
     * Gives the text that accept would insert for the current selection.
     */
    public final String selectedText() {
        return Glyphs.insertText(this.selectedIndex);
    }

    public final void paint(Graphics g) {
        int finalClipX = g.getClipX();
        int finalClipY = g.getClipY();
        int finalClipWidth = g.getClipWidth();
        int finalClipHeight = g.getClipHeight();
        // Drawing is confined to the content area and translated so that y=0 is its top.
        g.setClip(0, BaseScreen.contentOffset, App.screenWidth, getAreaHeight());
        g.translate(0, BaseScreen.contentOffset);
        g.setColor(App.currentScreen.colors.background);
        g.fillRect(0, 0, App.screenWidth, getAreaHeight());
        // The grid is centred vertically, never starts above the area, and is then shifted up by
        // the rows past the visible count. Example: area 100 and cell 20 give 5 visible rows; with
        // the selection in row 7, 2 rows are hidden and startY drops by 40.
        int startY = getAreaHeight() / 2 - Glyphs.cellHeight() * this.rows / 2;
        startY = startY < 0 ? 0 : startY;
        int selectedRow = this.selectedIndex / this.columns + 1;
        final int visibleRows = getAreaHeight() / Glyphs.cellHeight();
        int hiddenRows = 0;
        if (selectedRow > visibleRows) {
            hiddenRows = selectedRow - visibleRows;
        }
        startY -= Glyphs.cellHeight() * hiddenRows;
        // Centred horizontally, and reset to this value at the start of each row.
        int startX = App.screenWidth / 2 - Glyphs.cellWidth() * this.columns / 2;
        for (int currentRow = 0; currentRow < this.rows; ++currentRow) {
            for (int currentCol = 0; currentCol < this.columns; ++currentCol) {
                final int glyphIndex = this.columns * currentRow + currentCol;
                // Stops the partial last row early.
                if (glyphIndex >= Glyphs.count()) {
                    break;
                }
                final int insetX = Glyphs.cellWidth() / 2 - Glyphs.glyphWidth(glyphIndex) / 2;
                final int insetY = Glyphs.cellHeight() / 2 - Glyphs.glyphHeight(glyphIndex) / 2;
                if (glyphIndex == this.selectedIndex) {
                    g.setColor(ColorPalette.get(76));
                    // The selection frame sits 2 px outside the glyph's own bounds.
                    g.drawRect(startX + insetX - 2, startY + insetY - 2, Glyphs.glyphWidth(glyphIndex) + 4, Glyphs.glyphHeight(glyphIndex) + 4);
                }
                Glyphs.drawGlyph(g, glyphIndex, startX + insetX, startY + insetY);
                startX += Glyphs.cellWidth();
            }
            // Rows that start below the bottom of the area are not drawn.
            if ((startY += Glyphs.cellHeight()) > getAreaHeight()) {
                break;
            }
            startX = App.screenWidth / 2 - Glyphs.cellWidth() * this.columns / 2;
        }
        g.translate(0, -BaseScreen.contentOffset);
        g.setClip(finalClipX, finalClipY, finalClipWidth, finalClipHeight);
        // Commands are painted after the caller's clip and origin have been restored.
        this.paintCommands(g);
    }

    /**
     * Matches by identity, and leaves the selection unchanged when no glyph's drawable is the
     * given item.
     */
    public final void selectItem(final Drawable item) {
        for (int n = 0; n < Glyphs.count(); ++n) {
            if (Glyphs.getDrawable(n) == item) {
                this.selectedIndex = n;
                break;
            }
        }
    }

    /**
     * Repeats paint's layout, so y must be in the same content-relative space that paint draws in.
     * A hit needs the point to be inside the glyph's own bounds, not just its cell, so a tap in
     * cell padding returns null.
     */
    public final Drawable itemAt(int x, int y) {
        Drawable drawable = null;
        int startY = getAreaHeight() / 2 - Glyphs.cellHeight() * this.rows / 2;
        startY = startY < 0 ? 0 : startY;
        int selectedRow = this.selectedIndex / this.columns + 1;
        final int visibleRows = getAreaHeight() / Glyphs.cellHeight();
        int hiddenRows = 0;
        if (selectedRow > visibleRows) {
            hiddenRows = selectedRow - visibleRows;
        }
        startY -= Glyphs.cellHeight() * hiddenRows;
        int startX = App.screenWidth / 2 - Glyphs.cellWidth() * this.columns / 2;
        for (int currentRow = 0; currentRow < this.rows; ++currentRow) {
            for (int currentCol = 0; currentCol < this.columns; ++currentCol) {
                final int glyphIndex = this.columns * currentRow + currentCol;
                if (glyphIndex >= Glyphs.count()) {
                    break;
                }
                final int glyphX = startX + (Glyphs.cellWidth() / 2 - Glyphs.glyphWidth(glyphIndex) / 2);
                int glyphY = startY + (Glyphs.cellHeight() / 2 - Glyphs.glyphHeight(glyphIndex) / 2);
                if (x >= glyphX && x < glyphX + Glyphs.glyphWidth(glyphIndex) && y >= glyphY && y < glyphY + Glyphs.glyphHeight(glyphIndex)) {
                    drawable = Glyphs.getDrawable(glyphIndex);
                    break;
                }
                startX += Glyphs.cellWidth();
            }
            if (drawable != null) {
                break;
            }
            // Stops where paint stops, so taps on rows that are not drawn find nothing.
            if ((startY += Glyphs.cellHeight()) > getAreaHeight()) {
                break;
            }
            startX = App.screenWidth / 2 - Glyphs.cellWidth() * this.columns / 2;
        }
        return drawable;
    }

    public final String getOkLabel() {
        return "\u041e\u043a";
    }

    public final String getCancelLabel() {
        return "\u041e\u0442\u043c\u0435\u043d\u0430";
    }

    protected final void onKeyPressed(int keyCode) {
    }

    protected final void onKeyReleased(int keyCode) {
    }

    protected final void onFocusChanged(boolean hasFocus) {
    }

    /**
     * Uses the commands of whichever screen App currently shows.
     */
    public final Command2 getCommands() {
        return App.currentScreen.getCommands();
    }

    public final int getKind() {
        return 7;
    }

    public final void onTap(int x, int y) {
        final Drawable item = this.itemAt(x, y);
        // A tap on the already focused glyph accepts it, as fire does.
        if (item != null && item == this.focusedItem) {
            this.accept();
        }
    }
}
