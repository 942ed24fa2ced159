// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
