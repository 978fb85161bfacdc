package ru.calravo.mobile;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in-process under MicroEmulator's Headless launcher. The MIDlet's classes live in
 * MicroEmulator's MIDletClassLoader, so their statics are reached by reflection through it.
 */
final class Emu {
    static ClassLoader loader;

    static String key(String name) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/server-key.txt")))
            if (line.startsWith(name + "=")) return line.substring(name.length() + 1).trim();
        throw new IllegalStateException(name);
    }

    /** Starts the MIDlet with a temp copy of stubs/yapp-local.jad pointing at port. */
    static void start(int port) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("stubs/yapp-local.jad")), StandardCharsets.UTF_8)
                .replaceAll("(?m)^URL:.*$", "URL: 127.0.0.1").replaceAll("(?m)^PORT:.*$", "PORT: " + port)
                .replaceAll("(?m)^Key:.*$", "Key: " + key("modulus"));
        File f = File.createTempFile("yapp", ".jad");
        f.deleteOnExit();
        Files.write(f.toPath(), jad.getBytes(StandardCharsets.UTF_8));
        Thread t = new Thread(() -> Headless.main(new String[] {
                "ru.calravo.mobile.Yapp", "--propertiesjad", f.getPath(), "--rms", "memory" }), "headless");
        t.setDaemon(true);
        t.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ru.calravo.mobile.Yapp"));
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** Polls c (exceptions count as "not yet") for up to 15 s. */
    static void waitFor(Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                if (Boolean.TRUE.equals(c.call())) return;
            } catch (Exception e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(100);
        }
    }

    /** A static field when target is a class name, else an instance field (may be private). */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    /** Calls a method by name and argument count, static when target is a class name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Class<?> type(Object target) throws Exception {
        return target instanceof String ? Class.forName((String) target, true, loader) : target.getClass();
    }

    static Display display() throws Exception {
        return (Display) get("ru.calravo.mobile.Yapp", "display");
    }

    /** Waits until the display shows a screen of type, and returns it. */
    static <T> T shown(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(display().getCurrent()));
        return type.cast(display().getCurrent());
    }

    static boolean is(Object o, String simpleName) {
        return o != null && o.getClass().getSimpleName().equals(simpleName);
    }

    /** Waits for the login form (page type 2 on the messenger screen) and returns its elements. */
    @SuppressWarnings("unchecked")
    static List<Object> loginForm() throws Exception {
        waitFor(() -> get("ru.calravo.mobile.App", "currentScreen") == get("ru.calravo.mobile.App", "messenger")
                && ((Number) get(page(), "type")).intValue() == 2);
        return (List<Object>) get(page(), "elements");
    }

    static Object page() throws Exception {
        return get(get("ru.calravo.mobile.App", "scrollMenu"), "currentPage");
    }

    /** Fills the login form, ticks "Запомнить" and presses "Подключиться". */
    static void login(String uin, String password) throws Exception {
        List<Object> inputs = new java.util.ArrayList<>();
        Object button = null;
        for (Object e : loginForm()) {
            if (is(e, "InputParams")) inputs.add(e);
            if (is(e, "ToggleItem")) call(e, "onSelect");
            if (is(e, "ActionButton")) button = e;
        }
        set(inputs.get(0), "text", uin);
        set(inputs.get(1), "text", password);
        call(button, "onSelect");
    }

    /** Starts server and the MIDlet against it, and logs Anna in; returns once her list has come. */
    static void startAsAnna(stubs.server.YappServer server) throws Exception {
        server.start();
        start(server.getPort());
        login("1001", "anna1");
        waitFor(() -> call(call("unnamed.ServiceAccount", "getCurrent"), "getContactList") != null);
    }

    static String stored(String key) throws Exception {
        byte[] b = (byte[]) call("ru.calravo.mobile.App", "readBytes", key);
        return b == null ? null : new String(b);
    }
}
