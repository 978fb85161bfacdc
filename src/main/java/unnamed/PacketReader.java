package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

/**
 * Reads the server's packets from input on its own thread and hands each to its reader.
 *
 * The server writes plain packets on the socket that PacketSender opens: short type, int length,
 * then length bytes of body. Bodies marked "sid" start with the service id byte. The table:
 *   100 keep-alive answer (empty)          101 sid: login reply       ServiceAccount.handleAuthReply
 *   102 sid: contact list                  ServiceAccount.loadContacts
 *   107 sid: own status                    ServiceAccount.readStatusCode
 *   117 sid: service session ended         ServiceAccount.handleStatusReply
 *   104 sid: contact renamed  readRenameItem      105 sid: contact moved   readMoveItem
 *   106 sid: contact deleted  readDeleteItem      110 sid: contact added   readAddItem
 *   111 sid: group deleted    readDeleteGroup     112 sid: group renamed   readRenameGroup
 *   114 sid: group added      readAddGroup        115 sid: contact status  readItemStatus
 *   120 sid: messages (text)  readMessages(false) 121 sid: messages (elements) readMessages(true)
 *   200 page: UTF title, short n, n elements (readElement)    ScrollableMenu.pushPage
 *       then, if any bytes remain, the page's own menu command: UTF label, UTF action (encodeFields)
 *    68 element: byte index, short id, byte change, element   Page.replaceElement
 *   201 alert: UTF title, UTF text            202 SMS: UTF number, UTF port, UTF text  SmsSender
 */
public final class PacketReader implements Runnable {
    public static DataInputStream input;
    public static boolean running = true;

    public PacketReader() {
        running = true;
        new Thread(this).start();
    }

    public static void closeInput() {
        DataInputStream in = input;
        input = null;
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Shows the login form of the current service, or its list once logged in.
     */
    public static void showLoginForm() {
        ScrollableMenu.pushPage(ServiceAccount.getCurrent().buildLoginForm());
        BaseScreen.loading = false;
        App.showScreen(App.messenger);
    }

    public final void run() {
        while (running) {
            DataInputStream in = input;
            if (in == null) {
                sleep();
                continue;
            }
            try {
                short type = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                dispatch(type, new DataInputStream(new ByteArrayInputStream(body)));
                App.refresh();
            } catch (IOException e) {
                // The connection broke: the sender opens a new one unless it already did.
                if (in == input) {
                    input = null;
                    PacketSender.connected = false;
                    PacketSender.reconnectNeeded = true;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    static void dispatch(short type, DataInputStream in) throws IOException {
        if (type == 100) return;
        if (type == 200) {
            RadioGroup.reset();
            Page page = new Page(in.readUTF());
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                Element element = readElement(in);
                if (element != null) page.addElement(element);
            }
            if (in.available() > 0) page.backCommand = new Command2(in.readUTF(), PacketSender.encodeFields(in.readUTF()));
            ScrollableMenu.pushPage(page);
            App.showScreen(App.scrollMenu);
            BaseScreen.loading = false;
            return;
        }
        if (type == 68) {
            byte index = in.readByte();
            short id = in.readShort();
            byte change = in.readByte();
            Page page = App.scrollMenu.currentPage;
            if (page != null) page.replaceElement(index, id, change, readElement(in));
            return;
        }
        if (type == 201) {
            BaseScreen.loading = false;
            App.showAlert(in.readUTF(), in.readUTF());
            return;
        }
        if (type == 202) {
            BaseScreen.loading = false;
            new SmsSender(in.readUTF(), in.readUTF(), in.readUTF());
            return;
        }
        ServiceAccount account = ServiceAccount.forService(in.readByte());
        ListScreen list = account.getContactList();
        switch (type) {
        case 101:
            in.mark(0);
            boolean success = in.readUTF().length() == 0;
            in.reset();
            account.handleAuthReply(in);
            if (success && account.getServiceId() == 0) {
                Yapp.loggedIn = true;
                Config.userName = account.getUin();
            }
            return;
        case 102:
            account.loadContacts(in);
            return;
        case 107:
            account.readStatusCode(in);
            return;
        case 117:
            account.handleStatusReply(in);
            return;
        }
        if (list == null) return;
        switch (type) {
        case 104: list.readRenameItem(in); break;
        case 105: list.readMoveItem(in); break;
        case 106: list.readDeleteItem(in); break;
        case 110: list.readAddItem(in); break;
        case 111: list.readDeleteGroup(in); break;
        case 112: list.readRenameGroup(in); break;
        case 114: list.readAddGroup(in); break;
        case 115: list.readItemStatus(in); break;
        case 120: list.readMessages(in, false); break;
        case 121: list.readMessages(in, true); break;
        default: break;
        }
    }

    /**
     * Reads one page element: a kind byte, then that kind's fields. Unknown kinds give null.
     */
    public static Element readElement(DataInputStream in) throws IOException {
        byte kind = in.readByte();
        switch (kind) {
        case 1:
            return new Label(in.readUTF());
        case 2:
            return new Divider();
        case 3:
            return new InputParams(in.readUTF(), in.readUTF(), in.readInt());
        case 4:
            return new ToggleItem(in.readUTF(), in.readBoolean());
        case 5: {
            String label = in.readUTF();
            boolean checked = in.readBoolean();
            return new ToggleItem((byte) 5, checked, label, 0, in.readByte());
        }
        case 6: {
            String label = in.readUTF();
            String text = in.readUTF();
            String[] items = new String[in.readShort()];
            for (int i = 0; i < items.length; i++) items[i] = in.readUTF();
            return new TextButton((byte) 6, text, label, 0, items);
        }
        case 7: {
            byte alignment = in.readByte();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return new ImageItem2((byte) 7, alignment, data, Image.createImage(data, 0, data.length));
        }
        case 8:
            return new FillBox(in.readShort(), in.readShort(), in.readInt());
        case 9:
            return new ActionButton(in.readUTF(), PacketSender.encodeFields(in.readUTF()));
        case 10: {
            int id = in.readInt();
            byte[] action = PacketSender.encodeFields(in.readUTF());
            return new ImageItem(id, action, Image.createImage(in.readUTF()));
        }
        default:
            return null;
        }
    }
}
