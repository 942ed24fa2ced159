// Stand-in for the Google Mobile Ads SDK (no registry here serves a version with what this project calls).
// Written from this project's callers: only the members that ADAppOpenAdManager and GADMGhostoverAdapter use.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

// An interstitial of another ad network that AdMob's mediation loads and shows.
public interface CustomEventInterstitial {
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
                               MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void showInterstitial();

    void onDestroy();

    void onPause();

    void onResume();
}
