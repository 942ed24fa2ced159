// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    // The one local player of this stand-in
    static final Player LOCAL_PLAYER = new Player("local_player", "Player");

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(LOCAL_PLAYER);
    }
}
