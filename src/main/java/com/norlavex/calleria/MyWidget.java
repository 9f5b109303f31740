/*
 * Home-screen widget provider. onUpdate binds each widget's list view to WidgetService for the
 * task list stored under that widget's id, falling back to the first list name. It also gives the
 * rows a broadcast template aimed back at this class. onReceive turns those row broadcasts into a
 * dial screen, a map or the edit screen according to the SELECTED_ITEM code, then asks every
 * widget of this class to reload its rows.
 */
package com.norlavex.calleria;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksListShow;
import com.calleria.tasks.alarm.AlarmDBHelper;
import com.calleria.widget.WidgetService;

import java.util.List;

/**
 * Home-screen widget listing one task list through WidgetService; the row clicks come back here
 * as broadcasts filled in by ListProvider.
 */
public class MyWidget extends AppWidgetProvider {

	/**
	 * The task last opened from a widget row; ListProvider marks its row.
	 */
	public static long selectedItemId = -1;
	/**
	 * These are the codes in the SELECTED_ITEM extra. Any value other than 1 or 2, including 3,
	 * opens the item for editing, while 0 or a missing extra means the broadcast is not a row
	 * click.
	 */
	public static final int CLICK_CALL = 1, CLICK_NAVIGATE = 2, CLICK_LISTVIEW = 3;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		SharedPreferences widgetData = context.getSharedPreferences(StaticData.WIDGET_DATA, Context.MODE_PRIVATE);
		for (int widgetId : appWidgetIds) {
			String listName = widgetData.getString(StaticData.KEY_TASK_LISTNAME + widgetId, null);
			// A widget with no list chosen shows the first task list.
			if (listName == null) {
				AlarmDBHelper db = new AlarmDBHelper(context);
				List<String> names = db.getListsNames();
				db.close();
				if (!names.isEmpty()) {
					listName = names.get(0);
					// The fallback name is stored, so later updates keep this list even if the
					// first name changes. With no lists at all, nothing is stored and the title
					// gets no name.
					widgetData.edit().putString(StaticData.KEY_TASK_LISTNAME + widgetId, listName).commit();
				}
			}

			// The data URI makes each widget's intent distinct, so each gets its own factory.
			Intent intent = new Intent(context, WidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
			views.setTextViewText(R.id.wg_tvTitle, listName);
			views.setRemoteAdapter(R.id.widget_list, intent);
			views.setEmptyView(R.id.widget_list, R.id.wg_tvEmpty);
			views.setPendingIntentTemplate(R.id.widget_list, PendingIntent.getBroadcast(context, 0,
					new Intent(context, MyWidget.class), PendingIntent.FLAG_UPDATE_CURRENT));
			appWidgetManager.updateAppWidget(widgetId, views);
		}
		// One call asks all the widgets just updated to query their factories again.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class still dispatches the regular widget broadcasts such as updates; those
		// carry no SELECTED_ITEM extra and stop at the check below.
		super.onReceive(context, intent);
		int click = intent.getIntExtra("SELECTED_ITEM", 0);
		if (click == 0)
			return;

		AlarmDBHelper db = new AlarmDBHelper(context);
		TaskItem item = db.getAlarm(intent.getLongExtra(StaticData.KEY_ITEM_ID, -1));
		db.close();

		Intent open;
		if (click == CLICK_CALL) {
			open = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.getPhoneNum()));
		} else if (click == CLICK_NAVIGATE) {
			// The same geo URI as the alarm screen's show-location: [0] latitude, [1] longitude, [2] name.
			String[] location = item.getLocation();
			open = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + location[0] + "," + location[1]
					+ "?q=" + location[0] + "," + location[1] + " (" + location[2] + ")"));
		} else {
			// This is set before the refresh below so the rebuilt rows mark this item.
			selectedItemId = item.id;
			open = new Intent(context, TasksListShow.class);
			open.setAction(StaticData.ACTION_EDITITEM);
			open.putExtra(StaticData.KEY_ITEM_ID, item.id);
			open.putExtra(StaticData.KEY_TASK_LISTNAME, item.listName);
		}
		// The activity is started from a receiver's context, which has no task of its own, so a
		// new task is required.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(open);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.notifyAppWidgetViewDataChanged(
				manager.getAppWidgetIds(new ComponentName(context, MyWidget.class)), R.id.widget_list);
	}
}
