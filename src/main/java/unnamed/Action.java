package unnamed;

import javax.microedition.lcdui.Graphics;

import ru.calravo.mobile.App;

/**
 * The messenger screen of the current service: its contact list once logged in, else its login
 * form, which the page screen shows. Left and right switch the service.
 */
public final class Action extends BaseScreen {

    private static ListScreen list() {
        ServiceAccount account = ServiceAccount.getCurrent();
        return account.needsLoginState() ? null : account.getContactList();
    }

    public final int getKind() {
        return 2;
    }

    public final void paint(Graphics g) {
        ListScreen list = list();
        if (list == null) {
            App.scrollMenu.paint(g);
            return;
        }
        list.paint(g);
        paintHeader(g);
        paintCommands(g);
    }

    public final Command2 getCommands() {
        ListScreen list = list();
        if (list == null) return App.scrollMenu.getCommands();
        Filter item = list.getCurrentItem();
        return item == null ? null : item.buildMenu();
    }

    public final Object getMenuOwner() {
        ListScreen list = list();
        return list == null ? (Object) App.scrollMenu : list.getCurrentItem();
    }

    public final String getCancelLabel() {
        return list() == null ? App.scrollMenu.getCancelLabel() : null;
    }

    public final void handleKey(int keyCode, int gameAction) {
        ListScreen list = list();
        if (gameAction == LEFT_KEY) {
            ServiceAccount.selectPrevious();
        } else if (gameAction == RIGHT_KEY) {
            ServiceAccount.selectNext();
        } else if (list == null) {
            // Keys that come before the login form is up are dropped.
            if (App.scrollMenu.currentPage != null) App.scrollMenu.handleKey(keyCode, gameAction);
        } else {
            super.handleKey(keyCode, gameAction);
        }
    }

    private static final int LEFT_KEY = javax.microedition.lcdui.Canvas.LEFT;
    private static final int RIGHT_KEY = javax.microedition.lcdui.Canvas.RIGHT;

    public final void onUpPress() {
        list().moveUp();
    }

    public final void onDownPress() {
        list().moveDown();
    }

    public final void pageUp() {
        list().moveBy(-(getAreaHeight() / list().getItemHeight()));
    }

    public final void pageDown() {
        list().moveBy(getAreaHeight() / list().getItemHeight());
    }

    /**
     * Fire opens the current contact's chat, or expands or collapses the current group.
     */
    public final void accept() {
        Filter item = list().getCurrentItem();
        if (item != null) item.run(selectItem);
    }

    /**
     * Back from the server's pages, the page screen holds the service's form page again: the
     * login form to show, and the page that the next page pushed comes back to.
     */
    public final void activate() {
        Page page = App.scrollMenu.currentPage;
        if (page == null || page.type != 2) {
            page = ServiceAccount.getCurrent().buildLoginForm();
            page.prepare();
            App.scrollMenu.currentPage = page;
        }
    }

    public final void cancel() {
        if (list() == null) App.scrollMenu.cancel();
    }
}
