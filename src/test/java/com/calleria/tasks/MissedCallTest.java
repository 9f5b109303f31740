/*
 * Checks the whole missed-call path under Robolectric. A fake contacts provider resolves one
 * number to a name. The shadow TelephonyManager moves the CallService from ringing to idle, and
 * the test checks the intent that opens MissedCall. That same intent is then reused to build the
 * screen several times: once to test dialling, and once for each delay button, checking the saved
 * task and the alarm scheduled for it. Parse state is reset after each test.
 */
package com.calleria.tasks;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.calleria.tasks.alarm.AlarmDBHelper;
import com.calleria.tasks.alarm.AlarmService;
import com.norlavex.calleria.R;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Calendar;

import static com.calleria.tasks.alarm.TaskAlarmTest.alarmFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Missed calls: CallService watches the call state and MissedCall turns the call into a reminder task. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

	/**
	 * The application context shared by the database helper and the shadow lookups below.
	 */
	Application app = RuntimeEnvironment.getApplication();

	/** The contacts provider, knowing one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The cursor takes the caller's projection, and the single row supplies two values, so
			// it fits a two-column query.
			MatrixCursor c = new MatrixCursor(projection);
			// Only a URI whose last path segment is exactly 5550001 gets a row; any other number
			// gives an empty cursor.
			if (uri.getLastPathSegment().equals("5550001"))
				c.addRow(new Object[]{1, "Dana"});
			return c;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@After
	public void tearDown() {
		TestSupport.resetParse();
	}

	@Test
	public void unansweredCallOpensMissedCallWhoseButtonsDialOrCreateAReminderTask() {
		// Registering under ContactsContract.AUTHORITY routes the app's contact lookups to the
		// fake provider above.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		AlarmDBHelper db = new AlarmDBHelper(app);
		// "Home" is added before "Calls", so "Calls" is not the first list and choosing it in the
		// spinner later is a real selection.
		db.addList("Home");
		db.addList("Calls");

		ServiceController<CallService> service = Robolectric.buildService(CallService.class).create();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(TelephonyManager.class);
		// Ringing followed by idle, with no off-hook state in between, is the unanswered sequence
		// the service must treat as missed.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550001");
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Running the main looper lets the call-state callbacks finish and start the activity
		// before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(MissedCall.class.getName(), call.getComponent().getClassName());
		assertEquals("Dana", call.getStringExtra("call_contact"));
		service.destroy();

		// The Confirm button must fire ACTION_DIAL with a tel: URI for the caller's number and
		// then finish the screen.
		MissedCall screen = Robolectric.buildActivity(MissedCall.class, call).setup().get();
		assertTrue(((TextView) screen.findViewById(R.id.tvAlarmContact)).getText().toString().endsWith(": Dana"));
		screen.findViewById(R.id.bDialog_Confirm).performClick();
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550001", dial.getDataString());
		assertTrue(screen.isFinishing());

		// Expected times are taken just before the clicks: now plus 15 minutes, 1 hour and 3
		// hours, and tomorrow at 09:00 with the current seconds left as they are.
		Calendar min15 = Calendar.getInstance(), hour = Calendar.getInstance(), hours3 = Calendar.getInstance(), morning = Calendar.getInstance();
		min15.add(Calendar.MINUTE, 15);
		hour.add(Calendar.HOUR_OF_DAY, 1);
		hours3.add(Calendar.HOUR_OF_DAY, 3);
		morning.add(Calendar.DAY_OF_MONTH, 1);
		morning.set(Calendar.HOUR_OF_DAY, 9);
		morning.set(Calendar.MINUTE, 0);
		int[] buttons = {R.id.ibDelay15Min, R.id.ibDelayHour, R.id.ibDelay3Hour, R.id.ibDelayOther};
		Calendar[] expected = {min15, hour, hours3, morning};
		for (int i = 0; i < buttons.length; i++) {
			// Each pass builds a new screen from the same intent, because the previous screen
			// finished after its button click.
			screen = Robolectric.buildActivity(MissedCall.class, call).setup().get();
			Spinner lists = (Spinner) screen.findViewById(R.id.sTasksNames);
			lists.setSelection(db.getListsNames().indexOf("Calls"));
			// Idling lets the spinner's selection listener run before the button reads the chosen
			// list.
			shadowOf(Looper.getMainLooper()).idle();
			screen.findViewById(buttons[i]).performClick();
			assertTrue(screen.isFinishing());

			// The task just created is the one with the highest id across all alarms.
			TaskItem task = null;
			for (TaskItem t : db.getAlarms())
				if (task == null || t.id > task.id)
					task = t;
			// Each pass adds one task to "Calls", so after pass i the list holds i + 1 tasks.
			assertEquals(i + 1, db.getTasksList("Calls").size());
			assertEquals("Calls", task.listName);
			assertTrue(task.taskName.endsWith(": Dana"));
			assertEquals("5550001", task.phoneNum);
			assertTrue(task.timerOn);
			// The allowed gap is 120000 ms, two minutes, which covers the clock moving between
			// building the expected times and the click.
			assertTrue(Math.abs(task.taskTime.getTimeInMillis() - expected[i].getTimeInMillis()) < 120000);
			// Whole minutes are compared against the alarm that TaskAlarmTest.alarmFor finds for
			// AlarmService and this task id, so seconds and milliseconds cannot cause a mismatch.
			assertEquals(task.taskTime.getTimeInMillis() / 60000, alarmFor(app, AlarmService.class, task.id).triggerAtTime / 60000);
		}
		db.close();
	}
}
