/*
 * Backs an expandable list of item names grouped under titles, used to choose packing items. The
 * constructor numbers every child name in mIdMap and marks its quantity controls as hidden in
 * mIsShowing. getChildView reads each name's quantity from combinedList to show or fade those
 * controls, and tags each row and button with a ListObjects so one shared click listener can tell
 * them apart. selectItem toggles names in selectedItems, and removeSelected later deletes those
 * names from both lists and the group arrays, then persists originalList.
 */
package com.norlavex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calleria.packing.PackList;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ItemChooserExpendableAdapter extends BaseExpandableListAdapter {
	/**
	 * parentItems and childItems are parallel lists: index x of childItems holds the names under
	 * title x. Each entry must be an ArrayList<String> for the casts below to work.
	 */
	private ArrayList<String> parentItems;
	private ArrayList<Object> childItems;
	private Context _context;
	/**
	 * Scratch reference that each method points at the group list it is working on before using
	 * it, so it carries nothing from one call to the next.
	 */
	private ArrayList<String> child;
	/**
	 * When true, the last row of each group is drawn as an add-item button instead of a child;
	 * toggleEditMode flips it.
	 */
	public boolean showEditOptoins = false;
	/**
	 * Maps each name to a running id. A name that appears in two groups keeps the id of its later
	 * occurrence, because put overwrites the earlier one.
	 */
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	/**
	 * Maps each name to whether its quantity and minus controls are currently shown, which decides
	 * between fade-in, fade-out or no animation.
	 */
	HashMap<String, Boolean> mIsShowing = new HashMap<String, Boolean>();
	/**
	 * Names marked by the user for removal, keyed by name so that a second tap finds the entry and
	 * removes it.
	 */
	public HashMap<String, ListObjects> selectedItems = new HashMap<String, ListObjects>();

	View.OnClickListener mOnClickListener;

	PackList combinedList;
	PackList originalList;
	Locale		locale	= Locale.getDefault();

	private static final int	FADE_DURATION	= 350;
	String itemAnimating;

	public ItemChooserExpendableAdapter(Context context, ArrayList<String> parents, ArrayList<Object> childern,
			View.OnClickListener mOnClickListener, PackList combinedList, PackList originalList) {
		this._context = context;
		this.parentItems = parents;
		this.childItems = childern;
		this.mOnClickListener = mOnClickListener;
		int ids = 0;
		this.combinedList = combinedList;
		this.originalList = originalList;

		// GIVE EVERY ITEM AN ID AND MARK ITS QUANTITY CONTROLS AS NOT SHOWING.
		for (int x = 0; x < parentItems.size(); x++) {
			child = (ArrayList<String>) childItems.get(x);
			for (int i = 0; i < child.size(); i++) {
				mIdMap.put(child.get(i), ids);
				mIsShowing.put(child.get(i), false);
				ids++;
			}
		}

	}

	/**
	 * Takes the child position first and the group second, and looks up the id the constructor
	 * gave that name; a name added later has no entry, and unboxing the null throws.
	 */
	public long getItemId(int position, int groupPos) {
		child = (ArrayList<String>) childItems.get(groupPos);
		return mIdMap.get(child.get(position));
	}

	/**
	 * Removes by position from the group's list and tells the list view to redraw.
	 */
	public void removeChild(int groupPosition, int childPosition) {
		child = (ArrayList<String>) childItems.get(groupPosition);
		child.remove(childPosition);
		notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosititon) {
		child = (ArrayList<String>) childItems.get(groupPosition);
		return child.get(childPosititon);
	}

	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions, not the mIdMap ids, so hasStableIds returns false.
		return childPosition;
	}

	@SuppressLint("InflateParams") public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// In edit mode the group's last position becomes the add-item button, so the child at that
		// position is not drawn; its ListObjects tag is built from the group position alone.
		if ( ( showEditOptoins ) && ( isLastChild ) ) {
			convertView = inflater.inflate(R.layout.list_additem, null);
			ListObjects lO = new ListObjects(groupPosition, true, true);
			ImageButton addItem = (ImageButton) convertView.findViewById(R.id.ibList_AddItem);
			addItem.setTag(lO);
			addItem.setOnClickListener(mOnClickListener);

		} else {

			child = (ArrayList<String>) childItems.get(groupPosition);

			final String childText = child.get(childPosition);
			// childText must already be in mIsShowing, which the constructor fills; for a name
			// added to a group afterwards, unboxing the null throws.
			final boolean isShowing = this.mIsShowing.get(childText);
			// A new row is inflated on every call, so convertView is not reused for children.
			convertView = inflater.inflate(R.layout.list_item, null);
			TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

			// IF ITEM SELECTED SET BACKGROUND TO SHOW THE SELECTION.
			if ( !selectedItems.containsKey(childText) ) {
				convertView.setBackgroundResource(R.drawable.items_back);
			} else {
				convertView.setBackgroundResource(R.drawable.selected_item_back);
			}

			TextView quantity = (TextView) convertView.findViewById(R.id.tvItemQuantity);
			int itemQuantity = combinedList.getItemQuantity(childText);
			ImageButton addItem = (ImageButton) convertView.findViewById(R.id.ibDialog_add);
			ImageButton subtractItem = (ImageButton) convertView.findViewById(R.id.ibDialog_subtract);

			// SHOW PLUS ITEM WITH NO QUANTITY OPTION TO ADD ITEMS TO CHOOSEN LIST
			addItem.setVisibility(View.VISIBLE);
			// Fade-in case: the quantity is 1 and the controls were hidden. Going from 0 to 1
			// fades the quantity and minus in over 350 ms and marks the name as showing; going
			// from 1 to 2 finds it already showing and skips the fade.
			if ( itemQuantity > 0 ) {
				if ( !isShowing && itemQuantity <= 1 ) {
					final AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f); // Fade the quantity
																						// controls in
					animation.setDuration(FADE_DURATION);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The flag is set only when the fade ends, so a redraw within those
							// 350 ms still sees the name as hidden.
							setIsShowing(childText, true);
						}
					});

					// The same animation object runs on both views, so they fade together.
					quantity.startAnimation(animation);
					subtractItem.startAnimation(animation);
					itemAnimating = childText;
				}
				quantity.setVisibility(View.VISIBLE);
				quantity.setText(String.valueOf(itemQuantity));

				subtractItem.setVisibility(View.VISIBLE);
			} else {
				// Fade-out case: the quantity is 0 but the controls were last shown, for example
				// after subtracting from 1 to 0.
				if ( isShowing ) {

					final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha from
					// fully
					// visible
					// to
					// invisible
					animation.setDuration(FADE_DURATION);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The flag is cleared when the fade starts rather than when it ends,
							// so later redraws do not start the fade-out again.
							setIsShowing(childText, false);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});

					quantity.startAnimation(animation);
					subtractItem.startAnimation(animation);

				}
				quantity.setVisibility(View.GONE);
				subtractItem.setVisibility(View.GONE);

			}

			// Every clickable view gets the same ListObjects tag, so the shared listener reads the
			// name, positions and group title from whichever view was clicked.
			ListObjects listO = new ListObjects(childText, groupPosition, childPosition, true, isLastChild,
					convertView);
			listO.setGroupName(parentItems.get(groupPosition));
			convertView.setFocusable(true);

			addItem.setTag(listO);
			subtractItem.setTag(listO);
			convertView.setTag(listO);
			txtListChild.setText(childText);

			addItem.setOnClickListener(mOnClickListener);
			subtractItem.setOnClickListener(mOnClickListener);
			convertView.setOnClickListener(mOnClickListener);

		}

		return convertView;
	}

	/**
	 * Returns false in every case.
	 */
	public boolean setIsShowing(String itemName, boolean isShowing) {
		this.mIsShowing.put(itemName, isShowing);
		return false;
	}

	public int getChildType(int groupPosition, int childPosition) {
		return super.getChildType(groupPosition, childPosition);
	}

	public int getChildrenCount(int groupPosition) {
		child = (ArrayList<String>) childItems.get(groupPosition);
		return child.size();
	}

	/**
	 * Returns the whole list of titles, not the entry at groupPosition.
	 */
	public Object getGroup(int groupPosition) {
		return this.parentItems;
	}

	public int getGroupCount() {
		return this.parentItems.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams") public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = this.parentItems.get(groupPosition);
		ListObjects listO = new ListObjects(headerTitle, groupPosition, 0, false, false);
		// Unlike child rows, group headers reuse convertView when one is passed in.
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_group, null);
		}

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);
		lblListHeader.setOnClickListener(mOnClickListener);

		LinearLayout rLExpended = (LinearLayout) convertView.findViewById(R.id.rLExpendedGroup);
		// The expanded-group section of the header layout is hidden on every draw.
		rLExpended.setVisibility(View.GONE);



		// The tag records the expanded state so the click listener can read it.
		listO.setExpanded(isExpanded);

		convertView.setTag(listO);
		lblListHeader.setTag(listO);

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// / PACKING SPECIFIC OPTIONS

	public void removeSelected() {
		// For each selected entry, its stored group position picks the group list, and the name is
		// found again with indexOf because positions may have shifted since it was selected. The
		// name must still be in that group, since remove(-1) throws.
		Set<String> names = selectedItems.keySet();
		// Needs at least one category. cName is used only in the log line below.
		String cName = originalList.getCategoriesNames().get(0);
		for (String key : names)
		{

			ListObjects lO = selectedItems.get(key);
			combinedList.removeItem(lO.getName());
			// The item is fetched from originalList before it is removed there, since getItem
			// needs it to be present.
			originalList.getItem(lO.getName()).unpinInBackground("BaseListItems");
			originalList.removeItem(lO.getName());

			child = (ArrayList<String>) childItems.get(lO.getGroupPos());
			int realPos = child.indexOf(lO.getName());

			child.remove(realPos);
		}

		Log.d("TESTING", "cName " + cName + " " + originalList.getCategorySize(cName));

		// Persists the trimmed originalList under the label "BaseList" once all removals are done.
		CalleRiaActions.pinPackListAndItemsToParse("BaseList", originalList, null);
	}

	public boolean toggleEditMode() {
		showEditOptoins = !showEditOptoins;
		return showEditOptoins;
	}

	/**
	 * Toggles the tag's name in selectedItems and sets the matching background. Returns true only
	 * when the tap removed an existing selection.
	 */
	public boolean selectItem(View v) {
		ListObjects lO = (ListObjects) v.getTag();
		boolean deselected = false;
		if ( !selectedItems.containsKey(lO.getName()) ) {
			selectedItems.put(lO.getName(), lO);
			v.setBackgroundResource(R.drawable.selected_item_back);
		} else {
			selectedItems.remove(lO.getName());
			v.setBackgroundResource(R.drawable.items_back);
			deselected = true;
		}
		return deselected;
	}
}
