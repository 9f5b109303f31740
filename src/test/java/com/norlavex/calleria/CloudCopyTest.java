/*
 * Checks that a premium user's packing lists come back from the Parse server on a device with
 * nothing pinned. The test stores a purchase dated a month ahead and waits for isPremium. It saves
 * a two-item list and an empty list to the server, unpins both pin groups and clears the in-memory
 * lists. Then MainActivity starts with first_setup and the test waits until the lists are loaded.
 * Finally an item saved straight to the server must appear once the list is opened in ListShow.
 * tearDown resets the static premium flag, the lists and Parse.
 */
package com.norlavex.calleria;

import android.content.Intent;
import android.widget.ListView;

import com.calleria.packing.ListShow;
import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudCopyTest {

	@After
	public void tearDown() {
		StaticData.isPremium = false;
		StaticData.setLists(new HashMap<String, PackList>());
		TestSupport.resetParse();
	}

	@Test
	public void premiumListComesBackOnAFreshFirstSetup() throws Exception {
		// The user's InAppPurchases object as the free trial writes it.
		ParseUser user = TestSupport.signUpNewUser("Cloud");
		ParseObject inApp = new ParseObject(StaticData.INAPPPURCHASES);
		Calendar month = Calendar.getInstance();
		// One month ahead keeps the premium date in the future.
		month.add(Calendar.MONTH, 1);
		inApp.put(StaticData.PARSE_PREMIUM, true);
		inApp.put(StaticData.PARSE_PREMIUM_TRIAL_USED, true);
		inApp.put(StaticData.PARSE_PREMIUM_DATE, month.getTime());
		user.put(StaticData.INAPPPURCHASES, inApp);
		user.save();

		CalleRiaActions.getInAppPurchasesFromParse();
		// The purchase lookup runs in the background; this polls until it has set isPremium.
		TestSupport.waitFor(() -> StaticData.isPremium);

		// A list made on one device (as ItemChooser saves it) goes to the server as well as the pin.
		final String name = "Trip " + user.getObjectId();
		PackList list = new PackList();
		list.setListName(name);
		list.addItem(new PackItems(name, "General", "Passport", 1, true));
		list.addItem(new PackItems(name, "General", "Tickets", 1, true));
		CalleRiaActions.savePackListAndItemsToParse(StaticData.PACK_LIST, list, null);
		final ParseQuery<PackItems> cloudItems = ParseQuery.getQuery(PackItems.class).whereEqualTo(PackItems.LISTNAME, name);
		// Polls the server until both items are there and the list itself has an object id.
		TestSupport.waitFor(() -> cloudItems.count() == 2 && list.getObjectId() != null);
		// and one made there with no items yet
		PackList empty = new PackList();
		empty.setListName("Empty " + user.getObjectId());
		// Saved directly to the server and never pinned, so only a server load can bring it back.
		empty.save();

		// A fresh device: nothing pinned; the first setup loads the list from the server.
		ParseObject.unpinAll(StaticData.PACK_LIST);
		// The items pin name is PACK_LIST followed by PACK_LIST_ITEMS; unpinning both groups
		// leaves nothing local.
		ParseObject.unpinAll(StaticData.PACK_LIST + StaticData.PACK_LIST_ITEMS);
		StaticData.setLists(new HashMap<String, PackList>());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("first_setup", true);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Waits for three rows in the packing tab and for the two-item list to be loaded in
		// memory.
		TestSupport.waitFor(() -> FriendsFragmentTest.rows(main) == 3 && StaticData.getLists(name) != null && StaticData.getLists(name).size() == 2);
		// The list saved with no items comes back with zero items.
		assertEquals(0, StaticData.getLists(empty.getListName()).size());
		ListView lists = (ListView) main.findViewById(R.id.lvPackingLists);
		int row = 0;
		// Finds the adapter position of the test list; if the name were absent the lookup would
		// run past the end and throw.
		while (!name.equals(lists.getAdapter().getItem(row)))
			row++;

		// Another device adds an item; opening the list brings it in.
		new PackItems(name, "General", "Camera", 1, true).save();
		// Clicks the row with its view, position and id, as a tap would.
		lists.performItemClick(lists.getChildAt(row), row, row);
		// The intent MainActivity started is used to build ListShow, whose loading brings in the
		// new item.
		Robolectric.buildActivity(ListShow.class, shadowOf(main).getNextStartedActivity()).setup();
		TestSupport.waitFor(() -> StaticData.getLists(name).getItem("Camera") != null);
	}
}
