/*
 * Drives the single screen of the VPN client: it mirrors the state of HexatechVpnService.instance
 * in the button and text views, and starts or stops the service on tap. Status reaches the screen
 * through setStatus, which is called at creation, on resume, and on each status broadcast while
 * the receivers are registered between onResume and onPause. Connecting runs through connect, then
 * the system VPN consent when needed, then onActivityResult. That last step fills the service
 * intent from ConfigManager and from the country that a background lookup stores in location. A
 * deep link handled by onNewIntent toggles the unblock flag and rebuilds ConfigManager.
 */
package tech.zenvirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import tech.zenvirex.ads.AdsManager;

public class MainActivity extends Activity {
    /**
     * Request code that ties the VPN consent activity started in connect to its result in
     * onActivityResult.
     */
    private static final int REQUEST_VPN_PERMISSION = 34753;
    /**
     * Preference keys: the first-run flag, the count of connecting-to-connected transitions, and
     * the flag that stops the rate prompt after a yes or no answer.
     */
    private static final String firstTimeRunKey = "First Time";
    private static final String successfulConnectionNumberKey = "Successful Connection Number";
    private static final String shouldDisableRateUsKey = "Should Disable Rate Us";
    // Status codes: 0 connecting, 1 connected, 2 reconnecting, 3 disconnecting, 4 disconnected
    int lastStatus = 4;
    /**
     * Replaced in onNewIntent, so later reads of this field see the new instance.
     */
    ConfigManager configManager;
    AdsManager adsManager;
    /**
     * Country lookup result, written by the thread in onResume and read on the UI thread. It stays
     * null until a lookup succeeds, and until then readers skip the anti-block extra or use "ZZ".
     */
    JSONObject location;
    /**
     * Refreshes the screen on each status broadcast, treating a missing service instance as
     * disconnected (4).
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (HexatechVpnService.instance == null) {
                setStatus(4);
            } else {
                setStatus(HexatechVpnService.instance.status());
            }
        }
    };
    /**
     * Shows an informational dialog when the permission-denied broadcast arrives; its button only
     * dismisses it.
     */
    private BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new AlertDialog.Builder(MainActivity.this).setTitle(R.string.PermissionDeniedTitle).setMessage(R.string.PermissionDeniedMessage)
                    .setPositiveButton(R.string.PermissionDeniedButton, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).setCancelable(true).create().show();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/SF-UI-Display-Regular.otf");
        // Every listed id must exist in activity_main, since findViewById returns null for an
        // absent id and setTypeface would then throw.
        for (int id : new int[]{R.id.statusTextView, R.id.descriptionTextView, R.id.actionTextView, R.id.contactUsTextView, R.id.rateTextView}) {
            TextView textView = findViewById(id);
            textView.setTypeface(typeface);
        }
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        adsManager = new AdsManager(this);

        String version = "1.8.2";
        FlurryAgent.logEvent(version + " started");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to false, so the unique start event is logged only until the flag has
        // been stored once.
        if (!pref.getBoolean(firstTimeRunKey, false)) {
            FlurryAgent.logEvent(version + " started [unique]");
            pref.edit().putBoolean(firstTimeRunKey, true).apply();
        }

        // setStatus reads adsManager in the connected case, so the ads manager is created before
        // this first call.
        if (HexatechVpnService.instance == null) {
            setStatus(4);
        } else {
            setStatus(HexatechVpnService.instance.status());
        }

        // configManager must exist before onNewIntent runs on the launch intent, since a deep link
        // calls its unblock method.
        configManager = new ConfigManager(getApplicationContext());
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            // Only VIEW intents with the hexatech scheme are handled. Any other intent, such as a
            // launcher intent passed from onCreate, returns without touching the config.
            if (intent == null || intent.getAction() == null || !intent.getAction().equals("android.intent.action.VIEW")) {
                return;
            }
            // A data URI without a scheme makes getScheme return null and equals throw. The
            // surrounding catch prints the error and leaves the config as it is.
            if ((intent.getData() == null) || !intent.getData().getScheme().equals("hexatech")) {
                return;
            }
            // Host unblock.me sets the flag. Any other host under the scheme clears it, so a link
            // with a different host turns the fixed server off.
            if (intent.getData().getHost().equals("unblock.me")) {
                configManager.unblock(true);
            } else {
                configManager.unblock(false);
            }
            // A new instance rereads the stored config, which picks up any download finished since
            // the last one, and starts another background fetch.
            configManager = new ConfigManager(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers registered here are unregistered in onPause. The pair must stay balanced,
        // because unregistering a receiver that is not registered throws.
        registerReceiver(eventReceiver, new IntentFilter("Status Changed Action"));
        registerReceiver(permissionReceiver, new IntentFilter("Permission Denied Action"));
        if (HexatechVpnService.instance == null) {
            setStatus(4);
        } else {
            setStatus(HexatechVpnService.instance.status());
        }
        // The country lookup runs only when there is no service or its status is 4. While
        // connecting, connected or disconnecting, location keeps its last value.
        if ((HexatechVpnService.instance == null) || (HexatechVpnService.instance.status() == 4)) {
            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL("http://ip-api.com/json");
                        urlConnection = (HttpURLConnection) url.openConnection();

                        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = br.readLine();
                        while (line != null) {
                            sb.append(line).append('\n');
                            line = br.readLine();
                        }
                        // A body that does not parse throws here, which leaves location at its
                        // previous value.
                        location = new JSONObject(sb.toString());
                    } catch (final Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }).start();
        }

        // An interstitial is preloaded only while disconnected, so it is ready for setStatus to
        // show when a connection completes.
        if (lastStatus == 4) {
            adsManager.loadInterstitialAd();
        }

        adsManager.showNativeOrBannerAd();
    }

    @Override
    protected void onPause() {
        if (HexatechVpnService.instance == null) {
            FlurryAgent.logEvent("Exit [disconnected]");
        } else {
            // Statuses 3 and 4 are both logged as disconnected; any value outside 0 to 4 is logged
            // as unknown.
            switch (HexatechVpnService.instance.status()) {
                case 0:
                    FlurryAgent.logEvent("Exit [connecting]");
                    break;
                case 1:
                    FlurryAgent.logEvent("Exit [connected]");
                    break;
                case 3:
                case 4:
                    FlurryAgent.logEvent("Exit [disconnected]");
                    break;
                case 2:
                    FlurryAgent.logEvent("Exit [reconnecting]");
                    break;
                default:
                    FlurryAgent.logEvent("Exit [unknown]");
                    break;
            }
        }
        unregisterReceiver(eventReceiver);
        unregisterReceiver(permissionReceiver);

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including refused VPN consent, goes to the superclass
        // and starts nothing. connect also calls this method directly with RESULT_OK when consent
        // was already given.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_VPN_PERMISSION:
                    Intent intent = new Intent(this, HexatechVpnService.class);
                    intent.putExtra("Key Exchange Public Key", configManager.getKeyExchangePublicKey());
                    intent.putExtra("Key Exchange Port", configManager.getKeyExchangePort());
                    intent.putExtra("Connect Port", configManager.getConnectPort());
                    intent.putExtra("Server Address", configManager.getServerAddress());
                    try {
                        // Without a finished country lookup, the anti-block extra is left out.
                        // With one, the extra may still be null when the country is not listed in
                        // the config.
                        if (location != null) {
                            intent.putExtra("Anti Block URL", configManager.getAntiBlockURLForCountry(location.getString("countryCode")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Every extra is read from configManager at this moment, so the unblock flag
                    // as it stands now decides the server address.
                    startService(intent);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void click(View view) {
        // Any existing service instance counts as connected for the tap, so tapping while
        // connecting or reconnecting also disconnects.
        if (HexatechVpnService.instance == null) {
            FlurryAgent.logEvent("Connect [tap]");
            connect();
        } else {
            FlurryAgent.logEvent("Disconnect [tap]");
            disconnect();
        }
    }

    public void contactUs(View view) {
        FlurryAgent.logEvent("Contact [tap]");
        new AlertDialog.Builder(this).setTitle(R.string.MailTitle).setItems(R.array.MailProblems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // MailFlurryEvents is indexed by the same position as MailProblems, so both
                    // arrays must keep the same length and order.
                    FlurryAgent.logEvent(getResources().getStringArray(R.array.MailFlurryEvents)[which]);
                    String to = getResources().getString(R.string.support_mail);
                    String[] recipients = new String[]{to};
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", to, null));
                    String subject = getResources().getString(R.string.support_subject);
                    // Placeholders are filled by plain text replacement, and a missing country
                    // becomes "ZZ" in both the subject and the body.
                    subject = subject.replace("%COUNTRY_CODE%", location == null ? "ZZ" : location.optString("countryCode", "ZZ")).replace("%TITLE%", getResources().getStringArray(R.array.MailProblems)[which]);
                    String body = getResources().getString(R.string.support_body);
                    // Android version names indexed from API level 14
                    String[] versionNames = new String[]{"4.0.0", "4.0.3", "4.1.1", "4.2.2", "4.3.0", "4.4.0", "4.4.0", "5.0.0", "5.1.0", "6.0.0"};
                    body = body.replace("%APP_VERSION%", "1.8.2").replace("%DEVICE_MODEL%", Build.MANUFACTURER + " " + Build.MODEL)
                            .replace("%LOCATION%", location == null ? "ZZ" : location.optString("countryCode", "ZZ"));
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // The index is the SDK level minus 14. Level 21 gives index 7, "5.0.0"; level
                    // 24 gives index 10, past the ten entries, so the body reads "Unknown (24)".
                    if ((Build.VERSION.SDK_INT - 14) >= versionNames.length) {
                        body = body.replace("%OS_VERSION%", "Unknown (" + Build.VERSION.SDK_INT + ")");
                    } else {
                        body = body.replace("%OS_VERSION%", versionNames[Build.VERSION.SDK_INT - 14]);
                    }
                    mailIntent.putExtra(Intent.EXTRA_TEXT, body);
                    mailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                    mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(mailIntent, "Send Email..."));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).show();
    }

    public void rate(View view) {
        FlurryAgent.logEvent("Rate us [tap]");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Each call first resets the description, hides the progress bar and enables the button, then
     * the switch sets the look for the given status. An unknown status keeps only those resets.
     */
    private void setStatus(int status) {
        Button button = findViewById(R.id.button);
        TextView statusText = findViewById(R.id.statusTextView);
        TextView descriptionText = findViewById(R.id.descriptionTextView);
        TextView actionText = findViewById(R.id.actionTextView);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        descriptionText.setText("");
        progressBar.setVisibility(View.INVISIBLE);
        button.setEnabled(true);
        switch (status) {
            case 0:
                button.setBackgroundResource(R.drawable.disconnect);
                statusText.setText(R.string.Connecting);
                statusText.setTextColor(getResources().getColor(R.color.Connecting));
                actionText.setText(R.string.TapToDisconnect);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                button.setBackgroundResource(R.drawable.disconnect);
                statusText.setText(R.string.Connected);
                statusText.setTextColor(getResources().getColor(R.color.Connected));
                actionText.setText(R.string.TapToDisconnect);
                // Only the move from connecting (0) to connected counts. showRateUsIfNeeded
                // updates the counter, and the interstitial is shown only when no rate prompt
                // appeared.
                if ((lastStatus == 0) && (!showRateUsIfNeeded())) {
                    adsManager.showInterstitialAd();
                }
                break;
            case 3:
                button.setBackgroundResource(R.drawable.disconnect);
                statusText.setText(R.string.Disconnecting);
                statusText.setTextColor(getResources().getColor(R.color.Connecting));
                actionText.setText(R.string.TapToDisconnect);
                break;
            case 4:
                button.setBackgroundResource(R.drawable.connect);
                statusText.setText(R.string.Disconnected);
                statusText.setTextColor(getResources().getColor(R.color.Disconnected));
                actionText.setText(R.string.TapToConnect);
                break;
            case 2:
                button.setBackgroundResource(R.drawable.disconnect);
                statusText.setText(R.string.Reconnecting);
                statusText.setTextColor(getResources().getColor(R.color.Connected));
                actionText.setText(R.string.TapToDisconnect);
                break;
        }
        // lastStatus is updated after the switch, so the connected case can still see the previous
        // status.
        lastStatus = status;
    }

    /**
     * prepare returns null when VPN consent already exists. The result is then passed in directly
     * as RESULT_OK, so both paths reach onActivityResult.
     */
    public void connect() {
        Intent intent = HexatechVpnService.prepare(
                getApplicationContext());
        if (intent != null) {
            startActivityForResult(intent, REQUEST_VPN_PERMISSION);
        } else {
            onActivityResult(REQUEST_VPN_PERMISSION, Activity.RESULT_OK, null);
        }
    }

    public void disconnect() {
        // The null check makes a disconnect with no running service do nothing.
        if (HexatechVpnService.instance != null) {
            HexatechVpnService.instance.disconnect();
        }
    }

    private boolean showRateUsIfNeeded() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The counter grows on every call, even when the prompt is disabled. Calls 1 and 2 return
        // false, call 3 shows the prompt and returns true, and so do calls 6, 9 and so on.
        int num = pref.getInt(successfulConnectionNumberKey, 0) + 1;
        pref.edit().putInt(successfulConnectionNumberKey, num).apply();
        boolean disable = pref.getBoolean(shouldDisableRateUsKey, false);
        if (!disable && num % 3 == 0) {
            FlurryAgent.logEvent("Rat us pop up [show]");
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.RateUsPopupTitle).setMessage(R.string.RateUsPopupMessage)
                    .setPositiveButton(R.string.RateUsPopupYes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FlurryAgent.logEvent("Rat us pop up [yes]");
                            // Yes and no both disable the prompt permanently. Later keeps it
                            // enabled, so it comes back three connections on.
                            pref.edit().putBoolean(shouldDisableRateUsKey, true).apply();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.RateUsPopupNo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FlurryAgent.logEvent("Rat us pop up [no]");
                            pref.edit().putBoolean(shouldDisableRateUsKey, true).apply();
                        }
                    }).setNeutralButton(R.string.RateUsPopupLater, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FlurryAgent.logEvent("Rat us pop up [later]");
                        }
                    });
            // Returning true tells setStatus to skip the interstitial for this connection.
            builder.show();
            return true;
        }
        return false;
    }
}
