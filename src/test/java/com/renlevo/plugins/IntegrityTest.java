/*
 * Runs a fresh WebApi server on a free loopback port for each test and stops it afterwards. The
 * app is launched with intent extras pointing its API and token URLs there, with the given secret.
 * Both tests call requestIntegrity with program id 42 and nonce n-1.
 */
package com.renlevo.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebApi;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {
    private final WebApi api = new WebApi("its-app", "its-secret");

    @After
    public void stop() {
        api.stop();
    }

    private AppHost launch(String secret) throws Exception {
        String url = "http://localhost:" + api.start(0);
        return new AppHost(Map.of("ITS_WebApiUrl", url, "ITS_WebApiTokenUrl", url + "/token", "ITS_WebApiSecret", secret));
    }

    @Test
    public void registersTheIntegrityOutcome() throws Exception {
        AppHost host = launch("its-secret");
        assertEquals("OK \"OK\"", host.call("requestIntegrity", "[42, \"n-1\"]").toString());
        // The update comes after the OK reply, so this polls up to 5 s in 100 ms steps until the
        // stored create record gains the status field that update adds.
        for (int waited = 0; waited < 5000 && !api.registrations.get("42 n-1").containsKey("status"); waited += 100) {
            host.waitMs(100);
        }
        Map<String, String> update = api.registrations.get("42 n-1");
        assertEquals("com.renlevo.TOEIC.S", update.get("app-package-name"));
        assertEquals("4", update.get("status"));
        assertEquals("-2", update.get("error-code"));
        assertTrue(update.get("error-message").length() > 0);
        assertEquals("", update.get("response-token"));
    }

    @Test
    public void refusedCredentialsLeaveCreateUnauthorized() throws Exception {
        AppHost host = launch("wrong");
        // With the wrong secret no token is issued, so the call answers ERROR with message 0 and
        // nothing is registered.
        assertEquals("ERROR 0", host.call("requestIntegrity", "[42, \"n-1\"]").toString());
        assertTrue(api.registrations.isEmpty());
    }
}
