// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Keeps, for the running process, the local player's best score on each leaderboard (all time
// spans alike) and answers the loads from it; a load with nothing to answer fails with
// NETWORK_ERROR_NO_DATA. The local player is the only one, so it ranks first.
public class LeaderboardsClient {
    private static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private static final Map<String, Long> bestScores = new ConcurrentHashMap<>();

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId, int timeSpan) {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS)
                .putExtra("leaderboard_id", leaderboardId).putExtra("time_span", timeSpan));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        LeaderboardScore score = playerScore(leaderboardId);
        return score == null ? Tasks.forException(noData()) : Tasks.forResult(new AnnotatedData<>(score));
    }

    /**
     * timeSpan and collection are ignored here: every span and every collection answer with the
     * same single best score.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        LeaderboardScore score = playerScore(leaderboardId);
        if (score == null || maxResults < 1) {
            return Tasks.forException(noData());
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new Leaderboard(leaderboardId),
                new LeaderboardScoreBuffer(Collections.singletonList(score)))));
    }

    // The only score stands on the first page: a further page has nothing to answer. A page holds
    // at most 25 scores, and follows a buffer that is still live.
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        if (buffer.isClosed()) {
            throw new IllegalStateException("The buffer of scores was released");
        }
        if (maxResults < 1 || maxResults > 25) {
            throw new IllegalArgumentException("maxResults must be between 1 and 25: " + maxResults);
        }
        return Tasks.forException(noData());
    }

    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        // Always keeps the higher score. Play Games also has smaller-is-better leaderboards, which
        // this stub does not model.
        bestScores.merge(leaderboardId, score, Math::max);
        return Tasks.forResult(new ScoreSubmissionData(leaderboardId, score));
    }

    private static LeaderboardScore playerScore(String leaderboardId) {
        Long best = bestScores.get(leaderboardId);
        return best == null ? null : new LeaderboardScore(1, best, PlayersClient.LOCAL_PLAYER);
    }

    static ApiException noData() {
        return new ApiException(new Status(GamesClientStatusCodes.NETWORK_ERROR_NO_DATA));
    }

    public static class LeaderboardScores {
        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }
}
