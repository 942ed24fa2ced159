package com.calrolin.ghostover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.dalbetro.japppipe.EngineHost;
import com.dalbetro.labriscola.BSMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Native graphics, so that the frames drawn can be read
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BDGhostoverTest {
	private GhostoverAdServer server;
	private ActivityController<BSMainActivity> controller;
	final List<String> events = new CopyOnWriteArrayList<>();

	class RecordingListener extends BDGhostoverListener {
		@Override
		public void ghostOverReadyToPlay(BDGhostover view) {
			events.add("ready");
		}

		@Override
		public void ghostOverDidFailToReceiveAd(BDGhostover view, BDGhostoverError error) {
			events.add("failed " + error.getCode() + (error.getDetails() == null ? "" : " " + error.getDetails()));
		}

		@Override
		public void ghostOverDidStartPlayback(BDGhostover view, long currentTime) {
			events.add("start");
		}

		@Override
		public void ghostOverDidReachCompletion(BDGhostover view, long currentTime) {
			events.add("complete");
		}

		@Override
		public void ghostOverDidChangeMuteState(BDGhostover view, boolean isMuted) {
			events.add("muted " + isMuted);
		}

		@Override
		public void ghostOverWillPresentLandingScreen(BDGhostover view) {
			events.add("landing");
		}
	}

	static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	// The SDK is a singleton of the process: each test starts a new process's worth of it
	static ActivityController<BSMainActivity> startFresh() throws Exception {
		Field instance = BDGhostover.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return EngineHost.start();
	}

	@Before
	public void start() throws Exception {
		server = new GhostoverAdServer();
		controller = startFresh();
		BDGhostover.getInstance().setListener(new RecordingListener());
	}

	@After
	public void stop() {
		server.close();
		controller.pause().stop().destroy();
	}

	// The host's part: once the player's surface is set up, create it and give it a portrait size
	static BDGhostoverPlayer readyPlayer() throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		EngineHost.waitFor(() -> {
			try {
				BDGhostoverPlayer player = (BDGhostoverPlayer) field(ghostover, BDGhostover.class, "ghostPlayer");
				return player != null && !shadowOf(player).getFakeSurfaceHolder().getCallbacks().isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		BDGhostoverPlayer player = (BDGhostoverPlayer) field(ghostover, BDGhostover.class, "ghostPlayer");
		for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(player.getHolder());
		}
		return player;
	}

	static void showPortrait(BDGhostoverPlayer player) {
		for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(player.getHolder(), PixelFormat.TRANSPARENT, 320, 470);
		}
	}

	static void tap(BDGhostoverPlayer player, int x, int y) {
		long now = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void adGoesFromRequestThroughTheWrapperToCompletion() throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		ghostover.requestAd(server.serveAd("/gomap"));
		BDGhostoverPlayer player = readyPlayer();
		EngineHost.waitFor(() -> events.contains("ready"));
		assertTrue(server.requests.containsAll(List.of("/wrapper", "/inline", "/gomap", "/clip.ghostover")));
		assertFalse(server.requests.contains("/gomap-landscape"));

		assertTrue(ghostover.playAd());
		showPortrait(player);
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		player.onDraw(canvas);
		assertEquals(Color.RED, screen.getPixel(160, 235));
		for (int frame = 1; frame < 5; frame++) {
			player.onDraw(canvas);
		}
		EngineHost.waitFor(() -> events.contains("complete") && server.requests.contains("/track/complete"));
		assertEquals(List.of("ready", "start", "complete"), events);
		EngineHost.waitFor(() -> server.requests.containsAll(List.of("/track/impression", "/track/wrapper-impression",
				"/track/start", "/track/firstQuartile", "/track/midpoint", "/track/thirdQuartile")));
		assertFalse(ghostover.playAd());
	}

	@Test
	public void muteButtonAndCallToActionTapsAreHandled() throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		ghostover.requestAd(server.serveAd("/gomap"));
		BDGhostoverPlayer player = readyPlayer();
		assertTrue(ghostover.playAd());
		showPortrait(player);
		player.onDraw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));

		tap(player, 20, 440);
		tap(player, 150, 120);
		EngineHost.waitFor(() -> events.contains("landing") && server.requests.containsAll(List.of("/track/mute", "/track/buy")));
		assertTrue(events.contains("muted true"));
		assertFalse(server.requests.contains("/track/click"));
		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals("https://example.com/buy", landing.getDataString());
	}

	// A request that ends in the listener's one failure
	private void assertRequestFails(String tag, String failure) {
		BDGhostover.getInstance().requestAd(tag);
		EngineHost.waitFor(() -> !events.isEmpty());
		assertEquals(List.of(failure), events);
	}

	@Test
	public void vastFromAnotherAdServerIsRefused() throws Exception {
		server.serveAd("/gomap");
		assertRequestFails(server.url("/inline?" + GhostoverAdServer.NETWORK + "game").replace("pubads.g.doubleclick.net", "127.0.0.1"), "failed 801");
		assertFalse(server.requests.contains("/gomap"));
	}

	@Test
	public void requestWhileOneRunsIsRefused() throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		ghostover.requestAd(server.url("/slow"));
		EngineHost.waitFor(() -> server.requests.contains("/slow"));
		ghostover.requestAd(server.serveAd("/gomap"));
		EngineHost.waitFor(() -> !events.isEmpty());
		server.slowRelease.countDown();
		EngineHost.waitFor(() -> events.size() == 2);
		assertEquals(List.of("failed 806", "failed 801"), events);
	}

	@Test
	public void gomapThatFailsValidationGivesNoAd() throws Exception {
		String tag = server.serveAd("/gomap");
		JSONObject gomap = server.gomap("0");
		gomap.getJSONObject("ghostover").getJSONObject("media_files").getJSONObject("portrait").put("content_url", "ftp://example.com/clip");
		server.serve("/gomap", gomap.toString());
		assertRequestFails(tag, "failed 801");
		assertFalse(server.requests.contains("/clip.ghostover"));
	}

	@Test
	public void mediaWhoseMD5DoesNotMatchIsNotPlayed() throws Exception {
		String tag = server.serveAd("/gomap");
		server.serve("/gomap", server.gomap("0123456789abcdef0123456789abcdef").toString());
		assertRequestFails(tag, "failed 801 Prefetching in progress");
		assertTrue(server.requests.contains("/clip.ghostover"));
	}

	@Test
	public void testModeAsksForTheTestTagInstead() throws Exception {
		BDGhostover.getInstance().enableTestingMode();
		assertRequestFails(server.serveAd("/gomap"), "failed 801");
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void oldMediaIsPurgedWhenTheSdkStarts() throws Exception {
		File directory = new File(BDGhostover.getMediaDirectoryPath(RuntimeEnvironment.getApplication()));
		File old = new File(directory, "old.ghostover");
		File recent = new File(directory, "recent.ghostover");
		Files.write(old.toPath(), new byte[] {1});
		Files.write(recent.toPath(), new byte[] {1});
		assertTrue(old.setLastModified(System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000));
		controller.pause().stop().destroy();
		controller = startFresh();
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void parserSavesFramesAndAudioAndReadsTheHeader() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.ghostover");
		Files.write(file.toPath(), GhostoverAdServer.clip(3, new byte[] {5, 6, 7, 8}, new byte[] {1, 2}));
		BDGhostoverClipData clip = new BDGhostoverParser(RuntimeEnvironment.getApplication(), file.getPath(), "parsed").parse();
		assertNotNull(clip);
		assertEquals(3, clip.getNumberOfFrames());
		assertEquals(25, clip.getFps());
		assertEquals(3f, clip.getDuration(), 0f);
		assertTrue(clip.hasAudio());
		assertEquals("buy", clip.getCallToActions().get(0).getActionId());
		assertEquals(220, clip.getCallToActions().get(0).getPosition().right);
		String media = BDGhostover.getMediaDirectoryPath(RuntimeEnvironment.getApplication()) + "/parsed";
		for (int frame = 0; frame < 3; frame++) {
			assertEquals(4, new File(media + "_frame_" + frame + ".png").length());
		}
		assertEquals(2, new File(media + "_audio.mp3").length());
	}
}
