/*
 * Besides the start test, these static helpers serve the other tests. answerPermission plays the
 * system's reply to the VPN consent request and starts the service the app asks for. await polls a
 * condition while draining the main looper, and status reads the running service. start launches
 * the app and waits for the country lookup and the stored config. It then plays each action and
 * prints the screen, and ends with the tunnel file's contents and a screenshot.
 */
package tech.zenvirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.zenvirex.stubs.TunnelShadow;
import tech.zenvirex.stubs.VpnServer;
import tech.zenvirex.stubs.WebServer;

/**
 * The start command: the app under Robolectric as Android would run it, beside the server
 * stand-ins, playing the actions of -Dactions (tap, yes, no, contact:N, rate, link:URL, pause,
 * resume) and printing the screen after each. It also does the host's part for the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TunnelShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static Intent answerPermission(Activity activity, boolean granted) {
        // Takes the consent request the app started for a result and answers it with OK or
        // cancelled.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Robolectric only records the service start, so the helper builds the service and calls
        // onStartCommand itself. It then idles the main looper so the service's broadcasts are
        // delivered. When consent is refused no service is requested, and null is returned.
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(HexatechVpnService.class, service).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    static boolean await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 15 seconds. The main looper is idled each round because
        // broadcasts from the service thread and posted ad callbacks run only when the looper is
        // drained.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                // After success, one more pause and drain let the screen catch up with the last
                // broadcast. A timeout returns false rather than throwing, so callers can assert
                // on it.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    static int status() {
        // No instance means no service is running, which is reported as 4, disconnected.
        return HexatechVpnService.instance == null ? 4 : HexatechVpnService.instance.status();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void show(String action, MainActivity activity) {
        // Prints the status, description and action texts, plus which ad is visible. The banner is
        // checked first.
        System.out.println("== " + action + ": " + text(activity, R.id.statusTextView) + " | " + text(activity, R.id.descriptionTextView)
                + " | " + text(activity, R.id.actionTextView) + " | ad shown: " + (activity.findViewById(R.id.adView).isShown() ? "banner"
                : activity.findViewById(R.id.nativeAdView).isShown() ? "native" : "none"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Prints the latest dialog only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + shadowOf(dialog).getTitle() + " " + Arrays.toString(shadowOf(dialog).getItems()));
        }
        // Drains every activity started since the last call, and also prints the inner intent of a
        // chooser.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("   started: " + intent + " " + intent.toUri(0) + (inner == null ? "" : " of " + inner.toUri(0)));
        }
    }

    @Test
    public void start() throws Exception {
        final File tunnel = File.createTempFile("tunnel", ".bin");
        // The tunnel file starts with a 24-byte packet. Once the file grows past 24 bytes, a
        // packet has come back through the tunnel.
        Files.write(tunnel.toPath(), "a packet into the tunnel".getBytes());
        System.setProperty("tunnel.file", tunnel.getPath());
        VpnServer vpn = new VpnServer(new File("stubs/server.pk8"), 9444, 9110);
        WebServer web = new WebServer(new File("stubs/www"), new File("stubs/countries"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Waits for both the country lookup and the stored config, so the launch screen is final.
        await(() -> activity.location != null && PreferenceManager.getDefaultSharedPreferences(activity).contains("config-pref-key"));
        System.out.println("country: " + activity.location + "\nconfig stored: " + new ConfigManager(activity).getServerAddress());
        show("launch", activity);
        // Prints the status text on each change broadcast and skips repeats, showing the
        // transitions inside each action.
        activity.getApplication().registerReceiver(new BroadcastReceiver() {
            String last;

            public void onReceive(Context context, Intent intent) {
                String now = text(activity, R.id.statusTextView);
                if (!now.equals(last)) {
                    System.out.println("   screen: " + (last = now));
                }
            }
        }, new IntentFilter("Status Changed Action"));
        // The default actions are tap, consent and tap: connect, then disconnect.
        for (String action : System.getProperty("actions", "tap yes tap").split(" ")) {
            if (action.equals("tap")) {
                activity.findViewById(R.id.button).performClick();
                // A tap that disconnects sets status 3. Waiting for it to leave 3 lets the service
                // end before the next action. When no service is running this returns at once.
                await(() -> status() != 3);
            } else if (action.equals("yes") || action.equals("no")) {
                answerPermission(activity, action.equals("yes"));
                // Waits until the service gave up (4), or connected and a packet came back into
                // the tunnel file.
                await(() -> status() == 4 || status() == 1 && tunnel.length() > 24);
            } else if (action.startsWith("contact:")) {
                activity.findViewById(R.id.contactUsTextView).performClick();
                show("contact us", activity);
                // contact:N prints the dialog, then picks item N.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(action.substring(8)));
            } else if (action.equals("rate")) {
                activity.findViewById(R.id.rateTextView).performClick();
            } else if (action.startsWith("link:")) {
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(action.substring(5))));
                System.out.println("server address: " + activity.configManager.getServerAddress());
            } else if (action.equals("pause")) {
                controller.pause();
            } else if (action.equals("resume")) {
                controller.resume();
            }
            show(action, activity);
        }
        // ISO-8859-1 maps each byte to one character, so non-text bytes print too.
        System.out.println("tunnel file: " + new String(Files.readAllBytes(tunnel.toPath()), "ISO-8859-1"));
        View screen = activity.getWindow().getDecorView();
        // Renders the decor view into a bitmap. Native graphics mode makes this draw real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
        System.out.println("screenshot: target/screen.png");
        vpn.close();
        web.close();
    }
}
