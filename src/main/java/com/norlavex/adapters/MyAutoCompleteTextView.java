package com.norlavex.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that carries the kind of text it takes (textType, 0 for an item name).
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView {
	public int textType;

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
