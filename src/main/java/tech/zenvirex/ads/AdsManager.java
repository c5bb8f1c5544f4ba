/*
 * Manages three kinds of Google Mobile Ads for one activity: a native ad that falls back to a
 * banner, and an interstitial. The constructor binds the layout's ad views and prepares the
 * interstitial. showNativeOrBannerAd hides both slots and requests the native ad, and its listener
 * chooses which slot appears. loadInterstitialAd must run before showInterstitialAd can display
 * anything.
 */
package tech.zenvirex.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import tech.zenvirex.R;

public class AdsManager {

    private Activity mActivity;
    AdView bannerAdView;
    NativeExpressAdView nativeAdView;
    View nativeAdViewContainer;
    private InterstitialAd mInterstitialAd;

    /**
     * The activity's layout must already be set, because all three views are looked up from it
     * here.
     */
    public AdsManager(Activity activity) {
        mActivity = activity;
        bannerAdView = mActivity.findViewById(R.id.adView);
        nativeAdView = mActivity.findViewById(R.id.nativeAdView);
        nativeAdViewContainer = mActivity.findViewById(R.id.native_ad_view_container);

        mInterstitialAd = new InterstitialAd(mActivity);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

    }

    public void showNativeOrBannerAd() {

        // Register the listener before loadAd below so that neither load outcome is missed.
        nativeAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Fall back to the banner when the native ad cannot be loaded
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeAdViewContainer.setVisibility(View.GONE);
                        bannerAdView.setVisibility(View.VISIBLE);
                        AdRequest adRequest = new AdRequest.Builder().build();
                        bannerAdView.loadAd(adRequest);
                    }
                });
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                nativeAdViewContainer.setVisibility(View.VISIBLE);

            }
        });
        bannerAdView.setVisibility(View.GONE);
        // INVISIBLE keeps the native slot's layout space while loading, whereas the banner is GONE
        // and takes no space until the native ad fails.
        nativeAdViewContainer.setVisibility(View.INVISIBLE);
        AdRequest request = new AdRequest.Builder().build();
        nativeAdView.loadAd(request);

    }

    public void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Each call replaces the listener, and the close callback calls this method again, so
        // every dismissal starts a fresh load.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Preload the next interstitial once the current one is dismissed
                loadInterstitialAd();
            }
        });

        mInterstitialAd.loadAd(adRequest);
    }

    public void showInterstitialAd() {
        // When nothing is loaded, this only logs and does not start a new load.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            Log.d(AdsManager.class.getSimpleName(), "showInterstitialAd: ads not loaded yet");
        }
    }

}
