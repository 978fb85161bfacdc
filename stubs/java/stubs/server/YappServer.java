/*
 * Stand-in (replacement) for the real Yapp server, written for this project's tests and local runs.
 * It speaks the wire protocol of the project's protocol description: encrypted client packets
 * (textbook RSA, 128-byte blocks of 100-byte plaintext) in, plain packets out. State (users,
 * groups, contacts, statuses, offline messages) lives in memory, loaded from the data file.
 *
 * Run: java stubs.server.YappServer [port=6666] [dataFile=stubs/users.txt] [keyFile=stubs/server-key.txt]
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class YappServer {

    static final String WRONG_PASSWORD = "Неправильный пароль";
    static final String NOT_LOGGED_IN = "Нет входа в сервис";

    private final int requestedPort;
    private final Directory dir;
    private BigInteger modulus, privateExponent;
    /** Guards all state: directory, sessions, connection list. */
    private final Object lock = new Object();
    private final List<Conn> conns = new ArrayList<Conn>();
    private ServerSocket listener;
    private Thread acceptThread;
    private int connSeq;

    public YappServer(int port, String dataFile, String keyFile) {
        this.requestedPort = port;
        try {
            this.dir = Directory.load(dataFile);
            loadKey(keyFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6666;
        String data = args.length > 1 ? args[1] : "stubs/users.txt";
        String key = args.length > 2 ? args[2] : "stubs/server-key.txt";
        YappServer s = new YappServer(port, data, key);
        s.start();
        System.out.println("Yapp stand-in server listening on 127.0.0.1:" + s.getPort());
        s.acceptThread.join();
    }

    /** Binds to the loopback address and accepts in a background thread; returns once listening. */
    public void start() {
        try {
            listener = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        acceptThread = new Thread(this::acceptLoop, "yapp-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Closes the listener and every client socket. */
    public void stop() {
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
        }
        List<Conn> all;
        synchronized (lock) {
            all = new ArrayList<Conn>(conns);
        }
        for (Conn c : all) c.close();
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                Conn c;
                synchronized (lock) {
                    c = new Conn(s, ++connSeq);
                    conns.add(c);
                }
                Thread t = new Thread(c, "yapp-conn-" + c.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) log(null, "accept failed: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- key and decryption

    private void loadKey(String file) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("#") || eq < 0) continue;
                String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
                if (k.equals("modulus")) modulus = new BigInteger(v, 16);
                if (k.equals("private")) privateExponent = new BigInteger(v, 16);
            }
        } finally {
            r.close();
        }
        if (modulus == null || privateExponent == null) throw new IOException(file + ": modulus/private missing");
    }

    /** k blocks of 128 bytes -> k blocks of 100 bytes (m = c^d mod n, left-padded). */
    byte[] decrypt(byte[] enc) throws IOException {
        int k = enc.length / 128;
        byte[] plain = new byte[k * 100];
        for (int i = 0; i < k; i++) {
            BigInteger c = new BigInteger(1, Arrays.copyOfRange(enc, i * 128, i * 128 + 128));
            if (c.compareTo(modulus) >= 0) throw new IOException("block " + i + " not below the modulus");
            byte[] m = c.modPow(privateExponent, modulus).toByteArray();
            int start = 0;
            while (start < m.length - 1 && m[start] == 0) start++;
            int len = m.length - start;
            if (len > 100) throw new IOException("block " + i + " decrypts to " + len + " bytes");
            System.arraycopy(m, start, plain, i * 100 + 100 - len, len);
        }
        return plain;
    }

    // ---------------------------------------------------------------- connection

    final class Conn implements Runnable {
        final int id;
        final Socket socket;
        private final DataOutputStream out;
        /** sid -> user logged in on this connection. */
        final Map<Integer, Directory.User> sessions = new TreeMap<Integer, Directory.User>();
        String headerName = "";
        /** The user set Yapp! Live Offline here: a keep-alive alone does not bring the session back. */
        boolean wentOffline;
        boolean sound = true, vibra = false, lightTheme = true;
        String language = Pages.LANGUAGES[0];

        Conn(Socket socket, int id) throws IOException {
            this.socket = socket;
            this.id = id;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        String displayName() {
            for (Directory.User u : sessions.values()) return u.name;
            return headerName.isEmpty() ? "Гость" : headerName;
        }

        void send(int type, Out body) {
            send(type, body.bytes());
        }

        synchronized void send(int type, byte[] body) {
            try {
                out.writeShort(type);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            log(this, "connected from " + socket.getRemoteSocketAddress());
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    int n = in.readInt();
                    if (n <= 0 || n % 128 != 0 || n > 1 << 20) throw new IOException("bad packet length " + n);
                    byte[] enc = new byte[n];
                    in.readFully(enc);
                    packet(this, decrypt(enc));
                }
            } catch (EOFException e) {
                // client closed
            } catch (IOException e) {
                if (!socket.isClosed()) log(this, "dropped: " + e.getMessage());
            } finally {
                close();
                synchronized (lock) {
                    for (Integer sid : new ArrayList<Integer>(sessions.keySet())) endSession(this, sid);
                    conns.remove(this);
                }
                log(this, "disconnected");
            }
        }
    }

    // ---------------------------------------------------------------- packet parsing and dispatch

    private void packet(Conn c, byte[] plain) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
        in.readInt(); // protocol version
        String userName = in.readUTF();
        int first = in.readUnsignedByte();
        boolean command = first == 1;
        int type = command ? in.readUnsignedShort() : first << 8 | in.readUnsignedByte();
        int len = in.readInt();
        // A zero (or bogus) length means the values, if any, follow directly: take the rest.
        int avail = in.available();
        byte[] body = new byte[len > 0 && len <= avail ? len : avail];
        in.readFully(body);
        synchronized (lock) {
            c.headerName = userName;
            if (type != 101 && !c.sessions.containsKey(0) && !(type == 100 && c.wentOffline)) resume(c, userName);
            try {
                handle(c, type, command, body, new DataInputStream(new ByteArrayInputStream(body)));
            } catch (EOFException e) {
                log(c, (command ? "command " : "") + type + ": body too short");
                alert(c, "Ошибка", "Неполный запрос " + type);
            }
        }
    }

    private void handle(Conn c, int type, boolean command, byte[] raw, DataInputStream in) throws IOException {
        String what = (command ? "command " : "") + type;
        switch (type) {
            case 100: {
                in.readUTF();
                log(c, what + " keep-alive");
                c.send(100, new byte[0]);
                return;
            }
            case 101: login(c, in.readByte(), in.readUTF(), in.readUTF()); return;
            case 103: {
                int sid = in.readByte();
                Directory.User u = c.sessions.get(sid);
                log(c, what + " list sid=" + sid + (u == null ? " -> not logged in" : " uin=" + u.uin));
                if (u == null) c.send(102, new Out().b(sid).u(NOT_LOGGED_IN));
                else sendList(c, u);
                return;
            }
            case 104: {
                int sid = in.readByte();
                String id = in.readUTF(), name = in.readUTF();
                Directory.User u = c.sessions.get(sid);
                Directory.Contact k = u == null ? null : u.contacts.get(id);
                String err = u == null ? NOT_LOGGED_IN : k == null ? "Контакт не найден" : name.isEmpty() ? "Пустое имя" : "";
                if (err.isEmpty()) k.name = name;
                log(c, what + " rename contact " + id + " -> " + name + result(err));
                c.send(104, new Out().b(sid).u(id).u(name).u(err));
                return;
            }
            case 105: {
                int sid = in.readByte();
                String id = in.readUTF();
                int g = in.readInt();
                Directory.User u = c.sessions.get(sid);
                Directory.Contact k = u == null ? null : u.contacts.get(id);
                String err = u == null ? NOT_LOGGED_IN : k == null ? "Контакт не найден"
                        : !u.groups.containsKey(g) ? "Группа не найдена" : "";
                if (err.isEmpty()) k.groupId = g;
                log(c, what + " move contact " + id + " -> group " + g + result(err));
                c.send(105, new Out().b(sid).u(id).i(g).u(err));
                return;
            }
            case 106: {
                int sid = in.readByte();
                String id = in.readUTF();
                Directory.User u = c.sessions.get(sid);
                String err = u == null ? NOT_LOGGED_IN : u.contacts.remove(id) == null ? "Контакт не найден" : "";
                log(c, what + " delete contact " + id + result(err));
                c.send(106, new Out().b(sid).u(id).u(err));
                return;
            }
            case 107: setStatus(c, in.readByte(), in.readByte()); return;
            case 108: {
                int sid = in.readByte();
                String id = in.readUTF();
                int status = in.readInt();
                log(c, what + " authorize " + id + " status=" + status);
                addContact(c, sid, id, null, status);
                return;
            }
            case 109: {
                int sid = in.readByte();
                String id = in.readUTF(), note = in.readUTF();
                Directory.User u = c.sessions.get(sid);
                Directory.Contact k = u == null ? null : u.contacts.get(id);
                String err = u == null ? NOT_LOGGED_IN : k == null ? "Контакт не найден" : "";
                log(c, what + " note about " + id + result(err));
                if (k != null) k.note = note;
                alert(c, "Заметка", err.isEmpty() ? "Заметка сохранена" : err);
                return;
            }
            case 111: {
                int sid = in.readByte();
                int g = in.readInt();
                Directory.User u = c.sessions.get(sid);
                String err = u == null ? NOT_LOGGED_IN : u.groups.remove(g) == null ? "Группа не найдена" : "";
                if (err.isEmpty()) {
                    for (Directory.Contact k : new ArrayList<Directory.Contact>(u.contacts.values())) {
                        if (k.groupId == g) u.contacts.remove(k.id);
                    }
                }
                log(c, what + " delete group " + g + result(err));
                c.send(111, new Out().b(sid).i(g).i(-1).u(err));
                return;
            }
            case 112: {
                int sid = in.readByte();
                int g = in.readInt();
                String name = in.readUTF();
                Directory.User u = c.sessions.get(sid);
                String err = u == null ? NOT_LOGGED_IN : !u.groups.containsKey(g) ? "Группа не найдена"
                        : name.isEmpty() ? "Пустое имя" : "";
                if (err.isEmpty()) u.groups.put(g, name);
                log(c, what + " rename group " + g + " -> " + name + result(err));
                c.send(112, new Out().b(sid).i(g).u(name).u(err));
                return;
            }
            case 113: {
                int sid = in.readByte();
                String id = in.readUTF();
                int g = in.readInt();
                log(c, what + " add contact " + id + " to group " + g);
                addContact(c, sid, id, g, -1);
                return;
            }
            case 114: {
                int sid = in.readByte();
                String name = in.readUTF();
                Directory.User u = c.sessions.get(sid);
                String err = u == null ? NOT_LOGGED_IN : name.isEmpty() ? "Пустое имя" : "";
                int g = 0;
                if (err.isEmpty()) u.groups.put(g = u.newGroupId(), name);
                log(c, what + " add group " + name + result(err));
                c.send(114, new Out().b(sid).i(g).u(name).u(err));
                return;
            }
            case 116: {
                String id = in.readUTF();
                in.readUTF();
                int sid = in.readInt();
                log(c, what + " add to list " + id + " sid=" + sid);
                addContact(c, sid, id, null, -1);
                return;
            }
            case 1120: {
                in.readInt();
                in.readByte();
                int sid = in.readInt();
                String id = in.readUTF();
                log(c, what + " add to list " + id + " sid=" + sid);
                addContact(c, sid, id, null, -1);
                return;
            }
            case 120: sendMessage(c, in.readByte(), in.readUTF(), in.readUTF()); return;
            case 68: {
                int id = in.readShort();
                byte[] el = Pages.element(id);
                log(c, what + " element " + id + (el == null ? " -> unknown" : ""));
                if (el == null) alert(c, "Ошибка", "Элемент " + id + " не найден");
                else c.send(68, el);
                return;
            }
            case 13: {
                String phone = in.readUTF(), text = in.readUTF();
                log(c, what + " sms to " + phone);
                sms(c, phone, "", text);
                return;
            }
            case 14: {
                String phone = in.readUTF();
                log(c, what + " wake-up sms to " + phone);
                sms(c, phone, "10000", c.displayName() + " будит тебя!");
                return;
            }
            case 52: {
                boolean values = false;
                for (byte b : raw) values |= b != 0;
                if (values) {
                    c.sound = in.readBoolean();
                    c.vibra = in.readBoolean();
                    boolean light = in.readBoolean(), dark = in.readBoolean();
                    c.lightTheme = light || !dark;
                    String lang = in.readUTF();
                    if (Arrays.asList(Pages.LANGUAGES).contains(lang)) c.language = lang;
                }
                log(c, what + " settings" + (values ? " saved" : ""));
                page(c, Pages.settings(c, values));
                return;
            }
            case 8: log(c, what + " main menu"); page(c, Pages.mainMenu(dir, c)); return;
            case 199: log(c, what + " chat"); page(c, Pages.chat(dir)); return;
            case 51:
                log(c, what + " library");
                page(c, Pages.library());
                // The picture comes apart: the page holds its place, and the client fetches it by id.
                c.send(68, Pages.announce(Pages.PICTURE_INDEX, Pages.PICTURE_ID));
                return;
            case 96: log(c, what + " help"); page(c, Pages.help()); return;
            case 5: case 6: log(c, what + " camera"); page(c, Pages.camera(type == 6)); return;
            case 10: log(c, what + " wake-up form"); page(c, Pages.wakeUp()); return;
            case 12: log(c, what + " sms form"); page(c, Pages.plainSms()); return;
            default:
                log(c, what + " unknown request");
                alert(c, "Ошибка", "Неизвестный запрос " + type);
        }
    }

    // ---------------------------------------------------------------- handlers

    private void login(Conn c, int sid, String uin, String password) {
        Directory.User u = dir.user(sid, uin);
        String err = u == null ? "Пользователь " + uin + " не найден" : !u.password.equals(password) ? WRONG_PASSWORD : "";
        log(c, "101 login sid=" + sid + " uin=" + uin + result(err));
        if (!err.isEmpty()) {
            c.send(101, new Out().b(sid).u(err));
            return;
        }
        if (c.sessions.get(sid) != null) endSession(c, sid);
        startSession(c, sid, u);
        c.send(101, new Out().b(sid).u(""));
        if (sid == 0) sendList(c, u);
        c.send(107, new Out().b(sid).b(u.status));
    }

    /** u is logged in on c for sid: online (status 1 unless it has one), told to its watchers. */
    private void startSession(Conn c, int sid, Directory.User u) {
        boolean wasOnline = u.online();
        c.sessions.put(sid, u);
        u.conns.add(c);
        if (u.status == 0) u.status = 1;
        if (!wasOnline) pushStatus(u);
    }

    /**
     * Every client packet names the client's Yapp! Live user, so a client that lost its connection
     * goes on with that user's session at its next request or keep-alive (after setting the status
     * Offline, at its next request).
     */
    private void resume(Conn c, String uin) {
        Directory.User u = dir.user(0, uin);
        if (u == null) return;
        log(c, "session of " + uin + " resumed");
        startSession(c, 0, u);
    }

    /** Ends the session of sid on c; if the user has no other session left, it goes offline. */
    private void endSession(Conn c, int sid) {
        Directory.User u = c.sessions.remove(sid);
        if (u == null) return;
        u.conns.remove(c);
        if (u.conns.isEmpty()) {
            u.status = 0;
            pushStatus(u);
        }
    }

    private void setStatus(Conn c, int sid, int status) {
        Directory.User u = c.sessions.get(sid);
        log(c, "107 status sid=" + sid + " -> " + status + (u == null ? " (not logged in)" : " uin=" + u.uin));
        if (u == null) {
            c.send(117, new Out().b(sid).b(1).u(NOT_LOGGED_IN));
        } else if (status == 0) {
            if (sid == 0) c.wentOffline = true;
            c.send(117, new Out().b(sid).b(0));
            endSession(c, sid);
        } else if (status < 0 || status > 12) {
            alert(c, "Статус", "Неизвестный статус " + status);
        } else {
            u.status = status;
            c.send(107, new Out().b(sid).b(status));
            pushStatus(u);
        }
    }

    /** 115 to every logged-in user of u's service whose list holds u. */
    private void pushStatus(Directory.User u) {
        int status = u.online() ? u.status : 0;
        for (Directory.User w : dir.users(u.sid)) {
            if (w == u || !w.contacts.containsKey(u.uin)) continue;
            for (Conn wc : w.conns) wc.send(115, new Out().b(u.sid).u(u.uin).b(status));
        }
    }

    private int statusOf(int sid, String uin) {
        Directory.User t = dir.user(sid, uin);
        return t != null && t.online() ? t.status : 0;
    }

    private void sendList(Conn c, Directory.User u) {
        Out o = new Out().b(u.sid).u("").s(u.groups.size());
        for (Map.Entry<Integer, String> g : u.groups.entrySet()) o.u(g.getValue()).i(g.getKey());
        o.s(u.contacts.size());
        for (Directory.Contact k : u.contacts.values()) o.u(k.id).u(k.name).b(statusOf(u.sid, k.id)).i(k.groupId);
        o.bool(!u.inbox.isEmpty());
        if (!u.inbox.isEmpty()) {
            o.i(0).b(0).s(u.inbox.size());
            for (Directory.Message m : u.inbox) o.u(m.from).u(m.text).l(m.time);
            log(c, "  delivered " + u.inbox.size() + " offline message(s) to " + u.uin);
            u.inbox.clear();
        }
        c.send(102, o);
    }

    /**
     * 113/116/1120 (status -1: the contact's current status) and 108 (given status): puts the contact
     * into the list (the given group if it exists, else the first group) and answers 110.
     */
    private void addContact(Conn c, int sid, String id, Integer groupId, int status) {
        Directory.User u = c.sessions.get(sid);
        Directory.User t = dir.user(sid, id);
        Directory.Contact k = u == null ? null : u.contacts.get(id);
        String err = u == null ? NOT_LOGGED_IN
                : k == null && t == null ? "Пользователь " + id + " не найден"
                : id.equals(u.uin) ? "Нельзя добавить себя"
                : k != null && status < 0 ? "Контакт уже в списке" : "";
        if (!err.isEmpty()) {
            log(c, "  -> " + err);
            c.send(110, new Out().b(sid).u(id).u("").i(0).b(0).u(err));
            return;
        }
        if (k == null) {
            int g = groupId != null && u.groups.containsKey(groupId) ? groupId : firstGroup(c, u);
            u.contacts.put(id, k = new Directory.Contact(id, t.name, g));
            // The added user, if online, hears of it in a message of elements (121) from the adder.
            Out note = new Out().b(sid).s(1).u(u.uin).s(1).b(1).u(u.name + " добавил(а) вас в список контактов")
                    .l(System.currentTimeMillis());
            for (Conn tc : t.conns) tc.send(121, note);
        }
        int st = status >= 0 ? status : statusOf(sid, id);
        c.send(110, new Out().b(sid).u(id).u(k.name).i(k.groupId).b(st).u(""));
        // Now in the list, the contact is watched: its status follows, as for any listed contact.
        c.send(115, new Out().b(sid).u(id).b(statusOf(sid, id)));
    }

    private int firstGroup(Conn c, Directory.User u) {
        if (u.groups.isEmpty()) {
            int g = u.newGroupId();
            u.groups.put(g, "Общие");
            c.send(114, new Out().b(u.sid).i(g).u("Общие").u(""));
        }
        return u.groups.keySet().iterator().next();
    }

    private void sendMessage(Conn c, int sid, String to, String text) {
        Directory.User u = c.sessions.get(sid);
        Directory.User t = dir.user(sid, to);
        if (u == null || t == null) {
            log(c, "120 message sid=" + sid + " to " + to + " -> " + (u == null ? NOT_LOGGED_IN : "unknown recipient"));
            if (u == null) c.send(117, new Out().b(sid).b(1).u(NOT_LOGGED_IN));
            else alert(c, "Сообщение не доставлено", "Пользователь " + to + " не найден");
            return;
        }
        long now = System.currentTimeMillis();
        log(c, "120 message sid=" + sid + " " + u.uin + " -> " + to + (t.conns.isEmpty() ? " (kept offline)" : ""));
        if (t.conns.isEmpty()) t.inbox.add(new Directory.Message(u.uin, text, now));
        for (Conn tc : t.conns) tc.send(120, new Out().b(sid).s(1).u(u.uin).u(text).l(now));
    }

    private void sms(Conn c, String phone, String port, String text) {
        if (phone.trim().isEmpty()) alert(c, "SMS", "Не указан номер телефона");
        else c.send(202, new Out().u(phone).u(port).u(text));
    }

    private void page(Conn c, Pages.Page p) {
        c.send(200, p.body());
    }

    private void alert(Conn c, String title, String text) {
        c.send(201, new Out().u(title).u(text));
    }

    private static String result(String err) {
        return err.isEmpty() ? " -> ok" : " -> " + err;
    }

    private static void log(Conn c, String msg) {
        System.out.println("[yapp" + (c == null ? "" : " #" + c.id) + "] " + msg);
    }
}
