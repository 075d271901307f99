package io.ellelio.gostumblr;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import io.ellelio.gostumblr.notify.DeviceStore;
import io.ellelio.gostumblr.notify.InboxPolicy;
import io.ellelio.gostumblr.notify.InboxWorker;
import io.ellelio.gostumblr.notify.Notifier;
import io.ellelio.gostumblr.update.UpdateCheckWorker;
import io.ellelio.gostumblr.update.UpdateInstaller;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(GsNativePlugin.class);
        super.onCreate(savedInstanceState);
        Notifier.ensureChannels(this);
        UpdateCheckWorker.schedule(this);
        // Polling resumes only for a registered device. schedule uses KEEP, so repeat calls are
        // harmless.
        if (DeviceStore.hasDevice(this)) {
            InboxWorker.schedule(this);
        }
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    /** Back in the app: let the installer re-check its permission. */
    @Override
    public void onResume() {
        super.onResume();
        UpdateInstaller.get(this).onPermissionMaybeGranted();
    }

    /** Notification tap: route via path or the installer — the JS listener
     *  may not exist yet, so this must work cold-start too. */
    private void handle(Intent intent) {
        if (intent == null) return;
        if ("io.ellelio.gostumblr.action.INSTALL_UPDATE".equals(intent.getAction())) {
            // Clearing the action keeps the same intent from starting the install twice, e.g. when
            // handle runs again on this intent.
            intent.setAction(null);
            UpdateInstaller.get(this).start();
            return;
        }
        String path = InboxPolicy.safePath(intent.getStringExtra("gs_path"));
        // If the bridge or WebView is not ready, the extra stays in place. safePath allows only a
        // same-origin path to be appended.
        if (path == null || bridge == null || bridge.getWebView() == null) return;
        intent.removeExtra("gs_path"); // handle each tap exactly once
        bridge.getWebView().post(
                () -> bridge.getWebView().loadUrl("https://app.gostumblr.com" + path));
    }
}
