/*
 * Stand-in (replacement) for the real Yapp server, written for this project's tests and local runs.
 * Directory: the in-memory user table (users, groups, contacts, statuses, offline messages),
 * loaded from the plain-text data file (see stubs/users.txt for the format). Changes stay in memory.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Directory {

    static final class Contact {
        final String id;
        String name;
        int groupId;
        String note = "";

        Contact(String id, String name, int groupId) {
            this.id = id;
            this.name = name;
            this.groupId = groupId;
        }
    }

    static final class Message {
        final String from, text;
        final long time;

        Message(String from, String text, long time) {
            this.from = from;
            this.text = text;
            this.time = time;
        }
    }

    static final class User {
        final int sid;
        final String uin, password, name;
        final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
        final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        final List<Message> inbox = new ArrayList<Message>();
        /** Connections on which this user is logged in (on service sid). */
        final List<YappServer.Conn> conns = new ArrayList<YappServer.Conn>();
        int status;

        User(int sid, String uin, String password, String name) {
            this.sid = sid;
            this.uin = uin;
            this.password = password;
            this.name = name;
        }

        boolean online() {
            return status != 0 && !conns.isEmpty();
        }

        int newGroupId() {
            int max = 0;
            for (int id : groups.keySet()) max = Math.max(max, id);
            return max + 1;
        }
    }

    /** service id -> (uin -> user), in file order. */
    final Map<Integer, Map<String, User>> services = new TreeMap<Integer, Map<String, User>>();

    User user(int sid, String uin) {
        Map<String, User> m = services.get(sid);
        return m == null ? null : m.get(uin);
    }

    List<User> users(int sid) {
        Map<String, User> m = services.get(sid);
        return m == null ? new ArrayList<User>() : new ArrayList<User>(m.values());
    }

    static Directory load(String file) throws IOException {
        Directory d = new Directory();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                try {
                    int sid = Integer.parseInt(f[1].trim());
                    if (f[0].equals("user") && f.length == 5) {
                        Map<String, User> m = d.services.get(sid);
                        if (m == null) d.services.put(sid, m = new LinkedHashMap<String, User>());
                        m.put(f[2], new User(sid, f[2], f[3], f[4]));
                    } else if (f[0].equals("group") && f.length == 5) {
                        d.owner(sid, f[2]).groups.put(Integer.parseInt(f[3].trim()), f[4]);
                    } else if (f[0].equals("contact") && f.length == 6) {
                        User u = d.owner(sid, f[2]);
                        int g = Integer.parseInt(f[5].trim());
                        if (!u.groups.containsKey(g)) throw new IllegalArgumentException("no group " + g);
                        u.contacts.put(f[3], new Contact(f[3], f[4], g));
                    } else {
                        throw new IllegalArgumentException("unknown record");
                    }
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + no + ": " + e.getMessage() + ": " + line);
                }
            }
        } finally {
            r.close();
        }
        return d;
    }

    private User owner(int sid, String uin) {
        User u = user(sid, uin);
        if (u == null) throw new IllegalArgumentException("user " + uin + " not declared before");
        return u;
    }
}
