/*
 * Shows one packing list, and switches between a category-grouped view (ExpListFragment) and a
 * flat view (ListShowFragment) that share one container. Both fragments work on the same PackList
 * taken from StaticData by name, and each calls back into this activity through its communicator
 * methods. Two CustomMenus send their actions to whichever fragment is active, chosen by
 * categoryMode. The view mode, the item filter and the add-to-base flag are saved in a preferences
 * file named after the list. The activity also runs showcase tutorials stepped by a shared
 * counter, shows banner and interstitial ads, syncs from Parse for premium users, and sets a
 * reminder alarm when it stops.
 */
package com.calleria.packing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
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

import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.norlavex.calleria.Communicator;
import com.norlavex.calleria.CustomMenu;
import com.norlavex.calleria.CustomMenuItem;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class ListShow  extends FragmentActivity implements OnClickListener, 
	CustomMenu.OnMenuItemSelectedListener, 
	android.view.View.OnCreateContextMenuListener, Communicator,
	ExpListFragment.ExpListCommunicator, ListShowFragment.ListShowCommunicator,
	OnShowcaseEventListener, PackCommunicator, OnLongClickListener {
	
	/**
	 * Banner unit id given to the AdView that setAds builds once for each activity instance.
	 */
	private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Interstitial unit id, used only when the ad counter in setAds reaches 1.
	 */
	private static final String INTER_AD_UNIT_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	
	/**
	 * Created only on the resume where the ad counter reaches 1, so it stays null on every other
	 * resume.
	 */
	InterstitialAd interstitial;
	SharedPreferences mainData;
	LinearLayout adLayout;
	AdView adView;
	
	final String USERLIST = "userList.txt";
	final String DEFAULTIST = "Lists.txt";
	final String BASELIST = "BaseList.txt";
	final String TAG = "ShowList";
	/**
	 * Set to true when the back key leaves the screen; the syncList callback checks it so a late
	 * query result does not touch fragments after exit.
	 */
	boolean isFinished = false;
	int testing = 1;
	/**
	 * Count reported by the active fragment through responedItemsSelected and shown in the edit
	 * title; cancelEditMode resets it to 0.
	 */
	int itemsSelected = 0;
	ShowcaseView scView;
	
	/**
	 * Adapters are built on this same list instance, so setItemSuggestions clears and refills it
	 * in place.
	 */
	List<String> itemSuggestionsList = new ArrayList<String>();
	List<String> CategorySuggestionsList = new ArrayList<String>();
	HashMap<String, Boolean> isBaseItem = new HashMap<String, Boolean>();
	
	SharedPreferences tutorialData;
	@SuppressLint("UseSparseArrays")
	HashMap<Long, Integer> tempItemIdTopMap = new HashMap<Long, Integer>();
	List<Integer> testTop = new ArrayList<Integer>();
	
	/**
	 * Read from the default preference "unfinished_lists" in onResume; when true, onResume cancels
	 * this list's reminder and onStop schedules a new one.
	 */
	boolean showListNotification = false;
	
	/**
	 * Tutorial step, pre-incremented on each showcase button click. The main tutorial uses steps 1
	 * to 3. The base-list tutorial sets it to 6, so its clicks run steps 7 to 11.
	 * onShowcaseViewShow dims the list only while it is below 6.
	 */
	private int counter = 0;

	/**
	 * Preferences file named after the list, so each list keeps its own view mode, filter and
	 * add-to-base flag.
	 */
	SharedPreferences myData;
	/**
	 * True shows ExpListFragment and false shows ListShowFragment; it is saved under MODE in
	 * onStop and on back exit.
	 */
	public boolean categoryMode = true;
	boolean mAnimating = false;
	boolean reversOreder = false;
	boolean editMode = false;
    boolean mSwiping = false;
    boolean mItemPressed = false;
    boolean mAfterListEnd = false;
    boolean mMenuIsChild = false;
    boolean mAddInBase;
	
    float mCurrentX = 0;
    float mCurrentAlpha = 1;

	
	/**
	 * Single list object shared with both fragments, which get it through responedOriginalIsNull
	 * and getCombinedListToFragment.
	 */
	PackList originalList;
	/**
	 * True until the base-list tutorial reaches step 11, which stores "pack_baselist" as false.
	 */
	boolean showHelpBaseList;
	
	
	int listShowMode = 0;// 0 is for no checked 1 for checked and 2 is mixed
	/**
	 * Items are added in id order 0 to 7, so an item's position equals its id and
	 * menuItems.get(MENU_TOGGLE_CATEGORIES) returns the toggle item.
	 */
	ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
	
	// menu items
	public final int MENU_SORT = 0;
	public final int MENU_ITEM_ITEMCHOOSE = 1;
	public final int MENU_ITEM_EXPAND = 2;
	public final int MENU_ITEM_COLLAPS = 3;
	public final int MENU_ITEM_RESTART = 4;
	public final int MENU_ITEM_SHARE = 5;
	public final int MENU_ITEM_CHANGEVIEW = 6;
	public final int MENU_TOGGLE_CATEGORIES = 7;
	
	/**
	 * View menu ids equal the listShowMode values, because the view menu handler copies the
	 * selected id straight into listShowMode.
	 */
	public final int MENU_VIEW_UNCHECKED = 0;
	public final int MENU_VIEW_CHECKED = 1;
	public final int MENU_VIEW_MIXED = 2;
	/**
	 * Fragment tags let addFrament and the communicator methods find a fragment the framework has
	 * already restored.
	 */
	private final String KEY_LISTSHOW = "ListShow";
	private final String KEY_EXPLISTSHOW = "expListShow";
	
	private CustomMenu mMenu;
	private CustomMenu viewMenu;
	public final String MODE = "mode";
	final String LISTMODE = "listmode";
	ListShowFragment listF;
	ExpListFragment expF;
	boolean mDidSlideOut = false;
	boolean mIsAnimating = false;
	
	TextView title;
	TextView editTitle;
	String listName;
	
	RelativeLayout edit_layout;
	RelativeLayout main_layout;
	
	ImageButton changeCategory;
	ImageButton addFromList;
	ImageButton edit;
	ImageButton menu;
	ImageButton changeView;

	String edit_title;
	ImageView editDelete;
	ImageView editCheck;
	boolean showcaseIsShowing = false;
	
	/**
	 * Row state kept between responedEditItem and responedDialogOK, while the edit dialog is open.
	 */
	ListObjects editLO;
	
	Communicator communicator;
    
    FragmentManager fManager;
    
    /**
     * The order of steps matters. initialize builds the menus and views, and later steps use them.
     * addFrament creates expF and listF before setListShow, because the suggestion methods write
     * their adapters onto both fragments. The saved preferences are read before addFrament so the
     * right fragment and modes are passed in.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.listshow);
		
		initialize();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		
		// After recreation, the name comes from the bundle written in onSaveInstanceState; on a
		// fresh start, the launching intent must carry a "listName" extra.
		if(savedInstanceState != null){
			listName = savedInstanceState.getString("listName");
		}else{
			listName = getIntent().getExtras().getString("listName");
		}
		originalList = StaticData.getLists(listName);
		if(originalList == null){
			originalList = StaticData.getLists(listName);
		}
		
		fManager = getSupportFragmentManager();
		
		// Runs before categoryMode is read from preferences, so the toggle caption starts from the
		// default; onClick and onKeyDown refresh that caption before each show.
		loadMenuItems();

		myData = getSharedPreferences(listName, Context.MODE_PRIVATE);
		categoryMode =  myData.getBoolean(MODE, true);

		listShowMode = myData.getInt(LISTMODE, 0);
		
		// Defaults to true only until the first stop or back exit, because both of those write
		// false under "addInBase".
		mAddInBase = myData.getBoolean("addInBase", true);

		addFrament();
		setListShow();
		
		// Remote sync runs only for premium users with a connection; otherwise only the StaticData
		// copy is shown.
		if(StaticData.isPremium && CalleRiaActions.isOnline(this))
			syncList();
		
		// Notification id stored under the list's name in the default preferences; a missing entry
		// gives 0.
		SharedPreferences notificationData = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		int broadcastId = notificationData.getInt(listName, 0);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(broadcastId);
		
		tutorialData = getSharedPreferences("toturial",MODE_PRIVATE);
		showHelpBaseList = tutorialData.getBoolean("pack_baselist", true);
		Log.i("TESTING", "showHelpBaseList onCreate " +showHelpBaseList);
		boolean showHelp = tutorialData.getBoolean("pack tutorial", true);
		if(showHelp){
		// The showcase is built once the views have been laid out. The listener is never removed
		// and fires on every layout pass, so showcaseIsShowing keeps it from building a second
		// showcase.
		ViewTreeObserver observer = menu.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {
	
				if(!showcaseIsShowing){
					Log.e("ALARM", "ONGLOBAL LAYOUT CHANGED!");
					showcaseIsShowing = true;
					setShowcaseView();
				}
			}
		});
		}
	}
	
	/**
	 * Fetches the remote PackItems whose list_name matches this list and adds each one to
	 * originalList. It then hands the list to the active fragment and refreshes the title and
	 * suggestions. A query error, or a result that arrives after back exit, changes nothing. If
	 * resetList on the expandable fragment throws, the activity finishes.
	 */
	private void syncList(){
		ParseQuery<PackItems> query = ParseQuery.getQuery("PackItems");
		query.whereEqualTo("list_name", listName);
		query.findInBackground(new FindCallback<PackItems>() {
			
			@Override
			public void done(List<PackItems> items, ParseException err) {
				
				if(err == null && !isFinished){
					
					// Builds an empty list if StaticData had none, so remote items still have
					// somewhere to go.
					if(originalList == null){
						originalList = new PackList();
					}
					
					for(PackItems item : items){
						originalList.addItem(item);
					}
					
					if(categoryMode){
						Log.d("PACK", "exp list size " + expF.originalList.size() + " new list " +originalList.size());
						expF.originalList = originalList;
						
						try{
							expF.resetList();
						}catch(Exception e){
							e.printStackTrace();
							finish();
						}
					}else{
						listF.originalList = originalList; 
						listF.setListAdapter();
						
					}
					
					setListShow();
				}
			}
		});
	}
	
	/**
	 * Refreshes the title and both suggestion adapters; it needs addFrament to have run so that
	 * expF and listF exist.
	 */
	private void setListShow(){
		title.setText(listName);
		
		setItemSuggestions();
		setCategorySuggestions();
	}
    
    /**
     * Cancels this list's pending reminder while the list is open, then counts this resume for ads
     * unless ads are removed, in which case the ad area is hidden.
     */
    @Override
    protected void onResume() {
    	  	
    	showListNotification = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("unfinished_lists", true);
		
		if(showListNotification){
    	AlarmManagerBroadcast alarm = new AlarmManagerBroadcast();
    	alarm.CancelAlarm(getBaseContext(), listName);
		}
    	
		mainData = getSharedPreferences("main_data", MODE_PRIVATE);
		int showingNum = mainData.getInt("ad_show", 0);
		if(!StaticData.isRemoveAds()){
			setAds(showingNum);			
		}else{
			adLayout.setVisibility(View.GONE);
		}
		
    	super.onResume();
    }
    
    /**
     * First tutorial step with no explicit target. This activity gets its button clicks (the
     * showcase_button branch of onClick) and its show/hide events, which dim and restore the list.
     */
    public void setShowcaseView(){
    	scView = new ShowcaseView.Builder(this).setOnClickListener(this)
    			.setContentText(R.string.ttl_pack_mange_1)
    			.setShowcaseEventListener(this)
    			.setStyle(R.style.CustomShowcaseTheme2)
    			.build();
    	scView.setButtonText(getString(R.string.next));
    }
    
    /**
     * Creates new instances of both fragments on every call but adds only the one for the current
     * mode, and only when no fragment with that tag exists. After recreation, the restored
     * fragment stays attached and the new instance is never added; responedOriginalIsNull and
     * getCombinedListToFragment later point expF and listF at the attached one.
     */
    public void addFrament(){
    	listF = new ListShowFragment();
    	expF = new ExpListFragment();
    	
    	FragmentTransaction transaction = fManager.beginTransaction();
    	Log.i("listshow", "categoryMode " + categoryMode);
    	Fragment f;
        
    	if(categoryMode){
    		f = getSupportFragmentManager().findFragmentByTag(KEY_EXPLISTSHOW);
    		if(f == null){
    			transaction.add(R.id.lLListShow_Fragment, expF, KEY_EXPLISTSHOW);
    		}
    	}else{
    		Fragment listFragment = getSupportFragmentManager().findFragmentByTag(KEY_LISTSHOW);
    		if(listFragment == null){
    		transaction.add(R.id.lLListShow_Fragment, listF, KEY_LISTSHOW);
    		}
    	}
    	f = getSupportFragmentManager().findFragmentByTag(KEY_LISTSHOW);
    	Log.v("listshow", "ListShow f is " + (f == null));
    	f = getSupportFragmentManager().findFragmentByTag(KEY_EXPLISTSHOW);
    	Log.v("listshow", "expList f is " + (f == null));
    	
    	// commit only schedules the transaction, so the fields set below are in place before the
    	// new fragment's lifecycle callbacks run.
    	transaction.commit();

    	
    	listF.listName = listName;
    	listF.listShowMode = listShowMode;
    	listF.mAddInBase = mAddInBase;

    	expF.listName = listName;
    	expF.listShowMode = listShowMode;
    	expF.mAddInBase = mAddInBase;

    }
    
    
    /**
     * Action 1 shows expF and action 2 shows listF. Any other value commits a transaction with no
     * replace. The existing instances are reused, so each fragment keeps the fields set in
     * addFrament.
     */
    private void  fragmentTransacion(int action){
    	FragmentTransaction transaction = fManager.beginTransaction();
    	if(action == 1){
    		transaction.replace(R.id.lLListShow_Fragment, expF, KEY_EXPLISTSHOW);
    	}else if(action == 2){
    		transaction.replace(R.id.lLListShow_Fragment, listF, KEY_LISTSHOW);
    	}
    	
    	transaction.setCustomAnimations(android.R.animator.fade_in,
                android.R.animator.fade_out);
        transaction.commit();
    }
    
	/**
	 * Both menus are anchored on the title view and take their landscape flag from the current
	 * orientation; onConfigurationChanged updates only mMenu's flag later. Every header button
	 * uses this activity for both clicks and long-press hints.
	 */
	@SuppressLint("ClickableViewAccessibility")
	void initialize(){
		
		adLayout = (LinearLayout) findViewById(R.id.lLPackAdLayout);
		
		mMenu = new CustomMenu(this, this, getLayoutInflater(), findViewById(R.id.tvListTitle));
		mMenu.isLandscape = this.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE;
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);
		mMenu.setOutTouchable(true);
		
		viewMenu = new CustomMenu(this, this, getLayoutInflater(), findViewById(R.id.tvListTitle));
		viewMenu.isLandscape = this.getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE;
		viewMenu.setHideOnSelect(true);
		viewMenu.setItemsPerLineInPortraitOrientation(4);
		viewMenu.setItemsPerLineInLandscapeOrientation(8);
		viewMenu.setOutTouchable(true);
		loadViewMenu();
		
		editDelete = (ImageView)findViewById(R.id.ivEdit_Delete);
		editCheck = (ImageView)findViewById(R.id.ivEdit_Check);
		
		title = (TextView) findViewById(R.id.tvListTitle);
		
		editTitle = (TextView)findViewById(R.id.tvEditModeTitle);

		changeCategory = (ImageButton)findViewById(R.id.ibChangeCategory);
		changeCategory.setOnClickListener(this);
		
		edit_layout = (RelativeLayout)findViewById(R.id.rLHigh_light);
		main_layout = (RelativeLayout)findViewById(R.id.rLMainListShow);
		
		edit = (ImageButton)findViewById(R.id.bEdit);
		menu = (ImageButton)findViewById(R.id.bListshow_Menu);
		changeView = (ImageButton)findViewById(R.id.ibViewChange);
		
		
		edit.setOnClickListener(this);
		menu.setOnClickListener(this);
		editCheck.setOnClickListener(this);
		editDelete.setOnClickListener(this);
		changeView.setOnClickListener(this);
		
		edit.setOnLongClickListener(this);
		menu.setOnLongClickListener(this);
		editCheck.setOnLongClickListener(this);
		editDelete.setOnLongClickListener(this);
		changeView.setOnLongClickListener(this);

		edit_title = getString(R.string.edit_title);
		
		LinearLayout firstLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
		firstLayout.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(mMenu.isShowing())
					mMenu.hide();
				// Returning false lets the touch go on to child views; the listener only closes
				// the main menu as a side effect.
				return false;
			}
		});			
	}

	/**
	 * Moves a saved counter forward on each resume. A stored 8 becomes -1 and then 0, so the
	 * counter cycles 1, 2, ... 8, 0, 1. For example, 0 is stored as 1 and loads an interstitial;
	 * eight resumes later, 8 is stored as 0; the next resume is 1 again. So the interstitial loads
	 * once in every nine resumes. The banner is built only while adView is null, which keeps
	 * repeated onResume calls from adding several banners.
	 */
	private void setAds(int showingNum) {

		Log.d("TESTING", "showing num " +showingNum);
		
		Editor editor = mainData.edit();
		if(showingNum == 8){
			showingNum = -1;
		}
		++showingNum;
		editor.putInt("ad_show", showingNum);
		editor.commit();
		
		if(showingNum == 1){
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(INTER_AD_UNIT_ID);
			
			AdRequest InterAdRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.addTestDevice("YOUR_TEST_DEVICE_ID")
					.build();
	
			interstitial.loadAd(InterAdRequest);
			
			// Shows the interstitial as soon as it finishes loading, instead of waiting for a
			// later action.
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					interstitial.show();
				}
			});
		}
		if(adView == null){
			adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(AD_UNIT_ID);
			
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // test mode free of charge
					.addTestDevice("YOUR_TEST_DEVICE_ID")
					.build();
			
			adView.loadAd(adRequest);
			adLayout.addView(adView);
		}
	}

    
    /**
     * Builds the eight main-menu items in id order. The last item's caption and icon depend on
     * categoryMode at this moment. Items are set only while the menu is hidden, and any exception
     * from setMenuItems is shown in an alert instead of crashing.
     */
    void loadMenuItems(){
        CustomMenuItem cmi;		
    	
	    cmi = new CustomMenuItem();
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
	    cmi.setCaption(getString(R.string.menu_restart));
	    cmi.setImageResourceId(R.drawable.menu_restart);
	    cmi.setId(MENU_ITEM_RESTART);
	    menuItems.add(cmi);
	    
	    cmi = new CustomMenuItem();
	    cmi.setCaption(getString(R.string.menu_share));
	    cmi.setImageResourceId(R.drawable.menu_share);
	    cmi.setId(MENU_ITEM_SHARE);
	    menuItems.add(cmi);
	    
	    cmi = new CustomMenuItem();
	    cmi.setCaption(getString(R.string.menu_view_change));
	    cmi.setImageResourceId(R.drawable.menu_view);
	    cmi.setId(MENU_ITEM_CHANGEVIEW);
	    menuItems.add(cmi);
	    
	    cmi = new CustomMenuItem();
	    if(!categoryMode){
		    cmi.setCaption(getString(R.string.menu_show_categories));
		    cmi.setImageResourceId(R.drawable.menu_show_categories);	    
	    }else{
		    cmi.setCaption(getString(R.string.menu_hide_categories));
		    cmi.setImageResourceId(R.drawable.menu_no_categories);
	    }
	    cmi.setId(MENU_TOGGLE_CATEGORIES);
	    menuItems.add(cmi);
	    
	    if (!mMenu.isShowing())
	    {
		    try
		    {
		    	mMenu.setMenuItems(menuItems);
		    }
		    catch(Exception e){
		   		AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Egads!");
				alert.setMessage(e.getMessage());
				alert.show();
		    }
	    }     
    }
    
    /**
     * Builds the three filter items whose ids match listShowMode values 0, 1 and 2; a setMenuItems
     * failure is shown in an alert.
     */
    void loadViewMenu()
    {
    	    ArrayList<CustomMenuItem> viewMenuItems = new ArrayList<CustomMenuItem>();
	    CustomMenuItem cmi;		
	    
	    cmi = new CustomMenuItem();
	    cmi.setCaption(getString(R.string.menu_view_unchecked));
	    cmi.setImageResourceId(R.drawable.view_unchecked);
	    cmi.setId(MENU_VIEW_UNCHECKED);
	    viewMenuItems.add(cmi);
	    
	    cmi = new CustomMenuItem();
	    cmi.setCaption(getString(R.string.menu_view_checked));
	    cmi.setImageResourceId(R.drawable.view_checked);
	    cmi.setId(MENU_VIEW_CHECKED);
	    viewMenuItems.add(cmi);
	    
	    cmi = new CustomMenuItem();
	    cmi.setCaption(getString(R.string.menu_view_mixed));
	    cmi.setImageResourceId(R.drawable.view_mixed);
	    cmi.setId(MENU_VIEW_MIXED);
	    viewMenuItems.add(cmi);
    	
	    try
	    {
	    	viewMenu.setMenuItems(viewMenuItems);
	    }
	    catch(Exception e)
	    {
	   		AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Egads!");
			alert.setMessage(e.getMessage());
			alert.show();
	    }    	
    }
    
    /**
     * Reads every PackItems saved in the local datastore and collects its name into a set, so
     * duplicates across lists collapse. It then removes names already in this list. For example,
     * stored names tent, rope, rope and map, with rope already listed, leave tent and map, in
     * HashSet order. Both fragments get the same new adapter.
     */
    void setItemSuggestions(){
    	// Final because the async callback fills it.
    	final Set<String> setList = new HashSet<String>();
    	ParseQuery<PackItems> query = ParseQuery.getQuery("PackItems");
    	
    	query.fromLocalDatastore();
    	query.findInBackground(new FindCallback<PackItems>() {

			@Override
			public void done(List<PackItems> items, ParseException e) {
			
				for(PackItems item : items){
					setList.add(item.getName());
				}
				setList.removeAll(originalList.getItemsNames());
				itemSuggestionsList.clear();
				itemSuggestionsList.addAll(setList);
				
		    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(ListShow.this, 
		    			android.R.layout.simple_list_item_1, itemSuggestionsList);
				
		    	expF.itemSuggestionsAdapter = adapter;
		    	listF.itemSuggestionsAdapter = adapter;
			}
		});	
    }
    
    /**
     * Combines the category names of every list in StaticData, removes this list's own categories,
     * and gives one shared adapter to both fragments. Unlike item suggestions, this runs
     * synchronously.
     */
    void setCategorySuggestions(){
    	Set<String> setList = new HashSet<String>();
    	for(String s: StaticData.getListsKeySet()){
    		PackList cList = StaticData.getLists(s);
    		setList.addAll(cList.getCategoriesNames());
    	}
    	
    	setList.removeAll(originalList.getCategoriesNames());
    	
		CategorySuggestionsList.clear();
		CategorySuggestionsList.addAll(setList);

    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
    			android.R.layout.simple_list_item_1, CategorySuggestionsList);
    	expF.categorySuggestionsAdapter = adapter;
    	listF.categorySuggestionsAdapter = adapter;
    }
    
    /**
     * Only the main menu's landscape flag follows rotation here; it picks the 4- or
     * 8-items-per-line layout set in initialize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	switch(newConfig.orientation)
    	{
    	case Configuration.ORIENTATION_LANDSCAPE:
    		mMenu.isLandscape = true;
    		break;
    	default:
    		mMenu.isLandscape = false;
    			break;
    	}
    }
    
	/**
	 * Closes any open menu that does not belong to the clicked button, then dispatches on the
	 * view. Edit, delete and category actions go to the fragment chosen by categoryMode.
	 */
	@Override
	public void onClick(View v) {
		
		if(v != menu && mMenu.isShowing())
			mMenu.hide();
		
		if(v != changeView && viewMenu.isShowing()){
			viewMenu.hide();
		}
		
		if(v == edit){
			// Each click toggles the flag; the edit bar replaces the header only when edit mode
			// turns on.
			editMode =  editMode ? false : true;
			if(editMode){
				edit_layout.setVisibility(View.VISIBLE);
				editTitle.setText(itemsSelected + " " + edit_title);
				main_layout.setVisibility(View.GONE);
			}

			if(categoryMode){
				expF.editMode = editMode;
			}else
				listF.editMode = editMode;
		}else if(v == changeView){
			if(viewMenu.isShowing())
			{
				viewMenu.hide();
			}
			else
			{
				viewMenu.setLocation(Gravity.TOP, getWindow(), menu);
				if(mMenu.isShowing())
					mMenu.hide();
				viewMenu.show();
			}

		} else if(v == editCheck){
			cancelEditMode();
		}else if(v == editDelete){
			if(categoryMode)
				expF.deleteSelected();
			else
				listF.deleteSelected();
			
		}else if(v == menu){
			if(mMenu.isShowing())
				mMenu.hide();
			else
			{
				mMenu.setLocation(Gravity.TOP, getWindow(), menu);

			    // The caption is refreshed here because categoryMode may have changed since
			    // loadMenuItems ran.
			    CustomMenuItem cmi = menuItems.get(MENU_TOGGLE_CATEGORIES);
			    if(!categoryMode){
				    cmi.setCaption(getString(R.string.menu_show_categories));
				    cmi.setImageResourceId(R.drawable.menu_show_categories);	    
			    }else{
				    cmi.setCaption(getString(R.string.menu_hide_categories));
				    cmi.setImageResourceId(R.drawable.menu_no_categories);
			    }
			    
				if(viewMenu.isShowing())
				{
					viewMenu.hide();
				}
				
				mMenu.show();				
			}
		}else if(v == changeCategory){
			if(categoryMode)
				expF.changeCategory();
			else 
				listF.changeCagtegory();

		}else if(v.getId() == R.id.showcase_button){
			
			Log.d("TESTING", "got to 1 showcase");

			switch(++counter){
			
			case(1):
				scView.setShowcase(new ViewTarget(changeView), true);
				scView.setContentText(getString(R.string.ttl_pack_mange_0));
				break;
				
			case(2):	
				View view;
				if(categoryMode){
					view = expF.chooseItems;
				}else{
					view = listF.chooseItems;
				}
				
				if(mMenu.isShowing())
					mMenu.hide();
				
				if(viewMenu.isShowing())
					viewMenu.hide();
					
				// Resets the container alpha set in onShowcaseViewShow and dims only the list, so
				// the chooser button under the showcase stays fully visible.
				setAlphaForView();
                scView.setShowcase(new ViewTarget(view), true);
                scView.setContentText(getString(R.string.ttl_pack_mange_4));
                scView.setButtonText(getText(android.R.string.ok));	
				break;
				
			case(3):
				scView.hide();
				toturialEnd();

				break;
				
			case(4):

				scView.hide();
				toturialEnd();
				break;
				
			case(7):
				scView.setContentText(getString(R.string.ttl_pack_mange_base_2));
				scView.setShouldCentreText(false);
				break;
				
			case(8):
				scView.setContentText(getString(R.string.ttl_pack_mange_base_3));
				scView.setShouldCentreText(false);
				break;
				
			case(9):
				scView.setContentText(getString(R.string.ttl_pack_mange_base_4));
				scView.setShouldCentreText(false);
				break;
				
			case(10):
				scView.setContentText(getString(R.string.ttl_pack_mange_base_5));
				scView.setShouldCentreText(false);
				break;
				
			case(11):
				scView.hide();
				toturialEnd();
				Editor editor = tutorialData.edit();
				editor.putBoolean("pack_baselist", false);
				editor.commit();
				showHelpBaseList = false;
				break;
			}
		}
		
	}
	
	/**
	 * Undoes the container dimming and dims only the active fragment's list view to 0.4.
	 */
	private void setAlphaForView(){
		LinearLayout fl = (LinearLayout)findViewById(R.id.lLListShow_Fragment);
		fl.setAlpha(1);
		if(categoryMode){
			expF.expListView.setAlpha(0.4f);
		}else{
			listF.myList.setAlpha(0.4f);
		}
	}
	
	/**
	 * Saving the flag stops onCreate from starting the main tutorial again.
	 */
	private void toturialEnd(){
		Editor editor = tutorialData.edit();
		editor.putBoolean("pack tutorial", false);
		editor.commit();
	}
    
	/**
	 * Fragments forward long presses on their own buttons here. A known id gets its hint toast
	 * placed next to the view; any other id shows nothing.
	 */
	@Override 
	public void responedLongClick(View v){
		
		Toast toast = null;
		
		if(v.getId() == R.id.ibAddItems){
			toast = Toast.makeText(ListShow.this, R.string.toast_add_item, Toast.LENGTH_SHORT);
		}else if(v.getId() == R.id.ibChooseFromList){
			toast = Toast.makeText(ListShow.this, R.string.toast_chooser , Toast.LENGTH_SHORT);
		}else if(v.getId() == R.id.tvAddQuantity || v.getId() == R.id.tvSubtractQunatity ||
				v.getId() == R.id.tvList_Item_quantity){
			toast = Toast.makeText(ListShow.this, R.string.edit_quantity, Toast.LENGTH_SHORT);
		}else if(v.getId() == R.id.ibAddCategory){
			toast = Toast.makeText(ListShow.this, R.string.toast_add_category, Toast.LENGTH_SHORT);
		}
		
		if(toast != null){
			CalleRiaActions.positionToast(toast, v, this.getWindow(), 0, 0);
			toast.show();
		}
	}
	
	/**
	 * Opens the chooser in add mode with this list's name and add-to-base flag; its result comes
	 * back in onActivityResult.
	 */
	private void startChoosing(){
		Intent i = new Intent(this, ItemChooser.class);
		Bundle b = new Bundle();

		b.putString("listName", listName);
		b.putInt("mode", ItemChooser.ADD_MODE);
		b.putBoolean("addInBase", mAddInBase);
		
		i.putExtras(b);
		startActivityForResult(i, 1);
	}
	
	/**
	 * A true "result" extra means the chooser added items, so the active fragment reloads from
	 * originalList. With RESULT_OK, data must not be null. The request code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		
		if (resultCode == RESULT_OK) {	
			boolean addedItems = data.getBooleanExtra("result", false);
			
			if (addedItems){

				if(categoryMode){
					try{
						expF.resetList();
					}catch(Exception e){
						e.printStackTrace();
						finish();
					}
				}else{
					listF.resetList();   
				}
			}
		}
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		

	}
	
	/**
	 * Stores the expanded categories on the shared list object. Only the list name goes into the
	 * bundle; onCreate fetches the list again from StaticData.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		if(categoryMode){
			originalList.setOpenedCategories(expF.openedCategories);
		}
	    
		outState.putString("listName", originalList.getListName());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Back closes one layer at a time: edit mode, then the main menu, then the view menu. Only
	 * when none is open does it save settings, mark the activity finished and close it. The menu
	 * key toggles the main menu anchored at the bottom.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	if(editMode)
        	{
        		cancelEditMode();
        	}
        	else if(mMenu.isShowing())
        	{
        		mMenu.hide();
        	}
        	else if(viewMenu.isShowing())
        	{
        		viewMenu.hide();
        	}
        	
        	else
        	{
        		// Must be set before finish so a pending syncList callback does nothing.
        		isFinished = true;
            	if(categoryMode)
            		originalList.setOpenedCategories(expF.openedCategories);
            	
            	Editor editor = myData.edit();
            	editor.putBoolean(MODE, categoryMode);
            	editor.putInt(LISTMODE, listShowMode);
            	editor.putBoolean("addInBase", false);
        		editor.commit();
            	
        		finish();
        	}
        } 
        else if (keyCode == KeyEvent.KEYCODE_MENU) 
        {
        	if(mMenu.isShowing())
        		mMenu.hide();
        	else
        	{
        		mMenu.setLocation(Gravity.BOTTOM, null, null);
			    CustomMenuItem cmi = menuItems.get(MENU_TOGGLE_CATEGORIES);
			    if(!categoryMode){
				    cmi.setCaption(getString(R.string.menu_show_categories));
				    cmi.setImageResourceId(R.drawable.menu_show_categories);	    
			    }else{
				    cmi.setCaption(getString(R.string.menu_hide_categories));
				    cmi.setImageResourceId(R.drawable.menu_no_categories);
			    }
			    
				if(viewMenu.isShowing())
				{
					viewMenu.hide();
				}
				
				mMenu.show();	
        	}
        	handled = true;
        }
        else  
        {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
	
	/**
	 * Restores the header, clears the selection count and lets the active fragment clear its own
	 * selection.
	 */
	private void cancelEditMode(){
		
		editMode = false;
		edit_layout.setVisibility(View.GONE);
		main_layout.setVisibility(View.VISIBLE);
		itemsSelected = 0;
		if(categoryMode)
			expF.cancelEditMode();
		else
			listF.cancelEditMode();
	}
	
	/**
	 * Saves the view mode and filter on every stop, so they survive even without a back exit, then
	 * schedules the reminder if reminders are enabled.
	 */
	@Override
	protected void onStop() {
    	
    	Editor editor = myData.edit();
    	editor.putBoolean(MODE, categoryMode);
    	editor.putInt(LISTMODE, listShowMode);
    	editor.putBoolean("addInBase", false);
		editor.commit();
		
		super.onStop();
		if(showListNotification)
			setListNotification();
	}
	
	 /**
	  * Schedules a reminder two days ahead with the hour field set to 10, keyed by list name so
	  * onResume can cancel it.
	  */
	 private void setListNotification(){
	    AlarmManagerBroadcast alarm = new AlarmManagerBroadcast();

		Calendar firingCal = Calendar.getInstance();

		firingCal.add(Calendar.DATE, 2);
		firingCal.set(Calendar.HOUR, 10);

		long intendedTime = firingCal.getTimeInMillis();

		alarm.setNotificationAlarm(getBaseContext(), intendedTime, listName ,0);
	 }
    
	/**
	 * Main menu actions go to the fragment chosen by categoryMode. Expand and collapse always go
	 * to expF. The toggle flips categoryMode and swaps fragments without saving; the new mode is
	 * saved on stop or back exit. A view menu choice copies its id into listShowMode and reloads
	 * the active fragment.
	 */
	@Override
	public void MenuItemSelectedEvent(CustomMenu parentMenu,
			CustomMenuItem selection) {
		
		if(parentMenu == mMenu){
			switch(selection.getId()){
			case(MENU_SORT):{
			    // Sorting reapplies the current filter; the expandable fragment rebuilds its
			    // adapter, while the flat one sorts in place and refreshes.
			    if(categoryMode){
					try{
						expF.setListAdapter(listShowMode);
						expF.resetList();
					}catch(Exception e){
						e.printStackTrace();
						finish();
					}
			    }else{
			    	listF.sortAndSeparateChecks(listShowMode, false);
			    	listF.listAdapter.notifyDataSetChanged();
			    }

				break;
				}
				
			
			case(MENU_ITEM_ITEMCHOOSE):
				startChoosing();
				break;
			case(MENU_ITEM_EXPAND):
				expF.expandItems();
				break;
			case(MENU_ITEM_COLLAPS):
				expF.collapseItems();
				break;
			case(MENU_ITEM_RESTART):
				restartDialog();
				break;
			case(MENU_ITEM_SHARE):
				if(categoryMode)
					expF.shareList();
				else 
					listF.shareList();
				break;
			case(MENU_ITEM_CHANGEVIEW):
				viewMenu.setLocation(Gravity.TOP, getWindow(), menu);
				viewMenu.show();
				break;
				
			case(MENU_TOGGLE_CATEGORIES):
				categoryMode = !categoryMode ? true : false;
				
				if(categoryMode){
					fragmentTransacion(1);
				}else{
					fragmentTransacion(2);
				}
				break;
		}//end switch
	}else if(parentMenu == viewMenu){
			// Valid because the view menu ids are 0 to 2, the same values listShowMode uses.
			listShowMode = selection.getId();

			if(categoryMode){
				expF.listShowMode = listShowMode;
				try{
					expF.resetList();
				}catch(Exception e){
					e.printStackTrace();
					finish();
				}
			}else{
				listF.listShowMode = listShowMode;
				listF.resetList();
			}
		}
		}
	
	/**
	 * Asks for confirmation before restartList; the null negative listener only dismisses the
	 * dialog.
	 */
	void restartDialog(){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getString(R.string.restart_list));
		ab.setMessage(getString(R.string.restart_list_dialog));
		ab.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				restartList();
			}});
		ab.setNegativeButton(getString(R.string.cancel), null);
		ab.show();
	}
	
	void restartList(){
		if(categoryMode)
			expF.restartList();
		else
			listF.restartList();
	}

	/**
	 * Keeps the count so the edit title shows the same number when edit mode is entered again.
	 */
	@Override
	public void responedItemsSelected(int itemsSelected) {
		this.itemsSelected = itemsSelected;		
		editTitle.setText(itemsSelected + " " + edit_title);
	}

	/**
	 * Lets a fragment leave edit mode, for example after deleting; a true value does nothing here.
	 */
	@Override
	public void responedEditMode(boolean editMode) {
		if(!editMode){
			cancelEditMode();
		}
	}
	
	/**
	 * A tap inside a fragment closes any open menu, just as a tap on the root layout does.
	 */
	@Override
	public void responedClickEvent() {
		if(mMenu.isShowing())
			mMenu.hide();
		if(viewMenu.isShowing())
			viewMenu.hide();
	}
	
	/**
	 * Opens the edit dialog on a copy of the item with the shared list, and remembers the row in
	 * editLO for responedDialogOK.
	 */
	@Override
	public void responedEditItem(PackItems item , ListObjects o) {
		EditItemFragment eif = new EditItemFragment();
		
		// The dialog edits a copy, so the fragments can still find the item's old category when
		// they apply the result.
		eif.item = new PackItems(item.getCategory(), item.getName(), item.getQuantity(), item.isInBaseList());
		eif.originalList = originalList;
		editLO = o;
		eif.show(getSupportFragmentManager(), "edit item");
		
		
	}

	/**
	 * Passes the edited item, with a new ListObjects built from the row saved in responedEditItem,
	 * to the active fragment. editLO must already be set.
	 */
	@Override
	public void responedDialogOK(PackItems item) {

		ListObjects o = new ListObjects(editLO);
		
		if(categoryMode){
			expF.getResultFromEditItemFragment(item, o);
		}else{
			listF.getResultFromEditItemFragment(item, o);
			editLO = null;
		}
	}

	/**
	 * Called by the expandable fragment to get the shared list. It also rebinds expF to the
	 * fragment actually registered under its tag, so after recreation the activity works with the
	 * restored instance and not the unused one from addFrament.
	 */
	@Override
	public PackList responedOriginalIsNull() {
	
		
		Log.e("listshow", "responed original " + originalList);

		
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(KEY_EXPLISTSHOW);
		
		
		if(f != null){
			expF = (ExpListFragment) f;
			expF.listShowMode = listShowMode;
		}
		
		return originalList;
	}
	
	/**
	 * Same rebinding as responedOriginalIsNull, for the flat fragment and its tag.
	 */
	@Override
	public PackList getCombinedListToFragment(){
		
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(KEY_LISTSHOW);
		
		if(f != null){
			listF = (ListShowFragment) f;
			listF.listShowMode = listShowMode;
		}
		
		return originalList;
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
		
	}

	/**
	 * Restores the list view dimmed by setAlphaForView, whichever tutorial was showing.
	 */
	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

		
		if(categoryMode){
			expF.expListView.setAlpha(1);
		}else{
			listF.myList.setAlpha(1);
		}
	}

	/**
	 * Dims the whole container only for the main tutorial (counter below 6); the base-list
	 * tutorial leaves the list at full brightness.
	 */
	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
		
		if(counter < 6){
			LinearLayout fl = (LinearLayout)findViewById(R.id.lLListShow_Fragment);  
			fl.setAlpha(0.4f);
		}
	}

	@Override
	public void responedDetaSetChanged() {
		
	}
	
	/**
	 * Refreshes the active adapter after an add. While the base-list tutorial is unseen, it waits
	 * for the next layout pass, removes its listener so it runs only once, hides the keyboard and
	 * sets the counter to 6 so the next click runs step 7. It then builds a showcase on the view
	 * the fragment passed in.
	 */
	@Override
	public void responedAddItemEvent(final View v){
		
		if(categoryMode){
			expF.listAdapter.notifyDataSetChanged();
		}else{
			listF.listAdapter.notifyDataSetChanged();
		}
		
		Log.i("TESTING", "responedAddItemEvent + showHelpBaseList " + showHelpBaseList);
		
		if(showHelpBaseList){

					ViewTreeObserver observer = menu.getViewTreeObserver();
					observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					
						@Override
						public void onGlobalLayout() {

							menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
							counter = 6;
					    	scView = new ShowcaseView.Builder(ListShow.this).setOnClickListener(ListShow.this)
			    			.setTarget(new ViewTarget(v))
			    			.setContentText(R.string.ttl_pack_mange_base_1)
			    			.setShowcaseEventListener(ListShow.this) 
			    			.setStyle(R.style.CustomShowcaseTheme2).build();
							
					    	scView.setButtonText(getString(R.string.next));  	
						} 
					}
				);
		}
	}

	/**
	 * Hides the banner while a text field has focus and shows it again, with the keyboard hidden,
	 * when focus leaves. Nothing changes when no banner was built, for example when ads are
	 * removed.
	 */
	@Override
	public void responedEditTextFocusChanged(boolean hasFocus) {
		
		Log.e("ALARM", "hasFocus " +hasFocus);
		
		if(!hasFocus){
			if(adView != null){
				adLayout.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);
				hideSoftKeybord();		
			}	
		}else{
			if(adView != null){
				adView.setVisibility(View.GONE);
				adLayout.setVisibility(View.GONE);			
			}
		}
		
	}
	private void hideSoftKeybord() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		try{
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		}catch (NullPointerException e) {
			//no view currently has focus
		}
	}

	/**
	 * Shows a hint toast next to a header button; edit and editCheck share the same text.
	 */
	@Override
	public boolean onLongClick(View v) {
		Toast toast = null;
		
		if(v == edit){
			toast = Toast.makeText(this, R.string.toast_edit_list, Toast.LENGTH_SHORT);
		}else if(v == editCheck){
			toast = Toast.makeText(this, R.string.toast_edit_list, Toast.LENGTH_SHORT);
		}else if(v == editDelete){
			toast = Toast.makeText(this, R.string.toast_delete_selected, Toast.LENGTH_SHORT);
		}else if(v == changeView){
			toast = Toast.makeText(this, R.string.menu_view_change, Toast.LENGTH_SHORT);
		}else if(v == menu){
			toast = Toast.makeText(this, R.string.toast_menu, Toast.LENGTH_SHORT);
		}
		
		if(toast != null){
			CalleRiaActions.positionToast(toast, v, this.getWindow(), 0, 0);
			toast.show();
		}
		
		// Returning true consumes the long press, so the button's click does not follow the hint
		// toast.
		return true;
	}
}
