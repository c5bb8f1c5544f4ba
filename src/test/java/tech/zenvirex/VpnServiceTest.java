/*
 * Runs the service end to end against a local VPN server on the default ports, with a fresh tunnel
 * file that holds one packet. connect taps the button, grants consent and waits for the service to
 * settle at connected or disconnected. disconnect taps again and waits until the service has
 * ended. tearDown disconnects any service still running and waits for it before closing the
 * server, so the next test's server can bind the same ports.
 */
package tech.zenvirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import tech.zenvirex.stubs.TunnelShadow;
import tech.zenvirex.stubs.VpnServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelShadow.class)
public class VpnServiceTest {
    /**
     * The server decrypts key exchanges with this key. Connects with the default config succeed
     * only if the config carries the matching public key.
     */
    static final File PRIVATE_KEY = new File("stubs/server.pk8");
    VpnServer server;
    File tunnel;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new VpnServer(PRIVATE_KEY, 9444, 9110);
        tunnel = File.createTempFile("tunnel", ".bin");
        Files.write(tunnel.toPath(), "ping".getBytes());
        System.setProperty("tunnel.file", tunnel.getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        if (HexatechVpnService.instance != null) {
            HexatechVpnService.instance.disconnect();
        }
        Start.await(() -> HexatechVpnService.instance == null);
        server.close();
        System.clearProperty("tunnel.file");
    }

    boolean connect() throws Exception {
        activity.findViewById(R.id.button).performClick();
        Start.answerPermission(activity, true);
        // True only if the service reached connected. Reaching 4 first, or timing out, gives
        // false.
        return Start.await(() -> Start.status() == 1 || Start.status() == 4) && Start.status() == 1;
    }

    void disconnect() throws Exception {
        activity.findViewById(R.id.button).performClick();
        assertTrue(Start.await(() -> HexatechVpnService.instance == null));
    }

    String status() {
        return Start.text(activity, R.id.statusTextView);
    }

    @Test
    public void connectStartsTheServiceWithTheConfigAndRelaysTunnelPackets() throws Exception {
        activity.findViewById(R.id.button).performClick();
        Intent service = Start.answerPermission(activity, true);
        // The service intent carries the config's key, server address and both ports.
        assertEquals(activity.configManager.getKeyExchangePublicKey(), service.getStringExtra("Key Exchange Public Key"));
        assertEquals("vpn.server.example", service.getStringExtra("Server Address"));
        assertEquals(9444, service.getIntExtra("Key Exchange Port", 0));
        assertEquals(9110, service.getIntExtra("Connect Port", 0));
        // 8 bytes means the 4-byte packet went to the server and came back appended, as the next
        // check confirms.
        assertTrue(Start.await(() -> Start.status() == 1 && tunnel.length() == 8));
        assertEquals("Connected", status());
        assertArrayEquals("pingping".getBytes(), Files.readAllBytes(tunnel.toPath()));
    }

    @Test
    public void tapWhileConnectedDisconnects() throws Exception {
        assertTrue(connect());
        disconnect();
        assertEquals("Disconnected", status());
    }

    @Test
    public void withoutTheTunnelThePermissionDeniedDialogShows() throws Exception {
        // Without the tunnel file the interface is not established, so the service reports
        // permission denied and stops.
        System.clearProperty("tunnel.file");
        assertFalse(connect());
        assertTrue(Start.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("VPN permission denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void aBrokenConnectionReconnectsUntilTapped() throws Exception {
        assertTrue(connect());
        // Closing the server breaks the relay. Since a connection had succeeded, the service
        // retries and shows reconnecting.
        server.close();
        assertTrue(Start.await(() -> Start.status() == 2));
        assertEquals("Reconnecting", status());
        // A new server on the same ports lets the next retry succeed.
        server = new VpnServer(PRIVATE_KEY, 9444, 9110);
        assertTrue(Start.await(() -> Start.status() == 1));
        assertEquals("Connected", status());

        server.close();
        assertTrue(Start.await(() -> Start.status() == 2));
        // A tap during reconnect sets status 3 at once. The screen shows it only after the looper
        // delivers the broadcast.
        activity.findViewById(R.id.button).performClick();
        assertEquals(3, Start.status());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnecting", status());
        assertTrue(Start.await(() -> HexatechVpnService.instance == null));
    }

    @Test
    public void everyThirdConnectionPromptsToRateUntilAnswered() throws Exception {
        // Across nine connects, the rate prompt shows only on the third and sixth. The neutral
        // button at 3 leaves it due again. The positive button at 6 opens the store page, and no
        // prompt follows.
        for (int i = 1; i <= 9; i++) {
            assertTrue(connect());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("connection " + i, i == 3 || i == 6, dialog != null && dialog.isShowing());
            if (i == 3 || i == 6) {
                dialog.getButton(i == 3 ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (i == 6) {
                assertEquals("market://details?id=tech.zenvirex", shadowOf(activity).getNextStartedActivity().getDataString());
            }
            disconnect();
        }
        // No interstitial ever loads, so each attempt to show one logs that ads are not loaded.
        // The count checks how many of these connections made that attempt.
        assertEquals(7, ShadowLog.getLogsForTag("AdsManager").stream().filter(item -> item.msg.endsWith("ads not loaded yet")).count());
    }

    @Test
    public void aKeyThatDoesNotMatchTheServerNeverConnects() throws Exception {
        // A fresh RSA key the server cannot decrypt with. The first exchange fails, and because
        // nothing had connected, the service stops instead of retrying.
        String otherKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("config-pref-key", "{\"Key\": \"" + otherKey + "\", \"Server\": \"vpn.server.example\"}").commit();
        // Rebuilt so the activity's manager reads the config just stored.
        activity.configManager = new ConfigManager(activity);
        assertFalse(connect());
    }
}
