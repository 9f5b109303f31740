/*
 * Shows one packing list in a ListView and lets the user add, check off, edit, re-categorise,
 * delete, share and swipe away its items, saving each changed item through CalleRiaActions with the
 * list's ACL. Every change is applied to two PackList objects: originalList holds the whole list,
 * and combinedList is built from it for the current filter mode. The change is then shown through
 * items, the ordered name list behind RecentListAdapter. onActivityCreated must run first, because
 * it binds the views, casts the host activity to Communicator and ListShowCommunicator, fills
 * items and only then creates the adapter. Row moves are animated by recording row positions,
 * changing the data, then animating from a one-shot pre-draw listener before the next frame.
 */
package com.calleria.packing;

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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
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
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlavex.adapters.BackgroundContainer;
import com.norlavex.calleria.Communicator;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.OnRowAdditionAnimationListener;
import com.norlavex.calleria.R;
import com.parse.ParseACL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The fragment is itself the click, long-click and touch listener for the add, choose and quantity
 * controls wired in initialize. It also registers itself for its own row-addition callbacks in
 * onActivityCreated. The per-row listeners are the fields near the end.
 */
public class ListShowFragment extends Fragment implements OnRowAdditionAnimationListener, OnTouchListener,
		OnCreateContextMenuListener, OnClickListener, OnLongClickListener {

	/**
	 * Durations in milliseconds. DELETE_DURATION is for the slide-out after a checkbox tick,
	 * FADE_DURATION for each half of the name fade, and MOVE_DURATION for rows sliding into new
	 * places. SWIPE_DURATION is the full swipe time, which animateSwipe scales down.
	 */
	private static final int DELETE_DURATION = 200;
	private static final int FADE_DURATION = 330;
	private static final int MOVE_DURATION = 400;
	private static final int SWIPE_DURATION = 200;

	/**
	 * Per-list preferences file, opened in onActivityCreated under listName. It holds the scroll
	 * position saved in onPause.
	 */
	SharedPreferences myData;
	ArrayAdapter<String> itemSuggestionsAdapter;
	ArrayAdapter<String> categorySuggestionsAdapter;
	ArrayAdapter<String> textCompleteAdapter;
	String categoryName;
	/**
	 * Access control attached to every item saved to Parse; taken from originalList in
	 * onActivityCreated.
	 */
	ParseACL ACL;
	/**
	 * The whole list, independent of the filter. It starts empty so that onActivityCreated knows
	 * to ask the host activity for it.
	 */
	PackList originalList = new PackList();
	/**
	 * The view of originalList for listShowMode, rebuilt by setListAdapter. items, the shared text
	 * and the saved instance state all come from it.
	 */
	PackList combinedList;
	Communicator comm;
	/**
	 * Items picked in edit mode, keyed by item name, so a second tap on the same row finds and
	 * removes the entry.
	 */
	public HashMap<String, ListObjects> selectedItems = new HashMap<String, ListObjects>();
	/**
	 * Name-to-item map taken from combinedList each time sortAndSeparateChecks runs.
	 */
	private HashMap<String, PackItems> listItems = new HashMap<String, PackItems>();
	/**
	 * Ordered item names shown by the list. The ArrayAdapter keeps the list it is given, so
	 * insertions, removals and swaps here change the rows once the adapter is notified.
	 * sortAndSeparateChecks replaces this list with a new one, which is why resetList builds a
	 * fresh adapter afterwards.
	 */
	private List<String> items = new ArrayList<String>();

	/**
	 * Row tops recorded by animateOtherViews before a removal, keyed by the adapter's stable id.
	 * The map is cleared once the follow-up animations are started.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	/** Whether or not this list sorted by categories **/
	public boolean categoryMode = true;
	/** The background container of the list items **/
	BackgroundContainer mBackgroundContainer;
	/** Whether or not a row is being animated **/
	boolean mAnimating = false;
	/** Whether or not the item are shown in reverse alphabetical order **/
	boolean reversOreder = false;
	/** Whether or not in edit mode **/
	boolean editMode = false;
	/** Whether or not a swipe gesture is being made **/
	boolean mSwiping = false;
	/** Whether or not an item is pressed **/
	boolean mItemPressed = false;
	/** Whether or not the position is after the list end **/
	boolean mAfterListEnd = false;
	/**
	 * Offset and alpha last applied by the pre-Honeycomb path of setSwipePosition, so that
	 * animateSwipe's fallback animation starts where the finger left the row.
	 */
	float mCurrentX = 0;
	float mCurrentAlpha = 1;
	/**
	 * Filter modes: only unchecked items, only checked items, or all items with the unchecked ones
	 * first.
	 */
	final int MODE_SHOW_UNCHECKED = 0, MODE_SHOW_CHECKED = 1, MODE_SHOW_ALL = 2;
	int listShowMode = MODE_SHOW_UNCHECKED;
	/** flag whether to add to general list as well */
	boolean mAddInBase;
	/** buttons which change the quantity */
	ImageButton subtractQunatity;
	ImageButton addQuantity;
	/** add item and choose from existing list buttons **/
	ImageButton addItem;
	ImageButton chooseItems;
	/**
	 * Count of rows selected in edit mode. The edit-mode touch handler keeps it in step with
	 * selectedItems and reports it to the host. While it is non-zero, the row delete icon does
	 * nothing.
	 */
	int itemsSelected = 0;
	/** item quantity **/
	TextView item_quantity;
	RecentListAdapter listAdapter;
	ListView myList;
	String listName;
	AutoCompleteTextView newItemName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout holds the list and the entry controls, which are looked up later
		// through the activity rather than through this view.
		return inflater.inflate(R.layout.frag_list, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Copies the itemSuggestionsAdapter field into textCompleteAdapter, which is attached to
		// the name field below.
		setACTVAdapter(itemSuggestionsAdapter);
		// Must come before the listComm call below, since initialize assigns listComm.
		initialize();
		Log.e("listshow", "setListAdapter in ListShowFragment " + originalList.size());
		// An empty originalList means no list was supplied before the fragment started, so the
		// host provides one.
		if (originalList.size() == 0) {
			originalList = listComm.getCombinedListToFragment();
		}
		this.ACL = originalList.getACL();

		// Fills items before the adapter exists, because RecentListAdapter wraps the list items
		// refers to at construction and assigns stable ids from it.
		setListAdapter(listShowMode);
		newItemName.setAdapter(textCompleteAdapter);

		myList = (ListView) getActivity().findViewById(R.id.lvShowList);

		listAdapter = new RecentListAdapter(items);
		// If lvShowList is missing, the NullPointerException is printed and the fragment carries
		// on without an adapter.
		try {
			myList.setAdapter(listAdapter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// The fragment receives its own row-addition start and end callbacks.
		setRowAdditionAnimationListener(this);
		registerForContextMenu(myList);

		myData = getActivity().getSharedPreferences(listName, Context.MODE_PRIVATE);

		// Restores the first visible row and its pixel offset stored by onPause. Both default to
		// 0, the top of the list.
		int top = myData.getInt("listTop", 0);
		int start = myData.getInt("listIndex", 0);
		myList.setSelectionFromTop(start, top);
	}

	/**
	 * initialize the variables and objects
	 */
	private void initialize() {
		// Views are found in the activity's hierarchy, so this only works once the fragment's view
		// is attached. That is why it is called from onActivityCreated.
		item_quantity = (TextView) getActivity().findViewById(R.id.tvList_Item_quantity);
		subtractQunatity = (ImageButton) getActivity().findViewById(R.id.tvSubtractQunatity);
		addQuantity = (ImageButton) getActivity().findViewById(R.id.tvAddQuantity);
		newItemName = (AutoCompleteTextView) getActivity().findViewById(R.id.actvt_List_AddItem);
		addItem = (ImageButton) getActivity().findViewById(R.id.ibAddItems);
		chooseItems = (ImageButton) getActivity().findViewById(R.id.ibChooseFromList);
		addItem.setOnClickListener(this);
		chooseItems.setOnClickListener(this);
		subtractQunatity.setOnClickListener(this);
		addQuantity.setOnClickListener(this);

		addItem.setOnLongClickListener(this);
		chooseItems.setOnLongClickListener(this);
		subtractQunatity.setOnLongClickListener(this);
		addQuantity.setOnLongClickListener(this);
		// Long clicks on all of these controls are forwarded to the host through onLongClick.
		item_quantity.setOnLongClickListener(this);
		mBackgroundContainer = (BackgroundContainer) getActivity().findViewById(R.id.listViewBackground2);
		// The host activity must implement both Communicator and ListShowCommunicator; otherwise
		// either cast throws ClassCastException.
		comm = (Communicator) getActivity();
		listComm = (ListShowCommunicator) getActivity();
		// mWatcher limits the length of the typed name.
		newItemName.addTextChangedListener(mWatcher);
		// New items are always filed under this main category name.
		categoryName = getString(R.string.main_category);

	}

	/**
	 * Rebuilds items from originalList for the current mode and attaches a new adapter around the
	 * new list, which also assigns fresh stable ids.
	 */
	void resetList() {
		setListAdapter(listShowMode);
		listAdapter = new RecentListAdapter(items);
		myList.setAdapter(listAdapter);
	}

	/**
	 * Set the ListAdapters's data with data from a list
	 * 
	 * @param mode
	 */
	void setListAdapter(int mode) {

		// combinedList is rebuilt from originalList and the given mode, then items is refilled
		// from it in display order.
		combinedList = new PackList(originalList, mode);
		Log.e("listshow", "setListAdapter in ListShowFragment combinedList " + combinedList.size());
		sortAndSeparateChecks(mode, false);

	}

	/**
	 * Set the ListAdapters's data with data from a list with the current filter
	 * mode
	 */
	void setListAdapter() {

		// items is replaced here, so for the rows to follow the new list a caller must attach a
		// new adapter, as resetList does.
		combinedList = new PackList(originalList, listShowMode);
		Log.e("listshow", "setListAdapter in ListShowFragment combinedList " + combinedList.size());
		sortAndSeparateChecks(listShowMode, false);

	}

	/**
	 * Fills a new items list with the names in combinedList. In show-all mode, unchecked names
	 * come first and checked names after, each group sorted case-insensitively. For example, pen
	 * (checked), Apple and cup become Apple, cup, pen. Other modes sort all names together.
	 */
	public void sortAndSeparateChecks(int mode, boolean reversedOrder) {
		items = new ArrayList<String>();
		listItems = combinedList.getItems();
		List<String> allitems = new ArrayList<String>();
		allitems.addAll(listItems.keySet());

		if (mode == MODE_SHOW_ALL) {
			List<String> unCheckeditems = new ArrayList<String>();
			List<String> checkeditems = new ArrayList<String>();

			for (String s : allitems) {
				// Check status is read from originalList, so every name in combinedList must also
				// exist there.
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
		} else {
			items.addAll(allitems);
			sortAlphabetically(items, false);
		}
		Log.e("listshow", "items " + items.size());
	}

	public void onClick(View v) {
		// Every click is reported to the host first, whatever view was pressed.
		comm.responedClickEvent();

		if (v == addItem) {
			String itemName = newItemName.getText().toString();

			// The duplicate check comes before the empty-name check. Either one stops the add and
			// shows a toast positioned next to the button.
			if (originalList.contains(itemName)) {
				Toast t = Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_duplicate_item),
						Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
				t.show();
			} else if (itemName.length() < 1) {
				Toast t = Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_no_neme),
						Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
				t.show();
			} else {
				// After a successful add, the quantity field goes back to "1" and the name field
				// is cleared.
				addItem(itemName);
				item_quantity.setText("1");
				newItemName.setText("");
			}
		} else if (v == chooseItems) {
			startChoosing();
		} else if (v == addQuantity) {
			// Quantity is parsed from the displayed text, so the field must hold an integer.
			// Neither button applies a bound here.
			int quantity = Integer.parseInt(item_quantity.getText().toString());
			quantity++;
			item_quantity.setText(String.valueOf(quantity));
		} else if (v == subtractQunatity) {
			int quantity = Integer.parseInt(item_quantity.getText().toString());
			quantity--;
			item_quantity.setText(String.valueOf(quantity));
		}
	}

	/**
	 * Opens ItemChooser for a result with request code 1. It passes the list name, a mode value,
	 * and whether chosen items are also added to the base list.
	 */
	private void startChoosing() {
		Intent i = new Intent(getActivity(), ItemChooser.class);
		Bundle extras = new Bundle();
		extras.putString("listName", listName);
		extras.putInt("mode", ItemChooser.ADD_MODE);
		extras.putBoolean("addInBase", mAddInBase);
		i.putExtras(extras);
		startActivityForResult(i, 1);
	}

	/**
	 * swap two elements in an array
	 * 
	 * @param arrayList
	 * @param startPos
	 * @param endPos
	 * @param isRevered
	 */
	private void swapElements(List<String> arrayList, int startPos, int endPos, boolean isRevered) {
		// Moves the element at startPos to endPos by adjacent swaps, shifting the elements in
		// between one step toward startPos. Forward on [a,b,c,d] with 1 and 3 gives [a,c,d,b];
		// reversed with 3 and 1 gives [a,d,b,c]. If startPos is already at or past endPos in the
		// chosen direction, nothing moves.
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
	 * Animates the remaining views after an item has bean swiped away.
	 * 
	 * @param listview
	 *            The ListView for the rows.
	 * @param viewToRemove
	 *            The View that was swiped away.
	 */
	private void animateOtherViews(final ListView listview, final View viewToRemove) {
		// First records each visible row's top under its stable id, skipping the removed row. It
		// then removes the name from the adapter and both lists. In the next pre-draw it compares
		// each row's new top with the recorded one and animates the difference back to zero, so
		// the remaining rows glide into the gap.
		int firstVisiblePosition = listview.getFirstVisiblePosition();

		ListObjects listObj = (ListObjects) viewToRemove.getTag();
		String removeName = listObj.getName();
		// "Position In Adapter"
		final int removePosition = items.indexOf(removeName);

		// Loop through the ListView's items.
		for (int i = 0; i < listview.getChildCount(); ++i) {

			// Get the item's View and position.
			final View child = listview.getChildAt(i);
			int position = firstVisiblePosition + i;

			// Get the item's stable ID.
			long itemId = listAdapter.getListId(position);

			// If the child is the one that has been removed, then don't
			// process it any further.
			if (child == viewToRemove) {
				continue;
			}

			// Put the item's original top position into the HashMap
			// so we can get it later reference if necessary.
			mItemIdTopMap.put(itemId, child.getTop());
		}

		// removes view from list to animate futures
		if (removePosition == items.size() - 1) {
			// When the last row is removed, no other row moves and no animation would clear the
			// swipe state, so it is reset here instead.
			mBackgroundContainer.hideBackground();
			mSwiping = false;
			mAnimating = false;
			myList.setEnabled(true);
		}
		// The adapter removes the name from its own list. A deleted item is taken out of its own
		// category in originalList (the row's group name is always the main category here) and
		// deleted from the store; a tick that takes the row out of a filtered view (its status no
		// longer fits the filter) keeps the item in originalList.
		listAdapter.remove(removeName);
		if (listShowMode == MODE_SHOW_ALL || originalList.getItemStatus(removeName) == (listShowMode == MODE_SHOW_CHECKED)) {
			originalList.getItem(removeName).deleteInBackground();
			originalList.removeItem(removeName);
		}
		combinedList.removeItem(removeName, listObj.getGroupName());
		// Add a PreDrawListener to the ListView temporarily so we can perform
		// animations before anything is drawn.
		final ViewTreeObserver observer = listview.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				// This listener should only fire once.
				observer.removeOnPreDrawListener(this);

				// Loop through each child again. If its position has changed
				// since it
				// was deleted, then it is in the wrong position, so animate it.
				// The first animation gets a listener that will hide the
				// "item swiped away" background when it's finished.

				int firstVisiblePosition = listview.getFirstVisiblePosition();
				// Only the first moving row gets the end action, so the background is hidden and
				// input re-enabled once, when that row lands.
				boolean firstAnimation = true;
				for (int i = 0; i < listview.getChildCount(); ++i) {
					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = listAdapter.getListId(position);

					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();

					// hide background when animation is finished
					if (items.size() == 0 || removePosition == items.size() - 1) {
						// Also resets when the list has become empty or the last item was removed,
						// since then no moving row may carry the end action.
						mBackgroundContainer.hideBackground();
						mSwiping = false;
						mAnimating = false;
						myList.setEnabled(true);
					}

					// A row with no recorded top was scrolled into view by the removal. It is
					// assumed to come from one row below, or from above for the first child. With
					// a height of 100 and a divider of 2, a new child at index 3 with top 300
					// starts at 402 and slides up by 102.
					if (startTop == null) {
						int childHeight = child.getHeight() + listview.getDividerHeight();
						startTop = top + (i > 0 ? childHeight : -childHeight);
					}

					// delta is how far the row jumped. moveView starts the row there and animates
					// its Y translation back to 0, so the row appears to glide.
					int delta = startTop - top;
					if (delta != 0) {
						Runnable rowEndAction = null;
						if (firstAnimation) {
							// mBackgroundContainer is a view at the back of the
							// ListView, on which the "swiped item" animates
							// away. When all animations are finished, take it
							// off the screen.
							rowEndAction = new Runnable() {
								public void run() {
									mBackgroundContainer.hideBackground();
									mSwiping = false;
									mAnimating = false;
									myList.setEnabled(true);
								}
							};
							firstAnimation = false;
						}
						moveView(child, 0, 0f, delta, 0f, rowEndAction);
					}

				}

				// Clear mItemIdTopMap in preparation for next time.
				mItemIdTopMap.clear();

				// Return true so that the current animation can run.
				return true;
			}
		});

	}

	/**
	 * 
	 * @param view
	 * @param startX
	 * @param endX
	 * @param startY
	 * @param endY
	 * @param endAction
	 */
	@SuppressLint("NewApi")
	private void moveView(final View view, float startX, float endX, float startY, float endY,
			Runnable endAction) {
		// finalEndAction keeps the original action for the pre-Honeycomb listener, since endAction
		// itself is reassigned below.
		final Runnable finalEndAction = endAction;

		if (isRuntimePostGingerbread()) {
			// Animate the view along the X axis.
			view.animate().setDuration(MOVE_DURATION);
			// Both axes may animate. The end action goes on the X animator when X moves and is
			// then cleared, so the Y animator does not run it a second time. If only Y moves, the
			// Y animator gets it.
			if (startX != endX) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX);
				anim.setDuration(MOVE_DURATION);
				anim.start();

				// Run the action when the animation has ended.
				setAnimatorEndAction(anim, endAction);
				endAction = null;
			}

			// Animate the view along the Y axis.
			if (startY != endY) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
				anim.setDuration(MOVE_DURATION);
				anim.start();

				// Run the action when the animation has ended.
				setAnimatorEndAction(anim, endAction);
			}
		} else {
			// The pre-Honeycomb path uses a view Animation, which moves only the drawing, and
			// attaches the end action through an AnimationListener.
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

	/**
	 * Runs the given action when the animator ends
	 * 
	 * @param animator
	 * @param endAction
	 */
	@SuppressLint("NewApi")
	private void setAnimatorEndAction(Animator animator, final Runnable endAction) {
		// A null action adds no listener, so callers can pass optional actions straight through.
		Log.d("TESTING", "setAnimatorEndAction ");
		if (endAction != null)
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					Log.d("TESTING", "setAnimatorEndAction onAnimationEnd");
					endAction.run();
				}
			});
	}

	/**
	 * Same as setAnimatorEndAction, but for view Animations. setAnimationListener replaces any
	 * listener already set on the animation.
	 */
	private void setAnimationEndAction(Animation animation, final Runnable endAction) {
		if (endAction != null)
			animation.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					endAction.run();
				}
			});
	}

	/**
	 * Animate the swiped row to its end position.
	 * 
	 * @param view
	 * @param endX
	 * @param duration
	 * @param remove
	 */
	@SuppressLint("NewApi")
	private void animateSwipe(final View view, float endX, long duration, final boolean remove) {
		// Locks the list and further touches until the swipe settles. Every end path below clears
		// mAnimating and re-enables the list, either directly or through animateOtherViews.
		mAnimating = true;
		myList.setEnabled(false);
		if (isRuntimePostGingerbread()) {
			// Animate the row off the screen or back into place.
			view.animate().setDuration(duration).alpha(remove ? 0 : 1).translationX(endX)
					.setListener(new AnimatorListenerAdapter() {
						// Runs after the row has faded to 0 (or back to 1) while moving to endX.
						// Alpha and translation are reset because the ListView recycles the row.
						@Override
						public void onAnimationEnd(Animator animation) {
							// Restore the item's alpha and translation before
							// it gets recycled by the
							// ListView.
							view.setAlpha(1);
							view.setTranslationX(0);
							// A removal hands off to animateOtherViews, which deletes the item and
							// closes the gap. A cancelled swipe only hides the background.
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

			// Pre-Honeycomb fallback
			TranslateAnimation anim = new TranslateAnimation(mCurrentX, endX, 0, 0);
			// The fallback starts from mCurrentX and mCurrentAlpha, the values setSwipePosition
			// last applied, because the old animation API exposes no current translation.
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, remove ? 0 : 1);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(anim);
			set.addAnimation(alphaAnim);
			set.setDuration(duration);
			view.startAnimation(set);
			// Same end handling as the Honeycomb branch; setAnimationEndAction attaches it as the
			// set's listener.
			setAnimationEndAction(set, new Runnable() {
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
			});

		}
	}

	/**
	 * Slides a row off to the right by its full width while fading it out; used when a checkbox
	 * tick takes the row out of the current filter. The background is shown at the row's place
	 * when the animation starts. On end, the row is reset for recycling and animateOtherViews
	 * removes the item.
	 */
	private void setRemoveAnimation(final View view) {
		view.animate().setDuration(DELETE_DURATION).alpha(0).translationX(view.getWidth())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);

						// Show the "item swiped away whole" background while the animation occurs.
						// An empty ListView row is displayed at the point where the item was swiped away.
						mBackgroundContainer.showBackground(view.getTop(), view.getHeight());
					}

					@Override
					public void onAnimationEnd(Animator animation) {

						// Restore the item's alpha and translation before it
						// gets recycled by the ListView.
						view.setAlpha(1);
						view.setTranslationX(0);

						animateOtherViews(myList, view);

						mItemPressed = false;
					};
				});
	}

	/**
	 * Set the horizontal position of the swiped view
	 * 
	 * @param view
	 * @param deltaX
	 */
	@SuppressLint("NewApi")
	private void setSwipePosition(View view, float deltaX) {
		// Alpha falls linearly with distance. For example, width 800 and deltaX -200 give a
		// fraction of 0.25, a shift of -200 and an alpha of 0.75. At a full width's distance,
		// alpha reaches 0.
		float fraction = Math.abs(deltaX) / view.getWidth();

		if (isRuntimePostGingerbread()) {
			view.setTranslationX(deltaX);
			view.setAlpha(1 - fraction);
		} else {
			// Holds the row at the offset with a zero-length, fill-after animation, and stores the
			// values in mCurrentX and mCurrentAlpha for animateSwipe.
			TranslateAnimation animation = new TranslateAnimation(deltaX, deltaX, 0, 0);
			mCurrentX = deltaX;
			mCurrentAlpha = 1 - fraction;
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, mCurrentAlpha);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(animation);
			set.addAnimation(alphaAnim);
			set.setFillAfter(true);
			set.setFillEnabled(true);
			view.startAnimation(set);
		}

	}

	/**
	 * Whether the list shows its first row at the top
	 */

	public boolean shouldAnimateInNewRow() {
		// True when the first adapter row is at least partly on screen.
		int firstVisiblePosition = myList.getFirstVisiblePosition();
		return firstVisiblePosition == 0;
	}

	public boolean shouldAnimateInNewImage() {

		// An empty list counts as ready. Otherwise row 0 must be visible and sit exactly at the
		// top edge.
		boolean result = true;
		if (myList.getChildCount() != 0) {
			boolean shouldAnimateInNewRow = shouldAnimateInNewRow();
			View topCell = myList.getChildAt(0);
			if (!(shouldAnimateInNewRow && topCell.getTop() == 0)) {
				result = false;
			}

		}

		return result;
	}

	/**
	 * Listener notified of row addition animations.
	 */
	private OnRowAdditionAnimationListener mRowAdditionAnimationListener;

	/**
	 * Set Listener for row insersion animations
	 * 
	 * @param rowAdditionAnimationListener
	 */
	public void setRowAdditionAnimationListener(OnRowAdditionAnimationListener rowAdditionAnimationListener) {
		// onActivityCreated registers the fragment itself here. addItem calls this listener around
		// its insertion animation, so it must be set first.
		mRowAdditionAnimationListener = rowAdditionAnimationListener;
	}

	@SuppressLint("UseSparseArrays")
	private boolean addItem(String itemName) {
		// itemPos is this name's index before insertion. onClick only calls this method after a
		// duplicate check.
		final int itemPos = items.indexOf(itemName);
		String groupName = categoryName;
		// Quantity is parsed from the quantity field at the moment of the add.
		int quantity = Integer.parseInt(item_quantity.getText().toString());
		final HashMap<Long, Rect> listViewItemBounds = new HashMap<Long, Rect>();
		int tempIgnoredViews = 0;
		View child;
		ListObjects childObj;

		// Records the bounds of visible rows above the one showing this name, stopping at that row
		// if it is on screen.
		for (int i = 0; i < myList.getChildCount(); i++) {
			child = myList.getChildAt(i);
			childObj = (ListObjects) child.getTag();

			final boolean viewAfterSelectedPosition = childObj.getName().equals(itemName);
			if (viewAfterSelectedPosition) break;
			long itemID = listAdapter.getItemId(itemPos);

			Rect startRect = new Rect(child.getLeft(), child.getTop(), child.getRight(),
					child.getBottom());

			listViewItemBounds.put(itemID, startRect);

		}

		final int ignoredViews = tempIgnoredViews;
		boolean added = false;

		// originalList.addItem reports whether the item went in. Only then are items, the lists
		// and the Parse copy updated and the animation queued.
		if (originalList.addItem(itemName, groupName, quantity)) {
			added = true;
			// The two-argument addItem puts the name at index 0, so every visible row moves down
			// one place.
			addItem(itemName, quantity);
			listAdapter.notifyDataSetChanged();
			final ViewTreeObserver observer = myList.getViewTreeObserver();
			// Runs once before the next frame, after the list has been laid out with the new row.
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// Make sure this is only called once per animation, by
					// immediately removing ourself as the listener.
					observer.removeOnPreDrawListener(this);
					final ArrayList<Animator> animations = new ArrayList<Animator>();

					for (int i = ignoredViews; i < myList.getChildCount(); i++) {
						final View listItem = myList.getChildAt(i);
						long itemId = listAdapter.getItemId(itemPos);
						int top = listItem.getTop();
						final int childHeight = listItem.getHeight() + myList.getDividerHeight();
						// Each row starts one row height above its new top and slides down to it.
						// With a height of 96 and a divider of 2, delta is -98, so the row
						// animates from -98 to 0.
						int startTop = top - childHeight;

						int delta = startTop - top;

						// animation for item addition
						ObjectAnimator animation = ObjectAnimator.ofFloat(listItem, View.TRANSLATION_Y, delta, 0);

						animations.add(animation);

						listViewItemBounds.remove(itemId);
					}

					// List input is blocked until all rows finish together.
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

							// save that base status is initial status
							View baseView = myList.getChildAt(0).findViewById(R.id.ivBaseListStatus);

							// After the animation, row 0 shows the new item; its base-status icon
							// is passed to the host.
							comm.responedAddItemEvent(baseView);
						}
					});
					set.start();

					listViewItemBounds.clear();
					return true;
				}
			});
		}
		return added;
	}

	/**
	 * Looks up the full item by name and hands it, with the row data, to the host for editing. The
	 * result comes back through getResultFromEditItemFragment.
	 */
	public void editItem(View view, ListObjects listObj) {
		PackItems item = originalList.getItem(listObj.getName());
		comm.responedEditItem(item, listObj);
	}

	/**
	 * Applies an edited item to both lists. A renamed item is removed and added again under its
	 * new name, category, quantity and base flag, and the new name replaces the old one at the
	 * same position in items. Otherwise, a changed category is moved with changeCagtegory.
	 * Quantity and base flag are then set on both lists and the item is saved. Finally, when the
	 * saved item is a new instance, deleteInBackground is called on origItem, the instance looked
	 * up before the edit.
	 */
	public void getResultFromEditItemFragment(PackItems item, ListObjects listObj) {
		PackItems origItem = originalList.getItem(listObj.getName());
		boolean inBaseList = item.isInBaseList();
		int quantity = item.getQuantity();
		String itemName = item.getName();
		String categoryName = item.getCategory();
		if (!itemName.equals(listObj.getName())) {
			combinedList.removeItem(listObj.getName());
			originalList.removeItem(listObj.getName());
			Log.d("TESTING", "listshow groupName " + categoryName);

			combinedList.addItem(itemName, categoryName, quantity, inBaseList);
			originalList.addItem(itemName, categoryName, quantity, inBaseList);

			items.set(listObj.getItemPos(), itemName);
			listAdapter.setStableIds();
		} else if (!categoryName.equals(origItem.getCategory())) {
			changeCagtegory(listObj, categoryName);
		}
		if (origItem.getQuantity() != quantity) {
			combinedList.setItemQuantity(itemName, quantity);
			originalList.setItemQuantity(itemName, quantity);
		}
		combinedList.setInBaseList(itemName, inBaseList);
		originalList.setInBaseList(itemName, inBaseList);

		PackItems parseItem = originalList.getItem(itemName);
		CalleRiaActions.savePackItemToParse("PackingList", parseItem, listName, ACL);

		if (origItem != parseItem)
			origItem.deleteInBackground();

		listAdapter.notifyDataSetChanged();

	}

	public void changeCagtegory() {
		// Offers originalList's category names in a spinner. OK moves every selected item to the
		// chosen category and leaves edit mode; Cancel changes nothing. The choice is read from
		// the spinner only when OK is pressed.
		final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		final Spinner spinner = new Spinner(getActivity());

		List<String> spinnerText = new ArrayList<String>(originalList.getCategoriesNames());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
				spinnerText);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// show the categories in a spinner
		dialog.setView(spinner);
		dialog.setTitle(R.string.edit_move_category);
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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
	 * Moves one item to another category by removing it from both lists and adding it back with the
	 * new category, the stored item itself to originalList and a copy to combinedList.
	 */
	public void changeCagtegory(ListObjects listObj, String newGroupName) {
		Log.d("TESTING", "starting changeCategory ");

		String itemName = listObj.getName();
		// The stored item is taken before removal, while it can still be looked up by name.
		PackItems newItems = originalList.getItem(itemName);
		combinedList.removeItem(itemName);
		originalList.removeItem(itemName);

		// create new item with new category name and update arraylist
		newItems.setCategory(newGroupName);
		originalList.addItem(newItems);
		PackItems copiedItems = new PackItems(newItems);

		combinedList.addItem(copiedItems);

	}

	/**
	 * Moves every item of groupName into newGroupName, then drops the old category. The names are
	 * first copied into a separate list, so the loop does not walk the category's key set while
	 * items are removed from and re-added to originalList. Only items already in combinedList are
	 * put back there, so the current filter keeps the same members.
	 */
	public void changeCagtegory(String groupName, String newGroupName) {
		Set<String> newNames = originalList.getCategory(groupName).keySet();
		List<String> names = new ArrayList<String>();
		names.addAll(newNames);
		for (int i = 0; i < names.size(); i++) {
			String key = names.get(i);
			PackItems items = new PackItems(originalList.getItem(key));
			boolean existInView = false;

			// if item is in view, remove it and after add it again
			if (combinedList.contains(key)) {
				existInView = true;
				combinedList.removeItem(key);
			}
			originalList.removeItem(key);

			items.setCategory(newGroupName);
			originalList.addItem(items);

			if (existInView) {
				PackItems copy = new PackItems(items);
				combinedList.addItem(copy);
			}
		}
		originalList.removeCategory(groupName);
	}

	/**
	 * Moves each selected item whose category differs from newGroupName: each is removed from both
	 * lists and added back with the new category, itself to originalList and a copy to
	 * combinedList. Items already in that category are left alone.
	 */
	public void changeCagtegoryForSelected(String newGroupName) {
		Set<String> names = selectedItems.keySet();

		for (String key : names) {

			ListObjects listObj = selectedItems.get(key);
			String itemName = listObj.getName();
			PackItems items = originalList.getItem(itemName);
			if (!items.getCategory().equals(newGroupName)) {

				combinedList.removeItem(itemName);
				originalList.removeItem(itemName);

				items.setCategory(newGroupName);
				originalList.addItem(items);
				CalleRiaActions.savePackItemToParse("PackingList", items, listName, ACL);
				PackItems copy = new PackItems(items);
				combinedList.addItem(copy);

			}

		}

	}

	/**
	 * In show-all mode, moves a toggled item to the boundary between unchecked and checked items
	 * and animates the on-screen rows into their new places. It scans the visible rows of the
	 * toggled row's group for the first and last adapter positions and their screen indexes, the
	 * toggled row's screen index, and the screen index of the row at firstUncheck. It then swaps
	 * names in childs, notifies the adapter, animates in the next pre-draw, and saves the new
	 * status to both lists and Parse.
	 */
	private boolean animateCheckedItems(final List<String> childs, final View view, final boolean isChecked) {

		mAfterListEnd = false;

		ListObjects listObj = (ListObjects) view.getTag();
		// firstUncheck is the index just before the first checked name, as computed by
		// getFirstUncheck.
		final int firstUncheck = getFirstUncheck(childs);
		int firstUncheckedOnScreen = -1;

		int childFirstPos = 0, childFirstPosOnScreen = 0, childLastPos = 0, childLastPosOnScreen = 0,
				childSelPos = listObj.getItemPos(), childSelPosOnScreen = 0;
		boolean isFirst = true;
		for (int i = 0; i < myList.getChildCount(); i++) {
			View child = myList.getChildAt(i);
			ListObjects childObj = (ListObjects) child.getTag();
			if (childObj.getGroupPos() == listObj.getGroupPos() && childObj.isChild()) {
				if (isFirst) {
					childFirstPosOnScreen = i;
					childFirstPos = childObj.getItemPos();
					isFirst = false;
					if (childObj.getItemPos() == firstUncheck) firstUncheckedOnScreen = i;
				} else {
					if (childObj.getItemPos() == firstUncheck) firstUncheckedOnScreen = i;
					childLastPos = childObj.getItemPos();
					childLastPosOnScreen = i;
				}
				if (childObj.getItemPos() == listObj.getItemPos()) {
					childSelPosOnScreen = i;
				}
			}
		}
		final int fChildLastPos = childLastPos;
		if (isChecked) {
			// When the group continues below the screen, the row can only move to the last visible
			// place for now. mAfterListEnd makes the end action move it to the real end of items.
			if (childLastPos < childs.size() - 1) mAfterListEnd = true;

			final int startLoop = childSelPosOnScreen, endLoop = childLastPosOnScreen + 1;
			final int itemY = (int) view.getY();
			Log.d("TESTING", "startloop" + startLoop + " childlastposonscreen " + childLastPosOnScreen);

			// if item is already last, just change its position and finish
			if (startLoop == childLastPosOnScreen) {
				// If the row is already the last visible one, the name goes straight to the end of
				// items, with no animation and no lock.
				swapElements(childs, childSelPos, items.size() - 1, false);
				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			} else {

				// if item not last, start moving items one by one and swap
				// positions in items array
				mSwiping = true;
				mAnimating = true;
				myList.setEnabled(false);

				// Moves the name to the last visible position; each row in between now shows the
				// name that was below it.
				swapElements(childs, childSelPos, childLastPos, false);
			}

			listAdapter.notifyDataSetChanged();
			final ViewTreeObserver observer = myList.getViewTreeObserver();

			// animate all items in list
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;

				@Override
				public boolean onPreDraw() {
					// Make sure this is only called once per animation, by
					// immediately removing ourself as the listener.
					observer.removeOnPreDrawListener(this);

					// Determine destination position of the item that was
					// remove / swiped on screen
					if (isChecked)
						for (int i = startLoop; i < endLoop; i++) {

							final View child = myList.getChildAt(i);

							// determined end position of the delta
							if (i == endLoop - 1) {
								// The last row now shows the toggled item. It starts translated by
								// -delta, back at the toggled row's old Y, and slides down into
								// place. Its end action finishes a deferred move past the screen
								// and releases the lock.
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
							} else // set delta with the height of item because
									// the item is already at old location
							{
								// The rows in between now show the item from one row below.
								// Starting them one row height lower and animating to 0 makes them
								// appear to slide up.
								delta = child.getHeight();
								moveView(child, 0, 0, delta, 0, null);
							}
						}

					return true;
				}
			});
		} else {
			Log.d("TESTING", " firstUncheckedOnScreen " + firstUncheckedOnScreen + " childFirstPos " + childFirstPos
					+ " firstUncheck " + firstUncheck);
			// Unchecking moves the name up toward firstUncheck + 1, the place just after the last
			// unchecked name. If the toggled row is the first visible row of its group, it is
			// moved there directly, with no lock.
			if (childSelPosOnScreen == childFirstPosOnScreen) {
				Log.d("TESTING", "got to1");
				swapElements(childs, childSelPos, firstUncheck + 1, true);

				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			}

			// prevent case where all checked item are before unchecked ones
			else if (childFirstPos > firstUncheck + 1) {
				Log.d("TESTING", "got to 2");
				// The unchecked block ends above the screen, so for now the name moves only to the
				// first visible position. mAfterListEnd makes the end action finish the move.
				mAfterListEnd = true;
				mSwiping = true;
				mAnimating = true;
				myList.setEnabled(false);
				swapElements(childs, childSelPos, childFirstPos, true);

			} else if (firstUncheck > childFirstPos) {
				// The unchecked block ends on screen, so the name goes directly after it.
				swapElements(childs, childSelPos, firstUncheck + 1, true);

				Log.d("TESTING", "got to 3");
				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			} else if (firstUncheck == childFirstPos) {
				// When firstUncheck is the first visible position, the target is firstUncheck
				// itself, and the on-screen boundary index shifts up by one to match.
				swapElements(childs, childSelPos, firstUncheck, true);
				firstUncheckedOnScreen--;

				Log.d("TESTING", "got to 4");
				mSwiping = false;
				mAnimating = false;
				myList.setEnabled(true);
			} else
				Log.d("TESTING", "got to 5");

			// Rows from the toggled one up to just below firstUncheckedOnScreen are animated. The
			// scroll position captured here is restored once the move is done.
			final int startLoop = childSelPosOnScreen, endLoop = firstUncheckedOnScreen;
			final int itemY = (int) view.getY(), fChildfirstPos = childFirstPos;
			listAdapter.notifyDataSetChanged();
			final int start = myList.getFirstVisiblePosition();
			int firstChildTop = myList.getChildAt(0) == null ? 0 : myList.getChildAt(0).getTop();
			final int top = firstChildTop;

			final ViewTreeObserver observer2 = myList.getViewTreeObserver();
			// animate all items in list
			observer2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;

				@Override
				public boolean onPreDraw() {
					// Make sure this is only called once per animation, by
					// immediately removing ourself as the listener.
					observer2.removeOnPreDrawListener(this);

					// Determine destination position of the item that was
					// remove / swiped on screen
					for (int i = startLoop; i > endLoop; i--) {

						final View child = myList.getChildAt(i);
						// After the swap, the boundary row shows the toggled item. When it is also
						// the toggled row, nothing moves; only the lock and the scroll position
						// are restored.
						if (i == endLoop + 1) {
							if (startLoop == i)
								// set delta with the height of item because the
								// item is already at old location
								delta = child.getHeight();
							else
								// determined end position of the delta
								delta = (int) child.getY() - itemY;
							// Finishes a move deferred by mAfterListEnd, using a fresh
							// getFirstUncheck, then refreshes the rows and restores the scroll
							// position.
							Runnable endAction = new Runnable() {
								public void run() {
									if (mAfterListEnd)
										swapElements(items, fChildfirstPos, getFirstUncheck(childs) + 1, true);
									listAdapter.notifyDataSetChanged();

									myList.setSelectionFromTop(start, top);
									mSwiping = false;
									mAnimating = false;
									myList.setEnabled(true);

								}
							};

							Log.d("TESTING", "-delta " + (-delta) + endAction);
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
							// set delta with the height of item because the
							// item is already at old location
							delta = child.getHeight();
							// The rows in between now show the item from one row above, so they
							// start one row height higher and slide down.
							moveView(child, 0, 0, -delta, 0, null);
						}
					}

					return true;
				}
			});
		}
		// call function to update checked status of element in list and
		// Parse database
		combinedList.setItemsStatus(listObj.getName(), isChecked);
		// Whichever branch ran, the status is stored on both lists and the updated item is saved
		// to Parse.
		originalList.setItemsStatus(listObj.getName(), isChecked);

		PackItems item = originalList.getItem(listObj.getName());
		CalleRiaActions.savePackItemToParse("PackingList", item, listName, ACL);
		return isChecked;

	}

	/**
	 * get the position just before the first checked element
	 * 
	 * @param childs
	 * @return
	 */
	private int getFirstUncheck(List<String> childs) {
		// Returns i such that childs[i + 1] is the first checked name; [a, b, c] with only c
		// checked gives 1. If no name after index 0 is checked, it returns 0 when childs[0] is
		// checked and -1 otherwise, so an all-unchecked list gives -1. childs must have at least
		// one element, since index 0 is read after the loop.
		int i = 0;
		for (i = 0; i < childs.size() - 1; i++) {
			if (originalList.getItemStatus(childs.get(i + 1))) return i;
		}
		if (originalList.getItemStatus(childs.get(0)))
			i = 0;
		else
			i = -1;
		return i;

	}

	/**
	 * share the current list with all applications that can receive text
	 */
	public void shareList() {
		// The text is the list name, a blank line, the main category heading, then each name in
		// combinedList on its own line after four spaces. Only items in the current filter are
		// shared.
		String listData = combinedList.getListName() + " \n";
		listData += "\n" + " " + getString(R.string.main_category) + "\n";
		List<String> myItems = combinedList.getItemsNames();
		for (int x = 0; x < myItems.size(); x++) {
			listData += "    " + myItems.get(x) + "\n";
		}

		// ACTION_SEND with type text/plain lets the system offer any app that accepts shared text.
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listData);
		startActivity(shareIntent);

	}

	/**
	 * Animate the TextView component before changing its text
	 * 
	 * @param tv
	 * @param groupName
	 * @param newName
	 */

	protected void animateNameChange(final TextView tv, final String groupName, final String newName) {
		// Fades the text to 0.3 over FADE_DURATION. The rows are then refreshed so the new name
		// appears while the text is dim, the text fades back to full, and a toast shows newName.
		Animator animation = ObjectAnimator.ofFloat(tv, View.ALPHA, 1, 0.3f);
		animation.setDuration(FADE_DURATION);
		animation.start();

		Runnable endAction = new Runnable() {

			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
				Animator animation = ObjectAnimator.ofFloat(tv, View.ALPHA, 0.3f, 1f);
				animation.setDuration(FADE_DURATION);
				animation.start();
				Toast.makeText(getActivity(), getString(R.string.toast_groupname_changed) + " " + newName,
						Toast.LENGTH_SHORT).show();
			}
		};

		setAnimatorEndAction(animation, endAction);
	}

	/**
	 * Generic Animation listeners that do nothing.
	 */
	static class AnimationListenerAdapter implements AnimationListener {
		/**
		 * Empty callbacks, so anonymous subclasses override only onAnimationEnd.
		 */
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	void dialogDelete() {

		// Asks for confirmation. OK removes the selected items, refreshes the rows and leaves edit
		// mode; Cancel keeps the selection.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		// Place text inside an alert dialog
		TextView tv = new TextView(getActivity());
		tv.setText(getString(R.string.delete_warning));
		alertBuilder.setTitle(getString(R.string.toast_delete));
		alertBuilder.setView(tv);
		alertBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeSelected();
				listAdapter.notifyDataSetChanged();
				comm.responedEditMode(false);
				cancelEditMode();
			}
		});
		alertBuilder.setNegativeButton(R.string.cancel, null);
		// show el dialog
		alertBuilder.show();
	}

	public void removeSelected() {

		// Removes each selected name from both lists and from items. selectedItems itself is
		// cleared afterwards by cancelEditMode.
		Set<String> names = selectedItems.keySet();

		for (String key : names) {
			ListObjects listObj = selectedItems.get(key);
			combinedList.removeItem(listObj.getName());
			originalList.getItem(listObj.getName()).deleteInBackground();
			originalList.removeItem(listObj.getName());
			items.remove(listObj.getName());
		}

	}

	/**
	 * sorts the given List alphabetically. it is possible to sort the list in reverse order
	 * 
	 * @param list
	 * @param reversOrder
	 */
	public void sortAlphabetically(List<String> list, boolean reversOrder) {
		// compareToIgnoreCase orders "apple", "Banana", "cherry" regardless of case. The sort is
		// in place, so callers pass the very list they want reordered.
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String text1, String text2) {
				return text1.compareToIgnoreCase(text2);
			}
		});
		if (reversOrder) Collections.reverse(list);
	}

	private boolean isRuntimePostGingerbread() {
		// Honeycomb (API 11) introduced View translation properties and ObjectAnimator; older
		// devices use the Animation fallbacks.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public void onRowAdditionAnimationStart() {
	}

	public void onRowAdditionAnimationEnd() {
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false, so the touched view still handles the event after the host is notified.
		comm.responedClickEvent();
		return false;
	}

	public void toggleEditMode() {
		// Flips only the adapter's showEditOptoins, which decides whether rows show the delete and
		// edit icons or the checkbox, then redraws.
		listAdapter.toggleEditMode();

		listAdapter.notifyDataSetChanged();

	}

	public void deleteSelected() {
		// With nothing selected there is nothing to confirm, so edit mode simply ends.
		if (selectedItems.size() > 0) {
			dialogDelete();
		} else {
			comm.responedEditMode(false);
			cancelEditMode();
		}
	}

	/**
	 * Create context menu for list items. Currently there are edit and delete optioins, each user has to hold the
	 * ellement to start menu.
	 */
	@SuppressLint("NewApi")
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Menu for a long-pressed row. It is registered on the ListView in onActivityCreated and
		// opened by mLongClickListener.
		super.onCreateContextMenu(menu, v, menuInfo);

		Log.d("TESTING", "got to menu");
		getActivity().getMenuInflater().inflate(R.menu.context_menu_items, menu);

	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// targetView's tag is the ListObjects set in getView, which identifies the pressed row's
		// item.
		View child = info.targetView;
		ListObjects listObj = (ListObjects) child.getTag();
		switch (item.getItemId()) {

		case R.id.Edit:
			editItem(child, listObj);
			break;
		case R.id.Delete:
			// Delete from the menu skips the swipe and goes straight to removing the item and
			// closing the gap.
			animateOtherViews(myList, child);
			break;

		}
		return super.onContextItemSelected(item);
	}

	public void restartList() {
		// originalList.restartList runs first, then the filtered list, items and the adapter are
		// rebuilt.
		originalList.restartList();
		setListAdapter(listShowMode);
		resetList();
	}

	void cancelEditMode() {

		// Leaves edit mode: clears the selection and the count, and hides the row edit icons.
		selectedItems.clear();
		listAdapter.notifyDataSetChanged();
		listAdapter.showEditOptoins = false;
		editMode = false;
		itemsSelected = 0;
	}

	public void addItem(String itemName, int quantity) {

		// The name goes to the top of items, and setStableIds renumbers every name by its new
		// index so ids match positions again.
		items.add(0, itemName);

		listAdapter.setStableIds();
		// One PackItems instance is added to both lists. The instance read back from originalList
		// is the one saved with the list's ACL.
		PackItems item = new PackItems(listName, categoryName, itemName, quantity);
		combinedList.addItem(item);
		originalList.addItem(item);

		item = originalList.getItem(itemName);

		CalleRiaActions.savePackItemToParse("PackingList", item, listName, ACL);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// combinedList is stored as a Serializable under "list", and its name under "listName".
		outState.putSerializable("list", combinedList);
		outState.putString("listName", combinedList.getListName());

	}

	public void setACTVAdapter(ArrayAdapter<String> itemSuggestionsAdapter) {
		// The stored adapter is attached to the name field in onActivityCreated, which itself
		// calls this method with the itemSuggestionsAdapter field.
		textCompleteAdapter = itemSuggestionsAdapter;

	}

	/**
	 * Keeps the new item name to at most 19 characters.
	 */
	private TextWatcher mWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			int textLength = s.length();
			// Typing a 20th character removes the last character and shows a toast. Deleting from
			// the Editable fires this watcher again, so a longer paste is trimmed one character
			// per nested call until 19 remain.
			if (textLength > 19) {
				s.delete(textLength - 1, textLength);
				Toast t = Toast.makeText(getActivity(), R.string.toast_max_length, Toast.LENGTH_SHORT);
				t.show();
			}
		}

	};

	@Override
	public void onPause() {
		Log.d("TESTING", "onPause expList");
		// Saves the first visible position and its row's pixel offset so onActivityCreated can
		// restore the scroll; an empty list stores an offset of 0. commit writes synchronously.
		SharedPreferences.Editor editor = myData.edit();
		int start = myList.getFirstVisiblePosition();
		int top = (myList.getChildAt(0) == null) ? 0 : myList.getChildAt(0).getTop();
		editor.putInt("listIndex", start);
		editor.putInt("listTop", top);
		editor.commit();

		Log.d("TESTING", "saving start " + start + " top " + top);

		super.onPause();
	}

	@Override
	public boolean onLongClick(View v) {
		// Forwards the long-pressed view to the host and returns false, leaving the event
		// unconsumed.
		comm.responedLongClick(v);
		return false;
	}

	/**
	 * Assigned in initialize from the host activity. onActivityCreated uses it to fetch the list
	 * when none was given.
	 */
	ListShowCommunicator listComm;

	/**
	 * The host activity supplies the full PackList when the fragment starts without one.
	 */
	public interface ListShowCommunicator {
		public PackList getCombinedListToFragment();
	}

	/**
	 * List Apater which shows the main list
	 */
	class RecentListAdapter extends ArrayAdapter<String> implements OnClickListener {

		// mItemId is a map from String to Long where String is listobj name
		// and Long is index Value
		// NOT the Key as in HashSets
		private HashMap<String, Long> mItemId = new HashMap<String, Long>();

		/**
		 * The ArrayAdapter keeps the list it is given, which is expected to be the fragment's
		 * items. Stable ids are assigned from items at once.
		 */
		public RecentListAdapter(List<String> items) {

			super(getActivity(), R.layout.list_item, items);

			// put Id's in HashMap
			setStableIds();

		}

		/**
		 * Maps each name in items to its current index. [a, b, c] gives a=0, b=1, c=2; after x is
		 * added at the top, a repeat call gives x=0, a=1, b=2, c=3.
		 */
		public void setStableIds() {
			Log.i("TESTING", "items " + String.valueOf(items));
			for (int i = 0; i < items.size(); i++) {
				mItemId.put(items.get(i), (long) i);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Names are read from items, so items and the adapter's list are expected to be the
			// same list.
			String childText = items.get(position);
			int itemQuantity = originalList.getItemQuantity(childText);
			// Rows are recycled, so every branch below sets both states of each view rather than
			// changing only one.
			if (convertView == null) {
				LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.show_list_item, null);
			}

			// Rows in selectedItems keep the selected background when redrawn.
			if (!selectedItems.containsKey(childText)) {
				// Changing background color of the item on click etc...
				convertView.setBackgroundResource(R.drawable.items_back);
			} else {
				convertView.setBackgroundResource(R.drawable.selected_item_back);
			}

			ImageView baseStatus = (ImageView) convertView.findViewById(R.id.ivBaseListStatus);
			CheckBox cb = (CheckBox) convertView.findViewById(R.id.cbCheckItems);

			ImageView deleteItem = (ImageView) convertView.findViewById(R.id.ivDelete_item);
			ImageView editItem = (ImageView) convertView.findViewById(R.id.ivEditItem);

			TextView txtListChild = (TextView) convertView.findViewById(R.id.lblListItem);
			baseStatus.setVisibility(View.VISIBLE);
			// Edit mode swaps the checkbox for the delete and edit icons, which route to
			// mClickListener.
			if (showEditOptoins) {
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

			final boolean isLastChild = position == items.size() - 1;
			String groupName = categoryName;

			// This ListObjects is set as the tag of the row and of its child views, so every
			// handler can reach the item data and the row view from whichever view was hit.
			final ListObjects listO = new ListObjects(childText, groupName, 0, position, true, isLastChild,
					convertView);
			listO.setQuantity(itemQuantity);

			convertView.setFocusable(true);
			convertView.setTag(listO);

			// A quantity above 1 follows the name, as in "tent (2)".
			if (itemQuantity > 1)
				txtListChild.setText(childText + " (" + itemQuantity + ")");
			else
				txtListChild.setText(childText);

			// The icon shows whether the item is on the base list, as read from combinedList.
			if (combinedList.getinBaseList(childText))
				baseStatus.setImageResource(R.drawable.base_list);
			else
				baseStatus.setImageResource(R.drawable.temp_item);

			baseStatus.setTag(listO);
			baseStatus.setOnClickListener(mClickListener);

			convertView.setOnTouchListener(mTouchListener);

			// Checked items get strike-through, fake bold and a colour. Unchecked rows clear both
			// flags so a recycled row does not keep them.
			boolean status = originalList.getItem(childText).getStatus();
			if (status) {
				txtListChild.setPaintFlags(txtListChild.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
						| Paint.FAKE_BOLD_TEXT_FLAG);
				txtListChild.setTextColor(Color.rgb(0, 160, 10));
				cb.setChecked(true);
			} else {
				txtListChild.setPaintFlags(txtListChild.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)
						& (~Paint.FAKE_BOLD_TEXT_FLAG));
				txtListChild.setTextColor(Color.BLACK);
				cb.setChecked(false);

			}
			cb.setOnClickListener(mClickListener);

			convertView.setOnClickListener(this);

			deleteItem.setTag(listO);
			editItem.setTag(listO);
			txtListChild.setTag(listO);
			cb.setTag(listO);
			txtListChild.setOnLongClickListener(mLongClickListener);
			txtListChild.setOnTouchListener(mTouchListener);

			txtListChild.setOnClickListener(this);

			convertView.setOnLongClickListener(mLongClickListener);
			convertView.setOnClickListener(this);

			return convertView;
		}

		public void addItem(int groupPosition, String itemName, int quantity) {

			String categoryName = getString(R.string.main_category);
			// Inserts a name at the top and adds it to both lists under the main category.
			items.add(0, itemName);

			// add childs to both lists
			combinedList.addItem(itemName, categoryName, quantity);
			originalList.addItem(itemName, categoryName, quantity);

		}

		/** Where we keep track the edit mode status */
		boolean showEditOptoins = false;

		/**
		 * toggles between edit mode
		 * 
		 * @return
		 */
		public boolean toggleEditMode() {
			// Flips the flag and returns its new state.
			showEditOptoins = !showEditOptoins;
			return showEditOptoins;
		}

		/**
		 * Updates the select/unselect state for the given item view and its parent
		 * 
		 * @param v
		 * @return boolean true if removed item / false if added item
		 */
		public boolean selectItem(View v) {
			// here we use the ListObject class because it's
			// the simplest class in which we can put needed data
			ListObjects listObj = (ListObjects) v.getTag();
			// Returns true when the row was deselected and false when it was selected; the
			// edit-mode touch handler adjusts itemsSelected from that.
			boolean removed = false;

			if (!selectedItems.containsKey(listObj.getName())) {
				// if there isn't such element in selectedItems hashmap
				// we add it and fire up the drawable
				selectedItems.put(listObj.getName(), listObj);
				v.setBackgroundResource(R.drawable.selected_item_back);

			} else {
				// if there is such element in selectedItems hashmap
				// we remove it and fire down the drawable
				selectedItems.remove(listObj.getName());
				v.setBackgroundResource(R.drawable.items_back);
				removed = true;
			}
			return removed;
		}

		/** used for animation purposes, get Id of listItem */
		private long getListId(int position) {
			// Returns the id setStableIds stored for the name at this position, so a row keeps its
			// id when other rows shift. The name must have an entry, since the Long is unboxed.
			String name = getItem(position);
			Log.d("TESTING", "mItemId" + mItemId);
			Log.v("TESTING", "mItemId size" + mItemId.size() + " " + mItemId.keySet());
			return mItemId.get(name);
		}

		/*
		 * (non-Javadoc)
		 * @see android.view.View.OnClickListener#onClick(android.view.View)
		 */
		@Override
		public void onClick(View v) {
			// Row and text clicks only notify the host.
			Log.i("TESTING", "onClikc in listShow list adapter");
			comm.responedClickEvent();
		}

	}

	private View.OnLongClickListener mLongClickListener = new OnLongClickListener() {
		// Opens the row's context menu unless a swipe or move animation is running, and always
		// consumes the long press.
		public boolean onLongClick(View v) {
			if (!mAnimating && !mSwiping)
				getActivity().openContextMenu(v);
			return true;
		}
	};

	/**
	 * Handles the click of one of the action buttons on the list item.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		// All row icons and the checkbox route here; each view's tag is its row's ListObjects.
		public void onClick(View v) {
			comm.responedClickEvent();

			ListObjects listObj = ((ListObjects) v.getTag());

			if (v.getId() == R.id.ivDelete_item) {

				// Deleting a single row works only when no rows are selected in edit mode.
				if (itemsSelected == 0) {
					View view = listObj.getView();

					animateOtherViews(myList, view);
				}
			} else if (v.getId() == R.id.ivEditItem) {

				editItem(v, listObj);

			} else if (v.getId() == R.id.cbCheckItems) {
				CheckBox cb = (CheckBox) v;
				// In show-all mode, the checked item stays visible and mCheckedListener moves it.
				// In the filtered modes the row leaves the view, so it is slid away and removed,
				// then the status is stored and saved.
				if (listShowMode == MODE_SHOW_ALL) {

					mCheckedListener.onCheckedChanged(cb, cb.isChecked());
				} else {
					View view = listObj.getView();
					setRemoveAnimation(view);
					originalList.setItemsStatus(listObj.getName(), cb.isChecked());
					combinedList.setItemsStatus(listObj.getName(), cb.isChecked());

					PackItems item = originalList.getItem(listObj.getName());
					CalleRiaActions.savePackItemToParse("PackingList", item, listName, ACL);

				}
			} else if (v.getId() == R.id.cbCheckAll) {
				CheckBox cb = (CheckBox) v;
				mCheckedListener.onCheckedChanged(cb, cb.isChecked());
			} else if (v.getId() == R.id.ivBaseListStatus) {

				String itemName = listObj.getName();
				// The new state from combinedList drives the toast; originalList is toggled
				// separately to match.
				boolean baseStatus = combinedList.toggleInBaseList(itemName);
				originalList.toggleInBaseList(itemName);

				PackItems item = originalList.getItem(itemName);
				CalleRiaActions.savePackItemToParse("PackingList", item, listName, ACL);
				listAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), baseStatus ? R.string.on_mainlist : R.string.off_mainlist,
						Toast.LENGTH_SHORT).show();

			}
		}
	};

	private OnCheckedChangeListener mCheckedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// For the check-all box, the tag is read but nothing further happens.
			ListObjects listObj = ((ListObjects) buttonView.getTag());

			if (buttonView.getId() != R.id.cbCheckAll) {
				comm.responedClickEvent();

				listAdapter.notifyDataSetChanged();
				// In a filtered mode, only a change that takes the item out of the filter acts, by
				// running mClickListener's slide-away path; the opposite change does nothing.
				// Show-all reorders the item instead.
				switch (listShowMode) {
				case MODE_SHOW_CHECKED:
					if (!isChecked) mClickListener.onClick(buttonView);
					break;
				case MODE_SHOW_UNCHECKED:
					if (isChecked) mClickListener.onClick(buttonView);
					break;
				case MODE_SHOW_ALL:

					View view = listObj.getView();

					animateCheckedItems(items, view, isChecked);
					break;
				}

			}
		}
	};

	/** Touch listeners for swipe actions */
	
	private OnTouchListener mTouchListener = new OnTouchListener() {

		/**
		 * X-coordinate of the down event.
		 */
		float mDownX;

		/** Minimum move distance before a swipe starts */
		private int mSwipeSlop = -1;

		// Swipe handling applies only outside edit mode and outside show-all; in edit mode a tap
		// toggles selection instead. Returns true only to swallow events while an animation runs
		// or, in edit mode, moves.
		@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
		public boolean onTouch(View v, MotionEvent event) {
			Log.i("TESTING", "touch in listShowFragment");
			boolean result = false;
			if (!editMode && !(listShowMode == MODE_SHOW_ALL)) {

				// A touch on the text label acts on the whole row view taken from its tag.
				if (v.getId() == R.id.lblListItem) {
					ListObjects listObj = (ListObjects) v.getTag();
					v = listObj.getView();
				}
				if (mSwipeSlop < 0) {
					// The touch slop is read once, on the first touch, because it needs a Context.
					mSwipeSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Touches during an animation are consumed and ignored.
					if (mAnimating) {
						result = true;
						break;
					}
					mItemPressed = true;
					mDownX = event.getX();
					break;
				case MotionEvent.ACTION_CANCEL:
					// A cancelled gesture puts the row back in place.
					setSwipePosition(v, 0);
					mItemPressed = false;
					break;
				case MotionEvent.ACTION_UP:

					comm.responedClickEvent();
					if (mAnimating) {
						result = true;
						break;
					}
					if (mSwiping) {
						float x = event.getX();
						// The event's X is relative to the translated row, so the current
						// translation is added to measure from the original position.
						if (isRuntimePostGingerbread()) {
							x += v.getTranslationX();
						}
						float deltaX = x - mDownX;
						final boolean remove;
						long duration;
						float deltaXAbs = Math.abs(deltaX);
						float fractionCovered;
						float endX;
						// A swipe of more than a third of the width removes the row; less snaps it
						// back. With width 900, releasing at deltaX 450 passes 300, giving
						// fractionCovered 0.5 and a 100 ms slide to 900. Releasing at deltaX 150
						// gives fractionCovered about 0.83 and about 33 ms back to 0.
						if (deltaXAbs > v.getWidth() / 3) {
							// Greater than a 33% swipe results in being
							// removed. Complete the swipe off the screen.
							remove = true;
							fractionCovered = deltaXAbs / v.getWidth();
							endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
						} else {
							// Less than a 33% swipe results in the item
							// returning. Translate it back to 0.
							remove = false;
							fractionCovered = 1 - (deltaXAbs / v.getWidth());
							endX = 0.0f;
						}
						duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);

						animateSwipe(v, endX, duration, remove);
					} else {
						mItemPressed = false;
					}
					break;
				case MotionEvent.ACTION_MOVE: {
					if (mAnimating) {
						result = true;
						break;
					}
					float x = event.getX();
					if (isRuntimePostGingerbread()) {
						x += v.getTranslationX();
					}
					float deltaX = x - mDownX;
					float deltaXAbs = Math.abs(deltaX);
					if (!mSwiping) {
						// A swipe starts only past the touch slop. The ListView is then told not
						// to intercept, so it does not scroll, and the background is shown behind
						// the row.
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

				}

			} else {
				if (editMode) {
					boolean clickAction = true;
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						comm.responedClickEvent();
						// toggle the selection of the touched row
						if (clickAction) {
							// Each ACTION_UP in edit mode toggles the touched row's selection.
							ListObjects listObj = (ListObjects) v.getTag();
							// selectItem returns true on deselection, so the count goes down then
							// and up otherwise; the new count is sent to the host.
							if (!listAdapter.selectItem(listObj.getView())) {
								itemsSelected++;
							} else {
								itemsSelected--;
							}
							comm.responedItemsSelected(itemsSelected);
						}
						break;
					// Move events are consumed in edit mode, so a drag does not turn into a swipe.
					case MotionEvent.ACTION_MOVE:
						// consume move events while in edit mode
						return true;
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					}

				}
			}
			return result;
		}

	};

}
