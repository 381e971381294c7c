/*
 * Runs a desktop backup monitor that polls an IMAP order mailbox and warns staff when order-like
 * emails sit unhandled past a set age. It warns with a beep, a top-right banner, a tray message
 * and, optionally, a ticket sent to a network printer. main builds the Swing window and tray, then
 * scheduleNext queues checkMailbox on a single worker thread. Each check syncs store hours, runs
 * performMailboxCheck, hands a CheckResult to applyResult on the Swing thread, and queues the next
 * check. The worker and the Swing thread share one Config and a few volatile status fields, and
 * worker code changes the UI only through SwingUtilities.invokeLater. Settings live in a
 * properties file under the user's home folder with the password AES-encrypted; transfer-code
 * import, store-hours sync and update checks call HTTP endpoints under SERVER.
 */
package com.garleno.watchdog;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class EmailWatchdog {
    private static final String VERSION = "0.3.0-beta";
    /**
     * The system property watchdog.server overrides the base address. The transfer claim, license
     * verify and update manifest URLs are all built from it, so one property moves all three.
     */
    private static final String SERVER = System.getProperty("watchdog.server", "https://service.example");
    private static final String UPDATE_MANIFEST_URL = SERVER + "/watchdog/latest.json";
    /**
     * updateSeverity maps GREEN, YELLOW and RED to OK, WARN and BAD, and UNKNOWN to MUTED.
     */
    private static final Color OK = new Color(34, 197, 94);
    private static final Color WARN = new Color(245, 158, 11);
    private static final Color BAD = new Color(239, 68, 68);
    private static final Color BG = new Color(16, 22, 31);
    private static final Color PANEL = new Color(25, 33, 45);
    private static final Color TEXT = new Color(232, 238, 245);
    private static final Color MUTED = new Color(145, 158, 171);

    private final Config config = new Config();
    /**
     * One thread runs all background work in submission order: scheduled mailbox checks, HTTP
     * calls, self tests and printer jobs. A slow download or import therefore delays the next
     * mailbox check until it finishes.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Both maps are keyed by EmailHeader.key and hold the time each message last raised an alert
     * or printed a ticket. They are read and written only inside handleStuck, which runs on the
     * Swing thread.
     */
    private final Map<String, Long> lastAlertAt = new HashMap<String, Long>();
    private final Map<String, Long> lastPrintAt = new HashMap<String, Long>();
    /**
     * The pending check future. It is replaced only inside the synchronized scheduleNext, so at
     * most one future is waiting at a time.
     */
    private ScheduledFuture<?> nextCheckTask;

    private JFrame frame;
    private JLabel statusDot;
    private JLabel statusTitle;
    private JLabel lastCheck;
    private JLabel nextCheck;
    private JLabel mailboxStatus;
    private JLabel tabletStatus;
    private JLabel printerStatus;
    private JLabel updateStatus;
    private JDialog alertDialog;
    private JLabel alertDialogMessage;
    /**
     * Filled by checkForUpdates on the worker and read by downloadUpdate. An empty URL means no
     * manifest has been read yet.
     */
    private volatile String latestUpdateVersion = "";
    private volatile String latestUpdateUrl = "";
    private volatile String latestUpdateSha256 = "";
    private JTextArea log;
    private JTextField emailField;
    private JTextField hostField;
    private JTextField portField;
    private JTextField folderField;
    private JPasswordField passwordField;
    private JTextField subjectKeywordsField;
    private JTextField fromKeywordsField;
    private JTextField licenseKeyField;
    private JTextField pairingCodeField;
    private JTextField tabletIpField;
    private JTextField scanLatestField;
    private JTextField intervalField;
    private JTextField warnMinutesField;
    private JTextField redMinutesField;
    private JTextField repeatMinutesField;
    private JCheckBox printerEnabledField;
    private JTextField printerIpField;
    private JTextField printerPortField;
    private JTextField printAfterMinutesField;
    private JTextField printRepeatMinutesField;
    private JCheckBox respectStoreHoursField;
    private JTextField storeOpenField;
    private JTextField storeCloseField;
    private JLabel storeHoursSourceLabel;
    private JCheckBox startWithWindowsField;
    private JCheckBox chineseEnabledField;
    private JCheckBox languageToggle;
    private TrayIcon trayIcon;

    /**
     * Written on the worker and read every second by refreshClockLabels and by writeHeartbeat,
     * hence volatile. A value of 0 means no check has finished yet.
     */
    private volatile long lastCheckMs = 0L;
    private volatile long nextCheckMs = 0L;
    private volatile Severity severity = Severity.UNKNOWN;
    /**
     * Set true while checkMailbox runs, so a second check entering at the same time returns at
     * once instead of overlapping.
     */
    private volatile boolean checking = false;

    public static void main(String[] args) {
        // The handler is installed before any window code, so a failure during startup still lands
        // in the crash file.
        installCrashHandler();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new EmailWatchdog().start();
            }
        });
    }

    /**
     * The order matters. Config must load before initFields copies its values into inputs, and
     * initFields must run before buildUi places those inputs (including languageToggle). The first
     * mailbox check follows 1.5 seconds later.
     */
    private void start() {
        config.load();
        installLook();
        initFields();
        buildUi();
        installTray();
        scheduleNext(1500L);
        checkForUpdatesAsync();
        // A Swing Timer fires on the event thread once per second, so refreshClockLabels can touch
        // the labels directly. It depends on buildUi having created lastCheck and nextCheck.
        new Timer(1000, new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                refreshClockLabels();
            }
        }).start();
    }

    private void installLook() {
        JFrame.setDefaultLookAndFeelDecorated(false);
    }

    /**
     * Also called again after a language change, which creates a new frame, new status labels and
     * a new empty activity area. Until the first check after the rebuild, those labels show their
     * initial texts.
     */
    private void buildUi() {
        frame = new JFrame(tr("Acme Email Watchdog ", "Acme \u90ae\u4ef6\u770b\u62a4 ") + VERSION);
        // Closing the window only hides it; the app keeps polling. Quitting goes through the tray
        // menu.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        frame.setMinimumSize(new Dimension(680, 520));
        frame.setIconImage(loadIcon());

        JPanel root = new JPanel(new BorderLayout(14, 14));
        root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        root.setBackground(BG);

        JPanel header = new JPanel(new BorderLayout(12, 4));
        header.setBackground(BG);
        statusDot = new JLabel("\u25cf");
        statusDot.setFont(new Font("Dialog", Font.BOLD, 34));
        statusDot.setForeground(MUTED);
        statusTitle = new JLabel(tr("Starting backup monitor", "\u6b63\u5728\u542f\u52a8\u5907\u7528\u770b\u62a4"));
        statusTitle.setFont(new Font("Dialog", Font.BOLD, 24));
        statusTitle.setForeground(TEXT);
        JLabel sub = new JLabel(tr(
                "This PC watches the order inbox as a backup and warns staff if the tablet may be missing orders.",
                "\u8FD9\u53F0 Windows \u7535\u8111\u4F5C\u4E3A\u5907\u7528\u770B\u62A4\uFF1B\u5982\u679C\u5E73\u677F\u53EF\u80FD\u6F0F\u5355\uFF0C\u4F1A\u63D0\u9192\u5458\u5DE5\u3002"));
        sub.setForeground(MUTED);
        header.add(statusDot, BorderLayout.WEST);
        JPanel copy = column(false);
        copy.add(statusTitle);
        copy.add(sub);
        header.add(copy, BorderLayout.CENTER);
        // The language checkbox appears only once the additional language is enabled in settings.
        if (config.chineseEnabled) {
            header.add(languageToggle, BorderLayout.EAST);
        }
        root.add(header, BorderLayout.NORTH);

        JPanel body = new JPanel(new BorderLayout(14, 14));
        body.setBackground(BG);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(tr("Home", "\u9996\u9875"), homePanel());
        tabs.addTab(tr("General Settings", "\u5E38\u7528\u8BBE\u7F6E"), settingsPanel());
        body.add(tabs, BorderLayout.CENTER);
        root.add(body, BorderLayout.CENTER);

        log = new JTextArea(4, 70);
        log.setEditable(false);
        log.setLineWrap(true);
        log.setWrapStyleWord(true);
        log.setBackground(new Color(9, 13, 20));
        log.setForeground(TEXT);
        log.setFont(new Font("Consolas", Font.PLAIN, 12));
        JScrollPane logScroll = new JScrollPane(log);
        logScroll.setBorder(BorderFactory.createTitledBorder(tr("Activity", "\u8FD0\u884C\u8BB0\u5F55")));
        root.add(logScroll, BorderLayout.SOUTH);

        frame.setContentPane(root);
        frame.pack();
        // setSize after pack overrides the packed size with a fixed 760 by 590 start size; pack
        // still lays the components out first.
        frame.setSize(new Dimension(760, 590));
        frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                frame.setVisible(false);
            }
        });
        frame.setVisible(true);
        // Logged on every build, so a language switch adds another start line.
        log("Started Acme Email Watchdog " + VERSION);
    }

    /**
     * Creates every input from the current Config values. Because it is rerun on a language
     * change, any unsaved edits in the inputs are replaced by the stored values.
     */
    private void initFields() {
        emailField = field(config.email);
        hostField = field(config.host);
        portField = field(String.valueOf(config.port));
        folderField = field(config.folder);
        passwordField = new JPasswordField(config.password);
        styleField(passwordField);
        subjectKeywordsField = field(config.subjectKeywords);
        fromKeywordsField = field(config.fromKeywords);
        licenseKeyField = field(config.licenseKey);
        // The transfer code is single-use and is never stored, so this input starts blank.
        pairingCodeField = field("");
        tabletIpField = field(config.tabletIp);
        scanLatestField = field(String.valueOf(config.scanLatest));
        intervalField = field(String.valueOf(config.checkIntervalSec));
        warnMinutesField = field(String.valueOf(config.warnMinutes));
        redMinutesField = field(String.valueOf(config.redMinutes));
        repeatMinutesField = field(String.valueOf(config.repeatMinutes));
        printerEnabledField = new JCheckBox(tr("Enable printed backup warning", "\u542F\u7528\u6253\u5370\u5907\u7528\u63D0\u9192"), config.printerEnabled);
        printerEnabledField.setBackground(PANEL);
        printerEnabledField.setForeground(TEXT);
        printerIpField = field(config.printerIp);
        printerPortField = field(String.valueOf(config.printerPort));
        printAfterMinutesField = field(String.valueOf(config.printAfterMinutes));
        printRepeatMinutesField = field(String.valueOf(config.printRepeatMinutes));
        respectStoreHoursField = new JCheckBox(tr("Only alert during store hours", "\u53ea\u5728\u8425\u4E1A\u65F6\u95F4\u63D0\u9192"), config.respectStoreHours);
        respectStoreHoursField.setBackground(PANEL);
        respectStoreHoursField.setForeground(TEXT);
        storeOpenField = field(config.storeOpen);
        storeCloseField = field(config.storeClose);
        storeHoursSourceLabel = new JLabel(config.storeHoursImported
                ? tr("Imported from Android receiver", "\u5DF2\u4ECE Android \u63A5\u6536\u5668\u5BFC\u5165")
                : tr("Will import automatically from Android Transfer Code", "\u4F1A\u901A\u8FC7 Android Transfer Code \u81EA\u52A8\u5BFC\u5165"));
        storeHoursSourceLabel.setForeground(MUTED);
        startWithWindowsField = new JCheckBox(tr("Start automatically when Windows starts", "Windows \u542F\u52A8\u65F6\u81EA\u52A8\u8FD0\u884C"), config.startWithWindows);
        startWithWindowsField.setBackground(PANEL);
        startWithWindowsField.setForeground(TEXT);
        chineseEnabledField = new JCheckBox(tr("Offer Simplified Chinese", "\u63D0\u4F9B\u7B80\u4F53\u4E2D\u6587"), config.chineseEnabled);
        chineseEnabledField.setBackground(PANEL);
        chineseEnabledField.setForeground(TEXT);
        // Turning the extra language off also forces the selected language back to English. The
        // change is saved at once, and the window is rebuilt so every tr() call picks up the new
        // setting.
        chineseEnabledField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                config.chineseEnabled = chineseEnabledField.isSelected();
                if (!config.chineseEnabled) {
                    config.chinese = false;
                }
                config.save();
                if (frame != null) {
                    frame.dispose();
                }
                initFields();
                buildUi();
            }
        });
        languageToggle = new JCheckBox("\u4E2D\u6587", config.chinese);
        languageToggle.setBackground(BG);
        languageToggle.setForeground(TEXT);
        // Saves the choice immediately, then disposes and rebuilds the window, because labels are
        // translated only when they are created.
        languageToggle.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                config.chinese = languageToggle.isSelected();
                config.save();
                if (frame != null) {
                    frame.dispose();
                }
                initFields();
                buildUi();
            }
        });
    }

    /**
     * Stacks the transfer-code card on top, the hub and status grid in the middle, and the action
     * buttons at the bottom right.
     */
    private JPanel homePanel() {
        JPanel page = new JPanel(new BorderLayout(14, 14));
        page.setBackground(BG);
        JPanel top = new JPanel(new BorderLayout(14, 14));
        top.setBackground(BG);
        top.add(setupPanel(), BorderLayout.NORTH);
        JPanel center = new JPanel(new BorderLayout(14, 14));
        center.setBackground(BG);
        center.add(hubPanel(), BorderLayout.CENTER);
        center.add(statusPanel(), BorderLayout.SOUTH);
        top.add(center, BorderLayout.CENTER);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setBackground(BG);
        JButton test = button(tr("Test Setup", "\u6D4B\u8BD5\u8BBE\u7F6E"));
        JButton check = button(tr("Check Orders Now", "\u9A6C\u4E0A\u68C0\u67E5\u8BA2\u5355"));
        JButton update = button(tr("Check for Update", "\u68C0\u67E5\u66F4\u65B0"));
        JButton downloadUpdate = button(tr("Download Update", "\u4E0B\u8F7D\u66F4\u65B0"));
        test.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                runSelfTest();
            }
        });
        check.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // A delay of 0 replaces the pending timed check with an immediate one on the
                // worker.
                scheduleNext(0L);
            }
        });
        update.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                checkForUpdatesAsync();
            }
        });
        downloadUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                downloadUpdateAsync();
            }
        });
        actions.add(update);
        actions.add(downloadUpdate);
        actions.add(test);
        actions.add(primaryButton(check));

        page.add(top, BorderLayout.CENTER);
        page.add(actions, BorderLayout.SOUTH);
        return page;
    }

    /**
     * Card with a heading and the transfer-code input, built by transferCodePanel.
     */
    private JPanel setupPanel() {
        JPanel section = panel();
        section.setLayout(new BorderLayout(12, 12));
        JLabel title = new JLabel(tr("Set up from the Android receiver", "\u4ECE Android \u63A5\u6536\u5668\u5BFC\u5165\u8BBE\u7F6E"));
        title.setForeground(TEXT);
        title.setFont(new Font("Dialog", Font.BOLD, 18));
        JLabel detail = new JLabel(tr(
                "Enter the Transfer Code from the tablet. The mailbox, password, filters, and store hours will fill in automatically.",
                "\u8F93\u5165\u5E73\u677F\u4E0A\u7684 Transfer Code\uFF0C\u90AE\u7BB1\u3001\u5BC6\u7801\u3001\u7B5B\u9009\u548C\u8425\u4E1A\u65F6\u95F4\u4F1A\u81EA\u52A8\u5BFC\u5165\u3002"));
        detail.setForeground(MUTED);
        JPanel heading = column(true);
        heading.add(title);
        heading.add(Box.createVerticalStrut(4));
        heading.add(detail);
        section.add(heading, BorderLayout.NORTH);
        section.add(transferCodePanel(), BorderLayout.CENTER);
        return section;
    }

    /**
     * A static explanatory graphic: a centre label beside a 2-by-2 grid of numbered steps. Nothing
     * here changes at run time.
     */
    private JPanel hubPanel() {
        JPanel hub = panel();
        hub.setLayout(new BorderLayout(14, 14));
        JPanel center = new JPanel(new BorderLayout());
        center.setBackground(new Color(14, 20, 29));
        center.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        JLabel hubLabel = new JLabel("<html><div style='text-align:center'><span style='font-size:28px'>\u25cf</span><br><b>"
                + escape(tr("Backup Hub", "\u5907\u7528\u770B\u62A4\u4E2D\u5FC3")) + "</b><br><span style='color:#91a0ab'>"
                + escape(tr("Windows is the backup watcher", "Windows \u4F5C\u4E3A\u5907\u7528\u63D0\u9192")) + "</span></div></html>", JLabel.CENTER);
        hubLabel.setForeground(TEXT);
        center.add(hubLabel, BorderLayout.CENTER);

        JPanel spokes = new JPanel(new GridLayout(2, 2, 10, 10));
        spokes.setBackground(PANEL);
        spokes.add(spoke("1", tr("Setup", "\u5BFC\u5165"), tr("Use Transfer Code from Android", "\u4F7F\u7528 Android \u7684 Transfer Code")));
        spokes.add(spoke("2", tr("Order check", "\u67E5\u5355"), tr("Looks for delayed order emails", "\u68C0\u67E5\u662F\u5426\u6709\u5EF6\u8FDF\u8BA2\u5355\u90AE\u4EF6")));
        spokes.add(spoke("3", tr("Alert", "\u63D0\u9192"), tr("Shows warning on screen and sound", "\u5C4F\u5E55\u548C\u58F0\u97F3\u63D0\u9192\u5458\u5DE5")));
        spokes.add(spoke("4", tr("Settings", "\u8BBE\u7F6E"), tr("Simple store controls only", "\u53EA\u663E\u793A\u5E38\u7528\u95E8\u5E97\u8BBE\u7F6E")));

        hub.add(center, BorderLayout.WEST);
        hub.add(spokes, BorderLayout.CENTER);
        return hub;
    }

    /**
     * One numbered step: a square badge in the OK colour beside a bold title and a muted detail
     * line. Both texts are HTML-escaped before being placed in the label.
     */
    private JPanel spoke(String number, String title, String detail) {
        JPanel item = new JPanel(new BorderLayout(10, 4));
        item.setBackground(new Color(14, 20, 29));
        item.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JLabel n = new JLabel(number, JLabel.CENTER);
        n.setOpaque(true);
        n.setBackground(OK);
        n.setForeground(new Color(5, 46, 22));
        n.setFont(new Font("Dialog", Font.BOLD, 16));
        n.setPreferredSize(new Dimension(34, 34));
        JLabel text = new JLabel("<html><b>" + escape(title) + "</b><br><span style='color:#91a0ab'>" + escape(detail) + "</span></html>");
        text.setForeground(TEXT);
        item.add(n, BorderLayout.WEST);
        item.add(text, BorderLayout.CENTER);
        return item;
    }

    /**
     * Builds six status tiles in a 2-by-3 grid. The initial texts are fixed English strings;
     * applyResult, setUpdateStatus and refreshClockLabels later replace them with html() output.
     */
    private JPanel statusPanel() {
        JPanel section = panel();
        section.setLayout(new GridLayout(2, 3, 10, 8));
        lastCheck = stat("Last check", "Never");
        nextCheck = stat("Next check", "Pending");
        mailboxStatus = stat("Order inbox", "Not tested yet");
        tabletStatus = stat("Tablet", "Not configured");
        printerStatus = stat("Printed warning", "Off");
        updateStatus = stat("Updates", "Not checked");
        section.add(wrapStat(lastCheck));
        section.add(wrapStat(nextCheck));
        section.add(wrapStat(mailboxStatus));
        section.add(wrapStat(tabletStatus));
        section.add(wrapStat(printerStatus));
        section.add(wrapStat(updateStatus));
        return section;
    }

    /**
     * Only part of the settings appear here. Mailbox credentials, keywords, license key, scan
     * depth, printer port and print timing have no row, yet saveSettings still reads their inputs.
     * Those values therefore come from Config or a transfer import.
     */
    private JPanel settingsPanel() {
        JPanel page = panel();
        page.setLayout(new BorderLayout(12, 12));
        JPanel grid = new JPanel(new BorderLayout(12, 12));
        grid.setBackground(PANEL);

        JPanel settings = new JPanel(new GridLayout(0, 2, 10, 8));
        settings.setBackground(PANEL);
        addRow(settings, tr("Start with Windows", "\u5F00\u673A\u81EA\u52A8\u542F\u52A8"), startWithWindowsField);
        addRow(settings, tr("Additional language", "\u9644\u52A0\u8BED\u8A00"), chineseEnabledField);
        addRow(settings, tr("Check every seconds", "\u6BCF\u9694\u51E0\u79D2\u68C0\u67E5"), intervalField);
        addRow(settings, tr("First warning minutes", "\u9996\u6B21\u63D0\u9192\u5206\u949F"), warnMinutesField);
        addRow(settings, tr("Urgent warning minutes", "\u7D27\u6025\u63D0\u9192\u5206\u949F"), redMinutesField);
        addRow(settings, tr("Repeat warning minutes", "\u91CD\u590D\u63D0\u9192\u5206\u949F"), repeatMinutesField);
        addRow(settings, tr("Tablet address", "\u5E73\u677F\u5730\u5740"), tabletIpField);
        addRow(settings, tr("Printed backup warning", "\u6253\u5370\u5907\u7528\u63D0\u9192"), printerEnabledField);
        addRow(settings, tr("Printer address", "\u6253\u5370\u673A\u5730\u5740"), printerIpField);
        addRow(settings, tr("Use store hours", "\u4F7F\u7528\u8425\u4E1A\u65F6\u95F4"), respectStoreHoursField);
        addRow(settings, tr("Open time", "\u5F00\u95E8\u65F6\u95F4"), storeOpenField);
        addRow(settings, tr("Close time", "\u5173\u95E8\u65F6\u95F4"), storeCloseField);
        addRow(settings, tr("Store hours source", "\u8425\u4E1A\u65F6\u95F4\u6765\u6E90"), storeHoursSourceLabel);
        JScrollPane settingsScroll = new JScrollPane(settings);
        settingsScroll.setBorder(BorderFactory.createEmptyBorder());
        grid.add(settingsScroll, BorderLayout.CENTER);

        // Three columns, so the nine buttons added below fill three rows.
        JPanel advancedActions = new JPanel(new GridLayout(0, 3, 8, 8));
        advancedActions.setBackground(PANEL);
        JButton save = button(tr("Save Settings", "\u4FDD\u5B58\u8BBE\u7F6E"));
        JButton checkNow = button(tr("Check Orders Now", "\u9A6C\u4E0A\u68C0\u67E5\u8BA2\u5355"));
        JButton test = button(tr("Test Setup", "\u6D4B\u8BD5\u8BBE\u7F6E"));
        JButton printTest = button(tr("Test Printed Warning", "\u6D4B\u8BD5\u6253\u5370\u63D0\u9192"));
        JButton syncHours = button(tr("Sync Store Hours", "\u540C\u6B65\u8425\u4E1A\u65F6\u95F4"));
        JButton update = button(tr("Check for Update", "\u68C0\u67E5\u66F4\u65B0"));
        JButton downloadUpdate = button(tr("Download Update", "\u4E0B\u8F7D\u66F4\u65B0"));
        JButton copyCrash = button(tr("Copy Crash Report", "\u590D\u5236\u9519\u8BEF\u62A5\u544A"));
        JButton configFolder = button(tr("Open Settings Folder", "\u6253\u5F00\u8BBE\u7F6E\u6587\u4EF6\u5939"));
        save.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                saveSettings();
            }
        });
        checkNow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                scheduleNext(0L);
            }
        });
        test.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                runSelfTest();
            }
        });
        printTest.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                testPrinter();
            }
        });
        syncHours.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                syncStoreHoursAsync();
            }
        });
        update.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                checkForUpdatesAsync();
            }
        });
        downloadUpdate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                downloadUpdateAsync();
            }
        });
        copyCrash.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                copyCrashLog();
            }
        });
        configFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                openConfigFolder();
            }
        });
        advancedActions.add(configFolder);
        advancedActions.add(printTest);
        advancedActions.add(syncHours);
        advancedActions.add(update);
        advancedActions.add(downloadUpdate);
        advancedActions.add(copyCrash);
        advancedActions.add(test);
        advancedActions.add(checkNow);
        advancedActions.add(save);

        page.add(grid, BorderLayout.CENTER);
        page.add(advancedActions, BorderLayout.SOUTH);
        return page;
    }

    /**
     * Its texts do not go through tr, so they stay English in both languages.
     */
    private JPanel transferCodePanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 8));
        panel.setBackground(new Color(28, 38, 51));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(70, 91, 114)),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        JLabel title = new JLabel("Restore with Transfer Code");
        title.setForeground(TEXT);
        title.setFont(new Font("Dialog", Font.BOLD, 16));
        JLabel detail = new JLabel("Enter the one-time code from the Android receiver to import mailbox settings and store hours.");
        detail.setForeground(MUTED);
        JPanel text = column(true);
        text.setBackground(new Color(28, 38, 51));
        text.add(title);
        text.add(Box.createVerticalStrut(4));
        text.add(detail);
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setBackground(new Color(28, 38, 51));
        pairingCodeField.setPreferredSize(new Dimension(180, 34));
        JButton restore = button("Import with Transfer Code");
        restore.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                importPairingAsync();
            }
        });
        row.add(pairingCodeField, BorderLayout.CENTER);
        row.add(restore, BorderLayout.EAST);
        panel.add(text, BorderLayout.NORTH);
        panel.add(row, BorderLayout.CENTER);
        return panel;
    }

    /**
     * The target uses a two-column GridLayout, so each call fills one row: a label cell, then the
     * input cell.
     */
    private void addRow(JPanel page, String title, Component field) {
        JLabel label = new JLabel(title);
        label.setForeground(TEXT);
        page.add(label);
        page.add(field);
    }

    /**
     * A null value becomes an empty input rather than failing in the JTextField constructor.
     */
    private JTextField field(String value) {
        JTextField field = new JTextField(value == null ? "" : value);
        styleField(field);
        return field;
    }

    private void styleField(JTextField field) {
        field.setBackground(new Color(35, 45, 60));
        field.setForeground(TEXT);
        field.setCaretColor(TEXT);
        field.setBorder(BorderFactory.createEmptyBorder(7, 8, 7, 8));
    }

    private JButton button(String text) {
        JButton button = new JButton(text);
        button.setFocusPainted(false);
        return button;
    }

    /**
     * Restyles the given button in place and returns it, so it can be used inline when the button
     * is added.
     */
    private JButton primaryButton(JButton button) {
        button.setBackground(OK);
        button.setForeground(new Color(5, 46, 22));
        button.setFont(button.getFont().deriveFont(Font.BOLD));
        return button;
    }

    private JPanel panel() {
        JPanel panel = new JPanel();
        panel.setBackground(PANEL);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(45, 56, 70)),
                BorderFactory.createEmptyBorder(12, 12, 12, 12)));
        return panel;
    }

    /**
     * tinted picks the card colour (PANEL) instead of the window background (BG).
     */
    private JPanel column(boolean tinted) {
        JPanel column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setBackground(tinted ? PANEL : BG);
        return column;
    }

    private JLabel stat(String label, String value) {
        JLabel stat = new JLabel("<html><span style='color:#91a0ab'>" + label + "</span><br><b>"
                + value + "</b></html>");
        stat.setForeground(TEXT);
        return stat;
    }

    private JPanel wrapStat(JLabel stat) {
        JPanel wrap = new JPanel(new BorderLayout());
        wrap.setBackground(new Color(14, 20, 29));
        wrap.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        wrap.add(stat);
        return wrap;
    }

    /**
     * With no system tray the method returns and trayIcon stays null. Every later tray call checks
     * for null first.
     */
    private void installTray() {
        if (!SystemTray.isSupported()) {
            return;
        }
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("Open Watchdog");
        MenuItem check = new MenuItem("Check Now");
        MenuItem exit = new MenuItem("Quit");
        open.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                showFrame();
            }
        });
        check.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                scheduleNext(0L);
            }
        });
        exit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // shutdownNow interrupts any running worker task before the process exits.
                worker.shutdownNow();
                System.exit(0);
            }
        });
        menu.add(open);
        menu.add(check);
        menu.addSeparator();
        menu.add(exit);
        trayIcon = new TrayIcon(loadIcon(), "Acme Email Watchdog", menu);
        trayIcon.setImageAutoSize(true);
        // The action event (usually a double click on the icon) reopens the window, the same as
        // the Open menu item.
        trayIcon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                showFrame();
            }
        });
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException ignored) {
            // A failed add leaves trayIcon null, so alerts skip the tray balloon and tooltip.
            trayIcon = null;
        }
    }

    /**
     * Loads the icon from the classpath. If it is missing or fails to load, this returns an image
     * made from an empty byte array, so callers always get a non-null Image.
     */
    private Image loadIcon() {
        try {
            URL url = EmailWatchdog.class.getResource("/watchdog-icon.png");
            if (url != null) {
                return Toolkit.getDefaultToolkit().getImage(url);
            }
        } catch (Exception ignored) {
        }
        return Toolkit.getDefaultToolkit().createImage(new byte[0]);
    }

    private void showFrame() {
        frame.setVisible(true);
        frame.setExtendedState(JFrame.NORMAL);
        frame.toFront();
    }

    /**
     * Copies every input into Config with numbers clamped by parseInt. For example, an interval of
     * 10 becomes 30 and "abc" becomes 60. It then saves, updates the Windows logon task and starts
     * an immediate check.
     */
    private void saveSettings() {
        config.email = emailField.getText().trim();
        config.host = hostField.getText().trim();
        config.port = parseInt(portField.getText(), 993, 1, 65535);
        config.folder = emptyDefault(folderField.getText(), "INBOX");
        config.password = new String(passwordField.getPassword());
        config.subjectKeywords = subjectKeywordsField.getText().trim();
        config.fromKeywords = fromKeywordsField.getText().trim();
        config.licenseKey = licenseKeyField.getText().trim();
        config.tabletIp = tabletIpField.getText().trim();
        config.scanLatest = parseInt(scanLatestField.getText(), 50, 1, 200);
        config.checkIntervalSec = parseInt(intervalField.getText(), 60, 30, 3600);
        config.warnMinutes = parseInt(warnMinutesField.getText(), 3, 1, 240);
        // The lower bound is the warn value just parsed, so the urgent threshold cannot fall below
        // it. For example, warn 8 and red "5" gives red 8.
        config.redMinutes = parseInt(redMinutesField.getText(), 5, config.warnMinutes, 240);
        config.repeatMinutes = parseInt(repeatMinutesField.getText(), 10, 1, 1440);
        config.printerEnabled = printerEnabledField.isSelected();
        config.printerIp = printerIpField.getText().trim();
        config.printerPort = parseInt(printerPortField.getText(), 9100, 1, 65535);
        config.printAfterMinutes = parseInt(printAfterMinutesField.getText(), 5, 1, 240);
        config.printRepeatMinutes = parseInt(printRepeatMinutesField.getText(), 15, 1, 1440);
        config.respectStoreHours = respectStoreHoursField.isSelected();
        config.storeOpen = normalizeTime(storeOpenField.getText(), "10:00");
        config.storeClose = normalizeTime(storeCloseField.getText(), "22:00");
        // Manual hours take over from imported weekly hours in isStoreOpenNow. The next check's
        // server sync sets this back to true when the server has a schedule.
        config.storeHoursImported = false;
        config.startWithWindows = startWithWindowsField.isSelected();
        config.chineseEnabled = chineseEnabledField.isSelected();
        if (!config.chineseEnabled) {
            config.chinese = false;
        }
        boolean saved = config.save();
        configureStartup(config.startWithWindows);
        log(saved ? "Settings saved." : "Settings could not be saved to " + config.file().getAbsolutePath());
        scheduleNext(0L);
    }

    /**
     * Synchronized because it is called both from Swing handlers and from the worker's finally
     * block. cancel(false) does not stop a check already running. A request made during a running
     * check is itself cancelled when that check reschedules in its finally block.
     */
    private synchronized void scheduleNext(long delayMs) {
        if (nextCheckTask != null && !nextCheckTask.isDone()) {
            nextCheckTask.cancel(false);
        }
        nextCheckMs = System.currentTimeMillis() + delayMs;
        nextCheckTask = worker.schedule(new Runnable() {
            public void run() {
                checkMailbox();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Any exception becomes a RED result carrying the exception message or, failing that, its
     * class name. The finally block always queues the next run, so polling continues after errors;
     * for example, an interval of 60 gives a 60000 ms delay.
     */
    private void checkMailbox() {
        if (checking) {
            return;
        }
        checking = true;
        CheckResult result = null;
        try {
            // Store hours are synced before scanning, so the open/closed decision below uses the
            // latest server schedule when a license key is set.
            syncStoreHoursIfConfigured();
            result = performMailboxCheck();
            lastCheckMs = System.currentTimeMillis();
            applyResult(result);
        } catch (Exception e) {
            lastCheckMs = System.currentTimeMillis();
            result = new CheckResult();
            result.mailboxOk = false;
            result.mailboxMessage = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            result.severity = Severity.RED;
            applyResult(result);
        } finally {
            checking = false;
            scheduleNext(config.checkIntervalSec * 1000L);
        }
    }

    /**
     * Missing email, host or password gives YELLOW "Not configured" without connecting. Otherwise
     * it opens the folder read-only over IMAP with SSL and 15-second timeouts, and looks only at
     * the newest scanLatest messages.
     */
    private CheckResult performMailboxCheck() throws Exception {
        CheckResult result = new CheckResult();
        if (config.email.isEmpty() || config.host.isEmpty() || config.password.isEmpty()) {
            result.mailboxOk = false;
            result.mailboxMessage = "Not configured";
            result.severity = Severity.YELLOW;
            return result;
        }
        Properties props = new Properties();
        props.put("mail.store.protocol", "imap");
        props.put("mail.imap.ssl.enable", "true");
        props.put("mail.imap.connectiontimeout", "15000");
        props.put("mail.imap.timeout", "15000");
        props.put("mail.imap.writetimeout", "15000");

        Session session = Session.getInstance(props);
        Store store = session.getStore("imap");
        Folder folder = null;
        try {
            store.connect(config.host, config.port, config.email, config.password);
            folder = store.getFolder(config.folder);
            folder.open(Folder.READ_ONLY);
            int total = folder.getMessageCount();
            // Picks the 1-based range of the newest messages. With 120 messages and scanLatest 50
            // this is 71 to 120; with 30 messages it is 1 to 30. An empty folder gets an empty
            // array instead of calling getMessages.
            int start = Math.max(1, total - config.scanLatest + 1);
            Message[] messages = total <= 0 ? new Message[0] : folder.getMessages(start, total);
            // Prefetches envelope, Message-ID and UID for the whole batch in one fetch before
            // header() reads them per message.
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add("Message-ID");
            fp.add(UIDFolder.FetchProfileItem.UID);
            folder.fetch(messages, fp);
            long now = System.currentTimeMillis();
            // Evaluated once per check, so every message in this pass uses the same open/closed
            // answer.
            boolean storeOpenNow = config.isStoreOpenNow();
            for (Message message : messages) {
                EmailHeader header = header(folder, message);
                if (!looksLikeOrder(header)) {
                    continue;
                }
                // Age is floored to whole minutes and clamped at 0, so a date in the future counts
                // as 0 minutes old.
                long ageMinutes = Math.max(0L, (now - header.receivedAt) / 60000L);
                // When hours are respected and the store is closed, every order-like message is
                // counted as suppressed and skipped, whatever its age.
                if (config.respectStoreHours && !storeOpenNow) {
                    result.afterHoursOrderLike++;
                    continue;
                }
                if (ageMinutes >= config.warnMinutes) {
                    result.stuck.add(new StuckEmail(header, ageMinutes));
                }
            }
            result.mailboxOk = true;
            result.mailboxMessage = total + " inbox messages, " + result.stuck.size() + " delayed";
            if (result.afterHoursOrderLike > 0) {
                result.mailboxMessage += ", " + result.afterHoursOrderLike + " after-hours suppressed";
            }
            result.tabletOk = pingTablet();
            result.tabletMessage = config.tabletIp.isEmpty() ? "Not configured" : (result.tabletOk ? "OK" : "Offline");
            result.printerMessage = config.printerEnabled ? "Configured" : "Disabled";
            // GREEN needs no delayed orders and a reachable or unset tablet. RED needs any order
            // at or past redMinutes or an unreachable configured tablet. Anything else is YELLOW.
            // With warn 3 and red 5, one 4-minute order gives YELLOW and a 6-minute one gives RED.
            result.severity = (result.stuck.isEmpty() && (config.tabletIp.isEmpty() || result.tabletOk))
                    ? Severity.GREEN
                    : (hasRed(result.stuck) || (!config.tabletIp.isEmpty() && !result.tabletOk))
                    ? Severity.RED
                    : Severity.YELLOW;
            return result;
        } finally {
            // Closes the folder with expunge false and always closes the store, including when a
            // step above throws.
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
            store.close();
        }
    }

    /**
     * Saves the inputs first, which also queues an immediate check and clears storeHoursImported,
     * then runs the sync on the worker.
     */
    private void syncStoreHoursAsync() {
        saveSettings();
        worker.execute(new Runnable() {
            public void run() {
                syncStoreHoursIfConfigured();
            }
        });
    }

    private void importPairingAsync() {
        worker.execute(new Runnable() {
            public void run() {
                importPairing();
            }
        });
    }

    /**
     * Claims a transfer code from the server and copies the returned mailbox package into Config.
     * It saves, refreshes the inputs on the Swing thread and starts a check. Any failure is logged
     * and leaves the stored settings unchanged.
     */
    private void importPairing() {
        // Accepts only 8 letters or digits after stripping other characters; see
        // normalizeTransferCode. Anything else becomes an empty code and stops here.
        String code = normalizeTransferCode(pairingCodeField.getText());
        if (code.isEmpty()) {
            log("Enter the 8-character Transfer Code from the Android receiver first.");
            return;
        }
        try {
            String body = "{\"code\":\"" + jsonEscape(code) + "\"}";
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/api/watchdog/transfer/claim").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            applyHttpHeaders(conn, true);
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes("UTF-8"));
            int responseCode = conn.getResponseCode();
            // Error statuses are read from the error stream, so the server's failure text can be
            // logged below.
            String response = readAll(responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (responseCode < 200 || responseCode >= 300) {
                log("Transfer import failed: " + response);
                return;
            }
            // The settings must be inside a "package" object. Without it the import throws and is
            // logged as failed.
            String pkg = extractObject(response, "package");
            if (pkg.isEmpty()) {
                throw new IOException("Missing package in transfer response");
            }
            // When the package is marked encrypted, its payload string is decrypted with a key
            // derived from the same transfer code. The decrypted text is then parsed like a plain
            // package.
            if (boolJsonField(pkg, "encrypted", false)) {
                pkg = decryptTransfer(extractJsonString(pkg, "payload"), code);
            }
            // Email, host, password and license key are overwritten even when the package lacks
            // them. Keywords keep their current values when the package leaves them empty.
            config.email = extractJsonString(pkg, "email");
            config.host = extractJsonString(pkg, "host");
            config.port = intJsonField(pkg, "port", 993);
            config.folder = emptyDefault(extractJsonString(pkg, "folder"), "INBOX");
            config.password = extractJsonString(pkg, "password");
            config.subjectKeywords = emptyDefault(extractJsonString(pkg, "subjectKeywords"), config.subjectKeywords);
            config.fromKeywords = emptyDefault(extractJsonString(pkg, "fromKeywords"), config.fromKeywords);
            config.licenseKey = extractJsonString(pkg, "licenseKey");
            config.respectStoreHours = boolJsonField(pkg, "respectStoreHours", true);
            // Weekly hours are applied only when a storeHoursJson array is present; otherwise the
            // current hours stay.
            String hours = extractArray(pkg, "storeHoursJson");
            if (!hours.isEmpty()) {
                config.storeHoursJson = hours;
                config.storeHoursImported = true;
                config.applyWeeklyHoursJson(hours);
            }
            boolean saved = config.save();
            // Field updates go through invokeLater because this method runs on the worker thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    emailField.setText(config.email);
                    hostField.setText(config.host);
                    portField.setText(String.valueOf(config.port));
                    folderField.setText(config.folder);
                    passwordField.setText(config.password);
                    subjectKeywordsField.setText(config.subjectKeywords);
                    fromKeywordsField.setText(config.fromKeywords);
                    licenseKeyField.setText(config.licenseKey);
                    respectStoreHoursField.setSelected(config.respectStoreHours);
                    storeOpenField.setText(config.storeOpen);
                    storeCloseField.setText(config.storeClose);
                    storeHoursSourceLabel.setText("Imported from Android Transfer Code");
                    pairingCodeField.setText("");
                }
            });
            log(saved ? "Transfer import complete. Settings saved automatically."
                    : "Transfer import complete, but settings could not be saved to " + config.file().getAbsolutePath());
            scheduleNext(0L);
        } catch (Exception e) {
            log("Transfer import failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private void checkForUpdatesAsync() {
        worker.execute(new Runnable() {
            public void run() {
                checkForUpdates();
            }
        });
    }

    /**
     * Reads the update manifest and stores its version, download URL and SHA-256 even when the
     * version is empty. It then reports whether that version is newer than VERSION.
     */
    private void checkForUpdates() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_MANIFEST_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            applyHttpHeaders(conn, false);
            int code = conn.getResponseCode();
            String response = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code < 200 || code >= 300) {
                setUpdateStatus("Update check failed: HTTP " + code);
                return;
            }
            String latestVersion = extractJsonString(response, "version");
            String downloadUrl = extractJsonString(response, "downloadUrl");
            latestUpdateVersion = latestVersion;
            latestUpdateUrl = downloadUrl;
            latestUpdateSha256 = extractJsonString(response, "sha256");
            // An empty version means the manifest lacked a readable "version" string.
            if (latestVersion.isEmpty()) {
                setUpdateStatus("Update manifest invalid");
            } else if (compareVersion(latestVersion, VERSION) > 0) {
                setUpdateStatus("Update available: " + latestVersion);
                log("Update available: " + latestVersion + " - " + downloadUrl);
            } else {
                setUpdateStatus("Up to date: " + VERSION);
            }
        } catch (Exception e) {
            setUpdateStatus("Update check failed");
            log("Update check failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private void downloadUpdateAsync() {
        worker.execute(new Runnable() {
            public void run() {
                downloadUpdate();
            }
        });
    }

    /**
     * Downloads the update ZIP into the Downloads folder. Installed copies then verify the hash
     * and hand off to the updater; portable copies just open the folder.
     */
    private void downloadUpdate() {
        try {
            // With no URL known yet, an update check runs inline on this same worker thread. The
            // URL is tested again afterwards.
            if (latestUpdateUrl.trim().isEmpty()) {
                checkForUpdates();
            }
            if (latestUpdateUrl.trim().isEmpty()) {
                log("No update download available yet. Try Check for Update first.");
                return;
            }
            String version = latestUpdateVersion.trim().isEmpty() ? "latest" : latestUpdateVersion.trim();
            // A known version that is not newer stops the download. A blank version skips this
            // test and downloads as "latest".
            if (!latestUpdateVersion.trim().isEmpty() && compareVersion(latestUpdateVersion, VERSION) <= 0) {
                log("Already on the latest version: " + VERSION);
                return;
            }
            // Takes the text after the last slash. A URL ending in "app.zip?x=1" yields
            // "app.zip?x=1", which does not end in .zip, so a name is built from the version
            // instead.
            String fileName = latestUpdateUrl.substring(latestUpdateUrl.lastIndexOf('/') + 1);
            if (fileName.trim().isEmpty() || !fileName.endsWith(".zip")) {
                fileName = "AcmeEmailWatchdog-" + version + "-portable-win64.zip";
            }
            File downloads = downloadsDir();
            if (!downloads.exists()) {
                downloads.mkdirs();
            }
            File target = new File(downloads, fileName);
            log("Downloading update " + version + "...");
            HttpURLConnection conn = (HttpURLConnection) new URL(latestUpdateUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            applyHttpHeaders(conn, false);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                log("Update download failed: HTTP " + code);
                return;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest sees exactly the bytes written to the file, so the hash below covers the
            // saved ZIP.
            InputStream in = new DigestInputStream(conn.getInputStream(), digest);
            FileOutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
                out.close();
            }
            log("Update downloaded: " + target.getAbsolutePath());
            if (isInstalledMode()) {
                // %064x pads the hex digest to 64 characters, so digests with leading zero bytes
                // still compare correctly. A blank or different manifest hash stops the install,
                // and the ZIP stays in Downloads.
                if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(latestUpdateSha256.trim())) {
                    log("Update not installed: the download does not match the manifest's SHA-256.");
                    return;
                }
                log("Installing update and restarting watchdog...");
                launchInstalledUpdater(target);
                // The process exits right after starting the updater, so the running jar is
                // released for replacement.
                System.exit(0);
                return;
            }
            log("Portable mode: extract the ZIP and run run-watchdog.bat from the new folder.");
            try {
                java.awt.Desktop.getDesktop().open(downloads);
            } catch (Exception ignored) {
                log("Update folder: " + downloads.getAbsolutePath());
            }
        } catch (Exception e) {
            log("Update download failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    /**
     * Uses the Downloads folder in the user's home, creating it if needed. If it cannot be
     * created, it falls back to the settings folder.
     */
    private File downloadsDir() {
        File dir = new File(System.getProperty("user.home"), "Downloads");
        return dir.exists() || dir.mkdirs() ? dir : Config.dir();
    }

    /**
     * json adds a JSON Content-Type for POST bodies and asks for JSON back; otherwise any response
     * type is accepted.
     */
    private void applyHttpHeaders(HttpURLConnection conn, boolean json) {
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AcmeEmailWatchdog/" + VERSION);
        conn.setRequestProperty("Accept", json ? "application/json" : "*/*");
        conn.setRequestProperty("Cache-Control", "no-cache");
        if (json) conn.setRequestProperty("Content-Type", "application/json");
    }

    /**
     * Installed mode is marked by an .installed file beside the running jar.
     */
    private boolean isInstalledMode() {
        return new File(appDir(), ".installed").exists();
    }

    /**
     * Folder holding the running jar or classes, taken from the code source. It falls back to the
     * working directory if the location cannot be turned into a file.
     */
    private File appDir() {
        try {
            return new File(EmailWatchdog.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            return new File(".").getAbsoluteFile();
        }
    }

    /**
     * Starts the updater class from the copied jar with the ZIP path and the app folder as
     * arguments. It does not wait for it.
     */
    private void launchInstalledUpdater(File zip) throws Exception {
        File appDir = appDir();
        File currentJar = new File(appDir, "GarlenoEmailWatchdog.jar");
        // The installer runs from a copy so the original jar can be replaced.
        File updaterJar = new File(Config.dir(), "watchdog-updater.jar");
        Files.copy(currentJar.toPath(), updaterJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        List<String> cmd = Arrays.asList(
                javaExecutable(),
                "-cp", updaterJar.getAbsolutePath(),
                "com.garleno.watchdog.UpdateInstaller",
                zip.getAbsolutePath(),
                appDir.getAbsolutePath());
        new ProcessBuilder(cmd).start();
    }

    /**
     * Prefers the bundled jre\bin\javaw.exe under the app folder. Otherwise it relies on javaw
     * being on PATH.
     */
    private String javaExecutable() {
        File runtime = new File(appDir(), "jre\\bin\\javaw.exe");
        return runtime.exists() ? runtime.getAbsolutePath() : "javaw";
    }

    /**
     * Worker code calls this, so the label change is posted to the Swing thread. It is skipped if
     * the label does not exist.
     */
    private void setUpdateStatus(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (updateStatus != null) updateStatus.setText(html("Updates", text));
            }
        });
    }

    /**
     * Compares numeric parts left to right, treating missing parts as 0. Only the sign of the
     * result is meaningful. "1.4.0-rc" against "1.4.1" compares [1,4,0] with [1,4,1] and returns
     * -1; "1.2" against "1.2.0" returns 0.
     */
    private int compareVersion(String a, String b) {
        int[] av = numericVersion(a);
        int[] bv = numericVersion(b);
        for (int i = 0; i < Math.max(av.length, bv.length); i++) {
            int ai = i < av.length ? av[i] : 0;
            int bi = i < bv.length ? bv[i] : 0;
            if (ai != bi) return ai - bi;
        }
        return 0;
    }

    /**
     * Drops everything after the first hyphen, then reads each dot part through parseInt. A
     * non-number becomes 0 and values are clamped to 0..9999, so "2.x.7" gives [2,0,7] and null
     * gives [0].
     */
    private int[] numericVersion(String value) {
        String base = value == null ? "" : value.split("-", 2)[0];
        String[] parts = base.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = parseInt(parts[i], 0, 0, 9999);
        return out;
    }

    /**
     * Puts the whole crash file on the clipboard. Because writeCrash appends, this holds every
     * recorded crash, separated by "----" lines.
     */
    private void copyCrashLog() {
        try {
            File crash = crashFile();
            if (!crash.exists()) {
                log("No crash log recorded.");
                return;
            }
            String text;
            try (FileInputStream in = new FileInputStream(crash)) {
                text = readAll(in);
            }
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            log("Crash log copied to clipboard.");
        } catch (Exception e) {
            log("Could not copy crash log: " + e.getMessage());
        }
    }

    /**
     * Covers threads without their own handler. It records the crash, prints the trace, then ends
     * the process with status 1.
     */
    private static void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                writeCrash(t, e);
                e.printStackTrace();
                System.exit(1);
            }
        });
    }

    private static void writeCrash(Thread thread, Throwable error) {
        try {
            File crash = crashFile();
            // Opened in append mode so earlier crashes are kept. Any failure here is ignored so
            // the handler still reaches System.exit.
            FileOutputStream fos = new FileOutputStream(crash, true);
            PrintWriter out = new PrintWriter(fos);
            out.println("Acme Email Watchdog crash");
            out.println("version: " + VERSION);
            out.println("time: " + new Date());
            out.println("thread: " + (thread == null ? "unknown" : thread.getName()));
            StringWriter sw = new StringWriter();
            error.printStackTrace(new PrintWriter(sw));
            out.println(sw.toString());
            out.println("----");
            out.close();
        } catch (Exception ignored) {
        }
    }

    private static File crashFile() {
        return new File(Config.dir(), "last_crash.txt");
    }

    /**
     * Runs only when a license key is set. It posts the key to the license endpoint and, if the
     * response enables owner hours, applies the server's weekly schedule.
     */
    private void syncStoreHoursIfConfigured() {
        if (config.licenseKey.trim().isEmpty()) {
            return;
        }
        try {
            String body = "{\"license_key\":\"" + jsonEscape(config.licenseKey.trim())
                    + "\",\"device_id\":\"windows-watchdog\",\"app_version\":\"watchdog-" + VERSION + "\"}";
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + "/api/license/verify").openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            applyHttpHeaders(conn, true);
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes("UTF-8"));
            int code = conn.getResponseCode();
            String response = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code < 200 || code >= 300) {
                log("Store hours sync skipped: server returned HTTP " + code);
                return;
            }
            // A plain substring test, so the response must contain exactly
            // "owner_hours_enabled":true with no space after the colon.
            boolean enabled = response.contains("\"owner_hours_enabled\":true");
            // The schedule arrives as a JSON string, so extractJsonString unescapes it into the
            // array text that applyWeeklyHoursJson expects.
            String hoursJson = extractJsonString(response, "owner_hours_json");
            if (!enabled || hoursJson.trim().isEmpty()) {
                log("Store hours sync: no server schedule, using local fallback.");
                return;
            }
            // A parsed schedule forces store-hour filtering on and marks the hours as imported.
            // This replaces any manual hours saved since the last sync.
            if (config.applyWeeklyHoursJson(hoursJson)) {
                config.respectStoreHours = true;
                config.storeHoursImported = true;
                config.save();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        respectStoreHoursField.setSelected(true);
                        storeOpenField.setText(config.storeOpen);
                        storeCloseField.setText(config.storeClose);
                        storeHoursSourceLabel.setText("Imported from Android/admin sync");
                    }
                });
                log("Store hours synced automatically from receiver server.");
            } else {
                log("Store hours sync failed: server schedule could not be parsed.");
            }
        } catch (Exception e) {
            log("Store hours sync failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    /**
     * A null stream (getErrorStream can return null) gives an empty string. Bytes are decoded as
     * UTF-8, and the stream is left open.
     */
    private String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    /**
     * Escapes only backslashes and double quotes. That is all the code and license-key values
     * built into request bodies here are escaped for.
     */
    private String jsonEscape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String extractJsonString(String json, String field) {
        String marker = "\"" + field + "\":";
        int start = json.indexOf(marker);
        if (start < 0) return "";
        int quote = json.indexOf('"', start + marker.length());
        if (quote < 0) return "";
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        for (int i = quote + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escaped) {
                if (c == 'n') out.append('\n');
                else if (c == 'r') out.append('\r');
                else if (c == 't') out.append('\t');
                else out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                break;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * The payload is Base64 of IV plus ciphertext. A decoded payload under 16 bytes makes
     * copyOfRange throw, and importPairing logs that as a failed import.
     */
    private String decryptTransfer(String payload, String code) throws Exception {
        byte[] all = Base64.getDecoder().decode(payload);
        // The first 16 bytes are the IV, the rest is the ciphertext.
        byte[] iv = Arrays.copyOfRange(all, 0, 16);
        byte[] ct = Arrays.copyOfRange(all, 16, all.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, transferKey(code), new IvParameterSpec(iv));
        return new String(cipher.doFinal(ct), "UTF-8");
    }

    /**
     * Upper-cases and strips everything but letters and digits, then inserts a hyphen after the
     * fourth character. "ab12 cd34" becomes "AB12-CD34"; any length other than 8 gives "".
     */
    private String normalizeTransferCode(String value) {
        String raw = value == null ? "" : value.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (raw.length() != 8) return "";
        return raw.substring(0, 4) + "-" + raw.substring(4);
    }

    /**
     * Hashes a fixed prefix plus the upper-cased code with SHA-256, giving a 32-byte AES key. The
     * sender must derive its key the same way for decryption to work.
     */
    private SecretKeySpec transferKey(String code) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return new SecretKeySpec(sha.digest(("garleno-watchdog-transfer|" + code.trim().toUpperCase(Locale.US)).getBytes("UTF-8")), "AES");
    }

    private String extractObject(String json, String field) {
        return extractBalanced(json, field, '{', '}');
    }

    private String extractArray(String json, String field) {
        return extractBalanced(json, field, '[', ']');
    }

    /**
     * Finds the first "field": and the next opening bracket after it. It returns the text up to
     * the matching closing bracket, so "package":{"a":{"b":1}} gives {"a":{"b":1}}. Missing or
     * unterminated input gives "".
     */
    private String extractBalanced(String json, String field, char open, char close) {
        String marker = "\"" + field + "\":";
        int start = json.indexOf(marker);
        if (start < 0) return "";
        start = json.indexOf(open, start + marker.length());
        if (start < 0) return "";
        // Track nesting depth, ignoring brackets inside quoted strings.
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escaped) {
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                inString = !inString;
            } else if (!inString) {
                if (c == open) depth++;
                else if (c == close && --depth == 0) return json.substring(start, i + 1);
            }
        }
        return "";
    }

    /**
     * Delegates to Config's digit reader, so the same formatting rules apply; see intFieldStatic.
     */
    private int intJsonField(String json, String field, int fallback) {
        return Config.intFieldStatic(json, field, fallback);
    }

    /**
     * The literal must follow the colon directly. "x":true gives true, while "x": true or
     * "x":"true" gives the fallback.
     */
    private boolean boolJsonField(String json, String field, boolean fallback) {
        String marker = "\"" + field + "\":";
        int index = json.indexOf(marker);
        if (index < 0) return fallback;
        int start = index + marker.length();
        if (json.startsWith("true", start)) return true;
        if (json.startsWith("false", start)) return false;
        return fallback;
    }

    /**
     * Builds a key that stays the same across checks so alert throttling can recognise a message
     * again. A positive UID is used first, then Message-ID, then subject plus timestamp.
     */
    private EmailHeader header(Folder folder, Message message) throws Exception {
        long uid = -1L;
        if (folder instanceof UIDFolder) {
            uid = ((UIDFolder) folder).getUID(message);
        }
        String messageId = first(message.getHeader("Message-ID"));
        String subject = message.getSubject() == null ? "" : message.getSubject();
        String from = "";
        if (message.getFrom() != null && message.getFrom().length > 0) {
            from = InternetAddress.toString(message.getFrom());
        }
        // Falls back from received date to sent date, then to the current time, which makes the
        // age 0 minutes.
        Date received = message.getReceivedDate();
        if (received == null) {
            received = message.getSentDate();
        }
        long receivedAt = received == null ? System.currentTimeMillis() : received.getTime();
        String key = uid > 0L ? "uid:" + uid : "msg:" + (messageId == null ? subject + ":" + receivedAt : messageId);
        return new EmailHeader(key, subject, from, receivedAt);
    }

    private String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    /**
     * Case-insensitive substring match on subject or sender against the comma lists. "New Order
     * #51" matches "order". If both lists are empty, nothing counts as an order.
     */
    private boolean looksLikeOrder(EmailHeader header) {
        String subject = header.subject.toLowerCase(Locale.US);
        String from = header.from.toLowerCase(Locale.US);
        return containsAny(subject, splitKeywords(config.subjectKeywords))
                || containsAny(from, splitKeywords(config.fromKeywords));
    }

    /**
     * Splits on commas, trims and lower-cases each word, and drops empty entries. "Order, ,Pickup"
     * gives [order, pickup].
     */
    private List<String> splitKeywords(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> words = new ArrayList<String>();
        String[] parts = value.split(",");
        for (String part : parts) {
            String word = part.trim().toLowerCase(Locale.US);
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private boolean containsAny(String text, List<String> words) {
        for (String word : words) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any delayed email has reached the urgent threshold redMinutes.
     */
    private boolean hasRed(List<StuckEmail> stuck) {
        for (StuckEmail email : stuck) {
            if (email.ageMinutes >= config.redMinutes) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank tablet address counts as reachable. Otherwise it uses InetAddress.isReachable with a
     * 2.5-second timeout, and a name that cannot be resolved counts as offline.
     */
    private boolean pingTablet() {
        if (config.tabletIp.isEmpty()) {
            return true;
        }
        try {
            return InetAddress.getByName(config.tabletIp).isReachable(2500);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Applies a result on the Swing thread: status colour, tiles, then per-email alerts. A failed
     * mailbox with no delayed emails shows only in the tile, since the loop has nothing to handle.
     */
    private void applyResult(final CheckResult result) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                severity = result.severity;
                updateSeverity(result.severity);
                mailboxStatus.setText(html("Order inbox", result.mailboxOk ? result.mailboxMessage : "Failed: " + result.mailboxMessage));
                tabletStatus.setText(html("Tablet", result.tabletMessage));
                printerStatus.setText(html("Printed warning", result.printerMessage));
                if (result.stuck.isEmpty() && result.mailboxOk) {
                    log("Mailbox OK: " + result.mailboxMessage);
                } else {
                    for (StuckEmail email : result.stuck) {
                        handleStuck(email);
                    }
                }
            }
        });
    }

    /**
     * Logs every delayed email on every check, but alerts at most once per repeatMinutes for each
     * key. With repeat 10 and an alert at 12:00, checks until 12:09 only log, and 12:10 alerts
     * again.
     */
    private void handleStuck(StuckEmail email) {
        String message = "Possible stuck order: " + email.header.subject + " (" + email.ageMinutes + " min old)";
        log(message);
        long now = System.currentTimeMillis();
        Long lastAlert = lastAlertAt.get(email.header.key);
        if (lastAlert == null || now - lastAlert >= config.repeatMinutes * 60000L) {
            lastAlertAt.put(email.header.key, now);
            Toolkit.getDefaultToolkit().beep();
            showAlertBanner(message);
            if (trayIcon != null) {
                trayIcon.displayMessage("Acme Email Watchdog", message, TrayIcon.MessageType.WARNING);
            }
        }
        // Printing is throttled separately: age must reach printAfterMinutes, and repeats wait
        // printRepeatMinutes. The socket work runs on the worker rather than the Swing thread.
        if (config.printerEnabled && email.ageMinutes >= config.printAfterMinutes) {
            Long lastPrint = lastPrintAt.get(email.header.key);
            if (lastPrint == null || now - lastPrint >= config.printRepeatMinutes * 60000L) {
                lastPrintAt.put(email.header.key, now);
                worker.execute(new Runnable() {
                    public void run() {
                        printWarning(email);
                    }
                });
            }
        }
    }

    /**
     * Sets the dot colour, title and tray tooltip from the severity. UNKNOWN falls through to the
     * muted colour and the starting title.
     */
    private void updateSeverity(Severity value) {
        Color color = value == Severity.GREEN ? OK : value == Severity.YELLOW ? WARN : value == Severity.RED ? BAD : MUTED;
        statusDot.setForeground(color);
        String title = value == Severity.GREEN ? tr("Backup monitor OK", "\u5907\u7528\u770B\u62A4\u6B63\u5E38")
                : value == Severity.YELLOW ? tr("Please check orders", "\u8BF7\u68C0\u67E5\u8BA2\u5355")
                : value == Severity.RED ? tr("Action needed", "\u9700\u8981\u5904\u7406")
                : tr("Starting backup monitor", "\u6B63\u5728\u542F\u52A8\u5907\u7528\u770B\u62A4");
        statusTitle.setText(title);
        if (trayIcon != null) {
            trayIcon.setToolTip("Acme Email Watchdog - " + title);
        }
    }

    /**
     * Builds the dialog once and reuses it, and each alert replaces its text. It sits 28 px from
     * the right edge and 42 px from the top, so a 1920-wide screen gives x = 1372, never less than
     * 20.
     */
    private void showAlertBanner(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (alertDialog == null) {
                    buildAlertDialog();
                }
                alertDialogMessage.setText("<html><b>" + escape(tr("Check the order tablet now", "\u8BF7\u9A6C\u4E0A\u68C0\u67E5\u8BA2\u5355\u5E73\u677F")) + "</b><br>"
                        + escape(message) + "</html>");
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                int width = 520;
                int height = 112;
                alertDialog.setSize(width, height);
                alertDialog.setLocation(Math.max(20, screen.width - width - 28), 42);
                alertDialog.setVisible(true);
                alertDialog.toFront();
            }
        });
    }

    /**
     * The dialog is non-modal, undecorated and always on top, so it stays visible over other
     * windows without blocking the frame.
     */
    private void buildAlertDialog() {
        alertDialog = new JDialog(frame, false);
        alertDialog.setUndecorated(true);
        alertDialog.setAlwaysOnTop(true);
        JPanel panel = new JPanel(new BorderLayout(12, 10));
        panel.setBackground(new Color(127, 29, 29));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(248, 113, 113), 2),
                BorderFactory.createEmptyBorder(12, 14, 12, 14)));
        JLabel icon = new JLabel("!");
        icon.setOpaque(true);
        icon.setHorizontalAlignment(JLabel.CENTER);
        icon.setBackground(new Color(254, 226, 226));
        icon.setForeground(new Color(127, 29, 29));
        icon.setFont(new Font("Dialog", Font.BOLD, 22));
        icon.setPreferredSize(new Dimension(42, 42));
        alertDialogMessage = new JLabel();
        alertDialogMessage.setForeground(Color.WHITE);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        JButton open = button(tr("Open", "\u6253\u5F00"));
        JButton close = button(tr("Dismiss", "\u5173\u95ED"));
        open.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                alertDialog.setVisible(false);
                showFrame();
            }
        });
        close.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                alertDialog.setVisible(false);
            }
        });
        buttons.add(open);
        buttons.add(close);
        panel.add(icon, BorderLayout.WEST);
        panel.add(alertDialogMessage, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        alertDialog.setContentPane(panel);
    }

    /**
     * Builds a two-line status tile with both parts HTML-escaped.
     */
    private String html(String title, String value) {
        return "<html><span style='color:#91a0ab'>" + escape(title) + "</span><br><b>" + escape(value) + "</b></html>";
    }

    /**
     * Replaces & first, so the &lt; and &gt; made afterwards are not escaped a second time.
     */
    private String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Chinese text is used only when the extra language is both enabled and selected.
     */
    private String tr(String en, String zh) {
        return config.chineseEnabled && config.chinese ? zh : en;
    }

    /**
     * Called every second on the Swing thread. The countdown is floored to whole seconds and never
     * shown below 0, and it reads "Checking now" while a check runs.
     */
    private void refreshClockLabels() {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        lastCheck.setText(html("Last check", lastCheckMs <= 0L ? "Never" : time.format(new Date(lastCheckMs))));
        long seconds = Math.max(0L, (nextCheckMs - System.currentTimeMillis()) / 1000L);
        nextCheck.setText(html("Next check", checking ? "Checking now" : seconds + "s"));
    }

    /**
     * Reuses performMailboxCheck but only logs the outcome. It never calls applyResult, so no
     * alerts, status changes or throttling happen here.
     */
    private void runSelfTest() {
        worker.execute(new Runnable() {
            public void run() {
                log("Running self test...");
                try {
                    CheckResult result = performMailboxCheck();
                    log("IMAP self test: " + (result.mailboxOk ? "OK - " : "FAILED - ") + result.mailboxMessage);
                    log("Tablet self test: " + result.tabletMessage);
                    log("Printer self test: " + (config.printerEnabled ? testPrinterConnection() : "disabled"));
                    Toolkit.getDefaultToolkit().beep();
                } catch (Exception e) {
                    log("Self test failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
                }
            }
        });
    }

    /**
     * Sends a fixed test ticket through sendPrinter when printer alerts are enabled.
     */
    private void testPrinter() {
        worker.execute(new Runnable() {
            public void run() {
                if (!config.printerEnabled) {
                    log("Printer test skipped: printer alerts are disabled.");
                    return;
                }
                try {
                    sendPrinter("*** ACME WATCHDOG TEST ***\n\nPrinter warning tickets are enabled.\nThis is only a test.\n\n");
                    log("Printer test sent.");
                } catch (Exception e) {
                    log("Printer test failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Only opens and closes a TCP connection with a 3-second timeout; nothing is printed.
     */
    private String testPrinterConnection() {
        if (config.printerIp.isEmpty()) {
            return "missing printer IP";
        }
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(config.printerIp, config.printerPort), 3000);
            socket.close();
            return "OK";
        } catch (Exception e) {
            return "FAILED - " + e.getMessage();
        }
    }

    /**
     * Builds a short ticket with the mailbox, subject (cut to 42 characters) and age, and sends it
     * to the printer. Failures are logged, not thrown.
     */
    private void printWarning(StuckEmail email) {
        try {
            String text = "*** ORDER RECEIVER WARNING ***\n\n"
                    + "Possible order email not processed.\n\n"
                    + "Mailbox: " + config.email + "\n"
                    + "Subject: " + trim(email.header.subject, 42) + "\n"
                    + "Age: " + email.ageMinutes + " minutes\n\n"
                    + "Check tablet Wi-Fi / receiver app now.\n\n";
            sendPrinter(text);
            log("Printed warning ticket for: " + email.header.subject);
        } catch (Exception e) {
            log("Warning ticket failed: " + e.getMessage());
        }
    }

    /**
     * Sends raw bytes over TCP to the configured printer port (9100 by default). Text is encoded
     * as US-ASCII, so non-ASCII characters print as '?'.
     */
    private void sendPrinter(String text) throws IOException {
        if (config.printerIp.isEmpty()) {
            throw new IOException("printer IP is blank");
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(config.printerIp, config.printerPort), 5000);
            // ESC @ resets the printer before the ticket text.
            byte[] init = new byte[] { 0x1B, 0x40 };
            socket.getOutputStream().write(init);
            socket.getOutputStream().write(text.getBytes(Charset.forName("US-ASCII")));
            // Feed a few lines, then GS V B 0 cuts the paper.
            socket.getOutputStream().write(new byte[] { '\n', '\n', '\n', 0x1D, 'V', 'B', 0x00 });
            socket.getOutputStream().flush();
        } finally {
            socket.close();
        }
    }

    /**
     * Shortens to exactly max characters with a trailing ellipsis. A 50-character subject with max
     * 42 becomes its first 39 characters plus "...".
     */
    private String trim(String value, int max) {
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max - 3) + "...";
    }

    /**
     * Opens the settings folder in the desktop file browser, or logs its path if that fails.
     */
    private void openConfigFolder() {
        try {
            java.awt.Desktop.getDesktop().open(Config.dir());
        } catch (Exception e) {
            log("Config folder: " + Config.dir().getAbsolutePath());
        }
    }

    /**
     * Only acts on Windows. It creates (with /F to overwrite) or deletes a scheduled logon task
     * that runs the jar with its two library jars on the classpath. The calling thread waits for
     * schtasks to exit and logs its exit code.
     */
    private void configureStartup(boolean enabled) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.US);
        if (!os.contains("win")) {
            return;
        }
        try {
            File jar = new File(EmailWatchdog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File root = jar.getParentFile();
            String cp = jar.getAbsolutePath() + File.pathSeparator
                    + new File(root, "lib\\android-mail-1.6.7.jar").getAbsolutePath() + File.pathSeparator
                    + new File(root, "lib\\android-activation-1.6.7.jar").getAbsolutePath();
            List<String> cmd;
            if (enabled) {
                String action = "javaw -cp \"" + cp + "\" com.garleno.watchdog.EmailWatchdog";
                cmd = Arrays.asList("schtasks", "/Create", "/TN", "Garleno Email Watchdog", "/SC", "ONLOGON", "/TR", action, "/F");
            } else {
                cmd = Arrays.asList("schtasks", "/Delete", "/TN", "Garleno Email Watchdog", "/F");
            }
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            int exit = p.waitFor();
            log("Windows startup " + (enabled ? "enabled" : "disabled") + " (schtasks exit " + exit + ").");
        } catch (Exception e) {
            log("Could not update Windows startup: " + e.getMessage());
        }
    }

    /**
     * Parses and clamps to min..max; any parse failure, including null, returns fallback
     * unclamped. For example, ("0", 60, 30, 3600) gives 30, and ("x", 60, 30, 3600) gives 60.
     */
    private int parseInt(String value, int fallback, int min, int max) {
        try {
            int n = Integer.parseInt(value.trim());
            return Math.max(min, Math.min(max, n));
        } catch (Exception e) {
            return fallback;
        }
    }

    private String emptyDefault(String value, String fallback) {
        String v = value == null ? "" : value.trim();
        return v.isEmpty() ? fallback : v;
    }

    /**
     * Accepts one or two hour digits and two minute digits. "9:30" passes and "9.30" falls back;
     * "25:99" passes here, and minutes() later clamps it to 23:59.
     */
    private String normalizeTime(String value, String fallback) {
        String v = value == null ? "" : value.trim();
        return v.matches("\\d{1,2}:\\d{2}") ? v : fallback;
    }

    /**
     * Appends a timestamped line on the Swing thread, and rewrites the heartbeat file on the
     * calling thread each time.
     */
    private void log(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String line = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + message + "\n";
                if (log != null) {
                    log.append(line);
                }
            }
        });
        writeHeartbeat(message);
    }

    /**
     * Overwrites the heartbeat file with the time, current severity and latest log message. Write
     * errors are ignored.
     */
    private void writeHeartbeat(String last) {
        try {
            File heartbeat = new File(Config.dir(), "last_heartbeat.txt");
            FileOutputStream fos = new FileOutputStream(heartbeat);
            fos.write(("time=" + new Date() + "\nstatus=" + severity + "\nlast=" + last + "\n").getBytes("UTF-8"));
            fos.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * UNKNOWN is the state before the first check finishes.
     */
    private enum Severity {
        UNKNOWN, GREEN, YELLOW, RED
    }

    /**
     * Header fields of one message; subject and sender are never null after construction.
     */
    private static class EmailHeader {
        final String key;
        final String subject;
        final String from;
        final long receivedAt;

        EmailHeader(String key, String subject, String from, long receivedAt) {
            this.key = key;
            this.subject = subject == null ? "" : subject;
            this.from = from == null ? "" : from;
            this.receivedAt = receivedAt;
        }
    }

    private static class StuckEmail {
        final EmailHeader header;
        final long ageMinutes;

        StuckEmail(EmailHeader header, long ageMinutes) {
            this.header = header;
            this.ageMinutes = ageMinutes;
        }
    }

    /**
     * Outcome of one mailbox pass. Defaults treat the tablet as fine and the severity as UNKNOWN
     * until performMailboxCheck or checkMailbox sets them.
     */
    private static class CheckResult {
        boolean mailboxOk;
        String mailboxMessage = "Unknown";
        int afterHoursOrderLike = 0;
        boolean tabletOk = true;
        String tabletMessage = "Not configured";
        String printerMessage = "Disabled";
        Severity severity = Severity.UNKNOWN;
        final List<StuckEmail> stuck = new ArrayList<StuckEmail>();
    }

    /**
     * Settings with their defaults, used when there is no file or a key is missing. Passwords are
     * stored encrypted under a key tied to the current OS user.
     */
    private static class Config {
        String email = "";
        String host = "imap.gmail.com";
        int port = 993;
        String folder = "INBOX";
        String password = "";
        String subjectKeywords = "order,new order,pickup,delivery";
        String fromKeywords = "ubereats,doordash,grubhub,chowbus,hungrypanda,fantuan,square,toast";
        String licenseKey = "";
        String tabletIp = "";
        int scanLatest = 50;
        int checkIntervalSec = 60;
        int warnMinutes = 3;
        int redMinutes = 5;
        int repeatMinutes = 10;
        boolean printerEnabled = false;
        String printerIp = "";
        int printerPort = 9100;
        int printAfterMinutes = 5;
        int printRepeatMinutes = 15;
        boolean respectStoreHours = true;
        String storeOpen = "10:00";
        String storeClose = "22:00";
        String storeHoursJson = "";
        boolean storeHoursImported = false;
        boolean startWithWindows = true;
        boolean chineseEnabled = false;
        boolean chinese = false;

        /**
         * Creates the folder on every call if it is missing.
         */
        static File dir() {
            File dir = new File(System.getProperty("user.home"), ".garleno-email-watchdog");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }

        File file() {
            return new File(dir(), "watchdog.properties");
        }

        /**
         * A missing file keeps the defaults, and any read error is ignored. The selected language
         * is restored only while the extra language is enabled.
         */
        void load() {
            File f = file();
            if (!f.exists()) {
                return;
            }
            Properties p = new Properties();
            try {
                FileInputStream in = new FileInputStream(f);
                p.load(in);
                in.close();
                email = p.getProperty("email", email);
                host = p.getProperty("host", host);
                port = intProp(p, "port", port);
                folder = p.getProperty("folder", folder);
                password = decrypt(p.getProperty("password", ""));
                subjectKeywords = p.getProperty("subjectKeywords", subjectKeywords);
                fromKeywords = p.getProperty("fromKeywords", fromKeywords);
                licenseKey = p.getProperty("licenseKey", licenseKey);
                tabletIp = p.getProperty("tabletIp", tabletIp);
                scanLatest = intProp(p, "scanLatest", scanLatest);
                checkIntervalSec = intProp(p, "checkIntervalSec", checkIntervalSec);
                warnMinutes = intProp(p, "warnMinutes", warnMinutes);
                redMinutes = intProp(p, "redMinutes", redMinutes);
                repeatMinutes = intProp(p, "repeatMinutes", repeatMinutes);
                printerEnabled = boolProp(p, "printerEnabled", printerEnabled);
                printerIp = p.getProperty("printerIp", printerIp);
                printerPort = intProp(p, "printerPort", printerPort);
                printAfterMinutes = intProp(p, "printAfterMinutes", printAfterMinutes);
                printRepeatMinutes = intProp(p, "printRepeatMinutes", printRepeatMinutes);
                respectStoreHours = boolProp(p, "respectStoreHours", respectStoreHours);
                storeOpen = p.getProperty("storeOpen", storeOpen);
                storeClose = p.getProperty("storeClose", storeClose);
                storeHoursJson = p.getProperty("storeHoursJson", storeHoursJson);
                storeHoursImported = boolProp(p, "storeHoursImported", storeHoursImported);
                startWithWindows = boolProp(p, "startWithWindows", startWithWindows);
                chineseEnabled = boolProp(p, "chineseEnabled", chineseEnabled);
                chinese = chineseEnabled && boolProp(p, "chinese", chinese);
            } catch (Exception ignored) {
            }
        }

        /**
         * Writes every setting with the password encrypted. It returns false instead of throwing
         * when the file cannot be written.
         */
        boolean save() {
            Properties p = new Properties();
            p.setProperty("email", email);
            p.setProperty("host", host);
            p.setProperty("port", String.valueOf(port));
            p.setProperty("folder", folder);
            p.setProperty("password", encrypt(password));
            p.setProperty("subjectKeywords", subjectKeywords);
            p.setProperty("fromKeywords", fromKeywords);
            p.setProperty("licenseKey", licenseKey);
            p.setProperty("tabletIp", tabletIp);
            p.setProperty("scanLatest", String.valueOf(scanLatest));
            p.setProperty("checkIntervalSec", String.valueOf(checkIntervalSec));
            p.setProperty("warnMinutes", String.valueOf(warnMinutes));
            p.setProperty("redMinutes", String.valueOf(redMinutes));
            p.setProperty("repeatMinutes", String.valueOf(repeatMinutes));
            p.setProperty("printerEnabled", String.valueOf(printerEnabled));
            p.setProperty("printerIp", printerIp);
            p.setProperty("printerPort", String.valueOf(printerPort));
            p.setProperty("printAfterMinutes", String.valueOf(printAfterMinutes));
            p.setProperty("printRepeatMinutes", String.valueOf(printRepeatMinutes));
            p.setProperty("respectStoreHours", String.valueOf(respectStoreHours));
            p.setProperty("storeOpen", storeOpen);
            p.setProperty("storeClose", storeClose);
            p.setProperty("storeHoursJson", storeHoursJson);
            p.setProperty("storeHoursImported", String.valueOf(storeHoursImported));
            p.setProperty("startWithWindows", String.valueOf(startWithWindows));
            p.setProperty("chineseEnabled", String.valueOf(chineseEnabled));
            p.setProperty("chinese", String.valueOf(chineseEnabled && chinese));
            try {
                FileOutputStream out = new FileOutputStream(file());
                p.store(out, "Acme Email Watchdog settings");
                out.close();
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * A missing key parses the fallback itself, and malformed text returns the fallback.
         */
        static int intProp(Properties p, String key, int fallback) {
            try {
                return Integer.parseInt(p.getProperty(key, String.valueOf(fallback)).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        /**
         * Boolean.parseBoolean means any stored text other than "true" (ignoring case) reads as
         * false, not as the fallback.
         */
        static boolean boolProp(Properties p, String key, boolean fallback) {
            return Boolean.parseBoolean(p.getProperty(key, String.valueOf(fallback)));
        }

        /**
         * Imported weekly hours are used first. Otherwise the single open/close pair is compared
         * in minutes since midnight: 10:00 to 22:00 is open from 600 to 1319. An overnight 18:00
         * to 02:00 is open when now is at least 1080 or below 120, and equal times mean always
         * open.
         */
        boolean isStoreOpenNow() {
            if (!respectStoreHours) {
                return true;
            }
            if (storeHoursImported && storeHoursJson != null && !storeHoursJson.trim().isEmpty()) {
                Boolean weekly = isOpenForWeeklyJson(storeHoursJson);
                if (weekly != null) {
                    return weekly;
                }
            }
            int open = minutes(storeOpen, 10 * 60);
            int close = minutes(storeClose, 22 * 60);
            Calendar c = Calendar.getInstance();
            int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            if (open == close) {
                return true;
            }
            if (open < close) {
                return now >= open && now < close;
            }
            return now >= open || now < close;
        }

        /**
         * Needs both "open" and "close" keys. It keeps the JSON and copies today's times into
         * storeOpen and storeClose. DAY_OF_WEEK minus 1 makes the first object Sunday. It returns
         * true even when today's entry is missing.
         */
        boolean applyWeeklyHoursJson(String json) {
            if (json == null || !json.contains("\"open\"") || !json.contains("\"close\"")) {
                return false;
            }
            storeHoursJson = json;
            Day today = dayFromJson(json, Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
            if (today != null) {
                storeOpen = hhmm(today.open);
                storeClose = hhmm(today.close);
            }
            return true;
        }

        /**
         * Times are minutes since midnight, and close not after open means the hours run past
         * midnight. With today 1080 to 120, 19:00 is open. At 01:00, yesterday's overnight span
         * covers it if yesterday was marked on.
         */
        Boolean isOpenForWeeklyJson(String json) {
            Calendar c = Calendar.getInstance();
            int day = c.get(Calendar.DAY_OF_WEEK) - 1;
            int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
            Day today = dayFromJson(json, day);
            if (today != null && today.on) {
                if (today.close <= today.open) {
                    if (now >= today.open) return Boolean.TRUE;
                } else if (now >= today.open && now < today.close) {
                    return Boolean.TRUE;
                }
            }
            // Yesterday's hours may run past midnight into today.
            Day yesterday = dayFromJson(json, (day + 6) % 7);
            if (yesterday != null && yesterday.on && yesterday.close <= yesterday.open && now < yesterday.close) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        /**
         * Walks the text object by object, matching each '{' with the next '}', so each day must
         * be a flat object without nested braces. Missing times default to 09:00 and 21:00, a day
         * counts as on unless it contains "on":false, and an index past the last object gives
         * null.
         */
        Day dayFromJson(String json, int index) {
            try {
                int from = 0;
                for (int i = 0; i <= index; i++) {
                    int start = json.indexOf('{', from);
                    if (start < 0) {
                        return null;
                    }
                    int end = json.indexOf('}', start);
                    if (end < 0) {
                        return null;
                    }
                    if (i == index) {
                        String one = json.substring(start, end + 1);
                        return new Day(!one.contains("\"on\":false"), intField(one, "open", 9 * 60), intField(one, "close", 21 * 60));
                    }
                    from = end + 1;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        int intField(String one, String key, int fallback) {
            return intFieldStatic(one, key, fallback);
        }

        /**
         * Reads only the digits right after the colon. "open":600 gives 600, while "open": 600 or
         * "open":-5 finds no digits and returns the fallback.
         */
        static int intFieldStatic(String one, String key, int fallback) {
            try {
                String marker = "\"" + key + "\":";
                int i = one.indexOf(marker);
                if (i < 0) {
                    return fallback;
                }
                i += marker.length();
                StringBuilder out = new StringBuilder();
                while (i < one.length() && Character.isDigit(one.charAt(i))) {
                    out.append(one.charAt(i++));
                }
                return Integer.parseInt(out.toString());
            } catch (Exception e) {
                return fallback;
            }
        }

        /**
         * Wraps into one day, including negative values. 1500 becomes "01:00" and -30 becomes
         * "23:30".
         */
        String hhmm(int minutes) {
            int m = ((minutes % 1440) + 1440) % 1440;
            return String.format(Locale.US, "%02d:%02d", m / 60, m % 60);
        }

        /**
         * open and close are minutes since midnight; on is false for a day marked closed.
         */
        static class Day {
            final boolean on;
            final int open;
            final int close;

            Day(boolean on, int open, int close) {
                this.on = on;
                this.open = open;
                this.close = close;
            }
        }

        /**
         * Hours are clamped to 0..23 and minutes to 0..59. "7:5" gives 425 and "25:99" gives 1439,
         * while text without a colon gives the fallback.
         */
        static int minutes(String value, int fallback) {
            try {
                String[] parts = value.split(":");
                int h = Math.max(0, Math.min(23, Integer.parseInt(parts[0])));
                int m = Math.max(0, Math.min(59, Integer.parseInt(parts[1])));
                return h * 60 + m;
            } catch (Exception e) {
                return fallback;
            }
        }

        /**
         * Stores "enc:" plus Base64 of a random IV followed by AES-CBC ciphertext. Any failure
         * stores an empty value, so the password would be lost from the file.
         */
        static String encrypt(String value) {
            if (value == null || value.isEmpty()) {
                return "";
            }
            try {
                // A random IV is stored in front of the ciphertext.
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
                byte[] data = cipher.doFinal(value.getBytes("UTF-8"));
                byte[] payload = new byte[iv.length + data.length];
                System.arraycopy(iv, 0, payload, 0, iv.length);
                System.arraycopy(data, 0, payload, iv.length, data.length);
                return "enc:" + Base64.getEncoder().encodeToString(payload);
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Text without the enc: prefix is returned as is, so a hand-written plain password still
         * loads and gets encrypted on the next save. Any decryption failure yields an empty
         * password.
         */
        static String decrypt(String value) {
            if (value == null || value.isEmpty()) {
                return "";
            }
            if (!value.startsWith("enc:")) {
                return value;
            }
            try {
                byte[] all = Base64.getDecoder().decode(value.substring(4));
                byte[] iv = Arrays.copyOfRange(all, 0, 16);
                byte[] data = Arrays.copyOfRange(all, 16, all.length);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
                return new String(cipher.doFinal(data), "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Derives a 32-byte AES key by hashing user name, home folder and OS name. A file moved to
         * another account or machine therefore gets a different key.
         */
        static SecretKeySpec key() throws Exception {
            String material = System.getProperty("user.name", "") + "|"
                    + System.getProperty("user.home", "") + "|"
                    + System.getProperty("os.name", "");
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return new SecretKeySpec(sha.digest(material.getBytes("UTF-8")), "AES");
        }
    }
}
