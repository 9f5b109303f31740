/*
 * Robolectric tests that drive ItemChooser through its views and check both its rows and the
 * base-list items pinned in the Parse local datastore. Each test starts from a newly signed-up
 * user, an empty in-memory list map and no base list. The tutorial flags are off so no showcase
 * covers the screen, and a MainActivity is already on the packing tab. The helpers idle the main
 * looper before reading rows, and they detect a rebuild by the list adapter being replaced.
 */
package com.calleria.packing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.PopupMenu;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ItemChooser, opened as the packing tab and a list's "choose items" open it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ItemChooserTest {

	@Before
	public void setUp() throws Exception {
		// Clearing these static caches keeps one test's lists and base list from reaching the next
		// test in the same process.
		StaticData.packHelpList = null;
		StaticData.setLists(new HashMap<String, PackList>());
		TestSupport.signUpNewUser("chooser");
		RuntimeEnvironment.getApplication().getSharedPreferences("toturial", 0).edit()
				.putBoolean("toturial_chooser", false).putBoolean("pack tutorial", false).putBoolean("pack_baselist", false)
				.putBoolean("toturial_pack_main", false).commit();
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("first_setup", false)).setup()
				.get().findViewById(R.id.bMainTabPacking).performClick();
	}

	@After
	public void tearDown() {
		TestSupport.resetParse();
	}

	/** The chooser's row whose label starts with the text, or null. */
	static View find(ItemChooser chooser, int labelId, String text) {
		// Idling the main looper for a second lets posted work and delays finish before the
		// visible children are read. Only laid-out rows can be found, so a group has to be
		// expanded before its items are looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		for (int i = 0; i < chooser.expListView.getChildCount(); i++) {
			TextView label = (TextView) chooser.expListView.getChildAt(i).findViewById(labelId);
			if (label != null && label.getVisibility() == View.VISIBLE && label.getText().toString().startsWith(text))
				return chooser.expListView.getChildAt(i);
		}
		return null;
	}

	static View item(ItemChooser chooser, String name) {
		View row = find(chooser, R.id.lblListItem, name);
		assertTrue("no row " + name, row != null);
		return row;
	}

	static void expand(ItemChooser chooser, String header) {
		View group = find(chooser, R.id.lblListHeader, header);
		// Clicking an open header would collapse it, so the click happens only when the row's
		// ListObjects tag says the group is closed.
		if (!((ListObjects) group.getTag()).isExpanded())
			group.findViewById(R.id.lblListHeader).performClick();
	}

	/** Starts the chooser and waits until it shows a new set of rows. */
	static ItemChooser startChooser(Intent intent) throws Exception {
		ItemChooser chooser = Robolectric.buildActivity(ItemChooser.class, intent).setup().get();
		rebuilt(chooser, null);
		return chooser;
	}

	static void rebuilt(final ItemChooser chooser, final ExpandableListAdapter before) throws Exception {
		// A rebuild is detected by a new adapter object, not by its contents; passing null waits
		// for any adapter at all.
		TestSupport.waitFor(() -> chooser.expListView.getExpandableListAdapter() != null
				&& chooser.expListView.getExpandableListAdapter() != before);
	}

	/** Packing tab add: the chooser in mode 1 makes the list with the Clothing items picked. */
	static void createList(String name, String... clothing) throws Exception {
		ItemChooser chooser = startChooser(newList(name));
		expand(chooser, "Clothing");
		for (String item : clothing)
			item(chooser, item).findViewById(R.id.ibDialog_add).performClick();
		// The chooser finishing after startList is the only outcome this helper checks.
		chooser.startList.performClick();
		assertTrue(chooser.isFinishing());
	}

	static Intent newList(String name) {
		return new Intent().putExtra("listName", name).putExtra("mode", 1);
	}

	@Test
	public void spinnerShowsTheChosenList() throws Exception {
		createList("Weekend trip", "Jacket");
		createList("Beach holiday");
		ListShow show = Robolectric.buildActivity(ListShow.class, new Intent().putExtra("listName", "Beach holiday")).setup().get();
		show.expF.chooseItems.performClick();
		ItemChooser chooser = startChooser(shadowOf(show).getNextStartedActivityForResult().intent);
		// The spinner's state is checked after entering and leaving edit mode. The current adapter
		// is captured before the selection so rebuilt can wait for the adapter of the other list.
		chooser.edit.performClick();
		chooser.finishEditMode.performClick();
		assertTrue(chooser.spinner.isEnabled());
		ExpandableListAdapter base = chooser.expListView.getExpandableListAdapter();
		for (int i = 0; i < chooser.spinner.getCount(); i++)
			if (chooser.spinner.getItemAtPosition(i).equals("Weekend trip"))
				chooser.spinner.setSelection(i);
		rebuilt(chooser, base);
		expand(chooser, "Clothing");
		item(chooser, "Jacket");
		// The test expects neither Shoes, which was never picked for this list, nor an Electronics
		// header.
		assertNull(find(chooser, R.id.lblListItem, "Shoes"));
		assertNull(find(chooser, R.id.lblListHeader, "Electronics"));
	}

	/** Waits until the names of the items pinned as the base list pass the test. */
	static void basePinned(Predicate<Set<String>> test) throws Exception {
		TestSupport.waitFor(() -> {
			Set<String> names = new HashSet<String>();
			// The edit's pin may land after the click returns, so each poll queries the pin
			// afresh.
			for (PackItems item : ParseQuery.getQuery(PackItems.class).fromPin("BaseListItems").find())
				names.add(item.getName());
			return test.test(names);
		});
	}

	/** A new process: the chooser reads the base list back from its pin. */
	static ItemChooser restart(ItemChooser chooser) throws Exception {
		chooser.finish();
		// Finishing the old chooser and clearing the in-memory base list leaves the new chooser no
		// state from the edited screen.
		StaticData.packHelpList = null;
		chooser = startChooser(newList("Next"));
		expand(chooser, "Clothing");
		return chooser;
	}

	@Test
	public void baseListEditsAndRestoreLastAfterRestart() throws Exception {
		ItemChooser chooser = startChooser(newList("Next"));
		chooser.edit.performClick();
		// Edit mode is switched on first; the add dialog and then the delete confirmation are each
		// reached as the latest shown dialog.
		chooser.addItem.performClick();
		android.app.Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.etAdd_itemName)).setText("Stove");
		add.findViewById(R.id.bAdd_ok).performClick();
		expand(chooser, "Clothing");
		item(chooser, "Jacket").performClick();
		chooser.delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The pin is awaited before the restart so the restart reads the edited base list.
		basePinned(names -> names.contains("Stove") && !names.contains("Jacket"));
		chooser = restart(chooser);
		item(chooser, "Stove");
		assertNull(find(chooser, R.id.lblListItem, "Jacket"));

		ExpandableListAdapter edited = chooser.expListView.getExpandableListAdapter();
		chooser.menuButton.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The first entry of the chooser's popup menu is invoked through its listener. The checks
		// after it expect Jacket back, Stove gone and 45 pinned names, both before and after a
		// restart.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		rebuilt(chooser, edited);
		expand(chooser, "Clothing");
		item(chooser, "Jacket");
		assertNull(find(chooser, R.id.lblListItem, "Stove"));
		basePinned(names -> names.size() == 45 && !names.contains("Stove"));
		chooser = restart(chooser);
		item(chooser, "Jacket");
		assertNull(find(chooser, R.id.lblListItem, "Stove"));
	}
}
