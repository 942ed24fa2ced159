/*
 * Checks the view wrappers that sit in the activity's root view. The cases are a text field's
 * frame and edit reports, the GL surface's place in the root and its lifecycle, nesting of plain
 * views, and the ad banner's visibility and removal. A shadow of GLSurfaceView logs pause and
 * resume, so the surface's calls can be matched against the activity's lifecycle. AD_NO_APADS is a
 * static switch, so it is set back to false after each test.
 */
package com.dalbetro.japppipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ADViewsTest.RecordingGLSurfaceView.class)
public class ADViewsTest extends EngineHost {
	private ADMainActivity activity;

	@Implements(GLSurfaceView.class)
	public static class RecordingGLSurfaceView extends ShadowGLSurfaceView {
		/**
		 * Static, so it outlives one surface; the test clears it just before the lifecycle step it
		 * checks.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected void onPause() {
			calls.add("pause");
			// The super call keeps Robolectric's own handling after the call is logged.
			super.onPause();
		}

		@Implementation
		protected void onResume() {
			calls.add("resume");
			super.onResume();
		}
	}

	@Before
	public void takeActivity() {
		activity = controller.get();
	}

	@After
	public void resetAppAds() {
		ADMainActivity.AD_NO_APADS = false;
	}

	@Test
	public void textFieldTakesTextPlacesItsFrameAndReportsEditsOnlyWithADeputy() {
		final List<Long> edits = new ArrayList<>();
		// The anonymous subclass records each deputy passed to the edit callback.
		ADTextField field = new ADTextField(10, 40, 200, 20) {
			@Override
			public void nativeTextFieldDidEditText(long deputy) {
				edits.add(deputy);
			}
		};
		activity.getADRootView().addSubview(field);
		EditText editText = (EditText) field._view;
		assertSame(activity.getADRootView()._viewGroup, editText.getParent());

		// The requested frame 10, 40, 200, 20 becomes margins 10, 35 and a size of 200 × 30. The
		// height grows by 10 and the top moves up by 5, keeping the same centre line: 40 + 20 / 2
		// = 50 = 35 + 30 / 2.
		RelativeLayout.LayoutParams frame = (RelativeLayout.LayoutParams) editText.getLayoutParams();
		assertEquals(10, frame.leftMargin);
		assertEquals(35, frame.topMargin);
		assertEquals(200, frame.width);
		assertEquals(30, frame.height);

		// Without a deputy, neither setText nor typing produces a report, but the typed "!" stays
		// in the text.
		field.setText("briscola");
		assertEquals("briscola", field.getText());
		editText.append("!");
		assertTrue(edits.isEmpty());

		// Once deputy 42 is set, one edit gives exactly one report carrying 42.
		field.setTextFieldDeputy(42);
		editText.append("?");
		assertEquals("briscola!?", field.getText());
		assertEquals(List.of(42L), edits);
	}

	@Test
	public void surfaceJoinsTheRootViewAndFollowsTheActivityLifecycle() {
		// After createSurfaceView(true), the root holds the GL surface first and then a second
		// child of 2 × 2 px.
		activity.createSurfaceView(true);
		ViewGroup root = activity.getADRootView()._viewGroup;
		assertEquals(2, root.getChildCount());
		assertTrue(root.getChildAt(0) instanceof GLSurfaceView);
		assertEquals(2, root.getChildAt(1).getLayoutParams().width);
		assertEquals(2, root.getChildAt(1).getLayoutParams().height);

		RecordingGLSurfaceView.calls.clear();
		// The activity's pause and resume must reach the surface, in that order.
		controller.pause().resume();
		assertEquals(List.of("pause", "resume"), RecordingGLSurfaceView.calls);
	}

	@Test
	public void viewHoldsItsSubviews() {
		ADView parent = new ADView(10, 20, 300, 150);
		ADView child = new ADView(5, 5, 40, 40);
		parent.addSubview(child);
		// Adding a subview puts the child's base view inside the parent's base view.
		assertSame(parent._baseView, child._baseView.getParent());
	}

	@Test
	public void bannerIsHiddenShownBroughtToFrontAndRemovedWhenAppAdsAreOff() {
		// With AD_NO_APADS on, the banner is added before another view. After a pause and resume
		// it is expected to be the root's last child, and so drawn on top.
		ADMainActivity.AD_NO_APADS = true;
		ADAdView banner = new ADAdView(0, 0, 320, 50);
		ViewGroup root = activity.getADRootView()._viewGroup;
		activity.getADRootView().addSubview(banner);
		activity.getADRootView().addSubview(new ADView(0, 0, 10, 10));
		activity.setAdView(banner);
		controller.pause().resume();
		assertSame(banner._baseView, root.getChildAt(root.getChildCount() - 1));

		activity.hideAds();
		assertEquals(View.INVISIBLE, banner._baseView.getVisibility());
		activity.showAds();
		assertEquals(View.VISIBLE, banner._baseView.getVisibility());
		// resetAds must detach the banner from its parent.
		activity.resetAds();
		assertNull(banner._baseView.getParent());
	}
}
