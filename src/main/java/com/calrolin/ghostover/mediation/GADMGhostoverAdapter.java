/*
 * Adapts the Ghostover interstitial SDK to the Google Mobile Ads custom-event interface so a
 * mediation layer can load and show its ads. requestInterstitialAd stores the mediation listener,
 * attaches an inner listener to the shared Ghostover instance and starts a request. The inner
 * listener turns SDK callbacks into load, open, click and close events on the stored mediation
 * listener. A ready flag, set only by those callbacks, gates showInterstitial, so showing must
 * follow a load report.
 */
package com.calrolin.ghostover.mediation;

import android.content.Context;
import android.os.Bundle;

import com.calrolin.ghostover.BDGhostover;
import com.calrolin.ghostover.BDGhostoverError;
import com.calrolin.ghostover.BDGhostoverListener;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class GADMGhostoverAdapter implements CustomEventInterstitial {
    /**
     * Taken from BDGhostover.getInstance on each request, and null until the first request.
     */
    private BDGhostover mGhostOver;
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    /**
     * Becomes true on ready-to-play or on error 805, and while it is false showInterstitial plays
     * nothing.
     */
    private boolean mIsGhostOverReady = false;

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener,
                                      String adUrl, MediationAdRequest mediationAdRequest, Bundle extras) {
        // Stored before any early return so that the inner listener can report through it.
        mCustomEventInterstitialListener = listener;
        mGhostOver = BDGhostover.getInstance();

        // With no instance the load fails at once and no listener is registered.
        if (mGhostOver == null) {
            listener.onAdFailedToLoad(2);
            return;
        }

        // Registered before the request so that callbacks from this request reach the mediation
        // listener.
        mGhostOver.setListener(new BDGhostoverListenerImpl());

        // Test mode applies only when extras hold test_mode set to true, and it requests without a
        // URL, so adUrl is ignored even when null.
        if (extras != null && extras.containsKey("test_mode") && extras.getBoolean("test_mode")) {
            BDGhostover.getInstance().enableTestingMode();
            mGhostOver.requestAd();
        } else {
            // Outside test mode, a null parameter fails the load before any request is made.
            if (adUrl == null) {
                listener.onAdFailedToLoad(1);
                return;
            }
            String adURL;
            if (adUrl.startsWith("http://") || adUrl.startsWith("https://")) {
                adURL = adUrl;
            } else {
                // Treat the parameter as an ad unit id and build a VAST ad tag URL around it
                adURL = "https://pubads.g.doubleclick.net/gampad/ads?iu=" + adUrl
                        + "&tfcd=0&npa=0&sz=1x1%7C360x640%7C640x360&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&correlator=%%BDGORANDOM%%&vpmute=0&vpa=0&vad_format=linear&vpos=preroll&rdid=%%BDGOADVID%%&is_lat=%%BDGOISLAT%%&idtype=adid&cust_params=dev_man%3D%%BDGODEVMAN%%%26dev_mod%3D%%BDGODEVMOD%%%26os_ver%3D%%BDGODEVSYSVER%%%26sdk_ver%3D%%BDGOSDKVER%%";
            }
            mGhostOver.requestAd(adURL);
        }
    }

    @Override
    public void onDestroy() {
        //ignore
    }

    @Override
    public void onPause() {
        //ignore
    }

    @Override
    public void onResume() {
        //ignore
    }

    @Override
    public void showInterstitial() {
        // Before a load is reported, this call does nothing, so an early show is silently dropped.
        if (mIsGhostOverReady) {
            mGhostOver.playAd();
        }
    }

    /**
     * Inner class so it can set the adapter's ready flag and reach the stored mediation listener.
     */
    private class BDGhostoverListenerImpl extends BDGhostoverListener {

        @Override
        public void ghostOverReadyToPlay(BDGhostover ghostOver) {
            mIsGhostOverReady = true;
            mCustomEventInterstitialListener.onAdLoaded();
        }

        @Override
        public void ghostOverDidFailToReceiveAd(BDGhostover ghostover, BDGhostoverError error) {
            // Error 805 is still reported to the mediation layer as a loaded ad
            if (error.getCode() == 805) {
                mIsGhostOverReady = true;
                mCustomEventInterstitialListener.onAdLoaded();
            } else {
                mCustomEventInterstitialListener.onAdFailedToLoad(3);
            }
        }

        @Override
        public void ghostOverDidStartPlayback(BDGhostover ghostOver, long time) {
            mCustomEventInterstitialListener.onAdOpened();
        }

        @Override
        public void ghostOverDidReachCompletion(BDGhostover ghostOver, long time) {
            // Completion, a break and the orientation timeout each end the ad with a closed
            // report.
            mCustomEventInterstitialListener.onAdClosed();
        }

        @Override
        public void ghostOverDidBreak(BDGhostover ghostOver, long time) {
            mCustomEventInterstitialListener.onAdClosed();
        }

        @Override
        public void ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover ghostOver, long time) {
            mCustomEventInterstitialListener.onAdClosed();
        }

        @Override
        public void ghostOverWillPresentLandingScreen(BDGhostover ghostOver) {
            // Opening a landing screen reports a click, then leaving the application, then
            // closing, in that order.
            mCustomEventInterstitialListener.onAdClicked();
            mCustomEventInterstitialListener.onAdLeftApplication();
            mCustomEventInterstitialListener.onAdClosed();
        }

    }
}
