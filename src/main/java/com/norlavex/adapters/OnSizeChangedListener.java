/*
 * Callback interface whose single method receives a height value.
 */
package com.norlavex.adapters;

public interface OnSizeChangedListener {
	public abstract void onSizeChanged(int h);
}
