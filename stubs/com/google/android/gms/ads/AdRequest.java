// Stand-in for the Google Mobile Ads SDK (no registry here serves a version with what this project calls).
// Written from this project's callers: only the members that ADAppOpenAdManager and GADMGhostoverAdapter use.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        // The ads of this stand-in are not personalised: extras (such as AdMob's "npa") change nothing
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
