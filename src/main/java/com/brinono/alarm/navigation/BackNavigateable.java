package com.brinono.alarm.navigation;

/**
 * Implemented by screens that may handle back navigation themselves or refuse it.
 */
public interface BackNavigateable {

	/**
	 * Hides the top fragment.
	 * 
	 * @return if the back navigation was performed. If the returned value is
	 *         false, the top fragment doesn't want to be popped of the stack
	 *         and the caller should take care of closing other parts of the UI
	 */
	boolean goBack();

}
