// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games;

// Status codes of the ApiException that a failed load gives.
public final class GamesClientStatusCodes {
    // A load found nothing to answer
    public static final int NETWORK_ERROR_NO_DATA = 26504;

    private GamesClientStatusCodes() {
    }
}
