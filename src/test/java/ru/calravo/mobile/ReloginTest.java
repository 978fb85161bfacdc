package ru.calravo.mobile;

import static org.junit.Assert.*;

import java.io.UncheckedIOException;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

/** "Аська" logs in again by itself when the server no longer knows its session. */
public class ReloginTest {
    private YappServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void serviceLogsInAgainAfterServerRestart() throws Exception {
        // A port below the ephemeral range: while the server is down, the client's reconnect can't
        // be given it as its own local port (a connection to itself) and keep it from the restart.
        int port = 20000 + new Random().nextInt(10000);
        while (server == null) {
            try {
                YappServer first = new YappServer(port, "stubs/users.txt", "stubs/server-key.txt");
                first.start();
                server = first;
            } catch (UncheckedIOException e) {
                port++; // taken
            }
        }
        Emu.start(port);
        Emu.loginForm();
        Emu.call("unnamed.ServiceAccount", "selectNext");
        Object icq = Emu.call("unnamed.ServiceAccount", "forService", (byte) 1);
        Emu.waitFor(() -> Emu.page() != null && Emu.get(Emu.page(), "flags").equals((byte) 1));
        Emu.login("2001", "dima1");
        Emu.waitFor(() -> Emu.call(icq, "getContactList") != null);
        Object firstList = Emu.call(icq, "getContactList");

        server.stop();
        server = new YappServer(port, "stubs/users.txt", "stubs/server-key.txt");
        server.start();
        Emu.call(icq, "sendStatus", (byte) 2);
        Emu.waitFor(() -> Emu.call(icq, "getContactList") != firstList);
        Emu.call(icq, "sendStatus", (byte) 2);
        Emu.waitFor(() -> Emu.call(icq, "getStatusCode").equals(2));
        assertNotNull(Emu.call(Emu.call(icq, "getContactList"), "getItem", "2002"));
    }
}
