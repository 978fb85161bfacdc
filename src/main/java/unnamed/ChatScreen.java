/*
 * Shows one contact's conversation as a vertically scrolled list of messages and handles writing
 * new ones. The view is defined by three indexes: topIndex, the first message drawn; offset, the
 * pixels of that message scrolled above the view; and selected, the highlighted message. Key,
 * scroll and pointer handlers move these values, and most of them end in updateViewport so the
 * selection stays on screen. paint draws from topIndex downward and marks messages read as it
 * goes. Input forms report back to commandAction, which sends the text, or queues it while
 * offline, and echoes it into the list.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

public final class ChatScreen extends BaseScreen implements CommandListener {
    /**
     * Kept ordered by ChatMessage.compareTo; addMessage is the only method that inserts.
     */
    private final Vector messages;
    private final Contact contact;
    private int topIndex;
    /**
     * -1 means no message is selected; getSelected then returns null.
     */
    private int selected = -1;
    private int offset;
    /**
     * Incoming messages not yet read; addMessage raises it and readItem lowers it when marking.
     */
    private int unread = 0;
    /**
     * Texts typed while the connection state was 0; they are sent in order before the next message
     * that goes out while connected.
     */
    private final Vector pendingMessages = new Vector();
    /**
     * Sum of all message heights, or -1 when it must be recomputed; addMessage resets it.
     */
    private int contentHeightCache = -1;
    /**
     * Pixel distance from the top of the content to the top of the view, or -1 when stale.
     */
    private int scrollPositionCache = -1;

    public ChatScreen(Contact contact) {
        this.contact = contact;
        messages = new Vector();
    }

    /**
     * Scans from the end for the last message that compares less than or equal, so equal messages
     * keep arrival order. Example: for [a,b,c] with the new one sorting between a and b, the scan
     * stops at i=0 and the insert goes to index 1. An empty list, or a message sorting before all
     * others, leaves i at -1, so the insert goes to index 0.
     */
    public final void addMessage(ChatMessage message) {
        int i;
        // Keep the list ordered: find the last message that does not sort after the new one
        if (messages.size() > 0) {
            for (i = messages.size() - 1; i >= 0; --i) {
                ChatMessage other = (ChatMessage) messages.elementAt(i);
                if (other.compareTo(message) <= 0) {
                    break;
                }
            }
        } else {
            i = -1;
        }
        // ++i turns the predecessor's index into the insertion slot.
        messages.insertElementAt(message, ++i);
        contentHeightCache = -1;
        if (!message.outgoing && !message.read) {
            ++unread;
        }
        // An insert above the first drawn message scrolls the view up to it and selects it.
        if (topIndex > i) {
            topIndex = i;
            offset = 0;
            selected = i;
            updateViewport();
        } else if (i - selected <= 1) {
            ++selected;
            updateViewport();
        }
    }

    public final int getUnread() {
        return unread;
    }

    /**
     * Layout and measuring code pass false, so looking at a message for its height never counts as
     * reading it.
     */
    private ChatMessage readItem(int index, boolean markAsRead) {
        ChatMessage message = (ChatMessage) messages.elementAt(index);
        if (!message.outgoing && !message.read && markAsRead) {
            message.markRead();
            --unread;
        }
        return message;
    }

    /**
     * The list, the counter and the height and scroll caches are reset; the view indexes keep
     * their values.
     */
    public final void clear() {
        unread = 0;
        messages.removeAllElements();
        contentHeightCache = -1;
        scrollPositionCache = -1;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Only TextBox2 forms built by createInputForm get this listener, so the cast holds.
        TextBox2 textBox2 = (TextBox2) displayable;
        if (command == textBox2.sendCommand) {
            final String string = textBox2.getString();
            // Whitespace-only input is dropped without sending or echoing.
            if (string != null && string.length() > 0 && string.trim().length() > 0) {
                String text = string.replace('~', '-');
                if (contact.account.getConnectionState() == 0) {
                    // Offline: queue the message until the next successful send
                    App.showAlert("Ошибка", "Соединение с " + this.contact.account.getServiceName() + " потеряно. Сообщение будет отправлено при повторном подключении.");
                    this.pendingMessages.addElement(text);
                } else {
                    // Queued texts go first so the other side receives them in the order they were
                    // typed.
                    if (this.pendingMessages.size() > 0) {
                        for (int i = 0; i < this.pendingMessages.size(); ++i) {
                            this.contact.sendMessage((String) this.pendingMessages.elementAt(i));
                        }
                        this.pendingMessages.removeAllElements();
                    }
                    this.contact.sendMessage(text);
                }
                // Whether it was sent or queued, the text is shown locally as a new message
                // stamped with the current time.
                String formatted = Glyphs.convert(text);
                this.addMessage(new ChatMessage(formatted, true, false, true, System.currentTimeMillis()));
            }
        } else if (command == textBox2.symbolsCommand) {
            App.showScreen(new ClickHandler(textBox2, this));
        }
        // Runs after every command, including the symbol picker branch, and flags the chat for
        // repaint.
        Yapp.display.setCurrent(App.mainScreen);
        this.needsRepaint = true;
    }

    public final void close() {
        this.release();
        this.closed = true;
    }

    public final void goBack() {
        App.showScreen(this.previousScreen);
    }

    /**
     * Unlike moveToPreviousContact, this always shows the current contact after moving, whether or
     * not the selection changed.
     */
    public final void switchToPreviousContact() {
        final ServiceAccount account = this.contact.account;
        final ListScreen contactList = account.getContactList();
        account.moveToMarked(true);
        App.openChat(contactList.getCurrentItem().findChat());
    }

    public final void moveToPreviousContact() {
        final ServiceAccount account = this.contact.account;
        final ListScreen contactList = account.getContactList();
        // Shows the contact only when the list reports that it found a selectable item.
        if (contactList.moveToUnread(true)) {
            App.openChat(contactList.getCurrentItem().findChat());
        }
    }

    public final void onUpPress() {
        this.moveSelectionUpStep();
    }

    public final void replyToSelected() {
        // The selected message's text prefills the form as a quote.
        final Displayable inputForm = this.createInputForm(this.getSelected().getText());
        if (inputForm != null) {
            inputForm.setCommandListener(this);
            Yapp.display.setCurrent(inputForm);
        }
    }

    public final void onDownPress() {
        this.moveSelectionDownStep();
    }

    /**
     * Left and right go to the previous or next contact with new messages, star and pound to the
     * previous or next marked one, 1 and 3 page through the messages, fire writes a new one.
     */
    public final void handleKey(int keyCode, int gameAction) {
        if (keyCode == javax.microedition.lcdui.Canvas.KEY_STAR) {
            this.switchToPreviousContact();
        } else if (keyCode == javax.microedition.lcdui.Canvas.KEY_POUND) {
            this.switchToNextContact();
        } else {
            super.handleKey(keyCode, gameAction);
        }
    }

    public final void onLeftPress() {
        this.moveToPreviousContact();
    }

    public final void onRightPress() {
        this.moveToNextContact();
    }

    public final void pageUp() {
        if (this.messages.size() > 0) this.scrollUp();
    }

    public final void pageDown() {
        if (this.messages.size() > 0) this.scrollDown();
    }

    public final void accept() {
        this.composeMessage();
    }

    public final void switchToNextContact() {
        final ServiceAccount account = this.contact.account;
        final ListScreen contactList = account.getContactList();
        account.moveToMarked(false);
        App.openChat(contactList.getCurrentItem().findChat());
    }

    public final void moveToNextContact() {
        final ServiceAccount account = this.contact.account;
        final ListScreen contactList = account.getContactList();
        if (contactList.moveToUnread(false)) {
            App.openChat(contactList.getCurrentItem().findChat());
        }
    }

    public final void composeMessage() {
        final Displayable inputForm = this.createInputForm(null);
        if (inputForm != null) {
            inputForm.setCommandListener(this);
            Yapp.display.setCurrent(inputForm);
        }
    }

    public final void scrollLineUp() {
        this.moveSelectionUpStep();
    }

    public final void scrollLineDown() {
        this.moveSelectionDownStep();
    }

    /**
     * step is one view minus two lines, so successive pages overlap by two lines. Example: a view
     * of 200 and a line of 16 give a step of 168.
     */
    public final void scrollDown() {
        final short step = (short) (this.getViewHeight() - (App.getLineHeight() << 1));
        // True while part of the selected message is still below the current page, so the scroll
        // stays inside that message.
        if (this.selected >= 0 && this.offset + step < ((ChatMessage) this.messages.elementAt(this.selected)).getHeight()) {
            if (this.topIndex < this.selected) {
                ++this.selected;
            }
            // Running past the end wraps the selection to the first message without moving the
            // offset.
            if (this.selected >= this.messages.size()) {
                this.selected = 0;
            } else {
                this.offset += step;
                // Caps offset so the last page ends at the message's bottom. Example: height 400,
                // step 168, offset 168 becomes 336, which is capped to 232.
                if (this.offset > this.getSelected().getHeight() - step) {
                    this.offset = this.getSelected().getHeight() - step;
                }
            }
        } else {
            this.offset = 0;
            // With no selection, the first page-down selects the last message.
            if (this.selected < 0) {
                this.selected = this.messages.size() - 1;
            } else {
                ++this.selected;
                if (this.selected >= this.messages.size()) {
                    this.selected = 0;
                }
            }
            // A next message taller than the view becomes the top message so it can be paged
            // through from its start.
            if (this.topIndex < this.selected && this.getSelected().getHeight() > this.getViewHeight()) {
                this.topIndex = this.selected;
            }
        }
        this.updateViewport();
    }

    public final void scrollUp() {
        final short step = (short) (this.getViewHeight() - (App.getLineHeight() << 1));
        // Inside a tall message, the view moves back one step, not below 0, and returns without
        // touching the selection.
        if (this.offset > 0) {
            if (this.offset < step) {
                this.offset = 0;
            } else {
                this.offset -= step;
            }
            this.scrollPositionCache = -1;
            return;
        }
        // From the first message, or from no selection, the selection wraps to the last message.
        if (this.selected <= 0) {
            this.selected = this.messages.size();
        }
        --this.selected;
        // A tall previous message opens on its last page. Example: height 400, step 168 gives
        // offset 232.
        if (this.getSelected().getHeight() > step) {
            this.offset = this.getSelected().getHeight() - step;
        }
        this.updateViewport();
    }

    /**
     * At or above the top message, the selection moves back by about a screenful. Example: view
     * 200 with 80-pixel messages and selected 5: 4 leaves 120, 3 leaves 40, 2 goes to -40, so the
     * selection stops at 2. Below the top, it first jumps to topIndex.
     */
    private void moveSelectionUpStep() {
        if (this.messages.size() == 0) {
            return;
        }
        if (this.selected <= this.topIndex) {
            if (this.selected == 0) {
                return;
            }
            int remaining = this.getViewHeight();
            do {
                --this.selected;
                if ((remaining -= this.getSelected().getHeight()) < 0) {
                    break;
                }
            } while (this.selected > 0);
            this.updateViewport();
        } else {
            this.selected = this.topIndex;
        }
    }

    /**
     * Finds lastVisible, the index before the first message that no longer fits. Example: view 200
     * with 80-pixel messages from top 0: after 0 and 1, 40 pixels remain, 2 goes negative, so
     * lastVisible is 1. If the rest of the list fits, the loop stops at the last index, so
     * lastVisible is one before it.
     */
    private void moveSelectionDownStep() {
        if (this.messages.size() == 0) {
            return;
        }
        int remaining = this.getViewHeight();
        ChatMessage chatMessage;
        if (this.topIndex >= 0 && this.topIndex < this.messages.size()) {
            chatMessage = (ChatMessage) this.messages.elementAt(this.topIndex);
        } else {
            chatMessage = null;
        }
        remaining -= chatMessage.getHeight();
        int topIndex = this.topIndex;
        // Find the index just past the last message that fits on screen
        while (remaining >= 0 && topIndex < this.messages.size() - 1) {
            remaining -= this.readItem(++topIndex, false).getHeight();
        }
        int lastVisible = topIndex - 1;
        // At or past the last visible message, the selection advances by a screenful. Otherwise it
        // first jumps down to lastVisible.
        if (this.selected >= lastVisible) {
            if (this.selected >= this.messages.size()) {
                return;
            }
            int viewHeight = this.getViewHeight();
            do {
                viewHeight -= this.getSelected().getHeight();
                // selected may end one past the last index; updateViewport then clamps it.
                if (++this.selected >= this.messages.size()) {
                    break;
                }
            } while (viewHeight >= 0);
            this.updateViewport();
        } else {
            this.selected = lastVisible;
        }
    }

    /**
     * Moves topIndex, never the selection, so that the selected message is on screen. It is called
     * after every selection change that may leave the view.
     */
    private void updateViewport() {
        // The selection is clamped to the last message, which also becomes the top.
        if (this.selected >= this.messages.size()) {
            this.selected = this.messages.size() - 1;
            this.topIndex = this.selected;
        } else if (this.selected > this.topIndex) {
            // Walk back from the selection to find the first message that keeps it visible
            int index = this.selected + 1;
            int remaining = this.getViewHeight();
            do {
                remaining -= this.readItem(--index, false).getHeight();
            } while (remaining >= 0 && index >= 0 && index != this.topIndex);
            // Example: view 200 with 80-pixel messages, top 0 and selected 4: 4 leaves 120, 3
            // leaves 40, 2 goes to -40, so topIndex becomes 3. Without an overflow, topIndex is
            // left as it was.
            if (remaining < 0) {
                if (index >= this.messages.size() - 1) {
                    this.topIndex = this.messages.size() - 1;
                } else {
                    this.topIndex = index + 1;
                }
            }
        } else {
            // A selection at or above the top becomes the new top.
            this.topIndex = this.selected;
        }
        // topIndex may have changed, so the cached scroll position is cleared, while offset is
        // kept.
        this.scrollPositionCache = -1;
    }

    public final String getTitle() {
        return this.contact.account.getServiceName();
    }

    public final void paint(final Graphics graphics) {
        final ServiceAccount account = this.contact.account;
        // Covers an empty or reset view before anything is drawn.
        if (this.topIndex < 0) {
            this.topIndex = 0;
            this.offset = 0;
            this.scrollPositionCache = 0;
        }
        graphics.setColor(ColorPalette.get(50));
        graphics.fillRect(0, this.getTop(), App.screenWidth, BaseScreen.getAreaHeight());
        graphics.drawImage(this.contact.getStatusImage(), 2, this.getTop(), 0);
        final int nameWidth = App.textWidth(this.contact.getName(), App.getFont());
        App.drawText(graphics, account.getIconWidth() + 4, this.getTop() + account.getIconHeight() / 2 - App.getFontHeight(App.getFont(true)) / 2, this.contact.getName(), ColorPalette.get(16));
        final StringBuffer sb = new StringBuffer(26);
        sb.append(" (");
        // The status text is looked up by the contact's status code in Contact.statusNames.
        sb.append(Contact.STATUS_NAMES[this.contact.getStatus()]);
        sb.append(")");
        App.drawText(graphics, account.getIconWidth() + 4 + nameWidth + 2, this.getTop() + account.getIconHeight() / 2 - App.getLineHeight() / 2, sb.toString(), ColorPalette.get(16));
        final int bottom = BaseScreen.getContentBottom();
        // Starting offset pixels higher hides the scrolled-off part of the top message above the
        // clip.
        int y = this.getTop() + account.getIconHeight() - this.offset;
        graphics.setClip(0, this.getTop() + account.getIconHeight(), App.screenWidth, BaseScreen.getAreaHeight());
        boolean visible = false;
        // Every message passes through readItem(i, true), drawn or not, so painting marks every
        // incoming message read and lowers unread for each one.
        for (int i = 0; i < this.messages.size(); ++i) {
            if (i == this.topIndex) {
                visible = true;
            }
            final ChatMessage item = this.readItem(i, true);
            if (visible) {
                // Drawing stops once a message would start below the area; later ones are only
                // marked read.
                if (y > bottom) {
                    visible = false;
                } else {
                    // paint returns the y where the next message starts.
                    y = item.paint(graphics, (short) y, item == this.getSelected());
                    // readItem skips outgoing messages, so a drawn outgoing message that is still
                    // unread is marked here without changing unread.
                    if (!item.read) {
                        item.markRead();
                    }
                }
            }
        }
        // Restores the full-screen clip before the scroll bar and soft keys are drawn outside the
        // message area.
        graphics.setClip(0, 0, App.screenWidth, App.screenHeight);
        this.paintScrollBar(graphics);
        this.paintCommands(graphics);
    }

    private ChatMessage getSelected() {
        if (this.selected >= 0 && this.selected < this.messages.size()) {
            return (ChatMessage) this.messages.elementAt(this.selected);
        }
        return null;
    }

    private Displayable createInputForm(final String text) {
        // Offline shows an alert and returns null, and both callers skip showing a form in that
        // case.
        if (this.contact.account.getConnectionState() == 0) {
            final StringBuffer sb = new StringBuffer();
            sb.append(this.contact.account.getServiceName());
            sb.append(": пользователь не подключен к сети.");
            sb.append(" Установите статус пользователя, отличный от Offline, чтобы попытаться подключиться.");
            App.showAlert("Ошибка", sb.toString());
            return null;
        }
        final TextFieldParams textFieldParams = new TextFieldParams((byte)0, text, "", 0, (short)1024, 0);
        final TextBox2 textBox2 = new TextBox2(textFieldParams);
        // This screen receives the form's send and symbol commands in commandAction.
        textBox2.setCommandListener(this);
        return textBox2;
    }

    public final Command2 getCommands() {
        final Command2 menu = new Command2("Pazhosch menu");
        menu.add(Filter.cmdSendMessage);
        // The menu depends on state: quoting needs a selection, mark and unmark depend on whether
        // the contact is marked, clearing needs messages, and the add-to-contacts item appears
        // when the contact's status is 13.
        if (this.getSelected() != null) {
            menu.add(Filter.quote);
        }
        if (this.contact.account.isMarked(this.contact)) {
            menu.add(Filter.UNMARK_ITEM);
        } else {
            menu.add(Filter.MARK_ITEM);
        }
        menu.add(Filter.contactInfo);
        menu.add(Filter.closeChat);
        if (this.messages.size() > 0) {
            menu.add(Filter.clearHistory);
        }
        if (this.contact.status == 13) {
            menu.add(Filter.addToContactsItem);
        }
        return menu;
    }

    protected final void scrollBy(int delta) {
        final int scrollPosition = this.getScrollPosition();
        // Moves relative to the current pixel position and leaves clamping to scrollTo.
        final int newY = scrollPosition + delta;
        final StringBuffer sb = new StringBuffer();
        sb.append("scrollShift=");
        sb.append(scrollPosition);
        sb.append(", newY=");
        sb.append(newY);
        System.out.println(sb.toString());
        this.scrollTo(newY);
    }

    protected final synchronized void scrollTo(int position) {
        // A negative position, or content shorter than the view, pins the view to the top.
        if (position < 0) {
            this.topIndex = 0;
            this.offset = 0;
            this.scrollPositionCache = 0;
            return;
        }
        final int contentHeight = this.getContentHeight();
        final int viewHeight = this.getViewHeight();
        if (contentHeight < viewHeight) {
            this.topIndex = 0;
            this.offset = 0;
            this.scrollPositionCache = 0;
            return;
        }
        // Clamped so the last page fills the view rather than ending early.
        if (position > contentHeight - viewHeight) {
            position = contentHeight - viewHeight;
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("New position: ");
        sb.append(position);
        System.out.println(sb.toString());
        // Finds the message containing the position, with the remainder as offset. Example:
        // 80-pixel messages and position 200 give 120, then 40, so topIndex is 2 and offset is 40.
        // The selection is not changed.
        for (int i = 0; i < this.messages.size(); ++i) {
            final ChatMessage chatMessage = (ChatMessage) this.messages.elementAt(i);
            final short height = chatMessage.getHeight();
            if (position < height) {
                this.topIndex = i;
                this.offset = position;
                this.scrollPositionCache = -1;
                return;
            }
            position -= height;
        }
    }

    protected final void pageScroll(final boolean up) {
        // One view minus a line, so a single line overlaps between pages.
        final int page = this.getViewHeight() - App.getLineHeight();
        final int delta = up ? -page : page;
        this.scrollBy(delta);
    }

    public final int getContentHeight() {
        // Recomputed only after addMessage clears the cache.
        if (this.contentHeightCache == -1) {
            int total = 0;
            final Enumeration elements = this.messages.elements();
            while (elements.hasMoreElements()) {
                total += ((ChatMessage) elements.nextElement()).getHeight();
            }
            this.contentHeightCache = total;
        }
        return this.contentHeightCache;
    }

    /**
     * Sums the heights of messages before topIndex and adds offset. Example: top 2, 80-pixel
     * messages and offset 40 give 200, the inverse of scrollTo. Returns 0 without caching when
     * topIndex matches no message.
     */
    public final int getScrollPosition() {
        if (this.scrollPositionCache != -1) {
            return this.scrollPositionCache;
        }
        int position = 0;
        this.messages.elements();
        for (int i = 0; i < this.messages.size(); ++i) {
            final ChatMessage chatMessage = (ChatMessage) this.messages.elementAt(i);
            if (i == this.topIndex) {
                return this.scrollPositionCache = position + this.offset;
            }
            position += chatMessage.getHeight();
        }
        return 0;
    }

    /**
     * Matches by identity; an unknown item leaves the selection unchanged.
     */
    public final void select(final Drawable drawable) {
        for (int i = 0; i < this.messages.size(); ++i) {
            if (this.messages.elementAt(i) == drawable) {
                this.selected = i;
                break;
            }
        }
    }

    /**
     * Only y is used. The top message starts at the account icon height and shows only its height
     * minus offset; later messages stack below it.
     */
    public final Drawable getItemAt(final int x, final int y) {
        int itemTop = -1;
        int itemBottom = 0;
        for (int i = 0; i < this.messages.size(); ++i) {
            if (i >= this.topIndex) {
                final ChatMessage chatMessage = (ChatMessage) this.messages.elementAt(i);
                if (i == this.topIndex) {
                    itemTop = this.contact.account.getIconHeight();
                    itemBottom = itemTop + chatMessage.getHeight() - this.offset;
                } else {
                    itemTop = itemBottom;
                    itemBottom += chatMessage.getHeight();
                }
                if (y >= itemTop && y < itemBottom) {
                    return chatMessage;
                }
            }
        }
        return null;
    }

    private int getViewHeight() {
        // The header row is as tall as the account icon, so the messages get the rest of the area.
        return getAreaHeight() - this.contact.account.getIconHeight();
    }

    public final void onTap(final int x, final int y) {
        final Drawable itemAt = this.getItemAt(x, y);
        // Acts only on a tap that did not start a drag and that ends on the item it was pressed
        // on. A message gets a quoted reply; empty space opens a new message.
        if (this.dragStartY == -1 && this.pressedItem == itemAt) {
            if (itemAt != null) {
                this.select(itemAt);
                this.replyToSelected();
            } else {
                this.composeMessage();
            }
        }
    }

    public final int getKind() {
        return 8;
    }

    public final Object getMenuOwner() {
        return contact;
    }
}
