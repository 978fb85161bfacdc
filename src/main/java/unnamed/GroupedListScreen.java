/*
 * Shows contacts by group, where each group row can expand to show its contacts. The cursor is
 * groupIndex plus itemIndex, and itemIndex -1 means the group's own header row. The screen is
 * built either from a stream by the superclass or from a flat GroupMenu by sorting contacts into
 * buckets by group id; toggleFolder and switchToFlatList turn it back into a flat menu. Edit
 * methods find, add and move contacts across groups. paintRows draws from topItem down and records
 * the full content height, while stepUp, stepDown and loadItems move or repair the cursor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

public final class GroupedListScreen extends ListScreen {
    /**
     * A vector of ContactGroup kept by addSorted; resetGroups replaces it with a new one.
     */
    ItemVector groups;
    /**
     * A negative value means there is no cursor yet, and stepUp and stepDown then reset it to the
     * first group.
     */
    private int groupIndex;
    /**
     * -1 selects the group header; stepUp raises any value below -1 to -1.
     */
    private int itemIndex;
    /**
     * Set only by paintRows, so getContentHeight reports the height from the last paint.
     */
    private int contentHeight;

    public GroupedListScreen(ServiceAccount account, DataInputStream stream) throws IOException {
        super(account, stream);
        this.topItem = this.getContactGroup(0);
    }

    /**
     * Builds a flat menu with every non-null contact in group order. The item capacity of 8 per
     * group (the shift by 3) is only a starting size: 4 groups give 32.
     */
    final public ListScreen toggleFolder() {
        GroupMenu menu = this.newFolder();
        menu.resetGroups(this.groups.size());
        menu.resetItems(this.groups.size() << 3);
        int i = 0;
        Enumeration contacts;
        while(i < this.groups.size()) {
            ContactGroup group = this.getContactGroup(i);
            if(group != null) {
                contacts = group.getContacts().elements();
                while(contacts.hasMoreElements()) {
                    Object contact = contacts.nextElement();
                    if(contact != null) {
                        menu.addItem(((Contact)contact));
                    }
                }
            }
            ++i;
        }

        // A contact at the top is found again by id in the flat menu. A group at the top has no
        // flat counterpart, so the top becomes null.
        Contact top = null;
        if(this.topItem != null && !this.topItem.isGroup()) {
            top = menu.getItem(((Contact)this.topItem).getId());
        }

        menu.topItem = top;
        return menu;
    }

    /**
     * Puts each menu contact into the bucket whose group id matches, or into bucket 0 when none
     * matches, then places the cursor on the menu's current contact.
     */
    public GroupedListScreen(GroupMenu menu) {
        super(menu);
        Filter current = menu.getCurrentItem();
        ItemVector entries = menu.groups;
        ItemVector contacts = menu.contacts;
        ItemVector[] buckets = new ItemVector[entries.size()];
        int i;
        for(i = 0; i < buckets.length; ++i) {
            // The starting capacity is twice the average per group: 10 contacts in 5 groups give
            // 4.
            buckets[i] = new ItemVector(contacts.size() * 2 / buckets.length, (byte) 1);
        }

        i = 0;
        while(i < contacts.size()) {
            Contact contact = (Contact)contacts.elementAt(i);
            int unplaced = 1;
            int j = 0;
            while(j < buckets.length) {
                if(contact.getGroupId() == ((GroupEntry)entries.elementAt(j)).groupId) {
                    // Records the bucket that receives the current contact. A contact with no
                    // matching group goes to bucket 0, which is also groupIndex's default.
                    if(current.sameItem(contact)) {
                        this.groupIndex = j;
                    }

                    buckets[j].addSorted(contact);
                    unplaced = 0;
                    break;
                }

                ++j;
            }

            if(unplaced != 0) {
                buckets[0].addSorted(contact);
            }

            ++i;
        }

        // The current contact's row is found once its bucket is complete, since sorted inserts
        // shift it.
        if(current != null) {
            this.itemIndex = buckets[this.groupIndex].indexOf(current);
        }

        // resetGroups replaces the groups vector, so it must run before any group is
        // added.
        this.resetGroups(buckets.length);
        for(int j = 0; j < buckets.length; ++j) {
            this.groups.addSorted(new ContactGroup(((GroupEntry)entries.elementAt(j)), buckets[j]));
        }

        // Keeps the flat menu's top item; the buckets hold the same contact objects, so it still
        // names a row here.
        this.topItem = menu.topItem;
    }

    protected final void resetGroups(int capacity) {
        this.groups = new ItemVector(capacity, (byte) 1);
    }

    /**
     * No-op, because contacts live inside the groups rather than in a separate list.
     */
    protected final void resetItems(int capacity) {
    }

    final public boolean isOpen() {
        return true;
    }

    /**
     * A group already present according to indexOfItem is replaced at its position instead of
     * being re-sorted; otherwise the new group is inserted in sorted order.
     */
    protected final GroupEntry addGroup(int groupId, String groupName, int priority) {
        ContactGroup group = new ContactGroup(this.account, groupId, groupName, priority);
        int index = this.groups.indexOfItem(group);
        if(index < 0) {
            this.groups.addSorted(group);
        }
        else {
            this.groups.removeElementAt(index);
            this.groups.insertItem(group, index);
        }

        return group;
    }

    /**
     * A contact with a positive group id joins the first group with that id. The reserved id goes
     * to the default group. Anything else, including ids of zero or below and ids with no matching
     * group, goes to group 0.
     */
    public final void addItem(Contact contact) {
        Enumeration enumeration = this.groups.elements();
        if(contact.contactGroupId > 0) {
            while(enumeration.hasMoreElements()) {
                ContactGroup group = (ContactGroup)enumeration.nextElement();
                if(group.groupId == contact.contactGroupId) {
                    group.addContact(contact);
                    return;
                }
            }
        }

        // reserved group id goes to the default group
        if(contact.contactGroupId == 999999999) {
            ((ContactGroup) this.getOrCreateDefaultGroup()).addContact(contact);
            return;
        }

        this.getContactGroup(0).addContact(contact);
    }

    /**
     * The deep flag is not passed on; the enumerator always gets true.
     */
    protected final Enumeration items(boolean deep) {
        return new NodeEnumerator(this, true);
    }

    /**
     * Gives the group when the cursor is on its header, the contact otherwise, and null when
     * groupIndex is out of range.
     */
    final public Filter getCurrentItem() {
        ContactGroup group = this.getCurrentGroup();
        if(group == null) {
            return null;
        }

        if(this.itemIndex < 0) {
            return group;
        }

        return this.getCurrentContact();
    }

    /**
     * Gives the first match in group order, or null when no group holds the id.
     */
    final public Contact getItem(String id) {
        int i = 0;
        Contact contact;
        while(i < this.groups.size()) {
            ContactGroup group = this.getContactGroup(i);
            contact = group.findContact(id);
            if(contact != null) {
                return contact;
            }
            else {
                ++i;
            }
        }

        return null;
    }

    protected final ItemVector getItems() {
        return this.groups;
    }

    final public GroupEntry getGroupAt(int index) {
        return this.getContactGroup(index);
    }

    /**
     * Linear scan that gives the first group with this id, or null.
     */
    protected final GroupEntry getGroup(int groupId) {
        int i = 0;
        while(i < this.groups.size()) {
            ContactGroup group = this.getContactGroup(i);
            if(group.groupId == groupId) {
                return group;
            }
            else {
                ++i;
            }
        }

        return null;
    }

    protected final boolean deleteGroupById(int groupId) {
        return this.groups.removeElement(this.getGroup(groupId));
    }

    /**
     * Gives null when groupIndex is out of range.
     */
    public final Contact getCurrentContact() {
        ContactGroup group = this.getCurrentGroup();
        if(group == null) {
            return null;
        }

        return group.getContact(this.itemIndex);
    }

    /**
     * Matching is by identity. A group match puts the cursor on its header and stops the search,
     * and a contact match sets both indexes. adjustTopItem runs in every case, including when
     * nothing matched and the cursor is unchanged.
     */
    final public void setCurrentItem(Drawable item) {
        for(int i = 0; i < this.groups.size(); ++i) {
            ContactGroup group = this.getContactGroup(i);
            if(group == item) {
                this.groupIndex = i;
                this.itemIndex = -1;
                break;
            }

            for(int j = 0; j < group.getContactCount(); ++j) {
                if(group.getContact(j) == item) {
                    this.groupIndex = i;
                    this.itemIndex = j;
                    this.adjustTopItem();
                    return;
                }
            }
        }

        this.adjustTopItem();
    }

    /**
     * Gives the first contact of the first group, or null when there are no groups.
     */
    protected final Filter findTopItem() {
        ContactGroup group = this.getContactGroup(0);
        Filter top = group == null ? null : group.getContact(0);
        return top;
    }

    /**
     * Walks every group to total the height: one row per header plus one row per contact in
     * expanded groups. Only rows at or after topItem and above the content bottom are drawn. The
     * result is the command menu of the cursor's row, or null when that row is not drawn.
     */
    protected final Command2 paintRows(Graphics g) {
        Command2 commands = null;
        int y = BaseScreen.getTop() - this.scrollOffset;
        // beforeTop stays 1 while rows before topItem are being passed. Those rows are not drawn
        // but still add to totalHeight.
        int beforeTop = this.topItem != null?1:0;
        int totalHeight = 0;
        // Uses the icon height, raised to the minimum item height: an icon of 12 with a minimum of
        // 16 gives 16.
        int highlightHeight = this.account.getIconHeight() < App.getMinItemHeight() ? App.getMinItemHeight():this.account.getIconHeight();
        for(int i =0;i<this.groups.size();i++) {
            ContactGroup group = this.getContactGroup(i);
            int color = ColorPalette.get(16);
            int icon = 0;
            if(group == null)
            continue;
            if(beforeTop != 0 && group == this.topItem) {
                beforeTop = 0;
            }

            if(y<BaseScreen.getContentBottom()) {
                if(beforeTop == 0) {
                    if(this.groupIndex == i) {
                        // The header is highlighted only when the cursor is on it; for a contact
                        // the commands come from the contact, and paintItems gets the selected
                        // index only for this group.
                        if(this.itemIndex < 0) {
                            g.setColor(ColorPalette.get(78));
                            g.fillRect(0, y, App.screenWidth - 1, highlightHeight);
                            commands = group.buildMenu();
                            color = ColorPalette.get(16);
                        }
                        else {
                            Contact item = group.getContact(this.itemIndex);
                            if(item != null) {
                                commands = item.buildMenu();
                            }
                        }
                    }

                    try {
                        // Icon 1 marks an expanded group, 2 a collapsed group with any contact
                        // whose getUnreadCount is positive, and 0 the rest.
                        if(!group.isExpanded()) {
                            icon = 0;
                            for (Enumeration contacts = group.getContacts().elements();contacts.hasMoreElements(); ) {
                                Contact item = (Contact)contacts.nextElement();
                                if (item.getUnreadCount() > 0) {
                                    icon = 2;
                                    break;
                                }
                            }

                        } else {
                            icon = 1;
                        }

                        g.drawImage(this.account.getGroupIcon(icon), 5, y, 0);
                    } catch (Exception e) {
                    }

                    // The label reads as name, online count and total, for example "Work (3/10)".
                    int contactCount = group.getContactCount();
                    int textX = 5 + this.account.getIconWidth() + 2;
                    App.drawText(g, textX, y, new StringBuffer().append(group.groupName).append(" (").append(group.countOnline()).append("/").append(contactCount).append(")").toString(), color);
                    y += this.getItemHeight();
                }

                if(group.isExpanded()) {
                    int itemX = 5 + this.account.getIconWidth();
                    // paintItems gets the y below which to draw and gives back the y below its
                    // rows. Once topItem is found inside this group, later rows are past the top.
                    y = this.paintItems(g,group.getContacts(),itemX,y,this.groupIndex == i?this.itemIndex:-1,beforeTop!=0);
                    int topIndex = group.indexOf(this.topItem);
                    if(topIndex>=0&&beforeTop!=0)
                    beforeTop=0;
                }
            }

            // Counted whether or not the row was drawn, so contentHeight covers the whole list.
            totalHeight += this.getItemHeight();
            if(group.isExpanded()) {
                totalHeight += this.getItemHeight() * group.getContactCount();
            }
        }

        this.contentHeight = totalHeight;
        App.getOverlay().paint(g);
        return commands;
    }

    final public int getContentHeight() {
        return this.contentHeight;
    }

    /**
     * Each row before topItem adds one getItemHeight, and scrollOffset is added on top. Example:
     * topItem third, height 20, scrollOffset 5 gives 45. Gives 0 when topItem is not found.
     */
    final public int getScrollOffset() {
        int offset = 0;
        Enumeration enumeration = this.items(true);
        while(enumeration.hasMoreElements()) {
            Filter item = (Filter)enumeration.nextElement();
            if(item == this.topItem) {
                return offset + this.scrollOffset;
            }

            offset += this.getItemHeight();
        }

        return 0;
    }

    /**
     * Checks contacts in every group, collapsed or expanded.
     */
    final public boolean hasUnread() {
        for(int i = 0; i < this.groups.size(); ++i) {
            ContactGroup group = this.getContactGroup(i);
            if(group != null) {
                for(int j = 0; j < group.getContactCount(); ++j) {
                    if(group.getContact(j).getUnreadCount() > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * When groupIndex points past the groups, it steps back to the last group that exists, with
     * the cursor on that group's last contact if it is expanded and on its header otherwise. It
     * then backs up over contacts that cannot be selected, stopping at the header.
     */
    protected final void loadItems() {
        ContactGroup group = this.getCurrentGroup();
        while(group == null && this.groupIndex > 0) {
            --this.groupIndex;
            group = this.getCurrentGroup();
            this.itemIndex = group == null || !group.isExpanded() ? -1 : group.getContactCount() - 1;
        }

        while(this.itemIndex >= 0 && (this.getCurrentItem() == null || !this.getCurrentItem().isSelectable())) {
            --this.itemIndex;
        }
    }

    private ContactGroup getCurrentGroup() {
        return this.getContactGroup(this.groupIndex);
    }

    /**
     * Checks bounds and gives null outside 0..size-1.
     */
    final public ContactGroup getContactGroup(int index) {
        if(index >= 0 && index < this.groups.size()) {
            return (ContactGroup)this.groups.elementAt(index);
        }

        return null;
    }

    final public ListScreen toGroupedView() {
        return this;
    }

    /**
     * Stores a per-service -NOGROUPS setting of 1 before returning the flat GroupMenu.
     */
    public final ListScreen switchToFlatList() {
        GroupMenu menu = new GroupMenu(this);
        App.writeShort(new StringBuffer().append("S:MESSENGER").append(this.account.getServiceId()).append("-NOGROUPS").toString(),
                (short) 1);
        return menu;
    }

    /**
     * The other view of this list: the flat one.
     */
    public final ListScreen otherView() {
        return this.switchToFlatList();
    }

    /**
     * True when any group holds a contact with this id.
     */
    protected final boolean containsItem(String id) {
        int i = 0;
        while(true) {
            if(i < this.groups.size()) {
                ContactGroup group = this.getContactGroup(i);
                if(group.findContact(id) != null) {
                    return true;
                }
                else {
                    ++i;
                    continue;
                }
            }

            break;
        }

        return false;
    }

    /**
     * Removes the id from every group, keeping one instance (preferring the one already in the
     * target group), then adds it, or a new contact, to the group with groupId. Returns true only
     * when a new contact was created. When no group has groupId it returns false and the contact
     * stays removed.
     */
    protected final boolean insertItem(String id, String name, int groupId, byte status) {
        Contact found = null;
        ContactGroup target = null;
        int i = 0;
        while(i < this.groups.size()) {
            ContactGroup group = this.getContactGroup(i);
            Contact contact = group.findContact(id);
            if(group.groupId == groupId) {
                target = group;
                if(contact != null) {
                    found = contact;
                }
            }

            if(contact != null) {
                if(found == null) {
                    found = contact;
                }

                group.removeContact(id);
            }

            ++i;
        }

        // The default group is removed whenever it is empty, even right after
        // getOrCreateDefaultGroup created it, unless it is the target.
        ContactGroup defaultGroup = (ContactGroup)this.getOrCreateDefaultGroup();
        if(defaultGroup.getContactCount() == 0 && defaultGroup != target) {
            this.groups.removeElement(defaultGroup);
        }

        if(target == null) {
            return false;
        }

        if(found == null) {
            target.addContact(new Contact(this.account, id, name, groupId, status));
            return true;
        }

        found.name = name;
        // A status of 13 on the existing contact is kept; any other status is replaced.
        if(found.status != 13) {
            found.status = status;
        }

        found.contactGroupId = groupId;
        target.addContact(found);
        return false;
    }

    /**
     * From a header or a collapsed group, moves to the previous group, wrapping from first to
     * last. It lands on that group's last contact if the group is expanded, else on its header,
     * then backs over contacts that cannot be selected. Example: with A expanded with 3 contacts
     * and the cursor on B's header, the result is groupIndex 0, itemIndex 2.
     */
    final public boolean stepUp() {
        if(this.groupIndex < 0) {
            this.groupIndex = 0;
            this.itemIndex = 0;
        }
        else if(this.itemIndex < -1) {
            this.itemIndex = -1;
        }
        else {
            ContactGroup group = this.getCurrentGroup();
            int checkItem = 0;
            if(group == null || !group.isExpanded() || this.itemIndex < 0) {
                if(this.groupIndex <= 0) {
                    this.groupIndex = this.groups.size() - 1;
                }
                else {
                    --this.groupIndex;
                }

                group = this.getCurrentGroup();
                this.itemIndex = group == null || !group.isExpanded() ? -1 : group.getContactCount() - 1;
                checkItem = 1;
            }

            // Each pass checks the current row and steps back one row when that row cannot be
            // selected. It stops at the header or at a null or selectable item.
            while(true) {
                if(checkItem != 0) {
                    if(this.itemIndex < 0 || this.getCurrentItem() == null || this.getCurrentItem().isSelectable()) {
                        break;
                    }

                    checkItem = 0;
                    continue;
                }

                --this.itemIndex;
                checkItem = 1;
            }
        }

        return true;
    }

    /**
     * Skips contacts that cannot be selected within the group. Past the last contact, or in a
     * collapsed or missing group, it moves to the next group's header and wraps to the first
     * group. Example: in A, expanded with 2 contacts, itemIndex 1 becomes 2, which is not below 2,
     * so the cursor moves to the next header.
     */
    final public boolean stepDown() {
        if(this.groupIndex < 0) {
            this.itemIndex = 0;
            this.groupIndex = 0;
        }
        else {
            ContactGroup group = this.getCurrentGroup();
            if(group != null) {
                do {
                    ++this.itemIndex;
                }
                while(this.itemIndex < group.getContactCount() && (this.getCurrentItem() != null) && !this.getCurrentItem().isSelectable());

            }

            if(group == null || !group.isExpanded() || this.itemIndex >= group.getContactCount()) {
                ++this.groupIndex;
                if(this.groupIndex >= this.groups.size()) {
                    this.groupIndex = 0;
                }

                this.itemIndex = -1;
            }
        }

        return true;
    }

    /**
     * Counts the groups that lost a contact with this id, so a contact held in two groups counts
     * 2.
     */
    protected final int removeItem(String id) {
        int removed = 0;
        int i = 0;
        while(true) {
            if(i < this.groups.size()) {
                ContactGroup group = this.getContactGroup(i);
                if(group.removeContact(id)) {
                    ++removed;
                }

                ++i;
                continue;
            }

            break;
        }

        return removed;
    }

    /**
     * Empties the source group, adding each contact to the target group when that group exists; a
     * negative targetGroupId drops them. The source group itself stays. Gives 0 when the source
     * group is not found.
     */
    protected final int moveGroupContacts(int original, int targetGroupId) {
        int movedCount = 0;
        ContactGroup sourceGroup = (ContactGroup)this.getGroup(original);
        if (sourceGroup != null) {
            ContactGroup targetGroup = null;
            if (targetGroupId < 0) {
                targetGroup = null;
            } else targetGroup= (ContactGroup)this.getGroup(targetGroupId);
            for (int i = 0; i < sourceGroup.getContactCount(); i++) {
                Contact contact = sourceGroup.getContact(i);
                if (sourceGroup.getContacts().removeElement(contact)) {
                    if (targetGroup != null) targetGroup.addContact(contact);
                    movedCount++;
                    // The next contact has shifted into this slot.
                    i--;
                }
            }
        }
        return movedCount;
    }

    /**
     * The source group is found from the contact's current groupId; when that id names no group,
     * it is the first group, where such a contact was placed. Returns the new group id, which is
     * also stored in the contact.
     */
    protected final int moveItemToGroup(Contact contact, GroupEntry targetGroup) {
        ContactGroup sourceGroup = (ContactGroup)this.getGroup(contact.getGroupId());
        if(sourceGroup == null) sourceGroup = this.getContactGroup(0);
        ContactGroup targetGrp = (ContactGroup)targetGroup;
        sourceGroup.removeContact(contact.getId());
        targetGrp.addContact(contact);
        return contact.contactGroupId = targetGroup.groupId;
    }

    /**
     * True when the cursor is on the first group's header.
     */
    protected final boolean atFirst() {
        return this.groupIndex == 0 && this.itemIndex == -1;
    }

    /**
     * True on the last group at or past its last contact; with no groups, n is -1 and
     * elementAt(-1) is reached.
     */
    protected final boolean atLast() {
        int n = this.groups.size() - 1;
        return this.groupIndex >= n && this.itemIndex >= ((ContactGroup)this.groups.elementAt(n)).getContactCount() - 1;
    }
}
