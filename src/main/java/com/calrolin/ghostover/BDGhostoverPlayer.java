/*
 * Shows a pre-rendered clip as a full-screen transparent overlay above the host activity, one PNG
 * frame per draw, with optional audio, a mute toggle and tappable call-to-action regions.
 * setupPlayer stores the options and starts SetupWorker on a new thread. The worker parses the
 * portrait and landscape clips, creates the audio players and buttons, then posts
 * initializeSurface to the main thread. That adds the view to the window, and the first
 * surfaceCreated reports success to the listener; only then does play start the RenderThread.
 * surfaceChanged picks the clip for the current orientation, and the activity lifecycle listener
 * removes and re-adds the surface. stop tears everything down.
 */
package com.calrolin.ghostover;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state is touched from three threads: the main thread (surface callbacks, lifecycle,
 * touches), the setup worker and the render thread that calls onDraw; only isPaused is declared
 * volatile.
 */
class BDGhostoverPlayer extends SurfaceView {
	// Tag for logging.
	private static final String TAG = "BDGOPlayer";
	
	/**
	 * Replaced in each onActivityResumed, so window changes and forwarded touches go to whichever
	 * activity resumed last.
	 */
	private Activity activity;
	/**
	 * Checked for null before each progress, tap, mute, break and setup-success callback.
	 */
	private BDGhostoverPlayerListener listener;
	
	// Playback progress tracking fields.
	private boolean startReached;
	private boolean firstQuartileReached;
	private boolean midPointReached;
	private boolean thirdQuartileReached;
	/**
	 * Each reached flag fires its listener event once per setup; setupPlayer resets all five, and
	 * reaching completion also calls stop.
	 */
	private boolean completionReached;
	
	// Support up to 2 clips, one for portrait, one for landscape.
	private BDGhostoverClipData portraitClipData;
	/**
	 * Either clip is null when media_files has no entry for that orientation; play takes the fps
	 * from the portrait clip when present, otherwise from the landscape clip, so both run on one
	 * clock.
	 */
	private BDGhostoverClipData landscapeClipData;
	/**
	 * Both players are started together; the audible one is chosen by setting its volume to 1 and
	 * the other to 0, not by starting or pausing them.
	 */
	private MediaPlayer portraitAudioPlayer;
	private MediaPlayer landscapeAudioPlayer;
	/**
	 * Filled once by SetupWorker, with start and end frames converted from the clip's times.
	 */
	private ArrayList<CallToActionButton> portraitButtons;
	private ArrayList<CallToActionButton> landscapeButtons;
	
	/**
	 * Set by surfaceChanged from the orientation; null when that orientation has no clip, in which
	 * case onDraw still advances the frame but tracks and draws nothing.
	 */
	private BDGhostoverClipData currentClipData;
	private ArrayList<CallToActionButton> currentButtons;
	
	/**
	 * Null until the first surfaceChanged, and onDraw draws nothing while it is null.
	 */
	private Rect surfaceRect;
	/**
	 * The frame scaled to the surface width and centred vertically; it can extend above and below
	 * the surface.
	 */
	private Rect bitmapDrawRect;
	/**
	 * Bottom-left square, 30 dp wide with a 10 dp margin, set in surfaceChanged.
	 */
	private Rect muteButtonRect;
	private Bitmap muteBitmap;
	private Bitmap unmuteBitmap;
	/**
	 * While true both players sit at volume 0, and surfaceChanged leaves the volumes alone.
	 */
	private boolean isMuted;
	private boolean allowShowMuteButton;
	private RenderThread renderThread;
	// Frame counters.
	private int totalFrameCount = 0;
	/**
	 * Starts at -1 so the first unpaused onDraw advances to frame 0. One counter serves both
	 * clips, so after a rotation playback continues at the same index in the other clip.
	 */
	private int currentFrameIndex = -1;
	private boolean pauseOnUnsupportedRotation;
	/**
	 * Seconds; 0 when the configuration omits it.
	 */
	private int pauseOnUnsupportedRotationSecTimeout;
	/**
	 * When true, touches the overlay does not consume are forwarded to the activity.
	 */
	private boolean appInteractionEnabled;
	/**
	 * Written on the main thread and read by onDraw on the render thread.
	 */
	private volatile boolean isPaused;
	/**
	 * Set by the first surfaceCreated; later surfaceCreated calls resume instead of reporting
	 * readiness again.
	 */
	private boolean playerIsReady;
	/**
	 * Set only after SetupWorker succeeds; onActivityResumed checks it, so a resume during parsing
	 * does not add an empty surface.
	 */
	private boolean playerParsed;
	// Tells if surface has been added to the window
	private boolean alreadyAddedOnWindow;
	/**
	 * Created and registered on the holder only once, however many times the surface is re-added.
	 */
	private SurfaceCallback surfaceCallback = null;
	private Handler mainHandler;
	private Timer breakTimeoutPauseTimer;
	// Stop the player if the activity is paused and it doesn't resume within a certain time span.
	private final int breakTimeoutInSec = 5;
	// Notify the listener if the device stays in an unsupported orientation too long.
	private Timer orientationTimeoutPauseTimer;
	/**
	 * Nulled by stop after unregistering, so the unregistration happens once.
	 */
	private ActivityLifecycleListener activityListener;
	// False while a removed surface has not been destroyed yet.
	private boolean surfaceCanBeInitialized = true;
	
	/**
	 * The lifecycle listener is registered here, before any setup, and stays registered until stop
	 * runs. The mute bitmaps are looked up by name among the host package's drawable resources.
	 */
	BDGhostoverPlayer(Activity activity, BDGhostoverPlayerListener listener) {
		super(activity);
		
		// Fields initialization.
		this.activity = activity;
		this.listener = listener;
		playerParsed = false;
		playerIsReady = false;
		isPaused = true;
		alreadyAddedOnWindow = false;
		portraitButtons = new ArrayList<CallToActionButton>();
		landscapeButtons = new ArrayList<CallToActionButton>();
		int resource = getResources().getIdentifier("ghostover_mute_button", "drawable", activity.getPackageName());
		muteBitmap = BitmapFactory.decodeResource(getResources(), resource);
		resource = getResources().getIdentifier("ghostover_unmute_button", "drawable", activity.getPackageName());
		unmuteBitmap = BitmapFactory.decodeResource(getResources(), resource);
		
		// Used to perform UI thread operations on the surface.
		mainHandler = new Handler(Looper.getMainLooper());
		
		// Listen to Activity's lifecycle changes, in order to release or reacquire resources in time.
		activityListener = new ActivityLifecycleListener();
		this.activity.getApplication().registerActivityLifecycleCallbacks(activityListener);
	}
	
	/**
	 * frameIndex × duration ÷ frame count, truncated to long. With duration 10000 and 300 frames,
	 * frame 150 gives 5000; frame -1, before any draw, gives -33.
	 */
	private long convertFrameIndexToTime(BDGhostoverClipData clipData, int frameIndex) {
		return (long)(frameIndex * clipData.getDuration() / clipData.getNumberOfFrames());
	}
	
	/**
	 * The inverse, truncated toward zero: with 300 frames and duration 10000, time 2500 gives
	 * frame 75.
	 */
	private int convertTimeToFrameIndex(BDGhostoverClipData clipData, double time) {
		float duration = clipData.getDuration();
		double numberFrames = clipData.getNumberOfFrames();
		
		return (int)(numberFrames * time / duration);
	}
	
	private void initializeSurface() {
		// surfaceCanBeInitialized is cleared when the activity pause removes the view and set
		// again in surfaceDestroyed; until then this retries on the main thread every 100 ms.
		if(!surfaceCanBeInitialized) {
			BDGhostover.log(TAG, "Delay initializing surface because previous surface not destroyed");
			
			// Retry until the previous surface is destroyed.
			mainHandler.postDelayed(new Runnable() {
				public void run() {
					initializeSurface();
				}
			}, 100);
			
			return;
		}
		
		BDGhostover.log(TAG, "Initializing surface");
		
		// If the activity is finishing, stop the player.
		if(activity.isFinishing()) {
			// The break is reported at the time of the last advanced frame before stopping.
			long breakTime = 0;
			if(currentClipData != null)
				breakTime = convertFrameIndexToTime(currentClipData, currentFrameIndex);
			if(listener != null)
				listener.playerDidBreak(breakTime);
			
			BDGhostover.log(TAG, "Stopping because activity finishing");
			stop();
			
			return;
		}
		
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.format = PixelFormat.TRANSPARENT;
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		// FLAG_NOT_TOUCHABLE lets touches fall through to the activity until play or resume clears
		// it.
		params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE 
				| LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		params.type = LayoutParams.TYPE_APPLICATION;
		
		// Simulate the same visibility flags as the underlying activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			params.systemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
		}
		
		try {
			// Add the surface only if it is not already in window.
			if(!alreadyAddedOnWindow) {
				// The flag guards against adding the view twice; if addView throws, the flag stays
				// false.
				windowManager.addView(this, params);
				alreadyAddedOnWindow = true;
				BDGhostover.log(TAG, "Surface added to window");
			}
		} catch (Exception e) {
			BDGhostover.log(TAG, "Surface not added to window because: " + e.getLocalizedMessage());
		}
		// Put the surface on top of the window.
		setZOrderOnTop(true);
		// Allows simple drawing on window.
		SurfaceHolder holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);

		// Allow to receive and handle callback.
		if(surfaceCallback == null) {
			// Its surfaceCreated and surfaceChanged drive readiness, orientation selection and
			// layout.
			surfaceCallback = new SurfaceCallback();
			holder.addCallback(surfaceCallback);
		}
	}
	
	private void pause() {
		// A no-op before play or after stop, since renderThread is null then.
		if(renderThread == null)
			return;
		
		// Pause audio
		if(portraitAudioPlayer != null) {
			if(portraitAudioPlayer.isPlaying())
				portraitAudioPlayer.pause();
		}
		if(landscapeAudioPlayer != null) {
			if(landscapeAudioPlayer.isPlaying())
				landscapeAudioPlayer.pause();
		}
		
		// onDraw clears the canvas and returns before advancing the frame while this is set, so
		// the frame index stays frozen.
		isPaused = true;
	}
	
	/**
	 * Restarts both audio players, because volume decides which one is heard, and clears
	 * FLAG_NOT_TOUCHABLE. initializeSurface re-adds the view with that flag set, so this is what
	 * lets a re-added overlay take touches again.
	 */
	private void resume() {
		if(renderThread == null)
			return;
		
		// Resume audio
		if(portraitAudioPlayer != null) {
			if(!portraitAudioPlayer.isPlaying())
				portraitAudioPlayer.start();
		}
		if(landscapeAudioPlayer != null) {
			if(!landscapeAudioPlayer.isPlaying())
				landscapeAudioPlayer.start();
		}
		
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(activity != null) {
					// If the view is not attached, getLayoutParams or updateViewLayout fails and
					// the exception is swallowed.
					try {
						WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
						// Without FLAG_NOT_TOUCHABLE the player receives MotionEvent.
						params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_INSET_DECOR;
						WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
						manager.updateViewLayout(BDGhostoverPlayer.this, params);
					} catch(Exception e) {
					}
				}
			}
		});
		
		isPaused = false;
	}
	
	private void startBreakTimerOnActivityPause() {
		BDGhostover.log(TAG, "Pause on activity pause, timeout: " + breakTimeoutInSec);
		// Cancelling first leaves at most one pending break timer; 5 s becomes a delay of 5000 ms.
		stopBreakTimerOnActivityPause();
		breakTimeoutPauseTimer = new Timer();
		breakTimeoutPauseTimer.schedule(new BreakTimeoutTask(), breakTimeoutInSec * 1000);
	}
	
	private void startPauseTimerOnUnsupportedOrientation() {
		BDGhostover.log(TAG, "Pause on unsupported orientation, timeout: " + pauseOnUnsupportedRotationSecTimeout);
		// With the default timeout of 0 the task is scheduled with no delay.
		stopPauseTimerOnUnsupportedOrientation();
		orientationTimeoutPauseTimer = new Timer();
		orientationTimeoutPauseTimer.schedule(new PauseTimeoutTask(), pauseOnUnsupportedRotationSecTimeout * 1000);
	}
	
	private void stopBreakTimerOnActivityPause() {
		if(breakTimeoutPauseTimer != null) {
			// Cancelling ends this Timer's thread, so a new Timer is created for each start.
			breakTimeoutPauseTimer.cancel();
			breakTimeoutPauseTimer = null;
		}
	}
	
	private void stopPauseTimerOnUnsupportedOrientation() {
		if(orientationTimeoutPauseTimer != null) {
			orientationTimeoutPauseTimer.cancel();
			orientationTimeoutPauseTimer = null;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only ACTION_UP is hit-tested; the mute button is checked before the call-to-action
		// buttons.
		if(event.getAction() == android.view.MotionEvent.ACTION_UP) {
			// Detect if the user has tapped on the mute button.
			if(allowShowMuteButton && muteButtonRect != null) {
				if(muteButtonRect.contains((int)event.getX(), (int)event.getY())) {
					BDGhostover.log(TAG, "Mute pressed");
					
					// Muting zeroes both players. Unmuting restores only the player of the clip in
					// use, because the other one must stay silent.
					isMuted = !isMuted;
					
					try {
						if(isMuted) {
							if(portraitAudioPlayer != null)
								portraitAudioPlayer.setVolume(0, 0);
							if(landscapeAudioPlayer != null)
								landscapeAudioPlayer.setVolume(0, 0);
						} else {
							// If the volume was unset and is subsequently set, do it only for the clip that fits the player orientation.
							if(currentClipData == portraitClipData) {
								if(portraitAudioPlayer != null)
									portraitAudioPlayer.setVolume(1, 1);
							} else {
								if(landscapeAudioPlayer != null)
									landscapeAudioPlayer.setVolume(1, 1);
							}
						}
					} catch(IllegalStateException e) {
					}
					
					if(listener != null)
						listener.playerDidChangeMuteState(isMuted);
					
					return true;
				}
			}
			
			// Detect if the user has tapped on a button.
			if(currentButtons != null) {
				for(CallToActionButton button : currentButtons) {
					// The frame range is inclusive at both ends. drawRect is in surface
					// coordinates from surfaceChanged, and the first matching button in list order
					// wins.
					if(	(currentFrameIndex >= button.getStartFrame() && currentFrameIndex <= button.getEndFrame())
							&& button.getDrawRect().contains((int)event.getX(), (int)event.getY())) {
						BDGhostover.log(TAG, "Action pressed: " + button.getActionID());
						if(listener != null)
							listener.playerDidTapCallToAction(button.getActionID());
						
						return true;
					}
				}
			}
		} 
		
		// Forward to the underlying application callback.
		if(appInteractionEnabled) {
			BDGhostover.log(TAG, "Touch event to Activity");
			activity.dispatchTouchEvent(event);
			return false;
		} else
			return true;
	}
	
	boolean isPlayerReady() {
		return playerIsReady;
	}

	/**
	 * Called once per render-thread tick and once from surfaceCreated. Each unpaused call advances
	 * one frame, fires progress events, then decodes and draws that frame.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
        if(canvas == null)
        	return;
        
        // Clear canvas before drawing.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        
        // Return if there is nothing to draw on surface (should never happen).
        if(surfaceRect == null || (portraitClipData == null && landscapeClipData == null) )
        	return;
        
        // The manual draw in the first surfaceCreated happens while isPaused is still true from
        // the constructor, so it only clears the surface to transparent.
        if(isPaused)
        	return;
        
        // Compute frame anyway, even if the surface may be currently not readable.
        currentFrameIndex++;
        
        // Nothing to track or draw in an orientation that has no clip.
        if(currentClipData == null)
        	return;
        
        // With duration 10000 and 300 frames, frame 75 gives time 2500, which equals duration/4,
        // so the first quartile fires on frame 75.
        long currentTime = convertFrameIndexToTime(currentClipData, currentFrameIndex);
        
        // Tracking playback progression.
        if(!startReached) {
			// Fires on the first frame drawn in a supported orientation and reports the clip
			// duration.
			startReached = true;
			if(listener != null)
				listener.playerDidStartPlaybackAd((long)currentClipData.getDuration());
		}
		if(!firstQuartileReached && currentTime >= currentClipData.getDuration() / 4) {
			firstQuartileReached = true;
			if(listener != null)
				listener.playerDidReachFirstQuartile(currentTime);
		}
		if(!midPointReached && currentTime >= currentClipData.getDuration() / 2) {
			midPointReached = true;
			if(listener != null)
				listener.playerDidReachMidPoint(currentTime);
		}
		if(!thirdQuartileReached && currentTime >= 3 * currentClipData.getDuration() / 4) {
			thirdQuartileReached = true;
			if(listener != null)
				listener.playerDidReachThirdQuartile(currentTime);
		}
		// Frame 300 of a 300-frame clip gives time equal to the duration, so completion fires
		// there and stop runs before drawing; the last frame drawn is 299.
		if(!completionReached && currentTime >= currentClipData.getDuration()) {
			completionReached = true;
			if(listener != null)
				listener.playerDidReachCompletion(currentTime);
			
			stop();
			
			return;
		} else {
			// Sent on every frame that does not complete playback.
			if(listener != null)
				listener.playerDidUpdateAdPlaybackTime(currentTime, (long)currentClipData.getDuration());
		}
		
		if(currentClipData != null){
			// Get the current frame from the file system.
			Bitmap bitmap = BitmapFactory.decodeFile(BDGhostover.getMediaDirectoryPath(getContext()) + "/"
					+ currentClipData.getMediaFileName() + "_frame_" + currentFrameIndex + ".png");
			
			// A missing or undecodable frame leaves the just-cleared, transparent canvas.
			if(bitmap == null)
				return;
			
			// Draw the content bitmap into canvas.
			canvas.drawBitmap(bitmap, null, bitmapDrawRect, null);
			
			if(allowShowMuteButton) {
				// Draw mute button bitmap into canvas.
				if(!isMuted)
					canvas.drawBitmap(muteBitmap, null, muteButtonRect, null);
				else
					canvas.drawBitmap(unmuteBitmap, null, muteButtonRect, null);
			}
		}
    }

	/**
	 * Returns false until the first surfaceCreated has set playerIsReady. It creates the render
	 * thread at the clip's fps, starts both audio players and makes the overlay touchable.
	 */
	boolean play() {
		// Ensure the player is set up before playing.
		if(!playerIsReady)
			return false;
		
		isPaused = false;
		
		// Start the threads.
		int fps = portraitClipData != null ? portraitClipData.getFps() : landscapeClipData.getFps();
		renderThread = new RenderThread(this, fps);
		renderThread.setRunning(true);
		renderThread.start();
		
		if(portraitAudioPlayer != null)
			portraitAudioPlayer.start();
		
		if(landscapeAudioPlayer != null)
			landscapeAudioPlayer.start();
		
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(activity != null) {
					try {
						WindowManager.LayoutParams params = (WindowManager.LayoutParams)getLayoutParams();
						// Without FLAG_NOT_TOUCHABLE the player receives MotionEvent.
						params.flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_INSET_DECOR;
						WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
						manager.updateViewLayout(BDGhostoverPlayer.this, params);
					} catch(Exception e) {
					}
				}
			}
		});
		
		return true;
	}
	
	/**
	 * Missing keys fall back to these defaults. Parsing runs on a new thread, and the outcome
	 * arrives through the listener: playerSetupDidSucceed from surfaceCreated or
	 * playerSetupDidFail from the worker.
	 */
	void setupPlayer(JSONObject gomapData) {
		// Get configuration info from gomapData.
		isMuted = gomapData.optBoolean("is_initially_muted", false);
		allowShowMuteButton = gomapData.optBoolean("show_mute_button", true);
		pauseOnUnsupportedRotation = gomapData.optBoolean("pause_on_unsupported_rotation", false);
		pauseOnUnsupportedRotationSecTimeout = gomapData.optInt("pause_on_unsupported_rotation_timeout_in_secs", 0);
		appInteractionEnabled = gomapData.optBoolean("app_interaction_enabled", true);
		
		startReached = false;
		firstQuartileReached = false;
		midPointReached = false;
		thirdQuartileReached = false;
		completionReached = false;
		
		// Create the setup worker and launches it.
		Thread worker = new Thread(new SetupWorker(gomapData));
		worker.start();
	}
	
	/**
	 * Safe to reach from onDraw on the render thread as well as from the main thread, because view
	 * removal is posted to the main looper. Clearing renderThread turns later pause, resume and
	 * break-timeout calls into no-ops.
	 */
	void stop() {
		if(activityListener != null && activity != null) {
			// Remove the activity listener.
			activity.getApplication().unregisterActivityLifecycleCallbacks(activityListener);
			activityListener = null;
		}
		stopBreakTimerOnActivityPause();
		stopPauseTimerOnUnsupportedOrientation();
		
		// Shut down the threads, if playing began.
		if(renderThread != null)
			renderThread.setRunning(false);
		renderThread = null;
		
		try {
			if(portraitAudioPlayer != null)
				portraitAudioPlayer.release();
			if(landscapeAudioPlayer != null)
				landscapeAudioPlayer.release();
		} catch (IllegalStateException e) {
		}
		
		if(alreadyAddedOnWindow) {
			// The flag is cleared before posting, so repeated stops post the removal only once.
			alreadyAddedOnWindow = false;
			// Remove the surface from the window.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if(activity != null) {
						try {
							WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
							manager.removeView(BDGhostoverPlayer.this);
						} catch(Exception e) {
						}
					}
				}
			});
		}
	}

	//region Private classes.
    private class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// A surface with height greater than width counts as portrait; a square surface counts
			// as landscape.
			surfaceRect = new Rect(0, 0, width, height);
			BDGhostover.log(TAG, "Surface changed");
			
			// Check on the player orientation, and resume or pause it depending on whether the orientation is supported.
			if(height > width) {
				// Portrait.
				currentClipData = portraitClipData;
				currentButtons = portraitButtons;
				
				try {
					if(!isMuted) {
						if(portraitAudioPlayer != null)
							portraitAudioPlayer.setVolume(1, 1);
						if(landscapeAudioPlayer != null)
							landscapeAudioPlayer.setVolume(0, 0); 
					}
				} catch(IllegalStateException e) {
				}
				
				// With no clip for this orientation, playback only pauses if configured to;
				// otherwise frames keep advancing with nothing drawn, and the timer's listener
				// callback decides what happens.
				if(portraitClipData == null) {
					if(pauseOnUnsupportedRotation) {
						pause();
	    				startPauseTimerOnUnsupportedOrientation();
	    			}
				} else {
					resume();
					stopPauseTimerOnUnsupportedOrientation();
				}
			} else {
				// Landscape.
				currentClipData = landscapeClipData;
				currentButtons = landscapeButtons;
				
				try {
					if(!isMuted) {
						if(portraitAudioPlayer != null)
							portraitAudioPlayer.setVolume(0, 0);
						if(landscapeAudioPlayer != null)
							landscapeAudioPlayer.setVolume(1, 1);
					}
				} catch(IllegalStateException e) {
				}
				
				if(landscapeClipData == null) {
					if(pauseOnUnsupportedRotation) {
						pause();
	    				startPauseTimerOnUnsupportedOrientation();
	    			}
				} else {
					resume();
					stopPauseTimerOnUnsupportedOrientation();
				}
			}
			
			int w = surfaceRect.width();
			int h = surfaceRect.height();
			
			if(currentClipData != null) {
				int bitmapW = currentClipData.getFrameWidth();
				int bitmapH = currentClipData.getFrameHeight();
				
				// Scales the frame to the surface width. A 720×1280 frame on a 1080×2160 surface
				// gives projectedH 1920 and topAddendum 120, so it is drawn from y=120 to 2040; a
				// frame taller than the surface gets a negative offset and is cropped equally at
				// top and bottom.
				int projectedH = (int)Math.ceil(bitmapH * w / bitmapW);
				int topAddendum = -((projectedH - h) / 2);
				bitmapDrawRect = new Rect(0, topAddendum, w, projectedH + topAddendum);
				
				for(CallToActionButton button : currentButtons) {
					// Button corners use the same scaling as the frame: with a 720-wide frame on a
					// 1080-wide surface, left 360 maps to x=540, and the vertical offset is added
					// to the y values.
					int tlCoordX = (int)Math.ceil(button.getButtonRect().left * w / bitmapW);
					int tlCoordY = (int)Math.ceil(button.getButtonRect().top * projectedH / bitmapH) + topAddendum;
					int brCoordX = (int)Math.ceil(button.getButtonRect().right * w / bitmapW);
					int brCoordY = (int)Math.ceil(button.getButtonRect().bottom * projectedH / bitmapH) + topAddendum;
					
					button.setDrawRect(new Rect(tlCoordX, tlCoordY, brCoordX, brCoordY));
				}
			}
			
			if(allowShowMuteButton) {
				// The mute button y coordinate is computed from the bottom of the player.
				int muteButtonDimension = (int)BDUtils.convertDpToPixel(30, getContext());
				int muteButtonMargin = (int)BDUtils.convertDpToPixel(10, getContext());
				// If 30 dp converts to 90 px and 10 dp to 30 px, a 1920-high surface gives
				// Rect(30, 1800, 120, 1890).
				muteButtonRect = new Rect(muteButtonMargin, h - muteButtonDimension - muteButtonMargin, 
						muteButtonDimension + muteButtonMargin, h - muteButtonMargin);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			BDGhostover.log(TAG, "Player surface created");
			
			// The first creation follows setup and reports readiness. Later creations follow a
			// re-add after an activity resume and continue playback.
			if(!playerIsReady) {
				// Signal the player is ready.
				playerIsReady = true;
				
				// Manually draw a frame immediately after the surface is created.
				Canvas canvas = null;
				
				// Locks the canvas in preparation to edit pixels.
		        try {
		        	// The canvas could be null.
		            canvas = BDGhostoverPlayer.this.getHolder().lockCanvas();
		            synchronized (BDGhostoverPlayer.this.getHolder()) {
		            	// Force invoke the method normally executed in the render thread.
		                BDGhostoverPlayer.this.onDraw(canvas);
		            }
		        } catch(Exception e) {
		        }
		        if(canvas != null) {
		        	try {
		        		BDGhostoverPlayer.this.getHolder().unlockCanvasAndPost(canvas);
		        	} catch(Exception e) {
		        	}
		        }
		        
		        // Call the listener to notify the player is ready.
		        if(listener != null)
		        	listener.playerSetupDidSucceed();
			} else {
				// Another surface is created, resume playing in current activity.
				resume();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			BDGhostover.log(TAG, "surface destroyed");
			// Lets a pending initializeSurface retry add the view again.
			surfaceCanBeInitialized = true;
		}
    }
    
    /**
     * buttonRect is in clip-frame pixels; drawRect is in surface pixels and stays null until
     * surfaceChanged runs for this orientation.
     */
    private class CallToActionButton {
    	private int startFrame;
    	private int endFrame;
    	private String actionID;
    	private Rect buttonRect;
    	private Rect drawRect;
    	
    	
		public String getActionID() {
			return actionID;
		}
		public Rect getButtonRect() {
			return buttonRect;
		}
		public Rect getDrawRect() {
			return drawRect;
		}
		public int getEndFrame() {
			return endFrame;
		}
		public int getStartFrame() {
			return startFrame;
		}
		public void setActionID(String actionID) {
			this.actionID = actionID;
		}
		public void setButtonRect(Rect buttonRect) {
			this.buttonRect = buttonRect;
		}
		public void setDrawRect(Rect drawRect) {
			this.drawRect = drawRect;
		}
		public void setEndFrame(int endFrame) {
			this.endFrame = endFrame;
		}
		public void setStartFrame(int startFrame) {
			this.startFrame = startFrame;
		}
    }
    
    /**
     * Runs on its own thread, writes the clip, audio and button fields, then hands off to the main
     * thread through mainHandler.
     */
    private class SetupWorker implements Runnable {
    	// Persist the gomapData, used to set up the player.
    	private JSONObject gomapData;
    	
    	public SetupWorker(JSONObject gomapData) {
    		super();
    		this.gomapData = gomapData;
    	}
    	
    	private void invokeInitSurface() {
    		mainHandler.post(new Runnable() {
				@Override
				public void run() {
					initializeSurface();
				}
			});
    	}
    	
    	private void invokeSetupFailure() {
    		mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.playerSetupDidFail();
				}
			});
    	}

		@Override
		public void run() {
			try {
				// A missing media_files object, or a missing file name below it, throws
				// JSONException and ends in the failure path.
				JSONObject mediaFiles = gomapData.getJSONObject("media_files");
				
				// Initialize the possible clip content.
				portraitClipData = null;
				landscapeClipData = null;
				
				// Parse the portrait clip if it's available.
				if(mediaFiles.has("portrait")) {
					JSONObject portraitJSON = mediaFiles.getJSONObject("portrait");
					String gomapFileName = portraitJSON.getString("unique_media_file_name");
					// The name without ".ghostover" is the prefix used for the frame and audio
					// files.
					String uniqueName = gomapFileName.replace(".ghostover", "");
					String gomapFilePath = BDGhostover.getMediaDirectoryPath(getContext()) + "/" + gomapFileName;
					
					// Parse the gomap file.
					BDGhostoverParser parser = new BDGhostoverParser(getContext(), gomapFilePath, uniqueName);
					portraitClipData = parser.parse();
					
					// Stop the setup if one of the file cannot be parsed.
					if(portraitClipData == null) {
						BDGhostover.log(TAG, "Parse error");
						invokeSetupFailure();
						return;
					}
					
					// Store the frame count.
					totalFrameCount = portraitClipData.getNumberOfFrames();
				} 
				
				// Parse the landscape clip.
				if(mediaFiles.has("landscape")) {
					JSONObject landscapeJSON = mediaFiles.getJSONObject("landscape");
					String gomapFileName = landscapeJSON.getString("unique_media_file_name");
					String uniqueName = gomapFileName.replace(".ghostover", "");
					String gomapFilePath = BDGhostover.getMediaDirectoryPath(getContext()) + "/" + gomapFileName;
					
					// Parse the gomap file.
					BDGhostoverParser parser = new BDGhostoverParser(getContext(), gomapFilePath, uniqueName);
					landscapeClipData = parser.parse();
					
					// Stop the setup if one of the file cannot be parsed.
					if(landscapeClipData == null) {
						BDGhostover.log(TAG, "Parse error");
						invokeSetupFailure();
						return;
					}
					
					// Store the frame count if it is greater than the portrait.
					if(landscapeClipData.getNumberOfFrames() > totalFrameCount)
						totalFrameCount = landscapeClipData.getNumberOfFrames();
				}
				
				if(portraitClipData != null && portraitClipData.hasAudio()) {
					Uri audioUri = Uri.parse(BDGhostover.getMediaDirectoryPath(getContext()) + "/"
							+ portraitClipData.getMediaFileName() + "_audio.mp3");
					// MediaPlayer.create returns null on failure, leaving that clip silent. A
					// created player starts at volume 0 until surfaceChanged picks the audible
					// one.
					portraitAudioPlayer = MediaPlayer.create(getContext(), audioUri);
					
					if(portraitAudioPlayer != null)
						portraitAudioPlayer.setVolume(0, 0);
				}
				
				if(landscapeClipData != null && landscapeClipData.hasAudio()) {
					Uri audioUri = Uri.parse(BDGhostover.getMediaDirectoryPath(getContext()) + "/"
							+ landscapeClipData.getMediaFileName() + "_audio.mp3");
					landscapeAudioPlayer = MediaPlayer.create(getContext(), audioUri);
					
					if(landscapeAudioPlayer != null)
						landscapeAudioPlayer.setVolume(0, 0);
				}
				
				if(portraitClipData != null && portraitClipData.getCallToActions().size() > 0) {
					for(BDGhostoverCallToAction callToAction : portraitClipData.getCallToActions()) {
						CallToActionButton button = new CallToActionButton();
						button.setActionID(callToAction.getActionId());
						button.setButtonRect(callToAction.getPosition());
						// Times are converted with this clip's own duration and frame count.
						button.setStartFrame(convertTimeToFrameIndex(portraitClipData, callToAction.getStartTime()));
						button.setEndFrame(convertTimeToFrameIndex(portraitClipData, callToAction.getEndTime()));
						button.setButtonRect(callToAction.getPosition());
						
						portraitButtons.add(button);
					}
				}
				
				if(landscapeClipData != null && landscapeClipData.getCallToActions().size() > 0) {
					for(BDGhostoverCallToAction callToAction : landscapeClipData.getCallToActions()) {
						CallToActionButton button = new CallToActionButton();
						button.setActionID(callToAction.getActionId());
						button.setButtonRect(callToAction.getPosition());
						button.setStartFrame(convertTimeToFrameIndex(landscapeClipData, callToAction.getStartTime()));
						button.setEndFrame(convertTimeToFrameIndex(landscapeClipData, callToAction.getEndTime()));
						button.setButtonRect(callToAction.getPosition());
						
						landscapeButtons.add(button);
					}
				}
				
				// Set before posting so that an activity resume arriving after this point can also
				// initialize the surface.
				playerParsed = true;
				
				// Invoke the surface initialization method inside main thread.
				invokeInitSurface();
			} catch (JSONException e) {
				BDGhostover.log(TAG, "Player setup fail");
				invokeSetupFailure();
			}
		}
    } // End SetupWorker.
    
    /**
     * Runs on the Timer thread and hops to the main thread. It only notifies the listener; it does
     * not stop the player.
     */
    private class PauseTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					stopPauseTimerOnUnsupportedOrientation();
					// Notify the listener that the pause timed out.
					if(listener != null)
						listener.playerPauseOnUnsupportedOrientationTimedOut(pauseOnUnsupportedRotationSecTimeout);
				}
			});
		}
	}
    
    /**
     * If the activity has not resumed within 5 s, this reports the break time and stops. The
     * renderThread check skips this when playback never started or has already stopped.
     */
    private class BreakTimeoutTask extends TimerTask {
		@Override
		public void run() {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					stopBreakTimerOnActivityPause();
					if(renderThread != null) {
						long breakTime = 0;
						if(currentClipData != null)
							breakTime = convertFrameIndexToTime(currentClipData, currentFrameIndex);
						if(listener != null)
							listener.playerDidBreak(breakTime);
						
						stop();
					}
				}
			});
		}
	}
    
    /**
     * Receives callbacks for every activity in the application, so switching to another activity
     * pauses the overlay and resuming that activity moves the overlay onto it.
     */
    private class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			BDGhostover.log(TAG, "Activity paused: " + activity.getLocalClassName());
			pause();
			startBreakTimerOnActivityPause();
			
			// Remove the surface from window.
			if(alreadyAddedOnWindow) {
				try {
					// Blocks initializeSurface until surfaceDestroyed confirms that the removed
					// surface is gone.
					surfaceCanBeInitialized = false;
					
					WindowManager manager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
					manager.removeView(BDGhostoverPlayer.this);
				} catch(Exception e) {
					BDGhostover.log(TAG, "Unable to remove surface view: " + e.getMessage());
				}
				
				alreadyAddedOnWindow = false;
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			BDGhostover.log(TAG, "Activity resumed: " + activity.getLocalClassName());
			// Adopting the resumed activity makes later window operations and forwarded touches
			// target it.
			BDGhostoverPlayer.this.activity = activity;
			
			stopBreakTimerOnActivityPause();
			// The re-added surface triggers surfaceCreated, which resumes playback.
			if(playerParsed)
				initializeSurface();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}
    }
    //endregion
}
