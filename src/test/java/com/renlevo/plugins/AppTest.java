/*
 * Checks that actions reach the plugin instance Cordova itself created, through its fixed app
 * facts, and that a launch intent extra replaces a configured URL.
 */
package com.renlevo.plugins;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appFactsComeFromThePluginThatCordovaCreated() {
        AppHost host = new AppHost(Map.of());
        assertEquals("OK \"1.5.6\"", host.call("getAppVersion", null).toString());
        assertEquals("OK \"ITS Secure Test\"", host.call("getAppName", null).toString());
        assertEquals("OK \"com.renlevo.TOEIC.S\"", host.call("getBundleIdentifier", null).toString());
    }

    @Test
    public void launchExtrasOverrideConfigXml() {
        // With only ITS_DefaultUrl given, goToDefaultUrl must load exactly that page.
        AppHost host = new AppHost(Map.of("ITS_DefaultUrl", "https://example.org/test"));
        host.call("goToDefaultUrl", null);
        assertEquals("https://example.org/test", host.url());
    }
}
