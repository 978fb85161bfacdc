package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import ru.calravo.mobile.App;

/**
 * Encapsulates all information about a messenger service (Yapp! Live, ICQ).
 */
public final class ServiceAccount {
    /**
     * Service names.
     */
    public static final String[] SERVICE_NAMES = {
        "Yapp! Live", // local Yapp messenger
        "Аська" // ICQ messenger
    };

    /**
     * Resource folder names for the images of each service.
     */
    private static String[] SERVICE_PREFIXES = {
        "Yapp!", "ICQ"
    };

    /**
     * Number of defined service accounts.
     */
    public static final int SERVICE_COUNT = SERVICE_NAMES.length;

    public static int selectedIndex;

    /**
     * Width of one of the three footer cells; App sets it from the screen width.
     */
    public static int footerCellWidth;

    /**
     * An array of already initialized service accounts.
     * Methods should call {@link #forService(byte)} to obtain the specific value.
     */
    private static final ServiceAccount[] accounts = new ServiceAccount[SERVICE_COUNT];


    /**
     * Default icon for a message.
     */
    private static Image defaultMessageIcon;

    // Loading default message icon on static block
    static
    {
        try {
            // If the file is missing or cannot be read, the shared default icon stays null. An
            // account whose own message.png is also missing then gets a null message icon.
            defaultMessageIcon = Image.createImage("/messager/message.png");
        } catch (Exception e) {
        }
    }

    /**
     * Creates the account for serviceId on first use and caches it. serviceId must be
     * 0..SERVICE_COUNT-1. If construction throws, the slot stays null and null is returned, and
     * the next call tries to build it again.
     */
    public static ServiceAccount forService(final byte serviceId) {
        if (accounts[serviceId] == null) {
            try {
                accounts[serviceId] = new ServiceAccount(serviceId);
            } catch (Exception ignored) {}
        }
        return accounts[serviceId];
    }

    /**
     * Equal to SERVICE_COUNT, since accounts is sized by it.
     */
    public static int serviceCount() {
        return accounts.length;
    }

    /**
     * Zero-based index of the selected service ({@link #SERVICE_NAMES}).
     */
    private static byte currentIndex = 0;

    public static byte getCurrentIndex() {
        return currentIndex;
    }

    public static ServiceAccount getCurrent() {
        return forService(currentIndex);
    }

    /**
     * Null until loadContacts has built a list for the current service.
     */
    public static ListScreen getCurrentContactList() {
        return forService(currentIndex).contactList;
    }

    /**
     * IDs of available messengers.
     */
    public static final byte[] serviceIds = new byte[SERVICE_COUNT];

    static {
        for (int i = 0; i < SERVICE_COUNT; i++) serviceIds[i] = (byte) i;
    }

    /**
     * Steps back one service and wraps from 0 to the last index (with two services: 0 -> 1, 1 ->
     * 0). The new service's login form is pushed together with the old index, but only when the
     * index actually changed.
     */
    public static synchronized void selectPrevious() {
        byte oldIndex = currentIndex;
        if (currentIndex <= 0) {
            // Set one past the end so that the decrement below lands on the last index.
            currentIndex = (byte) accounts.length;
        }
        currentIndex--;
        if (oldIndex != currentIndex) {
            Page page = forService(currentIndex).buildLoginForm();
            ScrollableMenu.pushPageWithMode(page, oldIndex);
        }
    }

    /**
     * Advances one service and wraps past the last index back to 0. As with selectPrevious, the
     * form is pushed only when the index changes.
     */
    public static synchronized void selectNext() {
        byte oldIndex = currentIndex;
        currentIndex++;
        if (currentIndex >= accounts.length) {
            currentIndex = 0;
        }
        if (oldIndex != currentIndex) {
            Page page = forService(currentIndex).buildLoginForm();
            ScrollableMenu.pushPageWithMode(page, oldIndex);
        }
    }

    /**
     * Sets a current account index, if it is in the right range.
     *
     * @param index an index of an account to set as a current one.
     */
    public static synchronized void setCurrentIndex(int index) {
        // Out-of-range indexes are ignored and no form is pushed.
        if (index >= 0 && index < accounts.length) {
            currentIndex = (byte) index;
        }
    }

    /**
     * Updates {@link #needsLoginState()} flag state.
     */
    public final void updateNeedsLogin() {
        // The test reads the current service's contact list, not this account's own list. The
        // result therefore depends on which service is selected at the time of the call.
        needsLogin = getCurrentContactList() == null;
    }

    /**
     * Replaces the contact list with its other view: flat or grouped.
     */
    public final void switchView() {
        // If contact list is null, return
        if (contactList == null) return;
        try {
            // If switching fails, the old list is kept.
            contactList = contactList.switchView();
        } catch (final Exception e) {
            // do nothing
        }
    }

    /**
     * Replaces the contact list with the folder of contacts with new messages, or the folder with
     * the full list.
     */
    public final void toggleFolder() {
        // If contact list is null, return
        if (contactList == null) return;
        try {
            // If this fails, the old list is kept. If toggleFolder returns null, hasUnread then
            // reports false.
            contactList = contactList.toggleFolder();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Blank icon returned for unknown statuses.
     */
    private static final Image blankIcon = Image.createImage(16, 16);
    /**
     * Both flags are read once, at class initialization. A stored value above zero turns the flag
     * on.
     */
    private static boolean showUins = App.readShort("S:MESSENGER-SHOWUINS") > 0;
    private static boolean hideOffline = App.readShort("S:MESSENGER-HIDEOFFLINE") > 0;
    private ListScreen contactList;

    /**
     * Service ID that this account serves.
     */
    private final byte serviceId;

    /**
     * Tells whether an account needs login data.
     */
    private boolean needsLogin;

    /**
     * User identifier (current).
     */
    private String uin;

    /**
     * User password (current).
     */
    private String password;

    /**
     * Current status code.
     */
    private byte statusCode;

    /**
     * Size (dimensions) of the status icons.
     */
    private final short iconHeight;
    private final short iconWidth;

    /**
     * Status icons.
     */
    private Image[] statusIcons;

    /**
     * Group icons.
     */
    private final Image[] groupIcons;

    /**
     * Default icon for messages.
     */
    private Image messageIcon;

    /**
     * Entries of this account marked by the user ("Отметить").
     */
    final ItemVector markedEntries = new ItemVector(8, (byte) 0);

    /**
     * Position in {@link #markedEntries}, kept in step when entries are removed.
     */
    private int markedPosition;


    /**
     * Creates the account of the given service and loads its icons.
     *
     * @param serviceId Service identifier.
     */
    private ServiceAccount(final byte serviceId) {
        this.serviceId = serviceId;
        // Service 0 starts with no login required and status code 1. Every other service starts
        // needing login, with status 0.
        this.needsLogin = serviceId != 0;
        this.statusCode = (byte) (serviceId == 0 ? 1 : 0);

        // Group icons
        Image[] groups = new Image[3];
        // Loads groups/0.png to 2.png. For a non-default service, a missing icon falls back to the
        // same slot of service 0, which creates service 0 first. If service 0 cannot be built, the
        // exception makes this constructor fail too. For service 0 itself, a missing icon stays
        // null.
        for (byte i = 0; i < groups.length; i++) {
            try {
                groups[i] = Image.createImage("/messager/" + SERVICE_PREFIXES[serviceId] + "/groups/" + i + ".png");
            } catch (Exception e) {
                // If serviceId is not 0 try to load service icon from default (serviceId = 0) service account
                if (serviceId != 0) {
                    groups[i] = ServiceAccount.forService((byte) 0).groupIcons[i];
                }
            }
        }
        groupIcons = groups;

        // Status icons
        Image[] status = new Image[15];
        int count = 0;

        try {
            // Icons are loaded in order, and loading stops at the first missing file. So count is
            // the length of the unbroken run starting at 0.png. For example, files 0-5 plus 7 give
            // count 6, and 7.png is never loaded.
            for (byte i = 0; i < status.length; i++) {
                status[i] = Image.createImage("/messager/" + SERVICE_PREFIXES[serviceId] + "/status/" + i + ".png");
                count++;
            }
        } catch (final Exception ignore) {}

        // If there are no status icons at all, a non-default service shares service 0's array,
        // while service 0 keeps null. A null array makes the size lines below throw, so the
        // account is not created.
        if (count == 0) {
            // If serviceId is not 0 try to load service icon from default (serviceId = 0) service account
            if (serviceId != 0) {
                statusIcons = ServiceAccount.forService((byte) 0).statusIcons;
            }
        } else {
            // Trimmed so that statusIcons.length equals the number of loaded icons.
            Image[] trimmedStatusIcons = new Image[count];
            System.arraycopy(status, 0, trimmedStatusIcons, 0, count);
            statusIcons = trimmedStatusIcons;
        }
        // A service without its own message.png uses the shared default icon.
        try {
            messageIcon = Image.createImage("/messager/" + SERVICE_PREFIXES[serviceId] + "/message.png");
        } catch (Exception e) {
            // While loading message icon, using default message icon
            messageIcon = defaultMessageIcon;
        }

        // Getting height and width of icons
        this.iconWidth = (short) statusIcons[0].getWidth();
        // Like the width above, the height is taken from status icon 0 alone.
        this.iconHeight = (short) statusIcons[0].getHeight();
    }

    /**
     * Creates a packet of the given type for this service.
     */
    final PacketWriter createPacket(final short header) {
        final PacketWriter packet = new PacketWriter(header);
        // Every packet built here carries the service id as its first byte after the header.
        packet.writeByte((byte) serviceId);
        return packet;
    }

    /**
     * Sends a login request with the specified credentials.
     */
    public final void login(final String uin, final String password) {
        PacketWriter request = createPacket((short) 101);
        // The credentials are kept so that handleStatusReply can log in again with them.
        this.uin = uin;
        this.password = password;
        request.writeString(uin);
        request.writeString(password);
        PacketSender.enqueue(request);
    }

    /**
     * Handles the authorization reply.
     *
     * @param response Response stream containing authorization result.
     */
    public final void handleAuthReply(final DataInputStream response) throws IOException
    {
        String message = response.readUTF();
        // An empty message means success, and only non-default services then send a follow-up
        // packet. Any other text is an error: loading stops and the text is shown in an alert.
        if (message.equals("")) {
            if (serviceId != 0) {
                PacketSender.enqueue(createPacket((short) 103));
            }
        } else {
            BaseScreen.loading = false;
            // Wrong password message
            if ((message.indexOf("Неправильный ") >= 0 || message.indexOf("Не правильный") >= 0)
                && message.indexOf("пароль") >= 0)
            {
                // A wrong-password reply clears the password both in storage and in memory. The
                // login form then shows an empty password field, and handleStatusReply will not
                // log in again.
                App.writeBytes("M:MESSENGER" + serviceId + "-PWD", "".getBytes());
                password = null; // Reset saved password
            }
            App.showAlert("Ошибка авторизации", message);
        }
    }

    /**
     * Builds the contact list from the server response.
     *
     * @param response Response stream containing the contact list.
     */
    public final void loadContacts(final DataInputStream response) {
        try {
            // A stored value above zero selects GroupMenu; otherwise GroupedListScreen is used.
            short bool = App.readShort("S:MESSENGER" + serviceId + "-NOGROUPS");
            if (bool > 0)
                contactList = new GroupMenu(this, response);
            else
                contactList = new GroupedListScreen(this, response);
            // Cleared only when the list was built. On failure the old list stays and an alert
            // names the service.
            needsLogin = false;
        } catch (final Exception e) {
            App.showAlert("Ошибка", "Не удалось получить список контактов для сервиса " + getServiceName());
        }
        // Loading ends whether or not the list was built.
        BaseScreen.loading = false;
    }

    /**
     * Returns a service name which depends from its service number.
     *
     * @return Service name.
     */
    public final String getServiceName() {
        return SERVICE_NAMES[serviceId];
    }

    /**
     * Handles the status reply; logs in again with the stored credentials when asked to,
     * otherwise marks the account as needing login.
     *
     * @param response Response stream containing the reply.
     */
    public final void handleStatusReply(final DataInputStream response) throws IOException
    {
        // Reply layout: one flag byte, followed by a UTF message only if bytes remain.
        boolean updateIcons = response.readByte() > 0;
        String msg = null;
        if (response.available() > 0) {
            msg = response.readUTF();
        }
        // Every reply resets the status to 0. For a non-default service, a set flag with both
        // credentials remembered triggers a new login; otherwise the account needs login again.
        // Service 0 keeps its login state.
        this.statusCode = 0;
        if (serviceId != 0) {
            if (updateIcons && this.uin != null && this.password != null) {
                login(this.uin, this.password);
            } else {
                this.needsLogin = true;
            }
        }
        if (msg != null) {
            App.showAlert("Ошибка", msg);
        }
    }

    /**
     * Sends a new status to the server.
     *
     * @param statusCode New user status ID.
     */
    public final void sendStatus(final byte statusCode) {
        PacketWriter response = createPacket((short) 107);
        response.writeByte(statusCode);
        PacketSender.enqueue(response);
    }

    /**
     * Updates current status placeholder.
     *
     * @param response Response stream containing status code.
     */
    public final void readStatusCode(final DataInputStream response) throws IOException
    {
        this.statusCode = response.readByte();
    }

    public static boolean isHideOffline()
    {
        return hideOffline;
    }

    public final void toggleHideOffline() {
        hideOffline = !hideOffline;
        // The flag is stored as 1 or 0, and the list is reloaded only when hiding is turned on.
        App.writeShort("S:MESSENGER-HIDEOFFLINE", hideOffline ? (short) 1 : (short) 0);
        if (hideOffline) {
            final ListScreen list = this.contactList;
            if (list != null) {
                list.loadItems();
            }
        }
    }

    public final void toggleShowUins() {
        showUins = !showUins;
        App.writeShort("S:MESSENGER-SHOWUINS", showUins ? (short) 1 : (short) 0);
        // The list is reloaded only when the flag turns true.
        if (showUins) {
            final ListScreen list = this.contactList;
            if (list != null) {
                list.loadItems();
            }
        }
    }

    /**
     * Adds an entry to the marked ones.
     *
     * @param entry an entry to mark.
     */
    public final void mark(final Filter entry) {
        markedEntries.addSorted(entry);
    }

    /**
     * Removes an entry from the marked ones.
     *
     * @param entry Entry that needs to be unmarked.
     */
    public final void unmark(final Filter entry) {
        // Keeps markedPosition on the same entry. Removing an entry at or before the pivot moves it
        // down by one, except when index 0 is removed. For example, pivot 3 with index 1 removed
        // gives pivot 2.
        int index = markedEntries.indexOfItem(entry);
        if (index >= 0) {
            if (index <= markedPosition && index != 0) markedPosition--;
            markedEntries.removeElementAt(index);
        }
    }

    /**
     * Moves the contact list selection to the previous or next marked entry.
     *
     * @param prev Direction in the list (previous/next).
     */
    public final void moveToMarked(final boolean prev) {
        // Read once into a local so that every step below works on the same list.
        final ListScreen list = this.contactList;
        if (list == null || markedEntries.size() <= 0) return;

        // Detecting next/previous marked entry
        final Filter current = list.getCurrentItem();
        // Cycles through the marked entries and wraps at both ends. For example, with 3 entries,
        // next from index 2 goes to 0 and previous from 0 goes to 2. If the current item is not
        // marked, selection jumps to the first marked entry.
        int index = markedEntries.indexOfItem(current);
        if (index < 0) {
            index = 0;
        } else if (prev) {
            if (index <= 0) index = markedEntries.size();
            index--;
        } else {
            index++;
            if (index >= markedEntries.size()) index = 0;
        }
        list.setCurrentItem((Filter) markedEntries.elementAt(index));
    }

    public final boolean isMarked(final Filter entry) {
        return markedEntries.contains(entry);
    }

    public final String getUin() {
        return uin;
    }

    /**
     * 0 while the service cannot send: no connection, no list, or the own status is offline.
     */
    public final int getConnectionState() {
        return PacketSender.connected && !needsLogin && contactList != null ? statusCode : 0;
    }

    public final byte getServiceId() {
        return serviceId;
    }

    public final Image getStatusIcon(final int statusId) {
        Image result;
        try {
            // Ids out of range, or a null icon array, yield the 16x16 blank icon instead of an
            // exception.
            result = statusIcons[statusId];
        } catch (final Exception e) {
            result = blankIcon;
        }
        return result;
    }

    public final short getIconWidth() {
        return iconWidth;
    }

    public final short getIconHeight() {
        return iconHeight;
    }

    public final Image getMessageIcon() {
        return messageIcon;
    }

    public final Image getGroupIcon(final int groupId) {
        // groupId must be 0..2. A slot may be null for service 0 if its file was missing.
        return groupIcons[groupId];
    }

    public final ListScreen getContactList() {
        return contactList;
    }

    public static boolean isShowUins() {
        return showUins;
    }

    /**
     * Default icon for messages in messenger.
     *
     * @return Default message icon.
     */
    public static Image getDefaultMessageIcon() {
        return defaultMessageIcon;
    }

    /**
     * Returns the current user status.
     *
     * @return Current status identifier.
     */
    public final int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Applies the application's default settings to the specified screen.
     */
    public static void applySettings(final ChatScreen screen) {
        screen.settings = App.chatSettings();
        App.setupChat(screen);
    }

    /**
     * Indicates whether any contact of this account has new messages.
     *
     * @return If <code>true</code>, some contact has new messages; otherwise <code>false</code>.
     */
    public final boolean hasUnread() {
        // True when a list exists and one of its contacts has new messages.
        return contactList != null && contactList.hasUnread();
    }

    /**
     * Rebuilds a login form for this account.
     */

    public final Page buildLoginForm() {
        // Recomputed first so that the form matches the current selection.
        updateNeedsLogin();
        final Page form = new Page(getServiceName(), (byte) 2, this.serviceId);
        if (needsLogin) {
            // The stored id and password are prefilled. Remember starts checked whenever a
            // password record is returned.
            final byte[] sUin = App.readBytes("M:MESSENGER" + serviceId + "-UIN");
            final byte[] sPwd = App.readBytes("M:MESSENGER" + serviceId + "-PWD");
            final String bUin = (sUin == null) ? "" : new String(sUin);
            final String bPwd = (sPwd == null) ? "" : new String(sPwd);

            // Login and password box
            form.selectedIndex = 1;
            form.addElement(new Label("Введите ваш номер"));
            form.addElement(new InputParams("Введите здесь свой UIN", bUin, TextField.NUMERIC));
            form.addElement(new Label("Ваш пароль"));
            form.addElement(new InputParams("Введите здесь свой пароль", bPwd, TextField.PASSWORD));
            form.addElement(new ToggleItem("Запомнить", sPwd != null));
            form.addElement(new FillBox(20, 6, -2));
            form.addElement(new FillBox(((App.canvas.getWidth()) - 5), 1, ColorPalette.get(14)));
            form.addElement(new ActionButton("Подключиться", new byte[]{1, 0, 101}));
        }
        return form;
    }

    /**
     * Gets current service title.
     *
     * @return Current service title (e.g. service name + account name).
     */
    public static String getTitle() {
        try {
            // With no id set, the title is the service name alone, e.g. "Yapp! Live". With id
            // 12345 it becomes "Yapp! Live - 12345". If anything throws, the fixed title Messenger
            // is used.
            ServiceAccount account = forService(currentIndex);
            if (account.uin == null || account.uin.length() == 0) {
                return account.getServiceName();
            }
            return new StringBuffer(account.getServiceName()).append(" - ").append(account.uin).toString();
        } catch (Exception e) {
            return "Messenger";
        }
    }

    /**
     * Returns <code>true</code> if services requires login data to connect.
     *
     * @return Returns <code>true</code> if login form is shown
     *         or otherwise returns <code>false</code>, if main messager menu is shown.
     */
    public final boolean needsLoginState() {
        return this.needsLogin;
    }

    /**
     * Returns wrapped index.
     * The index is shifted by the current service index; a result past either end of the
     * {@link #SERVICE_COUNT} range wraps to the other end.
     *
     * @param wrapBase Index that needs to be wrapped in the range.
     * @return Computed value, which corresponds to the given index and is in the expected range.
     */
    public static int wrapIndex(final int wrapBase) {
        // Shifts wrapBase by currentIndex - 1, then jumps to the far end instead of taking a
        // modulo. With 2 services and currentIndex 1: 0 gives 0, 2 gives 0, 5 gives 0, and -1
        // gives 1.
        int result = wrapBase + currentIndex - 1;
        if (result > SERVICE_COUNT - 1) {
            result = 0;
        } else if (result < 0) {
            result = SERVICE_COUNT - 1;
        }
        return result;
    }

}
