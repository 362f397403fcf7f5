/*
 * Connects web-page actions to Android device functions: moving between configured URLs, app
 * pinning (lock task mode) and a secure test mode, permission checks, battery and keyboard
 * queries, and a server-reported integrity check. initialize merges config.xml preferences with
 * launch-intent extras and registers two broadcast receivers. Those receivers keep the shared
 * state that later actions read: the latest battery intent and, when keyboard enforcement is on, a
 * redirect to the keyboard page. execute routes each action name to one private method, and most
 * of those methods answer with 1 or 0. The integrity flow runs as a chain: bearer token, POST
 * create, platform integrity token on the thread pool, a second bearer token, then POST update
 * with the outcome.
 */
package com.renlevo.plugins;

import android.Manifest;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.android.play.core.integrity.model.IntegrityErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state that actions share with each other and with the two receivers: the secure-mode
 * and keyboard flags, the last battery intent, the pending permission callback and a lazily built
 * network queue.
 */
public class ITSUI extends CordovaPlugin {
    /**
     * Pending permission callback. getCameraPermission and getRecord store it, and
     * onRequestPermissionResult answers on it. A second request before the first is answered
     * replaces it, so only the newer caller hears the result.
     */
    protected CallbackContext callback;
    /**
     * getAppVersion returns this fixed string, not the version read from the installed package.
     */
    protected String coreVersion = "1.5.6";
    /**
     * Kept after initialize so closeBrowser can read the launch URL parsed from config.xml.
     */
    protected ConfigXmlParser parser;
    protected IntentFilter batteryFilter, inputFilter;
    /**
     * Replaced on each battery broadcast and read by getBatteryLevel and getBatteryState.
     */
    protected Intent batteryStatus;
    protected BroadcastReceiver batteryReceiver, inputReceiver;
    /**
     * Created on the first requestIntegrity call and then reused by it, by getIntegrityToken and
     * by getBearerToken.
     */
    protected RequestQueue requestQueue;
    /**
     * Used only by setSecureTestModeOn, which hands it this plugin when the screen is pinned.
     */
    protected ITSUISecurityMonitor securityMonitor = new ITSUISecurityMonitor();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The parsed config.xml preferences replace the inherited preferences object, so every
        // getString call below reads config values first.
        this.parser = new ConfigXmlParser();
        this.parser.parse(cordova.getContext());
        this.preferences = parser.getPreferences();
        // Extras come from the intent that launched the activity, and are null when the app was
        // started without any.
        Bundle extras = cordova.getActivity().getIntent().getExtras();
        this.preferences.setPreferencesBundle(extras);
        // Each extra is written after parsing, so a launch extra wins over a config.xml preference
        // with the same key. String.valueOf turns a non-string extra, such as an int 5, into "5"
        // so getString can read it.
        if (extras != null) {
            for (String key : extras.keySet()) {
                this.preferences.set(key, String.valueOf(extras.get(key)));
            }
        }
        batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // The null checks stop a second registration if initialize runs again on the same
        // instance; onDestroy unregisters exactly these two receivers.
        if (this.batteryReceiver == null) {
            this.batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        // Only battery-changed intents overwrite batteryStatus, which keeps its
                        // extras in the form the two battery getters expect.
                        if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                            batteryStatus = intent;
                        }
                    }
                }
            };
            // The sticky battery intent returned here serves until the first broadcast arrives.
            batteryStatus = cordova.getContext().registerReceiver(this.batteryReceiver, batteryFilter);
        }
        inputFilter = new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED);
        if (this.inputReceiver == null) {
            this.inputReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                            // Enforcement is off until enforceKeyboardLanguageOn succeeds. While
                            // it is on, switching to an input method not in ITS_AllowedInputModes
                            // sends the web view to the bundled keyboard page.
                            if (enforceKeyboardLanguage) {
                                if (!isAllowedInputMode(context)) {
                                    webView.loadUrlIntoView("file:///android_asset/www/keyboard.html", false);
                                }
                            }
                        }
                    }
                }
            };
            // The return value is ignored here, unlike the battery registration, because only the
            // battery intent is read afterwards.
            cordova.getContext().registerReceiver(this.inputReceiver, inputFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the receivers registered in initialize, so the context keeps no references to
        // this plugin after it is destroyed.
        cordova.getContext().unregisterReceiver(this.batteryReceiver);
        cordova.getContext().unregisterReceiver(this.inputReceiver);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("closeBrowser")) {
            this.closeBrowser(callbackContext);
            return true;
        } else if (action.equals("closeApp")) {
            this.closeApp(callbackContext);
            return true;
        } else if (action.equals("clearCookies")) {
            this.clearCookies(callbackContext);
            return true;
        } else if (action.equals("clearHistory")) {
            this.clearHistory(callbackContext);
            return true;
        } else if (action.equals("goToDefaultUrl")) {
            this.goToDefaultUrl(callbackContext);
            return true;
        } else if (action.equals("goToAltUrl")) {
            this.goToAltUrl(callbackContext);
            return true;
        } else if (action.equals("getAppName")) {
            this.getAppName(callbackContext);
            return true;
        } else if (action.equals("getAppVersion")) {
            this.getAppVersion(callbackContext);
            return true;
        } else if (action.equals("getBundleIdentifier")) {
            this.getBundleIdentifier(callbackContext);
            return true;
        } else if (action.equals("getAppLocked")) {
            this.getAppLocked(callbackContext);
            return true;
        } else if (action.equals("canAutoLockApp")) {
            // Automatic locking is reported as possible when this app is device owner, because
            // isDeviceOwner answers 1 in that case.
            this.isDeviceOwner(callbackContext);
            return true;
        } else if (action.equals("lockApp")) {
            this.lockApp(callbackContext);
            return true;
        } else if (action.equals("unlockApp")) {
            this.unlockApp(callbackContext);
            return true;
        } else if (action.equals("setTestSecureModeOn")) {
            this.setSecureTestModeOn(callbackContext);
            return true;
        } else if (action.equals("setTestSecureModeOff")) {
            this.setSecureTestModeOff(callbackContext);
            return true;
        } else if (action.equals("isSecure")) {
            this.isSecure(callbackContext);
            return true;
        } else if (action.equals("removeDeviceAdmin")) {
            this.removeDeviceAdmin(callbackContext);
            return true;
        } else if (action.equals("hasCameraPermission")) {
            this.hasCameraPermission(callbackContext);
            return true;
        } else if (action.equals("getCameraPermission")) {
            this.getCameraPermission(callbackContext);
            return true;
        } else if (action.equals("hasRecordPermission")) {
            this.hasRecordPermission(callbackContext);
            return true;
        } else if (action.equals("hasStoragePermission")) {
            this.hasStoragePermission(callbackContext);
            return true;
        } else if (action.equals("canRecord")) {
            this.canRecord(callbackContext);
            return true;
        } else if (action.equals("getRecord")) {
            this.getRecord(callbackContext);
            return true;
        } else if (action.equals("getBatteryLevel")) {
            this.getBatteryLevel(callbackContext);
            return true;
        } else if (action.equals("getBatteryState")) {
            this.getBatteryState(callbackContext);
            return true;
        } else if (action.equals("registerPushNotifications")) {
            this.initPushNotifications(callbackContext);
            return true;
        } else if (action.equals("unregisterPushNotifications")) {
            this.deletePushNotifications(callbackContext);
            return true;
        } else if (action.equals("getDeviceName")) {
            this.getDeviceName(callbackContext);
            return true;
        } else if (action.equals("getDeviceType")) {
            this.getDeviceType(callbackContext);
            return true;
        } else if (action.equals("getKeyboardLanguage")) {
            this.getKeyboard(callbackContext);
            return true;
        } else if (action.equals("enforceKeyboardLanguageOn")) {
            this.enforceKeyboardLanguageOn(callbackContext);
            return true;
        } else if (action.equals("enforceKeyboardLanguageOff")) {
            this.enforceKeyboardLanguageOff(callbackContext);
            return true;
        } else if (action.equals("isChromebook")) {
            this.isChromebook(callbackContext);
            return true;
        } else if (action.equals("hasGboard")) {
            this.hasGboard(callbackContext);
            return true;
        } else if (action.equals("requestIntegrity")) {
            // optLong gives 0 and optString gives an empty string when an argument is missing, so
            // the flow still runs with those values.
            this.requestIntegrity(callbackContext, args.optLong(0), args.optString(1));
            return true;
        }
        return false;
    }

    private void closeBrowser(CallbackContext callbackContext) {
        Log.d("ITSUI", "closeBrowser");
        // Returns to the start page from config.xml, not to the ITS_DefaultUrl preference used by
        // goToDefaultUrl.
        String url = parser.getLaunchUrl();
        webView.loadUrlIntoView(url, false);
    }

    private void closeApp(CallbackContext callbackContext) {
        Log.d("ITSUI", "closeApp");
        // Order matters: secure mode is cleared and the clipboard emptied, then lock task mode is
        // stopped, then the task is finished and removed from recents. Both helper calls reuse
        // this callback.
        this.setSecureTestModeOff(callbackContext);
        this.unlockApp(callbackContext);
        cordova.getActivity().finishAndRemoveTask();
    }

    private void clearCookies(CallbackContext callbackContext) {
        Log.d("ITSUI", "clearCookies");
        // Cookie clearing is posted to Cordova's thread pool, so this returns before the cookies
        // are gone.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                webView.getCookieManager().clearCookies();
            }
        });
    }

    private void clearHistory(CallbackContext callbackContext) {
        Log.d("ITSUI", "clearHistory");
        // History is cleared on the UI thread, because web view engine calls belong to that
        // thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getEngine().clearHistory();
            }
        });
    }

    private void goToDefaultUrl(CallbackContext callbackContext) {
        Log.d("ITSUI", "goToDefaultUrl");
        // When ITS_DefaultUrl is unset the page stays where it is.
        String url = preferences.getString("ITS_DefaultUrl", "");
        if (!url.isEmpty()) {
            webView.loadUrlIntoView(url, false);
        }
    }

    private void goToAltUrl(CallbackContext callbackContext) {
        Log.d("ITSUI", "goToAltUrl");
        // Fallback order: the alternate URL, then the default URL, then no navigation at all.
        String url = preferences.getString("ITS_AlternateUrl", "");
        if (url.isEmpty()) {
            url = preferences.getString("ITS_DefaultUrl", "");
        }
        if (!url.isEmpty()) {
            webView.loadUrlIntoView(url, false);
        }
    }

    private void getAppName(CallbackContext callbackContext) {
        Log.d("ITSUI", "getAppName");
        // The label is resolved through the package manager, so a string resource label comes back
        // as its localized text.
        String name = cordova.getContext().getApplicationInfo().loadLabel(cordova.getContext().getPackageManager()).toString();
        callbackContext.success(name);
    }

    private void getAppVersion(CallbackContext callbackContext) {
        Log.d("ITSUI", "getAppVersion");
        callbackContext.success(coreVersion);
    }

    private void getBundleIdentifier(CallbackContext callbackContext) {
        Log.d("ITSUI", "getBundleIdentifier");
        // Fixed identifier rather than the running package name; the same constant is sent as
        // app-package-name in the integrity requests.
        callbackContext.success("com.renlevo.TOEIC.S");
    }

    private void getAppLocked(CallbackContext callbackContext) {
        Log.d("ITSUI", "getAppLocked");
        ActivityManager manager = (ActivityManager)cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the raw ActivityManager state: 0 for none, 1 for locked (allowlisted by a device
        // owner) and 2 for pinned (user-confirmed).
        int mode = manager.getLockTaskModeState();
        callbackContext.success(mode);
    }

    private void lockApp(CallbackContext callbackContext) {
        Log.d("ITSUI", "lockApp");
        AudioManager audio = (AudioManager)cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int mode = audio.getMode();
        // Locking is refused during a phone call, and the error carries the audio mode value.
        if (mode == AudioManager.MODE_IN_CALL) {
            callbackContext.error(mode);
        } else {
            ActivityManager manager = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            int lockMode = manager.getLockTaskModeState();
            // startLockTask runs only when no lock task mode is active; an already locked or
            // pinned app succeeds at once. Without device-owner allowlisting the platform pins the
            // screen after user confirmation, which gives the PINNED state that
            // setSecureTestModeOn checks.
            if (lockMode == ActivityManager.LOCK_TASK_MODE_NONE) {
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        cordova.getActivity().startLockTask();
                        callbackContext.success();
                    }
                });
            } else {
                callbackContext.success();
            }
        }
    }

    private void unlockApp(CallbackContext callbackContext) {
        Log.d("ITSUI", "unlockApp");
        ActivityManager manager = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        int lockMode = manager.getLockTaskModeState();
        // Mirrors lockApp: stopLockTask runs only when a lock task mode is active, otherwise the
        // call succeeds at once.
        if (lockMode != ActivityManager.LOCK_TASK_MODE_NONE) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    cordova.getActivity().stopLockTask();
                    callbackContext.success();
                }
            });
        } else {
            callbackContext.success();
        }
    }

    /**
     * Set by setSecureTestModeOn, cleared by setSecureTestModeOff, and combined with the lock task
     * state in isSecure.
     */
    public boolean isSecureMode = false;

    private void setSecureTestModeOn(CallbackContext callbackContext) {
        Log.d("ITSUI", "setSecureTestModeOn");
        AudioManager audio = (AudioManager)cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int mode = audio.getMode();
        // As in lockApp, secure mode is not entered during a call, and the error carries the audio
        // mode.
        if (mode == AudioManager.MODE_IN_CALL) {
            callbackContext.error(mode);
        } else {
            // Asks for lasting music-stream focus with no listener, so other apps are told to stop
            // their audio. A refusal is only logged and secure mode is still turned on.
            int result = audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_GAIN) {
                Log.d("ITSUI", result + " instead of " + AudioManager.AUDIOFOCUS_GAIN);
            }
            ClipboardManager clipboard = (ClipboardManager) cordova.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Replaces any clip with an empty plain-text clip, so text copied before the test
            // cannot be pasted into it.
            if (clipboard.hasPrimaryClip()) {
                clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
            }
            isSecureMode = true;
            ActivityManager activityManager = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            // The monitor is started only for the pinned state (user-confirmed pinning), not for
            // device-owner lock or when no lock is active.
            if (isSecureMode && activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                securityMonitor.monitorScreenPinning(this);
            }
            callbackContext.success();
        }
    }

    /**
     * Cleared by setSecureTestModeOff; no method in this class sets it to true.
     */
    public boolean wasPinned = false;

    private void setSecureTestModeOff(CallbackContext callbackContext) {
        Log.d("ITSUI", "setSecureTestModeOff");
        // Only the flags and the clipboard are reset here; lock task mode stays as it is, and
        // closeApp follows this with unlockApp.
        isSecureMode = false;
        wasPinned = false;
        ClipboardManager clipboard = (ClipboardManager) cordova.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard.hasPrimaryClip()) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    private void isSecure(CallbackContext callbackContext) {
        Log.d("ITSUI", "isSecure");
        ActivityManager activityManager = (ActivityManager) cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Answers 1 only when secure mode has been turned on and the app is either locked or
        // pinned; each other combination answers 0.
        if (isSecureMode) {
            if (activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
                callbackContext.success(1);
            } else {
                callbackContext.success(0);
            }
        } else {
            callbackContext.success(0);
        }
    }

    private void isDeviceOwner(CallbackContext callbackContext) {
        DevicePolicyManager manager = (DevicePolicyManager) cordova.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Compares against this activity's real package name, unlike getBundleIdentifier's
        // constant.
        if (manager.isDeviceOwnerApp(cordova.getActivity().getPackageName())) {
            callbackContext.success(1);
        } else {
            callbackContext.success(0);
        }
    }

    private void removeDeviceAdmin(CallbackContext callbackContext) {
        DevicePolicyManager manager = (DevicePolicyManager) cordova.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Gives up device-owner status for this package; after this, isDeviceOwner answers 0.
        manager.clearDeviceOwnerApp(cordova.getActivity().getPackageName());
        callbackContext.success();
    }

    private void hasCameraPermission(CallbackContext callbackContext) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
            callbackContext.success(1);
        } else {
            callbackContext.success(0);
        }
    }

    private void getCameraPermission(CallbackContext callbackContext) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.CAMERA)) {
            callbackContext.success(1);
        } else {
            this.callback = callbackContext;
            // Request code 3 is passed, but onRequestPermissionResult ignores request codes and
            // answers the stored callback in the same way.
            PermissionHelper.requestPermission(this, 3, Manifest.permission.CAMERA);
        }
    }

    private void hasRecordPermission(CallbackContext callbackContext) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            callbackContext.success(1);
        } else {
            callbackContext.success(0);
        }
    }

    private void hasStoragePermission(CallbackContext callbackContext) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callbackContext.success(1);
        } else {
            callbackContext.success(0);
        }
    }

    private void getRecord(CallbackContext callbackContext) {
        // From API 33 (TIRAMISU) only audio recording is checked and requested; on older versions
        // external storage write is also required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                callbackContext.success(1);
            } else {
                this.callback = callbackContext;
                PermissionHelper.requestPermissions(this, 1, new String[]{Manifest.permission.RECORD_AUDIO});
            }
        } else {
            // Both permissions must already be held for an immediate 1. Otherwise both are
            // requested together and the combined answer comes from onRequestPermissionResult.
            if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO) && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                callbackContext.success(1);
            } else {
                this.callback = callbackContext;
                PermissionHelper.requestPermissions(this, 1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        }
    }

    private void canRecord(CallbackContext callbackContext) {
        // Same checks as getRecord, but only reports the result and never prompts the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                callbackContext.success(1);
            } else {
                callbackContext.success(0);
            }
        } else {
            if (PermissionHelper.hasPermission(this, Manifest.permission.RECORD_AUDIO) && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                callbackContext.success(1);
            } else {
                callbackContext.success(0);
            }
        }
    }

    private void initPushNotifications(CallbackContext callbackContext) {
        Log.d("ITSUI", "initPushNotifications");
        // Registration succeeds at once with an empty string; no registration takes place.
        callbackContext.success("");
    }

    private void deletePushNotifications(CallbackContext callbackContext) {
        Log.d("ITSUI", "deletePushNotifications");
        callbackContext.success();
    }

    private void getDeviceName(CallbackContext callbackContext) {
        Log.d("ITSUI", "getDeviceName");
        // Manufacturer and model joined by one space.
        callbackContext.success(Build.MANUFACTURER + " " + Build.MODEL);
    }

    private void getDeviceType(CallbackContext callbackContext) {
        Log.d("ITSUI", "getDeviceType");
        // Always reports device type 3.
        callbackContext.success(3);
    }

    /**
     * Read by the input-method receiver; set only by enforceKeyboardLanguageOn and cleared by
     * enforceKeyboardLanguageOff.
     */
    public boolean enforceKeyboardLanguage = false;

    private void enforceKeyboardLanguageOn(CallbackContext callbackContext) {
        Log.d("ITSUI", "enforceKeyboardLanguageOn");
        // If the current keyboard is not allowed, the page switches to the keyboard page and the
        // flag stays off. A caller must call this again after the user changes keyboard before
        // enforcement starts.
        if (!isAllowedInputMode(cordova.getContext())) {
            webView.loadUrlIntoView("file:///android_asset/www/keyboard.html", false);
        } else {
            enforceKeyboardLanguage = true;
        }
    }

    private void enforceKeyboardLanguageOff(CallbackContext callbackContext) {
        Log.d("ITSUI", "enforceKeyboardLanguageOff");
        enforceKeyboardLanguage = false;
    }

    private void getKeyboard(CallbackContext callbackContext) {
        Log.d("ITSUI", "getKeyboard");
        // Returns the secure-settings input method id unchanged, in the same form that
        // isAllowedInputMode compares.
        String code = getCurrentInputMethod();
        Log.d("ITSUI current keyboard", code);
        callbackContext.success(code);
    }

    private String getCurrentInputMethod() {
        // DEFAULT_INPUT_METHOD holds the selected input method's component id, in the form
        // package/service.
        String setting = Settings.Secure.getString(cordova.getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        Log.d("ITSUI", "current input method " + setting);
        return setting;
    }

    protected boolean isAllowedInputMode(Context context) {
        boolean allowed = false;
        List<String> allowedModes = new ArrayList<>();
        String allowedModesString = preferences.getString("ITS_AllowedInputModes", "");
        // An unset or empty ITS_AllowedInputModes allows every input method.
        if (allowedModesString.isEmpty()) {
            allowed = true;
        } else {
            // Entries are split on commas and not trimmed, so each must equal the current id
            // exactly. For example, "p.a/.A,p.b/.B" allows "p.b/.B" but would not match " p.b/.B"
            // with a leading space.
            allowedModes.addAll(Arrays.asList(allowedModesString.split(",")));
            String current = this.getCurrentInputMethod();
            if (allowedModes.contains(current)) {
                allowed = true;
            }
        }
        return allowed;
    }

    private void getBatteryLevel(CallbackContext callbackContext) {
        Log.d("ITSUI", "getBatteryLevel");
        // batteryStatus is the sticky ACTION_BATTERY_CHANGED intent from registration, or the last
        // one the receiver saw.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is scaled to a percentage and truncated by the int cast. For example, level 3
        // with scale 4 gives 300 / 4 = 75, and level 45 with scale 100 gives 45.
        int batteryLevel = (int)((float)(level * 100) / scale);
        callbackContext.success(batteryLevel);
    }

    private void getBatteryState(CallbackContext callbackContext) {
        Log.d("ITSUI", "getBatteryState");
        int batteryState = 0;
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Maps the platform status onto the plugin's codes: charging gives 2, full gives 3, not
        // charging or discharging gives 1, and unknown or a missing extra (-1) gives 0.
        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                batteryState = 2;
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                batteryState = 3;
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                batteryState = 1;
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                batteryState = 1;
                break;
            default:
                batteryState = 0;
        }
        callbackContext.success(batteryState);
    }

    private void isChromebook(CallbackContext callbackContext) {
        Log.d("ITSUI", "isChromebook");
        // Either the system feature or a matching device name is enough. matches tests the whole
        // name, so a name must end in "_cheets" or start with "cheets_".
        boolean chromebook = cordova.getContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        if (Build.DEVICE != null) {
            if (Build.DEVICE.matches(".+_cheets|cheets_.+")) {
                chromebook = true;
            }
        }
        if (chromebook) {
            callbackContext.success(1);
        } else {
            callbackContext.success(0);
        }
    }

    private void hasGboard(CallbackContext callbackContext) {
        Log.d("ITSUI", "hasGboard");
        boolean installed = false;
        // Package name checked by hasGboard; only whether it is installed matters, not whether it
        // is the selected input method.
        String gboard = "com.google.android.inputmethod.latin";
        try {
            // A missing package throws NameNotFoundException and leaves installed false.
            cordova.getContext().getPackageManager().getApplicationInfo(gboard, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException err) {
        }
        if (installed) {
            callbackContext.success(1);
        } else {
            callbackContext.success(0);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when every
        // result is granted. For example, [0, 0] answers 1 and [0, -1] sums to -1 and answers 0.
        // An empty array also sums to 0 and answers 1.
        int sum = 0;
        for (int r : grantResults) {
            sum += r;
        }
        if (sum == 0) {
            this.callback.success(1);
        } else {
            this.callback.success(0);
        }
    }

    /**
     * Registers a check with the web API, tells the caller it succeeded, then fetches a platform
     * integrity token and reports that outcome to the API. The caller learns only whether the
     * create request succeeded; the integrity outcome goes to the server alone.
     */
    private void requestIntegrity(CallbackContext callbackContext, long programId, String nonce) {
        Log.d("ITSUI", "requestIntegrity");
        // One request queue serves every call of this plugin instance.
        if (this.requestQueue == null) {
            this.requestQueue = Volley.newRequestQueue(this.cordova.getContext());
        }
        RequestQueue queue = this.requestQueue;
        // bearer is an empty string when the token fetch failed; the create request is still sent
        // with that value.
        this.getBearerToken(queue, new Callback() {
            @Override
            public void get(String bearer) {
                // A base URL B with programId 42 gives B/create?program-id=42.
                String url = String.format("%s/create?program-id=%d", preferences.getString("ITS_WebApiUrl", ""), programId);
                StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("ITSUI", "Volley response " + response);
                        // The integrity request is started off the network callback thread, and
                        // the JS success below is sent without waiting for it.
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                getIntegrityToken(programId, nonce, queue);
                            }
                        });
                        callbackContext.success();
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("ITSUI", "Volley error " + error.toString());
                        // A failed create request ends the flow: the caller gets error 0, and no
                        // integrity token is requested.
                        callbackContext.error(0);
                    }
                }) {
                    @Override
                    protected Map<String,String> getParams(){
                        // Sent as a form-encoded body, matching the Content-Type header set below.
                        Map<String,String> params = new HashMap<>();
                        params.put("nonce", nonce);
                        params.put("app-package-name", "com.renlevo.TOEIC.S");
                        return params;
                    }
                    @Override
                    public Map<String,String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Authorization", "Bearer " + bearer);
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        return headers;
                    }
                };
                queue.add(request);
            }
        });
    }

    private void getIntegrityToken(long programId, String nonce, RequestQueue queue) {
        // Outcome slots, in order: status, error code, error message and response token. A final
        // array lets the completion listener fill them and the later request read them.
        final String [] result = {"", "", "", ""};
        Log.d("ITSUI", "requesting integrity token");
        IntegrityManager integrityManager = IntegrityManagerFactory.create(cordova.getContext());
        Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build());
        integrityTokenResponse.addOnCompleteListener(new OnCompleteListener<IntegrityTokenResponse>() {
            @Override
            public void onComplete(Task<IntegrityTokenResponse> task) {
                // Success sends status "1" with error code "0" and the token.
                if (task.isSuccessful()) {
                    result[0] = "1";
                    result[1] = "0";
                    result[2] = "";
                    result[3] = task.getResult().token();
                    Log.d("ITSUI", "integrity verification token received");
                } else {
                    IntegrityServiceException ise = (IntegrityServiceException)task.getException();
                    String status = "3";
                    // Failures that point to a missing or unreachable platform service or store
                    // account give status 4, and every other failure gives 3. The numeric error
                    // code and the message go along with the status.
                    if ((ise.getErrorCode() == IntegrityErrorCode.API_NOT_AVAILABLE) ||
                          (ise.getErrorCode() == IntegrityErrorCode.CANNOT_BIND_TO_SERVICE) ||
                          (ise.getErrorCode() == IntegrityErrorCode.PLAY_STORE_NOT_FOUND) ||
                          (ise.getErrorCode() == IntegrityErrorCode.PLAY_SERVICES_NOT_FOUND) ||
                          (ise.getErrorCode() == IntegrityErrorCode.PLAY_STORE_ACCOUNT_NOT_FOUND)) {
                        status = "4";
                    }
                    result[0] = status;
                    result[1] = String.valueOf(ise.getErrorCode());
                    result[2] = ise.getMessage();
                    result[3] = "";
                    Log.d("ITSUI", "integrity verification exception " + Arrays.toString(result));
                }
                // A new bearer token is fetched for the update rather than reusing the create
                // token, and this step runs whether the integrity call succeeded or failed.
                getBearerToken(queue, new Callback() {
                    @Override
                    public void get(String bearer) {
                        String url = String.format("%s/update?program-id=%d", preferences.getString("ITS_WebApiUrl", ""), programId);
                        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The update outcome is only logged, because the caller was
                                // already answered after the create request.
                                Log.d("ITSUI", "Volley response " + response);
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.d("ITSUI", "Volley error " + error.toString());
                            }
                        }) {
                            @Override
                            protected Map<String,String> getParams(){
                                Map<String,String> params = new HashMap<>();
                                params.put("nonce", nonce);
                                params.put("app-package-name", "com.renlevo.TOEIC.S");
                                // Carries the outcome gathered in onComplete; the error fields are
                                // the empty strings set above when the token was received.
                                params.put("status", result[0]);
                                params.put("error-code", result[1]);
                                params.put("error-message", result[2]);
                                params.put("response-token", result[3]);
                                return params;
                            }
                            @Override
                            public Map<String,String> getHeaders() throws AuthFailureError {
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("Authorization", "Bearer " + bearer);
                                headers.put("Content-Type", "application/x-www-form-urlencoded");
                                return headers;
                            }
                        };
                        queue.add(request);
                    }
                });
            }
        });
    }

    private void getBearerToken(RequestQueue queue, Callback callback) {
        // All four values come from preferences and are empty strings when unset.
        String url = preferences.getString("ITS_WebApiTokenUrl", "");
        String client = preferences.getString("ITS_WebApiClient", "");
        String secret = preferences.getString("ITS_WebApiSecret", "");
        String scope = preferences.getString("ITS_WebApiScope", "");
        StringRequest request = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the response carries the access token, so its body is not logged
                Log.d("ITSUI", "Volley response received");
                try {
                    JSONObject json = new JSONObject(response);
                    String token = json.getString("access_token");
                    // The callback runs exactly once per request, with either the token or an
                    // empty string, so the callers' follow-up requests always run.
                    callback.get(token);
                } catch (JSONException err) {
                    Log.d("ITSUI", "JSON error " + err.toString());
                    callback.get("");
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ITSUI", "Volley error " + error.toString());
                callback.get("");
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                // Client credentials grant, sent as a form body with the configured scope.
                params.put("grant_type", "client_credentials");
                params.put("scope", scope);
                return params;
            }
            @Override
            public Map<String,String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // NO_WRAP keeps the Base64 of client:secret on one line, because a line break
                // would break the Basic Authorization header.
                String auth = Base64.encodeToString((client + ":" + secret).getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + auth);
                return headers;
            }
        };
        queue.add(request);
    }
}
