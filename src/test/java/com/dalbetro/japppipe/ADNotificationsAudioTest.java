/*
 * Checks scheduled notifications and the low-level audio engine against Robolectric shadows, on
 * the activity that EngineHost starts before each test. @Config installs two custom shadows. One
 * replaces ADLLAudioEngine's native callbacks: it fills the output buffers with fixed samples and
 * logs headset events. The other records every block of shorts written to an AudioTrack. The audio
 * test builds the engine, waits for its thread to write, sends headset broadcasts, and then
 * releases the engine to check that both the output and the reports stop.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ADNotificationsAudioTest.AudioEngineCallbacks.class, ADNotificationsAudioTest.RecordingAudioTrack.class})
public class ADNotificationsAudioTest extends EngineHost {
	private ADMainActivity activity;

	// The engine's side of the audio callbacks: it fills the left channel with 7 and the right with -7
	@Implements(ADLLAudioEngine.class)
	public static class AudioEngineCallbacks extends ShadowBroadcastReceiver {
		/**
		 * Written by engine callbacks and read by the test; copy-on-write lets both happen without
		 * locking.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();

		@Implementation
		protected void nativeOutput(long deputy, int numFrames, short[] left, short[] right) {
			// Only the first numFrames entries are filled, so whatever lies beyond them is left as
			// it was.
			Arrays.fill(left, 0, numFrames, (short) 7);
			Arrays.fill(right, 0, numFrames, (short) -7);
		}

		@Implementation
		protected void nativeHeadphonesDidPlugIn(long deputy) {
			calls.add("plug " + deputy);
		}

		@Implementation
		protected void nativeHeadphonesDidUnplug(long deputy) {
			calls.add("unplug " + deputy);
		}
	}

	@Implements(AudioTrack.class)
	public static class RecordingAudioTrack extends ShadowAudioTrack {
		/**
		 * Each entry is a copy of the written range, so later reuse of the engine's buffer cannot
		 * change what was recorded.
		 */
		static final List<short[]> writes = new CopyOnWriteArrayList<>();

		@Implementation
		protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
			writes.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
			// Returning the full size tells the engine that the whole block was written.
			return sizeInShorts;
		}
	}

	@Before
	public void takeActivity() {
		activity = controller.get();
	}

	@Test
	public void scheduledNotificationIsPostedWhenItsAlarmFiresAndCancelRemovesTheAlarm() {
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);

		// With a delay of 60, one alarm is scheduled. Firing it and idling the main looper must
		// post notification ID 1 with the given title and text on the channel "ChannelID", and
		// that channel must exist.
		activity.setNotification(60, "La Briscola", "Your turn");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		alarms.fireAlarm(alarm);
		EngineHost.idle();

		Notification posted = shadowOf(notifications).getNotification(1);
		assertEquals("La Briscola", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your turn", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ChannelID", posted.getChannelId());
		assertNotNull(notifications.getNotificationChannel("ChannelID"));

		// Scheduling again replaces the earlier alarm instead of adding a second one, and
		// cancelling clears every alarm.
		activity.setNotification(60, "La Briscola", "Again");
		assertEquals(1, alarms.getScheduledAlarms().size());
		activity.cancelAllNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void audioEngineStreamsTheEngineOutputAndReportsTheHeadset() throws Exception {
		// The constructor is not public, so reflection opens it; building the engine must be
		// enough to start its output thread.
		Constructor<ADLLAudioEngine> constructor = ADLLAudioEngine.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		ADLLAudioEngine engine = constructor.newInstance();
		engine.setDeputy(5);

		// The writes come from the engine's own thread, so the test waits until at least one
		// arrives.
		EngineHost.waitFor(() -> !RecordingAudioTrack.writes.isEmpty());
		short[] interleaved = RecordingAudioTrack.writes.get(0);
		// Samples are interleaved left then right. The first pair is therefore 7, -7, and a block
		// that ends on -7 has even length. The bounds accept about 400 to 650 frames per write.
		assertTrue(interleaved.length >= 800 && interleaved.length <= 1300);
		assertEquals(7, interleaved[0]);
		assertEquals(-7, interleaved[1]);
		assertEquals(-7, interleaved[interleaved.length - 1]);

		// A state extra of 1 means plugged in and 0 means unplugged. Both reports must carry the
		// deputy 5 set above.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		EngineHost.idle();
		assertEquals(List.of("plug 5", "unplug 5"), AudioEngineCallbacks.calls);

		// After release the thread must end within 2 s, and later headset broadcasts must no
		// longer reach the engine, so the count stays at 2.
		engine.release();
		engine._thread.join(2000);
		assertFalse(engine._thread.isAlive());
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		EngineHost.idle();
		assertEquals(2, AudioEngineCallbacks.calls.size());
	}
}
