package io.ellelio.gostumblr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import io.ellelio.gostumblr.notify.DeviceStore;
import io.ellelio.gostumblr.notify.InboxWorker;
import io.ellelio.gostumblr.stubs.StandInServer;
import io.ellelio.gostumblr.update.UpdateCheckWorker;
import io.ellelio.gostumblr.update.UpdateInstaller;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

/** The jobs, run as Android, WorkManager and the web front end do, against stubs/. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String BASE = "https://app.gostumblr.com";
    private static final String DEVICE = "{\"token\":\"device-1\",\"apiBase\":\"" + BASE + "/api/v1\"}";
    private static final int SIZE = 300_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private Path inbox;
    private Path release;
    private StandInServer server;
    private ActivityController<MainActivity> controller;
    private int calls;

    @Before
    public void setUp() throws Exception {
        Path dir = Files.createTempDirectory("gs");
        inbox = Files.writeString(dir.resolve("inbox.tsv"), "device-1\n");
        release = Files.createDirectories(dir.resolve("release"));
        serve("v0.3.0");
        WorkManagerTestInitHelper.initializeTestWorkManager(
                app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // One installer and FileProvider path cache per app, and each test has a new app.
        Field f = UpdateInstaller.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        start(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** (Re)starts the stand-in, publishing tag with an APK of SIZE bytes. */
    private void serve(String tag) throws Exception {
        Files.writeString(release.resolve("release.properties"), "tag=" + tag + "\nnotes=Fixes\n");
        Files.write(release.resolve("app.apk"), new byte[SIZE]);
        if (server != null) server.stop();
        server = new StandInServer(Paths.get("target/stand-in.p12"), "stand-in".toCharArray(), inbox, release);
    }

    private void start(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView web() {
        return controller.get().getBridge().getWebView();
    }

    private String post(String method, String options) {
        String id = "c" + ++calls;
        ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"GsNative\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Sends a call as Capacitor's JS does; returns the answer sent back to the WebView. */
    private JSONObject call(String method, String options) throws Exception {
        return answers(post(method, options), null).get(0);
    }

    private JSONObject data(String method) throws Exception {
        return call(method, "{}").getJSONObject("data");
    }

    /** Runs the main looper until an answer to id (with data.state == until) reaches the WebView. */
    private List<JSONObject> answers(String id, String until) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(web()).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            if (!out.isEmpty() && (until == null
                    || until.equals(out.get(out.size() - 1).getJSONObject("data").optString("state")))) break;
            if (main.isIdle()) Thread.sleep(5);
            else main.runOneTask();
            String js = shadowOf(web()).getLastEvaluatedJavascript();
            if (js != last && js.contains("\"callbackId\":\"" + id + "\"")) {
                out.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)));
            }
            last = js;
        }
        return out;
    }

    /** Runs unique work as WorkManager does once its period and network constraint are met. */
    private void runWork(String name, boolean periodic) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo w : work(name)) {
            if (periodic) driver.setPeriodDelayMet(w.getId());
            driver.setAllConstraintsMet(w.getId());
        }
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void item(String id, String kind, Instant created, String path) throws Exception {
        Files.writeString(inbox, "device-1\t" + id + "\t" + kind + "\t" + created + "\t" + path + "\tTitle "
                + id + "\tBody\n", StandardOpenOption.APPEND);
    }

    private static void localHour(int hour) {
        int off = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off)));
    }

    private void tap(Intent intent) {
        controller.newIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInstallerStarted() {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("io.ellelio.gostumblr.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(SIZE, new File(app.getCacheDir(), "updates/update.apk").length());
    }

    @Test
    public void startLoadsTheAppMakesChannelsSchedulesAndOpensASafeTapPath() throws Exception {
        assertEquals(BASE, shadowOf(web()).getLastLoadedUrl());
        for (String id : new String[] {"artist", "reminder", "tips", "updates"}) {
            assertNotNull(id, app.getSystemService(NotificationManager.class).getNotificationChannel(id));
        }
        assertEquals(WorkInfo.State.ENQUEUED, work(UpdateCheckWorker.WORK_NAME).get(0).getState());
        assertTrue(work(InboxWorker.WORK_NAME).isEmpty());
        DeviceStore.setToken(app, "device-1");
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(WorkInfo.State.ENQUEUED, work(InboxWorker.WORK_NAME).get(0).getState());

        start(new Intent().putExtra("gs_path", "/inbox?x=1")); // a cold-start tap
        assertEquals(BASE + "/inbox?x=1", shadowOf(web()).getLastLoadedUrl());
        start(new Intent().putExtra("gs_path", "//evil.example/x"));
        assertEquals(BASE, shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void setDeviceCatchesUpThenPollsFreshItemsWhoseTapOpensOnce() throws Exception {
        Instant now = Instant.now();
        item("a0", "artist", now.minus(20, ChronoUnit.HOURS), "/a0");
        assertTrue(call("setDevice", DEVICE).getBoolean("success"));
        assertEquals(WorkInfo.State.ENQUEUED, work(InboxWorker.WORK_NAME).get(0).getState());
        runWork("gs_inbox_now", false);
        assertEquals(now.minus(20, ChronoUnit.HOURS).toString(), DeviceStore.cursor(app));
        assertTrue(posted().isEmpty());

        item("a1", "reminder", now.minus(13, ChronoUnit.HOURS), "/a1");
        item("a2", "artist", now, "/artists/7");
        localHour(12);
        runWork(InboxWorker.WORK_NAME, true);
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("artist", n.getChannelId());
        assertEquals("Title a2", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(now.toString(), DeviceStore.cursor(app));

        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        tap(intent);
        assertEquals(BASE + "/artists/7", shadowOf(web()).getLastLoadedUrl());
        web().loadUrl("about:blank");
        tap(intent);
        assertEquals("about:blank", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void setDeviceRejectsInvalidDevicesAndClearDeviceStopsPolling() throws Exception {
        for (String bad : new String[] {DEVICE.replace("device-1", ""), DEVICE.replace("device-1", "x".repeat(65)),
                DEVICE.replace(BASE, "https://evil.example")}) {
            assertEquals("invalid device", call("setDevice", bad).getJSONObject("error").getString("message"));
        }
        assertFalse(DeviceStore.hasDevice(app));
        call("setDevice", DEVICE);
        assertEquals("device-1", data("clearDevice").getString("token"));
        assertEquals(WorkInfo.State.CANCELLED, work(InboxWorker.WORK_NAME).get(0).getState());
        assertTrue(data("clearDevice").isNull("token"));
    }

    @Test
    public void quietHoursHoldThePollAndAnUnknownDeviceIsCleared() throws Exception {
        call("setDevice", DEVICE);
        runWork("gs_inbox_now", false);
        String cursor = DeviceStore.cursor(app);
        item("a1", "tips", Instant.now().plusSeconds(1), "/a1");
        localHour(23);
        runWork(InboxWorker.WORK_NAME, true);
        assertTrue(posted().isEmpty());
        assertEquals(cursor, DeviceStore.cursor(app));

        Files.writeString(inbox, "device-2\n");
        localHour(12);
        runWork(InboxWorker.WORK_NAME, true);
        assertFalse(DeviceStore.hasDevice(app));
        assertEquals(WorkInfo.State.CANCELLED, work(InboxWorker.WORK_NAME).get(0).getState());
    }

    @Test
    public void notificationPermissionIsAskedAndAnswered() throws Exception {
        JSONObject status = data("notificationStatus");
        assertFalse(status.getBoolean("granted"));
        assertTrue(status.getBoolean("canAsk"));
        assertFalse(status.getBoolean("hasDevice"));

        assertFalse(prompt(PackageManager.PERMISSION_DENIED));
        assertFalse(data("notificationStatus").getBoolean("canAsk"));
        start(new Intent(Intent.ACTION_MAIN)); // a new activity may ask again
        assertTrue(prompt(PackageManager.PERMISSION_GRANTED));
        assertTrue(data("notificationStatus").getBoolean("granted"));
    }

    /** Asks through GsNative and gives the system prompt this answer; returns the call's granted. */
    private boolean prompt(int result) throws Exception {
        String id = post("requestNotificationPermission", "{}");
        PermissionsRequest asked = null;
        for (int i = 0; i < 1000 && asked == null; i++) {
            Thread.sleep(5);
            asked = shadowOf(controller.get()).getLastRequestedPermission();
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(asked.requestedPermissions);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {result});
        return answers(id, null).get(0).getJSONObject("data").getBoolean("granted");
    }

    @Test
    public void appInfoAndCheckUpdateReportTheInstalledAndLatestRelease() throws Exception {
        JSONObject info = data("appInfo");
        assertEquals("0.2.0", info.getString("versionName"));
        assertEquals(4, info.getInt("versionCode"));
        JSONObject check = data("checkUpdate");
        assertTrue(check.getBoolean("available"));
        assertEquals("0.2.0", check.getString("installed"));
        assertEquals("0.3.0", check.getString("version"));
        assertEquals("Fixes", check.getString("notes"));
        assertEquals(SIZE, check.getLong("size"));

        serve("v0.2.0");
        assertFalse(data("checkUpdate").getBoolean("available"));
        server.stop();
        check = data("checkUpdate");
        assertFalse(check.getBoolean("available"));
        assertFalse(check.has("version"));
    }

    @Test
    public void installUpdateWaitsForThePermissionThenHandsTheDownloadToTheInstaller() throws Exception {
        String events = post("addListener", "{\"eventName\":\"updateState\"}");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("downloading", data("installUpdate").getString("state"));
        List<JSONObject> states = answers(events, "waiting_permission");
        assertEquals(1.0, states.get(states.size() - 2).getJSONObject("data").getDouble("progress"), 0);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:io.ellelio.gostumblr", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertEquals("installing", data("updateState").getString("state"));
        assertInstallerStarted();
    }

    @Test
    public void aDownloadOfTheWrongSizeFailsUntilDismissed() throws Exception {
        String events = post("addListener", "{\"eventName\":\"updateState\"}");
        Files.write(release.resolve("app.apk"), new byte[SIZE - 1]);
        data("installUpdate");
        answers(events, "failed");
        assertTrue(data("updateState").getString("error").contains("size"));
        JSONObject again = data("installUpdate");
        assertEquals("downloading", again.getString("state"));
        assertFalse(again.has("error"));
        answers(events, "failed");
    }

    @Test
    public void theUpdateCheckPostsANotificationWhoseTapStartsTheInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        runWork(UpdateCheckWorker.WORK_NAME, true);
        Notification n = posted().get(0);
        assertEquals("updates", n.getChannelId());
        assertEquals("Update available", n.extras.getString(Notification.EXTRA_TITLE));
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        tap(intent);
        for (int i = 0; i < 1000 && !"installing".equals(data("updateState").getString("state")); i++) {
            Thread.sleep(10);
        }
        assertInstallerStarted();
        assertNull(intent.getAction()); // a second delivery of the same tap starts nothing
    }
}
