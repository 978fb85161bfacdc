/*
 * Logs Anna in through the login form and checks the results: her list holds contact 1002, the
 * MIDlet's loggedIn flag is set, Config.userName holds her UIN, and the UIN is stored under
 * M:MESSENGER0-UIN.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

public class LoginTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void logsInAndLoadsContacts() throws Exception {
        server.start();
        Emu.start(server.getPort());
        Emu.login("1001", "anna1");
        Emu.waitFor(() -> list() != null);
        assertNotNull(Emu.call(list(), "getItem", "1002"));
        assertEquals(Boolean.TRUE, Emu.get("ru.calravo.mobile.Yapp", "loggedIn"));
        assertEquals("1001", Emu.get("unnamed.Config", "userName"));
        assertEquals("1001", Emu.stored("M:MESSENGER0-UIN"));
    }

    /**
     * The current service account's contact list, which stays null until the server has sent it;
     * the login wait polls for that.
     */
    private static Object list() throws Exception {
        return Emu.call(Emu.call("unnamed.ServiceAccount", "getCurrent"), "getContactList");
    }
}
