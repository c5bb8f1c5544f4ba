/*
 * Builds the main screen under Robolectric and checks what it shows, which activities it starts
 * and which analytics events it logs. events collects the messages logged under the analytics tag,
 * so tests can count or search them. Each test builds its own activity.
 */
package tech.zenvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Analytics calls land in the log under this tag, so the log serves as the record of events
     * sent.
     */
    static List<String> events() {
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void launchShowsDisconnectedFallsBackToBannerAndLogsUniqueStartOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Disconnected", Start.text(activity, R.id.statusTextView));
        assertEquals("tap to connect", Start.text(activity, R.id.actionTextView));
        // The native ad view gets a listener, but its container stays hidden while the banner is
        // visible.
        assertNotNull(((NativeExpressAdView) activity.findViewById(R.id.nativeAdView)).getAdListener());
        assertEquals(View.GONE, activity.findViewById(R.id.native_ad_view_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        // A second launch logs a second plain start event but no second unique one. This shows
        // that the unique mark outlives a single activity.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, events().stream().filter("1.8.2 started"::equals).count());
        assertEquals(1, events().stream().filter("1.8.2 started [unique]"::equals).count());
    }

    @Test
    public void contactUsMailsThePickedProblem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.contactUsTextView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the contact dialog is the connection-drops problem. It sets both the mail
        // subject and the analytics label checked below.
        shadowOf(dialog).clickOnItem(1);

        // The mail intent arrives wrapped in EXTRA_INTENT of the started intent, as a chooser
        // carries it.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@zenvirex.tech", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("[ZZ] The connection drops", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("1.8.2") && body.contains("Unknown (35)"));
        assertTrue(events().contains("Contact [drops]"));
    }

    @Test
    public void rateOpensTheStorePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.rateTextView).performClick();
        assertEquals("market://details?id=tech.zenvirex", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hexatechLinksSetOrClearTheUnblockFlag() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Only the app's own scheme with the unblock host switches to the anti-block server.
        // Another host clears it. The same host under https is ignored, so the address stays
        // cleared.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hexatech://unblock.me")));
        assertEquals("d1.server.example", controller.get().configManager.getServerAddress());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hexatech://other.host")));
        assertEquals("vpn.server.example", controller.get().configManager.getServerAddress());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://unblock.me")));
        assertEquals("vpn.server.example", controller.get().configManager.getServerAddress());
    }

    @Test
    public void exitLogsTheServiceStatus() {
        // Pausing counts as an exit and logs the service status, which is disconnected because no
        // service is running.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertTrue(events().contains("Exit [disconnected]"));
    }
}
