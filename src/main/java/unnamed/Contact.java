/*
 * A roster entry that keeps a contact's id, name, status and a lazily created ChatScreen, and
 * sorts and matches itself against other Filter entries. It builds the contact's nested context
 * menu and the rename, group-choice and delete forms. Its request methods write their fields in
 * order into a PacketWriter and hand it to PacketSender.enqueue, either as a packet from
 * account.createPacket or as a bare PacketWriter carrying the account's service id. The group list
 * for moving comes from the screen's items with the special group and the current group left out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

public final class Contact extends Filter {
	final String contactId;
	String name;

	public static final String[] STATUS_NAMES = {
		"Offline",        // 0
		"Online",         // 1
		"Away",           // 2
		"Invisible",      // 3
		"DND",            // 4
		"N/A",            // 5
		"Occupied",       // 6
		"Free For Chat",  // 7
		"Lunch",          // 8
		"Evil",           // 9
		"Depression",     // 10
		"Home",           // 11
		"Work",           // 12
		"Not in list",    // 13
		"Awaiting authorization"
	};

	/**
	 * Takes every STATUS_NAMES entry except the last two, 13 of the 15, so the labels cover only
	 * statuses 0 to 12 and leave out "Not in list" and "Awaiting authorization".
	 */
	public static final String[] statusLabels
		= new String[STATUS_NAMES.length - 2];

	static {
		System.arraycopy(STATUS_NAMES, 0, statusLabels, 0, statusLabels.length);
	}

	byte status;
	private ChatScreen chat;

	public Contact(ServiceAccount account,
			String contactId, String name, int groupId, byte status) {
		super(account);
		// The group id is kept in contactGroupId, which getGroupId and getGroupNames read.
		contactGroupId = groupId;
		this.contactId = contactId;
		this.name = name;
		this.status = status;
	}

	/**
	 * The roles are swapped so the order comes out reversed: for name "Bob" and peer "Ann",
	 * "Ann".compareTo("Bob") is negative.
	 */
	public final int compareTo(final Filter peer) {
		return peer.getName().compareTo(name); //sort in reverse order
	}

	/**
	 * A non-group peer is cast to Contact, and the entry with more unread messages ranks higher: 3
	 * against 1 gives 2.
	 */
	public final int compareOrder(final Filter peer) {
		if (peer.isGroup())
			return super.compareOrder(peer);

		return getUnreadCount() - ((Contact) peer).getUnreadCount();
	}

	/**
	 * Two entries are the same contact when their ids match, whatever their names or statuses.
	 */
	public final boolean sameItem(final Filter other) {
		return other != null && !other.isGroup()
			&& contactId.equals(((Contact)other).contactId);
	}

	public final Command2 buildMenu() {
		ListScreen screen = getScreen();
		// activeAccount decides whether "send message" and "add to list" are offered.
		boolean activeAccount = screen != null && screen.isOpen();

		Command2 root = new Command2("Paz" + "ho" + "s" + "ch menu");
		root.add(BaseScreen.selectItem);
		root.add(statusItem);

		// user menu
		Command2 user = new Command2("Пользователь");
		// The menu offers the opposite of the current mark state, so it always toggles.
		if (account.markedEntries.contains(this)) {
			user.add(UNMARK_ITEM);
		} else {
			user.add(MARK_ITEM);
		}
		user.add(cmdRename);
		user.add(cmdMove);
		user.add(cmdNote);
		// A contact with status 13 is offered authorization in place of sending a message, even on
		// an open account.
		if (status == 13) {
			user.add(cmdAuthorize);
		} else if (activeAccount) {
			user.add(cmdSendMessage);
		}
		user.add(cmdDelete);
		root.add(user);

		// add menu
		Command2 add = new Command2("Добавить");
		if (activeAccount) {
			add.add(cmdAddInList);
		}
		add.add(cmdAdd);
		root.add(add);

		root.add(viewMenu());
		root.add(cmdBack);

		// Each of these items carries a 7-byte header from createHeader: byte 1, the short type,
		// then int 0.
		root.add(new Command2("Настройки", PacketWriter.createHeader((short) 52)));
		root.add(new Command2("Помощь", PacketWriter.createHeader((short) 96)));
		root.add(new Command2("Выход", PacketWriter.createHeader((short) 53)));
		
		return root;
	}

	public final ChatScreen findChat() {
		return getChat();
	}

	/**
	 * findChat, refreshChat, updateChat and addMessage all pass through here, so each one creates
	 * the ChatScreen if it doesn't exist yet; from then on getUnreadCount reads it.
	 */
	public final ChatScreen getChat() {
		if (chat == null) {
			chat = new ChatScreen(this);
		}
		return chat;
	}

	public final void refreshChat() {
		ChatScreen screen = getChat();
		if (screen != null){
			screen.needsRepaint = true;
		}
	}

	/**
	 * This is false only when offline contacts are hidden, this one is offline, and it has no
	 * counted messages: the list then neither draws nor selects it.
	 */
	public final boolean isSelectable() {
		if (ServiceAccount.isHideOffline()
				&& status == 0
				&& getUnreadCount() == 0) {
			return false;
		}
		return true;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final byte getStatus() {
		return status;
	}

	/**
	 * The field is read instead of getChat, so asking for the count never creates a ChatScreen.
	 */
	public final int getUnreadCount() {
		if (chat == null) return 0;
		return chat.getUnread();
	}

	public final void addMessage(ChatMessage msg) {
		getChat().addMessage(msg);
	}

	/**
	 * For service 0 every status folds into icon 0, 1 or 2: Invisible (3) shows as offline, Work
	 * (12) as online, and DND (4) falls to 2. Other services use the status value as the icon
	 * index directly.
	 */
	public final Image getStatusImage() {
		byte statusId;
		if (account.getServiceId() == 0) {
			switch (status) {
			case 0: // offline
			case 1: // Online
			case 2: // away
				statusId = status;
				break;
			case 3: // Invisible
				statusId = 0;
				break;
			case 7: // Free for chat
			case 11: // Home
			case 12: // Work
				statusId = 1;
				break;
			default:
				statusId = 2;
			}
		} else {
			statusId = status;
		}
		return account.getStatusIcon(statusId);
	}

	public final String getName() {
		return name;
	}

	public final void updateChat() {
		ChatScreen chat = getChat();
		if (chat != null) {
			ServiceAccount.applySettings(chat);
		}
	}

	public final boolean isGroup() {
		return false;
	}

	public final String toString() {
		return name + " (" + contactId + ")";
	}

	public final String getId() {
		return contactId;
	}

	public final Displayable getRenameForm() {
		// Holds at most 25 characters, or the current name's length when that is longer.
		TextBox rename = new TextBox(
				"Переименовать пользователя ",
				name, Math.max(25, name.length()), TextField.ANY);
		
		rename.addCommand(CMD_OK);
		rename.addCommand(CMD_CANCEL);

		return rename;
	}

	/**
	 * With no other group to move to, an Alert is shown and no list is built.
	 */
	public final Displayable getGroupSelectForm() {
		String[] groupNames = getGroupNames();

		if (groupNames.length == 0) {
			return new Alert("Ошибка", "Другие группы не существуют", null,
					AlertType.WARNING);
		}

		List groups = new List("Выберите группу", List.IMPLICIT, groupNames, null);
		groups.addCommand(CMD_OK);
		groups.addCommand(CMD_BACK);
		return groups;
	}

	public final Displayable getDeleteForm() {
		Alert delete = new Alert("Удалить пользователя "+name+"?");
		delete.addCommand(CMD_OK);
		delete.addCommand(CMD_DELETE);
		return delete;
	}

	public final int getGroupId() {
		return contactGroupId;
	}

	/**
	 * The request holds int 0, byte 2, the screen account's service id and the contact id, so a
	 * screen must be present. It returns null after switching to the main screen itself.
	 */
	public final Displayable addToContacts() {
		ListScreen s = getScreen();

		String contactId = this.contactId;

		PacketWriter req = new PacketWriter((short) 1120);
		req.writeInt(0);
		req.writeByte((byte)2);
		req.writeInt(s.account.getServiceId());
		req.writeString(contactId);

		PacketSender.enqueue(req);
		Yapp.display.setCurrent(App.mainScreen);
		return null;
	}

	protected final Displayable getSelectGroupForm() {
		String[] groupNames = getGroupNames();

		List groups = new List("Выберите группу для пользователя",
				List.IMPLICIT, groupNames, null);
		groups.addCommand(CMD_SELECT);
		groups.addCommand(CMD_OK);
		return groups;
	}

	/**
	 * Every screen item is cast to GroupEntry, and the groups that are kept stay in screen order.
	 */
	private String[] getGroupNames() {
		ItemVector groups = getScreen().getItems();
		Log.print("groups.size() = " + groups.size());

		Vector vGroups = new Vector(groups.size());

		for (int i = 0; i < groups.size(); i++) {
			GroupEntry group = (GroupEntry) groups.elementAt(i);
			// skip the special group and the one this contact is already in
			if (group.groupId != 999999999 && group.groupId != contactGroupId)
				vGroups.addElement(group.groupName);
		}

		String[] groupNames = new String[vGroups.size()];
		for (int i = 0; i < vGroups.size(); i++) {
			groupNames[i] = (String) vGroups.elementAt(i);
		}
		return groupNames;
	}

	/**
	 * The contact id is written twice, followed by the service id and the string "10".
	 */
	public final Displayable addToList() {
		ListScreen s = getScreen();
		String contactId = this.contactId;

		PacketWriter req = new PacketWriter((short) 116);
		req.writeString(contactId);
		req.writeString(contactId);
		req.writeInt(s.account.getServiceId());
		req.writeString("10");
		PacketSender.enqueue(req);
		Yapp.display.setCurrent(App.mainScreen);
		return null;
	}

	public final void sendMessage(String text) {
		PacketWriter req = account.createPacket((short) 120);
		req.writeString(contactId);
		req.writeString(text);
		PacketSender.enqueue(req);
	}

	public final void requestRename(String newName) {
		PacketWriter req = account.createPacket((short) 104);
		req.writeString(contactId);
		req.writeString(newName);
		PacketSender.enqueue(req);
	}

	public final void requestNote(String note) {
		PacketWriter req = account.createPacket((short) 109);
		req.writeString(contactId);
		req.writeString(note);
		PacketSender.enqueue(req);
	}

	public final void moveToGroup(int group) {
		ListScreen screen = getScreen();
		screen.requestMove(contactId, group);
	}

	/**
	 * A contact in the special group is only taken off the local screen and nothing is sent; all
	 * others get a delete request carrying just the id.
	 */
	public final void requestDelete(int group, byte flag) {
		if (getGroupId() == 999999999) {
			getScreen().removeItem(contactId);

			return;
		}

		PacketWriter req = account.createPacket((short) 106);
		req.writeString(contactId);
		PacketSender.enqueue(req);
	}

	public final void requestStatus(int status) {
		PacketWriter req = account.createPacket((short) 108);
		req.writeString(contactId);
		req.writeInt(status);
		PacketSender.enqueue(req);
	}
}
