package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * Keeps two sorted vectors: paths holds group entries and items holds contacts. selectedIndex
 * always indexes into items.
 */
public final class GroupMenu extends ListScreen 
{
    protected ListScreen subGroup;
    
    ItemVector paths;
    
    ItemVector items;

    private int selectedIndex;

    public GroupMenu(ServiceAccount account, DataInputStream stream) throws IOException 
    {
        super(account, stream);
        // The top item is the first contact, or null when the stream gave no contacts.
        this.topItem = this.items.size() <= 0 ? null : (Contact)this.items.elementAt(0);
    }

    public GroupMenu(ServiceAccount account) 
    {
        super(account);
    }
    
    public final ListScreen getParent()
    {
        if(this.subGroup != null)
            return this.subGroup;
        // This copy holds the same groups and the non-null contacts. Its top item is found again
        // through getItem, so it points into the copy and is null when no match is found.
        GroupMenu copy;
        (copy = (GroupMenu)this.newHandle()).ensureGroupCapacity(this.paths.size());
        GroupMenu self = this;
        for(int i = 0; i < this.paths.size(); i++)
        {
            GroupEntry entry;
            copy.addGroup((entry = (GroupEntry)this.paths.elementAt(i)).groupId, entry.groupName, entry.priority);
        }
        
        copy.ensureItemCapacity(this.items.size());
        Enumeration elements = this.items.elements();
        
        while(elements.hasMoreElements())
        {
            Object element;
            if((element = elements.nextElement()) != null)
            {
                copy.addItem((Contact)element);
            }
        }
        
        copy.topItem = this.topItem == null ? null : copy.getItem(((Contact)this.topItem).getId());
        return copy;
    }


    public GroupMenu(GroupedListScreen screen) 
    {
        super(screen);
        // With a null screen or no groups, paths and items stay null. Calls that touch them need
        // an ensure call first.
        if(screen != null && screen.groups.size() > 0)
        {
            Contact current = screen.getCurrentContact();
        
            int count = 0;
            ContactGroup group;
            this.ensureGroupCapacity(screen.groups.size());
       
            for(int i = 0; i < screen.groups.size(); i++)
            {
                GroupEntry entry = new GroupEntry(this.store, ((ContactGroup)screen.groups.elementAt(i)).groupId, (group = (ContactGroup)screen.groups.elementAt(i)).groupName, group.priority);
                this.paths.addSorted(entry);
                // The contact counts are summed so the item vector is sized once for every
                // contact.
                count += group.getContactCount();
            }
            this.ensureItemCapacity(count);
            
            for(count = 0; count < screen.groups.size(); count++)
            {
                Enumeration contacts = (group = (ContactGroup)screen.groups.elementAt(count)).getContacts().elements();
                
                while(contacts.hasMoreElements())
                {
                   Contact contact = (Contact)contacts.nextElement();
                   this.items.addSorted(contact);
                }
            }        
            // The current contact is found once all are in place, since sorted inserts shift it.
            if(current != null)
                this.selectedIndex = this.items.indexOf(current);
            Filter top;
            // A group as top item is replaced by its first contact. Any other top item, null
            // included, is kept as is.
            if((top = screen.topItem) == null || !top.isGroup())
            {
                this.topItem = top;
                return;
            }
            this.topItem = ((ContactGroup)top).getContact(0);
        }
       
    }
    
    
    protected final void ensureGroupCapacity(int capacity)
    {
        // This replaces paths with a new vector and drops any entries already in it.
        this.paths = new ItemVector(capacity, (byte)1);
    }

    protected final void ensureItemCapacity(int capacity)
    {
        // The vector flag depends on subGroup, so subGroup must be set before this is called.
        this.items = new ItemVector(capacity, this.subGroup != null ? (byte)-127 : (byte)1);
    }

    protected final GroupEntry addGroup(int groupId, String groupName, int order) 
    {
        GroupEntry entry = new GroupEntry(this.store, groupId, groupName, order);
        GroupEntry added = entry;
        GroupMenu self = this;
        this.paths.addSorted(added);
        return entry;
    }

    public final void addItem(Contact contact) 
    {
        // With a subGroup, null contacts are ignored. Only contacts with a positive counter are
        // listed here, and each one is passed to subGroup unless it already holds that id.
        if(this.subGroup != null)
        {
            if(contact != null)
            {
                if(contact.getUnreadCount() > 0)
                    this.items.addSorted(contact);
                
                if(!this.subGroup.containsItem(contact.contactId))
                    this.subGroup.addItem(contact);
            }
       
        } else
        {
            this.items.addSorted(contact);
        }
    }

    public final boolean isOpen() 
    {
        return false;
    }

    /**
     * Linear search by getId. The first match wins, and null is returned when there is none.
     */
    public final Contact getItem(String id) 
    {
        Enumeration elements = this.items.elements();
        Contact contact;
        while(elements.hasMoreElements())
        {
            if((contact = (Contact)elements.nextElement()).getId().equals(id))
                return contact;
        }
        return null;
    }
    
    protected final GroupEntry getGroup(int groupId)
    {
        Enumeration elements = this.paths.elements();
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
        // An empty list gives null. Otherwise selectedIndex must be within range.
        return this.items.size() == 0 ? null : (Contact)this.items.elementAt(this.selectedIndex);
    }

    public final Enumeration items(boolean all) 
    {
        return this.items.elements();
    }

    protected final Filter findTopItem() 
    {
        // This assumes at least one item.
        return (Contact)this.items.elementAt(0);
    }

    public final boolean stepForward() 
    {
        int start = this.selectedIndex;

        // moves the selection up, wrapping to the end and skipping unselectable items
        do
        {
            // The selection wraps from the first item to the last: with 4 items, index 0 becomes
            // 3. The loop ends on a selectable item or after a full cycle back to start. It needs
            // a non-empty list.
            if(this.selectedIndex <= 0)
            {
                this.selectedIndex = this.items.size() - 1;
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

    public final boolean stepBackward() 
    {
        int start = this.selectedIndex;
        do
        {
            this.selectedIndex++;       
            // Past the end the selection wraps to 0: with 4 items, index 3 becomes 0.
            if(this.selectedIndex >= this.items.size())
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

    protected final boolean atLast() 
    {
        // An empty list counts as at the last item, since 0 >= -1.
        if(this.selectedIndex >= this.items.size() - 1)
            return true;
        
        else
            return false;
    }
    
    protected final Command2 createRenderer(Graphics g)
    {
        this.paintItems(g, items, 5, BaseScreen.getTop() - this.scrollOffset, this.selectedIndex, this.topItem != null);

        
        App.getOverlay().paint(g);
            
        // An empty list has no menu to return.
        if(this.items.size() == 0)
            return null;
       
        else
            return ((Contact)this.items.elementAt(this.selectedIndex)).buildMenu();
    }

    public final int getContentHeight() 
    {
        // For example, 10 items of height 20 give 200.
        return this.items.size() * this.getItemHeight();
    }

    public final int getScrollOffset()
    {
        // For example, selectedIndex 3 at height 20 gives 60.
        return this.selectedIndex * this.getItemHeight();
    }

    public final void setModel(Drawable model) {
        for(int i = 0; i < this.items.size(); i++) {
            // Items are matched by identity, and the last match wins. With no match the index is
            // kept, but the top item is still adjusted.
            if(this.items.itemAt(i) == model) {
                this.selectedIndex = i;
            }
        }

        this.adjustTopItem();
    }

    public final boolean isFolder() {
        for(int i = 0; i < this.items.size(); ++i) {
            if(((Contact)this.items.elementAt(i)).getUnreadCount() > 0) {
                return true;
            }
        }

        return false;
    }

    protected final void loadItems() 
    {
        int index;
        for(index = this.selectedIndex; index >= 0 && (this.items.itemAt(index) == null || !this.items.itemAt(index).isSelectable()); --index)
        {
            ;
        }

        // The forward search only runs when the backward one finds nothing. If both run out,
        // selectedIndex is left unchanged.
        if(index < 0) 
        {
            for(index = this.selectedIndex; index < this.items.size() && (this.items.itemAt(index) == null || !this.items.itemAt(index).isSelectable()); ++index) 
            {
                ;
            }

            if(index >= this.items.size())
                return;
        }

        this.selectedIndex = index;
    }
    
    public final GroupEntry getGroupAt(int index)
    {
        return  (GroupEntry)this.paths.elementAt(index);
    }
 
    public final ListScreen getChild()
    {
        ListScreen child;
        // With a subGroup, the subGroup advances and this screen is returned. Each call also logs
        // the event.
        if(this.subGroup != null)
        {
            this.subGroup = this.subGroup.getChild();
            child = this;
        } else
        {
            child = new GroupedListScreen(this);
        }
        App.writeShort((new StringBuffer()).append("S:MESSENGER").append(this.store.getServiceId()).append("-NOGROUPS").toString(), (short)0);
        return child;
    }

    protected final boolean containsItem(String id)
    {
        Contact contact;
        int i = 0;

        while(i < this.items.size())
        {
            if((contact = (Contact)this.items.elementAt(i)).getId().equals(id))
                return true;
           
            ++i;
        }

        return false;
    }
    
    protected final boolean insertItem(String id, String name, int group, byte status)
    {
        Contact contact;
        // Returns true when a new item is created. An existing item is updated in place and false
        // is returned.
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

    protected final int findItemIndex(String id) {
        int removed = 0;

        for(int i = 0; i < this.items.size(); ++i) {
            Contact contact;
            if((contact = (Contact)this.items.elementAt(i)).getId().equals(id)) {
                this.items.removeElementAt(i);
                // Stepping back rechecks the slot the next item shifted into, so adjacent
                // duplicates are all removed. The result is the removal count.
                i--;
                ++removed;
            }
        }

        // The selection stays within the list when its last item goes.
        if(this.selectedIndex >= this.items.size())
            this.selectedIndex = Math.max(0, this.items.size() - 1);
        return removed;
    }
    protected final int moveItemToGroup(Contact contact, GroupEntry entry)
    {
       return contact.contactGroupId = entry.groupId;
    }

    protected final boolean deleteGroupById(int groupId)
    {
        GroupEntry entry = this.getGroup(groupId);
        
        for(int i = 0; i < this.items.size(); i++)
        {
            Contact contact;
            if((contact = (Contact)this.items.elementAt(i)).getGroupId() == groupId)
            {
                this.items.removeElement(contact);
                // All contacts in the group are removed before the entry itself.
                i--;
            }
        }
        
        return this.paths.removeElement(entry);
    }
  
    protected final ItemVector getItems()
    {
        return this.paths;
    }

    protected final int findGroupIndex(int groupId, int targetGroupId) 
    {
        int changed = 0;
        GroupEntry source;
        if((source = this.getGroup(groupId)) != null) 
        {
            // A negative target removes the contacts, and a known target reassigns them. An
            // unknown target or an unknown source changes nothing and returns 0.
            GroupEntry target = targetGroupId < 0 ? null : this.getGroup(targetGroupId);

            for(int i = 0; i < this.items.size(); ++i) 
            {
                Contact contact;
                if((contact = (Contact)this.items.elementAt(i)).contactGroupId == groupId)
                {
                    if(targetGroupId < 0)
                    {
                        this.items.removeElementAt(i);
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

    protected final ListScreen getDefaultParent()
    {
        return this.subGroup;
    }
    
    public final ListScreen createCopy()
    {
        // This delegates to getChild, so it logs too.
        return this.getChild();
    }
    
    public final ListScreen copy()
    {
        if(this.subGroup != null)
        {
            // With a subGroup, only the subGroup is replaced and this screen is returned.
            this.subGroup = this.subGroup.createCopy();
            return this;
        } else
        {
            return super.copy();
        }
    }
  
}
