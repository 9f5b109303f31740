package com.calleria.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksListFragment;
import com.calleria.tasks.TasksLists;
import com.calleria.tasks.alarm.AlarmDBHelper;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.MyWidget;
import com.norlavex.calleria.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Function: {@link RemoteViewsService.RemoteViewsFactory} that supplies the rows of the widget's ListView
 */
public class ListProvider implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Holds task IDs in display order, with the negative values -1, -2 and -3 marking the today,
	 * week and other header rows.
	 */
	private List<Long> listItemList = new ArrayList<Long>();
	private Context context = null;

	TasksLists combinedList;
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, TaskItem> listItems = new HashMap<Long, TaskItem>();
	String listName;



	/**
	 * Function: Constructor for this class
	 * @param context app context
	 * @param intent data from activity
	 */
	public ListProvider(Context context, Intent intent) {
		this.context = context;
		int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		SharedPreferences widgetData = context.getSharedPreferences("widget_data", Context.MODE_PRIVATE);
		// The list name is stored per widget under "task_listName" plus the widget ID; with no
		// entry it is null.
		listName = widgetData.getString("task_listName"+widgetID, null);
		Log.i("NWID", "name onItemClick task_listName"+widgetID + " listName "+ listName);
		populateListItem();
	}


	/**
	 * Function: Populates this ListView items
	 */
	private void populateListItem() {
		// The database is closed only when a list was found, so a missing list leaves it open and
		// the rows empty.
		AlarmDBHelper db = new AlarmDBHelper(context);
		combinedList = db.getTasksList(listName);
		if(combinedList != null){
			sortItems(combinedList);
			db.close();
		}
	}



	/**
	 * Function: Sorts the list items by date and also checks that tasks that are 
	 * finished are displayed on tasks listed after
	 * @param tasksList combined list object
	 */
	public void sortItems(TasksLists tasksList) {
		listItemList = new ArrayList<Long>();
		listItems = tasksList.getTasks();

		//Copy the values to a new list
		List<TaskItem> sortedTasks = new ArrayList<TaskItem>();
		List<Long> checkedLists = new ArrayList<Long>();

		sortedTasks.addAll(listItems.values());

		//order list
		TasksListFragment.sortByDate(sortedTasks, false);


		// The today header always comes first, even when the list is empty.
		listItemList.add((long) -1);

		int stage = 0;
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_WEEK, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.MINUTE, 0);

		Calendar weekEnd = Calendar.getInstance();
		weekEnd.add(Calendar.WEEK_OF_MONTH, 1);
		weekEnd.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		weekEnd.set(Calendar.HOUR_OF_DAY, 0);
		weekEnd.set(Calendar.MINUTE, 0);
		weekEnd.set(Calendar.MINUTE, 0);
		// sectionEnd is the boundary of the current section; an item at or past it closes the
		// section.
		Calendar sectionEnd = tomorrow;

		SimpleDateFormat sdf = CalleRiaActions.getFullDateFormat(context);
		String tomorrowMessage = sdf.format(tomorrow.getTimeInMillis());
		String weekEndMessage = sdf.format(weekEnd.getTimeInMillis());
		for (TaskItem t : sortedTasks){
			Calendar thisTime = t.getTaskTime();
			String thisMessage = sdf.format(thisTime.getTimeInMillis());
			//add on top next week
			if(sectionEnd.compareTo(thisTime) <= 0){
				switch (stage) {
				case 0://today
					Log.i("ALARM", "this time " +thisMessage +" tomorrow "+tomorrowMessage + " weekEnd "+weekEndMessage +" time " + sectionEnd.compareTo(weekEnd));
					// When this item is before the week's end, the week section opens and the
					// week's end becomes the next boundary.
					if(thisTime.compareTo(weekEnd) < 0){
						stage = 1;
						//first get checked items
						if(checkedLists.size() > 0){
							listItemList.addAll(checkedLists);
							checkedLists = new ArrayList<Long>();
						}
						listItemList.add((long) -2);
						sectionEnd = weekEnd;
						break;
					}

					//there is no items on week...
					if(checkedLists.size() > 0){
						listItemList.addAll(checkedLists);
						checkedLists = new ArrayList<Long>();
					}
					// The week section is left empty and case 1 is entered by fall-through to open
					// the later section.
					listItemList.add((long) -2);
				case 1://next week
					//first get checked items
					if(checkedLists.size() > 0){
						listItemList.addAll(checkedLists);
						checkedLists = new ArrayList<Long>();
					}

					listItemList.add((long) -3);
					stage = 2;
					break;
				default:
					break;
				}
			}

			// Finished items wait in checkedLists so they appear after the unfinished items of the
			// same section.
			if(t.isFinished())	
				checkedLists.add(t.id);
			else//display in order
				listItemList.add(t.id);
		}
		//now get checked items
		if(checkedLists.size() > 0)
			listItemList.addAll(checkedLists);



		// Headers of sections no item reached are still added, so all three headers always appear
		// in order.
		if(stage == 0){
			listItemList.add((long) -2);
			listItemList.add((long) -3);
		}
		else if(stage ==1){
			//add later
			listItemList.add((long) -3);
		}
	}

	@Override
	public int getCount() {
		return listItemList.size();
	}

	@Override
	public long getItemId(int position) {
		// IDs are positions, so they are stable only while listItemList does not change between
		// calls.
		return position;
	}
	@Override
	public RemoteViews getViewAt(int position) {
		// position will always range from 0 to getCount() - 1.
		// Construct a RemoteViews item based on the app widget item XML file,
		// and set the text based on the position.
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_list_row);
		TaskItem item = null;
		// Positions run from 0 to getCount() - 1, so this branch is never taken in normal use.
		if(position == getCount())
			row = null;

		else{
			long value = listItemList.get(position);
			String date;
			// Negative values are headers: bold 17sp text with all row icons hidden.
			if(value < 0){//set date text
				if(value == -1){//today
					SimpleDateFormat sdf = CalleRiaActions.getDateFormat(context);
					String todayDate = sdf.format(System.currentTimeMillis());
					date = context.getString(R.string.alarm_show_today) + " "+todayDate;
				}
				else if(value == -2)
					date = context.getString(R.string.alarm_show_week);
				else
					date = context.getString(R.string.alarm_show_other);
				SpannableString s = new SpannableString(date);
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, date.length(), 0);
				row.setTextViewText(R.id.tvItemName_widget, s);
				row.setTextViewTextSize(R.id.tvItemName_widget, TypedValue.COMPLEX_UNIT_SP, 17);
				row.setViewVisibility(R.id.ibNavigate_Widget, View.GONE);
				row.setViewVisibility(R.id.ivTimeRow_Widget, View.GONE);
				row.setViewVisibility(R.id.ibCallContact_Widget, View.GONE);
				row.setViewVisibility(R.id.ivSelectedWidget, View.GONE);
			}
			else{
				row.setTextViewTextSize(R.id.tvItemName_widget, TypedValue.COMPLEX_UNIT_SP, 13);
				item  = combinedList.getTask(value);
				String name = item.taskName;
				row.setTextViewText(R.id.tvItemName_widget, name);

				if(item.getLocation() != null)
					row.setViewVisibility(R.id.ibNavigate_Widget, View.VISIBLE);
				else
					row.setViewVisibility(R.id.ibNavigate_Widget, View.GONE);

				if(item.hasContact())
					row.setViewVisibility(R.id.ibCallContact_Widget, View.VISIBLE);
				else	
					row.setViewVisibility(R.id.ibCallContact_Widget, View.GONE);

				row.setViewVisibility(R.id.ivTimeRow_Widget, View.VISIBLE);
			}
			// Only task rows get click actions; header rows get a fill-in intent on view ID 0 with
			// zeroed extras.
			if(item != null){
				if(MyWidget.selectedItemId == item.id)
					row.setViewVisibility(R.id.ivSelectedWidget, View.VISIBLE);
				else
					row.setViewVisibility(R.id.ivSelectedWidget, View.GONE);

				setUpItem(row, R.id.ibCallContact_Widget, MyWidget.CLICK_CALL, item.id);
				setUpItem(row, R.id.ibNavigate_Widget, MyWidget.CLICK_NAVIGATE, item.id);
				// Only the row click also carries the position, as "item_pos".
				setUpItem(row, R.id.rlWidgetRow, MyWidget.CLICK_LISTVIEW, item.id ,position);
			}
			else{
				setUpItem(row, 0, 0, 0);
			}
		}
		return row;
	}

	/**
	 * The extras are merged into the widget's template PendingIntent, which is why a fill-in
	 * intent is used.
	 */
	private void setUpItem(RemoteViews row, int viewID, int viewTypeKey, long itemID, int position){
		Bundle extras = new Bundle();
		extras.putInt("SELECTED_ITEM", viewTypeKey);
		extras.putLong("item_id", itemID);
		extras.putInt("item_pos", position);
		// below have to use fillInIntent and not Intent.
		Intent intent = new Intent();
		intent.putExtras(extras);
		row.setOnClickFillInIntent(viewID, intent);
	}
	private void setUpItem(RemoteViews row, int viewID, int viewTypeKey, long itemID){
		Bundle extras = new Bundle();
		extras.putInt("SELECTED_ITEM", viewTypeKey);
		extras.putLong("item_id", itemID);
		// below have to use fillInIntent and not Intent.
		Intent intent = new Intent();
		intent.putExtras(extras);
		row.setOnClickFillInIntent(viewID, intent);
	}


	@Override
	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when getViewAt() is slow.) If you
		// return null here, you will get the default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		// Re-reads the list, so tasks added, changed or deleted since show in their places.
		populateListItem();
	}

	@Override
	public void onDestroy() {
	}

}
