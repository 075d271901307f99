package io.ellelio.gostumblr.update;

/** Dotted version numbers, one leading v or V allowed: "v0.10.1" > "0.9". */
public final class Versions {

    private Versions() {}

    /** True when latestTag is a higher version than installed; false for what can't be read. */
    public static boolean isNewer(String installed, String latestTag) {
        long[] a = parse(installed);
        long[] b = parse(latestTag);
        if (a == null || b == null) return false;
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0; // missing parts count as 0: "1.2" == "1.2.0"
            long y = i < b.length ? b[i] : 0;
            if (x != y) return y > x;
        }
        return false;
    }

    private static long[] parse(String v) {
        if (v == null || !v.matches("[vV]?\\d{1,9}(\\.\\d{1,9})*")) return null;
        String[] parts = v.replaceFirst("^[vV]", "").split("\\.");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Long.parseLong(parts[i]);
        return out;
    }
}
