/*
 * Builds a popup menu as a table of image-and-caption cells. A new row starts every perLine items,
 * where perLine is the landscape or portrait count chosen by isLandscape. The setters only store
 * the listener options, the item list and the placement. show() inflates a new table from the
 * current items each time and shows it at the stored parent, gravity and vertical offset. Each
 * cell's click reports its item to the listener, then hides the popup when hide-on-select is set.
 */
package com.norlavex.calleria;

import java.util.ArrayList;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Popup menu showing its items as a grid of image and caption, a set number per line in each
 * orientation. Captions and images are read each time it shows.
 */
public class CustomMenu {

	public interface OnMenuItemSelectedListener {
		public void MenuItemSelectedEvent(CustomMenu selection, CustomMenuItem item);
	}

	/**
	 * Read only by show(), so a caller must set it before each show to get the landscape count.
	 */
	public boolean isLandscape = false;

	private Context mContext;
	private OnMenuItemSelectedListener mListener;
	private LayoutInflater mLayoutInflater;
	private View mAnchor;
	private PopupWindow mPopupWindow;
	/**
	 * setMenuItems replaces this reference with the caller's list, so later changes to that list
	 * appear at the next show().
	 */
	private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
	private boolean mHideOnSelect;
	private int mItemsPerLinePortrait;
	private int mItemsPerLineLandscape;
	private int mGravity = Gravity.BOTTOM;
	private View mParent;
	private int mOffsetY;

	public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater inflater, View anchor) {
		mContext = context;
		mListener = listener;
		mLayoutInflater = inflater;
		mAnchor = anchor;
		// Until setLocation is called, the popup is placed against the anchor with Gravity.BOTTOM
		// and no offset.
		mParent = anchor;
		mPopupWindow = new PopupWindow(context);
		mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
	}

	public void setHideOnSelect(boolean hideOnSelect) {
		mHideOnSelect = hideOnSelect;
	}

	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLinePortrait = count;
	}

	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineLandscape = count;
	}

	/** True lets touches outside the menu reach the screen below (which hides the menu itself). */
	public void setOutTouchable(boolean outTouchable) {
		mPopupWindow.setFocusable(!outTouchable);
	}

	public void setMenuItems(ArrayList<CustomMenuItem> items) {
		mMenuItems = items;
	}

	/**
	 * With a view, the menu shows just below it in the window's decor; without one, at the
	 * gravity's edge of the anchor's window.
	 */
	public void setLocation(int gravity, Window window, View view) {
		mGravity = gravity;
		mParent = window != null ? window.getDecorView() : mAnchor;
		mOffsetY = 0;
		if (view != null) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			// The offset is the bottom edge of the view on screen: a view whose top is at y 120
			// with height 48 gives an offset of 168.
			mOffsetY = location[1] + view.getHeight();
		}
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

	public void show() {
		TableLayout table = (TableLayout) mLayoutInflater.inflate(R.layout.custom_menu, null);
		// Both counts start at 0, and i % 0 throws ArithmeticException, so the matching setter
		// needs a value above zero before show() is called with any items. With 5 items and 3 per
		// line, i = 0 and i = 3 open the rows, giving [0,1,2] and [3,4].
		int perLine = isLandscape ? mItemsPerLineLandscape : mItemsPerLinePortrait;
		TableRow row = null;
		for (int i = 0; i < mMenuItems.size(); i++) {
			if (i % perLine == 0) {
				row = new TableRow(mContext);
				table.addView(row);
			}
			final CustomMenuItem item = mMenuItems.get(i);
			View itemView = mLayoutInflater.inflate(R.layout.custom_menu_item, row, false);
			((ImageView) itemView.findViewById(R.id.cm_image)).setImageResource(item.getImageResourceId());
			((TextView) itemView.findViewById(R.id.cm_caption)).setText(item.getCaption());
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.MenuItemSelectedEvent(CustomMenu.this, item);
					if (mHideOnSelect)
						hide();
				}
			});
			row.addView(itemView);
		}
		mPopupWindow.setContentView(table);
		mPopupWindow.showAtLocation(mParent, mGravity, 0, mOffsetY);
	}

	public void hide() {
		mPopupWindow.dismiss();
	}
}
