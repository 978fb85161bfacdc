package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Group entry of a contact list.
 */
public class GroupEntry extends Filter {

    /**
     * Group ID, as known by the service.
     */
    final int groupId;

    /**
     * Group name (can be empty).
     */
    String groupName;

    /**
     * State that tells whether this group is expanded or not.
     */
    private boolean expanded = true;

    /**
     * Creates a group entry with specified name and ID.
     *
     * @param account Service account, to which this group will belong.
     * @param groupID Buddy group ID.
     * @param name    Group name (user-defined).
     * @param priority    Priority used to sort entries.
     */
    public GroupEntry(final ServiceAccount account, final int groupID, final String name, final int priority) {
        super(account);
        super.priority = priority;
        this.groupId = groupID;
        this.groupName = name;
    }

    public final int compareTo(final Filter other) {
        // The result is positive when other has the larger id, which reverses natural id order.
        // other must be a GroupEntry or the cast throws.
        return ((GroupEntry) other).groupId - groupId;
    }

    /**
     * Checks if two given entries point to the same group, by comparing their ID values.
     *
     * @param entry Any entry, possibly a group.
     * @return If <code>true</code>, then both entries point to the same group.
     */
    public final boolean sameItem(final Filter entry) {
        // isGroup is checked before the cast, so a non-group entry returns false instead of
        // throwing.
        return entry != null && entry.isGroup() && this.groupId == ((GroupEntry) entry).groupId;
    }

    /**
     * Builds a context menu for this entry.
     */
    public final Command2 buildMenu() {
        Command2 root = new Command2("Pazhosch menu");
        root.add(BaseScreen.selectItem);

        Command2 subMenu;

        // The "Group" sub-menu
        subMenu = new Command2("Группа");
        subMenu.add(groupInfoItem);
        // Renaming is offered only for groups with priority 0.
        if (priority == 0) subMenu.add(renameGroupItem);
        subMenu.add(deleteGroupItem);
        root.add(subMenu);

        subMenu = new Command2("Добавить");
        subMenu.add(addContactItem);
        subMenu.add(addGroupItem);
        root.add(subMenu);

        root.add(statusItem);
        root.add(viewMenu());

        root.add(new Command2("Настройки", PacketWriter.createHeader((short) 52)));
        root.add(new Command2("Помощь", PacketWriter.createHeader((short) 96)));
        return root;
    }

    /**
     * Groups have no chat screen.
     *
     * @return Always <code>null</code>.
     */
    public final ChatScreen findChat() {
        return null;
    }

    public void fillInfo(Contact output) {
        // Only the group id is written; the other fields of output are left unchanged.
        output.contactGroupId = groupId;
    }

    public final void onSelect(final int method) {}

    public final void onDeselect(final int method) {}

    public final void onOpen() {}

    /**
     * Groups are always selectable.
     *
     * @return Always <code>true</code>.
     */
    public final boolean isSelectable() {
        return true;
    }

    public final int getId() {
        return groupId;
    }

    /**
     * Decorates alert before displaying.
     *
     * @param alert Alert to decorate.
     */
    void decorateAlert(final Alert alert) {}

    /**
     * Builds and returns an alert that contains group description.
     *
     * @return An alert frame.
     */
    public final Displayable buildAlert() {
        // A null name appears as the text null.
        Alert alert = new Alert("Группа: " + this.groupName + " (" + this.groupId + ")");
        // Subclasses add their content here, before the close command is attached.
        decorateAlert(alert);

        alert.addCommand(CMD_BACK);
        return alert;
    }

    protected final Displayable getNextScreen() {
        return null;
    }

    public final Displayable getPrevScreen() {
        return null;
    }

    public final String getName() {
        return groupName;
    }

    /**
     * Toggles expanded state of this group.
     */
    public final void toggleExpanded() {
        expanded = !expanded;
    }

    public final boolean isGroup() {
        return true;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    /**
     * Performs group re-naming.
     *
     * @param name New name of this group.
     */
    public final void setName(final String name) {
        groupName = name;
    }

    public String toString() {
        return groupName + " #" + groupId;
    }

    /**
     * Builds and returns a new text box, which can be used for group re-naming.
     *
     * @return TextBox with group name, ready to modify.
     */
    public final Displayable buildRenameBox() {
        // Holds at most 25 characters, or the current name's length when that is longer.
        TextBox box = new TextBox("Переименовать группу ", this.groupName, Math.max(25, this.groupName.length()), TextField.ANY);
        box.addCommand(CMD_CANCEL);
        box.addCommand(CMD_OK);
        return box;
    }

    public final Displayable getChildScreen() {
        return null;
    }

    /**
     * Builds and returns a delete dialog, which can be used for users to confirm group deletion.
     *
     * @return Alert asking to confirm the deletion.
     */
    public final Displayable buildDeleteAlert() {
        Alert alert = new Alert("Удалить группу " + this.groupName + '?');
        alert.addCommand(CMD_CANCEL);
        alert.addCommand(CMD_DELETE);
        return alert;
    }

    public final void sendRename(final String newName) {
        // Packet: service byte, group id, new name. The local groupName is not changed here.
        final PacketWriter req = account.createPacket((short) 112);
        req.writeInt(this.groupId);
        req.writeString(newName);
        PacketSender.enqueue(req);
    }

    public final void sendMove(final int targetGroup, final byte offset) {
        // Packet: service byte, group id, the target group id, and then the offset byte.
        final PacketWriter req = account.createPacket((short) 111);
        req.writeInt(this.groupId);
        req.writeInt(targetGroup);
        req.writeByte(offset);
        PacketSender.enqueue(req);
    }
}
