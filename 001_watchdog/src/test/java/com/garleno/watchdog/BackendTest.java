/*
 * Drives a built EmailWatchdog window through Harness against the loopback HTTP backend, covering
 * Transfer Code import, store-hours sync, update checks and update downloads. Each test starts
 * from open(), which clears ROUTES and REQUESTS and wipes the home folder. It then puts canned
 * responses into ROUTES by path and reads back the REQUESTS log, the window's fields, the log area
 * and the saved properties file. Button clicks hand work to the program's worker, so every click
 * is followed by idle() or awaitLog() before any assertion on its result.
 */
package com.garleno.watchdog;

import static com.garleno.watchdog.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Transfer Code import, store-hours sync, update check and download against a backend in the test, in each part. */
class BackendTest {
    /**
     * The harness answers any path missing from ROUTES with 404 and a not-found JSON body, and the
     * unknown-code case depends on that body.
     */
    static final String CLAIM = "/api/watchdog/transfer/claim";
    static final String MANIFEST = "/watchdog/latest.json";

    /**
     * The password holds an escaped quote, so import must unescape it to p"w. Today and yesterday
     * open at 615 and close at 1290 minutes, which the import test expects shown as 10:15 and
     * 21:30 (615 = 10*60+15, 1290 = 21*60+30).
     */
    static String transferPackage() {
        return "{\"email\":\"orders@store.test\",\"host\":\"127.0.0.1\",\"port\":1,\"folder\":\"Orders\",\"password\":\"p\\\"w\","
                + "\"subjectKeywords\":\"bestellung\",\"fromKeywords\":\"shop\",\"licenseKey\":\"LIC-123\",\"respectStoreHours\":true,"
                + "\"storeHoursJson\":" + OrderCheckTest.week(OrderCheckTest.day(615, 1290), OrderCheckTest.day(615, 1290)) + "}";
    }

    /**
     * Lays out an encrypted payload as the tests expect: Base64 of the 16 IV bytes followed by the
     * AES-CBC ciphertext, under a key that is the SHA-256 of the fixed prefix joined to the code.
     */
    static String encrypt(String json, String code) throws Exception {
        // The code is used exactly as given, so callers pass the upper-case form with the dash,
        // which the program must derive from what the user typed.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(("garleno-watchdog-transfer|" + code).getBytes(StandardCharsets.UTF_8));
        // The IV is 16 ASCII bytes, one AES block, and is prepended below so the reader can take
        // it from the payload itself.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // IV first, then ciphertext. PKCS5 padding makes sealed a multiple of 16, so a 300-byte
        // JSON seals to 304 bytes and the whole array is 320.
        byte[] all = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(sealed, 0, all, 16, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /**
     * Types the code and clicks import, then waits on the worker twice. The first idle lets the
     * claim request and the import finish; the second covers what the import queues after it.
     */
    static void importCode(EmailWatchdog app, String code) {
        type(app, "pairingCodeField", code);
        click(app, "Import with Transfer Code");
        idle(app);
        idle(app); // the check that an import schedules
    }

    /**
     * Typing "abcd efgh" must reach the backend as ABCD-EFGH, the same string the payload was
     * sealed with. A wrong normalisation shows up either in the request check or as a failed
     * decrypt.
     */
    @Test void anEncryptedTransferPackageFillsAndSavesTheSettings() throws Exception {
        EmailWatchdog app = open();
        ROUTES.put(CLAIM, new String[] {"200", "{\"package\":{\"encrypted\":true,\"payload\":\"" + encrypt(transferPackage(), "ABCD-EFGH") + "\"}}"});
        importCode(app, "abcd efgh");
        awaitLog(app, "Transfer import complete. Settings saved automatically.");
        // The claim must be the first request, since open() emptied REQUESTS.
        assertTrue(REQUESTS.get(0).startsWith("POST " + CLAIM + " {\"code\":\"ABCD-EFGH\"}"), REQUESTS.toString());
        assertEquals("orders@store.test", ((JTextField) get(app, "emailField")).getText());
        // The password is read from the config object, not a window field, and must come back with
        // its quote unescaped.
        assertEquals("p\"w", get(get(app, "config"), "password"));
        assertEquals("10:15", ((JTextField) get(app, "storeOpenField")).getText());
        assertEquals("21:30", ((JTextField) get(app, "storeCloseField")).getText());
        assertEquals("Imported from Android Transfer Code", ((JLabel) get(app, "storeHoursSourceLabel")).getText());
        assertEquals("Orders", settings().getProperty("folder"));
        assertEquals("bestellung", settings().getProperty("subjectKeywords"));
        assertEquals("LIC-123", settings().getProperty("licenseKey"));
        assertEquals("true", settings().getProperty("storeHoursImported"));
        assertTrue(settings().getProperty("storeHoursJson").contains("\"open\":615"));
    }

    /**
     * Runs three paths through import in one window: a plain package under "package", a code too
     * short to send, and a code the backend does not know.
     */
    @Test void plainPackagesBadCodesAndUnknownCodes() throws Exception {
        EmailWatchdog app = open();
        ROUTES.put(CLAIM, new String[] {"200", "{\"package\":" + transferPackage() + "}"});
        importCode(app, "WXYZ-2345");
        awaitLog(app, "Transfer import complete.");
        assertEquals("orders@store.test", settings().getProperty("email"));

        REQUESTS.clear();
        // ABC-123 has six characters instead of eight, so it is refused before any request is
        // made.
        importCode(app, "ABC-123");
        awaitLog(app, "Enter the 8-character Transfer Code from the Android receiver first.");
        assertTrue(REQUESTS.isEmpty(), REQUESTS.toString());

        // With the route removed, the harness answers 404 with its not-found body, and the program
        // quotes that body in its log.
        ROUTES.remove(CLAIM);
        importCode(app, "ZZZZ-9999");
        awaitLog(app, "Transfer import failed: {\"error\":\"not found\"}");
    }

    /**
     * Sync must not call the licence endpoint without a key. With a key, a 403 only skips the
     * sync: the store hours typed before it are still saved to config and to the properties file.
     */
    @Test void aRefusedLicenceSkipsTheStoreHoursSync() throws Exception {
        EmailWatchdog app = open();
        ROUTES.put("/api/license/verify", new String[] {"403", "{\"error\":\"refused\"}"});
        click(app, "Sync Store Hours");
        idle(app);
        assertFalse(REQUESTS.toString().contains("/api/license/verify"), "no licence key, no call");

        type(app, "licenseKeyField", "LIC-123");
        type(app, "storeOpenField", "11:00");
        click(app, "Sync Store Hours");
        awaitLog(app, "Store hours sync skipped: server returned HTTP 403");
        assertTrue(REQUESTS.toString().contains("{\"license_key\":\"LIC-123\""), REQUESTS.toString());
        assertEquals("11:00", get(get(app, "config"), "storeOpen"));
        assertEquals("11:00", settings().getProperty("storeOpen"));
    }

    /**
     * One window sees three manifests in turn (a newer version, an older one, a server error),
     * then compareVersion is called directly.
     */
    @Test void checkForUpdateFillsTheUpdatesCell() throws Exception {
        EmailWatchdog app = open();
        JLabel cell = (JLabel) get(app, "updateStatus");
        assertTrue(SwingUtilities.isDescendingFrom(cell, (java.awt.Component) get(app, "frame")), "the Updates cell is in the window");
        ROUTES.put(MANIFEST, new String[] {"200", "{\"version\":\"0.10.0\",\"downloadUrl\":\"" + SERVER + "/files/w-0.10.0.zip\"}"});
        click(app, "Check for Update");
        idle(app);
        // 0.10.0 counts as newer than the running version, so version parts compare as numbers,
        // not as text.
        assertTrue(cell.getText().contains("Update available: 0.10.0"), cell.getText());
        assertTrue(log(app).contains("Update available: 0.10.0 - " + SERVER + "/files/w-0.10.0.zip"));

        ROUTES.put(MANIFEST, new String[] {"200", "{\"version\":\"0.3.0\",\"downloadUrl\":\"x\"}"});
        click(app, "Check for Update");
        idle(app);
        // The cell names 0.3.0-beta although the manifest said 0.3.0, so here it shows the
        // program's own version.
        assertTrue(cell.getText().contains("Up to date: 0.3.0-beta"), cell.getText());

        ROUTES.put(MANIFEST, new String[] {"500", "oops"});
        click(app, "Check for Update");
        idle(app);
        assertTrue(cell.getText().contains("Update check failed: HTTP 500"), cell.getText());

        // Traced by part: 10 > 9 in the second part, and 1 > 0 in the third for 0.3.1-beta against
        // 0.3.0. 0.3.0 equals 0.3.0-beta, so a -beta suffix does not count in the comparison.
        assertTrue((int) call(app, "compareVersion", "0.10.0", "0.9.9") > 0);
        assertTrue((int) call(app, "compareVersion", "0.3.1-beta", "0.3.0") > 0);
        assertEquals(0, (int) call(app, "compareVersion", "0.3.0", "0.3.0-beta"));
    }

    /**
     * The first window gets a manifest equal to its own version and downloads nothing. The second,
     * a fresh open(), gets 0.4.0 and saves the zip under the home folder's Downloads, named after
     * the URL's last path part. No .installed marker exists here, so the program only tells the
     * user to extract it.
     */
    @Test void downloadUpdateSavesTheZipInPortableMode() throws Exception {
        EmailWatchdog app = open();
        ROUTES.put(MANIFEST, new String[] {"200", "{\"version\":\"0.3.0-beta\",\"downloadUrl\":\"" + SERVER + "/files/w-0.3.0.zip\"}"});
        click(app, "Download Update");
        awaitLog(app, "Already on the latest version: 0.3.0-beta");

        app = open();
        ROUTES.put(MANIFEST, new String[] {"200", "{\"version\":\"0.4.0\",\"downloadUrl\":\"" + SERVER + "/files/w-0.4.0.zip\"}"});
        ROUTES.put("/files/w-0.4.0.zip", new String[] {"200", "PK zip bytes"});
        click(app, "Download Update");
        File zip = new File(System.getProperty("user.home"), "Downloads/w-0.4.0.zip");
        awaitLog(app, "Update downloaded: " + zip.getAbsolutePath());
        assertEquals("PK zip bytes", new String(Files.readAllBytes(zip.toPath()), StandardCharsets.UTF_8));
        awaitLog(app, "Portable mode: extract the ZIP and run run-watchdog.bat from the new folder.");
    }

    @Test void anInstalledCopyInstallsOnlyAZipThatMatchesTheManifest() throws Exception {
        EmailWatchdog app = open();
        // The marker sits in the folder that holds EmailWatchdog's code location, which switches
        // the download into install mode.
        File marker = new File(new File(EmailWatchdog.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), ".installed");
        // The installer's copy of the jar cannot be written here, so an install stops before it starts the installer and exits.
        new File(System.getProperty("user.home"), ".garleno-email-watchdog/watchdog-updater.jar/keep").mkdirs();
        // Hex SHA-256 of the first zip body, padded to 64 digits because BigInteger drops leading
        // zeros.
        String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest("PK zip bytes".getBytes(StandardCharsets.UTF_8))));
        ROUTES.put(MANIFEST, new String[] {"200", "{\"version\":\"0.4.0\",\"downloadUrl\":\"" + SERVER + "/files/w-0.4.0.zip\",\"sha256\":\"" + sha256 + "\"}"});
        ROUTES.put("/files/w-0.4.0.zip", new String[] {"200", "PK zip bytes"});
        assertTrue(marker.createNewFile());
        try {
            click(app, "Download Update");
            awaitLog(app, "Installing update and restarting watchdog...");
            // The manifest keeps the old hash, so this body fails the SHA-256 check and nothing is
            // installed.
            ROUTES.put("/files/w-0.4.0.zip", new String[] {"200", "PK other bytes"});
            click(app, "Download Update");
            awaitLog(app, "Update not installed: the download does not match the manifest's SHA-256.");
        } finally {
            // Removed even on failure, so later tests run in portable mode.
            marker.delete();
        }
    }
}
