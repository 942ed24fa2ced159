// Stand-in for the Google Mobile Ads SDK (no registry here serves a version with what this project calls).
// Written from this project's callers: only the members that ADAppOpenAdManager and GADMGhostoverAdapter use.
package com.google.android.gms.ads.mediation;

// The request that the mediation layer hands to a custom event.
public interface MediationAdRequest {
}
