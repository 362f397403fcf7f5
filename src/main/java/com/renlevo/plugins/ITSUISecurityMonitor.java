/*
 * Polls the lock task state once a second on the main thread, through a Runnable that posts itself
 * again, for as long as the plugin's secure mode flag stays set. Clearing the flag, here or
 * elsewhere, stops the polling at the next run.
 */
package com.renlevo.plugins;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Watches screen pinning while secure test mode is on. Once the screen was pinned and is
 * unpinned again, the candidate has left the pinned test, so secure mode is ended.
 */
public class ITSUISecurityMonitor {
    protected Handler handler = new Handler(Looper.getMainLooper());

    public void monitorScreenPinning(ITSUI plugin) {
        ActivityManager manager = (ActivityManager) plugin.cordova.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!plugin.isSecureMode) {
                    return;
                }
                int lockMode = manager.getLockTaskModeState();
                // LOCKED matches neither branch, so polling goes on without setting wasPinned;
                // nothing here ever resets wasPinned.
                if (lockMode == ActivityManager.LOCK_TASK_MODE_PINNED) {
                    plugin.wasPinned = true;
                } else if (plugin.wasPinned && lockMode == ActivityManager.LOCK_TASK_MODE_NONE) {
                    Log.d("ITSUI", "screen unpinned, secure mode off");
                    plugin.isSecureMode = false;
                    return;
                }
                handler.postDelayed(this, 1000);
            }
        });
    }
}
