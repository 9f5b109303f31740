/*
 * Shows one named task list inside a TasksListFragment and answers that fragment's callbacks,
 * along with those of the time, date, repeat and contact pickers. The list is read from
 * AlarmDBHelper by the name in the intent or the saved state, and kept in originalList. The field
 * item carries the task being edited from one picker callback to the next. The menu toggles the
 * today or archived view in two steps: onMenuItemClick flips a flag and starts the fragment's
 * remove animation, then endAnimation swaps the fragment's list. A ShowcaseView tutorial moves on
 * one step for each click on its button.
 */
package com.calleria.tasks;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calleria.tasks.alarm.AlarmDBHelper;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * TasksListShow
 * 
 * This Activity holds all the tasks inside an activity. 
 *
 */

public class TasksListShow extends FragmentActivity implements TasksListFragment.TaskCommunicator,
                                TimePickerFragment.TimePickerCommunicator,DatePickerFragment.DatePickerCommunicator,
                                                        View.OnClickListener , PopupMenu.OnMenuItemClickListener, RepeatFragment.RepeatCommunicator {

    final String TAG = "TLS";

    ImageButton deleteCheched;
    ImageButton menu;

    /**
     * The one list fragment, found by KEY_TASKLIST or created in addFrament; most callbacks
     * dereference it without a null check.
     */
    TasksListFragment tlFragment;
    
    /**
     * Fragment tags. KEY_TIMEPICKER tags both the TimePickerFragment dialog and the
     * DatePickerFragment added in responedDateFragment, so a lookup by this tag finds whichever of
     * the two is present.
     */
    final String KEY_TASKLIST = "taskListShow" ,KEY_FULLEDIT = "editTask", KEY_TIMEPICKER = "timePicker", KEY_SETREPEAT = "repeat";
    final String KEY_SETALARM ="set alarm", KEY_SETCONTACT = "set contact";
    String listName;
    /**
     * Tasks of listName as last read from the database; the fragment is pointed back at this list
     * whenever the normal view is restored.
     */
    TasksLists originalList = new TasksLists();
    /**
     * Which alternate view the fragment shows; endAnimation clears the other flag when it shows
     * one of them.
     */
    boolean showingTodayTasks = false, showingArchivedTasks = false;

    /**
     * Lets the first onResume skip the reload, because onCreate has just read the list.
     */
    boolean isFirstBuild = true;

    FragmentManager fManager ;

    DatePickerFragment dpf;
    TextView title;
    String edit_title;

    /**
     * SharedPreferences keys for the three tutorials; true means that tutorial should still be
     * shown.
     */
    public static final String TUTORIAL_MAIN = "task_main", TUTORIAL_EDIT_ITEM = "task_quick_edit", TUTORIAL_QUICK_ADD = "task_quick" ;

    ShowcaseView scView;
    SharedPreferences tutorialData;
    /**
     * Step of the main tutorial, 0 to 3, raised by one on each showcase button click and reset to
     * 0 from the menu.
     */
    int counter = 0;
    boolean isHebrewLocale = false;

    ContactSetFragment contactSetFragment;

    /**
     * Stays -1 unless the activity was started with action edit_item.
     */
    long editItemId = -1l;
    /**
     * Task the picker and repeat callbacks act on. It is loaded here for edit_item, otherwise set
     * by responedSaveAction, responedDateFragment or responedSetRepeat.
     */
    TaskItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tasks_listshow);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent i = getIntent();
        String action = i.getAction();

        //check if the Activity was launched to edit a single item
        if (action != null) {
            if (action.equals("edit_item")) {
                editItemId = i.getLongExtra("item_id",-1);
                initialize();

                fManager = getSupportFragmentManager();
                AlarmDBHelper dbHelper = new AlarmDBHelper(this);
                item = dbHelper.getAlarm(editItemId);
            }
        }

        // After recreation the list name comes from the bundle written in onSaveInstanceState.
        // Otherwise the intent must carry extras with task_listName, since getExtras() is
        // dereferenced directly.
        if (savedInstanceState != null) {
            listName = savedInstanceState.getString("listName");
            CalleRiaActions.setupTaskLists(getBaseContext());
        } else
            listName = getIntent().getExtras().getString("task_listName");

        AlarmDBHelper dbHelper = new AlarmDBHelper(this);
        originalList = dbHelper.getTasksList(listName);
        dbHelper.close();
        StaticData.endTime = System.currentTimeMillis();

        // No stored list by this name: an empty TasksLists is created and registered in
        // StaticData.tLists under the same name.
        if (originalList == null) {
            originalList = new TasksLists(listName);
            StaticData.tLists.put(listName, originalList);
        }

        // On the edit_item path this runs a second time; it only looks up the same views again and
        // sets the same listeners.
        initialize();

        fManager = getSupportFragmentManager();
        // addFrament needs fManager, listName and originalList already set, because a new fragment
        // receives all of them.
        addFrament();
        title.setText(listName);

        // The default of true makes the main tutorial run until toturialEnd stores false under
        // TUTORIAL_MAIN.
        tutorialData = getSharedPreferences("toturial", Context.MODE_PRIVATE);
        boolean showHelp = tutorialData.getBoolean(TUTORIAL_MAIN, true);
        if (showHelp)
            setShowcaseView();

        // Exact string match, so only the full locale "iw_IL" sets the flag; language "iw" with
        // another or no country gives false.
        isHebrewLocale = Locale.getDefault().toString().equals("iw_IL") ? true : false;

        //clear the Notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels the notification with id 0; onResume cancels the one with id 13.
        mNotificationManager.cancel(0);
    }

    @Override
    protected void onResume() {

        // Later resumes, such as returning from another activity, reload the list from the
        // database and rebuild the fragment's view.
        if (isFirstBuild)
            isFirstBuild = false;
        else {
            Log.d("TAG", "on resume");
            AlarmDBHelper dbHelper = new AlarmDBHelper(this);

            originalList = dbHelper.getTasksList(listName);
            dbHelper.close();

            // The fragment keeps its own reference, so the new list must be assigned before
            // resetList.
            tlFragment.originalList = originalList;
            tlFragment.resetList();
        }

        //clear the notification
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(13);

        super.onResume();
    }

    private void initialize() {
        title = (TextView) findViewById(R.id.tvTask_ListTitle);
        menu = (ImageButton) findViewById(R.id.bTask_Menu);
        deleteCheched = (ImageButton) findViewById(R.id.ibTaskDeleteChecked);
        deleteCheched.setOnClickListener(this);
        menu.setOnClickListener(this);
    }

    /**
     * The showcase is built only once the menu button has been laid out, so its view target has a
     * position.
     */
    private void setShowcaseView() {

        final ViewTreeObserver observer = menu.getViewTreeObserver();
        // tlFragment must already exist here; onCreate calls this only after addFrament.
        if (tlFragment.listAdapter != null)
        	tlFragment.listAdapter.notifyDataSetChanged(); 
        
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
	        @Override
	        public void onGlobalLayout() {
                Log.i("ALARM","tutorial starts");
	            // Removed at once so the showcase is built a single time and not again on each
	            // layout pass.
	            menu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	            
	            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	            lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            // 12 dp in pixels: density 2.0 gives a 24 px margin on every side of the showcase
	            // button.
	            int margin = Float.valueOf(getResources().getDisplayMetrics().density*12).intValue();
	            lps.setMargins(margin,margin, margin, margin);
	
	            scView = new ShowcaseView.Builder(TasksListShow.this,false)
	            	.setOnClickListener(TasksListShow.this)
	                .setContentText(getString(R.string.ttl_task_main_1)+" \""+listName+"\"")
	                .setStyle(R.style.CustomShowcaseTheme2)
	                .build();
	            scView.setButtonText(getString(R.string.next));
	            scView.setButtonPosition(lps);
	            scView.setButtonText(getString(R.string.next));
	            // The add button stays off while the tutorial runs; toturialEnd turns it back on.
	            tlFragment.setAddItemButtonEbabled(false);            
	        }
        });
    }

    /**
     * Turns the add button back on and stores false under the given key, so that tutorial is
     * skipped on the next launch.
     */
    private void toturialEnd(String sharedString) {
        tlFragment.setAddItemButtonEbabled(true);
        SharedPreferences.Editor edit = tutorialData.edit();
        edit.putBoolean(sharedString, false);
        edit.commit();
    }

    @Override
    public void onClick(View v) {

        // Handles three sources: the menu button, the delete button and the tutorial's showcase
        // button.
        if (v == menu) {
            PopupMenu popup = new PopupMenu(this, menu);
            popup.getMenuInflater().inflate(R.menu.tasks_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
        }
        else if (v == deleteCheched) {
            // Removing finished tasks works only in the normal list view, not in the today or
            // archived view.
            if (!showingTodayTasks && !showingArchivedTasks) {
                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setTitle(R.string.delete_checked);
                ab.setMessage(R.string.delete_checked_message);

                ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // removeFinishedTask returns the tasks it took out of the list. Each one
                        // is written to the archive under listName before its alarm row is
                        // deleted.
                        List<TaskItem> itemsToRemove = tlFragment.originalList.removeFinishedTask();

                        AlarmDBHelper dbHelper = new AlarmDBHelper(TasksListShow.this);
                        for (TaskItem item : itemsToRemove) {
                            dbHelper.createArchiveAlarm(item, listName);
                            dbHelper.deleteAlarm(item.id);
                        }
                        dbHelper.close();
                        
                        tlFragment.originalList = originalList;
                        tlFragment.resetList();
                    }
                });
                ab.setNegativeButton(android.R.string.cancel, null);
                ab.show();
            }
        }
        else if (v.getId() == R.id.showcase_button) {
            // Steps: 0 moves the highlight to the delete button, 1 changes only the text, 2 moves
            // it to the menu button, 3 hides it and records the tutorial as done. Any later click
            // only raises counter.
            switch (counter) {
                case 0:
                    scView.setShowcase(new ViewTarget(deleteCheched), true);
                    scView.setContentText(getString(R.string.ttl_task_main_3));
                    break;
                case 1:
                    scView.setContentText(getString(R.string.ttl_task_main_4));
                    scView.setShouldCentreText(false);
                    break;
                case 2:
                    scView.setShowcase(new ViewTarget(menu), true);
                    scView.setContentText(getString(R.string.ttl_task_main_5));
                    break;
                case 3:
                    scView.hide();
                    toturialEnd(TUTORIAL_MAIN);
                    break;
            }
            counter++;
        }
    }


    public void addFrament() {
        // After a configuration change the fragment manager has already re-added the fragment
        // under KEY_TASKLIST, so it is reused rather than added twice.
        Fragment f = getSupportFragmentManager().findFragmentByTag(KEY_TASKLIST);

        if (f == null) {
            // mode 0 shows all the tasks of the list
            tlFragment = new TasksListFragment(0);
            tlFragment.listName = this.listName;
            tlFragment.editItemId = editItemId;
            tlFragment.originalList = originalList;
            
            Log.e("ALARM", " tlgFragment.originalList "+tlFragment.originalList.size());
            FragmentTransaction transaction = fManager.beginTransaction(); 
            transaction.add(R.id.list_fragment_container,tlFragment,KEY_TASKLIST);
            transaction.commit();
        } else {
            tlFragment = (TasksListFragment) f;
            tlFragment.listName = this.listName;
            tlFragment.originalList = originalList;
        }
    }

    /**
     * These fragment callbacks need no handling here.
     */
    @Override
    public void responedEditMode(boolean editMode) {}

    @Override
    public void responedItemsSelected(int itemsSelected) {}

    @Override
    public void responedClickEvent() {}

    @Override
    public void responedLongClick(View v) {}

    @Override
    public void responedTimeFragment(Calendar c) {
        // Stores the time on the current item, then shows the time picker with the same Calendar
        // object.
        item.taskTime = c;
        TimePickerFragment tpf = new TimePickerFragment();
        tpf.show(getSupportFragmentManager(), KEY_TIMEPICKER);
        tpf.calendar = c;
    }

    @Override
    public void responedSaveAction(TaskItem item) {
    	// With a fragment, the saved task is added to originalList and the display is rebuilt.
    	// Without one, the activity closes.
    	if (tlFragment != null) {
            originalList.addTask(item);
            tlFragment.resetList();
            tlFragment.listAdapter.notifyDataSetChanged();
        } else
            finish();

        this.item = item;
    }



    /**
     * Called when the time picker's OK is pressed: the time goes on item, which then becomes the
     * fragment's new item in mode 1 or its edited item mItem otherwise.
     */
    @Override
    public void responedClickedOk(Calendar c, Fragment callingFragment) {
               
    	     item.setTaskTime(c);

            // edit mode 1: a new item is being edited
            if (tlFragment.editItemMode == 1) {
            	tlFragment.newItem = item;
            	tlFragment.setSpinner();
            } else {
                tlFragment.mItem = item;
            	tlFragment.setTaskTime(item);
            }
        }



    @Override
    public void responedTimeSet(Calendar c) {

        // dpf must already exist, which responedDateFragment ensures; the date view is then
        // refreshed from c.
        item.setTaskTime(c);
            dpf._calendar = c;

                dpf.setupTimeView();

            dpf.setGridCellAdapterToDate();

    }

    @Override
    public void responedDateFragment(TaskItem item) {

		// Acts as a toggle: if the date fragment is already shown, the back stack is popped to
		// close it.
		Fragment f = getSupportFragmentManager().findFragmentByTag(KEY_TIMEPICKER);
		
		if (f != null) {
	        getSupportFragmentManager().popBackStack();
		} else {
		    dpf = new DatePickerFragment();		    

		    getSupportFragmentManager().beginTransaction()
		    .setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_right, R.animator.slide_in_from_right, R.animator.slide_out_to_right)
		    .add(R.id.list_fragment_container, dpf, KEY_TIMEPICKER) .addToBackStack(null) .commit();

		    // After layout, the date fragment is sized from the calendar container's top and the
		    // soft keyboard is hidden.
		    final View layout = findViewById(R.id.calendarContainer);
		    layout.bringToFront();
		    final ViewTreeObserver observer = layout.getViewTreeObserver();
		    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){ 

		      @Override
		      public void onGlobalLayout() {
		        observer.removeOnGlobalLayoutListener(this);		        
		        CalleRiaActions.resizeFragment(layout.getTop(), dpf);
		        
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(TasksListShow.this.getWindow().getCurrentFocus()
		                .getWindowToken(), 0);	         
		      }
		    });
		    
		    // The fragment reads the task's time from _calendar, which shares the task's Calendar
		    // object.
		    dpf._calendar = item.getTaskTime();
		    
		}
		this.item = item;

    }

    @Override
    public void responedSetContact() {
    	contactSetFragment = ContactSetFragment.getInstance();
        // The dialog is shown only if no fragment is found under ContactSetFragment.TAG.
        Fragment fr = getSupportFragmentManager().findFragmentByTag(ContactSetFragment.TAG);
        if (fr == null)
            contactSetFragment.show(this.getSupportFragmentManager(), KEY_SETCONTACT);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // animation mode 1: today's tasks, mode 2: archived tasks
        if (item.getItemId() == R.id.ShowAllTodayTasks) {
            if (!showingTodayTasks) {
                tlFragment.setRemoveAnimation(1);
                showingTodayTasks = true;
            } else {
            	tlFragment.setRemoveAnimation(1);
                showingTodayTasks = false;
            }
        } else if (item.getItemId() == R.id.ShowArchivedItems) {
        	if (!showingArchivedTasks) {
        		tlFragment.setRemoveAnimation(2);
        		showingArchivedTasks = true;
        	} else {
        		tlFragment.setRemoveAnimation(2);
        		showingArchivedTasks = false;
        	}
        } else if (item.getItemId() == R.id.ShowTaskTutorial) {
        	// Sets all three tutorial keys back to true, restarts the main tutorial from step 0,
        	// and marks the fragment's two tutorials to run again.
        	resetTasksTutorial(tutorialData);
        	setShowcaseView();
        	
        	tlFragment.editTutorial = true;
	        tlFragment.quickAddTutorial = true;	        
	        counter = 0;
        }
        return false;
    }

    /**
     * Static, so it can reset the tutorials from any SharedPreferences handle without an instance.
     */
    public static void resetTasksTutorial(SharedPreferences tutorialData) {
        SharedPreferences.Editor edit = tutorialData.edit();
        edit.putBoolean(TasksListShow.TUTORIAL_MAIN, true);
        edit.putBoolean(TasksListShow.TUTORIAL_EDIT_ITEM, true);
        edit.putBoolean(TasksListShow.TUTORIAL_QUICK_ADD, true);
        edit.commit();
    }
    
    /**
     * Runs when the fragment's remove animation ends. If the flag for this mode is on, that view's
     * tasks are loaded from the database; if it is off, the fragment returns to originalList with
     * taskMode 0 and the list name as title.
     */
    @Override
    public void endAnimation(int mode) {

        Log.i("ALARM","mode is "+mode+" showingTodayTasks "+showingTodayTasks);
    	TasksLists allTasksList;
    	switch (mode) {
    	case 1:
    		if (showingTodayTasks) {
        		allTasksList = new TasksLists();
        		AlarmDBHelper dbHelper = new AlarmDBHelper(this);
        		// The empty TasksLists made just above is replaced here by the database result.
        		allTasksList = dbHelper.getTodayAlarms();
        		
        		tlFragment.originalList = allTasksList;
            			
        		tlFragment.taskMode = 1;
        		title.setText(R.string.show_today_tasks);
        		tlFragment.animateNewRow =true;
        		
        		tlFragment.resetList();
        		
        		showingArchivedTasks=false;
        		dbHelper.close();
        	} else {
        		tlFragment.taskMode = 0;
            			
        		tlFragment.originalList = originalList;
        		tlFragment.animateNewRow =true;
        		tlFragment.resetList();
        		title.setText(listName);
        	}
    		break;
    	case 2:
    		if (showingArchivedTasks) {
        		allTasksList = new TasksLists();
        		AlarmDBHelper dbHelper = new AlarmDBHelper(this);
        		// Archived tasks are read for this list's name only.
        		allTasksList = dbHelper.getArchiveAlarms(listName);
        		
        		tlFragment.originalList = allTasksList;
            			
        		tlFragment.taskMode = 2;
        		title.setText(R.string.show_archived_tasks);
        		tlFragment.animateNewRow =true;
        		
        		tlFragment.resetList();
        		showingTodayTasks = false;
        		dbHelper.close();
        	} else {
        		tlFragment.taskMode = 0;
    			
        		tlFragment.originalList = originalList;
        		tlFragment.animateNewRow =true;
        		
        		tlFragment.resetList();
        		title.setText(listName);
        	}
    		break;
    		
    	}
    }

    @Override
    public void responedAnimationEnd() {
        // Hides the soft keyboard that the new-item name field may have opened.
        if (tlFragment != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tlFragment.newItemName.getWindowToken(), 0);
        }
    }

    @Override
    public void responedClickedCancel() {

        // Cancelling in new-item mode resets the fragment's spinner selection.
        if (tlFragment.editItemMode == 1)
            tlFragment.resetSpinnerSelection();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	    	
        // Back key: an open date fragment takes the default handling, which pops its back stack
        // entry. Otherwise, with no full-edit fragment open, a today or archived view is closed by
        // animation and the key is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	
            if (tlFragment  == null) {
                finish();
			}
            
            Fragment f = getSupportFragmentManager().findFragmentByTag(KEY_TIMEPICKER);
            
            if (f != null)
                return super.onKeyDown(keyCode, event);
            else if (getSupportFragmentManager().findFragmentByTag(KEY_FULLEDIT) == null) {
                if (showingTodayTasks) {
                    tlFragment.setRemoveAnimation(1);
                    showingTodayTasks = false;
                    return true;
                } else if (showingArchivedTasks) {
                	tlFragment.setRemoveAnimation(1);
                	showingArchivedTasks = false;
                	return true;
                } else
				return super.onKeyDown(keyCode, event);
			} else
				return super.onKeyDown(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Restored at the start of onCreate so the same list is reloaded after recreation.
        outState.putString("listName",listName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void responedSetRepeat(TaskItem item) {
        // The task is handed to the repeat dialog and also kept in item for later callbacks.
        RepeatFragment rf = new RepeatFragment();
        rf.show(getSupportFragmentManager(), KEY_SETREPEAT);
        rf.item = item;
        this.item = item;
    }

    @Override
    public void responedRepeatSet(TaskItem item) {

        // Same split as responedClickedOk: mode 1 stores a new item, otherwise the edited item's
        // time display is refreshed.
        if (tlFragment.editItemMode == 1) {
            tlFragment.newItem = item;
        } else {
            tlFragment.mItem = item;
            tlFragment.setTaskTime(item);
        }
    }

    @Override
    public void responedSetTime(TaskItem item) {
        // Setting a task's time opens or closes the date fragment, as in responedDateFragment.
        responedDateFragment(item);
    }
}
