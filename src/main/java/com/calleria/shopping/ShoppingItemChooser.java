/*
 * Activity screen that lets the user pick items from a help list into a shopping list, either a
 * new one (mode 1) or an existing one (any other mode), and edit the base help list itself.
 * onCreate reads the mode and list name from the intent extras and builds the base list from
 * string-array resources on first use. BackSetup then copies the chosen help list into
 * combinedList, turns it into sorted, index-aligned header and child lists, and hands them to a
 * ShoppingChooserAdapter. Row taps go through mClickListener, which changes item quantities in
 * newCList and combinedList or, in edit mode, selects, adds and deletes entries of originalList. A
 * step counter drives a ShowcaseView tour, which is shown until its completion flag is stored in
 * shared preferences.
 */
package com.calleria.shopping;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.adapters.BackgroundContainer;
import com.norlavex.adapters.ShoppingChooserAdapter;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShoppingItemChooser extends Activity implements OnClickListener{

	/**
	 * Chooses the help list in the modes other than create; initialize hides it in create mode.
	 */
	Spinner spinner;
	ImageButton collapse,delete, finishEditMode,menuButton;
	/**
	 * HELPLIST_NAME names the list BackSetup copies into combinedList; initialize sets it to the
	 * base list, and the spinner changes it.
	 */
	String listName,HELPLIST_NAME,edit_title,selectedItem;
	Button addCategory,addItem,startList,edit;
	RelativeLayout edit_layout, main_layout;
	TextView editTitle,title;	
	CalleRiaActions actions = new CalleRiaActions();
	ExpandableListView expListView;
	/**
	 * combinedList is the displayed copy of the help list, originalList is the base help list that
	 * edits go to, and newCList is the list being filled with picks.
	 */
	ShopList combinedList,originalList, newCList;
	/**
	 * Create mode (1) builds a new list; any other value works on the existing list named in the
	 * extras, and ADD_MODE (2) also shows that list's picks in the chooser.
	 */
	int mode;
	Bundle newextras;
	SharedPreferences tutorialData;
	BackgroundContainer mBackgroundContainer;
	private final int CREAT_MODE = 1;
	static final int ADD_MODE = 2;
	
	private String TAG = "shopCooser";
	
	/**
	 * listDataHeader and childItems are index-aligned: childItems at i is the List<String> of item
	 * names under header i, so any code that adds or removes a group must change both.
	 */
	private ArrayList<String> listDataHeader = new ArrayList<String>();
	private ArrayList<Object> childItems = new ArrayList<Object>();
	ShoppingChooserAdapter listAdapter;
	String KEY_DONTASK = "dontask";
	/**
	 * Scratch map that BackSetup reuses for each category in turn.
	 */
	private HashMap<String, ShopItem> listItems = new HashMap<String, ShopItem>();
	HashMap<String, Boolean> isBaseItem = new HashMap<String, Boolean>();
	@SuppressLint("UseSparseArrays") HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();

	final String KEY_LIST = "sList";
	boolean mSwiping = false;
	boolean mItemPressed = false;
	boolean mAnimating = false;
	boolean mAddInBaseList = true;
	boolean firstSetup = true, isChanged;
	boolean mEditMode = false;
	float mCurrentX = 0, mCurrentAlpha = 1;
	ShowcaseView scView;
	/**
	 * itemsSelected is the count shown in the edit-mode title; counter is the tour step, 0 to 3,
	 * advanced by the showcase button and by the taps the tour asks for.
	 */
	int itemsSelected = 0, counter = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopping_chooser);
		newextras = getIntent().getExtras();
		// The starting intent must carry extras; without them getExtras returns null and the next
		// line throws.
		mode = newextras.getInt("mode");
		listName = newextras.getString("listName");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		expListView = (ExpandableListView) findViewById(R.id.lvShopExp);

		// A new list starts empty and is registered in StaticData only when the start button is
		// pressed.
		if (mode == CREAT_MODE) {
			newCList = new ShopList();
			newCList.setListName(listName);
		}else {newCList = StaticData.sLists.get(listName);}
		// initialize must run before the lookup below, because it is what sets HELPLIST_NAME to
		// the base list name.
		initialize();
		originalList = StaticData.sLists.get(HELPLIST_NAME);
		// A base list never filled yet (first run) is built from resources before it is shown.
		if (originalList.size() == 0) setupData();
		// In these modes BackSetup is not started here: the spinner's selection callback, which
		// Android also fires for the initial selection once it is laid out, starts it.
		if (mode != CREAT_MODE) {
			setSpinner();
			mAddInBaseList = newextras.getBoolean("addInBase");
		} else if (firstSetup) {
			BackSetup b = new BackSetup();
			b.execute();
		}
		mBackgroundContainer = (BackgroundContainer)findViewById(R.id.ShopViewBackground2);
		tutorialData = getSharedPreferences("toturial", Context.MODE_PRIVATE);
		boolean showHelp = tutorialData.getBoolean("toturial_chooser", true);
		// The tour waits for the first global layout so the showcase targets measured views; the
		// listener removes itself so it runs once.
		if (showHelp){
			ViewTreeObserver observer= menuButton.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					menuButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					setShowcaseView();
				}
			});
		}
	}

	//find views
	private void initialize(){
		collapse = (ImageButton) findViewById(R.id.ibShopCollapseChooser);
		collapse.setOnClickListener(this);
		menuButton = (ImageButton)findViewById(R.id.bShopBaseListshow_Menu);
		menuButton.setOnClickListener(this);
		edit_layout = (RelativeLayout)findViewById(R.id.rLShopChooser_High_light);
		main_layout = (RelativeLayout)findViewById(R.id.rLShopChooser_MainLayout);
		editTitle  = (TextView)findViewById(R.id.tvShopChooser_EditModeTitle);
		title  = (TextView)findViewById(R.id.tvShopListTitle);
		addCategory = (Button)findViewById(R.id.bShopChooser_AddCategory);
		addItem = (Button)findViewById(R.id.bShopChooser_AddItem);
		delete = (ImageButton)findViewById(R.id.bShopChooser_Delete);
		finishEditMode = (ImageButton)findViewById(R.id.ivShopChooser_Edit_Check);
		addCategory.setOnClickListener(this);
		addItem.setOnClickListener(this);
		delete.setOnClickListener(this);
		finishEditMode.setOnClickListener(this);
		spinner = (Spinner)findViewById(R.id.sShopChooser_List);
		if (mode == CREAT_MODE) {spinner.setVisibility(View.GONE);}
		startList = (Button)findViewById(R.id.bShopStartNewList);
		startList.setOnClickListener(this);
		edit = (Button)findViewById(R.id.bShopEditHelpList);
		edit.setOnClickListener(this);
		HELPLIST_NAME = getString(R.string.shop_base_list);
		edit_title = getString(R.string.edit_title);
	}

	/**
	 * Spinner entries are every list name except the current list, the priced list and the base
	 * list, with the base list put first. For example, keys {Base, Priced, Trip, Camp} with
	 * listName Trip give [Base, Camp].
	 */
	private void setSpinner(){
		String baseListName = getString(R.string.shop_base_list);
		List<String> list = new ArrayList<String>();
		String baseprice = getString(R.string.shop_priced_list);
		list.addAll(StaticData.sLists.keySet());
		list.remove(listName);
		list.remove(baseprice);
		list.remove(baseListName);
		list.add(0, baseListName);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection rebuilds the display from the newly chosen list, and the edit
				// button is offered only while the base list is chosen.
				HELPLIST_NAME = (String)spinner.getSelectedItem();
				if (isChanged) {isChanged=false;}
				else{isChanged=true;}
				firstSetup = false;
				BackSetup b= new BackSetup();
				b.execute();
				if (!HELPLIST_NAME.equals(baseListName)) {edit.setVisibility(View.GONE);}
				else{edit.setVisibility(View.VISIBLE);}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		HELPLIST_NAME = (String)spinner.getSelectedItem();
	}
	
	/**
	 * The tour uses this activity as its click listener, so presses on its button land in
	 * onClick's showcase_button branch.
	 */
	public void setShowcaseView(){
		scView = new ShowcaseView.Builder(this)
		.setOnClickListener(this)
		.setContentText(getString(R.string.ttl_pack_chooser_1) + "\n" + getString(R.string.ttl_pack_chooser_2))
		.setStyle(R.style.CustomShowcaseTheme2)
		.build();
		scView.setButtonText(getString(R.string.next));
	}

	/**
	 * Stores false under the tour flag so that onCreate skips the tour on later launches.
	 */
	private void toturialEnd(){
		SharedPreferences.Editor editor = tutorialData.edit();
		editor.putBoolean("toturial_chooser", false);
		editor.commit();
	}
	@Override
	public void onClick(View v) {
		if(v == startList){
			// Pressing start while the tour is at its last step also counts as finishing it.
			if(counter == 3) toturialEnd();
			if (mode == CREAT_MODE) {
				// A new list gets the main category, is registered and saved, and the list screen
				// then opens in place of this one.
				newCList.addCategory(getString(R.string.main_category));
				StaticData.sLists.put(listName, newCList);
				CalleRiaActions.saveRecords(newCList,listName);
				CalleRiaActions.saveShoppingListNames();
				finish();
				Intent i = new Intent(this,ShoppingListShow.class);
				Bundle extras = new Bundle();
				extras.putString("listName", newCList.getListName());
				i.putExtras(extras);
				startActivity(i);
			} else {
				// An existing list is saved, and the caller receives a true result.
				CalleRiaActions.saveRecords(newCList,listName);
				CalleRiaActions.saveListNames();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",true);
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}
		}else if(v == edit){
			mEditMode = !mEditMode;
			listAdapter.mEditMode = mEditMode;
			// Entering edit mode appends one empty row to each group, and cancelEditMode removes
			// exactly one last row per group, so the two must stay paired.
			if (mEditMode){
				spinner.setEnabled(false);
				edit_layout.setVisibility(View.VISIBLE);
				editTitle.setText(itemsSelected + " " + edit_title);
				main_layout.setVisibility(View.GONE);
				ArrayList<String> childHelper = new ArrayList<String>();
				// each group gets an extra empty row while in edit mode
				for (int i=0; i<listDataHeader.size(); i++){
					((List<String>) childItems.get(i)).add("");
				}
			}else {
				spinner.setEnabled(true);
				edit_layout.setVisibility(View.GONE);
				main_layout.setVisibility(View.VISIBLE);
			}
			listAdapter.toggleEditMode();
			listAdapter.notifyDataSetChanged();
		}else if(v == delete){
			checkRemoveSelected();
		}else if(v== addCategory){
			addCategory(null);
		}else if(v == addItem){
			addItem(null);
		}else if (v == finishEditMode){
			cancelEditMode();
		}else if (v == menuButton){
			PopupMenu popup = new PopupMenu(this, menuButton);
			popup.getMenuInflater().inflate(R.menu.item_chooser_menu, popup.getMenu());
			popup.setOnMenuItemClickListener(menuClickListener);
			popup.show();
		}else if(v == collapse){
			// Collapses every group the adapter reports.
			for (int i=0; i<listAdapter.getGroupCount(); i++)
				expListView.collapseGroup(i);
		}else if(v.getId()==R.id.showcase_button){
			Log.d("TESTING", "got to 1 showcase");
			// Tour steps: 0 highlights the first visible list row, 1 opens group 0 and highlights
			// its add button, 2 highlights the start button, and 3 hides the tour and stores it as
			// done. The counter advances after each press.
			switch (counter) {
			case 0:
				View view = expListView.getChildAt(0);
				ViewTarget target = new ViewTarget(view);
				scView.setShowcase(target, true);
				scView.setContentText(getString(R.string.ttl_pack_chooser_3));
				break;
			case 1:
				expListView.expandGroup(0);
				expListView.setSelectedGroup(0);
				// The add button inside the expanded group exists only after the next layout, so
				// the target is looked up then. Group 0 is now the top row, so child 1 is the first
				// row under it.
				final ViewTreeObserver observer=expListView.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						observer.removeOnGlobalLayoutListener(this);
						View addItem = expListView.getChildAt(1).findViewById(R.id.ibDialog_add);
						scView.setShowcase(new ViewTarget(addItem), true);
						scView.setContentText(getString(R.string.ttl_pack_chooser_4));
					}
				});
				break;
			case 2:
				scView.setShowcase(new ViewTarget(startList), true);
				scView.setContentText(getString(R.string.ttl_pack_chooser_5));
				break;
			case 3:
				scView.hide();
				toturialEnd();
				break;
			default:
				break;
			}
			counter++;
		}
	}

	/**
	 * Handles taps on list rows and their buttons; each view carries a ListObjects tag with its
	 * group position, names and expanded or child state.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// listObj is final so the dialog and layout callbacks below can read it later.
			final ListObjects listObj = (ListObjects)view.getTag();
			int groupPos = listObj.getGroupPos();
			if (!mEditMode){
				if (view.getId() == R.id.lblListHeader) {
					if (listObj.isExpanded()) {
						expListView.collapseGroup(groupPos);
					}else {
						expListView.expandGroup(groupPos);
						// calculate view location for showcase view
						if (counter== 1){
							// The opened group goes to the top, if the list can scroll that far, so
							// its first row is shown.
							expListView.setSelectedGroup(groupPos);
							// Opening a group during step 1 performs that step itself, so the tour
							// moves to step 2 without a press on the showcase button.
							counter++;
							final ViewTreeObserver observer=expListView.getViewTreeObserver();
							observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									observer.removeOnGlobalLayoutListener(this);
									// Worked case: a group at flat position 5, with first visible
									// position 5, has its first child at flat position 6, which is
									// view index 1 among the visible children.
									int firstRow = expListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(listObj.getGroupPos(), 0));
									View addItem = expListView.getChildAt(firstRow - expListView.getFirstVisiblePosition()).findViewById(R.id.ibDialog_add);
									scView.setShowcase(new ViewTarget(addItem), true);
									scView.setContentText(getString(R.string.ttl_pack_chooser_4));
									scView.setButtonText(getText(android.R.string.ok));
								}
							});
						}
					}
				}
				else if (view.getId() == R.id.ibDialog_add) {
					// At step 2, tapping an add button is the action the tour asks for, so the
					// highlight moves on to the start button.
					if(counter == 2){
						scView.setShowcase(new ViewTarget(startList), true);
						scView.setContentText(getString(R.string.ttl_pack_chooser_5));
						scView.setButtonText(getText(android.R.string.ok));
						counter++;
					}
					// In create mode the displayed list and the new list are both raised by one.
					if (mode == CREAT_MODE) {
						combinedList.addItemQuantity(listObj.getName());
						newCList.addItemQuantity(listObj.getName(),listObj.getGroupName());

					} else {
						// Both branches add to newCList. An item that newCList lacked before is
						// then set into combinedList from newCList, so the display shows the
						// picked entry.
						if (newCList.contains(listObj.getName())){
							newCList.addItemQuantity(listObj.getName(),listObj.getGroupName());
						} else {
							newCList.addItemQuantity(listObj.getName(),listObj.getGroupName());
							combinedList.setItem(newCList.getItem(listObj.getName()));
						}
					}
					listAdapter.notifyDataSetChanged();
				}else if (view.getId() == R.id.ibDialog_subtract) {
					if (mode == CREAT_MODE) {
						combinedList.subtractItemQuantity(listObj.getName());
						newCList.subtractItemQuantity(listObj.getName(),listObj.getGroupName());
					} else {
						// Outside create mode only newCList is lowered here.
						newCList.subtractItemQuantity(listObj.getName(),listObj.getGroupName());
					}
					listAdapter.notifyDataSetChanged();
				}
			} else {
				if (view.getId() == R.id.ibDeleteGroup){
					AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingItemChooser.this);
					builder.setTitle(R.string.delete_group_title).setMessage(R.string.delete_group_message);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The group position is read again when the user confirms the dialog.
							int groupPos = listObj.getGroupPos();
							String message = getString(R.string.toast_group_removed_1) + " "+ listObj.getGroupName()+" "+getString(R.string.toast_group_removed_2);
							// The category and its items leave the base list, and the adapter
							// drops the group from the display.
							originalList.removeCategoryWithChildren(listDataHeader.get(groupPos));
							listAdapter.removeGroup(groupPos);
							listAdapter.notifyDataSetChanged();
							Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
						}
					});
					builder.setNegativeButton(android.R.string.cancel, null);
					builder.show();
				}else if (view.getId() == R.id.ibList_AddItem) {
					addItem(listObj);
				} else {
					if (listObj.isChild()){
						// A false return from selectItem is counted as a new selection, and a true
						// return as a deselection.
						if(!listAdapter.selectItem(listObj.getView())){
							itemsSelected++;
						} else {itemsSelected--;}
						editTitle.setText(itemsSelected + " " + edit_title);
					} else {
						if (listObj.isExpanded()) {
							expListView.collapseGroup(listObj.getGroupPos());
						} else{
							// A header tap in edit mode expands its group with animation.
							expListView.expandGroup(listObj.getGroupPos(),true);
						}
					}
				}
			}
		}};

		/**
		 * Any menu item rebuilds the base list from resources, switches the spinner back to it and
		 * reloads the display; returning false leaves the event unconsumed.
		 */
		private PopupMenu.OnMenuItemClickListener menuClickListener = new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				//refresh base list
				setupData();
				spinner.setSelection(0);
				new BackSetup().execute();
				Toast.makeText(ShoppingItemChooser.this,R.string.toast_restart_baselist, Toast.LENGTH_SHORT).show();
				return false;
			}
		};

		/**
		 * Asks for a new base-list category name, suggesting categories that other lists have and
		 * the base list lacks.
		 */
		private void addCategory(Object listObject) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			final AutoCompleteTextView actvCategoryName = new AutoCompleteTextView(this);
			Log.e("TESTING", "original list in shopItemChooser " + originalList);
			actvCategoryName.setAdapter(setCategorySuggestions());
			actvCategoryName.setHint(getString(R.string.add_category_hint));
			// The OK button gets its listener only after show, which replaces the dialog's default
			// closing behaviour, so invalid input keeps the dialog open.
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.setNegativeButton(android.R.string.cancel, null);
			dialog.setView(actvCategoryName);
			final AlertDialog ad = dialog.create();
			ad.show();
			ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean toDismiss = true;
							String categoryName = actvCategoryName.getText().toString();
							// An empty name, or one the base list already has, shows a toast and
							// leaves the dialog open.
							if (categoryName.length() > 0){
								if (!originalList.containsCategory(categoryName)){
									originalList.addCategory(categoryName);
									listDataHeader.add(categoryName);
									List <String> list = new ArrayList<String>();
									// The new group starts with one empty row, matching the
									// trailing row each group carries in edit mode, which
									// cancelEditMode later removes.
									list.add("");
									childItems.add(list);
									String message = getString(R.string.toast_group_added_1) + " "+ categoryName+" "+getString(R.string.toast_group_added_2);
									Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
								} else {
									Toast t = Toast.makeText(getBaseContext(),categoryName+ " " + getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG);
									t.setGravity(Gravity.CENTER, 0, -40);
									t.show();
									toDismiss= false;
								}
							} else {
								Toast t=Toast.makeText(getBaseContext(),getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
								t.show();
								toDismiss= false;
							} listAdapter.notifyDataSetChanged();
							if (toDismiss){
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(actvCategoryName.getWindowToken(), 0);
								ad.dismiss();
							}
						}
					});
		}

		/**
		 * Takes the union of category names across all lists and removes the base list's own; the
		 * HashSet drops duplicates and leaves the order unspecified.
		 */
		private ArrayAdapter<String> setCategorySuggestions(){
			Set<String> setList = new HashSet<String>();
			for(String s:StaticData.sLists.keySet()){
				ShopList cList = StaticData.sLists.get(s);
				setList.addAll(cList.getCategoriesNames());
			}
			setList.removeAll(originalList.getCategoriesNames());
			List<String> CategorySuggestionsList = new ArrayList<String>(setList);
			ArrayAdapter <String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,CategorySuggestionsList);
			return adapter;
		}

		/**
		 * Opens a dialog to add an item to the base list under a category chosen from the current
		 * headers, preselecting the tapped row's group or, with no row, the first group.
		 */
		private void addItem(Object listObject){
			ListObjects listObj=null;
			if (listObject != null) listObj = (ListObjects) listObject;
			final Dialog dialog = new Dialog(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.toast_add_item);
			dialog.setContentView(R.layout.additem);
			int groupPosition=0;
			if(listObj != null) groupPosition = listObj.getGroupPos();
			final Spinner spinner = (Spinner)dialog.findViewById(R.id.sAdd_ChooseCategory);
			// The spinner gets a copy of listDataHeader, so its positions match childItems
			// indexes.
			List<String> spinnerList = new ArrayList<String>(listDataHeader);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(groupPosition,false);
			final EditText newName = (EditText)dialog.findViewById(R.id.etAdd_itemName);
			Button ok = (Button)dialog.findViewById(R.id.bAdd_ok);
			Button cancel = (Button)dialog.findViewById(R.id.bAdd_cancel);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean toDismiss =true;
					List<String> list = new ArrayList<String>();
					String name = newName.getText().toString();
					String categoryName = (String) spinner.getSelectedItem();
					boolean newCategory = false;
					Log.i("TESTING", "category name in new item to chooser is " + categoryName);
					if (name.length() > 0 ){
						// Names must be unique across the whole base list, not only within the
						// chosen category.
						if (!originalList.contains(name) ){
							// A header with no category in the base list gets one, and a new group
							// holding the item and a trailing empty row is appended.
							if(!originalList.containsCategory(categoryName)){
								originalList.addCategory(categoryName);
								listDataHeader.add(categoryName);
								list.add(name);
								list.add("");
								childItems.add(list);
								newCategory = true;
							}
							originalList.addItem(name,categoryName);
							if (!newCategory) {
								// The item goes in front so that the group's trailing empty row
								// stays last.
								List <String> list1 = (List<String>) childItems.get(spinner.getSelectedItemPosition());
								list1.add(0, name);
							}
							listAdapter.setIsShowing(name, false);
							String message = getString(R.string.toast_item_added1)+ " "+name + " " + getString(R.string.toast_item_added2) + " " + categoryName ;
							Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
						} else {
							Toast t =Toast.makeText(getBaseContext(),getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG);
							CalleRiaActions.positionToast(t, v, getWindow(), 0, 30);
							t.show();
							toDismiss = false;
						} 
					} else{
						Toast t =Toast.makeText(getBaseContext(),
								getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
						CalleRiaActions.positionToast(t, v, getWindow(), 0, 30);
						t.show();
						toDismiss = false;
					}
					listAdapter.notifyDataSetChanged();
					if(toDismiss){
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(newName.getWindowToken(), 0);
						dialog.dismiss();
					}}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setTitle(R.string.edit_item);
			dialog.show();
		}

		/**
		 * Asks for confirmation before deleting the selected items unless the "don't ask" flag is
		 * stored; ticking the checkbox stores that flag, so later deletes go straight through.
		 */
		private void checkRemoveSelected() {
			final SharedPreferences myData = getSharedPreferences("prefrences", Context.MODE_PRIVATE);
			if (!myData.getBoolean(KEY_DONTASK, false)) {
				final CheckBox cb = new CheckBox(this);
				cb.setText(R.string.dont_show);
				String message = getString(R.string.delete_baselist_warning) + "\n" + getString(R.string.delete_baselist_warning2);
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(R.string.toast_delete);
				ab.setMessage(message);
				ab.setView(cb);
				ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (cb.isChecked()) {
							Editor editor = myData.edit();
							editor.putBoolean(KEY_DONTASK, true);
							editor.commit();
						}
						removeSelected();
					}
				});
				ab.setNegativeButton(android.R.string.cancel, null);
				ab.show();
			}
			else removeSelected();
		}

		/**
		 * Removes the selected items through the adapter, then leaves edit mode.
		 */
		private void removeSelected(){
			listAdapter.removeSelected();
			listAdapter.notifyDataSetChanged();
			cancelEditMode();
			Toast.makeText(this,R.string.toast_items_removed, Toast.LENGTH_SHORT).show();
		}

		/**
		 * Every group's child list must end in the edit-mode empty row; on an empty list,
		 * remove(size-1) would throw.
		 */
		private void cancelEditMode(){
			mEditMode = false;
			spinner.setEnabled(true);
			edit_layout.setVisibility(View.GONE);
			main_layout.setVisibility(View.VISIBLE);
			listAdapter.selectedItems.clear();
			listAdapter.mEditMode = false;
			itemsSelected=0;
			listAdapter.showEditOptoins = false;
			List<String> childHelper = new ArrayList<String>();
			for (int i=0; i<listDataHeader.size(); i++){
				childHelper = (List<String>) childItems.get(i);
				childHelper.remove(childHelper.size()-1);
			}
			listAdapter.notifyDataSetChanged();
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean handled = true;
			// Back leaves edit mode if it is on; otherwise the help list is saved in the
			// background and, in add mode, a true result tells the caller to show the items
			// already picked into its list.
			if ((keyCode == KeyEvent.KEYCODE_BACK)) {
				if (mEditMode){
					cancelEditMode();
					return handled;
				}else {
					CalleRiaActions.SaveShoppingData sd = new CalleRiaActions.SaveShoppingData();
					sd.execute(originalList);
					if (mode == ADD_MODE){
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result",true);
						setResult(Activity.RESULT_OK,returnIntent);
						finish();
					}else {finish();}

				}
			}  else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mEditMode){
					cancelEditMode();
				}else {finish();}
			} else if ((keyCode == KeyEvent.KEYCODE_MENU)) {
				PopupMenu popup = new PopupMenu(this, menuButton);
				popup.getMenuInflater().inflate(R.menu.item_chooser_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(menuClickListener);
				popup.show();
			}
			// Every case except back in edit mode falls through to false, so the system still sees
			// the key.
			return false;
		}

		@Override
		protected void onStop() {
			// Leaving the screen saves the base list in the background and finishes the activity,
			// so it is never resumed.
			CalleRiaActions.SaveShoppingData sd = new CalleRiaActions.SaveShoppingData();
			sd.execute(originalList);
			finish();
			super.onStop();
		}

		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			// App data is loaded again first, then the displayed list is taken from the saved
			// state.
			CalleRiaActions.setupApp(getCacheDir(),this);
			combinedList = (ShopList) savedInstanceState.getSerializable(KEY_LIST);
			super.onRestoreInstanceState(savedInstanceState);

		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			// combinedList is stored as Serializable so the displayed quantities survive
			// recreation.
			outState.putSerializable(KEY_LIST, combinedList);
			super.onSaveInstanceState(outState);
		}


		/**
		 * Resets the base list to the built-in categories from resources, registers it in
		 * StaticData and saves it.
		 */
		void setupData() {
			Log.d("TESTIng", "setup baseList");
			originalList.clear();
			String listName = getString( R.string.shop_base_list);
			originalList.setListName(listName);
			// The i-th name in categories_names pairs with the i-th array id here; more names than
			// these eight ids would throw ArrayIndexOutOfBoundsException.
			int[] categoriesResID={R.array.clothing,R.array.electronics,R.array.important,R.array.food,
					R.array.outdoor,R.array.hygine,R.array.Medicine,R.array.kids};
			String[] categoriesNamesArray= getResources().getStringArray(R.array.categories_names);
			List<String> categotiesNames = new ArrayList<String>(Arrays.asList(categoriesNamesArray));

			for(int i =0 ; i<categotiesNames.size();i++){

				String [] ItemsNames = getResources().getStringArray(categoriesResID[i]);
				setList(ItemsNames, categotiesNames.get(i),originalList);
			}
			StaticData.sLists.put(listName, originalList);
			CalleRiaActions.saveRecords(originalList,listName);
		}

		/**
		 * Builds one category's items keyed by name, where a repeated name keeps the last item;
		 * the parameter shadows the field of the same name.
		 */
		public void setList(String[] ItemsNames, String categoriesName,ShopList combinedList){
			HashMap<String, ShopItem> myListItems = new HashMap<String, ShopItem>();
			for(String s: ItemsNames){
				ShopItem items = new ShopItem(categoriesName);
				items.setCategoryName(categoriesName);
				items.setName(s);
				myListItems.put(s, items);
			}
			combinedList.addCategory(categoriesName,myListItems);
		}

		/**
		 * Rebuilds the display on a worker thread while a spinner progress dialog is shown.
		 */
		private class BackSetup extends AsyncTask<Void,Void,Void>{
			ProgressDialog dialog ;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new ProgressDialog(ShoppingItemChooser.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setTitle(R.string.loading);
				if (!dialog.isShowing()) dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Fresh lists are made instead of clearing the old ones.
				listDataHeader = new ArrayList<String>();
				childItems = new ArrayList<Object>();
				Log.d(TAG, "helplistname " + HELPLIST_NAME + " staticData list "+ StaticData.sLists.get(HELPLIST_NAME));

				// combinedList is built from the chosen help list as stored in StaticData.
				combinedList = new ShopList(StaticData.sLists.get(HELPLIST_NAME),2);
				// In add mode, items the target list already has take the place of their help-list
				// entries, so existing picks show in the chooser.
				if (mode == ADD_MODE){
					for(String s: newCList.getItemsNames()){
						if (combinedList.contains(s)) {combinedList.setItem(newCList.getItem(s));}
					}

				}
				// Headers are sorted and each group's item names are sorted, which sets the order
				// the adapter and addItem's category spinner use.
				listDataHeader.addAll(combinedList.getCategoriesNames());	
				CalleRiaActions.sortAlphabetically(listDataHeader, false);		
				listName = newextras.getString("listName");

				for(int i =0 ; i<listDataHeader.size();i++){
					listItems = combinedList.getCategory(listDataHeader.get(i));
					List<String> items = new ArrayList<String>();
					items.addAll(listItems.keySet());
					CalleRiaActions.sortAlphabetically(items, false);
					childItems.add(items);
				}
				listAdapter = new ShoppingChooserAdapter(ShoppingItemChooser.this, listDataHeader,childItems,mClickListener,combinedList,originalList);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (mode == ADD_MODE) startList.setText(getString(R.string.add_selected_items));
				// The adapter is attached on the main thread, after the background work is done.
				expListView.setAdapter(listAdapter);
				if(dialog.isShowing()){
					dialog.dismiss();
				}
			}



		}



	}
