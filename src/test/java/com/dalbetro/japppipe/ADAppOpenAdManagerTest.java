/*
 * Robolectric tests of the app-open ad manager, run on the EngineHost activity that this class
 * extends. A subclass overrides the native load, fail and close callbacks to record strings tagged
 * with ad deputy 3, and a completion runnable adds "complete", so each test compares the exact
 * order of what reached the engine. EngineHost.idle runs pending work between a request and the
 * next step.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADAppOpenAdManagerTest extends EngineHost {
	private static final String AD_UNIT = "ca-app-pub-3940256099942544/3419835294";

	private final List<String> calls = new ArrayList<>();

	// Stands for the engine: records what reaches its native callbacks
	class Engine extends ADAppOpenAdManager {
		Engine(String adUnit) {
			super(adUnit);
			// Every callback then carries deputy 3, which appears in each recorded string.
			setAdDeputy(3);
		}

		@Override
		public void nativeAdMobAppOpenAdDidLoad(long adDeputy) {
			calls.add("loaded " + adDeputy);
		}

		@Override
		public void nativeAdMobAppOpenAdDidFailToLoad(long adDeputy) {
			calls.add("failed " + adDeputy);
		}

		@Override
		public void nativeAdMobAppOpenAdDidClose(long adDeputy) {
			calls.add("closed " + adDeputy);
		}
	}

	@Test
	public void requestedAdLoadsThenShowsAndCloses() {
		Engine manager = new Engine(AD_UNIT);
		manager.requestAd(true);
		EngineHost.idle();
		// Showing a loaded ad closes it at once in this setup, and the completion runs after the
		// close callback.
		manager.showAdIfAvailable(controller.get(), () -> calls.add("complete"));
		assertEquals(List.of("loaded 3", "closed 3", "complete"), calls);
	}

	@Test
	public void malformedAdUnitFailsToLoad() {
		new Engine("not-an-ad-unit").requestAd(false);
		EngineHost.idle();
		// A malformed ad unit yields one failure and no load.
		assertEquals(List.of("failed 3"), calls);
	}

	@Test
	public void showingWithNoAdReadyCompletesAtOnce() {
		new Engine(AD_UNIT).showAdIfAvailable(controller.get(), () -> calls.add("complete"));
		// With no ad loaded, the completion runs synchronously and no close is reported.
		assertEquals(List.of("complete"), calls);
	}

	@Test
	public void requestWhileAnAdIsLoadingOrLoadedAsksForNothingMore() {
		Engine manager = new Engine(AD_UNIT);
		manager.requestAd(true);
		// The second request comes while the first is still loading and adds no load of its own.
		manager.requestAd(true);
		EngineHost.idle();
		// Once an ad is loaded, a further request, even one passing false, leads to no new
		// callback.
		manager.requestAd(false);
		EngineHost.idle();
		assertEquals(List.of("loaded 3"), calls);
	}
}
