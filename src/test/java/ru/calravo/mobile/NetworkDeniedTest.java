/*
 * Refuses socket permission for the server's port through a JVM security manager while the MIDlet
 * starts, and expects an "Ошибка!" alert. It then lifts the refusal and checks that a normal login
 * connects and loads the contact list.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import java.net.SocketPermission;
import java.security.Permission;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

/** The phone's network permission refused at the first connect (a security manager stands in). */
public class NetworkDeniedTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");
    /**
     * Static and volatile because the security manager reads it on whichever thread opens the
     * socket, while the test thread clears it.
     */
    private static volatile boolean denied = true;

    @After
    public void stop() {
        // Removed before the server stops, so the permission check never outlives this test.
        System.setSecurityManager(null);
        server.stop();
    }

    @Test
    public void refusalIsToldAndALaterLoginConnects() throws Exception {
        server.start();
        // SocketPermission names have the form host:port, so matching the ":port" ending refuses
        // only connections to this server and lets every other socket check pass.
        String target = ":" + server.getPort();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission p) {
                if (denied && p instanceof SocketPermission && p.getName().endsWith(target)) throw new SecurityException();
            }
        });
        Emu.start(server.getPort());
        assertEquals("Ошибка!", Emu.shown(Alert.class).getTitle());
        denied = false;
        Emu.login("1001", "anna1");
        Emu.waitFor(() -> Emu.call(Emu.call("unnamed.ServiceAccount", "getCurrent"), "getContactList") != null);
    }
}
