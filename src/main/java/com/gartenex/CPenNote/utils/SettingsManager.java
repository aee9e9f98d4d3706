/*
 * Holds three swipe ints in one lazily created instance per process. Nothing writes them to
 * storage, so they start at 0 again in a new process.
 */
package com.gartenex.CPenNote.utils;

/**
 * The swipe settings chosen on the settings screen, kept for the life of the process.
 */
public class SettingsManager {

	private static SettingsManager instance = null;

	private int swipeMode;
	private int swipeActionLeft;
	private int swipeActionRight;

	public static SettingsManager getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}
}
