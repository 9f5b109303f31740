/*
 * Shows one shopping list in a ListView and lets the user add items, check them off, swipe them
 * away, edit, price, select, delete and share them. The full list lives in originalList;
 * setListAdapter copies it into combinedList filtered by listShowMode, and sortAndSeparateChecks
 * turns that into the ordered name list items that backs ShoppingListAdapter. Rows read status,
 * quantity and price back from originalList, so every edit updates originalList, combinedList and
 * items together and then calls notifyDataSetChanged, which also recomputes the price total. Row
 * moves use the same pattern throughout: record positions, change the data, wait for the next
 * pre-draw, then animate each row from its old offset to its new one while mAnimating and a
 * disabled list block touches. The scroll position is saved to per-list SharedPreferences in
 * onPause and restored in onActivityCreated.
 */
package com.calleria.shopping;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.adapters.BackgroundContainer;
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
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own row-addition listener and as the click handler for the input bar buttons, which
 * onClick tells apart by comparing the view instance.
 */
public class ShoppingListShowFragment extends Fragment implements OnRowAdditionAnimationListener, OnTouchListener,
OnCreateContextMenuListener, OnClickListener {

	final String TAG = "shoplistshowFragment"; 
	ShoppingListAdapter listAdapter;
	BackgroundContainer mBackgroundContainer;
	ListView myList;
	String listName;
	ShopList originalList = new ShopList(); // the original list without changes
	ShopList combinedList; // the list after the show mode filter is applied
	ShopList pricedList;  // list holding the saved prices of items
	String categoryName;
	ShopCommunicator comm;
	SharedPreferences myData;
	boolean mAddInBase;
	public HashMap<String, ListObjects> selectedItems = new HashMap<String, ListObjects>();
	/**
	 * Map of the filtered list's items by name, refreshed from combinedList every time
	 * sortAndSeparateChecks runs.
	 */
	private HashMap<String, ShopItem> listItems = new HashMap<String, ShopItem>();
	/**
	 * Ordered names shown by the adapter, which is built around this very list.
	 * sortAndSeparateChecks replaces it with a new ArrayList, so after that a new adapter must be
	 * built, as resetList does, or the adapter keeps showing the old list.
	 */
	private List<String> items = new ArrayList<String>();
	/**
	 * Durations in milliseconds: DELETE for a row sliding out after a tap, SWIPE as the longest
	 * swipe-finish time before scaling, MOVE for rows sliding into new places and FADE for each
	 * half of the name fade.
	 */
	private static final int DELETE_DURATION = 200;
	private static final int SWIPE_DURATION = 200;
	private static final int MOVE_DURATION = 600;
	private static final int FADE_DURATION = 400;
	
	@SuppressLint("UseSparseArrays")
	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	public boolean categoryMode = true;
	/**
	 * mAnimating makes touch handling ignore input while rows move, mSwiping marks a horizontal
	 * drag past the touch slop, and mAfterListEnd tells the end action in animateCheckedItems to
	 * finish a reorder that reached past the visible rows. editMode sends touches to selection
	 * instead of swiping.
	 */
	boolean mAnimating = false, reversOreder=false, editMode=false, mSwiping=false, mItemPressed=false, mAfterListEnd=false;
	/**
	 * Last swipe offset and alpha on pre-Honeycomb devices, where view animations do not change
	 * the view's real properties, so animateSwipe has to start from these stored values.
	 */
	float mCurrentX=0, mCurrentAlpha=1;
	TextView priceSum, item_quantity;
	ImageButton addItem, addQuantity, subtractQunatity;
	ArrayAdapter<String> textCompleteAdapter, itemSuggestionsAdapter, categorySuggestionsAdapter;
	AutoCompleteTextView newItemName;
	/**
	 * Show modes passed to the ShopList filter constructor; sortAndSeparateChecks also tests for
	 * MODE_SHOW_ALL.
	 */
	final int MODE_SHOW_UNCHECKED=0, MODE_SHOW_CHECKED=1, MODE_SHOW_ALL=2;
	/**
	 * itemsSelected counts rows selected in edit mode and is reported to the host after each
	 * toggle.
	 */
	int listShowMode=MODE_SHOW_UNCHECKED, itemsSelected=0;
	ImageView chooseItems;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, 
			Bundle savedInstanceState) {
		// Only inflates the layout; its views are looked up through the activity in
		// onActivityCreated, once the layout is attached.
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Copies the suggestions adapter field into textCompleteAdapter, which is attached to the
		// input box once initialize has found it.
		setACTVAdapter(itemSuggestionsAdapter);
		// Finds the views through getActivity(), so it has to run here and before newItemName,
		// priceSum or comm are used.
		initialize();
		// Builds combinedList and items before the adapter is created, because the adapter takes
		// the items list by reference.
		setListAdapter(listShowMode);
		newItemName.setAdapter(textCompleteAdapter);
		myList = (ListView) getActivity().findViewById(R.id.lvShowList);
		listAdapter = new ShoppingListAdapter(items);
		try {
			myList.setAdapter(listAdapter);
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.v(TAG, " catching "+ e);
		}
		// The fragment listens to its own row-addition animation; this has to be set before any
		// item is added, or addItem's animation would call a null listener.
		setRowAdditionAnimationListener(this);
		registerForContextMenu(myList);

		// Preferences file named after the list; it holds the first visible index and its top
		// offset written by onPause, and setSelectionFromTop puts the list back at that exact
		// pixel position.
		myData = getActivity().getSharedPreferences(listName, Context.MODE_PRIVATE);
		int top = myData.getInt("listTop", 0);
		int start = myData.getInt("listIndex", 0);
		myList.setSelectionFromTop(start, top);
	}

	private void initialize(){
		priceSum = (TextView) getActivity().findViewById(R.id.tvPriceSum);
		item_quantity = (TextView) getActivity().findViewById(R.id.tvList_Item_quantity);
		subtractQunatity = (ImageButton) getActivity().findViewById(R.id.tvSubtractQunatity);
		addQuantity = (ImageButton) getActivity().findViewById(R.id.tvAddQuantity);
		newItemName = (AutoCompleteTextView) getActivity().findViewById(R.id.actvt_List_AddItem);
		addItem = (ImageButton) getActivity().findViewById(R.id.ibAddItems);
		chooseItems = (ImageButton) getActivity().findViewById(R.id.ibChooseFromList);
		// The four bar buttons all report to this fragment's onClick.
		addItem.setOnClickListener(this);
		chooseItems.setOnClickListener(this);
		subtractQunatity.setOnClickListener(this);
		addQuantity.setOnClickListener(this);
		priceSum.setVisibility(View.VISIBLE);
		setPriceSum();
		mBackgroundContainer = (BackgroundContainer) getActivity().findViewById(R.id.listViewBackground2);
		mBackgroundContainer.setBackMode(StaticData.BACKMODE_SHOPPING);
		comm = (ShopCommunicator) getActivity();
		newItemName.addTextChangedListener(mWatcher);
		// Every item added from the input bar goes into the main category.
		categoryName = getString(R.string.main_category);
		// Shared list from StaticData that remembers prices by item name, so a price typed once is
		// offered again when that name is added later.
		pricedList = StaticData.sLists.get(getActivity().getString(R.string.shop_priced_list));
	}

	/**
	 * Writes the list total as the label, the locale's currency symbol and the sum with cents:
	 * 12.5 shows as 12.50. Runs on every adapter refresh, and it also refreshes the pricedList
	 * reference.
	 */
	void setPriceSum(){
		double price = originalList.getPriceSum();
		String priceText = getActivity().getString(R.string.price_sum); ;
		Currency currency = Currency.getInstance(Locale.getDefault());
		String formattedPrcie = String.format(Locale.US, "%.2f", price);
		priceSum.setText(priceText+" "+currency.getSymbol() + formattedPrcie);
		pricedList = StaticData.sLists.get(getString(R.string.shop_priced_list));
	}

	/**
	 * Rebuilds combinedList and items for the current mode and then a fresh adapter, since the old
	 * adapter still holds the list that sortAndSeparateChecks replaced.
	 */
	void resetList() {
		setListAdapter(listShowMode);
		listAdapter = new ShoppingListAdapter(items);
		myList.setAdapter(listAdapter);
	}

	/**
	 * Takes a new filtered copy of originalList for the given mode, then orders it.
	 */
	void setListAdapter(int mode) {
		combinedList = new ShopList(originalList, mode);
		sortAndSeparateChecks(mode, false);
	}

	/**
	 * For MODE_SHOW_ALL, unchecked names come first and checked names after, each group sorted
	 * case-insensitively; for example milk(checked), Bread, apple(checked) becomes Bread, apple,
	 * milk. In the other modes all names are sorted together. Check status is read from
	 * originalList, so every name in combinedList must also exist there.
	 */
	public void sortAndSeparateChecks(int mode, boolean reversedOrder) {
		items = new ArrayList<String>();
		listItems = combinedList.getItems();
		List<String> allitems = new ArrayList<String>();
		allitems.addAll(listItems.keySet());
		if (mode == MODE_SHOW_ALL) { // separate between checked and unchecked
			List<String> unCheckeditems = new ArrayList<String>();
			List<String> checkeditems = new ArrayList<String>();
			for (String s : allitems) {
				if (originalList.getItem(s).getStatus()) {
					checkeditems.add(s);
				} else {
					unCheckeditems.add(s);
				}
			}
			allitems.clear();
			sortAlphabetically(unCheckeditems, false);
			sortAlphabetically(checkeditems, false);
			allitems.addAll(unCheckeditems);
			allitems.addAll(checkeditems);

			items.addAll(allitems);
			return;
		} 
		items.addAll(allitems);
		sortAlphabetically(items, false);
	}

	@Override
	public void onClick(View v) {
		if (v == addItem) {
			final String itemName = newItemName.getText().toString();
			// A duplicate name is rejected before the empty-name test, and both cases show a toast
			// placed near the button without changing the list.
			if (originalList.contains(itemName)) {
				Toast t = Toast.makeText(getActivity().getBaseContext(),
						getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
				t.show();
			} else if (itemName.length() < 1) {
				Toast t = Toast.makeText(getActivity().getBaseContext(),
						getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
				t.show();
			} else {
				// After a successful add the quantity counter goes back to 1 and the input is
				// cleared for the next item.
				addItem(itemName);
				item_quantity.setText("1");
				newItemName.setText("");
			}
		} else if(v == chooseItems){
			startChoosing();
		} else if(v == addQuantity){
			// The quantity label itself is the counter: each press parses it, steps it by one and
			// writes it back, and addItem reads the same label.
			int quantity = Integer.parseInt(item_quantity.getText().toString());
			quantity += 1;
			item_quantity.setText(String.valueOf(quantity));
		} else if(v == subtractQunatity){
			int quantity = Integer.parseInt(item_quantity.getText().toString());
			quantity -= 1;
			item_quantity.setText(String.valueOf(quantity));
		}
	}

	/**
	 * Opens ShoppingItemChooser for this list with request code 1, passing the list name, mode 2
	 * and the add-in-base flag.
	 */
	private void startChoosing(){
		Intent i = new Intent(getActivity(), ShoppingItemChooser.class);
		Bundle extras = new Bundle();
		extras.putString("listName", listName);
		extras.putInt("mode", ShoppingItemChooser.ADD_MODE);
		extras.putBoolean("addInBase", mAddInBase);
		i.putExtras(extras);
		startActivityForResult(i, 1);
	}
	
	/**
	 * Moves one element by repeated adjacent swaps, shifting the elements in between by one place.
	 * Forward from 1 to 3 turns [a,b,c,d] into [a,c,d,b]; reversed from 3 to 1 turns it into
	 * [a,d,b,c]. When the start is already at or beyond the end in the walking direction, nothing
	 * changes.
	 */
	private void swapElements(List<String> arrayList, int startPos, int endPos, boolean isRevered) {
		if (!isRevered) {
			for (int i = startPos; i < endPos; i++) {
				String temp = arrayList.get(i);
				arrayList.set(i, arrayList.get(i + 1));
				arrayList.set(i + 1, temp);
			}
			return;
		}
		for (int i = startPos; i > endPos; i--) {
			String temp = arrayList.get(i);
			arrayList.set(i, arrayList.get(i - 1));
			arrayList.set(i - 1, temp);
		}
	}

	/**
	 * This method removes the item of viewToRemove from the adapter (and a deleted one from both
	 * lists) and animates all other
	 * views in the ListView container into their final positions. The approach here is to
	 * figure out where everything is now, then allow layout to run, then figure out where
	 * everything is after layout, and then to run animations between all of those start/end
	 * positions.
	 */
	private void animateOtherViews(final ListView listview, View viewToRemove) {
		// Snapshot of every visible row's top except the one leaving, keyed by the adapter's
		// stable id so rows can be matched again after the list lays out.
		int firstVisiblePosition = listview.getFirstVisiblePosition();
		final ListObjects lO = (ListObjects) viewToRemove.getTag();
		final String removeName = lO.getName();
		for (int i = 0; i < listview.getChildCount(); ++i) {
			View child = listview.getChildAt(i);
			int position = firstVisiblePosition + i;
			long itemId = listAdapter.getListId(position);
			if (child != viewToRemove) {
				mItemIdTopMap.put(itemId, child.getTop());
			}
		}
		// Position is taken before the removal and is used below to spot removal of the last row.
		final int removePosition = items.indexOf(removeName);
		// A deleted item leaves both lists before the adapter refreshes the total; a tick that
		// takes the row out of a filtered view (its status no longer fits the filter) keeps the
		// item in originalList.
		if (listShowMode == MODE_SHOW_ALL || originalList.getItemStatus(removeName) == (listShowMode == MODE_SHOW_CHECKED))
			originalList.removeItem(removeName);
		combinedList.removeItem(removeName);
		// ArrayAdapter.remove takes the name out of the list it wraps, which is items, and asks
		// the list to lay out again.
		listAdapter.remove(removeName);
		final ViewTreeObserver observer = listview.getViewTreeObserver();
		observer.addOnPreDrawListener(new OnPreDrawListener() {
			public boolean onPreDraw() {
				// Removed at once so the listener runs for this one layout pass only.
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				int firstVisiblePosition = listview.getFirstVisiblePosition();
				// When the list is empty or the last row was removed (its position now equals the
				// size), no row may move, so no end action would ever clear the flags; they are
				// reset here, before the rows, so the list does not stay disabled.
				if (items.size() == 0 || removePosition == items.size()) {
					mBackgroundContainer.hideBackground();
					mSwiping = false;
					mAnimating = false;
					myList.setEnabled(true);

				}
				for (int i = 0; i < listview.getChildCount(); ++i) {
					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = listAdapter.getListId(position);
					Integer startTop;
					int top = child.getTop();
					// Row already on screen before: it starts at its old offset and slides to its
					// new place. For example, a row that was at top 300 and now sits at 200 starts
					// at translation +100 and moves up.
					if ((startTop = mItemIdTopMap.get(itemId)) != null) {
						if (top != startTop) {
							int delta = startTop - top;
							Runnable firstEndAction = null;
							// Only the first moving row carries the end action, so the flags are
							// reset once, when that row finishes.
							if (firstAnimation) {
								firstEndAction = new Runnable() {
									public void run() {
										mBackgroundContainer.hideBackground();
										mSwiping = false;
										mAnimating = false;
										myList.setEnabled(true);
									}
								};
								firstAnimation = false;
							}
							moveView(child, 0, 0, delta, 0, firstEndAction);
						}
					} else {
						// Animate new views along with the others. The catch is that they did not
						// exist in the start state, so their starting position is estimated
						// from their own height.
						int childHeight = child.getHeight() + listview.getDividerHeight();
						// Example: with a height of 100 and a divider of 2, a new first row at top
						// 0 starts at -102, and a new row further down starts 102 below its place.
						startTop = top + (i > 0 ? childHeight : - childHeight);
						int delta = startTop - top;
						if (delta != 0) {
							Runnable firstEndAction = null;
							if (firstAnimation) {
								firstEndAction = new Runnable() {
									public void run() {
										mBackgroundContainer.hideBackground();
										mSwiping = false;
										mAnimating = false;
										myList.setEnabled(true);
									}
								};
								firstAnimation = false;
							}
							moveView(child, 0, 0, delta, 0, firstEndAction);
						}
					}
				}
				// Cleared so that the next removal starts from an empty snapshot.
				mItemIdTopMap.clear();
				return true;
			}
		});
	}

	/**
	 * Animates a view from its start offset back to its end offset. On Honeycomb and later,
	 * property animators are used, and the end action goes to the X animation first and is then
	 * set to null so it runs at most once. Callers here always pass equal X values, so the Y
	 * animation carries it.
	 */
	@SuppressLint("NewApi")
	private void moveView(View view, float startX, float endX, float startY, float endY,
			Runnable endAction) {
		final Runnable finalEndAction = endAction;
		if (isRuntimePostGingerbread()) {
			view.animate().setDuration(MOVE_DURATION);
			if (startX != endX) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
				endAction = null;
			}
			if (startY != endY) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
			}
		} else {
			// Older devices use a view animation, which only moves the drawing, so the end action
			// is hooked to that animation's listener.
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
	private void setAnimatorEndAction(Animator anim, final Runnable endAction) {
		if (endAction != null) {
			anim.addListener(new AnimatorListenerAdapter() {
				public void onAnimationEnd(Animator animation) {
					endAction.run();
				}
			});
		}
	}

	/**
	 * Same as setAnimatorEndAction, for view animations on older devices.
	 */
	private void setAnimationEndAction(Animation anim, final Runnable endAction) {
		if (endAction != null) {
			anim.setAnimationListener(new AnimationListenerAdapter() {
				public void onAnimationEnd(Animation animation) {
					endAction.run();
				}
			});
		}
	}
	@SuppressLint("NewApi")
	private void animateSwipe(final View view, final float endX, long duration, final boolean remove) {
		// Set before the animation starts so touch handling drops new gestures until the end
		// handler clears the flags.
		mAnimating = true;
		myList.setEnabled(false);
		if (isRuntimePostGingerbread()) {
			view.animate().setDuration(duration).
			alpha(remove ? 0 : 1).translationX(endX)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Alpha and translation are reset at the end because the row view is recycled
					// for other items. After that, a removal hands over to animateOtherViews,
					// which clears the flags once the other rows have moved.
					view.setAlpha(1);
					view.setTranslationX(0);
					if (remove) {
						animateOtherViews(myList, view);
					} else {
						mBackgroundContainer.hideBackground();
						mSwiping = false;
						mAnimating = false;
						myList.setEnabled(true);
					}
					mItemPressed = false;
				}
			});
		} else {
			// Starts from the offset and alpha stored by setSwipePosition, because on these
			// devices the view's real properties never changed.
			TranslateAnimation swipeAnim = new TranslateAnimation(mCurrentX, endX, 0, 0);
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, remove ? 0 : 1);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			set.setDuration(duration);
			view.startAnimation(set);
			Runnable endAction = new Runnable() {
				public void run() {
					if (remove) {
						animateOtherViews(myList, view);
					} else {
						mBackgroundContainer.hideBackground();
						mSwiping = false;
						mAnimating = false;
						myList.setEnabled(true);
					}
					mItemPressed = false;
				}
			};
			setAnimationEndAction(set, endAction);
		}
	}

	/**
	 * Used when a checkbox is tapped in a filtered mode: the row fades and slides right by its
	 * width over DELETE_DURATION with the background shown behind it, then animateOtherViews
	 * removes it and closes the gap.
	 */
	private void setRemoveAnimation(final View view) {
		view.animate().setDuration(DELETE_DURATION).
		alpha(0).translationX(view.getWidth())
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				mBackgroundContainer.showBackground(view.getTop(), view.getHeight());
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setAlpha(1);
				view.setTranslationX(0);
				animateOtherViews(myList, view);
				mItemPressed = false;
			}
		});
	}
	@SuppressLint("NewApi")
	private void setSwipePosition(View view, float deltaX) {
		// Alpha falls in step with the horizontal drag; on a 400-pixel row, dragging -100 gives a
		// fraction of 0.25 and an alpha of 0.75.
		float fraction = Math.abs(deltaX/view.getWidth());
		if (isRuntimePostGingerbread()) {
			view.setTranslationX(deltaX);
			view.setAlpha(1 - fraction);
		} else {
			// A zero-length animation with fill-after holds the row at the drag pose on older
			// devices, and the pose is stored for animateSwipe.
			TranslateAnimation swipeAnim = new TranslateAnimation(deltaX, deltaX, 0, 0);
			mCurrentX = deltaX;
			mCurrentAlpha = 1 - fraction;
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, mCurrentAlpha);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			set.setFillAfter(true);
			set.setFillEnabled(true);
			view.startAnimation(set);
		}
	}

	/** 
	 * Determines whether this listView is in a state where an item in a row
	 * animating into view should cause the new row to animate in as well.
	 */
	public boolean shouldAnimateInNewRow() {
		int firstVisiblePosition = myList.getFirstVisiblePosition();
		return (firstVisiblePosition == 0);
	}

	/**
	 * Determines whether this listView is in a state where an item in a row
	 * animating into view should cause the new row to animate in as well as
	 * the existing top row to animate down.
	 */
	public boolean shouldAnimateInNewImage() {
		// An empty list counts as ready; otherwise the first adapter row must be shown and flush
		// with the top, so a partly scrolled first row does not qualify.
		if (myList.getChildCount() == 0) {
			return true;
		} else {
			boolean shouldAnimateInNewRow = shouldAnimateInNewRow();
			View topCell = myList.getChildAt(0);
			return (shouldAnimateInNewRow && topCell.getTop() == 0);

		}
	}

	/**
	 * Told when the row-addition animation starts and ends; onActivityCreated sets it to this
	 * fragment.
	 */
	private OnRowAdditionAnimationListener mRowAdditionAnimationListener;

	public void setRowAdditionAnimationListener(OnRowAdditionAnimationListener rowAdditionAnimationListener) {
		mRowAdditionAnimationListener = rowAdditionAnimationListener;
	}


	@SuppressLint("UseSparseArrays")
	private boolean addItem(final String itemName) {
		// The name is searched in items before it is added, and the loop records the bounds of
		// visible rows above any row already showing that name.
		final int itemPos = items.indexOf(itemName);
		final String groupName = categoryName;
		final int quantity = Integer.parseInt(item_quantity.getText().toString());
		final HashMap<Long, Rect> listViewItemBounds = new HashMap<Long, Rect>();
		int tempIgnoredViews = 0;
		for (int i = 0; i < myList.getChildCount(); ++i) {
			View child = myList.getChildAt(i);
			ListObjects childObj = (ListObjects) child.getTag();
			if (childObj.getName().equals(itemName)) {
				break;
			}
			long itemID = listAdapter.getItemId(itemPos);
			Rect startRect = new Rect(child.getLeft(), child.getTop(), child.getRight(),
					child.getBottom());
			listViewItemBounds.put(itemID, startRect);
		}

		final int ignoredViews = tempIgnoredViews;
		boolean added;
		// ShopList.addItem's result decides the outcome: false leaves items and the adapter
		// unchanged and makes this method return false.
		if (!originalList.addItem(itemName, groupName, quantity)) {
			added = false;
		} else {
			// Inserts the name at the top of items and in combinedList, priced from pricedList,
			// before the list lays out again.
			addItem(itemName, quantity); // add item to the list backing the adapter
			listAdapter.notifyDataSetChanged();
			final ViewTreeObserver observer = myList.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					ArrayList<Animator> animations = new ArrayList<Animator>();
					for (int i = ignoredViews; i < myList.getChildCount(); ++i) {
						final View child = myList.getChildAt(i);
						long itemId = listAdapter.getItemId(itemPos);
						int top = child.getTop();
						// Each visible row starts one row-height plus divider higher and slides
						// down to its place, so the new first row seems to push the list down; a
						// 100-pixel row with a 2-pixel divider starts at -102.
						int childHeight = child.getHeight() + myList.getDividerHeight();
						int startTop = top - childHeight;
						int delta = startTop - top;
						ObjectAnimator animation = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y,
								delta, 0);
						animations.add(animation);
						listViewItemBounds.remove(itemId);
					}
					// The list is disabled while the set plays and enabled again in the end
					// listener.
					myList.setEnabled(false);
					mRowAdditionAnimationListener.onRowAdditionAnimationStart();
					AnimatorSet set = new AnimatorSet();
					set.setDuration(MOVE_DURATION);
					set.playTogether(animations);

					set.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mRowAdditionAnimationListener.onRowAdditionAnimationEnd();
							myList.setEnabled(true);
							myList.invalidate();
						}
					});
					set.start();
					listViewItemBounds.clear();
					return true;
				}
			});
			added = true;
		}
		return added;
	}

	/**
	 * Editing happens in the host activity through ShopCommunicator; the edited item comes back
	 * through getResultFromEditItemFragment.
	 */
	public void editItem(final View view, final ListObjects lO) {
		ShopItem item = originalList.getItem(lO.getName());
		comm.responedEditItem(item, lO);
	}

	/**
	 * Applies the editor's result. A new name removes the old entry from both lists, adds the new
	 * name with its category, quantity and price, and replaces the name in place in items so the
	 * row keeps its position. Otherwise a category change goes through changeCagtegory. Then the
	 * quantity is updated if it changed.
	 */
	public void getResultFromEditItemFragment(final ShopItem item,
			final ListObjects lO) {
		final ShopItem origItem = originalList.getItem(lO.getName());
		double price = item.getPrice();
		int quantity = item.getQuantity();
		String itemName = item.getName();
		String categoryName = item.getCategoryName();
		if (!itemName.equals(lO.getName())) {
			combinedList.removeItem(lO.getName());
			originalList.removeItem(lO.getName());
			Log.d("TESTING", "listshow groupName "+categoryName);
			combinedList.addItem(itemName, categoryName, quantity, price);
			originalList.addItem(itemName, categoryName, quantity, price);	
			items.set(lO.getItemPos(), itemName);
		}
		else if(categoryName != origItem.getCategoryName()){
			changeCagtegory(lO, categoryName);
		}
		if(origItem.getQuantity() != quantity){
			combinedList.setItemQuantity(itemName, quantity);
			originalList.setItemQuantity(itemName, quantity);
		}

		// The price is stored in pricedList too, adding the name there first if needed, so it is
		// offered again the next time the name is added.
		originalList.setItemPrice(lO.getName(), price);
		if(pricedList.contains(lO.getName())){
			pricedList.setItemPrice(lO.getName(), price);
		} else{
			pricedList.addItem(lO.getName(), lO.getGroupName());
			pricedList.setItemPrice(lO.getName(), price);
		}
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows a spinner of originalList's categories; OK moves every selected item to the chosen
	 * one, tells the host edit mode has ended, then clears the selection and refreshes.
	 */
	public void changeCagtegory(){
		final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		final Spinner spinner = new Spinner(getActivity());
		List<String> spinnerText = new ArrayList<String>(originalList.getCategoriesNames());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, spinnerText);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
				String newGroupName = (String) spinner.getSelectedItem();
				changeCagtegoryForSelected(newGroupName);
				comm.responedEditMode(false);
				cancelEditMode();
				listAdapter.notifyDataSetChanged();
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * Moves one item to another category by copying it, removing it from both lists and adding it
	 * back under the new category. combinedList gets a separate copy, so the two lists never share
	 * an item instance.
	 */
	public void changeCagtegory(ListObjects lO, String newGroupName){
		String itemName = lO.getName();
		ShopItem items = new ShopItem(originalList.getItem(itemName));
		combinedList.removeItem(itemName);
		originalList.removeItem(itemName);
		items.setCategoryName(newGroupName);
		originalList.addItem(items, newGroupName);
		ShopItem combinedCopy = new ShopItem(items);
		combinedList.addItem(combinedCopy, newGroupName);
	}

	/**
	 * Moves a whole category into another one, then deletes the old category. Names are copied
	 * into a separate list first, so removing items in the loop does not change the sequence being
	 * walked. Only items that were in combinedList are put back there, so the filtered view keeps
	 * its content.
	 */
	public void changeCagtegory(String groupName, String newGroupName){
		Set<String> newNames = originalList.getCategory(groupName).keySet();
		List<String> names = new ArrayList<String>();
		names.addAll(newNames);
		for(int i = 0; i < names.size(); i++){
			String key = names.get(i);
			ShopItem items = new ShopItem(originalList.getItem(key));
			boolean existInView = false;
			if(combinedList.contains(key)){
				existInView = true;
				combinedList.removeItem(key);
			}
			originalList.removeItem(key);
			items.setCategoryName(newGroupName);
			originalList.addItem(items, newGroupName);	
			if(existInView){
				ShopItem combinedCopy = new ShopItem(items);
				combinedList.addItem(combinedCopy, newGroupName);
			}
		}
		originalList.removeCategory(groupName);
	}

	/**
	 * Moves each selected item that is not already in the target category, using the same copy,
	 * remove and re-add steps; the order of items is not changed.
	 */
	public void changeCagtegoryForSelected(String newGroupName){
		Set<String> names = selectedItems.keySet();
		for(String key : names){
			ListObjects lO = selectedItems.get(key);
			if(!lO.getGroupName().equals(newGroupName)){
				String itemName = lO.getName();
				ShopItem items = new ShopItem(originalList.getItem(itemName));
				combinedList.removeItem(itemName);
				originalList.removeItem(itemName);
				items.setCategoryName(newGroupName);
				originalList.addItem(items, newGroupName);	
				ShopItem combinedCopy = new ShopItem(items);
				combinedList.addItem(combinedCopy, newGroupName);
			}
		}
	}

	/**
	 * In show-all mode, moves a row whose check state just changed across the checked/unchecked
	 * boundary and animates the move. The loop collects, among visible rows of the same group, the
	 * first and last visible adapter positions and their child indexes, the child index of the
	 * tapped row, and where the boundary row sits on screen.
	 */
	private boolean animateCheckedItems(final List<String> childs, View view, final boolean isChecked) {
		mAfterListEnd = false;
		int childFirstPos = 0, firstUncheckedOnScreen = -1, childFirstPosOnScreen = 0, childLastPos = 0, childLastPosOnScreen = 0;
		ListObjects lO = (ListObjects) view.getTag();
		int firstUncheck = getFirstUncheck(childs); // index of the last unchecked item
		int childSelPos = lO.getItemPos(), childSelPosOnScreen = 0;
		boolean isFirst = true;
		for (int i = 0; i < myList.getChildCount(); i++) {
			View child = myList.getChildAt(i);
			ListObjects childObj = (ListObjects) child.getTag();
			if (childObj.getGroupPos() == lO.getGroupPos() && childObj.isChild()) {
				if (isFirst) {
					childFirstPosOnScreen = i;
					childFirstPos = childObj.getItemPos();
					isFirst = false;
					if(childObj.getItemPos() == firstUncheck){
						firstUncheckedOnScreen = i;
					}
				} else{
					if(childObj.getItemPos() == firstUncheck){
						firstUncheckedOnScreen = i;
					}
					childLastPos = childObj.getItemPos();
					childLastPosOnScreen = i;
				}
				if (childObj.getItemPos() == lO.getItemPos()) {
					childSelPosOnScreen = i;
				}
			}
		}
		if (isChecked) {
			// If the last visible row is not the end of the list, the row can only be moved to the
			// last visible slot now; mAfterListEnd lets the end action carry it on to the end.
			if (childLastPos < childs.size()-1) {
				mAfterListEnd = true;
			}
			final int startLoop = childSelPosOnScreen;
			final int endLoop = childLastPosOnScreen + 1;
			final int fChildLastPos = childLastPos;
			final int itemY = (int) view.getY();
			// When the tapped row is already the last visible one, nothing moves on screen, so the
			// name is swapped straight to the end and the flags are cleared at once.
			if (startLoop == (childLastPosOnScreen)) {
				swapElements(childs, childSelPos, items.size() - 1, false);
				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			} else{
				mSwiping = true;
				mAnimating = true;
				myList.setEnabled(false);
				swapElements(childs, childSelPos, childLastPos, false);
			}
			listAdapter.notifyDataSetChanged();
			final ViewTreeObserver observer = myList.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					if (isChecked) {
						// After layout, the rows between the old and new slot, each shifted up one
						// place in the data, start one row lower and slide up. The last one, now
						// showing the tapped item, starts at the tapped row's old y: with the
						// tapped row at 200 and the last slot at 600, it starts at -400 and slides
						// down.
						for (int i = startLoop; i < endLoop; i++) {
							View child = myList.getChildAt(i);
							if (i == endLoop - 1) {
								delta = (int) child.getY() - itemY;
								Runnable endAction = new Runnable() {
									public void run() {
										if (mAfterListEnd) {
											swapElements(items, fChildLastPos, items.size() - 1, false);
										}
										listAdapter.notifyDataSetChanged();
										mSwiping = false;
										mAnimating = false;
										myList.setEnabled(true);
									}
								};
								moveView(child, 0, 0, -delta, 0, endAction);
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
		} else{ 
			Log.d(TAG, " firstUncheckedOnScreen "+firstUncheckedOnScreen+" childFirstPosOnScreen "+childFirstPosOnScreen+" childFirstPos "+childFirstPos+" firstUncheck +1 "+(firstUncheck+1));
			// Unchecking picks a target from the boundary: when the boundary row is the first
			// visible row, the name goes just past the last unchecked item at once; when every
			// visible group row is already past the boundary, it moves to the first visible slot
			// and the end action finishes the move; otherwise it goes just past, or onto, the last
			// unchecked position.
			if (firstUncheckedOnScreen==childFirstPosOnScreen) {
				Log.d(TAG, "got to1");
				swapElements(childs, childSelPos, firstUncheck+1, true);
				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			} else if(childFirstPos  > firstUncheck){
				Log.d(TAG, "got to 2");
				mAfterListEnd = true;
				mSwiping = true;
				mAnimating = true;
				myList.setEnabled(false);
				swapElements(childs, childSelPos, childFirstPos, true);
			} else if(firstUncheck > childFirstPos){
				swapElements(childs, childSelPos, firstUncheck+1, true);
				Log.d(TAG, "got to 3");
				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			} else if(firstUncheck == childFirstPos){
				swapElements(childs, childSelPos, firstUncheck, true);
				firstUncheckedOnScreen -=1;
				Log.d(TAG, "got to 4");
				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			}else{
				Log.d(TAG, "got to 5");
			}
			final int startLoop = childSelPosOnScreen;
			final int endLoop = firstUncheckedOnScreen;
			final int itemY = (int) view.getY();
			final int fChildfirstPos = childFirstPos;
			listAdapter.notifyDataSetChanged();
			// The scroll position is recorded before the refresh and restored afterwards, so the
			// moves do not scroll the list.
			final int start = myList.getFirstVisiblePosition();
			View child = myList.getChildAt(0);
			final int top = (child == null) ? 0 : child.getTop();
			final ViewTreeObserver observer = myList.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					// Walks upward from the tapped row to the boundary; the rows in between start
					// one row higher, and the boundary row starts at the tapped row's old y.
					for (int i = startLoop; i > endLoop; i--) {
						final View child = myList.getChildAt(i);
						if (i == endLoop+1) {
							if (startLoop == i) {
								delta = child.getHeight();
							} else{
								delta = (int) child.getY() - itemY;
							}
							Runnable endAction = new Runnable() {
								public void run() {
									if (mAfterListEnd) {
										swapElements(items, fChildfirstPos, 
												getFirstUncheck(childs)+1, true);
									}
									listAdapter.notifyDataSetChanged();
									myList.setSelectionFromTop(start, top);
									mSwiping = false;
									mAnimating = false;
									myList.setEnabled(true);
								}
							};
							if (startLoop == i) {
								mSwiping = false;
								mAnimating = false;
								myList.setEnabled(true);
								listAdapter.notifyDataSetChanged();
								myList.setSelectionFromTop(start, top);
							} else {
								moveView(child, 0, 0, -delta, 0, endAction);
							}
						} else {
							delta = child.getHeight();
							moveView(child, 0, 0, -delta, 0, null);
						}
					}
					return true;
				}
			});
		}
		// Status is written only after the move is planned, so getFirstUncheck above saw the
		// statuses from before the toggle, while the deferred end action reads the new ones.
		originalList.setItemsStatus(lO.getName(), isChecked);
		combinedList.setItemsStatus(lO.getName(), isChecked);
		return isChecked;
	}

	/**
	 * Returns the index just before the first checked name, that is the last unchecked index when
	 * unchecked names come first: [u,u,c,c] gives 1. A list with no checked names gives -1, and a
	 * list that starts with a checked name gives 0.
	 */
	private int getFirstUncheck(List<String> childs) {
		for (int i = 0; i < childs.size()-1; i++) {
			if (originalList.getItemStatus(childs.get(i+1))) {
				return i;
			}
		}
		if (originalList.getItemStatus(childs.get(0))) {
			return 0;
		}
		return -1;
	}

	/**
	 * Builds plain text from combinedList, so only the items in the current filter are shared: the
	 * list name, the main category heading and each name on its own line, indented four spaces.
	 * The ACTION_SEND intent is started directly.
	 */
	public void shareList() {
		String listData = combinedList.getListName() + " \n";
		listData += "\n"+" "+ getString(R.string.main_category)+"\n";
		List<String> myItems = combinedList.getItemsNames();
		for(int x=0; x<myItems.size(); x++) {
			listData +="    "+myItems.get(x)+"\n";
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listData);
		startActivity(shareIntent);
	}

	/**
	 * Fades the text to 30% over FADE_DURATION, refreshes the adapter while it is dim so the new
	 * name appears, fades it back in and shows a toast with the new name.
	 */
	protected void animateNameChange(final TextView tv, String groupName, final String newName) {

		Animator animation = ObjectAnimator.ofFloat(tv, "alpha", 1f, .3f);
		animation.setDuration(FADE_DURATION);

		Runnable endAction = new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				listAdapter.notifyDataSetChanged();
				Animator animation = ObjectAnimator.ofFloat(tv, "alpha", 0.3f, 1f);
				animation.setDuration(FADE_DURATION);
				animation.start();

				Toast.makeText(getActivity(), getString(R.string.toast_groupname_changed) + " "
						+ newName, Toast.LENGTH_SHORT).show();
			}
		};
		animation.start();
		setAnimatorEndAction(animation, endAction);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	/**
	 * Confirmation for deleting the selection. On OK the items are removed before cancelEditMode
	 * runs, because cancelEditMode clears selectedItems.
	 */
	void dialogDelete() {
		Builder alertBuilder = new AlertDialog.Builder(getActivity());
		TextView tv = new TextView(getActivity());
		tv.setText(getString(R.string.delete_warning));
		alertBuilder.setTitle(getString(R.string.toast_delete));
		alertBuilder.setView(tv);
		alertBuilder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeSelected();
				listAdapter.notifyDataSetChanged();
				comm.responedEditMode(false);
				cancelEditMode();
			}
		});
		alertBuilder.setNegativeButton(R.string.cancel, null);
		alertBuilder.show();
	}

	/**
	 * Deletes each selected name from both lists and from items, with no animation; the caller
	 * refreshes the adapter.
	 */
	public void removeSelected() {
		Set<String> names = selectedItems.keySet();
		for (String key : names) {
			ListObjects lO = selectedItems.get(key);
			combinedList.removeItem(lO.getName());
			originalList.removeItem(lO.getName());
			items.remove(lO.getName());
		}
	}

	/**
	 * Deletes every checked item from both lists and from items; the adapter is not refreshed
	 * here.
	 */
	public void removeChecked() {
		for (String s : originalList.getItemsNames()) {
			if (originalList.getItemStatus(s)) {
				combinedList.removeItem(s);
				originalList.removeItem(s);
				items.remove(s);
			}
		}
	}

	/**
	 * Case-insensitive sort; Collections.sort is stable, so names equal apart from case keep their
	 * order: banana, Apple, apple becomes Apple, apple, banana.
	 */
	public void sortAlphabetically(List<String> list, boolean reversOrder) {
		Collections.sort(list, new Comparator<String>() {
			public int compare(String text1, String text2) {
				return text1.compareToIgnoreCase(text2);
			}
		});
		if (reversOrder) {
			Collections.reverse(list);
		}
	}

	/**
	 * The fragment is its own row-addition listener and does nothing at the start or end of the
	 * animation.
	 */
	@Override
	public void onRowAdditionAnimationStart() {
	}

	@Override
	public void onRowAdditionAnimationEnd() {

	}

	/**
	 * A long press opens the row's context menu, which works because onActivityCreated registered
	 * the list for one. Returning true consumes the press, so no click follows it.
	 */
	private OnLongClickListener mLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			getActivity().openContextMenu(v);
			return true;
		}
	};
	
	/**
	 * Property animations and view translation need API 11 or later; older devices use the
	 * view-animation fallbacks.
	 */
	private boolean isRuntimePostGingerbread() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
		return false;
	}

	/**
	 * Switches the rows between checkbox and delete/edit icons and redraws them.
	 */
	public void toggleEditMode() {
		listAdapter.toggleEditMode();
		listAdapter.notifyDataSetChanged();
	}

	public void deleteSelected() {
		// With nothing selected, edit mode simply ends; otherwise the user confirms first.
		if(selectedItems.size()>0){
			dialogDelete();
		}
		else {
			comm.responedEditMode(false);
			cancelEditMode();
		}
	}

	/**
	 * Shared click handler for the controls inside a row; each control's tag holds the row's
	 * ListObjects. The delete icon acts only while nothing is selected.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final ListObjects lO = (ListObjects) v.getTag();
			if (v.getId() == R.id.ivDelete_item) {
				if (itemsSelected == 0) {
					View view = lO.getView();
					animateOtherViews(myList, view);
				}
			} else if (v.getId() == R.id.ivEditItem) {
				editItem(v, lO);

			} else if (v.getId() == R.id.cbCheckItems) {
				// In show-all mode a checkbox tap reorders the row; in the filtered modes the row
				// no longer matches the filter, so it slides out.
				if (listShowMode == MODE_SHOW_ALL) { // checked/unchecked list
					CheckBox cb = (CheckBox) v;
					mCheckedListener.onCheckedChanged(cb, cb.isChecked());
				} else {
					// The new status goes to both lists, so animateOtherViews keeps the item.
					originalList.setItemsStatus(lO.getName(), ((CheckBox) v).isChecked());
					combinedList.setItemsStatus(lO.getName(), ((CheckBox) v).isChecked());
					View view = lO.getView();
					setRemoveAnimation(view);
				}
			}else if(v.getId() == R.id.cbCheckAll){
				CheckBox cb = (CheckBox) v;
				mCheckedListener.onCheckedChanged(cb, cb.isChecked());
			}else if(v.getId() == R.id.tvItemPrice){
				// Price dialog with signed decimal input. OK stores the price in both lists and in
				// pricedList, hides the keyboard and refreshes the total; text that
				// Double.parseDouble rejects leaves the old price untouched.
				final EditText setPrice = new EditText(getActivity());
				setPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
						| InputType.TYPE_NUMBER_FLAG_SIGNED);
				setPrice.setHint(R.string.item_price);
				AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				ab.setView(setPrice);
				ab.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						double price;
						try {
							price = Double.parseDouble(setPrice.getText().toString());
						} catch (NumberFormatException e) {
							return;
						}
						originalList.setItemPrice(lO.getName(), price);
						combinedList.setItemPrice(lO.getName(), price);
						
						if(pricedList.contains(lO.getName())){
							pricedList.setItemPrice(lO.getName(), price);
						} else{
							pricedList.addItem(lO.getName(), lO.getGroupName());
							pricedList.setItemPrice(lO.getName(), price);
						}
						listAdapter.notifyDataSetChanged();
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(setPrice.getWindowToken(), 0);
						setPriceSum();
					}
				});
				ab.setNegativeButton(android.R.string.cancel, null);
				final AlertDialog d = ab.create();
				d.show();

				// When the field gains focus, the dialog's window is told to keep the soft
				// keyboard visible.
				setPrice.setOnFocusChangeListener(new OnFocusChangeListener() {    
					public void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
				        	d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				        }
					}
				});
				setPrice.setFocusable(true);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.showSoftInput(setPrice, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	};

	/**
	 * Called by mClickListener for row checkboxes and cbCheckAll; cbCheckAll is ignored here. In
	 * the unchecked view, checking a row slides it out; in the checked view, unchecking does; in
	 * show-all mode, the row is reordered.
	 */
	private OnCheckedChangeListener mCheckedListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ListObjects lO = (ListObjects) buttonView.getTag();
			if (buttonView.getId() != R.id.cbCheckAll) {
				comm.responedClickEvent();
				switch (listShowMode) {
				case MODE_SHOW_UNCHECKED:
					if (isChecked) {
						mClickListener.onClick(buttonView);
					}
					break;
				case MODE_SHOW_CHECKED:
					if (!isChecked) {
						mClickListener.onClick(buttonView);
					}
					break;
				case MODE_SHOW_ALL:

					View view = lO.getView();
					animateCheckedItems(items, view, isChecked);
					break;
				}
			}
		}
	};

	@Override
	@SuppressLint("NewApi")
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.context_menu_items, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item .getMenuInfo();
		View child = info.targetView;
		ListObjects lO = (ListObjects) child.getTag();

		// Edit goes to the host's editor; Delete slides the row out and closes the gap.
		switch (item.getItemId()) { // Switch statement to handle events
		case R.id.Edit:
			editItem(child, lO);
			break;
		case R.id.Delete:
			// animateOtherViews takes the item out of both lists too, not only out of the rows.
			animateOtherViews(myList, child);
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Swipe-to-remove for rows, plus selection in edit mode. mDownX is the x of the press, and
	 * mSwipeSlop is read once from ViewConfiguration, with -1 meaning not yet read.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		private float mDownX;
		private int mSwipeSlop = -1;

		@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			comm.responedClickEvent();
			// In edit mode only a release counts, toggling selection. In show-all mode outside
			// edit mode, touches are not handled, so rows cannot be swiped there.
			if (editMode || listShowMode == MODE_SHOW_ALL) {
				if (editMode) {
					boolean clickAction = true;
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_UP:
						if (clickAction) {
							ListObjects lO = (ListObjects) v.getTag();
							// selectItem returns true on deselect, so the counter goes down in
							// that case, and the host gets the new count.
							if (!listAdapter.selectItem(lO.getView())) {
								itemsSelected++;
							} else {
								itemsSelected--;
							}
							comm.responedItemsSelected(itemsSelected);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						return true;
					}
				}
			} else {
				// A touch on the label is redirected to the whole row view stored in its tag, so
				// the row moves rather than just the text.
				if (v.getId() == R.id.lblListItem) {
					ListObjects lO = (ListObjects) v.getTag();
					v = lO.getView();
				}
				if (mSwipeSlop < 0) {
					mSwipeSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (mAnimating) {
						return true;
					}
					mItemPressed = true;
					mDownX = event.getX();
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture snaps the row back to rest.
					setSwipePosition(v, 0);
					mItemPressed = false;
					break;
				case MotionEvent.ACTION_UP:
					if (mAnimating) {
						return true;
					}
					if (mSwiping) {
						float x = event.getX();
						if (isRuntimePostGingerbread()) {
							// Event x is relative to the translated view; adding the translation
							// gives the finger's travel measured against the resting row.
							x += v.getTranslationX();
						}
						float deltaX = x - mDownX;
						float deltaXAbs = Math.abs(deltaX);
						float fractionCovered;
						float endX;
						boolean remove = false;
						// Past a third of the width the row is removed. With a width of 900 and a
						// drag of -450, fractionCovered is 0.5, the row ends at -900 and the
						// duration is 100 ms. A drag of 150 snaps back over about 33 ms, since (1
						// - 0.833) × 200 ≈ 33.
						if (deltaXAbs > (v.getWidth() / 3)) {
							remove = true;
							fractionCovered = deltaXAbs / v.getWidth();
							endX = (deltaX < 0) ? - v.getWidth() : v.getWidth();
						} else {
							// Item was moved less than a third of the way so now it returns to its starting position.
							fractionCovered = 1 - (deltaXAbs / v.getWidth());
							endX = 0;
						}
						long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
						animateSwipe(v, endX, duration, remove);
					}
					else {
						mItemPressed = false;
					}
					break;
				case MotionEvent.ACTION_MOVE: {
					if (mAnimating) {
						return true;
					}
					float x = event.getX();
					if (isRuntimePostGingerbread()) {
						x += v.getTranslationX();
					}
					float deltaX = x - mDownX;
					float deltaXAbs = Math.abs(deltaX);
					if (!mSwiping) {
						// A swipe starts only beyond the touch slop; the list is then stopped from
						// taking the gesture for scrolling, and the background is shown behind the
						// row.
						if (deltaXAbs > mSwipeSlop) {
							mSwiping = true;
							myList.requestDisallowInterceptTouchEvent(true);
							mBackgroundContainer.showBackground(v.getTop(), v.getHeight());
						}
					}
					if (mSwiping) {
						setSwipePosition(v, deltaX);
					}
				}
				break;
				// Other actions are not handled.
				default:
					return false;
				}
			}
			return false;
		}
	};

	/**
	 * Resets originalList through its own restartList and then rebuilds the filtered list and the
	 * adapter.
	 */
	public void restartList() {
		originalList.restartList();
		resetList();
	}

	/**
	 * Leaves edit mode: clears the selection and its counter and hides the delete/edit icons.
	 */
	public void cancelEditMode() {
		selectedItems.clear();
		listAdapter.notifyDataSetChanged();
		listAdapter.showEditOptoins = false;
		editMode = false;
		itemsSelected = 0;
	}

	/**
	 * Adds a name at the top of items rather than in sorted order, in the main category, with the
	 * price remembered in pricedList or 0.
	 */
	public void addItem(String itemName, int quantity) {
		double price = 0;
		if(pricedList.contains(itemName)){
			price = pricedList.getItemPrice(itemName);
		}
		items.add(0, itemName);	
		combinedList.addItem(itemName, this.categoryName, quantity);
		originalList.addItem(itemName, this.categoryName, quantity);
		combinedList.setItemPrice(itemName, price);
		originalList.setItemPrice(itemName, price);
	}

	/**
	 * Row adapter over items. Each name gets its index at construction time as a fixed id, which
	 * animateOtherViews uses to match rows before and after layout.
	 */
	class ShoppingListAdapter extends ArrayAdapter<String> implements OnClickListener {
		private HashMap<String, Long> mItemId = new HashMap<String, Long>();
		boolean showEditOptoins = false;
		public ShoppingListAdapter(List<String> items) {
			super(getActivity(), R.layout.list_item, items);
			for (int i=0; i<items.size(); i++) {
				mItemId.put(items.get(i), Long.valueOf(i));
			}
		}

		@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			String childText = items.get(position);
			int itemQuantity = originalList.getItemQuantity(childText);
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.show_list_item, null);
			}
			if(!selectedItems.containsKey(childText)){
				convertView.setBackgroundResource(R.drawable.items_shop_back);
			} else{
				convertView.setBackgroundResource(R.drawable.selected_item_back);
			}
			TextView itemPrice = (TextView) convertView.findViewById(R.id.tvItemPrice);
			ImageView baseStatus = (ImageView) convertView.findViewById(R.id.ivBaseListStatus);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbCheckItems);
			ImageView deleteItem = (ImageView) convertView.findViewById(R.id.ivDelete_item);
			ImageView editItem = (ImageView) convertView.findViewById(R.id.ivEditItem);
			TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
			baseStatus.setVisibility(View.GONE);
			itemPrice.setVisibility(View.VISIBLE);
			// Edit options replace the checkbox with the delete and edit icons.
			if (this.showEditOptoins) {
				deleteItem.setVisibility(View.VISIBLE);
				editItem.setVisibility(View.VISIBLE);
				cb.setVisibility(View.GONE);
				deleteItem.setOnClickListener(mClickListener);
				editItem.setOnClickListener(mClickListener);
			} else {
				cb.setVisibility(View.VISIBLE);
				deleteItem.setVisibility(View.GONE);
				editItem.setVisibility(View.GONE);
			}
			boolean isLastChild = false;
			if (position == items.size()-1) {
				isLastChild = true;
			}
			final String groupName = categoryName;
			// The same ListObjects goes into the tag of the row and of every child control, so
			// each listener can find the name, the position and the row view.
			final ListObjects listO = new ListObjects(childText, groupName, 0, position, true, isLastChild,
					convertView);
			listO.setQuantity(itemQuantity);
			convertView.setFocusable(true);
			convertView.setTag(listO);
			// A quantity above one is shown after the name, for example "milk (3)".
			if(itemQuantity > 1){
				txtListChild.setText(childText + " ("+itemQuantity+")");
			} else{
				txtListChild.setText(childText);
			}
			convertView.setOnTouchListener(mTouchListener);
			boolean status = originalList.getItem(childText).getStatus();
			// Checked rows are struck through, bold and green; unchecked rows have these flags
			// cleared, since recycled views may still carry them.
			if(status) {
				txtListChild.setPaintFlags(txtListChild.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
				txtListChild.setTextColor(Color.rgb(0, 160, 10));
				cb.setChecked(true);
			}
			else {
				txtListChild.setPaintFlags(txtListChild.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG & ~Paint.FAKE_BOLD_TEXT_FLAG);
				txtListChild.setTextColor(Color.BLACK);
				cb.setChecked(false);
			}
			double price = originalList.getItemPrice(childText);
			String priceText;
			Currency currency = Currency.getInstance(Locale.getDefault());
			// With a quantity above one and a positive price, the total is shown before the unit
			// price: 2.5 × 3 = 7.5 gives the symbol, then "(7.50)" and then 2.5. Otherwise the
			// symbol and the raw price, such as 2.5, are shown.
			if(itemQuantity > 1 && price > 0){
				double sumPrice = price*itemQuantity;
				String formattedPrcie = String.format(Locale.US, "%.2f", sumPrice);
				Log.d("TESTING", "formatted price is : "+formattedPrcie);
				priceText = currency.getSymbol() + " ("+formattedPrcie+")"+price;
			} else{
				priceText = currency.getSymbol() + String.valueOf(price);
			}
			
			itemPrice.setText(priceText);
			itemPrice.setTag(listO);
			itemPrice.setOnTouchListener(mTouchListener);
			itemPrice.setOnClickListener(mClickListener);
			cb.setOnClickListener(mClickListener);
			// A click on the row body only notifies the host.
			convertView.setOnClickListener(this);
			deleteItem.setTag(listO);
			editItem.setTag(listO);
			txtListChild.setTag(listO);
			cb.setTag(listO);
			txtListChild.setOnLongClickListener(mLongClickListener);
			txtListChild.setOnTouchListener(mTouchListener);
			convertView.setOnLongClickListener(mLongClickListener);
			return convertView;
		}

		/**
		 * Adds a name at the top of items in the main category with the given quantity, but
		 * without the stored price that the fragment's addItem applies.
		 */
		public void addItem(int groupPosition, String itemName, int quantity) {
			String categoryName = getString(R.string.main_category);
			items.add(0, itemName);	
			combinedList.addItem(itemName, categoryName, quantity);
			originalList.addItem(itemName, categoryName, quantity);
		}

		public boolean toggleEditMode() {
			showEditOptoins = !showEditOptoins;
			return showEditOptoins;
		}

		/**
		 * If item not already in selected list items, it will add it.
		 * The background of the rowItem will change depends on cases.  
		 * @param v The rowItem selected
		 * @return deselected, will return true if item has been deselected, otherwise false.
		 */
		public boolean selectItem(View v) {
			// Selection is keyed by item name, so selecting a row twice toggles it rather than
			// adding it again.
			boolean deselected = false;
			ListObjects lO = (ListObjects) v.getTag();
			if (!selectedItems.containsKey(lO.getName())) {
				selectedItems.put(lO.getName(), lO);
				v.setBackgroundResource(R.drawable.selected_item_back);
			} else {
				selectedItems.remove(lO.getName());
				v.setBackgroundResource(R.drawable.items_shop_back);
				deselected = true;
			}
			return deselected;
		}

		/**
		 * Looks up the id fixed at construction for the name now at this position; a name added or
		 * renamed later gets the next free id the first time it is looked up.
		 */
		private long getListId(int position) {
			String name = getItem(position);
			if (!mItemId.containsKey(name))
				mItemId.put(name, Long.valueOf(mItemId.size()));
			return mItemId.get(name).longValue();
		}

		@Override
		public void onClick(View v) {
			comm.responedClickEvent();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			setPriceSum();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The filtered list is stored with putSerializable, so ShopList must be Serializable.
		outState.putSerializable("list", combinedList);
		outState.putString("listName", combinedList.getListName());
		super.onSaveInstanceState(outState);
	}

	private TextWatcher mWatcher = new TextWatcher() {
		public void onTextChanged(final CharSequence s, final int start,
				final int before, final int count) {
		}

		public void beforeTextChanged(final CharSequence s, final int start,
				final int count, final int after) {
		}

		// Caps names at 19 characters: typing a 20th character removes the last character and
		// shows a toast.
		public void afterTextChanged(final Editable s) {
			if (s.length() > 19) {
				s.delete(s.length() - 1, s.length());
				Toast t = Toast.makeText(getActivity(), R.string.toast_max_length,
						Toast.LENGTH_SHORT);
				t.show();
			}
		}
	};

	/**
	 * Stores the adapter that onActivityCreated attaches to the new-item box for suggestions.
	 */
	public void setACTVAdapter(ArrayAdapter<String> itemSuggestionsAdapter) {
		textCompleteAdapter = itemSuggestionsAdapter;
	}

	/**
	 * Empty Animation listener, so the anonymous classes above only override onAnimationEnd.
	 */
	static class AnimationListenerAdapter implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	}

	@Override
	public void onPause() {
		Editor editor = myData.edit();
		// Saves the first visible position and that row's top offset; for example, row 5 scrolled
		// 30 pixels up is saved as 5 and -30. The values are written with commit and restored in
		// onActivityCreated.
		int start = myList.getFirstVisiblePosition();
		View v = myList.getChildAt(0);
		int top = (v != null) ? v.getTop() : 0;
		editor.putInt("listIndex", start);
		editor.putInt("listTop", top);
		editor.commit();
		super.onPause();
	}
}
