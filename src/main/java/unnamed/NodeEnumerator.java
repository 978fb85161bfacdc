/*
 * Walks a GroupedListScreen's groups in display order, yielding each group itself and then its
 * contacts one by one. With expandedOnly set, a collapsed group yields only its own row.
 * hasMoreElements moves the cursor past finished or hidden groups through skipEmpty, and
 * nextElement relies on that call before it reads the group at the cursor.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The rows of a grouped list in display order: each group, then the contacts of an expanded
 * group.
 */
public final class NodeEnumerator implements Enumeration {
    private final GroupedListScreen screen;
    private final boolean expandedOnly;
    private int groupIndex = 0;
    /**
     * Cursor within the current group: -1 means the group's own row is next, and 0 and up index
     * its contacts.
     */
    private int itemIndex = -1;

    public NodeEnumerator(GroupedListScreen screen, boolean expandedOnly) {
        this.screen = screen;
        this.expandedOnly = expandedOnly;
    }

    public final boolean hasMoreElements() {
        skipEmpty();
        return groupIndex < screen.groups.size();
    }

    private void skipEmpty() {
        // The loop is skipped while itemIndex is -1, so every group, even an empty one, yields its
        // own row. Example: for an expanded group with 2 contacts, the calls give the group,
        // contact 0 and contact 1. At itemIndex 2 the loop moves to the next group at -1, and when
        // none is left it stops with groupIndex equal to the group count.
        while (groupIndex < screen.groups.size() && itemIndex >= 0) {
            ContactGroup group = screen.getContactGroup(groupIndex);
            if ((group.isExpanded() || !expandedOnly) && itemIndex < group.getContactCount()) return;
            groupIndex++;
            itemIndex = -1;
        }
    }

    public final Object nextElement() {
        if (!hasMoreElements()) throw new NoSuchElementException();
        ContactGroup group = screen.getContactGroup(groupIndex);
        Object result = itemIndex < 0 ? (Object) group : group.getContact(itemIndex);
        itemIndex++;
        return result;
    }
}
