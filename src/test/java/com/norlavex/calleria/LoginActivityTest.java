/*
 * Drives LoginActivity under Robolectric against the Parse backend. A signed-out user opens the
 * ParseLoginActivity sign-in screen, signs up and returns to start MainActivity. An already
 * signed-in user is sent straight on to MainActivity, and the device's contact e-mails are matched
 * against other users' stored e-mails to pin Friends. The Contacts provider registered in setUp
 * feeds those e-mails, and each test fills its static array before the activity is built. Parse is
 * destroyed after every test so the next test's Application can initialize it again.
 */
package com.norlavex.calleria;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TestSupport;
import com.parse.ui.ParseLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in at the launcher and the move on to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/** The device's contacts: one row per e-mail address. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so it is shared by every test in the JVM. setUp empties it, and query reads it
		 * on each call, so a test must assign it before the activity queries contacts.
		 */
		static String[] emails = {};

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded, so Robolectric can register it.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { Email.DATA, Email.DISPLAY_NAME });
			for (String e : emails)
				c.addRow(new Object[] { e, "Friend" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// No type is given and writes change nothing: insert returns null, and delete and
			// update report 0 rows.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// Clears contacts left by an earlier test before the provider is registered again.
		Contacts.emails = new String[0];
		// Registering under ContactsContract.AUTHORITY makes the app's contact queries resolve to
		// the Contacts class above.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		// Destroys Parse so the Application built for the next test can initialize it afresh.
		TestSupport.resetParse();
	}

	@Test
	public void signUpThroughTheSignInScreenReachesMainScreen() throws Exception {
		// Ensures no current user, so the screen takes its signed-out path and shows the
		// logged-out title.
		ParseUser.logOut();
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		final LoginActivity login = c.get();
		assertEquals(login.getString(R.string.profile_title_logged_out), text(login, R.id.profile_title));
		// While signed out, the button starts sign-in for a result; Robolectric does not launch
		// that activity, so the test captures its Intent and builds the screen itself.
		login.findViewById(R.id.login_or_logout_button).performClick();
		Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
		// Stopping the login screen mirrors it going to the background while sign-in is shown; it
		// is restarted once sign-in finishes.
		c.pause().stop();

		final ParseLoginActivity standIn = Robolectric.buildActivity(ParseLoginActivity.class, signIn).setup().get();
		// A random 8-character suffix keeps the address unique on a server that keeps users
		// between runs.
		final String email = "signup-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		((EditText) standIn.getWindow().getDecorView().findViewWithTag("email")).setText(email);
		((EditText) standIn.getWindow().getDecorView().findViewWithTag("password")).setText("secret");
		((EditText) standIn.getWindow().getDecorView().findViewWithTag("name")).setText("Dana");
		// Sign-up works in the background, so the test polls, running the main looper, until the
		// sign-in screen finishes.
		standIn.getWindow().getDecorView().findViewWithTag("signup").performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return standIn.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(standIn).getResultCode());

		// After restart the screen sees the new current user, so it shows the entered name and the
		// start_app label.
		c.restart().start().resume();
		assertEquals("Dana", text(login, R.id.tvUserName));
		assertEquals(login.getString(R.string.start_app), text(login, R.id.login_or_logout_button));
		// A second click with a user signed in starts MainActivity with first_setup true and
		// finishes the login screen.
		login.findViewById(R.id.login_or_logout_button).performClick();
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("first_setup", false));
		assertTrue(login.isFinishing());

		// the e-mail is stored under "emailName", where other users' FindEmails looks for it
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Counts server users whose StaticData.EMAIL field equals the address. Exactly one
				// proves the sign-up flow wrote it.
				return ParseUser.getQuery().whereEqualTo(StaticData.EMAIL, email).count() == 1;
			}
		});

		// Builds MainActivity from the captured Intent to check that a first-setup start shows the
		// pager.
		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertTrue(mainActivity.findViewById(R.id.vpMainPager).isShown());
	}

	@Test
	public void signedInUserGoesStraightOnAndContactsBecomeFriends() throws Exception {
		// Saves the friend's e-mail under StaticData.EMAIL explicitly, since that field is what
		// contact matching compares.
		final ParseUser friend = TestSupport.signUpNewUser("friend");
		friend.put(StaticData.EMAIL, friend.getEmail());
		friend.save();
		// One contact matches no user and one matches the friend, so exactly one Friends entry is
		// expected.
		Contacts.emails = new String[] { "nobody@example.com", friend.getEmail() };
		// Signing up makes this user current, so LoginActivity starts on its signed-in path.
		TestSupport.signUpNewUser("user");

		// Only create() is run, because the signed-in path already finishes and starts
		// MainActivity there, with first_setup false.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
		assertTrue(login.isFinishing());
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertFalse(main.getBooleanExtra("first_setup", true));

		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reads Friends pinned locally under StaticData.FRIENDS. It expects one row whose
				// friend user is the friend; the unmatched contact adds nothing.
				List<Friends> found = ParseQuery.getQuery(Friends.class).fromPin(StaticData.FRIENDS).find();
				return found.size() == 1 && friend.getObjectId().equals(found.get(0).getFriendUser().getObjectId());
			}
		});
	}

	@Test
	public void signedInUserWithoutContactsGetsNoFriends() throws Exception {
		final ParseUser user = TestSupport.signUpNewUser("lonely");
		// The Contacts array is still empty from setUp, so matching has nothing to find.
		Robolectric.buildActivity(LoginActivity.class).create();
		// FindEmails ends by pinning the user under the default pin
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waiting for this pin first ensures matching has ended, so the zero count below
				// is not just an early read.
				return ParseUser.getQuery().fromPin().whereEqualTo("objectId", user.getObjectId()).count() == 1;
			}
		});
		assertEquals(0, ParseQuery.getQuery(Friends.class).fromPin(StaticData.FRIENDS).count());
	}

	private static String text(Activity a, int id) {
		// Assumes the id names a TextView on the screen; any other view fails the cast.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
