/*
 * Exercises locking the app to the screen and secure test mode through their actions, with each
 * test getting a freshly launched AppHost from the field. Tests set the shadow lock task state,
 * audio mode and device owner directly. They read the result back through isSecure, getAppLocked
 * and the plugin's fields.
 */
package com.renlevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.media.AudioManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureModeTest {
    private final AppHost host = new AppHost(Map.of());

    private String call(String action) {
        return host.call(action, null).toString();
    }

    @Test
    public void lockTask() {
        assertEquals("OK 0", call("canAutoLockApp"));
        // canAutoLockApp is expected to turn 1 once this app is device owner. lockApp twice still
        // answers OK, and removeDeviceAdmin must clear the owner, which ShadowDeviceOwner makes
        // possible.
        host.owner();
        assertEquals("OK 1", call("canAutoLockApp"));
        assertEquals("OK \"OK\"", call("lockApp"));
        assertEquals("OK 1", call("getAppLocked"));
        assertEquals("OK \"OK\"", call("lockApp"));
        assertEquals("OK \"OK\"", call("unlockApp"));
        assertEquals("OK 0", call("getAppLocked"));
        call("removeDeviceAdmin");
        assertEquals("OK 0", call("canAutoLockApp"));
    }

    @Test
    public void leavingThePinnedScreenEndsSecureMode() {
        host.lockState(ActivityManager.LOCK_TASK_MODE_PINNED);
        host.clip("copied before the test");
        // Turning secure mode on is expected to replace the clipboard with an empty clip.
        assertEquals("OK \"OK\"", call("setTestSecureModeOn"));
        assertEquals("", host.clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("OK 1", call("isSecure"));
        // Unpinned after being pinned: within 1.1 s the monitor's once-a-second poll sees NONE and
        // ends secure mode, so pinning again does not bring it back.
        host.lockState(ActivityManager.LOCK_TASK_MODE_NONE);
        host.waitMs(1100);
        host.lockState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertEquals("OK 0", call("isSecure"));
    }

    @Test
    public void closeApp() {
        call("lockApp");
        call("setTestSecureModeOn");
        assertEquals("OK \"OK\"", call("closeApp"));
        assertFalse(host.plugin.isSecureMode);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, host.activityManager().getLockTaskModeState());
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void inACallNeitherLockNorSecureModeStarts() {
        host.audio().setMode(AudioManager.MODE_IN_CALL);
        // During a call both actions answer status ERROR with message 2 and change nothing.
        assertEquals("ERROR 2", call("lockApp"));
        assertEquals("OK 0", call("getAppLocked"));
        assertEquals("ERROR 2", call("setTestSecureModeOn"));
        assertFalse(host.plugin.isSecureMode);
    }

    @Test
    public void isSecureNeedsSecureModeAndLockTask() {
        call("setTestSecureModeOn");
        assertEquals("OK 0", call("isSecure"));
        call("lockApp");
        assertEquals("OK 1", call("isSecure"));
        call("setTestSecureModeOff");
        assertEquals("OK 0", call("isSecure"));
    }

    @Test
    public void monitorKeepsSecureModeWhileStillPinnedOrNeverPinned() {
        host.lockState(ActivityManager.LOCK_TASK_MODE_PINNED);
        call("setTestSecureModeOn");
        host.waitMs(1100);
        assertEquals("OK 1", call("isSecure"));
        call("setTestSecureModeOff");
        host.lockState(ActivityManager.LOCK_TASK_MODE_NONE);
        // With the state NONE and the flag forced on, the restarted monitor must keep secure mode.
        // Under the monitor's rule, that holds only if setTestSecureModeOff left wasPinned false.
        host.plugin.isSecureMode = true;
        host.plugin.securityMonitor.monitorScreenPinning(host.plugin);
        host.waitMs(1100);
        assertTrue(host.plugin.isSecureMode);
    }
}
