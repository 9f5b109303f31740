package com.calleria.shopping;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shopping list screens, driven as the shopping tab starts them. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

	@Before
	public void setUp() {
		StaticData.sLists.clear();
	}

	@After
	public void tearDown() {
		StaticData.setRemoveAds(true, "test");
		TestSupport.resetParse();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app, types the name in the shopping tab and taps add: the chooser it starts. */
	static ShoppingItemChooser newListChooser(String listName) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		main.findViewById(R.id.bMainTabShopping).performClick();
		idle();
		((EditText) main.findViewById(R.id.etAddCShopList)).setText(listName);
		main.findViewById(R.id.ibAddShopList).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		ShoppingItemChooser activity = Robolectric.buildActivity(ShoppingItemChooser.class, chooser).setup().get();
		idle();
		return activity;
	}

	/** The visible row of a list whose item label starts with the name, or null. */
	static View row(ViewGroup list, String name) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(R.id.lblListItem);
			if (label != null && label.getText().toString().startsWith(name))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Taps the header of the chooser group whose label is the name. */
	static void openGroup(ViewGroup list, String group) {
		row(list, "");
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView header = (TextView) list.getChildAt(i).findViewById(R.id.lblListHeader);
			if (header != null && header.getText().toString().startsWith(group)) {
				header.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no group " + group);
	}

	/** Picks Socks... items in the chooser and starts the list: the list screen it opens. */
	static ShoppingListShow startList(ShoppingItemChooser chooser) {
		chooser.findViewById(R.id.bShopStartNewList).performClick();
		Intent show = shadowOf(chooser).getNextStartedActivity();
		assertEquals(ShoppingListShow.class.getName(), show.getComponent().getClassName());
		ShoppingListShow activity = Robolectric.buildActivity(ShoppingListShow.class, show).setup().get();
		idle();
		return activity;
	}

	@Test
	public void createsListFromChooserAndKeepsItAfterRestart() {
		ShoppingItemChooser chooser = newListChooser("Weekly");
		ViewGroup exp = (ViewGroup) chooser.findViewById(R.id.lvShopExp);
		openGroup(exp, "Food");
		row(exp, "Fruit").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Fruit").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Snacks").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Snacks").findViewById(R.id.ibDialog_add).performClick();
		row(exp, "Snacks").findViewById(R.id.ibDialog_subtract).performClick();
		assertEquals("2", ((TextView) row(exp, "Fruit").findViewById(R.id.tvItemQuantity)).getText().toString());

		ShoppingListShow show = startList(chooser);
		ViewGroup list = (ViewGroup) show.findViewById(R.id.lvExp);
		openGroup(list, "Food");
		assertNotNull(row(list, "Fruit (2)"));
		assertNotNull(row(list, "Snacks"));
		assertNull(row(list, "Tent"));

		// the app restarts: the lists are read back from their files
		StaticData.sLists.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShopList kept = StaticData.sLists.get("Weekly");
		assertEquals(2, kept.getItemQuantity("Fruit"));
		assertEquals(1, kept.getItemQuantity("Snacks"));
		assertEquals(2, kept.size());
	}
}
