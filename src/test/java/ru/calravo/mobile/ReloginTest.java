package ru.calravo.mobile;

import static org.junit.Assert.*;

import java.io.UncheckedIOException;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

/** "Аська" logs in again by itself when the server no longer knows its session. */
public class ReloginTest {
    private YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void serviceLogsInAgainAfterServerRestart() throws Exception {
        server.start();
        int port = server.getPort();
        Emu.start(port);
        Emu.loginForm();
        // Made here first: selectNext switches the index before it builds the account, and a paint
        // on the event thread meanwhile would build a second one that replaces this.
        Object icq = Emu.call("unnamed.ServiceAccount", "forService", (byte) 1);
        Emu.call("unnamed.ServiceAccount", "selectNext");
        Emu.waitFor(() -> Emu.page() != null && Emu.get(Emu.page(), "flags").equals((byte) 1));
        Emu.login("2001", "dima1");
        Emu.waitFor(() -> Emu.call(icq, "getContactList") != null);
        Object firstList = Emu.call(icq, "getContactList");

        server.stop();
        // The port is taken until the client has closed its end of the old connection.
        for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
            try {
                YappServer restarted = new YappServer(port, "stubs/users.txt", "stubs/server-key.txt");
                restarted.start();
                server = restarted;
                break;
            } catch (UncheckedIOException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
        Emu.call(icq, "sendStatus", (byte) 2);
        Emu.waitFor(() -> Emu.call(icq, "getContactList") != firstList);
        Emu.call(icq, "sendStatus", (byte) 2);
        Emu.waitFor(() -> Emu.call(icq, "getStatusCode").equals(2));
        assertNotNull(Emu.call(Emu.call(icq, "getContactList"), "getItem", "2002"));
    }
}
