/*
 * Points system property yapp.sms.file at a temp file, logs Anna in, and sends a plain SMS and a
 * wake-up through their server pages. Each send must add one tab-separated line to that file:
 * number, middle field, text. The plain SMS leaves the middle field empty and is followed by a
 * success alert; the wake-up puts 10000 there with a text naming Anna.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

public class SmsTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");
    private File sms;

    @After
    public void stop() {
        server.stop();
        sms.delete();
    }

    @Test
    public void plainSmsAndWakeUpAreSent() throws Exception {
        sms = File.createTempFile("sms", ".txt");
        // Set before startAsAnna, so the path is in place before the MIDlet starts.
        System.setProperty("yapp.sms.file", sms.getPath());
        Emu.startAsAnna(server);

        send(12, "Обычная SMS", "+79001234567", "Привет!");
        Emu.waitFor(() -> lines().size() == 1);
        assertEquals("+79001234567\t\tПривет!", lines().get(0));
        Emu.waitFor(() -> Emu.display().getCurrent() instanceof Alert);
        assertEquals("Сообщение успешно отправлено!", ((Alert) Emu.display().getCurrent()).getString());

        send(10, "Разбудить друга", "89007654321");
        Emu.waitFor(() -> lines().size() == 2);
        assertEquals("89007654321\t10000\tАнна будит тебя!", lines().get(1));
    }

    /** Runs menu command, waits for its page titled title, fills its inputs and presses its button. */
    private static void send(int command, String title, String... values) throws Exception {
        Emu.call("ru.calravo.mobile.App", "runAction", Emu.call("unnamed.PacketWriter", "createHeader", (short) command), null);
        Emu.waitFor(() -> title.equals(Emu.get(Emu.page(), "title")));
        // n counts InputParams in page order, so values fill them in that order; e.g. the plain
        // SMS page takes the number first, then the text.
        int n = 0;
        Object button = null;
        for (Object e : (List<?>) Emu.get(Emu.page(), "elements")) {
            if (Emu.is(e, "InputParams")) Emu.set(e, "text", values[n++]);
            if (Emu.is(e, "ActionButton")) button = e;
        }
        // If the page has several ActionButtons, the last one found is pressed.
        Emu.call(button, "onSelect");
    }

    private List<String> lines() throws Exception {
        // The whole file is reread on each poll, and the waits compare its line count.
        return Files.readAllLines(sms.toPath(), StandardCharsets.UTF_8);
    }
}
