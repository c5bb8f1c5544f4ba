/*
 * Application subclass that builds one analytics tracker in onCreate and hands it out through
 * getDefaultTracker, which returns null before onCreate has run.
 */
package tech.zenvirex;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class HexaApp extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker("YOUR_TRACKING_ID");
    }

    synchronized public Tracker getDefaultTracker() {
        return mTracker;
    }
}
