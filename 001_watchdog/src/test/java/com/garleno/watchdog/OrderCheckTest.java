package com.garleno.watchdog;

import static com.garleno.watchdog.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.Future;
import javax.swing.JDialog;
import org.junit.jupiter.api.Test;

/** The order check against a GreenMail mailbox, a printer socket and the tablet, in each part. */
class OrderCheckTest {
    @Test void aStuckOrderTurnsRedAndAlertsOncePerRepeat() throws Exception {
        EmailWatchdog app = open();
        mailbox(app);
        config(app, "respectStoreHours", false);
        deliver("New order #1001", "shop@x.test", 0);
        deliver("New order #1000", "shop@x.test", 10);
        deliver("Lunch on Friday?", "friend@x.test", 10);
        check(app);
        assertTrue(cell(app, "mailboxStatus").contains("3 inbox messages, 1 delayed"), cell(app, "mailboxStatus"));
        assertEquals("RED", get(app, "severity").toString());
        assertTrue(log(app).contains("Possible stuck order: New order #1000 (10 min old)"), log(app));
        JDialog banner = (JDialog) get(app, "alertDialog");
        assertTrue(banner.isVisible());

        edt(() -> banner.setVisible(false));
        check(app);
        assertFalse(banner.isVisible(), "no second banner within repeatMinutes");
    }

    @Test void mailboxErrorsShowInTheStatus() throws Exception {
        EmailWatchdog app = open();
        check(app);
        assertEquals("YELLOW", get(app, "severity").toString());
        assertTrue(cell(app, "mailboxStatus").contains("Not configured"));
        assertFalse(log(app).contains("Mailbox OK"), log(app));

        mailbox(app);
        config(app, "password", "wrong");
        check(app);
        assertEquals("RED", get(app, "severity").toString());
        assertTrue(cell(app, "mailboxStatus").contains("Failed: "), cell(app, "mailboxStatus"));
    }

    @Test void ordersAfterHoursAreSuppressed() throws Exception {
        EmailWatchdog app = open();
        mailbox(app);
        config(app, "respectStoreHours", true, "storeHoursImported", true, "storeHoursJson", week(off(), off()));
        deliver("New order #7", "shop@x.test", 30);
        check(app);
        assertTrue(cell(app, "mailboxStatus").contains("1 inbox messages, 0 delayed, 1 after-hours suppressed"), cell(app, "mailboxStatus"));
        assertEquals("GREEN", get(app, "severity").toString());
    }

    @Test void weeklyStoreHours() throws Exception {
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        Object config = create("Config");
        assertEquals(true, call(config, "isOpenForWeeklyJson", week(day(0, 1440), off())), "open all day");
        assertEquals(false, call(config, "isOpenForWeeklyJson", week("{\"on\":false,\"open\":0,\"close\":1440}", off())), "a day off");
        assertEquals(true, call(config, "isOpenForWeeklyJson", week(day(now, 0), off())), "closes after midnight, opened already");
        assertEquals(false, call(config, "isOpenForWeeklyJson", week(day(now + 1, 0), off())), "closes after midnight, not open yet");
        assertEquals(true, call(config, "isOpenForWeeklyJson", week(off(), day(1440, 1440))), "yesterday runs past midnight");
        assertEquals(false, call(config, "isOpenForWeeklyJson", week(off(), day(0, 1440))), "yesterday closed before midnight");
    }

    @Test void aPrintedTicketPerPrintRepeatAndTheTestTicket() throws Exception {
        try (Printer printer = new Printer()) {
            EmailWatchdog app = open();
            mailbox(app);
            config(app, "respectStoreHours", false, "printerEnabled", true, "printerIp", "127.0.0.1", "printerPort", printer.socket.getLocalPort());
            deliver("New order #42", "shop@x.test", 10);
            check(app);
            check(app);
            await(() -> printer.tickets.size() == 1, "one ticket");
            byte[] ticket = printer.tickets.get(0);
            assertArrayEquals(new byte[] {0x1B, '@'}, new byte[] {ticket[0], ticket[1]});
            assertTrue(printer.ticket(0).contains("Subject: New order #42"), printer.ticket(0));
            assertTrue(printer.ticket(0).endsWith("\u001DVB\u0000"));

            click(app, "Test Printed Warning");
            await(() -> printer.tickets.size() == 2, "test ticket");
            assertTrue(printer.ticket(1).contains("WATCHDOG TEST"));
            config(app, "printerEnabled", false);
            click(app, "Test Printed Warning");
            awaitLog(app, "Printer test skipped");
            assertEquals(2, printer.tickets.size());
        }
    }

    @Test void aSlowPrinterLeavesTheWindowAnswering() throws Exception {
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The printer accepts nothing: once its queue is full, a new connection waits until it times out.
            Socket[] queued = new Socket[3];
            for (int i = 0; i < queued.length; i++) {
                queued[i] = new Socket();
                try {
                    queued[i].connect(printer.getLocalSocketAddress(), 300);
                } catch (java.io.IOException full) {
                    // the queue is full
                }
            }
            EmailWatchdog app = open();
            mailbox(app);
            config(app, "respectStoreHours", false, "printerEnabled", true, "printerIp", "127.0.0.1", "printerPort", printer.getLocalPort());
            deliver("New order #9", "shop@x.test", 10);
            long start = System.currentTimeMillis();
            click(app, "Check Orders Now");
            awaitLog(app, "Possible stuck order: New order #9");
            assertTrue(System.currentTimeMillis() - start < 4000, "the window waited for the printer");
            awaitLog(app, "Warning ticket failed");
            for (Socket s : queued) s.close();
        }
    }

    @Test void aNewScheduleCancelsThePendingOne() {
        EmailWatchdog app = open();
        call(app, "scheduleNext", 600000L);
        Future<?> pending = (Future<?>) get(app, "nextCheckTask");
        click(app, "Check Orders Now");
        assertTrue(pending.isCancelled());
    }

    @Test void testSetupReportsMailboxTabletAndPrinter() throws Exception {
        try (Printer printer = new Printer()) {
            EmailWatchdog app = open();
            mailbox(app);
            deliver("New order #5", "shop@x.test", 0);
            config(app, "tabletIp", "127.0.0.1", "printerEnabled", true, "printerIp", "127.0.0.1", "printerPort", printer.socket.getLocalPort());
            click(app, "Test Setup");
            idle(app);
            assertTrue(log(app).contains("IMAP self test: OK - 1 inbox messages, 0 delayed"), log(app));
            assertTrue(log(app).contains("Tablet self test: OK"));
            assertTrue(log(app).contains("Printer self test: OK"));
            config(app, "printerEnabled", false);
            click(app, "Test Setup");
            idle(app);
            assertTrue(log(app).contains("Printer self test: disabled"));
        }
    }

    @Test void anUnreachableTabletTurnsRed() throws Exception {
        EmailWatchdog app = open();
        mailbox(app);
        config(app, "tabletIp", "127.0.0.1");
        check(app);
        assertTrue(cell(app, "tabletStatus").contains("OK"));
        assertEquals("GREEN", get(app, "severity").toString());
        config(app, "tabletIp", "order-tablet.invalid");
        check(app);
        assertTrue(cell(app, "tabletStatus").contains("Offline"));
        assertEquals("RED", get(app, "severity").toString());
    }

    static String day(int open, int close) {
        return "{\"on\":true,\"open\":" + open + ",\"close\":" + close + "}";
    }

    static String off() {
        return "{\"on\":false,\"open\":600,\"close\":1320}";
    }

    /** Seven days from Sunday, as the receiver sends them: today and yesterday as given, the rest off. */
    static String week(String today, String yesterday) {
        int t = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < 7; i++) {
            out.append(i == 0 ? "" : ",").append(i == t ? today : i == (t + 6) % 7 ? yesterday : off());
        }
        return out.append("]").toString();
    }
}
