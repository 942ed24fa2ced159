/*
 * Drives BSMainActivity through create, start and resume under Robolectric, checks the running
 * window and layout, then pauses, stops and destroys it. The test expects ADMainActivity's static
 * slot to hold the activity while it runs and to be empty once it is destroyed.
 */
package com.dalbetro.labriscola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dalbetro.japppipe.ADMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The program's start: Robolectric, as the Android host, launches BSMainActivity through its lifecycle.
@RunWith(RobolectricTestRunner.class)
public class BSMainActivityLaunchTest {
	@Test
	public void launchesThroughItsLifecycle() {
		ActivityController<BSMainActivity> controller = Robolectric.buildActivity(BSMainActivity.class).create().start().resume();
		BSMainActivity activity = controller.get();
		assertSame(activity, ADMainActivity.getMainActivity());

		// The activity's own layout is the first child of the framework content frame.
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof RelativeLayout);
		assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());

		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Masking with these three bits passes only when all three are set, whatever other
		// visibility flags are on.
		assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
		// Passes with no action bar or a hidden one.
		assertTrue(activity.getActionBar() == null || !activity.getActionBar().isShowing());

		controller.pause().stop().destroy();
		assertNull(ADMainActivity.getMainActivity());
		System.out.println("BSMainActivity ran: created, started, resumed, paused, stopped and destroyed");
	}
}
