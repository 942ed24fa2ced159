/*
 * Loads one app-open ad through the Mobile Ads SDK, shows it, and reports load, load failure and
 * close back to native code through the handle set with setAdDeputy. requestAd posts the load to
 * the main activity's UI thread and keeps the loaded ad in appOpenAd. The content callbacks clear
 * that field, so a later requestAd can load again. The isLoadingAd and isShowingAd flags stop
 * loads and shows from overlapping. showAdIfAvailable swaps the callback attached at load time for
 * one that also clears isShowingAd and notifies the caller's listener.
 */
package com.dalbetro.japppipe;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/** Loads and shows App Open Ads. */
class ADAppOpenAdManager {

    /**
     * Starting value of the aid field; the constructor always overwrites it with its argument.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/3419835294";
    private static final String TAG = "AdOpenAdManager";
    /** Keeps track of the current App Open Ad. */
    private AppOpenAd appOpenAd = null;
    /**
     * Set before a load is posted and cleared in both load callbacks; together with isAdAvailable
     * it keeps requests from overlapping.
     */
    private boolean isLoadingAd = false;
    /**
     * Only showAdIfAvailable sets this, and only its own dismissed or failed callbacks clear it.
     */
    private boolean isShowingAd = false;

    /**
     * Handle passed back to the native methods; the loaded and dismissed callbacks skip the native
     * call while it is zero.
     */
    private long _adDeputy = 0;
    private String aid = AD_UNIT_ID;

    /** Constructor. */
        public ADAppOpenAdManager(String aid) {
            Log.i(TAG, "ADAppOpenAdManager: created. " + aid);
            this.aid = aid;
    }

    /**
     * Replaces the ad unit id; since the load reads aid inside the posted runnable, the new value
     * applies to loads that run afterwards.
     */
    public void init(String aid) {
        this.aid = aid;
    }

    /** Request an ad. */
    public void requestAd(boolean personalizationEnabled) {
        Log.i(TAG, "loadAd: loading.");

        // Returns early while a load is in flight or an unshown ad is still held, so at most one
        // ad is ever kept.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }
        // Set here rather than inside the runnable, so a second call arriving before the runnable
        // runs is already rejected.
        isLoadingAd = true;
        ADMainActivity.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest request;

                AdRequest.Builder builder = new AdRequest.Builder();

                // The "npa"="1" network extra asks the AdMob adapter for a non-personalized ad.
                if (!personalizationEnabled) {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                }
                request = builder.build();

                AppOpenAd.load(
                        ADMainActivity.getMainActivity(), aid, request,
                        new AppOpenAd.AppOpenAdLoadCallback() {
                            @Override
                            public void onAdLoaded(AppOpenAd ad) {
                                Log.i(TAG, "onAdLoaded: true");
                                ADLog.d(this, "asapppipe", "Ad was loaded.");
                                // Holding the ad makes isAdAvailable true, which blocks further
                                // requestAd calls until a callback clears this field.
                                appOpenAd = ad;
                                isLoadingAd = false;
                                if (0 != _adDeputy) {
                                    nativeAdMobAppOpenAdDidLoad(_adDeputy);
                                }
                                // Default callback for ads shown through showAd; showAdIfAvailable
                                // replaces it, so which handler fires depends on which method
                                // showed the ad.
                                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                                    /** Called when fullscreen content is dismissed. */
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        ADLog.d(this, "AdOpenAdManager", "Ad dismissed fullscreen content.");
                                        // Clearing the ad lets the next requestAd load a fresh
                                        // one.
                                        appOpenAd = null;
                                        if (0 != _adDeputy) {
                                            nativeAdMobAppOpenAdDidClose(_adDeputy);
                                        }
                                    }

                                    /** Called when fullscreen content failed to show. */
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        ADLog.d(this, "AdOpenAdManager", "Ad failed to show fullscreen content." + adError);
                                        appOpenAd = null;
                                    }

                                    /** Called when fullscreen content is shown. */
                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        ADLog.d(this, "AdOpenAdManager", "Ad showed fullscreen content.");
                                    }

                                    /** Called when an impression is recorded for an ad. */
                                    @Override
                                    public void onAdImpression() {
                                        ADLog.d(this, "AdOpenAdManager", "Ad recorded an impression.");
                                    }

                                    /** Called when ad is clicked. */
                                    @Override
                                    public void onAdClicked() {
                                        ADLog.d(this, "AdOpenAdManager", "Ad was clicked.");
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.i(TAG, "onAdFailedToLoad: true");
                                ADLog.d(this, "asapppipe", loadAdError.getMessage());
                                // Clearing the flag lets a later requestAd retry the load.
                                isLoadingAd = false;

                                nativeAdMobAppOpenAdDidFailToLoad(_adDeputy);
                            }
                        });
            }
        });
    }

    /** Check if ad exists and can be shown. */
    private boolean isAdAvailable() {
        return appOpenAd != null;
    }

    /**
     * Shows on the main activity using whichever content callback is set at the time, and leaves
     * isShowingAd untouched.
     */
    void showAd() {
        if (appOpenAd == null) {
            return;
        }
        appOpenAd.show(ADMainActivity.getMainActivity());
    }

    /// Shows the ad if one isn't already showing.
    public void showAdIfAvailable(
            final Activity activity,
            final ADMainActivity.OnShowAdCompleteListener onShowAdCompleteListener) {
        Log.i(TAG, "showAdIfAvailable: showing");
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            ADLog.d(this, "asapppipe", "The app open ad is already showing.");
            return;
        }

        // If the app open ad is not available yet, invoke the callback.
        if (!isAdAvailable()) {
            // With no ad held, the listener is told at once that the show step is complete, so the
            // caller is not left waiting.
            ADLog.d(this, "asapppipe", "The app open ad is not ready yet.");
            if (onShowAdCompleteListener != null) {
                onShowAdCompleteListener.onShowAdComplete();
            }
            showAd();
            return;
        }

        // Overrides the callback set in onAdLoaded, so the load-time handlers do not run for this
        // show.
        appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Set the reference to null so isAdAvailable() returns false.
                        ADLog.d(this, "asapppipe", "Ad dismissed fullscreen content.");
                        appOpenAd = null;
                        isShowingAd = false;
                        if (0 != _adDeputy) {
                            nativeAdMobAppOpenAdDidClose(_adDeputy);
                        }

                        if (onShowAdCompleteListener != null) {
                            onShowAdCompleteListener.onShowAdComplete();
                        }
                        showAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Set the reference to null so isAdAvailable() returns false.
                        ADLog.d(this, "asapppipe", adError.getMessage());
                        appOpenAd = null;
                        isShowingAd = false;

                        if (onShowAdCompleteListener != null) {
                            onShowAdCompleteListener.onShowAdComplete();
                        }
                        showAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        ADLog.d(this, "asapppipe", "Ad showed fullscreen content.");
                    }
                });
        // Set before show so that a call made while the ad is on screen is rejected until
        // dismissal or failure clears it.
        isShowingAd = true;
        appOpenAd.show(activity);
    }

    /**
     * Each receives the _adDeputy handle so the native side can tell which receiver the event
     * belongs to.
     */
    public native void nativeAdMobAppOpenAdDidLoad(long adDeputy);
    public native void nativeAdMobAppOpenAdDidFailToLoad(long adDeputy);
    public native void nativeAdMobAppOpenAdDidClose(long adDeputy);

    public void setAdDeputy(long ad) {
        _adDeputy = ad;
    }

    public boolean isReady() {
        return true;
    }
}
