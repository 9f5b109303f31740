package com.norlavex.calleria;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calleria.packing.PackItems;
import com.calleria.packing.PackList;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsFragmentTest {

	/** Device contacts: rows of address and display name. */
	static List<String[]> contacts = new ArrayList<String[]>();

	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, projection, selection and sort order, and returns every row of contacts
		 * in two columns: address, then display name.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Email.DATA,
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME });
			for (String[] row : contacts) c.addRow(row);
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@After
	public void tearDown() {
		StaticData.isPremium = false;
		StaticData.setLists(new HashMap<String, PackList>());
		// contacts is static, so it is cleared to keep one test's addresses out of the next.
		contacts.clear();
		TestSupport.resetParse();
	}

	@Test
	public void sharedListIsFoundByTheFriend() throws Exception {
		// Registers the provider under the contacts authority, so contact queries made through the
		// ContentResolver reach it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		// Bob signs in on his device for the first time; the start button stores his address. His
		// address book holds one address no user has.
		contacts.add(new String[] { "nobody@example.com", "Nobody" });
		ParseUser.logOut();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).create();
		final ParseUser bob = TestSupport.signUpNewUser("Bob");
		// The click on the start button stores Bob's address; the wait below polls until exactly
		// one user has it in the EMAIL field.
		login.start().resume().visible().get().findViewById(R.id.login_or_logout_button).performClick();
		final ParseQuery<ParseUser> byEmail = ParseUser.getQuery().whereEqualTo(StaticData.EMAIL, bob.getEmail());
		TestSupport.waitFor(() -> byEmail.count() == 1);

		// Ann, premium, has Bob among her contacts; the app makes him her friend.
		ParseUser.logOut();
		TestSupport.signUpNewUser("Ann");
		StaticData.isPremium = true;
		contacts.add(new String[] { bob.getEmail(), "Bob" });
		// Creating LoginActivity while Ann is signed in starts the next activity, and that intent
		// is reused for MainActivity. Only Bob becomes a friend because the other address matches
		// no user.
		Intent start = shadowOf(Robolectric.buildActivity(LoginActivity.class).create().get()).getNextStartedActivity();
		TestSupport.waitFor(() -> ParseQuery.getQuery(Friends.class).fromLocalDatastore().count() == 1);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
		final FriendsFragment ff = openShareScreen(main);
		TestSupport.waitFor(() -> ff.friendsLoaded && ff.sharedFriendsLoaded);

		// She finds Bob by name, adds him, removes him, adds him again and shares.
		pickFriend(ff, "bo");
		// The single row after picking shows Bob's display name.
		assertEquals("Bob", ((TextView) ff.list.getChildAt(0).findViewById(R.id.tvFriendRow)).getText().toString());
		ff.list.getChildAt(0).findViewById(R.id.ibRemoveFriend).performClick();
		// Two seconds of looper time let the removal finish before the list and the users
		// collection are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, ff.list.getCount());
		assertTrue(ff.users.isEmpty());
		pickFriend(ff, "bo");
		ff.share.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.get().getSupportFragmentManager().findFragmentByTag("friends"));
		String name = main.get().getString(R.string.pack_sapmles);
		// The item count is taken from the in-memory sample list and later compared with the items
		// Bob can write on the server.
		final int items = StaticData.getLists(name).getItems().size();
		final ParseQuery<PackList> shared = ParseQuery.getQuery(PackList.class).whereEqualTo(StaticData.ALLOWED_USERS, bob);
		final ParseQuery<PackItems> sharedItems = ParseQuery.getQuery(PackItems.class).whereEqualTo(PackItems.LISTNAME, name);
		// Waits for one list with Bob in ALLOWED_USERS, and for every item of that list name to
		// give Bob write access.
		TestSupport.waitFor(() -> shared.count() == 1 && sharedItems.find().stream().filter(i -> i.getACL().getWriteAccess(bob)).count() == items);

		// Bob signs in and finds the list and its items on the server.
		ParseUser.logIn(bob.getUsername(), "secret");
		PackList found = shared.getFirst();
		assertEquals(name, found.getListName());
		assertTrue(found.isShared() && found.getACL().getWriteAccess(bob));
		assertEquals(items, sharedItems.count());
	}

	@Test
	public void shareScreenNeedsPremiumAndTellsWhenOffline() throws Exception {
		TestSupport.signUpNewUser("Offline");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Without premium no fragment is opened; instead a dialog titled "Premium feature" is
		// shown.
		assertNull(openShareScreen(main));
		assertEquals("Premium feature", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		StaticData.isPremium = true;
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openShareScreen(main);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.get().getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
		// The neutral button closes the connection error dialog, after which no "friends" fragment
		// exists.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.get().getSupportFragmentManager().findFragmentByTag("friends"));
	}

	@Test
	public void searchKeepsWorkingBesideASharedStrangerAndAFriendPickedTwiceShowsOnce() throws Exception {
		// Ann's list is already shared with Carol, who is not her friend; Bob is her friend.
		ParseUser carol = TestSupport.signUpNewUser("Carol");
		// The address is copied into the EMAIL field so that searching can find Carol.
		carol.put(StaticData.EMAIL, carol.getEmail()); // as her start button stores it
		carol.save();
		ParseUser bob = TestSupport.signUpNewUser("Bob");
		TestSupport.signUpNewUser("Ann");
		// Bob is pinned as a local friend, while Carol is only pinned as a user and is linked
		// through Trip's ALLOWED_USERS relation.
		new Friends("Bob", bob.getEmail(), bob).pin();
		carol.pin();
		PackList trip = new PackList();
		trip.setListName("Trip");
		trip.getRelation(StaticData.ALLOWED_USERS).add(carol);
		trip.pin(StaticData.PACK_LIST);
		// Marks the sample packing lists as already fetched in the "baseData" preferences; the
		// test then waits for a single row, Trip.
		RuntimeEnvironment.getApplication().getSharedPreferences("baseData", 0).edit().putBoolean("got_pack_examples", true).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.waitFor(() -> rows(main.get()) == 1);
		StaticData.isPremium = true;
		final FriendsFragment ff = openShareScreen(main);
		TestSupport.waitFor(() -> ff.friendsLoaded && ff.sharedFriendsLoaded);
		// The one row is Carol, who is already shared but not a friend.
		assertEquals(1, ff.list.getCount());

		pickFriend(ff, "bo");
		pickFriend(ff, "bo");
		// After picking Bob twice there are two rows and two users, Carol and Bob, so Bob shows
		// only once.
		assertEquals(2, ff.list.getCount());
		assertEquals(2, ff.users.size());
		// Carol's suggestion shows her address, as her row does
		ff.macTv.setText("carol");
		TestSupport.waitFor(() -> ff.macTv.getAdapter().getCount() == 1);
		// A null convertView makes the adapter build a new suggestion row.
		View suggestion = ff.macTv.getAdapter().getView(0, null, ff.list);
		assertEquals(carol.getEmail(), ((TextView) suggestion.findViewById(R.id.tvFriendRow)).getText().toString());
	}

	static FriendsFragment openShareScreen(ActivityController<MainActivity> main) throws Exception {
		// Opening the share screen needs exactly one packing row, because the first child is
		// long-pressed. Menu item 3 is then clicked, and the result is the "friends" fragment, or
		// null if none was opened.
		TestSupport.waitFor(() -> rows(main.get()) == 1);
		ListView lists = (ListView) main.get().findViewById(R.id.lvPackingLists);
		lists.showContextMenuForChild(lists.getChildAt(0));
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		return (FriendsFragment) main.get().getSupportFragmentManager().findFragmentByTag("friends");
	}

	/** Rows of the packing tab, which is set up once the premium state is known. */
	static int rows(MainActivity main) {
		ListView lists = (ListView) main.findViewById(R.id.lvPackingLists);
		// The list view is absent until the packing tab is set up, so that counts as 0 rows.
		return lists == null ? 0 : lists.getChildCount();
	}

	/** Types the text and clicks the single suggestion, as its drop-down row would. */
	static void pickFriend(final FriendsFragment ff, String typed) throws Exception {
		// Typing "zz" and waiting for no suggestions clears the old filter result, so the count of
		// one below comes from the new text.
		ff.macTv.setText("zz");
		TestSupport.waitFor(() -> ff.macTv.getAdapter().getCount() == 0);
		ff.macTv.setText(typed);
		TestSupport.waitFor(() -> ff.macTv.getAdapter().getCount() == 1);
		// The drop-down is never shown in the test, so the item listener is called directly with
		// the built row at position 0.
		ff.macTv.getOnItemClickListener().onItemClick(null, ff.macTv.getAdapter().getView(0, null, ff.list), 0, 0);
		// 100 ms of looper time lets the pick update the list before the caller checks it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
