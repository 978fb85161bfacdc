package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.calravo.mobile.App;
import ru.calravo.mobile.Yapp;

/**
 * A row of a contact list: a contact or a group of one service account. Holds the menu items of
 * both, runs the item the user picks from a row's menu, and takes the commands of the forms that
 * those items open.
 */
public abstract class Filter implements Drawable, CommandListener {
    public static final Command CMD_OK = new Command("Ок", Command.OK, 1);
    public static final Command CMD_CANCEL = new Command("Отмена", Command.CANCEL, 2);
    public static final Command CMD_BACK = new Command("Назад", Command.BACK, 2);
    public static final Command CMD_DELETE = new Command("Удалить", Command.SCREEN, 1);
    public static final Command CMD_SELECT = new Command("Выбрать", Command.ITEM, 1);

    public static final Command2 MARK_ITEM = new Command2("Отметить");
    public static final Command2 UNMARK_ITEM = new Command2("Снять отметку");
    public static final Command2 cmdRename = new Command2("Переименовать");
    public static final Command2 cmdMove = new Command2("Переместить");
    public static final Command2 cmdNote = new Command2("Заметка");
    public static final Command2 cmdAuthorize = new Command2("Авторизовать");
    public static final Command2 cmdSendMessage = new Command2("Написать");
    public static final Command2 cmdDelete = new Command2("Удалить");
    public static final Command2 cmdAddInList = new Command2("В список");
    public static final Command2 cmdAdd = new Command2("Пользователя");
    public static final Command2 cmdBack = new Command2("Назад");
    public static final Command2 addToContactsItem = new Command2("Добавить в контакты");
    public static final Command2 quote = new Command2("Цитировать");
    public static final Command2 contactInfo = new Command2("Информация");
    public static final Command2 closeChat = new Command2("Закрыть");
    public static final Command2 clearHistory = new Command2("Очистить историю");
    public static final Command2 groupInfoItem = new Command2("Информация");
    public static final Command2 renameGroupItem = new Command2("Переименовать");
    public static final Command2 deleteGroupItem = new Command2("Удалить");
    public static final Command2 addContactItem = cmdAdd;
    public static final Command2 addGroupItem = new Command2("Группу");
    public static final Command2 statusItem = new Command2("Статус");

    /**
     * Ids of the "Вид" items, whose labels follow the settings they switch.
     */
    private static final byte VIEW_GROUPS = 21, VIEW_OFFLINE = 22, VIEW_UINS = 23, VIEW_NEW = 24;

    final ServiceAccount account;

    /**
     * A contact keeps its group id in contactGroupId; a group keeps its sort priority in priority.
     */
    int contactGroupId;
    int priority;

    /**
     * The menu item whose form is open, and the contact id typed into an add form.
     */
    private Command2 pending;
    private String typedId;

    protected Filter(ServiceAccount account) {
        this.account = account;
    }

    public abstract String getName();

    public abstract boolean isGroup();

    public abstract int compareTo(Filter other);

    public abstract boolean sameItem(Filter other);

    public abstract Command2 buildMenu();

    public abstract ChatScreen findChat();

    public boolean isSelectable() {
        return true;
    }

    /**
     * Groups sort by priority, and come before contacts.
     */
    public int compareOrder(Filter peer) {
        if (!peer.isGroup()) return -1;
        return peer.priority - priority;
    }

    /**
     * Sorts by group id first, then as compareTo does.
     */
    public final int compareByGroup(Filter peer) {
        if (contactGroupId != peer.contactGroupId) return peer.contactGroupId - contactGroupId;
        return compareTo(peer);
    }

    /**
     * Two rows are equal when they stand for the same contact or the same group.
     */
    public final boolean equals(Object other) {
        return other instanceof Filter && sameItem((Filter) other);
    }

    public final int hashCode() {
        return getName() == null ? 0 : getName().hashCode();
    }

    /**
     * The list of the account this row belongs to.
     */
    public final ListScreen getScreen() {
        return account.getContactList();
    }

    /**
     * Runs a leaf of this row's menu, or of the chat menu when the row is a chat's contact.
     */
    public final void run(Command2 item) {
        pending = item;
        Contact contact = isGroup() ? null : (Contact) this;
        GroupEntry group = isGroup() ? (GroupEntry) this : null;
        ChatScreen chat = findChat();
        if (item.id == VIEW_GROUPS) {
            account.switchView();
        } else if (item.id == VIEW_OFFLINE) {
            account.toggleHideOffline();
        } else if (item.id == VIEW_UINS) {
            account.toggleShowUins();
        } else if (item.id == VIEW_NEW) {
            account.toggleFolder();
        } else if (item == BaseScreen.selectItem) {
            if (group != null) group.toggleExpanded();
            else App.openChat(chat);
        } else if (item == MARK_ITEM) {
            account.mark(this);
        } else if (item == UNMARK_ITEM) {
            account.unmark(this);
        } else if (item == cmdRename) {
            show(contact.getRenameForm());
        } else if (item == cmdMove) {
            show(contact.getGroupSelectForm());
        } else if (item == cmdNote) {
            show(textBox("Заметка", "", 100, TextField.ANY));
        } else if (item == cmdAuthorize) {
            contact.requestStatus(1);
        } else if (item == cmdAddInList) {
            contact.addToList();
        } else if (item == addToContactsItem) {
            contact.addToContacts();
        } else if (item == cmdSendMessage) {
            App.openChat(chat);
            chat.composeMessage();
        } else if (item == quote) {
            chat.replyToSelected();
        } else if (item == contactInfo) {
            App.showAlert(contact.getName(), "UIN: " + contact.getId() + "\nСтатус: "
                    + Contact.STATUS_NAMES[contact.getStatus()]);
        } else if (item == closeChat) {
            chat.close();
            chat.goBack();
        } else if (item == clearHistory) {
            chat.clear();
        } else if (item == cmdDelete) {
            show(contact.getDeleteForm());
        } else if (item == cmdAdd) {
            show(textBox("Добавить пользователя", "", 20, TextField.ANY));
        } else if (item == addGroupItem) {
            show(textBox("Новая группа", "", 25, TextField.ANY));
        } else if (item == groupInfoItem) {
            show(group.buildAlert());
        } else if (item == renameGroupItem) {
            show(group.buildRenameBox());
        } else if (item == deleteGroupItem) {
            show(group.buildDeleteAlert());
        } else if (item == statusItem) {
            List list = new List("Статус", List.IMPLICIT, Contact.statusLabels, null);
            list.addCommand(CMD_BACK);
            show(list);
        }
    }

    /**
     * The list's view settings, each kept in RMS: groups or a flat list, offline contacts, UINs;
     * and, while any contact has new messages, the folder of just those contacts and back.
     */
    final Command2 viewMenu() {
        ListScreen list = getScreen();
        boolean folder = list instanceof GroupMenu && ((GroupMenu) list).fullList != null;
        Command2 view = new Command2("Вид");
        view.add(new Command2(VIEW_GROUPS, (folder ? ((GroupMenu) list).fullList : list) instanceof GroupedListScreen
                ? "Без групп" : "По группам"));
        view.add(new Command2(VIEW_OFFLINE, ServiceAccount.isHideOffline() ? "Показать оффлайн" : "Скрыть оффлайн"));
        view.add(new Command2(VIEW_UINS, ServiceAccount.isShowUins() ? "Скрыть UIN" : "Показать UIN"));
        if (folder || account.hasUnread()) view.add(new Command2(VIEW_NEW, folder ? "Все контакты" : "Новые сообщения"));
        return view;
    }

    private static TextBox textBox(String title, String text, int size, int constraints) {
        TextBox box = new TextBox(title, text, size, constraints);
        box.addCommand(CMD_OK);
        box.addCommand(CMD_CANCEL);
        return box;
    }

    private void show(Displayable form) {
        if (form instanceof Alert) ((Alert) form).setTimeout(Alert.FOREVER);
        form.setCommandListener(this);
        Yapp.display.setCurrent(form);
    }

    /**
     * The forms opened by run end here. Cancel, back and an alert's close return to the canvas;
     * the other commands send the request that the form was opened for.
     */
    public final void commandAction(Command command, Displayable form) {
        Command2 item = pending;
        Yapp.display.setCurrent(App.mainScreen);
        if (command == CMD_CANCEL || command == CMD_BACK) return;
        String text = form instanceof TextBox ? ((TextBox) form).getString() : null;
        int index = form instanceof List ? ((List) form).getSelectedIndex() : -1;
        if (item == cmdRename && command == CMD_OK) {
            ((Contact) this).requestRename(text);
        } else if (item == cmdNote && command == CMD_OK) {
            ((Contact) this).requestNote(text);
        } else if (item == cmdMove && index >= 0) {
            ((Contact) this).moveToGroup(groupIdOf(((List) form).getString(index)));
        } else if (item == cmdDelete && command == CMD_DELETE) {
            ((Contact) this).requestDelete(contactGroupId, (byte) 0);
        } else if (item == cmdAdd && form instanceof TextBox && command == CMD_OK) {
            // The id is typed first, then the group of the contact to be added is chosen.
            typedId = text;
            show(new Contact(account, text, text, 0, (byte) 0).getSelectGroupForm());
        } else if (item == cmdAdd && index >= 0) {
            PacketWriter request = account.createPacket((short) 113);
            request.writeString(typedId);
            request.writeInt(groupIdOf(((List) form).getString(index)));
            PacketSender.enqueue(request);
        } else if (item == addGroupItem && command == CMD_OK) {
            PacketWriter request = account.createPacket((short) 114);
            request.writeString(text);
            PacketSender.enqueue(request);
        } else if (item == renameGroupItem && command == CMD_OK) {
            ((GroupEntry) this).sendRename(text);
        } else if (item == deleteGroupItem && command == CMD_DELETE) {
            ((GroupEntry) this).sendMove(-1, (byte) 0);
        } else if (item == statusItem && index >= 0) {
            account.sendStatus((byte) index);
        }
    }

    private int groupIdOf(String name) {
        ItemVector groups = getScreen().getItems();
        for (int i = 0; i < groups.size(); i++) {
            GroupEntry group = (GroupEntry) groups.elementAt(i);
            if (group.groupName.equals(name)) return group.groupId;
        }
        return 0;
    }
}
