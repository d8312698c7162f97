/*
 * Builds zip packages for the server to offer and empties the bundle store between tests.
 */
package net.jaltador.small;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test packages, and a clean bundle store before each test. */
class Patches {

    /** A package of over 1 KiB holding assets/config.ini (when given), with the zip comment given. */
    static File apk(File file, String configIni, String comment) throws IOException {
        byte[] dex = new byte[2048];
        // Seed 1 makes the filler bytes the same on every run.
        new Random(1).nextBytes(dex);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (configIni != null) {
                zip.putNextEntry(new ZipEntry("assets/config.ini"));
                zip.write(configIni.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex);
            if (comment != null) zip.setComment(comment);
        }
        return file;
    }

    static void clearStore() {
        // Creating the folders first makes listFiles return an array, not null, on a fresh run.
        UpgradeManager.ensureDirs(UpgradeManager.BASE_DIR, UpgradeManager.DOWNLOAD_DIR);
        Small.MANIFEST_FILE.delete();
        Small.VERSIONS_FILE.delete();
        // Only files directly in the download folder go; deleting a non-empty subfolder fails.
        for (File file : UpgradeManager.DOWNLOAD_DIR.listFiles()) file.delete();
    }
}
