/*
 * Drives the task-list screen under Robolectric the way a user would. Static helpers open the
 * screen, registering a new list in AlarmDBHelper first if asked, then type and add tasks, find or
 * click rows by name, pick popup-menu items and walk the date picker and its time dialog. Most
 * tests first mark the tutorials as seen in the "toturial" preferences, so showcase overlays do
 * not take the clicks; the last test reopens the tutorial from the menu. Results are checked in
 * the list adapter's views, in AlarmDBHelper and in the shadow AlarmManager.
 */
package com.calleria.tasks;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calleria.tasks.alarm.AlarmDBHelper;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasksListShowTest {

	@After
	public void tearDown() {
		TestSupport.resetParse();
	}

	/**
	 * Moves the main looper's clock forward by 400 ms, so that work posted with a delay up to then
	 * also runs, not only work that is already due.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Adds the list's name as the tasks tab does, then opens the list screen with it. */
	static TasksListShow open(String name, boolean newList) {
		Context ctx = RuntimeEnvironment.getApplication();
		if (newList) {
			AlarmDBHelper h = new AlarmDBHelper(ctx);
			h.addList(name);
			h.close();
		}
		Intent i = new Intent(ctx, TasksListShow.class);
		i.putExtra("task_listName", name);
		// The "mode" extra of 1 is sent only together with a list that was just added.
		if (newList)
			i.putExtra("mode", 1);
		TasksListShow a = Robolectric.buildActivity(TasksListShow.class, i).setup().get();
		// Idling after setup lets work the screen posts while starting finish before the test
		// looks at it.
		idle();
		return a;
	}

	/**
	 * Setting the three flags to false marks the tutorials as seen; job5 reads them with a default
	 * of true, meaning not yet seen.
	 */
	static void tutorialsDone() {
		RuntimeEnvironment.getApplication().getSharedPreferences("toturial", Context.MODE_PRIVATE).edit()
				.putBoolean(TasksListShow.TUTORIAL_MAIN, false).putBoolean(TasksListShow.TUTORIAL_QUICK_ADD, false)
				.putBoolean(TasksListShow.TUTORIAL_EDIT_ITEM, false).commit();
	}

	static void add(TasksListShow a, String name) {
		((EditText) a.findViewById(R.id.tlf_etTaskName)).setText(name);
		// The add button both creates a task and, after a row has been clicked, saves the edit to
		// it (job4 relies on this).
		a.findViewById(R.id.tlf_ibAddTask).performClick();
		idle();
	}

	static ListView list(TasksListShow a) {
		return (ListView) a.findViewById(R.id.tlf_lvTasks);
	}

	/**
	 * Builds a new view for each position, with a null convertView, and compares the shown name
	 * text. It returns null when no row matches, and tests use that to check that a row is absent.
	 */
	static View row(TasksListShow a, String name) {
		ListView lv = list(a);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			if (((TextView) r.findViewById(R.id.tlf_tvTaskName)).getText().toString().equals(name))
				return r;
		}
		return null;
	}

	/**
	 * Matches on the TaskItem model rather than on views, and clicks every matching position,
	 * passing the position as the id as well.
	 */
	static void clickRow(TasksListShow a, String name) {
		ListView lv = list(a);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((TaskItem) lv.getAdapter().getItem(i)).taskName.equals(name))
				lv.performItemClick(null, i, i);
		idle();
	}

	/**
	 * Opens the popup from the menu button and runs the chosen item as if it had been tapped.
	 */
	static void menu(TasksListShow a, int id) {
		a.findViewById(R.id.bTask_Menu).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		p.getMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** In the date picker: next month, day 15, then the time picker at 10:30. */
	static void pickDateAndTime(TasksListShow a) {
		View dp = a.findViewById(R.id.dp_gvDays);
		assertNotNull(dp);
		a.findViewById(R.id.dp_bNextMonth).performClick();
		GridView gv = (GridView) dp;
		for (int i = 0; i < gv.getAdapter().getCount(); i++)
			if ("15".equals(gv.getAdapter().getItem(i)))
				gv.performItemClick(null, i, i);
		a.findViewById(R.id.dp_bSetTime).performClick();
		idle();
		// The newest dialog at this point is the time dialog opened by dp_bSetTime.
		Dialog d = ShadowDialog.getLatestDialog();
		TimePicker tp = (TimePicker) d.findViewById(R.id.tpSetTime);
		tp.setCurrentHour(10);
		tp.setCurrentMinute(30);
		d.findViewById(R.id.bTimeSet_ok).performClick();
		idle();
		// The OK button closes the picker and commits the date and time; callers then check that
		// dp_gvDays is gone.
		a.findViewById(R.id.dp_bOk).performClick();
		idle();
	}

	/**
	 * Mirrors pickDateAndTime. On 31 January, adding a month gives 28 February and day 15 then
	 * gives 15 February at 10:30. Milliseconds are not cleared, so callers compare in whole
	 * minutes.
	 */
	static Calendar expected() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 30);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	@Test
	public void job1_quickAddAndTimedTask() {
		tutorialsDone();
		TasksListShow a = open("Home1", true);
		add(a, "Milk");
		assertEquals(1, list(a).getAdapter().getCount());
		// A task without a time hides its time row.
		assertEquals(View.GONE, row(a, "Milk").findViewById(R.id.tlf_lLTime).getVisibility());

		// "Pick a date" (the two-argument form, as Robolectric's one-argument form reports the choice twice)
		((Spinner) a.findViewById(R.id.tlf_sTaskTime)).setSelection(1, false);
		idle();
		pickDateAndTime(a);
		// The picker's day grid is gone once OK has been pressed.
		assertNull(a.findViewById(R.id.dp_gvDays));
		add(a, "Dentist");
		View r = row(a, "Dentist");
		assertEquals(View.VISIBLE, r.findViewById(R.id.tlf_lLTime).getVisibility());
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		assertEquals(expected().getTimeInMillis() / 60000, shadowOf(am).getNextScheduledAlarm().triggerAtTime / 60000);

		// A second screen reads the list back from the database, which shows that both tasks and
		// the timed task's 10:30 were saved.
		TasksListShow b = open("Home1", false);
		assertEquals(2, list(b).getAdapter().getCount());
		assertEquals(View.VISIBLE, row(b, "Dentist").findViewById(R.id.tlf_lLTime).getVisibility());
		String shown = ((TextView) row(b, "Dentist").findViewById(R.id.tlf_tvTaskTime)).getText().toString();
		assertTrue(shown, shown.contains("10:30"));
	}

	@Test
	public void timePickerMinutesWrapBothWays() {
		tutorialsDone();
		TasksListShow a = open("Home6", true);
		((Spinner) a.findViewById(R.id.tlf_sTaskTime)).setSelection(1, false);
		idle();
		a.findViewById(R.id.dp_bSetTime).performClick();
		idle();
		TimePicker tp = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.tpSetTime);
		// the minutes wrap from 59 to 00 and from 00 back to 59
		for (int minute : new int[] { 59, 0, 59 })
			tp.setCurrentMinute(minute);
		// Going 59, then 0, then back to 59 must end at 59.
		assertEquals(59, (int) tp.getCurrentMinute());
	}

	@Test
	public void emptyNameRefused() {
		tutorialsDone();
		TasksListShow a = open("Home0", true);
		// A name made only of spaces is refused: it appears neither in the adapter nor in the
		// database.
		add(a, "  ");
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals(0, new AlarmDBHelper(a).getTasksList("Home0").size());
	}

	/**
	 * Answers every query with the same three-value row, whatever the URI or selection.
	 */
	public static class Contacts extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { 1, "Dana", "555-0101" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void job2_repeatAndContact() {
		tutorialsDone();
		// Registered under "com.android.contacts", so the contact picker lists Dana.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		TasksListShow a = open("Home2", true);
		add(a, "Gym");
		clickRow(a, "Gym");
		a.findViewById(R.id.tlf_ibSetRepeat).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.rWeekly).performClick();
		// Monday and Friday are ticked under weekly; the stored task must then report days 1 and 5
		// and not day 0.
		d.findViewById(R.id.cbMonday).performClick();
		d.findViewById(R.id.cbFriday).performClick();
		d.findViewById(R.id.bTimeSet_ok).performClick();
		idle();
		a.findViewById(R.id.tlf_ibSetContact).performClick();
		idle();
		Dialog cd = ShadowDialog.getLatestDialog();
		ListView cl = (ListView) cd.findViewById(R.id.cs_lvContacts);
		// Choosing the first entry copies the contact's name to the row and the number 555-0101 to
		// the task.
		cl.performItemClick(null, 0, 0);
		idle();
		View r = row(a, "Gym");
		assertEquals(View.VISIBLE, r.findViewById(R.id.tlf_ivRepeat).getVisibility());
		assertEquals("Dana", ((TextView) r.findViewById(R.id.tlf_tvContact)).getText().toString());

		TaskItem t = new AlarmDBHelper(a).getTasksList("Home2").getTasksLists().get(0);
		assertEquals(TaskItem.REPEAT_WEEKLY, t.repeatMode);
		assertTrue(t.getRepeatingDay(1) && t.getRepeatingDay(5) && !t.getRepeatingDay(0));
		assertEquals("555-0101", t.phoneNum);

		// Reopening the repeat dialog and choosing yearly replaces the weekly setting on the same
		// task.
		a.findViewById(R.id.tlf_ibSetRepeat).performClick();
		idle();
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.rYearly).performClick();
		d.findViewById(R.id.bTimeSet_ok).performClick();
		idle();
		assertEquals(TaskItem.REPEAT_YEARLY, new AlarmDBHelper(a).getTasksList("Home2").getTasksLists().get(0).repeatMode);
	}

	@Test
	public void job3_finishArchiveToday() {
		tutorialsDone();
		// A task in another list shows that the "today" view gathers tasks across lists.
		TasksListShow other = open("Other3", true);
		add(other, "Call bank");
		TasksListShow a = open("Home3", true);
		add(a, "Bread");
		add(a, "Eggs");
		row(a, "Bread").findViewById(R.id.tlf_cbFinished).performClick();
		a.findViewById(R.id.ibTaskDeleteChecked).performClick();
		// Deleting checked tasks asks for confirmation, and the finished task is moved to the
		// archive rather than removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals(1, new AlarmDBHelper(a).getArchiveAlarms("Home3").size());

		menu(a, R.id.ShowArchivedItems);
		assertNotNull(row(a, "Bread"));
		assertEquals(1, list(a).getAdapter().getCount());
		// Back from the archive view returns to the list instead of finishing the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(a.isFinishing());
		assertNotNull(row(a, "Eggs"));

		menu(a, R.id.ShowAllTodayTasks);
		assertNotNull(row(a, "Call bank"));
		assertNotNull(row(a, "Eggs"));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertNull(row(a, "Call bank"));

		// Choosing the archive view twice in a row must end on the normal list, with Eggs visible.
		menu(a, R.id.ShowArchivedItems);
		menu(a, R.id.ShowArchivedItems);
		assertNotNull(row(a, "Eggs"));
	}

	@Test
	public void finishedTasksOfEarlierDaysAreArchivedNotListed() {
		tutorialsDone();
		AlarmDBHelper db = new AlarmDBHelper(RuntimeEnvironment.getApplication());
		// A finished task dated yesterday and last updated two days ago is written straight to the
		// database before the list is opened.
		TaskItem done = new TaskItem();
		done.taskName = "Old bread";
		done.setFinished(true);
		done.taskTime.add(Calendar.DATE, -1);
		done.lastUpdated.add(Calendar.DATE, -2);
		db.createAlarm(done, "Home7");
		TasksListShow a = open("Home7", true);
		menu(a, R.id.ShowAllTodayTasks);
		assertNull(row(a, "Old bread"));
		assertEquals(1, db.getArchiveAlarms("Home7").size());

		// the first row read when the lists load
		done.taskName = "Old milk";
		db.createAlarm(done, "Zz");
		CalleRiaActions.setupTaskLists(a);
		assertEquals(0, StaticData.tLists.get("Zz").size());
		assertEquals(1, db.getArchiveAlarms("Zz").size());
	}

	@Test
	public void repeatAndTimeDialogsCloseWhenTheScreenTurns() {
		tutorialsDone();
		// Opening once registers "Home8"; the separate controller below is kept so that it can be
		// recreated.
		open("Home8", true);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TasksListShow.class).putExtra("task_listName", "Home8");
		ActivityController<TasksListShow> c = Robolectric.buildActivity(TasksListShow.class, i).setup();
		add(c.get(), "Gym");
		clickRow(c.get(), "Gym");
		c.get().findViewById(R.id.tlf_ibSetRepeat).performClick();
		idle();
		// Recreating the activity acts like a screen rotation; the tagged dialog fragments must
		// not come back.
		c.recreate();
		idle();
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("repeat"));

		((Spinner) c.get().findViewById(R.id.tlf_sTaskTime)).setSelection(1, false);
		idle();
		c.get().findViewById(R.id.dp_bSetTime).performClick();
		idle();
		c.recreate();
		idle();
		assertNull(c.get().getSupportFragmentManager().findFragmentByTag("timePicker"));
	}

	@Test
	public void job4_editNameAndTime() {
		tutorialsDone();
		TasksListShow a = open("Home4", true);
		add(a, "Pay rent");
		clickRow(a, "Pay rent");
		EditText et = (EditText) a.findViewById(R.id.tlf_etTaskName);
		assertEquals("Pay rent", et.getText().toString());
		a.findViewById(R.id.tlf_ibSetTime).performClick();
		idle();
		// a second tap on the time button closes the picker again
		a.findViewById(R.id.tlf_ibSetTime).performClick();
		idle();
		assertNull(a.findViewById(R.id.dp_gvDays));
		a.findViewById(R.id.tlf_ibSetTime).performClick();
		idle();
		pickDateAndTime(a);
		// Adding after clicking the row renames the existing task, so the list still has one task
		// and it now carries the time that was picked.
		add(a, "Pay the rent");
		TaskItem t = new AlarmDBHelper(a).getTasksList("Home4").getTasksLists().get(0);
		assertEquals("Pay the rent", t.taskName);
		assertTrue(t.timerOn);
		assertEquals(expected().getTimeInMillis() / 60000, t.taskTime.getTimeInMillis() / 60000);
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
	}

	/**
	 * Looks through the content view's children for a ShowcaseView that is still showing.
	 */
	static boolean tutorialShowing(TasksListShow a) {
		ViewGroup decor = (ViewGroup) a.findViewById(android.R.id.content);
		for (int i = 0; i < decor.getChildCount(); i++)
			if (decor.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) decor.getChildAt(i)).isShowing())
				return true;
		return false;
	}

	@Test
	public void job5_tutorialFromMenu() {
		tutorialsDone();
		TasksListShow a = open("Home5", true);
		menu(a, R.id.ShowTaskTutorial);
		assertTrue(tutorialShowing(a));
		// While the tutorial is showing, the add button is disabled.
		assertFalse(a.findViewById(R.id.tlf_ibAddTask).isEnabled());
		// Four presses of the showcase button step through to the end of the main tutorial.
		for (int i = 0; i < 4; i++) {
			a.findViewById(R.id.showcase_button).performClick();
			idle();
		}
		assertFalse(tutorialShowing(a));
		assertTrue(a.findViewById(R.id.tlf_ibAddTask).isEnabled());
		SharedPreferences prefs = a.getSharedPreferences("toturial", Context.MODE_PRIVATE);
		// After the main tutorial ends its flag is stored as false, so the default of true is not
		// returned.
		assertFalse(prefs.getBoolean(TasksListShow.TUTORIAL_MAIN, true));

		// the first quick add after it shows its own step
		add(a, "Tea");
		assertTrue(tutorialShowing(a));
		assertFalse(prefs.getBoolean(TasksListShow.TUTORIAL_QUICK_ADD, true));
	}
}
