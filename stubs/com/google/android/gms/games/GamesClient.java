// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games;

public interface GamesClient {
    void setGravityForPopups(int gravity);
}
