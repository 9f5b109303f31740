/*
 * Shows a packing list as an expandable list of categories and their items, and turns swipes,
 * clicks, checkbox changes and context-menu choices into changes on two PackList objects and an
 * ExpandableListAdapter. combinedList is rebuilt from originalList and the show mode.
 * sortAndSeparateChecks then derives listDataHeader and childItems (one sorted name list per
 * header), which the adapter renders. Removals, check moves and additions are animated in the same
 * way: record row positions, change the data, then move views from a one-shot pre-draw listener.
 * mSwiping, mAnimating and a disabled list block new input until an end action clears them.
 * Changed items are saved through CalleRiaActions.savePackItemToParse, and the scroll position is
 * kept in SharedPreferences named after the list.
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
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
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
import com.norlavex.adapters.ExpandableListAdapter;
import com.norlavex.adapters.MyExpandableListView;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The hosting activity must implement both Communicator and ExpListCommunicator, because
 * initialize and onActivityCreated cast getActivity() to both. listName and mAddInBase are
 * package-visible and are only read in this class.
 */
public class ExpListFragment extends Fragment implements OnRowAdditionAnimationListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, View.OnTouchListener, View.OnCreateContextMenuListener, View.OnClickListener, TextView.OnEditorActionListener, View.OnLongClickListener {

	/**
	 * Scratch map of item name to item for the category being walked in sortAndSeparateChecks;
	 * each header overwrites it.
	 */
	private HashMap<String, PackItems> listItems = new HashMap<String, PackItems>();
	/**
	 * Category names in display order. An index here is the group position used by
	 * ListObjects.getGroupPos, expandGroup and childItems. sortAndSeparateChecks replaces this
	 * with a new list object each time.
	 */
	private ArrayList<String> listDataHeader = new ArrayList<String>();
	/**
	 * Points at the group's list inside childItems during a show-all check change, so swaps
	 * through this.children reorder the same list the adapter reads.
	 */
	private List<String> children = new ArrayList<String>();
	/**
	 * Parallel to listDataHeader: entry i is the List<String> of item names shown under header i.
	 */
	private ArrayList<Object> childItems = new ArrayList<Object>(); // list of child
	// items
	Set<String> openedCategories = new HashSet<String>();

	/**
	 * Maps an adapter item id to the row's top pixel before a removal, so the row can be slid from
	 * its old place after relayout. Filled and cleared by animateOtherViews.
	 */
	@SuppressLint("UseSparseArrays") HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	/**
	 * Durations are in milliseconds. The swipe duration is a maximum that animateSwipe scales by
	 * the part of the row width still left to travel.
	 */
	private static final int SWIPE_DURATION = 200;
	private static final int MOVE_DURATION = 600;
	private static final int DELETE_DURATION = 200;

	private static final int FADE_DURATION = 400;
	public boolean categoryMode = true;

	AutoCompleteTextView newCategory;
	ImageButton addCategory;

	ImageView chooseItems;

	MyExpandableListView expListView;
	/**
	 * While true, touch and long-click handlers return early, so a second gesture cannot start
	 * during a running animation.
	 */
	boolean mAnimating = false;
	/**
	 * Sort direction used by every sortAlphabetically call in sortAndSeparateChecks; true reverses
	 * both category and item order.
	 */
	boolean reversOreder = false;
	/**
	 * When true, a touch-up toggles row selection instead of starting a swipe.
	 */
	boolean editMode = false;

	/**
	 * Set to this fragment in onActivityCreated and notified around the addItem slide-in; both
	 * callbacks here are empty.
	 */
	private OnRowAdditionAnimationListener mRowAdditionAnimationListener;
	ExpandableListAdapter listAdapter;
	BackgroundContainer mBackgroundContainer;

	/**
	 * mSwiping is true from the moment a drag passes the touch slop until an end action resets it.
	 * The show-all check animation also sets it to block swipes.
	 */
	boolean mSwiping = false;
	boolean mItemPressed = false;
	/**
	 * Set when a checked or unchecked item must travel past the visible rows: the on-screen
	 * animation moves it to the edge of the screen, and the end action performs the remaining
	 * swap.
	 */
	boolean mAfterListEnd = false;
	boolean mMenuIsChild = false;
	/**
	 * Used only before Honeycomb: the last swipe offset and alpha from setSwipePosition, which
	 * become the start values of the fallback swipe animation.
	 */
	float mCurrentX = 0;
	float mCurrentAlpha = 1;

	ExpListCommunicator expComm;
	Communicator comm;
	ParseACL ACL;
	PackList combinedList;
	PackList originalList;
	String listName;
	/**
	 * Passed to ItemChooser under the extra key "addInBase".
	 */
	boolean mAddInBase;
	/**
	 * Preferences file named after listName; holds the scroll index and offset saved in onPause
	 * and the first-setup flag.
	 */
	SharedPreferences myData;

	// this is for showing only certain items from the list
	// 0 - only unchecked, 1 - only checked, 2 - all
	final int MODE_SHOW_UNCHECKED = 0;
	/**
	 * Show modes: 0 shows only unchecked items, 1 only checked, 2 all. They are passed to the
	 * PackList constructor and to the adapter.
	 */
	final int MODE_SHOW_CHECKED = 1;
	final int MODE_SHOW_ALL = 2;
	int listShowMode = MODE_SHOW_UNCHECKED;

	/**
	 * itemSuggestionsAdapter is given to listAdapter in onActivityCreated.
	 */
	ArrayAdapter<String> itemSuggestionsAdapter;
	ArrayAdapter<String> categorySuggestionsAdapter;

	/**
	 * Count of rows selected in edit mode. The delete icon on a row only animates a removal while
	 * this is zero.
	 */
	int itemsSelected = 0;

	/**
	 * Notifies the activity first, then ignores the press during a swipe or animation. Returning
	 * true stops a click from also firing.
	 */
	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
			comm.responedClickEvent();
			if (mSwiping || mAnimating) {
				return true;
			}
			ListObjects lO = (ListObjects) v.getTag();
			// the context menu shown depends on whether a child or a group was pressed
			mMenuIsChild = lO.isChild();
			// openContextMenu leads to onCreateContextMenu, which reads mMenuIsChild, so the flag
			// must be set before this call.
			getActivity().openContextMenu(v);
			return true;
		}
	};

	/**
	 * Dispatches by view id. Every clickable row view carries a ListObjects tag that gives its
	 * group, item position, name and row view.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@SuppressLint("NewApi")
		public void onClick(final View view) {
			ListObjects lO = (ListObjects) view.getTag();
			int group = lO.getGroupPos();

			if (view.getId() == R.id.lblListHeader) {
				if (lO.isExpanded()) {
					// Only the expand listener is registered on the list, so onGroupCollapse is
					// called directly to drop the name from openedCategories.
					expListView.collapseGroup(group);
					onGroupCollapse(group);

				} else {
					expListView.expandGroup(group, true);
				}

			} else if (view.getId() == R.id.ibItem_AddItem) {
				addItem(view);
			} else if (view.getId() == R.id.ivDelete_item) {
				// Removes the child from the adapter and slides the rows below it up; this is
				// skipped while any rows are selected in edit mode.
				if (itemsSelected == 0) {
					final View remView = lO.getView();
					animateOtherViews(expListView, remView);
				}
			} else if (view.getId() == R.id.ivEditItem) {
				editItem(view, lO);
			} else if (view.getId() == R.id.cbCheckItems) {
				// In show-all mode the item stays visible and moves within its group. In a
				// filtered mode a toggle takes the row out of view, so it slides out and the item
				// is saved.
				if (listShowMode == MODE_SHOW_ALL) {
					CheckBox cb = (CheckBox) view;
					mCheckedListener.onCheckedChanged(cb, cb.isChecked());
				} else {
					final View remView = lO.getView();
					setRemoveAnimation(remView);
					PackItems item = originalList.getItem(lO.getName());
					CalleRiaActions.savePackItemToParse("PackingList", item, listName, ACL);
				}
			} else if (view.getId() == R.id.cbCheckAll) {
				// The group's check-all box goes through the same listener, which applies the
				// state to the whole category.
				CheckBox cb = (CheckBox) view;
				mCheckedListener.onCheckedChanged(cb, cb.isChecked());

			} else if (view.getId() == R.id.lblListItem) {
				comm.responedClickEvent();
			}
		}
	};

	/**
	 * In filtered modes, only a change that moves the item out of the current filter (uncheck in
	 * checked mode, check in unchecked mode) is routed to mClickListener for removal; the opposite
	 * change does nothing here. In show-all mode the list is locked and the item is animated to
	 * its new slot.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ListObjects lO = (ListObjects) buttonView.getTag();
			if (buttonView.getId() == R.id.cbCheckAll) {
				groupCheckChange(lO.getGroupPos(), isChecked);
			} else {
				comm.responedClickEvent();
				switch (listShowMode) {
				case MODE_SHOW_CHECKED:
					if (!isChecked) {
						mClickListener.onClick(buttonView);
					}
					break;
				case MODE_SHOW_UNCHECKED:
					if (isChecked) {
						mClickListener.onClick(buttonView);
					}
					break;
				case MODE_SHOW_ALL:

					int group = lO.getGroupPos();
					// Takes the group's own list from childItems (not a copy), so the swaps below
					// reorder what the adapter shows.
					children = (List<String>) childItems.get(group);
					View view = lO.getView();
					// Input is locked before the animation starts. Either an end action or one of
					// the no-animation paths in animateCheckedItems unlocks it.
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

	/**
	 * Scans the visible rows of the tapped item's group, moves the item in the name list,
	 * refreshes the adapter, then in a pre-draw pass slides the rows in between. A checked item
	 * moves down toward the end of the group; an unchecked one moves up toward the end of the
	 * unchecked block. Finally it writes the status to both lists and saves the item. Returns
	 * isChecked.
	 */
	@SuppressLint("NewApi")
	private boolean animateCheckedItems(final List<String> children, final View v, final boolean isChecked) {
		mAfterListEnd = false;
		ListObjects lO = (ListObjects) v.getTag();
		// The statuses are read before the tapped item's status is written at the end, so this
		// scan sees its old status.
		int firstUncheck = getFirstUncheck(children);
		int firstUncheckedOnScreen = -1;
		int childSelPos;
		int childFirstPos = 0;
		int childFirstPosOnScreen = 0;
		int childLastPos = 0;
		int childLastPosOnScreen = 0;
		int childSelPosOnScreen = 0;

		// find selected child pos
		childSelPos = lO.getItemPos();

		boolean isFirst = true;

		int i;
		// getChildAt indices are screen positions, while getItemPos values are positions within
		// the group. The first visible child of the group fixes childFirst*, each later one
		// updates childLast*, and the tapped row's screen index is recorded as it goes by.
		for (i = 0; i < expListView.getChildCount(); i++) {
			View child = expListView.getChildAt(i);
			ListObjects childObj = (ListObjects) child.getTag();
			if (childObj.getGroupPos() == lO.getGroupPos()) {
				if (childObj.isChild()) {
					if (isFirst) {
						childFirstPosOnScreen = i;
						childFirstPos = childObj.getItemPos();
						isFirst = false;
						if (childObj.getItemPos() == firstUncheck) {
							firstUncheckedOnScreen = i;
						}
					} else {
						if (childObj.getItemPos() == firstUncheck) {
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
		}

		if (isChecked) {
			// If the group continues below the last visible child, the item is first moved only to
			// that child's slot, and the end action finishes the move to the end of the list.
			if (childLastPos < children.size() - 1) {
				mAfterListEnd = true;
			}

			final int endLoop = childLastPosOnScreen + 1;
			final int startLoop = childSelPosOnScreen;
			// When the tapped row is already the last visible child there is nothing on screen to
			// slide, so the item jumps straight to the end of the group and input is released now.
			if (startLoop == childLastPosOnScreen) {
				// A forward swap bubbles the item toward the end. For example, [a,b,c,d] with
				// start 0 and end 3 becomes [b,c,d,a].
				swapElements(children, childSelPos, this.children.size() - 1, false);
				mSwiping = false;
				mAnimating = false;
				expListView.setEnabled(true);
			} else {
				swapElements(children, childSelPos, childLastPos, false);
			}
			final int fChildLastPos = childLastPos;

			// The row's Y is taken before notifyDataSetChanged, so the deltas below measure from
			// where the item used to be drawn.
			final int itemY = (int) v.getY();
			listAdapter.notifyDataSetChanged();

			ViewTreeObserver observer = expListView.getViewTreeObserver();
			// Runs once after relayout, when the rows are already in the new order. Each row that
			// moved up one slot starts one row height lower and slides into place. The moved item,
			// now at endLoop-1, starts at its old Y and slides down.
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;

				@Override
				public boolean onPreDraw() {
					// Removed first so the listener runs only for this one frame.
					observer.removeOnPreDrawListener(this);
					if (isChecked) {
						for (int i = startLoop; i < endLoop; i++) {
							final View child = expListView.getChildAt(i);
							if (i == endLoop - 1) {
								delta = (int) child.getY() - itemY;
								// Attached only to the moved item's animation. It finishes the
								// deferred swap, refreshes the adapter and unlocks the list.
								Runnable endAction = new Runnable() {
									@Override
									public void run() {
										if (mAfterListEnd) {
											swapElements(ExpListFragment.this.children, fChildLastPos, ExpListFragment.this.children.size() - 1, false);
										}
										listAdapter.notifyDataSetChanged();
										mSwiping = false;
										mAnimating = false;
										expListView.setEnabled(true);
									}
								};
								moveView(child, 0, 0, -delta, 0, endAction);
							} else {
								delta = child.getHeight();
								moveView(child, 0, 0, delta, 0, null);
							}
						}
					} else {

						return true;
					}
					return true;
				}
			});
		} else {

			// Picks the unchecked item's target slot. If it is the first visible child, it goes to
			// firstUncheck+1. If the unchecked block ends above the screen, it goes to the first
			// visible child now and on to its final slot in the end action. If the block ends
			// further down, it goes to firstUncheck+1 and input is released at once. If the block
			// ends exactly at the first visible child, it goes to firstUncheck and the on-screen
			// target moves up one row.
			if (childSelPosOnScreen == childFirstPosOnScreen) {
				// A reversed swap bubbles the item toward the start. For example, [a,b,c,d] with
				// start 3 and end 1 becomes [a,d,b,c].
				swapElements(children, childSelPos, firstUncheck + 1, true);
			} else if (childFirstPos > firstUncheck) {
				mAfterListEnd = true;
				swapElements(children, childSelPos, childFirstPos, true);
			} else if (firstUncheck > childFirstPos) {
				swapElements(children, childSelPos, firstUncheck + 1, true);
				mSwiping = false;
				mAnimating = false;
				expListView.setEnabled(true);
			} else if (firstUncheck == childFirstPos) {
				swapElements(children, childSelPos, firstUncheck, true);
				firstUncheckedOnScreen -= 1;
			}
			final int endLoop = firstUncheckedOnScreen;
			final int startLoop = childSelPosOnScreen;
			final int itemY = (int) v.getY();

			final int fChildfirstPos = childFirstPos;
			listAdapter.notifyDataSetChanged();
			// The first visible position and its top offset are saved so the end action can
			// restore the scroll with setSelectionFromTop after the refresh, keeping the list from
			// jumping.
			final int start = expListView.getFirstVisiblePosition();
			final View child = expListView.getChildAt(0);
			final int top = (child == null) ? 0 : child.getTop();
			ViewTreeObserver observer = expListView.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				int delta = 0;

				@Override
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					// When the tapped row is already the target row there is nothing to slide, so
					// input is released right away.
					if (startLoop == endLoop) {
						mSwiping = false;
						mAnimating = false;
						expListView.setEnabled(true);
						listAdapter.notifyDataSetChanged();
					}
					// Walks upward from the tapped row's screen index. Rows pushed down one slot
					// start one row height above and slide down, while the moved item at endLoop+1
					// starts at its old Y below and slides up.
					for (int i = startLoop; i > endLoop; i--) {
						final View child = expListView.getChildAt(i);
						if (i == endLoop + 1) {
							delta = (int) child.getY() - itemY;
							Runnable endAction = new Runnable() {
								@Override
								public void run() {
									if (mAfterListEnd) {
										swapElements(ExpListFragment.this.children, fChildfirstPos, getFirstUncheck(children) + 1, true);
									}
									listAdapter.notifyDataSetChanged();
									mSwiping = false;
									mAnimating = false;
									expListView.setEnabled(true);
									expListView.setSelectionFromTop(start, top);
								}
							};
							// If the tapped row is itself the next row to the target, no animation
							// is needed: refresh and restore the scroll directly.
							if (startLoop == i) {
								mSwiping = false;
								mAnimating = false;
								expListView.setEnabled(true);
								listAdapter.notifyDataSetChanged();
								expListView.setSelectionFromTop(start, top);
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
		// Written after the swap decisions; the deferred swap in the end action calls
		// getFirstUncheck again and so sees the new status.
		combinedList.setItemsStatus(lO.getName(), isChecked);
		originalList.setItemsStatus(lO.getName(), isChecked);
		PackItems item = originalList.getItem(lO.getName());
		CalleRiaActions.savePackItemToParse("PackingList", item, listName, ACL);
		return isChecked;
	}

	/**
	 * Returns the index just before the first checked item found from index 1 on. For example,
	 * [u,u,c,c] gives 1. If there is none, it returns 0 when item 0 is checked and -1 otherwise;
	 * [u,u] gives -1. Status true means checked, and the list must hold at least one name.
	 */
	private int getFirstUncheck(List<String> children) {
		int pos = -1;
		for (int i = 0; i < children.size() - 1; i++) {
			if (originalList.getItemStatus(children.get(i + 1))) {
				return i;
			}
		}
		if (originalList.getItemStatus(children.get(0))) {
			pos = 0;
		}

		return pos;
	}

	/**
	 * Builds plain text: the list name, then each category in display order with its items
	 * indented by four spaces, and hands it to an ACTION_SEND intent. Items come in combinedList's
	 * category order, not in the sorted childItems order.
	 */
	public void shareList() {
		String listData = combinedList.getListName() + " \n";
		for (int i = 0; i < listDataHeader.size(); i++) {
			listData = listData + "\n" + " " + listDataHeader.get(i) + "\n";
			List<String> items = combinedList.getCategoryItems(listDataHeader.get(i));
			for (int x = 0; x < items.size(); x++) {
				listData = listData + "    " + items.get(x) + "\n";
			}
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listData);
		startActivity(shareIntent);
	}

	// Swipes rows away, or selects them while in edit mode
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		// -1 means the slop has not been read yet; it is fetched from ViewConfiguration on the
		// first touch that can swipe. mDownX holds the x of ACTION_DOWN.
		private int mSwipeSlop = -1;
		float mDownX;

		@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			comm.responedClickEvent();
			// Swiping is off in edit mode and in show-all mode. Returning false lets the touch
			// reach the other handlers, and in edit mode each ACTION_UP toggles selection. A false
			// result from selectItem counts as a new selection and true as a deselection, and the
			// new count is sent to the activity.
			if (editMode || listShowMode == MODE_SHOW_ALL) {

				if (editMode) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					case MotionEvent.ACTION_UP:
						ListObjects lO = (ListObjects) view.getTag();
						if (!listAdapter.selectItem(lO.getView())) {
							itemsSelected++;
						} else {
							itemsSelected--;
						}
						comm.responedItemsSelected(itemsSelected);
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					}
				}
				return false;
			}

			if (mSwipeSlop < 0) {
				mSwipeSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
			}

			// A touch on the label is redirected to the whole row view stored in its tag, so the
			// entire row moves.
			if (!editMode && view.getId() == R.id.lblListItem) {
				ListObjects lO = (ListObjects) view.getTag();
				view = lO.getView();
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// Consuming the down event during an animation keeps a new swipe from starting.
				if (mAnimating) {
					return true;
				}

				mItemPressed = true;
				mDownX = event.getX();
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				setSwipePosition(view, 0);
				mItemPressed = false;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float x = event.getX();
				// From Honeycomb on, the row has already been moved with setTranslationX and event
				// x is relative to the view, so adding the translation gives the finger's real
				// travel. Before Honeycomb the view animation does not move the layout.
				if (isRuntimePostGingerbread()) {
					x += view.getTranslationX();
				}

				float deltaX = x - mDownX;
				float deltaXAbs = Math.abs(deltaX);
				// Once the drag passes the slop, the parent is told not to intercept so the list
				// does not scroll, and the background is shown behind the row.
				if (!mSwiping && (deltaXAbs > mSwipeSlop)) {
					mSwiping = true;
					expListView.requestDisallowInterceptTouchEvent(true);
					mBackgroundContainer.showBackground(view.getTop(), view.getHeight());

				}
				if (mSwiping) {
					setSwipePosition(view, deltaX);
					return true;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (mAnimating) {
					return true;
				}
				if (mSwiping) {
					float x = event.getX();
					if (isRuntimePostGingerbread()) {
						x += view.getTranslationX();
					}

					float deltaX = x - mDownX;
					float deltaXAbs = Math.abs(deltaX);
					final boolean remove;
					float translation;
					long duration;
					float fractionCovered;
					// With width 300, a drag of -150 gives fractionCovered 0.5, so the row is
					// removed, translated to -300 over (1-0.5)*200 = 100 ms. A drag of 60 gives
					// fractionCovered 1-0.2 = 0.8, so the row snaps back to 0 in 40 ms.
					if (deltaXAbs > view.getWidth() / 3) {
						// User swiped a reasonable distance away from initial touch, remove the row.
						fractionCovered = deltaXAbs / view.getWidth();
						remove = true;

						translation = (deltaX < 0) ? -view.getWidth() : view.getWidth();
					} else {
						// The user did not swipe a substantial distance, cancel the remove.
						fractionCovered = 1 - (deltaXAbs / view.getWidth());
						translation = 0;
						remove = false;
					}
					// Animate position and alpha of swiped item
					duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
					animateSwipe(view, translation, duration, remove);
				} else {
					// A touch-up without a swipe only clears the pressed flag.
					mItemPressed = false;
				}
				break;
			}
			default: {
				return false;
			}
			}

			return false;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The widgets used here are found through getActivity().findViewById in initialize and
		// setListAdapter, not in this returned view.
		return inflater.inflate(R.layout.frag_expendable_list, container, false);
	}

	/**
	 * Order matters here. initialize builds the data and adapter, and any failure shows a dialog
	 * and finishes the activity. Then the listeners are attached, the saved scroll is restored and
	 * the stored categories are expanded.
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			initialize();
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(getActivity()).setMessage(R.string.toast_list_problem).setNeutralButton(android.R.string.ok, null).show();
			getActivity().finish();
			return;
		}
		expComm = (ExpListCommunicator) getActivity();
		expListView.setOnGroupExpandListener(this);
		setRowAdditionAnimationListener(this);
		listAdapter.setAdapter(itemSuggestionsAdapter);
		registerForContextMenu(expListView);

		myData = getActivity().getSharedPreferences(listName, Context.MODE_PRIVATE);
		// These keys are written in onPause. The index is an adapter position and the top is that
		// row's pixel offset.
		int top = myData.getInt("expListTop", 0);
		int start = myData.getInt("expListIndex", 0);
		expandOpenedCategories(openedCategories);
		expListView.setSelectionFromTop(start, top);
		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				comm.responedClickEvent();
				return false;
			}
		});

		// A single category is always expanded; otherwise only the categories recorded in
		// openedCategories are expanded.
		if (listDataHeader.size() == 1) {
			expListView.expandGroup(0);
		} else {
			expandOpenedCategories(openedCategories);
		}

		// The key is listName + "pack" and defaults to true, so when the key is absent every group
		// is expanded. This class only reads the flag.
		boolean firstSetup = myData.getBoolean(listName + "pack", true);
		if (firstSetup) {
			Log.i("TESTING", "first setup!");
			expandAll();
		}

	}

	/**
	 * Views are looked up in the activity's layout. The casts to Communicator and
	 * ExpListCommunicator throw if the activity lacks them, which onActivityCreated catches.
	 */
	private void initialize() throws Exception {

		newCategory = (AutoCompleteTextView) getActivity().findViewById(R.id.actvtAddCategory);
		addCategory = (ImageButton) getActivity().findViewById(R.id.ibAddCategory);
		chooseItems = (ImageButton) getActivity().findViewById(R.id.ibChooseFromList);
		addCategory.setOnClickListener(this);
		chooseItems.setOnClickListener(this);
		addCategory.setOnLongClickListener(this);
		chooseItems.setOnLongClickListener(this);

		mBackgroundContainer = (BackgroundContainer) getActivity().findViewById(R.id.listViewBackground2);

		comm = (Communicator) getActivity();
		expComm = (ExpListCommunicator) getActivity();
		// Loads originalList if needed and builds combinedList, the data lists and the adapter.
		// This must come before originalList is read below.
		setListAdapter(listShowMode);

		newCategory.addTextChangedListener(mWatcher);
		newCategory.setOnEditorActionListener(this);

		// The list's own set is used, so expand and collapse changes made here are stored on
		// originalList. A null set is replaced with an empty one and stored back.
		openedCategories = originalList.getOpenedCategories();
		ACL = originalList.getACL();
		if (openedCategories == null) {
			openedCategories = new HashSet<String>();
			originalList.setOpenedCategories(openedCategories);
		}
	}

	/**
	 * Also handed to the adapter. It caps the text at 19 characters by deleting the last character
	 * whenever the length goes over, with a toast each time. The delete itself triggers
	 * afterTextChanged again until the length is 19.
	 */
	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 19) {
				s.delete(s.length() - 1, s.length());
				Toast t = Toast.makeText(getActivity(), R.string.toast_max_length, Toast.LENGTH_SHORT);
				t.show();
			}
		}
	};

	/**
	 * Rebuilds everything from originalList for the current mode: setListAdapter refreshes the
	 * data lists, then a new adapter over them is set and groups are re-expanded.
	 */
	void resetList() throws Exception {
		setListAdapter(listShowMode);

		listAdapter = new ExpandableListAdapter(getActivity(), listDataHeader, childItems, mTouchListener, combinedList, originalList, mClickListener, mLongClickListener, mWatcher,
				true, listShowMode, mEditor);
		expListView.setAdapter(listAdapter);

		if (listDataHeader.size() == 1) {
			expListView.expandGroup(0);
		} else {
			expandOpenedCategories(openedCategories);
		}

	}

	/**
	 * Expands every group with animation.
	 */
	private void expandAll() {
		for (int i = 0; i < listDataHeader.size(); i++) {
			expListView.expandGroup(i, true);
		}
	}

	/**
	 * mode decides combinedList's contents and the sorting, while the adapter is given the
	 * listShowMode field. A null expListView only logs a stack trace.
	 */
	void setListAdapter(int mode) throws Exception {

		expComm = (ExpListCommunicator) getActivity();
		// A null or empty list is fetched from the activity through ExpListCommunicator.
		if (originalList == null || originalList.size() == 0) {
			originalList = expComm.responedOriginalIsNull();
		}
		Log.e("listshow", "originalList " + originalList.size());

		combinedList = new PackList(originalList, mode);

		// Must run before the adapter is created, because it replaces listDataHeader and
		// childItems with new list objects.
		sortAndSeparateChecks(mode, false);
		// Setting list view
		expListView = (MyExpandableListView) getActivity().findViewById(R.id.lvExp);

		// setting list adapter
		listAdapter = new ExpandableListAdapter(getActivity(), listDataHeader, childItems, mTouchListener, combinedList, originalList, mClickListener, mLongClickListener, mWatcher,
				true, listShowMode, mEditor);
		try {
			expListView.setAdapter(listAdapter);
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Refreshes combinedList and the data lists for listShowMode without building or setting an
	 * adapter.
	 */
	void setListAdapter() throws Exception {

		expComm = (ExpListCommunicator) getActivity();
		if (originalList == null || originalList.size() == 0) {
			originalList = expComm.responedOriginalIsNull();
		}

		combinedList = new PackList(originalList, listShowMode);
		Log.e("PACK", "PACK " + combinedList.size());

		sortAndSeparateChecks(listShowMode, false);

	}

	/**
	 * Expands each stored name by its header index. A name missing from listDataHeader gives
	 * position -1; a RuntimeException from expandGroup is logged and the loop goes on.
	 */
	void expandOpenedCategories(Set<String> categoryNames) {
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
	 * Rebuilds listDataHeader and childItems from combinedList, one header per category and one
	 * sorted name list per header. In show-all mode unchecked items come before checked ones.
	 */
	public void sortAndSeparateChecks(int mode, boolean reversedOrder) {
		Log.i("listshow", "separating explist ");
		listDataHeader = new ArrayList<String>();
		childItems = new ArrayList<Object>();

		// get all categories
		listDataHeader.addAll(combinedList.getCategoriesNames());
		// An empty list gets the main category added to the headers and to both PackLists, so
		// there is always at least one group.
		if (listDataHeader.size() == 0) {
			String baseCategory = getString(R.string.main_category);
			listDataHeader.add(baseCategory);
			combinedList.addCategory(baseCategory);
			originalList.addCategory(baseCategory);
		}

		// sort the categories, empty ones go last
		sortAlphabetically(listDataHeader, reversOreder);
		List<String> tempHeaders = new ArrayList<String>(listDataHeader);
		for (String s : tempHeaders) {
			if (combinedList.getCategory(s).size() < 1) {
				listDataHeader.remove(s);
				listDataHeader.add(s);
			}
		}

		// the main category always comes first
		String genCategory = getActivity().getString(R.string.main_category);
		if (listDataHeader.contains(genCategory)) {
			listDataHeader.remove(genCategory);
			listDataHeader.add(0, genCategory);
		}
		for (int i = 0; i < listDataHeader.size(); i++) {
			listItems = combinedList.getCategory(listDataHeader.get(i));
			Log.v("PACK", " listItems " + listItems.size());
			List<String> allitems = new ArrayList<String>();
			allitems.addAll(listItems.keySet());

			// sort the children
			sortAlphabetically(allitems, reversOreder);

			// getStatus true means checked. For example, [apple(checked), Bread, cup(checked)]
			// becomes [Bread, apple, cup].
			if (mode == MODE_SHOW_ALL) {
				// sort them checked ones down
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

				sortAlphabetically(unCheckeditems, reversOreder);
				sortAlphabetically(checkeditems, reversOreder);
				allitems.addAll(unCheckeditems);
				allitems.addAll(checkeditems);

			}
			// Added in header order, so childItems index i always matches listDataHeader index i.
			childItems.add(allitems);
		}
		Log.e("listshow", "childItems " + childItems.size() + " listDataHeaders " + listDataHeader);
	}

	/**
	 * Handles the add-category and choose-items buttons wired in initialize.
	 */
	@Override
	public void onClick(View v) {
		if (v == addCategory) {
			addCategory(v);

		} else if (v == chooseItems) {
			startChoosing();
		}
	}

	/**
	 * A name needs at least 2 characters and must not already be a category of originalList.
	 * Otherwise a toast is placed next to the view that triggered it.
	 */
	private void addCategory(View v) {
		String categoryName = newCategory.getText().toString();
		if (categoryName.length() > 1) {
			if (!originalList.containsCategory(categoryName)) {
				addCategory(categoryName);
				newCategory.setText("");
			} else {
				Toast t = Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_duplicate_category), Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
				t.show();
			}
		} else {
			Toast t = Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
			CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
			t.show();
		}
	}

	/**
	 * The Done key on an item field adds the item. Returning false lets the keyboard's default
	 * handling go on.
	 */
	private TextView.OnEditorActionListener mEditor = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				addItem(v);
			}
			return false;
		}
	};

	/**
	 * The view's tag supplies the item's EditText. A name shorter than 2 characters is refused. A
	 * false result from the add means the name already exists, and the toast shows the category of
	 * the existing item from originalList.
	 */
	private void addItem(View v) {
		ListObjects lO = (ListObjects) v.getTag();
		EditText newItem = lO.getEditText();
		String itemName = newItem.getText().toString();
		if (itemName.length() > 1) {
			if (!addItem(itemName, lO)) {
				String categoryName = originalList.getItem(itemName).getCategory();
				Toast t = Toast.makeText(getActivity().getBaseContext(), itemName + " (" + categoryName + ") " + getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG);
				CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
				t.show();
			} else {
				newItem.setText("");
			}

		} else {
			Toast t = Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
			CalleRiaActions.positionToast(t, v, getActivity().getWindow(), 0, 0);
			t.show();
		}
	}

	/**
	 * Opens ItemChooser for this list in add mode, with request code 1.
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
	 * Moves one element with adjacent swaps, keeping the order of the others. Nothing happens when
	 * startPos >= endPos going forward, or startPos <= endPos when reversed.
	 */
	private void swapElements(List<String> arrayList, int startPos, int endPos, boolean isRevered) {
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
	 * Records the tops of same-group rows whose screen index is at least the removed item's
	 * position, removes the child from the adapter, then on the next pre-draw slides each such row
	 * from its old top to its new one. Only the first row actually moved carries the end action
	 * that hides the background and unlocks the list.
	 */
	@SuppressLint("UseSparseArrays")
	private void animateOtherViews(final ListView listview, final View viewToRemove) {
		final ListObjects removeObject = (ListObjects) viewToRemove.getTag();
		final int positionRemove = removeObject.getItemPos();

		for (int i = 0; i < listview.getChildCount(); ++i) {
			View child = listview.getChildAt(i);
			final ListObjects listObjects = (ListObjects) child.getTag();
			int position = listObjects.getItemPos();
			if (listObjects.getGroupPos() == removeObject.getGroupPos()) {
				long itemId;
				if (listObjects.isChild()) {
					// Adapter ids key the map, so a row can be matched after relayout even if a
					// different view now shows it.
					itemId = listAdapter.getItemId(position, listObjects.getGroupPos());
				} else {
					itemId = listAdapter.getGroupId(listObjects.getGroupPos());
				}

				if (child != viewToRemove) {
					if (positionRemove <= i) {
						// add positions of the line below decreasing
						mItemIdTopMap.put(itemId, child.getTop());
					}
				}
			}
		}

		// Delete the item from adapter
		listAdapter.removeChild(removeObject.getGroupPos(), positionRemove);

		final ViewTreeObserver observer = listview.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				boolean firstAnimation = true;
				// When the removed row was the last child there is nothing below to move, so the
				// list is unlocked at once.
				if (positionRemove == listview.getChildCount() || removeObject.isLastChild()) {
					mBackgroundContainer.hideBackground();
					mSwiping = false;
					mAnimating = false;
					expListView.setEnabled(true);
				} else {
					for (int i = 0; i < listview.getChildCount(); ++i) {
						final View child = listview.getChildAt(i);
						long itemId = 0;
						ListObjects listObjects = (ListObjects) child.getTag();
						int position = listObjects.getItemPos();

						if (!listObjects.getName().equals(removeObject.getName())) {
							if (listObjects.getGroupPos() == removeObject.getGroupPos()) {
								if (listObjects.isChild()) {
									itemId = listAdapter.getItemId(position, listObjects.getGroupPos());
								} else {
									itemId = listAdapter.getGroupId(listObjects.getGroupPos());
									position = removeObject.getItemPos();

								}

							}
							// itemId stays 0 for rows of other groups.
							Integer startTop = mItemIdTopMap.get(itemId);
							int top = child.getTop();

							if (startTop == null) {
								// A row with no recorded top is treated as coming from one slot
								// below, or one slot above at index 0. For example, top 300,
								// height 80 and divider 2 give startTop 382 and delta 82, so the
								// row slides up into place.
								int childHeight = child.getHeight() + listview.getDividerHeight();
								if (i <= 0) {
									childHeight = -childHeight;
								}
								startTop = top + childHeight;
							}

							int delta = startTop - top;

							if (listObjects.getGroupPos() == removeObject.getGroupPos()) {
								if (positionRemove <= i) {
									if (delta != 0) {
										Runnable endAction = null;
										if (firstAnimation) {
											endAction = new Runnable() {
												@Override
												public void run() {
													mBackgroundContainer.hideBackground();
													mSwiping = false;
													mAnimating = false;
													expListView.setEnabled(true);
												}
											};
										}
										firstAnimation = false;
										moveView(child, 0, 0, delta, 0, endAction);
									}
								}
							}
						}
					}
				}
				// Cleared so the next removal starts from an empty map.
				mItemIdTopMap.clear();
				return true;
			}
		});
	}

	/**
	 * From Honeycomb on, one ObjectAnimator runs per axis whose start and end differ, and the end
	 * action goes only to the first one started. If neither axis changes, nothing runs and
	 * endAction is never called. Earlier versions use a TranslateAnimation with a listener.
	 */
	@SuppressLint("NewApi")
	private void moveView(final View view, float startX, float endX, float startY, float endY, Runnable endAction) {
		final Runnable finalEndAction = endAction;
		if (isRuntimePostGingerbread()) {
			view.animate().setDuration(MOVE_DURATION);
			if (startX != endX) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
				// Cleared so the Y animator does not run the end action a second time.
				endAction = null;
			}
			if (startY != endY) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
			}

		} else {
			TranslateAnimation translator = new TranslateAnimation(startX, endX, startY, endY);
			translator.setDuration(MOVE_DURATION);
			view.startAnimation(translator);
			if (endAction != null) {
				view.getAnimation().setAnimationListener(new AnimationListenerAdapter() {

					@Override
					public void onAnimationEnd(Animation animation) {
						finalEndAction.run();
					}
				});
			}
		}
	}

	/**
	 * A null endAction adds no listener. A listener added after start() still fires when the
	 * animator ends.
	 */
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

	/**
	 * Used on runtimes before Honeycomb, where property animators are not available
	 */
	private void setAnimationEndAction(Animation animation, final Runnable endAction) {
		if (endAction != null) {
			animation.setAnimationListener(new AnimationListenerAdapter() {
				public void onAnimationEnd(Animation animation) {
					endAction.run();
				}
			});
		}
	}

	/**
	 * Locks the list, slides the row to endX and fades it to 0 for removal or back to 1. On end it
	 * resets alpha and translation so the row view draws normally, then either hands off to
	 * animateOtherViews, which unlocks later, or unlocks right away.
	 */
	@SuppressLint("NewApi")
	private void animateSwipe(final View view, float endX, long duration, final boolean remove) {
		mAnimating = true;
		expListView.setEnabled(false);
		if (isRuntimePostGingerbread()) {
			view.animate().setDuration(duration).alpha(remove ? 0 : 1).translationX(endX).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setAlpha(1);
					view.setTranslationX(0);
					if (remove) {
						animateOtherViews(expListView, view);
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
			// The fallback starts from the offset and alpha last set by setSwipePosition, so the
			// row continues from where the finger left it.
			TranslateAnimation swipeAnim = new TranslateAnimation(mCurrentX, endX, 0, 0);
			AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, (remove ? 0 : 1));
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(swipeAnim);
			set.addAnimation(alphaAnim);
			set.setDuration(duration);
			view.startAnimation(set);
			setAnimationEndAction(set, new Runnable() {
				@Override
				public void run() {
					if (remove) {
						animateOtherViews(expListView, view);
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
	 * Used when a checkbox change takes a row out of a filtered view. The row slides right by its
	 * full width while fading over DELETE_DURATION, with the background shown at the start. At the
	 * end the view is reset and the gap is closed through animateOtherViews.
	 */
	private void setRemoveAnimation(final View view) {
		view.animate().setDuration(DELETE_DURATION).alpha(0).translationX(view.getWidth()).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				mBackgroundContainer.showBackground(view.getTop(), view.getHeight());
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				view.setAlpha(1);
				view.setTranslationX(0);
				animateOtherViews(expListView, view);

				mItemPressed = false;
			}
		});
	}

	/**
	 * fraction is |deltaX| / width. For example, deltaX -75 on a 300-wide row gives translation
	 * -75 and alpha 0.75. Before Honeycomb, a fill-after animation with equal start and end values
	 * holds the row at that offset and stores the values for animateSwipe.
	 */
	@SuppressLint("NewApi")
	private void setSwipePosition(View view, float deltaX) {
		float fraction = Math.abs(deltaX) / view.getWidth();
		if (isRuntimePostGingerbread()) {
			view.setTranslationX(deltaX);
			view.setAlpha(1 - fraction);
		} else {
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
	 * Honeycomb is the first version with property animators and View translation/alpha setters.
	 */
	private boolean isRuntimePostGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	@Override
	public void onRowAdditionAnimationStart() {

	}

	@Override
	public void onRowAdditionAnimationEnd() {

	}

	/**
	 * The fragment's own touch callback always returns false; swipes and selection are handled by
	 * mTouchListener.
	 */
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * True only while adapter position 0 is the first visible row.
	 */
	public boolean shouldAnimateInNewRow() {
		int firstVisiblePosition = expListView.getFirstVisiblePosition();
		return firstVisiblePosition == 0;
	}

	/**
	 * An empty list counts as true; otherwise the top row must also sit exactly at offset 0.
	 */
	public boolean shouldAnimateInNewImage() {
		if (expListView.getChildCount() == 0) {
			return true;
		}

		boolean shouldAnimateInNewRow = shouldAnimateInNewRow();
		View topCell = expListView.getChildAt(0);
		return shouldAnimateInNewRow && topCell.getTop() == 0;
	}

	public void setRowAdditionAnimationListener(OnRowAdditionAnimationListener rowAdditionAnimationListener) {
		mRowAdditionAnimationListener = rowAdditionAnimationListener;

	}

	/**
	 * Quantity is parsed from the tag's TextView, so non-numeric text throws
	 * NumberFormatException. The screen index of the group's first child becomes ignoredViews, and
	 * rows above it are not animated. A false result from originalList.addItem means a duplicate,
	 * and then nothing else changes.
	 */
	@SuppressLint("UseSparseArrays")
	private boolean addItem(String itemName, final ListObjects lO) {
		final int itemPos = lO.getItemPos();
		final int groupPos = lO.getGroupPos();
		String groupName = lO.getGroupName();
		TextView newQunatity = lO.getTextView();
		int quantity = Integer.parseInt(newQunatity.getText().toString());
		final HashMap<Long, Rect> listViewItemBounds = new HashMap<Long, Rect>();
		int tempIgnoredViews = 0;
		boolean isFirstChild = true;
		for (int i = 0; i < expListView.getChildCount(); i++) {
			Log.d("TESTING", "expListView.getChildCount() " + expListView.getChildCount());
			View child = expListView.getChildAt(i);
			ListObjects childObj = (ListObjects) child.getTag();
			// rows above the first child of this group are not animated
			if (childObj.isChild() && childObj.getGroupName().equals(groupName) && isFirstChild) {
				isFirstChild = false;
				tempIgnoredViews = i;
			}
			if (childObj.getName().equals(itemName)) {
				break;
			}
			long itemID = listAdapter.getItemId(itemPos, groupPos);
			Rect startRect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			listViewItemBounds.put(itemID, startRect);
		}
		final int ignoredViews = tempIgnoredViews;
		if (!originalList.addItem(itemName, groupName, quantity)) {
			return false;
		}
		listAdapter.addItem(groupPos, listName, itemName, quantity);
		// The quantity field goes back to "1" for the next entry.
		newQunatity.setText("1");
		listAdapter.notifyDataSetChanged();

		final ViewTreeObserver observer = expListView.getViewTreeObserver();
		// After relayout, every row from ignoredViews down starts one row height plus divider
		// above its place and slides back to 0, all together over MOVE_DURATION. The list is
		// disabled until the set ends.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				ArrayList<Animator> animations = new ArrayList<Animator>();
				for (int i = ignoredViews; i < expListView.getChildCount(); i++) {
					View child = expListView.getChildAt(i);
					long itemId = listAdapter.getItemId(itemPos, groupPos);
					int top = child.getTop();
					int childHeight = child.getHeight() + expListView.getDividerHeight();
					// For example, top 200, height 60 and divider 2 give startTop 138 and delta
					// -62.
					int startTop = top - childHeight;
					int delta = startTop - top;
					ObjectAnimator animation = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, delta, 0);
					animations.add(animation);
					listViewItemBounds.remove(itemId);
				}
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
						Log.v("TESTING", " expListView " + expListView.getChildCount() + " lO " + String.valueOf(lO));
						int position = expListView.getPositionForView(lO.getView());
						// The row after the add field's row supplies its ivBaseListStatus view to
						// the activity; a null row only logs.
						View listViewItem = expListView.getChildAt(position + 1);
						if (listViewItem != null) {
							View baseView = listViewItem.findViewById(R.id.ivBaseListStatus);
							comm.responedAddItemEvent(baseView);
						} else {
							Log.e("TESTING", "listViewItem is null in adding item in explistFragment");
						}
					}
				});
				set.start();
				listViewItemBounds.clear();
				return true;
			}
		});
		return true;
	}

	public void toggleEditMode() {
		listAdapter.toggleEditMode();
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * With selected rows, deletion needs confirmation first; with none, edit mode simply ends and
	 * the activity is told first.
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
	 * The menu is chosen by mMenuIsChild, which the long-click listener sets just before opening
	 * the menu.
	 */
	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getActivity().getMenuInflater();
		if (mMenuIsChild) {
			inflater.inflate(R.menu.context_menu_items, menu);
		} else {
			inflater.inflate(R.menu.context_menu_group, menu);
		}
	}

	/**
	 * The target row's tag identifies the item or group. Edit returns at once. The other choices
	 * fall through to super, and its result is returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		final ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		final View child = info.targetView;
		final ListObjects lO = (ListObjects) child.getTag();
		final int groupPos = lO.getGroupPos();
		switch (item.getItemId()) {
		case R.id.Edit:
			if (lO.isChild()) {
				editItem(child, lO);
			} else {
				final EditText newName = new EditText(getActivity());
				newName.setHint(R.string.new_category_hint);
				AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				ab.setPositiveButton(android.R.string.ok, null);
				ab.setNegativeButton(android.R.string.cancel, null);
				ab.setView(newName);
				final AlertDialog d = ab.create();
				d.show();
				// The OK listener is replaced after show() so a click can validate without closing
				// the dialog; it is dismissed only on a valid rename.
				d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String newCategory = newName.getText().toString();

						boolean nameExists = false;
						// A category size of -1 means no category with that name exists.
						if (originalList.getCategorySize(newCategory) != -1) {
							nameExists = true;
						}

						if (newCategory.length() > 1 && !nameExists) {
							TextView tv = (TextView) lO.getView().findViewById(R.id.lblListHeader);
							// The header text is read before and after changeCagtegory so
							// animateNameChange can fade from one to the other.
							String origText = tv.getText().toString();

							String categoryName = lO.getGroupName();
							listAdapter.changeCagtegory(categoryName, newCategory);

							TextView newHeaderView = (TextView) lO.getView().findViewById(R.id.lblListHeader);
							String newText = newHeaderView.getText().toString();

							animateNameChange(newHeaderView, origText, newText);
							d.dismiss();
						} else if (!nameExists) {
							Toast t = Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_no_neme), Toast.LENGTH_LONG);
							// The toast is anchored to the shown row about half way down. For
							// example, visible positions 20 to 29 give getChildAt(4).
							View child = expListView.getChildAt((expListView.getLastVisiblePosition() - expListView.getFirstVisiblePosition()) / 2);
							CalleRiaActions.positionToast(t, child, getActivity().getWindow(), 0, 0);
							t.show();
						} else {
							Toast t = Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_duplicate_category), Toast.LENGTH_LONG);
							View child = expListView.getChildAt((expListView.getLastVisiblePosition() - expListView.getFirstVisiblePosition()) / 2);
							CalleRiaActions.positionToast(t, child, getActivity().getWindow(), 0, 0);
							t.show();
						}
					}
				});
			}

			return handled;
		case R.id.Delete:
			// A child is removed with the same row slide as a swipe, then deleted from the list and
			// the store; a group opens the delete dialog.
			if (lO.isChild()) {
				animateOtherViews(expListView, child);
				originalList.getItem(lO.getName()).deleteInBackground();
				originalList.removeItem(lO.getName());
			} else {
				// show a dialog and a spinner with categories to choose to where move the items
				deleteGroup(groupPos);
			}
			break;
		case R.id.Check:
			groupCheckChange(groupPos, true);
			break;
		case R.id.UNCheck:
			groupCheckChange(groupPos, false);
			break;
		}

		handled = super.onContextItemSelected(item);
		return handled;
	}

	/**
	 * Fades the header to 0.3 over FADE_DURATION, refreshes the adapter at the low point, fades
	 * back to full and shows a toast with the new name.
	 */
	protected void animateNameChange(final TextView tv, final String groupName, final String newName) {
		Animator animation = ObjectAnimator.ofFloat(tv, (View.ALPHA), 1.0f, 0.3f);
		animation.setDuration(FADE_DURATION);
		animation.start();
		Runnable endAction = new Runnable() {
			@Override
			public void run() {
				listAdapter.notifyDataSetChanged();
				Animator animation = ObjectAnimator.ofFloat(tv, (View.ALPHA), 0.3f, 1.0f);
				animation.setDuration(FADE_DURATION);
				animation.start();
				Toast.makeText(getActivity(), getString(R.string.toast_groupname_changed) + " " + newName, Toast.LENGTH_SHORT).show();
			}
		};

		setAnimatorEndAction(animation, endAction);
	}

	/**
	 * Resets originalList and rebuilds the view; any failure finishes the activity.
	 */
	public void restartList() {
		originalList.restartList();
		try {
			resetList();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	/**
	 * The adapter adds the category and the list is redrawn.
	 */
	public void addCategory(String categoryName) {
		listAdapter.addCategory(categoryName);

		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Hands the stored item and the row's tag to the activity for editing.
	 */
	public void editItem(final View view, final ListObjects lO) {
		final PackItems item = originalList.getItem(lO.getName());
		comm.responedEditItem(item, lO);

	}

	/**
	 * Compares the edited item with the row's tag. A rename replaces the item in both lists and
	 * the adapter and puts the new name into the child list of the new category's group. A
	 * category change without a rename goes to the adapter, and a quantity change is written to
	 * both lists. The item is then saved and the whole view rebuilt.
	 */
	public void getResultFromEditItemFragment(PackItems item, ListObjects lO) {
		boolean inBaseList = item.isInBaseList();
		int quantity = item.getQuantity();
		String itemName = item.getName();
		String categoryName = item.getCategory();
		int groupPos = listDataHeader.indexOf(categoryName);
		List<String> listItems = (List<String>) childItems.get(groupPos);

		if (!itemName.equals(lO.getName())) {
			combinedList.removeItem(lO.getName());
			originalList.getItem(lO.getName()).deleteInBackground();
			originalList.removeItem(lO.getName(), lO.getGroupName());
			listAdapter.removeChildFromAdapter(lO.getGroupPos(), lO.getItemPos());
			combinedList.addItem(itemName, categoryName, quantity, inBaseList);
			originalList.addItem(itemName, categoryName, quantity, inBaseList);
			listItems.add(itemName);
		}

		else if (!categoryName.equals(lO.getGroupName())) {

			listAdapter.changeCagtegory(lO, categoryName);
		}
		if (lO.getQuantity() != quantity) {
			combinedList.setItemQuantity(itemName, quantity);
			originalList.setItemQuantity(itemName, quantity);
		}
		originalList.setInBaseList(itemName, inBaseList);

		PackItems packItem = originalList.getItem(itemName);
		CalleRiaActions.savePackItemToParse("PackingList", packItem, listName, ACL);

		try {
			resetList();
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
	}

	/**
	 * Spinner choices are the current headers. OK moves every selected item to the chosen category
	 * through the adapter and leaves edit mode.
	 */
	public void changeCategory() {
		// This one calls the function in adapter for changing category
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		final Spinner spinner = new Spinner(getActivity());
		List<String> spinnerText = new ArrayList<String>(listDataHeader);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerText);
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
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newGroupName = (String) spinner.getSelectedItem();
				listAdapter.changeCagtegoryForSelected(newGroupName);
				comm.responedEditMode(false);
				cancelEditMode();
				listAdapter.notifyDataSetChanged();
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();

	}

	/**
	 * Clears the adapter's selection and edit flags and resets the selection count, so the next
	 * edit session starts from zero.
	 */
	void cancelEditMode() {
		listAdapter.selectedItems.clear();
		listAdapter.notifyDataSetChanged();
		listAdapter.showEditOptoins = false;
		editMode = false;
		itemsSelected = 0;
	}

	/**
	 * After confirmation the adapter removes the selected items, then edit mode ends.
	 */
	void dialogDelete() {
		// Alert before deleting the selected items
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

		TextView tv = new TextView(getActivity());
		tv.setText(getString(R.string.delete_warning));
		alertBuilder.setTitle(getString(R.string.toast_delete));
		alertBuilder.setView(tv);
		alertBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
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
	 * The spinner lists every other category. "Delete and remove" drops the category and its items
	 * from both lists and the adapter. "Delete and transfer" moves the items to the chosen
	 * category, removes the group and rebuilds.
	 */
	void deleteGroup(final int groupPos) {
		List<String> spinnerText = new ArrayList<String>(listDataHeader);
		final String groupName = listDataHeader.get(groupPos);
		spinnerText.remove(groupPos);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerText);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spinner = new Spinner(getActivity());
		spinner.setAdapter(adapter);

		AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(R.string.delete_category);
		ab.setView(spinner);
		ab.setNegativeButton(R.string.cancel, null);
		// A diaog with a sppner to choose
		ab.setPositiveButton(R.string.delete_and_remove, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// groupName is captured when the dialog opens, so the message names the category
				// the user picked.
				String message = getString(R.string.toast_group_removed_1) + " " + groupName + " " + getString(R.string.toast_group_removed_2);
				combinedList.removeCategoryWithChildren(listDataHeader.get(groupPos));
				for (String item : originalList.getCategoryItems(groupName))
					originalList.getItem(item).deleteInBackground();
				originalList.removeCategoryWithChildren(listDataHeader.get(groupPos));
				listAdapter.removeGroup(groupPos);
				listAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
		ab.setNeutralButton(R.string.delete_and_transfer, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String newCategoryName = (String) spinner.getSelectedItem();

				listAdapter.changeCagtegory(groupName, newCategoryName);
				listAdapter.removeGroup(groupPos);
				try {
					resetList();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		ab.setMessage(R.string.delete_group_warning);
		ab.show();
	}

	/**
	 * Sets every item of the category in originalList to isChecked and saves it. In show-all mode
	 * the adapter is only refreshed. In a filtered mode the view is rebuilt once per item.
	 */
	private void groupCheckChange(int position, boolean isChecked) {

		String categoryName = listDataHeader.get(position);
		List<String> child = originalList.getCategoryItems(categoryName);
		int size = originalList.getCategorySize(categoryName);
		for (int i = 0; i < size; i++) {
			if (listShowMode == MODE_SHOW_ALL) {
				originalList.getItem(child.get(i)).setStatus(isChecked);
				listAdapter.notifyDataSetChanged();
				CalleRiaActions.savePackItemToParse("PackingList", originalList.getItem(child.get(i)), listName, ACL);
			} else {
				originalList.getItem(child.get(i)).setStatus(isChecked);
				try {
					resetList();
				} catch (Exception e) {
					e.printStackTrace();
					getActivity().finish();
				}

				PackItems item = originalList.getItem(child.get(i));
				CalleRiaActions.savePackItemToParse("PackingList", item, listName, ACL);
			}

		}
	}

	/**
	 * Expands every group without animation.
	 */
	public void expandItems() {
		for (int i = 0; i < listDataHeader.size(); i++) {
			expListView.expandGroup(i);
		}
	}

	/**
	 * Collapses every group.
	 */
	public void collapseItems() {
		for (int i = 0; i < listDataHeader.size(); i++) {
			expListView.collapseGroup(i);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// combinedList is stored as a Serializable together with its name.
		outState.putSerializable("list", combinedList);
		outState.putString("listName", combinedList.getListName());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("TESTING", "onStop expList");
	}

	@Override
	public void onDestroy() {
		Log.d("TESTING", "onDestroy expList");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	/**
	 * Registered in onActivityCreated. Expanded names are added to openedCategories, the set
	 * stored on originalList, so they reopen next time.
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		comm.responedClickEvent();
		String cName = listDataHeader.get(groupPosition);
		openedCategories.add(cName);
	}

	/**
	 * Called directly from the header click, since no collapse listener is registered.
	 */
	@Override
	public void onGroupCollapse(int groupPosition) {
		comm.responedClickEvent();
		String cName = listDataHeader.get(groupPosition);
		openedCategories.remove(cName);
	}

	/**
	 * Sorts in place ignoring case, then reverses if asked. For example, [b, A, c] becomes [A, b,
	 * c], or [c, b, A] when reversed. Collections.sort is stable, so names equal apart from case
	 * keep their order.
	 */
	public void sortAlphabetically(List<String> list, boolean reversOrder) {
		Collections.sort(list, new Comparator<String>() {
			public int compare(String text1, String text2) {
				return text1.compareToIgnoreCase(text2);
			}
		});
		if (reversOrder == true) {
			Collections.reverse(list);
		}
	}

	/**
	 * Saves the first visible adapter position and that row's pixel offset, usually zero or
	 * negative, with a synchronous commit. onActivityCreated reads them back into
	 * setSelectionFromTop.
	 */
	@Override
	public void onPause() {

		SharedPreferences.Editor editor = myData.edit();
		int start = expListView.getFirstVisiblePosition();
		View v = expListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		Log.d("TESTING", "onPause start " + start + " top " + top);
		editor.putInt("expListIndex", start);
		editor.putInt("expListTop", top);
		editor.commit();
		super.onPause();
	}

	/**
	 * Any editor action on the category field tries to add the category. The field itself is the
	 * toast anchor.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		addCategory(v);
		return false;
	}

	/**
	 * Long presses on the add and choose buttons go to the activity. Returning false leaves the
	 * press unconsumed, so the click can still follow.
	 */
	@Override
	public boolean onLongClick(View v) {
		comm.responedLongClick(v);
		return false;
	}

	/**
	 * No-op base for Animation.AnimationListener, so callers override only onAnimationEnd.
	 */
	public static class AnimationListenerAdapter implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	/**
	 * Implemented by the hosting activity to supply the PackList when originalList is null or
	 * empty.
	 */
	public interface ExpListCommunicator {
		public PackList responedOriginalIsNull();
	}
}
