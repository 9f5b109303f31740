/*
 * Robolectric tests that run packing-list jobs the way the packing tab starts them. ItemChooser in
 * mode 1 creates a list and ListShow shows it in category or flat view, while EditItemFragment,
 * context menus, CustomMenu popups and alert dialogs change it. Each test names its list after the
 * new user's object id and checks both the rows on screen and the items pinned under
 * PackingListItems or BaseListItems. setUp leaves MainActivity stopped on the packing tab. reopen
 * can then back out of ListShow, restart or rebuild MainActivity, wait for its PARSE log and open
 * the list from its row. Most helpers idle the main looper for a second so posted work has run
 * before rows are read.
 */
package com.calleria.packing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norlavex.calleria.ListObjects;
import com.norlavex.calleria.MainActivity;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.parse.ParseQuery;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The packing list jobs, started the way the packing tab starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PackingJobsTest {

	/**
	 * The name is unique per test because the user's object id is appended; a test may append more
	 * text to make a second list.
	 */
	String name;
	/**
	 * The ListShow currently open, kept so reopen can back out of it and tear it down.
	 */
	ActivityController<ListShow> shown;
	/**
	 * Kept stopped between uses; reopen either restarts it or replaces it with a new one.
	 */
	ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		StaticData.packHelpList = null;
		StaticData.setLists(new HashMap<String, PackList>());
		name = "Trip " + TestSupport.signUpNewUser("packer").getObjectId();
		RuntimeEnvironment.getApplication().getSharedPreferences("toturial", 0).edit()
				.putBoolean("toturial_chooser", false).putBoolean("pack tutorial", false).putBoolean("pack_baselist", false)
				.putBoolean("toturial_pack_main", false).commit();
		main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("first_setup", false)).setup();
		main.get().findViewById(R.id.bMainTabPacking).performClick();
		// Left stopped so reopen can bring it back through restart, the same path a return from
		// ListShow takes.
		main.pause().stop();
	}

	@After
	public void tearDown() {
		// isPremium is static and one test sets it, so it is reset here for the next test.
		StaticData.isPremium = false;
		TestSupport.resetParse();
	}

	static void run(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The row of a list whose label starts with the text, or null. */
	static View find(ViewGroup list, int labelId, String text) {
		// The looper is idled first, so each lookup also lets pending animations and posted
		// updates finish. The label must be visible and start with the text, so "Jacket" also
		// matches "Jacket (2)".
		run(1000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(labelId);
			if (label != null && label.getVisibility() == View.VISIBLE && label.getText().toString().startsWith(text))
				return list.getChildAt(i);
		}
		return null;
	}

	static View row(ViewGroup list, int labelId, String text) {
		View row = find(list, labelId, text);
		assertTrue("no row " + text, row != null);
		return row;
	}

	static void expand(ViewGroup list, String header) {
		View group = row(list, R.id.lblListHeader, header);
		// The header is clicked only when its ListObjects tag says the group is closed, because a
		// click would otherwise collapse it.
		if (!((ListObjects) group.getTag()).isExpanded())
			click(group, R.id.lblListHeader);
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
		run(1000);
	}

	/** Opens a CustomMenu with its button and picks the caption. */
	static void menu(View button, String caption) {
		button.performClick();
		// CustomMenu puts its cells in TableRows of a TableLayout set as the popup's content, so
		// the latest popup window is searched row by row for the caption.
		TableLayout table = (TableLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow tr = (TableRow) table.getChildAt(r);
			for (int i = 0; i < tr.getChildCount(); i++)
				if (((TextView) tr.getChildAt(i).findViewById(R.id.cm_caption)).getText().toString().equals(caption)) {
					tr.getChildAt(i).performClick();
					run(1000);
					return;
				}
		}
		throw new AssertionError("no menu item " + caption);
	}

	static ItemChooser startChooser(Intent intent) throws Exception {
		final ItemChooser chooser = Robolectric.buildActivity(ItemChooser.class, intent).setup().get();
		// Any first adapter is enough here: it means the chooser's rows exist before pick expands
		// a category.
		TestSupport.waitFor(() -> chooser.expListView.getAdapter() != null);
		return chooser;
	}

	/** Picks items of a category in the chooser with +. */
	static void pick(ItemChooser chooser, String category, String... items) {
		expand(chooser.expListView, category);
		for (String item : items)
			click(row(chooser.expListView, R.id.lblListItem, item), R.id.ibDialog_add);
	}

	/** Packing tab add: ItemChooser mode 1 with the new name, items picked, list started. */
	ListShow createList(String category, String... items) throws Exception {
		ItemChooser chooser = startChooser(new Intent().putExtra("listName", name).putExtra("mode", 1));
		pick(chooser, category, items);
		chooser.startList.performClick();
		assertTrue(chooser.isFinishing());
		// The started ListShow intent is only checked here; the list is then opened by a new
		// controller with the same name, as the packing tab would open it.
		Intent started = shadowOf(chooser).getNextStartedActivity();
		assertEquals(ListShow.class.getName(), started.getComponent().getClassName());
		assertEquals(name, started.getStringExtra("listName"));
		return open();
	}

	/** Packing tab: a click on the list opens ListShow with its name. */
	ListShow open() {
		shown = Robolectric.buildActivity(ListShow.class, new Intent().putExtra("listName", name)).setup();
		run(1000);
		return shown.get();
	}

	ListShow reopen() throws Exception {
		return reopen(false);
	}

	/**
	 * Back out of the list to the packing tab, which reloads the lists from the store, and open it there again.
	 * With newProcess the app starts anew first: Parse reads its local datastore afresh and no list is in memory.
	 */
	ListShow reopen(boolean newProcess) throws Exception {
		ListShow show = shown.get();
		// Back is sent as a key event, and ListShow must finish in response. The controller is
		// then destroyed so its onStop and onDestroy run.
		show.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(show.isFinishing());
		shown.pause().stop().destroy();
		// Clearing the log lets the wait below match only the queriedItems entry written by this
		// reload.
		ShadowLog.clear();
		if (newProcess) {
			ParseQuery.getQuery(PackItems.class).fromPin("PackingListItems").count(); // runs after the pending pins
			// Parse is reset and the application's onCreate runs again, so only what reached the
			// local datastore carries over into the new MainActivity.
			TestSupport.resetParse();
			RuntimeEnvironment.getApplication().onCreate();
			StaticData.setLists(new HashMap<String, PackList>());
			main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("first_setup", false)).setup();
			main.get().findViewById(R.id.bMainTabPacking).performClick();
		} else
			main.restart().start().resume();
		// A PARSE log entry starting with queriedItems is the signal that the packing tab has
		// reloaded its lists.
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("PARSE").stream().anyMatch(l -> l.msg.startsWith("queriedItems")));
		ListView lists = (ListView) main.get().findViewById(R.id.lvPackingLists);
		View row = row(lists, R.id.tvMainList_Item, name);
		// performItemClick runs the list's item click listener as a tap would, and MainActivity's
		// next started activity is the ListShow intent opened below.
		lists.performItemClick(row, lists.getPositionForView(row), 0);
		main.pause().stop();
		shown = Robolectric.buildActivity(ListShow.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		run(1000);
		return shown.get();
	}

	/** Waits until an item of the list pinned where the packing tab reads items passes the test. */
	void pinned(final Predicate<PackItems> test) throws Exception {
		// Only items of this test's list are checked, and the wait passes as soon as any one of
		// them passes.
		TestSupport.waitFor(() -> {
			for (PackItems item : ParseQuery.getQuery(PackItems.class).fromPin("PackingListItems").whereEqualTo(PackItems.LISTNAME, name).find())
				if (test.test(item))
					return true;
			return false;
		});
	}

	/** The text watchers on the field. */
	public static int watchers(TextView field) {
		// Reads the TextView's private mListeners list through reflection; it is used to check
		// that rebinding a row does not add length watchers.
		return ((java.util.List<?>) ReflectionHelpers.getField(field, "mListeners")).size();
	}

	/** Long-presses the row and picks the context menu item with the title. */
	static void contextMenu(View row, String title) {
		row.performLongClick();
		// Half a second after the long press lets the context menu dialog appear, and its entries
		// are matched by their toString text.
		run(500);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				// The item's view is built from the adapter so performItemClick delivers the same
				// position and id a tap would.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
				run(1000);
				return;
			}
		throw new AssertionError("no context menu item " + title);
	}

	/** The edit dialog for the item, opened from its context menu. */
	static EditItemFragment editDialog(ListShow show, String item) {
		contextMenu(row(items(show), R.id.lblListItem, item), "Edit");
		// The Edit entry leaves the dialog fragment under the tag "edit item", where it is looked
		// up.
		return (EditItemFragment) show.getSupportFragmentManager().findFragmentByTag("edit item");
	}

	/** The first view of the type inside the root. */
	static <T extends View> T viewOf(View root, Class<T> type) {
		// Depth-first search: the root itself first, then each child's subtree in order, returning
		// the first match.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = viewOf(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Picks the spinner entry of the latest dialog and presses the dialog's button. */
	static void answer(String entry, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		if (entry != null) {
			// The spinner is the first one inside the dialog's decor view. Passing a null entry
			// skips the choice, for dialogs without a spinner.
			Spinner spinner = viewOf(dialog.getWindow().getDecorView(), Spinner.class);
			for (int i = 0; i < spinner.getCount(); i++)
				if (spinner.getItemAtPosition(i).equals(entry))
					spinner.setSelection(i);
		}
		dialog.getButton(button).performClick();
		run(1000);
	}

	/** Edit mode: a touch on each row selects it. */
	static void select(ViewGroup list, String... names) {
		for (String name : names) {
			View row = row(list, R.id.lblListItem, name);
			// A down and then an up at the same point make a tap; in edit mode the row's touch
			// handling selects the row rather than clicking it.
			row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}
	}

	static ViewGroup items(ListShow show) {
		// Category mode shows the expandable list, and the flat view shows listF's plain list.
		return show.categoryMode ? show.expF.expListView : show.listF.myList;
	}

	@Test
	public void createListFromBaseList() throws Exception {
		// Jacket is picked twice, so it appears once with quantity 2, shown as Jacket (2).
		ListShow show = createList("Clothing", "Jacket", "Jacket", "Shoes");
		assertEquals(name, show.title.getText().toString());
		row(show.expF.expListView, R.id.lblListItem, "Jacket (2)");
		row(show.expF.expListView, R.id.lblListItem, "Shoes");
		show = reopen();
		row(show.expF.expListView, R.id.lblListItem, "Jacket (2)");
		row(show.expF.expListView, R.id.lblListItem, "Shoes");
		pinned(i -> i.getName().equals("Jacket") && i.getQuantity() == 2);
		// The test also expects the in-memory base list to hold 45 entries after the round trip.
		assertEquals(45, StaticData.packHelpList.size());
	}

	@Test
	public void addItemsFromChooserAndAddField() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		// as after a restart of the app, the chooser reads the base list from its pin
		TestSupport.waitFor(() -> ParseQuery.getQuery(PackItems.class).fromPin("BaseListItems").count() == 45);
		// With the cache cleared, the chooser opened next has to get its base list from the pin
		// awaited just above.
		StaticData.packHelpList = null;
		show.expF.chooseItems.performClick();
		Intent forResult = shadowOf(show).getNextStartedActivityForResult().intent;
		// From an open list the chooser is started for a result in mode 2, and its result intent
		// is fed back to ListShow by hand.
		assertEquals(2, forResult.getIntExtra("mode", 0));
		ItemChooser chooser = startChooser(forResult);
		pick(chooser, "Electronics", "Charger");
		chooser.startList.performClick();
		assertTrue(chooser.isFinishing());
		shadowOf(show).receiveResult(forResult, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		expand(show.expF.expListView, "Electronics");
		row(show.expF.expListView, R.id.lblListItem, "Charger");

		View general = row(show.expF.expListView, R.id.lblListHeader, "General");
		((TextView) general.findViewById(R.id.actvAddItem)).setText("Map");
		// Two presses on the quantity control take the new item from 1 to 3, shown as Map (3).
		general.findViewById(R.id.tvAddQuantity).performClick();
		general.findViewById(R.id.tvAddQuantity).performClick();
		click(general, R.id.ibItem_AddItem);
		row(show.expF.expListView, R.id.lblListItem, "Map (3)");

		show = reopen();
		row(show.expF.expListView, R.id.lblListItem, "Charger");
		row(show.expF.expListView, R.id.lblListItem, "Map (3)");
		pinned(i -> i.getName().equals("Map") && i.getQuantity() == 3);
		pinned(i -> i.getName().equals("Charger"));
	}

	@Test
	public void checkUncheckViewsAndFlatView() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes");
		// In the default view a checked item disappears. The checked view shows only checked
		// items, so unchecking Jacket there removes it too, and the mixed view shows both.
		click(row(show.expF.expListView, R.id.lblListItem, "Jacket"), R.id.cbCheckItems);
		assertTrue(find(show.expF.expListView, R.id.lblListItem, "Jacket") == null);
		menu(show.changeView, show.getString(R.string.menu_view_checked));
		click(row(show.expF.expListView, R.id.lblListItem, "Jacket"), R.id.cbCheckItems);
		assertTrue(find(show.expF.expListView, R.id.lblListItem, "Jacket") == null);
		menu(show.changeView, show.getString(R.string.menu_view_mixed));
		row(show.expF.expListView, R.id.lblListItem, "Jacket");
		row(show.expF.expListView, R.id.lblListItem, "Shoes");

		menu(show.menu, show.getString(R.string.menu_collapse));
		assertFalse(show.expF.expListView.isGroupExpanded(1));
		menu(show.menu, show.getString(R.string.menu_expand));
		assertTrue(show.expF.expListView.isGroupExpanded(1));

		menu(show.menu, show.getString(R.string.menu_hide_categories));
		menu(show.changeView, show.getString(R.string.menu_view_unchecked));
		click(row(show.listF.myList, R.id.lblListItem, "Shoes"), R.id.cbCheckItems);
		assertTrue(find(show.listF.myList, R.id.lblListItem, "Shoes") == null);
		menu(show.changeView, show.getString(R.string.menu_view_checked));
		row(show.listF.myList, R.id.lblListItem, "Shoes");

		show = reopen();
		// The flat view and the checked view are expected to survive reopen, and Shoes stays
		// checked in the pin.
		assertFalse(show.categoryMode);
		row(show.listF.myList, R.id.lblListItem, "Shoes");
		pinned(i -> i.getName().equals("Shoes") && i.getStatus());
	}

	@Test
	public void editItemKeepsChanges() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes");
		EditItemFragment edit = editDialog(show, "Jacket");
		edit.changeQuantity.setText("4");
		// The category is chosen by its index among the list's category names, which the test
		// takes to match the spinner's order.
		edit.spinner.setSelection(edit.originalList.getCategoriesNames().indexOf("General"));
		edit.ok.performClick();
		assertEquals("General", ((ListObjects) row(show.expF.expListView, R.id.lblListItem, "Jacket (4)").getTag()).getGroupName());
		// Moving Jacket to General keeps it in the base list until the later flat-view edit turns
		// that off.
		assertTrue(show.originalList.getItem("Jacket").isInBaseList());
		edit = editDialog(show, "Shoes");
		edit.newName.setText("Boots");
		edit.spinner.setSelection(edit.originalList.getCategoriesNames().indexOf("General"));
		edit.ok.performClick();
		assertEquals("General", ((ListObjects) row(show.expF.expListView, R.id.lblListItem, "Boots").getTag()).getGroupName());
		// Clothing keeps its header, with counts 0/0, once both of its items are moved out.
		row(show.expF.expListView, R.id.lblListHeader, "Clothing (0/0)");

		menu(show.menu, show.getString(R.string.menu_hide_categories));
		edit = editDialog(show, "Jacket");
		edit.changeQuantity.setText("5");
		edit.baselist.setChecked(false);
		edit.ok.performClick();
		row(show.listF.myList, R.id.lblListItem, "Jacket (5)");
		edit = editDialog(show, "Boots");
		edit.newName.setText("Clogs");
		edit.ok.performClick();

		show = reopen();
		row(show.listF.myList, R.id.lblListItem, "Jacket (5)");
		row(show.listF.myList, R.id.lblListItem, "Clogs");
		// After reopen only the two edited items remain, and the pin holds Jacket's new quantity,
		// category and base-list flag.
		assertEquals(2, show.listF.listAdapter.getCount());
		pinned(i -> i.getName().equals("Jacket") && i.getQuantity() == 5 && !i.isInBaseList() && i.getCategory().equals("General"));
	}

	@Test
	public void categoriesAddRenameMoveDelete() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes", "Sweater", "Trousers", "Pyjamas");
		ExpListFragment list = show.expF;
		list.newCategory.setText("Beach");
		list.addCategory.performClick();
		View beach = row(list.expListView, R.id.lblListHeader, "Beach");
		((TextView) beach.findViewById(R.id.actvAddItem)).setText("Towel");
		click(beach, R.id.ibItem_AddItem);
		contextMenu(row(list.expListView, R.id.lblListHeader, "Beach"), "Edit");
		viewOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("Sea");
		// Calling answer with null presses the button without touching a spinner; here it confirms
		// renaming Beach to Sea.
		answer(null, DialogInterface.BUTTON_POSITIVE);

		expand(list.expListView, "Clothing");
		show.edit.performClick();
		select(list.expListView, "Jacket", "Shoes");
		show.changeCategory.performClick();
		// The selected rows are moved together through the change-category dialog's spinner.
		answer("General", DialogInterface.BUTTON_POSITIVE);
		expand(list.expListView, "General");
		assertEquals("General", ((ListObjects) row(list.expListView, R.id.lblListItem, "Shoes").getTag()).getGroupName());

		menu(show.menu, show.getString(R.string.menu_hide_categories));
		show.edit.performClick();
		select(show.listF.myList, "Trousers");
		show.changeCategory.performClick();
		answer("Sea", DialogInterface.BUTTON_POSITIVE);
		show.edit.performClick();
		select(show.listF.myList, "Trousers");
		show.editDelete.performClick();
		answer(null, DialogInterface.BUTTON_POSITIVE);
		contextMenu(row(show.listF.myList, R.id.lblListItem, "Pyjamas"), "Delete");
		menu(show.menu, show.getString(R.string.menu_show_categories));
		list = show.expF;
		contextMenu(row(list.expListView, R.id.lblListHeader, "Sea"), "Delete");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(find(list.expListView, R.id.lblListHeader, "Sea") == null);
		contextMenu(row(list.expListView, R.id.lblListHeader, "Clothing"), "Delete");
		// For Clothing the neutral button is pressed with General chosen. The checks after it
		// expect Clothing gone and Sweater moved to General rather than deleted.
		answer("General", DialogInterface.BUTTON_NEUTRAL);
		assertTrue(find(list.expListView, R.id.lblListHeader, "Clothing") == null);
		assertEquals("General", ((ListObjects) row(list.expListView, R.id.lblListItem, "Sweater").getTag()).getGroupName());

		show.edit.performClick();
		select(list.expListView, "Shoes");
		show.editDelete.performClick();
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertTrue(find(list.expListView, R.id.lblListItem, "Shoes") == null);

		show = reopen(); // deleted items stay gone, moved ones are not doubled
		// A TreeSet sorts the names so the check does not depend on the list's order.
		assertEquals("[Jacket, Sweater]", new TreeSet<>(show.originalList.getItemsNames()).toString());
		assertEquals("[General]", show.originalList.getCategoriesNames().toString());
		assertEquals(1, show.expF.listAdapter.getGroupCount());
	}

	@Test
	public void baseListToggleAndChooserBaseListEdits() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		// The base-list icon toggles Jacket off, as the toast confirms, and the flag must hold in
		// memory and in the pin after reopen.
		click(row(show.expF.expListView, R.id.lblListItem, "Jacket"), R.id.ivBaseListStatus);
		assertEquals(show.getString(R.string.off_mainlist), ShadowToast.getTextOfLatestToast());
		show = reopen();
		assertFalse(show.expF.originalList.getItem("Jacket").isInBaseList());
		pinned(i -> i.getName().equals("Jacket") && !i.isInBaseList());

		ItemChooser chooser = startChooser(new Intent().putExtra("listName", "Next").putExtra("mode", 1));
		chooser.edit.performClick();
		chooser.addCategory.performClick();
		viewOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("Camping");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		chooser.addItem.performClick();
		android.app.Dialog add = ShadowDialog.getLatestDialog();
		Spinner category = (Spinner) add.findViewById(R.id.sAdd_ChooseCategory);
		// The new category is expected to come last, so the add dialog's spinner takes the last
		// group index.
		category.setSelection(chooser.listAdapter.getGroupCount() - 1);
		assertEquals("Camping", category.getSelectedItem());
		((EditText) add.findViewById(R.id.etAdd_itemName)).setText("Stove");
		add.findViewById(R.id.bAdd_ok).performClick();
		expand(chooser.expListView, "Clothing");
		row(chooser.expListView, R.id.lblListItem, "Jacket").performClick();
		chooser.delete.performClick();
		answer(null, DialogInterface.BUTTON_POSITIVE);
		chooser.finish();

		// The next chooser must show Stove under Camping and no Jacket. The first popup entry is
		// then expected to bring the base list back to 45 entries, with Jacket and without Stove.
		chooser = startChooser(new Intent().putExtra("listName", "Next").putExtra("mode", 1));
		expand(chooser.expListView, "Camping");
		row(chooser.expListView, R.id.lblListItem, "Stove");
		expand(chooser.expListView, "Clothing");
		assertTrue(find(chooser.expListView, R.id.lblListItem, "Jacket") == null);
		chooser.menuButton.performClick();
		android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		TestSupport.waitFor(() -> StaticData.packHelpList.size() == 45 && !StaticData.packHelpList.contains("Stove"));
		assertTrue(StaticData.packHelpList.contains("Jacket"));
	}

	@Test
	public void sortShareAndRestart() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes");
		View clothing = row(show.expF.expListView, R.id.lblListHeader, "Clothing");
		((TextView) clothing.findViewById(R.id.actvAddItem)).setText("Zip bag");
		click(clothing, R.id.ibItem_AddItem);
		// A new item goes to position 0 in its group; sorting moves Zip bag after Jacket and
		// Shoes, to position 2.
		assertEquals(0, ((ListObjects) row(show.expF.expListView, R.id.lblListItem, "Zip bag").getTag()).getItemPos());
		menu(show.menu, show.getString(R.string.menu_sort));
		assertEquals(2, ((ListObjects) row(show.expF.expListView, R.id.lblListItem, "Zip bag").getTag()).getItemPos());

		menu(show.menu, show.getString(R.string.menu_share));
		Intent share = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is expected to start with the list name and to indent items with four
		// spaces under their category.
		assertTrue(text, text.startsWith(name) && text.contains("Clothing") && text.contains("    Shoes"));

		click(row(show.expF.expListView, R.id.lblListItem, "Jacket"), R.id.cbCheckItems);
		menu(show.menu, show.getString(R.string.menu_restart));
		// Restarting the list is expected to uncheck Jacket and drop Zip bag, which was added only
		// in ListShow, and both results hold after reopen.
		answer(null, DialogInterface.BUTTON_POSITIVE);
		row(show.expF.expListView, R.id.lblListItem, "Jacket");
		assertTrue(find(show.expF.expListView, R.id.lblListItem, "Zip bag") == null);
		show = reopen();
		row(show.expF.expListView, R.id.lblListItem, "Jacket");
		row(show.expF.expListView, R.id.lblListItem, "Shoes");
		assertTrue(find(show.expF.expListView, R.id.lblListItem, "Zip bag") == null);
	}

	@Test
	public void tutorialsAndLongPressHints() throws Exception {
		// Clearing the tutorial preferences turns every showcase back on. The loops press through
		// 4 chooser steps, 3 pack steps and 5 base-list steps, after which the pack tutorial and
		// base-list flags read false.
		RuntimeEnvironment.getApplication().getSharedPreferences("toturial", 0).edit().clear().commit();
		ItemChooser chooser = startChooser(new Intent().putExtra("listName", name).putExtra("mode", 1));
		run(1000);
		for (int i = 0; i < 4; i++)
			click(chooser.scView, R.id.showcase_button);
		pick(chooser, "Clothing", "Jacket");
		chooser.startList.performClick();
		ListShow show = Robolectric.buildActivity(ListShow.class, shadowOf(chooser).getNextStartedActivity()).setup().get();
		run(1000);
		for (int i = 0; i < 3; i++)
			click(show.scView, R.id.showcase_button);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("toturial", 0).getBoolean("pack tutorial", true));

		View general = row(show.expF.expListView, R.id.lblListHeader, "General");
		((TextView) general.findViewById(R.id.actvAddItem)).setText("Map");
		click(general, R.id.ibItem_AddItem);
		for (int i = 0; i < 5; i++)
			click(show.scView, R.id.showcase_button);
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("toturial", 0).getBoolean("pack_baselist", true));

		// Long presses on these buttons are expected to show their hint toasts.
		show.expF.addCategory.performLongClick();
		assertEquals(show.getString(R.string.toast_add_category), ShadowToast.getTextOfLatestToast());
		show.menu.performLongClick();
		assertEquals(show.getString(R.string.toast_menu), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFieldsRefuseEmptyDuplicateAndLongNames() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		View general = row(show.expF.expListView, R.id.lblListHeader, "General");
		TextView field = (TextView) general.findViewById(R.id.actvAddItem);
		click(general, R.id.ibItem_AddItem);
		assertEquals(show.getString(R.string.toast_no_neme), ShadowToast.getTextOfLatestToast());
		field.setText("Jacket");
		click(general, R.id.ibItem_AddItem);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(show.getString(R.string.toast_duplicate_item)));
		field.setText("A name of twenty-five chars");
		// The field keeps 19 of the 27 characters typed and shows the max-length toast.
		assertEquals(19, field.getText().length());
		assertEquals(show.getString(R.string.toast_max_length), ShadowToast.getTextOfLatestToast());
		// the open group bound again keeps one length watcher on its field
		int watchers = watchers(field);
		// Two rebinds of the open group must leave the watcher count unchanged.
		show.expF.listAdapter.notifyDataSetChanged();
		show.expF.listAdapter.notifyDataSetChanged();
		assertEquals(watchers, watchers((TextView) row(show.expF.expListView, R.id.lblListHeader, "General").findViewById(R.id.actvAddItem)));

		menu(show.menu, show.getString(R.string.menu_hide_categories));
		show.listF.addItem.performClick();
		assertEquals(show.getString(R.string.toast_no_neme), ShadowToast.getTextOfLatestToast());
		show.listF.newItemName.setText("Jacket");
		show.listF.addItem.performClick();
		assertEquals(show.getString(R.string.toast_duplicate_item), ShadowToast.getTextOfLatestToast());
		// The refused duplicate leaves the flat list at one item.
		assertEquals(1, show.listF.listAdapter.getCount());
		show.listF.newItemName.setText("Map");
		show.listF.addQuantity.performClick();
		click(show.listF.getView(), R.id.ibAddItems);
		row(show.listF.myList, R.id.lblListItem, "Map (2)");
	}

	@Test
	public void openingAListWhileAnotherHasItsReminder() throws Exception {
		createList("Clothing", "Jacket");
		shown.pause().stop(); // onStop schedules this list's unfinished-list reminder
		// A second list name makes createList build a new list while the first list's reminder is
		// scheduled.
		name += " 2";
		row(createList("Clothing", "Shoes").expF.expListView, R.id.lblListItem, "Shoes");
	}

	@Test
	public void categoryMovesAndRenameLastAfterRestart() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes", "Sweater");
		show.expF.newCategory.setText("Beach");
		show.expF.addCategory.performClick();
		expand(show.expF.expListView, "Clothing");
		show.edit.performClick();
		select(show.expF.expListView, "Jacket");
		show.changeCategory.performClick();
		answer("General", DialogInterface.BUTTON_POSITIVE);
		contextMenu(row(show.expF.expListView, R.id.lblListHeader, "Clothing"), "Edit");
		viewOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("Wear");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		menu(show.menu, show.getString(R.string.menu_hide_categories));
		show.edit.performClick();
		select(show.listF.myList, "Shoes");
		show.changeCategory.performClick();
		answer("Beach", DialogInterface.BUTTON_POSITIVE);

		// With newProcess set, the category changes can only come back from the datastore, not
		// from memory.
		show = reopen(true);
		assertEquals("General", show.originalList.getItem("Jacket").getCategory());
		assertEquals("Beach", show.originalList.getItem("Shoes").getCategory());
		assertEquals("Wear", show.originalList.getItem("Sweater").getCategory());
	}

	@Test
	public void contextMenuDeleteRemovesTheItem() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes");
		contextMenu(row(show.expF.expListView, R.id.lblListItem, "Jacket"), "Delete");
		menu(show.changeView, show.getString(R.string.menu_view_mixed));
		assertTrue(find(show.expF.expListView, R.id.lblListItem, "Jacket") == null);
		show = reopen(true);
		assertEquals("[Shoes]", show.originalList.getItemsNames().toString());
	}

	@Test
	public void flatViewEditMovesTheItemsCount() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes");
		menu(show.menu, show.getString(R.string.menu_hide_categories));
		EditItemFragment edit = editDialog(show, "Jacket");
		edit.spinner.setSelection(edit.originalList.getCategoriesNames().indexOf("General"));
		edit.ok.performClick();
		menu(show.menu, show.getString(R.string.menu_show_categories));
		// Moving one of two Clothing items from the flat view updates both headers' counts to 0/1.
		row(show.expF.expListView, R.id.lblListHeader, "Clothing (0/1)");
		row(show.expF.expListView, R.id.lblListHeader, "General (0/1)");
	}

	@Test
	public void flatViewMovesAnItemToGeneral() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		menu(show.menu, show.getString(R.string.menu_hide_categories));
		show.edit.performClick();
		select(show.listF.myList, "Jacket");
		show.changeCategory.performClick();
		answer("General", DialogInterface.BUTTON_POSITIVE);
		menu(show.menu, show.getString(R.string.menu_show_categories));
		row(show.expF.expListView, R.id.lblListHeader, "General (0/1)");
	}

	@Test
	public void chooserItemsJoinTheBaseListAndSurviveRestartList() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		show.expF.chooseItems.performClick();
		Intent forResult = shadowOf(show).getNextStartedActivityForResult().intent;
		ItemChooser chooser = startChooser(forResult);
		pick(chooser, "Electronics", "Charger");
		chooser.startList.performClick();
		shadowOf(show).receiveResult(forResult, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		menu(show.menu, show.getString(R.string.menu_restart));
		answer(null, DialogInterface.BUTTON_POSITIVE);
		expand(show.expF.expListView, "Electronics");
		// Charger came from the chooser, and restarting the list keeps it.
		row(show.expF.expListView, R.id.lblListItem, "Charger");
	}

	@Test
	public void syncShowsItemsAnotherDeviceSaved() throws Exception {
		createList("Clothing", "Jacket");
		shown.pause().stop();
		// The item is saved straight to Parse rather than pinned, as another device would save it;
		// with isPremium set, the reopened ListShow is expected to show it.
		new PackItems(name, "Clothing", "Hat").save();
		StaticData.isPremium = true;
		final ListShow show = open();
		TestSupport.waitFor(() -> find(show.expF.expListView, R.id.lblListItem, "Hat") != null);
	}

	@Test
	public void editDialogEmptyQuantityAndRecreation() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		EditItemFragment edit = editDialog(show, "Jacket");
		// An empty quantity makes subtract refuse with a toast and keeps the dialog open on OK;
		// add then counts from empty to 1.
		edit.changeQuantity.setText("");
		edit.subtract.performClick();
		assertEquals(show.getString(R.string.toast_min_quantity), ShadowToast.getTextOfLatestToast());
		edit.ok.performClick();
		assertTrue(edit.getDialog().isShowing());
		edit.add.performClick();
		assertEquals("1", edit.changeQuantity.getText().toString());
		shown.recreate();
		run(1000);
		// After recreation the edit dialog is not restored, and the list still shows Jacket.
		assertTrue(shown.get().getSupportFragmentManager().findFragmentByTag("edit item") == null);
		row(shown.get().expF.expListView, R.id.lblListItem, "Jacket");
	}

	@Test
	public void longPressOnEditShowsOnlyItsHint() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		show.edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		run(1000);
		// The up event is stamped 1000 ms after the down, with the looper idled in between, so it
		// reads as a long press.
		show.edit.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
		run(1000);
		assertEquals(show.getString(R.string.toast_edit_list), ShadowToast.getTextOfLatestToast());
		// Only the hint toast appears, and the edit layout stays hidden.
		assertEquals(View.GONE, show.edit_layout.getVisibility());
	}

	@Test
	public void flatViewRenameThenDeleteAnotherRow() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes");
		menu(show.menu, show.getString(R.string.menu_hide_categories));
		EditItemFragment edit = editDialog(show, "Jacket");
		edit.newName.setText("Coat");
		edit.ok.performClick();
		contextMenu(row(show.listF.myList, R.id.lblListItem, "Shoes"), "Delete");
		// Deleting another row after a rename must remove Shoes and keep the renamed Coat.
		assertTrue(find(show.listF.myList, R.id.lblListItem, "Shoes") == null);
		row(show.listF.myList, R.id.lblListItem, "Coat");
	}

	@Test
	public void checkAllInMixedViewLastAfterRestart() throws Exception {
		ListShow show = createList("Clothing", "Jacket", "Shoes");
		menu(show.changeView, show.getString(R.string.menu_view_mixed));
		contextMenu(row(show.expF.expListView, R.id.lblListHeader, "Clothing"), "Check all");
		// Check all on the header in the mixed view must persist through a new process.
		show = reopen(true);
		assertTrue(show.originalList.getItem("Jacket").getStatus());
		assertTrue(show.originalList.getItem("Shoes").getStatus());
	}

	@Test
	public void refusedCategoryNameToastSitsAtARow() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		menu(show.menu, show.getString(R.string.menu_collapse));
		contextMenu(row(show.expF.expListView, R.id.lblListHeader, "Clothing"), "Edit");
		viewOf(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("X");
		answer(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(show.getString(R.string.toast_no_neme), ShadowToast.getTextOfLatestToast());
		// The toast for the refused one-letter name is placed with TOP | LEFT gravity.
		assertEquals(Gravity.TOP | Gravity.LEFT, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void flatViewEditKeepsACheckedItemChecked() throws Exception {
		ListShow show = createList("Clothing", "Jacket");
		menu(show.menu, show.getString(R.string.menu_hide_categories));
		menu(show.changeView, show.getString(R.string.menu_view_mixed));
		// Jacket is checked in the flat mixed view before the edit, and both its new category and
		// its checked state must outlast a new process.
		click(row(show.listF.myList, R.id.lblListItem, "Jacket"), R.id.cbCheckItems);
		EditItemFragment edit = editDialog(show, "Jacket");
		edit.spinner.setSelection(edit.originalList.getCategoriesNames().indexOf("General"));
		edit.ok.performClick();
		show = reopen(true);
		assertEquals("General", show.originalList.getItem("Jacket").getCategory());
		assertTrue(show.originalList.getItem("Jacket").getStatus());
	}
}
