package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.content.res.Resources;

public final class FormatUtils {
    /**
     * Ordered largest first so the loops below pick the biggest unit that gives at least 1.
     * Indexes align with BYTE_UNIT_NAMES and the bytesizes array. The L on the first entry keeps
     * 1024^4 from overflowing int arithmetic.
     */
    static final long[] BYTE_UNIT_VALUES = {1024L * 1024 * 1024 * 1024, 1024 * 1024 * 1024, 1024 * 1024, 1024, 1};
    static final String[] BYTE_UNIT_NAMES = {"TB", "GB", "MB", "KB", "bytes"};

    /**
     * Safely casts a long to an int, but throws an IllegalArgumentException if the value of
     * the long is truncated or its sign changed when cast.
     *
     * @param value a long
     * @return value cast to an int
     */
    public static int toInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    /**
     * Whole kilobytes in a byte count, as an int (see toInt).
     */
    public static int toKiloBytes(long bytes) {
        return toInt(bytes / 1024);
    }

    /**
     * Formats a count of seconds as H:MM:SS, or M:SS below one hour; zero or less gives "0:00".
     */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            // For example, 3725 seconds formats as "1:02:05".
            return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
        } else if (seconds > 0) {
            // For example, 59 seconds formats as "0:59".
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        }
        return "0:00";
    }

    /**
     * Formats bytes as a whole-number percentage of totalBytes.
     */
    public static String formatPercent(int bytes, int totalBytes) {
        // There is no zero check: a totalBytes of 0 prints "Infinity%" or "NaN%" rather than throwing.
        // For example, 1 and 3 give "33%".
        return String.format("%.0f%%", ((double) bytes / (double) totalBytes) * 100);
    }

    /**
     * Formats a size and a total, both scaled to the largest unit that fits the total.
     *
     * @param fmt format string accepting two floats and a string
     */
    public static String formatSizeWithTotal(Context context, long bytes, long totalBytes, String fmt) {
        String[] byteCaptions = null;
        if (context != null) {
            Resources r = context.getResources();
            if (r != null) {
                try {
                    byteCaptions = r.getStringArray(R.array.bytesizes);
                    // Arrays shorter than the unit table are rejected so byteCaptions[i] cannot go
                    // out of bounds.
                    if (byteCaptions == null || byteCaptions.length < BYTE_UNIT_VALUES.length) {
                        byteCaptions = null;
                    }
                } catch (Resources.NotFoundException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
        // This covers a null context, missing resources and a short array.
        if (byteCaptions == null || byteCaptions.length < BYTE_UNIT_VALUES.length) {
            byteCaptions = BYTE_UNIT_NAMES; // english fallback
        }

        // The unit is chosen from the total only. For example, a total of 3 GiB selects GB, so 512
        // MiB shows as 0.5.
        final double val = (double) totalBytes;
        for (int i = 0, ii = BYTE_UNIT_VALUES.length; i < ii; i++) {
            double sc = val / BYTE_UNIT_VALUES[i];
            if (sc >= 1) {
                return String.format(fmt, (double) bytes / BYTE_UNIT_VALUES[i], sc, byteCaptions[i]);
            }
        }
        // Reached only when totalBytes is below 1, meaning zero or negative.
        return "0 of <unknown> bytes";
    }

    /**
     * Formats a size scaled to the largest unit that fits it.
     *
     * @param fmt format string accepting a float and a string
     */
    public static String formatSize(Context context, long bytes, String fmt) {
        String[] byteCaptions = null;
        if (context != null) {
            Resources r = context.getResources();
            if (r != null) {
                try {
                    byteCaptions = r.getStringArray(R.array.bytesizes);
                    if (byteCaptions == null || byteCaptions.length < BYTE_UNIT_VALUES.length) {
                        byteCaptions = null;
                    }
                } catch (Resources.NotFoundException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
        if (byteCaptions == null || byteCaptions.length < BYTE_UNIT_VALUES.length) {
            byteCaptions = BYTE_UNIT_NAMES; // english fallback
        }
        double val = (double) bytes;
        for (int i = 0, ii = BYTE_UNIT_VALUES.length; i < ii; i++) {
            double sc = val / BYTE_UNIT_VALUES[i];
            if (sc >= 1) {
                return String.format(fmt, sc, byteCaptions[i]);
            }
        }
        // Reached only when bytes is zero or negative.
        return "<unknown> bytes";
    }

    public static String formatDurationMillis(int milliseconds) {
        // Integer division drops sub-second time, so 1999 ms formats as "0:01".
        return formatDuration(milliseconds / 1000);
    }
}
