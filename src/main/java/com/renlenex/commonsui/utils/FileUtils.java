package com.renlenex.commonsui.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * File and stream helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Returns an empty text when there is no stream
     * or it cannot be read.
     */
    public static String readText(InputStream input) {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
