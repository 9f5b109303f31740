package com.norlavex.calleria;

/**
 * Told when the animation of a newly added row starts and ends.
 */
public interface OnRowAdditionAnimationListener {
	public void onRowAdditionAnimationStart();

	public void onRowAdditionAnimationEnd();
}
