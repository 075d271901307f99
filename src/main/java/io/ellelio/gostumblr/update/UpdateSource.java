package io.ellelio.gostumblr.update;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import io.ellelio.gostumblr.notify.DeviceStore;
import io.ellelio.gostumblr.notify.InboxWorker;

/** Reads the latest release from the app's own server. */
public final class UpdateSource {

    private UpdateSource() {}

    /** The latest release, or null on any failure. */
    public static LatestRelease fetchLatest() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(DeviceStore.API_BASE + "/app/latest").openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return null;
            JSONObject o = new JSONObject(InboxWorker.read(conn.getInputStream()));
            return new LatestRelease(
                    o.getString("tag"), o.optString("notes"), o.getLong("size"), o.getString("url"));
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
