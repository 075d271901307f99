package io.ellelio.gostumblr.notify;

import java.util.Calendar;

/** The night window, 22:00 to 07:00 device-local time, when the inbox poll delivers nothing. */
public final class QuietHours {
    private QuietHours() {}

    public static boolean isQuiet(long nowMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(nowMillis);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // 9 hours, shorter than InboxPolicy.MAX_AGE_MS: held items are still fresh after it.
        return hour >= 22 || hour < 7;
    }
}
