package io.ellelio.gostumblr.notify;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The notify policy as pure functions — no Android types, so it's unit-testable:
 * channel mapping, safe tap paths, strict ISO-8601 parsing and the 12 h freshness rule.
 */
public final class InboxPolicy {
    /** Max age of a notifiable item, relative to poll time. */
    public static final long MAX_AGE_MS = 12L * 60 * 60 * 1000;

    /**
     * Groups: 1 = date-time to seconds, 2 = optional fraction, 3 = Z or an offset with a colon.
     * "+0200" is rejected.
     */
    private static final Pattern ISO = Pattern.compile(
            "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})$");

    private InboxPolicy() {}

    /** Category -> notification channel (1:1, unknown kinds -> tips). */
    public static String channelFor(String kind) {
        if ("artist".equals(kind)) return "artist";
        if ("reminder".equals(kind)) return "reminder";
        return "tips";
    }

    /**
     * A tap target is only ever a {@code /}-origin path inside the webview origin; schemes,
     * protocol-relative URLs, backslashes and ctl bytes are refused.
     */
    public static String safePath(String p) {
        // Paths longer than 300 characters are refused.
        if (p == null || p.isEmpty() || p.length() > 300) return null;
        if (!p.startsWith("/") || p.startsWith("//") || p.contains("\\")) return null;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // Only printable ASCII 0x21..0x7e passes. Spaces, control bytes and non-ASCII are
            // refused, so such characters must arrive percent-encoded.
            if (c < 0x21 || c > 0x7e) return null;
        }
        return p;
    }

    /**
     * Strict ISO-8601: "2025-07-01T12:00:00(.sss...)Z" or ±HH:MM offset.
     * Returns epoch millis, or -1.
     */
    public static long parseIso(String iso) {
        if (iso == null) return -1;
        Matcher m = ISO.matcher(iso.trim());
        if (!m.matches()) return -1;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false); // Feb 30 is not a date
        try {
            long ts = f.parse(m.group(1)).getTime();
            String frac = m.group(2); // ".123456" -> fill to 3 -> ms
            if (frac != null) {
                // The fraction is padded or truncated to 3 digits, e.g. ".5" -> "500" ms and
                // ".123456" -> "123" ms. Extra digits are dropped, not rounded.
                ts += Long.parseLong((frac.substring(1) + "000").substring(0, 3));
            }
            String tz = m.group(3);
            if (!"Z".equals(tz)) {
                int sign = tz.charAt(0) == '-' ? -1 : 1;
                // "+02:00" -> (2*60+0) min = 7,200,000 ms. It is subtracted, so 12:00+02:00
                // becomes 10:00Z.
                long off = (Integer.parseInt(tz.substring(1, 3)) * 60L
                        + Integer.parseInt(tz.substring(4, 6))) * 60 * 1000;
                ts -= sign * off;
            }
            return ts;
        } catch (ParseException | NumberFormatException e) {
            return -1;
        }
    }

    /** May this item be notified at {@code nowMillis}? Unparseable dates are not. */
    public static boolean isFresh(String createdAt, long nowMillis) {
        long ts = parseIso(createdAt);
        // ts > 0 rejects -1 and any time at or before the epoch. A future-dated item gives a
        // negative age and counts as fresh.
        return ts > 0 && nowMillis - ts <= MAX_AGE_MS;
    }
}
