/*
 * Two Peer clients, Boris and Vera, act as other users while Anna runs in the MIDlet. Boris writes
 * before Anna logs in, so his message must arrive flagged offline with one unread; his second
 * message, sent live, raises the count to two and marks the list as unread. Vera, who is in
 * nobody's list, sends packet 113 and then a text. Her contact must appear in group 999999999, "Не
 * в списке", with status 13.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;
import static ru.calravo.mobile.ContactActionsTest.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

/** Messages that reach Anna (the MIDlet): kept while she was away, live, and from strangers. */
public class ReceiveTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Last entry of the contact's chat message vector; lastElement throws on an empty vector, so
     * it is only called once the contact has messages.
     */
    private static Object lastMessage(String id) throws Exception {
        return ((Vector<?>) Emu.get(Emu.call(contact(id), "getChat"), "messages")).lastElement();
    }

    @Test
    public void offlineThenLiveThenFromStrangers() throws Exception {
        server.start();
        Emu.start(server.getPort());
        // Both peers have logged in before Anna does, so the server already holds Boris's message
        // for her when she connects.
        try (Peer boris = new Peer(server.getPort(), "1002", "boris2");
                Peer vera = new Peer(server.getPort(), "1003", "vera3")) {
            boris.send(120, (byte) 0, "1001", "Ты где?");
            Emu.login("1001", "anna1");
            Emu.waitFor(() -> list() != null);
            assertEquals(1, Emu.call(contact("1002"), "getUnreadCount"));
            assertEquals("Ты где?", Emu.call(lastMessage("1002"), "getText"));
            assertEquals(Boolean.TRUE, Emu.get(lastMessage("1002"), "offline"));

            boris.send(120, (byte) 0, "1001", "Жду :)");
            // equals(2) compares against a boxed Integer, so the wait only succeeds when
            // getUnreadCount returns an int.
            Emu.waitFor(() -> Emu.call(contact("1002"), "getUnreadCount").equals(2));
            assertEquals("Жду :)", Emu.call(lastMessage("1002"), "getText"));
            assertEquals(Boolean.TRUE, Emu.call(list(), "hasUnread"));

            // Vera is in nobody's list: adding Anna tells her in a message of elements, then she writes.
            vera.send(113, (byte) 0, "1001", 1);
            Emu.waitFor(() -> contact("1003") != null);
            assertEquals("Вера добавил(а) вас в список контактов", Emu.call(lastMessage("1003"), "getText"));
            vera.send(120, (byte) 0, "1001", "Привет!");
            // The two unread messages are the add notice and "Привет!".
            Emu.waitFor(() -> Emu.call(contact("1003"), "getUnreadCount").equals(2));
            assertEquals(999999999, Emu.call(contact("1003"), "getGroupId"));
            assertEquals((byte) 13, Emu.call(contact("1003"), "getStatus"));
            Object group = Emu.call(list(), "getGroup", 999999999);
            assertEquals("Не в списке", Emu.call(group, "getName"));
        }
    }
}
