/*
 * Builds an EmailWatchdog, reaches its private fields and methods by reflection, and plays a
 * loopback HTTP backend, an IMAPS mailbox and a receipt printer for it. Static setup runs once per
 * JVM: it installs a trust store for GreenMail's certificate, starts the HTTP server, and
 * publishes the server's address as the watchdog.server property before the program class is used.
 * Tests call fresh() or open() first, which stop the previous program, clear ROUTES and REQUESTS
 * and wipe the user.home tree. They then set values through config(), act through click() and
 * type() on the Swing thread, and wait with idle(), await() or awaitLog() before asserting.
 */
package com.garleno.watchdog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/** Test helper both parts share: drives one EmailWatchdog through its private members, against a mailbox, printer and backend on loopback. */
final class Harness {
    /**
     * Canned answers by request path: index 0 is the HTTP status as text, index 1 is the body. The
     * server's threads read this map while tests write it, hence the concurrent map.
     */
    static final Map<String, String[]> ROUTES = new ConcurrentHashMap<>();
    /**
     * Each request as method, path and body text, in arrival order. It is synchronized because
     * server threads add to it while tests read it.
     */
    static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Base URL of the loopback server, including the port the OS picked.
     */
    static final String SERVER;
    private static GreenMail mail;
    private static GreenMailUser user;
    /**
     * The program built last, so the next fresh() can stop its worker and close its windows.
     */
    private static EmailWatchdog current;

    static {
        try {
            // The program's IMAPS connection trusts GreenMail's certificate; set before any TLS use in this JVM.
            Path p12 = Paths.get("target", "greenmail.p12").toAbsolutePath();
            // The bundled keystore is copied to a file because the trustStore property takes a
            // file path, not a classpath resource.
            Files.copy(GreenMail.class.getResourceAsStream("/greenmail.p12"), p12, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", p12.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // Port 0 lets the OS pick a free port; a backlog of 0 leaves the system default.
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                // The body is read in full before responding, so each recorded request carries its
                // whole body.
                REQUESTS.add(ex.getRequestMethod() + " " + path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Unrouted paths get 404 with the not-found body that the import test expects to
                // find quoted in the log.
                String[] route = ROUTES.getOrDefault(path, new String[] {"404", "{\"error\":\"not found\"}"});
                byte[] body = route[1].getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent as a fixed Content-Length.
                ex.sendResponseHeaders(Integer.parseInt(route[0]), body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            http.start();
            SERVER = "http://127.0.0.1:" + http.getAddress().getPort();
            // Read once, when EmailWatchdog is first initialised.
            System.setProperty("watchdog.server", SERVER);
        } catch (Exception e) {
            // Any setup failure fails loading Harness itself, so every test that uses it errors
            // out instead of running against a half-built rig.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Harness() {}

    /** A new program with no settings, the previous one closed; not built. */
    static EmailWatchdog fresh() {
        // Stops the previous program first. shutdownNow interrupts its worker, and the wait gives
        // a running task up to 20 seconds, so nothing left over writes into the home folder after
        // it is wiped below.
        if (current != null) {
            ExecutorService worker = (ExecutorService) get(current, "worker");
            worker.shutdownNow();
            try {
                worker.awaitTermination(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Windows are disposed on the Swing thread; a null field means that window was never
            // made.
            edt(() -> {
                for (String name : new String[] {"frame", "alertDialog"}) {
                    if (get(current, name) != null) ((java.awt.Window) get(current, name)).dispose();
                }
            });
        }
        ROUTES.clear();
        REQUESTS.clear();
        // Deletes the whole user.home tree, the folder itself included, so that property must
        // point at a throwaway folder while tests run.
        deleteTree(new File(System.getProperty("user.home")));
        current = new EmailWatchdog();
        return current;
    }

    /** A new program with its window built as start() builds it, without the timed first check. */
    static EmailWatchdog open() {
        EmailWatchdog app = fresh();
        edt(() -> {
            // Config loads first so initFields sees the stored values, which right after fresh()
            // means none.
            call(get(app, "config"), "load");
            call(app, "initFields");
            call(app, "buildUi");
        });
        return app;
    }

    /** Points the program at a GreenMail IMAPS mailbox holding no mail. */
    static void mailbox(Object app) throws Exception {
        // The GreenMail server and its user are made once and kept for the JVM; later calls only
        // empty the mailboxes.
        if (mail == null) {
            mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
            mail.start();
            user = mail.setUser("orders@store.test", "orders@store.test", "secret");
        }
        mail.purgeEmailFromAllMailboxes();
        config(app, "email", "orders@store.test", "host", "127.0.0.1", "port", mail.getImaps().getPort(), "password", "secret");
    }

    static void deliver(String subject, String from, int minutesAgo) throws Exception {
        MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
        msg.setFrom(new InternetAddress(from));
        msg.setSubject(subject);
        msg.setText("Order details");
        // Both the sent and the received date are set minutesAgo back; 10 gives 600000 ms earlier.
        // The long factor keeps the product from overflowing an int.
        Date received = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
        msg.setSentDate(received);
        // Appends straight into the inbox instead of sending, so the stored received date is the
        // one given here.
        mail.getManagers().getImapHostManager().getInbox(user).appendMessage(msg, new Flags(), received);
    }

    static void config(Object app, Object... pairs) {
        Object config = get(app, "config");
        // Pairs are name then value: each even index is a Config field name and the next entry is
        // its value. An odd count therefore throws an index error, and a value must fit the
        // field's type, with boxed numbers unboxed into primitive fields.
        for (int i = 0; i < pairs.length; i += 2) set(config, (String) pairs[i], pairs[i + 1]);
    }

    /** Clicks the first button of the window whose text holds the label. */
    static void click(Object app, String label) {
        // Runs on the Swing thread, where doClick fires the listeners. Work they hand to other
        // threads may still be running when this returns, so callers wait with idle() or
        // awaitLog().
        edt(() -> {
            for (Component c : components(app)) {
                // Matches by contains, so the first button in depth-first order whose text holds
                // the label wins.
                if (c instanceof AbstractButton && ((AbstractButton) c).getText().contains(label)) {
                    ((AbstractButton) c).doClick();
                    return;
                }
            }
            throw new AssertionError("no button " + label);
        });
    }

    /** Types into a text field or spinner of the program. */
    static void type(Object app, String field, String value) {
        edt(() -> {
            Object c = get(app, field);
            // A spinner gets the value parsed as an int. Anything else is treated as a text
            // component, and other types fail the cast.
            if (c instanceof JSpinner) ((JSpinner) c).setValue(Integer.valueOf(value));
            else ((JTextComponent) c).setText(value);
        });
    }

    static void check(Object app) {
        click(app, "Check Orders Now");
        idle(app);
    }

    /** Waits until the worker has run what is queued now and the Swing events it posted are done. */
    static void idle(Object app) {
        try {
            ((ExecutorService) get(app, "worker")).submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Three empty passes through the Swing queue let events posted by that work, and events
        // those post in turn, run first.
        for (int i = 0; i < 3; i++) edt(() -> { });
    }

    static void await(BooleanSupplier condition, String what) {
        // Polls every 50 ms for up to 20 seconds, flushing the Swing queue between polls, and
        // fails with the description on timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            edt(() -> { });
        }
    }

    static String log(Object app) {
        String[] out = new String[1];
        // Read on the Swing thread through a one-slot array, since the lambda cannot assign a
        // local variable.
        edt(() -> out[0] = ((JTextArea) get(app, "log")).getText());
        return out[0];
    }

    static void awaitLog(Object app, String text) {
        // The description is built once, when awaitLog is called, so a timeout message shows the
        // log as it was at the start of the wait, not at the failure.
        await(() -> log(app).contains(text), "log line " + text + " in:\n" + log(app));
    }

    static String cell(Object app, String label) {
        // Unlike log(), this reads the label off the Swing thread.
        return ((JLabel) get(app, label)).getText();
    }

    static List<String> tabTitles(Object app) {
        // Collects the titles of every tabbed pane in the window, in component order.
        List<String> titles = new ArrayList<>();
        for (Component c : components(app)) {
            if (c instanceof JTabbedPane) {
                for (int i = 0; i < ((JTabbedPane) c).getTabCount(); i++) titles.add(((JTabbedPane) c).getTitleAt(i));
            }
        }
        return titles;
    }

    static List<Component> components(Object app) {
        List<Component> out = new ArrayList<>();
        // Walks from the content pane only, so separate dialogs and a menu bar set on the frame
        // are not searched.
        collect(((JFrame) get(app, "frame")).getContentPane(), out);
        return out;
    }

    private static void collect(Component c, List<Component> out) {
        out.add(c);
        // Depth-first, with each parent listed before its children.
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) collect(child, out);
    }

    static Properties settings() throws Exception {
        Properties p = new Properties();
        // Reads the file the program saves its settings to; a missing file throws
        // FileNotFoundException, so call this only after a save.
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".garleno-email-watchdog/watchdog.properties"))) {
            p.load(in);
        }
        return p;
    }

    static Object get(Object target, String name) {
        try {
            // A Class target reads a static field. field() finds only fields declared on that
            // exact class, not inherited ones.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            // Unlike get(), a Class target is passed through as the object, which Field.set
            // ignores for a static field.
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        try {
            // getDeclaredField sees private members but not superclass fields; a missing name
            // fails the test with an AssertionError.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private method by name and argument count; a Class target calls a static one. */
    static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            // The first declared method with this name and argument count is called, so overloads
            // with equal counts pick whichever reflection lists first. invoke boxes and unboxes
            // the arguments.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    // The program's own exception becomes the cause, so the failure shows what the
                    // method threw.
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** A private nested class's instance, such as a fresh Config. */
    static Object create(String nested) throws Exception {
        // Nested classes are found by their binary name, Outer$Inner. A no-argument constructor is
        // required, which an inner class bound to an outer instance does not have.
        java.lang.reflect.Constructor<?> c = Class.forName(EmailWatchdog.class.getName() + "$" + nested).getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    static void edt(Runnable r) {
        try {
            // Runs directly when already on the Swing thread, since invokeAndWait called from
            // there throws an Error.
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException e) {
            // An assertion failure inside r comes back as the same Error, so it reads as itself in
            // the report.
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new AssertionError(e.getCause());
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static int freePort() throws Exception {
        // Binds port 0 to get a free port, then closes the socket and returns only the number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // delete results are ignored.
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** A receipt printer on loopback: each connection's bytes are one ticket. */
    static final class Printer implements AutoCloseable {
        /**
         * Bound to loopback with a backlog of 5 on a port the OS picks; tests pass getLocalPort()
         * into the config.
         */
        final ServerSocket socket;
        /**
         * Filled by the accept thread and read by the test thread.
         */
        final List<byte[]> tickets = Collections.synchronizedList(new ArrayList<>());

        Printer() throws Exception {
            socket = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> {
                while (!socket.isClosed()) {
                    // One connection at a time, each read to end of stream, so a ticket is
                    // recorded only once the program closes its side.
                    try (Socket s = socket.accept()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        s.getInputStream().transferTo(out);
                        tickets.add(out.toByteArray());
                    } catch (Exception ignored) {
                        // closed
                    }
                }
            });
            // Daemon, so a thread blocked in accept does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        String ticket(int i) {
            return new String(tickets.get(i), StandardCharsets.US_ASCII);
        }

        @Override public void close() throws Exception {
            // Closing the socket makes the blocked accept throw, which ends the thread's loop.
            socket.close();
        }
    }
}
