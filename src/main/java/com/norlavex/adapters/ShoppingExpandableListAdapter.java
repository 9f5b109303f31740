/*
 * Turns category names (groups) and per-category lists of item names (children) into expandable
 * list rows, and keeps two ShopList objects in step with those lists: originalList, which supplies
 * each row's status, quantity and price, and combinedList. The constructor numbers every child
 * name into mIdMap and fetches a priced list from StaticData for the prices of new items. The
 * editing methods change the child ArrayLists and both ShopLists together. Each row view is tagged
 * with a ListObjects, so the click, touch and long-click listeners handed in by the caller can
 * tell which item or group was hit. notifyDataSetChanged also reports to the hosting context
 * through comm.
 */
package com.norlavex.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calleria.shopping.ShopCommunicator;
import com.calleria.shopping.ShopItem;
import com.calleria.shopping.ShopList;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ShoppingExpandableListAdapter extends BaseExpandableListAdapter
		implements Animation.AnimationListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * mIdMap holds a numeric id per item name. mIsShowing holds a per-name flag that only
	 * setIsShowing and onAnimationEnd write.
	 */
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	HashMap<String, Boolean> mIsShowing = new HashMap<String, Boolean>();
	
	final String TAG= "expandablelistAdapter";


	/**
	 * Keyed by item name. selectItem fills and empties it, getChildView reads it for the row
	 * background, and the bulk remove and move methods walk it.
	 */
	public HashMap<String, ListObjects> selectedItems = new HashMap<String, ListObjects>();
	
	public boolean showEditOptoins = false;
	
	/**
	 * Scratch reference that methods point at the group they work on before using it; it carries
	 * nothing from one call to the next.
	 */
	private ArrayList<String> child;
	
	String itemAnimating;
	
	private boolean categoryMode;
	/**
	 * Only the value 2 is tested, in getGroupView.
	 */
	private int listShowMode;
	private Context _context;
	private ArrayList<String> parentItems;
	/**
	 * Index-aligned with parentItems: element x is the ArrayList<String> of item names for group
	 * x, so both lists must always be inserted into and removed from at the same index.
	 */
	private ArrayList<Object> childItems;
	View.OnClickListener mOnClickListener;
	ShopList combinedList;
	ShopList originalList;
	View.OnLongClickListener mLongClickListener;
	TextWatcher mWatcher;
	TextView.OnEditorActionListener mEditorListener;
	View.OnTouchListener mTouchListener;
	CompoundButton.OnCheckedChangeListener mCheckChangeListener;
	ShopList pricedList;
	
	public ShoppingExpandableListAdapter(Context context,
			ArrayList<String> parents,
			ArrayList<Object> childern,
			View.OnTouchListener mTouchListener,
			ShopList combinedList,
			ShopList originalList,
			View.OnClickListener mOnClickListener,
			View.OnLongClickListener mLongClickListener,
			TextWatcher textWatcher,
			boolean categoryMode,
			int listShowMode,
			TextView.OnEditorActionListener mEditor) {
		
		_context = context;
		parentItems = parents;
		childItems = childern;
		this.mOnClickListener = mOnClickListener;
		this.combinedList = combinedList;
		this.originalList = originalList;
		this.categoryMode = categoryMode;
		this.listShowMode = listShowMode;
		this.mLongClickListener = mLongClickListener;
		this.mWatcher = textWatcher;
		this.mEditorListener = mEditor;
		
		// Ids run in order across all groups; for example, groups [Dairy: milk, eggs] and [Home:
		// soap] give milk 0, eggs 1, soap 2. A name that appears twice keeps the later id.
		int ids = 0;
		for (int x = 0; x<parentItems.size();x++){
			child = (ArrayList<String>)childItems.get(x);
			for(int i =0; i < child.size(); i++){
				mIdMap.put(child.get(i), ids);
				mIsShowing.put(child.get(i), false);
				ids++;		
			}
		}
		this.mTouchListener = mTouchListener;
		
		// addItem reads this list to give a new item a known price.
		this.pricedList = StaticData.sLists.get(context.getString(R.string.shop_priced_list));
		
		// The context must implement ShopCommunicator, or this cast throws ClassCastException at
		// construction.
		comm = (ShopCommunicator) context;
	}
	
	ArrayAdapter<String> textCompleteAdapter;
	
	public void setAdapter(ArrayAdapter<String> adapter){
		textCompleteAdapter = adapter;	
	}
	
	
	ShopCommunicator comm;
	/**
	 * Last add-item field the user touched; it loses touch focusability when another one is
	 * touched, so only one header field takes focus from touch at a time.
	 */
	AutoCompleteTextView prevACTV; 
	Locale locale = Locale.getDefault();
	
	/**
	 * Toggles selection by item name and swaps the row background to match; returns true when the
	 * item was already selected and is now deselected.
	 */
	public boolean selectItem(View v){
		boolean alreadySelected = false;
		ListObjects lO = (ListObjects) v.getTag();
		if(!selectedItems.containsKey(lO.getName())){
			selectedItems.put(lO.getName(),lO);
			v.setBackgroundResource(R.drawable.selected_item_back);
		}
		else{
			selectedItems.remove(lO.getName());
			v.setBackgroundResource(R.drawable.items_shop_back);
			alreadySelected = true;
		}
		return alreadySelected;	
	}
	
	
	/**
	 * An out-of-range position, or a name never put in mIdMap (an item renamed in the edit
	 * dialog), gives 0.
	 */
	public long getItemId(int position, int groupPos) {
		// mIdMap.get gives null for an unknown name, and unboxing that null into long throws the
		// NullPointerException caught below.
		child = (ArrayList<String>)childItems.get(groupPos);
		 long id = 0;
		try{
			 id = mIdMap.get(child.get(position));	
		}catch(IndexOutOfBoundsException | NullPointerException e){
			e.printStackTrace();
		}
		 
		return id;
	}

	/**
	 * The new name goes at the top of its group. Its id is computed before the put, so with 3
	 * names already mapped it gets 2.
	 */
	public void addItem(int groupPosition, String itemName, int quantity){
		child = (ArrayList<String>)childItems.get(groupPosition);
		mIdMap.put(itemName, mIdMap.size()-1);
		mIsShowing.put(itemName,false);
		String categoryName = parentItems.get(groupPosition);
		
		int quantityToAdd = quantity;
		child.add(0,itemName);
		double price=0;
		
		// The price comes from the priced list when it has the name and is 0 otherwise; it is then
		// written into both lists. This method does not call notifyDataSetChanged.
		if(pricedList.contains(itemName))
			price = pricedList.getItemPrice(itemName);
		
		combinedList.addItem(itemName, categoryName, quantityToAdd);
		originalList.addItem(itemName, categoryName, quantityToAdd);
		
		combinedList.setItemPrice(itemName, price);
		originalList.setItemPrice(itemName, price);
		
	
	}
	
	/**
	 * Inserts the empty group at index 0 of both adapter lists, keeping them aligned, and
	 * registers it in both ShopLists.
	 */
	public void addCategory(String groupName){
		
		List<String> newItems = new ArrayList<String>();
		childItems.add(0,newItems);
		parentItems.add(0, groupName);
		
		originalList.addCategory(groupName);		
		combinedList.addCategory(groupName);
	}

	/**
	 * Same as addCategory(String), but the group is inserted at the given index.
	 */
	public void addCategory(int position, String groupName){
		
		List<String> newItems = new ArrayList<String>();
		childItems.add(position,newItems);
		parentItems.add(position, groupName);
		
		originalList.addCategory(groupName);		
		combinedList.addCategory(groupName);
	}

	// Flips the item's status in the full list and drops it from the shown list only.
	public void removeChild(int groupPosition, int childPosition){
		// The status is inverted, not set, so calling this on an already checked item unchecks it
		// in originalList.
		child = (ArrayList<String>)childItems.get(groupPosition);
		String itemName = child.get(childPosition);
		
		originalList.getItem(itemName).setStatus(!originalList.getItem(itemName).getStatus());
		combinedList.removeItem(itemName);
		child.remove(childPosition);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Changes only the adapter's list: both ShopLists are left as they are and no refresh is
	 * requested.
	 */
	public void removeChildFromAdapter(int groupPosition, int childPosition){
		child = (ArrayList<String>)childItems.get(groupPosition);
		child.remove(childPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		child = (ArrayList<String>)childItems.get(groupPosition);
		return child.get(childPosititon);
	}

	/**
	 * Returns the position, not the id from mIdMap, so child ids change when rows shift and
	 * hasStableIds reports false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent){
		// The name's quantity, status and price are all read from originalList, so the name must
		// exist there.
		child = (ArrayList<String>)childItems.get(groupPosition);
		String childText= child.get(childPosition);
		int itemQuantity = originalList.getItemQuantity(childText);
		// A recycled view still shows the previous item's state, so every widget below is set
		// again on each call.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.show_list_item, null);
		}
		if (!selectedItems.containsKey(childText))
			convertView.setBackgroundResource(R.drawable.items_shop_back);
		else{
			convertView.setBackgroundResource(R.drawable.selected_item_back);
		}
		
		ImageView baseStatus = (ImageView) convertView.findViewById(R.id.ivBaseListStatus);
		TextView itemPrice  = (TextView) convertView.findViewById(R.id.tvItemPrice);
		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbCheckItems);
		ImageView delIcon = (ImageView)convertView.findViewById(R.id.ivDelete_item);
		ImageView editIcon = (ImageView)convertView.findViewById(R.id.ivEditItem);
		
		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
		
		baseStatus.setVisibility(View.GONE);
		itemPrice.setVisibility(View.VISIBLE);
		// In edit mode the delete and edit icons take the checkbox's place and share the caller's
		// click listener.
		if(showEditOptoins){
			delIcon.setVisibility(View.VISIBLE);
			editIcon.setVisibility(View.VISIBLE);
			cb.setVisibility(View.GONE);
			delIcon.setOnClickListener(mOnClickListener);
			editIcon.setOnClickListener(mOnClickListener);
		}
		else{
			cb.setVisibility(View.VISIBLE);
			delIcon.setVisibility(View.GONE);
			editIcon.setVisibility(View.GONE);
		}
		
		String groupName = parentItems.get(groupPosition);
		
		// This tag is attached to the row and to every clickable part of it, so the shared
		// listeners can recover the item name, group and positions.
		ListObjects lO = new ListObjects(childText, groupName, 
				groupPosition, childPosition, true, isLastChild, convertView);
		
		lO.setQuantity(itemQuantity);
		
		convertView.setFocusable(true);
		convertView.setTag(lO);
	
		// For example, quantity 3 shows "milk (3)", while quantity 1 shows just the name.
		if(itemQuantity>1)
			txtListChild.setText(childText + " ("+itemQuantity+")");
		else
			txtListChild.setText(childText);
		
		boolean status = this.originalList.getItem(childText).getStatus();
		// Checked items are struck through, bold and green. The else branch clears both flags with
		// AND-NOT, so a recycled row loses them.
		if(status){
			txtListChild.setPaintFlags(txtListChild.getPaintFlags() 
					| Paint.STRIKE_THRU_TEXT_FLAG |Paint.FAKE_BOLD_TEXT_FLAG );
			
			txtListChild.setTextColor(Color.rgb(0, 160, 10));
			
			cb.setChecked(true);


		}
		else{
			txtListChild.setPaintFlags(txtListChild.getPaintFlags() 
					& ~Paint.STRIKE_THRU_TEXT_FLAG 
					& ~Paint.FAKE_BOLD_TEXT_FLAG );
			txtListChild.setTextColor(Color.BLACK);

			cb.setChecked(false);
		}
		
		
		Currency currency = Currency.getInstance(Locale.getDefault());
		double price = originalList.getItemPrice(childText);
		String priceText;
		// A quantity above 1 with a positive price shows the line total first. For example, price
		// 2.5 with quantity 3 shows "<symbol> (7.50)2.5".
		if(itemQuantity>1 && (price>0)){
			double sumPrice = price * itemQuantity;
			
			// Locale.US keeps a dot as the decimal separator whatever the device locale.
			String formattedPrcie = (String.format(Locale.US, "%.2f", sumPrice));
			Log.d("TESTING","formatted price is : "+formattedPrcie);
			
			priceText = currency.getSymbol()+" ("+formattedPrcie + ")"+String.valueOf(price);
		}
		else
			priceText =currency.getSymbol()+String.valueOf(price);
		
		itemPrice.setText(priceText);
		itemPrice.setTag(lO);
		
		itemPrice.setOnTouchListener(mTouchListener);
		itemPrice.setOnClickListener(mOnClickListener);
		cb.setOnClickListener(mOnClickListener);
		// A plain row click goes to this adapter's empty onClick, while clicks on the text, price
		// and checkbox reach the caller's listener.
		convertView.setOnClickListener(this);
		delIcon.setTag(lO);
		editIcon.setTag(lO);
		txtListChild.setTag(lO);
		cb.setTag(lO);
		
		txtListChild.setOnTouchListener(mTouchListener);
		txtListChild.setOnClickListener(mOnClickListener);
		convertView.setOnTouchListener(mTouchListener);
		txtListChild.setOnLongClickListener(mLongClickListener);
		
		convertView.setOnLongClickListener(mLongClickListener);
		return convertView;
	}
	
	/**
	 * Always returns false, whatever was stored.
	 */
	public boolean setIsShowing(String itemName, boolean isShowing){
		mIsShowing.put(itemName,isShowing);
		return false;
		
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		child = (ArrayList<String>)childItems.get(groupPosition);
		return child.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns the whole list of group names for any position.
		return parentItems;
	}

	@Override
	public int getGroupCount() {
		return parentItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		String headerTitle = parentItems.get(groupPosition);
		
		ListObjects lO = new ListObjects(headerTitle, groupPosition, 0, false, false);
		
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group, null);
		}
		convertView.setBackgroundResource(R.drawable.items_shop_title_back);
		
		ImageButton chooseFromList = (ImageButton) convertView.findViewById(R.id.ibList_ChooseFromList);

		int allItems;
		int hiddenItems = 0;
		// In category mode the total is that category's size in originalList; otherwise it is the
		// size of all of originalList, and the choose-from-list button is shown.
		if(categoryMode){
			chooseFromList.setVisibility(View.GONE);
			allItems = this.originalList.getCategorySize(headerTitle);
		}else{
			chooseFromList.setVisibility(View.VISIBLE);
			chooseFromList.setOnClickListener(mOnClickListener);
			allItems = this.originalList.size();
		}
		
		
		child = (ArrayList<String>)childItems.get(groupPosition);

		// Mode 2 counts checked items among those shown; otherwise counts items not shown.
		if(this.listShowMode !=2){
			// For example, with 5 items in total and 3 in the group, (3 - 5) * -1 = 2, so the
			// header reads "Fruit (2/5)".
			hiddenItems = (child.size() - allItems)*-1;
		}else{
			for(int i=0; i<child.size();i++){
				if(originalList.getItemStatus(child.get(i)))
					hiddenItems++;
			}
		}
		

		final ImageButton addQuantity = (ImageButton) convertView.findViewById(R.id.tvAddQuantity);
		final ImageButton subtractQuantity = (ImageButton) convertView.findViewById(R.id.tvSubtractQunatity);
		final TextView quantity = (TextView) convertView.findViewById(R.id.tvGroup_quantity);
		
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		
		lblListHeader.setText(headerTitle + " (" + hiddenItems + "/" + allItems + ")");
		
		lblListHeader.setOnClickListener(mOnClickListener);
		lblListHeader.setFocusable(false);
		lblListHeader.setFocusableInTouchMode(false);
		
		final MyAutoCompleteTextView addItem = (MyAutoCompleteTextView) convertView
				.findViewById(R.id.actvAddItem);
		// Sets the field's textType to 0 before the listeners are attached.
		addItem.textType=0;
		addItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Each focus change of the add-item field is reported to the host through comm.
				comm.responedEditTextFocusChanged(hasFocus);
			}
		});
		ImageButton button = (ImageButton) convertView
				.findViewById(R.id.ibItem_AddItem);

		LinearLayout grid = (LinearLayout) convertView
				.findViewById(R.id.rLExpendedGroup);

		if (isExpanded) {
			grid.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			addItem.setVisibility(View.VISIBLE);
			addItem.setAdapter(textCompleteAdapter);

			// A recycled header already has the watcher; it is added once per view.
			addItem.removeTextChangedListener(mWatcher);
			addItem.addTextChangedListener(mWatcher);
			addItem.setOnEditorActionListener(mEditorListener);
			// Lets focusable children such as the add-item field take focus before the list
			// itself.
			parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			addItem.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the touch to the field's normal handling once
					// focusability has been moved to it.
					if(prevACTV!=null)
						prevACTV.setFocusableInTouchMode(false);
					
					addItem.setFocusableInTouchMode(true);
					prevACTV = addItem;
					return false;
				}
			});
			
			quantity.setVisibility(View.VISIBLE);
			
			// Opens a picker from 1 to 99, seeded from the current text; only OK writes the chosen
			// number back.
			quantity.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    AlertDialog.Builder ab = new AlertDialog.Builder(_context);
				    
				    final NumberPicker numberPicker = new NumberPicker(_context);
				    numberPicker.setMaxValue(99);
				    numberPicker.setMinValue(1);
				    numberPicker.setValue(Integer.parseInt(quantity.getText().toString()));
				    numberPicker.setWrapSelectorWheel(true);
					
					
					// The picked value is read only when OK is pressed, so this listener has
					// nothing to do.
					numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
						
						@Override
						public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
							
						}
					});
				    
					ab.setView(numberPicker);
					
					ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int itemQuantity = numberPicker.getValue();
							quantity.setText("" + itemQuantity);
						}
					});
					ab.setNegativeButton(R.string.cancel, null);
					ab.show();
				}
			});

		} else {
			// A collapsed group hides the add-item field, its button and the quantity.
			grid.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			addItem.setVisibility(View.GONE);

			quantity.setVisibility(View.GONE);

		}
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbCheckAll);
		RelativeLayout groupNameLayout = (RelativeLayout) convertView.findViewById(R.id.rLGroupNameLayout);
		
		// The check-all box appears only when edit mode and category mode are both on.
		if(showEditOptoins && categoryMode){
			cb.setVisibility(View.VISIBLE);
			cb.setOnClickListener(mOnClickListener);
		}else{
			cb.setVisibility(View.GONE);
			
		}
		if(categoryMode)
			groupNameLayout.setVisibility(View.VISIBLE);
		else
			groupNameLayout.setVisibility(View.GONE);

		lO.setEditText(addItem);
		button.setOnClickListener(mOnClickListener);

		// Plus has no upper bound, unlike the picker's 99. Minus stops at 1, so 1 stays 1.
		addQuantity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int changeQuantity = Integer.parseInt(quantity.getText().toString());
				changeQuantity++;
				quantity.setText(String.valueOf(changeQuantity));
			}
		});
		
		subtractQuantity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int changeQuantity = Integer.parseInt(quantity.getText().toString());
				if(changeQuantity>1)
					changeQuantity--;
				quantity.setText(String.valueOf(changeQuantity));
			}
		});

		// The tag also carries the quantity TextView and the add-item field, so the caller's
		// add-button listener can read what was typed.
		lO.setExpanded(isExpanded);
		lO.setTextView(quantity);
		lO.setView(convertView);
		
		cb.setTag(lO);
		button.setTag(lO);
		convertView.setTag(lO);
		lblListHeader.setTag(lO);
		addItem.setTag(lO);
		
		lblListHeader.setOnLongClickListener(mLongClickListener);
		addItem.setOnLongClickListener(mLongClickListener);

		return convertView;
	}

	/**
	 * Only the adapter lists change; both ShopLists keep the category and its items.
	 */
	public void removeGroup(int groupPos){
		childItems.remove(groupPos);
		parentItems.remove(groupPos);
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Marks the item named by itemAnimating as showing.
		setIsShowing(this.itemAnimating, true);
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
	}
	
	public boolean toggleEditMode(){
		// Returns the new mode; the caller must refresh the list for rows to show it.
		showEditOptoins = !showEditOptoins;
		return showEditOptoins;
	}
	
	public void removeSelected(){
		// Each selected item is found in its group through the group position stored at selection
		// time. If the name is not in that group, indexOf gives -1 and remove throws
		// IndexOutOfBoundsException. selectedItems is not cleared here.
		Set<String> names = selectedItems.keySet();
		for(String key : names){
			ListObjects lO = selectedItems.get(key);
			combinedList.removeItem(lO.getName());
			originalList.removeItem(lO.getName());
		
			child = (ArrayList<String>)childItems.get(lO.getGroupPos());
			int realPos = child.indexOf(lO.getName());
			child.remove(realPos);
		}
	}
	
	/**
	 * Deletes every item whose status in originalList is true, from both ShopLists and from its
	 * group.
	 */
	public void removeChecked(){
		for(int i=0;i<childItems.size();i++){
		
			child = (ArrayList<String>)childItems.get(i);
			Log.d(TAG,"child size is: "+child.size());
			// The loop walks a copy, because removing from the list being iterated would throw
			// ConcurrentModificationException.
			List<String> names = new ArrayList<String>(child);
			for(String s : names){
				
				if(originalList.getItemStatus(s)){
					combinedList.removeItem(s);
					originalList.removeItem(s);
					child.remove(s);
				}
			}
		}
	}
	
	/**
	 * Moves each selected item to the end of the named group and skips items already in it. Each
	 * ShopList gets its own ShopItem copy. If the name is not in parentItems, position is -1 and
	 * get throws.
	 */
	public void changeCagtegoryForSelected(String newGroupName){
		Set<String> names = selectedItems.keySet();
		ShopItem item;
		int position = parentItems.indexOf(newGroupName);
		
		for(String key : names){
			ListObjects lO = selectedItems.get(key);
			if(lO.getGroupName().equals(newGroupName))
				continue;
			String itemName = lO.getName();
			item = new ShopItem(originalList.getItem(itemName));

			combinedList.removeItem(itemName);
			originalList.removeItem(itemName);

			child = (ArrayList<String>)childItems.get(lO.getGroupPos());
			int realPos = child.indexOf(lO.getName());
			child.remove(realPos);
		
			item.setCategoryName(newGroupName);
			originalList.addItem(item,newGroupName);
			item = new ShopItem(item);
			combinedList.addItem(item,newGroupName);
			
			child = (ArrayList<String>)childItems.get(position);
			child.add(key);
		}
	}
	
	/**
	 * Renames a category by moving each of its items in originalList to the new name. An item is
	 * re-added to combinedList only if it was there before. The name is then replaced in place in
	 * parentItems, so the child list stays valid.
	 */
	public void changeCagtegory(String groupName, String newGroupName){
			
			Set<String> newNames = originalList.getCategory(groupName).keySet();
			// The names are copied first because the loop removes these same items from
			// originalList.
			List<String> names = new ArrayList<String>();
			names.addAll(newNames);
			ShopItem item;
			int prevPosition = parentItems.indexOf(groupName);
					
			for(int i = 0; i<names.size(); i++){
				String key = names.get(i);
				boolean existInView=false;
				item = new ShopItem(originalList.getItem(key));
				
				if(combinedList.contains(key)){
					existInView =true;
					combinedList.removeItem(key);
				}
				originalList.removeItem(key);		

			
				item.setCategoryName(newGroupName);
				originalList.addItem(item,newGroupName);
				
				if(existInView){
					item = new ShopItem(item);
					combinedList.addItem(item,newGroupName);
				}
			}
			originalList.removeCategory(groupName);
			parentItems.set(prevPosition, newGroupName);
		
	}
	
	/**
	 * Both ShopLists always get the move, but the rows move between groups only in category mode.
	 */
	public void changeCagtegory(ListObjects lO, String newGroupName){
		

		int position = parentItems.indexOf(newGroupName);
		String itemName = lO.getName();
		
		ShopItem item = new ShopItem(originalList.getItem(itemName));
		
		combinedList.removeItem(itemName);
		originalList.removeItem(itemName);
	
	
		item.setCategoryName(newGroupName);
		
		originalList.addItem(item,newGroupName);

		item = new ShopItem(item);

		combinedList.addItem(item,newGroupName);

		if(this.categoryMode){
			child = (ArrayList<String>)childItems.get(lO.getGroupPos());
			
			int realPos = child.indexOf(lO.getName());
			
			child.remove(realPos);

			child = (ArrayList<String>)childItems.get(position);
			child.add(itemName);
		}
	}
	
	public void deleteChild(int groupPosition, int childPosition){
		
		// Unlike removeChild, this removes the item from both ShopLists instead of flipping its
		// status.
		child = (ArrayList<String>)childItems.get(groupPosition);
		String itemName = child.get(childPosition);
		
		combinedList.removeItem(itemName);
		originalList.removeItem(itemName);
		
		child.remove(childPosition);
		this.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// After the list refresh, the host is told through comm, so every method that calls this
		// also notifies the host.
		super.notifyDataSetChanged();
		comm.responedDataSetChanged();
	}

}
