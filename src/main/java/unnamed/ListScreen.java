/*
 * Base for contact-list screens tied to one ServiceAccount. It parses the initial roster stream,
 * applies incremental server replies to contacts and groups, moves the selection while keeping the
 * visible window in step, and paints rows plus a three-cell footer. Subclasses own the storage and
 * how to step through it, and this class drives them through abstract hooks such as addGroup,
 * addItem, getItem, stepUp and items. topItem and scrollOffset are the shared window state: the
 * move methods finish with adjustTopItem, and scrollTo recomputes both. Lookups for unknown
 * contacts consult getFullList, which is null here, so only overriding subclasses fall back to
 * another list.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

public abstract class ListScreen {
    /**
     * Shared with folders made by newFolder and with lists built through the parent constructor.
     */
    final ServiceAccount account;

    /**
     * The folder shares this screen's account and gets this screen as its fullList.
     */
    protected final GroupMenu newFolder() {
        GroupMenu groupMenu = new GroupMenu(this.account);
        groupMenu.fullList = this;
        return groupMenu;
    }

    public abstract ListScreen toggleFolder();

    protected abstract void resetGroups(int amount);

    protected abstract void resetItems(int amount);

    protected abstract GroupEntry addGroup(int groupId, String groupName, int groupOrder);

    protected abstract int moveGroupContacts(int groupId, int byItems);

    /**
     * First row of the visible window; null until adjustTopItem asks findTopItem for it, and
     * replaced by scrolling and by moves.
     */
    Filter topItem;
    /**
     * Pixels left over inside topItem after scrollTo walks the item heights; adjustTopItem resets
     * it to 0 whenever it changes the top.
     */
    protected int scrollOffset;

    protected abstract void addItem(Contact item);

    protected ListScreen(ServiceAccount account) {
        BaseScreen.init();
        this.account = account;
    }

    protected ListScreen(ListScreen parent) {
        BaseScreen.init();
        this.account = parent.account;
    }

    protected ListScreen(ServiceAccount account, DataInputStream stream) throws IOException {
        BaseScreen.init();
        this.account = account;

                /* The following header is fixed: error occurred (UTF) */
                /* groups count (number) */
                /* groups in format: (UTF) group name; (dword) group id */
                /* users count (number) */
                /* users in format: (UTF) user id; (UTF) user name; (byte) user type; (dword) group id **/
        String errorStr = stream.readUTF(); //error message

        // A non-empty error string aborts the parse by throwing it as an IOException, before any
        // group or contact is added.
        if ((errorStr != null) && (errorStr.length() > 0)) {
            throw new IOException(errorStr);
        }

        int count1 = stream.readShort();
        // Storage is reset with room for four more than the count read, and all groups are added
        // before the contact section is read.
        resetGroups(count1 + 4);
        for (int i = 0; i < count1; i++) {
            String groupName = stream.readUTF();
            int i2 = stream.readInt();
            addGroup(i2, groupName, 0);
        }

        count1 = stream.readShort();
        resetItems(count1 + 4);
        for (int i = 0; i < count1; i++) {
            String itemId = stream.readUTF();
            String itemName = stream.readUTF();
            byte b = stream.readByte();
            int groupId = stream.readInt();
            addItem(new Contact(account, itemId, itemName, groupId, b));
        }

                /* Optional part: (dword); (byte); messages count (number) */
                /* messages in format: (UTF) user id; (UTF) message; (long) timeStamp */
        boolean hasMessages;
        // A true flag followed by no available bytes ends the constructor with no messages; the
        // int and byte after it are read and dropped.
        if (hasMessages = stream.readBoolean()) {
            if (stream.available() <= 0) {
                return;
            }
            stream.readInt();
            stream.readByte();

            count1 = stream.readShort();
            for (int j = 0; j < count1; j++) {
                String itemId = stream.readUTF();
                String msgText = stream.readUTF();

                long timeStamp = stream.readLong();

                Contact contact = getItem(itemId);
                // A sender not in this list gets a contact in group 999999999, the id
                // getOrCreateDefaultGroup uses, with type 13.
                if (contact == null)
                    contact = findOrCreateItem(itemId, itemId, 999999999, (byte) 13);
                // Messages from this header keep the server timestamp and set the second flag.
                // Live messages in readMessages use the local time and clear it.
                contact.addMessage(new ChatMessage(Glyphs.convert(msgText),
                        false, true, false, timeStamp));
            }
        }
    }

    public abstract boolean isOpen();

    public abstract Contact getItem(String itemId);

    protected abstract GroupEntry getGroup(int groupId);

    public abstract Filter getCurrentItem();

    protected abstract Enumeration items(boolean reverse);

    /**
     * Walks items(true) until it meets either topItem or the current item, then counts selectable
     * items up to and including the other one. If the current item came first, delta is minus that
     * count and the current item becomes the top; otherwise delta is the distance from the top
     * down to the current item. When top and current are the same item, the second one is never
     * met again and delta stays 0.
     */
    public final void adjustTopItem() {
        if (topItem == null) topItem = findTopItem();

        int delta = 0, count = 0;
        Filter firstItem = null, itemToCount = null;
        Enumeration items = items(true);
        for (Filter currentItem = getCurrentItem(); items.hasMoreElements();) {
            Filter iter = (Filter) items.nextElement();

            if (firstItem == null) {               
                if (iter == topItem) { //iter is top
                    firstItem = iter;
                    itemToCount = currentItem;
                }
                if (iter == currentItem) {//iter is current
                    firstItem = currentItem;
                    itemToCount = topItem;
                }
            } else {
                if (iter.isSelectable()) count++;
                if (iter == itemToCount) {
                    delta = (itemToCount == topItem) ? -count : count;
                    break;
                }
            }
        }

        System.out.println("Delta=" + delta + " firstItem=" + firstItem + " otherItem=" + itemToCount);

        if (delta < 0) {
            topItem = getCurrentItem();
            scrollOffset = 0;
        } else {
            // number of selectable items the top must move by to keep the current one visible
            delta = delta - (BaseScreen.getAreaHeight() - App.getLineHeight()) / getItemHeight() + 1;
            // Example: area height 200, line height 16 and item height 20 fit (200-16)/20 = 9
            // rows. A distance of 12 then gives 12-9+1 = 4 and the top has to move, while a
            // distance of 8 gives 0 and nothing changes.
            if (delta > 0) {
                items = items(true);
                int i = -1;
                Filter iter = null;
                // Finds the old top, then counts selectable items after it. The loop breaks on the
                // item seen when i equals delta, which is the (delta+1)-th selectable one; if the
                // list runs out first, iter is the last item enumerated.
                while (items.hasMoreElements()) {
                    iter = (Filter) items.nextElement();
                    if (i < 0) {
                        if (iter == topItem) i = 0;
                    } else {
                        if (!iter.isSelectable()) continue;
                        if (i == delta) {
                            break;
                        }
                        i++;
                    }
                }
                if (iter != null) {
                    topItem = iter;
                    scrollOffset = 0;
                }
            }
        }
        System.out.println("Top item=" + topItem + " offset=" + scrollOffset);
    }

    protected abstract Filter findTopItem();

    /**
     * The result comes from stepUp; the window is readjusted even when no step happened.
     */
    public final boolean moveUp() {
        boolean result = stepUp();
        adjustTopItem();
        return result;
    }

    protected abstract boolean stepUp();

    public final boolean moveDown() {
        boolean result = stepDown();
        adjustTopItem();
        return result;
    }

    protected abstract boolean stepDown();

    /**
     * With toNext true it steps with stepUp, otherwise with stepDown. It stops on the first
     * contact with unread messages or when it returns to the starting item, passing over groups
     * and null entries. It ends only if stepping eventually reaches one of these, and returns true
     * when it stopped on a different item.
     */
    public final boolean moveToUnread(boolean toNext) {
        Filter currentItem = getCurrentItem();
        Filter item;
        while (true) {
            if (toNext) stepUp();
            else stepDown();

            item = getCurrentItem();
            if (item == currentItem) break;
            if ((item != null) && !item.isGroup() &&
                    (((Contact) item).getUnreadCount() != 0)) break;
        }
        adjustTopItem();

        return item != currentItem;
    }

    /**
     * A negative delta steps up and a positive one steps down. The result has the sign of
     * delta and counts steps taken before an end was reached. Example: delta -3 with room returns
     * -3. At an end, one step is taken and counted as 1. A delta of zero takes no step but still
     * readjusts the top.
     */
    public final int moveBy(int delta) {
        int absDelta = 0;
        if (delta < 0) {
            if (!atFirst()) {
                absDelta = 0;
                // The break comes before the decrement, so the step that reaches the first item is
                // not counted: delta -3 with the first item two steps away takes two steps and
                // returns -1.
                while (absDelta > delta) {
                    stepUp();

                    if (atFirst()) break;
                    absDelta--;
                }
            } else {
                stepUp();
                absDelta--;
            }
        }
        if (delta > 0) {
            if (!atLast()) {
                absDelta = 0;
                while (absDelta < delta) {
                    stepDown();

                    if (atLast()) break;
                    // Stopping on atFirst as well ends the walk if a downward step wraps to the
                    // top.
                    if (atFirst()) break;
                    absDelta++;
                }
            } else {
                stepDown();
                absDelta++;
            }
        }
        adjustTopItem();
        return absDelta;
    }

    protected abstract boolean atFirst();

    protected abstract boolean atLast();

    protected abstract boolean containsItem(String itemId);

    protected abstract boolean insertItem(String itemId, String name, int groupId, byte itemType);

    protected abstract int removeItem(String itemId);

    protected abstract ItemVector getItems();

    protected abstract int moveItemToGroup(Contact item, GroupEntry group);

    protected abstract boolean deleteGroupById(int groupId);

    protected abstract Command2 paintRows(Graphics gc);

    public final void paint(Graphics gc) {
        if (App.backdrop != null) {
            // With a backdrop set, the whole screen is first filled with palette color 50.
            gc.setColor(ColorPalette.get(50));
            gc.fillRect(0, 0, App.screenWidth, App.screenHeight);
        }
        // A list with no current item is loaded here, before any rows are drawn.
        if (getCurrentItem() == null) loadItems();

        paintRows(gc);

        int curX = 0, curY;

        // Places the footer image so that its last pixel row lies on the content bottom.
        curY = BaseScreen.getContentBottom() - App.footerImage.getHeight() + 1;

        gc.drawImage(App.footerImage, curX, curY, 0);
        String str1 = null, str2;
        // Each of the three footer cells shows the service name at wrapIndex(i). Cell 1 uses color
        // 0x45 and the others 0x46, and cells with i at or beyond SERVICE_COUNT repeat cell 0's
        // name.
        for (int i = 0; i < 3; i++) {
            int winCommand = ServiceAccount.wrapIndex(i);

            if (i == 0) str1 = ServiceAccount.SERVICE_NAMES[winCommand];

            int color;
            if (i == 1) {
                color = ColorPalette.get(0x45);
            } else {
                color = ColorPalette.get(0x46);
            }

            if (i < ServiceAccount.SERVICE_COUNT) {
                str2 = ServiceAccount.SERVICE_NAMES[winCommand];
            } else {
                str2 = str1;
            }

            // Text is centered in its cell: with cell width 80 and text width 30, cell 1's text
            // starts at 80 + 40 - 15 = 105.
            App.drawText(gc, ServiceAccount.footerCellWidth * i
                    + ServiceAccount.footerCellWidth / 2
                    - App.textWidth(str2, App.getFont()) / 2,
                    curY, ServiceAccount.footerCellWidth, str2, false, color);
        }
    }

    protected abstract void loadItems();

    final int getItemHeight() {
        return 2 + ((App.getLineHeight() > account.getIconHeight()) ?
                App.getLineHeight() : account.getIconHeight());
    }

    /**
     * Draws each contact downward from curY and returns the y after the last row laid out. count
     * is the index in items of the highlighted row, compared against positions that include hidden
     * rows. With deselect set, rows take no space and are not drawn until topItem is met.
     */
    final int paintItems(Graphics gc, ItemVector items, int curX, int curY, int count, boolean deselect) {
        String itemName;
        // The highlight height leaves out the 2-pixel gap that getItemHeight adds between rows.
        int itemHeight = account.getIconHeight() < App.getLineHeight() ? App.getLineHeight() :
                account.getIconHeight();

        for (int index = 0; index < items.size(); ++index) {
            Contact item = (Contact) items.elementAt(index);
            int itemColor = ColorPalette.get(0x52);
            if (deselect && (item == topItem)) deselect = false;

            // With hide-offline on, a contact with status 0 and no unread messages takes no space.
            if (!(ServiceAccount.isHideOffline() &&
                    (item.getStatus() == 0) && (item.getUnreadCount() == 0)) && !deselect) {
                if (count == index) {
                    gc.setColor(ColorPalette.get(0x4E)); // selection color
                    gc.fillRect(0, curY - 1, App.screenWidth - 1, itemHeight);
                    itemColor = ColorPalette.get(0x52);
                }

                // Rows above the top edge still advance curY but are not drawn; drawing stops at
                // the footer's top.
                if (curY >= 0) {
                    if (curY >= BaseScreen.getContentBottom() - App.footerImage.getHeight()) break;
                    gc.drawImage(item.getStatusImage(), curX, curY, 0);
                    // Contacts also listed in account.markedEntries get a check mark after the name.
                    // With UINs shown, the row reads "name (uin)".
                    itemName = ServiceAccount.isShowUins() ? item.toString() : item.getName();
                    if (account.markedEntries.contains(item))
                        itemName = itemName + " \u221A";
                    App.drawText(gc, curX + account.getIconWidth() + 2, curY, itemName, itemColor);
                    // counter with message icon
                    int counter = item.getUnreadCount();
                    if (counter > 0) {
                        int counterX = curX + account.getIconWidth() + 2 + App.textWidth(itemName, App.getFont()) + 5;
                        App.drawText(gc, counterX, curY, Integer.toString(counter), itemColor);
                        gc.drawImage(ServiceAccount.getDefaultMessageIcon(),
                                counterX + App.textWidth(Integer.toString(counter), App.getFont()) + 1, curY, 0);
                    }
                }

                curY += getItemHeight();
            }

        }

        return curY;
    }

    public abstract boolean hasUnread();

    public abstract GroupEntry getGroupAt(int index);

    /**
     * Every field, the error string included, is read before it is checked, so the stream stays
     * aligned for the next reply whether the add succeeds or an alert is shown.
     */
    public final void readAddItem(DataInputStream stream)
            throws IOException {
        String itemId = stream.readUTF();
        String itemName = stream.readUTF();
        int groupId = stream.readInt();
        byte itemType = stream.readByte();
        String error = stream.readUTF();

        if ((error != null) && (error.length() != 0)) {
            App.showAlert("Ошибка добавления пользователя", error);
        } else insertItem(itemId, itemName, groupId, itemType);
    }

    /**
     * Field order is group id, name, then error; on success the group is added with order 0.
     */
    public final void readAddGroup(DataInputStream stream)
            throws IOException {
        int groupId = stream.readInt();
        String groupName = stream.readUTF();
        String error = stream.readUTF();

        if ((error != null) && (error.length() != 0)) {
            App.showAlert("Ошибка добавления группы", error);
        } else addGroup(groupId, groupName, 0);
    }

    /**
     * Reads count entries, each a user id, a body and a timestamp. With command set, the body is a
     * count of elements read by PacketReader, with null ones dropped; otherwise it is a UTF text
     * run through Glyphs.convert.
     */
    public final void readMessages(DataInputStream stream, boolean command) throws IOException {
        int count = stream.readShort();

        for (int i = 0; i < count; i++) {
            String userId = stream.readUTF();

            ChatMessage newMessage;

            if (command) {
                short msgCount = stream.readShort();
                Vector data = new Vector(msgCount);
                for (int cont = 0; cont < msgCount; cont++) {
                    Element el = PacketReader.readElement(stream);
                    if (el != null) data.addElement(el);
                }
                newMessage = new ChatMessage(data, false, false, false, System.currentTimeMillis());
            } else {
                String msg = stream.readUTF();
                newMessage = new ChatMessage(Glyphs.convert(msg),
                        false, false, false, System.currentTimeMillis());
            }
            stream.readLong();

            Contact contact = getItem(userId);
            boolean missing = (contact == null);
            // A sender unknown here is looked up in the full list; if found there, it gets the
            // message and is then added to this list. If it is not found anywhere, the default
            // group is ensured and findOrCreateItem adds the contact itself, so missing is cleared
            // to avoid a second addItem.
            if (missing) {
                ListScreen parent = getFullList();
                if (parent != null) contact = parent.getItem(userId);
                if (contact == null) {
                    this.getOrCreateDefaultGroup();
                    contact = findOrCreateItem(userId, userId, 999999999, (byte) 13);
                    missing = false;
                }
            }
            if (contact != null) {
                contact.addMessage(newMessage);
                if (missing) addItem(contact);
            }

            // Refresh and the mode switch run once per message entry, not once per call.
            App.refresh();
            App.setMode(1);
        }
    }

    public final void readItemStatus(DataInputStream stream)
            throws IOException {
        // The status byte is read only when the id matches a contact, here or in the default parent.
        String itemId = stream.readUTF();
        Contact contact = getItem(itemId);
        if (contact == null && getFullList() != null) contact = getFullList().getItem(itemId);
        if (contact != null)
            contact.status = stream.readByte();
    }

    public final void readRenameItem(DataInputStream stream)
            throws IOException {
        String itemId = stream.readUTF();
        String itemName = stream.readUTF();
        String error = stream.readUTF();

        if ((error != null) && (error.length() != 0)) {
            App.showAlert("Ошибка переименования пользователя", error);
        } else {
            Contact contact = getItem(itemId);
            // An unknown contact leaves the list unchanged.
            if (contact != null) contact.name = itemName;
        }
    }

    public final void readRenameGroup(DataInputStream stream)
            throws IOException {
        int groupId = stream.readInt();
        String groupName = stream.readUTF();
        String error = stream.readUTF();

        if ((error != null) && (error.length() != 0)) {
            App.showAlert("Ошибка переименования группы", error);
        } else {
            GroupEntry group = getGroup(groupId);
            // An unknown group leaves the list unchanged.
            if (group != null) group.groupName = groupName;
        }
    }

    public final void readMoveItem(DataInputStream stream)
            throws IOException {
        String itemId = stream.readUTF();
        int groupId = stream.readInt();
        String error = stream.readUTF();

        if ((error != null) && (error.length() != 0)) {
            App.showAlert("Ошибка переноса пользователя", error);
        } else {
            Contact item = getItem(itemId);
            GroupEntry group;

            // The move is applied only when both the contact and the group are known here;
            // otherwise the reply has no effect.
            if ((item != null) && ((group = getGroup(groupId)) != null)) {
                moveItemToGroup(item, group);
            }
        }
    }

    public final void readDeleteItem(DataInputStream stream)
            throws IOException {
        String itemId = stream.readUTF();
        String error = stream.readUTF();

        if ((error != null) && (error.length() != 0)) {
            App.showAlert("Ошибка удаления пользователя", error);
            return;
        }

        removeItem(itemId);
    }

    public final void readDeleteGroup(DataInputStream stream)
            throws IOException {
        int groupId = stream.readInt();
        int byItems = stream.readInt();
        String error = stream.readUTF();

        if ((error != null) && (error.length() != 0)) {
            App.showAlert("Ошибка удаления группы", error);
        } else {
            // Contacts are handed to moveGroupContacts first; groups 0 and 999999999 themselves
            // are never deleted.
            moveGroupContacts(groupId, byItems);

            if ((groupId != 0) && (groupId != 999999999))
                deleteGroupById(groupId);
        }
    }

    /**
     * Only queues packet 105 with the user id and group id; the local list is left unchanged here.
     */
    public final void requestMove(String userId, int groupId) {
        PacketWriter pw = account.createPacket((short) 105);

        pw.writeString(userId);
        pw.writeInt(groupId);

        PacketSender.enqueue(pw);
    }

    /**
     * Group 999999999 holds contacts that arrive with no roster entry, and it is created on first
     * use.
     */
    public final GroupEntry getOrCreateDefaultGroup() {
        GroupEntry group = getGroup(999999999);

        if (group == null)
            group = addGroup(999999999, "Не в списке", 0);
        return group;
    }

    /**
     * With a full list, an existing contact there is reused so both lists share the same Contact;
     * otherwise a new one is added to it first. Either way the item is then added to this list and
     * returned.
     */
    final Contact findOrCreateItem(String userId, String userName, int groupId, byte itemType) {
        ListScreen defaultParent = getFullList();
        Contact item;

        if (defaultParent != null) {
            if (defaultParent.containsItem(userId)) {
                item = defaultParent.getItem(userId);
            } else {
                item = new Contact(account,
                        userId, userName, groupId, itemType);
                defaultParent.addItem(item);
            }
        } else {
            item = new Contact(account, userId, userName, groupId, itemType);
        }
        addItem(item);

        return item;
    }

    public abstract int getContentHeight();

    public abstract int getScrollOffset();

    public abstract void setCurrentItem(Drawable model);

    public final void scrollBy(int delta) {
        if (delta != 0) scrollTo(getScrollOffset() + delta);
    }

    /**
     * Clamps offset to the range 0 to maxOffset, where maxOffset is the content height minus the
     * area height plus the footer height; for example, content 500, area 300 and footer 20 give
     * 220.
     */
    public final void scrollTo(int offset) {
        int totalHeight = getContentHeight();
        int maxOffset;

        if (totalHeight <= BaseScreen.getAreaHeight() - App.footerImage.getHeight())
            maxOffset = 0;
        else
            maxOffset = totalHeight - BaseScreen.getAreaHeight() + App.footerImage.getHeight();

        if ((maxOffset < 0) || (offset < 0)) {
            offset = 0;
        } else if (offset > maxOffset) {
            offset = maxOffset;
        }

        System.out.println("Scrolling from " + this.scrollOffset + " to " + offset);

        // Subtracts one row pitch per item until the remainder fits in a row: offset 45 with pitch
        // 18 leaves 27, then 9, so the third item becomes top with scrollOffset 9. If the items
        // run out first, top and offset stay as they were.
        Enumeration iter = items(true);
        while (iter.hasMoreElements()) {
            Filter item = (Filter) iter.nextElement();

            if (offset < getItemHeight()) {
                topItem = item;
                this.scrollOffset = offset;
                System.out.println("Scrolled to item " + item.getName() + ", offset: " + scrollOffset);
                return;
            } else {
                offset -= getItemHeight();
            }
        }
    }

    public abstract ListScreen toGroupedView();

    /**
     * Base lists have no parent; subclasses that return one let readMessages, readItemStatus and
     * findOrCreateItem reuse its contacts.
     */
    protected ListScreen getFullList() {
        return null;
    }

    public abstract ListScreen otherView();

    /**
     * Overridable hook that by default just delegates to otherView.
     */
    public ListScreen switchView() {
        return otherView();
    }
}
