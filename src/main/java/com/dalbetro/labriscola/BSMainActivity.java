/*
 * Loads the briscola-lib native library when the class is initialized, then on creation runs the
 * base setup and passes this activity to BDGhostover.
 */
package com.dalbetro.labriscola;

import android.os.Bundle;

import com.calrolin.ghostover.BDGhostover;
import com.dalbetro.japppipe.ADLog;
import com.dalbetro.japppipe.ADMainActivity;

public class BSMainActivity extends ADMainActivity {
	static {
		try {
		    System.loadLibrary("briscola-lib");
		} catch (UnsatisfiedLinkError e) {
			ADLog.e(null, "asapppipe", "Could not load native library briscola-lib");
			// Rethrowing after logging makes class initialization fail, so the activity never runs
			// without the native library.
			throw e;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    BDGhostover.initialize(this);
	}
	
}
