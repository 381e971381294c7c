/*
 * Drives an EmailWatchdog through its window: starting and closing it, saving settings, switching
 * the interface language and copying a crash report. Each test gets an app from the Harness
 * helpers, reads its members by name, and acts on its Swing components by field name or button
 * text. It then checks the log, the frame, the saved properties or the system clipboard. The start
 * test also reads a heartbeat file under the user's home folder, so it depends on state outside
 * the build folder.
 */
package com.garleno.watchdog;

import static com.garleno.watchdog.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Start, Save Settings, Languages and Copy Crash Report, in each part. */
class WindowTest {
    @Test void startOpensWindowAndHidesOnClose() throws Exception {
        EmailWatchdog app = fresh();
        edt(() -> call(app, "start"));
        JFrame frame = (JFrame) get(app, "frame");
        assertTrue(frame.isVisible());
        // English titles are the default; the Chinese ones appear only after the language test
        // enables and toggles them.
        assertEquals(Arrays.asList("Home", "General Settings"), tabTitles(app));
        awaitLog(app, "Started ");
        File heartbeat = new File(System.getProperty("user.home"), ".garleno-email-watchdog/last_heartbeat.txt");
        assertTrue(new String(Files.readAllBytes(heartbeat.toPath()), "UTF-8").contains("last=Started "));
        // At the window's own size the settings bar shows all its buttons, and the settings rows scroll.
        Component interval = (Component) get(app, "intervalField");
        assertNotNull(SwingUtilities.getAncestorOfClass(JScrollPane.class, interval));
        edt(() -> {
            ((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, interval)).setSelectedIndex(1);
            frame.validate();
            JComponent bar = (JComponent) components(app).stream()
                    .filter(c -> c instanceof AbstractButton && "Save Settings".equals(((AbstractButton) c).getText())).findFirst().get().getParent();
            // Adding or removing a button in the bar changes this count. Each child must be an
            // AbstractButton, or the cast below fails.
            assertEquals(9, bar.getComponentCount());
            for (Component b : bar.getComponents()) {
                // getBounds is in the parent's coordinates, which here is the bar, so it can be
                // compared directly with the bar's visible rectangle.
                assertTrue(bar.getVisibleRect().contains(b.getBounds()), ((AbstractButton) b).getText() + " is cut off");
            }
        });

        edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(frame.isVisible());
        // The program goes on: the first check runs after 1.5 s with the window hidden.
        await(() -> cell(app, "mailboxStatus").contains("Not configured"), "first check");
        // Closing the window leaves the worker executor running, so background checks continue.
        assertFalse(((ExecutorService) get(app, "worker")).isShutdown());
    }

    /**
     * Tests several values. Port 99999 is capped at 65535, the highest TCP port. An urgent time of
     * 2 below a warning time of 10 is raised to 10. "9am" ends up stored as "10:00", while "23:30"
     * is kept as typed.
     */
    @Test void saveSettingsClampsNormalisesAndEncryptsThePassword() throws Exception {
        EmailWatchdog app = open();
        edt(() -> ((JPasswordField) get(app, "passwordField")).setText("s3cret"));
        type(app, "portField", "99999");
        type(app, "warnMinutesField", "10");
        type(app, "redMinutesField", "2");
        type(app, "storeOpenField", "9am");
        type(app, "storeCloseField", "23:30");
        click(app, "Save Settings");
        awaitLog(app, "Settings saved.");

        Properties saved = settings();
        assertTrue(saved.getProperty("password").startsWith("enc:"));
        assertFalse(saved.getProperty("password").contains("s3cret"));
        assertEquals("65535", saved.getProperty("port"));
        assertEquals("10", saved.getProperty("redMinutes"), "urgent under first warning becomes first warning");
        assertEquals("10:00", saved.getProperty("storeOpen"));
        assertEquals("23:30", saved.getProperty("storeClose"));

        // A separate Config loaded from disk must give back the plain password and an Integer 10.
        // A field of another numeric type, such as long, would box differently and fail
        // assertEquals.
        Object reloaded = create("Config");
        call(reloaded, "load");
        assertEquals("s3cret", get(reloaded, "password"));
        assertEquals(10, get(reloaded, "redMinutes"));
    }

    /**
     * No Save Settings click occurs here, so the chinese property must be written as soon as the
     * checkbox changes. Unticking it brings the English titles back and stores false.
     */
    @Test void chineseIsOfferedToggledAndSaved() throws Exception {
        EmailWatchdog app = open();
        edt(() -> ((AbstractButton) get(app, "chineseEnabledField")).doClick());
        edt(() -> ((AbstractButton) get(app, "languageToggle")).doClick());
        assertEquals(Arrays.asList("\u9996\u9875", "\u5E38\u7528\u8BBE\u7F6E"), tabTitles(app));
        assertEquals("true", settings().getProperty("chinese"));

        edt(() -> ((AbstractButton) get(app, "chineseEnabledField")).doClick());
        assertEquals(Arrays.asList("Home", "General Settings"), tabTitles(app));
        assertEquals("false", settings().getProperty("chinese"));
    }

    @Test void copyCrashReportCopiesTheLastCrash() throws Exception {
        EmailWatchdog app = open();
        click(app, "Copy Crash Report");
        awaitLog(app, "No crash log recorded.");

        // writeCrash is called on the class, not on the app, with a thread and an exception, as an
        // uncaught-exception handler would receive them.
        call(EmailWatchdog.class, "writeCrash", Thread.currentThread(), new IllegalStateException("boom in test"));
        click(app, "Copy Crash Report");
        awaitLog(app, "Crash log copied to clipboard.");
        // Reading the system clipboard throws HeadlessException in a headless JVM, so this test
        // needs a display.
        String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        assertTrue(copied.contains("boom in test"), copied);
    }
}
