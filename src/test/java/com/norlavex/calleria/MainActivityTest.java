/*
 * Drives MainActivity's packing, shopping and tasks tabs as a signed-in user. Each test signs up a
 * new Parse user and starts the screen with first_setup false, then switches tabs by their
 * buttons. It works rows through clicks, long-press context menus and confirm dialogs. It then
 * checks the started Intents, the list adapters and the lists held in StaticData. setUp resets
 * StaticData's static lists and premium flag, which outlive each test in the JVM, and tearDown
 * destroys Parse. Helpers wait for Parse's background work with TestSupport.waitFor and run
 * delayed main-looper tasks with idle.
 */
package com.norlavex.calleria;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calleria.packing.ItemChooser;
import com.calleria.packing.ListShow;
import com.calleria.packing.PackList;
import com.calleria.shopping.ShopList;
import com.calleria.shopping.ShoppingItemChooser;
import com.calleria.shopping.ShoppingListShow;
import com.calleria.tasks.TasksListShow;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's three tabs, driven as a signed-in user would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so tests can later apply configuration changes or pause and resume the same activity.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// a fresh process: no cached lists, not premium
		StaticData.isPremium = false;
		// Empties both the shopping-list map and the packing-list map, so sample lists come from
		// this test's user alone.
		StaticData.sLists = new HashMap<>();
		StaticData.setLists(new HashMap<String, PackList>());
		// The new user becomes current, so MainActivity starts signed in.
		TestSupport.signUpNewUser("main");
	}

	@After
	public void tearDown() {
		TestSupport.resetParse();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task due by then, such as dialogs
		// or updates posted with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void tutorialSeen() {
		// Marks the packing tutorial as seen. firstRunTutorialShows, which skips this, shows the
		// showcase is up otherwise.
		RuntimeEnvironment.getApplication().getSharedPreferences(StaticData.TOTURIAL_DATA, Context.MODE_PRIVATE).edit()
				.putBoolean(StaticData.TOTURIAL_PACK_MAIN, false).commit();
	}

	/** Starts the main screen, moves to a tab by its button and waits for the tab's rows. */
	private ListView start(int tabButton, final int listId) throws Exception {
		// first_setup false takes the ordinary start path rather than the first-setup one.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("first_setup", false)).setup();
		main = controller.get();
		main.findViewById(tabButton).performClick();
		// First wait: the chosen list has laid out at least one row.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView lv = (ListView) main.findViewById(listId);
				return lv != null && lv.getChildCount() > 0;
			}
		});
		// the packing tab's second stage (its items) may still replace the lists it shows
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Robolectric captures Log output, so the test scans messages tagged PARSE for one
				// starting "queriedItems". It returns as soon as such a message exists.
				for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("PARSE"))
					if (l.msg.startsWith("queriedItems")) return true;
				return false;
			}
		});
		// A further second of looper time lets remaining posted UI updates land before the list is
		// handed back.
		idle(1000);
		return (ListView) main.findViewById(listId);
	}

	private static View row(ListView lv, String name) {
		// Scans only rows currently laid out as children, not the whole adapter, and returns null
		// when no such row is shown. Task rows use a different text view id from packing and
		// shopping rows.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View r = lv.getChildAt(i);
			TextView tv = (TextView) r.findViewById(lv.getId() == R.id.lvTasksLists ? R.id.tvTasks_MainList_Item : R.id.tvMainList_Item);
			if (name.equals(tv.getText().toString()))
				return r;
		}
		return null;
	}

	/** Long-presses the row and picks the context menu entry at that index. */
	private static AlertDialog contextMenu(View row, int index) {
		// True means a long-click handler consumed the press. The menu is then the latest dialog,
		// and clickOnItem picks the entry at index.
		assertTrue(row.performLongClick());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
		idle(100);
		// Returns whichever alert dialog is newest after the pick, such as the rename dialog that
		// entry opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void rename(AlertDialog dialog, String name) {
		((EditText) shadowOf(dialog).getView()).setText(name);
		// If the name is refused, the dialog stays open, as emptyAndDuplicateNamesRefused checks.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Three seconds of looper time give delete or restart work the delays it posts.
		idle(3000);
	}

	private void add(int titleId, int buttonId, String name) {
		((EditText) main.findViewById(titleId)).setText(name);
		main.findViewById(buttonId).performClick();
	}

	private Intent started(Class<?> activity, String nameKey, String name) {
		// Each call takes one Intent off the queue of started activities, so calls must follow the
		// order the activities were started.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(activity.getName(), i.getComponent().getClassName());
		assertEquals(name, i.getStringExtra(nameKey));
		return i;
	}

	@Test
	public void packingTab() throws Exception {
		tutorialSeen();
		ListView lv = start(R.id.bMainTabPacking, R.id.lvPackingLists);
		// A new user's packing tab holds one sample list, "Weekend trip".
		assertEquals(1, lv.getAdapter().getCount());

		add(R.id.etAddPackList, R.id.ibAddPackList, "Beach");
		// The mode extra is 1 when ItemChooser is opened for a newly added list.
		assertEquals(1, started(ItemChooser.class, "listName", "Beach").getIntExtra("mode", 0));

		// Position 0 is passed because "Weekend trip" is the only row.
		lv.performItemClick(row(lv, "Weekend trip"), 0, 0);
		started(ListShow.class, "listName", "Weekend trip");

		// the alarm is premium only: its button and the context menu's first entry are refused
		row(lv, "Weekend trip").findViewById(R.id.ibPackMainAlarm).performClick();
		assertEquals("Premium feature", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals("Premium feature", shadowOf(contextMenu(row(lv, "Weekend trip"), 0)).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Entry 1 of the packing context menu renames the list.
		AlertDialog dialog = contextMenu(row(lv, "Weekend trip"), 1);
		rename(dialog, "Long weekend");
		assertFalse(dialog.isShowing());
		assertNotNull(row(lv, "Long weekend"));
		// Renaming moves the list in StaticData under its new name.
		assertNotNull(StaticData.getLists("Long weekend"));

		// restart keeps the base list's items (4 of the 7 samples), then opens the list
		row(lv, "Long weekend").findViewById(R.id.bRestartList).performClick();
		confirm();
		started(ListShow.class, "listName", "Long weekend");
		assertEquals(4, StaticData.getLists("Long weekend").size());

		// Entry 2 deletes once confirmed, emptying the adapter and removing the StaticData entry.
		contextMenu(row(lv, "Long weekend"), 2);
		confirm();
		// Zero rows here also matches the lone sample being the only list.
		assertEquals(0, lv.getAdapter().getCount());
		assertNull(StaticData.getLists("Long weekend"));
	}

	@Test
	public void turningThePhoneKeepsTheMainScreen() throws Exception {
		tutorialSeen();
		ListView lv = start(R.id.bMainTabPacking, R.id.lvPackingLists);
		RuntimeEnvironment.setQualifiers("+land");
		// The test keeps the ListView it had before the change. The row and isShown checks below
		// therefore pass only if that same view hierarchy is still on screen.
		controller.configurationChange();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNotNull(row(lv, "Weekend trip"));
		assertTrue(lv.isShown());
	}

	@Test
	public void aScreenRecreatedByDarkModeKeepsTheProcess() throws Exception {
		tutorialSeen();
		start(R.id.bMainTabPacking, R.id.lvPackingLists);
		RuntimeEnvironment.setQualifiers("+night");
		controller.configurationChange();
		// Only checks that the change did not kill the process.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void packingAlarmForPremiumUser() throws Exception {
		tutorialSeen();
		ListView lv = start(R.id.bMainTabPacking, R.id.lvPackingLists);
		// premium only from here, so no cloud refresh replaces the list while its alarm is set
		StaticData.isPremium = true;
		row(lv, "Weekend trip").findViewById(R.id.ibPackMainAlarm).performClick();
		idle(100);
		// With premium on, the alarm button opens a date picker whose OK button sets the alarm.
		// The test then checks both the list's flag and that AlarmManager holds a scheduled alarm.
		main.findViewById(R.id.dp_bOk).performClick();
		idle(100);
		assertTrue(StaticData.getLists("Weekend trip").isAlarmEnabled());
		AlarmManager am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void shoppingTab() throws Exception {
		tutorialSeen();
		ListView lv = start(R.id.bMainTabShopping, R.id.lvShoppingLists);
		// A new user starts with two sample shopping lists, among them Groceries and Pharmacy.
		assertEquals(2, lv.getAdapter().getCount());
		assertNotNull(row(lv, "Groceries"));

		add(R.id.etAddCShopList, R.id.ibAddShopList, "Market");
		assertEquals(1, started(ShoppingItemChooser.class, "listName", "Market").getIntExtra("mode", 0));

		// Unlike the packing tab, Pharmacy's position is looked up, since it need not be the first
		// row.
		lv.performItemClick(row(lv, "Pharmacy"), lv.getPositionForView(row(lv, "Pharmacy")), 0);
		started(ShoppingListShow.class, "listName", "Pharmacy");

		// In the shopping menu, entry 0 renames and entry 1 deletes, so there is no alarm entry.
		rename(contextMenu(row(lv, "Pharmacy"), 0), "Drugstore");
		assertNotNull(StaticData.sLists.get("Drugstore"));
		assertNull(StaticData.sLists.get("Pharmacy"));

		contextMenu(row(lv, "Drugstore"), 1);
		confirm();
		assertNull(StaticData.sLists.get("Drugstore"));
		assertEquals(1, lv.getAdapter().getCount());

		// in edit mode a row's delete button asks too
		main.findViewById(R.id.tbMainEditMode).performClick();
		idle(100);
		row(lv, "Groceries").findViewById(R.id.ibDeleteItem).performClick();
		confirm();
		assertEquals(0, lv.getAdapter().getCount());
		assertNull(StaticData.sLists.get("Groceries"));
		assertFalse(((CompoundButton) main.findViewById(R.id.tbMainEditMode)).isChecked()); // nothing left to edit
	}

	@Test
	public void renameAfterADeleteRenamesThatList() throws Exception {
		tutorialSeen();
		ListView lv = start(R.id.bMainTabShopping, R.id.lvShoppingLists);
		// Names are read by adapter position, so the test does not depend on sample order.
		String first = (String) lv.getAdapter().getItem(0), second = (String) lv.getAdapter().getItem(1);
		ShopList kept = StaticData.sLists.get(second);
		contextMenu(row(lv, first), 1);
		confirm();
		rename(contextMenu(row(lv, second), 0), "Corner shop");
		// assertSame shows the rename kept the very ShopList that sat under the second name,
		// rather than acting on whatever filled the deleted slot.
		assertSame(kept, StaticData.sLists.get("Corner shop"));
		assertNull(StaticData.sLists.get(first));
		assertEquals(1, lv.getAdapter().getCount());
	}

	@Test
	public void tasksTutorialStepsToItsEnd() throws Exception {
		tutorialSeen();
		// start() is not used here, because its wait for a row would time out on a new user's
		// empty tasks list.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("first_setup", false)).setup();
		main = controller.get();
		main.findViewById(R.id.bMainTabTasks).performClick();
		idle(1000);
		// Calls setShowcaseView directly on each TasksFragmant to open the tasks tutorial.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof TasksFragmant)
				((TasksFragmant) f).setShowcaseView();
		idle(1000);
		View next = main.findViewById(R.id.showcase_button);
		// Four presses of the showcase button reach the tutorial's end.
		for (int step = 0; step < 4; step++) {
			next.performClick();
			idle(1000);
		}
		assertFalse(next.isShown());
	}

	@Test
	public void tasksTab() throws Exception {
		tutorialSeen();
		controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("first_setup", false)).setup();
		main = controller.get();
		main.findViewById(R.id.bMainTabTasks).performClick();
		idle(1000);

		add(R.id.etTasts_TaskListName, R.id.ibTasts_AddTaskList, "Garden");
		started(TasksListShow.class, "task_listName", "Garden");
		// loadTasksNames reads the saved task list names, so this checks the add was stored.
		assertTrue(CalleRiaActions.loadTasksNames(main).contains("Garden"));

		// The new row is looked up only after this resume and another second of looper time.
		controller.pause().resume(); // back from the task list
		idle(1000);
		ListView lv = (ListView) main.findViewById(R.id.lvTasksLists);
		lv.performItemClick(row(lv, "Garden"), 0, 0);
		started(TasksListShow.class, "task_listName", "Garden");

		rename(contextMenu(row(lv, "Garden"), 0), "Yard");
		// The exact string shows one name is left, the new one.
		assertEquals("[Yard]", CalleRiaActions.loadTasksNames(main).toString());

		contextMenu(row(lv, "Yard"), 1);
		confirm();
		assertTrue(CalleRiaActions.loadTasksNames(main).isEmpty());
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void emptyAndDuplicateNamesRefused() throws Exception {
		tutorialSeen();
		ListView lv = start(R.id.bMainTabShopping, R.id.lvShoppingLists);

		// An empty name raises a toast and starts no activity.
		add(R.id.etAddCShopList, R.id.ibAddShopList, "");
		assertEquals("Please enter a list name", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		AlertDialog dialog = contextMenu(row(lv, "Pharmacy"), 0);
		rename(dialog, "");
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		// A duplicate name is refused: the dialog stays open and Pharmacy keeps its name.
		rename(dialog, "Groceries");
		assertEquals("already exists", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertNotNull(StaticData.sLists.get("Pharmacy"));

		main.findViewById(R.id.bMainTabTasks).performClick();
		idle(1000);
		add(R.id.etTasts_TaskListName, R.id.ibTasts_AddTaskList, "Garden");
		// Takes away the first add's Intent, so the null check below sees only the second add.
		shadowOf(main).getNextStartedActivity();
		controller.pause().resume();
		add(R.id.etTasts_TaskListName, R.id.ibTasts_AddTaskList, "Garden");
		assertEquals("Garden already exists", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, CalleRiaActions.loadTasksNames(main).size());
	}

	@Test
	public void firstRunTutorialShows() throws Exception {
		start(R.id.bMainTabPacking, R.id.lvPackingLists);
		View next = main.findViewById(R.id.showcase_button);
		assertTrue(next.isShown());
		// The packing tutorial needs five presses, one more than the tasks tutorial.
		for (int step = 0; step < 5; step++) {
			next.performClick();
			idle(1000);
		}
		assertFalse(next.isShown());
		// The default of true makes a missing preference fail, so this proves finishing the
		// tutorial wrote false.
		assertFalse(main.getSharedPreferences(StaticData.TOTURIAL_DATA, Context.MODE_PRIVATE)
				.getBoolean(StaticData.TOTURIAL_PACK_MAIN, true));
	}
}
