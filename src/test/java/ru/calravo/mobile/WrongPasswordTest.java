package ru.calravo.mobile;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

public class WrongPasswordTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showsAlertAndForgetsPassword() throws Exception {
        // start must run before getPort, which reads the listener that start binds.
        server.start();
        Emu.start(server.getPort());
        Emu.login("1001", "wrong");
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof Alert);
        Alert alert = (Alert) Emu.display().getCurrent();
        assertEquals("Ошибка авторизации", alert.getTitle());
        assertTrue(alert.getString(), alert.getString().contains("Неправильный пароль"));
        assertEquals("", Emu.stored("M:MESSENGER0-PWD"));
    }
}
