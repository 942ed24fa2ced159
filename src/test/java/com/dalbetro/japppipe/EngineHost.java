package com.dalbetro.japppipe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalbetro.labriscola.BSMainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// The host's part in the tests: starts the game's activity as Android does (around each test of a
// subclass), and runs the main looper while the code's own threads work. The host's clock (which com.dalbetro reads, being instrumented)
// moves on by 10 ms a step.
public abstract class EngineHost {
	protected ActivityController<BSMainActivity> controller;

	/**
	 * Each test gets a freshly created, started and resumed activity.
	 */
	@Before
	public void startGame() {
		controller = start();
	}

	@After
	public void stopGame() {
		// Teardown runs the lifecycle in reverse.
		controller.pause().stop().destroy();
	}

	public static ActivityController<BSMainActivity> start() {
		return Robolectric.buildActivity(BSMainActivity.class).create().start().resume();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier condition) {
		// Runs work already posted before the first check.
		idle();
		// At most 1000 steps of 10 ms, about 10 s of real time.
		for (int step = 0; step < 1000 && !condition.getAsBoolean(); step++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Also moves the looper's clock by 10 ms, so delayed posts come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Fails with "timed out" if the condition never held.
		assertTrue("timed out", condition.getAsBoolean());
	}
}
