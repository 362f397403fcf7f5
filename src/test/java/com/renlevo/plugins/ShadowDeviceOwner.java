/*
 * A Robolectric shadow for DevicePolicyManager whose clearDeviceOwnerApp removes the owner only
 * when the named package is the current owner. It does so by setting the static deviceOwner field
 * of ShadowDevicePolicyManager to null through reflection.
 */
package com.renlevo.plugins;

import android.app.admin.DevicePolicyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part of the device stand-in: Robolectric's DevicePolicyManager leaves clearDeviceOwnerApp
 * out, so the device owner that removeDeviceAdmin clears would stay. Here it is cleared.
 */
@Implements(DevicePolicyManager.class)
public class ShadowDeviceOwner extends ShadowDevicePolicyManager {
    @Implementation
    protected void clearDeviceOwnerApp(String packageName) {
        if (isDeviceOwnerApp(packageName)) {
            // The field is static, so every DevicePolicyManager in the test sees the owner as
            // cleared.
            ReflectionHelpers.setStaticField(ShadowDevicePolicyManager.class, "deviceOwner", null);
        }
    }
}
