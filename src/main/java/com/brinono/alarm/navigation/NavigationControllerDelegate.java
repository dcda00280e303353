/*
 * Callbacks a navigation controller uses to change its host's navigation bar: visibility, button
 * and title text, and fullscreen mode, some of them optionally animated.
 */
package com.brinono.alarm.navigation;

public interface NavigationControllerDelegate {
	
	void hideNavigation(boolean hideLeftBackButton, boolean animated);
	void setNavigationBarText(int leftText, int rightText);
	void setTitle(String title);
	void setTitle(String title, int leftButtonText);
	void setFullscreen(boolean fullscreen, boolean animated);
	void updateNavigationBarText();
}
