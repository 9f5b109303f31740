/*
 * Callback for reporting when an edit field gains or loses focus.
 */
package com.calleria.packing;

public interface PackCommunicator {
	public void responedEditTextFocusChanged(boolean focusOn);

}
