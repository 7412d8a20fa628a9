/*
 * Each method does one whole-file pass: reads gather every byte in memory before decoding, and
 * writes encode the whole text and write it in one call.
 */
package com.pellevik.android.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file text reads and writes in UTF-8.
 */
public class IOUtil {

    public static String fileToString(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding waits until every byte is read, so a multi-byte character split across two
            // 8192-byte reads still decodes; malformed bytes become replacement characters.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the file's content with the text, creating the file if needed.
     */
    public static void stringToFile(String text, File file) throws IOException {
        // Opening the stream empties an existing file before anything is written, so a failed
        // write leaves it empty or partial.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
