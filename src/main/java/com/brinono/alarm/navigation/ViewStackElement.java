/*
 * Records one entry of a navigation stack: the fragment's class rather than the fragment itself,
 * its transition, its backstack option and a commit id. Being Serializable, an entry can be
 * written out along with the stack.
 */
package com.brinono.alarm.navigation;

import android.support.v4.app.Fragment;

import com.brinono.alarm.navigation.NavigationController.Backstack;
import com.brinono.alarm.navigation.NavigationController.Transition;

import java.io.Serializable;
import java.util.HashMap;

public final class ViewStackElement implements Serializable {

	private static final long serialVersionUID = 4249637221565805328L;

	/**
	 * the fragment class for this element
	 */
	public Class<? extends Fragment> fragmentClass;

	/**
	 * Starts null, and the constructor does not fill it, so readers must handle null.
	 */
	public HashMap<String, String> tags = null;

	/**
	 * Transition
	 */
	public Transition transition;

	/**
	 * Backstack Option
	 */
	public Backstack option;

	public int commitID;

public ViewStackElement(final Fragment fragment, final Transition transition, final Backstack option, int commitID) {
	super();
	this.transition = transition;
	this.fragmentClass = fragment.getClass();
	this.option = option;
	this.commitID = commitID;
}
}
