/*
 * Polls the inbox endpoint using the stored device token and posts a notification for each fresh
 * item after the saved cursor. Work runs under WorkManager: schedule queues a unique periodic job
 * every 15 minutes that needs a network, runNow queues a unique one-off job, and cancel removes
 * both. A run with no cursor only records one and notifies nothing. Later runs notify items that
 * InboxPolicy judges at most 12 h old, then advance the cursor. Every path returns success, so
 * WorkManager never retries and the next period simply tries again.
 */
package io.ellelio.gostumblr.notify;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxWorker extends Worker {

    public static final String WORK_NAME = "gs_inbox";
    private static final String WORK_NOW = "gs_inbox_now";

    public InboxWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** Idempotent — KEEP so repeated JS setDevice calls never stack workers. */
    public static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest r = new PeriodicWorkRequest.Builder(
                        InboxWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(c)
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, r);
    }

    /** One immediate poll: enable path (catch-up establishes the cursor, notifies nothing). */
    public static void runNow(Context ctx) {
        Constraints c = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest r =
                new OneTimeWorkRequest.Builder(InboxWorker.class).setConstraints(c).build();
        // REPLACE means a second runNow supersedes a one-off job still waiting, so at most one
        // catch-up poll is queued.
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK_NOW, ExistingWorkPolicy.REPLACE, r);
    }

    public static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME);
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NOW);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        String token = DeviceStore.token(ctx);
        if (token == null) return Result.success(); // signed out
        String cursor = DeviceStore.cursor(ctx);
        long nowMs = System.currentTimeMillis();

        // Quiet hours skip only runs that already have a cursor, so a first poll still sets its
        // cursor. Items held back stay after the cursor and are fetched later, but they still face
        // the freshness check then.
        if (cursor != null && QuietHours.isQuiet(nowMs) && !ignoreQuietForTests(ctx)) {
            // nothing delivered, cursor untouched
            return Result.success();
        }

        HttpURLConnection conn = null;
        try {
            // The cursor is URL-encoded because a '+' in a time offset would otherwise be read as
            // a space in the query string; encoding turns it into %2B.
            String path = "/notifications/inbox" + (cursor != null
                    ? "?after=" + URLEncoder.encode(cursor, "UTF-8") : "");
            URL url = new URL(DeviceStore.API_BASE + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("X-Device-Token", token);
            conn.setRequestProperty("Accept", "application/json");

            int status = conn.getResponseCode();
            if (status == 404) { // token unknown to the server: stop touching it
                DeviceStore.clear(ctx);
                cancel(ctx);
                return Result.success();
            }
            if (status != 200) return Result.success(); // transient: try next period

            JSONObject body = new JSONObject(read(conn.getInputStream()));
            JSONArray items = body.optJSONArray("items");
            if (items != null) {
                // newest starts at the old cursor and takes the created_at of each item in order.
                // It therefore ends at the last item that has one, not at the largest value.
                String newest = cursor;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    String created = it.optString("created_at", null);
                    if (created != null) newest = created;
                    // first poll establishes the cursor only; stale items never notify
                    if (cursor == null || !InboxPolicy.isFresh(created, nowMs)) continue;
                    // The id comes from hashing the item id string, or created_at when there is no
                    // id. The same item always gets the same number for both the notification and
                    // its open intent.
                    int nid = it.optString("id", created).hashCode();
                    Notifier.show(
                            ctx,
                            InboxPolicy.channelFor(it.optString("kind")),
                            nid,
                            it.optString("title"),
                            it.optString("body"),
                            Notifier.openIntent(ctx, it.optString("path", null), nid));
                }
                // The cursor changes only in memory here and is saved further down, after the
                // empty-first-poll case.
                cursor = newest;
            }
            if (cursor == null) {
                // empty first poll: start the cursor at server time, no backfill
                cursor = body.optString("now", null);
            }
            // No cursor is written when neither an item date nor the server "now" exists, so the
            // next run is again a first poll.
            if (cursor != null) DeviceStore.setCursor(ctx, cursor);
            return Result.success();
        } catch (Exception e) {
            return Result.success(); // network/parse: retry next period, never crash the loop
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Copies the stream in 8 KB chunks, closes it, and decodes the whole body as UTF-8.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * This returns false, so quiet hours always apply to runs that have a cursor.
     */
    private static boolean ignoreQuietForTests(Context ctx) {
        return false;
    }
}
