/*
 * Shows the user's packing lists in a ListView and lets the user open, rename, restart, share,
 * delete and set alarms on them, with a step-by-step tutorial overlay. On each resume the fragment
 * loads lists from the Parse local pin store, or from the cloud on first setup for premium online
 * users. It then loads their items, and setPackList groups the items into lists by name. After
 * each stage, setFragment rebuilds the adapter from the shared packLists map (name to PackList),
 * which also feeds the name list the adapter is built over. Deleting a list runs a chain: confirm
 * dialog, then the row fades and slides out, then the remaining rows slide into their new places.
 */
package com.norlavex.calleria;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calleria.packing.ExpListFragment;
import com.calleria.packing.ItemChooser;
import com.calleria.packing.ListShow;
import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class PackingListFragmant extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnShowcaseEventListener, TextView.OnEditorActionListener {
	/**
	 * Names of the lists in row order. The adapter is built over this same list object, so
	 * clearing it, refilling it or calling listAdapter.remove changes what rows show. Context menu
	 * handlers index it directly by row position.
	 */
	private List<String> categories = new ArrayList<String>();
	@SuppressLint("UseSparseArrays")
	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	/**
	 * When true, rows show their delete button and tapping a row no longer opens the list.
	 */
	boolean editMode = false;
	/**
	 * Set to true while a removal animation runs and reset when the last shifting row settles. The
	 * ListView is disabled for that whole span.
	 */
	boolean mAnimating = false;
	boolean reversOreder = false;
	boolean mSwiping = false;
	boolean mItemPressed = false;
	/**
	 * Lets the local-store item callback start one cloud fetch per fragment instance for premium
	 * users.
	 */
	boolean mIsFirstSetup = true;
	float mCurrentX = 0;
	float mCurrentAlpha = 1;
	EditText newListTitle;
	ListView list;
	ImageButton addList;
	PackListsAdapter listAdapter;
	SharedPreferences myData;
	ShowcaseView scView;
	/**
	 * Tutorial step index, advanced on each showcase button click. Values 0 to 4 pick the next
	 * target, and 4 ends the tutorial.
	 */
	private int counter = 0;
	/**
	 * Created lazily by whichever load path or the example seeding runs first. Loads merge into it
	 * rather than replace it, so entries persist across resumes.
	 */
	HashMap<String, PackList> packLists;
	/**
	 * Collects list names seen in the stores; it is appended on each load and never cleared.
	 * setPackList only asks it whether a name is present, to decide between reusing a loaded list
	 * and creating a new one.
	 */
	List<String> listsNamesFromPin = new ArrayList<String>();
	List<PackItems> packItems;
	public boolean hasFucus = false;
	ProgressDialog progress;
	CalleRiaActions actions = new CalleRiaActions();
	MainCommunicator comm;

	public PackingListFragmant() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.packing_list, container, false);

	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This preferences file holds the "got_pack_examples" and "show_delete_dialog" flags read
		// below.
		myData = getActivity().getSharedPreferences("baseData", Context.MODE_PRIVATE);
		// Views are found through the activity, so this runs only once the activity exists.
		// initialize also casts the host to MainCommunicator, which fails unless the host activity
		// implements it.
		initialize();
	}

	@Override
	public void onResume() {
		Log.i("PARSE", "onResum + getLists");
		super.onResume();
		// A new dialog is created on every resume, but it is only shown on the first-setup path.
		// Every load callback cancels it, which does nothing when it is not showing.
		progress = new ProgressDialog(getActivity());
		// The cloud path needs both a connection and the premium flag; otherwise lists come only
		// from the local pin store.
		if (CalleRiaActions.isOnline(getActivity()) && StaticData.isPremium) {
			Boolean firstLogIn = getActivity().getIntent().getBooleanExtra("first_setup", false);
			Log.i("PARSE", "firstLogIn " + firstLogIn);
			if (firstLogIn) {
				progress.setCanceledOnTouchOutside(true);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setMessage(getString(R.string.loading));
				progress.show();
				// Clears the extra on the activity's own intent, so later resumes of the same
				// intent take the local-store branch.
				getActivity().getIntent().putExtra("first_setup", false);
				firstLogIn = getActivity().getIntent().getBooleanExtra("first_setup", false);
				Log.i("PARSE", "firstLogIn 2 " + firstLogIn);
				getPackListsFromCloud();
			} else {
				Log.d("PARSE", "got to packLists != null");
				getPackListFromLocaleDataStore();
			}

		} else {
			getPackListFromLocaleDataStore();
		}

		// Seeds the example list once, then stores the flag. The queries above complete
		// asynchronously, so this runs before their callbacks merge into packLists.
		boolean gotExpamles = myData.getBoolean("got_pack_examples", false);
		if (!gotExpamles) {
			setPackingExamples();
			SharedPreferences.Editor edit = myData.edit();
			edit.putBoolean("got_pack_examples", true);
			edit.commit();
		}
	}

	/**
	 * Rebuilds the adapter from packLists and reattaches the context menu. It is called after each
	 * load stage, so the rows show lists first and then lists with items.
	 */
	public void setFragment() {
		populateListView();
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Items 0, 1 and 2 get the alarm, rename and delete handlers below by index. Their
				// order in the menu therefore decides which action each entry runs.
				getActivity().getMenuInflater().inflate(R.menu.context_menu_main_task, menu);
				menu.add(R.string.hint_set_alarm);
				menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (StaticData.isPremium) {
							AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
							// info.position is the adapter position, which indexes categories
							// directly because the adapter is built over that list.
							String name = categories.get(info.position);
							PackList list = StaticData.getLists(name);
							// The host activity is asked for an alarm time, starting from the
							// current moment, for this list.
							comm.responedGetAlertTime(Calendar.getInstance(), list);

						} else {
							CalleRiaActions.noPremiumAccoundAlert(getActivity());
						}
						// Returning false leaves the click unconsumed, so normal menu dispatch
						// still continues.
						return false;
					}
				});

				menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						String name = categories.get(info.position);
						dialogChangePackName(info.position, name);
						return false;
					}
				});

				menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						// child views are indexed from the first visible row
						View v = list.getChildAt(info.position - list.getFirstVisiblePosition());
						// The row view itself is passed because deletion animates it and reads the
						// list name from its ViewHolder tag.
						deleteDialog(v);
						return false;
					}
				});

				// Group 0, item id 0, order 3 places the share entry after the indexed entries
				// above.
				menu.add(0, 0, 3, R.string.menu_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
						if (StaticData.isPremium) comm.SharePackList(StaticData.getLists(categories.get(info.position)));
						else CalleRiaActions.noPremiumAccoundAlert(getActivity());
						return false;
					}
				});
			}
		});
	}

	private void initialize() {
		list = (ListView) getActivity().findViewById(R.id.lvPackingLists);
		newListTitle = (EditText) getActivity().findViewById(R.id.etAddPackList);
		newListTitle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Makes the title field focusable on the first touch. Returning false lets the
				// default touch handling still place the cursor.
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		// The keyboard's Done action reaches onEditorAction, which calls addNewList just as the
		// add button does.
		newListTitle.setOnEditorActionListener(this);
		addList = (ImageButton) getActivity().findViewById(R.id.ibAddPackList);
		addList.setOnClickListener(this);
		comm = (MainCommunicator) getActivity();
	}

	/** get all pack lists from parse **/
	private void getPackListsFromCloud() {
		// Fetches every PackList from the cloud, merges the results into packLists while keeping
		// the local alarm state, pins the merged map, and then fetches items.
		ParseQuery<PackList> query = ParseQuery.getQuery("PackList");
		Log.d("PARSE", " getPackListsFromCloud");
		query.findInBackground(new FindCallback<PackList>() {

			@Override
			public void done(List<PackList> packList, ParseException e) {
				if (e == null) {
					Log.i("PARSE", "done with getPackListsFromCloud. lists " + packList.size());
					if (packLists == null) {
						packLists = new HashMap<String, PackList>();
					}

					cancelProgressDialog();
					CalleRiaActions.uploadUnsavedLists();
					for (PackList list : packList) {
						// Shared lists start with their alarm off, but a same-named list already
						// in packLists overrides this on the next step.
						if (list.getBoolean("is_shared")) {
							list.setAlarmEnabled(false);
						}

						// Carries the alarm flag set on this device over to the cloud copy that
						// replaces it. Example: local "Beach" has its alarm on and cloud "Beach"
						// has it off, so the stored copy keeps the alarm on.
						PackList pinnedList = packLists.get(list.getListName());
						if (pinnedList != null) {
							list.setAlarmEnabled(pinnedList.isAlarmEnabled());
						}
						packLists.put(list.getListName(), list);
						listsNamesFromPin.add(list.getListName());
					}

					// Pins the whole map, including lists that came from earlier loads or the
					// example seeding, not only the ones fetched now.
					ParseObject.pinAllInBackground("PackingList", new ArrayList<PackList>(packLists.values()));
					// StaticData is only overwritten with a non-empty map, so an empty cloud
					// result leaves its previous contents in place.
					if (packLists.size() > 0) {
						Log.i("PARSE", "PackFragment 2 setLists size " + packLists.size());
						StaticData.setLists(packLists);
					}

					// Shows the lists before their items arrive; the item callback calls
					// setFragment again once the items are grouped.
					setFragment();
					Boolean firstLogIn = getActivity().getIntent().getBooleanExtra("first_setup", false);
					if (firstLogIn) {
						getPackListItemsFromCloud();
					} else {
						getPackListItemsFromCloud();
					}

				} else {
					// On failure only the spinner is closed; packLists and the rows stay as they
					// were.
					if (progress.isShowing()) {
						progress.cancel();
					}

					Log.d("PARSE", "Error: " + e.getMessage());
				}
			}
		});
	}

	private void getPackListItemsFromCloud() {
		ParseQuery<PackItems> query = ParseQuery.getQuery("PackItems");
		Log.i("PARSE", "getPackListItemsFromCloud");
		query.findInBackground(new FindCallback<PackItems>() {

			@Override
			public void done(List<PackItems> packItems, ParseException e) {
				if (e == null) {

					// Fetched items are pinned under the "PackingList" label, then grouped into
					// their lists and shown.
					CalleRiaActions.pinAllPackItemsToParse(packItems, "PackingList", null);

					Log.i("PARSE", "pinned item In PackListFragment " + packItems.size());
					if (progress.isShowing()) {
						progress.cancel();
					}
					CalleRiaActions.uploadUnsavedItems();
					setPackList(packItems);
					setFragment();
				} else {
					if (progress.isShowing()) {
						progress.cancel();
					}
					Toast.makeText(getActivity(), "error " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}

		});
	}

	private void getPackListFromLocaleDataStore() {
		Log.v("PARSE", "done with getPackListFromLocaleDataStore ");
		// The query is final because the unpin callback below runs it again.
		final ParseQuery<PackList> query = ParseQuery.getQuery("PackList");
		query.fromPin("PackingList");
		query.findInBackground(new FindCallback<PackList>() {

			@Override
			public void done(List<PackList> packList, ParseException e) {
				if (e == null) {
					Log.i("PARSE", "done with getPackListFromLocaleDataStore size " + packList.size());

					// Holds the first list per name from this query, so any second list with the
					// same name can be detected.
					HashMap<String, PackList> newPackLists = new HashMap<String, PackList>();

					if (packLists == null) {
						packLists = new HashMap<String, PackList>();
					}

					cancelProgressDialog();

					CalleRiaActions.uploadUnsavedLists();
					List<PackList> brokenLists = new ArrayList<PackList>();
					Log.i("PARSE", "PackFragment setLists before size " + packLists.size());

					for (PackList list : packList) {
						Log.v("PARSE", "list from locale " + list.getListName());
						// A list with a null name, or a second list with an already-seen name,
						// goes to brokenLists. Example: if the pin holds two "Camping" entries,
						// the first is kept and the second is unpinned.
						if (list.getListName() != null && !newPackLists.containsKey(list.getListName())) {
							listsNamesFromPin.add(list.getListName());
							newPackLists.put(list.getListName(), list);
						} else {
							brokenLists.add(list);
						}
					}

					// Lists already in packLists from earlier loads or the examples stay;
					// same-named entries are replaced by the pinned copy.
					packLists.putAll(newPackLists);

					if (brokenLists.size() > 0) {
						Log.i("PARSE", "PackFragment unpinAllInBackground brokenLists size " + brokenLists.size());
						PackList.unpinAllInBackground("PackingList", brokenLists, new DeleteCallback() {
							@Override
							public void done(ParseException unpinError) {
								// The query rerun after unpinning only logs how many lists remain;
								// its result is not used.
								query.findInBackground(new FindCallback<PackList>() {

									@Override
									public void done(List<PackList> newLists, ParseException findError) {
										Log.e("PARSE", "newLists after unpinning is " + newLists.size());
									}
								});

							}
						});

					}

					Log.i("PARSE", "PackFragment setLists size " + packLists.size());
					if (packLists.size() > 0) {
						StaticData.setLists(packLists);
					}

					setFragment();
					// Items load only after the lists, so setPackList can find each list by name
					// in packLists.
					getPackListItemsFromLocaleDataStore();

				} else {
					if (progress.isShowing()) {
						progress.cancel();
					}

					Log.d("PARSE", "Error: " + e.getMessage());
				}
			}
		});
	}

	private void getPackListItemsFromLocaleDataStore() {
		Log.v("PARSE", "getPackListItemsFromLocaleDataStore");
		ParseQuery<PackItems> query = ParseQuery.getQuery("PackItems");
		query.fromPin("PackingListItems");
		query.findInBackground(new FindCallback<PackItems>() {

			@Override
			public void done(List<PackItems> queriedItems, ParseException e) {
				// This runs whether or not the query failed. For premium users, the first local
				// item load in this instance also starts a cloud fetch, and the flag stops later
				// resumes from repeating it.
				if (StaticData.isPremium && mIsFirstSetup) {
					getPackListsFromCloud();
					mIsFirstSetup = false;
				}
				if (e == null) {
					Log.v("PARSE", "queriedItems size " + queriedItems.size());
					setPackList(queriedItems);
					setFragment();
				} else {
					Toast.makeText(getActivity(), "error " + e.getMessage(), Toast.LENGTH_LONG).show();
				}

				// The spinner is closed on both success and failure.
				cancelProgressDialog();

			}

		});
	}

	/**
	 * Groups items into PackLists by list name and stores each group in packLists and StaticData.
	 * Example: sorted items A:x, A:y, B:z, where A is already pinned and B is not. x opens group A
	 * using the loaded list, and y joins it. z changes the name, so A is stored and a new pinned
	 * list B opens. The tail block after the loop stores B.
	 */
	protected void setPackList(List<PackItems> packItems) {
		if (packItems.size() > 0) {
			Log.e("PACK", "packitems size " + packItems.size());
			String listName;
			List<PackList> lists = new ArrayList<PackList>();
			List<PackList> newLists = new ArrayList<PackList>();
			// Sorting by list name is required: grouping only compares each item with the previous
			// one's name. Unsorted input would split one list into several groups, and each later
			// group would overwrite the earlier one in packLists.
			CalleRiaActions.sortPackItemsByListName(packItems, false);
			String oldListName = null;
			// A placeholder with no name. If every item is skipped it stays nameless, and the tail
			// block does nothing.
			PackList currentList = new PackList();
			Log.w("PACK", "items " + packItems.size());
			for (PackItems item : packItems) {
				Log.w("PACK", "listsName + item  " + item.getListName());
				// Items missing a category, list name or item name are unpinned from
				// "PackingListItems" and left out of every list.
				if (item.getCategory() == null || item.getListName() == null || item.getName() == null) {
					item.unpinInBackground("PackingListItems");
					continue;
				}

				listName = item.getListName();
				// The first valid item opens the first group; every later item is compared against
				// oldListName.
				if (oldListName == null) {
					if (listsNamesFromPin.contains(listName)) {
						Log.w("PACK", "listName 1 is " + listName);
						// Reuses the loaded list object so items join the one holding the stored
						// state. This relies on packLists holding every name that
						// listsNamesFromPin contains.
						currentList = packLists.get(listName);
					} else {
						currentList = new PackList();
						currentList.setListName(item.getListName());
						Log.v("PACK", "listName 2 is " + currentList.getListName());
						CalleRiaActions.pinPacklist("PackingList", currentList, null);
						newLists.add(currentList);
					}
					oldListName = listName;
					currentList.addItem(item);

					continue;
				}

				Log.w("PACK", "listName 2.5 is " + listName);
				// A name change closes the previous group, storing it in lists, StaticData and
				// packLists, and then opens the next group in the same way.
				if (!oldListName.equals(listName)) {
					lists.add(currentList);
					StaticData.addList(currentList);
					packLists.put(currentList.getListName(), currentList);
					if (listsNamesFromPin.contains(listName)) {
						Log.w("PACK", "listName 3 is " + listName);
						currentList = packLists.get(listName);
					} else {
						Log.i("PACK", "new list in packLists " + listName);
						currentList = new PackList();
						currentList.setNewListName(item.getListName(), false);
						Log.v("PACK", "listName 3 is " + currentList.getListName());
						CalleRiaActions.pinPacklist("PackingList", currentList, null);
						newLists.add(currentList);
					}
					currentList.addItem(item);
					oldListName = listName;

				} else {
					currentList.addItem(item);
				}
			}

			// Newly created lists are pinned again, this time together with their items.
			if (newLists.size() > 0) {
				for (PackList list : newLists) {
					CalleRiaActions.pinPackListAndItemsToParse("PackingList", list, null);
				}
			}

			// The loop never closes the last group, so it is stored here.
			if (currentList.getListName() != null) {
				if (!listsNamesFromPin.contains(currentList.getListName())) {
					Log.v("PACK", "listName 4 is originalList " + currentList.getListName());
					CalleRiaActions.pinPacklist("PackingList", currentList, null);
				}
				StaticData.addList(currentList);
				Log.w("PACK", "listName 4 is " + currentList.getListName() + " newLists " + newLists.size());
				packLists.put(currentList.getListName(), currentList);
				lists.add(currentList);
			}
		}
	}

	private void cancelProgressDialog() {
		if (progress.isShowing()) {
			progress.cancel();
		}
	}

	/**
	 * Starts the tutorial only when at least one row exists, and disables the list so taps reach
	 * the overlay. The overlay's button reports back to onClick, because this fragment is its
	 * click listener.
	 */
	public void setShowcaseView() {
		if (list != null && list.getChildCount() > 0) {
			list.setEnabled(false);
			scView = new ShowcaseView.Builder(getActivity()).setOnClickListener(this)
					.setContentText(R.string.ttl_pack_main_1).setShowcaseEventListener(this)
					.setStyle(R.style.CustomShowcaseTheme2).build();
			scView.setButtonText(getString(R.string.next));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == addList) {
			addNewList();
		} else if (v.getId() == R.id.showcase_button) {
			// counter picks the step: 0 targets the title field, 1 the first visible row, 2 that
			// row's restart button, 3 the add button, and 4 ends the tutorial. It is incremented
			// after each click; values past 4 match no case.
			switch (counter) {
			case 0:
				ViewTarget target = new ViewTarget(newListTitle);
				scView.setShowcase(target, true);
				scView.setContentText(getString(R.string.ttl_pack_main_2));
				break;
			case 1:
				target = new ViewTarget(list.getChildCount() > 0 ? list.getChildAt(0) : null);
				scView.setShowcase(target == null ? Target.NONE : target, true);
				scView.setContentText(getString(R.string.ttl_pack_main_1_5));
				break;
			case 2:
				View restart = list.getChildCount() > 0 ? list.getChildAt(0).findViewById(R.id.bRestartList) : null;
				target = new ViewTarget(restart);
				scView.setShowcase(target == null ? Target.NONE : target, true);
				scView.setContentText(getString(R.string.ttl_pack_main_1_7));
				break;
			case 3:
				list.setEnabled(false);
				scView.setShowcase(new ViewTarget(addList), true);
				scView.setContentText(getString(R.string.ttl_pack_main_3));
				break;
			case 4:
				tutorialEnd();
				break;
			}
			counter++;
		}
	}

	private void addNewList() {
		// An empty title shows a toast instead of opening the chooser.
		if (newListTitle.length() != 0) {
			Intent i = new Intent(getActivity(), ItemChooser.class);
			Bundle extras = new Bundle();
			extras.putString("listName", newListTitle.getText().toString());
			// The chooser receives the typed name and mode 1. The field is cleared before the
			// activity starts.
			extras.putInt("mode", 1);
			newListTitle.setText("");
			i.putExtras(extras);
			startActivity(i);
		} else {
			toasting(getString(R.string.no_list_alert));
		}
	}

	/**
	 * Builds one sample list, with every item in the main category, from a string array of item
	 * names.
	 */
	private void setPackingExamples() {
		if (packLists == null) {
			packLists = new HashMap<String, PackList>();
		}
		Log.i("PARSE", "setting sample");

		String[] exampleItemsNames = getResources().getStringArray(R.array.pack_sapmles);
		PackList sampleCombinedList = new PackList();
		String newListName = getString(R.string.pack_sapmles);
		sampleCombinedList.setNewListName(newListName, false);
		String categoryName = getString(R.string.main_category);
		sampleCombinedList.addCategory(categoryName);
		List<PackItems> items = new ArrayList<PackItems>();
		boolean inBaseList = true;
		int numItems = 1;
		for (int i = 0; i < exampleItemsNames.length; i++) {
			String itemName = exampleItemsNames[i];
			// Count and flag carry over to later indexes that have no case. Example: index 0 gives
			// 1 and true, index 1 gives 2 and true, indexes 2 to 4 give 1 and false, and index 5
			// onward gives 1 and true.
			switch (i) {
			case 0:
				numItems = 1;
				inBaseList = true;
				break;
			case 1:
				numItems = 2;
				inBaseList = true;
				break;
			case 2:
				numItems = 1;
				inBaseList = false;
				break;
			case 5:
				inBaseList = true;
				break;
			}

			PackItems item = new PackItems(newListName, categoryName, itemName, numItems, inBaseList);
			sampleCombinedList.addItem(item);
			items.add(item);
		}

		// Premium users get the items and the list saved to the cloud; other users get the list
		// and its items pinned locally only.
		if (StaticData.isPremium) {
			CalleRiaActions.savePackItemsToParse("PackingList", items, null);
			CalleRiaActions.savePackListToParse("PackingList", sampleCombinedList, null);
		} else {
			CalleRiaActions.pinPackListAndItemsToParse("PackingList", sampleCombinedList, null);
		}

		// Registered right away, so the next populateListView shows the sample list without
		// waiting for a load.
		StaticData.addList(sampleCombinedList);
		packLists.put(sampleCombinedList.getListName(), sampleCombinedList);
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
	}

	/**
	 * Re-enables the list, stores false under "toturial_pack_main" in the "toturial" preferences,
	 * and hides the overlay.
	 */
	private void tutorialEnd() {
		list.setEnabled(true);
		SharedPreferences tutorialData = getActivity().getSharedPreferences("toturial", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = tutorialData.edit();
		edit.putBoolean("toturial_pack_main", false);
		edit.commit();
		scView.hide();
	}

	/**
	 * Copies the keys of packLists into categories, so the row order is the HashMap's iteration
	 * order. A new adapter is built each call, so its id map matches the new order.
	 */
	private void populateListView() {
		if (list != null) {
			if (categories.size() > 0) {
				// Cleared in place because the adapter is constructed over this same list object.
				categories.clear();
			}

			List<String> listsNames = new ArrayList<String>(packLists.keySet());

			for (int i = 0; i < listsNames.size(); i++) {
				categories.add(listsNames.get(i));
			}

			listAdapter = new PackListsAdapter();
			list.setAdapter(listAdapter);
			list.setOnItemClickListener(this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Edit mode suppresses opening a list, so a tap cannot start the list screen while the
		// delete buttons are showing.
		if (!editMode) {
			if (parent.getId() == R.id.lvPackingLists) {
				String listName = categories.get(position);
				Intent i = new Intent(getActivity(), ListShow.class);
				Bundle extras = new Bundle();
				extras.putString("listName", listName);
				i.putExtras(extras);
				startActivity(i);
			}
		}
	}

	/**
	 * Needs setFragment to have run first, because listAdapter is null until then.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		listAdapter.notifyDataSetChanged();
	}

	public void cancelEditMode() {
		editMode = false;
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Binds one row per name in categories, and keeps stable ids keyed by name so removal
	 * animations can match rows.
	 */
	class PackListsAdapter extends ArrayAdapter<String> implements View.OnClickListener {
		/**
		 * Maps each name to its position when the adapter was built. Ids survive removals: with A,
		 * B, C as 0, 1, 2, removing B leaves C at position 1 but still with id 2.
		 */
		private HashMap<String, Long> mItemId = new HashMap<String, Long>();

		public PackListsAdapter() {
			super(getActivity(), R.layout.main_list_items, categories);
			for (int i = 0; i < categories.size(); i++) {
				mItemId.put(categories.get(i), (long) i);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String name = categories.get(position);

			// get combined list
			PackList list = packLists.get(name);

			ViewHolder holder;
			// New rows are inflated with a fresh holder; recycled rows reuse the holder stored in
			// their tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.main_list_items, parent, false);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
				initializeHolder(holder, convertView);
			}
			holder.combinedList = list;
			// Listeners and tags are reset on every bind, because a recycled row may still carry
			// another list's name.
			holder.alertButton.setOnClickListener(this);
			holder.alertButton.setVisibility(View.VISIBLE);

			// The list is looked up by name; every name in categories came from the keys of
			// packLists when it was filled.
			if (list.isAlarmEnabled()) {
				holder.alertButton.setImageResource(R.drawable.alarm_icon_on);
			} else {
				holder.alertButton.setImageResource(R.drawable.alarm_icon);
			}

			holder.listNameView.setText(name);
			if (editMode) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.deleteButton.setOnClickListener(this);
				// The delete button is tagged with the whole row, so deleteDialog can read its
				// holder and animate it.
				holder.deleteButton.setTag(convertView);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
			}
			holder.restartList.setVisibility(View.VISIBLE);
			holder.restartList.setOnClickListener(this);
			holder.restartList.setTag(name);
			holder.alertButton.setTag(name);
			// The holder is tagged after binding; click handlers and the removal animation read it
			// back.
			convertView.setTag(holder);
			return convertView;
		}

		private void initializeHolder(ViewHolder holder, View parentView) {

		}

		/**
		 * Looks up the stable id by name. The position must be within the adapter's current items.
		 */
		private long getListId(int position) {
			String name = getItem(position);
			return mItemId.get(name);
		}

		public class ViewHolder {
			public PackList combinedList;
			public Button restartList;
			public ImageView deleteButton;
			public TextView listNameView;
			public ImageButton alertButton;

			public ViewHolder(View parentView) {
				restartList = (Button) parentView.findViewById(R.id.bRestartList);
				deleteButton = (ImageView) parentView.findViewById(R.id.ibDeleteItem);
				listNameView = (TextView) parentView.findViewById(R.id.tvMainList_Item);
				alertButton = (ImageButton) parentView.findViewById(R.id.ibPackMainAlarm);
			}
		}

		@Override
		public void onClick(View v) {
			// Dispatches by view id. Restart and alarm tags carry the list name, and the delete
			// tag carries the row view.
			if (v.getId() == R.id.bRestartList) {
				String listName = (String) v.getTag();
				PackList list = StaticData.getLists(listName);
				restartDialog(list);
			} else if (v.getId() == R.id.ibDeleteItem) {
				View parent = (View) v.getTag();
				deleteDialog(parent);

			} else if (v.getId() == R.id.ibPackMainAlarm) {
				if (StaticData.isPremium) {
					String name = (String) v.getTag();
					PackList list = StaticData.getLists(name);

					// Toggles the alarm. If it is on, it is turned off, the pin is saved, the
					// scheduled alarm is cancelled and the icon redrawn. If it is off, the host
					// activity is asked for a time.
					if (list.isAlarmEnabled()) {
						list.setAlarmEnabled(false);
						CalleRiaActions.pinPacklist("PackingList", list, null);
						AlarmManagerBroadcast manager = new AlarmManagerBroadcast();
						manager.cancelPackAlarm(getActivity(), list, AlarmManagerBroadcast.PACK_CODE);
						listAdapter.notifyDataSetChanged();
					} else {
						comm.responedGetAlertTime(Calendar.getInstance(), list);
					}
				} else {
					CalleRiaActions.noPremiumAccoundAlert(getActivity());
				}
			}
		}
	}

	private void toasting(String s) {
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * On OK, resets the list through restartList and then opens it in the list screen by name.
	 */
	private void restartDialog(final PackList list) {
		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(getString(R.string.restart_list));
		ab.setMessage(getString(R.string.restart_list_dialog));
		ab.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				list.restartList();
				Intent i = new Intent(getActivity(), ListShow.class);
				Bundle extras = new Bundle();
				extras.putString("listName", list.getListName());
				i.putExtras(extras);
				startActivity(i);
			}
		});

		ab.setNegativeButton(getString(R.string.cancel), null);
		ab.show();
	}

	/**
	 * Fades the row out while sliding it right by its own width. The row is then reset to alpha 1
	 * and no offset because it will be recycled, and animateOtherViews closes the gap.
	 */
	private void setRemoveAnimation(final View view) {
		view.animate().setDuration(StaticData.DELETE_DURATION).alpha(0).translationX(view.getWidth())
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
						view.setAlpha(1);
						view.setTranslationX(0);
						PackListsAdapter.ViewHolder holder = (PackListsAdapter.ViewHolder) view.getTag();
						String removeName = holder.listNameView.getText().toString();
						int removePosition = categories.indexOf(removeName);
						// If the removed row was the only one or the last one, no rows shift below
						// it, so the flags are reset here. Example: with 3 lists, removing index 2
						// moves nothing.
						if (categories.size() == 1 || removePosition == (categories.size() - 1)) {
							mSwiping = false;
							mAnimating = false;
							list.setEnabled(true);
						}
						animateOtherViews(list, view);
					}
				});

	}

	private void animateOtherViews(final ListView listview, final View viewToRemove) {
		// Records the tops of the visible rows by stable id, removes the list from the adapter and
		// the stores, and then after the next layout slides each row from its old top to its new
		// one.
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		PackListsAdapter.ViewHolder removeViewHolder = (PackListsAdapter.ViewHolder) viewToRemove.getTag();
		String removeName = removeViewHolder.listNameView.getText().toString();
		for (int i = 0; i < listview.getChildCount(); ++i) {
			View child = listview.getChildAt(i);
			int position = firstVisiblePosition + i;
			long itemId = listAdapter.getListId(position);
			if (child != viewToRemove) {
				mItemIdTopMap.put(itemId, child.getTop());
			}
		}
		final int removePosition = categories.indexOf(removeName);
		// Removal order: the notification is cancelled, then the adapter removes the name, which
		// also removes it from categories, then StaticData drops it, and finally the list is
		// deleted with its items.
		CalleRiaActions.cancelStatusBarNotification(getActivity().getBaseContext(), removeName);
		listAdapter.remove(removeName);
		StaticData.removePackList(removeName);
		removeViewHolder.combinedList.deleteWithItems();
		final ViewTreeObserver observer = listview.getViewTreeObserver();
		// Pre-draw runs after the layout for the new data, so getTop returns post-removal
		// positions. The listener removes itself at once so it runs a single time.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				int firstVisiblePosition = listview.getFirstVisiblePosition();
				for (int i = 0; i < listview.getChildCount(); ++i) {
					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = listAdapter.getListId(position);
					// Positions here are post-removal, but ids from mItemId follow names, so each
					// row is matched with its recorded top.
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();
					if (categories.size() == 0 || removePosition == categories.size()) {
						mSwiping = false;
						mAnimating = false;
						list.setEnabled(true);
					}

						// A row with no recorded top has just scrolled into view; it is assumed to
						// start one row further down, or up for the first child. Example: height
						// 100, divider 2, top 300 at i = 2 give startTop 402 and delta 102.
						if (startTop == null) {
							int childHeight = child.getHeight() + listview.getDividerHeight();
							startTop = (i > 0) ? (top + childHeight) : (top - childHeight);
						}

						// A positive delta means the row moved up; translationY animates from
						// delta to 0 so the row appears to slide.
						int delta = startTop - top;
						if (delta != 0) {
							Runnable endAction = null;
							// Only the first moving row gets the end action that resets the flags;
							// all rows use the same duration and start in this same pass.
							if (firstAnimation) {
								endAction = new Runnable() {
									public void run() {
										mSwiping = false;
										mAnimating = false;
										list.setEnabled(true);
									}

								};
							}
							firstAnimation = false;
							moveView(child, 0, 0, delta, 0, endAction);
						}
					}
				// Cleared so the next removal starts with no stale tops.
				mItemIdTopMap.clear();
				return true;
			}
		});
	}

	/**
	 * Uses property animators on API 11 and above, and TranslateAnimation below that. When both
	 * axes move, endAction is attached to the X animator only, so it runs once.
	 */
	@SuppressLint("NewApi")
	private void moveView(final View view, float startX, float endX, float startY, float endY, Runnable endAction) {
		final Runnable finalEndAction = endAction;
		if (isRuntimePostGingerbread()) {
			view.animate().setDuration(StaticData.MOVE_DURATION);
			if (startX != endX) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX).setDuration(StaticData.MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
				endAction = null;
			}
			if (startY != endY) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY).setDuration(StaticData.MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
			}
		} else {
			TranslateAnimation translator = new TranslateAnimation(startX, endX, startY, endY);
			translator.setDuration(StaticData.MOVE_DURATION);
			view.startAnimation(translator);
			if (endAction != null) {
				// On the older path the end action is attached as a view animation listener.
				view.getAnimation().setAnimationListener(new ExpListFragment.AnimationListenerAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						finalEndAction.run();
					}
				});
			}
		}
	}

	@SuppressLint("NewApi")
	private void setAnimatorEndAction(Animator animator, final Runnable endAction) {
		if (endAction != null) {
			animator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					endAction.run();
				}
			});
		}
	}

	private boolean isRuntimePostGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The positive button's listener is set after show() through getButton, so invalid input can
	 * keep the dialog open instead of it closing on click.
	 */
	private void dialogChangePackName(final int position, String oldListName) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		final EditText et = new EditText(getActivity());
		et.setText(oldListName);
		et.setSelectAllOnFocus(true);
		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setView(et);
		final AlertDialog ad = dialog.create();
		ad.show();
		ad.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean toDismiss = true;
				String newListName = et.getText().toString();
				// An empty name, or a name already in categories, shows a toast and keeps the
				// dialog open. Renaming a list to its own name is rejected as a duplicate.
				if (newListName.length() > 0) {
					if (!categories.contains(newListName)) {
						// The old name is read again by position; this relies on categories being
						// unchanged while the dialog is open.
						String oldListName = categories.get(position);
						PackList renamedList = packLists.get(oldListName);
						// The map key must change with the name, so the entry is removed before
						// being stored under the new name. populateListView then rebuilds
						// categories.
						packLists.remove(oldListName);
						renamedList.setNewListName(newListName, true);
						StaticData.addList(renamedList);
						packLists.put(renamedList.getListName(), renamedList);
						populateListView();
					} else {
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_duplicate_item),
								Toast.LENGTH_LONG).show();
						toDismiss = false;
					}
				} else {
					Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_no_neme),
							Toast.LENGTH_LONG).show();
					toDismiss = false;
				}
				listAdapter.notifyDataSetChanged();
				if (toDismiss) {
					// The keyboard is hidden before the dialog is dismissed.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					ad.dismiss();
				}
			}
		});

		// Forces the keyboard to show once the field gains focus.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

	}

	/**
	 * The confirm dialog appears unless the "show_delete_dialog" preference is false. Without it,
	 * only the animation path runs, which removes the list from the adapter and StaticData and
	 * deletes it with its items.
	 */
	private void deleteDialog(final View parent) {
		boolean showDeleteDialog = myData.getBoolean("show_delete_dialog", true);
		if (showDeleteDialog) {
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(getString(R.string.toast_delete_list));
			ab.setMessage(getString(R.string.toast_delete_list_message));
			ab.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					PackListsAdapter.ViewHolder holder = (PackListsAdapter.ViewHolder) parent.getTag();
					String listName = holder.listNameView.getText().toString();
					PackList list = StaticData.getLists(listName);
					// On OK the list is removed, unpinned and dropped from StaticData before the
					// row animates out. Its alarm is cancelled afterwards if it was enabled.
					list.removeList();
					list.unpinInBackground("PackingList");
					StaticData.removeLists(listName);
					setRemoveAnimation(parent);
					if (list.isAlarmEnabled()) {
						AlarmManagerBroadcast manager = new AlarmManagerBroadcast();
						manager.cancelPackAlarm(getActivity(), list, AlarmManagerBroadcast.PACK_CODE);
					}
				}
			});
			ab.setNegativeButton(getString(R.string.cancel), null);
			CheckBox cb = new CheckBox(getActivity());
			cb.setText(R.string.dont_show);
			ab.show();
		} else {
			setRemoveAnimation(parent);
		}

	}

	@Override
	public void onDestroy() {
		Log.e("TESTING", "onDestroy PacklingListFragmnet");
		super.onDestroy();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			addNewList();
		}
		return false;
	}
}
