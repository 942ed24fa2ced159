// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games.leaderboard;

import java.util.List;

// One page of a leaderboard's scores; once released, no further page can be loaded after it.
public class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> scores;
    private boolean released = false;

    public LeaderboardScoreBuffer(List<LeaderboardScore> scores) {
        this.scores = scores;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int index) {
        return scores.get(index);
    }

    public void release() {
        released = true;
    }

    public boolean isClosed() {
        return released;
    }
}
