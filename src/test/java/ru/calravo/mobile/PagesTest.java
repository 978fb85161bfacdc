/*
 * Exercises server-sent pages in the scroll menu, with one logged-in session shared by every test
 * through @BeforeClass. open runs a command and waits for its titled page; element picks the nth
 * element of a simple class name from the current page; selected reads the page's selected index.
 * The tests cover page stacking and going back, scroll limits, a page command reached through the
 * soft-key menu, a settings form that is submitted and reloaded, and an image fetched into its
 * place. Because the session is shared, each test opens the pages it needs.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.YappServer;

/** The server's pages: shown from menu commands, moved through, submitted, and left by back. */
public class PagesTest {
    /**
     * Static so that the one server and login made in logIn serve every test in the class; it is
     * stopped once, in stop.
     */
    private static final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");
    /**
     * The scroll-menu screen: the current page is read from it, and open compares
     * App.currentScreen with it to know that pages are on screen.
     */
    private static Object pages;

    @BeforeClass
    public static void logIn() throws Exception {
        Emu.startAsAnna(server);
        pages = Emu.get("ru.calravo.mobile.App", "scrollMenu");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Runs a menu item's server command and waits for the page titled title. */
    private static void open(int command, String title) throws Exception {
        Object action = Emu.call("unnamed.PacketWriter", "createHeader", (short) command);
        Emu.call("ru.calravo.mobile.App", "runAction", action, null);
        // Both checks are needed: the title shows that the page arrived, and the current screen
        // being the scroll menu shows that it is displayed.
        Emu.waitFor(() -> title.equals(Emu.get(Emu.page(), "title"))
                && Emu.get("ru.calravo.mobile.App", "currentScreen") == pages);
    }

    @SuppressWarnings("unchecked")
    private static Object element(String simpleName, int n) throws Exception {
        // n is lowered only on a match and tested before lowering, so n=1 returns the second
        // element of that class; the method returns null when there are fewer.
        for (Object e : (List<Object>) Emu.get(Emu.page(), "elements")) if (Emu.is(e, simpleName) && n-- == 0) return e;
        return null;
    }

    private static int selected() throws Exception {
        return (Integer) Emu.get(Emu.page(), "selectedIndex");
    }

    @Test
    public void pagesStackAndGoBack() throws Exception {
        Object before = Emu.get(Emu.page(), "title");
        Class<?> screen = Emu.get("ru.calravo.mobile.App", "currentScreen").getClass();
        open(96, "Помощь");
        open(8, "Главное меню");
        int first = selected();
        Emu.call(pages, "onDownPress");
        assertTrue(selected() > first);
        Emu.call(pages, "onUpPress");
        assertEquals(first, selected());
        // Paging stops where the page's end meets the bottom, and at its top.
        int end = (Integer) Emu.get(Emu.page(), "height") - (Integer) Emu.call(pages, "getAreaHeight");
        assertTrue(end > 0);
        for (int i = 0; i < 3; i++) Emu.call(pages, "pageDown");
        assertEquals(end, Emu.get(Emu.page(), "top"));
        for (int i = 0; i < 3; i++) Emu.call(pages, "pageUp");
        assertEquals(0, Emu.get(Emu.page(), "top"));
        // Each cancel pops one page: first back to "Помощь", then to the page seen before the
        // test, with the same screen class restored.
        Emu.call(pages, "cancel");
        assertEquals("Помощь", Emu.get(Emu.page(), "title"));
        Emu.call(pages, "cancel");
        assertEquals(before, Emu.get(Emu.page(), "title"));
        assertSame(screen, Emu.get("ru.calravo.mobile.App", "currentScreen").getClass());
    }

    @Test
    public void pageCommandTakesTheMenuSlotAndRuns() throws Exception {
        open(96, "Помощь");
        Canvas canvas = (Canvas) Emu.get("ru.calravo.mobile.App", "canvas");
        // The same key code opens the menu overlay here and, later, fires the selected slot.
        Emu.call(canvas, "keyPressed", -6);
        // Six downs move the overlay selection to the page's own command, "Правила чата", which
        // replaces the usual menu slot.
        for (int i = 0; i < 6; i++) Emu.call(canvas, "keyPressed", canvas.getKeyCode(Canvas.DOWN));
        Object slot = Emu.call(Emu.call("ru.calravo.mobile.App", "getOverlay"), "getSelected");
        assertEquals("Правила чата", Emu.get(slot, "label"));
        Emu.call(canvas, "keyPressed", -6);
        Emu.waitFor(() -> "Библиотека".equals(Emu.get(Emu.page(), "title")));
    }

    @Test
    public void settingsFormSendsItsValues() throws Exception {
        open(52, "Настройки");
        // Toggles the second and fourth ToggleItems; the third is left as loaded and is later
        // expected to be unchecked.
        Emu.call(element("ToggleItem", 1), "onSelect");
        Emu.call(element("ToggleItem", 3), "onSelect");
        Object language = element("TextButton", 0);
        Emu.call(language, "onSelect");
        Form pick = Emu.shown(Form.class);
        ((ChoiceGroup) pick.get(0)).setSelectedIndex(1, true);
        Command ok = (Command) Emu.get(pick, "okCommand");
        ((javax.microedition.lcdui.CommandListener) pick).commandAction(ok, pick);
        assertEquals("English", Emu.get(language, "text"));

        Emu.call(element("ActionButton", 0), "onSelect");
        // Emu.is returns false on null, so the wait keeps polling until the reloaded page has a
        // Label before reading its text.
        Emu.waitFor(() -> Emu.is(element("Label", 0), "Label")
                && "Настройки сохранены".equals(Emu.get(element("Label", 0), "text")));
        assertEquals(Boolean.TRUE, Emu.get(element("ToggleItem", 1), "checked"));
        assertEquals(Boolean.TRUE, Emu.get(element("ToggleItem", 3), "checked"));
        assertEquals(Boolean.FALSE, Emu.get(element("ToggleItem", 2), "checked"));
        assertEquals("English", Emu.get(element("TextButton", 0), "text"));
    }

    @Test
    public void pictureIsFetchedByIdIntoItsPlace() throws Exception {
        open(51, "Библиотека");
        // The picture comes after the page, fetched by its id, so the wait is for the ImageItem2
        // to appear.
        Emu.waitFor(() -> element("ImageItem2", 0) != null);
        List<?> elements = (List<?>) Emu.get(Emu.page(), "elements");
        assertSame(element("ImageItem2", 0), elements.get(1));
        // Centred between the left edge and the side bar.
        int free = (Integer) Emu.get("ru.calravo.mobile.App", "screenWidth")
                - (Integer) Emu.call(Emu.get("ru.calravo.mobile.App", "sideBarImage"), "getWidth");
        // Worked example: a screen 240 wide with a side bar 16 wide leaves 224, and an image 100
        // wide gives x = (224 - 100) / 2 = 62.
        assertEquals((free - (Integer) Emu.call(elements.get(1), "getWidth")) / 2, Emu.get(elements.get(1), "x"));
        // The following element starts at or below the image's bottom, so the image's height is
        // taken into the layout.
        assertTrue((Integer) Emu.get(elements.get(2), "y") >= (Integer) Emu.call(elements.get(1), "getBottom"));
    }
}
