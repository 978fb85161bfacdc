/*
 * Presents contacts from every group as one flat, selectable list, with group entries held apart
 * in their own vector. A screen is filled from a stream, from a grouped screen (all contacts of
 * all its groups are merged), or empty and then filled through resetGroups, resetItems, addGroup
 * and addItem, in that order. A selected index drives stepping, painting, scroll offset and the
 * command menu returned from paintRows. When fullList is set, this screen lists only contacts with
 * a positive unread counter and passes contacts on to fullList, and view switches go to fullList
 * instead of replacing this screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * Keeps two sorted vectors: groups holds group entries and contacts holds contacts. selectedIndex
 * always indexes into contacts.
 */
public final class GroupMenu extends ListScreen 
{
    protected ListScreen fullList;
    
    ItemVector groups;
    
    ItemVector contacts;

    private int selectedIndex;

    public GroupMenu(ServiceAccount account, DataInputStream stream) throws IOException 
    {
        super(account, stream);
        // contacts is read right after the superclass constructor returns, so it must already be
        // set by then; an empty vector gives a null topItem.
        this.topItem = this.contacts.size() <= 0 ? null : (Contact)this.contacts.elementAt(0);
    }

    public GroupMenu(ServiceAccount account) 
    {
        super(account);
    }
    
    /**
     * Returns fullList when one exists; otherwise it builds a fresh screen from newFolder and
     * copies every group and every non-null contact into it.
     */
    public final ListScreen toggleFolder()
    {
        if(this.fullList != null)
            return this.fullList;
        GroupMenu copy;
        (copy = this.newFolder()).resetGroups(this.groups.size());
        for(int i = 0; i < this.groups.size(); i++)
        {
            GroupEntry entry;
            copy.addGroup((entry = (GroupEntry)this.groups.elementAt(i)).groupId, entry.groupName, entry.priority);
        }
        
        // resetItems reads copy.fullList to pick the vector flag, so whatever newFolder leaves
        // there decides it; contacts then go through the copy's own addItem rules.
        copy.resetItems(this.contacts.size());
        Enumeration elements = this.contacts.elements();
        
        while(elements.hasMoreElements())
        {
            Object element;
            if((element = elements.nextElement()) != null)
            {
                copy.addItem((Contact)element);
            }
        }
        
        // topItem is looked up again by id in the copy, so it becomes null if the copy's addItem
        // did not list that contact.
        copy.topItem = this.topItem == null ? null : copy.getItem(((Contact)this.topItem).getId());
        return copy;
    }


    public GroupMenu(GroupedListScreen screen) 
    {
        super(screen);
        // With a null screen or no groups, groups and contacts stay null. Calls that touch them need
        // a reset call first.
        if(screen != null && screen.groups.size() > 0)
        {
            // The current contact is read before anything is copied, so it can be found again
            // after the sorted inserts.
            Contact current = screen.getCurrentContact();
        
            // The capacity is the sum of all group sizes: groups holding 3 and 4 contacts give 7.
            int count = 0;
            ContactGroup group;
            this.resetGroups(screen.groups.size());
       
            for(int i = 0; i < screen.groups.size(); i++)
            {
                GroupEntry entry = new GroupEntry(this.account, ((ContactGroup)screen.groups.elementAt(i)).groupId, (group = (ContactGroup)screen.groups.elementAt(i)).groupName, group.priority);
                this.groups.addSorted(entry);
                count += group.getContactCount();
            }
            this.resetItems(count);
            
            // count is reused here as the group index, after its sum has been spent on resetItems.
            for(count = 0; count < screen.groups.size(); count++)
            {
                Enumeration contacts = (group = (ContactGroup)screen.groups.elementAt(count)).getContacts().elements();
                
                while(contacts.hasMoreElements())
                {
                   Contact contact = (Contact)contacts.nextElement();
                   this.contacts.addSorted(contact);
                }
            }        
            // The current contact is found once all are in place, since sorted inserts shift it.
            if(current != null)
                this.selectedIndex = this.contacts.indexOf(current);
            Filter top;
            // A null or non-group top is kept as is; a group top is replaced by that group's first
            // contact, since this screen lists contacts only.
            if((top = screen.topItem) == null || !top.isGroup())
            {
                this.topItem = top;
                return;
            }
            this.topItem = ((ContactGroup)top).getContact(0);
        }
       
    }
    
    
    protected final void resetGroups(int capacity)
    {
        // This replaces groups with a new vector and drops any entries already in it.
        this.groups = new ItemVector(capacity, (byte)1);
    }

    protected final void resetItems(int capacity)
    {
        // The vector flag depends on fullList, so fullList must be set before this is called.
        this.contacts = new ItemVector(capacity, this.fullList != null ? (byte)-127 : (byte)1);
    }

    /**
     * The entry is inserted in sorted order and also returned, so callers can keep working with
     * it.
     */
    protected final GroupEntry addGroup(int groupId, String groupName, int order) 
    {
        GroupEntry entry = new GroupEntry(this.account, groupId, groupName, order);
        this.groups.addSorted(entry);
        return entry;
    }

    public final void addItem(Contact contact) 
    {
        // With a fullList, null contacts are ignored. Only contacts with a positive counter are
        // listed here, and each one is passed to fullList unless it already holds that id.
        if(this.fullList != null)
        {
            if(contact != null)
            {
                if(contact.getUnreadCount() > 0)
                    this.contacts.addSorted(contact);
                
                if(!this.fullList.containsItem(contact.contactId))
                    this.fullList.addItem(contact);
            }
       
        } else
        {
            // Without a fullList every contact is inserted, with no check on its counter or on
            // null.
            this.contacts.addSorted(contact);
        }
    }

    public final boolean isOpen() 
    {
        return false;
    }

    /**
     * Linear scan that returns the first contact whose id equals the given one, or null if none
     * matches.
     */
    public final Contact getItem(String id) 
    {
        Enumeration elements = this.contacts.elements();
        Contact contact;
        while(elements.hasMoreElements())
        {
            if((contact = (Contact)elements.nextElement()).getId().equals(id))
                return contact;
        }
        return null;
    }
    
    /**
     * Linear scan over groups by numeric id; the first match wins, and null means no such group.
     */
    protected final GroupEntry getGroup(int groupId)
    {
        Enumeration elements = this.groups.elements();
        GroupEntry entry;
        while(elements.hasMoreElements())
        {
           if((entry = (GroupEntry)elements.nextElement()).groupId == groupId)
             return entry;
        }
        
        return null;
    }

    public final Filter getCurrentItem() 
    {
        return this.contacts.size() == 0 ? null : (Contact)this.contacts.elementAt(this.selectedIndex);
    }

    /**
     * The flag is ignored; the enumeration always covers contacts.
     */
    public final Enumeration items(boolean all) 
    {
        return this.contacts.elements();
    }

    protected final Filter findTopItem() 
    {
        return (Contact)this.contacts.elementAt(0);
    }

    /**
     * Moves up with wrap-around and skips unselectable contacts. With 4 contacts and index 0 it
     * goes to 3, then to 2 if 3 is not selectable. It returns false only when the loop comes back
     * to where it started.
     */
    public final boolean stepUp() 
    {
        int start = this.selectedIndex;

        // moves the selection up, wrapping to the end and skipping unselectable items
        do
        {
            if(this.selectedIndex <= 0)
            {
                this.selectedIndex = this.contacts.size() - 1;
            } else
            {
                this.selectedIndex--;
            }
        } while(!this.getCurrentItem().isSelectable() && start != this.selectedIndex);

        if(start != this.selectedIndex)
            return true;
       
        else
            return false;
    }

    /**
     * Mirror of stepUp: with 4 contacts, index 3 steps to 4, which wraps to 0.
     */
    public final boolean stepDown() 
    {
        int start = this.selectedIndex;
        do
        {
            this.selectedIndex++;       
            if(this.selectedIndex >= this.contacts.size())
            {
                this.selectedIndex = 0;
               
            }
        } while(!this.getCurrentItem().isSelectable() && start != this.selectedIndex);
        if(start != this.selectedIndex)
            return true;
        
        else
            return false;
    }

    protected final boolean atFirst() 
    {
        if(this.selectedIndex <= 0)
            return true;
       
        else
            return false;
    }

    /**
     * With an empty list size minus one is -1, so index 0 counts as the last.
     */
    protected final boolean atLast() 
    {
        if(this.selectedIndex >= this.contacts.size() - 1)
            return true;
        
        else
            return false;
    }
    
    protected final Command2 paintRows(Graphics g)
    {
        // Rows are drawn from the screen top minus the scroll offset, with the selected row
        // marked; the last argument tells whether a topItem exists.
        this.paintItems(g, contacts, 5, BaseScreen.getTop() - this.scrollOffset, this.selectedIndex, this.topItem != null);

        
        // The overlay is painted after the rows so it appears over them.
        App.getOverlay().paint(g);
            
        if(this.contacts.size() == 0)
            return null;
       
        else
            return ((Contact)this.contacts.elementAt(this.selectedIndex)).buildMenu();
    }

    /**
     * Ten contacts with an item height of 20 give 200.
     */
    public final int getContentHeight() 
    {
        return this.contacts.size() * this.getItemHeight();
    }

    /**
     * The offset keeps the selected row in view: index 3 with item height 20 gives 60.
     */
    public final int getScrollOffset()
    {
        return this.selectedIndex * this.getItemHeight();
    }

    /**
     * Matching is by identity, and the loop does not stop early, so the last match wins. If
     * nothing matches, selectedIndex stays as it was, but adjustTopItem still runs.
     */
    public final void setCurrentItem(Drawable model) {
        for(int i = 0; i < this.contacts.size(); i++) {
            if(this.contacts.itemAt(i) == model) {
                this.selectedIndex = i;
            }
        }

        this.adjustTopItem();
    }

    public final boolean hasUnread() {
        for(int i = 0; i < this.contacts.size(); ++i) {
            if(((Contact)this.contacts.elementAt(i)).getUnreadCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches backward from the selection for the nearest non-null selectable contact, then
     * forward if none is found. With selection 2, contacts 0 to 2 unselectable and 3 selectable,
     * the backward pass ends at -1 and the forward pass picks 3. If both passes fail, the
     * selection is left unchanged.
     */
    protected final void loadItems() 
    {
        int index;
        for(index = this.selectedIndex; index >= 0 && (this.contacts.itemAt(index) == null || !this.contacts.itemAt(index).isSelectable()); --index)
        {
            ;
        }

        if(index < 0) 
        {
            for(index = this.selectedIndex; index < this.contacts.size() && (this.contacts.itemAt(index) == null || !this.contacts.itemAt(index).isSelectable()); ++index) 
            {
                ;
            }

            if(index >= this.contacts.size())
                return;
        }

        this.selectedIndex = index;
    }
    
    public final GroupEntry getGroupAt(int index)
    {
        return  (GroupEntry)this.groups.elementAt(index);
    }
 
    public final ListScreen toGroupedView()
    {
        ListScreen child;
        // With a fullList, the fullList turns grouped and this screen is returned. Each call also
        // stores the -NOGROUPS setting as 0.
        if(this.fullList != null)
        {
            this.fullList = this.fullList.toGroupedView();
            child = this;
        } else
        {
            child = new GroupedListScreen(this);
        }
        // The key joins the prefix, the service id and the suffix: a service id of 7 gives
        // S:MESSENGER7-NOGROUPS.
        App.writeShort((new StringBuffer()).append("S:MESSENGER").append(this.account.getServiceId()).append("-NOGROUPS").toString(), (short)0);
        return child;
    }

    protected final boolean containsItem(String id)
    {
        Contact contact;
        int i = 0;

        while(i < this.contacts.size())
        {
            if((contact = (Contact)this.contacts.elementAt(i)).getId().equals(id))
                return true;
           
            ++i;
        }

        return false;
    }
    
    /**
     * A new id goes to findOrCreateItem and returns true. A known id has its name, group and
     * status changed in place and returns false, and the contact keeps its position in contacts.
     */
    protected final boolean insertItem(String id, String name, int group, byte status)
    {
        Contact contact;
        if((contact = this.getItem(id)) == null)
        {
            this.findOrCreateItem(id, name, group ,status);
            return true;
        }
        
        contact.name = name;
        contact.contactGroupId = group;
        contact.status = status;
        return false;
    }

    /**
     * Every contact with the id is removed. Stepping i back rechecks the slot that the next
     * element shifted into. For ids a, b, b, c, removing b drops both and returns 2.
     */
    protected final int removeItem(String id) {
        int removed = 0;

        for(int i = 0; i < this.contacts.size(); ++i) {
            Contact contact;
            if((contact = (Contact)this.contacts.elementAt(i)).getId().equals(id)) {
                this.contacts.removeElementAt(i);
                i--;
                ++removed;
            }
        }

        // The selection stays within the list when its last item goes.
        if(this.selectedIndex >= this.contacts.size())
            this.selectedIndex = Math.max(0, this.contacts.size() - 1);
        return removed;
    }
    /**
     * Only the contact's group id changes; neither vector is touched, and the new id is returned.
     */
    protected final int moveItemToGroup(Contact contact, GroupEntry entry)
    {
       return contact.contactGroupId = entry.groupId;
    }

    /**
     * Contacts of the group are removed first, with the index stepped back after each removal, and
     * then the group entry itself; the result is whether groups held that entry.
     */
    protected final boolean deleteGroupById(int groupId)
    {
        GroupEntry entry = this.getGroup(groupId);
        
        for(int i = 0; i < this.contacts.size(); i++)
        {
            Contact contact;
            if((contact = (Contact)this.contacts.elementAt(i)).getGroupId() == groupId)
            {
                this.contacts.removeElement(contact);
                i--;
            }
        }
        
        return this.groups.removeElement(entry);
    }
  
    /**
     * Returns the group vector, not the contacts.
     */
    protected final ItemVector getItems()
    {
        return this.groups;
    }

    /**
     * Returns 0 if the source group is unknown. A negative target removes the group's contacts;
     * otherwise they are moved only if the target group exists. A group with 3 contacts and target
     * -1 yields 3.
     */
    protected final int moveGroupContacts(int groupId, int targetGroupId) 
    {
        int changed = 0;
        GroupEntry source;
        if((source = this.getGroup(groupId)) != null) 
        {
            GroupEntry target = targetGroupId < 0 ? null : this.getGroup(targetGroupId);

            for(int i = 0; i < this.contacts.size(); ++i) 
            {
                Contact contact;
                if((contact = (Contact)this.contacts.elementAt(i)).contactGroupId == groupId)
                {
                    if(targetGroupId < 0)
                    {
                        this.contacts.removeElementAt(i);
                        i--;
                        ++changed;
                   
                    } else if(target != null)
                    {
                        contact.contactGroupId = targetGroupId;
                        ++changed;
                    }
                }
            }
        }

        return changed;
    }

    protected final ListScreen getFullList()
    {
        return this.fullList;
    }
    
    public final ListScreen otherView()
    {
        // This delegates to toGroupedView, so it stores the setting too.
        return this.toGroupedView();
    }
    
    public final ListScreen switchView()
    {
        if(this.fullList != null)
        {
            // With a fullList, only the fullList is replaced and this screen is returned.
            this.fullList = this.fullList.otherView();
            return this;
        } else
        {
            // Without a fullList, the superclass decides which screen replaces this one.
            return super.switchView();
        }
    }
  
}
