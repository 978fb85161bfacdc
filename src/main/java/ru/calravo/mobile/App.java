package ru.calravo.mobile;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Action;
import unnamed.BaseScreen;
import unnamed.Boot;
import unnamed.ChatScreen;
import unnamed.ColorPalette;
import unnamed.Command2;
import unnamed.Config;
import unnamed.Element;
import unnamed.InputParams;
import unnamed.ToggleItem;
import unnamed.Page;
import unnamed.PacketSender;
import unnamed.PacketWriter;
import unnamed.ScrollableMenu;
import unnamed.ServiceAccount;
import unnamed.StoredRecord;
import unnamed.WaitScreen;

/**
 * The main canvas. It paints the current screen (or the wait screen while loading), owns the
 * skin's images and fonts, the soft keys and the pop-up menu, and the settings kept in RMS.
 */
public final class App extends Canvas implements Runnable {
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static App canvas;
    public static App mainScreen;

    public static ScrollableMenu scrollMenu;
    public static BaseScreen currentScreen;
    public static WaitScreen waitScreen;
    public static Action messenger;

    public static Thread tickerThread;
    private static boolean ticking = true;

    public static Image footerImage, topBarImage, bottomBarImage, sideBarImage;
    public static Image buttonImage, buttonImageFocused, arrow, arrowFocused;
    public static Image iconImage, scrollImage, edgeImage;
    /**
     * Background picture of the lists; none in this skin.
     */
    public static Image backdrop = null;

    public static Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int spacing = 4;

    /**
     * Last mode set: the type of the page last pushed, or 1 after a message came in.
     */
    public static int mode = 0;

    /**
     * The open menu, the root it was opened from, and the list row or screen that runs its leaves.
     */
    private static Command2 menu = null;
    private static Command2 menuRoot = null;
    private static Object menuOwner = null;
    private static final Command2 NO_MENU = new Command2("");

    /**
     * Settings by key (S: numbers, M: and B: texts), each kept as one StoredRecord line whose id
     * is the key's hash; every write goes to RMS at once.
     */
    private static final Hashtable settings = new Hashtable();

    public App() {
        canvas = this;
        mainScreen = this;
        setFullScreenMode(true);
    }

    public static void initSettings() {
        settings.clear();
        String[] lines = Boot.readAll();
        for (int i = 0; i < lines.length; i++) {
            StoredRecord record = new StoredRecord(lines[i]);
            settings.put(new Integer(record.id), record);
        }
        Config.cameraAvailable = "true".equals(System.getProperty("supports.video.capture"));
    }

    public static void initScreens() {
        footerImage = load("/skin/footer.png");
        topBarImage = load("/skin/topbar.png");
        bottomBarImage = load("/skin/bottombar.png");
        sideBarImage = load("/skin/sidebar.png");
        buttonImage = load("/skin/button.png");
        buttonImageFocused = load("/skin/button_focused.png");
        arrow = load("/skin/arrow.png");
        arrowFocused = load("/skin/arrow_focused.png");
        iconImage = load("/skin/icon.png");
        scrollImage = load("/skin/scroll.png");
        edgeImage = load("/skin/edge.png");
        scrollMenu = new ScrollableMenu();
        waitScreen = new WaitScreen();
        messenger = new Action();
        currentScreen = messenger;
    }

    private static Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return Image.createImage(1, 1);
        }
    }

    /**
     * The ticker that drives scrolling animation and repaints.
     */
    public static void initTicker() {
        ticking = true;
        tickerThread = new Thread(canvas);
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (ticking) {
            long now = System.currentTimeMillis();
            boolean moved = currentScreen == scrollMenu && scrollMenu.currentPage != null
                    && scrollMenu.animateScroll(now - last);
            last = now;
            if (moved || BaseScreen.dirty || BaseScreen.loading) {
                BaseScreen.dirty = false;
                repaint();
            }
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Starts connecting; the wait screen shows until the login form or a reply ends loading.
     */
    public static void connect() {
        BaseScreen.loading = true;
        PacketSender.reconnectNeeded = true;
    }

    public static void saveState() {
        Boot.writeAll(settings.elements());
    }

    public static void release() {
        ticking = false;
        closeMenu();
        currentScreen = null;
    }

    protected final void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        ServiceAccount.footerCellWidth = w / 3;
        BaseScreen.init();
    }

    protected final void showNotify() {
        sizeChanged(getWidth(), getHeight());
        // The display still holds what the canvas replaces: a pending alert comes back over it.
        if (pendingAlert != null && Yapp.display.getCurrent() == pendingAlert) {
            Yapp.display.setCurrent(pendingAlert);
        }
        pendingAlert = null;
    }

    protected final void paint(Graphics g) {
        if (screenWidth != getWidth() || screenHeight != getHeight()) sizeChanged(getWidth(), getHeight());
        if (topBarImage == null) return;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(baseFont);
        BaseScreen screen = BaseScreen.loading ? waitScreen : currentScreen;
        if (screen == null) return;
        g.setColor(screen.colors.background);
        g.fillRect(0, 0, screenWidth, screenHeight);
        screen.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screen.getKind() != 8 && screen.getKind() != 7) {
            screen.paintHeader(g);
            screen.paintCommands(g);
        }
    }

    /**
     * Soft keys first, then the open menu, then the screen.
     */
    protected final void keyPressed(int keyCode) {
        BaseScreen screen = currentScreen;
        if (screen == null || BaseScreen.loading) return;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (keyCode == -6) {
            if (menu != null) runSelected();
            else if (screen.getOkLabel() != null) screen.accept();
            else openMenu(screen);
        } else if (keyCode == Config.backKey) {
            if (menu != null) {
                menuBack();
            } else {
                screen.cancel();
            }
        } else if (menu != null) {
            if (action == UP) menu.move(-1);
            else if (action == DOWN) menu.move(1);
            else if (action == FIRE || action == RIGHT) runSelected();
            else if (action == LEFT) menuBack();
        } else {
            screen.handleKey(keyCode, action);
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        BaseScreen screen = currentScreen;
        if (screen == null || menu != null) return;
        screen.pressedItemAt(x, y - BaseScreen.contentOffset);
    }

    protected final void pointerDragged(int x, int y) {
        if (currentScreen != null) currentScreen.dragTo(y - BaseScreen.contentOffset);
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        if (currentScreen != null && menu == null) currentScreen.onTap(x, y - BaseScreen.contentOffset);
        if (currentScreen != null) currentScreen.release();
        repaint();
    }

    private static void openMenu(BaseScreen screen) {
        Command2 root = screen.getCommands();
        if (root == null || !root.hasChildren()) return;
        menuOwner = screen.getMenuOwner();
        menuRoot = root;
        menu = NO_MENU.open(root);
    }

    private static void menuBack() {
        menu = menu.getParent();
        if (menu == null || menu == NO_MENU) closeMenu();
    }

    public static boolean isMenuOpen() {
        return menu != null;
    }

    private static void closeMenu() {
        menu = null;
        menuRoot = null;
        menuOwner = null;
    }

    /**
     * A sub-menu opens; a leaf closes the menu and runs: its action (53 exit and 54 minimize here,
     * any other goes to the server), else the row or screen that owns the menu runs it.
     */
    private static void runSelected() {
        Command2 item = menu.getSelected();
        if (item == null || !item.enabled) return;
        if (item.hasChildren()) {
            menu = menu.open(item);
            return;
        }
        Object owner = menuOwner;
        closeMenu();
        if (item.action != null) {
            runAction(item.action, null);
        } else if (owner instanceof unnamed.Filter) {
            ((unnamed.Filter) owner).run(item);
        } else if (owner instanceof BaseScreen) {
            ((BaseScreen) owner).run(item);
        }
    }

    /**
     * Runs an action of a menu item or a page's button: kind 1, short type, then (for a button)
     * the values of page's elements.
     */
    public static void runAction(byte[] action, Page page) {
        if (action == null || action.length < 3 || action[0] != 1) return;
        short type = (short) (((action[1] & 0xFF) << 8) | (action[2] & 0xFF));
        if (type == 53) {
            Yapp.yapp.destroy();
        } else if (type == 54) {
            Yapp.setMinimized();
        } else if (page != null && page.type == 2 && type == 101) {
            login(page);
        } else if (page != null) {
            PacketWriter form = new PacketWriter(type);
            try {
                for (int i = 0; i < page.elements.size(); i++) {
                    ((Element) page.elements.elementAt(i)).writeTo(form.getOutput());
                }
            } catch (java.io.IOException e) {
            }
            PacketSender.enqueue(form);
            BaseScreen.loading = true;
        } else {
            PacketSender.enqueue(new PacketWriter(action));
            BaseScreen.loading = true;
        }
    }

    /**
     * The login form's button: its two inputs are the id and the password, its check box
     * "Запомнить" keeps them for the next start (or forgets them).
     */
    private static void login(Page page) {
        String[] values = new String[2];
        boolean remember = false;
        int n = 0;
        for (int i = 0; i < page.elements.size(); i++) {
            Object element = page.elements.elementAt(i);
            if (element instanceof InputParams && n < 2) values[n++] = ((InputParams) element).text;
            if (element instanceof ToggleItem) remember = ((ToggleItem) element).checked;
        }
        String key = "M:MESSENGER" + page.flags;
        writeBytes(key + "-UIN", remember ? values[0].getBytes() : null);
        writeBytes(key + "-PWD", remember ? values[1].getBytes() : null);
        BaseScreen.loading = true;
        ServiceAccount.forService(page.flags).login(values[0], values[1]);
    }

    public static Command2 getOverlay() {
        return menu != null ? menu : NO_MENU;
    }

    /**
     * Makes screen the one App paints; the display is left as it is.
     */
    public static void showScreen(BaseScreen screen) {
        if (screen == null) return;
        closeMenu();
        currentScreen = screen;
        screen.activate();
        refresh();
    }

    public static void openChat(ChatScreen chat) {
        if (chat == null) return;
        // Going from one chat to another keeps the way back to the screen the first was opened from.
        if (chat != currentScreen) {
            chat.previousScreen = currentScreen instanceof ChatScreen ? currentScreen.previousScreen : currentScreen;
        }
        chat.closed = false;
        showScreen(chat);
        Yapp.display.setCurrent(canvas);
    }

    public static void setMode(int newMode) {
        mode = newMode;
        refresh();
    }

    public static void refresh() {
        if (canvas != null) canvas.repaint();
    }

    /**
     * An alert shown over a text box or form; if the canvas replaces it, the canvas shows it again.
     */
    private static Alert pendingAlert = null;

    public static void showAlert(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Object current = Yapp.getCurrentDisplay();
        if (current instanceof Alert || current == null || current == mainScreen) {
            Yapp.display.setCurrent(alert, canvas);
        } else {
            // Through the event queue, which hides the box first (ending its keypad mode); the
            // alert returns to the box.
            pendingAlert = alert;
            Yapp.display.setCurrent(alert);
        }
    }

    public static ColorPalette chatSettings() {
        return ColorPalette.defaults;
    }

    public static void setupChat(ChatScreen screen) {
        screen.colors = screen.settings;
    }

    // Settings

    private static StoredRecord setting(String key) {
        return (StoredRecord) settings.get(new Integer(key.hashCode()));
    }

    public static short readShort(String key) {
        StoredRecord record = setting(key);
        return record == null ? 0 : (short) record.value;
    }

    public static void writeShort(String key, short value) {
        settings.put(new Integer(key.hashCode()), new StoredRecord(key.hashCode(), 0, 3, value));
        saveState();
    }

    public static byte[] readBytes(String key) {
        StoredRecord record = setting(key);
        return record == null ? null : record.text.getBytes();
    }

    /**
     * Null removes the setting.
     */
    public static void writeBytes(String key, byte[] value) {
        if (value == null) {
            settings.remove(new Integer(key.hashCode()));
        } else {
            settings.put(new Integer(key.hashCode()), new StoredRecord(key.hashCode(), 0, 4, new String(value)));
        }
        saveState();
    }

    // Fonts and text

    public static Font getFont() {
        return baseFont;
    }

    public static Font getFont(boolean bold) {
        return bold ? Font.getFont(baseFont.getFace(), Font.STYLE_BOLD, baseFont.getSize()) : baseFont;
    }

    public static int getFontHeight() {
        return baseFont.getHeight();
    }

    public static int getFontHeight(Font font) {
        return font.getHeight();
    }

    public static int getLineHeight() {
        return baseFont.getHeight() + 2;
    }

    public static int getMinItemHeight() {
        return getLineHeight();
    }

    public static int textWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    public static void drawText(Graphics g, int x, int y, String text, int color) {
        g.setColor(color);
        g.setFont(baseFont);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text cut to width; centred in width when center is set.
     */
    public static void drawText(Graphics g, int x, int y, int width, String text, boolean center, int color) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, width, getLineHeight());
        int w = textWidth(text, baseFont);
        drawText(g, center && w < width ? x + (width - w) / 2 : x, y, text, color);
        g.setClip(cx, cy, cw, ch);
    }
}
