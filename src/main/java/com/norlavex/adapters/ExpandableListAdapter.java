/*
 * Binds a two-level list of category names and item names to an expandable list view, and mirrors
 * each edit into two PackList objects. parentItems holds the group names and childItems holds the
 * item-name list of the group at the same index. originalList supplies each item's quantity,
 * checked status and base-list flag, and combinedList holds the items currently in view. Adding,
 * moving or removing items changes the view lists and the PackLists, and most of these edits also
 * save the item through CalleRiaActions under the list's ACL. Every row and control is tagged with
 * a ListObjects, so the click, long-click, touch and editor listeners passed in can tell which row
 * and group they act on; rows picked through selectItem collect in selectedItems for the batch
 * remove and move methods.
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calleria.packing.PackCommunicator;
import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;
import com.parse.ParseACL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ExpandableListAdapter extends BaseExpandableListAdapter implements AnimationListener, OnCheckedChangeListener,OnClickListener{

	private Context _context;
	private ArrayList<String> parentItems;
	/**
	 * Each entry is the item-name list of the group at the same index in parentItems, so group
	 * inserts and removals here change both lists at one index.
	 */
	private ArrayList<Object> childItems;

	/**
	 * Scratch reference to the group list looked up last; each method that reads it assigns it
	 * first, so it carries no state between calls.
	 */
	private ArrayList<String> child;
	final String TAG ="expandablelistAdapter";
	PackList combinedList;
	PackList originalList;
	private boolean categoryMode;
	ArrayAdapter<String> textCompleteAdapter;
	/**
	 * Maps an item name to a numeric id; the constructor numbers items in group order and
	 * getItemId reads the ids back.
	 */
	HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
	/**
	 * Maps an item name to whether its row is showing; filled with false at construction and
	 * changed through setIsShowing.
	 */
	HashMap<String , Boolean> mIsShowing = new HashMap<String, Boolean>();
	/**
	 * The add-item field touched last, kept so that its touch-mode focus can be taken away when
	 * another field is touched.
	 */
	AutoCompleteTextView prevACTV;
	/**
	 * When this equals 2, group headers count checked items instead of items left out of view.
	 */
	private int listShowMode;
	View.OnLongClickListener mLongClickListener;
	String itemAnimating;
	OnCheckedChangeListener mCheckChangeListener;
	android.view.View.OnClickListener mOnClickListener;
	/**
	 * Selected rows keyed by item name, so a name is held at most once and selecting it again
	 * deselects it.
	 */
	public HashMap<String, ListObjects> selectedItems = new HashMap<String, ListObjects>();
	PackCommunicator comm;
	/**
	 * In edit mode, rows show the delete and edit buttons instead of the checkbox, and category
	 * headers show the check-all box.
	 */
	public boolean showEditOptoins = false;
	ParseACL ACL;
	TextWatcher mWatcher;
	TextView.OnEditorActionListener mEditorListener;
	View.OnTouchListener mTouchListener;
	Locale locale = Locale.getDefault();

	
	public ExpandableListAdapter(Context context, ArrayList<String> parents,ArrayList<Object> childern, OnTouchListener listener, PackList combinedList, PackList originalList,
			OnClickListener mOnClickListener, OnLongClickListener mLongClickListener, TextWatcher mWatcher,boolean categoryMode , int listShowMode, TextView.OnEditorActionListener mEditor){
		this._context = context;
		this.parentItems = parents;
		this.childItems = childern;
		this.mOnClickListener = mOnClickListener;
		this.combinedList = combinedList;
		this.originalList = originalList;
		this.categoryMode = categoryMode;
		this.listShowMode = listShowMode;
		this.mLongClickListener = mLongClickListener;
		this.mWatcher = mWatcher;
		// The original list's ACL is reused for every item this adapter saves.
		ACL = originalList.getACL();
		// Gives each item the next id while walking the groups in order, e.g. groups [a, b] and
		// [c] yield a=0, b=1, c=2.
		int ids = 0;
		for(int x = 0; x<parentItems.size(); x++){
			child = (ArrayList<String>) childItems.get(x);
			for(int i = 0; i <child.size(); i++){
				mIdMap.put(child.get(i), ids);
				mIsShowing.put(child.get(i), false);
				ids++;
			}

		}
		// The context is cast to PackCommunicator, so it must implement that interface or
		// construction throws ClassCastException.
		comm = (PackCommunicator) _context;
		mEditorListener = mEditor;
		mTouchListener = listener;
	}

	public void setAdapter(ArrayAdapter<String> adapter){
		this.textCompleteAdapter = adapter;
	}

	/**
	 * Toggles the row's selection by item name and swaps its background; returns true when the
	 * call deselected the item and false when it selected it.
	 */
	public boolean selectItem(View v){
		boolean deselected =false;
		ListObjects lO = (ListObjects) v.getTag();

		if (!selectedItems.containsKey(lO.getName())){
			selectedItems.put(lO.getName(), lO);
			v.setBackgroundResource(R.drawable.selected_item_back);
			deselected = false;
		}else{
			selectedItems.remove(lO.getName());
			v.setBackgroundResource(R.drawable.items_back);
			deselected = true;
		}
		return deselected;

	}

	/**
	 * Looks up the child's name in mIdMap; if the child position is out of range, the exception is
	 * logged and 0 is returned.
	 */
	public long getItemId(int position, int groupPos) {
		long id = 0;
		child = (ArrayList<String>) childItems.get(groupPos);
		Log.w("TESTING", "childItems "+ childItems.size() + " child "+ child);
		try{
		id = mIdMap.get(child.get(position));
		}catch(IndexOutOfBoundsException e){
			Log.v("TESTING", "getItemId error "+ e.toString());
			e.printStackTrace();
		}
		return id;
	}

	public void addItem(int groupPosition, String listName, String itemName, int quantity){
		child = (ArrayList<String>) childItems.get(groupPosition);
		// The new id is the map size minus one at the time of the call.
		mIdMap.put(itemName, (mIdMap.size()-1));
		mIsShowing.put(itemName, false);
		String categoryName = parentItems.get(groupPosition);
		// New items go to the top of their group.
		child.add(0,itemName);
		Log.v("PACK", "item added with quantity "+quantity + " child "+ child.size()+ " groupPosition "+groupPosition);
		PackItems item = new PackItems(listName, categoryName, itemName, quantity);
		combinedList.addItem(item);
		originalList.addItem(item);
		// The item that gets saved is the one originalList returns for the name after the add.
		item = originalList.getItem(itemName);
		CalleRiaActions.savePackItemToParse("PackingList", 
				item, listName , ACL);
	}

	public void addCategory(String groupName){
		List<String> newItems = new ArrayList<String>();
		// An empty item list is inserted at the same index as the name so that both lists stay
		// aligned; this overload puts the category first.
		childItems.add(0,newItems);
		parentItems.add(0, groupName);
		originalList.addCategory(groupName);
		combinedList.addCategory(groupName);
	}

	public void addCategory(int position,String groupName){
		List<String> newItems = new ArrayList<String>();
		childItems.add(position,newItems);
		parentItems.add(position, groupName);
		originalList.addCategory(groupName);
		combinedList.addCategory(groupName);
	}

	/**
	 * Flips the item's checked status in originalList and takes it out of combinedList and the
	 * group's view list while leaving it in originalList, then refreshes the list.
	 */
	public void removeChild(int groupPosition, int childPosition){
		child = (ArrayList<String>) childItems.get(groupPosition);
		String itemName = child.get(childPosition);
		originalList.getItem(itemName).setStatus(!originalList.getItem(itemName).getStatus());
		combinedList.removeItem(itemName);
		child.remove(childPosition);
		notifyDataSetChanged();
	}

	/**
	 * Only the view list changes; the PackLists are left alone and no refresh is requested, so the
	 * caller has to call notifyDataSetChanged.
	 */
	public void removeChildFromAdapter(int groupPosition, int childPosition){
		child = (ArrayList<String>) childItems.get(groupPosition);
		child.remove(childPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {

		child = (ArrayList<String>) childItems.get(groupPosition);

		return child.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child position is returned as the id, so hasStableIds reports false.
		return childPosition;
	}
	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		child = (ArrayList<String>) childItems.get(groupPosition);
		final String childText = child.get(childPosition);
		int itemQuantity = originalList.getItemQuantity(childText);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.show_list_item, null);
		}
		
		// Recycled rows keep their last background, so both branches set it from the current
		// selection.
		if(!selectedItems.containsKey(childText)){
			convertView.setBackgroundResource(R.drawable.items_back);
		}else{
			convertView.setBackgroundResource(R.drawable.selected_item_back);
		}


		ImageView baseStatus = (ImageView) convertView.findViewById(R.id.ivBaseListStatus);
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbCheckItems);
		ImageView deleteItem = (ImageView) convertView.findViewById(R.id.ivDelete_item);
		ImageView editItem = (ImageView) convertView.findViewById(R.id.ivEditItem);
		TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);

		baseStatus.setVisibility(View.VISIBLE);

		// Edit mode swaps the checkbox for the delete and edit buttons, which report to the shared
		// click listener.
		if(showEditOptoins){
			deleteItem.setVisibility(View.VISIBLE);
			editItem.setVisibility(View.VISIBLE);
			cb.setVisibility(View.GONE);
			deleteItem.setOnClickListener(mOnClickListener);
			editItem.setOnClickListener(mOnClickListener);
		}else{
			cb.setVisibility(View.VISIBLE);
			deleteItem.setVisibility(View.GONE);
			editItem.setVisibility(View.GONE);
		}

		String groupName = parentItems.get(groupPosition);
		// A fresh ListObjects describes this row on each bind and is tagged on the row and its
		// controls below.
		final ListObjects listO = new ListObjects(childText, groupName, groupPosition, childPosition, true,isLastChild, convertView);
		listO.setQuantity(itemQuantity);
		// A quantity above one is shown after the name, e.g. Rope with quantity 3 reads "Rope
		// (3)".
		if(itemQuantity > 1)
			txtListChild.setText(childText + " ("+itemQuantity+")");
		else
			txtListChild.setText(childText);
		// The icon shows whether combinedList marks the item as part of the base list; tapping it
		// toggles that flag.
		if (combinedList.getinBaseList(childText)){
			baseStatus.setImageResource(R.drawable.base_list);
		}else{
			baseStatus.setImageResource(R.drawable.temp_item);
		}

		baseStatus.setTag(listO);
		baseStatus.setOnClickListener(baseOnClickListener);	

		boolean status = originalList.getItem(childText).getStatus();
		// Checked items get strike-through, fake-bold, green text; the else branch clears those
		// two flags with a mask, because a recycled view may still carry them.
		if(status){
			txtListChild.setPaintFlags(txtListChild.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG 
					| Paint.FAKE_BOLD_TEXT_FLAG);
			txtListChild.setTextColor(Color.rgb(0, 160, 10));
			cb.setChecked(true);
		}else{
			txtListChild.setPaintFlags(txtListChild.getPaintFlags()& (~Paint.STRIKE_THRU_TEXT_FLAG)
					& (~Paint.FAKE_BOLD_TEXT_FLAG));
			txtListChild.setTextColor(Color.BLACK);
			cb.setChecked(false);
		}


		cb.setOnClickListener(mOnClickListener);
		convertView.setFocusable(true);
		
		convertView.setTag(listO);
		convertView.setOnClickListener(this);
		convertView.setOnTouchListener(mTouchListener);
		convertView.setOnLongClickListener(mLongClickListener);
		deleteItem.setTag(listO);
		editItem.setTag(listO);
		txtListChild.setTag(listO);
		cb.setTag(listO);
		txtListChild.setOnTouchListener(mTouchListener);
		txtListChild.setOnLongClickListener(mLongClickListener);
		return convertView;
	}

	public boolean setIsShowing(String itemName,boolean isShowing){

		mIsShowing.put(itemName, isShowing); 
		return false; 
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		child = (ArrayList<String>) childItems.get(groupPosition);

		return child.size();
	}



	@Override
	public Object getGroup(int groupPosition) {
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
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		String headerTitle = parentItems.get(groupPosition);
		final ListObjects listO = new ListObjects(headerTitle, groupPosition, 0, false, false);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) _context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.list_group, null);
		}
		ImageButton chooseFromList = (ImageButton) convertView.findViewById(R.id.ibList_ChooseFromList);


		int allItems ;
		// In category mode, the header total is this category's size in originalList and the
		// choose-from-list button is hidden; otherwise the total is the size of the whole list.
		if (categoryMode){
			chooseFromList.setVisibility(View.GONE);
			allItems = originalList.getCategorySize(headerTitle);
		}
		else{ 
			chooseFromList.setVisibility(View.VISIBLE);
			chooseFromList.setOnClickListener(mOnClickListener);	
			allItems = originalList.size();
		}

		int hiddenItems;
		child = (ArrayList<String>) childItems.get(groupPosition);
		// Outside mode 2, the count is the total minus the items in this group's view list, e.g.
		// 10 items with 7 in view gives 3; in mode 2, it is the number of this group's items whose
		// status is set. The header then reads, for example, "Tools (3/10)".
		if(listShowMode != 2)
			hiddenItems = (child.size() - allItems) * -1;
		else{
			hiddenItems = 0;
			for(int i =0; i<child.size();i++){
				if (originalList.getItemStatus(child.get(i)))
					hiddenItems++;
			}
		}




		ImageButton addQuantity = (ImageButton) convertView.findViewById(R.id.tvAddQuantity);
		ImageButton subtractQuantity = (ImageButton) convertView.findViewById(R.id.tvSubtractQunatity);
		final TextView quantity = (TextView) convertView.findViewById(R.id.tvGroup_quantity);
		final TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle + " ("+
				hiddenItems+ "/"+allItems+")");

		lblListHeader.setOnClickListener(mOnClickListener);
		lblListHeader.setFocusable(false);
		lblListHeader.setFocusableInTouchMode(false);
		final MyAutoCompleteTextView addItem = (MyAutoCompleteTextView) convertView.findViewById(R.id.actvAddItem);
		addItem.textType = 0;
		// Focus changes of the add-item field are reported to the hosting context through
		// PackCommunicator.
		addItem.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				comm.responedEditTextFocusChanged(hasFocus);

			}
		});

		ImageButton button = (ImageButton) convertView.findViewById(R.id.ibItem_AddItem);
		LinearLayout grid = (LinearLayout) convertView.findViewById(R.id.rLExpendedGroup);
		
		// The add-item row, with its autocomplete, text watcher and editor listener, is shown only
		// on an expanded header.
		if(isExpanded){
			grid.setVisibility(View.VISIBLE);
			button.setVisibility(View.VISIBLE);
			addItem.setVisibility(View.VISIBLE);
			addItem.setAdapter(textCompleteAdapter);
			// A recycled header already has the watcher; it is added once per view.
			addItem.removeTextChangedListener(mWatcher);
			addItem.addTextChangedListener(mWatcher);
			addItem.setOnEditorActionListener(mEditorListener);

			// The list then lets the add-item field take focus instead of taking focus itself.
			parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			// Only the last touched add-item field may take focus in touch mode
			addItem.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (prevACTV != null)
						prevACTV.setFocusableInTouchMode(false);
					
					addItem.setFocusableInTouchMode(true);
					prevACTV = addItem;
					return false;
				}
			});



			quantity.setVisibility(View.VISIBLE);
			// Tapping the quantity opens a picker limited to 1 through 99 that starts at the shown
			// value; OK writes the choice back into the field, and cancel leaves the field
			// unchanged.
			quantity.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder ab = new AlertDialog.Builder(_context);
					final NumberPicker numberPicker = new NumberPicker(_context);
					numberPicker.setMaxValue(99);
					numberPicker.setMinValue(1);
					numberPicker.setValue(Integer.parseInt(quantity.getText().toString()));
					numberPicker.setWrapSelectorWheel(true);
					numberPicker.setOnValueChangedListener(new OnValueChangeListener() {

						@Override
						public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

						}
					});
					ab.setView(numberPicker);
					ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int itemQuantity = numberPicker.getValue();
							quantity.setText(itemQuantity +"");

						}
					});
					ab.setNegativeButton(R.string.cancel,null);

					ab.show();

				}
			});
		}else{
			grid.setVisibility(View.GONE);
			button.setVisibility(View.GONE);
			addItem.setVisibility(View.GONE);
			quantity.setVisibility(View.GONE);
		}

		CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbCheckAll);
		RelativeLayout groupNameLayout = (RelativeLayout) convertView.findViewById(R.id.rLGroupNameLayout);
		// The check-all box appears only in edit mode while categories are shown.
		if (showEditOptoins && categoryMode){
			cb.setVisibility(View.VISIBLE);
			cb.setOnClickListener(mOnClickListener);
		}
		else{ 
			cb.setVisibility(View.GONE);
		}

		if(categoryMode)
			groupNameLayout.setVisibility(View.VISIBLE);
		else
			groupNameLayout.setVisibility(View.GONE);

		listO.setEditText(addItem);
		button.setOnClickListener(mOnClickListener);
		// Plus raises the shown quantity by one with no upper limit here, while minus lowers it
		// but never below 1, so 1 stays 1.
		addQuantity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int changeQuantity = Integer.parseInt(quantity.getText().toString());
				changeQuantity++;
				quantity.setText(String.valueOf(changeQuantity));

			}
		});

		subtractQuantity.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int changeQuantity = Integer.parseInt(quantity.getText().toString());
				if (changeQuantity >1){
					changeQuantity--;
				}
				quantity.setText(String.valueOf(changeQuantity));
			}
		});
		// The header's ListObjects carries the expanded state, the quantity field and the add-item
		// field, so click handlers can read the typed name and quantity.
		listO.setExpanded(isExpanded);
		listO.setTextView(quantity);
		listO.setView(convertView);
		cb.setTag(listO);
		button.setTag(listO);
		convertView.setTag(listO);
		lblListHeader.setTag(listO);
		addItem.setTag(listO);
		lblListHeader.setOnLongClickListener(mLongClickListener);
		addItem.setOnLongClickListener(mLongClickListener);
		return convertView;
	}

	/**
	 * Removes the group's name and its item list at the same index; the PackLists are not changed.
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

	/**
	 * itemAnimating names the item whose row animation ended, and that item is marked as showing.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		setIsShowing(itemAnimating, true);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * Flips the item's base-list flag in both PackLists, saves originalList's item, redraws, and
	 * shows a toast chosen from the flag that combinedList returned.
	 */
	OnClickListener baseOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ListObjects lO = (ListObjects) v.getTag();
			String itemName = lO.getName();
			boolean baseStatus = combinedList.toggleInBaseList(itemName);
			originalList.toggleInBaseList(itemName);
			PackItems item = originalList.getItem(itemName);
			CalleRiaActions.savePackItemToParse("PackingList", 
					item, item.getListName(), ACL );
			notifyDataSetChanged();
			Toast.makeText(_context,
					baseStatus ?R.string.on_mainlist: R.string.off_mainlist,
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Flips edit mode and returns the new state; rows change only when the list is redrawn.
	 */
	public boolean toggleEditMode(){
		showEditOptoins = !showEditOptoins; 
		return showEditOptoins;
	}

	/**
	 * For each selected item, removes it from combinedList, deletes its stored object in the
	 * background, removes it from originalList and takes it out of its group's view list.
	 */
	public void removeSelected(){
		Set<String> names = selectedItems.keySet();
		for(String key : names){ 
			ListObjects lO = selectedItems.get(key);
			combinedList.removeItem(lO.getName());
			originalList.getItem(lO.getName()).deleteInBackground();
			originalList.removeItem(lO.getName());
			child = (ArrayList<String>) childItems.get(lO.getGroupPos());
			// The stored child position can be stale after earlier removals, so the group list is
			// searched for the name instead.
			int realPos = child.indexOf(lO.getName());
			child.remove(realPos);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		
		
	}

	@Override
	public void onClick(View v) {
		
		
		
	}

	public void changeCagtegoryForSelected(String newGroupName){
		Set<String> names = selectedItems.keySet();
		// The target group's index is found once by name; items already in that category are
		// skipped, and moved items are appended to the end of the target group.
		int position = parentItems.indexOf(newGroupName);
		for(String key : names){ 
			ListObjects lO = selectedItems.get(key);
			if(!lO.getGroupName().equals(newGroupName)){
				String itemName = lO.getName();
				// Taken before removal; the same stored item is added back under the new category.
				PackItems item = originalList.getItem(itemName);
				combinedList.removeItem(itemName);
				originalList.removeItem(itemName);
				child = (ArrayList<String>) childItems.get(lO.getGroupPos());
				int realPos = child.indexOf(lO.getName());
				child.remove(realPos);
				item.setCategory(newGroupName);
				originalList.addItem(item);
				CalleRiaActions.savePackItemToParse("PackingList", item, originalList.getListName(), ACL);
				// combinedList receives a separate PackItems built from the moved item, not the
				// same object.
				PackItems itemCopy = new PackItems(item);
				combinedList.addItem(itemCopy);
				child = (ArrayList<String>) childItems.get(position);
				child.add(key);
			}
		}
	}

	/**
	 * Renames a whole category: each item is removed from originalList, given the new category,
	 * re-added and saved, and combinedList gets a copy only if it held the item before.
	 */
	public void changeCagtegory(String groupName, String newGroupName){
		Set<String> newNames = originalList.getCategory(groupName).keySet();
		List<String> names = new ArrayList<String>();
		// The names are copied into a list before the loop, which removes items from originalList
		// as it goes.
		names.addAll(newNames);
		int prevPosition = parentItems.indexOf(groupName);
		for(int i =0; i < names.size(); i++){ 
			String key = names.get(i);
			boolean existInView;
			PackItems item = originalList.getItem(key);
			if(combinedList.contains(key)){
				existInView = true;
				combinedList.removeItem(key);
			}else
				existInView = false;

			originalList.removeItem(key);

			item.setCategory(newGroupName);
			originalList.addItem(item);
			CalleRiaActions.savePackItemToParse("PackingList", item, originalList.getListName(), ACL);
			if (existInView){
				PackItems itemCopy = new PackItems(item);
				combinedList.addItem(itemCopy);

			}
		}
		// The old category is dropped from originalList only after all of its items have moved.
		originalList.removeCategory(groupName);
		// The new name is a category of both lists even when no item moved into it.
		originalList.addCategory(newGroupName);
		combinedList.addCategory(newGroupName);
		// The group's view list is kept as it is; only the header name at the old index is
		// replaced.
		parentItems.set(prevPosition, newGroupName);
	}

	/**
	 * Moves one item: both PackLists remove it by name and old category, and combinedList then
	 * gets a copy of the re-categorized item. The view lists move the item only in category mode,
	 * appending it to the target group.
	 */
	public void changeCagtegory(ListObjects lO, String newGroupName){
		int position = parentItems.indexOf(newGroupName);
		String itemName = lO.getName();
		PackItems item = originalList.getItem(itemName);
		combinedList.removeItem(itemName, lO.getGroupName());
		originalList.removeItem(itemName, lO.getGroupName());
		item.setCategory(newGroupName);
		originalList.addItem(item);
		PackItems itemCopy = new PackItems(item);
		combinedList.addItem(itemCopy);
		if(categoryMode){
			child = (ArrayList<String>) childItems.get(lO.getGroupPos());
			int realPos = child.indexOf(lO.getName());
			child.remove(realPos);
		
		
		child = (ArrayList<String>) childItems.get(position);
		child.add(itemName);
		}

	}
}
