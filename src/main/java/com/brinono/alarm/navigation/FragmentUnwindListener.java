package com.brinono.alarm.navigation;

/**
 * Consulted while unwinding the view stack to decide which entry to stop at.
 */
public interface FragmentUnwindListener {

	/**
	 * @param element
	 *            to check if it is the correct entry to reveal
	 * @return if the element belongs to the fragment
	 */
	boolean isTargetFragment(ViewStackElement element);

	/**
	 * @return if all other fragments should be removed until the targeted
	 *         fragment is the top fragment
	 */
	boolean popAllIfNotFound();
}
