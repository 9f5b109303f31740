/*
 * EditText that clears its focus when the back key arrives before the input method handles it, and
 * logs whenever its selected state is read.
 */
package com.norlavex.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewDebug;
import android.widget.EditText;

public class MyEditText extends EditText {
	boolean inFocus = false;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyEditText(Context context) {
		super(context);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Returning false leaves the back event unconsumed, so it still reaches the input method
		// after focus is cleared.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
			this.clearFocus();

			Log.e("TESTING", "editText is onKeyPreIme ");
			return false;
		} else
		{
			// Other keys go straight to dispatchKeyEvent rather than to the default pre-IME
			// handling.
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	@ViewDebug.ExportedProperty public boolean isSelected() {
		Log.e("TESTING", "editText is selected ");
		return super.isSelected();
	}

	@Override
	public boolean callOnClick() {
		return super.callOnClick();
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
		
	}

}
