/*
 * Tests the config download, the config fallbacks and the anti-block path against a local web
 * server. The server serves files from a temporary directory, each stored under a host-then-path
 * name. serve writes such a file. config builds JSON from the app's default config with one key
 * changed. store writes config JSON under the preference key the app reads. setUp and tearDown
 * give each test a fresh directory and server.
 */
package tech.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.zenvirex.stubs.TunnelShadow;
import tech.zenvirex.stubs.VpnServer;
import tech.zenvirex.stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelShadow.class)
public class NetworkTest {
    Context context = RuntimeEnvironment.getApplication();
    File www;
    WebServer web;

    @Before
    public void setUp() throws Exception {
        // A new directory for each test, so files served by one test are never seen by another.
        www = Files.createTempDirectory("www").toFile();
        web = new WebServer(www, new File("stubs/countries"));
    }

    @After
    public void tearDown() {
        web.close();
    }

    JSONObject config(String key, Object value) throws Exception {
        // Starts from the bundled default, so every other key keeps its normal value. Putting null
        // through JSONObject.put removes the key instead.
        return new JSONObject(context.getString(R.string.defaultConfig)).put(key, value);
    }

    void serve(String hostAndPath, String body) throws Exception {
        File file = new File(www, hostAndPath);
        // mkdir creates one level only, which is enough for host/path names like these.
        file.getParentFile().mkdir();
        Files.write(file.toPath(), body.getBytes());
    }

    void store(JSONObject config) {
        // commit writes synchronously, so the value is on disk before a ConfigManager reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("config-pref-key", config.toString()).commit();
    }

    @Test
    public void aDownloadIsStoredOnlyAsJsonFromTheFirstHostThatServesItAndTakesEffectNextTime() throws Exception {
        // The first host answers with HTML, which must not be stored. The mirror's JSON is stored
        // instead.
        serve("configs.example/app-android", "<html>not json</html>");
        serve("configs-mirror.example/app-android", config("Server", "d2.server.example").toString());
        ConfigManager first = new ConfigManager(context);
        assertTrue(Start.await(() -> PreferenceManager.getDefaultSharedPreferences(context).contains("config-pref-key")));
        // The manager that started the download keeps the default server. Only a manager created
        // afterwards sees the downloaded one.
        assertEquals("vpn.server.example", first.getServerAddress());
        assertEquals("d2.server.example", new ConfigManager(context).getServerAddress());
    }

    @Test
    public void configRulesAndFallbacks() throws Exception {
        ConfigManager manager = new ConfigManager(context);
        // Anti-block applies only to the listed country. Other and null countries get none.
        assertEquals("http://antiblock.example/server", manager.getAntiBlockURLForCountry("IR"));
        assertNull(manager.getAntiBlockURLForCountry("DE"));
        assertNull(manager.getAntiBlockURLForCountry(null));

        // Removing the mode and port keys exercises the fallbacks: no anti-block URL and the
        // default ports.
        store(config("AntiBlockMode", null).put("Port", null).put("ConnectPort2", null));
        manager = new ConfigManager(context);
        assertNull(manager.getAntiBlockURLForCountry("IR"));
        assertEquals(9444, manager.getKeyExchangePort());
        assertEquals(9110, manager.getConnectPort());
    }

    @Test
    public void theLookedUpCountryChoosesTheAntiBlockServerAndFillsTheMail() throws Exception {
        store(config("Server", "blocked.example"));
        // The anti-block response replaces the stored server. The trailing newline exercises the
        // service's trim.
        serve("antiblock.example/server", "d1.server.example\n");
        VpnServer vpn = new VpnServer(VpnServiceTest.PRIVATE_KEY, 9444, 9110);
        // The tunnel comes up only while this property is set. The test without it gets the
        // permission-denied path.
        System.setProperty("tunnel.file", File.createTempFile("tunnel", ".bin").getPath());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waits for the country lookup, because it decides the anti-block URL passed to the
            // service.
            assertTrue(Start.await(() -> activity.location != null));
            activity.findViewById(R.id.button).performClick();
            Intent service = Start.answerPermission(activity, true);
            assertEquals("http://antiblock.example/server", service.getStringExtra("Anti Block URL"));
            assertTrue(Start.await(() -> Start.status() == 1));
            // A second tap disconnects. Waiting for instance to be null ensures the service has
            // ended before the mail check.
            activity.findViewById(R.id.button).performClick();
            assertTrue(Start.await(() -> HexatechVpnService.instance == null));

            activity.findViewById(R.id.contactUsTextView).performClick();
            // Item 0 is the can't-connect problem. The subject now carries the looked-up country.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("[IR] I can't connect", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            // Closed in finally, so a failed assertion does not leave the ports bound for later
            // tests.
            vpn.close();
            System.clearProperty("tunnel.file");
        }
    }
}
