package io.ellelio.gostumblr.update;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import io.ellelio.gostumblr.BuildConfig;
import io.ellelio.gostumblr.MainActivity;
import io.ellelio.gostumblr.R;
import io.ellelio.gostumblr.notify.Notifier;

/** Daily check for a newer release; posts the "update available" notification. */
public class UpdateCheckWorker extends Worker {

    public static final String WORK_NAME = "gs_update_check";
    static final int NOTIFICATION_ID = 1;

    public UpdateCheckWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** KEEP: every app start leaves the one schedule in place. */
    public static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest r = new PeriodicWorkRequest.Builder(
                        UpdateCheckWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(c)
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, r);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        LatestRelease latest = UpdateSource.fetchLatest();
        if (latest == null || !Versions.isNewer(BuildConfig.VERSION_NAME, latest.version)) {
            return Result.success(); // next period
        }
        Intent i = new Intent(ctx, MainActivity.class)
                .setAction("io.ellelio.gostumblr.action.INSTALL_UPDATE")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent tap = PendingIntent.getActivity(ctx, NOTIFICATION_ID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notifier.show(
                ctx,
                "updates",
                NOTIFICATION_ID,
                ctx.getString(R.string.notif_update_title),
                ctx.getString(R.string.notif_update_text, latest.version.replaceFirst("^[vV]", "")),
                tap);
        return Result.success();
    }
}
