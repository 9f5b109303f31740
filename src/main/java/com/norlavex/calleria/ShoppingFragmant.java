/*
 * Shows the user's saved shopping lists by name and lets the user open, create, rename and delete
 * them. Each time the screen resumes, the lists are taken from StaticData, the two base list names
 * are left out, the lists are sorted, and the names go into categories, which is the array that
 * RecentListAdapter shows. Deleting a list removes it from StaticData and shoppingLists first. A
 * fade-and-slide runs on its row, and when that ends the adapter, the stored names and the
 * positions of the other rows are updated. On the first run, two sample lists are created and
 * saved.
 */
package com.norlavex.calleria;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.calleria.packing.ExpListFragment.AnimationListenerAdapter;
import com.calleria.shopping.ShopItem;
import com.calleria.shopping.ShopList;
import com.calleria.shopping.ShoppingItemChooser;
import com.calleria.shopping.ShoppingListShow;
import com.norlavex.calleria.CalleRiaActions.SaveShoppingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShoppingFragmant extends Fragment implements OnClickListener, OnItemClickListener,
		OnEditorActionListener {

	/**
	 * Log tag, unused in the code shown.
	 */
	final String TAG = "ShopFragment";

	/**
	 * Rows of list names; this is reassigned in every populateListView call.
	 */
	ListView list;
	ImageButton addList;
	EditText newListTitle;
	
	CalleRiaActions actions;
	SharedPreferences myData;
	
	RecentListAdapter listAdapter;
	/**
	 * The names shown in the list, with the base lists left out. RecentListAdapter is built on
	 * this same list, so listAdapter.remove also removes the name from here.
	 */
	private List<String> categories = new ArrayList<String>();

	ShopList shoppingList;
	/**
	 * Replaced in onResume by StaticData.getShoppingLists(); the constructor only gives it an
	 * empty starting value.
	 */
	List<ShopList> shoppingLists;

	/** Maps item ids to their top position before a removal. */
	@SuppressLint("UseSparseArrays") HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	/**
	 * While true, each row shows a delete button and row clicks do not open the list.
	 */
	boolean editMode = false;

	/**
	 * Time in milliseconds for the other rows to slide into place after a deletion.
	 */
	private static final int MOVE_DURATION = 470;
	/**
	 * Time in milliseconds for the deleted row to fade and slide out.
	 */
	private static final int DELETE_DURATION = 230;

	/**
	 * Set true while a delete animation runs, and cleared by whichever step ends it.
	 */
	boolean mAnimating = false;
	boolean reversOreder = false;
	boolean mSwiping = false;
	boolean mItemPressed = false;
	float mCurrentX = 0;
	float mCurrentAlpha = 1;
	MainCommunicator comm;
	
	/**
	 * Starts with empty lists so the fields are never null before onResume loads the real data.
	 */
	public ShoppingFragmant() {
		actions = new CalleRiaActions();
		shoppingList = new ShopList();
		shoppingLists = new ArrayList<ShopList>();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shopping_list, container,
				false);
	}

	/**
	 * Needs the activity's views, so the setup runs here and not in onCreateView; populateListView
	 * builds listAdapter, which setEditMode needs.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Preferences file that holds the first-run flag read in onResume.
		myData = getActivity().getSharedPreferences("shopbaseData", Context.MODE_PRIVATE);	
		initialize();
		populateListView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		shoppingLists = StaticData.getShoppingLists();
		String baseName = getString(R.string.shop_base_list);
		String baseprice = getString(R.string.shop_priced_list);
		int size = shoppingLists.size();
		int deleted = 0;
		// Each removal shortens the list and shifts the later items down, so i-- checks the same
		// index again and size-deleted keeps the bound equal to the current size.
		for(int i = 0; i < size-deleted; i++){
			if(shoppingLists.get(i).getListName().equals(baseName) || 
					shoppingLists.get(i).getListName().equals(baseprice))
			{
				//Remove 
				shoppingLists.remove(i);
				deleted ++;
				i--;
			}
		}	 
		populateListView();
		// Option 0 renames the long-pressed list and option 1 deletes it; each listener returns
		// false, which leaves the click unconsumed.
		list.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				getActivity().getMenuInflater().inflate(R.menu.context_menu_main_task, menu);

				///////////////////////////////////////// option 1 item Menu Click change shop name
				menu.getItem(0).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
								String name = categories.get(info.position);
								dialogChangeShopName(info.position, name);
								return false;
							}
						});
				/////////////////////////////////////////////// option 2 item menu click delete item 
				menu.getItem(1).setOnMenuItemClickListener(
						new MenuItem.OnMenuItemClickListener() {
							public boolean onMenuItemClick(MenuItem item) {
								AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
								// ListView only holds child views for visible rows, so the adapter
								// position is turned into a child index by subtracting the first
								// visible position.
								View v = list.getChildAt(info.position - list.getFirstVisiblePosition());									
								deleteDialog(v);
								return false;
							}
						});
			}			
		});

		//check to see if app first run
		boolean gotExpamles = myData.getBoolean("got_pack_examples", false);
		if(!gotExpamles){

			setPackingExamples();
			SharedPreferences.Editor edit = myData.edit();
			edit.putBoolean("got_pack_examples", true);
			edit.commit();
		}
	}

	private void initialize() {		
		newListTitle = (EditText) getActivity().findViewById(R.id.etAddCShopList);
		// Each touch makes the field focusable again before the touch is handled; returning false
		// lets the EditText go on to handle it as usual.
		newListTitle.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		newListTitle.setOnEditorActionListener(this);

		addList = (ImageButton) getActivity().findViewById(R.id.ibAddShopList);
		addList.setOnClickListener(this);
		// The host activity must implement MainCommunicator, or this cast throws
		// ClassCastException.
		comm = (MainCommunicator)getActivity();
	}

	@Override
	public void onClick(View v) {
		if (v == addList)
			addNewList();
	}

	/**
	 * An empty title only shows a toast. Otherwise the name is passed to ShoppingItemChooser with
	 * mode 1 and the field is cleared.
	 */
	private void addNewList() {
		if (newListTitle.length() != 0) {			
			Intent i = new Intent(getActivity(), ShoppingItemChooser.class);
			Bundle extras = new Bundle(); 

			extras.putString("listName", newListTitle.getText().toString());
			extras.putInt("mode", 1);
			newListTitle.setText("");
			i.putExtras(extras);			
			startActivity(i);	
		} else {
			toasting(getString(R.string.no_list_alert));
		}
	}

	/**
	 * Rebuilds categories from the sorted shoppingLists and sets a new adapter each time, so the
	 * adapter ids in mItemId start again from the new order.
	 */
	public void populateListView() {
		String baseName = getString(R.string.shop_base_list);
		String baseprice = getString(R.string.shop_priced_list);
		CalleRiaActions.sortShoppingByDate(shoppingLists, true);
		// The list is cleared in place, not replaced, because the old adapter holds a reference to
		// this same object.
		if (categories.size() > 0)
			categories.clear();
		for (int i = 0; i < shoppingLists.size(); i++) {
			String listName = shoppingLists.get(i).getListName();
			if(!listName.equals(baseName) &&  !listName.equals(baseprice))
				categories.add(listName);
		}
		listAdapter = new RecentListAdapter();
		list = (ListView) getActivity().findViewById(R.id.lvShoppingLists);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In edit mode, taps are meant for the delete buttons, so nothing opens.
		if(!editMode)
			if (parent.getId() == R.id.lvShoppingLists) {
				String listName = categories.get(position);
				Intent i = new Intent(getActivity(), ShoppingListShow.class);
				Bundle extras = new Bundle(); 
				extras.putString("listName", listName);	
				i.putExtras(extras);
				startActivity(i);
			}
	}

	public void setLists(List<ShopList> lists) {
		shoppingLists = lists;
	}

	/**
	 * notifyDataSetChanged makes getView run again, which shows or hides the delete buttons.
	 * listAdapter must already exist, so this is valid only after populateListView.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		listAdapter.notifyDataSetChanged();
	}

	public void cancelEditMode() {
		this.editMode = false;
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Gives each name a fixed id equal to its index when the adapter was built. animateOtherViews
	 * uses these ids to match rows before and after a removal.
	 */
	private class RecentListAdapter extends ArrayAdapter<String> implements OnClickListener {

		private HashMap<String, Long> mItemId = new HashMap<String, Long>();

		public RecentListAdapter() {
			super(getActivity(), R.layout.main_list_items, categories);
			for (int i = 0; i < categories.size(); i++) {
				mItemId.put(categories.get(i), (long)i);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String name = categories.get(position);
			View itemView = convertView;
			if (itemView == null) {
				itemView = getActivity().getLayoutInflater().inflate(R.layout.main_list_items, parent, false);
			}
			// The background is set again each time, because convertView may be a recycled row.
			itemView.setBackgroundResource(R.drawable.items_shop_back);
			ImageView deleteButton = (ImageView) itemView.findViewById(R.id.ibDeleteItem);
			TextView tv = (TextView) itemView.findViewById(R.id.tvMainList_Item);
			tv.setText(name);
			if(editMode){
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(this);
				// The button carries its row view, so onClick can find the row to animate and the
				// name stored in that row's tag.
				deleteButton.setTag(itemView);
			}else{
				deleteButton.setVisibility(View.GONE);
			}
			Button button = (Button) itemView.findViewById(R.id.bRestartList);
			button.setVisibility(View.GONE);
			// The name in the row's tag is what deleteDialog, setRemoveAnimation and
			// animateOtherViews read to know which list is meant.
			itemView.setTag(name);
			return itemView;
		}
		/**
		 * Looks up by name, so a row keeps the id it had when the adapter was built even after
		 * earlier names are removed.
		 */
		private long getListId(int position) {
			String name = getItem(position);
			return mItemId.get(name);
		}
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.ibDeleteItem){
				View parent = (View) v.getTag();		
				deleteDialog(parent);			
			}			
		}
	}
	private void toasting(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();		
	}
	/**
	 * The name comes from the row's tag set in getView. StaticData.sLists.remove returns the
	 * removed ShopList, and that same object is then taken out of shoppingLists.
	 */
	private void deleteDialog(final View parent) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity()); 
		ab.setTitle(getString(R.string.toast_delete_list));
		ab.setMessage(getString(R.string.toast_delete_list_message));

		ab.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {					
				String listName = (String) parent.getTag();
				// The list leaves StaticData and shoppingLists before the animation starts; the
				// adapter and stored names are updated only when the slide-out ends.
				shoppingLists.remove(StaticData.sLists.remove(listName));	
				setRemoveAnimation(parent);				
			}
		});
		ab.setNegativeButton(getString(R.string.cancel), null);
		final CheckBox cb = new CheckBox(getActivity());
		cb.setText(R.string.dont_show);		
		ab.show();		
	}

	private void setRemoveAnimation(final View view)
	{
		// Fades the row out and slides it right by its own width; the list is disabled while this
		// runs so that no other row can be tapped.
		view.animate()
		.setDuration(DELETE_DURATION)
		.alpha(0).translationX(view.getWidth())
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				mSwiping = true;
				mAnimating = true;
				list.setEnabled(false);		
			}

			@Override
			public void onAnimationEnd(Animator animation) {			
				// The row view will be reused by the ListView, so its alpha and offset are put
				// back before the other rows move.
				view.setAlpha(1);
				view.setTranslationX(0);
				String removeName = (String) view.getTag();
				int removePosition = categories.indexOf(removeName);
				// When the removed row is the only one or the last one, no rows below it will
				// shift, so the busy flags are cleared and the list is enabled here.
				if(categories.size() == 1 || removePosition == categories.size()-1)
				{
					mSwiping = false;
					mAnimating = false;
					list.setEnabled(true);
				}
				animateOtherViews(list, view);				
			}
		});		
	}

	/**
	 * Records the top of each visible row by id, removes the name, and then, before the next
	 * frame, moves every shifted row from its old offset to its new place.
	 */
	private void animateOtherViews(final ListView listview, View viewToRemove)
	{
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		String removeName = (String) viewToRemove.getTag();
		for (int i = 0; i < listview.getChildCount(); ++i) {
			View child = listview.getChildAt(i);				
			final int position = firstVisiblePosition + i;
			long itemId = listAdapter.getListId(position);
			if (child != viewToRemove) {
				mItemIdTopMap.put(itemId, child.getTop());
			}
		}
		final int removePosition = categories.indexOf(removeName);
		// This removes the name from categories too. After this call, getListId for a position
		// gives the id of the name that now sits there.
		listAdapter.remove(removeName);
		CalleRiaActions.removeList(removeName);
		//Saving shopping list names without the removed one
		CalleRiaActions.saveShoppingListNames();
		// Once no names are left, the activity is told to leave edit mode.
		if(categories.size() ==  0)	
			comm.responedEditMode(false); 
		// Create a ViewTreeObserver to be notified when the layout cycle is complete.
		// Then it animate each item to their new position
		final ViewTreeObserver observer = listview.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				// Runs once: the listener removes itself so that later layouts do not animate
				// again.
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				int firstVisiblePosition = listview.getFirstVisiblePosition();
				for (int i = 0; i < listview.getChildCount(); ++i) {
					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = listAdapter.getListId(position);
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();
					if(categories.size() == 0 || removePosition == categories.size())
					{
						mSwiping = false;
						mAnimating = false;
						list.setEnabled(true);
					}
					// A row that was not visible before has no saved top. It starts one row height
					// plus divider below its place, or above for the first child. Example: height
					// 100, divider 2, top 500 at i=3 gives startTop 602 and delta 102, so it
					// slides up 102 pixels.
					if (startTop == null) {
						int childHeight = child.getHeight() + listview.getDividerHeight();
						startTop = top + (i > 0 ? childHeight : -childHeight);
					}

					int delta = startTop - top;
					if (delta != 0) {
						Runnable endAction = null;
						// Only the first row that moves gets the end action that clears the busy
						// flags, so the list is enabled again once.
						if (firstAnimation) {
							firstAnimation = false;
							endAction = new Runnable() {
								public void run() {
									mSwiping = false;
									mAnimating = false;
									list.setEnabled(true);
								}
							};
						}
						moveView(child, 0, 0, delta, 0, endAction);
					}
				}
				mItemIdTopMap.clear();
				// Returning true lets this frame draw with the new offsets already applied.
				return true;
			}
		});
	}

	/**
	 * Callers pass a delta as startY and 0 as endY. The view is drawn at that offset and slides
	 * back to where the layout put it.
	 */
	@SuppressLint("NewApi")
	private void moveView(final View view, float startX, float endX, float startY, float endY,
			Runnable endAction) {
		
		final Runnable finalEndAction = endAction;
		if (isRuntimePostGingerbread()) {
			view.animate().setDuration(MOVE_DURATION);
			
			if((startX != endX))
			{
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX,endX);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				// The end action is attached to the X animator if one runs; it is then set to null
				// so the Y animator does not run it again.
				setAnimatorEndAction(anim, endAction);
				//set endAction null so will be used only in the first Animator (set above)
				endAction = null;
			}			
			if(!(startY == endY))
			{
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
				anim.setDuration(MOVE_DURATION);				
				anim.start();		
				setAnimatorEndAction(anim, endAction);
			}
		} else {
			// Before Honeycomb, a view animation is used; it moves only the drawing, not the
			// view's real position.
			TranslateAnimation translator = new TranslateAnimation(startX, endX, startY, endY);
			translator.setDuration(MOVE_DURATION);
			view.startAnimation(translator);
			if (endAction != null) {
				view.getAnimation().setAnimationListener(new AnimationListenerAdapter() {
					public void onAnimationEnd(Animation animation) {
						finalEndAction.run();
					}
				});
			}
		}
	}

	@SuppressLint("NewApi")
	private void setAnimatorEndAction(Animator animator, final Runnable action) {
		if (action != null) {
			animator.addListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					action.run();
				}
			});
		}
	}
	/**
	 * Checks whether the runtime supports property animations (Honeycomb and later).
	 * 
	 * @return true if property animations can be used.
	 */
	private boolean isRuntimePostGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Builds a general sample list from a string array and an empty second sample. Both are saved
	 * and added to StaticData and shoppingLists, and then the list view is rebuilt.
	 */
	private void setPackingExamples() {
		Log.i("PARSE", "setting shop sample");
		
		String[] exampleItemsNames = getResources().getStringArray(R.array.shop_sapmles_general);
		
		List<ShopItem> items;

		ShopList sampleList = new ShopList();
		int numItems = 1;
		double price = 0;

		String newListName = getString(R.string.shop_sapmles_general);	
		sampleList.setListName(newListName);
		String categoryName = getString(R.string.main_category);
		sampleList.addCategory(categoryName);
		items = new ArrayList<ShopItem>();
		for(int index = 0; index < exampleItemsNames.length; index++) {
			String itemName = exampleItemsNames[index];
			// Items at index 5 and above hit default and keep the values from the item before
			// them. With five or more names, each of those items gets a count of 1 and a price of
			// 5.00.
			switch (index) {
			case 0:
				numItems = 1;
				price = 7.50;
				break;
			case 1:
				numItems = 2;
				price = 9.75;
				break;
			case 2:
				numItems = 1;
				price = 35.00;
				break;
			case 3:
				numItems = 1;
				price = 5.00;
				break;
			case 4:
				numItems = 1;
				price = 5.00;
				break;

			default:
				break;
			}

			ShopItem item = new ShopItem(newListName,categoryName, itemName, numItems, price);
			sampleList.addItem(item);
			items.add(item);
		}
		CalleRiaActions.saveRecords(sampleList, newListName);
		StaticData.sLists.put(newListName, sampleList);
		shoppingLists.add(sampleList);

		sampleList = new ShopList();
		newListName = getString(R.string.shop_sapmles_1);	
		sampleList.setListName(newListName);
		CalleRiaActions.saveRecords(sampleList, newListName);
		StaticData.sLists.put(newListName, sampleList);
		shoppingLists.add(sampleList);
		CalleRiaActions.saveShoppingListNames();
		populateListView();
	}

	/**
	 * Puts one new ShopItem for each name into a single category of the given list; a name given
	 * twice keeps only the last item made for it.
	 */
	public void setList(String[] ItemsNames, String categoriesName, ShopList shoppingList){
		HashMap<String, ShopItem> myListItems = new HashMap<String, ShopItem>();
		for(String name : ItemsNames){
			ShopItem item = new ShopItem(categoriesName);
			item.setCategoryName(categoriesName);
			item.setName(name);
			myListItems.put(name, item);
		}
		shoppingList.addCategory(categoriesName, myListItems);
	}




	@SuppressLint("NewApi") @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.context_menu_shop_items, menu); 
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		return super.onContextItemSelected(item);
	}	

	/**
	 * Changes the list's name in StaticData and in stored data, saves the list in the background,
	 * and adds the list back so that populateListView sorts it again.
	 */
	private void dialogChangeShopName(final int position, final String oldListName) {				
		final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());	

		final EditText et = new EditText(getActivity());
		et.setText(oldListName);
		et.setSelectAllOnFocus(true);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setView(et);
		final AlertDialog ad = dialog.create();	
		ad.show();
		// The OK listener is set after show so that it replaces the default one. This keeps the
		// dialog open when the name is empty or already used.
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean toDismiss = true;
				String newListName = et.getText().toString();
				if(newListName.length() > 0){
					if(!categories.contains(newListName))
					{
						// The row position is used as an index into shoppingLists.
						ShopList sList = shoppingLists.get(position);
						// The list is removed and added back after renaming;
						// populateListView then re-sorts it.
						shoppingLists.remove(position); 
						sList.setListName(newListName);
						StaticData.sLists.put(newListName, sList);
						StaticData.sLists.remove(oldListName);
						CalleRiaActions.removeList(oldListName);
						CalleRiaActions.saveShoppingListNames();
						SaveShoppingData save = new SaveShoppingData();	
						save.execute(sList);						
						shoppingLists.add(sList);
						populateListView();
					}else{
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG).show();
						toDismiss = false;
					}
				}else{
					Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_no_neme), Toast.LENGTH_LONG).show();
					toDismiss = false;
				}
				listAdapter.notifyDataSetChanged();
				if(toDismiss)
				{
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					ad.dismiss();
				}		
			}
		});
		// While the text field has focus, the soft keyboard is kept visible in the dialog window.
		et.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);	
				}				
			}
		});
	}

	/**
	 * Pressing Done on the keyboard adds the list in the same way as the add button. Returning
	 * false leaves the usual editor handling in place.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_DONE){
			addNewList();
		}
		return false;
	}

}
