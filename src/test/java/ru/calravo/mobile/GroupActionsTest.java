/*
 * Logs Anna in and works through a group's menu items: adding "Семья", renaming it, refusing an
 * empty name with an alert, showing a member count, folding a group and deleting "Работа". The
 * form, list, contact and alertText helpers come from ContactActionsTest. Each change that goes
 * through the server is awaited by polling group(name) rather than asserted at once.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;
import static ru.calravo.mobile.ContactActionsTest.*;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

/** The items of a group's menu, through their forms and the server's answers. */
public class GroupActionsTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Finds a group by exact name by walking the contact list's item vector through reflection,
     * and returns null when no group has that name, which is how the waits see a deletion land.
     */
    private static Object group(String name) throws Exception {
        Object groups = Emu.call(list(), "getItems");
        for (int i = 0; i < (Integer) Emu.call(groups, "size"); i++) {
            Object g = Emu.call(groups, "elementAt", i);
            if (name.equals(Emu.call(g, "getName"))) return g;
        }
        return null;
    }

    @Test
    public void addRenameInfoCollapseAndDelete() throws Exception {
        Emu.startAsAnna(server);

        form(group("Друзья"), "addGroupItem", "Семья", "CMD_OK");
        Emu.waitFor(() -> group("Семья") != null);
        form(group("Семья"), "renameGroupItem", "Родные", "CMD_OK");
        Emu.waitFor(() -> group("Родные") != null);
        form(group("Родные"), "renameGroupItem", "", "CMD_OK");
        assertEquals("Пустое имя", alertText());

        Object work = group("Работа");
        Alert info = (Alert) form(work, "groupInfoItem", null, "CMD_BACK");
        assertEquals("Количество пользователей: 2", info.getString());

        // Fire on a group's row folds it: its contacts are passed over.
        Object friends = group("Друзья");
        Emu.call(list(), "setCurrentItem", friends);
        Emu.call(friends, "run", Emu.get("unnamed.BaseScreen", "selectItem"));
        assertEquals(Boolean.FALSE, Emu.call(friends, "isExpanded"));
        // With "Друзья" folded, one step down must land on "Работа", which holds only while
        // "Работа" is the group listed right after "Друзья".
        Emu.call(list(), "moveDown");
        assertSame(work, Emu.call(list(), "getCurrentItem"));

        form(work, "deleteGroupItem", null, "CMD_DELETE");
        Emu.waitFor(() -> group("Работа") == null);
        // Deleting the group also removes its members 1004 and 1005, while 1002, who is outside
        // it, stays.
        assertNull(contact("1004"));
        assertNull(contact("1005"));
        assertNotNull(contact("1002"));
    }
}
