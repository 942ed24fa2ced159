/*
 * Exercises ADMediaPlayer over Robolectric's shadow media player. Music subclasses the player so
 * that its end-of-playback callback lands in the finished list as "deputy success". The tests
 * check play, pause, stop, seeking, looping, the volume curve and panning. They also check that a
 * player whose asset is missing accepts every call and reports default readings.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADMediaPlayerTest extends EngineHost {
	/**
	 * One list per test instance, so ends reported in one test never appear in another.
	 */
	private final List<String> finished = new ArrayList<>();

	// Stands for the engine: records the end of playback
	class Music extends ADMediaPlayer {
		Music(String asset) {
			super(asset);
		}

		@Override
		public void nativeMediaPlayerDidFinishPlaying(long deputy, boolean success) {
			finished.add(deputy + " " + success);
		}
	}

	@Before
	public void setUpDecoder() {
		// The host's media decoder: every clip lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void musicPlaysPausesStopsSeeksLoopsAndReportsItsEnd() {
		Music music = new Music("music.mp3");
		music.setDeputy(11);
		// The provider's 3000 ms is reported in seconds as 3.0.
		assertEquals(3.0, music.duration(), 0.0);
		music.play();
		assertTrue(music.playing());
		music.pause();
		assertFalse(music.playing());
		// Seeking completes on the main looper, so it is idled before the position is read back as
		// 1.5 s within 10 ms.
		music.setTime(1.5);
		EngineHost.idle();
		assertEquals(1.5, music.currentTime(), 0.01);
		// stop followed by play must start again from 0 rather than resume at 1.5 s.
		music.stop();
		music.play();
		EngineHost.idle();
		assertTrue(music.playing());
		assertEquals(0.0, music.currentTime(), 0.01);

		// Any positive loop count turns looping on and is kept for reading back, and 0 turns it
		// off.
		music.setNumberOfLoops(2);
		assertTrue(music._player.isLooping());
		assertEquals(2, music.numberOfLoops());
		music.setNumberOfLoops(0);
		assertFalse(music._player.isLooping());

		// Completing playback must report the deputy 11 set above together with success true.
		shadowOf(music._player).invokeCompletionListener();
		assertEquals(List.of("11 true"), finished);
		music.releaseResources();
	}

	@Test
	public void volumeAndPanBalanceTheChannels() {
		Music music = new Music("music.mp3");
		music.setVolume(0.5f);
		assertEquals(shadowOf(music._player).getLeftVolume(), shadowOf(music._player).getRightVolume(), 0f);
		// A volume of 0.5 becomes 1 − ln 50 / ln 100 ≈ 1 − 3.912 / 4.605 ≈ 0.150 on both channels.
		assertEquals(1 - Math.log(50) / Math.log(100), shadowOf(music._player).getLeftVolume(), 0.001);
		// A pan of 1 sends everything right, with the left channel at 0 and the right at 1.
		// volume() and pan() still return the values that were set, not the channel levels.
		music.setPan(1f);
		assertEquals(0f, shadowOf(music._player).getLeftVolume(), 0f);
		assertEquals(1f, shadowOf(music._player).getRightVolume(), 0f);
		assertEquals(0.5f, music.volume(), 0f);
		assertEquals(1f, music.pan(), 0f);
	}

	@Test
	public void missingAssetLeavesThePlayerUninitialisedAndHarmless() {
		// With the asset missing, the readings fall back to not playing, zero duration and
		// position, no loops and volume 1, even after setVolume and setNumberOfLoops.
		Music music = new Music("missing.mp3");
		music.play();
		music.pause();
		music.stop();
		music.setVolume(0.2f);
		music.setNumberOfLoops(3);
		assertFalse(music.playing());
		assertEquals(0.0, music.duration(), 0.0);
		assertEquals(0.0, music.currentTime(), 0.0);
		assertEquals(0, music.numberOfLoops());
		assertEquals(1f, music.volume(), 0f);
	}
}
