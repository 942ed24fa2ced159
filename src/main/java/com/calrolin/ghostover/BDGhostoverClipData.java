/*
 * Mutable description of one clip: frame size, frame count and rate, duration, audio flag,
 * orientation, version, media file name, a current frame index and an ordered list of calls to
 * action. Every field keeps its Java default (zero, false or null) until its setter runs; only the
 * call-to-action list is created up front.
 */
package com.calrolin.ghostover;

import java.util.ArrayList;

class BDGhostoverClipData {
	private int currentFrameIndex;
	private float duration;
	private int fps;
	private int frameHeight;
	private int frameWidth;
	private boolean hasAudio;
	private String mediaFileName;
	private int numberOfFrames;
	private String orientation;
	private String version ;
	/**
	 * Created with the object, so getCallToActions never returns null. The getter hands out this
	 * same list, so callers that modify it change this clip.
	 */
	private ArrayList<BDGhostoverCallToAction> callToAction = new ArrayList<BDGhostoverCallToAction>();
	
	void addCallToAction(BDGhostoverCallToAction cta) {
		callToAction.add(cta);
	}
	
	ArrayList<BDGhostoverCallToAction> getCallToActions() {
		return callToAction;
	}

	int getCurrentFrameIndex() {
		return currentFrameIndex;
	}

	float getDuration() {
		return duration;
	}

	int getFps() {
		return fps;
	}

	int getFrameHeight() {
		return frameHeight;
	}

	int getFrameWidth() {
		return frameWidth;
	}

	String getMediaFileName() {
		return mediaFileName;
	}

	int getNumberOfFrames() {
		return numberOfFrames;
	}

	String getOrientation() {
		return orientation;
	}

	String getVersion() {
		return version;
	}

	boolean hasAudio() {
		return hasAudio;
	}

	/**
	 * Returns the same flag as hasAudio().
	 */
	boolean isHasAudio() {
		return hasAudio;
	}

	/**
	 * Stored as given, with no check against numberOfFrames.
	 */
	void setCurrentFrameIndex(int currentFrameIndex) {
		this.currentFrameIndex = currentFrameIndex;
	}

	void setDuration(float duration) {
		this.duration = duration;
	}

	void setFps(int fps) {
		this.fps = fps;
	}

	void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	void setMediaFileName(String mediaFileName) {
		this.mediaFileName = mediaFileName;
	}

	void setNumberOfFrames(int numberOfFrames) {
		this.numberOfFrames = numberOfFrames;
	}

	void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	void setVersion(String version) {
		this.version = version;
	}

}
