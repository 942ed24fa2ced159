/*
 * Events a clip player reports to its owner: setup result, start, break, completion, quartile and
 * midpoint marks, mute changes, call-to-action taps by action id, time updates, and an orientation
 * pause timeout.
 */
package com.calrolin.ghostover;

@SuppressWarnings("unused")
interface BDGhostoverPlayerListener {
    void playerSetupDidSucceed();
    void playerSetupDidFail();
    void playerDidReachCompletion(long currentTime);
    void playerDidBreak(long currentTime);
    void playerDidStartPlaybackAd(long currentTime);
    void playerDidChangeMuteState(boolean isMuted);
    void playerDidTapCallToAction(final String actionID);
    void playerDidUpdateAdPlaybackTime(final long currentTime, long totalTime);
    void playerDidReachFirstQuartile(long currentTime);
    void playerDidReachMidPoint(long currentTime);
    void playerDidReachThirdQuartile(long currentTime);
    void playerPauseOnUnsupportedOrientationTimedOut(long currentTime);
}
