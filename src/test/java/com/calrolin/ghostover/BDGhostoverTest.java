/*
 * Robolectric tests that drive the ghostover SDK end to end against a local HTTP server: a request
 * follows a VAST wrapper to its inline ad, fetches the gomap and the clip, and plays it on a
 * player whose surface callbacks the test fires by hand. Each test starts from a cleared SDK
 * singleton with a listener that records every callback as a string in events, so assertions can
 * compare the exact order of outcomes. Playback advances only when a test calls onDraw, one frame
 * per call. Private fields are read by reflection to reach the player, the tag list and the
 * running downloads.
 */
package com.calrolin.ghostover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

// Native graphics, so that the frames drawn can be read
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BDGhostoverTest {
	/**
	 * A new server per test, so the request log, the served files and the release latch never
	 * carry over between tests.
	 */
	private GhostoverAdServer server;
	private ActivityController<BSMainActivity> controller;
	/**
	 * A thread-safe list, because SDK callbacks may append to it from other threads while waitFor
	 * polls it.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();

	/**
	 * Turns each listener callback into one short string; tests compare these strings against
	 * exact lists, so the wording here must match the expected values below.
	 */
	class RecordingListener extends BDGhostoverListener {
		@Override
		public void ghostOverReadyToPlay(BDGhostover view) {
			events.add("ready");
		}

		@Override
		public void ghostOverDidFailToReceiveAd(BDGhostover view, BDGhostoverError error) {
			// Failures read as "failed <code>", with the details appended after a space only when
			// the error has details, for example "failed 801 Prefetching in progress".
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

		@Override
		public void ghostOverDidBreak(BDGhostover view, long currentTime) {
			events.add("break");
		}

		@Override
		public void ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover view, long currentTime) {
			events.add("orientation timed out");
		}
	}

	/**
	 * Reads a private field by reflection; owner is null when the field is static, as it is for
	 * the download manager's running sessions.
	 */
	static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	// The SDK is a singleton of the process: each test starts a new process's worth of it
	static ActivityController<BSMainActivity> startFresh() throws Exception {
		// Clearing the static instance makes the next getInstance build a new SDK, so no state
		// from an earlier test's request or player remains.
		Field instance = BDGhostover.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return EngineHost.start();
	}

	@Before
	public void start() throws Exception {
		server = new GhostoverAdServer();
		// The activity must be started before the listener is set, because getInstance is read
		// only after the host is running.
		controller = startFresh();
		BDGhostover.getInstance().setListener(new RecordingListener());
	}

	@After
	public void stop() {
		server.close();
		// Paused, stopped and destroyed in that order, following the activity lifecycle.
		controller.pause().stop().destroy();
	}

	// The host's part: once the player's surface is set up, create it and give it a portrait size
	static BDGhostoverPlayer readyPlayer() throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		// The player exists only after a request reaches a certain point and registers its surface
		// callbacks later, so the test polls for both before using it.
		EngineHost.waitFor(() -> {
			try {
				BDGhostoverPlayer player = (BDGhostoverPlayer) field(ghostover, BDGhostover.class, "ghostPlayer");
				return player != null && !shadowOf(player).getFakeSurfaceHolder().getCallbacks().isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		BDGhostoverPlayer player = (BDGhostoverPlayer) field(ghostover, BDGhostover.class, "ghostPlayer");
		// Calls surfaceCreated on every registered callback, doing what a real surface would do
		// once it exists.
		for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(player.getHolder());
		}
		return player;
	}

	static void show(BDGhostoverPlayer player, int width, int height) {
		// Gives the surface its size; tests pass 320 by 470 for portrait and 470 by 320 for
		// landscape, against a gomap that supports only portrait.
		for (SurfaceHolder.Callback callback : shadowOf(player).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceChanged(player.getHolder(), PixelFormat.TRANSPARENT, width, height);
		}
	}

	// The ad of the tags played on a surface of that size, its first frame drawn
	static BDGhostoverPlayer playOn(int width, int height, String... tags) throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		// The request runs first, so that readyPlayer has a player to wait for; playAd must then
		// return true before the surface is sized and the first frame is drawn.
		ghostover.requestAd(tags);
		BDGhostoverPlayer player = readyPlayer();
		assertTrue(ghostover.playAd());
		show(player, width, height);
		player.onDraw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
		return player;
	}

	static void tap(BDGhostoverPlayer player, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP with equal down and event times is all the player needs to register a
		// tap.
		player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void adGoesFromRequestThroughTheWrapperToCompletion() throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		// The tag given to the SDK is the wrapper URL, so the inline VAST is reached only by
		// following the wrapper.
		ghostover.requestAd(server.serveAd("/gomap"));
		BDGhostoverPlayer player = readyPlayer();
		EngineHost.waitFor(() -> events.contains("ready"));
		// The SDK must have followed wrapper, inline, gomap and clip in turn before it reports
		// ready.
		assertTrue(server.requests.containsAll(List.of("/wrapper", "/inline", "/gomap", "/clip.ghostover")));
		// Only the gomap of the 360 by 640 media file is fetched; the 640 by 360 one is never
		// requested.
		assertFalse(server.requests.contains("/gomap-landscape"));

		assertTrue(ghostover.playAd());
		show(player, 320, 470);
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		player.onDraw(canvas);
		// The first frame is drawn across the whole 320 by 470 bitmap, so its center pixel carries
		// the clip's red.
		assertEquals(Color.RED, screen.getPixel(160, 235));
		// Four more draws after the first make five in all for a four-frame clip, which is enough
		// to reach completion.
		for (int frame = 1; frame < 5; frame++) {
			player.onDraw(canvas);
		}
		EngineHost.waitFor(() -> events.contains("complete") && server.requests.contains("/track/complete"));
		// Exactly three callbacks in this order: ready, start and complete, with no mute or
		// landing events in between.
		assertEquals(List.of("ready", "start", "complete"), events);
		EngineHost.waitFor(() -> server.requests.containsAll(List.of("/track/impression", "/track/wrapper-impression",
				"/track/start", "/track/firstQuartile", "/track/midpoint", "/track/thirdQuartile")));
		// A finished ad cannot be played a second time.
		assertFalse(ghostover.playAd());
	}

	@Test
	public void muteButtonAndCallToActionTapsAreHandled() throws Exception {
		BDGhostoverPlayer player = playOn(320, 470, server.serveAd("/gomap"));

		// A tap near the lower-left corner of the 320 by 470 frame is expected to toggle mute,
		// which reports "muted true" and hits the mute tracker.
		tap(player, 20, 440);
		// The call-to-action "buy" spans x 100 to 220 and y 100 to 160, so the tap at 150, 120
		// falls inside it.
		tap(player, 150, 120);
		EngineHost.waitFor(() -> events.contains("landing") && server.requests.containsAll(List.of("/track/mute", "/track/buy")));
		assertTrue(events.contains("muted true"));
		// A call-to-action tap reports to the action's own tracker, not to the linear creative's
		// click tracker.
		assertFalse(server.requests.contains("/track/click"));
		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, landing.getAction());
		assertEquals("https://example.com/buy", landing.getDataString());
	}

	@Test
	public void callToActionTapFollowsTheFrameDrawnOnASurfaceOfAnotherShape() throws Exception {
		// the 320x470 frame is drawn 65 pixels down a 320x600 surface, and so is its button
		BDGhostoverPlayer player = playOn(320, 600, server.serveAd("/gomap"));
		// Traced: 215 minus the 65-pixel offset gives 150, inside the button's y range of 100 to
		// 160, and x 150 lies within 100 to 220.
		tap(player, 150, 215);
		EngineHost.waitFor(() -> events.contains("landing"));
	}

	@Test
	public void adLeftInAnUnsupportedOrientationBeforePlayingLeavesTheWindow() throws Exception {
		String tag = server.serveAd("/gomap");
		JSONObject gomap = server.gomap(GhostoverAdServer.md5(server.files.get("/clip.ghostover")));
		// This gomap pauses on an unsupported rotation and gives up after a one-second timeout.
		gomap.getJSONObject("ghostover").put("pause_on_unsupported_rotation", true).put("pause_on_unsupported_rotation_timeout_in_secs", 1);
		server.serve("/gomap", gomap.toString());
		BDGhostover.getInstance().requestAd(tag);
		BDGhostoverPlayer player = readyPlayer();
		// The player is in the window before any play call, as soon as the request has set it up.
		assertTrue(player.isAttachedToWindow());
		show(player, 470, 320);
		EngineHost.waitFor(() -> events.contains("orientation timed out"));
		EngineHost.idle();
		// After the timeout callback and one idle pass, the player has been removed from the
		// window.
		assertFalse(player.isAttachedToWindow());
	}

	@Test
	public void adLeftInAnOrientationWithNoClipBreaksWhenTheGameStaysPaused() throws Exception {
		playOn(470, 320, server.serveAd("/gomap"));
		// Pausing the host while the ad sits in landscape, which this gomap has no clip for, is
		// expected to produce the break callback.
		controller.pause();
		EngineHost.waitFor(() -> events.contains("break"));
		// Resumed so that the teardown's pause, stop and destroy start from a resumed activity.
		controller.resume();
	}

	@Test
	public void aNewRequestAsksOnlyForItsOwnTags() throws Exception {
		// Two tags are given; the first one succeeds, so the second is never needed.
		BDGhostoverPlayer player = playOn(320, 470, server.serveAd("/gomap"), server.url("/unused"));
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int frame = 1; frame < 5; frame++) {
			player.onDraw(canvas);
		}
		EngineHost.waitFor(() -> events.contains("complete"));
		// A 404 tag after completion must fail on its own and must not fall back to the earlier
		// request's unused tag.
		BDGhostover.getInstance().requestAd(server.url("/missing"));
		EngineHost.waitFor(() -> events.contains("failed 801"));
		assertFalse(server.requests.contains("/unused"));
	}

	@Test
	public void stalledMediaDownloadIsGivenUpAndALaterRequestDownloadsItAgain() throws Exception {
		String tag = server.serveAd("/gomap");
		// The clip's first request gets half its body and then hangs; the path is removed from
		// stalls on that first hit, so a later request gets the full file.
		server.stalls.add("/clip.ghostover");
		assertRequestFails(tag, "failed 801 Prefetching in progress");
		// the download gives up when its read times out
		Vector<?> downloads = (Vector<?>) field(null, BDGhostoverFileDownloadManager.class, "runningSessionsIdentifiers");
		for (int second = 0; second < 30 && !downloads.isEmpty(); second++) {
			Thread.sleep(1000);
		}
		// The same tag now downloads the clip whole and the ad becomes ready.
		BDGhostover.getInstance().requestAd(tag);
		readyPlayer();
		EngineHost.waitFor(() -> events.contains("ready"));
	}

	// A request that ends in the listener's one failure
	private void assertRequestFails(String tag, String failure) {
		BDGhostover.getInstance().requestAd(tag);
		// Waits for the first event and then requires it to be the only one.
		EngineHost.waitFor(() -> !events.isEmpty());
		assertEquals(List.of(failure), events);
	}

	@Test
	public void vastFromAnotherAdServerIsRefused() throws Exception {
		server.serveAd("/gomap");
		assertRequestFails(server.url("/inline?" + GhostoverAdServer.NETWORK + "game").replace("pubads.g.doubleclick.net", "127.0.0.1"), "failed 801");
		// A refused VAST never leads to a gomap request.
		assertFalse(server.requests.contains("/gomap"));
	}

	@Test
	public void requestWhileOneRunsIsRefused() throws Exception {
		BDGhostover ghostover = BDGhostover.getInstance();
		// /slow blocks on the server until slowRelease is counted down, keeping this first request
		// running.
		ghostover.requestAd(server.url("/slow"));
		EngineHost.waitFor(() -> server.requests.contains("/slow"));
		// The second request arrives while the first is still waiting and must fail at once.
		ghostover.requestAd(server.serveAd("/gomap"));
		EngineHost.waitFor(() -> !events.isEmpty());
		// Releasing /slow lets the first request finish; the path has no file, so it gets a 404.
		server.slowRelease.countDown();
		EngineHost.waitFor(() -> events.size() == 2);
		// The refused request reports first with 806, then the released one fails with 801.
		assertEquals(List.of("failed 806", "failed 801"), events);
	}

	@Test
	public void gomapThatFailsValidationGivesNoAd() throws Exception {
		String tag = server.serveAd("/gomap");
		// An MD5 of "0" together with an ftp content URL; the clip is not downloaded for this
		// gomap.
		JSONObject gomap = server.gomap("0");
		gomap.getJSONObject("ghostover").getJSONObject("media_files").getJSONObject("portrait").put("content_url", "ftp://example.com/clip");
		server.serve("/gomap", gomap.toString());
		assertRequestFails(tag, "failed 801");
		assertFalse(server.requests.contains("/clip.ghostover"));
	}

	@Test
	public void mediaWhoseMD5DoesNotMatchIsNotPlayed() throws Exception {
		String tag = server.serveAd("/gomap");
		// A well-formed but wrong MD5: the clip is downloaded, yet the check against its bytes
		// fails.
		server.serve("/gomap", server.gomap("0123456789abcdef0123456789abcdef").toString());
		assertRequestFails(tag, "failed 801 Prefetching in progress");
		assertTrue(server.requests.contains("/clip.ghostover"));
	}

	@Test
	public void testModeAsksForTheTestTagInstead() throws Exception {
		// In testing mode the SDK requests a tag of its own, so none of this server's paths are
		// hit.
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
		// The old file's modified time is set 16 days back, while the recent one keeps the current
		// time.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 16L * 24 * 60 * 60 * 1000));
		// The running host is shut down first so that a fresh SDK start runs the purge.
		controller.pause().stop().destroy();
		controller = startFresh();
		// Only the file with the old timestamp is removed; the recent one stays.
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test
	public void parserSavesFramesAndAudioAndReadsTheHeader() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.ghostover");
		Files.write(file.toPath(), GhostoverAdServer.clip(3, new byte[] {5, 6, 7, 8}, new byte[] {1, 2}));
		BDGhostoverClipData clip = new BDGhostoverParser(RuntimeEnvironment.getApplication(), file.getPath(), "parsed").parse();
		assertNotNull(clip);
		// Every open descriptor of this process is checked, so the parser must have closed the
		// clip file by the time it returns.
		for (File open : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(file.getCanonicalPath(), open.getCanonicalPath());
		}
		assertEquals(3, clip.getNumberOfFrames());
		assertEquals(25, clip.getFps());
		// The header writes duration equal to the frame count, so 3 frames give a duration of 3.
		assertEquals(3f, clip.getDuration(), 0f);
		assertTrue(clip.hasAudio());
		assertEquals("buy", clip.getCallToActions().get(0).getActionId());
		// The right edge comes from x plus width in the header: 100 plus 120 gives 220.
		assertEquals(220, clip.getCallToActions().get(0).getPosition().right);
		String media = BDGhostover.getMediaDirectoryPath(RuntimeEnvironment.getApplication()) + "/parsed";
		for (int frame = 0; frame < 3; frame++) {
			// Each saved frame holds the 4 bytes written after its boundary, and the audio holds
			// the 2 bytes after its own.
			assertEquals(4, new File(media + "_frame_" + frame + ".png").length());
		}
		assertEquals(2, new File(media + "_audio.mp3").length());
	}
}
