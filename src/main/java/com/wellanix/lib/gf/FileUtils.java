/*
 * Text helpers for files: one strips characters from a name, the other turns a byte count into a
 * readable size string.
 */
package com.wellanix.lib.gf;

import java.text.DecimalFormat;

public class FileUtils {

    /**
     * Drops each of the sixteen listed characters and keeps the rest in order, e.g. "a/b:c?.txt"
     * becomes "abc.txt". An empty name returns empty.
     */
    public static String makeSafeFilename(String filename) {
        String res = "";
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            if (!(c == ':' ||
                  c == '\'' ||
                  c == ',' ||
                  c == '*' ||
                  c == '/' ||
                  c == '>' ||
                  c == '<' ||
                  c == '?' ||
                  c == '\\' ||
                  c == '|' ||
                  c == '+' ||
                  c == ';' ||
                  c == '=' ||
                  c == '[' ||
                  c == ']' ||
                  c == '"')) res += c;
        }
        return res;
    }

    /**
     * Divides by 1024 at most three times, adding KB, MB or GB. For example, 1536 gives "1.50 KB"
     * and 500 gives "500.00" with no suffix. The decimal separator follows the default locale.
     */
    public static String formatSize(long pSize) {
        String suffix = null;
        float size = pSize;
        DecimalFormat df = new DecimalFormat("0.00");

        if (size >= 1024) {
            suffix = "KB";
            size /= Long.valueOf(1024);
            if (size >= 1024) {
                suffix = "MB";
                size /= Long.valueOf(1024);
                if (size >= 1024) {
                    suffix = "GB";
                    size /= Long.valueOf(1024);
                }
            }
        }

        String ret = df.format(size);

        if (suffix != null) ret += (" " + suffix);

        return ret;
    }

}
