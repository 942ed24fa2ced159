/*
 * Singleton that fetches, prefetches and plays one ghostover video ad at a time for the host app.
 * requestAd queues VAST tag URLs in priority order and fetches the advertising id. callVast then
 * parses the tags one by one, and on each failure handleErrorAndTryNext moves to the next tag
 * until the queue is empty. A successful parse picks the media file whose aspect ratio best
 * matches the screen, prefetches it through the media manager and builds a player on the currently
 * resumed activity. The player's callbacks then drive event tracking and listener notifications,
 * which are all posted to the main thread. A non-null ghostPlayer marks an ad that is ready or on
 * screen, and a non-null vastParser marks a request still in progress; both are cleared when a
 * request fails or an ad ends.
 */
package com.calrolin.ghostover;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class BDGhostover {
	private static final String TAG = "BDGO";
	private static final String MEDIA_DIRECTORY_NAME = "GhostOverMedia";

	/**
	 * Fifteen days in seconds: 60 * 60 * 24 = 86,400 per day, times 15 = 1,296,000.
	 */
	static final long MEDIA_DIRECTORY_PURGE_FILE_TTL_IN_SECS = (60L * 60L * 24L) * 15L; // 15
																						// days

	private static BDGhostover mInstance = null;
	/**
	 * Read inside each posted runnable rather than at posting time, so a listener set or cleared
	 * in between is the one that gets called.
	 */
	private BDGhostoverListener listener;
	/**
	 * Holds the application context, not the activity; it is used for display size, VAST parsing,
	 * macro resolution and opening click-through URLs.
	 */
	private Context context;
	private Handler mainHandler;
	/**
	 * Non-null from allocatePlayer until deallocatePlayer; requestAd refuses new requests while it
	 * is set, and several player callbacks treat null as meaning the ad has already finished.
	 */
	private BDGhostoverPlayer ghostPlayer;
	private BDGhostoverMediaManager mediaManager;
	private ActivityLifecycleListener activityLifecycleListener;
	/**
	 * Set by callVast and nulled when a request fails or an ad ends; while it is non-null,
	 * requestAd answers with error 806.
	 */
	private BDGhostoverVASTParser vastParser;
	/**
	 * The parsed ad whose tracking events, impressions and click targets the player callbacks use;
	 * it is stored only after a media file has been chosen.
	 */
	private BDGhostoverVAST vastObject;
	/**
	 * Remaining tag URLs in priority order; callVast removes from the front, so index 0 is the
	 * next tag to try.
	 */
	private ArrayList<String> tagUrlList;
	private BDGhostoverTracker tracker;
	private boolean isInTestMode = false;
	/**
	 * Advertising id from the last successful lookup; if a later lookup fails, the earlier value
	 * (possibly null) is kept and passed to the parser and to click URL resolution.
	 */
	private String adid = null;

	/**
	 * Registers for lifecycle callbacks on the activity's Application so the resumed activity is
	 * tracked; the given activity counts as current until the first pause.
	 */
	private BDGhostover(Activity activity) {
		context = activity.getApplicationContext();
		mediaManager = new BDGhostoverMediaManager(activity);
		vastParser = null;
		tracker = new BDGhostoverTracker(activity);
		tagUrlList = new ArrayList<String>();
		mainHandler = new Handler(Looper.getMainLooper());
		mediaManager.purgeMediaDirectory(false);
		activityLifecycleListener = new ActivityLifecycleListener(activity);
		activityLifecycleListener.currentActivity.getApplication()
				.registerActivityLifecycleCallbacks(activityLifecycleListener);
	}

	/**
	 * Creates the player on the resumed activity. If none is resumed, it clears request state,
	 * reports failure straight to the listener without trying further tags, and returns false so
	 * startPrefetch stops.
	 */
	private boolean allocatePlayer() {
		if (activityLifecycleListener.currentActivity == null) {
			log(TAG, "Activity not active anymore!");
			deallocatePlayer();
			vastParser = null;
			final BDGhostoverError error = new BDGhostoverError(
					"ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidFailToReceiveAd(BDGhostover.this,
								error);
					}
				}
			});
			return false;
		}
		ghostPlayer = new BDGhostoverPlayer(
				activityLifecycleListener.currentActivity, new PlayerListener());
		return true;

	}

	/**
	 * Pops the highest-priority tag and starts parsing it, with results coming back through
	 * VASTParserListener; if the queue is null or empty, it posts a failure instead.
	 */
	private void callVast() {
		if (tagUrlList == null || tagUrlList.size() == 0) {
			mainHandler.post(new Runnable() {
				public void run() {
					BDGhostoverError error = new BDGhostoverError(
							"ArenaErrorDomain", 801);
					error.addParam("description", "No ad available");
					if (listener != null) {
						listener.ghostOverDidFailToReceiveAd(BDGhostover.this,
								error);
					}
				}
			});
			return;
		}
		String tagUrl = tagUrlList.remove(0);
		BDGhostover.log(TAG, "Requesting: " + tagUrl);
		vastParser = new BDGhostoverVASTParser(context, tagUrl, adid,
				new VASTParserListener());
		vastParser.performTraverse();
	}

	/**
	 * Does nothing when no player exists, so the failure paths can call it unconditionally.
	 */
	private void deallocatePlayer() {
		if (ghostPlayer != null) {
			ghostPlayer.stop();
			ghostPlayer = null;
		}
	}

	/**
	 * Returns the singleton instance of this class
	 * 
	 * @return instance of this class or null if not initialized yet
	 */
	public static BDGhostover getInstance() {
		// Only logs; the return is still null, so callers must check before use.
		if (mInstance == null) {
			Log.e(TAG, "BDGhostOver not initialized yet!!");
		}
		return mInstance;
	}

	/**
	 * Context.getDir creates the private directory if it is missing.
	 */
	static String getMediaDirectoryPath(Context context) {
		return context.getDir(MEDIA_DIRECTORY_NAME, Context.MODE_PRIVATE)
				.getAbsolutePath();
	}

	/**
	 * Falls through to callVast while tags remain, so the error passed in reaches the listener
	 * only when the last tag has failed; earlier errors are dropped.
	 */
	private void handleErrorAndTryNext(final BDGhostoverError error) {
		if (tagUrlList.size() == 0) {
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidFailToReceiveAd(BDGhostover.this,
								error);
					}
				}
			});
		} else {
			callVast();
		}
	}

	/**
	 * Initializes the singleton object, should be called as first in your
	 * activity
	 * 
	 * @param activity
	 *            your activity instance
	 */
	public static void initialize(final Activity activity) {
		// A second call keeps the first instance and its activity, and the new activity is
		// ignored.
		if (mInstance == null) {
			mInstance = new BDGhostover(activity);
		} else {
			Log.e(TAG, "BDGhostOver already initialized!");
		}
	}

	static void log(String tag, String message) {
	}

	/**
	 * The player must exist before the media check because mediaSuccess configures it; a malformed
	 * URL is handled like any other failure and moves on to the next tag.
	 */
	private void startPrefetch(String urlString) {
		if (allocatePlayer() == false) {
			return;
		}
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			deallocatePlayer();
			vastParser = null;
			final BDGhostoverError error = new BDGhostoverError(
					"ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			handleErrorAndTryNext(error);
			return;
		}
		// The outcome arrives through one of three callbacks, and only mediaSuccess keeps the
		// request going.
		mediaManager.checkMediaFilesAvailability(url,
				new BDGhostoverMediaManager.BDArenaGhostOverMediaManagerListener() {

					@Override
					public void mediaFailure() {
						log(TAG, "Media failure!");
						deallocatePlayer();
						vastParser = null;
						final BDGhostoverError error = new BDGhostoverError(
								"ArenaErrorDomain", 801);
						error.addParam("description", "No ad available");
						handleErrorAndTryNext(error);
					}

					@Override
					public void mediaNotAvailable() {
						log(TAG, "Media not available!");
						deallocatePlayer();
						vastParser = null;
						final BDGhostoverError error = new BDGhostoverError(
								"ArenaErrorDomain", 801);
						error.addParam("description", "No ad available");
						// This extra details entry lets the listener tell media that is still
						// prefetching apart from other failures, but only if this was the last
						// tag.
						error.addParam("details", "Prefetching in progress");
						handleErrorAndTryNext(error);
					}

					@Override
					public void mediaSuccess(JSONObject prefetchJSON) {
						log(TAG, "Media ready!");
						// Setup is skipped if the player has been released since allocatePlayer
						// ran.
						if (ghostPlayer != null) {
							// Only the "ghostover" object of the prefetch result goes to the
							// player; optJSONObject returns null when that key is absent or is not
							// an object.
							ghostPlayer.setupPlayer(prefetchJSON
									.optJSONObject("ghostover"));
						}
					}
				});

	}

	public void enableTestingMode() {
		isInTestMode = true;
	}

	/**
	 * Play ad
	 * 
	 * @return true if ad is playing, false otherwise
	 */
	public boolean playAd() {
		// Returns false before allocatePlayer has run, and after the ad has ended or failed.
		if (ghostPlayer == null) {
			return false;
		}
		return ghostPlayer.play();
	}

	/**
	 * Starts the request queue, please provide an highest priority DFP ad unit
	 * as first element in the arguments and next alternatives in an arrays
	 * 
	 * @param tagUrls
	 *            the list of tag urls, index 0 is the highest priority
	 */
	public void requestAd(String... tagUrls) {
		// Checks run in order: an ad already prepared or showing (805), then a request in flight
		// (806), then Android below API 14 (801). Each check rejects the call without touching the
		// queue.
		if (ghostPlayer != null) {
			final BDGhostoverError error = new BDGhostoverError(
					"ArenaErrorDomain", 805);
			error.addParam("description",
					"Ad is ready to playAd or is already on screen");
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidFailToReceiveAd(BDGhostover.this,
								error);
					}
				}
			});
			return;
		}
		if (vastParser != null) {
			final BDGhostoverError error = new BDGhostoverError(
					"ArenaErrorDomain", 806);
			error.addParam("description",
					"A previous ad request is currently ongoing");
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidFailToReceiveAd(BDGhostover.this,
								error);
					}
				}
			});
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final BDGhostoverError error = new BDGhostoverError(
					"ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidFailToReceiveAd(BDGhostover.this,
								error);
					}
				}
			});
			return;
		}

		// A new request asks for its own tags only, not for those left by the last one
		tagUrlList.clear();
		// In testing mode the caller's tags are ignored, and a single built-in test tag is queued
		// instead.
		if (!isInTestMode) {
			tagUrlList.addAll(Arrays.asList(tagUrls));
		} else {
			tagUrlList
					.add("https://pubads.g.doubleclick.net/gampad/ads?iu=/[placeholder]/test_mode/android&description_url=[placeholder]&tfcd=0&npa=0&sz=1x1%7C360x640%7C640x360&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&correlator=%%BDGORANDOM%%&nofb=1&vpmute=0&vpa=0&vad_format=linear&vpos=preroll&rdid=%%BDGOADVID%%&is_lat=%%BDGOISLAT%%&idtype=adid&cust_params=sdk_ver%3D%%BDGOSDKVER%%");
		}
		// The advertising id is fetched before the first tag is requested so that the parser can
		// use it; both callbacks continue with callVast.
		BDUniqueIdentifierUtils.getInstance().getAdvertisingIdentifier(
				context, new BDUniqueIdentifierUtils.ADIDGeneratorCallback() {

					@Override
					public void onADIDReceived(String id) {
						adid = id;
						tracker.setAdid(adid);
						callVast();
					}

					@Override
					public void onError() {
						callVast();
					}

				});
	}

	/**
	 * Sets the callback object that will receive callbacks about ad's events
	 * 
	 * @param listener
	 *            the callback object
	 */
	public void setListener(BDGhostoverListener listener) {
		this.listener = listener;
	}

	/**
	 * Keeps track of the currently resumed activity
	 * 
	 */
	private class ActivityLifecycleListener implements
			Application.ActivityLifecycleCallbacks {
		/**
		 * Null while no activity is resumed; allocatePlayer reads it to decide whether a player
		 * can be created.
		 */
		Activity currentActivity;

		ActivityLifecycleListener(Activity activity) {
			currentActivity = activity;
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {
			BDGhostover.log(TAG, "Activity paused: " + activity.getLocalClassName());
			// Cleared when any activity pauses, so no player can be created between a pause and
			// the next resume.
			currentActivity = null;
		}

		@Override
		public void onActivityResumed(Activity activity) {
			BDGhostover.log(TAG, "Activity resumed: " + activity.getLocalClassName());
			// Any resumed activity of the app becomes current, not only the one passed to
			// initialize.
			currentActivity = activity;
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

	private class VASTParserListener implements
			BDGhostoverVASTParser.BDArenaGhostOverVASTParserListener {

		/**
		 * The parser failed for this tag, so request state is reset and the next tag is tried.
		 */
		@Override
		public void parserError() {
			deallocatePlayer();
			vastParser = null;
			// fire event
			BDGhostoverError error = new BDGhostoverError("ArenaErrorDomain",
					801);
			error.addParam("description", "No ad available");
			handleErrorAndTryNext(error);
		}

		@Override
		public void parserSuccess(BDGhostoverVAST vastObject) {
			// A parsed ad without media files counts as a failure for this tag.
			if (vastObject.getMediaFiles().size() == 0) {
				deallocatePlayer();
				vastParser = null;
				// fire event
				BDGhostoverError error = new BDGhostoverError(
						"ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				handleErrorAndTryNext(error);
				return;
			}
			// Screen width over height, times 100 and rounded: a 1080 by 1920 display gives 0.5625
			// * 100 = 56.25, which rounds to 56.
			float screenRatio = Math.round(BDUtils
					.getDisplayWidth(context) / (float) BDUtils
					.getDisplayHeight(context) * 100);
			BDGhostoverVASTMediaFile bestFit = null;
			// -1 marks that there is no candidate yet, since a real difference is never negative.
			float bestSoFar = -1;
			for (int a = 0; a < vastObject.getMediaFiles().size(); a++) {
				BDGhostoverVASTMediaFile mediaFile = vastObject
						.getMediaFiles().get(a);
				// Keeps the file with the smallest absolute gap to the screen ratio. The strict
				// comparison keeps the earlier file on ties, and an exact match ends the search.
				// For example, with the screen at 56, ratios 178 and 56 give gaps 122 and 0, so
				// the second file wins and the loop stops.
				if (bestSoFar == -1 || bestSoFar > Math.abs(mediaFile.getAspectRatio()-screenRatio)) {
					bestSoFar = Math.abs(mediaFile.getAspectRatio()-screenRatio);
					bestFit = mediaFile;
					if (bestSoFar == 0) {
						break;
					}
				}
			}
			if (bestFit == null) {
				deallocatePlayer();
				vastParser = null;
				BDGhostoverError error = new BDGhostoverError(
						"ArenaErrorDomain", 801);
				error.addParam("description", "No ad available");
				handleErrorAndTryNext(error);
				return;
			}
			// Stored before prefetch so that the tracking calls in PlayerListener have an ad to
			// report against.
			BDGhostover.this.vastObject = vastObject;
			startPrefetch(bestFit.getUrl());

		}

	}

	/**
	 * Receives player events. The break, completion, click-through and orientation-timeout events
	 * release the player and clear the parser. Events guarded by a null-player check are ignored
	 * once the player is gone, so a late or repeated event is not reported twice.
	 */
	private class PlayerListener implements BDGhostoverPlayerListener {

		@Override
		public void playerDidBreak(final long time) {
			if (ghostPlayer == null) {
				return;
			}
			BDGhostover.log(TAG, "Player did break at time: " + time);
			deallocatePlayer();
			vastParser = null;
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidBreak(BDGhostover.this, time);
					}
				}
			});
		}

		@Override
		public void playerDidChangeMuteState(final boolean isMuted) {
			// Mute changes are tracked as mute and unmute events before the listener is told.
			if (isMuted) {
				tracker.trackEvent(vastObject, "mute");
			} else {
				tracker.trackEvent(vastObject, "unmute");
			}
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidChangeMuteState(BDGhostover.this,
								isMuted);
					}
				}
			});
		}

		@Override
		public void playerDidReachCompletion(final long time) {
			if (ghostPlayer == null) {
				return;
			}
			// Tracked before the player is released.
			tracker.trackEvent(vastObject, "complete");
			deallocatePlayer();
			vastParser = null;
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidReachCompletion(BDGhostover.this,
								time);
					}
				}
			});
		}

		@Override
		public void playerDidReachFirstQuartile(long time) {
			// The quartile and midpoint callbacks only send tracking events; the listener is not
			// notified of them.
			tracker.trackEvent(vastObject, "firstQuartile");
		}

		@Override
		public void playerDidReachMidPoint(long time) {
			tracker.trackEvent(vastObject, "midpoint");
		}

		@Override
		public void playerDidReachThirdQuartile(long time) {
			tracker.trackEvent(vastObject, "thirdQuartile");
		}

		@Override
		public void playerDidStartPlaybackAd(final long duration) {
			BDGhostover.log(TAG, "Playback started with duration: " + duration);
			// Impressions are sent together with the start event when playback begins, not when
			// the ad becomes ready.
			tracker.trackImpressions(vastObject);
			tracker.trackEvent(vastObject, "start");
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidStartPlayback(BDGhostover.this,
								duration);
					}
				}
			});
		}

		@Override
		public void playerDidTapCallToAction(String actionId) {
			if (ghostPlayer == null) {
				return;
			}
			String clickThroughToBeUsed = null;
			// check if actionId is contained in ExtensionActionClicks
			if (vastObject.getExtensionActionClicks() != null) {
				BDGhostoverVASTActionClick action = vastObject
						.getExtensionActionClicks().get(actionId);
				if (action != null && action.getClickThrough() != null
						&& !action.getClickThrough().isEmpty()) {
					clickThroughToBeUsed = action.getClickThrough();
				}
			}
			// fallback on ClickTrough
			if (clickThroughToBeUsed == null && vastObject.getClickThrough() != null && !vastObject.getClickThrough().isEmpty()) {
				clickThroughToBeUsed = vastObject.getClickThrough();
			}
			if (clickThroughToBeUsed != null) {
				// The click is tracked and the player released before the URL is opened, and the
				// landing-screen notice is posted first.
				tracker.trackClick(vastObject, actionId);
				deallocatePlayer();
				vastParser = null;
				mainHandler.post(new Runnable() {
					public void run() {
						if (listener != null) {
							listener.ghostOverWillPresentLandingScreen(BDGhostover.this);
						}
					}
				});
				// Macros in the URL are filled in, using the stored adid, before the URL is
				// opened.
				String resolvedUrl = BDUtils.replaceMacroInUrl(context, clickThroughToBeUsed, adid);
				try {
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(resolvedUrl));
					// The stored context is the application context rather than an Activity, so
					// this flag is added; Android requires it to start an activity from a
					// non-activity context.
					if (!(context instanceof Activity)) {
						openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					// If no app can open the URL, the exception is caught; by then the ad has
					// already been released and the listener notified.
					context.startActivity(openUrlIntent);
				} catch (ActivityNotFoundException se) {

				}
			}
		}

		@Override
		public void playerDidUpdateAdPlaybackTime(final long time,
				final long duration) {
			// Progress is only forwarded, with no tracking.
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverDidUpdatePlaybackTime(
								BDGhostover.this, time, duration);
					}
				}
			});
		}

		@Override
		public void playerPauseOnUnsupportedOrientationTimedOut(final long time) {
			if (ghostPlayer == null) {
				return;
			}
			BDGhostover.log(TAG, "Timeout on unsupported orientation");
			deallocatePlayer();
			vastParser = null;
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverPauseOnUnsopportedOrientationTimedOut(
								BDGhostover.this, time);
					}
				}
			});
		}

		@Override
		public void playerSetupDidFail() {
			// A setup failure for this media file moves on to the next tag, as a parse failure
			// does.
			deallocatePlayer();
			vastParser = null;
			final BDGhostoverError error = new BDGhostoverError(
					"ArenaErrorDomain", 801);
			error.addParam("description", "No ad available");
			handleErrorAndTryNext(error);
		}

		@Override
		public void playerSetupDidSucceed() {
			// Tells the listener that the ad can now be started with playAd.
			mainHandler.post(new Runnable() {
				public void run() {
					if (listener != null) {
						listener.ghostOverReadyToPlay(BDGhostover.this);
					}
				}
			});
		}

	}

	/**
	 * Returns the SDK version string
	 * 
	 * @return the SDK version string
	 */
	public static String getSdkVersion() {
		return "8.1.5";
	}

}
