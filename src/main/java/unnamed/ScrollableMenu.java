/*
 * Shows the current Page as a vertically scrolled list of Elements and moves a selection between
 * its selectable elements in response to keys. Scrolling is either immediate or animated:
 * selection moves set scrollVelocity, and animateScroll spends it in small steps. Pages are
 * navigated through the static pageStack, where pushPage stores the outgoing active page and
 * popPage restores one, always through App.scrollMenu. Per-page state such as top, height,
 * selectedIndex and the element list lives on the Page, and element access synchronizes on that
 * list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

public final class ScrollableMenu
        extends BaseScreen
        implements Runnable {
    public Page pendingPage = null;

    /**
     * Many methods below read this without a null check, so it must be set before they are called.
     */
    public Page currentPage = null;

    /**
     * Shared by every instance; pushPage appends the page being left, and popPage takes from its
     * end, or from index 0 when popping everything.
     */
    public static final Vector pageStack = new Vector();

    /**
     * Скорость автоматической прокрутки
     */
    private static final int AUTOSCROLL_SPEED = 125;

    /**
     * Оставшееся расстояние автоматической прокрутки. Положительное значение - вниз, отрицательное - вверх
     */
    private int scrollVelocity;

    private volatile long scrollDeadline = Long.MAX_VALUE;


    /**
     * Spends part of scrollVelocity at AUTOSCROLL_SPEED per 1000 units of delta and moves top by
     * the same amount, capped at what remains. With delta 80 the step is 10, so a velocity of 40
     * becomes 30 and top grows by 10. Returns true whenever velocity was nonzero on entry, even if
     * the step rounds to 0.
     */
    public final boolean animateScroll(long delta) {
        final int unit;
        long diff;
        if (scrollVelocity > 0) {
            diff = delta * AUTOSCROLL_SPEED / 1000;
            unit = (scrollVelocity < diff) ? scrollVelocity : (int) diff;
            scrollVelocity -= unit;

            currentPage.top += unit;
            if (currentPage.top + getStep() > currentPage.height) {
                currentPage.top = currentPage.height - getStep();
            }
            return true;
        } else if (scrollVelocity < 0) {
            diff = delta * AUTOSCROLL_SPEED / 1000;
            unit = (-scrollVelocity < diff) ? -scrollVelocity : (int) diff;
            scrollVelocity += unit;
            currentPage.top -= unit;
            if (currentPage.top < 0) {
                currentPage.top = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Visible height of the page: the area between the header and the soft keys.
     */
    private int getStep() {
        // areaHeight is used once it is positive; before that the height comes from getAreaHeight.
        return areaHeight > 0 ? areaHeight : getAreaHeight();
    }

    /**
     * Keeps the selection on a selectable element in view, or on none.
     */
    private void updateSelection() {
        if (currentPage == null) return;
        setHeaderHeight(getHeaderHeight());
        // When the selection has scrolled out of view or is not selectable, picks the first
        // selectable element overlapping the view, or -1.
        if (!isSelectedVisible() || getSelectedItem() == null) {
            currentPage.selectedIndex = findSelectableInRange(currentPage.top, getStep());
        }
    }

    private void setCurrentPage(final Page r) {
        currentPage = r;
        updateSelection();
    }

    public final void run() {
    }

    public ScrollableMenu() {
    }

    /**
     * Clips to the content area and translates by topY minus top so elements at page coordinates
     * land on screen. Both are undone before the header and commands are drawn, so those use
     * screen coordinates.
     */
    public final void paint(final Graphics g) {
        if (currentPage != null) {
            g.setColor(currentPage.backgroundColor);
            g.fillRect(0, 0, App.screenWidth, App.screenHeight);
            setHeaderHeight(getHeaderHeight());
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            translateY = topY - currentPage.top;

            g.setClip(0, topY, App.screenWidth, areaHeight);
            g.translate(0, translateY);
            if (currentPage.elements.size() > 0) {
                synchronized (currentPage.elements) {
                    for (int i = 0; i < currentPage.elements.size(); i++) {
                        Element s = (Element) currentPage.elements.elementAt(i);
                        // Draws elements that straddle the top edge, straddle the bottom edge or
                        // lie wholly inside; with top 100 and area 200, 20-high elements at y 90
                        // and y 290 are both drawn.
                        if (((s.y < currentPage.top) && (s.y + s.getHeight() > currentPage.top))
                                || ((s.y < currentPage.top + areaHeight) && ((s.y + s.getHeight()) > ((currentPage.top) + areaHeight)))
                                || (((s.y) >= currentPage.top) && ((s.y + s.getHeight()) <= (currentPage.top + areaHeight)))
                                ) {
                            if (i == currentPage.selectedIndex) {
                                s.paintSelected(g);
                            } else {
                                s.paint(g);
                            }
                        }
                    }
                }
            }
            g.translate(0, -translateY);
            g.setClip(cx, cy, cw, ch);

            paintHeader(g);
            paintCommands(g);
        }
    }

    /**
     * Построение меню для отрисовки.
     *
     * @return меню, генерируемое методом
     */
    public final Command2 getCommands() {
        // Builds a new tree on each call, so the login state and camera availability are read
        // fresh. The camera submenu is disabled without a camera, and the SMS submenu follows the
        // login flag.
        final Command2 r = new Command2("root");
        final boolean loggedIn = Yapp.loggedIn;
        Command2 n;
        if (loggedIn) {
            r.add(new Command2("Главное меню", PacketWriter.createHeader((short) 8)));
        }
        if (loggedIn) {
            r.add(new Command2("Общайся", PacketWriter.createHeader((short) 199)));
        }
        Command2 libraryCommand = new Command2("Библиотека", PacketWriter.createHeader((short) 51));
        r.add(libraryCommand);
        Command2 m = new Command2("Фотокамера");
        {
            m.add(new Command2("Сделать снимок", PacketWriter.createHeader((short) 5)));
            m.add(new Command2("Фото в буфере", PacketWriter.createHeader((short) 6)));
        }
        if (!Config.cameraAvailable) {
            m.enabled = false;
        }
        r.add(m);
        m = new Command2("Отправить SMS");
        {
            m.add(new Command2("Разбудить друга", PacketWriter.createHeader((short) 10)));
            m.add(new Command2("Обычная SMS", PacketWriter.createHeader((short) 12)));
        }
        m.enabled = Yapp.loggedIn;
        r.add(m);
        r.add(new Command2("Настройки", PacketWriter.createHeader((short) 52)));
        n = new Command2((byte) 5, "Еще...");
        n.enabled = false;
        // The back slot holds the page's own backCommand when it has one, else a disabled
        // placeholder.
        r.add(currentPage != null && currentPage.backCommand != null ? currentPage.backCommand : n);
        r.add(new Command2("Свернуть", PacketWriter.createHeader((short) 54)));
        r.add(new Command2("Выход", PacketWriter.createHeader((short) 53)));
        return r;
    }

    public final int getKind() {
        return 1;
    }

    public final Page getActivePage() {
        // pushPage uses this to decide whether the outgoing page is stacked.
        return (currentPage != null && currentPage.active) ? currentPage : null;
    }

    protected final void setScrollOffset(final int off) {
        // Clamps to 0 through height minus areaHeight, and to 0 when the page is shorter than the
        // area. With height 500 and area 200, 350 becomes 300 and -5 becomes 0; with height 150,
        // 10 becomes 0.
        currentPage.top = (off < 0) ? 0 : (off > currentPage.height - areaHeight) ? ((currentPage.height < areaHeight) ? 0 : currentPage.height - areaHeight) : off;
    }

    protected final void scrollBy(final int y) {
        setScrollOffset(currentPage.top + y);
    }

    protected final void scrollPage(final boolean up) {
        if (up) {
            scrollUp();
        } else {
            scrollDown();
        }
    }

    public final int getScrollLimit() {
        return currentPage.height;
    }

    public final int getScrollOffset() {
        return currentPage.top;
    }

    public final String getTitle() {
        return currentPage.title;
    }

    public final void activate() {
        // Drops any pending animated scroll and sets activated, which handleKey checks.
        scrollVelocity = 0;
        updateSelection();
        activated = true;
    }

    public final void deactivate() {
        scrollVelocity = 0;
        // With pages stacked, marks a restore as pending and brings the last stacked page back as
        // current.
        if (pageStack.size() > 0) {
            restorePending = true;
            popPage(false);
        }
    }

    public final void onLeftPress() {
        selectPrevious();
    }

    public final void onRightPress() {
        selectNext();
    }

    public final void onUpPress() {
        selectPrevious();
    }

    public final void onDownPress() {
        selectNext();
    }

    private Element getSelectedItem() {
        synchronized (currentPage.elements) {
            // Null for a negative index, an empty slot or an element that is not selectable.
            if ((currentPage.selectedIndex < 0) || currentPage.elements.elementAt(currentPage.selectedIndex) == null
                    || (!((Element) currentPage.elements.elementAt(currentPage.selectedIndex)).isSelectable())) {
                return null;
            }
            return (Element) currentPage.elements.elementAt(currentPage.selectedIndex);
        }
    }


    public final void onSoftKeyLeft() {
        pageUp();
    }

    public final void pageUp() {
        final Element s = getSelectedItem();
        // The selected element handles the key first; the view scrolls only when nothing is
        // selected or handleSoftKey returns true.
        if ((s == null) || s.handleSoftKey(Canvas.KEY_NUM4, Canvas.LEFT)) {
            scrollUp();
        }
    }

    public final void onSoftKeyRight() {
        pageDown();
    }

    public final void pageDown() {
        final Element s = getSelectedItem();
        if ((s == null) || s.handleSoftKey(Canvas.KEY_NUM6, Canvas.RIGHT)) {
            scrollDown();
        }
    }


    public final void accept() {
        final Element s = getSelectedItem();
        if (s != null) {
            // Selection is revalidated before onSelect, but onSelect runs on the element fetched
            // before that step.
            updateSelection();
            s.onSelect();
        }
    }

    public final void handleKey(final int keyCode, final int gameAction) {
        // back key while a restore is pending: skip the next page push
        if (!activated && restorePending && keyCode == Config.backKey) {
            skipPush = true;
            updateSelection();
            return;
        }
        super.handleKey(keyCode, gameAction);
    }

    private void scrollDown() {
        int step;
        // Moves down one view height but never past height minus step, the offset of the last full
        // view. With step 200 and height 700, top 0 goes to 200 and top 300 goes to 500. A page no
        // taller than the view is reset to top 0.
        if ((step = getStep()) < currentPage.height) {
            if (currentPage.top + step >= currentPage.height - step) {
                currentPage.top = currentPage.height - step;
            } else {
                currentPage.top += step;
            }
        }
        if (currentPage.top > 0) {
            step = getStep();
        }
        if (step < currentPage.height) {
            if (currentPage.top + step >= currentPage.height - step) {
                currentPage.top = currentPage.height - step;
            }
        } else {
            currentPage.top = 0;
        }
    }

    private void scrollUp() {
        final int step = getStep();
        if (currentPage.top >= step) {
            currentPage.top -= step;
        } else {
            currentPage.top = 0;
        }
    }

    private void selectPrevious() {
        final int step = getStep();
        int index;
        // From a visible selection the search runs backwards from it; otherwise it takes the last
        // selectable element overlapping the view.
        if (isSelectedVisible()) {
            index = findPrevSelectable();
        } else {
            index = findLastSelectable(currentPage.top, step);
        }
        synchronized (currentPage.elements) {
            // The candidate counts only if its bottom reaches the view's top. If its top is cut
            // off, a negative velocity scrolls until it sits 6 pixels below the view's top edge:
            // top 100 and y 90 give -16 and top 84.
            if ((index != -1) && (((Element) currentPage.elements.elementAt(index)).y + ((Element) currentPage.elements.elementAt(index)).getHeight() >= currentPage.top)) {
                // auto-scroll to previous item
                currentPage.selectedIndex = index;
                if (((Element) currentPage.elements.elementAt(index)).y < currentPage.top) {
                    scrollVelocity = ((Element) currentPage.elements.elementAt(index)).y - currentPage.top - 6;
                }
            } else if (currentPage.top > 0) {
                // With no usable candidate and room above, the view scrolls up 40 instead.
                scrollVelocity = -(40);
                if (currentPage.top <= 0) {
                    currentPage.top = 0;
                }
            }
        }
    }

    private void selectNext() {
        final int step = getStep();
        Element n;
        int index;
        if (isSelectedVisible()) {
            index = findNextSelectable();
        } else {
            index = findSelectableInRange(currentPage.top, step);
        }
        synchronized (currentPage.elements) {
            // A candidate that starts above the view's bottom is selected, and if its bottom
            // extends past the view the velocity is set to its height.
            if ((index != -1) && (((Element) currentPage.elements.elementAt(index)).y < currentPage.top + step)) {
                n = (Element) currentPage.elements.elementAt(index);
                currentPage.selectedIndex = index;
                if ((n.y + n.getHeight()) > (currentPage.top + step)) {
                    final int step2 = getStep();
                    if ((n.y + n.getHeight()) > (currentPage.top + step2)) {
                        scrollVelocity = n.getHeight();
                    }
                }
            } else {
                // Otherwise the view scrolls down 40 when the page is taller than the view, and
                // top is pulled back so the last full view is not overrun. The next selectable
                // element is then chosen if nothing is selected or it ends within the view.
                if (step < currentPage.height) {
                    scrollVelocity = 40;
                }
                if (currentPage.top + step > currentPage.height && step < currentPage.height) {
                    currentPage.top = (currentPage.height - step);
                }
                final int step2 = getStep();
                int index2 = findNextSelectable();
                synchronized (currentPage.elements) {
                    if ((index2 != -1) && (
                            (currentPage.selectedIndex == -1)
                                    || (((Element) currentPage.elements.elementAt(index2)).y
                                    + ((Element) currentPage.elements.elementAt(index2)).getHeight() <= currentPage.top + step2))
                    ) {
                        // auto-scroll to next item
                        currentPage.selectedIndex = index2;
                    }
                }
            }
        }
    }

    private boolean isSelectedVisible() {
        boolean visible;
        synchronized (currentPage.elements) {
            // A partly visible selected element counts as visible; one pixel of overlap is enough.
            visible = (currentPage.selectedIndex > -1)
                    && (((Element) currentPage.elements.elementAt(currentPage.selectedIndex)).y
                    + ((Element) currentPage.elements.elementAt(currentPage.selectedIndex)).getHeight() > currentPage.top)
                    && (((Element) currentPage.elements.elementAt(currentPage.selectedIndex)).y
                    < currentPage.top + getStep());
        }
        return visible;
    }

    /**
     * Scans forward from the element after selectedIndex, skipping null and unselectable slots; a
     * selectedIndex of -1 starts the scan at 0.
     */
    private int findNextSelectable() {
        boolean f = false;
        int i;
        if (currentPage != null && currentPage.elements.size() > 0) {
            synchronized (currentPage.elements) {
                for (i = currentPage.selectedIndex + 1; i < currentPage.elements.size() && !f; ) {
                    Element el;
                    if ((el = (Element) currentPage.elements.elementAt(i)) != null) {
                        if (el.isSelectable()) {
                            f = true;
                            break;
                        } else {
                            i++;
                            continue;
                        }
                    } else {
                        i++;
                    }
                }
            }
            if (f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first selectable element overlapping the band from top to top plus max. With top
     * 100 and max 200, an element at y 300 is outside, while one at y 80 with height 30 is inside.
     */
    private int findSelectableInRange(int top, int max) {
        boolean f = false;
        int i;
        if (currentPage != null && currentPage.elements.size() > 0) {
            i = 0;
            synchronized (currentPage.elements) {
                while (i < currentPage.elements.size() && !f) {
                    Element el = (Element) currentPage.elements.elementAt(i);
                    if (el.y + el.getHeight() > top && el.y < top + max && el.isSelectable()) {
                        f = true;
                        break;
                    } else {
                        i++;
                        continue;
                    }
                }
            }
            if (f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans backwards from the element before selectedIndex, skipping null and unselectable slots.
     */
    private int findPrevSelectable() {
        boolean f = false;
        int i;
        if (currentPage != null && currentPage.elements.size() > 0) {
            i = currentPage.selectedIndex - 1;
            synchronized (currentPage.elements) {
                while (i >= 0 && !f) {
                    Element el = (Element) currentPage.elements.elementAt(i);
                    if (el != null && el.isSelectable()) {
                        f = true;
                        break;
                    } else {
                        i--;
                        continue;
                    }
                }
            }
            if (f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same band test as findSelectableInRange, but scans from the end so the lowest match
     * wins.
     */
    private int findLastSelectable(int top, int max) {
        boolean f = false;
        int i;
        if (currentPage != null && currentPage.elements.size() > 0) {
            synchronized (currentPage.elements) {
                i = currentPage.elements.size() - 1;
                while (i >= 0 && !f) {
                    Element el = (Element) currentPage.elements.elementAt(i);
                    if (el.y + el.getHeight() > top && el.y < top + max && el.isSelectable()) {
                        f = true;
                        break;
                    } else {
                        i--;
                        continue;
                    }
                }
            }
            if (f) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Stores mode in the flags of whichever page ends pageStack after the push.
     */
    public static void pushPageWithMode(Page page, byte mode) {
        pushPage(page);
        Page head;
        head = (Page) pageStack.lastElement();
        head.flags = mode;
    }


    public static void pushPage(Page page) {
        // A pending skipPush swallows exactly this one push and is then cleared.
        if (skipPush) {
            skipPush = false;
            return;
        }
        if (!page.prepared) {
            page.prepare();
        }
        Page p;
        // The outgoing page is stacked only when getActivePage returns it, so an inactive current
        // page leaves no history.
        if (((p = App.scrollMenu.getActivePage()) != null)) {
            if (p.active) {
                pageStack.addElement(p);
            }
        }
        switch (page.type) {
            // For type 2, flags select the current ServiceAccount, and the page is shown only when
            // that account reports needsLoginState. App.setMode runs with the page type either
            // way.
            case 2:
                ServiceAccount.setCurrentIndex(page.flags);
                if (ServiceAccount.getCurrent().needsLoginState()) {
                    App.scrollMenu.setCurrentPage(page);
                }
                break;
            default:
                App.scrollMenu.setCurrentPage(page);
                break;
        }
        App.setMode(page.type);
    }


    /**
     * pops page(s) from page stack
     *
     * @param pop_all <code>true</code> for all pages, <code>false</code> otherwise
     */
    public static void popPage(final boolean pop_all) {
        // Pop-all restores the bottom page and clears the stack, while a single pop restores and
        // removes the last page; an empty stack does nothing.
        final int id = pop_all ? 0 : (pageStack.size() - 1);
        if (pageStack.size() > 0) {
            Page page = (Page) pageStack.elementAt(id);
            // When the page being left has logPosition set, its scroll offset is saved as decimal
            // text bytes.
            if (App.scrollMenu.currentPage.logPosition) {
                App.writeBytes("B:POSITION", ("" + App.scrollMenu.currentPage.top).getBytes());
            }
            switch (page.type) {
                case 2:
                    // Type 2 shows an Action screen instead of a page and switches the account by
                    // the page's flags.
                    App.showScreen(new Action());
                    ServiceAccount.setCurrentIndex(page.flags);
                    ServiceAccount.getCurrent().updateNeedsLogin();
                    restorePending = false;
                    break;
                default:
                    if (!page.prepared) {
                        page.prepare();
                    }
                    App.scrollMenu.setCurrentPage(page);
                    break;
            }
            if (pop_all) {
                pageStack.removeAllElements();
            } else {
                pageStack.removeElementAt(id);
            }
        }
    }

    public final void select(final Drawable s) {
        synchronized (currentPage.elements) {
            for (int i = 0; i < currentPage.elements.size(); i++) {
                // Matches by identity and only among selectable elements; selectionChanged is
                // raised only when the index changes.
                if ((s == currentPage.elements.elementAt(i)) && (((Element) currentPage.elements.elementAt(i)).isSelectable())) {
                    if (currentPage.selectedIndex != i) {
                        currentPage.selectedIndex = i;
                        selectionChanged = true;
                    }
                }
            }
        }
    }


    public final Drawable getItemAt(final int ax, final int ay) {
        // Adds the scroll offset to turn ay into page coordinates; the first element containing
        // the point, in list order, is returned.
        final int y2 = ay + currentPage.top;
        synchronized (currentPage.elements) {
            final Enumeration i = currentPage.elements.elements();
            Element s;
            while (i.hasMoreElements()) {
                s = (Element) i.nextElement();
                if (s.contains(ax, y2)) {
                    return s;
                }
            }
        }
        return null;
    }

}
