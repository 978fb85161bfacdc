/*
 * Checks the views of the logged-in contact list: moving through the grouped list, the flat view,
 * hiding offline contacts, showing uins and the new-messages folder. view(i) runs item i of the
 * current row's view menu, and most view items act as toggles, so tests run them a second time to
 * leave the list as they found it for the next test. Stored settings are read back from RMS with
 * App.readShort.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;
import static ru.calravo.mobile.ContactActionsTest.*;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.YappServer;

/** Anna's list from the server: moving through it, and its views kept in RMS. */
public class ContactListTest {
    private static final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @BeforeClass
    public static void logIn() throws Exception {
        Emu.startAsAnna(server);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static Object current() throws Exception {
        return Emu.call(list(), "getCurrentItem");
    }

    /** Runs item index of the "Вид" menu from the current row. */
    private static void view(int index) throws Exception {
        Object row = current();
        // The menu comes from the current row, so the row decides which view items it offers.
        Emu.call(row, "run", Emu.call(Emu.call(row, "viewMenu"), "childAt", index));
    }

    @Test
    public void groupedListWrapsAndPages() throws Exception {
        Object friends = Emu.call(list(), "getGroupAt", 0);
        assertEquals("Друзья", Emu.call(friends, "getName"));
        assertEquals(1, Emu.call(friends, "getContactCount"));
        Emu.call(list(), "setCurrentItem", friends);
        // Up from the first row wraps to the last row, contact 1005, and down wraps back. Paging
        // does the same.
        Emu.call(App(), "onUpPress");
        assertSame(contact("1005"), current());
        Emu.call(App(), "onDownPress");
        assertSame(friends, current());
        Emu.call(App(), "pageDown");
        assertSame(contact("1005"), current());
        Emu.call(App(), "pageUp");
        assertSame(friends, current());
    }

    private static Object App() throws Exception {
        return Emu.get("ru.calravo.mobile.App", "messenger");
    }

    @Test
    public void flatViewIsKept() throws Exception {
        Emu.call(list(), "setCurrentItem", contact("1004"));
        // The first view item switches to the flat GroupMenu and stores 1 under NOGROUPS. The
        // selected contact stays selected. Running it again restores the groups and stores 0.
        view(0);
        assertTrue(Emu.is(list(), "GroupMenu"));
        assertSame(contact("1004"), current());
        assertEquals((short) 1, Emu.call("ru.calravo.mobile.App", "readShort", "S:MESSENGER0-NOGROUPS"));
        view(0);
        assertTrue(Emu.is(list(), "GroupedListScreen"));
        assertEquals((short) 0, Emu.call("ru.calravo.mobile.App", "readShort", "S:MESSENGER0-NOGROUPS"));
    }

    @Test
    public void hiddenOfflineContactsAreSkippedAndUinsSettingHolds() throws Exception {
        Object friends = Emu.call(list(), "getGroupAt", 0);
        Emu.call(list(), "setCurrentItem", friends);
        // With offline contacts hidden, going down from the first group skips its offline contact
        // and lands on group 1.
        view(1);
        assertEquals((short) 1, Emu.call("ru.calravo.mobile.App", "readShort", "S:MESSENGER-HIDEOFFLINE"));
        Emu.call(App(), "onDownPress");
        assertSame(Emu.call(list(), "getGroupAt", 1), current());
        view(1);
        // With them shown again, up from group 1 reaches 1002, the last contact of the first
        // group.
        Emu.call(App(), "onUpPress");
        assertSame(contact("1002"), current());

        // What is stored is what the next start reads back.
        boolean shown = (Boolean) Emu.call("unnamed.ServiceAccount", "isShowUins");
        // The third item flips the setting, and the value stored in RMS must match both the static
        // field and what isShowUins reports.
        view(2);
        assertEquals(!shown, Emu.call("unnamed.ServiceAccount", "isShowUins"));
        short stored = (Short) Emu.call("ru.calravo.mobile.App", "readShort", "S:MESSENGER-SHOWUINS");
        assertEquals(Emu.get("unnamed.ServiceAccount", "showUins"), stored > 0);
        assertEquals(stored > 0, Emu.call("unnamed.ServiceAccount", "isShowUins"));
    }

    @Test
    public void hidingOfflineMovesTheFlatSelectionToAShownContact() throws Exception {
        try (Peer boris = new Peer(server.getPort(), "1002", "boris2")) {
            // The peer's login makes 1002 status 1 before the view changes.
            Emu.waitFor(() -> Emu.call(contact("1002"), "getStatus").equals((byte) 1));
            view(0);
            Emu.call(list(), "setCurrentItem", contact("1004"));
            // Hiding offline contacts in the flat view moves the selection off offline 1004 onto
            // 1002.
            view(1);
            assertSame(contact("1002"), current());
            view(1);
            view(0);
        }
        // Waits for 1002 to go back to status 0 after the peer closes, for the tests that follow.
        Emu.waitFor(() -> Emu.call(contact("1002"), "getStatus").equals((byte) 0));
    }

    @Test
    public void flatViewDeletesItsSelectedLastContact() throws Exception {
        view(0);
        Emu.call(list(), "setCurrentItem", contact("1005"));
        form(contact("1005"), "cmdDelete", null, "CMD_DELETE");
        Emu.waitFor(() -> contact("1005") == null);
        // Deleting the selected 1005 in the flat view moves the selection to 1004.
        assertSame(contact("1004"), current());

        Object gleb = contact("1004");
        form(gleb, "cmdAdd", "1005", "CMD_OK");
        List groups = Emu.shown(List.class);
        // Puts 1005 back into the group at list index 1, then returns to groups.
        groups.setSelectedIndex(1, true);
        Emu.call(gleb, "commandAction", Emu.get("unnamed.Filter", "CMD_SELECT"), groups);
        Emu.waitFor(() -> contact("1005") != null);
        view(0);
    }

    /** Renames a contact and waits for the server's answer. */
    private static void rename(Object contact, String name) throws Exception {
        form(contact, "cmdRename", name, "CMD_OK");
        // Waits for the server to echo the new name.
        Emu.waitFor(() -> name.equals(Emu.call(contact, "getName")));
    }

    @Test
    public void flatViewSelectsTheContactSelectedInGroups() throws Exception {
        Object gleb = contact("1004");
        rename(gleb, "Юрий");
        // The contact is renamed before it is selected, and the flat view must still select that
        // same object. The rename and the view change are undone afterwards.
        Emu.call(list(), "setCurrentItem", gleb);
        view(0);
        assertSame(gleb, current());
        rename(gleb, "Глеб");
        view(0);
    }

    @Test
    public void groupsSelectTheContactSelectedInFlatView() throws Exception {
        view(0);
        Object darya = contact("1005");
        rename(contact("1004"), "Эдик");
        // The reverse case: a contact chosen in the flat view stays selected when the groups come
        // back.
        Emu.call(list(), "setCurrentItem", darya);
        view(0);
        assertSame(darya, current());
        rename(contact("1004"), "Глеб");
        view(0);
        view(0);
    }

    /** Boris writes to Anna; his unread message puts him in the new-messages folder. */
    private static Object borisWrites() throws Exception {
        try (Peer boris = new Peer(server.getPort(), "1002", "boris2")) {
            boris.send(120, (byte) 0, "1001", "Ты тут?");
            // The peer closes after the message arrives, so 1002 has unread messages while
            // offline.
            Emu.waitFor(() -> (Integer) Emu.call(contact("1002"), "getUnreadCount") > 0);
        }
        return contact("1002");
    }

    @Test
    public void newMessagesFolderKeepsTheTopContact() throws Exception {
        view(0);
        Object boris = borisWrites();
        // The contact with the new message is topItem before and after the fourth view item opens
        // the folder.
        assertSame(boris, Emu.get(list(), "topItem"));
        view(3);
        assertSame(boris, Emu.get(list(), "topItem"));
        view(3);
        // Clearing the history removes the unread message, so 1002 no longer belongs in the
        // folder.
        Emu.call(boris, "run", Emu.get("unnamed.Filter", "clearHistory"));
        view(0);
        Emu.waitFor(() -> Emu.call(boris, "getStatus").equals((byte) 0));
    }

    @Test
    public void statusReachesTheListBehindTheNewMessagesFolder() throws Exception {
        Object boris = borisWrites(), gleb = contact("1004");
        view(3);
        try (Peer peer = new Peer(server.getPort(), "1004", "gleb4")) {
            // A status change while the folder is open still reaches the contact object.
            Emu.waitFor(() -> Emu.call(gleb, "getStatus").equals((byte) 1));
        }
        Emu.waitFor(() -> Emu.call(gleb, "getStatus").equals((byte) 0));
        view(3);
        Emu.call(boris, "run", Emu.get("unnamed.Filter", "clearHistory"));
        Emu.waitFor(() -> Emu.call(boris, "getStatus").equals((byte) 0));
    }

    @Test
    public void newMessagesFolderHoldsJustThoseContacts() throws Exception {
        try (Peer darya = new Peer(server.getPort(), "1005", "darya5")) {
            darya.send(120, (byte) 0, "1001", "Есть новости");
            Emu.waitFor(() -> Emu.call(contact("1005"), "getUnreadCount").equals(1));
        }
        Object all = list();
        Object darya = contact("1005");
        view(3);
        // The folder holds only 1005, the contact with an unread message, so 1002 can't be found
        // in it. Closing the folder gives back the same list object.
        assertTrue(Emu.is(list(), "GroupMenu"));
        assertSame(darya, current());
        assertNull(contact("1002"));
        view(3);
        assertSame(all, list());
    }
}
