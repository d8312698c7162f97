/*
 * Reads and writes a whole small file as UTF-8 text; write replaces any earlier content.
 */
package net.jaltador.small.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 以 UTF-8 文本读写小文件
 */
public class FileStore {

    public static String read(File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Decoding once at the end keeps a multibyte character whole even when it spans two 1
            // KiB reads.
            return output.toString("UTF-8");
        }
    }

    public static void write(File file, String text) throws IOException {
        // FileOutputStream creates the file or truncates it, and the parent folder must already
        // exist.
        try (OutputStream output = new FileOutputStream(file)) {
            output.write(text.getBytes("UTF-8"));
        }
    }
}
