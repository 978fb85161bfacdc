package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The radio buttons that share a group id; at most one of them is checked.
 */
public final class RadioGroup {
    private static final Hashtable groups = new Hashtable();
    private final Vector items = new Vector();

    public static RadioGroup get(byte id) {
        Byte key = new Byte(id);
        RadioGroup group = (RadioGroup) groups.get(key);
        if (group == null) {
            group = new RadioGroup();
            groups.put(key, group);
        }
        return group;
    }

    /**
     * A new page starts its radio groups afresh.
     */
    public static void reset() {
        groups.clear();
    }

    public final void add(ToggleItem item) {
        items.addElement(item);
    }

    public final void uncheckAll() {
        for (int i = 0; i < items.size(); i++) {
            ((ToggleItem) items.elementAt(i)).checked = false;
        }
    }
}
