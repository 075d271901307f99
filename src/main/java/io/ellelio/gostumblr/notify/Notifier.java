package io.ellelio.gostumblr.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.ellelio.gostumblr.MainActivity;
import io.ellelio.gostumblr.R;

/** Notification channels, posting, and the tap intents that MainActivity routes. */
public final class Notifier {

    private Notifier() {}

    public static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        channel(nm, "artist", ctx.getString(R.string.channel_artist));
        channel(nm, "reminder", ctx.getString(R.string.channel_reminder));
        channel(nm, "tips", ctx.getString(R.string.channel_tips));
        channel(nm, "updates", ctx.getString(R.string.channel_updates));
    }

    private static void channel(NotificationManager nm, String id, String name) {
        nm.createNotificationChannel(
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    public static void show(
            Context ctx, String channel, int id, String title, String body, PendingIntent tap) {
        NotificationManagerCompat.from(ctx).notify(id, new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat_gostumblr)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    /** Opens MainActivity with extra gs_path (none when path is null); one per request code. */
    public static PendingIntent openIntent(Context ctx, String path, int requestCode) {
        Intent i = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (path != null) i.putExtra("gs_path", path);
        return PendingIntent.getActivity(ctx, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
