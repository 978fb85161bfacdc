/*
 * Keeps the settings lines in the "Yapp" record store. The constructor opens the store, creating
 * it if needed, and must run before readAll or writeAll. readAll decodes each record as UTF-8,
 * writeAll replaces every record, and shutdown closes the store.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Opens the MIDlet's record store at start and closes it at exit. Each record is one line in
 * StoredRecord's form.
 */
public final class Boot {
    private static RecordStore store;

    public Boot() {
        try {
            store = RecordStore.openRecordStore("Yapp", true);
        } catch (Exception e) {
            // With no store, readAll returns an empty array because its NullPointerException is
            // caught, and writeAll returns at once.
            store = null;
        }
    }

    public static String[] readAll() {
        Vector lines = new Vector();
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                lines.addElement(new String(records.nextRecord(), "UTF-8"));
            }
            records.destroy();
        } catch (Exception e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Replaces the store's records with these StoredRecords.
     */
    public static void writeAll(Enumeration records) {
        if (store == null) return;
        try {
            // Every old record is deleted before any new one is added. An exception partway
            // through keeps only the records added so far.
            RecordEnumeration old = store.enumerateRecords(null, null, false);
            while (old.hasNextElement()) {
                store.deleteRecord(old.nextRecordId());
            }
            old.destroy();
            while (records.hasMoreElements()) {
                // Each element's toString is its stored line, encoded as UTF-8 to match readAll.
                byte[] line = records.nextElement().toString().getBytes("UTF-8");
                store.addRecord(line, 0, line.length);
            }
        } catch (Exception e) {
        }
    }

    public static void shutdown() {
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception e) {
        }
        // Cleared even if closing throws, so later writes are skipped.
        store = null;
    }
}
