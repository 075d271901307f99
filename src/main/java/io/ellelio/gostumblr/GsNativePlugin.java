/*
 * Connects the web layer to native notification, device-registration and self-update features
 * through a Capacitor plugin named GsNative. The notification state combines the OS permission
 * with an opt-in flag stored in DeviceStore, which is needed only below API 33. setDevice stores a
 * token and then queues the periodic inbox poll plus an immediate one. clearDevice removes the
 * registration and cancels both polls. Update methods share the UpdateInstaller returned by get
 * for this context. load attaches one listener that forwards its changes to JS as "updateState"
 * events, and handleOnDestroy removes that same listener.
 */
package io.ellelio.gostumblr;

import android.Manifest;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import io.ellelio.gostumblr.notify.DeviceStore;
import io.ellelio.gostumblr.notify.InboxWorker;
import io.ellelio.gostumblr.notify.Notifier;
import io.ellelio.gostumblr.update.LatestRelease;
import io.ellelio.gostumblr.update.UpdateInstaller;
import io.ellelio.gostumblr.update.UpdateSource;
import io.ellelio.gostumblr.update.Versions;

@CapacitorPlugin(
    name = "GsNative",
    permissions = {
        @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "notifications"),
    })
public class GsNativePlugin extends Plugin {

    /** Whether the OS lets this app post notifications. */
    private boolean osAllows() {
        // On API 33+ POST_NOTIFICATIONS is a runtime permission, so the plugin's grant state
        // decides. Older releases have no such permission, so only the app-level notification
        // switch applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getPermissionState("notifications") == PermissionState.GRANTED;
        }
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    /** OS permission plus, below API 33, the stored opt-in. */
    private boolean granted() {
        // Below API 33 the OS switch is on by default, so a true osAllows alone does not mean the
        // user chose notifications, and the stored opt-in is also required. On 33+ the runtime
        // grant itself counts as the choice.
        return osAllows()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        || DeviceStore.optedIn(getContext()));
    }

    @PluginMethod
    public void notificationStatus(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", granted());
        // On 33+ a prompt is still possible unless the state is DENIED. Below 33 there is no
        // prompt, so canAsk is true only while the OS switch is on, which is when
        // requestNotificationPermission can record the opt-in.
        out.put(
                "canAsk",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? getPermissionState("notifications") != PermissionState.DENIED
                        : osAllows());
        out.put("hasDevice", DeviceStore.hasDevice(getContext()));
        call.resolve(out);
    }

    /** Android 13+ prompts first; below that the choice is stored as opt-in. */
    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        // Only an ungranted 33+ device reaches the system prompt. The call is resolved later in
        // permissionAnswered, so this path returns without resolving it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "permissionAnswered");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && osAllows()) {
            // no OS prompt to remember the choice — persist it
            DeviceStore.setOptedIn(getContext());
        }
        JSObject out = new JSObject();
        out.put("granted", granted());
        call.resolve(out);
    }

    // Capacitor calls this with the same call once the user has answered the prompt; it reports
    // the resulting grant.
    @PermissionCallback
    private void permissionAnswered(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", granted());
        call.resolve(out);
    }

    @PluginMethod
    public void setDevice(PluginCall call) {
        // Both values come from JS. apiBase is only compared and is never used for requests,
        // because the inbox poll always targets DeviceStore.API_BASE.
        String token = call.getString("token");
        String apiBase = call.getString("apiBase");
        // own origin only: the token must never ride a poll to anyone else
        if (token == null
                || token.isEmpty()
                || token.length() > 64
                || !DeviceStore.API_BASE.equals(apiBase)) {
            // A null, empty or over-64-character token is rejected here, and so is any apiBase
            // that is not exactly DeviceStore.API_BASE; for example, an added trailing slash
            // fails.
            call.reject("invalid device");
            return;
        }
        // The token must be stored before the workers run, because doWork returns early when it
        // finds no token. setToken also drops the cursor, so the immediate poll below acts as a
        // first poll.
        DeviceStore.setToken(getContext(), token);
        Notifier.ensureChannels(getContext());
        InboxWorker.schedule(getContext());
        InboxWorker.runNow(getContext()); // catch-up poll: never notify from cursor-null
        call.resolve();
    }

    @PluginMethod
    public void clearDevice(PluginCall call) {
        // The token that was removed is returned to JS, or null when no device was registered.
        String token = DeviceStore.clear(getContext());
        InboxWorker.cancel(getContext());
        JSObject out = new JSObject();
        out.put("token", token);
        call.resolve(out);
    }

    @PluginMethod
    public void appInfo(PluginCall call) {
        JSObject out = new JSObject();
        out.put("versionName", BuildConfig.VERSION_NAME);
        out.put("versionCode", BuildConfig.VERSION_CODE);
        call.resolve(out);
    }

    /** Fetches the latest release on a background thread. */
    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // A separate thread keeps the fetch off the plugin call, and the call is resolved from
        // that thread. A null result gives available=false and no version, notes or size fields.
        new Thread(
                () -> {
                    LatestRelease latest = UpdateSource.fetchLatest();
                    JSObject out = new JSObject();
                    out.put(
                            "available",
                            latest != null && Versions.isNewer(BuildConfig.VERSION_NAME, latest.version));
                    out.put("installed", BuildConfig.VERSION_NAME);
                    if (latest != null) {
                        // Only the displayed version loses one leading v or V, so "v0.3.0" becomes
                        // "0.3.0". isNewer above receives the raw string.
                        out.put("version", latest.version.replaceFirst("^[vV]", ""));
                        out.put("notes", latest.notes);
                        out.put("size", latest.size);
                    }
                    call.resolve(out);
                })
                .start();
    }

    @PluginMethod
    public void installUpdate(PluginCall call) {
        UpdateInstaller ins = UpdateInstaller.get(getContext());
        ins.dismissFailure();
        ins.start();
        // The installer state is returned right away; later changes reach JS through the
        // updateState event.
        call.resolve(stateObject(ins.state(), ins.progress(), ins.error()));
    }

    @PluginMethod
    public void updateState(PluginCall call) {
        UpdateInstaller ins = UpdateInstaller.get(getContext());
        call.resolve(stateObject(ins.state(), ins.progress(), ins.error()));
    }

    // The listener is kept so that handleOnDestroy removes the exact instance that load added.
    private UpdateInstaller.Listener updateListener;

    @Override
    public void load() {
        updateListener =
                (state, progress, error) ->
                        notifyListeners("updateState", stateObject(state, progress, error));
        UpdateInstaller.get(getContext()).addListener(updateListener);
    }

    @Override
    protected void handleOnDestroy() {
        UpdateInstaller.get(getContext()).removeListener(updateListener);
    }

    // The enum name is lower-cased. Progress is left out when negative and error is left out when
    // null, so JS must treat both as optional.
    private static JSObject stateObject(
            UpdateInstaller.State state, float progress, String error) {
        JSObject o = new JSObject();
        o.put("state", state.name().toLowerCase());
        if (progress >= 0) { o.put("progress", progress); }
        if (error != null) { o.put("error", error); }
        return o;
    }
}
