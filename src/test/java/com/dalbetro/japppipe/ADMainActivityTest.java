/*
 * Drives the game's activity under Robolectric to check the bridge between Android and the engine:
 * key routing, deep links, asset and resource lookups, sound playback, orientation and time zone,
 * outgoing intents, and device information. The class has its own setup instead of EngineHost's,
 * so that it can start an EngineActivity. Each test gets a new one that is created, started and
 * resumed in the before hook and torn down in the after hook, so recorded calls never carry over
 * between tests. EngineActivity swaps the native key and intent callbacks for ones that log a
 * name, and the key and deep-link tests compare that log with an expected sequence.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Surface;

import com.dalbetro.labriscola.BSMainActivity;
import com.dalbetro.labriscola.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ADMainActivityTest {
	/**
	 * Kept beside the activity so that tests can push it through later lifecycle steps and deliver
	 * new intents, and so that the after hook can destroy it.
	 */
	private ActivityController<EngineActivity> controller;
	private EngineActivity activity;

	// The game's activity with the engine's key and intent callbacks recorded; the engine consumes
	// every key but the d-pad's left, which it leaves to Android
	public static class EngineActivity extends BSMainActivity {
		/**
		 * Filled in the order the callbacks run, and read directly by the tests.
		 */
		final List<String> calls = new ArrayList<>();

		/**
		 * Logs the callback's name and answers whether the engine consumed the key. The answer is
		 * true for every name but "left", so a test can check that a declined key is reported as
		 * unhandled.
		 */
		private boolean engine(String call) {
			calls.add(call);
			return !call.equals("left");
		}

		@Override public boolean nativeDPadUpKeyPressed() { return engine("up"); }
		@Override public boolean nativeDPadDownKeyPressed() { return engine("down"); }
		@Override public boolean nativeDPadLeftKeyPressed() { return engine("left"); }
		@Override public boolean nativeDPadRightKeyPressed() { return engine("right"); }
		@Override public boolean nativeDPadFireKeyPressed() { return engine("fire"); }
		@Override public boolean nativeDPadMenuKeyPressed() { return engine("menu"); }
		@Override public boolean nativeDPadBackKeyPressed() { return engine("back"); }
		@Override public boolean nativeDPadPauseKeyPressed() { return engine("pause"); }
		@Override public boolean nativeMenuKeyReleased() { return engine("menuUp"); }
		@Override public boolean nativeBackKeyReleased() { return engine("backUp"); }

		/**
		 * The data is logged after the "intent " prefix, so the deep-link test sees both that the
		 * call came and what it carried.
		 */
		@Override
		public void nativeOnNewIntent(String data) {
			calls.add("intent " + data);
		}
	}

	@Before
	public void startActivity() {
		// Create, start and resume bring the activity to the foreground state in which it receives
		// key events and new intents.
		controller = Robolectric.buildActivity(EngineActivity.class).create().start().resume();
		activity = controller.get();
	}

	@After
	public void stopActivity() {
		controller.pause().stop().destroy();
	}

	/**
	 * Builds a bare down event for the key code and returns whether the activity consumed it; up
	 * does the same for release.
	 */
	private boolean down(int keyCode) {
		return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private boolean up(int keyCode) {
		return activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * As the final list shows, S, D, SPACE, Y and L are expected to reach down, right, fire, menu
	 * and back, and MEDIA_PLAY_PAUSE reaches pause. BUTTON_START is consumed on both press and
	 * release without any recorded call. Q reaches no callback and stays unhandled, and the
	 * release of DPAD_UP is not consumed.
	 */
	@Test
	public void keysReachTheEngineAndTheOnesItLeavesGoToAndroid() {
		assertTrue(down(KeyEvent.KEYCODE_DPAD_UP));
		assertTrue(down(KeyEvent.KEYCODE_S));
		assertTrue(down(KeyEvent.KEYCODE_D));
		assertTrue(down(KeyEvent.KEYCODE_SPACE));
		assertTrue(down(KeyEvent.KEYCODE_Y));
		assertTrue(down(KeyEvent.KEYCODE_L));
		assertTrue(down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		// The engine declines "left", so the activity must pass that false on rather than claim
		// the key.
		assertFalse(down(KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(down(KeyEvent.KEYCODE_BUTTON_START));
		assertFalse(down(KeyEvent.KEYCODE_Q));
		assertTrue(up(KeyEvent.KEYCODE_MENU));
		assertTrue(up(KeyEvent.KEYCODE_BACK));
		assertTrue(up(KeyEvent.KEYCODE_BUTTON_START));
		assertFalse(up(KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(List.of("up", "down", "right", "fire", "menu", "back", "pause", "left", "menuUp", "backUp"), activity.calls);
	}

	@Test
	public void deepLinkReachesTheEngineOnceAndOnlyWhenItHandlesIntents() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("briscola://table/7"));
		// While the engine is not ready for intents, the link is expected to be dropped rather
		// than kept, even across a pause and resume.
		controller.newIntent(link);
		controller.pause().resume();
		assertTrue(activity.calls.isEmpty());

		// Once _canHandleIntents is set, a new intent must reach the engine exactly once; the
		// second pause and resume checks that it is not delivered again.
		activity._canHandleIntents = true;
		controller.newIntent(link);
		controller.pause().resume();
		controller.pause().resume();
		assertEquals(List.of("intent briscola://table/7"), activity.calls);
	}

	@Test
	public void assetsImagesAndResourcesAreFoundAndMissingOnesGiveNothing() {
		// Asset lookups that find nothing give null rather than throwing, both for raw bytes and
		// for decoded images.
		assertArrayEquals("carte da gioco\n".getBytes(StandardCharsets.UTF_8), activity.getAssetBuffer("data.txt"));
		assertNull(activity.getAssetBuffer("missing.txt"));
		assertEquals(1, activity.getBitmapAsset("card.png").getWidth());
		assertNull(activity.getBitmapAsset("data.txt.png"));
		// Resource identifiers are looked up by type and name and must equal the generated R
		// constant.
		assertEquals(R.drawable.ghostover_mute_button, activity.getResId(ADMainActivity.ADMainActivityResourceType.OO_RESOURCE_DRAWABLE, "ghostover_mute_button"));
		assertNotNull(activity.getDrawableBitmap("ghostover_unmute_button"));
		assertNull(activity.getDrawableBitmap("missing_drawable"));
		// The files directory comes back with a trailing slash, so callers can append a file name
		// directly.
		assertEquals(activity.getFilesDir().getAbsolutePath() + "/", activity.getFilesDirString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void soundsLoadFromAssetsPlayAtTheirChannelsVolumesAndAMissingOneGivesMinusOne() throws Exception {
		// The sound ID -1 signals a failed load, so any other value means the asset was found.
		int sound = activity.loadSound("sound.ogg");
		assertNotEquals(-1, sound);
		activity.playSound(sound, 0.2f, 0.8f);
		// Both the static pool field, read with get(null), and Robolectric's record of played
		// sounds are private, so they are reached by reflection.
		Field pool = ADMainActivity.class.getDeclaredField("_soundPool");
		pool.setAccessible(true);
		Field played = ShadowSoundPool.class.getDeclaredField("playedSounds");
		played.setAccessible(true);
		List<ShadowSoundPool.Playback> playbacks = (List<ShadowSoundPool.Playback>) played.get(shadowOf((SoundPool) pool.get(null)));
		// Playback holds sound ID, left volume, right volume, priority 1, loop 0 and rate 1. The
		// two volumes given to playSound must land on the left and right channels unchanged.
		assertEquals(List.of(new ShadowSoundPool.Playback(sound, 0.2f, 0.8f, 1, 0, 1f)), playbacks);
		activity.unloadSound(sound);
		assertEquals(-1, activity.loadSound("missing.ogg"));
		// Playing the failure ID -1 must not throw.
		activity.playSound(-1, 1f, 1f);
	}

	@Test
	public void orientationIsRequestedAndReadAndTimeZoneGivesItsOffset() {
		// Landscape right is expected to map to sensor landscape, portrait upside down to sensor
		// portrait, and a face-up request to the unrestricted sensor orientation.
		activity.requestScreenOrientation(ADMainActivity.ADDeviceOrientationLandscapeRight);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		activity.requestScreenOrientation(ADMainActivity.ADDeviceOrientationPortraitUpsideDown);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		activity.requestScreenOrientation(ADMainActivity.ADDeviceOrientationFaceUp);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

		// At the default rotation the reading is portrait; turning the shadow display to 270
		// degrees must read as landscape right.
		assertEquals(ADMainActivity.ADDeviceOrientationPortrait, activity.getScreenOrientation());
		ShadowDisplay.getDefaultDisplay();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		assertEquals(ADMainActivity.ADDeviceOrientationLandscapeRight, activity.getScreenOrientation());

		// Asia/Kolkata sits at a fixed 5 h 30 min offset, so the interval in seconds is 5.5 × 3600
		// = 19800. The finally block puts the default zone back for later tests.
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			assertEquals(19800, activity.getTimeZoneInterval());
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void outsideWorldIsReachedThroughIntents() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		// The shadow connectivity service starts with an active network; clearing that network
		// makes the check report no connection.
		assertTrue(activity.hasNetworkConnection());
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(activity.hasNetworkConnection());

		// getNextStartedActivity consumes started intents in order, so each check must follow the
		// call that started it.
		activity.openExternalURL("https://example.com/rules");
		assertEquals("https://example.com/rules", shadow.getNextStartedActivity().getDataString());

		activity.shareData("I won", "at La Briscola");
		// The started intent carries the real share intent in its EXTRA_INTENT extra; title and
		// text are joined with one space.
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I won at La Briscola", share.getStringExtra(Intent.EXTRA_TEXT));

		activity.sendMail();
		Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {ADMainActivity._ootbMail}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// An existing image is shared as a content URI whose stream opens and is not empty. A
		// missing image path still shares the text, but with no EXTRA_STREAM.
		activity.shareImage("My table", "La Briscola", "img/card.png");
		Intent image = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My table La Briscola", image.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = image.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		try (InputStream shared = activity.getContentResolver().openInputStream(stream)) {
			assertTrue(shared.readAllBytes().length > 0);
		}
		activity.shareImage("My table", "La Briscola", "img/missing.png");
		Intent textOnly = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My table La Briscola", textOnly.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(textOnly.hasExtra(Intent.EXTRA_STREAM));

		// canOpenApp stays false until the package manager knows an activity in that package with
		// a MAIN action and a LAUNCHER category. The filter below is built from the launcher
		// intent's action, plus that category.
		assertFalse(activity.canOpenApp("com.example.scopa"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.scopa");
		ComponentName scopa = new ComponentName("com.example.scopa", "com.example.scopa.Main");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scopa);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scopa, new IntentFilter(launcher.getAction()) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
		assertTrue(activity.canOpenApp("com.example.scopa"));
		activity.openApp("com.example.scopa");
		assertEquals("com.example.scopa", shadow.getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void deviceInfoDescribesTheScreenAndFallsBackToTheSerialForItsIdentifier() {
		// A shared device-info object taken from a static getter, with values that must match the
		// activity's display metrics.
		ADDeviceInfo info = ADDeviceInfo.get_deviceInfo();
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.get_screenWidth());
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, info.get_screenHeight());
		assertEquals(activity.getResources().getDisplayMetrics().density, info.get_density(), 0f);
		assertEquals(160f, info.get_dpi(), 1f);
		// The default locale comes back as language and country joined by an underscore.
		assertEquals("en_US", info.getLocaleIdentifier());
		assertTrue(info.get_deviceModel().endsWith(android.os.Build.MODEL));

		// A cutout height serves as the top inset until window insets are refreshed.
		// refreshWindowInsets then takes top, bottom, left and right in that order and overrides
		// it.
		info.set_cutOutHeight(24);
		assertEquals(24, info.get_safeAreaInsetTop());
		info.refreshWindowInsets(30, 40, 5, 6);
		assertEquals(30, info.get_safeAreaInsetTop());
		assertEquals(40, info.get_safeAreaInsetBottom());
		assertEquals(5, info.get_safeAreaInsetLeft());
		assertEquals(6, info.get_safeAreaInsetRight());

		// The identifier is filled in asynchronously, so the test waits for it through the looper.
		// With no advertising ID it falls back to "SN:" followed by the build serial.
		EngineHost.waitFor(() -> info.get_deviceIdentifier() != null);
		assertNull(info.get_advertisingIdentifier());
		assertEquals("SN:" + android.os.Build.SERIAL, info.get_deviceIdentifier());
	}
}
