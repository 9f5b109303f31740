/*
 * Lets the user pick packing items from a reference list into a target list, either building a new
 * list or adding to an existing one, chosen by the "mode" extra. onCreate loads the base help list
 * from the local Parse pin, or rebuilds it from string-array resources with SetupHelpListData, and
 * BackSetup then builds the group headers, child name lists and expandable adapter off the UI
 * thread. Row taps go through mClickListener, which raises or lowers quantities in the target list
 * or, in edit mode, selects rows. The start button saves the target list to Parse and either opens
 * ListShow or returns a result to the caller. On first run a ShowcaseView tutorial, stepped by
 * counter, walks through these actions.
 */
package com.calleria.packing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.ViewTreeObserver;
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
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.adapters.BackgroundContainer;
import com.norlavex.adapters.ItemChooserExpendableAdapter;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemChooser extends Activity implements OnClickListener{

	ExpandableListView expListView;
	/**
	 * listDataHeader and childItems are parallel: childItems.get(i) is the List<String> of item
	 * names under header i. BackSetup replaces both lists wholesale, and edit mode appends a
	 * trailing "" placeholder to each child list.
	 */
	private ArrayList<String> listDataHeader = new ArrayList<String>(); 
	private ArrayList<Object> childItems = new ArrayList<Object>(); 
	/**
	 * Display list: a copy built from the reference list chosen in the spinner, with target-list
	 * items laid over it in ADD_MODE. It is kept across recreation through onSaveInstanceState.
	 */
	PackList combinedList;
	/**
	 * Target list the user is filling: a new PackList in CREAT_MODE, otherwise the stored list
	 * named by the "listName" extra.
	 */
	PackList newCList;
	/**
	 * Base help list; the add-category and add-item dialogs write into it.
	 */
	PackList originalList;
	ItemChooserExpendableAdapter listAdapter;
	TextView title;
	String listName;
	int mode;
	/**
	 * Any mode other than CREAT_MODE takes the add path in most branches, but onKeyDown tests
	 * ADD_MODE explicitly.
	 */
	static final int CREAT_MODE = 1,ADD_MODE = 2;
	Spinner spinner;
	/**
	 * Name of the reference list being shown. initialize sets it to the base list name from
	 * resources, and the spinner overwrites it in add mode.
	 */
	String HELPLIST_NAME;
	RelativeLayout edit_layout,main_layout;
	TextView editTitle;
	String edit_title;
	Button startList,addCategory,addItem;
	ImageButton collapse;
	ImageButton menuButton,delete,finishEditMode;
	
	/**
	 * Key in the "prefrences" file that skips the delete confirmation once the user ticks the
	 * checkbox.
	 */
	String KEY_DONTASK = "dontask";
	/**
	 * Holds the category map BackSetup read last; it is overwritten for every header.
	 */
	private HashMap<String, PackItems> listItems = new HashMap<String, PackItems>();
	ShowcaseView scView;
	Button edit;
	Bundle newextras;
	SharedPreferences tutorialData;
	BackgroundContainer mBackgroundContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_chooser);
		newextras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent, which matches neither mode constant.
		mode = newextras.getInt("mode");
		listName = newextras.getString("listName");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		expListView = (ExpandableListView) findViewById(R.id.lvExp);
		if(mode == CREAT_MODE){
			newCList = new PackList();
			newCList.setNewListName(listName,false);
		}else
			newCList = StaticData.getLists(listName);
		// initialize must run before the block below, because it sets HELPLIST_NAME, which names
		// the freshly created help list.
		initialize();
		if(StaticData.packHelpList == null)// the base list pinned under "BaseList", empty when none is pinned
			try{
				StaticData.packHelpList = new PackList();
				StaticData.packHelpList.setListName(HELPLIST_NAME);
				for(PackItems item : ParseQuery.getQuery(PackItems.class).fromPin("BaseListItems").find())
					StaticData.packHelpList.addItem(item);
			}catch(ParseException e){
				e.printStackTrace();
			}
		// originalList points at the same object as the static help list, so categories and items
		// added in the dialogs change the shared instance.
		originalList = StaticData.packHelpList;
		Log.i("TESTING", "original list size in itemChooser "+originalList.size());
		if(mode != CREAT_MODE){
			// BackSetup is not started here in add mode; it runs from the spinner's selection
			// listener. getBoolean yields false when "addInBase" is absent.
			setSpinner();
			 mAddInBaseList = newextras.getBoolean("addInBase");
		}else
		{
			Log.i("PARSE", "chooser originalList size "+originalList.size());
			// An empty help list means no base items were pinned, so it is rebuilt from resources.
			if(originalList.size() == 0)
				new SetupHelpListData().execute();
			// execute() queues both tasks on AsyncTask's default serial executor, so the rebuilt
			// help list is in place before BackSetup reads StaticData.packHelpList.
			if(firstSetup)
				new BackSetup().execute();
		}
		mBackgroundContainer = (BackgroundContainer) findViewById(R.id.listViewBackground2);
		tutorialData = getSharedPreferences("toturial", Context.MODE_PRIVATE);
	    // The flag defaults to true, so the tutorial shows until toturialEnd stores false.
	    boolean showHelp = tutorialData.getBoolean("toturial_chooser", true);
	    if(showHelp){
	    	// The showcase waits for the first global layout, when menuButton has a size and
	    	// position; the listener removes itself so it runs only once.
	    	final ViewTreeObserver observer = menuButton.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override 
			public void onGlobalLayout() {
			// Ensure you call it only once :                   
			menuButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			setShowcaseView();
			 }
			});
	    }
	}
	/**
	 * Tutorial step index 0 to 3. It is advanced by the showcase button and also by mClickListener
	 * when the user performs the highlighted action directly.
	 */
	private int counter = 0;

	/**
	 * Binds the views and routes their clicks to this activity's onClick, which tells them apart
	 * by identity.
	 */
	private void initialize(){
		collapse = (ImageButton) findViewById(R.id.ibCollapseChooser);
		collapse.setOnClickListener(this);
		
		menuButton = (ImageButton) findViewById(R.id.bBaseListshow_Menu);
		menuButton.setOnClickListener(this);
		

		edit_layout = (RelativeLayout) findViewById(R.id.rLChooser_High_light);
		main_layout = (RelativeLayout) findViewById(R.id.rLChooser_MainLayout);
		editTitle = (TextView) findViewById(R.id.tvChooser_EditModeTitle);
		title = (TextView) findViewById(R.id.tvListTitle);
		addCategory = (Button) findViewById(R.id.bChooser_AddCategory);
		addItem = (Button) findViewById(R.id.bChooser_AddItem);
		delete = (ImageButton) findViewById(R.id.bChooser_Delete);
		finishEditMode = (ImageButton) findViewById(R.id.ivChooser_Edit_Check);

		addCategory.setOnClickListener(this);
		addItem.setOnClickListener(this);
		delete.setOnClickListener(this);
		finishEditMode.setOnClickListener(this);
		
		spinner = (Spinner) findViewById(R.id.sChooser_List);
		// CREAT_MODE always shows the base list, so there is no reference list to choose.
		if(mode == CREAT_MODE)
			spinner.setVisibility(View.GONE);
		startList = (Button) findViewById(R.id.bStartNewList);
		startList.setOnClickListener(this);
		
		edit = (Button) findViewById(R.id.bEditHelpList);
		edit.setOnClickListener(this);
		
		HELPLIST_NAME = getString(R.string.base_list);
		edit_title = getString(R.string.edit_title);
		

	}
	public void setShowcaseView() {
		// The tutorial targets list rows, so it is skipped when the help list has no items.
		if(originalList.size() != 0){
			scView = new ShowcaseView.Builder(this).setOnClickListener(this)
			.setContentText(getString(R.string.ttl_pack_chooser_1)+"\n"+getString(R.string.ttl_pack_chooser_2))
			.setStyle(R.style.CustomShowcaseTheme2).build();
			scView.setButtonText(getString(R.string.next));
		}
	}
	private void toturialEnd(){
		SharedPreferences.Editor editor = tutorialData.edit();
		editor.putBoolean("toturial_chooser", false);
		// commit writes synchronously, so the flag is stored before the activity can finish.
		editor.commit();
	}
	
	/**
	 * The choices are every stored list name except the target list, with the base list name moved
	 * to index 0. The name is removed first so it is not listed twice; for example keys {Beach,
	 * Ski, base} with target Ski give [base, Beach].
	 */
	private void setSpinner(){
		final String baseListName = getString(R.string.base_list);
		List<String> list = new ArrayList<String>();
		list.addAll(StaticData.getListsKeySet());
		list.remove(listName);
		list.remove(baseListName);
		list.add(0, baseListName);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(this, R.layout.spinner_item, list ); 
		adapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				HELPLIST_NAME = (String) spinner.getSelectedItem();
				if(isChanged)
					isChanged = false;
				else
					isChanged = true;
				// From now on onCreate's firstSetup path is off; each selection rebuilds the
				// display through its own BackSetup.
				firstSetup = false;
				BackSetup setup = new BackSetup();
				setup.execute();
				// Edit mode writes into originalList, the base list, so the edit button is hidden
				// while another list is shown.
				if(!(HELPLIST_NAME.equals(baseListName)))
					edit.setVisibility(View.GONE);
				else
					edit.setVisibility(View.VISIBLE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}

		});
		// Reads the initial selection at once, so HELPLIST_NAME is set before any BackSetup runs.
		HELPLIST_NAME = (String) spinner.getSelectedItem();
	}

	@Override
	public void onClick(View v) {
		if(v == startList)
		{
			// Pressing start at the last tutorial step also ends the tutorial.
			if(counter == 3)
				toturialEnd();
			if(mode == CREAT_MODE)
			{
				// A new list gets a main category, is registered in StaticData, and has the
				// current user set as manager and added to "allowed_users" before it is saved with
				// no ACL argument. The activity then finishes and opens ListShow by list name.
				newCList.addCategory(getString(R.string.main_category));
				StaticData.addList(newCList);
				newCList.setListManager(ParseUser.getCurrentUser());
				ParseRelation<ParseObject> relation = newCList.getRelation("allowed_users");
				
				relation.add(ParseUser.getCurrentUser());
				CalleRiaActions.savePackListAndItemsToParse("PackingList",newCList,null);
				finish();
				Intent i = new Intent(this,ListShow.class);
				Bundle extras = new Bundle();
				extras.putString("listName", newCList.getListName());
				i.putExtras(extras);
				startActivity(i);
				}
			else{
				// In add mode the list is saved with its existing ACL, and result=true tells the
				// caller that items were added.
				CalleRiaActions.savePackListAndItemsToParse("PackingList", newCList, newCList.getACL());
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",true);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		}else if(v == edit){
			// While in edit mode each child list ends in a "" placeholder; cancelEditMode drops
			// the last element of every group on that assumption.
			mEditMode = !mEditMode;
			if(mEditMode){// append a blank row to each group while editing
				spinner.setEnabled(false);
				edit_layout.setVisibility(View.VISIBLE);
				editTitle.setText(itemsSelected+" "+edit_title);
				main_layout.setVisibility(View.GONE);
				for (int i =0 ; i < listDataHeader.size();i++)
				{ 
					((List<String>)childItems.get(i)).add("");
				}
				
			}else{
				spinner.setEnabled(true);
				edit_layout.setVisibility(View.GONE);
				main_layout.setVisibility(View.VISIBLE);
			}
			listAdapter.toggleEditMode();
			listAdapter.notifyDataSetChanged();
		}else if(v == delete)
			checkRemoveSelected();
		else if(v == addCategory)
			addCategory(null);
		else if(v == addItem)
			addItem(null);
		else if(v == finishEditMode)
			cancelEditMode();
		else if(v == menuButton){
			PopupMenu popup = new PopupMenu(this, menuButton);
		    popup.getMenuInflater().inflate(R.menu.item_chooser_menu, popup.getMenu());
		    popup.setOnMenuItemClickListener(menuClickListener);
		    popup.show();
		}else if(v == collapse){
			// Collapses every group by index, from 0 to the adapter's group count.
			for(int i=0;i < listAdapter.getGroupCount();i++){
				 expListView.collapseGroup(i);
			}
		}
		else if(v.getId() == R.id.showcase_button){
			
        // Step 0 highlights the first group header. Step 1 expands group 0 and, after layout,
        // highlights the add button of the first child row. Step 2 highlights the start button,
        // and step 3 hides the showcase and stores the flag.
        switch (counter) {
        case 0:
        	View view = expListView.getChildAt(0);
            ViewTarget target = new ViewTarget(view);
            scView.setShowcase(target, true);
            scView.setContentText(getString(R.string.ttl_pack_chooser_3));
            break;
        case 1:
        	expListView.expandGroup(0);
        	final ViewTreeObserver observer = expListView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override 
			public void onGlobalLayout() {
			// Ensure you call it only once :                   
			observer.removeOnGlobalLayoutListener(this);
				// getChildAt counts visible views, so with group 0 at the top, index 1 is its
				// first child row.
				View addItem = expListView.getChildAt(1).findViewById(R.id.ibDialog_add);
				scView.setShowcase(new ViewTarget(addItem), true);
		        scView.setContentText(getString(R.string.ttl_pack_chooser_4));}
			});
            break;
        case 2:
            scView.setShowcase(new ViewTarget(startList), true);
            scView.setContentText(getString(R.string.ttl_pack_chooser_5));
        	break;
        case 3:
        	scView.hide();
        	toturialEnd();
        default:
        	break;
        }
        // Counts every press, so a step the user performed directly through mClickListener is not
        // repeated.
        counter++;
		}
	}
	/**
	 * Shows the add-category dialog and keeps it open until a valid category name is entered.
	 */
	private void addCategory(Object listObject) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final AutoCompleteTextView actvCategoryName = new AutoCompleteTextView(this);
		actvCategoryName.setAdapter(setCategorySuggestions());
		actvCategoryName.setHint(getString(R.string.add_category_hint));
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setView(actvCategoryName);
		final AlertDialog ad = dialog.create();
		ad.show();
		// The OK handler is attached after show() through getButton, which replaces the builder's
		// auto-dismiss. This lets an empty or duplicate name keep the dialog open.
		ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean toDismiss = true;
				String categoryName = actvCategoryName.getText().toString();
				if(categoryName.length() > 0){
					if(!(originalList.containsCategory(categoryName))){
						originalList.addCategory(categoryName);
						// The new group starts with one "" child, matching the edit-mode
						// placeholder that cancelEditMode later strips.
						listDataHeader.add(categoryName);
						List<String> list= new ArrayList<String>();
						list.add("");
						childItems.add(list);
						String message = getString(R.string.toast_group_added_1)+" "+categoryName+" "+getString(R.string.toast_group_added_2);
						Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
					}else{
						Toast t = Toast.makeText(getBaseContext(),getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG);
						t.show();
						toDismiss = false;
					}
				}else{
					Toast t = Toast.makeText(getBaseContext(),getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
					t.show();
					toDismiss = false;
				}
				listAdapter.notifyDataSetChanged();
				if(toDismiss){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(actvCategoryName.getWindowToken(), 0);	
					ad.dismiss();
				}
			}
		});	
		
	}
/**
 * Suggests category names used by any stored list but not yet in the base list. The HashSet
 * removes duplicates, so suggestion order is unspecified.
 */
ArrayAdapter<String> setCategorySuggestions(){
	Set<String> setList = new HashSet<String>();
	for(String s :StaticData.getListsKeySet()){
		PackList cList = StaticData.getLists(s);
		setList.addAll(cList.getCategoriesNames());
	}
	setList.removeAll(originalList.getCategoriesNames());
	List<String> CategorySuggestionsList = new ArrayList<String>(setList);
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_list_item_1,CategorySuggestionsList);
	return adapter;
	
}
	private void addItem(Object listObject) {
		
		ListObjects listObj = null;
		if(listObject != null)
			listObj = (ListObjects) listObject;
		
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.additem);
		// With no row object, such as from the edit-mode button, the first category is
		// preselected; otherwise the tapped row's group is preselected.
		int categoryPos =(listObj==null)?0:listObj.getGroupPos();
		final Spinner spinner = (Spinner) dialog.findViewById(R.id.sAdd_ChooseCategory);
		// The spinner copies listDataHeader in order, so its selected position also indexes
		// childItems.
		List<String> spinnerList = new ArrayList<String>(listDataHeader);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,spinnerList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(categoryPos,false);
		final EditText newName = (EditText) dialog.findViewById(R.id.etAdd_itemName);
		Button ok = (Button) dialog.findViewById(R.id.bAdd_ok);
		Button cancel = (Button) dialog.findViewById(R.id.bAdd_cancel);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		

		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean toDismiss = true;
				String name = newName.getText().toString();
				if(name.length() > 0){
					// Names must be unique across the whole base list, not just within the chosen
					// category.
					if (!(originalList.contains(name))){
						String categoryName = (String) spinner.getSelectedItem();

						String listName = getString(R.string.base_list);
						// The item is tagged with the base list name and pinned locally under
						// "BaseList".
						PackItems newItem = new PackItems(listName ,categoryName,name);
						originalList.addItem(newItem);
						CalleRiaActions.pinPackItem("BaseList", newItem);
						List<String> child = (List<String>) childItems.get(spinner.getSelectedItemPosition());
						// Inserted at index 0, so the edit-mode placeholder stays last for
						// cancelEditMode.
						child.add(0, name);
						listAdapter.setIsShowing(name,false);
						String message = getString(R.string.toast_item_added1)+" "+name+" "+getString(R.string.toast_item_added2)+" "+categoryName;
						Toast.makeText(getBaseContext(),message , Toast.LENGTH_SHORT).show();
						}else{
							Toast t = Toast.makeText(getBaseContext(),getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG);
							CalleRiaActions.positionToast(t, v, getWindow(), 0, 30);
							t.show();
							toDismiss = false;
						}
				}else
					{
					Toast t = Toast.makeText(getBaseContext(),getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
					CalleRiaActions.positionToast(t, v, getWindow(), 0, 30);
					t.show();
					toDismiss = false;
					}
				listAdapter.notifyDataSetChanged();
				if(toDismiss){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(newName.getWindowToken(), 0);	
					dialog.dismiss();
				}
			}
		});	
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});	
	
		dialog.setTitle(R.string.edit_item);
		dialog.show();
	}	
	/**
	 * Asks for confirmation before deleting from the base list unless the user chose earlier not
	 * to be asked; ticking the checkbox persists that choice before deleting.
	 */
	private void checkRemoveSelected(){
		final SharedPreferences myData = getSharedPreferences("prefrences", Context.MODE_PRIVATE);
		boolean dontAsk = myData.getBoolean(KEY_DONTASK, false);
		if(!dontAsk){
			final CheckBox cb = new CheckBox(this);
            cb.setText(R.string.dont_show);
            String message = getString(R.string.delete_baselist_warning)+"\n"+getString(R.string.delete_baselist_warning2);
            AlertDialog.Builder ab = new AlertDialog.Builder(this);
            ab.setTitle(R.string.toast_delete);
            ab.setMessage(message);
            ab.setView(cb);
            ab.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { 
                    if(cb.isChecked()){
                        SharedPreferences.Editor editor = myData.edit();
                        editor.putBoolean(KEY_DONTASK, true);
                        editor.commit();
                    }
                    removeSelected();
                 }
            });
            ab.setNegativeButton(android.R.string.cancel, null);
            ab.show();
		}else{
			removeSelected();
		}

		
	}
	private void removeSelected(){// remove the selected items and cancel the edit mode
		listAdapter.removeSelected();
		listAdapter.notifyDataSetChanged();
		cancelEditMode();
		Toast.makeText(this, R.string.toast_items_removed, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Precondition: edit mode was entered, so each group still has its trailing placeholder;
	 * otherwise a real item is removed, or an empty group throws.
	 */
	private void cancelEditMode(){
		mEditMode = false;
		spinner.setEnabled(true);
		edit_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.VISIBLE);
		listAdapter.selectedItems.clear();
		// Resets the selection count shown in the edit title.
		itemsSelected = 0;
		listAdapter.showEditOptoins = false;
		for (int i =0 ; i < listDataHeader.size();i++)
		{ 
			List<String> childs= (List<String>)childItems.get(i);
			childs.remove(childs.size()-1);
		}
		listAdapter.notifyDataSetChanged();
	}
	@Override
	public boolean onKeyDown(int key, final KeyEvent event)
	{
		// Only the edit-mode branch reports the key as consumed.
		boolean handled = false;
		if (key == KeyEvent.KEYCODE_BACK)
		{
			if(mEditMode)
			{
				cancelEditMode();
				handled = true;			
			}else if(mode == ADD_MODE){
			// result=false tells the caller that nothing was added.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("result",false);
			setResult(RESULT_OK,returnIntent);
			finish();
			}else
				finish();
		}
		else if (key == KeyEvent.KEYCODE_BACK) 
		{
			if(mEditMode){
				cancelEditMode();
			}else{
				finish();
			}
		}else if (key == KeyEvent.KEYCODE_MENU) { 
			// The hardware menu key opens the same popup as the menu button.
			PopupMenu popup = new PopupMenu(this, menuButton);
		    popup.getMenuInflater().inflate(R.menu.item_chooser_menu, popup.getMenu());
		    popup.setOnMenuItemClickListener(menuClickListener);
		    popup.show();
					}
		return handled; 
	}
	// build a category of the given item names and add it to the list
	public void setList(String[] ItemsNames, String categotiesName,PackList combinedList )
	{ 
		// Keyed by item name, so a repeated name in the resource array keeps only its last
		// PackItems.
		HashMap<String,PackItems> myListItems = new HashMap<String,PackItems>();
		String listName = combinedList.getListName();
		for(String name : ItemsNames){
			PackItems items = new PackItems(categotiesName, true);
			items.setCategory(categotiesName);
			items.setName(name);
			// Items carry the target list's name, so they belong to the list they are added to.
			items.setListName(listName);
			myListItems.put(name, items);
		}
		combinedList.addCategory(categotiesName,myListItems);
	}
	
	float mCurrentX = 0;
	float mCurrentAlpha = 1f;
	/**
	 * Number of rows selected in edit mode, shown before edit_title in the header.
	 */
	int itemsSelected = 0;
	/**
	 * Defaults to true in CREAT_MODE; in add mode onCreate overwrites it from the "addInBase"
	 * extra.
	 */
	boolean mAddInBaseList = true;
	private class BackSetup extends AsyncTask<Void,Void,Void>
		{// build the group headers, child rows and adapter from the help list
		ProgressDialog dialog;
		long endTime;
		/**
		 * Set when the task is created; the log lines report milliseconds elapsed at each stage.
		 */
		long startTime = System.currentTimeMillis();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			endTime = System.currentTimeMillis();
			Log.e("PARSE", "back got to 0 time "+(endTime-startTime));
			dialog = new ProgressDialog(ItemChooser.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(R.string.loading);
			if(!(dialog.isShowing()))    
				dialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
		endTime = System.currentTimeMillis();
		Log.e("PARSE", "back got to 1 time "+(endTime-startTime));
		// New list objects are created rather than cleared, so the adapter still on screen keeps
		// its old data until onPostExecute installs the new one.
		listDataHeader = new ArrayList<String>(); 
		childItems = new ArrayList<Object>(); 
		endTime = System.currentTimeMillis();
		Log.e("PARSE", "back got to 2 time "+(endTime-startTime));
		// The combined list starts from the list chosen in the spinner (the shared help list for the
		// base list), so it shows every item of that list whether or not it is in the target list.
		combinedList = new PackList(HELPLIST_NAME.equals(getString(R.string.base_list)) ? StaticData.packHelpList : StaticData.getLists(HELPLIST_NAME),2);
		endTime = System.currentTimeMillis();
		Log.e("PARSE", "back got to 3 time "+(endTime-startTime));
		// In ADD_MODE, target items that also appear in the display list replace their display
		// counterparts by name, so current quantities show. Target items missing from the
		// reference list are not shown.
		if(mode == ADD_MODE)
			for(String s:newCList.getItemsNames())
				if(combinedList.contains(s))
					combinedList.setItem(newCList.getItem(s));
		endTime = System.currentTimeMillis();
		Log.e("PARSE", "back got to 4 time "+(endTime-startTime));
		listDataHeader.addAll(combinedList.getCategoriesNames()); 
		CalleRiaActions.sortAlphabetically(listDataHeader, false);
		listName = newextras.getString("listName");
		endTime = System.currentTimeMillis();
		Log.e("PARSE", "back got to 5 time "+(endTime-startTime));
		// Child lists are built in sorted header order, so childItems index i matches header i,
		// and names within each group are sorted too.
		for (int i =0 ; i < listDataHeader.size();i++)
		{
			listItems = combinedList.getCategory(listDataHeader.get(i));
			List<String> items = new ArrayList<String>();
			items.addAll(listItems.keySet());
			CalleRiaActions.sortAlphabetically(items, false);
			childItems.add(items);
		}
		endTime = System.currentTimeMillis();
		Log.e("PARSE", "back got to 6 time "+(endTime-startTime));
		// The adapter is built in the background but only attached to the view in onPostExecute,
		// on the UI thread.
		listAdapter = new ItemChooserExpendableAdapter(ItemChooser.this, listDataHeader, childItems,mClickListener,combinedList,originalList);


		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if(mode == ADD_MODE)
			startList.setText(getString(R.string.add_selected_items));
		expListView.setAdapter(listAdapter);
		if(dialog.isShowing()){
			dialog.dismiss();
		}
	}
	}
	/**
	 * isChanged flips on every spinner selection; firstSetup is cleared once the spinner drives
	 * the setup.
	 */
	boolean isChanged = false;
	boolean firstSetup = true;
	boolean mEditMode = false;
	/**
	 * Every view this listener serves carries a ListObjects tag giving its group position, name
	 * and group name. Outside edit mode, header taps expand or collapse a group and the add and
	 * subtract buttons change quantities; in edit mode, taps select child rows.
	 */
	private View.OnClickListener mClickListener =  new View.OnClickListener() {
		
		public void onClick(View v) {
			final ListObjects listObj = ((ListObjects) v.getTag());
			final int groupPos = listObj.getGroupPos();
			if(!mEditMode){
				if(v.getId() == R.id.lblListHeader)
				{
					if(listObj.isExpanded())
						expListView.collapseGroup(groupPos);
					else{
						expListView.expandGroup(groupPos);
						// Expanding a group by hand at tutorial step 1 moves the tutorial on to
						// the add-button step.
						if(counter == 1){
							counter++;
							final ViewTreeObserver observer = expListView.getViewTreeObserver();
							observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override 
							public void onGlobalLayout() {
							// Ensure you call it only once :                   
							observer.removeOnGlobalLayoutListener(this);
								// The header's visible index plus one is its first child row once
								// the group has expanded.
								View addItem = expListView.getChildAt(listObj.getGroupPos()+1).findViewById(R.id.ibDialog_add);
								scView.setShowcase(new ViewTarget(addItem), true);
						        scView.setContentText(getString(R.string.ttl_pack_chooser_4));
						        scView.setButtonText(getText(android.R.string.ok));
						    }
							});
						}
					}
				}else if(v.getId() == R.id.ibDialog_add){
					if(counter == 2){
						scView.setShowcase(new ViewTarget(startList), true);
				        scView.setContentText(getString(R.string.ttl_pack_chooser_5));
				        scView.setButtonText(getText(android.R.string.ok));
				        counter++;
					}
					// In CREAT_MODE the quantity is raised in both the display list and the target
					// list, and the item is marked as in the base list.
					if(mode == CREAT_MODE){
						combinedList.addItemQuantity(listObj.getName());
						newCList.addItemQuantity(listObj.getName(), listObj.getGroupName());
						newCList.setInBaseList(listObj.getName(), true);
					}else{
						// An item new to the target list is added to it first, then the target's
						// item is put into the display list by name.
						if(newCList.contains(listObj.getName()))
							newCList.addItemQuantity(listObj.getName(), listObj.getGroupName());
						else{
							newCList.addItemQuantity(listObj.getName(), listObj.getGroupName());//add to selected
							combinedList.setItem(newCList.getItem(listObj.getName())); //add to display
						}
						newCList.setInBaseList(listObj.getName(), mAddInBaseList);
					}
							listAdapter.notifyDataSetChanged();
				}else if(v.getId() == R.id.ibDialog_subtract){
					if(mode == CREAT_MODE){
						combinedList.subtractItemQuantity(listObj.getName());
						newCList.subtractItemQuantity(listObj.getName(), listObj.getGroupName());
					}else{
						newCList.subtractItemQuantity(listObj.getName(), listObj.getGroupName());
					}
							listAdapter.notifyDataSetChanged();
				}
			}else{
				if(v.getId() == R.id.ibList_AddItem)
				{
					addItem(listObj);
				}else
				{
					// Child taps toggle selection and update the count in the edit title; header
					// taps expand or collapse the group, animating the expand.
					if(listObj.isChild()){
						if(!(listAdapter.selectItem(listObj.getView())))
							itemsSelected++;
						else
							itemsSelected--;
						editTitle.setText(itemsSelected+" "+edit_title);
					}else{
						if(listObj.isExpanded())
							expListView.collapseGroup(listObj.getGroupPos());
						else
							expListView.expandGroup(listObj.getGroupPos(), true);
					}
				}
			}}};
		
			@Override
			protected void onRestoreInstanceState(Bundle savedInstanceState) {
				// App setup runs before combinedList is read back from the "list" key written in
				// onSaveInstanceState.
				CalleRiaActions.setupApp(getCacheDir(),ItemChooser.this);
				combinedList = (PackList) savedInstanceState.getSerializable("list");
				super.onRestoreInstanceState(savedInstanceState);
			}
			
			@Override
			protected void onSaveInstanceState(Bundle outState) {
				// putSerializable needs combinedList to be Serializable for the state to survive
				// recreation.
				outState.putSerializable("list", combinedList);
				super.onSaveInstanceState(outState);
			}

			@SuppressLint("UseSparseArrays")
			HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
			CalleRiaActions actions = new CalleRiaActions();
			boolean mSwiping = false;
			boolean mItemPressed = false;
			boolean mAnimating = false;
			/**
			 * The single menu action rebuilds the base help list from resources, resets the
			 * spinner to the base list, which comes first, and rebuilds the shown rows.
			 */
			private OnMenuItemClickListener menuClickListener = new OnMenuItemClickListener() {

			    public boolean onMenuItemClick(MenuItem item) {
			    	// On the serial executor the rebuild finishes before this BackSetup reads the
			    	// help list. Selecting index 0 picks the base list, and if that changes the
			    	// selection the spinner listener starts another BackSetup.
			    	new SetupHelpListData().execute();
					spinner.setSelection(0);
					new BackSetup().execute();
					Toast.makeText(ItemChooser.this, R.string.toast_restart_baselist, Toast.LENGTH_SHORT).show();
			    	return false;
			    }
			};
			/**
			 * Rebuilds the base help list from resources and replaces the static copy and its
			 * local pins.
			 */
			private class SetupHelpListData extends AsyncTask<Void,Void,Void>{
				
				@Override
				protected Void doInBackground(Void... params) {
					// Reassigning originalList leaves the adapter built earlier holding the
					// previous list until BackSetup builds a new one.
					originalList = new PackList();
					String listName = getString(R.string.base_list);
					originalList.setListName(listName);
					
					int[] categoriesResID = new int[]{
							R.array.clothing,
							R.array.electronics,
							R.array.important,
							R.array.food,
							R.array.outdoor,
							R.array.hygine,
							R.array.Medicine,
							R.array.kids};
					final String[] categoriesNamesArray = getResources().getStringArray(R.array.categories_names);
					List<String> categotiesNames = new ArrayList<String>(Arrays.asList(categoriesNamesArray));
					// Category names pair with categoriesResID by index, so the categories_names
					// array must have no more entries than the eight ids, or the loop indexes past
					// the end of the array.
					for(int i = 0;i<categotiesNames.size();i++){// set the help list items
						final String[] ItemsNames = getResources().getStringArray(categoriesResID[i]);
						setList(ItemsNames,categotiesNames.get(i), originalList);
					}
						  // The static help list is swapped for the new one, the old
						  // "BaseListItems" pin is cleared in the background, and the new list is
						  // pinned under "BaseList".
						  StaticData.packHelpList = originalList;
						  Log.i("PARSE", "originalList size "+originalList.size());
						  ParseObject.unpinAllInBackground("BaseListItems");
						  CalleRiaActions.pinPackListAndItemsToParse("BaseList",originalList, null);
						return null;
					}

			}
			
}
