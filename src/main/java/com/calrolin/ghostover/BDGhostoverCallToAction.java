/*
 * Holds one call-to-action area: a start and end time bounding when it applies, its position as an
 * Android Rect, and an action id, all set and read through package-private accessors.
 */
package com.calrolin.ghostover;

import android.graphics.Rect;

class BDGhostoverCallToAction {
	private double startTime;
	private double endTime;
	private Rect position;
	private String actionId;

	String getActionId() {
		return actionId;
	}

	double getEndTime() {
		return endTime;
	}

	Rect getPosition() {
		return position;
	}

	double getStartTime() {
		return startTime;
	}

	void setActionId(String actionId) {
		this.actionId = actionId;
	}

	void setEndTime(double endTime) {
		this.endTime = endTime;
	}

	void setPosition(Rect position) {
		this.position = position;
	}

	void setStartTime(double startTime) {
		this.startTime = startTime;
	}

}
