/*
 * Runs a desktop backup monitor that polls an IMAP mailbox for order-like emails. When such mail
 * sits too long or a tablet stops answering, it warns staff with beeps, an always-on-top banner,
 * tray messages and optional printed tickets. The Swing event thread owns the widgets and the
 * alert bookkeeping maps, while one scheduled worker thread runs checks, imports, store-hours
 * syncs, update work and print jobs one after another. A check goes from scheduleNext to
 * checkMailbox, which syncs store hours and calls performMailboxCheck to build a CheckResult;
 * applyResult then hands it to handleStuck, handleTabletOffline and escalateIssue on the event
 * thread, and checkMailbox reschedules itself. Settings move between the widgets and the nested
 * Config through saveSettings, a transfer-code import or a server sync, and Config.save writes
 * them to a properties file with the mail password encrypted.
 */
package com.garleno.watchdog;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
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
import java.awt.event.ActionEvent;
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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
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
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;

public class EmailWatchdog {

  /**
   * Compared against the manifest's version by compareVersion, and also sent in the User-Agent,
   * the license verify request and crash reports; only its numeric segments before any hyphen
   * decide update order.
   */
  private static final String VERSION = "0.3.0-beta";
  /**
   * The backend base address can be replaced at launch with the watchdog.server system property.
   * It is read once when the class loads, so changing the property later affects neither SERVER
   * nor the manifest address built from it.
   */
  private static final String SERVER = System.getProperty("watchdog.server", "https://orders-backend.example");
  private static final String UPDATE_MANIFEST_URL = SERVER + "/watchdog/latest.json";

  /**
   * Status colours: updateSeverity maps GREEN, YELLOW and RED to these three and uses MUTED for
   * UNKNOWN, while BG, PANEL and TEXT style the dark window.
   */
  private static final Color OK = new Color(34, 197, 94);
  private static final Color WARN = new Color(245, 158, 11);
  private static final Color BAD = new Color(239, 68, 68);
  private static final Color BG = new Color(16, 22, 31);
  private static final Color PANEL = new Color(25, 33, 45);
  private static final Color TEXT = new Color(232, 238, 245);
  private static final Color MUTED = new Color(145, 158, 171);

  /**
   * Single settings object shared by the event thread and the worker. Every widget is built from
   * it, and saveSettings, importPairing and the store-hours sync write back into it.
   */
  private final Config config = new Config();
  /**
   * One thread runs all background work in submission order, so a long update download or import
   * delays the next mailbox check until it finishes.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Per-issue bookkeeping keyed by an email header key or "tablet:offline": the last alert time,
   * the last printed ticket time and the highest escalation stage reached. Only event-thread code
   * (applyResult and the helpers it calls) reads or changes these maps, so they need no locking.
   */
  private final Map<String, Long> lastAlertAt = new HashMap<String, Long>();
  private final Map<String, Long> lastPrintAt = new HashMap<String, Long>();
  private final Map<String, Integer> escalationStage = new HashMap<String, Integer>();

  private JFrame frame;
  /**
   * The header dot and title and the Home banner show the same severity. updateSeverity writes
   * both, and it null-checks the banner parts because they are built in a separate step.
   */
  private JLabel statusDot;
  private JLabel statusTitle;
  private JPanel homeStatusBanner;
  private JLabel homeStatusDot;
  private JLabel homeStatusTitle;
  private JLabel homeStatusDetail;
  private JLabel lastCheck;
  private JLabel nextCheck;
  private JLabel mailboxStatus;
  private JLabel tabletStatus;
  private JLabel printerStatus;
  private JLabel updateStatus;
  /**
   * Created lazily by buildAlertDialog on the first alert and reused afterwards.
   */
  private JDialog alertDialog;
  private JLabel alertDialogMessage;
  /**
   * Filled by checkForUpdates on the worker and read by downloadUpdate; volatile so a value
   * written by one task is visible to the next.
   */
  private volatile String latestUpdateVersion = "";
  private volatile String latestUpdateUrl = "";
  private volatile String latestUpdateSha256 = "";
  /**
   * Activity area, recreated on each UI rebuild, so lines written before a language change are not
   * carried over.
   */
  private JTextArea log;
  /**
   * Editors created by initFields from config; several are never placed in a panel but still carry
   * their values into saveSettings.
   */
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
  private JSpinner intervalField;
  private JSpinner warnMinutesField;
  private JSpinner redMinutesField;
  private JSpinner repeatMinutesField;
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

  /**
   * Stays null when the platform has no system tray or adding the icon fails; every use checks for
   * null first.
   */
  private TrayIcon trayIcon;
  /**
   * The latest scheduled check. scheduleNext cancels it before replacing it, and is synchronized
   * because the event thread and the worker both call it.
   */
  private ScheduledFuture<?> nextCheckTask;
  /**
   * Wall-clock milliseconds written by the worker and read every second by refreshClockLabels; a
   * lastCheckMs of zero means no check has finished yet.
   */
  private volatile long lastCheckMs = 0L;
  private volatile long nextCheckMs = 0L;
  /**
   * Last applied severity, set on the event thread and copied into the heartbeat file by
   * writeHeartbeat from whichever thread logs.
   */
  private volatile Severity severity = Severity.UNKNOWN;
  /**
   * True while checkMailbox runs; the clock labels then show "Checking now", and a second call to
   * checkMailbox returns at once.
   */
  private volatile boolean checking = false;
  private volatile String homeMailboxSummary = "";
  /**
   * Set after any non-green result so that clearResolvedAlerts logs its all-clear message only
   * once per return to green.
   */
  private volatile boolean hadActiveIssue = false;
  /**
   * Time the tablet was first seen offline in the current outage; zero means no outage is being
   * timed.
   */
  private volatile long tabletOfflineSinceMs = 0L;

  /**
   * Installs the crash handler before anything else so that a failure during startup is also
   * written to the crash file, then builds the app on the Swing event thread.
   */
  public static void main(String[] args) {
    installCrashHandler();
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        new EmailWatchdog().start();
      }
    });
  }

  /**
   * Order matters here: settings load before initFields copies them into widgets, and initFields
   * runs before buildUi because buildUi places languageToggle and the fields it created. The first
   * check is delayed 1.5 seconds so the window is already showing, and a one-second Swing timer
   * keeps the countdown labels current on the event thread.
   */
  private void start() {
    config.load();
    installLook();
    initFields();
    buildUi();
    installTray();
    scheduleNext(1500);
    checkForUpdatesAsync();
    new Timer(1000, new java.awt.event.ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        refreshClockLabels();
      }
    }).start();
  }

  private void installLook() {
    JFrame.setDefaultLookAndFeelDecorated(false);
  }

  /**
   * Builds a fresh window from the current language choice. tr is evaluated here, so switching
   * language needs a full rebuild. Closing the window only hides it, so monitoring continues and
   * the tray menu is the way back in or out.
   */
  private void buildUi() {
    frame = new JFrame(tr("Garleno Email Watchdog ", "Garleno 邮件看护 ") + VERSION);
    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    frame.setMinimumSize(new Dimension(680, 520));
    frame.setIconImage(loadIcon());

    JPanel root = new JPanel(new BorderLayout(14, 14));
    root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    root.setBackground(BG);

    JPanel headerPanel = new JPanel(new BorderLayout(12, 4));
    headerPanel.setBackground(BG);
    statusDot = new JLabel("●");
    statusDot.setFont(new Font("Dialog", Font.BOLD, 34));
    statusDot.setForeground(MUTED);
    statusTitle = new JLabel(tr("Starting backup monitor", "正在启动备用看护"));
    statusTitle.setFont(new Font("Dialog", Font.BOLD, 24));
    statusTitle.setForeground(TEXT);
    JLabel subtitle = new JLabel(tr("This PC watches the order inbox as a backup and warns staff if the tablet may be missing orders.", "这台 Windows 电脑作为备用看护；如果平板可能漏单，会提醒员工。"));
    subtitle.setForeground(MUTED);
    headerPanel.add(statusDot, BorderLayout.WEST);
    JPanel titleColumn = column(false);
    titleColumn.add(statusTitle);
    titleColumn.add(subtitle);
    headerPanel.add(titleColumn, BorderLayout.CENTER);
    // The language checkbox appears only once the extra language is enabled in settings.
    if (config.chineseEnabled) headerPanel.add(languageToggle, BorderLayout.EAST);
    root.add(headerPanel, BorderLayout.NORTH);

    log = new JTextArea(5, 70);
    log.setEditable(false);
    log.setLineWrap(true);
    log.setWrapStyleWord(true);
    log.setBackground(new Color(9, 13, 20));
    log.setForeground(TEXT);
    log.setFont(new Font("Consolas", Font.PLAIN, 12));

    JPanel body = new JPanel(new BorderLayout(14, 14));
    body.setBackground(BG);
    JTabbedPane tabs = new JTabbedPane();
    // The Home tab's Import and Settings buttons jump to index 1, so the settings tab must stay
    // second.
    tabs.addTab(tr("Home", "首页"), homePanel(tabs));
    tabs.addTab(tr("General Settings", "常用设置"), settingsPanel());
    body.add(tabs, BorderLayout.CENTER);
    root.add(body, BorderLayout.CENTER);

    frame.setContentPane(root);
    // pack computes preferred sizes first, then the fixed size overrides the packed one.
    frame.pack();
    frame.setSize(new Dimension(760, 590));
    frame.setLocationRelativeTo(null);
    frame.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent e) {
        frame.setVisible(false);
      }
    });
    frame.setVisible(true);
    log("Started Garleno Email Watchdog " + VERSION);
  }

  /**
   * Creates every editor from the current config values. It runs again on each language change so
   * that new labels are built, which also discards unsaved edits in the old fields.
   */
  private void initFields() {
    emailField = field(config.email);
    hostField = field(config.host);
    portField = field(String.valueOf(config.port));
    folderField = field(config.folder);
    passwordField = new JPasswordField(config.password);
    passwordField.setBackground(new Color(35, 45, 60));
    passwordField.setForeground(TEXT);
    passwordField.setCaretColor(TEXT);
    passwordField.setBorder(BorderFactory.createEmptyBorder(7, 8, 7, 8));
    subjectKeywordsField = field(config.subjectKeywords);
    fromKeywordsField = field(config.fromKeywords);
    licenseKeyField = field(config.licenseKey);
    pairingCodeField = field("");
    tabletIpField = field(config.tabletIp);
    scanLatestField = field(String.valueOf(config.scanLatest));
    // Spinner ranges here match the clamps in saveSettings; for example, the interval stays within
    // 30 to 3600 seconds.
    intervalField = spinner(config.checkIntervalSec, 30, 3600, 5);
    warnMinutesField = spinner(config.warnMinutes, 1, 240, 1);
    redMinutesField = spinner(config.redMinutes, 1, 240, 1);
    repeatMinutesField = spinner(config.repeatMinutes, 1, 1440, 1);
    printerEnabledField = new JCheckBox(tr("Enabled", "启用"), config.printerEnabled);
    printerEnabledField.setBackground(PANEL);
    printerEnabledField.setForeground(TEXT);
    printerIpField = field(config.printerIp);
    printerPortField = field(String.valueOf(config.printerPort));
    printAfterMinutesField = field(String.valueOf(config.printAfterMinutes));
    printRepeatMinutesField = field(String.valueOf(config.printRepeatMinutes));
    respectStoreHoursField = new JCheckBox(tr("Enabled", "启用"), config.respectStoreHours);
    respectStoreHoursField.setBackground(PANEL);
    respectStoreHoursField.setForeground(TEXT);
    storeOpenField = field(config.storeOpen);
    storeCloseField = field(config.storeClose);
    storeHoursSourceLabel = new JLabel(config.storeHoursImported ? tr("Imported from Android receiver", "已从 Android 接收器导入") : tr("Will import automatically from Android Transfer Code", "会通过 Android Transfer Code 自动导入"));
    storeHoursSourceLabel.setForeground(MUTED);
    startWithWindowsField = new JCheckBox(tr("Enabled", "启用"), config.startWithWindows);
    startWithWindowsField.setBackground(PANEL);
    startWithWindowsField.setForeground(TEXT);
    chineseEnabledField = new JCheckBox(tr("Offer Simplified Chinese", "提供简体中文"), config.chineseEnabled);
    chineseEnabledField.setBackground(PANEL);
    chineseEnabledField.setForeground(TEXT);
    // Turning the extra language off also forces the Chinese choice off. The listener then saves
    // config, disposes the window and rebuilds it so every label is re-created in the chosen
    // language.
    chineseEnabledField.addActionListener(e -> {
      config.chineseEnabled = chineseEnabledField.isSelected();
      if (!config.chineseEnabled) config.chinese = false;
      config.save();
      if (frame != null) frame.dispose();
      initFields();
      buildUi();
    });
    // Placed in the header by buildUi; its listener follows the same save, dispose and rebuild
    // path.
    languageToggle = new JCheckBox("中文", config.chinese);
    languageToggle.setBackground(BG);
    languageToggle.setForeground(TEXT);
    languageToggle.addActionListener(e -> {
      config.chinese = languageToggle.isSelected();
      config.save();
      if (frame != null) frame.dispose();
      initFields();
      buildUi();
    });
  }

  /**
   * Home tab: a status banner, four large action buttons in a two-by-two grid, and the six status
   * tiles. Check Now and Test Setup call the same scheduleNext(0) and runSelfTest paths as the
   * settings tab.
   */
  private JPanel homePanel(final JTabbedPane tabs) {
    JPanel panel = new JPanel(new BorderLayout(14, 14));
    panel.setBackground(BG);
    JPanel grid = new JPanel(new GridLayout(2, 2, 12, 12));
    grid.setBackground(BG);
    JButton checkButton = bigButton("NOW", tr("Check Now", "马上检查"), tr("Scan the order inbox", "检查订单邮箱"));
    JButton testButton = bigButton("QA", tr("Test Setup", "测试设置"), tr("Mailbox, tablet, and printer", "测试邮箱、平板和打印机"));
    JButton importButton = bigButton("CODE", tr("Import Code", "导入代码"), tr("Restore from Android receiver", "从 Android 接收器导入"));
    JButton settingsButton = bigButton("SET", tr("Settings", "设置"), tr("Store hours and devices", "营业时间和设备"));
    // Delay zero replaces the pending timer, so a check runs as soon as the worker is free.
    checkButton.addActionListener(e -> scheduleNext(0));
    testButton.addActionListener(e -> runSelfTest());
    importButton.addActionListener(e -> tabs.setSelectedIndex(1));
    settingsButton.addActionListener(e -> tabs.setSelectedIndex(1));
    grid.add(primaryButton(checkButton));
    grid.add(testButton);
    grid.add(importButton);
    grid.add(settingsButton);
    JPanel statusGrid = statusPanel();
    panel.add(statusBanner(), BorderLayout.NORTH);
    panel.add(grid, BorderLayout.CENTER);
    panel.add(statusGrid, BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Creates the large banner whose dot, title and border colour updateSeverity repaints;
   * refreshClockLabels rewrites its detail line every second.
   */
  private JPanel statusBanner() {
    homeStatusBanner = new JPanel(new BorderLayout(14, 4));
    homeStatusBanner.setBackground(new Color(14, 20, 29));
    homeStatusBanner.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(45, 56, 70)),
        BorderFactory.createEmptyBorder(18, 18, 18, 18)));
    homeStatusDot = new JLabel("●");
    homeStatusDot.setFont(new Font("Dialog", Font.BOLD, 42));
    homeStatusDot.setForeground(MUTED);
    homeStatusTitle = new JLabel(tr("Starting backup monitor", "正在启动备用看护"));
    homeStatusTitle.setForeground(TEXT);
    homeStatusTitle.setFont(new Font("Dialog", Font.BOLD, 28));
    homeStatusDetail = new JLabel(tr("First check will run shortly.", "即将进行首次检查。"));
    homeStatusDetail.setForeground(MUTED);
    JPanel textColumn = column(true);
    textColumn.setBackground(new Color(14, 20, 29));
    textColumn.add(homeStatusTitle);
    textColumn.add(Box.createVerticalStrut(4));
    textColumn.add(homeStatusDetail);
    homeStatusBanner.add(homeStatusDot, BorderLayout.WEST);
    homeStatusBanner.add(textColumn, BorderLayout.CENTER);
    return homeStatusBanner;
  }

  /**
   * Heading and description above the transfer-code input, shown at the top of the settings tab.
   */
  private JPanel setupPanel() {
    JPanel panel = panel();
    panel.setLayout(new BorderLayout(12, 12));
    JLabel titleLabel = new JLabel(tr("Set up from the Android receiver", "从 Android 接收器导入设置"));
    titleLabel.setForeground(TEXT);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 18));
    JLabel descriptionLabel = new JLabel(tr("Enter the Transfer Code from the tablet. The mailbox, password, filters, and store hours will fill in automatically.", "输入平板上的 Transfer Code，邮箱、密码、筛选和营业时间会自动导入。"));
    descriptionLabel.setForeground(MUTED);
    JPanel textColumn = column(true);
    textColumn.add(titleLabel);
    textColumn.add(Box.createVerticalStrut(4));
    textColumn.add(descriptionLabel);
    panel.add(textColumn, BorderLayout.NORTH);
    panel.add(transferCodePanel(), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Six tiles in two rows of three. The initial text goes through stat, while later updates use
   * html, which escapes the value.
   */
  private JPanel statusPanel() {
    JPanel panel = panel();
    panel.setLayout(new GridLayout(2, 3, 10, 8));
    lastCheck = stat("Last check", "Never");
    nextCheck = stat("Next check", "Pending");
    mailboxStatus = stat("Order inbox", "Not tested yet");
    tabletStatus = stat("Tablet", "Not configured");
    printerStatus = stat("Printed warning", "Off");
    updateStatus = stat("Updates", "Not checked");
    panel.add(wrapStat(lastCheck));
    panel.add(wrapStat(nextCheck));
    panel.add(wrapStat(mailboxStatus));
    panel.add(wrapStat(tabletStatus));
    panel.add(wrapStat(printerStatus));
    panel.add(wrapStat(updateStatus));
    return panel;
  }

  /**
   * Settings tab: the transfer-code panel, three sections of label and editor rows, the activity
   * log and a nine-button bar, all inside a scroll pane. The mailbox, password, keyword, license,
   * scan, printer port and print-timing editors are not placed here; their values arrive from
   * config or an import and saveSettings reads them back.
   */
  private JPanel settingsPanel() {
    JPanel panel = panel();
    panel.setLayout(new BorderLayout(12, 12));
    JPanel content = new JPanel();
    content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
    content.setBackground(PANEL);
    JPanel setup = setupPanel();
    setup.setAlignmentX(Component.LEFT_ALIGNMENT);
    JPanel monitoring = settingsSection(tr("Monitoring", "看护设置"));
    addRow(monitoring, tr("Start with Windows", "开机自动启动"), startWithWindowsField);
    addRow(monitoring, tr("Additional language", "附加语言"), chineseEnabledField);
    addRow(monitoring, tr("Check interval", "检查间隔"), withUnit(intervalField, tr("seconds", "秒")));
    addRow(monitoring, tr("First warning", "首次提醒"), withUnit(warnMinutesField, tr("minutes", "分钟")));
    addRow(monitoring, tr("Urgent warning", "紧急提醒"), withUnit(redMinutesField, tr("minutes", "分钟")));
    addRow(monitoring, tr("Repeat warning", "重复提醒"), withUnit(repeatMinutesField, tr("minutes", "分钟")));
    JPanel devices = settingsSection(tr("Devices", "设备"));
    addRow(devices, tr("Tablet address", "平板地址"), tabletIpField);
    addRow(devices, tr("Printed backup warning", "打印备用提醒"), printerEnabledField);
    addRow(devices, tr("Printer address", "打印机地址"), printerIpField);
    JPanel storeHours = settingsSection(tr("Store Hours", "营业时间"));
    addRow(storeHours, tr("Use store hours", "使用营业时间"), respectStoreHoursField);
    addRow(storeHours, tr("Open time", "开门时间"), storeOpenField);
    addRow(storeHours, tr("Close time", "关门时间"), storeCloseField);
    addRow(storeHours, tr("Store hours source", "营业时间来源"), storeHoursSourceLabel);
    JScrollPane logScroll = new JScrollPane(log);
    logScroll.setBorder(BorderFactory.createTitledBorder(tr("Activity", "运行记录")));
    logScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
    content.add(setup);
    content.add(Box.createVerticalStrut(10));
    content.add(monitoring);
    content.add(Box.createVerticalStrut(10));
    content.add(devices);
    content.add(Box.createVerticalStrut(10));
    content.add(storeHours);
    content.add(Box.createVerticalStrut(10));
    content.add(logScroll);
    // Zero rows with three columns lets the nine buttons form three rows, in the order they are
    // added below.
    JPanel buttonBar = new JPanel(new GridLayout(0, 3, 8, 8));
    buttonBar.setBackground(PANEL);
    JButton saveButton = button(tr("Save Settings", "保存设置"));
    JButton checkButton = button(tr("Check Orders Now", "马上检查订单"));
    JButton testButton = button(tr("Test Setup", "测试设置"));
    JButton printTestButton = button(tr("Test Printed Warning", "测试打印提醒"));
    JButton syncButton = button(tr("Sync Store Hours", "同步营业时间"));
    JButton updateCheckButton = button(tr("Check for Update", "检查更新"));
    JButton updateDownloadButton = button(tr("Download Update", "下载更新"));
    JButton copyCrashButton = button(tr("Copy Crash Report", "复制错误报告"));
    JButton openFolderButton = button(tr("Open Settings Folder", "打开设置文件夹"));
    saveButton.addActionListener(e -> saveSettings());
    checkButton.addActionListener(e -> scheduleNext(0));
    testButton.addActionListener(e -> runSelfTest());
    printTestButton.addActionListener(e -> testPrinter());
    syncButton.addActionListener(e -> syncStoreHoursAsync());
    updateCheckButton.addActionListener(e -> checkForUpdatesAsync());
    updateDownloadButton.addActionListener(e -> downloadUpdateAsync());
    copyCrashButton.addActionListener(e -> copyCrashLog());
    openFolderButton.addActionListener(e -> openConfigFolder());
    buttonBar.add(openFolderButton);
    buttonBar.add(printTestButton);
    buttonBar.add(syncButton);
    buttonBar.add(updateCheckButton);
    buttonBar.add(updateDownloadButton);
    buttonBar.add(copyCrashButton);
    buttonBar.add(testButton);
    buttonBar.add(checkButton);
    buttonBar.add(saveButton);
    JScrollPane scroll = new JScrollPane(content);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    panel.add(scroll, BorderLayout.CENTER);
    panel.add(buttonBar, BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Holds the code input and the import button. importPairingAsync reads the field on the worker
   * and clears it after a successful import.
   */
  private JPanel transferCodePanel() {
    JPanel panel = new JPanel(new BorderLayout(10, 8));
    panel.setBackground(new Color(28, 38, 51));
    panel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(70, 91, 114)),
        BorderFactory.createEmptyBorder(12, 12, 12, 12)));
    JLabel titleLabel = new JLabel("Restore with Transfer Code");
    titleLabel.setForeground(TEXT);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 16));
    JLabel descriptionLabel = new JLabel("Enter the one-time code from the Android receiver to import mailbox settings and store hours.");
    descriptionLabel.setForeground(MUTED);
    JPanel textBlock = column(true);
    textBlock.setBackground(new Color(28, 38, 51));
    textBlock.add(titleLabel);
    textBlock.add(Box.createVerticalStrut(4));
    textBlock.add(descriptionLabel);
    JPanel inputRow = new JPanel(new BorderLayout(8, 0));
    inputRow.setBackground(new Color(28, 38, 51));
    pairingCodeField.setPreferredSize(new Dimension(180, 34));
    JButton importButton = button("Import with Transfer Code");
    importButton.addActionListener(e -> importPairingAsync());
    inputRow.add(pairingCodeField, BorderLayout.CENTER);
    inputRow.add(importButton, BorderLayout.EAST);
    panel.add(textBlock, BorderLayout.NORTH);
    panel.add(inputRow, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Adds a label and its editor as two consecutive cells, so the two-column grid from
   * settingsSection pairs them on one row.
   */
  private void addRow(JPanel panel, String label, Component field) {
    JLabel nameLabel = new JLabel(label);
    nameLabel.setForeground(TEXT);
    panel.add(nameLabel);
    panel.add(field);
  }

  /**
   * Zero rows lets the GridLayout grow by one row per addRow call.
   */
  private JPanel settingsSection(String title) {
    JPanel panel = new JPanel(new GridLayout(0, 2, 10, 8));
    panel.setBackground(PANEL);
    TitledBorder border = BorderFactory.createTitledBorder(
        BorderFactory.createLineBorder(new Color(45, 56, 70)), title);
    border.setTitleColor(TEXT);
    panel.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(8, 8, 8, 8)));
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    return panel;
  }

  /**
   * The fixed preferred size keeps each spinner the same width whatever the unit text is.
   */
  private JPanel withUnit(Component field, String unit) {
    JPanel panel = new JPanel(new BorderLayout(8, 0));
    panel.setBackground(PANEL);
    field.setPreferredSize(new Dimension(140, 32));
    JLabel unitLabel = new JLabel(unit);
    unitLabel.setForeground(MUTED);
    panel.add(field, BorderLayout.WEST);
    panel.add(unitLabel, BorderLayout.CENTER);
    return panel;
  }

  /**
   * The starting value is clamped first because SpinnerNumberModel rejects a value outside its
   * bounds; a stored interval of 10 seconds opens as 30.
   */
  private JSpinner spinner(int value, int min, int max, int step) {
    JSpinner spinner = new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, value)), min, max, step));
    JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) spinner.getEditor();
    editor.getTextField().setBackground(new Color(35, 45, 60));
    editor.getTextField().setForeground(TEXT);
    editor.getTextField().setCaretColor(TEXT);
    editor.getTextField().setBorder(BorderFactory.createEmptyBorder(7, 8, 7, 8));
    return spinner;
  }

  /**
   * commitEdit pulls in text that was typed but not yet committed. If that text does not parse,
   * the exception returns the fallback rather than the spinner's previous value, and a committed
   * value is clamped to min..max.
   */
  private int spinnerValue(JSpinner spinner, int fallback, int min, int max) {
    try {
      spinner.commitEdit();
      Object value = spinner.getValue();
      return Math.max(min, Math.min(max, value instanceof Number ? ((Number) value).intValue() : fallback));
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /**
   * A null value gives an empty field.
   */
  private JTextField field(String value) {
    JTextField field = new JTextField(value == null ? "" : value);
    field.setBackground(new Color(35, 45, 60));
    field.setForeground(TEXT);
    field.setCaretColor(TEXT);
    field.setBorder(BorderFactory.createEmptyBorder(7, 8, 7, 8));
    return field;
  }

  private JButton button(String text) {
    JButton button = new JButton(text);
    button.setFocusPainted(false);
    return button;
  }

  /**
   * Passes an empty badge, which selects the plain layout.
   */
  private JButton bigButton(String title, String subtitle) {
    return bigButton("", title, subtitle);
  }

  /**
   * Renders the label as Swing HTML, passing title and subtitle through escape so text with angle
   * brackets or ampersands cannot break the markup. With a badge, a table puts a boxed badge cell,
   * a spacer and the text side by side, and setText replaces the plain layout built first.
   */
  private JButton bigButton(String badge, String title, String subtitle) {
    String badgeCell = badge == null || badge.trim().isEmpty() ? ""
        : "<td width='62'><div style='background:#111821;color:#91a0ab;border:1px solid #2d3948;text-align:center;padding:14px 8px'><b>"
        + escape(badge) + "</b></div></td>";
    JButton button = new JButton("<html><div style='text-align:left'><b>" + escape(title) + "</b><br>"
        + "<span style='font-size:10px'>" + escape(subtitle) + "</span></div></html>");
    if (!badgeCell.isEmpty()) {
      button.setText("<html><table cellpadding='0' cellspacing='0'><tr>"
          + badgeCell
          + "<td width='12'></td><td><b>" + escape(title) + "</b><br>"
          + "<span style='font-size:10px'>" + escape(subtitle) + "</span></td></tr></table></html>");
    }
    button.setFocusPainted(false);
    button.setHorizontalAlignment(SwingConstants.LEFT);
    button.setBackground(new Color(28, 38, 51));
    button.setForeground(TEXT);
    button.setFont(new Font("Dialog", Font.PLAIN, 18));
    button.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(new Color(70, 91, 114)),
        BorderFactory.createEmptyBorder(18, 18, 18, 18)));
    return button;
  }

  /**
   * Restyles an existing big button in the OK green, using a bold version of its current font.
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
   * tinted selects the panel colour, otherwise the window background; callers placed on other
   * colours override it afterwards.
   */
  private JPanel column(boolean tinted) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBackground(tinted ? PANEL : BG);
    return panel;
  }

  /**
   * Label and value are inserted without escaping; callers pass fixed text, and later updates go
   * through html, which escapes.
   */
  private JLabel stat(String label, String value) {
    JLabel stat = new JLabel("<html><span style='color:#91a0ab'>" + label + "</span><br><b>" + value + "</b></html>");
    stat.setForeground(TEXT);
    return stat;
  }

  private JPanel wrapStat(JLabel label) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBackground(new Color(14, 20, 29));
    panel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    panel.add(label, BorderLayout.CENTER);
    return panel;
  }

  /**
   * Adds a tray icon with Open, Check Now and Quit; clicking the icon itself opens the window.
   * Returns without a tray icon when the platform has no system tray.
   */
  private void installTray() {
    if (!SystemTray.isSupported()) return;
    PopupMenu menu = new PopupMenu();
    MenuItem openItem = new MenuItem("Open Watchdog");
    MenuItem checkItem = new MenuItem("Check Now");
    MenuItem quitItem = new MenuItem("Quit");
    openItem.addActionListener(e -> showFrame());
    checkItem.addActionListener(e -> scheduleNext(0));
    quitItem.addActionListener(e -> {
      // shutdownNow tries to interrupt a running worker task before the JVM exits.
      worker.shutdownNow();
      System.exit(0);
    });
    menu.add(openItem);
    menu.add(checkItem);
    menu.addSeparator();
    menu.add(quitItem);
    trayIcon = new TrayIcon(loadIcon(), "Garleno Email Watchdog", menu);
    trayIcon.setImageAutoSize(true);
    trayIcon.addActionListener(e -> showFrame());
    try {
      SystemTray.getSystemTray().add(trayIcon);
    } catch (AWTException ignored) {
      trayIcon = null;
    }
  }

  /**
   * Looks for the icon at the classpath root. When it is absent or loading fails, an image created
   * from an empty byte array is returned so callers still get a non-null Image.
   */
  private Image loadIcon() {
    try {
      URL url = EmailWatchdog.class.getResource("/watchdog-icon.png");
      if (url != null) return Toolkit.getDefaultToolkit().getImage(url);
    } catch (Exception ignored) {
    }
    return Toolkit.getDefaultToolkit().createImage(new byte[0]);
  }

  /**
   * setExtendedState(NORMAL) restores a minimized window before it is brought to the front.
   */
  private void showFrame() {
    frame.setVisible(true);
    frame.setExtendedState(JFrame.NORMAL);
    frame.toFront();
  }

  /**
   * Copies every editor back into config with clamping and defaults, saves it, updates the Windows
   * logon task and starts a check right away. It runs on the event thread, so the schtasks call
   * inside configureStartup blocks the window until that process exits.
   */
  private void saveSettings() {
    config.email = emailField.getText().trim();
    config.host = hostField.getText().trim();
    // parseInt clamps parseable input and falls back otherwise: "70000" becomes 65535, while "abc"
    // becomes 993.
    config.port = parseInt(portField.getText(), 993, 1, 65535);
    config.folder = emptyDefault(folderField.getText(), "INBOX");
    config.password = new String(passwordField.getPassword());
    config.subjectKeywords = subjectKeywordsField.getText().trim();
    config.fromKeywords = fromKeywordsField.getText().trim();
    config.licenseKey = licenseKeyField.getText().trim();
    config.tabletIp = tabletIpField.getText().trim();
    config.scanLatest = parseInt(scanLatestField.getText(), 50, 1, 200);
    config.checkIntervalSec = spinnerValue(intervalField, 60, 30, 3600);
    config.warnMinutes = spinnerValue(warnMinutesField, 3, 1, 240);
    // The urgent threshold is raised to at least the first-warning threshold: first 8 and urgent 5
    // are saved as 8 and 8.
    config.redMinutes = Math.max(config.warnMinutes, spinnerValue(redMinutesField, 5, 1, 240));
    config.repeatMinutes = spinnerValue(repeatMinutesField, 10, 1, 1440);
    config.printerEnabled = printerEnabledField.isSelected();
    config.printerIp = printerIpField.getText().trim();
    config.printerPort = parseInt(printerPortField.getText(), 9100, 1, 65535);
    config.printAfterMinutes = parseInt(printAfterMinutesField.getText(), 5, 1, 240);
    config.printRepeatMinutes = parseInt(printRepeatMinutesField.getText(), 15, 1, 1440);
    config.respectStoreHours = respectStoreHoursField.isSelected();
    // normalizeTime checks only the H:MM or HH:MM shape, so "25:99" is kept here; Config.minutes
    // later clamps it to 23:59.
    config.storeOpen = normalizeTime(storeOpenField.getText(), "10:00");
    config.storeClose = normalizeTime(storeCloseField.getText(), "22:00");
    config.startWithWindows = startWithWindowsField.isSelected();
    config.chineseEnabled = chineseEnabledField.isSelected();
    if (!config.chineseEnabled) config.chinese = false;
    boolean saved = config.save();
    // Runs on every save, so the logon task is created or deleted to match the checkbox each time.
    configureStartup(config.startWithWindows);
    log(saved ? "Settings saved." : "Settings could not be saved to " + config.file().getAbsolutePath());
    scheduleNext(0);
  }

  /**
   * Replaces whatever check is pending with one that runs after delayMs. When checkMailbox's own
   * finally block calls this, the pending task is the one still running, and cancel(false) marks
   * it without interrupting it.
   */
  private synchronized void scheduleNext(long delayMs) {
    if (nextCheckTask != null && !nextCheckTask.isDone()) nextCheckTask.cancel(false);
    // nextCheckMs drives the countdown shown by refreshClockLabels and homeDetail.
    nextCheckMs = System.currentTimeMillis() + delayMs;
    nextCheckTask = worker.schedule(new Runnable() {
      @Override public void run() {
        checkMailbox();
      }
    }, delayMs, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs on the worker for every scheduled check. The store-hours sync comes first so the
   * open-or-closed decision uses fresh hours; it handles its own errors, so exceptions here come
   * from the IMAP work and become a RED result. The finally block queues the next check at the
   * configured interval even after a failure.
   */
  private void checkMailbox() {
    // Returning here skips the try block, so no reschedule happens on this path.
    if (checking) return;
    checking = true;
    CheckResult result;
    try {
      syncStoreHoursIfConfigured();
      result = performMailboxCheck();
      lastCheckMs = System.currentTimeMillis();
      applyResult(result);
    } catch (Exception ex) {
      lastCheckMs = System.currentTimeMillis();
      result = new CheckResult();
      result.mailboxOk = false;
      // An exception without a message falls back to its class name, so the tile does not show
      // null.
      result.mailboxMessage = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
      result.severity = Severity.RED;
      applyResult(result);
    } finally {
      checking = false;
      scheduleNext(config.checkIntervalSec * 1000L);
    }
  }

  /**
   * Opens the IMAP folder read-only over SSL, reads only the newest scanLatest messages and flags
   * each order-like message older than warnMinutes as stuck. A missing email, host or password
   * gives a YELLOW "Not configured" result without connecting. Connection and folder errors
   * propagate to the caller; the finally block closes the folder without expunging and then closes
   * the store.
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
    // Fifteen-second connect, read and write timeouts keep a stalled server from holding the
    // single worker thread.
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
      int count = folder.getMessageCount();
      // Message numbers start at 1. With 120 messages and scanLatest 50, messages 71 to 120 are
      // read; with 30 messages, start clamps to 1 and all 30 are read.
      int start = Math.max(1, count - config.scanLatest + 1);
      // An empty folder skips getMessages, and fetch receives an empty array.
      Message[] messages = count <= 0 ? new Message[0] : folder.getMessages(start, count);
      // Envelope data, Message-ID and UIDs are requested together in one fetch instead of item by
      // item.
      FetchProfile profile = new FetchProfile();
      profile.add(FetchProfile.Item.ENVELOPE);
      profile.add("Message-ID");
      profile.add(UIDFolder.FetchProfileItem.UID);
      folder.fetch(messages, profile);
      long now = System.currentTimeMillis();
      // Whether the store is open is decided once per check, not once per message.
      boolean storeOpenNow = config.isStoreOpenNow();
      for (Message message : messages) {
        EmailHeader header = header(folder, message);
        if (looksLikeOrder(header)) {
          // ageMinutes rounds down to whole minutes and is kept at zero or above. A message with
          // no dates gets a receivedAt taken after now was read, so its age is 0.
          long ageMinutes = Math.max(0, (now - header.receivedAt) / 60000L);
          // While the store is closed, matching messages are only counted, not flagged, so orders
          // that arrive after hours raise no alerts.
          if (config.respectStoreHours && !storeOpenNow) {
            result.afterHoursOrderLike++;
            continue;
          }
          // With warnMinutes 3, a 2-minute-old order is ignored and a 3-minute-old one is stuck.
          if (ageMinutes >= config.warnMinutes) result.stuck.add(new StuckEmail(header, ageMinutes));
        }
      }
      result.mailboxOk = true;
      result.mailboxMessage = count + " inbox messages, " + result.stuck.size() + " delayed";
      if (result.afterHoursOrderLike > 0) result.mailboxMessage += ", " + result.afterHoursOrderLike + " after-hours suppressed";
      // The tablet ping runs only after the mailbox work succeeded; pingTablet returns true when
      // no tablet address is set.
      result.tabletOk = pingTablet();
      result.tabletMessage = config.tabletIp.isEmpty() ? "Not configured" : result.tabletOk ? "OK" : "Offline";
      result.printerMessage = config.printerEnabled ? "Configured" : "Disabled";
      // GREEN needs no stuck mail and a reachable or unconfigured tablet. YELLOW means stuck mail
      // younger than redMinutes with the tablet fine. Anything else, including an unreachable
      // configured tablet, is RED; with red at 5, one 4-minute stuck order gives YELLOW and a
      // 6-minute one gives RED.
      result.severity = result.stuck.isEmpty() && (config.tabletIp.isEmpty() || result.tabletOk)
          ? Severity.GREEN
          : !hasRed(result.stuck) && (config.tabletIp.isEmpty() || result.tabletOk)
          ? Severity.YELLOW
          : Severity.RED;
      return result;
    } finally {
      // close(false) leaves deleted-flagged messages in place; the folder is closed before the
      // store.
      if (folder != null && folder.isOpen()) folder.close(false);
      store.close();
    }
  }

  /**
   * Saves the editors first so that a just-entered license key is used, then syncs on the worker.
   * saveSettings also requests an immediate check, which runs its own sync, so the server may be
   * contacted twice.
   */
  private void syncStoreHoursAsync() {
    saveSettings();
    worker.execute(new Runnable() {
      @Override public void run() {
        syncStoreHoursIfConfigured();
      }
    });
  }

  /**
   * Sends the import to the worker so the HTTP call stays off the event thread.
   */
  private void importPairingAsync() {
    worker.execute(new Runnable() {
      @Override public void run() {
        importPairing();
      }
    });
  }

  /**
   * Claims a transfer code from the backend and replaces the mailbox settings with the returned
   * package, decrypting the package first when it is marked encrypted. Email, host, password and
   * license key are overwritten even when the package leaves them empty, while empty keyword lists
   * keep the current ones. The result is saved, the editors are refreshed on the event thread and
   * a check starts at once.
   */
  private void importPairing() {
    // Codes are upper-cased and stripped of everything but letters and digits, and exactly eight
    // must remain: "abcd 1234" becomes "ABCD-1234", and a seven-character entry is rejected.
    String code = normalizeTransferCode(pairingCodeField.getText());
    if (code.isEmpty()) {
      log("Enter the 8-character Transfer Code from the Android receiver first.");
      return;
    }
    try {
      // Escaping quotes and backslashes is enough here because the normalized code holds only
      // letters, digits and one hyphen.
      String body = "{\"code\":\"" + jsonEscape(code) + "\"}";
      HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/api/watchdog/transfer/claim").openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod("POST");
      applyHttpHeaders(connection, true);
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes("UTF-8"));
      int status = connection.getResponseCode();
      // Error replies are read from the error stream; readAll returns an empty string when that
      // stream is null.
      String response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) {
        log("Transfer import failed: " + response);
        return;
      }
      // The package object is located by counting braces; a reply without it raises an IOException
      // that the catch below logs.
      String packagePayload = extractObject(response, "package");
      if (packagePayload.isEmpty()) throw new IOException("Missing package in transfer response");
      // When encrypted is true, the package text is replaced by the decrypted payload string, and
      // the fields below are read from that text.
      if (boolJsonField(packagePayload, "encrypted", false)) {
        String encrypted = extractJsonString(packagePayload, "payload");
        packagePayload = decryptTransfer(encrypted, code);
      }
      config.email = extractJsonString(packagePayload, "email");
      config.host = extractJsonString(packagePayload, "host");
      // intJsonField reads only digits immediately after the colon, so a missing or unreadable
      // port gives 993.
      config.port = intJsonField(packagePayload, "port", 993);
      config.folder = emptyDefault(extractJsonString(packagePayload, "folder"), "INBOX");
      config.password = extractJsonString(packagePayload, "password");
      config.subjectKeywords = emptyDefault(extractJsonString(packagePayload, "subjectKeywords"), config.subjectKeywords);
      config.fromKeywords = emptyDefault(extractJsonString(packagePayload, "fromKeywords"), config.fromKeywords);
      config.licenseKey = extractJsonString(packagePayload, "licenseKey");
      config.respectStoreHours = boolJsonField(packagePayload, "respectStoreHours", true);
      // storeHoursJson is read as an array, and applyWeeklyHoursJson then derives today's open and
      // close times from it.
      String weeklyHours = extractArray(packagePayload, "storeHoursJson");
      if (!weeklyHours.isEmpty()) {
        config.storeHoursJson = weeklyHours;
        config.storeHoursImported = true;
        config.applyWeeklyHoursJson(weeklyHours);
      }
      boolean saved = config.save();
      // The widget updates go through invokeLater because this method runs on the worker.
      SwingUtilities.invokeLater(new Runnable() {
        @Override public void run() {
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
      // Starts a check with the imported settings right away.
      scheduleNext(0);
    } catch (Exception ex) {
      log("Transfer import failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
    }
  }

  private void checkForUpdatesAsync() {
    worker.execute(new Runnable() {
      @Override public void run() {
        checkForUpdates();
      }
    });
  }

  /**
   * Fetches the manifest, stores its version, download address and SHA-256 for downloadUpdate, and
   * sets the Updates tile. The three values replace earlier ones even when the manifest turns out
   * invalid.
   */
  private void checkForUpdates() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(UPDATE_MANIFEST_URL).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      applyHttpHeaders(connection, false);
      int status = connection.getResponseCode();
      String response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) {
        setUpdateStatus("Update check failed: HTTP " + status);
        return;
      }
      String latest = extractJsonString(response, "version");
      String downloadUrl = extractJsonString(response, "downloadUrl");
      latestUpdateVersion = latest;
      latestUpdateUrl = downloadUrl;
      latestUpdateSha256 = extractJsonString(response, "sha256");
      if (latest.isEmpty()) {
        setUpdateStatus("Update manifest invalid");
      } else if (compareVersion(latest, VERSION) > 0) {
        setUpdateStatus("Update available: " + latest);
        log("Update available: " + latest + " - " + downloadUrl);
      } else {
        setUpdateStatus("Up to date: " + VERSION);
      }
    } catch (Exception ex) {
      setUpdateStatus("Update check failed");
      log("Update check failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
    }
  }

  private void downloadUpdateAsync() {
    worker.execute(new Runnable() {
      @Override public void run() {
        downloadUpdate();
      }
    });
  }

  /**
   * Downloads the archive named by the manifest into the Downloads folder and hashes it while
   * copying. In portable mode it stops after opening that folder for manual extraction. In
   * installed mode it installs only if the hash matches the manifest, then starts the installer
   * process and exits so the app files can be replaced.
   */
  private void downloadUpdate() {
    try {
      // With no download address known yet, the manifest is fetched synchronously on this same
      // worker thread before giving up.
      if (latestUpdateUrl.trim().isEmpty()) checkForUpdates();
      if (latestUpdateUrl.trim().isEmpty()) {
        log("No update download available yet. Try Check for Update first.");
        return;
      }
      // An unknown version is labelled "latest" and skips the version comparison below.
      String version = latestUpdateVersion.trim().isEmpty() ? "latest" : latestUpdateVersion.trim();
      if (!latestUpdateVersion.trim().isEmpty() && compareVersion(latestUpdateVersion, VERSION) <= 0) {
        log("Already on the latest version: " + VERSION);
        return;
      }
      // The file name is the text after the last slash: an address ending in "/watchdog-2.zip"
      // keeps "watchdog-2.zip", while one ending in "/download?id=7" gets the default portable
      // name.
      String fileName = latestUpdateUrl.substring(latestUpdateUrl.lastIndexOf('/') + 1);
      if (fileName.trim().isEmpty() || !fileName.endsWith(".zip")) fileName = "GarlenoEmailWatchdog-" + version + "-portable-win64.zip";
      File dir = downloadsDir();
      if (!dir.exists()) dir.mkdirs();
      File target = new File(dir, fileName);
      log("Downloading update " + version + "...");
      HttpURLConnection connection = (HttpURLConnection) new URL(latestUpdateUrl).openConnection();
      connection.setConnectTimeout(15000);
      // The longer read timeout allows for a slow transfer of the archive.
      connection.setReadTimeout(60000);
      applyHttpHeaders(connection, false);
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        log("Update download failed: HTTP " + status);
        return;
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // DigestInputStream feeds every byte read into the SHA-256 digest, so the hash is ready when
      // the copy loop ends, without reading the file again.
      InputStream source = new DigestInputStream(connection.getInputStream(), digest);
      FileOutputStream output = new FileOutputStream(target);
      try {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = source.read(buffer)) >= 0) output.write(buffer, 0, read);
      } finally {
        try { source.close(); } catch (Exception ignored) {}
        output.close();
      }
      log("Update downloaded: " + target.getAbsolutePath());
      // In portable mode the method returns here; the SHA-256 comparison below gates only the
      // automatic install.
      if (!isInstalledMode()) {
        log("Portable mode: extract the ZIP and run run-watchdog.bat from the new folder.");
        try {
          Desktop.getDesktop().open(dir);
        } catch (Exception ignored) {
          log("Update folder: " + dir.getAbsolutePath());
        }
        return;
      }
      // %064x zero-pads to 64 hex digits, so a hash that starts with zero bytes still matches, and
      // the case-insensitive compare accepts upper-case hex. An empty manifest hash never matches,
      // so nothing is installed.
      if (!String.format("%064x", new BigInteger(1, digest.digest())).equalsIgnoreCase(latestUpdateSha256.trim())) {
        log("Update not installed: the download does not match the manifest's SHA-256.");
        return;
      }
      log("Installing update and restarting watchdog...");
      // The process exit right after this call lets the installer overwrite the application jar.
      launchInstalledUpdater(target);
      System.exit(0);
    } catch (Exception ex) {
      log("Update download failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
    }
  }

  /**
   * Uses the user's Downloads folder, creating it if needed, and falls back to the settings folder
   * when it cannot be created.
   */
  private File downloadsDir() {
    File downloads = new File(System.getProperty("user.home"), "Downloads");
    if (!downloads.exists() && !downloads.mkdirs()) return Config.dir();
    return downloads;
  }

  /**
   * With json set, the JSON Accept and Content-Type headers are added for POST bodies; other
   * requests accept any type. no-cache asks caches to revalidate, so a fresh manifest comes back.
   */
  private void applyHttpHeaders(HttpURLConnection connection, boolean json) {
    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) GarlenoEmailWatchdog/" + VERSION);
    connection.setRequestProperty("Accept", json ? "application/json" : "*/*");
    connection.setRequestProperty("Cache-Control", "no-cache");
    if (json) connection.setRequestProperty("Content-Type", "application/json");
  }

  /**
   * A marker file named .installed beside the jar switches the update path from portable to
   * installed.
   */
  private boolean isInstalledMode() {
    return new File(appDir(), ".installed").exists();
  }

  /**
   * Returns the folder holding the running code's location (the jar's folder when run from a jar);
   * if that location cannot be resolved, the current working directory is used.
   */
  private File appDir() {
    try {
      return new File(EmailWatchdog.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    } catch (Exception ex) {
      return new File(".").getAbsoluteFile();
    }
  }

  // The running jar is copied aside so the installer can replace the original while it runs.
  private void launchInstalledUpdater(File zip) throws Exception {
    File dir = appDir();
    File currentJar = new File(dir, "GarlenoEmailWatchdog.jar");
    File updaterJar = new File(Config.dir(), "watchdog-updater.jar");
    Files.copy(currentJar.toPath(), updaterJar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    // The installer gets the downloaded ZIP path and the app folder as arguments and runs from the
    // copy in the settings folder.
    List<String> command = Arrays.asList(javaExecutable(), "-cp", updaterJar.getAbsolutePath(),
        "com.garleno.watchdog.UpdateInstaller", zip.getAbsolutePath(), dir.getAbsolutePath());
    new ProcessBuilder(command).start();
  }

  /**
   * Prefers a bundled jre\bin\javaw.exe inside the app folder; otherwise relies on javaw being on
   * the PATH.
   */
  private String javaExecutable() {
    File javaw = new File(appDir(), "jre\\bin\\javaw.exe");
    return javaw.exists() ? javaw.getAbsolutePath() : "javaw";
  }

  /**
   * May be called from the worker, so the label change is posted to the event thread; the null
   * check covers calls made before the tiles exist.
   */
  private void setUpdateStatus(final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        if (updateStatus != null) updateStatus.setText(html("Updates", text));
      }
    });
  }

  /**
   * Compares numeric segments left to right, treating missing ones as 0, and returns their
   * difference at the first mismatch. 1.10 against 1.9 gives 1, 1.2 against 1.2.0 gives 0, and
   * 1.2.0-beta against 1.2.0 also gives 0 because the suffix is dropped.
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
   * Drops everything from the first hyphen, splits on dots and parses each part; a non-numeric
   * part such as "x" counts as 0, and parts are clamped to 0..9999.
   */
  private int[] numericVersion(String value) {
    String cleaned = value == null ? "" : value.split("-", 2)[0];
    String[] parts = cleaned.split("\\.");
    int[] out = new int[parts.length];
    for (int i = 0; i < parts.length; i++) out[i] = parseInt(parts[i], 0, 0, 9999);
    return out;
  }

  /**
   * Copies the full text of the crash file, which can hold several appended reports, to the system
   * clipboard.
   */
  private void copyCrashLog() {
    try {
      File file = crashFile();
      if (!file.exists()) {
        log("No crash log recorded.");
        return;
      }
      String text;
      try (FileInputStream in = new FileInputStream(file)) {
        text = readAll(in);
      }
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
      log("Crash log copied to clipboard.");
    } catch (Exception ex) {
      log("Could not copy crash log: " + ex.getMessage());
    }
  }

  /**
   * Registers a JVM-wide handler that records the crash, prints the trace and exits with status 1.
   * Tasks given to the scheduled worker keep their exceptions inside their futures, so failures
   * there do not reach this handler.
   */
  private static void installCrashHandler() {
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override public void uncaughtException(Thread thread, Throwable throwable) {
        writeCrash(thread, throwable);
        throwable.printStackTrace();
        System.exit(1);
      }
    });
  }

  /**
   * Appends to the crash file so earlier reports are kept, each ending with a ---- separator.
   * Errors while writing are swallowed so the handler can still exit.
   */
  private static void writeCrash(Thread thread, Throwable throwable) {
    try {
      File file = crashFile();
      FileOutputStream out = new FileOutputStream(file, true);
      PrintWriter writer = new PrintWriter(out);
      writer.println("Garleno Email Watchdog crash");
      writer.println("version: " + VERSION);
      writer.println("time: " + new Date());
      writer.println("thread: " + (thread == null ? "unknown" : thread.getName()));
      StringWriter stackText = new StringWriter();
      throwable.printStackTrace(new PrintWriter(stackText));
      writer.println(stackText.toString());
      writer.println("----");
      writer.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * Shared by writeCrash and copyCrashLog, so both use the same file in the settings folder.
   */
  private static File crashFile() {
    return new File(Config.dir(), "last_crash.txt");
  }

  /**
   * Runs only when a license key is set. It posts the key to the license endpoint and, when the
   * reply enables owner hours and carries a schedule string, applies that schedule, turns
   * store-hours checking on and saves. Any failure is logged and leaves the current hours in
   * place.
   */
  private void syncStoreHoursIfConfigured() {
    if (config.licenseKey.trim().isEmpty()) return;
    try {
      String body = "{\"license_key\":\"" + jsonEscape(config.licenseKey.trim()) + "\","
          + "\"device_id\":\"windows-watchdog\","
          + "\"app_version\":\"watchdog-" + VERSION + "\"}";
      HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/api/license/verify").openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod("POST");
      applyHttpHeaders(connection, true);
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes("UTF-8"));
      int status = connection.getResponseCode();
      String response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
      if (status < 200 || status >= 300) {
        log("Store hours sync skipped: server returned HTTP " + status);
        return;
      }
      // This is a plain substring test, so it matches only the exact form with no space after the
      // colon.
      boolean enabled = response.contains("\"owner_hours_enabled\":true");
      // The schedule arrives as a JSON string; extractJsonString undoes its escaping so Config can
      // parse the inner text.
      String weeklyHoursJson = extractJsonString(response, "owner_hours_json");
      if (!enabled || weeklyHoursJson.trim().isEmpty()) {
        log("Store hours sync: no server schedule, using local fallback.");
        return;
      }
      if (config.applyWeeklyHoursJson(weeklyHoursJson)) {
        config.respectStoreHours = true;
        config.storeHoursImported = true;
        config.save();
        SwingUtilities.invokeLater(new Runnable() {
          @Override public void run() {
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
    } catch (Exception ex) {
      log("Store hours sync failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
    }
  }

  /**
   * Reads to the end of the stream and decodes it as UTF-8. A null stream, which getErrorStream
   * can return, gives an empty string; the stream is not closed here.
   */
  private String readAll(InputStream inputStream) throws IOException {
    if (inputStream == null) return "";
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = inputStream.read(buffer)) >= 0) output.write(buffer, 0, read);
    return new String(output.toByteArray(), "UTF-8");
  }

  /**
   * Escapes only backslashes and double quotes, backslashes first so that the backslashes added
   * for quotes are not doubled again.
   */
  private String jsonEscape(String value) {
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Finds the first occurrence of "key": anywhere in the text, with no space allowed before the
   * colon, then reads from the next double quote to the closing unescaped quote. The escapes \n,
   * \r and \t become control characters, and any other escaped character is kept as itself, so \"
   * gives a quote. A missing key gives an empty string, and an unterminated value returns what was
   * read.
   */
  private String extractJsonString(String json, String key) {
    String needle = "\"" + key + "\":";
    int start = json.indexOf(needle);
    if (start < 0) return "";
    int quote = json.indexOf('"', start + needle.length());
    if (quote < 0) return "";
    StringBuilder value = new StringBuilder();
    boolean escaping = false;
    for (int i = quote + 1; i < json.length(); i++) {
      char ch = json.charAt(i);
      if (escaping) {
        if (ch == 'n') value.append('\n');
        else if (ch == 'r') value.append('\r');
        else if (ch == 't') value.append('\t');
        else value.append(ch);
        escaping = false;
      } else if (ch == '\\') {
        escaping = true;
      } else if (ch == '"') {
        return value.toString();
      } else {
        value.append(ch);
      }
    }
    return value.toString();
  }

  // Payload layout: 16-byte IV followed by the AES/CBC ciphertext.
  private String decryptTransfer(String payload, String code) throws Exception {
    // A Base64 or cipher exception propagates to importPairing, which logs its message.
    byte[] combined = Base64.getDecoder().decode(payload);
    byte[] iv = Arrays.copyOfRange(combined, 0, 16);
    byte[] encrypted = Arrays.copyOfRange(combined, 16, combined.length);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, transferKey(code), new IvParameterSpec(iv));
    return new String(cipher.doFinal(encrypted), "UTF-8");
  }

  /**
   * Returns an empty string for null or for any length other than eight, which importPairing
   * treats as no code.
   */
  private String normalizeTransferCode(String raw) {
    String value = raw == null ? "" : raw.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    if (value.length() != 8) return "";
    return value.substring(0, 4) + "-" + value.substring(4);
  }

  /**
   * SHA-256 of a fixed prefix plus the upper-cased code yields 32 bytes, so the cipher uses a
   * 256-bit AES key that depends only on the code.
   */
  private SecretKeySpec transferKey(String code) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] value = digest.digest(("garleno-watchdog-transfer|" + code.trim().toUpperCase(Locale.US)).getBytes("UTF-8"));
    return new SecretKeySpec(value, "AES");
  }

  /**
   * Returns the whole object after the key, braces included, or an empty string.
   */
  private String extractObject(String json, String key) {
    return extractBalanced(json, key, '{', '}');
  }

  /**
   * Returns the whole array after the key, brackets included, or an empty string.
   */
  private String extractArray(String json, String key) {
    return extractBalanced(json, key, '[', ']');
  }

  // Returns the bracketed value after the key, skipping brackets inside quoted strings.
  private String extractBalanced(String json, String key, char open, char close) {
    String needle = "\"" + key + "\":";
    int start = json.indexOf(needle);
    if (start < 0) return "";
    // The search starts right after the key and takes the first opening character it finds.
    int begin = json.indexOf(open, start + needle.length());
    if (begin < 0) return "";
    int depth = 0;
    boolean inString = false;
    boolean escaping = false;
    // Depth counts opening and closing characters outside strings, and the substring is returned
    // when depth falls back to zero. For "a":[{"b":"]"}], the quoted bracket is skipped and the
    // whole array is returned; unbalanced input gives an empty string.
    for (int i = begin; i < json.length(); i++) {
      char ch = json.charAt(i);
      if (escaping) { escaping = false; continue; }
      if (ch == '\\') { escaping = true; continue; }
      if (ch == '"') { inString = !inString; continue; }
      if (inString) continue;
      if (ch == open) depth++;
      else if (ch == close) {
        depth--;
        if (depth == 0) return json.substring(begin, i + 1);
      }
    }
    return "";
  }

  private int intJsonField(String json, String key, int fallback) {
    return Config.intFieldStatic(json, key, fallback);
  }

  /**
   * Reads a literal true or false right after the colon; whitespace, quotes or a missing key give
   * the fallback.
   */
  private boolean boolJsonField(String json, String key, boolean fallback) {
    String needle = "\"" + key + "\":";
    int index = json.indexOf(needle);
    if (index < 0) return fallback;
    index += needle.length();
    if (json.startsWith("true", index)) return true;
    if (json.startsWith("false", index)) return false;
    return fallback;
  }

  /**
   * Builds the key used to track alerts across checks: the IMAP UID when it is positive, otherwise
   * the Message-ID, otherwise the subject plus the receive time. For the time it prefers the
   * received date, then the sent date, then the current time.
   */
  private EmailHeader header(Folder folder, Message message) throws Exception {
    long uid = -1L;
    if (folder instanceof UIDFolder) uid = ((UIDFolder) folder).getUID(message);
    String messageId = first(message.getHeader("Message-ID"));
    String subject = message.getSubject() == null ? "" : message.getSubject();
    String from = "";
    if (message.getFrom() != null && message.getFrom().length > 0) {
      from = InternetAddress.toString(message.getFrom());
    }
    Date time = message.getReceivedDate();
    if (time == null) time = message.getSentDate();
    long receivedAt = time == null ? System.currentTimeMillis() : time.getTime();
    // UID 4812 gives "uid:4812"; without a UID, the Message-ID value is used after the "msg:"
    // prefix.
    String key = uid > 0 ? "uid:" + uid : "msg:" + (messageId == null ? subject + ":" + receivedAt : messageId);
    return new EmailHeader(key, subject, from, receivedAt);
  }

  private String first(String[] values) {
    return values == null || values.length == 0 ? null : values[0];
  }

  /**
   * Case-insensitive substring match on subject or sender: with subject keywords "order,pickup", a
   * subject "New ORDER #12" matches. Empty keyword lists match nothing.
   */
  private boolean looksLikeOrder(EmailHeader header) {
    String subject = header.subject.toLowerCase(Locale.US);
    String from = header.from.toLowerCase(Locale.US);
    return containsAny(subject, splitKeywords(config.subjectKeywords)) || containsAny(from, splitKeywords(config.fromKeywords));
  }

  /**
   * " Order, pickup,, " becomes [order, pickup]; blank entries are dropped.
   */
  private List<String> splitKeywords(String raw) {
    if (raw == null || raw.trim().isEmpty()) return Collections.emptyList();
    List<String> out = new ArrayList<String>();
    for (String item : raw.split(",")) {
      String value = item.trim().toLowerCase(Locale.US);
      if (!value.isEmpty()) out.add(value);
    }
    return out;
  }

  private boolean containsAny(String text, List<String> needles) {
    for (String needle : needles) {
      if (text.contains(needle)) return true;
    }
    return false;
  }

  /**
   * True if any stuck message has reached the urgent threshold.
   */
  private boolean hasRed(List<StuckEmail> stuck) {
    for (StuckEmail item : stuck) if (item.ageMinutes >= config.redMinutes) return true;
    return false;
  }

  /**
   * A missing tablet address counts as reachable, so an unconfigured tablet does not turn the
   * status red; lookup or I/O errors count as unreachable.
   */
  private boolean pingTablet() {
    if (config.tabletIp.isEmpty()) return true;
    try {
      return InetAddress.getByName(config.tabletIp).isReachable(2500);
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Applies a result on the event thread: updates severity and tiles, then clears all alert state
   * on GREEN or raises alerts for an offline tablet and for each stuck message. Keys raised this
   * round go into active, and retainActiveAutomation forgets the rest, so an issue that disappears
   * and returns starts again at its first stage. A failed or unconfigured check has no stuck mail
   * and the default tabletOk of true, so it changes the status without beeping.
   */
  private void applyResult(final CheckResult result) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        Set<String> active = new HashSet<String>();
        severity = result.severity;
        updateSeverity(result.severity);
        homeMailboxSummary = result.mailboxOk ? result.mailboxMessage : "Mailbox failed: " + result.mailboxMessage;
        if (homeStatusDetail != null) homeStatusDetail.setText(homeDetail(homeMailboxSummary));
        mailboxStatus.setText(html("Order inbox", result.mailboxOk ? result.mailboxMessage : "Failed: " + result.mailboxMessage));
        tabletStatus.setText(html("Tablet", result.tabletMessage));
        printerStatus.setText(html("Printed warning", result.printerMessage));
        // GREEN returns early, so the alert code below runs only for the other severities.
        if (result.severity == Severity.GREEN) {
          log("Mailbox OK: " + result.mailboxMessage);
          clearResolvedAlerts();
          return;
        }
        if (!result.tabletOk && !config.tabletIp.isEmpty()) {
          active.add("tablet:offline");
          handleTabletOffline();
        }
        if (!result.stuck.isEmpty()) {
          // Stuck items are alerted first, then their keys are marked active for the pruning step.
          for (StuckEmail item : result.stuck) handleStuck(item);
          for (StuckEmail item : result.stuck) active.add(item.header.key);
        } else if (result.mailboxOk) {
          log("Mailbox OK: " + result.mailboxMessage);
        }
        retainActiveAutomation(active);
        hadActiveIssue = true;
      }
    });
  }

  /**
   * Picks a stage from the message's age: 1 for a first warning, 2 once it reaches redMinutes, and
   * 3 whenever printing is on and the age reaches printAfterMinutes, even below redMinutes. With
   * warn 3, red 5 and print after 5, a 4-minute order is stage 1, and a 6-minute one is stage 3
   * with the printer on or stage 2 without it.
   */
  private void handleStuck(StuckEmail stuck) {
    String message = "Possible stuck order: " + stuck.header.subject + " (" + stuck.ageMinutes + " min old)";
    log(message);
    int stage = stuck.ageMinutes >= config.redMinutes ? 2 : 1;
    if (config.printerEnabled && stuck.ageMinutes >= config.printAfterMinutes) stage = 3;
    escalateIssue(stuck.header.key, message, stage, stage >= 2 ? TrayIcon.MessageType.ERROR : TrayIcon.MessageType.WARNING);
    if (config.printerEnabled && stuck.ageMinutes >= config.printAfterMinutes) {
      Long previous = lastPrintAt.get(stuck.header.key);
      long now = System.currentTimeMillis();
      // Tickets for one message are at least printRepeatMinutes apart: with 15, a message still
      // stuck is reprinted at the first check 15 or more minutes after its last ticket. Printing
      // runs on the worker so the event thread does not wait on the socket.
      if (previous == null || now - previous >= config.printRepeatMinutes * 60000L) {
        lastPrintAt.put(stuck.header.key, now);
        worker.execute(() -> printWarning(stuck));
      }
    }
  }

  /**
   * Times the outage from the first offline result and uses the same stage rules as stuck mail,
   * always with an error-type tray message. The first offline check reports 0 minutes, so a
   * printed ticket needs later checks to reach printAfterMinutes.
   */
  private void handleTabletOffline() {
    long now = System.currentTimeMillis();
    if (tabletOfflineSinceMs <= 0L) tabletOfflineSinceMs = now;
    // Offline first seen at 14:00 and checked again at 14:07 gives 7 minutes; integer division
    // drops partial minutes.
    long minutes = Math.max(0, (now - tabletOfflineSinceMs) / 60000L);
    String message = minutes <= 0 ? "Tablet offline: " + config.tabletIp : "Tablet offline for " + minutes + " min: " + config.tabletIp;
    log(message);
    int stage = minutes >= config.redMinutes ? 2 : 1;
    if (config.printerEnabled && minutes >= config.printAfterMinutes) stage = 3;
    escalateIssue("tablet:offline", message, stage, TrayIcon.MessageType.ERROR);
    if (config.printerEnabled && minutes >= config.printAfterMinutes) {
      Long previous = lastPrintAt.get("tablet:offline");
      if (previous == null || now - previous >= config.printRepeatMinutes * 60000L) {
        lastPrintAt.put("tablet:offline", now);
        worker.execute(() -> printSystemWarning("TABLET OFFLINE",
            "Tablet: " + config.tabletIp + "\n"
                + "Offline: " + minutes + " minutes\n\n"
                + "Check tablet Wi-Fi / receiver app now.\n\n"));
      }
    }
  }

  /**
   * Logs an escalation line only when the stage rises for a key, so repeated checks at the same
   * stage add nothing to the log. The beep, banner and tray message are throttled separately per
   * key by repeatMinutes: with 10 minutes and 60-second checks, a lasting issue alerts on first
   * sight and then roughly every ten minutes.
   */
  private void escalateIssue(String key, String message, int stage, TrayIcon.MessageType type) {
    Integer previousStage = escalationStage.get(key);
    if (previousStage == null || stage > previousStage) {
      escalationStage.put(key, stage);
      String label = stage == 1 ? "Yellow warning" : stage == 2 ? "Red urgent warning" : "Printed backup warning";
      log("Escalation: " + label + " - " + message);
    }
    long now = System.currentTimeMillis();
    Long previousAlert = lastAlertAt.get(key);
    if (previousAlert == null || now - previousAlert >= config.repeatMinutes * 60000L) {
      lastAlertAt.put(key, now);
      Toolkit.getDefaultToolkit().beep();
      showAlertBanner(message);
      if (trayIcon != null) trayIcon.displayMessage("Garleno Email Watchdog", message, type);
    }
  }

  /**
   * Drops tracking for keys not seen this round and resets the outage timer once the tablet is
   * back, so a recurring problem alerts again immediately.
   */
  private void retainActiveAutomation(Set<String> active) {
    lastAlertAt.keySet().retainAll(active);
    lastPrintAt.keySet().retainAll(active);
    escalationStage.keySet().retainAll(active);
    if (!active.contains("tablet:offline")) tabletOfflineSinceMs = 0L;
  }

  /**
   * Called only for GREEN results: it forgets every tracked issue, hides the banner and logs the
   * all-clear once per return from a problem state.
   */
  private void clearResolvedAlerts() {
    tabletOfflineSinceMs = 0L;
    lastAlertAt.clear();
    lastPrintAt.clear();
    escalationStage.clear();
    if (alertDialog != null && alertDialog.isVisible()) alertDialog.setVisible(false);
    if (hadActiveIssue) {
      hadActiveIssue = false;
      log("All watchdog warnings cleared automatically.");
    }
  }

  /**
   * Maps the severity to one colour and one title and applies them to the header, the Home banner
   * and the tray tooltip; UNKNOWN shows the muted colour and the starting text.
   */
  private void updateSeverity(Severity value) {
    Color color = value == Severity.GREEN ? OK : value == Severity.YELLOW ? WARN :
        value == Severity.RED ? BAD : MUTED;
    statusDot.setForeground(color);
    String text = value == Severity.GREEN ? tr("Backup monitor OK", "备用看护正常") : value == Severity.YELLOW ? tr("Needs attention", "需要检查") :
        value == Severity.RED ? tr("Urgent: possible missed order", "紧急：可能漏单") : tr("Starting backup monitor", "正在启动备用看护");
    statusTitle.setText(text);
    if (homeStatusDot != null) homeStatusDot.setForeground(color);
    if (homeStatusTitle != null) homeStatusTitle.setText(text);
    if (homeStatusBanner != null) homeStatusBanner.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(color),
        BorderFactory.createEmptyBorder(18, 18, 18, 18)));
    if (trayIcon != null) trayIcon.setToolTip("Garleno Email Watchdog - " + text);
  }

  /**
   * Places the borderless banner near the top-right corner: on a screen 1920 pixels wide, x is
   * 1920 - 520 - 28 = 1372, and it is never placed left of 20. The dialog is reused, so a new
   * alert replaces the previous text.
   */
  private void showAlertBanner(final String message) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        if (alertDialog == null) buildAlertDialog();
        alertDialogMessage.setText("<html><b>" + escape(tr("Check the order tablet now", "请马上检查订单平板")) + "</b><br>"
            + escape(message) + "</html>");
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int width = 520;
        alertDialog.setSize(width, 112);
        alertDialog.setLocation(Math.max(20, screen.width - width - 28), 42);
        alertDialog.setVisible(true);
        alertDialog.toFront();
      }
    });
  }

  /**
   * Non-modal, undecorated and always on top, owned by the window that existed when it was first
   * built. Open hides the banner and shows the main window; Dismiss only hides it.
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
    icon.setHorizontalAlignment(SwingConstants.CENTER);
    icon.setBackground(new Color(254, 226, 226));
    icon.setForeground(new Color(127, 29, 29));
    icon.setFont(new Font("Dialog", Font.BOLD, 22));
    icon.setPreferredSize(new Dimension(42, 42));
    alertDialogMessage = new JLabel();
    alertDialogMessage.setForeground(Color.WHITE);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    buttons.setOpaque(false);
    JButton openButton = button(tr("Open", "打开"));
    JButton dismissButton = button(tr("Dismiss", "关闭"));
    openButton.addActionListener(e -> {
      alertDialog.setVisible(false);
      showFrame();
    });
    dismissButton.addActionListener(e -> alertDialog.setVisible(false));
    buttons.add(openButton);
    buttons.add(dismissButton);
    panel.add(icon, BorderLayout.WEST);
    panel.add(alertDialogMessage, BorderLayout.CENTER);
    panel.add(buttons, BorderLayout.SOUTH);
    alertDialog.setContentPane(panel);
  }

  /**
   * Escaping counterpart of stat, used for all later tile updates.
   */
  private String html(String label, String value) {
    return "<html><span style='color:#91a0ab'>" + escape(label) + "</span><br><b>" + escape(value) + "</b></html>";
  }

  /**
   * Escapes only the characters that matter in HTML text content, replacing the ampersand first so
   * the entities added afterwards are not escaped again.
   */
  private String escape(String value) {
    return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Chinese text is used only when the extra language is enabled and also chosen.
   */
  private String tr(String english, String chinese) {
    return config.chineseEnabled && config.chinese ? chinese : english;
  }

  /**
   * Runs every second from the Swing timer. The countdown rounds down to whole seconds and stays
   * at 0 while a check is overdue or waiting for the worker.
   */
  private void refreshClockLabels() {
    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
    lastCheck.setText(html("Last check", lastCheckMs <= 0 ? "Never" : format.format(new Date(lastCheckMs))));
    long seconds = Math.max(0, (nextCheckMs - System.currentTimeMillis()) / 1000L);
    nextCheck.setText(html("Next check", checking ? "Checking now" : seconds + "s"));
    if (homeStatusDetail != null) homeStatusDetail.setText(homeDetail(homeMailboxSummary));
  }

  /**
   * After a check at 14:05 with 42 seconds to go and the summary "12 inbox messages, 0 delayed",
   * this returns "Last checked 14:05. Next check in 42 seconds. 12 inbox messages, 0 delayed".
   */
  private String homeDetail(String summary) {
    if (lastCheckMs <= 0) return tr("First check will run shortly.", "即将进行首次检查。");
    if (checking) return tr("Checking the order inbox now.", "正在检查订单邮箱。");
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    String checked = lastCheckMs <= 0 ? tr("not checked yet", "尚未检查") : format.format(new Date(lastCheckMs));
    long seconds = Math.max(0, (nextCheckMs - System.currentTimeMillis()) / 1000L);
    String detail = summary == null || summary.trim().isEmpty() ? "" : " " + summary;
    return tr("Last checked ", "上次检查 ") + checked + tr(". Next check in ", "。下次检查 ") + seconds
        + tr(" seconds.", " 秒。") + detail;
  }

  /**
   * Runs the same mailbox check as the scheduler but only logs the result, so status, alerts and
   * escalation state are left untouched. It also tries a TCP connection to the printer when
   * printing is enabled, then beeps.
   */
  private void runSelfTest() {
    worker.execute(new Runnable() {
      @Override public void run() {
        log("Running self test...");
        try {
          CheckResult result = performMailboxCheck();
          log("IMAP self test: " + (result.mailboxOk ? "OK - " : "FAILED - ") + result.mailboxMessage);
          log("Tablet self test: " + result.tabletMessage);
          log("Printer self test: " + (config.printerEnabled ? testPrinterConnection() : "disabled"));
          Toolkit.getDefaultToolkit().beep();
        } catch (Exception ex) {
          log("Self test failed: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
        }
      }
    });
  }

  /**
   * Prints a test ticket through the same sendPrinter path as real warnings; it is skipped when
   * printing is disabled.
   */
  private void testPrinter() {
    worker.execute(new Runnable() {
      @Override public void run() {
        if (!config.printerEnabled) {
          log("Printer test skipped: printer alerts are disabled.");
          return;
        }
        try {
          sendPrinter("*** GARLENO WATCHDOG TEST ***\n\nPrinter warning tickets are enabled.\nThis is only a test.\n\n");
          log("Printer test sent.");
        } catch (Exception ex) {
          log("Printer test failed: " + ex.getMessage());
        }
      }
    });
  }

  /**
   * Only opens and closes a TCP connection within 3 seconds; nothing is printed.
   */
  private String testPrinterConnection() {
    if (config.printerIp.isEmpty()) return "missing printer IP";
    try {
      Socket socket = new Socket();
      socket.connect(new InetSocketAddress(config.printerIp, config.printerPort), 3000);
      socket.close();
      return "OK";
    } catch (Exception ex) {
      return "FAILED - " + ex.getMessage();
    }
  }

  /**
   * trim cuts subjects longer than 42 characters before they go on the ticket.
   */
  private void printWarning(StuckEmail stuck) {
    printSystemWarning("ORDER RECEIVER WARNING",
        "Possible order email not processed.\n\n"
        + "Mailbox: " + config.email + "\n"
        + "Subject: " + trim(stuck.header.subject, 42) + "\n"
        + "Age: " + stuck.ageMinutes + " minutes\n\n"
        + "Check tablet Wi-Fi / receiver app now.\n\n");
  }

  /**
   * Errors are logged rather than thrown because this runs as a standalone worker task with no
   * caller to report to.
   */
  private void printSystemWarning(String title, String details) {
    try {
      sendPrinter("*** " + title + " ***\n\n"
          + details);
      log("Printed warning ticket: " + title);
    } catch (Exception ex) {
      log("Warning ticket failed: " + ex.getMessage());
    }
  }

  // ESC/POS over raw TCP: ESC @ resets the printer, the trailing line feeds and GS V cut the paper.
  private void sendPrinter(String content) throws IOException {
    // A blank address fails before any socket is opened.
    if (config.printerIp.isEmpty()) throw new IOException("printer IP is blank");
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(config.printerIp, config.printerPort), 5000);
      byte[] init = new byte[]{27, 64};
      socket.getOutputStream().write(init);
      // US-ASCII encoding replaces any non-ASCII character, such as one in a Chinese subject, with
      // a question mark.
      socket.getOutputStream().write(content.getBytes(Charset.forName("US-ASCII")));
      socket.getOutputStream().write(new byte[]{10, 10, 10, 29, 86, 66, 0});
      socket.getOutputStream().flush();
    } finally {
      // The socket is closed even when a write fails.
      socket.close();
    }
  }

  /**
   * A 50-character subject with max 42 becomes its first 39 characters plus three dots; max must
   * be at least 3 for longer values.
   */
  private String trim(String value, int max) {
    if (value == null) return "";
    return value.length() <= max ? value : value.substring(0, max - 3) + "...";
  }

  /**
   * Opens the settings folder in the system file browser; when the desktop cannot do that, the
   * folder's path is logged instead.
   */
  private void openConfigFolder() {
    try {
      Desktop.getDesktop().open(Config.dir());
    } catch (Exception ex) {
      log("Config folder: " + Config.dir().getAbsolutePath());
    }
  }

  /**
   * Acts only on Windows. Enabling creates or overwrites (/F) a logon task that starts javaw with
   * the jar and two bundled mail libraries on the classpath, and disabling deletes that task. The
   * call waits for schtasks and logs its exit code, so a failed schtasks run shows up as a
   * non-zero code rather than an exception.
   */
  private void configureStartup(boolean enabled) {
    if (!System.getProperty("os.name", "").toLowerCase(Locale.US).contains("win")) return;
    try {
      File jar = new File(EmailWatchdog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      File root = jar.getParentFile();
      String cp = jar.getAbsolutePath() + File.pathSeparator
          + new File(root, "lib\\android-mail-1.6.7.jar").getAbsolutePath() + File.pathSeparator
          + new File(root, "lib\\android-activation-1.6.7.jar").getAbsolutePath();
      List<String> command;
      if (enabled) {
        String action = "javaw -cp \"" + cp + "\" com.garleno.watchdog.EmailWatchdog";
        command = Arrays.asList("schtasks", "/Create", "/TN", "Garleno Email Watchdog", "/SC", "ONLOGON", "/TR", action, "/F");
      } else {
        command = Arrays.asList("schtasks", "/Delete", "/TN", "Garleno Email Watchdog", "/F");
      }
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      int exit = process.waitFor();
      log("Windows startup " + (enabled ? "enabled" : "disabled") + " (schtasks exit " + exit + ").");
    } catch (Exception ex) {
      log("Could not update Windows startup: " + ex.getMessage());
    }
  }

  /**
   * Null or non-numeric input returns the fallback, while numbers out of range are clamped rather
   * than replaced.
   */
  private int parseInt(String value, int fallback, int min, int max) {
    try {
      return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
    } catch (Exception ex) {
      return fallback;
    }
  }

  /**
   * Trims the value, and null or blank input gives the fallback.
   */
  private String emptyDefault(String value, String fallback) {
    String cleaned = value == null ? "" : value.trim();
    return cleaned.isEmpty() ? fallback : cleaned;
  }

  /**
   * Accepts one or two hour digits and exactly two minute digits, such as "9:30"; anything else,
   * such as "9.30", gives the fallback.
   */
  private String normalizeTime(String value, String fallback) {
    String cleaned = value == null ? "" : value.trim();
    return cleaned.matches("\\d{1,2}:\\d{2}") ? cleaned : fallback;
  }

  /**
   * Appends the timestamped line on the event thread but writes the heartbeat file on the calling
   * thread, so every log line also refreshes last_heartbeat.txt.
   */
  private void log(final String text) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        if (log != null) log.append("[" + format.format(new Date()) + "] " + text + "\n");
      }
    });
    writeHeartbeat(text);
  }

  /**
   * Overwrites the file each time with the time, the current severity and the latest log text;
   * write errors are ignored.
   */
  private void writeHeartbeat(String text) {
    try {
      File file = new File(Config.dir(), "last_heartbeat.txt");
      FileOutputStream out = new FileOutputStream(file);
      out.write(("time=" + new Date() + "\n"
          + "status=" + severity + "\n"
          + "last=" + text + "\n").getBytes("UTF-8"));
      out.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * UNKNOWN appears only before the first result; each check produces GREEN, YELLOW or RED.
   */
  private enum Severity { UNKNOWN, GREEN, YELLOW, RED }

  /**
   * Null subject and sender become empty strings, so keyword matching can lower-case them without
   * null checks.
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

  /**
   * Pairs a flagged message with its age in whole minutes at check time.
   */
  private static class StuckEmail {
    final EmailHeader header;
    final long ageMinutes;

    StuckEmail(EmailHeader header, long ageMinutes) {
      this.header = header;
      this.ageMinutes = ageMinutes;
    }
  }

  /**
   * The defaults describe a result with no tablet problem and nothing stuck, so paths that fill
   * only the mailbox fields, such as a failed or unconfigured check, raise no tablet alerts.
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
   * Holds every setting with its default and loads and saves them as a properties file in a
   * per-user folder. It also decides whether the store is open now, from an imported weekly
   * schedule or from the single open and close pair.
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
     * Creates the folder on each call when it is missing, so callers can write into it directly.
     */
    static File dir() {
      File out = new File(System.getProperty("user.home"), ".garleno-email-watchdog");
      if (!out.exists()) out.mkdirs();
      return out;
    }

    File file() {
      return new File(dir(), "watchdog.properties");
    }

    /**
     * A missing file keeps all defaults. Values are read one at a time, so if an exception
     * interrupts the load, values read before it keep their new settings and the rest keep
     * defaults. The Chinese choice is honoured only when the extra language is enabled.
     */
    void load() {
      File path = file();
      if (!path.exists()) return;
      Properties props = new Properties();
      try {
        FileInputStream in = new FileInputStream(path);
        props.load(in);
        in.close();
        email = props.getProperty("email", email);
        host = props.getProperty("host", host);
        port = intProp(props, "port", port);
        folder = props.getProperty("folder", folder);
        // A stored value without the enc: prefix is used as it is, and one that cannot be
        // decrypted becomes empty, which makes performMailboxCheck report Not configured.
        password = decrypt(props.getProperty("password", ""));
        subjectKeywords = props.getProperty("subjectKeywords", subjectKeywords);
        fromKeywords = props.getProperty("fromKeywords", fromKeywords);
        licenseKey = props.getProperty("licenseKey", licenseKey);
        tabletIp = props.getProperty("tabletIp", tabletIp);
        scanLatest = intProp(props, "scanLatest", scanLatest);
        checkIntervalSec = intProp(props, "checkIntervalSec", checkIntervalSec);
        warnMinutes = intProp(props, "warnMinutes", warnMinutes);
        redMinutes = intProp(props, "redMinutes", redMinutes);
        repeatMinutes = intProp(props, "repeatMinutes", repeatMinutes);
        printerEnabled = boolProp(props, "printerEnabled", printerEnabled);
        printerIp = props.getProperty("printerIp", printerIp);
        printerPort = intProp(props, "printerPort", printerPort);
        printAfterMinutes = intProp(props, "printAfterMinutes", printAfterMinutes);
        printRepeatMinutes = intProp(props, "printRepeatMinutes", printRepeatMinutes);
        respectStoreHours = boolProp(props, "respectStoreHours", respectStoreHours);
        storeOpen = props.getProperty("storeOpen", storeOpen);
        storeClose = props.getProperty("storeClose", storeClose);
        storeHoursJson = props.getProperty("storeHoursJson", storeHoursJson);
        storeHoursImported = boolProp(props, "storeHoursImported", storeHoursImported);
        startWithWindows = boolProp(props, "startWithWindows", startWithWindows);
        chineseEnabled = boolProp(props, "chineseEnabled", chineseEnabled);
        chinese = chineseEnabled && boolProp(props, "chinese", chinese);
      } catch (Exception ignored) {
      }
    }

    /**
     * Writes every field, encrypting the password with a fresh random IV each time, and returns
     * whether the file was written so callers can log a failure. If encryption fails, the password
     * is written as empty.
     */
    boolean save() {
      Properties props = new Properties();
      props.setProperty("email", email);
      props.setProperty("host", host);
      props.setProperty("port", String.valueOf(port));
      props.setProperty("folder", folder);
      props.setProperty("password", encrypt(password));
      props.setProperty("subjectKeywords", subjectKeywords);
      props.setProperty("fromKeywords", fromKeywords);
      props.setProperty("licenseKey", licenseKey);
      props.setProperty("tabletIp", tabletIp);
      props.setProperty("scanLatest", String.valueOf(scanLatest));
      props.setProperty("checkIntervalSec", String.valueOf(checkIntervalSec));
      props.setProperty("warnMinutes", String.valueOf(warnMinutes));
      props.setProperty("redMinutes", String.valueOf(redMinutes));
      props.setProperty("repeatMinutes", String.valueOf(repeatMinutes));
      props.setProperty("printerEnabled", String.valueOf(printerEnabled));
      props.setProperty("printerIp", printerIp);
      props.setProperty("printerPort", String.valueOf(printerPort));
      props.setProperty("printAfterMinutes", String.valueOf(printAfterMinutes));
      props.setProperty("printRepeatMinutes", String.valueOf(printRepeatMinutes));
      props.setProperty("respectStoreHours", String.valueOf(respectStoreHours));
      props.setProperty("storeOpen", storeOpen);
      props.setProperty("storeClose", storeClose);
      props.setProperty("storeHoursJson", storeHoursJson);
      props.setProperty("storeHoursImported", String.valueOf(storeHoursImported));
      props.setProperty("startWithWindows", String.valueOf(startWithWindows));
      props.setProperty("chineseEnabled", String.valueOf(chineseEnabled));
      props.setProperty("chinese", String.valueOf(chineseEnabled && chinese));
      try {
        FileOutputStream out = new FileOutputStream(file());
        props.store(out, "Garleno Email Watchdog settings");
        out.close();
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }

    /**
     * A missing key parses the fallback itself, and bad text also gives the fallback; no range
     * clamp is applied here.
     */
    static int intProp(Properties props, String key, int fallback) {
      try {
        return Integer.parseInt(props.getProperty(key, String.valueOf(fallback)).trim());
      } catch (Exception ex) {
        return fallback;
      }
    }

    /**
     * Any text other than "true", ignoring case, reads as false.
     */
    static boolean boolProp(Properties props, String key, boolean fallback) {
      return Boolean.parseBoolean(props.getProperty(key, String.valueOf(fallback)));
    }

    /**
     * With store hours disabled, the store counts as always open. An imported weekly schedule
     * decides when present; otherwise the storeOpen and storeClose pair does, where equal times
     * mean open all day and a close before the open wraps past midnight. With open 18:00 and close
     * 02:00, at 01:00 the current minute is 60, which is below 120, so the store is open.
     */
    boolean isStoreOpenNow() {
      if (!respectStoreHours) return true;
      if (storeHoursImported && storeHoursJson != null && !storeHoursJson.trim().isEmpty()) {
        Boolean weeklyResult = isOpenForWeeklyJson(storeHoursJson);
        if (weeklyResult != null) return weeklyResult;
      }
      int open = minutes(storeOpen, 10 * 60);
      int close = minutes(storeClose, 22 * 60);
      Calendar now = Calendar.getInstance();
      int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
      if (open == close) return true;
      if (open < close) return current >= open && current < close;
      return current >= open || current < close;
    }

    /**
     * Accepts the schedule if it mentions both "open" and "close", stores it, and copies today's
     * entry into storeOpen and storeClose so the fallback pair and the settings fields show
     * today's hours. DAY_OF_WEEK minus one makes Sunday index 0. It returns true even when today's
     * entry cannot be found.
     */
    boolean applyWeeklyHoursJson(String json) {
      if (json == null || !json.contains("\"open\"") || !json.contains("\"close\"")) return false;
      storeHoursJson = json;
      Day today = dayFromJson(json, Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
      if (today != null) {
        storeOpen = hhmm(today.open);
        storeClose = hhmm(today.close);
      }
      return true;
    }

    // A day whose close is not after its open runs past midnight into the next day.
    Boolean isOpenForWeeklyJson(String json) {
      // Take Friday open 1080 and close 120, meaning 18:00 to 02:00. On Saturday at 01:00 the
      // current minute is 60; if Saturday itself is not open yet, Friday's overnight window still
      // applies because 60 < 120, so the result is true.
      Calendar now = Calendar.getInstance();
      int today = now.get(Calendar.DAY_OF_WEEK) - 1;
      int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
      Day day = dayFromJson(json, today);
      if (day != null && day.on) {
        if (day.close <= day.open) {
          if (current >= day.open) return true;
        } else if (current >= day.open && current < day.close) {
          return true;
        }
      }
      // (today + 6) % 7 steps back one day, so Sunday (0) looks at Saturday (6).
      Day yesterday = dayFromJson(json, (today + 6) % 7);
      if (yesterday != null && yesterday.on && yesterday.close <= yesterday.open && current < yesterday.close) return true;
      return false;
    }

    /**
     * Walks brace pairs in order and takes the index-th one, so the schedule must list flat day
     * objects starting with Sunday; a nested object would shift the count. A missing open or close
     * falls back to 9:00 or 21:00, as minutes since midnight, and a day is off only when it
     * contains exactly "on":false.
     */
    Day dayFromJson(String json, int index) {
      try {
        int cursor = 0;
        for (int i = 0; i <= index; i++) {
          int open = json.indexOf('{', cursor);
          if (open < 0) return null;
          int close = json.indexOf('}', open);
          if (close < 0) return null;
          if (i == index) {
            String obj = json.substring(open, close + 1);
            return new Day(!obj.contains("\"on\":false"), intField(obj, "open", 9 * 60), intField(obj, "close", 21 * 60));
          }
          cursor = close + 1;
        }
      } catch (Exception ignored) {
      }
      return null;
    }

    int intField(String obj, String name, int fallback) {
      return intFieldStatic(obj, name, fallback);
    }

    /**
     * Reads the digits directly after "name":, so "port":993 gives 993, while "port": 993 or a
     * negative number has no digits there and returns the fallback.
     */
    static int intFieldStatic(String obj, String name, int fallback) {
      try {
        String key = "\"" + name + "\":";
        int index = obj.indexOf(key);
        if (index < 0) return fallback;
        index += key.length();
        StringBuilder number = new StringBuilder();
        while (index < obj.length() && Character.isDigit(obj.charAt(index))) number.append(obj.charAt(index++));
        return Integer.parseInt(number.toString());
      } catch (Exception ignored) {
        return fallback;
      }
    }

    /**
     * Wraps any minute count into a single day: 1500 becomes 01:00 and -30 becomes 23:30.
     */
    String hhmm(int value) {
      int normalized = ((value % 1440) + 1440) % 1440;
      return String.format(Locale.US, "%02d:%02d", normalized / 60, normalized % 60);
    }

    /**
     * open and close are minutes since midnight; on is false for a closed day.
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
     * Clamps hours to 0..23 and minutes to 0..59, so "7:05" gives 425 and "25:99" gives 1439; text
     * without a colon or with non-digits returns the fallback.
     */
    static int minutes(String value, int fallback) {
      try {
        String[] parts = value.split(":");
        return Math.max(0, Math.min(23, Integer.parseInt(parts[0]))) * 60 + Math.max(0, Math.min(59, Integer.parseInt(parts[1])));
      } catch (Exception ex) {
        return fallback;
      }
    }

    /**
     * The output is enc: followed by Base64 of a 16-byte random IV plus the AES/CBC ciphertext,
     * which decrypt splits apart again. Empty input and any cipher failure both give an empty
     * string.
     */
    static String encrypt(String value) {
      if (value == null || value.isEmpty()) return "";
      try {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        byte[] joined = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, joined, 0, iv.length);
        System.arraycopy(encrypted, 0, joined, iv.length, encrypted.length);
        return "enc:" + Base64.getEncoder().encodeToString(joined);
      } catch (Exception ex) {
        return "";
      }
    }

    /**
     * Values without the enc: prefix pass through unchanged; a bad Base64 string or a failed
     * decryption gives an empty string.
     */
    static String decrypt(String value) {
      if (value == null || value.isEmpty()) return "";
      if (!value.startsWith("enc:")) return value;
      try {
        byte[] joined = Base64.getDecoder().decode(value.substring(4));
        byte[] iv = Arrays.copyOfRange(joined, 0, 16);
        byte[] encrypted = Arrays.copyOfRange(joined, 16, joined.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(iv));
        return new String(cipher.doFinal(encrypted), "UTF-8");
      } catch (Exception ex) {
        return "";
      }
    }

    // Key is derived from the local user and OS, so the stored password only decrypts on this account.
    static SecretKeySpec key() throws Exception {
      // A change to the user name, the home folder or the OS name produces a different key, and
      // decrypt then returns an empty password.
      String seed = System.getProperty("user.name", "") + "|" + System.getProperty("user.home", "") + "|" + System.getProperty("os.name", "");
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = digest.digest(seed.getBytes("UTF-8"));
      return new SecretKeySpec(bytes, "AES");
    }
  }
}
