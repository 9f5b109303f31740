/*
 * Robolectric tests for task alarms, plus static helpers that PackAlarmTest also uses. Tasks are
 * stored through AlarmDBHelper and scheduled by AlarmManagerBroadcast. fire replays a scheduled
 * alarm's saved intent into AlarmService and builds the AlarmScreen activity that the service
 * started. stored reads a task back from the database, and alarmFor finds its alarm by component
 * and request code. The tests cover the screen's buttons, its delays, weekly repeats and re-arming
 * at boot, alarms set for a named task, and deleting a list.
 */
package com.calleria.tasks.alarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.calleria.tasks.CallService;
import com.calleria.tasks.TaskItem;
import com.calleria.tasks.TasksListShow;
import com.calleria.tasks.TasksLists;
import com.norlavex.calleria.MainActivity;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Task alarms: set through AlarmManagerBroadcast, fired through the shadow AlarmManager into AlarmService. */
@RunWith(RobolectricTestRunner.class)
public class TaskAlarmTest {

	/**
	 * The Robolectric application; its shadow records started activities and services, which the
	 * tests consume in order.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// Parse state is static, so it is cleared after every test.
		TestSupport.resetParse();
	}

	/** A task of the list due now (its alarm minute has begun), as the tasks screen creates it. */
	static TaskItem newTask(Context context, String listName, String name) {
		// The list row is added before the task, so creatAlarm can store the task under that list.
		AlarmDBHelper db = new AlarmDBHelper(context);
		db.addList(listName);
		db.close();
		TaskItem item = new TaskItem();
		item.taskName = name;
		// timerOn makes creatAlarm schedule an alarm; callers then look it up by item.id.
		item.timerOn = true;
		new AlarmManagerBroadcast().creatAlarm(context, item, listName);
		return item;
	}

	/** The alarm scheduled for the given component and request code, or null. */
	public static ScheduledAlarm alarmFor(Context context, Class<?> target, long requestCode) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Returns the first scheduled alarm whose saved intent targets the class and whose request
		// code matches. For example, pack tests pass a list name's hashCode and task tests pass
		// the task id. Tests assert null to show that an alarm was cancelled.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())
					&& shadowOf(a.operation).getRequestCode() == requestCode)
				return a;
		return null;
	}

	/** Fires the scheduled alarm the way the system does (starts AlarmService) and opens the screen it starts. */
	public static AlarmScreen fire(Context context, ScheduledAlarm alarm) {
		// startCommand(0, 1) means no flags and start id 1.
		Robolectric.buildService(AlarmService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
		// getNextStartedActivity takes the oldest unread start, so a start left unread earlier
		// would be returned here and fail the AlarmScreen check.
		Intent screen = shadowOf((Application) context).getNextStartedActivity();
		assertEquals(AlarmScreen.class.getName(), screen.getComponent().getClassName());
		AlarmScreen activity = Robolectric.buildActivity(AlarmScreen.class, screen).setup().get();
		// Idling runs posted work, such as fragment transactions, before the screen is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Opens and closes a helper of its own on every call and returns a fresh copy of the row. It
	 * returns null once the task is deleted.
	 */
	static TaskItem stored(Context context, long id) {
		AlarmDBHelper db = new AlarmDBHelper(context);
		TaskItem item = db.getAlarm(id);
		db.close();
		return item;
	}

	@Test
	public void firedTaskAlarmShowsTaskAndNotificationAndEndsByTheButtons() {
		TaskItem item = newTask(app, "Home", "Pay rent");
		item.setContactName("Dana");
		item.setPhoneNum("5551234");
		item.setLocation("32.1", "34.8", "Office");
		// setAlarm runs again after the contact and location are set, so the scheduled alarm
		// carries them.
		new AlarmManagerBroadcast().setAlarm(app, item);

		ScheduledAlarm alarm = alarmFor(app, AlarmService.class, item.id);
		AlarmScreen screen = fire(app, alarm);
		assertEquals("Pay rent", ((TextView) screen.findViewById(R.id.alarm_screen_title)).getText().toString());
		assertEquals("Dana", ((TextView) screen.findViewById(R.id.tvAlarmContact)).getText().toString());
		assertEquals("Office", ((TextView) screen.findViewById(R.id.tvAlarmLocation)).getText().toString());
		// The task notification is looked up under the fixed id 13. Its content intent opens the
		// task's list.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TasksListShow.class.getName(), open.getComponent().getClassName());
		assertEquals("Home", open.getStringExtra("task_listName"));

		screen.findViewById(R.id.ibAlarmCallContact).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234", dial.getDataString());
		assertTrue(screen.isFinishing());

		screen = fire(app, alarm);
		screen.findViewById(R.id.ibAlarmShowLocation).performClick();
		// The coordinates appear with six decimals here, unlike the widget's navigation link.
		assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("geo:32.100000,34.800000"));

		// a recreated screen (rotation) shows its one alarm fragment again
		Intent shown = new Intent(app, AlarmScreen.class).putExtras(shadowOf(alarm.operation).getSavedIntent());
		AlarmScreen turned = Robolectric.buildActivity(AlarmScreen.class, shown).setup().recreate().get();
		assertEquals(1, turned.getSupportFragmentManager().getFragments().size());

		// confirm and dismiss both end a one-time task: stored finished, alarm off
		for (int button : new int[]{R.id.bDialog_Confirm, R.id.bDialog_cancel}) {
			// Each button gets a fresh task, so the first click cannot affect the second check.
			TaskItem task = newTask(app, "Home", "Task " + button);
			fire(app, alarmFor(app, AlarmService.class, task.id)).findViewById(button).performClick();
			assertTrue(stored(app, task.id).isFinished());
			assertFalse(stored(app, task.id).timerOn);
			assertNull(alarmFor(app, AlarmService.class, task.id));
		}
	}

	@Test
	public void delaysFromTheAlarmScreenSaveAndRescheduleTheTask() {
		// The delayed task is due now, so its picker starts at now and next-month gives now plus
		// one month. A pack list's picker starts from the list's alarm time instead.
		Calendar hour = Calendar.getInstance(), hours3 = Calendar.getInstance(), morning = Calendar.getInstance(), picked = Calendar.getInstance();
		hour.add(Calendar.HOUR_OF_DAY, 1);
		hours3.add(Calendar.HOUR_OF_DAY, 3);
		morning.add(Calendar.DAY_OF_MONTH, 1);
		morning.set(Calendar.HOUR_OF_DAY, 9);
		morning.set(Calendar.MINUTE, 0);
		picked.add(Calendar.MONTH, 1);
		int[] buttons = {R.id.ibDelayHour, R.id.ibDelay3Hour, R.id.ibDelayDay, R.id.ibDelayOther};
		Calendar[] expected = {hour, hours3, morning, picked};
		for (int i = 0; i < buttons.length; i++) {
			// A new task per button keeps each delay independent of the ones before it.
			TaskItem task = newTask(app, "Work", "Call back " + i);
			AlarmScreen screen = fire(app, alarmFor(app, AlarmService.class, task.id));
			screen.findViewById(buttons[i]).performClick();
			if (buttons[i] == R.id.ibDelayOther) {
				shadowOf(Looper.getMainLooper()).idle();
				screen.findViewById(R.id.dp_bNextMonth).performClick();
				screen.findViewById(R.id.dp_bOk).performClick();
			}
			TaskItem saved = stored(app, task.id);
			assertTrue(saved.timerOn);
			assertFalse(saved.isFinished());
			// The 2-minute tolerance covers the time between building the expected times and the
			// click.
			assertTrue(Math.abs(saved.taskTime.getTimeInMillis() - expected[i].getTimeInMillis()) < 120000);
			// The stored time and the alarm trigger must agree to the minute.
			assertEquals(saved.taskTime.getTimeInMillis() / 60000, alarmFor(app, AlarmService.class, task.id).triggerAtTime / 60000);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void repeatingTaskIsRearmedWhenItFiresAndEveryAlarmAfterBoot() {
		AlarmDBHelper db = new AlarmDBHelper(app);
		db.addList("Gym");
		TaskItem task = new TaskItem();
		task.taskName = "Swim";
		task.timerOn = true;
		task.repeatMode = TaskItem.REPEAT_WEEKLY;
		// Repeat days are indexed from 0 at Sunday, so DAY_OF_WEEK minus 1 selects today. The next
		// firing after today's is then exactly one week on.
		task.setRepeatingDay(task.taskTime.get(Calendar.DAY_OF_WEEK) - 1, true);
		new AlarmManagerBroadcast().creatAlarm(app, task, "Gym");
		// next is the stored time plus one week. After Confirm, both the stored time and the new
		// trigger must equal it.
		Calendar next = db.getAlarm(task.id).taskTime;
		next.add(Calendar.WEEK_OF_YEAR, 1);

		fire(app, alarmFor(app, AlarmService.class, task.id)).findViewById(R.id.bDialog_Confirm).performClick();
		assertEquals(next.getTimeInMillis() / 60000, alarmFor(app, AlarmService.class, task.id).triggerAtTime / 60000);
		TaskItem saved = db.getAlarm(task.id);
		assertEquals(next.getTimeInMillis(), saved.taskTime.getTimeInMillis());
		assertTrue(saved.timerOn);
		assertFalse(saved.isFinished());

		// a weekly task on every day whose time lies two weeks back rings again tomorrow
		TaskItem old = new TaskItem();
		old.taskName = "Stretch";
		old.timerOn = true;
		old.repeatMode = TaskItem.REPEAT_WEEKLY;
		for (int day = 0; day < 7; day++)
			old.setRepeatingDay(day, true);
		// The task repeats daily and its time lies two weeks back. Today's occurrence at that time
		// has just passed, so boot should arm it for tomorrow at the same minute.
		old.taskTime.add(Calendar.WEEK_OF_YEAR, -2);
		new AlarmManagerBroadcast().creatAlarm(app, old, "Gym");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);

		// a reboot clears the alarm manager; BOOT_COMPLETED sets the alarms again and starts CallService
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Only the weekly task's alarm is cancelled, so the next assertion shows that the boot
		// broadcast set it again.
		am.cancel(alarmFor(app, AlarmService.class, task.id).operation);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling lets the boot receiver run before the alarms are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(next.getTimeInMillis() / 60000, alarmFor(app, AlarmService.class, task.id).triggerAtTime / 60000);
		assertEquals(tomorrow.getTimeInMillis() / 60000, alarmFor(app, AlarmService.class, old.id).triggerAtTime / 60000);
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		db.close();
	}

	@Test
	public void oneTimeAlarmForANamedTaskRingsUnderItsNewId() {
		TasksLists tl = new TasksLists("Trips");
		// -1 is the id given to the task before the alarm is set; the test then reads the real id
		// from the list.
		tl.addTask(new TaskItem(-1, "Pack bags"));
		StaticData.tLists.put("Trips", tl);
		Calendar at = Calendar.getInstance();
		at.add(Calendar.HOUR_OF_DAY, 2);
		new AlarmManagerBroadcast().SetAlarm(app, at.getTimeInMillis(), "Pack bags", "Passports", "Trips", 0);
		// After SetAlarm, the list resolves the name to the task's new id, and the stored row and
		// the alarm both use that id.
		long id = tl.getItemId("Pack bags");
		assertEquals("Passports", stored(app, id).taskDescription);
		assertEquals(at.getTimeInMillis() / 60000, alarmFor(app, AlarmService.class, id).triggerAtTime / 60000);
		assertEquals("Pack bags", tl.getTask(id).taskName);
		// addTime on the named task must succeed once the task is in the list.
		assertTrue(tl.contains("Pack bags") && tl.addTime("Pack bags", at));
		// a task under a known id is not replaced
		assertFalse(tl.addTask(new TaskItem(id, "Other")));
		assertEquals("Pack bags", tl.getTask(id).taskName);
	}

	@Test
	public void deletingATaskListFromTheTasksTabCancelsItsAlarms() {
		TaskItem task = newTask(app, "Errands", "Post office");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test switches to the tasks tab and turns on edit mode, so each row shows its delete
		// button.
		main.findViewById(R.id.bMainTabTasks).performClick();
		main.findViewById(R.id.tbMainEditMode).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lists = (ListView) main.findViewById(R.id.lvTasksLists);
		// The delete button of every row named Errands is pressed, then the confirmation dialog's
		// positive button.
		for (int i = 0; i < lists.getChildCount(); i++)
			if (((TextView) lists.getChildAt(i).findViewById(R.id.tvTasks_MainList_Item)).getText().toString().equals("Errands"))
				lists.getChildAt(i).findViewById(R.id.ibTasks_DeleteItem).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Both the stored row and its alarm must be gone after the deletion.
		assertNull(stored(app, task.id));
		assertNull(alarmFor(app, AlarmService.class, task.id));
	}
}
