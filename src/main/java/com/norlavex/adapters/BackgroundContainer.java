/*
 * Paints a drawable, chosen by mode, behind a horizontal strip of the layout. Construction and
 * setBackMode both run init, which loads the packing or shopping drawable for mBackMode.
 * showBackground stores the strip's top offset and height and turns drawing on, and onDraw paints
 * the drawable there while mShowing holds; hideBackground turns drawing off again.
 */
package com.norlavex.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;

public class BackgroundContainer extends FrameLayout {

	int mOpenAreaBottom;
	int mOpenAreaHeight;
	int mOpenAreaTop;
	int mBackMode = StaticData.BACKMODE_PACKING;
	boolean mShowing = false;
	boolean mUpdateBounds = false;
	Drawable mShadowedBackground;
	final String TAG = "backgroundContainer";

	
	public BackgroundContainer(Context context) {
		super(context);
		init();
	}

	public BackgroundContainer(Context context, AttributeSet attributes) {
		super(context, attributes);
		init();
	}

	public BackgroundContainer(Context context, AttributeSet attributes, int styles) {
		super(context, attributes, styles);
		init();
	}

	public void setBackMode(int mode){
		Log.d(TAG, "setting backMode to "+ mode);
		mBackMode = mode;
		init();
	}
	
	private void init() {
		Log.w(TAG, "mode while init is " + mBackMode);
		if(mBackMode ==StaticData.BACKMODE_PACKING)
			mShadowedBackground = getContext().getResources().getDrawable(R.drawable.newback);
		else if(mBackMode ==StaticData.BACKMODE_SHOPPING)
			mShadowedBackground = getContext().getResources().getDrawable(R.drawable.shop_newback);
	}

	public void showBackground(int top, int bottom) {
		// Layouts skip onDraw while willNotDraw is set, so it is cleared here so that the strip
		// gets painted.
		setWillNotDraw(false);
		mOpenAreaTop = top;
		mOpenAreaHeight = bottom;
		mShowing = true;
		mUpdateBounds = true;
	}

	public void hideBackground() {
		setWillNotDraw(true);
		mShowing = false;
		mShadowedBackground.setVisible(false, true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mShowing) {
			if (mUpdateBounds) {
				mShadowedBackground.setBounds(0, 0, getWidth(), mOpenAreaHeight);
			}
			canvas.save();
			// The drawable's bounds start at y 0, so shifting the canvas by the stored top places
			// it over the strip; save and restore keep the shift from reaching later drawing.
			canvas.translate(0, mOpenAreaTop);
			mShadowedBackground.draw(canvas);
			canvas.restore();
		}
	}
}
