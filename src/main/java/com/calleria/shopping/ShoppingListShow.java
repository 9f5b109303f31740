/*
 * Shows one shopping list, chosen by name from the launching intent or from saved state, in one of
 * two fragments: a grouped view when category mode is on and a flat list otherwise. onCreate looks
 * the list up in StaticData, reads the list's own preferences and attaches the fragment for the
 * current mode. It then pushes the list, display mode and shared suggestion adapters into both
 * fragments, so either one can be swapped in later from the popup menu. Button clicks, menu picks
 * and fragment callbacks go to whichever fragment matches categoryMode. The list is saved on state
 * save and when back leaves the screen, and banner and interstitial ads are set up on each resume
 * unless ads are removed.
 */
package com.calleria.shopping;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.calleria.Communicator;
import com.norlavex.calleria.CustomMenu;
import com.norlavex.calleria.CustomMenuItem;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class ShoppingListShow extends FragmentActivity implements
		View.OnClickListener, CustomMenu.OnMenuItemSelectedListener, View.OnCreateContextMenuListener, ShopCommunicator, View.OnLongClickListener{

	final String TAG = "ShowList";

	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final String INTER_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

	InterstitialAd interstitial;
	SharedPreferences mainData;
	AdView adView;

	LinearLayout adLayout;

	/**
	 * Static, so every instance of this screen shares it. setItemSuggestions merges every list's
	 * item map into it, so an equal key from a list iterated later replaces the earlier entry.
	 */
	public static HashMap<String, ShopItem> allItems = new HashMap<String, ShopItem>();
	ShopList originalList;

	int testing = 1;
	int itemsSelected = 0;

	TextView title;
	TextView editTitle;
	String edit_title;
	ImageButton edit, menu, changeCategory, addFromList, deleteChecked;

	List<String> itemSuggestionsList = new ArrayList<String>();;
	List<String> CategorySuggestionsList = new ArrayList<String>();
	ImageView editDelete, editCheck;
	RelativeLayout edit_layout,  main_layout;
	HashMap<String, Boolean> isBaseItem = new HashMap<String, Boolean>();
	
	@SuppressLint("UseSparseArrays")
	HashMap<Long, Integer> tempItemIdTopMap = new HashMap<Long, Integer>();
	List<Integer> testTop = new ArrayList<Integer>();

	ShoppingListShowFragment listF;
	ShoppingExpListFragment expF;
	FragmentManager fManager;

	Communicator communicator;
	ListObjects editlO;

	CalleRiaActions actions = new CalleRiaActions();

	SharedPreferences myData;
	/**
	 * Chooses which fragment is shown and which one receives forwarded actions. It is read from
	 * the list's own preferences with a default of true, and written back in onStop and on back.
	 */
	public boolean categoryMode;
	/**
	 * Read from the list's preferences with a default of true and passed on to the chooser. onStop
	 * and back always store false, so only an opening before any stop of this list sees true.
	 */
	boolean mAddInBase;

	boolean mAnimating = false;
	boolean reversOreder = false;
	// editMode is toggled by the edit button
	boolean editMode = false;
	boolean mSwiping = false;
	boolean mItemPressed = false;
	boolean mAfterListEnd = false;
	boolean mMenuIsChild = false;
	float mCurrentX = 0, mCurrentAlpha = 1;
	//menuItems are handed to the popup menu
	ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
	private CustomMenu mMenu;

	//menu constants needs for menu 
	public final int MENU_SORT = 0;
	/**
	 * Each menu id equals the index at which setMenuItems adds its item, which is what lets
	 * menuItems.get(MENU_TOGGLE_CATEGORIES) fetch the toggle item. Adding or reordering items must
	 * keep ids and indices matched.
	 */
	public final int MENU_ITEM_ITEMCHOOSE = 1;
	public final int MENU_ITEM_EXPAND = 2;
	public final int MENU_ITEM_COLLAPS = 3;
	public final int MENU_ITEM_SHARE = 4;
	public final int MENU_TOGGLE_CATEGORIES = 5;
	/**
	 * Used only as the starting value of listShowMode, which is handed to both fragments and
	 * stored under LISTMODE; it is never used as a menu id.
	 */
	public final int MENU_VIEW_MIXED = 2;



	//listShowMode is for knowing what view to show 
	int listShowMode = MENU_VIEW_MIXED;
	/**
	 * Keys in the per-list preferences file opened in onCreate under the list's name.
	 */
	public final String MODE = "mode";
	final String LISTMODE = "listmode";

	CalleRiaActions.SaveShoppingData sData = new CalleRiaActions.SaveShoppingData();


	String listName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shoplistshow);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);



		// After a recreation the app data is set up again before the list name is read from the
		// saved bundle; a fresh start reads the name from the intent extras instead.
		if(savedInstanceState != null) {
			CalleRiaActions.setupApp(getCacheDir(), this);
			listName =  savedInstanceState.getString("listName");
		}
		else
			listName = getIntent().getExtras().getString("listName");


		originalList = StaticData.sLists.get(listName);

		// If the name is not in StaticData.sLists, the data is set up again and the lookup is
		// repeated once.
		if(originalList == null) {
			CalleRiaActions.setupApp(getCacheDir(), this);
			originalList = StaticData.sLists.get(listName);
		}



		fManager = getSupportFragmentManager();


		// Each list has its own preferences file named after it, so mode and flags are kept per
		// list.
		myData = getSharedPreferences(listName, Context.MODE_PRIVATE);

		categoryMode = myData.getBoolean(MODE, true);
		mAddInBase = myData.getBoolean("addInBase", true);

		// addFrament must run before the assignments below and before the suggestion setters,
		// because it creates the listF and expF that they write into. A committed transaction is
		// carried out later on the main thread, so values assigned in this call reach the
		// fragments before they are attached.
		addFrament();

		initialize();


		listF.listShowMode = listShowMode;
		listF.originalList = originalList;
		expF.listShowMode = listShowMode;
		expF.originalList = originalList;
		title.setText(listName);

		setItemSuggestions();
		setCategorySuggestions();

		// The notification id for this list is kept in the default preferences under the list's
		// name, and opening the list cancels that notification. When there is no entry, id 0 is
		// cancelled.
		SharedPreferences notificationData = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int broadcastId = notificationData.getInt(listName, 0);
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(broadcastId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainData = getSharedPreferences("main_data", Context.MODE_PRIVATE);
		int showingNum = mainData.getInt("ad_show", 0);

		if(!StaticData.removeAds)
			setAds(showingNum);
		else {
			adLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Both fragments are created but only the one matching categoryMode is attached. The other is
	 * kept so fragmentTransacion can swap it in later. A fragment restored after a recreation is
	 * taken instead of a new one, so it is the one wired up and shown.
	 */
	public void addFrament() {

		listF = (ShoppingListShowFragment) fManager.findFragmentByTag("ListShow");
		if (listF == null) listF = new ShoppingListShowFragment();
		expF = (ShoppingExpListFragment) fManager.findFragmentByTag("expList");
		if (expF == null) expF = new ShoppingExpListFragment();
		FragmentTransaction transaction = fManager.beginTransaction();

		if(categoryMode)
			transaction.replace(R.id.lLShopListShow_Fragment, expF,"expList");
		else
			transaction.replace(R.id.lLShopListShow_Fragment, listF,"ListShow");

		transaction.commit();
		listF.listName = listName;
		expF.listName = listName;

	}

	/**
	 * Action 1 attaches the grouped fragment and action 2 the flat one, using the same tags as
	 * addFrament. Any other value commits an empty transaction.
	 */
	private void fragmentTransacion(int action) {
		FragmentTransaction transaction = fManager.beginTransaction();
		if(action == 1)
			transaction.replace(R.id.lLShopListShow_Fragment, expF,"expList");
		else if(action == 2)
			transaction.replace(R.id.lLShopListShow_Fragment, listF,"ListShow");

		transaction.commit();
	}

	void initialize() {

		adLayout = (LinearLayout)findViewById(R.id.lLShopAdLayout);
		// The menu is built before setMenuItems runs, because setMenuItems checks whether it is
		// showing. The orientation is read once here and then kept current by
		// onConfigurationChanged.
		mMenu = new CustomMenu(this,this,getLayoutInflater(),findViewById(R.id.tvListTitle));
		mMenu.isLandscape = (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE);
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);
		mMenu.setOutTouchable(true);
		setMenuItems();



		editDelete = (ImageView) findViewById(R.id.ivEdit_Delete);
		editCheck = (ImageView) findViewById(R.id.ivEdit_Check);
		title = (TextView) findViewById(R.id.tvListTitle);
		editTitle = (TextView) findViewById(R.id.tvEditModeTitle);
		changeCategory = (ImageButton) findViewById(R.id.ibChangeCategory);
		changeCategory.setOnClickListener(this);
		changeCategory.setOnLongClickListener(this);

		edit_layout = (RelativeLayout) findViewById(R.id.rLHigh_light);

		main_layout = (RelativeLayout) findViewById(R.id.rLMainListShow);
		edit = (ImageButton) findViewById(R.id.bEdit);
		menu = (ImageButton) findViewById(R.id.bListshow_Menu);

		edit.setOnClickListener(this);
		edit.setOnLongClickListener(this);
		menu.setOnClickListener(this);
		editCheck.setOnClickListener(this);
		editCheck.setOnLongClickListener(this);
		editDelete.setOnClickListener(this);
		editDelete.setOnLongClickListener(this);

		edit_title = getString(R.string.edit_title);

		//delete checked items
		deleteChecked = (ImageButton) findViewById(R.id.ibDeleteChecked);
		deleteChecked.setOnClickListener(this);
		deleteChecked.setOnLongClickListener(this);

		// The listener returns false, so after an open popup is hidden the touch still reaches the
		// views underneath.
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.LinearLayout1);
		//we need to hide popup whenever touched main view	
		mainLayout.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility") 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//if popup is shown before touching event - hide it 
				if (mMenu.isShowing()) {
					mMenu.hide();
				}
				return false;
			} 
		});

	}


	/**
	 * The counter under "ad_show" runs 1, 2, ... 8 and then back to 0, since 8 is turned into -1
	 * before the increment, and an interstitial is requested only when the stored value becomes 1.
	 * Starting from 0, the first resume stores 1 and shows one, the ninth stores 0 and the tenth
	 * stores 1 again, so one resume in nine shows an interstitial.
	 */
	private void setAds(int showingNum) {
		Log.d("TESTING", "showing num "+showingNum);

		SharedPreferences.Editor editor = mainData.edit();

		if(showingNum == 8)
			showingNum = -1;

		editor.putInt("ad_show", ++showingNum);
		editor.commit();

		if(showingNum == 1) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(INTER_AD_UNIT_ID);

			AdRequest InterAdRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID")
			.build();
			// Begin loading your interstitial.
			interstitial.loadAd(InterAdRequest);

			// The listener shows the interstitial as soon as it has loaded, with no further user
			// action.
			interstitial.setAdListener(new AdListener() {
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitial.show();
				}} );

		}

		// The banner is built and added to adLayout only once per activity instance; later resumes
		// only advance the counter and may load an interstitial.
		if(adView==null){
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AD_UNIT_ID);

			AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).addTestDevice("YOUR_TEST_DEVICE_ID")
			.build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);
			adLayout.addView(adView);		

		}
	}

	/**
	 * Adds six items in id order. The toggle item's caption and icon follow the current
	 * categoryMode, and onClick and onKeyDown refresh them before each showing because the mode
	 * can change after this runs. The items are handed to the menu only while it is hidden, and
	 * any exception from that call is shown in an alert with its message.
	 */
	void setMenuItems() {
		CustomMenuItem cmi = new CustomMenuItem();

		cmi.setCaption(getString(R.string.menu_sort));
		cmi.setImageResourceId(R.drawable.menu_sort);
		cmi.setId(MENU_SORT);
		menuItems.add(cmi);

		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_choose_base));
		cmi.setImageResourceId(R.drawable.menu_chooser);
		cmi.setId(MENU_ITEM_ITEMCHOOSE);
		menuItems.add(cmi);

		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_expand));
		cmi.setImageResourceId(R.drawable.menu_expand);
		cmi.setId(MENU_ITEM_EXPAND);
		menuItems.add(cmi);

		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_collapse));
		cmi.setImageResourceId(R.drawable.menu_collaps);
		cmi.setId(MENU_ITEM_COLLAPS);
		menuItems.add(cmi);


		cmi = new CustomMenuItem();
		cmi.setCaption(getString(R.string.menu_share));
		cmi.setImageResourceId(R.drawable.menu_share);

		cmi.setId(MENU_ITEM_SHARE);
		menuItems.add(cmi);

		cmi = new CustomMenuItem();
		if(!categoryMode){
			cmi.setCaption(getString(R.string.menu_show_categories));
			cmi.setImageResourceId(R.drawable.menu_show_categories);
		}
		else {
			cmi.setCaption(getString(R.string.menu_hide_categories));
			cmi.setImageResourceId(R.drawable.menu_no_categories);
		}

		cmi.setId(MENU_TOGGLE_CATEGORIES);
		menuItems.add(cmi);

		if(!mMenu.isShowing())
			try {
				mMenu.setMenuItems(menuItems);
			}
		catch(Exception e) {
			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
			alert.setTitle("Egads!");
			alert.setMessage(e.getMessage());
			alert.show();
		}
	}

	/**
	 * Suggests item names that appear in other lists but not in this one. For example, if this
	 * list holds milk and eggs and another list holds eggs and bread, the adapter offers only
	 * bread. The order follows the HashSet, and both fragments share one adapter, so either view
	 * shows the same suggestions.
	 */
	void setItemSuggestions() {

		Set<String> setList = new HashSet<String>();

		for(String s : StaticData.sLists.keySet()) {
			ShopList cList = StaticData.sLists.get(s); 
			setList.addAll(cList.getItemsNames());
			allItems.putAll(cList.getItems());
		}

		setList.removeAll(originalList.getItemsNames());
		itemSuggestionsList.addAll(setList);
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemSuggestionsList);

		expF.itemSuggestionsAdapter = adapter;

		listF.itemSuggestionsAdapter = adapter;

	}

	/**
	 * Works like setItemSuggestions but with category names, and it leaves allItems untouched.
	 */
	void setCategorySuggestions() {

		Set<String> setList = new HashSet<String>();

		for(String s : StaticData.sLists.keySet()) {
			ShopList cList = StaticData.sLists.get(s); 
			setList.addAll(cList.getCategoriesNames());
		}

		setList.removeAll(originalList.getCategoriesNames());
		CategorySuggestionsList.addAll(setList);
		ArrayAdapter<String> adapter = 
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, CategorySuggestionsList);

		expF.categorySuggestionsAdapter = adapter;


		listF.categorySuggestionsAdapter = adapter;




	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only the menu's landscape flag is updated here; it selects between the eight-per-line
		// and four-per-line layouts set in initialize.
		switch(newConfig.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			mMenu.isLandscape = true;
			break;
		default:
			mMenu.isLandscape = false;
			break;
		}
	}

	/**
	 * Any control other than the menu button first closes an open popup, so the menu button is the
	 * only one that toggles the popup.
	 */
	public void onClick(View v) {

		//check if popUp is shownd 
		if (v!= menu) { 
			if (mMenu.isShowing()) { 
				//hide popUp 
				mMenu.hide();
			}
		}
		if(v == edit) {
			//flip edit mode
			editMode = !editMode;
			// Only switching edit mode on changes the bars here: the edit bar replaces the main
			// bar and shows the selection count. Switching it off through this button only updates
			// the fragment's flag, while cancelEditMode is the path that restores the bars.
			if(editMode) {
				edit_layout.setVisibility(View.VISIBLE);
				editTitle.setText(itemsSelected+" "+edit_title);
				main_layout.setVisibility(View.GONE);
			}

			if(categoryMode)
				expF.editMode = editMode;
			else
				listF.editMode = editMode;	
		}

		else if(v == editCheck) {
			cancelEditMode();
		}

		else if(v == editDelete) {
			if(categoryMode) {
				expF.deleteSelected();
			}
			else{
				listF.deleteSelected();
			}
		}
		else if(v == menu) {
			if(mMenu.isShowing())
				mMenu.hide();
			else {
				//use the correct location for the selected view 
				mMenu.setLocation(Gravity.TOP, getWindow(), menu);

				// The toggle item is fetched by index, which relies on ids matching the order in
				// setMenuItems.
				CustomMenuItem cmi = menuItems.get(MENU_TOGGLE_CATEGORIES);
				if(!categoryMode){
					cmi.setCaption(getString(R.string.menu_show_categories));
					cmi.setImageResourceId(R.drawable.menu_show_categories);
				}
				else {
					cmi.setCaption(getString(R.string.menu_hide_categories));
					cmi.setImageResourceId(R.drawable.menu_no_categories);
				}

				mMenu.show();

			}	
		}
		else if(v == changeCategory) {
			if(categoryMode) {
				expF.changeCategory();
			}
			else {
				listF.changeCagtegory();
			}
		}
		else if(v == deleteChecked) {
			// Deleting asks for confirmation first. Only OK runs deleteChecked; the cancel button
			// has no listener and just closes the dialog.
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle(R.string.delete_checked);
			ab.setMessage(R.string.delete_checked_message);
			ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteChecked();
				}
			});
			ab.setNegativeButton(android.R.string.cancel, null);
			ab.show();
		}
	}

	/**
	 * In grouped mode the fragment's adapter removes the checked items itself, while the flat
	 * fragment removes them through its own method. In both cases the adapter is notified so the
	 * rows redraw, and a toast confirms the removal.
	 */
	protected void deleteChecked() {
		if(categoryMode){
			expF.listAdapter.removeChecked();
			expF.listAdapter.notifyDataSetChanged();
		}
		else {
			listF.removeChecked();
			listF.listAdapter.notifyDataSetChanged();
		}
		Toast.makeText(getBaseContext(), R.string.toast_items_removed, Toast.LENGTH_SHORT).show();
	}

	private void startChoosing() {

		Intent i = new Intent(this, ShoppingItemChooser.class);
		Bundle extras = new Bundle();
		extras.putString("listName", listName);
		extras.putInt("mode", ShoppingItemChooser.ADD_MODE);
		extras.putBoolean("addInBase", mAddInBase);

		i.putExtras(extras);
		// Uses request code 1. onActivityResult does not check the code; it resets the visible
		// fragment's list when the chooser returns RESULT_OK with a true "result" extra.
		startActivityForResult(i,1);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == Activity.RESULT_OK) {
			boolean addedItems = data.getBooleanExtra("result", false);
			//if items were added, reset list
			if(addedItems) {
				if(categoryMode) 
					expF.resetList();
				else
					listF.resetList();
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves both this list and the priced list kept in StaticData under the shop_priced_list
		// string. The name stored below is what onCreate reads back after a recreation.
		new CalleRiaActions.SaveShoppingData().execute(originalList);
		new CalleRiaActions.SaveShoppingData().execute(StaticData.sLists.get(getString(R.string.shop_priced_list)));
		outState.putSerializable("list", originalList);
		outState.putString("listName", originalList.getListName());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;

		// Back closes things in this order: edit mode first, then the popup. Only when neither is
		// open does it store the opened categories (grouped mode only), save this list and the
		// priced list, write the preferences and finish. Every back press returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("TESTING", "key back pressed ");
			if(editMode)
				cancelEditMode();
			else if(mMenu.isShowing())
				mMenu.hide();
			else {
				if(categoryMode)
					originalList.setOpenedCategories(expF.openedCategories);

				new CalleRiaActions.SaveShoppingData().execute(originalList);
				new CalleRiaActions.SaveShoppingData().execute(StaticData.sLists.get(getString(R.string.shop_priced_list)));
				SharedPreferences.Editor editor = myData.edit();
				editor.putBoolean(MODE, categoryMode);
				editor.putInt(LISTMODE, listShowMode);
				editor.putBoolean("addInBase", false);
				editor.commit();
				finish();
			}
			handled = false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(mMenu.isShowing())
				mMenu.hide();

			else {
				// From the menu key the popup opens at the bottom without an anchor view, unlike
				// the top-anchored opening from the menu button.
				mMenu.setLocation(Gravity.BOTTOM,null,null);

				CustomMenuItem cmi = menuItems.get(MENU_TOGGLE_CATEGORIES);
				if(!categoryMode){
					cmi.setCaption(getString(R.string.menu_show_categories));
					cmi.setImageResourceId(R.drawable.menu_show_categories);
				}
				else {
					cmi.setCaption(getString(R.string.menu_hide_categories));
					cmi.setImageResourceId(R.drawable.menu_no_categories);
				}
				mMenu.show();
			}
			handled = true;
		} 
		else  {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Restores the main bar, zeroes the selection count and tells the visible fragment to leave
	 * edit mode. It is reached from the check button, from back, and from fragments reporting that
	 * edit mode is off.
	 */
	private void cancelEditMode() {
		editMode = false;
		edit_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.VISIBLE);
		itemsSelected = 0;
		
		if(categoryMode)
			expF.cancelEditMode();
		else
			listF.cancelEditMode();

	}

	@Override
	protected void onStop() {
		// Stores the mode and listShowMode so the next onCreate of this list reopens the same
		// fragment; addInBase is reset to false here.
		SharedPreferences.Editor editor = myData.edit();
		editor.putBoolean(MODE, categoryMode);
		editor.putInt(LISTMODE, listShowMode);
		editor.putBoolean("addInBase", false);
		editor.commit();
		super.onStop();
	}

	//Popup menu listener
	@Override
	public void MenuItemSelectedEvent(CustomMenu parentMenu, CustomMenuItem selection) {

		if (parentMenu == mMenu) {
			switch(selection.getId()) {
			// Sort works on the visible fragment. Grouped mode rebuilds the adapter with
			// listShowMode and resets the list; flat mode sorts with checked items separated and
			// redraws.
			case MENU_SORT:
				if(categoryMode) {
					expF.setListAdapter(listShowMode);
					expF.resetList();
				}
				else {
					listF.sortAndSeparateChecks(listShowMode, false);
					listF.listAdapter.notifyDataSetChanged();
				}
				break;

			case MENU_ITEM_ITEMCHOOSE:
				startChoosing();
				break;

			// Expand and collapse always go to the grouped fragment, whatever the current mode.
			case MENU_ITEM_EXPAND:
				expF.expandItems();
				break;

			case MENU_ITEM_COLLAPS:
				expF.collapseItems();
				break;

			case MENU_ITEM_SHARE:
				if(categoryMode)
					expF.shareList();
				else
					listF.shareList();
				
				break;

			// Flips categoryMode and swaps the fragment: true attaches the grouped one (action 1)
			// and false the flat one (action 2). The new mode is persisted on stop or back.
			case MENU_TOGGLE_CATEGORIES:
				categoryMode = categoryMode ? false:true;
				if(categoryMode)
					fragmentTransacion(1);
				else
					fragmentTransacion(2);

				break;

			default:
				break;
			}

		}
	}


	void restartDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getString(R.string.restart_list));
		ab.setMessage(getString(R.string.restart_list_dialog));
		ab.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				restartList();
			}
		});
		ab.setNegativeButton(getString(R.string.cancel), null);
		ab.show();
	}

	/**
	 * Always targets the flat fragment, whatever categoryMode is.
	 */
	void restartList() {
		listF.restartList();
	}


	/**
	 * Only a report that edit mode is off is acted on; a fragment switching edit mode on does not
	 * change the bars here.
	 */
	@Override
	public void responedEditMode(boolean editMode) {
		if(!editMode) 
			cancelEditMode();

	}


	@Override
	public void responedItemsSelected(int itemsSelected) {
		// Keeps the count for cancelEditMode to clear. The title then reads, for example, "3 "
		// followed by the edit title string.
		this.itemsSelected = itemsSelected;
		editTitle.setText(itemsSelected+" "+edit_title);
	}


	@Override
	public void responedClickEvent() {
		if(mMenu.isShowing())
			mMenu.hide();
	}
	@Override
	public void responedClickEvent(View v) {
	}


	@Override
	public void responedLongClick(View v) {
		onLongClick(v);
	}

	/**
	 * Shows a tooltip toast positioned at the pressed view. Fragments forward their long clicks
	 * through responedLongClick, which is how the choose-from-list button, matched by id, gets its
	 * message. Returns false, so the long click is left unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {

		String message = null;
		if(v == deleteChecked)
			message = getString(R.string.delete_checked);
		else if(v== edit)
			message = getString(R.string.toast_edit_list);
		else if(v == changeCategory)
			message = getString(R.string.toast_change_category);
		else if(v == editDelete)
			message = getString(R.string.toast_delete_selected);
		else if(v == editCheck)
			message = getString(R.string.toast_check);
		else if(v.getId() == R.id.ibChooseFromList)
			message = getString(R.string.toast_chooser);

		Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		CalleRiaActions.positionToast(t, v, getWindow(), 0, 0);

		t.show();
		return false;
	}

	/**
	 * Every data-change report recomputes the price total on the grouped fragment.
	 */
	@Override
	public void responedDataSetChanged() {
		Log.i(TAG, "datasetChanged callback!");
		expF.setPriceSum();

	}

	/**
	 * The position object is kept in editlO until the dialog reports back through
	 * responedDialogOK.
	 */
	@Override
	public void responedEditItem(ShopItem item, ListObjects lO) {
		ShopEditItemFragment eif = new ShopEditItemFragment();
		// The dialog edits a copy, so the fragments can still find the item by its old name and
		// category when they apply the result.
		eif.item = new ShopItem(item);
		eif.originalList = originalList;
		editlO = lO;
		eif.show(getSupportFragmentManager(), "edit item");

	}

	/**
	 * The dialog's result goes to the visible fragment together with a copy of the stored position
	 * object. In list mode the stored object is then cleared; in grouped mode it is kept.
	 */
	@Override
	public void responedDialogOK(ShopItem item) {
		ListObjects lO = new ListObjects(editlO);


		if(categoryMode) {
			expF.getResultFromEditItemFragment(item, lO);
			Log.e("TESTING", "lO groupName "+lO.getGroupName());
		}

		else {
			listF.getResultFromEditItemFragment(item, lO);
			editlO=null;
		}
	}


	/**
	 * While a text field has focus, the banner and its layout are hidden; when focus is lost they
	 * are shown again and the keyboard is hidden. Nothing happens when no banner has been created,
	 * as when ads are removed.
	 */
	@Override
	public void responedEditTextFocusChanged(boolean hasFocus) {
		Log.e("ALARM", "hasFocus "+hasFocus);
		if(!hasFocus) {
			if(adView != null) {
			adLayout.setVisibility(View.VISIBLE);
			adView.setVisibility(View.VISIBLE);
			hideSoftKeybord();
			}
		}
		else {
			if(adView!=null) {
			adView.setVisibility(View.GONE);
			adLayout.setVisibility(View.GONE);	
			}
		}
		
	}

	/**
	 * When no view has focus, getCurrentFocus returns null. The resulting NullPointerException is
	 * caught, and the keyboard is left as it is.
	 */
	private void hideSoftKeybord() {
		
		  InputMethodManager imm =
		        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		  try {
			  imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		  }catch(NullPointerException e) {
			  
		  }
		  
	}
	
}
