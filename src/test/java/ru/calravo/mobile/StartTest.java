/*
 * Starts the emulated MIDlet against a port no server holds, reads its login form and checks for
 * two input fields, a «Запомнить» toggle and a «Подключиться» button, then waits until the display
 * shows App's canvas.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;

public class StartTest {
    @Test
    public void showsLoginFormOnCanvas() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which is released again when this block closes.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort(); // a port nobody listens on
        }
        Emu.start(port);
        assertNull("MIDlet statics are separate from the test's", Yapp.yapp);
        List<Object> form = Emu.loginForm();
        int inputs = 0;
        boolean toggle = false, button = false;
        for (Object e : form) {
            if (Emu.is(e, "InputParams")) inputs++;
            toggle |= Emu.is(e, "ToggleItem") && "Запомнить".equals(Emu.get(e, "label"));
            button |= Emu.is(e, "ActionButton") && "Подключиться".equals(Emu.get(e, "label"));
        }
        assertEquals(2, inputs);
        assertTrue(toggle);
        assertTrue(button);
        Emu.waitFor(() -> Emu.display().getCurrent() == Emu.get("ru.calravo.mobile.App", "canvas"));
    }
}
