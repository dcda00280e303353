package com.brinono.alarm.navigation;

/**
 * Holds only the two option enums; it keeps no state of its own.
 */
public class NavigationController {

	/**
	 * How a fragment comes in
	 */
	public enum Transition {
		NONE, SLIDE, FADE
	}

	/**
	 * Whether a fragment goes on the back stack
	 */
	public enum Backstack {
		ADD, DONT_ADD
	}
}
