/*
 * Shows the user's task lists in a ListView, lets the user create a list by typing a name and
 * tapping the add button or the keyboard's done action, and opens a list screen when a row is
 * tapped. Names are reloaded from CalleRiaActions.loadTasksNames on every resume, and three base
 * names are moved to the top. The shared categories list backs the adapter. Deleting a list asks
 * for confirmation, removes the list through the database helper and static data, then slides the
 * row out and moves the remaining rows into place while the list is disabled. A showcase tutorial
 * advances one step per click, tracked in counter.
 */
package com.norlavex.calleria;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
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

import com.calleria.packing.ExpListFragment;
import com.calleria.tasks.TasksListShow;
import com.calleria.tasks.TasksLists;
import com.calleria.tasks.alarm.AlarmDBHelper;
import com.github.amlcurran.showcaseview.ApiUtils;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TasksFragmant extends Fragment implements OnClickListener,
		OnItemClickListener, OnShowcaseEventListener, OnEditorActionListener {

	final String TAG = "TaskFragment";

	/**
	 * Alpha used to dim the fragment and the tutorial targets while the showcase is shown; 1.0f
	 * restores full opacity.
	 */
	private static final float ALPHA_DIM_VALUE = 0.4f;

	/**
	 * Holds the list names in display order. The adapter is built on this same list object, so
	 * removals made through the adapter change it too. Each reload replaces it with a new list.
	 */
	private List<String> categories = new ArrayList<String>();
	RecentListAdapter listAdapter;
	/**
	 * When true, every row shows its delete icon, and row taps no longer open the list.
	 */
	boolean editMode;
	ListView list;
	/**
	 * Holds the top of each visible row before a removal, keyed by the adapter's id for that row's
	 * name, so rows can be animated from their old positions to their new ones. It is emptied
	 * after each pre-draw pass.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Long, Integer> mItemIdTopMap = new HashMap<Long, Integer>();
	EditText newListTitle;
	ImageButton addList;
	boolean mAnimating;
	boolean reversOreder;
	boolean mSwiping;
	boolean mItemPressed;
	float mCurrentX;
	float mCurrentAlpha = 1.0f;

	/**
	 * Durations in milliseconds: MOVE_DURATION for rows sliding into place after a delete,
	 * DELETE_DURATION for the removed row's fade-out.
	 */
	private static final int MOVE_DURATION = 750;
	private static final int DELETE_DURATION = 300;

	MainCommunicator comm;
	CalleRiaActions actions;
	TasksLists tasksLists;

	View titleView, newListTitleView, addListView;
	ShowcaseView scView;
	private final ApiUtils apiUtils;
	/**
	 * Counts clicks on the tutorial; values 0 to 3 pick the next showcase step, and higher values
	 * fall through the switch without changing the tutorial.
	 */
	private int counter = 0;

	public TasksFragmant(){
		actions = new CalleRiaActions();
		tasksLists = new TasksLists();
		apiUtils = new ApiUtils();
	}//constructor

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}//onCreat

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without attaching it to container; its views are looked up later
		// through the activity.
		return inflater.inflate(R.layout.tasks_frag, container, false);
	}//onCreatView

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initialize finds views with getActivity().findViewById, so it must run after the
		// activity's view hierarchy, including this layout, exists.
		initialize();
	}//onActivityCreated

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the names on each resume so lists added or renamed on other screens show up.
		// This call also assigns list, which the next line needs.
		populateListView();
		list.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				// The menu resource must have edit at index 0 and delete at index 1 to match the
				// two handlers below.
				getActivity().getMenuInflater().inflate(R.menu.context_menu_main_task, menu);

				menu.getItem(0).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// info.position is the adapter position, which equals the index in
						// categories because the adapter is backed by that list.
						AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
						Log.i("TESTING", "menu clicked");
						//first option is edit
						String name = categories.get(info.position);
						dialogChangeName(name);
						return false;
					}
				});
				menu.getItem(1).setOnMenuItemClickListener(new OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
						Log.i("TESTING", "delete menu clicked");
						//second option is delete
						View v = list.getChildAt(info.position - list.getFirstVisiblePosition());
						deleteDialog(v);
						return false;
					}
				});
			}
		});
	}//onResume

	private void initialize(){
		newListTitle = (EditText) getActivity().findViewById(R.id.etTasts_TaskListName);
		// A touch makes the field focusable again; returning false lets normal touch handling,
		// such as placing the cursor, continue.
		newListTitle.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setFocusable(true);
				v.setFocusableInTouchMode(true);
				return false;
			}
		});
		newListTitle.setOnEditorActionListener(this);
		addList = (ImageButton) getActivity().findViewById(R.id.ibTasts_AddTaskList);
		addList.setOnClickListener(this);
		// The host activity must implement MainCommunicator, or this cast throws
		// ClassCastException.
		comm = (MainCommunicator) getActivity();
	}//initialize

	public void setShowcaseView() {
		// The tutorial steps through the title, the new-list field and the add button.
		titleView = getActivity().findViewById(R.id.textView1);
		newListTitleView = newListTitle;
		addListView = addList;
		// The tutorial starts on the title view. The fragment is both the click listener and the
		// event listener, so each tap on the showcase button runs onClick and advances counter.
		scView = new ShowcaseView.Builder(getActivity())
		.setTarget(new ViewTarget(getActivity().findViewById(R.id.textView1)))
		.setOnClickListener(this)
		.setShowcaseEventListener(this)
		.build();
		scView.setButtonText(getString(R.string.next));
	}//setShowcaseView

	private void dimView(View view) {
		if (apiUtils.isCompatWithHoneycomb()) {
			view.setAlpha(ALPHA_DIM_VALUE);
		}
	}//dimView

	@Override
	public void onClick(View v){
		if (scView != null) {
			// Step trace: the first click moves the highlight to the new-list field, and the
			// second to the add button. The third clears the target, shows plain text and dims the
			// three views. The fourth hides the showcase and restores full alpha, including the
			// fragment root.
			switch (counter) {
			case 0:
				scView.setShowcase(new ViewTarget(newListTitleView), true);
				break;
			case 1:
				scView.setShowcase(new ViewTarget(addListView), true);

				break;
			case 2:
				scView.setTarget(Target.NONE);
				scView.setContentTitle("Check it out");
				scView.setContentText("You don't always need a target to showcase");
				scView.setButtonText(getString(R.string.close));
				setAlpha(ALPHA_DIM_VALUE, titleView, newListTitleView, addListView);
				break;
			case 3:
				scView.hide();
				setAlpha(1.0f, titleView, newListTitleView, addListView, getView());
				break;
			}
			counter++;
		}
		// This check runs even after the tutorial branch, because nothing above returns early.
		if(v==addList){
			addNewList();
		}//if
	}//onClick

	/**
	 * An empty field shows an alert toast, and a name already in categories shows a duplicate
	 * toast. Otherwise the name is stored through AlarmDBHelper and TasksListShow opens with mode
	 * 1. The duplicate test is exact, case-sensitive string equality.
	 */
	private void addNewList() {
		if(newListTitle.length()!=0){
			String taskListName = newListTitle.getText().toString();
			if(!categories.contains(taskListName)){
				Intent i = new Intent(getActivity(),TasksListShow.class);
				Bundle extras = new Bundle();
				extras.putString("task_listName", taskListName);
				extras.putInt("mode", 1);
				// The field is cleared before the new screen starts, so it is empty when the user
				// comes back.
				newListTitle.setText("");
				tasksLists = new TasksLists(taskListName);
				i.putExtras(extras);
				AlarmDBHelper helper = new AlarmDBHelper(getActivity());
				helper.addList(taskListName);
				helper.close();
				startActivity(i);
			}else{
				//give a message that a list with the same name already exists
				Toast t = Toast.makeText(getActivity(),taskListName+" "+getString(R.string.toast_duplicate_item),Toast.LENGTH_SHORT);
				// Places the toast relative to the name field using the given offsets.
				CalleRiaActions.positionToast(t, newListTitle,getActivity().getWindow(), -30, 10);
				t.show();
			}//if
		}else{
			toasting(getString(R.string.no_list_alert));
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the done action adds a list; returning false leaves the system's default handling
		// of the action in place.
		if(actionId==EditorInfo.IME_ACTION_DONE ){
			addNewList();
		}//if
		return false;
	}

	/**
	 * @param alpha
	 * @param views
	 * goes over recieved views and changes their alpha value
	 */
	private void setAlpha(float alpha, View... views) {
		// Views keep their alpha on API levels where the compatibility check fails.
		if (apiUtils.isCompatWithHoneycomb()) {
			for (View view : views) {
				view.setAlpha(alpha);
			}//for
		}//if
	}

	/**
	 * Replaces categories with freshly loaded names, reorders them and builds a new adapter. This
	 * means the adapter's id map always matches the current positions.
	 */
	private void populateListView(){

		// Clearing first empties the list object that the previous adapter still holds.
		if(categories.size()>0){
			categories.clear();
		}//if

		categories = CalleRiaActions.loadTasksNames(getActivity());
		sortCategories();
		listAdapter = new RecentListAdapter();
		// The ListView is looked up again on every call; onResume depends on this to have list set
		// before it uses it.
		list = (ListView) getActivity().findViewById(R.id.lvTasksLists);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(this);
	}//populateListView

	/**
	 * Moves the base names to the front in the order base1, base2, base3, by inserting base3, then
	 * base2, then base1 at index 0; names that are absent are skipped. Example: [a, base2, b,
	 * base1] becomes [base2, a, b, base1] and then [base1, base2, a, b].
	 */
	private void sortCategories() {
		String base1 = getString(R.string.base_task_1);
		String base2 = getString(R.string.base_task_2);
		String base3 = getString(R.string.base_task_3);
		
		if (categories.contains(base3)) {
			categories.remove(base3);
			categories.add(0, base3);
		}
		if (categories.contains(base2)) {
			categories.remove(base2);
			categories.add(0, base2);
		}
		if (categories.contains(base1)) {
			categories.remove(base1);
			categories.add(0, base1);
		}

	}//sortCategories

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// In edit mode, row taps are ignored, so the delete icon is the only row action.
		if(!editMode){
			String listName = categories.get(position);
			Intent i = new Intent(getActivity(),TasksListShow.class);
			Bundle extras = new Bundle();
			// No mode extra is sent here, unlike a new list, which passes mode 1.
			extras.putString("task_listName", listName);
			i.putExtras(extras);
			startActivity(i);
		}//if
	}

	/**
	 * Adapter over the shared categories list. It maps each name to its index when built, giving
	 * the ids that the delete animation uses to match rows before and after a removal.
	 */
	private class RecentListAdapter extends ArrayAdapter<String> implements OnClickListener{
		/**
		 * The ids are fixed at construction, so removals do not renumber the other names and each
		 * row keeps its id through the animation. Duplicate names would share one entry, with the
		 * last index winning.
		 */
		private HashMap<String, Long> mItemId = new HashMap<String, Long>();
		public RecentListAdapter(){
			// Passing categories makes ArrayAdapter operate on that same list.
			super(getActivity(), R.layout.tasks_mainlist, categories);
			for (int i = 0; i < categories.size(); i++) {
				mItemId.put(categories.get(i), (long) i);
			}//for
		}//constructor

		public View getView(int position, View convertView, ViewGroup parent){
			//make sure we have a view to work
			String name = (String) categories.get(position);

			Log.w(TAG,"task name in building is"+ (String) categories.get(position));

			View itemView = convertView;	
			// Recycled row views are reused; a new one is inflated only when none is offered.
			if(itemView==null){
				itemView = getActivity().getLayoutInflater().inflate(R.layout.tasks_mainlist, parent,false);
			}//if

			ImageView deleteButton = (ImageView) itemView.findViewById(R.id.ibTasks_DeleteItem);

			TextView tv = (TextView) itemView.findViewById(R.id.tvTasks_MainList_Item);
			tv.setText(name);

			if(editMode) {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(this);
				// The delete icon carries its row as its tag, so onClick can hand that row to
				// deleteDialog.
				deleteButton.setTag(itemView);
			} else{
				deleteButton.setVisibility(View.GONE);
			}//if
			// The row's tag is its list name; deleteDialog and the removal animations read it to
			// know which list the row shows.
			itemView.setTag(name);
			return itemView;
		}//getView

		/**
		 * Looks up the id by the name currently at position, so it works only for names that were
		 * present when the adapter was built.
		 */
		private long getListId (final int position){
			String name = getItem(position);
			return mItemId.get(name);
		}

		@Override
		public void onClick(View v) {
			// A delete icon opens the confirmation for its row. Any other view opens the list
			// named by its tag, in the same way as onItemClick.
			if(v.getId()==R.id.ibTasks_DeleteItem){
				View parent = (View) v.getTag();
				deleteDialog(parent);
			}else{
				if(!editMode){
					String name = (String) v.getTag();
					int position = categories.indexOf(name);
					String listName = categories.get(position);
					Intent i = new Intent(getActivity(),TasksListShow.class);
					Bundle extras = new Bundle();
					extras.putString("task_listName", listName);
					i.putExtras(extras);
					startActivity(i);
				}
			}
		}//onClick

	}//class Recent ListAdapter

	public void setLists(List<TasksLists> lists) {
	}//setLists

	/**
	 * listAdapter must already exist, which happens only after onResume. Notifying redraws the
	 * rows so their delete icons appear or hide.
	 */
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		listAdapter.notifyDataSetChanged();
	}//setEditMode

	private void toasting(String s){
		Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
	}

	private void setRemoveAnimation(final View view) {
		// Fades the row out while sliding it right by its own width over DELETE_DURATION. The list
		// stays disabled until a later step turns it back on.
		view.animate().setDuration(DELETE_DURATION).
		alpha(0).translationX(view.getWidth()).
		setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				mSwiping = true;
				mAnimating = true;
				list.setEnabled(false);
			}

			@Override
			public void onAnimationEnd(Animator animation) {

				// ListView reuses row views, so the alpha and translation are reset before the
				// other rows are laid out and animated.
				view.setAlpha(1f);
				view.setTranslationX(0);
				String removeName = (String)view.getTag();
				int removePosition = categories.indexOf(removeName);
				// If the removed row is the only one or the last one, the flags are reset and the
				// list is re-enabled here instead of waiting for a row-move animation.
				if(categories.size()== 1|| removePosition == (categories.size()-1)){
					mSwiping = false;
					mAnimating = false;
					list.setEnabled(true);	
				}
				animateOtherViews(list, view);
			}

		});
	}//setRemoveAnimation

	/**
	 * Records the tops of the visible rows other than the removed one, then removes the name from
	 * the adapter and from storage. On the next pre-draw after relayout, it moves each visible row
	 * from its recorded top to its new top using translationY.
	 */
	private void animateOtherViews(final ListView listview, final View viewToRemove) {

		final int firstVisiblePosition = listview.getFirstVisiblePosition();
		final String removeName = (String) viewToRemove.getTag();

		for (int i = 0; i <listview.getChildCount(); ++i) {
			final View child = listview.getChildAt(i);
			int position = firstVisiblePosition + i;
			long itemId = listAdapter.getListId(position);
			if(child!=viewToRemove)
				mItemIdTopMap.put(itemId, child.getTop());
		}
		final int removePosition = categories.indexOf(removeName);
		// Removing through the adapter also removes the name from categories and triggers the
		// relayout that the pre-draw listener waits for.
		listAdapter.remove(removeName);

		CalleRiaActions.removeList(removeName);
		CalleRiaActions.saveListNames();
		Log.d(TAG, "categories.size() "+ categories.size()+ " removeposition "+ removePosition );
		final ViewTreeObserver observer = listview.getViewTreeObserver();
		observer.addOnPreDrawListener(new OnPreDrawListener() {
			public boolean onPreDraw() {
				// The listener removes itself at once, so it runs for this one layout pass only.
				observer.removeOnPreDrawListener(this);
				Log.d("TESTING", "entered observer");
				boolean firstAnimation = true;
				int firstVisiblePosition = listview.getFirstVisiblePosition();
				for (int i = 0; i < listview.getChildCount(); i++) {

					final View child = listview.getChildAt(i);
					int position = firstVisiblePosition + i;
					long itemId = listAdapter.getListId(position);
					Integer startTop = mItemIdTopMap.get(itemId);
					int top = child.getTop();	

					// After the removal, an empty list or a removed index equal to the new size
					// means the last row was removed, so the list is unlocked without waiting for
					// a move animation.
					if(categories.size()== 0|| removePosition == categories.size()){
						mSwiping = false;
						mAnimating = false;
						list.setEnabled(true);	
					}
					// A row with no recorded top has just scrolled into view because of the
					// removal. It starts one row height plus divider away: below its place for
					// later children, above for the first. Example: a 100px row with a 1px divider
					// at top 300 and i > 0 starts at 401.
					if (startTop == null) {
						int childHeight = child.getHeight() + listview.getDividerHeight();
						startTop = top + (i > 0 ? childHeight : -childHeight);
					}

					// delta is the offset the row starts from before sliding to its new place; a
					// recorded top of 200 and a new top of 100 give 100, so the row starts 100px
					// lower and slides up to 0.
					int delta = startTop - top;
					if (delta != 0) {
						// Animate the child.
						Runnable endAction = null;
						// Only the first moving row gets the end action that re-enables the list;
						// every move uses the same MOVE_DURATION.
						if (firstAnimation) {
							endAction = new Runnable() {
								public void run() {
									mSwiping = false;
									mAnimating = false;
									list.setEnabled(true);
								}
							};
							firstAnimation = false;
						}
						moveView(child, 0, 0, delta, 0, endAction);
					}
				}//for

				mItemIdTopMap.clear();
				// Returning true lets this frame draw.
				return true;
			}//onPreDraw
		});			
	}//animateOtherViews

	@SuppressLint("NewApi")
	private void moveView(final View view, final float startX, final float endX, final float startY, final float endY, Runnable endAction) {
		final Runnable finalEndAction = endAction;

		if (isRuntimePostGingerbread()) {
			view.animate().setDuration(MOVE_DURATION);
			if (startX != endX) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
				// endAction is cleared so that, when both axes move, only the X animator runs it.
				endAction = null;
			}//if
			if (startY != endY) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
				anim.setDuration(MOVE_DURATION);
				anim.start();
				setAnimatorEndAction(anim, endAction);
			}//if
		} else {
			// On older versions, TranslateAnimation moves only the drawn image of the view, not
			// its properties.
			TranslateAnimation translator = new TranslateAnimation(startX, endX, startY, endY);
			translator.setDuration(MOVE_DURATION);
			view.startAnimation(translator);
			// The anonymous listener needs a final variable, and the endAction parameter is not
			// final, so finalEndAction is used instead.
			if (endAction != null) {
				view.getAnimation().setAnimationListener(new ExpListFragment.AnimationListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animation animation) {
						finalEndAction.run();
					}
				});
			}//if
		}//if
	}//moveView

	@SuppressLint("NewApi")
	private void setAnimatorEndAction(final Animator animator, final Runnable endAction) {
		if (endAction != null) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					endAction.run();
				}
			});
		}//if
	}//setAnimatorEndAction

	private boolean isRuntimePostGingerbread() {
		// HONEYCOMB is API level 11, the first with property animators such as ObjectAnimator.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}//isRuntimePostGingerbread

	/**
	 * On OK, loads the list named by the row's tag through AlarmDBHelper and passes it to
	 * deleteListsAlarm. It then drops the name from StaticData.tLists and starts the removal
	 * animation. Cancel closes the dialog without changes.
	 */
	private void deleteDialog(final View parent){

		Builder ab = new AlertDialog.Builder(getActivity());
		ab.setTitle(getString(R.string.toast_delete_list));
		ab.setMessage(getString(R.string.toast_delete_list_message));
		ab.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlarmDBHelper helper = new AlarmDBHelper(getActivity());
				String listName = (String) parent.getTag();
				TasksLists list = helper.getTasksList(listName);
				list.setTaskListName(listName);
				helper.deleteListsAlarm(list);
				helper.close();
				StaticData.tLists.remove(listName);
				setRemoveAnimation(parent);
			}//onClick	
		});//onClickListener
		ab.setNegativeButton(getString(R.string.cancel), null);

		CheckBox cb = new CheckBox(getActivity());
		cb.setText(R.string.dont_show);
		ab.show();
	}//deleteDialog

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {

		// Restores the full opacity of the fragment root that onShowcaseViewShow dimmed.
		getView().setAlpha(1.0f);
	}//onShowcaseViewHide

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
		
	}//onShowcaseViewDidHide

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {
		// Dims the whole fragment while the tutorial is showing.
		dimView(getView());	
	}//onShowcaseViewShow
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}//onCreateContextMenu
	
	/*
	 * this method shows up a dialog where the user is able to change the name of a task list to his liking
	 */
	private void dialogChangeName(final String oldListName) {
		Log.e("TESTING", "testing dialogChangeName task");

		final Builder dialog = new Builder(getActivity());
		final EditText et = new EditText(getActivity());
		et.setText(oldListName);
		et.setSelectAllOnFocus(true);

		dialog.setPositiveButton(android.R.string.ok, null);
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.setView(et);

		final AlertDialog ad = dialog.create();
		ad.show();
		Button ok = ad.getButton(AlertDialog.BUTTON_POSITIVE);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean toDismiss = true;

				// Duplicates are checked against freshly loaded names. Keeping the old name
				// unchanged counts as a duplicate, because it is in that list.
				List<String> listsNames = CalleRiaActions.loadTasksNames(getActivity());
				String newListName = et.getText().toString();

				if(newListName.length()>0){//not empty editText
					if(listsNames.contains(newListName)==false){//no duplacates
						Log.i("ALARM", "changing from "+oldListName+" to "+newListName);

						AlarmDBHelper helper = new AlarmDBHelper(getActivity());
						// The name is changed in the database, and then populateListView reloads
						// the names from CalleRiaActions, re-sorts them and rebuilds the adapter.
						helper.changeListName(oldListName, newListName);
						
						categories.clear();
						categories = helper.getListsNames();
						helper.close();
						populateListView();
					}else{
						Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_duplicate_item), Toast.LENGTH_LONG).show();
						toDismiss = false;
					}//if
				}else{//empty editText
					Toast.makeText(getActivity().getBaseContext(), getString(R.string.toast_no_neme), Toast.LENGTH_LONG).show();
					toDismiss = false;
				}//if
				listAdapter.notifyDataSetChanged();

				if(toDismiss){
					// The keyboard is hidden before dismissing, because the dialog forces it to
					// stay visible while the field has focus.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0); 
					ad.dismiss();
				}//if
			}//onClick
		});//onClickListener

		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Keeps the keyboard up while the field has focus; setSelectAllOnFocus selects the
				// old name so that typing replaces it.
				if (hasFocus)
					ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});//setOnFocusChangeListener
	}//dialogChangeName


}//class TasksFragmant
