// Stand-in for the Flurry analytics SDK: each event goes to the log, as the SDK would record it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static void init(Context context, String apiKey) {
        Log.i("FlurryAgent", "init " + apiKey);
    }

    public static void logEvent(String event) {
        Log.i("FlurryAgent", event);
    }
}
