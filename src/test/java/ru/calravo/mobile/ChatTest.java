/*
 * Runs the MIDlet in the emulator against an in-process YappServer, logs in as 1001 and opens a
 * chat with contact 1002, who is connected as a separate Peer client. The server, the peer and the
 * chat screen are static and are set up once, so every test works on the same chat and its growing
 * message list. MIDlet classes are reached only by name through Emu, because they live in the
 * emulator's class loader.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;
import static ru.calravo.mobile.ContactActionsTest.contact;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import stubs.server.YappServer;

/** Anna (the MIDlet) writes to Boris (a second client) through the stand-in server. */
public class ChatTest {
    /**
     * The port argument is 0, and every client reads the port back through getPort after start.
     */
    private static final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");
    private static Peer boris;
    /**
     * Held as Object and used only through reflection, because ChatScreen belongs to the
     * emulator's loader.
     */
    private static Object chat;

    @BeforeClass
    public static void logIn() throws Exception {
        server.start();
        // The server must be running before the emulator and the peer connect to its port.
        Emu.start(server.getPort());
        boris = new Peer(server.getPort(), "1002", "boris2");
        Emu.login("1001", "anna1");
        // The contact list is only read once the connection state reaches 1.
        Emu.waitFor(() -> Emu.call(account(), "getConnectionState").equals(1));
        Object contact = Emu.call(Emu.call(account(), "getContactList"), "getItem", "1002");
        // Running cmdSendMessage on the contact row makes its chat the current screen, which the
        // next line reads.
        Emu.call(contact, "run", Emu.get("unnamed.Filter", "cmdSendMessage"));
        chat = Emu.get("ru.calravo.mobile.App", "currentScreen");
        assertTrue(Emu.is(chat, "ChatScreen"));
        // The chat is still empty: up, down and the page keys leave it as it is.
        Emu.call(chat, "onUpPress");
        Emu.call(chat, "onDownPress");
        Emu.call(chat, "pageUp");
        Emu.call(chat, "pageDown");
        // With no messages, every movement key leaves the selection at -1.
        assertEquals(-1, Emu.get(chat, "selected"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The peer disconnects before the server stops.
        boris.close();
        server.stop();
    }

    private static Object account() throws Exception {
        return Emu.call("unnamed.ServiceAccount", "getCurrent");
    }

    /** The open message box, filled with text and sent with its send command. */
    private static void send(String text) throws Exception {
        TextBox box = box();
        // The text is set on the box and the send command is handed straight to the chat's
        // commandAction, just as a key press would do.
        box.setString(text);
        Emu.call(chat, "commandAction", Emu.get(box, "sendCommand"), box);
    }

    /** The message box, once the display shows it. */
    private static TextBox box() throws Exception {
        // Waits because the display switches to the box asynchronously.
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof TextBox);
        return (TextBox) Emu.display().getCurrent();
    }

    private static Vector<?> messages() throws Exception {
        return (Vector<?>) Emu.get(chat, "messages");
    }

    @Test
    public void sendsThroughServerAndEchoes() throws Exception {
        Emu.call(chat, "composeMessage");
        send("Привет, Борис");
        // The peer receives the text prefixed with the sender's id, and the chat keeps it as an
        // outgoing last entry.
        assertEquals("1001: Привет, Борис", boris.nextMessage());
        Object last = messages().lastElement();
        assertEquals("Привет, Борис", Emu.call(last, "getText"));
        assertEquals(Boolean.TRUE, Emu.get(last, "outgoing"));
    }

    @Test
    public void quoteTakesSelectedTextAndPickerInsertsGlyph() throws Exception {
        Emu.call(chat, "composeMessage");
        send("цитата");
        boris.nextMessage();
        // The text just sent is selected, so replying pre-fills the box with it.
        Emu.call(chat, "replyToSelected");
        TextBox box = box();
        assertEquals("цитата", box.getString());
        Emu.call(chat, "commandAction", Emu.get(box, "symbolsCommand"), box);
        Object picker = Emu.get("ru.calravo.mobile.App", "currentScreen");
        assertTrue(Emu.is(picker, "ClickHandler"));
        // Moving right once picks glyph 1, and accept appends that glyph's text to the box and
        // returns to the chat.
        Emu.call(picker, "onRightPress");
        Emu.call(picker, "accept");
        assertEquals("цитата" + Emu.call("unnamed.Glyphs", "insertText", 1), box.getString());
        assertSame(chat, Emu.get("ru.calravo.mobile.App", "currentScreen"));
    }

    @Test
    public void textWrittenOfflineGoesFirstNextTime() throws Exception {
        Emu.call(chat, "composeMessage");
        // Status 0 drops the connection, and the send below happens while the state is 0.
        Emu.call(account(), "sendStatus", (byte) 0);
        Emu.waitFor(() -> Emu.call(account(), "getConnectionState").equals(0));
        send("первое");
        // A text sent offline is still added to the chat, and an alert is shown.
        assertEquals("первое", Emu.call(messages().lastElement(), "getText"));
        // The alert stays over the chat it returns to, and the keys are the chat's again.
        Alert alert = Emu.shown(Alert.class);
        // The pause checks that no later display change replaces the alert.
        Thread.sleep(500);
        assertSame(alert, Emu.display().getCurrent());
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, alert);
        Emu.waitFor(() -> Emu.display().getCurrent() == Emu.get("ru.calravo.mobile.App", "canvas"));
        // Once the canvas is back, no text input listener is left attached.
        assertNull(Emu.get(DeviceFactory.getDevice().getInputMethod(), "inputMethodListener"));
        Emu.call(account(), "sendStatus", (byte) 1);
        Emu.waitFor(() -> Emu.call(account(), "getConnectionState").equals(1));
        Emu.call(chat, "composeMessage");
        send("второе");
        // After reconnecting, the text held from the offline send reaches the peer before the new
        // one.
        assertEquals("1001: первое", boris.nextMessage());
        assertEquals("1001: второе", boris.nextMessage());
    }

    private static Object incoming(String text, long time) throws Exception {
        // Builds a received message through the emulator's loader, because ChatMessage can't be
        // named directly here.
        return Class.forName("unnamed.ChatMessage", true, Emu.loader)
                .getConstructor(String.class, boolean.class, boolean.class, boolean.class, long.class)
                .newInstance(text, false, false, false, time);
    }

    @Test
    public void messagesSortByTimeAndShowingThemLowersTheCounter() throws Exception {
        Object gleb = contact("1004");
        // Added out of order as 2000, 1000, 3000. The chat sorts them by time, so m1000 is at
        // index 0 and m3000 at index 2, and all three count as unread until the chat is painted.
        for (long t : new long[] {2000, 1000, 3000}) Emu.call(gleb, "addMessage", incoming("m" + t, t));
        Object glebChat = Emu.call(gleb, "getChat");
        Vector<?> list = (Vector<?>) Emu.get(glebChat, "messages");
        assertEquals("m1000", Emu.call(list.get(0), "getText"));
        assertEquals("m3000", Emu.call(list.get(2), "getText"));
        assertEquals(3, Emu.call(gleb, "getUnreadCount"));
        Emu.call(glebChat, "paint", Image.createImage(240, 320).getGraphics());
        assertEquals(0, Emu.call(gleb, "getUnreadCount"));
    }

    @Test
    public void nextContactWithMessagesAndPagesWrap() throws Exception {
        Object darya = contact("1005");
        for (int i = 0; i < 12; i++) Emu.call(darya, "addMessage", incoming("строка " + i, 10000 + i));
        Object daryaChat = Emu.call(darya, "getChat");
        Emu.call("ru.calravo.mobile.App", "openChat", chat);
        // The right key moves from the first chat to the chat of 1005, which holds 12 messages,
        // with its last one (index 11) selected.
        Emu.call(chat, "onRightPress");
        assertSame(daryaChat, Emu.get("ru.calravo.mobile.App", "currentScreen"));

        assertEquals(11, Emu.get(daryaChat, "selected"));
        // Paging down from the last message wraps to the first, and paging up wraps back to 11,
        // scrolling topIndex away from 0.
        Emu.call(daryaChat, "pageDown");
        assertEquals(0, Emu.get(daryaChat, "selected"));
        assertEquals(0, Emu.get(daryaChat, "topIndex"));
        Emu.call(daryaChat, "pageUp");
        assertEquals(11, Emu.get(daryaChat, "selected"));
        assertTrue((Integer) Emu.get(daryaChat, "topIndex") > 0);
        // Makes the 1002 chat current again, for the tests that use it.
        Emu.call("ru.calravo.mobile.App", "openChat", chat);
    }
}
