package com.calleria.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calleria.tasks.alarm.AlarmDBHelper;
import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * TasksListFragment
 *
 * Shows the tasks of one list (mode 0), today's tasks of all lists (mode 1) or the list's
 * archive (mode 2). In mode 0 the bar at the bottom adds a task, with a time picked through the
 * spinner, or edits the task tapped in the list.
 */
public class TasksListFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	public String listName;
	public long editItemId = -1L;
	public TasksLists originalList;
	public ArrayAdapter<TaskItem> listAdapter;
	public int taskMode;
	public boolean animateNewRow, editTutorial, quickAddTutorial;
	/**
	 * 0 nothing edited, 1 a picked time goes to newItem, 2 mItem is edited in the bar.
	 */
	public int editItemMode;
	public TaskItem newItem = new TaskItem(), mItem;
	public EditText newItemName;

	ListView myList;
	View addBar, editButtons;
	ImageButton addItem, setTime, setRepeat, setContact;
	Spinner timeSpinner;
	/**
	 * "No time", "Pick a date" and, once picked, the time of newItem.
	 */
	List<String> spinnerItems;
	ArrayAdapter<String> spinnerAdapter;
	TaskCommunicator comm;

	public TasksListFragment() {
	}

	public TasksListFragment(int mode) {
		taskMode = mode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tasks_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		comm = (TaskCommunicator) getActivity();

		View view = getView();
		myList = (ListView) view.findViewById(R.id.tlf_lvTasks);
		addBar = view.findViewById(R.id.tlf_lLAddBar);
		editButtons = view.findViewById(R.id.tlf_lLEditButtons);
		newItemName = (EditText) view.findViewById(R.id.tlf_etTaskName);
		timeSpinner = (Spinner) view.findViewById(R.id.tlf_sTaskTime);
		addItem = (ImageButton) view.findViewById(R.id.tlf_ibAddTask);
		setTime = (ImageButton) view.findViewById(R.id.tlf_ibSetTime);
		setRepeat = (ImageButton) view.findViewById(R.id.tlf_ibSetRepeat);
		setContact = (ImageButton) view.findViewById(R.id.tlf_ibSetContact);
		addItem.setOnClickListener(this);
		setTime.setOnClickListener(this);
		setRepeat.setOnClickListener(this);
		setContact.setOnClickListener(this);

		spinnerItems = new ArrayList<String>(Arrays.asList(getString(R.string.tlf_no_time), getString(R.string.tlf_pick_date)));
		spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, spinnerItems);
		timeSpinner.setAdapter(spinnerAdapter);
		timeSpinner.setOnItemSelectedListener(this);

		listAdapter = new ArrayAdapter<TaskItem>(getActivity(), R.layout.tasks_list_row) {
			@Override
			public View getView(int position, View row, ViewGroup parent) {
				if (row == null)
					row = LayoutInflater.from(getContext()).inflate(R.layout.tasks_list_row, parent, false);
				final TaskItem item = getItem(position);
				((TextView) row.findViewById(R.id.tlf_tvTaskName)).setText(item.taskName);
				row.findViewById(R.id.tlf_lLTime).setVisibility(item.timerOn ? View.VISIBLE : View.GONE);
				((TextView) row.findViewById(R.id.tlf_tvTaskTime)).setText(CalleRiaActions.getFullDateFormat(getContext()).format(item.taskTime.getTime()));
				row.findViewById(R.id.tlf_ivRepeat).setVisibility(item.repeatMode != TaskItem.REPEAT_DEFAULT ? View.VISIBLE : View.GONE);
				row.findViewById(R.id.tlf_lLContact).setVisibility(item.hasContact() ? View.VISIBLE : View.GONE);
				((TextView) row.findViewById(R.id.tlf_tvContact)).setText(item.contactName);

				CheckBox finished = (CheckBox) row.findViewById(R.id.tlf_cbFinished);
				finished.setChecked(item.isFinished());
				// archived rows have ids of the archive table, so they stay as they are
				finished.setEnabled(taskMode != 2);
				finished.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						item.setFinished(((CheckBox) v).isChecked());
						item.lastUpdated = Calendar.getInstance();
						AlarmDBHelper dbHelper = new AlarmDBHelper(getContext());
						dbHelper.updateAlarm(item);
						dbHelper.close();
					}
				});
				return row;
			}
		};
		myList.setAdapter(listAdapter);
		myList.setOnItemClickListener(this);

		SharedPreferences tutorialData = getActivity().getSharedPreferences("toturial", Context.MODE_PRIVATE);
		editTutorial = tutorialData.getBoolean(TasksListShow.TUTORIAL_EDIT_ITEM, true);
		quickAddTutorial = tutorialData.getBoolean(TasksListShow.TUTORIAL_QUICK_ADD, true);

		resetList();
		// launched to edit a single task
		if (originalList.getTask(editItemId) != null)
			setEditMode(originalList.getTask(editItemId));
	}

	/**
	 * Shows originalList again, by time with the finished tasks last.
	 */
	public void resetList() {
		List<TaskItem> tasks = originalList.getTasksLists();
		sortByDate(tasks, true);
		listAdapter.clear();
		listAdapter.addAll(tasks);
		addBar.setVisibility(taskMode == 0 ? View.VISIBLE : View.GONE);

		if (animateNewRow) {
			animateNewRow = false;
			myList.setTranslationX(-myList.getWidth());
			myList.animate().translationX(0).withEndAction(new Runnable() {
				@Override
				public void run() {
					comm.responedAnimationEnd();
				}
			});
		}
	}

	/**
	 * Slides the rows out, then lets the host switch the list shown.
	 * @param mode - 1 today's tasks, 2 the archive.
	 */
	public void setRemoveAnimation(final int mode) {
		myList.animate().translationX(myList.getWidth()).withEndAction(new Runnable() {
			@Override
			public void run() {
				comm.endAnimation(mode);
			}
		});
	}

	public void setAddItemButtonEbabled(boolean enabled) {
		addItem.setEnabled(enabled);
	}

	/**
	 * Shows the time picked for newItem in the spinner; its alarm is on when that time is ahead.
	 */
	public void setSpinner() {
		newItem.timerOn = newItem.taskTime.after(Calendar.getInstance());
		spinnerItems.subList(2, spinnerItems.size()).clear();
		spinnerItems.add(CalleRiaActions.getFullDateFormat(getActivity()).format(newItem.taskTime.getTime()));
		spinnerAdapter.notifyDataSetChanged();
		timeSpinner.setSelection(2);
	}

	public void resetSpinnerSelection() {
		newItem.timerOn = false;
		timeSpinner.setSelection(0);
	}

	/**
	 * Saves the edited task; its alarm is on when its time is still ahead.
	 */
	public void setTaskTime(TaskItem item) {
		item.timerOn = item.taskTime.after(Calendar.getInstance());
		new AlarmManagerBroadcast().setAlarm(getActivity(), item);
		resetList();
	}

	/**
	 * Edits the item in the bar, or with null goes back to adding tasks.
	 */
	private void setEditMode(TaskItem item) {
		mItem = item;
		editItemMode = item == null ? 0 : 2;
		newItemName.setText(item == null ? "" : item.taskName);
		newItemName.setHint(item == null ? R.string.tlf_add_task : R.string.tlf_edit_task);
		newItemName.requestFocus();
		timeSpinner.setVisibility(item == null ? View.VISIBLE : View.GONE);
		editButtons.setVisibility(item == null ? View.GONE : View.VISIBLE);
		comm.responedEditMode(item != null);

		if (item != null && editTutorial) {
			editTutorial = false;
			showTutorial(newItemName, R.string.tlf_ttl_edit, TasksListShow.TUTORIAL_EDIT_ITEM);
		}
	}

	private void showTutorial(View target, int text, String key) {
		new ShowcaseView.Builder(getActivity(), false).setTarget(new ViewTarget(target))
				.setContentText(getString(text)).setStyle(R.style.CustomShowcaseTheme2).build();
		getActivity().getSharedPreferences("toturial", Context.MODE_PRIVATE).edit().putBoolean(key, false).commit();
	}

	@Override
	public void onClick(View v) {
		if (v == addItem) {
			String name = newItemName.getText().toString().trim();
			if (name.length() == 0)
				return;

			if (editItemMode == 2) {
				mItem.taskName = name;
				setTaskTime(mItem);
				setEditMode(null);
			} else {
				newItem.taskName = name;
				new AlarmManagerBroadcast().creatAlarm(getActivity(), newItem, listName);
				comm.responedSaveAction(newItem);
				newItem = new TaskItem();
				resetSpinnerSelection();
				setEditMode(null);

				if (quickAddTutorial) {
					quickAddTutorial = false;
					showTutorial(timeSpinner, R.string.tlf_ttl_quick_add, TasksListShow.TUTORIAL_QUICK_ADD);
				}
			}
		} else if (v == setTime)
			comm.responedSetTime(mItem);
		else if (v == setRepeat)
			comm.responedSetRepeat(mItem);
		else if (v == setContact)
			comm.responedSetContact();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (taskMode == 0)
			setEditMode(listAdapter.getItem(position));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// "Pick a date": the host's date and time pickers set newItem's time
		if (position == 1) {
			editItemMode = 1;
			comm.responedDateFragment(newItem);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Sorts the tasks by their time.
	 * @param tasks - the tasks to sort, in place.
	 * @param finishedLast - whether the finished tasks come after the others.
	 */
	public static void sortByDate(List<TaskItem> tasks, final boolean finishedLast) {
		Collections.sort(tasks, new Comparator<TaskItem>() {
			@Override
			public int compare(TaskItem lhs, TaskItem rhs) {
				if (finishedLast && lhs.isFinished() != rhs.isFinished())
					return lhs.isFinished() ? 1 : -1;
				return lhs.taskTime.compareTo(rhs.taskTime);
			}
		});
	}

	public interface TaskCommunicator {
		void responedEditMode(boolean editMode);
		void responedItemsSelected(int itemsSelected);
		void responedClickEvent();
		void responedLongClick(View v);
		void responedSaveAction(TaskItem item);
		void responedDateFragment(TaskItem item);
		void responedSetContact();
		void endAnimation(int mode);
		void responedAnimationEnd();
		void responedSetRepeat(TaskItem item);
		void responedSetTime(TaskItem item);
	}
}
