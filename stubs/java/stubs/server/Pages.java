/*
 * Stand-in (replacement) for the real Yapp server, written for this project's tests and local runs.
 * Pages: builds the 200 page packets (and the 68 element replies) from the server's state.
 */
package stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

final class Pages {

    static final String[] SERVICE_NAMES = {"Yapp! Live", "Аська"};
    static final String[] LANGUAGES = {"Русский", "English"};
    /** The library's picture: its element id, and its place on the page. */
    static final int PICTURE_ID = 1, PICTURE_INDEX = 1;

    /** Page builder: UTF title, short k, k x ELEMENT, then the page's menu command if it has one. */
    static final class Page {
        private final String title;
        private int count;
        private final Out els = new Out();
        private String commandLabel, commandAction;

        Page(String title) {
            this.title = title;
        }

        private Out el(int kind) {
            count++;
            return els.b(kind);
        }

        Page label(String text) { el(1).u(text); return this; }
        Page divider() { el(2); return this; }
        Page input(String label, String value, int constraints) { el(3).u(label).u(value).i(constraints); return this; }
        Page check(String label, boolean on) { el(4).u(label).bool(on); return this; }
        Page radio(String label, boolean on, int group) { el(5).u(label).bool(on).b(group); return this; }

        Page choice(String label, String value, String... choices) {
            el(6).u(label).u(value).s(choices.length);
            for (String c : choices) els.u(c);
            return this;
        }

        Page fill(int w, int h, int color) { el(8).s(w).s(h).i(color); return this; }
        Page action(String label, int type) { el(9).u(label).u(Pages.action(type)); return this; }
        Page icon(int iconId, int type, String path) { el(10).i(iconId).u(Pages.action(type)).u(path); return this; }
        Page command(String label, int type) { commandLabel = label; commandAction = Pages.action(type); return this; }

        byte[] body() {
            Out body = new Out().u(title).s(count).raw(els.bytes());
            if (commandLabel != null) body.u(commandLabel).u(commandAction);
            return body.bytes();
        }
    }

    static String action(int type) {
        return "[b:1][s:" + type + "][i:0]";
    }

    static String serviceName(int sid) {
        return sid >= 0 && sid < SERVICE_NAMES.length ? SERVICE_NAMES[sid] : "Сервис " + sid;
    }

    static Page mainMenu(Directory dir, YappServer.Conn c) {
        // An icon is laid out at the page's top, so it comes first and alone.
        Page p = new Page("Главное меню").icon(1, 199, "/messager/ICQ/status/1.png").label("Привет, " + c.displayName() + "!");
        if (c.sessions.isEmpty()) p.label("Вы не вошли ни в один сервис");
        for (Directory.User u : c.sessions.values()) {
            int online = 0;
            for (Directory.Contact k : u.contacts.values()) {
                Directory.User t = dir.user(u.sid, k.id);
                if (t != null && t.online()) online++;
            }
            p.label(serviceName(u.sid) + ": в сети " + online + " из " + u.contacts.size());
        }
        p.divider()
                .fill(8, 8, -2)
                .action("Чат", 199).action("Библиотека", 51).action("Настройки", 52).action("Помощь", 96)
                .action("Камера", 5).action("Буфер камеры", 6).action("Разбудить друга", 10).action("Обычная SMS", 12);
        return p;
    }

    static Page chat(Directory dir) {
        Page p = new Page("Чат").label("Сейчас в сети:").divider();
        int n = 0;
        for (int sid : dir.services.keySet()) {
            for (Directory.User u : dir.users(sid)) {
                if (!u.online()) continue;
                p.label(u.name + " (" + u.uin + ", " + serviceName(sid) + ")");
                n++;
            }
        }
        if (n == 0) p.label("Никого нет в сети");
        return p.divider().action("Обновить", 199).action("В меню", 8);
    }

    static Page library() {
        return new Page("Библиотека").label("Картинка дня:").label("Загрузка...").fill(120, 2, 0x3366CC)
                .label("1. Правила чата").label("2. Смайлики").fill(8, 8, -2).action("В меню", 8);
    }

    static Page settings(YappServer.Conn c, boolean saved) {
        Page p = new Page("Настройки");
        if (saved) p.label("Настройки сохранены");
        return p.check("Звук", c.sound).check("Вибрация", c.vibra)
                .label("Тема:").radio("Светлая", c.lightTheme, 1).radio("Тёмная", !c.lightTheme, 1)
                .choice("Язык", c.language, LANGUAGES)
                .action("Сохранить", 52);
    }

    static Page help() {
        return new Page("Помощь").label("Yapp — мессенджер для телефона.").divider()
                .label("Контакты: выберите контакт, чтобы написать ему.").divider()
                .label("Статус: меню «Статус» в списке контактов.").divider()
                .action("В меню", 8).command("Правила чата", 51);
    }

    static Page camera(boolean buffer) {
        return new Page(buffer ? "Буфер камеры" : "Камера").label("Камера недоступна: на этом сервере нет камеры.")
                .action("В меню", 8);
    }

    static Page wakeUp() {
        return new Page("Разбудить друга").label("Номер телефона друга:").input("Телефон", "", 3)
                .action("Разбудить", 14);
    }

    static Page plainSms() {
        return new Page("Обычная SMS").input("Телефон", "", 3).input("Текст", "", 0).action("Отправить", 13);
    }

    /** 68 with no element (kind 0): the element of that id at that index is to be fetched. */
    static byte[] announce(int index, int id) {
        return new Out().b(index).s(id).b(1).b(0).bytes();
    }

    /** 68 reply: byte index, short elementId, byte imageChange, ELEMENT; null for an unknown id. */
    static byte[] element(int id) {
        if (id != PICTURE_ID) return null;
        byte[] png = png();
        return new Out().b(PICTURE_INDEX).s(id).b(1).b(7).b(1).i(png.length).raw(png).bytes();
    }

    private static byte[] png;

    /** A small 24x24 PNG (blue-green gradient with a white frame), made once in memory. */
    static synchronized byte[] png() {
        if (png == null) {
            int size = 24;
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    boolean frame = x == 0 || y == 0 || x == size - 1 || y == size - 1;
                    img.setRGB(x, y, frame ? 0xFFFFFF : (x * 10) << 8 | (255 - y * 10));
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", b);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = b.toByteArray();
        }
        return png;
    }

    private Pages() {
    }
}
