package io.ellelio.gostumblr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import io.ellelio.gostumblr.stubs.StandInServer;
import io.ellelio.gostumblr.update.UpdateInstaller;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app as Android and its web front end do, against stubs/' stand-in server. */
final class Harness {
    final Application app = RuntimeEnvironment.getApplication();
    final Path inbox;
    final Path release;
    StandInServer server;
    ActivityController<MainActivity> controller;
    private int calls;

    Harness() throws Exception {
        Path dir = Files.createTempDirectory("gs");
        inbox = Files.writeString(dir.resolve("inbox.tsv"), "");
        release = Files.createDirectories(dir.resolve("release"));
        WorkManagerTestInitHelper.initializeTestWorkManager(
                app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // One installer per app: a new test's app gets a new one.
        Field f = UpdateInstaller.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** (Re)starts the stand-in, publishing tag with an APK of size bytes. */
    void serve(String tag, int size) throws Exception {
        Files.writeString(release.resolve("release.properties"), "tag=" + tag + "\nnotes=Fixes\n");
        Files.write(release.resolve("app.apk"), new byte[size]);
        if (server != null) server.stop();
        server = new StandInServer(
                Paths.get("target/stand-in.p12"), "stand-in".toCharArray(), inbox, release);
    }

    void stop() {
        if (server != null) server.stop();
    }

    MainActivity start(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    WebView web() {
        return controller.get().getBridge().getWebView();
    }

    /** Sends a call as Capacitor's JS does; returns the first answer sent back to the WebView. */
    JSONObject call(String method, String options) throws Exception {
        String id = post(method, options);
        return answers(id, 1).get(0);
    }

    String post(String method, String options) {
        String id = "c" + ++calls;
        ((MessageHandler) shadowOf(web()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"GsNative\","
                        + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper until n answers to callback id reached the WebView, or 10 s pass. */
    List<JSONObject> answers(String id, int n) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(web()).getLastEvaluatedJavascript();
        for (long end = System.currentTimeMillis() + 10_000;
                out.size() < n && System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String js = shadowOf(web()).getLastEvaluatedJavascript();
            if (js != last && js.contains("\"callbackId\":\"" + id + "\"")) {
                out.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1)));
            }
            last = js;
        }
        return out;
    }

    /** Runs unique work as WorkManager would once its period and network constraint are met. */
    void runWork(String name, boolean periodic) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
            if (periodic) driver.setPeriodDelayMet(w.getId());
            driver.setAllConstraintsMet(w.getId());
        }
    }

    List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }
}
