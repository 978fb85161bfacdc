/*
 * Logs Anna in and round-trips settings through RMS: it writes a short and a byte value, reloads
 * them with initSettings, and reads them back along with the UIN and password that the login
 * saved. It then runs command 54, which must keep the current screen and the sender thread. After
 * that it runs command 53, which must stop both network threads, clear the screen and leave the
 * "Yapp" record store holding the UIN.
 */
package ru.calravo.mobile;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import stubs.server.YappServer;

/** "Свернуть" hands the screen back to the phone; "Выход" saves the settings and stops the threads. */
public class ExitTest {
    private final YappServer server = new YappServer(0, "stubs/users.txt", "stubs/server-key.txt");

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Wraps the command number in the header that PacketWriter.createHeader builds and hands it to
     * App.runAction with a null second argument, the same way PagesTest opens menu commands.
     */
    private static void run(int command) throws Exception {
        Emu.call("ru.calravo.mobile.App", "runAction", Emu.call("unnamed.PacketWriter", "createHeader", (short) command), null);
    }

    @Test
    public void minimizeThenExit() throws Exception {
        Emu.startAsAnna(server);
        // Settings read back from RMS, each parsed from its StoredRecord line, are the ones written.
        Emu.call("ru.calravo.mobile.App", "writeShort", "S:MESSENGER0-NOGROUPS", (short) 1);
        Emu.call("ru.calravo.mobile.App", "writeBytes", "M:MESSENGER1-PWD", "12;34".getBytes());
        Emu.call("ru.calravo.mobile.App", "initSettings");
        assertEquals("12;34", Emu.stored("M:MESSENGER1-PWD"));
        assertEquals("1001", Emu.stored("M:MESSENGER0-UIN"));
        assertEquals("anna1", Emu.stored("M:MESSENGER0-PWD"));
        assertEquals((short) 1, Emu.call("ru.calravo.mobile.App", "readShort", "S:MESSENGER0-NOGROUPS"));
        Object screen = Emu.get("ru.calravo.mobile.App", "currentScreen");
        run(54);
        assertSame(screen, Emu.get("ru.calravo.mobile.App", "currentScreen"));
        assertEquals(true, Emu.get("unnamed.PacketSender", "running"));

        run(53);
        assertEquals(false, Emu.get("unnamed.PacketSender", "running"));
        assertEquals(false, Emu.get("unnamed.PacketReader", "running"));
        assertNull(Emu.get("ru.calravo.mobile.App", "currentScreen"));
        // Passing false opens the store without creating it, so the test fails if exit left no
        // "Yapp" store.
        RecordStore store = RecordStore.openRecordStore("Yapp", false);
        StringBuilder saved = new StringBuilder();
        // Records are joined as UTF-8 text in enumeration order, and only the presence of the UIN
        // is checked, not the record layout.
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();)
            saved.append(new String(e.nextRecord(), "UTF-8"));
        assertTrue(saved.toString().contains("1001"));
    }
}
