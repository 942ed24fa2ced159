/*
 * Callbacks the Ghostover view uses to report ad loading, landing-screen, mute and playback
 * events, each passing the view instance; the time-based ones pass the current time, and the
 * update callback also the duration.
 */
package com.calrolin.ghostover;

interface BDGhostoverInternalListener {
    void ghostOverReadyToPlay(BDGhostover ghostOverViewInstance);
    void ghostOverDidFailToReceiveAd(BDGhostover ghostOverViewInstance, BDGhostoverError lastError);
    void ghostOverWillPresentLandingScreen(BDGhostover ghostOverViewInstance);
    void ghostOverDidChangeMuteState(BDGhostover ghostOverViewInstance, boolean isMuted);
    void ghostOverDidReachCompletion(BDGhostover ghostOverViewInstance, long currentTime);
    void ghostOverDidStartPlayback(BDGhostover ghostOverViewInstance, long currentTime);
    void ghostOverDidBreak(BDGhostover ghostOverViewInstance, long currentTime);
    void ghostOverDidUpdatePlaybackTime(BDGhostover ghostOverViewInstance, long currentTime, long duration);
    void ghostOverPauseOnUnsopportedOrientationTimedOut(BDGhostover ghostOverViewInstance, long currentTime);
}
