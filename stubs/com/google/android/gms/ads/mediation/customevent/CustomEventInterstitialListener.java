// Stand-in for the Google Mobile Ads SDK (no registry here serves a version with what this project calls).
// Written from this project's callers: only the members that ADAppOpenAdManager and GADMGhostoverAdapter use.
package com.google.android.gms.ads.mediation.customevent;

// What a custom interstitial reports back to AdMob's mediation.
public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();

    void onAdLeftApplication();
}
