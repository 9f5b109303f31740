/*
 * Shows one shopping list as an expandable list of categories and items, and keeps it in step with
 * two list models. originalList holds every item. combinedList is rebuilt from it for the current
 * show mode: unchecked only, checked only, or all. sortAndSeparateChecks turns combinedList into
 * the parallel header and child-name lists the adapter draws, and resetList rebuilds both and a
 * new adapter whenever the shown set changes. Row listeners drive swipe-to-hide, check animations
 * that move an item past its neighbours, price and name dialogs and context-menu actions. The
 * shared flags mSwiping and mAnimating lock the list until each animation's end action clears
 * them, and the scroll position is saved on pause and restored when the activity is created.
 */
package com.calleria.shopping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.adapters.BackgroundContainer;
import com.norlavex.adapters.MyExpandableListView;
import com.norlavex.adapters.ShoppingExpandableListAdapter;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.OnRowAdditionAnimationListener;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Row views carry a ListObjects tag giving group position, item position, name and whether the row
 * is a child. Most handlers read that tag instead of asking the list for positions, so every view
 * wired to these listeners must carry one.
 */
public class ShoppingExpListFragment extends Fragment implements
		OnRowAdditionAnimationListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnGroupCollapseListener, View.OnTouchListener,
		View.OnCreateContextMenuListener, View.OnClickListener, View.OnLongClickListener,
		TextView.OnEditorActionListener {
	// ListItems containers
	private HashMap<String, ShopItem> listItems = new HashMap<String, ShopItem>();
	/**
	 * Header names in display order; index i here matches index i of childItems and the group
	 * position used by the adapter and expListView.
	 */
	private ArrayList<String> listDataHeader = new ArrayList<String>(); // header
																		// titles
	// child item names of each header
	private List<String> children = new ArrayList<String>();
	/**
	 * Holds one List<String> of item names per header, in display order. sortAndSeparateChecks
	 * replaces this list instead of clearing it, so an adapter built earlier keeps the old lists.
	 */
	private ArrayList<Object> childItems = new ArrayList<Object>();

	// Fields for expandable list. Storage, adapters and interfaces
	ShopCommunicator comm;
	/**
	 * Rebuilt in resetList because it is constructed over the header and child lists that
	 * sortAndSeparateChecks swaps out.
	 */
	ShoppingExpandableListAdapter listAdapter;
	MyExpandableListView expListView;
	ShopList originalList;
	ShopList combinedList;
	ShopList pricedList;
	/**
	 * After initialize this is the same set object stored in originalList, so expanding or
	 * collapsing a group changes the list's stored state directly.
	 */
	Set<String> openedCategories = new HashSet<String>();
	/**
	 * Maps an adapter id to the row's top before a removal, so the pre-draw pass can slide each
	 * remaining row from its old spot; it is cleared at the end of every such pass.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	ArrayAdapter<String> itemSuggestionsAdapter;
	ArrayAdapter<String> categorySuggestionsAdapter;
	/**
	 * Durations are in milliseconds. MOVE_DURATION is for rows sliding into new positions and
	 * FADE_DURATION for the header name fade.
	 */
	private static final int MOVE_DURATION = 600;
	private static final int FADE_DURATION = 400;
	SharedPreferences myData;
	// fields used for animation and listeners
	CalleRiaActions.SaveShoppingData ssd;
	BackgroundContainer mBackgroundContainer;
	/**
	 * SWIPE_DURATION is the time for a full-width swipe and is scaled down by how far the finger
	 * already moved; DELETE_DURATION is the fixed slide-out after a check in a filtered mode.
	 */
	private static final int SWIPE_DURATION = 200;
	private static final int DELETE_DURATION = 200;
	private OnRowAdditionAnimationListener mRowAdditionAnimationListener;

	// Opens the context menu for a group or child row
	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Long clicks are ignored while a row is swiped or animated. mMenuIsChild must be set
			// before openContextMenu because onCreateContextMenu reads it to choose between the
			// item and group menus.
			if (!mSwiping && !mAnimating) {
				ListObjects listObj = (ListObjects) v.getTag();
				mMenuIsChild = listObj.isChild();
				getActivity().openContextMenu(v);
			}
			return true;
		}
	};

	// Handles clicks on the views of the list rows
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The branch is chosen by the clicked view's id, and every view routed here is
			// expected to carry a ListObjects tag.
			final ListObjects listObj = (ListObjects) v.getTag();
			int groupPos = listObj.getGroupPos();
			if (v.getId() == R.id.lblListHeader) {
				if (listObj.isExpanded()) {
					// onGroupCollapse is called by hand after collapsing so the group name leaves
					// openedCategories.
					expListView.collapseGroup(groupPos);
					onGroupCollapse(groupPos);
				} else {
					expListView.expandGroup(groupPos, true);
				}
			} else if (v.getId() == R.id.ibItem_AddItem) {
				addItem(v);
			} else if (v.getId() == R.id.ivDelete_item) {
				// Hiding a row with its delete icon is skipped while rows are selected in edit
				// mode. The call passes false, so the item only leaves the adapter through
				// removeChild and nothing is saved here.
				if (itemsSelected == 0) {
					View view = listObj.getView();
					animateOtherViews(expListView, view, false);
				}
			} else if (v.getId() == R.id.ivEditItem) {
				editItem(v, listObj);
			} else if (v.getId() == R.id.cbCheckItems) {
				// With all items shown, the tap becomes a check change that reorders the row; in
				// the filtered modes the row no longer fits the view, so it slides out instead.
				if (listShowMode == MODE_SHOW_ALL) {
					Log.v("SHOP", "clicked checkBox");
					CheckBox cb = (CheckBox) v;
					mCheckedListener.onCheckedChanged(cb, cb.isChecked());
				} else {
					View view = listObj.getView();
					setRemoveAnimation(view);
				}
			} else if (v.getId() == R.id.cbCheckAll) {
				CheckBox cb = (CheckBox) v;
				mCheckedListener.onCheckedChanged(cb, cb.isChecked());
			} else if (v.getId() == R.id.tvItemPrice) {
				// Ask for a new price of the item
				final EditText setPrice = new EditText(getActivity());
				// The field accepts signed decimal numbers; text that Double.parseDouble rejects
				// makes the OK handler return with the old price untouched.
				setPrice.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				setPrice.setHint(R.string.item_price);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setView(setPrice);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								double price;
								try {
									price = Double.parseDouble(setPrice
											.getText().toString());
								} catch (NumberFormatException e) {
									return;
								}
								// The new price is written to originalList, combinedList and the
								// shared priced list so all three report the same value; when the
								// contains check fails, the item is first added to the priced list
								// under its group.
								originalList.setItemPrice(listObj.getName(),
										price);
								combinedList.setItemPrice(listObj.getName(),
										price);
								Log.d(TAG, "pricedList " + pricedList);
								if (pricedList.contains(listName)) {
									Log.d(TAG, "changing price");
									pricedList.setItemPrice(listObj.getName(),
											price);
								} else {
									Log.d(TAG, "new item with price");
									pricedList.addItem(listObj.getName(),
											listObj.getGroupName());
									pricedList.setItemPrice(listObj.getName(),
											price);
								}
								Log.d(TAG, "new price: "
										+ pricedList.getItemPrice(listObj
												.getName()));
								// After the rows are redrawn, the keyboard opened for the dialog
								// is hidden and the total is recomputed; setPriceSum also fetches
								// pricedList again from StaticData.
								listAdapter.notifyDataSetChanged();
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										setPrice.getWindowToken(), 0);
								setPriceSum();
							}
						});
				builder.setNegativeButton(android.R.string.cancel, null);
				final AlertDialog dialog = builder.create();
				dialog.show();
				// Forces the soft keyboard to show once the price field gains focus inside the
				// dialog window; showSoftInput below asks for it as well.
				setPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							dialog.getWindow()
									.setSoftInputMode(
											WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				setPrice.setFocusable(true);
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(setPrice, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	};

	// Handles checking of single items and of whole groups
	private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// A group checkbox changes every item of its category through groupCheckChange; an
			// item checkbox is handled according to the show mode.
			ListObjects listObj = (ListObjects) buttonView.getTag();
			if (buttonView.getId() == R.id.cbCheckAll) {
				groupCheckChange(listObj.getGroupPos(), isChecked);
			} else {
				comm.responedClickEvent();
				switch (listShowMode) {
				// In the filtered modes only a change that takes the item out of view goes to the
				// click listener, which slides the row out: checking in the unchecked view, or
				// unchecking in the checked view.
				case MODE_SHOW_UNCHECKED:
					if (isChecked)
						mClickListener.onClick(buttonView);
					break;
				case MODE_SHOW_CHECKED:
					if (!isChecked)
						mClickListener.onClick(buttonView);
					break;
				case MODE_SHOW_ALL:
					// The children field must point at this group's names before
					// animateCheckedItems runs, because its end actions swap entries in that
					// field. Both flags are set and the list is disabled, so touches and long
					// clicks are ignored until an end action clears them.
					children = (List<String>) childItems.get(listObj
							.getGroupPos());
					View view = listObj.getView();
					mSwiping = true;
					mAnimating = true;
					expListView.setEnabled(false);
					animateCheckedItems(children, view, isChecked);
					break;
				default:
					break;
				}
			}
		}
	};

	// Swipe to remove in the normal mode, item selection in the edit mode
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		// mDownX is the x of the last ACTION_DOWN in the row's own coordinates; mSwipeSlop stays
		// -1 until the first touch reads the platform touch slop.
		float mDownX;
		private int mSwipeSlop = -1;

		@Override
		@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
		public boolean onTouch(View v, MotionEvent event) {
			comm.responedClickEvent();
			// Swiping works only outside edit mode and outside MODE_SHOW_ALL; otherwise the touch
			// is used for edit-mode selection below.
			if (!editMode && listShowMode != MODE_SHOW_ALL) {
				if (mSwipeSlop < 0) {
					mSwipeSlop = ViewConfiguration.get(getActivity())
							.getScaledTouchSlop();
				}
				// Touches on the item label are redirected to the whole row view held in its tag,
				// so the full row moves and fades.
				if (v.getId() == R.id.lblListItem) {
					ListObjects listObj = (ListObjects) v.getTag();
					v = listObj.getView();
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A new touch during an animation is swallowed so a second row cannot start
					// swiping.
					if (mAnimating) {
						// Multi-item swipes not handled
						return true;
					}
					mItemPressed = true;
					mDownX = event.getX();
					break;
				case MotionEvent.ACTION_UP: {
					if (mAnimating) {
						return true;
					}
					if (mSwiping) {
						float x = event.getX();
						// event.getX() is relative to a view the swipe has already moved. Adding
						// the translation gives the x on an unmoved row, so deltaX measures the
						// whole drag.
						if (isRuntimePostGingerbread()) {
							x += v.getTranslationX();
						}
						float deltaX = x - mDownX;
						float deltaXAbs = Math.abs(deltaX);
						float fractionCovered;
						float endX;
						boolean remove;
						// Example: width 900 and deltaX -400. Since 400 > 900/3 = 300, the row
						// flies out to -900 with fractionCovered 0.44 and duration (1 - 0.44) *
						// 200 = 111 ms. With deltaX 150 it returns to 0 with fractionCovered 1 -
						// 150/900 = 0.83 and duration 33 ms.
						if (deltaXAbs > v.getWidth() / 3) {
							// Greater than a third of the width - animate it
							// out
							fractionCovered = deltaXAbs / v.getWidth();
							endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
							remove = true;
						} else {
							// Not far enough - animate it back
							fractionCovered = 1 - (deltaXAbs / v.getWidth());
							endX = 0;
							remove = false;
						}
						long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
						animateSwipe(v, endX, duration, remove);
						break;
					}
					// A finger lift without a swipe only ends the press.
					mItemPressed = false;
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					float x = event.getX();
					if (isRuntimePostGingerbread()) {
						x += v.getTranslationX();
					}
					float deltaX = x - mDownX;
					float deltaXAbs = Math.abs(deltaX);
					// A swipe starts once horizontal movement passes the touch slop. The parent
					// list is told not to intercept later moves so it does not scroll mid-swipe,
					// and the background strip is shown behind the row.
					if (!mSwiping && deltaXAbs > mSwipeSlop) {
						mSwiping = true;
						expListView.requestDisallowInterceptTouchEvent(true);
						mBackgroundContainer.showBackground(v.getTop(),
								v.getHeight());
					}
					if (mSwiping) {
						setSwipePosition(v, deltaX);
						return true;
					}
					break;
				}
				// A cancelled gesture snaps the row back to offset 0 at full opacity.
				case MotionEvent.ACTION_CANCEL:
					setSwipePosition(v, 0);
					mItemPressed = false;
					break;
				default:
					return false;
				}
				return false;
			} else {
				// In edit mode each finger lift on a row toggles its selection. A false result
				// from selectItem counts as a new selection and true as a deselection, and the
				// activity receives the new count.
				if (editMode && event.getAction() == MotionEvent.ACTION_UP) {
					ListObjects listObj = (ListObjects) v.getTag();
					if (!listAdapter.selectItem(listObj.getView())) {
						itemsSelected++;
					} else {
						itemsSelected--;
					}
					comm.responedItemsSelected(itemsSelected);
				}
				return false;
			}
		}
	};
	/**
	 * mAnimating and mSwiping together lock the list: handlers check them on entry, and every
	 * animation path ends by clearing both and re-enabling expListView.
	 */
	boolean mAnimating = false;
	boolean reversOreder = false;
	boolean editMode = false;
	boolean mSwiping = false;
	boolean mItemPressed = false;
	boolean mAfterListEnd = false;
	boolean mMenuIsChild = false;
	/**
	 * mCurrentX and mCurrentAlpha keep the last swipe offset and alpha for the pre-Honeycomb path,
	 * where view properties are not changed and the next animation must start from these values.
	 */
	float mCurrentX = 0;
	float mCurrentAlpha = 1;

	// textViews, buttons, checkBox images
	AutoCompleteTextView newCategory;
	ImageButton addCategory;
	public boolean categoryMode = true;

	// Other fields used in logic
	String TAG = "SHOPEXP";
	String listName;
	ImageView chooseItems;

	/**
	 * The mode value is passed to the ShopList constructor and to the adapter to choose which
	 * items are shown: unchecked only, checked only or all.
	 */
	final int MODE_SHOW_UNCHECKED = 0, MODE_SHOW_CHECKED = 1, MODE_SHOW_ALL = 2;
	int listShowMode = MODE_SHOW_UNCHECKED;
	/**
	 * Number of rows selected in edit mode; cancelEditMode resets it to 0.
	 */
	int itemsSelected = 0;
	TextView priceSum;
	boolean mAddInBase;

	public ShoppingExpListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_expendable_list, container,
				false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreate");
		super.onActivityCreated(savedInstanceState);
		// initialize must run first. It builds combinedList, listDataHeader and childItems, which
		// the adapter is constructed with, and it reads originalList, which must already be
		// assigned.
		initialize();
		expListView = (MyExpandableListView) getActivity().findViewById(
				R.id.lvExp);

		listAdapter = new ShoppingExpandableListAdapter(getActivity(),
				listDataHeader, childItems, mTouchListener, combinedList,
				originalList, mClickListener, mLongClickListener, mWatcher,
				true, listShowMode, mEditor);
		try {
			expListView.setAdapter(listAdapter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// add listeners for expendable list
		expListView.setOnGroupExpandListener(this);
		setRowAdditionAnimationListener(this);

		listAdapter.setAdapter(itemSuggestionsAdapter);
		registerForContextMenu(expListView);
		// Preferences are kept per list name, so listName must be set before this point. The index
		// and top saved in onPause restore the scroll position, defaulting to the top of the list.
		myData = getActivity().getSharedPreferences(listName, Context.MODE_PRIVATE);
		int top = myData.getInt("expListTop", 0);
		int start = myData.getInt("expListIndex", 0);
		expandOpenedCategories(openedCategories);
		expListView.setSelectionFromTop(start, top);
	}

	private void initialize() {
		// All these views are looked up in the activity layout, not in the fragment's inflated
		// view.
		priceSum = (TextView) getActivity().findViewById(R.id.tvEXPriceSum);
		newCategory = (AutoCompleteTextView) getActivity().findViewById(
				R.id.actvtAddCategory);
		addCategory = (ImageButton) getActivity().findViewById(
				R.id.ibAddCategory);
		chooseItems = (ImageButton) getActivity().findViewById(
				R.id.ibChooseFromList);
		priceSum.setVisibility(View.VISIBLE);

		addCategory.setOnClickListener(this);
		chooseItems.setOnClickListener(this);
		chooseItems.setOnLongClickListener(this);

		mBackgroundContainer = (BackgroundContainer) getActivity()
				.findViewById(R.id.listViewBackground2);
		mBackgroundContainer.setBackMode(StaticData.BACKMODE_SHOPPING);
		comm = (ShopCommunicator) getActivity();
		// Builds the shown list first. If originalList has no stored set of opened categories yet,
		// an empty one is attached so later expand and collapse events update a set the list
		// holds.
		setListAdapter(listShowMode);
		newCategory.addTextChangedListener(mWatcher);
		newCategory.setOnEditorActionListener(this);
		openedCategories = originalList.getOpenedCategories();
		if (openedCategories == null) {
			openedCategories = new HashSet<String>();
			originalList.setOpenedCategories(openedCategories);
		}
		setPriceSum();
		Log.d(TAG, "prciedList after starting " + pricedList);
	}

	void setPriceSum() {
		// The sum shows cents: 12.6 gives "12.60". The symbol comes from the default locale's
		// currency, while the number always uses US formatting.
		double price = originalList.getPriceSum();
		String priceText = getActivity().getString(R.string.price_sum);
		Currency currency = Currency.getInstance(Locale.getDefault());
		String formattedPrcie = String.format(Locale.US, "%.2f", price);
		priceSum.setText(priceText + " " + currency.getSymbol()
				+ formattedPrcie);
		// The priced list is fetched again from StaticData on every call, so the price dialog uses
		// whatever list is current at that time.
		pricedList = StaticData.sLists.get(getString(R.string.shop_priced_list));
	}

	/**
	 * Method refreshes the listAdapter and list
	 */
	void resetList() {
		// setListAdapter must run first because it replaces the header and child lists; a new
		// adapter is then built over the new lists. A single group is always expanded; otherwise
		// the saved opened groups are expanded again.
		setListAdapter(listShowMode);
		listAdapter = new ShoppingExpandableListAdapter(getActivity(),
				listDataHeader, childItems, mTouchListener, combinedList,
				originalList, mClickListener, mLongClickListener, mWatcher,
				true, listShowMode, mEditor);
		expListView.setAdapter(listAdapter);
		if (listDataHeader.size() == 1) {
			expListView.expandGroup(0);
		} else
			expandOpenedCategories(openedCategories);
	}

	/**
	 * Method builds the shown list from the original list for the given mode
	 * and sorts its headers and children.
	 * 
	 * @param mode
	 */
	void setListAdapter(int mode) {
		// combinedList is a fresh ShopList built from originalList for the given mode, so what it
		// shows depends only on originalList and the mode.
		combinedList = new ShopList(originalList, mode);
		sortAndSeparateChecks(mode, false);
	}

	/**
	 * Method expands the groups whose names are in the given set.
	 */
	void expandOpenedCategories(Set<String> categoryNames) {
		// A saved name that is no longer a header gives indexOf -1. Any RuntimeException from
		// expanding it is printed, and the loop goes on with the other names.
		if (categoryNames.size() > 0) {
			for (String s : categoryNames) {
				int position = listDataHeader.indexOf(s);
				try {
					expListView.expandGroup(position, true);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Example: categories "dairy" (2 items), "Bakery" (empty) and "fruit" (1 item) sort without
	 * regard to case as Bakery, dairy, fruit. The empty Bakery then moves to the end, giving
	 * dairy, fruit, Bakery, and the main category, if present, is moved to index 0.
	 */
	public void sortAndSeparateChecks(int mode, boolean reversedOrder) {
		listDataHeader = new ArrayList<String>();
		childItems = new ArrayList<Object>();
		listDataHeader.addAll(combinedList.getCategoriesNames());
		// A list with no categories gets the main category added to both lists, so there is always
		// at least one header.
		if (listDataHeader.size() == 0) {
			String baseCategory = getString(R.string.main_category);
			listDataHeader.add(baseCategory);
			// Add category in both lists
			combinedList.addCategory(baseCategory);
			originalList.addCategory(baseCategory);
		}
		sortAlphabetically(listDataHeader, false);
		List<String> tempHeaders = new ArrayList<String>(listDataHeader);
		// Reorder shopping list so empty categories are at the bottom of list
		for (String s : tempHeaders) {
			// Iterating a copy lets headers be removed and appended again without disturbing the
			// loop; empty categories keep their alphabetical order among themselves at the end.
			if (combinedList.getCategory(s).size() < 1) {
				listDataHeader.remove(s);
				listDataHeader.add(s);
			}
		}
		// Reorder shopping list so main category is always first
		String genCategory = getActivity().getString(R.string.main_category);
		if (listDataHeader.contains(genCategory)) {
			listDataHeader.remove(genCategory);
			listDataHeader.add(0, genCategory);
		}
		String name;
		List<String> allitems;
		for (int i = 0; i < listDataHeader.size(); i++) {
			listItems = combinedList.getCategory(listDataHeader.get(i));
			allitems = new ArrayList<String>();
			allitems.addAll(listItems.keySet());
			name = "";
			for (String s : allitems) {
				name += s + "  ";
			}
			sortAlphabetically(allitems, false);
			// With all items shown, each group lists its unchecked items first and its checked
			// ones after, each part alphabetical. For example, apples (checked), bread and cheese
			// give bread, cheese, apples. Statuses come from originalList, and animateCheckedItems
			// relies on this split when it moves a row.
			if (mode == MODE_SHOW_ALL) {
				List<String> unCheckeditems = new ArrayList<String>();
				List<String> checkeditems = new ArrayList<String>();
				for (String s : allitems) {
					if (originalList.getItem(s).getStatus()) {
						checkeditems.add(s);
					} else
						unCheckeditems.add(s);
				}
				allitems.clear();
				sortAlphabetically(unCheckeditems, false);
				sortAlphabetically(checkeditems, false);
				allitems.addAll(unCheckeditems);
				allitems.addAll(checkeditems);
			}
			childItems.add(allitems);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == addCategory) {
			addCategory(v);
		} else if (v == chooseItems) {
			startChoosing();
		}
	}

	private void addCategory(View v) {
		String categoryName = newCategory.getText().toString();
		// Names need at least two characters; shorter text gets the no-name toast. Duplicates are
		// checked against originalList, which holds every category whatever the show mode.
		if (categoryName.length() > 1) {
			if (!originalList.containsCategory(categoryName)) {
				addCategory(categoryName);
				newCategory.setText("");
			} else {
				Toast toast = Toast.makeText(
						getActivity().getBaseContext(),
						getString(R.string.toast_duplicate_category),
						Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(toast, v, getActivity()
						.getWindow(), 0, 0);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(getActivity().getBaseContext(),
					getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
			CalleRiaActions.positionToast(toast, v, getActivity().getWindow(), 0,
					0);
			toast.show();
		}
	}

	private void addItem(View v) {
		ListObjects listObj = (ListObjects) v.getTag();
		EditText newItem = listObj.getEditText();
		String itemName = newItem.getText().toString();
		// Uses the same two-character rule as categories. A failed add means the item already
		// exists, so its current category is looked up for the toast; on success the field is
		// cleared.
		if (itemName.length() > 1) {
			if (!addItem(itemName, listObj)) {
				String categoryName = originalList.getItem(itemName)
						.getCategoryName();
				Toast toast = Toast.makeText(getActivity().getBaseContext(),
						itemName + " (" + categoryName + ") "
								+ getString(R.string.toast_duplicate_item),
						Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(toast, v, getActivity()
						.getWindow(), 0, 0);
				toast.show();
			} else {
				newItem.setText("");
			}
		} else {
			Toast toast = Toast.makeText(getActivity().getBaseContext(),
					getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
			CalleRiaActions.positionToast(toast, v, getActivity().getWindow(), 0,
					0);
			toast.show();
		}
	}

	private void startChoosing() {
		// Opens the chooser for this list with request code 1, passing the list name, mode 2 and
		// the mAddInBase flag as extras.
		Intent i = new Intent(getActivity(), ShoppingItemChooser.class);
		Bundle extras = new Bundle();
		extras.putString("listName", listName);
		extras.putInt("mode", ShoppingItemChooser.ADD_MODE);
		extras.putBoolean("addInBase", mAddInBase);
		i.putExtras(extras);
		startActivityForResult(i, 1);
	}

	private void swapElements(List<String> arrayList, int startPos, int endPos,
			boolean isRevered) {
		// Moves the element at startPos to endPos by adjacent swaps, shifting the ones between by
		// one place. Forward: [a,b,c,d] from 1 to 3 gives [a,c,d,b]. Reversed: from 3 to 1 gives
		// [a,d,b,c]. Nothing moves when startPos is not before endPos (forward) or not after it
		// (reversed).
		if (!isRevered) {
			for (int i = startPos; i < endPos; i++) {
				String temp = arrayList.get(i);
				arrayList.set(i, arrayList.get(i + 1));
				arrayList.set(i + 1, temp);
			}
		} else {
			for (int i = startPos; i > endPos; i--) {
				String temp = arrayList.get(i);
				arrayList.set(i, arrayList.get(i - 1));
				arrayList.set(i - 1, temp);
			}
		}
	}

	/**
	 * This method removes the given item view and animates the views that
	 * follow it in the same group into their new positions.
	 * 
	 * @param viewToRemove
	 *            View that is being removed
	 */
	private void animateOtherViews(ListView listview,
			final View viewToRemove, final boolean removeFromList) {
		// The first pass runs before the adapter changes. It records the tops of rows in the
		// removed row's group whose screen index is at or past the removed item position, keyed by
		// adapter id.
		final ListObjects removeObject = (ListObjects) viewToRemove.getTag();
		final int positionRemove = removeObject.getItemPos();
		for (int i = 0; i < listview.getChildCount(); i++) {

			final View child = listview.getChildAt(i);
			ListObjects listObjects = (ListObjects) child.getTag();
			expListView.getChildCount();
			int position = listObjects.getItemPos();
			if (listObjects.getGroupPos() == removeObject.getGroupPos()) {
				long itemId;
				if (listObjects.isChild())
					itemId = listAdapter.getItemId(position,
							listObjects.getGroupPos());
				else
					itemId = listAdapter.getGroupId(listObjects.getGroupPos());
				if (child != viewToRemove && positionRemove <= i) {
					mItemIdTopMap.put(itemId, child.getTop());
				}
			}

		}
		// Delete the item from the adapter
		if (removeFromList) {
			// Save changes in database only if view is removed not just
			// collapsed
			listAdapter.deleteChild(removeObject.getGroupPos(), positionRemove);
			originalList.setOpenedCategories(openedCategories);
			new CalleRiaActions.SaveShoppingData().execute(originalList);
		} else {
			listAdapter.removeChild(removeObject.getGroupPos(), positionRemove);
		}

		final ViewTreeObserver observer = listview.getViewTreeObserver();
		// The slide runs in the next pre-draw, after the list has laid out without the removed
		// row; the listener removes itself so it fires once.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				// When the removed row was the group's last child, or its position equals the
				// child count, no row below moves and the locks are released at once.
				if (positionRemove != listview.getChildCount()
						&& !removeObject.isLastChild()) {
					for (int i = 0; i < listview.getChildCount(); i++) {
						View child = listview.getChildAt(i);
						ListObjects listObjects = (ListObjects) child.getTag();
						int position = listObjects.getItemPos();
						long itemId = 0;
						if (!listObjects.getName().equals(removeObject.getName())) {
							if (listObjects.getGroupPos() == removeObject
									.getGroupPos()) {
								if (listObjects.isChild())
									itemId = listAdapter.getItemId(position,
											listObjects.getGroupPos());
								else {
									itemId = listAdapter.getGroupId(listObjects
											.getGroupPos());
									removeObject.getItemPos();
								}
							}
							// Example: a row saved at top 300 and now at 200 gets delta 100 and
							// slides from translationY 100 to 0. A row with no saved top is
							// assumed to have come from one row height plus divider below, or
							// above when it is the first visible row.
							Integer startTop = mItemIdTopMap.get(itemId);
							int top = child.getTop();
							if (startTop == null) {
								int childHeight = child.getHeight()
										+ listview.getDividerHeight();
								if (i <= 0) {
									childHeight = -childHeight;
								}
								startTop = top + childHeight;
							}
							int delta = startTop - top;
							// Rows of other groups, rows before the removed position and rows that
							// did not move are left alone.
							if (listObjects.getGroupPos() != removeObject
									.getGroupPos() || positionRemove > i
									|| delta == 0) {
								continue;
							}
							Runnable moveEndAction = null;
							// Only the first moving row carries the end action, so the background
							// is hidden and the locks are released once.
							if (firstAnimation) {
								moveEndAction = new Runnable() {
									public void run() {
										mBackgroundContainer.hideBackground();
										mSwiping = false;
										mAnimating = false;
										expListView.setEnabled(true);
									}
								};
							}
							firstAnimation = false;
							moveView(child, 0, 0, 0 + delta, 0, moveEndAction);
						}
					}
				} else {
					mBackgroundContainer.hideBackground();
					mSwiping = false;
					mAnimating = false;
					expListView.setEnabled(true);
				}
				mItemIdTopMap.clear();
				return true;
			}
		});
	}

	/**
	 * This method animates translation change of single view to final position.
	 * 
	 * @param view
	 *            to animate
	 * @param startX
	 *            translation change on X axis
	 * @param endX
	 *            translation change on X axis
	 * @param startY
	 *            y position current position
	 * @param endY
	 *            y position where translation should end
	 * @param endAction
	 *            a runnable to execute when animation ends.
	 */
	@SuppressLint("NewApi")
	private void moveView(View view, float startX, float endX, float startY,
			float endY, Runnable endAction) {
		// A final copy is kept because endAction is cleared after the X animator takes it, while
		// the old-API listener needs the original.
		final Runnable finalEndAction = endAction;
		if (isRuntimePostGingerbread()) {
			// Use the new animator API:
			view.animate().setDuration(MOVE_DURATION);
			// When both axes change, only the X animator gets the end action, so it runs once.
			if (startX != endX) { // Animate left/right
				ObjectAnimator anim = ObjectAnimator.ofFloat(view,
						View.TRANSLATION_X, startX, endX);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
				endAction = null; // Only call endAction once.
			}
			if (startY != endY) { // Animate up/down
				ObjectAnimator anim = ObjectAnimator.ofFloat(view,
						View.TRANSLATION_Y, startY, endY);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
			}
		} else {
			// Use the old animation API:
			TranslateAnimation translator = new TranslateAnimation(startX,
					endX, startY, endY);
			translator.setDuration(MOVE_DURATION);
			view.startAnimation(translator);
			if (endAction != null) {
				view.getAnimation().setAnimationListener(
						new AnimationListenerAdapter() {
							@Override
							public void onAnimationEnd(Animation animation) {
								finalEndAction.run();
							}
						});
			}
		}
	}

	@SuppressLint("NewApi")
	private void setAnimatorEndAction(Animator animator,
			final Runnable endAction) {
		// A null action adds no listener.
		if (endAction != null) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					endAction.run();
				}
			});
		}
	}

	private void setAnimationEndAction(Animation animation,
			final Runnable endAction) {
		if (endAction != null) {
			animation.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					endAction.run();
				}
			});
		}
	}

	/**
	 * This method animates a swipe from the current position to the specified
	 * endX boolean value signifies if swipe should remove view or animate back
	 * to previous position.
	 * 
	 * @param view
	 *            View to animate
	 * @param endX
	 * @param duration
	 * @param remove
	 *            boolean value signifying remove or fade back to original
	 *            position
	 */
	@SuppressLint("NewApi")
	private void animateSwipe(final View view, float endX, long duration,
			final boolean remove) {
		// The list stays disabled for the animation; each end path below either re-enables it or
		// hands off to animateOtherViews, whose end action re-enables it.
		mAnimating = true;
		expListView.setEnabled(false);
		if (isRuntimePostGingerbread()) {
			// The row moves to endX while fading to alpha 0 when removed, or back to 1 when not.
			// At the end alpha and translation are reset so the view draws normally when reused; a
			// removed row then leaves the adapter through animateOtherViews with false.
			view.animate()
					.setDuration(duration)
					.alpha(remove ? 0 : 1)
					.translationX(endX)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// Restore animated values
							view.setAlpha(1);
							view.setTranslationX(0);
							if (remove) {
								animateOtherViews(expListView, view, false);
							} else {
								mBackgroundContainer.hideBackground();
								mSwiping = false;
								mAnimating = false;
								expListView.setEnabled(true);
							}
							mItemPressed = false;
						}
					});
		} else {
			// Use the old animation API:
			TranslateAnimation swipeAnim = new TranslateAnimation(mCurrentX,
					endX, 0, 0);
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, remove ? 0
					: 1);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			set.setDuration(duration);
			view.startAnimation(set);
			setAnimationEndAction(set, new Runnable() {
				public void run() {
					if (remove) {
						animateOtherViews(expListView, view, false);
					} else {
						mBackgroundContainer.hideBackground();
						mSwiping = false;
						mAnimating = false;
						expListView.setEnabled(true);
					}
					mItemPressed = false;
				}
			});
		}
	}

	/**
	 * Used in the filtered modes after a check change. The row slides right by its own width while
	 * fading, with the background strip shown behind it, then leaves the adapter through
	 * removeChild.
	 */
	private void setRemoveAnimation(final View view) {
		// slides a checked item out of the list
		view.animate().setDuration(DELETE_DURATION).alpha(0)
				.translationX(view.getWidth())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);
						mBackgroundContainer.showBackground(view.getTop(),
								view.getHeight());
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						view.setAlpha(1);
						view.setTranslationX(0);
						animateOtherViews(expListView, view, false);
						mItemPressed = false;
					}
				});
	}

	/**
	 * This method changes the alpha of the view depending on the translation in
	 * X axis
	 * 
	 * @param view
	 * @param deltaX
	 */
	@SuppressLint("NewApi")
	private void setSwipePosition(View view, float deltaX) {
		// Alpha falls with distance: deltaX 450 on a 900-wide row gives fraction 0.5 and alpha
		// 0.5, and a full-width drag gives 0.
		float fraction = Math.abs(deltaX) / view.getWidth();
		if (isRuntimePostGingerbread()) {
			// Use new animator API:
			view.setTranslationX(deltaX);
			view.setAlpha(1 - fraction);
		} else {
			// Use old animation API:
			TranslateAnimation swipeAnim = new TranslateAnimation(deltaX,
					deltaX, 0, 0);
			mCurrentX = deltaX;
			mCurrentAlpha = 1 - fraction;
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha,
					mCurrentAlpha);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			// Fill-after keeps the last offset and alpha drawn after this zero-length animation,
			// since nothing else holds the swipe position on this path.
			set.setFillAfter(true);
			set.setFillEnabled(true);
			view.startAnimation(set);
		}
	}

	public boolean shouldAnimateInNewRow() {
		// True only when the list's first row is the first visible position.
		int firstVisiblePosition = expListView.getFirstVisiblePosition();
		if (firstVisiblePosition == 0) {
			return true;
		}

		return false;
	}

	public boolean shouldAnimateInNewImage() {
		// An empty list always qualifies; otherwise the list must be scrolled fully to the top,
		// with the first row's top at 0.
		if (expListView.getChildCount() == 0) {
			return true;
		}

		boolean shouldAnimateInNewRow = shouldAnimateInNewRow();
		View topCell = expListView.getChildAt(0);
		if (shouldAnimateInNewRow && topCell.getTop() == 0) {
			return true;
		}

		return false;
	}

	@Override
	public void onRowAdditionAnimationStart() {

	}

	@Override
	public void onRowAdditionAnimationEnd() {

	}

	/**
	 * Set to this fragment in onActivityCreated; addItem calls it at the start and end of the
	 * row-addition animation.
	 */
	public void setRowAdditionAnimationListener(
			OnRowAdditionAnimationListener rowAdditionAnimationListener) {
		mRowAdditionAnimationListener = rowAdditionAnimationListener;
	}

	/**
	 * Method that adds a new item to the group of the given row and animates
	 * the rows below it.
	 * 
	 * @param itemName
	 *            name of the new item
	 * @param listObj
	 *            row holding the group and the quantity of the new item
	 * @return false if the item was not added
	 */
	@SuppressLint("UseSparseArrays")
	private boolean addItem(String itemName, ListObjects listObj) {
		int itemPos = listObj.getItemPos();
		int groupPos = listObj.getGroupPos();
		String groupName = listObj.getGroupName();
		TextView newQunatity = listObj.getTextView();
		// The quantity text must be an integer string, otherwise Integer.parseInt throws
		// NumberFormatException.
		int quantity = Integer.parseInt(newQunatity.getText().toString());
		final HashMap<Long, Rect> listViewItemBounds = new HashMap<Long, Rect>();
		int tempIgnoredViews = 0;
		Boolean isFirstChild = true;
		for (int i = 0; i < expListView.getChildCount(); i++) {
			final View child = expListView.getChildAt(i);
			ListObjects childObj = (ListObjects) child.getTag();
			if (childObj.isChild() && childObj.getGroupName().equals(groupName))
				;
			// Finds the screen index of the first visible child row of the target group; rows from
			// that index on are animated after the insert. The scan stops at a row already showing
			// this name.
			if (childObj.isChild()
					&& childObj.getGroupName().equals(groupName)
					&& isFirstChild) {
				isFirstChild = false;
				tempIgnoredViews = i;
			}
			if (childObj.getName().equals(itemName)) {
				break;
			}
			long itemID = listAdapter.getItemId(itemPos, groupPos);
			Rect startRect = new Rect(child.getLeft(), child.getTop(),
					child.getRight(), child.getBottom());
			listViewItemBounds.put(itemID, startRect);
		}
		final int ignoredViews = tempIgnoredViews;
		// originalList decides whether the add succeeds; on false nothing else changes and the
		// caller shows the duplicate toast.
		final boolean added = originalList.addItem(itemName, groupName,
				quantity);

		// Check if item was appended or not
		if (!added)
			return false;

		// The item is then added to the adapter's group, and the quantity field is reset to 1
		// before the list is redrawn.
		listAdapter.addItem(groupPos, itemName, quantity);
		newQunatity.setText("1");
		listAdapter.notifyDataSetChanged();

		final ViewTreeObserver observer = expListView.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				ArrayList<Animator> animations = new ArrayList<Animator>();
				for (int i = ignoredViews; i < expListView.getChildCount(); i++) {
					final View child = expListView.getChildAt(i);

					long itemId = listAdapter.getItemId(itemPos, groupPos);

					// Each row from the group's first visible child onward starts one row height
					// plus divider higher and slides down to 0. With height 120 and divider 2,
					// translationY goes from -122 to 0.
					int top = child.getTop();
					int childHeight = child.getHeight()
							+ expListView.getDividerHeight();
					int startTop = top - childHeight;
					int delta = startTop - top;
					ObjectAnimator animation = ObjectAnimator.ofFloat(child,
							View.TRANSLATION_Y, delta, 0);
					animations.add(animation);
					listViewItemBounds.remove(itemId);
				}
				// The list is disabled while the set plays and re-enabled in its end listener,
				// with the addition callbacks fired at start and end.
				expListView.setEnabled(false);
				mRowAdditionAnimationListener.onRowAdditionAnimationStart();
				AnimatorSet set = new AnimatorSet();
				set.setDuration(MOVE_DURATION);
				set.playTogether(animations);
				set.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mRowAdditionAnimationListener.onRowAdditionAnimationEnd();
						expListView.setEnabled(true);
						expListView.invalidate();
					}
				});
				set.start();
				listViewItemBounds.clear();
				return true;
			}
		});
		return added;
	}

	public void editItem(View view, ListObjects listObj) {
		ShopItem item = originalList.getItem(listObj.getName());
		comm.responedEditItem(item, listObj);
	}

	/**
	 * Applies the result of the item editor. groupPos is looked up by the item's new category
	 * name, so listItems is that category's child list.
	 */
	public void getResultFromEditItemFragment(ShopItem item, ListObjects listObj) {
		double price = item.getPrice();
		int quantity = item.getQuantity();
		String itemName = item.getName();
		String categoryName = item.getCategoryName();
		int groupPos = listDataHeader.indexOf(categoryName);
		List<String> listItems = (List<String>) childItems.get(groupPos);
		// If new name and old name does not match remove the old values and add
		// the new ones
		if (!itemName.equals(listObj.getName())) {
			// A rename removes the old name from the adapter and from both lists, adds the new
			// name with the edited quantity, price and category, and inserts the new name into the
			// child list of that category at the row's old item position (or at its end).
			listAdapter.removeChildFromAdapter(listObj.getGroupPos(),
					listObj.getItemPos());
			combinedList.removeItem(listObj.getName());
			originalList.removeItem(listObj.getName());
			combinedList.addItem(itemName, categoryName, quantity, price);
			originalList.addItem(itemName, categoryName, quantity, price);
			// Change position of the item in the list of original items
			listItems.add(Math.min(listObj.getItemPos(), listItems.size()), itemName);
		}
		// If category changed re-add to adapter (a rename has already done so)
		else if (!categoryName.equals(listObj.getGroupName())) {
			// A category change is passed to the adapter with the row's tag; a quantity change is
			// then written to both lists under the current name.
			listAdapter.changeCagtegory(listObj, categoryName);
		}
		// If quantity changes change it in both lists
		if (listObj.getQuantity() != quantity) {
			combinedList.setItemQuantity(itemName, quantity);
			originalList.setItemQuantity(itemName, quantity);
		}
		originalList.setItemPrice(itemName, price);
		listAdapter.notifyDataSetChanged();

	}

	/**
	 * Method acceps list and animate view to bottom of the list when set to
	 * true and to top of the unchecked items when set to false.
	 * 
	 * @param childs
	 * @param view
	 * @param isChecked
	 */
	private boolean animateCheckedItems(final List<String> childs, View view,
			final boolean isChecked) {
		// Works on the all-items view, where a group lists unchecked items before checked ones.
		// The scan over the selected row's group records the first and last visible child (item
		// position and screen index), the selected row's screen index, and the screen index of the
		// item at firstUncheck.
		Log.i("SHOP", "item animateCheckedItems ");
		mAfterListEnd = false;
		final ListObjects listObj = (ListObjects) view.getTag();
		int firstUncheckedOnScreen = -1;
		int firstUncheck = -1;
		int childFirstPos = 0;
		int childFirstPosOnScreen = 0;
		int childLastPos = 0;
		int childLastPosOnScreen = 0;
		int childSelPos = listObj.getItemPos();
		int childSelPosOnScreen = 0;
		boolean isFirst = true;
		firstUncheck = getFirstUncheck(childs);
		for (int i = 0; i < expListView.getChildCount(); i++) {
			final View child = expListView.getChildAt(i);
			final ListObjects childObj = (ListObjects) child.getTag();
			if (childObj.getGroupPos() == listObj.getGroupPos()) {
				if (childObj.isChild()) {
					if (isFirst) {
						childFirstPosOnScreen = i;
						childFirstPos = childObj.getItemPos();
						isFirst = false;
						if (childObj.getItemPos() == firstUncheck)
							firstUncheckedOnScreen = i;
					} else {
						if (childObj.getItemPos() == firstUncheck)
							firstUncheckedOnScreen = i;
						childLastPos = childObj.getItemPos();
						childLastPosOnScreen = i;
					}

					if (childObj.getItemPos() == listObj.getItemPos()) {
						childSelPosOnScreen = i;
					}
				}
			}
		}
		// Check if lists is modified and final position for selected item is
		// above or below of the selected item
		if (isChecked) {
			// Checking moves the item toward the end of the group. When the group continues below
			// the last visible child, the item first moves only to the last visible slot, and
			// mAfterListEnd makes the end action finish the move to the end of the list.
			if (childLastPos < childs.size() - 1) {
				mAfterListEnd = true;
			}
			final int startLoop = childSelPosOnScreen;
			final int endLoop = childLastPosOnScreen + 1;
			final int fChildLastPos = childLastPos;
			final int itemY = (int) view.getY();
			// If the selected row is already the last visible child, it moves straight to the end
			// of the group and the locks are released now.
			if (startLoop == childLastPosOnScreen) {
				swapElements(childs, childSelPos, children.size() - 1, false);
				mSwiping = false;
				mAnimating = false;
				expListView.setEnabled(true);
			} else
				swapElements(childs, childSelPos, childLastPos, false);
			listAdapter.notifyDataSetChanged();
			final ViewTreeObserver observer = expListView.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;

				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					if (isChecked) {
						// Covers rows from the selected slot down to the last visible one. The
						// last of them now shows the moved item and slides from the old item y:
						// old y 200 and new y 560 give a start of -360. The others start one row
						// height lower and slide up.
						for (int i = startLoop; i < endLoop; i++) {
							final View child = expListView.getChildAt(i);
							if (i == endLoop - 1) {
								delta = (int) child.getY() - (itemY);
								Runnable moveEndAction = new Runnable() {
									public void run() {
										if (mAfterListEnd)
											swapElements(children,
													fChildLastPos,
													children.size() - 1, false);
										listAdapter.notifyDataSetChanged();
										mSwiping = false;
										mAnimating = false;
										expListView.setEnabled(true);
									}
								};
								moveView(child, 0, 0, 0 - delta, 0,
										moveEndAction);
							} else {
								delta = child.getHeight();
								moveView(child, 0, 0, delta, 0, null);
							}
						}
						return true;

					}
					return true;
				}
			});
		} else {
			// Unchecking moves the item up to just after the last unchecked item, index
			// firstUncheck + 1. When the first visible child lies below that spot, the item stops
			// at the first visible child and mAfterListEnd finishes the move in the end action.
			// When the spot lies below the first visible child, the locks are released at once.
			if (childSelPosOnScreen == childFirstPosOnScreen) {
				swapElements(childs, childSelPos, firstUncheck + 1, true);
			} else if (childFirstPos > firstUncheck) {
				mAfterListEnd = true;
				swapElements(childs, childSelPos, childFirstPos, true);
			} else if (firstUncheck > childFirstPos) {
				swapElements(childs, childSelPos, firstUncheck + 1, true);
				mSwiping = false;
				mAnimating = false;
				expListView.setEnabled(true);
			} else if (firstUncheck == childFirstPos) {
				swapElements(childs, childSelPos, firstUncheck, true);
				firstUncheckedOnScreen--;
			}
			final int startLoop = childSelPosOnScreen;
			final int endLoop = firstUncheckedOnScreen;
			final int itemY = (int) view.getY();
			final int fChildfirstPos = childFirstPos;

			listAdapter.notifyDataSetChanged();
			// The scroll position is taken before the data change and restored after the animation
			// so the list does not jump.
			final int start = expListView.getFirstVisiblePosition();
			View child = expListView.getChildAt(0);
			final int top = (child == null) ? 0 : child.getTop();

			final ViewTreeObserver observer = expListView.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;

				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					// When the selected row already sits at its target slot, nothing moves and the
					// locks are released.
					if (startLoop == endLoop) {
						mSwiping = false;
						mAnimating = false;
						expListView.setEnabled(true);
						listAdapter.notifyDataSetChanged();
					}
					// Covers rows from the selected slot up to just after the target. The row at
					// endLoop + 1 shows the moved item and slides from the old item y; the rows
					// between start one row height higher and slide down.
					for (int i = startLoop; i > endLoop; i--) {
						final View child = expListView.getChildAt(i);
						if (i == endLoop + 1) {
							// child view that is last is at option position
							// (top of all unchecked).
							// Get delta distance to delta to move the list
							// down.
							delta = (int) child.getY() - (itemY);
							Runnable moveEndAction = new Runnable() {
								public void run() {
									if (mAfterListEnd)
										swapElements(children, fChildfirstPos,
												getFirstUncheck(childs) + 1,
												true);
									listAdapter.notifyDataSetChanged();
									mSwiping = false;
									mAnimating = false;
									expListView.setEnabled(true);
									expListView.setSelectionFromTop(start, top);
								}
							};
							// In case no actual changes where made, We call
							// endAction directly;
							if (startLoop == i) {
								mSwiping = false;
								mAnimating = false;
								expListView.setEnabled(true);
								listAdapter.notifyDataSetChanged();
								expListView.setSelectionFromTop(start, top);
							} else {
								moveView(child, 0, 0, 0 - delta, 0,
										moveEndAction);
							}

						} else {
							// child views are just compressed in a normal way.
							delta = child.getHeight();
							moveView(child, 0, 0, 0 - delta, 0, null);
						}

					}
					return true;
				}
			});
		}
		// The status is written to both lists at once, before the pre-draw animations run, so the
		// deferred swap sees the new status through getFirstUncheck.
		combinedList.setItemsStatus(listObj.getName(), isChecked);
		originalList.setItemsStatus(listObj.getName(), isChecked);
		return isChecked;
	}

	/**
	 * Examples with U for unchecked and C for checked: [U,U,C,C] gives 1, [C,C] gives 0, [C,U]
	 * gives 0 and [U,U] gives -1. An empty list makes childs.get(0) throw
	 * IndexOutOfBoundsException.
	 */
	private int getFirstUncheck(List<String> childs) {
		// index just before the first checked item after the first one, 0 if
		// only the first item is checked, otherwise -1
		int i;
		for (i = 0; i < childs.size() - 1; i++)
			if (originalList.getItemStatus(childs.get(i + 1)))
				return i;
		if (originalList.getItemStatus(childs.get(0)))
			return 0;
		else
			return -1;
	}

	public void shareList() {
		// Builds plain text from combinedList, so only the current mode's items are shared. The
		// text starts with the list name; each header follows a blank line with one leading space,
		// and each item is indented four spaces.
		String listData = combinedList.getListName() + " \n";
		for (int i = 0; i < listDataHeader.size(); i++) {
			listData += "\n" + " " + listDataHeader.get(i) + "\n";
			List<String> items = combinedList.getCategoryItems(listDataHeader.get(i));
			for (int x = 0; x < items.size(); x++) {
				listData += "    " + items.get(x) + "\n";
			}
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listData);
		startActivity(shareIntent);
	}

	/**
	 * Expanding adds the group name to openedCategories, the set shared with originalList;
	 * collapsing removes it.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		comm.responedClickEvent();
		String cName = listDataHeader.get(groupPosition);
		openedCategories.add(cName);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		comm.responedClickEvent();
		String cName = listDataHeader.get(groupPosition);
		openedCategories.remove(cName);
	}


	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Fades the header text to 0.3, refreshes the adapter so the new name is drawn, fades back to
	 * full opacity and shows a toast with the new name.
	 */
	protected void animateNameChange(final TextView tv,
			final String groupName, final String newName) {
		Animator animation = ObjectAnimator.ofFloat(tv,
				View.ALPHA, 1f, .3f);
		animation.setDuration(FADE_DURATION);
		animation.start();
		Runnable endAction = new Runnable() {
			public void run() {
				listAdapter.notifyDataSetChanged();
				Animator animation = ObjectAnimator.ofFloat(tv,
						View.ALPHA, .3f, 1f);
				animation.setDuration(FADE_DURATION);
				animation.start();
				Toast.makeText(
						getActivity(),
						getString(R.string.toast_groupname_changed) + " "
								+ newName, Toast.LENGTH_SHORT).show();
			}
		};
		setAnimatorEndAction(animation, endAction);
	}

	/**
	 * The spinner offers every other category as a target. "Delete and remove" drops the category
	 * and its items from both lists and from the adapter. "Delete and transfer" moves the items to
	 * the chosen category through the adapter, removes the group and rebuilds the list with
	 * resetList.
	 */
	void deleteGroup(final int groupPos) {
		List<String> spinnerText = new ArrayList<String>(listDataHeader);
		final String groupName = listDataHeader.get(groupPos);
		spinnerText.remove(groupPos);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerText);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spinner = new Spinner(getActivity());
		spinner.setAdapter(adapter);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_category);
		builder.setView(spinner);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.delete_and_remove,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String message = getString(R.string.toast_group_removed_1)
								+ " "
								+ groupName
								+ " "
								+ getString(R.string.toast_group_removed_2);
						// Both lists are updated by the header name before the adapter group is
						// removed.
						combinedList
								.removeCategoryWithChildren(listDataHeader
										.get(groupPos));
						originalList
								.removeCategoryWithChildren(listDataHeader
										.get(groupPos));
						listAdapter.removeGroup(groupPos);
						listAdapter.notifyDataSetChanged();
						Toast.makeText(getActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				});
		builder.setNeutralButton(R.string.delete_and_transfer,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String newCategoryName = (String) spinner
								.getSelectedItem();
						listAdapter.changeCagtegory(groupName, newCategoryName);
						listAdapter.removeGroup(groupPos);
						resetList();
					}
				});
		builder.setMessage(R.string.delete_group_warning);
		builder.show();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		// Save the scroll position of the list
		SharedPreferences.Editor e = myData.edit();
		int start = expListView.getFirstVisiblePosition();
		View v = expListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		e.putInt("expListIndex", start);
		e.putInt("expListTop", top);
		e.commit();
		super.onPause();
	}
	
	/**
	 * Empty implementation of the old Animation listener, so callers override only onAnimationEnd.
	 */
	static class AnimationListenerAdapter implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {
		}
		public void onAnimationEnd(Animation animation) {
		}
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Sorts in place without regard to case: "bread", "Apples", "cheese" becomes Apples, bread,
	 * cheese. With reversOrder the sorted list is then reversed.
	 */
	public void sortAlphabetically(List<String> list, boolean reversOrder) {

		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String text1, String text2) {
				return text1.compareToIgnoreCase(text2);
			}
		});
		if (reversOrder)
			Collections.reverse(list);
	}

	/**
	 * Checks if the device runs Honeycomb or later
	 * 
	 * @return true if the animator API is available
	 */
	private boolean isRuntimePostGingerbread() {
		// Honeycomb (API 11) is where the property animator API used by the new-API branches
		// appeared.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Confirms deletion of the selected rows. OK removes them through the adapter, tells the
	 * activity to leave edit mode and clears the local selection state.
	 */
	void dialogDelete() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		TextView tv = new TextView(getActivity());
		tv.setText(getString(R.string.delete_warning));
		alertBuilder.setTitle(getString(R.string.toast_delete));
		alertBuilder.setView(tv);
		alertBuilder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listAdapter.removeSelected();
						listAdapter.notifyDataSetChanged();
						comm.responedEditMode(false);
						cancelEditMode();
					}
				});
		alertBuilder.setNegativeButton(R.string.cancel, null);
		alertBuilder.show();
	}

	/**
	 * Sets the status of every item in the category in originalList. In MODE_SHOW_ALL a redraw is
	 * enough; in the filtered modes resetList rebuilds after each item, because changed items no
	 * longer belong in the shown list.
	 */
	private void groupCheckChange(int position, boolean isChecked) {
		String categoryName = listDataHeader.get(position);
		List<String> child = originalList.getCategoryItems(categoryName);
		int size = originalList.getCategorySize(categoryName);
		for (int i = 0; i < size; i++) {
			if (listShowMode == MODE_SHOW_ALL) {
				originalList.getItem(child.get(i)).setStatus(isChecked);
				listAdapter.notifyDataSetChanged();
			} else {
				originalList.getItem(child.get(i)).setStatus(isChecked);
				resetList();
			}
		}
	}

	/**
	 * Long clicks on the choose-items button are forwarded to the activity; returning false leaves
	 * the event unconsumed.
	 */
	@Override
	public boolean onLongClick(View v) {
		comm.responedLongClick(v);
		return false;
	}

	/**
	 * Any editor action in the new-category field tries to add the category, with the field itself
	 * as the toast anchor.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		addCategory(v);
		return false;
	}

	/**
	 * The menu depends on mMenuIsChild, set by the long-click listener just before the menu opens.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		if (mMenuIsChild)
			inflater.inflate(R.menu.context_menu_items, menu);
		else
			inflater.inflate(R.menu.context_menu_group, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The target row's tag gives the item or group the menu acts on.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();
		View child = info.targetView;
		final ListObjects listObj = (ListObjects) child.getTag();
		final int groupPos = listObj.getGroupPos();
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.Edit:
			if (listObj.isChild()) {
				editItem(child, listObj);
			} else {

				EditText newName = new EditText(getActivity());
				newName.setHint(R.string.new_category_hint);
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				// The OK listener is attached after show and replaces the default one, so the
				// dialog stays open when the name is rejected and closes only on success.
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setView(newName);
				final AlertDialog dialog = builder.create();
				dialog.show();
				final EditText newNameFinal = newName;
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String newCategory = newNameFinal.getText()
										.toString();
								boolean nameExists = true;
								// A size of -1 from getCategorySize is taken to mean no category
								// has that name; the new name also needs at least two characters.
								if (originalList.getCategorySize(newCategory) != -1)
									nameExists = true;
								else
									nameExists = false;
								if (newCategory.length() > 1 && !nameExists) {
									// The header text is read before and after changeCagtegory so
									// animateNameChange can fade the header and report the new
									// text.
									TextView origHeaderView = (TextView) listObj
											.getView().findViewById(
													R.id.lblListHeader);
									String origText = origHeaderView.getText()
											.toString();
									String categoryName = listObj
											.getGroupName();
									listAdapter.changeCagtegory(categoryName,
											newCategory);
									TextView newHeaderView = (TextView) listObj
											.getView().findViewById(
													R.id.lblListHeader);
									String newText = newHeaderView.getText()
											.toString();
									animateNameChange(newHeaderView, origText,
											newText);
									dialog.dismiss();
								} else {
									if (!nameExists) {
										Toast toast = Toast
												.makeText(
														getActivity()
																.getBaseContext(),
														getString(R.string.toast_no_neme),
														Toast.LENGTH_LONG);
										// The toast is placed relative to the shown row about
										// half way down: visible positions 20 to 29 give
										// getChildAt(4).
										View child = expListView
												.getChildAt((expListView
														.getLastVisiblePosition() - expListView
														.getFirstVisiblePosition()) / 2);
										CalleRiaActions.positionToast(toast,
												child, getActivity()
														.getWindow(), 0, 0);
										toast.show();
									} else {
										Toast toast = Toast
												.makeText(
														getActivity()
																.getBaseContext(),
														getString(R.string.toast_duplicate_category),
														Toast.LENGTH_LONG);
										View child = expListView
												.getChildAt((expListView
														.getLastVisiblePosition() - expListView
														.getFirstVisiblePosition()) / 2);
										CalleRiaActions.positionToast(toast,
												child, getActivity()
														.getWindow(), 0, 0);
										toast.show();
									}

								}

							}
						});
			}
			// Edit returns here without calling the superclass; the other actions fall through to
			// super.onContextItemSelected.
			return result;
		case R.id.Delete:
			// Deleting an item from the menu passes true, so the item is deleted and the list
			// saved, unlike a swipe or the delete icon.
			if (listObj.isChild())
				animateOtherViews(expListView, child, true);
			else {
				deleteGroup(groupPos);
			}
			break;
		case R.id.Check:
			groupCheckChange(groupPos, true);
			break;
		case R.id.UNCheck:
			groupCheckChange(groupPos, false);
			break;
		default:
			break;
		}
		result = super.onContextItemSelected(item);
		return result;
	}

	public void restartList() {
		// originalList.restartList runs first so resetList rebuilds the shown list from the
		// restarted data.
		originalList.restartList();
		resetList();
	}

	// Limits the length of typed item and category names
	private TextWatcher mWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		};

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		};

		public void afterTextChanged(Editable s) {
			// Text longer than 19 characters loses its last character. Changing the Editable here
			// calls afterTextChanged again, so longer pasted text is trimmed one character at a
			// time down to 19, with a toast each time.
			if (s.length() > 19) {
				s.delete(s.length() - 1, s.length());
				Toast toast = Toast.makeText(getActivity(),
						R.string.toast_max_length, Toast.LENGTH_SHORT);
				toast.show();
			}

		}
	};

	/**
	 * Only the adapter is updated here; addCategory(View) checks the name against originalList
	 * before calling this.
	 */
	public void addCategory(String categoryName) {
		listAdapter.addCategory(categoryName);
		listAdapter.notifyDataSetChanged();
	}

	private TextView.OnEditorActionListener mEditor = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The Done key on an item's name field adds the item the same way as its add button,
			// so the field's tag must be that row's ListObjects.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				addItem(v);
			}
			return false;
		}
	};

	/**
	 * Moves the rows selected in edit mode to the category picked from a spinner of all headers,
	 * then leaves edit mode. The item-selected callbacks are empty; the choice is read when OK is
	 * pressed.
	 */
	public void changeCategory() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		Spinner spinner = new Spinner(getActivity());
		List<String> spinnerText = new ArrayList<String>(listDataHeader);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerText);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		dialog.setView(spinner);
		dialog.setTitle(R.string.edit_move_category);
		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newGroupName = (String) spinner
								.getSelectedItem();
						listAdapter
								.changeCagtegoryForSelected(newGroupName);
						comm.responedEditMode(false);
						cancelEditMode();
						listAdapter.notifyDataSetChanged();
					}
				});

		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();

	}

	/**
	 * Clears the adapter's selection and edit options and resets the local edit flag and count;
	 * callers tell the activity through comm.responedEditMode(false) first.
	 */
	public void cancelEditMode() {
		listAdapter.selectedItems.clear();
		listAdapter.notifyDataSetChanged();
		listAdapter.showEditOptoins = false;
		editMode = false;
		itemsSelected = 0;

	}

	public void toggleEditMode() {
		listAdapter.toggleEditMode();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * With nothing selected, edit mode simply ends without a confirmation dialog.
	 */
	public void deleteSelected() {
		if (listAdapter.selectedItems.size() > 0) {
			dialogDelete();
		} else {
			comm.responedEditMode(false);
			cancelEditMode();
		}

	}

	/**
	 * Collapse all items;
	 */
	public void collapseItems() {
		// Groups are addressed by header index, which matches the adapter's group positions while
		// both hold the same headers.
		for (int i = 0; i < listDataHeader.size(); i++)
			expListView.collapseGroup(i);
	}

	/**
	 * expands all groups
	 */
	public void expandItems() {
		for (int i = 0; i < listDataHeader.size(); i++)
			expListView.expandGroup(i);
	}

	/**
	 * Stores the shown list as a Serializable together with its name, so ShopList must be
	 * serializable.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("list", combinedList);
		outState.putString("listName", combinedList.getListName());
		super.onSaveInstanceState(outState);
	}

}
