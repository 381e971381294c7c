/*
 * Installs an update by extracting the zip named in the first argument into the directory named in
 * the second, then relaunching the app. main sleeps briefly, extracts entries through unzipApp
 * (which uses stripTopFolder to drop each entry's leading folder), writes a .installed marker and
 * starts run-watchdog.bat through cmd. Any failure is appended with a timestamp to
 * last_update_error.txt in the directory configDir returns.
 */
package com.garleno.watchdog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class UpdateInstaller {

    public static void main(String[] args) {
        // With fewer than two arguments it returns without doing anything or logging.
        if (args.length < 2) return;

        File zip = new File(args[0]);
        File dest = new File(args[1]);

        try {
            // Wait for watchdog to exit
            Thread.sleep(1800);

            // Unzip the app from the zip, leaving out the bundled jre/
            unzipApp(zip, dest);

            // Create the install marker
            new File(dest, ".installed").createNewFile();

            // Restart Watchdog using existing .bat
            File run = new File(dest, "run-watchdog.bat");
            if (run.exists()) {
                new ProcessBuilder("cmd","/c","start","", run.getAbsolutePath())
                        .directory(dest).start();
            }
        } catch (Exception e) {
            try {
                File log = new File(configDir(), "last_update_error.txt");
                // Append mode keeps the logs of earlier failed updates.
                PrintWriter pw = new PrintWriter(new FileOutputStream(log, true));
                pw.println(new Date());
                e.printStackTrace(pw);
                pw.println("----");
                pw.close();
            } catch (Exception ignore) {}
        }
    }

    private static void unzipApp(File zip, File appDir) throws IOException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
        ZipEntry e;
        try {
            while ((e = zis.getNextEntry()) != null) {
                // Strip the zip's top folder
                String name = stripTopFolder(e.getName());
                // The archive's top folder entry, such as "app/", strips to an empty name and is
                // skipped here.
                if (name.length() == 0) continue;

                // Skip the install marker if present in the zip
                if (name.equals(".installed")) continue;

                // Skip the bundled JRE
                if (name.startsWith("jre/") || name.startsWith("jre\\")) continue;

                File out = new File(appDir, name.replace('/', File.separatorChar));
                // Safety: refuse paths escaping appDir
                String canonical = appDir.getCanonicalPath() + File.separator;
                // An entry whose canonical path falls outside appDir, such as one with "../x" that
                // resolves beside it, is skipped; the trailing separator stops a sibling like
                // appDir2 from matching the prefix.
                if (!out.getCanonicalPath().startsWith(canonical)) continue;

                if (e.isDirectory()) out.mkdirs();
                else {
                    File p = out.getParentFile(); if (p != null) p.mkdirs();
                    FileOutputStream fos = new FileOutputStream(out);
                    byte[] buf = new byte[8192]; int r;
                    // read returns -1 at the end of the current entry, so this copies only that
                    // entry's bytes.
                    try { while ((r = zis.read(buf)) >= 0) fos.write(buf, 0, r); }
                    finally { fos.close(); }
                }
                zis.closeEntry();
            }
        } finally { zis.close(); }
    }

    private static String stripTopFolder(String path) {
        int idx = path.indexOf('/');
        // Only '/' counts as a separator: "app-1/lib/x.jar" becomes "lib/x.jar", and a name
        // without '/' is kept whole.
        if (idx < 0) return path;
        return path.substring(idx + 1);
    }

    private static File configDir() {
        File d = new File(System.getProperty("user.home"), ".garleno-email-watchdog");
        // The directory is created on demand so the error log can be opened even if it has never
        // existed.
        if (!d.exists()) d.mkdirs();
        return d;
    }
}
