// Stand-in for the Google Mobile Ads SDK (no registry here serves a version with what this project calls).
// Written from this project's callers: only the members that ADAppOpenAdManager and GADMGhostoverAdapter use.
package com.google.android.gms.ads;

public class AdError {
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
