/*
 * Holds one group's contacts in an ItemVector on top of the group fields kept by GroupEntry.
 * Contacts are looked up by position, by id or by a Filter, and added in sorted order with their
 * group id rewritten. They are also counted in total or by nonzero status, and the total feeds
 * toString and the alert text.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;

public final class ContactGroup
        extends GroupEntry {
    private ItemVector contacts;


    /**
     * Copies account, id, name and priority from an existing entry and leaves contacts null until
     * the caller assigns it.
     */
    private ContactGroup(final GroupEntry entry) {
        super(entry.account, entry.groupId, entry.groupName, entry.priority);
    }

    public ContactGroup(final GroupEntry entry, final ItemVector contacts) {
        this(entry);
        this.contacts = contacts;
    }

    public ContactGroup(final ServiceAccount account, final int groupId, final String groupName, final int priority) {
        super(account, groupId, groupName, priority);
        this.contacts = new ItemVector(8, (byte) 1);
    }


    public final Contact getContact(final int index) {
        // Out-of-range indexes, negative ones included, yield null rather than an exception.
        return (index < 0 || index >= this.contacts.size()) ? null : (Contact) this.contacts.elementAt(index);
    }


    public final Contact findContact(final String contactId) {
        for (int i = 0; i < contacts.size(); i++) {
            final Contact s = this.getContact(i);
            if (s.getId().equals(contactId)) {
                return s;
            }
        }
        return null;
    }


    /**
     * Returns the first index whose contact the filter reports as the same item, or -1 when none
     * matches.
     */
    public final int indexOf(final Filter filter) {
        for (int i = 0; i < contacts.size(); i++) {
            if (filter.sameItem(this.getContact(i))) {
                return i;
            }
        }
        return -1;
    }


    public final boolean removeContact(final String contactId) {
        return this.contacts.removeElement(findContact(contactId));
    }


    public final int getContactCount() {
        // A null list, as left by the private constructor or passed in, counts as zero contacts.
        return this.contacts == null ? 0 : this.contacts.size();
    }

    public final ItemVector getContacts() {
        return this.contacts;
    }

    public final void addContact(final Contact contact) {
        this.contacts.addSorted(contact);
        // Reassigns the contact's contactGroupId so it points to this group.
        contact.contactGroupId = groupId;
    }


    public final int countOnline() {
        int count = 0;
        final Enumeration e = this.contacts.elements();
        while (e.hasMoreElements()) {
            // Any nonzero status counts, so statuses 0, 3 and 1 give 2.
            if (((Contact) e.nextElement()).getStatus() != 0) {
                count++;
            }
        }
        return count;
    }


    public final int getSize() {
        return this.contacts == null ? 0 : this.contacts.size();
    }


    public final String toString() {
        return this.groupName + " (" + this.contacts.size() + ")";
    }


    protected final void decorateAlert(final Alert alert) {
        alert.setString("Количество пользователей: " + this.getContactCount());
    }
}
