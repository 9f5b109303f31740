/*
 * Robolectric tests for the home-screen widget, built from tasks stored through AlarmDBHelper and
 * creatAlarm. Each test creates the widget through ShadowAppWidgetManager, then gets
 * WidgetService's factory with the service intent that the widget set on its list. rows applies
 * each RemoteViews and reads the name shown in it. Rows run in this order: a "Today" header with
 * the date, "This week", then "Later". Today's unfinished tasks come before its finished ones.
 * click lays the rows out in the widget's ListView and clicks a row or one of its buttons. The
 * test then reads the activity that MyWidget started.
 */
package com.calleria.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksListShow;
import com.calleria.tasks.alarm.AlarmDBHelper;
import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.MyWidget;
import com.norlavex.calleria.R;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget as a launcher runs it: MyWidget builds the widget, WidgetService's factory
 * (ListProvider) gives the rows, and row clicks come back to MyWidget through the click template.
 * Weeks start on Monday in this locale, so "this week" holds tomorrow whatever day the test runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rGB")
public class WidgetTest {

	Context context = RuntimeEnvironment.getApplication();
	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	ShadowAppWidgetManager widgets = shadowOf(manager);

	@Before
	public void setUp() {
		// Lets the views apply under a host view, as the launcher does, so the list gets its adapter.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
	}

	@After
	public void tearDown() {
		// selectedItemId is static and is set when a task opens from the widget, so it is reset
		// after each test.
		MyWidget.selectedItemId = -1;
		TestSupport.resetParse();
	}

	@Test
	public void listsTasksUnderTodayWeekAndLaterWithFinishedLast() {
		addList("Errands");
		addList("Home");
		// "Paid bills" is an hour old and finished, and "Call Dan" is unfinished and due now, so
		// Call Dan must come first. "Water plants" in the Home list is not among the expected
		// rows.
		addTask("Errands", "Paid bills", from(Calendar.HOUR_OF_DAY, -1), true);
		addTask("Errands", "Call Dan", from(Calendar.MINUTE, 0), false);
		addTask("Errands", "Dentist", tomorrowNoon(), false);
		addTask("Errands", "Trip", from(Calendar.DATE, 30), false);
		addTask("Home", "Water plants", from(Calendar.MINUTE, 0), false);

		// createWidget runs MyWidget's update, which builds the views that factory() reads.
		int widgetId = widgets.createWidget(MyWidget.class, R.layout.widget);

		assertEquals(Arrays.asList(today(), "Call Dan", "Paid bills", "This week", "Dentist", "Later", "Trip"),
				rows(factory(widgetId)));
	}

	@Test
	public void taskAddedShowsAfterUpdateBroadcast() {
		addList("Calls");
		addTask("Calls", "Call Dan", from(Calendar.MINUTE, 0), false);
		addTask("Calls", "Trip", from(Calendar.DATE, 30), false);
		int widgetId = widgets.createWidget(MyWidget.class, R.layout.widget);
		RemoteViewsFactory factory = factory(widgetId);
		// "This week" appears even with no task under it; the header is shown when empty.
		assertEquals(Arrays.asList(today(), "Call Dan", "This week", "Later", "Trip"), rows(factory));

		addTask("Calls", "Call Ann", tomorrowNoon(), false);
		// The update MissedCallFragment sends; MyWidget tells the host the data changed.
		Intent update = new Intent(context, MyWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
				manager.getAppWidgetIds(new ComponentName(context, MyWidget.class)));
		context.sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
		factory.onDataSetChanged();

		assertEquals(Arrays.asList(today(), "Call Dan", "This week", "Call Ann", "Later", "Trip"), rows(factory));
	}

	@Test
	public void rowButtonsCallAndNavigate() {
		addList("Visits");
		TaskItem item = new TaskItem();
		item.taskName = "Visit Dan";
		item.setContactName("Dan");
		item.setPhoneNum("5551234");
		item.setLocation("32.1", "34.8", "Office");
		// The task keeps its default time and has no timer set. Position 1 is its row, just after
		// the "Today" header at 0.
		new AlarmManagerBroadcast().creatAlarm(context, item, "Visits");
		int widgetId = widgets.createWidget(MyWidget.class, R.layout.widget);
		RemoteViewsFactory factory = factory(widgetId);

		click(widgetId, factory, 1, R.id.ibCallContact_Widget);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());

		click(widgetId, factory, 1, R.id.ibNavigate_Widget);
		Intent navigate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, navigate.getAction());
		// The navigation link keeps the coordinates as entered and adds the place name as a query.
		assertEquals("geo:32.1,34.8?q=32.1,34.8 (Office)", navigate.getDataString());
	}

	@Test
	public void rowClickOpensTask() {
		addList("Errands");
		long id = addTask("Errands", "Call Dan", from(Calendar.MINUTE, 0), false);
		int widgetId = widgets.createWidget(MyWidget.class, R.layout.widget);
		RemoteViewsFactory factory = factory(widgetId);

		click(widgetId, factory, 1, R.id.rlWidgetRow);

		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TasksListShow.class.getName(), open.getComponent().getClassName());
		assertEquals("edit_item", open.getAction());
		// The item_id extra must be the id that creatAlarm returned for the task.
		assertEquals(id, open.getLongExtra("item_id", -1));
		assertEquals("Errands", open.getStringExtra("task_listName"));
		TasksListShow screen = Robolectric.buildActivity(TasksListShow.class, open).setup().get();
		assertEquals("Call Dan", ((TextView) screen.findViewById(R.id.tlf_etTaskName)).getText().toString());
		// The refreshed widget marks the opened task.
		factory.onDataSetChanged();
		// Opening the task sets the selected id, so the refreshed row shows its selection marker.
		assertEquals(View.VISIBLE, factory.getViewAt(1).apply(context, null).findViewById(R.id.ivSelectedWidget).getVisibility());
	}

	private void addList(String name) {
		AlarmDBHelper helper = new AlarmDBHelper(context);
		helper.addList(name);
		helper.close();
	}

	private long addTask(String list, String name, Calendar time, boolean finished) {
		TaskItem item = new TaskItem();
		item.taskName = name;
		item.taskTime = time;
		// The timer is on only for times strictly later than this check. A from(MINUTE, 0) task is
		// made just before it, so it gets no timer.
		item.timerOn = time.after(Calendar.getInstance());
		item.setFinished(finished);
		return new AlarmManagerBroadcast().creatAlarm(context, item, list);
	}

	private static Calendar from(int field, int amount) {
		Calendar time = Calendar.getInstance();
		time.add(field, amount);
		return time;
	}

	private static Calendar tomorrowNoon() {
		// Only the hour is set, so the minutes and seconds stay as at the call.
		Calendar time = from(Calendar.DATE, 1);
		time.set(Calendar.HOUR_OF_DAY, 12);
		return time;
	}

	private String today() {
		// Matches the header text, the word "Today" plus the date in the app's format.
		return "Today " + CalleRiaActions.getDateFormat(context).format(System.currentTimeMillis());
	}

	/** The factory the host gets for the widget's list, with the calls the host makes on connecting. */
	private RemoteViewsFactory factory(int widgetId) {
		ListView list = (ListView) widgets.getViewFor(widgetId).findViewById(R.id.widget_list);
		// Reads ListView's private mRemoteAdapter by reflection to get the service intent that the
		// widget's RemoteViews set. That same intent is then handed to WidgetService.
		RemoteViewsAdapter adapter = ReflectionHelpers.getField(list, "mRemoteAdapter");
		RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
				.onGetViewFactory(adapter.getRemoteViewsServiceIntent());
		// onCreate and then onDataSetChanged, in the order a host calls them after connecting.
		// rows() and click() rely on both having run.
		factory.onCreate();
		factory.onDataSetChanged();
		return factory;
	}

	private List<String> rows(RemoteViewsFactory factory) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < factory.getCount(); i++)
			rows.add(((TextView) factory.getViewAt(i).apply(context, null).findViewById(R.id.tvItemName_widget))
					.getText().toString());
		return rows;
	}

	/** Shows the factory's rows in the widget's list, as the host does, and clicks one view of a row. */
	private void click(int widgetId, final RemoteViewsFactory factory, int position, int viewId) {
		ListView list = (ListView) widgets.getViewFor(widgetId).findViewById(R.id.widget_list);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return factory.getCount(); }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = factory.getViewAt(position);
				// Marking a row as a collection child lets its fill-in click intents merge with
				// the list's click template, as in a launcher.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(context, parent);
			}
		});
		// A measure and layout at 480×1600 make the ListView create its child rows. getChildAt
		// then finds only rows that fit on screen.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		View row = list.getChildAt(position);
		// A click on the whole row goes through performItemClick, which fires the template. A
		// button is clicked directly.
		if (viewId == R.id.rlWidgetRow)
			list.performItemClick(row, position, position);
		else
			row.findViewById(viewId).performClick();
		// Idling lets MyWidget handle the click broadcast and start its activity before the test
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
