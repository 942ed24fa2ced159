// Stand-in for Play Games Services v2 (served by no registry here; a sign-in service and a game server).
// One local player, signed in; written from this project's callers, with only what they use.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Keeps, for the running process, the achievements unlocked or revealed and answers the load
// from them; with none, the load fails with NETWORK_ERROR_NO_DATA.
public class AchievementsClient {
    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    /**
     * Static, so clients share one record that lasts only until the process ends; Play Games keeps
     * achievements on its server.
     */
    private static final Map<String, Integer> states = new ConcurrentHashMap<>();

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (states.isEmpty()) {
            return Tasks.forException(LeaderboardsClient.noData());
        }
        List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            achievements.add(new Achievement(entry.getKey(), entry.getValue()));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public Task<Void> unlockImmediate(String achievementId) {
        states.put(achievementId, Achievement.STATE_UNLOCKED);
        return Tasks.forResult(null);
    }

    public Task<Void> revealImmediate(String achievementId) {
        states.putIfAbsent(achievementId, Achievement.STATE_REVEALED);
        return Tasks.forResult(null);
    }
}
