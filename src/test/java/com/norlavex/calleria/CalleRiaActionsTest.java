/*
 * Tests the storage and premium rules against the Robolectric application and a Parse backend.
 * Shopping lists written to cache files must survive a simulated restart until removed. Packing
 * lists and items must be pinned under the names the loaders query. Premium must follow
 * InAppPurchases dates, tasks must come back from AlarmDBHelper, and deleting a list must cancel
 * its alarm and notification. StaticData's static fields are shared by every test, so restart()
 * rebuilds them from disk and tearDown resets premium and Parse after each test.
 */
package com.norlavex.calleria;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.calleria.shopping.ShopItem;
import com.calleria.shopping.ShopList;
import com.calleria.tasks.TaskItem;
import com.calleria.tasks.alarm.AlarmDBHelper;
import com.calleria.tasks.alarm.AlarmManagerBroadcast;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage and premium rules the list jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalleRiaActionsTest {

	/**
	 * The Robolectric application; its cache directory holds the shopping list files that
	 * restart() reads.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// isPremium is static and some tests set it, so it is reset to keep it from reaching later
		// tests.
		StaticData.isPremium = false;
		TestSupport.resetParse();
	}

	/** What a new process has: no lists in memory, then setupApp as MainActivity calls it. */
	private void restart() {
		// A new map and a null cacheDir drop what is in memory, so only what setupApp reads back
		// from disk is present afterwards.
		StaticData.sLists = new HashMap<>();
		StaticData.cacheDir = null;
		CalleRiaActions.setupApp(app.getCacheDir(), app);
	}

	@Test
	public void shoppingListKeptAcrossRestartUntilRemoved() throws Exception {
		restart();
		// The base and priced shopping lists are present after setup even though this test saved
		// neither.
		assertTrue(StaticData.sLists.containsKey(app.getString(R.string.shop_base_list)));
		assertNotNull(StaticData.sLists.get(app.getString(R.string.shop_priced_list)));

		// Created as ShoppingItemChooser does, then changed and saved on leaving as ShoppingListShow does.
		ShopList list = new ShopList();
		list.setListName("Groceries");
		list.addItem(new ShopItem("Groceries", "Food", "Milk", 2, 1.25));
		list.addItem(new ShopItem("Groceries", "Food", "Bread", 1, 0));
		StaticData.sLists.put("Groceries", list);
		// The list is written and its name recorded before the edits below, so the reload only
		// shows those edits if SaveShoppingData wrote them.
		CalleRiaActions.saveRecords(list, "Groceries");
		CalleRiaActions.saveShoppingListNames();
		list.setItemsStatus("Milk", true);
		list.setItemPrice("Bread", 3.5);
		// get() blocks until the background save has finished, so the file is complete before
		// restart reads it.
		new CalleRiaActions.SaveShoppingData().execute(list).get();

		restart();
		ShopList back = StaticData.sLists.get("Groceries");
		assertEquals(2, back.size());
		// Milk keeps its first price of 1.25, while Bread's 0 became 3.5, which shows that edits
		// made after the first save survived.
		assertEquals(1.25, back.getItemPrice("Milk"), 0);
		assertEquals(3.5, back.getItemPrice("Bread"), 0);
		assertTrue(back.getItem("Milk").getStatus());
		assertFalse(back.getItem("Bread").getStatus());
		assertEquals(2, back.getItemQuantity("Milk"));
		assertTrue(back.getCategoryItems("Food").containsAll(Arrays.asList("Milk", "Bread")));

		// Deleting a packing list of the same name keeps the shopping list's file.
		StaticData.removeLists("Groceries");
		// Two items are still there after removeLists, so removing the packing list left the
		// shopping file in place.
		restart();
		assertEquals(2, StaticData.sLists.get("Groceries").size());

		// Deleting it as ShoppingFragmant does.
		StaticData.sLists.remove("Groceries");
		// The list file is removed, and the names index is rewritten without it, before the
		// restart that checks both the map and the disk.
		CalleRiaActions.removeList("Groceries");
		CalleRiaActions.saveShoppingListNames();
		restart();
		assertFalse(StaticData.sLists.containsKey("Groceries"));
		assertFalse(new File(app.getCacheDir(), "Groceries").exists());
	}

	@Test
	public void packListAndItemsPinnedUnderTheNamesTheLoadersRead() throws Exception {
		// A fresh user per test; its objectId goes into the list name so the pin queries count
		// only this test's objects.
		ParseUser user = TestSupport.signUpNewUser("pins");
		final String name = "Trip " + user.getObjectId();
		PackList list = new PackList();
		list.setListName(name);
		list.addItem(new PackItems(name, "Clothes", "Socks"));
		CalleRiaActions.pinPackListAndItemsToParse("PackingList", list, null);
		// A premium user's item edit is pinned and saved to the server as well.
		StaticData.isPremium = true;
		// Hat is built without a list name; the server lookup below checks that
		// savePackItemToParse stored the name it was given.
		final PackItems hat = new PackItems("Clothes", "Hat");
		list.addItem(hat);
		CalleRiaActions.savePackItemToParse("PackingList", hat, name, list.getACL());

		// The queries of PackingListFragmant.getPackListFromLocaleDataStore / getPackListItemsFromLocaleDataStore.
		TestSupport.waitFor(new Callable<Boolean>() {
			// Pinning and saving run in the background, so this polls for one pinned list, two
			// pinned items (Socks and Hat), and a server id on Hat.
			public Boolean call() throws Exception {
				return pinned("PackingList", PackList.LISTNAME, name) == 1
						&& pinned("PackingListItems", PackItems.LISTNAME, name) == 2 && hat.getObjectId() != null;
			}
		});
		assertEquals(name, ParseQuery.getQuery(PackItems.class).get(hat.getObjectId()).getListName());
		// Reads the list back as one combined list: Socks plus Hat gives 2.
		assertEquals(2, CalleRiaActions.loadCombinedList(name).size());

		// PackList.removeList unpins under the same names.
		list.removeList();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Unpinning also runs in the background, so this polls until both counts reach 0.
				return pinned("PackingList", PackList.LISTNAME, name) == 0
						&& pinned("PackingListItems", PackItems.LISTNAME, name) == 0;
			}
		});
	}

	private static int pinned(String pin, String key, String name) throws Exception {
		// Picks the Parse class from the pin name: "PackingListItems" ends in "Items" and maps to
		// PackItems, while "PackingList" maps to PackList.
		String type = pin.endsWith("Items") ? "PackItems" : "PackList";
		return ParseQuery.getQuery(type).fromPin(pin).whereEqualTo(key, name).find().size();
	}

	@Test
	public void premiumFollowsTheDatesOfTheUsersInAppPurchases() throws Exception {
		ParseUser user = TestSupport.signUpNewUser("premium");
		// 86,400,000 ms. The 24L keeps the arithmetic in long; 30 * day is 2,592,000,000, which is
		// larger than the int maximum of 2,147,483,647.
		long day = 24L * 60 * 60 * 1000;
		Date past = new Date(System.currentTimeMillis() - day);
		Date future = new Date(System.currentTimeMillis() + 30 * day);
		// Each row holds the flag key, the date key, the date (null means none) and the expected
		// premium state. A past or missing date expects false and a future date expects true.
		Object[][] cases = {
				{ StaticData.PARSE_PREMIUM, StaticData.PARSE_PREMIUM_DATE, past, false },
				{ StaticData.PARSE_PREMIUM, StaticData.PARSE_PREMIUM_DATE, future, true },
				{ StaticData.PARSE_PREMIUM, StaticData.PARSE_PREMIUM_DATE, null, false },
				{ StaticData.PARSE_PREMIUM_YEARLY, StaticData.PARSE_PREMIUM_EXPARITION, past, false },
				{ StaticData.PARSE_PREMIUM_MONTHLY, StaticData.PARSE_PREMIUM_EXPARITION, future, true } };
		for (Object[] c : cases) {
			ParseObject inApp = new ParseObject("InAppPurchases");
			inApp.put((String) c[0], true);
			// With no date the key is left unset rather than set to null.
			if (c[2] != null)
				inApp.put((String) c[1], c[2]);
			inApp.save();
			// Each case saves a new InAppPurchases object and points the user at it, so earlier
			// cases do not carry over.
			user.put(StaticData.INAPPPURCHASES, inApp);
			user.save();
			boolean expected = (Boolean) c[3];
			// Starting from the opposite value proves the call set isPremium rather than leaving
			// it as it was.
			StaticData.isPremium = !expected;
			// A one-element array lets the anonymous listener set a flag the method reads, since
			// captured locals must be effectively final.
			final boolean[] done = { false };
			CalleRiaActions.getInAppPurchasesFromParse(new CalleRiaActions.ParsePurchaseListener() {
				public void responedFinishedGettingPurchases() {
					done[0] = true;
				}
			});
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return done[0];
				}
			});
			// Arrays.toString(c) names the failing row in the assertion message.
			assertEquals(Arrays.toString(c), expected, StaticData.isPremium);
		}
	}

	@Test
	public void taskTimesAndListsComeBackFromTheDatabase() {
		AlarmDBHelper db = new AlarmDBHelper(app);
		db.addList("Chores");
		TaskItem task = new TaskItem();
		task.taskName = "Dentist";
		task.taskTime.set(2031, Calendar.DECEMBER, 31, 23, 45, 0);
		// Calendar.set leaves the current milliseconds in place, so they are zeroed to make the
		// millisecond comparison below exact.
		task.taskTime.set(Calendar.MILLISECOND, 0);
		// The returned row id is used below to fetch the same task from the reloaded list.
		long id = db.createAlarm(task, "Chores");
		db.close();

		// An empty map means only what setupTaskLists reads from the database is present.
		StaticData.tLists = new HashMap<>();
		CalleRiaActions.setupTaskLists(app);
		assertEquals(task.taskTime.getTimeInMillis(), StaticData.tLists.get("Chores").getTask(id).taskTime.getTimeInMillis());
		assertEquals(Arrays.asList("Chores"), CalleRiaActions.loadTasksNames(app));
	}

	@Test
	public void deletingAListCancelsItsReminderAndNotification() {
		AlarmManagerBroadcast broadcast = new AlarmManagerBroadcast();
		// Schedules an alarm one minute ahead under id 1 for the list "Weekend".
		broadcast.setNotificationAlarm(app, System.currentTimeMillis() + 60000, "Weekend", 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Hands the alarm's saved intent straight to onReceive instead of waiting for it to fire,
		// which posts the notification counted next.
		broadcast.onReceive(app, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		// One call by list name removes both the shown notification and the scheduled alarm.
		CalleRiaActions.cancelStatusBarNotification(app, "Weekend");
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
