// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games.leaderboard;

// What a sent score gives back: the leaderboard and the score that was sent, for each time span.
public class ScoreSubmissionData {
    private final String leaderboardId;
    private final Result result;

    public ScoreSubmissionData(String leaderboardId, long rawScore) {
        this.leaderboardId = leaderboardId;
        this.result = new Result(rawScore);
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public Result getScoreResult(int timeSpan) {
        return result;
    }

    public static final class Result {
        public final long rawScore;

        public Result(long rawScore) {
            this.rawScore = rawScore;
        }
    }
}
