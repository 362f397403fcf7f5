/*
 * Launches MainActivity through Robolectric with the given strings as intent extras, finds the
 * WebView under the content view and takes the ITSUI plugin from its Cordova plugin manager, so
 * every method works on that one activity. Actions go through call, which drives the main looper
 * until a Reply arrives. The device methods change Robolectric's shadow services or send
 * broadcasts, and most then run the looper once so receivers act before the next call.
 */
package com.renlevo.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.renlevo.TOEIC.S.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

/**
 * Starts MainActivity as Android does, takes the ITSUI instance that Cordova created from
 * config.xml, calls its actions as Cordova's bridge does and plays the device's events through
 * Robolectric. Shared by the tests and the session driver (example/Session.java).
 */
public class AppHost {
    public final MainActivity activity;
    public final WebView webView;
    public final ITSUI plugin;

    public AppHost(Map<String, String> extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        // setup() runs create, start, postCreate, resume and visible, so Cordova has loaded its
        // plugins and the launch page before the lookups below.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        webView = findWebView();
        plugin = (ITSUI) ((SystemWebView) webView).getCordovaWebView().getPluginManager().getPlugin("ITSUI");
    }

    private WebView findWebView() {
        android.view.View view = activity.findViewById(android.R.id.content);
        // Follows only the first child at each level; if a view that is not a group is reached
        // before a WebView, the cast throws ClassCastException.
        while (!(view instanceof WebView)) {
            view = ((android.view.ViewGroup) view).getChildAt(0);
        }
        return (WebView) view;
    }

    /** The reply that the page's callback would get: a PluginResult status name and its JSON message. */
    public static class Reply extends CallbackContext {
        public volatile PluginResult result;
        private final String printAs;

        Reply(String printAs) {
            // No web view is passed. CallbackContext's success and error end in sendPluginResult,
            // which is overridden below, so nothing is sent to a page and each later result
            // overwrites the stored one.
            super("ITSUI", null);
            this.printAs = printAs;
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            if (printAs != null) {
                System.out.println(printAs + " -> " + this);
            }
        }

        public String status() {
            // getStatus is the enum ordinal, so indexing values() with it gives the name. Ordinal
            // 1 is OK, which the tests follow with the message, as in OK 1.
            return result == null ? null : PluginResult.Status.values()[result.getStatus()].name();
        }

        public String message() {
            return result == null ? null : result.getMessage();
        }

        @Override
        public String toString() {
            return result == null ? "no reply" : status() + " " + message();
        }
    }

    public Reply call(String action, String args) {
        return call(action, args, false);
    }

    /**
     * Calls an action as PluginManager.exec does and runs the main looper until the reply comes,
     * 3 s at most. With print, each reply is printed when it arrives, and a missing one as such.
     */
    public Reply call(String action, String args, boolean print) {
        Reply reply = new Reply(print ? action : null);
        try {
            // A false return becomes INVALID_ACTION. Any thrown exception, such as a JSONException
            // from malformed args, becomes an ERROR reply carrying its message rather than failing
            // the caller.
            if (!plugin.execute(action, new JSONArray(args == null ? "[]" : args), reply)) {
                reply.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (Exception e) {
            reply.error(e.getMessage());
        }
        // Polls in 10 ms steps for up to 3000 ms. An action that waits on a later event, such as a
        // permission prompt, leaves result null, and the caller keeps the Reply to read once
        // answer delivers it.
        for (int waited = 0; reply.result == null && waited < 3000; waited += 10) {
            waitMs(10);
        }
        waitMs(0);
        if (print && reply.result == null) {
            System.out.println(action + " -> no reply");
        }
        return reply;
    }

    /** Runs the main looper for ms milliseconds, by real time and by the looper's clock. */
    public void waitMs(long ms) {
        // Each round idles the looper clock by at most 10 ms and sleeps as long in real time,
        // until the wall clock passes the end. So waitMs(1100) runs about 110 rounds, and a post
        // delayed by 1000 ms fires within it. ms 0 makes one round with no sleep, which runs only
        // tasks already due.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms)));
            if (ms > 0) {
                try {
                    Thread.sleep(Math.min(10, ms));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    public String url() {
        return webView.getUrl();
    }

    public void battery(int level, int scale, int status) {
        // Sticky, so a receiver registered later still gets the last level, scale and status;
        // waitMs(0) delivers it to receivers already registered.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        waitMs(0);
    }

    public void keyboard(String id) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, id);
        activity.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        waitMs(0);
    }

    public void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Answers the open permission prompt as the system's dialog does: one result per permission, 0 granted. */
    public void answer(int... results) {
        // The plugin's permission request is recorded as an activity started for result. With none
        // pending this is null and the next line throws; results needs at least one entry per
        // requested name.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        for (int i = 0; i < names.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                grant(names[i]);
            }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        waitMs(0);
    }

    public ActivityManager activityManager() {
        return (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void lockState(int state) {
        shadowOf(activityManager()).setLockTaskModeState(state);
    }

    public AudioManager audio() {
        return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    public DevicePolicyManager policy() {
        return (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public void owner() {
        shadowOf(policy()).setDeviceOwner(new ComponentName(activity, MainActivity.class));
    }

    public void device(String name) {
        // Build.DEVICE is static, so the new name holds for every later call in the same test.
        ShadowBuild.setDevice(name);
    }

    public void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    public ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public void clip(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("", text));
    }

    public void cookie(String nameValue) {
        // Set for the URL of the page shown now, so a navigation before cookies() makes it read
        // another URL's cookies.
        CookieManager.getInstance().setCookie(url(), nameValue);
    }

    public String cookies() {
        return CookieManager.getInstance().getCookie(url());
    }
}
