/*
 * Robolectric tests that drive the shopping-list screens end to end. Most tests start
 * MainActivity, switch to the shopping tab, fill a ShoppingItemChooser and open ShoppingListShow.
 * They then check views, toasts, dialogs, started intents and the shared StaticData.sLists map.
 * The static helpers wrap taps, long-presses, menus and dialog answers, and most of them call
 * idle() so queued main-looper work has run before the next view lookup. State shared between
 * tests lives in StaticData and Parse, which setUp and tearDown reset. Several tests end by
 * leaving the list screen and rebuilding MainActivity, to check what the lists hold once read
 * back.
 */
package com.calleria.shopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calleria.packing.ListShow;
import com.calleria.packing.PackList;
import com.google.android.gms.ads.AdView;
import com.norlavex.calleria.MainActivity;
import com.norlavex.calleria.R;
import com.norlavex.calleria.StaticData;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping list screens, driven as the shopping tab starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class ShoppingListTest {

	@Before
	public void setUp() {
		// Clears the in-memory lists so each test starts without lists from an earlier test.
		// Remove-ads is on by default, so banners and interstitials only appear in the test that
		// switches it off.
		StaticData.sLists.clear();
		StaticData.setRemoveAds(true, "test");
		// Runs paused AsyncTask work inline on the calling thread, so list loading and saving
		// finish before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Puts remove-ads back because the ads test turns it off. It also resets Parse state left
		// by the server test.
		StaticData.setRemoveAds(true, "test");
		TestSupport.resetParse();
	}

	/** Runs the main looper, animations included. */
	static void idle() {
		// Advancing the clock by two seconds also runs delayed posts, not only tasks already due.
		// Work scheduled further ahead than that stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Starts the app, types the name in the shopping tab and taps add: the chooser it starts. */
	static ShoppingItemChooser newListChooser(String listName) {
		// setup() takes the activity through create, start and resume, so its tabs are laid out
		// and clickable.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.bMainTabShopping).performClick();
		idle();
		((EditText) main.findViewById(R.id.etAddCShopList)).setText(listName);
		main.findViewById(R.id.ibAddShopList).performClick();
		// Robolectric records a started activity but does not launch it, so the chooser is built
		// by hand from the recorded intent.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		ShoppingItemChooser activity = Robolectric.buildActivity(ShoppingItemChooser.class, chooser).setup().get();
		idle();
		return activity;
	}

	/** The visible row of a list whose label (R.id.lblListItem or a header id) starts with the text. */
	static View find(ViewGroup list, int labelId, String text) {
		// Idles first so the adapter has bound its rows. Only child views attached to the list are
		// searched, so a row scrolled out of view is not found.
		idle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(labelId);
			// Matching is by prefix: "Fruit" finds a row labelled "Fruit (2)", and an empty text
			// matches the first visible label. A label that exists but is hidden is skipped.
			if (label != null && label.getVisibility() == View.VISIBLE && label.getText().toString().startsWith(text))
				return list.getChildAt(i);
		}
		// Null when no attached row matches. Callers that chain a findViewById on the result fail
		// with a NullPointerException.
		return null;
	}

	static View row(ViewGroup list, String name) {
		return find(list, R.id.lblListItem, name);
	}

	/** Taps the header of the group whose label starts with the name: its row after the tap. */
	static View openGroup(ViewGroup list, String group) {
		// The header is looked up again after the tap because the list rebinds its rows and the
		// earlier view may be reused for another position.
		find(list, R.id.lblListHeader, group).findViewById(R.id.lblListHeader).performClick();
		idle();
		return find(list, R.id.lblListHeader, group);
	}

	static void click(android.app.Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	/** Taps start in the chooser: the list screen it opens. */
	static ShoppingListShow startList(ShoppingItemChooser chooser) {
		chooser.findViewById(R.id.bShopStartNewList).performClick();
		Intent show = shadowOf(chooser).getNextStartedActivity();
		// Fails with a clear message if the start button opened some other screen instead of the
		// list screen.
		assertEquals(ShoppingListShow.class.getName(), show.getComponent().getClassName());
		ShoppingListShow activity = Robolectric.buildActivity(ShoppingListShow.class, show).setup().get();
		idle();
		return activity;
	}

	/** A new list made in the chooser with one of each named Food item. */
	static ShoppingListShow newList(String listName, String... foods) {
		// Each name taps add once, so a name given twice ends with quantity 2; the pricing test
		// relies on this for "Fruit", "Fruit". With no names, the Food group is still opened and
		// an empty list is started.
		ShoppingItemChooser chooser = newListChooser(listName);
		ViewGroup exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		openGroup(exp, "Food");
		for (String food : foods)
			click(row(exp, food), R.id.ibDialog_add);
		return startList(chooser);
	}

	/** Back leaves the list screen; then the app restarts and reads the lists back from their files. */
	static ShopList leaveAndRestart(ShoppingListShow show, String listName) {
		// The back key goes through onKeyDown as a key press would, and the screen must then be
		// finishing.
		show.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(show.isFinishing());
		// Emptying the map before rebuilding MainActivity means any list found afterwards was read
		// back during setup, not left over in memory.
		StaticData.sLists.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Null if no list of that name was read back.
		return StaticData.sLists.get(listName);
	}

	@Test
	public void editDialogTakesEmptyFieldsAndListSurvivesRecreation() {
		// The list is made once through the chooser. A second list screen is then built straight
		// from an intent carrying only the list name.
		newList("Turn", "Fruit");
		org.robolectric.android.controller.ActivityController<ShoppingListShow> shown =
				Robolectric.buildActivity(ShoppingListShow.class, new Intent().putExtra("listName", "Turn")).setup();
		// recreate() tears the activity down and builds it again, as a configuration change would.
		shown.recreate();
		openGroup((ViewGroup) shown.get().findViewById(R.id.lvExp), "Food");
		assertNotNull(row((ViewGroup) shown.get().findViewById(R.id.lvExp), "Fruit"));
		menu(shown.get(), "Hide categories");
		ViewGroup flat = (ViewGroup) shown.get().findViewById(R.id.lvShowList);
		android.app.Dialog edit = editDialog(shown.get(), row(flat, "Fruit"));
		EditText quantity = (EditText) edit.findViewById(R.id.etDialog_ItemQuantity);
		// With the quantity field empty, subtract must refuse with a toast. OK must leave the
		// dialog open, and add must start again from 1.
		quantity.setText("");
		click(edit, R.id.ibDialog_subtract);
		assertEquals("The quantity cannot be less than 1", ShadowToast.getTextOfLatestToast());
		click(edit, R.id.bDialog_ok);
		assertTrue(edit.isShowing());
		click(edit, R.id.ibDialog_add);
		assertEquals("1", quantity.getText().toString());
		((EditText) edit.findViewById(R.id.etPriceSet)).setText("");
		click(edit, R.id.bDialog_ok);
		assertFalse(edit.isShowing());
		assertEquals(0, StaticData.sLists.get("Turn").getItemPrice("Fruit"), 0);

		// The dialog is reopened and the activity recreated while it is showing. Afterwards no
		// "edit item" fragment may remain, and exactly one ShoppingListShowFragment may exist.
		editDialog(shown.get(), row(flat, "Fruit"));
		shown.recreate();
		idle();
		assertNull(shown.get().getSupportFragmentManager().findFragmentByTag("edit item"));
		int lists = 0;
		for (android.support.v4.app.Fragment f : shown.get().getSupportFragmentManager().getFragments())
			if (f instanceof ShoppingListShowFragment)
				lists++;
		assertEquals(1, lists);
		assertNotNull(row((ViewGroup) shown.get().findViewById(R.id.lvShowList), "Fruit"));
	}

	@Test
	public void tutorialPointsAtOpenedGroupInScrolledList() {
		ShoppingItemChooser chooser = newListChooser("Tour");
		ViewGroup exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		// Two groups are opened first so the list is long enough to scroll.
		openGroup(exp, "Food");
		openGroup(exp, "Medicine");
		// scrolled so that Outdoor is the lowest row shown
		((ExpandableListView) exp).setSelection(2);
		// One showcase tap advances the tutorial while the list is scrolled. Opening Outdoor
		// afterwards must still expand it and show its items.
		chooser.findViewById(R.id.showcase_button).performClick();
		idle();
		openGroup(exp, "Outdoor");
		assertNotNull(row(exp, "Flashlight"));
	}

	@Test
	public void addModeChooserEnablesSpinnerAfterEditModeAndBackShowsPicks() {
		ShoppingListShow show = newList("Pick", "Fruit");
		show.findViewById(R.id.ibChooseFromList).performClick();
		// In add mode the chooser is started for a result, so its intent is read from the
		// for-result record. The same intent is passed back later with the result.
		Intent intent = shadowOf(show).getNextStartedActivityForResult().intent;
		ShoppingItemChooser chooser = Robolectric.buildActivity(ShoppingItemChooser.class, intent).setup().get();
		idle();
		// Edit mode is entered, the check is tapped and edit mode is left. Back is then pressed,
		// and the chooser's spinner must stay enabled through all of it.
		chooser.findViewById(R.id.bShopEditHelpList).performClick();
		chooser.findViewById(R.id.ivShopChooser_Edit_Check).performClick();
		assertTrue(chooser.spinner.isEnabled());
		chooser.findViewById(R.id.bShopEditHelpList).performClick();
		chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chooser.spinner.isEnabled());

		ViewGroup exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		openGroup(exp, "Outdoor");
		click(row(exp, "Tent"), R.id.ibDialog_add);
		// Back from an add-mode chooser finishes it. Its result intent is then handed to the list
		// screen's onActivityResult by hand.
		chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(chooser.isFinishing());
		shadowOf(show).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		idle();
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		// The picked item brings its category group into the list even though that group was empty
		// before.
		assertNotNull(find(list, R.id.lblListHeader, "Outdoor"));
		openGroup(list, "Outdoor");
		assertNotNull(row(list, "Tent"));
	}

	@Test
	public void shopItemKeepsItsFieldsOnTheServer() throws Exception {
		// The list name takes the new user's object id, so the count below sees only this test's
		// row.
		String listName = "Stored " + com.parse.TestSupport.signUpNewUser("shop").getObjectId();
		ShopItem item = new ShopItem(listName, "Food", "Rice", 3, 2.5);
		item.setStatus(true);
		item.save();
		// The query filters on every field that was set, so one match shows that name, category,
		// quantity, price and status were all stored as given.
		assertEquals(1, com.parse.ParseQuery.getQuery(ShopItem.class).whereEqualTo(ShopItem.LISTNAME, listName)
				.whereEqualTo(ShopItem.NAME, "Rice").whereEqualTo(ShopItem.CATEGORY, "Food")
				.whereEqualTo(ShopItem.QUANTITY, 3).whereEqualTo(ShopItem.PRICE, 2.5)
				.whereEqualTo(ShopItem.STATUS, true).count());
	}

	@Test
	public void createsListFromChooserAndKeepsItAfterRestart() {
		ShoppingItemChooser chooser = newListChooser("Weekly");
		ViewGroup exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		openGroup(exp, "Food");
		// Taps without idling in between; each tap updates the row in place. Fruit ends at 2,
		// Snacks at 2 − 1 = 1, and Water bottle at 1 − 1 = 0.
		row(exp, "Fruit").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Fruit").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Snacks").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Snacks").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Snacks").findViewById(R.id.ibDialog_subtract).performClick();
		row(exp, "Water bottle").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Water bottle").findViewById(R.id.ibDialog_subtract).performClick();
		assertEquals("2", ((TextView) row(exp, "Fruit").findViewById(R.id.tvItemQuantity)).getText().toString());

		ShoppingListShow show = startList(chooser);
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		openGroup(list, "Food");
		// A quantity above 1 is shown after the name in parentheses.
		assertNotNull(row(list, "Fruit (2)"));
		assertNotNull(row(list, "Snacks"));
		assertNull(row(list, "Tent"));

		// the app restarts: the lists are read back from their files
		StaticData.sLists.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShopList kept = StaticData.sLists.get("Weekly");
		assertEquals(2, kept.getItemQuantity("Fruit"));
		assertEquals(1, kept.getItemQuantity("Snacks"));
		// Only two items are read back: Water bottle, brought back to zero in the chooser, is not
		// part of the list.
		assertEquals(2, kept.size());
		assertFalse(kept.contains("Water bottle"));
	}

	@Test
	public void addsItemsFromChooserAndAddField() {
		ShoppingListShow show = newList("Picnic", "Fruit");
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		View food = openGroup(list, "Food");
		// Counts the text watchers on the add field before the add, to compare with the count
		// after the row is bound again.
		int watchers = com.calleria.packing.PackingJobsTest.watchers((TextView) food.findViewById(R.id.actvAddItem));
		((EditText) food.findViewById(R.id.actvAddItem)).setText("Rice");
		// Two taps on the quantity label bring the new item to 3, as "Rice (3)" below confirms.
		click(food, R.id.tvAddQuantity);
		click(food, R.id.tvAddQuantity);
		click(food, R.id.ibItem_AddItem);
		assertNotNull(row(list, "Rice (3)"));
		// The Food header is looked up again because the add rebinds the rows.
		food = find(list, R.id.lblListHeader, "Food");
		// bound again after the add, the field keeps one length watcher
		assertEquals(watchers, com.calleria.packing.PackingJobsTest.watchers((TextView) food.findViewById(R.id.actvAddItem)));
		((EditText) food.findViewById(R.id.actvAddItem)).setText("Fruit");
		// Adding a name that is already in the category is refused with a toast naming item and
		// category.
		click(food, R.id.ibItem_AddItem);
		assertEquals("Fruit (Food) already exists", ShadowToast.getTextOfLatestToast());

		show.findViewById(R.id.ibChooseFromList).performClick();
		Intent intent = shadowOf(show).getNextStartedActivityForResult().intent;
		ShoppingItemChooser chooser = Robolectric.buildActivity(ShoppingItemChooser.class, intent).setup().get();
		idle();
		ViewGroup exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		openGroup(exp, "Outdoor");
		click(row(exp, "Tent"), R.id.ibDialog_add);
		click(row(exp, "Tent"), R.id.ibDialog_add);
		// In add mode the start button also finishes the chooser, so its result is handed to the
		// list screen.
		chooser.findViewById(R.id.bShopStartNewList).performClick();
		assertTrue(chooser.isFinishing());
		shadowOf(show).receiveResult(intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		idle();
		openGroup(list, "Outdoor");
		assertNotNull(row(list, "Tent (2)"));

		ShopList kept = leaveAndRestart(show, "Picnic");
		assertEquals(3, kept.getItemQuantity("Rice"));
		assertEquals(2, kept.getItemQuantity("Tent"));
		assertEquals(1, kept.getItemQuantity("Fruit"));
	}

	@Test
	public void refusesEmptyItemName() {
		ShoppingListShow show = newList("Empty name");
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		// No foods were picked, but the General group is still present and can be opened.
		View general = openGroup(list, "General");
		click(general, R.id.ibItem_AddItem);
		// The empty add field gives a toast and leaves the list with no items.
		assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
		assertEquals(0, StaticData.sLists.get("Empty name").size());
	}

	@Test
	public void pricesShowLineTotalsAndSumWithCentsAndAreRemembered() {
		// The currency symbol of the default locale, which the price labels and total use.
		String $ = Currency.getInstance(Locale.getDefault()).getSymbol();
		ShoppingListShow show = newList("Market", "Fruit", "Fruit");
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		openGroup(list, "Food");
		click(row(list, "Fruit"), R.id.tvItemPrice);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("1.25");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With quantity 2 at 1.25, the row shows the line total 2 × 1.25 = 2.50 in parentheses
		// before the unit price. The total sums line totals.
		assertEquals($ + " (2.50)1.25", text(row(list, "Fruit"), R.id.tvItemPrice));
		assertEquals("Total: " + $ + "2.50", text(show.getWindow().getDecorView(), R.id.tvEXPriceSum));
		leaveAndRestart(show, "Market");

		show = newList("Market again");
		list = (ViewGroup) show.findViewById(R.id.lvExp);
		View general = openGroup(list, "General");
		((EditText) general.findViewById(R.id.actvAddItem)).setText("Fruit");
		click(general, R.id.ibItem_AddItem);
		// The new list has no price set, yet the added Fruit shows 1.25, the price entered in the
		// first list before the restart. At quantity 1 the total is also 1.25.
		assertEquals($ + "1.25", text(row(list, "Fruit"), R.id.tvItemPrice));
		assertEquals("Total: " + $ + "1.25", text(show.getWindow().getDecorView(), R.id.tvEXPriceSum));
	}

	/** Opens the list screen's menu and taps the entry with that caption. */
	static void menu(ShoppingListShow show, String caption) {
		// The menu is a popup window whose content is a table. Each child of the table is searched
		// for a caption starting with the text.
		show.findViewById(R.id.bListshow_Menu).performClick();
		PopupWindow popup = shadowOf(show.getApplication()).getLatestPopupWindow();
		ViewGroup table = (ViewGroup) popup.getContentView();
		for (int i = 0; i < table.getChildCount(); i++) {
			View item = find((ViewGroup) table.getChildAt(i), R.id.cm_caption, caption);
			if (item != null) {
				item.performClick();
				idle();
				return;
			}
		}
		// Reached only when no entry in any table child matches.
		throw new AssertionError("no menu entry " + caption);
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	static void contextMenu(View row, String title) {
		// The long press shows the context menu as an AlertDialog whose adapter holds MenuItems.
		// Titles must match exactly, unlike the prefix match of find.
		row.performLongClick();
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		android.widget.Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (((android.view.MenuItem) items.getItem(i)).getTitle().toString().equals(title)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no context menu entry " + title);
	}

	/** The item labels a list shows, top to bottom. */
	static List<String> labels(ViewGroup list) {
		// The call is made only for the idle inside find; its result is ignored.
		row(list, "");
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only item labels are collected, not group headers. Unlike find, hidden labels are
			// not skipped.
			View label = list.getChildAt(i).findViewById(R.id.lblListItem);
			if (label != null)
				labels.add(((TextView) label).getText().toString());
		}
		return labels;
	}

	static String text(View parent, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void checksDeletesCheckedSwitchesViewsExpandsAndSorts() {
		ShoppingListShow show = newList("Errands", "Fruit", "Snacks", "Sandwiches");
		ExpandableListView list = (ExpandableListView) show.findViewById(R.id.lvExp);
		// The first two groups must both be expanded after "Expand all".
		menu(show, "Expand all");
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
		click(row(list, "Fruit"), R.id.cbCheckItems);
		click(row(list, "Snacks"), R.id.cbCheckItems);
		// Snacks is checked and unchecked, so only Fruit ends checked.
		click(row(list, "Snacks"), R.id.cbCheckItems);
		ShopList errands = StaticData.sLists.get("Errands");
		assertTrue(errands.getItemStatus("Fruit"));
		assertFalse(errands.getItemStatus("Snacks"));

		View food = find(list, R.id.lblListHeader, "Food");
		((EditText) food.findViewById(R.id.actvAddItem)).setText("Zucchini");
		click(food, R.id.ibItem_AddItem);
		// A newly added item is shown at the top, ahead of the earlier items.
		assertEquals("Zucchini", labels(list).get(0));
		menu(show, "Sort");
		// After sorting, unchecked items are in alphabetical order and the checked Fruit is last.
		assertEquals(Arrays.asList("Sandwiches", "Snacks", "Zucchini", "Fruit"), labels(list));
		menu(show, "Collapse all");
		assertFalse(list.isGroupExpanded(0) || list.isGroupExpanded(1));

		// Deleting checked items asks for confirmation; the positive button removes Fruit.
		show.findViewById(R.id.ibDeleteChecked).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(errands.contains("Fruit"));
		menu(show, "Hide categories");
		ViewGroup flat = (ViewGroup) show.findViewById(R.id.lvShowList);
		assertEquals(Arrays.asList("Sandwiches", "Snacks", "Zucchini"), labels(flat));

		ShopList kept = leaveAndRestart(show, "Errands");
		assertEquals(3, kept.size());
		assertFalse(kept.contains("Fruit"));
		// Built straight from the list name, the screen must open in the flat view hidden just
		// before, in the same order.
		show = Robolectric.buildActivity(ShoppingListShow.class,
				new Intent().putExtra("listName", "Errands")).setup().get();
		assertEquals(Arrays.asList("Sandwiches", "Snacks", "Zucchini"), labels((ViewGroup) show.findViewById(R.id.lvShowList)));
	}

	@Test
	public void editsAndDeletesItems() {
		String $ = Currency.getInstance(Locale.getDefault()).getSymbol();
		ShoppingListShow show = newList("Party", "Fruit", "Snacks", "Sandwiches");
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		menu(show, "Expand all");
		// The first edit renames Fruit to Grapes and raises its quantity by two, from 1 to 3. It
		// also sets a price and moves the item to General.
		android.app.Dialog edit = editDialog(show, row(list, "Fruit"));
		((EditText) edit.findViewById(R.id.etDialog_itemName)).setText("Grapes");
		click(edit, R.id.ibDialog_add);
		click(edit, R.id.ibDialog_add);
		((EditText) edit.findViewById(R.id.etPriceSet)).setText("2.5");
		choose((android.widget.Spinner) edit.findViewById(R.id.sDialog), "General");
		click(edit, R.id.bDialog_ok);
		assertEquals(Arrays.asList("Grapes (3)", "Sandwiches", "Snacks"), labels(list));
		// 3 × 2.50 = 7.50. After Snacks gets price 1 below, the total is 7.50 + 1.00 = 8.50, and
		// deleting Grapes leaves 1.00.
		assertEquals("Total: " + $ + "7.50", text(show.getWindow().getDecorView(), R.id.tvEXPriceSum));
		edit = editDialog(show, row(list, "Snacks"));
		choose((android.widget.Spinner) edit.findViewById(R.id.sDialog), "General");
		((EditText) edit.findViewById(R.id.etPriceSet)).setText("1");
		click(edit, R.id.bDialog_ok);
		// Snacks now sits in General, above the Food group's Sandwiches.
		assertEquals(Arrays.asList("Grapes (3)", "Snacks", "Sandwiches"), labels(list));
		assertEquals("Total: " + $ + "8.50", text(show.getWindow().getDecorView(), R.id.tvEXPriceSum));

		contextMenu(row(list, "Grapes"), "Delete");
		assertEquals(Arrays.asList("Snacks", "Sandwiches"), labels(list));
		assertEquals("Total: " + $ + "1.00", text(show.getWindow().getDecorView(), R.id.tvEXPriceSum));
		menu(show, "Hide categories");
		ViewGroup flat = (ViewGroup) show.findViewById(R.id.lvShowList);
		((EditText) show.findViewById(R.id.actvt_List_AddItem)).setText("Milk");
		show.findViewById(R.id.ibAddItems).performClick();
		contextMenu(row(flat, "Snacks"), "Delete");
		assertEquals(Arrays.asList("Milk", "Sandwiches"), labels(flat));
		// The flat view shows its total in a separate field; Milk and Sandwiches have no price, so
		// it is 0.00.
		assertEquals("Total: " + $ + "0.00", text(show.getWindow().getDecorView(), R.id.tvPriceSum));

		ShopList kept = leaveAndRestart(show, "Party");
		// After the restart, Food keeps Sandwiches and the flat-view add went to General.
		assertEquals(Arrays.asList("Sandwiches"), kept.getCategoryItems("Food"));
		assertEquals(Arrays.asList("Milk"), kept.getCategoryItems("General"));
		assertEquals(2, kept.size());
	}

	/** Taps a row in edit mode, which selects it. */
	static void select(View row) {
		// Dispatches raw touch events (down, then up at 5,5) so the row's touch handling runs, not
		// just its click listener.
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	/** Picks the entry in the spinner or types the text in the field of the latest dialog and taps a button. */
	static void answer(String text, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		// Confirmation dialogs have neither an EditText nor a Spinner, so callers pass null and
		// only the button is tapped.
		if (view instanceof EditText)
			((EditText) view).setText(text);
		else if (view instanceof android.widget.Spinner)
			choose((android.widget.Spinner) view, text);
		dialog.getButton(button).performClick();
		idle();
	}

	static void choose(android.widget.Spinner spinner, String text) {
		// If several entries match, the last one wins. With no match the selection is left as it
		// was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(text))
				spinner.setSelection(i);
	}

	/** Opens the edit dialog of a row through its context menu. */
	static android.app.Dialog editDialog(ShoppingListShow show, View row) {
		contextMenu(row, "Edit");
		// The edit dialog belongs to a fragment tagged "edit item". The cast fails if a fragment
		// under that tag is of another type.
		return ((ShopEditItemFragment) show.getSupportFragmentManager().findFragmentByTag("edit item")).getDialog();
	}

	static List<String> sorted(List<String> names) {
		// Sorts in place and returns the same list, so item and category names can be compared
		// regardless of order.
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void movesAndDeletesSelectedItemsAndRenamesAndDeletesCategories() {
		ShoppingListShow show = newList("Camp", "Fruit", "Snacks", "Sandwiches", "Water bottle");
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		((EditText) show.findViewById(R.id.actvtAddCategory)).setText("Drinks");
		show.findViewById(R.id.ibAddCategory).performClick();
		menu(show, "Expand all");
		show.findViewById(R.id.bEdit).performClick();
		select(row(list, "Water bottle"));
		select(row(list, "Fruit"));
		// The change-category dialog's view is a spinner, so answer picks Drinks in it.
		show.findViewById(R.id.ibChangeCategory).performClick();
		answer("Drinks", AlertDialog.BUTTON_POSITIVE);
		ShopList camp = StaticData.sLists.get("Camp");
		assertEquals(sorted(Arrays.asList("Fruit", "Water bottle")), sorted(camp.getCategoryItems("Drinks")));

		show.findViewById(R.id.bEdit).performClick();
		select(row(list, "Snacks"));
		show.findViewById(R.id.ivEdit_Delete).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertFalse(camp.contains("Snacks"));
		assertNull(row(list, "Snacks"));

		// Group headers have their own context menu, whose Edit asks for a new name.
		contextMenu(find(list, R.id.lblListHeader, "Drinks").findViewById(R.id.lblListHeader), "Edit");
		answer("Beverages", AlertDialog.BUTTON_POSITIVE);
		assertNotNull(find(list, R.id.lblListHeader, "Beverages"));
		// Deleting a category also removes its items, as the missing Sandwiches row shows.
		contextMenu(find(list, R.id.lblListHeader, "Food").findViewById(R.id.lblListHeader), "Delete");
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertNull(find(list, R.id.lblListHeader, "Food"));
		assertNull(row(list, "Sandwiches"));

		ShopList kept = leaveAndRestart(show, "Camp");
		assertEquals(sorted(Arrays.asList("Beverages", "General")), sorted(kept.getCategoriesNames()));
		assertEquals(sorted(Arrays.asList("Fruit", "Water bottle")), sorted(kept.getItemsNames()));
	}

	@Test
	public void tutorialBaseListEditingChooserMenuAndShare() {
		ShoppingItemChooser chooser = newListChooser("Shared");
		// Four showcase taps run the chooser's tutorial to its end. Afterwards the
		// "toturial_chooser" flag must be stored as false, since a missing flag would read as
		// true.
		for (int step = 0; step < 4; step++) {
			chooser.findViewById(R.id.showcase_button).performClick();
			idle();
		}
		assertFalse(chooser.getSharedPreferences("toturial", 0).getBoolean("toturial_chooser", true));

		ViewGroup exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		chooser.findViewById(R.id.bShopEditHelpList).performClick();
		// In edit mode the chooser's add button opens a dialog that adds an item to the base list
		// under the chosen category.
		chooser.findViewById(R.id.bShopChooser_AddItem).performClick();
		android.app.Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.etAdd_itemName)).setText("Kettle");
		choose((android.widget.Spinner) add.findViewById(R.id.sAdd_ChooseCategory), "Food");
		click(add, R.id.bAdd_ok);
		assertEquals("Item Kettle added to Food", ShadowToast.getTextOfLatestToast());
		openGroup(exp, "Electronics");
		// In edit mode a plain tap marks Laptop, so delete then removes it after confirmation.
		row(exp, "Laptop").performClick();
		chooser.findViewById(R.id.bShopChooser_Delete).performClick();
		answer(null, AlertDialog.BUTTON_POSITIVE);
		assertNull(row(exp, "Laptop"));
		openGroup(exp, "Food");
		click(row(exp, "Kettle"), R.id.ibDialog_add);

		ShoppingListShow show = startList(chooser);
		menu(show, "Share list");
		Intent share = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The shared text starts with the list name, then lists each category with its items
		// indented by four spaces.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Shared"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Food\n    Kettle\n"));

		// the edited base list is kept after a restart; the chooser's menu restores it
		leaveAndRestart(show, "Shared");
		// The base list is stored under its own name and comes back with the chooser's edits.
		ShopList base = StaticData.sLists.get("Shop base list");
		assertTrue(base.contains("Kettle"));
		assertFalse(base.contains("Laptop"));
		chooser = newListChooser("Shared again");
		// The tutorial has been completed, so its button is not shown again.
		assertNull(chooser.findViewById(R.id.showcase_button));
		chooser.findViewById(R.id.bShopBaseListshow_Menu).performClick();
		idle();
		View items = shadowOf(chooser.getApplication()).getLatestPopupWindow().getContentView();
		// Walks down first children until the popup's ListView, whose first entry restores the
		// base list.
		while (!(items instanceof android.widget.ListView))
			items = ((ViewGroup) items).getChildAt(0);
		((android.widget.ListView) items).performItemClick(null, 0, 0);
		idle();
		assertEquals("The base list was restored", ShadowToast.getTextOfLatestToast());
		// Reuses the instance read after the restart, so the restore is expected to change that
		// same ShopList.
		assertTrue(base.contains("Laptop"));
		assertFalse(base.contains("Kettle"));
		exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		openGroup(exp, "Electronics");
		assertNotNull(row(exp, "Laptop"));
		openGroup(exp, "Food");
		assertNull(row(exp, "Kettle"));
	}

	@Test
	public void adsShowOnlyWithoutRemoveAdsAndBannerHidesWhileTyping() {
		ShoppingListShow show = newList("Ads", "Fruit");
		// With remove-ads on, neither the shop screen nor the packing list screen shows a banner
		// or an interstitial.
		assertAds(show, R.id.lLShopAdLayout, false);
		PackList beach = new PackList();
		beach.setListName("Beach");
		StaticData.addList(beach);
		Intent packIntent = new Intent().putExtra("listName", "Beach");
		assertAds(Robolectric.buildActivity(ListShow.class, packIntent).setup().get(), R.id.lLPackAdLayout, false);

		// Remove-ads is turned off before a fresh shop screen is built.
		StaticData.setRemoveAds(false, "test");
		show = Robolectric.buildActivity(ShoppingListShow.class, new Intent().putExtra("listName", "Ads")).setup().get();
		assertAds(show, R.id.lLShopAdLayout, true);
		View field = openGroup((ViewGroup) show.findViewById(R.id.lvExp), "Food").findViewById(R.id.actvAddItem);
		// While the add field has focus, the banner layout is GONE; it comes back once focus is
		// cleared.
		assertTrue(field.requestFocus());
		assertEquals(View.GONE, show.findViewById(R.id.lLShopAdLayout).getVisibility());
		field.clearFocus();
		assertEquals(View.VISIBLE, show.findViewById(R.id.lLShopAdLayout).getVisibility());

		// Clearing the "main_data" preferences must still leave ads showing on the packing screen.
		show.getSharedPreferences("main_data", 0).edit().clear().commit();
		ListShow pack = Robolectric.buildActivity(ListShow.class, packIntent).setup().get();
		assertAds(pack, R.id.lLPackAdLayout, true);
	}

	/** Whether the screen shows the stand-in banner and its interstitial, or neither. */
	static void assertAds(Activity screen, int adLayoutId, boolean shown) {
		// Idles so banners and interstitials posted after setup have appeared before they are
		// counted.
		idle();
		ViewGroup adLayout = (ViewGroup) screen.findViewById(adLayoutId);
		// A banner counts only if the layout is shown and holds exactly one child, an AdView
		// reading "Ad".
		boolean banner = adLayout.isShown() && adLayout.getChildCount() == 1 && adLayout.getChildAt(0) instanceof AdView
				&& ((AdView) adLayout.getChildAt(0)).getText().toString().equals("Ad");
		boolean interstitial = false;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
			// Dismissed dialogs stay in the shown-dialogs record, so isShowing() keeps an earlier
			// interstitial from being counted again.
			interstitial |= dialog.isShowing() && content instanceof TextView
					&& ((TextView) content).getText().toString().equals("Ad");
			// After the first match, that dialog and every later one in the loop are dismissed, so
			// a following call starts with none showing.
			if (interstitial)
				dialog.dismiss();
		}
		assertEquals(shown, banner);
		assertEquals(shown, interstitial);
	}

	@Test
	public void refusedCategoryNameToastIsAnchoredAndFlatViewKeepsSelectionAndIgnoresEmptyPrice() {
		String $ = Currency.getInstance(Locale.getDefault()).getSymbol();
		ShoppingListShow show = newList("Flat", "Fruit", "Snacks");
		contextMenu(find((ViewGroup) show.findViewById(R.id.lvExp), R.id.lblListHeader, "Food").findViewById(R.id.lblListHeader), "Edit");
		// A one-letter category name is refused with a toast placed at the top left. The rename
		// dialog is still the latest alert, so it is dismissed by hand.
		answer("X", AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.view.Gravity.TOP | android.view.Gravity.LEFT, ShadowToast.getLatestToast().getGravity());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		menu(show, "Hide categories");
		ViewGroup flat = (ViewGroup) show.findViewById(R.id.lvShowList);
		click(row(flat, "Fruit"), R.id.tvItemPrice);
		// An empty price is ignored, and the flat view's total stays 0.00.
		answer("", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Total: " + $ + "0.00", text(show.getWindow().getDecorView(), R.id.tvPriceSum));
		// a row selected in edit mode keeps its highlight when the rows are drawn again
		show.findViewById(R.id.bEdit).performClick();
		// Fruit is selected in edit mode before Snacks' price is set, which redraws the rows.
		select(row(flat, "Fruit"));
		click(row(flat, "Snacks"), R.id.tvItemPrice);
		answer("2", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Total: " + $ + "2.00", text(show.getWindow().getDecorView(), R.id.tvPriceSum));
		// After the redraw, Fruit still has the selected background and Snacks the plain one,
		// checked by the drawable each was created from.
		assertEquals(R.drawable.selected_item_back, shadowOf(row(flat, "Fruit").getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.items_shop_back, shadowOf(row(flat, "Snacks").getBackground()).getCreatedFromResId());
	}
}
