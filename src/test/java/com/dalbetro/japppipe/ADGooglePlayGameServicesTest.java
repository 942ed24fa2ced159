/*
 * Robolectric tests of the Play Games Services bridge on the EngineHost activity, with a subclass
 * that records each native callback as a string. Each test starts from a bridge given deputy 9 and
 * idled once, which leaves the local player signed in; scores, placements, leaderboard pages,
 * achievements and the leaderboard and achievements screens are then checked by the exact strings
 * they produce. A static long-scores debug flag and a static sign-in prompt setting are reset
 * after use so that they do not leak into other tests.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.GamesSignInClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADGooglePlayGameServicesTest extends EngineHost {
	/**
	 * The bridge takes the time scope as the enum's ordinal.
	 */
	private static final int ALL_TIME = ADGooglePlayGameServices.ADGPGSTimeScope.APGameServicesTimeScope_AllTime.ordinal();

	private Engine engine;

	// Stands for the engine: records what reaches its native callbacks
	static class Engine extends ADGooglePlayGameServices {
		final List<String> calls = new ArrayList<>();

		@Override
		public void nativeScoreDidUpdate(long deputy, String leaderboardId, long score, long placement) {
			calls.add("scoreDidUpdate " + leaderboardId + " " + score + " " + placement);
		}

		@Override
		public void nativePlayerScoreDidLoad(long deputy, String leaderboardId, long score, long placement) {
			calls.add("playerScore " + leaderboardId + " " + score + " " + placement);
		}

		@Override
		public void nativeGPGSDidLoadLeaderboardData(long deputy, String leaderboardId, long placement, long score, String playerName, String playerId, boolean lastItem) {
			calls.add("leaderboard " + leaderboardId + " " + placement + " " + score + " " + playerName + " " + playerId + " " + lastItem);
		}

		@Override
		public void nativeGPGSDidFailToLoadLeaderboardData(long deputy) {
			calls.add("leaderboardFailed");
		}

		@Override
		public void nativeAchievementDidUnlock(long deputy, String achievementId) {
			calls.add("unlocked " + achievementId);
		}

		@Override
		public void nativeGPGSDidLoadAchievementData(long deputy, String achievementId, String name, String description, boolean unlocked) {
			calls.add("achievement " + achievementId + " " + unlocked);
		}

		@Override
		public void nativeLeaderboardDidDismiss(long deputy) {
			calls.add("leaderboardDismissed " + deputy);
		}

		@Override
		public void nativeAchievementsDidDismiss(long deputy) {
			calls.add("achievementsDismissed " + deputy);
		}
	}

	@Before
	public void startSignedIn() {
		engine = new Engine();
		engine.setGameServicesDeputy(9);
		EngineHost.idle();
	}

	@After
	public void resetLongScores() {
		// The long-scores flag is static, so it is reset after each test.
		ADMainActivity.OO_DEBUG_LONG_SCORES = false;
	}

	@Test
	public void signsInSilentlyAsTheLocalPlayer() {
		assertTrue(engine.isSignedIn());
		assertEquals("local_player", engine.playerId());
		assertEquals("Player", engine.playerName());
		// A pause and resume cycle keeps the player logged in.
		controller.pause().resume();
		EngineHost.idle();
		assertTrue(engine.playerLoggedIn());
	}

	@Test
	public void sentScoreComesBackInTheUpdateAndInThePlayerScore() {
		engine.sendScore("lb_sent", 120);
		engine.loadPlayerScore("lb_sent", ALL_TIME);
		EngineHost.idle();
		// A score sent on its own reports placement -1; loading it afterwards gives the same score
		// at placement 1.
		assertEquals(List.of("scoreDidUpdate lb_sent 120 -1", "playerScore lb_sent 120 1"), engine.calls);
	}

	@Test
	public void sentScoreReportsItsPlacementOnlyWhileItIsThePlayersBest() {
		engine.sendScoreAndLoadPlacement("lb_placed", 300, ALL_TIME);
		EngineHost.waitFor(() -> engine.calls.size() == 1);
		engine.sendScoreAndLoadPlacement("lb_placed", 200, ALL_TIME);
		EngineHost.waitFor(() -> engine.calls.size() == 2);
		// 300 is the player's best and reports placement 1; the lower 200 is not, so it reports
		// -1.
		assertEquals(List.of("scoreDidUpdate lb_placed 300 1", "scoreDidUpdate lb_placed 200 -1"), engine.calls);
	}

	@Test
	public void topScoresPageEndsWithTheLastItemAndTheNextPagesHaveNone() {
		engine.sendScore("lb_top", 50);
		EngineHost.idle();
		// The update from sendScore is cleared so that only the page results are compared.
		engine.calls.clear();
		engine.loadLeaderboardData("lb_top", ALL_TIME, 1, 10);
		EngineHost.idle();
		engine.loadLeaderboardData("lb_top", ALL_TIME, 11, 10);
		EngineHost.idle();
		// more than a page's 25 scores asked for
		engine.loadLeaderboardData("lb_top", ALL_TIME, 21, 30);
		EngineHost.idle();
		// The only score comes back once as rank 1 and last item; the next page and the oversized
		// request each report one failure.
		assertEquals(List.of("leaderboard lb_top 1 50 Player local_player true", "leaderboardFailed", "leaderboardFailed"), engine.calls);
	}

	@Test
	public void declinedSignInLeavesThePlayerSignedOut() {
		// The declined prompt setting is static, so the finally block restores it even when an
		// assertion fails.
		GamesSignInClient.setPromptDeclined(true);
		try {
			Engine declined = new Engine();
			declined.setGameServicesDeputy(9);
			declined.login();
			EngineHost.idle();
			assertFalse(declined.isSignedIn());
			assertFalse(declined.playerLoggedIn());
		} finally {
			GamesSignInClient.setPromptDeclined(false);
		}
	}

	@Test
	public void unlockedAchievementComesBackInTheUnlockAndInTheLoad() {
		engine.unlockAchievement("ach_win");
		engine.revealAchievement("ach_secret");
		EngineHost.idle();
		engine.loadAchievementsData();
		EngineHost.idle();
		assertEquals("unlocked ach_win", engine.calls.get(0));
		// An unlocked achievement loads as unlocked, while one only revealed loads as still
		// locked.
		assertTrue(engine.calls.contains("achievement ach_win true"));
		assertTrue(engine.calls.contains("achievement ach_secret false"));
	}

	@Test
	public void screensStartWithTheirRequestCodesAndTheirResultsReachTheEngine() {
		ShadowActivity activity = shadowOf(controller.get());
		engine.showLeaderboards();
		EngineHost.idle();
		ShadowActivity.IntentForResult leaderboards = activity.getNextStartedActivityForResult();
		assertEquals(ADGooglePlayGameServices.AD_GPGS_RC_SHOW_LEADERBOARD, leaderboards.requestCode);
		// Results reach the engine through the activity's result path; both RESULT_OK and
		// RESULT_CANCELED produce the dismiss callback.
		activity.receiveResult(leaderboards.intent, Activity.RESULT_OK, null);

		engine.showAchievements();
		EngineHost.idle();
		ShadowActivity.IntentForResult achievements = activity.getNextStartedActivityForResult();
		assertEquals(ADGooglePlayGameServices.AD_GPGS_RC_SHOW_ACHIEVEMENTS, achievements.requestCode);
		activity.receiveResult(achievements.intent, Activity.RESULT_CANCELED, null);

		assertEquals(List.of("leaderboardDismissed 9", "achievementsDismissed 9"), engine.calls);
	}

	@Test
	public void longScoresAreDividedWhenSentAndMultipliedWhenLoaded() {
		ADMainActivity.OO_DEBUG_LONG_SCORES = true;
		engine.sendScore("lb_long", 5000000);
		engine.loadPlayerScore("lb_long", ALL_TIME);
		EngineHost.idle();
		// Traced: 5000000 is sent as 5 and comes back from the load as 5000000, while the update
		// reports the divided 5.
		assertEquals(List.of("scoreDidUpdate lb_long 5 -1", "playerScore lb_long 5000000 1"), engine.calls);
	}

	@Test
	public void playerScoreWithNoDataStillReportsAScoreWithNoPlacement() {
		engine.loadPlayerScore("lb_empty", ALL_TIME);
		EngineHost.idle();
		// With no stored score, the load still reports score 0, with placement -1.
		assertEquals(List.of("playerScore lb_empty 0 -1"), engine.calls);
	}
}
