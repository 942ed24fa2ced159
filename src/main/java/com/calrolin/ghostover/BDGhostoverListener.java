package com.calrolin.ghostover;

/**
 * The interface is package-private, so apps outside the package subclass this public class
 * instead. Every callback has an empty body, so a subclass overrides only the events it needs, and
 * an event it does not override has no effect.
 */
abstract public class BDGhostoverListener implements BDGhostoverInternalListener {

    /**
     * This notifies you when the view is ready to be played.
     * @param view The BDGhostover view
     */
    @Override
    public void ghostOverReadyToPlay(BDGhostover view) {
    }

    /**
     * This notifies you if the ad failed to load.
     * @param view The BDGhostover view
     * @param error An object that describes the error that occurred
     */
    @Override
    public void ghostOverDidFailToReceiveAd(BDGhostover view, BDGhostoverError error) {
    }

    /**
     * This method is called before the landing screen is presented.
     * @param view The BDGhostover view
     */
    @Override
    public void ghostOverWillPresentLandingScreen(BDGhostover view) {
    }

    /**
     * This method notifies when the mute state change on/off.
     * @param view The BDGhostover view
     * @param isMuted Whether the audio is muted
     */
    @Override
    public void ghostOverDidChangeMuteState(BDGhostover view, boolean isMuted) {
    }

    /**
     * This method is called when the video reached its completion.
     * @param view The BDGhostover view
     * @param currentTime The current time of the ad
     */
    @Override
    public void ghostOverDidReachCompletion(BDGhostover view, long currentTime) {
    }

    /**
     * This method is called when the video did start playback.
     * @param view The BDGhostover view
     * @param currentTime The current time of the ad
     */
    @Override
    public void ghostOverDidStartPlayback(BDGhostover view, long currentTime) {
    }

    /**
     * This method is called when the playback did break.
     * @param view The BDGhostover view
     * @param currentTime The current time of the ad
     */
    @Override
    public void ghostOverDidBreak(BDGhostover view, long currentTime) {
    }

    /**
     * This method is called to notify your app of playback time change
     * @param view The BDGhostover view
     * @param currentTime The current time of the ad
     * @param totalTime The total time of the ad
     */
    @Override
    public void ghostOverDidUpdatePlaybackTime(BDGhostover view, long currentTime, long totalTime) {
    }

    /**
     * This method notifies of pause on unsupported orientation timed out
     * @param view The BDGhostover view
     * @param currentTime The current time of the ad
     */
    @Override
    public void ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover view, long currentTime) {
    }
}
