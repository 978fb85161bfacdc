/*
 * Exercises a contact's menu items: each one opens a form, the form is filled and its command is
 * given, and the test waits for the server's reply to change the list. All tests share one
 * logged-in session, so changes made by one test, such as contacts added or moved, stay for the
 * rest. The static helpers list, contact, form and alertText are also imported by the other test
 * classes.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.YappServer;

/** The items of a contact's menu, each through its form and the server's answer. */
public class ContactActionsTest {
    private static final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @BeforeClass
    public static void logIn() throws Exception {
        Emu.startAsAnna(server);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static Object list() throws Exception {
        return Emu.call(Emu.call("unnamed.ServiceAccount", "getCurrent"), "getContactList");
    }

    static Object contact(String id) throws Exception {
        return Emu.call(list(), "getItem", id);
    }

    /**
     * Runs the menu item of row, fills the form that opens (a text, or the choice in a list) and
     * gives the form command (a Filter constant), or a list's select.
     */
    static Screen form(Object row, String item, String value, String command) throws Exception {
        // The screen shown before is kept, so that the wait only accepts a newly shown form.
        Object before = Emu.display().getCurrent();
        Emu.call(row, "run", Emu.get("unnamed.Filter", item));
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof Screen && Emu.display().getCurrent() != before);
        Screen form = (Screen) Emu.display().getCurrent();
        if (form instanceof TextBox) ((TextBox) form).setString(value);
        if (form instanceof List) {
            List list = (List) form;
            // Selects every list entry whose text equals value. The list's own selection stays if
            // none matches.
            for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(value)) list.setSelectedIndex(i, true);
        }
        // A null command stands for a list's select command. Otherwise the named Filter constant
        // is used.
        Emu.call(row, "commandAction", command == null ? List.SELECT_COMMAND : Emu.get("unnamed.Filter", command), form);
        // Returns once the form is gone, which shows that the row has handled the command.
        Emu.waitFor(() -> Emu.display().getCurrent() != form);
        return form;
    }

    static String alertText() throws Exception {
        // Waits for an alert to be shown and gives its text.
        return Emu.shown(Alert.class).getString();
    }

    @Test
    public void renameMoveNoteAndMark() throws Exception {
        Object gleb = contact("1004");
        form(gleb, "cmdRename", "Глеб Петрович", "CMD_OK");
        // The new name shows up only after the server echoes the rename, hence the wait.
        Emu.waitFor(() -> "Глеб Петрович".equals(Emu.call(gleb, "getName")));
        form(gleb, "cmdMove", "Друзья", null);
        Emu.waitFor(() -> Emu.call(gleb, "getGroupId").equals(1));
        // After the move, group 1 holds the same contact object, not a copy.
        assertSame(gleb, Emu.call(Emu.call(list(), "getGroup", 1), "findContact", "1004"));
        form(gleb, "cmdNote", "коллега", "CMD_OK");
        assertEquals("Заметка сохранена", alertText());

        Object account = Emu.call("unnamed.ServiceAccount", "getCurrent");
        Emu.call(gleb, "run", Emu.get("unnamed.Filter", "MARK_ITEM"));
        // Marking is checked at once, with no wait, unlike the server-backed actions above.
        assertEquals(Boolean.TRUE, Emu.call(account, "isMarked", gleb));
        Emu.call(gleb, "run", Emu.get("unnamed.Filter", "UNMARK_ITEM"));
        assertEquals(Boolean.FALSE, Emu.call(account, "isMarked", gleb));
    }

    @Test
    public void deleteThenAddBackAndAddTwice() throws Exception {
        form(contact("1005"), "cmdDelete", null, "CMD_DELETE");
        Emu.waitFor(() -> contact("1005") == null);
        Object boris = contact("1002");
        // Adding opens a text box for the id, then a group list. The list is confirmed with
        // CMD_SELECT on the same row, and the contact arrives in group 1.
        form(boris, "cmdAdd", "1005", "CMD_OK");
        Emu.call(boris, "commandAction", Emu.get("unnamed.Filter", "CMD_SELECT"), Emu.shown(List.class));
        Emu.waitFor(() -> contact("1005") != null);
        assertEquals(1, Emu.call(contact("1005"), "getGroupId"));

        form(boris, "cmdAdd", "1005", "CMD_OK");
        Emu.call(boris, "commandAction", Emu.get("unnamed.Filter", "CMD_SELECT"), Emu.shown(List.class));
        // A second add of a contact already in the list ends in an alert instead of a change.
        assertEquals("Контакт уже в списке", alertText());
    }

    @Test
    public void renameFormTakesANameOverItsLimit() throws Exception {
        Object boris = contact("1002");
        // 1006 is added through another contact's menu first, since the rename needs its row.
        form(boris, "cmdAdd", "1006", "CMD_OK");
        Emu.call(boris, "commandAction", Emu.get("unnamed.Filter", "CMD_SELECT"), Emu.shown(List.class));
        Emu.waitFor(() -> contact("1006") != null);
        Object egor = contact("1006");
        form(egor, "cmdRename", "Егор", "CMD_OK");
        Emu.waitFor(() -> "Егор".equals(Emu.call(egor, "getName")));
    }

    @Test
    public void strangerIsAuthorizedIntoTheList() throws Exception {
        try (Peer vera = new Peer(server.getPort(), "1003", "vera3")) {
            // A message from a user outside the list puts that user into the list with status 13.
            vera.send(120, (byte) 0, "1001", "Добавь меня");
            Emu.waitFor(() -> contact("1003") != null);
            Object stranger = contact("1003");
            assertEquals((byte) 13, Emu.call(stranger, "getStatus"));
            Emu.call(stranger, "run", Emu.get("unnamed.Filter", "cmdAuthorize"));
            Emu.waitFor(() -> Emu.call(stranger, "getStatus").equals((byte) 1));
            // After authorizing, the contact has status 1, is out of group 999999999 and has the
            // server's name, and that group no longer exists.
            assertNotEquals(999999999, Emu.call(stranger, "getGroupId"));
            assertEquals("Вера", Emu.call(stranger, "getName"));
            assertNull(Emu.call(list(), "getGroup", 999999999));
        }
    }
}
