/*
 * Keeps the notification device token, the inbox cursor and an opt-in flag in one private
 * SharedPreferences file. The file is opened through the application context, so any Context
 * reaches the same store. setToken begins a registration with no cursor and marks the opt-in,
 * while clear removes the token and cursor but leaves the opt-in in place. hasDevice simply checks
 * whether a token is present.
 */
package io.ellelio.gostumblr.notify;

import android.content.Context;
import android.content.SharedPreferences;

/** Device token & inbox cursor, native-private (prefs "gs_notify"). */
public final class DeviceStore {
    /**
     * This is the only origin the inbox poll contacts, and setDevice rejects any other apiBase.
     */
    public static final String API_BASE = "https://app.gostumblr.com/api/v1";
    private static final String PREFS = "gs_notify";
    private static final String TOKEN = "device_token";
    private static final String OPTED_IN = "opted_in";
    private static final String CURSOR = "inbox_cursor";

    private DeviceStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String token(Context ctx) {
        return prefs(ctx).getString(TOKEN, null);
    }

    public static boolean hasDevice(Context ctx) {
        return token(ctx) != null;
    }

    /** Register a (new) device: fresh cursor, and the system grant == opt-in. */
    public static void setToken(Context ctx, String token) {
        // apply updates the in-memory prefs at once and writes to disk later, so a poll that reads
        // the prefs right after this call already sees the new token and the missing cursor.
        prefs(ctx)
                .edit()
                .putString(TOKEN, token)
                .remove(CURSOR)
                .putBoolean(OPTED_IN, true)
                .apply();
    }

    /** Clear the device; returns its token. */
    public static String clear(Context ctx) {
        // The token is read before it is removed so the caller gets the old value.
        String token = token(ctx);
        prefs(ctx).edit().remove(TOKEN).remove(CURSOR).apply(); // OPTED_IN is kept
        return token;
    }

    public static String cursor(Context ctx) {
        return prefs(ctx).getString(CURSOR, null);
    }

    public static void setCursor(Context ctx, String cursor) {
        prefs(ctx).edit().putString(CURSOR, cursor).apply();
    }

    /** True once the user opted in to notifications. */
    public static boolean optedIn(Context ctx) {
        return prefs(ctx).getBoolean(OPTED_IN, false);
    }

    public static void setOptedIn(Context ctx) {
        prefs(ctx).edit().putBoolean(OPTED_IN, true).apply();
    }
}
