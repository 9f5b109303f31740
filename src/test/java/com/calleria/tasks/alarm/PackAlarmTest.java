/*
 * Robolectric tests for the alarms on packing lists and for the reminder that leaving a list
 * schedules. listWithAlarmFromPackingTab pins a premium user's lists, opens MainActivity, taps the
 * list row's alarm button, accepts the date picker and returns the list from StaticData. firePack
 * then fires that alarm through TaskAlarmTest.fire and waits for the pack fragment to load the
 * list. Pack alarms are found by the AlarmService component with the list name's hashCode as
 * request code. The premium flag and Parse state are static, so tearDown resets both after every
 * test.
 */
package com.calleria.tasks.alarm;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calleria.packing.ListShow;
import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.norlavex.calleria.CalleRiaActions;
import com.norlavex.calleria.MainActivity;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.parse.ParseQuery;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import static com.calleria.tasks.alarm.TaskAlarmTest.alarmFor;
import static com.calleria.tasks.alarm.TaskAlarmTest.fire;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Packing-list alarms (premium) and the unfinished-list reminder. */
@RunWith(RobolectricTestRunner.class)
public class PackAlarmTest {

	/**
	 * The Robolectric application; its shadow queues started activities and services, which the
	 * tests take one at a time with getNextStartedActivity.
	 */
	Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// isPremium is a static field, so it is cleared here to keep later tests from starting as
		// premium.
		StaticData.isPremium = false;
		TestSupport.resetParse();
	}

	/** A pinned list (after the other lists named), set an alarm from the packing tab's row (premium). */
	PackList listWithAlarmFromPackingTab(final String name, String... others) throws Exception {
		// the system grants the manifest's normal permissions at install
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// The helper runs once per test, so each call signs up its own user before pinning.
		TestSupport.signUpNewUser("packalarm");
		StaticData.isPremium = true;
		// The other lists are pinned first, so the named list comes after them.
		for (String other : others) {
			PackList list = new PackList();
			list.setListName(other);
			CalleRiaActions.pinPacklist(StaticData.PACK_LIST, list, null);
		}
		PackList list = new PackList();
		list.setListName(name);
		CalleRiaActions.pinPacklist(StaticData.PACK_LIST, list, null);
		// Pinning is asynchronous, so this polls the local pin until exactly one list carries the
		// name. Two lists with that name would give a count of 2, and the check would not pass.
		TestSupport.waitFor(() -> ParseQuery.getQuery(PackList.class).fromPin(StaticData.PACK_LIST).whereEqualTo(PackList.LISTNAME, name).count() == 1);

		// setup() runs create, start and resume, so the packing tab fills lvPackingLists.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView lists = (ListView) main.findViewById(R.id.lvPackingLists);
		TestSupport.waitFor(() -> row(lists, name) != null);
		// the tab's item stage and cloud refresh may still replace the lists it shows
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("PARSE").stream().anyMatch(l -> l.msg.startsWith("done with getPackListsFromCloud")));
		// Taps the row's alarm button, idles so the date picker appears, then OK accepts the
		// picker's starting time. The list is read again by name, so the assertions see
		// StaticData's copy.
		row(lists, name).findViewById(R.id.ibPackMainAlarm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.dp_bOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return StaticData.getLists(name);
	}

	/**
	 * Looks only at the ListView's current child views and compares tvMainList_Item text exactly.
	 * It returns null when no row matches, and waitFor keeps polling in that case.
	 */
	static View row(ListView lists, String name) {
		for (int i = 0; i < lists.getChildCount(); i++)
			if (name.equals(((TextView) lists.getChildAt(i).findViewById(R.id.tvMainList_Item)).getText().toString()))
				return lists.getChildAt(i);
		return null;
	}

	@Test
	public void packListAlarmOpensPackViewWhoseButtonsManageTheList() throws Exception {
		// The random suffix keeps the name, and so its hashCode request code and the count()==1
		// check, apart from lists made in other tests.
		String name = "Trip " + UUID.randomUUID();
		final PackList list = listWithAlarmFromPackingTab(name);
		assertTrue(list.isAlarmEnabled());
		// A pack alarm's request code is the hashCode of its list's name.
		ScheduledAlarm alarm = alarmFor(app, AlarmService.class, name.hashCode());
		// the list keeps the whole minute its alarm rings at, so the firing does not re-arm it
		assertEquals(alarm.triggerAtTime, list.getListAlarmTime());

		// The title is the list alarm message, a space, then the list name.
		AlarmScreen screen = firePack(alarm);
		assertEquals(screen.getString(R.string.list_alarm_message) + " " + name,
				((TextView) screen.findViewById(R.id.alarm_screen_title)).getText().toString());
		screen.findViewById(R.id.bDialog_Confirm).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ListShow.class.getName(), open.getComponent().getClassName());
		assertEquals(name, open.getStringExtra("listName"));
		assertFalse(list.isAlarmEnabled());
		assertTrue(screen.isFinishing());

		// Turns the alarm back on in the same object, then fires the same scheduled intent again
		// to check that dismiss also turns it off.
		list.setAlarmEnabled(true);
		firePack(alarm).findViewById(R.id.bDialog_cancel).performClick();
		assertFalse(list.isAlarmEnabled());

		// Expected times: if the test runs at 14:30, they are 15:30, 17:30 and 09:00 tomorrow. The
		// seconds of morning are not cleared, and the 2-minute tolerance below absorbs them.
		Calendar hour = Calendar.getInstance(), hours3 = Calendar.getInstance(), morning = Calendar.getInstance();
		hour.add(Calendar.HOUR_OF_DAY, 1);
		hours3.add(Calendar.HOUR_OF_DAY, 3);
		morning.add(Calendar.DAY_OF_MONTH, 1);
		morning.set(Calendar.HOUR_OF_DAY, 9);
		morning.set(Calendar.MINUTE, 0);
		// the picker starts from the list's alarm time, here tomorrow morning
		Calendar picked = (Calendar) morning.clone();
		// This holds only because ibDelayOther comes right after ibDelayDay in the loop. The day
		// delay leaves the alarm at tomorrow 09:00, and next-month moves that a month on.
		picked.add(Calendar.MONTH, 1);
		int[] buttons = {R.id.ibDelayHour, R.id.ibDelay3Hour, R.id.ibDelayDay, R.id.ibDelayOther};
		Calendar[] expected = {hour, hours3, morning, picked};
		// Each pass fires the same scheduled alarm again and checks that the chosen delay re-armed
		// it.
		for (int i = 0; i < buttons.length; i++) {
			screen = firePack(alarm);
			screen.findViewById(buttons[i]).performClick();
			if (buttons[i] == R.id.ibDelayOther) {
				shadowOf(Looper.getMainLooper()).idle();
				screen.findViewById(R.id.dp_bNextMonth).performClick();
				screen.findViewById(R.id.dp_bOk).performClick();
			}
			assertTrue(list.isAlarmEnabled());
			// 120000 ms is a 2-minute tolerance for the clock moving between building the expected
			// times and the click.
			assertTrue(Math.abs(list.getListAlarmTime() - expected[i].getTimeInMillis()) < 120000);
			// Dividing by 60000 compares whole minutes, since the stored time and the trigger can
			// differ in seconds.
			assertEquals(list.getListAlarmTime() / 60000, alarmFor(app, AlarmService.class, name.hashCode()).triggerAtTime / 60000);
			assertTrue(screen.isFinishing());
			// the delay is saved to the server before the next firing reads the lists from there
			TestSupport.waitFor(() -> !list.isDirty());
		}
	}

	@Test
	public void listsRingApartAndTheButtonsActOnTheRungListOnlineOrNot() throws Exception {
		// longer starts with name, so matching a list by name prefix would pick the wrong one. The
		// test checks that each list keeps its own alarm.
		String name = "Trip " + UUID.randomUUID(), longer = name + " old";
		PackList list = listWithAlarmFromPackingTab(name, longer);
		PackList other = StaticData.getLists(longer);
		other.setAlarmEnabled(true);
		// 7200000 ms is two hours from now.
		other.setListAlarmTime(System.currentTimeMillis() + 7200000);
		new AlarmManagerBroadcast().setAlarm(app, other);
		ScheduledAlarm alarm = alarmFor(app, AlarmService.class, name.hashCode());
		assertEquals(list.getListAlarmTime() / 60000, alarm.triggerAtTime / 60000);
		assertEquals(other.getListAlarmTime() / 60000, alarmFor(app, AlarmService.class, longer.hashCode()).triggerAtTime / 60000);

		// Dismissing the rung list turns off only that list's alarm; the other list keeps its own.
		firePack(alarm).findViewById(R.id.bDialog_cancel).performClick();
		assertFalse(list.isAlarmEnabled());
		assertTrue(other.isAlarmEnabled());

		// offline the screen still acts on the loaded list
		list.setAlarmEnabled(true);
		// A null active network makes the connectivity shadow report no connection. fire is used
		// here in place of firePack, so the test does not wait for the fragment's packList.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AlarmScreen screen = fire(app, alarm);
		screen.findViewById(R.id.ibDelayHour).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(list.getListAlarmTime() / 60000, alarmFor(app, AlarmService.class, name.hashCode()).triggerAtTime / 60000);
	}

	/** Fires the pack alarm and waits for the screen to load the pinned list. */
	AlarmScreen firePack(ScheduledAlarm alarm) throws Exception {
		// The fragment is found by its tag "pack_alarm". packList stays null until the fragment
		// has loaded the list, and waitFor polls until then.
		AlarmScreen screen = fire(app, alarm);
		final AlarmScreenPackFragment f = (AlarmScreenPackFragment) screen.getSupportFragmentManager().findFragmentByTag("pack_alarm");
		TestSupport.waitFor(() -> f.packList != null);
		return screen;
	}

	@Test
	public void leavingAListSetsAReminderThatOpensItAndOpeningTheListCancelsIt() throws Exception {
		final String name = "Camp " + UUID.randomUUID();
		TestSupport.signUpNewUser("reminder");
		PackList list = new PackList();
		list.setListName(name);
		list.addItem(new PackItems(name, "Tent", "Pegs"));
		// Items are pinned under the list's pin name plus "Items". The wait below polls that pin
		// until the item shows up there.
		CalleRiaActions.pinPackListAndItemsToParse(StaticData.PACK_LIST, list, null);
		TestSupport.waitFor(() -> ParseQuery.getQuery(PackItems.class).fromPin(StaticData.PACK_LIST + "Items").whereEqualTo(PackItems.LISTNAME, name).count() == 1);
		// StaticData's lists are set to this one name before ListShow opens it.
		StaticData.setLists(Arrays.asList(name));

		Intent show = new Intent(app, ListShow.class).putExtra("listName", name);
		// Opening ListShow and then pausing and stopping it is what schedules the reminder.
		Robolectric.buildActivity(ListShow.class, show).setup().pause().stop();
		// The reminder's request code is read back from default shared preferences under the list
		// name as key.
		int id = PreferenceManager.getDefaultSharedPreferences(app).getInt(name, -1);
		ScheduledAlarm reminder = alarmFor(app, AlarmManagerBroadcast.class, id);
		Calendar inTwoDays = Calendar.getInstance();
		inTwoDays.add(Calendar.DATE, 2);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(reminder.triggerAtTime);
		// Only the day of year is compared, so the reminder must fall two days from now at any
		// hour.
		assertEquals(inTwoDays.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

		// Delivers the reminder's saved broadcast intent directly, as the alarm would. The idle
		// lets the receiver post its notification under the same id.
		app.sendBroadcast(shadowOf(reminder.operation).getSavedIntent());
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ListShow.class.getName(), open.getComponent().getClassName());
		assertEquals(name, open.getStringExtra("listName"));

		// Opening the list from the notification's intent must cancel both the pending reminder
		// and the notification.
		Robolectric.buildActivity(ListShow.class, open).setup();
		assertNull(alarmFor(app, AlarmManagerBroadcast.class, id));
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id));
	}
}
