/*
 * Checks status traffic between the emulated client, logged in as 1001, and a Peer logged in as
 * 1002 on the same server: Peer's login lifts 1002 from 0 to 1, the status picked in the client's
 * form reaches Peer as a 115 push, and Peer's own 107 shows up in the client as 4.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;
import static ru.calravo.mobile.ContactActionsTest.*;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

/** Anna's own status, chosen from the menu, and the statuses of her contacts pushed to her. */
public class StatusTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void chosenStatusReachesContactsAndTheirsReachesHer() throws Exception {
        Emu.startAsAnna(server);
        Object boris = contact("1002");
        assertEquals((byte) 0, Emu.call(boris, "getStatus"));
        try (Peer peer = new Peer(server.getPort(), "1002", "boris2")) {
            Emu.waitFor(() -> Emu.call(boris, "getStatus").equals((byte) 1));

            form(boris, "statusItem", "Away", null);
            Object account = Emu.call("unnamed.ServiceAccount", "getCurrent");
            Emu.waitFor(() -> Emu.call(account, "getStatusCode").equals(2));
            // A 115 body is byte service id, UTF uin, byte status; the service byte is skipped
            // here.
            DataInputStream push = peer.await(115);
            push.readByte();
            assertEquals("1001", push.readUTF());
            assertEquals(2, push.readByte());

            peer.send(107, (byte) 0, (byte) 4);
            Emu.waitFor(() -> Emu.call(boris, "getStatus").equals((byte) 4));
        }
        // Closing Peer's socket ends its session on the server, which pushes status 0 back to the
        // client.
        Emu.waitFor(() -> Emu.call(boris, "getStatus").equals((byte) 0));
    }
}
