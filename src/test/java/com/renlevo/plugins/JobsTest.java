/*
 * Runs the plugin's simpler actions area by area: navigation, web data, device facts, permissions,
 * battery and push registration. Each Reply string, the status name followed by the JSON message,
 * is compared with the expected one.
 */
package com.renlevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.BatteryManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The page loaded at launch, which the tests expect closeBrowser to return to and navigation
     * without any URL to leave in place.
     */
    private static final String LAUNCH_PAGE = "https://localhost/index.html";

    @Test
    public void navigation() {
        AppHost host = new AppHost(Map.of("ITS_DefaultUrl", "https://example.org/default", "ITS_AlternateUrl", "https://example.org/alt"));
        host.call("goToAltUrl", null);
        assertEquals("https://example.org/alt", host.url());
        host.call("closeBrowser", null);
        assertEquals(LAUNCH_PAGE, host.url());
    }

    @Test
    public void navigationFallsBackToTheDefaultUrlThenToNothing() {
        AppHost host = new AppHost(Map.of("ITS_DefaultUrl", "https://example.org/default"));
        host.call("goToAltUrl", null);
        assertEquals("https://example.org/default", host.url());
        host = new AppHost(Map.of());
        host.call("goToAltUrl", null);
        host.call("goToDefaultUrl", null);
        assertEquals(LAUNCH_PAGE, host.url());
    }

    @Test
    public void webData() {
        AppHost host = new AppHost(Map.of());
        host.cookie("session=1");
        host.call("clearCookies", null);
        host.call("clearHistory", null);
        // Half a second of looper and real time lets any asynchronous clearing finish before the
        // checks.
        host.waitMs(500);
        assertNull(host.cookies());
        assertTrue(Shadows.shadowOf(host.webView).wasClearHistoryCalled());
    }

    @Test
    public void deviceFacts() {
        AppHost host = new AppHost(Map.of());
        // The expected values are those under Robolectric's default Build and configuration.
        assertEquals("OK \"robolectric robolectric\"", host.call("getDeviceName", null).toString());
        assertEquals("OK 3", host.call("getDeviceType", null).toString());
        assertEquals("OK 0", host.call("hasGboard", null).toString());
        // Installing a package with this name is enough to turn hasGboard to 1.
        host.install("com.google.android.inputmethod.latin");
        assertEquals("OK 1", host.call("hasGboard", null).toString());
    }

    @Test
    public void chromebookRules() {
        AppHost host = new AppHost(Map.of());
        // Each pair is a Build.DEVICE value and its expected reply. A name ending in _cheets or
        // starting with cheets_ counts; cheets alone and generic do not.
        String[][] cases = {{"eve_cheets", "OK 1"}, {"cheets_x", "OK 1"}, {"cheets", "OK 0"}, {"generic", "OK 0"}};
        for (String[] c : cases) {
            host.device(c[0]);
            assertEquals(c[0], c[1], host.call("isChromebook", null).toString());
        }
        // This system feature alone also gives 1, with the device name still generic from the last
        // case.
        Shadows.shadowOf(host.activity.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        assertEquals("OK 1", host.call("isChromebook", null).toString());
    }

    @Test
    public void permissions() {
        AppHost host = new AppHost(Map.of());
        assertEquals("OK 0", host.call("hasCameraPermission", null).toString());
        // The prompt stays open, so call gives up after 3 s with no result; answer(0) then grants
        // the camera and fills this same Reply.
        AppHost.Reply reply = host.call("getCameraPermission", null);
        assertNull(reply.result);
        host.answer(0);
        assertEquals("OK 1", reply.toString());
        assertEquals("OK 1", host.call("hasCameraPermission", null).toString());
        // With the permission held, getCameraPermission replies at once without a prompt.
        assertEquals("OK 1", host.call("getCameraPermission", null).toString());
        assertEquals("OK 0", host.call("hasStoragePermission", null).toString());
        host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("OK 1", host.call("hasStoragePermission", null).toString());
    }

    @Test
    public void recordPermissionRules() {
        AppHost host = new AppHost(Map.of());
        assertEquals("OK 0", host.call("canRecord", null).toString());
        AppHost.Reply reply = host.call("getRecord", null);
        // Denying the prompt turns the pending getRecord reply into 0. A later direct grant of
        // RECORD_AUDIO alone is then enough for canRecord.
        host.answer(-1);
        assertEquals("a denied prompt answers 0", "OK 0", reply.toString());
        host.grant(Manifest.permission.RECORD_AUDIO);
        assertEquals("OK 1", host.call("hasRecordPermission", null).toString());
        assertEquals("only the microphone counts", "OK 1", host.call("canRecord", null).toString());
        assertEquals("OK 1", host.call("getRecord", null).toString());
    }

    @Test
    public void battery() {
        AppHost host = new AppHost(Map.of());
        host.battery(45, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("OK 45", host.call("getBatteryLevel", null).toString());
        assertEquals("OK 2", host.call("getBatteryState", null).toString());
    }

    @Test
    public void batteryRules() {
        AppHost host = new AppHost(Map.of());
        // Each pair is a BatteryManager status and its expected getBatteryState reply. Level 199
        // of scale 200 is 99.5 percent and must read 99, so the level is a truncated integer
        // percent.
        int[][] cases = {{BatteryManager.BATTERY_STATUS_FULL, 3}, {BatteryManager.BATTERY_STATUS_DISCHARGING, 1},
                {BatteryManager.BATTERY_STATUS_NOT_CHARGING, 1}, {BatteryManager.BATTERY_STATUS_UNKNOWN, 0}};
        for (int[] c : cases) {
            host.battery(199, 200, c[0]);
            assertEquals("level is truncated", "OK 99", host.call("getBatteryLevel", null).toString());
            assertEquals("OK " + c[1], host.call("getBatteryState", null).toString());
        }
    }

    @Test
    public void push() {
        AppHost host = new AppHost(Map.of());
        assertEquals("OK \"\"", host.call("registerPushNotifications", null).toString());
        assertEquals("OK \"OK\"", host.call("unregisterPushNotifications", null).toString());
    }
}
