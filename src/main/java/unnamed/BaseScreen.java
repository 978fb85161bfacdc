package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * A screen that App paints between its top bar (title) and bottom bar (soft keys), and that gets
 * the keys and pointer events App does not take for its menu. The static part is the layout
 * shared by every screen and list.
 */
public abstract class BaseScreen {
    /**
     * While set, App shows the wait screen instead of the current one.
     */
    public static boolean loading = false;

    /**
     * Set by forms that change what a screen shows; App repaints and clears it.
     */
    public static boolean dirty = false;

    /**
     * Y of the content area, below the top bar.
     */
    public static int contentOffset = 0;

    /**
     * The first item of every row menu: open a contact's chat, or expand or collapse a group.
     */
    public static final Command2 selectItem = new Command2((byte) 1, "Выбрать");

    public BaseScreen previousScreen;
    public boolean needsRepaint = false;
    public boolean closed = false;
    public ColorPalette colors = ColorPalette.defaults;
    public ColorPalette settings;

    /**
     * Pointer state: where a drag started (-1 when none) and the item pressed and under focus.
     */
    protected int dragStartY = -1;
    protected Drawable pressedItem;
    protected Drawable focusedItem;

    /**
     * Content area as a screen with a header lays it out: top y, height and the shift applied to
     * what scrolls.
     */
    protected int topY;
    protected int areaHeight;
    protected int translateY;
    protected boolean activated = false;
    protected boolean selectionChanged = false;

    /**
     * Page stack state shared by every page screen: a back key while a page is restored skips the
     * next push.
     */
    protected static boolean restorePending = false;
    protected static boolean skipPush = false;

    /**
     * Lays out the content area from the skin's bars.
     */
    public static void init() {
        contentOffset = App.topBarImage.getHeight();
    }

    public static int getTop() {
        return contentOffset;
    }

    public static int getAreaHeight() {
        return App.screenHeight - contentOffset - App.bottomBarImage.getHeight();
    }

    public static int getContentBottom() {
        return contentOffset + getAreaHeight();
    }

    public abstract void paint(Graphics g);

    public int getKind() {
        return 0;
    }

    public String getTitle() {
        return ServiceAccount.getTitle();
    }

    /**
     * The menu that the left soft key opens, or null.
     */
    public Command2 getCommands() {
        return null;
    }

    /**
     * Soft key labels; a screen that gives an OK label takes the left soft key itself (accept).
     */
    public String getOkLabel() {
        return null;
    }

    public String getCancelLabel() {
        return "Назад";
    }

    /**
     * Default key handling: the four directions, fire, and 1/3 as page up and down.
     */
    public void handleKey(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM1) {
            pageUp();
        } else if (keyCode == Canvas.KEY_NUM3) {
            pageDown();
        } else if (gameAction == Canvas.UP) {
            onUpPress();
        } else if (gameAction == Canvas.DOWN) {
            onDownPress();
        } else if (gameAction == Canvas.LEFT) {
            onLeftPress();
        } else if (gameAction == Canvas.RIGHT) {
            onRightPress();
        } else if (gameAction == Canvas.FIRE) {
            accept();
        }
    }

    public void onUpPress() {
    }

    public void onDownPress() {
    }

    public void onLeftPress() {
    }

    public void onRightPress() {
    }

    public void pageUp() {
    }

    public void pageDown() {
    }

    public void accept() {
    }

    /**
     * Right soft key when the screen gives a cancel label and has nothing else to go back to.
     */
    public void cancel() {
        goBack();
    }

    public void goBack() {
        deactivate();
    }

    public void activate() {
    }

    public void deactivate() {
    }

    /**
     * Item under a point of the content area, for the pointer.
     */
    public Drawable getItemAt(int x, int y) {
        return null;
    }

    public void select(Drawable item) {
    }

    /**
     * A tap: pointer released over the item it was pressed on.
     */
    public void onTap(int x, int y) {
        Drawable item = getItemAt(x, y);
        if (item != null && item == pressedItem) {
            select(item);
            accept();
        }
    }

    protected void scrollBy(int delta) {
    }

    private int lastPointerY;

    /**
     * Pointer down at content y: remembers the item under it.
     */
    public final void pressedItemAt(int x, int y) {
        pressedItem = getItemAt(x, y);
        dragStartY = -1;
        lastPointerY = y;
    }

    /**
     * A move of more than a few pixels starts a drag, which scrolls the content.
     */
    public final void dragTo(int y) {
        if (dragStartY == -1 && Math.abs(y - lastPointerY) < 5) return;
        if (dragStartY == -1) dragStartY = lastPointerY;
        scrollBy(lastPointerY - y);
        lastPointerY = y;
    }

    /**
     * What runs the leaves of this screen's menu: the screen itself, or a list row.
     */
    public Object getMenuOwner() {
        return this;
    }

    /**
     * A leaf without an action from this screen's own menu: the page's back item.
     */
    public void run(Command2 item) {
        goBack();
    }

    public void release() {
        pressedItem = null;
        focusedItem = null;
        dragStartY = -1;
    }

    /**
     * Height of the title bar; a screen sets its content area below it.
     */
    public int getHeaderHeight() {
        return contentOffset;
    }

    public final void setHeaderHeight(int height) {
        topY = height;
        areaHeight = App.screenHeight - height - App.bottomBarImage.getHeight();
    }

    public void paintHeader(Graphics g) {
        g.drawImage(App.topBarImage, 0, 0, 0);
        String title = getTitle();
        if (title != null) {
            App.drawText(g, 2, (contentOffset - App.getFontHeight()) / 2, App.screenWidth - 4, title, false,
                    ColorPalette.get(16));
        }
    }

    /**
     * The bottom bar with the soft key labels, and the open menu over the screen.
     */
    public void paintCommands(Graphics g) {
        int y = App.screenHeight - App.bottomBarImage.getHeight();
        g.drawImage(App.bottomBarImage, 0, y, 0);
        int textY = y + (App.bottomBarImage.getHeight() - App.getFontHeight()) / 2;
        String left = App.isMenuOpen() ? "Выбрать" : getOkLabel() != null ? getOkLabel()
                : getCommands() != null ? "Меню" : null;
        String right = App.isMenuOpen() ? "Закрыть" : getCancelLabel();
        if (left != null) App.drawText(g, 2, textY, left, ColorPalette.get(16));
        if (right != null) {
            App.drawText(g, App.screenWidth - 2 - App.textWidth(right, App.getFont()), textY, right,
                    ColorPalette.get(16));
        }
        App.getOverlay().paint(g);
    }

    /**
     * A thin bar at the right edge showing where the view is in the content.
     */
    public void paintScrollBar(Graphics g) {
        int content = getContentHeight();
        int area = getAreaHeight();
        if (content <= area || content <= 0) return;
        int barHeight = Math.max(6, area * area / content);
        int barY = contentOffset + (area - barHeight) * getScrollPosition() / Math.max(1, content - area);
        g.setColor(ColorPalette.get(60));
        g.fillRect(App.screenWidth - 3, barY, 3, barHeight);
    }

    public int getContentHeight() {
        return 0;
    }

    public int getScrollPosition() {
        return 0;
    }
}
