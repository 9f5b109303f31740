/*
 * Backs an expandable list of shopping item names grouped under titles, with prices and group
 * deletion added. Rows read their quantity from combinedList and their unit price from pricedList,
 * which the constructor fetches once from StaticData.sLists. The quantity drives fading of the
 * quantity and minus controls, tracked per name in mIsShowing. Rows, buttons and headers all carry
 * ListObjects tags and share one click listener. Selected names collect in selectedItems until
 * removeSelected deletes them from both lists and the group arrays, then saves originalList with a
 * SaveShoppingData task.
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

import com.calleria.shopping.ShopList;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ShoppingChooserAdapter extends BaseExpandableListAdapter {
	/**
	 * parentItems and childItems are parallel lists: index x of childItems holds the names under
	 * title x. Each entry must be an ArrayList<String> for the casts to work.
	 */
	private ArrayList<String> parentItems;
	private ArrayList<Object> childItems;
	private Context _context;
	/**
	 * Scratch reference that each method reassigns to the group list it is working on before using
	 * it.
	 */
	private ArrayList<String> child;
	/**
	 * When true, the last row of each group is drawn as an add-item button; toggleEditMode flips
	 * it.
	 */
	public boolean showEditOptoins = false;
	/**
	 * Maps each name to a running id. For a name that appears in two groups, the later
	 * occurrence's id wins.
	 */
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	HashMap<String, Boolean> mIsShowing = new HashMap<String, Boolean>();
	public HashMap<String, ListObjects> selectedItems = new HashMap<String, ListObjects>();
	/**
	 * Controls only whether group headers show their delete button. It is separate from
	 * showEditOptoins, which controls the add-item rows.
	 */
	public boolean mEditMode = false;

	View.OnClickListener mOnClickListener;

	ShopList combinedList;
	ShopList originalList;
	/**
	 * Source of unit prices, looked up by name. It must be non-null when child rows are drawn.
	 */
	ShopList pricedList;
	Locale locale = Locale.getDefault();

	private static final int FADE_DURATION = 350;
	String itemAnimating;

	public ShoppingChooserAdapter(Context context, ArrayList<String> parents, ArrayList<Object> childern,
			View.OnClickListener mOnClickListener, ShopList combinedList, ShopList originalList) {
		this._context = context;
		this.parentItems = parents;
		this.childItems = childern;
		this.mOnClickListener = mOnClickListener;
		int ids = 0;
		this.combinedList = combinedList;
		this.originalList = originalList;

		// GIVE EVERY ITEM AN ID AND MARK ITS QUANTITY CONTROLS AS NOT SHOWING.
		for (int x = 0; x < ShoppingChooserAdapter.this.parentItems.size(); x++) {
			this.child = (ArrayList<String>) this.childItems.get(x);
			for (int i = 0; i < this.child.size(); i++) {
				this.mIdMap.put(this.child.get(i), ids);
				this.mIsShowing.put(this.child.get(i), false);
				ids++;
			}
		}

		// The list is looked up by a string resource key. If StaticData.sLists has no such entry,
		// this field stays null and getChildView throws at contains.
		this.pricedList = StaticData.sLists.get(context.getString(R.string.shop_priced_list));

	}

	/**
	 * Takes the child position first and the group second. The name must have been present at
	 * construction, or unboxing the null throws.
	 */
	public long getItemId(int position, int groupPos) {
		this.child = (ArrayList<String>) this.childItems.get(groupPos);
		return this.mIdMap.get(this.child.get(position));
	}

	public void removeChild(int groupPosition, int childPosition) {
		this.child = (ArrayList<String>) this.childItems.get(groupPosition);
		this.child.remove(childPosition);
		this.notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		this.child = (ArrayList<String>) this.childItems.get(groupPosition);
		return this.child.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are positions, not the mIdMap ids, so hasStableIds returns false.
		return childPosition;
	}

	@SuppressLint("InflateParams") @Override public View getChildView(final int groupPosition,
			final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// In edit mode the group's last position becomes the add-item button in place of its
		// child.
		if ( ( this.showEditOptoins ) && ( isLastChild ) ) {
			convertView = inflater.inflate(R.layout.list_additem, null);
			ListObjects lO = new ListObjects(groupPosition, true, true);
			ImageButton addItem = (ImageButton) convertView.findViewById(R.id.ibList_AddItem);
			addItem.setTag(lO);
			addItem.setOnClickListener(this.mOnClickListener);

		} else {

			this.child = (ArrayList<String>) this.childItems.get(groupPosition);

			final String childText = this.child.get(childPosition);
			// childText must already be in mIsShowing; a name added to a group afterwards makes
			// the unboxing throw.
			final boolean isShowing = this.mIsShowing.get(childText);
			// A new row is inflated on every call, so convertView is not reused for children.
			convertView = inflater.inflate(R.layout.list_item, null);
			TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

			// IF ITEM SELECTED SET BACKGROUND TO SHOW THE SELECTION.
			if ( !this.selectedItems.containsKey(childText) ) {
				convertView.setBackgroundResource(R.drawable.items_shop_back);
			} else {
				convertView.setBackgroundResource(R.drawable.selected_item_back);
			}

			TextView itemPrice = (TextView) convertView.findViewById(R.id.tvChooserPrice);

			TextView quantity = (TextView) convertView.findViewById(R.id.tvItemQuantity);
			int itemQuantity = this.combinedList.getItemQuantity(childText);
			ImageButton addItem = (ImageButton) convertView.findViewById(R.id.ibDialog_add);
			ImageButton subtractItem = (ImageButton) convertView.findViewById(R.id.ibDialog_subtract);

			// SHOW PLUS ITEM WITH NO QUANTITY OPTION TO ADD ITEMS TO CHOOSEN LIST
			addItem.setVisibility(View.VISIBLE);
			if ( itemQuantity > 0 ) {
				// Fade-in case: going from 0 to 1 fades the controls in from alpha 0.2 over 350
				// ms; going from 1 to 2 finds them already showing and skips the fade.
				if ( ( !isShowing ) && ( itemQuantity <= 1 ) ) {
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
							// The name is marked as showing only when the fade ends, so a redraw
							// during the fade still sees it as hidden.
							setIsShowing(childText, true);
						}
					});

					quantity.startAnimation(animation);
					subtractItem.startAnimation(animation);
					this.itemAnimating = childText;
				}
				quantity.setVisibility(View.VISIBLE);
				quantity.setText(String.valueOf(itemQuantity));

				subtractItem.setVisibility(View.VISIBLE);
			} else {
				// Fade-out case: the quantity is 0 but the controls were last shown, for example
				// after subtracting from 1 to 0.
				if ( isShowing ) {

					final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f); // Change alpha
																						// from fully
																						// visible to
																						// invisible
					animation.setDuration(FADE_DURATION);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// The flag is cleared at the start of the fade so that later redraws
							// do not repeat it.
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

			// One shared ListObjects tag on the row and both buttons lets the single listener
			// identify the item.
			ListObjects listO = new ListObjects(childText, groupPosition, childPosition, true, isLastChild,
					convertView);
			listO.setGroupName(this.parentItems.get(groupPosition));
			convertView.setFocusable(true);

			addItem.setTag(listO);
			subtractItem.setTag(listO);
			convertView.setTag(listO);
			txtListChild.setText(childText);

			double price = 0d;
			// The symbol comes from the default locale's currency. Currency.getInstance throws
			// IllegalArgumentException when that locale's country is not supported.
			Currency currency = Currency.getInstance(Locale.getDefault());
			// Names missing from pricedList keep a price of 0, which hides the price label below.
			if ( this.pricedList.contains(childText) ) {
				price = this.pricedList.getItemPrice(childText);
			}

			if ( price > 0d ) {
				itemPrice.setVisibility(View.VISIBLE);

				String priceText;
				// For more than one unit the label shows the total in parentheses before the unit
				// price: price 2.5 and quantity 3 give symbol + "(7.50)2.5". The total uses
				// Locale.US, so it always has a dot and two decimals.
				if ( itemQuantity > 1 ) {
					double calcedPrice = price * itemQuantity;
					String formattedPrcie = String.format(Locale.US, "%.2f", calcedPrice);
					priceText = currency.getSymbol() + "(" + formattedPrcie + ")" + price;
				} else {
					// A single unit shows the raw double text, so 2.5 reads "2.5" and 3.0 reads
					// "3.0".
					priceText = currency.getSymbol() + String.valueOf(price);
				}
				itemPrice.setText(priceText);
			} else {
				itemPrice.setVisibility(View.GONE);
			}
			addItem.setOnClickListener(this.mOnClickListener);
			subtractItem.setOnClickListener(this.mOnClickListener);
			convertView.setOnClickListener(this.mOnClickListener);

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

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return super.getChildType(groupPosition, childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		this.child = (ArrayList<String>) this.childItems.get(groupPosition);
		return this.child.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the whole list of titles, not the entry at groupPosition.
		return this.parentItems;
	}

	@Override
	public int getGroupCount() {
		return this.parentItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams") @Override public View getGroupView(final int groupPosition,
			boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = this.parentItems.get(groupPosition);
		ListObjects listO = new ListObjects(headerTitle, groupPosition, 0, false, false);
		// Unlike child rows, group headers reuse convertView when one is passed in.
		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_group, null);
		}

		ImageButton deleteButton = (ImageButton) convertView.findViewById(R.id.ibDeleteGroup);
		// The delete button gets the listener only while mEditMode is true; otherwise it is
		// hidden.
		if ( this.mEditMode ) {
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setOnClickListener(this.mOnClickListener);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
		convertView.setBackgroundResource(R.drawable.items_shop_title_back);

		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);
		lblListHeader.setOnClickListener(this.mOnClickListener);

		LinearLayout rLExpended = (LinearLayout) convertView.findViewById(R.id.rLExpendedGroup);
		rLExpended.setVisibility(View.GONE);

		listO.setExpanded(isExpanded);

		convertView.setTag(listO);
		lblListHeader.setTag(listO);
		// The header, its title and its delete button share one tag, so the listener can read the
		// group position from any of them.
		deleteButton.setTag(listO);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void removeSelected() {
		// For each selected entry, its stored group position picks the group list, and indexOf
		// finds the name's current index. The name must still be in that group, or remove(-1)
		// throws.
		Set<String> names = this.selectedItems.keySet();
		// Needs at least one category. cName is used only in the log line below.
		String cName = this.originalList.getCategoriesNames().get(0);
		for (String key : names)
		{

			ListObjects lO = this.selectedItems.get(key);
			this.combinedList.removeItem(lO.getName());
			this.originalList.removeItem(lO.getName());

			this.child = (ArrayList<String>) this.childItems.get(lO.getGroupPos());
			int realPos = this.child.indexOf(lO.getName());

			this.child.remove(realPos);
		}

		Log.d("TESTING", "cName " + cName + " " + this.originalList.getCategorySize(cName));
		// The save task runs once, after every selected name has been removed.
		CalleRiaActions.SaveShoppingData sData = new CalleRiaActions.SaveShoppingData();
		sData.execute(this.originalList);
	}

	public boolean toggleEditMode() {
		this.showEditOptoins = !this.showEditOptoins;
		return this.showEditOptoins;
	}

	/**
	 * Toggles the tag's name in selectedItems and sets the matching background. Returns true only
	 * when the tap removed an existing selection.
	 */
	public boolean selectItem(View v) {
		ListObjects lO = (ListObjects) v.getTag();
		boolean deselected = false;
		if ( !this.selectedItems.containsKey(lO.getName()) ) {
			this.selectedItems.put(lO.getName(), lO);
			v.setBackgroundResource(R.drawable.selected_item_back);
		} else {
			this.selectedItems.remove(lO.getName());
			v.setBackgroundResource(R.drawable.items_shop_back);
			deselected = true;
		}
		return deselected;
	}

	/**
	 * Removes the child list and the title at the same index, which keeps the two parallel lists
	 * aligned.
	 */
	public void removeGroup(int groupPos) {
		this.childItems.remove(groupPos);
		this.parentItems.remove(groupPos);

	}

}
