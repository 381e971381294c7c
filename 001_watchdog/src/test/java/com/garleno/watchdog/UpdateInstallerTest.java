/*
 * Runs UpdateInstaller.main on a zip built in the test and checks what lands in the app folder. It
 * also checks that a missing zip is recorded in the error file under the home folder.
 */
package com.garleno.watchdog;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;

/** UpdateInstaller, 001 only (002 runs the same class). */
class UpdateInstallerTest {
    @Test void installsOnlyTheAppFilesInsideTheFolder() throws Exception {
        // A fresh temporary folder under target, holding both the app folder and the zip.
        File root = Files.createTempDirectory(new File("target").toPath(), "install").toFile();
        File app = new File(root, "app");
        app.mkdirs();
        File zip = new File(root, "update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Every entry sits under one top folder, which the installer strips. The jre,
            // .installed and escaping entries check what it leaves out.
            for (String name : new String[] {"top/GarlenoEmailWatchdog.jar", "top/lib/android-mail-1.6.7.jar",
                    "top/jre/bin/java", "top/.installed", "top/../../escaped.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as content, so a file's text shows which entry it
                // came from.
                out.write(name.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        // The arguments are the zip path, then the target folder.
        UpdateInstaller.main(new String[] {zip.getPath(), app.getPath()});

        assertEquals("top/GarlenoEmailWatchdog.jar", new String(Files.readAllBytes(new File(app, "GarlenoEmailWatchdog.jar").toPath()), "UTF-8"));
        assertTrue(new File(app, "lib/android-mail-1.6.7.jar").isFile());
        assertFalse(new File(app, "jre").exists());
        assertFalse(new File(root, "escaped.txt").exists());
        File marker = new File(app, ".installed");
        // An empty file tells it apart from the zip's .installed entry, whose content would be its
        // own name.
        assertEquals(0, marker.length(), "the marker is written, not taken from the zip");
    }

    @Test void aMissingZipIsLogged() throws Exception {
        File errors = new File(System.getProperty("user.home"), ".garleno-email-watchdog/last_update_error.txt");
        // Deleted first, so the file read below can only have been written by this run.
        errors.delete();
        UpdateInstaller.main(new String[] {"target/no-such-update.zip", "target"});
        assertTrue(new String(Files.readAllBytes(errors.toPath()), "UTF-8").contains("no-such-update.zip"));
    }
}
