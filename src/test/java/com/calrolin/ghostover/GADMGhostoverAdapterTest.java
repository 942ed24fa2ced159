/*
 * Robolectric tests of the AdMob custom-event interstitial adapter, run on the same local ad
 * server and fresh SDK start that BDGhostoverTest uses. The adapter gets an anonymous mediation
 * listener that records each report as a string, and the tests compare those strings in order. One
 * test loads, shows and plays an ad to its close, drawing frames by hand through BDGhostoverTest's
 * helpers; the other two check how a missing ad unit and an ad unit ID become a failure code or a
 * tag.
 */
package com.calrolin.ghostover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.calrolin.ghostover.mediation.GADMGhostoverAdapter;
import com.dalbetro.japppipe.EngineHost;
import com.dalbetro.labriscola.BSMainActivity;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GADMGhostoverAdapterTest {
	private GhostoverAdServer server;
	private ActivityController<BSMainActivity> controller;
	private final GADMGhostoverAdapter adapter = new GADMGhostoverAdapter();
	/**
	 * Thread-safe, since the adapter can report from SDK callback threads while waitFor polls the
	 * list.
	 */
	private final List<String> reported = new CopyOnWriteArrayList<>();

	// Stands for AdMob's mediation layer, which hands its listener to the adapter
	private final CustomEventInterstitialListener mediation = new CustomEventInterstitialListener() {
		public void onAdLoaded() {
			reported.add("loaded");
		}

		public void onAdFailedToLoad(int errorCode) {
			reported.add("failed " + errorCode);
		}

		public void onAdOpened() {
			reported.add("opened");
		}

		public void onAdClosed() {
			reported.add("closed");
		}

		public void onAdClicked() {
			reported.add("clicked");
		}

		public void onAdLeftApplication() {
			reported.add("left");
		}
	};

	@Before
	public void start() throws Exception {
		server = new GhostoverAdServer();
		controller = BDGhostoverTest.startFresh();
		// The adapter works through the SDK singleton, so the test makes sure one exists before
		// any request.
		assertNotNull(BDGhostover.getInstance());
	}

	@After
	public void stop() {
		server.close();
		controller.pause().stop().destroy();
	}

	@Test
	public void interstitialLoadsPlaysAndCloses() throws Exception {
		adapter.requestInterstitialAd(controller.get(), mediation, server.serveAd("/gomap"), null, null);
		BDGhostoverPlayer player = BDGhostoverTest.readyPlayer();
		EngineHost.waitFor(() -> reported.contains("loaded"));
		// A second request while the first ad is loaded still starts from /wrapper, whose files
		// are still served, so it reports a second "loaded".
		adapter.requestInterstitialAd(controller.get(), mediation, server.url("/wrapper"), null, null);
		EngineHost.waitFor(() -> reported.size() == 2);

		// showInterstitial plays the ad loaded above; the surface is sized and five frames are
		// drawn to run the four-frame clip to its end.
		adapter.showInterstitial();
		BDGhostoverTest.show(player, 320, 470);
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 5; frame++) {
			player.onDraw(canvas);
		}
		EngineHost.waitFor(() -> reported.contains("closed"));
		// "opened" is reported when play starts and "closed" after completion, with no click or
		// leave-application reports in between.
		assertEquals(List.of("loaded", "loaded", "opened", "closed"), reported);
	}

	@Test
	public void missingAdUrlFailsWithCodeOne() {
		// With no ad unit at all, failure code 1 is reported synchronously, before any waiting.
		adapter.requestInterstitialAd(controller.get(), mediation, null, null, null);
		assertEquals(List.of("failed 1"), reported);
	}

	@Test
	public void adUnitIdBecomesATagUrlHoldingIt() throws Exception {
		// A value that is not a URL is taken as an ad unit ID and built into a tag that the SDK
		// stores in its tagUrlList.
		adapter.requestInterstitialAd(controller.get(), mediation, "/21636302741/briscola", null, null);
		@SuppressWarnings("unchecked")
		List<String> tags = (List<String>) BDGhostoverTest.field(BDGhostover.getInstance(), BDGhostover.class, "tagUrlList");
		// The tag is an https URL on the default port with the ad unit in its iu parameter, not a
		// URL on this test's server.
		assertTrue(tags.get(0).startsWith("https://pubads.g.doubleclick.net/gampad/ads?iu=/21636302741/briscola&"));
		EngineHost.waitFor(() -> !reported.isEmpty());
		// The request built from that tag ends with failure code 3 and no other reports.
		assertEquals(List.of("failed 3"), reported);
	}
}
