/*
 * Tests what a watchdog check does beyond mailbox polling: escalation stages, the alert dialog,
 * the home banner, a printed warning ticket and automatic clearing. Each test changes config and
 * state, runs check, and then reads the log, dialog and banner. Elapsed time is faked by
 * backdating tabletOfflineSinceMs rather than waiting.
 */
package com.garleno.watchdog;

import static com.garleno.watchdog.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JDialog;
import org.junit.jupiter.api.Test;

/** What 002 adds to the check: home banner, escalation stages, tablet-offline alert and ticket, clearing. */
class EscalationTest {
  @Test void anOfflineTabletEscalatesPrintsAndClearsOnceGreen() throws Exception {
    // Printer is closed by try-with-resources even when an assertion fails.
    try (Printer printer = new Printer()) {
      EmailWatchdog app = open();
      mailbox(app);
      // Hosts under the .invalid top-level domain never resolve, so the tablet always counts as
      // offline here.
      config(app, "tabletIp", "order-tablet.invalid", "printerEnabled", true, "printerIp", "127.0.0.1",
          "printerPort", printer.socket.getLocalPort());
      check(app);
      assertTrue(log(app).contains("Escalation: Yellow warning - Tablet offline: order-tablet.invalid"), log(app));
      assertTrue(((JDialog) get(app, "alertDialog")).isVisible());
      assertTrue(cell(app, "homeStatusTitle").contains("Urgent: possible missed order"));

      set(app, "tabletOfflineSinceMs", System.currentTimeMillis() - 10 * 60000L);
      check(app);
      assertTrue(log(app).contains("Escalation: Printed backup warning - Tablet offline for 10 min"), log(app));
      // The ticket arrives asynchronously, so it is awaited instead of checked at once.
      await(() -> printer.tickets.size() == 1, "tablet-offline ticket");
      assertTrue(printer.ticket(0).contains("*** TABLET OFFLINE ***"));

      // Pointing at the local host makes the tablet reachable, which must clear every warning
      // together.
      config(app, "tabletIp", "127.0.0.1");
      check(app);
      assertTrue(log(app).contains("All watchdog warnings cleared automatically."));
      assertFalse(((JDialog) get(app, "alertDialog")).isVisible());
      assertTrue(cell(app, "homeStatusTitle").contains("Backup monitor OK"));
    }
  }

  @Test void aStuckOrderShowsInTheHomeBanner() throws Exception {
    EmailWatchdog app = open();
    mailbox(app);
    // Turned off so store hours play no part in this check.
    config(app, "respectStoreHours", false);
    deliver("New order #3", "shop@x.test", 4);
    check(app);
    assertTrue(log(app).contains("Escalation: Yellow warning - Possible stuck order: New order #3"), log(app));
    assertTrue(cell(app, "homeStatusTitle").contains("Needs attention"));
    edt(() -> call(app, "refreshClockLabels")); // as the one-second timer does
    // The counts in the detail line show up only after the clock labels are refreshed.
    assertTrue(cell(app, "homeStatusDetail").contains("1 inbox messages, 1 delayed"), cell(app, "homeStatusDetail"));
  }
}
