/*
 * Fires ad tracking pings for a parsed VAST ad. Each click, playback event or impression looks up
 * its URL list in a BDGhostoverVAST, and every URL is requested on its own new thread by a
 * TrackingExecutor. Macros in each URL are filled in when the executor is built, using the adid
 * given to setAdid, so setAdid must be called before tracking for the advertising id to appear in
 * the URLs. Responses are only logged; nothing is returned to the caller.
 */
package com.calrolin.ghostover;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class BDGhostoverTracker {

    private final static String TAG = "BDGOTracker";

    /**
     * Stays null until setAdid is called; replaceMacroInUrl then fills the advertising id macro
     * with an empty string.
     */
    private String adid;
    private Context context;

    BDGhostoverTracker (Context context) {
        this.context = context;
    }

    void setAdid (String adid) {
        this.adid = adid;
    }

    void trackClick (BDGhostoverVAST vast, String actionId) {
        ArrayList<String> clickTrackings = null;

        // Action-specific trackings take priority over the ad's general ClickTracking list, which
        // is used only when no ActionClick entry exists for actionId. An entry whose list is empty
        // is not null, so it ends in the no-tracking branch instead of falling back.
        if (vast.getExtensionActionClicks() != null) {
            BDGhostoverVASTActionClick actionClick = vast.getExtensionActionClicks().get(actionId);
            if (actionClick != null) {
                clickTrackings = actionClick.getClickTrackings();
            }
        }

        if (clickTrackings == null) {
            clickTrackings = vast.getClickTrackings();
        }

        if (clickTrackings == null || clickTrackings.size() == 0) {
            BDGhostover.log (TAG, "No tracking for click event");
            return;
        }

        // One thread per URL, so a slow endpoint does not hold up the others and the caller never
        // blocks on the network.
        for (String trackingUrl : clickTrackings) {
            TrackingExecutor trackingExecutor = new TrackingExecutor ("click", trackingUrl);
            (new Thread (trackingExecutor)).start();
        }
    }

    void trackEvent (BDGhostoverVAST vast, String event) {
        ArrayList<String> tracks = vast.getTrackingEvents().get(event);
        if (tracks == null || tracks.size() == 0) {
            BDGhostover.log(TAG, "No tracking for event: " + event);
            return;
        }

        for (String trackingUrl : tracks) {
            TrackingExecutor trackingExecutor = new TrackingExecutor(event, trackingUrl);
            (new Thread (trackingExecutor)).start();
        }
    }

    void trackImpressions (BDGhostoverVAST vast) {
        ArrayList<String> impressions = vast.getImpressions();

        if (impressions == null || impressions.size() == 0) {
            BDGhostover.log (TAG, "No tracking for impression");
            return;
        }

        for (String trackingUrl : impressions) {
            TrackingExecutor trackingExecutor = new TrackingExecutor ("impression", trackingUrl);
            (new Thread (trackingExecutor)).start();
        }
    }


    private class TrackingExecutor implements Runnable {

        private String event;
        private String trackUrl;

        TrackingExecutor (String event, String url) {
            // The upper-cased event is used only in log lines. The URL is built here on the
            // caller's thread, with the adid value current at construction.
            this.event = event.toUpperCase();
            this.trackUrl = BDUtils.replaceMacroInUrl(context, url, adid);
        }

        @Override
        public void run() {
            BDGhostover.log(TAG, "Track event: " + event + " - " + trackUrl);

            try {
                URL url = new URL(trackUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(30000);
                // getResponseCode makes the request complete; the response body is never read.
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                BDGhostover.log(TAG, "Track event " + event + " response: " + responseCode);
                urlConnection.disconnect();
            }
            catch (Exception e) {
                BDGhostover.log(TAG, "Track event " + event + " failed: " + e.getMessage());
            }
        }
    }

}
