/*
 * Checks keyboard enforcement against the comma-separated ITS_AllowedInputModes extra. The tests
 * expect enforceKeyboardLanguageOn to set the flag only when the current default input method is
 * listed, and otherwise to show the bundled keyboard page.
 */
package com.renlevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private static final String KEYBOARD_PAGE = "file:///android_asset/www/keyboard.html";
    private static final String LAUNCH_PAGE = "https://localhost/index.html";

    @Test
    public void switchingAwayFromAnAllowedKeyboardWhileEnforcedShowsTheKeyboardPage() {
        AppHost host = new AppHost(Map.of("ITS_AllowedInputModes", "com.a/.Ime,com.b/.Ime"));
        host.keyboard("com.b/.Ime");
        // The reply is the id set by keyboard(), with its slash escaped by the JSON encoding.
        assertEquals("OK \"com.b\\/.Ime\"", host.call("getKeyboardLanguage", null).toString());
        host.call("enforceKeyboardLanguageOn", null);
        assertTrue(host.plugin.enforceKeyboardLanguage);
        assertEquals(LAUNCH_PAGE, host.url());
        // While enforcement is on, a switch to an unlisted id, seen through the input method
        // broadcast, replaces the launch page with the keyboard page.
        host.keyboard("com.x/.Ime");
        assertEquals(KEYBOARD_PAGE, host.url());
    }

    @Test
    public void listRules() {
        AppHost host = new AppHost(Map.of());
        host.keyboard("com.x/.Ime");
        host.call("enforceKeyboardLanguageOn", null);
        assertTrue("an unset list allows every keyboard", host.plugin.enforceKeyboardLanguage);

        // The space after the comma makes the second entry com.b/.Ime with a leading space, so
        // com.b/.Ime itself is not listed.
        host = new AppHost(Map.of("ITS_AllowedInputModes", "com.a/.Ime, com.b/.Ime"));
        host.keyboard("com.b/.Ime");
        host.call("enforceKeyboardLanguageOn", null);
        assertFalse("entries are matched exactly, untrimmed", host.plugin.enforceKeyboardLanguage);
        assertEquals(KEYBOARD_PAGE, host.url());
    }

    @Test
    public void offStopsTheReceiversPageLoad() {
        AppHost host = new AppHost(Map.of("ITS_AllowedInputModes", "com.a/.Ime"));
        host.keyboard("com.a/.Ime");
        host.call("enforceKeyboardLanguageOn", null);
        host.call("enforceKeyboardLanguageOff", null);
        // After Off, the same switch must leave the launch page in place.
        host.keyboard("com.x/.Ime");
        assertEquals(LAUNCH_PAGE, host.url());
    }
}
